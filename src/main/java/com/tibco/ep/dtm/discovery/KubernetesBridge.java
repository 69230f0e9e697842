package com.tibco.ep.dtm.discovery;

import com.kabira.platform.OutParameter;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.discovery.DiscoveryBridge;
import com.kabira.platform.discovery.DiscoveryService;
import com.kabira.platform.disteng.DEPartitionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Discovery bridge that maps discovery service publications into Kubernetes.
 */
public class KubernetesBridge extends DiscoveryBridge {

	private final static Logger LOGGER =
			LoggerFactory.getLogger(KubernetesBridge.class);
	/**
	 * Read once at class load. The value is null if the system property is unset.
	 */
	private final static String NODE_NAME =
			System.getProperty("com.kabira.platform.node.name");

	@ByReference
	private final KubernetesPublish m_publish;
	/**
	 * These arrays only grow. The index of each name, plus one, is the engine instance number
	 * passed to KubernetesPublish for add and remove. The same name must therefore map to the same
	 * slot on every call.
	 */
	private String[] m_eventFlowServices = new String[0];
	private String[] m_liveViewServices = new String[0];

	/**
	 * Create the bridge implementation.
	 */
	public KubernetesBridge() {
		m_publish = new KubernetesPublish();
	}

	/**
	 * Initialize the process local Kubernetes service cache.
	 * @param serviceToIgnore - the service to ignore
	 */
	public static void initializeK8sCache(final String serviceToIgnore) {
		// The cache is static and process-wide, not tied to this bridge instance.
		K8sServiceCache.initializeProcessLocalCache(serviceToIgnore);
	}

	public static void stopK8sCache() {
		K8sServiceCache.stopProcessLocalCache();
	}

	/**
	 * Start the discovery instance up. This removes the stale service for the node.
	 *
	 * @throws DiscoveryService.DiscoveryException
	 *             If the service could not be started
	 */
	@Override
	public void start() throws DiscoveryService.DiscoveryException {
		try {
			// remove any stale node service
			m_publish.removeService(NODE_NAME, NODE_NAME, 0);
		} catch (final com.tibco.ep.dtm.discovery.DiscoveryException e) {
			// Only the message is carried over; the original exception is not attached as the
			// cause.
			throw new DiscoveryService.DiscoveryException(e.getMessage());
		}
	}

	/**
	 * Stop the discovery instance.
	 */
	@Override
	public void stop() {
		try {
			// Failure is only logged, so stop never throws.
			m_publish.removeService(NODE_NAME, NODE_NAME, 0);
		} catch (final com.tibco.ep.dtm.discovery.DiscoveryException e) {
			LOGGER.warn("Could not remove node service: {}",e);
		}
	}
	/**
	 * Break apart the service properties into a <String,String> map.
	 *
	 * @param propertyNames - the property name array
	 * @param propertyValues - the property value array
	 * @return the property array as a map for easier management
	 */
	private Map<String, String> createPropertiesMap(final String[] propertyNames,
			final String[] propertyValues) {
		final HashMap<String, String> properties = new HashMap<>();
		// Checked only when assertions are enabled. Otherwise extra names cause
		// ArrayIndexOutOfBoundsException, and extra values are ignored. A duplicate name keeps the
		// later value.
		assert(propertyNames.length == propertyValues.length) :
				propertyNames.length + " != " + propertyValues.length;
		for (int index=0; index< propertyNames.length; index++) {
			properties.put(propertyNames[index], propertyValues[index]);
		}
		return properties;
	}

