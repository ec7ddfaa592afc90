/*
 * Exports the argument-serialization library for boxed Character receivers, with a cached and an
 * uncached implementation of the ten put operations, putByte through putDouble. Each operation
 * casts the receiver to Character and passes it, the NativeArgumentBuffer and a second
 * SerializeArgumentLibrary instance to the matching static method of
 * SerializeArgumentLibrary.CharConversion. That second library is built for the value returned by
 * CharConversion.zero(). The cached variant creates it on the first call of each operation, under
 * the node lock, adopts it as a child and sets one bit of a volatile state word, so later calls
 * take a fast path. The uncached variant looks the library up again on every call and runs behind
 * a Truffle boundary.
 */
package com.oracle.truffle.nfi.backend.libffi;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.NodeCost;

import java.util.concurrent.locks.Lock;

@GeneratedBy(SerializeArgumentLibrary.CharConversion.class)
final class CharConversionGen {

    private CharConversionGen() {
    }

    /**
     * Used only inside the accepts assertions, to check that a Character receiver reports no
     * dynamic dispatch target.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);
    /**
     * Factory for the delegate library. Cached specializations call create and adopt the result;
     * uncached operations call getUncached on every invocation.
     */
    private static final LibraryFactory<SerializeArgumentLibrary> SERIALIZE_ARGUMENT_LIBRARY_ = LibraryFactory.resolve(SerializeArgumentLibrary.class);

    static {
        // Runs when this class is initialized. It binds the export to the Character receiver
        // class, so a SerializeArgumentLibrary requested for a Character resolves to the Cached or
        // Uncached implementation below.
        LibraryExport.register(SerializeArgumentLibrary.CharConversion.class, new SerializeArgumentLibraryExports());
    }

    @GeneratedBy(SerializeArgumentLibrary.CharConversion.class)
    private static final class SerializeArgumentLibraryExports extends LibraryExport<SerializeArgumentLibrary> {

        private SerializeArgumentLibraryExports() {
            super(SerializeArgumentLibrary.class, Character.class, true, false, 0);
        }

        @Override
        protected SerializeArgumentLibrary createUncached(Object receiverValue) {
            // The receiver is checked only by assertion. Uncached keeps no fields, so the result
            // does not depend on which Character was passed.
            assert receiverValue instanceof Character;
            return new Uncached();
        }

        @Override
        protected SerializeArgumentLibrary createCached(Object receiverValue) {
            // Each call returns a fresh node with state 0, meaning no operation is active. Its ten
            // children stay null until each operation is first used.
            assert receiverValue instanceof Character;
            return new Cached();
        }

        @GeneratedBy(SerializeArgumentLibrary.CharConversion.class)
        private static final class Cached extends SerializeArgumentLibrary {

            /**
             * Bit mask of active operations, one bit per put method: putByte 1, putUByte 2,
             * putShort 4, and so on up to putDouble 512. Bits are only ever added, never cleared.
             * Volatile, so the lock-free fast path sees bits written under the lock.
             * CompilationFinal lets compiled code fold it as a constant, which is why every change
             * is preceded by transferToInterpreterAndInvalidate.
             */
            @CompilerDirectives.CompilationFinal private volatile int state_0_;
            /**
             * One delegate library per operation. Each is null until its bit in state_0_ is set,
             * and each is adopted through insert so it becomes part of this node's tree.
             */
            @Child private SerializeArgumentLibrary putByteNode__putByte_serialize_;
            @Child private SerializeArgumentLibrary putUByteNode__putUByte_serialize_;
            @Child private SerializeArgumentLibrary putShortNode__putShort_serialize_;
            @Child private SerializeArgumentLibrary putUShortNode__putUShort_serialize_;
            @Child private SerializeArgumentLibrary putIntNode__putInt_serialize_;
            @Child private SerializeArgumentLibrary putUIntNode__putUInt_serialize_;
            @Child private SerializeArgumentLibrary putLongNode__putLong_serialize_;
            @Child private SerializeArgumentLibrary putULongNode__putULong_serialize_;
            @Child private SerializeArgumentLibrary putFloatNode__putFloat_serialize_;
            @Child private SerializeArgumentLibrary putDoubleNode__putDouble_serialize_;

            protected Cached(
            ) {
            }

            @Override
            public boolean accepts(Object receiver_) {
                // The returned value is a plain type check, so null and other boxed types such as
                // Integer are rejected. The assertion can only fail for a Character that
                // DynamicDispatchLibrary reports as dispatching elsewhere.
                assert !(receiver_ instanceof Character) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof Character;
            }

