/*
 * Performs one native call through a prepared signature. It checks the argument count, serializes
 * each argument into an array buffer by its type, and passes the buffers, the cif and the native
 * environment to executeNative. Object results come back from that call directly; every other
 * return type is read from a one-slot buffer.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.dsl.GenerateUncached;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.nfi.backend.libffi.LibFFISignature.CachedSignatureInfo;

/**
 * Serializes the arguments of a signature, calls the function natively and reads the result.
 */
@GenerateUncached
abstract class FunctionExecuteNode extends Node {

    abstract Object execute(long function, LibFFISignature signature, Object[] args) throws ArityException, UnsupportedTypeException;

    @Specialization
    Object doCall(long function, LibFFISignature signature, Object[] args,
                    @CachedLibrary(limit = "3") NativeArgumentLibrary nativeArguments) throws ArityException, UnsupportedTypeException {
        CachedSignatureInfo info = signature.signatureInfo;
        int argCount = info.argTypes.length;
        if (args.length != argCount) {
            // A signature has one fixed count, so the minimum and maximum arity are both argCount;
            // varargs counts are settled when the signature is built.
            throw ArityException.create(argCount, argCount, args.length);
        }
        NativeArgumentBuffer.Array buffer = new NativeArgumentBuffer.Array(argCount);
        for (int i = 0; i < argCount; i++) {
            // Selects slot i before serializing, so argument i lands where executeNative reads it.
            buffer.slot(i);
            nativeArguments.serialize(info.argTypes[i], buffer, args[i]);
        }
        boolean objectResult = info.retType.tag == NativeArgumentBuffer.TAG_OBJECT;
        NativeArgumentBuffer.Array ret = new NativeArgumentBuffer.Array(1);
        // Passing null for ret makes the native side return the object instead of filling a
        // buffer.
        Object result = LibFFIContext.executeNative(info.cif, function, buffer.primitives.array(), buffer.objects, buffer.tags,
                        objectResult ? null : ret.primitives.array(), LibFFIContext.get(this).nativeEnv);
        return objectResult ? result : nativeArguments.deserialize(info.retType, ret);
    }
}
