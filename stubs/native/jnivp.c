/*
 * Stand-in for the voice-privacy library (libjnivp): the native methods of
 * com.milalia.eptt.vplib.JniVoicePrivacy over OpenSSL's libcrypto. The real library's algorithms
 * are not known; this one agrees with the stand-in PTT server (standin.server.Crypto):
 *   keys      ECDSA/ECDH P-384, private 48 bytes, public 97 bytes (uncompressed point)
 *   signature ECDSA with SHA-384, raw r||s (48 + 48)
 *   secret    ECDH x coordinate (48); key(label) = HMAC-SHA-384(secret, label)
 *             "idle c2s"/"idle s2c" (AES-256), "sig", "web", "wrap"
 *   idle      AES-256-CTR, IV = seq32 || idleNonce[0..8) || 0^4 (client sends c2s, reads s2c)
 *   HMACs     signalling HMAC(sig, data || seq32)[0..24], web HMAC(web, data) (48)
 *   call key  key32 = AES-256-CTR(wrap, IV = nonce9 || 0^7) of the wrapped key from the server;
 *             sod = HMAC(key, "sod"), voice = HMAC(key, "voice")[0..32]
 *   voice     AES-256-CTR(voice, IV = nonce9 || 0 || gss16 || seq16 || 0^3)
 *   call data AES-256-CTR(voice, IV = nonce9 || type8 || seq32 || 0^2)
 *   recorded  key32 re-wrapped as AES-256-CTR(HMAC(ECDSA private key, "record"), IV = nonce9 || 0^7),
 *             so it outlasts the session keys like the key file; a recorded blob is the voice blob as
 *             sent or received and decrypts like it (the call's nonce, the burst's gss, seq)
 * Certificates: the server certificate must chain through the intermediate to the root below.
 * Per-object state lives behind the pointer kept in the Java field "context".
 */
#define OPENSSL_API_COMPAT 0x10100000L
#include <jni.h>
#include <string.h>
#include <stdlib.h>
#include <openssl/crypto.h>
#include <openssl/ec.h>
#include <openssl/ecdsa.h>
#include <openssl/ecdh.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/obj_mac.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include <openssl/sha.h>
#include <openssl/x509.h>
#include <openssl/x509v3.h>

#define FN(name) Java_com_milalia_eptt_vplib_JniVoicePrivacy_##name
#define ENV JNIEnv *env, jobject self

static const char ROOT_PEM[] =
"-----BEGIN CERTIFICATE-----\n"
"MIIB2zCCAWKgAwIBAgIUKdnOCUlDh7vaTN88T2+B8mvpjdQwCgYIKoZIzj0EAwMw\n"
"HDEaMBgGA1UEAwwRU3RhbmQtaW4gUFRUIFJvb3QwIBcNMjYxMjE3MDIxNzM4WhgP\n"
"MjA1NjEyMDkwMjE3MzhaMBwxGjAYBgNVBAMMEVN0YW5kLWluIFBUVCBSb290MHYw\n"
"EAYHKoZIzj0CAQYFK4EEACIDYgAEKdIx3uwT7AcGI8IlZHyzCszpNVLODdhnRayy\n"
"VfsKM7rodbWGdi8H87O9dWegdirerkuiqcUjwLU4sZmRkucj1ABOrjs4pcT+aWrU\n"
"e5zzvAjJ+jTWfph2+iRbGa7AVHVHo2MwYTAdBgNVHQ4EFgQUI58AZOjexKIr7NLC\n"
"la9VGttZCrUwHwYDVR0jBBgwFoAUI58AZOjexKIr7NLCla9VGttZCrUwDwYDVR0T\n"
"AQH/BAUwAwEB/zAOBgNVHQ8BAf8EBAMCAQYwCgYIKoZIzj0EAwMDZwAwZAIwRs+k\n"
"Hbgq7iPRBFwlyL2M9ZhY2/eFgxpVNI5WsRQDXBx5Y154wumfKE/fcwHnjgwzAjBb\n"
"anWtkarcCeEhOJtCVMqbgjbybjIv16xo9Mea8iZ+l+6kqUm65Can0K22SasWvvM=\n"
"-----END CERTIFICATE-----\n";

