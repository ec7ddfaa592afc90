/*
 * Tests closures: Java executables turned into native function pointers that C code can call.
 * roundTrip makes a closure for a signature and binds its pointer back to that signature, so each
 * call goes from Java into native code and back into the lambda. Other tests pass a lambda
 * straight to dl_iterate_phdr as a callback. They check argument and result conversion, that
 * native callers see the callback's result, that a Java exception thrown in the callback reaches
 * the Java caller, and that separately made closures keep their own behaviour.
 */
package com.oracle.truffle.nfi.backend.libffi.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.graalvm.polyglot.PolyglotException;
import org.graalvm.polyglot.Value;
import org.graalvm.polyglot.proxy.ProxyExecutable;
import org.junit.Test;

public class ClosureTest extends NFITest {

    /** Makes a closure of the signature and binds its pointer back to the same signature. */
    private static Value roundTrip(String signature, ProxyExecutable executable) {
        // The signature text alone evaluates to a signature value offering createClosure and bind.
        Value sig = eval(signature);
        Value closure = sig.invokeMember("createClosure", executable);
        assertTrue(closure.isNativePointer());
        assertNotEquals(0, closure.asNativePointer());
        return sig.invokeMember("bind", closure);
    }

    @Test
    public void numbers() {
        assertEquals(42, roundTrip("(sint32):sint32", args -> args[0].asInt() * 2).execute(21).asInt());
        assertEquals(-42, roundTrip("(sint32):sint32", args -> args[0].asInt() * 2).execute(-21).asInt());
        assertEquals(5.0, roundTrip("(double):double", args -> args[0].asDouble() * 2).execute(2.5).asDouble(), 0);
        // 100 + 100 = 200 still fits uint8, so the round trip keeps it.
        assertEquals(200, roundTrip("(uint8):uint8", args -> args[0].asInt() + 100).execute(100).asInt());
    }

    @Test
    public void strings() {
        assertEquals(5, roundTrip("(string):sint32", args -> args[0].asString().length()).execute("hello").asInt());
        assertEquals("abc", roundTrip("():string", args -> "abc").execute().asString());
    }

    @Test
    public void objects() {
        Object object = new Object();
        assertSame(object, roundTrip("(object):object", args -> args[0]).execute(object).asHostObject());
    }

    @Test
    public void nativeCallerSeesResults() {
        // The first parameter is itself a function signature, so a Java executable passed there
        // becomes a native callback.
        Value iterate = function("default", "dl_iterate_phdr", "((pointer, uint64, pointer):sint32, pointer):sint32");
        int[] calls = new int[1];
        // dl_iterate_phdr calls the callback once per loaded object and stops at the first nonzero
        // return, returning it; the second call returns 7, so the result is 7 and the counter ends
        // at 2.
        assertEquals(7, iterate.execute((ProxyExecutable) args -> ++calls[0] == 2 ? 7 : 0, null).asInt());
        assertEquals(2, calls[0]);
    }

    @Test
    public void exceptionReachesTheCaller() {
        Value iterate = function("default", "dl_iterate_phdr", "((pointer, uint64, pointer):sint32, pointer):sint32");
        IllegalStateException thrown = new IllegalStateException("from the closure");
        PolyglotException e = assertThrows(PolyglotException.class, () -> iterate.execute((ProxyExecutable) args -> {
            throw thrown;
        }, null));
        // The exception arrives as the same host object, and the next call shows that iteration
        // still works afterwards.
        assertSame(thrown, e.asHostException());
        assertEquals(3, iterate.execute((ProxyExecutable) args -> 3, null).asInt());
    }

    @Test
    public void cachesKeepResultsApart() {
        Value sig = eval("(sint32):sint32");
        ProxyExecutable twice = args -> args[0].asInt() * 2;
        // Two closures made from one executable must each give 21 * 2 = 42.
        assertEquals(42, sig.invokeMember("bind", sig.invokeMember("createClosure", twice)).execute(21).asInt());
        assertEquals(42, sig.invokeMember("bind", sig.invokeMember("createClosure", twice)).execute(21).asInt());
        for (int i = 0; i < 10; i++) {
            int factor = i;
            // Each closure captures its own factor; for i = 4 the call must return 3 * 4 = 12, so
            // reusing an earlier closure would fail.
            Value bound = sig.invokeMember("bind", sig.invokeMember("createClosure", (ProxyExecutable) args -> args[0].asInt() * factor));
            assertEquals(3 * i, bound.execute(3).asInt());
        }
        for (int i = 0; i < 10; i++) {
            int offset = i;
            assertEquals(i + 1, roundTrip("(sint32):sint32", args -> args[0].asInt() + offset).execute(1).asInt());
        }
    }
}
