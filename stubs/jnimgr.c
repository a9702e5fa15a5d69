/*
 * Stand-in for the native game (libJniMgr.so) that drives com.wd.jni.JniMgr; it is not the game.
 * init reads typed lines from standard input and calls the matching public statics of JniMgr and
 * JniMgr2, printing each result as "NAME -> true|false"; every native callback prints one line
 * with its arguments. At the end of input init returns.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

static void say(const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	vprintf(fmt, ap);
	va_end(ap);
	putchar('\n');
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnConnect(JNIEnv *env, jclass cls) { say("OnConnect"); }
JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnTimeout(JNIEnv *env, jclass cls) { say("OnTimeout"); }
JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnReconnect(JNIEnv *env, jclass cls) { say("OnReconnect"); }
JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnReady(JNIEnv *env, jclass cls) { say("OnReady"); }
JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnDisconnect(JNIEnv *env, jclass cls) { say("OnDisconnect"); }
JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnNetworkFail(JNIEnv *env, jclass cls, jint code) { say("OnNetworkFail %d", code); }
JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnAccessDenied(JNIEnv *env, jclass cls, jint type) { say("OnAccessDenied %d", type); }
JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnOutPlay(JNIEnv *env, jclass cls, jint sn) { say("OnOutPlay %d", sn); }

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_OnCommand(JNIEnv *env, jclass cls, jint sn, jint msgId, jbyteArray data)
{
	char text[1024];
	jsize n = (*env)->GetArrayLength(env, data);
	if (n > (jsize) sizeof text - 1)
		n = sizeof text - 1;
	(*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) text);
	for (jsize i = 0; i < n; i++)
		if ((unsigned char) text[i] < 32)
			text[i] = '.';
	text[n] = 0;
	say("OnCommand %d %d %s", sn, msgId, text);
}

static jclass mgr, mgr2;

/* Calls a static boolean method and prints its result under the line's name. */
static void call(JNIEnv *env, const char *name, jclass cls, const char *method, const char *sig, ...)
{
	va_list ap;
	va_start(ap, sig);
	jboolean ret = (*env)->CallStaticBooleanMethodV(env, cls, (*env)->GetStaticMethodID(env, cls, method, sig), ap);
	va_end(ap);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		ret = JNI_FALSE;
	}
	say("%s -> %s", name, ret ? "true" : "false");
}

static jbyteArray bytes(JNIEnv *env, const char *text)
{
	jsize n = strlen(text);
	jbyteArray arr = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *) text);
	return arr;
}

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

#define CONNECT_SIG "(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;IZ)Z"

JNIEXPORT void JNICALL Java_com_wd_jni_JniMgr_init(JNIEnv *env, jclass cls, jint nt)
{
	char line[2048], cmd[32], name[256], pass[256], addr[256];
	int a, b, c, n;
	mgr = cls;
	mgr2 = (*env)->FindClass(env, "com/wd/buyu/JniMgr2");
	while (fgets(line, sizeof line, stdin)) {
		line[strcspn(line, "\r\n")] = 0;
		if (sscanf(line, "%31s%n", cmd, &n) < 1)
			continue;
		const char *rest = line + n;
		n = 0;
		if (!strcmp(cmd, "debug") && sscanf(rest, "%d", &a) == 1) {
			(*env)->CallStaticVoidMethod(env, mgr, (*env)->GetStaticMethodID(env, mgr, "setDebug", "(Z)V"), (jboolean) a);
		} else if (!strcmp(cmd, "wait") && sscanf(rest, "%d", &a) == 1) {
			jmethodID process = (*env)->GetStaticMethodID(env, mgr, "MainProcess", "()V");
			long long end = now_ms() + a;
			while (now_ms() < end) {
				(*env)->CallStaticVoidMethod(env, mgr, process);
				if ((*env)->ExceptionCheck(env)) {
					(*env)->ExceptionDescribe(env);
					(*env)->ExceptionClear(env);
				}
			}
		} else if (!strcmp(cmd, "connect") && sscanf(rest, "%d %255s %255s %255s %d %d", &a, name, pass, addr, &b, &c) == 6) {
			call(env, cmd, mgr, "Connect", CONNECT_SIG, a, (*env)->NewStringUTF(env, name),
				(*env)->NewStringUTF(env, pass), (*env)->NewStringUTF(env, addr), b, (jboolean) c);
		} else if (!strcmp(cmd, "send") && sscanf(rest, "%d %d %d %n", &a, &b, &c, &n) >= 3 && n) {
			call(env, cmd, mgr, "SendData", "(III[B)Z", a, b, c, bytes(env, rest + n));
		} else if (!strcmp(cmd, "send0") && sscanf(rest, "%d %d %n", &a, &b, &n) >= 2 && n) {
			call(env, cmd, mgr, "SendData0", "(II[B)Z", a, b, bytes(env, rest + n));
		} else if (!strcmp(cmd, "closecon") && sscanf(rest, "%d", &a) == 1) {
			call(env, cmd, mgr, "CloseCon", "(I)Z", a);
		} else if (!strcmp(cmd, "close")) {
			call(env, cmd, mgr, "Close", "()Z");
		} else if (!strcmp(cmd, "buyu") && sscanf(rest, "%255s %d %d", addr, &a, &b) == 3) {
			call(env, cmd, mgr, "ConnectBuyu", "(Ljava/lang/String;IZ)Z", (*env)->NewStringUTF(env, addr), a, (jboolean) b);
		} else if (!strcmp(cmd, "buyuconnect") && sscanf(rest, "%d %255s %255s %255s %d %d", &a, name, pass, addr, &b, &c) == 6) {
			call(env, cmd, mgr2, "Connect", CONNECT_SIG, a, (*env)->NewStringUTF(env, name),
				(*env)->NewStringUTF(env, pass), (*env)->NewStringUTF(env, addr), b, (jboolean) c);
		} else if (!strcmp(cmd, "buyusend") && sscanf(rest, "%d %d %n", &a, &b, &n) >= 2 && n) {
			call(env, cmd, mgr2, "SendData", "(II[B)Z", a, b, bytes(env, rest + n));
		} else if (!strcmp(cmd, "buyusend0") && sscanf(rest, "%d %d %d %n", &a, &b, &c, &n) >= 3 && n) {
			call(env, cmd, mgr2, "SendData0", "(III[B)Z", a, b, c, bytes(env, rest + n));
		} else if (!strcmp(cmd, "buyuclose")) {
			call(env, cmd, mgr2, "Close", "()Z");
		} else {
			say("unknown: %s", line);
		}
	}
}