	/**
	 * Add a service to Kubernetes.
	 *
	 * @param serviceName
	 *            Service name in the form <node name>.<service identifier>
	 * @param serviceType
	 *            Service type
	 * @param serviceAddress
	 *            Service address, optional
	 * @param propertyNames
	 *            Unique array of property names
	 * @param propertyValues
	 *            Property values corresponding to propertyNames
	 * @throws DiscoveryService.DiscoveryException
	 *             If external server failed
	 */
	@Override
	public void addService(final String serviceName, final String serviceType,
			final String serviceAddress, final String[] propertyNames,
			final String[] propertyValues) throws DiscoveryService.DiscoveryException {
		LOGGER.debug("KubernetesBridge.addService({}, {}, {}, ({}))", serviceName,
				serviceType, serviceAddress,
				combineNamesAndValues(propertyNames, propertyValues));

		final Map<String, String> properties = createPropertiesMap(propertyNames, propertyValues);
		try {
			// A null serviceType throws NullPointerException from the string switch. Types not
			// listed fall to the default branch, which only logs, so nothing is published and no
			// error is raised.
			switch (serviceType) {
				case "node":
				case "http":
					m_publish.addService(serviceName, serviceType, serviceAddress, properties);
					break;

				case "distribution":
					// Read from DEPartitionManager on every distribution add, so the current
					// search port count is published each time.
					final int numPorts = getNumDistributionPorts();
					m_publish.addDistributionService(serviceName, serviceAddress, numPorts, properties);
					break;

				case "eventflow":
					// The instance number is assigned on the first add of this name and reused on
					// later adds and on removeService.
					m_publish.addEngineService(serviceName, NODE_NAME, getEventFlowEngineInstance(serviceName),
							serviceType, serviceAddress, properties);
					break;

				case "liveview":
					m_publish.addEngineService(serviceName, NODE_NAME, getLiveViewEngineInstance(serviceName),
							serviceType, serviceAddress, properties);
					break;

				default:
					LOGGER.info("Service {} type {} not mapped into Kubernetes", serviceName, serviceType);
					break;
			}
		} catch (final com.tibco.ep.dtm.discovery.DiscoveryException e) {
			throw new DiscoveryService.DiscoveryException(e.getMessage());
		}
	}

	@Override
	public void removeService(final String serviceName) throws DiscoveryService.DiscoveryException {
		LOGGER.debug("KubernetesBridge.removeService({})", serviceName);

		final int engineInstance = getEngineInstance(serviceName);
		try {
			m_publish.removeService(serviceName, NODE_NAME, engineInstance);
		} catch (final com.tibco.ep.dtm.discovery.DiscoveryException e) {
			throw new DiscoveryService.DiscoveryException(e.getMessage());
		}
	}

	/**
	 * Set the property on the service to the value provided.
	 *
	 * @param name
	 *            Service name in the form <node name>.<service identifier>
	 * @param propertyName
	 *            Property to be set
	 * @param propertyValue
	 *            Property value to set
	 * @throws DiscoveryService.DiscoveryException
	 *             If external server failed
	 */
	@Override
	public void setServiceProperty(final String name, final String propertyName,
			final String propertyValue) throws DiscoveryService.DiscoveryException {
		LOGGER.debug("KubernetesBridge.setServiceProperty({}, {}, {})", name,
				propertyName, propertyValue);

		try {
			m_publish.setServiceProperty(name, propertyName, propertyValue);
		} catch (final com.tibco.ep.dtm.discovery.DiscoveryException e) {
			throw new DiscoveryService.DiscoveryException(e.getMessage());
		}
	}

	/**
	 * Clear the service provided property
	 *
	 * @param name
	 *            Service name in the form <node name>.<service identifier>
	 * @param propertyName
	 *            Property to be cleared
	 * @throws DiscoveryService.DiscoveryException
	 *             If external server failed
	 */
	@Override
	public void clearServiceProperty(final String name, final String propertyName)
			throws DiscoveryService.DiscoveryException  {
		LOGGER.debug("KubernetesBridge.clearServiceProperty({}, {})", name, propertyName);

		try {
			m_publish.clearServiceProperty(name, propertyName);
		} catch (final com.tibco.ep.dtm.discovery.DiscoveryException e) {
			throw new DiscoveryService.DiscoveryException(e.getMessage());
		}
	}

