// Stand-in for the maker's anti-addiction SDK: whether a payment of a given amount is allowed.
package com.tapsdk.antiaddiction.entities.response;

public class CheckPayResult {
    public boolean status;
    public String title;
    public String description;

    @Override
    public String toString() {
        return "CheckPayResult{status=" + status + ", title=" + title + ", description=" + description + "}";
    }
}
