/*
 * Supplies the activity's list adapters and reusable row views for search results, playlists and
 * tracks, lyrics, and search history. Each adapter reads activity fields such as playlists,
 * tracks, ready, targetLoading and lyricActive when it binds a row. Row clicks call back into
 * activity methods such as playTracks, openPlaylist, reopenQuery and updateSearchRows. Every
 * getView reuses the recycled view only when it is the expected row class, and otherwise builds a
 * new one, so rows of different kinds never share a view. Labels, shapes and ripples come from
 * activity helpers, so the rows depend on the activity instance.
 */
package org.melsavel.melsavel;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.media3.session.MediaController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MainActivity extends Activity {
    private ListView list;
    private final List<Library.Playlist> playlists = new ArrayList<>();
    /**
     * Starts as an immutable empty list, so a track adapter counts zero rows until a real list is
     * assigned.
     */
    private List<Library.Track> tracks = Collections.emptyList();
    private MediaController player;
    private boolean ready;
    /**
     * Together with ready, this gates the add-to-playlist button on search track rows.
     */
    private boolean targetLoading;
    /**
     * Holds -1 when no lyric line is highlighted; because adapter positions start at 0, no row
     * matches it.
     */
    private int lyricActive = -1;
    private boolean collapseHints;
    private String query = "";
    private OfflineAudio offlineAudio;
    private SearchHistory searchHistory;
    private final Artwork artwork = new Artwork();
    /**
     * A tap on a synced lyric line resets this to 0.
     */
    private long followLyricsAfter;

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
            return type != 2 && (type != 3 || ((SearchAction) getItem(position)).available());
        }

        @Override public View getView(int position, View convert, ViewGroup parent) {
            Object item = getItem(position);
            switch (getItemViewType(position)) {
                case 0:
                    SearchHintRow hint = convert instanceof SearchHintRow ? (SearchHintRow) convert : new SearchHintRow();
                    hint.bind((Catalog.Hint) item);
                    return hint;
                case 1:
                    // Search tracks and Audio.com results both use TrackRow(1), so a recycled
                    // TrackRow of either kind can serve the other.
                    TrackRow row = convert instanceof TrackRow ? (TrackRow) convert : new TrackRow(1);
                    Library.Track track = (Library.Track) item;
                    row.bind(track.title(), track.artist(), track.cover(), () -> {
                        rememberTrack(track);
                        playTracks(Collections.singletonList(track), 0, false);
                    }, () -> chooseSearchPlaylist(track));
                    // The add-to-playlist button works only when the player is ready, no target is
                    // loading and at least one playlist exists.
                    row.action.setEnabled(ready && !targetLoading && !playlists.isEmpty());
                    return row;
                case 4:
                    SearchHintRow lyric = convert instanceof SearchHintRow ? (SearchHintRow) convert : new SearchHintRow();
                    lyric.bindLyrics((Catalog.Recording) item);
                    return lyric;
                case 5:
                    TrackRow catalog = convert instanceof TrackRow ? (TrackRow) convert : new TrackRow(1);
                    Library.Track result = (Library.Track) item;
                    // Audio.com results get a marked subtitle. They have a no-op secondary action,
                    // and their action button is hidden, which leaves only playback.
                    catalog.bind(result.title(), result.artist() + "  ·  Audio.com", result.cover(), () -> {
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
                            : label("", 14, type == 2 ? -5195599 : -4397107, type != 2);
                    // Action rows are 48dp tall and notes are 46dp.
                    text.setLayoutParams(new AbsListView.LayoutParams(-1, dp(type == 3 ? 48 : 46)));
                    text.setPadding(dp(4), 0, dp(4), 0);
                    if (type == 3) {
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
                        if (type == 2) {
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
            setBackground(ripple(-15724016, 8));
            glyph = new ImageView(MainActivity.this);
            glyph.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            glyph.setBackground(shape(-14537689, 8));
            addView(glyph, new LayoutParams(dp(34), dp(34)));
            LinearLayout texts = column();
            texts.setGravity(Gravity.CENTER_VERTICAL);
            texts.setPadding(dp(12), 0, dp(8), 0);
            title = label("", 15, -657419, true);
            subtitle = label("", 12, -5195599, false);
            texts.addView(title, new LayoutParams(-1, dp(20)));
            texts.addView(subtitle, new LayoutParams(-1, dp(17)));
            addView(texts, new LayoutParams(0, -1, 1f));
            ImageView arrow = new ImageView(MainActivity.this);
            arrow.setImageDrawable(new Glyph("arrow-up-right", -5195599, dp(17)));
            arrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(arrow, new LayoutParams(dp(25), dp(25)));
        }

        void bind(Catalog.Hint hint) {
            // Correction hints show the search glyph, and other hints show the music glyph.
            glyph.setImageDrawable(new Glyph(hint.correction() ? "search" : "music",
                    -5846090, dp(17)));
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
            glyph.setImageDrawable(new Glyph("lyrics", -5846090, dp(17)));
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

        @Override public int getCount() { return (type == 2 ? playlists : tracks).size(); }
        @Override public Object getItem(int position) { return (type == 2 ? playlists : tracks).get(position); }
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
            text.setTextColor(sheet.synced() && position != lyricActive ? -7427428 : -657419);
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

    private final class HistoryRows extends BaseAdapter {
        private List<SearchHistory.Entry> items = Collections.emptyList();

        /**
         * Skips the notify when the new list equals the current one, which avoids needless
         * rebinding.
         */
        void replace(List<SearchHistory.Entry> replacement) {
            if (items.equals(replacement)) return;
            items = replacement;
            notifyDataSetChanged();
        }

        @Override public int getCount() { return items.size(); }
        @Override public Object getItem(int position) { return items.get(position); }
        /**
         * Row ids come from the entry key's hash.
         */
        @Override public long getItemId(int position) { return items.get(position).key().hashCode(); }

        @Override public View getView(int position, View convert, ViewGroup parent) {
            HistoryCell cell = convert instanceof HistoryCell ? (HistoryCell) convert : new HistoryCell();
            cell.bind(items.get(position));
            return cell;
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
            setBackground(ripple(-15724016, 8));
            FrameLayout icon = new FrameLayout(MainActivity.this);
            icon.setBackground(shape(-14538203, 8));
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
            title = label("", 16, -657419, true);
            subtitle = label("", 13, -5195599, false);
            texts.addView(title, new LayoutParams(-1, dp(25)));
            texts.addView(subtitle, new LayoutParams(-1, dp(19)));
            addView(texts, new LayoutParams(0, -1, 1f));
            // The remove button starts with a no-op action, and bind replaces its click listener.
            remove = icon("close", "Удалить из истории", -5195599, 48, 17, 0, () -> {});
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
                    -6044241, dp(22)));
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
