/*
 * Keeps a persisted set of incomplete transactions, at most one per product id, stored as a single
 * JSON string in a named SP store, and reconciles it with purchases the payment component reports.
 * init must run once before the add and remove calls, which throw otherwise; it loads the saved
 * set and starts a delayed retry pipeline. checkIncompleteTransaction4Upload matches cached
 * transactions to purchased items by product id and uploads a certificate for each match. A
 * successful upload deletes the cached entry and consumes the purchase. A failed one pushes a
 * legacy order onto the subject, which re-uploads it five seconds later and keeps doing so until
 * one succeeds.
 */
package com.xd.intl.payment.utils;

import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.taptap.reactor.functions.Action1;
import com.taptap.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.taptap.reactor.schedulers.Schedulers;
import com.taptap.reactor.subjects.PublishSubject;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.tracker.aliyun.PaymentLogger;
import com.xd.intl.common.utils.SP;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.payment.entities.IncompleteTransactionBean;
import com.xd.intl.payment.entities.LegacyOrder;
import com.xd.intl.payment.entities.PurchaseDetails;
import com.xd.intl.payment.entities.SubmitOrderResult;
import com.xd.intl.payment.entities.XDGOrderInfo;
import com.xd.intl.payment.impl.TDSGlobalPaymentComponent;
import com.xd.intl.payment.models.DealLegacyOrderAction;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 未完成订单管理
 * <p>
 * 用来缓存订单信息; 缓存旧订单信息； 检查交易一致性
 */
public class IncompleteTransactionManager {
    /**
     * Store name and key together locate the one JSON string holding the whole set; changing
     * either leaves already saved data unread.
     */
    private static final String CACHE_TRANSACTION_SP_NAME = "incompleteTransactionCacheSP";
    private static final String CACHE_KEY = "key_incomplete_transaction";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile IncompleteTransactionManager instance;

    /**
     * Set only when init finishes; until then transactionSP, the cache set and mGson stay null,
     * and only the subject exists.
     */
    private boolean isInitialized;
    private SP transactionSP;
    private Set<IncompleteTransactionBean> cacheTransactionSet;
    /**
     * Carries legacy orders whose upload failed; init subscribes to it once, and
     * uploadPayCertificate feeds it.
     */
    private final PublishSubject<DealLegacyOrderAction> dealLegacyOrderPS = PublishSubject.create();

    private Gson mGson;

    private IncompleteTransactionManager() {
    }

