/*
 * Builds Media3 media items from library tracks, drives a MediaController for play, pause, repeat
 * and shuffle, and draws a mini player plus a full-screen player dialog. Play requests go from
 * playTracks or toggle through media(...) callbacks into the controller. renderPlayer then reads
 * the controller's current item back to refresh titles, artwork, icons, progress and lyrics state.
 * The lyrics fields and lastTrack are shared between rendering and lyrics loading. Preferences
 * keep the last track id and the repeat and shuffle choices.
 */
package org.melsavel.melsavel;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Future;

public final class MainActivity extends Activity {
    private final Artwork artwork = new Artwork();
    private OfflineAudio offlineAudio;
    private SharedPreferences prefs;
    private ListView list;
    /**
     * Starts as an empty list, so toggle can scan it and playTracks can report an empty playlist
     * before any library is loaded.
     */
    private List<Library.Track> tracks = Collections.emptyList();
    private MediaController player;
    private LinearLayout mini;
    private ImageView miniCover, playerCover;
    private TextView miniTitle, miniArtist, playerTitle, playerArtist, positionText, durationText;
    private ImageButton miniPlay, miniRepeat, lyricPlay, playerPlay, playerRepeat, playerShuffle;
    private ProgressBar miniProgress;
    private SeekBar seeker;
    private Dialog playerDialog, lyricDialog;
    /**
     * True while the user holds the seek bar thumb; updateProgress then leaves the seek bar and
     * position text alone so the thumb is not pulled back under the finger.
     */
    private boolean dragging;
    /**
     * Track most recently started by playTracks; renderPlayer falls back to it when the controller
     * has no current item, so the mini player can still show the track.
     */
    private Library.Track lastTrack;
    /**
     * The lyrics state belongs to lyricSong; lyricResult stays null until a load finishes or after
     * it is cleared, and lyricFuture is the pending load, if any.
     */
    private Lyrics.Song lyricSong;
    private Lyrics.Result lyricResult;
    private boolean lyricTrackIsLocal;
    private Future<?> lyricFuture;

    /**
     * Uses the saved offline file when offlineAudio has one, else the track's own source. The
     * extras carry duration, source and two flags that refreshOfflineQueue and renderPlayer read
     * back from queued items later.
     */
    private MediaItem mediaItem(Library.Track track) {
        java.io.File cached = offlineAudio.saved(track.source());
        Uri uri = cached == null ? asUri(track.source()) : Uri.fromFile(cached);
        Bundle lyricsHint = new Bundle();
        lyricsHint.putLong("spoti_duration", track.durationMs());
        lyricsHint.putString("spoti_source", track.source());
        // A source without "://" counts as a local file path, the same test asUri uses.
        lyricsHint.putBoolean("spoti_local", !track.source().contains("://"));
        lyricsHint.putBoolean("spoti_audius", track.source().startsWith("https://api.audius.co/v1/tracks/"));
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .setTitle(track.title()).setArtist(track.artist()).setExtras(lyricsHint);
        if (!track.cover().isEmpty()) metadata.setArtworkUri(asUri(track.cover()));
        MediaItem.Builder item = new MediaItem.Builder().setUri(uri)
                .setMediaId(track.mediaId()).setMediaMetadata(metadata.build());
        // The MPEG MIME type is set only for streamed Audius or Jamendo sources; a cached file
        // gets no explicit type.
        if (cached == null && (track.source().startsWith("https://api.audius.co/v1/tracks/")
                || (track.credit() != null && track.credit().provider().equals("Jamendo"))))
            item.setMimeType(MimeTypes.AUDIO_MPEG);
        return item.build();
    }

