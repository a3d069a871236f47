/*
 * Runs a Cocos2d-x game view in a landscape activity and ties the billing, analytics, ads,
 * Facebook and Firebase SDKs to its lifecycle. onCreate does the one-time SDK setup only when this
 * activity is the root of its task, and it records that in isSetUp so that onDestroy tears the
 * shared singletons down only for the instance that set them up. An "id" extra on a launch intent
 * is forwarded as an event on first creation, but only when BuilderConfig.IS_HOLA is set; on every
 * later onNewIntent it is forwarded regardless of that flag. The other lifecycle callbacks are
 * passed on to PluginAdsSDK and PluginMgr.
 */
package com.ralmedor.bingo;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.lorrabex.config.BuilderConfig;
import com.calmenex.components.ESAnalysis;
import com.es.analytis.HolaLog;
import com.es.analytis.PluginAWS;
import com.es.analytis.PluginAdjust;
import com.es.analytis.PluginAdsSDK;
import com.es.analytis.PluginAppsFlyer;
import com.es.analytis.PluginMgr;
import com.es.billing.BillingManager;
import com.es.facebook.FBHandler;
import com.es.fcm.EleFirebaseMessagingService;
import com.es.utils.MetaInfo;
import com.es.utils.NetworkService;
import com.es.utils.PackageReflection;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;

public class AppActivity extends Cocos2dxActivity {

    private static final int REQUEST_CODE_ASK_PERMISSIONS = 101;
    /**
     * Request code for the Play Services error dialog; the dialog's result comes back through
     * onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Static, so all instances share it; it stays null unless some onCreate passes
     * checkPlayServices.
     */
    private static FirebaseAnalytics mFirebaseAnalytics;
    // True once this instance has run the setup below; only such an instance tears it down.
    private boolean isSetUp;

