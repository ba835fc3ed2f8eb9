package com.supersonic.mediationsdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.supersonic.mediationsdk.sdk.GeneralProperties;

/**
 * Gathers the device's and app's properties into GeneralProperties and saves them, so that the
 * next session sends this session's stored events with them.
 */
public class GeneralPropertiesWorker implements Runnable {
    private final Context mContext;

    public GeneralPropertiesWorker(Context context) {
        // Holds the application context rather than the given one, so a passed Activity is not
        // kept alive while the task waits.
        mContext = context.getApplicationContext();
    }

    @Override
    public void run() {
        // Adds to the shared object: keys from earlier runs remain, and the same keys are
        // overwritten.
        GeneralProperties properties = GeneralProperties.getProperties();
        properties.putKey("osType", "Android");
        properties.putKey("osVersion", Build.VERSION.RELEASE);
        properties.putKey("deviceModel", Build.MODEL);
        properties.putKey("bundleId", mContext.getPackageName());
        try {
            properties.putKey("appVersion",
                    mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package only leaves appVersion unset; the other keys are still saved.
            e.printStackTrace();
        }
        // Saved last so that the stored copy holds every key put above.
        SupersonicUtils.saveGeneralProperties(mContext, properties.toJSON());
    }
}
