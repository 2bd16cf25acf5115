/*
 * Exposes the RFID reader and the sound features to the uni-app JavaScript side. Each @UniJSMethod
 * forwards to a module object and passes that object's UniR result, through getData, to the JS
 * callback. initUHF must run before the sound and reader calls, because it fills the initSound and
 * initRFID fields that they dereference. Continuous scanning goes through this module's own
 * ScanRFID, while tag searching uses the SearchRFID singleton together with the music-volume
 * bookkeeping held in originalVolume.
 */
package com.quateto.snplugin.snplugin_pda.api;

import android.media.AudioManager;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.quateto.snplugin.snplugin_pda.common.UniR;
import com.quateto.snplugin.snplugin_pda.module.ConfigRFID;
import com.quateto.snplugin.snplugin_pda.module.HandleRFID;
import com.quateto.snplugin.snplugin_pda.module.InitRFID;
import com.quateto.snplugin.snplugin_pda.module.InitSound;
import com.quateto.snplugin.snplugin_pda.module.ScanRFID;
import com.quateto.snplugin.snplugin_pda.module.SearchRFID;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * 读写模块
 */
public class RFIDApi extends UniModule {
    /**
     * One ScanRFID per module object, so its running flag and duplicate cache belong to this
     * instance, not to a shared singleton.
     */
    private final ScanRFID scanRFID = new ScanRFID();
    /**
     * Both fields stay null until initUHF runs; initSound is also set by the initSound method, but
     * initRFID only by initUHF.
     */
    private InitSound initSound;
    private InitRFID initRFID;
    /**
     * -1 means no volume is saved: startSearch has not run since the last restore. freeUHF and
     * stopSearch only restore the music volume once a real value is held here, then clear it.
     */
    private int originalVolume = -1;

    @UniJSMethod(uiThread = true)
    public void initUHF(JSONObject options, UniJSCallback callback) {
        Log.d("TAG", "initUHF: 开始");
        // InitSound is a process-wide singleton, so this loads the default tone into the same
        // object that ScanRFID, HandleRFID and SearchRFID use.
        initSound = InitSound.getInstance();
        initSound.initSound(mUniSDKInstance.getContext());
        initRFID = InitRFID.getInstance();
        // No reply is sent from this method; the callback is handed on to InitRFID.initUHF.
        initRFID.initUHF(callback);
    }

    @UniJSMethod(uiThread = true)
    public void freeUHF(JSONObject options, UniJSCallback callback) {
        // Search mutes the music stream at long range, so a running search is stopped and the
        // level saved in startSearch is put back before the sound pool is released.
        SearchRFID.getInstance().stopLocated();
        if (originalVolume != -1){
            initSound.am.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            originalVolume = -1;
        }
        initSound.releaseSoundPool();
        // The caller receives the result of freeing the reader, not the result of releasing the
        // sound pool.
        callback.invoke(initRFID.freeUHF().getData());
    }

    @UniJSMethod(uiThread = true)
    public void initSound(JSONObject options, UniJSCallback callback) {
        // The name picks the tone loaded as sound 1, such as "audio3"; an absent or unknown name
        // falls back to the default beep.
        String soundAudio = options.getString("name");
        initSound = InitSound.getInstance();
        // soundType 1 gives a zero replay gap, so playSound can fire again as soon as the main
        // looper runs its reset.
        initSound.initSound(mUniSDKInstance.getContext(), soundAudio, 1, null);
        UniR m = new UniR();
        m.setData(true, "成功");
        callback.invoke(m.getData());
    }

    @UniJSMethod(uiThread = true)
    public void freeSound(JSONObject options, UniJSCallback callback) {
        callback.invoke(initSound.releaseSoundPool().getData());
    }

    @UniJSMethod(uiThread = true)
    public void resetPower(JSONObject options, UniJSCallback callback) {
        int power = options.getInteger("power");
        // A fresh ConfigRFID is made for each call, so this module keeps no configuration state
        // between calls.
        ConfigRFID config = new ConfigRFID();
        callback.invoke(config.resetPower(power).getData());
    }

