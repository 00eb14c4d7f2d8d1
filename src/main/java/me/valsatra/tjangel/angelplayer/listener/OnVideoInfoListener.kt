/*
 * A player view's info event, with the engine's what and extra codes.
 */
package me.valsatra.tjangel.angelplayer.listener

import me.valsatra.tjangel.angelplayer.video.AbsVideoPlayer

fun interface OnVideoInfoListener {
    fun onInfo(player: AbsVideoPlayer, what: Int, extra: Int)
}
