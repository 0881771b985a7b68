/*
 * Stand-in for the native library libvkplayer, the native side of media.NativeVideoPlayer, for
 * the tests and the start under Robolectric. It plays one FLV at a time from the bytes that the
 * Java side downloads and hands it (initInputBuffer, writeInput): it reports the format that the
 * stream gives (initFormat: the first audio tag's rate and channels, onMetaData's width and
 * height), then hands each tag on at its time: its PCM to writeAudio, its picture to
 * renderToBuffer after frameReady. Pause, resume, seek, setDelay and stop act on its clock; doPlay
 * returns at the stream's end or on stop. The whole download stays in memory, so a seek never
 * needs another HTTP request (seekHTTP is not called). Decoding goes through the libffmpeg
 * stand-in (ffmpeg.c), which rebuilds no codec.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "ffmpeg.h"

#define FN(name) Java_com_syvitix_androidgvnu_media_NativeVideoPlayer_##name

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
/* the bytes downloaded since initInputBuffer, from the file's start */
static uint8_t *input;
static size_t input_len, input_cap;
static long content_length = -1;
static int input_ready, stopping, paused, playing, delay_frames;
/* a seek asked for, in ms; -1 for none */
static long seek_to = -1;
/* the media clock: clock_ms at the wall time clock_wall, or clock_ms while paused */
static double clock_ms, clock_wall;
static long position_ms;
static uint8_t *picture;
static int width, height;

static double now_ms(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec * 1e3 + t.tv_nsec / 1e6;
}

static double media_ms(void) {
	return paused ? clock_ms : clock_ms + now_ms() - clock_wall;
}

static void grow(size_t n) {
	if (n > input_cap) {
		input = realloc(input, n);
		input_cap = n;
	}
}

/* Waits (holding mu) until n bytes are in; 0 at the stream's end short of them, on stop, and on
 * a seek when seekable. */
static int have(size_t n, int seekable) {
	while (!stopping && !(seekable && seek_to >= 0) && (!input_ready || input_len < n)) {
		if (input_ready && content_length >= 0 && (long)n > content_length)
			return 0;
		pthread_cond_wait(&cv, &mu);
	}
	return !stopping && !(seekable && seek_to >= 0);
}

/* Waits (holding mu) until the clock reaches ms; 0 on stop or a seek. */
static int wait_until(double ms) {
	while (!stopping && seek_to < 0) {
		double left = ms - media_ms();
		if (paused) {
			pthread_cond_wait(&cv, &mu);
		} else if (left <= 0) {
			return 1;
		} else {
			struct timespec t;
			clock_gettime(CLOCK_REALTIME, &t);
			long ns = t.tv_nsec + (long)(left * 1e6);
			t.tv_sec += ns / 1000000000;
			t.tv_nsec = ns % 1000000000;
			pthread_cond_timedwait(&cv, &mu, &t);
		}
	}
	return 0;
}

/* A Java exception from a callback ends the playback. */
static int failed(JNIEnv *env) {
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionDescribe(env);
	return 1;
}

JNIEXPORT void JNICALL FN(doPlay)(JNIEnv *env, jobject thiz, jstring source, jint openGL, jboolean performSetup) {
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID initFormat = (*env)->GetMethodID(env, cls, "initFormat", "(IIII)V");
	jmethodID writeAudio = (*env)->GetMethodID(env, cls, "writeAudio", "([BI)V");
	jmethodID frameReady = (*env)->GetMethodID(env, cls, "frameReady", "()V");
	int rate = 44100, channels = 2, w = -1, h = -1, audio = 0, video = 0, first, flags;
	long off, skip_to = -1, last_video = -1, frame_ms = 0;
	uint8_t *body = NULL;
	ff_tag t;

	pthread_mutex_lock(&mu);
	stopping = paused = delay_frames = 0;
	seek_to = -1;
	position_ms = 0;
	if (!have(9, 0) || (first = ff_flv_header(input, input_len)) < 0)
		goto end;
	/* the format: read on until the first audio and video tags that the header announces */
	flags = input[4];
	for (off = first; ((flags & 4) && !audio) || ((flags & 1) && !video); off += 15 + t.size) {
		if (!have(off + 11, 0))
			break;
		ff_flv_tag(input + off, &t);
		if (!have(off + 11 + t.size, 0))
			break;
		if (t.type == 18) {
			w = (int)ff_meta_number(input + off + 11, t.size, "width");
			h = (int)ff_meta_number(input + off + 11, t.size, "height");
		} else if (t.type == 8 && t.size > 0) {
			ff_audio_format(input[off + 11], &rate, &channels);
			audio = 1;
		} else if (t.type == 9) {
			video = 1;
		}
	}
	if (stopping)
		goto end;
	width = w;
	height = h;
	free(picture);
	picture = w > 0 && h > 0 ? calloc((size_t)w * h, 4) : NULL;
	pthread_mutex_unlock(&mu);
	(*env)->CallVoidMethod(env, thiz, initFormat, rate, channels, w, h);
	pthread_mutex_lock(&mu);
	if (failed(env))
		goto end;

	playing = 1;
	clock_ms = 0;
	clock_wall = now_ms();
	for (off = first;;) {
		if (stopping)
			break;
		if (seek_to >= 0) {
			/* back: from the start again; either way the tags before the time are passed over */
			if (seek_to < position_ms)
				off = first;
			skip_to = position_ms = seek_to;
			clock_ms = seek_to;
			clock_wall = now_ms();
			seek_to = -1;
		}
		int in = have(off + 11, 1);
		if (in) {
			ff_flv_tag(input + off, &t);
			in = have(off + 11 + t.size, 1);
		}
		if (!in && (stopping || seek_to >= 0))
			continue;
		if (!in)
			break;
		body = realloc(body, t.size + 1);
		memcpy(body, input + off + 11, t.size);
		off += 15 + t.size;
		if (t.ts < skip_to || t.size == 0 || (t.type != 8 && t.type != 9))
			continue;
		if (t.type == 9) {
			if (last_video >= 0 && t.ts > last_video)
				frame_ms = t.ts - last_video;
			last_video = t.ts;
		}
		/* setDelay holds the pictures back by that many frames */
		if (!wait_until(t.ts + (t.type == 9 ? delay_frames * frame_ms : 0)))
			continue;
		position_ms = t.ts;
		if (t.type == 8 && ff_audio_format(body[0], &rate, &channels)) {
			pthread_mutex_unlock(&mu);
			jbyteArray pcm = (*env)->NewByteArray(env, t.size - 1);
			(*env)->SetByteArrayRegion(env, pcm, 0, t.size - 1, (jbyte *)body + 1);
			(*env)->CallVoidMethod(env, thiz, writeAudio, pcm, t.size - 1);
			(*env)->DeleteLocalRef(env, pcm);
			pthread_mutex_lock(&mu);
		} else if (t.type == 9 && ff_decode_picture(body, t.size, width, height)) {
			memcpy(picture, ff_decode_picture(body, t.size, width, height), (size_t)width * height * 4);
			pthread_mutex_unlock(&mu);
			(*env)->CallVoidMethod(env, thiz, frameReady);
			pthread_mutex_lock(&mu);
		}
		if (failed(env))
			break;
	}
end:
	/* the stream's end: the next play waits for its own input */
	playing = input_ready = 0;
	content_length = -1;
	pthread_mutex_unlock(&mu);
	free(body);
}

