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
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import com.google.common.util.concurrent.ListenableFuture;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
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
    private List<Library.Track> audioComResults = Collections.emptyList();
    private Future<?> audioComFuture;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so library reads and writes queued here run one at a time and in submission
     * order, including the final close in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ExecutorService searchWorkers = Executors.newFixedThreadPool(2);
    private final ExecutorService lyricWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService recognitionWorker = Executors.newSingleThreadExecutor();
    private final ExecutorService playlistWorker = Executors.newSingleThreadExecutor();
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
    private Library.Track lastTrack;
    private long playlistId, targetId, importTarget;
    private boolean targetLoading;

    private List<Library.Track> tracks = Collections.emptyList();
    private Catalog.PlaylistIndex targetTracks = new Catalog.PlaylistIndex(Collections.emptyList());
    private int tab = HOME, libScrollY, playlistScrollY;
    private int libScroll, playlistScroll;
    /**
     * Bumped by each reload(); a background result applies only if its captured mark still equals
     * this value.
     */
    private int refreshGeneration;
    private String query = "";
    private String searchError = "";
    private String sharedImport = "";
    private long followLyricsAfter;
    private Future<?> searchFuture;
    private Runnable searchDelay;
    private int searchGeneration;
    private boolean searchBusy;
    private boolean loadingMore;
    private Catalog.Result rawSearch;
    private List<Library.Track> localSearch = Collections.emptyList();
    private EditText input;
    private ImageButton queryClear;
    private ProgressBar searchProgress;
    private SearchRows searchRows;
    private Rows rows;
    private HistoryRows historyRows;
    private LinearLayout searchHistoryBar;

    private SharedPreferences autoLyricsAttempts;

    private SearchHistory searchHistory;
    private FrameLayout page;
    private LinearLayout mini, nav, shell;

    private ListView lyricList;
    private TextView lyricTitle, lyricArtist, lyricHint, lyricRecognize, lyricLookup, lyricLanguage;
    private ImageButton lyricPlay;
    private Lyrics lyrics;
    private RecognitionClient recognition;
    private Future<?> lyricFuture;
    private AlertDialog playlistProgress, offlineProgress;
    private Future<?> playlistJob;
    private Future<?> localSearchFuture;
    private Lyrics.Result lyricResult;
    private Lyrics.Song lyricSong, attachingLyrics;
    private Dialog lyricDialog;
    private LyricRows lyricRows;
    private Runnable searchLyricDelay, autoRecognitionDelay;
    private Future<?> searchLyricFuture;
    private String recognizingId;
    private String recognitionStatus;
    private boolean lyricTrackIsLocal;
    private boolean lyricPicking;
    private boolean collapseHints;
    private int lyricGeneration, lyricActive = -1;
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

}
