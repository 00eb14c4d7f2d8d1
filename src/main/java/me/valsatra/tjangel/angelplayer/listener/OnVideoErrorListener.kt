/*
 * A player view's error, with the engine's what and extra codes.
 */
package me.valsatra.tjangel.angelplayer.listener

import me.valsatra.tjangel.angelplayer.video.AbsVideoPlayer

fun interface OnVideoErrorListener {
    fun onVideoPlaybackError(player: AbsVideoPlayer, what: Int, extra: Int)
}
