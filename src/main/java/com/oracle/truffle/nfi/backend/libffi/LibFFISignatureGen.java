/*
 * Supplies the NFIBackendSignatureLibrary messages createClosure and call for LibFFISignature
 * receivers, and registers them with the Truffle library system when the class is initialized.
 * There are two implementations. The cached one is a node that keeps bit flags in
 * specializationState (which cases are active) and excludeFlags (which cases are given up), plus
 * small linked caches of child nodes. Fast paths read the flags and cache heads without locking.
 * When nothing matches, a locked *AndSpecialize method adds an entry or widens to a more general
 * case, then unlocks before calling into LibFFISignature. The uncached implementation always takes
 * the generic paths behind a boundary.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.Assumption;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GenerateAOT;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.EagerExportProvider;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.memory.MemoryFence;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.Node.Child;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.RootNode;
import com.oracle.truffle.api.profiles.BranchProfile;
import com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureLibrary;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

@GeneratedBy(LibFFISignature.class)
public final class LibFFISignatureGen {

    private LibFFISignatureGen() {
    }

    /**
     * Used only by the accepts assertions, to check that a LibFFISignature receiver does not also
     * declare dynamic dispatch.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_FACTORY = LibraryFactory.resolve(DynamicDispatchLibrary.class);
    /**
     * Resolved once and shared: call uses it both for per-function cached InteropLibrary nodes and
     * for uncached lookups.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_FACTORY = LibraryFactory.resolve(InteropLibrary.class);

    /**
     * Empty on purpose: calling it forces class initialization, which runs the static block below.
     */
    private static void init() {
    }

    static {
        // Registration sits in the static initializer, so it happens exactly once, when the class
        // is first initialized, for example through init().
        LibraryExport.register(LibFFISignature.class, new NFIBackendSignatureLibraryExports());
    }

    /**
     * Lets the library system force registration early: ensureRegistered only needs to trigger
     * class initialization.
     */
    @GeneratedBy(LibFFISignature.class)
    public static final class NFIBackendSignatureLibraryEagerProvider implements EagerExportProvider {

        @Override
        public void ensureRegistered() {
            LibFFISignatureGen.init();
        }

        @Override
        public String getLibraryClassName() {
            // Must be the fully qualified name of the library class this provider registers
            // exports for.
            return "com.oracle.truffle.nfi.backend.spi.NFIBackendSignatureLibrary";
        }

    }

    @GeneratedBy(LibFFISignature.class)
    private static final class NFIBackendSignatureLibraryExports extends LibraryExport<NFIBackendSignatureLibrary> {

        private NFIBackendSignatureLibraryExports() {
            super(NFIBackendSignatureLibrary.class, LibFFISignature.class, false, true, 1);
        }

        @Override
        protected NFIBackendSignatureLibrary createUncached(Object receiver) {
            // Every receiver gets a fresh Uncached instance, which holds no state and does no
            // per-receiver specialization.
            assert receiver instanceof LibFFISignature;
            return new NFIBackendSignatureLibraryExports.Uncached();
        }

        @Override
        protected NFIBackendSignatureLibrary createCached(Object receiver) {
            // Besides a LibFFISignature, a LibraryExport object is also accepted as the receiver
            // when creating a cached instance.
            assert receiver instanceof LibFFISignature || receiver instanceof LibraryExport<?>;
            return new NFIBackendSignatureLibraryExports.Cached();
        }

        /**
         * Adoptable node implementation. It specializes createClosure and call separately, but
         * both share one specializationState word and one node lock.
         */
        @GeneratedBy(LibFFISignature.class)
        private static final class Cached extends NFIBackendSignatureLibrary implements GenerateAOT.Provider {

            /**
             * Bit 0b1 means prepared for AOT; 0b10, 0b100 and 0b1000 mark the createClosure cases
             * per-executable, per-signature and generic; 0b10000 and 0b100000 mark call with
             * cached and with uncached interop.
             */
            @CompilationFinal private volatile int specializationState;
            /**
             * 0b1 excludes per-executable closures, 0b10 per-signature closures, 0b100
             * cached-interop calls. Bits are only added, except that resetAOT clears them all.
             */
            @CompilationFinal private volatile int excludeFlags;
            /**
             * Each list holds its newest entry first and grows to at most three entries before the
             * next more general case takes over.
             */
            @Child private NFIBackendSignatureLibraryExports.Cached.CachedExecutableData cachedExecutableHead_;
            @Child private NFIBackendSignatureLibraryExports.Cached.CachedSignatureData cachedSignatureHead_;
            @Child private NFIBackendSignatureLibraryExports.Cached.CallCachedData callCacheHead_;

            /**
             * These two profiles and functionExecuteNode_ serve only the uncached-interop call
             * path. They are filled in by callAndSpecialize when that path is first chosen.
             */
            @CompilationFinal private BranchProfile toNativeProfile_;
            @CompilationFinal private BranchProfile errorProfile_;
            @Child private FunctionExecuteNode functionExecuteNode_;

            protected Cached() {
            }

            @Override
            public boolean accepts(Object receiver_) {
                assert !(receiver_ instanceof LibFFISignature) || LibFFISignatureGen.DYNAMIC_DISPATCH_LIBRARY_FACTORY.getUncached().dispatch(
                                receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // The receiver test is a plain instanceof, so any receiver that is not a
                // LibFFISignature is rejected.
                return receiver_ instanceof LibFFISignature;
            }

            @Override
            @ExplodeLoop
            public Object createClosure(Object receiver_, Object executable) {
                assert this.accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert getRootNode() != null : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                LibFFISignature receiverCasted_ = (LibFFISignature) receiver_;
                // The state is read once, so every check below works on the same snapshot even if
                // another thread specializes concurrently.
                int state = specializationState;
                // After prepareForAOT, the first interpreted call goes through specialization, and
                // resetAOT there wipes the AOT state. Compiled code keeps using the prepared
                // generic case.
                if (CompilerDirectives.inInterpreter() && (state & 0b1) != 0 /* is-prepared-for-aot */) {
                    return createClosureAndSpecialize(receiverCasted_, executable);
                }
                // 0b1110 is true if any createClosure case is active; if none is, control falls to
                // specialization.
                if ((state & 0b1110) != 0 /* is-active doCachedExecutable, doCachedSignature, createClosure */) {
                    if ((state & 0b10) != 0 /* is-active doCachedExecutable */) {
                        NFIBackendSignatureLibraryExports.Cached.CachedExecutableData s0_ = this.cachedExecutableHead_;
                        while (s0_ != null) {
                            // An entry whose single-context assumption was invalidated is
                            // unlinked, and specialization runs again to choose a replacement.
                            if (!Assumption.isValidAssumption(s0_.assumption_)) {
                                CompilerDirectives.transferToInterpreterAndInvalidate();
                                this.removeCachedExecutable(s0_);
                                return createClosureAndSpecialize(receiverCasted_, executable);
                            }
                            // A match needs reference identity on both the signature info and the
                            // executable object.
                            if (receiverCasted_.signatureInfo == s0_.cachedSignatureInfo_ && executable == s0_.cachedExecutable_) {
                                return LibFFISignature.CreateClosure.doCachedExecutable(receiverCasted_, executable, s0_.cachedSignatureInfo_, s0_.cachedExecutable_, this, s0_.cachedClosureInfo_);
                            }
                            s0_ = s0_.next_;
                        }
                    }
                    if ((state & 0b100) != 0 /* is-active doCachedSignature */) {
                        NFIBackendSignatureLibraryExports.Cached.CachedSignatureData s1_ = this.cachedSignatureHead_;
                        while (s1_ != null) {
                            // Only the signature info must match. The cached polymorphic closure
                            // info serves any executable with that signature.
                            if (receiverCasted_.signatureInfo == s1_.cachedSignatureInfo_) {
                                return LibFFISignature.CreateClosure.doCachedSignature(receiverCasted_, executable, s1_.cachedSignatureInfo_, this, s1_.cachedClosureInfo_);
                            }
                            s1_ = s1_.next_;
                        }
                    }
                    // The generic case matches everything, so it is tried last.
                    if ((state & 0b1000) != 0 /* is-active createClosure */) {
                        return LibFFISignature.CreateClosure.createClosure(receiverCasted_, executable, this);
                    }
                }
                // Either no case is active yet or no cache entry matched: deoptimize, then
                // specialize.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return createClosureAndSpecialize(receiverCasted_, executable);

            }

            /**
             * Tries the cases from most to least specific while holding the node lock.
             * Per-executable entries are added only while the single-context assumption holds, up
             * to three. After that, up to three per-signature entries follow, and the first of
             * them excludes the per-executable case for good. A fourth distinct signature excludes
             * both caches, and the generic case alone remains.
             */
            private LibFFIClosure createClosureAndSpecialize(LibFFISignature receiverCasted_, Object executable) {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    // Leaving AOT mode resets the state and exclude flags to zero, so the searches
                    // below start from an empty node.
                    if ((specializationState & 0b1) != 0 /* is-prepared-for-aot */) {
                        this.resetAOT();
                    }
                    int state = specializationState;
                    int exclude = this.excludeFlags;
                    if ((exclude & 0b1) == 0 /* is-not-exclude doCachedExecutable */) {
                        int executableCount = 0;
                        NFIBackendSignatureLibraryExports.Cached.CachedExecutableData s0_ = this.cachedExecutableHead_;
                        if ((state & 0b10) != 0 /* is-active doCachedExecutable */) {
                            while (s0_ != null) {
                                // An entry without an assumption counts as valid. Here an
                                // invalidated entry is simply skipped, not removed.
                                if (receiverCasted_.signatureInfo == s0_.cachedSignatureInfo_ && executable == s0_.cachedExecutable_ && (s0_.assumption_ == null || Assumption.isValidAssumption(s0_.assumption_))) {
                                    break;
                                }
                                s0_ = s0_.next_;
                                // Counts the entries scanned; the cap of three applies only when
                                // no entry matched.
                                executableCount++;
                            }
                        }
                        if (s0_ == null) {
                            // Per-executable caching depends on the single-context assumption. It
                            // is stored in the entry so the fast path can drop the entry once the
                            // assumption is invalidated.
                            Assumption assumption = LibFFILanguage.getSingleContextAssumption();
                            {
                                if (Assumption.isValidAssumption(assumption) && executableCount < 3) {
                                    s0_ = this.insert(new NFIBackendSignatureLibraryExports.Cached.CachedExecutableData(this.cachedExecutableHead_));
                                    s0_.cachedSignatureInfo_ = receiverCasted_.signatureInfo;
                                    s0_.cachedExecutable_ = executable;
                                    s0_.cachedClosureInfo_ = LibFFIClosure.MonomorphicClosureInfo.create(s0_.cachedSignatureInfo_,
                                                    s0_.cachedExecutable_);
                                    s0_.assumption_ = assumption;
                                    // Makes the entry's fields visible before the new head is
                                    // published, because fast paths read the head without the
                                    // lock.
                                    MemoryFence.storeStore();
                                    this.cachedExecutableHead_ = s0_;
                                    state |= 0b10 /* add-active doCachedExecutable */;
                                    specializationState = state;
                                }
                            }
                        }
                        if (s0_ != null) {
                            // The lock is released before the closure is created. Clearing hasLock
                            // stops the finally block from unlocking a second time.
                            lock.unlock();
                            hasLock = false;
                            return LibFFISignature.CreateClosure.doCachedExecutable(receiverCasted_, executable, s0_.cachedSignatureInfo_, s0_.cachedExecutable_, this, s0_.cachedClosureInfo_);
                        }
                    }
                    if ((exclude & 0b10) == 0 /* is-not-exclude doCachedSignature */) {
                        int signatureCount = 0;
                        NFIBackendSignatureLibraryExports.Cached.CachedSignatureData s1_ = this.cachedSignatureHead_;
                        if ((state & 0b100) != 0 /* is-active doCachedSignature */) {
                            while (s1_ != null) {
                                if (receiverCasted_.signatureInfo == s1_.cachedSignatureInfo_) {
                                    break;
                                }
                                s1_ = s1_.next_;
                                signatureCount++;
                            }
                        }
                        if (s1_ == null) {
                            // For example, with two signatures already cached, signatureCount is 2
                            // and a third is added; a fourth distinct signature finds count 3 and
                            // goes to the generic case.
                            if (signatureCount < 3) {
                                s1_ = this.insert(new NFIBackendSignatureLibraryExports.Cached.CachedSignatureData(this.cachedSignatureHead_));
                                s1_.cachedSignatureInfo_ = receiverCasted_.signatureInfo;
                                s1_.cachedClosureInfo_ = LibFFIClosure.PolymorphicClosureInfo.create(s1_.cachedSignatureInfo_);
                                MemoryFence.storeStore();
                                this.cachedSignatureHead_ = s1_;
                                // Once a per-signature entry exists, per-executable caching is
                                // given up: its list is dropped and its active bit cleared, so
                                // later lookups go straight to the signature cache.
                                this.excludeFlags = exclude = exclude | 0b1 /* add-exclude doCachedExecutable */;
                                this.cachedExecutableHead_ = null;
                                state = (state & 0xfffffffd /* remove-active doCachedExecutable */) | 0b100 /* add-active doCachedSignature */;
                                specializationState = state;
                            }
                        }
                        if (s1_ != null) {
                            lock.unlock();
                            hasLock = false;
                            return LibFFISignature.CreateClosure.doCachedSignature(receiverCasted_, executable, s1_.cachedSignatureInfo_, this, s1_.cachedClosureInfo_);
                        }
                    }
                    {
                        // Both caches are full or excluded: drop both lists and keep only the
                        // generic createClosure case.
                        this.excludeFlags = exclude = exclude | 0b11 /* add-exclude doCachedExecutable, doCachedSignature */;
                        this.cachedExecutableHead_ = null;
                        this.cachedSignatureHead_ = null;
                        state = (state & 0xfffffff9 /* remove-active doCachedExecutable, doCachedSignature */) | 0b1000 /* add-active createClosure */;
                        specializationState = state;
                    }

                    lock.unlock();
                    hasLock = false;
                    return LibFFISignature.CreateClosure.createClosure(receiverCasted_, executable, this);
                } finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            /**
             * Looks only at the createClosure bits. (x & (x - 1)) == 0 tests for a single set bit:
             * 0b0110 & 0b0101 is 0b0100, which is not zero, so two active cases report
             * POLYMORPHIC.
             */
            @Override
            public NodeCost getCost() {
                int state = specializationState;
                if ((state & 0b1110) == 0 /* is-not-active doCachedExecutable, doCachedSignature, createClosure */) {
                    return NodeCost.UNINITIALIZED;
                } else if ((state & 0b1110 & (state & 0b1110) - 1) == 0 /* is-single-active doCachedExecutable, doCachedSignature, createClosure */) {
                    NFIBackendSignatureLibraryExports.Cached.CachedExecutableData cachedExecutableHead__ = this.cachedExecutableHead_;
                    NFIBackendSignatureLibraryExports.Cached.CachedSignatureData cachedSignatureHead__ = this.cachedSignatureHead_;
                    // Monomorphic also requires each cache list to hold at most one entry.
                    if ((cachedExecutableHead__ == null || cachedExecutableHead__.next_ == null) && (cachedSignatureHead__ == null || cachedSignatureHead__.next_ == null)) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }

            /**
             * Unlinks the entry by identity under the lock. adoptChildren re-parents the relinked
             * successor to its new parent node. If the entry is no longer present, nothing is
             * unlinked.
             */
            void removeCachedExecutable(Object entry) {
                Lock lock = getLock();
                lock.lock();
                try {
                    NFIBackendSignatureLibraryExports.Cached.CachedExecutableData cur = this.cachedExecutableHead_;
                    NFIBackendSignatureLibraryExports.Cached.CachedExecutableData prev = null;
                    while (cur != null) {
                        if (cur == entry) {
                            if (prev == null) {
                                this.cachedExecutableHead_ = cur.next_;
                                adoptChildren();
                            } else {
                                prev.next_ = cur.next_;
                                prev.adoptChildren();
                            }
                            break;
                        }
                        prev = cur;
                        cur = cur.next_;
                    }
                    // With an empty per-executable list its active bit is cleared, so the fast
                    // path stops scanning it.
                    if (this.cachedExecutableHead_ == null) {
                        this.specializationState &= 0xfffffffd /* remove-active doCachedExecutable */;
                    }
                } finally {
                    lock.unlock();
                }
            }

            /**
             * Requires the lock when the node is adoptable, and returns at once if already
             * prepared. It fixes createClosure to the generic case and leaves the call bits
             * unchanged.
             */
            @Override
            public void prepareForAOT(TruffleLanguage<?> language, RootNode root) {
                assert !this.isAdoptable() || ((ReentrantLock) this.getLock()).isHeldByCurrentThread() : "During prepare AST lock must be held.";
                int state = specializationState;
                if ((state & 0b1) != 0) {
                    return;
                }
                this.excludeFlags |= 0b11;
                this.cachedExecutableHead_ = null;
                this.cachedSignatureHead_ = null;
                specializationState = (state & 0xfffffff9 /* remove-active doCachedExecutable, doCachedSignature */) | 0b1001 /* add-prepared-for-aot, add-active createClosure */;
            }

            /**
             * Does nothing unless the node is prepared for AOT. Otherwise it clears every active
             * bit, call bits included, and every exclude flag.
             */
            private void resetAOT() {
                int state = specializationState;
                if ((state & 0b1) == 0) {
                    return;
                }
                this.specializationState = 0;
                this.excludeFlags = 0;
            }

            @Override
            @ExplodeLoop
            public Object call(Object receiver_, Object function, Object... arguments) throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
                assert this.accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert getRootNode() != null : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                LibFFISignature receiverCasted_ = (LibFFISignature) receiver_;
                int state = specializationState;
                if (CompilerDirectives.inInterpreter() && (state & 0b1) != 0 /* is-prepared-for-aot */) {
                    return callAndSpecialize(receiverCasted_, function, arguments);
                }
                // 0b110000 is true if either call case is active.
                if ((state & 0b110000) != 0 /* is-active call() */) {
                    if ((state & 0b10000) != 0 /* is-active call with cached interop */) {
                        NFIBackendSignatureLibraryExports.Cached.CallCachedData s0_ = this.callCacheHead_;
                        while (s0_ != null) {
                            // Each entry's InteropLibrary accepts check decides whether the entry
                            // handles this function object.
                            if (s0_.interop_.accepts(function)) {
                                return LibFFISignature.call(receiverCasted_, function, arguments, s0_.interop_, s0_.toNativeProfile_,
                                                s0_.errorProfile_, s0_.functionExecuteNode_);
                            }
                            s0_ = s0_.next_;
                        }
                    }
                    if ((state & 0b100000) != 0 /* is-active call with uncached interop */) {
                        // With uncached interop active, any function object is handled through the
                        // boundary method.
                        return this.callBoundary(state, receiverCasted_, function, arguments);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return callAndSpecialize(receiverCasted_, function, arguments);

            }

            /**
             * Makes this node the encapsulating node for the duration of the uncached interop
             * call, and restores the previous one afterwards, even on exceptions. It reuses the
             * shared profiles and execute node stored on this node.
             */
            @TruffleBoundary
            private Object callBoundary(int state, LibFFISignature receiverCasted_, Object function, Object[] arguments)
                            throws ArityException, UnsupportedTypeException, UnsupportedMessageException {
                EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
                Node prev = encapsulating.set(this);
                try {
                    return LibFFISignature.call(receiverCasted_, function, arguments, LibFFISignatureGen.INTEROP_LIBRARY_FACTORY.getUncached(function), toNativeProfile_, errorProfile_, functionExecuteNode_);
                } finally {
                    encapsulating.set(prev);
                }
            }

            /**
             * Adds up to three cached-interop entries, one per function object whose
             * InteropLibrary accepts check fails on all existing entries. On the fourth such
             * object, cached interop is excluded and its list dropped. From then on, every call
             * uses uncached interop with one shared set of profiles and one execute node.
             */
            private Object callAndSpecialize(LibFFISignature receiverCasted_, Object function, Object[] arguments)
                            throws ArityException, UnsupportedTypeException {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    if ((specializationState & 0b1) != 0 /* is-prepared-for-aot */) {
                        this.resetAOT();
                    }
                    int state = specializationState;
                    int exclude = this.excludeFlags;
                    if ((exclude & 0b100) == 0 /* is-not-exclude call with cached interop */) {
                        int callCount = 0;
                        NFIBackendSignatureLibraryExports.Cached.CallCachedData s0_ = this.callCacheHead_;
                        if ((state & 0b10000) != 0 /* is-active call with cached interop */) {
                            while (s0_ != null) {
                                if (s0_.interop_.accepts(function)) {
                                    break;
                                }
                                s0_ = s0_.next_;
                                callCount++;
                            }
                        }
                        if (s0_ == null) {
                            if (callCount < 3) {
                                s0_ = this.insert(new NFIBackendSignatureLibraryExports.Cached.CallCachedData(this.callCacheHead_));
                                // insertAccessor adopts the new library node as a child of the
                                // entry, not of this node.
                                s0_.interop_ = s0_.insertAccessor((INTEROP_LIBRARY_FACTORY.create(function)));
                                s0_.toNativeProfile_ = BranchProfile.create();
                                s0_.errorProfile_ = BranchProfile.create();
                                s0_.functionExecuteNode_ = s0_.insertAccessor((FunctionExecuteNodeGen.create()));
                                // Publishes the fully built entry only after its fields are
                                // written, for the lock-free readers in call.
                                MemoryFence.storeStore();
                                this.callCacheHead_ = s0_;
                                specializationState = state = state | 0b10000 /* add-active call with cached interop */;
                            }
                        }
                        if (s0_ != null) {
                            lock.unlock();
                            hasLock = false;
                            return LibFFISignature.call(receiverCasted_, function, arguments, s0_.interop_, s0_.toNativeProfile_, s0_.errorProfile_, s0_.functionExecuteNode_);
                        }
                    }
                    {
                        InteropLibrary callInterop = null;
                        EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
                        Node prev = encapsulating.set(this);
                        try {
                            // The shared profiles and execute node are created once, here, when
                            // uncached interop first becomes active, and reused by callBoundary.
                            callInterop = (INTEROP_LIBRARY_FACTORY.getUncached(function));
                            toNativeProfile_ = BranchProfile.create();
                            errorProfile_ = BranchProfile.create();
                            functionExecuteNode_ = this.insert((FunctionExecuteNodeGen.create()));
                            this.excludeFlags = exclude = exclude | 0b100 /* add-exclude call with cached interop */;
                            this.callCacheHead_ = null;
                            specializationState = state = (state & 0xffffffef /* remove-active call with cached interop */) | 0b100000 /* add-active call with uncached interop */;
                            // The lock is dropped before the foreign call while the encapsulating
                            // node stays set until the inner finally.
                            lock.unlock();
                            hasLock = false;
                            return LibFFISignature.call(receiverCasted_, function, arguments, callInterop, toNativeProfile_, errorProfile_, functionExecuteNode_);
                        } finally {
                            encapsulating.set(prev);
                        }
                    }

                } finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            /**
             * One cache entry keyed by the identity of a signature info and an executable, holding
             * monomorphic closure info built for that pair.
             */
            @GeneratedBy(LibFFISignature.class)
            private static final class CachedExecutableData extends Node {

                @Child NFIBackendSignatureLibraryExports.Cached.CachedExecutableData next_;
                @CompilationFinal LibFFISignature.CachedSignatureInfo cachedSignatureInfo_;
                @CompilationFinal Object cachedExecutable_;
                @CompilationFinal LibFFIClosure.MonomorphicClosureInfo cachedClosureInfo_;
                /**
                 * The single-context assumption captured when the entry was created; the fast path
                 * removes the entry once it is invalid.
                 */
                @CompilationFinal Assumption assumption_;

                CachedExecutableData(NFIBackendSignatureLibraryExports.Cached.CachedExecutableData next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            /**
             * One cache entry keyed by signature info alone, holding polymorphic closure info that
             * serves any executable.
             */
            @GeneratedBy(LibFFISignature.class)
            private static final class CachedSignatureData extends Node {

                @Child NFIBackendSignatureLibraryExports.Cached.CachedSignatureData next_;
                @CompilationFinal LibFFISignature.CachedSignatureInfo cachedSignatureInfo_;
                @CompilationFinal LibFFIClosure.PolymorphicClosureInfo cachedClosureInfo_;

                CachedSignatureData(NFIBackendSignatureLibraryExports.Cached.CachedSignatureData next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }
            }

            /**
             * One cache entry per accepted function kind, with its own InteropLibrary, branch
             * profiles and execute node.
             */
            @GeneratedBy(LibFFISignature.class)
            private static final class CallCachedData extends Node {

                @Child NFIBackendSignatureLibraryExports.Cached.CallCachedData next_;
                @Child InteropLibrary interop_;
                @CompilationFinal BranchProfile toNativeProfile_;
                @CompilationFinal BranchProfile errorProfile_;
                @Child FunctionExecuteNode functionExecuteNode_;

                CallCachedData(NFIBackendSignatureLibraryExports.Cached.CallCachedData next_) {
                    this.next_ = next_;
                }

                @Override
                public NodeCost getCost() {
                    return NodeCost.NONE;
                }

                <T extends Node> T insertAccessor(T node) {
                    // Exposes the protected insert so the enclosing node can adopt children into
                    // this entry.
                    return super.insert(node);
                }
            }
        }

        /**
         * Not adoptable and reports MEGAMORPHIC cost. Each message runs behind a boundary and does
         * no specialization.
         */
        @GeneratedBy(LibFFISignature.class)
        private static final class Uncached extends NFIBackendSignatureLibrary {

            protected Uncached() {
            }

            @TruffleBoundary
            @Override
            public boolean accepts(Object receiver_) {
                assert !(receiver_ instanceof LibFFISignature) || LibFFISignatureGen.DYNAMIC_DISPATCH_LIBRARY_FACTORY.getUncached().dispatch(
                                receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof LibFFISignature;
            }

            @Override
            public boolean isAdoptable() {
                return false;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            @TruffleBoundary
            @Override
            public Object createClosure(Object receiver_, Object executable) {
                assert this.accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                LibFFISignature receiverCasted_ = (LibFFISignature) receiver_;
                // Always uses the generic closure case, with no per-signature or per-executable
                // caching.
                return LibFFISignature.CreateClosure.createClosure(receiverCasted_, executable, this);
            }

            @TruffleBoundary
            @Override
            public Object call(Object receiver_, Object function, Object... arguments) throws ArityException, UnsupportedTypeException {
                assert this.accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                LibFFISignature receiverCasted_ = (LibFFISignature) receiver_;
                // Uses uncached interop, uncached branch profiles and an uncached execute node for
                // every call.
                return LibFFISignature.call(receiverCasted_, function, arguments, INTEROP_LIBRARY_FACTORY.getUncached(function), BranchProfile.getUncached(), BranchProfile.getUncached(),
                                FunctionExecuteNodeGen.getUncached());
            }
        }
    }
}