JNIEXPORT void JNICALL FN(setContentLength)(JNIEnv *env, jobject thiz, jint length) {
	pthread_mutex_lock(&mu);
	content_length = length;
	pthread_mutex_unlock(&mu);
}

/* A new download: its size, or -1 (or less) when it is not known. */
JNIEXPORT void JNICALL FN(initInputBuffer)(JNIEnv *env, jobject thiz, jint size) {
	pthread_mutex_lock(&mu);
	grow(size > 0 ? (size_t)size : 1 << 20);
	input_len = 0;
	input_ready = 1;
	pthread_cond_broadcast(&cv);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(writeInput)(JNIEnv *env, jobject thiz, jbyteArray data, jint length) {
	pthread_mutex_lock(&mu);
	if (input_ready) {
		if (input_len + length > input_cap)
			grow(input_len + length > 2 * input_cap ? input_len + length : 2 * input_cap);
		(*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *)input + input_len);
		input_len += length;
		pthread_cond_broadcast(&cv);
	}
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(stop)(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&mu);
	stopping = 1;
	pthread_cond_broadcast(&cv);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT jboolean JNICALL FN(isPlaying)(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&mu);
	jboolean r = playing && !paused;
	pthread_mutex_unlock(&mu);
	return r;
}

JNIEXPORT void JNICALL FN(nativePause)(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&mu);
	if (!paused) {
		clock_ms = media_ms();
		paused = 1;
	}
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(nativeResume)(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&mu);
	if (paused) {
		clock_wall = now_ms();
		paused = 0;
		pthread_cond_broadcast(&cv);
	}
	pthread_mutex_unlock(&mu);
}

JNIEXPORT jdouble JNICALL FN(getPosition)(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&mu);
	jdouble r = position_ms / 1000.0;
	pthread_mutex_unlock(&mu);
	return r;
}

JNIEXPORT void JNICALL FN(setDelay)(JNIEnv *env, jobject thiz, jint frames) {
	pthread_mutex_lock(&mu);
	delay_frames = frames;
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL FN(seek)(JNIEnv *env, jobject thiz, jint ms) {
	pthread_mutex_lock(&mu);
	seek_to = ms < 0 ? 0 : ms;
	pthread_cond_broadcast(&cv);
	pthread_mutex_unlock(&mu);
}

/* The current picture into the direct buffer: RGBA bytes (bpp 4) or RGB565 (bpp 2). */
JNIEXPORT void JNICALL FN(renderToBuffer)(JNIEnv *env, jobject thiz, jobject buf, jint bpp) {
	uint8_t *dst = (*env)->GetDirectBufferAddress(env, buf);
	/* the buffer is an IntBuffer: its capacity counts ints */
	long room = (long)(*env)->GetDirectBufferCapacity(env, buf) * 4 / bpp;
	pthread_mutex_lock(&mu);
	if (dst && picture) {
		long pixels = (long)width * height < room ? (long)width * height : room;
		if (bpp == 4)
			memcpy(dst, picture, pixels * 4);
		else
			ff_rgba_to_rgb565(picture, (uint16_t *)dst, pixels);
	}
	pthread_mutex_unlock(&mu);
}

/* Declared by the Java side, which never calls them: pictures go out through renderToBuffer. */
JNIEXPORT void JNICALL FN(renderFrame)(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL FN(surfaceResized)(JNIEnv *env, jobject thiz, jint w, jint h) {
}
