// Stand-in for the maker's anti-addiction SDK: a recorded payment and the month's total (in fen).
package com.tapsdk.antiaddiction.entities.response;

public class SubmitPayResult {
    public long amount;
    public long monthAmount;

    @Override
    public String toString() {
        return "SubmitPayResult{amount=" + amount + ", monthAmount=" + monthAmount + "}";
    }
}
