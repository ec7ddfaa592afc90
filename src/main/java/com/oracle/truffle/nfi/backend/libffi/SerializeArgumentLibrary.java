/*
 * Converts guest values into native argument bytes: each message names a native type and writes
 * the value at the buffer's current position, or throws UnsupportedTypeException. Four default
 * exports choose the conversion by receiver class: Character, char[], double[], and every other
 * Object. The interop-based Object conversion does the real work, and the Character one widens the
 * char to an Integer and sends it back through this library. Strings and host arrays are not
 * written as bytes but stored with a tag in an argument array slot, so those paths need a
 * NativeArgumentBuffer.Array. The caller sets the buffer position before each message, since every
 * write goes to that position.
 */
package com.oracle.truffle.nfi.backend.libffi;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.Cached.Shared;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.library.GenerateLibrary.DefaultExport;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.library.GenerateLibrary;
import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.profiles.BranchProfile;

/**
 * Writes a value into a {@link NativeArgumentBuffer} as a native type. A value that can't be
 * converted to that type throws {@link UnsupportedTypeException}.
 */
@GenerateLibrary
@DefaultExport(SerializeArgumentLibrary.CharConversion.class)
@DefaultExport(SerializeArgumentLibrary.CharArrayConversion.class)
@DefaultExport(SerializeArgumentLibrary.DoubleArrayConversion.class)
@DefaultExport(SerializeArgumentLibrary.DefaultConversion.class)
abstract class SerializeArgumentLibrary extends Library {

    /**
     * These bodies run for any message that a receiver's export leaves out, and reject the
     * argument, so for example putPointer on a Character always fails.
     */
    public void putByte(Object arg, @SuppressWarnings("unused") NativeArgumentBuffer buffer) throws UnsupportedTypeException {
        throw UnsupportedTypeException.create(new Object[]{arg});
    }

    public void putUByte(Object arg, @SuppressWarnings("unused") NativeArgumentBuffer buffer) throws UnsupportedTypeException {
        throw UnsupportedTypeException.create(new Object[]{arg});
    }

    public void putShort(Object arg, @SuppressWarnings("unused") NativeArgumentBuffer buffer) throws UnsupportedTypeException {
        throw UnsupportedTypeException.create(new Object[]{arg});
    }

    public void putUShort(Object arg, @SuppressWarnings("unused") NativeArgumentBuffer buffer) throws UnsupportedTypeException {
        throw UnsupportedTypeException.create(new Object[]{arg});
    }

    public void putInt(Object arg, @SuppressWarnings("unused") NativeArgumentBuffer buffer) throws UnsupportedTypeException {
        throw UnsupportedTypeException.create(new Object[]{arg});
    }

    public void putUInt(Object arg, @SuppressWarnings("unused") NativeArgumentBuffer buffer) throws UnsupportedTypeException {
        throw UnsupportedTypeException.create(new Object[]{arg});
    }

    public void putLong(Object arg, @SuppressWarnings("unused") NativeArgumentBuffer buffer) throws UnsupportedTypeException {
        throw UnsupportedTypeException.create(new Object[]{arg});
    }

    public void putULong(Object arg, @SuppressWarnings("unused") NativeArgumentBuffer buffer) throws UnsupportedTypeException {
        throw UnsupportedTypeException.create(new Object[]{arg});
    }

    public void putFloat(Object arg, @SuppressWarnings("unused") NativeArgumentBuffer buffer) throws UnsupportedTypeException {
        throw UnsupportedTypeException.create(new Object[]{arg});
    }

    public void putDouble(Object arg, @SuppressWarnings("unused") NativeArgumentBuffer buffer) throws UnsupportedTypeException {
        throw UnsupportedTypeException.create(new Object[]{arg});
    }

