/*
 * Called once a player view has prepared the video at the given uri.
 */
package me.valsatra.tjangel.angelplayer.listener

import android.net.Uri
import me.valsatra.tjangel.angelplayer.video.AbsVideoPlayer

fun interface OnVideoPreparedListener {
    fun onVideoPrepared(player: AbsVideoPlayer, uri: Uri)
}
