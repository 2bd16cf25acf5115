/*
 * Drives RFIDApi's host-facing methods through the stubbed reader, with a field of two tags
 * written to a fresh temp file before each test. call() parses the JSON options, hands them and a
 * reply-capturing callback to a method reference, then keeps advancing the main looper until the
 * reply lands, so replies from background threads are caught too. Events fired through the host
 * instance collect in a list, and tones are counted through the Robolectric shadow of InitSound's
 * private sound pool. Since InitRFID and InitSound are process-wide singletons, powerOff stops
 * scans and searches, waits for search threads, frees the reader and unmutes before the next test.
 */
package com.quateto.snplugin.snplugin_pda.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quateto.snplugin.snplugin_pda.R;
import com.quateto.snplugin.snplugin_pda.module.InitSound;
import com.quateto.snplugin.snplugin_pda.module.SearchRFID;

import io.dcloud.feature.uniapp.AbsSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

/** Runs each job through RFIDApi as the host does, against a field of two tags. */
@RunWith(RobolectricTestRunner.class)
public class RFIDApiTest {
    /**
     * The two EPCs differ only in their last byte; NEAR's -45.5 beats FAR's -72.0, so any
     * strongest-tag read with no filter answers NEAR.
     */
    private static final String NEAR = "E28011700000020A1B2C3D01";
    private static final String FAR = "E28011700000020A1B2C3D02";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Synchronized because events are added from reader and search threads while the test thread
     * reads and clears the list.
     */
    private final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final RFIDApi api = new RFIDApi();
    private AudioManager am;
    private File tags;

