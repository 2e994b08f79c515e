/*
 * Checks only that some non-loopback interface is up, not that it reaches any server. A
 * SocketException is logged and counts as no network.
 */
package com.meldelia.am;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download from, without a Context.
 */
public class NetworkChecker {

	/**
	 * True while some network interface is up and is not loopback.
	 */
	public static boolean isAvailable() {
		try {
			// null when the device has no interface at all
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			if (interfaces == null) {
				return false;
			}
			while (interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				// The first interface that is up and not loopback ends the scan.
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
	}
}
