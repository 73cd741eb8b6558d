/* libiuarshiimage10: the image filters behind lib.image.filter.jni.LNativeFilter. Every filter
   reads src whole before it writes dst, so src and dst may be the same bitmap. */
#include <math.h>
#include "../bitmap.h"

#define FN(name) JNICALL Java_lib_image_filter_jni_LNativeFilter_##name
#define CL(i, n) ((i) < 0 ? 0 : (i) >= (n) ? (n) - 1 : (i))

/* ---- shared helpers ---- */

static void box_pass(int *p, int n, int step, int r, int *tmp)
{
	int i, s = 0, d = 2 * r + 1;
	for (i = -r; i <= r; i++) s += p[CL(i, n) * step];
	for (i = 0; i < n; i++) {
		tmp[i] = (s + d / 2) / d;
		s += p[CL(i + r + 1, n) * step] - p[CL(i - r, n) * step];
	}
	for (i = 0; i < n; i++) p[i * step] = tmp[i];
}

/* Three box passes (close to a Gaussian of sigma ~ radius / 2) on premultiplied channels. */
static void blur_argb(jint *px, int w, int h, int radius)
{
	int n = w * h, i, c, k, y, x, a, b = (radius + 1) / 2;
	int *pl, *tmp;
	if (radius < 1) return;
	pl = malloc(4 * (size_t)n * sizeof(int));
	tmp = malloc((w > h ? w : h) * sizeof(int));
	if (!pl || !tmp) { free(pl); free(tmp); return; }
	for (i = 0; i < n; i++) {
		a = CA(px[i]);
		pl[i] = a;
		pl[n + i] = CR(px[i]) * a / 255;
		pl[2 * n + i] = CG(px[i]) * a / 255;
		pl[3 * n + i] = CB(px[i]) * a / 255;
	}
	for (k = 0; k < 3; k++)
		for (c = 0; c < 4; c++) {
			for (y = 0; y < h; y++) box_pass(pl + c * n + y * w, w, 1, b, tmp);
			for (x = 0; x < w; x++) box_pass(pl + c * n + x, h, w, b, tmp);
		}
	for (i = 0; i < n; i++) {
		a = pl[i];
		px[i] = a ? ARGB(a, clamp255(pl[n + i] * 255 / a), clamp255(pl[2 * n + i] * 255 / a),
				clamp255(pl[3 * n + i] * 255 / a)) : 0;
	}
	free(pl);
	free(tmp);
}

/* Area average of in (w x h) into out (dw x dh), weighting colour by alpha. */
static void scale_area(const jint *in, int w, int h, jint *out, int dw, int dh)
{
	int x, y, i, j;
	for (y = 0; y < dh; y++) {
		int y0 = (int)((long long)y * h / dh), y1 = (int)((long long)(y + 1) * h / dh);
		if (y1 <= y0) y1 = y0 + 1;
		for (x = 0; x < dw; x++) {
			int x0 = (int)((long long)x * w / dw), x1 = (int)((long long)(x + 1) * w / dw);
			long long sa = 0, sr = 0, sg = 0, sb = 0, n;
			if (x1 <= x0) x1 = x0 + 1;
			for (j = y0; j < y1; j++)
				for (i = x0; i < x1; i++) {
					jint c = in[j * w + i];
					int a = CA(c);
					sa += a; sr += CR(c) * a; sg += CG(c) * a; sb += CB(c) * a;
				}
			n = (long long)(x1 - x0) * (y1 - y0);
			out[y * dw + x] = sa ? ARGB(sa / n, sr / sa, sg / sa, sb / sa) : 0;
		}
	}
}

static jint bilinear(const Img *im, float fx, float fy)
{
	int x0, y0, x1, y1, s, v = 0;
	float ax, ay;
	if (fx < 0) fx = 0;
	if (fy < 0) fy = 0;
	if (fx > im->w - 1) fx = im->w - 1;
	if (fy > im->h - 1) fy = im->h - 1;
	x0 = (int)fx; y0 = (int)fy;
	x1 = x0 + (x0 < im->w - 1); y1 = y0 + (y0 < im->h - 1);
	ax = fx - x0; ay = fy - y0;
	for (s = 0; s < 32; s += 8) {
		float t = ((im->px[y0 * im->w + x0] >> s) & 255) * (1 - ax) + ((im->px[y0 * im->w + x1] >> s) & 255) * ax;
		float u = ((im->px[y1 * im->w + x0] >> s) & 255) * (1 - ax) + ((im->px[y1 * im->w + x1] >> s) & 255) * ax;
		v |= ((int)(t * (1 - ay) + u * ay + 0.5f) & 255) << s;
	}
	return v;
}

/* Sample for a warp: outside the source a hole, opaque black when drawBackground, else clear. */
static jint warp_sample(const Img *im, float fx, float fy, int drawBackground)
{
	if (fx < -0.5f || fy < -0.5f || fx > im->w - 0.5f || fy > im->h - 0.5f)
		return drawBackground ? (jint)0xFF000000 : 0;
	return bilinear(im, fx, fy);
}

