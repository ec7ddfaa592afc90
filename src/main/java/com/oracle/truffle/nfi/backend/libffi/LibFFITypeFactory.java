/*
 * Writes array-typed call arguments into a NativeArgumentBuffer, choosing one of several paths on
 * each call from a bitmask of active cases. SerializeHelperNodeGen sends host objects through a
 * HostObjectHelperNode and other values through up to three cached SerializeArgumentLibrary
 * entries. Once those are used up, it falls back to uncached library lookups.
 * CachedHostObjectHelperNodeGen does the same for the two array classes it is built for, plus an
 * "other" case. The fast paths read state_0_ without locking; when no active case fits,
 * executeAndSpecialize takes the node lock, adds or replaces cases, publishes the new state,
 * releases the lock and only then serializes.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.memory.MemoryFence;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.nfi.backend.spi.types.NativeSimpleType;

import java.util.concurrent.locks.Lock;

@GeneratedBy(LibFFIType.class)
final class LibFFITypeFactory {

    /**
     * Shared library factory: create(argument) builds a library instance specialized to that
     * receiver for use as a cached child, while getUncached(argument) returns one usable for any
     * receiver without specialization.
     */
    private static final LibraryFactory<SerializeArgumentLibrary> SERIALIZE_ARGUMENT_LIBRARY_ = LibraryFactory.resolve(SerializeArgumentLibrary.class);

    @GeneratedBy(LibFFIType.ArrayType.class)
    static final class ArrayTypeFactory {

        /**
         * Serializes one argument for an ArrayType; bit 0b1 is the host-object case, 0b10 the
         * interop cache, 0b100 the generic cache and 0b1000 the uncached generic case.
         */
        @GeneratedBy(LibFFIType.ArrayType.SerializeHelperNode.class)
        @SuppressWarnings({"unused", "hiding", "unchecked", "rawtypes", "static-method"})
        static final class SerializeHelperNodeGen extends LibFFIType.ArrayType.SerializeHelperNode {

            // The single instance handed out by getUncached; it is never adopted into a tree.
            private static final Uncached UNCACHED = new Uncached();

            // active specializations: 0b1 host object, 0b10 interop cache, 0b100 generic cache, 0b1000 uncached generic
            @CompilationFinal private volatile int state_0_;
            // Uses the same bit layout as state_0_ but marks cases that were replaced;
            // executeAndSpecialize never reinstalls an excluded case, so the node only moves
            // toward more general cases.
            @SuppressWarnings("unused") @CompilationFinal private volatile int exclude_;
            // Helper used by the host-object case; it is installed in executeAndSpecialize before
            // bit 0b1 is set.
            @Child private LibFFIType.ArrayType.HostObjectHelperNode hostObject_helper_;
            // Head of a linked list of at most three interop entries; new entries are prepended,
            // so the newest is tried first.
            @Child private InteropObjectData interopObject_cache;
            // Head of a linked list of at most three generic entries, each pairing a library with
            // its own host-object helper.
            @Child private SerializeHelperNodeGen.Generic0Data generic0_cache;
            // Helper for the uncached generic case, read by generic1Boundary after bit 0b1000 is
            // set.
            @Child private LibFFIType.ArrayType.HostObjectHelperNode generic1_helper_;

            private SerializeHelperNodeGen() {
            }

            @ExplodeLoop
            @Override
            void execute(LibFFIType.ArrayType arrayType, NativeArgumentBuffer buffer, Object argument) throws UnsupportedTypeException {
                // Reads the volatile state once, so every check in this call works from the same
                // snapshot.
                int state_0 = state_0_;
                if (state_0 != 0) {
                    // The state bit only says the case is installed; the host-object guard must
                    // still hold for this particular argument.
                    if ((state_0 & 0b1) != 0 && (isHostObject(argument))) {
                        try {
                            doHostObject(arrayType, buffer, argument, this.hostObject_helper_);
                            return;
                        } catch (LibFFIType.ArrayType.HostObjectHelperNode.WrongTypeException ex) {
                            CompilerDirectives.transferToInterpreterAndInvalidate();
                            Lock lock = getLock();
                            lock.lock();
                            try {
                                this.exclude_ = this.exclude_ | 0b1;
                                this.state_0_ = this.state_0_ & 0xfffffffe;
                            } finally {
                                lock.unlock();
                            }
                            executeAndSpecialize(arrayType, buffer, argument);
                            return;
                        }
                    }
                    if ((state_0 & 0b10) != 0) {
                        // Walks the interop list until an entry's library accepts the argument;
                        // the host-object test keeps host objects off this path even if a library
                        // would accept them.
                        for (InteropObjectData s1_ = this.interopObject_cache; s1_ != null; s1_ = s1_.next_) {
                            if (s1_.serialize_.accepts(argument) && (!(isHostObject(argument)))) {
                                doInteropObject(arrayType, buffer, argument, s1_.serialize_);
                                return;
                            }
                        }
                    }
                    if ((state_0 & 0b100) != 0) {
                        // Same list walk for the generic cache, which has no host-object
                        // restriction because its helper handles host arrays itself.
                        for (SerializeHelperNodeGen.Generic0Data s2_ = this.generic0_cache; s2_ != null; s2_ = s2_.next_) {
                            if (s2_.serialize_.accepts(argument)) {
                                doGeneric(arrayType, buffer, argument, s2_.serialize_, s2_.helper_);
                                return;
                            }
                        }
                    }
                    if ((state_0 & 0b1000) != 0) {
                        // The uncached case sits behind a boundary so the per-call uncached
                        // library lookup stays out of compiled code.
                        generic1Boundary(state_0, arrayType, buffer, argument);
                        return;
                    }
                }
                // Reached when the state is zero or no active case accepted the argument; compiled
                // code is dropped before changing the node's shape.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                executeAndSpecialize(arrayType, buffer, argument);
            }

            @TruffleBoundary
            private void generic1Boundary(int state_0, LibFFIType.ArrayType arrayType, NativeArgumentBuffer buffer, Object argument) throws UnsupportedTypeException {
                /* Pass head node. */
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                // Registers this node as the encapsulating node for the uncached library call; the
                // previous value is restored in finally even if serialization throws.
                Node prev_ = encapsulating_.set(this);
                try {
                    doGeneric(arrayType, buffer, argument, SERIALIZE_ARGUMENT_LIBRARY_.getUncached(argument), this.generic1_helper_);
                } finally {
                    encapsulating_.set(prev_);
                }
            }

            // Under the node lock, tries the cases from narrowest to widest: the host-object case
            // if it is not excluded and the argument is a host object, otherwise the interop
            // cache, then the generic cache, then the uncached generic case.
            private void executeAndSpecialize(LibFFIType.ArrayType arrayType, NativeArgumentBuffer buffer, Object argument) throws UnsupportedTypeException {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_0 = state_0_;
                    int exclude = exclude_;
                    // This branch skips the host-object case: either that case was excluded or the
                    // argument is not a host object. Only the remaining situation reaches the
                    // host-object install further down.
                    if ((exclude & 0b1) != 0 || !(isHostObject(argument))) {
                        if ((exclude & 0b10) == 0) {
                            int count1_ = 0;
                            InteropObjectData s1_ = this.interopObject_cache;
                            if ((state_0 & 0b10) != 0) {
                                // count1_ ends equal to the number of entries scanned, so with no
                                // match it holds the list length.
                                while (s1_ != null) {
                                    if (s1_.serialize_.accepts(argument) && (!(isHostObject(argument)))) {
                                        break;
                                    }
                                    s1_ = s1_.next_;
                                    count1_++;
                                }
                            }
                            // A new entry is added only while fewer than three exist; with three
                            // non-matching entries s1_ stays null and control moves on to the
                            // generic cache.
                            if (s1_ == null && !(isHostObject(argument))) {
                                if (count1_ < (3)) {
                                    // The new entry's next_ points at the current head, prepending
                                    // it to the list.
                                    s1_ = super.insert(new InteropObjectData(this.interopObject_cache));
                                    s1_.serialize_ = s1_.insertAccessor((SERIALIZE_ARGUMENT_LIBRARY_.create(argument)));
                                    // The fence makes the entry's library visible before the entry
                                    // is published as the list head, so lock-free readers in
                                    // execute never see an entry whose serialize_ is unset.
                                    MemoryFence.storeStore();
                                    this.interopObject_cache = s1_;
                                    state_0_ = state_0 = state_0 | 0b10;
                                }
                            }
                            if (s1_ != null) {
                                // Clearing hasLock keeps the outer finally from unlocking a second
                                // time; serialization runs with the lock released.
                                lock.unlock();
                                hasLock = false;
                                doInteropObject(arrayType, buffer, argument, s1_.serialize_);
                                return;
                            }
                        }
                        if ((exclude & 0b100) == 0) {
                            int count2_ = 0;
                            SerializeHelperNodeGen.Generic0Data s2_ = this.generic0_cache;
                            if ((state_0 & 0b100) != 0) {
                                while (s2_ != null) {
                                    if (s2_.serialize_.accepts(argument)) {
                                        break;
                                    }
                                    s2_ = s2_.next_;
                                    count2_++;
                                }
                            }
                            if (s2_ == null) {
                                // Same limit of three entries as the interop cache.
                                if (count2_ < (3)) {
                                    s2_ = super.insert(new SerializeHelperNodeGen.Generic0Data(this.generic0_cache));
                                    s2_.serialize_ = s2_.insertAccessor((SERIALIZE_ARGUMENT_LIBRARY_.create(argument)));
                                    s2_.helper_ = s2_.insertAccessor((LibFFIType.ArrayType.HostObjectHelperNode.create(arrayType)));
                                    MemoryFence.storeStore();
                                    this.generic0_cache = s2_;
                                    // Activating the generic cache replaces the host-object and
                                    // interop cases: both are excluded, the interop list is
                                    // dropped and their bits are cleared. For example, state 0b11
                                    // becomes 0b100.
                                    exclude |= 0b1 | 0b10;
                                    this.exclude_ = exclude;
                                    this.interopObject_cache = null;
                                    int newState = state_0 & 0xfffffffe;
                                    newState = newState & 0xfffffffd;
                                    newState = newState | 0b100;
                                    this.state_0_ = state_0 = newState;
                                }
                            }
                            if (s2_ != null) {
                                lock.unlock();
                                hasLock = false;
                                doGeneric(arrayType, buffer, argument, s2_.serialize_, s2_.helper_);
                                return;
                            }
                        }
                        // Reached when the generic cache holds three entries and none accepts the
                        // argument; every narrower case is then excluded and replaced by the
                        // uncached generic case, so for example 0b100 becomes 0b1000.
                        SerializeArgumentLibrary generic1_serialize__ = null;
                        /* Pass head node. */
                        EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                        Node prev_ = encapsulating_.set(this);
                        try {
                            generic1_serialize__ = (SERIALIZE_ARGUMENT_LIBRARY_.getUncached(argument));
                            // The helper is stored in a field so that later fast-path calls
                            // through generic1Boundary reuse it.
                            this.generic1_helper_ = super.insert((LibFFIType.ArrayType.HostObjectHelperNode.create(arrayType)));
                            exclude |= 0b1 | 0b10 | 0b100;
                            this.exclude_ = exclude;
                            this.interopObject_cache = null;
                            this.generic0_cache = null;
                            int newState = state_0 & 0xfffffffe;
                            newState = newState & 0xfffffffd;
                            newState = newState & 0xfffffffb;
                            newState = newState | 0b1000;
                            this.state_0_ = state_0 = newState;
                            lock.unlock();
                            hasLock = false;
                            doGeneric(arrayType, buffer, argument, generic1_serialize__, this.generic1_helper_);
                        } finally {
                            encapsulating_.set(prev_);
                        }
                        return;
                    }
                    // Reached only when the host-object case is not excluded and the argument is a
                    // host object. The helper is installed first, and then bit 0b1 is set.
                    this.hostObject_helper_ = super.insert((LibFFIType.ArrayType.HostObjectHelperNode.create(arrayType)));
                    state_0 = state_0 | 0b1;
                    this.state_0_ = state_0;
                    try {
                        lock.unlock();
                        hasLock = false;
                        doHostObject(arrayType, buffer, argument, this.hostObject_helper_);
                    } catch (LibFFIType.ArrayType.HostObjectHelperNode.WrongTypeException ex) {
                        CompilerDirectives.transferToInterpreterAndInvalidate();
                        lock.lock();
                        try {
                            this.exclude_ = this.exclude_ | 0b1;
                            this.state_0_ = this.state_0_ & 0xfffffffe;
                        } finally {
                            lock.unlock();
                        }
                        // The recursive call sees exclude bit 0b1 and therefore goes down the
                        // interop or generic path.
                        executeAndSpecialize(arrayType, buffer, argument);
                        return;
                    }
                } finally {
                    // Unlocks only if no branch has already released the lock, for example when an
                    // exception is thrown while the lock is still held.
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            // Zero state is uninitialized. Exactly one active bit, with no cache list longer than
            // one entry, is monomorphic; anything else is polymorphic. The test state0 & (state0 -
            // 1) clears the lowest set bit: 0b100 & 0b011 is 0, a single bit, while 0b110 & 0b101
            // is 0b100. State 0b10 with two interop entries is therefore polymorphic.
            public NodeCost getCost() {
                int state0 = this.state_0_;
                if (state0 == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if ((state0 & (state0 - 1)) == 0 /* is-single-active */) {
                        InteropObjectData s1_ = this.interopObject_cache;
                        SerializeHelperNodeGen.Generic0Data s2_ = this.generic0_cache;
                        if ((s1_ == null || s1_.next_ == null) && (s2_ == null || s2_.next_ == null)) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            // Returns a fresh node with no active cases; its first execute call goes straight to
            // executeAndSpecialize.
            public static LibFFIType.ArrayType.SerializeHelperNode create() {
                return new SerializeHelperNodeGen();
            }

            /** Uncached version of LibFFIType.ArrayType.SerializeHelperNode. */
            public static LibFFIType.ArrayType.SerializeHelperNode getUncached() {
                return UNCACHED;
            }

            // One interop-cache entry: a cached library plus a link to the older entry.
            // NodeCost.NONE keeps it out of cost reporting, and insertAccessor adopts children
            // under this entry rather than under the outer node.
            @GeneratedBy(LibFFIType.ArrayType.SerializeHelperNode.class)
            private static final class InteropObjectData extends Node {

                @Child InteropObjectData next_;
                @Child SerializeArgumentLibrary serialize_;

                InteropObjectData(InteropObjectData next_) {
                    this.next_ = next_;
                }

                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

                <T extends Node> T insertAccessor(T accessor) {
                    return super.insert(accessor);
                }

            }
            // One generic-cache entry; alongside its library it owns a HostObjectHelperNode
            // created for the ArrayType seen when the entry was added.
            @GeneratedBy(LibFFIType.ArrayType.SerializeHelperNode.class)
            private static final class Generic0Data extends Node {

                @Child SerializeHelperNodeGen.Generic0Data next_;
                @Child SerializeArgumentLibrary serialize_;
                @Child LibFFIType.ArrayType.HostObjectHelperNode helper_;

                Generic0Data(SerializeHelperNodeGen.Generic0Data next_) {
                    this.next_ = next_;
                }

                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

                <T extends Node> T insertAccessor(T accessor) {
                    return super.insert(accessor);
                }

            }
            // Handles every call through the generic path, using uncached library and helper
            // lookups behind a boundary. isAdoptable returns false so it is never inserted into a
            // tree, and it reports itself as megamorphic.
            @GeneratedBy(LibFFIType.ArrayType.SerializeHelperNode.class)
            private static final class Uncached extends LibFFIType.ArrayType.SerializeHelperNode {

                @TruffleBoundary
                @Override
                void execute(LibFFIType.ArrayType arrayType, NativeArgumentBuffer buffer, Object argument) throws UnsupportedTypeException {
                    doGeneric(arrayType, buffer, argument, SERIALIZE_ARGUMENT_LIBRARY_.getUncached(argument), LibFFIType.ArrayType.HostObjectHelperNode.getUncached(arrayType));
                }

                public NodeCost getCost() {
                    return NodeCost.MEGAMORPHIC;
                }

                public boolean isAdoptable() {
                    return false;
                }

            }
        }
        /**
         * Serializes host arrays whose class is exactly arrayClass1 or arrayClass2; 0b1 and 0b10
         * are the cached and uncached cases for the first class, 0b100 and 0b1000 the same for the
         * second, and 0b10000 the case for any other object.
         */
        @GeneratedBy(LibFFIType.ArrayType.CachedHostObjectHelperNode.class)
        @SuppressWarnings({"unused", "hiding", "unchecked", "rawtypes", "static-method"})
        static final class CachedHostObjectHelperNodeGen extends LibFFIType.ArrayType.CachedHostObjectHelperNode {

            // active specializations: 0b1/0b10 first array class (cached/uncached), 0b100/0b1000 second array class, 0b10000 other
            @CompilationFinal private volatile int state_0_;
            // Bit 0b1 excludes the cached case for arrayClass1 and bit 0b10 the cached case for
            // arrayClass2, once each has been replaced by its uncached form.
            @SuppressWarnings("unused") @CompilationFinal private volatile int exclude_;
            @Child private SerializeArgumentLibrary hostArray10_lib_;
            @Child private SerializeArgumentLibrary hostArray20_lib_;

            // Size and element type pass to the superclass; no case is active until the first
            // call.
            private CachedHostObjectHelperNodeGen(int size, NativeSimpleType elementType) {
                super(size, elementType);
            }

            // Lets the "other" case handle an object unless its class is arrayClass1 or
            // arrayClass2 and the uncached case for that class is not yet active. Such objects
            // must reach executeAndSpecialize so that their class gets a case of its own.
            private boolean fallbackGuard_(int state_0, NativeArgumentBuffer buffer, Object object) {
                if ((state_0 & 0b10) == 0
                    && arrayClass1 == object.getClass()) {
                    return false;
                }
                if ((state_0 & 0b1000) == 0
                    && arrayClass2 == object.getClass()) {
                    return false;
                }
                return true;
            }

            @Override
            void execute(NativeArgumentBuffer buffer, Object object) throws UnsupportedTypeException, LibFFIType.ArrayType.HostObjectHelperNode.WrongTypeException {
                int state_0 = state_0_;
                if (state_0 != 0) {
                    // Class matching uses getClass equality, so a subclass of an array class never
                    // matches these cases.
                    if ((state_0 & 0b1) != 0 && (this.hostArray10_lib_.accepts(object)) && arrayClass1 == object.getClass()) {
                        doHostArray1(buffer, object, this.hostArray10_lib_);
                        return;
                    }
                    if ((state_0 & 0b10) != 0 && arrayClass1 == object.getClass()) {
                        hostArray11Boundary(state_0, buffer, object);
                        return;
                    }
                    if ((state_0 & 0b100) != 0 && (this.hostArray20_lib_.accepts(object)) && arrayClass2 == object.getClass()) {
                        doHostArray2(buffer, object, this.hostArray20_lib_);
                        return;
                    }
                    if ((state_0 & 0b1000) != 0 && arrayClass2 == object.getClass()) {
                        hostArray21Boundary(state_0, buffer, object);
                        return;
                    }
                    if ((state_0 & 0b10000) != 0 && (fallbackGuard_(state_0, buffer, object))) {
                        doOther(buffer, object);
                        return;
                    }
                }
                // No active case fits: invalidate compiled code and add a case under the lock.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                executeAndSpecialize(buffer, object);
            }

            @TruffleBoundary
            private void hostArray11Boundary(int state_0, NativeArgumentBuffer buffer, Object object) throws UnsupportedTypeException, LibFFIType.ArrayType.HostObjectHelperNode.WrongTypeException {
                /* Pass head node. */
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    doHostArray1(buffer, object, SERIALIZE_ARGUMENT_LIBRARY_.getUncached(object));
                } finally {
                    encapsulating_.set(prev_);
                }
            }

            @TruffleBoundary
            private void hostArray21Boundary(int state_0, NativeArgumentBuffer buffer, Object object) throws UnsupportedTypeException, LibFFIType.ArrayType.HostObjectHelperNode.WrongTypeException {
                /* Pass head node. */
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    doHostArray2(buffer, object, SERIALIZE_ARGUMENT_LIBRARY_.getUncached(object));
                } finally {
                    encapsulating_.set(prev_);
                }
            }

            // Tries the cases in order: cached library for arrayClass1, uncached for arrayClass1,
            // cached for arrayClass2, uncached for arrayClass2, and finally the catch-all case.
            private void executeAndSpecialize(NativeArgumentBuffer buffer, Object object) throws UnsupportedTypeException {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_0 = state_0_;
                    int exclude = exclude_;
                    if ((exclude & 0b1) == 0) {
                        boolean HostArray10_duplicateFound_ = false;
                        // An installed cached library that already accepts the object is reused
                        // rather than replaced.
                        if ((state_0 & 0b1) != 0 && (this.hostArray10_lib_.accepts(object))
                                        && arrayClass1 == object.getClass()) {
                            HostArray10_duplicateFound_ = true;
                        }
                        // Only one cached library exists per class. If bit 0b1 is set but the
                        // library rejects the object, no new one is made and the uncached path
                        // below takes over.
                        if (!HostArray10_duplicateFound_ && arrayClass1 == object.getClass() && (state_0 & 0b1) == 0) {
                            this.hostArray10_lib_ = super.insert((SERIALIZE_ARGUMENT_LIBRARY_.create(object)));
                            state_0 = state_0 | 0b1;
                            this.state_0_ = state_0;
                            HostArray10_duplicateFound_ = true;
                        }
                        if (HostArray10_duplicateFound_) {
                            lock.unlock();
                            hasLock = false;
                            doHostArray1(buffer, object, this.hostArray10_lib_);
                            return;
                        }
                    }
                    SerializeArgumentLibrary hostArray11_lib__ = null;
                    EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                    Node prev_ = encapsulating_.set(this);
                    try {
                        // Moves arrayClass1 from cached to uncached: bit 0b1 is excluded and
                        // cleared and 0b10 set, so state 0b1 becomes 0b10.
                        if (arrayClass1 == object.getClass()) {
                            hostArray11_lib__ = (SERIALIZE_ARGUMENT_LIBRARY_.getUncached(object));
                            exclude |= 0b1;
                            this.exclude_ = exclude;
                            state_0 = state_0 & 0xfffffffe;
                            state_0 = state_0 | 0b10;
                            this.state_0_ = state_0;
                            lock.unlock();
                            hasLock = false;
                            doHostArray1(buffer, object, hostArray11_lib__);
                            return;
                        }
                    } finally {
                        encapsulating_.set(prev_);
                    }
                    if ((exclude & 0b10) == 0) {
                        boolean HostArray20_duplicateFound_ = false;
                        if ((state_0 & 0b100) != 0 && (this.hostArray20_lib_.accepts(object))
                                        && arrayClass2 == object.getClass()) {
                            HostArray20_duplicateFound_ = true;
                        }
                        // Same single-library rule as for arrayClass1, using bit 0b100.
                        if (!HostArray20_duplicateFound_ && arrayClass2 == object.getClass() && (state_0 & 0b100) == 0) {
                            this.hostArray20_lib_ = super.insert((SERIALIZE_ARGUMENT_LIBRARY_.create(object)));
                            state_0 = state_0 | 0b100;
                            this.state_0_ = state_0;
                            HostArray20_duplicateFound_ = true;
                        }
                        if (HostArray20_duplicateFound_) {
                            lock.unlock();
                            hasLock = false;
                            doHostArray2(buffer, object, this.hostArray20_lib_);
                            return;
                        }
                    }
                    SerializeArgumentLibrary hostArray21_lib__ = null;
                    EncapsulatingNodeReference encapsulating_1 = EncapsulatingNodeReference.getCurrent();
                    Node prev_1 = encapsulating_1.set(this);
                    try {
                        // Moves arrayClass2 from cached to uncached, so state 0b100 becomes
                        // 0b1000.
                        if (arrayClass2 == object.getClass()) {
                            hostArray21_lib__ = (SERIALIZE_ARGUMENT_LIBRARY_.getUncached(object));
                            exclude |= 0b10;
                            this.exclude_ = exclude;
                            state_0 = state_0 & 0xfffffffb;
                            state_0 = state_0 | 0b1000;
                            this.state_0_ = state_0;
                            lock.unlock();
                            hasLock = false;
                            doHostArray2(buffer, object, hostArray21_lib__);
                            return;
                        }
                    } finally {
                        encapsulating_1.set(prev_1);
                    }
                    // Any other class adds bit 0b10000 next to the existing bits without replacing
                    // them, so 0b1 becomes 0b10001.
                    state_0 = state_0 | 0b10000;
                    this.state_0_ = state_0;
                    lock.unlock();
                    hasLock = false;
                    doOther(buffer, object);
                } finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            // Exactly one active bit counts as monomorphic; the inner list names all five bits, so
            // any single one qualifies.
            public NodeCost getCost() {
                int state0 = this.state_0_;
                if (state0 == 0) {
                    return NodeCost.UNINITIALIZED;
                } else {
                    if ((state0 & (state0 - 1)) == 0 /* is-single-active */) {
                        if (state0 == 0b1 || state0 == 0b10 || state0 == 0b100 || state0 == 0b1000 || state0 == 0b10000) {
                            return NodeCost.MONOMORPHIC;
                        }
                    }
                    return NodeCost.POLYMORPHIC;
                }
            }

            // Builds a node with no active cases for one array size and element type.
            public static LibFFIType.ArrayType.CachedHostObjectHelperNode create(int size, NativeSimpleType elementType) {
                return new CachedHostObjectHelperNodeGen(size, elementType);
            }

        }
    }
}
