/*
 * Works out how far content must keep from each screen edge (left, top, right, bottom, in pixels)
 * for an activity, based on display cutouts. On API 28 and above the values come straight from the
 * window's DisplayCutout safe insets. On API 26 and 27 a vendor-specific IDevice is picked once
 * through the singleton, asked for a notch height, and that height is placed on the edge the
 * current display rotation selects. The vendor lookups reach into system properties, resources and
 * vendor classes through reflection and return 0 whenever a lookup fails. Below API 26 every value
 * is 0.
 */
package sce.commonfunction;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Surface;
import android.view.Window;
import android.view.WindowInsets;

import java.lang.reflect.Method;

/**
 * 此类提供了Api，由此来获取不同设备的底部虚拟按键高度、刘海高度。
 */
public class DeviceTools {

    /**
     * Unused: errors are printed with printStackTrace.
     */
    private static final String TAG = "DeviceTools";

    /** Android 8.0 */
    private static final int VERSION_O = 26;
    /** Android 9.0 */
    private static final int VERSION_P = 28;

    /**
     * Read once when the class loads and used to choose between the vendor path and the
     * DisplayCutout path.
     */
    private static final int CURRENT_SDK = android.os.Build.VERSION.SDK_INT;

    /**
     * Created lazily by getInstance; its only job is to hold the IDevice chosen in getDevice.
     */
    private static DeviceTools deviceTools;

    /**
     * Chosen on the first getDevice call and then reused for the life of the instance.
     */
    private IDevice mDevice;

    /**
     * -1 means not yet queried; any other value, including 0, is kept for the life of the process
     * and never looked up again.
     */
    private static int mNotchHeight = -1;

    /**
     * 获得实例
     * @return DeviceTools instance
     */
    public static DeviceTools getInstance() {
        if (deviceTools == null) {
            synchronized (DeviceTools.class) {
                if (deviceTools == null) {
                    deviceTools = new DeviceTools();
                }
            }
        }
        return deviceTools;
    }

    /**
     * 获取四边安全区域长度
     *
     * @param activity
     * @param flipAxis   未使用
     * @return 左，上，右，下 四边安全区域长度
     */
    public static int[] getSafeInsets(Activity activity, int flipAxis) {

        // The array order is left, top, right, bottom.
        int[] safe = {0, 0, 0, 0};    // 左，上，右，下 四边安全区域长度

        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();

        // API 26 and 27 use vendor notch lookups. Anything below 26 falls through and returns all
        // zeros.
        if (CURRENT_SDK >= VERSION_O && CURRENT_SDK < VERSION_P) {
            int notchHeight = getNotchHeight(activity.getWindow());
            // Example: a notch height of 80 with ROTATION_0 gives {0,80,0,0}, ROTATION_90 gives
            // {80,0,0,0}, ROTATION_180 gives {0,0,0,80} and ROTATION_270 gives {0,0,80,0}.
            switch (rotation) {
                case Surface.ROTATION_90:
                    safe[0] = notchHeight;
                    break;
                case Surface.ROTATION_0:
                    safe[1] = notchHeight;
                    break;
                case Surface.ROTATION_180:
                    safe[3] = notchHeight;
                    break;
                case Surface.ROTATION_270:
                    safe[2] = notchHeight;
                    break;
                default:
                    break;
            }
        } else if (CURRENT_SDK >= VERSION_P) {
            // Calls the private Window overload, which reads the cutout; the rotation found above
            // is not needed here because the safe insets are already relative to the current
            // rotation.
            Rect rect = getSafeInsets(activity.getWindow());
            safe[0] = rect.left;
            safe[1] = rect.top;
            safe[2] = rect.right;
            safe[3] = rect.bottom;
        }
        return safe;
    }

    /**
     * Android P以下适配 获取刘海高度方式
     */
    private static int getNotchHeight(Window window) {
        // The first window passed in decides the cached height; later calls return it without
        // asking the device again.
        if (mNotchHeight == -1) {
            IDevice dv = DeviceTools.getInstance().getDevice();
            mNotchHeight = dv.getNotchHeight(window.getContext());
        }
        return mNotchHeight;
    }

