/*
 * Stand-in for the node framework's base class of tree nodes, with only the members that the input
 * nodes use: a node adopts the children it inserts, and reports its cost.
 */
package com.oracle.truffle.api.nodes;

public abstract class Node {

    private Node parent;

    /**
     * Marks a field that holds a child of this node.
     */
    public @interface Child {
    }

    /**
     * Adopts child as a child of this node and returns it. A null child is returned as it is, so
     * that the caller can report it.
     */
    public final <T extends Node> T insert(T child) {
        if (child != null) {
            ((Node) child).parent = this;
        }
        return child;
    }

    /**
     * A node that keeps its state in another node answers false, so it is never put in a tree.
     */
    public boolean isAdoptable() {
        return true;
    }

    /**
     * A node with nothing to specialize has one path, so it is monomorphic.
     */
    public NodeCost getCost() {
        return NodeCost.MONOMORPHIC;
    }

}
