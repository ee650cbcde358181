// Stand-in for the maker's TapPayment billing SDK: the answer of a list query.
package com.tapsdk.payment;

import com.tapsdk.payment.exceptions.TapPaymentException;

import java.util.List;

public interface ListCallback<T> {
    void onSuccess(List<T> list);

    void onError(TapPaymentException e);
}
