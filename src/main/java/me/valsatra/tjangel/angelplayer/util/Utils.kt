/*
 * Small helpers: a dp-to-pixel conversion whose result is cut to an Int, and two log wrappers.
 * Only the debug wrapper is gated by the global debug switch.
 */
package me.valsatra.tjangel.angelplayer.util

import android.content.Context
import android.util.Log
import android.util.TypedValue
import me.valsatra.tjangel.angelplayer.TAngelPlayerProgm

/**
 * Pixels for [dp] density-independent pixels on this context's display.
 */
fun dip(context: Context, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

/**
 * Debug log, written only while [TAngelPlayerProgm.debugMode] is on.
 */
fun innerLogD(tag: String, msg: String) {
    if (TAngelPlayerProgm.debugMode) {
        Log.d(tag, msg)
    }
}

/**
 * Error log, always written.
 */
fun innerLogErr(tag: String, msg: String, throwable: Throwable? = null) {
    Log.e(tag, msg, throwable)
}