    /** Point queued online items at their saved offline file, or back at their source. */
    private void refreshOfflineQueue() {
        if (player == null) return;
        // Index and position are taken before any replacement so the current item can be put back
        // at the same place with seekTo.
        int current = player.getCurrentMediaItemIndex();
        long position = player.getCurrentPosition();
        for (int i = 0; i < player.getMediaItemCount(); i++) {
            MediaItem old = player.getMediaItemAt(i);
            Bundle extras = old.mediaMetadata.extras;
            // Items with no local configuration or no extras are skipped, since their source and
            // URI cannot be compared.
            if (old.localConfiguration == null || extras == null) continue;
            String source = extras.getString("spoti_source", "");
            // Only https sources can have a saved copy to switch to; local files and other schemes
            // stay as they are.
            if (!source.startsWith("https://")) continue;
            java.io.File saved = offlineAudio.saved(source);
            Uri expected = saved == null ? Uri.parse(source) : Uri.fromFile(saved);
            // An item is replaced only when its URI differs, so repeated calls leave an unchanged
            // queue alone. The MIME type is cleared on each swap, whether the item now points at a
            // saved file or back at the https source.
            if (!expected.equals(old.localConfiguration.uri)) {
                player.replaceMediaItem(i, old.buildUpon().setUri(expected)
                        .setMimeType(null).build());
                // The current item is sought back to its recorded position after replacement;
                // Math.max keeps a negative position from reaching seekTo.
                if (i == current) player.seekTo(i, Math.max(0, position));
            }
        }
    }

    private static Uri asUri(String value) {
        return value.contains("://") ? Uri.parse(value) : Uri.fromFile(new File(value));
    }

    /**
     * Shows a message for an empty list and silently ignores an out-of-range index. The items are
     * built on the calling thread, and only the controller work is deferred into media(...).
     */
    private void playTracks(List<Library.Track> list, int index, boolean random) {
        if (list.isEmpty()) { info("В плейлисте нет треков"); return; }
        if (index < 0 || index >= list.size()) return;
        List<MediaItem> items = new ArrayList<>(list.size());
        for (Library.Track track : list) items.add(mediaItem(track));
        // When shuffling from the start, begin at a random track.
        int startIndex = random && index == 0
                ? new Random().nextInt(items.size()) : index;
        media(() -> {
            // lastTrack is set inside the callback so it matches the item the controller actually
            // starts at.
            lastTrack = list.get(startIndex);
            if (random) {
                // Shuffle is only switched on here; a non-random call does not turn an already
                // active shuffle off.
                player.setShuffleModeEnabled(true);
                prefs.edit().putBoolean("shuffle", true).apply();
            }
            // C.TIME_UNSET starts the chosen item at its default position.
            player.setMediaItems(items, startIndex, C.TIME_UNSET);
            player.prepare();
            player.play();
            renderPlayer();
        });
        hideKeyboard();
    }

    /**
     * Three cases: with an empty queue it rebuilds one from lastTrack, matched by id in tracks, or
     * alone if absent, or from the first track. If playing and not ended it pauses. Otherwise it
     * resumes, first rewinding an ended item and re-preparing an idle controller.
     */
    private void toggle() {
        media(() -> {
            if (player.getMediaItemCount() == 0) {
                if (lastTrack != null) {
                    for (int i = 0; i < tracks.size(); i++)
                        if (tracks.get(i).id() == lastTrack.id()) { playTracks(tracks, i, false); return; }
                    playTracks(Collections.singletonList(lastTrack), 0, false);
                } else playTracks(tracks, 0, false);
            } else if (player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED) {
                player.pause();
            } else {
                if (player.getPlaybackState() == Player.STATE_ENDED) player.seekToDefaultPosition();
                if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
                player.play();
            }
        });
    }

    /**
     * Cycles only between REPEAT_MODE_ONE and REPEAT_MODE_OFF; any other mode, such as
     * REPEAT_MODE_ALL, becomes ONE. The stored preference is a boolean for ONE.
     */
    private void repeat() { media(() -> {
        int next = player.getRepeatMode() == Player.REPEAT_MODE_ONE
                ? Player.REPEAT_MODE_OFF : Player.REPEAT_MODE_ONE;
        player.setRepeatMode(next); prefs.edit().putBoolean("repeat", next == Player.REPEAT_MODE_ONE).apply();
    }); }
    private void shuffle() { media(() -> {
        boolean next = !player.getShuffleModeEnabled();
        player.setShuffleModeEnabled(next); prefs.edit().putBoolean("shuffle", next).apply();
    }); }

