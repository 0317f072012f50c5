/*
 * Robolectric tests that start MainActivity and drive its "Background" plugin through the
 * Capacitor bridge, comparing the script the bridge evaluates in the WebView with an expected
 * fromNative reply. Setup installs a WebView package and a stub WebView provider, then builds the
 * activity. Host state such as the battery optimization exemption, resolvable settings screens and
 * network capabilities is set through Robolectric shadows before or between calls. The call helper
 * posts a bridge message, and idle drains the loopers so queued plugin work and activity results
 * finish before the reply is read. The RecordingWebView shadow keeps the last setNetworkAvailable
 * value for the network test.
 */
package com.alvoto.poishu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import com.getcapacitor.MessageHandler;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

// MainActivity starts as the launcher starts it; the tests set host state only.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void start() {
        // The package and provider must be in place before buildActivity, because setup() runs
        // onCreate, which creates the bridge's WebView.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Stub service worker controller: it returns no settings and ignores any client the
        // activity registers.
        ServiceWorkerController serviceWorkers = new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {
            }
        };
        // The proxy answers getServiceWorkerController with the stub and returns null for every
        // other provider method.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {WebViewFactoryProvider.class},
            (proxy, method, args) -> method.getName().equals("getServiceWorkerController") ? serviceWorkers : null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void startsTheBridgeWithTheBackgroundPlugin() {
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("Background"));
    }

    @Test
    public void statusTellsWhetherTheAppIsExempt() {
        // Robolectric's power manager reports the app as not exempt until setExempt changes it.
        assertEquals(reply("status", false), call("status"));
        setExempt(true);
        assertEquals(reply("status", true), call("status"));
    }

    @Test
    public void allowResolvesAtOnceWhenAlreadyExempt() {
        setExempt(true);
        assertEquals(reply("allow", true), call("allow"));
        // When the app is already exempt, no settings screen is started for a result.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void allowOpensASettingsScreenAndRereadsTheStateWhenItCloses() {
        // No screen takes the direct request: the app's settings page opens, and no reply comes yet.
        assertNull(call("allow"));
        // This consumes the recorded start, so the second getNextStartedActivityForResult below
        // sees only the next request.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
        assertEquals("package:com.alvoto.poishu", started.intent.getDataString());
        setExempt(true);
        // The result is RESULT_CANCELED, yet the reply is true: the plugin rereads the exemption
        // instead of trusting the result code.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(reply("allow", true), idle());

        // An activity with a filter for the request action, the default category and the package
        // scheme makes the direct request resolvable, so allow uses it instead of the app details
        // page.
        setExempt(false);
        ComponentName screen = new ComponentName("com.android.settings", "RequestIgnoreBatteryOptimizations");
        IntentFilter filter = new IntentFilter(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("package");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(screen);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(screen, filter);
        call("allow");
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.intent.getAction());
        assertEquals("package:com.alvoto.poishu", started.intent.getDataString());
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        // RESULT_OK with no exemption still replies false, which confirms again that only the
        // reread state counts.
        assertEquals(reply("allow", false), idle());
    }

    @Test
    public void keepsTheWebViewOnlineStateInStepWithTheNetwork() {
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        RecordingWebView recorder = Shadow.extract(webView);
        // Robolectric's active network has no internet capability.
        assertEquals(Boolean.FALSE, recorder.online);

        Network active = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The active network now reports internet, but nothing has told the activity yet.
        shadowOf(connectivity).setNetworkCapabilities(active, capabilities);
        // A network is lost while the active one still has internet.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            // Each registered callback is told that the active network was lost. The activity
            // rechecks the active network instead of assuming it is offline, so it reports online.
            callback.onLost(active);
        }
        assertEquals(Boolean.TRUE, recorder.online);
        shadowOf(connectivity).setDefaultNetworkActive(false);
        assertEquals(Boolean.FALSE, recorder.online);
        shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // These expected values pin that the default network's active flag decides the state here,
        // even after the internet capability is removed.
        shadowOf(connectivity).setDefaultNetworkActive(true);
        assertEquals(Boolean.TRUE, recorder.online);

        // Destroying the activity must unregister every network callback it registered.
        controller.destroy();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    private void setExempt(boolean exempt) {
        PowerManager powerManager = activity.getSystemService(PowerManager.class);
        shadowOf(powerManager).setIgnoringBatteryOptimizations(activity.getPackageName(), exempt);
    }

    // Posts the message that the web app's native bridge posts, then returns the last script that
    // the bridge evaluated in the WebView.
    private String call(String method) {
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"1\",\"pluginId\":\"Background\",\"methodName\":\"" + method + "\",\"options\":{}}");
        // The fixed callbackId "1" in the message is what lets reply() build the matching expected
        // script.
        return idle();
    }

    /**
     * Every looper is idled, and then the main looper once more, so results posted back to the
     * main thread by background work are also run.
     */
    private String idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Before anything is evaluated this returns null, which is how the pending allow shows
        // that no reply has come.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * The expected script must match the bridge's output character for character, including the
     * key order and save:false.
     */
    private static String reply(String method, boolean allowed) {
        return "window.Capacitor.fromNative({\"save\":false,\"callbackId\":\"1\",\"pluginId\":\"Background\",\"methodName\":\""
            + method + "\",\"success\":true,\"data\":{\"allowed\":" + allowed + "}})";
    }

    // Robolectric's WebView does not record setNetworkAvailable.
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * This stays null until the activity calls setNetworkAvailable, so asserting FALSE
         * separates "set offline" from "never set".
         */
        Boolean online;

        @Implementation
        protected void setNetworkAvailable(boolean available) {
            online = available;
        }
    }
}
