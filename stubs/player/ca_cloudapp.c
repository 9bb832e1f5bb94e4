/*
 * Stand-in for the native cloud app player (libca_cloudapp and libdemo), which can't be had here.
 * The build makes both libraries from this file. It holds only the natives that CaPlayer calls.
 * Per player it keeps what the Java side hands it (the config, the surface, the lifecycle state
 * and the input reports) and plays nothing: no stream is opened and no video is decoded.
 * ccGetStatistics gives one line built from that state, so a run sees what reached the player.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    const char *state;
    char ip[64];
    int port;
    char token[256];
    char deviceId[64];
    int mouseMode;
    int decodeMode;
    int debugMode;
    int hasSurface;
    int appCloseCallback;
    int touches;
    int mice;
    int keys;
    char lastTouch[128];
    char lastMouse[64];
    char lastKey[32];
} Player;

static int nativeInitCount = 0;

#define PLAYER(pointer) ((Player *) (intptr_t) (pointer))

static void copyString(JNIEnv *env, jstring value, char *target, size_t size) {
    target[0] = '\0';
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(target, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

static jint getInt(JNIEnv *env, jobject object, const char *getter) {
    jclass cls = (*env)->GetObjectClass(env, object);
    return (*env)->CallIntMethod(env, object, (*env)->GetMethodID(env, cls, getter, "()I"));
}

static void getString(JNIEnv *env, jobject object, const char *getter, char *target, size_t size) {
    jclass cls = (*env)->GetObjectClass(env, object);
    jmethodID method = (*env)->GetMethodID(env, cls, getter, "()Ljava/lang/String;");
    jstring value = (jstring) (*env)->CallObjectMethod(env, object, method);
    copyString(env, value, target, size);
}

static jint intField(JNIEnv *env, jobject object, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, object);
    return (*env)->GetIntField(env, object, (*env)->GetFieldID(env, cls, name, "I"));
}

static jfloat floatField(JNIEnv *env, jobject object, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, object);
    return (*env)->GetFloatField(env, object, (*env)->GetFieldID(env, cls, name, "F"));
}

static jint setState(jlong pointer, const char *state) {
    if (pointer == 0) {
        return -1;
    }
    PLAYER(pointer)->state = state;
    return 0;
}

JNIEXPORT void JNICALL Java_com_huawei_cloudapp_CaPlayer_ccNativeInit(
        JNIEnv *env, jobject thiz, jint sdkVersion, jint supportSurfaceEncoders) {
    nativeInitCount++;
}

/* A player can only be made once the process-wide init has run; 0 refuses. */
JNIEXPORT jlong JNICALL Java_com_huawei_cloudapp_CaPlayer_ccCreateInstance(JNIEnv *env, jobject thiz) {
    if (nativeInitCount == 0) {
        return 0;
    }
    Player *player = calloc(1, sizeof(Player));
    if (player == NULL) {
        return 0;
    }
    player->state = "created";
    return (jlong) (intptr_t) player;
}

JNIEXPORT jint JNICALL Java_com_huawei_cloudapp_CaPlayer_ccSetConfig(
        JNIEnv *env, jobject thiz, jlong pointer, jobject config) {
    if (pointer == 0 || config == NULL) {
        return -1;
    }
    Player *player = PLAYER(pointer);
    getString(env, config, "getIp", player->ip, sizeof(player->ip));
    player->port = getInt(env, config, "getPort");
    getString(env, config, "getToken", player->token, sizeof(player->token));
    getString(env, config, "getDeviceID", player->deviceId, sizeof(player->deviceId));
    player->mouseMode = getInt(env, config, "getAuth");
    player->decodeMode = getInt(env, config, "getDecodeMode");
    player->debugMode = getInt(env, config, "getEnabledDebugMode");
    return 0;
}

JNIEXPORT void JNICALL Java_com_huawei_cloudapp_CaPlayer_ccSetVideoSurface(
        JNIEnv *env, jobject thiz, jlong pointer, jobject surface) {
    if (pointer != 0) {
        PLAYER(pointer)->hasSurface = surface != NULL;
    }
}

JNIEXPORT jint JNICALL Java_com_huawei_cloudapp_CaPlayer_ccStart(JNIEnv *env, jobject thiz, jlong pointer) {
    return setState(pointer, "started");
}

JNIEXPORT jint JNICALL Java_com_huawei_cloudapp_CaPlayer_ccOnPause(JNIEnv *env, jobject thiz, jlong pointer) {
    return setState(pointer, "paused");
}