            @Override
            public void putByte(Object receiver_, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                // With assertions disabled neither check runs, and a receiver that is not a
                // Character fails at the cast below with ClassCastException.
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert getRootNode() != null : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                Character receiverValue = (Character) receiver_;
                // Both branches return, so the loop body runs at most once per call.
                while (true) {
                    int state_0 = state_0_;
                    // Bit 0 set guarantees that the putByte child has already been created and
                    // inserted, so it can be used without locking.
                    if ((state_0 & 0b1) != 0 /* is-active putByte(Character, NativeArgumentBuffer, SerializeArgumentLibrary) */) {
                        // Checks that the cached child still accepts the zero() value it was
                        // created for.
                        assert putByteNode__putByte_serialize_.accepts(SerializeArgumentLibrary.CharConversion.zero());
                        SerializeArgumentLibrary.CharConversion.putByte(receiverValue, arg0Value, putByteNode__putByte_serialize_);
                        return;
                    }
                    // Slow path on the first putByte call. Compiled code that assumed bit 0 clear
                    // is invalidated, then specialization and the actual conversion run in the
                    // interpreter.
                    CompilerDirectives.transferToInterpreterAndInvalidate();
                    putByteNode_AndSpecialize(receiverValue, arg0Value);
                    return;
                }
            }

