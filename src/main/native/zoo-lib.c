/* zoo-lib: the server URLs, URL templates, database name and encryption key that misc/Util reads at start. */
#include <jni.h>
#include <string.h>

static const char *VALUES[] = {
    "",
    "",
    "/files/%d/%d/",
    "/files/%d/%d/cover.png",
    "/clientapi/v1/groups/",
    "keosk.db",
    "/files/%d/%d/index/%s",
    "/files/%d/%d/index/%s",
    "https://dev.magazine-host.example",
    "https://api.magazine-host.example",
    "",
    "/mobile/search.php?mag_id=%d",
    "/clientapi/v1/magazines/keosk_app?category_id=%d&page_start=%d&page_length=%d",
    "",
    "/files/%d/%d/thumbs.zip",
    "Zr4tKe0sk-P1nkEl"
};

JNIEXPORT jbyteArray JNICALL Java_com_zenratra_keosklib_misc_Util_getPinkElephant(JNIEnv *env, jclass clazz, jint index)
{
    const char *value = (index >= 0 && index < (jint) (sizeof(VALUES) / sizeof(VALUES[0]))) ? VALUES[index] : "";
    jsize length = (jsize) strlen(value);
    jbyteArray result = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) value);
    return result;
}
