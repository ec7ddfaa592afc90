/*
 * Defines the backend's type objects; the context creates one per NativeSimpleType, one array type
 * per element type, and one env type. Each type exports NativeArgumentLibrary. Guest values are
 * serialized into a NativeArgumentBuffer before a native call, and results are deserialized after
 * it. Numeric types convert through SerializeArgumentLibrary, strings and objects use their own
 * tags, and array types may pass matching host arrays directly. promoted serves varargs by
 * widening small integers and float.
 */
package com.oracle.truffle.nfi.backend.libffi;

import java.nio.charset.StandardCharsets;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.Fallback;
import com.oracle.truffle.api.dsl.GenerateUncached;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.nodes.ControlFlowException;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.nfi.backend.libffi.LibFFITypeFactory.ArrayTypeFactory.CachedHostObjectHelperNodeGen;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

/**
 * The types of this backend: each {@link CachedTypeInfo} knows its libffi type and, through
 * {@link NativeArgumentLibrary}, how a value of it is written to and read from a
 * {@link NativeArgumentBuffer}.
 */
final class LibFFIType {

    /**
     * Width in bytes of every pointer slot passed to the pointer puts and gets.
     */
    static final int POINTER_SIZE = 8;

    private LibFFIType() {
    }

    /**
     * STRING and both object kinds get their own classes. Every other simple type, void included,
     * is a SimpleType with TAG_NONE.
     */
    static CachedTypeInfo create(NativeSimpleType type) {
        switch (type) {
            case STRING:
                return new StringType();
            case OBJECT:
            case NULLABLE:
                return new ObjectType(type);
            default:
                return new SimpleType(type);
        }
    }

    abstract static class CachedTypeInfo {

        final NativeSimpleType simpleType;
        final long ffiType;
        /** NativeArgumentBuffer.TAG_* of what this type puts in a slot or takes out of it. */
        final int tag;

        CachedTypeInfo(NativeSimpleType simpleType, int tag) {
            this.simpleType = simpleType;
            // Fetched once by ordinal. EnvType and ArrayType pass POINTER, so they share the
            // pointer ffi type.
            this.ffiType = LibFFIContext.getFFIType(simpleType.ordinal());
            this.tag = tag;
        }

        /** The type that a variadic argument of this type is passed as (C default promotions). */
        CachedTypeInfo promoted() {
            // Types with no narrower C promotion are passed as they are.
            return this;
        }
    }

    @ExportLibrary(NativeArgumentLibrary.class)
    static final class SimpleType extends CachedTypeInfo {

        /** The narrow type that a promoted variadic argument is converted as before widening. */
        private final NativeSimpleType promotedFrom;

        SimpleType(NativeSimpleType simpleType) {
            // An unpromoted type keeps promotedFrom equal to its own type.
            this(simpleType, simpleType);
        }

        private SimpleType(NativeSimpleType simpleType, NativeSimpleType promotedFrom) {
            super(simpleType, NativeArgumentBuffer.TAG_NONE);
            this.promotedFrom = promotedFrom;
        }

        @Override
        CachedTypeInfo promoted() {
            // Signed narrow types become plain SINT32. Unsigned ones remember their narrow source,
            // so serialize can convert with the narrow rules before widening. For example, UINT8
            // promotes to UINT32 with promotedFrom UINT8.
            switch (simpleType) {
                case SINT8:
                case SINT16:
                    return new SimpleType(NativeSimpleType.SINT32);
                case UINT8:
                case UINT16:
                    return new SimpleType(NativeSimpleType.UINT32, simpleType);
                case FLOAT:
                    return new SimpleType(NativeSimpleType.DOUBLE);
                default:
                    return this;
            }
        }