            @SuppressWarnings("unused")
            private void putByteNode_AndSpecialize(Character receiverValue, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                // The node lock serializes concurrent specialization on this instance, so the
                // read-modify-write of state_0_ does not lose bits set by another operation.
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_0 = state_0_;
                    // The child is stored before the bit is set. Setting the bit first would let a
                    // racing fast-path reader call a null child.
                    this.putByteNode__putByte_serialize_ = super.insert(SERIALIZE_ARGUMENT_LIBRARY_.create(SerializeArgumentLibrary.CharConversion.zero()));
                    state_0 = state_0 | 0b1 /* add-active putByte(Character, NativeArgumentBuffer, SerializeArgumentLibrary) */;
                    // This volatile write comes after the child store, so any thread that reads
                    // bit 0 as set also sees the child. Example: from 0 the state becomes 1; if
                    // putInt was already active (16), it becomes 17.
                    state_0_ = state_0;
                    // The lock is released before the delegate call, so the conversion and any
                    // UnsupportedTypeException it throws happen outside the lock.
                    lock.unlock();
                    hasLock = false;
                    SerializeArgumentLibrary.CharConversion.putByte(receiverValue, arg0Value, putByteNode__putByte_serialize_);
                    return;
                } finally {
                    // True only when create or insert threw before the explicit unlock. This guard
                    // prevents a second unlock on the normal path.
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public void putUByte(Object receiver_, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert getRootNode() != null : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                Character receiverValue = (Character) receiver_;
                while (true) {
                    int state_0 = state_0_;
                    // Bit 1 (value 2) marks putUByte as specialized. It is tested independently of
                    // every other operation's bit.
                    if ((state_0 & 0b10) != 0 /* is-active putUByte(Character, NativeArgumentBuffer, SerializeArgumentLibrary) */) {
                        assert putUByteNode__putUByte_serialize_.accepts(SerializeArgumentLibrary.CharConversion.zero());
                        SerializeArgumentLibrary.CharConversion.putUByte(receiverValue, arg0Value, putUByteNode__putUByte_serialize_);
                        return;
                    }
                    // Only the first putUByte call reaches this point. Later calls stay on the
                    // fast path because bits are never cleared.
                    CompilerDirectives.transferToInterpreterAndInvalidate();
                    putUByteNode_AndSpecialize(receiverValue, arg0Value);
                    return;
                }
            }

            @SuppressWarnings("unused")
            private void putUByteNode_AndSpecialize(Character receiverValue, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_0 = state_0_;
                    this.putUByteNode__putUByte_serialize_ = super.insert(SERIALIZE_ARGUMENT_LIBRARY_.create(SerializeArgumentLibrary.CharConversion.zero()));
                    state_0 = state_0 | 0b10 /* add-active putUByte(Character, NativeArgumentBuffer, SerializeArgumentLibrary) */;
                    // Example: with only putByte active (1), OR-ing 2 gives 3; the putByte bit is
                    // preserved because the read happens under the lock.
                    state_0_ = state_0;
                    lock.unlock();
                    hasLock = false;
                    // Runs after unlocking. An exception here leaves the specialization in place,
                    // so the next call uses the fast path.
                    SerializeArgumentLibrary.CharConversion.putUByte(receiverValue, arg0Value, putUByteNode__putUByte_serialize_);
                    return;
                } finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public void putShort(Object receiver_, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert getRootNode() != null : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                Character receiverValue = (Character) receiver_;
                while (true) {
                    int state_0 = state_0_;
                    // Bit 2 (value 4) marks putShort as specialized.
                    if ((state_0 & 0b100) != 0 /* is-active putShort(Character, NativeArgumentBuffer, SerializeArgumentLibrary) */) {
                        assert putShortNode__putShort_serialize_.accepts(SerializeArgumentLibrary.CharConversion.zero());
                        SerializeArgumentLibrary.CharConversion.putShort(receiverValue, arg0Value, putShortNode__putShort_serialize_);
                        return;
                    }
                    CompilerDirectives.transferToInterpreterAndInvalidate();
                    putShortNode_AndSpecialize(receiverValue, arg0Value);
                    return;
                }
            }

            @SuppressWarnings("unused")
            private void putShortNode_AndSpecialize(Character receiverValue, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_0 = state_0_;
                    this.putShortNode__putShort_serialize_ = super.insert(SERIALIZE_ARGUMENT_LIBRARY_.create(SerializeArgumentLibrary.CharConversion.zero()));
                    // Example: from state 3 (putByte and putUByte active), OR-ing 4 gives 7.
                    state_0 = state_0 | 0b100 /* add-active putShort(Character, NativeArgumentBuffer, SerializeArgumentLibrary) */;
                    state_0_ = state_0;
                    lock.unlock();
                    hasLock = false;
                    SerializeArgumentLibrary.CharConversion.putShort(receiverValue, arg0Value, putShortNode__putShort_serialize_);
                    return;
                } finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public void putUShort(Object receiver_, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert getRootNode() != null : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                Character receiverValue = (Character) receiver_;
                while (true) {
                    int state_0 = state_0_;
                    // Bit 3 (value 8) marks putUShort as specialized.
                    if ((state_0 & 0b1000) != 0 /* is-active putUShort(Character, NativeArgumentBuffer, SerializeArgumentLibrary) */) {
                        assert putUShortNode__putUShort_serialize_.accepts(SerializeArgumentLibrary.CharConversion.zero());
                        SerializeArgumentLibrary.CharConversion.putUShort(receiverValue, arg0Value, putUShortNode__putUShort_serialize_);
                        return;
                    }
                    CompilerDirectives.transferToInterpreterAndInvalidate();
                    putUShortNode_AndSpecialize(receiverValue, arg0Value);
                    return;
                }
            }

            @SuppressWarnings("unused")
            private void putUShortNode_AndSpecialize(Character receiverValue, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_0 = state_0_;
                    this.putUShortNode__putUShort_serialize_ = super.insert(SERIALIZE_ARGUMENT_LIBRARY_.create(SerializeArgumentLibrary.CharConversion.zero()));
                    // Example: from 0 the state becomes 8; from 7 it becomes 15.
                    state_0 = state_0 | 0b1000 /* add-active putUShort(Character, NativeArgumentBuffer, SerializeArgumentLibrary) */;
                    state_0_ = state_0;
                    lock.unlock();
                    hasLock = false;
                    SerializeArgumentLibrary.CharConversion.putUShort(receiverValue, arg0Value, putUShortNode__putUShort_serialize_);
                    return;
                } finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public void putInt(Object receiver_, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert getRootNode() != null : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                Character receiverValue = (Character) receiver_;
                while (true) {
                    int state_0 = state_0_;
                    // Bit 4 (value 16) marks putInt as specialized.
                    if ((state_0 & 0b10000) != 0 /* is-active putInt(Character, NativeArgumentBuffer, SerializeArgumentLibrary) */) {
                        assert putIntNode__putInt_serialize_.accepts(SerializeArgumentLibrary.CharConversion.zero());
                        SerializeArgumentLibrary.CharConversion.putInt(receiverValue, arg0Value, putIntNode__putInt_serialize_);
                        return;
                    }
                    CompilerDirectives.transferToInterpreterAndInvalidate();
                    putIntNode_AndSpecialize(receiverValue, arg0Value);
                    return;
                }
            }

            @SuppressWarnings("unused")
            private void putIntNode_AndSpecialize(Character receiverValue, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_0 = state_0_;
                    this.putIntNode__putInt_serialize_ = super.insert(SERIALIZE_ARGUMENT_LIBRARY_.create(SerializeArgumentLibrary.CharConversion.zero()));
                    // Example: from 1 (putByte active) the state becomes 17; getCost still reports
                    // MONOMORPHIC.
                    state_0 = state_0 | 0b10000 /* add-active putInt(Character, NativeArgumentBuffer, SerializeArgumentLibrary) */;
                    state_0_ = state_0;
                    lock.unlock();
                    hasLock = false;
                    SerializeArgumentLibrary.CharConversion.putInt(receiverValue, arg0Value, putIntNode__putInt_serialize_);
                    return;
                } finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public void putUInt(Object receiver_, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert getRootNode() != null : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                Character receiverValue = (Character) receiver_;
                while (true) {
                    int state_0 = state_0_;
                    // Bit 5 (value 32) marks putUInt as specialized.
                    if ((state_0 & 0b100000) != 0 /* is-active putUInt(Character, NativeArgumentBuffer, SerializeArgumentLibrary) */) {
                        assert putUIntNode__putUInt_serialize_.accepts(SerializeArgumentLibrary.CharConversion.zero());
                        SerializeArgumentLibrary.CharConversion.putUInt(receiverValue, arg0Value, putUIntNode__putUInt_serialize_);
                        return;
                    }
                    CompilerDirectives.transferToInterpreterAndInvalidate();
                    putUIntNode_AndSpecialize(receiverValue, arg0Value);
                    return;
                }
            }

            @SuppressWarnings("unused")
            private void putUIntNode_AndSpecialize(Character receiverValue, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_0 = state_0_;
                    this.putUIntNode__putUInt_serialize_ = super.insert(SERIALIZE_ARGUMENT_LIBRARY_.create(SerializeArgumentLibrary.CharConversion.zero()));
                    // Example: from 16 (putInt active) the state becomes 48.
                    state_0 = state_0 | 0b100000 /* add-active putUInt(Character, NativeArgumentBuffer, SerializeArgumentLibrary) */;
                    state_0_ = state_0;
                    lock.unlock();
                    hasLock = false;
                    SerializeArgumentLibrary.CharConversion.putUInt(receiverValue, arg0Value, putUIntNode__putUInt_serialize_);
                    return;
                } finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public void putLong(Object receiver_, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert getRootNode() != null : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                Character receiverValue = (Character) receiver_;
                while (true) {
                    int state_0 = state_0_;
                    // Bit 6 (value 64) marks putLong as specialized.
                    if ((state_0 & 0b1000000) != 0 /* is-active putLong(Character, NativeArgumentBuffer, SerializeArgumentLibrary) */) {
                        assert putLongNode__putLong_serialize_.accepts(SerializeArgumentLibrary.CharConversion.zero());
                        SerializeArgumentLibrary.CharConversion.putLong(receiverValue, arg0Value, putLongNode__putLong_serialize_);
                        return;
                    }
                    CompilerDirectives.transferToInterpreterAndInvalidate();
                    putLongNode_AndSpecialize(receiverValue, arg0Value);
                    return;
                }
            }

            @SuppressWarnings("unused")
            private void putLongNode_AndSpecialize(Character receiverValue, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_0 = state_0_;
                    this.putLongNode__putLong_serialize_ = super.insert(SERIALIZE_ARGUMENT_LIBRARY_.create(SerializeArgumentLibrary.CharConversion.zero()));
                    // Example: from 0 the state becomes 64; the other nine bits are left
                    // untouched.
                    state_0 = state_0 | 0b1000000 /* add-active putLong(Character, NativeArgumentBuffer, SerializeArgumentLibrary) */;
                    state_0_ = state_0;
                    lock.unlock();
                    hasLock = false;
                    SerializeArgumentLibrary.CharConversion.putLong(receiverValue, arg0Value, putLongNode__putLong_serialize_);
                    return;
                } finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public void putULong(Object receiver_, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert getRootNode() != null : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                Character receiverValue = (Character) receiver_;
                while (true) {
                    int state_0 = state_0_;
                    // Bit 7 (value 128) marks putULong as specialized.
                    if ((state_0 & 0b10000000) != 0 /* is-active putULong(Character, NativeArgumentBuffer, SerializeArgumentLibrary) */) {
                        assert putULongNode__putULong_serialize_.accepts(SerializeArgumentLibrary.CharConversion.zero());
                        SerializeArgumentLibrary.CharConversion.putULong(receiverValue, arg0Value, putULongNode__putULong_serialize_);
                        return;
                    }
                    CompilerDirectives.transferToInterpreterAndInvalidate();
                    putULongNode_AndSpecialize(receiverValue, arg0Value);
                    return;
                }
            }

            @SuppressWarnings("unused")
            private void putULongNode_AndSpecialize(Character receiverValue, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_0 = state_0_;
                    this.putULongNode__putULong_serialize_ = super.insert(SERIALIZE_ARGUMENT_LIBRARY_.create(SerializeArgumentLibrary.CharConversion.zero()));
                    // Example: from 64 (putLong active) the state becomes 192.
                    state_0 = state_0 | 0b10000000 /* add-active putULong(Character, NativeArgumentBuffer, SerializeArgumentLibrary) */;
                    state_0_ = state_0;
                    lock.unlock();
                    hasLock = false;
                    SerializeArgumentLibrary.CharConversion.putULong(receiverValue, arg0Value, putULongNode__putULong_serialize_);
                    return;
                } finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public void putFloat(Object receiver_, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert getRootNode() != null : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                Character receiverValue = (Character) receiver_;
                while (true) {
                    int state_0 = state_0_;
                    // Bit 8 (value 256) marks putFloat as specialized.
                    if ((state_0 & 0b100000000) != 0 /* is-active putFloat(Character, NativeArgumentBuffer, SerializeArgumentLibrary) */) {
                        assert putFloatNode__putFloat_serialize_.accepts(SerializeArgumentLibrary.CharConversion.zero());
                        SerializeArgumentLibrary.CharConversion.putFloat(receiverValue, arg0Value, putFloatNode__putFloat_serialize_);
                        return;
                    }
                    CompilerDirectives.transferToInterpreterAndInvalidate();
                    putFloatNode_AndSpecialize(receiverValue, arg0Value);
                    return;
                }
            }

            @SuppressWarnings("unused")
            private void putFloatNode_AndSpecialize(Character receiverValue, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_0 = state_0_;
                    this.putFloatNode__putFloat_serialize_ = super.insert(SERIALIZE_ARGUMENT_LIBRARY_.create(SerializeArgumentLibrary.CharConversion.zero()));
                    // Example: from 0 the state becomes 256.
                    state_0 = state_0 | 0b100000000 /* add-active putFloat(Character, NativeArgumentBuffer, SerializeArgumentLibrary) */;
                    state_0_ = state_0;
                    lock.unlock();
                    hasLock = false;
                    SerializeArgumentLibrary.CharConversion.putFloat(receiverValue, arg0Value, putFloatNode__putFloat_serialize_);
                    return;
                } finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public void putDouble(Object receiver_, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                assert getRootNode() != null : "Invalid libray usage. Cached library must be adopted by a RootNode before it is executed.";
                Character receiverValue = (Character) receiver_;
                while (true) {
                    int state_0 = state_0_;
                    // Bit 9 (value 512), the highest bit in use, marks putDouble as specialized.
                    if ((state_0 & 0b1000000000) != 0 /* is-active putDouble(Character, NativeArgumentBuffer, SerializeArgumentLibrary) */) {
                        assert putDoubleNode__putDouble_serialize_.accepts(SerializeArgumentLibrary.CharConversion.zero());
                        SerializeArgumentLibrary.CharConversion.putDouble(receiverValue, arg0Value, putDoubleNode__putDouble_serialize_);
                        return;
                    }
                    CompilerDirectives.transferToInterpreterAndInvalidate();
                    putDoubleNode_AndSpecialize(receiverValue, arg0Value);
                    return;
                }
            }

            @SuppressWarnings("unused")
            private void putDoubleNode_AndSpecialize(Character receiverValue, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                try {
                    int state_0 = state_0_;
                    this.putDoubleNode__putDouble_serialize_ = super.insert(SERIALIZE_ARGUMENT_LIBRARY_.create(SerializeArgumentLibrary.CharConversion.zero()));
                    // Once all ten operations are active the state is 1023, which is exactly the
                    // mask getCost tests.
                    state_0 = state_0 | 0b1000000000 /* add-active putDouble(Character, NativeArgumentBuffer, SerializeArgumentLibrary) */;
                    state_0_ = state_0;
                    lock.unlock();
                    hasLock = false;
                    SerializeArgumentLibrary.CharConversion.putDouble(receiverValue, arg0Value, putDoubleNode__putDouble_serialize_);
                    return;
                } finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @Override
            public NodeCost getCost() {
                // Bits 0 to 9 are the ten operations; any one of them active is MONOMORPHIC.
                int state_0 = state_0_;
                // The mask is 1023. Only a state of 0 reports UNINITIALIZED; any nonzero value,
                // such as 17 or 1023, reports MONOMORPHIC.
                if ((state_0 & 0b1111111111) == 0 /* is-not-active putByte ... putDouble(Character, NativeArgumentBuffer, SerializeArgumentLibrary) */) {
                    return NodeCost.UNINITIALIZED;
                }
                return NodeCost.MONOMORPHIC;
            }
        }

        @GeneratedBy(SerializeArgumentLibrary.CharConversion.class)
        private static final class Uncached extends SerializeArgumentLibrary {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver_) {
                // Same check as the cached variant: a type test on Character, plus an assertion
                // that it has no dynamic dispatch target. Null is rejected.
                assert !(receiver_ instanceof Character) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver_) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                return receiver_ instanceof Character;
            }

