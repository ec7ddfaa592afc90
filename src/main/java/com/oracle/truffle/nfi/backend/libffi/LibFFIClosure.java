/*
 * Wraps a native closure address as an interop pointer and builds the call trees that run when
 * native code calls it. A ClosureInfo is prepared once per signature, or per signature and
 * executable, and holds a root node whose call target the JNI library invokes. CallClosureNode
 * converts each native argument and executes the receiver through interop. The root then writes
 * number and pointer results to the return buffer, or hands string and object results back
 * directly. Each LibFFIClosure frees its native closure through a Cleaner once the Java object
 * becomes unreachable.
 */
package com.oracle.truffle.nfi.backend.libffi;

import java.lang.ref.Cleaner;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.NodeChild;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.InteropException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.nfi.backend.libffi.ClosureArgumentNode.ConstArgumentNode;
import com.oracle.truffle.nfi.backend.libffi.ClosureArgumentNode.GetArgumentNode;
import com.oracle.truffle.nfi.backend.libffi.LibFFIClosureFactory.BufferRetClosureRootNodeGen;
import com.oracle.truffle.nfi.backend.libffi.LibFFIClosureFactory.CallClosureNodeGen;
import com.oracle.truffle.nfi.backend.libffi.LibFFIClosureFactory.UnboxStringNodeGen;
import com.oracle.truffle.nfi.backend.libffi.LibFFISignature.CachedSignatureInfo;

/**
 * A native function pointer made by libffi's closure API: native code that calls it runs a guest
 * executable. The JNI library calls the closure's call target with the arguments (return buffer,
 * executable, native arguments...).
 */
@ExportLibrary(InteropLibrary.class)
final class LibFFIClosure implements TruffleObject {

    /**
     * One cleaner for all closures; each action runs after its closure object becomes phantom
     * reachable.
     */
    private static final Cleaner CLEANER = Cleaner.create();

    /**
     * The closure's executable address, the value native code calls.
     */
    private final long code;

    private LibFFIClosure(long code) {
        this.code = code;
    }

    @TruffleBoundary
    static LibFFIClosure create(ClosureInfo info, Object executable) {
        // Index 0 of the result is the handle that freeClosure needs, and index 1 is the code
        // address.
        long[] closure = LibFFIContext.allocateClosure(info.signature.cif, info.callTarget, executable, info.argTags, info.signature.retType.tag);
        LibFFIClosure ret = new LibFFIClosure(closure[1]);
        long handle = closure[0];
        // The lambda captures only handle, not ret; capturing ret would keep it reachable, and the
        // native closure would never be freed.
        CLEANER.register(ret, () -> LibFFIContext.freeClosure(handle));
        return ret;
    }

    @ExportMessage
    boolean isPointer() {
        return true;
    }

    @ExportMessage
    long asPointer() {
        return code;
    }

    /**
     * The value is already a native pointer, so there is nothing to convert.
     */
    @ExportMessage
    void toNative() {
    }

    /**
     * Per-signature closure data: the cif, the argument tags passed to allocateClosure, and one
     * call target reused by every closure made from this info.
     */
    abstract static class ClosureInfo {

        final CachedSignatureInfo signature;
        final CallTarget callTarget;
        final int[] argTags;

        ClosureInfo(CachedSignatureInfo signature, ClosureArgumentNode receiver) {
            this.signature = signature;
            this.argTags = new int[signature.argTypes.length];
            for (int i = 0; i < argTags.length; i++) {
                argTags[i] = signature.argTypes[i].tag;
            }
            LibFFILanguage language = LibFFILanguage.get();
            RootNode root;
            // TAG_NONE returns (numbers, pointers, void) are written into the buffer found at
            // frame argument 0. Strings and objects are returned as the call target's result
            // instead.
            if (signature.retType.tag == NativeArgumentBuffer.TAG_NONE) {
                root = BufferRetClosureRootNodeGen.create(language, signature, receiver, new GetArgumentNode(0));
            } else {
                root = new DirectRetClosureRootNode(language, signature, receiver);
            }
            // Built once here, so every LibFFIClosure sharing this info runs the same tree.
            this.callTarget = root.getCallTarget();
        }
    }

    /** A closure for one executable: the executable is a constant of its code. */
    static final class MonomorphicClosureInfo extends ClosureInfo {

        private MonomorphicClosureInfo(CachedSignatureInfo signature, Object executable) {
            super(signature, new ConstArgumentNode(executable));
        }

        @TruffleBoundary
        static MonomorphicClosureInfo create(CachedSignatureInfo signature, Object executable) {
            return new MonomorphicClosureInfo(signature, executable);
        }
    }

    /** A closure for any executable of a signature: the executable is an argument. */
    static final class PolymorphicClosureInfo extends ClosureInfo {

        private PolymorphicClosureInfo(CachedSignatureInfo signature) {
            super(signature, new GetArgumentNode(1));
        }

