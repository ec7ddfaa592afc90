/*
 * Implements the NFI signature messages over a signature prepared by libffi. SignatureBuilder
 * collects the return and argument types, promoting any argument added after makeVarargs, and
 * build prepares the cif once in CachedSignatureInfo. call turns the function into a raw pointer
 * and hands it to FunctionExecuteNode. CreateClosure builds closure infos, cached per signature
 * and, while only one context exists, also per executable.
 */
package com.oracle.truffle.nfi.backend.libffi;

import java.util.ArrayList;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.dsl.ImportStatic;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.profiles.BranchProfile;
import com.oracle.truffle.nfi.backend.libffi.LibFFIClosure.MonomorphicClosureInfo;
import com.oracle.truffle.nfi.backend.libffi.LibFFIClosure.PolymorphicClosureInfo;
import com.oracle.truffle.nfi.backend.libffi.LibFFIType.CachedTypeInfo;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureBuilderLibrary;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureLibrary;

/**
 * A signature prepared by libffi; it calls function pointers and makes closures.
 */
@ExportLibrary(value = NFIBackendSignatureLibrary.class, useForAOT = true, useForAOTPriority = 1)
final class LibFFISignature {

    /**
     * Shared by every call and closure of this signature; the closure caches compare it by
     * identity.
     */
    final CachedSignatureInfo signatureInfo;

    LibFFISignature(CachedSignatureInfo signatureInfo) {
        this.signatureInfo = signatureInfo;
    }

    static final class CachedSignatureInfo {

        final CachedTypeInfo retType;
        final CachedTypeInfo[] argTypes;
        /** The ffi_cif. */
        final long cif;

        /**
         * fixedArgCount equals argTypes.length for ordinary signatures and is smaller for varargs
         * ones. For example, a format argument plus two variadic ones gives 1 fixed of 3.
         */
        CachedSignatureInfo(CachedTypeInfo retType, CachedTypeInfo[] argTypes, int fixedArgCount) {
            this.retType = retType;
            this.argTypes = argTypes;
            long[] ffiTypes = new long[argTypes.length];
            for (int i = 0; i < argTypes.length; i++) {
                ffiTypes[i] = argTypes[i].ffiType;
            }
            // The cif is prepared once here, and every call and closure of the signature reuses
            // it.
            this.cif = LibFFIContext.prepareSignature(retType.ffiType, fixedArgCount, ffiTypes);
        }
    }

    @ExportMessage(limit = "3")
    @GenerateAOT.Exclude
    static Object call(LibFFISignature self, Object function, Object[] args,
                    @CachedLibrary("function") InteropLibrary interop,
                    @Cached BranchProfile toNativeProfile,
                    @Cached BranchProfile errorProfile,
                    @Cached FunctionExecuteNode functionExecute) throws ArityException, UnsupportedTypeException {
        // Objects that are not pointers yet are asked to convert first; asPointer below then
        // decides whether that worked.
        if (!interop.isPointer(function)) {
            toNativeProfile.enter();
            interop.toNative(function);
        }
        long pointer;
        try {
            pointer = interop.asPointer(function);
        } catch (UnsupportedMessageException ex) {
            errorProfile.enter();
            // A function that cannot become a pointer is reported as an unsupported argument type.
            throw UnsupportedTypeException.create(new Object[]{function}, "can only call function pointers");
        }
        return functionExecute.execute(pointer, self, args);
    }

    @ExportMessage
    @ImportStatic(LibFFILanguage.class)
    @SuppressWarnings("unused")
    static final class CreateClosure {

        /**
         * Caches up to three signature and executable pairs, each with a monomorphic info that
         * holds the executable as a constant. Invalidating the single-context assumption drops
         * these entries.
         */
        @Specialization(guards = {"signature.signatureInfo == cachedSignatureInfo", "executable == cachedExecutable"}, assumptions = "getSingleContextAssumption()", limit = "3")
        static LibFFIClosure doCachedExecutable(LibFFISignature signature, Object executable,
                        @Cached("signature.signatureInfo") CachedSignatureInfo cachedSignatureInfo,
                        @Cached("executable") Object cachedExecutable,
                        @CachedLibrary("signature") NFIBackendSignatureLibrary self,
                        @Cached("create(cachedSignatureInfo, cachedExecutable)") MonomorphicClosureInfo cachedClosureInfo) {
            return LibFFIClosure.create(cachedClosureInfo, cachedExecutable);
        }

        /**
         * Replaces the first case: caches by signature only and passes the executable as frame
         * argument 1 of a shared tree.
         */
        @Specialization(replaces = "doCachedExecutable", guards = "signature.signatureInfo == cachedSignatureInfo", limit = "3")
        static LibFFIClosure doCachedSignature(LibFFISignature signature, Object executable,
                        @Cached("signature.signatureInfo") CachedSignatureInfo cachedSignatureInfo,
                        @CachedLibrary("signature") NFIBackendSignatureLibrary self,
                        @Cached("create(cachedSignatureInfo)") PolymorphicClosureInfo cachedClosureInfo) {
            return LibFFIClosure.create(cachedClosureInfo, executable);
        }

        /**
         * After three signatures, a new PolymorphicClosureInfo, and so a new call target, is built
         * for every closure.
         */
        @Specialization(replaces = {"doCachedExecutable", "doCachedSignature"})
        static LibFFIClosure createClosure(LibFFISignature signature, Object executable,
                        @CachedLibrary("signature") NFIBackendSignatureLibrary self) {
            return LibFFIClosure.create(PolymorphicClosureInfo.create(signature.signatureInfo), executable);
        }
    }

    @ExportLibrary(NFIBackendSignatureBuilderLibrary.class)
    static final class SignatureBuilder {

        private CachedTypeInfo retType;
        private final ArrayList<CachedTypeInfo> argTypes = new ArrayList<>();
        /**
         * Stays -1 until makeVarargs; after that it is the number of arguments added before the
         * call.
         */
        private int fixedArgCount = -1;

        @ExportMessage
        void setReturnType(Object type) {
            retType = (CachedTypeInfo) type;
        }

        @ExportMessage
        @TruffleBoundary
        void addArgument(Object type) {
            CachedTypeInfo argType = (CachedTypeInfo) type;
            // Arguments added after makeVarargs get the C default promotions; for example, FLOAT
            // becomes DOUBLE.
            argTypes.add(fixedArgCount >= 0 ? argType.promoted() : argType);
        }

        @ExportMessage
        @TruffleBoundary
        void makeVarargs() {
            fixedArgCount = argTypes.size();
        }

        @ExportMessage
        @TruffleBoundary
        Object build() {
            CachedTypeInfo[] args = argTypes.toArray(new CachedTypeInfo[0]);
            // Without makeVarargs, every argument counts as fixed.
            return new LibFFISignature(new CachedSignatureInfo(retType, args, fixedArgCount >= 0 ? fixedArgCount : args.length));
        }
    }
}