	/**
	 * Get a service
	 *
	 * @param serviceName
	 *            Service name in the form <node name>.<service identifier>
	 * @param outServiceType
	 *            Service type out-parameter
	 * @param outServiceAddress
	 *            Service address out-parameter
	 * @return true if the service is found, false otherwise
	 * @throws DiscoveryService.DiscoveryException
	 *             If external server failed
	 */
	@Override
	public boolean getService(final String serviceName,
			final OutParameter<String> outServiceType,
			final OutParameter<String> outServiceAddress) throws DiscoveryService.DiscoveryException {
		LOGGER.debug("KubernetesBridge.getService({})", serviceName);

		// Lookup is by the "name" filter only. When nothing matches, the out-parameters are left
		// unchanged.
		final Map<String,String> filters =  Collections.singletonMap("name", serviceName);
		try {
			final Optional<IService> result =
					new KubernetesLookup(Optional.empty()).discoverService(Optional.of(filters));
			if (result.isPresent()) {
				final IService service = result.get();
				outServiceType.setValue(service.getType());
				final Optional<String> address = service.getAddress();
				// A service without an address is reported as an empty string, never null.
				outServiceAddress.setValue(address.orElse(""));
			}
			return result.isPresent();
		} catch (final com.tibco.ep.dtm.discovery.DiscoveryException e) {
			throw new DiscoveryService.DiscoveryException(e.getMessage());
		}
	}

	/**
	 * Get service properties
	 *
	 * @param serviceName         Service name in the form <node name>.<service identifier>
	 * @param propertyNames       Out-parameter, must not be null.
	 * @param propertyValues      Out-parameter, must not be null.
	 * @return true if the service is found, false otherwise
	 * @throws DiscoveryService.DiscoveryException If external server failed
	 */
	@Override
	public boolean getServiceProperties(final String serviceName,
			final OutParameter<String[]> propertyNames,
			final OutParameter<String[]> propertyValues) throws DiscoveryService.DiscoveryException {
		LOGGER.debug("KubernetesBridge.getServiceProperties({})", serviceName);

		final Map<String,String> filters =  Collections.singletonMap("name", serviceName);
		try {
			final Optional<IService> result =
					new KubernetesLookup(Optional.empty()).discoverService(Optional.of(filters));
			// False covers both "no such service" and "service has no properties", and in both
			// cases the out-parameters are untouched.
			if (!result.isPresent()) return false;

			final Optional<Map<String, String>> propertiesResult = result.get().getProperties();
			if (!propertiesResult.isPresent()) return false;

			final Map<String, String> properties = propertiesResult.get();
			// Both arrays are filled in the same map iteration order, so names[i] pairs with
			// values[i].
			final String[] names = new String[properties.size()];
			final String[] values = new String[properties.size()];
			int index = 0;
			for (Map.Entry<String,String> entry : properties.entrySet()) {
				assert(index < names.length);
				names[index] = entry.getKey();
				assert(index < values.length);
				values[index] = entry.getValue();
				index++;
			}

			propertyNames.setValue(names);
			propertyValues.setValue(values);
			return true;
		} catch (final com.tibco.ep.dtm.discovery.DiscoveryException e) {
			throw new DiscoveryService.DiscoveryException(e.getMessage());
		}
	}

	/**
	 * Run a discovery request to find a service.
	 *
	 * @param timeoutMilliseconds
	 *            Maximum time to wait for discovery (not currently used)
	 * @param filterNames
	 *            Filter array
	 * @param filterValues
	 *            Filter array values corresponding to filterNames
	 * @param outServiceName
	 *            Service name out-parameter
	 * @param outServiceType
	 *            Service type out-parameter
	 * @param outServiceAddress
	 *            Service address out-parameter
	 * @return true if the service is found, false otherwise
	 * @throws DiscoveryService.DiscoveryException
	 *             If external server failed
	 */
	@Override
	public boolean discoverService(final long timeoutMilliseconds, final String[] filterNames,
			final String[] filterValues, final OutParameter<String> outServiceName,
			final OutParameter<String> outServiceType, final OutParameter<String> outServiceAddress)
			throws DiscoveryService.DiscoveryException {
		LOGGER.debug("KubernetesBridge.discoverService({}, ({}))",
				timeoutMilliseconds, combineNamesAndValues(filterNames, filterValues));

		// The timeout is not passed to the lookup. Each call builds a new KubernetesLookup from
		// the current filters.
		final Map<String, String> filters = createPropertiesMap(filterNames, filterValues);
		try {
			final Optional<IService> result =
					new KubernetesLookup(Optional.empty()).discoverService(Optional.of(filters));
			if (result.isPresent()) {
				final IService service = result.get();
				outServiceName.setValue(service.getName());
				outServiceType.setValue(service.getType());
				final Optional<String> address = service.getAddress();
				outServiceAddress.setValue(address.orElse(""));
			}
			return result.isPresent();
		} catch (final com.tibco.ep.dtm.discovery.DiscoveryException e) {
			throw new DiscoveryService.DiscoveryException(e.getMessage());
		}
	}

