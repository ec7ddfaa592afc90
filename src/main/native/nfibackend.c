/*
 * The JNI library of the native-call backend: loading libraries and symbols with the dynamic
 * loader, and calls and closures with libffi. Its Java side is LibFFIContext.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <ffi.h>
#include <dlfcn.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

/* what stands in an argument slot, the same numbers as NativeArgumentBuffer.TAG_* */
enum { TAG_NONE, TAG_STRING, TAG_OBJECT, TAG_ENV, TAG_CHAR_ARRAY, TAG_DOUBLE_ARRAY };

/* the environment that `env` arguments point to */
struct native_env {
    JavaVM *vm;
};

struct closure_data {
    ffi_closure *closure;
    void *code;
    jobject target;     /* the closure's CallTarget */
    jobject executable; /* the guest executable */
    char *string;       /* the last string result, valid until the next call */
    int retTag;
    int nargs;
    int argTags[];
};

static JavaVM *vm;
static jclass objectClass, pointerClass, byteArrayClass, longClass;
static jmethodID pointerInit, callTargetCall, longValue;

/* by NativeSimpleType ordinal: VOID, UINT8, SINT8, UINT16, SINT16, UINT32, SINT32, UINT64, SINT64,
 * FLOAT, DOUBLE, POINTER, STRING, OBJECT, NULLABLE */
static ffi_type *const simpleTypes[] = {
    &ffi_type_void, &ffi_type_uint8, &ffi_type_sint8, &ffi_type_uint16, &ffi_type_sint16, &ffi_type_uint32,
    &ffi_type_sint32, &ffi_type_uint64, &ffi_type_sint64, &ffi_type_float, &ffi_type_double, &ffi_type_pointer,
    &ffi_type_pointer, &ffi_type_pointer, &ffi_type_pointer,
};

static jclass globalClass(JNIEnv *env, const char *name) {
    jclass local = (*env)->FindClass(env, name);
    return local ? (*env)->NewGlobalRef(env, local) : NULL;
}

#define JNI(name) Java_com_oracle_truffle_nfi_backend_libffi_LibFFIContext_##name

JNIEXPORT jlong JNICALL JNI(initializeNative)(JNIEnv *env, jclass self) {
    if (pointerClass == NULL) {
        (*env)->GetJavaVM(env, &vm);
        objectClass = globalClass(env, "java/lang/Object");
        byteArrayClass = globalClass(env, "[B");
        longClass = globalClass(env, "java/lang/Long");
        pointerClass = globalClass(env, "com/oracle/truffle/nfi/backend/libffi/NativeArgumentBuffer$Pointer");
        jclass callTarget = (*env)->FindClass(env, "com/oracle/truffle/api/CallTarget");
        if (pointerClass == NULL || callTarget == NULL) {
            return 0;
        }
        pointerInit = (*env)->GetMethodID(env, pointerClass, "<init>", "(Ljava/nio/ByteBuffer;)V");
        callTargetCall = (*env)->GetMethodID(env, callTarget, "call", "([Ljava/lang/Object;)Ljava/lang/Object;");
        longValue = (*env)->GetMethodID(env, longClass, "longValue", "()J");
    }
    struct native_env *nativeEnv = malloc(sizeof(*nativeEnv));
    nativeEnv->vm = vm;
    return (jlong) (intptr_t) nativeEnv;
}

JNIEXPORT jlong JNICALL JNI(loadLibrary)(JNIEnv *env, jclass self, jstring name, jint flags) {
    const char *file = (*env)->GetStringUTFChars(env, name, NULL);
    void *handle = dlopen(file, flags);
    (*env)->ReleaseStringUTFChars(env, name, file);
    if (handle == NULL) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/UnsatisfiedLinkError"), dlerror());
    }
    return (jlong) (intptr_t) handle;
}

JNIEXPORT jlong JNICALL JNI(lookup)(JNIEnv *env, jclass self, jlong library, jstring name) {
    const char *symbol = (*env)->GetStringUTFChars(env, name, NULL);
    void *handle = library == 0 ? RTLD_DEFAULT : (void *) (intptr_t) library;
    void *address = dlsym(handle, symbol);
    (*env)->ReleaseStringUTFChars(env, name, symbol);
    return (jlong) (intptr_t) address;
}

JNIEXPORT jlong JNICALL JNI(getFFIType)(JNIEnv *env, jclass self, jint simpleType) {
    return (jlong) (intptr_t) simpleTypes[simpleType];
}

