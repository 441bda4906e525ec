/*
 * A plain TextView subclass with only the Context constructor.
 */
package com.dorveno.android.patches;

import android.content.Context;
import android.widget.TextView;

/**
 * The TextView of one conversation line.
 */
public class PatchedTextView extends TextView {

	public PatchedTextView(Context context) {
		super(context);
	}
}
