/*
 * Publishes one service of each kind for the node named by com.kabira.platform.node.name, then
 * lists every discovery service three times: after the adds, after an http property is set, and
 * after that property and the eventflow service are removed. DiscoveryService.start comes before
 * any Publish call, because Publish fails while the service is not running.
 */
package example;

import com.kabira.platform.OutParameter;
import com.kabira.platform.discovery.DiscoveryService;
import com.tibco.ep.dtm.discovery.KubernetesBridge;
import com.tibco.ep.dtm.discovery.Publish;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

/**
 * Does the host's part: starts the discovery service with the Kubernetes bridge, publishes through
 * Publish and prints what the bridge discovers in Kubernetes. The node name and the Kubernetes
 * client are set by system properties.
 */
public class Example {
	public static void main(final String[] args) throws Exception {
		final KubernetesBridge bridge = new KubernetesBridge();
		final Publish publish = new Publish();
		final String node = System.getProperty("com.kabira.platform.node.name");
		DiscoveryService.start(bridge);

		publish.add(node, "node", Optional.of("dtm://localhost:2000"), Optional.empty());
		publish.add("http." + node, "http", Optional.of("http://localhost:8008"), Optional.empty());
		// With no search-port property set, the distribution service's port count comes from the
		// bridge alone.
		publish.add("distribution." + node, "distribution", Optional.of("dtm://localhost:5000"),
				Optional.empty());
		// No address, so this engine service gets no ports and its listed address is "".
		publish.add("eventflow.app." + node, "eventflow", Optional.empty(), Optional.empty());
		// The Function value must name a LiveViewFunction, or the add is refused.
		publish.add("liveview.app." + node, "liveview", Optional.of("lv://localhost:10080"),
				Optional.of(Map.of("Function", "DATA_LAYER")));
		print(bridge);

		publish.setProperty("http." + node, "owner", "example");
		print(bridge);
		publish.removeProperty("http." + node, "owner");
		publish.remove("eventflow.app." + node);
		print(bridge);

		DiscoveryService.stop();
	}

	private static void print(final KubernetesBridge bridge) throws Exception {
		final OutParameter<String[]> names = new OutParameter<>();
		final OutParameter<String[]> types = new OutParameter<>();
		final OutParameter<String[]> addresses = new OutParameter<>();
		// Empty filter arrays match every published discovery service.
		bridge.discoverServices(0, new String[0], new String[0], names, types, addresses);
		System.out.println("Services in Kubernetes:");
		for (int index = 0; index < names.getValue().length; index++) {
			final String name = names.getValue()[index];
			final OutParameter<String[]> propertyNames = new OutParameter<>();
			final OutParameter<String[]> propertyValues = new OutParameter<>();
			// getServiceProperties returns false for a service without properties, which then
			// prints an empty string.
			final String properties = bridge.getServiceProperties(name, propertyNames, propertyValues)
					? Arrays.toString(propertyNames.getValue()) + " = "
							+ Arrays.toString(propertyValues.getValue())
					: "";
			// The names, types and addresses arrays are parallel, so one index describes one
			// service.
			System.out.println("  " + name + ", " + types.getValue()[index] + ", "
					+ addresses.getValue()[index] + ", " + properties);
		}
	}
}
