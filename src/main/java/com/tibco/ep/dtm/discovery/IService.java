package com.tibco.ep.dtm.discovery;

import java.util.Map;
import java.util.Optional;

/**
 * A discovery service found by a lookup.
 */
public interface IService {
	/**
	 * The values of the Function property of a LiveView service.
	 */
	enum LiveViewFunction {
		DATA_LAYER,
		SERVICE_LAYER;

		/**
		 * @param value - the string to check
		 * @return true if the string is the name of a function
		 */
		public static boolean validString(final String value) {
			for (final LiveViewFunction function : values()) {
				if (function.name().equals(value)) return true;
			}
			return false;
		}
	}

	/**
	 * @return the service name
	 */
	String getName();

	/**
	 * @return the service type
	 */
	String getType();

	/**
	 * @return the service address, empty when the service has none
	 */
	Optional<String> getAddress();

	/**
	 * @return the property names and values, empty when the service has no property
	 */
	Optional<Map<String, String>> getProperties();

	/**
	 * @param name - the property name
	 * @return the property value, empty when the service does not have the property
	 */
	Optional<String> getProperty(String name);
}
