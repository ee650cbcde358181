/*
 * Contract ShareFragment drives: share first, then forwarded results, release on destroy.
 */
package com.xd.intl.common.component.share;

import android.content.Intent;

/**
 * 分享接口，不同平台去实现这个类
 */
public interface IShareTask {
    void share(ShareTask shareTask);
    void release();
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
