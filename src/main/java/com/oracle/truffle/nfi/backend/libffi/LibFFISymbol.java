/*
 * Ties a native address to its owning library and symbol name. create wraps it as a bindable
 * symbol through the language tools, and toString prints name@pointer.
 */
package com.oracle.truffle.nfi.backend.libffi;

final class LibFFISymbol extends NativePointer {

    protected final LibFFILibrary library;
    private final String name;

    static Object create(LibFFILanguage language, LibFFILibrary library, String name, long address) {
        return language.getTools().createBindableSymbol(new LibFFISymbol(library, name, address));
    }

    private LibFFISymbol(LibFFILibrary library, String name, long address) {
        super(address);
        this.library = library;
        this.name = name;
    }

    @Override
    public String toString() {
        return name + "@" + super.toString();
    }
}
