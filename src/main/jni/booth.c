/*
 * booth-library: composes one to four images into one of 15 layouts, with one of 12 colour
 * effects, on a canvas kept between calls, then writes it as JPEG or PNG. Images are read and
 * written through android.graphics (BitmapFactory, Bitmap) by JNI; the pixel work is done here.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define ERR_READ 1     /* the image cannot be read */
#define ERR_CANVAS 2   /* no canvas: the first image was never placed */
#define ERR_WRITE 3    /* the output cannot be written */
#define ERR_MEMORY 4
#define ERR_INDEX 5    /* no such layout, effect or slot */

/* Slot rectangles {x, y, w, h} on a 12 x 12 grid; w == 0 ends a layout's list. */
static const int LAYOUTS[15][4][4] = {
	{{0, 0, 12, 12}},                                                 /* one photo */
	{{0, 0, 6, 12}, {6, 0, 6, 12}},                                   /* two side by side */
	{{0, 0, 12, 6}, {0, 6, 12, 6}},                                   /* two stacked */
	{{0, 0, 6, 6}, {6, 0, 6, 6}, {0, 6, 6, 6}, {6, 6, 6, 6}},         /* 2 x 2 grid */
	{{0, 0, 12, 4}, {0, 4, 12, 4}, {0, 8, 12, 4}},                    /* strip of three, rows */
	{{0, 0, 4, 12}, {4, 0, 4, 12}, {8, 0, 4, 12}},                    /* strip of three, columns */
	{{0, 0, 12, 3}, {0, 3, 12, 3}, {0, 6, 12, 3}, {0, 9, 12, 3}},     /* strip of four, rows */
	{{0, 0, 3, 12}, {3, 0, 3, 12}, {6, 0, 3, 12}, {9, 0, 3, 12}},     /* strip of four, columns */
	{{0, 0, 12, 8}, {0, 8, 4, 4}, {4, 8, 4, 4}, {8, 8, 4, 4}},        /* large top, three below */
	{{0, 0, 8, 12}, {8, 0, 4, 4}, {8, 4, 4, 4}, {8, 8, 4, 4}},        /* large left, three right */
	{{0, 0, 4, 4}, {4, 0, 4, 4}, {8, 0, 4, 4}, {0, 4, 12, 8}},        /* three above, large bottom */
	{{0, 0, 4, 4}, {0, 4, 4, 4}, {0, 8, 4, 4}, {4, 0, 8, 12}},        /* three left, large right */
	{{0, 0, 12, 6}, {0, 6, 6, 6}, {6, 6, 6, 6}},                      /* one above, two below */
	{{0, 0, 6, 12}, {6, 0, 6, 6}, {6, 6, 6, 6}},                      /* one left, two right */
	{{0, 0, 6, 6}, {6, 0, 6, 6}, {0, 6, 12, 6}},                      /* two above, one below */
};

static int *g_canvas = NULL;
static int g_width = 0, g_height = 0;

static int clamp(int v) { return v < 0 ? 0 : (v > 255 ? 255 : v); }

/* Effect effect_idx on one opaque RGB pixel. */
static int effect(int effect_idx, int c)
{
	int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
	int y = (r * 299 + g * 587 + b * 114) / 1000;
	switch (effect_idx) {
	case 1: r = g = b = y; break;                                              /* grey */
	case 2: r = clamp(y + 40); g = clamp(y + 20); b = clamp(y - 20); break;    /* sepia */
	case 3: r = 255 - r; g = 255 - g; b = 255 - b; break;                      /* negative */
	case 4: r = g = b = (y >= 128 ? 255 : 0); break;                           /* black and white */
	case 5: r = clamp(r + 40); b = clamp(b - 40); break;                       /* warm */
	case 6: r = clamp(r - 40); b = clamp(b + 40); break;                       /* cool */
	case 7: r = clamp((r - 128) * 3 / 2 + 128); g = clamp((g - 128) * 3 / 2 + 128);
		b = clamp((b - 128) * 3 / 2 + 128); break;                             /* contrast */
	case 8: r = (r / 64) * 85; g = (g / 64) * 85; b = (b / 64) * 85; break;    /* posterize */
	case 9: r = r * 3 / 4 + 48; g = g * 3 / 4 + 40; b = b * 3 / 4 + 24; break; /* faded */
	case 10: { int t = r; r = b; b = g; g = t; } break;                        /* swapped channels */
	case 11:                                                                   /* solarize */
		r = r > 127 ? 255 - r : r; g = g > 127 ? 255 - g : g; b = b > 127 ? 255 - b : b; break;
	default: break;                                                            /* as it is */
	}
	return 0xFF000000 | (r << 16) | (g << 8) | b;
}

