/*
 * Gives out a new player on every getMediaPlayer call through one shared PlayerAgent that holds no
 * state. Each caller owns the player it gets and must release it.
 */
package me.valsatra.tjangel.angelplayer.player

import android.content.Context
import me.valsatra.tjangel.angelplayer.player.proxy.SystemMediaPlayer

/**
 * Hands the player views the [IMediaPlayer] they play through.
 */
object MediaPlayerManager {

    private val playerAgent = PlayerAgent()

    @JvmStatic
    fun getPlayerAgent(): PlayerAgent = playerAgent

    class PlayerAgent {

        /**
         * A new player for each call, over the system's MediaPlayer.
         */
        fun getMediaPlayer(context: Context): IMediaPlayer = SystemMediaPlayer(context)
    }
}
