/*
 * Batches log lines per topic on a Looper thread and posts them as JSON to a fixed endpoint.
 * Callers queue work with sendLogMessage or sendLogMessageDelayed. handleMessage sends a new entry
 * to doUploadLog(LogMessage), which appends it and posts that topic's whole list. A delayed
 * message runs doUploadLog(), which drains every topic in groupSize chunks. A failed post leaves
 * its entries in messageListMap and schedules another delayed drain, so retries go on until the
 * lists are empty; makeUploadJsonObject builds the body for both paths.
 */
package com.xd.intl.account.log;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.taptap.skynet.logging.HttpLoggingInterceptor;
import com.taptap.skynet.okhttp3.MediaType;
import com.taptap.skynet.okhttp3.OkHttpClient;
import com.taptap.skynet.okhttp3.Request;
import com.taptap.skynet.okhttp3.RequestBody;
import com.taptap.skynet.okhttp3.Response;
import com.xd.intl.account.log.entities.LogConfig;
import com.xd.intl.account.log.entities.LogMessage;
import com.xd.intl.common.utils.TDSLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LogHandler extends Handler {
	//消息类型：新增一条日志
	private final static int LOG_TYPE = 1;
	//上传Log的消息，主要用于处理log不足Group的情况
	private final static int LOG_DELAY = 2;

	/**
	 * Cap per topic: once a list holds this many entries, new entries for it are dropped and a
	 * drain stops before posting.
	 */
	public static final int MESSAGES_EXCEED = 2000;
	public static final int DELAY_MILLIS = 5000;

	public static final String REPORT_URL = "https://sdk-log.example/logstores/sdk-point-sotre/track";

	public static final MediaType JSON
			= MediaType.parse("application/json; charset=utf-8");

	public OkHttpClient okHttpClient;
	public Map<String, String> headers = new HashMap<>();

	/**
	 * Pending entries keyed by LogConfig.topic; within this class only the paths started by
	 * handleMessage read or change it, so that access runs on the handler's Looper thread.
	 */
	Map<String, List<LogMessage>> messageListMap = new HashMap<>();

	public LogHandler(Looper loop) {
		super(loop);

		HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
		okHttpClient = new OkHttpClient.Builder()
				.addInterceptor(loggingInterceptor)
				.build();
	}

	@Override
	public void handleMessage(Message msg) {

		// Any other what value is ignored, and a LOG_TYPE message whose obj is not a LogMessage is
		// dropped without a trace.
		if (msg.what != LOG_TYPE && msg.what != LOG_DELAY) {
			return;
		}
		if (msg.what == LOG_TYPE) {
			if (!(msg.obj instanceof LogMessage)) {
				return;
			}
			LogMessage logMessage = (LogMessage) msg.obj;
			doUploadLog(logMessage);
		} else {
			doUploadLog();
		}

	}

	public void sendLogMessage(LogConfig logConfig, String message, String customTag) {
		sendMessage(Message.obtain(this, LOG_TYPE, new LogMessage(logConfig, message, customTag)));
	}

	/**
	 * Each call queues a separate LOG_DELAY message, so several can be pending; a drain that finds
	 * empty lists posts nothing.
	 */
	public void sendLogMessageDelayed() {
		sendMessageDelayed(Message.obtain(this, LOG_DELAY), DELAY_MILLIS);
	}

	/**
	 * True as soon as any topic still holds at least one entry.
	 */
	private boolean checkShouldUpload() {
		Iterator<Map.Entry<String, List<LogMessage>>> iterator = messageListMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, List<LogMessage>> next = iterator.next();
			if (next.getValue().size() > 0) {
				return true;
			}
		}
		return false;
	}

	private boolean checkAbnormal(List<LogMessage> messageList) {
		return messageList != null && messageList.size() >= MESSAGES_EXCEED;
	}

	/**
	 * Appends the entry and posts the topic's full backlog in one request, not in groupSize
	 * chunks.
	 */
	private void doUploadLog(LogMessage logMessage) {
		LogConfig logConfig = logMessage.logConfig;

		List<LogMessage> messageList;
		if (messageListMap.containsKey(logConfig.topic)) {
			messageList = messageListMap.get(logConfig.topic);
		} else {
			messageList = new ArrayList<>();
			messageListMap.put(logConfig.topic, messageList);
		}

		if (messageList != null) {
			if (checkAbnormal(messageList)) {
				return;
			}

			messageList.add(logMessage);

			try {
				RequestBody body = RequestBody.create(JSON, makeUploadJsonObject(messageList).toString());
				// x-log-bodyrawsize is the constant 1024*1024*3 = 3145728, not the real size of
				// this body.
				Request request = new Request.Builder()
						.url(REPORT_URL)
						.addHeader("x-log-apiversion", "0.6.0")
						.addHeader("x-log-bodyrawsize", "" + 1024 * 1024 * 3)
						.post(body)
						.build();
				// execute() blocks the Looper thread for the whole round trip, and later queued
				// messages wait behind it.
				Response response = okHttpClient.newCall(request).execute();
				// The body is never read; closing frees the connection and keeps the status code.
				response.close();
				if (response.isSuccessful()) {
					// Removing the list from itself empties it, so after a 2xx reply the topic
					// starts over.
					messageList.removeAll(messageList);
				} else {
					sendLogMessageDelayed();
				}
			} catch (Exception e) {
				TDSLogger.e(e.getMessage());

				// The list keeps its entries and the method returns before the check below; the
				// delayed drain retries them.
				sendLogMessageDelayed();
				return;
			}

			// Reached after a success or a non-2xx reply; a non-empty list under any topic, not
			// just this one, gets a delayed drain.
			if (checkShouldUpload()) {
				sendLogMessageDelayed();
			}
		}
	}

	/**
	 * Drains each topic in chunks sized by its first entry's groupSize: 25 entries with groupSize
	 * 10 go out as 10, 10, then 5, and each chunk is removed on success. Any failure schedules a
	 * retry and returns, leaving the remaining chunks and topics for the next drain.
	 */
	private void doUploadLog() {

		Iterator<Map.Entry<String, List<LogMessage>>> iterator = messageListMap.entrySet().iterator();

		while (iterator.hasNext()) {
			Map.Entry<String, List<LogMessage>> next = iterator.next();
			List<LogMessage> messageList = next.getValue();
			if (messageList == null) {
				continue;
			}
			while (messageList.size() > 0) {
				LogConfig logConfig = messageList.get(0).logConfig;

				int currentGroupSize = Math.min(messageList.size(), logConfig.groupSize);

				try {

					// An oversized list ends the whole drain, including topics not yet visited.
					if(checkAbnormal(messageList)){
						return;
					}


					List<LogMessage> logMessageList = messageList.subList(0, currentGroupSize);
					RequestBody body = RequestBody.create(JSON, makeUploadJsonObject(logMessageList).toString());
					Request request = new Request.Builder()
							.url(REPORT_URL)
							.addHeader("x-log-apiversion", "0.6.0")
							.addHeader("x-log-bodyrawsize", "" + 1024 * 1024 * 3)
							.post(body)
							.build();
					Response response = okHttpClient.newCall(request).execute();
					response.close();
					if (response.isSuccessful()) {
						// removeAll with the subList view drops the sent chunk from the front, so
						// the loop moves on to the next chunk.
						messageList.removeAll(logMessageList);
					} else {
						sendLogMessageDelayed();
						return;
					}
				} catch (Exception e) {
					sendLogMessageDelayed();
					e.printStackTrace();
					return;
				}
			}
		}

	}

	/**
	 * Topic, source and tags come from the first entry only, so the entries passed in should share
	 * one config; an empty source and empty tag values are left out. An empty list yields an
	 * object with none of these keys.
	 */
	private JSONObject makeUploadJsonObject(List<LogMessage> logMessageList) throws JSONException {
		JSONObject postJson = new JSONObject();
		JSONArray logArray = new JSONArray();
		for (int i = 0; i < logMessageList.size(); i++) {
			LogMessage logMessage = logMessageList.get(i);
			LogConfig logConfig = logMessage.logConfig;
			//settings
			if (i == 0) {
				postJson.put("__topic__", logConfig.topic);
				if (!TextUtils.isEmpty(logConfig.source)) {
					postJson.put("__source__", logConfig.source);
				}
				JSONObject tagObject = new JSONObject();
				for (Map.Entry<String, String> entry : logConfig.tagsMap.entrySet()) {
					if (!TextUtils.isEmpty(entry.getValue())) {
						tagObject.put(entry.getKey(), entry.getValue());
					}
				}
				postJson.put("__tags__", tagObject);
			}

			//log
			JSONObject jsonArrayObject = new JSONObject();
			jsonArrayObject.put("message", logMessage.message);
			if (!TextUtils.isEmpty(logMessage.customTag)) {
				jsonArrayObject.put("logTag", logMessage.customTag);
			}
			// Every entry is labelled Debug and carries the version code as a string.
			jsonArrayObject.put("logType", "Debug");
			jsonArrayObject.put("SDK_VERSION_CODE", String.valueOf(logConfig.sdkVersionCode));
			jsonArrayObject.put("SDK_VERSION_NAME", logConfig.sdkVersionName);
			logArray.put(jsonArrayObject);
		}
		if (logArray.length() > 0) {
			postJson.put("__logs__", logArray);
		}
		return postJson;
	}

}
