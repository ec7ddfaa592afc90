/*
 * Makes double[] a receiver type of SerializeArgumentLibrary, forwarding putPointer to
 * SerializeArgumentLibrary.DoubleArrayConversion.putPointer. Loading the class registers one
 * export whose createCached and createUncached hand back a shared Cached or Uncached instance.
 * Either one accepts a receiver only by an instanceof double[] test and forwards the cast array
 * together with the buffer and pointer size. The uncached variant differs in marking its calls
 * TruffleBoundary and reporting MEGAMORPHIC cost.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(SerializeArgumentLibrary.DoubleArrayConversion.class)
@SuppressWarnings("javadoc")
final class DoubleArrayConversionGen {

    static {
        // Runs during class initialization, so double[] receivers get this export only once the
        // class is loaded.
        LibraryExport.register(SerializeArgumentLibrary.DoubleArrayConversion.class, new SerializeArgumentLibraryExports());
    }

    private DoubleArrayConversionGen(){}

    /**
     * Consulted only by the accepts assertions to confirm a double[] has no dynamic dispatch
     * target.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    @GeneratedBy(SerializeArgumentLibrary.DoubleArrayConversion.class)
    private static final class SerializeArgumentLibraryExports extends LibraryExport<SerializeArgumentLibrary> {

        /**
         * Stateless and never adopted, so one instance of each kind is reused for every receiver
         * and call site.
         */
        private static final Cached CACHE = new Cached();
        private static final Uncached UNCACHED = new Uncached();
        private SerializeArgumentLibraryExports(){
            // Binds this export to exactly the double[] receiver class.
            super(SerializeArgumentLibrary.class, double[].class, true, false, 0);
        }

        @Override
        protected SerializeArgumentLibrary createUncached(Object receiver) {
            // Assertion only; the returned instance does not depend on the receiver.
            assert receiver instanceof double[];
            return UNCACHED;
        }
    
        @Override
        protected SerializeArgumentLibrary createCached(Object receiver) {
            assert receiver instanceof double[];
            return CACHE;
        }
    
        @GeneratedBy(SerializeArgumentLibrary.DoubleArrayConversion.class)
        private static final class Cached extends SerializeArgumentLibrary {
            protected Cached(){}

        
            @Override
            public boolean isAdoptable() {
                // false keeps the shared CACHE from being inserted as a child of any node.
                return false;
            }
        
            @Override
            public boolean accepts(Object receiver) {
                // Receivers that are not double[] pass this check trivially; accepts then returns
                // false for them.
                assert !(receiver instanceof double[]) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null: 
                        "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof double[];
            }
            
            @Override
            public void putPointer(Object receiver, NativeArgumentBuffer buffer, int ptrSize) throws UnsupportedTypeException {
                // Checks the receiver before the unchecked cast; without assertions, a mismatch
                // throws ClassCastException at the cast.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentLibrary.DoubleArrayConversion.putPointer((double[]) receiver, buffer, ptrSize);
            }

        }

        @GeneratedBy(SerializeArgumentLibrary.DoubleArrayConversion.class)
        private static final class Uncached extends SerializeArgumentLibrary {
            protected Uncached(){}

        
            @Override
            public boolean isAdoptable() {
                return false;
            }
        
            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                // Same check as the cached variant, run behind a boundary so compiled code calls
                // it rather than inlining it.
                assert !(receiver instanceof double[]) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null: 
                        "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver instanceof double[];
            }
            @Override
            public NodeCost getCost() {
                // Constant, since this instance serves any accepted receiver without
                // specialization.
                return NodeCost.MEGAMORPHIC;
            }
            @Override
            @CompilerDirectives.TruffleBoundary
            public void putPointer(Object receiver, NativeArgumentBuffer buffer, int ptrSize) throws UnsupportedTypeException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                SerializeArgumentLibrary.DoubleArrayConversion.putPointer((double[]) receiver, buffer, ptrSize);
            }

        }
    }
}
