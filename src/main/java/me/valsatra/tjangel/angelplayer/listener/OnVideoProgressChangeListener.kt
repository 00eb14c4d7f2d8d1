/*
 * A player view's progress ticks, sent at its options' progress period.
 */
package me.valsatra.tjangel.angelplayer.listener

import me.valsatra.tjangel.angelplayer.video.AbsVideoPlayer

fun interface OnVideoProgressChangeListener {
    fun onVideoProgressChanged(player: AbsVideoPlayer, progress: Int)
}
