/*
 * Copies carrier and cell data from the telephony service into a TelephonyInfo whose fields are
 * all set once in its constructor and never change afterwards. One helper is cached for the
 * application context, and each getTelephonyInfo call builds a fresh snapshot from the current
 * phone state. Values that the platform reports as unknown, or that fail to parse as numbers,
 * become null instead of sentinel numbers.
 */
package com.yandex.metrica.impl;

import android.content.Context;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.List;

public class TelephonyInfoHelper {
    private static TelephonyInfoHelper instance;

    private final Context context;

    private TelephonyInfoHelper(final Context context) {
        this.context = context;
    }

    public static synchronized TelephonyInfoHelper getInstance(final Context context) {
        final Context application = context.getApplicationContext();
        // The cached helper is replaced when a different application context arrives, so a helper
        // is never reused across contexts. The method is synchronized so that concurrent first
        // calls cannot each build and store their own instance.
        if (instance == null || instance.context != application) {
            instance = new TelephonyInfoHelper(application);
        }
        return instance;
    }

    public TelephonyInfo getTelephonyInfo() {
        return new TelephonyInfo((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    }

    public static class TelephonyInfo {
        private final String operatorName;
        private final Integer operatorId;
        private final Integer countryCode;
        private final Integer cellId;
        private final Integer locationAreaCode;
        private final Integer signalStrength;

        TelephonyInfo(final TelephonyManager manager) {
            operatorName = manager.getNetworkOperatorName();

            // the numeric operator code is the mobile country code (3 digits) followed by the network code
            final String operator = manager.getNetworkOperator();
            // The code needs more than three characters so that the network part is not empty. For
            // example, "25001" gives country 250 and operator 1, while "" or null leaves both
            // values null.
            final boolean hasCodes = operator != null && operator.length() > 3;
            countryCode = hasCodes ? parse(operator.substring(0, 3)) : null;
            operatorId = hasCodes ? parse(operator.substring(3)) : null;

            final CellLocation location = manager.getCellLocation();
            // Only a GSM location supplies a cell id and area code here; any other kind of
            // location, or none at all, leaves both values null.
            final GsmCellLocation gsm = location instanceof GsmCellLocation ? (GsmCellLocation) location : null;
            // A value of -1 means unknown, so a default GsmCellLocation yields null for both
            // fields.
            cellId = gsm != null ? known(gsm.getCid(), -1) : null;
            locationAreaCode = gsm != null ? known(gsm.getLac(), -1) : null;

            final SignalStrength signal = manager.getSignalStrength();
            final List<CellSignalStrength> strengths = signal != null ? signal.getCellSignalStrengths() : null;
            // Only the first reported cell signal is read. A missing or empty list gives null, and
            // so does a dBm equal to CellInfo.UNAVAILABLE.
            signalStrength = strengths != null && !strengths.isEmpty()
                    ? known(strengths.get(0).getDbm(), CellInfo.UNAVAILABLE) : null;
        }

        /**
         * Returns null for non-numeric text instead of throwing. For example, "abcde" splits into
         * "abc" and "de", and both parse to null.
         */
        private static Integer parse(final String digits) {
            try {
                return Integer.valueOf(digits);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /**
         * Turns the given sentinel into null and boxes any other value unchanged.
         */
        private static Integer known(final int value, final int unknown) {
            return value != unknown ? value : null;
        }

        public String getOperatorName() {
            return operatorName;
        }

        public Integer getOperatorId() {
            return operatorId;
        }

        public Integer getCountryCode() {
            return countryCode;
        }

        public Integer getCellId() {
            return cellId;
        }

        public Integer getLocationAreaCode() {
            return locationAreaCode;
        }

        public Integer getSignalStrength() {
            return signalStrength;
        }
    }
}
