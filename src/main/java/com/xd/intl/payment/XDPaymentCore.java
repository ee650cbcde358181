/*
 * Singleton payment front end that checks setup and region, shows loading and result toasts, and
 * hands the real work to TDSGlobalPaymentComponent. init stores the current Activity weakly,
 * subscribes once to a publish subject of purchase update actions, and passes that subject to the
 * component; the listener turns those actions into loading overlays on the main thread or forwards
 * repaired orders to the repay list. Each payment and query method answers code -1 through its
 * callback when init has not run yet. Query and refund calls run the component's observables on
 * background schedulers and deliver results on the main thread, while payWithWeb builds a
 * query-string URL and opens a web dialog chosen by region type.
 */
package com.xd.intl.payment;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;

import com.taptap.reactor.Subscriber;
import com.taptap.reactor.functions.Action1;
import com.taptap.reactor.functions.Func1;
import com.taptap.reactor.rxandroid.schedulers.AndroidSchedulers;
import com.taptap.reactor.schedulers.Schedulers;
import com.taptap.reactor.subjects.PublishSubject;
import com.xd.intl.common.XDConfig;
import com.xd.intl.common.tracker.XDGTrackerManager;
import com.xd.intl.common.tracker.aliyun.PaymentLogger;
import com.xd.intl.common.utils.ActivityUtils;
import com.xd.intl.common.utils.CheckClickHelper;
import com.xd.intl.common.utils.EnvHelper;
import com.xd.intl.common.utils.HttpUtils;
import com.xd.intl.common.utils.Res;
import com.xd.intl.common.utils.TDSLogger;
import com.xd.intl.common.utils.XDConfigManager;
import com.xd.intl.common.widget.TDSToastManager;
import com.xd.intl.payment.callback.XDGPaymentCallback;
import com.xd.intl.payment.constant.Constants;
import com.xd.intl.payment.entities.ProductSkuInfo;
import com.xd.intl.payment.entities.PurchaseDetails;
import com.xd.intl.payment.entities.RefundDetails;
import com.xd.intl.payment.entities.RefundDetailsWrapper;
import com.xd.intl.payment.entities.TDSGlobalSkuDetails;
import com.xd.intl.payment.entities.XDGOrderInfo;
import com.xd.intl.payment.entities.XDGPurchaseEventParametersBean;
import com.xd.intl.payment.entities.XDGTransactionInfo;
import com.xd.intl.payment.impl.TDSGlobalPaymentComponent;
import com.xd.intl.payment.models.TDSInternalOrderUpdateAction;
import com.xd.intl.payment.models.TDSOrderUpdateAction;
import com.xd.intl.payment.models.TDSPurchasePrepareAction;
import com.xd.intl.payment.models.TDSPurchaseUpdateAction;
import com.xd.intl.payment.ui.CNWebPayDialogFragment;
import com.xd.intl.payment.ui.WebPayDialogFragment;
import com.xd.intl.payment.ui.repay.RepayProductListDialogFragment;
import com.xd.intl.payment.utils.IncompleteTransactionManager;
import com.xd.intl.payment.wallet.XDGPaymentResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements the AbsPaymentLib entry points; all state lives in the one shared instance, so an
 * Activity or listener set by one caller is seen by every later call.
 */
class XDPaymentCore extends AbsPaymentLib {

    /**
     * volatile so the unsynchronized first null check in getInstance sees a fully constructed
     * object, not one still being built on another thread.
     */
    private static volatile XDPaymentCore instance;

    /**
     * Double-checked locking: the lock is taken only while no instance exists, and the second
     * check inside it stops two racing threads from each creating one.
     */
    public static XDPaymentCore getInstance() {
        if (instance == null) {
            synchronized (XDPaymentCore.class) {
                if (instance == null) {
                    instance = new XDPaymentCore();
                }
            }
        }
        return instance;
    }

    /**
     * Handed to TDSGlobalPaymentComponent in init; the component emits order, prepare and internal
     * order actions into it, and listenToTDSPurchaseUpdate consumes them. A PublishSubject
     * delivers only items emitted after subscription, which is why init subscribes before passing
     * the subject on.
     */
    private final PublishSubject<TDSPurchaseUpdateAction> tdsPurchaseUpdatePublishSubject = PublishSubject.create();

