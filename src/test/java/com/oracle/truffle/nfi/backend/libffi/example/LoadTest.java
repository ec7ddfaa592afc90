/*
 * Checks how NFI library sources resolve: the default library and loaded files expose native
 * symbols as member lookups giving nonzero pointers, a missing file fails with the dynamic
 * loader's message, and an unknown symbol reads as null.
 */
package com.oracle.truffle.nfi.backend.libffi.example;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Value;
import org.junit.Test;

public class LoadTest extends NFITest {

    private static void assertPointer(Value symbol) {
        assertTrue(symbol.isNativePointer());
        assertNotEquals(0, symbol.asNativePointer());
    }

    @Test
    public void defaultLibraryHasProcessSymbols() {
        assertPointer(eval("default").getMember("cos"));
    }

    @Test
    public void loadFindsSymbols() {
        Value libm = eval("load \"libm.so.6\"");
        assertTrue(libm.hasMembers());
        // Members are resolved by name on lookup; the library lists no keys even though cos is
        // found.
        assertTrue(libm.getMemberKeys().isEmpty());
        assertPointer(libm.getMember("cos"));
        // Load flags in parentheses are accepted before the file name.
        assertPointer(eval("load (RTLD_NOW|RTLD_GLOBAL) \"libm.so.6\"").getMember("sin"));
    }

    @Test
    public void missingFileFailsWithLoaderMessage() {
        PolyglotException e = assertThrows(PolyglotException.class, () -> eval("load \"/no/such/libfoo.so\""));
        assertTrue(e.getMessage(), e.getMessage().contains("/no/such/libfoo.so: cannot open shared object file"));
    }

    @Test
    public void unknownSymbolIsUnknownIdentifier() {
        // the host API answers UnknownIdentifierException with null
        assertNull(eval("load \"libm.so.6\"").getMember("no_such_symbol_here"));
    }
}
