/*
 * Stand-in for the node framework's annotation on nodes that must never be replaced in a tree.
 */
package com.oracle.truffle.api.nodes;

public @interface DenyReplace {
}
