/* libiuarshigif3: GIF89a writer behind lib.image.bitmap.LBitmapCodec. Each image is flattened
   onto the background colour, reduced to at most 256 colours by median cut over a 15-bit
   histogram and LZW-coded with its own colour table. Calls return 0 or an errno value. */
#include <errno.h>
#include <stdio.h>
#include "../bitmap.h"

#define FN(name) JNICALL Java_lib_image_bitmap_LBitmapCodec_##name
#define BIN(c) ((CR(c) >> 3) << 10 | (CG(c) >> 3) << 5 | CB(c) >> 3)

typedef struct { int lo[3], hi[3]; long n; } Box;

/* Tightens the box to the occupied bins and counts its pixels. */
static void shrink(const unsigned *hist, Box *b)
{
	int r, g, bl, lo[3] = {31, 31, 31}, hi[3] = {0, 0, 0};
	b->n = 0;
	for (r = b->lo[0]; r <= b->hi[0]; r++)
		for (g = b->lo[1]; g <= b->hi[1]; g++)
			for (bl = b->lo[2]; bl <= b->hi[2]; bl++) {
				unsigned n = hist[r << 10 | g << 5 | bl];
				int v[3] = {r, g, bl}, i;
				if (!n) continue;
				b->n += n;
				for (i = 0; i < 3; i++) {
					if (v[i] < lo[i]) lo[i] = v[i];
					if (v[i] > hi[i]) hi[i] = v[i];
				}
			}
	if (b->n) { memcpy(b->lo, lo, sizeof(lo)); memcpy(b->hi, hi, sizeof(hi)); }
}

/* Median cut: fills pal (256 x RGB) with the mean colour of each box (from the per-bin colour
   sums) and returns the number of colours. */
static int median_cut(const unsigned *hist, const double *sum, unsigned char *pal)
{
	Box box[256];
	int n = 1, i, a, v, r, g, b;
	box[0] = (Box){{0, 0, 0}, {31, 31, 31}, 0};
	shrink(hist, &box[0]);
	while (n < 256) {
		int best = -1, len = 0;
		long half = 0, sum = 0;
		for (i = 0; i < n; i++)
			for (a = 0; a < 3; a++)
				if (box[i].hi[a] > box[i].lo[a] && (best < 0 || box[i].n > box[best].n)) best = i;
		if (best < 0) break;
		for (a = 0; a < 3; a++)
			if (box[best].hi[a] - box[best].lo[a] > box[best].hi[len] - box[best].lo[len]) len = a;
		/* cut after the slice where the running count passes half */
		half = box[best].n / 2;
		for (v = box[best].lo[len]; v < box[best].hi[len]; v++) {
			Box s = box[best];
			s.lo[len] = s.hi[len] = v;
			shrink(hist, &s);
			if ((sum += s.n) >= half) break;
		}
		if (v >= box[best].hi[len]) v = box[best].hi[len] - 1;
		box[n] = box[best];
		box[best].hi[len] = v;
		box[n].lo[len] = v + 1;
		shrink(hist, &box[best]);
		shrink(hist, &box[n]);
		n++;
	}
	for (i = 0; i < n; i++) {
		double s[3] = {0, 0, 0}, t = 0;
		for (r = box[i].lo[0]; r <= box[i].hi[0]; r++)
			for (g = box[i].lo[1]; g <= box[i].hi[1]; g++)
				for (b = box[i].lo[2]; b <= box[i].hi[2]; b++) {
					int k = r << 10 | g << 5 | b;
					s[0] += sum[k * 3]; s[1] += sum[k * 3 + 1]; s[2] += sum[k * 3 + 2]; t += hist[k];
				}
		for (a = 0; a < 3; a++) pal[i * 3 + a] = t ? (unsigned char)(s[a] / t + .5) : 0;
	}
	return n;
}

typedef struct { FILE *f; unsigned char blk[256]; int nblk, nbits; unsigned acc; } Bits;

static void put_code(Bits *o, int code, int size)
{
	o->acc |= (unsigned)code << o->nbits;
	for (o->nbits += size; o->nbits >= 8; o->nbits -= 8, o->acc >>= 8) {
		o->blk[++o->nblk] = o->acc & 255;
		if (o->nblk == 255) { o->blk[0] = 255; fwrite(o->blk, 256, 1, o->f); o->nblk = 0; }
	}
}

/* LZW with 8-bit roots: codes 256 = clear, 257 = end; a 12-bit full table is cleared. */
static int lzw(FILE *f, const unsigned char *idx, long n)
{
	enum { HS = 8192 };
	static int key[HS], val[HS];
	Bits o = {f, {0}, 0, 0, 0};
	int size = 9, next = 258, prefix;
	long i;
	fputc(8, f);
	memset(key, -1, sizeof(key));
	put_code(&o, 256, size);
	prefix = idx[0];
	for (i = 1; i < n; i++) {
		int k = prefix << 8 | idx[i], h = (k * 2654435761u) >> 19 & (HS - 1);
		while (key[h] >= 0 && key[h] != k) h = (h + 1) & (HS - 1);
		if (key[h] == k) { prefix = val[h]; continue; }
		put_code(&o, prefix, size);
		key[h] = k;
		val[h] = next++;
		if (next > 1 << size) size++;
		if (next == 4096) {
			put_code(&o, 256, size);
			memset(key, -1, sizeof(key));
			size = 9;
			next = 258;
		}
		prefix = idx[i];
	}
	put_code(&o, prefix, size);
	if (next == 1 << size && size < 12) size++;
	put_code(&o, 257, size);
	if (o.nbits) put_code(&o, 0, 8 - o.nbits);
	if (o.nblk) { o.blk[0] = o.nblk; fwrite(o.blk, o.nblk + 1, 1, f); }
	fputc(0, f);
	return ferror(f) ? EIO : 0;
}

