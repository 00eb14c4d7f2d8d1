/*
 * An abstract video view that layers a render surface, a preview image, a controller view and an
 * optional debug text in a FrameLayout, and serves MediaController.MediaPlayerControl over a
 * lazily created IMediaPlayer. setVideoURI leads to openVideo, which calls prepareAsync and marks
 * the shared PlayerState as preparing with auto-start. InnerPlayerCallbacks turns player events
 * into PlayerState changes and calls onPlaybackStatusChanged, which starts playback, runs or stops
 * the progress timer, updates the controller and refreshes the debug text. While playback runs, a
 * Timer posts position updates to the UI thread; the seek bar listener halts them during drags and
 * seek completion restarts them. Subclasses supply the render surface, which the init block
 * requests during construction.
 */
package me.valsatra.tjangel.angelplayer.video

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.media.TimedText
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.MediaController
import android.widget.TextView
import androidx.annotation.IntRange
import androidx.annotation.UiThread
import java.util.Timer
import kotlin.concurrent.schedule
import me.valsatra.tjangel.angelplayer.R
import me.valsatra.tjangel.angelplayer.TAngelPlayerProgm
import me.valsatra.tjangel.angelplayer.audio.AudioAssistant
import me.valsatra.tjangel.angelplayer.internal.PlayerState
import me.valsatra.tjangel.angelplayer.listener.OnVideoBufferingListener
import me.valsatra.tjangel.angelplayer.listener.OnVideoCompletionListener
import me.valsatra.tjangel.angelplayer.listener.OnVideoErrorListener
import me.valsatra.tjangel.angelplayer.listener.OnVideoInfoListener
import me.valsatra.tjangel.angelplayer.listener.OnVideoPreparedListener
import me.valsatra.tjangel.angelplayer.listener.OnVideoProgressChangeListener
import me.valsatra.tjangel.angelplayer.player.IMediaPlayer
import me.valsatra.tjangel.angelplayer.player.MediaPlayerManager
import me.valsatra.tjangel.angelplayer.player.proxy.FakeMediaPlayer
import me.valsatra.tjangel.angelplayer.render.widget.AbsRenderView
import me.valsatra.tjangel.angelplayer.util.dip
import me.valsatra.tjangel.angelplayer.util.innerLogD
import me.valsatra.tjangel.angelplayer.util.innerLogErr
import me.valsatra.tjangel.angelplayer.video.control.IVideoControlView
import me.valsatra.tjangel.angelplayer.video.control.IVideoSeekBar
import me.valsatra.tjangel.angelplayer.video.control.VideoControlHandler
import me.valsatra.tjangel.angelplayer.video.control.widget.SimpleVideoControllerView

/**
 * Children are added in order render surface, preview image, controller, debug text, so each later
 * view draws above the earlier ones.
 */
abstract class AbsVideoPlayer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), MediaController.MediaPlayerControl {

    /**
     * Called once from the init block, which runs inside the base constructor, before any property
     * initializer of the subclass has run, so implementations cannot rely on their own initialized
     * fields.
     */
    protected abstract fun requireRenderSurface(): AbsRenderView

    /**
     * Assigned in setupRenderSurface during init, so it is set before any other method can run;
     * destroy() releases it.
     */
    protected lateinit var renderView: AbsRenderView

    /**
     * Stays null when the provided controller is not a View, and every controller update below is
     * then skipped.
     */
    protected var videoControllerView: IVideoControlView? = null

    protected var videoPreviewImage: ImageView? = null

    protected var audioAssistant: AudioAssistant? = null

    /**
     * Shared by the public playback controls and InnerPlayerCallbacks; every change of curState is
     * followed by onPlaybackStatusChanged, which acts on the new value.
     */
    protected val playerState = PlayerState()

