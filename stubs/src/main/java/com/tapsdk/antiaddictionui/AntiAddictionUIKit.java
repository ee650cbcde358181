// Stand-in for the maker's anti-addiction UI kit (minors' play and spending limits). The player's
// real-name answer is played by a test or the start example through setPlayerAge. startup answers
// 500 (play allowed) for a player whose age is known and 1095 (real-name check left unanswered)
// otherwise; payments are checked against the limits for minors, amounts in fen.
package com.tapsdk.antiaddictionui;

import android.app.Activity;

import com.tapsdk.antiaddiction.Config;
import com.tapsdk.antiaddiction.entities.response.CheckPayResult;
import com.tapsdk.antiaddiction.entities.response.SubmitPayResult;

import java.time.YearMonth;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Decides each answer in memory from the ages given to setPlayerAge and shows no real-name dialog;
 * a startup that answers 500 opens the session that checkPayLimit and submitPayResult need, and
 * after exit both answer onError.
 */
public class AntiAddictionUIKit {
    public static final int LOGIN_SUCCESS = 500;
    public static final int REAL_NAME_UNANSWERED = 1095;

    private static final Map<String, Integer> ages = new HashMap<>();
    private static final Map<String, Long> monthAmounts = new HashMap<>();
    private static Config config;
    private static AntiAddictionUICallback callback;
    private static String userId;
    private static String token;

    public static synchronized void init(Activity activity, Config antiAddictionConfig) {
        config = antiAddictionConfig;
    }

    public static synchronized void setAntiAddictionCallback(AntiAddictionUICallback uiCallback) {
        callback = uiCallback;
    }

    /** The player's real-name answer: the age of the player with this id. */
    public static synchronized void setPlayerAge(String playerId, int age) {
        ages.put(playerId, age);
    }

    public static void startup(Activity activity, boolean useTapLogin, String playerId) {
        int code;
        AntiAddictionUICallback uiCallback;
        synchronized (AntiAddictionUIKit.class) {
            if (config == null) {
                throw new IllegalStateException("anti-addiction is not initialized");
            }
            code = ages.containsKey(playerId) ? LOGIN_SUCCESS : REAL_NAME_UNANSWERED;
            if (code == LOGIN_SUCCESS) {
                userId = playerId;
                token = UUID.randomUUID().toString();
            }
            uiCallback = callback;
        }
        uiCallback.onCallback(code, new HashMap<String, Object>());
    }

    public static synchronized String currentToken() {
        return token;
    }

    /** The player left the game; the stand-in counts no play time. */
    public static void leaveGame() {
    }

    public static synchronized void exit() {
        userId = null;
        token = null;
    }

    public static void checkPayLimit(Activity activity, long amount, Callback<CheckPayResult> payCallback) {
        CheckPayResult result = new CheckPayResult();
        synchronized (AntiAddictionUIKit.class) {
            if (userId == null) {
                payCallback.onError(new IllegalStateException("no player is signed in"));
                return;
            }
            int age = ages.get(userId);
            long single = age < 8 ? 0 : age < 16 ? 5000 : 10000;
            long month = single * 4;
            result.status = age >= 18 || (amount <= single && monthAmount() + amount <= month);
            if (!result.status) {
                result.title = "Payment limit";
                result.description = age < 8 ? "Players under 8 cannot pay"
                        : amount > single ? "A single payment may not exceed " + single / 100 + " yuan"
                        : "Payments this month may not exceed " + month / 100 + " yuan";
            }
        }
        payCallback.onSuccess(result);
    }

    public static void submitPayResult(long amount, com.tapsdk.antiaddiction.Callback<SubmitPayResult> payCallback) {
        SubmitPayResult result = new SubmitPayResult();
        synchronized (AntiAddictionUIKit.class) {
            if (userId == null) {
                payCallback.onError(new IllegalStateException("no player is signed in"));
                return;
            }
            result.amount = amount;
            result.monthAmount = monthAmount() + amount;
            // Totals are kept only in this map, keyed by player and calendar month, so they
            // restart at zero in a new month or a new process.
            monthAmounts.put(userId + "/" + YearMonth.now(), result.monthAmount);
        }
        payCallback.onSuccess(result);
    }

    private static long monthAmount() {
        Long paid = monthAmounts.get(userId + "/" + YearMonth.now());
        return paid == null ? 0 : paid;
    }
}
