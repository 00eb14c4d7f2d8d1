/*
 * Holds one view's playback and buffering state as plain mutable fields; isInPlaybackState reads
 * only curState, and reset returns both state machines to idle.
 */
package me.valsatra.tjangel.angelplayer.internal

/**
 * Playback state of one player view.
 */
class PlayerState {

    enum class PlayStat {
        STATE_IDLE,
        STATE_PREPARING,
        STATE_PREPARED,
        STATE_PLAYING,
        STATE_PAUSED,
        STATE_PLAYBACK_COMPLETED,
        STATE_STOPPED,
        STATE_ERROR
    }

    enum class BufferState {
        STATE_IDLE,
        STATE_START,
        STATE_END
    }

    var curState = PlayStat.STATE_IDLE

    var bufferingState = BufferState.STATE_IDLE

    var isPlaying = false

    var autoStart = false

    var mutePlayback = false

    var audioSessionId = 0

    var bufferedPercent = 0

    /**
     * True once the video is prepared and until it fails, is stopped or the state is reset.
     */
    fun isInPlaybackState(): Boolean = when (curState) {
        PlayStat.STATE_PREPARED,
        PlayStat.STATE_PLAYING,
        PlayStat.STATE_PAUSED,
        PlayStat.STATE_PLAYBACK_COMPLETED -> true
        else -> false
    }

    /**
     * Leaves autoStart, mutePlayback and audioSessionId as they were, so a reset between videos
     * keeps those settings.
     */
    fun reset() {
        curState = PlayStat.STATE_IDLE
        bufferingState = BufferState.STATE_IDLE
        bufferedPercent = 0
        isPlaying = false
    }
}
