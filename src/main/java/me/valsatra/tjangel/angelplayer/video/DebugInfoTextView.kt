/*
 * Sets the text and background colours once, after the TextView constructor has run, so colours
 * from attrs are overridden for those two properties.
 */
package me.valsatra.tjangel.angelplayer.video

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.TextView

/**
 * The debug board over the video: light text on a dark, half-transparent ground, readable over
 * any frame.
 */
class DebugInfoTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : TextView(context, attrs) {

    init {
        setTextColor(Color.WHITE)
        setBackgroundColor(0x99000000.toInt())
    }
}
