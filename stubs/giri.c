/*
 * Stand-in for the game's C++ half, the native library "giri" (not part of this repository). It
 * defines the native callbacks of jp.obreto.giri.OSHelper and jp.obreto.giri.Purchase, and each
 * prints one line to stderr with what arrived. The C++ side finds its delegate by the pointer, so
 * Purchase's callbacks print m_nPointer too. stdout is left alone: surefire talks over it.
 */
#include <jni.h>
#include <stdio.h>

static void print_string(JNIEnv *env, jstring value)
{
    if (value == NULL) {
        fprintf(stderr, "null\n");
    } else {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        fprintf(stderr, "%s\n", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
    fflush(stderr);
}

static jlong pointer_of(JNIEnv *env, jobject purchase)
{
    jclass cls = (*env)->GetObjectClass(env, purchase);
    return (*env)->GetLongField(env, purchase, (*env)->GetFieldID(env, cls, "m_nPointer", "J"));
}

JNIEXPORT void JNICALL Java_jp_obreto_giri_OSHelper_onTookPicture(JNIEnv *env, jclass cls, jlong delegate, jstring path)
{
    fprintf(stderr, "giri: onTookPicture delegate=%lld path=", (long long) delegate);
    print_string(env, path);
}

JNIEXPORT void JNICALL Java_jp_obreto_giri_Purchase_onPurchaseFailed(JNIEnv *env, jobject self)
{
    fprintf(stderr, "giri: onPurchaseFailed pointer=%lld\n", (long long) pointer_of(env, self));
    fflush(stderr);
}

JNIEXPORT void JNICALL Java_jp_obreto_giri_Purchase_onPurchased(JNIEnv *env, jobject self, jstring productID)
{
    fprintf(stderr, "giri: onPurchased pointer=%lld productID=", (long long) pointer_of(env, self));
    print_string(env, productID);
}

JNIEXPORT void JNICALL Java_jp_obreto_giri_Purchase_onPurchaseRestoreFailed(JNIEnv *env, jobject self)
{
    fprintf(stderr, "giri: onPurchaseRestoreFailed pointer=%lld\n", (long long) pointer_of(env, self));
    fflush(stderr);
}

JNIEXPORT void JNICALL Java_jp_obreto_giri_Purchase_onPurchaseRestored(JNIEnv *env, jobject self, jstring productID)
{
    fprintf(stderr, "giri: onPurchaseRestored pointer=%lld productID=", (long long) pointer_of(env, self));
    print_string(env, productID);
}
