/*
 * Lets an app replace the built-in controller. The view asks provideController for its controller,
 * then reports loading and play-state changes to the handler.
 */
package me.valsatra.tjangel.angelplayer.video.control

import android.content.Context
import me.valsatra.tjangel.angelplayer.video.Options

/**
 * Supplies a player view's own controller. Named in XML (player_controlHandler), the class needs
 * a public constructor without arguments.
 */
interface VideoControlHandler {

    fun provideController(context: Context): IVideoControlView

    /**
     * Called when a video starts preparing.
     */
    fun indicateLoading(controller: IVideoControlView)

    /**
     * @return true when the handler has shown the playing state itself, so the view leaves the
     * play button alone
     */
    fun toggleControlState(controller: IVideoControlView, playing: Boolean, style: Options.Style): Boolean
}
