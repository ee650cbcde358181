/*
 * Runs as a bound Android service that uninstalls games and reports their disk sizes to other
 * processes through native calls. onBind loads the native library, sets up SDL once and returns an
 * ISCEManager. Each of its methods registers the caller's callback in one of two
 * RemoteCallbackLists, then starts a thread that calls a native method and unregisters the
 * callback. onProgress, onResult and onGameSize broadcast to every callback currently registered
 * in the matching list. An uninstall is refused with "game running" whenever
 * SCEGameLauncher.willModifyVersion is already set, and its thread clears the flag when it ends.
 */
package sdk.taptap.embed;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.libsdl.app.SDL;

import xd.sce.game.SCEGameLauncher;

public class SCEUninstallService extends Service
{
	String TAG = "SCEUninstallService";
	/**
	 * RemoteCallbackList tracks callbacks by binder, so each registered client receives every
	 * broadcast until it is unregistered or its process dies.
	 */
	RemoteCallbackList<ISCEUninstallCallback> uninstallCbs = new RemoteCallbackList<>();
	RemoteCallbackList<ISCEGameSizeCallback> gamesizeCbs = new RemoteCallbackList<ISCEGameSizeCallback>();

	public native void uninstall(String id);

	public native void queryGameSize(String ids_json);

	public native void queryAllGameSize();

	public synchronized void onProgress(String id, int p, int total)
	{
		// synchronized keeps broadcasts apart, because a RemoteCallbackList allows only one
		// beginBroadcast at a time and each must end with finishBroadcast.
		int N = uninstallCbs.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				uninstallCbs.getBroadcastItem(i).onProgress(id, p, total);
			}
			catch (RemoteException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		uninstallCbs.finishBroadcast();
	}

