/*
 * Stand-in for the 1010data SDK's native library (libJavaSDK1010.so), which talks to the vendor's
 * gateway. Each native method the collector calls is handed on to the static method of the same name in
 * com.fenlano.javasdk1010.Gateway1010 (stubs/src/main/java), with the SDK object first; that class
 * holds the gateway's users, pools, tables and query evaluation.
 */
#include <jni.h>

#define SDK "Lcom/fenlano/javasdk1010/JavaSDK1010;"
#define STR "Ljava/lang/String;"
#define FORWARD(kind, name, sig, ...) \
	jclass gateway = (*env)->FindClass(env, "com/fenlano/javasdk1010/Gateway1010"); \
	jmethodID method = (*env)->GetStaticMethodID(env, gateway, name, "(" SDK sig); \
	return (*env)->CallStatic##kind##Method(env, gateway, method, self, ##__VA_ARGS__)
#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_fenlano_javasdk1010_JavaSDK1010_##name

NATIVE(void, init1010)(JNIEnv *env, jobject self, jint mode) { FORWARD(Void, "init1010", "I)V", mode); }
NATIVE(jint, safelogin1010)(JNIEnv *env, jobject self, jstring a, jstring b, jstring c, jint mode) {
	FORWARD(Int, "safelogin1010", STR STR STR "I)I", a, b, c, mode);
}
NATIVE(jobjectArray, getuid1010)(JNIEnv *env, jobject self, jstring a, jstring b, jstring c, jstring d) {
	FORWARD(Object, "getuid1010", STR STR STR STR ")[" STR, a, b, c, d);
}
NATIVE(jint, flush1010)(JNIEnv *env, jobject self, jstring a, jstring b, jstring c, jstring d) {
	FORWARD(Int, "flush1010", STR STR STR STR ")I", a, b, c, d);
}
NATIVE(jint, logout1010)(JNIEnv *env, jobject self, jint id) { FORWARD(Int, "logout1010", "I)I", id); }
NATIVE(jint, release1010)(JNIEnv *env, jobject self, jint id) { FORWARD(Int, "release1010", "I)I", id); }
NATIVE(jstring, ttsidRC1010)(JNIEnv *env, jobject self, jint id) { FORWARD(Object, "ttsidRC1010", "I)" STR, id); }
NATIVE(jstring, ttsidMsg1010)(JNIEnv *env, jobject self, jint id) { FORWARD(Object, "ttsidMsg1010", "I)" STR, id); }
NATIVE(jint, newquery1010)(JNIEnv *env, jobject self) { FORWARD(Int, "newquery1010", ")I"); }
NATIVE(jint, dropquery1010)(JNIEnv *env, jobject self, jint q) { FORWARD(Int, "dropquery1010", "I)I", q); }
NATIVE(jint, querymode1010)(JNIEnv *env, jobject self, jint q, jint a, jint b) {
	FORWARD(Int, "querymode1010", "III)I", q, a, b);
}
NATIVE(jint, prepquery1010)(JNIEnv *env, jobject self, jint q, jstring path, jstring xml) {
	FORWARD(Int, "prepquery1010", "I" STR STR ")I", q, path, xml);
}
NATIVE(jint, runquery1010)(JNIEnv *env, jobject self, jint a, jint b) { FORWARD(Int, "runquery1010", "II)I", a, b); }
NATIVE(jobjectArray, querycols1010native)(JNIEnv *env, jobject self, jint q) {
	FORWARD(Object, "querycols1010native", "I)[[Ljava/lang/Object;", q);
}
NATIVE(jlong, queryrows1010)(JNIEnv *env, jobject self, jint q) { FORWARD(Long, "queryrows1010", "I)J", q); }
NATIVE(void, initdataRM1010)(JNIEnv *env, jobject self, jint q, jlong start, jlong count, jobjectArray cols, jint n) {
	FORWARD(Void, "initdataRM1010", "IJJ[" STR "I)V", q, start, count, cols, n);
}
NATIVE(jint, expand1010)(JNIEnv *env, jobject self, jint id, jstring path, jstring xml) {
	FORWARD(Int, "expand1010", "I" STR STR ")I", id, path, xml);
}
