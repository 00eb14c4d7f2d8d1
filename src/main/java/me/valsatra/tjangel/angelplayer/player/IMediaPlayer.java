/*
 * Defines the player contract that the views and render views call, following the system
 * MediaPlayer's calls but passing IMediaPlayer to every callback. FakeMediaPlayer implements it by
 * ignoring every call. The player that MediaPlayerManager builds also implements it, and the tests
 * expect that player to answer 0 for duration, position and size after release.
 */
package me.valsatra.tjangel.angelplayer.player;

import android.content.Context;
import android.media.SubtitleData;
import android.media.TimedText;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

import me.valsatra.tjangel.angelplayer.video.MediaInfo;

/**
 * A media player as the player views use it. Every listener is handed this object, not the
 * engine underneath.
 */
public interface IMediaPlayer {

    void setDisplay(SurfaceHolder holder);

    void setSurface(Surface surface);

    /**
     * Declares IOException, so callers must handle a source that cannot be opened.
     */
    void setDataSource(Context context, Uri uri) throws IOException;

    void setLooping(boolean looping);

    boolean isLooping();

    void setScreenOnWhilePlaying(boolean screenOn);

    /**
     * Returns at once; readiness is reported later through OnPreparedListener.
     */
    void prepareAsync();

    void start();

    void stop();

    void pause();

    void seekTo(int msec);

    void setVolume(float leftVolume, float rightVolume);

    boolean isPlaying();

    /**
     * Duration is a long here, while getCurrentPosition returns an int and seekTo takes one.
     */
    long getDuration();

    int getCurrentPosition();

    int getVideoWidth();

    int getVideoHeight();

    void reset();

    void release();

    int getAudioSessionId();

    /**
     * May be null: FakeMediaPlayer returns null.
     */
    MediaInfo getMediadata();

    /**
     * Available from API 28.
     */
    void setOnSubtitleDataListener(OnSubtitleDataListener listener, Handler handler);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnTimedTextListener(OnTimedTextListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    /**
     * Each nested listener takes the IMediaPlayer as its first argument, so a listener can act on
     * the player without holding its own reference to it.
     */
    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(IMediaPlayer mp);
    }

    interface OnTimedTextListener {
        void onTimedText(IMediaPlayer mp, TimedText text);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height);
    }

    interface OnSubtitleDataListener {
        void onSubtitleData(IMediaPlayer mp, SubtitleData data);
    }
}