    // 这个是补单成功后回调给补单列表进行UI刷新的
    private final PublishSubject<XDGOrderInfo> updateRepaySubject = PublishSubject.create();

    /**
     * Weak so the singleton does not keep a finished Activity alive; get() returns null once the
     * Activity is collected, and every toast, dialog and fragment manager lookup below reads the
     * Activity through it.
     */
    private WeakReference<Activity> mWeakRefActivity;

    // default for false, when processed init and then set true
    private boolean initialized;

    /**
     * Subscribes once, from the first init, and switches delivery to the main thread because the
     * actions drive toasts and the repay UI. The Activity is read from mWeakRefActivity at
     * delivery time, so a later init with another Activity is picked up without a new
     * subscription.
     */
    private void listenToTDSPurchaseUpdate() {
        tdsPurchaseUpdatePublishSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<TDSPurchaseUpdateAction>() {
                    @Override
                    public void call(TDSPurchaseUpdateAction action) {
                        if (action instanceof TDSOrderUpdateAction) {
                            // Only the PROCESSING status shows the loading overlay; any other
                            // order status dismisses it, so an order update is what clears a
                            // loading overlay left up by a purchase.
                            if (((TDSOrderUpdateAction) action).orderStatus == Constants.OrderStatus.PROCESSING) {
                                // 正在处理中
                                TDSToastManager.instance().showLoading(mWeakRefActivity.get());
                            } else {
                                TDSToastManager.instance().dismiss();
                            }
                        } else if (action instanceof TDSPurchasePrepareAction) {
                            // Same pattern for the preparation phase: START shows loading and any
                            // later stage dismisses it.
                            if (((TDSPurchasePrepareAction) action).stage == Constants.PurchasePrepareStage.START) {
                                TDSToastManager.instance().showLoading(mWeakRefActivity.get());
                            } else {
                                TDSToastManager.instance().dismiss();
                            }
                        } else if (action instanceof TDSInternalOrderUpdateAction) {
                            // Repaired order info goes to updateRepaySubject, which
                            // checkRefundStatusWithUI binds to the repay list dialog so it can
                            // refresh its rows.
                            updateRepaySubject.onNext(((TDSInternalOrderUpdateAction) action).orderInfo);
                        }
                    }
                }, new Action1<Throwable>() {
                    // Errors from the subject are ignored here: no toast and no log.
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }


    /**
     * Used only as the inner callback set in payWithProduct. If the Activity is gone it returns at
     * once, so in that case neither the toast nor the tracking or failure logging happens.
     */
    private void showPurchaseResult(XDGPaymentResult result, Object ex) {
        if (ActivityUtils.isActivityNotAlive(mWeakRefActivity.get())) {
            return;
        }
        // Success shows the localized success toast; purchase tracking runs only when the extra
        // object is an XDGPurchaseEventParametersBean, and any other extra is ignored.
        if (result.code == Constants.PaymentResponseCode.OK) {
            TDSToastManager.instance().showShortMessage(mWeakRefActivity.get(),
                    Res.getStringValue(mWeakRefActivity.get(), "tds_pay_success"));

            // 数据统计上报
            if (ex instanceof XDGPurchaseEventParametersBean) {
                XDGPurchaseEventParametersBean bean = (XDGPurchaseEventParametersBean) ex;
                // Revenue is turned into a String before tracking, while quantity is passed as
                // returned by the bean.
                XDGTrackerManager.getInstance().trackPurchaseEvent(
                        bean.getOrderID(),
                        bean.getProductID(),
                        String.valueOf(bean.getRevenue()),
                        bean.getCurrency(),
                        bean.getQuantity()
                );
            }
        } else {
            // debugMessage is the toast text for any code that is not matched below, and it is
            // always what gets logged.
            String msg = result.debugMessage;
            // Six known codes swap debugMessage for a localized string. For example NETWORK_ERROR
            // toasts tds_pay_net_fail, while the failure log still receives the code as text and
            // the raw debugMessage; an unlisted code toasts debugMessage itself.
            int code = result.code;
            if (code == Constants.PaymentResponseCode.USER_CANCEL) {
                msg = Res.getStringValue(mWeakRefActivity.get(), "tds_pay_cancel");
            } else if (code == Constants.PaymentResponseCode.ERROR) {
                msg = Res.getStringValue(mWeakRefActivity.get(), "tds_pay_fail");
            } else if (code == Constants.PaymentResponseCode.NETWORK_ERROR) {
                msg = Res.getStringValue(mWeakRefActivity.get(), "tds_pay_net_fail");
            } else if (code == Constants.PaymentResponseCode.PURCHASE_PROCESSING) {
                msg = Res.getStringValue(mWeakRefActivity.get(), "tds_purchase_processing");
            } else if (code == Constants.PaymentResponseCode.ORDER_ERROR) {
                msg = Res.getStringValue(mWeakRefActivity.get(), "tds_network_error_safe_retry");
            } else if (code == Constants.PaymentResponseCode.PURCHASE_FATAL_ERROR) {
                msg = Res.getStringValue(mWeakRefActivity.get(), "tds_payment_fatal_error");
            }
            TDSToastManager.instance().showShortMessage(mWeakRefActivity.get(), msg);

            // 数据统计上报
            PaymentLogger.getInstance().paymentFailed(Integer.toString(code), result.debugMessage);
        }
    }


    /**
     * Can be called again, for example with a new Activity: the reference is replaced, the
     * listener is not added twice, and the component and incomplete-transaction manager are
     * re-initialized each time.
     */
    @Override
    public void init(Activity activity) {
        // The reference is rebuilt only when a different Activity is passed, so repeating init
        // with the same Activity keeps the existing WeakReference.
        if (mWeakRefActivity == null || mWeakRefActivity.get() != activity) {
            mWeakRefActivity = new WeakReference<>(activity);
        }

        // 注册监听State. Only the first init subscribes; the listener reads the current Activity,
        // so a later init with a new one needs no second subscription.
        if (!initialized) {
            // Guarded by initialized, which is set only at the end of init, so the subscription
            // happens exactly once as long as init is not run concurrently.
            listenToTDSPurchaseUpdate();
        }

        // 实例化Component
        TDSGlobalPaymentComponent.getInstance().init(tdsPurchaseUpdatePublishSubject);

        // Runs after the component has received the update subject; initialized is set only after
        // both calls return, so a throw from either leaves the payment methods rejecting calls.
        IncompleteTransactionManager.getInstance().init();

        // 初始化成功
        initialized = true;
    }


    /**
     * Starts a Google Play purchase. The start is logged with type 0 before any check, so rejected
     * calls are still recorded as started and then failed with code "-1".
     */
    @Override
    public void payWithProduct(String orderId, String productId, String roleId,
                               String serverId, String ext, final XDGPaymentCallback<Object> tempCallback) {
        PaymentLogger.getInstance().paymentStart(productId, 0);
        // Before init the callback gets code -1 with a null extra; nothing is shown and no payment
        // starts.
        if (!initialized) {
            String s = "you must init sdk first!";
            PaymentLogger.getInstance().paymentFailed("-1", s);
            tempCallback.onPaymentCallback(new XDGPaymentResult(-1, s), null);
            return;
        }
        // CN region configs are refused for this path; payWithWeb is the route that serves CN.
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            String s = "your regionType is CN, Google Payment is not support.";
            PaymentLogger.getInstance().paymentFailed("-1", s);
            tempCallback.onPaymentCallback(new XDGPaymentResult(-1, s), null);
            return;
        }

        // The loading overlay goes up before the purchase starts; listenToTDSPurchaseUpdate
        // dismisses it when a non-PROCESSING order action or a non-START prepare action arrives.
        TDSToastManager.instance().showLoading(mWeakRefActivity.get(), Integer.MAX_VALUE);
        // An empty or null game order id is replaced with a random UUID, so the order info always
        // carries a game order id.
        if (TextUtils.isEmpty(orderId)) {
            // An empty or null game order id is replaced with a random UUID, so the order info
            // always carries a game order id.
            orderId = UUID.randomUUID().toString();
        }

        // Order info is attached to the callback before the purchase starts, with the product,
        // role, server, extra and game order id from the caller and fixed values for the remaining
        // fields.
        tempCallback.fillOrderInfo(new XDGOrderInfo("", productId, roleId, serverId, ext, 0, 0, orderId, false));
        // The inner callback sends each purchase result to showPurchaseResult, so the SDK shows
        // its toast and tracking in addition to whatever the game's own callback does.
        tempCallback.setInnerCallBack(new XDGPaymentCallback.InnerCallback<Object>() {
            @Override
            public void onPaymentCallback(XDGPaymentResult xdgPaymentResult, Object ex) {
                showPurchaseResult(xdgPaymentResult, ex);
            }
        });

        // 调用谷歌支付
        TDSGlobalPaymentComponent.getInstance().startPaymentProcess(mWeakRefActivity.get(), productId, tempCallback);
    }


