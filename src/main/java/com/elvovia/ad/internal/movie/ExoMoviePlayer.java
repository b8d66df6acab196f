/*
 * Wraps an ExoPlayer that plays one movie URL onto a TextureView and drives its own state machine
 * from two inputs: the public prepare, start, pause and replay calls, and ExoPlayer's
 * playback-state, error and first-frame callbacks. Each transition updates the AdView and tells
 * the listener, cast to MovieListener. While buffering or replaying, an optional timeout from
 * AdInfo is polled on a main-looper handler and becomes an error once it passes. prepare must come
 * first, and start does nothing until the first frame or a finished replay has set READY.
 */
package com.elvovia.ad.internal.movie;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvovia.ad.Logger;
import com.elvovia.ad.MovieListener;
import com.elvovia.ad.internal.PlaybackError;
import com.elvovia.ad.internal.ErrorCode;
import com.elvovia.ad.internal.ad.AdConfig;
import com.elvovia.ad.internal.ad.AdInfo;
import com.elvovia.ad.internal.view.AdView;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;

public class ExoMoviePlayer implements MoviePlayer, Player.Listener {
    @NonNull
    public final ExoPlayer player;
    @NonNull
    public final PlayerListener listener;
    @Nullable
    public final AdInfo adInfo;
    /**
     * Non-null only while a timeout check is active. It is the token given to postAtTime, so
     * removeCallbacksAndMessages with it cancels just the pending checks, and clearing it lets the
     * next startTimeoutCheck begin again.
     */
    @Nullable
    public Object timeoutToken;
    /**
     * Absolute deadline on the SystemClock.uptimeMillis clock, set once each time a check starts.
     */
    public long timeoutDeadlineMillis;
    @NonNull
    public final AdView playerView;
    @NonNull
    public final Logger logger;

    @NonNull
    public final TextureView textureView;

    // player の application looper (メインスレッド) で動く.
    @NonNull
    public final Handler handler;

    /**
     * Integer codes held in state. Each method acts only on the states it names and ignores the
     * rest, so an unexpected call or callback leaves state unchanged.
     */
    private static class State {
        static final int IDLE = 1;
        // prepare 中
        static final int PREPARING = 2;
        // 最初のフレーム描画後, 一時停止中, replay 完了後.
        static final int READY = 3;
        // 再生中
        static final int STARTING = 5;
        // 再生中にバッファリング
        static final int BUFFERING = 6;
        // バッファリング中に一時停止
        static final int RESUMING = 7;
        // 再生完了
        static final int FINISHED = 8;
        // replay 後, 再生可能になるまで
        static final int REPLAYING = 9;
        /**
         * Entered on a player error or a timeout; no method here moves out of it, and replay
         * refuses to run from it.
         */
        static final int ERROR = 10;
    }

    @NonNull
    public static DefaultLoadControl createPlayerConfig(@Nullable final AdInfo adInfo) {
        // Falls back to a default AdConfig when there is no AdInfo or it carries no config, so the
        // buffer sizes always come from some AdConfig.
        AdConfig adConfig = null;
        if (adInfo != null) {
            adConfig = adInfo.adConfig;
        }
        if (adConfig == null) {
            adConfig = new AdConfig();
        }

        final DefaultLoadControl.Builder playerConfigBuilder = new DefaultLoadControl.Builder();

        // Argument order is minimum buffer, maximum buffer, buffer needed to start playback, and
        // buffer needed to resume after a rebuffer, all in milliseconds.
        playerConfigBuilder.setBufferDurationsMs(
                adConfig.minBufferMs,
                adConfig.maxBufferMs,
                adConfig.bufferForPlaybackMs,
                adConfig.bufferForPlaybackAfterRebufferMs);

        return playerConfigBuilder.build();
    }

