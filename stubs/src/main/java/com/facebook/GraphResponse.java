// Stand-in for the Facebook SDK: the answer of a Graph request.
package com.facebook;

public class GraphResponse {
    private final String rawResponse;

    GraphResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    @Override
    public String toString() {
        return "{Response: " + rawResponse + "}";
    }
}
