/*
 * Serializes guest values into a NativeArgumentBuffer as native call arguments of pointer, string,
 * integer and floating point kinds, by registering an export of SerializeArgumentLibrary that
 * hands every receiver to the DefaultConversion routines. The static block registers the export,
 * which then creates either an Uncached instance or a Cached node per receiver. The Uncached
 * instance looks up an uncached interop library and branch profile on each call and has no state
 * of its own. The Cached node records active specializations in state_0_ and ruled-out ones in
 * exclude_, runs the active ones on a fast path, and on a miss invalidates compiled code and
 * specializes under the node lock. Both accept a receiver only if its dynamic dispatch target
 * equals the one seen when they were created.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.profiles.BranchProfile;

import java.util.concurrent.locks.Lock;

@GeneratedBy(value=SerializeArgumentLibrary.DefaultConversion.class)
final class DefaultConversionGen {
    /**
     * Resolved once when the class is initialized and shared by both instance kinds; each instance
     * uses it to query the dispatch target of its receiver.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);
    /**
     * The Uncached instance asks this factory for the receiver's uncached interop library on every
     * call, while the Cached node creates one interop child from it at construction and keeps it.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    static {
        // Registration runs during class initialization, which binds DefaultConversion to the
        // export object below so that lookups of SerializeArgumentLibrary can find these
        // implementations.
        LibraryExport.register(SerializeArgumentLibrary.DefaultConversion.class, new SerializeArgumentLibraryExports());
    }

    /**
     * Never instantiated; the class only holds the shared factories and the registration.
     */
    private DefaultConversionGen() {
    }

    /**
     * Export object for SerializeArgumentLibrary whose receiver class is Object, so receivers of
     * any class can reach it; it produces both the uncached and the cached instance for a given
     * receiver.
     */
    @GeneratedBy(value=SerializeArgumentLibrary.DefaultConversion.class)
    private static final class SerializeArgumentLibraryExports
    extends LibraryExport<SerializeArgumentLibrary> {
        private SerializeArgumentLibraryExports() {
            super(SerializeArgumentLibrary.class, Object.class, true, false, 0);
        }

        @Override
        protected SerializeArgumentLibrary createUncached(Object receiver) {
            // A new Uncached instance is built per request; it holds only the dispatch library and
            // target of that receiver.
            return new Uncached(receiver);
        }

        @Override
        protected SerializeArgumentLibrary createCached(Object receiver) {
            // The Cached instance creates its interop and dispatch children from this receiver, so
            // it is bound to receivers its accepts check allows.
            return new Cached(receiver);
        }

        /**
         * Variant with no profiling state: pointers and strings always take the generic
         * conversion, and every operation fetches its interop library and branch profile at call
         * time, so one instance serves any receiver that has the same dispatch target.
         */
        @GeneratedBy(value=SerializeArgumentLibrary.DefaultConversion.class)
        private static final class Uncached
        extends SerializeArgumentLibrary {
            @Node.Child
            private DynamicDispatchLibrary dynamicDispatch;
            /**
             * Dispatch target of the receiver given at creation; accepts compares later receivers
             * against it.
             */
            private final Class<?> dynamicDispatchTarget;

            protected Uncached(Object receiver) {
                this.dynamicDispatch = DYNAMIC_DISPATCH_LIBRARY_.getUncached(receiver);
                // The dispatch library is uncached, so it can answer for any receiver, not only
                // this one.
                this.dynamicDispatchTarget = this.dynamicDispatch.dispatch(receiver);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                // Both conditions must hold; a receiver that the dispatch library rejects, or that
                // dispatches to a different class than the creation receiver, cannot use this
                // instance and needs another one.
                return this.dynamicDispatch.accepts(receiver) && this.dynamicDispatch.dispatch(receiver) == this.dynamicDispatchTarget;
            }

            @Override
            public boolean isAdoptable() {
                // Reporting false means this instance is not adopted into a node tree, which fits
                // its per-call lookups.
                return false;
            }

            @Override
            public NodeCost getCost() {
                // Reported as megamorphic because one instance handles every accepted receiver
                // without specializing.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putPointer(Object receiver_, NativeArgumentBuffer buffer, int argumentIndex) throws UnsupportedTypeException {
                assert (this.accepts(receiver_)) : "Invalid library usage. Library does not accept given receiver.";
                // No split into pointer and null cases here; putGeneric gets an uncached interop
                // library and an uncached profile for this receiver.
                DefaultConversion.PutPointer.putGeneric(receiver_, buffer, argumentIndex, INTEROP_LIBRARY_.getUncached(receiver_), BranchProfile.getUncached());
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putString(Object receiver_, NativeArgumentBuffer buffer, int argumentIndex) throws UnsupportedTypeException {
                assert (this.accepts(receiver_)) : "Invalid library usage. Library does not accept given receiver.";
                // As with pointers, strings go through putGeneric only, with a freshly fetched
                // uncached interop library.
                DefaultConversion.PutString.putGeneric(receiver_, buffer, argumentIndex, INTEROP_LIBRARY_.getUncached(receiver_), BranchProfile.getUncached());
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putByte(Object receiver_, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
                assert (this.accepts(receiver_)) : "Invalid library usage. Library does not accept given receiver.";
                // The primitive conversions take the branch profile before the interop library,
                // the reverse of the PutPointer and PutString argument order.
                DefaultConversion.putByte(receiver_, buffer, BranchProfile.getUncached(), INTEROP_LIBRARY_.getUncached(receiver_));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putUByte(Object receiver_, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
                assert (this.accepts(receiver_)) : "Invalid library usage. Library does not accept given receiver.";
                DefaultConversion.putUByte(receiver_, buffer, BranchProfile.getUncached(), INTEROP_LIBRARY_.getUncached(receiver_));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putShort(Object receiver_, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
                assert (this.accepts(receiver_)) : "Invalid library usage. Library does not accept given receiver.";
                DefaultConversion.putShort(receiver_, buffer, BranchProfile.getUncached(), INTEROP_LIBRARY_.getUncached(receiver_));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putUShort(Object receiver_, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
                assert (this.accepts(receiver_)) : "Invalid library usage. Library does not accept given receiver.";
                DefaultConversion.putUShort(receiver_, buffer, BranchProfile.getUncached(), INTEROP_LIBRARY_.getUncached(receiver_));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putInt(Object receiver_, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
                assert (this.accepts(receiver_)) : "Invalid library usage. Library does not accept given receiver.";
                DefaultConversion.putInt(receiver_, buffer, BranchProfile.getUncached(), INTEROP_LIBRARY_.getUncached(receiver_));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putUInt(Object receiver_, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
                assert (this.accepts(receiver_)) : "Invalid library usage. Library does not accept given receiver.";
                DefaultConversion.putUInt(receiver_, buffer, BranchProfile.getUncached(), INTEROP_LIBRARY_.getUncached(receiver_));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putLong(Object receiver_, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
                assert (this.accepts(receiver_)) : "Invalid library usage. Library does not accept given receiver.";
                DefaultConversion.putLong(receiver_, buffer, BranchProfile.getUncached(), INTEROP_LIBRARY_.getUncached(receiver_));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putULong(Object receiver_, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
                assert (this.accepts(receiver_)) : "Invalid library usage. Library does not accept given receiver.";
                // Unsigned 64-bit arguments use the same putLong conversion as signed ones.
                DefaultConversion.putLong(receiver_, buffer, BranchProfile.getUncached(), INTEROP_LIBRARY_.getUncached(receiver_));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putFloat(Object receiver_, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
                assert (this.accepts(receiver_)) : "Invalid library usage. Library does not accept given receiver.";
                // Floating point conversions follow the same pattern: uncached profile and interop
                // library fetched per call.
                DefaultConversion.putFloat(receiver_, buffer, BranchProfile.getUncached(), INTEROP_LIBRARY_.getUncached(receiver_));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putDouble(Object receiver_, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
                assert (this.accepts(receiver_)) : "Invalid library usage. Library does not accept given receiver.";
                DefaultConversion.putDouble(receiver_, buffer, BranchProfile.getUncached(), INTEROP_LIBRARY_.getUncached(receiver_));
            }
        }

        /**
         * Node variant that specializes per operation; fields marked CompilationFinal are read as
         * constants by compiled code and only change in the interpreter after invalidation and
         * under the node lock.
         */
        @GeneratedBy(value=SerializeArgumentLibrary.DefaultConversion.class)
        private static final class Cached
        extends SerializeArgumentLibrary {
            @Node.Child
            private InteropLibrary interop;
            @Node.Child
            private DynamicDispatchLibrary dynamicDispatch;
            /**
             * Fixed at construction, so a later receiver must dispatch to the same class to be
             * accepted.
             */
            private final Class<?> dynamicDispatchTarget;
            @CompilerDirectives.CompilationFinal
            private volatile int state_0_;
            @CompilerDirectives.CompilationFinal
            private volatile int exclude_;
            @CompilerDirectives.CompilationFinal
            private BranchProfile exception;

            protected Cached(Object receiver) {
                // insert adopts the child into this node's tree, which it needs as a cached
                // library.
                this.interop = super.insert(INTEROP_LIBRARY_.create(receiver));
                this.dynamicDispatch = this.insert(DYNAMIC_DISPATCH_LIBRARY_.create(receiver));
                // The target only needs to be computed once, so an uncached dispatch library is
                // enough here instead of the cached child.
                this.dynamicDispatchTarget = DYNAMIC_DISPATCH_LIBRARY_.getUncached(receiver).dispatch(receiver);
            }

            @Override
            public boolean accepts(Object receiver) {
                // The dispatch check comes first; a receiver that passes it can still be refused
                // by the interop child, which has its own accepts rule.
                if (!this.dynamicDispatch.accepts(receiver) || this.dynamicDispatch.dispatch(receiver) != this.dynamicDispatchTarget) {
                    return false;
                }
                if (!this.interop.accepts(receiver)) {
                    return false;
                }
                return true;
            }

            @Override
            public NodeCost getCost() {
                int state = this.state_0_;
                // Bits 0 to 14 (mask 0x7fff) are all the operations; with none active the node is
                // uninitialized. Bits 0 to 2 (mask 7) hold the putPointer specializations: 1 is
                // pointer, 2 is null, 4 is generic. Polymorphism is derived only from this group.
                // For example, state 3 gives 3 & 2 & 7 = 2, so it is polymorphic, while state 4
                // gives 4 & 3 & 7 = 0, so it is monomorphic.
                if ((state & 0x7fff) == 0) {
                    return NodeCost.UNINITIALIZED;
                }
                if ((state & state - 1 & 7) == 0) {
                    return NodeCost.MONOMORPHIC;
                }
                return NodeCost.POLYMORPHIC;
            }

            @Override
            public void putPointer(Object receiver_, NativeArgumentBuffer buffer, int argumentIndex) throws UnsupportedTypeException {
                // Assertions cover only the dispatch part of accepts and run only when assertions
                // are enabled.
                assert (this.dynamicDispatch.accepts(receiver_) && this.dynamicDispatch.dispatch(receiver_) == this.dynamicDispatchTarget) : "Invalid library usage. Library does not accept given receiver.";
                assert (this.getRootNode() != null) : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                // State is read once into a local so all guards below test one consistent
                // snapshot, even if another thread specializes in between.
                int state = this.state_0_;
                // If none of the three pointer bits is active the fast path is skipped and the
                // call specializes.
                if ((state & 7) != 0) {
                    // Cases are tried in fixed order: pointer, then null, then generic. The null
                    // guard also requires !isPointer, so a value that is both a pointer and null
                    // takes the pointer case.
                    if ((state & 1) != 0 && this.interop.isPointer(receiver_)) {
                        try {
                            DefaultConversion.PutPointer.putPointer(receiver_, buffer, argumentIndex, this.interop);
                            return;
                        }
                        catch (UnsupportedMessageException unsupportedMessageException) {
                            // The receiver claimed to be a pointer but conversion failed; compiled
                            // code is invalidated, the pointer case is ruled out for good under
                            // the lock, and specialization then serializes this same argument by
                            // another case.
                            CompilerDirectives.transferToInterpreterAndInvalidate();
                            Lock lock = this.getLock();
                            lock.lock();
                            try {
                                this.exclude_ |= 1;
                                // Clearing bit 1 together with setting exclude bit 1 keeps the
                                // rule that an excluded case is never active.
                                this.state_0_ &= ~1;
                            }
                            finally {
                                lock.unlock();
                            }
                            this.putPointerAndSpecialize(receiver_, buffer, argumentIndex);
                            return;
                        }
                    }
                    if ((state & 2) != 0 && !this.interop.isPointer(receiver_) && this.interop.isNull(receiver_)) {
                        DefaultConversion.PutPointer.putNull(receiver_, buffer, argumentIndex, this.interop);
                        return;
                    }
                    // Once generic is active it is the only pointer bit left, because specializing
                    // it clears bits 1 and 2 and excludes them.
                    if ((state & 4) != 0) {
                        DefaultConversion.PutPointer.putGeneric(receiver_, buffer, argumentIndex, this.interop, this.exception);
                        return;
                    }
                }
                // Nothing matched: compiled code is invalidated so the state change made next is
                // seen when the method is compiled again.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                this.putPointerAndSpecialize(receiver_, buffer, argumentIndex);
            }

            /**
             * Chooses, under the node lock, the first allowed case that fits the receiver, records
             * it in state_0_, then releases the lock before converting, so the conversion never
             * runs while holding it. Example: a receiver where isPointer is true but the pointer
             * read fails sets state 1, fails, gets exclude 1 and state 0, then recurses; the
             * pointer case is skipped, the null case fails because isPointer is true, and generic
             * leaves exclude 3 and state 4.
             */
            private void putPointerAndSpecialize(Object receiver_, NativeArgumentBuffer buffer, int argumentIndex) throws UnsupportedTypeException {
                InteropLibrary pointerInterop = null;
                InteropLibrary genericInterop = null;
                Lock lock = this.getLock();
                // Tells the finally block whether the lock is still held, since each branch
                // unlocks itself before converting and a second unlock must not happen.
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_ = this.state_0_;
                    int exclude = this.exclude_;
                    if ((exclude & 1) == 0 && (pointerInterop = this.interop).isPointer(receiver_)) {
                        // The bit is set before the conversion runs; if the conversion throws, the
                        // catch below removes it again.
                        this.state_0_ = state_ |= 1;
                        try {
                            lock.unlock();
                            hasLock = false;
                            DefaultConversion.PutPointer.putPointer(receiver_, buffer, argumentIndex, pointerInterop);
                            return;
                        }
                        catch (UnsupportedMessageException unsupportedMessageException) {
                            CompilerDirectives.transferToInterpreterAndInvalidate();
                            lock.lock();
                            try {
                                this.exclude_ |= 1;
                                this.state_0_ &= ~1;
                            }
                            finally {
                                lock.unlock();
                            }
                            // The recursion ends: exclude bit 1 is now set, so the next pass
                            // cannot reach this branch again.
                            this.putPointerAndSpecialize(receiver_, buffer, argumentIndex);
                            return;
                        }
                    }
                    // Null case: allowed unless excluded, and only for values the interop child
                    // does not report as pointers.
                    if ((exclude & 2) == 0 && !(pointerInterop = this.interop).isPointer(receiver_) && pointerInterop.isNull(receiver_)) {
                        this.state_0_ = state_ |= 2;
                        lock.unlock();
                        hasLock = false;
                        DefaultConversion.PutPointer.putNull(receiver_, buffer, argumentIndex, pointerInterop);
                        return;
                    }
                    genericInterop = this.interop;
                    // Reuses the profile if another operation already created it, so all generic
                    // and numeric cases share one instance.
                    this.exception = this.exception == null ? BranchProfile.create() : this.exception;
                    // Generic replaces both specific cases: with state 3 and exclude 0, the result
                    // is exclude 3 and state (3 & ~3) | 4 = 4.
                    this.exclude_ = exclude |= 3;
                    state_ &= 0xFFFFFFFC;
                    this.state_0_ = state_ |= 4;
                    lock.unlock();
                    hasLock = false;
                    // Runs after the lock is released; an UnsupportedTypeException from here
                    // reaches the caller with the new state already recorded.
                    DefaultConversion.PutPointer.putGeneric(receiver_, buffer, argumentIndex, genericInterop, this.exception);
                    return;
                }
                finally {
                    // Only true if the body left before any branch released the lock, such as when
                    // a guard query throws.
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public void putString(Object receiver_, NativeArgumentBuffer buffer, int argumentIndex) throws UnsupportedTypeException {
                assert (this.dynamicDispatch.accepts(receiver_) && this.dynamicDispatch.dispatch(receiver_) == this.dynamicDispatchTarget) : "Invalid library usage. Library does not accept given receiver.";
                assert (this.getRootNode() != null) : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                int state = this.state_0_;
                // Mask 0x38 covers the three string bits 8, 0x10 and 0x20; if none is set the call
                // specializes.
                if ((state & 0x38) != 0) {
                    // Same order as for pointers: string, then null, then generic, with the null
                    // guard excluding strings.
                    if ((state & 8) != 0 && this.interop.isString(receiver_)) {
                        try {
                            DefaultConversion.PutString.putString(receiver_, buffer, argumentIndex, this.interop);
                            return;
                        }
                        catch (UnsupportedMessageException unsupportedMessageException) {
                            // The receiver claimed to be a string but the conversion failed; the
                            // string case is excluded via bit 4 and its state bit 8 cleared before
                            // specializing again for this same argument.
                            CompilerDirectives.transferToInterpreterAndInvalidate();
                            Lock lock = this.getLock();
                            lock.lock();
                            try {
                                this.exclude_ |= 4;
                                this.state_0_ &= ~8;
                            }
                            finally {
                                lock.unlock();
                            }
                            this.putStringAndSpecialize(receiver_, buffer, argumentIndex);
                            return;
                        }
                    }
                    if ((state & 0x10) != 0 && !this.interop.isString(receiver_) && this.interop.isNull(receiver_)) {
                        DefaultConversion.PutString.putNull(receiver_, buffer, argumentIndex, this.interop);
                        return;
                    }
                    if ((state & 0x20) != 0) {
                        DefaultConversion.PutString.putGeneric(receiver_, buffer, argumentIndex, this.interop, this.exception);
                        return;
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                // Invalidates compiled code before the state changes in putStringAndSpecialize.
                this.putStringAndSpecialize(receiver_, buffer, argumentIndex);
            }

            /**
             * Same scheme as putPointerAndSpecialize with the string bits: exclude bit 4 guards
             * the string case, bit 8 the null case, and the lock is released before any conversion
             * runs.
             */
            private void putStringAndSpecialize(Object receiver_, NativeArgumentBuffer buffer, int argumentIndex) throws UnsupportedTypeException {
                InteropLibrary stringInterop = null;
                InteropLibrary genericInterop = null;
                Lock lock = this.getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_ = this.state_0_;
                    int exclude = this.exclude_;
                    if ((exclude & 4) == 0 && (stringInterop = this.interop).isString(receiver_)) {
                        // Recorded before converting; the catch clears it again if the conversion
                        // throws UnsupportedMessageException.
                        this.state_0_ = state_ |= 8;
                        try {
                            lock.unlock();
                            hasLock = false;
                            DefaultConversion.PutString.putString(receiver_, buffer, argumentIndex, stringInterop);
                            return;
                        }
                        catch (UnsupportedMessageException unsupportedMessageException) {
                            CompilerDirectives.transferToInterpreterAndInvalidate();
                            lock.lock();
                            try {
                                this.exclude_ |= 4;
                                this.state_0_ &= ~8;
                            }
                            finally {
                                lock.unlock();
                            }
                            // Terminates because exclude bit 4 is now set, so the string branch is
                            // skipped on this second pass.
                            this.putStringAndSpecialize(receiver_, buffer, argumentIndex);
                            return;
                        }
                    }
                    // Null string case, taken only for values the interop child does not report as
                    // strings.
                    if ((exclude & 8) == 0 && !(stringInterop = this.interop).isString(receiver_) && stringInterop.isNull(receiver_)) {
                        this.state_0_ = state_ |= 0x10;
                        lock.unlock();
                        hasLock = false;
                        DefaultConversion.PutString.putNull(receiver_, buffer, argumentIndex, stringInterop);
                        return;
                    }
                    genericInterop = this.interop;
                    this.exception = this.exception == null ? BranchProfile.create() : this.exception;
                    // Generic strings exclude both specific cases; 0xFFFFFFE7 clears bits 8 and
                    // 0x10, so state 0x18 becomes 0x20.
                    this.exclude_ = exclude |= 0xC;
                    state_ &= 0xFFFFFFE7;
                    this.state_0_ = state_ |= 0x20;
                    lock.unlock();
                    hasLock = false;
                    // Converts outside the lock with the shared exception profile.
                    DefaultConversion.PutString.putGeneric(receiver_, buffer, argumentIndex, genericInterop, this.exception);
                    return;
                }
                finally {
                    // Reached with the lock held only if the body left before a branch unlocked.
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public void putByte(Object receiver_, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
                assert (this.dynamicDispatch.accepts(receiver_) && this.dynamicDispatch.dispatch(receiver_) == this.dynamicDispatchTarget) : "Invalid library usage. Library does not accept given receiver.";
                assert (this.getRootNode() != null) : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                int state = this.state_0_;
                // Each numeric operation has one specialization with no guard, so a single bit
                // decides between fast path and first-time setup.
                if ((state & 0x40) != 0) {
                    DefaultConversion.putByte(receiver_, buffer, this.exception, this.interop);
                    return;
                }
                // First call: invalidate, then record the bit and ensure the shared profile exists
                // under the lock.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                Lock lock = this.getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_ = this.state_0_;
                    // Another operation may already have created the profile; it is kept rather
                    // than replaced.
                    this.exception = this.exception == null ? BranchProfile.create() : this.exception;
                    this.state_0_ = state_ |= 0x40;
                    // The lock is released before converting, so an UnsupportedTypeException from
                    // the conversion leaves the recorded state as it is.
                    lock.unlock();
                    hasLock = false;
                    DefaultConversion.putByte(receiver_, buffer, this.exception, this.interop);
                    return;
                }
                finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public void putUByte(Object receiver_, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
                assert (this.dynamicDispatch.accepts(receiver_) && this.dynamicDispatch.dispatch(receiver_) == this.dynamicDispatchTarget) : "Invalid library usage. Library does not accept given receiver.";
                assert (this.getRootNode() != null) : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                int state = this.state_0_;
                // Bit 0x80 is active after the first unsigned byte conversion and is never
                // cleared.
                if ((state & 0x80) != 0) {
                    DefaultConversion.putUByte(receiver_, buffer, this.exception, this.interop);
                    return;
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                Lock lock = this.getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_ = this.state_0_;
                    // Same lazy creation of the shared profile as in putByte.
                    this.exception = this.exception == null ? BranchProfile.create() : this.exception;
                    this.state_0_ = state_ |= 0x80;
                    lock.unlock();
                    hasLock = false;
                    DefaultConversion.putUByte(receiver_, buffer, this.exception, this.interop);
                    return;
                }
                finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public void putShort(Object receiver_, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
                assert (this.dynamicDispatch.accepts(receiver_) && this.dynamicDispatch.dispatch(receiver_) == this.dynamicDispatchTarget) : "Invalid library usage. Library does not accept given receiver.";
                assert (this.getRootNode() != null) : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                int state = this.state_0_;
                // Bit 0x100 marks putShort as specialized.
                if ((state & 0x100) != 0) {
                    DefaultConversion.putShort(receiver_, buffer, this.exception, this.interop);
                    return;
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                Lock lock = this.getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_ = this.state_0_;
                    // Profile created only if no other operation has done so yet.
                    this.exception = this.exception == null ? BranchProfile.create() : this.exception;
                    this.state_0_ = state_ |= 0x100;
                    lock.unlock();
                    hasLock = false;
                    DefaultConversion.putShort(receiver_, buffer, this.exception, this.interop);
                    return;
                }
                finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public void putUShort(Object receiver_, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
                assert (this.dynamicDispatch.accepts(receiver_) && this.dynamicDispatch.dispatch(receiver_) == this.dynamicDispatchTarget) : "Invalid library usage. Library does not accept given receiver.";
                assert (this.getRootNode() != null) : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                int state = this.state_0_;
                // Bit 0x200 marks putUShort as specialized.
                if ((state & 0x200) != 0) {
                    DefaultConversion.putUShort(receiver_, buffer, this.exception, this.interop);
                    return;
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                Lock lock = this.getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_ = this.state_0_;
                    // Shares the exception profile with every other specialized operation of this
                    // node.
                    this.exception = this.exception == null ? BranchProfile.create() : this.exception;
                    this.state_0_ = state_ |= 0x200;
                    lock.unlock();
                    hasLock = false;
                    DefaultConversion.putUShort(receiver_, buffer, this.exception, this.interop);
                    return;
                }
                finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public void putInt(Object receiver_, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
                assert (this.dynamicDispatch.accepts(receiver_) && this.dynamicDispatch.dispatch(receiver_) == this.dynamicDispatchTarget) : "Invalid library usage. Library does not accept given receiver.";
                assert (this.getRootNode() != null) : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                int state = this.state_0_;
                // Bit 0x400 marks putInt as specialized.
                if ((state & 0x400) != 0) {
                    DefaultConversion.putInt(receiver_, buffer, this.exception, this.interop);
                    return;
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                Lock lock = this.getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_ = this.state_0_;
                    // Created once, then reused by all later specializations.
                    this.exception = this.exception == null ? BranchProfile.create() : this.exception;
                    this.state_0_ = state_ |= 0x400;
                    lock.unlock();
                    hasLock = false;
                    DefaultConversion.putInt(receiver_, buffer, this.exception, this.interop);
                    return;
                }
                finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public void putUInt(Object receiver_, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
                assert (this.dynamicDispatch.accepts(receiver_) && this.dynamicDispatch.dispatch(receiver_) == this.dynamicDispatchTarget) : "Invalid library usage. Library does not accept given receiver.";
                assert (this.getRootNode() != null) : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                int state = this.state_0_;
                // Bit 0x800 marks putUInt as specialized.
                if ((state & 0x800) != 0) {
                    DefaultConversion.putUInt(receiver_, buffer, this.exception, this.interop);
                    return;
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                Lock lock = this.getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_ = this.state_0_;
                    // The lock makes the null check and the assignment of the profile happen
                    // together, so two threads cannot each create one.
                    this.exception = this.exception == null ? BranchProfile.create() : this.exception;
                    this.state_0_ = state_ |= 0x800;
                    lock.unlock();
                    hasLock = false;
                    DefaultConversion.putUInt(receiver_, buffer, this.exception, this.interop);
                    return;
                }
                finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public void putLong(Object receiver_, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
                assert (this.dynamicDispatch.accepts(receiver_) && this.dynamicDispatch.dispatch(receiver_) == this.dynamicDispatchTarget) : "Invalid library usage. Library does not accept given receiver.";
                assert (this.getRootNode() != null) : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                int state = this.state_0_;
                // Bit 0x1000 marks putLong, and putULong tests and sets the same bit.
                if ((state & 0x1000) != 0) {
                    DefaultConversion.putLong(receiver_, buffer, this.exception, this.interop);
                    return;
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                Lock lock = this.getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_ = this.state_0_;
                    // Created once and reused by later specializations.
                    this.exception = this.exception == null ? BranchProfile.create() : this.exception;
                    this.state_0_ = state_ |= 0x1000;
                    lock.unlock();
                    hasLock = false;
                    DefaultConversion.putLong(receiver_, buffer, this.exception, this.interop);
                    return;
                }
                finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public void putULong(Object receiver_, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
                assert (this.dynamicDispatch.accepts(receiver_) && this.dynamicDispatch.dispatch(receiver_) == this.dynamicDispatchTarget) : "Invalid library usage. Library does not accept given receiver.";
                assert (this.getRootNode() != null) : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                int state = this.state_0_;
                // Tests and sets 0x1000, the putLong bit, and calls putLong, so specializing
                // either of the two operations also activates the other's fast path.
                if ((state & 0x1000) != 0) {
                    DefaultConversion.putLong(receiver_, buffer, this.exception, this.interop);
                    return;
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                Lock lock = this.getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_ = this.state_0_;
                    // Same profile setup as in putLong.
                    this.exception = this.exception == null ? BranchProfile.create() : this.exception;
                    this.state_0_ = state_ |= 0x1000;
                    lock.unlock();
                    hasLock = false;
                    DefaultConversion.putLong(receiver_, buffer, this.exception, this.interop);
                    return;
                }
                finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public void putFloat(Object receiver_, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
                assert (this.dynamicDispatch.accepts(receiver_) && this.dynamicDispatch.dispatch(receiver_) == this.dynamicDispatchTarget) : "Invalid library usage. Library does not accept given receiver.";
                assert (this.getRootNode() != null) : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                int state = this.state_0_;
                // Bit 0x2000 marks putFloat as specialized.
                if ((state & 0x2000) != 0) {
                    DefaultConversion.putFloat(receiver_, buffer, this.exception, this.interop);
                    return;
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                Lock lock = this.getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_ = this.state_0_;
                    // Shared profile, created once.
                    this.exception = this.exception == null ? BranchProfile.create() : this.exception;
                    this.state_0_ = state_ |= 0x2000;
                    lock.unlock();
                    hasLock = false;
                    DefaultConversion.putFloat(receiver_, buffer, this.exception, this.interop);
                    return;
                }
                finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public void putDouble(Object receiver_, NativeArgumentBuffer buffer) throws UnsupportedTypeException {
                assert (this.dynamicDispatch.accepts(receiver_) && this.dynamicDispatch.dispatch(receiver_) == this.dynamicDispatchTarget) : "Invalid library usage. Library does not accept given receiver.";
                assert (this.getRootNode() != null) : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                int state = this.state_0_;
                // Bit 0x4000, the highest one counted in the mask 0x7fff that getCost uses.
                if ((state & 0x4000) != 0) {
                    DefaultConversion.putDouble(receiver_, buffer, this.exception, this.interop);
                    return;
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                Lock lock = this.getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_ = this.state_0_;
                    // Created only if no earlier specialization of this node already made it.
                    this.exception = this.exception == null ? BranchProfile.create() : this.exception;
                    this.state_0_ = state_ |= 0x4000;
                    lock.unlock();
                    hasLock = false;
                    // Converts after the lock is released, so exceptions from the conversion reach
                    // the caller with the new state kept.
                    DefaultConversion.putDouble(receiver_, buffer, this.exception, this.interop);
                    return;
                }
                finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }
        }
    }

}
