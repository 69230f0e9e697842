package com.tibco.ep.dtm.discovery;

/**
 * The discovery failure messages, as MessageFormat patterns.
 */
public final class DiscoveryMessageBundle {
	/** {0} is the node name. */
	public static final String DISCOVERY_SERVICE_NOT_RUNNING =
			"Discovery service is not running on node {0}";
	/** {0} is the service name. */
	public static final String SERVICE_NOT_FOUND = "Service {0} was not found";

	private DiscoveryMessageBundle() {
	}
}
