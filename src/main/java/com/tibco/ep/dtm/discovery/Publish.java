package com.tibco.ep.dtm.discovery;

import com.kabira.platform.discovery.DiscoveryService;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Publish a service on the local node.
 */
public class Publish {
	/**
	 * Add a service to the discovery service.
	 *
	 * @param name
	 *            Service name in the form <node name>.<service identifier>
	 * @param type
	 *            Service type
	 * @param address
	 *            Service address, optional.
	 * @param properties
	 *            Properties map, optional.
	 * @throws DiscoveryException
	 *             If external discovery service failed
	 */
	public void add(final String name, final String type, final Optional<String> address,
			final Optional<Map<String, String>> properties) throws DiscoveryException {
		final String[] propertyNames;
		final String[] propertyValues;

		// Convert propertyMap to String arrays
		if (properties.isPresent()) {
			final Map<String, String> propertyMap = properties.get();
			final int numProperties = propertyMap.size();
			propertyNames = new String[numProperties];
			propertyValues = new String[numProperties];

			int propertyNum = 0;
			// Names and values are filled in the same map iteration order, so index i of each
			// array forms one pair.
			for (final Map.Entry<String, String> entry : propertyMap.entrySet()) {
				assert propertyNum < numProperties : "logic error in add";
				propertyNames[propertyNum] = entry.getKey();
				propertyValues[propertyNum] = entry.getValue();
				propertyNum++;
			}
		} else {
			propertyNames = new String[0];
			propertyValues = new String[0];
		}

		// The audit runs before the DiscoveryService call, so a rejected property stops the whole
		// add and nothing is published. Absent properties become an empty map, which the audit
		// accepts at once.
		auditProperties(name, properties.orElseGet(HashMap::new));

		try {
			// Invoke the back end Discovery Service API
			DiscoveryService.addService(name, type, address.orElse(""), propertyNames,
					propertyValues);
		} catch (final DiscoveryService.DiscoveryException e) {
			final String message = e.getMessage();

			// The failure is recognised by message text. The rewrapped message names this node and
			// keeps the original exception as the cause.
			if (message.contains("discovery service is not running")) {
				final String exception =
						MessageFormat.format(DiscoveryMessageBundle.DISCOVERY_SERVICE_NOT_RUNNING,
								System.getProperty("com.kabira.platform.node.name"));
				throw new DiscoveryException(exception, e);
			}
			throw new DiscoveryException(e.getMessage(), e);
		}
	}

	public void remove(final String serviceName) throws DiscoveryException {
		try {
			// Invoke the back end Discovery Service API
			DiscoveryService.removeService(serviceName);
		} catch (final DiscoveryService.DiscoveryException e) {
			throw new DiscoveryException(e.getMessage(), e);
		}
	}

	/**
	 * Set a service property to the value provided.
	 *
	 */
	public void setProperty(final String serviceName, final String propertyName,
			final String propertyValue) throws DiscoveryException {
		auditProperties(serviceName, Collections.singletonMap(propertyName, propertyValue));

		try {
			// Invoke the back end Discovery Service API
			DiscoveryService.setServiceProperty(serviceName, propertyName, propertyValue);
		} catch (final DiscoveryService.DiscoveryException e) {
			final String message = e.getMessage();

			if (message.contains("discovery service is not running")) {
				final String exception =
						MessageFormat.format(DiscoveryMessageBundle.DISCOVERY_SERVICE_NOT_RUNNING,
								System.getProperty("com.kabira.platform.node.name"));
				throw new DiscoveryException(exception, e);
			} else if (message.contains("failed to find service ")) {
				final String exception =
						MessageFormat.format(DiscoveryMessageBundle.SERVICE_NOT_FOUND, serviceName);
				throw new DiscoveryException(exception);
			} else {
				throw new DiscoveryException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Failures are swallowed, so this never throws, even when the service or the property does not
	 * exist.
	 */
	public void removeProperty(final String serviceName, final String propertyName) {
		try {
			DiscoveryService.removeServiceProperty(serviceName, propertyName);
		} catch (final DiscoveryService.DiscoveryException e) {
			// Failures to remove the property are ignored
		}
	}

	/**
	 * Check if the service property name is supported for specified service type.
	 *
	 * @param serviceName
	 *            service unique name
	 * @param properties
	 *            the properties to check for valid values
	 * @throws DiscoveryException
	 *             if the property is not one supported for the service type
	 */
	private void auditProperties(final String serviceName, final Map<String, String> properties)
			throws DiscoveryException {
		if (properties.isEmpty()) return;

		// The service type is the text before the first dot. For example, "liveview.x.y" gives
		// "liveview". A name without a dot skips all checks.
		final int index = serviceName.indexOf('.');
		if (index == -1) return; // no service type prefix

		final String serviceType = serviceName.substring(0, index);
		switch (serviceType) {
			case "liveview":
				auditLiveViewProperties(serviceName, properties);
				break;

			case "eventflow":
				// Any non-empty property set is rejected for EventFlow services, on both add and
				// setProperty.
				throw new DiscoveryException("Dynamic properties are not supported on the " +
						serviceType + " service type");

			// Node services and unknown types are accepted without checks.
			case "node":
			default:
				// No special checking required
				break;
		}
	}

	/**
	 * Audit the properties to assure that only Function can be set, and only
	 * to a valid LiveView function value.
	 *
	 * @param serviceName
	 *            service name
	 * @param properties
	 *            property name/value pairs
	 * @throws DiscoveryException
	 *             when an unsupported property name or value
	 */
	private void auditLiveViewProperties(final String serviceName,
			final Map<String, String> properties) throws DiscoveryException {
		// Only the key "Function" is allowed, with a value that LiveViewFunction.validString
		// accepts. The first bad entry in map iteration order is the one reported.
		for (final Map.Entry<String, String> entry : properties.entrySet()) {
			if (!entry.getKey().equals("Function")) {
				throw new DiscoveryException(entry.getKey() +
						" is not a supported property on service " + serviceName);
			}
			if (!IService.LiveViewFunction.validString(entry.getValue())) {
				throw new DiscoveryException(entry.getValue() +
						" is not a supported value for property Function on service " + serviceName);
			}
		}
	}
}
