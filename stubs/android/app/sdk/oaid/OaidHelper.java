// Stand-in for the OAID device-id SDK: this device has no OAID provider.
package app.sdk.oaid;

import android.content.Context;

public class OaidHelper {
    public static boolean isSupported(Context context) {
        return false;
    }

    public static String getSdkInfo() {
        return "OAID stand-in: no provider";
    }

    public static void getOaid(Context context, OaidListener listener) {
        listener.onError(new UnsupportedOperationException("no OAID provider on this device"));
    }
}