    /** Update the mini player and the open player dialog from the current item. */
    private void renderPlayer() {
        MediaItem current = player == null ? null : player.getCurrentMediaItem();
        if (current != null) {
            try {
                // Media ids are parsed as numeric track ids; the preference is written only when
                // the id changes, so frequent re-renders do not rewrite it.
                long track = Long.parseLong(current.mediaId);
                if (prefs.getLong("last", 0) != track) prefs.edit().putLong("last", track).apply();
            } catch (NumberFormatException ignored) { /* Not a numeric track id. */ }
        }
        // With no current item and no lastTrack there is nothing to show, so the method also skips
        // lyrics and progress updates.
        if (current == null && lastTrack == null) { mini.setVisibility(View.GONE); return; }
        String title = current == null ? lastTrack.title() : str(current.mediaMetadata.title);
        String artist = current == null ? lastTrack.artist() : str(current.mediaMetadata.artist);
        Uri coverUri = current == null ? null : current.mediaMetadata.artworkUri;
        // File artwork URIs are turned back into plain paths and other URIs into strings, the same
        // forms a track's cover string uses before asUri.
        String artworkSource = current == null ? lastTrack.cover()
                : coverUri == null ? "" : "file".equals(coverUri.getScheme()) ? coverUri.getPath() : coverUri.toString();
        // An ended item counts as not playing even though playWhenReady may still be true, so the
        // play icon shows and toggle restarts it.
        boolean playing = player != null && player.getPlayWhenReady()
                && player.getPlaybackState() != Player.STATE_ENDED;
        // Without a controller, the repeat icon reflects the stored preference.
        boolean repeat = player == null ? prefs.getBoolean("repeat", false)
                : player.getRepeatMode() == Player.REPEAT_MODE_ONE;
        Bundle lyricsHint = current == null ? null : current.mediaMetadata.extras;
        lyricTrackIsLocal = current == null ? !lastTrack.source().contains("://")
                : lyricsHint != null && lyricsHint.getBoolean("spoti_local");
        long duration = lyricsHint == null ? 0 : lyricsHint.getLong("spoti_duration");
        // Prefer the player's duration once it is ready.
        if (current != null && player.getPlaybackState() == Player.STATE_READY && player.getDuration() > 0)
            duration = player.getDuration();
        Lyrics.Song song = current == null ? Lyrics.Song.from(lastTrack) : new Lyrics.Song(current.mediaId, title, artist,
                duration, lyricsHint != null && lyricsHint.getBoolean("spoti_audius"));
        // Reuses the earlier song when only the duration moved by at most one second, so the
        // lyrics are not reloaded. Example: hint 215000 ms, player 215400 ms gives 400, within
        // 1000, so lyricSong is kept.
        if (lyricSong != null && lyricSong.id().equals(song.id()) && lyricSong.title().equals(song.title()) && lyricSong.artist().equals(song.artist())
                && lyricSong.duration() > 0 && song.duration() > 0
                && Math.abs(lyricSong.duration() - song.duration()) <= 1000) song = lyricSong;
        // When the song differs from lyricSong, a reload happens for a new id, an online result
        // whose duration moved more than 2.5 s, no result, or a result not FOUND. Otherwise, for
        // an unchanged song with a ready player and no result or load in flight, a load is
        // started.
        if (!song.equals(lyricSong)) {
            // Keep found lyrics for the same track unless online lyrics no longer match its duration.
            boolean sameReference = lyricSong != null && lyricSong.id().equals(song.id());
            // Example: stored 215000 ms, now 219000 ms gives 4000 > 2500, so an online result is
            // dropped; local results survive any duration change.
            boolean onlineDurationChanged = sameReference && lyricResult != null && !lyricResult.local()
                    && Math.abs(lyricSong.duration() - song.duration()) > 2500;
            lyricSong = song;
            if (!sameReference || onlineDurationChanged || lyricResult == null
                    || lyricResult.status() != Lyrics.Status.FOUND) {
                cancelLyricsLoad(); lyricResult = null; renderLyrics();
                // && binds tighter than ||, so this reads as "a current item with a known duration
                // or a ready player" or "a lyrics dialog exists".
                if (current != null && (duration > 0 || player.getPlaybackState() == Player.STATE_READY)
                        || lyricDialog != null) loadLyrics(song);
            }
        } else if (current != null && lyricResult == null && lyricFuture == null && player.getPlaybackState() == Player.STATE_READY) loadLyrics(song);

        mini.setVisibility(View.VISIBLE);
        miniTitle.setText(title); miniArtist.setText(artist);
        artwork.bind(miniCover, artworkSource, 112);
        setPlaybackIcon(miniPlay, playing, 0xfff5f7f5, 25);
        if (lyricPlay != null) setPlaybackIcon(lyricPlay, playing, 0xff000000, 23);
        miniRepeat.setImageDrawable(new Glyph("repeat", repeat ? 0xff1ed760 : 0xfff5f7f5, dp(22)));
        // The dialog's views exist only after openPlayer and are refreshed only while the dialog
        // is showing.
        if (playerDialog != null && playerDialog.isShowing()) {
            playerTitle.setText(title); playerArtist.setText(artist);
            artwork.bind(playerCover, artworkSource, 640);
            setPlaybackIcon(playerPlay, playing, 0xff000000, 32);
            playerRepeat.setImageDrawable(new Glyph("repeat", repeat ? 0xff1ed760 : 0xfff5f7f5, dp(23)));
            playerShuffle.setImageDrawable(new Glyph("shuffle", player != null && player.getShuffleModeEnabled()
                    ? 0xff1ed760 : 0xfff5f7f5, dp(23)));
        }
        updateProgress();
    }