	public synchronized void onResult(String id, boolean suc, String reason)
	{
		int N = uninstallCbs.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				uninstallCbs.getBroadcastItem(i).onResult(id, suc, reason);
			}
			catch (RemoteException e) {
				Log.e(TAG, e.getMessage());
			}
		}
		uninstallCbs.finishBroadcast();
	}

	@SuppressWarnings("unused")
	public synchronized void onGameSize(String result_json)
	{
		try {
			Gson gson = new Gson();
			// Sizes are parsed as Double and truncated to long: {"a":1536.0} gives a=1536, and 2.9
			// would give 2.
			Type type = new TypeToken<Map<String, Double>>() {}.getType();
			Map<String, Double> tmp = gson.fromJson(result_json, type);
			Map<String, Long> sizeMap = new HashMap<String, Long>();
			for (Map.Entry<String, Double> entry : tmp.entrySet()) {
				sizeMap.put(entry.getKey(), entry.getValue().longValue());
			}
			int N = gamesizeCbs.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					gamesizeCbs.getBroadcastItem(i).onGameSizeResult(sizeMap);
				}
				catch (RemoteException e) {
					Log.e(TAG, e.getMessage());
				}
			}
			gamesizeCbs.finishBroadcast();
		}
		catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The native library is loaded before the binder is returned, because every ISCEManager
		// method ends in a native call.
		System.loadLibrary("SCEGame");
		SDL.setResourceContext(this.getApplicationContext());
		// JNI setup and the context are applied only while SDL has no context, so later binds skip
		// them.
		if (SDL.getContext() == null) {
			SDL.setupJNI();
			SDL.setContext(this.getApplicationContext());
		}
		return new ISCEManager.Stub()
		{
			@Override
			public void uninstallGame(String id, ISCEUninstallCallback callback) throws RemoteException
			{
				// getAndSet claims the flag in one step. If the flag was already true, the request
				// is refused through the caller's own callback rather than a broadcast.
				if (SCEGameLauncher.willModifyVersion.getAndSet(true)) {
					callback.onResult(id, false, "game running");
					return;
				}
				// The callback is registered before the thread starts, so broadcasts sent while
				// the thread runs reach this caller.
				uninstallCbs.register(callback);
				Thread t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try {
							uninstall(id);
						}
						catch (Exception e) {
							onResult(id, false, "uninstall failed: " + e.getMessage());
						}
						finally {
							uninstallCbs.unregister(callback);
							SCEGameLauncher.willModifyVersion.set(false);
						}
					}
				});
				t.start();
			}

			@Override
			public void getGameSize(java.util.List<String> ids, ISCEGameSizeCallback callback) throws RemoteException
			{
				gamesizeCbs.register(callback);
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						Gson gson = new Gson();
						// ids becomes a JSON array such as ["g1","g2"], which is passed to
						// queryGameSize.
						String ids_json = gson.toJson(ids);
						queryGameSize(ids_json);
						// Each size broadcast reaches every callback registered at that moment,
						// including those of other pending requests.
						gamesizeCbs.unregister(callback);
					}
				}).start();
			}

			@SuppressWarnings("unchecked")
			@Override
			public void getGameSizeByLaunchParams(java.util.List<String> launchParamsList, ISCEGameSizeCallback callback) throws RemoteException
			{
				gamesizeCbs.register(callback);
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						Gson gson = new Gson();
						List<String> gameIds = new ArrayList<String>();
						for (String launchParams : launchParamsList) {
							try {
								Type type = new TypeToken<Map<String, Object>>() {}.getType();
								Map<String, Object> launchParamsMap = gson.fromJson(launchParams, type);
								// A non-string "game" value throws ClassCastException, which is
								// logged before that entry is skipped. Example: the launch params
								// {"game":"g1"} and {} yield the ids ["g1"].
								String gameId = (String) launchParamsMap.get("game");
								if (gameId != null && !gameId.isEmpty()) {
									gameIds.add(gameId);
								}
							}
							catch (Exception e) {
								Log.e(TAG, "Failed to parse launchParams: " + e.getMessage());
							}
						}
						// If no entry yields an id, the query is sent with an empty JSON array.
						String ids_json = gson.toJson(gameIds);
						queryGameSize(ids_json);
						gamesizeCbs.unregister(callback);
					}
				}).start();
			}

			@Override
			public void getAllGameSize(ISCEGameSizeCallback callback) throws RemoteException
			{
				gamesizeCbs.register(callback);
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						queryAllGameSize();
						gamesizeCbs.unregister(callback);
					}
				}).start();
			}

			@SuppressWarnings("unchecked")
			@Override
			public void uninstallGameByLaunchParams(String launchParams, ISCEUninstallCallback callback) throws RemoteException
			{
				// Parsing and the id checks run before the flag is claimed, so bad input never
				// blocks other uninstalls. These failures report an empty id because none is known
				// yet.
				String gameId = null;
				try {
					Gson gson = new Gson();
					Type type = new TypeToken<Map<String, Object>>() {}.getType();
					Map<String, Object> launchParamsMap = gson.fromJson(launchParams, type);
					gameId = (String) launchParamsMap.get("game");
				}
				catch (Exception e) {
					Log.e(TAG, "Failed to parse launchParams: " + e.getMessage());
					callback.onResult("", false, "invalid launchParams");
					return;
				}
				if (gameId == null || gameId.isEmpty()) {
					callback.onResult("", false, "game id not found in launchParams");
					return;
				}
				if (SCEGameLauncher.willModifyVersion.getAndSet(true)) {
					callback.onResult(gameId, false, "game running");
					return;
				}
				uninstallCbs.register(callback);
				// The runnable needs an effectively final copy of gameId, since gameId is
				// reassigned above.
				final String finalGameId = gameId;
				Thread t = new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						try {
							uninstall(finalGameId);
						}
						catch (Exception e) {
							onResult(finalGameId, false, "uninstall failed: " + e.getMessage());
						}
						finally {
							uninstallCbs.unregister(callback);
							SCEGameLauncher.willModifyVersion.set(false);
						}
					}
				});
				t.start();
			}
		};
	}

	public String getFileDirAbs()
	{
		return this.getApplicationContext().getFilesDir().getAbsolutePath() + "/_sce_res";
	}

	public String getPackage()
	{
		return this.getApplicationContext().getPackageName();
	}

	public String getCommandLine()
	{
		// Returns a fixed comma-separated option string that does not depend on service state.
		return "-wx_lobby=app_android,-from=box,-env=game,-server=game-server.example,-SDK=Taptap,taptap_client_id=YOUR_TAPTAP_CLIENT_ID,taptap_client_token=YOUR_TAPTAP_CLIENT_TOKEN,taptap_standalone,enable_anti_addict,-token_verification";
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return super.onUnbind(intent);
	}
}
