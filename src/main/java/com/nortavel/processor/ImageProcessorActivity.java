/*
 * Loads an image picked from the gallery at one of four sample sizes, passes it through a chain of
 * Processor operations chosen from popup menus and dialogs, and saves the result as a JPEG. The
 * working bitmap lives in analyzed, and each operation replaces it, appends a line to
 * processesText and records a Process in ops, so the text and the list describe the same chain.
 * The mode field tracks the stage the image has reached, and setMode turns the menu buttons on or
 * off to match it. Each image swap is bracketed by removePic, which starts a timer and drops the
 * old BitmapView, and setPic, which adds a new view and shows the elapsed milliseconds. One back
 * press drops the newest recorded step and replays the rest from a fresh decode, while two presses
 * within a second close the activity.
 */
package com.nortavel.processor;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/*
This is an Android application for analyzing images and adjusting the parameters of the OpenCV 
library. 

View and resource processing is done in this class, as well as most of the parameter processing. 
*/

public class ImageProcessorActivity extends Activity implements PopupMenu.OnMenuItemClickListener {
    private static final String TAG = "ImageProcessor";
    /**
     * Request code passed to startActivityForResult by the Select button; onActivityResult acts
     * only on results that carry this code.
     */
    private static final int SELECT_PHOTO = 100;
    /**
     * Stage values 0 through 4 held in mode, each matched by one case of setMode. Handlers set the
     * stage after they change the image: grayscale follows a plane extraction, and binary follows
     * thresh, canny, filter and every item of the binary menu.
     */
    private static final int start = 0, select = 1, load = 2, grayscale = 3, binary = 4;
    boolean loaded = false;
    /**
     * Working image that every operation reads and replaces. The save button compresses it, and
     * the load and replay paths recycle it before decoding a new one, so it must be non-null
     * before those run.
     */
    Bitmap analyzed;
    Bitmap rotated;
    /**
     * selectedImage is the Uri in use and selectedImage2 the Uri picked in the gallery; the reload
     * paths copy the second into the first before opening a new stream.
     */
    Uri selectedImage, selectedImage2;
    /**
     * Stream opened when a photo is picked. The first load after picking decodes from it directly,
     * and later loads open a fresh one because a decode consumes it.
     */
    InputStream imageStream;
    /**
     * Current stage, one of the constants above; setMode reads it on the UI thread to choose which
     * buttons are enabled.
     */
    private int mode;
    /**
     * View currently shown in the bitmapview frame; removePic and the load and back handlers
     * remove it by this reference before a new one is created.
     */
    BitmapView bView;
    Context c;
    /**
     * Last dialog shown from a menu, kept so the filter dialog can be given the image size before
     * it is shown.
     */
    DialogFragment newFragment;
    Button selectButton, loadButton, colorPlane, thresholdButton, binaryOpsButton, miscButton, saveButton;
    EditText picPath;
    private Toast toast;
    /**
     * startTime is set in removePic or at the start of a load, endTime in setPic or at the end of
     * a load; their difference in milliseconds is written to the calcTime text.
     */
    long startTime, endTime;
    TextView processesText;

    // Stores the instructions for processing an image
    ArrayList<Process> ops = new ArrayList<Process>();

    /**
     * Base name of the picked image, without directory or extension, set by each load and used to
     * build the save path.
     */
    String fileName = "";
    /**
     * Time in milliseconds of the last back press that did not exit; a second press within 1000 ms
     * of it closes the activity.
     */
    private long lastBackPressTime = 0;

