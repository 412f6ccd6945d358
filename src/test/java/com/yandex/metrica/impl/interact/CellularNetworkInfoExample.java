/*
 * Puts a simulated mobile phone into a known state and prints seven fields of the
 * CellularNetworkInfo built from it, one name=value line each. The setPhoneState helper is
 * package-visible so the tests can load exactly the same state and assert the values printed here.
 */
package com.yandex.metrica.impl.interact;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/**
 * The README's example: Robolectric plays the phone, whose state is set here, and the snapshot is printed.
 * Run it with: mvn -q test -Dtest=CellularNetworkInfoExample
 */
@RunWith(RobolectricTestRunner.class)
public class CellularNetworkInfoExample {

    @Test
    public void printSnapshot() {
        final Context context = RuntimeEnvironment.getApplication();
        setPhoneState(context);

        final CellularNetworkInfo info = new CellularNetworkInfo(context);
        System.out.println("networkType=" + info.networkType);
        System.out.println("operatorName=" + info.operatorName);
        System.out.println("countryCode=" + info.countryCode);
        System.out.println("operatorId=" + info.operatorId);
        System.out.println("cellId=" + info.cellId);
        System.out.println("locationAreaCode=" + info.locationAreaCode);
        System.out.println("signalStrength=" + info.signalStrength);
    }

    /** A connected mobile network on operator 250-01, GSM cell 1234 in area 7, a signal of -85 dBm. */
    static void setPhoneState(final Context context) {
        final NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // The factory call above takes no name argument, so the type name is written by reflection
        // to make the network report MOBILE.
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        // Registers the network as the active one on the shadow connectivity service.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(mobile);
        final ShadowTelephonyManager telephony =
                shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setNetworkOperatorName("Example Mobile");
        // The five digits are country code 250 followed by network code "01", which parses to 1.
        telephony.setNetworkOperator("25001");
        final GsmCellLocation location = new GsmCellLocation();
        // The area code comes first in this call and the cell id second, giving area 7 and cell
        // 1234.
        location.setLacAndCid(7, 1234);
        telephony.setCellLocation(location);
        // A single GSM cell strength with RSSI -85 is the first and only entry, so the snapshot
        // reads -85 from it.
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Collections.<CellSignalStrength>singletonList(
                        CellSignalStrengthGsmBuilder.newBuilder().setRssi(-85).build()))
                .build());
    }
}
