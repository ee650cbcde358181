package com.xd.intl.common.component.share;

/**
 * Outcome of a share; implementations in this package send "" as the failure message.
 */
public interface XDGShareCallback {
    void shareSuccess();

    void shareFailed(String msg);

    /**
     * None of the share tasks calls it.
     */
    void shareCancel();
}
