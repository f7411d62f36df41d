/*
 * Maps numbers to drawable ids. Two methods sort a Wi‑Fi level into eight ranges: 0–5, 6–20,
 * 21–35, 36–50, 51–65, 66–80, 81–95 and 96–100. The third maps a cellular SignalStrength level to
 * one of five signal images. All methods are static and share no state.
 */
package com.melnovio.netmaster.app.accesspoint;

import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;

import com.melnovio.netmaster.R;

public class SignalIconResolver {

    public static int bigLevelIcon(int level) {
        // Each ternary step asks whether the level is outside the current band and, if so, moves
        // on to the next band. Only 1–5 pick the 0_5 icon. Zero, negatives and anything above 100
        // fall through every test to the separate level_0 icon. For example, 50 fails the first
        // three tests and returns the 36_50 icon.
        return (level <= 0 || level > 5) ? (level < 6 || level > 20) ? (level < 21 || level > 35) ? (level < 36 || level > 50) ? (level < 51 || level > 65) ? (level < 66 || level > 80) ? (level < 81 || level > 95) ? (level < 96 || level > 100) ? R.drawable.wfsdk_ic_big_wifi_level_0 : R.drawable.wfsdk_ic_big_wifi_level_96_100 : R.drawable.wfsdk_ic_big_wifi_level_81_95 : R.drawable.wfsdk_ic_big_wifi_level_66_80 : R.drawable.wfsdk_ic_big_wifi_level_51_65 : R.drawable.wfsdk_ic_big_wifi_level_36_50 : R.drawable.wfsdk_ic_big_wifi_level_21_35 : R.drawable.wfsdk_ic_big_wifi_level_6_20 : R.drawable.wfsdk_ic_big_wifi_level_0_5;
    }

    /**
     * Uses the same bands, but here 0 belongs to the 0–5 band. Out-of-range levels return 0, which
     * is not a drawable id. When saved is true the plain icon is used; when it is false the
     * _dark variant is used.
     */
    public static int levelIcon(int level, boolean saved) {
        // For example, level 0 with saved false returns wfsdk_ic_wifi_level_0_5_dark, and level
        // 101 falls through every band and returns 0.
        return (level < 0 || level > 5) ? (level < 6 || level > 20) ? (level < 21 || level > 35) ? (level < 36 || level > 50) ? (level < 51 || level > 65) ? (level < 66 || level > 80) ? (level < 81 || level > 95) ? (level < 96 || level > 100) ? 0 : saved ? R.drawable.wfsdk_ic_wifi_level_96_100 : R.drawable.wfsdk_ic_wifi_level_96_100_dark : saved ? R.drawable.wfsdk_ic_wifi_level_81_95 : R.drawable.wfsdk_ic_wifi_level_81_95_dark : saved ? R.drawable.wfsdk_ic_wifi_level_66_80 : R.drawable.wfsdk_ic_wifi_level_66_80_dark : saved ? R.drawable.wfsdk_ic_wifi_level_51_65 : R.drawable.wfsdk_ic_wifi_level_51_65_dark : saved ? R.drawable.wfsdk_ic_wifi_level_36_50 : R.drawable.wfsdk_ic_wifi_level_36_50_dark : saved ? R.drawable.wfsdk_ic_wifi_level_21_35 : R.drawable.wfsdk_ic_wifi_level_21_35_dark : saved ? R.drawable.wfsdk_ic_wifi_level_6_20 : R.drawable.wfsdk_ic_wifi_level_6_20_dark : saved ? R.drawable.wfsdk_ic_wifi_level_0_5 : R.drawable.wfsdk_ic_wifi_level_0_5_dark;
    }

    public static int signalIcon(SignalStrength ss) {
        // If getLevel() throws, which includes a null ss, the default SIGNAL_STRENGTH_GREAT stays
        // and the strongest icon is shown.
        int signal = CellSignalStrength.SIGNAL_STRENGTH_GREAT;
        try {
            signal = ss.getLevel();
        } catch (Exception e) {
        }
        // The four lower levels map to signal_001 through signal_004. SIGNAL_STRENGTH_GREAT and
        // any other value take the default and get signal_005.
        switch (signal) {
            case CellSignalStrength.SIGNAL_STRENGTH_NONE_OR_UNKNOWN:
                return R.drawable.wfsdk_signal_001;
            case CellSignalStrength.SIGNAL_STRENGTH_POOR:
                return R.drawable.wfsdk_signal_002;
            case CellSignalStrength.SIGNAL_STRENGTH_MODERATE:
                return R.drawable.wfsdk_signal_003;
            case CellSignalStrength.SIGNAL_STRENGTH_GOOD:
                return R.drawable.wfsdk_signal_004;
            default:
                return R.drawable.wfsdk_signal_005;
        }
    }
}
