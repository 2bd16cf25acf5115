// Stand-in for the uni-app host's SDK instance: the host supplies the context and the event delivery.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public abstract class AbsSDKInstance {
    private final Context context;

    public AbsSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** Hands an event to every page that listens for it. */
    public abstract void fireGlobalEventCallback(String eventName, Map<String, Object> params);
}
