/*
 * Stand-in for libDVRViewer, the app's native DVR client and video renderer, which cannot be had
 * here. It renders no video. It keeps one TCP connection to the DVR: connectFromJNI opens it and
 * sends "LOGIN <id> <pass>", nativeOnCheck hands on each line the DVR sends ("<code>" or
 * "<code> <value>"), nativeGetValue the value of the last one, the touch calls send
 * "DOWN|MOVE|UP <id> <x> <y>", and nativeOnDestroy closes it. The other natives do nothing.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <sys/socket.h>

#define FN(name) Java_com_dalsaren_dvrviewerhcn_RendererActivity_##name

static int sock = -1;
static char line[4096];
static size_t lineLen = 0;
static int lastValue = 0;

static void sendLine(const char *text)
{
	if (sock >= 0)
		send(sock, text, strlen(text), MSG_NOSIGNAL);
}

static void sendTouch(const char *action, jint nid, jint x, jint y)
{
	char text[64];
	snprintf(text, sizeof(text), "%s %d %d %d\n", action, nid, x, y);
	sendLine(text);
}

JNIEXPORT jint JNICALL FN(connectFromJNI)(JNIEnv *env, jobject self, jstring ip, jstring id,
		jstring pass, jint port)
{
	const char *strIp = (*env)->GetStringUTFChars(env, ip, NULL);
	const char *strId = (*env)->GetStringUTFChars(env, id, NULL);
	const char *strPass = (*env)->GetStringUTFChars(env, pass, NULL);
	char strPort[16];
	struct addrinfo hints = { 0 }, *addr = NULL;
	int rtn = 0;

	if (sock >= 0)
		close(sock);
	sock = -1;
	lineLen = 0;
	lastValue = 0;

	snprintf(strPort, sizeof(strPort), "%d", port);
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	if (getaddrinfo(strIp, strPort, &hints, &addr) == 0) {
		sock = socket(addr->ai_family, addr->ai_socktype, addr->ai_protocol);
		if (sock >= 0 && connect(sock, addr->ai_addr, addr->ai_addrlen) == 0) {
			char text[1024];
			snprintf(text, sizeof(text), "LOGIN %s %s\n", strId, strPass);
			sendLine(text);
			rtn = 1;
		} else if (sock >= 0) {
			close(sock);
			sock = -1;
		}
		freeaddrinfo(addr);
	}

	(*env)->ReleaseStringUTFChars(env, ip, strIp);
	(*env)->ReleaseStringUTFChars(env, id, strId);
	(*env)->ReleaseStringUTFChars(env, pass, strPass);
	return rtn;
}

JNIEXPORT jint JNICALL FN(nativeOnCheck)(JNIEnv *env, jclass cls)
{
	char *end;
	int code = 0;

	if (sock < 0)
		return 0;
	end = memchr(line, '\n', lineLen);
	if (end == NULL && lineLen < sizeof(line)) {
		ssize_t n = recv(sock, line + lineLen, sizeof(line) - lineLen, MSG_DONTWAIT);
		if (n > 0)
			lineLen += n;
		end = memchr(line, '\n', lineLen);
	}
	if (end == NULL)
		return 0;

	*end = '\0';
	if (sscanf(line, "%d %d", &code, &lastValue) < 2)
		lastValue = 0;
	lineLen -= end + 1 - line;
	memmove(line, end + 1, lineLen);
	return code;
}

JNIEXPORT jint JNICALL FN(nativeGetValue)(JNIEnv *env, jclass cls, jint n)
{
	return lastValue;
}

JNIEXPORT void JNICALL FN(nativeActionDown)(JNIEnv *env, jclass cls, jint nid, jint x, jint y)
{
	sendTouch("DOWN", nid, x, y);
}

JNIEXPORT void JNICALL FN(nativeActionMove)(JNIEnv *env, jclass cls, jint nid, jint x, jint y)
{
	sendTouch("MOVE", nid, x, y);
}

JNIEXPORT void JNICALL FN(nativeActionUp)(JNIEnv *env, jclass cls, jint nid, jint x, jint y)
{
	sendTouch("UP", nid, x, y);
}

JNIEXPORT jint JNICALL FN(nativeOnDestroy)(JNIEnv *env, jclass cls)
{
	if (sock < 0)
		return 0;
	close(sock);
	sock = -1;
	lineLen = 0;
	return 1;
}

JNIEXPORT void JNICALL FN(nativeOnStart)(JNIEnv *env, jclass cls, jint screenX, jint screenY,
		jint motion, jint osd, jint alarm, jint split, jint nHDUse, jint nMode)
{
}

JNIEXPORT void JNICALL FN(nativeOnResume)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL FN(nativeOnPause)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL FN(nativeOnStop)(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL FN(nativeAAsset)(JNIEnv *env, jclass cls, jobject assetManager)
{
}

JNIEXPORT void JNICALL FN(nativeSetSurface)(JNIEnv *env, jclass cls, jobject surface)
{
}

JNIEXPORT void JNICALL FN(nativeActionCount)(JNIEnv *env, jclass cls, jint count)
{
}

JNIEXPORT void JNICALL FN(nativeSetModel)(JNIEnv *env, jclass cls, jstring model, jstring version)
{
}
