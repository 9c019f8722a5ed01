/* Stand-in for libWavToFingerprints: the JNI functions of ru.vellanix.secondscreenlibrary.Recognizer. */

/*
 * Fingerprint and signature files are text: one non-negative integer per line, the energy of one
 * block of BLOCK_SAMPLES samples (0.1 s at 8000 Hz). Type 0 (old algorithm): mean absolute
 * amplitude of the block; type 1 (new algorithm): root mean square. Only whole blocks count.
 * A signature is made from a fingerprint file and has the same form.
 * searchFingerprint slides the recorded fingerprint along the signature, takes the offset with
 * the least sum of absolute differences, and answers that offset in seconds (block * 800 / 8000)
 * when the sum is at most a tenth of the summed energy of both, else -1.
 */

#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define BLOCK_SAMPLES 800
#define SAMPLE_RATE 8000

typedef struct {
    long long *v;
    size_t n;
    size_t cap;
} Values;

static int values_add(Values *values, long long x) {
    if (values->n == values->cap) {
        size_t cap = values->cap ? values->cap * 2 : 256;
        long long *v = realloc(values->v, cap * sizeof *v);
        if (!v) return -1;
        values->v = v;
        values->cap = cap;
    }
    values->v[values->n++] = x;
    return 0;
}

static long long isqrt(long long x) {
    if (x < 2) return x;
    long long r = x, next = (x + 1) / 2;
    while (next < r) {
        r = next;
        next = (r + x / r) / 2;
    }
    return r;
}

static unsigned read_le(const unsigned char *p, int bytes) {
    unsigned x = 0;
    for (int i = bytes - 1; i >= 0; i--) x = (x << 8) | p[i];
    return x;
}

/* Reads a PCM 16-bit WAV (channels averaged) into block energies. 0 = ok. */
static int wav_energies(const char *path, int type, Values *out) {
    FILE *f = fopen(path, "rb");
    if (!f) return 1;
    unsigned char h[12];
    if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) != 0 || memcmp(h + 8, "WAVE", 4) != 0) {
        fclose(f);
        return 2;
    }
    unsigned channels = 0, bits = 0, format = 0, data_size = 0;
    for (;;) {
        unsigned char c[8];
        if (fread(c, 1, 8, f) != 8) {
            fclose(f);
            return 2;
        }
        unsigned size = read_le(c + 4, 4);
        if (memcmp(c, "fmt ", 4) == 0) {
            unsigned char fmt[16];
            if (size < 16 || fread(fmt, 1, 16, f) != 16) {
                fclose(f);
                return 2;
            }
            format = read_le(fmt, 2);
            channels = read_le(fmt + 2, 2);
            bits = read_le(fmt + 14, 2);
            if (fseek(f, (long) (size - 16 + (size & 1)), SEEK_CUR) != 0) {
                fclose(f);
                return 2;
            }
        } else if (memcmp(c, "data", 4) == 0) {
            if (format != 1 || bits != 16 || channels == 0) {
                fclose(f);
                return 3;
            }
            data_size = size;
            break;
        } else if (fseek(f, (long) (size + (size & 1)), SEEK_CUR) != 0) {
            fclose(f);
            return 2;
        }
    }
    /* The data chunk runs to its stated size or to the end of the file, whichever comes first. */
    size_t frame_bytes = 2 * channels;
    unsigned char *frame = malloc(frame_bytes);
    if (!frame) {
        fclose(f);
        return 4;
    }
    long long block_sum = 0;
    int in_block = 0, r = 0;
    for (size_t left = data_size; r == 0 && left >= frame_bytes; left -= frame_bytes) {
        if (fread(frame, 1, frame_bytes, f) != frame_bytes) break;
        long long s = 0;
        for (unsigned ch = 0; ch < channels; ch++) {
            s += (short) read_le(frame + 2 * ch, 2);
        }
        s /= channels;
        block_sum += type == 1 ? s * s : (s < 0 ? -s : s);
        if (++in_block == BLOCK_SAMPLES) {
            long long e = block_sum / BLOCK_SAMPLES;
            if (values_add(out, type == 1 ? isqrt(e) : e) != 0) r = 4;
            block_sum = 0;
            in_block = 0;
        }
    }
    free(frame);
    fclose(f);
    return r;
}

static int values_read(const char *path, Values *out) {
    FILE *f = fopen(path, "r");
    if (!f) return 1;
    long long x;
    int r;
    while ((r = fscanf(f, "%lld", &x)) == 1) {
        if (x < 0 || values_add(out, x) != 0) {
            fclose(f);
            return 2;
        }
    }
    fclose(f);
    return r == EOF ? 0 : 2;
}