static jint lerp(jint c, jint d, int k) /* k in 0..256, alpha taken from c */
{
	return ARGB(CA(c), CR(c) + ((CR(d) - CR(c)) * k >> 8), CG(c) + ((CG(d) - CG(c)) * k >> 8),
			CB(c) + ((CB(d) - CB(c)) * k >> 8));
}

static void rgb2hsv(jint c, float *h, float *s, float *v)
{
	float r = CR(c) / 255.f, g = CG(c) / 255.f, b = CB(c) / 255.f;
	float mx = fmaxf(r, fmaxf(g, b)), mn = fminf(r, fminf(g, b)), d = mx - mn;
	*v = mx;
	*s = mx > 0 ? d / mx : 0;
	if (d <= 0) *h = 0;
	else if (mx == r) *h = 60 * fmodf((g - b) / d + 6, 6);
	else if (mx == g) *h = 60 * ((b - r) / d + 2);
	else *h = 60 * ((r - g) / d + 4);
}

static jint hsv2rgb(int a, float h, float s, float v)
{
	float c = v * s, x, m = v - c, r, g, b;
	h = fmodf(h + 360, 360) / 60;
	x = c * (1 - fabsf(fmodf(h, 2) - 1));
	switch ((int)h) {
	case 0: r = c; g = x; b = 0; break;
	case 1: r = x; g = c; b = 0; break;
	case 2: r = 0; g = c; b = x; break;
	case 3: r = 0; g = x; b = c; break;
	case 4: r = x; g = 0; b = c; break;
	default: r = c; g = 0; b = x;
	}
	return ARGB(a, clamp255((int)((r + m) * 255 + .5f)), clamp255((int)((g + m) * 255 + .5f)),
			clamp255((int)((b + m) * 255 + .5f)));
}

/* Reads src, runs the statement on each pixel c, writes dst. */
#define POINT_FILTER(env, src, dst, ...) do { \
	Img im; int i; \
	if (!img_get(env, src, &im)) return; \
	for (i = 0; i < im.w * im.h; i++) { jint c = im.px[i]; __VA_ARGS__; im.px[i] = c; } \
	img_put(env, dst, &im); img_free(&im); } while (0)

/* ---- blur and sharpen ---- */

JNIEXPORT void FN(applyBlur)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint radius)
{
	Img im;
	if (!img_get(env, src, &im)) return;
	blur_argb(im.px, im.w, im.h, radius);
	img_put(env, dst, &im);
	img_free(&im);
}

/* Blur that keeps edges: a pixel takes the blurred value only where it differs from it by less
   than the threshold (1..30, in steps of 8 levels of luminance). */
JNIEXPORT void FN(applySmartBlur)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint radius, jint rgb, jint threshold)
{
	Img im, bl;
	int i, t = (threshold < 1 ? 1 : threshold) * 8;
	if (!img_get(env, src, &im)) return;
	if (img_new(&bl, im.w, im.h)) {
		memcpy(bl.px, im.px, (size_t)im.w * im.h * sizeof(jint));
		blur_argb(bl.px, im.w, im.h, radius);
		for (i = 0; i < im.w * im.h; i++) {
			int d = abs(LUM(bl.px[i]) - LUM(im.px[i]));
			if (d < t) im.px[i] = lerp(im.px[i], bl.px[i], 256 * (t - d) / t);
		}
		img_put(env, dst, &im);
		img_free(&bl);
	}
	img_free(&im);
}

/* src + (src - blur) * amount / 1024 per channel, where the difference reaches the threshold. */
JNIEXPORT void FN(applyUnsharpMask)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint radius, jint amount, jint threshold)
{
	Img im, bl;
	int i, s, v[3];
	if (!img_get(env, src, &im)) return;
	if (img_new(&bl, im.w, im.h)) {
		memcpy(bl.px, im.px, (size_t)im.w * im.h * sizeof(jint));
		blur_argb(bl.px, im.w, im.h, radius);
		for (i = 0; i < im.w * im.h; i++) {
			jint c = im.px[i];
			for (s = 0; s < 3; s++) {
				int o = (c >> (16 - 8 * s)) & 255, d = o - ((bl.px[i] >> (16 - 8 * s)) & 255);
				v[s] = abs(d) >= threshold ? clamp255(o + d * amount / 1024) : o;
			}
			im.px[i] = ARGB(CA(c), v[0], v[1], v[2]);
		}
		img_put(env, dst, &im);
		img_free(&bl);
	}
	img_free(&im);
}

