/*
 * Stand-in for the crash-report service's SDK, which no registry here serves: it only keeps
 * the kits the app starts, and sends nothing anywhere. Only what the app calls.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class Fabric {
    private static Fabric sInstance;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        sInstance = new Fabric(Arrays.asList(kits));
        Log.d("Fabric", "Started " + sInstance.kits.size() + " kit(s), crash reports stay on the device");
        return sInstance;
    }
}
