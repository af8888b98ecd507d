/*
 * Stand-in for the node framework's annotation on factories that never return null.
 */
package com.oracle.truffle.api.dsl;

public @interface NeverDefault {
}
