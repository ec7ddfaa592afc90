package com.oracle.truffle.nfi.backend.libffi.example;

import java.util.Arrays;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Value;

/**
 * Usage: {@code <library|default> <symbol> <signature> [args...]}, e.g.
 * {@code libm.so.6 cos '(double):double' 0}. Loads the library, binds the symbol to the
 * signature, calls it with the arguments (numbers as numbers, the rest as strings) and prints the
 * result.
 */
public final class Example {

    public static void main(String[] args) {
        // Fewer than three arguments exit with status 2 before any context exists.
        if (args.length < 3) {
            System.err.println("usage: <library|default> <symbol> <signature> [args...]");
            System.exit(2);
        }
        try (Context context = Context.newBuilder().allowAllAccess(true).build()) {
            // "default" passes through; any other name becomes a load expression.
            Value library = context.eval(ExampleLanguage.ID, "default".equals(args[0]) ? "default" : "load \"" + args[0] + "\"");
            Value symbol = library.getMember(args[1]);
            // An unknown symbol comes back as null, not an exception; exit status 1.
            if (symbol == null) {
                System.err.println("unknown symbol: " + args[1]);
                System.exit(1);
            }
            Value function = symbol.invokeMember("bind", args[2]);
            Object[] callArgs = Arrays.stream(args, 3, args.length).map(Example::argument).toArray();
            System.out.println(function.execute(callArgs));
        }
    }

    private static Object argument(String arg) {
        try {
            // Long is tried first so "0" stays integral; only then Double, else the string itself.
            return Long.parseLong(arg);
        } catch (NumberFormatException e) {
            try {
                return Double.parseDouble(arg);
            } catch (NumberFormatException e2) {
                return arg;
            }
        }
    }
}
