/*
 * Exposes a loaded native library to interop as an object whose members are its symbols. Members
 * cannot be enumerated: getMembers yields an empty array, and every name reports as readable.
 * readMember resolves a name by lookup only when it is read. It creates a LibFFISymbol, or throws
 * UnknownIdentifierException when the address is 0.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

/**
 * A loaded native library (a dlopen handle, 0 for the default library); its symbols are members.
 */
@ExportLibrary(InteropLibrary.class)
final class LibFFILibrary implements TruffleObject {

    final long handle;

    LibFFILibrary(long handle) {
        this.handle = handle;
    }

    @ExportMessage
    boolean hasMembers() {
        return true;
    }

    @ExportMessage
    Object getMembers(@SuppressWarnings("unused") boolean includeInternal) {
        // Symbols cannot be listed, so the list is empty even though reading a name may still
        // succeed.
        return new EmptyKeysArray();
    }

    @ExportMessage
    boolean isMemberReadable(@SuppressWarnings("unused") String member) {
        // Every name reports as readable; a missing symbol only shows up when readMember throws.
        return true;
    }

    @ExportMessage
    @TruffleBoundary
    Object readMember(String name) throws UnknownIdentifierException {
        long address = LibFFIContext.lookup(handle, name);
        if (address == 0) {
            throw UnknownIdentifierException.create(name);
        }
        return LibFFISymbol.create(LibFFILanguage.get(), this, name, address);
    }

    @ExportLibrary(InteropLibrary.class)
    static final class EmptyKeysArray implements TruffleObject {

        @ExportMessage
        boolean hasArrayElements() {
            return true;
        }

        @ExportMessage
        long getArraySize() {
            return 0;
        }

        @ExportMessage
        boolean isArrayElementReadable(@SuppressWarnings("unused") long index) {
            return false;
        }

        @ExportMessage
        Object readArrayElement(long index) throws InvalidArrayIndexException {
            throw InvalidArrayIndexException.create(index);
        }
    }
}
