package com.oracle.truffle.nfi.backend.libffi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.oracle.truffle.api.CompilerDirectives;

/**
 * What argument conversions write to and results are read from: the value at {@link #position},
 * in native byte order. An {@link Array} holds the arguments of a call, one 8-byte slot each, and
 * the objects (strings, handles, host arrays) that the JNI library puts in a slot during the call;
 * a {@link Pointer} is a view of native memory, such as a closure's argument or return value.
 */
abstract class NativeArgumentBuffer {

    /**
     * Every argument takes a whole slot whatever its type, so slot 3 starts at byte 24.
     */
    static final int SLOT_SIZE = 8;

    // what stands in a slot instead of its primitive bytes; the same numbers are in nfibackend.c
    static final int TAG_NONE = 0;
    static final int TAG_STRING = 1;
    static final int TAG_OBJECT = 2;
    static final int TAG_ENV = 3;
    static final int TAG_CHAR_ARRAY = 4;
    static final int TAG_DOUBLE_ARRAY = 5;

    final ByteBuffer primitives;
    /**
     * A byte offset into primitives. The accessors use absolute get and put, so the ByteBuffer's
     * own position never moves and only this field says where a value goes.
     */
    int position;

    NativeArgumentBuffer(ByteBuffer primitives) {
        // A ByteBuffer starts out big-endian; without this, an int 1 would reach native code as
        // 0x01000000 on a little-endian host.
        this.primitives = primitives.order(ByteOrder.nativeOrder());
    }

    byte getInt8() {
        return primitives.get(position);
    }

    void putInt8(byte value) {
        // Only one byte is written; the rest of the slot keeps what it held, which is zero in a
        // new Array.
        primitives.put(position, value);
    }

    short getInt16() {
        return primitives.getShort(position);
    }

    void putInt16(short value) {
        primitives.putShort(position, value);
    }

    int getInt32() {
        return primitives.getInt(position);
    }

    void putInt32(int value) {
        primitives.putInt(position, value);
    }

    long getInt64() {
        return primitives.getLong(position);
    }

    void putInt64(long value) {
        primitives.putLong(position, value);
    }

    float getFloat() {
        return primitives.getFloat(position);
    }

    void putFloat(float value) {
        primitives.putFloat(position, value);
    }

    double getDouble() {
        return primitives.getDouble(position);
    }

    void putDouble(double value) {
        primitives.putDouble(position, value);
    }

    /** Pointers are 8 bytes on the 64-bit targets of this backend. */
    long getPointer(@SuppressWarnings("unused") int size) {
        return getInt64();
    }

    void putPointer(long value, @SuppressWarnings("unused") int size) {
        putInt64(value);
    }

    /**
     * Puts an object that the JNI library turns into a pointer (or handle) during the call.
     */
    void putObject(@SuppressWarnings("unused") int tag, @SuppressWarnings("unused") Object value, @SuppressWarnings("unused") int size) {
        // Only Array can hold objects, so a string or host array written to a Pointer ends here.
        throw CompilerDirectives.shouldNotReachHere("objects only go into argument arrays");
    }

    static final class Array extends NativeArgumentBuffer {

        final Object[] objects;
        final int[] tags;

        Array(int slots) {
            super(ByteBuffer.allocate(slots * SLOT_SIZE));
            this.objects = new Object[slots];
            this.tags = new int[slots];
        }

        void slot(int index) {
            // Must be called before each argument is written, since the put methods never move
            // position.
            position = index * SLOT_SIZE;
        }

        @Override
        void putObject(int tag, Object value, int size) {
            // A slot-aligned position gives the slot, e.g. 24 gives slot 3. No primitive bytes are
            // written here; the tag tells the native side what the slot holds.
            int index = position / SLOT_SIZE;
            objects[index] = value;
            tags[index] = tag;
        }
    }

    /**
     * Native memory; the JNI library makes these with a direct buffer over the address.
     */
    static final class Pointer extends NativeArgumentBuffer {

        Pointer(ByteBuffer memory) {
            super(memory);
        }
    }
}
