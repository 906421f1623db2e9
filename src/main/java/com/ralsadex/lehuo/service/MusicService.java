package com.ralsadex.lehuo.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.ralsadex.lehuo.util.LogUtil;

/**
 * Plays one background track in a loop with MediaPlayer. Screens drive it through the static
 * helpers: play replaces the current track, setMusicStatus pauses/resumes it, stopMusic stops the
 * service and releases the player. The commands are handled in the order they are sent.
 */
public class MusicService extends Service {

    private static final String TAG = "MusicService";
    private static final String ACTION_PLAY = "com.ralsadex.lehuo.music.play";
    private static final String ACTION_STATUS = "com.ralsadex.lehuo.music.status";
    private static final String EXTRA_PATH = "path";
    private static final String EXTRA_PLAYING = "playing";

    private MediaPlayer mPlayer;
    private boolean mPrepared;
    /** Whether the track should sound once it is (or while it is) prepared. */
    private boolean mShouldPlay;

    /** Starts looping playback of the local file at path, replacing any current track. */
    public static void play(Context context, String path) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction(ACTION_PLAY);
        intent.putExtra(EXTRA_PATH, path);
        context.startService(intent);
    }

    /** Resumes (true) or pauses (false) the current track; does nothing without one. */
    public static void setMusicStatus(Context context, boolean playing) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction(ACTION_STATUS);
        intent.putExtra(EXTRA_PLAYING, playing);
        context.startService(intent);
    }

    /** Stops playback and the service. */
    public static void stopMusic(Context context) {
        context.stopService(new Intent(context, MusicService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_PLAY.equals(intent.getAction())) {
            startTrack(intent.getStringExtra(EXTRA_PATH));
        } else if (ACTION_STATUS.equals(intent.getAction())) {
            setPlaying(intent.getBooleanExtra(EXTRA_PLAYING, false));
        }
        // Without a track there is nothing to keep running for.
        if (mPlayer == null) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private void startTrack(String path) {
        releasePlayer();
        if (path == null) {
            return;
        }
        mShouldPlay = true;
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setLooping(true);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (mp != mPlayer) {
                        return;
                    }
                    mPrepared = true;
                    if (mShouldPlay) {
                        mp.start();
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    LogUtil.e(TAG, "playback error " + what + "/" + extra);
                    if (mp == mPlayer) {
                        releasePlayer();
                    }
                    return true;
                }
            });
            mPlayer = player;
            player.prepareAsync();
        } catch (Exception e) {
            // A missing or unreadable file (e.g. a failed download) plays nothing.
            LogUtil.e(TAG, "cannot play " + path + ": " + e);
            player.release();
            if (mPlayer == player) {
                mPlayer = null;
            }
        }
    }

    private void setPlaying(boolean playing) {
        mShouldPlay = playing;
        if (mPlayer == null || !mPrepared) {
            return;
        }
        if (playing && !mPlayer.isPlaying()) {
            mPlayer.start();
        } else if (!playing && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            // release() is valid in every player state, also while preparing.
            mPlayer.release();
            mPlayer = null;
        }
        mPrepared = false;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }
}
