package com.tibco.ep.dtm.discovery;

import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;
import io.fabric8.kubernetes.client.KubernetesClientException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Look discovery services up in Kubernetes, or in the process local cache while it runs.
 */
public class KubernetesLookup {
	/**
	 * The client of every lookup, built by the first that asks Kubernetes; it lives as long as the
	 * process.
	 */
	private static KubernetesClient s_client;

	private final Optional<String> m_namespace;

	/**
	 * @param namespace - the namespace to search, empty for the client's
	 */
	public KubernetesLookup(final Optional<String> namespace) {
		m_namespace = namespace;
	}

	/**
	 * Find the first service that matches every filter.
	 *
	 * @param filters - "name", "type" or a property name, with the value to match; empty matches
	 *            every service
	 * @return the first match, empty when none
	 * @throws DiscoveryException if Kubernetes failed
	 */
	public Optional<IService> discoverService(final Optional<Map<String, String>> filters)
			throws DiscoveryException {
		return discoverServices(filters).map(services -> services.get(0));
	}

	/**
	 * Find every service that matches every filter.
	 *
	 * @param filters - "name", "type" or a property name, with the value to match; empty matches
	 *            every service
	 * @return the matches, empty when none
	 * @throws DiscoveryException if Kubernetes failed
	 */
	public Optional<List<IService>> discoverServices(final Optional<Map<String, String>> filters)
			throws DiscoveryException {
		final Map<String, String> required = filters.orElse(Collections.emptyMap());
		final List<IService> matches = new ArrayList<>();
		for (final Service service : listServices()) {
			final IService candidate = new KubernetesService(service);
			if (matches(candidate, required)) {
				matches.add(candidate);
			}
		}
		return matches.isEmpty() ? Optional.empty() : Optional.of(matches);
	}

	private static boolean matches(final IService service, final Map<String, String> filters) {
		for (final Map.Entry<String, String> filter : filters.entrySet()) {
			final String value;
			switch (filter.getKey()) {
				case "name":
					value = service.getName();
					break;
				case "type":
					value = service.getType();
					break;
				default:
					value = service.getProperty(filter.getKey()).orElse(null);
					break;
			}
			if (!filter.getValue().equals(value)) return false;
		}
		return true;
	}

	private List<Service> listServices() throws DiscoveryException {
		final Optional<List<Service>> cached =
				m_namespace.isPresent() ? Optional.empty() : K8sServiceCache.getServices();
		if (cached.isPresent()) return cached.get();

		try {
			final KubernetesClient client = client();
			return client.services().inNamespace(m_namespace.orElse(client.getNamespace()))
					.withLabel(KubernetesPublish.LABEL).list().getItems();
		} catch (final KubernetesClientException e) {
			throw new DiscoveryException(e.getMessage(), e);
		}
	}

	private static synchronized KubernetesClient client() {
		if (s_client == null) {
			s_client = new KubernetesClientBuilder().build();
		}
		return s_client;
	}
}
