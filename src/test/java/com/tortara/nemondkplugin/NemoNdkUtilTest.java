/*
 * Checks NemoNdkUtil.getDeviceInfo against the online processor count read from Linux sysfs, so
 * the test needs a Linux host.
 */
package com.tortara.nemondkplugin;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class NemoNdkUtilTest {
    @Test
    public void deviceInfoIsTheMachinesOnlineProcessorCount() throws Exception {
        // The kernel lists the online processors as ranges, e.g. "0-3" or "0,2-5".
        int online = 0;
        for (String range : Files.readString(Paths.get("/sys/devices/system/cpu/online")).trim().split(",")) {
            String[] ends = range.split("-");
            // A single number counts as one processor. A range counts both ends, so "0,2-5" gives
            // 1 + (5 - 2 + 1) = 5.
            online += ends.length == 1 ? 1 : Integer.parseInt(ends[1]) - Integer.parseInt(ends[0]) + 1;
        }
        assertEquals(online, NemoNdkUtil.getDeviceInfo());
    }
}
