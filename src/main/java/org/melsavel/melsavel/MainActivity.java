/*
 * Main screen of the player. It builds its view tree in code, opens the track library on a
 * background thread, and binds to the playback service through a media controller that is
 * connected on start and released on stop. Background work runs on dedicated executors, and every
 * result returns to the main thread through deliver(), which drops it once the activity is
 * destroyed. Generation counters such as refreshGeneration discard results that a newer request
 * has overtaken. Tab, playlist, query, pending shared import and lyric-attach state are saved
 * across recreation.
 */
package org.melsavel.melsavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import com.google.common.util.concurrent.ListenableFuture;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final int WHITE = 0xFFF5F7F5;
    private static final int SUB = 0xFFB0B8B1;
    private static final int GREEN = 0xFF1ED760;
    private static final int PANEL = 0xFF232823;
    private static final int MINI = 0xFF20352B;
    private static final int BG = 0xFF101210;
    private static final int BLACK = 0xFF000000;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 milliseconds, computed in long arithmetic so no int
     * overflow is possible.
     */
    private static final long DAY_MS = 24L * 60L * 60L * 1000L;
    private static final int HOME = 0, SONG = 1, LIBRARY = 2;
    private static final int SEARCH = 1;
    private static final int ACTION = 3;
    private static final int LYRIC_MATCH = 4;
    private static final int HINT = 0, NOTICE = 2, AUDIO_COM_SONG = 5;
    private static final int PICK_AUDIO = 51;
    private static final int PICK_ZIP = 52;
    private static final int PICK_LYRICS = 53;
    private static final String AUTO_LYRICS = "auto_lyrics_consent";
    private static final String AUTO_LYRICS_PAUSE = "auto_lyrics_pause";

    /**
     * List adapter for search-history entries, rendered with reusable HistoryCell rows.
     */
    private final class HistoryRows extends BaseAdapter {
        private List<SearchHistory.Entry> items = Collections.emptyList();

        void replace(List<SearchHistory.Entry> items) {
            // List.equals compares element by element, so handing in an equal list skips
            // notifyDataSetChanged and the re-layout it would trigger.
            if (this.items.equals(items)) return;
            this.items = items;
            notifyDataSetChanged();
        }

        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        /**
         * Row ids come from the entry key's hashCode, so two distinct keys with colliding hashes
         * get the same id.
         */
        @Override public long getItemId(int position) { return items.get(position).key().hashCode(); }

        @Override public View getView(int position, View view, ViewGroup group) {
            // A recycled view is reused only when it is already a HistoryCell; otherwise a new
            // cell is created.
            HistoryCell cell = view instanceof HistoryCell ? (HistoryCell) view : new HistoryCell();
            cell.bind(items.get(position));
            return cell;
        }
    }

    private final AudioComCatalog audioComCatalog = new AudioComCatalog();

    /**
     * Reset to an empty list by every queueSearch and replaced whole when a matching-generation
     * audioComCatalog search finds anything.
     */
    private List<Library.Track> audioComResults = Collections.emptyList();
    private Future<?> audioComFuture;

    /**
     * Main-looper handler that holds the search debounce and the lyric warmup delay, so both can
     * be removed before they fire.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so library reads and writes queued here run one at a time and in submission
     * order, including the final close in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * Shared by the catalog search, load-more and the audioComCatalog search, so at most two of
     * them run at once and the third waits in the queue.
     */
    private final ExecutorService searchWorkers = Executors.newFixedThreadPool(2);

    /**
     * One worker thread, so a prefetch, a load, a search and a rejection never run at the same
     * time; each queued task waits for the ones before it.
     */
    private final ExecutorService lyricWorker = Executors.newSingleThreadExecutor();
    /**
     * One thread, so cache checks and uploads run one at a time in the order they are submitted.
     */
    private final ExecutorService recognitionWorker = Executors.newSingleThreadExecutor();
    /**
     * This worker is separate from `io` so a long import resolve cannot delay adds and saves; its
     * Future is kept in `playlistJob` so it can be cancelled.
     */
    private final ExecutorService playlistWorker = Executors.newSingleThreadExecutor();

    /**
     * Separate from io, so removing an offline copy does not wait behind a long import.
     */
    private final ExecutorService offlineWorker = Executors.newSingleThreadExecutor();
    private final Artwork artwork = new Artwork();
    private final Catalog catalog = new Catalog();
    /**
     * Mutated only inside deliver() callbacks, so it is touched only from the main thread.
     */
    private final List<Library.Playlist> playlists = new ArrayList<>();
    /**
     * Held in a field because every evaluation of a method reference makes a new object, and
     * unlisten in onDestroy must receive the same instance that listen received.
     */
    private final Consumer<OfflineDownloadService.Progress> offlineListener =
            this::updateOfflineDownload;
    private ListenableFuture<MediaController> controllerFuture;
    private MediaController player;
    private Library library;
    private SharedPreferences prefs;
    private OfflineAudio offlineAudio;
    /**
     * Track most recently started by playTracks; renderPlayer falls back to it when the controller
     * has no current item, so the mini player can still show the track.
     */
    private Library.Track lastTrack;
    /**
     * playlistId: Playlist shown on the home tab via findPlaylist, and the target passed to pick
     * from the library actions.
     *
     * importTarget: Playlist id chosen in pick and read back in onActivityResult after the system
     * picker returns.
     */
    private long playlistId, targetId, importTarget;
    /**
     * While true, saveOnline returns at once, so a second add cannot start while one is pending.
     */
    private boolean targetLoading;
    /**
     * Starts as an empty list, so toggle can scan it and playTracks can report an empty playlist
     * before any library is loaded.
     */
    private List<Library.Track> tracks = Collections.emptyList();

    /**
     * Tracks that updateSearchRows leaves out of the online candidates; empty until it is
     * replaced.
     */
    private Catalog.PlaylistIndex targetTracks = new Catalog.PlaylistIndex(Collections.emptyList());
    /**
     * tab: Tab index matching showTab: 1 builds search, 2 builds the library, and any other value
     * builds the playlist home.
     */
    private int tab = HOME, libScrollY, playlistScrollY;
    /**
     * playlistScroll: Scroll state as first visible adapter position plus the pixel top of the
     * first child, replayed with setSelectionFromTop; for example 5 and -30 means row 5 sits 30px
     * above the list top.
     */
    private int libScroll, playlistScroll;
    /**
     * Bumped by each reload(); a background result applies only if its captured mark still equals
     * this value.
     */
    private int refreshGeneration;
    /**
     * Kept outside the view so rebuilding the search tab can put the same text back.
     */
    private String query = "";
    private String searchError = "";
    private String sharedImport = "";
    /**
     * This is an uptime in milliseconds; until it passes, highlighting continues but
     * auto-scrolling is skipped. A value of 0 lets scrolling follow at once.
     */
    private long followLyricsAfter;
    private Future<?> searchFuture;
    /**
     * Pending search posted on ui; the keyboard search action removes it and runs it at once
     * instead of waiting.
     */
    private Runnable searchDelay;

    /**
     * Incremented only by queueSearch; every async callback compares its captured value with this
     * one. loadMoreSearch captures the value without incrementing it, so a newly typed query drops
     * a page that is still loading.
     */
    private int searchGeneration;
    private boolean searchBusy;
    private boolean loadingMore;

    /**
     * The latest partial or final catalog result for the current generation; null until the first
     * one arrives.
     */
    private Catalog.Result rawSearch;
    private List<Library.Track> localSearch = Collections.emptyList();
    private EditText input;
    private ImageButton queryClear;
    private ProgressBar searchProgress;
    private SearchRows searchRows;
    /**
     * Adapters for the current page; showTab nulls them and only the builder of the shown tab sets
     * them again.
     */
    private Rows rows;
    private HistoryRows historyRows;
    private LinearLayout searchHistoryBar;
    /**
     * Maps a song id to the time in millis of its last automatic attempt; a missing entry reads as
     * 0, meaning never tried.
     */
    private SharedPreferences autoLyricsAttempts;

    private SearchHistory searchHistory;
    private FrameLayout page;
    private LinearLayout mini, nav, shell;

    private ListView lyricList;
    private TextView lyricTitle, lyricArtist, lyricHint, lyricRecognize, lyricLookup, lyricLanguage;
    private ImageButton lyricPlay;
    private Lyrics lyrics;
    private RecognitionClient recognition;
    /**
     * Non-null only while a load started by loadLyrics is pending or queued; prefetching, opening
     * the screen and the reload option check it to avoid starting a second load.
     */
    private Future<?> lyricFuture;
    /**
     * offlineProgress: The open progress dialog, or null; only one is kept at a time.
     */
    private AlertDialog playlistProgress, offlineProgress;
    private Future<?> playlistJob;
    private Future<?> localSearchFuture;
    private Lyrics.Result lyricResult;
    /**
     * lyricSong: The lyrics state belongs to lyricSong; lyricResult stays null until a load
     * finishes or after it is cleared, and lyricFuture is the pending load, if any.
     *
     * attachingLyrics: Song the user chose to attach a lyrics file to; set before the picker starts
     * and reset when the picker cannot start.
     */
    private Lyrics.Song lyricSong, attachingLyrics;
    private Dialog lyricDialog;
    private LyricRows lyricRows;
    /**
     * autoRecognitionDelay: Non-null while an automatic run is queued, which stops
     * scheduleAutoRecognition from queuing a second one.
     */
    private Runnable searchLyricDelay, autoRecognitionDelay;
    private Future<?> searchLyricFuture;
    /**
     * Id of the song whose cache check or upload is in progress; while set, neither
     * openRecognition nor recognize starts new work.
     */
    private String recognizingId;
    private String recognitionStatus;
    private boolean lyricTrackIsLocal;
    /**
     * True while a manual catalog search runs; both search entry points return early while it is
     * set.
     */
    private boolean lyricPicking;
    /**
     * Reset to false on every edit of the search text.
     */
    private boolean collapseHints;
    /**
     * lyricGeneration: Incremented by every load and every cancel; a delivered load result is
     * applied only while it still matches the value captured when that load was requested.
     *
     * lyricActive: A value of -1 means no row is highlighted. renderLyrics resets it so the next
     * position update treats the highlight as new.
     */
    private int lyricGeneration, lyricActive = -1;
    /**
     * True from queuing a prefetch until its finally block delivers false, so at most one prefetch
     * is queued at a time.
     */
    private boolean pendingLyricsWarmup;
    private boolean showSearchAlternatives;
    /**
     * Polls the progress display every 250 ms while visible; it stops rescheduling itself once
     * visible is false, and onStop also removes it.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!visible) return;
            // Progress is redrawn only while audio plays or the user drags the seek bar, so a
            // paused player costs no UI work.
            if (player != null && (player.isPlaying() || dragging)) updateProgress();
            ui.postDelayed(this, 250);
        }
    };
    private Runnable whenConnected;
    /**
     * ready turns true only after the library opens successfully; visible spans onStart to onStop;
     * destroyed is set first thing in onDestroy.
     *
     * ready: Checked first by saveOnline, createPlaylist, openPlaylistImport and
     * startPlaylistImport, so nothing here touches `library` until it is set.
     *
     * dragging: True while the user holds the seek bar thumb; updateProgress then leaves the seek
     * bar and position text alone so the thumb is not pulled back under the finger.
     */
    private boolean ready, visible, dragging;
    private boolean destroyed;
    private TextView miniTitle, miniArtist, positionText, durationText;
    private SeekBar seeker;
    private ProgressBar miniProgress;
    private ImageButton miniPlay;
    private ImageButton miniRepeat;
    private ImageView miniCover;
    private ListView list;
    private Dialog playerDialog;
    private ImageButton playerPlay, playerShuffle, playerRepeat;
    private TextView playerTitle, playerArtist;
    private ImageView playerCover;

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        prefs = getSharedPreferences("native_playback", MODE_PRIVATE);
        offlineAudio = new OfflineAudio(getFilesDir());
        // Paired with unlisten in onDestroy, so offline-download progress reaches this activity
        // for its whole lifetime.
        OfflineDownloadService.listen(offlineListener);
        autoLyricsAttempts = getSharedPreferences("auto_lyrics_attempts", MODE_PRIVATE);
        searchHistory = new SearchHistory(prefs);
        lyrics = new Lyrics(getApplicationContext());
        recognition = new RecognitionClient(getApplicationContext());
        // Keys read here match the ones written in onSaveInstanceState; missing long keys fall
        // back to 0.
        if (bundle != null) {
            tab = bundle.getInt("tab", HOME);
            playlistId = bundle.getLong("playlist");
            targetId = bundle.getLong("target");
            importTarget = bundle.getLong("importTarget");
            sharedImport = bundle.getString("sharedImport", "");
            query = bundle.getString("query", "");
            // Lyric-attach state is restored only when its id key was saved, which happens only
            // while attachingLyrics was non-null.
            if (bundle.containsKey("lyricAttachId"))
                attachingLyrics = new Lyrics.Song(bundle.getString("lyricAttachId", ""),
                        bundle.getString("lyricAttachTitle", ""),
                        bundle.getString("lyricAttachArtist", ""),
                        bundle.getLong("lyricAttachDuration"));
        }
        // The launch intent is read only on first creation; after recreation the pending address
        // comes from the bundle instead, so it is not imported twice.
        if (bundle == null) readSharedImport(getIntent());
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        // The UI is built before the library opens, so this first showTab runs with ready still
        // false.
        buildShell();
        showTab(false);
        library = new Library(this);
        io.execute(() -> {
            try {
                new RecognitionVault(this).clear("audio-com");
                // Opening the library touches storage, so it happens on the io thread instead of
                // the main thread.
                library.open();
                JSONObject old = library.legacySettings();
                // One-time migration: legacy settings are copied into preferences with defaults
                // such as volume 0.85 and an empty "[]" history, then the migrated flag stops it
                // from repeating.
                if (!prefs.getBoolean("migrated", false)) prefs.edit()
                        .putLong("last", old.optLong("last_track_id", 0))
                        .putBoolean("shuffle", old.optBoolean("shuffle", false))
                        .putBoolean("repeat", old.optBoolean("repeat", false))
                        .putFloat("volume", (float) old.optDouble("volume", .85))
                        .putString("history", old.optJSONArray("search_history") == null
                                ? "[]" : old.optJSONArray("search_history").toString())
                        .putBoolean("migrated", true).apply();
                // With no saved id the lookup uses 0.
                Library.Track track = library.track(prefs.getLong("last", 0));
                List<Library.Playlist> loaded = library.playlists();
                deliver(() -> {
                    ready = true;
                    lastTrack = track;
                    playlists.addAll(loaded);
                    // A restored playlist id that no longer exists is replaced by the last track's
                    // playlist, or by startupPlaylist() when there is no last track.
                    if (findPlaylist(playlistId) == null)
                        playlistId = track == null ? startupPlaylist() : track.playlist();
                    if (findPlaylist(targetId) == null) targetId = playlistId;
                    applyPlaybackPrefsIfIdle();
                    reload();
                    renderPlayer();
                    showSharedImport();
                    // The song is captured now; 1400 ms later lyrics load only if the screen is
                    // still visible, the song is unchanged, and nothing has loaded or is loading.
                    Lyrics.Song song = lyricSong;
                    if (song != null) ui.postDelayed(() -> {
                        if (visible && song.equals(lyricSong) && lyricResult == null
                                && lyricFuture == null) loadLyrics(song);
                    }, 1400);
                });
            } catch (Exception error) {
                Log.e("MelsaVel", "Library open failed", error);
                deliver(() -> {
                    replacePage(message("Не удалось открыть медиатеку", WHITE, 16));
                    info("Данные медиатеки не изменены");
                });
            }
        });
    }

    @Override protected void onStart() {
        super.onStart();
        visible = true;
        // The controller connects 180 ms after start; connect() rechecks visible, so a stop before
        // then cancels the attempt.
        ui.postDelayed(this::connect, 180);
        // onStop removes this callback, so repeated start/stop cycles never leave two tick loops
        // running.
        ui.post(tick);
        scheduleAutoRecognition();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent() calls see the newest share instead
        // of the launch intent.
        setIntent(intent);
        readSharedImport(intent);
        showSharedImport();
    }

    private void readSharedImport(Intent intent) {
        // Only ACTION_SEND shares are handled; a share with no text clears any pending address to
        // "".
        if (!Intent.ACTION_SEND.equals(intent.getAction())) return;
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        sharedImport = text == null ? "" : PlaylistImport.sharedAddress(text.toString());
    }

    private void showSharedImport() {
        // The import waits until the library is ready and no playlist-import progress dialog is
        // open; the address is cleared before use so it opens only once.
        if (!ready || sharedImport.isEmpty() || playlistProgress != null) return;
        String address = sharedImport;
        sharedImport = "";
        switchTo(SEARCH);
        openPlaylistImport(address);
    }

    @Override protected void onStop() {
        visible = false;
        cancelAutoRecognitionDelay();
        ui.removeCallbacks(tick);
        if (player != null) player.removeListener(playbackListener);
        // Releasing the future and nulling it lets the next onStart build a fresh controller; any
        // action still waiting for a connection is dropped.
        if (controllerFuture != null) MediaController.releaseFuture(controllerFuture);
        controllerFuture = null;
        player = null;
        whenConnected = null;
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Set first so deliver() callbacks still in the queue find it true and do nothing.
        destroyed = true;
        if (lyricDialog != null) lyricDialog.dismiss();
        if (playerDialog != null) playerDialog.dismiss();
        if (playlistProgress != null) playlistProgress.dismiss();
        OfflineDownloadService.unlisten(offlineListener);
        if (offlineProgress != null) offlineProgress.dismiss();
        // A null token removes every pending callback and message on this handler, including the
        // tick loop and delayed lyric or connect posts.
        ui.removeCallbacksAndMessages(null);
        if (searchFuture != null) searchFuture.cancel(true);
        if (audioComFuture != null) audioComFuture.cancel(true);
        // shutdownNow interrupts running workers and discards their queued tasks.
        searchWorkers.shutdownNow(); lyricWorker.shutdownNow();
        recognitionWorker.shutdownNow(); playlistWorker.shutdownNow();
        offlineWorker.shutdownNow();
        catalog.close(); artwork.close();
        // Queued on io so the close runs after library work already submitted; shutdown lets those
        // queued tasks finish and refuses new ones.
        if (library != null) io.execute(library::close);
        io.shutdown();
        super.onDestroy();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("tab", tab);
        outState.putLong("playlist", playlistId);
        outState.putLong("target", targetId);
        outState.putLong("importTarget", importTarget);
        outState.putString("sharedImport", sharedImport);
        if (attachingLyrics != null) {
            outState.putString("lyricAttachId", attachingLyrics.id());
            outState.putString("lyricAttachTitle", attachingLyrics.title());
            outState.putString("lyricAttachArtist", attachingLyrics.artist());
            outState.putLong("lyricAttachDuration", attachingLyrics.duration());
        }
        outState.putString("query", query);
        super.onSaveInstanceState(outState);
    }

    private final Player.Listener playbackListener = new Player.Listener() {
        // Any batch of player events triggers a full re-render of the player UI.
        @Override public void onEvents(Player p, Player.Events e) { renderPlayer(); }
        @Override public void onPlayerError(PlaybackException error) {
            Log.w("MelsaVel", "Playback failed", error);
            info("Не удалось воспроизвести трек");
        }
    };

    // Runs the task on the main thread unless the activity has been destroyed meanwhile.
    private void deliver(Runnable task) {
        ui.post(() -> {
            if (!destroyed) task.run();
        });
    }

    /**
     * The future is captured locally; the listener compares it with the field so a result from a
     * controller that onStop already released is ignored.
     */
    private void connect() {
        if (!visible || destroyed || controllerFuture != null) return;
        controllerFuture = new MediaController.Builder(this,
                new SessionToken(this, new ComponentName(this, PlaybackService.class))).buildAsync();
        ListenableFuture<MediaController> future = controllerFuture;
        future.addListener(() -> {
            if (controllerFuture != future || destroyed) return;
            try {
                // The listener runs only after completion, so get() returns at once or throws the
                // connection failure.
                player = controllerFuture.get();
                player.addListener(playbackListener);
                applyPlaybackPrefsIfIdle();
                refreshOfflineQueue();
                // The pending action is taken and cleared before it runs, so it runs once even if
                // it calls media() again.
                Runnable next = whenConnected;
                whenConnected = null;
                if (next != null) next.run();
                renderPlayer();
            } catch (Exception error) {
                // Clearing the future lets a later connect() try again.
                controllerFuture = null;
                Log.e("MelsaVel", "Could not connect to playback service", error);
                info("Плеер недоступен");
            }
        }, getMainExecutorCompat());
    }

    /**
     * Runs submitted tasks on the main thread by posting them to the ui handler.
     */
    private Executor getMainExecutorCompat() {
        return task -> ui.post(task);
    }

    private void applyPlaybackPrefsIfIdle() {
        // Saved shuffle, repeat and volume are applied only to an idle player holding no media
        // items, after migration, so an active session keeps its own settings.
        if (player == null || player.getMediaItemCount() != 0 || !prefs.getBoolean("migrated", false)) return;
        player.setShuffleModeEnabled(prefs.getBoolean("shuffle", false));
        player.setRepeatMode(prefs.getBoolean("repeat", false) ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        // Volume is clamped to [0, 1]; for example a stored 1.3 becomes 1 and -0.2 becomes 0.
        player.setVolume(Math.max(0, Math.min(1, prefs.getFloat("volume", .85f))));
    }

    /**
     * Runs the action now if connected; otherwise it becomes the single pending action, replacing
     * any earlier one, and a connection is started.
     */
    private void media(Runnable next) {
        if (player != null) next.run();
        else { whenConnected = next; connect(); }
    }

    /**
     * Picks the first playlist that has tracks; with counts [0, 3, 5] the second playlist wins; if
     * none has tracks it falls back to the first playlist, and with no playlists to 0.
     */
    private long startupPlaylist() {
        for (Library.Playlist item : playlists) if (item.count() > 0) return item.id();
        return playlists.isEmpty() ? 0 : playlists.get(0).id();
    }

    /**
     * Linear scan that returns null when the id is absent, which callers treat as a stale id.
     */
    private Library.Playlist findPlaylist(long id) {
        for (Library.Playlist item : playlists) if (item.id() == id) return item;
        return null;
    }

    private void reload() {
        if (!ready) return;
        int mark = ++refreshGeneration;
        // Ids are snapshotted on the main thread so the background read sees values that cannot
        // change under it.
        long active = playlistId, target = targetId;
        io.execute(() -> {
            try {
                List<Library.Playlist> loadedPlaylists = library.playlists();
                List<Library.Track> active_tracks = library.tracks(active);
                Catalog.PlaylistIndex target_index = new Catalog.PlaylistIndex(
                        target == active ? active_tracks : library.tracks(target));
                deliver(() -> {
                    // A newer reload() has bumped the counter, so this older result is discarded.
                    if (mark != refreshGeneration) return;
                    playlists.clear();
                    playlists.addAll(loadedPlaylists);
                    tracks = active_tracks;
                    targetTracks = target_index;
                    targetLoading = false;
                    if (tab == SEARCH) {
                        refreshSearchLibrary(query, searchGeneration);
                        updateSearchRows();
                        // Re-runs the search automatically when the trimmed query has at least 2
                        // characters and there is no result, no search in flight and no error.
                        if (query.trim().length() >= 2 && rawSearch == null
                                && !searchBusy && searchError.isEmpty()) queueSearch();
                    } else {
                        // Scroll position is saved before re-rendering the tab so the rebuilt list
                        // can return to it.
                        rememberScroll(); showTab(false);
                    }
                });
            } catch (Exception error) {
                Log.e("MelsaVel", "Playlist refresh failed", error);
                deliver(() -> {
                    if (mark != refreshGeneration) return;
                    targetLoading = false;
                    info("Не удалось обновить медиатеку");
                });
            }
        });
    }

    private void openPlaylist(Library.Playlist item) {
        // A different playlist starts at the top with an empty list, so the old playlist's tracks
        // are not shown while the new ones load.
        if (item.id() != playlistId) { playlistScroll = 0; playlistScrollY = 0; tracks = Collections.emptyList(); }
        // The target index is emptied and marked loading until reload() delivers the new
        // playlist's tracks.
        if (targetId != item.id()) {
            targetLoading = true;
            targetTracks = new Catalog.PlaylistIndex(Collections.emptyList());
        }
        playlistId = targetId = item.id();
        switchTo(HOME); reload();
    }

    private void buildShell() {
        shell = column(); shell.setBackgroundColor(BG);
        shell.setFocusableInTouchMode(true); setContentView(shell);
        if (Build.VERSION.SDK_INT >= 30) {
            // Bottom padding is the larger of the system-bar and keyboard insets; with bars.bottom
            // 48 and an open keyboard of 800, it becomes 800, keeping content above the keyboard.
            shell.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                shell.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
                return insets;
            });
            shell.requestApplyInsets();
        }
        page = new FrameLayout(this);
        // Full width, zero height and weight 1 give the page all height left over by the mini
        // player and the 60 dp nav bar.
        shell.addView(page, new LinearLayout.LayoutParams(-1, 0, 1));
        buildMini();
        nav = row(); nav.setBackgroundColor(BG);
        shell.addView(nav, new LinearLayout.LayoutParams(-1, dp(60)));
    }

    /*
     * Builds the whole interface in code: a page frame whose content is swapped between three tabs
     * (playlist home, search, library), a bottom navigation bar rebuilt on every switch, and a mini
     * player card kept in the shell. switchTo saves the scroll offset of the tab being left, hides
     * the keyboard and cancels search lyric warmup when leaving search, then showTab clears the
     * per-tab view references and rebuilds both the navigation and the page. Each page builder puts
     * its view into page and sets list, so rememberScroll always reads the list of the tab on
     * screen. The search text lives in query, so a rebuilt search tab shows it again, and each edit
     * hands off to queueSearch.
     */

    /**
     * Builds the mini player card once into shell, with an open area, repeat and play buttons and
     * a thin progress bar; it starts hidden.
     */
    private void buildMini() {
        mini = column();
        mini.setBackground(shape(MINI, 8));
        // Width -1 is MATCH_PARENT; the card is 62dp tall.
        LinearLayout.LayoutParams miniParams = new LinearLayout.LayoutParams(-1, dp(62));
        miniParams.setMargins(dp(8), dp(4), dp(8), dp(3));
        shell.addView(mini, miniParams);
        LinearLayout top = row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(8), 0, dp(2), 0);
        // Zero height with weight 1 gives the top row all of the card's height except the 2dp
        // progress bar, that is 60dp.
        mini.addView(top, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout open = row();
        open.setGravity(Gravity.CENTER_VERTICAL);
        open.setContentDescription("Открыть плеер");
        open.setOnClickListener(view -> openPlayer());
        // Width 0 with weight 1 lets the open area fill whatever the repeat and play buttons
        // leave, so most of the row opens the player.
        top.addView(open, new LinearLayout.LayoutParams(0, -1, 1));
        miniCover = cover();
        open.addView(miniCover, new LinearLayout.LayoutParams(dp(44), dp(44)));
        LinearLayout text = column();
        text.setPadding(dp(9), 0, dp(4), 0);
        text.setGravity(Gravity.CENTER_VERTICAL);
        open.addView(text, new LinearLayout.LayoutParams(0, -1, 1));
        miniTitle = label("Ничего не играет", 15, WHITE, true);
        miniArtist = label("", 13, 0xFFBDC7CB, false);
        text.addView(miniTitle);
        text.addView(miniArtist);
        miniRepeat = icon("repeat", "Повтор трека", WHITE, 44, 22, 0, this::repeat);
        miniPlay = icon("play", "Воспроизвести", WHITE, 48, 25, 0, this::toggle);
        top.addView(miniRepeat);
        top.addView(miniPlay);
        miniProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 means progress is set in thousandths of the track.
        miniProgress.setMax(1000);
        miniProgress.setProgressTintList(ColorStateList.valueOf(0xFF9FBDBE));
        mini.addView(miniProgress, new LinearLayout.LayoutParams(-1, dp(2)));
        mini.setVisibility(View.GONE);
    }

    /**
     * Picking the tab already shown does nothing, except for home, which is rebuilt each time.
     */
    private void switchTo(int nextTab) {
        if (tab == nextTab && nextTab != HOME) return;
        // Must run before tab changes, because rememberScroll decides what to save from the
        // current tab.
        rememberScroll();
        if (tab == SEARCH && nextTab != SEARCH) {
            hideKeyboard();
            cancelSearchLyricWarmup();
        }
        tab = nextTab;
        showTab(true);
    }

    /**
     * Saves scroll only for home and library; the search list's position is not kept.
     */
    private void rememberScroll() {
        // With no list or no visible rows the previously saved values are left as they are.
        if (list == null || list.getChildCount() == 0) return;
        if (tab == HOME) {
            playlistScroll = list.getFirstVisiblePosition();
            // On home the header is adapter position 0, so the saved position counts it as a row.
            playlistScrollY = list.getChildAt(0).getTop();
        }
        if (tab == LIBRARY) {
            libScroll = list.getFirstVisiblePosition();
            libScrollY = list.getChildAt(0).getTop();
        }
    }

    /**
     * Rebuilds navigation and page for the current tab, optionally with a short fade.
     */
    private void showTab(boolean animate) {
        // Clearing these first means code that checks them for null, like the scroll listener's
        // input check, sees only views of the tab about to be built.
        list = null;
        rows = null;
        input = null;
        searchHistoryBar = null;
        historyRows = null;
        searchRows = null;
        buildNav();
        if (tab == SEARCH) buildSearch();
        else if (tab == LIBRARY) buildLibrary();
        else buildHome();
        if (animate) {
            // Cancelling first stops a fade left over from a quick earlier switch before
            // restarting from 0.78 alpha to full over 130ms.
            page.animate().cancel();
            page.setAlpha(0.78f);
            page.animate().alpha(1).setDuration(130).start();
        }
    }

    /**
     * Rebuilt on every switch because each item's colour, bold label and icon background depend on
     * which tab is selected.
     */
    private void buildNav() {
        nav.removeAllViews();
        String[] labels = new String[] {"Главная", "Поиск", "Медиатека"};
        String[] icons = new String[] {"home", "search", "library"};
        for (int i = 0; i < 3; i++) {
            int color = tab == i ? WHITE : SUB;
            LinearLayout item = column();
            item.setGravity(Gravity.CENTER);
            item.setBackground(ripple(BG, 6));
            TextView text = label(labels[i], 11, color, tab == i);
            text.setGravity(Gravity.CENTER);
            ImageView image = new ImageView(this);
            image.setImageDrawable(new Glyph(icons[i], color, dp(23)));
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (i == tab) image.setBackground(shape(0xFF263832, 8));
            item.addView(image, new LinearLayout.LayoutParams(dp(42), dp(29)));
            item.addView(text, new LinearLayout.LayoutParams(-1, dp(22)));
            // The loop index is copied into an effectively final local so the click lambda can
            // capture it.
            int next = i;
            item.setOnClickListener(view -> switchTo(next));
            // Width 0 with weight 1 splits the bar into three equal columns.
            nav.addView(item, new LinearLayout.LayoutParams(0, -1, 1));
        }
    }

    private void replacePage(View view) {
        page.removeAllViews();
        page.addView(view, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Playlist page; with no playlist found it shows only a message, which depends on whether
     * ready is set.
     */
    private void buildHome() {
        Library.Playlist current = findPlaylist(playlistId);
        if (current == null) {
            replacePage(message(ready ? "Нет плейлистов" : "Загружаю медиатеку…", SUB, 15));
            return;
        }
        ListView home = makeList();
        LinearLayout top = column();
        top.setPadding(dp(16), dp(4), dp(16), dp(12));
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFF202B2A, BG}));
        LinearLayout header = row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(icon("back", "Открыть медиатеку", WHITE, 44, 23, 0, () -> switchTo(LIBRARY)));
        TextView headerTitle = label("Плейлист", 14, SUB, true);
        headerTitle.setGravity(Gravity.CENTER);
        header.addView(headerTitle, new LinearLayout.LayoutParams(0, dp(48), 1));
        header.addView(icon("plus", "Создать плейлист", WHITE, 44, 22, 0, this::createPlaylist));
        top.addView(header);
        LinearLayout info = row();
        info.setGravity(Gravity.CENTER_VERTICAL);
        ImageView art = cover();
        info.addView(art, new LinearLayout.LayoutParams(dp(92), dp(92)));
        artwork.bind(art, current.cover(), 256);
        LinearLayout meta = column();
        meta.setGravity(Gravity.CENTER_VERTICAL);
        meta.setPadding(dp(14), 0, 0, 0);
        TextView name = label(current.name(), 27, WHITE, true);
        name.setSingleLine(false);
        name.setMaxLines(2);
        meta.addView(name);
        meta.addView(label(countText(current.count()), 14, SUB, false));
        info.addView(meta, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(-1, dp(108));
        infoParams.topMargin = dp(6);
        top.addView(info, infoParams);
        LinearLayout tools = row();
        tools.setGravity(Gravity.CENTER_VERTICAL);
        tools.addView(chip("Добавить", () -> pick(false, current.id())));
        tools.addView(chip("ZIP", () -> pick(true, current.id())));
        tools.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        tools.addView(icon("download", "Офлайн-плейлист", WHITE, 44, 22, 0, this::offlinePlaylistMenu));
        // Shuffle and play both start from index 0 of tracks, differing only in the shuffle flag.
        tools.addView(icon("shuffle", "Перемешать", WHITE, 44, 23, 0, () -> playTracks(tracks, 0, true)));
        tools.addView(icon("play", "Воспроизвести плейлист", BLACK, 48, 25, GREEN, () -> playTracks(tracks, 0, false)));
        top.addView(tools, new LinearLayout.LayoutParams(-1, dp(66)));
        top.addView(label("Треки", 19, WHITE, true), new LinearLayout.LayoutParams(-1, dp(31)));
        if (current.count() == 0) top.addView(label("В этом плейлисте пока нет треков", 14, SUB, false));
        // Adding the header as a non-selectable list header makes it scroll together with the
        // track rows.
        home.addHeaderView(top, null, false);
        home.setAdapter(rows = new Rows(HOME));
        replacePage(home);
        list = home;
        // Restores only a saved non-default position; otherwise the list starts at the top.
        if (playlistScroll > 0 || playlistScrollY != 0) home.setSelectionFromTop(playlistScroll, playlistScrollY);
    }

    /**
     * Library page: title with create button, MP3 and ZIP import actions that target the current
     * playlistId, then the playlist list.
     */
    private void buildLibrary() {
        LinearLayout root = column();
        LinearLayout head = row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(dp(16), 0, dp(12), 0);
        head.addView(label("Медиатека", 30, WHITE, true), new LinearLayout.LayoutParams(0, dp(62), 1));
        head.addView(icon("plus", "Создать плейлист", WHITE, 48, 25, PANEL, this::createPlaylist));
        root.addView(head);
        LinearLayout actions = row();
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(dp(16), 0, dp(12), 0);
        actions.addView(libraryAction("music", "Добавить MP3", () -> pick(false, playlistId)));
        actions.addView(libraryAction("archive", "Импорт ZIP", () -> pick(true, playlistId)));
        root.addView(actions, new LinearLayout.LayoutParams(-1, dp(51)));
        TextView title = label("Плейлисты", 18, WHITE, true);
        title.setPadding(dp(16), 0, 0, 0);
        root.addView(title, new LinearLayout.LayoutParams(-1, dp(40)));
        list = makeList();
        list.setAdapter(rows = new Rows(LIBRARY));
        // Zero height with weight 1 lets the list take all height under the fixed header rows.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        if (libScroll > 0 || libScrollY != 0) list.setSelectionFromTop(libScroll, libScrollY);
        replacePage(root);
    }

    /**
     * Turns a chip into a library action with its own ripple and a leading glyph.
     */
    private TextView libraryAction(String type, String text, Runnable action) {
        TextView button = chip(text, action);
        button.setBackground(ripple(0xFF222724, 8));
        // The relative start slot puts the glyph on the leading side, which is the right side in
        // right-to-left layouts.
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(new Glyph(type, 0xFFB5DCC6, dp(17)), null, null, null);
        button.setCompoundDrawablePadding(dp(7));
        return button;
    }

    /**
     * Search page: header with link import, the query field, a recent-searches bar, a progress
     * line and a results list.
     */
    private void buildSearch() {
        LinearLayout root = column();
        // Letting the root take focus, and requesting it at the end, keeps the input from grabbing
        // focus and the keyboard when the tab opens.
        root.setFocusableInTouchMode(true);
        root.setPadding(dp(16), 0, dp(16), 0);
        LinearLayout head = row();
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(label("Поиск", 28, WHITE, true), new LinearLayout.LayoutParams(0, dp(56), 1));
        ImageButton urlImport = icon("archive", "Импорт по ссылке", SUB, 48, 21, 0, this::openPlaylistImport);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) urlImport.setTooltipText("Импорт по ссылке");
        head.addView(urlImport);
        root.addView(head, new LinearLayout.LayoutParams(-1, dp(56)));
        LinearLayout field = row();
        field.setGravity(Gravity.CENTER_VERTICAL);
        field.setPadding(dp(1), 0, dp(3), 0);
        input = singleLineInput("Трек или исполнитель", 120, 3);
        ImageView leadingIcon = new ImageView(this);
        leadingIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        leadingIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        field.addView(leadingIcon, new LinearLayout.LayoutParams(dp(46), -1));
        field.setOnClickListener(view -> {
            input.requestFocus();
            InputMethodManager keyboard = getSystemService(InputMethodManager.class);
            if (keyboard != null) keyboard.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        });
        // The frame itself never takes focus; tapping it moves focus to the input and asks for the
        // keyboard.
        field.setFocusable(false);
        field.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        field.setBackground(inputFrame(false));
        leadingIcon.setImageDrawable(new Glyph("search", SUB, dp(21)));
        // Focus changes redraw the frame and tint the search glyph green while the input is
        // focused.
        input.setOnFocusChangeListener((view, focused) -> {
            field.setBackground(inputFrame(focused));
            leadingIcon.setImageDrawable(new Glyph("search", focused ? GREEN : SUB, dp(21)));
        });
        // Set before the watcher is attached, so putting back the saved query does not count as an
        // edit and does not call queueSearch.
        input.setText(query);
        field.addView(input, new LinearLayout.LayoutParams(0, -1, 1));
        queryClear = icon("close", "Очистить поиск", SUB, 48, 18, 0, () -> input.setText(""));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) queryClear.setTooltipText("Очистить поиск");
        field.addView(queryClear);
        LinearLayout.LayoutParams fieldParams = new LinearLayout.LayoutParams(-1, dp(54));
        fieldParams.bottomMargin = dp(4);
        root.addView(field, fieldParams);
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                query = text.toString();
                collapseHints = false;
                queueSearch();
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        // Only the keyboard search action is handled; other actions return false so the default
        // handling still applies.
        input.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) return false;
            rememberActiveSearch();
            hideKeyboard();
            // A pending delayed search is cancelled and run now; with nothing pending, a new
            // search is queued only when there is no result and none is running.
            if (searchDelay != null) {
                ui.removeCallbacks(searchDelay);
                searchDelay.run();
            } else if (rawSearch == null && !searchBusy) queueSearch();
            return true;
        });
        searchHistoryBar = row();
        searchHistoryBar.setGravity(Gravity.CENTER_VERTICAL);
        searchHistoryBar.addView(label("Недавнее", 16, WHITE, true), new LinearLayout.LayoutParams(0, dp(48), 1));
        // Clearing history needs confirmation; the rows are refreshed right after the history is
        // cleared.
        ImageButton clearHistory = icon("trash", "Очистить историю", SUB, 48, 18, 0, () ->
                new AlertDialog.Builder(this)
                        .setTitle("Очистить историю поиска?")
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Очистить", (dialog, which) -> {
                            searchHistory.clear();
                            updateSearchRows();
                        })
                        .show());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) clearHistory.setTooltipText("Очистить историю");
        searchHistoryBar.addView(clearHistory);
        root.addView(searchHistoryBar, new LinearLayout.LayoutParams(-1, dp(48)));
        searchProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        searchProgress.setIndeterminate(true);
        searchProgress.setIndeterminateTintList(ColorStateList.valueOf(GREEN));
        root.addView(searchProgress, new LinearLayout.LayoutParams(-1, dp(2)));
        list = makeList();
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                // Starting to drag the list while the input has focus hides the keyboard so
                // results are not covered.
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL
                        && input != null && input.hasFocus()) {
                    hideKeyboard();
                }
            }

            @Override public void onScroll(AbsListView view, int first, int visible, int total) {}
        });
        // Both adapters are created here; the list starts on the search results adapter.
        searchRows = new SearchRows();
        historyRows = new HistoryRows();
        list.setAdapter(searchRows);
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        replacePage(root);
        root.requestFocus();
        // Runs last, once the list, input, history bar and both adapters exist.
        updateSearchRows();
    }

    /*
     * Runs the search screen of an activity: each query change goes through queueSearch, which
     * cancels work still in flight, bumps a generation counter and, after a 400 ms debounce, starts
     * a local library scan, an audioComCatalog search and a streaming catalog search in parallel.
     * Each background result comes back through deliver and is applied only if the generation it
     * captured still equals searchGeneration, so results of superseded queries are dropped.
     * updateSearchRows merges the local, catalog and audioComCatalog results into one row list, or
     * shows search history when the query is empty. The first lyric match of a catalog result is
     * loaded ahead of time after a further 650 ms delay.
     */

    private ListView makeList() {
        ListView l = new ListView(this);
        l.setDivider(null);
        l.setCacheColorHint(Color.TRANSPARENT);
        l.setSelector(ripple(Color.TRANSPARENT, 5));
        l.setPadding(0, 0, 0, dp(4));
        // Because clipToPadding is off, the last row can scroll into the dp(4) bottom padding
        // instead of being cut off.
        l.setClipToPadding(false);
        return l;
    }

    private void queueSearch() {
        if (searchDelay != null) ui.removeCallbacks(searchDelay);
        // The catalog and audioComCatalog searches are interrupted. The local scan is only
        // cancelled without interrupt, so if it is already running it finishes, but the generation
        // check drops its result.
        if (searchFuture != null) searchFuture.cancel(true);
        if (audioComFuture != null) audioComFuture.cancel(true);
        if (localSearchFuture != null) localSearchFuture.cancel(false);
        cancelSearchLyricWarmup();
        searchDelay = null;
        rawSearch = null;
        localSearch = Collections.emptyList();
        audioComResults = Collections.emptyList();
        searchError = "";
        loadingMore = false;
        showSearchAlternatives = false;
        String now = Library.clip(query, "", 120);
        // The counter is bumped before any work is queued, so every callback from an older request
        // fails its generation check.
        final int searchRequest = ++searchGeneration;
        // Only clipped queries of two or more characters search. For "a", searchBusy stays false,
        // the rows are redrawn with no results and the method returns without posting anything.
        searchBusy = now.length() >= 2;
        updateSearchRows();
        if (!searchBusy) return;
        searchDelay = () -> {
            // The field is cleared first, so reopenQuery no longer sees a pending search and
            // cannot run this body a second time.
            searchDelay = null;
            refreshSearchLibrary(now, searchRequest);
            searchAudioCom(now, searchRequest);
            searchFuture = searchWorkers.submit(() -> {
                try {
                    // Partial results replace rawSearch as they stream in while searchBusy stays
                    // true; only the final delivery below clears it.
                    Catalog.Result result = catalog.search(now, partial -> deliver(() -> {
                        if (searchRequest == searchGeneration) {
                            rawSearch = partial;
                            updateSearchRows();
                            if (!partial.lyricMatches().isEmpty()) {
                                // warmCatalogLyrics ignores calls while a warmup is pending or has
                                // started, so usually only the first result with lyric matches
                                // schedules one.
                                warmCatalogLyrics(partial.lyricMatches().get(0), searchRequest);
                            }
                        }
                    }));
                    deliver(() -> {
                        if (searchRequest == searchGeneration) {
                            rawSearch = result;
                            searchBusy = false;
                            updateSearchRows();
                            if (!result.lyricMatches().isEmpty()) {
                                warmCatalogLyrics(result.lyricMatches().get(0), searchRequest);
                            }
                        }
                    });
                } catch (Exception exception) {
                    // An interrupt here comes from queueSearch cancelling this search, so no error
                    // is shown.
                    if (Thread.currentThread().isInterrupted()) return;
                    deliver(() -> {
                        if (searchRequest != searchGeneration) return;
                        searchBusy = false;
                        searchError = "Поиск недоступен";
                        updateSearchRows();
                    });
                }
            });
        };
        ui.postDelayed(searchDelay, 400L);
    }

    private void searchAudioCom(String value, int request) {
        // If the activity is destroyed or a newer query has started, this returns before
        // submitting. An empty result leaves the list that queueSearch already emptied, and
        // failures are swallowed.
        if (destroyed || request != searchGeneration) return;
        audioComFuture = searchWorkers.submit(() -> {
            try {
                List<Library.Track> found = audioComCatalog.search(value);
                if (found.isEmpty()) return;
                deliver(() -> {
                    if (request != searchGeneration) return;
                    audioComResults = found;
                    updateSearchRows();
                });
            } catch (Exception ignored) {
                // Errors are ignored; the other search sources still fill the list.
            }
        });
    }

    private void refreshSearchLibrary(String value, int request) {
        // The library is scanned only when ready is set and the trimmed query has at least two
        // characters.
        if (!ready || value.trim().length() < 2) return;
        if (localSearchFuture != null) localSearchFuture.cancel(false);
        localSearchFuture = io.submit(() -> {
            try {
                if (Thread.currentThread().isInterrupted()) return;
                List<Library.Track> found = Catalog.searchLibrary(value, library.allTracks());
                deliver(() -> {
                    if (request != searchGeneration) return;
                    localSearch = found;
                    updateSearchRows();
                });
            } catch (Exception ignored) {
            }
        });
    }

    private void loadMoreSearch() {
        Catalog.Result current = rawSearch;
        // Paging runs only when the current result reports more, and no page or first search is
        // already loading.
        if (current == null || !current.hasMore() || loadingMore || searchBusy) return;
        int request = searchGeneration;
        String text = query;
        loadingMore = true;
        updateSearchRows();
        // The task is stored in searchFuture, so the next queueSearch interrupts a page that is
        // still loading.
        searchFuture = searchWorkers.submit(() -> {
            try {
                Catalog.Result next = catalog.more(text, current);
                deliver(() -> {
                    if (request != searchGeneration) return;
                    rawSearch = next;
                    loadingMore = false;
                    updateSearchRows();
                });
            } catch (Exception exception) {
                deliver(() -> {
                    if (request != searchGeneration) return;
                    loadingMore = false;
                    updateSearchRows();
                    info("Не удалось загрузить ещё треки");
                });
            }
        });
    }

    private void rememberActiveSearch() {
        String text = Library.clip(query, "", 120);
        // Queries shorter than two characters after clipping to 120 are not stored in history.
        if (text.length() < 2) return;
        searchHistory.remember(new SearchHistory.Entry(text, null));
    }

    private void rememberTrack(Library.Track track) {
        // Unlike rememberActiveSearch, this stores the clipped query with the track even when the
        // query is short or empty.
        searchHistory.remember(new SearchHistory.Entry(Library.clip(query, "", 120), track));
    }

    private void reopenQuery(String value) {
        if (input == null) return;
        input.setText(value);
        input.setSelection(input.length());
        rememberActiveSearch();
        // If a debounced search is pending at this point, it is removed from the handler and run
        // right away, so a reopened query does not wait 400 ms.
        if (searchDelay != null) {
            ui.removeCallbacks(searchDelay);
            searchDelay.run();
        }
        hideKeyboard();
    }

    private void updateSearchRows() {
        // Returns early until searchRows exists. After that, each call rebuilds every row from the
        // current fields, so it is safe to call after any change of state.
        if (searchRows == null) return;
        boolean empty = query.trim().isEmpty();
        queryClear.setVisibility(empty ? View.INVISIBLE : View.VISIBLE);
        searchProgress.setVisibility(searchBusy || loadingMore ? View.VISIBLE : View.INVISIBLE);
        searchHistoryBar.setVisibility(View.GONE);
        // With an empty query, history is shown if it has entries; otherwise the search adapter is
        // shown with no rows.
        if (empty) {
            List<SearchHistory.Entry> entries = searchHistory.entries();
            if (entries.isEmpty()) {
                if (list.getAdapter() != searchRows) list.setAdapter(searchRows);
                searchRows.replace(Collections.emptyList());
                return;
            }
            searchHistoryBar.setVisibility(View.VISIBLE);
            historyRows.replace(entries);
            if (list.getAdapter() != historyRows) list.setAdapter(historyRows);
            return;
        }
        List<SearchLine> rows = new ArrayList<>();
        Catalog.Result result = rawSearch;
        Catalog.Recording catalog = result == null ? null : result.recording();
        // True when some local result counts as the catalog recording under importLocalMatch; this
        // hides the separate recording row.
        boolean localExact = catalog != null && localSearch.stream().anyMatch(local -> Catalog.importLocalMatch(local, catalog));
        List<Library.Track> exact = new ArrayList<>();
        List<Library.Track> related = new ArrayList<>();
        for (Library.Track track : localSearch) rows.add(new SearchLine(SONG, track));
        if (result != null && ready) {
            // The seen set starts with the local results, so online copies of local tracks, and
            // tracks in targetTracks, are skipped. Catalog tracks come before open tracks, so the
            // first copy of a track wins.
            Catalog.PlaylistIndex seen = new Catalog.PlaylistIndex(localSearch);
            List<Library.Track> candidates = new ArrayList<>(result.tracks());
            candidates.addAll(result.openTracks());
            for (Library.Track track : candidates) {
                if (targetTracks.contains(track) || seen.contains(track)) continue;
                // A candidate goes to exact if it matches the recording, otherwise to related if
                // relatedSearchTrack accepts it. It is marked as seen either way, so later
                // duplicates are dropped even when it fit neither list.
                if (Catalog.matches(track, catalog)) exact.add(track);
                else if (Catalog.relatedSearchTrack(query, track)) related.add(track);
                seen.include(track);
            }
        }
        for (Library.Track track : exact) rows.add(new SearchLine(SONG, track));
        // Only local and exact tracks are put in rendered, so an audioComCatalog track is skipped
        // only if it repeats one of them, not if it repeats a related track.
        Catalog.PlaylistIndex rendered = new Catalog.PlaylistIndex(localSearch);
        for (Library.Track track : exact) rendered.include(track);
        for (Library.Track track : audioComResults) {
            if (rendered.contains(track)) continue;
            rows.add(new SearchLine(AUDIO_COM_SONG, track));
            rendered.include(track);
        }

        boolean onlineExact = !exact.isEmpty();
        boolean hasLocal = onlineExact || !localSearch.isEmpty();
        // The recording row appears only after the search has finished, and only when neither a
        // local nor an online track already matched it.
        if (!searchBusy && catalog != null && !localExact && !onlineExact) {
            rows.add(new SearchLine(LYRIC_MATCH, catalog));
        }
        boolean canLoadMore = result != null && result.hasMore();
        if (!searchBusy && (!related.isEmpty() || canLoadMore)) {
            if (!related.isEmpty()) {
                rows.add(new SearchLine(ACTION, new SearchAction(
                        showSearchAlternatives ? "Скрыть другие записи" : "Другие записи",
                        () -> { showSearchAlternatives = !showSearchAlternatives; updateSearchRows(); },
                        true)));
                if (showSearchAlternatives) {
                    for (Library.Track track : related) rows.add(new SearchLine(SONG, track));
                }
            }
            // Example: with more pages, no related tracks and no recording, the load-more row is
            // shown. With a recording and no related tracks, it is not shown until the
            // alternatives are expanded.
            if (canLoadMore && (showSearchAlternatives || related.isEmpty() && catalog == null)) {
                rows.add(new SearchLine(ACTION, new SearchAction("Показать ещё", this::loadMoreSearch, !loadingMore)));
            }
        }
        // Hints appear only when nothing local, online or from audioComCatalog was found and
        // collapseHints is off; only the first hint is shown.
        if (!hasLocal && audioComResults.isEmpty() && catalog == null && !collapseHints) {
            List<Catalog.Hint> hints = searchHints(result);
            if (!hints.isEmpty()) rows.add(new SearchLine(HINT, hints.get(0)));
        }
        if (!searchBusy && query.trim().length() >= 2) {
            // A stored error, or a result that reports its stream unavailable, shows a retry row
            // that runs queueSearch again. The not-found text appears only when a result exists
            // and no other row was added.
            boolean serviceFailure = !searchError.isEmpty() || result != null && !result.streamAvailable();
            if (serviceFailure) {
                rows.add(new SearchLine(ACTION, new SearchAction(
                        "Повторить поиск", this::queueSearch, true)));
            } else if (rows.isEmpty() && result != null) {
                rows.add(new SearchLine(NOTICE, "Запись не найдена"));
            }
        }
        if (list.getAdapter() != searchRows) list.setAdapter(searchRows);
        searchRows.replace(rows);
    }

    private List<Catalog.Hint> searchHints(Catalog.Result result) {
        List<Catalog.Hint> hints = new ArrayList<>();
        if (result != null) {
            for (Catalog.Hint hint : result.hints()) {
                // When a recording was found, only correction hints are kept. Non-correction hints
                // whose normalized title and subtitle equal a lyric match's title and artist are
                // dropped as duplicates.
                if (result.recording() != null && !hint.correction()) continue;
                if (!hint.correction()
                        && result.lyricMatches().stream().anyMatch(match -> Catalog.norm(hint.title()).equals(Catalog.norm(match.title()))
                        && Catalog.norm(hint.subtitle()).equals(Catalog.norm(match.artist())))) continue;
                hints.add(hint);
            }
            // A result with a recording never gets history suggestions added; without one, history
            // fills the list up to three hints.
            if (result.recording() != null) return hints;
        }
        if (hints.size() >= 3) return hints;
        String typed = Catalog.norm(query);
        if (typed.length() < 2) return hints;
        Set<String> seen = new HashSet<>();
        seen.add(typed);
        for (Catalog.Hint hint : hints) seen.add(Catalog.norm(hint.query()));
        // Entries are matched on the normalized query, or on the artist-plus-title text and title
        // of a stored track, that starts with the typed text. Entries equal to the typed text or
        // to an existing hint are skipped through seen.
        for (SearchHistory.Entry entry : searchHistory.entries()) {
            Library.Track track = entry.track();
            String value = track == null ? entry.query() : track.artist() + " " + track.title();
            String name = track == null ? value : track.title();
            if (!Catalog.norm(value).startsWith(typed) && !Catalog.norm(name).startsWith(typed)) continue;
            if (!seen.add(Catalog.norm(value))) continue;
            hints.add(new Catalog.Hint(value, name, track == null ? "Недавний запрос" : track.artist(), false));
            if (hints.size() == 3) return hints;
        }
        return hints;
    }

    private void openCatalogLyrics(Catalog.Recording catalog) {
        if (searchLyricDelay != null) ui.removeCallbacks(searchLyricDelay);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(catalog.title())
                .setMessage(catalog.artist() + "\n\nИщу текст…")
                .setPositiveButton("Закрыть", null)
                .show();
        // The dialog is shown before the load starts. The finished text replaces the placeholder
        // only if the dialog is still showing, and dismissing it interrupts the load.
        Lyrics.Song song = catalogSong(catalog);
        Future<?> task = lyricWorker.submit(() -> {
            try {
                Lyrics.Result result = lyrics.load(song);
                deliver(() -> {
                    if (!dialog.isShowing()) return;
                    String text;
                    switch (result.status()) {
                        case FOUND: text = LyricMatch.plain(result.sheet()).trim(); break;
                        case INSTRUMENTAL: text = "Для этой записи в каталоге нет текста"; break;
                        case UNAVAILABLE: text = "Каталог недоступен. Попробуй позже"; break;
                        default: text = "Текст для этой записи не найден"; break;
                    }
                    dialog.setMessage(catalog.artist() + "\n\n" + text);
                });
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        dialog.setOnDismissListener(ignored -> task.cancel(true));
    }

    private static Lyrics.Song catalogSong(Catalog.Recording catalog) {
        // The same recording always gives the same key, built from artist, title and duration, so
        // the warmup and the dialog request an identical Song.
        String key = "catalog:" + catalog.artist() + '\n' + catalog.title() + '\n' + catalog.duration();
        return new Lyrics.Song(key, catalog.title(), catalog.artist(), catalog.duration(), false, catalog.album());
    }

    private void warmCatalogLyrics(Catalog.Recording catalog, int request) {
        // searchLyricFuture is cleared only by cancelSearchLyricWarmup, so once a warmup has
        // started, no other is scheduled until the next queueSearch.
        if (searchLyricDelay != null || searchLyricFuture != null) return;
        Lyrics.Song song = catalogSong(catalog);
        searchLyricDelay = () -> {
            searchLyricDelay = null;
            // When the delay fires, the warmup is dropped if the query changed, tab is no longer
            // 1, the screen is hidden, or another lyric load or pick is in progress.
            if (request != searchGeneration || tab != SEARCH || !visible) return;
            if (lyricFuture != null || lyricPicking) return;
            searchLyricFuture = lyricWorker.submit(() -> {
                try {
                    lyrics.load(song);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            });
        };
        ui.postDelayed(searchLyricDelay, 650L);
    }

    private void cancelSearchLyricWarmup() {
        if (searchLyricDelay != null) {
            ui.removeCallbacks(searchLyricDelay);
            searchLyricDelay = null;
        }
        if (searchLyricFuture != null) { searchLyricFuture.cancel(true); searchLyricFuture = null; }
    }

    private void chooseSearchPlaylist(Library.Track track) {
        // The method does nothing until the library is ready, while targets are loading, or when
        // there are no playlists. With exactly one playlist the track is saved straight to it.
        if (!ready || targetLoading || playlists.isEmpty()) return;
        // The dialog indexes this snapshot, so a change to playlists while the dialog is open
        // cannot shift which playlist gets chosen.
        List<Library.Playlist> choices = new ArrayList<>(playlists);
        if (choices.size() == 1) {
            saveOnline(track, choices.get(0).id());
            return;
        }
        String[] names = new String[choices.size()];
        for (int i = 0; i < names.length; i++) names[i] = choices.get(i).name();
        new AlertDialog.Builder(this).setTitle("Добавить в плейлист")
                .setItems(names, (d, which) -> saveOnline(track, choices.get(which).id())).show();
    }

    /*
     * Adds tracks to playlists, creates playlists and imports track lists from a pasted link, all
     * inside one activity. Library work runs on the single-thread `io` executor, and resolving an
     * import source runs on `playlistWorker`, so a slow resolve never holds up library writes.
     * Results come back to the UI through `deliver`. `playlistProgress` is the shared import token:
     * while it is non-null, a second import cannot start, and every delivered callback first checks
     * that it still equals its own dialog, so a cancelled import changes nothing. The import runs
     * openPlaylistImport → startPlaylistImport → showPlaylistImport → selectImportDestination →
     * savePlaylistImport.
     */

    /**
     * Rejects ids of zero or below. A track already in the playlist gets id -1 and the "already in
     * playlist" message. Any non-positive id from `library.add` also shows that message and skips
     * the lyrics prefetch.
     */
    private void saveOnline(Library.Track track, long playlist) {
        if (!ready || targetLoading || playlist <= 0) return;
        // Marks the target and refreshes search rows before the background work starts, so the
        // pending state is visible at once.
        rememberTrack(track); targetId = playlist; targetLoading = true; updateSearchRows();
        io.execute(() -> {
            try { long id = Catalog.alreadyInPlaylist(track, library.tracks(playlist))
                    ? -1 : library.add(playlist, track);
                deliver(() -> { info(id > 0 ? "Трек добавлен" : "Трек уже в плейлисте");
                    if (id > 0) prefetchLyrics(track);
                    reload(); });
            } catch (Exception e) { Log.w("MelsaVel", "Add to playlist failed", e);
                deliver(() -> { info("Не удалось добавить трек"); reload(); }); }
        });
    }
    /**
     * The name comes from the `edit` callback, and the insert runs on `io`.
     */
    private void createPlaylist() { if (!ready) return; edit("Новый плейлист", "", name ->
            io.execute(() -> { try { long id = library.createPlaylist(name); deliver(() -> {
                // The new playlist becomes both the open and the target playlist, and both scroll
                // values go back to zero before reload.
                targetId = playlistId = id; playlistScroll = playlistScrollY = 0; targetLoading = true; reload(); });
            } catch (Exception e) { deliver(() -> info("Не удалось создать плейлист. Проверь название.")); }})); }
    private void openPlaylistImport() { openPlaylistImport(""); }
    /**
     * Refuses to open while an import progress dialog exists, so only one import runs at a time.
     */
    private void openPlaylistImport(String preferred) { if (!ready || playlistProgress != null) return; hideKeyboard();
        LinearLayout body = column(); body.setPadding(dp(22), dp(8), dp(22), 0);
        TextView note = label("Spotify, Audius и Deezer: треки и открытые плейлисты\nApple Music: треки и альбомы", 14, SUB, false);
        note.setSingleLine(false); note.setEllipsize(null); body.addView(note);
        EditText link = singleLineInput("Ссылка на трек или плейлист", 2048, 2);
        link.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        link.setBackground(inputFrame(false));
        link.setPadding(dp(12), 0, dp(12), 0);
        link.setOnFocusChangeListener((v, focused) -> link.setBackground(inputFrame(focused)));
        link.setText(preferred);
        LinearLayout.LayoutParams linkParams = new LinearLayout.LayoutParams(-1, dp(54));
        linkParams.topMargin = dp(12); body.addView(link, linkParams);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Импорт по ссылке")
                .setView(body).setNeutralButton("Вставить", null).setNegativeButton("Отмена", null)
                .setPositiveButton("Найти", null).create();
        // Listeners are replaced only after the dialog is shown, because `getButton` gives null
        // earlier. Replacing them also stops the default auto-dismiss, so a validation error keeps
        // the dialog open.
        dialog.setOnShowListener(shown -> {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> {
                ClipboardManager clipboard = getSystemService(ClipboardManager.class);
                ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
                CharSequence copied = clip != null && clip.getItemCount() != 0
                        ? clip.getItemAt(0).getText() : null;
                // A null is passed when the clipboard is missing or empty. An empty result sets
                // the field error instead of overwriting the text.
                String shared = PlaylistImport.sharedAddress(copied == null ? null : copied.toString());
                if (shared.isEmpty()) link.setError("В буфере обмена нет ссылки");
                else { link.setText(shared); link.setSelection(link.length()); }
            });
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                PlaylistImport.Link parsed = PlaylistImport.link(link.getText().toString());
                if (parsed == null) {
                    link.setError("Нужна ссылка Spotify, Audius, Deezer или Apple Music");
                    return; }
                // Spotify links get an extra check, because only some Spotify link kinds are
                // accepted.
                if (parsed.provider().equals("spotify")
                        && !SpotifyEmbedCatalog.supports(parsed)) {
                    link.setError("Нужна ссылка на трек или открытый плейлист Spotify"); return; }
                dialog.dismiss(); startPlaylistImport(parsed); });
        });
        // The GO key triggers the same validation as "Найти". The action counts as handled only if
        // `performClick` reports that a click ran.
        link.setOnEditorActionListener((field, action, event) ->
                action == EditorInfo.IME_ACTION_GO
                        && dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        dialog.show();
    }
    private void showSpotifyTransfer(PlaylistImport.Link source, String cause) {
        // Both "playlist" and "short" kinds are treated as playlists and get the Soundiiz transfer
        // button.
        boolean playlist = source.kind().equals("playlist")
                || source.kind().equals("short");
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle("Не удалось прочитать Spotify")
                .setNegativeButton("Закрыть", null);
        String details;
        if (playlist) {
            details = cause + "\n\nМожно перенести открытый плейлист в Audius через Soundiiz и вставить ссылку Audius сюда.";
            dialog.setPositiveButton("Открыть Soundiiz", (clicked, which) ->
                    openExternal("https://soundiiz.com/tutorial/spotify-to-audius"));
        } else {
            details = cause + "\n\nНайди эту запись в Audius, Deezer или Apple Music и вставь ссылку оттуда.";
        }
        AlertDialog shown = dialog.setMessage(details)
                .setNeutralButton("Скопировать", null).create();
        // Set after show so the copy button leaves the dialog open.
        shown.setOnShowListener(ignored -> shown.getButton(AlertDialog.BUTTON_NEUTRAL)
                .setOnClickListener(view -> {
                    ClipboardManager clipboard = getSystemService(ClipboardManager.class);
                    if (clipboard == null) return;
                    clipboard.setPrimaryClip(ClipData.newPlainText("Spotify", source.spotifyAddress()));
                    info("Ссылка скопирована");
                }));
        shown.show();
    }
    private void openExternal(String address) {
        // Falls back to a message when no activity can handle the view intent.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address))); }
        catch (ActivityNotFoundException e) { info("На устройстве нет браузера"); }
    }
    /**
     * Works in two stages: known library tracks are read on `io`, then the source is resolved on
     * `playlistWorker`. The progress dialog is registered in `playlistProgress` first.
     */
    private void startPlaylistImport(PlaylistImport.Link link) {
        if (!ready || playlistProgress != null) return;
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Поиск записей")
                .setMessage("Читаем список треков…")
                .setNegativeButton("Отмена", (ignored, which) -> cancelPlaylistImport()).create();
        dialog.setOnCancelListener(ignored -> cancelPlaylistImport());
        playlistProgress = dialog; dialog.show();
        io.execute(() -> {
            List<Library.Track> knownTracks;
            // If reading the library fails, the import still runs, only with no known tracks to
            // match against.
            try { knownTracks = library.allTracks(); } catch (Exception ignored) { knownTracks = Collections.emptyList(); }
            // This local list shadows the `library` field for the rest of the lambda.
            List<Library.Track> library = knownTracks;
            deliver(() -> {
                // A cancel during the library read has already cleared `playlistProgress`, so the
                // worker job is never submitted.
                if (playlistProgress != dialog) return;
                playlistJob = playlistWorker.submit(() -> {
                try {
                    PlaylistImport.Source source = PlaylistImport.fromLink(link);
                    // Each progress report updates the dialog only while it is still the active
                    // import.
                    PlaylistImport.Results results = PlaylistImport.resolve(source, library, checked ->
                            deliver(() -> { if (playlistProgress == dialog) dialog.setMessage(
                            "Проверено: " + checked + " из " + source.items().size()); }));
                    deliver(() -> { if (playlistProgress != dialog) return;
                    // cancelPlaylistImport clears the job and dismisses the progress dialog before
                    // the results appear. That resets `playlistProgress` to null, so a new import
                    // can start.
                    cancelPlaylistImport(); showPlaylistImport(source, results); });
                } catch (InterruptedException ignored) { Thread.currentThread().interrupt();
                } catch (Exception e) { Log.w("MelsaVel", "Playlist import could not load source: "
                        + e.getClass().getSimpleName());
                    deliver(() -> { if (playlistProgress != dialog) return; cancelPlaylistImport();
                    // An ImportError shows its own message; any other exception gets a generic
                    // hint.
                    String message = e instanceof PlaylistImport.ImportError
                            ? e.getMessage()
                            : "Проверь ссылку, доступ к плейлисту и интернет.";
                    // Spotify failures open the transfer dialog instead of the plain error.
                    if (link.provider().equals("spotify")) {
                        showSpotifyTransfer(link, message); return; }
                    new AlertDialog.Builder(this).setTitle("Не удалось прочитать список")
                        .setMessage(message).setPositiveButton("Понятно", null).show(); }); }
            });
        });
        });
    }
    private void cancelPlaylistImport() {
        // `cancel(true)` interrupts a running resolve, and nulling both fields lets a new import
        // begin.
        if (playlistJob != null) { playlistJob.cancel(true); playlistJob = null; }
        if (playlistProgress != null) { playlistProgress.dismiss(); playlistProgress = null; }
    }
    private void showPlaylistImport(PlaylistImport.Source source, PlaylistImport.Results results) {
        // The message lists the available tracks, then the unmatched and unchecked names, then the
        // skipped count.
        StringBuilder message = new StringBuilder("Доступно: ").append(results.tracks().size());
        for (Library.Track track : results.tracks()) {
            message.append("\n• ").append(track.title()).append(" · ").append(track.artist());
            if (track.credit() != null)
                message.append(" · ").append(track.credit().provider());
        }
        appendImportGroup(message, "Нет точного совпадения", results.missing());
        appendImportGroup(message, "Не удалось проверить", results.unavailable());
        if (source.skipped() > 0) message.append("\n\nНе обработано: ").append(source.skipped());
        // The attribution line appears only if at least one track carries a credit.
        if (results.tracks().stream().anyMatch(track -> track.credit() != null))
            message.append("\n\nДля поиска открытых записей используется API Openverse. "
                    + "MelsaVel не одобрено Openverse.");
        // The source note is inserted at the front after everything else has been appended.
        if (!source.note().isEmpty()) message.insert(0, source.note() + "\n\n");
        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                .setTitle(Library.clip(source.title(), "Импорт музыки", 100))
                .setMessage(message.toString()).setNegativeButton("Закрыть", null);
        // The choose-playlist button appears only when at least one track is available.
        if (!results.tracks().isEmpty()) dialog.setPositiveButton("Выбрать плейлист",
                (choice, which) -> selectImportDestination(source, results.tracks()));
        dialog.show();
    }
    private static void appendImportGroup(StringBuilder message, String title, List<String> names) {
        if (names.isEmpty()) return;
        message.append("\n\n").append(title).append(": ").append(names.size());
        for (String name : names) message.append("\n• ").append(name);
    }
    private void selectImportDestination(PlaylistImport.Source source, List<Library.Track> tracks) {
        List<Library.Playlist> targets = new ArrayList<>(playlists);
        // Slot 0 is "new playlist", so item `which` maps to `targets.get(which - 1)`. With
        // playlists A and B, choosing item 2 picks B. The list is copied so this mapping stays
        // fixed while the dialog is open.
        String[] names = new String[targets.size() + 1]; names[0] = "+ Новый плейлист";
        for (int i = 0; i < targets.size(); i++) names[i + 1] = targets.get(i).name();
        new AlertDialog.Builder(this).setTitle("Куда добавить треки?").setItems(names,
                (dialog, which) -> { if (which == 0) edit("Новый плейлист",
                Library.clip(source.title(), "Импорт", 100),
                title -> savePlaylistImport(0, title, tracks));
            else savePlaylistImport(targets.get(which - 1).id(), "", tracks); })
                .setNegativeButton("Отмена", null).show();
    }
    /**
     * An id of 0 with a name makes `importPlaylist` create a new playlist; an existing id comes
     * with an empty name.
     */
    private void savePlaylistImport(long id, String name, List<Library.Track> tracks) {
        io.execute(() -> { try { Library.PlaylistImportSummary summary =
            library.importPlaylist(id, name, tracks);
            // The playlist returned in the summary becomes the target, so a new playlist is
            // selected after reload.
            deliver(() -> { targetId = summary.playlist(); reload(); info(
                "Добавлено: " + summary.added() + " · Повторы: " + summary.duplicates()); });
        } catch (Exception e) {
            deliver(() -> { info("Не удалось сохранить. Проверь название плейлиста.");
                // On failure the destination picker reopens, with a Source whose title is the name
                // just tried, no items and no skipped tracks, so the user can pick again without
                // redoing the import.
                selectImportDestination(new PlaylistImport.Source(name,
                        Collections.emptyList(), 0), tracks); }); } });
    }

    /*
     * Builds the playlist screen's dialogs and file pickers and sends all library and offline-audio
     * work to background executors. Results come back through deliver, which refreshes the list,
     * the player queue and any open dialog. Offline downloads run in OfflineDownloadService, which
     * allows one at a time; offlineProgress and visible make sure at most one progress dialog is
     * open and only while the activity is shown. An import is a two-step exchange: pick stores the
     * target playlist in importTarget, and onActivityResult reads it back when the system picker
     * returns.
     */

    /**
     * Builds the menu from two parallel lists, so the item at index which runs the action at the
     * same index; the offline and credit entries appear only when they apply.
     */
    private void trackMenu(Library.Track t) {

        List<CharSequence> items = new ArrayList<>();

        List<Runnable> actions = new ArrayList<>();

        items.add("Переименовать");

        actions.add(() -> edit("Переименовать трек", t.title(), name -> mutate(t, name, false)));

        items.add("Добавить в другой плейлист");

        actions.add(() -> copyToPlaylist(t));

        if (OfflineAudio.supports(t)) {

            // The track is treated as local only when saved returns a file, so the entry toggles
            // between download and remove.
            boolean local = offlineAudio.saved(t.source()) != null;

            items.add(local ? "Удалить офлайн-копию" : "Скачать для офлайна");

            actions.add(
                    local ? () -> removeOffline(t) : () -> startOfflineDownload(Collections.singletonList(t)));

        }

        if (t.credit() != null) {

            items.add("Источник и лицензия");

            actions.add(() -> showTrackCredit(t.credit()));

        }

        items.add("Удалить из плейлиста");

        // Removal asks for confirmation first, then calls mutate with remove set; the empty title
        // is ignored on that path.
        actions.add(
                () -> new AlertDialog.Builder(this).setMessage("Удалить трек из плейлиста?").setNegativeButton("Отмена", null)
                        .setPositiveButton("Удалить", (d, w) -> mutate(t, "", true)).show());

        new AlertDialog.Builder(this).setTitle(t.title()).setItems(items.toArray(new CharSequence[0]),
                (d, which) -> actions.get(which).run()).show();

    }


    /**
     * While a download is running this only reopens its progress dialog, so a second download
     * cannot be started.
     */
    private void offlinePlaylistMenu() {

        if (OfflineDownloadService.running()) {

            offlineDownloadDialog();

            return;

        }

        if (tracks.isEmpty()) {

            info("В плейлисте нет треков");

            return;

        }

        // Copied so the dialog's buttons act on the tracks as they were when it opened, even if
        // reload later replaces tracks.
        List<Library.Track> all = new ArrayList<>(tracks);

        int available = offlineTracks(all).size();

        AlertDialog d = new AlertDialog.Builder(this).setTitle("Офлайн-плейлист")
                .setMessage(
                        "Доступно без интернета: " + available + " из " + all.size())
                .setNegativeButton("Закрыть", null).setPositiveButton("Скачать", (x, y) -> startOfflineDownload(all))
                .setNeutralButton("Слушать офлайн", (x, y) -> playOffline(all)).show();

        // getButton returns a button only after show, so this must come after it; with no saved
        // tracks, offline playback is disabled.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(available > 0);

    }


    /**
     * Keeps the order of all, for example five tracks with the second and fourth saved gives those
     * two.
     */
    private List<Library.Track> offlineTracks(List<Library.Track> all) {

        List<Library.Track> local = new ArrayList<>();

        for (Library.Track t : all)
            if (offlineAudio.available(t))
                local.add(t);

        return local;

    }


    /**
     * Plays only the saved tracks, starting from the first of them.
     */
    private void playOffline(List<Library.Track> all) {

        List<Library.Track> local = offlineTracks(all);

        if (local.isEmpty()) {

            info("Нет сохранённых треков");

            return;

        }

        playTracks(local, 0, false);

    }


    private void removeOffline(Library.Track t) {

        new AlertDialog.Builder(this).setTitle("Удалить офлайн-копию?").setMessage(t.title())
                .setNegativeButton("Отмена", null).setPositiveButton("Удалить", (d, w) -> offlineWorker.execute(() -> {

                    boolean done = offlineAudio.remove(t.source());

                    deliver(() -> {

                        if (done)
                            refreshOfflineQueue();

                        if (rows != null)
                            rows.notifyDataSetChanged();

                        info(done ? "Офлайн-копия удалена" : "Не удалось удалить копию");

                    });

                })).show();

    }


    /**
     * Returns true only when a new download was started; if one is already running, its dialog is
     * shown and false is returned.
     */
    private boolean startOfflineDownload(List<Library.Track> scope) {

        if (OfflineDownloadService.running()) {

            offlineDownloadDialog();

            return false;

        }

        if (OfflineDownloadService.begin(this, scope)) {

            offlineDownloadDialog();

            return true;

        } else
            info("Не удалось начать загрузку");

        return false;

    }


    private void offlineDownloadDialog() {

        OfflineDownloadService.Progress p = OfflineDownloadService.progress();

        // Skipped when there is nothing to report, a dialog is already open, or the activity is
        // hidden.
        if (p == null || offlineProgress != null || !visible)
            return;

        AlertDialog d = new AlertDialog.Builder(this).setTitle("Скачивание для офлайна")
                .setMessage(offlineProgressText(p)).setNegativeButton("Остановить", (x, y) -> OfflineDownloadService.cancel())
                .setPositiveButton("Свернуть", null).create();

        offlineProgress = d;

        // Clears the field only if it still points to this dialog, so a newer dialog's reference
        // is not lost.
        d.setOnDismissListener(x -> {

            if (offlineProgress == d)
                offlineProgress = null;

        });

        d.show();

    }


    /**
     * For example, done 3 of 10 tracks with title "A" gives "3 из 10" and then "A" on a new line;
     * an empty title leaves out the second line.
     */
    private static String offlineProgressText(OfflineDownloadService.Progress p) {

        return p.done() + " из " + p.tracks().size() + (p.title().isEmpty() ? "" : "\n" + p.title());

    }


    /**
     * A null or finished progress closes the dialog and refreshes the views; otherwise only the
     * open dialog's counter text changes.
     */
    private void updateOfflineDownload(OfflineDownloadService.Progress p) {

        if (p == null || p.finished()) {

            AlertDialog current = offlineProgress;

            // Worked out before dismiss, because the dismiss listener sets offlineProgress to
            // null; the summary appears only if the progress dialog was on screen.
            boolean show = current != null && visible;

            if (current != null)
                current.dismiss();

            refreshOfflineQueue();

            if (rows != null)
                rows.notifyDataSetChanged();

            if (tab == SEARCH && searchRows != null)
                updateSearchRows();

            if (!show || p == null)
                return;

            int available = offlineTracks(p.tracks()).size();

            AlertDialog.Builder b = new AlertDialog.Builder(this).setTitle("Офлайн-загрузка").setMessage(
                    "Доступно без интернета: " + available + " из " + p.tracks().size() + "\nСкачано: " + p.saved()
                            + (p.denied() > 0 ? "\nНет разрешения на скачивание: " + p.denied() : "")
                            + (p.failed() > 0 ? "\nОшибки загрузки: " + p.failed() : ""))
                    .setNegativeButton("Закрыть", null);

            // The play button is added only when at least one track of the download is now on the
            // device.
            if (available > 0)
                b.setPositiveButton("Слушать офлайн", (x, y) -> playOffline(p.tracks()));

            b.show();

            return;

        }

        if (offlineProgress != null)
            offlineProgress.setMessage(offlineProgressText(p));

    }


    /**
     * The two buttons open the licence link and the source page of the credit.
     */
    private void showTrackCredit(Library.Credit c) {

        new AlertDialog.Builder(this).setTitle("Источник и лицензия")
                .setMessage(
                        c.title() + " · " + c.artist() + "\n" + c.provider() + "\n\nДля поиска открытых записей"
                                + " используется API Openverse."
                                + " MelsaVel не одобрено Openverse.")
                .setNeutralButton("Лицензия", (d, w) -> openExternal(c.license()))
                .setPositiveButton("Открыть источник", (d, w) -> openExternal(c.page())).show();

    }


    /**
     * Offers every playlist except the one the track is already in; names is indexed the same way
     * as target.
     */
    private void copyToPlaylist(Library.Track t) {

        List<Library.Playlist> target = new ArrayList<>();

        for (Library.Playlist p : playlists)
            if (p.id() != t.playlist())
                target.add(p);

        if (target.isEmpty()) {

            info("Нет другого плейлиста");

            return;

        }

        String[] names = new String[target.size()];

        for (int i = 0; i < names.length; i++)
            names[i] = target.get(i).name();

        new AlertDialog.Builder(this).setTitle("Добавить в плейлист")
                .setItems(names, (d, which) -> {

                    long playlistId = target.get(which).id();

                    io.execute(() -> {
                        try {
                            // A result of zero or less means the track was already there, so the
                            // message differs but the list is reloaded either way.
                            long added = library.add(playlistId, t);
                            deliver(() -> {
                                info(added > 0 ? "Трек добавлен" : "Трек уже в плейлисте");
                                reload();
                            });
                        } catch (Exception x) {
                            deliver(() -> info("Не удалось добавить трек"));
                        }
                    });

                }).show();

    }


    /**
     * Either removes the track or renames it; the player queue is then patched in place so
     * playback continues without being rebuilt.
     */
    private void mutate(Library.Track t, String title, boolean remove) {

        io.execute(() -> {
            try {
                if (remove)
                    library.remove(t);
                else
                    library.rename(t, title);
                // Read again after the rename so the queue gets the stored title; null when the
                // track was removed.
                Library.Track updated = remove ? null : library.track(t.id());
                deliver(() -> {
                    if (lastTrack != null && lastTrack.id() == t.id())
                        lastTrack = updated;
                    // Only the first queue item with the same mediaId is replaced or removed.
                    if (player != null)
                        for (int i = 0; i < player.getMediaItemCount(); i++)
                            if (t.mediaId().equals(player.getMediaItemAt(i).mediaId)) {
                                if (updated == null)
                                    player.removeMediaItem(i);
                                else
                                    player.replaceMediaItem(i, mediaItem(updated));
                                break;
                            }
                    reload();
                    renderPlayer();
                });
            } catch (Exception x) {
                deliver(() -> info("Не удалось изменить трек"));
            }
        });
    }


    // ─── диалог редактирования текста ───

    private void edit(String title, String initial, Consumer<String> done) {

        EditText edit = new EditText(this);

        edit.setSingleLine(true);

        edit.setText(initial);

        edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(160) });

        FrameLayout pad = new FrameLayout(this);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        lp.setMargins(dp(20), dp(10), dp(20), 0);

        pad.addView(edit, lp);

        AlertDialog d = new AlertDialog.Builder(this).setTitle(title).setView(pad)
                .setPositiveButton("Сохранить", null).setNegativeButton("Отмена", null).create();

        // The save button's handler is replaced after show, so the dialog stays open with an error
        // on empty input instead of closing.
        d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {

            String text = edit.getText().toString().trim();

            if (text.isEmpty()) {

                edit.setError("Введи название");

                return;

            }

            d.dismiss();

            done.accept(text);

        }));

        d.show();

        edit.requestFocus();

    }


    // ─── системный выбор файлов (SAF) ───

    private void pick(boolean backup, long playlist) {

        if (!ready || playlist <= 0)
            return;

        importTarget = playlist;

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);

        if (backup) {

            // Archives are matched by several zip MIME types and by the generic binary type; audio
            // picking allows several files at once.
            intent.setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES,
                    new String[] { "application/zip", "application/x-zip-compressed", "application/octet-stream" });

        } else
            intent.setType("audio/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        // 52 — архив, 51 — аудиофайлы
        int requestCode = backup ? PICK_ZIP : PICK_AUDIO;

        try {

            startActivityForResult(intent, requestCode);

        } catch (Exception x) {

            info("Не удалось открыть список файлов");

        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // 53 — выбор файла с текстом песни
        if (requestCode == PICK_LYRICS) {

            Lyrics.Song song = attachingLyrics;

            attachingLyrics = null;

            if (resultCode == RESULT_OK && song != null && data != null && data.getData() != null)
                attachLyrics(song, data.getData());

            return;

        }

        if (resultCode != RESULT_OK || data == null)
            return;

        if (requestCode != PICK_ZIP && requestCode != PICK_AUDIO)
            return;

        long playlist = importTarget;

        if (playlist <= 0 || library == null)
            return;

        List<Uri> uris = new ArrayList<>();

        // When several files are picked they come in ClipData; a single pick may only fill
        // getData, which is the fallback.
        ClipData clip = data.getClipData();

        if (clip != null)
            for (int i = 0; i < clip.getItemCount(); i++) {

                Uri uri = clip.getItemAt(i).getUri();

                if (uri != null)
                    uris.add(uri);

            }

        if (uris.isEmpty() && data.getData() != null)
            uris.add(data.getData());

        if (uris.isEmpty())
            return;

        boolean backup = requestCode == PICK_ZIP;

        info("Импорт начался");

        io.execute(() -> {
            try {
                // Runs on io; reload follows both success and failure, so rows added before an
                // error still show up.
                Library.ImportSummary summary = library.importAudio(uris, playlist, backup);
                deliver(() -> {
                    info("Добавлено: " + summary.added()
                            + (summary.skipped() > 0 ? " · пропущено: " + summary.skipped() : ""));
                    prefetchLyrics(summary.first());
                    reload();
                });
            } catch (Exception x) {
                Log.w("MelsaVel", "Import failed", x);
                deliver(() -> {
                    info("Не удалось импортировать файл");
                    reload();
                });
            }
        });
    }

    /*
     * Builds Media3 media items from library tracks, drives a MediaController for play, pause,
     * repeat and shuffle, and draws a mini player plus a full-screen player dialog. Play requests
     * go from playTracks or toggle through media(...) callbacks into the controller. renderPlayer
     * then reads the controller's current item back to refresh titles, artwork, icons, progress and
     * lyrics state. The lyrics fields and lastTrack are shared between rendering and lyrics
     * loading. Preferences keep the last track id and the repeat and shuffle choices.
     */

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
        lyricsHint.putBoolean("spoti_audius", track.source().startsWith(Catalog.ROOT + "/tracks/"));
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .setTitle(track.title()).setArtist(track.artist()).setExtras(lyricsHint);
        if (!track.cover().isEmpty()) metadata.setArtworkUri(asUri(track.cover()));
        MediaItem.Builder item = new MediaItem.Builder().setUri(uri)
                .setMediaId(track.mediaId()).setMediaMetadata(metadata.build());
        // The MPEG MIME type is set only for streamed Audius or Jamendo sources; a cached file
        // gets no explicit type.
        if (cached == null && (track.source().startsWith(Catalog.ROOT + "/tracks/")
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
        setPlaybackIcon(miniPlay, playing, WHITE, 25);
        if (lyricPlay != null) setPlaybackIcon(lyricPlay, playing, BLACK, 23);
        miniRepeat.setImageDrawable(new Glyph("repeat", repeat ? GREEN : WHITE, dp(22)));
        // The dialog's views exist only after openPlayer and are refreshed only while the dialog
        // is showing.
        if (playerDialog != null && playerDialog.isShowing()) {
            playerTitle.setText(title); playerArtist.setText(artist);
            artwork.bind(playerCover, artworkSource, 640);
            setPlaybackIcon(playerPlay, playing, BLACK, 32);
            playerRepeat.setImageDrawable(new Glyph("repeat", repeat ? GREEN : WHITE, dp(23)));
            playerShuffle.setImageDrawable(new Glyph("shuffle", player != null && player.getShuffleModeEnabled()
                    ? GREEN : WHITE, dp(23)));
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
        header.addView(icon("down", "Свернуть плеер", WHITE, 48, 25, 0, () -> playerDialog.dismiss()));
        TextView heading = label("Сейчас играет", 14, WHITE, true); heading.setGravity(Gravity.CENTER);
        header.addView(heading, new LinearLayout.LayoutParams(0, dp(54), 1));
        header.addView(icon("lyrics", "Текст песни", WHITE, 48, 23, 0, this::openLyrics));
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
        playerTitle = label("", 25, WHITE, true); playerArtist = label("", 17, SUB, false);
        content.addView(playerTitle); content.addView(playerArtist);

        // Max 1000 matches the scale updateProgress uses, so a progress value maps straight to the
        // thumb.
        seeker = new SeekBar(this); seeker.setMax(1000); seeker.setPadding(0, 0, 0, 0);
        seeker.setProgressTintList(ColorStateList.valueOf(WHITE));
        seeker.setThumbTintList(ColorStateList.valueOf(WHITE));
        content.addView(seeker, new LinearLayout.LayoutParams(-1, dp(32)));
        positionText = label("0:00", 12, SUB, false); durationText = label("0:00", 12, SUB, false);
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
        playerShuffle = icon("shuffle", "Перемешать", WHITE, 44, 23, 0, this::shuffle);
        playerRepeat = icon("repeat", "Повтор трека", WHITE, 44, 23, 0, this::repeat);
        playerPlay = icon("play", "Воспроизвести", BLACK, 64, 32, WHITE, this::toggle);
        spread(controls, playerShuffle);
        spread(controls, icon("prev", "Предыдущий трек", WHITE, 46, 26, 0, () -> media(() -> player.seekToPreviousMediaItem())));
        spread(controls, playerPlay);
        spread(controls, icon("next", "Следующий трек", WHITE, 46, 26, 0, () -> media(() -> player.seekToNextMediaItem())));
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

    /*
     * Shows and manages lyrics for the current song in a full-screen dialog. All slow work
     * (loading, prefetching, catalog search, selection and rejection) runs as tasks on one single-
     * thread worker. Each task hands its outcome to a callback passed to deliver, and that callback
     * drops it if the generation, the song or the open lyric view has changed. The shared state is
     * lyricFuture, lyricGeneration, lyricResult and lyricPicking: loads replace lyricResult,
     * cancelLyricsLoad bumps the generation to fence stale results, and lyricPicking blocks a
     * second manual search. Views built by openLyrics are cleared on dismiss so a later call can
     * build them again.
     */

    private void loadLyrics(Lyrics.Song song, boolean refresh) {
        // `generation` fences results of loads that were superseded or cancelled.
        cancelSearchLyricWarmup();
        int generation = ++lyricGeneration;
        // Captured on the calling thread, so the worker uses the value from when the load was
        // requested, not a later one.
        boolean local = ready && lyricTrackIsLocal;
        lyricFuture = lyricWorker.submit(() -> {
            try {
                Lyrics.Result loaded = lyrics.load(song, refresh,
                        local ? localLyricSource(song) : null);
                // For a local track on a normal load, a cached recognition result replaces a
                // loaded result that is not FOUND; a refresh always shows the fresh load. Example:
                // local track, loaded status UNAVAILABLE, cache holds a result, so the cached one
                // is shown; if the cache returns null, the loaded result is kept.
                Lyrics.Result shown = local && !refresh
                        && loaded.status() != Lyrics.Status.FOUND
                        ? recognition.cached(song.id()) : null;
                if (shown == null) shown = loaded;
                final Lyrics.Result result = shown;
                deliver(() -> {
                    // Both the generation and the song must still match, so a cancelled load or
                    // one for a track that was switched away from is dropped without touching
                    // lyricFuture or lyricResult.
                    if (generation != lyricGeneration || !song.equals(lyricSong)) return;
                    lyricFuture = null;
                    lyricResult = result;
                    renderLyrics();
                });
            } catch (InterruptedException cancelled) {
                // Restores the interrupt flag that cancel(true) raised so the worker thread still
                // sees it; no result is delivered for a cancelled load.
                Thread.currentThread().interrupt();
            } catch (RuntimeException failure) {
                // Any other failure ends the load as UNAVAILABLE, which reopening loads again.
                deliver(() -> {
                    if (generation != lyricGeneration || !song.equals(lyricSong)) return;
                    lyricFuture = null;
                    lyricResult = new Lyrics.Result(Lyrics.Status.UNAVAILABLE, null, false);
                    renderLyrics();
                });
            }
        });
    }

    /**
     * Returns the track's audio file only when the song id parses as a library track id and the
     * track source ends in .mp3. The extension is compared without regard to case under the root
     * locale, so "Song.MP3" qualifies; everything else yields null.
     */
    private java.io.File localLyricSource(Lyrics.Song song) {
        try {
            // Long.parseLong throws NumberFormatException for a non-numeric id; the catch below
            // turns that, like any other runtime failure, into a null result.
            Library.Track track = library.track(Long.parseLong(song.id()));
            if (track != null && track.source()
                    .toLowerCase(java.util.Locale.ROOT).endsWith(".mp3")) {
                return new java.io.File(track.source());
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /**
     * Stops any pending load. The generation bump makes an already queued callback discard its
     * result, and cancel(true) interrupts the worker if the load is running. The delayed automatic
     * recognition is stopped too.
     */
    private void cancelLyricsLoad() {
        cancelAutoRecognitionDelay();
        lyricGeneration++;
        if (lyricFuture != null) lyricFuture.cancel(true);
        lyricFuture = null;
    }

    /**
     * Warms the lyric cache for a track in the background and discards the result. It does nothing
     * while a load is pending, after the activity is destroyed, or while another prefetch is
     * queued.
     */
    private void prefetchLyrics(Library.Track track) {
        if (track == null || destroyed || lyricFuture != null || pendingLyricsWarmup) return;
        pendingLyricsWarmup = true;
        Lyrics.Song song = Lyrics.Song.from(track);
        lyricWorker.execute(() -> {
            try {
                lyrics.load(song);
            } catch (InterruptedException cancelled) {
                Thread.currentThread().interrupt();
            } finally {
                // Cleared in finally so an interrupted or failed warm-up still frees the slot for
                // the next prefetch.
                deliver(() -> pendingLyricsWarmup = false);
            }
        });
    }

    /**
     * Builds the lyric screen once per showing; it returns if there is no current song or the
     * dialog is already open.
     */
    private void openLyrics() {
        if (lyricSong == null || lyricDialog != null) return;
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_NoActionBar);
        lyricDialog = dialog;
        LinearLayout panel = column();
        panel.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0xFF244136, 0xFF10221C, 0xFF101613 }));
        panel.setPadding(dp(20), dp(6), dp(20), dp(12));
        // On API 30 and later the dialog draws behind the system bars, so the listener adds the
        // bar and cutout insets to the base padding. For example, a 24 px status bar gives a top
        // padding of 24 px plus 6 dp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dialog.getWindow().setDecorFitsSystemWindows(false);
            panel.setOnApplyWindowInsetsListener((view, window) -> {
                Insets bars = window.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                panel.setPadding(bars.left + dp(20), bars.top + dp(6),
                        bars.right + dp(20), bars.bottom + dp(12));
                // Returning the insets unchanged lets child views still receive them.
                return window;
            });
        }

        LinearLayout top = row();
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(icon("back", "\u0417\u0430\u043a\u0440\u044b\u0442\u044c \u0442\u0435\u043a\u0441\u0442 \u043f\u0435\u0441\u043d\u0438",
                WHITE, 48, 23, 0, dialog::dismiss));
        TextView screenTitle = label("\u0422\u0435\u043a\u0441\u0442 \u043f\u0435\u0441\u043d\u0438", 18, WHITE, true);
        screenTitle.setGravity(Gravity.CENTER);
        top.addView(screenTitle, new LinearLayout.LayoutParams(0, dp(56), 1));
        top.addView(icon("more", "\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u044f \u0441 \u0442\u0435\u043a\u0441\u0442\u043e\u043c",
                WHITE, 48, 23, 0, this::lyricsOptions));
        panel.addView(top);
        lyricTitle = label("", 23, WHITE, true);
        lyricArtist = label("", 14, 0xFFBFD0C6, false);
        panel.addView(lyricTitle, new LinearLayout.LayoutParams(-1, dp(35)));
        panel.addView(lyricArtist, new LinearLayout.LayoutParams(-1, dp(24)));
        lyricHint = label("", 13, 0xFFAFC7BA, false);
        lyricHint.setSingleLine(false);
        lyricHint.setMaxLines(4);
        lyricHint.setPadding(0, dp(9), 0, dp(10));
        panel.addView(lyricHint, new LinearLayout.LayoutParams(-1, -2));
        // The lookup, recognize and language chips start hidden; they are left for rendering code
        // to show.
        lyricLookup = chip("\u041d\u0430\u0439\u0442\u0438 \u0442\u0435\u043a\u0441\u0442", this::openLyricSearch);
        lyricLookup.setBackground(ripple(0xFF274736, 8));
        lyricLookup.setVisibility(View.GONE);
        panel.addView(lyricLookup);
        lyricRecognize = chip("\u0420\u0430\u0441\u043f\u043e\u0437\u043d\u0430\u0442\u044c OpenAI", this::openRecognition);
        lyricRecognize.setVisibility(View.GONE);
        panel.addView(lyricRecognize);
        lyricLanguage = chip("\u042f\u0437\u044b\u043a \u0442\u0435\u043a\u0441\u0442\u0430", this::chooseLyricLanguage);
        lyricLanguage.setBackground(ripple(0xFF274736, 8));
        lyricLanguage.setVisibility(View.GONE);
        panel.addView(lyricLanguage);

        lyricList = makeList();
        lyricList.setPadding(0, dp(8), 0, dp(40));
        lyricRows = new LyricRows();
        lyricList.setAdapter(lyricRows);
        // Only a touch drag moves the deadline; flings that follow and scrolls made by code leave
        // it as it was.
        lyricList.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {
            @Override public void onScrollStateChanged(android.widget.AbsListView view, int state) {
                if (state == android.widget.AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
                    followLyricsAfter = android.os.SystemClock.uptimeMillis() + 5000;
            }
            @Override public void onScroll(android.widget.AbsListView view, int first, int visible, int total) {}
        });
        // Zero height with weight 1 makes the list take all vertical space left between the header
        // views and the bottom bar.
        panel.addView(lyricList, new LinearLayout.LayoutParams(-1, 0, 1));

        LinearLayout bottom = row();
        bottom.setGravity(Gravity.CENTER);
        lyricPlay = icon("play", "\u0412\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0441\u0442\u0438", Color.BLACK, 48, 23, WHITE, this::toggle);
        bottom.addView(lyricPlay);
        panel.addView(bottom, new LinearLayout.LayoutParams(-1, dp(54)));

        dialog.setContentView(panel);
        // Besides stopping the recognition delay, clearing lyricDialog lets openLyrics build a new
        // dialog later; the list, adapter, play button and chips are nulled along with it.
        dialog.setOnDismissListener(closed -> {
            cancelAutoRecognitionDelay();
            lyricDialog = null; lyricList = null; lyricRows = null; lyricPlay = null;
            lyricRecognize = null; lyricLanguage = null; lyricLookup = null;
        });
        dialog.show();
        // The window is sized to fill the screen after show(), and insets are requested again so
        // the listener above pads the panel.
        dialog.getWindow().setLayout(-1, -1);
        panel.requestApplyInsets();
        renderPlayer();
        renderLyrics();
        // Starts a load only when none is pending and there is either no result yet or the last
        // one was UNAVAILABLE; any other stored result is reused as is.
        if (lyricFuture == null && (lyricResult == null
                || lyricResult.status() == Lyrics.Status.UNAVAILABLE)) loadLyrics(lyricSong);
    }

    /**
     * Builds the option list when the menu opens, so optional entries shift the positions. Indices
     * 0 and 1 are fixed; recognize and reject get -1 when absent, which no click position can
     * equal, and index 2 falls through to the reload branch. Example: with recognition and a
     * catalog key, recognize is 3, auto-recognition 4 and reject 5; without recognition they are
     * -1, 3 and 4.
     */
    private void lyricsOptions() {
        java.util.List<String> choices = new java.util.ArrayList<>(Arrays.asList(
                "\u041d\u0430\u0439\u0442\u0438 \u0442\u0435\u043a\u0441\u0442 \u043f\u043e \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u044e",
                "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0444\u0430\u0439\u043b LRC \u0438\u043b\u0438 TXT",
                "\u041f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0441\u043d\u043e\u0432\u0430"));
        int recognize = canRecognize(lyricSong) ? choices.size() : -1;
        if (recognize >= 0) choices.add("\u0420\u0430\u0441\u043f\u043e\u0437\u043d\u0430\u0442\u044c OpenAI");
        int autoRecognition = choices.size();
        choices.add(prefs.getBoolean(AUTO_LYRICS, false)
                ? "\u0410\u0432\u0442\u043e\u0440\u0430\u0441\u0448\u0438\u0444\u0440\u043e\u0432\u043a\u0430: \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u0430"
                : "\u0410\u0432\u0442\u043e\u0440\u0430\u0441\u0448\u0438\u0444\u0440\u043e\u0432\u043a\u0430: \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u0430");
        // The catalog key and the song are captured when the menu opens, so a rejection applies to
        // the lyrics shown then, even if the result changes before the click.
        final String catalogId = lyricResult == null ? "" : lyricResult.catalogKey();
        int reject = catalogId.isEmpty() ? -1 : choices.size();
        if (reject >= 0) choices.add("\u041d\u0435 \u0442\u043e\u0442 \u0442\u0435\u043a\u0441\u0442");
        final int recognizeIndex = recognize;
        final Lyrics.Song openSong = lyricSong;
        new AlertDialog.Builder(this).setTitle("\u0422\u0435\u043a\u0441\u0442 \u043f\u0435\u0441\u043d\u0438")
                .setItems(choices.toArray(new String[0]), (dialog, choice) -> {
                    // Ignores the click if the lyric song was cleared while the menu was open.
                    if (lyricSong == null) return;
                    if (choice == 0) openLyricSearch();
                    else if (choice == 1) {
                        // Remembers which song the picked file belongs to before the picker
                        // starts, since the file arrives later through the activity result.
                        attachingLyrics = lyricSong;
                        Intent pickLyrics = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
                        // If starting the open-document intent throws, the attach target is
                        // cleared and a message is shown instead.
                        try {
                            startActivityForResult(pickLyrics, PICK_LYRICS);
                        } catch (Exception unsupported) {
                            attachingLyrics = null;
                            info("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0444\u0430\u0439\u043b\u044b");
                        }
                    } else if (choice == recognizeIndex) openRecognition();
                    else if (choice == autoRecognition) autoRecognitionOptions();
                    else if (choice == reject) rejectCatalogLyrics(openSong, catalogId);
                    else if (lyricFuture == null) {
                        // Reached by index 2 and any index not matched above, and skipped while a
                        // load is pending: the old result is cleared and rendered empty, then a
                        // refresh load runs without the local recognition cache substitution.
                        lyricResult = null;
                        renderLyrics();
                        loadLyrics(lyricSong, true);
                    }
                }).show();
    }

    /**
     * Prefills the search form with the title and artist that Lyrics.lookup derives from the
     * current song.
     */
    private void openLyricSearch() {
        Lyrics.Song song = lyricSong;
        if (song == null || lyricPicking) return;
        LyricMatch.Query hint = Lyrics.lookup(song);
        openLyricSearch(song, hint.title(), hint.artist());
    }

    /**
     * Manual catalog search form; it does nothing unless the lyric view for this song is open and
     * no search is running.
     */
    private void openLyricSearch(Lyrics.Song song, String title, String artist) {
        if (!isLyricOpen(song) || lyricPicking) return;
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(24), dp(8), dp(24), dp(4));
        EditText trackTitle = lyricSearchField(form,
                "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435", "\u041d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0442\u0440\u0435\u043a\u0430",
                title, EditorInfo.IME_ACTION_NEXT);
        EditText performer = lyricSearchField(form,
                "\u0418\u0441\u043f\u043e\u043b\u043d\u0438\u0442\u0435\u043b\u044c",
                "\u041d\u0435\u043e\u0431\u044f\u0437\u0430\u0442\u0435\u043b\u044c\u043d\u043e",
                artist, EditorInfo.IME_ACTION_SEARCH);
        AlertDialog searchDialog = new AlertDialog.Builder(this)
                .setTitle("\u041d\u0430\u0439\u0442\u0438 \u0442\u0435\u043a\u0441\u0442 \u043f\u0435\u0441\u043d\u0438").setView(form)
                .setNegativeButton("\u041e\u0442\u043c\u0435\u043d\u0430", null)
                .setPositiveButton("\u041d\u0430\u0439\u0442\u0438", null).create();
        // The positive button's listener is replaced after show, so a click with invalid input
        // keeps the dialog open instead of the default dismiss.
        searchDialog.setOnShowListener(opened -> searchDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(submitted -> {
            String enteredTitle = trackTitle.getText().toString().trim();
            if (enteredTitle.isEmpty()) {
                trackTitle.setError("\u0412\u0432\u0435\u0434\u0438 \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u0435");
                return;
            }
            String enteredArtist = performer.getText().toString().trim();
            // Checked again because the song may have changed while the form was open; the query
            // then uses the current song's duration.
            if (!isLyricOpen(song)) return;
            LyricMatch.Query manual = LyricMatch.query(
                    enteredTitle, enteredArtist, lyricSong.duration());
            if (!manual.complete()) {
                trackTitle.setError("\u0412\u0432\u0435\u0434\u0438 \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u0435");
            } else if (!manual.hasArtist() && !manual.hasDuration()) {
                info("\u0412\u043a\u043b\u044e\u0447\u0438 \u0442\u0440\u0435\u043a, \u0447\u0442\u043e\u0431\u044b \u0441\u0432\u0435\u0440\u0438\u0442\u044c \u0434\u043b\u0438\u0442\u0435\u043b\u044c\u043d\u043e\u0441\u0442\u044c");
            } else {
                searchDialog.dismiss();
                Lyrics.Song lookupSong = lyricSong;
                // Set before the task is queued and cleared in both delivered callbacks, so a
                // failed search still re-enables searching.
                lyricPicking = true;
                renderLyricLookup();
                lyricWorker.execute(() -> {
                    try {
                        Lyrics.Candidate proposal = lyrics.find(lookupSong, manual);
                        LyricMatch.Query usedQuery = manual;
                        // With no artist entered and no hit, one retry uses the title-only query,
                        // but only when its normalized key differs from the first title's key;
                        // equal keys would repeat the same search.
                        if (proposal == null && enteredArtist.isEmpty()) {
                            LyricMatch.Query titleOnly = LyricMatch.titleOnly(
                                    enteredTitle, lookupSong.duration());
                            if (!LyricMatch.key(titleOnly.title())
                                    .equals(LyricMatch.key(manual.title()))) {
                                usedQuery = titleOnly;
                                proposal = lyrics.find(lookupSong, titleOnly);
                            }
                        }
                        Lyrics.Candidate confirmation = proposal;
                        LyricMatch.Query searched = usedQuery;
                        // A candidate that is not tentative is selected on the worker right away;
                        // a tentative one is left for the user to confirm; with no candidate, a
                        // dialog offers to reopen the form with the typed values.
                        Lyrics.Result exactText = confirmation != null
                                && !confirmation.tentative()
                                ? lyrics.select(lookupSong, searched, confirmation, false) : null;
                        deliver(() -> {
                            // Cleared before the open check, so the flag resets even when the
                            // screen was closed during the search.
                            lyricPicking = false;
                            renderLyricLookup();
                            if (!isLyricOpen(song)) return;
                            if (exactText != null) {
                                // Cancelling first keeps a pending automatic load from overwriting
                                // the chosen text.
                                cancelLyricsLoad();
                                lyricResult = exactText;
                                renderLyrics();
                            } else if (confirmation != null) {
                                confirmCatalogRecording(lookupSong, searched, confirmation);
                            } else {
                                new AlertDialog.Builder(this)
                                        .setTitle("\u0422\u043e\u0447\u043d\u043e\u0433\u043e \u0441\u043e\u0432\u043f\u0430\u0434\u0435\u043d\u0438\u044f \u043d\u0435\u0442")
                                        .setNegativeButton("\u0417\u0430\u043a\u0440\u044b\u0442\u044c", null)
                                        .setPositiveButton("\u0423\u0442\u043e\u0447\u043d\u0438\u0442\u044c \u043f\u043e\u0438\u0441\u043a",
                                                (back, reply) -> openLyricSearch(
                                                        song, enteredTitle, enteredArtist)).show();
                            }
                        });
                    } catch (Exception failure) {
                        // Any exception in the search, interruption included, ends it the same
                        // way; the message is shown only if the view is still open.
                        deliver(() -> {
                            lyricPicking = false;
                            renderLyricLookup();
                            if (isLyricOpen(song)) info("\u041a\u0430\u0442\u0430\u043b\u043e\u0433 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u0435\u043d. \u041f\u043e\u043f\u0440\u043e\u0431\u0443\u0439 \u043f\u043e\u0437\u0436\u0435");
                        });
                    }
                });
            }
        }));
        // Keyboard Next moves from the title field to the artist field; Search on the artist field
        // acts like pressing the positive button.
        trackTitle.setOnEditorActionListener((input, action, event) -> {
            if (action != EditorInfo.IME_ACTION_NEXT) return false;
            performer.requestFocus();
            return true;
        });
        performer.setOnEditorActionListener((input, action, event) -> action == EditorInfo.IME_ACTION_SEARCH
                && searchDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        searchDialog.show();
    }

    /**
     * Asks the user to confirm a tentative catalog entry, showing its credit and, when the entry
     * has a positive length, its duration.
     */
    private void confirmCatalogRecording(final Lyrics.Song song,
            final LyricMatch.Query query, final Lyrics.Candidate candidate) {
        LyricMatch.Entry entry = candidate.entry();
        String credit = LyricMatch.displayCredit(entry.title(), entry.artist());
        // Seconds are turned into milliseconds for time(); for example 215.4 seconds becomes
        // 215400.
        String message = entry.seconds() > 0
                ? credit + "\n" + time(Math.round(entry.seconds() * 1000)) : credit;
        // The neutral button rejects this catalog entry and reloads; the positive one selects it
        // on the worker, passing true where the direct selection after a search passes false.
        new AlertDialog.Builder(this)
                .setTitle("\u042d\u0442\u043e \u0442\u0432\u043e\u044f \u0437\u0430\u043f\u0438\u0441\u044c?")
                .setMessage(message)
                .setNegativeButton("\u041e\u0442\u043c\u0435\u043d\u0430", null)
                .setNeutralButton("\u0414\u0440\u0443\u0433\u043e\u0439 \u0442\u0440\u0435\u043a",
                        (dialog, which) -> rejectCatalogLyrics(song, candidate.catalogKey()))
                .setPositiveButton("\u042d\u0442\u043e \u043c\u043e\u0439 \u0442\u0440\u0435\u043a",
                        (dialog, which) -> {
                    if (!isLyricOpen(song)) return;
                    // Captures the current song for the worker task; the delivered callback checks
                    // again that the view is still open before replacing the result.
                    Lyrics.Song currentSong = lyricSong;
                    lyricWorker.execute(() -> {
                        try {
                            Lyrics.Result selected = lyrics.select(
                                    currentSong, query, candidate, true);
                            deliver(() -> {
                                if (!isLyricOpen(song)) return;
                                // Same cancel-then-set order as a direct selection, so a pending
                                // load cannot replace the confirmed text.
                                cancelLyricsLoad();
                                lyricResult = selected;
                                renderLyrics();
                            });
                        } catch (Exception failure) {
                            deliver(() -> info("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c \u0437\u0430\u043f\u0438\u0441\u044c"));
                        }
                    });
                }).show();
    }

    /**
     * Clears the shown lyrics at once, records the rejection on the worker, then runs a refresh
     * load for the current song.
     */
    private void rejectCatalogLyrics(final Lyrics.Song song, final String catalogKey) {
        if (song == null || !isLyricOpen(song)) return;
        cancelLyricsLoad();
        lyricResult = null;
        renderLyrics();
        lyricWorker.execute(() -> {
            try {
                lyrics.reject(song, catalogKey);
                deliver(() -> {
                    // Refresh is true, so the reload skips the substitution of a cached
                    // recognition result.
                    if (isLyricOpen(song)) loadLyrics(lyricSong, true);
                });
            } catch (Exception failure) {
                deliver(() -> {
                    if (!isLyricOpen(song)) return;
                    // If the rejection cannot be stored, the screen shows a NEED_CONFIRMATION
                    // result with no content instead of reloading.
                    lyricResult = new Lyrics.Result(Lyrics.Status.NEED_CONFIRMATION, null, false);
                    renderLyrics();
                    info("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u043e\u0442\u043a\u043b\u043e\u043d\u0435\u043d\u0438\u0435");
                });
            }
        });
    }

    /*
     * Runs the speech-recognition path of the lyrics dialog for local tracks. It also builds the
     * styled search fields and decides when the lookup and recognize buttons appear. Work starts in
     * one of two ways: from a confirmation dialog the user accepts, or from a delayed automatic
     * run. The automatic run is gated by stored consent, a global pause time and a per-song attempt
     * mark kept in preferences. Uploads run on a single background worker, and results come back
     * through deliver. They are applied only while the same song's lyrics dialog is still open.
     * recognizingId acts as a one-at-a-time lock that finishRecognition clears before re-rendering
     * the button.
     */

    /**
     * The IME action is ORed with NO_EXTRACT_UI so a landscape keyboard does not replace the
     * dialog with a full-screen editor, and the LengthFilter caps input at limit characters.
     */
    private EditText singleLineInput(String hint, int limit, int action) {
        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine();
        input.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        input.setTextSize(16f);
        input.setTextColor(WHITE);
        input.setHintTextColor(0xFFA3B2A9);
        input.setHint(hint);
        input.setBackgroundColor(Color.TRANSPARENT);
        input.setPadding(0, 0, 0, 0);
        input.setImeOptions(action | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(limit) });
        return input;
    }

    /**
     * The focused frame gets a lighter fill and a green stroke; the focus listener in
     * lyricSearchField swaps between the two frames on every focus change.
     */
    private GradientDrawable inputFrame(boolean focused) {
        GradientDrawable frame = shape(focused ? 0xFF202C25 : 0xFF1B231F, 8);
        frame.setStroke(dp(1), focused ? 0xFF57906D : 0xFF34413A);
        return frame;
    }

    /** A separate label keeps the prefilled value visible, unlike a hint. */
    private EditText lyricSearchField(LinearLayout panel, String caption, String hint, String value,
            int action) {
        EditText field = singleLineInput(hint, 180, action);
        // The field needs an id before setLabelFor can link the caption to it for accessibility
        // services.
        field.setId(View.generateViewId());
        TextView label = label(caption, 13f, SUB, true);
        label.setLabelFor(field.getId());
        panel.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(24)));
        field.setBackground(inputFrame(false));
        field.setPadding(dp(14), 0, dp(14), 0);
        field.setOnFocusChangeListener((view, focused) -> field.setBackground(inputFrame(focused)));
        field.setText(value);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52));
        params.bottomMargin = dp(10);
        panel.addView(field, params);
        return field;
    }

    private boolean isLyricOpen(Lyrics.Song song) {
        // Compares by id, so a different Song object carrying the same id still counts as open.
        return lyricDialog != null && lyricSong != null && lyricSong.id().equals(song.id());
    }

    private void renderLyricLookup() {
        if (lyricLookup == null || lyricSong == null) return;
        // The button shows while a catalog pick is running, or when the result is a transcript or
        // has any status other than FOUND or INSTRUMENTAL. For example, a FOUND catalog text hides
        // it, while a FOUND transcript shows it.
        boolean needed = lyricPicking || (lyricResult != null && (lyricResult.transcript()
                || lyricResult.status() != Lyrics.Status.FOUND
                && lyricResult.status() != Lyrics.Status.INSTRUMENTAL));
        lyricLookup.setVisibility(needed ? View.VISIBLE : View.GONE);
        lyricLookup.setEnabled(!lyricPicking);
        lyricLookup.setText(lyricPicking ? "Ищу в каталоге…"
                : lyricResult != null && lyricResult.status() == Lyrics.Status.NEED_CONFIRMATION
                ? "Проверить запись" : "Найти готовый текст");
    }

    private boolean canRecognize(Lyrics.Song song) {
        // The id must be 1 to 19 decimal digits because recognize parses it with Long.parseLong to
        // look up the library track.
        return ready && lyricTrackIsLocal && song != null && song.id().matches("[0-9]{1,19}");
    }

    /**
     * Toggles stored consent. Turning it off cancels a queued run, and turning it on tries to
     * queue one right away for the open song.
     */
    private void autoRecognitionOptions() {
        boolean consent = prefs.getBoolean(AUTO_LYRICS, false);
        new AlertDialog.Builder(this).setTitle("Авторасшифровка локальных песен")
                .setMessage("Если готовый текст не найден, при открытии экрана текста локальное аудио отправляется на сервер MelsaVel и в OpenAI. Расшифровка сохраняется на телефоне и может отличаться от оригинала. Для онлайн-треков эта функция не используется.")
                .setNegativeButton("Закрыть", null)
                .setPositiveButton(consent ? "Выключить" : "Разрешить отправку", (dialog, action) -> {
                    prefs.edit().putBoolean(AUTO_LYRICS, !consent).apply();
                    if (consent) cancelAutoRecognitionDelay(); else scheduleAutoRecognition();
                }).show();
    }

    /**
     * Allows an automatic run only when duration is in (0, 6 min], the result is MISSING or
     * NEED_CONFIRMATION, consent is on, now is past the pause time and this song's last attempt is
     * at least 24 h old. Example: an attempt at t blocks until t + 86,400,000 ms.
     */
    private boolean canAutoRecognize(Lyrics.Song song, long now) {
        if (!visible || !isLyricOpen(song) || !canRecognize(song) || lyricPicking || recognizingId != null
                || song.duration() <= 0 || song.duration() > 6 * 60 * 1000L || lyricResult == null
                || (lyricResult.status() != Lyrics.Status.MISSING
                && lyricResult.status() != Lyrics.Status.NEED_CONFIRMATION)
                || !prefs.getBoolean(AUTO_LYRICS, false)
                || now < prefs.getLong(AUTO_LYRICS_PAUSE, 0)
                || now - autoLyricsAttempts.getLong(song.id(), 0) < DAY_MS) return false;
        return true;
    }

    private void scheduleAutoRecognition() {
        Lyrics.Song song = lyricSong;
        if (autoRecognitionDelay != null || song == null) return;
        if (!canAutoRecognize(song, System.currentTimeMillis())) return;
        // The check is repeated after the delay because the dialog may close, the song may change
        // or a manual run may start during those 1.2 s.
        autoRecognitionDelay = () -> {
            autoRecognitionDelay = null;
            long current = System.currentTimeMillis();
            if (song.equals(lyricSong) && canAutoRecognize(song, current)) {
                // Drop attempt marks older than a day and mark this song before uploading.
                SharedPreferences.Editor editor = autoLyricsAttempts.edit();
                // Only Long values are pruned; a mark set at t is removed once current reaches t +
                // 86,400,000.
                autoLyricsAttempts.getAll().forEach((id, value) -> {
                    if (value instanceof Long && current - (Long) value >= DAY_MS)
                        editor.remove(id);
                });
                editor.putLong(song.id(), current).apply();
                // A 90-second global pause means another song opened within that window will not
                // upload automatically; a quota rejection later stretches the pause to an hour.
                prefs.edit().putLong(AUTO_LYRICS_PAUSE, current + 90_000L)
                        .apply();
                // The empty language code is the same one the "Авто" choice in confirmRecognition
                // sends.
                recognize(song, "", true);
            }
        };
        ui.postDelayed(autoRecognitionDelay, 1_200L);
    }

    private void cancelAutoRecognitionDelay() {
        if (autoRecognitionDelay != null) ui.removeCallbacks(autoRecognitionDelay);
        autoRecognitionDelay = null;
    }

    /**
     * Manual path: a saved transcript is checked on the worker first, so a cached result is shown
     * without an upload. Tracks over 6 minutes only get a notice, and any other track gets the
     * confirmation dialog. recognizingId is set before the worker runs so the button disables at
     * once.
     */
    private void openRecognition() {
        Lyrics.Song song = lyricSong;
        if (!canRecognize(song) || recognizingId != null) return;

        recognizingId = song.id();
        recognitionStatus = "Проверяю сохранённый текст…";
        renderRecognition();

        recognitionWorker.execute(() -> {
            Lyrics.Result cached = recognition.cached(song.id());
            deliver(() -> {
                // The lock is released before the open check, so it is cleared even when the
                // dialog has closed meanwhile.
                finishRecognition();
                if (!isLyricOpen(song)) return;
                if (cached != null) {
                    showTranscript(song, cached);
                } else if (song.duration() > 6 * 60 * 1000L) {
                    info("Распознавание доступно для треков до 6 минут");
                } else {
                    confirmRecognition(song);
                }
            });
        });
    }

    private void confirmRecognition(Lyrics.Song song) {
        // labels and codes are parallel arrays; the spinner position picks the code sent to
        // recognize.
        final String[] labels = { "Авто", "English", "Українська", "Deutsch", "Русский" };
        final String[] codes = { "", "en", "uk", "de", "ru" };
        LinearLayout content = column();
        content.setPadding(dp(24), dp(8), dp(24), dp(4));
        TextView note = label("Аудио будет отправлено на сервер MelsaVel и в OpenAI. Расшифровка может отличаться от текста песни.", 14f, SUB, false);
        note.setSingleLine(false);
        content.addView(note);
        Spinner language = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        language.setAdapter(adapter);
        language.setContentDescription("Язык песни");
        content.addView(language, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        new AlertDialog.Builder(this).setTitle("Распознать через OpenAI").setView(content)
                .setNegativeButton("Отмена", null).setPositiveButton("Отправить", (dialog, action) -> {
                    // The confirmation can outlive the lyrics dialog, so the song is checked again
                    // before uploading.
                    if (!isLyricOpen(song)) return;
                    recognize(song, codes[language.getSelectedItemPosition()], false);
                }).create().show();
    }

    /**
     * Automatic runs skip the confirmation dialog; either kind returns immediately if another
     * recognition holds the lock.
     */
    private void recognize(Lyrics.Song song, String language, boolean automatic) {
        if (recognizingId != null || !canRecognize(song)) return;
        recognizingId = song.id();
        recognitionStatus = "Готовлю аудио…";
        renderRecognition();
        recognitionWorker.execute(() -> {
            try {
                Library.Track track = library.track(Long.parseLong(song.id()));
                if (track == null) throw new IOException("Local track not found");
                // Resolves the path canonically and accepts only a regular file inside the app's
                // files directory. The trailing separator keeps a sibling directory whose name
                // merely starts with the same prefix from matching.
                File source = new File(track.source()).getCanonicalFile();
                if (!source.isFile() || !source.getPath().startsWith(
                        getFilesDir().getCanonicalPath() + File.separator))
                    throw new IOException("Local track required");
                // Manual runs already checked the cache in openRecognition, so only automatic runs
                // check it here.
                Lyrics.Result cached = automatic ? recognition.cached(song.id()) : null;
                // The progress callback updates the status text; setRecognitionStatus ignores it
                // if a different song now holds the lock.
                Lyrics.Result transcript = cached != null ? cached : recognition.recognize(song.id(),
                        source, language, () -> deliver(
                        () -> setRecognitionStatus(song, "OpenAI распознаёт…")));
                deliver(() -> {
                    finishRecognition();
                    if (!isLyricOpen(song)) {
                        // When the dialog has closed, a manual run still tells the user its
                        // transcript was saved, while an automatic run stays silent.
                        if (!automatic) info("Расшифровка сохранена");
                        return;
                    }
                    // An automatic transcript does not replace catalog lyrics that were found
                    // while the upload was running.
                    if (automatic && lyricResult != null
                            && lyricResult.status() == Lyrics.Status.FOUND) return;
                    showTranscript(song, transcript);
                });
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag; nothing is delivered to the UI on this path.
                Thread.currentThread().interrupt();
            } catch (Exception error) {
                deliver(() -> {
                    finishRecognition();
                    // A quota rejection during an automatic run pushes the pause out by one hour,
                    // even if the dialog has already closed.
                    if (automatic && error instanceof RecognitionClient.Rejected
                            && ((RecognitionClient.Rejected) error).code.equals("quota"))
                        prefs.edit().putLong(AUTO_LYRICS_PAUSE,
                                System.currentTimeMillis() + 60 * 60 * 1000L).apply();
                    if (!isLyricOpen(song)) return;
                    String message;
                    // TooLong and each Rejected code map to their own message; any other failure
                    // gets the generic processing or upload message.
                    if (error instanceof RecognitionAudio.TooLong) {
                        message = "Распознавание доступно для треков до 6 минут";
                    } else if (error instanceof RecognitionClient.Rejected) {
                        switch (((RecognitionClient.Rejected) error).code) {
                            case "quota": message = "Лимит распознавания исчерпан"; break;
                            case "busy": message = "Сервер занят. Попробуй чуть позже"; break;
                            case "no_voice": message = "OpenAI не смог разобрать слова в этой записи"; break;
                            case "device": message = "Не удалось автоматически подключить устройство"; break;
                            default: message = "Сервис распознавания недоступен"; break;
                        }
                    } else {
                        message = "Не удалось обработать или отправить аудио";
                    }
                    info(message);
                });
            }
        });
    }

    private void showTranscript(Lyrics.Song song, Lyrics.Result result) {
        if (!isLyricOpen(song)) return;
        cancelLyricsLoad();
        lyricResult = result;
        renderLyrics();
    }

    private void setRecognitionStatus(Lyrics.Song song, String status) {
        // Status updates for a song that no longer holds the lock are dropped.
        if (!song.id().equals(recognizingId)) return;
        recognitionStatus = status;
        renderRecognition();
    }

    private void finishRecognition() {
        recognizingId = null;
        recognitionStatus = null;
        renderRecognition();
    }

    private void renderRecognition() {
        if (lyricRecognize == null) return;
        // Busy only when the displayed song is the one being recognized. The button stays disabled
        // during any recognition, even one for another song, and stays visible while busy or while
        // this song can be recognized and has no FOUND result.
        boolean busy = lyricSong != null && lyricSong.id().equals(recognizingId);
        boolean noTranscript = lyricResult != null && lyricResult.status() != Lyrics.Status.FOUND;
        lyricRecognize.setVisibility(busy || (canRecognize(lyricSong) && noTranscript) ? View.VISIBLE
                : View.GONE);
        lyricRecognize.setEnabled(recognizingId == null);
        lyricRecognize.setText(busy ? recognitionStatus : "Распознать OpenAI");
    }

    /*
     * The activity builds its screens in code and shows lyrics for the current song. A user-picked
     * lyric file is read on a single background worker, and the parsed result is handed to deliver,
     * which applies it to the screen. renderLyrics rebuilds the hint, the language chooser and the
     * row sheet from lyricSong, lyricResult and the saved language. updateLyricsPosition then
     * highlights and scrolls to the row for a playback position, using lyricActive and
     * followLyricsAfter as state. Small factory methods build styled labels, chips, icon buttons
     * and covers, and TrackRow reuses these for list rows.
     */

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
        if (tab == SEARCH) switchTo(HOME);
        else if (tab == HOME && playlists.size() > 1) switchTo(LIBRARY);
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
        TextView view = label(value, 13, WHITE, true);
        view.setBackground(ripple(PANEL, 8));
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
        button.setBackground(ripple(background, background == GREEN || background == WHITE ? size / 2 : 8));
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
        view.setBackground(shape(BLACK, 5));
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
                shape(color, radius), shape(WHITE, radius));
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
            setPadding(dp(kind == SONG ? 4 : 16), 0, dp(kind == SONG ? 3 : 11), 0);
            setLayoutParams(new AbsListView.LayoutParams(-1, dp(kind == LIBRARY ? 78 : kind == SONG ? 70 : 67)));
            setBackground(ripple(BG, 8));
            image = cover();
            addView(image, new LinearLayout.LayoutParams(dp(kind == LIBRARY ? 58 : 53), dp(kind == LIBRARY ? 58 : 53)));
            LinearLayout text = column();
            text.setPadding(dp(12), 0, dp(6), 0);
            text.setGravity(Gravity.CENTER_VERTICAL);
            title = label("", 16, WHITE, kind != HOME);
            subtitle = label("", 13, SUB, false);
            text.addView(title);
            LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(-1, -2);
            subParams.topMargin = dp(4);
            text.addView(subtitle, subParams);
            addView(text, new LinearLayout.LayoutParams(0, -1, 1));
            // The button starts with an empty action; bind sets the real one.
            action = icon(kind == LIBRARY ? "right" : kind == SONG ? "plus" : "more", kind == LIBRARY ? "Открыть плейлист" : kind == SONG ? "Добавить в плейлист" : "Действия с треком", kind == SONG ? GREEN : SUB, 48, 21, 0, () -> {});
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

    /*
     * Supplies the activity's list adapters and reusable row views for search results, playlists
     * and tracks, lyrics, and search history. Each adapter reads activity fields such as playlists,
     * tracks, ready, targetLoading and lyricActive when it binds a row. Row clicks call back into
     * activity methods such as playTracks, openPlaylist, reopenQuery and updateSearchRows. Every
     * getView reuses the recycled view only when it is the expected row class, and otherwise builds
     * a new one, so rows of different kinds never share a view. Labels, shapes and ripples come
     * from activity helpers, so the rows depend on the activity instance.
     */

    // Row kinds: 0 hint, 1 track, 2 note, 3 action, 4 recording without audio, 5 Audio.com track.
    private final class SearchRows extends BaseAdapter {
        private List<SearchLine> entries = Collections.emptyList();

        /**
         * Swaps in the whole list and always notifies, even when the new list equals the old one.
         */
        void replace(List<SearchLine> replacement) {
            entries = replacement;
            notifyDataSetChanged();
        }

        @Override public int getCount() { return entries.size(); }
        /**
         * Returns the row's payload, not the SearchLine, so callers cast by kind.
         */
        @Override public Object getItem(int position) { return entries.get(position).content(); }
        @Override public long getItemId(int position) { return position; }
        /**
         * Must stay at six, because getItemViewType returns kinds 0 through 5 directly.
         */
        @Override public int getViewTypeCount() { return 6; }
        @Override public int getItemViewType(int position) { return entries.get(position).kind(); }
        @Override public boolean areAllItemsEnabled() { return false; }

        /**
         * Notes (kind 2) are never enabled, and actions (kind 3) are enabled only when available.
         * For example, an action with available false is disabled, while hint, track, recording
         * and Audio.com rows are always enabled.
         */
        @Override public boolean isEnabled(int position) {
            int type = getItemViewType(position);
            return type != NOTICE && (type != ACTION || ((SearchAction) getItem(position)).available());
        }

        @Override public View getView(int position, View convert, ViewGroup parent) {
            Object item = getItem(position);
            switch (getItemViewType(position)) {
                case HINT:
                    SearchHintRow hint = convert instanceof SearchHintRow ? (SearchHintRow) convert : new SearchHintRow();
                    hint.bind((Catalog.Hint) item);
                    return hint;
                case SONG:
                    // Search tracks and Audio.com results both use TrackRow(SONG), so a recycled
                    // TrackRow of either kind can serve the other.
                    TrackRow row = convert instanceof TrackRow ? (TrackRow) convert : new TrackRow(SONG);
                    Library.Track track = (Library.Track) item;
                    row.bind(track.title(), track.artist(), track.cover(), () -> {
                        rememberTrack(track);
                        playTracks(Collections.singletonList(track), 0, false);
                    }, () -> chooseSearchPlaylist(track));
                    // The add-to-playlist button works only when the player is ready, no target is
                    // loading and at least one playlist exists.
                    row.action.setEnabled(ready && !targetLoading && !playlists.isEmpty());
                    return row;
                case LYRIC_MATCH:
                    SearchHintRow lyric = convert instanceof SearchHintRow ? (SearchHintRow) convert : new SearchHintRow();
                    lyric.bindLyrics((Catalog.Recording) item);
                    return lyric;
                case AUDIO_COM_SONG:
                    TrackRow catalog = convert instanceof TrackRow ? (TrackRow) convert : new TrackRow(SONG);
                    Library.Track result = (Library.Track) item;
                    // Audio.com results get a marked subtitle. They have a no-op secondary action,
                    // and their action button is hidden, which leaves only playback.
                    catalog.bind(result.title(), result.artist() + "  ·  " + AudioComCatalog.PROVIDER, result.cover(), () -> {
                        rememberActiveSearch();
                        playTracks(Collections.singletonList(result), 0, false);
                    }, () -> {});
                    catalog.action.setVisibility(View.GONE);
                    return catalog;
                // Handles kinds 2 (notes) and 3 (actions) as plain text rows. Recycled views get
                // their layout, padding, text and listener set again here.
                default:
                    int type = getItemViewType(position);
                    TextView text = convert instanceof TextView ? (TextView) convert
                            : label("", 14, type == NOTICE ? SUB : 0xFFBCE7CD, type != NOTICE);
                    // Action rows are 48dp tall and notes are 46dp.
                    text.setLayoutParams(new AbsListView.LayoutParams(-1, dp(type == ACTION ? 48 : 46)));
                    text.setPadding(dp(4), 0, dp(4), 0);
                    if (type == ACTION) {
                        SearchAction action = (SearchAction) item;
                        text.setText(action.title());
                        text.setGravity(Gravity.CENTER_VERTICAL);
                        text.setBackground(ripple(0, 8));
                        text.setEnabled(action.available());
                        // Clears the listener when the action is unavailable, so a recycled view
                        // cannot run an earlier action.
                        text.setOnClickListener(action.available() ? view -> action.action().run() : null);
                    } else {
                        text.setText((String) item);
                        if (type == NOTICE) {
                            // Only notes wrap, up to two lines.
                            text.setSingleLine(false);
                            text.setMaxLines(2);
                        }
                    }
                    return text;
            }
        }
    }

    /**
     * Pairs a row kind with its payload: a Hint for 0, a Track for 1 and 5, a String for 2, a
     * SearchAction for 3 and a Recording for 4.
     */
    private static final record SearchLine(int kind, Object content) {}

    /**
     * Serves both query hints (kind 0) and recordings without audio (kind 4). A glyph box, two
     * text lines and an arrow sit in a 48dp row.
     */
    private final class SearchHintRow extends LinearLayout {
        private final ImageView glyph;
        private final TextView title;
        private final TextView subtitle;

        SearchHintRow() {
            super(MainActivity.this);
            setGravity(Gravity.CENTER_VERTICAL);
            setPadding(dp(4), 0, dp(11), 0);
            setLayoutParams(new AbsListView.LayoutParams(-1, dp(48)));
            setBackground(ripple(BG, 8));
            glyph = new ImageView(MainActivity.this);
            glyph.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            glyph.setBackground(shape(0xFF222C27, 8));
            addView(glyph, new LayoutParams(dp(34), dp(34)));
            LinearLayout texts = column();
            texts.setGravity(Gravity.CENTER_VERTICAL);
            texts.setPadding(dp(12), 0, dp(8), 0);
            title = label("", 15, WHITE, true);
            subtitle = label("", 12, SUB, false);
            texts.addView(title, new LayoutParams(-1, dp(20)));
            texts.addView(subtitle, new LayoutParams(-1, dp(17)));
            addView(texts, new LayoutParams(0, -1, 1f));
            ImageView arrow = new ImageView(MainActivity.this);
            arrow.setImageDrawable(new Glyph("arrow-up-right", SUB, dp(17)));
            arrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(arrow, new LayoutParams(dp(25), dp(25)));
        }

        void bind(Catalog.Hint hint) {
            // Correction hints show the search glyph, and other hints show the music glyph.
            glyph.setImageDrawable(new Glyph(hint.correction() ? "search" : "music",
                    0xFFA6CBB6, dp(17)));
            title.setText(hint.title());
            subtitle.setText(hint.subtitle());
            // Reopens the hint's query, collapses hints, jumps to the top of the list and rebuilds
            // the search rows, in that order.
            setOnClickListener(view -> {
                reopenQuery(hint.query());
                collapseHints = true;
                if (list != null) list.setSelection(0);
                updateSearchRows();
            });
        }

        void bindLyrics(Catalog.Recording recording) {
            glyph.setImageDrawable(new Glyph("lyrics", 0xFFA6CBB6, dp(17)));
            title.setText(recording.title());
            // The subtitle marks the recording as having no audio before the artist name.
            subtitle.setText("Нет аудио  ·  " + recording.artist());
            // Tapping opens the catalog lyrics instead of playing anything.
            setOnClickListener(view -> openCatalogLyrics(recording));
        }
    }

    /**
     * The available flag controls both the enabled state and whether the action's Runnable is
     * wired to a click.
     */
    private static final record SearchAction(String title, Runnable action, boolean available) {}

    /**
     * Type 2 lists playlists, and any other type lists the current tracks. The type is also passed
     * to TrackRow.
     */
    private final class Rows extends BaseAdapter {
        private final int type;

        Rows(int type) { this.type = type; }

        @Override public int getCount() { return (type == LIBRARY ? playlists : tracks).size(); }
        @Override public Object getItem(int position) { return (type == LIBRARY ? playlists : tracks).get(position); }
        /**
         * Playlists use their id. Tracks use their id when it is positive, otherwise the hash of
         * their source, so a track with id 0 is keyed by its source. These ids back hasStableIds.
         */
        @Override public long getItemId(int position) {
            Object item = getItem(position);
            if (item instanceof Library.Playlist) return ((Library.Playlist) item).id();
            Library.Track track = (Library.Track) item;
            return track.id() > 0 ? track.id() : track.source().hashCode();
        }
        @Override public boolean hasStableIds() { return true; }

        @Override public View getView(int position, View convert, ViewGroup parent) {
            TrackRow row = convert instanceof TrackRow ? (TrackRow) convert : new TrackRow(type);
            Object item = getItem(position);
            if (item instanceof Library.Playlist) {
                Library.Playlist value = (Library.Playlist) item;
                // A playlist row opens the playlist from both its main click and its secondary
                // action.
                row.bind(value.name(), countText(value.count()), value.cover(),
                        () -> openPlaylist(value), () -> openPlaylist(value));
            } else {
                Library.Track value = (Library.Track) item;
                // Appends a downloaded marker when offlineAudio has a saved copy for the track's
                // source. Tapping plays the whole track list starting at this position.
                row.bind(value.title(), value.artist() +
                                (offlineAudio.saved(value.source()) == null ? "" : "  ·  Скачано"),
                        value.cover(), () -> playTracks(tracks, position, false), () -> trackMenu(value));
            }
            return row;
        }
    }

    private final class LyricRows extends BaseAdapter {
        private LyricLines.Sheet sheet;

        /**
         * A null sheet means zero rows, so getItem and getView, which use the sheet directly, are
         * never called without one.
         */
        @Override public int getCount() { return sheet == null ? 0 : sheet.lines().size(); }
        @Override public Object getItem(int position) { return sheet.lines().get(position); }
        @Override public long getItemId(int position) { return position; }

        /**
         * In synced sheets, inactive lines are dimmed and the active line is bright and activated.
         * In unsynced sheets every line is bright, and a line is activated only if its position
         * equals lyricActive.
         */
        void emphasis(TextView text, int position) {
            text.setTextColor(sheet.synced() && position != lyricActive ? 0xFF8EAA9C : WHITE);
            text.setActivated(position == lyricActive);
        }

        @Override public View getView(int position, View convert, ViewGroup parent) {
            TextView text = convert instanceof TextView ? (TextView) convert : new TextView(MainActivity.this);
            LyricLines.Line line = sheet.lines().get(position);
            text.setText(line.text());
            text.setTextSize(24);
            text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            text.setPadding(dp(3), dp(9), dp(5), dp(9));
            emphasis(text, position);
            // Only synced lines seek. A tap resets followLyricsAfter and seeks the player through
            // media() to the line's start time.
            text.setOnClickListener(sheet.synced() ? view -> {
                followLyricsAfter = 0;
                media(() -> player.seekTo(line.millis()));
            } : null);
            // Clickability is set on every bind, so a recycled view cannot stay clickable after
            // switching to an unsynced sheet.
            text.setClickable(sheet.synced());
            return text;
        }
    }

    /**
     * Shows one history entry. A glyph lies under a cover image in a clipped frame, with title and
     * subtitle lines and a remove button.
     */
    private final class HistoryCell extends LinearLayout {
        private final ImageView symbol;
        private final ImageView image;
        private final TextView title;
        private final TextView subtitle;
        private final ImageButton remove;

        HistoryCell() {
            super(MainActivity.this);
            setGravity(Gravity.CENTER_VERTICAL);
            setLayoutParams(new AbsListView.LayoutParams(-1, dp(68)));
            setBackground(ripple(BG, 8));
            FrameLayout icon = new FrameLayout(MainActivity.this);
            icon.setBackground(shape(0xFF222A25, 8));
            icon.setClipToOutline(true);
            addView(icon, new LayoutParams(dp(48), dp(48)));
            symbol = new ImageView(MainActivity.this);
            symbol.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.addView(symbol, new FrameLayout.LayoutParams(-1, -1));
            image = cover();
            // A transparent image background lets the glyph beneath show through when no cover is
            // drawn.
            image.setBackgroundColor(0x00000000);
            icon.addView(image, new FrameLayout.LayoutParams(-1, -1));
            LinearLayout texts = column();
            texts.setGravity(Gravity.CENTER_VERTICAL);
            texts.setPadding(dp(12), 0, dp(5), 0);
            title = label("", 16, WHITE, true);
            subtitle = label("", 13, SUB, false);
            texts.addView(title, new LayoutParams(-1, dp(25)));
            texts.addView(subtitle, new LayoutParams(-1, dp(19)));
            addView(texts, new LayoutParams(0, -1, 1f));
            // The remove button starts with a no-op action, and bind replaces its click listener.
            remove = icon("close", "Удалить из истории", SUB, 48, 17, 0, () -> {});
            addView(remove);
        }

        void bind(SearchHistory.Entry entry) {
            Library.Track track = entry.track();
            // Entries without a track are plain queries: they show the query text and a query
            // subtitle.
            String text = track == null ? entry.query() : track.title();
            title.setText(text);
            subtitle.setText(track == null ? "Запрос" : track.artist());
            symbol.setImageDrawable(new Glyph(track == null ? "history" : "music",
                    0xFFA3C5AF, dp(22)));
            // Query entries pass an empty cover to artwork.bind, while track entries pass their
            // cover.
            artwork.bind(image, track == null ? "" : track.cover(), 160);
            remove.setContentDescription("Удалить из истории: " + text);
            remove.setOnClickListener(view -> {
                // Removes the entry and then rebuilds the search rows, so the list reflects the
                // removal.
                searchHistory.remove(entry);
                updateSearchRows();
            });
            setOnClickListener(view -> {
                // A query entry reopens its query. A track entry is remembered again, the rows are
                // refreshed, and the track is played alone.
                if (track == null) {
                    reopenQuery(entry.query());
                } else {
                    searchHistory.remember(entry);
                    updateSearchRows();
                    playTracks(Collections.singletonList(track), 0, false);
                }
            });
        }
    }

}
