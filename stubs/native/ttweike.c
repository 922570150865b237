/* Stand-in for the native engine library libttweike (a renderer, not rebuilt here): it implements the
 * native methods of ttweike/* and ttweike/core/*, draws nothing, and gives back the paths, the audio URL
 * and the result codes (0 = OK) that the Java side needs, so the player plays the lecture's voice. */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

enum { WK_OK = 0, WK_ENOENT = 1, WK_ENCODE = 2, WK_ENOMEM = 3 };
typedef struct { char src[1024]; int isDir; int curTime; } WKCtx;

static int isFile(const char *p) { struct stat s; return stat(p, &s) == 0 && S_ISREG(s.st_mode); }
static int isDir(const char *p)  { struct stat s; return stat(p, &s) == 0 && S_ISDIR(s.st_mode); }
static void join(char *out, size_t n, const char *dir, const char *name) {   /* LWKPackage.pathOfFile */
    size_t l = strlen(dir);
    snprintf(out, n, (l && dir[l - 1] == '/') ? "%s%s" : "%s/%s", dir, name);
}
static jstring joinJ(JNIEnv *env, jstring jdir, const char *name) {
    if (!jdir) return NULL;
    const char *d = (*env)->GetStringUTFChars(env, jdir, NULL);
    char buf[2048]; join(buf, sizeof buf, d, name);
    (*env)->ReleaseStringUTFChars(env, jdir, d);
    return (*env)->NewStringUTF(env, buf);
}
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *r) { (void)vm; (void)r; return JNI_VERSION_1_6; }

JNIEXPORT void JNICALL Java_com_jaldarix_ttweike_core_WKCInitializer_nativeInit(JNIEnv *e, jclass c, jobject loader)
{ (void)e; (void)c; (void)loader; }
JNIEXPORT jboolean JNICALL Java_com_jaldarix_ttweike_core_WKCError_nativeIsPlayerEncodeNoSupport(JNIEnv *e, jobject o, jint code)
{ (void)e; (void)o; return code == WK_ENCODE ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT void JNICALL Java_com_jaldarix_ttweike_core_WKCSurfaceView_eventSurfaceCreated(JNIEnv *e, jobject o, jlong u, jobject s) { (void)e; (void)o; (void)u; (void)s; }
JNIEXPORT void JNICALL Java_com_jaldarix_ttweike_core_WKCSurfaceView_eventSurfaceChanged(JNIEnv *e, jobject o, jlong u, jobject s, jint f, jint w, jint h) { (void)e; (void)o; (void)u; (void)s; (void)f; (void)w; (void)h; }
JNIEXPORT void JNICALL Java_com_jaldarix_ttweike_core_WKCSurfaceView_eventSurfaceDestroyed(JNIEnv *e, jobject o, jlong u, jobject s) { (void)e; (void)o; (void)u; (void)s; }
JNIEXPORT void JNICALL Java_com_jaldarix_ttweike_core_WKCJNICaller_eventDisplayLinkIdle(JNIEnv *e, jclass c, jlong u) { (void)e; (void)c; (void)u; }

JNIEXPORT jstring JNICALL Java_com_jaldarix_ttweike_WKTHelper_pathOfPrepare(JNIEnv *e, jclass c, jstring pathTT)
{ (void)c; return joinJ(e, pathTT, "prepare.zip"); }

JNIEXPORT jlong JNICALL Java_com_jaldarix_ttweike_WKTPlayerView_nativeCreateContext(JNIEnv *e, jobject o)
{ (void)e; (void)o; return (jlong)(intptr_t)calloc(1, sizeof(WKCtx)); }
JNIEXPORT void JNICALL Java_com_jaldarix_ttweike_WKTPlayerView_nativeDestroyContext(JNIEnv *e, jobject o, jlong ctx)
{ (void)e; (void)o; free((void *)(intptr_t)ctx); }          /* finalize(): may be 0 */
JNIEXPORT jint JNICALL Java_com_jaldarix_ttweike_WKTPlayerView_nativeInitContext(JNIEnv *e, jobject o, jlong ctx, jstring url)
{
    (void)o; WKCtx *c = (WKCtx *)(intptr_t)ctx; char data[2048];
    if (!c) return WK_ENOMEM;
    if (!url) return WK_ENOENT;
    const char *u = (*e)->GetStringUTFChars(e, url, NULL);
    snprintf(c->src, sizeof c->src, "%s", u);
    (*e)->ReleaseStringUTFChars(e, url, u);
    c->isDir = isDir(c->src);
    if (c->isDir) { join(data, sizeof data, c->src, "data"); return isFile(data) ? WK_OK : WK_ENOENT; }
    return isFile(c->src) ? WK_OK : WK_ENOENT;              /* downloaded prepare file: accepted unread */
}
JNIEXPORT jstring JNICALL Java_com_jaldarix_ttweike_WKTPlayerView_nativeGetAudioPath(JNIEnv *e, jobject o, jlong ctx)
{
    (void)o; WKCtx *c = (WKCtx *)(intptr_t)ctx; char p[2048];
    if (!c || !c->isDir) return NULL;
    join(p, sizeof p, c->src, "sound.aac");
    if (!isFile(p)) join(p, sizeof p, c->src, "sound.mp3");  /* audioIsAAC == false packages */
    return isFile(p) ? (*e)->NewStringUTF(e, p) : NULL;
}
JNIEXPORT jstring JNICALL Java_com_jaldarix_ttweike_WKTPlayerView_nativeGetAudioURL(JNIEnv *e, jobject o, jlong ctx, jstring dir)
{ (void)o; (void)ctx; return joinJ(e, dir, "sound.aac"); }  /* assumed server layout */
JNIEXPORT void JNICALL Java_com_jaldarix_ttweike_WKTPlayerView_nativeUpdate(JNIEnv *e, jobject o, jlong ctx, jint t)
{ (void)e; (void)o; WKCtx *c = (WKCtx *)(intptr_t)ctx; if (c) c->curTime = t; }
