/*
 * Splits IMediaPlayer into a fixed public half and an abstract half. Each public listener setter
 * and release only call the matching protected method, so a subclass implements playback calls and
 * the proxy setters but never overrides the public setters. The context passed in is kept for
 * subclasses to build their engine with; nothing here reads it.
 */
package me.valsatra.tjangel.angelplayer.player

import android.content.Context

/**
 * Base of the [IMediaPlayer] implementations: each listener setter hands its listener to the
 * implementation's proxy, which wraps it for the engine underneath.
 */
abstract class AbsMediaPlayer(protected val context: Context) : IMediaPlayer {

    /**
     * This is the whole of release, so any step a release needs, including handling a repeated
     * call, belongs in the subclass.
     */
    protected abstract fun releasePlayer()

    /**
     * A null listener reaches every proxy unchanged, so each proxy must handle null itself.
     */
    protected abstract fun setOnBufferingUpdateListenerProxy(listener: IMediaPlayer.OnBufferingUpdateListener?)

    protected abstract fun setOnCompletionListenerProxy(listener: IMediaPlayer.OnCompletionListener?)

    protected abstract fun setOnErrorListenerProxy(listener: IMediaPlayer.OnErrorListener?)

    protected abstract fun setOnInfoListenerProxy(listener: IMediaPlayer.OnInfoListener?)

    protected abstract fun setOnPreparedListenerProxy(listener: IMediaPlayer.OnPreparedListener?)

    protected abstract fun setOnSeekCompleteListenerProxy(listener: IMediaPlayer.OnSeekCompleteListener?)

    /**
     * Timed text goes through a proxy here, but subtitle data does not: setOnSubtitleDataListener
     * stays abstract for subclasses to implement directly.
     */
    protected abstract fun setOnTimedTextListenerProxy(listener: IMediaPlayer.OnTimedTextListener?)

    protected abstract fun setOnVideoSizeChangedListenerProxy(listener: IMediaPlayer.OnVideoSizeChangedListener?)

    override fun release() {
        releasePlayer()
    }

    override fun setOnBufferingUpdateListener(listener: IMediaPlayer.OnBufferingUpdateListener?) {
        setOnBufferingUpdateListenerProxy(listener)
    }

    override fun setOnCompletionListener(listener: IMediaPlayer.OnCompletionListener?) {
        setOnCompletionListenerProxy(listener)
    }

    override fun setOnErrorListener(listener: IMediaPlayer.OnErrorListener?) {
        setOnErrorListenerProxy(listener)
    }

    override fun setOnInfoListener(listener: IMediaPlayer.OnInfoListener?) {
        setOnInfoListenerProxy(listener)
    }

    override fun setOnPreparedListener(listener: IMediaPlayer.OnPreparedListener?) {
        setOnPreparedListenerProxy(listener)
    }

    override fun setOnSeekCompleteListener(listener: IMediaPlayer.OnSeekCompleteListener?) {
        setOnSeekCompleteListenerProxy(listener)
    }

    override fun setOnTimedTextListener(listener: IMediaPlayer.OnTimedTextListener?) {
        setOnTimedTextListenerProxy(listener)
    }

    override fun setOnVideoSizeChangedListener(listener: IMediaPlayer.OnVideoSizeChangedListener?) {
        setOnVideoSizeChangedListenerProxy(listener)
    }
}
