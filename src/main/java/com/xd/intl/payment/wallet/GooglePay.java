/*
 * Wraps the Play Billing client in reactive streams. It connects on demand, queries product
 * details and owned purchases, launches the purchase screen, and acknowledges and consumes
 * finished purchases in the background. init must run first, since it builds billingClient and
 * stores the subject that onPurchasesUpdated feeds with purchase results. Each billing query wraps
 * a flow step around billingClient and, if the client is not ready yet, chains that step after
 * connect(). Purchases to finish are pushed onto acknowledgeAndConsumeSubject, whose subscriber
 * starts each one on a dedicated thread and requeues failed ones.
 */
package com.xd.intl.payment.wallet;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.taptap.reactor.Observable;
import com.taptap.reactor.functions.Action1;
import com.taptap.reactor.functions.Func1;
import com.taptap.reactor.schedulers.Scheduler;
import com.taptap.reactor.schedulers.Schedulers;
import com.taptap.reactor.subjects.PublishSubject;
import com.taptap.reactor.subjects.SerializedSubject;
import com.xd.intl.common.tracker.aliyun.PaymentLogger;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.payment.entities.PayResult;
import com.xd.intl.payment.entities.PurchaseDetails;
import com.xd.intl.payment.entities.SkusWrapper;
import com.xd.intl.payment.exceptions.PayFlowException;
import com.xd.intl.payment.models.ConsumePurchaseAction;
import com.xd.intl.payment.models.GooglePurchaseUpdateAction;
import com.xd.intl.payment.wallet.flow.PayClientAcknowledge;
import com.xd.intl.payment.wallet.flow.PayClientConnect;
import com.xd.intl.payment.wallet.flow.PayClientConsume;
import com.xd.intl.payment.wallet.flow.PayClientFetchProducts;
import com.xd.intl.payment.wallet.flow.PayClientQueryPurchase;
import com.xd.intl.payment.wallet.flow.PayFlowEnQueueOnSubscribe;
import com.xd.intl.payment.wallet.flow.PayFlowOnSubscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own PurchasesUpdatedListener, so results from the purchase screen arrive in
 * onPurchasesUpdated.
 */
public class GooglePay implements IPay, PurchasesUpdatedListener {


    private final Application app;

    private static long SERVICE_TIMEOUT_MILLS = 2000;

    /**
     * Both the queued ack/consume actions and their result callbacks are observed on this one
     * thread, so those handlers never run at the same time as each other.
     */
    private final Scheduler singleThreadScheduler = Schedulers.from(Executors.newSingleThreadExecutor());

    /**
     * Stays null until init builds it; isReady reports false while it is null.
     */
    BillingClient billingClient = null;

    /**
     * Supplied by the caller of init; every purchase result that onPurchasesUpdated receives is
     * forwarded here.
     */
    private PublishSubject<GooglePurchaseUpdateAction> purchaseUpdatePublishSubject;

    /**
     * Serialized so that onNext calls from the billing callback, consumePurchaseInBackground and
     * the retry handler are delivered one after another, even when they come from different
     * threads.
     */
    private final SerializedSubject<ConsumePurchaseAction, ConsumePurchaseAction> acknowledgeAndConsumeSubject = new SerializedSubject<>(PublishSubject.<ConsumePurchaseAction>create());


    private GooglePay() {
        app = null;
    }

    public GooglePay(Application app) {
        this.app = app;
    }

