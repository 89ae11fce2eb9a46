/*
 * Stand-in for the codec library behind com.milalia.eptt.opus.Opus (libopus.so in the jar):
 * the JNI methods of that class, over Debian's libopus.
 *
 * A blob is the layout Opus.java checks: a count byte, one size byte per frame, then the frames.
 * Each frame is 20 ms of mono 16-bit audio, encoded CBR at FRAME_SIZE[quality] bytes; quality 11
 * runs at 8 kHz (160 samples a frame), the others at 16 kHz (320). A frame of size 1 is the
 * placeholder Opus.fillHole writes for a lost frame and is decoded as loss (concealment).
 * Decoded samples come back with their two bytes swapped, as RealVoice's player expects.
 * The state of each Opus object lives in its Java field `byte[] context`.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <opus/opus.h>

#define MAX_QUALITY 11
static const int NUM_FRAMES[] = {8, 8, 8, 7, 6, 5, 4, 4, 3, 2, 2, 8};
static const int FRAME_SIZE[] = {5, 10, 20, 25, 30, 30, 40, 50, 60, 70, 80, 14};

typedef struct {
    int quality;
    int gain;           /* decoder gain, centibels */
    int debugFilter;
    int encRate;
    int decRate;
    OpusEncoder *enc;
    OpusDecoder *dec;
} Ctx;

static int rateFor(int quality) { return quality == MAX_QUALITY ? 8000 : 16000; }

static jfieldID contextField(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "context", "[B");
}

/* Reads the context out of the Java object; false when init has not run. */
static int load(JNIEnv *env, jobject self, Ctx *c) {
    jbyteArray a = (jbyteArray)(*env)->GetObjectField(env, self, contextField(env, self));
    if (a == NULL || (*env)->GetArrayLength(env, a) != (jsize)sizeof(Ctx)) return 0;
    (*env)->GetByteArrayRegion(env, a, 0, sizeof(Ctx), (jbyte *)c);
    return 1;
}

static void store(JNIEnv *env, jobject self, const Ctx *c) {
    jbyteArray a = (jbyteArray)(*env)->GetObjectField(env, self, contextField(env, self));
    (*env)->SetByteArrayRegion(env, a, 0, sizeof(Ctx), (const jbyte *)c);
}

static void freeEncoder(Ctx *c) { if (c->enc) opus_encoder_destroy(c->enc); c->enc = NULL; c->encRate = 0; }
static void freeDecoder(Ctx *c) { if (c->dec) opus_decoder_destroy(c->dec); c->dec = NULL; c->decRate = 0; }

/* The encoder follows the quality's rate; bit rate and CBR are set for every blob. */
static int prepareEncoder(Ctx *c) {
    int err, rate = rateFor(c->quality);
    if (c->enc && c->encRate != rate) freeEncoder(c);
    if (!c->enc) {
        c->enc = opus_encoder_create(rate, 1, OPUS_APPLICATION_VOIP, &err);
        if (err != OPUS_OK) { c->enc = NULL; return 0; }
        c->encRate = rate;
    }
    opus_encoder_ctl(c->enc, OPUS_SET_VBR(0));
    opus_encoder_ctl(c->enc, OPUS_SET_BITRATE(FRAME_SIZE[c->quality] * 8 * 50));
    return 1;
}

static int prepareDecoder(Ctx *c, int rate) {
    int err;
    if (c->dec && c->decRate != rate) freeDecoder(c);
    if (!c->dec) {
        c->dec = opus_decoder_create(rate, 1, &err);
        if (err != OPUS_OK) { c->dec = NULL; return 0; }
        c->decRate = rate;
    }
    /* OPUS_SET_GAIN takes Q8 dB; one centibel is a tenth of a dB. */
    int q8 = c->gain * 256 / 10;
    opus_decoder_ctl(c->dec, OPUS_SET_GAIN(q8 < -32768 ? -32768 : q8 > 32767 ? 32767 : q8));
    return 1;
}

JNIEXPORT void JNICALL Java_com_milalia_eptt_opus_Opus_init(JNIEnv *env, jobject self) {
    Ctx c, old;
    if (load(env, self, &old)) { freeEncoder(&old); freeDecoder(&old); }
    memset(&c, 0, sizeof c);
    c.quality = MAX_QUALITY;
    jbyteArray a = (*env)->NewByteArray(env, sizeof(Ctx));
    (*env)->SetObjectField(env, self, contextField(env, self), a);
    store(env, self, &c);
}

JNIEXPORT void JNICALL Java_com_milalia_eptt_opus_Opus_setQualityInternal(JNIEnv *env, jobject self, jint quality) {
    Ctx c;
    if (!load(env, self, &c) || quality < 0 || quality > MAX_QUALITY) return;
    c.quality = quality;
    store(env, self, &c);
}

JNIEXPORT void JNICALL Java_com_milalia_eptt_opus_Opus_setDebugFilter(JNIEnv *env, jobject self, jint level) {
    Ctx c;
    if (!load(env, self, &c)) return;
    c.debugFilter = level;
    store(env, self, &c);
}