        @ExportMessage
        void serialize(NativeArgumentBuffer buffer, Object value,
                        @CachedLibrary(limit = "3") SerializeArgumentLibrary serialize) throws UnsupportedTypeException {
            switch (simpleType) {
                case UINT8:
                    serialize.putUByte(value, buffer);
                    break;
                case SINT8:
                    serialize.putByte(value, buffer);
                    break;
                case UINT16:
                    serialize.putUShort(value, buffer);
                    break;
                case SINT16:
                    serialize.putShort(value, buffer);
                    break;
                case UINT32:
                    // Writes the value as an unsigned byte, reads it back and stores it
                    // zero-extended to 32 bits. For example, 200 is read back as byte -56, and -56
                    // & 0xFF stores 200.
                    if (promotedFrom == NativeSimpleType.UINT8) {
                        serialize.putUByte(value, buffer);
                        buffer.putInt32(buffer.getInt8() & 0xFF);
                    } else if (promotedFrom == NativeSimpleType.UINT16) {
                        // Same for 16 bits: 65535 reads back as short -1, and the mask stores
                        // 65535.
                        serialize.putUShort(value, buffer);
                        buffer.putInt32(buffer.getInt16() & 0xFFFF);
                    } else {
                        serialize.putUInt(value, buffer);
                    }
                    break;
                case SINT32:
                    serialize.putInt(value, buffer);
                    break;
                case UINT64:
                    serialize.putULong(value, buffer);
                    break;
                case SINT64:
                    serialize.putLong(value, buffer);
                    break;
                case FLOAT:
                    serialize.putFloat(value, buffer);
                    break;
                case DOUBLE:
                    serialize.putDouble(value, buffer);
                    break;
                case POINTER:
                    serialize.putPointer(value, buffer, POINTER_SIZE);
                    break;
                default:
                    // void: nothing to write
                    break;
            }
        }

        @ExportMessage
        Object deserialize(NativeArgumentBuffer buffer) {
            switch (simpleType) {
                case UINT8:
                    // Unsigned values widen to the next Java type so they stay non-negative. For
                    // example, 0xFF becomes the short 255, and UINT32 0xFFFFFFFF becomes the long
                    // 4294967295.
                    return (short) (buffer.getInt8() & 0xFF);
                case SINT8:
                    return buffer.getInt8();
                case UINT16:
                    return buffer.getInt16() & 0xFFFF;
                case SINT16:
                    return buffer.getInt16();
                case UINT32:
                    return buffer.getInt32() & 0xFFFFFFFFL;
                case SINT32:
                    return buffer.getInt32();
                case UINT64:
                case SINT64:
                    // UINT64 has no wider Java primitive, so values above Long.MAX_VALUE come back
                    // negative.
                    return buffer.getInt64();
                case FLOAT:
                    return buffer.getFloat();
                case DOUBLE:
                    return buffer.getDouble();
                case POINTER:
                    return new NativePointer(buffer.getPointer(POINTER_SIZE));
                default:
                    // Void returns yield a zero NativePointer.
                    return new NativePointer(0);
            }
        }
    }

    @ExportLibrary(NativeArgumentLibrary.class)
    static final class StringType extends CachedTypeInfo {

        StringType() {
            super(NativeSimpleType.STRING, NativeArgumentBuffer.TAG_STRING);
        }

        @ExportMessage
        void serialize(NativeArgumentBuffer buffer, Object value,
                        @CachedLibrary(limit = "3") SerializeArgumentLibrary serialize) throws UnsupportedTypeException {
            serialize.putString(value, buffer, POINTER_SIZE);
        }

        @ExportMessage
        Object deserialize(NativeArgumentBuffer buffer) {
            // Reads the pointer slot; readString turns it into the Java value.
            return readString(buffer.getPointer(POINTER_SIZE));
        }

        @TruffleBoundary
        static Object readString(long pointer) {
            // A zero pointer becomes a NativePointer of 0, not a string.
            if (pointer == 0) {
                return new NativePointer(0);
            }
            // Copies the C string's bytes through JNI and decodes them as UTF-8.
            return new String(LibFFIContext.readString(pointer), StandardCharsets.UTF_8);
        }
    }

    /**
     * {@code object} passes any value as a handle that native code can hand back; {@code nullable}
     * passes null values as the null pointer.
     */
    @ExportLibrary(NativeArgumentLibrary.class)
    static final class ObjectType extends CachedTypeInfo {