    /**
     * ptrSize is the pointer width that exports hand on to the buffer; these defaults ignore it.
     */
    public void putPointer(Object arg, @SuppressWarnings("unused") NativeArgumentBuffer buffer, @SuppressWarnings("unused") int ptrSize) throws UnsupportedTypeException {
        throw UnsupportedTypeException.create(new Object[]{arg});
    }

    public void putString(Object arg, @SuppressWarnings("unused") NativeArgumentBuffer buffer, @SuppressWarnings("unused") int ptrSize) throws UnsupportedTypeException {
        throw UnsupportedTypeException.create(new Object[]{arg});
    }

    /**
     * Numbers and booleans through interop.
     */
    @ExportLibrary(value = SerializeArgumentLibrary.class, receiverType = Object.class)
    static final class DefaultConversion {

        /**
         * Tries a long before a boolean, so 3.0 gives 3 while 3.5 fits neither and fails; true
         * gives 1 and false gives 0. If a value claims to fit but asLong or asBoolean then fails,
         * the catch turns that into the same type error.
         */
        private static long asLong(Object arg, BranchProfile exception, InteropLibrary interop) throws UnsupportedTypeException {
            try {
                if (interop.fitsInLong(arg)) {
                    return interop.asLong(arg);
                } else if (interop.isBoolean(arg)) {
                    return interop.asBoolean(arg) ? 1 : 0;
                }
            } catch (UnsupportedMessageException ex) {
                // fall through
            }
            // Marks the rare failing branch in the shared profile before throwing.
            exception.enter();
            throw UnsupportedTypeException.create(new Object[]{arg});
        }

        /**
         * A double is tried first and a long second; a long too wide for exact double precision,
         * such as 2^53 + 1, fails fitsInDouble but passes fitsInLong and is rounded to 2^53 when
         * widened.
         */
        private static double asDouble(Object arg, BranchProfile exception, InteropLibrary interop) throws UnsupportedTypeException {
            try {
                if (interop.fitsInDouble(arg)) {
                    return interop.asDouble(arg);
                } else if (interop.fitsInLong(arg)) {
                    return interop.asLong(arg);
                }
            } catch (UnsupportedMessageException ex) {
                // fall through
            }
            // Reaching here means the value is no number; asLong still accepts booleans (true
            // becomes 1.0) and otherwise throws.
            return asLong(arg, exception, interop);
        }

        @ExportMessage
        static void putByte(Object arg, NativeArgumentBuffer buffer,
                        @Shared("exception") @Cached BranchProfile exception,
                        @CachedLibrary("arg") InteropLibrary interop) throws UnsupportedTypeException {
            // The cast keeps only the low 8 bits without a range check, so 300 (0x12C) is written
            // as 44 (0x2C).
            buffer.putInt8((byte) asLong(arg, exception, interop));
        }

        @ExportMessage
        static void putUByte(Object arg, NativeArgumentBuffer buffer,
                        @Shared("exception") @Cached BranchProfile exception,
                        @CachedLibrary("arg") InteropLibrary interop) throws UnsupportedTypeException {
            // Signed and unsigned share the same bits, so both 255 and -1 are written as 0xFF.
            buffer.putInt8((byte) asLong(arg, exception, interop));
        }

        @ExportMessage
        static void putShort(Object arg, NativeArgumentBuffer buffer,
                        @Shared("exception") @Cached BranchProfile exception,
                        @CachedLibrary("arg") InteropLibrary interop) throws UnsupportedTypeException {
            // Low 16 bits only: 70000 becomes 70000 - 65536 = 4464.
            buffer.putInt16((short) asLong(arg, exception, interop));
        }

        @ExportMessage
        static void putUShort(Object arg, NativeArgumentBuffer buffer,
                        @Shared("exception") @Cached BranchProfile exception,
                        @CachedLibrary("arg") InteropLibrary interop) throws UnsupportedTypeException {
            // Unsigned 16-bit values go through the same cast, so 65535 and -1 both become 0xFFFF.
            buffer.putInt16((short) asLong(arg, exception, interop));
        }

