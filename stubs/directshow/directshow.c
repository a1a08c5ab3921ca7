/*
 * Stand-in for the Windows DirectShow library JavaNativeMediaDirectShow, which can't run here.
 * It implements the native methods of DSVideoSystem, DSMediaDecodingPlayer and JAudioRenderer for
 * uncompressed RIFF media (PCM WAVE; AVI of 24 or 32 bit RGB frames), reads and times that media
 * itself and calls the Java side as DirectShow would. It draws no video: a video renderer is not
 * rebuilt. Built by Maven into target/libJavaNativeMediaDirectShow.so.
 */
#include <jni.h>
#include <ctype.h>
#include <errno.h>
#include <pthread.h>
#include <stddef.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define API_VERSION 33
#define FN(c, m) JNICALL Java_ips_media_jnm_impl_directshow_##c##_##m
#define EX ((*env)->ExceptionCheck(env))
#define U16(b) ((b)[0] | (b)[1] << 8)

typedef struct {
	long off, len;
} Chunk;

/* Native state of a player or a renderer. */
typedef struct {
	jweak self;
	pthread_mutex_t mu;
	jobject renderer;		/* the player's JAudioRenderer, or NULL */
	jweak component;		/* video target: an AWT component or a native window */
	jlong window;
	int canvas[4];
	int useVideo;
	/* the open media; cleared on each open */
	FILE *file;			/* NULL: the media comes from the player's StreamSource */
	int open, started, video, audio;	/* audio: the renderer is open */
	long count, pos;		/* WAVE: data bytes, AVI: frame chunks; pos of them delivered */
	long rate, byteRate, bits, channels, block, dataOff;
	long usPerFrame, frames, width, height, vbits;
	Chunk *index;
	jobject frame;			/* the frame array that setVideoFormat returned */
	jlong t0, requests;
} P;

static P *ptr(JNIEnv *env, jobject np)
{
	return (P *)(*env)->GetDirectBufferAddress(env, np);
}

static jlong now(void)
{
	struct timespec t;

	clock_gettime(CLOCK_MONOTONIC, &t);
	return (jlong)t.tv_sec * 1000000 + t.tv_nsec / 1000;
}

static unsigned long u32(const unsigned char *b)
{
	return b[0] | b[1] << 8 | b[2] << 16 | (unsigned long)b[3] << 24;
}

static jmethodID mid(JNIEnv *env, jobject o, const char *name, const char *sig)
{
	jclass c = (*env)->GetObjectClass(env, o);
	jmethodID m = (*env)->GetMethodID(env, c, name, sig);

	(*env)->DeleteLocalRef(env, c);
	return m;
}

/* Calls a void method of the open renderer. */
static void rcall(JNIEnv *env, P *p, const char *name)
{
	if (p->audio && !EX)
		(*env)->CallVoidMethod(env, p->renderer, mid(env, p->renderer, name, "()V"));
}

/* Media time delivered, in microseconds. */
static jlong delivered(P *p)
{
	return p->video ? p->pos * p->usPerFrame : p->pos * 1000000 / p->byteRate;
}

/* In 100 ns units. */
static jlong duration(P *p)
{
	if (!p->open)
		return 0;
	return p->video ? (jlong)p->frames * p->usPerFrame * 10 : (jlong)p->count * 10000000 / p->byteRate;
}

static jobject newState(JNIEnv *env, jobject self)
{
	P *p = calloc(1, sizeof *p);
	pthread_mutexattr_t a;

	pthread_mutexattr_init(&a);
	pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&p->mu, &a);
	p->self = (*env)->NewWeakGlobalRef(env, self);
	return (*env)->NewDirectByteBuffer(env, p, sizeof *p);
}

static void closeMedia(JNIEnv *env, P *p)
{
	if (p->file)
		fclose(p->file);
	if (p->frame)
		(*env)->DeleteGlobalRef(env, p->frame);
	free(p->index);
	memset(&p->file, 0, sizeof *p - offsetof(P, file));
}

static void forget(JNIEnv *env, P *p)
{
	if (p->renderer)
		(*env)->DeleteGlobalRef(env, p->renderer);
	if (p->component)
		(*env)->DeleteWeakGlobalRef(env, p->component);
	p->renderer = p->component = NULL;
	p->window = p->useVideo = 0;
}

