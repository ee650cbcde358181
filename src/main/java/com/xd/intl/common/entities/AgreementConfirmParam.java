package com.xd.intl.common.entities;

/**
 * The body that tells the backend which agreement version this device accepted.
 */
public class AgreementConfirmParam {
    public String clientId;
    public String deviceCode;
    public String agreementRegion;
    public String agreementVersion;

    /**
     * If sent through GsonConverterFactory, these field names become the JSON keys, so renaming
     * one changes the request.
     */
    public AgreementConfirmParam(String clientId, String deviceCode, String agreementRegion, String agreementVersion) {
        this.clientId = clientId;
        this.deviceCode = deviceCode;
        this.agreementRegion = agreementRegion;
        this.agreementVersion = agreementVersion;
    }
}
