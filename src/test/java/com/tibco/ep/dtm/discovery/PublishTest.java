/*
 * Checks Publish end to end. Each call goes through a DiscoveryService started with a
 * KubernetesBridge, and the test inspects the Kubernetes Service that results. Failures arrive as
 * this package's DiscoveryException, not as the DiscoveryService exception that the bridge tests
 * expect.
 */
package com.tibco.ep.dtm.discovery;

import static com.tibco.ep.dtm.discovery.TestKubernetes.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.kabira.platform.discovery.DiscoveryService;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PublishTest {
	private static final String PROPERTY = KubernetesPublish.PROPERTY_PREFIX + "p";

	private final Publish m_publish = new Publish();

	@BeforeEach
	void start() throws Exception {
		TestKubernetes.clear();
		// Publish calls need the discovery service running; reportsNotRunningAndNotFound shows the
		// failure when it is stopped.
		DiscoveryService.start(new KubernetesBridge());
	}

	@AfterEach
	void stop() {
		DiscoveryService.stop();
	}

	@Test
	void publishesThroughTheDiscoveryService() throws Exception {
		m_publish.add("http.A.X", "http", Optional.of("http://a:8008"), Optional.empty());
		m_publish.setProperty("http.A.X", "p", "1");
		assertEquals("1", service("http-a-x").getMetadata().getAnnotations().get(PROPERTY));
		m_publish.removeProperty("http.A.X", "p");
		assertNull(service("http-a-x").getMetadata().getAnnotations().get(PROPERTY));
		m_publish.remove("http.A.X");
		assertNull(service("http-a-x"));
	}

	@Test
	void auditsEngineServiceProperties() throws Exception {
		m_publish.add("liveview.a", "liveview", Optional.empty(),
				Optional.of(Map.of("Function", "SERVICE_LAYER")));
		assertEquals("SERVICE_LAYER", service("liveview-a-x-1").getMetadata().getAnnotations()
				.get(KubernetesPublish.PROPERTY_PREFIX + "Function"));

		assertThrows(DiscoveryException.class, () -> m_publish.add("liveview.b", "liveview",
				Optional.empty(), Optional.of(Map.of("Function", "OTHER_LAYER"))));
		assertThrows(DiscoveryException.class, () -> m_publish.add("liveview.b", "liveview",
				Optional.empty(), Optional.of(Map.of("Other", "DATA_LAYER"))));
		assertThrows(DiscoveryException.class, () -> m_publish.add("eventflow.a", "eventflow",
				Optional.empty(), Optional.of(Map.of("p", "1"))));
		// Only liveview.a exists, so each refused add published nothing.
		assertEquals(1, TestKubernetes.CLIENT.services().list().getItems().size());
	}

	@Test
	void reportsNotRunningAndNotFound() throws Exception {
		// With the service stopped, the error names the node, A.X, rather than the service.
		DiscoveryService.stop();
		DiscoveryException e = assertThrows(DiscoveryException.class,
				() -> m_publish.setProperty("http.A.X", "p", "1"));
		assertEquals(MessageFormat.format(DiscoveryMessageBundle.DISCOVERY_SERVICE_NOT_RUNNING, "A.X"),
				e.getMessage());

		DiscoveryService.start(new KubernetesBridge());
		e = assertThrows(DiscoveryException.class, () -> m_publish.setProperty("http.A.X", "p", "1"));
		assertEquals(MessageFormat.format(DiscoveryMessageBundle.SERVICE_NOT_FOUND, "http.A.X"),
				e.getMessage());
		// Removing a property from an unpublished service does not throw, unlike setting one.
		m_publish.removeProperty("http.A.X", "p");
	}
}