static void release(JNIEnv *env, jobject np)
{
	P *p = ptr(env, np);

	closeMedia(env, p);
	forget(env, p);
	(*env)->DeleteWeakGlobalRef(env, p->self);
	pthread_mutex_destroy(&p->mu);
	free(p);
}

/*
 * Reads len bytes at off: from the file, or from the player's StreamSource as DirectShow's async
 * reader asks for them, by readSync for headers and by request and waitForNext for data blocks.
 */
static int rd(JNIEnv *env, jobject self, P *p, long off, void *buf, int len, int block)
{
	jobject a;
	jint n = -1;

	if (p->file)
		return fseek(p->file, off, SEEK_SET) ? -1 : (int)fread(buf, 1, len, p->file);
	if (block) {
		a = (*env)->NewDirectByteBuffer(env, buf, len);
		(*env)->CallVoidMethod(env, self, mid(env, self, "request",
			"(Ljava/nio/ByteBuffer;JLjava/nio/ByteBuffer;J)V"), NULL, (jlong)off, a, ++p->requests);
		if (!EX && (*env)->CallObjectMethod(env, self, mid(env, self, "waitForNext",
				"(J)Lips/media/jnm/impl/directshow/AsyncReadRequest;"), (jlong)1000))
			n = len;
	} else {
		a = (*env)->NewByteArray(env, len);
		n = (*env)->CallIntMethod(env, self, mid(env, self, "readSync", "(J[BI)I"), (jlong)off, a, len);
		if (!EX && n > 0)
			(*env)->GetByteArrayRegion(env, a, 0, n, buf);
	}
	(*env)->DeleteLocalRef(env, a);
	return EX ? -1 : n;
}

/* Delivers the next block: an AVI frame to the player, or up to 100 ms of samples to the renderer. */
static void deliver(JNIEnv *env, jobject self, P *p)
{
	long off = p->video ? p->index[p->pos].off : p->dataOff + p->pos;
	long len = p->video ? p->index[p->pos].len : p->count - p->pos < p->block ? p->count - p->pos : p->block;
	long rows = p->height < 0 ? -p->height : p->height, row = p->width * p->vbits / 8, r;
	long stride = (p->width * p->vbits + 31) / 32 * 4;
	char *buf = malloc(len + 1);
	int n = rd(env, self, p, off, buf, (int)len, 1);
	jbyteArray a;

	p->pos += p->video ? 1 : len;
	if (n > 0 && p->frame) {
		for (r = 0; r < rows && r * stride + row <= n; r++)
			(*env)->SetByteArrayRegion(env, p->frame, r * row, row, (jbyte *)buf + r * stride);
		(*env)->CallVoidMethod(env, self, mid(env, self, "render", "([B)V"), p->frame);
	} else if (n > 0 && p->audio) {
		a = (*env)->NewByteArray(env, n);
		(*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *)buf);
		(*env)->CallIntMethod(env, p->renderer, mid(env, p->renderer, "audioWrite", "([B)I"), a);
		(*env)->DeleteLocalRef(env, a);
	}
	free(buf);
}

JNIEXPORT jint FN(DSVideoSystem, init)(JNIEnv *env, jclass c)
{
	return API_VERSION;
}

/* There are no capture devices. */
JNIEXPORT void FN(DSVideoSystem, enumerateVideoCaptureSources)(JNIEnv *env, jclass c)
{
}

JNIEXPORT void FN(DSVideoSystem, release)(JNIEnv *env, jclass c)
{
}

JNIEXPORT jobject FN(JAudioRenderer, init)(JNIEnv *env, jobject self)
{
	return newState(env, self);
}

JNIEXPORT void FN(JAudioRenderer, release)(JNIEnv *env, jobject self, jobject np)
{
	release(env, np);
}

JNIEXPORT jobject FN(DSMediaDecodingPlayer, init)(JNIEnv *env, jobject self)
{
	return newState(env, self);
}

JNIEXPORT void FN(DSMediaDecodingPlayer, release)(JNIEnv *env, jobject self, jobject np)
{
	release(env, np);
}

