// Stand-in for the maker's TDSUser: a user of LeanCloud (the cn.leancloud stand-ins), whose
// current user is kept by LCUser.
package com.tapsdk.bootstrap.account;

import cn.leancloud.LCUser;

public class TDSUser extends LCUser {

    public static TDSUser getCurrentUser() {
        return LCUser.getCurrentUser(TDSUser.class);
    }
}
