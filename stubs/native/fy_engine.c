/*
 * Stand-in for the game's native engine, which is not part of this project and is not rebuilt.
 * The build compiles this file into one shared library under each name that FuelNativeActivity
 * loads. It implements every native method that the Java side declares, and each one only prints
 * a line with the call's name and the values it got to System.out, so that a run shows what the
 * engine received.
 */
#include <jni.h>
#include <stdio.h>

#define LINE_SIZE 4096
#define BODY_SHOWN 1024

static void say(JNIEnv *env, const char *line)
{
	jclass systemClass = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, systemClass, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, systemClass, outField);
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* Writes String.valueOf(object) into text. */
static void textOf(JNIEnv *env, jobject object, char *text, size_t size)
{
	jclass stringClass = (*env)->FindClass(env, "java/lang/String");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, stringClass, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
	jstring string = (jstring) (*env)->CallStaticObjectMethod(env, stringClass, valueOf, object);
	const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
	snprintf(text, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, string, chars);
}

JNIEXPORT void JNICALL Java_fuel_FuelNativeActivity_receivedCharacters(JNIEnv *env, jobject activity, jstring chars)
{
	char text[LINE_SIZE / 2], line[LINE_SIZE];
	textOf(env, chars, text, sizeof text);
	snprintf(line, sizeof line, "[engine stand-in] receivedCharacters(%s)", text);
	say(env, line);
}

JNIEXPORT void JNICALL Java_fuel_FuelNativeActivity_receivedDelete(JNIEnv *env, jobject activity)
{
	say(env, "[engine stand-in] receivedDelete()");
}

JNIEXPORT void JNICALL Java_fuel_FuelNativeActivity_receivedLocalNotification(JNIEnv *env, jobject activity, jobject userInfo)
{
	char text[LINE_SIZE / 2], line[LINE_SIZE];
	textOf(env, userInfo, text, sizeof text);
	snprintf(line, sizeof line, "[engine stand-in] receivedLocalNotification(%s)", text);
	say(env, line);
}

JNIEXPORT void JNICALL Java_fuel_fy_1libraries_fy_1camera_FY_1Camera_preview(JNIEnv *env, jclass cls, jbyteArray frame, jobject camera,
		jboolean storeRGB565, jint width, jint height, jboolean mirror)
{
	char line[LINE_SIZE];
	snprintf(line, sizeof line, "[engine stand-in] preview(%d bytes, storeRGB565=%s, %dx%d, mirror=%s)",
			frame ? (*env)->GetArrayLength(env, frame) : 0, storeRGB565 ? "true" : "false", width, height, mirror ? "true" : "false");
	say(env, line);
}

JNIEXPORT void JNICALL Java_fuel_fy_1libraries_fy_1sensors_FY_1Gyroscope_fyOnSensorData(JNIEnv *env, jclass cls, jdouble azimuth,
		jdouble pitch, jdouble roll, jdouble yaw, jdouble inclination)
{
	char line[LINE_SIZE];
	snprintf(line, sizeof line, "[engine stand-in] fyOnSensorData(azimuth=%f, pitch=%f, roll=%f, yaw=%f, inclination=%f)",
			azimuth, pitch, roll, yaw, inclination);
	say(env, line);
}

/* The body is shown as text, its first BODY_SHOWN bytes, with each byte outside printable ASCII as '.'. */
JNIEXPORT void JNICALL Java_fuel_fy_1libraries_fy_1network_FY_1Network_1Android_1ConnectionTask_receivedResponse(JNIEnv *env,
		jobject task, jint connectionID, jint statusCode, jbyteArray body)
{
	char text[BODY_SHOWN + 1], line[LINE_SIZE];
	jsize length = body ? (*env)->GetArrayLength(env, body) : 0;
	jsize shown = length < BODY_SHOWN ? length : BODY_SHOWN;
	jbyte bytes[BODY_SHOWN];
	if (shown > 0)
	{
		(*env)->GetByteArrayRegion(env, body, 0, shown, bytes);
	}
	for (jsize i = 0; i < shown; i++)
	{
		text[i] = (bytes[i] >= 0x20 && bytes[i] < 0x7f) ? (char) bytes[i] : '.';
	}
	text[shown] = '\0';
	snprintf(line, sizeof line, "[engine stand-in] receivedResponse(%d, %d, %d bytes: %s)", connectionID, statusCode, length, text);
	say(env, line);
}
