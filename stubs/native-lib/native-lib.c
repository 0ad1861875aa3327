/*
 * Stand-in for the app's missing native library "native-lib" (globals.FA, indexs.AF, tools.BE,
 * tools.FC and indexs_list.LK). It knows none of the original strings: for number n it answers a
 * neutral name "k<n>". Where globals.initializeConfig passes FA's answer through tools.decrypt, the
 * name comes back encrypted by the app's own tools.encryptAes with the key tools.makeKey derives,
 * so that the app's decrypt path runs. FA(10), the startup address, is the chat server stand-in's
 * address (system property chat.server.url, default http://127.0.0.1:18080/) followed by the name.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define TOOLS "kr/co/cyvaria/chat/tools"
#define DEFAULT_SERVER "http://127.0.0.1:18080/"

/* the FA numbers that initializeConfig decrypts */
static const int encrypted[] = {9, 10, 11, 12, 35, 36, 50, 52, 53, 60, 61, 62, 63, 64, 100};

static jstring name(JNIEnv *env, jint n) {
    char buf[32];
    snprintf(buf, sizeof buf, "k%d", (int) n);
    return (*env)->NewStringUTF(env, buf);
}

static int is_encrypted(jint n) {
    for (size_t i = 0; i < sizeof encrypted / sizeof encrypted[0]; i++)
        if (encrypted[i] == n) return 1;
    return 0;
}

/* System.getProperty("chat.server.url", DEFAULT_SERVER) + "k<n>" */
static jstring server_address(JNIEnv *env, jint n) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
                                              "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring url = (jstring) (*env)->CallStaticObjectMethod(env, sys, get,
            (*env)->NewStringUTF(env, "chat.server.url"), (*env)->NewStringUTF(env, DEFAULT_SERVER));
    const char *base = (*env)->GetStringUTFChars(env, url, NULL);
    char buf[1024];
    snprintf(buf, sizeof buf, "%sk%d", base, (int) n);
    (*env)->ReleaseStringUTFChars(env, url, base);
    return (*env)->NewStringUTF(env, buf);
}

/* tools.encryptAes(text, tools.makeKey(k0, k0).substring(0, 32)), as initializeConfig decrypts it */
static jstring encrypt(JNIEnv *env, jstring text) {
    jclass tools = (*env)->FindClass(env, TOOLS);
    if (tools == NULL) return NULL;
    jmethodID makeKey = (*env)->GetStaticMethodID(env, tools, "makeKey",
                                                  "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jmethodID encryptAes = (*env)->GetStaticMethodID(env, tools, "encryptAes",
                                                     "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jclass string = (*env)->FindClass(env, "java/lang/String");
    jmethodID substring = (*env)->GetMethodID(env, string, "substring", "(II)Ljava/lang/String;");
    jstring seed = name(env, 0);
    jstring key = (jstring) (*env)->CallStaticObjectMethod(env, tools, makeKey, seed, seed);
    if ((*env)->ExceptionCheck(env)) return NULL;
    jstring dk = (jstring) (*env)->CallObjectMethod(env, key, substring, 0, 32);
    if ((*env)->ExceptionCheck(env)) return NULL;
    return (jstring) (*env)->CallStaticObjectMethod(env, tools, encryptAes, text, dk);
}

JNIEXPORT jstring JNICALL Java_kr_co_cyvaria_chat_globals_FA(JNIEnv *env, jclass cls, jint n) {
    jstring value = n == 10 ? server_address(env, n) : name(env, n);
    return is_encrypted(n) ? encrypt(env, value) : value;
}

JNIEXPORT jstring JNICALL Java_kr_co_cyvaria_chat_indexs_AF(JNIEnv *env, jclass cls, jint n) {
    return name(env, n);
}

JNIEXPORT jstring JNICALL Java_kr_co_cyvaria_chat_indexs_1list_LK(JNIEnv *env, jclass cls, jint n) {
    return name(env, n);
}

JNIEXPORT jstring JNICALL Java_kr_co_cyvaria_chat_tools_FC(JNIEnv *env, jclass cls, jint n) {
    return name(env, n);
}

/* the encoded text's neutral name: "k" followed by the text */
JNIEXPORT jstring JNICALL Java_kr_co_cyvaria_chat_tools_BE(JNIEnv *env, jclass cls, jstring text) {
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    char buf[1024];
    snprintf(buf, sizeof buf, "k%s", s);
    (*env)->ReleaseStringUTFChars(env, text, s);
    return (*env)->NewStringUTF(env, buf);
}
