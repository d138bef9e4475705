package im.crisp.client.internal.scheduling;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton audio player using ExoPlayer, designed for reuse of a single ExoPlayer instance.
 * <p>
 * It maintains a strong reference to the player and uses a weak reference for callbacks, which
 * are set when {@code play()} or {@code attach()} is called.
 * </p>
 * <p>
 * Requires explicit lifecycle management via {@code releaseInstance()}.
 * </p>
 */
public final class AudioPlayer {

    /** Active singleton instance of the audio player. */
    private static AudioPlayer instance;

    /** Interval (in ms) between periodic callback updates. */
    private static final int POSITION_UPDATE_INTERVAL_MS = 200;

    /** Weak reference to the current playback callback. */
    private WeakReference<PlaybackCallback> callback;

    /** Strong reference to the underlying ExoPlayer instance. */
    private ExoPlayer player;

    /** Currently loaded media item. */
    private MediaItem currentMediaItem;
    
    /** Scheduler for periodic position updates. */
    private final Timer timer = new Timer();

    /** Timer task for updating the current media position. */
    private TimerTask positionTask;

    /**
     * Listener for ExoPlayer events. Converts events into callback notifications and manages
     * timer updates during playback.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // The callback is weakly held, so it may already be gone; events that arrive then are
            // dropped and no timer is started.
            PlaybackCallback playbackCallback = getCallback();

            if (playbackCallback != null) {
                // Listener events are forwarded through the main-thread handler instead of being
                // delivered inline.
                ThreadHelper.post(() -> playbackCallback.onIsPlayingChanged(isPlaying));
                if (isPlaying) {
                    startPositionUpdates(playbackCallback);
                } else {
                    stopPositionUpdates();
                }
            }
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // On end the player is paused and moved to its default position, so a later play()
            // with the same URI restarts from the beginning.
            if (playbackState == Player.STATE_ENDED) {
                /** Playback has ended. Stop timer and reset player to start. */
                stopPositionUpdates();
                // This uses the player field directly, so it relies on the listener being removed
                // before releaseInstance() nulls the field.
                player.pause();
                player.seekToDefaultPosition();
            }
            dispatchState(playbackState);
        }
    };

    /**
     * Constructs the AudioPlayer singleton and initializes ExoPlayer.
     *
     * @param context Context used for player initialization.
     */
    private AudioPlayer(final Context context) {
        player = new ExoPlayer.Builder(context).build();
        player.addListener(playerListener);
    }

    /**
     * Returns the singleton instance of {@code AudioPlayer}, creating it if necessary.
     *
     * @param context Context used for player initialization.
     * @return The singleton {@code AudioPlayer} instance.
     */
    public static AudioPlayer getInstance(Context context) {
        // A released instance keeps a null player, so it is replaced. The context of a later call
        // is otherwise ignored.
        if (instance == null || instance.player == null) {
            instance = new AudioPlayer(context);
        }

        return instance;
    }

    /** Listener for playback lifecycle events. */
    public interface PlaybackCallback {

        /** Called when the player is idle. */
        void onStop();

        /** Called when playback is buffering. */
        void onBuffering();

        /** Called when playback is ready. */
        void onReady();

        /** Called when playback has ended. */
        void onEnded();

        /**
         * Called periodically with the current playback position.
         *
         * @param position Current media position in milliseconds.
         */
        void onPositionChanged(long position);

        /**
         * Called when the playing/pausing state changes.
         *
         * @param isPlaying {@code true} if playing, {@code false} if paused.
         */
        void onIsPlayingChanged(boolean isPlaying);

    }

    /**
     * Prepares and plays the given audio URI at normal speed.
     *
     * @param src The audio URI.
     * @param onCallback Listener for playback state.
     */
    public void playAtNormalSpeed(final Uri src, final PlaybackCallback onCallback) {
        play(src, onCallback, 1f);
    }

    /**
     * Cleanup all player and timer references.
     */
    public static void releaseInstance() {
        if (instance != null) {
            // The player and the Timer thread are released; getInstance then makes a new instance.
            // The stored media item stays in place.
            instance.stopPositionUpdates();
            instance.timer.cancel();
            if (instance.player != null) {
                instance.player.removeListener(instance.playerListener);
                instance.player.release();
                instance.player = null;
            }
        }
    }

    /**
     * Retrieves the current {@code PlaybackCallback} from the weak reference.
     *
     * @return The active callback or {@code null} if not available.
     */
    private PlaybackCallback getCallback() {
        return callback != null ? callback.get() : null;
    }

    /**
     * Notifies the callback that playback has stopped.
     *
     * @param playbackCallback Callback to notify.
     */
    private void notifyStopped(final PlaybackCallback playbackCallback) {
        // A stopped state is reported to callers as ENDED, not IDLE.
        notifyState(Player.STATE_ENDED, playbackCallback);
    }

    /**
     * Prepares and plays the specified audio URI at the given speed. If the same URI is already
     * loaded, simply resumes playback.
     *
     * @param src Audio URI.
     * @param onCallback Listener for playback state changes.
     * @param speed Playback speed (e.g., 1.0 for normal, 2.0 for double).
     */
    public void play(final Uri src, final PlaybackCallback onCallback, final float speed) {
        // Equality is decided on the MediaItem built from the URI, so the same URI string means
        // the same media.
        final MediaItem mediaItem = MediaItem.fromUri(src);
        
        /** If the same media is already loaded, just resume. */
        if (mediaItem.equals(currentMediaItem)) {
            // On resume the callback and speed passed here are ignored, and the previous callback
            // stays attached.
            player.play();
            return;
        }
        
        player.stop();
        player.clearMediaItems();

        // The callback is replaced before the new item is prepared, so state events from the new
        // item reach the new callback.
        callback = new WeakReference<>(onCallback);

        // currentMediaItem must be set before setSpeed, which applies the speed only when the URI
        // matches it.
        currentMediaItem = mediaItem;
        player.setMediaItem(currentMediaItem);
        setSpeed(src, speed);
        player.setPlayWhenReady(true);
        player.prepare();
    }

    /**
     * Pauses the audio if it matches the given URI.
     *
     * @param src Audio URI to pause.
     */
    public void pause(final Uri src) {
        final MediaItem comparedMediaItem = MediaItem.fromUri(src);

        if (comparedMediaItem.equals(currentMediaItem)) {
            player.pause();
        }
    }

    /**
     * Adjusts the playback speed if the target URI is currently loaded.
     *
     * @param src Audio URI.
     * @param speed Desired playback speed.
     */
    public void setSpeed(final Uri src, final float speed) {
        final MediaItem comparedMediaItem = MediaItem.fromUri(src);

        if (comparedMediaItem.equals(currentMediaItem)) {
            player.setPlaybackSpeed(speed);
        }
    }

    /**
     * Attaches a new callback to an already loaded audio source.
     *
     * @param src Audio URI.
     * @param onCallback New playback listener.
     */
    public void attach(final Uri src, final PlaybackCallback onCallback) {
        final MediaItem comparedMediaItem = MediaItem.fromUri(src);

        if (comparedMediaItem.equals(currentMediaItem)) {
            callback = new WeakReference<>(onCallback);
            // These calls run on the caller's thread, unlike the listener path, which posts to the
            // main thread.
            notifyState(player.getPlaybackState(), onCallback);
            boolean isPlaying = player.isPlaying();
            onCallback.onIsPlayingChanged(isPlaying);
            if (isPlaying) {
                startPositionUpdates(onCallback);
            }
        } else {
            /** URI does not match the current one in memory. Notify as ended. */
            notifyStopped(onCallback);
        }
    }

    /**
     * Detaches the callback if the given URI is the loaded one: stops position updates,
     * notifies the callback as ended and clears the callback reference.
     *
     * @param src Audio URI.
     * @param onCallback Listener to notify.
     */
    public void detach(final Uri src, final PlaybackCallback onCallback) {
        final MediaItem comparedMediaItem = MediaItem.fromUri(src);

        if (comparedMediaItem.equals(currentMediaItem)) {
            stopPositionUpdates();
            notifyStopped(onCallback);
            // After this, player events reach nobody until play() or attach() sets a callback
            // again.
            callback = null;
        }
    }

    /**
     * Dispatches the current playback state to the callback on the main thread.
     *
     * @param playbackState Current {@link Player} state.
     */
    private void dispatchState(int playbackState) {
        final PlaybackCallback playbackCallback = getCallback();
        if (playbackCallback != null) {
            ThreadHelper.post(() -> notifyState(playbackState, playbackCallback));
        }
    }

    /**
     * Notifies the provided callback of the new playback state.
     *
     * @param playbackState Current {@link Player} state.
     * @param onCallback Listener to notify.
     */
    private void notifyState(int playbackState, final PlaybackCallback onCallback) {
        // Unknown states are ignored silently.
        switch (playbackState) {
            case Player.STATE_READY:
                onCallback.onReady();
                break;
            case Player.STATE_ENDED:
                onCallback.onEnded();
                break;
            case Player.STATE_BUFFERING:
                onCallback.onBuffering();
                break;
            case Player.STATE_IDLE:
                onCallback.onStop();
                break;
        }
    }

    /**
     * Starts a periodic timer to update playback position.
     *
     * @param playbackCallback Callback to receive position updates.
     */
    private void startPositionUpdates(final PlaybackCallback playbackCallback) {
        // Any earlier task is cancelled first, so at most one position task runs at a time.
        stopPositionUpdates();

        positionTask = new TimerTask() {
            @Override
            public void run() {
                ThreadHelper.post(() -> {
                    // The null check inside the posted runnable covers a release that happens
                    // between scheduling and execution.
                    if (player != null) {
                        playbackCallback.onPositionChanged(player.getCurrentPosition());
                    }
                });
            }
        };

        // The first update fires at once, then every 200 ms on the Timer thread, and is posted to
        // the main thread.
        timer.schedule(positionTask, 0, POSITION_UPDATE_INTERVAL_MS);
    }

    /** Stops the timer and cancels the position update task. */
    private void stopPositionUpdates() {
        if (positionTask != null) {
            positionTask.cancel();
            positionTask = null;
        }
    }
}
