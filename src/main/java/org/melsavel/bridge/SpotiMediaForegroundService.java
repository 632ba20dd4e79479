/*
 * Mirrors the app's own playback state into a Media3 session so system media controls can show it
 * and drive it. The static show, hide and disconnect methods can be called from any thread. They
 * record the latest request under CONTROLLER_LOCK and post to the main looper, where
 * ensureController connects one in-process MediaController to this service and dispatchPending
 * forwards the request as a custom UPDATE or CLEAR command. SessionCallback accepts those commands
 * only from this package, turns each bundle into a Payload and hands it to AppPlayer, whose whole
 * state is derived from that Payload. Cover art is decoded on a background executor and applied on
 * the main thread, and user actions on the session go back out as package-scoped broadcasts.
 */
package org.melsavel.bridge;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.session.MediaController;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionError;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Instance state is read and written on the main looper, which is the player's application looper
 * and the artwork handler's looper.
 */
public final class SpotiMediaForegroundService extends MediaSessionService {
    private static final String LOG_TAG = "SpotiMedia3";
    private static final String SESSION_ID = "melsavel-main";

    /**
     * These custom action names are shared by the sending side in dispatchPending and the
     * receiving side in onCustomCommand.
     */
    private static final String COMMAND_UPDATE =
        "org.melsavel.melsavel.MEDIA3.UPDATE";
    private static final String COMMAND_CLEAR =
        "org.melsavel.melsavel.MEDIA3.CLEAR";
    /**
     * playbackIntent appends PLAY, PAUSE, STOP, NEXT, PREVIOUS or SEEK to this prefix.
     */
    private static final String ACTION_PREFIX =
        "org.melsavel.melsavel.PLAYBACK.";

    private static final SessionCommand UPDATE_COMMAND =
        new SessionCommand(COMMAND_UPDATE, Bundle.EMPTY);
    private static final SessionCommand CLEAR_COMMAND =
        new SessionCommand(COMMAND_CLEAR, Bundle.EMPTY);

    /**
     * show writes these bundle keys and Payload.fromBundle reads them back, so both sides must use
     * the same names.
     */
    private static final String KEY_TRACK_ID = "track_id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_ARTIST = "artist";
    private static final String KEY_ALBUM = "album";
    private static final String KEY_COVER_PATH = "cover_path";
    private static final String KEY_DURATION_MS = "duration_ms";
    private static final String KEY_POSITION_MS = "position_ms";
    private static final String KEY_QUEUE_INDEX = "queue_index";
    private static final String KEY_QUEUE_SIZE = "queue_size";
    private static final String KEY_REPEAT = "repeat";
    private static final String KEY_SHUFFLE = "shuffle";
    private static final String KEY_PLAYING =
        "playing";
    /**
     * This key has the same string as KEY_POSITION_MS, but it is an extra on the outgoing SEEK
     * broadcast, not a payload key.
     */
    private static final String EXTRA_POSITION_MS = "position_ms";

    /**
     * Guards the four static fields below. show and hide write them from caller threads, and the
     * controller callbacks write them on the main looper.
     */
    private static final Object CONTROLLER_LOCK = new Object();
    private static final Handler CONTROLLER_HANDLER =
        new Handler(Looper.getMainLooper());
    /**
     * appControllerFuture stays non-null while a connection is in progress or established, so
     * ensureController builds at most one controller at a time. appController is set only when
     * that same future succeeds.
     */
    private static ListenableFuture<MediaController> appControllerFuture;
    private static MediaController appController;
    /**
     * These fields act as a latest-wins mailbox. A newer show replaces an unsent update, hide
     * replaces it with a clear, and dispatchPending drains it.
     */
    private static Bundle pendingUpdate;
    private static boolean pendingClear;

