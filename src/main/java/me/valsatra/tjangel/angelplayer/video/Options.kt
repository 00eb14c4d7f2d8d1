/*
 * Copies a Builder's fields into read-only values. createNew copies them back into a fresh
 * Builder, so changing options means building a new Options and assigning it to the view. The play
 * button resource is the one optional value, kept nullable inside Assets.
 */
package me.valsatra.tjangel.angelplayer.video

import androidx.annotation.DrawableRes

/**
 * How a player view plays and shows its video. Options are immutable: [createNew] gives a
 * [Builder] holding a copy to change.
 */
class Options private constructor(builder: Builder) {

    enum class PlayMode {
        ONESHOT,
        LOOPING
    }

    enum class Style {
        DEFAULT,

        /**
         * A tap anywhere on the video toggles play and pause.
         */
        TICTOK
    }

    /**
     * The period of the progress ticks: LONG 1000 ms, MEDIUM 500 ms, SHOT 300 ms.
     */
    enum class ProgressPeriod {
        LONG,
        MEDIUM,
        SHOT
    }

    class Assets(val playButtonRes: Int?)

    val showDebug: Boolean = builder.showDebug

    val playMode: PlayMode = builder.playMode

    val style: Style = builder.style

    val progressPeriod: ProgressPeriod = builder.progressPeriod

    val assets: Assets = Assets(builder.playButtonRes)

    /**
     * Copies every field, so options.createNew().setPlayMode(...).build() changes the play mode
     * and keeps the rest, as the play-mode test does.
     */
    fun createNew(): Builder = Builder().also {
        it.showDebug = showDebug
        it.playMode = playMode
        it.style = style
        it.progressPeriod = progressPeriod
        it.playButtonRes = assets.playButtonRes
    }

    class Builder {
        /**
         * These fields are internal, so from outside the module only the setters change a Builder.
         * The defaults are ONESHOT, DEFAULT style and MEDIUM ticks.
         */
        internal var showDebug = false
        internal var playMode = PlayMode.ONESHOT
        internal var style = Style.DEFAULT
        internal var progressPeriod = ProgressPeriod.MEDIUM
        internal var playButtonRes: Int? = null

        fun setShowDebug(show: Boolean) = apply { showDebug = show }

        fun setPlayMode(mode: PlayMode) = apply { playMode = mode }

        fun setStyle(style: Style) = apply { this.style = style }

        fun setProgressPeriod(period: ProgressPeriod) = apply { progressPeriod = period }

        /**
         * The play button's image in the TICTOK style; null or 0 keeps the current one.
         */
        fun setPlayButtonRes(@DrawableRes res: Int?) = apply { playButtonRes = res }

        fun build(): Options = Options(this)
    }
}
