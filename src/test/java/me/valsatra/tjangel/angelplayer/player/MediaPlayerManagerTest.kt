/*
 * Drives the agent's player through Robolectric's ShadowMediaPlayer. It checks that each wrapped
 * listener receives the IMediaPlayer rather than the engine, and that the player reports zeros
 * once released.
 */
package me.valsatra.tjangel.angelplayer.player

import android.app.Application
import android.media.MediaPlayer
import android.media.SubtitleData
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.time.Duration
import me.valsatra.tjangel.angelplayer.player.proxy.SystemMediaPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MediaPlayerManagerTest {

    @Test
    fun agentPlayerHandsItselfToEveryListenerAndReportsZeroAfterRelease() {
        val context = RuntimeEnvironment.getApplication() as Application
        val uri = Uri.parse("file:///sdcard/a.mp4")
        // Registers a 1,000 ms source with the shadow, with a 10 ms preparation delay, so
        // setDataSource and prepare succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), ShadowMediaPlayer.MediaInfo(1_000, 10))
        val player = MediaPlayerManager.getPlayerAgent().getMediaPlayer(context)
        assertTrue(player is SystemMediaPlayer)
        // Reads the wrapper's private engine by its field name, so renaming that field breaks this
        // test.
        val engine = ReflectionHelpers.getField<MediaPlayer>(player, "player")
        val calls = mutableListOf<Pair<String, IMediaPlayer>>()
        player.setOnPreparedListener { calls += "prepared" to it }
        player.setOnInfoListener { mp, _, _ -> calls += "info" to mp; false }
        player.setOnSeekCompleteListener { calls += "seek" to it }
        player.setOnCompletionListener { calls += "completion" to it }
        player.setOnErrorListener { mp, _, _ -> calls += "error" to mp; true }
        player.setOnSubtitleDataListener({ mp, _ -> calls += "subtitle" to mp }, Handler(Looper.getMainLooper()))

        player.setDataSource(context, uri)
        player.prepareAsync()
        // Runs the main looper past the 10 ms preparation delay so the prepared callback fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        shadowOf(engine).invokeInfoListener(MediaPlayer.MEDIA_INFO_METADATA_UPDATE, 0)
        player.start()
        player.seekTo(500)
        // One simulated second covers the seek and the rest of the 1,000 ms video, so seek
        // completion and then completion are both recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_000))
        // Calls the subtitle listener stored in the engine directly, to simulate a subtitle event.
        ReflectionHelpers.getField<MediaPlayer.OnSubtitleDataListener>(engine, "mExtSubtitleDataListener")
                .onSubtitleData(engine, SubtitleData(0, 0L, 0L, ByteArray(0)))
        shadowOf(engine).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)

        // The list order checks that every event arrived once and in sequence.
        assertEquals(listOf("prepared", "info", "seek", "completion", "subtitle", "error"), calls.map { it.first })
        assertTrue(calls.all { it.second === player })

        // As on a device, the released engine refuses every query.
        shadowOf(engine).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        player.release()
        assertEquals(0L to 0, player.duration to player.currentPosition)
        assertEquals(0 to 0, player.videoWidth to player.videoHeight)
    }
}
