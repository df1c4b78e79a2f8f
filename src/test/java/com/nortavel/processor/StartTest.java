package com.nortavel.processor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void mainScreenOpensWithOnlySelectEnabled() {
        ImageProcessorActivity a = Robolectric.setupActivity(ImageProcessorActivity.class);
        assertTrue(((Button) a.findViewById(R.id.selectButton)).isEnabled());
        int[] others = {R.id.loadButton, R.id.colorPlane, R.id.threshButton, R.id.binaryOpsButton,
                R.id.miscButton, R.id.saveButton};
        for (int id : others) {
            assertFalse(((Button) a.findViewById(id)).isEnabled());
        }
    }
}