    /**
     * Returns null on non-Google store builds or when Play Services were unavailable at setup.
     */
    public static FirebaseAnalytics getFirebaseAnalyticsInstance() {
        return mFirebaseAnalytics;
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView()
    {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Requests an RGB565 colour buffer with no alpha, a 16-bit depth buffer and an 8-bit
        // stencil buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setEnableVirtualButton(false);
        super.onCreate(savedInstanceState);

        // An instance opened on top of an existing task returns here with isSetUp still false, so
        // no SDK is set up a second time.
        if (!isTaskRoot()) {
            return;
        }
        isSetUp = true;

        String uuid = MetaInfo.getIMEI();
        // Attaches this device identifier to Crashlytics reports under the key "uuid".
        FirebaseCrashlytics.getInstance().setCustomKey("uuid", uuid);
        Map data = new HashMap<>();
        data.put("v1", "open_game");
        ESAnalysis.log("101", data);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        // Registers BillingManager's listener with the Cocos helper so that activity results from
        // purchase flows reach it.
        Cocos2dxHelper.addOnActivityResultListener(BillingManager.getInstance().getResultListener());
        NetworkService.getInstance().startListener();

        FacebookSdk.sdkInitialize(getApplicationContext());
        FBHandler.getInstance().init(getApplication());

        String packageName = Cocos2dxActivity.getContext().getPackageName();
        if (BuilderConfig.IS_HOLA) {
            HolaLog.getInstance().setMainActivity(this);
            String productId = PackageReflection.getRClassStringRes("avidly_product_id");
            String channelId = PackageReflection.getRClassStringRes("avidly_channel_id");

            // This is a plain substring test on the package name; matching builds set the Android
            // ID as the customer id before HolaLog.init runs.
            if (packageName.contains("amazon") || packageName.contains("reborn")) {
                HolaLog.getInstance().setCustomerId(MetaInfo.getAndroidID());
            }

            HolaLog.getInstance().init(this, productId, channelId);
            HolaLog.getInstance().getOpenId(this);

            PluginAppsFlyer.getInstance().initAppsFlyer(this);
            PluginAppsFlyer.getInstance().loginEvent();

            // In this branch automatic Facebook app-event logging is turned off; sdkInitialize
            // above still runs on every path.
            FacebookSdk.setAutoLogAppEventsEnabled(false);

            processExtraData();
        }

        // The same empty map is passed to all three loggers.
        HashMap<String, Object> eventData = new HashMap<>();
        PluginMgr.logEventFirebase("T01", eventData);
        PluginMgr.logEventTASDK("T01", eventData);
        PluginMgr.adjustLogEvent("T01", eventData);

        // Firebase Analytics, FirebaseApp and the messaging token are set up only when
        // checkPlayServices returns true.
        if (checkPlayServices()) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            FirebaseApp.initializeApp(this);
            EleFirebaseMessagingService.getToken();
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PluginAdsSDK.getInstance().init(this);
        PluginAdsSDK.getInstance().onCreate(savedInstanceState);

        PluginAWS.getInstance().initAWS(getApplicationContext());
        PluginMgr.addListener(PluginAWS.getInstance());
    }

    private void processExtraData() {
        // After onNewIntent calls setIntent, this returns the newest intent rather than the one
        // that created the activity.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        if (bundle == null)
            return;

        // Any exception raised while reading or logging the extra is printed and swallowed, so
        // onCreate and onNewIntent carry on.
        try {
            String id = bundle.getString("id");
            if (id != null) {
                HashMap<String, Object> eventData = new HashMap<>();
                eventData.put("value", id);
                HolaLog.getInstance().holaLogEvent("T0I", eventData);
                PluginAdjust.getInstance().logEvent("T0I", eventData);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, processExtraData would re-read the original launch intent's extras.
        setIntent(intent);
        processExtraData();
    }

    @Override
    protected void onPause() {
        // The plugins pause before super.onPause and resume after super.onResume, so each step
        // mirrors the other.
        PluginMgr.onPause();
        PluginAdsSDK.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PluginMgr.onResume();
        PluginAdsSDK.getInstance().onResume();
        // Purchases are queried again on every resume, for example when the user returns from a
        // purchase screen.
        BillingManager.getInstance().queryPurchases();
    }

    @Override
    protected void onDestroy() {
        // A non-root instance skipped setup in onCreate, so it runs only the base teardown and
        // leaves the shared singletons alone.
        if (!isSetUp) {
            super.onDestroy();
            return;
        }
        // Stops the NetworkService component and then, below, also calls the singleton's own
        // onDestroy.
        Intent intentListener = new Intent(this, NetworkService.class);
        stopService(intentListener);
        BillingManager.getInstance().onDestroy();
        PluginAdsSDK.getInstance().onDestroy();
        PluginMgr.onDestroy();
        NetworkService.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        PluginAdsSDK.getInstance().onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PluginAdsSDK.getInstance().onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        PluginAdsSDK.getInstance().onRestart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        PluginAdsSDK.getInstance().onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to the Facebook callback manager and then to PluginMgr, whatever its
        // request code.
        FBHandler.getInstance().getCallbackManager().onActivityResult(requestCode, resultCode, data);
        PluginMgr.onActivityResult(requestCode, resultCode, data);
    }

    public boolean checkPlayServices() {
        // On non-Google billing builds this returns false at once, with no Play Services query and
        // no event.
        if (!BillingManager.getInstance().isGoogle())
            return false;

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        HashMap<String, Object> eventData = new HashMap<>();
        // The status code is logged as a string; for example ConnectionResult.SUCCESS is sent as
        // "0".
        eventData.put("value", String.valueOf(result));
        PluginMgr.logEventFirebase("T0G", eventData);
        PluginMgr.logEventTASDK("T0G", eventData);
        PluginAdjust.getInstance().logEvent("T0G", eventData);

        // A non-success result always returns false, even when a resolution dialog is shown, so
        // the current onCreate skips the Firebase setup.
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }

            return false;
        }

        return true;
    }

    /**
     * Reports whether BillingManager is on the Huawei store; nothing in this class calls it.
     */
    public boolean checkHuawei() {
        return BillingManager.getInstance().isHuawei();
    }
}
