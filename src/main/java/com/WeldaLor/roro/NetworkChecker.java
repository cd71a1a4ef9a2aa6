package com.WeldaLor.roro;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether a network can be reached.
 */
public final class NetworkChecker {
	private NetworkChecker() {
	}

	/** @return true when a network interface other than loopback is up. */
	public static boolean isAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				// An interface being up is the whole test here. No host is contacted.
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
			}
		}
		catch (SocketException e) {
		}
		// A SocketException also counts as no network.
		return false;
	}
}