typedef struct {
    unsigned char sod[48], voice[32], nonce[9], key[32], wrapped[32];
    int gss, set;
} CallKey;

typedef struct {
    EC_KEY *dsa, *dh;
    X509 *inter, *server;
    int keyed, version, debug;
    unsigned char c2s[32], s2c[32], sig[48], web[48], wrap[32], nonce[12];
    CallKey call[8];
    CallKey rec;
} Vp;

/* ---- helpers ---- */

static Vp *vp(JNIEnv *env, jobject self) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "context", "[B");
    jbyteArray a = (jbyteArray)(*env)->GetObjectField(env, self, f);
    Vp *p = NULL;
    if (a == NULL) {
        p = calloc(1, sizeof(Vp));
        p->version = 3;
        p->dh = EC_KEY_new_by_curve_name(NID_secp384r1);
        EC_KEY_generate_key(p->dh);
        a = (*env)->NewByteArray(env, sizeof(p));
        (*env)->SetByteArrayRegion(env, a, 0, sizeof(p), (jbyte *)&p);
        (*env)->SetObjectField(env, self, f, a);
    } else {
        (*env)->GetByteArrayRegion(env, a, 0, sizeof(p), (jbyte *)&p);
    }
    return p;
}

static jbyteArray out(JNIEnv *env, const unsigned char *d, int n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)d);
    return a;
}

/* Copies len bytes from offset of a Java array; NULL if out of range. */
static unsigned char *in(JNIEnv *env, jbyteArray a, int off, int len) {
    if (a == NULL || off < 0 || len < 0 || off + len > (*env)->GetArrayLength(env, a)) return NULL;
    unsigned char *b = malloc(len + 4);
    (*env)->GetByteArrayRegion(env, a, off, len, (jbyte *)b);
    return b;
}

static void hmac(const unsigned char *key, int klen, const unsigned char *d, int n,
                 const unsigned char *d2, int n2, unsigned char *mac) {
    HMAC_CTX *c = HMAC_CTX_new();
    unsigned int l;
    HMAC_Init_ex(c, key, klen, EVP_sha384(), NULL);
    HMAC_Update(c, d, n);
    if (n2) HMAC_Update(c, d2, n2);
    HMAC_Final(c, mac, &l);
    HMAC_CTX_free(c);
}

static void label(const unsigned char *secret, int n, const char *name, unsigned char *k, int klen) {
    unsigned char m[48];
    hmac(secret, n, (const unsigned char *)name, strlen(name), NULL, 0, m);
    memcpy(k, m, klen);
}

static int ctr(const unsigned char *key, const unsigned char *iv, unsigned char *d, int n) {
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int l = 0, ok = EVP_EncryptInit_ex(c, EVP_aes_256_ctr(), NULL, key, iv) && EVP_EncryptUpdate(c, d, &l, d, n);
    EVP_CIPHER_CTX_free(c);
    return ok;
}

static void be32(unsigned char *p, unsigned int v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }

static EC_POINT *point(EC_KEY *k, const unsigned char *pub, int n) {
    EC_POINT *p = EC_POINT_new(EC_KEY_get0_group(k));
    if (!EC_POINT_oct2point(EC_KEY_get0_group(k), p, pub, n, NULL)) { EC_POINT_free(p); return NULL; }
    return p;
}

static jbyteArray pubOf(JNIEnv *env, EC_KEY *k) {
    unsigned char b[97];
    if (k == NULL || EC_KEY_get0_public_key(k) == NULL) return NULL;
    EC_POINT_point2oct(EC_KEY_get0_group(k), EC_KEY_get0_public_key(k), POINT_CONVERSION_UNCOMPRESSED, b, 97, NULL);
    return out(env, b, 97);
}

