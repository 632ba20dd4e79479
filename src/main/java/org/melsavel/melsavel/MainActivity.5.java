/*
 * Builds the playlist screen's dialogs and file pickers and sends all library and offline-audio
 * work to background executors. Results come back through deliver, which refreshes the list, the
 * player queue and any open dialog. Offline downloads run in OfflineDownloadService, which allows
 * one at a time; offlineProgress and visible make sure at most one progress dialog is open and
 * only while the activity is shown. An import is a two-step exchange: pick stores the target
 * playlist in importTarget, and onActivityResult reads it back when the system picker returns.
 */
package org.melsavel.melsavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.util.Log;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import androidx.media3.session.MediaController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public final class MainActivity extends Activity {

    private ListView list;

    private MediaController player;

    private Library library;

    /**
     * Gates pick: file pickers open only once this is true.
     */
    private boolean ready;

    /**
     * Progress and summary dialogs are skipped while this is false.
     */
    private boolean visible;

    /**
     * Playlist id chosen in pick and read back in onActivityResult after the system picker
     * returns.
     */
    private long importTarget;

    /**
     * Song waiting for a lyrics file under request code 53; cleared when that result arrives.
     */
    private Lyrics.Song attachingLyrics;

    /**
     * The open progress dialog, or null; only one is kept at a time.
     */
    private AlertDialog offlineProgress;

    /**
     * Kept in step with renames and removals in mutate so it never refers to an outdated or
     * deleted track.
     */
    private Library.Track lastTrack;

    private OfflineAudio offlineAudio;

    private Rows rows;

    private SearchRows searchRows;

    /**
     * Single thread, so library writes and imports run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * Separate from io, so removing an offline copy does not wait behind a long import.
     */
    private final ExecutorService offlineWorker = Executors.newSingleThreadExecutor();

    private final List<Library.Playlist> playlists = new ArrayList<>();

    private List<Library.Track> tracks = Collections.emptyList();

    /**
     * 1 means the search tab, whose rows are refreshed after a download ends.
     */
    private int tab = 0;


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

            if (tab == 1 && searchRows != null)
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
        int requestCode = backup ? 52 : 51;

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
        if (requestCode == 53) {

            Lyrics.Song song = attachingLyrics;

            attachingLyrics = null;

            if (resultCode == RESULT_OK && song != null && data != null && data.getData() != null)
                attachLyrics(song, data.getData());

            return;

        }

        if (resultCode != RESULT_OK || data == null)
            return;

        if (requestCode != 52 && requestCode != 51)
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

        boolean backup = requestCode == 52;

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

}
