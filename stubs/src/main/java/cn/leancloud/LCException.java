// Stand-in for LeanCloud's LCException (cn.leancloud:storage-core, the maker's, not fetched): the
// error of a call that the LeanCloud cloud (LeanCloudStore) refuses.
package cn.leancloud;

public class LCException extends Exception {

    public LCException(String message) {
        super(message);
    }
}
