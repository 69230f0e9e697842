// Stand-in for the node runtime's class of the same name, which cannot be had here.
package com.kabira.platform;

/**
 * An out-parameter: holds one value set by the callee.
 *
 * @param <T> the value type
 */
public class OutParameter<T> {
	private T m_value;

	public void setValue(final T value) {
		m_value = value;
	}

	public T getValue() {
		return m_value;
	}
}
