/*
 * Tests the activity's outer workflow: picking an image through the pick intent, loading it at a
 * reduced scale and turned by its media store orientation, saving it as a JPEG under external
 * storage, and undoing steps with Back. They also check the static orientation helpers and
 * BitmapView's aspect-preserving drawing. Each test builds its own Gallery, and with it a new
 * activity and media store.
 */
package com.nortavel.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SelectLoadSaveBackTest {

    @Test
    public void selectPicksAnImageAndEnablesLoad() throws Exception {
        Gallery g = new Gallery();
        Intent pick = g.pick(g.add("IMG_1.png", Gallery.image(8, 8, Color.RED), 0));
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertTrue(g.enabled(R.id.loadButton));
        assertFalse(g.enabled(R.id.colorPlane));
    }

    @Test
    public void cancelledPickChangesNothing() throws Exception {
        Gallery g = new Gallery();
        // A cancelled pick before any load leaves Load disabled; after a load, a cancelled pick
        // keeps the loaded state, label and list.
        g.pick(null);
        assertFalse(g.enabled(R.id.loadButton));

        g.load(Gallery.image(8, 4, Color.RED));
        g.pick(null);
        assertEquals("1/1", g.text(R.id.loadButton));
        assertTrue(g.enabled(R.id.saveButton));
        assertEquals("Processes:\nLoad 1/1\n8 x 4", g.processes());
    }

    @Test
    public void loadDecodesAtTheChosenScaleAndReloadsLater() throws Exception {
        Gallery g = new Gallery();
        g.pick(g.add("IMG_1.png", Gallery.image(40, 20, Color.RED), 0));
        // load2 is recorded as 1/4, and 40x20 becomes 20x10, so each side is halved; load4 gives
        // 1/16 and 10x5.
        g.tap(R.id.loadButton, R.id.load2);
        assertEquals("Processes:\nLoad 1/4\n20 x 10", g.processes());
        assertEquals("1/4", g.text(R.id.loadButton));
        assertEquals(Color.RED, g.pixel(5, 5));
        // After a load, Plane, Misc and Save are enabled, while Threshold and Binary ops wait for
        // later steps.
        assertTrue(g.enabled(R.id.colorPlane) && g.enabled(R.id.miscButton) && g.enabled(R.id.saveButton));
        assertFalse(g.enabled(R.id.threshButton) || g.enabled(R.id.binaryOpsButton));
        assertTrue(Long.parseLong(g.text(R.id.calcTime)) >= 0);
        FrameLayout frame = g.activity.findViewById(R.id.bitmapview);
        // The frame's first child is a BitmapView holding the very same bitmap object as analyzed.
        assertSame(g.activity.analyzed, ((BitmapView) frame.getChildAt(0)).b);

        g.tap(R.id.loadButton, R.id.load4);
        assertEquals("Processes:\nLoad 1/16\n10 x 5", g.processes());
        // Reloading replaces the frame's view instead of stacking a second one.
        assertEquals(1, frame.getChildCount());
    }

    @Test
    public void loadTurnsTheImageByItsMediaStoreOrientation() throws Exception {
        // A 4x3 image whose top-right pixel is green; each turn puts it at another corner.
        Bitmap b = Gallery.image(4, 3, Color.RED);
        b.setPixel(3, 0, Color.GREEN);
        // Each row gives the degrees and the expected x and y of the green pixel. At 90, the
        // top-right corner of the 4x3 image moves to (2, 3), the bottom-right corner of the 3x4
        // result; 180 moves it to the bottom-left and 270 to the top-left.
        int[][] turns = {{90, 2, 3}, {180, 0, 2}, {270, 0, 0}};
        for (int[] t : turns) {
            Gallery g = new Gallery();
            g.pick(g.add("turned.png", b, t[0]));
            g.tap(R.id.loadButton, R.id.load1);
            // Quarter turns swap width and height.
            boolean quarter = t[0] != 180;
            assertEquals(quarter ? 3 : 4, g.activity.analyzed.getWidth());
            assertEquals(quarter ? 4 : 3, g.activity.analyzed.getHeight());
            assertEquals("turn " + t[0], Color.GREEN, g.pixel(t[1], t[2]));
        }
    }

    @Test
    public void saveWritesAJpegNamedAfterThePickedFile() throws Exception {
        Gallery g = new Gallery();
        g.pick(g.add("IMG_1.png", Gallery.image(40, 20, Color.RED), 0));
        g.tap(R.id.loadButton, R.id.load1);
        g.activity.findViewById(R.id.saveButton).performClick();

        // The file goes into ImageProcessor under external storage, with the picked name's
        // extension replaced by _Processed.jpg.
        File saved = new File(Environment.getExternalStorageDirectory(), "ImageProcessor/IMG_1_Processed.jpg");
        assertEquals("Image saved to: " + saved.getPath(), ShadowToast.getTextOfLatestToast());
        byte[] jpeg = Files.readAllBytes(saved.toPath());
        // Every JPEG file starts with the bytes FF D8.
        assertArrayEquals(new byte[] {(byte) 0xff, (byte) 0xd8}, Arrays.copyOf(jpeg, 2));
        // The saved image keeps the loaded width of 40.
        assertEquals(40, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());

        // A name with no extension is kept whole; with no _data path, the Uri's last segment names it.
        g.pick(g.add("photo", Gallery.image(8, 8, Color.RED), 0));
        g.tap(R.id.loadButton, R.id.load1);
        g.activity.findViewById(R.id.saveButton).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("/ImageProcessor/photo_Processed.jpg"));
        // A second provider is registered under the same authority, so this pick resolves through
        // it. Its row's Uri ends in 1, which supplies the name.
        MediaStoreProvider noPaths = Robolectric.setupContentProvider(StoreWithoutPaths.class, MediaStore.AUTHORITY);
        g.pick(noPaths.addImage(new File(g.activity.getCacheDir(), "photo"), 0));
        g.tap(R.id.loadButton, R.id.load1);
        g.activity.findViewById(R.id.saveButton).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("/ImageProcessor/1_Processed.jpg"));
    }

    /** A media store whose rows have no _data path. */
    public static class StoreWithoutPaths extends MediaStoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the _data column reads as null; every other column passes through unchanged.
            return new CursorWrapper(super.query(uri, projection, selection, args, order)) {
                @Override
                public String getString(int column) {
                    return MediaStore.Images.Media.DATA.equals(getColumnName(column)) ? null : super.getString(column);
                }
            };
        }
    }

    @Test
    public void backUndoesTheLastStepByReplayingTheOthers() throws Exception {
        Gallery g = new Gallery();
        g.load(Gallery.square(60, 40, 20, 10, 20));
        g.tap(R.id.colorPlane, R.id.x);
        g.tap(R.id.miscButton, R.id.gaussianBlur);
        g.tap(R.id.miscButton, R.id.medianblur);
        // Back drops Median Blur and rebuilds the image by replaying Load, X and Gaussian Blur.
        g.activity.onBackPressed();

        assertEquals("Processes:\nLoad 1/1\n60 x 40\nX (XYZ)\nGaussian Blur", g.processes());
        // The Threshold button comes back on, as it does after a plane step.
        assertTrue(g.enabled(R.id.threshButton));
        assertFalse(g.activity.isFinishing());
        // The frame shows the replayed result alone, and draws.
        FrameLayout frame = g.activity.findViewById(R.id.bitmapview);
        assertEquals(1, frame.getChildCount());
        // Laying out and drawing the frame confirms that the replayed view draws without throwing.
        frame.layout(0, 0, 60, 40);
        frame.draw(new Canvas(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void backWithOneStepReturnsToStartAndASecondBackCloses() throws Exception {
        Gallery g = new Gallery();
        g.load(Gallery.image(8, 4, Color.RED));
        // With only Load recorded, Back empties the list, disables Load and Save and clears the
        // frame; only a second Back finishes the activity.
        g.activity.onBackPressed();
        assertEquals("Processes:", g.processes());
        assertFalse(g.enabled(R.id.loadButton) || g.enabled(R.id.saveButton));
        assertEquals(0, ((FrameLayout) g.activity.findViewById(R.id.bitmapview)).getChildCount());
        assertFalse(g.activity.isFinishing());

        g.activity.onBackPressed();
        assertTrue(g.activity.isFinishing());
    }

    @Test
    public void correctlyOrientedImageTurnsOnlyByAFoundOrientation() throws Exception {
        Gallery g = new Gallery();
        Bitmap b = Gallery.image(4, 2, Color.RED);
        // Orientation 90 swaps a 4x2 image into 2x4.
        Bitmap turned = ImageProcessorActivity.getCorrectlyOrientedImage(g.activity, g.add("a.png", b, 90), b);
        assertEquals(2, turned.getWidth());
        assertEquals(4, turned.getHeight());
        assertSame(b, ImageProcessorActivity.getCorrectlyOrientedImage(g.activity, g.add("b.png", b, 0), b));
        Uri unknown = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "99");
        // An id with no row reports -1, and the bitmap is then returned unturned.
        assertEquals(-1, ImageProcessorActivity.getOrientation(g.activity, unknown));
        assertSame(b, ImageProcessorActivity.getCorrectlyOrientedImage(g.activity, unknown, b));
    }

    @Test
    public void bitmapViewKeepsTheAspectRatio() {
        Gallery g = new Gallery();
        // Wide image on a square view: top half; tall image: left half. The canvas is taller
        // than the view, as the window's is when it draws in software.
        int[][] cases = {{400, 200, 390, 190, 200, 210}, {200, 400, 190, 390, 210, 200}};
        for (int[] c : cases) {
            View v = new BitmapView(g.activity, Gallery.image(c[0], c[1], Color.RED));
            v.layout(0, 0, 400, 400);
            // The canvas is 400x600, so the drawing must scale to the view's size rather than to
            // the canvas.
            Bitmap out = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(out));
            assertEquals(Color.RED, out.getPixel(c[2], c[3]));
            assertEquals(0, out.getPixel(c[4], c[5]));
        }
    }
}
