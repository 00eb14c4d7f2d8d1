/*
 * Installs its one framework listener at construction and fans each event out to a list. Callers
 * must use addOnSeekBarChangeListener, because setOnSeekBarChangeListener would replace the
 * fan-out.
 */
package me.valsatra.tjangel.angelplayer.video.control.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar
import me.valsatra.tjangel.angelplayer.video.control.IVideoSeekBar

/**
 * A [SeekBar] of 1000 steps that passes its changes on to every added
 * [IVideoSeekBar.OnSeekBarChangeListener].
 */
class VideoSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.seekBarStyle
) : SeekBar(context, attrs, defStyleAttr), IVideoSeekBar {

    private val listeners = mutableListOf<IVideoSeekBar.OnSeekBarChangeListener>()

    init {
        // 1000 steps is the scale the controller maps positions and buffer percentages onto.
        max = 1000
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Passes this bar as the IVideoSeekBar, not the framework SeekBar argument, to
                // listeners in the order they were added.
                listeners.forEach { it.onProgressChanged(this@VideoSeekBar, progress, fromUser) }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                listeners.forEach { it.onStartTrackingTouch(this@VideoSeekBar) }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                listeners.forEach { it.onStopTrackingTouch(this@VideoSeekBar) }
            }
        })
    }

    override fun addOnSeekBarChangeListener(listener: IVideoSeekBar.OnSeekBarChangeListener) {
        listeners += listener
    }

    fun clearOnSeekBarChangeListeners() {
        // Drops only the added listeners; the framework listener stays installed, so events still
        // arrive but reach no one.
        listeners.clear()
    }
}
