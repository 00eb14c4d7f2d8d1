package me.valsatra.tjangel.angelplayer.video

import android.app.Activity
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import java.time.Duration
import me.valsatra.tjangel.angelplayer.TAngelPlayerProgm
import me.valsatra.tjangel.angelplayer.internal.PlayerState
import me.valsatra.tjangel.angelplayer.listener.OnVideoPreparedListener
import me.valsatra.tjangel.angelplayer.video.control.widget.SimpleVideoControllerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SimpleVideoPlayerTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun resetDebugMode() {
        TAngelPlayerProgm.debugMode = false
    }

    private fun video(path: String, durationMs: Int = 80_000): Uri {
        val uri = Uri.parse(path)
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(activity, uri),
            ShadowMediaPlayer.MediaInfo(durationMs, 100)
        )
        return uri
    }

    private fun newPlayer(attrs: AttributeSet? = null): SimpleVideoPlayer =
            SimpleVideoPlayer(activity, attrs).also { activity.setContentView(it) }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun state(player: AbsVideoPlayer): PlayerState.PlayStat =
            ReflectionHelpers.getField<PlayerState>(player, "playerState").curState

    private fun engine(player: AbsVideoPlayer): MediaPlayer = ReflectionHelpers.getField(player.mediaPlayer, "player")

    private fun <T : View> child(player: AbsVideoPlayer, type: Class<T>): T =
            (0 until player.childCount).map { player.getChildAt(it) }.first { it.javaClass == type } as T

    private fun shows(view: View, text: String): Boolean =
            ArrayList<View>().also { view.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    @Test
    fun playsTheVideoOnceItIsPrepared() {
        val uri = video("file:///sdcard/a.mp4")
        val player = newPlayer()
        var preparedUri: Uri? = null
        player.videoPreparedListener = OnVideoPreparedListener { _, it -> preparedUri = it }

        player.setVideoURI(uri)
        assertEquals(PlayerState.PlayStat.STATE_PREPARING, state(player))
        idle(200)

        assertEquals(PlayerState.PlayStat.STATE_PLAYING, state(player))
        assertEquals(uri, preparedUri)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(engine(player)).state)
        assertEquals(true, shows(child(player, SimpleVideoControllerView::class.java), "01:20"))
        assertEquals(View.GONE, child(player, ImageView::class.java).visibility)

        val surfaceView = (player.getChildAt(0) as ViewGroup).getChildAt(0) as SurfaceView
        val holder = shadowOf(surfaceView).fakeSurfaceHolder
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        assertSame(holder, ReflectionHelpers.getField(engine(player), "mSurfaceHolder"))
    }
}
