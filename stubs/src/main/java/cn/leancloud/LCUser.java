// Stand-in for LeanCloud's LCUser (cn.leancloud:storage-core, the maker's, not fetched): a user of
// the LeanCloud cloud (LeanCloudStore). A user made from a session token becomes the current user,
// kept in memory until logOut; binding auth data writes it to the cloud with the user's session.
package cn.leancloud;

import com.xd.intl.stub.backend.LeanCloudStore;

import io.reactivex.Observable;

import java.util.Map;

public class LCUser extends LCObject {
    private static volatile LCUser currentUser;
    String sessionToken;

    public static <T extends LCUser> T getCurrentUser(Class<T> clazz) {
        LCUser user = currentUser;
        return clazz.isInstance(user) ? clazz.cast(user) : null;
    }

    public static <T extends LCUser> T createWithSessionToken(Class<T> clazz, String objectId, String sessionToken)
            throws ReflectiveOperationException {
        T user = clazz.getDeclaredConstructor().newInstance();
        user.objectId = objectId;
        user.sessionToken = sessionToken;
        currentUser = user;
        return user;
    }

    public static void logOut() {
        currentUser = null;
    }

    static String currentSessionToken() {
        LCUser user = currentUser;
        return user == null ? null : user.sessionToken;
    }

    public Observable<LCUser> associateWithAuthData(Map<String, Object> authData, String platform) {
        return Observable.fromCallable(() -> {
            LeanCloudStore.associate(objectId, sessionToken, platform, authData);
            return this;
        });
    }
}
