// Stand-in for the maker's TDSUser: the LeanCloud user of the served cn.leancloud:storage-core,
// whose current user is kept by LeanCloud itself.
package com.tapsdk.bootstrap.account;

import cn.leancloud.LCUser;

public class TDSUser extends LCUser {

    public static TDSUser getCurrentUser() {
        return LCUser.getCurrentUser(TDSUser.class);
    }
}
