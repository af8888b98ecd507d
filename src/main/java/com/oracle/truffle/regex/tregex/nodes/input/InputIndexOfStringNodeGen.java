/*
 * Chooses between two search paths for searchString inside a TruffleString between fromIndex and
 * toIndex: doTString when searchStringMask is null, and doTStringMask otherwise. Both paths share
 * one cached TruffleString.ByteIndexOfStringNode child, created by whichever path is activated
 * first. Bit 0b1 marks doTString as active and bit 0b10 marks doTStringMask. execute tries the
 * active paths in that order and otherwise falls back to executeAndSpecialize, which adds the
 * matching bit. Inlined keeps the two bits and the shared child in a host node's fields and
 * follows the same steps.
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

@GeneratedBy(InputIndexOfStringNode.class)
public final class InputIndexOfStringNodeGen extends InputIndexOfStringNode {

    /**
     * Holds two activation bits, 0b1 for doTString and 0b10 for doTStringMask. Either bit alone or
     * both may be set, and bits are only ever added.
     */
    @CompilerDirectives.CompilationFinal private int state;
    /**
     * Shared by both paths. It is written only while still null, so activating the second path
     * reuses the first path's child.
     */
    @Node.Child private TruffleString.ByteIndexOfStringNode indexOfStringNode;

    private InputIndexOfStringNodeGen() {
    }

    /**
     * Returns false only when doTString is inactive and the mask is null. In that case
     * doTStringMask is not used for a null mask, and execute respecializes so that doTString takes
     * it.
     */
    private boolean fallbackGuard_(int state, Node node, TruffleString string, int fromIndex, int toIndex, TruffleString searchString, TruffleString.WithMask searchStringMask, Encodings.Encoding encoding) {
        if ((state & 0b1) == 0 /* is-not-state_0 InputIndexOfStringNode.doTString(TruffleString, int, int, TruffleString, WithMask, Encoding, ByteIndexOfStringNode) */ && (searchStringMask == null)) {
            return false;
        }
        return true;
    }

    @Override
    public int execute(Node node, TruffleString string, int fromIndex, int toIndex, TruffleString searchString, TruffleString.WithMask searchStringMask, Encodings.Encoding encoding) {
        int state = this.state;
        // A nonzero state means at least one of the two bits is set.
        if (state != 0 /* 0b11 */) {
            if ((state & 0b1) != 0 /* is-state_0 InputIndexOfStringNode.doTString(TruffleString, int, int, TruffleString, WithMask, Encoding, ByteIndexOfStringNode) */) {
                TruffleString.ByteIndexOfStringNode indexOfStringNode__;
                // doTString accepts only a null mask; a non-null mask goes on to the doTStringMask
                // check.
                if (searchStringMask == null) {
                    indexOfStringNode__ = this.indexOfStringNode;
                    if (indexOfStringNode__ != null) {
                        return doTString(string, fromIndex, toIndex, searchString, searchStringMask, encoding, indexOfStringNode__);
                    }
                }
            }
            if ((state & 0b10) != 0 /* is-state_0 InputIndexOfStringNode.doTStringMask(TruffleString, int, int, TruffleString, WithMask, Encoding, ByteIndexOfStringNode) */) {
                TruffleString.ByteIndexOfStringNode indexOfStringNode__;
                indexOfStringNode__ = this.indexOfStringNode;
                // Example: state 0b10 with a null mask makes the guard return false, so control
                // falls to respecialization, which adds 0b1 and gives 0b11. With state 0b11 and a
                // null mask, the doTString branch above has already returned.
                if (indexOfStringNode__ != null && fallbackGuard_(state, node, string, fromIndex, toIndex, searchString, searchStringMask, encoding)) {
                    return doTStringMask(string, fromIndex, toIndex, searchString, searchStringMask, encoding, indexOfStringNode__);
                }
            }
        }
        // No active path accepted these arguments, so compiled code is invalidated before the
        // state and child fields change.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(node, string, fromIndex, toIndex, searchString, searchStringMask, encoding);
    }

    private int executeAndSpecialize(Node node, TruffleString string, int fromIndex, int toIndex, TruffleString searchString, TruffleString.WithMask searchStringMask, Encodings.Encoding encoding) {
        int state = this.state;
        // A null mask activates doTString. Any non-null mask skips this block and activates
        // doTStringMask below.
        if (searchStringMask == null) {
            TruffleString.ByteIndexOfStringNode indexOfStringNode__;
            indexOfStringNode__ = this.indexOfStringNode;
            // The child is reused when the other path already created it, keeping one child for
            // both.
            if (indexOfStringNode__ != null) {
            } else {
                indexOfStringNode__ = this.insert(TruffleString.ByteIndexOfStringNode.create());
                // A null child would be indistinguishable from the uninitialized field, so it is
                // rejected outright.
                if (indexOfStringNode__ == null) {
                    throw new IllegalStateException("Specialization 'doTString(TruffleString, int, int, TruffleString, WithMask, Encoding, ByteIndexOfStringNode)' contains a shared cache with name 'indexOfStringNode' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                }
            }
            // Stores only when the field is still null, so an already published child is never
            // replaced. The fence before the store ensures readers see a fully built node.
            if (indexOfStringNode == null) {
                VarHandle.storeStoreFence();
                this.indexOfStringNode = indexOfStringNode__;
            }
            // OR keeps the other path's bit. For example, 0b10 | 0b1 = 0b11.
            state = state | 0b1 /* add-active InputIndexOfStringNode.doTString(TruffleString, int, int, TruffleString, WithMask, Encoding, ByteIndexOfStringNode) */;
            this.state = state;
            return doTString(string, fromIndex, toIndex, searchString, searchStringMask, encoding, indexOfStringNode__);
        }
        // Reached only with a non-null mask. The same reuse-or-create steps then apply to
        // doTStringMask.
        TruffleString.ByteIndexOfStringNode indexOfStringNode__;
        indexOfStringNode__ = this.indexOfStringNode;
        if (indexOfStringNode__ != null) {
        } else {
            indexOfStringNode__ = this.insert(TruffleString.ByteIndexOfStringNode.create());
            if (indexOfStringNode__ == null) {
                throw new IllegalStateException("Specialization 'doTStringMask(TruffleString, int, int, TruffleString, WithMask, Encoding, ByteIndexOfStringNode)' contains a shared cache with name 'indexOfStringNode' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
            }
        }
        if (indexOfStringNode == null) {
            VarHandle.storeStoreFence();
            this.indexOfStringNode = indexOfStringNode__;
        }
        // For example, a fresh node goes from 0 to 0b10, or from 0b1 to 0b11.
        state = state | 0b10 /* add-active InputIndexOfStringNode.doTStringMask(TruffleString, int, int, TruffleString, WithMask, Encoding, ByteIndexOfStringNode) */;
        this.state = state;
        return doTStringMask(string, fromIndex, toIndex, searchString, searchStringMask, encoding, indexOfStringNode__);
    }

    @Override
    public NodeCost getCost() {
        int state = this.state;
        if (state == 0) {
            return NodeCost.UNINITIALIZED;
        } else {
            // A single bit (0b1 or 0b10) gives MONOMORPHIC. Both bits give 0b11 & 0b10 = 0b10,
            // which is nonzero and so POLYMORPHIC.
            if ((state & (state - 1)) == 0 /* is-single-active InputIndexOfStringNode.doTString(TruffleString, int, int, TruffleString, WithMask, Encoding, ByteIndexOfStringNode) || InputIndexOfStringNode.doTStringMask(TruffleString, int, int, TruffleString, WithMask, Encoding, ByteIndexOfStringNode) */) {
                return NodeCost.MONOMORPHIC;
            } else {
                return NodeCost.POLYMORPHIC;
            }
        }
    }

    @NeverDefault
    public static InputIndexOfStringNode create() {
        return new InputIndexOfStringNodeGen();
    }

    @NeverDefault
    public static InputIndexOfStringNode inline(@InlineSupport.RequiredField(value = InlineSupport.StateField.class, bits = 2) @InlineSupport.RequiredField(value = InlineSupport.ReferenceField.class, type = Node.class) InlineSupport.InlineTarget target) {
        return new Inlined(target);
    }

    @GeneratedBy(InputIndexOfStringNode.class)
    @DenyReplace
    private static final class Inlined extends InputIndexOfStringNode {

        private final InlineSupport.StateField state;
        private final InlineSupport.ReferenceField<TruffleString.ByteIndexOfStringNode> indexOfStringNode;

        private Inlined(InlineSupport.InlineTarget target) {
            assert target.getTargetClass().isAssignableFrom(InputIndexOfStringNode.class);
            // The first required field is two bits wide, matching the 0b1 and 0b10 flags. The
            // child lives in the second required field.
            this.state = target.getState(0, 2);
            this.indexOfStringNode = target.getReference(1, TruffleString.ByteIndexOfStringNode.class);
        }

        /**
         * Follows the same rule as the standalone guard, but uses the state already read from the
         * host.
         */
        private boolean fallbackGuard_(int state, Node node, TruffleString string, int fromIndex, int toIndex, TruffleString searchString, TruffleString.WithMask searchStringMask, Encodings.Encoding encoding) {
            if ((state & 0b1) == 0 /* is-not-state_0 InputIndexOfStringNode.doTString(TruffleString, int, int, TruffleString, WithMask, Encoding, ByteIndexOfStringNode) */ && (searchStringMask == null)) {
                return false;
            }
            return true;
        }

        @Override
        public int execute(Node node, TruffleString string, int fromIndex, int toIndex, TruffleString searchString, TruffleString.WithMask searchStringMask, Encodings.Encoding encoding) {
            // State comes from the host node, so node must be the host this accessor was built
            // for.
            int state = this.state.get(node);
            if (state != 0 /* 0b11 */) {
                if ((state & 0b1) != 0 /* is-state_0 InputIndexOfStringNode.doTString(TruffleString, int, int, TruffleString, WithMask, Encoding, ByteIndexOfStringNode) */) {
                    TruffleString.ByteIndexOfStringNode indexOfStringNode__;
                    if (searchStringMask == null) {
                        indexOfStringNode__ = this.indexOfStringNode.get(node);
                        if (indexOfStringNode__ != null) {
                            return doTString(string, fromIndex, toIndex, searchString, searchStringMask, encoding, indexOfStringNode__);
                        }
                    }
                }
                if ((state & 0b10) != 0 /* is-state_0 InputIndexOfStringNode.doTStringMask(TruffleString, int, int, TruffleString, WithMask, Encoding, ByteIndexOfStringNode) */) {
                    TruffleString.ByteIndexOfStringNode indexOfStringNode__;
                    indexOfStringNode__ = this.indexOfStringNode.get(node);
                    // A null mask reaching here while doTString is inactive fails the guard and
                    // respecializes, as in the standalone form.
                    if (indexOfStringNode__ != null && fallbackGuard_(state, node, string, fromIndex, toIndex, searchString, searchStringMask, encoding)) {
                        return doTStringMask(string, fromIndex, toIndex, searchString, searchStringMask, encoding, indexOfStringNode__);
                    }
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(node, string, fromIndex, toIndex, searchString, searchStringMask, encoding);
        }

        private int executeAndSpecialize(Node node, TruffleString string, int fromIndex, int toIndex, TruffleString searchString, TruffleString.WithMask searchStringMask, Encodings.Encoding encoding) {
            int state = this.state.get(node);
            if (searchStringMask == null) {
                TruffleString.ByteIndexOfStringNode indexOfStringNode__;
                indexOfStringNode__ = this.indexOfStringNode.get(node);
                if (indexOfStringNode__ != null) {
                } else {
                    // The child is inserted under the host node because Inlined cannot adopt
                    // children itself.
                    indexOfStringNode__ = node.insert(TruffleString.ByteIndexOfStringNode.create());
                    if (indexOfStringNode__ == null) {
                        throw new IllegalStateException("Specialization 'doTString(TruffleString, int, int, TruffleString, WithMask, Encoding, ByteIndexOfStringNode)' contains a shared cache with name 'indexOfStringNode' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                    }
                }
                // Checks the host's slot rather than the local, so an existing shared child is
                // never overwritten.
                if (this.indexOfStringNode.get(node) == null) {
                    VarHandle.storeStoreFence();
                    this.indexOfStringNode.set(node, indexOfStringNode__);
                }
                state = state | 0b1 /* add-active InputIndexOfStringNode.doTString(TruffleString, int, int, TruffleString, WithMask, Encoding, ByteIndexOfStringNode) */;
                this.state.set(node, state);
                return doTString(string, fromIndex, toIndex, searchString, searchStringMask, encoding, indexOfStringNode__);
            }
            TruffleString.ByteIndexOfStringNode indexOfStringNode__;
            indexOfStringNode__ = this.indexOfStringNode.get(node);
            if (indexOfStringNode__ != null) {
            } else {
                indexOfStringNode__ = node.insert(TruffleString.ByteIndexOfStringNode.create());
                if (indexOfStringNode__ == null) {
                    throw new IllegalStateException("Specialization 'doTStringMask(TruffleString, int, int, TruffleString, WithMask, Encoding, ByteIndexOfStringNode)' contains a shared cache with name 'indexOfStringNode' that returned a default value for the cached initializer. Default values are not supported for shared cached initializers because the default value is reserved for the uninitialized state.");
                }
            }
            if (this.indexOfStringNode.get(node) == null) {
                VarHandle.storeStoreFence();
                this.indexOfStringNode.set(node, indexOfStringNode__);
            }
            // Writes the combined bits back to the host, keeping any bit the other path had set.
            state = state | 0b10 /* add-active InputIndexOfStringNode.doTStringMask(TruffleString, int, int, TruffleString, WithMask, Encoding, ByteIndexOfStringNode) */;
            this.state.set(node, state);
            return doTStringMask(string, fromIndex, toIndex, searchString, searchStringMask, encoding, indexOfStringNode__);
        }

        @Override
        public boolean isAdoptable() {
            return false;
        }

    }

}
