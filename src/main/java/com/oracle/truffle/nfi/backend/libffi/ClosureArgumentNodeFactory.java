/*
 * Wraps a child ClosureArgumentNode and converts the value it yields, with
 * BufferClosureArgumentNode, ObjectClosureArgumentNode and StringClosureArgumentNode as the
 * parents. Each execute first evaluates the child, then checks the state_0_ bitmask for an active
 * specialization that matches the value. On a miss it invalidates compiled code and calls
 * executeAndSpecialize, which sets the matching bit and runs the conversion inherited from the
 * parent class. The buffer node also creates a NativeArgumentLibrary for its type under the node
 * lock. The object and string nodes keep separate bits for null and non-null values, and getCost
 * is derived from how many bits are set.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;

import java.util.concurrent.locks.Lock;

@GeneratedBy(ClosureArgumentNode.class)
@SuppressWarnings("javadoc")
final class ClosureArgumentNodeFactory {

    /**
     * Creates, per node, a NativeArgumentLibrary cached for that node's fixed type.
     */
    private static final LibraryFactory<NativeArgumentLibrary> NATIVE_ARGUMENT_LIBRARY_ = LibraryFactory.resolve(NativeArgumentLibrary.class);

    @GeneratedBy(ClosureArgumentNode.BufferClosureArgumentNode.class)
    static final class BufferClosureArgumentNodeGen extends ClosureArgumentNode.BufferClosureArgumentNode {

        /**
         * Bit 0b1 means doBuffer is active; volatile so that a reader who sees the bit also sees
         * the library stored just before it.
         */
        @CompilerDirectives.CompilationFinal private volatile int state_0_;
        /**
         * Written under the lock before the state bit is published, and never replaced once
         * doBuffer is active.
         */
        @Node.Child private NativeArgumentLibrary nativeArguments__cache;
        @Node.Child private ClosureArgumentNode argument_;

        private BufferClosureArgumentNodeGen(LibFFIType.CachedTypeInfo type, ClosureArgumentNode argument) {
            super(type);
            this.argument_ = argument;
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object argumentValue = this.argument_.execute(frameValue);
            // The Pointer test is still needed after the bit check, because the child may yield
            // any value.
            if ((state_0 & 0b1) != 0 /* is-active doBuffer(Pointer, NativeArgumentLibrary) */ && argumentValue instanceof NativeArgumentBuffer.Pointer) {
                NativeArgumentBuffer.Pointer argumentValue_ = (NativeArgumentBuffer.Pointer) argumentValue;
                // this.type is fixed at construction, so the single library created for it remains
                // valid for every later call.
                assert nativeArguments__cache.accepts(this.type);
                return doBuffer(argumentValue_, nativeArguments__cache);
            }
            // Reached on the first call or for any non-Pointer value; execution drops to the
            // interpreter before specializing.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argumentValue);
        }

        private Object executeAndSpecialize(Object argumentValue) {
            // The node lock serializes the library insertion and the state update against other
            // threads specializing the same node.
            Lock lock = getLock();
            boolean hasLock = true;
            lock.lock();
            try {
                int state_0 = state_0_;
                if (argumentValue instanceof NativeArgumentBuffer.Pointer) {
                    NativeArgumentBuffer.Pointer argumentValue_ = (NativeArgumentBuffer.Pointer) argumentValue;
                    nativeArguments__cache = super.insert((NATIVE_ARGUMENT_LIBRARY_.create(this.type)));
                    this.state_0_ = state_0 = state_0 | 0b1 /* add-active doBuffer(Pointer, NativeArgumentLibrary) */;
                    // Unlocking before doBuffer keeps the conversion outside the lock; clearing
                    // hasLock stops the finally block from unlocking a second time.
                    lock.unlock();
                    hasLock = false;
                    return doBuffer(argumentValue_, nativeArguments__cache);
                }
                // Any non-Pointer value, including null, ends here; state is left unchanged, so a
                // later Pointer can still activate doBuffer.
                throw new UnsupportedSpecializationException(this, new Node[] {this.argument_}, argumentValue);
            } finally {
                if (hasLock) {
                    lock.unlock();
                }
            }
        }

        @Override
        public NodeCost getCost() {
            int state_0 = this.state_0_;
            // Only bit 0b1 can ever be set, so any nonzero state counts as MONOMORPHIC.
            if (state_0 == 0b0) {
                return NodeCost.UNINITIALIZED;
            } else  {
                return NodeCost.MONOMORPHIC;
            }
        }

        public static ClosureArgumentNode.BufferClosureArgumentNode create(LibFFIType.CachedTypeInfo type, ClosureArgumentNode argument) {
            return new BufferClosureArgumentNodeGen(type, argument);
        }

    }
    @GeneratedBy(ClosureArgumentNode.ObjectClosureArgumentNode.class)
    static final class ObjectClosureArgumentNodeGen extends ClosureArgumentNode.ObjectClosureArgumentNode {

        /**
         * Bit 0b1 marks doNull and 0b10 marks doObject; unlike the buffer node, it is updated
         * without a lock and is not volatile.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        @Node.Child private ClosureArgumentNode argument_;

        private ObjectClosureArgumentNodeGen(ClosureArgumentNode argument) {
            this.argument_ = argument;
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object argumentValue = this.argument_.execute(frameValue);
            // A state of 0 skips both checks and goes straight to specialization.
            if (state_0 != 0 /* is-not Uninitialized */) {
                if ((state_0 & 0b1) != 0 /* is-active doNull(Object) */ && argumentValue == null) {
                    return doNull(argumentValue);
                }
                // With state 0b10 and a null value, the guard fails, so null reaches
                // executeAndSpecialize, which sets 0b11 and runs doNull rather than doObject.
                if ((state_0 & 0b10) != 0 /* is-active doObject(Object) */ && fallbackGuard_(state_0, argumentValue)) {
                    return doObject(argumentValue);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argumentValue);
        }

        private Object executeAndSpecialize(Object argumentValue) {
            int state_0 = state_0_;
            // Null always selects doNull and anything else doObject, so both bits can end up set.
            if (argumentValue == null) {
                this.state_0_ = state_0 = state_0 | 0b1 /* add-active doNull(Object) */;
                return doNull(argumentValue);
            }
            this.state_0_ = state_0 = state_0 | 0b10 /* add-active doObject(Object) */;
            return doObject(argumentValue);
        }

        @Override
        public NodeCost getCost() {
            int state_0 = this.state_0_;
            if (state_0 == 0b0) {
                return NodeCost.UNINITIALIZED;
            } else if ((state_0 & (state_0 - 1)) == 0) {
                return NodeCost.MONOMORPHIC;
            } else  {
                return NodeCost.POLYMORPHIC;
            }
        }

        /**
         * Returns false only for a null value while doNull is inactive; once doNull is active,
         * null has already been handled by the earlier check.
         */
        private static boolean fallbackGuard_(int state_0, Object argumentValue) {
            if ((state_0 & 0b1) == 0 /* is-not doNull(Object) */ && argumentValue == null) {
                return false;
            }
            return true;
        }

        public static ClosureArgumentNode.ObjectClosureArgumentNode create(ClosureArgumentNode argument) {
            return new ObjectClosureArgumentNodeGen(argument);
        }

    }
    @GeneratedBy(ClosureArgumentNode.StringClosureArgumentNode.class)
    static final class StringClosureArgumentNodeGen extends ClosureArgumentNode.StringClosureArgumentNode {

        /**
         * Same layout as the object node: 0b1 for doNull, 0b10 for doString.
         */
        @CompilerDirectives.CompilationFinal private int state_0_;
        @Node.Child private ClosureArgumentNode argument_;

        private StringClosureArgumentNodeGen(ClosureArgumentNode argument) {
            this.argument_ = argument;
        }

        @Override
        public Object execute(VirtualFrame frameValue) {
            int state_0 = state_0_;
            Object argumentValue = this.argument_.execute(frameValue);
            if (state_0 != 0 /* is-not Uninitialized */) {
                if ((state_0 & 0b1) != 0 /* is-active doNull(Object) */ && argumentValue == null) {
                    return doNull(argumentValue);
                }
                // The guard again routes a null to specialization while doNull is inactive, so
                // doString never gets null.
                if ((state_0 & 0b10) != 0 /* is-active doString(Object) */ && fallbackGuard_(state_0, argumentValue)) {
                    return doString(argumentValue);
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argumentValue);
        }

        private Object executeAndSpecialize(Object argumentValue) {
            int state_0 = state_0_;
            // Null activates doNull; every other value activates doString, whatever its type.
            if (argumentValue == null) {
                this.state_0_ = state_0 = state_0 | 0b1 /* add-active doNull(Object) */;
                return doNull(argumentValue);
            }
            this.state_0_ = state_0 = state_0 | 0b10 /* add-active doString(Object) */;
            return doString(argumentValue);
        }

        @Override
        public NodeCost getCost() {
            int state_0 = this.state_0_;
            if (state_0 == 0b0) {
                return NodeCost.UNINITIALIZED;
            } else if ((state_0 & (state_0 - 1)) == 0) {
                return NodeCost.MONOMORPHIC;
            } else  {
                return NodeCost.POLYMORPHIC;
            }
        }

        /**
         * Rejects only null, and only until doNull has been activated.
         */
        private static boolean fallbackGuard_(int state_0, Object argumentValue) {
            if ((state_0 & 0b1) == 0 /* is-not doNull(Object) */ && argumentValue == null) {
                return false;
            }
            return true;
        }

        /**
         * The child is evaluated on every execute before its value is converted.
         */
        public static ClosureArgumentNode.StringClosureArgumentNode create(ClosureArgumentNode argument) {
            return new StringClosureArgumentNodeGen(argument);
        }

    }

}
