/*
 * Stand-in for the native library "info" that com.EVTALIA.offer.score.MyService loads
 * (the real library is not to be had). getInfo answers the activation report made
 * from its five arguments: adId=...&packages=...&deviceId=...&uid=...&appId=...
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const char *chars(JNIEnv *env, jstring s) {
    return s == NULL ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
}

static void release(JNIEnv *env, jstring s, const char *c) {
    if (c != NULL) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jstring JNICALL Java_com_EVTALIA_offer_score_MyService_getInfo(JNIEnv *env,
        jobject self, jstring adId, jstring packages, jstring deviceId, jstring uid, jstring appId) {
    jstring args[5] = {adId, packages, deviceId, uid, appId};
    const char *names[5] = {"adId", "packages", "deviceId", "uid", "appId"};
    const char *values[5];
    size_t size = 1;
    for (int i = 0; i < 5; i++) {
        values[i] = chars(env, args[i]);
        size += strlen(names[i]) + 2 + (values[i] == NULL ? 0 : strlen(values[i]));
    }
    char *report = malloc(size);
    report[0] = '\0';
    for (int i = 0; i < 5; i++) {
        if (i > 0) strcat(report, "&");
        strcat(report, names[i]);
        strcat(report, "=");
        if (values[i] != NULL) strcat(report, values[i]);
        release(env, args[i], values[i]);
    }
    jstring answer = (*env)->NewStringUTF(env, report);
    free(report);
    return answer;
}