    // timeout 監視中は 500ms ごとに期限を確認する.
    public final void checkTimeout() {
        // A null token means no check is active, so the chain of reposts stops here.
        if (timeoutToken != null) {
            // The deadline must be strictly passed. With timeoutMillis 3000 started at uptime
            // 10000 the deadline is 13000, so checks run near 10000, 10500 and on to 13000, and
            // the one near 13500 is the first to time out.
            if (SystemClock.uptimeMillis() > timeoutDeadlineMillis) {
                // timeoutが発生
                final PlaybackError playbackError = new PlaybackError(ErrorCode.MOVIE_PLAYER_TIMEOUT);
                // Reported even when state is already ERROR; the listener is told only on the
                // first move into ERROR.
                playbackError.report();
                if (state == State.ERROR) {
                    // すでにエラーに遷移済みなので, 何もしない.
                } else {
                    state = State.ERROR;
                    ((MovieListener) listener).onMovieError(playbackError);
                }
            } else {
                // timeout前なので, 再度チェックする
                handler.postAtTime(this::checkTimeout, timeoutToken, SystemClock.uptimeMillis() + 500);
            }
        }
    }

    /**
     * One of the State codes, starting at IDLE. The player callbacks and the timeout checks both
     * run on the main looper.
     */
    public int state;

    public ExoMoviePlayer(
            @NonNull final Context context,
            @NonNull final DefaultMediaSourceFactory mediaSourceFactory,
            @NonNull final TextureView textureView,
            @NonNull final AdView playerView,
            @NonNull final PlayerListener listener,
            @NonNull final String movieUrl,
            @Nullable final AdInfo adInfo,
            @NonNull final Logger logger) {
        timeoutToken = null;

        this.textureView = textureView;
        this.playerView = playerView;
        this.listener = listener;
        this.adInfo = adInfo;
        this.logger = logger;

        // Bound to the main looper, so every Player.Listener callback below arrives on the main
        // thread.
        final ExoPlayer.Builder playerBuilder = new ExoPlayer.Builder(context);
        // MediaSourceFactoryと, AdConfig から作った設定を渡します。他はデフォルトです。
        playerBuilder.setMediaSourceFactory(mediaSourceFactory);
        playerBuilder.setLoadControl(createPlayerConfig(adInfo));
        // メインスレッドの looperで受け取る。
        playerBuilder.setLooper(Looper.getMainLooper());
        player = playerBuilder.build();

        // Only this one media item is ever set; replay reuses it by seeking to 0.
        final MediaItem mediaItem = MediaItem.fromUri(movieUrl);
        player.setMediaItem(mediaItem);
        // prepareを呼ぶと自動でstartが呼ばれるので, false.
        player.setPlayWhenReady(false);

        // Registering this object routes playback-state, error and first-frame events into the
        // state machine below.
        player.addListener(this);
        player.setVideoTextureView(textureView);
        // The application looper is the main looper set above, so timeout checks run on the same
        // thread as the callbacks.
        handler = new Handler(player.getApplicationLooper());

        state = State.IDLE;
    }

    @Override
    public final void prepare() {
        // prepare is allowed once, from IDLE; a second call returns without touching the player.
        if (state != State.IDLE) {
            logger.getClass();
            return;
        }
        // PREPARING is left only by onRenderedFirstFrame, not by a READY playback state.
        state = State.PREPARING;
        this.player.prepare();
    }

    // 動画の再生を開始する.
    @Override
    public final void start() {
        // From READY, playback begins. From RESUMING, a stall that was paused, it returns to
        // BUFFERING and restarts the timeout that pause cancelled. Any other state, including
        // PREPARING, REPLAYING and FINISHED, ignores the call.
        if (state == State.READY) {
            state = State.STARTING;
            this.player.play();
            this.playerView.showPlaying();
        } else if (state == State.RESUMING) {
            state = State.BUFFERING;
            this.player.play();
            startTimeoutCheck();
        }
    }

    // 動画を一時停止する.
    @Override
    public final void pause() {
        // Pausing from STARTING returns to READY, so start can resume it. Pausing while buffering
        // moves to RESUMING, so the later READY callback shows a paused-after-buffering view
        // instead of playing.
        if (state == State.STARTING) {
            state = State.READY;
            this.player.pause();
            this.playerView.showPaused();
            ((MovieListener) this.listener).onMoviePause(this);
            return;
        } else if (state == State.BUFFERING) {
            state = State.RESUMING;
            this.player.pause();
            ((MovieListener) this.listener).onMoviePause(this);
            // The stall timeout runs only while playback is wanted, so it stops here and restarts
            // in start.
            if (timeoutToken != null) {
                // cancel timeout
                handler.removeCallbacksAndMessages(timeoutToken);
                timeoutToken = null;
            }
            return;
        }
    }

