package me.valsatra.tjangel.angelplayer.audio

/**
 * Audio-focus helper of a player view; the view only holds a reference to it.
 */
class AudioAssistant
