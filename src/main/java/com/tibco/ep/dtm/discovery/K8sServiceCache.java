package com.tibco.ep.dtm.discovery;

import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;
import io.fabric8.kubernetes.client.informers.SharedIndexInformer;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The process local cache of the discovery services in the client's namespace: one informer,
 * which KubernetesLookup reads while it runs.
 */
public final class K8sServiceCache {
	private static KubernetesClient s_client;
	private static SharedIndexInformer<Service> s_informer;
	private static String s_serviceToIgnore;

	private K8sServiceCache() {
	}

	/**
	 * Start the cache, in place of one that runs.
	 *
	 * @param serviceToIgnore - the name of the service that lookups leave out
	 */
	public static synchronized void initializeProcessLocalCache(final String serviceToIgnore) {
		stopProcessLocalCache();
		s_client = new KubernetesClientBuilder().build();
		s_informer = s_client.services().withLabel(KubernetesPublish.LABEL).inform();
		s_serviceToIgnore = serviceToIgnore;
	}

	/**
	 * Stop the cache; lookups ask Kubernetes again.
	 */
	public static synchronized void stopProcessLocalCache() {
		if (s_client != null) {
			s_client.close();
			s_client = null;
			s_informer = null;
		}
	}

	/**
	 * @return the cached services but the ignored one, empty when the cache does not run
	 */
	static synchronized Optional<List<Service>> getServices() {
		if (s_informer == null) return Optional.empty();
		return Optional.of(s_informer.getStore().list().stream()
				.filter(service -> !service.getMetadata().getAnnotations()
						.get(KubernetesPublish.NAME_ANNOTATION).equals(s_serviceToIgnore))
				.collect(Collectors.toList()));
	}
}