JNIEXPORT jlong JNICALL JNI(prepareSignature)(JNIEnv *env, jclass self, jlong retType, jint fixedArgs, jlongArray argTypes) {
    jsize nargs = (*env)->GetArrayLength(env, argTypes);
    ffi_cif *cif = malloc(sizeof(ffi_cif) + (nargs + 1) * sizeof(ffi_type *));
    ffi_type **types = (ffi_type **) (cif + 1);
    jlong *typeArray = (*env)->GetLongArrayElements(env, argTypes, NULL);
    for (jsize i = 0; i < nargs; i++) {
        types[i] = (ffi_type *) (intptr_t) typeArray[i];
    }
    (*env)->ReleaseLongArrayElements(env, argTypes, typeArray, JNI_ABORT);
    ffi_status status;
    if (fixedArgs < nargs) {
        status = ffi_prep_cif_var(cif, FFI_DEFAULT_ABI, fixedArgs, nargs, (ffi_type *) (intptr_t) retType, types);
    } else {
        status = ffi_prep_cif(cif, FFI_DEFAULT_ABI, nargs, (ffi_type *) (intptr_t) retType, types);
    }
    if (status != FFI_OK) {
        free(cif);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "libffi cannot prepare this signature");
        return 0;
    }
    return (jlong) (intptr_t) cif;
}

JNIEXPORT jobject JNICALL JNI(executeNative)(JNIEnv *env, jclass self, jlong cifAddress, jlong function, jbyteArray primitives,
                jobjectArray objects, jintArray tags, jbyteArray ret, jlong nativeEnv) {
    ffi_cif *cif = (ffi_cif *) (intptr_t) cifAddress;
    int nargs = cif->nargs;
    uint64_t slots[nargs + 1];
    void *argv[nargs + 1];
    jint tagv[nargs + 1];
    jobject arrays[nargs + 1];
    (*env)->GetByteArrayRegion(env, primitives, 0, nargs * 8, (jbyte *) slots);
    (*env)->GetIntArrayRegion(env, tags, 0, nargs, tagv);
    (*env)->EnsureLocalCapacity(env, nargs + 16);
    for (int i = 0; i < nargs; i++) {
        argv[i] = &slots[i];
        arrays[i] = NULL;
        switch (tagv[i]) {
            case TAG_STRING:
                arrays[i] = (*env)->GetObjectArrayElement(env, objects, i);
                slots[i] = (uintptr_t) (*env)->GetByteArrayElements(env, arrays[i], NULL);
                break;
            case TAG_OBJECT:
                slots[i] = (uintptr_t) (*env)->GetObjectArrayElement(env, objects, i);
                break;
            case TAG_ENV:
                slots[i] = (uint64_t) nativeEnv;
                break;
            case TAG_CHAR_ARRAY:
                arrays[i] = (*env)->GetObjectArrayElement(env, objects, i);
                slots[i] = (uintptr_t) (*env)->GetCharArrayElements(env, arrays[i], NULL);
                break;
            case TAG_DOUBLE_ARRAY:
                arrays[i] = (*env)->GetObjectArrayElement(env, objects, i);
                slots[i] = (uintptr_t) (*env)->GetDoubleArrayElements(env, arrays[i], NULL);
                break;
        }
    }

    uint64_t retval[2] = {0, 0};
    ffi_call(cif, FFI_FN((intptr_t) function), retval, argv);

    /* strings are copies for the call; the host arrays get native code's writes back */
    for (int i = 0; i < nargs; i++) {
        void *elements = (void *) (uintptr_t) slots[i];
        switch (tagv[i]) {
            case TAG_STRING:
                (*env)->ReleaseByteArrayElements(env, arrays[i], elements, JNI_ABORT);
                break;
            case TAG_CHAR_ARRAY:
                (*env)->ReleaseCharArrayElements(env, arrays[i], elements, 0);
                break;
            case TAG_DOUBLE_ARRAY:
                (*env)->ReleaseDoubleArrayElements(env, arrays[i], elements, 0);
                break;
        }
    }
    if ((*env)->ExceptionCheck(env)) {
        /* a closure threw: the exception goes on to the Java caller */
        return NULL;
    }
    if (ret == NULL) {
        /* an object result is the handle native code got from an object argument */
        return (jobject) (intptr_t) retval[0];
    }
    (*env)->SetByteArrayRegion(env, ret, 0, 8, (jbyte *) retval);
    return NULL;
}

static jobject newPointer(JNIEnv *env, void *address) {
    jobject buffer = (*env)->NewDirectByteBuffer(env, address, 8);
    return (*env)->NewObject(env, pointerClass, pointerInit, buffer);
}

/* libffi wants integer results narrower than ffi_arg widened to a whole ffi_arg */
static void widenResult(ffi_type *type, void *ret) {
    switch (type->type) {
        case FFI_TYPE_SINT8:
            *(ffi_sarg *) ret = *(int8_t *) ret;
            break;
        case FFI_TYPE_UINT8:
            *(ffi_arg *) ret = *(uint8_t *) ret;
            break;
        case FFI_TYPE_SINT16:
            *(ffi_sarg *) ret = *(int16_t *) ret;
            break;
        case FFI_TYPE_UINT16:
            *(ffi_arg *) ret = *(uint16_t *) ret;
            break;
        case FFI_TYPE_SINT32:
            *(ffi_sarg *) ret = *(int32_t *) ret;
            break;
        case FFI_TYPE_UINT32:
            *(ffi_arg *) ret = *(uint32_t *) ret;
            break;
    }
}

