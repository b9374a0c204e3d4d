/*
 * Walks every network interface and its addresses in the order Java lists them. It returns the
 * first non-loopback address whose raw form is four bytes, which is an IPv4 one. The context is
 * not kept.
 */
package com.tortemex.selfdriving.common;

import android.content.Context;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's network address.
 */
public class GetNetStatus {

	public GetNetStatus(Context context) {
	}

	/** The first IPv4 address that is not a loopback one, or null. */
	public String getIpAddress() {
		try {
			for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(face.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address.getAddress().length == 4) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as an error listing interfaces, is printed and ends in null.
			e.printStackTrace();
		}
		return null;
	}
}