/* 3x3 kernel: out = sum(k * p) / divisor + offset for R, G and B; alpha is kept. */
JNIEXPORT void FN(applyConvolutionMatrix)(JNIEnv *env, jclass cls, jobject src, jobject dst, jintArray km, jint divisor, jint offset)
{
	Img im, out;
	jint k[9];
	int x, y, i, j, s;
	if ((*env)->GetArrayLength(env, km) < 9) return;
	(*env)->GetIntArrayRegion(env, km, 0, 9, k);
	if (divisor == 0) divisor = 1;
	if (!img_get(env, src, &im)) return;
	if (img_new(&out, im.w, im.h)) {
		for (y = 0; y < im.h; y++)
			for (x = 0; x < im.w; x++) {
				int sum[3] = {0, 0, 0};
				for (j = -1; j <= 1; j++)
					for (i = -1; i <= 1; i++) {
						jint c = im.px[CL(y + j, im.h) * im.w + CL(x + i, im.w)];
						int kv = k[(j + 1) * 3 + i + 1];
						sum[0] += CR(c) * kv; sum[1] += CG(c) * kv; sum[2] += CB(c) * kv;
					}
				for (s = 0; s < 3; s++) sum[s] = clamp255(sum[s] / divisor + offset);
				out.px[y * im.w + x] = ARGB(CA(im.px[y * im.w + x]), sum[0], sum[1], sum[2]);
			}
		img_put(env, dst, &out);
		img_free(&out);
	}
	img_free(&im);
}

/* Sobel edges, bright on black: magnitude (|gx| + |gy|) / 8 * scale * gain / 16. The colour form
   works per channel, the plain form on luminance. */
static void sobel(JNIEnv *env, jobject src, jobject dst, int gain, float scale, int color)
{
	Img im, out;
	int x, y, s;
	if (!img_get(env, src, &im)) return;
	if (img_new(&out, im.w, im.h)) {
		for (y = 0; y < im.h; y++)
			for (x = 0; x < im.w; x++) {
				int v[3], p[9], i;
				for (s = 0; s < (color ? 3 : 1); s++) {
					for (i = 0; i < 9; i++) {
						jint c = im.px[CL(y + i / 3 - 1, im.h) * im.w + CL(x + i % 3 - 1, im.w)];
						p[i] = color ? (c >> (16 - 8 * s)) & 255 : LUM(c);
					}
					v[s] = abs(p[2] + 2 * p[5] + p[8] - p[0] - 2 * p[3] - p[6])
						+ abs(p[6] + 2 * p[7] + p[8] - p[0] - 2 * p[1] - p[2]);
					v[s] = clamp255((int)(v[s] / 8.f * scale * gain / 16));
				}
				if (!color) v[1] = v[2] = v[0];
				out.px[y * im.w + x] = ARGB(CA(im.px[y * im.w + x]), v[0], v[1], v[2]);
			}
		img_put(env, dst, &out);
		img_free(&out);
	}
	img_free(&im);
}

JNIEXPORT void FN(applySobel)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint gain, jfloat scale)
{
	sobel(env, src, dst, gain, scale, 0);
}

JNIEXPORT void FN(applySobelColor)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint gain, jfloat scale)
{
	sobel(env, src, dst, gain, scale, 1);
}

/* Per-channel median over a (2r+1)^2 window (r = 1..3), with sliding histograms. */
JNIEXPORT void FN(applyMedian)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint r)
{
	Img im, out;
	int x, y, i, j, s, n, half;
	if (r < 1) r = 1;
	n = (2 * r + 1) * (2 * r + 1);
	half = n / 2;
	if (!img_get(env, src, &im)) return;
	if (img_new(&out, im.w, im.h)) {
		for (y = 0; y < im.h; y++) {
			int hist[3][256], m[3] = {0, 0, 0}, lt[3] = {0, 0, 0};
			memset(hist, 0, sizeof(hist));
			for (j = -r; j <= r; j++)
				for (i = -r; i <= r; i++)
					for (s = 0; s < 3; s++)
						hist[s][(im.px[CL(y + j, im.h) * im.w + CL(i, im.w)] >> (16 - 8 * s)) & 255]++;
			for (x = 0; x < im.w; x++) {
				for (s = 0; s < 3; s++) {
					while (lt[s] > half) { m[s]--; lt[s] -= hist[s][m[s]]; }
					while (lt[s] + hist[s][m[s]] <= half) { lt[s] += hist[s][m[s]]; m[s]++; }
				}
				out.px[y * im.w + x] = ARGB(CA(im.px[y * im.w + x]), m[0], m[1], m[2]);
				for (j = -r; j <= r; j++) {
					const jint *row = im.px + CL(y + j, im.h) * im.w;
					jint o = row[CL(x - r, im.w)], a = row[CL(x + r + 1, im.w)];
					for (s = 0; s < 3; s++) {
						int vo = (o >> (16 - 8 * s)) & 255, va = (a >> (16 - 8 * s)) & 255;
						hist[s][vo]--;
						if (vo < m[s]) lt[s]--;
						hist[s][va]++;
						if (va < m[s]) lt[s]++;
					}
				}
			}
		}
		img_put(env, dst, &out);
		img_free(&out);
	}
	img_free(&im);
}

/* ---- effects ---- */

