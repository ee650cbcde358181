/*
 * Shows a full-screen camera preview, decodes QR codes from preview frames with ZXing, and hands
 * the text to a caller that polls static state. startScan sets the static flags before launching
 * the activity, and endScan stores a result once per scan. pollResult takes that result and clears
 * it. The camera opens only when both the surface and the camera permission exist, whichever comes
 * last. A decoded frame ends the scan and finishes the activity, and every exit goes through
 * finish, so a scan that ends any other way leaves "" as its result.
 */
package xd.sce.game;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.app.ActivityCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Camera screen the engine opens to scan a QR code. The engine polls {@link #pollResult()}: it gives
 * the decoded text once, or "" once when the scan ended without one (back, cancel, no camera or
 * permission), and null while the scan is running or after the answer was taken.
 */
public class QRCodeScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "QRCodeScanner";
    /**
     * Request code matched in onRequestPermissionsResult, so results of other permission requests
     * are ignored.
     */
    private static final int REQUEST_CAMERA = 1;

    /**
     * True from startScan until the first endScan; while it is true, endScan may still store a
     * result.
     */
    private static boolean scanning;
    private static String result;
    /**
     * The live instance, kept so that cancelScan, called off the UI thread, can finish it.
     */
    private static QRCodeScannerActivity current;

    /**
     * One reader reused for every frame; it is reset after each decode attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private SurfaceHolder holder;
    private Camera camera;
    /**
     * Read once when the camera opens; each preview byte array is read with these dimensions.
     */
    private Camera.Size previewSize;

    /**
     * The flags are set before startActivity so that onCreate sees scanning as true. The method
     * returns false, with "" already stored, when no activity resolves the intent.
     */
    public static boolean startScan(Activity activity) {
        synchronized (QRCodeScannerActivity.class) {
            scanning = true;
            result = null;
        }
        try {
            activity.startActivity(new Intent(activity, QRCodeScannerActivity.class));
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "startScan", e);
            endScan("");
            return false;
        }
    }

    /**
     * Take-once: a second call right after a result returns null, as does any call while the scan
     * runs.
     */
    public static synchronized String pollResult() {
        String text = result;
        result = null;
        return text;
    }

    /**
     * The result is stored before the activity is touched, so a cancel that arrives before
     * onCreate still ends the scan, and onCreate then finishes at once because scanning is false.
     * finish is posted to the UI thread.
     */
    public static void cancelScan() {
        endScan("");
        final QRCodeScannerActivity activity = current;
        if (activity != null) {
            activity.runOnUiThread(activity::finish);
        }
    }

    /**
     * Only the first call per scan counts. For example, a decode of "abc" calls endScan("abc") and
     * then finish calls endScan(""), which is ignored, so pollResult returns "abc".
     */
    private static synchronized void endScan(String text) {
        if (scanning) {
            scanning = false;
            result = text;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An instance created after the scan already ended, for example through a cancel or
        // recreation, closes without opening the camera.
        if (!scanning) {
            finish();
            return;
        }
        current = this;
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(this);
        setContentView(preview);
        // Without the permission, surfaceCreated's openCamera returns early, and the camera opens
        // only from the permission callback.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CAMERA) return;
        // An empty grantResults array, as when the request is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.holder = null;
        releaseCamera();
    }

    private void openCamera() {
        // Both surfaceCreated and a permission grant call this in either order; the guard opens
        // the camera once, and only when both are ready.
        if (camera != null || holder == null
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            return;
        try {
            camera = Camera.open();
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // no back camera (open gives null), or it is in use
            Log.e(TAG, "openCamera", e);
            // finish stores "", so the poller learns that the scan ended.
            finish();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before stopping and releasing, so no frame reaches
            // onPreviewFrame for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that arrive after finish but before the camera is released are dropped.
        if (isFinishing()) return;
        // Reads the luminance plane of the whole frame, without crop or mirroring; the default
        // NV21 preview format starts with width*height Y bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        try {
            endScan(reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
            finish();
        } catch (ReaderException e) {
            // no QR code in this frame
        } finally {
            // Resets the reader after every attempt, whether it found a code or not.
            reader.reset();
        }
    }

    @Override
    public void finish() {
        // back, cancel, a denied permission or no camera: the scan ends without a result
        endScan("");
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // The guard keeps a newer instance from being cleared if an older one is destroyed after
        // it.
        releaseCamera();
        if (current == this) current = null;
        super.onDestroy();
    }
}