    /**
     * Finished decodes are posted back through this handler so the artwork fields are only touched
     * on the main looper.
     */
    private final Handler artworkHandler =
        new Handler(Looper.getMainLooper());
    /**
     * A single thread runs decodes one at a time, in the order they were submitted.
     */
    private final ExecutorService artworkExecutor =
        Executors.newSingleThreadExecutor();

    private AppPlayer appPlayer;
    private MediaSession mediaSession;
    private Payload currentPayload;
    /**
     * currentArtwork holds the decoded bytes for currentArtworkPath, or null while a decode is
     * pending or after it failed. artworkGeneration rises whenever earlier decode results must be
     * ignored.
     */
    private byte[] currentArtwork;
    private String currentArtworkPath = "";
    private long artworkGeneration;

    /**
     * show only stores a snapshot and schedules delivery. Several quick calls made before the
     * controller connects therefore collapse into the last one.
     */
    public static void show(
        Context context,
        String trackId,
        String title,
        String artist,
        String album,
        String coverPath,
        long durationMs,
        long positionMs,
        int queueIndex,
        int queueSize,
        boolean repeat,
        boolean shuffle,
        boolean playing
    ) {
        final Bundle payload = new Bundle();
        payload.putString(KEY_TRACK_ID, trackId);
        payload.putString(KEY_TITLE, title);
        payload.putString(KEY_ARTIST, artist);
        payload.putString(KEY_ALBUM, album);
        payload.putString(KEY_COVER_PATH, coverPath);
        payload.putLong(KEY_DURATION_MS, durationMs);
        payload.putLong(KEY_POSITION_MS, positionMs);
        payload.putInt(KEY_QUEUE_INDEX, queueIndex);
        payload.putInt(KEY_QUEUE_SIZE, queueSize);
        payload.putBoolean(KEY_REPEAT, repeat);
        payload.putBoolean(KEY_SHUFFLE, shuffle);
        payload.putBoolean(KEY_PLAYING, playing);
        // Setting an update also cancels an undelivered hide, because the newest request wins.
        synchronized (CONTROLLER_LOCK) {
            pendingUpdate = payload;
            pendingClear = false;
        }

        // The posted task uses the application context, so it does not hold on to the caller's
        // context.
        final Context applicationContext = context.getApplicationContext();
        CONTROLLER_HANDLER.post(() -> ensureController(applicationContext));
    }

    /**
     * Replaces any undelivered update with a clear request, which is again delivered through
     * ensureController on the main looper.
     */
    public static void hide(Context context) {
        synchronized (CONTROLLER_LOCK) {
            pendingUpdate = null;
            pendingClear = true;
        }

        final Context applicationContext = context.getApplicationContext();
        CONTROLLER_HANDLER.post(() -> ensureController(applicationContext));
    }

    /**
     * Tears down the app-side connection on the main looper and then stops the service. Any
     * request still waiting in the mailbox when this task runs is discarded.
     */
    public static void disconnect(Context context) {
        final Context applicationContext = context.getApplicationContext();
        CONTROLLER_HANDLER.post(() -> {
            final MediaController controller;
            final ListenableFuture<MediaController> future;
            // The fields are cleared before release, so the later onSuccess and onDisconnected
            // callbacks no longer match them and leave the state alone.
            synchronized (CONTROLLER_LOCK) {
                controller = appController;
                future = appControllerFuture;
                appController = null;
                appControllerFuture = null;
                pendingUpdate = null;
                pendingClear = false;
            }

            // A connected controller is released directly. A connection still in progress goes
            // through releaseFuture, which also handles a controller that finishes connecting
            // later.
            if (controller != null) {
                controller.release();
            } else if (future != null) {
                MediaController.releaseFuture(future);
            }

            // Once the service stops, its onDestroy releases the session, the player and the
            // artwork executor.
            applicationContext.stopService(
                new Intent(applicationContext, SpotiMediaForegroundService.class)
            );
        });
    }

