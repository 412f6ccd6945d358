/*
 * Captures a one-time snapshot of cellular details when constructed: the network type comes from
 * the network-details helper, and the operator, country, cell, area and signal values come from
 * the telephony-info helper. All fields are final, so later radio changes never show in an
 * existing instance. toString turns the snapshot into key/value text. The keys and separators come
 * from CipherStringDecoder.decode, and null or empty values are left out.
 */
package com.yandex.metrica.impl.interact;

import android.content.Context;
import android.text.TextUtils;

import com.yandex.metrica.impl.NetworkInfoHelper;
import com.yandex.metrica.impl.TelephonyInfoHelper;

import java.util.HashMap;
import java.util.Map;

public class CellularNetworkInfo {
    public final String networkType;
    public final String operatorName;
    public final Integer operatorId;
    public final Integer countryCode;
    public final Integer cellId;
    public final Integer locationAreaCode;
    public final Integer signalStrength;

    public CellularNetworkInfo(final Context context) {
        final TelephonyInfoHelper.TelephonyInfo telephonyInfo = TelephonyInfoHelper.getInstance(context).getTelephonyInfo();
        final NetworkInfoHelper.NetworkDetails networkDetails = NetworkInfoHelper.getNetworkDetails(context);

        // getNetworkDetails may return null. In that case networkType stays null and toString
        // drops it.
        networkType = networkDetails != null ? networkDetails.type : null;
        operatorName = telephonyInfo.getOperatorName();
        operatorId = telephonyInfo.getOperatorId();
        countryCode = telephonyInfo.getCountryCode();
        cellId = telephonyInfo.getCellId();
        locationAreaCode = telephonyInfo.getLocationAreaCode();
        signalStrength = telephonyInfo.getSignalStrength();
    }

    @Override
    public String toString() {
        // HashMap iteration order is not insertion order, so the pairs in the output follow the
        // map's hashing, not the order of these puts.
        Map<String, String> map = new HashMap<String, String>();
        map.put(CipherStringDecoder.decode(""), networkType);
        map.put(CipherStringDecoder.decode(""), operatorName);
        // Integer fields become strings only when present. A null stays null so the loop below
        // skips it.
        map.put(CipherStringDecoder.decode(""), countryCode != null ? String.valueOf(countryCode) : null);
        map.put(CipherStringDecoder.decode(""), operatorId != null ? String.valueOf(operatorId) : null);
        map.put(CipherStringDecoder.decode(""), cellId != null ? String.valueOf(cellId) : null);
        map.put(CipherStringDecoder.decode(""), locationAreaCode != null ? String.valueOf(locationAreaCode) : null);
        map.put(CipherStringDecoder.decode(""), signalStrength != null ? String.valueOf(signalStrength) : null);

        StringBuilder builder = new StringBuilder();
        // spacer is empty until the first pair is written and is set only after that. The
        // separator therefore sits between pairs, never before the first or after the last.
        String spacer = "";
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String value = entry.getValue();
            // TextUtils.isEmpty is true for both null and "", so a missing field leaves no key
            // behind.
            if (!TextUtils.isEmpty(value)) {
                builder.append(spacer);

                spacer = CipherStringDecoder.decode("");
                builder.append(entry.getKey());
                builder.append(CipherStringDecoder.decode(""));
                builder.append(value);
            }
        }
        return builder.toString();
    }
}