    @UniJSMethod(uiThread = true)
    public void setConfigRFID(JSONObject options, UniJSCallback callback) {
        ConfigRFID config = new ConfigRFID();
        callback.invoke(config.setConfigRFID(options).getData());
    }

    @UniJSMethod(uiThread = true)
    public void getConfigRFID(JSONObject options, UniJSCallback callback) {
        ConfigRFID config = new ConfigRFID();
        callback.invoke(config.getConfigRFID().getData());
    }

    @UniJSMethod(uiThread = true)
    public void cyclicScan(JSONObject options, UniJSCallback callback) {
        // The SDK instance is passed so ScanRFID can raise "rfidData" global events for new tags;
        // the callback only gets the start result.
        callback.invoke(this.scanRFID.startInventory(options, this.mUniSDKInstance).getData());
    }

    @UniJSMethod(uiThread = true)
    public void stopInventory(JSONObject options, UniJSCallback callback) {
        callback.invoke(this.scanRFID.stopInventory().getData());
    }

    @UniJSMethod(uiThread = true)
    public void clearCache(JSONObject options, UniJSCallback callback) {
        // Empties the duplicate filter, so tags already reported are reported again the next time
        // they are read.
        callback.invoke(this.scanRFID.clearCache().getData());
    }

    @UniJSMethod(uiThread = true)
    public void startSearch(JSONObject options, UniJSCallback callback) {
        String rfid = options.getString("rfid");
        // Requires initUHF or initSound to have run first, since am comes from InitSound. The
        // volume is saved before the search threads begin muting the stream, and not again while
        // they run, when it may be muted.
        if (!SearchRFID.getInstance().loopFlag) {
            originalVolume = initSound.am.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        // Distance readings arrive as "rfidRssi" global events; this callback only gets the start
        // result.
        callback.invoke(SearchRFID.getInstance().startLocated(this.mUniSDKInstance, rfid, callback).getData());
    }

    @UniJSMethod(uiThread = true)
    public void stopSearch(JSONObject options, UniJSCallback callback) {
        // The saved level is put back before the search itself is stopped.
        if (originalVolume != -1){
            initSound.am.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            originalVolume = -1;
        }
        callback.invoke(SearchRFID.getInstance().stopLocated().getData());
    }

    @UniJSMethod(uiThread = true)
    public void resetSound(JSONObject options, UniJSCallback callback) {
        int volume = options.getInteger("volume");
        UniR m = new UniR();
        // Success means the stream reads back the clamped level; InitSound also plays tone 1 so
        // the user hears the new level.
        boolean setSound = initSound.resetSound(volume);

        if (setSound) {
            m.setData(true, "设置成功");
        } else {
            m.setData(false, "设置失败");
        }
        callback.invoke(m.getData());
    }

    @UniJSMethod(uiThread = true)
    public void getVolume(JSONObject options, UniJSCallback callback) {
        callback.invoke(initSound.getVolume().getData());
    }

    @UniJSMethod(uiThread = true)
    public void readData(JSONObject options, UniJSCallback callback) {
        // A new HandleRFID per call, which picks up the shared InitRFID and InitSound singletons.
        callback.invoke(new HandleRFID().readData().getData());
    }

    @UniJSMethod(uiThread = true)
    public void writeData(JSONObject options, UniJSCallback callback) {
        String filterData = options.getString("filterData");
        String writeData = options.getString("writeData");
        callback.invoke(new HandleRFID().writeData(filterData, writeData).getData());
    }

    /**
     * Runs off the UI thread; InitSound reopens its replay gate on the main looper, so no looper
     * is needed here.
     */
    @UniJSMethod(uiThread = false)
    public void playSound(JSONObject options, UniJSCallback callback) {
        // 1 is the loaded tone and 2 the error tone; a play that falls inside the replay gate is
        // dropped, yet success is still reported.
        int id = options.getInteger("id");
        initSound.playSound(id);
        UniR m = new UniR();
        m.setData(true, "成功");
        callback.invoke(m.getData());
    }
}