/* Bright-pass above threshold (0..100 % of 255), blurred by radius, screened on with amount %. */
JNIEXPORT void FN(applyBloom)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint radius, jint threshold, jint amount)
{
	Img im, bp;
	int i, s, t = clamp255(threshold * 255 / 100);
	if (!img_get(env, src, &im)) return;
	if (img_new(&bp, im.w, im.h)) {
		for (i = 0; i < im.w * im.h; i++) {
			int v[3];
			for (s = 0; s < 3; s++) {
				int c = (im.px[i] >> (16 - 8 * s)) & 255;
				v[s] = c > t ? (c - t) * 255 / (255 - t) : 0;
			}
			bp.px[i] = ARGB(255, v[0], v[1], v[2]);
		}
		blur_argb(bp.px, im.w, im.h, radius);
		for (i = 0; i < im.w * im.h; i++) {
			jint c = im.px[i];
			int v[3];
			for (s = 0; s < 3; s++) {
				int o = (c >> (16 - 8 * s)) & 255, b = (bp.px[i] >> (16 - 8 * s)) & 255;
				v[s] = o + (255 - o) * b / 255 * amount / 100;
			}
			im.px[i] = ARGB(CA(c), clamp255(v[0]), clamp255(v[1]), clamp255(v[2]));
		}
		img_put(env, dst, &im);
		img_free(&bp);
	}
	img_free(&im);
}

/* Each pixel takes a pseudo-random neighbour within amount / 5 + 1 pixels (fixed seed, so the
   same input always gives the same output). */
JNIEXPORT void FN(applyDiffuse)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint amount)
{
	Img im, out;
	int x, y, r = (amount < 0 ? 0 : amount) / 5 + 1;
	unsigned seed = 2463534242u;
	if (!img_get(env, src, &im)) return;
	if (img_new(&out, im.w, im.h)) {
		for (y = 0; y < im.h; y++)
			for (x = 0; x < im.w; x++) {
				int dx, dy;
				seed ^= seed << 13; seed ^= seed >> 17; seed ^= seed << 5;
				dx = (int)(seed % (2 * r + 1)) - r;
				dy = (int)((seed >> 16) % (2 * r + 1)) - r;
				out.px[y * im.w + x] = im.px[CL(y + dy, im.h) * im.w + CL(x + dx, im.w)];
			}
		img_put(env, dst, &out);
		img_free(&out);
	}
	img_free(&im);
}

/* Oil paint: on the image shrunk by `down`, each pixel takes the mean colour of the most common
   of 20 luminance levels within radius / 4; the result is scaled back up bilinearly. */
JNIEXPORT void FN(applyOilPaint)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint down, jint radius)
{
	enum { L = 20 };
	Img im, sm, oil = {0, 0, NULL};
	int x, y, i, j, r = radius / 4 < 1 ? 1 : radius / 4;
	if (down < 1) down = 1;
	if (!img_get(env, src, &im)) return;
	sm.w = im.w / down > 0 ? im.w / down : 1;
	sm.h = im.h / down > 0 ? im.h / down : 1;
	if (img_new(&sm, sm.w, sm.h) && img_new(&oil, sm.w, sm.h)) {
		scale_area(im.px, im.w, im.h, sm.px, sm.w, sm.h);
		for (y = 0; y < sm.h; y++) {
			int cnt[L] = {0}, sr[L] = {0}, sg[L] = {0}, sb[L] = {0};
			int y0 = y - r < 0 ? 0 : y - r, y1 = y + r >= sm.h ? sm.h - 1 : y + r;
			for (x = -r - 1; x < sm.w; x++) {
				int add = x + r, rem = x - r - 1, best = 0;
				for (j = y0; j <= y1; j++) {
					if (add >= 0 && add < sm.w) {
						jint c = sm.px[j * sm.w + add];
						int l = LUM(c) * L / 256;
						cnt[l]++; sr[l] += CR(c); sg[l] += CG(c); sb[l] += CB(c);
					}
					if (rem >= 0) {
						jint c = sm.px[j * sm.w + rem];
						int l = LUM(c) * L / 256;
						cnt[l]--; sr[l] -= CR(c); sg[l] -= CG(c); sb[l] -= CB(c);
					}
				}
				if (x < 0) continue;
				for (i = 1; i < L; i++)
					if (cnt[i] > cnt[best]) best = i;
				oil.px[y * sm.w + x] = ARGB(255, sr[best] / cnt[best], sg[best] / cnt[best], sb[best] / cnt[best]);
			}
		}
		for (y = 0; y < im.h; y++)
			for (x = 0; x < im.w; x++) {
				jint c = bilinear(&oil, (x + .5f) / down - .5f, (y + .5f) / down - .5f);
				im.px[y * im.w + x] = (c & 0xFFFFFF) | (im.px[y * im.w + x] & (jint)0xFF000000);
			}
		img_put(env, dst, &im);
	}
	free(sm.px);
	free(oil.px);
	img_free(&im);
}

