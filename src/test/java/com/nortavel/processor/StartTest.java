/*
 * Checks the main screen just after launch: only Select is enabled. With the Plane button showing
 * "Saturation", every button must lie on screen, keep its text on one line and overlap no other
 * button. The image frame must sit between the second and fifth buttons and take more than half
 * the window's height.
 */
package com.nortavel.processor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainScreenOpensWithOnlySelectEnabledAndEveryButtonInSight() {
        ImageProcessorActivity a = Robolectric.setupActivity(ImageProcessorActivity.class);
        assertTrue(((Button) a.findViewById(R.id.selectButton)).isEnabled());
        int[] others = {R.id.loadButton, R.id.colorPlane, R.id.threshButton, R.id.binaryOpsButton,
                R.id.miscButton, R.id.saveButton};
        for (int id : others) {
            assertFalse(((Button) a.findViewById(id)).isEnabled());
        }

        // The longest word that the Plane menu writes on its button.
        ((Button) a.findViewById(R.id.colorPlane)).setText("Saturation");
        // Lets the layout pass that follows setText run before positions are measured.
        shadowOf(Looper.getMainLooper()).idle();
        View window = a.getWindow().getDecorView();
        Rect screen = new Rect(0, 0, window.getWidth(), window.getHeight());
        List<Rect> seen = new ArrayList<>();
        for (int id : new int[] {R.id.selectButton, R.id.loadButton, R.id.colorPlane, R.id.threshButton,
                R.id.binaryOpsButton, R.id.miscButton, R.id.saveButton}) {
            Button b = a.findViewById(id);
            Rect r = place(b);
            assertTrue(b.getText() + " at " + r, !r.isEmpty() && screen.contains(r));
            assertEquals(b.getText() + " on one line", 1, b.getLineCount());
            for (Rect other : seen) {
                assertFalse(b.getText() + " overlaps", Rect.intersects(r, other));
            }
            seen.add(r);
        }
        Rect frame = place(a.findViewById(R.id.bitmapview));
        // seen follows the id list, so index 1 is the Load button and index 4 the Binary ops
        // button.
        assertTrue(frame.top >= seen.get(1).bottom && frame.bottom <= seen.get(4).top);
        assertTrue("frame " + frame, frame.height() > screen.height() / 2);
    }

    /**
     * Builds a view's rectangle in window coordinates from its location and its measured size.
     */
    private static Rect place(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        return new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
    }
}