	/**
	 * Run a discovery request to find all matching services.
	 *
	 * @param timeoutMilliseconds
	 *            Maximum time to wait for discovery (not currently used)
	 * @param filterNames
	 *            Filter array
	 * @param filterValues
	 *            Filter array values corresponding to filterNames
	 * @param outServiceNames
	 *            Service name out-parameter
	 * @param outServiceTypes
	 *            Service type out-parameter
	 * @param outServiceAddresses
	 *            Service address out-parameter
	 * @return true if the lookup returned a result, false otherwise
	 * @throws DiscoveryService.DiscoveryException
	 *             If external server failed
	 */
	@Override
	public boolean discoverServices(final long timeoutMilliseconds, final String[] filterNames,
			final String[] filterValues, final OutParameter<String[]> outServiceNames,
			final OutParameter<String[]> outServiceTypes,
			final OutParameter<String[]> outServiceAddresses) throws DiscoveryService.DiscoveryException  {
		LOGGER.debug("KubernetesBridge.discoverServices({}, ({}))",
				timeoutMilliseconds, combineNamesAndValues(filterNames, filterValues));

		final Map<String, String> filters = createPropertiesMap(filterNames, filterValues);
		try {
			final Optional<List<IService>> result =
					new KubernetesLookup(Optional.empty()).discoverServices(Optional.of(filters));

			// False only when the lookup returns no list. An empty list still returns true, with
			// three zero-length arrays.
			if (!result.isPresent()) return false;

			final List<IService> services = result.get();

			// The three arrays are parallel: index i holds the name, type and address of the same
			// service, with a missing address as "".
			final String[] names = new String[services.size()];
			final String[] types = new String[services.size()];
			final String[] addresses = new String[services.size()];
			int index = 0;
			for (IService service : services) {
				assert(index < names.length);
				names[index] = service.getName();
				assert(index < types.length);
				types[index] = service.getType();
				assert(index < addresses.length);
				final Optional<String> address = service.getAddress();
				addresses[index] = address.orElse("");
				index++;
			}

			outServiceNames.setValue(names);
			outServiceTypes.setValue(types);
			outServiceAddresses.setValue(addresses);

			return true;
		} catch (final com.tibco.ep.dtm.discovery.DiscoveryException e) {
			throw new DiscoveryService.DiscoveryException(e.getMessage());
		}
	}

	/**
	 * Discover a service property value.
	 *
	 * @param timeoutMilliseconds
	 *            Maximum time to wait for discovery (not currently used)
	 * @param serviceFilterNames
	 *            Filter names
	 * @param serviceFilterValues
	 *            Filter array values corresponding to serviceFilterNames
	 * @param propertyName
	 *            Property value to retrieve
	 * @param outPropertyValue
	 *            The property value of the matching service, if found
	 * @return true if the service is found and the out parameter has been set, false otherwise
	 * @throws DiscoveryService.DiscoveryException
	 *             If external server failed
	 */
	@Override
	public boolean discoverProperty(final long timeoutMilliseconds, final String[] serviceFilterNames,
			final String[] serviceFilterValues, final String propertyName,
			final OutParameter<String> outPropertyValue) throws DiscoveryService.DiscoveryException {
		LOGGER.debug("KubernetesBridge.discoveryProperty({}, ({}), {})",
				timeoutMilliseconds, combineNamesAndValues(serviceFilterNames, serviceFilterValues),
				propertyName);

		final Map<String, String> filters = createPropertiesMap(serviceFilterNames, serviceFilterValues);
		try {
			final Optional<IService> result =
					new KubernetesLookup(Optional.empty()).discoverService(Optional.of(filters));
			if (!result.isPresent()) return false;

			final IService service = result.get();
			final Optional<String> propertyResult = service.getProperty(propertyName);
			// A matching service that lacks the property also returns false, leaving
			// outPropertyValue unchanged.
			if (!propertyResult.isPresent()) return false;

			outPropertyValue.setValue(propertyResult.get());
			return true;
		} catch (final com.tibco.ep.dtm.discovery.DiscoveryException e) {
			throw new DiscoveryService.DiscoveryException(e.getMessage());
		}
	}

