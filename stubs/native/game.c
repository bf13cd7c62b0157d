/*
 * Stand-in for the game engine (libgame.so). The real engine is a native renderer that can't be
 * had here; this one defines every native method that GameRenderer and GameBitmap declare, and
 * each writes its name and arguments to stderr (and appends them to the file named by ENGINE_LOG,
 * when that is set), so that a run shows what the engine was handed. It draws nothing.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void report(const char *format, ...)
{
	va_list args;
	const char *path = getenv("ENGINE_LOG");
	va_start(args, format);
	fputs("engine: ", stderr);
	vfprintf(stderr, format, args);
	fputc('\n', stderr);
	va_end(args);
	if (path != NULL) {
		FILE *log = fopen(path, "a");
		if (log != NULL) {
			va_start(args, format);
			vfprintf(log, format, args);
			fputc('\n', log);
			va_end(args);
			fclose(log);
		}
	}
}

/* Reports a Java string argument; the UTF chars are released before returning. */
static void reportText(JNIEnv *env, const char *format, jstring text, int a, int b)
{
	const char *chars = text == NULL ? NULL : (*env)->GetStringUTFChars(env, text, NULL);
	report(format, chars == NULL ? "" : chars, a, b);
	if (chars != NULL) {
		(*env)->ReleaseStringUTFChars(env, text, chars);
	}
}

static void reportTouches(JNIEnv *env, const char *name, jintArray ids, jfloatArray xs, jfloatArray ys)
{
	jsize count = (*env)->GetArrayLength(env, ids);
	jint *id = (*env)->GetIntArrayElements(env, ids, NULL);
	jfloat *x = (*env)->GetFloatArrayElements(env, xs, NULL);
	jfloat *y = (*env)->GetFloatArrayElements(env, ys, NULL);
	for (jsize i = 0; i < count; i++) {
		report("%s(%d, %.1f, %.1f)", name, id[i], x[i], y[i]);
	}
	(*env)->ReleaseFloatArrayElements(env, ys, y, JNI_ABORT);
	(*env)->ReleaseFloatArrayElements(env, xs, x, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, ids, id, JNI_ABORT);
}

#define RENDERER(name) JNIEXPORT void JNICALL Java_org_elmetra_lib_GameRenderer_##name

RENDERER(nativeInit)(JNIEnv *env, jclass cls, jint width, jint height, jstring packageName, jstring resourcePath, jstring writeablePath)
{
	report("nativeInit(%d, %d)", width, height);
	reportText(env, "  packageName %s", packageName, 0, 0);
	reportText(env, "  resourcePath %s", resourcePath, 0, 0);
	reportText(env, "  writeablePath %s", writeablePath, 0, 0);
}

RENDERER(nativeResize)(JNIEnv *env, jclass cls, jint width, jint height) { report("nativeResize(%d, %d)", width, height); }
RENDERER(nativeRender)(JNIEnv *env, jclass cls) { }
RENDERER(nativeLoginComplete)(JNIEnv *env, jclass cls, jstring content) { reportText(env, "nativeLoginComplete(%s)", content, 0, 0); }
RENDERER(nativePurchaseResult)(JNIEnv *env, jclass cls, jstring content) { reportText(env, "nativePurchaseResult(%s)", content, 0, 0); }
RENDERER(nativeWebLoadFinished)(JNIEnv *env, jclass cls, jstring url) { reportText(env, "nativeWebLoadFinished(%s)", url, 0, 0); }

RENDERER(nativeWebLoadErrorOccurred)(JNIEnv *env, jclass cls, jstring url, jint errorCode, jstring description)
{
	reportText(env, "nativeWebLoadErrorOccurred(%s, %d)", url, errorCode, 0);
	reportText(env, "  description %s", description, 0, 0);
}

RENDERER(nativeWebCallback)(JNIEnv *env, jclass cls, jstring content) { reportText(env, "nativeWebCallback(%s)", content, 0, 0); }
RENDERER(nativeTouchesBegin)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y) { report("nativeTouchesBegin(%d, %.1f, %.1f)", id, x, y); }
RENDERER(nativeTouchesEnd)(JNIEnv *env, jclass cls, jint id, jfloat x, jfloat y) { report("nativeTouchesEnd(%d, %.1f, %.1f)", id, x, y); }
RENDERER(nativeTouchesMove)(JNIEnv *env, jclass cls, jintArray ids, jfloatArray xs, jfloatArray ys) { reportTouches(env, "nativeTouchesMove", ids, xs, ys); }
RENDERER(nativeTouchesCancel)(JNIEnv *env, jclass cls, jintArray ids, jfloatArray xs, jfloatArray ys) { reportTouches(env, "nativeTouchesCancel", ids, xs, ys); }

RENDERER(nativeScaleView)(JNIEnv *env, jclass cls, jfloat scaleX, jfloat scaleY, jfloat offsetX, jfloat offsetY)
{
	report("nativeScaleView(%.2f, %.2f, %.1f, %.1f)", scaleX, scaleY, offsetX, offsetY);
}

RENDERER(nativeKeyDown)(JNIEnv *env, jclass cls, jint keyCode) { report("nativeKeyDown(%d)", keyCode); }
RENDERER(nativeKeyUp)(JNIEnv *env, jclass cls, jint keyCode) { report("nativeKeyUp(%d)", keyCode); }
RENDERER(nativeSetEditText)(JNIEnv *env, jclass cls, jstring text, jint index, jint length) { reportText(env, "nativeSetEditText(%s, %d, %d)", text, index, length); }
RENDERER(nativeOnPause)(JNIEnv *env, jclass cls) { report("nativeOnPause()"); }
RENDERER(nativeOnResume)(JNIEnv *env, jclass cls) { report("nativeOnResume()"); }
RENDERER(nativeFadeOutCallback)(JNIEnv *env, jclass cls) { report("nativeFadeOutCallback()"); }
RENDERER(nativeFadeInCallback)(JNIEnv *env, jclass cls) { report("nativeFadeInCallback()"); }

/* The pixels are reported by their count and by how many are not fully transparent. */
JNIEXPORT void JNICALL Java_org_elmetra_lib_GameBitmap_nativeInitBitmapDC(JNIEnv *env, jclass cls, jint width, jint height, jfloat sx, jfloat sy, jbyteArray pixels)
{
	jsize length = (*env)->GetArrayLength(env, pixels);
	jbyte *bytes = (*env)->GetByteArrayElements(env, pixels, NULL);
	int drawn = 0;
	for (jsize i = 0; i + 3 < length; i += 4) {
		if (bytes[i] != 0 || bytes[i + 1] != 0 || bytes[i + 2] != 0 || bytes[i + 3] != 0) {
			drawn++;
		}
	}
	(*env)->ReleaseByteArrayElements(env, pixels, bytes, JNI_ABORT);
	report("nativeInitBitmapDC(%d, %d, %.3f, %.3f, %d bytes, %d drawn)", width, height, sx, sy, length, drawn);
}
