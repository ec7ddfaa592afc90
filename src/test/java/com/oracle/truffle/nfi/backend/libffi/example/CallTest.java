/*
 * Exercises calls from Java into C library functions bound through NFITest.function, one test per
 * family of types: numbers, narrowed results, strings, pointers and void, host arrays, object
 * handles, the injected env argument, variadic calls and argument errors. Each call evaluates a
 * library source (the default library, or a load of libm.so.6), looks up the symbol, binds it to
 * the signature text and executes it with Java arguments.
 */
package com.oracle.truffle.nfi.backend.libffi.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.graalvm.polyglot.Value;
import org.junit.Test;

public class CallTest extends NFITest {

    /**
     * NFI source naming the default library, which resolves symbols already present in the
     * process.
     */
    private static final String LIBC = "default";

    @Test
    public void numbers() {
        assertEquals(1.0, function("load \"libm.so.6\"", "cos", "(double):double").execute(0.0).asDouble(), 0);
        assertEquals(2.0f, function("load \"libm.so.6\"", "sqrtf", "(float):float").execute(4).asFloat(), 0);
        assertEquals(7L, function(LIBC, "labs", "(sint64):sint64").execute(-7L).asLong());
        // The char 'a' goes in as the uint8 97, and toupper answers 65, the code of 'A'.
        assertEquals(65, function(LIBC, "toupper", "(uint8):sint32").execute('a').asInt());
        // A boolean is accepted for sint32 and arrives as 1, so abs returns 1.
        assertEquals(1, function(LIBC, "abs", "(sint32):sint32").execute(true).asInt());
    }

    @Test
    public void unsignedResultsStayPositive() {
        // abs(-200) is 200; read as uint8 it stays 200, while as sint8 on the next line the same
        // byte reads as 200 - 256 = -56.
        assertEquals(200, function(LIBC, "abs", "(sint32):uint8").execute(-200).asInt());
        assertEquals(-56, function(LIBC, "abs", "(sint32):sint8").execute(-200).asInt());
        assertEquals(65535, function(LIBC, "abs", "(sint32):uint16").execute(-65535).asInt());
        // The largest uint32 must come back as the long 4294967295, not -1, so the uint32 result
        // is widened without sign extension.
        assertEquals(4294967295L, function(LIBC, "strtoul", "(string, pointer, sint32):uint32").execute("4294967295", null, 10).asLong());
    }

    @Test
    public void strings() {
        assertEquals(5, function(LIBC, "strlen", "(string):uint64").execute("hello").asInt());
        // Strings reach C as UTF-8: 'h' takes one byte and each é takes two, so strlen counts 5
        // for three characters.
        assertEquals(5, function(LIBC, "strlen", "(string):uint64").execute("h\u00e9\u00e9").asInt());
        assertEquals("No such file or directory", function(LIBC, "strerror", "(sint32):string").execute(2).asString());
        // A NULL string returned by getenv surfaces as a null value.
        assertTrue(function(LIBC, "getenv", "(string):string").execute("NO_SUCH_VARIABLE_HERE").isNull());
    }

    @Test
    public void pointersAndVoid() {
        Value memory = function(LIBC, "malloc", "(uint64):pointer").execute(16);
        assertTrue(memory.isNativePointer());
        assertNotEquals(0, memory.asNativePointer());
        // memset returns its first argument, so the same address comes back.
        assertEquals(memory.asNativePointer(), function(LIBC, "memset", "(pointer, sint32, uint64):pointer").execute(memory, 0, 16).asNativePointer());
        // A void return yields a null value, and a NULL pointer result on the next line reads as
        // null too.
        assertTrue(function(LIBC, "free", "(pointer):void").execute(memory).isNull());
        assertTrue(function(LIBC, "getenv", "(string):pointer").execute("NO_SUCH_VARIABLE_HERE").isNull());
    }

    @Test
    public void hostArraysAreReadAndWritten() {
        double[] integral = new double[1];
        // modf splits 2.5 into the returned fraction 0.5 and the integral part 2.0, which C writes
        // through the [double] argument into the Java array.
        assertEquals(0.5, function("load \"libm.so.6\"", "modf", "(double, [double]):double").execute(2.5, integral).asDouble(), 0);
        assertEquals(2.0, integral[0], 0);

        char[] source = "copy".toCharArray();
        char[] target = new char[4];
        // 8 bytes cover all four uint16 elements of 2 bytes each.
        function(LIBC, "memcpy", "([uint16], [uint16], uint64):pointer").execute(target, source, 8);
        assertArrayEquals(source, target);
    }

    @Test
    public void objectsAreHandedBack() {
        Object object = new Object();
        // memmove with length 0 copies nothing and returns its first argument, so the handle
        // passed in comes back as the same host object.
        Value result = function(LIBC, "memmove", "(object, pointer, uint64):object").execute(object, null, 0);
        assertEquals(object, result.asHostObject());
        Value nullable = function(LIBC, "memmove", "(nullable, pointer, uint64):nullable");
        assertEquals(object, nullable.execute(object, null, 0).asHostObject());
        assertTrue(nullable.execute(null, null, 0).isNull());
    }

    @Test
    public void envIsInjected() {
        // The env parameter takes no Java argument: only the pointer and length are passed, and
        // memmove returns the env pointer the NFI supplied.
        Value env = function(LIBC, "memmove", "(env, pointer, uint64):pointer").execute(null, 0);
        assertNotEquals(0, env.asNativePointer());
    }

    @Test
    public void varargs() {
        // Parameters after ... are variadic; with a NULL buffer and size 0, snprintf returns the
        // length it would print, "42-ab" = 5.
        Value snprintf = function(LIBC, "snprintf", "(pointer, uint64, string, ...sint32, string):sint32");
        assertEquals(5, snprintf.execute(null, 0, "%d-%s", 42, "ab").asInt());
        Value promoted = function(LIBC, "snprintf", "(pointer, uint64, string, ...sint8, float):sint32");
        // The expected 7 is the length of "-5 1.50", with the sint8 and the float promoted as C's
        // variadic rules require.
        assertEquals(7, promoted.execute(null, 0, "%d %.2f", -5, 1.5f).asInt());
        // narrow unsigned values are promoted zero-extended
        assertEquals(2, function(LIBC, "snprintf", "(pointer, uint64, string, ...uint8):sint32").execute(null, 0, "%x", 200).asInt());
        // "65535" has 5 characters only if the value is zero-extended; sign extension would print
        // 4294967295.
        assertEquals(5, function(LIBC, "snprintf", "(pointer, uint64, string, ...uint16):sint32").execute(null, 0, "%u", 65535).asInt());
    }

    @Test
    public void errors() {
        Value strlen = function(LIBC, "strlen", "(string):uint64");
        assertThrows(IllegalArgumentException.class, () -> strlen.execute());
        assertThrows(IllegalArgumentException.class, () -> strlen.execute(42));
        assertThrows(IllegalArgumentException.class, () -> function(LIBC, "free", "(pointer):void").execute(new Object()));
        assertThrows(IllegalArgumentException.class, () -> function(LIBC, "abs", "(sint32):sint32").execute(new Object()));
        // the process goes on
        assertEquals(5, strlen.execute("hello").asInt());
    }
}
