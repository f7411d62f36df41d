package com.melnovio.netmaster.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        CommonUtils.init(context, "11017_6001_001");
    }

    @Test
    public void rateDialogIsDueOnlyOnceAfterArming() {
        assertFalse(CommonUtils.shouldShowRate());
        CommonUtils.armRateDialog();
        assertTrue(CommonUtils.shouldShowRate());
        CommonUtils.setRated();
        assertFalse(CommonUtils.shouldShowRate());
        CommonUtils.armRateDialog();
        assertFalse(CommonUtils.shouldShowRate());
    }

    @Test
    public void arpCountSkipsHeaderAndIncompleteEntries() throws Exception {
        File arp = File.createTempFile("arp", null);
        arp.deleteOnExit();
        Files.write(arp.toPath(), ("IP address       HW type     Flags       HW address            Mask     Device\n"
                + "192.168.1.1      0x1         0x2         a4:2b:b0:11:22:33     *        wlan0\n"
                + "192.168.1.23     0x1         0x0         00:00:00:00:00:00     *        wlan0\n"
                + "192.168.1.40     0x1         0x2         3c:22:fb:aa:bb:cc     *        wlan0\n").getBytes("UTF-8"));
        String saved = CommonUtils.arpFile;
        try {
            CommonUtils.arpFile = arp.getPath();
            assertEquals(2, CommonUtils.countArpEntries());
            CommonUtils.arpFile = arp.getPath() + ".missing";
            assertEquals(0, CommonUtils.countArpEntries());
        } finally {
            CommonUtils.arpFile = saved;
        }
    }

    @Test
    public void officialPackageAndDefaultSettings() {
        assertTrue(CommonUtils.isOfficialPackage());
        // The floating window and the usage window are on until switched off.
        assertTrue(CommonUtils.isShowFloating() && !CommonUtils.isEnabled());
        assertTrue(CommonUtils.isShowDataUsageNotification());
        assertEquals(5, CommonUtils.getSpeedLevel(0));
        assertEquals(1, CommonUtils.getSpeedLevel(9));
    }
}
