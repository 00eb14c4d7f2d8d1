package me.valsatra.tjangel.angelplayer.video

import android.content.Context
import android.util.AttributeSet
import me.valsatra.tjangel.angelplayer.render.widget.AbsRenderView
import me.valsatra.tjangel.angelplayer.render.widget.SurfaceRenderView

/**
 * The player view, for layouts and code: draws the video on a [SurfaceRenderView].
 */
open class SimpleVideoPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbsVideoPlayer(context, attrs, defStyleAttr) {

    /**
     * Runs during the base class's construction, so it uses only the base class's members.
     */
    override fun requireRenderSurface(): AbsRenderView = SurfaceRenderView(context, mediaPlayer)
}
