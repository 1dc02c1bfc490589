/*
 * Static wrapper over android.util.Log that drops messages below a process-wide threshold. Each
 * method compares the shared level with its own cutoff: debug logs at 0 or less, info at 1, warn
 * at 2, error at 3. The default of 1 therefore hides only debug, and 4 or more silences
 * everything. initLevel can replace the default from the YYLogLevel config value.
 */
package app.device;

import android.util.Log;

import com.nirvana.channel.ConfigHelper;

import java.util.regex.Pattern;

public class Logger {
    private static int level = 1;
    private static String levelConfig;

    public Logger() {
    }

    /**
     * Blank or non-numeric config values leave the level unchanged; the pattern allows a leading
     * sign, so "-1" turns on debug output.
     */
    public static void initLevel() {
        if (levelConfig == null) {
            levelConfig = ConfigHelper.getConfig("YYLogLevel");
            if (levelConfig != null && !"".equals(levelConfig.trim())) {
                Pattern pattern = Pattern.compile("^[-\\+]?[\\d]+$");
                if (pattern.matcher(levelConfig).matches()) {
                    setLevel(Integer.valueOf(levelConfig));
                }
            }
        }
    }

    public static void setLevel(int l) {
        level = l;
    }

    public static void debug(String tag, String s) {
        if (level <= 0) {
            Log.d(tag, s);
        }

    }

    public static void error(String tag, String s) {
        if (level <= 3) {
            Log.e(tag, s);
        }

    }

    public static void info(String tag, String s) {
        if (level <= 1) {
            Log.i(tag, s);
        }

    }

    public static void warn(String tag, String s) {
        if (level <= 2) {
            Log.w(tag, s);
        }

    }
}
