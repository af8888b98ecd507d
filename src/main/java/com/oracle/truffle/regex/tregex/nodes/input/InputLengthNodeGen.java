/*
 * Returns the length of a TruffleString under the given encoding by calling doTString, without
 * keeping any state or child nodes. It comes in three interchangeable forms: a cached instance
 * from create, an Inlined form that needs no host fields, and a shared uncached singleton. All
 * three forms make the same direct call.
 */
package com.oracle.truffle.regex.tregex.nodes.input;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.InlineSupport;
import com.oracle.truffle.api.dsl.NeverDefault;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.strings.TruffleString;
import com.oracle.truffle.regex.tregex.string.Encodings;

@GeneratedBy(InputLengthNode.class)
public final class InputLengthNodeGen extends InputLengthNode {

    /**
     * One instance serves every getUncached caller. It holds no fields, so sharing it is harmless.
     */
    private static final Uncached UNCACHED = new Uncached();

    private InputLengthNodeGen() {
    }

    @Override
    public int execute(Node node, TruffleString string, Encodings.Encoding encoding) {
        return doTString(string, encoding);
    }

    @Override
    public NodeCost getCost() {
        // There is one path and no state to change, so the cost is fixed at MONOMORPHIC.
        return NodeCost.MONOMORPHIC;
    }

    @NeverDefault
    public static InputLengthNode create() {
        return new InputLengthNodeGen();
    }

    @NeverDefault
    public static InputLengthNode getUncached() {
        return UNCACHED;
    }

    /**
     * No required fields are declared because nothing is stored in the host.
     */
    @NeverDefault
    public static InputLengthNode inline(InlineSupport.InlineTarget target) {
        return new Inlined(target);
    }

    @GeneratedBy(InputLengthNode.class)
    @DenyReplace
    private static final class Inlined extends InputLengthNode {

        private Inlined(InlineSupport.InlineTarget target) {
            assert target.getTargetClass().isAssignableFrom(InputLengthNode.class);
        }

        @Override
        public int execute(Node node, TruffleString string, Encodings.Encoding encoding) {
            return doTString(string, encoding);
        }

        @Override
        public boolean isAdoptable() {
            return false;
        }

    }

    @GeneratedBy(InputLengthNode.class)
    @DenyReplace
    private static final class Uncached extends InputLengthNode {

        @Override
        @CompilerDirectives.TruffleBoundary
        public int execute(Node node, TruffleString string, Encodings.Encoding encoding) {
            return doTString(string, encoding);
        }

        @Override
        public NodeCost getCost() {
            // The uncached form reports MEGAMORPHIC even though it performs the same single call.
            return NodeCost.MEGAMORPHIC;
        }

        @Override
        public boolean isAdoptable() {
            return false;
        }

    }

}
