// Engine stand-in (see SCEEngine): SCEGameLauncher's natives (log upload, reload, voice room and
// audio callbacks, the extra message for crash reports).
package sce.engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "xd.sce.game.SCEGameLauncher", isInAndroidSdk = false)
public class ShadowSCEGameLauncher extends ShadowSDKAdaptor {
    @Implementation
    protected void uploadLogPack(String type) {
        SCEEngine.record("uploadLogPack", type);
    }

    @Implementation
    protected String themisGetExtraMessage() {
        return SCEEngine.extraMessage;
    }

    @Implementation
    protected void reloadWithCommandLine(String gameSwitches) {
        SCEEngine.record("reloadWithCommandLine", gameSwitches);
    }

    @Implementation
    protected void onEnterVoiceRoom() {
        SCEEngine.record("onEnterVoiceRoom");
    }

    @Implementation
    protected void onExitVoiceRoom() {
        SCEEngine.record("onExitVoiceRoom");
    }

    @Implementation
    protected void onAudioDataCallback(int sampleRate, int channelNum, int samplePerChannel, int audioDataLen, byte[] audioData) {
        SCEEngine.record("onAudioDataCallback", String.valueOf(sampleRate), String.valueOf(audioDataLen));
    }
}
