/*
 * Runs the search screen of an activity: each query change goes through queueSearch, which cancels
 * work still in flight, bumps a generation counter and, after a 400 ms debounce, starts a local
 * library scan, an audioComCatalog search and a streaming catalog search in parallel. Each
 * background result comes back through deliver and is applied only if the generation it captured
 * still equals searchGeneration, so results of superseded queries are dropped. updateSearchRows
 * merges the local, catalog and audioComCatalog results into one row list, or shows search history
 * when the query is empty. The first lyric match of a catalog result is loaded ahead of time after
 * a further 650 ms delay.
 */
package org.melsavel.melsavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class MainActivity extends Activity {
    private final AudioComCatalog audioComCatalog = new AudioComCatalog();

    /**
     * Reset to an empty list by every queueSearch and replaced whole when a matching-generation
     * audioComCatalog search finds anything.
     */
    private List<Library.Track> audioComResults = Collections.emptyList();

    /**
     * Main-looper handler that holds the search debounce and the lyric warmup delay, so both can
     * be removed before they fire.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * A single thread, so only one local library scan runs at a time and a queued scan can still
     * be cancelled before it starts.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * Shared by the catalog search, load-more and the audioComCatalog search, so at most two of
     * them run at once and the third waits in the queue.
     */
    private final ExecutorService searchWorkers = Executors.newFixedThreadPool(2);

    /**
     * One thread runs both the lyric dialog loads and the warmups, so a warmup already running
     * delays a dialog load that is queued behind it.
     */
    private final ExecutorService lyricWorker = Executors.newSingleThreadExecutor();

    private final Catalog catalog = new Catalog();

    private final List<Library.Playlist> playlists = new ArrayList<>();

    /**
     * Tracks that updateSearchRows leaves out of the online candidates; empty until it is
     * replaced.
     */
    private Catalog.PlaylistIndex targetTracks = new Catalog.PlaylistIndex(Collections.emptyList());

    private Library library;

    private Lyrics lyrics;

    private ListView list;

    private boolean ready;

    private SearchRows searchRows;

    private ImageButton queryClear;

    private ProgressBar searchProgress;

    private EditText input;

    private String query = "";

    private String searchError = "";

    private boolean searchBusy;

    private boolean loadingMore;

    /**
     * Incremented only by queueSearch; every async callback compares its captured value with this
     * one. loadMoreSearch captures the value without incrementing it, so a newly typed query drops
     * a page that is still loading.
     */
    private int searchGeneration;

    private boolean showSearchAlternatives;

    private boolean collapseHints;

    /**
     * Non-null only while a debounced search is waiting to start; reopenQuery uses this to start
     * it at once.
     */
    private Runnable searchDelay;

    /**
     * The latest partial or final catalog result for the current generation; null until the first
     * one arrives.
     */
    private Catalog.Result rawSearch;

    private List<Library.Track> localSearch = Collections.emptyList();

    private SearchHistory searchHistory;

    private LinearLayout searchHistoryBar;

    private HistoryRows historyRows;

    private Runnable searchLyricDelay;

    private Future<?> searchLyricFuture;

    private Future<?> searchFuture;

    private Future<?> audioComFuture;

    private Future<?> localSearchFuture;

    private Future<?> lyricFuture;

    private int tab;

    private boolean targetLoading;

    private boolean visible;

    private boolean destroyed;

    private boolean lyricPicking;

    private final class HistoryRows extends BaseAdapter {
        private List<SearchHistory.Entry> items = Collections.emptyList();

        void replace(List<SearchHistory.Entry> value) {
            // updateSearchRows calls this on every refresh, so an equal list skips
            // notifyDataSetChanged and the list is not redrawn.
            if (items.equals(value)) return;
            items = value;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is derived from the entry key's hash, so two keys with the same hash get the
            // same id.
            return items.get(position).key().hashCode();
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // A recycled view is reused only if it is already a HistoryCell; any other view is
            // replaced by a new cell.
            if (!(v instanceof HistoryCell)) v = new HistoryCell();
            ((HistoryCell) v).bind(items.get(position));
            return v;
        }

    }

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
        for (Library.Track track : localSearch) rows.add(new SearchLine(1, track));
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
        for (Library.Track track : exact) rows.add(new SearchLine(1, track));
        // Only local and exact tracks are put in rendered, so an audioComCatalog track is skipped
        // only if it repeats one of them, not if it repeats a related track.
        Catalog.PlaylistIndex rendered = new Catalog.PlaylistIndex(localSearch);
        for (Library.Track track : exact) rendered.include(track);
        for (Library.Track track : audioComResults) {
            if (rendered.contains(track)) continue;
            rows.add(new SearchLine(5, track));
            rendered.include(track);
        }

        boolean onlineExact = !exact.isEmpty();
        boolean hasLocal = onlineExact || !localSearch.isEmpty();
        // The recording row appears only after the search has finished, and only when neither a
        // local nor an online track already matched it.
        if (!searchBusy && catalog != null && !localExact && !onlineExact) {
            rows.add(new SearchLine(4, catalog));
        }
        boolean canLoadMore = result != null && result.hasMore();
        if (!searchBusy && (!related.isEmpty() || canLoadMore)) {
            if (!related.isEmpty()) {
                rows.add(new SearchLine(3, new SearchAction(
                        showSearchAlternatives ? "Скрыть другие записи" : "Другие записи",
                        () -> { showSearchAlternatives = !showSearchAlternatives; updateSearchRows(); },
                        true)));
                if (showSearchAlternatives) {
                    for (Library.Track track : related) rows.add(new SearchLine(1, track));
                }
            }
            // Example: with more pages, no related tracks and no recording, the load-more row is
            // shown. With a recording and no related tracks, it is not shown until the
            // alternatives are expanded.
            if (canLoadMore && (showSearchAlternatives || related.isEmpty() && catalog == null)) {
                rows.add(new SearchLine(3, new SearchAction("Показать ещё", this::loadMoreSearch, !loadingMore)));
            }
        }
        // Hints appear only when nothing local, online or from audioComCatalog was found and
        // collapseHints is off; only the first hint is shown.
        if (!hasLocal && audioComResults.isEmpty() && catalog == null && !collapseHints) {
            List<Catalog.Hint> hints = searchHints(result);
            if (!hints.isEmpty()) rows.add(new SearchLine(0, hints.get(0)));
        }
        if (!searchBusy && query.trim().length() >= 2) {
            // A stored error, or a result that reports its stream unavailable, shows a retry row
            // that runs queueSearch again. The not-found text appears only when a result exists
            // and no other row was added.
            boolean serviceFailure = !searchError.isEmpty() || result != null && !result.streamAvailable();
            if (serviceFailure) {
                rows.add(new SearchLine(3, new SearchAction(
                        "Повторить поиск", this::queueSearch, true)));
            } else if (rows.isEmpty() && result != null) {
                rows.add(new SearchLine(2, "Запись не найдена"));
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
            if (request != searchGeneration || tab != 1 || !visible) return;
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

}
