/*
 * Downloads a fixed list of tracks one after another on a single background thread, while the
 * service stays in the foreground with a progress notification. begin() stores a static Job
 * holding a copy of the list, then starts the service, and onStartCommand picks that job up, takes
 * a wake lock, arms a timeout and submits download. Each track's result is posted to the main
 * thread, which updates the job's Progress, the notification and the single listener.
 * Cancellation, the timeout, the system time limit and destruction all go through finish or
 * onDestroy, and the listener then gets the final Progress on success or null otherwise.
 */
package org.melsavel.melsavel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

// Скачивание треков подряд в foreground-сервисе с уведомлением. Треклист копируется в момент запуска,
// так что изменения исходного списка во время загрузки его уже не меняют.
public final class OfflineDownloadService extends Service {
    private static final String CHANNEL = "offline_download";
    private static final int NOTICE = 1002;
    /**
     * Twenty minutes, which is 1,200,000 ms, limits both the wake lock and the posted timeout.
     */
    private static final long MAX_RUN_MS = 20 * 60_000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The static fields connect the static API to the running instance, and job is set before the
     * service exists, so running() is already true while it starts.
     */
    private static OfflineDownloadService active;
    private static Job job;
    private static Consumer<Progress> listener;

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private Job current;
    private Future<?> task;
    private PowerManager.WakeLock wake;
    private final Runnable timeout = () -> finish(false);

    static boolean running() {
        return job != null;
    }

    static Progress progress() {
        return job == null ? null : job.progress;
    }

    /**
     * Only one listener is kept, and each call replaces the previous one.
     */
    static void listen(Consumer<Progress> handler) {
        listener = handler;
    }

    /**
     * The listener is cleared only if it is still the same handler, so a newer registration is not
     * dropped.
     */
    static void unlisten(Consumer<Progress> handler) {
        if (listener == handler) listener = null;
    }

    /**
     * Returns false if a run is pending or active or the list is empty, and job is set before the
     * start so onStartCommand can find it.
     */
    static boolean begin(Context context, List<Library.Track> tracks) {
        if (running() || tracks.isEmpty()) return false;
        job = new Job(tracks);
        Intent intent = new Intent(context, OfflineDownloadService.class);
        try {
            if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
            else context.startService(intent);
            return true;
        } catch (IllegalStateException | SecurityException e) {
            // Старт сервиса запрещён — сразу сообщаем «не вышло».
            job = null;
            return false;
        }
    }

    /**
     * The flag is set first, so a service that has not yet reached onStartCommand still sees the
     * cancellation.
     */
    static void cancel() {
        if (job != null) job.cancelled = true;
        if (active != null) active.finish(false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A repeated start while a job runs is ignored.
        if (current != null) return START_NOT_STICKY;
        current = job;
        // A start with no pending job, for example after a cancelled run has finished, stops the
        // service at once.
        if (current == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        active = this;
        try {
            startForeground(NOTICE, notification(current.progress));
        } catch (IllegalStateException | SecurityException e) {
            finish(false);
            return START_NOT_STICKY;
        }
        // Отмену нажали между запуском сервиса и постановкой на задачу — не качаем.
        if (current.cancelled) {
            finish(false);
            return START_NOT_STICKY;
        }
        // The lock has a timeout, so it is released after MAX_RUN_MS even if finish never runs.
        wake = getSystemService(PowerManager.class).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, "MelsaVel:offlineDownload");
        wake.acquire(MAX_RUN_MS);
        MAIN.postDelayed(timeout, MAX_RUN_MS);

        // The job reference is captured so that posted results can check it is still the active
        // one.
        Job running = current;
        List<Library.Track> tracks = running.progress.tracks();
        task = worker.submit(() -> download(running, tracks));
        return START_NOT_STICKY;
    }

    /**
     * Tracks that are already available count toward done but not saved, and an interrupt from
     * task.cancel(true) or shutdownNow stops the loop before the next track.
     */
    private void download(Job running, List<Library.Track> tracks) {
        OfflineAudio offline = new OfflineAudio(getFilesDir());
        int done = 0, saved = 0, blocked = 0, failed = 0;
        for (Library.Track track : tracks) {
            if (Thread.currentThread().isInterrupted()) return;
            if (!offline.available(track)) {
                try {
                    offline.save(track);
                    saved++;
                } catch (OfflineAudio.NotAllowed denied) {
                    blocked++;
                } catch (InterruptedException cancelled) {
                    // Restores the interrupt flag that the exception cleared.
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception unavailable) {
                    failed++;
                }
            }
            done++;
            // With 3 tracks, the third iteration gives done 3 and finished true.
            Progress snapshot = new Progress(tracks, done, saved, blocked, failed, track.title(), done == tracks.size());
            MAIN.post(() -> {
                // Drops results from a job that was cancelled or has been replaced.
                if (job != running || running.cancelled) return;
                running.progress = snapshot;
                // The last track does not update the notification, and finish passes the final
                // snapshot to the listener.
                if (snapshot.finished()) finish(true);
                else {
                    getSystemService(NotificationManager.class).notify(NOTICE, notification(snapshot));
                    Consumer<Progress> ui = listener;
                    if (ui != null) ui.accept(snapshot);
                }
            });
        }
    }

    private Notification notification(Progress progress) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "Загрузка музыки", NotificationManager.IMPORTANCE_LOW));
        }
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        // Tapping the notification brings an existing MainActivity forward rather than stacking a
        // new one.
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return builder.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("MelsaVel · Загрузка музыки")
                .setContentText(progress.done() + " / " + progress.tracks().size())
                .setProgress(progress.tracks().size(), progress.done(), false)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(this, NOTICE, open, PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    private void finish(boolean completed) {
        MAIN.removeCallbacks(timeout);
        // Only an unfinished run interrupts the worker.
        if (task != null && !completed) task.cancel(true);
        if (wake != null && wake.isHeld()) wake.release();
        Progress finishing = current == null ? null : current.progress;
        // job is cleared before the listener runs, so running() already returns false inside the
        // callback.
        if (job == current) job = null;
        current = null;
        if (active == this) active = null;
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
        if (finishing != null) {
            Consumer<Progress> ui = listener;
            // A null value tells the listener that the run ended without completing.
            if (ui != null) ui.accept(completed ? finishing : null);
        }
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        finish(false);
    }

    @Override
    public void onDestroy() {
        MAIN.removeCallbacks(timeout);
        worker.shutdownNow();
        if (wake != null && wake.isHeld()) wake.release();
        // When finish has already run, current is null and the listener is not notified a second
        // time.
        if (job == current && current != null) {
            job = null;
            Consumer<Progress> ui = listener;
            if (ui != null) ui.accept(null);
        }
        if (active == this) active = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The main thread replaces progress as a whole, and cancelled stops late results from being
     * applied.
     */
    private static final class Job {
        Progress progress;
        boolean cancelled;

        Job(List<Library.Track> tracks) {
            progress = new Progress(Collections.unmodifiableList(new ArrayList<>(tracks)), 0, 0, 0, 0, "", false);
        }
    }

    /**
     * denied counts tracks refused with NotAllowed, and title holds the last processed track,
     * which is empty before the first one.
     */
    record Progress(List<Library.Track> tracks, int done, int saved, int denied, int failed, String title, boolean finished) {
    }
}