JNIEXPORT jint FN(DSMediaDecodingPlayer, getApiLevel)(JNIEnv *env, jobject self)
{
	return API_VERSION;
}

JNIEXPORT void FN(DSMediaDecodingPlayer, buildGraph)(JNIEnv *env, jobject self, jobject np, jboolean useVideo)
{
	ptr(env, np)->useVideo = useVideo;
}

JNIEXPORT void FN(DSMediaDecodingPlayer, setNativeVideoWindowHandleLong)(JNIEnv *env, jobject self, jobject np, jlong hwnd)
{
	ptr(env, np)->window = hwnd;
}

JNIEXPORT void FN(DSMediaDecodingPlayer, setNativeVideoWindowHandlePointer)(JNIEnv *env, jobject self, jobject np, jobject hwnd)
{
	ptr(env, np)->window = hwnd ? (jlong)(intptr_t)(*env)->GetDirectBufferAddress(env, hwnd) : 0;
}

JNIEXPORT void FN(DSMediaDecodingPlayer, setAWTVideoComponent)(JNIEnv *env, jobject self, jobject np, jobject component)
{
	P *p = ptr(env, np);

	if (p->component)
		(*env)->DeleteWeakGlobalRef(env, p->component);
	p->component = (*env)->NewWeakGlobalRef(env, component);
}

JNIEXPORT void FN(DSMediaDecodingPlayer, setVideoCanvasSize)(JNIEnv *env, jobject self, jobject np, jint x, jint y, jint w, jint h, jboolean scaleLogical)
{
	int *c = ptr(env, np)->canvas;

	c[0] = x;
	c[1] = y;
	c[2] = w;
	c[3] = h;
}

JNIEXPORT void FN(DSMediaDecodingPlayer, setAudioRenderer)(JNIEnv *env, jobject self, jobject np, jobject rnp)
{
	P *p = ptr(env, np);

	pthread_mutex_lock(&p->mu);
	if (p->renderer)
		(*env)->DeleteGlobalRef(env, p->renderer);
	p->renderer = rnp ? (*env)->NewGlobalRef(env, ptr(env, rnp)->self) : NULL;
	pthread_mutex_unlock(&p->mu);
}