/* Mosaic of block x block cells, each filled with its average colour. */
JNIEXPORT void FN(applyPixelate)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint block)
{
	Img im, cell;
	int x, y, j, cw, ch;
	jint c;
	if (block < 1) block = 1;
	if (!img_get(env, src, &im)) return;
	if (img_new(&cell, block, block)) {
		for (y = 0; y < im.h; y += block)
			for (x = 0; x < im.w; x += block) {
				cw = x + block > im.w ? im.w - x : block;
				ch = y + block > im.h ? im.h - y : block;
				for (j = 0; j < ch; j++) memcpy(cell.px + j * cw, im.px + (y + j) * im.w + x, cw * sizeof(jint));
				scale_area(cell.px, cw, ch, &c, 1, 1);
				for (j = 0; j < cw * ch; j++) im.px[(y + j / cw) * im.w + x + j % cw] = c;
			}
		img_put(env, dst, &im);
		img_free(&cell);
	}
	img_free(&im);
}

/* Pencil sketch: grey, colour-dodged by its own blurred negative (blur radius = amount). */
JNIEXPORT void FN(applySketch)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint amount)
{
	Img im, neg;
	int i;
	if (!img_get(env, src, &im)) return;
	if (img_new(&neg, im.w, im.h)) {
		for (i = 0; i < im.w * im.h; i++) {
			int g = 255 - LUM(im.px[i]);
			neg.px[i] = ARGB(255, g, g, g);
		}
		blur_argb(neg.px, im.w, im.h, amount);
		for (i = 0; i < im.w * im.h; i++) {
			int g = LUM(im.px[i]), b = CB(neg.px[i]);
			g = b >= 255 ? 255 : clamp255(g * 255 / (255 - b));
			im.px[i] = ARGB(CA(im.px[i]), g, g, g);
		}
		img_put(env, dst, &im);
		img_free(&neg);
	}
	img_free(&im);
}

/* Saturation scaled by saturation / 100, and by vibrance / 100 more for dull pixels than for
   already saturated ones. */
JNIEXPORT void FN(applyVibrance)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint vibrance, jint saturation)
{
	POINT_FILTER(env, src, dst, {
		int r = CR(c), g = CG(c), b = CB(c), l = LUM(c);
		int mx = r > g ? (r > b ? r : b) : (g > b ? g : b), mn = r < g ? (r < b ? r : b) : (g < b ? g : b);
		float f = saturation / 100.f * (1 + vibrance / 100.f * (1 - (mx - mn) / 255.f));
		c = ARGB(CA(c), clamp255(l + (int)((r - l) * f)), clamp255(l + (int)((g - l) * f)), clamp255(l + (int)((b - l) * f)));
	});
}

/* Mixes color over the image by amount % (times the colour's own alpha); image alpha is kept. */
JNIEXPORT void FN(applyBlendColor)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint color, jint amount)
{
	int k = amount * CA(color) * 256 / (100 * 255);
	POINT_FILTER(env, src, dst, c = lerp(c, color, k));
}

/* Darkens towards color outside a clear centre around (cx, cy). With d the distance from the
   centre in % of the farthest corner, the colour ramps in from d = level - width to d = 100,
   reaching strength % of the colour at the corners. */
JNIEXPORT void FN(applyVignette)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint cx, jint cy, jint level, jint width, jint strength, jint color)
{
	Img im;
	int x, y;
	float dmax = 0, inner = level - width;
	if (!img_get(env, src, &im)) return;
	for (y = 0; y <= 1; y++)
		for (x = 0; x <= 1; x++)
			dmax = fmaxf(dmax, hypotf(x * (im.w - 1) - cx, y * (im.h - 1) - cy));
	if (dmax < 1) dmax = 1;
	if (inner > 99) inner = 99;
	for (y = 0; y < im.h; y++)
		for (x = 0; x < im.w; x++) {
			float d = hypotf(x - cx, y - cy) * 100 / dmax, t = (d - inner) / (100 - inner);
			if (t <= 0) continue;
			if (t > 1) t = 1;
			t = t * t * (3 - 2 * t) * strength / 100 * CA(color) / 255;
			im.px[y * im.w + x] = lerp(im.px[y * im.w + x], color, (int)(t * 256));
		}
	img_put(env, dst, &im);
	img_free(&im);
}

/* Radial blur towards (cx, cy). dst arrives holding a mask whose alpha sets the strength per
   pixel (0 = sharp); amount 1..100 sets how far along the ray the samples reach. */
JNIEXPORT void FN(applyZoomBlur)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint cx, jint cy, jint amount, jboolean useMask)
{
	Img im, mask;
	int x, y, k;
	if (!img_get(env, src, &im)) return;
	if (img_get(env, dst, &mask) && mask.w == im.w && mask.h == im.h) {
		for (y = 0; y < im.h; y++)
			for (x = 0; x < im.w; x++) {
				float len = (useMask ? CA(mask.px[y * im.w + x]) / 255.f : 1) * amount / 100.f * .4f;
				int n = (int)(len * hypotf(x - cx, y - cy) / 2) + 1, sa = 0, sr = 0, sg = 0, sb = 0;
				if (n > 32) n = 32;
				for (k = 0; k < n; k++) {
					float t = 1 - len * k / n;
					jint c = im.px[CL((int)(cy + (y - cy) * t + .5f), im.h) * im.w + CL((int)(cx + (x - cx) * t + .5f), im.w)];
					sa += CA(c); sr += CR(c); sg += CG(c); sb += CB(c);
				}
				mask.px[y * im.w + x] = ARGB(sa / n, sr / n, sg / n, sb / n);
			}
		img_put(env, dst, &mask);
	}
	img_free(&mask);
	img_free(&im);
}