            @Override
            public boolean isAdoptable() {
                // Returning false tells Truffle this library is never adopted as a child node.
                // That is why, unlike Cached, its operations do not assert a root node.
                return false;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putByte(Object receiver_, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                Character receiverValue = (Character) receiver_;
                // The delegate is looked up on each call, so no state survives between invocations
                // and no locking is needed.
                SerializeArgumentLibrary.CharConversion.putByte(receiverValue, arg0Value, SERIALIZE_ARGUMENT_LIBRARY_.getUncached(SerializeArgumentLibrary.CharConversion.zero()));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putUByte(Object receiver_, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                Character receiverValue = (Character) receiver_;
                SerializeArgumentLibrary.CharConversion.putUByte(receiverValue, arg0Value, SERIALIZE_ARGUMENT_LIBRARY_.getUncached(SerializeArgumentLibrary.CharConversion.zero()));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putShort(Object receiver_, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                Character receiverValue = (Character) receiver_;
                SerializeArgumentLibrary.CharConversion.putShort(receiverValue, arg0Value, SERIALIZE_ARGUMENT_LIBRARY_.getUncached(SerializeArgumentLibrary.CharConversion.zero()));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putUShort(Object receiver_, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                Character receiverValue = (Character) receiver_;
                SerializeArgumentLibrary.CharConversion.putUShort(receiverValue, arg0Value, SERIALIZE_ARGUMENT_LIBRARY_.getUncached(SerializeArgumentLibrary.CharConversion.zero()));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putInt(Object receiver_, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                Character receiverValue = (Character) receiver_;
                SerializeArgumentLibrary.CharConversion.putInt(receiverValue, arg0Value, SERIALIZE_ARGUMENT_LIBRARY_.getUncached(SerializeArgumentLibrary.CharConversion.zero()));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putUInt(Object receiver_, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                Character receiverValue = (Character) receiver_;
                SerializeArgumentLibrary.CharConversion.putUInt(receiverValue, arg0Value, SERIALIZE_ARGUMENT_LIBRARY_.getUncached(SerializeArgumentLibrary.CharConversion.zero()));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putLong(Object receiver_, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                Character receiverValue = (Character) receiver_;
                SerializeArgumentLibrary.CharConversion.putLong(receiverValue, arg0Value, SERIALIZE_ARGUMENT_LIBRARY_.getUncached(SerializeArgumentLibrary.CharConversion.zero()));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putULong(Object receiver_, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                Character receiverValue = (Character) receiver_;
                SerializeArgumentLibrary.CharConversion.putULong(receiverValue, arg0Value, SERIALIZE_ARGUMENT_LIBRARY_.getUncached(SerializeArgumentLibrary.CharConversion.zero()));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putFloat(Object receiver_, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                Character receiverValue = (Character) receiver_;
                SerializeArgumentLibrary.CharConversion.putFloat(receiverValue, arg0Value, SERIALIZE_ARGUMENT_LIBRARY_.getUncached(SerializeArgumentLibrary.CharConversion.zero()));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void putDouble(Object receiver_, NativeArgumentBuffer arg0Value) throws UnsupportedTypeException {
                assert accepts(receiver_) : "Invalid library usage. Library does not accept given receiver.";
                Character receiverValue = (Character) receiver_;
                SerializeArgumentLibrary.CharConversion.putDouble(receiverValue, arg0Value, SERIALIZE_ARGUMENT_LIBRARY_.getUncached(SerializeArgumentLibrary.CharConversion.zero()));
            }

            @Override
            public NodeCost getCost() {
                // Reported unconditionally, because this variant never specializes and handles
                // every call through the generic path.
                return NodeCost.MEGAMORPHIC;
            }
        }
    }
}
