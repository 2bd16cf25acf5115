/*
 * Locates one tag. startLocated filters the shared reader to the given EPC, starts inventory, and
 * launches a SearchThread and a SoundThread that share the volatile loopFlag and period.
 * SearchThread polls the reader buffer and smooths the RSSI. It turns the RSSI into an estimated
 * distance, picks a beep period and a signal percentage, mutes or unmutes the music stream by
 * distance band, and fires an "rfidRssi" event for each tag read. SoundThread beeps once per
 * period. stopLocated only clears loopFlag and stops the reader; the threads end at their next
 * check, and SearchThread clears the filter as it exits.
 */
package com.quateto.snplugin.snplugin_pda.module;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.quateto.snplugin.snplugin_pda.common.UniR;
import com.rscja.deviceapi.entity.UHFTAGInfo;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchRFID {
    private static SearchRFID instance;
    private InitRFID initRFID = InitRFID.getInstance();
    private InitSound initSound = InitSound.getInstance();
    /**
     * Beep interval in ms, written by SearchThread and read by SoundThread. The value 1300 holds
     * only until the first reading, and a new search starts with whatever value the last one left.
     */
    private volatile long period = 1300;
    public volatile boolean loopFlag = false;
    private AbsSDKInstance mUniSDKInstance;
    private UniJSCallback callback;
    private Thread soundThread;
    private Thread searchThread;

    class SoundThread extends Thread {
        public void run() {
            while (loopFlag) {
                try {
                    // Sleeps before each beep, so a period change takes effect from the next pass;
                    // an interrupt from startLocated cuts the wait short.
                    sleep(period);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // After loopFlag clears, one last tone can still play when the current sleep ends.
                initSound.playSound(1);
            }
        }
    }

    class SearchThread extends Thread {
        public void run() {
            long emptyPolls = 0;
            List<Double> rssiList = new ArrayList<>();
            while (loopFlag) {
                UHFTAGInfo uhfInfo = initRFID.mReader.readTagFromBuffer();
                if (uhfInfo != null) {
                    String rssi = uhfInfo.getRssi();
                    //每采集5个RSSI就去一次平均值
                    rssiList.add(Double.parseDouble(rssi));
                    // This is a sliding window of 5: the first four reads use their raw RSSI, and
                    // from the fifth on each value is the mean of the latest five, after which the
                    // oldest is dropped.
                    if (rssiList.size() == 5) {
                        //获取均值
                        double rssiAvg = average(rssiList);
                        rssi = "" + rssiAvg;
                        //删除首个元素
                        rssiList.remove(0);
                    }
                    emptyPolls = 0;
                    double rssiValue = Double.parseDouble(rssi);

                    // 计算距离，n = (|RSSI| - 65) / 25, d = 10的n次方
                    double n = ((int) Math.abs(rssiValue) - 65) / 25.0;
                    double meter = Math.pow(10, (float) n);

                    Log.e("BBB", "rssi: " + rssi + " meter：" + meter + " list:" + JSONObject.toJSONString(rssiList));
                    // Each reading first unmutes the stream, and the farther bands below mute it
                    // again, so it stays audible only under 1.0 m and from 1.3 m up to 1.6 m.
                    initSound.muteSound(false);
                    int signalValue = 0;
                    // For example, -40 gives n = -1 and a meter of 0.1, which misses this band and
                    // lands in the under-0.2 band.
                    if (meter < 0.1) {
                        // 非常近，百分之百
                        period = 100;
                        signalValue = 100;
                    } else if (meter < 0.2) {
                        //非常近，百分之百
                        period = 200;
                        signalValue = 100;
                    } else if (meter < 0.3) {
                        //非常近，百分之90
                        period = 350;
                        signalValue = 90;
                    } else if (meter < 0.6) {
                        //非常近，百分之80
                        period = 400;
                        signalValue = 80;
                    } else if (meter < 1.0) {
                        //非常近，百分之70
                        period = 450;
                        signalValue = 70;
                    } else if (meter < 1.3) {
                        //中等距离，百分之60
                        period = 500;
                        signalValue = 60;
                        initSound.muteSound(true);
                    } else if (meter < 1.6) {
                        //中等距离，百分之50
                        period = 1000;
                        signalValue = 50;
                    } else if (meter < 1.8) {
                        // 中等距离，百分之40
                        period = 1000;
                        signalValue = 40;
                        initSound.muteSound(true);
                    } else if (meter <= 2) {
                        // 中等距离，百分之20
                        period = 700;
                        signalValue = 20;
                        initSound.muteSound(true);
                    } else if (meter < 3) {
                        // 超过中等距离，百分之10
                        period = 700;
                        signalValue = 10;
                        initSound.muteSound(true);
                    } else if (meter > 3) {
                        // 远距离，百分比为0
                        // 不产生信号
                        period = 700;
                        initSound.muteSound(true);
                    }
                    Map<String,Object> formatedTagData = new HashMap<>();

                    formatedTagData.put("meter",meter);
                    formatedTagData.put("rssi",Double.parseDouble(rssi));
                    formatedTagData.put("signalValue",signalValue);

                    // One event per tag read, carrying the raw or averaged RSSI that the distance
                    // was computed from.
                    mUniSDKInstance.fireGlobalEventCallback("rfidRssi", formatedTagData);
                } else {
                    emptyPolls++;
                    // After 70000 consecutive empty polls the stream is muted and the beep slows
                    // to 700 ms; resetting the count past 500000 lets this fire again during a
                    // long gap.
                    if (emptyPolls == 70000) {
                        period = 700;
                        initSound.muteSound(true);
                    }
                    if (emptyPolls > 500000) {
                        // 计数重新开始
                        emptyPolls = 0;
                    }
                }
            }
            initRFID.mReader.setFilter(1, 32, 0, "");
        }
    }

    public static SearchRFID getInstance() {
        if (instance == null) {
            instance = new SearchRFID();
        }

        return instance;
    }

    public UniR startLocated(AbsSDKInstance sdkInstance, String rfid, UniJSCallback callback) {
        UniR m = new UniR();
        // A repeat start while a search runs reports success and keeps the first tag; the rfid and
        // callback passed here are ignored.
        if (loopFlag) {
            m.setData(true, "已开启搜寻");
            return m;
        }
        // The threads of a search just stopped may still be in their loops. They are woken and
        // waited for, so that they neither go on with this search nor clear its filter on exit.
        if (soundThread != null) {
            soundThread.interrupt();
            try {
                soundThread.join();
                // The join blocks the caller, which RFIDApi runs on the UI thread, until the old
                // loops exit.
                searchThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.mUniSDKInstance = sdkInstance;
        this.callback = callback;
        initRFID.mReader.setFilter(1, 32, 96, rfid);
        if (initRFID.mReader.startInventoryTag()) {
            loopFlag = true;
            soundThread = new SoundThread();
            searchThread = new SearchThread();
            soundThread.start();
            searchThread.start();
            m.setData(true, "开启搜寻成功");
        } else {
            m.setData(false, "开启搜寻失败");
            // The reader is told to stop even when the start fails, and the filter is cleared,
            // since no SearchThread runs to clear it.
            initRFID.mReader.stopInventory();
            initRFID.mReader.setFilter(1, 32, 0, "");
        }
        return m;
    }

    public UniR stopLocated() {
        UniR m = new UniR();
        if (loopFlag) {
            // The flag is cleared before the reader call, so the threads end even if the reader
            // refuses to stop; there is no join here, so the threads finish on their own.
            loopFlag = false;
            if (initRFID.mReader.stopInventory()) {
                m.setData(true, "停止搜寻成功");
            } else {
                m.setData(false, "停止搜寻失败");
            }
        } else {
            m.setData(false, "搜寻未开始");
        }
        return m;
    }

    /**
     * 计算平均值
     *
     * @param doubleArray 需要计算的List
     */
    private static double average(List<Double> doubleArray) {

        double total = 0;
        for (int i = 0; i < doubleArray.size(); i++) {
            total += doubleArray.get(i);
        }

        // Called here only with exactly five items, so the divisor is never zero.
        return total / doubleArray.size();
    }
}