    /**
     * Builds the view, wires the Select and Save buttons and starts in the start stage. Handles to
     * the other buttons are kept so setMode and the menu handlers can enable them and change their
     * text.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        // c holds this activity so the anonymous listeners and Runnables below can pass it
        // wherever a Context is needed.
        c = this;
        mode = start;
        selectButton = (Button) findViewById(R.id.selectButton);
        selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Select picture from gallery
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, SELECT_PHOTO);
            }
        });
        processesText = (TextView) findViewById(R.id.processText);
        loadButton = (Button) findViewById(R.id.loadButton);
        colorPlane = (Button) findViewById(R.id.colorPlane);
        // Plane, Threshold and Binary are disabled here and again by setMode below, which also
        // disables Load, Misc and Save in the start stage. setMode never changes the Select
        // button, so it stays usable in every stage.
        colorPlane.setEnabled(false);
        thresholdButton = (Button) findViewById(R.id.threshButton);
        thresholdButton.setEnabled(false);
        binaryOpsButton = (Button) findViewById(R.id.binaryOpsButton);
        binaryOpsButton.setEnabled(false);
        miscButton = (Button) findViewById(R.id.miscButton);
        saveButton = (Button) findViewById(R.id.saveButton);
        // Save writes the current working image, whatever step the chain has reached, not the
        // image as loaded.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Creates a folder if it doesn't exist already and saves the image to that folder
                File folder = new File(Environment.getExternalStorageDirectory(), "ImageProcessor");
                // If mkdir fails, the write below still runs. FileOutputStream then throws a
                // FileNotFoundException, which the catch logs and shows.
                if(!folder.exists()) {
                    if(!folder.mkdir()) {
                        Toast toast = Toast.makeText(c, "Error creating save directory", 1000);
                        toast.show();
                    }
                }
                try {
                    // The file lands in the ImageProcessor folder under external storage as the
                    // base name plus _Processed.jpg, so IMG_1 becomes IMG_1_Processed.jpg; a
                    // FileOutputStream opened this way replaces an existing file of that name.
                    FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory() + "/ImageProcessor/" + fileName + "_Processed.jpg");
                    // Quality 100 is the top of the 0 to 100 range that compress takes, so JPEG
                    // loss is as small as that format allows.
                    analyzed.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();
                    toast = Toast.makeText(c, "Image saved to: " + Environment.getExternalStorageDirectory() + "/ImageProcessor/" + fileName + "_Processed.jpg", 2000);
                    toast.show();
                } catch(IOException e) {
                    e.printStackTrace();
                    toast = Toast.makeText(c, "Error saving image", 1000);
                    toast.show();
                }
            }
        });

        // Applies the start stage, which leaves only Select usable until an image is picked.
        setMode();
    }

    // If the user has picked a photo and the activity is returned to, this section gets the image information
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        // Only the gallery request is handled; a cancelled pick, or any result other than
        // RESULT_OK, leaves the Uri, the stream and the stage as they were.
        switch(requestCode) {
            case SELECT_PHOTO:
                if(resultCode == RESULT_OK){
                    // Both Uri fields take the picked value; selectedImage2 is the copy that later
                    // reloads restore from.
                    selectedImage = imageReturnedIntent.getData();
                    selectedImage2 = selectedImage;
                    try {
                        // The stream is opened now and kept for the first load, and switching to
                        // the select stage enables Load. If opening fails the exception is only
                        // printed and the stage stays unchanged, so from start Load remains
                        // disabled.
                        imageStream = getContentResolver().openInputStream(selectedImage);
                        mode = select;
                        setMode();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
        }
    }

    // Sets the bitmap that is displayed in the view
    private void setPic(final Bitmap b) {
        // Posts the swap to the UI thread; called from the UI thread, as the menu handlers here
        // are, it runs at once. Each call wraps b in a new BitmapView and adds it to the frame
        // without removing anything, so callers run removePic first to keep one view in the frame.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bView = new BitmapView(c, b);
                ((FrameLayout) findViewById(R.id.bitmapview)).addView(bView);
                // Elapsed time since the startTime that removePic recorded: a start of 1250 and an
                // end of 1630 shows 380.
                endTime = System.currentTimeMillis();
                ((TextView) findViewById(R.id.calcTime)).setText("" + (endTime - startTime));
            }
        });
    }

    // Removes the picture view while the image is processed
    private void removePic() {
        // Removes the shown view and starts the timer that setPic reads. Handlers call it before a
        // Processor step so the old image is off screen while the new one is computed and the
        // timing covers that work.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starts timer to determine how long processes take
                startTime = System.currentTimeMillis();
                ((FrameLayout) findViewById(R.id.bitmapview)).removeView(bView);
            }
        });
    }

    // These are the pop up menus that list the image processes. Some call the thresholding dialog and others call parameter views.
    public void showPopup(View v) {
        // One PopupMenu is built per click, and the clicked view's id picks both its menu resource
        // and its click handler; an id matching no branch gets no menu inflated before show.
        PopupMenu popup = new PopupMenu(this, v);
        // The Plane menu routes to this activity's own onMenuItemClick; every other menu gets its
        // own anonymous listener.
        if (v.getId() == R.id.colorPlane) {
            popup.setOnMenuItemClickListener(this);
            popup.inflate(R.menu.colorplanes);
        } else if (v.getId() == R.id.loadButton) {
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Load times itself here instead of through removePic, because it removes and
                    // adds the view directly.
                    startTime = System.currentTimeMillis();
                    // Bitmap options object is used to set the configuration and sample scaling value when loading an image
                    BitmapFactory.Options o1 = new BitmapFactory.Options();
                    o1.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    String s = "";
                    // inSampleSize divides each side, so the label gives the fraction of pixels
                    // kept: 2 keeps 1/4 and 4 keeps 1/16, and a 4000 x 3000 photo at 4 decodes to
                    // 1000 x 750. An unmatched id leaves o1 with its default sample size, s empty
                    // and ops untouched.
                    switch(item.getItemId()) {
                        case R.id.load1:
                            o1.inSampleSize = 1;
                            loadButton.setText("1/1");
                            s = "Processes:\nLoad 1/1";
                            // Loading starts a new chain: ops is cleared and the load entry
                            // becomes its first element, which the back handler relies on to
                            // decode the image afresh when it replays.
                            ops.clear();
                            ops.add(new Process(R.id.load1));
                            break;
                        case R.id.load2:
                            o1.inSampleSize = 2;
                            loadButton.setText("1/4");
                            s = "Processes:\nLoad 1/4";
                            ops.clear();
                            ops.add(new Process(R.id.load2));
                            break;
                        case R.id.load4:
                            o1.inSampleSize = 4;
                            loadButton.setText("1/16");
                            s = "Processes:\nLoad 1/16";
                            ops.clear();
                            ops.add(new Process(R.id.load4));
                            break;
                        case R.id.load8:
                            o1.inSampleSize = 8;
                            loadButton.setText("1/64");
                            s = "Processes:\nLoad 1/64";
                            ops.clear();
                            ops.add(new Process(R.id.load8));
                            break;
                    }
                    // Recycles the previous image before loading it from the file
                    if(analyzed != null) {
                        analyzed.recycle();
                    }
                    ((FrameLayout) findViewById(R.id.bitmapview)).removeView(bView);

                    // Right after a pick the stream from onActivityResult is still unread and is
                    // decoded as is; in any other stage it has been consumed and is reopened in
                    // the else branch.
                    if(mode == select) {
                        // A nonzero orientation from the media store sends the decoded bitmap
                        // through Processor.rotate with the orientation queried again; 0 keeps it
                        // as decoded.
                        int or = getOrientation(c, selectedImage);
                        if(or != 0) {
                            analyzed = BitmapFactory.decodeStream(imageStream, null, o1);
                            analyzed = Processor.rotate(analyzed, getOrientation(c, selectedImage));
                            bView = new BitmapView(c, analyzed);
                        }
                        else {
                            analyzed = BitmapFactory.decodeStream(imageStream, null, o1);
                            bView = new BitmapView(c, analyzed);
                        }

                    } else {
                        // selectedImage is restored from the picked Uri before the stream is
                        // reopened on it.
                        selectedImage = selectedImage2;
                        try {
                            imageStream = getContentResolver().openInputStream(selectedImage);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            // The picked image is gone, so the app returns to start, where only
                            // Select works.
                            Toast.makeText(c, "Error loading image", 1000).show();
                            mode = start;
                            setMode();
                            return true;
                        }
                        analyzed.recycle();
                        analyzed = BitmapFactory.decodeStream(imageStream, null, o1);

                        // Same orientation step as the select branch, applied after the fresh
                        // decode.
                        int or = getOrientation(c, selectedImage);
                        if(or != 0) {
                            analyzed = Processor.rotate(analyzed, getOrientation(c, selectedImage));
                            bView = new BitmapView(c, analyzed);
                        }
                        else {
                            bView = new BitmapView(c, analyzed);
                        }
                    }
                    // fileName follows the Uri just loaded, so a later save names the file after
                    // this image.
                    fileName = getFileNameFromURI(selectedImage);
                    // The step text restarts with the load line and the decoded size, e.g.
                    // Processes:, Load 1/4 and 1000 x 750 on three lines; later steps append to
                    // this text.
                    processesText.setText(s + "\n" + analyzed.getWidth() + " x " + analyzed.getHeight());
                    ((FrameLayout) findViewById(R.id.bitmapview)).addView(bView);

                    colorPlane.setEnabled(true);

                    // Load timing runs from the click through decode, rotation and view creation.
                    endTime = System.currentTimeMillis();
                    ((TextView) findViewById(R.id.calcTime)).setText("" + (endTime - startTime));
                    // The load stage enables Plane, Misc and Save, turns Threshold and Binary off
                    // and resets their labels.
                    mode = load;
                    setMode();
                    return true;
                }
            });
            popup.inflate(R.menu.load_res);
        } else if(v.getId() == R.id.binaryOpsButton) {
            // Binary menu: morphology with square kernels of side 3, 5, 7 or 9, contour and line
            // detection, hole filling and blob filtering, each applied to the working image and
            // logged.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int t = item.getItemId();
                    // Blob filtering only opens a dialog here, so the view is left in place;
                    // filter() removes it itself when it is called.
                    if(t != R.id.filterBlobs) {
                        removePic();
                    }
                    // mode becomes binary for each item, the dialog one included, before any step
                    // runs.
                    mode = binary;
                    switch (t) {
                        case R.id.erode3:
                            // The kernel side is the third argument, and the same pattern with
                            // Dilate, Open and Close follows for 5, 7 and 9. Each case reads the
                            // current step text, adds one line and records a Process holding only
                            // the menu id, as these steps take no other parameters.
                            analyzed = Processor.morphEx(analyzed, Processor.Erode, 3);
                            String s = (String) processesText.getText();
                            s += "\nErode 3x3";
                            processesText.setText(s);
                            ops.add(new Process(R.id.erode3));
                            break;
                        case R.id.erode5:
                            analyzed = Processor.morphEx(analyzed, Processor.Erode, 5);
                            s = (String) processesText.getText();
                            s += "\nErode 5x5";
                            processesText.setText(s);
                            ops.add(new Process(R.id.erode5));
                            break;
                        case R.id.erode7:
                            analyzed = Processor.morphEx(analyzed, Processor.Erode, 7);
                            s = (String) processesText.getText();
                            s += "\nErode 7x7";
                            processesText.setText(s);
                            ops.add(new Process(R.id.erode7));
                            break;
                        case R.id.erode9:
                            analyzed = Processor.morphEx(analyzed, Processor.Erode, 9);
                            s = (String) processesText.getText();
                            s += "\nErode 9x9";
                            processesText.setText(s);
                            ops.add(new Process(R.id.erode9));
                            break;
                        case R.id.dilate3:
                            analyzed = Processor.morphEx(analyzed, Processor.Dilate, 3);
                            s = (String) processesText.getText();
                            s += "\nDilate 3x3";
                            processesText.setText(s);
                            ops.add(new Process(R.id.dilate3));
                            break;
                        case R.id.dilate5:
                            analyzed = Processor.morphEx(analyzed, Processor.Dilate, 5);
                            s = (String) processesText.getText();
                            s += "\nDilate 5x5";
                            processesText.setText(s);
                            ops.add(new Process(R.id.dilate5));
                            break;
                        case R.id.dilate7:
                            analyzed = Processor.morphEx(analyzed, Processor.Dilate, 7);
                            s = (String) processesText.getText();
                            s += "\nDilate 7x7";
                            processesText.setText(s);
                            ops.add(new Process(R.id.dilate7));
                            break;
                        case R.id.dilate9:
                            analyzed = Processor.morphEx(analyzed, Processor.Dilate, 9);
                            s = (String) processesText.getText();
                            s += "\nDilate 9x9";
                            processesText.setText(s);
                            ops.add(new Process(R.id.dilate9));
                            break;
                        case R.id.open3:
                            analyzed = Processor.morphEx(analyzed, Processor.Open, 3);
                            s = (String) processesText.getText();
                            s += "\nOpen 3x3";
                            processesText.setText(s);
                            ops.add(new Process(R.id.open3));
                            break;
                        case R.id.open5:
                            analyzed = Processor.morphEx(analyzed, Processor.Open, 5);
                            s = (String) processesText.getText();
                            s += "\nOpen 5x5";
                            processesText.setText(s);
                            ops.add(new Process(R.id.open5));
                            break;
                        case R.id.open7:
                            analyzed = Processor.morphEx(analyzed, Processor.Open, 7);
                            s = (String) processesText.getText();
                            s += "\nOpen 7x7";
                            processesText.setText(s);
                            ops.add(new Process(R.id.open7));
                            break;
                        case R.id.open9:
                            analyzed = Processor.morphEx(analyzed, Processor.Open, 9);
                            s = (String) processesText.getText();
                            s += "\nOpen 9x9";
                            processesText.setText(s);
                            ops.add(new Process(R.id.open9));
                            break;
                        case R.id.close3:
                            analyzed = Processor.morphEx(analyzed, Processor.Close, 3);
                            s = (String) processesText.getText();
                            s += "\nClose 3x3";
                            processesText.setText(s);
                            ops.add(new Process(R.id.close3));
                            break;
                        case R.id.close5:
                            analyzed = Processor.morphEx(analyzed, Processor.Close, 5);
                            s = (String) processesText.getText();
                            s += "\nClose 5x5";
                            processesText.setText(s);
                            ops.add(new Process(R.id.close5));
                            break;
                        case R.id.close7:
                            analyzed = Processor.morphEx(analyzed, Processor.Close, 7);
                            s = (String) processesText.getText();
                            s += "\nClose 7x7";
                            processesText.setText(s);
                            ops.add(new Process(R.id.close7));
                            break;
                        case R.id.close9:
                            analyzed = Processor.morphEx(analyzed, Processor.Close, 9);
                            s = (String) processesText.getText();
                            s += "\nClose 9x9";
                            processesText.setText(s);
                            ops.add(new Process(R.id.close9));
                            break;
                        case R.id.findcontours:
                            // Contour and Hough line detection go through Processor.detect; the
                            // mode assignment repeats the binary value set above.
                            analyzed = Processor.detect(analyzed, Processor.FindContours);
                            s = (String) processesText.getText();
                            s += "\nFind Contours";
                            processesText.setText(s);
                            ops.add(new Process(R.id.findcontours));
                            mode = binary;
                            break;
                        case R.id.houghlines:
                            analyzed = Processor.detect(analyzed, Processor.HoughLines);
                            s = (String) processesText.getText();
                            s += "\nHough Lines";
                            processesText.setText(s);
                            ops.add(new Process(R.id.houghlines));
                            mode = binary;
                            break;
                        case R.id.filterBlobs:
                            // The dialog gets the image width and height before it is shown, and
                            // nothing is logged or recorded here; filter() does both when it is
                            // called.
                            newFragment = new FilterDialogFragment();
                            ((FilterDialogFragment) newFragment).setWidth(analyzed.getWidth());
                            ((FilterDialogFragment) newFragment).setHeight(analyzed.getHeight());
                            newFragment.show(getFragmentManager(), "filter");
                            break;
                        case R.id.fillHoles:
                            // Hole filling takes no parameters and records only its id.
                            analyzed = Processor.fill(analyzed);
                            s = (String) processesText.getText();
                            s += "\nFill Holes";
                            processesText.setText(s);
                            ops.add(new Process(R.id.fillHoles));
                            break;
                    }
                    // setPic is skipped for the dialog item, matching the skipped removePic above,
                    // so the frame keeps a single view.
                    if(t != R.id.filterBlobs) {
                        setPic(analyzed);
                    }
                    // Applies the binary stage, which enables Binary and turns Plane and Threshold
                    // off.
                    setMode();
                    return true;
                }
            });
            popup.inflate(R.menu.binaryops);
        } else if(v.getId() == R.id.miscButton) {
            // Misc menu: filters and corner detection through Processor.misc. These steps do not
            // touch mode, so the enabled buttons stay as they were.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    removePic();
                    switch(item.getItemId()) {
                        case R.id.gaussianBlur:
                            analyzed = Processor.misc(analyzed, Processor.Gaussian);
                            String s = (String) processesText.getText();
                            s += "\nGaussian Blur";
                            processesText.setText(s);
                            ops.add(new Process(R.id.gaussianBlur));
                            break;
                        case R.id.laplacian:
                            analyzed = Processor.misc(analyzed, Processor.Laplacian);
                            s = (String) processesText.getText();
                            s += "\nLaplacian";
                            processesText.setText(s);
                            ops.add(new Process(R.id.laplacian));
                            break;
                        case R.id.sobel1:
                            analyzed = Processor.misc(analyzed, Processor.Sobel1);
                            s = (String) processesText.getText();
                            s += "\n1st Sobel";
                            processesText.setText(s);
                            ops.add(new Process(R.id.sobel1));
                            break;
                        case R.id.sobel2:
                            analyzed = Processor.misc(analyzed, Processor.Sobel2);
                            s = (String) processesText.getText();
                            s += "\n2nd Sobel";
                            processesText.setText(s);
                            ops.add(new Process(R.id.sobel2));
                            break;
                        case R.id.boxfilter:
                            analyzed = Processor.misc(analyzed, Processor.BoxFilter);
                            s = (String) processesText.getText();
                            s += "\nBox Filter";
                            processesText.setText(s);
                            ops.add(new Process(R.id.boxfilter));
                            break;
                        case R.id.gfft:
                            analyzed = Processor.misc(analyzed, Processor.GoodFeaturesToTrack);
                            s = (String) processesText.getText();
                            s += "\nGFFT Corners";
                            processesText.setText(s);
                            ops.add(new Process(R.id.gfft));
                            break;
                        case R.id.medianblur:
                            analyzed = Processor.misc(analyzed, Processor.MedianBlur);
                            s = (String) processesText.getText();
                            s += "\nMedian Blur";
                            processesText.setText(s);
                            ops.add(new Process(R.id.medianblur));
                            break;
                    }
                    // Shows the result for every item; an unmatched id shows the unchanged image
                    // again.
                    setPic(analyzed);
                    return true;
                }
            });
            popup.inflate(R.menu.misc_processing);
        } else if(v.getId() == R.id.threshButton) {
            // Threshold menu: both items open a parameter dialog, and the image work happens later
            // in thresh or canny.
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // The view is removed as the dialog opens and stays off until a later setPic,
                    // such as the ones thresh and canny call.
                    removePic();
                    switch (item.getItemId()) {
                        case R.id.threshold:
                            // newFragment keeps the dialog; the tags threshold and canny name it
                            // in the fragment manager.
                            newFragment = new ThresholdDialogFragment();
                            newFragment.show(getFragmentManager(), "threshold");
                            break;
                        case R.id.canny:
                            newFragment = new CannyDialogFragment();
                            newFragment.show(getFragmentManager(), "canny");
                            break;
                    }
                    return true;
                }
            });
            popup.inflate(R.menu.thresholdops);
        }
        popup.show();
    }

    /**
     * Plane menu handler: takes one channel of the working image in the chosen color space as a
     * grayscale image, shows it, logs it and enables thresholding.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Extracts a single color plane as a grayscale image and enables thresholding.
        // Removes the picture view that is being replaced with the new view when it's done processing.
        thresholdButton.setEnabled(true);
        // Removed before extraction so the timer covers only the Processor call and the view swap.
        removePic();
        switch (item.getItemId()) {
            // The first index selects the color space, the second the plane
            // RGB Planes
            case R.id.red:
                // A color space constant and a channel index of 0, 1 or 2 go to Processor.extract;
                // Red, Green and Blue use 0, 1 and 2 of RGB. The cases differ only in these two
                // values and their labels, and some call setPic before updating the text, which
                // does not change the result.
                analyzed = Processor.extract(analyzed, Processor.RGB, 0);
                colorPlane.setText("Red");
                String s = (String) processesText.getText();
                s += "\nRed (RGB)";
                processesText.setText(s);
                setPic(analyzed);
                ops.add(new Process(R.id.red));
                break;
            case R.id.green:
                analyzed = Processor.extract(analyzed, Processor.RGB, 1);
                colorPlane.setText("Green");
                s = (String) processesText.getText();
                s += "\nGreen (RGB)";
                processesText.setText(s);
                setPic(analyzed);
                ops.add(new Process(R.id.green));
                break;
            case R.id.blue:
                analyzed = Processor.extract(analyzed, Processor.RGB, 2);
                colorPlane.setText("Blue");
                s = (String) processesText.getText();
                s += "\nBlue (RGB)";
                processesText.setText(s);
                setPic(analyzed);
                ops.add(new Process(R.id.blue));
                break;
            // HSV/HSL Planes
            case R.id.hue:
                analyzed = Processor.extract(analyzed, Processor.HSV, 0);
                colorPlane.setText("Hue");
                s = (String) processesText.getText();
                s += "\nHue (HSV)";
                processesText.setText(s);
                setPic(analyzed);
                ops.add(new Process(R.id.hue));
                break;
            case R.id.saturation:
                analyzed = Processor.extract(analyzed, Processor.HSV, 1);
                colorPlane.setText("Saturation");
                s = (String) processesText.getText();
                s += "\nSaturation (HSV)";
                processesText.setText(s);
                setPic(analyzed);
                ops.add(new Process(R.id.saturation));
                break;
            case R.id.value:
                analyzed = Processor.extract(analyzed, Processor.HSV, 2);
                colorPlane.setText("Value");
                s = (String) processesText.getText();
                s += "\nValue (HSV)";
                processesText.setText(s);
                setPic(analyzed);
                ops.add(new Process(R.id.value));
                break;
            case R.id.lightness:
                // Lightness uses index 2 of HSL, the same position Value has in HSV.
                analyzed = Processor.extract(analyzed, Processor.HSL, 2);
                colorPlane.setText("Lightness");
                s = (String) processesText.getText();
                s += "\nLightness (HSL)";
                processesText.setText(s);
                setPic(analyzed);
                ops.add(new Process(R.id.lightness));
                break;
            // XYZ (CIE) Planes
            case R.id.x:
                analyzed = Processor.extract(analyzed, Processor.XYZ, 0);
                colorPlane.setText("X");
                setPic(analyzed);
                s = (String) processesText.getText();
                s += "\nX (XYZ)";
                processesText.setText(s);
                ops.add(new Process(R.id.x));
                break;
            case R.id.y:
                analyzed = Processor.extract(analyzed, Processor.XYZ, 1);
                colorPlane.setText("Y");
                setPic(analyzed);
                s = (String) processesText.getText();
                s += "\nY (XYZ)";
                processesText.setText(s);
                ops.add(new Process(R.id.y));
                break;
            case R.id.z:
                analyzed = Processor.extract(analyzed, Processor.XYZ, 2);
                colorPlane.setText("Z");
                setPic(analyzed);
                s = (String) processesText.getText();
                s += "\nZ (XYZ)";
                processesText.setText(s);
                ops.add(new Process(R.id.z));
                break;
            // YCrCb Planes
            case R.id.yc:
                analyzed = Processor.extract(analyzed, Processor.YCrCb, 0);
                colorPlane.setText("Y");
                setPic(analyzed);
                s = (String) processesText.getText();
                s += "\nY (YCrCb)";
                processesText.setText(s);
                ops.add(new Process(R.id.yc));
                break;
            case R.id.cr:
                analyzed = Processor.extract(analyzed, Processor.YCrCb, 1);
                colorPlane.setText("Cr");
                setPic(analyzed);
                s = (String) processesText.getText();
                s += "\nCr (YCrCb)";
                processesText.setText(s);
                ops.add(new Process(R.id.cr));
                break;
            case R.id.cb:
                analyzed = Processor.extract(analyzed, Processor.YCrCb, 2);
                colorPlane.setText("Cb");
                setPic(analyzed);
                s = (String) processesText.getText();
                s += "\nCb (YCrCb)";
                processesText.setText(s);
                ops.add(new Process(R.id.cb));
                break;
        }
        // grayscale is set after the switch even for an unmatched id; that stage enables Threshold
        // and disables Plane, so another plane needs a reload or an undo back to the load stage.
        mode = grayscale;
        setMode();
        return true;
    }

    // Thresholds the current grayscale image
    public void thresh(int l, int h, boolean g) {
        // Removes the view while processing
        removePic();
        // Constrains high and low value to reasonable range
        if(l < 0) l = 0;
        // Besides the clamp, e.g. l = -5 and h = 300 becoming 0 and 255, the order of the bounds
        // is not checked: l = 200 with h = 100 is passed on as given.
        if(l > 255) l = 255;
        if(h < 0) h = 0;
        if(h > 255) h = 255;

        // g is passed through unchanged and is stored below as the inclusive flag, so the replay
        // hands Processor.threshold the same three values.
        analyzed = Processor.threshold(analyzed, l, h, g);
        setPic(analyzed);
        // Binary is enabled directly here and again by setMode for the binary stage.
        binaryOpsButton.setEnabled(true);
        mode = binary;
        setMode();
        String s = (String) processesText.getText();
        s += "\nThreshold:\n";
        // With l = 50 and h = 200 the log reads 50 < x < 200 when g is true and x < 50, x > 200
        // when it is false.
        if(g) s += l + " < x < " + h;
        else s += "x < " + l + ", x > " + h;

        // For each process the parameters are saved and used later if steps are undone. Only done with parameterized processes
        Process p = new Process(R.id.threshold);
        // The clamped values are stored, so replaying this step gives the same image as the live
        // call.
        p.setLow(l);
        p.setHigh(h);
        p.setInclusive(g);
        ops.add(p);

        processesText.setText(s);
    }

    // Canny edge detection on the current image
    public void canny(int l, int h) {
        // Removes the view while processing
        removePic();
        // Constrains high and low value to reasonable range
        if(l < 0) l = 0;
        // Same clamp as thresh: l = 0 with h = 999 reaches Canny as 0 and 255.
        if(l > 255) l = 255;
        if(h < 0) h = 0;
        if(h > 255) h = 255;

        analyzed = Processor.canny(analyzed, l, h);
        setPic(analyzed);
        binaryOpsButton.setEnabled(true);
        mode = binary;
        // Relabels the Threshold button; setMode for the binary stage disables it but keeps this
        // text.
        thresholdButton.setText("Canny");
        String s = (String) processesText.getText();
        s += "\nCanny: " + l + ", " + h;
        processesText.setText(s);
        setMode();

        // inclusive is not set here; the replay for Canny reads only low and high.
        Process p = new Process(R.id.canny);
        p.setLow(l);
        p.setHigh(h);
        ops.add(p);
    }

    // Filters blobs smaller or larger than the given size
    public void filter(int i, boolean b) {
        // Blob filtering entry point: i is a size limit and b picks which side of it the log
        // names, x < i when true and x > i when false. Unlike thresh, i is not clamped.
        removePic();
        analyzed = Processor.filter(analyzed, i, b);
        setPic(analyzed);
        mode = binary;
        // The step line is added to the existing text, so the log keeps every earlier step.
        String s = (String) processesText.getText();
        s += "\nFilter: ";
        if(b) s += "x < " + i;
        else s += "x > " + i;
        processesText.setText(s);
        setMode();

        // Only low and inclusive are set, which are exactly the two fields the replay reads for
        // this step.
        Process p = new Process(R.id.filterBlobs);
        p.setLow(i);
        p.setInclusive(b);
        ops.add(p);
    }

    // Sets the image processes menu buttons based on mode that is set when the activity is created or when buttons are pressed
    private void setMode() {
        // Every stage sets the enabled state of all six menu buttons other than Select, so the
        // outcome depends only on mode, not on earlier button states. The work is posted to the UI
        // thread and, from the UI thread, runs at once.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch(mode) {
                    case start:
                        loadButton.setEnabled(false);
                        colorPlane.setEnabled(false);
                        thresholdButton.setEnabled(false);
                        binaryOpsButton.setEnabled(false);
                        miscButton.setEnabled(false);
                        saveButton.setEnabled(false);
                        break;
                    // After a pick only Load is offered, and the Load, Plane, Threshold and Binary
                    // labels return to their defaults so sizes or plane names from an earlier
                    // image are cleared.
                    case select:
                        loadButton.setEnabled(true);
                        loadButton.setText("Load");
                        colorPlane.setEnabled(false);
                        colorPlane.setText("Plane");
                        thresholdButton.setEnabled(false);
                        thresholdButton.setText("Threshold");
                        binaryOpsButton.setEnabled(false);
                        binaryOpsButton.setText("Binary");
                        miscButton.setEnabled(false);
                        saveButton.setEnabled(false);
                        break;
                    // Loaded color image: plane extraction, misc filters and saving are available,
                    // while thresholding waits for a plane.
                    case load:
                        loadButton.setEnabled(true);
                        colorPlane.setEnabled(true);
                        colorPlane.setText("Plane");
                        thresholdButton.setEnabled(false);
                        thresholdButton.setText("Threshold");
                        binaryOpsButton.setEnabled(false);
                        binaryOpsButton.setText("Binary");
                        miscButton.setEnabled(true);
                        saveButton.setEnabled(true);
                        break;
                    // Single-channel image: thresholding is allowed and plane extraction is not,
                    // and the plane name on the Plane button is kept.
                    case grayscale:
                        loadButton.setEnabled(true);
                        colorPlane.setEnabled(false);
                        thresholdButton.setEnabled(true);
                        binaryOpsButton.setEnabled(false);
                        miscButton.setEnabled(true);
                        saveButton.setEnabled(true);
                        break;
                    // Binary image: binary operations, misc filters, reload and save are
                    // available.
                    case binary:
                        loadButton.setEnabled(true);
                        colorPlane.setEnabled(false);
                        thresholdButton.setEnabled(false);
                        binaryOpsButton.setEnabled(true);
                        miscButton.setEnabled(true);
                        saveButton.setEnabled(true);
                        break;
                    // Reached only for a value outside 0 to 4, which none of the assignments in
                    // this class produce.
                    default:
                        loadButton.setEnabled(true);
                        colorPlane.setEnabled(false);
                        thresholdButton.setEnabled(false);
                        binaryOpsButton.setEnabled(false);
                        miscButton.setEnabled(false);
                        saveButton.setEnabled(true);
                }
            }
        });
    }

    // Changes the text of a view
    private void setViewText(TextView t, String s) {
        t.setText(s);
    }

    /**
     * Back handling doubles as undo. A press more than 1000 ms after the last recorded one shows a
     * hint, records its time and undoes one step; a press within that window cancels the hint and
     * lets the activity close.
     */
    @Override
    // Double tapping back button exits the activity. A single tap clears the steps if only one is left, otherwise undoes the last step
    public void onBackPressed() {
        // Presses at 5000 and 5600 ms: the first undoes and records 5000, and the second falls
        // inside the window and exits. A second press at 6200 instead would undo again.
        if (this.lastBackPressTime < System.currentTimeMillis() - 1000) {
            toast = Toast.makeText(this, "Press back again to close this app", 1000);
            toast.show();
            this.lastBackPressTime = System.currentTimeMillis();
            // Step back one action when user taps back
            if (ops.size() == 1) {
                // With only the load entry left the screen returns to start: view and step text
                // are cleared and only Select stays usable. ops keeps its single entry, which the
                // next load clears. With ops empty nothing is undone and only the hint shows.
                mode = start;
                processesText.setText("Processes:");
                setMode();
                ((FrameLayout) findViewById(R.id.bitmapview)).removeView(bView);
            } else if(ops.size() > 1) {
                // Drops the newest step, then rebuilds the image by running every remaining step
                // in order from the first.
                ops.remove(ops.size() - 1);
                ((FrameLayout) findViewById(R.id.bitmapview)).removeView(bView);
                // One Options object serves whichever load entry the replay meets, and that case
                // sets its config and sample size.
                BitmapFactory.Options o1 = new BitmapFactory.Options();
                // Redo all the remaining steps from the loaded image
                for (int i = 0; i < ops.size(); i++) {
                    // ops[0] is the load entry written when the chain began, so the first
                    // iteration decodes the picked image again and resets the step text. Each
                    // later case applies its Processor call to the result and appends its line,
                    // reading stored parameters instead of asking for them.
                    switch (ops.get(i).getType()) {
                        case R.id.erode3:
                            // Morphology steps leave mode alone, so the stage comes from the last
                            // earlier step that set it: replaying load, red, threshold, erode3
                            // passes through load, grayscale and binary and ends binary.
                            analyzed = Processor.morphEx(analyzed, Processor.Erode, 3);
                            String s = (String) processesText.getText();
                            s += "\nErode 3x3";
                            processesText.setText(s);
                            break;
                        case R.id.erode5:
                            analyzed = Processor.morphEx(analyzed, Processor.Erode, 5);
                            s = (String) processesText.getText();
                            s += "\nErode 5x5";
                            processesText.setText(s);
                            break;
                        case R.id.erode7:
                            analyzed = Processor.morphEx(analyzed, Processor.Erode, 7);
                            s = (String) processesText.getText();
                            s += "\nErode 7x7";
                            processesText.setText(s);
                            break;
                        case R.id.erode9:
                            analyzed = Processor.morphEx(analyzed, Processor.Erode, 9);
                            s = (String) processesText.getText();
                            s += "\nErode 9x9";
                            processesText.setText(s);
                            break;
                        case R.id.dilate3:
                            analyzed = Processor.morphEx(analyzed, Processor.Dilate, 3);
                            s = (String) processesText.getText();
                            s += "\nDilate 3x3";
                            processesText.setText(s);
                            break;
                        case R.id.dilate5:
                            analyzed = Processor.morphEx(analyzed, Processor.Dilate, 5);
                            s = (String) processesText.getText();
                            s += "\nDilate 5x5";
                            processesText.setText(s);
                            break;
                        case R.id.dilate7:
                            analyzed = Processor.morphEx(analyzed, Processor.Dilate, 7);
                            s = (String) processesText.getText();
                            s += "\nDilate 7x7";
                            processesText.setText(s);
                            break;
                        case R.id.dilate9:
                            analyzed = Processor.morphEx(analyzed, Processor.Dilate, 9);
                            s = (String) processesText.getText();
                            s += "\nDilate 9x9";
                            processesText.setText(s);
                            break;
                        case R.id.open3:
                            analyzed = Processor.morphEx(analyzed, Processor.Open, 3);
                            s = (String) processesText.getText();
                            s += "\nOpen 3x3";
                            processesText.setText(s);
                            break;
                        case R.id.open5:
                            analyzed = Processor.morphEx(analyzed, Processor.Open, 5);
                            s = (String) processesText.getText();
                            s += "\nOpen 5x5";
                            processesText.setText(s);
                            break;
                        case R.id.open7:
                            analyzed = Processor.morphEx(analyzed, Processor.Open, 7);
                            s = (String) processesText.getText();
                            s += "\nOpen 7x7";
                            processesText.setText(s);
                            break;
                        case R.id.open9:
                            analyzed = Processor.morphEx(analyzed, Processor.Open, 9);
                            s = (String) processesText.getText();
                            s += "\nOpen 9x9";
                            processesText.setText(s);
                            break;
                        case R.id.close3:
                            analyzed = Processor.morphEx(analyzed, Processor.Close, 3);
                            s = (String) processesText.getText();
                            s += "\nClose 3x3";
                            processesText.setText(s);
                            break;
                        case R.id.close5:
                            analyzed = Processor.morphEx(analyzed, Processor.Close, 5);
                            s = (String) processesText.getText();
                            s += "\nClose 5x5";
                            processesText.setText(s);
                            break;
                        case R.id.close7:
                            analyzed = Processor.morphEx(analyzed, Processor.Close, 7);
                            s = (String) processesText.getText();
                            s += "\nClose 7x7";
                            processesText.setText(s);
                            break;
                        case R.id.close9:
                            analyzed = Processor.morphEx(analyzed, Processor.Close, 9);
                            s = (String) processesText.getText();
                            s += "\nClose 9x9";
                            processesText.setText(s);
                            break;
                        case R.id.findcontours:
                            analyzed = Processor.detect(analyzed, Processor.FindContours);
                            s = (String) processesText.getText();
                            s += "\nFind Contours";
                            processesText.setText(s);
                            mode = binary;
                            break;
                        case R.id.houghlines:
                            analyzed = Processor.detect(analyzed, Processor.HoughLines);
                            s = (String) processesText.getText();
                            s += "\nHough Lines";
                            processesText.setText(s);
                            mode = binary;
                            break;
                        case R.id.filterBlobs:
                            // The blob filter replays with the limit and flag that filter()
                            // stored.
                            int i2 = ops.get(i).getLow();
                            boolean in = ops.get(i).isInclusive();
                            analyzed = Processor.filter(analyzed, i2, in);
                            setPic(analyzed);
                            mode = binary;
                            s = (String) processesText.getText();
                            s += "\nFilter: ";
                            if (in) s += "x < " + i2;
                            else s += "x > " + i2;
                            processesText.setText(s);
                            break;
                        case R.id.fillHoles:
                            analyzed = Processor.fill(analyzed);
                            s = (String) processesText.getText();
                            s += "\nFill Holes";
                            processesText.setText(s);
                            break;
                        case R.id.red:
                            // Plane steps restore the Plane button's label as well as the image,
                            // and set the grayscale stage.
                            analyzed = Processor.extract(analyzed, Processor.RGB, 0);
                            colorPlane.setText("Red");
                            s = (String) processesText.getText();
                            s += "\nRed (RGB)";
                            processesText.setText(s);
                            mode = grayscale;
                            break;
                        case R.id.green:
                            analyzed = Processor.extract(analyzed, Processor.RGB, 1);
                            colorPlane.setText("Green");
                            s = (String) processesText.getText();
                            s += "\nGreen (RGB)";
                            processesText.setText(s);
                            mode = grayscale;
                            break;
                        case R.id.blue:
                            analyzed = Processor.extract(analyzed, Processor.RGB, 2);
                            colorPlane.setText("Blue");
                            s = (String) processesText.getText();
                            s += "\nBlue (RGB)";
                            processesText.setText(s);
                            mode = grayscale;
                            break;
                        case R.id.hue:
                            analyzed = Processor.extract(analyzed, Processor.HSV, 0);
                            colorPlane.setText("Hue");
                            s = (String) processesText.getText();
                            s += "\nHue (HSV)";
                            processesText.setText(s);
                            mode = grayscale;
                            break;
                        case R.id.saturation:
                            analyzed = Processor.extract(analyzed, Processor.HSV, 1);
                            colorPlane.setText("Saturation");
                            s = (String) processesText.getText();
                            s += "\nSaturation (HSV)";
                            processesText.setText(s);
                            mode = grayscale;
                            break;
                        case R.id.value:
                            analyzed = Processor.extract(analyzed, Processor.HSV, 2);
                            colorPlane.setText("Value");
                            s = (String) processesText.getText();
                            s += "\nValue (HSV)";
                            processesText.setText(s);
                            mode = grayscale;
                            break;
                        case R.id.lightness:
                            analyzed = Processor.extract(analyzed, Processor.HSL, 2);
                            colorPlane.setText("Lightness");
                            s = (String) processesText.getText();
                            s += "\nLightness (HSL)";
                            processesText.setText(s);
                            mode = grayscale;
                            break;
                        case R.id.x:
                            analyzed = Processor.extract(analyzed, Processor.XYZ, 0);
                            colorPlane.setText("X");
                            setPic(analyzed);
                            s = (String) processesText.getText();
                            s += "\nX (XYZ)";
                            processesText.setText(s);
                            mode = grayscale;
                            break;
                        case R.id.y:
                            analyzed = Processor.extract(analyzed, Processor.XYZ, 1);
                            colorPlane.setText("Y");
                            setPic(analyzed);
                            s = (String) processesText.getText();
                            s += "\nY (XYZ)";
                            processesText.setText(s);
                            mode = grayscale;
                            break;
                        case R.id.z:
                            analyzed = Processor.extract(analyzed, Processor.XYZ, 2);
                            colorPlane.setText("Z");
                            setPic(analyzed);
                            s = (String) processesText.getText();
                            s += "\nZ (XYZ)";
                            processesText.setText(s);
                            mode = grayscale;
                            break;
                        case R.id.yc:
                            analyzed = Processor.extract(analyzed, Processor.YCrCb, 0);
                            colorPlane.setText("Y");
                            setPic(analyzed);
                            s = (String) processesText.getText();
                            s += "\nY (YCrCb)";
                            processesText.setText(s);
                            mode = grayscale;
                            break;
                        case R.id.cr:
                            analyzed = Processor.extract(analyzed, Processor.YCrCb, 1);
                            colorPlane.setText("Cr");
                            setPic(analyzed);
                            s = (String) processesText.getText();
                            s += "\nCr (YCrCb)";
                            processesText.setText(s);
                            mode = grayscale;
                            break;
                        case R.id.cb:
                            analyzed = Processor.extract(analyzed, Processor.YCrCb, 2);
                            colorPlane.setText("Cb");
                            setPic(analyzed);
                            s = (String) processesText.getText();
                            s += "\nCb (YCrCb)";
                            processesText.setText(s);
                            mode = grayscale;
                            break;
                        // Load entries redo the live load without its view handling: reopen the
                        // picked Uri, recycle, decode at the stored sample size and rotate when
                        // the media store reports a nonzero orientation.
                        case R.id.load1:
                            o1.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            o1.inSampleSize = 1;
                            loadButton.setText("1/1");
                            // s is assigned rather than appended, so the log built before is
                            // replaced by the load line and size, and the steps that follow append
                            // their lines again.
                            s = "Processes:\nLoad 1/1";
                            selectedImage = selectedImage2;
                            try {
                                imageStream = getContentResolver().openInputStream(selectedImage);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                Toast.makeText(c, "Error loading image", 1000).show();
                                mode = start;
                                setMode();
                                // If the image can no longer be opened the replay stops at once in
                                // the start stage with an empty frame, since the view was removed
                                // before the loop.
                                return;
                            }
                            analyzed.recycle();
                            analyzed = BitmapFactory.decodeStream(imageStream, null, o1);
                            if(getOrientation(c, selectedImage) != 0) {
                                analyzed = Processor.rotate(analyzed, getOrientation(c, selectedImage));
                            }
                            // The size line comes from this replayed decode, so it matches what
                            // the original load showed for the same sample size.
                            processesText.setText(s + "\n" + analyzed.getWidth() + " x " + analyzed.getHeight());
                            // The load stage holds only until a later step sets another one.
                            mode = load;
                            break;
                        case R.id.load2:
                            o1.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            o1.inSampleSize = 2;
                            loadButton.setText("1/4");
                            s = "Processes:\nLoad 1/4";
                            selectedImage = selectedImage2;
                            try {
                                imageStream = getContentResolver().openInputStream(selectedImage);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                Toast.makeText(c, "Error loading image", 1000).show();
                                mode = start;
                                setMode();
                                return;
                            }
                            analyzed.recycle();
                            analyzed = BitmapFactory.decodeStream(imageStream, null, o1);
                            if(getOrientation(c, selectedImage) != 0) {
                                analyzed = Processor.rotate(analyzed, getOrientation(c, selectedImage));
                            }
                            processesText.setText(s + "\n" + analyzed.getWidth() + " x " + analyzed.getHeight());
                            mode = load;
                            break;
                        case R.id.load4:
                            o1.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            o1.inSampleSize = 4;
                            loadButton.setText("1/16");
                            s = "Processes:\nLoad 1/16";
                            selectedImage = selectedImage2;
                            try {
                                imageStream = getContentResolver().openInputStream(selectedImage);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                Toast.makeText(c, "Error loading image", 1000).show();
                                mode = start;
                                setMode();
                                return;
                            }
                            analyzed.recycle();
                            analyzed = BitmapFactory.decodeStream(imageStream, null, o1);
                            if(getOrientation(c, selectedImage) != 0) {
                                analyzed = Processor.rotate(analyzed, getOrientation(c, selectedImage));
                            }
                            processesText.setText(s + "\n" + analyzed.getWidth() + " x " + analyzed.getHeight());
                            mode = load;
                            break;
                        case R.id.load8:
                            o1.inPreferredConfig = Bitmap.Config.ARGB_8888;
                            o1.inSampleSize = 8;
                            loadButton.setText("1/64");
                            s = "Processes:\nLoad 1/64";
                            selectedImage = selectedImage2;
                            try {
                                imageStream = getContentResolver().openInputStream(selectedImage);
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                Toast.makeText(c, "Error loading image", 1000).show();
                                mode = start;
                                setMode();
                                return;
                            }
                            analyzed.recycle();
                            analyzed = BitmapFactory.decodeStream(imageStream, null, o1);
                            if(getOrientation(c, selectedImage) != 0) {
                                analyzed = Processor.rotate(analyzed, getOrientation(c, selectedImage));
                            }
                            processesText.setText(s + "\n" + analyzed.getWidth() + " x " + analyzed.getHeight());
                            mode = load;
                            break;
                        case R.id.gaussianBlur:
                            analyzed = Processor.misc(analyzed, Processor.Gaussian);
                            s = (String) processesText.getText();
                            s += "\nGaussian Blur";
                            processesText.setText(s);
                            break;
                        case R.id.laplacian:
                            analyzed = Processor.misc(analyzed, Processor.Laplacian);
                            s = (String) processesText.getText();
                            s += "\nLaplacian";
                            processesText.setText(s);
                            break;
                        case R.id.sobel1:
                            analyzed = Processor.misc(analyzed, Processor.Sobel1);
                            s = (String) processesText.getText();
                            s += "\n1st Sobel";
                            processesText.setText(s);
                            break;
                        case R.id.sobel2:
                            analyzed = Processor.misc(analyzed, Processor.Sobel2);
                            s = (String) processesText.getText();
                            s += "\n2nd Sobel";
                            processesText.setText(s);
                            break;
                        case R.id.boxfilter:
                            analyzed = Processor.misc(analyzed, Processor.BoxFilter);
                            s = (String) processesText.getText();
                            s += "\nBox Filter";
                            processesText.setText(s);
                            break;
                        case R.id.gfft:
                            analyzed = Processor.misc(analyzed, Processor.GoodFeaturesToTrack);
                            s = (String) processesText.getText();
                            s += "\nGFFT Corners";
                            processesText.setText(s);
                            break;
                        case R.id.medianblur:
                            analyzed = Processor.misc(analyzed, Processor.MedianBlur);
                            s = (String) processesText.getText();
                            s += "\nMedian Blur";
                            processesText.setText(s);
                            break;
                        // Threshold replays with the clamped bounds and flag stored by thresh, so
                        // no dialog is needed.
                        case R.id.threshold:
                            int low = ops.get(i).getLow();
                            int high = ops.get(i).getHigh();
                            boolean inc = ops.get(i).isInclusive();
                            analyzed = Processor.threshold(analyzed, low, high, inc);
                            mode = binary;
                            s = (String) processesText.getText();
                            s += "\nThreshold:\n";
                            if(inc) s += low + " < x < " + high;
                            else s += "x < " + low + ", x > " + high;
                            processesText.setText(s);
                            break;
                        // low and high reuse the variables declared in the threshold case, which
                        // stay in scope across the switch; Canny also re-enables Binary and
                        // renames the Threshold button as the live call does.
                        case R.id.canny:
                            low = ops.get(i).getLow();
                            high = ops.get(i).getHigh();
                            analyzed = Processor.canny(analyzed, low, high);
                            setPic(analyzed);
                            binaryOpsButton.setEnabled(true);
                            mode = binary;
                            thresholdButton.setText("Canny");
                            s = (String) processesText.getText();
                            s += "\nCanny: " + low + ", " + high;
                            processesText.setText(s);
                            break;
                    }
                }
                // Sets view to new Bitmap
                setMode();
                // A new view is built from the final bitmap. The old one was removed from the
                // frame before the replay began, and the views that replayed steps showed, whose
                // bitmaps later steps recycled, go too.
                ((FrameLayout) findViewById(R.id.bitmapview)).removeAllViews();
                // The frame ends with exactly this one view, and bView points at it for the next
                // removePic.
                bView = new BitmapView(c, analyzed);
                ((FrameLayout) findViewById(R.id.bitmapview)).addView(bView);
            }
        } else {
            // The hint from the previous press is cancelled so it does not linger after the
            // activity closes.
            if(toast != null) {
                toast.cancel();
            }
            // The default back handling finishes the activity.
            super.onBackPressed();
        }
    }

