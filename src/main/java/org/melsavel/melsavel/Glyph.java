/*
 * Draws line icons picked by a name string, on a 24-unit grid that draw stretches to the current
 * bounds. Every shape goes through one shared Paint, and the line and fill helpers both use it, so
 * the style set at the top of draw is what each case starts from.
 */
package org.melsavel.melsavel;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** Min fin : traits nets, épaisseurs fixes, aucune image. */
final class Glyph extends Drawable {
    /**
     * Icon name matched in draw; any value without a case gives an empty drawable.
     */
    private final String kind;
    private final int color;
    private final int side;
    /**
     * Shared across calls; draw re-applies colour, width, caps and style each time because fill
     * and some cases leave it in FILL.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Glyph(String kind, int color, int side) {
        this.kind = kind;
        this.color = color;
        this.side = side;
    }

    @Override public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // Maps the 24x24 design grid onto the bounds; for 48x48 bounds both factors are 2, so grid
        // point (12, 12) lands at pixel (24, 24) from the corner.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        paint.setColor(color);
        // Width is in grid units and scales with the canvas, so at 48-pixel bounds the stroke is
        // about 3.8 pixels.
        paint.setStrokeWidth(1.9f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        switch (kind) {
            case "home" -> line(canvas, 3, 11, 12, 4, 21, 11, 20, 20, 15, 20, 15, 14, 9, 14, 9, 20, 4, 20, 3, 11);
            case "search" -> {
                canvas.drawCircle(10.5f, 10.5f, 5.5f, paint);
                line(canvas, 15, 15, 20, 20);
            }
            case "back" -> line(canvas, 15, 5, 8, 12, 15, 19);
            // fill switches the Paint to FILL and does not switch back, so the bar drawn after the
            // triangle is filled too; the same holds in prev.
            case "next" -> { fill(canvas, 5, 5, 16, 12, 5, 19); canvas.drawRoundRect(17, 5, 20, 19, 1, 1, paint); }
            case "prev" -> { fill(canvas, 19, 5, 8, 12, 19, 19); canvas.drawRoundRect(4, 5, 7, 19, 1, 1, paint); }
            case "play" -> fill(canvas, 7, 4, 20, 12, 7, 20);
            case "repeat" -> { 
                line(canvas, 4, 10, 4, 7, 19, 7, 16, 4); 
                line(canvas, 19, 7, 16, 10); 
                line(canvas, 20, 14, 20, 17, 5, 17, 8, 14); 
                line(canvas, 5, 17, 8, 20); 
            }
            case "pause" -> {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(7, 5, 10, 19, 1, 1, paint);
                canvas.drawRoundRect(14, 5, 17, 19, 1, 1, paint);
            }
            case "plus" -> { line(canvas, 5, 12, 19, 12); line(canvas, 12, 5, 12, 19); }
            case "check" -> line(canvas, 5, 12, 10, 17, 19, 7);
            case "music" -> { line(canvas, 10, 17, 10, 5, 20, 3, 20, 15); canvas.drawOval(4, 15, 10, 20, paint); canvas.drawOval(14, 13, 20, 18, paint); }
            // The arc starts at 195 degrees and sweeps 295 clockwise, leaving a 65-degree gap on
            // the left where the arrow polyline sits.
            case "history" -> { canvas.drawArc(4, 4, 20, 20, 195, 295, false, paint); line(canvas, 3, 5, 3, 11, 9, 11); line(canvas, 12, 8, 12, 12, 15, 14); }
            case "library" -> { line(canvas, 4, 4, 4, 20); line(canvas, 9, 4, 9, 20); line(canvas, 14, 5, 19, 19); line(canvas, 3, 21, 21, 21); }
            case "close" -> { line(canvas, 6, 6, 18, 18); line(canvas, 18, 6, 6, 18); }
            case "more" -> {
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(12, 6, 1.5f, paint);
                canvas.drawCircle(12, 12, 1.5f, paint);
                canvas.drawCircle(12, 18, 1.5f, paint);
            }
            case "arrow-up-right" -> { line(canvas, 6, 18, 18, 6); line(canvas, 9, 6, 18, 6, 18, 15); }
            case "shuffle" -> { line(canvas, 3, 7, 7, 7, 16, 17, 21, 17, 18, 14); line(canvas, 21, 17, 18, 20); line(canvas, 3, 17, 7, 17, 10, 13); line(canvas, 14, 9, 16, 7, 21, 7, 18, 4); line(canvas, 21, 7, 18, 10); }
            case "archive" -> { canvas.drawRect(4, 4, 20, 8, paint); line(canvas, 5, 8, 5, 20, 19, 20, 19, 8); line(canvas, 9, 12, 15, 12); }
            case "trash" -> { line(canvas, 4, 7, 20, 7); line(canvas, 9, 7, 9, 4, 15, 4, 15, 7); line(canvas, 6, 7, 7, 20, 17, 20, 18, 7); }
            case "lyrics" -> { canvas.drawRoundRect(3, 4, 21, 17, 3, 3, paint); line(canvas, 7, 17, 7, 21, 12, 17); line(canvas, 7, 9, 17, 9); line(canvas, 7, 13, 14, 13); }
            case "download" -> { line(canvas, 12, 4, 12, 16); line(canvas, 7, 11, 12, 16, 17, 11); line(canvas, 5, 20, 19, 20); }
            case "right" -> line(canvas, 9, 5, 16, 12, 9, 19);
            case "down" -> line(canvas, 5, 9, 12, 16, 19, 9);
            default -> { }
        }
        canvas.restore();
    }

    /**
     * Treats v as x,y pairs: moves to the first and joins the rest with straight segments, so a
     * shape closes only when its last pair repeats the first, as in home.
     */
    private void line(Canvas canvas, float... v) {
        var path = new Path();
        path.moveTo(v[0], v[1]);
        for (int i = 2; i < v.length; i += 2) path.lineTo(v[i], v[i + 1]);
        canvas.drawPath(path, paint);
    }

    private void fill(Canvas canvas, float... v) { paint.setStyle(Paint.Style.FILL); line(canvas, v); }
    @Override public void setAlpha(int alpha) { }
    @Override public void setColorFilter(ColorFilter color) { }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    /**
     * side is returned for both width and height, so the glyph's natural size is square.
     */
    @Override public int getIntrinsicWidth() { return side; }
    @Override public int getIntrinsicHeight() { return side; }
}
