/*
 * Gives test subclasses one polyglot context per test class, opened before its first test and
 * closed after its last, with helpers that evaluate NFI source through the example language.
 */
package com.oracle.truffle.nfi.backend.libffi.example;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Runs NFI source through the example language, as the example does.
 */
public abstract class NFITest {

    static Context context;

    @BeforeClass
    public static void createContext() {
        context = Context.newBuilder().allowAllAccess(true).build();
    }

    @AfterClass
    public static void closeContext() {
        context.close();
    }

    static Value eval(String nfiSource) {
        return context.eval(ExampleLanguage.ID, nfiSource);
    }

    static Value function(String library, String symbol, String signature) {
        // The library source is evaluated anew on each call before the symbol is looked up and
        // bound to the signature text.
        return eval(library).getMember(symbol).invokeMember("bind", signature);
    }
}
