/*
 * Registers the internal native NFI language. Creating a context also publishes an
 * NFIBackendFactory service, whose createBackend records the NFI tools and returns that context.
 * An assumption tracks whether the language has ever been used by more than one context.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.Assumption;
import com.oracle.truffle.api.Truffle;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.nfi.backend.spi.NFIBackend;
import com.oracle.truffle.nfi.backend.spi.NFIBackendFactory;
import com.oracle.truffle.nfi.backend.spi.NFIBackendTools;

@TruffleLanguage.Registration(id = "internal/nfi-native", name = "nfi-native", version = "0.1", characterMimeTypes = "trufflenfi/native", internal = true, services = NFIBackendFactory.class, contextPolicy = TruffleLanguage.ContextPolicy.SHARED)
public final class LibFFILanguage extends TruffleLanguage<LibFFIContext> {

    private static final LanguageReference<LibFFILanguage> REFERENCE = LanguageReference.create(LibFFILanguage.class);

    /**
     * Valid until a second context is initialized; the per-executable closure cache in
     * LibFFISignature depends on it.
     */
    private final Assumption singleContextAssumption = Truffle.getRuntime().createAssumption("single context");

    private NFIBackendTools tools;

    @Override
    protected LibFFIContext createContext(Env env) {
        LibFFIContext context = new LibFFIContext(this, env);
        env.registerService(new NFIBackendFactory() {

            @Override
            public String getBackendId() {
                return "native";
            }

            @Override
            public NFIBackend createBackend(NFIBackendTools backendTools) {
                // Tools are stored on the shared language instance, so the latest createBackend
                // call decides what getTools returns.
                tools = backendTools;
                return context;
            }
        });
        return context;
    }

    @Override
    protected void initializeMultipleContexts() {
        singleContextAssumption.invalidate();
    }

    NFIBackendTools getTools() {
        return tools;
    }

    static Assumption getSingleContextAssumption() {
        return get().singleContextAssumption;
    }

    static LibFFILanguage get() {
        // Passing null does the lookup without a node, which is a slower path than a node-based
        // lookup.
        return REFERENCE.get(null);
    }
}
