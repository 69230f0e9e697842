/*
 * Drives KubernetesBridge against the Kubernetes API that TestKubernetes points the client at, and
 * checks each call by reading the resulting Services back by their Kubernetes names. Each test
 * starts with every labelled Service deleted and a new bridge, so no test sees another's services.
 * The expected names pin the mapping. Node, http and distribution names are lower-cased with '.'
 * turned into '-', so "http.A.X" becomes "http-a-x". Engine services are named type-node-instance,
 * with node A.X, so the first eventflow engine is "eventflow-a-x-1".
 */
package com.tibco.ep.dtm.discovery;

import static com.tibco.ep.dtm.discovery.TestKubernetes.service;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kabira.platform.OutParameter;
import com.kabira.platform.discovery.DiscoveryService;

import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.ServicePort;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class KubernetesBridgeTest {
	/**
	 * Empty property name and value arrays, for services published without properties.
	 */
	private static final String[] NONE = new String[0];

	private KubernetesBridge m_bridge;

	@BeforeEach
	void clear() {
		// Deleting every discovery Service first keeps counts such as the three in
		// engineServicesAreNamedByInstance exact.
		TestKubernetes.clear();
		m_bridge = new KubernetesBridge();
	}

	/**
	 * The port numbers of the Service's spec, in spec order.
	 */
	private static List<Integer> ports(final String kubernetesName) {
		return service(kubernetesName).getSpec().getPorts().stream().map(ServicePort::getPort)
				.collect(Collectors.toList());
	}

	private static Map<String, String> annotations(final String kubernetesName) {
		return service(kubernetesName).getMetadata().getAnnotations();
	}

	@Test
	void startRemovesStaleNodeService() throws Exception {
		m_bridge.addService("A.X", "node", "", NONE, NONE);
		// A second bridge's start deletes the node service that the first bridge published.
		new KubernetesBridge().start();
		assertNull(service("a-x"));
	}

	@Test
	void unreachableKubernetesFailsStartButNotStop() {
		final String master = System.getProperty("kubernetes.master");
		// freePort returns a port that nothing listens on, so the client built next cannot reach
		// Kubernetes.
		System.setProperty("kubernetes.master", "http://127.0.0.1:" + TestKubernetes.freePort());
		final KubernetesBridge bridge;
		try {
			bridge = new KubernetesBridge();
		} finally {
			// The property is restored before start. start still fails, which shows that the
			// bridge keeps the address it was built with.
			System.setProperty("kubernetes.master", master);
		}
		assertThrows(DiscoveryService.DiscoveryException.class, bridge::start);
		// stop must complete without throwing even though start failed.
		bridge.stop();
	}

	@Test
	void publishesNodeAndHttpServices() throws Exception {
		m_bridge.addService("A.X", "node", "", NONE, NONE);
		m_bridge.addService("http.A.X", "http", "http://a:8008/x", new String[] {"p"},
				new String[] {"1"});

		final Service http = service("http-a-x");
		// Every published Service is headless, with cluster IP "None".
		assertEquals("None", http.getSpec().getClusterIP());
		assertEquals(Map.of(KubernetesPublish.NAME_ANNOTATION, "http.A.X",
				KubernetesPublish.TYPE_ANNOTATION, "http",
				KubernetesPublish.ADDRESS_ANNOTATION, "http://a:8008/x",
				KubernetesPublish.PROPERTY_PREFIX + "p", "1"), http.getMetadata().getAnnotations());
		// The single port is taken from the digits after the address's last ':', here 8008.
		assertEquals(List.of(8008), ports("http-a-x"));
		assertEquals(Map.of(KubernetesPublish.NAME_ANNOTATION, "A.X",
				KubernetesPublish.TYPE_ANNOTATION, "node"), annotations("a-x"));
		// The node service has an empty address, so it has no address annotation and no ports.
		assertEquals(List.of(), ports("a-x"));

		// adding it again replaces it
		m_bridge.addService("http.A.X", "http", "http://a:8009", NONE, NONE);
		assertEquals(List.of(8009), ports("http-a-x"));
		// A re-add replaces the whole annotation set, so property p, which this add did not pass,
		// is gone.
		assertNull(annotations("http-a-x").get(KubernetesPublish.PROPERTY_PREFIX + "p"));
	}

	@Test
	void distributionServiceReadsSearchPortsOnEachAdd() throws Exception {
		try {
			System.setProperty("com.kabira.platform.disteng.numSearchPorts", "3");
			m_bridge.addService("distribution.A.X", "distribution", "dtm://a:5000", NONE, NONE);
			assertEquals(List.of(5000, 5001, 5002), ports("distribution-a-x"));

			System.setProperty("com.kabira.platform.disteng.numSearchPorts", "2");
			m_bridge.addService("distribution.A.X", "distribution", "dtm://a:5000", NONE, NONE);
			assertEquals(List.of(5000, 5001), ports("distribution-a-x"));
		} finally {
			// Clearing the property keeps later tests from inheriting a port count.
			System.clearProperty("com.kabira.platform.disteng.numSearchPorts");
		}
	}

	@Test
	void engineServicesAreNamedByInstance() throws Exception {
		m_bridge.addService("eventflow.a", "eventflow", "", NONE, NONE);
		m_bridge.addService("eventflow.b", "eventflow", "", NONE, NONE);
		m_bridge.addService("liveview.a", "liveview", "", NONE, NONE);
		m_bridge.addService("eventflow.a", "eventflow", "", NONE, NONE);
		m_bridge.addService("other.a", "other", "", NONE, NONE);

		assertEquals("eventflow.a", annotations("eventflow-a-x-1").get(KubernetesPublish.NAME_ANNOTATION));
		assertEquals("eventflow.b", annotations("eventflow-a-x-2").get(KubernetesPublish.NAME_ANNOTATION));
		assertEquals("liveview.a", annotations("liveview-a-x-1").get(KubernetesPublish.NAME_ANNOTATION));
		assertEquals(3, TestKubernetes.CLIENT.services().list().getItems().size());
	}

	@Test
	void removeServiceDeletesItsKubernetesService() throws Exception {
		m_bridge.addService("http.A.X", "http", "", NONE, NONE);
		m_bridge.addService("eventflow.a", "eventflow", "", NONE, NONE);
		m_bridge.addService("eventflow.b", "eventflow", "", NONE, NONE);

		m_bridge.removeService("http.A.X");
		m_bridge.removeService("eventflow.b");
		m_bridge.removeService("http.B.X");

		assertNull(service("http-a-x"));
		assertNull(service("eventflow-a-x-2"));
		assertEquals("eventflow.a", annotations("eventflow-a-x-1").get(KubernetesPublish.NAME_ANNOTATION));
	}

	@Test
	void setAndClearProperty() throws Exception {
		m_bridge.addService("liveview.a", "liveview", "", NONE, NONE);
		final String function = KubernetesPublish.PROPERTY_PREFIX + "Function";

		m_bridge.setServiceProperty("liveview.a", "Function", "DATA_LAYER");
		assertEquals("DATA_LAYER", annotations("liveview-a-x-1").get(function));
		m_bridge.clearServiceProperty("liveview.a", "Function");
		assertNull(annotations("liveview-a-x-1").get(function));

		final DiscoveryService.DiscoveryException e = assertThrows(
				DiscoveryService.DiscoveryException.class,
				() -> m_bridge.setServiceProperty("liveview.b", "Function", "DATA_LAYER"));
		assertEquals(MessageFormat.format(DiscoveryMessageBundle.SERVICE_NOT_FOUND, "liveview.b"),
				e.getMessage());
	}

	@Test
	void getServiceAndItsProperties() throws Exception {
		m_bridge.addService("A.X", "node", "", NONE, NONE);
		m_bridge.addService("http.A.X", "http", "http://a:8008", new String[] {"p", "q"},
				new String[] {"1", "2"});
		final OutParameter<String> type = new OutParameter<>();
		final OutParameter<String> address = new OutParameter<>();
		final OutParameter<String[]> names = new OutParameter<>();
		final OutParameter<String[]> values = new OutParameter<>();

		assertTrue(m_bridge.getService("http.A.X", type, address));
		assertEquals("http", type.getValue());
		assertEquals("http://a:8008", address.getValue());
		assertTrue(m_bridge.getService("A.X", type, address));
		assertEquals("", address.getValue());
		assertFalse(m_bridge.getService("http.B.X", type, address));

		assertTrue(m_bridge.getServiceProperties("http.A.X", names, values));
		// The names and values arrays are paired by index into a map, so the check does not depend
		// on property order.
		assertEquals(Map.of("p", "1", "q", "2"), IntStream.range(0, names.getValue().length).boxed()
				.collect(Collectors.toMap(index -> names.getValue()[index], index -> values.getValue()[index])));
		// A service without properties makes getServiceProperties return false.
		assertFalse(m_bridge.getServiceProperties("A.X", names, values));
	}

	@Test
	void discoverByFilters() throws Exception {
		m_bridge.addService("A.X", "node", "dtm://a:2000", NONE, NONE);
		m_bridge.addService("http.A.X", "http", "http://a:8008", new String[] {"p"}, new String[] {"1"});
		m_bridge.addService("http.B.X", "http", "http://b:8008", new String[] {"p"}, new String[] {"2"});
		final OutParameter<String> name = new OutParameter<>();
		final OutParameter<String> type = new OutParameter<>();
		final OutParameter<String> address = new OutParameter<>();
		final OutParameter<String[]> names = new OutParameter<>();
		final OutParameter<String[]> types = new OutParameter<>();
		final OutParameter<String[]> addresses = new OutParameter<>();

		assertTrue(m_bridge.discoverService(0, new String[] {"type", "p"}, new String[] {"http", "2"},
				name, type, address));
		assertEquals("http.B.X", name.getValue());
		assertEquals("http://b:8008", address.getValue());

		assertTrue(m_bridge.discoverServices(0, new String[] {"type"}, new String[] {"http"},
				names, types, addresses));
		// The order of discovered services is not fixed, so the names are sorted before comparing.
		assertArrayEquals(new String[] {"http.A.X", "http.B.X"}, Arrays.stream(names.getValue())
				.sorted().toArray());
		// Empty filter arrays match all three published services.
		assertTrue(m_bridge.discoverServices(0, NONE, NONE, names, types, addresses));
		assertEquals(3, names.getValue().length);

		final OutParameter<String> value = new OutParameter<>();
		assertTrue(m_bridge.discoverProperty(0, new String[] {"name"}, new String[] {"http.A.X"}, "p",
				value));
		assertEquals("1", value.getValue());
		// false because the matched service A.X has no property p.
		assertFalse(m_bridge.discoverProperty(0, new String[] {"name"}, new String[] {"A.X"}, "p",
				value));

		assertFalse(m_bridge.discoverService(0, new String[] {"type"}, new String[] {"none"},
				name, type, address));
		assertFalse(m_bridge.discoverServices(0, new String[] {"p"}, new String[] {"3"},
				names, types, addresses));
	}

	/**
	 * While the cache runs, lookups answer from it without "http.A.X", the ignored service. After
	 * stopCK8sCache, lookups query Kubernetes again and find it.
	 */
	@Test
	void cacheAnswersLookupsWithoutTheIgnoredService() throws Exception {
		m_bridge.addService("http.A.X", "http", "", NONE, NONE);
		m_bridge.addService("http.B.X", "http", "", NONE, NONE);
		final OutParameter<String> type = new OutParameter<>();
		final OutParameter<String> address = new OutParameter<>();

		KubernetesBridge.initializeK8sCache("http.A.X");
		try {
			assertFalse(m_bridge.getService("http.A.X", type, address));
			assertTrue(m_bridge.getService("http.B.X", type, address));
		} finally {
			KubernetesBridge.stopK8sCache();
		}
		assertTrue(m_bridge.getService("http.A.X", type, address));
	}
}
