/*
 * Walks the device's network interfaces and reports whether any non-loopback one is up with an
 * address; this shows that a network is attached, not that a given server can be reached.
 */
package com.meltadex.app;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network to download over. It needs no Context: it asks the
 * network interfaces themselves.
 */
public class NetworkChecker
{
    /**
     * True while an interface other than loopback is up and has an address.
     */
    public static boolean isNetworkAvailable()
    {
        try {

            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {

                // Loopback is skipped because it is always up and has an address.
                if (networkInterface.isUp() && !networkInterface.isLoopback()
                        && networkInterface.getInterfaceAddresses().size() > 0)
                    return true;
            }
        }
        catch (SocketException e) {

            // The device has no configured interface at all
        }

        return false;
    }
}
