/*
 * Checks isInPlaybackState against every PlayStat, and checks that reset clears the state and
 * buffering fields.
 */
package me.valsatra.tjangel.angelplayer.internal

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class PlayerStateTest {

    @Test
    fun onlyPreparedAndLaterStatesArePlaybackStatesUntilReset() {
        val state = PlayerState()
        // filter changes the shared state for each value, so the result lists, in enum order, the
        // states for which isInPlaybackState is true.
        val playbackStates = PlayerState.PlayStat.values().filter {
            state.curState = it
            state.isInPlaybackState()
        }
        assertEquals(
            listOf(
                PlayerState.PlayStat.STATE_PREPARED,
                PlayerState.PlayStat.STATE_PLAYING,
                PlayerState.PlayStat.STATE_PAUSED,
                PlayerState.PlayStat.STATE_PLAYBACK_COMPLETED
            ),
            playbackStates
        )

        // Non-idle buffering values are set first, so the assertions after reset prove that they
        // were cleared.
        state.bufferingState = PlayerState.BufferState.STATE_END
        state.bufferedPercent = 100
        state.reset()
        assertFalse(state.isInPlaybackState())
        assertEquals(PlayerState.PlayStat.STATE_IDLE, state.curState)
        assertEquals(PlayerState.BufferState.STATE_IDLE to 0, state.bufferingState to state.bufferedPercent)
    }
}
