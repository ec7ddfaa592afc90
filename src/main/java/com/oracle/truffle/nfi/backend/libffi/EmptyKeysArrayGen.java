/*
 * Makes LibFFILibrary.EmptyKeysArray answer InteropLibrary array messages by delegating to its own
 * methods. Loading the class runs the static block, which registers an InteropLibrary export for
 * that receiver class. createCached and createUncached hand back a shared Cached or Uncached
 * instance. Each message asserts acceptance, casts the receiver and calls the matching method on
 * it: hasArrayElements, getArraySize, isArrayElementReadable or readArrayElement. Every result and
 * exception comes from EmptyKeysArray itself. The uncached instance runs each message behind
 * TruffleBoundary and reports MEGAMORPHIC cost.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(LibFFILibrary.EmptyKeysArray.class)
@SuppressWarnings("javadoc")
final class EmptyKeysArrayGen {

    static {
        // Registration happens during class initialization of this holder class.
        LibraryExport.register(LibFFILibrary.EmptyKeysArray.class, new InteropLibraryExports());
    }

    private EmptyKeysArrayGen(){}

    /**
     * Used only inside the accepts assertions to confirm an EmptyKeysArray receiver has no dynamic
     * dispatch target.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    @GeneratedBy(LibFFILibrary.EmptyKeysArray.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * Both instances keep no per-receiver state, so one of each is shared by all
         * EmptyKeysArray receivers.
         */
        private static final Cached CACHE = new Cached();
        private static final Uncached UNCACHED = new Uncached();
        private InteropLibraryExports(){
            // Binds the export to the EmptyKeysArray class for InteropLibrary; only the four array
            // messages below are overridden here.
            super(InteropLibrary.class, LibFFILibrary.EmptyKeysArray.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            // Assertion only; the same instance comes back regardless of the receiver.
            assert receiver instanceof LibFFILibrary.EmptyKeysArray;
            return UNCACHED;
        }
    
        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof LibFFILibrary.EmptyKeysArray;
            return CACHE;
        }
    
        @GeneratedBy(LibFFILibrary.EmptyKeysArray.class)
        private static final class Cached extends InteropLibrary {
            protected Cached(){}

        
            @Override
            public boolean isAdoptable() {
                // Not adoptable, so the shared instance never becomes a child node and needs no
                // per-call-site copy.
                return false;
            }
        
            @Override
            public boolean accepts(Object receiver) {
                // Other receiver types pass the assertion trivially and are then rejected by the
                // instanceof test.
                assert !(receiver instanceof LibFFILibrary.EmptyKeysArray) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null: 
                        "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof LibFFILibrary.EmptyKeysArray;
            }
            
            @Override
            public boolean hasArrayElements(Object receiver) {
                // Each message repeats this check so that a caller who skipped accepts is caught
                // before the unchecked cast.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFILibrary.EmptyKeysArray) receiver).hasArrayElements();
            }
            
            @Override
            public long getArraySize(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Whatever size EmptyKeysArray reports, or an UnsupportedMessageException it
                // throws, reaches the caller unchanged.
                return ((LibFFILibrary.EmptyKeysArray) receiver).getArraySize();
            }
            
            @Override
            public boolean isArrayElementReadable(Object receiver, long index) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The index is passed through unchecked; range handling belongs to EmptyKeysArray.
                return ((LibFFILibrary.EmptyKeysArray) receiver).isArrayElementReadable(index);
            }
            
            @Override
            public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Both declared exceptions come from EmptyKeysArray.readArrayElement; this layer
                // neither catches nor translates them.
                return ((LibFFILibrary.EmptyKeysArray) receiver).readArrayElement(index);
            }

        }

        @GeneratedBy(LibFFILibrary.EmptyKeysArray.class)
        private static final class Uncached extends InteropLibrary {
            protected Uncached(){}

        
            @Override
            public boolean isAdoptable() {
                return false;
            }
        
            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                // Same receiver test as the cached variant, but behind a boundary so compiled code
                // calls it rather than inlining it.
                assert !(receiver instanceof LibFFILibrary.EmptyKeysArray) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null: 
                        "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof LibFFILibrary.EmptyKeysArray;
            }
            @Override
            public NodeCost getCost() {
                // Constant, because the uncached instance never specializes on a receiver.
                return NodeCost.MEGAMORPHIC;
            }
            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasArrayElements(Object receiver) {
                // Each uncached message delegates exactly as the cached one does; only the
                // boundary differs.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFILibrary.EmptyKeysArray) receiver).hasArrayElements();
            }
            @Override
            @CompilerDirectives.TruffleBoundary
            public long getArraySize(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFILibrary.EmptyKeysArray) receiver).getArraySize();
            }
            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean isArrayElementReadable(Object receiver, long index) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((LibFFILibrary.EmptyKeysArray) receiver).isArrayElementReadable(index);
            }
            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readArrayElement(Object receiver, long index) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Indexes are forwarded as given, so an out-of-range index is reported only
                // through EmptyKeysArray's own exception.
                return ((LibFFILibrary.EmptyKeysArray) receiver).readArrayElement(index);
            }

        }
    }
}
