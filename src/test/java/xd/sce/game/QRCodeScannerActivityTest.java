/*
 * Tests the QR scanner screen. startScreen starts a scan from a plain activity the way a game
 * would, then builds the activity it started. Tests feed preview frames through Robolectric's
 * camera shadow, or cancel the scan and deny the camera permission. Results come back through the
 * static pollResult: once it yields the decoded text, and once it yields an empty string for a
 * scan that ended without a result. After that it returns null.
 */
package xd.sce.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QRCodeScannerActivityTest {

    /** Starts a scan as SCEGameLauncher.startQRCodeScan does and opens the screen it asked for. */
    private ActivityController<QRCodeScannerActivity> startScreen() {
        Activity game = Robolectric.setupActivity(Activity.class);
        assertTrue(QRCodeScannerActivity.startScan(game));
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(QRCodeScannerActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(QRCodeScannerActivity.class, started).setup();
    }

    /** An NV21 preview frame of 640x480 (the camera's preview size) holding the text as a QR code. */
    private static byte[] frame(String text) throws Exception {
        // NV21 holds a full Y plane followed by half as many interleaved chroma bytes: 640 * 480 *
        // 3 / 2 = 460800. Filling every byte with 255 makes the Y plane white.
        byte[] data = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(data, (byte) 255);
        if (text != null) {
            // Only the Y plane, the first 640 * 480 bytes, is written, with dark QR modules set to
            // 0 on the white field.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 640, 480);
            for (int y = 0; y < 480; y++)
                for (int x = 0; x < 640; x++)
                    if (code.get(x, y)) data[y * 640 + x] = 0;
        }
        return data;
    }

    @Test
    public void scanDecodesAPreviewFrameAndHandsItsTextOnOnce() throws Exception {
        // The permission is granted up front, so the screen opens the camera without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<QRCodeScannerActivity> controller = startScreen();
        QRCodeScannerActivity screen = controller.get();
        SurfaceView preview = (SurfaceView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The test calls surfaceCreated on every callback the screen registered. After that, the
        // camera must be previewing on this holder.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        Camera camera = ReflectionHelpers.getField(screen, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(holder, shadowOf(camera).getPreviewDisplay());

        // A blank frame gives no result. The QR frame gives its text once and finishes the screen,
        // and after destroy the camera is released and nothing remains to poll.
        shadowOf(camera).invokePreviewCallback(frame(null));
        assertNull(QRCodeScannerActivity.pollResult());
        shadowOf(camera).invokePreviewCallback(frame("sce://join?room=42"));
        assertEquals("sce://join?room=42", QRCodeScannerActivity.pollResult());
        assertTrue(screen.isFinishing());
        controller.destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(QRCodeScannerActivity.pollResult());
    }

    @Test
    public void cancelAndDeniedPermissionEndTheScanWithoutAResult() {
        QRCodeScannerActivity screen = startScreen().get();
        // Without the permission granted, opening the screen requests CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        QRCodeScannerActivity.cancelScan();
        assertTrue(screen.isFinishing());
        // Cancelling yields an empty string once, then null.
        assertEquals("", QRCodeScannerActivity.pollResult());
        assertNull(QRCodeScannerActivity.pollResult());

        screen = startScreen().get();
        // When the permission is denied, the screen finishes without opening a camera and leaves
        // an empty result.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(screen.isFinishing());
        assertNull(ReflectionHelpers.getField(screen, "camera"));
        assertEquals("", QRCodeScannerActivity.pollResult());
    }
}
