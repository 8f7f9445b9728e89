/*
 * Fills a table with markers and prints how each cell's text and links came out. Each string from
 * the arguments, or three built-in ones when there are none, becomes a marker whose location is
 * "line N". The marker goes into a two-column viewer: Description shows the message and Location
 * shows the location. After the pending events are handled, each row's text is printed, with every
 * link range as the substring it covers and its target. The shell then stays open until it is
 * closed.
 */
package com.ti.ccstudio.errorparser.ui;

import java.util.ArrayList;

import org.eclipse.core.resources.IMarker;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.views.markers.MarkerField;
import org.eclipse.ui.views.markers.MarkerItem;

/**
 * Shows a marker for each argument (or built-in ones) in a table, doing the markers view's part.
 */
public class MarkerColumnExample {
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		TableViewer viewer = createViewer(shell);
		if (args.length == 0)
			args = new String[] {
					"<a href=\"http://localhost/help/10099-D\">#10099-D</a> program will not fit into available memory",
					"<a href=\"file:/tmp/main.c\">main.c</a> calls <a href=\"file:/tmp/util.h\">util.h</a>",
					"unused variable \"i\"" };
		ArrayList<MarkerItem> markers = new ArrayList<MarkerItem>();
		for (int i = 0; i < args.length; i++)
			markers.add(marker(args[i], "line " + (i + 1)));
		viewer.setInput(markers);
		shell.setSize(700, 200);
		shell.open();
		// Handle events until none are pending, so the rows have been updated before they are read
		// below.
		while (display.readAndDispatch())
			;

		for (TableItem row : viewer.getTable().getItems()) {
			for (int i = 0; i < 2; i++) {
				System.out.print(row.getText(i) + "\t");
				// The suffix is the column index. With the second built-in marker, the display
				// text "main.c calls util.h" has one range at start 0, length 6, and one at start
				// 13, length 6.
				IMarkerHyperlinks links = (IMarkerHyperlinks) row.getData("org.eclipse.ui.ide.marker.hyperlinkgenerator_" + i);
				if (links != null)
					for (StyleRange link : links.getStyleRanges())
						System.out.print("[" + row.getText(i).substring(link.start, link.start + link.length) + " -> " + link.data + "]\t");
			}
			System.out.println();
		}
		// The usual SWT loop, which runs until the user closes the shell.
		while (!shell.isDisposed())
			if (!display.readAndDispatch())
				display.sleep();
		display.dispose();
	}

	/**
	 * Create the markers view's table: a Description and a Location column.
	 */
	static TableViewer createViewer(Shell shell) {
		// the plug-in instance that Eclipse activates
		new IDEWorkbenchPlugin();
		// Lets the table fill the whole shell.
		shell.setLayout(new FillLayout());
		TableViewer viewer = new TableViewer(shell, SWT.BORDER | SWT.FULL_SELECTION);
		viewer.getTable().setHeaderVisible(true);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		// Added first, so this is column 0, the index the test's data key ends with; a marker
		// without a message shows "".
		addColumn(viewer, "Description", SWT.LEFT, new MarkerField() {
			@Override
			public String getValue(MarkerItem item) {
				return item.getAttributeValue(IMarker.MESSAGE, "");
			}
		});
		// Column 1. Its SWT.RIGHT style is what the paint test expects to see as right-aligned
		// text.
		addColumn(viewer, "Location", SWT.RIGHT, new MarkerField() {
			@Override
			public String getValue(MarkerItem item) {
				return item.getLocation();
			}
		});
		return viewer;
	}

	static void addColumn(TableViewer viewer, String title, int style, MarkerField field) {
		TableViewerColumn column = new TableViewerColumn(viewer, style);
		column.getColumn().setText(title);
		// Two 330-pixel columns fit in the 700-pixel shell that both the example and the test use.
		column.getColumn().setWidth(330);
		MarkerColumnStyledLabelProvider provider = new MarkerColumnStyledLabelProvider(field);
		provider.setOwnerDrawEnabled(true);
		column.setLabelProvider(provider);
	}

	// Eclipse's own marker items need a workspace.
	static MarkerItem marker(final String message, final String location) {
		return new MarkerItem() {
			@Override
			public String getAttributeValue(String attribute, String defaultValue) {
				// Only the message attribute is answered; any other attribute gets the caller's
				// default.
				return IMarker.MESSAGE.equals(attribute) ? message : defaultValue;
			}

			@Override
			public String getLocation() {
				return location;
			}
		};
	}
}