    @Override
    public void init(final PublishSubject<GooglePurchaseUpdateAction> purchaseAction) {

        // enablePendingPurchases lets the client report purchases that are still awaiting payment,
        // which then reach onPurchasesUpdated with state PENDING.
        billingClient = BillingClient.newBuilder(getAppContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();

        this.purchaseUpdatePublishSubject = purchaseAction;
        //处理消耗
        acknowledgeAndConsumeSubject
                .observeOn(singleThreadScheduler)
                .subscribe(new Action1<ConsumePurchaseAction>() {
                    @Override
                    public void call(final ConsumePurchaseAction consumePurchaseAction) {
                        TDSLogger.i("----ack & consume finished---- thread_id:" + Thread.currentThread().getId());
                        final String xdOrderId = consumePurchaseAction.xdOrderId;
                        final Purchase purchase = consumePurchaseAction.purchase;
                        final int delay = consumePurchaseAction.delay;
                        // The action's delay, in seconds, is waited before the first billing call
                        // and again before the result is handled. A fresh action uses 0, so it
                        // runs at once; a retry uses 5, so it waits 5 s before acknowledging and
                        // its outcome is handled 5 s after the consume ends.
                        final Observable<String> waitAcknowledgeTask = Observable.just("wait").delay(delay, TimeUnit.SECONDS);
                        Observable<String> consumeTask;

                        // A purchase that is already acknowledged goes straight to consume.
                        // Otherwise acknowledge runs first, and the string it emits is passed to
                        // consumePurchase as the token.
                        if (purchase.isAcknowledged()) {
                            consumeTask = waitAcknowledgeTask.flatMap(new Func1<String, Observable<? extends String>>() {
                                @Override
                                public Observable<? extends String> call(String s) {
                                    return consumePurchase(purchase.getPurchaseToken());
                                }
                            });
                        } else {
                            consumeTask = waitAcknowledgeTask
                                    .flatMap(new Func1<String, Observable<? extends String>>() {
                                        @Override
                                        public Observable<? extends String> call(String token) {
                                            return acknowledgePurchase(purchase.getPurchaseToken());
                                        }
                                    })
                                    .flatMap(new Func1<String, Observable<? extends String>>() {
                                        @Override
                                        public Observable<? extends String> call(String token) {
                                            return consumePurchase(token);
                                        }
                                    });
                        }

                        // 延时一下再处理消耗结果
                        consumeTask
                                .delay(delay, TimeUnit.SECONDS)
                                .observeOn(singleThreadScheduler)
                                .subscribe(new Action1<String>() {
                                    // On success, logs the purchase's first SKU together with both
                                    // the order id from this code and the Play order id.
                                    @Override
                                    public void call(String token) {
                                        // 发送消耗成功埋点
                                        PaymentLogger.getInstance().consumePurchaseSuccess(purchase.getSkus().get(0), xdOrderId, purchase.getOrderId());

                                        TDSLogger.i("----ack & consume success---- thread_id:" + Thread.currentThread().getId());
                                        TDSLogger.i("is main thread:" + (Thread.currentThread() == Looper.getMainLooper().getThread()));
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        TDSLogger.i("----ack & consume fail----");
                                        // 发送消耗失败埋点
                                        PaymentLogger.getInstance().consumePurchaseFailed(purchase.getSkus().get(0), xdOrderId, throwable.getMessage(), purchase.getOrderId());
                                        // Only a PayFlowException is retried, and not when its
                                        // code is ITEM_NOT_OWNED or DEVELOPER_ERROR; any other
                                        // throwable ends here after logging. A retried action
                                        // keeps its order id and purchase, and it is requeued
                                        // again each time it fails this way.
                                        if (throwable instanceof PayFlowException) {
                                            PayFlowException payFlowException = (PayFlowException) throwable;
                                            if (payFlowException.getResultCode() != BillingClient.BillingResponseCode.ITEM_NOT_OWNED &&
                                                    payFlowException.getResultCode() != BillingClient.BillingResponseCode.DEVELOPER_ERROR) {
                                                // retry after a 5 second delay
                                                acknowledgeAndConsumeSubject.onNext(new ConsumePurchaseAction(xdOrderId, purchase, 5));
                                            }
                                        }
                                    }
                                });
                    }
                }, new Action1<Throwable>() {
                    // Reached only if the outer subscription itself errors. No purchase is known
                    // at this point, so the SKU and order fields are logged empty.
                    @Override
                    public void call(Throwable throwable) {
                        // 发送消耗失败埋点
                        PaymentLogger.getInstance().consumePurchaseFailed("", "", "", throwable.getMessage());
                        TDSLogger.i("----ack & consume finished---- fail:" + throwable.getMessage());
                    }
                });
    }


    @Override
    public boolean isReady() {
        // False before init, and false whenever the client has not finished connecting.
        return billingClient != null && billingClient.isReady();
    }

    @Override
    public Observable<? extends Object> connect() {
        TDSLogger.i("connect thread id:" + Thread.currentThread().getId());
        // Already connected: emits one empty BillingResult so that callers chained on connect()
        // continue without starting a new connection.
        if (billingClient != null && billingClient.isReady()) {
            return Observable.just(new BillingResult());
        }

        // The connect step is only wrapped here; with Observable.create, nothing reaches
        // billingClient until the result is subscribed.
        PayFlowEnQueueOnSubscribe<Object> payFlowEnQueueOnSubscribe = new PayFlowEnQueueOnSubscribe<>(new PayClientConnect<>(billingClient));
        final Observable.OnSubscribe<Object> onSubscribe = new PayFlowOnSubscribe<>(payFlowEnQueueOnSubscribe);
        return Observable.create(onSubscribe);
    }

    @Override
    public Context getAppContext() {
        return app;
    }

    @Override
    public Observable<SkusWrapper> queryWithProducts(List<String> skuIds) {
        //初始化SkuDetailsParams对象 保存产品id
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        // Only one-time in-app products are queried, not subscriptions.
        params.setSkusList(skuIds).setType(BillingClient.SkuType.INAPP);

        PayFlowEnQueueOnSubscribe<SkusWrapper> payFlowEnQueueOnSubscribe = new PayFlowEnQueueOnSubscribe<>(new PayClientFetchProducts<>(billingClient, params.build()));
        final Observable.OnSubscribe<SkusWrapper> onSubscribe = new PayFlowOnSubscribe<>(payFlowEnQueueOnSubscribe);

        // Readiness is checked when the Observable is built, not when it is subscribed. If the
        // client is not ready, the fetch is chained after connect() and reuses the same
        // onSubscribe.
        if (billingClient.isReady()) {
            return Observable.create(onSubscribe);
        } else {
            return connect().flatMap(new Func1<Object, Observable<SkusWrapper>>() {
                @Override
                public Observable<SkusWrapper> call(Object o) {
                    return Observable.create(onSubscribe);
                }
            });
        }
    }

    @Override
    public Observable<Purchase.PurchasesResult> queryPurchases(String skuType) {

        // Owned purchases of type INAPP are looked up through the billing client, using the same
        // ready-or-connect-first choice as queryWithProducts.
        PayFlowEnQueueOnSubscribe<Purchase.PurchasesResult> payFlowEnQueueOnSubscribe = new PayFlowEnQueueOnSubscribe<>(new PayClientQueryPurchase<>(billingClient, BillingClient.SkuType.INAPP));
        final Observable.OnSubscribe<Purchase.PurchasesResult> onSubscribe = new PayFlowOnSubscribe<>(payFlowEnQueueOnSubscribe);
        if (billingClient.isReady()) {
            return Observable.create(onSubscribe);
        } else {
            return connect().flatMap(new Func1<Object, Observable<? extends Purchase.PurchasesResult>>() {
                @Override
                public Observable<? extends Purchase.PurchasesResult> call(Object o) {
                    return Observable.create(onSubscribe);
                }
            });
        }

    }

    /**
     * Consumes the purchase with the given token, which lets the same product be bought again. The
     * string it emits is what the ack/consume chain reports as success.
     */
    public Observable<String> consumePurchase(String purchaseToken) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken).build();