        ObjectType(NativeSimpleType simpleType) {
            super(simpleType, NativeArgumentBuffer.TAG_OBJECT);
        }

        @ExportMessage
        void serialize(NativeArgumentBuffer buffer, Object value,
                        @CachedLibrary(limit = "3") InteropLibrary interop) {
            // Only nullable maps null values to a zero pointer; plain object stores every value,
            // null ones included, as an object slot.
            if (simpleType == NativeSimpleType.NULLABLE && interop.isNull(value)) {
                buffer.putPointer(0, POINTER_SIZE);
            } else {
                buffer.putObject(NativeArgumentBuffer.TAG_OBJECT, value, POINTER_SIZE);
            }
        }

        @ExportMessage
        @SuppressWarnings("unused")
        Object deserialize(NativeArgumentBuffer buffer) {
            // objects come back from the JNI library as objects, never through a buffer
            throw CompilerDirectives.shouldNotReachHere();
        }
    }

    /**
     * {@code env}: the caller passes nothing, the backend passes its native environment pointer.
     */
    @ExportLibrary(NativeArgumentLibrary.class)
    static final class EnvType extends CachedTypeInfo {

        EnvType() {
            super(NativeSimpleType.POINTER, NativeArgumentBuffer.TAG_ENV);
        }

        @ExportMessage
        void serialize(NativeArgumentBuffer buffer, @SuppressWarnings("unused") Object value) {
            // The value is ignored. The TAG_ENV slot is marked so that the environment pointer
            // given to executeNative stands in its place.
            buffer.putObject(NativeArgumentBuffer.TAG_ENV, null, POINTER_SIZE);
        }

        @ExportMessage
        Object deserialize(NativeArgumentBuffer buffer) {
            return new NativePointer(buffer.getPointer(POINTER_SIZE));
        }
    }

    /**
     * {@code [T]}: a pointer to elements of T; host arrays of a matching Java type are passed
     * directly.
     */
    @ExportLibrary(NativeArgumentLibrary.class)
    static final class ArrayType extends CachedTypeInfo {

        final NativeSimpleType elementType;

        ArrayType(NativeSimpleType elementType) {
            // An array argument occupies a plain pointer slot with TAG_NONE.
            super(NativeSimpleType.POINTER, NativeArgumentBuffer.TAG_NONE);
            this.elementType = elementType;
        }

        @ExportMessage
        void serialize(NativeArgumentBuffer buffer, Object value,
                        @Cached SerializeHelperNode serializeHelper) throws UnsupportedTypeException {
            serializeHelper.execute(this, buffer, value);
        }

        @ExportMessage
        Object deserialize(NativeArgumentBuffer buffer) {
            // Array-typed results come back only as the raw pointer.
            return new NativePointer(buffer.getPointer(POINTER_SIZE));
        }

        /**
         * Routes an array argument: a host object first tries the element-matched array path, and
         * anything else is serialized as a pointer.
         */
        @GenerateUncached
        abstract static class SerializeHelperNode extends Node {

            abstract void execute(ArrayType arrayType, NativeArgumentBuffer buffer, Object argument) throws UnsupportedTypeException;

            boolean isHostObject(Object argument) {
                return LibFFIContext.get(this).env.isHostObject(argument);
            }

            Object asHostObject(Object argument) {
                return LibFFIContext.get(this).env.asHostObject(argument);
            }

            /**
             * When the helper throws WrongTypeException, this specialization is removed for good.
             * Since doInteropObject excludes host objects, that host object then reaches
             * doGeneric.
             */
            @Specialization(guards = "isHostObject(argument)", rewriteOn = HostObjectHelperNode.WrongTypeException.class)
            void doHostObject(@SuppressWarnings("unused") ArrayType arrayType, NativeArgumentBuffer buffer, Object argument,
                            @Cached("create(arrayType)") HostObjectHelperNode helper) throws UnsupportedTypeException, HostObjectHelperNode.WrongTypeException {
                helper.execute(buffer, asHostObject(argument));
            }

