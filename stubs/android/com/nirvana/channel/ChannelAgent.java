// Stand-in for the game framework host's channel plug-in base: lifecycle hooks do nothing here;
// channel events are logged and kept in events for the host to read.
package com.nirvana.channel;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ChannelAgent {
    public final List<String> events = new ArrayList<>();

    private void event(String e) {
        Log.i("ChannelAgent", e);
        events.add(e);
    }

    public void triggerInitializedEvent(boolean success) { event("initialized " + success); }
    public void triggerLoginEvent(String json) { event("login " + json); }
    public void triggerLogoutEvent() { event("logout"); }

    public void initialize() {}
    public void login(String orderIfONull) {}
    public void logout(String orderIfONull) {}
    public void pay(String userInfo, String orderId, String orderName, double amount) {}
    public void reportCreateRole(String jsonString) {}
    public void reportLoginRole(String jsonString) {}
    public void reportLevelUp(String jsonString) {}
    public void onWindowFocusChanged(boolean hasFocus) {}
    public void onCreate(Bundle savedInstanceState) {}
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
    public void onNewIntent(Intent intent) {}
    public void onConfigurationChanged(Configuration newConfig) {}
    public void onSaveInstanceState(Bundle outState) {}
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onRestart() {}
    public void onDestroy() {}
    public void onExit() {}
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}
