package com.quateto.snplugin.snplugin_pda.common;

import com.alibaba.fastjson.JSONObject;

/**
 * 返回结果: the reply that each UniJSMethod hands to its callback, with success, msg and, when
 * given, data.
 */
public class UniR {
    private final JSONObject data = new JSONObject();

    public void setData(boolean success, String msg) {
        data.put("success", success);
        data.put("msg", msg);
    }

    public void setData(boolean success, String msg, Object result) {
        setData(success, msg);
        data.put("data", result);
    }

    public JSONObject getData() {
        return data;
    }
}