/* ---- warps ---- */

/* Bulge inside the circle of radius min(w, h) / 2 around (cx, cy): a point at relative radius r
   shows the source at r^(1 + amount). The circle maps onto itself, so there are no holes. */
JNIEXPORT void FN(applyFishEye)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint cx, jint cy, jfloat amount, jboolean drawBackground)
{
	Img im, out;
	int x, y;
	float R;
	if (!img_get(env, src, &im)) return;
	R = (im.w < im.h ? im.w : im.h) / 2.f;
	if (img_new(&out, im.w, im.h)) {
		for (y = 0; y < im.h; y++)
			for (x = 0; x < im.w; x++) {
				float dx = x - cx, dy = y - cy, r = hypotf(dx, dy) / R, f;
				if (r >= 1 || r == 0) { out.px[y * im.w + x] = im.px[y * im.w + x]; continue; }
				f = powf(r, amount);
				out.px[y * im.w + x] = bilinear(&im, cx + dx * f, cy + dy * f);
			}
		img_put(env, dst, &out);
		img_free(&out);
	}
	img_free(&im);
}

/* Radial lens distortion around the centre: a point at radius r (1 = half diagonal) shows the
   source at r * (1 + k r^2 / 4). Fill (1) zooms so that k > 0 leaves no holes at the corners. */
JNIEXPORT void FN(applyLensCorrection)(JNIEnv *env, jclass cls, jobject src, jobject dst, jfloat k, jfloat fill, jboolean drawBackground)
{
	Img im, out;
	int x, y, i;
	float cx, cy, hd, z = 1;
	if (!img_get(env, src, &im)) return;
	cx = (im.w - 1) / 2.f; cy = (im.h - 1) / 2.f;
	hd = hypotf(cx, cy) > 0 ? hypotf(cx, cy) : 1;
	if (fill > 0 && k > 0)
		for (i = 0; i < 30; i++) z = 1 / (1 + k * z * z / 4);
	if (img_new(&out, im.w, im.h)) {
		for (y = 0; y < im.h; y++)
			for (x = 0; x < im.w; x++) {
				float dx = (x - cx) * z, dy = (y - cy) * z, r2 = (dx * dx + dy * dy) / (hd * hd), f = 1 + k * r2 / 4;
				out.px[y * im.w + x] = warp_sample(&im, cx + dx * f, cy + dy * f, drawBackground);
			}
		img_put(env, dst, &out);
		img_free(&out);
	}
	img_free(&im);
}

/* m is a row-major 3x3 matrix taking each output pixel to its source point. */
JNIEXPORT void FN(applyPerspective)(JNIEnv *env, jclass cls, jobject src, jobject dst, jfloatArray mat, jboolean drawBackground)
{
	Img im, out;
	int x, y;
	jfloat m[9];
	if ((*env)->GetArrayLength(env, mat) < 9) return;
	(*env)->GetFloatArrayRegion(env, mat, 0, 9, m);
	if (!img_get(env, src, &im)) return;
	if (img_new(&out, im.w, im.h)) {
		for (y = 0; y < im.h; y++)
			for (x = 0; x < im.w; x++) {
				float wz = m[6] * x + m[7] * y + m[8];
				out.px[y * im.w + x] = wz == 0 ? (drawBackground ? (jint)0xFF000000 : 0)
					: warp_sample(&im, (m[0] * x + m[1] * y + m[2]) / wz, (m[3] * x + m[4] * y + m[5]) / wz, drawBackground);
			}
		img_put(env, dst, &out);
		img_free(&out);
	}
	img_free(&im);
}

static void flip(JNIEnv *env, jobject src, jobject dst, int horizontal)
{
	Img im, out;
	int x, y;
	if (!img_get(env, src, &im)) return;
	if (img_new(&out, im.w, im.h)) {
		for (y = 0; y < im.h; y++)
			for (x = 0; x < im.w; x++)
				out.px[y * im.w + x] = horizontal ? im.px[y * im.w + im.w - 1 - x] : im.px[(im.h - 1 - y) * im.w + x];
		img_put(env, dst, &out);
		img_free(&out);
	}
	img_free(&im);
}

JNIEXPORT void FN(applyFlipX)(JNIEnv *env, jclass cls, jobject src, jobject dst)
{
	flip(env, src, dst, 1);
}

JNIEXPORT void FN(applyFlipY)(JNIEnv *env, jclass cls, jobject src, jobject dst)
{
	flip(env, src, dst, 0);
}

/* Box-average downscale into dst's size (BitmapHolder passes an integer factor and sizes dst
   as src / factor). */
