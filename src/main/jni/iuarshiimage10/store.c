/* libiuarshiimage10: the bitmap and alpha store behind undo, recents and the brush-masked commit.
   A store file has the 10-byte header BitmapHolder reads ("S000", width and height as big-endian
   16-bit values, bits per pixel, one spare byte), then each row run-length coded on whole
   pixels: a byte n < 128 is followed by n + 1 literal pixels, n > 128 by one pixel repeated
   n - 127 times. Pixels are A,R,G,B bytes (32 bits), big-endian RGB565 (16) or alpha (8). */
#include <stdio.h>
#include "../bitmap.h"

#define FN(name) JNICALL Java_lib_image_filter_jni_LNativeFilter_##name

static void pack_row(FILE *f, const unsigned char *row, int n, int bpp)
{
	int i = 0, k;
	while (i < n) {
		for (k = 1; i + k < n && k < 128 && !memcmp(row + (i + k) * bpp, row + i * bpp, bpp); k++) ;
		if (k > 1) {
			fputc(127 + k, f);
			fwrite(row + i * bpp, bpp, 1, f);
		} else {
			while (i + k < n && k < 128 && (i + k + 1 >= n || memcmp(row + (i + k) * bpp, row + (i + k + 1) * bpp, bpp))) k++;
			fputc(k - 1, f);
			fwrite(row + i * bpp, bpp, k, f);
		}
		i += k;
	}
}

static int unpack_row(FILE *f, unsigned char *row, int n, int bpp)
{
	int i = 0, j, c, k;
	while (i < n) {
		if ((c = fgetc(f)) < 0 || c == 128) return 0;
		k = c < 128 ? c + 1 : c - 127;
		if (i + k > n || fread(row + i * bpp, bpp, c < 128 ? k : 1, f) != (size_t)(c < 128 ? k : 1)) return 0;
		for (j = 1; c > 128 && j < k; j++) memcpy(row + (i + j) * bpp, row + i * bpp, bpp);
		i += k;
	}
	return 1;
}

static void to_bytes(jint c, unsigned char *p, int bpp)
{
	if (bpp == 4) { p[0] = CA(c); p[1] = CR(c); p[2] = CG(c); p[3] = CB(c); }
	else if (bpp == 2) {
		int v = (CR(c) >> 3) << 11 | (CG(c) >> 2) << 5 | CB(c) >> 3;
		p[0] = v >> 8; p[1] = v & 255;
	} else p[0] = CA(c);
}

static jint from_bytes(const unsigned char *p, int bpp)
{
	int v, r, g, b;
	if (bpp == 4) return ARGB(p[0], p[1], p[2], p[3]);
	v = p[0] << 8 | p[1];
	r = v >> 11; g = (v >> 5) & 63; b = v & 31;
	return ARGB(255, r << 3 | r >> 2, g << 2 | g >> 4, b << 3 | b >> 2);
}

/* Writes the header and the rows of im at bpp bytes per pixel. */
static jboolean write_store(JNIEnv *env, jstring path, const Img *im, int bpp)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = p ? fopen(p, "wb") : NULL;
	unsigned char hdr[10] = {'S', '0', '0', '0', im->w >> 8, im->w & 255, im->h >> 8, im->h & 255, bpp * 8, 0};
	unsigned char *row = malloc((size_t)im->w * bpp);
	int x, y, ok;
	if (p) (*env)->ReleaseStringUTFChars(env, path, p);
	ok = f && row && im->w < 65536 && im->h < 65536 && fwrite(hdr, 10, 1, f) == 1;
	for (y = 0; ok && y < im->h; y++) {
		for (x = 0; x < im->w; x++) to_bytes(im->px[y * im->w + x], row + x * bpp, bpp);
		pack_row(f, row, im->w, bpp);
	}
	if (f && (ferror(f) | fclose(f))) ok = 0;
	free(row);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* Reads a store file whose pixels are `bpp` bytes (0 = 2 or 4, as the header says) into a new
   buffer; alpha files (bpp 1) leave each pixel's alpha in its low byte. */
static int read_store(JNIEnv *env, jstring path, Img *im, int bpp)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = p ? fopen(p, "rb") : NULL;
	unsigned char hdr[10], *row = NULL;
	int x, y, ok;
	im->px = NULL;
	if (p) (*env)->ReleaseStringUTFChars(env, path, p);
	ok = f && fread(hdr, 10, 1, f) == 1 && !memcmp(hdr, "S000", 4);
	if (ok) {
		if (!bpp) bpp = hdr[8] == 16 ? 2 : 4;
		ok = hdr[8] == bpp * 8 && img_new(im, hdr[4] << 8 | hdr[5], hdr[6] << 8 | hdr[7])
			&& im->w > 0 && im->h > 0 && (row = malloc((size_t)im->w * bpp)) != NULL;
	}
	for (y = 0; ok && y < im->h; y++) {
		ok = unpack_row(f, row, im->w, bpp);
		for (x = 0; ok && x < im->w; x++) im->px[y * im->w + x] = bpp == 1 ? row[x] : from_bytes(row + x * bpp, bpp);
	}
	if (f) fclose(f);
	free(row);
	if (!ok) img_free(im);
	return ok;
}

