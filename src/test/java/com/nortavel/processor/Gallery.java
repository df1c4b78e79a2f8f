/*
 * Each Gallery sets up its own media store provider and a started ImageProcessorActivity in its
 * field initializers. Images enter through add, are selected through pick, and are processed
 * through tap and press. Both of these idle the main looper, so queued work finishes before a test
 * asserts anything. The reading helpers look at the activity's analyzed bitmap and its views. An
 * image must be picked before the Load menu is tapped; load performs both steps.
 */
package com.nortavel.processor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import stubs.MediaStoreProvider;

/** Test helper: puts images in the media store stand-in and drives the activity as a user taps. */
class Gallery {
    /**
     * Field initializers run in order, so the provider is registered under MediaStore.AUTHORITY
     * before the activity starts and queries it.
     */
    final MediaStoreProvider store = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    final ImageProcessorActivity activity = Robolectric.setupActivity(ImageProcessorActivity.class);

    /** Writes the bitmap as a PNG file named name and adds it to the media store. */
    Uri add(String name, Bitmap b, int orientation) throws IOException {
        // The file goes into the app's cache directory; reusing a name overwrites it, as load does
        // each time with test.png.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so pixels read back after loading match the drawn colors exactly;
            // the quality argument has no effect for PNG.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return store.addImage(file, orientation);
    }

    /** Taps Select and answers the gallery's pick with uri (null: the user cancels). */
    Intent pick(Uri uri) {
        activity.findViewById(R.id.selectButton).performClick();
        // Takes the intent that the Select click started, so each pick call needs its own Select
        // tap to have one waiting.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (uri == null) {
            shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        } else {
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        }
        return pick;
    }

    /** Taps the popup button, then the menu item. */
    void tap(int buttonId, int itemId) {
        activity.findViewById(buttonId).performClick();
        // The popup that the click above just showed; the item is then run as if tapped.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The dialog that the last tap opened. */
    AlertDialog dialog() {
        // Returns the latest dialog even after it is dismissed, which lets a test check isShowing
        // afterward.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the dialog's button (Run or Cancel). */
    void press(int which) {
        // which is AlertDialog.BUTTON_POSITIVE (Run) or BUTTON_NEGATIVE (Cancel).
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks and loads b at 1/1. */
    void load(Bitmap b) throws IOException {
        pick(add("test.png", b, 0));
        tap(R.id.loadButton, R.id.load1);
    }

    static Bitmap image(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    /** Loads b, takes its Red plane and thresholds it above 100: red becomes white, the rest black. */
    void loadBinary(Bitmap b) throws IOException {
        load(b);
        tap(R.id.colorPlane, R.id.red);
        // Called directly rather than through the dialog. On the Red plane, red pixels are 255 and
        // blue pixels 0, so the band 100–255 keeps only red.
        activity.thresh(100, 255, true);
    }

    /** A blue image with a red square of side s at (x, y). */
    static Bitmap square(int w, int h, int x, int y, int s) {
        Bitmap b = image(w, h, Color.BLUE);
        new Canvas(b).drawRect(x, y, x + s, y + s, paint(Color.RED));
        return b;
    }

    static Paint paint(int color) {
        Paint p = new Paint();
        p.setColor(color);
        return p;
    }

    int pixel(int x, int y) {
        // Reads whatever bitmap the most recent step left in analyzed.
        return activity.analyzed.getPixel(x, y);
    }

    boolean enabled(int id) {
        return activity.findViewById(id).isEnabled();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    String processes() {
        return activity.processesText.getText().toString();
    }
}
