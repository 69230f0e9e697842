package com.tibco.ep.dtm.discovery;

import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServiceBuilder;
import io.fabric8.kubernetes.api.model.ServicePort;
import io.fabric8.kubernetes.api.model.ServicePortBuilder;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.fabric8.kubernetes.client.dsl.NonDeletingOperation;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Publish discovery services into Kubernetes, each as a headless Service in the client's
 * namespace that holds the discovery name, type, address and properties in its annotations.
 */
public class KubernetesPublish {
	/** The label that marks a Kubernetes Service as a discovery service. */
	static final String LABEL = "discovery-service";
	static final String NAME_ANNOTATION = "discovery/name";
	static final String TYPE_ANNOTATION = "discovery/type";
	static final String ADDRESS_ANNOTATION = "discovery/address";
	/** Followed by the property name, the annotation that holds a property value. */
	static final String PROPERTY_PREFIX = "discovery-property/";

	/** The port of an address: the digits after its last ':'. */
	private static final Pattern PORT = Pattern.compile(":(\\d+)[^:]*$");

	private final KubernetesClient m_client;

	/**
	 * Create the publisher, with a Kubernetes client configured from its environment.
	 */
	public KubernetesPublish() {
		m_client = new KubernetesClientBuilder().build();
	}

	/**
	 * Add or replace a node or http service.
	 *
	 * @param name - the service name
	 * @param type - the service type
	 * @param address - the service address, "" when none
	 * @param properties - the service properties
	 * @throws DiscoveryException if Kubernetes failed
	 */
	public void addService(final String name, final String type, final String address,
			final Map<String, String> properties) throws DiscoveryException {
		publish(toKubernetesName(name), name, type, address, 1, properties);
	}

	/**
	 * Add or replace a distribution service, exposing numPorts ports from the address's port.
	 *
	 * @param name - the service name
	 * @param address - the service address
	 * @param numPorts - the number of ports
	 * @param properties - the service properties
	 * @throws DiscoveryException if Kubernetes failed
	 */
	public void addDistributionService(final String name, final String address, final int numPorts,
			final Map<String, String> properties) throws DiscoveryException {
		publish(toKubernetesName(name), name, "distribution", address, numPorts, properties);
	}

	/**
	 * Add or replace an engine service, named in Kubernetes by type, node and engine instance.
	 *
	 * @param name - the service name
	 * @param nodeName - the node name
	 * @param engineInstance - the engine instance, from 1
	 * @param type - the service type
	 * @param address - the service address, "" when none
	 * @param properties - the service properties
	 * @throws DiscoveryException if Kubernetes failed
	 */
	public void addEngineService(final String name, final String nodeName,
			final int engineInstance, final String type, final String address,
			final Map<String, String> properties) throws DiscoveryException {
		publish(toEngineName(type, nodeName, engineInstance), name, type, address, 1, properties);
	}

	/**
	 * Remove the service that an add published. A service that is not there is no error.
	 *
	 * @param name - the service name
	 * @param nodeName - the node name
	 * @param engineInstance - the engine instance, 0 for a service that is not an engine's
	 * @throws DiscoveryException if Kubernetes failed
	 */
	public void removeService(final String name, final String nodeName, final int engineInstance)
			throws DiscoveryException {
		final String kubernetesName = engineInstance == 0 ? toKubernetesName(name)
				: toEngineName(name.substring(0, name.indexOf('.')), nodeName, engineInstance);
		try {
			m_client.services().withName(kubernetesName).delete();
		} catch (final KubernetesClientException e) {
			throw new DiscoveryException(e.getMessage(), e);
		}
	}

	/**
	 * Set a property of a published service.
	 *
	 * @param name - the service name
	 * @param property - the property name
	 * @param value - the property value
	 * @throws DiscoveryException if the service is not found or Kubernetes failed
	 */
	public void setServiceProperty(final String name, final String property, final String value)
			throws DiscoveryException {
		editAnnotations(name, annotations -> annotations.put(PROPERTY_PREFIX + property, value));
	}

	/**
	 * Clear a property of a published service.
	 *
	 * @param name - the service name
	 * @param property - the property name
	 * @throws DiscoveryException if the service is not found or Kubernetes failed
	 */
	public void clearServiceProperty(final String name, final String property)
			throws DiscoveryException {
		editAnnotations(name, annotations -> annotations.remove(PROPERTY_PREFIX + property));
	}

	/**
	 * The DNS-1035 form of a name: lower case, with every character other than a-z, 0-9 and '-'
	 * turned into '-'.
	 */
	private static String toKubernetesName(final String name) {
		return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9-]", "-");
	}

	/**
	 * The Kubernetes name of an engine service, from its type, node and engine instance.
	 */
	private static String toEngineName(final String type, final String nodeName,
			final int engineInstance) {
		return toKubernetesName(type + "-" + nodeName + "-" + engineInstance);
	}

	private void publish(final String kubernetesName, final String name, final String type,
			final String address, final int numPorts, final Map<String, String> properties)
			throws DiscoveryException {
		final Map<String, String> annotations = new HashMap<>();
		annotations.put(NAME_ANNOTATION, name);
		annotations.put(TYPE_ANNOTATION, type);
		if (!address.isEmpty()) {
			annotations.put(ADDRESS_ANNOTATION, address);
		}
		properties.forEach((property, value) -> annotations.put(PROPERTY_PREFIX + property, value));

		final List<ServicePort> ports = new ArrayList<>();
		final Matcher port = PORT.matcher(address);
		if (port.find()) {
			final int firstPort = Integer.parseInt(port.group(1));
			for (int index = 0; index < numPorts; index++) {
				ports.add(new ServicePortBuilder().withName("port-" + index)
						.withPort(firstPort + index).build());
			}
		}

		final Service service = new ServiceBuilder()
				.withNewMetadata().withName(kubernetesName).addToLabels(LABEL, "true")
				.withAnnotations(annotations).endMetadata()
				.withNewSpec().withClusterIP("None").withPorts(ports).endSpec()
				.build();
		try {
			m_client.services().resource(service).createOr(NonDeletingOperation::update);
		} catch (final KubernetesClientException e) {
			throw new DiscoveryException(e.getMessage(), e);
		}
	}

	/**
	 * Change the annotations of the Service that holds the discovery name.
	 */
	private void editAnnotations(final String name, final Consumer<Map<String, String>> change)
			throws DiscoveryException {
		try {
			final Optional<Service> found = m_client.services().withLabel(LABEL).list().getItems()
					.stream()
					.filter(service -> name.equals(service.getMetadata().getAnnotations().get(NAME_ANNOTATION)))
					.findFirst();
			if (!found.isPresent()) {
				throw new DiscoveryException(
						MessageFormat.format(DiscoveryMessageBundle.SERVICE_NOT_FOUND, name));
			}
			m_client.services().withName(found.get().getMetadata().getName()).edit(service -> {
				change.accept(service.getMetadata().getAnnotations());
				return service;
			});
		} catch (final KubernetesClientException e) {
			throw new DiscoveryException(e.getMessage(), e);
		}
	}
}
