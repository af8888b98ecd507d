/*
 * Stand-in for the node framework's measure of how specialized a node is.
 */
package com.oracle.truffle.api.nodes;

public enum NodeCost {
    UNINITIALIZED,
    MONOMORPHIC,
    POLYMORPHIC,
    MEGAMORPHIC
}
