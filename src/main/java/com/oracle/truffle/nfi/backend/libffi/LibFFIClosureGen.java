/*
 * Registers LibFFIClosure's InteropLibrary implementation when the class is loaded. It supports
 * only the pointer messages isPointer, asPointer and toNative, each forwarded unchanged to the
 * closure's own method. Acceptance depends only on the receiver being a LibFFIClosure, so neither
 * variant keeps per-receiver state. createCached and createUncached therefore return one shared
 * instance each. The uncached variant differs only in marking each message @TruffleBoundary.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

// Checkstyle: stop

@GeneratedBy(LibFFIClosure.class)
final class LibFFIClosureGen {

    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Registration runs in the static initializer, so the export becomes known to the library
        // lookup as soon as this class is initialized.
        LibraryExport.register(LibFFIClosure.class, new InteropLibraryExports());
    }

    private LibFFIClosureGen() {
        // no instances
    }

    @GeneratedBy(LibFFIClosure.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        // Implementation for LibFFIClosure
        private static final InteropLibrary UNCACHED = new Uncached();
        @GeneratedBy(LibFFIClosure.class)
        private static final class Uncached extends InteropLibrary {

            protected Uncached() {
            }

            @Override
            @TruffleBoundary
            public boolean accepts(Object receiver_) {
                // The check only applies to LibFFIClosure instances and asserts they declare no
                // dynamic dispatch target, because this export is bound to the class directly.
                assert !(receiver_ instanceof LibFFIClosure) || (DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver_)) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof LibFFIClosure;
            }

            @Override
            public boolean isAdoptable() {
                // Not adoptable because one instance serves every receiver and holds no node state
                // of its own.
                return false;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @TruffleBoundary
            public boolean isPointer(Object receiver_) {
                // With assertions disabled, a receiver that is not a LibFFIClosure fails at the
                // cast with a ClassCastException.
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFIClosure) receiver_).isPointer();
            }

            @Override
            @TruffleBoundary
            public long asPointer(Object receiver_) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFIClosure) receiver_).asPointer();
            }

            @Override
            @TruffleBoundary
            public void toNative(Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                ((LibFFIClosure) receiver_).toNative();
            }

        }
        @GeneratedBy(LibFFIClosure.class)
        private static final class Cached extends InteropLibrary {

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver_) {
                assert !(receiver_ instanceof LibFFIClosure) || (DYNAMIC_DISPATCH_LIBRARY.getUncached().dispatch(receiver_)) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof LibFFIClosure;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public boolean isPointer(Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFIClosure) receiver_).isPointer();
            }

            @Override
            public long asPointer(Object receiver_) throws UnsupportedMessageException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFIClosure) receiver_).asPointer();
            }

            @Override
            public void toNative(Object receiver_) {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                ((LibFFIClosure) receiver_).toNative();
            }

        }
        /**
         * Shared instance returned for every cached lookup; safe to share because it holds no
         * fields.
         */
        private static final Cached CACHE = new Cached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, LibFFIClosure.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof LibFFIClosure;
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof LibFFIClosure;
            return CACHE;
        }

    }
}
// Checkstyle: resume