static int values_write(const char *path, const Values *values) {
    FILE *f = fopen(path, "w");
    if (!f) return 1;
    int failed = 0;
    for (size_t i = 0; i < values->n && !failed; i++) {
        failed = fprintf(f, "%lld\n", values->v[i]) < 0;
    }
    if (fclose(f) != 0) failed = 1;
    return failed ? 1 : 0;
}

/* Offset in seconds of the best close match of needle in haystack, or -1. */
static int best_offset(const Values *needle, const Values *haystack) {
    if (needle->n == 0 || needle->n > haystack->n) return -1;
    long long needle_sum = 0;
    for (size_t i = 0; i < needle->n; i++) needle_sum += needle->v[i];
    long long best_sad = -1, best_window_sum = 0;
    size_t best = 0;
    for (size_t k = 0; k + needle->n <= haystack->n; k++) {
        long long sad = 0, window_sum = 0;
        for (size_t i = 0; i < needle->n; i++) {
            long long d = needle->v[i] - haystack->v[k + i];
            sad += d < 0 ? -d : d;
            window_sum += haystack->v[k + i];
        }
        if (best_sad < 0 || sad < best_sad) {
            best_sad = sad;
            best_window_sum = window_sum;
            best = k;
        }
    }
    if (best_sad * 10 > needle_sum + best_window_sum) return -1;
    return (int) (best * BLOCK_SAMPLES / SAMPLE_RATE);
}

JNIEXPORT jint JNICALL
Java_ru_vellanix_secondscreenlibrary_Recognizer_createFingerprint(JNIEnv *env, jclass cls, jint type,
                                                                 jstring wavFile, jstring fingerprintFile) {
    (void) cls;
    if (!wavFile || !fingerprintFile || (type != 0 && type != 1)) return -1;
    const char *wav = (*env)->GetStringUTFChars(env, wavFile, NULL);
    const char *fp = (*env)->GetStringUTFChars(env, fingerprintFile, NULL);
    Values values = {0};
    int r = (wav && fp) ? wav_energies(wav, type, &values) : -1;
    if (r == 0) r = values_write(fp, &values) == 0 ? 0 : 5;
    free(values.v);
    if (wav) (*env)->ReleaseStringUTFChars(env, wavFile, wav);
    if (fp) (*env)->ReleaseStringUTFChars(env, fingerprintFile, fp);
    return r;
}

JNIEXPORT jint JNICALL
Java_ru_vellanix_secondscreenlibrary_Recognizer_createSignature(JNIEnv *env, jclass cls,
                                                               jstring fingerprintFile, jstring signatureFile) {
    (void) cls;
    if (!fingerprintFile || !signatureFile) return -1;
    const char *fp = (*env)->GetStringUTFChars(env, fingerprintFile, NULL);
    const char *sign = (*env)->GetStringUTFChars(env, signatureFile, NULL);
    Values values = {0};
    int r = (fp && sign) ? values_read(fp, &values) : -1;
    if (r == 0) r = values_write(sign, &values) == 0 ? 0 : 5;
    free(values.v);
    if (fp) (*env)->ReleaseStringUTFChars(env, fingerprintFile, fp);
    if (sign) (*env)->ReleaseStringUTFChars(env, signatureFile, sign);
    return r;
}

/* fingerprintFile (the episode's own fingerprint) is not needed: its signature holds the same values. */
JNIEXPORT jint JNICALL
Java_ru_vellanix_secondscreenlibrary_Recognizer_searchFingerprint(JNIEnv *env, jclass cls,
                                                                 jstring fingerprintFile, jstring signatureFile,
                                                                 jstring fileName) {
    (void) cls;
    (void) fingerprintFile;
    if (!signatureFile || !fileName) return -1;
    const char *sign = (*env)->GetStringUTFChars(env, signatureFile, NULL);
    const char *fp = (*env)->GetStringUTFChars(env, fileName, NULL);
    Values signature = {0}, recorded = {0};
    int r = -1;
    if (sign && fp && values_read(sign, &signature) == 0 && values_read(fp, &recorded) == 0) {
        r = best_offset(&recorded, &signature);
    }
    free(signature.v);
    free(recorded.v);
    if (sign) (*env)->ReleaseStringUTFChars(env, signatureFile, sign);
    if (fp) (*env)->ReleaseStringUTFChars(env, fileName, fp);
    return r;
}
