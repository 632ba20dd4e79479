/*
 * The activity builds its screens in code and shows lyrics for the current song. A user-picked
 * lyric file is read on a single background worker, and the parsed result is handed to deliver,
 * which applies it to the screen. renderLyrics rebuilds the hint, the language chooser and the row
 * sheet from lyricSong, lyricResult and the saved language. updateLyricsPosition then highlights
 * and scrolls to the row for a playback position, using lyricActive and followLyricsAfter as
 * state. Small factory methods build styled labels, chips, icon buttons and covers, and TrackRow
 * reuses these for list rows.
 */
package org.melsavel.melsavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.session.MediaController;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    private SharedPreferences prefs;
    private Lyrics lyrics;
    private MediaController player;
    /**
     * One thread means lyric file loads run one at a time, in the order they were submitted, off
     * the calling thread.
     */
    private final ExecutorService lyricWorker = Executors.newSingleThreadExecutor();
    private final Artwork artwork = new Artwork();
    private final List<Library.Playlist> playlists = new ArrayList<>();
    private EditText input;
    private ListView list;
    private Lyrics.Result lyricResult;
    private LyricRows lyricRows;
    private ListView lyricList;
    private TextView lyricTitle;
    private TextView lyricArtist;
    private TextView lyricLanguage;
    private TextView lyricHint;
    private Lyrics.Song lyricSong;
    /**
     * A value of -1 means no row is highlighted. renderLyrics resets it so the next position
     * update treats the highlight as new.
     */
    private int lyricActive = -1;
    /**
     * The values 0, 1 and 2 are the tab states that onBackPressed moves between.
     */
    private int tab = 0;
    /**
     * This is an uptime in milliseconds; until it passes, highlighting continues but
     * auto-scrolling is skipped. A value of 0 lets scrolling follow at once.
     */
    private long followLyricsAfter;
    /**
     * The uri is opened and parsed on the worker, and try-with-resources closes the stream. Any
     * exception, including a failed open, ends in the file-type toast. The success toast shows
     * even when the user has moved on to another song.
     */
    private void attachLyrics(Lyrics.Song song, Uri uri) {
        lyricWorker.execute(() -> {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                Lyrics.Result loaded = lyrics.attach(song, in);
                deliver(() -> {
                    // The id check stops a slow load for an earlier song from replacing the lyrics
                    // of the song now shown.
                    if (lyricSong != null && song.id().equals(lyricSong.id())) {
                        cancelLyricsLoad();
                        lyricResult = loaded;
                        renderLyrics();
                    }
                    info("Текст сохранён на телефоне");
                });
            } catch (Exception ignored) {
                deliver(() -> info("Выбери текстовый файл LRC или TXT"));
            }
        });
    }

    /**
     * The saved choice is used only if this result has that translation; otherwise "" means the
     * original. For example, if "de" is saved but the result only has "en", this returns "".
     */
    private String activeLyricLanguage() {
        if (lyricResult == null) return "";
        String saved = prefs.getString("lyrics_language", "");
        return lyricResult.translations().containsKey(saved) ? saved : "";
    }

    /**
     * Any code not listed, including "", gets the original label.
     */
    private static String lyricLanguageLabel(String code) {
        switch (code) {
            case "uk": return "Українська";
            case "de": return "Deutsch";
            case "en": return "English";
            case "ru": return "Русский";
            default: return "Оригинал";
        }
    }

    /**
     * The "" entry for the original always comes first. Translations follow in the fixed order en,
     * uk, de, ru, each only if present. A translation under some other code is never offered, and
     * if it is the active one, indexOf gives -1 and no item is checked.
     */
    private void chooseLyricLanguage() {
        Lyrics.Result current = lyricResult;
        if (current == null || current.translations().isEmpty()) return;
        List<String> choices = new ArrayList<>();
        choices.add("");
        for (String code : new String[]{"en", "uk", "de", "ru"})
            if (current.translations().containsKey(code)) choices.add(code);
        String[] labels = new String[choices.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = lyricLanguageLabel(choices.get(i));
        new AlertDialog.Builder(this)
                .setTitle("Язык текста")
                .setSingleChoiceItems(labels, choices.indexOf(activeLyricLanguage()), (dialog, which) -> {
                    dialog.dismiss();
                    // The result is captured before the dialog opens. If a new result arrives
                    // while the dialog is open, the tap only closes it, so an index from the old
                    // list is never applied to the new result.
                    if (lyricResult != current) return;
                    // The language is stored once for the whole app, so the next song uses it too
                    // if it has that translation.
                    prefs.edit().putString("lyrics_language", choices.get(which)).apply();
                    renderLyrics();
                })
                .setNegativeButton("Закрыть", null)
                .show();
    }

    /**
     * Nothing happens until the lyric views exist and a song is set. The sheet is null while
     * loading, the original when no language is active, and otherwise the chosen translation.
     */
    private void renderLyrics() {
        if (lyricRows == null || lyricSong == null) return;
        lyricTitle.setText(lyricSong.title());
        lyricArtist.setText(lyricSong.artist());
        String language = activeLyricLanguage();
        LyricLines.Sheet sheet = lyricResult == null ? null
                : language.isEmpty() ? lyricResult.sheet() : lyricResult.translations().get(language);
        lyricHint.setText(lyricResult == null ? "Ищу текст…" : switch (lyricResult.status()) {
            case NEED_CONFIRMATION -> "По названию запись не подтверждена";
            case INSTRUMENTAL -> "Для этой записи в каталоге нет текста";
            case NEED_DURATION -> "Включи трек, чтобы проверить длительность";
            case MISSING -> "Точного текста для этой записи нет в каталоге";
            case UNAVAILABLE -> "Не удалось загрузить текст. Попробуй позже";
            // Source labels are checked in priority order: transcript, then translation, then
            // local file, then catalog.
            case FOUND -> (lyricResult.transcript()
                            ? "Расшифровка OpenAI · слова могут отличаться"
                            : !language.isEmpty() ? "Готовый перевод"
                            : lyricResult.local() ? "Файл на телефоне" : "LRCLIB · " + lyricResult.catalogIdentity())
                    + (sheet.synced() ? "  ·  Синхронизировано" : "  ·  Без таймкодов");
        });
        renderLyricLookup();
        renderRecognition();
        lyricLanguage.setVisibility(lyricResult == null || lyricResult.translations().isEmpty()
                ? View.GONE : View.VISIBLE);
        lyricLanguage.setText(lyricLanguageLabel(language) + "  ▾");
        // Resetting both values makes the update below redo the highlight and jump straight to the
        // row instead of scrolling smoothly.
        lyricActive = -1;
        followLyricsAfter = 0;
        lyricRows.sheet = sheet;
        lyricRows.notifyDataSetChanged();
        lyricList.setSelection(0);
        // With no player, lyrics are positioned as at time zero.
        updateLyricsPosition(player == null ? 0 : player.getCurrentPosition());
        scheduleAutoRecognition();
    }

    /**
     * Returns early when the active row has not changed, so calling it on every position tick
     * costs little. Only children currently on screen are restyled; child i shows adapter position
     * first + i.
     */
    private void updateLyricsPosition(long position) {
        if (lyricRows == null || lyricRows.sheet == null) return;
        int row = lyricRows.sheet.activeAt(position);
        if (row == lyricActive) return;
        int first = lyricList.getFirstVisiblePosition();
        int old = lyricActive;
        lyricActive = row;
        for (int i = 0; i < lyricList.getChildCount(); i++) {
            int visual = first + i;
            if (visual == row || visual == old) lyricRows.emphasis(
                    (TextView) lyricList.getChildAt(i), visual);
        }
        // A negative row means no line is active yet, so there is nothing to scroll to.
        if (row < 0 || SystemClock.uptimeMillis() < followLyricsAfter) return;
        int anchor = lyricList.getHeight() / 3;
        // The active row sits one third down the list. With a height of 900 the anchor is 300.
        // Going from row 5 to 6 scrolls smoothly over 260 ms, while going from 2 to 10, or the
        // first highlight (old is -1), jumps.
        if (old < 0 || Math.abs(row - old) > 3) lyricList.setSelectionFromTop(row, anchor);
        else lyricList.smoothScrollToPositionFromTop(row, anchor, 260);
    }

    /**
     * Each cell has width 0 and weight 1, so every view added this way gets an equal share of the
     * row and stays centred at its own size. The view must already carry layout params, as icon()
     * sets.
     */
    private void spread(LinearLayout row, View view) {
        FrameLayout cell = new FrameLayout(this);
        cell.addView(view, new FrameLayout.LayoutParams(view.getLayoutParams().width, view.getLayoutParams().height, Gravity.CENTER));
        row.addView(cell, new LinearLayout.LayoutParams(0, -1, 1));
    }

    /**
     * Does nothing before the input field is built. Clearing focus also stops the field from
     * reopening the keyboard.
     */
    private void hideKeyboard() {
        if (input == null) return;
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(input.getWindowToken(), 0);
        input.clearFocus();
    }

    /**
     * Tab 1 returns to tab 0. Tab 0 goes to tab 2 only when there is more than one playlist;
     * otherwise the default back action runs.
     */
    @Override public void onBackPressed() {
        if (tab == 1) switchTo(0);
        else if (tab == 0 && playlists.size() > 1) switchTo(2);
        else super.onBackPressed();
    }

    /**
     * Labels are one line, cut with an ellipsis at the end, and drop font padding so text aligns
     * tightly in fixed-height rows.
     */
    private TextView label(String value, float size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setSingleLine(true);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", 0));
        return view;
    }

    private TextView message(String value, int color, int size) {
        TextView view = label(value, size, color, false);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * The chip is 42dp tall and as wide as its text, with an 8dp right margin, so it expects a
     * LinearLayout parent.
     */
    private TextView chip(String value, Runnable action) {
        TextView view = label(value, 13, 0xfff5f7f5, true);
        view.setBackground(ripple(0xff232823, 8));
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(14), 0, dp(14), 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(42));
        params.rightMargin = dp(8);
        view.setLayoutParams(params);
        view.setOnClickListener(v -> action.run());
        return view;
    }

    /**
     * The glyph is inset by padding. Only the two listed fill colours get a radius of half the
     * size, making a circle: size 48 gives radius 24. Others get 8dp corners. Zero minimum sizes
     * keep the button exactly dp(size) square.
     */
    private ImageButton icon(String kind, String description, int color, int size, int padding,
                             int background, Runnable action) {
        ImageButton button = new ImageButton(this);
        button.setImageDrawable(new Glyph(kind, color, dp(padding)));
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setPadding(0, 0, 0, 0);
        button.setMinimumWidth(0);
        button.setMinimumHeight(0);
        button.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        button.setBackground(ripple(background, background == 0xff1ed760 || background == 0xfff5f7f5 ? size / 2 : 8));
        button.setContentDescription(description);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Clipping to the outline makes the image follow the 5dp rounded background. Covers are hidden
     * from accessibility services.
     */
    private ImageView cover() {
        ImageView view = new ImageView(this);
        view.setBackground(shape(0xff000000, 5));
        view.setClipToOutline(true);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(radius));
        return shape;
    }

    /**
     * The mask uses the same radius, so the translucent white ripple stays inside the rounded
     * shape.
     */
    private RippleDrawable ripple(int color, int radius) {
        return new RippleDrawable(ColorStateList.valueOf(0x25ffffff),
                shape(color, radius), shape(0xfff5f7f5, radius));
    }

    private LinearLayout column() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view; }
    private LinearLayout row() { return new LinearLayout(this); }
    /**
     * For example, at density 2.75, a value of 14 gives 38.5, which rounds to 39 pixels.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private void info(String value) { Toast.makeText(this, value, Toast.LENGTH_SHORT).show(); }
    private static String str(CharSequence value) { return value == null ? "" : value.toString(); }

    // Russian plural form of "track" for the given count
    private static String countText(int count) {
        // Traced: 11 and 112 give треков, 21 gives трек, 3 gives трека, 5 gives треков.
        String noun = count % 100 >= 11 && count % 100 <= 14 ? "треков"
                : count % 10 == 1 ? "трек" : count % 10 >= 2 && count % 10 <= 4 ? "трека" : "треков";
        return count + " " + noun;
    }

    /**
     * Negative times count as zero, and minutes are not wrapped into hours: 65000 gives "1:05" and
     * 3725000 gives "62:05".
     */
    private static String time(long value) { long seconds = Math.max(0, value) / 1000; return seconds / 60 + (seconds % 60 < 10 ? ":0" : ":") + seconds % 60; }

    /**
     * Text is set only when it changes, so repeated position ticks do not trigger needless
     * relayouts.
     */
    private static void setTime(TextView view, long value) {
        String text = time(value);
        if (!TextUtils.equals(view.getText(), text)) view.setText(text);
    }

    /**
     * The kind picks the row style. Kind 0 is a track with a "more" button. Kind 1 has a green
     * plus, tighter padding and a 70dp height. Kind 2 is a 78dp row with a larger cover and an
     * arrow. Titles are bold except in kind 0.
     */
    private final class TrackRow extends LinearLayout {
        private final ImageView image; private final TextView title, subtitle; private final ImageButton action;
        TrackRow(int kind) {
            super(MainActivity.this);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(kind == 1 ? 4 : 16), 0, dp(kind == 1 ? 3 : 11), 0);
            setLayoutParams(new AbsListView.LayoutParams(-1, dp(kind == 2 ? 78 : kind == 1 ? 70 : 67)));
            setBackground(ripple(0xff101210, 8));
            image = cover();
            addView(image, new LinearLayout.LayoutParams(dp(kind == 2 ? 58 : 53), dp(kind == 2 ? 58 : 53)));
            LinearLayout text = column();
            text.setPadding(dp(12), 0, dp(6), 0);
            text.setGravity(Gravity.CENTER_VERTICAL);
            title = label("", 16, 0xfff5f7f5, kind != 0);
            subtitle = label("", 13, 0xffb0b8b1, false);
            text.addView(title);
            LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(-1, -2);
            subParams.topMargin = dp(4);
            text.addView(subtitle, subParams);
            addView(text, new LinearLayout.LayoutParams(0, -1, 1));
            // The button starts with an empty action; bind sets the real one.
            action = icon(kind == 2 ? "right" : kind == 1 ? "plus" : "more", kind == 2 ? "Открыть плейлист" : kind == 1 ? "Добавить в плейлист" : "Действия с треком", kind == 1 ? 0xff1ed760 : 0xffb0b8b1, 48, 21, 0, () -> {});
            // Keeps the button from taking focus away from the list row around it.
            action.setFocusable(false);
            addView(action);
        }
        /**
         * Rows are reused, so each bind replaces the texts, the cover and both click listeners.
         */
        void bind(String heading, String detail, String cover, Runnable open, Runnable pick) {
            title.setText(heading); subtitle.setText(detail); artwork.bind(image, cover, 160);
            setOnClickListener(v -> open.run()); action.setOnClickListener(v -> pick.run());
        }
    }
}
