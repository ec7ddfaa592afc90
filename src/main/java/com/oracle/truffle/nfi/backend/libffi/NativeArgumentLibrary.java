/*
 * Declares a message library for native arguments: serialize writes an argument into a
 * NativeArgumentBuffer as described by a CachedTypeInfo, and deserialize reads a value back from
 * the buffer. A single resolved factory supplies both cached and uncached instances.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.GenerateLibrary;
import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryFactory;

@GenerateLibrary
abstract class NativeArgumentLibrary extends Library {

    public abstract void serialize(LibFFIType.CachedTypeInfo type, NativeArgumentBuffer buffer, Object argument) throws UnsupportedTypeException;

    public abstract Object deserialize(LibFFIType.CachedTypeInfo type, NativeArgumentBuffer buffer);

    public static LibraryFactory<NativeArgumentLibrary> getFactory() {
        return FACTORY;
    }

    public static NativeArgumentLibrary getUncached() {
        return FACTORY.getUncached();
    }

    /**
     * Set during class initialization, so it is already resolved before getFactory or getUncached
     * can run, even though it is declared last.
     */
    private static final LibraryFactory<NativeArgumentLibrary> FACTORY = LibraryFactory.resolve(NativeArgumentLibrary.class);
}
