// Stand-in for the node runtime's discovery service, which cannot be had here: it keeps the
// names published on this node and hands each call to the started bridge.
package com.kabira.platform.discovery;

import java.util.HashSet;
import java.util.Set;

/**
 * The node's discovery service.
 */
public class DiscoveryService {
	/**
	 * A discovery service failure.
	 */
	public static class DiscoveryException extends Exception {
		private static final long serialVersionUID = 1L;

		public DiscoveryException(final String message) {
			super(message);
		}
	}

	private static final Set<String> SERVICES = new HashSet<>();
	private static DiscoveryBridge s_bridge;

	/**
	 * Start the discovery service with the bridge, as the node does.
	 */
	public static synchronized void start(final DiscoveryBridge bridge) throws DiscoveryException {
		bridge.start();
		s_bridge = bridge;
	}

	/**
	 * Stop the discovery service and its bridge.
	 */
	public static synchronized void stop() {
		if (s_bridge != null) {
			s_bridge.stop();
			s_bridge = null;
			SERVICES.clear();
		}
	}

	public static synchronized void addService(final String name, final String type,
			final String address, final String[] propertyNames, final String[] propertyValues)
			throws DiscoveryException {
		bridge().addService(name, type, address, propertyNames, propertyValues);
		SERVICES.add(name);
	}

	public static synchronized void removeService(final String name) throws DiscoveryException {
		bridge().removeService(name);
		SERVICES.remove(name);
	}

	public static synchronized void setServiceProperty(final String name, final String property,
			final String value) throws DiscoveryException {
		final DiscoveryBridge bridge = bridge();
		if (!SERVICES.contains(name)) {
			throw new DiscoveryException("failed to find service " + name);
		}
		bridge.setServiceProperty(name, property, value);
	}

	public static synchronized void removeServiceProperty(final String name, final String property)
			throws DiscoveryException {
		bridge().clearServiceProperty(name, property);
	}

	private static DiscoveryBridge bridge() throws DiscoveryException {
		if (s_bridge == null) {
			throw new DiscoveryException("discovery service is not running");
		}
		return s_bridge;
	}
}
