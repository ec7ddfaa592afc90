/*
 * Wraps a raw native address as an interop value that reports itself as a pointer, and as null
 * when the address is 0, so the pointer serializer can pass it through unchanged.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

/**
 * A raw native address, seen by interop as a pointer; address 0 is also null.
 */
@ExportLibrary(InteropLibrary.class)
class NativePointer implements TruffleObject {

    final long nativePointer;

    NativePointer(long nativePointer) {
        this.nativePointer = nativePointer;
    }

    @ExportMessage
    boolean isNull() {
        return nativePointer == 0;
    }

    @ExportMessage
    boolean isPointer() {
        return true;
    }

    @ExportMessage
    long asPointer() {
        return nativePointer;
    }

    /**
     * Already native, so there is nothing to convert and the address stays as it is.
     */
    @ExportMessage
    void toNative() {
    }

    @Override
    public String toString() {
        return "0x" + Long.toHexString(nativePointer);
    }
}