JNIEXPORT void JNICALL Java_com_milalia_eptt_opus_Opus_initEncoder(JNIEnv *env, jobject self) {
    Ctx c;
    if (!load(env, self, &c)) return;
    prepareEncoder(&c);
    store(env, self, &c);
}

JNIEXPORT void JNICALL Java_com_milalia_eptt_opus_Opus_cleanupEncoder(JNIEnv *env, jobject self) {
    Ctx c;
    if (!load(env, self, &c)) return;
    freeEncoder(&c);
    store(env, self, &c);
}

JNIEXPORT void JNICALL Java_com_milalia_eptt_opus_Opus_initDecoder(JNIEnv *env, jobject self) {
    Ctx c;
    if (!load(env, self, &c)) return;
    prepareDecoder(&c, rateFor(c.quality));
    store(env, self, &c);
}

JNIEXPORT void JNICALL Java_com_milalia_eptt_opus_Opus_cleanupDecoder(JNIEnv *env, jobject self) {
    Ctx c;
    if (!load(env, self, &c)) return;
    freeDecoder(&c);
    store(env, self, &c);
}

JNIEXPORT void JNICALL Java_com_milalia_eptt_opus_Opus_setDecoderGain(JNIEnv *env, jobject self, jint centibels) {
    Ctx c;
    if (!load(env, self, &c)) return;
    c.gain = centibels;
    if (c.dec) prepareDecoder(&c, c.decRate);
    store(env, self, &c);
}

/* Encodes frameCount frames of pcm (fewer if pcm is short); null on failure. */
JNIEXPORT jbyteArray JNICALL Java_com_milalia_eptt_opus_Opus_encode(JNIEnv *env, jobject self, jint frameCount, jshortArray pcm) {
    Ctx c;
    if (!load(env, self, &c) || pcm == NULL || !prepareEncoder(&c)) return NULL;
    int spf = rateFor(c.quality) / 50, max = FRAME_SIZE[c.quality];
    int n = (*env)->GetArrayLength(env, pcm) / spf;
    if (frameCount < n) n = frameCount;
    if (n < 1 || n > 255) { store(env, self, &c); return NULL; }

    unsigned char *out = malloc(1 + n + n * max);
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    int len = 1 + n, i;
    out[0] = (unsigned char)n;
    for (i = 0; i < n; i++) {
        int r = opus_encode(c.enc, in + i * spf, spf, out + len, max);
        if (r < 1) break;
        out[1 + i] = (unsigned char)r;
        len += r;
    }
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    store(env, self, &c);

    jbyteArray blob = NULL;
    if (i == n) {
        blob = (*env)->NewByteArray(env, len);
        (*env)->SetByteArrayRegion(env, blob, 0, len, (const jbyte *)out);
    }
    free(out);
    return blob;
}

/* The quality whose count and frame size match the blob, as Opus.getQualityForBlob; -1 if none. */
static int qualityOf(const unsigned char *b, int len) {
    int q;
    if (len < 2) return -1;
    for (q = 0; q <= MAX_QUALITY; q++)
        if (b[0] == NUM_FRAMES[q] && b[1] == FRAME_SIZE[q]) return q;
    return -1;
}

/* Decodes every frame of the blob (the array may run past it); placeholder frames are concealed. */
JNIEXPORT jshortArray JNICALL Java_com_milalia_eptt_opus_Opus_decode(JNIEnv *env, jobject self, jbyteArray blob) {
    Ctx c;
    if (!load(env, self, &c) || blob == NULL) return NULL;
    int len = (*env)->GetArrayLength(env, blob);
    if (len < 1) return NULL;
    unsigned char *b = malloc(len);
    (*env)->GetByteArrayRegion(env, blob, 0, len, (jbyte *)b);

    int q = qualityOf(b, len);
    int rate = q >= 0 ? rateFor(q) : (c.decRate ? c.decRate : rateFor(c.quality));
    int n = b[0], spf = rate / 50, off = 1 + n, i;
    jshortArray pcm = NULL;
    if (n > 0 && off <= len && prepareDecoder(&c, rate)) {
        opus_int16 *out = calloc((size_t)n * spf, sizeof(opus_int16));
        for (i = 0; i < n; i++) {
            int size = b[1 + i];
            const unsigned char *frame = (size > 1 && off + size <= len) ? b + off : NULL;
            if (opus_decode(c.dec, frame, frame ? size : 0, out + i * spf, spf, 0) < 0)
                memset(out + i * spf, 0, spf * sizeof(opus_int16));
            off += size;
        }
        /* RealVoice writes each sample low byte first into its big-endian line, so the samples
         * are handed over with their two bytes swapped. */
        for (i = 0; i < n * spf; i++) out[i] = (opus_int16)(((unsigned short)out[i] >> 8) | ((unsigned short)out[i] << 8));
        pcm = (*env)->NewShortArray(env, n * spf);
        (*env)->SetShortArrayRegion(env, pcm, 0, n * spf, out);
        free(out);
    }
    store(env, self, &c);
    free(b);
    return pcm;
}
