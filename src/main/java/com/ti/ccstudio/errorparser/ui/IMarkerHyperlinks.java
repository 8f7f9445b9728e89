package com.ti.ccstudio.errorparser.ui;

import java.util.ArrayList;

import org.eclipse.swt.custom.StyleRange;

/**
 * The hyperlinks found in a marker's text, with their styles and the text to display.
 */
public interface IMarkerHyperlinks {
	/**
	 * Return one style range per link, over its label in the display text. Each range's data
	 * holds the link's target.
	 *
	 * @return the style ranges
	 */
	ArrayList<StyleRange> getStyleRanges();

	/**
	 * Return the text with each anchor replaced by its label.
	 *
	 * @return the display text
	 */
	String getDisplayText();
}
