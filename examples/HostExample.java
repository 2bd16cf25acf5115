import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quateto.snplugin.snplugin_pda.R;
import com.quateto.snplugin.snplugin_pda.api.RFIDApi;
import com.quateto.snplugin.snplugin_pda.module.InitSound;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ConcurrentModificationException;
import java.util.Map;

/**
 * Does the uni-app host's part under Robolectric: one RFIDApi on the application context, then
 * the calls in the file that -Dcalls names, a line "METHOD JSON" or "wait MS" ("#" starts a
 * comment). Replies print as "METHOD -> JSON", events as "event NAME JSON", and at each wait the
 * tones that the current sound pool has played.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        RFIDApi api = new RFIDApi();
        api.mUniSDKInstance = new AbsSDKInstance(RuntimeEnvironment.getApplication()) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                System.out.println("event " + eventName + " " + JSON.toJSONString(params));
            }
        };
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            final String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty() || call[0].startsWith("#")) {
                continue;
            }
            if (call[0].equals("wait")) {
                System.out.println("wait " + call[1] + " ms: " + pass(Long.parseLong(call[1])) + " tones so far");
                continue;
            }
            Method method = RFIDApi.class.getMethod(call[0], JSONObject.class, UniJSCallback.class);
            if (method.getAnnotation(UniJSMethod.class) == null) {
                throw new IllegalArgumentException(call[0] + " is not a UniJSMethod");
            }
            method.invoke(api, JSON.parseObject(call.length > 1 ? call[1] : "{}"), new UniJSCallback() {
                @Override
                public void invoke(Object data) {
                    System.out.println(call[0] + " -> " + JSON.toJSONString(data));
                }
            });
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets real time pass while the main looper runs what is posted to it; returns the tones played so far. */
    private static int pass(long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        Field field = InitSound.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(InitSound.getInstance());
        while (pool != null) {
            try {
                // The search's sound thread may play while the playbacks are counted.
                int tones = 0;
                for (Field raw : R.raw.class.getFields()) {
                    tones += shadowOf(pool).getResourcePlaybacks(raw.getInt(null)).size();
                }
                return tones;
            } catch (ConcurrentModificationException e) {
                Thread.yield();
            }
        }
        return 0;
    }
}
