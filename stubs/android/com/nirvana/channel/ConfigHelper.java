// Stand-in for the game framework host's settings: key/value pairs the host example fills.
package com.nirvana.channel;

import java.util.HashMap;
import java.util.Map;

public class ConfigHelper {
    public static final Map<String, String> configs = new HashMap<>();

    public static String getConfig(String key) {
        String value = configs.get(key);
        return value == null ? "" : value;
    }
}
