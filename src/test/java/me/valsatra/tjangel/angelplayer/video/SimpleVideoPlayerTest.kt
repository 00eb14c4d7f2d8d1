/*
 * Exercises SimpleVideoPlayer inside an activity under Robolectric, with ShadowMediaPlayer
 * simulating the engine and the main looper advanced by hand through idle. The helpers register
 * fake sources, reach private state through ReflectionHelpers by field name, and find children by
 * exact class. Those field names and the view's child types are therefore part of what the tests
 * depend on. The tests cover preparing and playing, switching sources, playback controls, event
 * timing, buffering transitions, built-in and XML-named controllers, previews, the debug board,
 * options and measuring.
 */
package me.valsatra.tjangel.angelplayer.video

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.util.AttributeSet
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import java.io.File
import java.time.Duration
import me.valsatra.tjangel.angelplayer.R
import me.valsatra.tjangel.angelplayer.TAngelPlayerProgm
import me.valsatra.tjangel.angelplayer.internal.PlayerState
import me.valsatra.tjangel.angelplayer.listener.OnVideoBufferingListener
import me.valsatra.tjangel.angelplayer.listener.OnVideoCompletionListener
import me.valsatra.tjangel.angelplayer.listener.OnVideoErrorListener
import me.valsatra.tjangel.angelplayer.listener.OnVideoInfoListener
import me.valsatra.tjangel.angelplayer.listener.OnVideoPreparedListener
import me.valsatra.tjangel.angelplayer.listener.OnVideoProgressChangeListener
import me.valsatra.tjangel.angelplayer.player.proxy.FakeMediaPlayer
import me.valsatra.tjangel.angelplayer.render.widget.AbsRenderView
import me.valsatra.tjangel.angelplayer.video.control.IVideoControlView
import me.valsatra.tjangel.angelplayer.video.control.VideoControlHandler
import me.valsatra.tjangel.angelplayer.video.control.widget.SimpleVideoControllerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SimpleVideoPlayerTest {

    /**
     * One activity per test instance; each player replaces the previous content view through
     * setContentView.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun resetDebugMode() {
        // debugMode is a global switch, so a test that turns it on must not leak it into the next
        // test.
        TAngelPlayerProgm.debugMode = false
    }

    /**
     * Registers path with the shadow as a source of durationMs with a 100 ms preparation delay, so
     * idle(200) is enough to finish preparing.
     */
    private fun video(path: String, durationMs: Int = 80_000): Uri {
        val uri = Uri.parse(path)
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(activity, uri),
            ShadowMediaPlayer.MediaInfo(durationMs, 100)
        )
        return uri
    }

    /**
     * Attaches the player to the activity so it takes part in layout like a view in an app.
     */
    private fun newPlayer(attrs: AttributeSet? = null): SimpleVideoPlayer =
            SimpleVideoPlayer(activity, attrs).also { activity.setContentView(it) }

    /**
     * Returns a player that has prepared and started uri: 200 ms covers the 100 ms preparation
     * delay.
     */
    private fun playing(uri: Uri, attrs: AttributeSet? = null): SimpleVideoPlayer =
            newPlayer(attrs).apply { setVideoURI(uri); idle(200) }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Reads curState from the view's private playerState field.
     */
    private fun state(player: AbsVideoPlayer): PlayerState.PlayStat =
            ReflectionHelpers.getField<PlayerState>(player, "playerState").curState

    /**
     * Returns the engine inside the view's mediaPlayer wrapper, read from its private player
     * field.
     */
    private fun engine(player: AbsVideoPlayer): MediaPlayer = ReflectionHelpers.getField(player.mediaPlayer, "player")

    /**
     * Finds the first direct child whose class is exactly type, so a subclass of type does not
     * match, and a missing child throws NoSuchElementException.
     */
    private fun <T : View> child(player: AbsVideoPlayer, type: Class<T>): T =
            type.cast((0 until player.childCount).map { player.getChildAt(it) }.first { it.javaClass == type })

    /**
     * True when some view at or under view matches text, as findViewsWithText finds it.
     */
    private fun shows(view: View, text: String): Boolean =
            ArrayList<View>().also { view.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    /**
     * Polls for up to five seconds of wall time, sleeping 10 ms and advancing the looper 10 ms
     * each round, for behaviour that needs both real time and looper time to pass. The final
     * assert fails the test if condition never held.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            idle(10)
        }
        assertTrue(condition())
    }

    private fun controller(player: AbsVideoPlayer) = child(player, SimpleVideoControllerView::class.java)

    /**
     * Calls the buffering listener that the view installed on the engine directly, simulating an
     * engine report of percent.
     */
    private fun bufferingUpdate(player: AbsVideoPlayer, percent: Int) =
            ReflectionHelpers.getField<MediaPlayer.OnBufferingUpdateListener>(engine(player), "mOnBufferingUpdateListener")
                    .onBufferingUpdate(engine(player), percent)

    /**
     * Returns the controller's seek bar together with the framework listener that VideoSeekBar
     * installed on it, so tests can drive drags without touch events.
     */
    private fun seekBarListener(player: AbsVideoPlayer): Pair<SeekBar, SeekBar.OnSeekBarChangeListener> {
        val seekBar = controller(player).requirePlaybackProgressBar() as SeekBar
        return seekBar to ReflectionHelpers.getField(seekBar, "mOnSeekBarChangeListener")
    }

    /**
     * Returns the messages of log entries with the given priority under the AbsVideoPlayer tag.
     */
    private fun logs(type: Int) = ShadowLog.getLogsForTag("AbsVideoPlayer").filter { it.type == type }.map { it.msg }

    @Test
    fun playsTheVideoOnceItIsPrepared() {
        val uri = video("file:///sdcard/a.mp4")
        val player = newPlayer()
        var preparedUri: Uri? = null
        player.videoPreparedListener = OnVideoPreparedListener { _, it -> preparedUri = it }

        player.setVideoURI(uri)
        // setVideoURI starts preparing at once; the state is PREPARING before the looper runs the
        // prepared callback.
        assertEquals(PlayerState.PlayStat.STATE_PREPARING, state(player))
        idle(200)

        // After preparing, the view starts the engine itself and passes the uri to the prepared
        // listener.
        assertEquals(PlayerState.PlayStat.STATE_PLAYING, state(player))
        assertEquals(uri, preparedUri)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(engine(player)).state)
        // 80,000 ms shows as 01:20 in the controller's duration text.
        assertEquals(true, shows(child(player, SimpleVideoControllerView::class.java), "01:20"))
        // The first ImageView child is expected to be hidden during playback; the preview-image
        // test shows that it is the preview.
        assertEquals(View.GONE, child(player, ImageView::class.java).visibility)

        // The render view is child 0, and its SurfaceView is its own child 0, as SurfaceRenderView
        // adds it.
        val surfaceView = (player.getChildAt(0) as ViewGroup).getChildAt(0) as SurfaceView
        val holder = shadowOf(surfaceView).fakeSurfaceHolder
        // Firing surfaceCreated by hand checks that SurfaceRenderView hands the holder to the
        // engine.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        assertSame(holder, ReflectionHelpers.getField(engine(player), "mSurfaceHolder"))
    }

    @Test
    fun anotherUriOpensWhileTheFirstPreparesOrAfterItFailed() {
        val player = newPlayer()
        // As on a device, the engine refuses a call in a state that does not allow it.
        shadowOf(engine(player)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
        // A second uri that arrives while the first is preparing must end with b playing at its
        // 5,000 ms duration, even with the engine enforcing states.
        player.setVideoURI(video("file:///sdcard/a.mp4"))
        player.setVideoURI(video("file:///sdcard/b.mp4", 5_000))
        idle(200)
        assertEquals(PlayerState.PlayStat.STATE_PLAYING, state(player))
        assertEquals(5_000, player.duration)

        player.setVideoURI(video("file:///sdcard/c.mp4"))
        // After an error is reported while c prepares, opening d must still play d.
        shadowOf(engine(player)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        player.setVideoURI(video("file:///sdcard/d.mp4", 7_000))
        idle(200)
        assertEquals(PlayerState.PlayStat.STATE_PLAYING, state(player))
        assertEquals(7_000, player.duration)
    }

    @Test
    fun controlsPlayback() {
        val player = playing(video("file:///sdcard/a.mp4"))
        val engine = engine(player)
        assertEquals(80_000, player.duration)

        // pause reaches the engine, and isPlaying follows it.
        player.pause()
        assertFalse(player.isPlaying)
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(engine).state)
        player.seekTo(20_000)
        // idle(50) lets the seek complete before the position is read.
        idle(50)
        assertEquals(20_000, player.currentPosition)

        // Muting before start is expected to reach the engine as a zero left volume.
        player.mute(true)
        player.start()
        assertTrue(player.isPlaying)
        assertEquals(0f, shadowOf(engine).leftVolume)
        // A 40 percent report is kept and returned by bufferPercentage.
        bufferingUpdate(player, 40)
        assertEquals(40, player.bufferPercentage)
        assertEquals(engine.audioSessionId, player.audioSessionId)

        // After stop the button shows again, and a later start is expected not to resume play.
        player.stop()
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(engine).state)
        assertFalse(player.isPlaying)
        assertEquals(View.VISIBLE, controller(player).requirePlaybackControlButton().visibility)
        player.start()
        assertFalse(player.isPlaying)
        // destroy releases the engine, which ends in state END, and clears the listeners set on
        // the view.
        player.destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(engine).state)
        assertNull(player.videoPreparedListener)

        // Ticks left running after destroy would overwrite the shown position with 0.
        val destroyedWhilePlaying = playing(video("file:///sdcard/b.mp4"))
        destroyedWhilePlaying.destroy()
        // Writes 00:05 after destroy, then waits past the default 500 ms period in real time; the
        // text must still be there.
        controller(destroyedWhilePlaying).updatePlaybackProgress(5_000)
        Thread.sleep(700)
        idle(0)
        assertTrue(shows(controller(destroyedWhilePlaying), "00:05"))
    }

    @Test
    fun reportsEventsAtTheOptionsPeriod() {
        val player = newPlayer()
        val events = mutableListOf<String>()
        // LONG sets a 1000 ms period, which the timing assert below relies on.
        player.options = Options.Builder().setProgressPeriod(Options.ProgressPeriod.LONG).build()
        player.videoProgressChangeListener = OnVideoProgressChangeListener { _, _ -> events += "progress" }
        player.videoInfoListener = OnVideoInfoListener { _, what, _ -> events += "info $what" }
        player.videoCompletionListener = OnVideoCompletionListener { events += "completion" }
        player.videoErrorListener = OnVideoErrorListener { _, what, _ -> events += "error $what" }
        player.setVideoURI(video("file:///sdcard/a.mp4", 3_000))
        idle(200)
        // The 3,000 ms video is now prepared and playing; events from preparing are cleared so
        // only later ones count.
        events.clear()

        val started = System.nanoTime()
        // waitFor advances real time and looper time together until the first tick arrives.
        waitFor { "progress" in events }
        // The default period of 500 ms would tick well before this.
        assertTrue(Duration.ofNanos(System.nanoTime() - started).toMillis() >= 900L)
        // MEDIA_INFO_VIDEO_TRACK_LAGGING is 700 and MEDIA_ERROR_UNKNOWN is 1, the values in the
        // expected strings.
        shadowOf(engine(player)).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING, 0)
        // 4,000 ms of looper time runs the 3,000 ms video to its end, for the completion event.
        idle(4_000)
        shadowOf(engine(player)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)

        assertTrue(events.containsAll(listOf("info 700", "completion", "error 1")))
    }

    @Test
    fun bufferingStartsOnlyFromIdleAndEndsOnce() {
        val player = playing(video("file:///sdcard/a.mp4"))
        val events = mutableListOf<String>()
        player.videoBufferingListener = object : OnVideoBufferingListener {
            override fun onVideoBufferingStart(player: AbsVideoPlayer) { events += "start" }
            override fun onVideoBufferingUpdate(player: AbsVideoPlayer, percent: Int) { events += "$percent" }
            override fun onVideoBufferingEnd(player: AbsVideoPlayer) { events += "end" }
        }

        // Five engine reports, the last two both 100.
        listOf(0, 30, 60, 100, 100).forEach { bufferingUpdate(player, it) }

        // Traced: 0 is forwarded with no start; 30 starts buffering from idle before it is
        // forwarded; 60 is only forwarded; the first 100 ends buffering before it is forwarded;
        // the second 100 is forwarded without a second end.
        assertEquals(listOf("0", "start", "30", "60", "end", "100", "100"), events)
    }

    @Test
    fun builtInControllerShowsProgressAndPlays() {
        val player = playing(video("file:///sdcard/a.mp4", 5_000))
        val controller = controller(player)
        val button = controller.requirePlaybackControlButton()
        // The button is hidden while the video plays.
        assertEquals(View.GONE, button.visibility)

        bufferingUpdate(player, 40)
        // 40 percent of the seek bar's 1000 steps.
        assertEquals(400, (controller.requirePlaybackProgressBar() as SeekBar).secondaryProgress)
        idle(1_200)
        // After about a second of play the position text reaches 00:01, while the duration text
        // shows 00:05 throughout.
        waitFor { shows(controller, "00:01") }
        assertTrue(shows(controller, "00:05"))

        // Running past the 5,000 ms end completes the video and brings the button back.
        idle(5_000)
        assertEquals(View.VISIBLE, button.visibility)
        // The click reaches the player through the controller's parent, so the player view must be
        // a MediaPlayerControl.
        button.performClick()
        assertTrue(player.isPlaying)
        assertEquals(View.GONE, button.visibility)
    }

    @Test
    fun seekBarSeeksToTheDraggedFraction() {
        val player = playing(video("file:///sdcard/a.mp4"))
        val progress = mutableListOf<Int>()
        player.videoProgressChangeListener = OnVideoProgressChangeListener { _, it -> progress += it }
        val (seekBar, listener) = seekBarListener(player)
        idle(1_000)

        // A touch with no progress change must not jump back: after a second of play, the position
        // stays at or past 1,000 ms.
        listener.onStartTrackingTouch(seekBar)
        listener.onStopTrackingTouch(seekBar)
        idle(50)
        assertTrue(player.currentPosition >= 1_000)
        progress.clear()
        // Ticks must resume once the touch ends.
        waitFor { progress.isNotEmpty() }

        // Paused, the position is exact: a late tick's redraw moves Robolectric's clock a frame.
        player.pause()
        listener.onStartTrackingTouch(seekBar)
        // Dragging to 250 of 1000 steps on the 80,000 ms video seeks to 250 * 80,000 / 1000 =
        // 20,000 ms.
        listener.onProgressChanged(seekBar, 250, true)
        listener.onStopTrackingTouch(seekBar)
        idle(0)
        assertEquals(20_000, player.currentPosition)
    }

    @Test
    fun ticTokStyleTogglesOnAnyTapWithItsOwnButton() {
        val player = playing(video("file:///sdcard/a.mp4"))
        // Options set after playback has started must still apply, both the tap-anywhere style and
        // the button image.
        player.options = Options.Builder()
                .setStyle(Options.Style.TICTOK)
                .setPlayButtonRes(android.R.drawable.ic_media_pause)
                .build()
        val controller = controller(player)
        val button = controller.requirePlaybackControlButton() as ImageView

        // A tap on the controller itself, not on the button, pauses and shows the button with the
        // configured image.
        controller.performClick()
        assertFalse(player.isPlaying)
        assertEquals(View.VISIBLE, button.visibility)
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(button.drawable).createdFromResId)
        controller.performClick()
        assertTrue(player.isPlaying)
    }

    @Test
    fun controlHandlerNamedInXmlProvidesTheController() {
        // The handler class is given by its full name in player_controlHandler and built through
        // its no-argument constructor.
        val attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.player_controlHandler, RecordingControlHandler::class.java.name)
                .build()
        val player = playing(video("file:///sdcard/a.mp4"), attrs)
        val handler = player.videoControlHandler as RecordingControlHandler

        // The view shows the handler's controller, reports one loading for the single video and
        // one playing state. Because toggleControlState returns true, the view leaves the button
        // as the handler left it, still visible.
        assertSame(handler.controller, controller(player))
        assertEquals(1, handler.loadings)
        assertEquals(listOf(true), handler.states)
        assertEquals(View.VISIBLE, handler.controller!!.requirePlaybackControlButton().visibility)
    }

    @Test
    fun controlHandlerOfAMissingOrOtherClassIsSkipped() {
        // One name does not resolve and the other is a class that is not a VideoControlHandler.
        // Each must leave the handler null and fall back to the built-in controller, without which
        // controller(player) would throw.
        for (name in listOf("no.such.Handler", NotAControlHandler::class.java.name)) {
            val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.player_controlHandler, name).build()
            val player = newPlayer(attrs)
            assertNull(player.videoControlHandler)
            controller(player)
        }
        // Exactly one error log across both names is expected.
        assertEquals(1, logs(android.util.Log.ERROR).size)
    }

    @Test
    fun showsPreviewImagesFromXmlDrawableAndLocalUri() {
        val attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.player_preview, "@android:drawable/ic_media_play")
                .build()
        val player = newPlayer(attrs)
        val preview = child(player, ImageView::class.java)
        // The image is applied through the looper, so idle(0) runs before each check.
        idle(0)
        assertEquals(android.R.drawable.ic_media_play, shadowOf(preview.drawable).createdFromResId)

        val drawable = ColorDrawable(0xFF336699.toInt())
        player.setPreviewImageDrawable(drawable)
        idle(0)
        assertSame(drawable, preview.drawable)

        val local = File.createTempFile("preview", ".png")
        local.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // A local file path loads as a bitmap; a remote https uri is refused with one error log
        // and leaves the local image shown.
        player.setPreviewImageURI(Uri.parse(local.path))
        player.setPreviewImageURI(Uri.parse("https://example.com/preview.png"))
        idle(0)
        assertTrue(preview.drawable is BitmapDrawable)
        assertEquals(listOf("No remote URI support for display preview image"), logs(android.util.Log.ERROR))
    }

    @Test
    fun debugBoardFollowsDebugModeXmlAndSwitch() {
        // With global debug mode on, the board appears without any XML and lists the player state
        // and the duration.
        TAngelPlayerProgm.debugMode = true
        val board = child(playing(video("file:///sdcard/a.mp4")), DebugInfoTextView::class.java)
        assertTrue(board.text.contains("player-state: STATE_PLAYING"))
        assertTrue(board.text.contains("video-duration: 80000"))
        TAngelPlayerProgm.debugMode = false

        // With global mode off, player_debug in XML alone adds the board; child() throws if it is
        // missing.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.player_debug, "true").build()
        child(newPlayer(attrs), DebugInfoTextView::class.java)

        val player = newPlayer()
        // enableDebugInfo switches between VISIBLE and INVISIBLE, so the board stays in the
        // layout.
        player.enableDebugInfo(true)
        idle(0)
        val switched = child(player, DebugInfoTextView::class.java)
        assertEquals(View.VISIBLE, switched.visibility)
        player.enableDebugInfo(false)
        idle(0)
        assertEquals(View.INVISIBLE, switched.visibility)
    }

    @Test
    fun settingOptionsReappliesThePlayMode() {
        val player = newPlayer()
        // Each assignment of options is expected to apply the play mode to the engine at once.
        player.options = Options.Builder().setPlayMode(Options.PlayMode.LOOPING).build()
        assertTrue(player.mediaPlayer.isLooping)
        player.options = player.options.createNew().setPlayMode(Options.PlayMode.ONESHOT).build()
        assertFalse(player.mediaPlayer.isLooping)
    }

    @Test
    fun renderViewKeepsTheVideoAspectRatio() {
        val player = playing(video("file:///sdcard/a.mp4"))
        // A 200x100 video in a 400x400 frame: 400 * 100 < 400 * 200, so SurfaceRenderView keeps
        // the width at 400 and sets the height to 400 * 100 / 200 = 200.
        ReflectionHelpers.getField<MediaPlayer.OnVideoSizeChangedListener>(engine(player), "mOnVideoSizeChangedListener")
                .onVideoSizeChanged(engine(player), 200, 100)
        val renderView = player.getChildAt(0) as AbsRenderView

        val exactly400 = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY)
        renderView.measure(exactly400, exactly400)
        val surface = renderView.getChildAt(0)
        assertEquals(400 to 200, surface.measuredWidth to surface.measuredHeight)
    }

    @Test
    fun editModeUsesTheFakePlayer() {
        // The override answers during the base constructor, so the view picks FakeMediaPlayer;
        // setVideoURI on an unregistered path then must not throw.
        val player = object : SimpleVideoPlayer(activity) {
            override fun isInEditMode() = true
        }
        assertTrue(player.mediaPlayer is FakeMediaPlayer)
        player.setVideoURI(Uri.parse("file:///sdcard/unknown.mp4"))
    }

    @Test
    fun debugLogsOnlyInDebugMode() {
        // Without debug mode nothing is logged at DEBUG under the AbsVideoPlayer tag; with it, the
        // prepared path logs a message starting with onPrepared.
        playing(video("file:///sdcard/a.mp4"))
        assertTrue(logs(android.util.Log.DEBUG).isEmpty())

        TAngelPlayerProgm.debugMode = true
        playing(video("file:///sdcard/b.mp4"))
        assertTrue(logs(android.util.Log.DEBUG).any { it.startsWith("onPrepared") })
    }
}

/**
 * Records what the view asks of it and hands out one controller, created on the first request and
 * reused after that.
 */
class RecordingControlHandler : VideoControlHandler {
    var controller: SimpleVideoControllerView? = null
    var loadings = 0
    val states = mutableListOf<Boolean>()

    override fun provideController(context: android.content.Context): IVideoControlView =
            controller ?: SimpleVideoControllerView(context).also { controller = it }

    override fun indicateLoading(controller: IVideoControlView) {
        loadings++
    }

    override fun toggleControlState(controller: IVideoControlView, playing: Boolean, style: Options.Style): Boolean {
        states += playing
        // Returning true tells the view that the handler has shown the state, so the view leaves
        // the button visible.
        return true
    }
}

/**
 * Is not a VideoControlHandler, for the skip test.
 */
class NotAControlHandler
