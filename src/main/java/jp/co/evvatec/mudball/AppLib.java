/*
 * A static bridge between a native engine and the Android activity stored in pAppActivity. Loading
 * the class loads the native library that implements the native entry points, and setAppActivity
 * must run before any method that uses the activity. Most methods simply forward to that activity:
 * logging, alerts, purchases, preferences, sharing, ads and HTTP. The code that works here on its
 * own has four parts: an ALPHA_8 text canvas that initTexString sets up and getTexString reads
 * back; a fixed table of numbered bitmaps that can be decoded, transformed and exported; GL screen
 * capture to JPEG; and extraction of zip archives.
 */
package jp.co.evvatec.mudball;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Every member is static, so the bitmap tables, the text canvas and the progress dialog are shared
 * by the whole process.
 */
public class AppLib {
	
	/**
	 * Stays null until setAppActivity runs, and every forwarding method dereferences it, so
	 * calling one earlier throws NullPointerException.
	 */
	public static AppActivity pAppActivity = null;
	public static void setAppActivity(AppActivity appActivity) {
		pAppActivity = appActivity;
	}
	
	/**
	 * Returns the activity itself as the Context, so this is null until setAppActivity runs.
	 */
	public static Context getContext() {
		return pAppActivity;
	}

    static {
        // This runs the first time the class is initialized, so the native methods declared below
        // are bound before any of them is called; if the library is missing, loading the class
        // fails with UnsatisfiedLinkError.
        System.loadLibrary("Dorodango");
    }
    
    /**
     * Each single-argument logger uses the fixed tag "AppLib" and forwards to the matching static
     * logger on AppActivity.
     */
    public static void LOGI(String text) {
    	AppActivity.LOGI("AppLib", text);
    }
    public static void LOGI(String tag, String text) {
    	AppActivity.LOGI(tag, text);
    }
    
    public static void LOGD(String text) {
    	AppActivity.LOGD("AppLib", text);
    }
    public static void LOGD(String tag, String text) {
    	AppActivity.LOGD(tag, text);
    }
    
    public static void LOGE(String text) {
    	AppActivity.LOGE("AppLib", text);
    }
    public static void LOGE(String tag, String text) {
    	AppActivity.LOGE(tag, text);
    }
    
    public static void LOGW(String text) {
    	AppActivity.LOGW("AppLib", text);
    }
    public static void LOGW(String tag, String text) {
    	AppActivity.LOGW(tag, text);
    }
    
    /**
     * Unlike the other loggers, the LOGV pair also passes a Throwable through to AppActivity.
     */
    public static void LOGV(String text, Throwable th) {
    	AppActivity.LOGV("AppLib", text, th);
    }
    public static void LOGV(String tag, String text, Throwable th) {
    	AppActivity.LOGV(tag, text, th);
    }
    
    public static void showAlert(String title, String msg) {
    	pAppActivity.showAlert(title, msg);
	}
	public static void showAlert(String msg) {
    	pAppActivity.showAlert(msg);
	}

	/**
	 * String.replace matches text literally, not as a regex, and replaces every occurrence; for
	 * example, "a.b.c" with "." and "/" gives "a/b/c".
	 */
	public static String strReplace(String src, String before, String after) {
		return src.replace(before, after);
	}
	
	/**
	 * Sets the size of both bitmap tables, so caller numbers and slot indexes run from 0 to 9.
	 */
	private static final int BITMAP_MAX = 10;
	/**
	 * mBitmapIndex maps a caller's number (0 to BITMAP_MAX-1) to a slot in mBitmapData, and -1
	 * means unbound. Its entries start at -1, as finalBitmap leaves them. A number outside
	 * the range throws ArrayIndexOutOfBoundsException.
	 */
	private static Bitmap[]	mBitmapData = new Bitmap[BITMAP_MAX];
	private static int[]	mBitmapIndex = new int[BITMAP_MAX];
	static {
		// Without this fill, every entry would start at 0, and every number would look bound to
		// slot 0.
		Arrays.fill(mBitmapIndex, -1);
	}
	/**
	 * Holds the array most recently returned by getBitmapTexture until clearBitmapTexture or
	 * finalBitmap drops it.
	 */
	private static byte[] mBitmapTexture = null;
	/**
	 * CreateIndicator sets this and StopIndicator clears it; IsActiveIndicator needs both this
	 * flag and a live dialog.
	 */
	private static boolean ActiveprogressDialog = false;
    /**
     * openImobileAdOwn sets this to true, and nothing in this class sets it back to false.
     */
    public static boolean isOpenImobileAdOwn = false;
    
    /**
     * These are implemented in the library loaded above; each touch call passes the pointer id,
     * its coordinates and the view height.
     */
    public static native void nativeInit(AssetManager assetMgr);
    public static native void nativeSetAssetManager(AssetManager assetMgr);
    public static native void nativeSetScreenSize(int nWidth, int nHeight);
    public static native void nativeCreate(int glWidth, int glHeight);
    public static native void nativeRun();
    public static native void nativeReload();
    public static native void nativeSuspend();
    public static native void nativeResume();
    public static native void nativeFinal();
    public static native void nativeTouchesBegan(int id, int x, int y, int view_height);
    public static native void nativeTouchesMoved(int id, int x, int y, int view_height);
    public static native void nativeTouchesEnded(int id, int x, int y, int view_height);
    public static native void nativeTouchesCancelled(int id, int x, int y, int view_height);
    
