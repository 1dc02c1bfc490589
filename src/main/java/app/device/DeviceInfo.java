/*
 * Gathers app metadata and device identifiers behind a lazily created singleton, and from them
 * derives one device ID that is saved to disk. The private constructor runs once through
 * getInstance. It starts the asynchronous OAID lookup, reads the DRM device ID and the app name,
 * package and version, and starts a background thread for the advertising ID. getDeviceId later
 * chooses among those fields, ANDROID_ID and a random UUID, checking each candidate with
 * isInvalidId and isDiverse. It saves the winner in SharedPreferences, so later calls and later
 * launches return the same value. isRooted, openUrl and getLauncherApps are independent helpers.
 */
package app.device;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaDrm;
import android.net.Uri;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.nirvana.android.ActivityManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import app.sdk.oaid.OaidHelper;
import app.sdk.oaid.OaidListener;

public class DeviceInfo {

    /**
     * Paths probed by isRooted; if any one of them exists, the device counts as rooted, so adding
     * a path here is enough to widen the check.
     */
    private static final String[] rootPaths = new String[]{"/su", "/su/bin/su", "/sbin/su",
            "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su",
            "/system/xbin/su", "/system/bin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/system/bin/cufsdosck",
            "/system/xbin/cufsdosck",
            "/system/bin/cufsmgr",
            "/system/xbin/cufsmgr",
            "/system/bin/cufaevdd",
            "/system/xbin/cufaevdd",
            "/system/bin/conbb",
            "/system/xbin/conbb",
    }; // 定义破解的目录
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile DeviceInfo instance = null;
    public String appName = "";
    public String packageName = "";
    public int versionCode = 0;
    public String versionLabel = "";

    /**
     * Starts as "unknown", which isInvalidId rejects; initOaid sets it to "" when OAID is
     * unsupported, or to the value the listener delivers later.
     */
    public String oaid = "unknown";

    public String drmId = "";
    /**
     * Memo for getDeviceId; it stays empty until the first call chooses an ID, and from then on
     * that method returns it directly.
     */
    private String deviceIdCache = "";
    /**
     * Advertising ID, written by the background thread started in the constructor; it stays empty
     * until that lookup returns, and stays empty for good if the lookup throws.
     */
    public String extraId = "";

