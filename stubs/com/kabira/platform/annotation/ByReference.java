// Stand-in for the node runtime's annotation of the same name, which cannot be had here.
package com.kabira.platform.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a field as held by reference.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ByReference {
}