static int verify(EC_KEY *k, const unsigned char *d, int n, const unsigned char *r, const unsigned char *s) {
    unsigned char h[48];
    ECDSA_SIG *sig = ECDSA_SIG_new();
    int ok;
    SHA384(d, n, h);
    ECDSA_SIG_set0(sig, BN_bin2bn(r, 48, NULL), BN_bin2bn(s, 48, NULL));
    ok = k != NULL && ECDSA_do_verify(h, 48, sig, k) == 1;
    ECDSA_SIG_free(sig);
    return ok;
}

static EC_KEY *serverKey(Vp *p) {
    EVP_PKEY *k = p->server ? X509_get0_pubkey(p->server) : NULL;
    return k ? (EC_KEY *)EVP_PKEY_get0_EC_KEY(k) : NULL;
}

static X509 *cert(JNIEnv *env, jstring s) {
    const char *c;
    X509 *x = NULL;
    unsigned char der[8192];
    int n;
    if (s == NULL) return NULL;
    c = (*env)->GetStringUTFChars(env, s, NULL);
    if (strstr(c, "-----BEGIN")) {
        BIO *b = BIO_new_mem_buf(c, -1);
        x = PEM_read_bio_X509(b, NULL, NULL, NULL);
        BIO_free(b);
    } else {
        char *t = malloc(strlen(c) + 1), *q = t;
        for (const char *r = c; *r; r++) if (*r != '\r' && *r != '\n' && *r != ' ') *q++ = *r;
        *q = 0;
        n = (q - t) * 3 / 4 < (int)sizeof(der) ? EVP_DecodeBlock(der, (unsigned char *)t, q - t) : -1;
        if (n > 0) { const unsigned char *d = der; x = d2i_X509(NULL, &d, n); }
        free(t);
    }
    (*env)->ReleaseStringUTFChars(env, s, c);
    return x;
}

static X509 *root(void) {
    BIO *b = BIO_new_mem_buf(ROOT_PEM, -1);
    X509 *x = PEM_read_bio_X509(b, NULL, NULL, NULL);
    BIO_free(b);
    return x;
}

/* Verifies x against the root (with the intermediate as untrusted); X509_V_OK or the error. */
static int chain(X509 *x, X509 *inter) {
    X509_STORE *st = X509_STORE_new();
    X509_STORE_CTX *c = X509_STORE_CTX_new();
    STACK_OF(X509) *u = sk_X509_new_null();
    X509 *r = root();
    int e;
    X509_STORE_add_cert(st, r);
    if (inter) sk_X509_push(u, inter);
    X509_STORE_CTX_init(c, st, x, u);
    e = X509_verify_cert(c) == 1 ? X509_V_OK : X509_STORE_CTX_get_error(c);
    X509_STORE_CTX_free(c);
    X509_STORE_free(st);
    sk_X509_free(u);
    X509_free(r);
    return e;
}

/* ---- initialisation ---- */

JNIEXPORT void JNICALL FN(init)(ENV) { vp(env, self); }

JNIEXPORT jstring JNICALL FN(getCryptoLibVersion)(ENV) {
    return (*env)->NewStringUTF(env, OpenSSL_version(OPENSSL_VERSION));
}

JNIEXPORT jobjectArray JNICALL FN(getRootCerts)(ENV) {
    jobjectArray a = (*env)->NewObjectArray(env, 1, (*env)->FindClass(env, "java/lang/String"), NULL);
    (*env)->SetObjectArrayElement(env, a, 0, (*env)->NewStringUTF(env, ROOT_PEM));
    return a;
}

JNIEXPORT void JNICALL FN(setVoicePrivacyVersion)(ENV, jint v) { vp(env, self)->version = v; }
JNIEXPORT void JNICALL FN(setDebugFilter)(ENV, jint f) { vp(env, self)->debug = f; }

