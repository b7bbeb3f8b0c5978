/*
 * Checks HardwareAddress against the JDK's NetworkInterface list. The returned MAC must equal the
 * hardware address of some interface on this machine. The GUID must be uppercase hex in 12-4-4-4-8
 * groups, start with that MAC and end with a fixed suffix. The test is skipped unless some
 * interface that is up and not loopback reports a hardware address.
 */
package eu.prideno.common.net;

import org.junit.jupiter.api.Test;

import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

class HardwareAddressTest {

    /** The MAC of this machine and the GUID built from it (job 6). */
    @Test
    void macAndGuid() throws Exception {
        boolean hasMac = false;
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            hasMac |= ni.isUp() && !ni.isLoopback() && ni.getHardwareAddress() != null;
        // assumeTrue aborts the test as skipped instead of failing it when no such interface
        // exists.
        assumeTrue(hasMac, "no network interface with a MAC on this machine");

        byte[] mac = HardwareAddress.getHardwareAddress();
        assertNotNull(mac);
        boolean found = false;
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            found |= Arrays.equals(mac, ni.getHardwareAddress());
        assertTrue(found);

        StringBuilder hex = new StringBuilder();
        for (byte b : mac)
            hex.append(String.format("%02X", b));
        String guid = HardwareAddress.getHardwareAddressBasedGuid();
        assertTrue(guid.matches("[0-9A-F]{12}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{8}"), guid);
        // With the dashes removed the GUID is 32 hex digits; the MAC's hex must be their prefix.
        assertTrue(guid.replace("-", "").startsWith(hex.toString()), guid);
        assertTrue(guid.endsWith("342213"), guid);
    }
}
