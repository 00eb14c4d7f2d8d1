/*
 * Ties the player's display to the SurfaceView's surface through the holder callback. Once the
 * video's size is known, it fits the SurfaceView to that size.
 */
package me.valsatra.tjangel.angelplayer.render.widget

import android.content.Context
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import me.valsatra.tjangel.angelplayer.player.IMediaPlayer

/**
 * Draws the video on a [SurfaceView], centred and fitted to the video's aspect ratio. The surface
 * is handed to [player] while it exists.
 */
class SurfaceRenderView(
    context: Context,
    private val player: IMediaPlayer
) : AbsRenderView(context), SurfaceHolder.Callback {

    private val surfaceView = SurfaceView(context)

    private var videoWidth = 0

    private var videoHeight = 0

    init {
        surfaceView.holder.addCallback(this)
        addView(surfaceView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        player.setDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Detaching when the surface is destroyed keeps the player from drawing into a surface
        // that no longer exists.
        player.setDisplay(null)
    }

    override fun onVideoSizeChanged(width: Int, height: Int) {
        videoWidth = width
        videoHeight = height
        requestLayout()
    }

    override fun destroy() {
        // Stops later surface events from reaching a player that is about to be released.
        surfaceView.holder.removeCallback(this)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Until a positive size arrives, the child keeps the plain match-parent measure.
        if (videoWidth <= 0 || videoHeight <= 0) {
            return
        }
        var width = measuredWidth
        var height = measuredHeight
        // The ratios are compared by cross-multiplying in Long, with no division and no overflow.
        // A 400x400 frame with a 200x100 video gives 400*100 < 400*200, so the width stays 400 and
        // the height becomes 400*100/200 = 200.
        if (width.toLong() * videoHeight > height.toLong() * videoWidth) {
            width = (height.toLong() * videoWidth / videoHeight).toInt()
        } else {
            height = (width.toLong() * videoHeight / videoWidth).toInt()
        }
        surfaceView.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
    }
}