static int failed(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		return 1;
	}
	return 0;
}

/* The pixels of a Bitmap, malloc'ed; NULL when it is null or cannot be read. */
static int *bitmap_pixels(JNIEnv *env, jobject bm, int *w, int *h)
{
	if (bm == NULL) return NULL;
	jclass cls = (*env)->FindClass(env, "android/graphics/Bitmap");
	*w = (*env)->CallIntMethod(env, bm, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	*h = (*env)->CallIntMethod(env, bm, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	if (failed(env) || *w <= 0 || *h <= 0) return NULL;
	jintArray array = (*env)->NewIntArray(env, *w * *h);
	if (failed(env) || array == NULL) return NULL;
	(*env)->CallVoidMethod(env, bm, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
			array, 0, *w, 0, 0, *w, *h);
	int *pixels = NULL;
	if (!failed(env) && (pixels = malloc(sizeof(int) * *w * *h)) != NULL)
		(*env)->GetIntArrayRegion(env, array, 0, *w * *h, pixels);
	(*env)->DeleteLocalRef(env, array);
	return pixels;
}

/* Decodes the file with BitmapFactory, sampled down while its long side stays >= size_out. */
static int *file_pixels(JNIEnv *env, jstring filename, int size_out, int *w, int *h)
{
	if (filename == NULL) return NULL;
	jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
	jclass opts_cls = (*env)->FindClass(env, "android/graphics/BitmapFactory$Options");
	jmethodID decode = (*env)->GetStaticMethodID(env, factory, "decodeFile",
			"(Ljava/lang/String;Landroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;");
	jfieldID bounds = (*env)->GetFieldID(env, opts_cls, "inJustDecodeBounds", "Z");
	jfieldID sample = (*env)->GetFieldID(env, opts_cls, "inSampleSize", "I");
	jobject opts = (*env)->NewObject(env, opts_cls, (*env)->GetMethodID(env, opts_cls, "<init>", "()V"));
	if (failed(env)) return NULL;

	(*env)->SetBooleanField(env, opts, bounds, JNI_TRUE);
	(*env)->CallStaticObjectMethod(env, factory, decode, filename, opts);
	if (failed(env)) return NULL;
	int ow = (*env)->GetIntField(env, opts, (*env)->GetFieldID(env, opts_cls, "outWidth", "I"));
	int oh = (*env)->GetIntField(env, opts, (*env)->GetFieldID(env, opts_cls, "outHeight", "I"));
	if (ow <= 0 || oh <= 0) return NULL;
	int s = 1, longest = ow > oh ? ow : oh;
	while (size_out > 0 && longest / (s * 2) >= size_out) s *= 2;

	(*env)->SetBooleanField(env, opts, bounds, JNI_FALSE);
	(*env)->SetIntField(env, opts, sample, s);
	jobject bm = (*env)->CallStaticObjectMethod(env, factory, decode, filename, opts);
	if (failed(env)) return NULL;
	int *pixels = bitmap_pixels(env, bm, w, h);
	if (bm != NULL) {
		jclass cls = (*env)->FindClass(env, "android/graphics/Bitmap");
		(*env)->CallVoidMethod(env, bm, (*env)->GetMethodID(env, cls, "recycle", "()V"));
		failed(env);
	}
	return pixels;
}

static void free_canvas(void)
{
	free(g_canvas);
	g_canvas = NULL;
	g_width = g_height = 0;
}

/* A new white canvas shaped as w x h, its long side size_out (-1: w x h itself). */
static int new_canvas(int w, int h, int size_out)
{
	free_canvas();
	int longest = w > h ? w : h;
	g_width = size_out > 0 ? (int) ((long) w * size_out / longest) : w;
	g_height = size_out > 0 ? (int) ((long) h * size_out / longest) : h;
	if (g_width < 1) g_width = 1;
	if (g_height < 1) g_height = 1;
	g_canvas = malloc(sizeof(int) * g_width * g_height);
	if (g_canvas == NULL) return ERR_MEMORY;
	for (int i = 0; i < g_width * g_height; i++) g_canvas[i] = 0xFFFFFFFF;
	return 0;
}

/* The canvas rectangle of a grid slot: [x0, x1) x [y0, y1). */
static void slot_rect(const int *slot, int *x0, int *y0, int *x1, int *y1)
{
	*x0 = slot[0] * g_width / 12;
	*x1 = (slot[0] + slot[2]) * g_width / 12;
	*y0 = slot[1] * g_height / 12;
	*y1 = (slot[1] + slot[3]) * g_height / 12;
}

/* Fills the slot with the image, scaled to cover it, centred and cropped, with the effect. */
static void place(const int *pixels, int w, int h, int layout_idx, int effect_idx, int img_idx)
{
	const int *slot = LAYOUTS[layout_idx][img_idx];
	if (slot[2] == 0) return;
	int x0, y0, x1, y1;
	slot_rect(slot, &x0, &y0, &x1, &y1);
	int sw = x1 - x0, sh = y1 - y0;
	if (sw <= 0 || sh <= 0) return;
	/* scale = max(sw / w, sh / h): the source window is w' x h' centred in the image. */
	double scale = (double) sw / w > (double) sh / h ? (double) sw / w : (double) sh / h;
	double ox = (w - sw / scale) / 2, oy = (h - sh / scale) / 2;
	for (int y = 0; y < sh; y++) {
		int sy = (int) (oy + (y + 0.5) / scale);
		if (sy >= h) sy = h - 1;
		for (int x = 0; x < sw; x++) {
			int sx = (int) (ox + (x + 0.5) / scale);
			if (sx >= w) sx = w - 1;
			g_canvas[(y0 + y) * g_width + x0 + x] = effect(effect_idx, pixels[sy * w + sx]);
		}
	}
}

/* Lines of lineColor round every slot: on the canvas edge and between the slots. */
static void border(int layout_idx, int lineColor)
{
	int color = 0xFF000000 | (lineColor & 0xFFFFFF);
	int t = (g_width < g_height ? g_width : g_height) / 100;
	if (t < 1) t = 1;
	for (int i = 0; i < 4 && LAYOUTS[layout_idx][i][2] != 0; i++) {
		int x0, y0, x1, y1;
		slot_rect(LAYOUTS[layout_idx][i], &x0, &y0, &x1, &y1);
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++)
				if (x < x0 + t || x >= x1 - t || y < y0 + t || y >= y1 - t)
					g_canvas[y * g_width + x] = color;
	}
}

static int check_indices(int layout_idx, int effect_idx, int img_idx)
{
	return layout_idx >= 0 && layout_idx < 15 && effect_idx >= 0 && effect_idx < 12
			&& img_idx >= -1 && img_idx < 4;
}

/* One call of the sequence: img_idx 0 starts a canvas, 0 to 3 fill slots, -1 draws the border. */
static int effect_step(int *pixels, int w, int h, int size_out, int layout_idx,
		int effect_idx, int img_idx, int border_id, int lineColor)
{
	int error = 0;
	if (!check_indices(layout_idx, effect_idx, img_idx)) error = ERR_INDEX;
	else if (img_idx == -1) {
		if (g_canvas == NULL) error = ERR_CANVAS;
		else if (border_id == 1) border(layout_idx, lineColor);
	} else if (pixels == NULL) error = ERR_READ;
	else {
		if (img_idx == 0) error = new_canvas(w, h, size_out);
		if (error == 0 && g_canvas == NULL) error = ERR_CANVAS;
		if (error == 0) place(pixels, w, h, layout_idx, effect_idx, img_idx);
	}
	free(pixels);
	return error;
}

/* Writes the canvas to output (PNG when the name ends in .png, else JPEG), then frees it. */
static int finish(JNIEnv *env, jstring output, int quality)
{
	if (g_canvas == NULL) return ERR_CANVAS;
	if (output == NULL) {
		free_canvas();
		return ERR_WRITE;
	}
	int error = ERR_WRITE;
	jclass bm_cls = (*env)->FindClass(env, "android/graphics/Bitmap");
	jclass config_cls = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
	jclass format_cls = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
	jclass fos_cls = (*env)->FindClass(env, "java/io/FileOutputStream");
	jobject config = (*env)->GetStaticObjectField(env, config_cls,
			(*env)->GetStaticFieldID(env, config_cls, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));

	const char *name = (*env)->GetStringUTFChars(env, output, NULL);
	size_t len = strlen(name);
	int png = len >= 4 && strcmp(name + len - 4, ".png") == 0;
	(*env)->ReleaseStringUTFChars(env, output, name);
	jobject format = (*env)->GetStaticObjectField(env, format_cls, (*env)->GetStaticFieldID(env,
			format_cls, png ? "PNG" : "JPEG", "Landroid/graphics/Bitmap$CompressFormat;"));

	jintArray array = (*env)->NewIntArray(env, g_width * g_height);
	if (!failed(env) && array != NULL) {
		(*env)->SetIntArrayRegion(env, array, 0, g_width * g_height, g_canvas);
		jobject bm = (*env)->CallStaticObjectMethod(env, bm_cls, (*env)->GetStaticMethodID(env, bm_cls,
				"createBitmap", "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"),
				array, g_width, g_height, config);
		jobject fos = failed(env) ? NULL : (*env)->NewObject(env, fos_cls,
				(*env)->GetMethodID(env, fos_cls, "<init>", "(Ljava/lang/String;)V"), output);
		if (!failed(env) && bm != NULL && fos != NULL) {
			jboolean ok = (*env)->CallBooleanMethod(env, bm, (*env)->GetMethodID(env, bm_cls, "compress",
					"(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z"), format, quality, fos);
			if (!failed(env) && ok) error = 0;
			(*env)->CallVoidMethod(env, fos, (*env)->GetMethodID(env, fos_cls, "close", "()V"));
			if (failed(env)) error = ERR_WRITE;
		}
		if (bm != NULL) {
			(*env)->CallVoidMethod(env, bm, (*env)->GetMethodID(env, bm_cls, "recycle", "()V"));
			failed(env);
		}
	}
	free_canvas();
	return error;
}

/* The whole job for one image: it fills every slot of the layout, then border and file. */
static int effect_all(JNIEnv *env, int *pixels, int w, int h, int size_out, jstring output, int quality,
		int layout_idx, int effect_idx, int border_id, int lineColor)
{
	int error = ERR_READ;
	if (!check_indices(layout_idx, effect_idx, 0)) error = ERR_INDEX;
	else if (pixels != NULL && (error = new_canvas(w, h, size_out)) == 0) {
		for (int i = 0; i < 4; i++) place(pixels, w, h, layout_idx, effect_idx, i);
		if (border_id == 1) border(layout_idx, lineColor);
		error = finish(env, output, quality);
	}
	free(pixels);
	return error;
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnBoothBase_ViewActivity_invokeEffect(JNIEnv *env, jclass cls,
		jstring filename, jint size_out, jint layout_idx, jint effect_idx, jint img_idx, jint border_id, jint lineColor)
{
	int w = 0, h = 0;
	int *pixels = img_idx == -1 ? NULL : file_pixels(env, filename, size_out, &w, &h);
	return effect_step(pixels, w, h, size_out, layout_idx, effect_idx, img_idx, border_id, lineColor);
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnBoothBase_ViewActivity_invokeEffect2(JNIEnv *env, jclass cls,
		jobject bm, jint size_out, jint layout_idx, jint effect_idx, jint img_idx, jint border_id, jint lineColor)
{
	int w = 0, h = 0;
	int *pixels = img_idx == -1 ? NULL : bitmap_pixels(env, bm, &w, &h);
	return effect_step(pixels, w, h, size_out, layout_idx, effect_idx, img_idx, border_id, lineColor);
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnBoothBase_ViewActivity_invokeEffectAll(JNIEnv *env, jclass cls,
		jstring filename, jint size_out, jstring output, jint quality, jint layout_idx, jint effect_idx,
		jint border_id, jint lineColor)
{
	int w = 0, h = 0;
	int *pixels = file_pixels(env, filename, size_out, &w, &h);
	return effect_all(env, pixels, w, h, size_out, output, quality, layout_idx, effect_idx, border_id, lineColor);
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnBoothBase_ViewActivity_invokeEffect2All(JNIEnv *env, jclass cls,
		jobject bm, jint size_out, jstring output, jint quality, jint layout_idx, jint effect_idx,
		jint border_id, jint lineColor)
{
	int w = 0, h = 0;
	int *pixels = bitmap_pixels(env, bm, &w, &h);
	return effect_all(env, pixels, w, h, size_out, output, quality, layout_idx, effect_idx, border_id, lineColor);
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnBoothBase_ViewActivity_invokeFinish(JNIEnv *env, jclass cls,
		jstring output, jint quality)
{
	return finish(env, output, quality);
}
