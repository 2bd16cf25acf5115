/*
 * Performs one-off tag reads and writes through the shared InitRFID reader, turns each outcome
 * into a UniR result, and gives audible feedback through the shared InitSound: tone 1 on success
 * and tone 2 on failure.
 */
package com.quateto.snplugin.snplugin_pda.module;

import android.text.TextUtils;

import com.quateto.snplugin.snplugin_pda.common.UniR;
import com.rscja.utility.StringUtility;

import java.util.HashMap;
import java.util.Map;

public class HandleRFID {
    private final InitRFID initRFID = InitRFID.getInstance();
    private final InitSound initSound= InitSound.getInstance();

    public UniR readData() {
        UniR m = new UniR();
        // An empty or null string means that no tag was read.
        String epc = initRFID.mReader.readData("00000000", 1, 2, 6);
        if (!StringUtility.isEmpty(epc)){
            Map<String, String> result = new HashMap<>();
            result.put("epc",epc);
            m.setData(true, "读取成功", result);
        }else{
            m.setData(false, "读取失败");
        }

        if(TextUtils.isEmpty(epc)){
            initSound.playSound(2);
        }else{
            initSound.playSound(1);
        }
        return m;
    }

    public UniR writeData(String filterData,String writeData) {
        UniR m = new UniR();
        // The write data must hold at least 24 characters: 20 gives 20/4 = 5 and is rejected with
        // no tone, while 24 gives 6 and goes on to the reader.
        int num = writeData.length()/4;
        boolean result = false;
        if(num < 6){
            m.setData(false,"写入的内容和长度不匹配!");
            return m;
        }
        result = initRFID.mReader.writeData("00000000", 1, 32, 96, filterData, 1, 2, 6, writeData);
        if (result){
            m.setData(true, "写入成功");
        } else {
            m.setData(false, "长度必须为十进制数据");
        }

        // The tone follows the reader's answer, so a length rejected above plays no tone at all.
        if(!result){
            initSound.playSound(2);
        }else{
            initSound.playSound(1);
        }
        return m;
    }
}
