/*
 * Contract between a player view and its controller. The view pushes duration, position and
 * buffering in, and takes the button and seek bar out to wire them to itself.
 */
package me.valsatra.tjangel.angelplayer.video.control

import android.view.View

/**
 * A controller over the video. Only controllers that are Views are shown.
 */
interface IVideoControlView {

    val view: View

    fun requirePlaybackControlButton(): View

    fun requirePlaybackProgressBar(): IVideoSeekBar

    /**
     * @param duration in ms
     */
    fun updateDuration(duration: Int)

    /**
     * @param progress the position in ms
     */
    fun updatePlaybackProgress(progress: Int)

    fun updateBufferingProgress(percent: Int)

    fun destroy()
}
