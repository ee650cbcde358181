/*
 * Runs Google Play in-app purchases for a game and reports each outcome to one callback, using a
 * payment server reached through PaymentService. After init, startPaymentProcess creates a server
 * order, looks for an unclaimed promotion purchase and then launches Google Play. Billing updates
 * come back on purchaseUpdatePublishSubject, and listenToPurchaseUpdate passes successful
 * purchases to submitOrder, which uploads the purchase token, reports to the callback and consumes
 * the purchase. Failed uploads are queued on dealLegacyOrderPublishSubject and resubmitted by
 * submitOrderInternal after a delay, with no callback. The callback in flight is shared through
 * the paymentCallback field, and progress actions go to the subject passed to init.
 */
package com.xd.intl.payment.impl;

import android.app.Activity;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.taptap.reactor.Observable;
import com.taptap.reactor.functions.Action0;
import com.taptap.reactor.functions.Action1;
import com.taptap.reactor.functions.Func1;
import com.taptap.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.taptap.reactor.schedulers.Schedulers;
import com.taptap.reactor.subjects.PublishSubject;
import com.taptap.skynet.Skynet;
import com.taptap.skynet.logging.HttpLoggingInterceptor;
import com.taptap.skynet.okhttp3.OkHttpClient;
import com.taptap.skynet.retrofit2.Retrofit;
import com.taptap.skynet.retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import com.xd.intl.common.base.XDGError;
import com.xd.intl.common.global.GlobalUserStore;
import com.xd.intl.common.net.converter.GsonConverterFactory;
import com.xd.intl.common.net.error.ErrorHandlerImpl;
import com.xd.intl.common.net.interceptors.ChangeHostInterceptor;
import com.xd.intl.common.net.interceptors.HttpEventListener;
import com.xd.intl.common.tracker.aliyun.PaymentLogger;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.LifeUtil;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.widget.AbstractAlertDialog;
import com.xd.intl.common.widget.TDSToastManager;
import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.constant.Constants;
import com.xd.intl.payment.entities.CheckPayResult;
import com.xd.intl.payment.entities.IncompleteTransactionBean;
import com.xd.intl.payment.entities.InlineWebPayResultInfo;
import com.xd.intl.payment.entities.LegacyOrder;
import com.xd.intl.payment.entities.PayResult;
import com.xd.intl.payment.entities.ProductSkuInfo;
import com.xd.intl.payment.entities.PurchaseDetails;
import com.xd.intl.payment.entities.RefundDetails;
import com.xd.intl.payment.entities.RefundDetailsWrapper;
import com.xd.intl.payment.entities.SkusWrapper;
import com.xd.intl.payment.entities.SubmitOrderResult;
import com.xd.intl.payment.entities.TDSGlobalSkuDetails;
import com.xd.intl.payment.entities.XDGOrderInfo;
import com.xd.intl.payment.entities.XDGPurchaseEventParametersBean;
import com.xd.intl.payment.exceptions.NoPaymentCallbackException;
import com.xd.intl.payment.models.DealLegacyOrderAction;
import com.xd.intl.payment.models.GooglePurchaseUpdateAction;
import com.xd.intl.payment.models.PaymentService;
import com.xd.intl.payment.models.TDSInternalOrderUpdateAction;
import com.xd.intl.payment.models.TDSOrderUpdateAction;
import com.xd.intl.payment.models.TDSPurchasePrepareAction;
import com.xd.intl.payment.models.TDSPurchaseUpdateAction;
import com.xd.intl.payment.ui.PromotionExchangeDialog;
import com.xd.intl.payment.utils.IncompleteTransactionManager;
import com.xd.intl.payment.wallet.WalletManager;
import com.xd.intl.payment.wallet.XDGPaymentResult;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class TDSGlobalPaymentComponent {

  /**
   * Set by the first call to init and never reset. submitOrder, lostOrderSupply,
   * startPaymentProcess and the query methods check it and fail early while it is false.
   */
  public boolean initialized = false;
  /**
   * The Activity of the current payment, held weakly so this singleton does not keep it alive.
   * startPaymentProcess replaces it, and it is attached to every action published to
   * tdsPurchaseUpdatePublishSubject so that subscribers can reach the UI.
   */
  private WeakReference<Activity> currentPayActivityReference;
  /**
   * Stays null if WalletManager setup throws during init. Every use in this class checks for null
   * first, so billing calls then turn into no-ops or error results instead of crashes.
   */
  private WalletManager walletManager;
  private PaymentService paymentService;
  /**
   * Supplied by init(PublishSubject) and null until then. It receives prepare START/END, order
   * PROCESSING and internal-order update actions.
   */
  private PublishSubject<TDSPurchaseUpdateAction> tdsPurchaseUpdatePublishSubject = null;
  /**
   * The callback of the payment in flight. startPaymentProcess and submitOrder set it, and most
   * terminal outcomes set it back to null. listenToPurchaseUpdate only acts on billing updates
   * while it is non-null.
   */
  private XDGPaymentCallback<Object> paymentCallback;
  /**
   * Tokens of purchases submitted with an empty Google order id. checkPromotion skips these so
   * that the same promotion purchase is not offered again, and submitOrder removes a token when
   * its upload errors.
   */
  private final Set<String> promotionTokenSet = new HashSet<>();
  /**
   * Purchase tokens already handed to an upload. lostOrderSupply maps a token to its internal
   * order id and submitOrder maps it to an empty string. A concurrent map is used because
   * lostOrderSupply writes to it from a background thread while submitOrder writes on the main
   * thread.
   */
  private final Map<String, String> processingPurchaseMap = new ConcurrentHashMap<>();
  /**
   * Price in major units from the most recent SkuDetails seen by submitOrder, sent with the
   * purchase-event parameters. It keeps its previous value when no SkuDetails is found.
   */
  private double skuDetailsPrice = 0;
  private String skuDetailsCurrency = "USD";
  /**
   * Message of the exception lostOrderSupply throws when no matching purchase exists. Its error
   * handler compares against it to tell that case apart from real failures.
   */
  private static final String NO_PURCHASE = "no purchase";
  /**
   * Given to WalletManager.init so that billing purchase results are emitted here.
   * listenToPurchaseUpdate is its only subscriber in this class.
   */
  private final PublishSubject<GooglePurchaseUpdateAction> purchaseUpdatePublishSubject =
      PublishSubject.create();
  /**
   * Queue of orders whose token upload failed. listenToLegacyOrder drains it with a delay, and
   * each failed retry pushes the order back in.
   */
  private final PublishSubject<DealLegacyOrderAction> dealLegacyOrderPublishSubject = PublishSubject
      .create();

  /**
   * Uses the holder idiom: the instance is created when Holder is first loaded, which the JVM
   * class-initialisation rules make happen once, even across threads.
   */
  public static TDSGlobalPaymentComponent getInstance() {
    return Holder.INSTANCE;
  }

  private static class Holder {

    private static final TDSGlobalPaymentComponent INSTANCE = new TDSGlobalPaymentComponent();
  }

  /**
   * Runs its body only once. The flag is set before any work, so a second call returns immediately
   * even if the first one failed partway.
   */
  private void init() {
    if (initialized) {
      return;
    }
    initialized = true;
    // Registers the named Retrofit client before anything else, so code that looks it up by name
    // in Skynet finds it.
    initOSSWebSchemeApi();
    // Failure to create the wallet is logged and swallowed, so the server side and both listeners
    // are still set up with walletManager left null.
    try {
      walletManager = WalletManager.getInstance(LifeUtil.getApp());
      walletManager.init(purchaseUpdatePublishSubject);
    } catch (Throwable e) {
      e.printStackTrace();
      TDSLogger.w("init WalletManager error: " + e.getMessage());
    }

    paymentService = new PaymentService("tds");
    // Both subscriptions are made once here and live as long as the singleton. Events pushed to
    // the two subjects before this point would be missed.
    listenToPurchaseUpdate();
    listenToLegacyOrder();
  }

  private void initOSSWebSchemeApi() {
    // Adds the host-rewriting interceptor before full body logging, plus an HTTP event listener.
    // The Rx call adapter routes failures through ErrorHandlerImpl.
    OkHttpClient.Builder globalBuilder = new OkHttpClient.Builder();
    HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
    logging.setLevel(HttpLoggingInterceptor.Level.BODY);
    globalBuilder
        .addInterceptor(new ChangeHostInterceptor())
        .addInterceptor(logging)
        .eventListenerFactory(HttpEventListener.FACTORY);
    Retrofit retrofit = new Retrofit.Builder()
        .baseUrl("https://static.cdn.example/")
        .client(globalBuilder.build())
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJavaCallAdapterFactory.create(new ErrorHandlerImpl()))
        .build();
    Skynet.getInstance().registerRetrofit(Constants.RETROFIT_NAME_OF_OSS, retrofit);
  }

  /**
   * Stores the caller's subject before running init, because the listeners and every later flow
   * publish to it. A repeat call replaces the subject but does not re-run initialisation.
   */
  public void init(PublishSubject<TDSPurchaseUpdateAction> tdsPurchaseUpdatePublishSubject) {
    this.tdsPurchaseUpdatePublishSubject = tdsPurchaseUpdatePublishSubject;
    init();
  }

  private void listenToPurchaseUpdate() {
    // Every billing update is handled on the main thread and dispatched on its response code to
    // the callback held in paymentCallback.
    purchaseUpdatePublishSubject
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<GooglePurchaseUpdateAction>() {
              @Override
              public void call(GooglePurchaseUpdateAction action) {
                final Purchase purchase = action.purchase;
                TDSLogger.i("---- listenToPurchaseUpdate ----");
                // The Google order id is logged even when no payment is waiting for it.
                if (null != purchase) {
                  PaymentLogger.getInstance()
                      .setPaymentProcessBankTradeNo(purchase.getOrderId());
                }
                // Updates that arrive with no payment in flight are only logged.
                if (null != paymentCallback) {
                  if (action.billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    TDSLogger.i("listenToPurchaseUpdate BillingResponseCode.OK");
                    // An OK result is accepted only when it carries a purchase, the callback has
                    // an order, and the purchase's first SKU equals the ordered product. For
                    // example, a purchase of "gem_100" against an order for "gem_500" is reported
                    // as code -1, and no upload happens.
                    if (null == purchase || null == paymentCallback.originOrderInfo
                        || !paymentCallback.originOrderInfo.productId.equals(
                        purchase.getSkus().get(0))) {
                      paymentCallback.onPaymentCallbackReal(
                          new XDGPaymentResult(-1, "\u5176\u5b83\u9519\u8bef"), null);
                      return;
                    }

                    if (EnvHelper.isLogDebuggable()) {
                      TDSLogger
                          .d("update action --> purchase: " + purchase);
                    }
                    PaymentLogger.getInstance().receivePurchaseToken();
                    // Submitted as a normal order, so submitOrder rejects it if its token is
                    // already being processed.
                    TDSGlobalPaymentComponent.this
                        .submitOrder(
                            new PurchaseDetails.Builder(purchase).build(),
                            paymentCallback, false);
                  } else if (action.billingResult.getResponseCode()
                      == BillingClient.BillingResponseCode.USER_CANCELED) {
                    TDSLogger.i("listenToPurchaseUpdate BillingResponseCode.USER_CANCELED");
                    // On cancel, the pending-transaction record that startPaymentProcess added is
                    // dropped, code 1 is reported, and the callback is released.
                    IncompleteTransactionManager.getInstance()
                        .removeTransaction(paymentCallback.currentIncompleteTransactionBean);
                    paymentCallback.onPaymentCallbackReal(
                        new XDGPaymentResult(1, "\u7528\u6237\u53d6\u6d88"), null);
                    paymentCallback = null;
                  } else if (action.billingResult.getResponseCode()
                      == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    TDSLogger.i("listenToPurchaseUpdate BillingResponseCode.ITEM_ALREADY_OWNED");
                    // Google still holds an unconsumed purchase of this product, so
                    // lostOrderSupply finds that purchase and uploads it in place of a new one.
                    lostOrderSupply(paymentCallback);
                  } else {
                    // Any other code also drops the pending-transaction record.
                    // SERVICE_UNAVAILABLE maps to code -2 and every other code maps to -1.
                    IncompleteTransactionManager.getInstance()
                        .removeTransaction(paymentCallback.currentIncompleteTransactionBean);
                    if (action.billingResult.getResponseCode()
                        == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                      paymentCallback.onPaymentCallbackReal(
                          new XDGPaymentResult(-2, "\u7f51\u7edc\u9519\u8bef"), null);
                    } else {
                      paymentCallback.onPaymentCallbackReal(
                          new XDGPaymentResult(-1, "\u5176\u5b83\u9519\u8bef"), null);
                    }
                    TDSLogger.i("listenToPurchaseUpdate BillingResponseCode Other Error");
                    paymentCallback = null;
                  }
                } else {
                  TDSLogger.i("不该出现的异常");
                }
              }
            }, new Action1<Throwable>() {
              @Override
              public void call(Throwable throwable) {
                if(throwable instanceof NoPaymentCallbackException){

                }
              }
            }
        );
  }

  private void listenToLegacyOrder() {
    // Each queued order waits 5 seconds before it is resubmitted on the main thread. Because
    // submitOrderInternal re-queues on failure, an order keeps being retried about every 5 seconds
    // while uploads fail.
    dealLegacyOrderPublishSubject
        .delay(5, TimeUnit.SECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            new Action1<DealLegacyOrderAction>() {
              @Override
              public void call(final DealLegacyOrderAction action) {
                submitOrderInternal(action.legacyOrder);
              }
            }, new Action1<Throwable>() {
              @Override
              public void call(Throwable throwable) {
                throw new RuntimeException(throwable);
              }
            }
        );
  }

  /**
   * Retry path for a queued upload. No callback is involved, so results go out only through the
   * logger, the transaction manager and tdsPurchaseUpdatePublishSubject. Nothing happens if
   * walletManager is null.
   */
  private void submitOrderInternal(final LegacyOrder legacyOrder) {
    final PurchaseDetails purchaseDetails = legacyOrder.purchaseDetails;
    final XDGOrderInfo orderInfo = legacyOrder.orderInfo;
    TDSLogger.i("-------begin submitOrderInternal---------");

    if (null != walletManager) {
      walletManager
          .queryWithProduct(purchaseDetails.productId)
          .flatMap(new Func1<SkuDetails, Observable<SubmitOrderResult>>() {
            @Override
            public Observable<SubmitOrderResult> call(SkuDetails skuDetails) {
              return uploadPayCertificate
                  (orderInfo.gameOrderId, orderInfo.productId,
                      purchaseDetails.purchaseToken, (null == orderInfo.orderId ? ""
                          : orderInfo.orderId), purchaseDetails.orderId,
                      orderInfo.orderType, orderInfo.serverId, orderInfo.roleId,
                      orderInfo.ext);
            }
          })
          .subscribeOn(Schedulers.newThread())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
              new Action1<SubmitOrderResult>() {
                @Override
                public void call(SubmitOrderResult submitOrderResult) {
                  if (submitOrderResult.isSuccess) {
                    PaymentLogger.getInstance().uploadPurchaseTokenSuccess(orderInfo.productId,
                        orderInfo.orderId, purchaseDetails.orderId);
                    // Here the pending transaction is removed by product id, while the interactive
                    // paths remove it by the bean stored on the callback.
                    IncompleteTransactionManager.getInstance()
                        .removeTransaction(orderInfo.productId);
                    // Publishes a TDSInternalOrderUpdateAction carrying the order, so the game
                    // learns about a late success through the subject rather than the callback.
                    TDSGlobalPaymentComponent.this.tdsPurchaseUpdatePublishSubject
                        .onNext(new TDSInternalOrderUpdateAction(currentPayActivityReference,
                            legacyOrder.orderInfo));
                    if (null != walletManager) {
                      // Consumes only after the server accepted the token, so the product can be
                      // bought again only once delivery is recorded.
                      walletManager.consumePurchaseInBackground(orderInfo.orderId,
                          purchaseDetails.originPurchase);
                    }
                  } else {
                    PaymentLogger.getInstance()
                        .uploadPurchaseTokenFailed(orderInfo.productId, orderInfo.orderId,
                            purchaseDetails.orderId, "-1",
                            "submitOrderResult isSuccess false");
                    // A rejected upload is wrapped in a new LegacyOrder and queued again for
                    // another delayed attempt.
                    dealLegacyOrderPublishSubject
                        .onNext(
                            new DealLegacyOrderAction(
                                new LegacyOrder(orderInfo, purchaseDetails)));
                  }
                }
              }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                  // An XDGError supplies its own code and detail message for the log. Any other
                  // throwable is logged as "-1" with its plain message.
                  String errorCode = "-1";
                  String errorMessage = throwable.getMessage();
                  if (throwable instanceof XDGError) {
                    errorCode = Integer.toString(((XDGError) throwable).getCode());
                    errorMessage = ((XDGError) throwable).getDetailDebugMsg();
                  }
                  PaymentLogger.getInstance()
                      .uploadPurchaseTokenFailed(orderInfo.productId, orderInfo.orderId,
                          purchaseDetails.orderId,
                          errorCode, errorMessage);
                  dealLegacyOrderPublishSubject
                      .onNext(
                          new DealLegacyOrderAction(
                              new LegacyOrder(orderInfo, purchaseDetails)));
                }
              });
    }
  }

  /**
   * Recovers a purchase Google already owns for the callback's product and uploads it as a supply
   * order. If the component is not initialised, code -1 is reported and the shared callback is
   * cleared.
   */
  public void lostOrderSupply(final XDGPaymentCallback<Object> paymentCallback) {
    if (!initialized) {
      TDSLogger.i("------paycomponent not inited------");
      paymentCallback.onPaymentCallbackReal(new XDGPaymentResult(-1,
          "\u652f\u4ed8\u6a21\u5757\u672a\u521d\u59cb\u5316"), null);
      this.paymentCallback = null;
      return;
    }

    // START tells subscribers to show a waiting state. Every branch below that finishes the lookup
    // publishes END.
    tdsPurchaseUpdatePublishSubject
        .onNext(new TDSPurchasePrepareAction(currentPayActivityReference,
            Constants.PurchasePrepareStage.START));

    // The product to match is taken from the callback's original order, which must not be null.
    final XDGOrderInfo orderInfo = paymentCallback.originOrderInfo;

    if (null != walletManager) {
      // Nothing happens if walletManager is null, so the callback is then never called from here.
      walletManager
          .queryPurchases(BillingClient.SkuType.INAPP)
          .map(
              new Func1<Purchase.PurchasesResult, PurchaseDetails>() {
                @Override
                public PurchaseDetails call(Purchase.PurchasesResult purchaseResult) {
                  PurchaseDetails details = null;
                  if (null != purchaseResult) {
                    List<Purchase> list = purchaseResult.getPurchasesList();
                    if (list != null) {
                      for (int i = 0; i < list.size(); i++) {
                        Purchase purchase = list.get(i);
                        if (null != purchase) {
                          TDSLogger
                              .i("checkPromotion productId:" + orderInfo.productId + ",state:" + purchase
                                  .getPurchaseState() + ",orderId:" + purchase.getOrderId());
                          // A purchase matches when its first SKU equals the product, it is
                          // PURCHASED, and its token is not yet processing. Each match is recorded
                          // in processingPurchaseMap with the internal order id, and the last
                          // match in the list is the one returned.
                          if (purchase.getSkus().get(0)
                              .equals(orderInfo.productId)
                              && purchase.getPurchaseState()
                              == Purchase.PurchaseState.PURCHASED &&
                              !processingPurchaseMap
                                  .containsKey(purchase.getPurchaseToken())) {
                            processingPurchaseMap.put(purchase.getPurchaseToken(),
                                String.valueOf(orderInfo.orderId));
                            details = new PurchaseDetails.Builder(purchase).build();
                          }
                        }
                      }
                    }
                  }
                  // With no match, END is published here, because the success handler that
                  // normally publishes it will not run. The NO_PURCHASE exception then routes to
                  // the error handler.
                  if (null == details) {
                    tdsPurchaseUpdatePublishSubject.onNext(
                        new TDSPurchasePrepareAction(currentPayActivityReference,
                            Constants.PurchasePrepareStage.END));
                    throw new RuntimeException(NO_PURCHASE);
                  }
                  return details;
                }
              })
          .subscribeOn(Schedulers.newThread())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
              new Action1<PurchaseDetails>() {
                @Override
                public void call(PurchaseDetails purchaseDetails) {
                  tdsPurchaseUpdatePublishSubject.onNext(
                      new TDSPurchasePrepareAction(currentPayActivityReference,
                          Constants.PurchasePrepareStage.END));
                  // isSupplyOrder is true because this method already put the token into
                  // processingPurchaseMap. A normal submit would see the token and reject the
                  // order as already processing.
                  submitOrder(purchaseDetails, paymentCallback, true);
                }
              }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                  // No matching purchase maps to code 2, and any other failure, such as a query
                  // error, maps to -1. Both clear the shared callback.
                  if (throwable instanceof RuntimeException
                      && NO_PURCHASE.equals(throwable.getMessage())) {
                    paymentCallback.onPaymentCallbackReal(
                        new XDGPaymentResult(2, "\u7968\u636e\u5df2\u7ecf\u4f7f\u7528"), null);
                  } else {
                    paymentCallback.onPaymentCallbackReal(
                        new XDGPaymentResult(-1, "\u63d0\u4ea4\u8ba2\u5355\u5931\u8d25"), null);
                  }
                  TDSGlobalPaymentComponent.this.paymentCallback = null;
                }
              });
    }
  }

  /**
   * Uploads one purchase token and reports the result to the given callback, which is also stored
   * as the shared one. A token that is already processing is refused with code -3, unless
   * isSupplyOrder is true. For example, a second update for the same token during an upload takes
   * the else branch.
   */
  public void submitOrder(final PurchaseDetails purchaseDetails,
      final XDGPaymentCallback<Object> paymentCallback, boolean isSupplyOrder) {
    TDSLogger.i("------start submitOrder------");
    TDSLogger.i("isSupplyOrder:" + isSupplyOrder);

    // The not-initialised result is sent to the given callback, and the shared field is left as it
    // is.
    if (!initialized) {
      TDSLogger.i("------pay component not inited------");
      paymentCallback.onPaymentCallbackReal(new XDGPaymentResult(-1,
          "\u652f\u4ed8\u6a21\u5757\u672a\u521d\u59cb\u5316"), null);
      return;
    }

    TDSLogger.i("------pay component inited------");

    // The handlers below use the callback parameter, not the field, so a later payment that
    // replaces the field does not receive this upload's result.
    final XDGOrderInfo orderInfo = paymentCallback.originOrderInfo;
    TDSLogger.i("------ tdsPurchaseUpdatePublishSubject pre ------");
    // 促销码流程下，需要记录token
    if (TextUtils.isEmpty(purchaseDetails.orderId)) {
      promotionTokenSet.add(purchaseDetails.purchaseToken);
    }
    // Marks the token before any network call, so duplicate updates arriving during the upload are
    // refused.
    if (isSupplyOrder || !processingPurchaseMap.containsKey(purchaseDetails.purchaseToken)) {
      processingPurchaseMap.put(purchaseDetails.purchaseToken, "");
      // Publishes PROCESSING with the purchase, so subscribers can show the order as in progress.
      tdsPurchaseUpdatePublishSubject
          .onNext(new TDSOrderUpdateAction(currentPayActivityReference,
              purchaseDetails, Constants.OrderStatus.PROCESSING));
      TDSLogger.i("------start submitOrder internal ------");
      this.paymentCallback = paymentCallback;
      if (null != walletManager) {
        walletManager
            .connect()
            .flatMap(new Func1<Object, Observable<SkuDetails>>() {
              @Override
              public Observable<SkuDetails> call(Object object) {
                if (null != walletManager) {
                  return walletManager.queryWithProduct(purchaseDetails.productId);
                } else {
                  return Observable.just(null);
                }
              }
            })
            .flatMap(new Func1<SkuDetails, Observable<SubmitOrderResult>>() {
              @Override
              public Observable<SubmitOrderResult> call(SkuDetails skuDetails) {
                // Converts micros to major units at scale 2, rounding half up. For example,
                // 4990000 becomes 4.99 and 1234567 becomes 1.23.
                if (null != skuDetails) {
                  skuDetailsPrice =
                      new BigDecimal(skuDetails.getPriceAmountMicros())
                          .divide(BigDecimal.valueOf(1000000), 2,
                              RoundingMode.HALF_UP)
                          .doubleValue();
                  skuDetailsCurrency = skuDetails.getPriceCurrencyCode();
                }
                return uploadPayCertificate
                    (orderInfo.gameOrderId, orderInfo.productId,
                        purchaseDetails.purchaseToken, orderInfo.orderId,
                        purchaseDetails.orderId, orderInfo.orderType, orderInfo.serverId,
                        orderInfo.roleId, orderInfo.ext);
              }
            })
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                new Action1<SubmitOrderResult>() {
                  @Override
                  public void call(SubmitOrderResult submitOrderResult) {
                    // On success the pending transaction is dropped, and code 0 is reported with
                    // event parameters built from the game order, product, the price and currency
                    // captured above, and "1". The purchase is then consumed.
                    if (submitOrderResult.isSuccess) {
                      PaymentLogger.getInstance().uploadPurchaseTokenSuccess(orderInfo.productId,
                          orderInfo.orderId, purchaseDetails.orderId);
                      IncompleteTransactionManager.getInstance()
                          .removeTransaction(paymentCallback.currentIncompleteTransactionBean);
                      paymentCallback.onPaymentCallbackReal(new XDGPaymentResult(0,
                          "\u4e0a\u4f20\u51ed\u8bc1\u6210\u529f"), new XDGPurchaseEventParametersBean(
                          orderInfo.gameOrderId, orderInfo.productId,
                          TDSGlobalPaymentComponent.this.skuDetailsPrice,
                          TDSGlobalPaymentComponent.this.skuDetailsCurrency, "1"));
                      if (null != walletManager) {
                        walletManager.consumePurchaseInBackground(orderInfo.orderId,
                            purchaseDetails.originPurchase);
                      }
                    } else {
                      // A rejected upload reports code -3 and queues the order for the delayed
                      // retry loop, so the token still reaches the server later without this
                      // callback.
                      PaymentLogger.getInstance()
                          .uploadPurchaseTokenFailed(orderInfo.productId, orderInfo.orderId,
                              purchaseDetails.orderId, "-1",
                              "submitOrderResult's isSuccess value is false");
                      paymentCallback.onPaymentCallbackReal(
                          new XDGPaymentResult(-3, "\u4e0a\u4f20\u51ed\u8bc1\u5931\u8d25"), null);
                      dealLegacyOrderPublishSubject
                          .onNext(
                              new DealLegacyOrderAction(
                                  new LegacyOrder(orderInfo, purchaseDetails)));
                    }
                    // Runs for both success and rejection, releasing the shared callback so the
                    // next payment can set it.
                    TDSGlobalPaymentComponent.this.paymentCallback = null;
                  }
                }, new Action1<Throwable>() {
                  @Override
                  public void call(Throwable throwable) {
                    // A thrown error is logged with the XDGError code and detail when available,
                    // otherwise as "-1" with the message, and is then handled like a rejection.
                    String errorCode = "-1";
                    String errorMessage = throwable.getMessage();
                    if (throwable instanceof XDGError) {
                      errorCode = Integer.toString(((XDGError) throwable).getCode());
                      errorMessage = ((XDGError) throwable).getDetailDebugMsg();
                    }
                    PaymentLogger.getInstance()
                        .uploadPurchaseTokenFailed(orderInfo.productId, orderInfo.orderId,
                            purchaseDetails.orderId,
                            errorCode, errorMessage);
                    paymentCallback.onPaymentCallbackReal(
                        new XDGPaymentResult(-3, "\u4e0a\u4f20\u51ed\u8bc1\u5931\u8d25"), null);
                    dealLegacyOrderPublishSubject
                        .onNext(
                            new DealLegacyOrderAction(
                                new LegacyOrder(orderInfo, purchaseDetails)));
                    TDSGlobalPaymentComponent.this.paymentCallback = null;
                    // Only the error path forgets the promotion token, so checkPromotion may offer
                    // that purchase again later.
                    promotionTokenSet.remove(purchaseDetails.purchaseToken);
                  }
                });
      }
    } else {
      // The refused duplicate still publishes END so a waiting state started earlier is closed.
      tdsPurchaseUpdatePublishSubject.onNext(new TDSPurchasePrepareAction(
          currentPayActivityReference, Constants.PurchasePrepareStage.END));
      paymentCallback
          .onPaymentCallbackReal(new XDGPaymentResult(-3, "\u8ba2\u5355\u5904\u7406\u4e2d"), null);
    }
  }

  /**
   * Looks for an unclaimed promotion purchase of productId: PURCHASED, first SKU equal to
   * productId, and an empty Google order id. The scan stops at the first such purchase. It emits
   * its details if the token is not in promotionTokenSet, and emits null otherwise or when nothing
   * matches.
   */
  public Observable<PurchaseDetails> checkPromotion(final String productId) {
    if (null != walletManager) {
      return walletManager
          .queryPurchases(BillingClient.SkuType.INAPP)
          .map(
              new Func1<Purchase.PurchasesResult, PurchaseDetails>() {
                @Override
                public PurchaseDetails call(Purchase.PurchasesResult purchaseResult) {
                  if (null != purchaseResult) {
                    List<Purchase> list = purchaseResult.getPurchasesList();
                    if (list != null) {
                      for (int i = 0; i < list.size(); i++) {
                        Purchase purchase = list.get(i);
                        TDSLogger
                            .i("checkPromotion productId:" + productId + ",state:" + purchase
                                .getPurchaseState() + ",orderId:" + purchase.getOrderId());
                        // getOrderId() is compared with "", so a purchase with a real Google order
                        // id is never treated as a promotion.
                        if (purchase.getSkus().get(0)
                            .equals(productId) &&
                            purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED &&
                            purchase.getOrderId().equals("")) {
                          if (!promotionTokenSet.contains(purchase.getPurchaseToken())) {
                            return new PurchaseDetails.Builder(purchase).build();
                          }
                          return null;
                        }
                      }
                    }
                  }
                  return null;
                }
              });
    } else {
      // Returns a null Observable rather than an error when there is no wallet.
      return null;
    }
  }

  /**
   * Starts a payment: creates the server order, then either offers a found promotion purchase or
   * launches Google Play. Results reach paymentCallback through this chain, the dialog,
   * startGooglePay or later billing updates. If not initialised, the failure is logged and code -1
   * is reported.
   */
  public void startPaymentProcess(final Activity activity, final String productId,
      final XDGPaymentCallback<Object> paymentCallback) {
    if (!initialized) {
      PaymentLogger.getInstance()
          .paymentFailed("-1", "payment module not initialized yet");
      paymentCallback.onPaymentCallbackReal(new XDGPaymentResult(-1,
          "\u652f\u4ed8\u6a21\u5757\u672a\u521d\u59cb\u5316"), null);
      return;
    }
    // Only the latest Activity is kept. The previous reference is cleared before it is replaced.
    if (null != currentPayActivityReference) {
      currentPayActivityReference.clear();
    }
    currentPayActivityReference = new WeakReference<>(activity);
    // Stored before any async step, so billing updates from this payment find the callback.
    this.paymentCallback = paymentCallback;
    final XDGOrderInfo orderInfo = paymentCallback.originOrderInfo;
    // Records the pending order. The bean is saved to the transaction manager only when Google
    // Play is actually launched.
    final IncompleteTransactionBean incompleteTransactionBean = new IncompleteTransactionBean(
        orderInfo);

    if (null != walletManager) {
      // Nothing happens when walletManager is null, so the callback is then never called from
      // here.
      walletManager
          .connect()
          .doOnSubscribe(new Action0() {
            @Override
            public void call() {
              // 触发准备加载等待Loading
              tdsPurchaseUpdatePublishSubject.onNext(new TDSPurchasePrepareAction(new WeakReference<>
                  (activity), Constants.PurchasePrepareStage.START));
            }
          })
          .flatMap(new Func1<Object, Observable<SkuDetails>>() {
            @Override
            public Observable<SkuDetails> call(Object object) {
              if (null != walletManager) {
                return walletManager.queryWithProduct(productId);
              } else {
                return Observable.just(null);
              }
            }
          })
          .flatMap(new Func1<SkuDetails, Observable<CheckPayResult>>() {
            @Override
            public Observable<CheckPayResult> call(SkuDetails skuDetails) {
              // The currency code is sent as the currency of createInternalOrder, falling back
              // to "USD" when no SkuDetails is found.
              String skuDetailsCurrency = null != skuDetails ? skuDetails.getPriceCurrencyCode()
                  : "USD";
              // The internal order is created before Google Play is launched, so its tradeNo can
              // be written into orderInfo.orderId.
              return createInternalOrder(orderInfo.roleId, orderInfo.serverId,
                  Constants.PayChannelType.CHANNEL_TYPE_GOOGLE_PAY, skuDetailsCurrency,
                  orderInfo.orderType, orderInfo.gameOrderId, Constants.PaymentType.TYPE_APP,
                  orderInfo.productId, orderInfo.ext,
                  GlobalUserStore.INSTANCE.getCurrentXDUser().getId(), orderInfo.orderId,
                  PaymentLogger.getInstance().getEvent_session_id());
            }
          })
          .flatMap(new Func1<CheckPayResult, Observable<PurchaseDetails>>() {
            @Override
            public Observable<PurchaseDetails> call(CheckPayResult checkPayResult) {
              // On a created order, its tradeNo goes into both the pending-transaction bean and
              // the original order. submitOrder later uploads orderInfo.orderId, so the token is
              // tied to this server order.
              if (null == checkPayResult) {
                PaymentLogger.getInstance()
                    .orderCreateFailed("-1", "error create internal order,"
                        + " checkPayResult is null");
                return null;
              } else {
                incompleteTransactionBean.setXdTradeNo(checkPayResult.tradeNo);
                if (paymentCallback.originOrderInfo != null) {
                  paymentCallback.originOrderInfo.orderId = checkPayResult.tradeNo;
                }

                PaymentLogger.getInstance().setPaymentProcessTradeNo(checkPayResult.tradeNo);
                PaymentLogger.getInstance().orderCreateSuccess();
                // The promotion check runs only after the server order exists. A non-null result
                // leads to the exchange dialog and null leads to Google Play.
                return checkPromotion(productId);
              }
            }
          })
          .subscribeOn(Schedulers.io())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
              new Action1<PurchaseDetails>() {
                @Override
                public void call(PurchaseDetails purchaseDetails) {
                  // Clears any toast shown while the order was being prepared, on both success and
                  // error.
                  TDSToastManager.instance().dismiss();
                  if (purchaseDetails != null) {
                    showPromotionExchangeDialog(activity, purchaseDetails);
                  } else {
                    IncompleteTransactionManager.getInstance()
                        .addTransaction(
                            incompleteTransactionBean);
                    // Attaching the bean to the callback lets cancel, failure and success paths
                    // remove exactly this pending record.
                    paymentCallback.currentIncompleteTransactionBean = incompleteTransactionBean;
                    startGooglePay(activity, productId);
                  }
                }
              },
              new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                  TDSToastManager.instance().dismiss();
                  // Connection and unknown-host failures map to code -2, and everything else maps
                  // to -1. Both include the exception message and clear the shared callback.
                  if (throwable instanceof ConnectException
                      || throwable instanceof UnknownHostException) {
                    paymentCallback.onPaymentCallbackReal(
                        new XDGPaymentResult(-2,
                            "\u542f\u52a8\u8d2d\u4e70\u5931\u8d25:"
                                + throwable.getMessage()), null);
                  } else {
                    paymentCallback.onPaymentCallbackReal(
                        new XDGPaymentResult(-1,
                            "\u542f\u52a8\u8d2d\u4e70\u5931\u8d25:"
                                + throwable.getMessage()), null);
                  }
                  TDSGlobalPaymentComponent.this.paymentCallback = null;
                }
              });
    }
  }

  /**
   * @param roleId 角色Id
   * @param serverId 角色所在服务器Id
   * @param orderFrom 订单来源
   * @param currency 货币
   * @param tradeType 订单类型
   * @param cpTradeNo CP订单号
   * @param payType 支付方式
   * @param productId 商品Id
   * @param ext cp预留字段
   * @param uid 用户Id
   * @param refundTradeNo 补发的退款订单号
   * @return CheckPayResult 内部统一订单
   */
  public Observable<CheckPayResult> createInternalOrder
  (final String roleId, final String serverId, final int orderFrom, final String currency,
      final int tradeType, final String cpTradeNo, final int payType, final String productId,
      final String ext, final String uid, final String refundTradeNo, final String event_session_id) {
    // Logs the attempt before the request, so each failure logged below follows a start entry.
    PaymentLogger.getInstance().createOrder();

    return paymentService.createInternalOrder(roleId, serverId, orderFrom,
        currency, tradeType, cpTradeNo, payType, productId, ext, uid, refundTradeNo, event_session_id)
        .map(new Func1<CheckPayResult, CheckPayResult>() {
          @Override
          public CheckPayResult call(CheckPayResult response) {
            // Responses pass through unchanged. Only the error path adds behaviour.
            return response;
          }
        }).onErrorResumeNext(
            new Func1<Throwable, Observable<? extends CheckPayResult>>() {
              @Override
              public Observable<? extends CheckPayResult> call(Throwable throwable) {
                TDSLogger.e("createInternalOrder error: " + throwable.getMessage());
                // Failures are logged with the XDGError code and detail when available, then
                // passed on unchanged, so the caller's error handler still runs.
                if (throwable instanceof XDGError) {
                  PaymentLogger.getInstance()
                      .orderCreateFailed(
                          Integer.toString(((XDGError) throwable).getCode()),
                          ((XDGError) throwable).getDetailDebugMsg());
                } else {
                  PaymentLogger.getInstance()
                      .orderCreateFailed("-1", throwable.getMessage());
                }
                return Observable.error(throwable);
              }
            });
  }

  /**
   * Shows a dialog offering to claim an existing promotion purchase instead of paying again. Both
   * buttons act on the shared paymentCallback field as it is at click time. Any exception while
   * building or showing the dialog dismisses the toast and is only logged.
   */
  private void showPromotionExchangeDialog(final Activity activity,
      final PurchaseDetails purchaseDetails) {
    try {
      PromotionExchangeDialog.newInstance(
          Res.getStringValue(activity, "tds_promotion_exchange_title"),
          Res.getStringValue( activity, "tds_promotion_exchange_desc"),
          Res.getStringValue( activity, "tds_cancel_claim"),
          Res.getStringValue( activity, "tds_button_confirm"),
          Res.getStringValue( activity, "tds_button_confirm"),
          new AbstractAlertDialog.AlertClickCallback() {
            @Override
            public void onLeftClick() {
              // Declining reports code 1, and the shared field keeps its callback.
              paymentCallback.onPaymentCallbackReal(new XDGPaymentResult(1,
                  "\u7528\u6237\u53d6\u6d88"), null);
            }

            @Override
            public void onRightClick() {
              // Accepting marks the order as a promotion before upload, so the server request
              // carries that flag.
              XDGOrderInfo orderInfo = paymentCallback.originOrderInfo;
              if (null != orderInfo) {
                orderInfo.promotion = true;
              }
              TDSGlobalPaymentComponent.getInstance()
                  .submitOrder(purchaseDetails, paymentCallback, false);
            }
          }).show(
              activity.getFragmentManager(), PromotionExchangeDialog.TAG);
    } catch (Exception e) {
      TDSToastManager.instance().dismiss();
      TDSLogger.e(e.getMessage());
    }
  }

  /**
   * Launches the Google Play purchase screen. An OK launch result only logs, because the purchase
   * outcome arrives later on purchaseUpdatePublishSubject and is handled by
   * listenToPurchaseUpdate.
   */
  private void startGooglePay(final Activity activity, final String productId) {
    if (null != walletManager) {
      walletManager
          .startPayWithProduct(activity, productId, "")
          .subscribeOn(Schedulers.newThread())
          .observeOn(AndroidSchedulers.mainThread())
          .subscribe(
              new Action1<PayResult>() {
                @Override
                public void call(PayResult payResult) {
                  TDSLogger.i("pay with product start");
                  // A failed launch maps SERVICE_UNAVAILABLE to -2 and ITEM_ALREADY_OWNED to 2,
                  // and leaves the rest at -1. It then clears the shared callback. Unlike the
                  // purchase-update path, an owned item is reported here without recovery.
                  if (payResult.billingResult.getResponseCode()
                      != BillingClient.BillingResponseCode.OK) {
                    TDSLogger.i("pay with product error");
                    int errorCode = -1;
                    if (payResult.billingResult.getResponseCode()
                        == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
                      TDSLogger.i("pay with product SERVICE_UNAVAILABLE");
                      errorCode = -2;
                    } else if (payResult.billingResult.getResponseCode()
                        == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                      errorCode = 2;
                    }
                    paymentCallback.onPaymentCallbackReal(
                        new XDGPaymentResult(errorCode,
                            "\u542f\u52a8\u8d2d\u4e70\u5931\u8d25:\u672a\u77e5\u9519\u8bef"), null);
                    TDSGlobalPaymentComponent.this.paymentCallback = null;
                  } else {
                    PaymentLogger.getInstance().callPaymentPage();
                  }
                }
              }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                  // Connection and unknown-host errors map to -2 and others to -1, with the
                  // exception message appended.
                  if (throwable instanceof ConnectException
                      || throwable instanceof UnknownHostException) {
                    paymentCallback.onPaymentCallbackReal(new XDGPaymentResult(-2,
                        "\u542f\u52a8\u8d2d\u4e70\u5931\u8d25:" + throwable
                            .getMessage()), null);
                  } else {
                    paymentCallback.onPaymentCallbackReal(new XDGPaymentResult(-1,
                        "\u542f\u52a8\u8d2d\u4e70\u5931\u8d25:" + throwable.getMessage()), null);
                  }
                  TDSGlobalPaymentComponent.this.paymentCallback = null;
                }
              });
    } else {
      // Without a wallet, code -1 is reported, and the shared field keeps its callback.
      paymentCallback.onPaymentCallbackReal(new XDGPaymentResult(-1,
          "\u542f\u52a8\u8d2d\u4e70\u5931\u8d25: Google billing client plugin not found."), null);
    }
  }

  /**
   * @param gameOrderId CP订单号
   * @param purchaseToken google订单凭证
   * @param productId 商品Id
   * @param orderId 内部统一订单号
   * @param purchaseOrderId 谷歌交易Id
   */
  public Observable<SubmitOrderResult> uploadPayCertificate(final String gameOrderId,
      final String productId, final String purchaseToken, final String orderId,
      final String purchaseOrderId,
      final int tradeType, final String serverId, final String roleId, final String ext) {
    // Logs the upload, then sends it with the Google Pay channel and app payment type fixed,
    // whatever the caller's context.
    PaymentLogger.getInstance().uploadPurchaseToken(productId, orderId, purchaseOrderId);

    return paymentService.uploadPayCertificate(Constants.PayChannelType.CHANNEL_TYPE_GOOGLE_PAY,
        gameOrderId, Constants.PaymentType.TYPE_APP,
        productId, purchaseToken, orderId, purchaseOrderId, tradeType, serverId, roleId, ext);
  }

  /**
   * Fetches Google Play details for several products and converts each to TDSGlobalSkuDetails,
   * emitted as one list. Wrappers with a null list are filtered out, and toList then emits an
   * empty list. For ids ["a","b"] where only "a" exists, the result holds one entry.
   */
  public Observable<List<TDSGlobalSkuDetails>> queryWithProducts(
      final List<String> productIdList) {
    if (!initialized) {
      return Observable
          .error(new RuntimeException("\u652f\u4ed8\u6a21\u5757\u672a\u521d\u59cb\u5316"));
    }

    if (null != walletManager) {
      return walletManager.queryWithProducts(productIdList)
          .filter(new Func1<SkusWrapper, Boolean>() {
            @Override
            public Boolean call(SkusWrapper skusWrapper) {
              return null != skusWrapper && null != skusWrapper.skuDetailsList;
            }
          })
          .map(new Func1<SkusWrapper, List<SkuDetails>>() {
            @Override
            public List<SkuDetails> call(SkusWrapper skusWrapper) {
              return skusWrapper.skuDetailsList;
            }
          })
          .flatMap(new Func1<List<SkuDetails>, Observable<SkuDetails>>() {
            @Override
            public Observable<SkuDetails> call(List<SkuDetails> skuDetailsList) {
              return Observable.from(skuDetailsList);
            }
          })
          .map(new Func1<SkuDetails, TDSGlobalSkuDetails>() {
            @Override
            public TDSGlobalSkuDetails call(SkuDetails skuDetails) {
              return new TDSGlobalSkuDetails.Builder(skuDetails).build();
            }
          })
          .toList();
    } else {
      return Observable.error(
          new RuntimeException( "Google billing client plugin not found."));
    }
  }

  public Observable<RefundDetailsWrapper> fetchRefundList() {
    // Fails fast before init, because paymentService is created only by init.
    if (!initialized) {
      return Observable
          .error(new RuntimeException("\u652f\u4ed8\u6a21\u5757\u672a\u521d\u59cb\u5316"));
    }

    return paymentService.fetchRefundList()
        .flatMap(new Func1<RefundDetailsWrapper, Observable<RefundDetailsWrapper>>() {
          @Override
          public Observable<RefundDetailsWrapper> call(
              final RefundDetailsWrapper refundDetailsWrapper) {
            // Only Android entries have their products looked up in Google Play. Other entries
            // keep their server amount.
            final List<RefundDetails> refundDetailsList = refundDetailsWrapper.refundDetailsList;
            final List<String> productIds = new ArrayList<>();
            for (int i = 0; i < refundDetailsList.size(); ++i) {
              if (refundDetailsList.get(i).platform == Constants.PLATFORM.ANDROID) {
                productIds.add(refundDetailsList.get(i).productId);
              }
            }
            // Product ids are looked up only when a wallet exists. A lookup error or a missing
            // wallet yields an empty price map instead of failing the refund list.
            if (null != walletManager) {
              return walletManager.queryWithProducts(productIds)
                  .map(new Func1<SkusWrapper, RefundDetailsWrapper>() {
                    @Override
                    public RefundDetailsWrapper call(SkusWrapper skusWrapper) {
                      Map<String, String> skuPriceMap = new HashMap<>();
                      if (null != skusWrapper.skuDetailsList) {
                        for (SkuDetails skuDetails : skusWrapper.skuDetailsList) {
                          // Maps each SKU to Google's price string, which is already formatted for
                          // display.
                          skuPriceMap.put(skuDetails.getSku(), skuDetails.getPrice());
                        }
                      }
                      return new RefundDetailsWrapper(refundDetailsList, skuPriceMap);
                    }
                  })
                  .onErrorResumeNext(
                      new Func1<Throwable, Observable<? extends RefundDetailsWrapper>>() {
                        @Override
                        public Observable<? extends RefundDetailsWrapper> call(Throwable throwable) {
                          return Observable.just(
                              new RefundDetailsWrapper(refundDetailsList, new HashMap<String,
                                  String>()));
                        }
                      });
            } else {
              return Observable.just(
                  new RefundDetailsWrapper(refundDetailsList, new HashMap<String, String>()));
            }
          }
        })
        .map(new Func1<RefundDetailsWrapper, RefundDetailsWrapper>() {
          @Override
          public RefundDetailsWrapper call(RefundDetailsWrapper refundDetailsWrapper) {
            List<RefundDetails> refundDetailsList = refundDetailsWrapper.refundDetailsList;
            Map<String, String> skuPriceMap = refundDetailsWrapper.skuPriceMap;
            for (int i = 0; i < refundDetailsList.size(); ++i) {
              RefundDetails refundDetails = refundDetailsList.get(i);
              // A product with a Google price uses it. Otherwise the price is built from server
              // fields, so currency "USD" with refundAmount 9.99 gives "USD$9.99".
              if (skuPriceMap.containsKey(refundDetails.productId)) {
                refundDetails.price = skuPriceMap.get(refundDetails.productId);
              } else {
                refundDetails.price =
                    refundDetails.currency + "$" + refundDetails.refundAmount;
              }
            }
            return new RefundDetailsWrapper(refundDetailsList, skuPriceMap);
          }
        });
  }

  public Observable<List<PurchaseDetails>> queryAllPurchase() {
    // The no-argument form queries one-time products.
    return queryAllPurchase(BillingClient.SkuType.INAPP);
  }

  public Observable<List<PurchaseDetails>> queryAllPurchase(final String type) {
    if (!initialized) {
      return Observable
          .error(new RuntimeException("\u652f\u4ed8\u6a21\u5757\u672a\u521d\u59cb\u5316"));
    }
    // Any type other than INAPP is queried as SUBS. For example, "subs" and "other" both give
    // SUBS. The type must not be null, since equals is called on it.
    final String queryType =
        type.equals(BillingClient.SkuType.INAPP) ? BillingClient.SkuType.INAPP
            : BillingClient.SkuType.SUBS;
    if (null != walletManager) {
      return walletManager.queryPurchases(queryType).map(new Func1<Purchase.PurchasesResult,
          List<PurchaseDetails>>() {
        @Override
        public List<PurchaseDetails> call(Purchase.PurchasesResult purchasesResult) {
          // A non-OK billing response becomes an error carrying Google's debug message. A null
          // purchase list with OK yields an empty list.
          if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            List<PurchaseDetails> resultList = new ArrayList<>();
            if (null != purchasesResult.getPurchasesList()) {
              for (Purchase purchase : purchasesResult.getPurchasesList()) {
                resultList.add(new PurchaseDetails.Builder(purchase).build());
              }
            }
            return resultList;
          } else {
            throw new RuntimeException(purchasesResult.getBillingResult().getDebugMessage());
          }
        }
      });
    } else {
      return Observable.error(
          new RuntimeException( "Google billing client plugin not found."));
    }
  }

  /**
   * 创建渠道支付订单
   */
  public Observable<CheckPayResult> createInlinePayOrder
  (final String roleId, final String serverId, final int orderFrom, final String currency,
      final int tradeType, final String cpTradeNo, final int payType, final String productId,
      final String ext, final String uid,
      final String subChannelCode, final String region) {
    // Passes the call straight to PaymentService, with no logging and no initialised check.
    return paymentService.createInlinePayOrder(roleId, serverId, orderFrom,
        currency, tradeType, cpTradeNo, payType, productId, ext, uid, subChannelCode, region);
  }

  /**
   * 查询渠道订单状态
   */
  public Observable<InlineWebPayResultInfo> queryOrderStatus(final String tradeNo) {
    // Returns the server's status for the channel order with no extra handling.
    return paymentService.queryOrderStatus(tradeNo);
  }

  /**
   * 查询游戏商品信息
   */
  public Observable<List<ProductSkuInfo>> queryGameProductSkuInfo(final List<String> productIds,
      String region) {
    // Joins ids with commas and no trailing separator. For example, ["a","b","c"] becomes "a,b,c",
    // while a null or empty list sends an empty string.
    String productIdStr = "";
    if (null != productIds && productIds.size() > 0) {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < productIds.size(); ++i) {
        buffer.append(productIds.get(i));
        if (i != productIds.size() - 1) {
          buffer.append(",");
        }
      }
      productIdStr = buffer.toString();
    }
    return paymentService.queryGameProductSkuInfo(productIdStr, region);
  }

  public void checkIncompleteTransaction4Upload() {
    // Delegates to the transaction manager, which holds the pending records added in
    // startPaymentProcess.
    IncompleteTransactionManager.getInstance().checkIncompleteTransaction4Upload();
  }

  public void consumeGooglePurchaseInBackground(String xdOrderId, Purchase purchase) {
    // Consumes the purchase only when a wallet exists. Otherwise the call does nothing and reports
    // no error.
    if (null != walletManager) {
      walletManager.consumePurchaseInBackground(xdOrderId, purchase);
    }
  }
}
