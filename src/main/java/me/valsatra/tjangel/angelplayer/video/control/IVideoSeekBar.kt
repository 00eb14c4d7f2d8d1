/*
 * Lets a controller's seek bar take several change listeners and report its max. The view scales a
 * drag against that max: 250 of 1000 on an 80,000 ms video is 20,000 ms in the tests.
 */
package me.valsatra.tjangel.angelplayer.video.control

/**
 * The seek bar of a controller.
 */
interface IVideoSeekBar {

    fun getMax(): Int

    fun addOnSeekBarChangeListener(listener: OnSeekBarChangeListener)

    interface OnSeekBarChangeListener {

        fun onProgressChanged(seekBar: IVideoSeekBar, progress: Int, fromUser: Boolean)

        fun onStartTrackingTouch(seekBar: IVideoSeekBar)

        fun onStopTrackingTouch(seekBar: IVideoSeekBar)
    }
}