    // Gets the image name by using different parts of the filepath
    private String getFileNameFromURI(Uri contentUri) {
        // Asks the media store for the file path column of the given Uri.
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);
        // loadInBackground runs the query on the calling thread, so the cursor is ready when it
        // returns.
        Cursor cursor = loader.loadInBackground();
        int column_index =
                cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        // Only the first row is read, and its path is the source of the name.
        cursor.moveToFirst();
        String s = cursor.getString(column_index);
        cursor.close();
        // With no path, the Uri's last segment names the image: ".../media/42" gives "42".
        if(s == null) {
            s = contentUri.getLastPathSegment();
        }
        // The directory and extension are stripped: "/sdcard/DCIM/IMG_1.jpg" becomes "IMG_1.jpg"
        // and then "IMG_1". Only the last dot counts, so "a.b.jpg" gives "a.b". A name with no
        // dot is kept whole.
        int i = s.lastIndexOf("/");
        // lastIndexOf gives -1 when there is no slash, so i + 1 is 0 and the whole string is kept.
        s = s.substring(i+1);
        i = s.lastIndexOf(".");
        if(i >= 0) {
            s = s.substring(0, i);
        }
        return s;
    }

    // Reads the orientation of an image from the media store, -1 if it isn't found exactly once
    public static int getOrientation(Context context, Uri photoUri) {
        // The query asks for the orientation column alone, so column 0 holds it.
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);

        // No row or several rows give -1. That value differs from 0, so the load handlers pass it
        // on to Processor.rotate, while getCorrectlyOrientedImage below treats it like 0.
        if (cursor.getCount() != 1) {
            cursor.close();
            return -1;
        }

        cursor.moveToFirst();
        // The media store keeps orientation in degrees, such as 0, 90, 180 or 270.
        int orientation = cursor.getInt(0);
        cursor.close();
        return orientation;
    }

    /**
     * Returns srcBitmap turned by its media store orientation, or srcBitmap itself when that
     * orientation is 0 or -1.
     */
    public static Bitmap getCorrectlyOrientedImage(Context context, Uri photoUri, Bitmap srcBitmap) {
        int orientation = getOrientation(context, photoUri);
        Bitmap correctImage;
        if(orientation > 0) {
            Matrix matrix = new Matrix();
            // postRotate turns by that many degrees clockwise, and createBitmap sizes the output
            // to the rotated bounds, so a 400 x 300 image at 90 becomes 300 x 400.
            matrix.postRotate(orientation);
            // filter set to true smooths pixels while rotating; the source bitmap is left as it
            // was, so both exist afterwards.
            correctImage = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
        } else {
            // The same object is returned, not a copy, so recycling the result recycles the input
            // as well.
            correctImage = srcBitmap;
        }
        return correctImage;
    }
}