        @ExportMessage
        static void putInt(Object arg, NativeArgumentBuffer buffer,
                        @Shared("exception") @Cached BranchProfile exception,
                        @CachedLibrary("arg") InteropLibrary interop) throws UnsupportedTypeException {
            // Low 32 bits only; values beyond the int range wrap around.
            buffer.putInt32((int) asLong(arg, exception, interop));
        }

        @ExportMessage
        static void putUInt(Object arg, NativeArgumentBuffer buffer,
                        @Shared("exception") @Cached BranchProfile exception,
                        @CachedLibrary("arg") InteropLibrary interop) throws UnsupportedTypeException {
            // Unsigned 32-bit values reuse the signed cast, so 4294967295 is written as -1, the
            // same bits.
            buffer.putInt32((int) asLong(arg, exception, interop));
        }

        /**
         * Also serves putULong; a value past Long.MAX_VALUE fails fitsInLong and is rejected, so
         * the upper half of the unsigned range can only come in as negative longs.
         */
        @ExportMessage
        @ExportMessage(name = "putULong")
        static void putLong(Object arg, NativeArgumentBuffer buffer,
                        @Shared("exception") @Cached BranchProfile exception,
                        @CachedLibrary("arg") InteropLibrary interop) throws UnsupportedTypeException {
            buffer.putInt64(asLong(arg, exception, interop));
        }

        @ExportMessage
        static void putFloat(Object arg, NativeArgumentBuffer buffer,
                        @Shared("exception") @Cached BranchProfile exception,
                        @CachedLibrary("arg") InteropLibrary interop) throws UnsupportedTypeException {
            // The double is rounded to the nearest float, so 0.1 loses precision and 1e300 becomes
            // infinity.
            buffer.putFloat((float) asDouble(arg, exception, interop));
        }

        @ExportMessage
        static void putDouble(Object arg, NativeArgumentBuffer buffer,
                        @Shared("exception") @Cached BranchProfile exception,
                        @CachedLibrary("arg") InteropLibrary interop) throws UnsupportedTypeException {
            buffer.putDouble(asDouble(arg, exception, interop));
        }

        /**
         * Three specializations: a fast path for values already pointers, one for nulls, and a
         * generic path that replaces both once they stop matching.
         */
        @ExportMessage
        static final class PutPointer {

            /**
             * If asPointer throws despite isPointer, rewriteOn drops this specialization and the
             * call is redone through the others.
             */
            @Specialization(guards = "interop.isPointer(arg)", rewriteOn = UnsupportedMessageException.class)
            static void putPointer(Object arg, NativeArgumentBuffer buffer, int ptrSize,
                            @CachedLibrary("arg") InteropLibrary interop) throws UnsupportedMessageException {
                buffer.putPointer(interop.asPointer(arg), ptrSize);
            }

            /**
             * A value that is both pointer and null, such as a NativePointer at address 0, is
             * taken by the case above and writes its own address.
             */
            @Specialization(guards = {"!interop.isPointer(arg)", "interop.isNull(arg)"})
            static void putNull(@SuppressWarnings("unused") Object arg, NativeArgumentBuffer buffer, int ptrSize,
                            @SuppressWarnings("unused") @CachedLibrary("arg") InteropLibrary interop) {
                buffer.putPointer(0, ptrSize);
            }

