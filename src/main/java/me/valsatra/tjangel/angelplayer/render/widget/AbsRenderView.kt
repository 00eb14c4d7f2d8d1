package me.valsatra.tjangel.angelplayer.render.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * The view a player view draws its video on.
 */
abstract class AbsRenderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The video's size in pixels, as the player reports it.
     */
    abstract fun onVideoSizeChanged(width: Int, height: Int)

    /**
     * Lets go of the player; called before the player is released.
     */
    abstract fun destroy()
}