    /**
     * Opens the web checkout. Loading is shown first, so every early exit below dismisses it; the
     * null check on mWeakRefActivity covers a call made before any init.
     */
    @Override
    public void payWithWeb(String orderId, String productSkuCode, String productName, double payAmount, String roleId,
                           String serverId, String extras, final XDGPaymentCallback<Object> tempCallback) {
        if (mWeakRefActivity != null) {
            TDSToastManager.instance().showLoading(mWeakRefActivity.get());
        }
        // The start is logged with type 1, the web path, before validation, matching
        // payWithProduct's type 0.
        PaymentLogger.getInstance().paymentStart(productSkuCode, 1);
        if (!initialized) {
            String s = "you must init sdk first!";
            PaymentLogger.getInstance().paymentFailed("-1", s);
            if (tempCallback != null) {
                tempCallback.onPaymentCallback(new XDGPaymentResult(-1, s), null);
            }

            TDSToastManager.instance().dismiss();
            return;
        }

        // 如果用户快速点击，则return掉后面的代码
        if (CheckClickHelper.isFastDoubleClick()) {
            TDSLogger.i("don't need call it quickly!");
            TDSToastManager.instance().dismiss();
            return;
        }

        // Server and role ids are required here, and unlike the init check this rejection is not
        // sent to PaymentLogger.
        if (TextUtils.isEmpty(serverId) || TextUtils.isEmpty(roleId)) {
            String s = "payWithWeb params exception, serverId or roleId is empty.";
            if (tempCallback != null) {
                tempCallback.onPaymentCallback(new XDGPaymentResult(-1, s), null);
            }

            TDSToastManager.instance().dismiss();
            return;
        }

        XDConfig xdConfig = XDConfigManager.getInstance().getXdConfig();
        Uri baseUri = null;
        // Any exception from parsing the configured webPayUrl is logged and left as a null Uri, so
        // it takes the same exit as a parse that returns null.
        try {
            baseUri = Uri.parse(xdConfig.webPayUrl);
        } catch (Exception ex) {
            TDSLogger.e(ex.getMessage());
        }
        // A null Uri ends the call with code -1 and the overlay dismissed, before any dialog is
        // created.
        if (baseUri == null) {
            TDSLogger.e("parse webPayUrl error, uri is null.");
            if (tempCallback != null) {
                tempCallback.onPaymentCallback(new XDGPaymentResult(-1, "parse webPayUrl error, please check!"), null);
            }

            TDSToastManager.instance().dismiss();
            return;
        }

        // All fields become query parameters of the checkout URL; payAmount uses Double.toString,
        // so 6.0 is sent as "6.0". eventSessionId ties the page's events to this session's payment
        // logging.
        Map<String, String> maps = new HashMap<>();
        maps.put("orderId", orderId);
        maps.put("productName", productName);
        maps.put("payAmount", Double.toString(payAmount));
        maps.put("serverId", serverId);
        maps.put("roleId", roleId);
        final String region = EnvHelper.getTargetCountryOrRegion();

        // region is added only when non-empty, so the page receives no region key rather than a
        // blank one.
        if (!TextUtils.isEmpty(region)) {
            maps.put("region", region);
        }
        maps.put("appId", xdConfig.appId);
        maps.put("lang", Res.INSTANCE.getLang());
        maps.put("productSkuCode", productSkuCode);
        maps.put("extras", extras);
        maps.put("eventSessionId", PaymentLogger.getInstance().getEvent_session_id());

        // HttpUtils.buildUri merges the map into the base Uri; the full URL, with role and server
        // ids, is logged only when debug logging is on.
        Uri webPayUri = HttpUtils.buildUri(baseUri, maps);

        if (EnvHelper.isLogDebuggable()) {
            TDSLogger.d("PayWithWeb load web url: " + webPayUri.toString());
        }
        // CN region uses CNWebPayDialogFragment and every other region uses WebPayDialogFragment;
        // both get the same localized title, URL and callback handling.
        if (XDConfigManager.getInstance().isRegionTypeCN()) {
            // 国服支付
            CNWebPayDialogFragment cnWebPayDialogFragment = CNWebPayDialogFragment.newInstance(
                    Res.getStringValue(mWeakRefActivity.get(), "tds_payment_center"),
                    webPayUri.toString());
            // Completion reports code 0 and cancel reports code 1 to the game; both dismiss the
            // loading overlay, which stays up while the dialog is open.
            cnWebPayDialogFragment.setWebPayCallback(new CNWebPayDialogFragment.WebPayCallback() {
                @Override
                public void payCompleted() {
                    PaymentLogger.getInstance().paymentComplete();
                    if (tempCallback != null) {
                        tempCallback.onPaymentCallback(new XDGPaymentResult(0, "payment completed."), null);
                    }

                    TDSToastManager.instance().dismiss();
                }

                @Override
                public void payCancel() {
                    PaymentLogger.getInstance().paymentFailed("-1", "user cancel");
                    if (tempCallback != null) {
                        tempCallback.onPaymentCallback(new XDGPaymentResult(1, "payment cancelled"), null);
                    }

                    TDSToastManager.instance().dismiss();
                }
            });

            // Uses the platform FragmentManager of the stored Activity; the tag is a fixed string
            // here, while the global branch uses WebPayDialogFragment.TAG.
            cnWebPayDialogFragment.show(mWeakRefActivity.get().getFragmentManager(),
                    "WebPayDialogFragment");
        } else {
            // 国际支付页面
            WebPayDialogFragment webPayDialogFragment = WebPayDialogFragment.newInstance(
                    Res.getStringValue(mWeakRefActivity.get(), "tds_payment_center"),
                    webPayUri.toString());

            // Same two outcomes as the CN dialog: 0 with "payment completed." and 1 with "payment
            // cancelled", each logged first.
            webPayDialogFragment.setWebPayCallback(new WebPayDialogFragment.WebPayCallback() {
                @Override
                public void payCompleted() {
                    PaymentLogger.getInstance().paymentComplete();
                    if (tempCallback != null) {
                        tempCallback.onPaymentCallback(new XDGPaymentResult(0, "payment completed."), null);
                    }

                    TDSToastManager.instance().dismiss();
                }

                @Override
                public void payCancel() {
                    PaymentLogger.getInstance().paymentFailed("-1", "user cancel");
                    if (tempCallback != null) {
                        tempCallback.onPaymentCallback(new XDGPaymentResult(1, "payment cancelled"), null);
                    }

                    TDSToastManager.instance().dismiss();
                }
            });

            // Shown on the same FragmentManager; the callback is set before show so no outcome is
            // missed once the dialog is visible.
            webPayDialogFragment.show(mWeakRefActivity.get().getFragmentManager(),
                    WebPayDialogFragment.TAG);
        }

    }

