/*
 * Shows and manages lyrics for the current song in a full-screen dialog. All slow work (loading,
 * prefetching, catalog search, selection and rejection) runs as tasks on one single-thread worker.
 * Each task hands its outcome to a callback passed to deliver, and that callback drops it if the
 * generation, the song or the open lyric view has changed. The shared state is lyricFuture,
 * lyricGeneration, lyricResult and lyricPicking: loads replace lyricResult, cancelLyricsLoad bumps
 * the generation to fence stale results, and lyricPicking blocks a second manual search. Views
 * built by openLyrics are cleared on dismiss so a later call can build them again.
 */
package org.melsavel.melsavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class MainActivity extends Activity {
    /**
     * Request code sent with the document picker intent so the returned result can be matched to a
     * lyrics-file attach.
     */
    private static final int REQUEST_LYRICS_FILE = 53;

    private Library library;
    private Rows rows;
    /**
     * Uptime deadline in milliseconds, set five seconds past the moment the user starts dragging
     * the lyric list.
     */
    private long followLyricsAfter;
    private SharedPreferences prefs;
    private boolean destroyed;
    private String query = "";

    private Lyrics lyrics;

    /**
     * One worker thread, so a prefetch, a load, a search and a rejection never run at the same
     * time; each queued task waits for the ones before it.
     */
    private final ExecutorService lyricWorker = Executors.newSingleThreadExecutor();
    /**
     * Non-null only while a load started by loadLyrics is pending or queued; prefetching, opening
     * the screen and the reload option check it to avoid starting a second load.
     */
    private Future<?> lyricFuture;
    /**
     * Incremented by every load and every cancel; a delivered load result is applied only while it
     * still matches the value captured when that load was requested.
     */
    private int lyricGeneration;
    private Lyrics.Song lyricSong;
    /**
     * Song the user chose to attach a lyrics file to; set before the picker starts and reset when
     * the picker cannot start.
     */
    private Lyrics.Song attachingLyrics;
    private RecognitionClient recognition;
    private Lyrics.Result lyricResult;
    private Dialog lyricDialog;
    private TextView lyricTitle;
    private TextView lyricArtist;
    private TextView lyricHint;
    private TextView lyricLookup;
    private TextView lyricRecognize;
    private TextView lyricLanguage;
    private ListView lyricList;
    private LyricRows lyricRows;
    private ImageButton lyricPlay;
    private boolean ready;
    /**
     * True from queuing a prefetch until its finally block delivers false, so at most one prefetch
     * is queued at a time.
     */
    private boolean pendingLyricsWarmup;
    private boolean lyricTrackIsLocal;
    /**
     * True while a manual catalog search runs; both search entry points return early while it is
     * set.
     */
    private boolean lyricPicking;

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
                0xFFF5F7F5, 48, 23, 0, dialog::dismiss));
        TextView screenTitle = label("\u0422\u0435\u043a\u0441\u0442 \u043f\u0435\u0441\u043d\u0438", 18, 0xFFF5F7F5, true);
        screenTitle.setGravity(Gravity.CENTER);
        top.addView(screenTitle, new LinearLayout.LayoutParams(0, dp(56), 1));
        top.addView(icon("more", "\u0414\u0435\u0439\u0441\u0442\u0432\u0438\u044f \u0441 \u0442\u0435\u043a\u0441\u0442\u043e\u043c",
                0xFFF5F7F5, 48, 23, 0, this::lyricsOptions));
        panel.addView(top);
        lyricTitle = label("", 23, 0xFFF5F7F5, true);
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
        lyricPlay = icon("play", "\u0412\u043e\u0441\u043f\u0440\u043e\u0438\u0437\u0432\u0435\u0441\u0442\u0438", Color.BLACK, 48, 23, 0xFFF5F7F5, this::toggle);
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
        choices.add(prefs.getBoolean("auto_lyrics_consent", false)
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
                            startActivityForResult(pickLyrics, REQUEST_LYRICS_FILE);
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
}
