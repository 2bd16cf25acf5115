/*
 * Runs a continuous inventory on the shared reader and reports each newly seen tag to JavaScript.
 * startInventory registers a reader callback that posts each UHFTAGInfo to the handler as message
 * 1. The handler builds a merged text, checks the EPC against the scanData set and, for a new tag,
 * beeps and fires an "rfidData" global event. Message 2 re-posts itself every 10 ms while loopFlag
 * holds. stopInventory clears loopFlag and detaches the callback only after the reader confirms
 * the stop, and clearCache empties the duplicate set.
 */
package com.quateto.snplugin.snplugin_pda.module;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.quateto.snplugin.snplugin_pda.common.UniR;
import com.rscja.deviceapi.entity.UHFTAGInfo;
import com.rscja.deviceapi.interfaces.IUHFInventoryCallback;

import io.dcloud.feature.uniapp.AbsSDKInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class ScanRFID {
    private static final String TAG = "UHFReadTagFragment";
    private InitRFID initRFID = InitRFID.getInstance();
    private InitSound initSound = InitSound.getInstance();

    /**
     * When true, each EPC seen is stored, so it is reported once until clearCache runs; when false
     * nothing is stored and every read is reported.
     */
    private boolean isFilter = true;
    private boolean isSound = true;
    public boolean loopFlag = false;
    public AbsSDKInstance mUniSDKInstance;
    private HashSet<String> scanData = new HashSet<String>();

    /**
     * Each read appends its EPC, plus any non-zero TID and any non-empty USER data; nothing in
     * this class clears the list.
     */
    public static ArrayList<String> epcTidUser = new ArrayList<String>();

    /**
     * Created without a looper argument, so messages run on the looper of the thread that builds
     * this ScanRFID; the reader callback only posts to it.
     */
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                UHFTAGInfo info = (UHFTAGInfo) msg.obj;
                String tid = info.getTid();
                String epc = info.getEPC();
                String user = info.getUser();
                String merge = mergeTidEpc(tid, epc, user);

                addDataToList(epc, merge, info.getRssi());
            } else if (msg.what == 2) {
                if (loopFlag) {
                    // While scanning, message 2 just keeps itself alive; no other work hangs off
                    // it here.
                    this.sendEmptyMessageDelayed(2, 10);
                } else {
                    this.removeMessages(2);
                }
            }
        }
    };

    public UniR startInventory(JSONObject options, AbsSDKInstance sdkInstance) {
        this.mUniSDKInstance = sdkInstance;
        this.isFilter = options.getBoolean("isFilter");
        this.isSound = options.getBoolean("isSound");
        UniR m = new UniR();

        if (!loopFlag) {
            this.initRFID.mReader.setInventoryCallback(new IUHFInventoryCallback() {
                @Override
                public void callback(UHFTAGInfo obj) {
                    Message msg = handler.obtainMessage();
                    msg.obj = obj;
                    msg.what = 1;
                    handler.sendMessage(msg);
                }
            });
            boolean started = this.initRFID.mReader.startInventoryTag();
            if (started) {
                loopFlag = true;
                this.handler.sendEmptyMessageDelayed(2, 10);
                m.setData(true, "开始扫描");
            } else {
                stopInventory();
                m.setData(false, "扫描失败");
            }
        } else {
            // A second start while a scan runs is refused, but the isFilter and isSound values
            // read above still take effect for the running scan.
            m.setData(false, "扫描已开启，请关闭后再打开扫描");
        }
        return m;
    }

    public UniR stopInventory() {
        UniR m = new UniR();
        if (loopFlag) {
            boolean stopped = this.initRFID.mReader.stopInventory();
            if (stopped) {
                // The scan counts as stopped, and the callback is detached, only when the reader
                // confirms the stop.
                loopFlag = false;
                this.initRFID.mReader.setInventoryCallback(null);
                m.setData(true, "停止扫描成功");
            } else {
                m.setData(false, "停止扫描失败");
            }
        } else {
            m.setData(false, "扫描未开始");
        }
        return m;
    }

    public UniR clearCache() {
        UniR m = new UniR();
        if (scanData.size() > 0) {
            scanData.clear();
            m.setData(true, "清空成功");
        } else {
            m.setData(false, "没有缓存数据");
        }
        return m;
    }

    /**
     * @param: tid:标签TID
     * @param: epc:标签EPC
     * @param: user:USER区数据
     * @return:合并EPC、TID与USER
     */
    private String mergeTidEpc(String tid, String epc, String user) {

        epcTidUser.add(epc);
        String showEpc = "EPC:" + epc;
        if (!TextUtils.isEmpty(tid)) {
            // All-zero TIDs of 16 or 24 characters are left out; for example, EPC "E200" with TID
            // "0000000000000000" and no USER data gives "EPC:E200".
            if (!tid.equals("0000000000000000") && (!tid.equals("000000000000000000000000"))) {
                epcTidUser.add(tid);
                showEpc += "\nTID:" + tid;
            }
        }
        if (user != null && user.length() > 0) {
            epcTidUser.add(user);
            showEpc += "\nUSER:" + user;
        }
        return showEpc;
    }

    private void addDataToList(String epc, String data, String rssi) {
        // Empty EPCs are dropped before the duplicate check, so they never reach the cache or the
        // event.
        if (epc == null || epc.equals("")) {
            return;
        }

        int position = this.checkIsExist(epc);
        Log.d(TAG, "addDataToList: " + epc + ":" + position);
        // Only position 1, meaning a tag not yet in scanData, is reported; -1 means the tag was
        // already seen.
        if (position == 1) {
            if (isSound) {
                initSound.playSound(1);
            }
            // 数据存储
            Map<String, Object> formatedTagData = new HashMap<>();
            formatedTagData.put("tagUii", epc);
            // Each event reports a single sighting, so tagCount is always "1".
            formatedTagData.put("tagCount", String.valueOf(1));
            formatedTagData.put("tagRssi", rssi);

            mUniSDKInstance.fireGlobalEventCallback("rfidData", formatedTagData);
        }
    }

    /**
     * @param: epcStr
     * @return:1：新的EPC -1：epc为空或已存在
     * @Description: 判断EPC是否已经存在
     */
    public int checkIsExist(String epcStr) {
        if (epcStr == null || epcStr.length() == 0) {
            return -1;
        }
        // The set is filled only while isFilter is on, so with it off every non-empty EPC returns
        // 1.
        if (!scanData.contains(epcStr)) {
            if (isFilter) {
                scanData.add(epcStr);
            }
            return 1;
        }
        return -1;
    }
}