    /**
     * Fetches store SKU details on a new thread and delivers on the main thread: success returns
     * code 0 with the list, errors return -1 with the throwable's message appended and a null
     * list.
     */
    @Override
    public void queryWithProductIds(List<String> productIds, final XDGPaymentCallback<List<TDSGlobalSkuDetails>> callback) {
        if (!initialized) {
            callback.onPaymentCallback(new XDGPaymentResult(-1, "you must init sdk first!"), null);
            return;
        }
        TDSGlobalPaymentComponent.getInstance().queryWithProducts(productIds)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<TDSGlobalSkuDetails>>() {
                    @Override
                    public void call(List<TDSGlobalSkuDetails> skuDetailsList) {
                        callback.onPaymentCallback(
                                new XDGPaymentResult(0, "获取商品列表成功"),
                                skuDetailsList
                        );
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        TDSLogger.i("error:" + throwable.toString());
                        callback.onPaymentCallback(
                                new XDGPaymentResult(-1, "获取商品列表失败: " + throwable.getMessage()),
                                null
                        );
                    }
                });
    }

    /**
     * Reads all store purchases and converts each into an XDGTransactionInfo; a null purchase list
     * becomes an empty list, so success always carries a non-null list.
     */
    @Override
    public void queryRestoredPurchases(final XDGPaymentCallback<List<XDGTransactionInfo>> callback) {
        if (!initialized) {
            callback.onPaymentCallback(new XDGPaymentResult(-1, "you must init sdk first!"), null);
            return;
        }
        // The map step runs on the new thread chosen by subscribeOn, so the conversion stays off
        // the main thread and only the callback runs on it.
        TDSGlobalPaymentComponent.getInstance()
                .queryAllPurchase()
                .map(new Func1<List<PurchaseDetails>, List<XDGTransactionInfo>>() {
                    @Override
                    public List<XDGTransactionInfo> call(List<PurchaseDetails> purchaseList) {
                        List<XDGTransactionInfo> infoList = new ArrayList<>();
                        if (purchaseList != null) {
                            for (int i = 0; i < purchaseList.size(); i++) {
                                infoList.add(new XDGTransactionInfo.Builder(purchaseList.get(i)).build());
                            }
                        }
                        return infoList;
                    }
                })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<XDGTransactionInfo>>() {
                    @Override
                    public void call(List<XDGTransactionInfo> xdgTransactionInfos) {
                        callback.onPaymentCallback(
                                new XDGPaymentResult(0, "获取购买列表成功"),
                                xdgTransactionInfos
                        );
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        callback.onPaymentCallback(
                                new XDGPaymentResult(-1, "获取商品列表失败: " + throwable.getMessage()),
                                null
                        );
                    }
                });
    }

    /**
     * Resubmits an existing store purchase for the given game order. Unlike payWithProduct, it
     * shows no loading and sets no inner callback, so results reach only the caller's callback.
     */
    @Override
    public void restorePurchase(XDGTransactionInfo info, String orderId, String productId, String roleId, String serverId, String ext, XDGPaymentCallback<Object> tempCallback) {
        if (!initialized) {
            tempCallback.onPaymentCallback(new XDGPaymentResult(-1, "you must init sdk first!"), null);
            return;
        }

        // Order info uses the caller's ids and a fixed "0" and numeric fields, unlike
        // payWithProduct's empty string and zeros; an empty orderId is kept as passed.
        tempCallback.fillOrderInfo(new XDGOrderInfo(
                "0",
                productId,
                roleId,
                serverId,
                ext,
                3,
                1,
                orderId,
                false)
        );
        // The original purchase details are preferred; replenishment details are the fallback, and
        // code -1 is returned only when both are missing.
        PurchaseDetails details = info.getOriginPurchaseDetails();
        if (details == null) {
            details = info.replenishmentOrderPurchaseDetails;
        }
        if (details == null) {
            tempCallback.onPaymentCallback(new XDGPaymentResult(-1, "your transactionInfo is error, please check!"), null);
            return;
        }
        // Submits the chosen purchase with the component's final flag false.
        TDSGlobalPaymentComponent.getInstance().submitOrder(details, tempCallback, false);
    }

    /**
     * Loads refund records on the io scheduler. An empty list reports code 0 with a null extra; a
     * non-empty list reports code 0 with the list itself as the extra, so callers must tell the
     * two apart by the extra or message.
     */
    @Override
    public void checkRefundStatus(final XDGPaymentCallback<Object> callback) {
        if (!initialized) {
            callback.onPaymentCallback(new XDGPaymentResult(-1, "you must init sdk first!"), null);
            return;
        }
        TDSGlobalPaymentComponent.getInstance()
                .fetchRefundList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RefundDetailsWrapper>() {
                    // Completion adds nothing, because the result is already delivered in onNext.
                    @Override
                    public void onCompleted() {

                    }

                    // A failed fetch reports -1 with the exception message, which may be null.
                    @Override
                    public void onError(Throwable e) {
                        callback.onPaymentCallback(new XDGPaymentResult(-1, e.getMessage()), null);
                    }

                    @Override
                    public void onNext(RefundDetailsWrapper refundDetailsWrapper) {
                        List<RefundDetails> refundDetailsList = refundDetailsWrapper.refundDetailsList;
                        if (refundDetailsList.isEmpty()) {
                            callback.onPaymentCallback(new XDGPaymentResult(0, "no repay list"), null);
                        } else {
                            callback.onPaymentCallback(new XDGPaymentResult(0, "repay list"), refundDetailsList);
                        }
                    }
                });
    }

    /**
     * Same fetch, but a non-empty list opens the repay dialog instead of returning the records;
     * the caller is then called back only when the dialog reports completion.
     */
    @Override
    public void checkRefundStatusWithUI(final XDGPaymentCallback<Object> callback) {
        if (!initialized) {
            callback.onPaymentCallback(new XDGPaymentResult(-1, "you must init sdk first!"), null);
            return;
        }
        TDSGlobalPaymentComponent.getInstance()
                .fetchRefundList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<RefundDetailsWrapper>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onPaymentCallback(new XDGPaymentResult(-1, e.getMessage()), null);
                    }

                    @Override
                    public void onNext(RefundDetailsWrapper refundDetailsWrapper) {
                        List<RefundDetails> refundDetailsList = refundDetailsWrapper.refundDetailsList;
                        // An empty list ends here with code 0 and no dialog.
                        if (refundDetailsList.isEmpty()) {
                            callback.onPaymentCallback(new XDGPaymentResult(0, "no repay list"), null);
                        } else {
                            final RepayProductListDialogFragment repayProductListDialogFragment = RepayProductListDialogFragment
                                    .newInstance(XDConfigManager.getInstance().getCountryOrRegion());
                            // The dialog is shown first and then wired to updateRepaySubject,
                            // which receives internal order actions from listenToTDSPurchaseUpdate
                            // so the list can refresh after each repaired order.
                            repayProductListDialogFragment.show(mWeakRefActivity.get().getFragmentManager(),
                                    RepayProductListDialogFragment.TAG);
                            repayProductListDialogFragment.bindUpdateRepaySubject(updateRepaySubject);
                            // The only success report for a non-empty list; "repay complete"
                            // arrives when the dialog calls onComplete, not when it opens.
                            repayProductListDialogFragment.setRepayCompleteCallback(new RepayProductListDialogFragment.RepayCompleteCallback() {
                                @Override
                                public void onComplete() {
                                    callback.onPaymentCallback(new XDGPaymentResult(0, "repay complete"), null);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Queries the game's product catalogue for the target region on the io scheduler, with a
     * loading overlay shown beforehand and dismissed on success or failure.
     */
    @Override
    public void queryProductList(List<String> productIds, final XDGPaymentCallback<List<ProductSkuInfo>> callback) {
        if (!initialized) {
            callback.onPaymentCallback(new XDGPaymentResult(-1, "you must init sdk first!"), null);
            return;
        }
        if (mWeakRefActivity != null) {
            TDSToastManager.instance().showLoading(mWeakRefActivity.get());
        }
        // The region is read once, before the query starts, and passed to the component along with
        // the product ids.
        final String region = EnvHelper.getTargetCountryOrRegion();
        TDSGlobalPaymentComponent.getInstance()
                .queryGameProductSkuInfo(productIds, region)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<List<ProductSkuInfo>>() {
                    @Override
                    public void call(List<ProductSkuInfo> productSkuList) {
                        // Dismiss comes before the callback, so a game that opens UI in the
                        // callback is not covered by the overlay.
                        TDSToastManager.instance().dismiss();
                        callback.onPaymentCallback(
                                new XDGPaymentResult(0, "获取商品列表成功"),
                                productSkuList
                        );
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Failures are logged at error level, unlike queryWithProductIds, then
                        // returned as -1 with the throwable's message and a null list.
                        TDSToastManager.instance().dismiss();
                        TDSLogger.e("error:" + throwable.toString());
                        callback.onPaymentCallback(
                                new XDGPaymentResult(-1, "获取商品列表失败: " + throwable.getMessage()),
                                null
                        );
                    }
                });
    }
}