    @Override
    public final void replay() {
        // Allowed from every other state, including IDLE, PREPARING and the playing states, not
        // only FINISHED.
        if (state == State.REPLAYING || state == State.ERROR) {
            // replay中, またはエラー時は何もしない.
            return;
        }
        state = State.REPLAYING;

        // Playback waits for start() again, as after prepare.
        this.player.pause();
        this.player.seekTo(0);
        // Reattaches the view that completion detached; without it, a replay after FINISHED would
        // have no output surface.
        this.player.setVideoTextureView(this.textureView);

        this.playerView.showBuffering();

        // The timeout covers the time until Player.STATE_READY moves REPLAYING to READY.
        startTimeoutCheck();
    }

    public final void startTimeoutCheck() {
        // Starts only when AdInfo gives a timeout and no check is already running; a running check
        // keeps its original deadline.
        if (adInfo != null && adInfo.timeoutMillis != null && timeoutToken == null) {
            // timeoutあり, timeout監視開始
            timeoutToken = new Object();
            timeoutDeadlineMillis = SystemClock.uptimeMillis() + adInfo.timeoutMillis;

            // The first check runs at once and then reposts itself every 500 ms until it times out
            // or is cancelled.
            checkTimeout();
        }
    }

    @Override
    public final int getPositionMillis() {
        // The narrowing cast keeps the low 32 bits, so a position above Integer.MAX_VALUE ms would
        // wrap negative.
        return (int) this.player.getCurrentPosition();
    }

    @Override
    public final void setSoundEnabled(final boolean enabled) {
        // Muting sets the volume to zero without pausing, so playback and the state machine are
        // unaffected.
        this.player.setVolume(enabled ? 1.0f : 0.0f);
    }


    // Player.Listener メソッドの実装です
    @Override
    public final void onPlaybackStateChanged(final int playbackState) {
        // Only the state and playback-state pairs listed here act. Others, such as STATE_BUFFERING
        // while paused in READY, are ignored.
        if (state == State.STARTING && playbackState == Player.STATE_ENDED) {
            // 広告再生完了
            state = State.FINISHED;
            // Replay undoes this detach by setting the view again.
            this.player.clearVideoTextureView(this.textureView);
            this.playerView.showCompleted();
            ((MovieListener) this.listener).onMovieComplete();
        } else if (state == State.STARTING && playbackState == Player.STATE_BUFFERING) {
            // バッファリング
            state = State.BUFFERING;
            this.playerView.showBuffering();
            ((MovieListener) this.listener).onMovieStall(this);

            // timeoutのカウント開始.
            startTimeoutCheck();
        } else if (state == State.BUFFERING && playbackState == Player.STATE_READY) {
            // バッファリング終了, 再生再開
            state = State.STARTING;
            this.playerView.showPlaying();
            ((MovieListener) this.listener).onMovieStallEnd(this);
            // Leaving BUFFERING stops the stall timeout, so it cannot fire during normal playback.
            if (timeoutToken != null) {
                // cancel timeout
                handler.removeCallbacksAndMessages(timeoutToken);
                timeoutToken = null;
            }
        } else if (state == State.RESUMING && playbackState == Player.STATE_READY) {
            // 一時停止中にバッファリング終了
            state = State.READY;
            this.playerView.showPausedAfterBuffering();
            ((MovieListener) this.listener).onMovieStallEnd(this);
            if (timeoutToken != null) {
                // cancel timeout
                handler.removeCallbacksAndMessages(timeoutToken);
                timeoutToken = null;
            }
        } else if (state == State.REPLAYING && playbackState == Player.STATE_READY) {
            // replay後, 再生可能になった
            state = State.READY;

            this.playerView.showReady();
            ((MovieListener) this.listener).onMovieReady();

            if (timeoutToken != null) {
                // cancel timeout
                handler.removeCallbacksAndMessages(timeoutToken);
                timeoutToken = null;
            }
        }
    }

