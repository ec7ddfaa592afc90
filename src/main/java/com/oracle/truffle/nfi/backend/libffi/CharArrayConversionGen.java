/*
 * Makes char[] a receiver type of SerializeArgumentLibrary, so that putPointer on a char array
 * runs SerializeArgumentLibrary.CharArrayConversion.putPointer. Loading the class runs the static
 * block, which registers one export object. That export answers createCached and createUncached
 * with a shared Cached or Uncached instance, chosen only by which factory method is called. Both
 * instances accept a receiver only by an instanceof char[] test, then cast it and pass the array,
 * buffer and pointer size on. Uncached additionally marks its calls as TruffleBoundary and always
 * reports MEGAMORPHIC cost.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(SerializeArgumentLibrary.CharArrayConversion.class)
@SuppressWarnings("javadoc")
final class CharArrayConversionGen {

    static {
        // Runs once, when the class is initialized, so the export is registered only after this
        // class has been loaded.
        LibraryExport.register(SerializeArgumentLibrary.CharArrayConversion.class, new SerializeArgumentLibraryExports());
    }

    private CharArrayConversionGen(){}

    /**
     * Resolved once and used only inside the accepts assertions, never on the normal path.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    @GeneratedBy(SerializeArgumentLibrary.CharArrayConversion.class)
    private static final class SerializeArgumentLibraryExports extends LibraryExport<SerializeArgumentLibrary> {

        /**
         * Both instances hold no fields and are never adopted into a node tree, so one of each
         * serves every call site.
         */
        private static final Cached CACHE = new Cached();
        private static final Uncached UNCACHED = new Uncached();
        private SerializeArgumentLibraryExports(){
            // Binds this export to exactly the char[] receiver class of SerializeArgumentLibrary.
            super(SerializeArgumentLibrary.class, char[].class, true, false, 0);
        }

        @Override
        protected SerializeArgumentLibrary createUncached(Object receiver) {
            // Only an assertion: with assertions off, any receiver gets the same shared instance
            // and a wrong one fails later at the cast.
            assert receiver instanceof char[];
            return UNCACHED;
        }
    
        @Override
        protected SerializeArgumentLibrary createCached(Object receiver) {
            assert receiver instanceof char[];
            return CACHE;
        }
    
        @GeneratedBy(SerializeArgumentLibrary.CharArrayConversion.class)
        private static final class Cached extends SerializeArgumentLibrary {
            protected Cached(){}

        
            @Override
            public boolean isAdoptable() {
                // Returning false keeps this library from becoming a child node, which is what
                // lets the single static CACHE be shared.
                return false;
            }
        
            @Override
            public boolean accepts(Object receiver) {
                // Non-char[] receivers pass this assertion trivially, while a char[] must have no
                // dynamic dispatch target (dispatch returns null).
                assert !(receiver instanceof char[]) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null: 
                        "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof char[];
            }
            
            @Override
            public void putPointer(Object receiver, NativeArgumentBuffer buffer, int ptrSize) throws UnsupportedTypeException {
                // Guards the unchecked cast below; if assertions are disabled, a wrong receiver
                // surfaces as a ClassCastException instead.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentLibrary.CharArrayConversion.putPointer((char[]) receiver, buffer, ptrSize);
            }

        }

        @GeneratedBy(SerializeArgumentLibrary.CharArrayConversion.class)
        private static final class Uncached extends SerializeArgumentLibrary {
            protected Uncached(){}

        
            @Override
            public boolean isAdoptable() {
                return false;
            }
        
            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                assert !(receiver instanceof char[]) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null: 
                        "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof char[];
            }
            @Override
            public NodeCost getCost() {
                // Fixed value, because the uncached path handles any accepted receiver without
                // specializing.
                return NodeCost.MEGAMORPHIC;
            }
            @Override
            @CompilerDirectives.TruffleBoundary
            public void putPointer(Object receiver, NativeArgumentBuffer buffer, int ptrSize) throws UnsupportedTypeException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentLibrary.CharArrayConversion.putPointer((char[]) receiver, buffer, ptrSize);
            }

        }
    }
}
