/*
 * Stand-in for the Rendezvous native library tibrvnative (the real one can't be had): the natives
 * of the first commit's Java files that this repository runs. The library's state lives in the Java
 * stand-ins of stubs/java; where a native changes it (joining a distributed queue, creating or
 * destroying a listener, releasing a message), it calls into those classes.
 */
#include <jni.h>

static volatile int open_count = 0;

JNIEXPORT jint JNICALL Java_com_tibco_tibrv_Tibrv_tibrv_1InitializeNative(JNIEnv *env, jclass cls)
{
    return 0;
}

/* Opens are counted: the library stays open until each open has been closed. */
JNIEXPORT jint JNICALL Java_com_tibco_tibrv_Tibrv_tibrv_1Open(JNIEnv *env, jclass cls)
{
    __sync_add_and_fetch(&open_count, 1);
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_tibco_tibrv_Tibrv_tibrv_1IsOpen(JNIEnv *env, jclass cls)
{
    return open_count > 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_tibco_tibrv_Tibrv_tibrv_1Close(JNIEnv *env, jclass cls)
{
    int count = open_count;
    while (count > 0 && !__sync_bool_compare_and_swap(&open_count, count, count - 1))
        count = open_count;
    return 0;
}

/* Calls a static method of a stand-in class; a Java exception stays pending for the caller. */
static jmethodID static_method(JNIEnv *env, const char *class_name, jclass *cls,
                               const char *name, const char *signature)
{
    *cls = (*env)->FindClass(env, class_name);
    return *cls == NULL ? NULL : (*env)->GetStaticMethodID(env, *cls, name, signature);
}

JNIEXPORT jint JNICALL Java_com_tibco_tibrv_TibrvCmQueueTransport_tibrvcmTransport_1CreateDistributedQueueEx(
    JNIEnv *env, jclass cls, jint transportId, jbyteArray cmName, jint cmNameLen, jint workerWeight,
    jint workerTasks, jshort schedulerWeight, jdouble schedulerHeartbeat, jdouble schedulerActivation)
{
    jclass target;
    jmethodID join = static_method(env, "com/tibco/tibrv/TibrvCmTransport", &target, "joinQueue", "(I[B)I");
    return join == NULL ? 0 : (*env)->CallStaticIntMethod(env, target, join, transportId, cmName);
}

JNIEXPORT jint JNICALL Java_com_tibco_tibrv_TibrvCmListener_tibrvcmEvent_1CreateListener(
    JNIEnv *env, jobject listener, jint queueId, jint transportId, jbyteArray subject, jint subjectLen)
{
    jclass target;
    jmethodID listen = static_method(env, "com/tibco/tibrv/TibrvListener", &target, "listenInQueue",
                                     "(Lcom/tibco/tibrv/TibrvListener;II[B)I");
    return listen == NULL ? 0
        : (*env)->CallStaticIntMethod(env, target, listen, listener, queueId, transportId, subject);
}

JNIEXPORT void JNICALL Java_com_tibco_tibrv_TibrvCmListener_tibrvcmEvent_1Destroy(
    JNIEnv *env, jclass cls, jint id, jboolean explicitlyAcceptPending)
{
    jclass target;
    jmethodID unlisten = static_method(env, "com/tibco/tibrv/TibrvListener", &target, "unlisten", "(I)V");
    if (unlisten != NULL)
        (*env)->CallStaticVoidMethod(env, target, unlisten, id);
}

/* A non-certified message is complete once its callback returns: its handle is released. */
JNIEXPORT void JNICALL Java_com_tibco_tibrv_TibrvCmListener_tibrvcmEvent_1CompleteNonCertifiedMsg(
    JNIEnv *env, jclass cls, jint transportId, jlong msgHandle)
{
    jclass target;
    jmethodID destroy = static_method(env, "com/tibco/tibrv/TibrvMsg", &target, "destroy", "(J)V");
    if (destroy != NULL)
        (*env)->CallStaticVoidMethod(env, target, destroy, msgHandle);
}

/*
 * Confirms a certified message to its sender. No sender in the stand-ins sends certified messages
 * (TibrvCmMsg.getSequence is 0 for all), so no confirmation is owed to anyone.
 */
JNIEXPORT void JNICALL Java_com_tibco_tibrv_TibrvCmListener_tibrvcmEvent_1ConfirmMsg(
    JNIEnv *env, jclass cls, jint id, jlong msgHandle, jobject msg)
{
}
