// Stand-in for LeanCloud's LCObject (cn.leancloud:storage-core, the maker's, not fetched): an
// object of the LeanCloud cloud, here the in-process LeanCloudStore. A fetch asks it with the
// current user's session token, as LeanCloud's client does, and keeps the answer as server data.
package cn.leancloud;

import com.xd.intl.stub.backend.LeanCloudStore;

import io.reactivex.Observable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LCObject {
    String objectId;
    final Map<String, Object> serverData = new ConcurrentHashMap<>();

    public String getObjectId() {
        return objectId;
    }

    public Map<String, Object> getServerData() {
        return serverData;
    }

    public Observable<LCObject> fetchInBackground() {
        return Observable.fromCallable(() -> {
            Map<String, Object> data = LeanCloudStore.fetch(objectId, LCUser.currentSessionToken());
            serverData.clear();
            serverData.putAll(data);
            return this;
        });
    }
}