	/**
	 * removeService has no service type, so it recognises engine services by their name prefix
	 * alone. Any other name gets instance 0. An engine name not seen before is appended here, so
	 * it receives the next free number.
	 */
	private int getEngineInstance(final String serviceName) {
		int engineInstance = 0;
		if (serviceName.startsWith("eventflow.")) {
			engineInstance = getEventFlowEngineInstance(serviceName);
		} else if (serviceName.startsWith("liveview.")) {
			engineInstance = getLiveViewEngineInstance(serviceName);
		}
		return engineInstance;
	}

	/**
	 * Engine instance numbers are 1-based positions in m_eventFlowServices. A name not yet listed
	 * is appended and gets the new size. For example, "eventflow.a" gives 1, then "eventflow.b"
	 * gives 2, then "eventflow.a" again gives 1. Names are never removed, so a re-added service
	 * keeps its earlier number.
	 */
	private int getEventFlowEngineInstance(final String serviceName) {
		for (int index = 0; index < m_eventFlowServices.length; index++) {
			if (m_eventFlowServices[index].equals(serviceName)) {
				return index + 1;
			}
		}
		final ArrayList<String> serviceNames = new ArrayList<>(Arrays.asList(m_eventFlowServices));
		serviceNames.add(serviceName);
		m_eventFlowServices = serviceNames.toArray(new String[0]);
		return serviceNames.size();
	}

	/**
	 * Same numbering scheme as getEventFlowEngineInstance, kept in a separate list. The first
	 * LiveView service is 1 even if EventFlow services already exist.
	 */
	private int getLiveViewEngineInstance(final String serviceName) {
		for (int index = 0; index < m_liveViewServices.length; index++) {
			if (m_liveViewServices[index].equals(serviceName)) {
				return index + 1;
			}
		}
		final ArrayList<String> serviceNames = new ArrayList<>(Arrays.asList(m_liveViewServices));
		serviceNames.add(serviceName);
		m_liveViewServices = serviceNames.toArray(new String[0]);
		return serviceNames.size();
	}

	/**
	 * Pretty print propertyNames[] and propertyValues[] into a string.
	 *
	 * @param propertyNames
	 *            Property names array
	 * @param propertyValues
	 *            Property values array, matching propertyNames
	 * @return Formatted string
	 */
	private String combineNamesAndValues(final String[] propertyNames, final String[] propertyValues) {
		// Same pairing rule as createPropertiesMap. Without assertions, a longer names array
		// throws ArrayIndexOutOfBoundsException. Empty arrays give "".
		assert propertyNames.length == propertyValues.length;
		final StringBuilder output = new StringBuilder();
		for (int index = 0; index < propertyNames.length; index++) {
			// The separator goes only between pairs. For example, a=1 and b=2 give "a=1, b=2".
			if (output.length() > 0) {
				output.append(", ");
			}
			output.append(propertyNames[index])
					.append("=")
					.append(propertyValues[index]);
		}
		return output.toString();
	}

	/**
	 * Get the number of distribution ports.
	 *
	 * @return the number of distribution ports.
	 */
	private int getNumDistributionPorts() {
		// A new partition manager is created on every call; nothing is cached here.
		final DEPartitionManager partitionManager = new DEPartitionManager();
		final int numDistributionPorts = partitionManager.getNumSearchPorts();
		LOGGER.debug("numDistributionPorts = {}", numDistributionPorts);
		return numDistributionPorts;
	}
}
