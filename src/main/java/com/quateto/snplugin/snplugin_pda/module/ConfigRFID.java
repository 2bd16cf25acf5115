package com.quateto.snplugin.snplugin_pda.module;

import com.alibaba.fastjson.JSONObject;
import com.quateto.snplugin.snplugin_pda.common.UniR;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads and sets the reader's power and frequency mode.
 */
public class ConfigRFID {
    private final InitRFID initRFID = InitRFID.getInstance();

    public UniR resetPower(int power) {
        UniR m = new UniR();
        if (initRFID.mReader.setPower(power)) {
            m.setData(true, "设置成功");
        } else {
            m.setData(false, "设置失败");
        }
        return m;
    }

    /**
     * Sets both "power" and "frequencyMode", even when the first is refused. Success needs both.
     */
    public UniR setConfigRFID(JSONObject options) {
        UniR m = new UniR();
        boolean power = initRFID.mReader.setPower(options.getInteger("power"));
        boolean frequencyMode = initRFID.mReader.setFrequencyMode(options.getInteger("frequencyMode"));
        if (power && frequencyMode) {
            m.setData(true, "设置成功");
        } else {
            m.setData(false, "设置失败");
        }
        return m;
    }

    public UniR getConfigRFID() {
        UniR m = new UniR();
        // The reader answers -1 for a value it can't read.
        int power = initRFID.mReader.getPower();
        int frequencyMode = initRFID.mReader.getFrequencyMode();
        if (power < 0 || frequencyMode < 0) {
            m.setData(false, "获取失败");
        } else {
            Map<String, Object> config = new HashMap<>();
            config.put("power", power);
            config.put("frequencyMode", frequencyMode);
            m.setData(true, "获取成功", config);
        }
        return m;
    }
}
