// Stand-in for the node runtime's class of the same name, which cannot be had here.
package com.kabira.platform.disteng;

/**
 * The node's distribution partition manager.
 */
public class DEPartitionManager {
	/**
	 * @return the number of distribution search ports, from the system property
	 *         com.kabira.platform.disteng.numSearchPorts (default 1)
	 */
	public int getNumSearchPorts() {
		return Integer.getInteger("com.kabira.platform.disteng.numSearchPorts", 1);
	}
}
