/*
 * Stand-in for the native rc45 library, which can't be had here, written from Rc45Native's
 * declarations and callers alone. A session is a plain TCP connection to the relay stand-in in
 * stubs/vhub, which pairs the two sessions that send the same instanceId.
 */
#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

/* RC45Define.Status and RC45Define.Mode */
#define RSNET_ANOTHER_END 40402
#define RSNET_SELF_END 40403
#define RSNET_NORMAL_TUNNEL 40404
#define RSNET_SERVER_MODE 42001

#define JNI(type, name) JNIEXPORT type JNICALL Java_com_raltetix_rc45jni_Rc45Native_##name
#define CTX ((Ctx *) (intptr_t) handle)

typedef struct Opt {
	struct Opt *next;
	int level, optName, len;
	unsigned char val[];
} Opt;

typedef struct {
	int fd, status, commType, counting, keySize;
	jlong sent, received, sendPos, recvPos;
	unsigned char *key;
	char *logPath;
	jobject callback;
	Opt *opts;
} Ctx;

static int intAt(const jbyte *buf, int pos)
{
	const unsigned char *b = (const unsigned char *) buf + pos;
	return (int) ((unsigned) b[0] << 24 | b[1] << 16 | b[2] << 8 | b[3]);
}

static long long nowMs(void)
{
	struct timespec now;
	clock_gettime(CLOCK_MONOTONIC, &now);
	return now.tv_sec * 1000LL + now.tv_nsec / 1000000;
}

static void logLine(Ctx *c, const char *fmt, ...)
{
	char name[4096];
	FILE *f;
	va_list ap;

	if (!c->logPath)
		return;
	snprintf(name, sizeof name, "%s/rc45.log", c->logPath);
	if (!(f = fopen(name, "a")))
		return;
	va_start(ap, fmt);
	vfprintf(f, fmt, ap);
	va_end(ap);
	fputc('\n', f);
	fclose(f);
}

/* Logs the change and hands it to the static Rc45Native.statusCallback. */
static void setStatus(JNIEnv *env, Ctx *c, int status, const char *text)
{
	c->status = status;
	logLine(c, "status %d %s", status, text);
	if (c->callback) {
		jclass cls = (*env)->GetObjectClass(env, c->callback);
		jmethodID cb = (*env)->GetStaticMethodID(env, cls, "statusCallback", "(ILjava/lang/String;)V");
		(*env)->CallStaticVoidMethod(env, cls, cb, status, (*env)->NewStringUTF(env, text));
	}
}

/* XORs each byte with the key byte at its position in that direction's stream. */
static void applyKey(Ctx *c, unsigned char *buf, int size, jlong *pos)
{
	for (int i = 0; i < size; i++, (*pos)++)
		if (c->keySize > 0)
			buf[i] ^= c->key[*pos % c->keySize];
}

static void setBuf(int fd, int opt, int size)
{
	if (size > 0)
		setsockopt(fd, SOL_SOCKET, opt, &size, sizeof size);
}

/* login starts with product and instanceId; rnOpt is NULL for MakeSessionEx. */
static jint openSession(JNIEnv *env, Ctx *c, const jbyte *login, const char *host, int port, int commType,
		const jbyte *rnOpt)
{
	const char *instanceId = (const char *) login + 4;
	struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *list, *ai;
	char service[16];
	int fd = -1;

	snprintf(service, sizeof service, "%d", port);
	if (getaddrinfo(host, service, &hints, &list) == 0) {
		for (ai = list; ai && fd < 0; ai = ai->ai_next) {
			fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
			if (fd >= 0 && rnOpt) {
				setBuf(fd, SO_SNDBUF, intAt(rnOpt, 4));
				setBuf(fd, SO_RCVBUF, intAt(rnOpt, 8));
			}
			if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
				close(fd);
				fd = -1;
			}
		}
		freeaddrinfo(list);
	}
	logLine(c, "session product %d instance %s vhub %s:%d %s", intAt(login, 0), instanceId, host, port,
			fd < 0 ? "failed" : "connected");
	if (fd < 0)
		return -1;
	dprintf(fd, "%s\n", instanceId);
	c->fd = fd;
	c->commType = commType;
	c->sendPos = c->recvPos = 0;
	setStatus(env, c, RSNET_NORMAL_TUNNEL, "normal tunnel");
	return 0;
}

