package com.tortemex.selfdriving.utils;

import android.widget.TextView;

/**
 * Toggles a TextView between a two-line cut and no line limit, deciding by its current max lines,
 * so any limit other than two first collapses to two.
 */
public class ExpandTextViewUtils {

	private static final int COLLAPSED_LINES = 2;

	/** Shows all of the text when it is cut to two lines, and cuts it to two lines otherwise. */
	public static void expandTextView(TextView textView) {
		if (textView.getMaxLines() == COLLAPSED_LINES) {
			textView.setMaxLines(Integer.MAX_VALUE);
		} else {
			textView.setMaxLines(COLLAPSED_LINES);
		}
	}
}
