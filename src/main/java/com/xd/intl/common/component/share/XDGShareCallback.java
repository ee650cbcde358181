package com.xd.intl.common.component.share;

/**
 * Outcome of a share; implementations in this package send "" as the failure message.
 */
public interface XDGShareCallback {
    void shareSuccess();

    void shareFailed(String msg);

    /**
     * Not called by any task shown here.
     */
    void shareCancel();
}
