/*
 * Called with the player view whose video played to its end.
 */
package me.valsatra.tjangel.angelplayer.listener

import me.valsatra.tjangel.angelplayer.video.AbsVideoPlayer

fun interface OnVideoCompletionListener {
    fun onVideoPlayCompletion(player: AbsVideoPlayer)
}