    /**
     * Reads pixels from the current GL framebuffer, so it must run on a thread with a current GL
     * context. It returns JPEG bytes at quality 80, or null for the two device names checked.
     */
    public static byte[] Capture(int nX, int nY, int nWidth, int nHeight, boolean IsResize, int nResizeWidth, int nResizeHeight) {
    	// Screen capture is not supported on these devices
    	if ("SC-02C".equals(Build.DEVICE) || "ISW11SC".equals(Build.DEVICE)) {
			return null;
		}

        // Holds one int per pixel, matching the four RGBA bytes glReadPixels writes per pixel; a
        // 320x240 read needs 76,800 ints.
        int[]       iBuff = new int[nWidth * nHeight];
        IntBuffer   ib = IntBuffer.wrap(iBuff);
        // Keeps the write starting at index 0, so the first row read lands at the start of iBuff.
        ib.position(0);
        LOGI("デバイス名:" + Build.DEVICE);
        GLES20.glReadPixels(nX,nY, nWidth, nHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);

        Bitmap      bitmap = createBitmap(iBuff, nWidth, nHeight, Bitmap.Config.ARGB_8888);
        Bitmap      resizeBitmap = null;
        // When IsResize is false, nResizeWidth and nResizeHeight are never read.
        if (IsResize) {
        	resizeBitmap = Bitmap.createScaledBitmap(bitmap, nResizeWidth, nResizeHeight, true);
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (!IsResize) {
        	bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        } else {
        	resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
        }
        byte[] byteArray = bos.toByteArray();
        try {
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

        // The JPEG bytes are already in byteArray, so both bitmaps can be freed before returning.
        bitmap.recycle();
        if (resizeBitmap != null) {
        	resizeBitmap.recycle();
        }
		
        return byteArray;
    }

    // Swaps red and blue and flips the image vertically (GL pixel order is bottom-up RGBA)
    public static Bitmap createBitmap(int colors[], int width, int height, Bitmap.Config config) {
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Each row gives one output channel: output red takes input blue, green stays, output blue
        // takes input red, and alpha stays.
        ColorMatrix cm = new ColorMatrix(new float[] {
                0, 0, 1, 0, 0,
                0, 1, 0, 0, 0,
                1, 0, 0, 0, 0,
                0, 0, 0, 1, 0,
        });
        paint.setColorFilter(new ColorMatrixColorFilter(cm));

        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        Matrix matrix = new Matrix();
        // Scaling by -1 and then shifting by height maps y to height - y, so source row 0 lands at
        // the bottom; with height 240, row 0 covers y 239 to 240.
        matrix.postScale(1, -1);
        matrix.postTranslate(0, height);
        canvas.concat(matrix);
        // With the stride equal to width, the rows are packed, and hasAlpha false makes the draw
        // ignore the alpha byte of each int.
        canvas.drawBitmap(colors, 0, width, 0, 0 , width, height, false, paint);
        return bitmap;
    }

    // Copies the pixels through a memory-mapped temp file so the source can be recycled first
    public static Bitmap bitmapCopy(Bitmap noChangedBitmap) throws IOException {
    	// The temp file goes in the cache dir and is removed once the copy is finished.
    	File file = File.createTempFile("_ub", ".tmp", pAppActivity.getApplicationContext().getCacheDir());
    	RandomAccessFile	randomAccessFile = new RandomAccessFile(file, "rw");
    	int width = noChangedBitmap.getWidth();
    	int height = noChangedBitmap.getHeight();
    	
    	FileChannel fileChannel = randomAccessFile.getChannel();
    	// Maps 4 bytes per pixel, matching ARGB_8888; a 100x50 source maps 20,000 bytes.
    	MappedByteBuffer mapBuffer = fileChannel.map(FileChannel.MapMode.READ_WRITE, 0, width * height * 4);
    	
    	noChangedBitmap.copyPixelsToBuffer(mapBuffer);
    	// The source is recycled here, so callers must not use the bitmap they passed in after
    	// this returns.
    	noChangedBitmap.recycle();
    	Bitmap changedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    	// copyPixelsToBuffer left the position at the end, so without this rewind
    	// copyPixelsFromBuffer would read past the data.
    	mapBuffer.position(0);
    	changedBitmap.copyPixelsFromBuffer(mapBuffer);
    	
    	fileChannel.close();
    	randomAccessFile.close();
    	
    	file.delete();
    	
    	return changedBitmap;
    }
    
    /**
     * Scales uniformly by the smaller of the two display-to-bitmap ratios, so the whole image fits
     * the display and keeps its aspect ratio. With a 1080x1920 display and a 540x1200 bitmap,
     * scaleW is 2.0 and scaleH is 1.6, so 1.6 is used and the result is 864x1920.
     */
    public static Bitmap resizeBitmapToDisplaySize( Bitmap bitmap ) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();

        DisplayMetrics metrics = new DisplayMetrics();
        pAppActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float scaleW = (float) metrics.widthPixels / width;
        float scaleH = (float) metrics.heightPixels / height;
    	
    	if ( scaleW > scaleH ) {
    		matrix.postScale(scaleH, scaleH);
    	} else {
    		matrix.postScale(scaleW, scaleW);
    	}
    	
    	return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }
    
    
	/**
	 * The trailing slash lets callers append a file name directly.
	 */
	public static String getDirPath() {
        return getContext().getFilesDir().toString() + "/";
	}
	/**
	 * getExternalFilesDir treats its argument as a subdirectory name, so this points at a folder
	 * named after the package inside the app's external files dir.
	 */
	public static String getSDPath() {
		return getContext().getExternalFilesDir(pAppActivity.getPackageName()).toString() + "/";
	}
    
    
    /**
     * Shared text-rendering state: initTexString must run before any text method, and
     * finalTexString nulls it, after which those methods throw NullPointerException.
     */
    static Bitmap bitmap;
    static Canvas canvas;
    static Paint paint;
    static Paint.FontMetrics font;
    static int m_Width;
    static int m_Height;
    static byte store[];
    /**
     * ALPHA_8 stores one byte per pixel, so store is sized width times height; 256x64 gives 16,384
     * bytes.
     */
    public static void initTexString(int nWidth, int nHeight) {
    	m_Width = nWidth;
    	m_Height = nHeight;
    	
		bitmap = Bitmap.createBitmap(m_Width, m_Height, Bitmap.Config.ALPHA_8);
		
		canvas = new Canvas(bitmap);
		store = new byte[m_Width * m_Height];
		
		paint = new Paint();
		paint.setAntiAlias(true);
		
		font = paint.getFontMetrics();
    }
    /**
     * Recycles the bitmap only when it is still live, so calling this twice does no harm.
     */
    public static void finalTexString() {
    	canvas = null;
    	if (bitmap != null && bitmap.isRecycled() == false) {
    		bitmap.recycle();
    		bitmap = null;
    	}
    	store = null;
    	paint = null;
    	font = null;
    }
    /**
     * PorterDuff CLEAR sets every pixel to fully transparent, so strings drawn afterwards start on
     * an empty texture.
     */
    public static void createTexString(int nWidth, int nHeight) {
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }
    public static void drawTexString(String text, int x, int y, int color, int size) {
    	paint.setColor(color);
    	paint.setTextSize(size);

    	font = paint.getFontMetrics();
    	// The y argument is the top of the text; subtracting the negative ascent moves the
    	// baseline down, so with an ascent of -18, y = 10 puts the baseline at 28.
    	canvas.drawText(text, x, y - font.ascent, paint);
    }
    /**
     * Copies the alpha bytes into the shared store array and returns that same array, so each call
     * overwrites what the last call returned.
     */
    public static byte[] getTexString() {
    	ByteBuffer store = ByteBuffer.wrap(AppLib.store);
    	bitmap.copyPixelsToBuffer(store);
    	return AppLib.store;
    }
    
    public static void setTexStringSize(int size) {
    	// Refreshing font here keeps getHeight, getAscent and getDescent in step with the new
    	// size.
    	paint.setTextSize(size);
    	font = paint.getFontMetrics();
    }
    public static int stringWidth(String text) {
    	// Adding 0.5 before the int cast rounds non-negative widths to the nearest pixel: 12.5
    	// becomes 13 and 12.4 becomes 12.
    	return (int)(paint.measureText(text) + 0.5f);
    }
    public static int stringWidth(String text, int size) {
    	// The sized overloads set the size for their measurement, then restore the old size and
    	// refresh font, so the shared paint and metrics are left as they were.
    	float oldSize = paint.getTextSize();
    	paint.setTextSize(size);
		int width = (int)(paint.measureText(text) + 0.5f);
		paint.setTextSize(oldSize);
		font = paint.getFontMetrics();
		return width;
    }

    public static int getHeight() {
    	// Ascent is negative, so negating it and adding descent gives the full line height; an
    	// ascent of -18.5 with a descent of 4.9 gives 23.4, which truncates to 23.
    	return (int)(-font.ascent + font.descent);
    }
    public static int getHeight(int size) {
    	float oldSize = paint.getTextSize();
    	paint.setTextSize(size);
    	
    	font = paint.getFontMetrics();
		int height = (int)(-font.ascent + font.descent);
		paint.setTextSize(oldSize);
		font = paint.getFontMetrics();
    	return height;
    }
    public static int getAscent() {
    	return (int)-font.ascent;
    }
    public static int getAscent(int size) {
    	float oldSize = paint.getTextSize();
    	paint.setTextSize(size);
    	
    	font = paint.getFontMetrics();
    	int ascent = (int)-font.ascent;
    	paint.setTextSize(oldSize);
    	font = paint.getFontMetrics();
    	return ascent;
    }
    public static int getDescent() {
    	return (int)font.descent;
    }
    public static int getDescent(int size) {
    	float oldSize = paint.getTextSize();
    	paint.setTextSize(size);
    	
    	font = paint.getFontMetrics();
    	int descent = (int)font.descent;
    	paint.setTextSize(oldSize);
    	font = paint.getFontMetrics();
    	return descent;
    }
    public static int getExactHeight() {
    	// Returns the font's leading, the extra space between lines, not a glyph height.
    	return (int)font.leading;
    }
    public static int getExactHeight(int size) {
    	float oldSize = paint.getTextSize();
    	paint.setTextSize(size);
    	
    	font = paint.getFontMetrics();
    	int exactHeight = (int)font.leading;
    	paint.setTextSize(oldSize);
    	font = paint.getFontMetrics();
    	return exactHeight;
    }
    
    
    // Frees the slot bound to "no" and binds it to the first free bitmap slot
    private static void searchBitmapNo(int no) {
    	// Freeing first means that, for a number already bound to a live bitmap, its own slot
    	// becomes free, so the search always succeeds, though the number may move to a lower free
    	// slot. A slot counts as free when it is null or recycled.
    	removeBitmap(no);
    	for (int i = 0; i < BITMAP_MAX; i++) {
    		if (mBitmapData[i] == null || mBitmapData[i].isRecycled()) {
    			mBitmapIndex[no] = i;
    			break;
    		}
    	}
    }
    /**
     * Unbinds every number and drops every slot reference; the text canvas from initTexString is
     * left alone.
     */
    public static void finalBitmap() {
    	if (mBitmapData != null) {
	    	for (int i = 0; i < BITMAP_MAX; i++) {
	    		mBitmapIndex[i] = -1;
				if (mBitmapData != null && mBitmapData[i] != null) {
					if (mBitmapData[i].isRecycled() == false) {
						mBitmapData[i].recycle();
					}
					mBitmapData[i] = null;
				}
			}
    	}
    	mBitmapTexture = null;
    }
    
    /**
     * Decoded images are copied to a mutable ARGB_8888 bitmap so later Canvas drawing works. If
     * decoding fails, the number is left unbound.
     */
    public static void createBitmap(int no, byte[] bitmapData) {
    	if (bitmapData == null) {
    		return;
    	}
    	
    	searchBitmapNo(no);
    	// -1 here means all ten slots hold live bitmaps bound to other numbers.
    	if (mBitmapIndex[no] == -1) {
    		LOGI("createBitmap data is full");
    		mBitmapIndex[no] = -1;
    		return;
    	}
    	
    	Bitmap bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
    	if (bitmap == null) {
    		mBitmapIndex[no] = -1;
        	return;
    	}
    	if (mBitmapData == null) {
    		mBitmapData = new Bitmap[BITMAP_MAX];
    	}
    	// The decoder may return an immutable bitmap; the mutable copy takes the slot, and the
    	// decoded bitmap is freed.
    	mBitmapData[mBitmapIndex[no]] = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    	bitmap.recycle();
    }
    
    /**
     * Applies the same red/blue swap and vertical flip as createBitmap(int[], ...) by drawing the
     * decoded image onto a mutable ARGB_8888 copy. If decoding fails, the number is left unbound.
     */
    public static void createBitmapEx(int no, byte[] bitmapData) {
		if (bitmapData == null) {
    		return;
    	}
		
		searchBitmapNo(no);
		if (mBitmapIndex[no] == -1) {
    		LOGI("createConvertBitmap data is full");
    		mBitmapIndex[no] = -1;
			return;
    	}
		
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        ColorMatrix cm = new ColorMatrix(new float[] {
                0, 0, 1, 0, 0,
                0, 1, 0, 0, 0,
                1, 0, 0, 0, 0,
                0, 0, 0, 1, 0,
        });
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        
    	Bitmap decoded = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
    	if (decoded == null) {
    		mBitmapIndex[no] = -1;
    		return;
    	}
    	// The slot receives a blank bitmap the size of the decoded image, and the flipped,
    	// color-swapped image is then drawn into it.
    	mBitmapData[mBitmapIndex[no]] = Bitmap.createBitmap(decoded.getWidth(), decoded.getHeight(), Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(mBitmapData[mBitmapIndex[no]]);
        Matrix matrix = new Matrix();
        matrix.postScale(1, -1);
        matrix.postTranslate(0, mBitmapData[mBitmapIndex[no]].getHeight());
        canvas.concat(matrix);
        canvas.drawBitmap(decoded, 0, 0, paint);
        decoded.recycle();
    }
    
    /**
     * Gives 0 for an unbound number; getBitmapHeight does the same.
     */
    public static int getBitmapWidth(int no) {
    	if (!isBitmap(no)) {
    		return 0;
    	}
    	return mBitmapData[mBitmapIndex[no]].getWidth();
    }
    public static int getBitmapHeight(int no) {
    	if (!isBitmap(no)) {
    		return 0;
    	}
    	return mBitmapData[mBitmapIndex[no]].getHeight();
    }
    
    public static byte[] getBitmapByteJpeg(int no) {
    	if (!isBitmap(no)) {
    		return null;
    	}
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// JPEG has no alpha channel, so transparency is lost, even at the quality of 100 used
		// here.
		mBitmapData[mBitmapIndex[no]].compress(Bitmap.CompressFormat.JPEG, 100, bos);
		byte[] byteArray = bos.toByteArray();
		try {
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return byteArray;
    }
    public static byte[] getBitmapBytePng(int no) {
    	if (!isBitmap(no)) {
    		return null;
    	}
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless and keeps alpha; the quality argument has no effect on PNG.
		mBitmapData[mBitmapIndex[no]].compress(Bitmap.CompressFormat.PNG, 100, bos);
		byte[] byteArray = bos.toByteArray();
		try {
			bos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return byteArray;
    }
    
    public static byte[] getBitmapTexture(int no) {
    	if (!isBitmap(no)) {
    		return null;
    	}
    	// Allocates a new array on each call, sized at 4 bytes per pixel; a 64x32 bitmap gives
    	// 8,192 bytes.
    	mBitmapTexture = new byte[getBitmapWidth(no) * getBitmapHeight(no) * 4];
    	ByteBuffer store = ByteBuffer.wrap(mBitmapTexture);
		mBitmapData[mBitmapIndex[no]].copyPixelsToBuffer(store);
		return mBitmapTexture;
	}
    public static void clearBitmapTexture() {
    	mBitmapTexture = null;
    }
    
    /**
     * Copies only the alpha channel of bitmapNo into a new ALPHA_8 bitmap bound to noId; whatever
     * noId held before is freed first.
     */
    public static void getBitmapAlphaByte(int bitmapNo, int noId) {
    	if (!isBitmap(bitmapNo)) {
    		return;
    	}
    	searchBitmapNo(noId);
    	if (mBitmapIndex[noId] == -1) {
    		return;
    	}
    	mBitmapData[mBitmapIndex[noId]] = mBitmapData[mBitmapIndex[bitmapNo]].copy(Bitmap.Config.ALPHA_8, true);
    }
    
    /**
     * Returns the packed ARGB int at (x, y). Both an unbound number and an out-of-range point give
     * 0, which is the same value as a fully transparent black pixel.
     */
    public static int getBitmapPosCollar(int bitmapNo, int x, int y) {
    	if (!isBitmap(bitmapNo)) {
    		return 0;
    	}
    	
    	if (x < 0 || x >= mBitmapData[mBitmapIndex[bitmapNo]].getWidth()) {
    		return 0;
    	}
    	if (y < 0 || y >= mBitmapData[mBitmapIndex[bitmapNo]].getHeight()) {
    		return 0;
    	}
    	
    	return mBitmapData[mBitmapIndex[bitmapNo]].getPixel(x, y);
    }
    
    /**
     * The result is the rotated bounding box, so 100x50 turned 90 degrees becomes 50x100. filter
     * turns on filtering.
     */
    public static void angleBitmap(int no, float angle, boolean filter) {
    	if (!isBitmap(no)) {
    		return;
    	}
    	Matrix matrix = new Matrix();
    	matrix.postRotate(angle);
    	int width = mBitmapData[mBitmapIndex[no]].getWidth();
    	int height = mBitmapData[mBitmapIndex[no]].getHeight();
    	// The rotated bitmap is built before searchBitmapNo, because that call recycles the
    	// source; in the other order, this would read a recycled bitmap.
    	Bitmap bitmap = Bitmap.createBitmap(mBitmapData[mBitmapIndex[no]], 0, 0, width, height, matrix, filter);
    	searchBitmapNo(no);
    	if (mBitmapIndex[no] == -1) {
    		bitmap.recycle();
    		return;
    	}
    	// The transformed bitmap is copied to a mutable ARGB_8888 bitmap for the slot, and the
    	// intermediate is freed; the scale, resize, trim and pad methods do the same.
    	mBitmapData[mBitmapIndex[no]] = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    	bitmap.recycle();
    }
    
    /**
     * Scales by the given factors, so 0.5 and 0.5 turn 200x100 into 100x50; the new bitmap
     * replaces the old one under the same number.
     */
    public static void scaleBitmap(int no, float scaleX, float scaleY, boolean filter) {
    	if (!isBitmap(no)) {
    		return;
    	}
    	Matrix matrix = new Matrix();
    	matrix.postScale(scaleX, scaleY);
    	int width = mBitmapData[mBitmapIndex[no]].getWidth();
    	int height = mBitmapData[mBitmapIndex[no]].getHeight();
    	Bitmap bitmap = Bitmap.createBitmap(mBitmapData[mBitmapIndex[no]], 0, 0, width, height, matrix, filter);
    	searchBitmapNo(no);
    	if (mBitmapIndex[no] == -1) {
    		bitmap.recycle();
    		return;
    	}
    	mBitmapData[mBitmapIndex[no]] = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    	bitmap.recycle();
    }
    
    /**
     * Unlike scaleBitmap, this takes the exact target size in pixels.
     */
    public static void resizeBitmap(int no, int newW, int newH, boolean filter) {
    	if (!isBitmap(no)) {
    		return;
    	}
    	Bitmap bitmap = Bitmap.createScaledBitmap(mBitmapData[mBitmapIndex[no]], newW, newH, filter);
    	searchBitmapNo(no);
    	if (mBitmapIndex[no] == -1) {
    		bitmap.recycle();
    		return;
    	}
    	mBitmapData[mBitmapIndex[no]] = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    	bitmap.recycle();
    }
    
    public static void trimmingBitmap(int no, int x, int y, int width, int height) {
    	if (!isBitmap(no)) {
    		return;
    	}
    	
    	// The region must lie inside the source, or Bitmap.createBitmap throws
    	// IllegalArgumentException.
    	Bitmap bitmap = Bitmap.createBitmap(mBitmapData[mBitmapIndex[no]], x, y, width, height);
    	searchBitmapNo(no);
    	if (mBitmapIndex[no] == -1) {
    		bitmap.recycle();
    		return;
    	}
    	mBitmapData[mBitmapIndex[no]] = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    	bitmap.recycle();
    }
    
    public static void textureBitmap(int no) {
    	if (!isBitmap(no)) {
    		return;
    	}
    	int width = mBitmapData[mBitmapIndex[no]].getWidth();
    	int height = mBitmapData[mBitmapIndex[no]].getHeight();
    	
    	// Round the size up to powers of two
    	int nw = 1;
    	while(nw < width) nw <<= 1;
    	
    	int nh = 1;
    	while(nh < height) nh <<= 1;
    	
    	// The image is drawn at the top-left and the rest stays transparent; a 100x60 image
    	// becomes 128x64, with the padding on the right and bottom.
    	Bitmap bitmap = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(bitmap);
    	canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    	canvas.drawBitmap(mBitmapData[mBitmapIndex[no]], 0, 0, null);
    	searchBitmapNo(no);
    	if (mBitmapIndex[no] == -1) {
    		bitmap.recycle();
    		return;
    	}
    	mBitmapData[mBitmapIndex[no]] = bitmap.copy(Bitmap.Config.ARGB_8888, true);
    	bitmap.recycle();
    }
    
    /**
     * Clears the numbered bitmap to transparent, then draws the shared text bitmap from
     * initTexString onto it at (x, y), so initTexString must have run.
     */
    public static void drawBitmap(int no, int x, int y) {
    	if (!isBitmap(no)) {
    		return;
    	}
    	Paint paint = new Paint();
    	Canvas canvas = new Canvas(mBitmapData[mBitmapIndex[no]]);
    	canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	    canvas.drawBitmap(bitmap, x, y, paint);
    }
    
    /**
     * Does not check the range; numbers outside 0 to 9 throw ArrayIndexOutOfBoundsException.
     */
    public static boolean isBitmap(int no) {
    	if (mBitmapIndex[no] < 0) {
			return false;
		}
    	if (mBitmapData[mBitmapIndex[no]] == null) {
    		return false;
    	}
    	return !mBitmapData[mBitmapIndex[no]].isRecycled();
    }
    /**
     * Recycles the bitmap but keeps its reference in mBitmapData; searchBitmapNo treats a recycled
     * slot as free, so the slot is reused later.
     */
    public static void removeBitmap(int no) {
    	if (mBitmapIndex[no] < 0) {
			return;
		}
    	
    	if (mBitmapData == null) {
    		return;
    	}
    	
    	if (mBitmapData[mBitmapIndex[no]] == null) {
    		mBitmapIndex[no] = -1;
    		return;
    	}
    	
    	if (mBitmapData[mBitmapIndex[no]].isRecycled() == false) {
    		mBitmapData[mBitmapIndex[no]].recycle();
    	}
    	mBitmapIndex[no] = -1;
    }
    public static void removeAllBitmap() {
    	for (int i = 0; i < BITMAP_MAX; i++) {
			removeBitmap(i);
		}
    }
    
    /**
     * CreateIndicator creates this lazily, and StopIndicator sets it back to null, so the next
     * CreateIndicator builds a new dialog.
     */
    private static ProgressDialog progressDialog;
      
    /**
     * Only configures the dialog as a non-cancelable spinner; StartIndicator shows it, and
     * StopIndicator dismisses it.
     */
    public static void CreateIndicator() {
    	if (progressDialog == null) {
	    	progressDialog = new ProgressDialog(pAppActivity);
    	}
	    
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    progressDialog.setMessage("now loading.");
	
	    progressDialog.setCancelable(false);
	    
	    ActiveprogressDialog = true;
    }
    public static boolean IsActiveIndicator() {
    	if (progressDialog == null) {
    		return false;
    	}
    	if (ActiveprogressDialog == false) {
    		return false;
    	}
    	return true;
    }
    /**
     * Does nothing unless CreateIndicator has run since the last StopIndicator.
     */
    public static void StartIndicator() {
    	if (progressDialog == null) {
    		return;
    	}
	    progressDialog.show();
    }  
    public static void StopIndicator() {
    	if (progressDialog == null) {
    		return;
    	}
    	progressDialog.dismiss();
    	progressDialog = null;
    	ActiveprogressDialog = false;
    }
    
    public static int getDisplayWidth() {
    	return pAppActivity.getDisplayWidth();
    }
    public static int getDisplayHeight() {
    	return pAppActivity.getDisplayHeight();
    }
    public static float getDisplayDensity() {
    	return pAppActivity.getDisplayDensity();
    }
    public static int getDisplayDensityDpi() {
    	return pAppActivity.getDisplayDensityDpi();
    }
    public static float getDisplayScaledDensity() {
    	return pAppActivity.getDisplayScaledDensity();
    }
    public static float getDisplayXdpi() {
    	return pAppActivity.getDisplayXdpi();
    }
    public static float getDisplayYdpi() {
    	return pAppActivity.getDisplayYdpi();
    }

    public static void itemBuy(int itemNo) {
    	pAppActivity.ItemBuy(itemNo);
    }
    public static void subscriptionsBuy(int itemNo) {
    	pAppActivity.subscriptionsBuy(itemNo);
    }
    
    public static void queryInventoryAsync() {
    	pAppActivity.queryInventoryAsync();
    }
    public static String getItemProdID(int itemNo) {
    	return pAppActivity.getItemProdID(itemNo);
    }
    public static boolean isConsumable(int itemNo) {
    	return pAppActivity.isConsumable(itemNo);
    }
    
    public static long getCurrentTimeMillis() {
    	return System.currentTimeMillis();
    }
    public static long getCurrentTimeSeconds() {
    	// The conversion truncates, so 1,999 ms gives 1 second.
    	return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }
    public static long getCurrentTimeSecondsRaw() {
    	// The raw offset is the zone's standard offset, without daylight saving; a zone one hour
    	// ahead adds 3,600,000 ms, which is 3,600 seconds.
    	return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() + TimeZone.getDefault().getRawOffset());
    }
    public static long getTimeSeconds(long times) {
    	return TimeUnit.MILLISECONDS.toSeconds(times);
    }
    /**
     * Returns the offset in milliseconds, without any daylight-saving adjustment.
     */
    public static int getRawOffset() {
    	return TimeZone.getDefault().getRawOffset();
    }
    
    public static SharedPreferences getSharedPreferences() {
    	return pAppActivity.getSharedPreferences();
    }
    public static SharedPreferences getMultiSharedPreferences() {
    	return pAppActivity.getMultiSharedPreferences();
    }
    
    public static void setSharedPreferences(String key, String value) {
    	pAppActivity.setSharedPreferences(key, value);
    }
    public static void setSharedPreferences(String key, int value) {
    	pAppActivity.setSharedPreferences(key, value);
    }
    public static void setSharedPreferences(String key, long value) {
    	pAppActivity.setSharedPreferences(key, value);
    }
    public static void setSharedPreferences(String key, float value) {
    	pAppActivity.setSharedPreferences(key, value);
    }
    public static void setSharedPreferences(String key, boolean value) {
    	pAppActivity.setSharedPreferences(key, value);
    }
    
    public static String getSharedPreferencesValue(String key, String defaultValue) {
    	return pAppActivity.getSharedPreferencesValue(key, defaultValue);
    }
    public static int getSharedPreferencesValue(String key, int defaultValue) {
    	return pAppActivity.getSharedPreferencesValue(key, defaultValue);
    }
    public static long getSharedPreferencesValue(String key, long defaultValue) {
    	return pAppActivity.getSharedPreferencesValue(key, defaultValue);
    }
    public static float getSharedPreferencesValue(String key, float defaultValue) {
    	return pAppActivity.getSharedPreferencesValue(key, defaultValue);
    }
    public static boolean getSharedPreferencesValue(String key, boolean defaultValue) {
    	return pAppActivity.getSharedPreferencesValue(key, defaultValue);
    }
    
    public static void removeSharedPreferences(String key) {
    	pAppActivity.removeSharedPreferences(key);
    }
    public static void removeAllSharedPreferences() {
    	pAppActivity.removeAllSharedPreferences();
    }
    public static boolean isSharedPreferences(String key) {
    	return pAppActivity.isSharedPreferences(key);
    }
    
    // Returns whether the LINE app is installed
    public static boolean clickLine() {
		boolean bLine = false;
		ApplicationInfo app = null;
		try {
			// getApplicationInfo throws NameNotFoundException when the package is absent, so app
			// stays null and the method returns false.
			app = pAppActivity.getPackageManager().getApplicationInfo("jp.naver.line.android", PackageManager.GET_META_DATA);
			LOGD("AppLib", "Line is installed.");
		} catch (PackageManager.NameNotFoundException e) {
			LOGD("AppLib", "Line is not installed.");
		}
		if (app != null) {
			bLine = true;
		}
		return bLine;
	}
    /**
     * Does nothing unless clickLine finds the package; otherwise it builds the URI by appending
     * message directly to the fixed prefix and starts an ACTION_VIEW activity.
     */
    public static void Line(String message) {
    	if (!clickLine()) {
			return;
    	}
    	Intent line = new Intent();
    	line.setAction(Intent.ACTION_VIEW);
    	line.setData(Uri.parse("line://msg/text/" + message));
    	pAppActivity.startActivity(line);
	}

    public static void startAuthorize() {
    	pAppActivity.startAuthorize();
    }
    public static void setTweetMessage(String message) {
    	pAppActivity.setTweetMessage(message);
    }
    public static void setTweetImage(byte[] image) {
    	pAppActivity.setTweetImage(image);
    }
    public static void setTweetImageCapture(int x, int y, int width, int height, boolean isResize, int resizeWidth, int resizeHeight) {
    	// Checks the same device names as Capture, so on those devices setTweetImage is never
    	// called.
    	if ("SC-02C".equals(Build.DEVICE) || "ISW11SC".equals(Build.DEVICE)) {
			return;
		}
    	pAppActivity.setTweetImage(Capture(x, y, width, height, isResize, resizeWidth, resizeHeight));
    }
    public static void tweet() {
    	pAppActivity.tweet();
    }
    public static boolean isTwitter() {
    	return pAppActivity.isTwitter();
	}
    
    public static void webViewLoadUrl(String url) {
    	pAppActivity.startWebView(url);
    }
    /**
     * Starts the browser with startActivityForResult and request code 0; when offline, it shows
     * the network_failed string instead.
     */
    public static void webBrowserLoadUrl(String url) {
    	if (pAppActivity.checkInternetConnection() == true) {
			Intent path = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			pAppActivity.startActivityForResult(path, 0);
		} else {
			showAlert(getContext().getString(R.string.network_failed));
		}
	}
    /**
     * Same as webBrowserLoadUrl, but it uses startActivity, so no result comes back to the
     * activity.
     */
    public static void webBrowserLoadUrlSimple(String url) {
    	if (pAppActivity.checkInternetConnection() == true) {
			Intent path = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
			pAppActivity.startActivity(path);
		} else {
			showAlert(getContext().getString(R.string.network_failed));
		}
	}
    
    public static boolean AssetUnzip(String fileName, String outputPath) {
    	AssetFileDescriptor afd;
    	try {
    		LOGI("AppLib", "展開するAssetのファイル名:" + fileName);
    		// AssetManager.openFd works only for assets stored uncompressed in the package; a
    		// compressed asset throws FileNotFoundException, and the method returns false.
    		afd = pAppActivity.getApplicationContext().getResources().getAssets().openFd(fileName);
    		return unzip(new ZipInputStream(new BufferedInputStream(afd.createInputStream())), outputPath);
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    		LOGI("AppLib", "指定のファイルが存在しません:" + fileName);
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	return false;
    }
    
    public static boolean ResUnzip(String fileName, String outputPath) {
    	boolean resultFlg = false;
    	try {
    		LOGI("AppLib", "展開するリソースのファイル名:" + fileName);
    		// fileName is a filesystem path here, not an asset name; I/O errors during extraction
    		// are caught inside unzip, which then returns false.
    		resultFlg = unzip(new ZipInputStream(new FileInputStream(fileName)), outputPath);
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    		LOGI("AppLib", "指定のファイルが存在しません:" + fileName);
    	}
    	
    	return resultFlg;
    }
    
    // Extracts every entry flat into outputPath (or the files dir when empty), keeping only the file name
    public static boolean unzip(ZipInputStream zipStream, String outputPath) {
    	boolean resultFlg = false;
    	if (zipStream == null) {
    		return resultFlg;
    	}
    	
    	// Names are joined by plain concatenation, so outputPath must end with "/": "/data/x" with
    	// "a.png" gives "/data/xa.png". mkdir creates only the last directory level.
    	if (outputPath.isEmpty()) {
    		outputPath = pAppActivity.getApplicationContext().getFilesDir().toString() + "/";
    	} else {
    		File dir = new File(outputPath);
    		if (dir.mkdir()) {
    			LOGI("AppLib", "ディレクトリを作成しました:" + outputPath);
    		}
    	}
    	
    	BufferedOutputStream outputStream = null;
    	try {
    		ZipEntry zipEntry; 
    		while ((zipEntry = zipStream.getNextEntry()) != null) { 
    			// getName drops any folders in the entry name, so "img/a.png" is written as
    			// "a.png", and entries that share a name in different folders overwrite each
    			// other.
    			File file = new File(zipEntry.getName()); 
    			LOGI("AppLib", "データ展開中:" + outputPath + file.getName());
    			outputStream = new BufferedOutputStream(new FileOutputStream(outputPath + file.getName()));
    			byte[] buf = new byte[1024]; 
    			int readLen = 0; 
    			while((readLen = zipStream.read(buf)) != -1) {
        			outputStream.write(buf, 0, readLen); 
        		} 
    			zipStream.closeEntry(); 
    			outputStream.close(); 
    		}
    		// Set only after every entry has been read without an IOException.
    		resultFlg = true;
    	} catch (IOException e) {
    		e.printStackTrace();
    	} finally {
    		if (zipStream != null) {
	    		try {
	    			zipStream.close();
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
    		}
    		// Closes the stream for an entry that was still being written when an exception ended
    		// the loop.
    		if (outputStream != null) {
    			try {
    				outputStream.close();
    			} catch (Exception e) {
	    			e.printStackTrace();
	    		}
    		}
    	}
    	return resultFlg;
    }
    
    public static void createAd() {
    	pAppActivity.createAd();
    }
    
    public static void setAdBannerVisible(final boolean visible) {
    	pAppActivity.setAdBannerVisible(visible);
	}
    public static void setAdIconsVisible(final boolean visible) {
    	pAppActivity.setAdIconsVisible(visible);
	}
	
	public static void loginGameCenter() {
	}

    public static void startHttpComcheck() {
    	// The HTTP methods below forward to the activity's Net methods, which do the requests and
    	// hold the received data.
    	pAppActivity.NetStartComCheck();
    }
    public static void startHttpGetID() {
    	pAppActivity.NetStartGetID();
    }
    public static void startHttpBoot(String path) {
    	pAppActivity.NetStartBoot(path);
    }
    public static void startHttpKpi(String log, String svr, int isSession, String kbn) {
    	pAppActivity.NetStartKpi(log, svr, isSession, kbn);
    }
    public static void startHttpPurchase(String log, String cost, String item, String kbn) {
    	pAppActivity.NetStartPurchase(log, cost, item, kbn);
    }
    public static void startHttpDownload(String path) {
    	pAppActivity.NetStartDownload(path);
    }
    public static boolean isHttpEnd() {
    	return pAppActivity.NetIsEnd();
    }
    public static byte[] getRecvData() {
    	return pAppActivity.NetGetRecvData();
    }
    public static int getRecvDataSize() {
    	return pAppActivity.NetGetRecvDataSize();
    }
    public static int getResponseCode() {
    	return pAppActivity.NetGetResponseCode();
    }
    public static void parseXmlFromRecvData() {
    	pAppActivity.NetParseXmlFromRecvData();
    }
    public static String getXmlValueFromRecvData(String tagName) {
    	return pAppActivity.NetGetXmlValueFromRecvData(tagName);
    }
    
    public static void startHttpPurchaseInit() {
    	pAppActivity.serverPurchaseInit();
    }
	public static boolean startHttpPurchase() {
		return pAppActivity.serverPurchase();
	}
    
    public static boolean isDebugFlg() {
    	// Always returns false.
    	return false;
    }
    
    public static void oepnImobileAdBackKey() {
    	pAppActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
    }
    public static void openImobileAd() {
    }
    
    public static void openImobileAdOwn() {
    	// Sets the flag that isOpenImobileAdOwn returns.
    	isOpenImobileAdOwn = true;
    	pAppActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
    }
    public static boolean isOpenImobileAdOwn() {
    	return isOpenImobileAdOwn;
    }
    
}