static void put16(FILE *f, int v)
{
	fputc(v & 255, f);
	fputc(v >> 8 & 255, f);
}

static void put_header(FILE *f, int w, int h)
{
	fwrite("GIF89a", 6, 1, f);
	put16(f, w);
	put16(f, h);
	fputc(0x70, f); /* no global table, 8 bits per primary */
	fputc(0, f);
	fputc(0, f);
}

/* One image with a local 256-entry table; delay >= 0 adds a graphic control extension. */
static int put_frame(JNIEnv *env, FILE *f, jobject bmp, jint bg, int delay)
{
	Img im;
	unsigned *hist;
	double *sum;
	unsigned short *map;
	unsigned char pal[768] = {0}, *idx;
	long i, n;
	int k, ret = ENOMEM;
	if (!img_get(env, bmp, &im)) return EINVAL;
	n = (long)im.w * im.h;
	hist = calloc(32768, sizeof(unsigned));
	sum = calloc(3 * 32768, sizeof(double));
	map = malloc(32768 * sizeof(unsigned short));
	idx = malloc(n);
	if (hist && sum && map && idx) {
		for (i = 0; i < n; i++) {
			jint c = im.px[i];
			int a = CA(c);
			im.px[i] = c = ARGB(255, (CR(c) * a + CR(bg) * (255 - a)) / 255, (CG(c) * a + CG(bg) * (255 - a)) / 255,
					(CB(c) * a + CB(bg) * (255 - a)) / 255);
			hist[BIN(c)]++;
			sum[BIN(c) * 3] += CR(c);
			sum[BIN(c) * 3 + 1] += CG(c);
			sum[BIN(c) * 3 + 2] += CB(c);
		}
		k = median_cut(hist, sum, pal);
		memset(map, 0xFF, 32768 * sizeof(unsigned short));
		for (i = 0; i < n; i++) {
			int b = BIN(im.px[i]);
			if (map[b] == 0xFFFF) {
				int j, best = 0, bd = 1 << 30;
				for (j = 0; j < k; j++) {
					int dr = pal[j * 3] - CR(im.px[i]), dg = pal[j * 3 + 1] - CG(im.px[i]), db = pal[j * 3 + 2] - CB(im.px[i]);
					int d = dr * dr + dg * dg + db * db;
					if (d < bd) { bd = d; best = j; }
				}
				map[b] = best;
			}
			idx[i] = map[b];
		}
		if (delay >= 0) {
			fwrite("\x21\xF9\x04\x00", 4, 1, f);
			put16(f, delay);
			fwrite("\x00\x00", 2, 1, f);
		}
		fputc(0x2C, f);
		put16(f, 0);
		put16(f, 0);
		put16(f, im.w);
		put16(f, im.h);
		fputc(0x87, f); /* local table of 2^(7+1) entries */
		fwrite(pal, 768, 1, f);
		ret = lzw(f, idx, n);
	}
	free(hist);
	free(sum);
	free(map);
	free(idx);
	img_free(&im);
	return ret;
}

static FILE *open_path(JNIEnv *env, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *f = p ? fopen(p, "wb") : NULL;
	if (p) (*env)->ReleaseStringUTFChars(env, path, p);
	return f;
}

static int close_file(FILE *f, int ret)
{
	fputc(0x3B, f);
	if ((ferror(f) | fclose(f)) && !ret) ret = EIO;
	return ret;
}

JNIEXPORT jint FN(saveBitmapToGif)(JNIEnv *env, jclass cls, jobject bmp, jstring path, jint bg)
{
	int w, h;
	FILE *f;
	if (!bmp_size(env, bmp, &w, &h)) return EINVAL;
	if (!(f = open_path(env, path))) return errno ? errno : EIO;
	put_header(f, w, h);
	return close_file(f, put_frame(env, f, bmp, bg, -1));
}

/* The one animated GIF being written. */
static FILE *ani;

JNIEXPORT jint FN(aniGifOpen)(JNIEnv *env, jclass cls, jstring path, jint w, jint h)
{
	if (ani) close_file(ani, 0);
	if (!(ani = open_path(env, path))) return errno ? errno : EIO;
	put_header(ani, w, h);
	fwrite("\x21\xFF\x0BNETSCAPE2.0\x03\x01\x00\x00\x00", 19, 1, ani); /* loop forever */
	return ferror(ani) ? EIO : 0;
}

JNIEXPORT jint FN(aniGifAddFrame)(JNIEnv *env, jclass cls, jobject frame, jint delay, jint bg)
{
	return ani ? put_frame(env, ani, frame, bg, delay < 0 ? 0 : delay) : EBADF;
}

JNIEXPORT jint FN(aniGifClose)(JNIEnv *env, jclass cls)
{
	int ret = ani ? close_file(ani, 0) : 0;
	ani = NULL;
	return ret;
}