JNIEXPORT void FN(resize)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint factor)
{
	Img im, out;
	int w, h;
	if (!bmp_size(env, dst, &w, &h) || !img_get(env, src, &im)) return;
	if (img_new(&out, w, h)) {
		scale_area(im.px, im.w, im.h, out.px, w, h);
		img_put(env, dst, &out);
		img_free(&out);
	}
	img_free(&im);
}

/* ---- corrections ---- */

/* Red pixels (red over 1.5 + threshold / 50 times the larger of green and blue) get red = the
   mean of green and blue. */
JNIEXPORT void FN(applyRedEyeFull)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint threshold)
{
	float q = 1.5f + threshold / 50.f;
	POINT_FILTER(env, src, dst, {
		int g = CG(c), b = CB(c);
		if (CR(c) > 50 && CR(c) > q * (g > b ? g : b)) c = ARGB(CA(c), (g + b) / 2, g, b);
	});
}

/* Whitening: yellowish pixels (blue lowest) move towards neutral grey at their brightest channel
   by amount (0..1), capped at white. */
JNIEXPORT void FN(applyWhiten)(JNIEnv *env, jclass cls, jobject src, jobject dst, jfloat amount, jint white)
{
	POINT_FILTER(env, src, dst, {
		int r = CR(c), g = CG(c), b = CB(c), mx = r > g ? r : g;
		if (b < r && b < g) {
			if (mx > white) mx = white;
			c = ARGB(CA(c), clamp255(r + (int)((mx - r) * amount)), clamp255(g + (int)((mx - g) * amount)),
					clamp255(b + (int)((mx - b) * amount)));
		}
	});
}

/* Gains per channel that make the 5x5 average around (x, y) neutral grey. Returns false and
   copies src when disabled or the point lies outside the image. */
JNIEXPORT jboolean FN(applyWhiteBalance)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint px, jint py, jboolean enabled)
{
	Img im;
	int i, j, n = 0, s[3] = {0, 0, 0}, ok;
	float gain[3], avg;
	if (!img_get(env, src, &im)) return JNI_FALSE;
	ok = enabled && px >= 0 && py >= 0 && px < im.w && py < im.h;
	if (ok) {
		for (j = py - 2; j <= py + 2; j++)
			for (i = px - 2; i <= px + 2; i++)
				if (i >= 0 && j >= 0 && i < im.w && j < im.h) {
					jint c = im.px[j * im.w + i];
					s[0] += CR(c); s[1] += CG(c); s[2] += CB(c); n++;
				}
		avg = (s[0] + s[1] + s[2]) / 3.f;
		for (i = 0; i < 3; i++) gain[i] = fminf(4, fmaxf(.25f, s[i] ? avg / s[i] : 1));
		for (i = 0; i < im.w * im.h; i++) {
			jint c = im.px[i];
			im.px[i] = ARGB(CA(c), clamp255((int)(CR(c) * gain[0] + .5f)), clamp255((int)(CG(c) * gain[1] + .5f)),
					clamp255((int)(CB(c) * gain[2] + .5f)));
		}
	}
	img_put(env, dst, &im);
	img_free(&im);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* mask holds the blurred negative luminance of image. Where it is dark (mask above middle
   grey) the image is lifted by dark %, where bright it is lowered by bright %; the result goes
   into mask. */
JNIEXPORT void FN(applyBlendBacklight)(JNIEnv *env, jclass cls, jobject image, jobject mask, jint dark, jint bright)
{
	Img im, mk;
	int i, s;
	if (!img_get(env, image, &im)) return;
	if (img_get(env, mask, &mk) && mk.w == im.w && mk.h == im.h) {
		for (i = 0; i < im.w * im.h; i++) {
			jint c = im.px[i];
			int m = CR(mk.px[i]), v[3];
			float lift = m > 128 ? (m - 128) / 127.f * dark / 200.f : 0;
			float drop = m < 128 ? (128 - m) / 128.f * bright / 200.f : 0;
			for (s = 0; s < 3; s++) {
				int o = (c >> (16 - 8 * s)) & 255;
				v[s] = clamp255((int)(o + (255 - o) * lift - o * drop));
			}
			mk.px[i] = ARGB(CA(c), v[0], v[1], v[2]);
		}
		img_put(env, mask, &mk);
	}
	img_free(&mk);
	img_free(&im);
}

/* Pixels whose hue lies within tolerance (tenths of a degree) of ref's hue get their hue turned
   by (hue - ref hue), or with satMode their saturation changed by satShift / 10 %, fading out
   towards the edge of the tolerance and for nearly grey pixels. */
JNIEXPORT void FN(applyColorSplashHue)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint ref, jint tolerance, jint hue, jint satShift, jboolean satMode)
{
	float h0, s0, v0, tol = tolerance / 10.f;
	rgb2hsv(ref, &h0, &s0, &v0);
	POINT_FILTER(env, src, dst, {
		float h, s, v, d, w;
		rgb2hsv(c, &h, &s, &v);
		d = fabsf(h - h0);
		if (d > 180) d = 360 - d;
		w = tol > 0 ? 1 - d / tol : (d == 0);
		w *= fminf(1, s * 4);
		if (w > 0) {
			if (satMode) s = fminf(1, fmaxf(0, s + w * satShift / 1000.f));
			else {
				float dh = fmodf(hue / 10.f - h0 + 540, 360) - 180;
				h += dh * w;
			}
			c = hsv2rgb(CA(c), h, s, v);
		}
	});
}

