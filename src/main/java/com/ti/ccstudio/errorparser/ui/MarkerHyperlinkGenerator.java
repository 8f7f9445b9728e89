package com.ti.ccstudio.errorparser.ui;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.ui.views.markers.MarkerField;
import org.eclipse.ui.views.markers.MarkerItem;

/**
 * Finds the HTML anchors, <a href="TARGET">LABEL</a>, in a marker's text.
 */
public class MarkerHyperlinkGenerator {
	// An anchor without its closing tag does not match, so it stays as written.
	private static final Pattern ANCHOR = Pattern.compile("<a\\s+href=\"([^\"]*)\"\\s*>([^<]*)</a>"); //$NON-NLS-1$

	/**
	 * Return the links in the text, or null for null text.
	 *
	 * @return the links, their styles, and the text with each anchor replaced by its label
	 */
	public IMarkerHyperlinks getHyperlinks(MarkerItem item, MarkerField field, String text) {
		if (text == null)
			return null;

		final ArrayList<StyleRange> styles = new ArrayList<StyleRange>();
		StringBuilder display = new StringBuilder();
		Matcher matcher = ANCHOR.matcher(text);
		while (matcher.find()) {
			// Copies the text before the anchor and then its label, so the display text now ends
			// with the label.
			matcher.appendReplacement(display, "$2"); //$NON-NLS-1$
			StyleRange style = new StyleRange();
			style.length = matcher.group(2).length();
			// For "see " followed by the label "one", the display length is 7, so start is 7 - 3 =
			// 4.
			style.start = display.length() - style.length;
			style.underline = true;
			style.underlineStyle = SWT.UNDERLINE_LINK;
			// the target stays with the style of its link
			style.data = matcher.group(1);
			styles.add(style);
		}
		// Keeps the text after the last anchor, such as a trailing "!".
		matcher.appendTail(display);

		final String displayText = display.toString();
		return new IMarkerHyperlinks() {
			@Override
			public ArrayList<StyleRange> getStyleRanges() {
				return styles;
			}

			@Override
			public String getDisplayText() {
				return displayText;
			}
		};
	}
}