    public static IncompleteTransactionManager getInstance() {
        if (instance == null) {
            synchronized (IncompleteTransactionManager.class) {
                if (instance == null) {
                    instance = new IncompleteTransactionManager();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化，并观察交易事件（主要是旧订单）
     */
    public void init() {
        if (isInitialized) {
            TDSLogger.w("TransactionManager is already initialized, no need to repeat initialization!");
            return;
        }

        transactionSP = SP.getSP(CACHE_TRANSACTION_SP_NAME);
        cacheTransactionSet = new HashSet<>();
        // A missing key gives null, and a null or empty string skips parsing, leaving the set
        // empty.
        String str = transactionSP.getString(CACHE_KEY, null);

        mGson = new GsonBuilder().create();

        if (!TextUtils.isEmpty(str)) {
            // The TypeToken gives Gson the concrete HashSet of beans as the target type; a stored
            // JSON null yields null, which the next check handles.
            Set<IncompleteTransactionBean> temp = mGson.fromJson(str, new TypeToken<HashSet<IncompleteTransactionBean>>() {
            }.getType());
            if (temp != null && !temp.isEmpty()) {
                cacheTransactionSet.addAll(temp);
            }
        }

        TDSLogger.i("ITM: cache size: " + cacheTransactionSet.size());
        // Subscribing here, behind the isInitialized guard, keeps a single subscriber, so each
        // legacy order is retried once per emission.
        observeDealLegacyOrder();

        // The flag is set last, so if parsing throws, the manager stays uninitialized and init can
        // be called again.
        isInitialized = true;
    }

    private void observeDealLegacyOrder() {
        // Each action waits 5 seconds, then runs on the main thread. If that upload fails again it
        // emits a new action here, so one legacy order is retried about every 5 seconds until the
        // server accepts it.
        dealLegacyOrderPS.delay(5, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<DealLegacyOrderAction>() {
                    @Override
                    public void call(DealLegacyOrderAction action) {
                        LegacyOrder legacyOrder = action.legacyOrder;
                        if (legacyOrder != null) {
                            uploadPayCertificate(legacyOrder.orderInfo, legacyOrder.purchaseDetails.originPurchase);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // An error ends this subscription, so later legacy orders would no longer
                        // be retried; the handler rethrows it wrapped in a RuntimeException.
                        throw new RuntimeException(throwable);
                    }
                });
    }

    private void updateLocalCache() {
        // An empty set is written too, so a removed last transaction does not come back on init.
        String json = mGson.toJson(cacheTransactionSet);
        // The whole set is rewritten on every change, not just the entry that changed.
        transactionSP.putString(CACHE_KEY, json);
    }

    private void checkInit() {
        if (!isInitialized) {
            // Guards only the public add and remove methods; checkIncompleteTransaction4Upload
            // does not call it.
            throw new IllegalStateException("manager not initialized!");
        }
    }

    /**
     * 添加一个交易，替换相同 productId 的旧交易
     */
    public void addTransaction(IncompleteTransactionBean bean) {
        checkInit();

        if (bean != null) {
            // Removing by product id first keeps at most one cached transaction per product; for
            // example, adding a p1 bean with trade t2 over a cached p1 bean with t1 leaves only
            // t2. A null bean is ignored and storage is left untouched.
            removeTransactionByProductId(bean.getProductId());
            cacheTransactionSet.add(bean);

            updateLocalCache();
        }

    }

    /**
     * 移除一个交易
     */
    public void removeTransaction(IncompleteTransactionBean bean) {
        checkInit();

        if (bean != null) {
            // Removal goes through the set's equality for the bean, unlike the product-id
            // overload, which drops every entry with that id.
            cacheTransactionSet.remove(bean);
            updateLocalCache();
        }
    }

    /**
     * 根据productId移除订单
     */
    public void removeTransaction(String productId) {
        checkInit();

        // A null or empty productId removes nothing, yet the cache is still rewritten.
        removeTransactionByProductId(productId);

        updateLocalCache();
    }

    private void removeTransactionByProductId(String productId) {
        if (!TextUtils.isEmpty(productId)) {
            Iterator<IncompleteTransactionBean> iterator = cacheTransactionSet.iterator();
            while (iterator.hasNext()) {
                // Iterator.remove is used because removing from the set inside a for-each would
                // throw ConcurrentModificationException.
                if (TextUtils.equals(iterator.next().getProductId(), productId)) {
                    iterator.remove();
                }
            }
        }

    }

    /**
     * 检查未完成交易，并上传支付证书
     */
    public void checkIncompleteTransaction4Upload() {

        // Snapshot taken on the calling thread before the query and used for matching; it reads
        // cacheTransactionSet directly, so init must already have run.
        final Set<IncompleteTransactionBean> tempSet = new HashSet<>(cacheTransactionSet.size());
        tempSet.addAll(cacheTransactionSet);

        TDSGlobalPaymentComponent.getInstance()
                .queryAllPurchase()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<PurchaseDetails>>() {
                    @Override
                    public void call(List<PurchaseDetails> purchaseDetailList) {

                        TDSLogger.i("ITM: checkIncompleteTransaction4Upload purchaseDetail size: " + purchaseDetailList.size());

                        // Second copy taken when results arrive. Matched beans are removed from
                        // it, so what remains are cached transactions that no purchased item
                        // accounted for.
                        Set<IncompleteTransactionBean> defaultTransaction = new HashSet<>(cacheTransactionSet);

                        for (PurchaseDetails purchaseDetails : purchaseDetailList) {
                            final Purchase originPurchase = purchaseDetails.originPurchase;
                            TDSLogger.i("ITM: query purchase: " + originPurchase.toString());

                            // Only items in the PURCHASED state with a non-empty store order id
                            // are matched; beans whose only purchase is in another state stay
                            // unmatched and are reported below.
                            if (originPurchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !TextUtils.isEmpty(originPurchase.getOrderId())) {

                                for (IncompleteTransactionBean bean : tempSet) {
                                    TDSLogger.i("ITM: incomplete transaction : " + bean.toString());

                                    // The bean's product id is compared with the purchase's first
                                    // SKU only. break stops at the first matching bean, so one
                                    // purchase triggers at most one upload.
                                    if (TextUtils.equals(bean.getProductId(), originPurchase.getSkus().get(0))) {
                                        defaultTransaction.remove(bean);
                                        // Order info is built entirely from the cached bean's
                                        // fields.
                                        final XDGOrderInfo orderInfo = new XDGOrderInfo(bean.getXdTradeNo(), bean.getProductId(), bean.getGameRoleId(),
                                                bean.getGameServerId(), bean.getGameExt(), 0, 0, bean.getGameOrderId(), false);
                                        uploadPayCertificate(orderInfo, originPurchase);

                                        break;

                                    }
                                }
                            }

                        }

                        //给trace上报缓存里一致性问题
                        if (!defaultTransaction.isEmpty()) {
                            // Example: with cache {A, B} and one purchased item with SKU A, A is
                            // uploaded and B is reported followed by a trailing comma.
                            StringBuilder builder = new StringBuilder();
                            for (IncompleteTransactionBean bean : defaultTransaction) {
                                builder.append(bean.toString());
                                builder.append(",");
                            }

                            PaymentLogger.getInstance().trackMismatchTransaction(builder.toString());
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failed query is only logged; the cache is left as it was.
                        TDSLogger.w("ITM: checkIncompleteTransaction4Upload error: " + throwable.getMessage());
                    }
                });
    }

    /**
     * 上传支付证书
     *
     * @param orderInfo      下单信息
     * @param googlePurchase 谷歌支付信息
     */
    private void uploadPayCertificate(final XDGOrderInfo orderInfo, final Purchase googlePurchase) {

        // A null orderInfo does nothing; googlePurchase must be non-null, because its token and
        // order id are read.
        if (orderInfo != null) {
            TDSGlobalPaymentComponent.getInstance()
                    .uploadPayCertificate(orderInfo.gameOrderId, orderInfo.productId, googlePurchase.getPurchaseToken(), orderInfo.orderId,
                            googlePurchase.getOrderId(), orderInfo.orderType, orderInfo.serverId, orderInfo.roleId, orderInfo.ext)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<SubmitOrderResult>() {
                        @Override
                        public void call(SubmitOrderResult submitOrderResult) {

                            // On success the cached entry for the product is dropped before the
                            // store purchase is consumed in the background, so a later check will
                            // not upload it again.
                            if (submitOrderResult.isSuccess) {
                                TDSLogger.i("ITM: incomplete transaction upload purchase success.");
                                PaymentLogger.getInstance().uploadPurchaseTokenSuccess(orderInfo.productId, orderInfo
                                        .orderId, googlePurchase.getOrderId());


                                //删除交易记录
                                removeTransaction(orderInfo.productId);
                                //消耗谷歌订单
                                TDSGlobalPaymentComponent.getInstance().consumeGooglePurchaseInBackground(orderInfo.orderId, googlePurchase);
                            } else {
                                TDSLogger.i("ITM: incomplete transaction upload purchase failed.");
                                PaymentLogger.getInstance().uploadPurchaseTokenFailed(orderInfo.productId, orderInfo
                                        .orderId, googlePurchase.getOrderId(), "-1", "submitOrderResult's isSuccess value is false");

                                //进入遗留订单处理流程
                                LegacyOrder legacyOrder = new LegacyOrder(orderInfo,
                                        new PurchaseDetails.Builder(googlePurchase).build());
                                // Emitting the legacy order hands the retry to the delayed
                                // subscriber set up in init; the cached transaction is kept
                                // meanwhile.
                                dealLegacyOrderPS.onNext(new DealLegacyOrderAction(legacyOrder));
                            }

                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            TDSLogger.i("ITM: incomplete transaction upload purchase error: " + throwable.getMessage());

                            String msg = throwable.getMessage();
                            String errorCode = "-1";
                            // An XDGError supplies its own code and detailed message; any other
                            // error reports -1 with the throwable's message.
                            if (throwable instanceof XDGError) {
                                errorCode = Integer.toString(((XDGError) throwable).getCode());
                                msg = ((XDGError) throwable).getDetailDebugMsg();
                            }
                            PaymentLogger.getInstance().uploadPurchaseTokenFailed(orderInfo.productId, orderInfo
                                    .orderId, googlePurchase.getOrderId(), errorCode, msg);

                            //进入遗留订单处理流程
                            LegacyOrder legacyOrder = new LegacyOrder(orderInfo,
                                    new PurchaseDetails.Builder(googlePurchase).build());
                            // Errors take the same retry path as a false isSuccess.
                            dealLegacyOrderPS.onNext(new DealLegacyOrderAction(legacyOrder));
                        }
                    });
        }


    }

}
