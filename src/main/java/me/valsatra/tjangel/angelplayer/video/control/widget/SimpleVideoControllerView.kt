/*
 * Builds its layout in code: a centred play button over a bottom bar of position text, a weighted
 * VideoSeekBar and duration text. Times arrive from the player view in ms and are shown as mm:ss.
 * The seek bar is scaled against the last duration given. The button instead acts on its parent as
 * a MediaPlayerControl.
 */
package me.valsatra.tjangel.angelplayer.video.control.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import java.util.Locale
import me.valsatra.tjangel.angelplayer.util.dip
import me.valsatra.tjangel.angelplayer.video.control.IVideoControlView
import me.valsatra.tjangel.angelplayer.video.control.IVideoSeekBar

/**
 * The built-in controller: a play button in the middle, and at the bottom the position, a seek
 * bar with the buffered part, and the duration. The button plays and pauses the player view that
 * holds this controller.
 */
class SimpleVideoControllerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), IVideoControlView {

    private val playButton = ImageView(context)

    private val seekBar = VideoSeekBar(context)

    private val positionText = TextView(context)

    private val durationText = TextView(context)

    private var duration = 0

    init {
        playButton.setImageResource(android.R.drawable.ic_media_play)
        playButton.setOnClickListener {
            (parent as? MediaController.MediaPlayerControl)?.apply {
                if (isPlaying) pause() else start()
            }
        }
        addView(playButton, LayoutParams(dip(context, 64f), dip(context, 64f), Gravity.CENTER))

        val padding = dip(context, 8f)
        positionText.setTextColor(Color.WHITE)
        durationText.setTextColor(Color.WHITE)
        val bottomBar = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(0x99000000.toInt())
            addView(positionText)
            addView(seekBar, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(durationText)
        }
        addView(bottomBar, LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))

        updateDuration(0)
        updatePlaybackProgress(0)
    }

    override val view: View
        get() = this

    override fun requirePlaybackControlButton(): View = playButton

    override fun requirePlaybackProgressBar(): IVideoSeekBar = seekBar

    override fun updateDuration(duration: Int) {
        // Stored because updatePlaybackProgress scales the seek bar by it; a new duration does not
        // re-scale the bar until the next progress update.
        this.duration = duration
        durationText.text = formatTime(duration)
    }

    override fun updatePlaybackProgress(progress: Int) {
        positionText.text = formatTime(progress)
        // Long arithmetic keeps progress * max from overflowing. 20,000 ms of 80,000 ms on a
        // 1000-step bar gives 250; a zero or negative duration pins the bar at 0.
        seekBar.progress = if (duration > 0) (progress.toLong() * seekBar.max / duration).toInt() else 0
    }

    override fun updateBufferingProgress(percent: Int) {
        // Maps a percent of 100 onto max: 40 on a 1000-step bar gives 400.
        seekBar.secondaryProgress = percent * seekBar.max / 100
    }

    override fun destroy() {
        playButton.setOnClickListener(null)
        seekBar.clearOnSeekBarChangeListeners()
    }

    private fun formatTime(ms: Int): String {
        // Shows whole seconds only, with no cap on minutes: 80,000 ms gives 80 s and shows 01:20,
        // and 5,999 ms shows 00:05.
        val seconds = ms / 1000
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }
}