static void closureHandler(ffi_cif *cif, void *ret, void **args, void *userdata) {
    struct closure_data *data = userdata;
    JNIEnv *env;
    int attached = 0;
    uint64_t voidRet[2];
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_8) != JNI_OK) {
        (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
        attached = 1;
    }
    if (cif->rtype->type == FFI_TYPE_VOID) {
        ret = voidRet;
    }
    memset(ret, 0, cif->rtype->size > sizeof(ffi_arg) ? cif->rtype->size : sizeof(ffi_arg));
    /* after an exception in an earlier call, native code only gets zeros until it returns */
    if (!(*env)->ExceptionCheck(env) && (*env)->PushLocalFrame(env, data->nargs + 16) == 0) {
        jobjectArray callArgs = (*env)->NewObjectArray(env, data->nargs + 2, objectClass, NULL);
        if (data->retTag == TAG_NONE) {
            (*env)->SetObjectArrayElement(env, callArgs, 0, newPointer(env, ret));
        }
        (*env)->SetObjectArrayElement(env, callArgs, 1, data->executable);
        for (int i = 0; i < data->nargs; i++) {
            jobject arg = NULL;
            if (data->argTags[i] == TAG_STRING) {
                const char *string = *(const char **) args[i];
                if (string != NULL) {
                    jsize length = strlen(string);
                    arg = (*env)->NewByteArray(env, length);
                    (*env)->SetByteArrayRegion(env, arg, 0, length, (const jbyte *) string);
                }
            } else if (data->argTags[i] == TAG_OBJECT) {
                arg = *(jobject *) args[i];
            } else {
                arg = newPointer(env, args[i]);
            }
            (*env)->SetObjectArrayElement(env, callArgs, i + 2, arg);
        }
        jobject result = (*env)->CallObjectMethod(env, data->target, callTargetCall, callArgs);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->PopLocalFrame(env, NULL);
        } else if (data->retTag == TAG_OBJECT) {
            /* the caller's frame keeps the result alive for the native code */
            *(jobject *) ret = (*env)->PopLocalFrame(env, result);
        } else {
            if (data->retTag == TAG_STRING) {
                char *string = NULL;
                if (result != NULL && (*env)->IsInstanceOf(env, result, byteArrayClass)) {
                    jsize length = (*env)->GetArrayLength(env, result);
                    string = malloc(length);
                    (*env)->GetByteArrayRegion(env, result, 0, length, (jbyte *) string);
                    free(data->string);
                    data->string = string;
                } else if (result != NULL && (*env)->IsInstanceOf(env, result, longClass)) {
                    string = (char *) (intptr_t) (*env)->CallLongMethod(env, result, longValue);
                }
                *(char **) ret = string;
            } else {
                widenResult(cif->rtype, ret);
            }
            (*env)->PopLocalFrame(env, NULL);
        }
    }
    if (attached) {
        (*vm)->DetachCurrentThread(vm);
    }
}

JNIEXPORT jlongArray JNICALL JNI(allocateClosure)(JNIEnv *env, jclass self, jlong cif, jobject target, jobject executable, jintArray argTags,
                jint retTag) {
    jsize nargs = (*env)->GetArrayLength(env, argTags);
    struct closure_data *data = calloc(1, sizeof(struct closure_data) + nargs * sizeof(int));
    data->closure = ffi_closure_alloc(sizeof(ffi_closure), &data->code);
    data->target = (*env)->NewGlobalRef(env, target);
    data->executable = (*env)->NewGlobalRef(env, executable);
    data->retTag = retTag;
    data->nargs = nargs;
    (*env)->GetIntArrayRegion(env, argTags, 0, nargs, data->argTags);
    ffi_prep_closure_loc(data->closure, (ffi_cif *) (intptr_t) cif, closureHandler, data, data->code);

    jlong result[2] = {(jlong) (intptr_t) data, (jlong) (intptr_t) data->code};
    jlongArray array = (*env)->NewLongArray(env, 2);
    (*env)->SetLongArrayRegion(env, array, 0, 2, result);
    return array;
}

JNIEXPORT void JNICALL JNI(freeClosure)(JNIEnv *env, jclass self, jlong closure) {
    struct closure_data *data = (struct closure_data *) (intptr_t) closure;
    (*env)->DeleteGlobalRef(env, data->target);
    (*env)->DeleteGlobalRef(env, data->executable);
    ffi_closure_free(data->closure);
    free(data->string);
    free(data);
}

JNIEXPORT jbyteArray JNICALL JNI(readString)(JNIEnv *env, jclass self, jlong pointer) {
    const char *string = (const char *) (intptr_t) pointer;
    jsize length = strlen(string);
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) string);
    return bytes;
}
