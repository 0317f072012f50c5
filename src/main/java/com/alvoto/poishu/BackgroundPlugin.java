/*
 * Exposes a Capacitor plugin named Background that tells the web layer whether the app is exempt
 * from battery optimizations and can ask the user to grant that exemption. Both calls resolve with
 * an object holding one boolean, allowed, which is read fresh from PowerManager each time.
 */
package com.alvoto.poishu;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Background")
public class BackgroundPlugin extends Plugin {

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(result());
    }

    @PluginMethod
    public void allow(PluginCall call) {
        if (isAllowed()) {
            call.resolve(result());
            return;
        }

        Uri uri = Uri.parse("package:" + getContext().getPackageName());
        Intent request = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri);
        Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        // Prefers the direct exemption prompt. If no activity on the device handles it, the app's
        // details settings screen opens instead.
        Intent intent = request.resolveActivity(getContext().getPackageManager()) == null ? fallback : request;
        startActivityForResult(call, intent, "afterAllow");
    }

    @ActivityCallback
    private void afterAllow(PluginCall call, ActivityResult result) {
        // The activity result code is ignored and the state is checked again, because the user may
        // return without granting the exemption.
        call.resolve(result());
    }

    private boolean isAllowed() {
        PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName());
    }

    private JSObject result() {
        JSObject result = new JSObject();
        result.put("allowed", isAllowed());
        return result;
    }
}
