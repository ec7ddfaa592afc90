/*
 * Holds the specializing nodes used when native code calls back into a closure. CallClosureNodeGen
 * reads the receiver from a child node and calls doCall with an InteropLibrary suited to it.
 * BufferRetClosureRootNodeGen requires the return-buffer argument to be a
 * NativeArgumentBuffer.Pointer. UnboxStringNodeGen converts an argument through a
 * SerializeArgumentLibrary. The call and unbox nodes share one scheme: `state` bit 0 means a chain
 * of up to three per-receiver libraries is live, and bit 1 means the uncached library is used.
 * Execute tries these fast paths without locking; on a miss it deoptimizes and calls
 * executeAndSpecialize, which runs under the node lock.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.memory.MemoryFence;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.nfi.backend.libffi.LibFFIClosure.BufferRetClosureRootNode;
import com.oracle.truffle.nfi.backend.libffi.LibFFIClosure.CallClosureNode;
import com.oracle.truffle.nfi.backend.libffi.LibFFIClosure.UnboxStringNode;

import java.util.concurrent.locks.Lock;

// Checkstyle: stop

@GeneratedBy(LibFFIClosure.class)
final class LibFFIClosureFactory {

    /**
     * Shared factories that create the per-receiver cached libraries and supply the uncached
     * fallbacks for both cached nodes.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);
    private static final LibraryFactory<SerializeArgumentLibrary> SERIALIZE_ARGUMENT_LIBRARY = LibraryFactory.resolve(SerializeArgumentLibrary.class);

    @GeneratedBy(LibFFIClosure.CallClosureNode.class)
    static final class CallClosureNodeGen extends CallClosureNode {

        @Child private ClosureArgumentNode receiverNode;

        /**
         * Bit 0 is set while callCache holds entries, bit 1 once the node has switched to the
         * uncached library; 0 means no call has been specialized yet.
         */
        @CompilationFinal private volatile int state;
        /**
         * Bit 0 is set on the megamorphic switch and never cleared, so executeAndSpecialize stops
         * adding cache entries after that.
         */
        @CompilationFinal private volatile int exclude;
        /**
         * Head of a singly linked list of cached libraries, newest first, read without the lock by
         * execute.
         */
        @Child private CallData callCache;

        private CallClosureNodeGen(LibFFISignature.CachedSignatureInfo signature, ClosureArgumentNode receiver) {
            super(signature);
            this.receiverNode = receiver;
        }

        @Override
        @ExplodeLoop
        protected Object execute(VirtualFrame frameValue) {
            // State is read once into a local so the whole dispatch uses one consistent snapshot
            // even if another thread specializes meanwhile.
            int stateValue = state;
            Object receiverValue = this.receiverNode.execute(frameValue);
            if (stateValue != 0) {
                /* Fast-path is possible. */
                if ((stateValue & 0b1) != 0) {
                    // The chain holds at most three entries, which lets @ExplodeLoop unroll this
                    // walk in compiled code.
                    for (CallData cacheValue = this.callCache; cacheValue != null; cacheValue = cacheValue.next) {
                        if (cacheValue.interop.accepts(receiverValue)) {
                            return doCall(frameValue, receiverValue, cacheValue.interop);
                        }
                    }
                }
                if ((stateValue & 0b10) != 0) {
                    /* Contains megamorphic transition. */
                    EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
                    Node prev = encapsulating.set(this);
                    try {
                        return doCall(frameValue, receiverValue, INTEROP_LIBRARY.getUncached());
                    } finally {
                        encapsulating.set(prev);
                    }
                }
            }
            // No fast path matched (or none exists yet), so compiled code is invalidated before
            // the state is changed.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(frameValue, receiverValue);
        }

        /**
         * Under the lock, either reuses an entry that accepts the receiver, prepends a new one, or
         * performs the one-way switch to the uncached library.
         */
        private Object executeAndSpecialize(VirtualFrame frameValue, Object receiverValue) {
            Lock lock = getLock();
            boolean hasLock = true;
            lock.lock();
            try {
                int stateValue = this.state;
                int excludeValue = this.exclude;
                if (excludeValue == 0) {
                    CallData cache = this.callCache;
                    int count_ = 0;
                    // count_ ends as the number of entries checked without a match, which is the
                    // chain length when nothing accepts.
                    if ((stateValue & 0b1) != 0) {
                        while (cache != null) {
                            if (cache.interop.accepts(receiverValue)) {
                                break;
                            }
                            cache = cache.next;
                            count_++;
                        }
                    }
                    // A new entry is added only when none accepts and fewer than three exist. For
                    // example, with three entries all rejecting, count_ is 3 and control falls
                    // through to the megamorphic switch.
                    if (cache == null && count_ < 3) {
                        // The new entry links to the current head, so it is prepended, and insert
                        // adopts it as a child of this node.
                        cache = super.insert(new CallData(this.callCache));
                        cache.interop = cache.insertAccessor(INTEROP_LIBRARY.create(receiverValue));
                        // Orders the store of the interop field before publishing the new head, so
                        // a lock-free reader in execute never sees an entry with a null library.
                        MemoryFence.storeStore();
                        this.callCache = cache;
                        stateValue = this.state = stateValue | 0b1;
                    }
                    // The lock is released before the call so the closure body does not run while
                    // holding the node lock; hasLock stops the outer finally from unlocking twice.
                    if (cache != null) {
                        lock.unlock();
                        hasLock = false;
                        return doCall(frameValue, receiverValue, cache.interop);
                    }
                }
                InteropLibrary interopUncached_ = null;
                EncapsulatingNodeReference encapsulating_ = EncapsulatingNodeReference.getCurrent();
                Node prev_ = encapsulating_.set(this);
                try {
                    interopUncached_ = INTEROP_LIBRARY.getUncached();
                    // The megamorphic switch drops the cached chain, clears bit 0 and sets bit 1,
                    // so later execute calls take only the uncached path.
                    this.exclude = excludeValue = excludeValue | 0b1 /* mark megamorphic as excluded */;
                    this.callCache = null;
                    stateValue = stateValue & 0xfffffffe /* remove polymorphic flag */;
                    this.state = stateValue = stateValue | 0b10 /* mark as megamorphic */;
                    lock.unlock();
                    hasLock = false;
                    return doCall(frameValue, receiverValue, interopUncached_);
                } finally {
                    encapsulating_.set(prev_);
                }
            } finally {
                // Covers exceptions thrown before either return path released the lock.
                if (hasLock) {
                    lock.unlock();
                }
            }
        }

        @Override
        public NodeCost getCost() {
            int stateValue = this.state;
            if (stateValue == 0) {
                return NodeCost.UNINITIALIZED;
            } else if ((stateValue & stateValue - 1) == 0 /* is single active */) {
                CallData cacheValue = this.callCache;
                if (cacheValue == null || cacheValue.next == null) {
                    return NodeCost.MONOMORPHIC;
                }
            }
            return NodeCost.POLYMORPHIC;
        }

        public static CallClosureNode create(LibFFISignature.CachedSignatureInfo signature, ClosureArgumentNode receiver) {
            return new CallClosureNodeGen(signature, receiver);
        }

        @GeneratedBy(LibFFIClosure.CallClosureNode.class)
        private static final class CallData extends Node {

            @Child CallData next;
            @Child InteropLibrary interop;

            CallData(CallData next) {
                this.next = next;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

            @SuppressWarnings("unused")
            <T extends Node> T insertAccessor(T node) {
                return super.insert(node);
            }

        }
    }

    @GeneratedBy(LibFFIClosure.BufferRetClosureRootNode.class)
    static final class BufferRetClosureRootNodeGen extends BufferRetClosureRootNode {

        @Child private ClosureArgumentNode retBufferNode;

        /**
         * Bit 0 is set once a NativeArgumentBuffer.Pointer has been seen; no other specialization
         * exists.
         */
        @CompilationFinal private int state;

        private BufferRetClosureRootNodeGen(LibFFILanguage lang, LibFFISignature.CachedSignatureInfo signature,
                        ClosureArgumentNode receiver, ClosureArgumentNode retBuffer) {
            super(lang, signature, receiver);
            this.retBufferNode = retBuffer;
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int stateValue = this.state;
            Object retBufferNodeValue = this.retBufferNode.execute(frameValue);
            // Both the state bit and the instanceof test are needed, because state only says the
            // Pointer case was seen before, not that this value is one.
            if (stateValue != 0 /* is-active BufferRet(Pointer) */ &&
                            retBufferNodeValue instanceof NativeArgumentBuffer.Pointer) {
                NativeArgumentBuffer.Pointer retBufferValue = ((NativeArgumentBuffer.Pointer) retBufferNodeValue);
                return doBufferRet(frameValue, retBufferValue);
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(frameValue, retBufferNodeValue);
        }

        /**
         * No lock is taken because the only transition is setting a single bit. Any value that is
         * not a Pointer raises UnsupportedSpecializationException, naming retBufferNode as the
         * source.
         */
        private Object executeAndSpecialize(VirtualFrame frameValue, Object retBufferNodeValue) {
            int stateValue = this.state;
            if (retBufferNodeValue instanceof NativeArgumentBuffer.Pointer) {
                NativeArgumentBuffer.Pointer retBufferValue = ((NativeArgumentBuffer.Pointer) retBufferNodeValue);
                this.state = stateValue = stateValue | 0b1 /* add BufferRet(Pointer) */;
                return doBufferRet(frameValue, retBufferValue);
            }
            throw new UnsupportedSpecializationException(this, new Node[]{this.retBufferNode}, retBufferNodeValue);
        }

        @Override
        public NodeCost getCost() {
            int stateValue = this.state;
            if (stateValue == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                return NodeCost.MONOMORPHIC;
            }
        }

        public static BufferRetClosureRootNode create(LibFFILanguage lang, LibFFISignature.CachedSignatureInfo signature,
                        ClosureArgumentNode receiver, ClosureArgumentNode retBuffer) {
            return new BufferRetClosureRootNodeGen(lang, signature, receiver, retBuffer);
        }
    }

    @GeneratedBy(LibFFIClosure.UnboxStringNode.class)
    static final class UnboxStringNodeGen extends UnboxStringNode {

        /**
         * Same bit meanings as in CallClosureNodeGen: bit 0 means the cached chain, bit 1 means
         * uncached serialization.
         */
        @CompilationFinal private volatile int state;
        @CompilationFinal private volatile int exclude;
        /**
         * Newest-first list of at most three cached serialize libraries, read lock-free by
         * execute.
         */
        @Child private NativeStringData nativeStringCache;

        private UnboxStringNodeGen() {
        }

        @Override
        @ExplodeLoop
        protected Object execute(Object argValue) throws UnsupportedTypeException {
            int stateValue = this.state;
            if (stateValue != 0) {
                /* Fast-path is possible. */
                if ((stateValue & 0b1) != 0) {
                    for (NativeStringData cacheValue = this.nativeStringCache; cacheValue != null; cacheValue = cacheValue.next) {
                        if (cacheValue.serialize.accepts(argValue)) {
                            return nativeString(argValue, cacheValue.serialize);
                        }
                    }
                }
                // Once megamorphic, every call goes through the boundary method so the uncached
                // library is kept out of compiled code.
                if ((stateValue & 0b10) != 0) {
                    /* Contains megamorphic transition. */
                    return nativeString1Boundary(stateValue, argValue);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argValue);
        }

        @TruffleBoundary
        private Object nativeString1Boundary(int stateValue, Object argValue) throws UnsupportedTypeException {
            EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
            Node prev = encapsulating.set(this);
            try {
                // The uncached library is looked up for this specific argument value on each call.
                return nativeString(argValue, SERIALIZE_ARGUMENT_LIBRARY.getUncached(argValue));
            } finally {
                encapsulating.set(prev);
            }
        }

        /**
         * Same cache-or-switch logic as the call node: reuse an accepting entry, prepend one while
         * fewer than three exist, otherwise go uncached permanently.
         */
        private Object executeAndSpecialize(Object argValue) throws UnsupportedTypeException {
            Lock lock = getLock();
            boolean hasLock = true;
            lock.lock();
            try {
                int stateValue = this.state;
                int excludeValue = this.exclude;
                if (excludeValue == 0) {
                    NativeStringData cache = this.nativeStringCache;
                    int count_ = 0;
                    if ((stateValue & 0b1) != 0) {
                        while (cache != null) {
                            if (cache.serialize.accepts(argValue)) {
                                break;
                            }
                            cache = cache.next;
                            count_++;
                        }
                    }
                    if (cache == null && count_ < 3) {
                        cache = super.insert(new NativeStringData(this.nativeStringCache));
                        cache.serialize = cache.insertAccessor(SERIALIZE_ARGUMENT_LIBRARY.create(argValue));
                        // The serialize library must be visible before the new head is published
                        // to lock-free readers.
                        MemoryFence.storeStore();
                        this.nativeStringCache = cache;
                        stateValue = this.state = stateValue | 0b1;
                    }
                    if (cache != null) {
                        lock.unlock();
                        hasLock = false;
                        return nativeString(argValue, cache.serialize);
                    }
                }
                SerializeArgumentLibrary serializeUncached__ = null;
                EncapsulatingNodeReference encapsulating__ = EncapsulatingNodeReference.getCurrent();
                Node prev__ = encapsulating__.set(this);
                try {
                    serializeUncached__ = SERIALIZE_ARGUMENT_LIBRARY.getUncached(argValue);
                    // From here on no entries are added, the chain is dropped, and only bit 1
                    // remains set in state.
                    this.exclude = excludeValue = excludeValue | 0b1 /* mark megamorphic as excluded */;
                    this.nativeStringCache = null;
                    stateValue = stateValue & 0xfffffffe /* remove polymorphic flag */;
                    this.state = stateValue = stateValue | 0b10 /* mark as megamorphic */;
                    lock.unlock();
                    hasLock = false;
                    return nativeString(argValue, serializeUncached__);
                } finally {
                    encapsulating__.set(prev__);
                }
            } finally {
                if (hasLock) {
                    lock.unlock();
                }
            }
        }

        @Override
        public NodeCost getCost() {
            int stateValue = this.state;
            if (stateValue == 0) {
                return NodeCost.UNINITIALIZED;
            } else if ((stateValue & stateValue - 1) == 0 /* is single active */) {
                NativeStringData cacheValue = this.nativeStringCache;
                if (cacheValue == null || cacheValue.next == null) {
                    return NodeCost.MONOMORPHIC;
                }
            }
            return NodeCost.POLYMORPHIC;
        }

        public static UnboxStringNode create() {
            return new UnboxStringNodeGen();
        }

        @GeneratedBy(LibFFIClosure.UnboxStringNode.class)
        private static final class NativeStringData extends Node {

            @Child NativeStringData next;
            @Child SerializeArgumentLibrary serialize;

            NativeStringData(NativeStringData next) {
                this.next = next;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

            @SuppressWarnings("unused")
            <T extends Node> T insertAccessor(T node) {
                return super.insert(node);
            }

        }
    }
}
// Checkstyle: resume
