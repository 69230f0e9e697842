// Stand-in for the Kubernetes API server, which cannot be had here: fabric8's mock server in
// CRUD mode, plain http on 127.0.0.1.
package standin;

import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;
import io.fabric8.mockwebserver.MockWebServer;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Serve a Kubernetes API stand-in on 127.0.0.1.
 */
public class KubernetesApiServer {
	/** Kept so that the mock server's request log stays at WARNING. */
	private static final Logger MOCK_LOGGER = Logger.getLogger("io.fabric8.mockwebserver");

	/**
	 * Start the server.
	 *
	 * @param port the port to listen on
	 * @return the running server; destroy() stops it
	 * @throws IOException if the server could not start
	 */
	public static KubernetesMockServer start(final int port) throws IOException {
		MOCK_LOGGER.setLevel(Level.WARNING);
		final KubernetesMockServer server = new KubernetesMockServer(new Context(),
				new MockWebServer(), new HashMap<>(), new KubernetesCrudDispatcher(), false);
		server.init(InetAddress.getByName("127.0.0.1"), port);
		return server;
	}

	/**
	 * Serve until the process is stopped.
	 *
	 * @param args the port
	 * @throws Exception if the server could not start
	 */
	public static void main(final String[] args) throws Exception {
		final int port = Integer.parseInt(args[0]);
		start(port);
		System.out.println("Kubernetes API stand-in at http://127.0.0.1:" + port);
		Thread.currentThread().join();
	}
}
