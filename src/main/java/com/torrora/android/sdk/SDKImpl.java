/*
 * Holds the state shared across the SDK: a weak reference to the current activity, the application
 * context, the game's payment callback and the help URL from init. QuickGameManager sets the
 * activity and the payment callback. Login screens report through notifyLoginResult, and the user
 * center opens on an EventBus OpenEvent.
 */
package com.torrora.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.game.payment.AnalyticsTracker;
import com.game.payment.ConfigHolder;
import com.game.payment.GsiLoginActions;
import com.game.payment.ServiceManager;
import com.game.payment.SessionManager;
import com.torrora.android.sdk.model.QGUserHolder;
import com.torrora.android.sdk.user.activity.UserCenterActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.lang.ref.WeakReference;

/**
 * The SDK's single instance: the current activity, the application context and the game's callbacks.
 */
public class SDKImpl implements GsiLoginActions {
    /**
     * Registered with EventBus by QuickGameManager.init.
     */
    public static final SDKImpl instance = new SDKImpl();
    /** The help page from the init reply, shown by the user menu. */
    public static String helpUrl = "";

    /**
     * Weak so the SDK does not keep a finished activity alive; getActivity returns null before
     * setActivity or once the activity is collected.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);
    /**
     * The application context, which outlives any activity; null until setActivity runs.
     */
    private Context context;
    private final InitSetting initSetting = new InitSetting();
    /**
     * Set by QuickGameManager.pay; null until the first payment.
     */
    QuickGameManager.QGPaymentCallback payCallback;
    /**
     * Only logs the purchase's products and order number, with a sandbox note.
     */
    private final PurchaseCallback purchaseCallback = (productOrderId, orderNo, isSandbox, purchase) ->
            Log.d("SDKImpl", "purchase " + purchase.getProducts() + " of order " + orderNo + (isSandbox ? " (sandbox)" : ""));

    public interface PurchaseCallback {
        void onPaySuccessWithPurchase(String productOrderId, String orderNo, boolean isSandbox, Purchase purchase);
    }

    public static class InitSetting {
        public boolean noAutoLogin;

        public boolean noAutoLogin() {
            return noAutoLogin;
        }
    }

    public static SDKImpl getInstance() {
        return instance;
    }

    /**
     * The activity must be non-null, since its application context is read at once.
     */
    void setActivity(Activity activity) {
        this.activity = new WeakReference<>(activity);
        context = activity.getApplicationContext();
    }

    public Activity getActivity() {
        return activity.get();
    }

    public Context getContext() {
        return context;
    }

    public ConfigHolder getConfig() {
        return ConfigHolder.get();
    }

    public InitSetting getInitSetting() {
        return initSetting;
    }

    public void notifyLoginResult(QGUserHolder holder) {
        // Passes the session's current user data along with the holder's state.
        ServiceManager.INSTANCE.sdkCallback().onLoginFinished(SessionManager.INSTANCE.userData(), holder);
    }

    /** Logs out: clears the session and the saved token, then tells the game. */
    public void logout(Activity activity) {
        SessionManager.INSTANCE.logout();
        ServiceManager.INSTANCE.sdkCallback().onLogout();
    }

    public void trackScreen(Activity activity) {
        AnalyticsTracker.getInstance().trackScreen(activity);
    }

    public QuickGameManager.QGPaymentCallback payCallback() {
        return payCallback;
    }

    public PurchaseCallback purchaseCallback() {
        return purchaseCallback;
    }

    /**
     * Runs on the main thread because it opens a screen, whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UserCenterActivity.OpenEvent event) {
        GsiLoginActions.Navigator.INSTANCE.openUserCenter(this, getActivity());
    }
}
