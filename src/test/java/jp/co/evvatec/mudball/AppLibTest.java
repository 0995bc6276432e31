/*
 * Tests AppLib's text drawing and font metrics, its numbered bitmap table and image operations,
 * screen capture and fitting an image to the display. It also covers the progress indicator, zip
 * extraction from files and from assets, and the Line share call. The png helpers build real PNG
 * bytes for AppLib to decode.
 */
package jp.co.evvatec.mudball;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AppLibTest extends AppTestCase {

	/**
	 * Builds a width × height ARGB_8888 bitmap from row-major colors and compresses it losslessly
	 * to PNG; colors must hold width*height entries.
	 */
	private static byte[] png(int width, int height, int... colors) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(colors, 0, width, 0, 0, width, height);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		return bos.toByteArray();
	}

	private static byte[] png(int width, int height) {
		// An all-zero color array gives a fully transparent image.
		return png(width, height, new int[width * height]);
	}

	@Test
	public void textIsPaintedAndSizedMetricsKeepTheSize() {
		// A 64×32 text buffer is prepared before drawing; the test only counts non-zero bytes, so
		// any painted pixel passes.
		AppLib.initTexString(64, 32);
		AppLib.createTexString(64, 32);
		AppLib.drawTexString("泥", 0, 0, Color.WHITE, 24);
		int painted = 0;
		for (byte b : AppLib.getTexString()) {
			painted += b != 0 ? 1 : 0;
		}
		assertTrue(painted > 0);

		// Metrics taken at an explicit size must not change the current size: after the size-40
		// calls, the size-10 height and width read the same as before.
		AppLib.setTexStringSize(10);
		int height = AppLib.getHeight();
		int width = AppLib.stringWidth("mud");
		assertTrue(AppLib.getHeight(40) > height);
		assertTrue(AppLib.stringWidth("mud", 40) > width);
		assertTrue(AppLib.getAscent(40) > AppLib.getAscent());
		assertTrue(AppLib.getDescent(40) >= AppLib.getDescent());
		AppLib.getExactHeight(40);
		assertEquals(height, AppLib.getHeight());
		assertEquals(width, AppLib.stringWidth("mud"));
	}

	@Test
	public void eachNumberKeepsItsOwnBitmap() {
		// Bitmaps are kept by number, so 7 and 8 keep their own widths, while 9 was never set.
		AppLib.createBitmap(7, png(4, 2));
		AppLib.createBitmap(8, png(8, 8));
		assertEquals(4, AppLib.getBitmapWidth(7));
		assertEquals(8, AppLib.getBitmapWidth(8));
		assertFalse(AppLib.isBitmap(9));
	}

	@Test
	public void createBitmapExFlipsAndSwapsRedAndBlue() {
		// A 1×2 image, red on top and green below, reads back with green first, so rows are
		// flipped. Red comes back as blue, so red and blue are swapped. Row 2 lies outside the
		// image and reads 0.
		AppLib.createBitmapEx(0, png(1, 2, Color.RED, Color.GREEN));
		assertEquals(Color.GREEN, AppLib.getBitmapPosCollar(0, 0, 0));
		assertEquals(Color.BLUE, AppLib.getBitmapPosCollar(0, 0, 1));
		assertEquals(0, AppLib.getBitmapPosCollar(0, 0, 2));
	}

	@Test
	public void undecodableDataLeavesTheNumberUnbound() {
		// Bytes that do not decode leave number 2 unbound, so removing it must not disturb bitmap
		// 4.
		AppLib.createBitmapEx(2, "mud".getBytes());
		AppLib.createBitmap(4, png(4, 4));
		AppLib.removeBitmap(2);
		assertEquals(4, AppLib.getBitmapWidth(4));
	}

	@Test
	public void bitmapOperationsGiveTheirSizes() {
		AppLib.createBitmap(1, png(100, 50));
		// Worked sizes: 100×50 halves to 50×25, and a 90° turn swaps that to 25×50. The crop at
		// (5, 10) keeps 20×30, and textureBitmap rounds each side up to a power of two, giving
		// 32×32. After a resize to 100×60, textureBitmap gives 128×64.
		AppLib.scaleBitmap(1, 0.5f, 0.5f, true);
		assertEquals(50, AppLib.getBitmapWidth(1));
		assertEquals(25, AppLib.getBitmapHeight(1));
		AppLib.angleBitmap(1, 90, false);
		assertEquals(25, AppLib.getBitmapWidth(1));
		assertEquals(50, AppLib.getBitmapHeight(1));
		AppLib.trimmingBitmap(1, 5, 10, 20, 30);
		assertEquals(20, AppLib.getBitmapWidth(1));
		assertEquals(30, AppLib.getBitmapHeight(1));
		AppLib.textureBitmap(1);
		assertEquals(32, AppLib.getBitmapWidth(1));
		assertEquals(32, AppLib.getBitmapHeight(1));
		AppLib.resizeBitmap(1, 100, 60, true);
		AppLib.textureBitmap(1);
		assertEquals(128, AppLib.getBitmapWidth(1));
		assertEquals(64, AppLib.getBitmapHeight(1));

		byte[] jpeg = AppLib.getBitmapByteJpeg(1);
		assertEquals(128, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
		byte[] png = AppLib.getBitmapBytePng(1);
		assertEquals(64, BitmapFactory.decodeByteArray(png, 0, png.length).getHeight());
		// The texture has 4 bytes per pixel of the padded size: 128 × 64 × 4 = 32768.
		assertEquals(128 * 64 * 4, AppLib.getBitmapTexture(1).length);

		AppLib.removeBitmap(1);
		assertFalse(AppLib.isBitmap(1));
		// After removal the number is unbound and the PNG export returns null.
		assertNull(AppLib.getBitmapBytePng(1));
	}

	@Test
	public void captureAndDisplayFit() throws Exception {
		// Without scaling, the 16×8 capture keeps its width; with scaling to 4×2, the JPEG is 4
		// pixels wide.
		byte[] jpeg = AppLib.Capture(0, 0, 16, 8, false, 0, 0);
		assertEquals(16, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
		jpeg = AppLib.Capture(0, 0, 16, 8, true, 4, 2);
		assertEquals(4, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

		Bitmap source = Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.RED);
		Bitmap fit = AppLib.resizeBitmapToDisplaySize(source);
		// The fit keeps the aspect ratio by using the smaller of the two axis scales. On a 480×800
		// display, 480/10 = 48 and 800/20 = 40, so the 10×20 image becomes 400×800.
		float scale = Math.min(AppLib.getDisplayWidth() / 10f, AppLib.getDisplayHeight() / 20f);
		assertEquals(Math.round(10 * scale), fit.getWidth());
		assertEquals(Math.round(20 * scale), fit.getHeight());

		// bitmapCopy recycles its source, so the source must not be used afterwards, while the
		// copy keeps the pixels.
		Bitmap copy = AppLib.bitmapCopy(source);
		assertTrue(source.isRecycled());
		assertEquals(Color.RED, copy.getPixel(9, 19));
	}

	@Test
	public void indicatorShowsUntilStopped() {
		// CreateIndicator alone makes the indicator active. StartIndicator shows a dialog with a
		// window token, and StopIndicator both dismisses it and clears the active state.
		assertFalse(AppLib.IsActiveIndicator());
		AppLib.CreateIndicator();
		assertTrue(AppLib.IsActiveIndicator());
		AppLib.StartIndicator();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertNotNull(dialog.getWindow().getAttributes().token);
		AppLib.StopIndicator();
		assertFalse(dialog.isShowing());
		assertFalse(AppLib.IsActiveIndicator());
	}

	@Test
	public void unzipExtractsFilesAndAssets() throws Exception {
		File zip = new File(activity.getCacheDir(), "res.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("stage/map.txt"));
		out.write("map".getBytes("UTF-8"));
		out.close();
		// Entries are written flat into the target folder: stage/map.txt comes out as res/map.txt.
		String dir = AppLib.getDirPath() + "res/";
		assertTrue(AppLib.ResUnzip(zip.getPath(), dir));
		assertArrayEquals("map".getBytes("UTF-8"), Files.readAllBytes(new File(dir, "map.txt").toPath()));
		// A missing zip file makes ResUnzip return false rather than throw.
		assertFalse(AppLib.ResUnzip(zip.getPath() + ".missing", dir));

		// The asset data.zip is extracted into the base folder, giving stage.txt with the content
		// "stage 1".
		assertTrue(AppLib.AssetUnzip("data.zip", ""));
		assertArrayEquals("stage 1".getBytes("UTF-8"), Files.readAllBytes(new File(AppLib.getDirPath(), "stage.txt").toPath()));
		assertFalse(AppLib.AssetUnzip("missing.zip", ""));
	}

	@Test
	public void lineOpensOnlyWhenInstalled() {
		AppLib.Line("hello");
		assertNull(shadowOf(activity).getNextStartedActivity());

		PackageInfo line = new PackageInfo();
		line.packageName = "jp.naver.line.android";
		shadowOf(activity.getPackageManager()).installPackage(line);
		AppLib.Line("hello");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("line://msg/text/hello", intent.getDataString());
	}
}
