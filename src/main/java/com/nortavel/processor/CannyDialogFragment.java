/*
 * Builds an alert dialog around the inflated cannylayout view, whose two seek bars each echo their
 * progress into a label as they move. Run passes both progress values to the host activity's canny
 * method. Cancel cancels the dialog and calls nothing. The host must be an ImageProcessorActivity,
 * since Run casts getActivity() to it. The bar and label fields are filled inside onCreateDialog,
 * and the Run listener reads the bars only later, on click.
 */
package com.nortavel.processor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog collecting the low and high Canny thresholds, handed to the host activity's canny on Run.
 */
public class CannyDialogFragment extends DialogFragment {
	/**
	 * Null until onCreateDialog looks them up; the Run listener reads the bars' progress when it
	 * is clicked.
	 */
	SeekBar lowSeek, highSeek;
	TextView lowCannyText, highCannyText;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    LayoutInflater inflater = getActivity().getLayoutInflater();

	    View v;
	    v = inflater.inflate(R.layout.cannylayout, null);
	    builder.setView(v)
	           .setPositiveButton("Run", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   ((ImageProcessorActivity) getActivity()).canny(lowSeek.getProgress(), highSeek.getProgress());
	               }
	           })
	           .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                   // Cancelling closes the dialog without reaching canny, so the image and the
	                   // process list stay as they were.
	                   CannyDialogFragment.this.getDialog().cancel();
	               }
	           });

	    lowCannyText = (TextView) v.findViewById(R.id.lowCannyText);
	    highCannyText = (TextView) v.findViewById(R.id.highCannyText);
	    lowSeek = (SeekBar) v.findViewById(R.id.lowSeek);
	    highSeek = (SeekBar) v.findViewById(R.id.highSeek);

	    // Each label mirrors its bar's raw progress.
	    SeekBar.OnSeekBarChangeListener mirror = new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// One listener serves both bars and picks the label by comparing the bar with lowSeek.
			// A setProgress call in code fires it too, so the label follows programmatic changes
			// as well.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				(seekBar == lowSeek ? lowCannyText : highCannyText).setText("" + seekBar.getProgress());
			}
		};
	    // The listeners are attached after the lookups above, because they compare against
	    // lowSeek.
	    lowSeek.setOnSeekBarChangeListener(mirror);
	    highSeek.setOnSeekBarChangeListener(mirror);
	    return builder.create();
	}
}
