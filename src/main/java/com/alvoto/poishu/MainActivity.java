/*
 * Hosts the Capacitor bridge, registers the Background plugin, and keeps the WebView's
 * network-available flag in step with the device's default network. Connectivity is read once at
 * startup, then updated by a default-network callback that is unregistered when the activity is
 * destroyed.
 */
package com.alvoto.poishu;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, which builds the bridge, so the plugin is known to it.
        registerPlugin(BackgroundPlugin.class);
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the bridge and its WebView usually exist when updates are
        // posted.
        watchNetwork();
    }

    @Override
    public void onDestroy() {
        if (connectivityManager != null && networkCallback != null) {
            try {
                // Unregistering a callback that is not registered throws IllegalArgumentException,
                // which is swallowed so destroy still completes.
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException ignored) {
            }
        }
        super.onDestroy();
    }

    private void watchNetwork() {
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return;
        }

        setWebViewOnline(isConnected());
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                setWebViewOnline(true);
            }

            @Override
            public void onLost(Network network) {
                // Losing one network does not mean offline. The active network is checked again,
                // so a switch from Wi-Fi to mobile data keeps the WebView online.
                setWebViewOnline(isConnected());
            }
        };
        connectivityManager.registerDefaultNetworkCallback(networkCallback);
    }

    private boolean isConnected() {
        Network network = connectivityManager.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private void setWebViewOnline(boolean online) {
        // Network callbacks arrive off the main thread, but the WebView must be touched on the UI
        // thread.
        runOnUiThread(() -> {
            if (bridge == null) {
                return;
            }
            WebView webView = bridge.getWebView();
            if (webView != null) {
                webView.setNetworkAvailable(online);
            }
        });
    }
}
