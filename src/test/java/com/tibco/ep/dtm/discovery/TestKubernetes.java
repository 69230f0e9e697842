package com.tibco.ep.dtm.discovery;

import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import standin.KubernetesApiServer;

/**
 * Starts the Kubernetes API stand-in once for the test run and points the client at it.
 */
final class TestKubernetes {
	static final KubernetesClient CLIENT = start();

	private TestKubernetes() {
	}

	private static KubernetesClient start() {
		final int port = freePort();
		try {
			KubernetesApiServer.start(port);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
		System.setProperty("kubernetes.master", "http://127.0.0.1:" + port);
		return new KubernetesClientBuilder().build();
	}

	/**
	 * @return a port of this machine that nothing listens on
	 */
	static int freePort() {
		try (final ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return socket.getLocalPort();
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Delete every discovery service.
	 */
	static void clear() {
		CLIENT.services().withLabel(KubernetesPublish.LABEL).delete();
	}

	/**
	 * @param kubernetesName - the name of the Kubernetes Service
	 * @return the Service, null when there is none
	 */
	static Service service(final String kubernetesName) {
		return CLIENT.services().withName(kubernetesName).get();
	}
}
