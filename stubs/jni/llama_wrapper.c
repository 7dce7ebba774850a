/*
 * Stand-in for the llama_wrapper JNI library (a llama.cpp wrapper: an on-device engine, not rebuilt here).
 * It loads no model: initLlamaModel accepts any readable file, and llamaStream streams back, word by word up
 * to maxTokens, the text of the prompt's source block ([CONTEXT]:, [SOURCE TEXT]:, [EXAM...]:) or else the
 * user's turn. NativeKeys answers empty strings.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static volatile int cancelled = 0;

/* Start and length of the text to echo: the first source block, else the user's turn, else the prompt. */
static void answer_span(const char *prompt, const char **start, size_t *len) {
    static const char *markers[] = {"[CONTEXT]: ", "[SOURCE TEXT]: ", "[EXAM"};
    const char *from = NULL;
    for (int i = 0; i < 3 && from == NULL; i++) {
        const char *hit = strstr(prompt, markers[i]);
        if (hit != NULL) {
            const char *colon = strstr(hit, "]: ");
            if (colon != NULL) from = colon + 3;
        }
    }
    if (from == NULL) {
        const char *user = strstr(prompt, "<|im_start|>user\n");
        from = user != NULL ? user + strlen("<|im_start|>user\n") : prompt;
    }
    const char *end = from + strlen(from);
    const char *stop = strstr(from, "<|im_end|>");
    if (stop != NULL && stop < end) end = stop;
    stop = strstr(from, "\n[");
    if (stop != NULL && stop < end) end = stop;
    *start = from;
    *len = (size_t) (end - from);
}

static void stream(JNIEnv *env, jstring prompt, jint maxTokens, jobject callback) {
    const char *text = (*env)->GetStringUTFChars(env, prompt, NULL);
    if (text == NULL) return;
    jclass cls = (*env)->GetObjectClass(env, callback);
    jmethodID onToken = (*env)->GetMethodID(env, cls, "onToken", "(Ljava/lang/String;)V");
    const char *from;
    size_t len;
    answer_span(text, &from, &len);
    char *word = malloc(len + 2);
    size_t i = 0;
    int sent = 0;
    cancelled = 0;
    while (i < len && sent < maxTokens && !cancelled && onToken != NULL) {
        while (i < len && (from[i] == ' ' || from[i] == '\n' || from[i] == '\t' || from[i] == '\r')) i++;
        size_t w = 0;
        if (sent > 0) word[w++] = ' ';
        while (i < len && from[i] != ' ' && from[i] != '\n' && from[i] != '\t' && from[i] != '\r') word[w++] = from[i++];
        if (w == 0 || (sent > 0 && w == 1)) break;
        word[w] = '\0';
        jstring token = (*env)->NewStringUTF(env, word);
        (*env)->CallVoidMethod(env, callback, onToken, token);
        (*env)->DeleteLocalRef(env, token);
        if ((*env)->ExceptionCheck(env)) break;
        sent++;
    }
    free(word);
    (*env)->ReleaseStringUTFChars(env, prompt, text);
}

static jboolean init_model(JNIEnv *env, jstring path) {
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = file != NULL ? fopen(file, "rb") : NULL;
    if (f != NULL) fclose(f);
    if (file != NULL) (*env)->ReleaseStringUTFChars(env, path, file);
    return f != NULL ? JNI_TRUE : JNI_FALSE;
}

#define ENGINE(PREFIX) \
    JNIEXPORT jboolean JNICALL PREFIX##_initLlamaModel(JNIEnv *env, jobject self, jstring path) { return init_model(env, path); } \
    JNIEXPORT void JNICALL PREFIX##_llamaStream(JNIEnv *env, jobject self, jstring prompt, jint maxTokens, jobject callback) { stream(env, prompt, maxTokens, callback); } \
    JNIEXPORT void JNICALL PREFIX##_setCancelled(JNIEnv *env, jobject self, jboolean value) { cancelled = value ? 1 : 0; } \
    JNIEXPORT void JNICALL PREFIX##_clearKVCache(JNIEnv *env, jobject self) {} \
    JNIEXPORT void JNICALL PREFIX##_freeLlamaModel(JNIEnv *env, jobject self) {}

ENGINE(Java_com_elnolio_ai_zimsec_AIManager)
ENGINE(Java_com_elnolio_aioffline_data_OfflineAIEngine)

JNIEXPORT jstring JNICALL Java_com_elnolio_aioffline_util_NativeKeys_getPaynowId(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL Java_com_elnolio_aioffline_util_NativeKeys_getPaynowKey(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "");
}
