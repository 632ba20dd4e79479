/*
 * Builds the whole interface in code: a page frame whose content is swapped between three tabs
 * (playlist home, search, library), a bottom navigation bar rebuilt on every switch, and a mini
 * player card kept in the shell. switchTo saves the scroll offset of the tab being left, hides the
 * keyboard and cancels search lyric warmup when leaving search, then showTab clears the per-tab
 * view references and rebuilds both the navigation and the page. Each page builder puts its view
 * into page and sets list, so rememberScroll always reads the list of the tab on screen. The
 * search text lives in query, so a rebuilt search tab shows it again, and each edit hands off to
 * queueSearch.
 */
package org.melsavel.melsavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.Collections;
import java.util.List;

public final class MainActivity extends Activity {
    private FrameLayout page;
    private LinearLayout shell;
    private LinearLayout nav;
    private LinearLayout mini;
    private ImageView miniCover;
    private TextView miniTitle;
    private TextView miniArtist;
    private ImageButton miniPlay;
    private ImageButton miniRepeat;
    private ProgressBar miniProgress;
    private ListView list;
    /**
     * Adapters for the current page; showTab nulls them and only the builder of the shown tab sets
     * them again.
     */
    private Rows rows;
    private SearchRows searchRows;
    private HistoryRows historyRows;
    private EditText input;
    private ImageButton queryClear;
    private LinearLayout searchHistoryBar;
    private ProgressBar searchProgress;
    /**
     * Pending search posted on ui; the keyboard search action removes it and runs it at once
     * instead of waiting.
     */
    private Runnable searchDelay;
    private boolean searchBusy;
    private Catalog.Result rawSearch;
    private SearchHistory searchHistory;
    private boolean ready;
    /**
     * Main-thread handler, so everything posted through it may touch views.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Artwork artwork = new Artwork();
    /**
     * Tab index matching showTab: 1 builds search, 2 builds the library, and any other value
     * builds the playlist home.
     */
    private int tab = 0;
    /**
     * Playlist shown on the home tab via findPlaylist, and the target passed to pick from the
     * library actions.
     */
    private long playlistId;
    /**
     * Scroll state as first visible adapter position plus the pixel top of the first child,
     * replayed with setSelectionFromTop; for example 5 and -30 means row 5 sits 30px above the
     * list top.
     */
    private int playlistScroll;
    private int playlistScrollY;
    private int libScroll;
    private int libScrollY;
    /**
     * Kept outside the view so rebuilding the search tab can put the same text back.
     */
    private String query = "";
    /**
     * Reset to false on every edit of the search text.
     */
    private boolean collapseHints;
    /**
     * Track list that the home tab's shuffle and play buttons start playback from, always starting
     * at index 0.
     */
    private List<Library.Track> tracks = Collections.emptyList();

    /**
     * List adapter over search history entries, rendered by HistoryCell views.
     */
    private final class HistoryRows extends BaseAdapter {
        private List<SearchHistory.Entry> items = Collections.emptyList();

        void replace(List<SearchHistory.Entry> next) {
            // Equal lists skip notifyDataSetChanged, so rebuilding rows with unchanged history
            // causes no redraw.
            if (items.equals(next)) return;
            items = next;
            notifyDataSetChanged();
        }

        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        /**
         * Row id is the hash of the entry key, so two keys with the same hash get the same id.
         */
        @Override public long getItemId(int position) { return items.get(position).key().hashCode(); }

        @Override public View getView(int position, View view, ViewGroup parent) {
            // A recycled view is reused only if it is already a HistoryCell; anything else gets a
            // new cell.
            HistoryCell cell = view instanceof HistoryCell ? (HistoryCell) view : new HistoryCell();
            cell.bind(items.get(position));
            return cell;
        }
    }

