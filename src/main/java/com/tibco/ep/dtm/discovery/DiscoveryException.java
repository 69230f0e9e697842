package com.tibco.ep.dtm.discovery;

/**
 * A discovery failure, in Kubernetes or in the node's discovery service.
 */
public class DiscoveryException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * @param message - the failure
	 */
	public DiscoveryException(final String message) {
		super(message);
	}

	/**
	 * @param message - the failure
	 * @param cause - the exception that caused it
	 */
	public DiscoveryException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
