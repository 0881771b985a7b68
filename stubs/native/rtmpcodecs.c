/*
 * Stand-in for the native library librtmpcodecs, the native side of media.rtmp's StreamPlayer,
 * StreamRecorder and VideoOutput, for the tests and the start under Robolectric. It rebuilds no
 * codec: the Speex "encoder" hands the recorded PCM on as it is and the "decoder" takes it back
 * (after the FLV audio header byte); the video "encoder" puts the camera's NV21 picture, of the
 * size that it was initialized with, after an FLV video header byte (keyframe, codec 2, the codec
 * of StreamPlayer's FLV path) and the "decoder" keeps the last picture that it is given.
 * VideoOutput draws nothing, as no GL runs here.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

#define PLAYER(name) Java_com_syvitix_androidgvnu_media_rtmp_StreamPlayer_##name
#define RECORDER(name) Java_com_syvitix_androidgvnu_media_rtmp_StreamRecorder_##name
#define OUTPUT(name) Java_com_syvitix_androidgvnu_media_rtmp_VideoOutput_##name

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
/* the decoder's last picture */
static jbyte *picture;
static jsize picture_len;

/* data: the FLV audio header byte, then the PCM; out gets its samples. */
JNIEXPORT jint JNICALL PLAYER(decodeSpeexAudio)(JNIEnv *env, jobject thiz, jbyteArray data, jint len, jshortArray out) {
	jsize n = (len - 1) / 2;
	if (n > (*env)->GetArrayLength(env, out))
		n = (*env)->GetArrayLength(env, out);
	if (n <= 0)
		return 0;
	jshort *pcm = malloc(n * sizeof(jshort));
	(*env)->GetByteArrayRegion(env, data, 1, n * 2, (jbyte *)pcm);
	(*env)->SetShortArrayRegion(env, out, 0, n, pcm);
	free(pcm);
	return n;
}

/* The pass-through needs no set-up and holds nothing to release but the decoder's picture. */
JNIEXPORT void JNICALL PLAYER(initVideoDecoder)(JNIEnv *env, jobject thiz, jint codec, jint w, jint h) {
}

/* data: a header byte (the FLV one, or the 0 before an AVC payload), then the picture. */
JNIEXPORT void JNICALL PLAYER(decodeVideo)(JNIEnv *env, jobject thiz, jbyteArray data) {
	jsize n = (*env)->GetArrayLength(env, data) - 1;
	if (n <= 0)
		return;
	pthread_mutex_lock(&mu);
	picture = realloc(picture, n);
	picture_len = n;
	(*env)->GetByteArrayRegion(env, data, 1, n, picture);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL PLAYER(releaseSpeexDecoder)(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL PLAYER(releaseVideoDecoder)(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&mu);
	free(picture);
	picture = NULL;
	picture_len = 0;
	pthread_mutex_unlock(&mu);
}

JNIEXPORT jint JNICALL RECORDER(encodeSpeexAudio)(JNIEnv *env, jobject thiz, jbyteArray input, jbyteArray output) {
	jsize n = (*env)->GetArrayLength(env, input);
	if (n > (*env)->GetArrayLength(env, output))
		n = (*env)->GetArrayLength(env, output);
	jbyte *pcm = (*env)->GetByteArrayElements(env, input, NULL);
	(*env)->SetByteArrayRegion(env, output, 0, n, pcm);
	(*env)->ReleaseByteArrayElements(env, input, pcm, JNI_ABORT);
	return n;
}

/* the size the video encoder was initialized with */
static jint enc_width, enc_height;

/* The whole RTMP video message: the FLV video header byte, then the frame's picture of the
 * encoder's size. */
JNIEXPORT jbyteArray JNICALL RECORDER(encodeVideo)(JNIEnv *env, jobject thiz, jbyteArray frame) {
	jsize n = enc_width * enc_height * 3 / 2;
	if (n > (*env)->GetArrayLength(env, frame))
		n = (*env)->GetArrayLength(env, frame);
	jbyte header = 0x12;
	jbyteArray r = (*env)->NewByteArray(env, n + 1);
	jbyte *pixels = (*env)->GetByteArrayElements(env, frame, NULL);
	(*env)->SetByteArrayRegion(env, r, 0, 1, &header);
	(*env)->SetByteArrayRegion(env, r, 1, n, pixels);
	(*env)->ReleaseByteArrayElements(env, frame, pixels, JNI_ABORT);
	return r;
}

JNIEXPORT void JNICALL RECORDER(initVideoEncoder)(JNIEnv *env, jobject thiz, jint w, jint h) {
	enc_width = w;
	enc_height = h;
}

JNIEXPORT void JNICALL RECORDER(releaseSpeexEncoder)(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL RECORDER(releaseVideoEncoder)(JNIEnv *env, jobject thiz) {
}

/* No echo canceller runs here. */
JNIEXPORT void JNICALL RECORDER(setEchoParam)(JNIEnv *env, jclass cls, jint delay) {
}

/* No GL runs here: nothing is drawn. */
JNIEXPORT void JNICALL OUTPUT(nativeInit)(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL OUTPUT(nativeDraw)(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL OUTPUT(nativeSetViewport)(JNIEnv *env, jobject thiz, jint w, jint h) {
}

JNIEXPORT void JNICALL OUTPUT(nativeSetRotation)(JNIEnv *env, jobject thiz, jint deg) {
}