    /**
     * Android P以上安全区域
     */
    private static Rect getSafeInsets(Window window) {
        // getRootWindowInsets returns null until the decor view is attached, so calling this too
        // early gives all zeros.
        WindowInsets rootWindowInsets = window.getDecorView().getRootWindowInsets();
        if (rootWindowInsets == null) {
            return new Rect(0,0,0,0);
        }
        DisplayCutout cutout = rootWindowInsets.getDisplayCutout();
        // A window with no cutout yields zero insets on every edge.
        if (cutout == null || cutout.getBoundingRects() == null) {
            return new Rect(0,0,0,0);
        }
        Rect rect = new Rect(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(), cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
        return rect;
    }

    /**
     * 构建DeviceTools
     */
    private DeviceTools() { }

    /**
     * 获取设备的实例
     * @return
     */
    private IDevice getDevice() {
        if (mDevice != null) {
            return mDevice;
        }

        // The first matching check wins, so the order of these tests decides which class is used
        // when more than one would match; anything unmatched gets CommonDevice.
        if (HuaWeiDevice.checkDevice()) {
            mDevice = new HuaWeiDevice();
        } else if (MiuiDevice.checkDevice()) {
            mDevice = new MiuiDevice();
        } else if (OppoDevice.checkDevice()) {
            mDevice = new OppoDevice();
        } else if (SamsungDevice.checkDevice()) {
            mDevice = new SamsungDevice();
        } else if (VivoDevice.checkDevice()) {
            mDevice = new VivoDevice();
        } else {
            mDevice = new CommonDevice();
        }
        return mDevice;
    }

    /**
     * Implementations return a notch height in pixels, using 0 when there is no notch or the
     * lookup fails.
     */
    private interface IDevice {
        int getNotchHeight(Context context);
    }

    private static class CommonDevice implements IDevice {

        /**
         * 根据key获取系统属性
         * @param key : 需要获取的属性
         * @return
         */
        protected static String getSystemProperty(String key){
            // Returns "" when the reflective call fails, the trimmed value otherwise, and null if
            // the call itself returns null; the callers' TextUtils.isEmpty checks treat all three
            // the same.
            String getProp = "";
            try {
                Class<?> cls = Class.forName("android.os.SystemProperties");
                Method m = cls.getMethod("get",String.class);
                // The receiver passed to invoke is ignored because get is a static method.
                getProp = (String) m.invoke(cls, key);
                if (getProp != null) {
                    getProp = getProp.trim();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return getProp;
        }

        /**
         * 获取状态栏高度
         * @param context
         * @return
         */
        protected int getStatusBarHeight(Context context) {
            int statusBarHeight = 0;

            Resources res = context.getResources();
            // getIdentifier returns 0 when the resource does not exist, which leaves the height at
            // 0.
            int id = res.getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0) {
                statusBarHeight = res.getDimensionPixelSize(id);
            }

            if (statusBarHeight < 0) {
                try {
                    // This reflective fallback and the 25 dp fallback below run only for a
                    // negative height.
                    Class<?> c = Class.forName("com.android.internal.R$dimen");
                    Object obj = c.newInstance();
                    int height = Integer.parseInt(c.getField("status_bar_height").get(obj).toString());
                    statusBarHeight = context.getResources().getDimensionPixelSize(height);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (statusBarHeight < 0) {
                // Example: at density 3.0 this gives 25 × 3.0 + 0.5 = 75.5, which truncates to 75
                // pixels.
                statusBarHeight = dip2px(context, 25);
            }
            return statusBarHeight;
        }


        /**
         * @param context
         * @param dipValue
         * @return
         */
        protected int dip2px(Context context, float dipValue) {
            final float scale = context.getResources().getDisplayMetrics().density;
            // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 10 dp at density
            // 2.75 gives 27.5 + 0.5 = 28.0, so 28.
            return (int) (dipValue * scale + 0.5f);
        }

        @Override
        public int getNotchHeight(Context context) {
            // The fallback device reports no notch, so on API 26 and 27 the safe area is all zeros
            // for unmatched devices.
            return 0;
        }
    }

    /**
     * huawei平台
     */
    private static class HuaWeiDevice extends CommonDevice {
        /**
         * 判断是否是华为平台
         *
         * @return
         */
        public static boolean checkDevice() {
            String manufacturer = Build.MANUFACTURER;
            // The match is case-sensitive and accepts the text anywhere in Build.MANUFACTURER.
            if (!TextUtils.isEmpty(manufacturer)
                    && manufacturer.contains("HUAWEI")) {
                return true;
            }
            return false;
        }

        @Override
        public int getNotchHeight(Context context) {
            // Starting from {0, 0} makes a missing class, a false hasNotchInScreen or any
            // reflection error return 0.
            int[] ret = new int[]{0, 0};
            try {
                ClassLoader cl = context.getClassLoader();
                Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
                Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
                // Static methods are invoked with the class as the ignored receiver, and the
                // Boolean result is unboxed, so a null return would throw and also end up as 0.
                boolean hasNotchInScreen = (boolean) get.invoke(HwNotchSizeUtil);
                if (hasNotchInScreen) {
                    Method get2 = HwNotchSizeUtil.getMethod("getNotchSize");
                    ret = (int[]) get2.invoke(HwNotchSizeUtil);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            //ret的值为大小为2的数组，ret = int[] {width(刘海宽度),height(刘海高度)}
            return ret[1];
        }
    }


    private static class MiuiDevice extends CommonDevice {
        /**
         * 判断是否是xiaomi平台
         *
         * @return
         */
        public static boolean checkDevice() {
            // Detection depends only on the property being non-empty; its value is not checked.
            String version = getSystemProperty("ro.miui.ui.version.name");
            if (TextUtils.isEmpty(version)) {
                return false;
            }
            return true;
        }

        @Override
        public int getNotchHeight(Context context) {
            int resourceId = 0;
            int result = 0;

            // The property must be exactly "1"; only then is the platform dimen notch_height read,
            // and a missing resource leaves 0.
            if ("1".equals(getSystemProperty("ro.miui.notch"))) {
                resourceId = context.getResources().getIdentifier("notch_height", "dimen", "android");
                if (resourceId > 0) {
                    result = context.getResources().getDimensionPixelSize(resourceId);
                }
            }
            return result;
        }
    }

    private static class OppoDevice extends CommonDevice {
        /**
         * 判断是否是oppo平台
         *
         * @return
         */
        public static boolean checkDevice() {
            // Unlike HuaWeiDevice, this needs an exact, case-insensitive match on the whole
            // manufacturer string.
            return "oppo".equalsIgnoreCase(Build.MANUFACTURER);
        }

        @Override
        public int getNotchHeight(Context context) {
            int result = 0;

            // 判断是否有刘海屏
            if (context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism")) {
                // When the system feature is present, the notch is taken to be as tall as the
                // status bar.
                result = getStatusBarHeight(context);
            }

            return result;
        }
    }

    private static class SamsungDevice extends CommonDevice {

        public static boolean checkDevice() {
            return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
        }

        /**
         * 三星刘海屏判断：系统配置了config_mainBuiltInDisplayCutout时，返回状态栏高度
         *
         * @return
         */

        @Override
        public int getNotchHeight(Context context){
            boolean hasDisplayCutOut = false;
            try {
                Resources res = context.getResources();
                String cutoutResourceId = "config_mainBuiltInDisplayCutout";
                String packageName = "android";
                // A missing resource id or an empty string means no cutout is configured, so the
                // result stays 0.
                int resourceId = res.getIdentifier(cutoutResourceId, "string", packageName);
                String spec = null;

                if (resourceId > 0) {
                    spec = res.getString(resourceId);
                }

                if (spec != null && !TextUtils.isEmpty(spec)) {
                    hasDisplayCutOut = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            int result = 0;
            if (hasDisplayCutOut) {
                result = getStatusBarHeight(context);
            }

            return result;
        }
    }

    private static class VivoDevice extends CommonDevice {

        public static boolean checkDevice(){
            // Like MiuiDevice, detection only checks that the property is non-empty.
            String version = getSystemProperty("ro.vivo.os.name");
            if (TextUtils.isEmpty(version)) {
                return false;
            }
            return true;
        }

        @Override
        public int getNotchHeight(Context context){
            boolean isFtFeatureSupport = false;
            try {
                ClassLoader classLoader = context.getClassLoader();
                Class ftFeature = classLoader.loadClass("android.util.FtFeature");

                Method method = ftFeature.getMethod("isFeatureSupport", int.class);
                // The feature flag is passed as given; any reflection failure leaves
                // isFtFeatureSupport false, so the result is 0.
                isFtFeatureSupport = (boolean)method.invoke(ftFeature, 0x00000020);
            } catch (Exception e) {
                e.printStackTrace();
            }

            int result = 0;
            if (isFtFeatureSupport) {
                // When the feature is reported, the notch height is taken to be the status bar
                // height, as in OppoDevice and SamsungDevice.
                result = getStatusBarHeight(context);
            }

            return result;
        }
    }


}
