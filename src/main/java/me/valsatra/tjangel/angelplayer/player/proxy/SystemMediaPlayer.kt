/*
 * Adapts the platform MediaPlayer to the IMediaPlayer contract by forwarding each control call to
 * a single privately held MediaPlayer. Each listener setter wraps the caller's IMediaPlayer
 * callback in a MediaPlayer callback that reports this wrapper, not the platform player, as the
 * source. The duration, position and video size getters turn IllegalStateException into zero, so
 * callers can poll them in any state. The usual MediaPlayer order still applies: set a data
 * source, call prepareAsync, wait for the prepared callback, then start; releasePlayer ends the
 * instance.
 */
package me.valsatra.tjangel.angelplayer.player.proxy

import android.annotation.TargetApi
import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.Surface
import android.view.SurfaceHolder
import me.valsatra.tjangel.angelplayer.player.AbsMediaPlayer
import me.valsatra.tjangel.angelplayer.player.IMediaPlayer
import me.valsatra.tjangel.angelplayer.video.MediaInfo

/**
 * System Internal [IMediaPlayer] impl.
 *
 * @see IMediaPlayer
 * @see MediaPlayer
 */
class SystemMediaPlayer(context: Context) : AbsMediaPlayer(context) {

    /**
     * Created with the wrapper and never reassigned, so after releasePlayer this object has no
     * usable player left.
     */
    private val player: MediaPlayer = MediaPlayer()

    override fun setDisplay(holder: SurfaceHolder?) {
        player.setDisplay(holder)
    }

    override fun setSurface(surface: Surface?) {
        player.setSurface(surface)
    }

    override fun setDataSource(context: Context, uri: Uri) {
        player.setDataSource(context, uri)
    }

    override fun setLooping(looping: Boolean) {
        player.isLooping = looping
    }

    override fun isLooping(): Boolean = player.isLooping

    override fun setScreenOnWhilePlaying(screenOn: Boolean) {
        player.setScreenOnWhilePlaying(screenOn)
    }

    override fun prepareAsync() {
        player.prepareAsync()
    }

    override fun start() {
        player.start()
    }

    override fun stop() {
        player.stop()
    }

    override fun pause() {
        player.pause()
    }

    override fun seekTo(msec: Int) {
        player.seekTo(msec)
    }

    override fun setVolume(leftVolume: Float, rightVolume: Float) {
        player.setVolume(leftVolume, rightVolume)
    }

    override fun isPlaying(): Boolean = player.isPlaying

    /**
     * Widens the platform's millisecond duration to Long; reading it before preparation throws
     * IllegalStateException, which is reported here as 0.
     */
    override fun getDuration(): Long = try {
        player.duration.toLong()
    } catch (ex: IllegalStateException) {
        0L
    }

    /**
     * Same fallback as getDuration: an invalid state yields position 0 instead of an exception.
     */
    override fun getCurrentPosition(): Int = try {
        player.currentPosition
    } catch (ex: IllegalStateException) {
        0
    }

    /**
     * Width and height both fall back to 0 on an invalid state, so a caller sizing a view should
     * treat 0 as not yet known.
     */
    override fun getVideoWidth(): Int = try {
        player.videoWidth
    } catch (ex: IllegalStateException) {
        0
    }

    override fun getVideoHeight(): Int = try {
        player.videoHeight
    } catch (ex: IllegalStateException) {
        0
    }

    override fun reset() {
        player.reset()
    }

    override fun getAudioSessionId(): Int = player.audioSessionId

    /**
     * Always null; this backend supplies no MediaInfo.
     */
    override fun getMediadata(): MediaInfo? = null

    /**
     * The platform subtitle listener exists only from API 28; the annotation only silences lint,
     * so callers must check the SDK level before calling this.
     */
    @TargetApi(Build.VERSION_CODES.P)
    override fun setOnSubtitleDataListener(listener: IMediaPlayer.OnSubtitleDataListener, handler: Handler) {
        // Passes this wrapper rather than the platform player, so the listener receives the
        // IMediaPlayer it registered with; callbacks run on the given handler.
        val subtitleListener = MediaPlayer.OnSubtitleDataListener { _, data ->
            listener.onSubtitleData(this, data)
        }
        player.setOnSubtitleDataListener(subtitleListener, handler)
    }

    override fun releasePlayer() {
        player.release()
    }

    override fun setOnBufferingUpdateListenerProxy(listener: IMediaPlayer.OnBufferingUpdateListener?) {
        // A null listener produces a null platform callback, which clears any callback set
        // earlier; the same pattern holds for every setter below.
        val buffListener = listener?.let {
            MediaPlayer.OnBufferingUpdateListener { _, percent ->
                listener.onBufferingUpdate(this, percent)
            }
        }
        player.setOnBufferingUpdateListener(buffListener)
    }

    override fun setOnCompletionListenerProxy(listener: IMediaPlayer.OnCompletionListener?) {
        val completionListener = listener?.let {
            MediaPlayer.OnCompletionListener {
                listener.onCompletion(this)
            }
        }
        player.setOnCompletionListener(completionListener)
    }

    override fun setOnErrorListenerProxy(listener: IMediaPlayer.OnErrorListener?) {
        val errorListener = listener?.let {
            // The caller's Boolean goes back to the platform unchanged: true marks the error as
            // handled, while false lets MediaPlayer go on to call the completion listener.
            MediaPlayer.OnErrorListener { _, what, extra ->
                return@OnErrorListener listener.onError(this, what, extra)
            }
        }
        player.setOnErrorListener(errorListener)
    }

    override fun setOnInfoListenerProxy(listener: IMediaPlayer.OnInfoListener?) {
        val infoListener = listener?.let {
            // Returns the caller's Boolean to the platform unchanged, as in the error case.
            MediaPlayer.OnInfoListener { _, what, extra ->
                return@OnInfoListener listener.onInfo(this, what, extra)
            }
        }
        player.setOnInfoListener(infoListener)
    }

    override fun setOnPreparedListenerProxy(listener: IMediaPlayer.OnPreparedListener?) {
        val preparedListener = listener?.let {
            MediaPlayer.OnPreparedListener {
                listener.onPrepared(this)
            }
        }
        player.setOnPreparedListener(preparedListener)
    }

    override fun setOnSeekCompleteListenerProxy(listener: IMediaPlayer.OnSeekCompleteListener?) {
        val seekCompleteListener = listener?.let {
            MediaPlayer.OnSeekCompleteListener {
                listener.onSeekComplete(this)
            }
        }
        player.setOnSeekCompleteListener(seekCompleteListener)
    }

    override fun setOnVideoSizeChangedListenerProxy(listener: IMediaPlayer.OnVideoSizeChangedListener?) {
        val sizeChangedListener = listener?.let {
            // Width and height come straight from the platform callback and may be 0 when the size
            // is not yet known.
            MediaPlayer.OnVideoSizeChangedListener { _, width, height ->
                listener.onVideoSizeChanged(this, width, height)
            }
        }
        player.setOnVideoSizeChangedListener(sizeChangedListener)
    }

    override fun setOnTimedTextListenerProxy(listener: IMediaPlayer.OnTimedTextListener?) {
        val timedTextListener = listener?.let {
            // The platform TimedText object is handed through as is.
            MediaPlayer.OnTimedTextListener { _, text ->
                listener.onTimedText(this, text)
            }
        }
        player.setOnTimedTextListener(timedTextListener)
    }
}
