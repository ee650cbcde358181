/*
 * Region and version of a confirmed agreement, with a toString listing both.
 */
package com.xd.intl.common.entities;

public class AgreementConfirmResult {
    public String agreementRegion;
    public String agreementVersion;

    @Override
    public String toString() {
        return "AgreementConfirmResult{agreementRegion='" + agreementRegion + "', agreementVersion='" + agreementVersion + "'}";
    }
}