    @Before
    public void powerOn() throws Exception {
        tags = folder.newFile("tags.txt");
        // Lines are "EPC RSSI" with no TID, so the stub has no bank 2 data for either tag.
        Files.write(tags.toPath(), (NEAR + " -45.5\n" + FAR + " -72.0\n").getBytes());
        // The stub reads this property only inside init(), so it must be set before initUHF; the
        // failure test rewrites the file and cycles free/init to reload it.
        System.setProperty("uhf.tags", tags.getPath());
        api.mUniSDKInstance = new AbsSDKInstance(RuntimeEnvironment.getApplication()) {
            @Override
            public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
                events.add(new JSONObject(params).fluentPut("event", eventName));
            }
        };
        am = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        // initUHF answers from its own thread, which is why call() polls for the reply.
        assertTrue(call(api::initUHF, "{}").getBoolean("success"));
    }

    @After
    public void powerOff() {
        call(api::stopInventory, "{}");
        call(api::stopSearch, "{}");
        // Searching must be fully over before the reader is freed, or a late thread could touch
        // the next test's reader and sound state.
        awaitSearchThreads();
        call(api::freeUHF, "{}");
        // The far bands leave the shared InitSound muted.
        InitSound.getInstance().muteSound(false);
    }

    @Test
    public void readerOnAndOffEndsTheSearchAndPutsBackTheVolumeItSaved() {
        call(api::resetSound, "{\"volume\":5}");
        call(api::startSearch, "{\"rfid\":\"" + FAR + "\"}");
        pass(400);
        // After 400 ms near the far tag the music stream is expected to be muted.
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        assertTrue(call(api::freeUHF, "{}").getBoolean("success"));
        pass(800);
        assertEquals(5, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, searchThreads());
        // The stub's free() refuses once the reader is already off.
        assertFalse(call(api::freeUHF, "{}").getBoolean("success"));
    }

    @Test
    public void tones() throws Exception {
        assertTrue(call(api::initSound, "{\"name\":\"audio5\"}").getBoolean("success"));
        assertTrue(call(api::playSound, "{\"id\":1}").getBoolean("success"));
        call(api::playSound, "{\"id\":2}");
        // The test expects id 1 to play the tone named at initSound and id 2 the error tone.
        assertEquals(1, played(R.raw.audio5));
        assertEquals(1, played(R.raw.serror));

        assertTrue(call(api::freeSound, "{}").getBoolean("success"));
        assertFalse(call(api::freeSound, "{}").getBoolean("success"));

        assertTrue(call(api::initSound, "{\"name\":\"audio9\"}").getBoolean("success"));
        call(api::playSound, "{\"id\":1}");
        // played() reads only the current pool, so after freeSound and a new initSound the counts
        // start again.
        assertEquals(1, played(R.raw.barcodebeep));
    }

    @Test
    public void volumeIsClampedAndBeeps() throws Exception {
        assertTrue(call(api::resetSound, "{\"volume\":20}").getBoolean("success"));
        // A request of 20 is expected to land at 15.
        assertEquals(15, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(1, played(R.raw.barcodebeep));
        assertEquals(15, (int) call(api::getVolume, "{}").getInteger("data"));
    }

    @Test
    public void readerPowerAndSettings() {
        assertTrue(call(api::resetPower, "{\"power\":20}").getBoolean("success"));
        // 31 is outside the stub's 1..30 range, so power stays 20, as the next line checks.
        assertFalse(call(api::resetPower, "{\"power\":31}").getBoolean("success"));
        assertEquals(20, (int) call(api::getConfigRFID, "{}").getJSONObject("data").getInteger("power"));

        assertTrue(call(api::setConfigRFID, "{\"power\":25,\"frequencyMode\":2}").getBoolean("success"));
        JSONObject config = call(api::getConfigRFID, "{}").getJSONObject("data");
        assertEquals(25, (int) config.getInteger("power"));
        assertEquals(2, (int) config.getInteger("frequencyMode"));
        // Power 0 is refused, so the whole reply fails even though the frequency mode is still
        // sent.
        assertFalse(call(api::setConfigRFID, "{\"power\":0,\"frequencyMode\":1}").getBoolean("success"));
    }

    @Test
    public void continuousScanReportsEachTagOnceWithATone() throws Exception {
        assertTrue(call(api::cyclicScan, "{\"isFilter\":true,\"isSound\":true}").getBoolean("success"));
        // About 350 ms at roughly 100 ms per round gives three or four reads of both tags.
        pass(350);
        assertTrue(call(api::stopInventory, "{}").getBoolean("success"));
        // Lets the stopped inventory thread finish its last round before counting.
        pass(150);
        // With the filter on, repeated reads of the same two tags yield exactly two events.
        assertEquals(2, events.size());
        assertEquals("rfidData", events.get(0).getString("event"));
        assertEquals(NEAR, events.get(0).getString("tagUii"));
        assertEquals("-45.5", events.get(0).getString("tagRssi"));
        assertEquals(1, played(R.raw.barcodebeep));
    }

    @Test
    public void scanRules() {
        call(api::cyclicScan, "{\"isFilter\":false,\"isSound\":false}");
        pass(350);
        call(api::stopInventory, "{}");
        // The test expects a second stop to fail, and clearCache after an unfiltered scan to fail
        // as well.
        assertFalse(call(api::stopInventory, "{}").getBoolean("success"));
        assertFalse(call(api::clearCache, "{}").getBoolean("success"));
        // Unfiltered, every round reports both tags again, so several rounds give more than two
        // events.
        assertTrue(events.size() > 2);

        call(api::cyclicScan, "{\"isFilter\":true,\"isSound\":false}");
        // A second scan while one runs is refused.
        assertFalse(call(api::cyclicScan, "{\"isFilter\":true,\"isSound\":false}").getBoolean("success"));
        pass(250);
        call(api::stopInventory, "{}");
        pass(150);
        // After the cache is cleared, the same two tags count as new, so the next scan again gives
        // exactly two events.
        assertTrue(call(api::clearCache, "{}").getBoolean("success"));
        events.clear();
        call(api::cyclicScan, "{\"isFilter\":true,\"isSound\":false}");
        pass(250);
        call(api::stopInventory, "{}");
        pass(150);
        assertEquals(2, events.size());
    }

    @Test
    public void locateATagBeepsFasterNearIt() throws Exception {
        assertTrue(call(api::startSearch, "{\"rfid\":\"" + NEAR + "\"}").getBoolean("success"));
        pass(1800);
        assertTrue(call(api::stopSearch, "{}").getBoolean("success"));
        awaitSearchThreads();
        assertFalse(call(api::stopSearch, "{}").getBoolean("success"));

        assertTrue(events.size() > 5);
        for (JSONObject event : events) {
            assertEquals("rfidRssi", event.getString("event"));
            // The 0.6 tolerance leaves room for how the rssi is handed back; each reading stays
            // near NEAR's -45.5.
            assertEquals(-45.5, event.getDoubleValue("rssi"), 0.6);
            assertEquals(100, (int) event.getInteger("signalValue"));
        }
        assertTrue(played(R.raw.barcodebeep) >= 2);
    }

    @Test
    public void farBandsMuteAndStopPutsVolumeAndFilterBack() {
        call(api::resetSound, "{\"volume\":6}");
        call(api::startSearch, "{\"rfid\":\"" + FAR + "\"}");
        pass(400);
        // FAR's reading is expected to map to signal value 20, a band that mutes the stream.
        assertEquals(20, (int) events.get(0).getInteger("signalValue"));
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Starting a search while one runs is accepted.
        assertTrue(call(api::startSearch, "{\"rfid\":\"" + FAR + "\"}").getBoolean("success"));

        call(api::stopSearch, "{}");
        awaitSearchThreads();
        assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        // After stopping, reads must again pick the strongest tag, NEAR, so the FAR filter must
        // have been cleared.
        assertEquals(NEAR, call(api::readData, "{}").getJSONObject("data").getString("epc"));
    }

    @Test
    public void aRestartOrAFailedStartLeavesNoOldThreadOrFilter() {
        call(api::startSearch, "{\"rfid\":\"" + NEAR + "\"}");
        pass(300);
        call(api::stopSearch, "{}");
        call(api::startSearch, "{\"rfid\":\"" + FAR + "\"}");
        events.clear();
        pass(400);
        // Right after a restart the old thread is still in its sleep, so two search threads exist.
        assertEquals(2, searchThreads());
        // Iterates over a snapshot because search threads may still add events; every reading must
        // be FAR's, so the old NEAR search reported nothing here.
        for (JSONObject event : events.toArray(new JSONObject[0])) {
            assertEquals(-72.0, event.getDoubleValue("rssi"), 0.01);
        }
        call(api::stopSearch, "{}");
        awaitSearchThreads();

        call(api::cyclicScan, "{\"isFilter\":true,\"isSound\":false}");
        // A search can't start while a scan runs, and the refusal must leave no FAR filter behind.
        assertFalse(call(api::startSearch, "{\"rfid\":\"" + FAR + "\"}").getBoolean("success"));
        assertEquals(NEAR, call(api::readData, "{}").getJSONObject("data").getString("epc"));
    }

    @Test
    public void muteKeepsTheFirstLevelAndVolumeClampsAtZero() {
        InitSound sound = InitSound.getInstance();
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        sound.muteSound(true);
        // Muting twice must keep the level saved first, 7, not the 0 left by the first mute.
        sound.muteSound(true);
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        sound.muteSound(false);
        assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));

        assertTrue(sound.setMusicVoiceVolume(-3));
        // A negative volume is expected to clamp to 0 and still report success.
        assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void readATagReadsTheStrongest() throws Exception {
        JSONObject reply = call(api::readData, "{}");
        assertTrue(reply.getBoolean("success"));
        assertEquals(NEAR, reply.getJSONObject("data").getString("epc"));
        assertEquals(1, played(R.raw.barcodebeep));
    }

    @Test
    public void writeATagShowsInLaterReads() throws Exception {
        // 24 hex digits are 96 bits, six whole words.
        String epc = "300833B2DDD9014000000001";
        assertTrue(call(api::writeData, "{\"filterData\":\"" + NEAR + "\",\"writeData\":\"" + epc + "\"}").getBoolean("success"));
        assertEquals(1, played(R.raw.barcodebeep));
        assertEquals(epc, call(api::readData, "{}").getJSONObject("data").getString("epc"));
    }

    @Test
    public void failedReadsAndWritesGiveTheErrorTone() throws Exception {
        // 22 hex digits are 88 bits, not a whole number of words; the test expects a refusal
        // without the error tone.
        assertFalse(call(api::writeData, "{\"filterData\":\"" + NEAR + "\",\"writeData\":\"300833B2DDD90140000000\"}").getBoolean("success"));
        assertEquals(0, played(R.raw.serror));
        // The filter names an EPC absent from the field, so no tag matches and the error tone
        // plays once.
        assertFalse(call(api::writeData, "{\"filterData\":\"300833B2DDD9014000000001\",\"writeData\":\"" + NEAR + "\"}").getBoolean("success"));
        assertEquals(1, played(R.raw.serror));

        Files.write(tags.toPath(), new byte[0]);
        call(api::freeUHF, "{}");
        // Freeing and reinitialising reloads the now empty tag file, leaving nothing to read.
        call(api::initUHF, "{}");
        assertFalse(call(api::readData, "{}").getBoolean("success"));
        assertEquals(1, played(R.raw.serror));
    }

    /** Calls a method as the host does and waits for its reply, the main looper running meanwhile. */
    private JSONObject call(BiConsumer<JSONObject, UniJSCallback> method, String options) {
        final AtomicReference<JSONObject> reply = new AtomicReference<>();
        method.accept(JSON.parseObject(options), new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                reply.set((JSONObject) data);
            }
        });
        // At most 100 rounds of 10 ms, about one second; if no reply comes, null is returned.
        for (int i = 0; reply.get() == null && i < 100; i++) {
            pass(10);
        }
        // Runs anything the reply posted to the main looper before the caller checks state.
        shadowOf(Looper.getMainLooper()).idle();
        return reply.get();
    }

    private static void pass(long ms) {
        // Real time must pass because the reader and search threads sleep in real time; idleFor
        // moves the looper's clock on in step with it.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The search's threads end after their current sleep; a tone they play closes the gate until the main looper runs. */
    private static void awaitSearchThreads() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The prefix match catches SearchRFID's nested and anonymous thread classes; passing
            // time keeps the looper running so a thread blocked on a tone can finish.
            while (thread.getClass().getName().startsWith(SearchRFID.class.getName()) && thread.isAlive()) {
                pass(10);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static long searchThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().startsWith(SearchRFID.class.getName())).count();
    }

    /** How often the current sound pool has played the resource. */
    private static int played(int resId) throws Exception {
        Field field = InitSound.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        // Counts only the pool InitSound holds now; a pool replaced by a later initSound starts
        // from zero.
        return shadowOf((SoundPool) field.get(InitSound.getInstance())).getResourcePlaybacks(resId).size();
    }
}
