/*
 * Adapts the QuickGame SDK to the ChannelAgent interface. Login, logout, payment and role reports
 * from the game are forwarded to the SDK on the UI thread, and the SDK's results come back through
 * callbacks registered in onCreate. onCreate initializes the SDK and installs those callbacks; on
 * a successful login they raise triggerLoginEvent with the uid and token, show the floating view
 * and set up customer service. Activity lifecycle calls are passed through to the SDK, and onStart
 * and onDestroy also reach the customer-service module. m_uid holds the logged-in user between the
 * login and logout callbacks.
 */
package com.rensarix.game;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.nirvana.android.ActivityManager;
import com.nirvana.channel.ChannelAgent;
import com.nirvana.channel.ConfigHelper;
import com.qk.plugin.customservice.CustomServiceBean;
import com.qk.plugin.customservice.QKCustomService;
import com.qk.plugin.customservice.utils.ParamUtils;
import com.torrora.android.sdk.QuickGameManager;
import com.torrora.android.sdk.SingularManager;
import com.torrora.android.sdk.bean.QGOrderInfo;
import com.torrora.android.sdk.bean.QGRoleInfo;
import com.torrora.android.sdk.bean.QGUserData;
import com.torrora.android.sdk.model.QGUserHolder;
import com.torrora.android.sdk.utils.log.QGLog;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainAgent extends ChannelAgent {
    private final String TAG = MainAgent.class.getSimpleName();
    /**
     * Passed to sdkInstance.init in onCreate.
     */
    private static final String PRODUCT_CODE = "YOUR_QUICKGAME_PRODUCT_CODE";
    /**
     * Prefix for the goods ID that pay builds from the order ID.
     */
    private static final String PRODUCT_NAME = "com.nezha";

    QuickGameManager sdkInstance;


    public MainAgent() {
        sdkInstance = QuickGameManager.getInstance();
    }
    private static Boolean is_debug = false;
    /**
     * 打印日志
     */
    private void logs(String log) {
        Log.i("sdk",log);
    }

    @Override
    public void initialize() {
        // Any value other than "true" leaves is_debug false.
        if (ConfigHelper.getConfig("channel_sdk_debug").equals("true")) {
            is_debug = true;
        }
        // Reports success at once; the SDK itself is initialized later in onCreate, and that
        // outcome is only logged.
        triggerInitializedEvent(true);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Set on a successful login and cleared on logout.
     */
    private String m_uid = "";

    @Override
    public void login(String orderIfONull) {
        // The login result arrives through onLoginFinished, registered in onCreate, not through
        // this method.
        ActivityManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "login");
                sdkInstance.login(ActivityManager.getActivity());
            }
        });
    }

    @Override
    public void logout(String orderIfONull) {
        ActivityManager.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "logout");
                sdkInstance.logout(ActivityManager.getActivity());
            }
        });
    }

    @Override
    public void pay(String userInfo, String orderId, String orderName, double amount) {
        try {
            Log.i(TAG, "orderID=" + orderId + ",amount=" + amount);
            Log.i(TAG, "userInfo=" + userInfo);
            String ServerID = "";
            String RoleLevel = "";
            String RoleName = "";
            String ProductName = "";
            String pid = "";

            JSONObject infos = new JSONObject(userInfo);
            String ProductDesc = infos.getString("ProductDesc");
            ServerID = infos.getString("ZoneID");
            RoleLevel = infos.getString("RoleLevel");
            RoleName = infos.getString("RoleName");
            String ServerName = infos.getString("ZoneName");
            ProductName = infos.optString("ProductName");
            String RoleID = infos.getString("RoleID");
            String VIP = infos.getString("VIP");
            String UserID = infos.optString("UserID");
            int Ratio =  infos.optInt("Ratio");
            String GuildName = infos.optString("GuildName");
            double roundedAmount = new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            String pCode = String.format(Locale.CHINA, "%.2f", roundedAmount);
            // orderId is split on "|", and the fourth-from-last, third-from-last and last fields
            // are used. For "a|0|0|x|7", l and b are "0" and p is "7", which gives "com.nezha.7";
            // any other l.b pair gives "com.nezha.lb.7". Fewer than four fields throw an index
            // exception, which the outer catch swallows.
            String[] cpinfo = orderId.split("\\|");
            String l = cpinfo[cpinfo.length - 4];
            String b = cpinfo[cpinfo.length - 3];
            String p = cpinfo[cpinfo.length - 1];
            if ((l + "." + b).equals("0.0")) {
                pid = PRODUCT_NAME + "." + p;
            } else {
                pid = PRODUCT_NAME + ".lb." + p;
            }
            Log.i(TAG, "pid=" + pid);

            /**
             * 利用封装好的QGOrderInfo,帮助cp完成参数的传递
             */
            final QGOrderInfo qgOrderInfo = new QGOrderInfo();
            qgOrderInfo.setOrderSubject(ProductDesc);
            qgOrderInfo.setProductOrderId(orderId);
            // amount is passed as received, the currency is fixed to KRW, and the whole orderId is
            // sent both as the product order ID and as the extras params.
            qgOrderInfo.setAmount(amount);
            qgOrderInfo.setSuggestCurrency("KRW");
            qgOrderInfo.setGoodsId(pid);
            qgOrderInfo.setExtrasParams(orderId);

            /**
             * 角色信息QGRoleInfo类，帮助cp传递游戏角色相关参数
             */
            final QGRoleInfo qgRoleInfo = new QGRoleInfo();
            qgRoleInfo.setRoleId(RoleID);
            qgRoleInfo.setRoleLevel(RoleLevel);
            qgRoleInfo.setRoleName(RoleName);
            qgRoleInfo.setServerName(ServerName);
            qgRoleInfo.setServerId(ServerID);
            qgRoleInfo.setVipLevel(VIP);

            /**
             * 调用QuickGame SDK的支付方法
             */
            ActivityManager.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // All three payment callbacks are empty, so payment results are not reported
                    // back to the game from here.
                    sdkInstance.pay(ActivityManager.getActivity(), qgOrderInfo, qgRoleInfo, new QuickGameManager.QGPaymentCallback() {
                        @Override
                        public void onPayFailed(String orderInfo, String productCode, String msg) {

                        }

                        @Override
                        public void onPaySuccess(String sdkOrderId, String productCode, String developInfo, String status) {

                        }

                        @Override
                        public void onPayCancel(String orderInfo, String productCode, String msg) {

                        }
                    });
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上报创建角色信息
     */
    @Override
    public void reportCreateRole(String jsonString) {
        // Type codes for submitExtraData: "1" create, "2" login, "3" level-up.
        submitExtraData("1", jsonString);
    }

    /**
     * 上报登录角色信息
     */
    @Override
    public void reportLoginRole(String jsonString) {
        submitExtraData("2", jsonString);
    }

    /**
     * 上报角色升级信息
     */
    @Override
    public void reportLevelUp(String jsonString) {
        submitExtraData("3", jsonString);
    }

    /**
     * 上报游戏信息
     *
     * @param type       类型：1、创建角色 2、登陆 3、升级
     * @param jsonString 游戏参数
     */
    private void submitExtraData(String type, String jsonString) {
        // Unlike pay, this method requires UserID as well as the role and zone keys; a missing key
        // throws JSONException, which is caught, so nothing is submitted.
        try {
            final QGRoleInfo roleInfo = new QGRoleInfo();
            JSONObject profile = new JSONObject(jsonString);
            String RoleID = profile.getString("RoleID");
            String RoleLevel = profile.getString("RoleLevel");
            String RoleName = profile.getString("RoleName");
            String ServerID = profile.getString("ZoneID");
            String ServerName = profile.getString("ZoneName");
            String VIP = profile.getString("VIP");
            String CreateTime = profile.optString("CreateTime");
            String UserID = profile.getString("UserID");
            String GuildName = profile.optString("GuildName");

            Log.i(TAG, "type = " + type + "," + jsonString);

            roleInfo.setRoleId(RoleID);
            roleInfo.setRoleLevel(RoleLevel);
            roleInfo.setRoleName(RoleName);
            roleInfo.setServerName(ServerName);
            roleInfo.setVipLevel(VIP);
            roleInfo.setServerId(ServerID);

            // Only the login report refreshes the customer-service profile, adding role ID, role
            // name and VIP level to the uid-only profile set in onLoginFinished.
            if (type.equals("2")) {
                CustomServiceBean b = new CustomServiceBean();
                b.setUid(UserID);
                b.setUsername("");
                b.setNickNameId(RoleID);
                b.setNickName(RoleName);
                b.setNickNameNote("");
                b.setVipLevel(VIP);
                b.setSessionId(ParamUtils.getSessionID());
                b.setChannelCode("0");
                b.setAppId(ConfigHelper.getConfig("app_id"));
                QKCustomService.getInstance().setCustomServiceBean(b);
            }

            /**
             * 提交角色数据到SDK服务器
             */

            ActivityManager.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // type is passed on unchanged as the SDK's report type.
                    sdkInstance.submitRoleInfo(roleInfo, type);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init comes before sdkInstance.onCreate at the end of this method; the callback object
        // given here handles every later login and logout.
        sdkInstance.init(ActivityManager.getActivity() , PRODUCT_CODE, new QuickGameManager.SDKCallback() {
            @Override
            public void onInitFinished(boolean isSuccess, String msg) {
                if (isSuccess) {
                    Log.i(TAG, "初始化成功");
                } else {
                    Log.i(TAG, "初始化失败，" + msg);
                }
            }

            @Override
            public void onLoginFinished(QGUserData loginData, QGUserHolder holder) {
                int CODE_RESULT_SUCC = 1;//code 为 1 为成功
                // Any state code other than 1 falls through silently, so a failed login produces
                // no event for the game.
                if (holder.getStateCode() == CODE_RESULT_SUCC) {
                    /**
                     * 打开悬浮球
                     */
                    Log.i(TAG, "登录成功");
                    ActivityManager.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            sdkInstance.showFloatView(ActivityManager.getActivity());
                        }
                    });
                    // SingularManager receives the uid as its custom user ID; onLogout unsets it.
                    SingularManager.setCustomUserId(loginData.getUid());

                    // At login the customer-service profile knows only the uid; the type "2" role
                    // report fills in the role fields later.
                    CustomServiceBean b = new CustomServiceBean();
                    b.setUid(loginData.getUid());
                    b.setUsername("");
                    b.setNickNameId("");
                    b.setNickName("");
                    b.setNickNameNote("");
                    b.setVipLevel("");
                    b.setSessionId(ParamUtils.getSessionID());
                    b.setChannelCode("0");
                    b.setAppId(ConfigHelper.getConfig("app_id"));
                    QKCustomService.getInstance().setCustomServiceBean(b);

                    try {
                        // The game receives a JSON string holding uid and token, such as
                        // {"uid":"123","token":"abc"}; m_uid is set only after the event fires.
                        JSONObject data = new JSONObject();
                        data.put("uid", loginData.getUid());
                        data.put("token", loginData.getToken());
                        Log.i(TAG, "uid=" + loginData.getUid());
                        triggerLoginEvent(data.toString());
                        m_uid = loginData.getUid();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }

            @Override
            public void onLogout() {
                // Undoes the login-time steps: the game is told first, then the custom user ID,
                // m_uid and the floating view are cleared.
                triggerLogoutEvent();
                SingularManager.unsetCustomUserId();
                m_uid = "";
                sdkInstance.closeFloatView(ActivityManager.getActivity());
            }

            @Override
            public void onGooglePlaySub(String purchaseInfo, String orderId, boolean isSuccess, boolean isBack) {

            }
        });

        // A tap on the SDK's customer-service button opens the chat screen, which is started on
        // the UI thread.
        sdkInstance.setCustomerServiceCallback(new QuickGameManager.CustomerServiceCallback() {
            @Override
            public void onCustomerServiceClicked() { //当玩家点击客服按钮时候触发
                ActivityManager.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        QKCustomService.getInstance().goChatActivity(ActivityManager.getActivity());
                    }
                });
            }
        });

        // Forwards onCreate to the SDK after its callbacks are in place.
        sdkInstance.onCreate(ActivityManager.getActivity());
        /**
         * SDK调试时候的日志开关，集成完成后建议关闭
         */
        QGLog.setDebugMod(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed to the SDK unfiltered, whatever the request code.
        sdkInstance.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        sdkInstance.onStart(ActivityManager.getActivity());
        // The customer-service module receives only onStart and onDestroy, while the SDK also
        // receives resume, pause and stop.
        QKCustomService.getInstance().onStart(ActivityManager.getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        sdkInstance.onResume(ActivityManager.getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        sdkInstance.onPause(ActivityManager.getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        sdkInstance.onStop(ActivityManager.getActivity());
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both modules are torn down after the base class handles onDestroy.
        sdkInstance.onDestroy(ActivityManager.getActivity());
        QKCustomService.getInstance().onDestroy(ActivityManager.getActivity());
    }

    @Override
    public void onExit() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
