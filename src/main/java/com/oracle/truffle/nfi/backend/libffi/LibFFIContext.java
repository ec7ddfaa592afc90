package com.oracle.truffle.nfi.backend.libffi;

import java.util.List;

import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.TruffleLanguage.ContextReference;
import com.oracle.truffle.api.TruffleLanguage.Env;
import com.oracle.truffle.api.exception.AbstractTruffleException;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.nfi.backend.spi.NFIBackend;
import com.oracle.truffle.nfi.backend.spi.NFIBackendLibrary;
import com.oracle.truffle.nfi.backend.spi.types.NativeLibraryDescriptor;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

/**
 * The context of the backend: it loads the JNI library over libffi, owns the native state (the
 * environment pointer handed to {@code env} arguments) and is the backend object of the NFI
 * front end.
 */
@ExportLibrary(NFIBackendLibrary.class)
final class LibFFIContext implements NFIBackend {

    static final String LIBRARY_PROPERTY = "nfi.native.library";

    /**
     * Resolves the context of the current thread for a node.
     */
    private static final ContextReference<LibFFIContext> REFERENCE = ContextReference.create(LibFFILanguage.class);

    // same values as the RTLD_* flags of <dlfcn.h> on Linux
    private static final int RTLD_LAZY = 0x1;
    private static final int RTLD_NOW = 0x2;
    private static final int RTLD_GLOBAL = 0x100;

    final LibFFILanguage language;
    final Env env;
    final long nativeEnv;
    private final LibFFIType.CachedTypeInfo[] simpleTypes = new LibFFIType.CachedTypeInfo[NativeSimpleType.values().length];
    private final LibFFIType.CachedTypeInfo[] arrayTypes = new LibFFIType.CachedTypeInfo[NativeSimpleType.values().length];
    private final LibFFIType.CachedTypeInfo envType;

    LibFFIContext(LibFFILanguage language, Env env) {
        this.language = language;
        this.env = env;
        // The JNI library must be loaded before any native method runs, including initializeNative
        // and the getFFIType calls made by the type constructors. Otherwise the call throws
        // UnsatisfiedLinkError.
        loadNativeLibrary();
        this.nativeEnv = initializeNative();
        // Both tables are indexed by NativeSimpleType ordinal.
        for (NativeSimpleType type : NativeSimpleType.values()) {
            simpleTypes[type.ordinal()] = LibFFIType.create(type);
            arrayTypes[type.ordinal()] = new LibFFIType.ArrayType(type);
        }
        this.envType = new LibFFIType.EnvType();
    }

    /**
     * Synchronized so that contexts created at the same time load the library one after another.
     */
    private static synchronized void loadNativeLibrary() {
        String path = System.getProperty(LIBRARY_PROPERTY);
        if (path == null) {
            throw new IllegalStateException("system property " + LIBRARY_PROPERTY + " must name the backend's JNI library");
        }
        System.load(path);
    }

    static LibFFIContext get(Node node) {
        return REFERENCE.get(node);
    }

    @Override
    public CallTarget parse(NativeLibraryDescriptor descriptor) {
        RootNode root = new RootNode(language) {

            @Override
            public Object execute(VirtualFrame frame) {
                // load runs on every execution of the call target, and each run returns a new
                // LibFFILibrary.
                return load(descriptor);
            }
        };
        return root.getCallTarget();
    }

    @TruffleBoundary
    private Object load(NativeLibraryDescriptor descriptor) {
        if (descriptor.isDefaultLibrary()) {
            // Handle 0 makes lookup search the whole process.
            return new LibFFILibrary(0);
        }
        int flags = 0;
        List<String> flagNames = descriptor.getFlags();
        if (flagNames != null) {
            for (String flag : flagNames) {
                // Flag names other than these three are ignored.
                switch (flag) {
                    case "RTLD_GLOBAL":
                        flags |= RTLD_GLOBAL;
                        break;
                    case "RTLD_LAZY":
                        flags |= RTLD_LAZY;
                        break;
                    case "RTLD_NOW":
                        flags |= RTLD_NOW;
                        break;
                }
            }
        }
        // dlopen needs RTLD_LAZY or RTLD_NOW, and RTLD_NOW is the default. For example,
        // ["RTLD_GLOBAL"] gives 0x102.
        if ((flags & (RTLD_LAZY | RTLD_NOW)) == 0) {
            flags |= RTLD_NOW;
        }
        try {
            return new LibFFILibrary(loadLibrary(descriptor.getFilename(), flags));
        } catch (UnsatisfiedLinkError e) {
            // The loader's message becomes a guest exception.
            throw error(e.getMessage());
        }
    }

    @TruffleBoundary
    static AbstractTruffleException error(String message) {
        // AbstractTruffleException is abstract, hence the empty subclass.
        return new AbstractTruffleException(message) {
            private static final long serialVersionUID = 1L;
        };
    }

    @ExportMessage
    Object getSimpleType(NativeSimpleType type) {
        return simpleTypes[type.ordinal()];
    }

    @ExportMessage
    Object getArrayType(NativeSimpleType type) {
        return arrayTypes[type.ordinal()];
    }

    @ExportMessage
    Object getEnvType() {
        return envType;
    }

    @ExportMessage
    Object createSignatureBuilder() {
        return new LibFFISignature.SignatureBuilder();
    }

    /**
     * Returns the native environment pointer that is passed to every executeNative call for env
     * arguments.
     */
    private static native long initializeNative();

    /** dlopen; throws UnsatisfiedLinkError with the loader's message. */
    private static native long loadLibrary(String name, int flags);

    /** dlsym, 0 when the symbol is missing; handle 0 looks in the whole process. */
    static native long lookup(long library, String name);

    /** The address of libffi's ffi_type for a NativeSimpleType ordinal. */
    static native long getFFIType(int simpleType);

    /**
     * Prepares an ffi_cif; when fixedArgs is less than argTypes.length the cif is a varargs one.
     */
    static native long prepareSignature(long retType, int fixedArgs, long[] argTypes);

    /**
     * Calls function through cif. Argument i is the 8 bytes at 8*i of primitives, unless tags[i]
     * says objects[i] stands there (see NativeArgumentBuffer.TAG_*). The return value is written to
     * ret; with ret null (an object return type) the object is returned instead.
     */
    static native Object executeNative(long cif, long function, byte[] primitives, Object[] objects, int[] tags, byte[] ret, long nativeEnv);

    /**
     * Makes a libffi closure of cif that calls target with (return buffer, executable, args...).
     * Returns {closure handle, code address}.
     */
    static native long[] allocateClosure(long cif, CallTarget target, Object executable, int[] argTags, int retTag);

    /**
     * Called from the Cleaner thread once a LibFFIClosure is unreachable.
     */
    static native void freeClosure(long closure);

    /** The bytes of a NUL-terminated C string, without the NUL. */
    static native byte[] readString(long pointer);
}
