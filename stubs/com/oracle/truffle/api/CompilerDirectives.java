/*
 * Stand-in for the node framework's compiler directives, written for the input nodes. Nothing is
 * compiled here, so the annotations only mark their targets and there is nothing to invalidate.
 */
package com.oracle.truffle.api;

public final class CompilerDirectives {

    private CompilerDirectives() {
    }

    /**
     * Marks a field that compiled code may treat as a constant.
     */
    public @interface CompilationFinal {
    }

    /**
     * Marks a method that compiled code calls instead of inlining it.
     */
    public @interface TruffleBoundary {
    }

    /**
     * Nothing is compiled here, so there is no compiled code to discard.
     */
    public static void transferToInterpreterAndInvalidate() {
    }

}