            /**
             * Used once the fast paths are replaced or a value needs conversion first; it is the
             * only path that calls toNative.
             */
            @Specialization(replaces = {"putPointer", "putNull"})
            static void putGeneric(Object arg, NativeArgumentBuffer buffer, int ptrSize,
                            @CachedLibrary("arg") InteropLibrary interop,
                            @Shared("exception") @Cached BranchProfile exception) throws UnsupportedTypeException {
                try {
                    if (!interop.isPointer(arg) && !interop.isNull(arg)) {
                        // Asks non-pointer, non-null values to become native so that the isPointer
                        // check below can succeed; if toNative throws, the catch skips to the null
                        // check, which then fails and the value is rejected.
                        interop.toNative(arg);
                    }
                    if (interop.isPointer(arg)) {
                        buffer.putPointer(interop.asPointer(arg), ptrSize);
                        return;
                    }
                } catch (UnsupportedMessageException ex) {
                    // fall through
                }
                // Null is checked after the pointer attempt so a value that is both keeps its own
                // address.
                if (interop.isNull(arg)) {
                    buffer.putPointer(0, ptrSize);
                    return;
                }
                exception.enter();
                throw UnsupportedTypeException.create(new Object[]{arg});
            }
        }

        /**
         * Strings travel as tagged UTF-8 bytes in an argument array slot; a Pointer buffer rejects
         * putObject with shouldNotReachHere, so strings can only be arguments.
         */
        @ExportMessage
        static final class PutString {

            /**
             * Fast path for guest strings; a failing asString makes rewriteOn fall back to
             * putGeneric.
             */
            @Specialization(guards = "interop.isString(arg)", rewriteOn = UnsupportedMessageException.class)
            static void putString(Object arg, NativeArgumentBuffer buffer, int ptrSize,
                            @CachedLibrary("arg") InteropLibrary interop) throws UnsupportedMessageException {
                // ptrSize is ignored by the array slot, which records only the tag and bytes.
                buffer.putObject(NativeArgumentBuffer.TAG_STRING, utf8(interop.asString(arg)), ptrSize);
            }

            /**
             * A null string becomes address 0 rather than an empty C string.
             */
            @Specialization(guards = {"!interop.isString(arg)", "interop.isNull(arg)"})
            static void putNull(@SuppressWarnings("unused") Object arg, NativeArgumentBuffer buffer, int ptrSize,
                            @SuppressWarnings("unused") @CachedLibrary("arg") InteropLibrary interop) {
                buffer.putPointer(0, ptrSize);
            }

            /**
             * Order is string, then null, then raw pointer, so a value that is already a native
             * address passes through as it is.
             */
            @Specialization(replaces = {"putString", "putNull"})
            static void putGeneric(Object arg, NativeArgumentBuffer buffer, int ptrSize,
                            @CachedLibrary("arg") InteropLibrary interop,
                            @Shared("exception") @Cached BranchProfile exception) throws UnsupportedTypeException {
                try {
                    if (interop.isString(arg)) {
                        buffer.putObject(NativeArgumentBuffer.TAG_STRING, utf8(interop.asString(arg)), ptrSize);
                        return;
                    } else if (interop.isNull(arg)) {
                        buffer.putPointer(0, ptrSize);
                        return;
                    } else if (interop.isPointer(arg)) {
                        buffer.putPointer(interop.asPointer(arg), ptrSize);
                        return;
                    }
                } catch (UnsupportedMessageException ex) {
                    // fall through
                }
                exception.enter();
                throw UnsupportedTypeException.create(new Object[]{arg});
            }
        }

        /** A NUL-terminated UTF-8 copy. */
        @TruffleBoundary
        static byte[] utf8(String string) {
            // Encodes to UTF-8, where "é" takes 2 bytes.
            byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
            // Arrays.copyOf pads the extra byte with 0, the terminator: "abc" gives 4 bytes ending
            // in 0. A string holding U+0000 appears cut short to native code reading up to the
            // first 0.
            return Arrays.copyOf(bytes, bytes.length + 1);
        }
    }

    /**
     * A Java character is the number of its UTF-16 code unit.
     */
    @ExportLibrary(value = SerializeArgumentLibrary.class, receiverType = Character.class)
    static final class CharConversion {

        static Object zero() {
            return 0;
        }

