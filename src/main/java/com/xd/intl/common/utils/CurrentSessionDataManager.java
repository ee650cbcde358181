/*
 * Keeps values in memory that should last only as long as the process, inside a lazily created
 * singleton. The guest id is computed once, on first request, through
 * DeviceUtils.getUniqueIdForGuestUser and then reused. The region info is whatever a caller last
 * stored, and it is null until setCurrentRegionInfo is first called.
 */
package com.xd.intl.common.utils;

import android.text.TextUtils;

import com.xd.intl.common.bean.XDGRegionInfo;

/**
 * 提供给有生命周期长短要求的数据记录
 */
public class CurrentSessionDataManager {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    private static volatile CurrentSessionDataManager instance;

    private CurrentSessionDataManager() {

    }

    public static CurrentSessionDataManager getInstance() {
        if (instance == null) {
            synchronized (CurrentSessionDataManager.class) {
                if (instance == null) {
                    instance = new CurrentSessionDataManager();
                }
            }
        }
        return instance;
    }

    /**
     * 游客唯一ID，初次生成，session结束之前一直保存
     */
    private String guestUniqueID;

    public String getGuestUniqueID() {
        // An empty cached id is recomputed, so an empty result from DeviceUtils is retried on the
        // next call rather than kept.
        if (TextUtils.isEmpty(guestUniqueID)) {
            guestUniqueID = DeviceUtils.getUniqueIdForGuestUser(LifeUtil.getApp());
        }
        return guestUniqueID;
    }

    /**
     * 当前 session 最后一次保存的区域信息
     */
    private XDGRegionInfo curSessionRegionInfo;


    public void setCurrentRegionInfo(XDGRegionInfo curSessionRegionInfo) {
        this.curSessionRegionInfo = curSessionRegionInfo;
    }

    public XDGRegionInfo getCurSessionRegionInfo() {
        return curSessionRegionInfo;
    }
}
