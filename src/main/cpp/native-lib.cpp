#include <jni.h>
#include <cmath>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

using namespace cv;

//Copy of the effect texture: FilterManager releases its Mat right after setEffect.
static Mat sTexture;

/*
  outline
  black outlines on white: edges of the gray image, thickened to thickness pixels.
 */
static Mat outline(const Mat &gray, double low, double high, int thickness){
	Mat smooth, edges;
	medianBlur(gray, smooth, 5);
	Canny(smooth, edges, low, high);
	if(thickness > 1)
		dilate(edges, edges, getStructuringElement(MORPH_ELLIPSE, Size(thickness, thickness)));
	return 255 - edges;
}

/*
  tone
  draws a screen tone in black into dst where gray is darker than level, on a grid of step pixels.
  dir 0: dots of radius width; 1 and 2: diagonal lines; 3: horizontal lines, width pixels wide.
 */
static void tone(const Mat &gray, Mat &dst, int level, int step, int width, int dir){
	for(int y = 0; y < gray.rows; y++){
		const uchar *g = gray.ptr<uchar>(y);
		uchar *d = dst.ptr<uchar>(y);
		for(int x = 0; x < gray.cols; x++){
			if(g[x] >= level)
				continue;
			int dx = x % step - step / 2, dy = y % step - step / 2;
			bool ink = dir == 0 ? dx * dx + dy * dy <= width * width
					: dir == 1 ? (x + y) % step < width
					: dir == 2 ? (x + step - y % step) % step < width
					: y % step < width;
			if(ink)
				d[x] = 0;
		}
	}
}

/*
  dodge
  pencil sketch: colour dodge of the gray image by its blurred inverse.
 */
static Mat dodge(const Mat &gray, int blur){
	Mat blurred, sketch;
	GaussianBlur(255 - gray, blurred, Size(blur, blur), 0);
	divide(gray, 255 - blurred, sketch, 255);
	return sketch;
}

/*
  spiral
  one spiral line from the centre, step pixels between turns, thicker where gray is darker.
 */
static Mat spiral(const Mat &gray, int step){
	Mat dst(gray.size(), CV_8UC1, Scalar(255));
	double cx = gray.cols / 2.0, cy = gray.rows / 2.0;
	for(int y = 0; y < gray.rows; y++){
		for(int x = 0; x < gray.cols; x++){
			double r = std::hypot(x - cx, y - cy);
			double turn = (std::atan2(y - cy, x - cx) + CV_PI) / (2 * CV_PI);
			double d = std::fmod(r - step * turn + step, step);
			double half = 0.5 + (255 - gray.at<uchar>(y, x)) * (step - 1) / 510.0;
			if(std::min(d, step - d) < half)
				dst.at<uchar>(y, x) = 0;
		}
	}
	return dst;
}

extern "C" JNIEXPORT void JNICALL
Java_com_talranex_pencilcamera_Native_ConvertImage(JNIEnv *, jclass, jlong input, jlong output,
		jint mode, jboolean onoff){
	Mat &in = *(Mat *) input, &out = *(Mat *) output;
	if(!onoff){
		in.copyTo(out);
		return;
	}
	Mat gray, dst;
	cvtColor(in, gray, COLOR_RGBA2GRAY);
	switch(mode){
		case 0: { //ROUGH: strong edges, thickened, broken by diagonal gaps
			Mat gaps(gray.size(), CV_8UC1, Scalar(255));
			tone(Mat::zeros(gray.size(), CV_8UC1), gaps, 1, 9, 2, 2);
			dst = max(outline(gray, 100, 200, 3), 255 - gaps);
			break;
		}
		case 1: dst = dodge(gray, 21); break;	//CLEAN
		case 2: dst = min((gray & Scalar(0xC0)) + 32, outline(gray, 50, 150, 1)); break;	//CARTOON: four tones
		case 3: dst = outline(gray, 50, 150, 1); tone(gray, dst, 110, 6, 2, 0); break;	//DOT
		case 5: dst = outline(gray, 50, 150, 1); tone(gray, dst, 110, 12, 4, 0); break;	//FAT DOT
		case 6: dst = outline(gray, 50, 150, 3); tone(gray, dst, 110, 10, 3, 1); break;	//FAT
		case 7: { //COLOR: a few levels per colour, black outlines
			Mat rgb;
			cvtColor(in, rgb, COLOR_RGBA2RGB);
			rgb = (rgb & Scalar::all(0xC0)) + Scalar::all(32);
			rgb.setTo(Scalar::all(0), outline(gray, 50, 150, 1) == 0);
			cvtColor(rgb, out, COLOR_RGB2RGBA);
			return;
		}
		case 8: //DEPTH: each darker band adds a hatching direction
			dst = Mat(gray.size(), CV_8UC1, Scalar(255));
			tone(gray, dst, 192, 8, 1, 1);
			tone(gray, dst, 128, 8, 1, 2);
			tone(gray, dst, 64, 8, 1, 3);
			break;
		case 9: dst = dodge(gray, 5); break;	//FINE
		case 10: dst = spiral(gray, 8); break;	//SPIRAL
		case 4: default:	//MANGA, the default
			dst = outline(gray, 50, 150, 1); tone(gray, dst, 110, 6, 1, 1); break;
	}
	cvtColor(dst, out, COLOR_GRAY2RGBA);
}

extern "C" JNIEXPORT void JNICALL
Java_com_talranex_pencilcamera_Native_setEffect(JNIEnv *, jclass, jlong texture){
	((Mat *) texture)->copyTo(sTexture);
}

extern "C" JNIEXPORT void JNICALL
Java_com_talranex_pencilcamera_Native_applyEffect(JNIEnv *, jclass, jlong output, jint mode,
		jboolean onoff){
	Mat &out = *(Mat *) output;
	if(!onoff || sTexture.empty())
		return;
	Mat tex = sTexture;
	if(tex.size() != out.size())
		resize(sTexture, tex, out.size());
	for(int y = 0; y < out.rows; y++){
		Vec4b *o = out.ptr<Vec4b>(y);
		const Vec4b *t = tex.ptr<Vec4b>(y);
		for(int x = 0; x < out.cols; x++){
			int a = t[x][3];
			for(int c = 0; c < 3; c++)
				o[x][c] = (uchar) ((o[x][c] * (255 - a) + t[x][c] * a + 127) / 255);
			o[x][3] = 255;
		}
	}
}
