/*
 * Loads short WAV assets into one SoundPool and plays them by name. It is kept as a process-wide
 * singleton that the bridge reaches through create and getInstance. loadAll replaces the pool and
 * starts asynchronous loads, and loadSound records each returned sound id as pending. The pool's
 * completion listener stores each id's status and reports progress to the bridge as events.
 * playSound plays only a sound whose status is 0, so calls made before its load completes return
 * false.
 */
package app.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SoundPlayer {
    protected static SoundPlayer instance = null;

    protected Context    context = null;
    protected BaseBridge bridge = null;
    protected SoundPool soundPool;
    protected int loadCount = 0;  // to watch if all sound files are loaded
    // map: asset path -> sound id
    protected Map<String, Integer> pathToId = new HashMap<>();
    // map: sound id -> load status [0: ok, -1: pending, other: error]
    protected Map<Integer, Integer> idToStatus = new HashMap<>();

    public static SoundPlayer getInstance() {
        return instance;
    }

    /**
     * Only the first call binds c and b; later arguments are ignored.
     */
    public static SoundPlayer create(Context c, BaseBridge b) {
        if (instance == null) {
            instance = new SoundPlayer();
            instance.init(c, b);
        }
        return instance;
    }

    /**
     * Frees the pool and forgets all ids, so the next load starts from empty maps; returns false
     * in every case.
     */
    public boolean release() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        pathToId.clear();
        idToStatus.clear();
        return false;
    }

    /**
     * Counts ids whose status is 0 against loadCount. For example, 3 of 4 loaded sends
     * on_sound_loaded with "75" (the percentage truncated), and equality sends on_sound_finish.
     * Failed loads never count as loaded.
     */
    protected void notifyProgress() {
        int curLoaded = 0;
        Collection<Integer> values = idToStatus.values();
        for (Integer s : values) {
            if (s == 0) ++curLoaded;
        }
        if (loadCount == curLoaded)
            bridge.sendEvent("on_sound_finish","");
        else {
            float fp = (float) curLoaded / (float) loadCount * 100.0f;
            int progress = (int)fp;
            bridge.sendEvent("on_sound_loaded","" + progress);
        }
    }

    public void init(Context c, BaseBridge b) {
        context = c;
        bridge = b;
    }

    public void loadAll(List<String> files, int maxStreams) {
        release();
        // maxStreams caps how many sounds can play at once. The listener is set before any load so
        // every completion goes through it, and it ignores sample ids that loadSound did not
        // record.
        soundPool = new SoundPool.Builder().setMaxStreams(maxStreams).build();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                MediaFileUtils.logWarning("Sound load complete :" + sampleId + " s:" + status);
                if (idToStatus.containsKey(sampleId)) {
                    idToStatus.put(sampleId, status);
                    notifyProgress();
                }
            }
        });
        // loadCount is the requested number of files, so progress is measured against the whole
        // list.
        loadCount = files.size();
        for (String file : files) {
            loadSound(file);
        }
    }

    public boolean loadSound(String filePath) {
        if (soundPool == null) {
            MediaFileUtils.logWarning("sound pool null");
            return false;
        }
        // A name like "click" maps to the asset Sounds/click.wav; a missing asset is printed and
        // returns false without entering the maps.
        String path = "Sounds/" + filePath + ".wav";
        AssetFileDescriptor afd = null;
        try {
            afd = context.getAssets().openFd(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (afd != null) {
            int id = soundPool.load(afd, 1);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // -1 marks pending until the completion listener overwrites it; the name key lets
            // playSound find the id.
            idToStatus.put(id, -1);  // pending
            pathToId.put(filePath, id);
            return true;
        } else {
            return false;
        }
    }

    public boolean playSound(String filePath, float volume) {
        boolean ret = false;
        if (soundPool == null) {
            MediaFileUtils.logWarning("sound pool null");
            return ret;
        }
        if (pathToId.containsKey(filePath)) {
            int result = 0;  // 0-fail, other-success
            try {
                Integer id = pathToId.get(filePath);
                Integer st = idToStatus.get(id);
                // Status 0 is a completed load, and SoundPool.play returns 0 on failure. Both
                // channels get the same volume, with priority 1, no loop and normal rate.
                if (id != null && st != null && st == 0)  // no load error
                    result = soundPool.play(id, volume, volume, 1, 0, 1f);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ret = (result != 0);
        } else {
            MediaFileUtils.logWarning("find null in sound map with path: " + filePath);
        }
        return ret;
    }
}
