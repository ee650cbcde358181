package com.xd.intl.common.bean;

import java.io.Serializable;

/**
 * Where the player is: from the IP lookup ("ip") or from the device's locale ("local").
 */
public class XDGRegionInfo implements Serializable {
    public String countryCode;
    public String city;
    public String timeZone;
    /**
     * Either "ip" or "local"; LocationUtil sets "local" and leaves city null.
     */
    public String locationInfoType;
}