JNIEXPORT jobject FN(DSMediaDecodingPlayer, open)(JNIEnv *env, jobject self, jobject np, jstring path)
{
	P *p = ptr(env, np);
	unsigned char h[56] = {0};
	unsigned char id[4];
	char msg[600] = "";
	const char *s;
	long len = 0, off, size, n, align = 0;
	int vids = 0, tag = 0, compression = -1;
	jobject t;

	pthread_mutex_lock(&p->mu);
	closeMedia(env, p);
	if (path) {
		s = (*env)->GetStringUTFChars(env, path, NULL);
		if (!(p->file = fopen(s, "rb")))
			snprintf(msg, sizeof msg, "Cannot open media file %s: %s", s, strerror(errno));
		(*env)->ReleaseStringUTFChars(env, path, s);
		if (p->file && !fseek(p->file, 0, SEEK_END))
			len = ftell(p->file);
	} else {
		len = (*env)->CallLongMethod(env, self, mid(env, self, "length", "()J"));
	}
	if (!*msg && !EX && (rd(env, self, p, 0, h, 12, 0) < 12 || memcmp(h, "RIFF", 4)))
		strcpy(msg, "Not a RIFF file");
	p->video = !memcmp(h + 8, "AVI ", 4);
	if (!*msg && !EX && !p->video && memcmp(h + 8, "WAVE", 4))
		strcpy(msg, "RIFF file is neither WAVE nor AVI");
	/* a flat walk: a LIST is entered by stepping over its header and type only */
	for (off = 12; !*msg && !EX && off + 8 <= len && rd(env, self, p, off, h, 8, 0) == 8; off += 8 + size + (size & 1)) {
		memcpy(id, h, 4);
		size = u32(h + 4);
		if (!memcmp(id, "LIST", 4)) {
			size = 4;
		} else if (isdigit(id[0]) && isdigit(id[1]) && id[2] == 'd' && (id[3] == 'b' || id[3] == 'c')) {
			if (!(p->count & 255))
				p->index = realloc(p->index, (p->count + 256) * sizeof(Chunk));
			p->index[p->count].off = off + 8;
			p->index[p->count++].len = size;
		} else if (!memcmp(id, "data", 4)) {
			p->dataOff = off + 8;
			p->count = size < len - p->dataOff ? size : len - p->dataOff;
		} else {
			n = size < 56 ? size : 56;
			memset(h, 0, sizeof h);
			if (rd(env, self, p, off + 8, h, n, 0) < n)
				break;
			if (!memcmp(id, "fmt ", 4)) {
				tag = U16(h);
				p->channels = U16(h + 2);
				p->rate = u32(h + 4);
				p->byteRate = u32(h + 8);
				align = U16(h + 12);
				p->bits = U16(h + 14);
			} else if (!memcmp(id, "avih", 4)) {
				p->usPerFrame = u32(h);
				p->frames = u32(h + 16);
			} else if (!memcmp(id, "strh", 4)) {
				vids = !memcmp(h, "vids", 4);
			} else if (!memcmp(id, "strf", 4) && vids) {
				p->width = (int32_t)u32(h + 4);
				p->height = (int32_t)u32(h + 8);
				p->vbits = U16(h + 14);
				compression = u32(h + 16);
			}
		}
	}
	if (!*msg && !EX) {
		if (p->video && !(p->usPerFrame && compression == 0 && (p->vbits == 24 || p->vbits == 32)))
			strcpy(msg, "AVI file without an uncompressed 24 or 32 bit video stream");
		else if (!p->video && !(tag == 1 && align && p->byteRate))
			strcpy(msg, "WAVE file without a PCM format chunk");
		else if (!p->video && !p->dataOff)
			strcpy(msg, "WAVE file without a data chunk");
	}
	if (!*msg && !EX && p->video && p->useVideo) {
		t = (*env)->CallObjectMethod(env, self, mid(env, self, "setVideoFormat", "(IJJZ)[B"),
			(jint)p->vbits, (jlong)p->width, (jlong)p->height, JNI_FALSE);
		if (t && !EX)
			p->frame = (*env)->NewGlobalRef(env, t);
	}
	if (!*msg && !EX && !p->video) {
		p->count -= p->count % align;
		p->block = p->byteRate / 10 > align ? p->byteRate / 10 / align * align : align;
	}
	if (!*msg && !EX && !p->video && p->renderer) {
		(*env)->CallVoidMethod(env, p->renderer, mid(env, p->renderer, "setAudioFormat", "(III)V"),
			(jint)p->rate, (jint)p->bits, (jint)p->channels);
		p->audio = !EX && (*env)->CallBooleanMethod(env, p->renderer, mid(env, p->renderer, "open", "()Z"));
		if (!p->audio && !EX)
			strcpy(msg, "The audio renderer cannot open a line");
	}
	if (EX) {
		t = (*env)->ExceptionOccurred(env);
		(*env)->ExceptionClear(env);
		t = (*env)->CallObjectMethod(env, t, mid(env, t, "toString", "()Ljava/lang/String;"));
		s = (*env)->GetStringUTFChars(env, t, NULL);
		snprintf(msg, sizeof msg, "Cannot open the media: %s", s);
		(*env)->ReleaseStringUTFChars(env, t, s);
	}
	if (*msg)
		closeMedia(env, p);
	else
		p->open = 1;
	pthread_mutex_unlock(&p->mu);
	if (*msg)
		(*env)->ThrowNew(env, (*env)->FindClass(env, "ips/media/NativeMediaSystemException"), msg);
	return NULL;
}

JNIEXPORT jboolean FN(DSMediaDecodingPlayer, start)(JNIEnv *env, jobject self, jobject np)
{
	P *p = ptr(env, np);
	jboolean ok;

	pthread_mutex_lock(&p->mu);
	if ((ok = p->open)) {
		p->started = 1;
		p->t0 = now() - delivered(p);
		rcall(env, p, "start");
	}
	pthread_mutex_unlock(&p->mu);
	return ok;
}