/* ---- own keys ---- */

JNIEXPORT jbyteArray JNICALL FN(generateEcDsaKey)(ENV) {
    unsigned char b[145];
    EC_KEY *k = EC_KEY_new_by_curve_name(NID_secp384r1);
    if (!EC_KEY_generate_key(k)) { EC_KEY_free(k); return NULL; }
    BN_bn2binpad(EC_KEY_get0_private_key(k), b, 48);
    EC_POINT_point2oct(EC_KEY_get0_group(k), EC_KEY_get0_public_key(k), POINT_CONVERSION_UNCOMPRESSED, b + 48, 97, NULL);
    EC_KEY_free(k);
    return out(env, b, 145);
}

JNIEXPORT jboolean JNICALL FN(setEcDsaKey)(ENV, jbyteArray prv, jbyteArray pub) {
    Vp *p = vp(env, self);
    unsigned char *d = in(env, prv, 0, 48), *q = in(env, pub, 0, 97);
    EC_KEY *k = EC_KEY_new_by_curve_name(NID_secp384r1);
    EC_POINT *pt = q ? point(k, q, 97) : NULL;
    BIGNUM *bn = d ? BN_bin2bn(d, 48, NULL) : NULL;
    int ok = pt && bn && EC_KEY_set_private_key(k, bn) && EC_KEY_set_public_key(k, pt) && EC_KEY_check_key(k);
    BN_free(bn); EC_POINT_free(pt); free(d); free(q);
    if (!ok) { EC_KEY_free(k); return JNI_FALSE; }
    EC_KEY_free(p->dsa);
    p->dsa = k;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(invalidateKeys)(ENV) {
    Vp *p = vp(env, self);
    p->keyed = 0;
    memset(p->call, 0, sizeof(p->call));
}

JNIEXPORT jbyteArray JNICALL FN(getEcDsaPublicKey)(ENV) { return pubOf(env, vp(env, self)->dsa); }
JNIEXPORT jbyteArray JNICALL FN(getEcDhPublicKey)(ENV) { return pubOf(env, vp(env, self)->dh); }

/* ---- certificates ---- */

JNIEXPORT jint JNICALL FN(setIntermediatePublicKeyCertificate)(ENV, jstring s) {
    Vp *p = vp(env, self);
    X509 *x = cert(env, s);
    if (x == NULL) return 4;
    if (chain(x, NULL) != X509_V_OK) { X509_free(x); return 5; }
    X509_free(p->inter);
    p->inter = x;
    return 0;
}

JNIEXPORT jint JNICALL FN(setServerPublicKeyCertificate)(ENV, jstring s) {
    Vp *p = vp(env, self);
    X509 *x = cert(env, s);
    if (x == NULL || X509_get0_pubkey(x) == NULL || EVP_PKEY_get0_EC_KEY(X509_get0_pubkey(x)) == NULL) {
        X509_free(x);
        return 14;
    }
    X509_free(p->server);
    p->server = x;
    return 0;
}

JNIEXPORT jint JNICALL FN(isServerPublicKeyValid)(ENV, jstring name) {
    Vp *p = vp(env, self);
    const char *n;
    int e, ok;
    if (p->inter == NULL) return 3;
    if (p->server == NULL) return 6;
    if (X509_check_issued(p->server, p->server) == X509_V_OK) return 7;
    e = chain(p->server, p->inter);
    if (e == X509_V_ERR_CERT_NOT_YET_VALID || e == X509_V_ERR_CERT_HAS_EXPIRED) return 10;
    if (e == X509_V_ERR_CERT_SIGNATURE_FAILURE) return 9;
    if (e != X509_V_OK) return 8;
    if (name == NULL) return 11;
    n = (*env)->GetStringUTFChars(env, name, NULL);
    ok = X509_check_host(p->server, n, 0, 0, NULL) == 1 || X509_check_ip_asc(p->server, n, 0) == 1;
    (*env)->ReleaseStringUTFChars(env, name, n);
    return ok ? 0 : 11;
}

JNIEXPORT jstring JNICALL FN(getIntermediateCommonName)(ENV) {
    Vp *p = vp(env, self);
    char cn[256];
    if (p->inter == NULL || X509_NAME_get_text_by_NID(X509_get_subject_name(p->inter), NID_commonName, cn, sizeof(cn)) < 0)
        return NULL;
    return (*env)->NewStringUTF(env, cn);
}

/* No revocation lists are issued by the stand-in server; they are accepted and not used. */
JNIEXPORT void JNICALL FN(setIntermediateCrl)(ENV, jstring crl) {}
JNIEXPORT void JNICALL FN(setRootCrl)(ENV, jstring crl) {}

/* ---- challenge, signatures, key agreement ---- */

JNIEXPORT jbyteArray JNICALL FN(generateChallenge)(ENV) {
    unsigned char b[48];
    RAND_bytes(b, 48);
    return out(env, b, 48);
}

JNIEXPORT jbyteArray JNICALL FN(ecdsaSignData)(ENV, jbyteArray data, jint len) {
    Vp *p = vp(env, self);
    unsigned char h[48], rs[96], *d = in(env, data, 0, len);
    ECDSA_SIG *sig;
    if (d == NULL || p->dsa == NULL) { free(d); return NULL; }
    SHA384(d, len, h);
    free(d);
    sig = ECDSA_do_sign(h, 48, p->dsa);
    if (sig == NULL) return NULL;
    BN_bn2binpad(ECDSA_SIG_get0_r(sig), rs, 48);
    BN_bn2binpad(ECDSA_SIG_get0_s(sig), rs + 48, 48);
    ECDSA_SIG_free(sig);
    return out(env, rs, 96);
}

/* Verifies r,s over data[0..len) with the server certificate's key. */
JNIEXPORT jboolean JNICALL FN(verifyDsaSignatureInternal)(ENV, jbyteArray data, jint len, jbyteArray r, jbyteArray s) {
    Vp *p = vp(env, self);
    unsigned char *d = in(env, data, 0, len), *rb = in(env, r, 0, 48), *sb = in(env, s, 0, 48);
    int ok = d && rb && sb && verify(serverKey(p), d, len, rb, sb);
    free(d); free(rb); free(sb);
    return ok;
}

/* Verifies the server's signature r,s on its ECDH key, then derives the session keys. */
JNIEXPORT jboolean JNICALL FN(keyAgreement)(ENV, jbyteArray pub, jbyteArray r, jbyteArray s, jint keyId, jint type, jboolean reKey) {
    Vp *p = vp(env, self);
    unsigned char *q = in(env, pub, 0, 97), *rb = in(env, r, 0, 48), *sb = in(env, s, 0, 48), secret[48];
    EC_POINT *pt = NULL;
    int ok = q && rb && sb && verify(serverKey(p), q, 97, rb, sb) && (pt = point(p->dh, q, 97)) != NULL
        && ECDH_compute_key(secret, 48, pt, p->dh, NULL) == 48;
    if (ok) {
        label(secret, 48, "idle c2s", p->c2s, 32);
        label(secret, 48, "idle s2c", p->s2c, 32);
        label(secret, 48, "sig", p->sig, 48);
        label(secret, 48, "web", p->web, 48);
        label(secret, 48, "wrap", p->wrap, 32);
        p->keyed = 1;
    }
    EC_POINT_free(pt); free(q); free(rb); free(sb);
    return ok;
}

/* ---- signalling HMAC: (keyId, data, len, seq) as RealVoicePrivacy passes them ---- */

static jbyteArray mac24(JNIEnv *env, const unsigned char *key, jbyteArray data, int len, int seq) {
    unsigned char *d = in(env, data, 0, len), s[4], m[48];
    if (d == NULL) return NULL;
    be32(s, seq);
    hmac(key, 48, d, len, s, 4, m);
    free(d);
    return out(env, m, 24);
}

static int check24(JNIEnv *env, jbyteArray want, jbyteArray mac) {
    unsigned char *a, *b;
    int ok;
    if (want == NULL) return 0;
    a = in(env, want, 0, 24);
    b = in(env, mac, 0, 24);
    ok = a && b && CRYPTO_memcmp(a, b, 24) == 0;
    free(a); free(b);
    return ok;
}

JNIEXPORT jbyteArray JNICALL FN(signSignalingPacketHmac)(ENV, jint keyId, jbyteArray data, jint len, jint seq) {
    Vp *p = vp(env, self);
    return p->keyed ? mac24(env, p->sig, data, len, seq) : NULL;
}

JNIEXPORT jboolean JNICALL FN(verifySignalingHmacSignature)(ENV, jint keyId, jbyteArray data, jint len, jint seq, jbyteArray mac) {
    Vp *p = vp(env, self);
    return p->keyed && check24(env, mac24(env, p->sig, data, len, seq), mac);
}

/* ---- idle messages and web transactions ---- */

static jbyteArray idle(JNIEnv *env, Vp *p, const unsigned char *key, jbyteArray data, int off, int len, int seq) {
    unsigned char iv[16] = {0}, *d;
    jbyteArray r = NULL;
    if (!p->keyed || (d = in(env, data, off, len)) == NULL) return NULL;
    be32(iv, seq);
    memcpy(iv + 4, p->nonce, 8);
    if (ctr(key, iv, d, len)) r = out(env, d, len);
    free(d);
    return r;
}

JNIEXPORT void JNICALL FN(setIdleNonce)(ENV, jbyteArray nonce) {
    Vp *p = vp(env, self);
    unsigned char *n = in(env, nonce, 0, 12);
    if (n) memcpy(p->nonce, n, 12);
    free(n);
}

JNIEXPORT jbyteArray JNICALL FN(encryptIdleMessage)(ENV, jbyteArray data, jint off, jint len, jint seq) {
    Vp *p = vp(env, self);
    return idle(env, p, p->c2s, data, off, len, seq);
}

JNIEXPORT jbyteArray JNICALL FN(decryptIdleMessage)(ENV, jbyteArray data, jint off, jint len, jint seq) {
    Vp *p = vp(env, self);
    return idle(env, p, p->s2c, data, off, len, seq);
}

JNIEXPORT jbyteArray JNICALL FN(getTransactionNonce)(ENV) {
    unsigned char b[4];
    RAND_bytes(b, 4);
    return out(env, b, 4);
}

JNIEXPORT jboolean JNICALL FN(signTransaction)(ENV, jbyteArray data, jint len, jbyteArray sig) {
    Vp *p = vp(env, self);
    unsigned char m[48], *d = in(env, data, 0, len);
    if (!p->keyed || d == NULL || sig == NULL || (*env)->GetArrayLength(env, sig) < 48) { free(d); return JNI_FALSE; }
    hmac(p->web, 48, d, len, NULL, 0, m);
    (*env)->SetByteArrayRegion(env, sig, 0, 48, (jbyte *)m);
    free(d);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(verifyTransaction)(ENV, jbyteArray data, jint len, jbyteArray sig) {
    Vp *p = vp(env, self);
    unsigned char m[48], *d = in(env, data, 0, len), *s = in(env, sig, 0, 48);
    int ok = p->keyed && d && s;
    if (ok) {
        hmac(p->web, 48, d, len, NULL, 0, m);
        ok = CRYPTO_memcmp(m, s, 48) == 0;
    }
    free(d); free(s);
    return ok;
}

/* Fills nonce[0..nonceLen) with random bytes and mac[0..macLen) with HMAC(web, nonce || data). */
JNIEXPORT jboolean JNICALL FN(signListManagementTransaction)(ENV, jbyteArray data, jint len, jbyteArray nonce, jint nonceLen,
                                                             jbyteArray mac, jint macLen) {
    Vp *p = vp(env, self);
    unsigned char n[64], m[48], *d = in(env, data, 0, len);
    if (!p->keyed || d == NULL || nonceLen > 64 || macLen > 48 || (*env)->GetArrayLength(env, nonce) < nonceLen
        || (*env)->GetArrayLength(env, mac) < macLen) { free(d); return JNI_FALSE; }
    RAND_bytes(n, nonceLen);
    hmac(p->web, 48, n, nonceLen, d, len, m);
    (*env)->SetByteArrayRegion(env, nonce, 0, nonceLen, (jbyte *)n);
    (*env)->SetByteArrayRegion(env, mac, 0, macLen, (jbyte *)m);
    free(d);
    return JNI_TRUE;
}

/* ---- calls: key, SoD HMAC, voice and call data ---- */

/* Derives the SoD MAC and voice keys of c from the plain call key k and the call's nonce n. */
static void derive(CallKey *c, const unsigned char *k, const unsigned char *n) {
    memcpy(c->key, k, 32);
    label(k, 32, "sod", c->sod, 48);
    label(k, 32, "voice", c->voice, 32);
    memcpy(c->nonce, n, 9);
    c->set = 1;
}

JNIEXPORT jboolean JNICALL FN(setKey)(ENV, jint idx, jbyteArray key, jbyteArray nonce) {
    Vp *p = vp(env, self);
    unsigned char iv[16] = {0}, *k, *n;
    CallKey *c;
    if (idx < 0 || idx >= 8) return JNI_FALSE;
    c = &p->call[idx];
    if (key == NULL) { c->set = 0; return JNI_TRUE; }   /* clear call without a key */
    k = in(env, key, 0, 32);
    n = in(env, nonce, 0, 9);
    if (!p->keyed || k == NULL || n == NULL) { free(k); free(n); return JNI_FALSE; }
    memcpy(iv, n, 9);
    memcpy(c->wrapped, k, 32);
    ctr(p->wrap, iv, k, 32);
    derive(c, k, n);
    free(k); free(n);
    return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL FN(signSodPacketHmac)(ENV, jint idx, jbyteArray data, jint len, jint seq) {
    Vp *p = vp(env, self);
    return idx >= 0 && idx < 8 && p->call[idx].set ? mac24(env, p->call[idx].sod, data, len, seq) : NULL;
}

JNIEXPORT jboolean JNICALL FN(verifySodHmacSignature)(ENV, jint idx, jbyteArray data, jint len, jint seq, jbyteArray mac) {
    Vp *p = vp(env, self);
    return idx >= 0 && idx < 8 && p->call[idx].set && check24(env, mac24(env, p->call[idx].sod, data, len, seq), mac);
}

JNIEXPORT void JNICALL FN(setGlobalSequenceStart)(ENV, jint idx, jint seq) {
    if (idx >= 0 && idx < 8) vp(env, self)->call[idx].gss = seq;
}

static jbyteArray callCipher(JNIEnv *env, CallKey *c, jbyteArray data, int off, int len, const unsigned char *ivTail, int tailLen) {
    unsigned char iv[16] = {0}, *d;
    jbyteArray r = NULL;
    if (c == NULL || !c->set || (d = in(env, data, off, len)) == NULL) return NULL;
    memcpy(iv, c->nonce, 9);
    memcpy(iv + 9, ivTail, tailLen);
    if (ctr(c->voice, iv, d, len)) r = out(env, d, len);
    free(d);
    return r;
}

static jbyteArray voiceCipher(JNIEnv *env, CallKey *c, int seq, jbyteArray data, int len) {
    unsigned char t[5] = {0};
    t[1] = c->gss >> 8; t[2] = c->gss; t[3] = seq >> 8; t[4] = seq;
    return callCipher(env, c, data, 0, len, t, 5);
}

static jbyteArray voice(JNIEnv *env, jobject self, int idx, int seq, jbyteArray data, int len) {
    return idx >= 0 && idx < 8 ? voiceCipher(env, &vp(env, self)->call[idx], seq, data, len) : NULL;
}

JNIEXPORT jbyteArray JNICALL FN(encryptVoiceBlob)(ENV, jint idx, jint seq, jbyteArray data, jint len) {
    return voice(env, self, idx, seq, data, len);
}

JNIEXPORT jbyteArray JNICALL FN(decryptVoiceBlob)(ENV, jint idx, jint seq, jbyteArray data, jint len) {
    return voice(env, self, idx, seq, data, len);
}

static jbyteArray callData(JNIEnv *env, jobject self, int idx, jbyteArray data, int off, int len, int seq, int type) {
    unsigned char t[5];
    t[0] = type;
    be32(t + 1, seq);
    return idx >= 0 && idx < 8 ? callCipher(env, &vp(env, self)->call[idx], data, off, len, t, 5) : NULL;
}

JNIEXPORT jbyteArray JNICALL FN(encryptCallData)(ENV, jint idx, jbyteArray data, jint off, jint len, jint seq, jint type) {
    return callData(env, self, idx, data, off, len, seq, type);
}

JNIEXPORT jbyteArray JNICALL FN(decryptCallData)(ENV, jint idx, jbyteArray data, jint off, jint len, jint seq, jint type) {
    return callData(env, self, idx, data, off, len, seq, type);
}

/* ---- recorded calls (client-side recording) ---- */

/* Wraps or unwraps (CTR) the call key k of the call with nonce n for storage with the recording. */
static int store(Vp *p, const unsigned char *n, unsigned char *k) {
    unsigned char d[48], s[32], iv[16] = {0};
    if (p->dsa == NULL || EC_KEY_get0_private_key(p->dsa) == NULL) return 0;
    BN_bn2binpad(EC_KEY_get0_private_key(p->dsa), d, 48);
    label(d, 48, "record", s, 32);
    memcpy(iv, n, 9);
    return ctr(s, iv, k, 32);
}

/* key is the wrapped key that setKey got for a call that is still set. */
JNIEXPORT jbyteArray JNICALL FN(reWrapRecordedCallKey)(ENV, jbyteArray key) {
    Vp *p = vp(env, self);
    unsigned char *k = in(env, key, 0, 32);
    jbyteArray r = NULL;
    for (int i = 0; k != NULL && r == NULL && i < 8; i++) {
        if (p->call[i].set && memcmp(p->call[i].wrapped, k, 32) == 0) {
            memcpy(k, p->call[i].key, 32);
            if (store(p, p->call[i].nonce, k)) r = out(env, k, 32);
        }
    }
    free(k);
    return r;
}

/* The player passes the re-wrapped key, the call's nonce and the burst's global sequence start. */
JNIEXPORT jboolean JNICALL FN(setRecordedCallKey)(ENV, jbyteArray key, jbyteArray nonce, jint gss) {
    Vp *p = vp(env, self);
    unsigned char *k = in(env, key, 0, 32), *n = in(env, nonce, 0, 9);
    int ok = k != NULL && n != NULL && store(p, n, k);
    if (ok) {
        derive(&p->rec, k, n);
        p->rec.gss = gss;
    }
    free(k); free(n);
    return ok;
}

/* seq is the low byte of the sequence number the blob was recorded with. */
JNIEXPORT jbyteArray JNICALL FN(decryptRecordedVoiceBlob)(ENV, jint seq, jbyteArray data, jint len) {
    return voiceCipher(env, &vp(env, self)->rec, seq, data, len);
}