    /**
     * Builds the mini player card once into shell, with an open area, repeat and play buttons and
     * a thin progress bar; it starts hidden.
     */
    private void buildMini() {
        mini = column();
        mini.setBackground(shape(0xFF20352B, 8));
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
        miniTitle = label("Ничего не играет", 15, 0xFFF5F7F5, true);
        miniArtist = label("", 13, 0xFFBDC7CB, false);
        text.addView(miniTitle);
        text.addView(miniArtist);
        miniRepeat = icon("repeat", "Повтор трека", 0xFFF5F7F5, 44, 22, 0, this::repeat);
        miniPlay = icon("play", "Воспроизвести", 0xFFF5F7F5, 48, 25, 0, this::toggle);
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
        if (tab == nextTab && nextTab != 0) return;
        // Must run before tab changes, because rememberScroll decides what to save from the
        // current tab.
        rememberScroll();
        if (tab == 1 && nextTab != 1) {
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
        if (tab == 0) {
            playlistScroll = list.getFirstVisiblePosition();
            // On home the header is adapter position 0, so the saved position counts it as a row.
            playlistScrollY = list.getChildAt(0).getTop();
        }
        if (tab == 2) {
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
        if (tab == 1) buildSearch();
        else if (tab == 2) buildLibrary();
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
            int color = tab == i ? 0xFFF5F7F5 : 0xFFB0B8B1;
            LinearLayout item = column();
            item.setGravity(Gravity.CENTER);
            item.setBackground(ripple(0xFF101210, 6));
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
            replacePage(message(ready ? "Нет плейлистов" : "Загружаю медиатеку…", 0xFFB0B8B1, 15));
            return;
        }
        ListView home = makeList();
        LinearLayout top = column();
        top.setPadding(dp(16), dp(4), dp(16), dp(12));
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0xFF202B2A, 0xFF101210}));
        LinearLayout header = row();
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(icon("back", "Открыть медиатеку", 0xFFF5F7F5, 44, 23, 0, () -> switchTo(2)));
        TextView headerTitle = label("Плейлист", 14, 0xFFB0B8B1, true);
        headerTitle.setGravity(Gravity.CENTER);
        header.addView(headerTitle, new LinearLayout.LayoutParams(0, dp(48), 1));
        header.addView(icon("plus", "Создать плейлист", 0xFFF5F7F5, 44, 22, 0, this::createPlaylist));
        top.addView(header);
        LinearLayout info = row();
        info.setGravity(Gravity.CENTER_VERTICAL);
        ImageView art = cover();
        info.addView(art, new LinearLayout.LayoutParams(dp(92), dp(92)));
        artwork.bind(art, current.cover(), 256);
        LinearLayout meta = column();
        meta.setGravity(Gravity.CENTER_VERTICAL);
        meta.setPadding(dp(14), 0, 0, 0);
        TextView name = label(current.name(), 27, 0xFFF5F7F5, true);
        name.setSingleLine(false);
        name.setMaxLines(2);
        meta.addView(name);
        meta.addView(label(countText(current.count()), 14, 0xFFB0B8B1, false));
        info.addView(meta, new LinearLayout.LayoutParams(0, -1, 1));
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(-1, dp(108));
        infoParams.topMargin = dp(6);
        top.addView(info, infoParams);
        LinearLayout tools = row();
        tools.setGravity(Gravity.CENTER_VERTICAL);
        tools.addView(chip("Добавить", () -> pick(false, current.id())));
        tools.addView(chip("ZIP", () -> pick(true, current.id())));
        tools.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        tools.addView(icon("download", "Офлайн-плейлист", 0xFFF5F7F5, 44, 22, 0, this::offlinePlaylistMenu));
        // Shuffle and play both start from index 0 of tracks, differing only in the shuffle flag.
        tools.addView(icon("shuffle", "Перемешать", 0xFFF5F7F5, 44, 23, 0, () -> playTracks(tracks, 0, true)));
        tools.addView(icon("play", "Воспроизвести плейлист", 0xFF000000, 48, 25, 0xFF1ED760, () -> playTracks(tracks, 0, false)));
        top.addView(tools, new LinearLayout.LayoutParams(-1, dp(66)));
        top.addView(label("Треки", 19, 0xFFF5F7F5, true), new LinearLayout.LayoutParams(-1, dp(31)));
        if (current.count() == 0) top.addView(label("В этом плейлисте пока нет треков", 14, 0xFFB0B8B1, false));
        // Adding the header as a non-selectable list header makes it scroll together with the
        // track rows.
        home.addHeaderView(top, null, false);
        home.setAdapter(rows = new Rows(0));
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
        head.addView(label("Медиатека", 30, 0xFFF5F7F5, true), new LinearLayout.LayoutParams(0, dp(62), 1));
        head.addView(icon("plus", "Создать плейлист", 0xFFF5F7F5, 48, 25, 0xFF232823, this::createPlaylist));
        root.addView(head);
        LinearLayout actions = row();
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(dp(16), 0, dp(12), 0);
        actions.addView(libraryAction("music", "Добавить MP3", () -> pick(false, playlistId)));
        actions.addView(libraryAction("archive", "Импорт ZIP", () -> pick(true, playlistId)));
        root.addView(actions, new LinearLayout.LayoutParams(-1, dp(51)));
        TextView title = label("Плейлисты", 18, 0xFFF5F7F5, true);
        title.setPadding(dp(16), 0, 0, 0);
        root.addView(title, new LinearLayout.LayoutParams(-1, dp(40)));
        list = makeList();
        list.setAdapter(rows = new Rows(2));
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
        head.addView(label("Поиск", 28, 0xFFF5F7F5, true), new LinearLayout.LayoutParams(0, dp(56), 1));
        ImageButton urlImport = icon("archive", "Импорт по ссылке", 0xFFB0B8B1, 48, 21, 0, this::openPlaylistImport);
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
        leadingIcon.setImageDrawable(new Glyph("search", 0xFFB0B8B1, dp(21)));
        // Focus changes redraw the frame and tint the search glyph green while the input is
        // focused.
        input.setOnFocusChangeListener((view, focused) -> {
            field.setBackground(inputFrame(focused));
            leadingIcon.setImageDrawable(new Glyph("search", focused ? 0xFF1ED760 : 0xFFB0B8B1, dp(21)));
        });
        // Set before the watcher is attached, so putting back the saved query does not count as an
        // edit and does not call queueSearch.
        input.setText(query);
        field.addView(input, new LinearLayout.LayoutParams(0, -1, 1));
        queryClear = icon("close", "Очистить поиск", 0xFFB0B8B1, 48, 18, 0, () -> input.setText(""));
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
        searchHistoryBar.addView(label("Недавнее", 16, 0xFFF5F7F5, true), new LinearLayout.LayoutParams(0, dp(48), 1));
        // Clearing history needs confirmation; the rows are refreshed right after the history is
        // cleared.
        ImageButton clearHistory = icon("trash", "Очистить историю", 0xFFB0B8B1, 48, 18, 0, () ->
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
        searchProgress.setIndeterminateTintList(ColorStateList.valueOf(0xFF1ED760));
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
}
