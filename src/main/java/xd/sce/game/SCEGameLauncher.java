/*
 * Runs the game engine activity and bridges it to native and Lua code. onCreate builds one
 * comma-separated switch string from the launch URI query, the payload JSON and the intent extras,
 * and writes it back into the intent's "cmd" extra before the base class starts. For lobby
 * launches, onCreate also sets the task title and fetches an icon on a background thread. A static
 * flag lets only one instance run at a time; any other instance finishes at once, and only the
 * holder clears the flag in onDestroy. Lua events go out as JSON through the inherited
 * onJsonEvent, crash reports go to JniDiagnosticReporter, and voice chat wraps the ITMGContext
 * engine, with voiceInitialized gating the calls that come after initVoice.
 */
package xd.sce.game;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.github.welnerix.BuildConfig;
import com.github.welnerix.mobiledebug.MobileDebugProgressOverlay;
import com.github.welnerix.mobiledebug.MobileDebugThemis;
import com.gme.TMG.ITMGContext;
import com.gme.TMG.advance.ITMGAudioDataObserver;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tds.themis.Themis;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.libsdl.app.SDL;

public class SCEGameLauncher extends SDKAdaptor {
    protected static String TAG = "main-launcher";

    /**
     * Splits a switch string on commas into a key-to-value map. Each piece is trimmed and loses
     * one leading dash, then splits at its first '='. For example, " -game=a=b, debug" gives game
     * -> "a=b" and debug -> "". An empty piece is stored under the key "", and a later duplicate
     * key replaces the earlier value.
     */
    protected Map<String, String> parseCmd(String cmd)
    {
        Map<String, String> outMap = new HashMap<String, String>();

        String[] args = cmd.split(",");
        for (String arg : args)
        {
            arg = arg.trim();
            if (!arg.isEmpty() && arg.charAt(0) == '-') arg = arg.substring(1);
            String[] kv = arg.split("=", 2);
            if(kv.length>0)
            {
                outMap.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        return outMap;
    }

    /**
     * Reads payload as a flat JSON object with string values. On any exception it records the
     * payload and message in payloadParseError and returns null, which onCreate skips. Gson
     * returns null for null or empty input without throwing.
     */
    protected Map<String, String> parsePayload(String payload) {
        Map<String, String> map = null;
        try {
            map = new Gson().fromJson(payload, new TypeToken<Map<String, String>> () {}.getType());
        }
        catch (Exception e){
            payloadParseError = "parload:" +  payload + ",error:"+e.getMessage();
            Log.e(TAG, payloadParseError);
        }
        return map;
    }

    /**
     * Holds only the most recent failure; a later successful parse does not clear it.
     */
    String payloadParseError = "";
    public String getPayloadParseError(){
        return payloadParseError;
    }

    public native void uploadLogPack(String type);

    /**
     * Works as the inverse of parseCmd. Entries are written as key=value joined by commas, and a
     * null value writes the bare key, so {game=x, url_launch=null} gives "game=x,url_launch" in
     * HashMap order, which is unspecified. An empty-string value gives "key=". Values are not
     * escaped, so a comma inside a value becomes an extra switch when parseCmd reads the string
     * back.
     */
    String genCmd(Map<String, String> argNames)
    {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : argNames.entrySet())
        {
            Log.i(TAG, "arg: "+ entry.getKey() + " = " + entry.getValue());
            if (!first) sb.append(',');
            else first = false;
            sb.append(entry.getKey());
            if (entry.getValue() != null) {
                sb.append('=');
                sb.append(entry.getValue());
            }
        }
        Log.i(TAG, "arg:" + sb.toString());
        return sb.toString();
    }

    // 社区小游戏：微信大厅快捷方式对应游戏的标题和图标名
    static class DescItem {
        String name;
        /**
         * iconName becomes a path segment of the icon URL built in onCreate.
         */
        String iconName;
        public DescItem(String name, String iconName) {
            this.name = name;
            this.iconName = iconName;
        }
    }
    /**
     * Order matters here. The instance lock is taken first, and the merged switch string is stored
     * in the intent before super.onCreate, so anything the base class reads from the intent during
     * creation sees it. The overlay and the lobby title setup run only after the base class is
     * created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        MobileDebugThemis.initialize(this);
        // getAndSet returns the old value, so only the caller that finds false gets the lock. The
        // first instance reads false and holdsVersionLock becomes true; a second instance reads
        // true and gets false.
        holdsVersionLock = !willModifyVersion.getAndSet(true);
        if (!holdsVersionLock) {
            // 卸载或另一个实例正在修改版本：不启动引擎，也不释放别人的锁
            super.onCreate(savedInstanceState);
            // super.onCreate still runs before finish, because Android requires every onCreate to
            // call it.
            finish();
            return;
        }

        Intent intent = getIntent();
        Uri uri = intent.getData();

        //本段函数块负责解析启动参数
        Log.v(TAG, "oncreate");
        Map<String, String> urlMap = new HashMap<String, String>();
        if (uri != null) { // parse game launch parameters
            // Each query name is copied as it is, with three exceptions: id is renamed to game,
            // payload and launch_params are expanded into their JSON keys, and game also adds the
            // flag url_launch. For example, ?id=7&lang=en gives game=7, url_launch with a null
            // value, and lang=en.
            Set<String> paraNames = uri.getQueryParameterNames();
            for (String name : paraNames)
            {
                Log.v(TAG, "key:"+name);
                // getQueryParameter returns the decoded first value when a name is repeated.
                String value = uri.getQueryParameter(name);
                if (name.equals("id")) {
                    name = "game";
                }
                else if (name.equals("payload") || name.equals("launch_params"))
                {
                    Log.i(TAG, "parse payload " +  value);
                    Map<String, String> payloadMap = parsePayload(value);
                    if (payloadMap != null)
                    {
                        for (Map.Entry<String, String> entry : payloadMap.entrySet())
                            urlMap.put(entry.getKey(), entry.getValue());
                    }
                    // Skips the put below, so the raw payload string never becomes a switch
                    // itself.
                    continue;
                }

                if (name.equals("game"))
                {
                    // The null value makes genCmd emit a bare url_launch flag, and that key later
                    // selects the lobby branch.
                    urlMap.put("url_launch", null);
                }
                urlMap.put(name, value);
            }
        }

        // Null values here and for the shortcut flag become bare switches in genCmd.
        if (BuildConfig.USE_TAPPAYMENT)
            urlMap.put("use_tappayment", null);

        // from shortcut will have one parameter to indicate
        if (intent.getBooleanExtra("is_from_shortcut", false))
        {
            urlMap.put("is_from_shortcut", null);
            Log.i(TAG, "onCreate: from shortcut");
        }

        String gameSwitches = genCmd(urlMap);
        String extraSwitches = intent.getStringExtra("cmd");
        if (extraSwitches != null)
            gameSwitches = extraSwitches + "," + gameSwitches;
        // Storing the string back into the intent lets later getIntent() readers see the merged
        // string.
        intent.putExtra("cmd", gameSwitches);

        super.onCreate(savedInstanceState);

        MobileDebugProgressOverlay.install(this, gameSwitches);

        // Entered whenever urlMap has the key url_launch. An id or game query parameter adds it,
        // and so does a payload or query key with that exact name.
        if (urlMap.containsKey("url_launch"))
        {
            // 社区小游戏：微信大厅快捷方式，在这里设置了任务栏标题文字和图标
            // 命令行参数 wx_lobby 指定要使用的游戏描述
            Log.i(TAG, "onCreate: " + gameSwitches);

            // Parsed with parseCmd, so a switch written "-wx_lobby=app_xianxia" still matches
            // without its dash.
            final Map<String, String> games_cmd = parseCmd(getCommandLine());
            // Double-brace initialisation: an anonymous HashMap subclass whose initializer adds
            // the one known lobby entry. A wx_lobby value that is not listed here skips both the
            // title and the icon.
            final Map<String, DescItem> descs = new HashMap<String, DescItem>(){
                {
                    put("app_xianxia", new DescItem("符剑如律令", "fujian"));
                }
            };
            if (games_cmd.containsKey("wx_lobby") && descs.containsKey(games_cmd.get("wx_lobby"))) {
                final DescItem desc = descs.get(games_cmd.get("wx_lobby"));
                // The title is set at once without an icon. The thread below replaces it with a
                // title plus the icon; if the download fails, the title-only description stays.
                setTaskDescription(new ActivityManager.TaskDescription(desc.name));
                // 从服务端下载动态图标
                new Thread(new Runnable() {
                    // Runs on a new thread because Android forbids network I/O on the main thread.
                    public void run() {
                        URL url = null;
                        try {
                            url = new URL(" https://icons.example/" + desc.iconName + "/mipmap-xxxhdpi/sce.png");
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }
                        try {
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setDoInput(true);
                            conn.connect();
                            InputStream is = conn.getInputStream();
                            // decodeStream returns null when the bytes are not a decodable image,
                            // and the description is then set with a null icon.
                            final Bitmap bitmap = BitmapFactory.decodeStream(is);
                            // setTaskDescription must run on the UI thread. bitmap is final so the
                            // inner Runnable can capture it.
                            SCEGameLauncher.this.runOnUiThread(new java.lang.Runnable() {
                                @Override
                                public void run() {
                                    SCEGameLauncher.this.setTaskDescription(new ActivityManager.TaskDescription(desc.name, bitmap));
                                }
                            });
                            //释放资源
                            is.close();
                        } catch (IOException e) {
                            // An I/O failure only prints the stack trace; the title set earlier
                            // remains.
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    // 结束操作
    @Override
    protected void onDestroy() {
        // Only the instance that took the lock clears it, so an instance that finished early
        // cannot release the lock while the holder still runs.
        super.onDestroy();
        if (holdsVersionLock)
            willModifyVersion.set(false);
    }

    public String getPackage()
    {
        return getApplicationContext().getPackageName();
    }

    @Override
    public void onEngineReady() {
        super.onEngineReady();
    }

    //QRCodeScannerActivity
    public boolean startQRCodeScan(){
        // All three scan methods pass straight to static methods of QRCodeScannerActivity, so this
        // class keeps no scan state.
        return QRCodeScannerActivity.startScan(this);
    }

    public String pollQRCodeScan(){
        return QRCodeScannerActivity.pollResult();
    }

    public void cancelQRCodeScan(){
        QRCodeScannerActivity.cancelScan();
    }

    /**
     * Returns false and does nothing when the activity is finishing or destroyed, when url is null
     * or empty, or when AndroidSelfUpdateActivity.isAvailable says no. Otherwise the start is
     * posted to the UI thread and true comes back at once, before any page opens.
     */
    public boolean showAndroidSelfUpdate(String url, int minimumVersion) {
        if (isFinishing() || isDestroyed() || url == null || url.isEmpty() || !AndroidSelfUpdateActivity.isAvailable(this))
            return false;
        runOnUiThread(() -> {
            try {
                startActivity(new Intent(this, AndroidSelfUpdateActivity.class)
                    .putExtra(AndroidSelfUpdateActivity.EXTRA_WEB_URL, url)
                    .putExtra(AndroidSelfUpdateActivity.EXTRA_MINIMUM_VERSION, minimumVersion));
            } catch (RuntimeException e) {
                // If the update activity cannot start, the fallback opens url in any app that
                // handles ACTION_VIEW.
                Log.e(TAG, "Cannot open self-update page", e);
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (RuntimeException browserError) {
                    Log.e(TAG, "Cannot open download page", browserError);
                } finally {
                    // In finally, so every activity in the task closes after a failed update page,
                    // even when no browser could open the link.
                    finishAffinity();
                }
            }
        });
        return true;
    }

    /**
     * Static, so it is shared by every instance in the process. onCreate refuses to start while it
     * is true, and only the instance that flipped it from false clears it again.
     */
    public static AtomicBoolean willModifyVersion = new AtomicBoolean(false);
    /**
     * True only for the instance whose onCreate flipped willModifyVersion from false to true.
     */
    private boolean holdsVersionLock;

    public String getNativeExitMenuRect()
    {
        return null;
    }

    //lua 交互
    class JsonEvent
    {
        /**
         * Gson serializes both fields, so the three-argument postToLua sends
         * {"result":...,"o":...}, with null fields left out by default.
         */
        public Object result;
        public Object o;
    }

    /**
     * Serializes data with a new Gson and passes the event name and JSON string to the inherited
     * onJsonEvent. Every Lua event sent from this class goes through this method.
     */
    protected void postToLua(String name, Object data)
    {
        Gson gson = new Gson();
        String jsonString = gson.toJson(data);

        onJsonEvent(name, jsonString);
    }

    protected void postToLua(String name, Object result, Object data)
    {
        JsonEvent event = new JsonEvent();
        event.result = result;
        event.o = data;

        postToLua(name, event);
    }

    // 添加自定义字段
    public void themisAddCustomField(String key, String value)
    {
        // Only the channel key's value passes through MobileDebugThemis.channelOr first; other
        // keys reach Themis unchanged.
        if ("channel".equals(key)) {
            value = MobileDebugThemis.channelOr(value);
        }
        Themis.addCustomField(key, value);
    }

    protected native String themisGetExtraMessage();

    // Native调用，上报非致命异常
    public void themisReportNonFatal(String message, String stack, String extraMessage)
    {
        String extra;
        // While the mobile debug layer is active, its log snapshot replaces the native extra
        // message, and themisGetExtraMessage is not called.
        if (MobileDebugThemis.isActive()) {
            extra = MobileDebugThemis.logSnapshot();
        } else {
            extra = themisGetExtraMessage();
        }
        JniDiagnosticReporter.report(message, stack, extraMessage, extra);
    }

    protected static void enableResourceErrorReporting() {
        // Installs a static SDL hook so failed asset accesses are reported under the label
        // "AndroidAssetAccess" together with the asset path and details.
        SDL.setResourceErrorReporter((path, details) ->
                JniDiagnosticReporter.report("AndroidAssetAccess", path, details));
    }

    public native void reloadWithCommandLine(String gameSwitches);

    /**
     * Native hooks run by the voice delegate: enter after a successful join has been configured
     * and announced to Lua, exit after Lua hears of the exit.
     */
    public native void onEnterVoiceRoom();

    public native void onExitVoiceRoom();

    public void postNormalLuaEvent(String name,boolean result,String msg){
        // Sends {"result":...,"msg":...} to Lua; used for the join and exit outcomes of voice
        // rooms.
        LuaNormalEvent eventData = new LuaNormalEvent();
        eventData.result = result;
        eventData.msg = msg;
        postToLua(name,eventData);
    }


    class LuaVoiceUserEvent{
        String userId;

    }
    /**
     * Sends {"userId":...} under the given event name, once per user in a room update.
     */
    public void postVoiceUserEvent(String name,String userId){
        LuaVoiceUserEvent voiceUserEvent = new LuaVoiceUserEvent();
        voiceUserEvent.userId = userId;
        postToLua(name,voiceUserEvent);
    }


    /**
     * Set only after a successful Init and cleared in nativeDestruct; nativeUpdate polls it.
     */
    private ITMGContext voiceContext;
    /**
     * Volatile because the engine delegate reads it without this object's lock. The audio callback
     * also checks it under dataCbMtx, which nativeDestruct holds when clearing it.
     */
    private volatile boolean voiceInitialized = false;
    /**
     * Receive range applied on room entry; 100 until joinVoiceRoom stores a new value.
     */
    int voiceRange = 100;
    /**
     * Holds the openID from the last successful initVoice; nativeDestruct empties it.
     */
    String voiceUserId = "";

    /**
     * Mic state is nonzero when the mic is on. This getter and the ones below return false or 0
     * before init, and the setters do nothing.
     */
    synchronized boolean isVoiceMicEnable(){
        if (!voiceInitialized){
            return false;
        }
        return ITMGContext.GetInstance(this).GetAudioCtrl().GetMicState() != 0;
    }

    synchronized void enableVoiceMic(boolean enable){
        if (!voiceInitialized){
            return;
        }
        ITMGContext.GetInstance(getApplicationContext()).GetAudioCtrl().EnableMic(enable);

    }

    synchronized boolean isSpeakerEnable(){
        if (!voiceInitialized){
            return false;
        }
        return ITMGContext.GetInstance(this).GetAudioCtrl().GetSpeakerState() != 0;
    }

    synchronized void enableVoiceSpeaker(boolean enable){
        if (!voiceInitialized){
            return;
        }
        ITMGContext.GetInstance(getApplicationContext()).GetAudioCtrl().EnableSpeaker(enable);
    }

    synchronized int getVoiceVolume(){
        if (!voiceInitialized){
            return 0;
        }
        // Speaker volume is read and written for the fixed open ID "0", not for voiceUserId.
        return ITMGContext.GetInstance(this).GetAudioCtrl().GetSpeakerVolumeByOpenID("0");
    }
    synchronized void setVoiceVolume(int volume){
        if (!voiceInitialized){
            return;
        }
        ITMGContext.GetInstance(getApplicationContext()).GetAudioCtrl().SetSpeakerVolumeByOpenID("0", volume);
    }

    synchronized int getMicVolume()
    {
        if (!voiceInitialized){
            return 0;
        }
        return ITMGContext.GetInstance(this).GetAudioCtrl().GetMicVolume();
    }
    synchronized void setMicVolume(int volume)
    {
        if (!voiceInitialized){
            return;
        }
        ITMGContext.GetInstance(this).GetAudioCtrl().SetMicVolume(volume);
    }

    // 设置变声类型
    synchronized void setVoiceType(int type)
    {
        if (!voiceInitialized){
            return;
        }
        ITMGContext.GetInstance(getApplicationContext()).GetAudioEffectCtrl().SetVoiceType(type);
    }

    /**
     * Returns the level of the stream received from userId. The value is also passed to toast,
     * which does nothing in this class.
     */
    synchronized int getVoiceUserSteamLevel(String userId)
    {
        if (!voiceInitialized){
            return 0;
        }
        toast("getVoiceUserSteamLevel: " + ITMGContext.GetInstance(this).GetAudioCtrl().GetRecvStreamLevel(userId));
        return ITMGContext.GetInstance(this).GetAudioCtrl().GetRecvStreamLevel(userId);
    }

    /**
     * Tracks whether the audio data callback of type 5 is registered, so teardown unregisters it
     * only once. The enter-room and exit-room events set and clear it.
     */
    private boolean voiceAudioCallbackRegistered;

    /**
     * Tears down any previous session first, so repeated calls start from a clean state. If Init
     * returns nonzero, the failure is logged and voice stays uninitialized: the other voice calls
     * stay no-ops and joinVoiceRoom reports failure to Lua. On success it records the context and
     * user, then installs the delegate that turns engine events into Lua events.
     */
    public synchronized void initVoice(String appId, String openID, String appKey)
    {
        nativeDestruct();
        ITMGContext context = ITMGContext.GetInstance(this.getApplicationContext());
        int result = context.Init(appId, openID);
        if (result != 0) {
            Log.e(TAG, "GME initialization failed: " + result);
            return;
        }
        this.voiceContext = context;
        this.voiceInitialized = true;
        this.voiceUserId = openID;
        ITMGContext.GetInstance(this.getApplicationContext()).SetTMGDelegate(new ITMGContext.ITMGDelegate() {
            @Override
            public void OnEvent(ITMGContext.ITMG_MAIN_EVENT_TYPE itmg_main_event_type, Intent args) {
                // Events arriving after nativeDestruct are dropped; nativeDestruct also removes
                // this delegate.
                if (!voiceInitialized){
                    return;
                }
                switch (itmg_main_event_type)
                {
                    case ITMG_MAIN_EVENT_TYPE_ENTER_ROOM://进入房间消息
                    {
                        // result defaults to -1 when the extra is missing, which takes the failure
                        // branch.
                        int res = args.getIntExtra("result", -1);
                        String errorInfo = args.getStringExtra("error_info");
                        if (res == 0)
                        {
                            // On a successful entry, the raw audio callback is registered, and
                            // speaker and mic are turned on at volume 100. The advanced flags are
                            // set and the range stored by joinVoiceRoom is applied. Then Lua gets
                            // join_voice_room true and native onEnterVoiceRoom runs.
                            ITMGAudioDataObserver.GetInstance().RegisteAudioDataCallback(5, new ITMGAudioDataObserver.IAudioDataCallback() {
                                @Override
                                public void OnAudioDataCallback(int type, long len, int sampleRate, int channels, int samples, int dataSize, byte[] dataBuf) {
                                    // Holding dataCbMtx means nativeDestruct cannot clear
                                    // voiceInitialized during a delivery, so no frame reaches
                                    // native code after teardown has passed that block.
                                    synchronized (dataCbMtx) {
                                        if (voiceInitialized) {
                                            onAudioDataCallback(sampleRate, channels, samples, dataSize, dataBuf);
                                        }
                                    }
                                }
                            });
                            voiceAudioCallbackRegistered = true;
                            ITMGContext.GetInstance(SCEGameLauncher.this.getApplicationContext()).GetAudioCtrl().EnableSpeaker(true);
                            ITMGContext.GetInstance(SCEGameLauncher.this.getApplicationContext()).GetAudioCtrl().SetSpeakerVolume(100);
                            ITMGContext.GetInstance(SCEGameLauncher.this.getApplicationContext()).SetAdvanceParams("VADFlag", "1");
                            ITMGContext.GetInstance(SCEGameLauncher.this.getApplicationContext()).SetAdvanceParams("ANSFlag", "1");
                            ITMGContext.GetInstance(SCEGameLauncher.this.getApplicationContext()).SetAdvanceParams("SetForceUseMediaVol", "1");
                            ITMGContext.GetInstance(SCEGameLauncher.this.getApplicationContext()).GetAudioCtrl().EnableMic(true);
                            ITMGContext.GetInstance(SCEGameLauncher.this.getApplicationContext()).GetAudioCtrl().SetMicVolume(100);
                            ITMGContext.GetInstance(SCEGameLauncher.this.getApplicationContext()).GetRoom().UpdateAudioRecvRange(voiceRange);
                            toast("join success");
                            postNormalLuaEvent("join_voice_room", true, "success");
                            onEnterVoiceRoom();

                        }
                        else
                        {
                            // Lua gets join_voice_room false with the engine's error_info, which
                            // is null if the extra is absent.
                            toast("join failed " + errorInfo);
                            postNormalLuaEvent("join_voice_room", false, errorInfo);
                        }
                    }
                    break;
                    case ITMG_MAIN_EVENT_TYPE_EXIT_ROOM://退出房间消息
                    {
                        // Lua is told first, then native code. The callback is then unregistered
                        // and the flag cleared, so nativeDestruct does not unregister it again.
                        postNormalLuaEvent("exit_voice_room", true, "success");
                        onExitVoiceRoom();
                        ITMGAudioDataObserver.GetInstance().UnRegisteAudioDataCallback(5);
                        voiceAudioCallbackRegistered = false;
                    }
                    break;
                    //房间事件
                    case ITMG_MAIN_EVNET_TYPE_USER_UPDATE:
                    {
                        // event_id 0 is ignored. Each user event posts one Lua event per open ID
                        // in user_list.
                        int event = args.getIntExtra("event_id", 0);
                        String[] strOpenIDList = args.getStringArrayExtra("user_list");
                        switch (event)
                        {
                            case 0:
                                break;
                            case ITMGContext.ITMG_EVENT_ID_USER_ENTER:
                            {
                                for (String openid : strOpenIDList)
                                {
                                    toast("user enter:" + openid);
                                    postVoiceUserEvent("on_voice_user_enter", openid);
                                }
                            }
                            break;
                            case ITMGContext.ITMG_EVENT_ID_USER_EXIT:
                            {
                                for (String openid : strOpenIDList)
                                {
                                    toast("user exit:" + openid);
                                    postVoiceUserEvent("on_voice_user_exit", openid);
                                }
                            }
                            break;
                            case ITMGContext.ITMG_EVENT_ID_USER_HAS_AUDIO:
                            {
                                for (String openid : strOpenIDList)
                                {
                                    toast("user speak:" + openid);
                                    postVoiceUserEvent("on_voice_user_has_audio", openid);
                                }
                            }
                            break;
                            case ITMGContext.ITMG_EVENT_ID_USER_NO_AUDIO:
                            {
                                for (String openid : strOpenIDList)
                                {
                                    toast("user not speak:" + openid);
                                    postVoiceUserEvent("on_voice_user_no_audio", openid);
                                }
                            }
                            default:
                                break;
                        }
                    }
                    break;
                }
            }
        });
    }



    /**
     * Without init, Lua hears of the failure at once. Otherwise any missing record-audio or
     * storage permission is requested with request code 0, and entry goes ahead without waiting
     * for the answer. The team ID and world range mode are set, and range is stored for the
     * enter-room handler, which reports the outcome later.
     */
    synchronized void joinVoiceRoom(String voiceRoomId,int camp,byte[] voiceRoomSig,int range){
        if (!voiceInitialized){
            postNormalLuaEvent("join_voice_room", false, "Voice is not initialized");
            return;
        }
        ArrayList<String> arrayList = new ArrayList();
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), "android.permission.RECORD_AUDIO") !=
                PackageManager.PERMISSION_GRANTED)
        {
            arrayList.add("android.permission.RECORD_AUDIO");
        }
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED)
        {
            arrayList.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        if (!arrayList.isEmpty())
        {
            ActivityCompat.requestPermissions(this, arrayList.toArray(new String[arrayList.size()]), 0);
        }
        toast("join room "+camp+" range "+range);
        voiceRange = range;
        ITMGContext.GetInstance(getApplicationContext()).SetRangeAudioTeamID(camp);
        ITMGContext.GetInstance(getApplicationContext()).SetRangeAudioMode(ITMGContext.ITMG_RANGE_AUDIO_MODE.ITMG_RANGE_AUDIO_MODE_WORLD);
        ITMGContext.GetInstance(getApplicationContext()).EnterRoom(voiceRoomId, 1, voiceRoomSig);
    }




    /**
     * Lua gets exit_voice_room success directly when voice is not initialized or no room is
     * entered. Otherwise the reply is left to the exit-room handler in initVoice after ExitRoom.
     */
    public synchronized void exitVoiceRoom()
    {
        if (!voiceInitialized){
            postNormalLuaEvent("exit_voice_room", true, "success");
            return;
        }
        if (ITMGContext.GetInstance(this.getApplicationContext()).IsRoomEntered())
        {
            ITMGContext.GetInstance(this.getApplicationContext()).ExitRoom();
        }
        else
        {
            postNormalLuaEvent("exit_voice_room", true, "success");
        }
    }


    /**
     * Adds openid to the audio blacklist or removes it, but only while a room is entered; outside
     * a room the request is dropped, not queued.
     */
    public synchronized void disableUserVoice(String openid,boolean disable){
        if (!voiceInitialized){
            return;
        }
        if (ITMGContext.GetInstance(this.getApplicationContext()).IsRoomEntered())
        {
            toast("disable " + openid + ":" + disable);
            if (disable)
            {
                ITMGContext.GetInstance(this.getApplicationContext()).GetAudioCtrl().AddAudioBlackList(openid);
            }
            else
            {
                ITMGContext.GetInstance(this.getApplicationContext()).GetAudioCtrl().RemoveAudioBlackList(openid);
            }
        }
    }
    /**
     * Sends the position with a fixed orientation (forward along x, right along y, up along z), so
     * only the location changes between calls.
     */
    public synchronized void updateVoicePosition(int x,int y,int z){
        if (!voiceInitialized){
            return;
        }
        if (ITMGContext.GetInstance(this.getApplicationContext()).IsRoomEntered())
        {
            int[] pos = {x, y, z};
            float[] forward = {1.0f, 0.0f, 0.0f};
            float[] right = {0.0f, 1.0f, 0.0f};
            float[] up = {0.0f, 0.0f, 1.0f};
            ITMGContext.GetInstance(this.getApplicationContext()).GetRoom().UpdateSelfPosition(pos, forward, right, up);
        }
    }

    /**
     * Polls the engine while initialized. It is synchronized with nativeDestruct, so voiceContext
     * is never read after being set to null.
     */
    public synchronized void nativeUpdate()
    {
        if (voiceInitialized)
        {
            voiceContext.Poll();
        }
    }

    /**
     * Lock shared by the audio data callback and nativeDestruct.
     */
    Object dataCbMtx = new Object();
    /**
     * Receives each audio frame forwarded by the engine callback while voice is initialized.
     */
    public native void onAudioDataCallback(int sampleRate, int channelNum, int samplePerChannel, int audioDataLen, byte[] audioData);

    /**
     * Does nothing when not initialized, so repeated calls are harmless; initVoice calls it first.
     * voiceInitialized is cleared under dataCbMtx before anything else, so callbacks stop reaching
     * native code. Then the delegate is cleared, the audio callback unregistered, the room exited
     * if entered, and the context uninitialized last.
     */
    public synchronized void nativeDestruct() {
        if (!voiceInitialized)
            return;
        // Local copy, because the field is nulled before the context is used below.
        ITMGContext context = this.voiceContext;
        synchronized (dataCbMtx) {
            voiceInitialized = false;
        }
        this.voiceContext = null;
        this.voiceUserId = "";
        context.SetTMGDelegate(null);
        if (voiceAudioCallbackRegistered) {
            voiceAudioCallbackRegistered = false;
            ITMGAudioDataObserver.GetInstance().UnRegisteAudioDataCallback(5);
        }
        if (context.IsRoomEntered())
        {
            context.ExitRoom();
        }
        context.Uninit();
    }

    /**
     * Empty here, so every toast call in this class has no visible effect, though its string
     * argument is still built.
     */
    void toast(String text) {
    }

    /**
     * The SDK hooks in this class are empty: init, uninit, login and logout do nothing and send no
     * result back.
     */
    @Override
    public void initSDK(String key) {}

    @Override
    public void uninitSDK() {}

    @Override
    public void loginSDK() {}

    /**
     * Shortcut creation does nothing here, and isWXPaySupported below reports false.
     */
    public void createShortcut(String lobbyId){

    }

    public boolean isWXPaySupported()
    {
        return false;
    }

    @Override
    public void logoutSDK() {}

}
