/*
 * Collects device, OS, package and locale details as strings, and builds a stable guest id.
 * getUniqueIdForGuestUser tries sources in order: Android ID, advertising id, a UUID built from
 * serial and MAC hashes, then a random UUID cached in a private file. Each later source is used
 * only when all earlier ones returned empty. Screen resolution and CPU ABI are cached in static
 * fields after their first successful computation. Most other getters read Build or the system
 * services on each call and log failures instead of throwing.
 */
package com.xd.intl.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceUtils {

    /**
     * Cache for getCPUAbi. It stays empty until the first call and holds one of four normalized
     * names afterwards.
     */
    private static String cpuAbi = "";

    private static final String DEVICE_FILE_NAME = "GUID"; // 生成的文件名
    private static final String CACHE_DEVICE_ID_DIR = ".tds_GUIDHelper";
    /**
     * Cache for getScreenResolution. Both values being zero means the resolution has not been
     * computed yet.
     */
    private static int _width = 0;
    private static int _height = 0;

    @SuppressWarnings("deprecation")
    public static String getScreenResolution(Context context) {
        // The resolution is measured only once per process, so later rotation or display changes
        // are not reflected. The longer side always comes first; for example, a 1080x2340 portrait
        // screen gives "2340_1080".
        if (_width == 0 && _height == 0) {
            // 屏幕宽（像素，如：480px）
            // 屏幕高（像素，如：800px）
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            int width = dm.widthPixels;
            int height = dm.heightPixels;
            if (width > height) {
                _width = width;
                _height = height;
            } else {
                _width = height;
                _height = width;
            }
        }
        return _width + "_" + _height;
    }

    /**
     * This works the same way as getScreenResolution, but it measures again on every call. It
     * returns {longer side, shorter side}.
     */
    public static int[] getScreenSize(Context context) {
        int[] size = new int[2];
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        if (width > height) {
            size[0] = width;
            size[1] = height;
        } else {
            size[0] = height;
            size[1] = width;
        }
        return size;
    }

    public static String getCPUAbi() {
        // The first line of getprop output is mapped to one of four names. x86 is tested first, so
        // "x86_64" also becomes "x86". Any output that matches none of the names becomes
        // "armeabi".
        if (TextUtils.isEmpty(cpuAbi)) {
            Process process = null;
            try {
                process = Runtime.getRuntime().exec("getprop ro.product.cpu.abi");
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                cpuAbi = bufferedReader.readLine();
                if (cpuAbi.contains("x86")) {
                    cpuAbi = "x86";
                } else if (cpuAbi.contains("armeabi-v7a")) {
                    cpuAbi = "armeabi-v7a";
                } else if (cpuAbi.contains("arm64-v8a")) {
                    cpuAbi = "arm64-v8a";
                } else {
                    cpuAbi = "armeabi";
                }
            } catch (Exception e) {
                cpuAbi = "armeabi";
            } finally {
                // Destroying the process also closes its streams.
                if (process != null) {
                    process.destroy();
                }
            }
        }
        return cpuAbi;
    }

    /**
     * This returns the raw build constant, unlike getCPUAbi, which queries the system property and
     * normalizes it.
     */
    public static String getCpuInfo() {
        return Build.CPU_ABI;
    }

    public static String getCountry(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    public static String getTotalRAM() {
        String path = "/proc/meminfo";
        String totalRamText = "";
        RandomAccessFile reader = null;
        DecimalFormat dec = new DecimalFormat("#.##");
        try {
            // Only the first line of /proc/meminfo is read. The last number on that line is taken
            // and treated as a value in KB.
            reader = new RandomAccessFile(path, "r");
            String line = reader.readLine();
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(line);
            String value = "";
            while (m.find()) {
                value = m.group(1);
            }
            reader.close();

            double totalRam = Double.parseDouble(value);
            double totalMb = (totalRam / 1024);
            double totalGb = (totalRam / 1048576);
            double totalTb = (totalRam / 1073741824);

            // The thresholds are strict. 3903340 KB becomes "3.72 GB", while exactly 1048576 KB
            // fails the GB test and becomes "1024 MB".
            if (totalTb > 1) {
                totalRamText = dec.format(totalTb).concat(" TB");
            } else if (totalGb > 1) {
                totalRamText = dec.format(totalGb).concat(" GB");
            } else if (totalMb > 1) {
                totalRamText = dec.format(totalMb).concat(" MB");
            } else {
                totalRamText = dec.format(totalRam).concat(" KB");
            }

        } catch (IOException E) {
            E.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    TDSLogger.e(ex.getMessage());
                }
            }
        }
        return totalRamText;
    }

    public static String getOS() {

        String os = "UNKNOWN";

        // "UNKNOWN" is returned only when the release string is null.
        if (Build.VERSION.RELEASE != null) {
            os = Build.VERSION.RELEASE;
        }

        return os;
    }

    public static String getDeviceBrand() {
        return (TextUtils.isEmpty(Build.BRAND) ? "" : Build.BRAND);
    }

    public static String getDeviceModel() {
        return (TextUtils.isEmpty(Build.MODEL) ? "" : Build.MODEL);
    }

    public static String getOSVersion() {
        return getOS() + "(" + Build.VERSION.CODENAME + ")";
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The comparison is case-sensitive. For manufacturer "abc", model "abc 12" gives "Abc 12",
        // and model "z9" gives "Abc z9".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static String getPlatform() {
        return "Android";
    }

    public static String getCarrier(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // This returns "unknown" when there is no telephony service or the operator name is
            // empty. It returns null only when an exception is caught.
            if (manager != null && !TextUtils.isEmpty(manager.getNetworkOperatorName())) {
                return manager.getNetworkOperatorName();
            } else {
                return "unknown";
            }
        } catch (Exception ex) {
            TDSLogger.e(ex.getMessage());
        }
        return null;
    }

    /**
     * The first letter at the start and after each whitespace character is uppercased, and the
     * rest are kept as they are. For example, "a-b c" becomes "A-b C", and non-letters before a
     * letter do not consume the pending capital.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }

        return phrase;
    }

    public static String getPackageSignature(Context context) {
        try {
            // The result is the bracketed Arrays.toString form of the signature array. It is an
            // empty string when the package cannot be found.
            return Arrays.toString(context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES).signatures);
        } catch (PackageManager.NameNotFoundException e) {
            TDSLogger.e(e.getMessage());
        }
        return "";
    }

    public static String getPackageVersion(Context context) {
        String packageVersion = "";
        try {
            packageVersion = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            TDSLogger.e(e.getMessage());
        }
        return packageVersion;
    }

    public static int getPackageVersionCode(Context context) {
        int packageVersionCode = 0;
        try {
            // This returns 0 when the package lookup fails.
            packageVersionCode = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            TDSLogger.e(e.getMessage());
        }
        return packageVersionCode;
    }

    public static String getAndroidId(Context context) {
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (SecurityException ex) {
            TDSLogger.e(ex.getMessage());
        }
        return androidId;
    }

    public static String getCurLanguage() {
        Locale sysLocale;
        // On N and later, the first entry of the user's locale list is used. The result looks like
        // "en-US", or "en-" when the locale has no country.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sysLocale = LocaleList.getDefault().get(0);
        } else {
            sysLocale = Locale.getDefault();
        }
        return sysLocale.getLanguage() + "-" + sysLocale.getCountry();
    }


    /**
     * 获取一个游客用户的唯一id
     *
     * @return android id、广告id、设备信息生成的id或本地缓存的随机id
     */
    public static String getUniqueIdForGuestUser(Context context) {
        // Each fallback runs only when every earlier source returned empty. The last step always
        // yields a non-empty id, because it generates a random UUID when nothing is cached.
        String id = DeviceUtils.getAndroidId(context);
        if (TextUtils.isEmpty(id)) {
            id = GoogleAdsIdUtils.getGoogleAdsIdSync();
        }
        if (TextUtils.isEmpty(id)) {
            id = DeviceUtils.makeUniqueDeviceIdByManual();
        }
        if (TextUtils.isEmpty(id)) {
            id = DeviceUtils.makeCacheRandomId(context);
        }
        return id;
    }

    //build unique deviceID
    public static String makeUniqueDeviceIdByManual() {
        String uniqueID = "";
        try {
            String serial = Build.SERIAL;
            String macAddr = getLocalMacAddress();

            // Both UUID halves come from 32-bit String hash codes widened to long. The shifted
            // zero adds nothing, so the low half is just the MAC string's hash, and an empty MAC
            // contributes 0. Any exception, such as a null serial, leaves the result empty so the
            // caller moves on to the cached random id.
            uniqueID = new UUID(serial.hashCode(), ((long) 0 << 32) | macAddr.hashCode()).toString();
        } catch (Exception e) {
            TDSLogger.e("makeUniqueDeviceIdByManual error " + e.getMessage());
        }

        return uniqueID;
    }


    public static String makeCacheRandomId(Context context) {
        String uniqueID = "";
        File file = getAppDeviceFile(context);
        if (file != null) {
            // A missing file makes the read return null, which counts as empty here.
            uniqueID = readDeviceInfoFromFile(file.getAbsolutePath()); // 查找数据
        }
        if (TextUtils.isEmpty(uniqueID)) {
            // A fresh UUID is written to the file, so later calls return the same id until the
            // app's files are removed.
            uniqueID = UUID.randomUUID().toString();
            if (file != null) {
                writeDeviceInfoToFile(file.getAbsolutePath(), uniqueID);
            }
        }
        return uniqueID;
    }

    //get MAC address of eth1, or wlan0 if eth1 is missing
    private static String getLocalMacAddress() {
        String macAddress = "";
        try {
            StringBuffer buf = new StringBuffer();
            NetworkInterface nic = NetworkInterface.getByName("eth1");
            if (nic == null) {
                nic = NetworkInterface.getByName("wlan0");
            }
            if (nic == null) {
                return "";
            }
            // Each byte is printed as two uppercase hex digits followed by a colon, and the
            // trailing colon is then dropped. For example, bytes 0x02 and 0x1A give "02:1A".
            byte[] macAddr = nic.getHardwareAddress();
            for (byte b : macAddr) {
                buf.append(String.format(Locale.US, "%02X:", b));
            }
            if (buf.length() > 0) {
                buf.deleteCharAt(buf.length() - 1);
            }
            macAddress = buf.toString();

        } catch (SocketException e) {
            e.printStackTrace();
        }
        return macAddress;
    }

    /**
     * 获取app设备信息文件
     *
     * @param context 上下文
     * @return 设备信息文件，出错时为 null
     */
    private static File getAppDeviceFile(Context context) {
        try {
            // The file lives at filesDir/.tds_GUIDHelper/GUID inside the app's private storage.
            // Only the File object is returned here; the file itself is created by
            // writeDeviceInfoToFile.
            File fileDir = new File(context.getFilesDir(), CACHE_DEVICE_ID_DIR);
            if (!fileDir.exists()) {
                fileDir.mkdirs();
            }
            return new File(fileDir, DEVICE_FILE_NAME);
        } catch (Exception ex) {
            TDSLogger.e(ex.getMessage());
        }
        return null;
    }

    /**
     * 读取设备信息从特定文件
     *
     * @param filePath 文件路径
     * @return 文件第一行，读取失败时为 null
     */
    private static String readDeviceInfoFromFile(String filePath) {
        BufferedReader bufferedReader = null;
        String info = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(filePath));
            // Only the first line is returned, which matches the single line written by
            // writeDeviceInfoToFile.
            info = bufferedReader.readLine();
        } catch (IOException ex) {
            TDSLogger.e(ex.getMessage());
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return info;
    }

    /**
     * 将设备信息写入到特定文件
     *
     * @param filePath 文件路径
     * @param content  写入内容
     */
    private static void writeDeviceInfoToFile(String filePath, String content) {
        FileWriter fileWriter = null;
        try {
            // FileWriter replaces any existing content, so the file always holds exactly one id.
            fileWriter = new FileWriter(filePath);
            fileWriter.write(content);
            fileWriter.close();
        } catch (IOException ex) {
            TDSLogger.e(ex.getMessage());
        } finally {
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

}
