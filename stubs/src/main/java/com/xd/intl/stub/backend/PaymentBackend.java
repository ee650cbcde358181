// Stand-in for the game SDK backend's payment endpoints, added to the XDBackend route table. State
// is real: the game's products by region (set by a test), the orders created for users and the
// accepted purchase uploads. An upload is accepted only for a purchase token that the Play Billing
// stand-in (PlayStore) issued for that product and that no other order (trade number and game order
// id) was credited with, and only on an order of that product. A test
// refunds orders; an accepted upload on a repay order (type 1) for a refund's trade number settles it.
package com.xd.intl.stub.backend;

import com.android.billingclient.api.PlayStore;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.xd.intl.stub.backend.XDBackend.Reply;
import com.xd.intl.stub.backend.XDBackend.Request;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class PaymentBackend {
    public static final int BAD_ORDER = 40000;

    /** An order as createOrder made it. */
    public static final class Order {
        public final String tradeNo, userId, productId, outTradeNo, refundTradeNo;
        public final int orderType;

        Order(String tradeNo, JsonObject params) {
            this.tradeNo = tradeNo;
            this.userId = string(params, "userId");
            this.productId = string(params, "productId");
            this.outTradeNo = string(params, "outTradeNo");
            this.refundTradeNo = string(params, "refundTradeNo");
            this.orderType = params.get("orderType").getAsInt();
        }
    }

    private final AtomicInteger nextTradeNo = new AtomicInteger(1);
    /** The game's products (ProductSkuInfo JSON) by product code. */
    public final Map<String, JsonObject> products = new ConcurrentHashMap<>();
    /** Orders by trade number. */
    public final Map<String, Order> orders = new ConcurrentHashMap<>();
    /** Each accepted upload, as its request body. */
    public final List<JsonObject> payments = new CopyOnWriteArrayList<>();
    /** The order (trade number and game order id) each accepted purchase token was credited to. */
    private final Map<String, String> credited = new ConcurrentHashMap<>();
    /** Each user's refunded, not yet repaid orders (RefundDetails JSON) by trade number. */
    public final Map<String, Map<String, JsonObject>> refunds = new ConcurrentHashMap<>();
    /** While false the upload endpoint answers as a server that is down. */
    public volatile boolean notifyAvailable = true;

    public PaymentBackend(XDBackend backend) {
        backend.route("POST /trade/v1/client/createOrder", this::createOrder);
        backend.route("POST /callback/v1/client/pay/notify", this::notifyPayment);
        backend.route("GET /payment/product/v1/query/game/skus", this::skus);
        backend.route("GET /order/v1/user/repayOrders", this::repayOrders);
    }

    /** Records a refund of the user's order; platform 1 iOS, 2 Android, 3 web. */
    public void refund(String userId, String tradeNo, String productId, String currency, double amount, int platform) {
        JsonObject refund = new JsonObject();
        refund.addProperty("tradeNo", tradeNo);
        refund.addProperty("productId", productId);
        refund.addProperty("currency", currency);
        refund.addProperty("outTradeNo", orders.containsKey(tradeNo) ? orders.get(tradeNo).outTradeNo : "");
        refund.addProperty("refundAmount", amount);
        refund.addProperty("supplyStatus", 1);
        refund.addProperty("platform", platform);
        refund.addProperty("channelType", platform == 1 ? "apple" : platform == 2 ? "google" : "payon");
        refunds.computeIfAbsent(userId, user -> Collections.synchronizedMap(new LinkedHashMap<>())).put(tradeNo, refund);
    }

    public void addProduct(String productSkuCode, String name, String price, String currency, String region) {
        JsonObject product = new JsonObject();
        product.addProperty("productSkuCode", productSkuCode);
        product.addProperty("channelSkuCode", productSkuCode);
        product.addProperty("productSkuName", name);
        product.addProperty("desc", name);
        product.addProperty("costPrice", price);
        product.addProperty("salePrice", price);
        product.addProperty("currency", currency);
        product.addProperty("region", region);
        products.put(productSkuCode, product);
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    private Reply createOrder(Request request) {
        JsonObject params = request.json();
        if (string(params, "userId").isEmpty()) {
            return Reply.error(BAD_ORDER, "no user");
        }
        if (!products.containsKey(string(params, "productId"))) {
            return Reply.error(BAD_ORDER, "unknown product " + string(params, "productId"));
        }
        Order order = new Order("T" + nextTradeNo.getAndIncrement(), params);
        orders.put(order.tradeNo, order);
        JsonObject result = new JsonObject();
        result.addProperty("tradeNo", order.tradeNo);
        result.addProperty("outTradNo", order.outTradeNo);
        result.addProperty("payUrl", "http://" + request.headers.get("Host").get(0) + WebPayBackend.PAGE
                + "?tradeNo=" + order.tradeNo);
        return Reply.ok(result);
    }

    private Reply notifyPayment(Request request) {
        if (!notifyAvailable) {
            return Reply.raw(503, "service unavailable");
        }
        JsonObject params = request.json();
        String productId = string(params, "productId");
        Order order = orders.get(string(params, "tradeNo"));
        String creditedTo = string(params, "tradeNo") + " " + string(params, "outTradeNo");
        boolean success = PlayStore.isIssued(string(params, "receipt"), productId)
                && (order == null || order.productId.equals(productId))
                && credited.computeIfAbsent(string(params, "receipt"), token -> creditedTo).equals(creditedTo);
        if (success) {
            payments.add(params);
            if (order != null && order.orderType == 1) {
                refunds.getOrDefault(order.userId, new HashMap<>()).remove(order.refundTradeNo);
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("isSuccess", success);
        return Reply.ok(result);
    }

    private Reply repayOrders(Request request) {
        JsonArray list = new JsonArray();
        Map<String, JsonObject> userRefunds = refunds.get(request.query.getOrDefault("userId", ""));
        if (userRefunds != null) {
            synchronized (userRefunds) {
                userRefunds.values().forEach(list::add);
            }
        }
        JsonObject result = new JsonObject();
        result.add("refundDetailsList", list);
        return Reply.ok(result);
    }

    private Reply skus(Request request) {
        List<String> codes = Arrays.asList(request.query.getOrDefault("skus", "").split(","));
        String region = request.query.get("region");
        JsonArray list = new JsonArray();
        for (String code : codes) {
            JsonObject product = products.get(code);
            if (product != null && (region == null || region.equals(product.get("region").getAsString()))) {
                list.add(product);
            }
        }
        return Reply.ok(list);
    }
}