        @ExportMessage
        static void putByte(Character arg, NativeArgumentBuffer buffer, @CachedLibrary("zero()") SerializeArgumentLibrary serialize) throws UnsupportedTypeException {
            // The char becomes its code unit as an int: 'A' is 65, and U+FFFF (65535) is cut to
            // the byte 0xFF.
            serialize.putByte((int) arg, buffer);
        }

        @ExportMessage
        static void putUByte(Character arg, NativeArgumentBuffer buffer, @CachedLibrary("zero()") SerializeArgumentLibrary serialize) throws UnsupportedTypeException {
            serialize.putUByte((int) arg, buffer);
        }

        @ExportMessage
        static void putShort(Character arg, NativeArgumentBuffer buffer, @CachedLibrary("zero()") SerializeArgumentLibrary serialize) throws UnsupportedTypeException {
            serialize.putShort((int) arg, buffer);
        }

        @ExportMessage
        static void putUShort(Character arg, NativeArgumentBuffer buffer, @CachedLibrary("zero()") SerializeArgumentLibrary serialize) throws UnsupportedTypeException {
            serialize.putUShort((int) arg, buffer);
        }

        @ExportMessage
        static void putInt(Character arg, NativeArgumentBuffer buffer, @CachedLibrary("zero()") SerializeArgumentLibrary serialize) throws UnsupportedTypeException {
            serialize.putInt((int) arg, buffer);
        }

        @ExportMessage
        static void putUInt(Character arg, NativeArgumentBuffer buffer, @CachedLibrary("zero()") SerializeArgumentLibrary serialize) throws UnsupportedTypeException {
            serialize.putUInt((int) arg, buffer);
        }

        @ExportMessage
        static void putLong(Character arg, NativeArgumentBuffer buffer, @CachedLibrary("zero()") SerializeArgumentLibrary serialize) throws UnsupportedTypeException {
            serialize.putLong((int) arg, buffer);
        }

        @ExportMessage
        static void putULong(Character arg, NativeArgumentBuffer buffer, @CachedLibrary("zero()") SerializeArgumentLibrary serialize) throws UnsupportedTypeException {
            // The code unit is at most 65535, so it always fits and is never negative in 64 bits.
            serialize.putULong((int) arg, buffer);
        }

        @ExportMessage
        static void putFloat(Character arg, NativeArgumentBuffer buffer, @CachedLibrary("zero()") SerializeArgumentLibrary serialize) throws UnsupportedTypeException {
            // The code unit goes through asDouble and is then rounded, so 'A' is written as 65.0f.
            serialize.putFloat((int) arg, buffer);
        }

        @ExportMessage
        static void putDouble(Character arg, NativeArgumentBuffer buffer, @CachedLibrary("zero()") SerializeArgumentLibrary serialize) throws UnsupportedTypeException {
            serialize.putDouble((int) arg, buffer);
        }
    }

    /**
     * A host char[] is passed as a pointer to its elements; writes of native code are copied back.
     */
    @ExportLibrary(value = SerializeArgumentLibrary.class, receiverType = char[].class)
    static final class CharArrayConversion {

        /**
         * The array itself is stored under TAG_CHAR_ARRAY without copying; only argument array
         * buffers accept it.
         */
        @ExportMessage
        static void putPointer(char[] array, NativeArgumentBuffer buffer, int ptrSize) {
            buffer.putObject(NativeArgumentBuffer.TAG_CHAR_ARRAY, array, ptrSize);
        }
    }

    /**
     * A host double[] is passed as a pointer to its elements; writes of native code are copied back.
     */
    @ExportLibrary(value = SerializeArgumentLibrary.class, receiverType = double[].class)
    static final class DoubleArrayConversion {

        /**
         * Stored under TAG_DOUBLE_ARRAY, as for char arrays; a Pointer buffer would throw instead.
         */
        @ExportMessage
        static void putPointer(double[] array, NativeArgumentBuffer buffer, int ptrSize) {
            buffer.putObject(NativeArgumentBuffer.TAG_DOUBLE_ARRAY, array, ptrSize);
        }
    }
}