        @TruffleBoundary
        static PolymorphicClosureInfo create(CachedSignatureInfo signature) {
            return new PolymorphicClosureInfo(signature);
        }
    }

    @NodeChild(value = "receiver", type = ClosureArgumentNode.class)
    abstract static class CallClosureNode extends Node {

        @Children final ClosureArgumentNode[] args;

        CallClosureNode(CachedSignatureInfo signature) {
            // One converter per native argument, each reading frame argument 2+i, because 0 and 1
            // hold the return buffer and the executable.
            args = new ClosureArgumentNode[signature.argTypes.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = ClosureArgumentNode.create(signature.argTypes[i], new GetArgumentNode(2 + i));
            }
        }

        protected abstract Object execute(VirtualFrame frame);

        /**
         * The receiver is the executable, either a constant or frame argument 1. Up to three
         * receiver kinds get a cached interop library.
         */
        @Specialization(limit = "3")
        @ExplodeLoop
        Object doCall(VirtualFrame frame, Object receiver,
                        @CachedLibrary("receiver") InteropLibrary interop) {
            // args.length is fixed per node, so ExplodeLoop unrolls this loop and each converter
            // is compiled inline.
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                values[i] = args[i].execute(frame);
            }
            try {
                return interop.execute(receiver, values);
            } catch (InteropException ex) {
                // Any interop failure of the guest call becomes a guest error that carries the
                // exception's message.
                throw LibFFIContext.error(ex.getMessage());
            }
        }
    }

    /** Numbers, pointers and void: the result is written to the closure's return buffer. */
    @NodeChild(value = "retBuffer", type = ClosureArgumentNode.class)
    abstract static class BufferRetClosureRootNode extends RootNode {

        @Child CallClosureNode callClosure;
        @Child NativeArgumentLibrary serializeRet;
        private final LibFFIType.CachedTypeInfo retType;

        BufferRetClosureRootNode(LibFFILanguage lang, CachedSignatureInfo signature, ClosureArgumentNode receiver) {
            super(lang);
            this.retType = signature.retType;
            this.callClosure = CallClosureNodeGen.create(signature, receiver);
            this.serializeRet = NativeArgumentLibrary.getFactory().create(retType);
        }

        @Specialization
        Object doBufferRet(VirtualFrame frame, NativeArgumentBuffer.Pointer retBuffer) {
            Object ret = callClosure.execute(frame);
            try {
                // A result that cannot be serialized as the return type becomes a guest error
                // naming the value and the type; for void, serialize writes nothing.
                serializeRet.serialize(retType, retBuffer, ret);
            } catch (UnsupportedTypeException ex) {
                throw LibFFIContext.error("closure result " + ret + " does not fit the return type " + retType.simpleType);
            }
            // The real result is already in retBuffer, so the call target itself returns null.
            return null;
        }
    }

    /** Strings and objects: the result is handed to the JNI library as an object. */
    static final class DirectRetClosureRootNode extends RootNode {

        @Child CallClosureNode callClosure;
        @Child UnboxStringNode unboxString;

        DirectRetClosureRootNode(LibFFILanguage lang, CachedSignatureInfo signature, ClosureArgumentNode receiver) {
            super(lang);
            this.callClosure = CallClosureNodeGen.create(signature, receiver);
            // Only string returns need unboxing. For object returns this stays null and the result
            // passes through.
            this.unboxString = signature.retType.tag == NativeArgumentBuffer.TAG_STRING ? UnboxStringNodeGen.create() : null;
        }

        @Override
        public Object execute(VirtualFrame frame) {
            Object ret = callClosure.execute(frame);
            if (unboxString == null) {
                return ret;
            }
            try {
                return unboxString.execute(ret);
            } catch (UnsupportedTypeException ex) {
                throw LibFFIContext.error("closure result " + ret + " is not a string");
            }
        }
    }

    /**
     * A closure's string result as the NUL-terminated UTF-8 bytes the JNI library copies, a Long
     * for a native pointer, or null.
     */
    abstract static class UnboxStringNode extends Node {

        protected abstract Object execute(Object arg) throws UnsupportedTypeException;

        @Specialization(limit = "3")
        Object nativeString(Object arg,
                        @CachedLibrary("arg") SerializeArgumentLibrary serialize) throws UnsupportedTypeException {
            // A one-slot buffer catches whatever putString writes: an object in objects[0], or raw
            // 64-bit pointer bits.
            NativeArgumentBuffer.Array buffer = new NativeArgumentBuffer.Array(1);
            serialize.putString(arg, buffer, LibFFIType.POINTER_SIZE);
            // Returns the stored object if putString placed one, and otherwise boxes the slot's
            // 64-bit integer as a Long.
            return buffer.objects[0] != null ? buffer.objects[0] : (Object) buffer.getInt64();
        }
    }
}
