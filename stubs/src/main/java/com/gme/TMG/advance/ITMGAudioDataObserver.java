// Stand-in for Tencent GME's com.gme.TMG.advance.ITMGAudioDataObserver: keeps the registered PCM
// callbacks by audio type; the voice stand-in captures no audio, so none is called.
package com.gme.TMG.advance;

import java.util.HashMap;
import java.util.Map;

public class ITMGAudioDataObserver {
    public interface IAudioDataCallback {
        void OnAudioDataCallback(int type, long length, int sampleRate, int channels, int samples, int dataSize, byte[] data);
    }

    private static final ITMGAudioDataObserver instance = new ITMGAudioDataObserver();
    private final Map<Integer, IAudioDataCallback> callbacks = new HashMap<>();

    public static ITMGAudioDataObserver GetInstance() {
        return instance;
    }

    public synchronized void RegisteAudioDataCallback(int type, IAudioDataCallback callback) {
        callbacks.put(type, callback);
    }

    public synchronized void UnRegisteAudioDataCallback(int type) {
        callbacks.remove(type);
    }
}
