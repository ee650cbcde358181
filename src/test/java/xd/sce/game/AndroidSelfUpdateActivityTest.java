/*
 * Tests the self-update screen end to end against a local HTTPS server. Before the class runs,
 * aapt builds a minimal package with versionCode 3 and keytool makes a self-signed certificate for
 * 127.0.0.1. Each test loads that certificate into a TLS context and serves every path from it:
 * /files/game.apk gets the package, and any other path gets a page whose sce-download-url meta tag
 * points to the package. The same context becomes the default HttpsURLConnection factory, so the
 * client accepts the certificate. Tests open the screen with URL and minimum-version extras, click
 * its button, and read its message view by child position.
 */
package xd.sce.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xd.sce.box.R;

/** Drives the update screen against a download page served over HTTPS from 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AndroidSelfUpdateActivityTest {
    @ClassRule public static TemporaryFolder folder = new TemporaryFolder();
    private HttpsServer server;
    private SSLSocketFactory defaultFactory;
    /**
     * Built once, then served by the server and compared with the downloaded file in each test.
     */
    private static byte[] apk;

    /** A package of this app with version code 3, built by aapt as the release build would be. */
    private static byte[] buildApk() throws Exception {
        File manifest = folder.newFile("AndroidManifest.xml"), out = new File(folder.getRoot(), "game.apk");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"xd.sce.box\" android:versionCode=\"3\" />").getBytes(StandardCharsets.UTF_8));
        // Needs aapt and the framework-res.apk at this path on the machine. run() fails the test
        // if the tool exits with a nonzero status.
        run("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath());
        return Files.readAllBytes(out.toPath());
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).inheritIO().start();
        // The joined command line is the failure message, so a failing tool is named in the
        // report.
        assertEquals(String.join(" ", command), 0, process.waitFor());
    }

    @BeforeClass
    public static void makePackageAndCertificate() throws Exception {
        apk = buildApk();
        run(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keystore", keys().getPath(), "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", "server", "-keyalg", "RSA", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1");
    }

    /** The TLS classes are set up inside the Robolectric sandbox, so the server starts per test. */
    @Before
    public void startServer() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys())) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust store is the same keystore, so the client trusts exactly this self-signed
        // certificate.
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // The previous default factory is saved here so stopServer can restore it for later tests.
        defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/files/game.apk") ? apk
                    : "<html><head><meta name=\"sce-download-url\" content=\"files/game.apk\"></head></html>"
                            .getBytes(StandardCharsets.UTF_8);
            // The body length is sent up front, so the response has a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private static File keys() {
        return new File(folder.getRoot(), "keys.p12");
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    /** The intent SCEGameLauncher.showAndroidSelfUpdate builds. */
    private AndroidSelfUpdateActivity open(String url, int minimumVersion) {
        return Robolectric.buildActivity(AndroidSelfUpdateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AndroidSelfUpdateActivity.class)
                        .putExtra("sce.self_update.web_url", url)
                        .putExtra("sce.self_update.minimum_version", minimumVersion)).setup().get();
    }

    /**
     * Depends on the screen's layout: the content view's first child is a ViewGroup whose child 1
     * is the message and child 3 is the main button.
     */
    private static View child(AndroidSelfUpdateActivity activity, int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    private static String message(AndroidSelfUpdateActivity activity) {
        return ((TextView) child(activity, 1)).getText().toString();
    }

    /** Clicks the main button and idles the main looper until the screen shows text. */
    private static void clickAndAwait(AndroidSelfUpdateActivity activity, String text) throws Exception {
        child(activity, 3).performClick();
        // Polls every 20 ms for up to 20 seconds. Each pass idles the main looper, so work posted
        // back to it can update the message.
        for (long end = System.currentTimeMillis() + 20_000; !message(activity).startsWith(text)
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The current message is the failure text, so a timeout shows what the screen displayed
        // instead.
        assertTrue(message(activity), message(activity).startsWith(text));
    }

    private String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/update";
    }

    @Test
    public void downloadsChecksAndInstallsTheUpdate() throws Exception {
        AndroidSelfUpdateActivity activity = open(url(), 2);
        assertTrue(AndroidSelfUpdateActivity.isAvailable(activity));
        assertEquals(activity.getString(R.string.sce_self_update_description), message(activity));
        // shown records every message the view displays, because passing texts such as the 100%
        // download line may be replaced before clickAndAwait looks.
        List<String> shown = new ArrayList<>();
        ((TextView) child(activity, 1)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });

        // The confirm text is formatted with 3, the versionCode built into the served package.
        clickAndAwait(activity, activity.getString(R.string.sce_self_update_confirm, 3));
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.sce_self_update_downloading, 100)));
        // The download must be stored byte for byte in the cache at self_update/update.apk.
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getCacheDir(), "self_update/update.apk").toPath()));

        // Install asks for the permission first; once granted the installer gets the package.
        child(activity, 3).performClick();
        // The second click first opens the settings screen for installing unknown apps. After the
        // package manager shadow allows installs and RESULT_OK comes back, the screen starts the
        // installer.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);

        Intent install = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The installer receives a content URI under the app's selfupdate authority, with the read
        // grant flag set so it can open the file.
        assertEquals("content://xd.sce.box.selfupdate/self_update/update.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(activity.getString(R.string.sce_self_update_installing), message(activity));
    }

    @Test
    public void refusesAPackageOlderThanTheMinimumVersion() throws Exception {
        // A minimum of 5 is above the package's 3, so the old-package message is formatted with 3
        // and 5 and the button offers a retry.
        AndroidSelfUpdateActivity activity = open(url(), 5);
        clickAndAwait(activity, activity.getString(R.string.sce_self_update_old_package, 3, 5));
        assertEquals(activity.getString(R.string.sce_self_update_retry), ((Button) child(activity, 3)).getText().toString());
    }

    @Test
    public void anEmptyUrlIsReported() {
        // An empty URL is reported without any click, and the main button is hidden.
        AndroidSelfUpdateActivity activity = open("", 1);
        assertEquals(activity.getString(R.string.sce_self_update_empty_url), message(activity));
        assertEquals(View.GONE, child(activity, 3).getVisibility());
    }
}
