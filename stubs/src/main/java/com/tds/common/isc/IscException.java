// Stand-in for the maker's inter-module registry (com.tds.common.isc): a checked failure of a
// lookup or a call (unknown service or method, no matching arguments, the method threw).
package com.tds.common.isc;

public class IscException extends Exception {
    public IscException(String message) {
        super(message);
    }

    public IscException(String message, Throwable cause) {
        super(message, cause);
    }
}
