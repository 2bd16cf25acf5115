/*
 * Holds the plugin's feedback sounds and its music-stream volume in a lazily created singleton.
 * initSound builds a SoundPool with the chosen tone under key 1 and an error tone under key 2. It
 * also fetches the AudioManager that playSound and every volume method use, so it must run before
 * them. playSound closes a gate that a main-looper task reopens after duration milliseconds, and
 * calls made in between are dropped. muteSound saves the stream level and restores it across
 * repeated mute calls.
 */
package com.quateto.snplugin.snplugin_pda.module;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.quateto.snplugin.snplugin_pda.R;
import com.quateto.snplugin.snplugin_pda.common.UniR;
import com.rscja.utility.StringUtility;

import java.util.HashMap;

public class InitSound {
    private static InitSound instance;
    HashMap<Integer, Integer> soundMap = new HashMap<Integer, Integer>();// 提示音
    private SoundPool soundPool;// 播放声音池
    private Context mContext;
    public AudioManager am;// 调节音量
    private float volumnRatio;//音量
    /**
     * Milliseconds the play gate stays closed; this is 0 unless soundType 2 was chosen.
     */
    private int duration = 0;
    /**
     * Open gate for playSound; cleared on each play and set again by the delayed task.
     */
    private boolean soundFlag = true;
    private int originalVolume = 0; // 保存原始音量
    /**
     * True from the first save in muteSound until the next unmute; while it is set, later mutes
     * keep the first saved level.
     */
    private boolean isMuted = false;

    public static InitSound getInstance() {
        if (instance == null) {
            instance = new InitSound();
        }

        return instance;
    }
    /**
     * Initialises sound only when this call creates the instance; an existing instance is returned
     * as it is, even if it was never initialised.
     */
    public static InitSound getInstance(Context context) {
        if (instance == null) {
            instance = new InitSound();
            instance.initSound(context);
        }

        return instance;
    }

    public void initSound(Context context) {
        this.initSound(context, null,1,null);
    }

    /**
     * @Description: 加载声音文件
     */
    public void initSound(Context context, String audio,int soundType,Integer timeDiff) {
        mContext = context;
        // A pool from an earlier call is released before its replacement is made.
        releaseSoundPool();
        // 初始化声音池
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);

        int audioSource = 0;

        if (StringUtility.isEmpty(audio)) {
            audioSource = R.raw.barcodebeep;
        } else if (audio.equals("audio0")) {
            audioSource = R.raw.barcodebeep;
        }else if (audio.equals("audio1")) {
            audioSource = R.raw.audio1;
        } else if (audio.equals("audio2")) {
            audioSource = R.raw.audio2;
        } else if (audio.equals("audio3")) {
            audioSource = R.raw.audio3;
        } else if (audio.equals("audio4")) {
            audioSource = R.raw.audio4;
        }else if (audio.equals("audio5")) {
            audioSource = R.raw.audio5;
        }else if (audio.equals("audio6")) {
            audioSource = R.raw.audio6;
        }else if (audio.equals("audio7")) {
            audioSource = R.raw.audio7;
        }else {
            // Any other name gets the default tone, as there is no resource 0 to load.
            audioSource = R.raw.barcodebeep;
        }

        // With soundType 2 the gate lasts the tone's length plus timeDiff; for example, a 300 ms
        // clip with timeDiff 200 keeps playSound silent for 500 ms.
        if(soundType == 2){
            MediaPlayer mp = MediaPlayer.create(context, audioSource);
            duration = mp.getDuration();
            mp.release();
            if(timeDiff != null){
                duration += timeDiff;
            }
        }else{
            duration = 0;
        }
        // playSound looks the tones up by these keys: 1 is the chosen tone and 2 the error tone.
        soundMap.put(1, soundPool.load(mContext, audioSource, 1));
        soundMap.put(2, soundPool.load(mContext, R.raw.serror, 1));
        // 为了得到音量的大小，初始化AudioManager对象
        am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * @Description: 关闭声音模块
     */
    public UniR releaseSoundPool() {
        UniR m = new UniR();
        // Returns false when no pool exists, for example on a second release in a row.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
            m.setData(true, "关闭成功");
        } else {
            m.setData(false, "未开启声音模块！");
        }
        return m;
    }

    /**
     * @param: sound:1正常采集声音 2：错误警告声音
     * @execption: 音量根据系统音量大小来改变
     * @Description:播放声音
     */
    public void playSound(int sound) {
        if(soundFlag){
            soundFlag = false;
            float audioMaxVolumn = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Playback level follows the stream level: at level 7 of a maximum of 15, both
            // channels play at about 0.47.
            this.volumnRatio = am.getStreamVolume(AudioManager.STREAM_MUSIC) / audioMaxVolumn;
            try {
                // A key other than 1 or 2 has no map entry; the exception from unboxing it is
                // caught and printed, and the gate still closes for duration.
                soundPool.play(soundMap.get(sound), volumnRatio, volumnRatio, 1, 0, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // 创建延迟任务. The gate reopens on the main looper, since callers such as SearchRFID's
            // SoundThread have no looper of their own.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {  // 创建一个Runnable对象，作为延迟任务的内容
                @Override
                public void run() {
                    soundFlag = true;
                }
            }, duration);
        }
    }

    public boolean muteSound(boolean flag) {
        // 禁用音频
        if (!isMuted) {
            // Only the first call of a mute run saves the level, so muting twice still restores
            // the volume from before the mute.
            originalVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            isMuted = true;
        }
        if(flag) am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        else {
            // Unmuting when not muted first saves the current level and then writes it back, so
            // the volume is unchanged.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
            isMuted = false;
        }
        return true;
    }

    public boolean resetSound(int volume){
        boolean setSound = this.setMusicVoiceVolume(volume);
        playSound(1);
        return setSound;
    }

    public UniR getVolume(){
        UniR m = new UniR();
        int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        m.setData(true,"成功", volume);
        return m;
    }

    /**
     * @param volumn 音量值
     * @return boolean
     * @Description 调节音量
     */
    public boolean setMusicVoiceVolume(int volumn) {
        // Clamps the request to 0..max: with a maximum of 15, a request of 20 becomes 15 and a
        // request of -3 becomes 0.
        int idealVolumn = volumn;
        if (idealVolumn < 0)
            idealVolumn = 0;
        int nMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        Log.e("最大音量",nMax+"");
        if (idealVolumn > nMax)
            idealVolumn = nMax;

        // FLAG_PLAY_SOUND asks the system to play its own volume-change sound.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, idealVolumn,
                AudioManager.FLAG_PLAY_SOUND);
        // 返回当前声音大小是否等于所需的~~
        return am.getStreamVolume(AudioManager.STREAM_MUSIC) == idealVolumn;
    }
}
