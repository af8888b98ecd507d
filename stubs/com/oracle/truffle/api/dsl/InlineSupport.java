/*
 * Stand-in for the node framework's support of inlined nodes, written for the input nodes. An
 * inlined node keeps its state and children in fields of a host node; a host hands them over in an
 * InlineTarget, each field read and written through the host class's own lookup.
 */
package com.oracle.truffle.api.dsl;

import com.oracle.truffle.api.nodes.Node;

import java.lang.annotation.Repeatable;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

public final class InlineSupport {

    private InlineSupport() {
    }

    /**
     * Names one field that an inlined node needs from its host, in the order of the target's fields.
     */
    @Repeatable(RequiredFields.class)
    public @interface RequiredField {

        Class<?> value();

        int bits() default 0;

        Class<?> type() default Object.class;

    }

    /**
     * Holds the RequiredField annotations of one parameter.
     */
    public @interface RequiredFields {

        RequiredField[] value();

    }

    /**
     * A field of a host node, found by name in the class of the lookup.
     */
    public abstract static class InlinableField {

        final VarHandle handle;

        InlinableField(MethodHandles.Lookup lookup, String field, Class<?> type) {
            try {
                this.handle = lookup.findVarHandle(lookup.lookupClass(), field, type);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        }

    }

    /**
     * An int field of the host that holds an inlined node's state bits.
     */
    public static final class StateField extends InlinableField {

        private StateField(MethodHandles.Lookup lookup, String field) {
            super(lookup, field, int.class);
        }

        public static StateField create(MethodHandles.Lookup lookup, String field) {
            return new StateField(lookup, field);
        }

        public int get(Node node) {
            return (int) handle.get(node);
        }

        public void set(Node node, int value) {
            handle.set(node, value);
        }

    }

    /**
     * A field of the host that holds an inlined node's reference, such as a cached child.
     */
    public static final class ReferenceField<T> extends InlinableField {

        private ReferenceField(MethodHandles.Lookup lookup, String field, Class<T> type) {
            super(lookup, field, type);
        }

        public static <T> ReferenceField<T> create(MethodHandles.Lookup lookup, String field, Class<T> type) {
            return new ReferenceField<>(lookup, field, type);
        }

        @SuppressWarnings("unchecked")
        public T get(Node node) {
            return (T) handle.get(node);
        }

        public void set(Node node, T value) {
            handle.set(node, value);
        }

    }

    /**
     * The fields a host hands to the inlined node of targetClass, by index.
     */
    public static final class InlineTarget {

        private final Class<?> targetClass;
        private final InlinableField[] fields;

        private InlineTarget(Class<?> targetClass, InlinableField[] fields) {
            this.targetClass = targetClass;
            this.fields = fields;
        }

        public static InlineTarget create(Class<?> targetClass, InlinableField... fields) {
            return new InlineTarget(targetClass, fields);
        }

        public Class<?> getTargetClass() {
            return targetClass;
        }

        /**
         * The host's int field holds all bits of the state, so bits needs no further room here.
         */
        public StateField getState(int index, int bits) {
            return (StateField) fields[index];
        }

        /**
         * The host's field may be declared as any supertype of type, such as Node.
         */
        @SuppressWarnings("unchecked")
        public <T> ReferenceField<T> getReference(int index, Class<T> type) {
            return (ReferenceField<T>) fields[index];
        }

    }

}
