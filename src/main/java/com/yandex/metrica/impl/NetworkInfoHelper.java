/*
 * Reports the type name of the device's active network, wrapped in an immutable NetworkDetails
 * holder.
 */
package com.yandex.metrica.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkInfoHelper {

    public static NetworkDetails getNetworkDetails(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        // A null is returned both when there is no active network and when the active one is not
        // connected, so callers get no type for a network that is still connecting.
        return info != null && info.isConnected() ? new NetworkDetails(info.getTypeName()) : null;
    }

    public static class NetworkDetails {
        public final String type;

        NetworkDetails(final String type) {
            this.type = type;
        }
    }
}
