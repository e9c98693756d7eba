/*
 * Collects the host's non-loopback IPv4 addresses from all network interfaces into one immutable
 * set. If the interfaces can't be enumerated, the result is an empty set, not an exception.
 */
package com.ralvera.calls.utils;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.ralvera.utils.CodeStyle;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Networking {
	private static final Logger log = LoggerFactory.getLogger(Networking.class);
	
	private Networking() {
		CodeStyle.noop();
	}
	
	public static Set<InetAddress> getIPAddresses() {
		Set<InetAddress> addresses = new HashSet<>();
		Enumeration<NetworkInterface> interfaces = getInterfaces();
		while (interfaces.hasMoreElements()) {
			NetworkInterface networkInterface = interfaces.nextElement();
			// Sets.union returns a view, so each pass wraps the previous one. The copyOf below
			// turns the chain into one standalone immutable set.
			addresses = Sets.union(addresses, getInetAddresses(networkInterface.getInetAddresses()));
		}
		return ImmutableSet.copyOf(addresses);
	}

	private static Enumeration<NetworkInterface> getInterfaces() {
		Enumeration<NetworkInterface> networkInterfaces;
		try {
			networkInterfaces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			log.debug("Failed to get network interfaces enumeration", e);
			// The SocketException is logged only at debug level, and the caller gets an empty set.
			networkInterfaces = Collections.emptyEnumeration();
		}
		return networkInterfaces;
	}
	
	
	private static Set<InetAddress> getInetAddresses(final Enumeration<InetAddress> enumIpAddr) {
		final Set<InetAddress> newAddresses = new HashSet<>();
		while (enumIpAddr.hasMoreElements()) {
			final InetAddress inetAddress = enumIpAddr.nextElement();
			// Loopback addresses and all IPv6 addresses are skipped.
			if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
				newAddresses.add(inetAddress);
			} 
			// TODO support InetAddressIpv6 ?
		}
		return ImmutableSet.copyOf(newAddresses);
	}
}
