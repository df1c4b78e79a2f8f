/*
 * Builds a dialog with a low and a high threshold seek bar and two mutually exclusive checkboxes,
 * then passes both seek bar values and whether the inclusive box is ticked to the hosting
 * ImageProcessorActivity's thresh method when Run is pressed. Each seek bar mirrors its current
 * value into its own text label as it moves. It takes no size from the host, and the seek bar
 * ranges are not set here, so they come from the inflated layout.
 */
package com.nortavel.processor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class ThresholdDialogFragment extends DialogFragment {
	SeekBar lowThreshSeek, highThreshSeek;
	TextView lowThreshText, highThreshText;
	CheckBox inclusive, exclusive;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    
	    // Inflate and set the layout for the dialog
	    // Pass null as the parent view because its going in the dialog layout
	    View v;
	    v = inflater.inflate(R.layout.thresholdlayout, null);
	    builder.setView(v)
	           .setPositiveButton("Run", new DialogInterface.OnClickListener() {
	               // Values are read when Run is clicked; the cast assumes the host is an
	               // ImageProcessorActivity, and low and high are passed as they stand, with no
	               // ordering between them enforced here.
	               public void onClick(DialogInterface dialog, int id) {
	            	   	   //Call thresh here
		            	   ((ImageProcessorActivity) getActivity()).thresh(lowThreshSeek.getProgress(), highThreshSeek.getProgress(), inclusive.isChecked());
	               }
	           })
	           .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	               // Cancel only dismisses the dialog and never calls back into the activity.
	               public void onClick(DialogInterface dialog, int id) {
	                   ThresholdDialogFragment.this.getDialog().cancel();
	               }
	           });
	    
	    lowThreshText = (TextView) v.findViewById(R.id.lowThreshText);
	    highThreshText = (TextView) v.findViewById(R.id.highThreshText);
	    lowThreshSeek = (SeekBar) v.findViewById(R.id.lowSeekBar);
	    highThreshSeek = (SeekBar) v.findViewById(R.id.highSeekBar);

	    
	    lowThreshSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The label changes only when progress changes, so before the first move it shows
				// whatever text the layout gave it.
				lowThreshText.setText("" + seekBar.getProgress());
			}
		});
	    
	    highThreshSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				highThreshText.setText("" + seekBar.getProgress());
			}
		});
	    
	    inclusive = (CheckBox) v.findViewById(R.id.inclusiveCheck);
	    // This uses the same pairing as the filter dialog: each listener drives the other box to
	    // the opposite state, and because setChecked notifies only on a real change the mutual
	    // callbacks settle after one round, leaving exactly one box ticked after any change.
	    // exclusive is looked up just below and is set by the time any user change fires.
	    inclusive.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	inclusive.setChecked(isChecked);
	        	exclusive.setChecked(!isChecked);
	        }
	      }
	    );
	    exclusive = (CheckBox) v.findViewById(R.id.exclusiveCheck);
	    exclusive.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	inclusive.setChecked(!isChecked);
	        	exclusive.setChecked(isChecked);
	        }
	      }
	    );
	    // All view fields are assigned above, before the dialog is shown, so the Run callback can
	    // read them.
	    return builder.create();
	}
}
