/* Pixel access shared by both libraries: android.graphics.Bitmap pixels are read and written
   through the Java methods getWidth/getHeight/getPixels/setPixels as non-premultiplied ARGB. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

typedef struct { int w, h; jint *px; } Img;

#define CA(c) (((c) >> 24) & 255)
#define CR(c) (((c) >> 16) & 255)
#define CG(c) (((c) >> 8) & 255)
#define CB(c) ((c) & 255)
#define ARGB(a, r, g, b) ((jint)(((unsigned)(a) << 24) | ((unsigned)(r) << 16) | ((unsigned)(g) << 8) | (unsigned)(b)))
#define LUM(c) ((77 * CR(c) + 150 * CG(c) + 29 * CB(c)) >> 8)

static inline int clamp255(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }

static inline int bmp_size(JNIEnv *env, jobject bmp, int *w, int *h)
{
	jclass c;
	if (!bmp) return 0;
	c = (*env)->GetObjectClass(env, bmp);
	*w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, "getWidth", "()I"));
	*h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, c, "getHeight", "()I"));
	(*env)->DeleteLocalRef(env, c);
	return !(*env)->ExceptionCheck(env) && *w > 0 && *h > 0;
}

static inline int img_new(Img *im, int w, int h)
{
	im->w = w;
	im->h = h;
	im->px = malloc((size_t)w * h * sizeof(jint));
	return im->px != NULL;
}

static inline void img_free(Img *im)
{
	free(im->px);
	im->px = NULL;
}

/* Calls getPixels or setPixels over the top-left w x h of bmp, with stride `stride`. */
static inline int bmp_pixels(JNIEnv *env, jobject bmp, jint *px, int stride, int w, int h, int set)
{
	jclass c = (*env)->GetObjectClass(env, bmp);
	jmethodID m = (*env)->GetMethodID(env, c, set ? "setPixels" : "getPixels", "([IIIIIII)V");
	jintArray a = (*env)->NewIntArray(env, stride * h);
	(*env)->DeleteLocalRef(env, c);
	if (!a) return 0;
	if (set) (*env)->SetIntArrayRegion(env, a, 0, stride * h, px);
	(*env)->CallVoidMethod(env, bmp, m, a, 0, stride, 0, 0, w, h);
	if (!set && !(*env)->ExceptionCheck(env)) (*env)->GetIntArrayRegion(env, a, 0, stride * h, px);
	(*env)->DeleteLocalRef(env, a);
	return !(*env)->ExceptionCheck(env);
}

/* Reads all pixels of bmp into a new buffer. */
static inline int img_get(JNIEnv *env, jobject bmp, Img *im)
{
	int w, h;
	im->px = NULL;
	if (!bmp_size(env, bmp, &w, &h) || !img_new(im, w, h)) return 0;
	if (bmp_pixels(env, bmp, im->px, w, w, h, 0)) return 1;
	img_free(im);
	return 0;
}

/* Writes the buffer into bmp; where sizes differ only the common top-left part is written. */
static inline int img_put(JNIEnv *env, jobject bmp, const Img *im)
{
	int w, h;
	if (!bmp_size(env, bmp, &w, &h)) return 0;
	return bmp_pixels(env, bmp, im->px, im->w, w < im->w ? w : im->w, h < im->h ? h : im->h, 1);
}