    /**
     * Records where the user drags and seeks only on release. For example, progress 250 of max
     * 1000 gives 0.25, and with a duration of 120000 ms the release seeks to 30000 ms.
     */
    private val mVideoSeekBarChangeListener: IVideoSeekBar.OnSeekBarChangeListener by lazy {
        object : IVideoSeekBar.OnSeekBarChangeListener {
            /**
             * Set only by user-driven changes, so progress set by code never causes a seek on
             * release; cleared once the seek is issued.
             */
            private var enableSeekVideo = false
            private var seekProgress = 0f

            override fun onProgressChanged(seekBar: IVideoSeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    this.enableSeekVideo = true
                    // Kept as a fraction of the bar so that it can be scaled by the player
                    // duration, which uses a different range than the bar.
                    this.seekProgress = progress / seekBar.getMax().toFloat()
                }
            }

            override fun onStartTrackingTouch(seekBar: IVideoSeekBar) {
                // Periodic updates would move the thumb while it is dragged. The timer restarts
                // through onSeekComplete, via onPlaybackSeeked, after a seek is issued, or on
                // release when the drag seeks nothing.
                terminateProgressTimer()
            }

            /**
             * Inside apply, duration and seekTo resolve to the IMediaPlayer, while enableSeekVideo
             * still refers to this listener's own field.
             */
            override fun onStopTrackingTouch(seekBar: IVideoSeekBar) {
                mediaPlayer.apply {
                    if (enableSeekVideo) {
                        val seekPosition = (duration * seekProgress).toInt()
                        seekTo(seekPosition)
                        enableSeekVideo = false
                    } else if (playerState.isPlaying) {
                        startProgressTimer()
                    }
                }
            }
        }
    }

    /**
     * Set only through setVideoURI; openVideo uses it as the data source and requireVideoUri
     * returns it.
     */
    private var _videoUri: Uri? = null

    /**
     * Filled from the player_preview attribute or setPreviewImageDrawable; each preview setter
     * clears the other source, so refresh sees at most one of them set.
     */
    private var _previewImageDrawable: Drawable? = null

    private var _previewImageUri: Uri? = null

    /**
     * Null until it is first read or assigned; requirePlayerOptions then fills in a default.
     */
    private var _options: Options? = null

    /**
     * Assigning here runs onOptionsUpdate, which touches mediaPlayer and so creates the player if
     * it does not exist yet.
     */
    var options: Options
        get() {
            return requirePlayerOptions()
        }
        set(value) {
            _options = value
            onOptionsUpdate(value)
        }

    /**
     * Created on first access. Edit mode gets a FakeMediaPlayer, so layout previews never open a
     * real player.
     */
    val mediaPlayer: IMediaPlayer by lazy {
        ensureMediaPlayer()
    }

    var videoPreparedListener: OnVideoPreparedListener? = null
    var videoBufferingListener: OnVideoBufferingListener? = null
    var videoProgressChangeListener: OnVideoProgressChangeListener? = null
    var videoCompletionListener: OnVideoCompletionListener? = null
    var videoInfoListener: OnVideoInfoListener? = null
    var videoErrorListener: OnVideoErrorListener? = null

    /**
     * A handler assigned after construction does not replace the controller view already installed
     * in init, but it is still consulted for loading and play-state display.
     */
    var videoControlHandler: VideoControlHandler? = null

    init {
        // Debug output is turned on if either the global debug mode or the player_debug attribute
        // asks for it.
        var showDebug = TAngelPlayerProgm.debugMode
        var controllerHandlerAccessName = ""


        context.obtainStyledAttributes(attrs, R.styleable.AbsVideoPlayer, defStyleAttr, 0)
                .apply {
                    if (hasValue(R.styleable.AbsVideoPlayer_player_preview)) {
                        getDrawable(R.styleable.AbsVideoPlayer_player_preview)?.let {
                            this@AbsVideoPlayer._previewImageDrawable = it
                        }
                    }
                    if (hasValue(R.styleable.AbsVideoPlayer_player_controlHandler)) {
                        controllerHandlerAccessName =
                                getString(R.styleable.AbsVideoPlayer_player_controlHandler) ?: ""
                    }
                    showDebug = showDebug or getBoolean(
                        R.styleable.AbsVideoPlayer_player_debug,
                        false
                    )
                }
                .recycle()

        // The handler must be bound before installControllerView, so that its provideController
        // can supply the controller view.
        if (controllerHandlerAccessName.isNotEmpty()) {
            bindControllerByCName(controllerHandlerAccessName)
        }

        // Added first, so the preview image and the controller draw above the video.
        val renderSurface = requireRenderSurface()
        setupRenderSurface(renderSurface)


        // Written straight into _options, which skips the setter and onOptionsUpdate, so the media
        // player is not created during construction.
        if (showDebug) {
            _options = requirePlayerOptions().createNew()
                .apply {
                    setShowDebug(true)
                }.build()
        }

        installPreviewImage()
        installControllerView()
        // The getter returns the default options when the debug branch above did not run.
        if (options.showDebug) {
            installDebugInfoText()
        }

        prepareView()

    }

    /**
     * Reapplies looping to the player and the click handling to the controller, and posts refresh
     * so that the preview image and the debug board follow the new options.
     */
    protected open fun onOptionsUpdate(options: Options) {
        setupMediaPlayer(mediaPlayer)

        prepareView()

        post {
            refresh()
        }
    }

    /**
     * Applies the preview image and the debug text once all children have been inflated.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        refresh()
    }

    /**
     * Refreshes again on attach, since preview changes may have been set while the view was
     * detached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        refresh()
    }

    /**
     * Does nothing unless PlayerState reports a playback state. The state is marked playing and
     * dispatched before the player starts, so the progress timer and the controller are updated
     * first. The volume is chosen from the mute flag here, because mute() changes it only while
     * the player is playing.
     */
    override fun start() {
        val canPlayback = isInPlaybackState()
        if (canPlayback) {
            playerState.apply {
                isPlaying = true
                curState = PlayerState.PlayStat.STATE_PLAYING
                onPlaybackStatusChanged()
            }
        }

        // Inside apply, start() and setVolume resolve to the IMediaPlayer, not to this view.
        mediaPlayer.apply {
            if (canPlayback) {
                start()

                if (playerState.mutePlayback) {
                    setVolume(0f, 0f)
                } else {
                    setVolume(1f, 1f)
                }
            }
        }

    }

    /**
     * The flag is cleared before the check, so isPlaying below reflects only the player. If the
     * player still reports playing, curState is left as it is and onPlaybackStatusChanged handles
     * that state again.
     */
    override fun pause() {
        mediaPlayer.apply {
            pause()

            playerState.isPlaying = false
            if (!isPlaying) {
                playerState.curState = PlayerState.PlayStat.STATE_PAUSED
            }

            onPlaybackStatusChanged()
        }
    }

    /**
     * Returns 0 outside a playback state, so the player is never queried while idle, preparing or
     * failed.
     */
    override fun getCurrentPosition(): Int = if (isInPlaybackState()) mediaPlayer.currentPosition else 0

    /**
     * Throws unless PlayerState reports a playback state; onPrepared sets curState to PREPARED
     * before it calls this.
     */
    protected fun requireVideoUri(): Uri {
        if (!playerState.isInPlaybackState()) {
            throw IllegalStateException("Current not in playback state")
        }
        return _videoUri!!
    }

    /**
     * The player's duration is narrowed to Int for the MediaPlayerControl contract; outside a
     * playback state it reports 0.
     */
    override fun getDuration(): Int = if (isInPlaybackState()) mediaPlayer.duration.toInt() else 0

    override fun seekTo(msec: Int) {
        mediaPlayer.seekTo(msec)
    }

    override fun canPause(): Boolean = true

    override fun canSeekBackward(): Boolean = true

    override fun canSeekForward(): Boolean = true

    /**
     * Caches the session id in playerState. A value of 0 counts as not yet fetched, so a player
     * that returns 0 is asked again on each call.
     */
    override fun getAudioSessionId(): Int = playerState.let {
        if (it.audioSessionId == 0) {
            it.audioSessionId = mediaPlayer.audioSessionId
        }
        it.audioSessionId
    }

    /**
     * True if either the state flag or the player says so, which is why pause and
     * handlePlayingStatChanged clear the flag explicitly.
     */
    override fun isPlaying(): Boolean = playerState.isPlaying || mediaPlayer.isPlaying

    /**
     * Last percent stored by onBufferingUpdate; 0 until the first update arrives.
     */
    @IntRange(from = 0, to = 100)
    override fun getBufferPercentage(): Int = playerState.bufferedPercent

    /**
     * The flag always persists, but the volume changes at once only while the player is playing;
     * otherwise start() applies it later.
     */
    fun mute(on: Boolean) {
        playerState.mutePlayback = on
        mediaPlayer.apply {
            if (this.isPlaying) {
                if (on) {
                    this.setVolume(0f, 0f)
                } else {
                    this.setVolume(1f, 1f)
                }
            }
        }
    }

    /**
     * Stops without reset, leaving curState STOPPED.
     */
    open fun stop() {
        stopPlayback(false)
    }

    /**
     * Stops and resets first, which also cancels the progress timer, then releases the surface,
     * the player and the controller, and drops all listeners. Touching mediaPlayer here creates it
     * if it was never used.
     */
    open fun destroy() {
        stopPlayback(true)

        renderView.destroy()

        mediaPlayer.release()

        videoControllerView?.destroy()

        videoPreparedListener = null
        videoBufferingListener = null
        videoProgressChangeListener = null
        videoCompletionListener = null
        videoInfoListener = null
        videoErrorListener = null
    }

    /**
     * An equal URI returns at once, even after stop(). A null URI stops or resets the player and
     * then opens nothing, because openVideo skips a null URI.
     */
    fun setVideoURI(uri: Uri?) {
        if (_videoUri == uri) {
            return
        }

        // A player in a playback state is stopped and reset to idle before the new source is set.
        if (isInPlaybackState()) {
            stopPlayback(true)
        } else if (playerState.curState != PlayerState.PlayStat.STATE_IDLE) {
            // Still preparing, stopped or failed: reset() alone returns it to idle.
            mediaPlayer.reset()
        }

        _videoUri = uri
        openVideo()
    }

    fun isInPlaybackState(): Boolean = playerState.isInPlaybackState()

    /**
     * Does nothing if the flag already matches; otherwise it assigns rebuilt options through the
     * setter, so onOptionsUpdate shows or hides the debug board.
     */
    fun enableDebugInfo(enable: Boolean) {
        if (options.showDebug == enable) {
            return
        }

        options = options
                .createNew()
                .apply {
                    setShowDebug(enable)
                }
                .build()
    }

    /**
     * Clears the URI so that refresh shows this drawable; passing null leaves the preview empty.
     */
    fun setPreviewImageDrawable(image: Drawable?) {
        this._previewImageUri = null
        this._previewImageDrawable = image
        post {
            refresh()
        }
    }

    /**
     * For example, content and file URIs are shown, while http and https ones are logged and
     * ignored.
     */
    fun setPreviewImageURI(uri: Uri) {
        // Only non-http(s) schemes pass, since "http" also prefixes "https". A URI without a
        // scheme is a local path and passes too.
        val localUri =
                if (uri.scheme?.startsWith("http", ignoreCase = true) != true) uri else null
        if (localUri != null) {
            this._previewImageDrawable = null
            this._previewImageUri = localUri
            post {
                refresh()
            }
        } else {
            innerLogErr(
                "AbsVideoPlayer",
                "No remote URI support for display preview image"
            )
        }
    }

    /**
     * addViewInLayout adds the child without requesting a new layout, which suits its use during
     * construction. The image covers the render surface until onPlaybackStatusChanged hides it on
     * PREPARED.
     */
    protected fun installPreviewImage() {
        val previewImageView = ImageView(context)
        previewImageView.scaleType = ImageView.ScaleType.FIT_CENTER
        addViewInLayout(
            previewImageView,
            -1,
            FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT),
            true
        )
        videoPreviewImage = previewImageView
    }

    /**
     * Uses the handler's controller if one is bound, otherwise a SimpleVideoControllerView. A
     * controller that is not a View is neither attached nor kept.
     */
    protected fun installControllerView() {
        val controllerView: IVideoControlView =
                videoControlHandler?.provideController(context) ?: SimpleVideoControllerView(
                    context
                )
        if (controllerView is View) {
            addViewInLayout(
                controllerView,
                -1,
                FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT),
                true
            )
            videoControllerView = controllerView
        }

        // Registers the shared seek listener so that drags stop and restart the progress timer.
        videoControllerView?.requirePlaybackProgressBar()?.addOnSeekBarChangeListener(mVideoSeekBarChangeListener)
    }

    /**
     * At most one timer exists at a time; each start cancels the previous one.
     */
    private var _progressTimer: Timer? = null

    /**
     * For MEDIUM the first update comes 500 ms after the start and then every 500 ms. Timer tasks
     * run on the timer's own thread.
     */
    protected fun startProgressTimer() {
        _progressTimer?.cancel()
        val timer = Timer()
        val period = when (options.progressPeriod) {
            Options.ProgressPeriod.LONG -> 1000L
            Options.ProgressPeriod.MEDIUM -> 500L
            Options.ProgressPeriod.SHOT -> 300L
        }
        timer.schedule(period, period) {
            // progress updates touch views, so hand them to the UI thread
            post {
                updatePlaybackProgress(getCurrentPosition())
            }
        }
        _progressTimer = timer
    }

    /**
     * Does nothing when no timer is running.
     */
    protected fun terminateProgressTimer() {
        _progressTimer?.cancel()
        _progressTimer = null
    }

    /**
     * Runs after each curState change. PREPARED pushes the duration to the controller, hides the
     * preview and, with autoStart set, calls start(), which dispatches again as PLAYING. The debug
     * text is refreshed for every state, including unhandled ones.
     */
    protected open fun onPlaybackStatusChanged() {
        when (playerState.curState) {
            // Asks the handler for a controller on each call and hands that instance to
            // indicateLoading.
            PlayerState.PlayStat.STATE_PREPARING -> videoControlHandler?.let {
                val controller = it.provideController(context)
                it.indicateLoading(controller)
            }

            PlayerState.PlayStat.STATE_PREPARED -> {
                updateVideoDuration()
                togglePreviewImage(false)
                if (playerState.autoStart) {
                    start()
                }
            }

            PlayerState.PlayStat.STATE_PLAYING -> handlePlayingStatChanged(true)

            PlayerState.PlayStat.STATE_PAUSED -> handlePlayingStatChanged(false)

            PlayerState.PlayStat.STATE_PLAYBACK_COMPLETED -> {
                handlePlayingStatChanged(false)
                videoCompletionListener?.onVideoPlayCompletion(this@AbsVideoPlayer)
            }

            PlayerState.PlayStat.STATE_ERROR -> handlePlayingStatChanged(false)

            else -> {
            }
        }

        refreshDebugInfo()
    }

    /**
     * Its result becomes the return value of InnerPlayerCallbacks.onError, after the state change
     * and the error listener have already run.
     */
    protected open fun onPlaybackError(what: Int, extra: Int): Boolean = false

    /**
     * Buffering start and end update the buffering state and the listener. The first rendered
     * frame moves the state to PLAYING if it is not already there, which starts the progress
     * timer. Every event, handled or not, is forwarded to videoInfoListener, and false is always
     * returned.
     */
    protected open fun onPlaybackInfoEvent(what: Int, extra: Int): Boolean {
        when (what) {
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                playerState.bufferingState = PlayerState.BufferState.STATE_START

                videoBufferingListener?.onVideoBufferingStart(this@AbsVideoPlayer)
            }

            MediaPlayer.MEDIA_INFO_BUFFERING_END -> {
                playerState.bufferingState = PlayerState.BufferState.STATE_END

                videoBufferingListener?.onVideoBufferingEnd(this@AbsVideoPlayer)
            }

            MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
                if (playerState.curState != PlayerState.PlayStat.STATE_PLAYING) {
                    playerState.curState = PlayerState.PlayStat.STATE_PLAYING

                    onPlaybackStatusChanged()

                }
            }
        }

        videoInfoListener?.onInfo(this@AbsVideoPlayer, what, extra)
        return false
    }

    /**
     * Fires start and end once per cycle. For updates 0, 20, 50, 100: 0 changes nothing, 20 moves
     * IDLE to START and fires start, 50 fires nothing, and 100 moves to END and fires end. The
     * controller and onVideoBufferingUpdate get every percent.
     */
    protected open fun onPlaybackBufferingChanged(percent: Int) {
        var invokeBufferingCallback = false
        playerState.apply {
            if (1 <= percent && 99 >= percent) {
                if (bufferingState == PlayerState.BufferState.STATE_IDLE) {
                    bufferingState = PlayerState.BufferState.STATE_START
                    invokeBufferingCallback = true
                }
            } else if (percent == 100 && bufferingState != PlayerState.BufferState.STATE_END) {
                this.bufferingState = PlayerState.BufferState.STATE_END
                invokeBufferingCallback = true
            }
        }

        if (invokeBufferingCallback) {
            if (playerState.bufferingState == PlayerState.BufferState.STATE_END) {
                videoBufferingListener?.onVideoBufferingEnd(this@AbsVideoPlayer)
            } else {
                videoBufferingListener?.onVideoBufferingStart(this@AbsVideoPlayer)
            }
        }

        videoControllerView?.updateBufferingProgress(percent)

        videoBufferingListener?.onVideoBufferingUpdate(this@AbsVideoPlayer, percent)
    }

    /**
     * The timer restarts after any completed seek, whether started from the seek bar or from
     * seekTo.
     */
    protected open fun onPlaybackSeeked(position: Long) {
        startProgressTimer()
    }

    protected open fun onPlaybackSizeChanged(width: Int, height: Int) {
        renderView.onVideoSizeChanged(width, height)
    }

    /**
     * The named class must implement VideoControlHandler and be created by newInstance. If it is
     * missing, it is only logged; if it does not match, no handler is bound. Exceptions thrown by
     * newInstance propagate out of the constructor.
     */
    private fun bindControllerByCName(controllerHandlerAccessName: String) {
        if (controllerHandlerAccessName.isNotEmpty()) {
            var handlerClass: Class<*>? = null
            try {
                handlerClass = Class.forName(controllerHandlerAccessName)
            } catch (e: ClassNotFoundException) {
                innerLogErr("AbsVideoPlayer", e.message ?: "", e)
            }

            val controllerHandler = if (handlerClass != null
                    && VideoControlHandler::class.java.isAssignableFrom(handlerClass)) {
                handlerClass.newInstance()
            } else null

            if (controllerHandler is VideoControlHandler) {
                this.videoControlHandler = controllerHandler
            }
        } else {
            throw IllegalArgumentException("Require non-empty class name of controller-handler.")
        }
    }

    /**
     * A view can have only one parent, so the surface is detached from any earlier one before
     * being added here.
     */
    private fun setupRenderSurface(renderSurface: AbsRenderView) {
        if (renderSurface.parent != null) {
            (renderSurface.parent as ViewGroup).removeView(renderSurface)
        }

        addView(renderSurface, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        this.renderView = renderSurface
    }

    /**
     * Modes other than ONESHOT and LOOPING leave the player's looping setting unchanged.
     */
    private fun setupMediaPlayer(player: IMediaPlayer) {
        player.apply {
            when (requirePlayerOptions().playMode) {
                Options.PlayMode.ONESHOT -> setLooping(false)
                Options.PlayMode.LOOPING -> setLooping(true)
                else -> {
                }
            }
        }
    }

    /**
     * In TICTOK style a tap anywhere on the controller pauses while playing and starts when paused
     * or completed; other states ignore the tap.
     */
    private fun prepareView() {
        if (options.style == Options.Style.TICTOK) {
            videoControllerView?.view?.setOnClickListener {
                when (playerState.curState) {
                    PlayerState.PlayStat.STATE_PLAYING -> pause()
                    PlayerState.PlayStat.STATE_PAUSED,
                    PlayerState.PlayStat.STATE_PLAYBACK_COMPLETED -> start()
                    else -> Unit
                }
            }

            videoControllerView?.requirePlaybackControlButton()?.background = null
        } else {
            videoControllerView?.requirePlaybackControlButton()
        }
    }

    /**
     * Clears the state and the progress bar before the new source is set. prepareAsync returns at
     * once and onPrepared arrives later through InnerPlayerCallbacks, where autoStart makes
     * PREPARED start playback.
     */
    private fun openVideo() {
        _videoUri?.let {
            playerState.reset()

            terminateProgressTimer()
            updatePlaybackProgress(0)

            mediaPlayer.apply {
                setDataSource(context, it)
                prepareAsync()

                playerState.curState = PlayerState.PlayStat.STATE_PREPARING
                playerState.autoStart = true
                onPlaybackStatusChanged()
            }
        }
    }

    /**
     * A preview URI takes priority over a drawable; with neither set, resource 0 leaves the image
     * empty.
     */
    private fun refresh() {
        videoPreviewImage?.let { previewImage ->
            val previewImageUri = _previewImageUri
            val previewImageDrawable = _previewImageDrawable
            when {
                previewImageUri != null -> previewImage.setImageURI(previewImageUri)
                previewImageDrawable != null -> previewImage.setImageDrawable(previewImageDrawable)
                else -> previewImage.setImageResource(0)
            }
        }

        refreshDebugInfo()
    }

    /**
     * The progress timer runs only while playing. The flag is set before the controller update,
     * which reads isPlaying().
     */
    private fun handlePlayingStatChanged(playing: Boolean) {
        when (playing) {
            true -> {
                startProgressTimer()
            }

            else -> {
                terminateProgressTimer()
            }
        }

        playerState.isPlaying = playing
        toggleControllerIndicateState(playing)
    }

    /**
     * With resetIdle the player is also reset and returns to IDLE, ready for a new data source.
     */
    private fun stopPlayback(resetIdle: Boolean) {
        mediaPlayer.apply {
            stop()
            if (resetIdle) {
                reset()
            }
        }
        // A stopped player must be prepared again before start, so playback and its timer end here.
        playerState.curState =
                if (resetIdle) PlayerState.PlayStat.STATE_IDLE else PlayerState.PlayStat.STATE_STOPPED
        handlePlayingStatChanged(false)
    }

    @UiThread
    private fun togglePreviewImage(visible: Boolean) {
        videoPreviewImage?.visibility = when (visible) {
            true -> VISIBLE
            else -> GONE
        }
    }

    /**
     * The handler may take over the display by returning true. Otherwise, in TICTOK style, a
     * non-zero playButtonRes is applied as the image of an ImageView button or as the background
     * of any other view, and in every style the button shows only while not playing.
     */
    @UiThread
    private fun toggleControllerIndicateState(playing: Boolean) {
        val controlView = videoControllerView ?: return

        val displayByCustomHandler = videoControlHandler?.toggleControlState(
            controlView, playing, options.style
        ) ?: false
        if (displayByCustomHandler) {
            return
        }

        var indicateVisible = false
        if (options.style == Options.Style.TICTOK) {
            options.assets.playButtonRes?.let {
                if (it != 0) {
                    val playButton = controlView.requirePlaybackControlButton()
                    when (playButton) {
                        is ImageView -> {
                            playButton.setImageResource(it)
                        }
                        else -> {
                            playButton.setBackgroundResource(it)
                        }
                    }
                }
            }
            indicateVisible = !isPlaying()
        } else {
            indicateVisible = !isPlaying()
        }

        controlView.requirePlaybackControlButton().visibility =
                if (indicateVisible) View.VISIBLE else View.GONE

    }

    @UiThread
    private fun updateVideoDuration() {
        videoControllerView?.updateDuration(getDuration())
    }

    /**
     * Called from the timer's posted tasks and from openVideo with 0; it moves the controller, the
     * debug text and the listener together.
     */
    @UiThread
    internal fun updatePlaybackProgress(progress: Int) {
        videoControllerView?.updatePlaybackProgress(progress)
        refreshDebugInfo()

        videoProgressChangeListener?.onVideoProgressChanged(this@AbsVideoPlayer, progress)
    }

    /**
     * One InnerPlayerCallbacks instance receives all eight kinds of player event. Looping is
     * applied right away, so it holds before any source is prepared.
     */
    private fun ensureMediaPlayer(): IMediaPlayer {
        if (isInEditMode) {
            return FakeMediaPlayer()
        }
        return MediaPlayerManager.getPlayerAgent()
                .getMediaPlayer(context)
                .apply {

                    InnerPlayerCallbacks().also {
                        setOnBufferingUpdateListener(it)
                        setOnCompletionListener(it)
                        setOnErrorListener(it)
                        setOnInfoListener(it)
                        setOnPreparedListener(it)
                        setOnSeekCompleteListener(it)
                        setOnTimedTextListener(it)
                        setOnVideoSizeChangedListener(it)
                    }

                    setupMediaPlayer(this)

                }
    }

    /**
     * Builds the default options once and caches them, so after the first call _options is never
     * null.
     */
    private fun requirePlayerOptions(): Options {
        return this._options ?: Options.Builder().build().also {
            this._options = it
        }
    }

    /**
     * Turns each player event into a PlayerState change and the matching hook or listener call.
     */
    inner class InnerPlayerCallbacks : IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnPreparedListener, IMediaPlayer.OnSeekCompleteListener, IMediaPlayer.OnTimedTextListener, IMediaPlayer.OnVideoSizeChangedListener {
        override fun onPrepared(mp: IMediaPlayer) {
            innerLogD(
                "AbsVideoPlayer",
                "onPrepared: playback prepared, auto-start=" + playerState.autoStart
            )
            // Set before the listener, since requireVideoUri checks the playback state. The
            // dispatch that follows may auto-start playback.
            playerState.curState = PlayerState.PlayStat.STATE_PREPARED
            videoPreparedListener?.onVideoPrepared(this@AbsVideoPlayer, requireVideoUri())
            onPlaybackStatusChanged()
        }

        override fun onBufferingUpdate(mp: IMediaPlayer, @IntRange(from = 0, to = 100) percent: Int) {
            innerLogD(
                "AbsVideoPlayer",
                "onBufferingUpdate: percent=$percent"
            )
            // Stored for getBufferPercentage and the debug text before the buffering logic runs.
            playerState.bufferedPercent = percent
            onPlaybackBufferingChanged(percent)
        }

        override fun onCompletion(mp: IMediaPlayer) {
            innerLogD(
                "AbsVideoPlayer",
                "onCompletion: playback complete"
            )
            playerState.curState = PlayerState.PlayStat.STATE_PLAYBACK_COMPLETED
            onPlaybackStatusChanged()
        }

        override fun onInfo(mp: IMediaPlayer, what: Int, extra: Int): Boolean {
            innerLogD(
                "AbsVideoPlayer",
                "onInfo: playback info, what=$what extra=$extra"
            )
            return onPlaybackInfoEvent(what, extra)
        }

        override fun onError(mp: IMediaPlayer, what: Int, extra: Int): Boolean {
            innerLogErr(
                "AbsVideoPlayer",
                "onError: playback err, what=$what extra=$extra"
            )
            // The ERROR dispatch stops the progress timer and updates the controller before
            // videoErrorListener is told.
            playerState.curState = PlayerState.PlayStat.STATE_ERROR
            onPlaybackStatusChanged()
            videoErrorListener?.onVideoPlaybackError(this@AbsVideoPlayer, what, extra)
            return onPlaybackError(what, extra)
        }

        override fun onSeekComplete(mp: IMediaPlayer) {
            // Passes the position the player reports after the seek, not the requested one.
            val position = mp.currentPosition
            innerLogErr(
                "AbsVideoPlayer",
                "onSeekComplete: seek to $position"
            )
            onPlaybackSeeked(position.toLong())
        }

        override fun onTimedText(mp: IMediaPlayer, text: TimedText?) {
        }

        override fun onVideoSizeChanged(mp: IMediaPlayer, width: Int, height: Int) {
            innerLogErr(
                "AbsVideoPlayer",
                "onVideoSizeChanged: video size change to w=$width h=$height"
            )
            onPlaybackSizeChanged(width, height)
        }
    }

    /**
     * Creates the board on demand, for when debug output is turned on after construction.
     */
    private fun ensureDebugInfoBoard(): TextView {
        if (debugInfoTextView == null) {
            installDebugInfoText()
        }
        return debugInfoTextView!!
    }

    private var debugInfoTextView: TextView? = null

    /**
     * Placed in the top-end corner with 8 dp margins and 4 dp padding. Once attached, addView lays
     * it out at once; before attach, addViewInLayout adds it without a layout request.
     */
    private fun installDebugInfoText() {
        val tv = DebugInfoTextView(context)
        tv.textSize = 12f
        tv.setPaddingRelative(
            dip(tv.context, 4f),
            dip(tv.context, 4f),
            dip(tv.context, 4f),
            dip(tv.context, 4f)
        )

        tv.layoutParams = FrameLayout.LayoutParams(
            WRAP_CONTENT,
            WRAP_CONTENT
        ).apply {
            gravity = Gravity.TOP or Gravity.END
            topMargin = dip(context, 8f)
            rightMargin = dip(context, 8f)
        }

        if (this.isAttachedToWindow) {
            addView(tv, tv.layoutParams)
        } else {
            addViewInLayout(tv, -1, tv.layoutParams, true)
        }

        debugInfoTextView = tv
    }

    @SuppressLint("SetTextI18n")
    private fun refreshDebugInfo() {
        // INVISIBLE hides the board but keeps its space in the layout, and the text is not updated
        // while disabled.
        if (!options.showDebug) {
            debugInfoTextView?.visibility = View.INVISIBLE
            return
        }

        val infoBoard = ensureDebugInfoBoard()
        if (infoBoard.visibility != View.VISIBLE) {
            infoBoard.visibility = View.VISIBLE
        }
        // Reads the video size from mediaPlayer, which creates the player if it does not exist
        // yet.
        infoBoard.text = """
                player-state: ${playerState.curState.name}
                video-duration: ${getDuration()}
                video-size: ${mediaPlayer.videoWidth} x ${mediaPlayer.videoHeight}
                playback-buffering: ${playerState.bufferingState.name} [${playerState.bufferedPercent}]
                playback-progress: ${getCurrentPosition()}
                mute-playback: ${if (playerState.mutePlayback) "on" else "off"}
            """.trimIndent()
    }

}