    /**
     * Runs on the main looper and has three outcomes. A live controller receives the pending
     * request now. A connection in progress is left alone, because onSuccess dispatches the
     * pending state when it completes. Otherwise a new async connection to this service is
     * started.
     */
    private static void ensureController(Context context) {
        synchronized (CONTROLLER_LOCK) {
            final MediaController existing = appController;
            if (existing != null && existing.isConnected()) {
                dispatchPending(existing);
                return;
            }

            // Returning here is safe because onSuccess calls dispatchPending, so requests made
            // while connecting are still sent.
            if (appControllerFuture != null) {
                return;
            }

            // The token targets this same service class, so the controller connects to this
            // process's own session and passes the package check in SessionCallback.
            final SessionToken token = new SessionToken(
                context,
                new ComponentName(
                    context,
                    SpotiMediaForegroundService.class
                )
            );

            // Controller callbacks arrive on the main looper, the same looper where
            // ensureController and dispatchPending run.
            final ListenableFuture<MediaController> future =
                new MediaController.Builder(context, token)
                    .setApplicationLooper(Looper.getMainLooper())
                    .setListener(new MediaController.Listener() {
                        // Only the current controller clears the shared fields, so a late
                        // disconnect from an older controller cannot drop a newer connection.
                        @Override
                        public void onDisconnected(MediaController controller) {
                            synchronized (CONTROLLER_LOCK) {
                                if (appController == controller) {
                                    appController = null;
                                    appControllerFuture = null;
                                }
                            }
                        }
                    })
                    .buildAsync();
            appControllerFuture = future;
            Futures.addCallback(
                future,
                new FutureCallback<MediaController>() {
                    @Override
                    public void onSuccess(MediaController controller) {
                        // A null result is handled as a failed connection, so the shared fields
                        // are reset.
                        if (controller == null) {
                            onFailure(
                                new IllegalStateException(
                                    "MediaController was null"
                                )
                            );
                            return;
                        }
                        synchronized (CONTROLLER_LOCK) {
                            // A connection that disconnect dropped is released by releaseFuture;
                            // it must not replace a newer connection or take its pending state.
                            if (appControllerFuture != future) {
                                return;
                            }
                            appController = controller;
                        }
                        // Dispatch is posted as a separate main-looper task, and dispatchPending
                        // sends whatever request is newest at that moment.
                        CONTROLLER_HANDLER.post(
                            () -> dispatchPending(controller)
                        );
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // Resets only if this future is still current, so a failure from a dropped
                        // connection leaves a newer one intact. The pending request is kept, and
                        // the next show or hide starts a fresh connection.
                        synchronized (CONTROLLER_LOCK) {
                            if (appControllerFuture == future) {
                                appController = null;
                                appControllerFuture = null;
                            }
                        }
                        Log.e(
                            LOG_TAG,
                            "Could not connect the app MediaController",
                            throwable
                        );
                    }
                },
                MoreExecutors.directExecutor()
            );
        }
    }

    /**
     * Takes and clears the pending request under the lock, then sends it outside the lock. show
     * and hide keep at most one of the two set, and when neither is set nothing is sent.
     */
    private static void dispatchPending(MediaController controller) {
        final Bundle update;
        final boolean clear;
        synchronized (CONTROLLER_LOCK) {
            update = pendingUpdate == null ? null : new Bundle(pendingUpdate);
            clear = pendingClear;
            pendingUpdate = null;
            pendingClear = false;
        }

        if (clear) {
            controller.sendCustomCommand(CLEAR_COMMAND, Bundle.EMPTY);
        } else if (update != null) {
            controller.sendCustomCommand(UPDATE_COMMAND, update);
        }
    }