JNIEXPORT jboolean FN(DSMediaDecodingPlayer, stop)(JNIEnv *env, jobject self, jobject np)
{
	P *p = ptr(env, np);
	jboolean ok;

	pthread_mutex_lock(&p->mu);
	if ((ok = p->open)) {
		p->started = 0;
		rcall(env, p, "stop");
	}
	pthread_mutex_unlock(&p->mu);
	return ok;
}

JNIEXPORT jboolean FN(DSMediaDecodingPlayer, rewind)(JNIEnv *env, jobject self, jobject np)
{
	P *p = ptr(env, np);
	jboolean ok;

	pthread_mutex_lock(&p->mu);
	if ((ok = p->open)) {
		if (!p->file)
			(*env)->CallVoidMethod(env, self, mid(env, self, "beginFlush", "()V"));
		p->pos = 0;
		p->t0 = now();
		rcall(env, p, "audioReset");
		if (!p->file && !EX)
			(*env)->CallVoidMethod(env, self, mid(env, self, "endFlush", "()V"));
	}
	pthread_mutex_unlock(&p->mu);
	return ok;
}

/*
 * The streaming, on the player's event thread: delivers at most one block while started, paced
 * by the renderer where it plays the audio, else by the system clock, or waits.
 */
JNIEXPORT void FN(DSMediaDecodingPlayer, waitForEvent)(JNIEnv *env, jobject self, jobject np)
{
	P *p = ptr(env, np);
	jlong wait = 10000, early;
	jint delay;
	int ready = 0;

	pthread_mutex_lock(&p->mu);
	if (p->open && p->started) {
		if (p->audio) {
			delay = (*env)->CallIntMethod(env, p->renderer, mid(env, p->renderer, "audioDelay", "()I"));
			/* a disabled renderer paces nothing: stay about 0.2 s ahead of its stopwatch */
			ready = !EX && (p->pos < p->count ? delay <= p->rate / 5
				|| (*env)->CallBooleanMethod(env, p->renderer, mid(env, p->renderer, "isEnabled", "()Z")) : delay <= 0);
		} else if ((early = delivered(p) - (now() - p->t0)) > 0) {
			wait = early < 100000 ? early : 100000;
		} else {
			ready = 1;
		}
		if (ready) {
			wait = 0;
			if (p->pos < p->count) {
				deliver(env, self, p);
			} else {
				p->started = 0;
				(*env)->CallVoidMethod(env, self, mid(env, self, "endOfStream", "()V"));
			}
		}
	}
	if (EX)
		(*env)->ExceptionDescribe(env);
	pthread_mutex_unlock(&p->mu);
	if (wait)
		usleep(wait);
}

JNIEXPORT jlong FN(DSMediaDecodingPlayer, getDuration)(JNIEnv *env, jobject self, jobject np)
{
	P *p = ptr(env, np);
	jlong d;

	pthread_mutex_lock(&p->mu);
	d = duration(p);
	pthread_mutex_unlock(&p->mu);
	return d;
}

JNIEXPORT jlong FN(DSMediaDecodingPlayer, getPosition)(JNIEnv *env, jobject self, jobject np)
{
	P *p = ptr(env, np);
	jlong t = 0;

	pthread_mutex_lock(&p->mu);
	if (p->open)
		t = delivered(p) * 10;
	if (p->audio)
		t -= (jlong)(*env)->CallIntMethod(env, p->renderer, mid(env, p->renderer, "audioDelay", "()I")) * 10000000 / p->rate;
	if (t > duration(p))
		t = duration(p);
	pthread_mutex_unlock(&p->mu);
	return t < 0 ? 0 : t;
}

JNIEXPORT void FN(DSMediaDecodingPlayer, close)(JNIEnv *env, jobject self, jobject np)
{
	P *p = ptr(env, np);

	pthread_mutex_lock(&p->mu);
	rcall(env, p, "close");
	closeMedia(env, p);
	pthread_mutex_unlock(&p->mu);
}

JNIEXPORT void FN(DSMediaDecodingPlayer, releaseGraph)(JNIEnv *env, jobject self, jobject np)
{
	P *p = ptr(env, np);

	pthread_mutex_lock(&p->mu);
	forget(env, p);
	pthread_mutex_unlock(&p->mu);
}
