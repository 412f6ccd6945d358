/*
 * Tests the CellularNetworkInfo snapshot under Robolectric. One case loads the example's phone
 * state and checks each field's value. The other case puts every source into an absent or unknown
 * state and expects the checked fields to be null. The shadow services are fetched from the
 * application context once per test instance and changed directly by each case.
 */
package com.yandex.metrica.impl.interact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class CellularNetworkInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowTelephonyManager telephony =
            shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    private final ShadowConnectivityManager connectivity =
            shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

    @Test
    public void snapshotsTheCellularNetworkState() {
        CellularNetworkInfoExample.setPhoneState(context);

        final CellularNetworkInfo info = new CellularNetworkInfo(context);

        assertEquals("MOBILE", info.networkType);
        assertEquals("Example Mobile", info.operatorName);
        assertEquals(Integer.valueOf(250), info.countryCode);
        // The network code "01" from "25001" parses to 1, dropping the leading zero.
        assertEquals(Integer.valueOf(1), info.operatorId);
        assertEquals(Integer.valueOf(1234), info.cellId);
        assertEquals(Integer.valueOf(7), info.locationAreaCode);
        assertEquals(Integer.valueOf(-85), info.signalStrength);
    }

    @Test
    public void unknownStateGivesNulls() {
        connectivity.setActiveNetworkInfo(null);
        // An empty operator string is too short to split, so both codes come out null.
        telephony.setNetworkOperator("");
        telephony.setCellLocation(null);
        telephony.setSignalStrength(null);
        assertAllNull(new CellularNetworkInfo(context));

        // a network that is not connected, a malformed code, a cell location the phone doesn't know
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        // "abcde" is long enough to split, but neither part is numeric. The signal stays null from
        // the first pass because shadow state carries over between the two passes.
        telephony.setNetworkOperator("abcde");
        // A default GsmCellLocation holds -1 for both the cell id and the area code, so both are
        // treated as unknown.
        telephony.setCellLocation(new GsmCellLocation());
        assertAllNull(new CellularNetworkInfo(context));
    }

    /**
     * Covers every field except operatorName, which neither pass sets.
     */
    private static void assertAllNull(final CellularNetworkInfo info) {
        assertNull(info.networkType);
        assertNull(info.countryCode);
        assertNull(info.operatorId);
        assertNull(info.cellId);
        assertNull(info.locationAreaCode);
        assertNull(info.signalStrength);
    }
}