JNIEXPORT jint JNICALL Java_com_huawei_cloudapp_CaPlayer_ccOnResume(JNIEnv *env, jobject thiz, jlong pointer) {
    return setState(pointer, "resumed");
}

JNIEXPORT jint JNICALL Java_com_huawei_cloudapp_CaPlayer_ccOnRestart(JNIEnv *env, jobject thiz, jlong pointer) {
    return setState(pointer, "restarted");
}

/* Ends the remote app; once the app-close callback is set, the Java side is told. */
JNIEXPORT void JNICALL Java_com_huawei_cloudapp_CaPlayer_ccRelease(JNIEnv *env, jobject thiz, jlong pointer) {
    if (pointer == 0) {
        return;
    }
    Player *player = PLAYER(pointer);
    int appCloseCallback = player->appCloseCallback;
    free(player);
    if (appCloseCallback) {
        jclass cls = (*env)->GetObjectClass(env, thiz);
        (*env)->CallStaticVoidMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "onAppClosed", "()V"));
    }
}

JNIEXPORT void JNICALL Java_com_huawei_cloudapp_CaPlayer_ccReportTouch(
        JNIEnv *env, jobject thiz, jlong pointer, jobject touch) {
    if (pointer == 0 || touch == NULL) {
        return;
    }
    Player *player = PLAYER(pointer);
    player->touches++;
    snprintf(player->lastTouch, sizeof(player->lastTouch), "%d/%d/%d/%.1f/%.1f/%.2f/%dx%d/%d",
             intField(env, touch, "touchDevId"), intField(env, touch, "pointerFingerId"),
             intField(env, touch, "action"), floatField(env, touch, "x"), floatField(env, touch, "y"),
             floatField(env, touch, "pressure"), intField(env, touch, "width"),
             intField(env, touch, "height"), intField(env, touch, "flags"));
}

JNIEXPORT void JNICALL Java_com_huawei_cloudapp_CaPlayer_ccReportMouseEvent(
        JNIEnv *env, jobject thiz, jlong pointer, jint type, jfloat offsetX, jfloat offsetY) {
    if (pointer == 0) {
        return;
    }
    Player *player = PLAYER(pointer);
    player->mice++;
    snprintf(player->lastMouse, sizeof(player->lastMouse), "%d/%.1f/%.1f", type, offsetX, offsetY);
}

JNIEXPORT void JNICALL Java_com_huawei_cloudapp_CaPlayer_ccReportKeyboardEvent(
        JNIEnv *env, jobject thiz, jlong pointer, jint keyCode, jint operationType) {
    if (pointer == 0) {
        return;
    }
    Player *player = PLAYER(pointer);
    player->keys++;
    snprintf(player->lastKey, sizeof(player->lastKey), "%d/%d", keyCode, operationType);
}

/* 1, a desktop app that keeps the pointer captured, once the player has started; else 0. */
JNIEXPORT jint JNICALL Java_com_huawei_cloudapp_CaPlayer_ccGetAppType(JNIEnv *env, jobject thiz, jlong pointer) {
    if (pointer == 0) {
        return -1;
    }
    return strcmp(PLAYER(pointer)->state, "created") != 0;
}

JNIEXPORT jstring JNICALL Java_com_huawei_cloudapp_CaPlayer_ccGetStatistics(
        JNIEnv *env, jobject thiz, jlong pointer) {
    if (pointer == 0) {
        return (*env)->NewStringUTF(env, "");
    }
    Player *player = PLAYER(pointer);
    char line[1024];
    snprintf(line, sizeof(line),
             "state=%s addr=%s:%d token=%s device=%s mousemode=%d decode=%d debug=%d surface=%d"
             " touches=%d lasttouch=%s mice=%d lastmouse=%s keys=%d lastkey=%s",
             player->state, player->ip, player->port, player->token, player->deviceId,
             player->mouseMode, player->decodeMode, player->debugMode, player->hasSurface,
             player->touches, player->lastTouch, player->mice, player->lastMouse, player->keys,
             player->lastKey);
    return (*env)->NewStringUTF(env, line);
}

JNIEXPORT jint JNICALL Java_com_huawei_cloudapp_CaPlayer_ccInitAppCloseCallback(
        JNIEnv *env, jobject thiz, jlong pointer) {
    if (pointer == 0) {
        return -1;
    }
    PLAYER(pointer)->appCloseCallback = 1;
    return 0;
}
