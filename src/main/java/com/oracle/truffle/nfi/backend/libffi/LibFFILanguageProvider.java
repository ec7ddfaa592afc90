/*
 * Lets the Truffle runtime find the internal "nfi-native" language without loading it first. The
 * registration annotation supplies its id, MIME type and shared context policy, create()
 * instantiates LibFFILanguage, and the provider declares no file type detectors.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.TruffleFile;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GeneratedBy;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

// Checkstyle: stop

@TruffleLanguage.Registration(name = "nfi-native", contextPolicy = TruffleLanguage.ContextPolicy.SHARED, version = "0.1", characterMimeTypes = "trufflenfi/native", internal = true, id = "internal/nfi-native")
@GeneratedBy(LibFFILanguage.class)
public final class LibFFILanguageProvider implements TruffleLanguage.Provider {

    @Override
    public String getLanguageClassName() {
        return "com.oracle.truffle.nfi.backend.libffi.LibFFILanguage";
    }

    @Override
    public TruffleLanguage<?> create() {
        return new LibFFILanguage();
    }

    @Override
    public List<TruffleFile.FileTypeDetector> createFileTypeDetectors() {
        return Collections.emptyList();
    }

    @Override
    public Collection<String> getServicesClassNames() {
        // Names NFIBackendFactory as a service, which the language is expected to provide once
        // created.
        return Arrays.asList(
                        "com.oracle.truffle.nfi.backend.spi.NFIBackendFactory");
    }

}
// Checkstyle: resume
