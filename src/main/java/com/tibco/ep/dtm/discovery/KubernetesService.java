/*
 * Presents a Kubernetes Service as an IService by reading the annotations that KubernetesPublish
 * wrote. Name, type and address come from fixed annotation keys, and properties are the
 * annotations under PROPERTY_PREFIX with that prefix removed.
 */
package com.tibco.ep.dtm.discovery;

import io.fabric8.kubernetes.api.model.Service;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * A discovery service read from the annotations of the Kubernetes Service that KubernetesPublish
 * wrote.
 */
class KubernetesService implements IService {
	/**
	 * Every getter reads this one map, taken from the Service's metadata when the object is built.
	 */
	private final Map<String, String> m_annotations;

	/**
	 * @param service - a Kubernetes Service marked as a discovery service
	 */
	KubernetesService(final Service service) {
		m_annotations = service.getMetadata().getAnnotations();
	}

	@Override
	public String getName() {
		// Returns null, not empty, when the name annotation is absent.
		return m_annotations.get(KubernetesPublish.NAME_ANNOTATION);
	}

	@Override
	public String getType() {
		return m_annotations.get(KubernetesPublish.TYPE_ANNOTATION);
	}

	@Override
	public Optional<String> getAddress() {
		return Optional.ofNullable(m_annotations.get(KubernetesPublish.ADDRESS_ANNOTATION));
	}

	@Override
	public Optional<Map<String, String>> getProperties() {
		final Map<String, String> properties = new HashMap<>();
		for (final Map.Entry<String, String> annotation : m_annotations.entrySet()) {
			if (annotation.getKey().startsWith(KubernetesPublish.PROPERTY_PREFIX)) {
				// Example: the annotation "discovery-property/Function" = "DATA_LAYER" becomes the
				// property "Function" = "DATA_LAYER".
				properties.put(annotation.getKey().substring(KubernetesPublish.PROPERTY_PREFIX.length()),
						annotation.getValue());
			}
		}
		// Empty rather than an empty map when no annotation carries the prefix.
		return properties.isEmpty() ? Optional.empty() : Optional.of(properties);
	}

	@Override
	public Optional<String> getProperty(final String name) {
		// getProperty("p") looks up the annotation "discovery-property/p".
		return Optional.ofNullable(m_annotations.get(KubernetesPublish.PROPERTY_PREFIX + name));
	}
}
