// Engine stand-in (see SCEEngine): the engine's uninstall and size queries behind
// SCEUninstallService. Each game lives in a folder named by its id under the service's
// getFileDirAbs(); the answers come back through the service's onProgress, onResult and onGameSize.
package sce.engine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "sdk.taptap.embed.SCEUninstallService", isInAndroidSdk = false)
public class ShadowSCEUninstallService extends ShadowService {
    @RealObject
    private Object service;

    private File gameDir(String id) {
        return new File((String) ReflectionHelpers.callInstanceMethod(service, "getFileDirAbs"), id);
    }

    @Implementation
    protected void uninstall(String id) {
        File dir = gameDir(id);
        if (id.isEmpty() || !dir.isDirectory()) {
            result(id, false, "game not found");
            return;
        }
        List<File> files = new ArrayList<>();
        collect(dir, files);
        for (int i = 0; i < files.size(); i++) {
            if (!files.get(i).delete()) {
                result(id, false, "cannot delete " + files.get(i));
                return;
            }
            ReflectionHelpers.callInstanceMethod(service, "onProgress", ClassParameter.from(String.class, id),
                    ClassParameter.from(int.class, i + 1), ClassParameter.from(int.class, files.size()));
        }
        result(id, true, "");
    }

    @Implementation
    protected void queryGameSize(String idsJson) throws JSONException {
        JSONArray ids = new JSONArray(idsJson);
        JSONObject sizes = new JSONObject();
        for (int i = 0; i < ids.length(); i++) sizes.put(ids.getString(i), size(gameDir(ids.getString(i))));
        gameSize(sizes);
    }

    @Implementation
    protected void queryAllGameSize() throws JSONException {
        JSONObject sizes = new JSONObject();
        File[] games = gameDir("").listFiles(File::isDirectory);
        if (games != null) for (File game : games) sizes.put(game.getName(), size(game));
        gameSize(sizes);
    }

    // Files first, each folder after its content, so the folders are empty when deleted.
    private static void collect(File file, List<File> into) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) collect(child, into);
        into.add(file);
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) return file.length();
        long total = 0;
        for (File child : children) total += size(child);
        return total;
    }

    private void result(String id, boolean success, String reason) {
        ReflectionHelpers.callInstanceMethod(service, "onResult", ClassParameter.from(String.class, id),
                ClassParameter.from(boolean.class, success), ClassParameter.from(String.class, reason));
    }

    private void gameSize(JSONObject sizes) {
        ReflectionHelpers.callInstanceMethod(service, "onGameSize", ClassParameter.from(String.class, sizes.toString()));
    }
}
