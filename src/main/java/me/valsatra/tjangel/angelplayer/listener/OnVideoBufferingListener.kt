/*
 * Buffering callbacks of a player view, each handed the view that is buffering.
 */
package me.valsatra.tjangel.angelplayer.listener

import me.valsatra.tjangel.angelplayer.video.AbsVideoPlayer

interface OnVideoBufferingListener {
    fun onVideoBufferingStart(player: AbsVideoPlayer)

    fun onVideoBufferingUpdate(player: AbsVideoPlayer, percent: Int)

    fun onVideoBufferingEnd(player: AbsVideoPlayer)
}
