/*
 * Implements every IMediaPlayer call as a no-op or a zero, false or null answer, so a view in edit
 * mode can run its full setup path without an engine. Because the listener setters drop their
 * listeners, no prepared, completion or error callback ever fires. setDataSource accepts any uri
 * without opening it.
 */
package me.valsatra.tjangel.angelplayer.player.proxy

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.view.Surface
import android.view.SurfaceHolder
import me.valsatra.tjangel.angelplayer.player.IMediaPlayer
import me.valsatra.tjangel.angelplayer.video.MediaInfo

/**
 * The [IMediaPlayer] of the layout editor's preview: it plays nothing, calls no listener and
 * reports an empty, stopped video.
 */
class FakeMediaPlayer : IMediaPlayer {

    override fun setDisplay(holder: SurfaceHolder?) {}

    override fun setSurface(surface: Surface?) {}

    /**
     * Opens nothing, so even a uri that does not exist succeeds, as the edit-mode test relies on.
     */
    override fun setDataSource(context: Context, uri: Uri) {}

    override fun setLooping(looping: Boolean) {}

    override fun isLooping(): Boolean = false

    override fun setScreenOnWhilePlaying(screenOn: Boolean) {}

    override fun prepareAsync() {}

    override fun start() {}

    override fun stop() {}

    override fun pause() {}

    override fun seekTo(msec: Int) {}

    override fun setVolume(leftVolume: Float, rightVolume: Float) {}

    override fun isPlaying(): Boolean = false

    /**
     * A zero duration takes the controller's duration > 0 branch off, so its seek bar stays at 0.
     */
    override fun getDuration(): Long = 0L

    override fun getCurrentPosition(): Int = 0

    override fun getVideoWidth(): Int = 0

    override fun getVideoHeight(): Int = 0

    override fun reset() {}

    override fun release() {}

    override fun getAudioSessionId(): Int = 0

    /**
     * Null is the one answer here that a caller must check before use.
     */
    override fun getMediadata(): MediaInfo? = null

    override fun setOnSubtitleDataListener(listener: IMediaPlayer.OnSubtitleDataListener, handler: Handler) {}

    override fun setOnBufferingUpdateListener(listener: IMediaPlayer.OnBufferingUpdateListener?) {}

    override fun setOnCompletionListener(listener: IMediaPlayer.OnCompletionListener?) {}

    override fun setOnErrorListener(listener: IMediaPlayer.OnErrorListener?) {}

    override fun setOnInfoListener(listener: IMediaPlayer.OnInfoListener?) {}

    override fun setOnPreparedListener(listener: IMediaPlayer.OnPreparedListener?) {}

    override fun setOnSeekCompleteListener(listener: IMediaPlayer.OnSeekCompleteListener?) {}

    override fun setOnTimedTextListener(listener: IMediaPlayer.OnTimedTextListener?) {}

    override fun setOnVideoSizeChangedListener(listener: IMediaPlayer.OnVideoSizeChangedListener?) {}
}