    /**
     * Shows the pause glyph while playing and the play glyph otherwise, with a matching spoken
     * description.
     */
    private void setPlaybackIcon(ImageButton button, boolean playing, int color, int size) {
        button.setImageDrawable(new Glyph(playing ? "pause" : "play", color, dp(size)));
        button.setContentDescription(playing ? "Пауза" : "Воспроизвести");
    }

    /**
     * Progress is scaled to 0..1000, the same range as the seek bar. Example: position 45000 ms of
     * 180000 ms gives 250.
     */
    private void updateProgress() {
        long total = player == null ? C.TIME_UNSET : player.getDuration();
        // An unknown controller duration falls back to lastTrack's duration; a zero total leaves
        // progress at 0 instead of dividing by zero.
        if (total == C.TIME_UNSET) total = lastTrack == null ? 0 : lastTrack.durationMs();
        long current = player == null ? 0 : player.getCurrentPosition();
        // Math.min caps the value at 1000 when the position runs past the reported duration.
        int value = total > 0 ? (int) Math.min(1000.0, current * 1000.0 / total) : 0;
        if (miniProgress.getProgress() != value) miniProgress.setProgress(value);
        if (playerDialog != null && playerDialog.isShowing()) {
            // While dragging, only the duration text is refreshed; the thumb and position text
            // follow the finger.
            if (!dragging) {
                if (seeker.getProgress() != value) seeker.setProgress(value);
                setTime(positionText, current);
            }
            setTime(durationText, total);
        }
        // Lyrics follow the same position on every progress update.
        updateLyricsPosition(current);
    }

