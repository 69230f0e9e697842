// Stand-in for the node runtime's class of the same name, which cannot be had here.
package com.kabira.platform.discovery;

import com.kabira.platform.OutParameter;

/**
 * A bridge that the node's discovery service hands its services to.
 */
public abstract class DiscoveryBridge {
	public abstract void start() throws DiscoveryService.DiscoveryException;

	public abstract void stop();

	public abstract void addService(String serviceName, String serviceType, String serviceAddress,
			String[] propertyNames, String[] propertyValues) throws DiscoveryService.DiscoveryException;

	public abstract void removeService(String serviceName) throws DiscoveryService.DiscoveryException;

	public abstract void setServiceProperty(String name, String propertyName, String propertyValue)
			throws DiscoveryService.DiscoveryException;

	public abstract void clearServiceProperty(String name, String propertyName)
			throws DiscoveryService.DiscoveryException;

	public abstract boolean getService(String serviceName, OutParameter<String> outServiceType,
			OutParameter<String> outServiceAddress) throws DiscoveryService.DiscoveryException;

	public abstract boolean getServiceProperties(String serviceName,
			OutParameter<String[]> propertyNames, OutParameter<String[]> propertyValues)
			throws DiscoveryService.DiscoveryException;

	public abstract boolean discoverService(long timeoutMilliseconds, String[] filterNames,
			String[] filterValues, OutParameter<String> outServiceName,
			OutParameter<String> outServiceType, OutParameter<String> outServiceAddress)
			throws DiscoveryService.DiscoveryException;

	public abstract boolean discoverServices(long timeoutMilliseconds, String[] filterNames,
			String[] filterValues, OutParameter<String[]> outServiceNames,
			OutParameter<String[]> outServiceTypes, OutParameter<String[]> outServiceAddresses)
			throws DiscoveryService.DiscoveryException;

	public abstract boolean discoverProperty(long timeoutMilliseconds, String[] serviceFilterNames,
			String[] serviceFilters, String propertyName, OutParameter<String> outPropertyValue)
			throws DiscoveryService.DiscoveryException;
}
