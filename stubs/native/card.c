/*
 * Stand-in for the game's native library libcard (the Cocos2d-x game itself is not here): it
 * implements CardActivity's native methods and logs each call through android.util.Log under the
 * tag "card", as "nativeInitEnv" or "<channel> <json>", so that the start and the tests can read
 * what the game was sent.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void logLine(JNIEnv *env, const char *line) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "card"), (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_valtavik_card_CardActivity_nativeInitEnv(JNIEnv *env, jobject self) {
    logLine(env, "nativeInitEnv");
}

JNIEXPORT void JNICALL Java_com_valtavik_card_CardActivity_nativeCallIn(JNIEnv *env, jobject self, jint channel, jstring data) {
    const char *text = (*env)->GetStringUTFChars(env, data, NULL);
    char *line = malloc(strlen(text) + 16);
    sprintf(line, "%d %s", (int) channel, text);
    logLine(env, line);
    free(line);
    (*env)->ReleaseStringUTFChars(env, data, text);
}
