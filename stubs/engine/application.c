/*
 * Stand-in for the game's native engine, libapplication.so, which is not rebuilt here.
 * It implements ApplicationListener's natives: each logs one line through android.util.Log.i
 * with the tag "engine" and returns 1, the listener's success value. init asks for the GL
 * surface with the deepest colour depth that the listener offers; update swaps the buffers,
 * except between pause and resume.
 */
#include <jni.h>
#include <stdio.h>

static int paused;

static void logLine(JNIEnv *env, const char *text)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "engine"), (*env)->NewStringUTF(env, text));
}

static jmethodID method(JNIEnv *env, jobject self, const char *name, const char *signature)
{
	return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), name, signature);
}

/* Writes String.valueOf(object) into text. */
static void describe(JNIEnv *env, jobject object, char *text, size_t size)
{
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
	jstring value = (*env)->CallStaticObjectMethod(env, string, valueOf, object);
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	snprintf(text, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
}

JNIEXPORT jint JNICALL Java_com_drarelin_exhaustthing_ApplicationListener_init(JNIEnv *env, jobject self,
		jobject communityProxy, jobject adManager, jstring packagePath, jstring downloadedPath)
{
	char proxy[256], ads[256], package[1024], downloaded[1024], text[3000];
	describe(env, communityProxy, proxy, sizeof(proxy));
	describe(env, adManager, ads, sizeof(ads));
	describe(env, packagePath, package, sizeof(package));
	describe(env, downloadedPath, downloaded, sizeof(downloaded));
	snprintf(text, sizeof(text), "init(%s, %s, %s, %s)", proxy, ads, package, downloaded);
	logLine(env, text);
	paused = 0;

	jint count = (*env)->CallIntMethod(env, self, method(env, self, "getConfigCount", "()I")), depth = 0;
	for(jint i = 0; i < count; i++)
	{
		jint bits = (*env)->CallIntMethod(env, self, method(env, self, "getConfigBitsPerPelAt", "(I)I"), i);
		if(bits > depth)
			depth = bits;
	}
	jboolean created = (*env)->CallBooleanMethod(env, self, method(env, self, "create", "(I)Z"), depth);
	snprintf(text, sizeof(text), "create(%d) returned %s", depth, created ? "true" : "false");
	logLine(env, text);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_drarelin_exhaustthing_ApplicationListener_deinit(JNIEnv *env, jobject self)
{
	logLine(env, "deinit()");
	return 1;
}

JNIEXPORT jint JNICALL Java_com_drarelin_exhaustthing_ApplicationListener_resume(JNIEnv *env, jobject self)
{
	paused = 0;
	logLine(env, "resume()");
	return 1;
}

JNIEXPORT jint JNICALL Java_com_drarelin_exhaustthing_ApplicationListener_pause(JNIEnv *env, jobject self)
{
	paused = 1;
	logLine(env, "pause()");
	return 1;
}

JNIEXPORT jint JNICALL Java_com_drarelin_exhaustthing_ApplicationListener_update(JNIEnv *env, jobject self, jint stop)
{
	char text[64];
	if(!paused)
		(*env)->CallVoidMethod(env, self, method(env, self, "swapBuffers", "()V"));
	snprintf(text, sizeof(text), "update(%d)", stop);
	logLine(env, text);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_drarelin_exhaustthing_ApplicationListener_touchCallback(JNIEnv *env, jobject self, jfloatArray touchEventData)
{
	jsize length = (*env)->GetArrayLength(env, touchEventData);
	jfloat *data = (*env)->GetFloatArrayElements(env, touchEventData, NULL);
	char text[4096];
	size_t used = snprintf(text, sizeof(text), "touchCallback([");
	for(jsize i = 0; i < length && used < sizeof(text); i++)
		used += snprintf(text + used, sizeof(text) - used, "%s%g", i ? ", " : "", data[i]);
	if(used < sizeof(text))
		snprintf(text + used, sizeof(text) - used, "])");
	(*env)->ReleaseFloatArrayElements(env, touchEventData, data, JNI_ABORT);
	logLine(env, text);
	return 1;
}

JNIEXPORT jint JNICALL Java_com_drarelin_exhaustthing_ApplicationListener_keyCallback(JNIEnv *env, jobject self, jint action, jint keyCode)
{
	char text[64];
	snprintf(text, sizeof(text), "keyCallback(%d, %d)", action, keyCode);
	logLine(env, text);
	return 1;
}
