/*
 * Checks SignalIconResolver's three lookups against drawable resource ids, run under Robolectric
 * so the generated R ids resolve. bigLevelIcon maps a percentage to a band icon. levelIcon also
 * picks a dark variant when its second argument is false. signalIcon is checked only for a null
 * strength.
 */
package com.melnovio.netmaster.app.accesspoint;

import static org.junit.Assert.assertEquals;

import com.melnovio.netmaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignalIconResolverTest {

    @Test
    public void bigLevelIconMapsBandsAndOutOfRange() {
        assertEquals(R.drawable.wfsdk_ic_big_wifi_level_0_5, SignalIconResolver.bigLevelIcon(5));
        assertEquals(R.drawable.wfsdk_ic_big_wifi_level_36_50, SignalIconResolver.bigLevelIcon(42));
        assertEquals(R.drawable.wfsdk_ic_big_wifi_level_96_100, SignalIconResolver.bigLevelIcon(100));
        // 0 and 101 both fall outside the banded range and share the plain level-0 icon, while 5
        // is already inside the lowest 0-5 band.
        assertEquals(R.drawable.wfsdk_ic_big_wifi_level_0, SignalIconResolver.bigLevelIcon(0));
        assertEquals(R.drawable.wfsdk_ic_big_wifi_level_0, SignalIconResolver.bigLevelIcon(101));
    }

    @Test
    public void levelIconPicksDarkVariantWithoutPasswordAndZeroOutOfRange() {
        // Unlike bigLevelIcon, level 0 here lands in the 0-5 band, and an out-of-range level gives
        // resource id 0 rather than a fallback drawable.
        assertEquals(R.drawable.wfsdk_ic_wifi_level_0_5, SignalIconResolver.levelIcon(0, true));
        assertEquals(R.drawable.wfsdk_ic_wifi_level_66_80_dark, SignalIconResolver.levelIcon(70, false));
        assertEquals(0, SignalIconResolver.levelIcon(-1, true));
    }

    @Test
    public void signalIconFallsBackToStrongestWhenStrengthIsMissing() {
        assertEquals(R.drawable.wfsdk_signal_005, SignalIconResolver.signalIcon(null));
    }
}
