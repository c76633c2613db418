#include <jni.h>
#include <stdint.h>
#include <string.h>

/* A camera image as the frame hands it over (qcarImage): rows of stride bytes, each pixel format
   bytes wide. */
enum { GRAYSCALE = 1, RGB565 = 2, RGB888 = 3, RGBA8888 = 4 };

typedef struct
{
	int width, height, stride, format;
	unsigned char *pixels;
} Image;

#define IMAGE(ptr) ((Image *)(intptr_t)(ptr))

/* The base recognizer has no algorithm of its own; subclasses override recognize. */
JNIEXPORT void JNICALL Java_com_norrelin_artrackingmobile_ImageRecognitors_ImageRecognitor_recognize(JNIEnv *env, jobject thiz, jlong frame)
{
}

JNIEXPORT jint JNICALL Java_com_norrelin_artrackingmobile_ImageRecognitors_ImageRecognitor_getBufferWidth(JNIEnv *env, jobject thiz, jlong qcarImage)
{
	return IMAGE(qcarImage)->width;
}

JNIEXPORT jint JNICALL Java_com_norrelin_artrackingmobile_ImageRecognitors_ImageRecognitor_getBufferHeight(JNIEnv *env, jobject thiz, jlong qcarImage)
{
	return IMAGE(qcarImage)->height;
}

JNIEXPORT jint JNICALL Java_com_norrelin_artrackingmobile_ImageRecognitors_ImageRecognitor_getBufferCapacityRGBA8888(JNIEnv *env, jobject thiz, jlong qcarImage)
{
	Image *image = IMAGE(qcarImage);
	return image->width * image->height * 4;
}

/* Every pixel as R, G, B, A bytes, rows one after another. */
JNIEXPORT void JNICALL Java_com_norrelin_artrackingmobile_ImageRecognitors_ImageRecognitor_getImageData(JNIEnv *env, jobject thiz, jlong qcarImage, jbyteArray buffer)
{
	Image *image = IMAGE(qcarImage);
	jbyte *out = (*env)->GetByteArrayElements(env, buffer, NULL);
	unsigned char *o = (unsigned char *)out;
	int x, y;

	for (y = 0; y < image->height; y++)
	{
		for (x = 0; x < image->width; x++, o += 4)
		{
			unsigned char *p = image->pixels + y * image->stride + x * image->format;
			int rgb565 = p[0] | (p[1] << 8);
			switch (image->format)
			{
				case GRAYSCALE: o[0] = o[1] = o[2] = p[0]; o[3] = 255; break;
				case RGB565: o[0] = ((rgb565 >> 11) & 31) * 255 / 31; o[1] = ((rgb565 >> 5) & 63) * 255 / 63; o[2] = (rgb565 & 31) * 255 / 31; o[3] = 255; break;
				case RGB888: o[0] = p[0]; o[1] = p[1]; o[2] = p[2]; o[3] = 255; break;
				default: memcpy(o, p, 4); break;
			}
		}
	}
	(*env)->ReleaseByteArrayElements(env, buffer, out, 0);
}

static int alignedRow(Image *image)
{
	return (image->width * image->format + 3) & ~3;
}

JNIEXPORT jint JNICALL Java_com_norrelin_artrackingmobile_ImageRecognitors_ImageRecognitor_getBufferCapacity4B(JNIEnv *env, jobject thiz, jlong qcarImage)
{
	Image *image = IMAGE(qcarImage);
	return alignedRow(image) * image->height;
}

/* The pixels in their own format, each row padded to a multiple of 4 bytes. */
JNIEXPORT void JNICALL Java_com_norrelin_artrackingmobile_ImageRecognitors_ImageRecognitor_createAlignedData(JNIEnv *env, jobject thiz, jlong qcarImage, jbyteArray imageData)
{
	Image *image = IMAGE(qcarImage);
	int y, row = alignedRow(image);

	for (y = 0; y < image->height; y++)
		(*env)->SetByteArrayRegion(env, imageData, y * row, image->width * image->format, (jbyte *)(image->pixels + y * image->stride));
}