JNI(jstring, GetVersion)(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "rc45 stand-in 1.0");
}

JNI(jlong, GetRC4Net)(JNIEnv *env, jobject self)
{
	Ctx *c = calloc(1, sizeof *c);
	c->fd = -1;
	return (jlong) (intptr_t) c;
}

JNI(void, SetLogPath)(JNIEnv *env, jobject self, jlong handle, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	free(CTX->logPath);
	CTX->logPath = strdup(p);
	(*env)->ReleaseStringUTFChars(env, path, p);
}

JNI(void, SetCallback)(JNIEnv *env, jobject self, jlong handle, jobject callback)
{
	CTX->callback = (*env)->NewGlobalRef(env, callback);
}

/* SERVERLOGININFO: vhubIp at 396, vhubDns at 412, vhubPort at 476, commType at 1380. */
JNI(jint, MakeSession)(JNIEnv *env, jobject self, jlong handle, jbyteArray rnOpt, jbyteArray serverLoginInfo,
		jbyteArray networkInfo)
{
	jbyte opt[12], login[1388];
	(*env)->GetByteArrayRegion(env, rnOpt, 0, sizeof opt, opt);
	(*env)->GetByteArrayRegion(env, serverLoginInfo, 0, sizeof login, login);
	return openSession(env, CTX, login, (const char *) login + (login[396] ? 396 : 412), intAt(login, 476),
			intAt(login, 1380), opt);
}

/* SERVERLOGININFO_IN: vhubAddr at 396, vhubPort at 524, commType at 1540. */
JNI(jint, MakeSessionEx)(JNIEnv *env, jobject self, jlong handle, jbyteArray serverLoginInfoIn,
		jbyteArray networkInfoIn)
{
	jbyte login[1548];
	(*env)->GetByteArrayRegion(env, serverLoginInfoIn, 0, sizeof login, login);
	return openSession(env, CTX, login, (const char *) login + 396, intAt(login, 524), intAt(login, 1540), NULL);
}

JNI(jint, GetTunnelStatus)(JNIEnv *env, jobject self, jlong handle)
{
	return CTX->status;
}

JNI(jint, WriteExact)(JNIEnv *env, jobject self, jlong handle, jbyteArray data, jint size)
{
	Ctx *c = CTX;
	unsigned char *buf = malloc(size);
	int done = 0, n;

	(*env)->GetByteArrayRegion(env, data, 0, size, (jbyte *) buf);
	applyKey(c, buf, size, &c->sendPos);
	while (done < size && (n = send(c->fd, buf + done, size - done, MSG_NOSIGNAL)) > 0)
		done += n;
	free(buf);
	if (done < size)
		return -1;
	if (c->counting)
		c->sent += size;
	return size;
}

JNI(jint, ReadExact)(JNIEnv *env, jobject self, jlong handle, jbyteArray data, jint size, jint timeOut,
		jint skipSize)
{
	Ctx *c = CTX;
	unsigned char *buf = malloc(size);
	long long deadline = nowMs() + timeOut * 1000LL, left;
	int done = 0, n = 1;

	while (done < size && n > 0) {
		struct pollfd p = { c->fd, POLLIN, 0 };
		left = deadline - nowMs();
		n = left > 0 && poll(&p, 1, left) > 0 ? recv(c->fd, buf + done, size - done, 0) : -1;
		if (n > 0)
			done += n;
	}
	if (n == 0)
		setStatus(env, c, RSNET_ANOTHER_END, "another end");
	if (done == size) {
		applyKey(c, buf, size, &c->recvPos);
		(*env)->SetByteArrayRegion(env, data, 0, size, (jbyte *) buf);
		if (c->counting)
			c->received += size;
	}
	free(buf);
	return done == size ? size : -1;
}

