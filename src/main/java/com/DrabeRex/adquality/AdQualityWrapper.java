/*
 * Starts the IronSource Ad Quality SDK with an app key, a user id and a debug flag. The
 * constructor stores the Activity. init builds an ISAdQualityConfig from its arguments and
 * attaches a listener that only logs the SDK's success or failure. It then hands the config and
 * the stored Activity to the SDK singleton's initialize.
 */
package com.draberex.adquality;

import android.app.Activity;
import android.util.Log;

import com.ironsource.adqualitysdk.sdk.ISAdQualityLogLevel;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;

public class AdQualityWrapper {
    private static final String TAG = "AdQualityWrapper";

    private Activity activity;

    @SuppressWarnings("unused")
    public AdQualityWrapper(Activity activity) {
        Log.d(TAG, "AdQuality extension initialization");
        this.activity = activity;
    }

    @SuppressWarnings("unused")
    public void init(String appKey, String userId, boolean isDebug) {
        // A null key or user id returns before any SDK call, so the SDK is never initialized and
        // only an error is logged.
        if(appKey == null || userId == null) {
            Log.e(TAG, "AdQuality initialization skipped: appKey or userId is null");
            return;
        }

        Log.d(TAG, "AdQuality initialization: appKey=" + appKey + ", userId=" + userId + ", isDebug=" + isDebug);

        com.ironsource.adqualitysdk.sdk.ISAdQualityConfig.Builder AdQualityConfigBuilder = new com.ironsource.adqualitysdk.sdk.ISAdQualityConfig.Builder();
        AdQualityConfigBuilder.setUserId(userId);
        AdQualityConfigBuilder.setAdQualityInitListener(new com.ironsource.adqualitysdk.sdk.ISAdQualityInitListener() {
            @Override
            public void adQualitySdkInitSuccess() {
                Log.d(TAG, "AdQuality SDK initialized successfully");
            }

            @Override
            public void adQualitySdkInitFailed(com.ironsource.adqualitysdk.sdk.ISAdQualityInitError error, String message) {
                // The error is logged by its enum ordinal, and a null message is replaced by
                // "unknown error".
                Log.e(TAG, "AdQuality SDK initialization failed: " + error.ordinal() + ", message: " + (message != null ? message : "unknown error"));
            }
        });
        // The level defaults to INFO; the debug flag raises it to DEBUG and turns on test mode.
        ISAdQualityLogLevel logLevel = ISAdQualityLogLevel.INFO;
        if(isDebug)
        {
            logLevel = ISAdQualityLogLevel.DEBUG;
            AdQualityConfigBuilder.setTestMode(true);
        }
        AdQualityConfigBuilder.setLogLevel(logLevel);

        com.ironsource.adqualitysdk.sdk.ISAdQualityConfig AdQualityConfig = AdQualityConfigBuilder.build();


        IronSourceAdQuality.getInstance().initialize(activity, appKey, AdQualityConfig);

        // This message does not confirm success; the listener callbacks above report the actual
        // outcome.
        Log.d(TAG, "AdQuality is initialized");
    }

}
