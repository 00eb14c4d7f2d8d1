package me.valsatra.tjangel.angelplayer

/**
 * Library-wide switches.
 */
object TAngelPlayerProgm {

    /**
     * Turns on the debug logs and the debug board of every player view created afterwards.
     */
    @JvmStatic
    var debugMode: Boolean = false
}
