package com.quateto.snplugin.snplugin_pda.module;

import com.quateto.snplugin.snplugin_pda.common.UniR;
import com.rscja.deviceapi.RFIDWithUHFUART;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * Process-wide singleton holding the UHF reader that every other module drives.
 */
public class InitRFID {
    private static InitRFID instance;
    public RFIDWithUHFUART mReader = new RFIDWithUHFUART();

    public static InitRFID getInstance() {
        if (instance == null) {
            instance = new InitRFID();
        }

        return instance;
    }

    /**
     * Powering the reader on takes a while, so it runs off the UI thread and the reply goes to the
     * callback once it is done.
     */
    public void initUHF(final UniJSCallback callback) {
        new Thread() {
            public void run() {
                UniR m = new UniR();
                if (mReader.init()) {
                    m.setData(true, "初始化成功");
                } else {
                    m.setData(false, "初始化失败");
                }
                callback.invoke(m.getData());
            }
        }.start();
    }

    public UniR freeUHF() {
        UniR m = new UniR();
        if (mReader.free()) {
            m.setData(true, "关闭成功");
        } else {
            m.setData(false, "关闭失败");
        }
        return m;
    }
}