    @Override
    public final void onPlayerError(@NonNull final PlaybackException error) {
        // exoplayer のエラーコードを SDK のエラーコードへ変換する.
        final ErrorCode errorCode;
        // Each listed ExoPlayer code maps to the ErrorCode of the same number, and any code not
        // listed becomes EXOPLAYER_ERROR_OTHER.
        switch (error.errorCode) {
            case 1000: errorCode = ErrorCode.EXOPLAYER_ERROR_1000; break;
            case 1001: errorCode = ErrorCode.EXOPLAYER_ERROR_1001; break;
            case 1002: errorCode = ErrorCode.EXOPLAYER_ERROR_1002; break;
            case 1003: errorCode = ErrorCode.EXOPLAYER_ERROR_1003; break;
            case 1004: errorCode = ErrorCode.EXOPLAYER_ERROR_1004; break;
            case 2000: errorCode = ErrorCode.EXOPLAYER_ERROR_2000; break;
            case 2001: errorCode = ErrorCode.EXOPLAYER_ERROR_2001; break;
            case 2002: errorCode = ErrorCode.EXOPLAYER_ERROR_2002; break;
            case 2003: errorCode = ErrorCode.EXOPLAYER_ERROR_2003; break;
            case 2004: errorCode = ErrorCode.EXOPLAYER_ERROR_2004; break;
            case 2005: errorCode = ErrorCode.EXOPLAYER_ERROR_2005; break;
            case 2006: errorCode = ErrorCode.EXOPLAYER_ERROR_2006; break;
            case 2007: errorCode = ErrorCode.EXOPLAYER_ERROR_2007; break;
            case 2008: errorCode = ErrorCode.EXOPLAYER_ERROR_2008; break;
            case 3001: errorCode = ErrorCode.EXOPLAYER_ERROR_3001; break;
            case 3002: errorCode = ErrorCode.EXOPLAYER_ERROR_3002; break;
            case 3003: errorCode = ErrorCode.EXOPLAYER_ERROR_3003; break;
            case 3004: errorCode = ErrorCode.EXOPLAYER_ERROR_3004; break;
            case 4001: errorCode = ErrorCode.EXOPLAYER_ERROR_4001; break;
            case 4002: errorCode = ErrorCode.EXOPLAYER_ERROR_4002; break;
            case 4003: errorCode = ErrorCode.EXOPLAYER_ERROR_4003; break;
            case 4004: errorCode = ErrorCode.EXOPLAYER_ERROR_4004; break;
            case 4005: errorCode = ErrorCode.EXOPLAYER_ERROR_4005; break;
            case 5001: errorCode = ErrorCode.EXOPLAYER_ERROR_5001; break;
            case 5002: errorCode = ErrorCode.EXOPLAYER_ERROR_5002; break;
            case 6000: errorCode = ErrorCode.EXOPLAYER_ERROR_6000; break;
            case 6001: errorCode = ErrorCode.EXOPLAYER_ERROR_6001; break;
            case 6002: errorCode = ErrorCode.EXOPLAYER_ERROR_6002; break;
            case 6003: errorCode = ErrorCode.EXOPLAYER_ERROR_6003; break;
            case 6004: errorCode = ErrorCode.EXOPLAYER_ERROR_6004; break;
            case 6005: errorCode = ErrorCode.EXOPLAYER_ERROR_6005; break;
            case 6006: errorCode = ErrorCode.EXOPLAYER_ERROR_6006; break;
            case 6007: errorCode = ErrorCode.EXOPLAYER_ERROR_6007; break;
            case 6008: errorCode = ErrorCode.EXOPLAYER_ERROR_6008; break;
            default: errorCode = ErrorCode.EXOPLAYER_ERROR_OTHER; break;
        }
        final PlaybackError playbackError = new PlaybackError(errorCode, error);
        // Always reported, but the listener gets only the first error, whether it came from the
        // player or from a timeout.
        playbackError.report();
        if (state != State.ERROR) {
            state = State.ERROR;
            ((MovieListener) this.listener).onMovieError(playbackError);
        }
    }

    /**
     * Only the first frame after prepare moves PREPARING to READY. After replay, READY comes from
     * Player.STATE_READY instead.
     */
    @Override
    public final void onRenderedFirstFrame() {
        // state management.
        if (this.state == State.PREPARING) {
            state = State.READY;

            this.playerView.showReady();
            ((MovieListener) this.listener).onMovieReady();
        }
    }

    @Override
    public final void onStopped() {

    }
}
