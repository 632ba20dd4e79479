/*
 * Runs the speech-recognition path of the lyrics dialog for local tracks. It also builds the
 * styled search fields and decides when the lookup and recognize buttons appear. Work starts in
 * one of two ways: from a confirmation dialog the user accepts, or from a delayed automatic run.
 * The automatic run is gated by stored consent, a global pause time and a per-song attempt mark
 * kept in preferences. Uploads run on a single background worker, and results come back through
 * deliver. They are applied only while the same song's lyrics dialog is still open. recognizingId
 * acts as a one-at-a-time lock that finishRecognition clears before re-rendering the button.
 */
package org.melsavel.melsavel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MainActivity extends Activity {
    /**
     * Main-looper handler; the delayed automatic run is posted to it and removed from it by id of
     * the same Runnable.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread, so cache checks and uploads run one at a time in the order they are submitted.
     */
    private final ExecutorService recognitionWorker = Executors.newSingleThreadExecutor();

    private boolean visible;
    private boolean ready;
    private Library library;

    private Dialog lyricDialog;
    private Lyrics.Song lyricSong;
    private Lyrics.Result lyricResult;
    private TextView lyricRecognize;
    private TextView lyricLookup;
    private boolean lyricPicking;
    private boolean lyricTrackIsLocal;

    private SharedPreferences prefs;
    /**
     * Maps a song id to the time in millis of its last automatic attempt; a missing entry reads as
     * 0, meaning never tried.
     */
    private SharedPreferences autoLyricsAttempts;
    /**
     * Non-null while an automatic run is queued, which stops scheduleAutoRecognition from queuing
     * a second one.
     */
    private Runnable autoRecognitionDelay;

    private RecognitionClient recognition;
    private String recognitionStatus;
    /**
     * Id of the song whose cache check or upload is in progress; while set, neither
     * openRecognition nor recognize starts new work.
     */
    private String recognizingId;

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
        input.setTextColor(0xFFF5F7F5);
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
        TextView label = label(caption, 13f, 0xFFB0B8B1, true);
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
        boolean consent = prefs.getBoolean("auto_lyrics_consent", false);
        new AlertDialog.Builder(this).setTitle("Авторасшифровка локальных песен")
                .setMessage("Если готовый текст не найден, при открытии экрана текста локальное аудио отправляется на сервер MelsaVel и в OpenAI. Расшифровка сохраняется на телефоне и может отличаться от оригинала. Для онлайн-треков эта функция не используется.")
                .setNegativeButton("Закрыть", null)
                .setPositiveButton(consent ? "Выключить" : "Разрешить отправку", (dialog, action) -> {
                    prefs.edit().putBoolean("auto_lyrics_consent", !consent).apply();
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
                || !prefs.getBoolean("auto_lyrics_consent", false)
                || now < prefs.getLong("auto_lyrics_pause", 0)
                || now - autoLyricsAttempts.getLong(song.id(), 0) < 24 * 60 * 60 * 1000L) return false;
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
                    if (value instanceof Long && current - (Long) value >= 24 * 60 * 60 * 1000L)
                        editor.remove(id);
                });
                editor.putLong(song.id(), current).apply();
                // A 90-second global pause means another song opened within that window will not
                // upload automatically; a quota rejection later stretches the pause to an hour.
                prefs.edit().putLong("auto_lyrics_pause", current + 90_000L)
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
        TextView note = label("Аудио будет отправлено на сервер MelsaVel и в OpenAI. Расшифровка может отличаться от текста песни.", 14f, 0xFFB0B8B1, false);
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
                        prefs.edit().putLong("auto_lyrics_pause",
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
}