        PayFlowEnQueueOnSubscribe<String> payFlowEnQueueOnSubscribe = new PayFlowEnQueueOnSubscribe<>(new PayClientConsume<>(billingClient, consumeParams));
        final Observable.OnSubscribe<String> onSubscribe = new PayFlowOnSubscribe<>(payFlowEnQueueOnSubscribe);

        if (billingClient.isReady()) {
            return Observable.create(onSubscribe);
        } else {
            return connect().flatMap(new Func1<Object, Observable<? extends String>>() {
                @Override
                public Observable<? extends String> call(Object o) {
                    return Observable.create(onSubscribe);
                }
            });
        }
    }

    /**
     * Acknowledges the purchase. In the path for purchases not yet acknowledged, the string
     * emitted here is passed to consumePurchase as the token to consume.
     */
    public Observable<String> acknowledgePurchase(String purchaseToken) {
        final AcknowledgePurchaseParams acknowledgePurchaseParams =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();

        PayFlowEnQueueOnSubscribe<String> payFlowEnQueueOnSubscribe = new PayFlowEnQueueOnSubscribe<>(new PayClientAcknowledge<>(billingClient, acknowledgePurchaseParams));
        final Observable.OnSubscribe<String> onSubscribe = new PayFlowOnSubscribe<>(payFlowEnQueueOnSubscribe);

        if (billingClient.isReady()) {
            return Observable.create(onSubscribe);
        } else {
            return connect().flatMap(new Func1<Object, Observable<? extends String>>() {
                @Override
                public Observable<? extends String> call(Object o) {
                    return Observable.create(onSubscribe);
                }
            });
        }
    }

    @Override
    public void consumePurchaseInBackground(String orderId, Purchase purchase) {
        // A restore of a token that the player does not own has no Google purchase to consume.
        if (purchase == null) {
            return;
        }
        TDSLogger.i("consumePurchaseInBackground:" + purchase.getPurchaseToken() + " purchase state:" + purchase.getPurchaseState());
        // Only PURCHASED purchases are queued, with no delay; purchases in any other state are
        // logged and not queued here.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            TDSLogger.i("consumePurchaseInBackground 111");
            acknowledgeAndConsumeSubject.onNext(new ConsumePurchaseAction(orderId, purchase, 0));
        }
    }

    @Override
    public Observable<SkuDetails> queryWithProduct(final String skuId) {

        // Wraps the single id in a one-element list and takes the first result. An empty or null
        // detail list maps to null after an error is logged.
        List<String> target = Collections.singletonList(skuId);
        return queryWithProducts(target).map(new Func1<SkusWrapper, SkuDetails>() {
            @Override
            public SkuDetails call(SkusWrapper skusWrapper) {
                if (skusWrapper.skuDetailsList != null && skusWrapper.skuDetailsList.size() > 0) {
                    return skusWrapper.skuDetailsList.get(0);
                } else {
                    TDSLogger.e("query by product id: \"" + skuId + "\" find empty SkuDetails, please check!");
                    return null;
                }
            }
        });
    }


    @Override
    public Observable<PayResult> startPayWithProduct(final Activity activity, String productId, final String userId) {

        // The SKU is looked up first because launchBillingFlow needs its SkuDetails. The returned
        // result only shows whether the screen launched; the purchase outcome arrives later in
        // onPurchasesUpdated.
        return queryWithProduct(productId)
                .map(new Func1<SkuDetails, PayResult>() {
                    @Override
                    public PayResult call(SkuDetails skuDetails) {
                        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails);
                        if (userId != null && !TextUtils.isEmpty(userId)) {
                            TDSLogger.i("startPayWithProduct userId:" + userId);
                            builder.setObfuscatedAccountId(userId);
                        }
                        BillingResult billingResult = billingClient.launchBillingFlow(activity, builder.build());
                        TDSLogger.i("billingResult:" + billingResult.getDebugMessage() + " code:" + billingResult.getResponseCode());
                        return new PayResult(billingResult);
                    }
                });
    }


    // 查询历史未消耗的商品，用于恢复用户
    @Override
    public Observable<List<PurchaseDetails>> queryRestoredPurchases() {
        // queryPurchases is given an empty type. Each owned purchase becomes one PurchaseDetails,
        // and a null list gives an empty list.
        return queryPurchases("").map(new Func1<Purchase.PurchasesResult, List<PurchaseDetails>>() {
            @Override
            public List<PurchaseDetails> call(Purchase.PurchasesResult purchasesResult) {
                List<PurchaseDetails> purchaseDetails = new ArrayList<>();
                if (purchasesResult.getPurchasesList() != null) {
                    for (Purchase purchase : purchasesResult.getPurchasesList()) {
                        purchaseDetails.add(new PurchaseDetails.Builder(purchase).build());
                    }
                }
                return purchaseDetails;
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // OK with a list: each purchase is forwarded separately, so a result holding two purchases
        // yields two actions on the subject.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            TDSLogger.i("------ purchase success ------");
            for (Purchase purchase : purchases) {
                TDSLogger.i("purchase success:[" + purchase.toString() + "]");
                purchaseUpdatePublishSubject.onNext(new GooglePurchaseUpdateAction(billingResult, purchase));
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            TDSLogger.i("------ purchase user canceled ------");
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    TDSLogger.i("purchase user other:[" + purchase.toString() + "]");
                }
            }
            // A cancel sends a single action with a null purchase, whatever the list held.
            purchaseUpdatePublishSubject.onNext(new GooglePurchaseUpdateAction(billingResult, null));
        } else {
            // Handle any other error codes.
            TDSLogger.i("------ handle any other error codes ------" + billingResult.getDebugMessage() + ", code:" + billingResult.getResponseCode());
            // For any other code, PENDING purchases in the list are queued for ack/consume with an
            // empty order id. One action with a null purchase then reports the error.
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    TDSLogger.i("purchase user other:[" + purchase.toString() + "]");
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
                        acknowledgeAndConsumeSubject.onNext(new ConsumePurchaseAction("", purchase, 0));
                    }
                }
            }

            purchaseUpdatePublishSubject.onNext(new GooglePurchaseUpdateAction(billingResult, null));
        }
    }
}