    private void openPlayer() {
        // Opens only when the mini player is visible, so there is a track, and no player dialog is
        // already showing.
        if (mini.getVisibility() != View.VISIBLE || playerDialog != null && playerDialog.isShowing()) return;
        playerDialog = new Dialog(this, android.R.style.Theme_Material_NoActionBar);
        Window window = playerDialog.getWindow();
        LinearLayout root = column();
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xff233333, 0xff101010}));
        // From API 30 the window draws edge to edge and pads itself from system bar and cutout
        // insets plus side margins; older versions use fixed padding.
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                root.setPadding(bars.left + dp(21), bars.top, bars.right + dp(21), bars.bottom + dp(12));
                return insets;
            });
        } else root.setPadding(dp(21), 0, dp(21), dp(10));

        LinearLayout header = row(); header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(icon("down", "Свернуть плеер", 0xfff5f7f5, 48, 25, 0, () -> playerDialog.dismiss()));
        TextView heading = label("Сейчас играет", 14, 0xfff5f7f5, true); heading.setGravity(Gravity.CENTER);
        header.addView(heading, new LinearLayout.LayoutParams(0, dp(54), 1));
        header.addView(icon("lyrics", "Текст песни", 0xfff5f7f5, 48, 23, 0, this::openLyrics));
        root.addView(header);
        ScrollView body = new ScrollView(this); body.setFillViewport(true); body.setVerticalScrollBarEnabled(false);
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout content = column(); content.setGravity(Gravity.CENTER_VERTICAL); body.addView(content);

        playerCover = cover();
        // The square cover takes the smallest of 400 dp, the screen width less margins, and 47% of
        // the screen height.
        int art = Math.min(dp(400), Math.min(getResources().getDisplayMetrics().widthPixels - dp(46),
                (int) (getResources().getDisplayMetrics().heightPixels * 0.47)));
        LinearLayout.LayoutParams coverParams = new LinearLayout.LayoutParams(art, art);
        coverParams.gravity = Gravity.CENTER_HORIZONTAL; coverParams.setMargins(0, dp(12), 0, dp(22));
        content.addView(playerCover, coverParams);
        playerTitle = label("", 25, 0xfff5f7f5, true); playerArtist = label("", 17, 0xffb0b8b1, false);
        content.addView(playerTitle); content.addView(playerArtist);

        // Max 1000 matches the scale updateProgress uses, so a progress value maps straight to the
        // thumb.
        seeker = new SeekBar(this); seeker.setMax(1000); seeker.setPadding(0, 0, 0, 0);
        seeker.setProgressTintList(ColorStateList.valueOf(0xfff5f7f5));
        seeker.setThumbTintList(ColorStateList.valueOf(0xfff5f7f5));
        content.addView(seeker, new LinearLayout.LayoutParams(-1, dp(32)));
        positionText = label("0:00", 12, 0xffb0b8b1, false); durationText = label("0:00", 12, 0xffb0b8b1, false);
        LinearLayout times = row(); times.addView(positionText, new LinearLayout.LayoutParams(0, dp(22), 1));
        times.addView(durationText, new LinearLayout.LayoutParams(-2, dp(22)));
        content.addView(times);
        seeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int value, boolean user) {
                // Shows the target time while dragging. Example: duration 200000 ms at value 250
                // gives 50000 ms, shown as the position.
                if (user && player != null && player.getDuration() > 0)
                    positionText.setText(time(player.getDuration() * value / 1000));
            }
            public void onStartTrackingTouch(SeekBar bar) { dragging = true; }
            // The seek happens only on release; dragging is cleared first so the next
            // updateProgress moves the bar again.
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                if (player != null && player.getDuration() > 0)
                    player.seekTo(player.getDuration() * bar.getProgress() / 1000);
            }
        });

        LinearLayout controls = row(); controls.setGravity(Gravity.CENTER_VERTICAL);
        playerShuffle = icon("shuffle", "Перемешать", 0xfff5f7f5, 44, 23, 0, this::shuffle);
        playerRepeat = icon("repeat", "Повтор трека", 0xfff5f7f5, 44, 23, 0, this::repeat);
        playerPlay = icon("play", "Воспроизвести", 0xff000000, 64, 32, 0xfff5f7f5, this::toggle);
        spread(controls, playerShuffle);
        spread(controls, icon("prev", "Предыдущий трек", 0xfff5f7f5, 46, 26, 0, () -> media(() -> player.seekToPreviousMediaItem())));
        spread(controls, playerPlay);
        spread(controls, icon("next", "Следующий трек", 0xfff5f7f5, 46, 26, 0, () -> media(() -> player.seekToNextMediaItem())));
        spread(controls, playerRepeat);
        content.addView(controls, new LinearLayout.LayoutParams(-1, dp(83)));
        TextView lyricsButton = chip("Текст песни", this::openLyrics); lyricsButton.setBackground(ripple(0xff24362e, 8));
        lyricsButton.setCompoundDrawablesRelativeWithIntrinsicBounds(new Glyph("lyrics", 0xffb6e4c5, dp(19)), null, null, null);
        lyricsButton.setCompoundDrawablePadding(dp(8));
        LinearLayout.LayoutParams lyricsParams = new LinearLayout.LayoutParams(-2, dp(46));
        lyricsParams.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(lyricsButton, lyricsParams);
        playerDialog.setContentView(root);
        // Clearing playerDialog stops renderPlayer and updateProgress from touching the dialog's
        // views and lets openPlayer build a new dialog.
        playerDialog.setOnDismissListener(dialog -> { dragging = false; playerDialog = null; });
        playerDialog.show();
        // The layout is set after show so the dialog window fills the screen.
        window.setLayout(-1, -1);
        // Fills the new views at once instead of waiting for the next player event.
        renderPlayer();
    }

    /**
     * Overload that passes false as the second argument.
     */
    private void loadLyrics(Lyrics.Song song) { loadLyrics(song, false); }

}