    /**
     * Builds the player and the session on the main looper, using a fixed session id.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appPlayer = new AppPlayer(Looper.getMainLooper());
        final MediaSession.Builder builder =
            new MediaSession.Builder(this, appPlayer)
                .setId(SESSION_ID)
                .setCallback(new SessionCallback());
        // The session activity is set only when the package has a launch intent. Without one, the
        // session has no activity to open.
        final PendingIntent contentIntent = contentIntent();
        if (contentIntent != null) {
            builder.setSessionActivity(contentIntent);
        }
        mediaSession = builder.build();
        Log.i(LOG_TAG, "Media3 session service created");
    }

    /**
     * Every controller, whether the app's own or a system one, gets this single session, and
     * SessionCallback decides what each may do.
     */
    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo info) {
        return mediaSession;
    }

    @Override
    public void onDestroy() {
        // Raising the generation first makes any decode still queued on artworkHandler fail its
        // generation check.
        artworkGeneration++;
        artworkExecutor.shutdownNow();
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        if (appPlayer != null) {
            appPlayer.release();
            appPlayer = null;
        }
        currentPayload = null;
        currentArtwork = null;
        super.onDestroy();
        Log.i(LOG_TAG, "Media3 session service destroyed");
    }

    /**
     * Runs on the main looper from onCustomCommand. The player is updated at once, with cached art
     * only if the cover path is unchanged, so text and position never wait for a decode. After
     * that there are three cases: an empty path clears the art, the same path needs nothing more,
     * and a new path starts a background decode.
     */
    private void applyPayload(Payload payload) {
        currentPayload = payload;
        if (appPlayer == null) {
            return;
        }

        // For example, payload A with x.jpg followed by payload B with x.jpg reuses the bytes.
        // Payload C with y.jpg is shown without art until y.jpg finishes decoding.
        final byte[] cachedArtwork =
            payload.coverPath.equals(currentArtworkPath)
                ? currentArtwork
                : null;
        appPlayer.apply(payload, cachedArtwork);

        if (payload.coverPath.isEmpty()) {
            currentArtworkPath = "";
            currentArtwork = null;
            // Raising the generation invalidates a decode still running for the previous path.
            artworkGeneration++;
            return;
        }

        if (payload.coverPath.equals(currentArtworkPath)) {
            return;
        }

        currentArtworkPath = payload.coverPath;
        currentArtwork = null;
        // This decode gets its own number. Any later new or empty path, clearPlayback or onDestroy
        // raises the counter and makes this result stale.
        final long generation = ++artworkGeneration;
        artworkExecutor.execute(() -> {
            final byte[] artwork = decodeArtwork(payload.coverPath);
            // decodeArtwork may return null. A null result is still stored and applied, so the
            // track shows without art, and this path is not decoded again unless a different path
            // comes in between.
            artworkHandler.post(() -> {
                // Drop results of decodes that a newer payload has superseded.
                if (generation != artworkGeneration
                    || currentPayload == null
                    || !payload.coverPath.equals(currentPayload.coverPath)) {
                    return;
                }
                currentArtwork = artwork;
                if (appPlayer != null) {
                    // Applies currentPayload rather than the captured payload, because a later
                    // payload with the same cover path may have arrived during the decode.
                    appPlayer.apply(currentPayload, artwork);
                }
            });
        });
    }

    /**
     * Returns to the no-track state. The generation bump discards any decode in flight, and
     * emptying currentArtworkPath forces the next cover to be decoded again.
     */
    private void clearPlayback() {
        currentPayload = null;
        currentArtwork = null;
        currentArtworkPath = "";
        artworkGeneration++;
        if (appPlayer != null) {
            appPlayer.clear();
        }
    }

    /**
     * playbackIntent limits each broadcast to this app's package.
     */
    private void sendPlaybackAction(String action) {
        sendBroadcast(playbackIntent(action));
    }

    private void sendSeekAction(long positionMs) {
        final Intent intent = playbackIntent("SEEK");
        // Negative targets are clamped to 0 before sending.
        intent.putExtra(EXTRA_POSITION_MS, Math.max(0L, positionMs));
        sendBroadcast(intent);
    }

    private Intent playbackIntent(String action) {
        final Intent intent = new Intent(ACTION_PREFIX + action);
        intent.setPackage(getPackageName());
        return intent;
    }

    /**
     * Returns null when this package has no launch activity. CLEAR_TOP together with SINGLE_TOP
     * brings an existing activity instance forward instead of stacking a new one.
     */
    private PendingIntent contentIntent() {
        final Intent launchIntent =
            getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent == null) {
            return null;
        }
        launchIntent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        return PendingIntent.getActivity(
            this,
            4100,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Runs on artworkExecutor. It makes a bounds-only pass, then a subsampled decode, then scales
     * the image to at most 512 px on the long side and compresses it. It returns null for an empty
     * path, a file whose bounds cannot be read, or a failed decode.
     */
    private byte[] decodeArtwork(String path) {
        if (path.isEmpty()) {
            return null;
        }
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        // Doubles the sample size until the long side divided by it is 1024 or less. For a
        // 4000x3000 image, 4000 becomes 2000 and then 1000, so sampleSize is 4 and the decode is
        // about 1000x750.
        int sampleSize = 1;
        while (
            Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > 1024
        ) {
            sampleSize *= 2;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        final Bitmap source = BitmapFactory.decodeFile(path, options);
        if (source == null) {
            return null;
        }

        final int sourceMax = Math.max(source.getWidth(), source.getHeight());
        final Bitmap scaled;
        // A 1000x750 decode has sourceMax 1000 and scale 0.512, giving 512x384. Images 512 px or
        // smaller on the long side keep their size, and max(1, ...) stops a very thin image from
        // rounding to zero.
        if (sourceMax > 512) {
            final float scale = 512f / sourceMax;
            scaled = Bitmap.createScaledBitmap(
                source,
                Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)),
                true
            );
        } else {
            scaled = source;
        }

        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Images with alpha become PNG, which ignores the quality value. All others become JPEG at
        // quality 88.
        scaled.compress(
            scaled.hasAlpha()
                ? Bitmap.CompressFormat.PNG
                : Bitmap.CompressFormat.JPEG,
            88,
            output
        );
        // The scaled copy is recycled only when it is a separate bitmap, and the source is always
        // recycled.
        if (scaled != source) {
            scaled.recycle();
        }
        source.recycle();
        return output.toByteArray();
    }

    /**
     * Null or zero-length artwork leaves the metadata without a picture.
     */
    private static MediaMetadata buildMetadata(Payload payload, byte[] artwork) {
        final MediaMetadata.Builder builder = new MediaMetadata.Builder()
            .setTitle(payload.title)
            .setArtist(payload.artist)
            .setAlbumTitle(payload.album)
            .setIsPlayable(true);
        if (artwork != null && artwork.length > 0) {
            builder.setArtworkData(
                artwork,
                MediaMetadata.PICTURE_TYPE_FRONT_COVER
            );
        }
        return builder.build();
    }

    /**
     * An immutable, normalised snapshot of one show call. The constructor fills in defaults and
     * clamps ranges, so AppPlayer can read the fields without checks.
     */
    private static final class Payload {
        final String trackId;
        final String title;
        final String artist;
        final String album;
        final String coverPath;
        final long durationMs;
        final long positionMs;
        final int queueIndex;
        final int queueSize;
        final boolean repeat;
        final boolean shuffle;
        final boolean playing;

        Payload(
            String trackId,
            String title,
            String artist,
            String album,
            String coverPath,
            long durationMs,
            long positionMs,
            int queueIndex,
            int queueSize,
            boolean repeat,
            boolean shuffle,
            boolean playing
        ) {
            // A track id that is empty after trimming means there is no track, and hasTrack and
            // the whole player state depend on this.
            this.trackId = trackId == null ? "" : trackId.trim();
            // Null or blank text gets a fallback label, while non-blank text is kept untrimmed.
            this.title = valueOr(title, "Unknown track");
            this.artist = valueOr(artist, "Unknown artist");
            this.album = valueOr(album, "MelsaVel");
            this.coverPath = coverPath == null ? "" : coverPath;
            this.durationMs = Math.max(0L, durationMs);
            this.positionMs = Math.max(0L, positionMs);
            // queueSize is assigned first because the index clamp reads it. Index 7 with size 5
            // becomes 4, index -2 becomes 0, and size 0 becomes 1, which forces index 0.
            this.queueSize = Math.max(1, queueSize);
            this.queueIndex = Math.max(
                0,
                Math.min(queueIndex, this.queueSize - 1)
            );
            this.repeat = repeat;
            this.shuffle = shuffle;
            this.playing = playing;
        }

        /**
         * Missing keys read as null, 0 or false, except the queue size, which defaults to 1. The
         * constructor then normalises all of them.
         */
        static Payload fromBundle(Bundle bundle) {
            return new Payload(
                bundle.getString(KEY_TRACK_ID),
                bundle.getString(KEY_TITLE),
                bundle.getString(KEY_ARTIST),
                bundle.getString(KEY_ALBUM),
                bundle.getString(KEY_COVER_PATH),
                bundle.getLong(KEY_DURATION_MS),
                bundle.getLong(KEY_POSITION_MS),
                bundle.getInt(KEY_QUEUE_INDEX),
                bundle.getInt(KEY_QUEUE_SIZE, 1),
                bundle.getBoolean(KEY_REPEAT),
                bundle.getBoolean(KEY_SHUFFLE),
                bundle.getBoolean(KEY_PLAYING)
            );
        }

        /**
         * The empty track id makes hasTrack false, so the player reports the idle state.
         */
        static Payload empty() {
            return new Payload(
                "",
                "",
                "",
                "",
                "",
                0,
                0,
                0,
                1,
                false,
                false,
                false
            );
        }

        boolean hasTrack() {
            return !trackId.isEmpty();
        }

        /**
         * Previous is offered whenever there is a track, even at queue index 0, and the app
         * decides what a PREVIOUS broadcast means.
         */
        boolean canPrevious() {
            return hasTrack();
        }

        /**
         * Next is offered when the current item is not the last, when repeat is on, or when
         * shuffle has another item to pick. Index 2 of size 3 gives false with both modes off and
         * true with shuffle on. Shuffle with size 1 gives false.
         */
        boolean canNext() {
            return hasTrack()
                && (
                    queueIndex < queueSize - 1
                        || repeat
                        || (shuffle && queueSize > 1)
                );
        }

        private static String valueOr(String value, String fallback) {
            return value == null || value.trim().isEmpty()
                ? fallback
                : value;
        }
    }

    /**
     * Presents the app's playback as a Player without playing any audio itself. getState is
     * rebuilt from payload and artwork on each invalidateState, and every control request becomes
     * a broadcast instead of a state change.
     */
    private final class AppPlayer extends SimpleBasePlayer {
        private final AudioAttributes audioAttributes =
            new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build();
        private Payload payload = Payload.empty();
        private byte[] artwork;

        AppPlayer(Looper looper) {
            super(looper);
        }

        /**
         * verifyApplicationThread requires the main looper. invalidateState makes SimpleBasePlayer
         * call getState again and notify listeners of what changed.
         */
        void apply(Payload payload, byte[] artwork) {
            verifyApplicationThread();
            this.payload = payload;
            this.artwork = artwork;
            invalidateState();
        }

        void clear() {
            verifyApplicationThread();
            payload = Payload.empty();
            artwork = null;
            invalidateState();
        }

        @Override
        protected State getState() {
            final Commands commands = buildCommands(payload);
            // Without a track, only release and audio attributes are available, and the player is
            // idle with no playlist.
            if (!payload.hasTrack()) {
                return new State.Builder()
                    .setAvailableCommands(commands)
                    .setPlaybackState(Player.STATE_IDLE)
                    .setAudioAttributes(audioAttributes)
                    .build();
            }

            final MediaMetadata metadata = buildMetadata(payload, artwork);
            final MediaItem current = new MediaItem.Builder()
                .setMediaId(payload.trackId)
                .setMediaMetadata(metadata)
                .build();

            // Placeholder neighbours around the current item expose previous/next.
            final List<MediaItemData> items = new ArrayList<>();
            if (payload.canPrevious()) {
                items.add(placeholderItem("previous:" + payload.trackId));
            }
            // Because canPrevious equals hasTrack, a previous placeholder is always present at
            // this point, so currentIndex is 1.
            final int currentIndex = items.size();
            // The uid prefixes keep the three items distinct even though they share one track id.
            items.add(
                new MediaItemData.Builder("current:" + payload.trackId)
                    .setMediaItem(current)
                    .setMediaMetadata(metadata)
                    .setDurationUs(
                        payload.durationMs > 0
                            ? payload.durationMs * 1000L
                            : C.TIME_UNSET
                    )
                    .setIsSeekable(true)
                    .build()
            );
            if (payload.canNext()) {
                items.add(placeholderItem("next:" + payload.trackId));
            }

            // The position is capped at the duration when the duration is known. Position 250000
            // with duration 240000 reports 240000, while duration 0 reports the raw position and
            // an unset duration.
            final long position = payload.durationMs > 0
                ? Math.min(payload.positionMs, payload.durationMs)
                : payload.positionMs;
            final MediaMetadata playlistMetadata = new MediaMetadata.Builder()
                .setTitle(payload.album)
                .build();

            // Repeat maps to repeating the single track. playWhenReady comes straight from the
            // payload, so the session shows playing only when the app says so.
            return new State.Builder()
                .setAvailableCommands(commands)
                .setPlaylist(items)
                .setPlaylistMetadata(playlistMetadata)
                .setCurrentMediaItemIndex(currentIndex)
                .setContentPositionMs(position)
                .setPlaybackState(Player.STATE_READY)
                .setPlayWhenReady(
                    payload.playing,
                    Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST
                )
                .setRepeatMode(
                    payload.repeat
                        ? Player.REPEAT_MODE_ONE
                        : Player.REPEAT_MODE_OFF
                )
                .setShuffleModeEnabled(payload.shuffle)
                .setAudioAttributes(audioAttributes)
                .build();
        }

        @Override
        protected ListenableFuture<?> handleSetPlayWhenReady(
            boolean playWhenReady
        ) {
            // Only a change from the app's reported state is broadcast. The shown state stays as
            // the payload says until the next UPDATE arrives.
            if (playWhenReady != payload.playing) {
                sendPlaybackAction(playWhenReady ? "PLAY" : "PAUSE");
            }
            return Futures.immediateFuture(null);
        }

        @Override
        protected ListenableFuture<?> handleStop() {
            sendPlaybackAction("STOP");
            return Futures.immediateFuture(null);
        }

        /**
         * The player owns nothing to free; onDestroy's appPlayer.release ends up here.
         */
        @Override
        protected ListenableFuture<?> handleRelease() {
            return Futures.immediateFuture(null);
        }

        @Override
        protected ListenableFuture<?> handleSeek(
            int mediaItemIndex,
            long positionMs,
            int seekCommand
        ) {
            // Previous and next commands become broadcasts. mediaItemIndex is ignored, and any
            // other seek sends SEEK only when a position was given, so a TIME_UNSET target sends
            // nothing.
            switch (seekCommand) {
                case Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM:
                case Player.COMMAND_SEEK_TO_NEXT:
                    sendPlaybackAction("NEXT");
                    break;
                case Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM:
                case Player.COMMAND_SEEK_TO_PREVIOUS:
                    sendPlaybackAction("PREVIOUS");
                    break;
                default:
                    if (positionMs != C.TIME_UNSET) {
                        sendSeekAction(positionMs);
                    }
                    break;
            }
            return Futures.immediateFuture(null);
        }

        /**
         * Release and audio attributes are always offered. Playback, timeline and in-item seek
         * commands are offered only with a track, and previous and next only when Payload allows
         * them.
         */
        private Commands buildCommands(Payload payload) {
            final Commands.Builder builder =
                new Commands.Builder()
                    .add(Player.COMMAND_RELEASE)
                    .add(Player.COMMAND_GET_AUDIO_ATTRIBUTES);
            if (!payload.hasTrack()) {
                return builder.build();
            }

            builder
                .add(Player.COMMAND_PLAY_PAUSE)
                .add(Player.COMMAND_STOP)
                .add(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)
                .add(Player.COMMAND_GET_TIMELINE)
                .add(Player.COMMAND_GET_METADATA)
                .add(Player.COMMAND_SEEK_TO_DEFAULT_POSITION)
                .add(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM);
            if (payload.canPrevious()) {
                builder
                    .add(Player.COMMAND_SEEK_TO_PREVIOUS)
                    .add(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM);
            }
            if (payload.canNext()) {
                builder
                    .add(Player.COMMAND_SEEK_TO_NEXT)
                    .add(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM);
            }
            return builder.build();
        }

        /**
         * These are non-seekable items that carry only an id. Next and previous requests still
         * reach handleSeek as seek commands.
         */
        private MediaItemData placeholderItem(String id) {
            final MediaItem item = new MediaItem.Builder()
                .setMediaId(id)
                .build();
            return new MediaItemData.Builder(id)
                .setMediaItem(item)
                .setIsSeekable(false)
                .build();
        }
    }

    /**
     * Limits the custom UPDATE and CLEAR commands to controllers from this package, both at
     * connect time and on each command.
     */
    private final class SessionCallback
        implements MediaSession.Callback {
        @Override
        public MediaSession.ConnectionResult onConnect(
            MediaSession session,
            MediaSession.ControllerInfo controller
        ) {
            final SessionCommands.Builder commands =
                MediaSession.ConnectionResult
                    .DEFAULT_SESSION_COMMANDS
                    .buildUpon();
            // Controllers from other packages get only the default session commands, so they are
            // not granted UPDATE or CLEAR.
            if (getPackageName().equals(controller.getPackageName())) {
                commands.add(UPDATE_COMMAND).add(CLEAR_COMMAND);
            }
            return new MediaSession.ConnectionResult.AcceptedResultBuilder(
                session
            )
                .setAvailableSessionCommands(commands.build())
                .build();
        }

        @Override
        public ListenableFuture<SessionResult> onCustomCommand(
            MediaSession session,
            MediaSession.ControllerInfo controller,
            SessionCommand command,
            Bundle args
        ) {
            // The package is checked again for each command, independent of what onConnect
            // granted.
            if (!getPackageName().equals(controller.getPackageName())) {
                return Futures.immediateFuture(
                    new SessionResult(SessionError.ERROR_PERMISSION_DENIED)
                );
            }
            // applyPayload runs on this callback's thread, which is the player's main looper, as
            // the artwork handling requires.
            if (COMMAND_UPDATE.equals(command.customAction)) {
                applyPayload(Payload.fromBundle(args));
                return Futures.immediateFuture(
                    new SessionResult(SessionResult.RESULT_SUCCESS)
                );
            }
            if (COMMAND_CLEAR.equals(command.customAction)) {
                clearPlayback();
                return Futures.immediateFuture(
                    new SessionResult(SessionResult.RESULT_SUCCESS)
                );
            }
            // Any other custom action is answered as not supported.
            return Futures.immediateFuture(
                new SessionResult(SessionError.ERROR_NOT_SUPPORTED)
            );
        }
    }
}
