// Stand-in for Tencent GME voice chat (com.gme.TMG.ITMGContext): one context per process that
// enters and leaves rooms, keeps the mic, speaker and volume settings, and raises the room events
// through the delegate on Poll, as the service does. It captures and plays no audio; the other
// users of a room are played by a test through remoteUsers.
package com.gme.TMG;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ITMGContext {
    public enum ITMG_MAIN_EVENT_TYPE {
        ITMG_MAIN_EVENT_TYPE_ENTER_ROOM, ITMG_MAIN_EVENT_TYPE_EXIT_ROOM, ITMG_MAIN_EVNET_TYPE_USER_UPDATE
    }

    public enum ITMG_RANGE_AUDIO_MODE {
        ITMG_RANGE_AUDIO_MODE_WORLD
    }

    public abstract static class ITMGDelegate {
        public abstract void OnEvent(ITMG_MAIN_EVENT_TYPE type, Intent data);
    }

    public static final int ITMG_EVENT_ID_USER_ENTER = 1, ITMG_EVENT_ID_USER_EXIT = 2, ITMG_EVENT_ID_USER_HAS_AUDIO = 5,
            ITMG_EVENT_ID_USER_NO_AUDIO = 6;

    private static ITMGContext instance;
    private final List<Object[]> events = new ArrayList<>();
    private final ITMGAudioCtrl audioCtrl = new ITMGAudioCtrl();
    private ITMGDelegate delegate;
    private String openId;
    private String roomId;

    public static synchronized ITMGContext GetInstance(Context context) {
        if (instance == null) instance = new ITMGContext();
        return instance;
    }

    public synchronized int Init(String appId, String openId) {
        if (appId == null || appId.isEmpty() || openId == null || openId.isEmpty()) return 1;
        this.openId = openId;
        return 0;
    }

    public synchronized void Uninit() {
        openId = null;
        roomId = null;
        delegate = null;
        events.clear();
        audioCtrl.reset();
    }

    public synchronized void SetTMGDelegate(ITMGDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The body is empty in this stub, so the setting is dropped; in GME, SetAdvanceParams sets an
     * advanced engine parameter by key.
     */
    public void SetAdvanceParams(String key, String value) {
    }

    /**
     * The body is empty in this stub; in GME this sets the team that range audio uses for team
     * voice.
     */
    public void SetRangeAudioTeamID(int teamId) {
    }

    /**
     * The body is empty here, so no mode is recorded; GME switches range audio between world and
     * team mode with this call.
     */
    public void SetRangeAudioMode(ITMG_RANGE_AUDIO_MODE mode) {
    }

    public synchronized int EnterRoom(String roomId, int roomType, byte[] authBuffer) {
        if (openId == null) return 1;
        boolean signed = roomId != null && !roomId.isEmpty() && authBuffer != null && authBuffer.length > 0;
        if (signed) this.roomId = roomId;
        raise(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_ENTER_ROOM, new Intent().putExtra("result", signed ? 0 : 1)
                .putExtra("error_info", signed ? "" : "room id or auth buffer missing"));
        return 0;
    }

    public synchronized boolean IsRoomEntered() {
        return roomId != null;
    }

    public synchronized int ExitRoom() {
        if (roomId == null) return 1;
        roomId = null;
        audioCtrl.speaking.clear();
        raise(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVENT_TYPE_EXIT_ROOM, new Intent().putExtra("result", 0));
        return 0;
    }

    // What the service tells this client about other users of its room (ITMG_EVENT_ID_USER_ENTER,
    // _EXIT, _HAS_AUDIO, _NO_AUDIO); a test plays those users.
    public synchronized void remoteUsers(int eventId, String... openIds) {
        if (roomId == null) return;
        for (String id : openIds) {
            if (eventId == ITMG_EVENT_ID_USER_HAS_AUDIO) audioCtrl.speaking.add(id);
            else if (eventId == ITMG_EVENT_ID_USER_NO_AUDIO || eventId == ITMG_EVENT_ID_USER_EXIT) audioCtrl.speaking.remove(id);
        }
        raise(ITMG_MAIN_EVENT_TYPE.ITMG_MAIN_EVNET_TYPE_USER_UPDATE, new Intent().putExtra("event_id", eventId)
                .putExtra("user_list", openIds));
    }

    private void raise(ITMG_MAIN_EVENT_TYPE type, Intent data) {
        events.add(new Object[] {type, data});
    }

    // Hands the pending events to the delegate; the game calls it every frame.
    public void Poll() {
        List<Object[]> due;
        ITMGDelegate target;
        synchronized (this) {
            due = new ArrayList<>(events);
            events.clear();
            target = delegate;
        }
        if (target == null) return;
        for (Object[] event : due) target.OnEvent((ITMG_MAIN_EVENT_TYPE) event[0], (Intent) event[1]);
    }

    public ITMGAudioCtrl GetAudioCtrl() {
        return audioCtrl;
    }

    public ITMGAudioEffectCtrl GetAudioEffectCtrl() {
        return new ITMGAudioEffectCtrl();
    }

    public ITMGRoom GetRoom() {
        return new ITMGRoom();
    }

    public static class ITMGAudioCtrl {
        private boolean mic, speaker;
        private int micVolume = 100, speakerVolume = 100;
        private final Map<String, Integer> userVolumes = new HashMap<>();
        private final Set<String> blackList = new HashSet<>();
        final Set<String> speaking = new HashSet<>();

        synchronized void reset() {
            mic = speaker = false;
            micVolume = speakerVolume = 100;
            userVolumes.clear();
            blackList.clear();
            speaking.clear();
        }

        public synchronized int GetMicState() {
            return mic ? 1 : 0;
        }

        public synchronized void EnableMic(boolean enable) {
            mic = enable;
        }

        public synchronized int GetSpeakerState() {
            return speaker ? 1 : 0;
        }

        public synchronized void EnableSpeaker(boolean enable) {
            speaker = enable;
        }

        public synchronized int GetSpeakerVolumeByOpenID(String openId) {
            Integer volume = userVolumes.get(openId);
            return volume == null ? 100 : volume;
        }

        public synchronized void SetSpeakerVolumeByOpenID(String openId, int volume) {
            userVolumes.put(openId, volume);
        }

        public synchronized void SetSpeakerVolume(int volume) {
            speakerVolume = volume;
        }

        public synchronized int GetMicVolume() {
            return micVolume;
        }

        public synchronized void SetMicVolume(int volume) {
            micVolume = volume;
        }

        // The level heard from a user: the speaker volume while the user talks and is not blocked.
        public synchronized int GetRecvStreamLevel(String openId) {
            return speaker && speaking.contains(openId) && !blackList.contains(openId)
                    ? speakerVolume * GetSpeakerVolumeByOpenID(openId) / 100 : 0;
        }

        public synchronized void AddAudioBlackList(String openId) {
            blackList.add(openId);
        }

        public synchronized void RemoveAudioBlackList(String openId) {
            blackList.remove(openId);
        }
    }

    public static class ITMGAudioEffectCtrl {
        /**
         * The body is empty in this stub; in GME, SetVoiceType applies a voice-changing effect to
         * the captured voice.
         */
        public void SetVoiceType(int type) {
        }
    }

    // Range audio: the stand-in plays no audio, so range and position change nothing it reports.
    public static class ITMGRoom {
        public void UpdateAudioRecvRange(int range) {
        }

        public void UpdateSelfPosition(int[] position, float[] forward, float[] right, float[] up) {
        }
    }
}
