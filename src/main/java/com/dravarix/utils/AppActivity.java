package com.dravarix.utils;

import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayerActivity;

import app.media.Finisher;
import app.media.SoundPlayer;

/**
 * The engine's activity with the entry points the game calls. A method nobody matched answers the
 * default the game passed in.
 */
public class AppActivity extends UnityPlayerActivity implements Finisher {
    protected Handler handler = new Handler(Looper.getMainLooper());

    public int CommC2PInt(String method, int value, String data) {
        return value;
    }

    public String CommC2PStr(String method, String code, String data) {
        return code;
    }

    /**
     * Runs before exit_app finishes the activity or ends the process: releases the sound pool.
     */
    @Override
    public void fini() {
        SoundPlayer player = SoundPlayer.getInstance();
        if (player != null) {
            player.release();
        }
    }
}
