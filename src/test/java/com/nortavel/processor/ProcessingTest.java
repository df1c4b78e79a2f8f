/*
 * Drives each processing menu through Gallery on small drawn scenes and checks the resulting
 * pixels, the process list text and which buttons are enabled afterward. Most scenes are a red
 * square on blue; the Red plane followed by thresh turns them into a binary image in which red
 * becomes white. Dialog tests set the seek bars directly, check that the labels mirror them, then
 * press Run or Cancel. Loops reload at 1/1 before each step, so every step starts from the
 * original image rather than from the previous result.
 */
package com.nortavel.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProcessingTest {
    private static final int BLACK = Color.BLACK, WHITE = Color.WHITE, BLUE = Color.BLUE;

    /** A red 20x20 square at (20, 10) on a 60x40 blue image. */
    private static Bitmap scene() {
        return Gallery.square(60, 40, 20, 10, 20);
    }

    private static SeekBar seek(AlertDialog d, int id) {
        return d.findViewById(id);
    }

    private static String text(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static CheckBox box(AlertDialog d, int id) {
        return d.findViewById(id);
    }

    @Test
    public void eachPlaneGivesThatGreyPlane() throws Exception {
        // menu id, button text, list label, grey of blue, grey of red
        Object[][] planes = {
            {R.id.red, "Red", "Red (RGB)", 0, 255}, {R.id.green, "Green", "Green (RGB)", 0, 0},
            {R.id.blue, "Blue", "Blue (RGB)", 255, 0}, {R.id.hue, "Hue", "Hue (HSV)", 120, 0},
            {R.id.saturation, "Saturation", "Saturation (HSV)", 255, 255},
            {R.id.value, "Value", "Value (HSV)", 255, 255},
            {R.id.lightness, "Lightness", "Lightness (HSL)", 128, 128},
            {R.id.x, "X", "X (XYZ)", 46, 105}, {R.id.y, "Y", "Y (XYZ)", 18, 54},
            {R.id.z, "Z", "Z (XYZ)", 242, 5}, {R.id.yc, "Y", "Y (YCrCb)", 29, 76},
            {R.id.cr, "Cr", "Cr (YCrCb)", 107, 255}, {R.id.cb, "Cb", "Cb (YCrCb)", 255, 85}};
        Gallery g = new Gallery();
        g.load(scene());
        // Reloading re-enables the Plane button, which a chosen plane disables, and resets the
        // list to Load, size and this one plane.
        for (Object[] p : planes) {
            g.tap(R.id.loadButton, R.id.load1);
            g.tap(R.id.colorPlane, (Integer) p[0]);
            assertEquals(p[1], g.text(R.id.colorPlane));
            assertEquals("Processes:\nLoad 1/1\n60 x 40\n" + p[2], g.processes());
            // Each table value becomes a grey with all three channels equal; for Hue, blue pixels
            // give rgb(120, 120, 120).
            assertEquals(p[2] + " of blue", Color.rgb((Integer) p[3], (Integer) p[3], (Integer) p[3]), g.pixel(5, 5));
            assertEquals(p[2] + " of red", Color.rgb((Integer) p[4], (Integer) p[4], (Integer) p[4]), g.pixel(30, 20));
            assertTrue(g.enabled(R.id.threshButton));
            assertFalse(g.enabled(R.id.colorPlane));
        }
    }

    @Test
    public void thresholdDialogKeepsTheBandBetweenItsBars() throws Exception {
        Gallery g = new Gallery();
        g.load(scene());
        g.tap(R.id.colorPlane, R.id.hue); // blue 120, red 0
        g.tap(R.id.threshButton, R.id.threshold);
        AlertDialog d = g.dialog();
        // setProgress fires the dialog's listener, so the labels update without a touch.
        seek(d, R.id.lowSeekBar).setProgress(100);
        seek(d, R.id.highSeekBar).setProgress(200);
        assertEquals("100", text(d, R.id.lowThreshText));
        assertEquals("200", text(d, R.id.highThreshText));
        g.press(AlertDialog.BUTTON_POSITIVE);

        // Blue's hue of 120 falls inside 100–200 and turns white; red's hue of 0 falls outside and
        // turns black.
        assertEquals(WHITE, g.pixel(5, 5));
        assertEquals(BLACK, g.pixel(30, 20));
        assertTrue(g.processes().endsWith("\nHue (HSV)\nThreshold:\n100 < x < 200"));
        assertTrue(g.enabled(R.id.binaryOpsButton));
        assertFalse(g.enabled(R.id.threshButton));
    }

    @Test
    public void thresholdBoxesStayOppositeAndExclusiveInverts() throws Exception {
        Gallery g = new Gallery();
        g.load(scene());
        g.tap(R.id.colorPlane, R.id.hue);
        g.tap(R.id.threshButton, R.id.threshold);
        AlertDialog d = g.dialog();
        // Inclusive is checked at first, and clicking either box unchecks the other, so exactly
        // one stays on.
        assertTrue(box(d, R.id.inclusiveCheck).isChecked());
        box(d, R.id.exclusiveCheck).performClick();
        assertFalse(box(d, R.id.inclusiveCheck).isChecked());
        seek(d, R.id.lowSeekBar).setProgress(100);
        seek(d, R.id.highSeekBar).setProgress(200);
        g.press(AlertDialog.BUTTON_POSITIVE);
        // Exclusive inverts the band: 120 lies inside it and turns black, while 0 lies outside and
        // turns white.
        assertEquals(BLACK, g.pixel(5, 5));
        assertEquals(WHITE, g.pixel(30, 20));
        assertTrue(g.processes().endsWith("Threshold:\nx < 100, x > 200"));

        box(d, R.id.inclusiveCheck).performClick();
        assertFalse(box(d, R.id.exclusiveCheck).isChecked());
    }

    @Test
    public void thresholdCancelCallsNothing() throws Exception {
        Gallery g = new Gallery();
        g.load(scene());
        g.tap(R.id.colorPlane, R.id.red);
        // Keeps the current bitmap object so that assertSame can prove Cancel produced no new one.
        Bitmap before = g.activity.analyzed;
        g.tap(R.id.threshButton, R.id.threshold);
        g.press(AlertDialog.BUTTON_NEGATIVE);
        assertSame(before, g.activity.analyzed);
        assertTrue(g.processes().endsWith("Red (RGB)"));
        assertFalse(g.dialog().isShowing());
    }

    @Test
    public void thresholdBoundsAreClampedTo0To255() throws Exception {
        Gallery g = new Gallery();
        g.load(scene());
        g.tap(R.id.colorPlane, R.id.red);
        // -5 and 300 become 0 and 255. The square's 255 comes out white and the background's 0
        // comes out black.
        g.activity.thresh(-5, 300, true);
        assertTrue(g.processes().endsWith("Threshold:\n0 < x < 255"));
        assertEquals(WHITE, g.pixel(30, 20));
        assertEquals(BLACK, g.pixel(5, 5));
        // The last recorded step is the threshold, holding the clamped bounds.
        Process p = g.activity.ops.get(g.activity.ops.size() - 1);
        assertEquals(0, p.getLow());
        assertEquals(255, p.getHigh());
    }

    @Test
    public void cannyDialogFindsTheSquaresEdges() throws Exception {
        Gallery g = new Gallery();
        g.load(scene());
        g.tap(R.id.colorPlane, R.id.red);
        // Canny sits in the threshold menu; the Red plane gives the square at 255 against 0.
        g.tap(R.id.threshButton, R.id.canny);
        AlertDialog d = g.dialog();
        seek(d, R.id.lowSeek).setProgress(50);
        seek(d, R.id.highSeek).setProgress(150);
        assertEquals("50", text(d, R.id.lowCannyText));
        assertEquals("150", text(d, R.id.highCannyText));
        g.press(AlertDialog.BUTTON_POSITIVE);

        assertEquals("Canny", g.text(R.id.threshButton));
        assertTrue(g.processes().endsWith("\nCanny: 50, 150"));
        assertTrue(g.enabled(R.id.binaryOpsButton));
        int edges = 0;
        // Row 20 from x 15 to 44 crosses the square's left edge at 20 and its right edge at 39.
        // Exactly two white pixels means each edge is one pixel wide.
        for (int x = 15; x < 45; x++) {
            if (g.pixel(x, 20) == WHITE) edges++;
        }
        assertEquals(2, edges);
        assertEquals(BLACK, g.pixel(30, 20));
        assertEquals(BLACK, g.pixel(5, 5));
    }

    @Test
    public void morphologyAtEachSize() throws Exception {
        // A white 20x20 square at (20, 10) with a one-pixel hole at (30, 20), and a 2x2 speck at (4, 4).
        Bitmap b = scene();
        // The blue hole thresholds to black inside the white square.
        b.setPixel(30, 20, BLUE);
        // drawRect(4, 4, 6, 6) fills x and y 4–5, which makes a 2x2 speck.
        new Canvas(b).drawRect(4, 4, 6, 6, Gallery.paint(Color.RED));
        int[][] ops = {
            {R.id.erode3, R.id.erode5, R.id.erode7, R.id.erode9},
            {R.id.dilate3, R.id.dilate5, R.id.dilate7, R.id.dilate9},
            {R.id.open3, R.id.open5, R.id.open7, R.id.open9},
            {R.id.close3, R.id.close5, R.id.close7, R.id.close9}};
        String[] names = {"Erode", "Dilate", "Open", "Close"};
        Gallery g = new Gallery();
        for (int op = 0; op < 4; op++) {
            for (int k = 0; k < 4; k++) {
                // Kernel sizes 3, 5, 7 and 9 give radii r of 1, 2, 3 and 4.
                int size = 3 + 2 * k, r = size / 2;
                // The same activity is reused, and each pass reloads, so every operation starts
                // from the same binary image.
                g.loadBinary(b);
                g.tap(R.id.binaryOpsButton, ops[op][k]);
                String at = names[op] + " " + size;
                assertTrue(at, g.processes().endsWith("\n" + names[op] + " " + size + "x" + size));
                switch (op) {
                    case 0: // the left edge moves r pixels in
                        // Row 15 avoids the hole. For size 5 (r = 2), erosion leaves (21, 15)
                        // black and (22, 15) white.
                        assertEquals(at, BLACK, g.pixel(20 + r - 1, 15));
                        assertEquals(at, WHITE, g.pixel(20 + r, 15));
                        break;
                    case 1: // the left edge moves r pixels out and the hole closes
                        // For size 5, dilation makes (18, 15) white and leaves (17, 15) black.
                        assertEquals(at, WHITE, g.pixel(20 - r, 15));
                        assertEquals(at, BLACK, g.pixel(20 - r - 1, 15));
                        assertEquals(at, WHITE, g.pixel(30, 20));
                        break;
                    case 2: // the speck goes, the square's edge stays
                        // Every kernel is at least 3 wide, so the 2x2 speck does not survive the
                        // erosion half of open, and the dilation restores the square's edge at x =
                        // 20.
                        assertEquals(at, BLACK, g.pixel(4, 4));
                        assertEquals(at, WHITE, g.pixel(20, 20));
                        break;
                    default: // the hole closes, the square's edge stays
                        // Closing fills the one-pixel hole, while (19, 20), just left of the
                        // square, stays black.
                        assertEquals(at, WHITE, g.pixel(30, 20));
                        assertEquals(at, BLACK, g.pixel(19, 20));
                }
                // Binary operations leave their own button enabled, so they can be chained.
                assertTrue(g.enabled(R.id.binaryOpsButton));
            }
        }
    }

    @Test
    public void findContoursOutlinesTheSquare() throws Exception {
        Gallery g = new Gallery();
        g.loadBinary(scene());
        g.tap(R.id.binaryOpsButton, R.id.findcontours);
        assertTrue(g.processes().endsWith("\nFind Contours"));
        // The contour is drawn in blue on the square's border pixel, while the interior stays
        // white.
        assertEquals(BLUE, g.pixel(20, 20));
        assertEquals(WHITE, g.pixel(30, 20));
        assertEquals(BLACK, g.pixel(5, 5));
    }

    @Test
    public void houghLinesDrawsEverySegment() throws Exception {
        Bitmap b = Gallery.image(200, 200, BLUE);
        Canvas c = new Canvas(b);
        Paint red = Gallery.paint(Color.RED);
        // A horizontal one-pixel line at y = 50 spanning x 10–189, and a vertical one at x = 150
        // spanning y 10–189.
        c.drawRect(10, 50, 190, 51, red);
        c.drawRect(150, 10, 151, 190, red);
        Gallery g = new Gallery();
        g.loadBinary(b);
        g.tap(R.id.binaryOpsButton, R.id.houghlines);
        assertTrue(g.processes().endsWith("\nHough Lines"));
        // Both detected segments are drawn in blue over the lines; (100, 120) lies on neither and
        // stays black.
        assertEquals(BLUE, g.pixel(100, 50));
        assertEquals(BLUE, g.pixel(150, 120));
        assertEquals(BLACK, g.pixel(100, 120));
    }

    @Test
    public void fillHolesFillsARing() throws Exception {
        Bitmap b = Gallery.image(60, 60, BLUE);
        Paint ring = Gallery.paint(Color.RED);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(6);
        // A 6-wide stroke around radius 15 leaves a blue center that thresholds to black, as
        // asserted just below.
        new Canvas(b).drawCircle(30, 30, 15, ring);
        Gallery g = new Gallery();
        g.loadBinary(b);
        assertEquals(BLACK, g.pixel(30, 30));
        g.tap(R.id.binaryOpsButton, R.id.fillHoles);
        assertTrue(g.processes().endsWith("\nFill Holes"));
        assertEquals(WHITE, g.pixel(30, 30));
        // Only enclosed holes are filled; the corner outside the ring stays black.
        assertEquals(BLACK, g.pixel(2, 2));
    }

    /** A 20x20 blob at (30, 10) and a 4x4 blob at (5, 5) on a 60x40 image, thresholded. */
    private static Gallery blobs() throws Exception {
        // The large blob covers 20x20 = 400 pixels; drawRect(5, 5, 9, 9) makes a 4x4 = 16-pixel
        // blob.
        Bitmap b = Gallery.square(60, 40, 30, 10, 20);
        new Canvas(b).drawRect(5, 5, 9, 9, Gallery.paint(Color.RED));
        Gallery g = new Gallery();
        g.loadBinary(b);
        g.tap(R.id.binaryOpsButton, R.id.filterBlobs);
        return g;
    }

    @Test
    public void filterBlobsRemovesBlobsBelowTheSize() throws Exception {
        Gallery g = blobs();
        AlertDialog d = g.dialog();
        SeekBar size = seek(d, R.id.sizeSeekBar);
        assertEquals(600, size.getMax());
        size.setProgress(100);
        assertEquals("100", text(d, R.id.sizeText));
        assertEquals("1 / 24", text(d, R.id.percentageText));
        g.press(AlertDialog.BUTTON_POSITIVE);

        // With the small box and size 100, the 16-pixel blob is removed and the 400-pixel one is
        // kept.
        assertEquals(BLACK, g.pixel(6, 6));
        assertEquals(WHITE, g.pixel(40, 20));
        assertTrue(g.processes().endsWith("\nFilter: x < 100"));
        // After Run, the frame holds a single child view.
        assertEquals(1, ((FrameLayout) g.activity.findViewById(R.id.bitmapview)).getChildCount());
    }

    @Test
    public void filterBlobsLargeBoxRemovesBlobsAboveTheSize() throws Exception {
        Gallery g = blobs();
        AlertDialog d = g.dialog();
        assertTrue(box(d, R.id.smallCheck).isChecked());
        // The large box inverts the filter: the 400-pixel blob exceeds 100 and goes, while the
        // 16-pixel one stays.
        box(d, R.id.largeCheck).performClick();
        assertFalse(box(d, R.id.smallCheck).isChecked());
        seek(d, R.id.sizeSeekBar).setProgress(100);
        g.press(AlertDialog.BUTTON_POSITIVE);

        assertEquals(WHITE, g.pixel(6, 6));
        assertEquals(BLACK, g.pixel(40, 20));
        assertTrue(g.processes().endsWith("\nFilter: x > 100"));
    }

    @Test
    public void miscSteps() throws Exception {
        // The square's left edge is at x = 20; (30, 20) is inside it, (5, 5) in the background.
        Bitmap b = scene();
        b.setPixel(50, 30, Color.RED); // a lone speck in the background
        Gallery g = new Gallery();
        g.load(b);
        Object[][] steps = {
            {R.id.gaussianBlur, "Gaussian Blur"}, {R.id.laplacian, "Laplacian"},
            {R.id.sobel1, "1st Sobel"}, {R.id.sobel2, "2nd Sobel"}, {R.id.boxfilter, "Box Filter"},
            {R.id.gfft, "GFFT Corners"}, {R.id.medianblur, "Median Blur"}};
        for (Object[] s : steps) {
            // Each step runs on the freshly loaded RGB image, so the list ends with the size line
            // followed by the step's name.
            g.tap(R.id.loadButton, R.id.load1);
            g.tap(R.id.miscButton, (Integer) s[0]);
            assertTrue(s[1].toString(), g.processes().endsWith("\n60 x 40\n" + s[1]));
            // (20, 20) lies on the square's left edge, and (30, 20) lies in its flat interior.
            int edge = g.pixel(20, 20), inside = g.pixel(30, 20);
            switch ((Integer) s[0]) {
                case R.id.gaussianBlur:
                case R.id.boxfilter: // the edge mixes red and blue, flat areas stay
                    assertTrue(s[1].toString(), Color.red(edge) > 0 && Color.blue(edge) > 0);
                    assertEquals(Color.RED, inside);
                    break;
                // There is no break here, so Laplacian also runs the Sobel checks below, which
                // require flat areas to be black.
                case R.id.laplacian: // the edge has one
                    assertNotEquals(BLACK, edge);
                case R.id.sobel1:
                case R.id.sobel2: // flat areas have no derivative
                    assertEquals(s[1].toString(), BLACK, inside);
                    assertEquals(s[1].toString(), BLACK, g.pixel(5, 5));
                    break;
                // (20, 35) lies below the square, in the background.
                case R.id.gfft: // corners get red circles of radius 25, on the background too
                    assertEquals(Color.RED, g.pixel(20, 35));
                    break;
                // The median replaces the lone red pixel with the surrounding blue, while the
                // square's edge pixel stays red.
                default: // the median removes the speck and keeps the edge
                    assertEquals(BLUE, g.pixel(50, 30));
                    assertEquals(Color.RED, edge);
            }
            // Misc steps leave the Plane button enabled, so a plane can still follow.
            assertTrue(g.enabled(R.id.colorPlane));
        }
    }
}