JNI(jint, GetConnectPath)(JNIEnv *env, jobject self, jlong handle)
{
	return CTX->status == RSNET_NORMAL_TUNNEL ? RSNET_SERVER_MODE : 0;
}

JNI(jint, GetConnectType)(JNIEnv *env, jobject self, jlong handle)
{
	return CTX->commType;
}

JNI(void, SetEncKey)(JNIEnv *env, jobject self, jlong handle, jbyteArray encKey, jint keySize)
{
	Ctx *c = CTX;
	c->key = realloc(c->key, keySize);
	(*env)->GetByteArrayRegion(env, encKey, 0, keySize, (jbyte *) c->key);
	c->keySize = keySize;
}

/* The newest value of a (level, optName) stands first in the list. */
static jint putOpt(Ctx *c, int level, int optName, const void *val, int len)
{
	Opt *o = malloc(sizeof *o + len);
	o->next = c->opts;
	o->level = level;
	o->optName = optName;
	o->len = len;
	memcpy(o->val, val, len);
	c->opts = o;
	return 0;
}

JNI(jint, SetOpt)(JNIEnv *env, jobject self, jlong handle, jint level, jint optName, jbyteArray optVal, jint optLen)
{
	jbyte *val = (*env)->GetByteArrayElements(env, optVal, NULL);
	putOpt(CTX, level, optName, val, optLen);
	(*env)->ReleaseByteArrayElements(env, optVal, val, JNI_ABORT);
	return 0;
}

JNI(jint, SetOptInt)(JNIEnv *env, jobject self, jlong handle, jint level, jint optName, jint optVal)
{
	jbyte val[4] = { optVal >> 24, optVal >> 16, optVal >> 8, optVal };
	return putOpt(CTX, level, optName, val, sizeof val);
}

JNI(jint, GetOpt)(JNIEnv *env, jobject self, jlong handle, jint level, jint optName, jbyteArray optVal, jint optLen)
{
	for (Opt *o = CTX->opts; o; o = o->next) {
		if (o->level == level && o->optName == optName) {
			int n = o->len < optLen ? o->len : optLen;
			(*env)->SetByteArrayRegion(env, optVal, 0, n, (jbyte *) o->val);
			return n;
		}
	}
	return -1;
}

/* SERVER_REC_OPT, field by field at its offsets. */
JNI(jint, SetServerRecOpt)(JNIEnv *env, jobject self, jlong handle, jbyteArray optVal)
{
	jbyte r[1916];
	const char *s = (const char *) r;

	(*env)->GetByteArrayRegion(env, optVal, 0, sizeof r, r);
	logLine(CTX, "recopt user %s pc %s ip %s mac %s page %s data %s mobile %d %s engine %d", s, s + 64,
			s + 96, s + 224, s + 244, s + 1044, intAt(r, 1844), s + 1848, intAt(r, 1912));
	return 0;
}

JNI(jint, SetPacketTotalSizeModeOn)(JNIEnv *env, jobject self, jlong handle)
{
	CTX->counting = 1;
	return 0;
}

JNI(jlong, GetPacketTotalSendSize)(JNIEnv *env, jobject self, jlong handle)
{
	return CTX->sent;
}

JNI(jlong, GetPacketTotalRecvSize)(JNIEnv *env, jobject self, jlong handle)
{
	return CTX->received;
}

JNI(jint, CloseSession)(JNIEnv *env, jobject self, jlong handle)
{
	Ctx *c = CTX;
	if (c->fd >= 0)
		close(c->fd);
	c->fd = -1;
	setStatus(env, c, RSNET_SELF_END, "self end");
	return 0;
}

JNI(void, DeleteRC4Net)(JNIEnv *env, jobject self, jlong handle)
{
	Ctx *c = CTX;
	if (c->fd >= 0)
		close(c->fd);
	while (c->opts) {
		Opt *o = c->opts;
		c->opts = o->next;
		free(o);
	}
	if (c->callback)
		(*env)->DeleteGlobalRef(env, c->callback);
	free(c->key);
	free(c->logPath);
	free(c);
}
