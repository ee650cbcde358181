/*
 * Gives every pay-flow step its own single-thread scheduler, on which billing responses are
 * handled one at a time.
 */
package com.xd.intl.payment.wallet.flow;

import com.taptap.reactor.schedulers.Scheduler;
import com.taptap.reactor.schedulers.Schedulers;

import java.util.concurrent.Executors;

public class PayFlowBaseCall<T>  {
    //单线程环境
    protected final Scheduler realCallsingleThreadScheduler = Schedulers.from(Executors.newSingleThreadExecutor());

}
