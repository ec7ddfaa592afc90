/*
 * Builds the node trees that fetch each value a closure call receives. Leaf nodes read a frame
 * argument by index or return a fixed value, and create wraps a leaf in a converter chosen by the
 * type's tag. String arguments arrive as byte arrays and become Java strings. Object arguments
 * pass through unchanged, and a null string or object becomes a zero NativePointer. Every other
 * tag is decoded from a Pointer buffer through NativeArgumentLibrary.
 */
package com.oracle.truffle.nfi.backend.libffi;

import java.nio.charset.StandardCharsets;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Fallback;
import com.oracle.truffle.api.dsl.NodeChild;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.nfi.backend.libffi.ClosureArgumentNodeFactory.BufferClosureArgumentNodeGen;
import com.oracle.truffle.nfi.backend.libffi.ClosureArgumentNodeFactory.ObjectClosureArgumentNodeGen;
import com.oracle.truffle.nfi.backend.libffi.ClosureArgumentNodeFactory.StringClosureArgumentNodeGen;
import com.oracle.truffle.nfi.backend.libffi.LibFFIType.CachedTypeInfo;

/**
 * Turns what the JNI library hands a closure (see LibFFIContext.allocateClosure) into the values
 * the guest executable gets: a Pointer to a primitive argument, the UTF-8 bytes of a string, or
 * an object handle's object.
 */
abstract class ClosureArgumentNode extends Node {

    /**
     * Returns this argument's converted value for the current closure invocation.
     */
    abstract Object execute(VirtualFrame frame);

    /**
     * TAG_STRING and TAG_OBJECT get their own converters, and every other tag (TAG_NONE, TAG_ENV)
     * falls to the buffer node, which decodes with the type's deserialize. For example, SINT32 has
     * TAG_NONE, so its argument is read as an int from a Pointer.
     */
    static ClosureArgumentNode create(CachedTypeInfo type, ClosureArgumentNode argument) {
        switch (type.tag) {
            case NativeArgumentBuffer.TAG_STRING:
                return StringClosureArgumentNodeGen.create(argument);
            case NativeArgumentBuffer.TAG_OBJECT:
                return ObjectClosureArgumentNodeGen.create(argument);
            default:
                return BufferClosureArgumentNodeGen.create(type, argument);
        }
    }

    static final class GetArgumentNode extends ClosureArgumentNode {

        /**
         * Index into frame.getArguments(). The closure's call target holds the return buffer at 0,
         * the executable at 1 and the native arguments from 2 on.
         */
        private final int index;

        GetArgumentNode(int index) {
            this.index = index;
        }

        @Override
        Object execute(VirtualFrame frame) {
            return frame.getArguments()[index];
        }
    }

    static final class ConstArgumentNode extends ClosureArgumentNode {

        /**
         * Returned on every execution; this is how a single executable is fixed into a closure's
         * tree.
         */
        private final Object value;

        ConstArgumentNode(Object value) {
            this.value = value;
        }

        @Override
        Object execute(VirtualFrame frame) {
            return value;
        }
    }

    @NodeChild(value = "argument", type = ClosureArgumentNode.class)
    abstract static class BufferClosureArgumentNode extends ClosureArgumentNode {

        final CachedTypeInfo type;

        BufferClosureArgumentNode(CachedTypeInfo type) {
            this.type = type;
        }

        /**
         * Accepts only a NativeArgumentBuffer.Pointer. The library is cached on the node's own
         * type, so one export serves each node.
         */
        @Specialization
        Object doBuffer(NativeArgumentBuffer.Pointer buffer,
                        @CachedLibrary("type") NativeArgumentLibrary nativeArguments) {
            return nativeArguments.deserialize(type, buffer);
        }
    }

    @NodeChild(value = "argument", type = ClosureArgumentNode.class)
    abstract static class ObjectClosureArgumentNode extends ClosureArgumentNode {

        /**
         * A null from the JNI library means a null handle, which the guest sees as a zero pointer.
         */
        @Specialization(guards = "arg == null")
        Object doNull(@SuppressWarnings("unused") Object arg) {
            return new NativePointer(0);
        }

        @Fallback
        Object doObject(Object arg) {
            return arg;
        }
    }

    @NodeChild(value = "argument", type = ClosureArgumentNode.class)
    abstract static class StringClosureArgumentNode extends ClosureArgumentNode {

        @Specialization(guards = "arg == null")
        Object doNull(@SuppressWarnings("unused") Object arg) {
            return new NativePointer(0);
        }

        @Fallback
        @TruffleBoundary
        Object doString(Object arg) {
            // The argument is the string's byte array, decoded as UTF-8; the boundary keeps String
            // construction out of compiled code.
            return new String((byte[]) arg, StandardCharsets.UTF_8);
        }
    }
}
