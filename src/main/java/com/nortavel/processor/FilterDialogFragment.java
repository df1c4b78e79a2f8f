/*
 * Builds a dialog that lets the user pick a size on a seek bar and one of two mutually exclusive
 * checkboxes, then hands both to the hosting ImageProcessorActivity's filter method when Run is
 * pressed. The host must call setWidth and setHeight before the dialog is created, because
 * onCreateDialog reads them once to fix the seek bar range and the pixel total; later calls do not
 * change a dialog already built.
 */
package com.nortavel.processor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

public class FilterDialogFragment extends DialogFragment{
	SeekBar sizeSeek;
	TextView sizeText, percentageText;
	CheckBox smallBox, largeBox;
	/**
	 * These default to 100 by 100 when the setters are not called; total is filled in by
	 * onCreateDialog.
	 */
	int width = 100, height = 100, total = 0;
	private static final String TAG = "ImageProcessor";
	
	public void setWidth(int w)
	{
		width = w;
		Log.d(TAG, "Width: " + w);
	}
	
	public void setHeight(int h)
	{
		height = h;
		Log.d(TAG, "Height: " + h);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    // Use the Builder class for convenient dialog construction
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    
	    // Inflate and set the layout for the dialog
	    // Pass null as the parent view because its going in the dialog layout
	    View v;
	    v = inflater.inflate(R.layout.objectslayout, null);
	    builder.setView(v)
	           .setPositiveButton("Run", new DialogInterface.OnClickListener() {
	               // The cast assumes the fragment is attached to an ImageProcessorActivity; the
	               // seek bar value and the small box state are read at click time.
	               public void onClick(DialogInterface dialog, int id) {
	            	   	   //Call filter here
		            	   ((ImageProcessorActivity) getActivity()).filter(sizeSeek.getProgress(), smallBox.isChecked());
	               }
	           })
	           .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                   FilterDialogFragment.this.getDialog().cancel();
	               }
	           });
	    
	    sizeText = (TextView) v.findViewById(R.id.sizeText);
	    percentageText = (TextView) v.findViewById(R.id.percentageText);
	    sizeSeek = (SeekBar) v.findViewById(R.id.sizeSeekBar);

	    // This is evaluated left to right in integers as ((height/2)*width)/2, so 100 by 100 gives
	    // 50*100/2 = 2500, a quarter of the 10000 pixels, with truncation for odd sizes.
	    sizeSeek.setMax(height/2*width/2);
	    total = width*height;
	    sizeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int n = seekBar.getProgress();
				// The count is shown as a fraction of the total reduced by their greatest common
				// divisor: at 2500 of 10000 the GCD is 2500 and the label reads 1 / 4; at 0,
				// GCD(0, total) returns total, giving 0 / 1.
				int g = GCD(n, total);
				sizeText.setText("" + n);
				percentageText.setText((n/g) + " / " + (total/g));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
	    	
	    });
	    
	    smallBox = (CheckBox) v.findViewById(R.id.smallCheck);
	    // Each listener sets the other box to the opposite state, so ticking one clears the other
	    // and clearing one ticks the other; setChecked notifies only on a real change, so the echo
	    // from the other box's listener stops after one round. largeBox is assigned below, which
	    // works because this listener runs only on later state changes.
	    smallBox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	smallBox.setChecked(isChecked);
	        	largeBox.setChecked(!isChecked);
	        }
	      }
	    );
	    
	    largeBox = (CheckBox) v.findViewById(R.id.largeCheck);
	    largeBox.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	smallBox.setChecked(!isChecked);
	        	largeBox.setChecked(isChecked);
	        }
	      }
	    );
	    return builder.create();
	}
	
	/**
	 * Recursive Euclid: GCD(2500, 10000) calls GCD(10000, 2500), then GCD(2500, 0), and returns
	 * 2500.
	 */
	private int GCD(int a, int b) { return b==0 ? a : GCD(b, a%b); } 
}
