// Stand-in for the game SDK backend's web pay page, the order status endpoint and the SDK's static
// file host (the list of apps a web pay page may open), added to the XDBackend route table. The page
// takes no payment: an order is paid only when a test marks it so (paid). The page reports the order
// to the SDK's "XDWebInterface" and leads to "#success" for a paid order, else to "#cancel".
package com.xd.intl.stub.backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.xd.intl.stub.backend.XDBackend.Reply;
import com.xd.intl.stub.backend.XDBackend.Request;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class WebPayBackend {
    private static final Gson GSON = new Gson();
    /** The web pay page; the game's config names it as webPayUrl, createOrder as an order's payUrl. */
    public static final String PAGE = "/webpay";
    /** Order statuses of the order query. */
    public static final int STATUS_SUCCESS = 0, STATUS_WAITING_PAYMENT = 2;

    /** The schemes of the apps a web pay page may open (android-scheme.json). */
    public final List<String> intentSchemes = new CopyOnWriteArrayList<>(Arrays.asList("alipays", "weixin"));
    /** The orders (a game order id or a trade number) that a test marked paid. */
    public final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final PaymentBackend payments;

    public WebPayBackend(XDBackend backend, PaymentBackend payments) {
        this.payments = payments;
        backend.route("GET " + PAGE, this::page);
        backend.route("GET /order/v1/user/order", this::order);
        backend.route("GET /sdk6.0/webview/android-scheme.json", request -> {
            JsonObject config = new JsonObject();
            config.add("intentSchemes", GSON.toJsonTree(intentSchemes));
            return Reply.raw(200, config.toString());
        });
    }

    private Reply page(Request request) {
        String order = request.query.getOrDefault("tradeNo", request.query.getOrDefault("orderId", ""));
        boolean isPaid = paid.contains(order);
        String args = GSON.toJson(order) + ", " + GSON.toJson(request.query.getOrDefault("productSkuCode", ""))
                + ", " + GSON.toJson(request.query.getOrDefault("payAmount", ""));
        return Reply.html("Web pay", "<p>Order " + order.replace("<", "&lt;")
                + (isPaid ? " is paid.</p><a href=\"" + PAGE + "/result#success\">Done</a>"
                : " is not paid.</p><a href=\"" + PAGE + "/result#cancel\">Cancel</a>")
                + "<script>if (window.XDWebInterface) { XDWebInterface.logCreateOrder(" + args + ");"
                + (isPaid ? " XDWebInterface.logOrderCreateSuccess(" + args + ");" : "")
                + " }</script>");
    }

    private Reply order(Request request) {
        String tradeNo = request.query.getOrDefault("tradeNo", "");
        if (!payments.orders.containsKey(tradeNo)) {
            return Reply.error(PaymentBackend.BAD_ORDER, "unknown order " + tradeNo);
        }
        JsonObject info = new JsonObject();
        info.addProperty("tradeNo", tradeNo);
        info.addProperty("status", paid.contains(tradeNo) ? STATUS_SUCCESS : STATUS_WAITING_PAYMENT);
        return Reply.ok(info);
    }
}