    /**
     * Every value is read through ActivityManager.getContext(), so that context must be available
     * before the first getInstance call. initOaid runs first, so its asynchronous request is
     * already in flight while the synchronous reads below happen.
     */
    private DeviceInfo() {
        initOaid(ActivityManager.getContext());
        this.drmId = getDrmDeviceId();
        this.appName = this.getAppName(ActivityManager.getContext());
        this.packageName = this.getPackageName(ActivityManager.getContext());
        this.getVersionName(ActivityManager.getContext());
        this.versionCode = this.getVersionCode(ActivityManager.getContext());
        this.versionLabel = this.getVersionLabel(ActivityManager.getContext());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The advertising ID lookup blocks, which is why it runs off the calling thread;
                // any failure is swallowed and extraId keeps its empty value.
                try {
                    AdvertisingIdClient.Info result = AdvertisingIdClient.getAdvertisingIdInfo(ActivityManager.getContext());
                    extraId = result.getId();
                } catch (Exception e) {
                }
            }
        }).start();

    }

    private String getPackageName(Context context) {
        String packageName = null;
        try {
            packageName = context.getPackageName();
        } catch (Exception e) {
            Logger.error("YYSystem", "GetBundleId Exception");
            Logger.warn("YYSystem", "Exception Track: " + e);
        }
        // A null package name and a thrown exception both become "", so callers never receive
        // null.
        return packageName == null ? "" : packageName;
    }

    private String getVersionName(Context context) {
        String versionName = null;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = info.versionName;
        } catch (Exception e) {
            Logger.error("YYSystem", "GetAppVersionName Exception");
            Logger.warn("YYSystem", "Exception Track: " + e);
        }
        // Failures map to "unknown", which then appears inside versionLabel; when both version
        // lookups fail, the label is "unknown(0)".
        return versionName == null ? "unknown" : versionName;
    }


    /**
     * The OAID arrives through a callback, so oaid may still hold "unknown" when getDeviceId first
     * runs; an error callback leaves the field unchanged.
     */
    private void initOaid(Context context) {
        boolean supported = OaidHelper.isSupported(context);
        Logger.debug("YYSystem", OaidHelper.getSdkInfo()
                + "\nsupportOAID: " + supported);
        if (!supported) {
            oaid = "";
            return;
        }
        try {
            OaidHelper.getOaid(context, new OaidListener() {
                @Override
                public void onSuccess(String oaid) {
                    DeviceInfo.this.oaid = oaid;
                    Logger.info("YYSystem", "OAID====>" + DeviceInfo.this.oaid);
                }

                @Override
                public void onError(Exception error) {
                    Logger.error("YYSystem", "onOAIDGetError====>" + error);
                }
            });
        } catch (Exception e) {
            Logger.error("YYSystem", "GetOaid Exception");
            Logger.warn("YYSystem", "Exception Track: " + e);
        }
    }


    /**
     * Returns false instead of throwing when no activity can handle the URI or the launch fails.
     */
    public static Boolean openUrl(final Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Treats null, blank text, the strings "unknown" and "null", and the fixed run of fourteen
     * zeros as unusable; getDeviceId relies on this to skip the "unknown" placeholders that the
     * getters in this class return.
     */
    static boolean isInvalidId(String id) {
        return id == null || id.trim().length() == 0
                || id.equals("unknown")
                || id.equals("null")
                || id.equals("00000000000000");
    }

    // 字符串中不同字符的个数是否超过 kind
    private boolean isDiverse(String id, int kind) {
        if (isInvalidId(id)) {
            return false;
        } else {
            Map<Character, Integer> h = new HashMap<>();

            // Only the number of distinct keys matters, and the loop stops as soon as that number
            // exceeds kind. With kind 2, "aaab" has two distinct characters and returns false,
            // while "abc" reaches three and returns true.
            for (int i = 0; i < id.length() && h.size() <= kind; ++i) {
                char c = id.charAt(i);
                if (h.get(c) != null) {
                    h.put(c, h.get(c) + 1);
                } else {
                    h.put(c, 1);
                }
            }

            return h.size() > kind;
        }
    }

    /**
     * The first caller pays for the constructor, including the DRM and package-manager queries;
     * later calls only read the field.
     */
    public static DeviceInfo getInstance() {
        if (instance == null) {
            synchronized (DeviceInfo.class) {
                if (instance == null) {
                    instance = new DeviceInfo();
                }
            }
        }
        return instance;
    }

    private int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionCode = info.versionCode;
        } catch (Exception e) {
            Logger.error("YYSystem", "GetAppVersionCode Exception");
            Logger.warn("YYSystem", "Exception Track: " + e);
        }
        return versionCode;
    }

    /**
     * Static so it can run without an instance; the constructor uses it to fill drmId.
     */
    public static String getDrmDeviceId() {
        try {
            final UUID WIDEVINE_UUID =
                    new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);
            // The MediaDrm object is created only to read the device-unique property and is
            // released right after the read.
            MediaDrm wvDrm = new MediaDrm(WIDEVINE_UUID);
            byte[] ID = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID);
            wvDrm.release();
            if (ID == null) {
                return "";
            }
            StringBuilder builder = new StringBuilder();
            // Each byte is written as two lowercase hex digits, so a 32-byte ID becomes a
            // 64-character string; a negative byte prints its low eight bits, so -1 becomes "ff".
            for (byte b : ID) {
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (Exception | Error e) {
            return "";
        }


    }

    /**
     * Appends the package name of each activity matching MAIN/LAUNCHER to the caller's list and
     * returns the list's size afterwards, which counts any entries that were already there. A
     * package with several launcher activities is added once per activity. The result is -1 for a
     * missing package manager, a null list or a failed query.
     */
    public int getLauncherApps(Context mContext, List<String> list) {
        PackageManager mPackageManager = mContext.getPackageManager();

        if (mPackageManager != null) {
            if (list == null) {
                return -1;
            } else {
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                try {
                    List<ResolveInfo> infos = mPackageManager.queryIntentActivities(intent, 0);

                    for (int i = 0; i < infos.size(); ++i) {
                        ResolveInfo info = infos.get(i);
                        list.add(info.activityInfo.packageName);
                    }

                    Logger.info("YYSystem", "list size:" + list.size());
                    return list.size();
                } catch (Exception e) {
                    Logger.error("YYSystem", "get ResolveInfo is null");
                    return -1;
                }
            }
        } else {
            Logger.error("YYSystem", "get PackageManager is null");
            return -1;
        }
    }

    /**
     * A thrown exception maps to "unknown", and isInvalidId in getDeviceId rejects that value just
     * as it rejects a null result.
     */
    public String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Always returns "unknown", so both slots that getDeviceId reads from here are rejected and
     * the choice moves on to OAID.
     */
    public String getDeviceIdAt(Context context, int idx) {
        return "unknown";
    }

    /**
     * Checks only whether each file exists, and returns on the first hit.
     */
    public boolean isRooted() {
        for (String path : rootPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }

        return false;
    }


    public String getAppName(Context context) {
        String name = null;
        try {
            name = String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
        } catch (Exception e) {
            Logger.error("YYSystem", "GetAppName Exception");
            Logger.warn("YYSystem", "Exception Track: " + e);
        }
        return name == null ? "" : name;
    }

    public String getSerial(Context context) {
        return "unknown";
    }

    /**
     * Calls both version getters again instead of reusing the fields; a name of "1.2" with code 5
     * gives "1.2(5)", and Locale.getDefault decides how the number is formatted.
     */
    public String getVersionLabel(Context context) {
        return String.format(Locale.getDefault(), "%s(%d)", getVersionName(context), getVersionCode(context));
    }

    // 依次使用缓存、已保存的值、OAID、后台获取的 ID、ANDROID_ID、DRM ID，最后随机 UUID
    public String getDeviceId(Context context) {
        // Once the memo is set, it short-circuits everything below, so the ID stays fixed for the
        // life of the process.
        if (!isInvalidId(deviceIdCache)) {
            return deviceIdCache;
        }
        // The stored value survives restarts, so the first ID ever chosen keeps being returned
        // until the app's data is cleared.
        SharedPreferences preferences = context.getSharedPreferences("device.xml", Context.MODE_PRIVATE);
        String id = preferences.getString("device_id", null);
        if (!isInvalidId(id)) {
            deviceIdCache = id;
            return id;
        }
        String deviceId = getDeviceIdAt(context, 0);
        String deviceId2 = getDeviceIdAt(context, 1);
        // OAID and extraId must contain more than two distinct characters to be used, so IDs made
        // of zeros and dashes are passed over; "0000-0000" has only two.
        if (isInvalidId(deviceId)) {
            if (!isInvalidId(deviceId2)) {
                deviceId = deviceId2;
                deviceIdCache = deviceId;
            } else if (isDiverse(oaid, 2)) {
                deviceId = oaid;
                deviceIdCache = deviceId;
            } else if (isDiverse(extraId, 2)) {
                deviceId = extraId;
                deviceIdCache = deviceId;
            }
        } else {
            deviceIdCache = deviceId;
        }

        if (isInvalidId(deviceIdCache)) {
            // ANDROID_ID is not used raw: its UTF-8 bytes are hashed into a name-based UUID, so
            // the same ANDROID_ID always maps to the same UUID string. One specific value is
            // excluded, along with low-diversity ones.
            deviceId = getAndroidId(context);
            if (!"9774d56d682e549c".equals(deviceId) && isDiverse(deviceId, 2)) {
                try {
                    deviceIdCache = UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")).toString();
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // A random UUID is generated first and then replaced by drmId when drmId is usable, so the
        // random value is kept only when no DRM ID was read.
        if (isInvalidId(deviceIdCache)) {
            deviceIdCache = UUID.randomUUID().toString();
            if (!isInvalidId(drmId)) {
                deviceIdCache = drmId;
            }
        }

        // Reached only when the ID was freshly chosen; commit() writes synchronously, so the ID is
        // on disk before it is returned.
        preferences.edit().putString("device_id", deviceIdCache).commit();
        return deviceIdCache;
    }
}
