/*
 * Picks the search path for finding code points of matchSet in a TruffleString between fromIndex
 * and toIndex, with one path: doTString, fed a cached TruffleString.ByteIndexOfCodePointSetNode.
 * The first execute finds state zero, leaves compiled code, creates and inserts the child, sets
 * the single state bit and then runs doTString. Later calls take the fast path while both the bit
 * and the child are present. Inlined keeps the same bit and child in fields of a host node passed
 * as node, so the same logic serves standalone and inlined use.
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

import java.lang.invoke.VarHandle;
import java.util.Objects;

@GeneratedBy(InputIndexOfNode.class)
public final class InputIndexOfNodeGen extends InputIndexOfNode {

    /**
     * Bit 0b1 marks doTString as active. It is compilation-final, so compiled code treats it as a
     * constant and must be invalidated before it changes.
     */
    @CompilerDirectives.CompilationFinal private int state;
    /**
     * Created on the first execution and adopted through insert, so it belongs to this node's
     * tree.
     */
    @Node.Child private TruffleString.ByteIndexOfCodePointSetNode indexOfNode;

    private InputIndexOfNodeGen() {
    }

    @Override
    public int execute(Node node, TruffleString string, int fromIndex, int toIndex, TruffleString.CodePointSet matchSet, Encodings.Encoding encoding) {
        // Read once into a local so both checks and the call below see one consistent value.
        int state = this.state;
        if (state != 0 /* 0b1 */) {
            TruffleString.ByteIndexOfCodePointSetNode indexOfNode__ = this.indexOfNode;
            if (indexOfNode__ != null) {
                return doTString(string, fromIndex, toIndex, matchSet, encoding, indexOfNode__);
            }
        }
        // Reaching here means the node is not yet specialized. Compiled code that assumed the
        // uninitialized state is discarded because the fields are about to change.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(node, string, fromIndex, toIndex, matchSet, encoding);
    }

    private int executeAndSpecialize(Node node, TruffleString string, int fromIndex, int toIndex, TruffleString.CodePointSet matchSet, Encodings.Encoding encoding) {
        int state = this.state;
        // insert adopts the new child under this node before it is published in the field.
        TruffleString.ByteIndexOfCodePointSetNode indexOfNode__ = this.insert(TruffleString.ByteIndexOfCodePointSetNode.create());
        Objects.requireNonNull(indexOfNode__, "Specialization 'doTString(TruffleString, int, int, CodePointSet, Encoding, ByteIndexOfCodePointSetNode)' cache 'indexOfNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
        // The fence orders the child's construction before the field store, so a thread that reads
        // a non-null indexOfNode sees a fully built node.
        VarHandle.storeStoreFence();
        this.indexOfNode = indexOfNode__;
        // For example, state 0 becomes 0b1, and the next execute takes the fast path directly.
        state = state | 0b1 /* add-active InputIndexOfNode.doTString(TruffleString, int, int, CodePointSet, Encoding, ByteIndexOfCodePointSetNode) */;
        this.state = state;
        return doTString(string, fromIndex, toIndex, matchSet, encoding, indexOfNode__);
    }

    @Override
    public NodeCost getCost() {
        int state = this.state;
        if (state == 0) {
            return NodeCost.UNINITIALIZED;
        } else {
            // state & (state - 1) is zero exactly when one bit is set, for example 0b1 & 0b0 = 0.
            // Only bit 0b1 exists here, so any nonzero state reports MONOMORPHIC.
            if ((state & (state - 1)) == 0 /* is-single-active InputIndexOfNode.doTString(TruffleString, int, int, CodePointSet, Encoding, ByteIndexOfCodePointSetNode) */) {
                return NodeCost.MONOMORPHIC;
            } else {
                return NodeCost.POLYMORPHIC;
            }
        }
    }

    @NeverDefault
    public static InputIndexOfNode create() {
        return new InputIndexOfNodeGen();
    }

    @NeverDefault
    public static InputIndexOfNode inline(@InlineSupport.RequiredField(value = InlineSupport.StateField.class, bits = 1) @InlineSupport.RequiredField(value = InlineSupport.ReferenceField.class, type = Node.class) InlineSupport.InlineTarget target) {
        return new Inlined(target);
    }

    @GeneratedBy(InputIndexOfNode.class)
    @DenyReplace
    private static final class Inlined extends InputIndexOfNode {

        /**
         * Accessors into the host's fields, not storage of its own, so every read and write goes
         * through the node argument.
         */
        private final InlineSupport.StateField state;
        private final InlineSupport.ReferenceField<TruffleString.ByteIndexOfCodePointSetNode> indexOfNode;

        private Inlined(InlineSupport.InlineTarget target) {
            assert target.getTargetClass().isAssignableFrom(InputIndexOfNode.class);
            // Uses the first required field, one bit wide. The second required field holds the
            // child reference.
            this.state = target.getState(0, 1);
            this.indexOfNode = target.getReference(1, TruffleString.ByteIndexOfCodePointSetNode.class);
        }

        @Override
        public int execute(Node node, TruffleString string, int fromIndex, int toIndex, TruffleString.CodePointSet matchSet, Encodings.Encoding encoding) {
            // Reads the host passed as node, so callers must pass the same host the target was
            // built for.
            int state = this.state.get(node);
            if (state != 0 /* 0b1 */) {
                TruffleString.ByteIndexOfCodePointSetNode indexOfNode__ = this.indexOfNode.get(node);
                if (indexOfNode__ != null) {
                    return doTString(string, fromIndex, toIndex, matchSet, encoding, indexOfNode__);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(node, string, fromIndex, toIndex, matchSet, encoding);
        }

        private int executeAndSpecialize(Node node, TruffleString string, int fromIndex, int toIndex, TruffleString.CodePointSet matchSet, Encodings.Encoding encoding) {
            int state = this.state.get(node);
            // The child is inserted under the host node because Inlined itself cannot adopt
            // children.
            TruffleString.ByteIndexOfCodePointSetNode indexOfNode__ = node.insert(TruffleString.ByteIndexOfCodePointSetNode.create());
            Objects.requireNonNull(indexOfNode__, "Specialization 'doTString(TruffleString, int, int, CodePointSet, Encoding, ByteIndexOfCodePointSetNode)' cache 'indexOfNode' returned a 'null' default value. The cache initializer must never return a default value for this cache. Use @Cached(neverDefault=false) to allow default values for this cached value or make sure the cache initializer never returns 'null'.");
            VarHandle.storeStoreFence();
            this.indexOfNode.set(node, indexOfNode__);
            state = state | 0b1 /* add-active InputIndexOfNode.doTString(TruffleString, int, int, CodePointSet, Encoding, ByteIndexOfCodePointSetNode) */;
            this.state.set(node, state);
            return doTString(string, fromIndex, toIndex, matchSet, encoding, indexOfNode__);
        }

        @Override
        public boolean isAdoptable() {
            return false;
        }

    }

}
