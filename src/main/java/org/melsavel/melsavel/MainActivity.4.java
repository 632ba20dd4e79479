/*
 * Adds tracks to playlists, creates playlists and imports track lists from a pasted link, all
 * inside one activity. Library work runs on the single-thread `io` executor, and resolving an
 * import source runs on `playlistWorker`, so a slow resolve never holds up library writes. Results
 * come back to the UI through `deliver`. `playlistProgress` is the shared import token: while it
 * is non-null, a second import cannot start, and every delivered callback first checks that it
 * still equals its own dialog, so a cancelled import changes nothing. The import runs
 * openPlaylistImport → startPlaylistImport → showPlaylistImport → selectImportDestination →
 * savePlaylistImport.
 */
package org.melsavel.melsavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class MainActivity extends Activity {
    /**
     * Being single-threaded, this executor runs library reads and writes one at a time in the
     * order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * This worker is separate from `io` so a long import resolve cannot delay adds and saves; its
     * Future is kept in `playlistJob` so it can be cancelled.
     */
    private final ExecutorService playlistWorker = Executors.newSingleThreadExecutor();
    private final List<Library.Playlist> playlists = new ArrayList<>();
    private Library library; private ListView list;
    /**
     * Checked first by saveOnline, createPlaylist, openPlaylistImport and startPlaylistImport, so
     * nothing here touches `library` until it is set.
     */
    private boolean ready;
    private long playlistId;
    private long targetId;
    /**
     * While true, saveOnline returns at once, so a second add cannot start while one is pending.
     */
    private boolean targetLoading;
    private Future<?> playlistJob;
    private AlertDialog playlistProgress;
    private int playlistScroll;
    private int playlistScrollY;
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
        TextView note = label("Spotify, Audius и Deezer: треки и открытые плейлисты\nApple Music: треки и альбомы", 14, 0xffb0b8b1, false);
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
}