            @Specialization(guards = "!isHostObject(argument)", limit = "3")
            static void doInteropObject(@SuppressWarnings("unused") ArrayType arrayType, NativeArgumentBuffer buffer, Object argument,
                            @CachedLibrary("argument") SerializeArgumentLibrary serialize) throws UnsupportedTypeException {
                serialize.putPointer(argument, buffer, POINTER_SIZE);
            }

            @Specialization(replaces = {"doHostObject", "doInteropObject"}, limit = "3")
            void doGeneric(@SuppressWarnings("unused") ArrayType arrayType, NativeArgumentBuffer buffer, Object argument,
                            @CachedLibrary("argument") SerializeArgumentLibrary serialize,
                            @Cached(value = "create(arrayType)", uncached = "getUncached(arrayType)") HostObjectHelperNode helper) throws UnsupportedTypeException {
                // On each call, the generic path retries the host-array match. When the element
                // type does not match, it falls back to putPointer on the original argument.
                if (isHostObject(argument)) {
                    try {
                        helper.execute(buffer, asHostObject(argument));
                        return;
                    } catch (HostObjectHelperNode.WrongTypeException ex) {
                        // not an array of this element type: try the host object itself
                    }
                }
                serialize.putPointer(argument, buffer, POINTER_SIZE);
            }
        }

        abstract static class HostObjectHelperNode extends Node {

            /**
             * A control-flow signal rather than an error, thrown when a host object is not an
             * array of the expected Java class.
             */
            static final class WrongTypeException extends ControlFlowException {

                private static final long serialVersionUID = 1L;
            }

            abstract void execute(NativeArgumentBuffer buffer, Object object) throws UnsupportedTypeException, WrongTypeException;

            static HostObjectHelperNode create(ArrayType arrayType) {
                // Every helper passes POINTER_SIZE as the size to putPointer.
                return CachedHostObjectHelperNodeGen.create(POINTER_SIZE, arrayType.elementType);
            }

            static HostObjectHelperNode getUncached(ArrayType arrayType) {
                // an unadopted node of its own serves a single uncached call
                return create(arrayType);
            }
        }

        /**
         * Host arrays whose elements have the native layout of the element type: char[] for 16-bit
         * and double[] for double elements.
         */
        abstract static class CachedHostObjectHelperNode extends HostObjectHelperNode {

            final int size;
            final NativeSimpleType elementType;
            final Class<?> arrayClass1;
            final Class<?> arrayClass2;

            CachedHostObjectHelperNode(int size, NativeSimpleType elementType) {
                this.size = size;
                this.elementType = elementType;
                // Only 16-bit and double elements have a matching host array class. For any other
                // element type both classes are null, so every object falls to doOther; for
                // example, an int[] for SINT32 throws WrongTypeException.
                boolean shorts = elementType == NativeSimpleType.UINT16 || elementType == NativeSimpleType.SINT16;
                this.arrayClass1 = shorts ? char[].class : null;
                this.arrayClass2 = elementType == NativeSimpleType.DOUBLE ? double[].class : null;
            }

            /**
             * Compares the object's exact class by identity, so a subclass or another array type
             * never matches.
             */
            @Specialization(guards = "arrayClass1 == object.getClass()", limit = "1")
            void doHostArray1(NativeArgumentBuffer buffer, Object object,
                            @CachedLibrary("object") SerializeArgumentLibrary lib) throws UnsupportedTypeException {
                lib.putPointer(object, buffer, size);
            }

            @Specialization(guards = "arrayClass2 == object.getClass()", limit = "1")
            void doHostArray2(NativeArgumentBuffer buffer, Object object,
                            @CachedLibrary("object") SerializeArgumentLibrary lib) throws UnsupportedTypeException {
                lib.putPointer(object, buffer, size);
            }

            @Fallback
            @SuppressWarnings("unused")
            void doOther(NativeArgumentBuffer buffer, Object object) {
                // Tells the caller to serialize the object as a pointer instead.
                throw new WrongTypeException();
            }
        }
    }
}