/* 16 bits for RGB_565 bitmaps, 32 for the rest. */
static int bitmap_bpp(JNIEnv *env, jobject bmp)
{
	jclass c = (*env)->GetObjectClass(env, bmp);
	jobject cfg = (*env)->CallObjectMethod(env, bmp, (*env)->GetMethodID(env, c, "getConfig", "()Landroid/graphics/Bitmap$Config;"));
	int bpp = 4;
	if (cfg) {
		jclass e = (*env)->GetObjectClass(env, cfg);
		jstring name = (*env)->CallObjectMethod(env, cfg, (*env)->GetMethodID(env, e, "name", "()Ljava/lang/String;"));
		const char *s = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
		if (s) {
			if (!strcmp(s, "RGB_565")) bpp = 2;
			(*env)->ReleaseStringUTFChars(env, name, s);
		}
	}
	return bpp;
}

JNIEXPORT jboolean FN(storeBitmap)(JNIEnv *env, jclass cls, jobject bmp, jstring path)
{
	Img im;
	jboolean ok;
	if (!img_get(env, bmp, &im)) return JNI_FALSE;
	ok = write_store(env, path, &im, bitmap_bpp(env, bmp));
	img_free(&im);
	return ok;
}

/* bmp must have the stored size. */
JNIEXPORT jboolean FN(restoreBitmap)(JNIEnv *env, jclass cls, jobject bmp, jstring path)
{
	Img im;
	int w, h, ok;
	if (!bmp_size(env, bmp, &w, &h) || !read_store(env, path, &im, 0)) return JNI_FALSE;
	ok = im.w == w && im.h == h && img_put(env, bmp, &im);
	img_free(&im);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* Area-averages the stored image into bmp's (smaller) size. */
JNIEXPORT jboolean FN(restoreScaledBitmap)(JNIEnv *env, jclass cls, jobject bmp, jstring path)
{
	Img im, out;
	int x, y, i, j, ok = 0;
	if (!bmp_size(env, bmp, &out.w, &out.h) || !read_store(env, path, &im, 0)) return JNI_FALSE;
	if (img_new(&out, out.w, out.h)) {
		for (y = 0; y < out.h; y++)
			for (x = 0; x < out.w; x++) {
				int x0 = (int)((long long)x * im.w / out.w), x1 = (int)((long long)(x + 1) * im.w / out.w);
				int y0 = (int)((long long)y * im.h / out.h), y1 = (int)((long long)(y + 1) * im.h / out.h);
				long long sa = 0, sr = 0, sg = 0, sb = 0, n;
				if (x1 <= x0) x1 = x0 + 1;
				if (y1 <= y0) y1 = y0 + 1;
				for (j = y0; j < y1; j++)
					for (i = x0; i < x1; i++) {
						jint c = im.px[j * im.w + i];
						sa += CA(c); sr += CR(c) * CA(c); sg += CG(c) * CA(c); sb += CB(c) * CA(c);
					}
				n = (long long)(x1 - x0) * (y1 - y0);
				out.px[y * out.w + x] = sa ? ARGB(sa / n, sr / sa, sg / sa, sb / sa) : 0;
			}
		ok = img_put(env, bmp, &out);
		img_free(&out);
	}
	img_free(&im);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* Saves the alpha plane of bmp. */
JNIEXPORT jboolean FN(storeAlpha)(JNIEnv *env, jclass cls, jobject bmp, jstring path)
{
	Img im;
	jboolean ok;
	if (!img_get(env, bmp, &im)) return JNI_FALSE;
	ok = write_store(env, path, &im, 1);
	img_free(&im);
	return ok;
}

/* The brush mask of the masked filter commit: its alpha plane, saved like storeAlpha. */
JNIEXPORT jboolean FN(storeAlpha2)(JNIEnv *env, jclass cls, jobject bmp, jstring path)
{
	return Java_lib_image_filter_jni_LNativeFilter_storeAlpha(env, cls, bmp, path);
}

/* Puts a stored alpha plane back into bmp (same size), keeping its colours. */
JNIEXPORT jboolean FN(restoreAlpha)(JNIEnv *env, jclass cls, jobject bmp, jstring path)
{
	Img im, a;
	int i, ok = 0;
	if (!img_get(env, bmp, &im)) return JNI_FALSE;
	if (read_store(env, path, &a, 1)) {
		if (a.w == im.w && a.h == im.h) {
			for (i = 0; i < im.w * im.h; i++) im.px[i] = (im.px[i] & 0xFFFFFF) | (jint)((unsigned)a.px[i] << 24);
			ok = img_put(env, bmp, &im);
		}
		img_free(&a);
	}
	img_free(&im);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* Commits a brush-masked filter into `filtered`: where the stored mask alpha is 255 (unbrushed)
   the source shows, where it is 0 (brushed) the filtered pixels do; invert swaps the two. */
JNIEXPORT void FN(mergeBitmap)(JNIEnv *env, jclass cls, jobject src, jobject filtered, jstring path, jboolean invert)
{
	Img s, f, m;
	int i, s3;
	if (!img_get(env, src, &s)) return;
	if (img_get(env, filtered, &f) && read_store(env, path, &m, 1)) {
		if (m.w == s.w && m.h == s.h && f.w == s.w && f.h == s.h) {
			for (i = 0; i < s.w * s.h; i++) {
				int k = invert ? 255 - m.px[i] : m.px[i], v[4];
				for (s3 = 0; s3 < 32; s3 += 8) {
					int a = (s.px[i] >> s3) & 255, b = (f.px[i] >> s3) & 255;
					v[s3 / 8] = b + (a - b) * k / 255;
				}
				f.px[i] = ARGB(v[3], v[2], v[1], v[0]);
			}
			img_put(env, filtered, &f);
		}
		img_free(&m);
	}
	img_free(&f);
	img_free(&s);
}
