package me.valsatra.tjangel.angelplayer.video

/**
 * Metadata of a media source, for players that can read it.
 */
class MediaInfo