/* Pixels within tolerance of ref (largest channel difference) are recoloured to color plus
   their own difference from ref, fading out towards the edge of the tolerance. */
JNIEXPORT void FN(applyColorSplashRgb)(JNIEnv *env, jclass cls, jobject src, jobject dst, jint ref, jint tolerance, jint color)
{
	POINT_FILTER(env, src, dst, {
		int dr = CR(c) - CR(ref), dg = CG(c) - CG(ref), db = CB(c) - CB(ref);
		int d = abs(dr) > abs(dg) ? abs(dr) : abs(dg);
		if (abs(db) > d) d = abs(db);
		if (d <= tolerance) {
			jint to = ARGB(CA(c), clamp255(CR(color) + dr), clamp255(CG(color) + dg), clamp255(CB(color) + db));
			c = lerp(c, to, 256 * (tolerance + 1 - d) / (tolerance + 1));
		}
	});
}

/* ---- histograms and colour maps ---- */

JNIEXPORT void FN(getHistogramY)(JNIEnv *env, jclass cls, jobject src, jlongArray out)
{
	Img im;
	jlong h[256] = {0};
	int i;
	if (!img_get(env, src, &im)) return;
	for (i = 0; i < im.w * im.h; i++) h[LUM(im.px[i])]++;
	(*env)->SetLongArrayRegion(env, out, 0, 256, h);
	img_free(&im);
}

JNIEXPORT void FN(getHistogramRGB)(JNIEnv *env, jclass cls, jobject src, jlongArray hr, jlongArray hg, jlongArray hb)
{
	Img im;
	jlong h[3][256];
	int i;
	if (!img_get(env, src, &im)) return;
	memset(h, 0, sizeof(h));
	for (i = 0; i < im.w * im.h; i++) {
		h[0][CR(im.px[i])]++;
		h[1][CG(im.px[i])]++;
		h[2][CB(im.px[i])]++;
	}
	(*env)->SetLongArrayRegion(env, hr, 0, 256, h[0]);
	(*env)->SetLongArrayRegion(env, hg, 0, 256, h[1]);
	(*env)->SetLongArrayRegion(env, hb, 0, 256, h[2]);
	img_free(&im);
}

static int get_lut(JNIEnv *env, jintArray a, jint *lut)
{
	if (!a || (*env)->GetArrayLength(env, a) < 256) return 0;
	(*env)->GetIntArrayRegion(env, a, 0, 256, lut);
	return 1;
}

/* One 256-entry table per channel; alpha is kept. */
JNIEXPORT void FN(applyColorMapRGB)(JNIEnv *env, jclass cls, jobject src, jobject dst, jintArray rr, jintArray rg, jintArray rb)
{
	jint lr[256], lg[256], lb[256];
	if (!get_lut(env, rr, lr) || !get_lut(env, rg, lg) || !get_lut(env, rb, lb)) return;
	POINT_FILTER(env, src, dst, c = ARGB(CA(c), clamp255(lr[CR(c)]), clamp255(lg[CG(c)]), clamp255(lb[CB(c)])));
}

/* The table maps luminance; each channel moves by the same amount, so chroma is kept. */
JNIEXPORT void FN(applyColorMapY)(JNIEnv *env, jclass cls, jobject src, jobject dst, jintArray ry)
{
	jint ly[256];
	if (!get_lut(env, ry, ly)) return;
	POINT_FILTER(env, src, dst, {
		int d = ly[LUM(c)] - LUM(c);
		c = ARGB(CA(c), clamp255(CR(c) + d), clamp255(CG(c) + d), clamp255(CB(c) + d));
	});
}

/* Widths of the fully transparent border: left, top, right, bottom (all 0 if nothing shows). */
JNIEXPORT void FN(getPadding)(JNIEnv *env, jclass cls, jobject bmp, jintArray rc)
{
	Img im;
	jint p[4] = {0, 0, 0, 0};
	int x, y, l, t, r = -1, b = -1;
	if (!img_get(env, bmp, &im)) return;
	l = im.w; t = im.h;
	for (y = 0; y < im.h; y++)
		for (x = 0; x < im.w; x++)
			if (CA(im.px[y * im.w + x])) {
				if (x < l) l = x;
				if (x > r) r = x;
				if (y < t) t = y;
				b = y;
			}
	if (r >= 0) {
		p[0] = l; p[1] = t; p[2] = im.w - 1 - r; p[3] = im.h - 1 - b;
	}
	(*env)->SetIntArrayRegion(env, rc, 0, 4, p);
	img_free(&im);
}
