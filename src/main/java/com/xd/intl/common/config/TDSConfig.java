package com.xd.intl.common.config;

import com.xd.intl.common.entities.AgreementConfig;

import java.io.Serializable;
import java.util.List;

/**
 * The game's settings the backend hands out at init; they override the local config file.
 */
public class TDSConfig implements Serializable {
    /**
     * No field has a SerializedName, so each field name must match its JSON key in the reply.
     */
    public String appId;
    public String region;
    public String reportUrl;
    public String logoutUrl;
    public String webPayUrl;
    public List<String> bindEntryList;
    public List<BindEntriesConfig> bindEntriesConfig;
    public AgreementConfig agreementConfig;

    /**
     * Whether a login entry may be bound or unbound in the account screen (1 = yes).
     */
    public static class BindEntriesConfig implements Serializable {
        public String entryName;
        /**
         * 1 means yes; canBind and canUnBind are set independently.
         */
        public int canBind;
        public int canUnBind;
    }
}
