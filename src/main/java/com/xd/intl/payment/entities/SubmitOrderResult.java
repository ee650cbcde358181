package com.xd.intl.payment.entities;

import java.io.Serializable;

/**
 * Response of the purchase token upload: whether the server accepted the purchase.
 */
public class SubmitOrderResult implements Serializable {

    /**
     * A primitive; left unset it reads false, the same as a rejection.
     */
    public boolean isSuccess;
}
