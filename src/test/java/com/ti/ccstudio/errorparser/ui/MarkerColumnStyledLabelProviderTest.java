/*
 * Checks the label provider on the example's table against real SWT widgets. Each test builds the
 * viewer in a new open shell and disposes the shell afterwards. The tests cover anchors shown as
 * links and cleared when a row is reused, unclosed anchors left as written, text aligned by the
 * column style as seen in painted pixels, and images made through a field released when the table
 * is disposed.
 */
package com.ti.ccstudio.errorparser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.views.markers.MarkerField;
import org.eclipse.ui.views.markers.MarkerItem;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// The provider on the example's table: Description (SWT.LEFT) and Location (SWT.RIGHT).
public class MarkerColumnStyledLabelProviderTest {
	private static final String LINKS_KEY = "org.eclipse.ui.ide.marker.hyperlinkgenerator_0";

	private Shell shell;
	private TableViewer viewer;

	@Before
	public void setUp() {
		shell = new Shell(Display.getDefault());
		viewer = MarkerColumnExample.createViewer(shell);
		shell.setSize(700, 200);
		shell.open();
	}

	@After
	public void tearDown() {
		shell.dispose();
	}

	@Test
	public void updateShowsAnchorsAsLinksAndClearsThemWhenTheItemIsReused() {
		viewer.setInput(new MarkerItem[] {
				MarkerColumnExample.marker("see <a href=\"t:1\">one</a> and <a href=\"t:2\">two</a>!", "line 1") });
		TableItem row = viewer.getTable().getItem(0);
		assertEquals("see one and two!", row.getText(0));
		ArrayList<StyleRange> links = ((IMarkerHyperlinks) row.getData(LINKS_KEY)).getStyleRanges();
		assertEquals(2, links.size());
		// "see " is 4 characters, so the first label starts at 4. "see one and " is 4 + 3 + 5 = 12
		// characters, so the second starts at 12.
		assertEquals(4, links.get(0).start);
		assertEquals("t:1", links.get(0).data);
		assertEquals(12, links.get(1).start);
		assertEquals("t:2", links.get(1).data);
		assertEquals(SWT.UNDERLINE_LINK, links.get(1).underlineStyle);

		viewer.setInput(new MarkerItem[] { MarkerColumnExample.marker("plain", "line 1") });
		// The same TableItem is reused for the new input. The links stored by the first update
		// therefore have to be removed, not just left behind.
		assertSame(row, viewer.getTable().getItem(0));
		assertEquals("plain", row.getText(0));
		assertNull(row.getData(LINKS_KEY));
		// Let the row repaint before its cell's style ranges are read.
		while (shell.getDisplay().readAndDispatch())
			;
		Rectangle bounds = row.getBounds(0);
		// One pixel in from the left edge and halfway down lands inside column 0 of the row.
		ViewerCell cell = viewer.getCell(new Point(bounds.x + 1, bounds.y + bounds.height / 2));
		assertNull(cell.getStyleRanges());
	}

	@Test
	public void unclosedAnchorStaysAsWritten() {
		String text = "see <a href=\"t:1\">one";
		// Both null arguments are accepted because getHyperlinks reads only the text. Without
		// "</a>" the pattern finds no match.
		IMarkerHyperlinks links = new MarkerHyperlinkGenerator().getHyperlinks(null, null, text);
		assertEquals(text, links.getDisplayText());
		assertTrue(links.getStyleRanges().isEmpty());
	}

	@Test
	public void paintAlignsTextByTheColumnStyle() {
		viewer.setInput(new MarkerItem[] { MarkerColumnExample.marker("left", "right") });
		while (shell.getDisplay().readAndDispatch())
			;
		Table table = viewer.getTable();
		// The image has the table's size, so pixel positions in it match table coordinates.
		Image image = new Image(shell.getDisplay(), table.getSize().x, table.getSize().y);
		GC gc = new GC(table);
		gc.copyArea(image, 0, 0);
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();

		Rectangle left = table.getItem(0).getTextBounds(0);
		int[] drawn = drawnRange(data, left);
		// "left" starts within 4 pixels of its column's left edge.
		assertTrue(drawn[0] >= left.x && drawn[0] <= left.x + 4);
		Rectangle right = table.getItem(0).getTextBounds(1);
		drawn = drawnRange(data, right);
		// "right" ends within 5 pixels of its column's right edge and starts past the middle, so
		// it is right-aligned.
		assertTrue(drawn[1] <= right.x + right.width && drawn[1] >= right.x + right.width - 5);
		assertTrue(drawn[0] > right.x + right.width / 2);
	}

	// The first and last x of the pixels unlike the background along the middle of the bounds
	private static int[] drawnRange(ImageData data, Rectangle bounds) {
		int y = bounds.y + bounds.height / 2;
		// The sample is taken a third of the way across. This is clear of short text at either
		// edge, assuming the text does not reach that point. If no pixel differs from it, both
		// values stay -1.
		int background = data.getPixel(bounds.x + bounds.width / 3, y);
		int[] range = { -1, -1 };
		for (int x = bounds.x; x < bounds.x + bounds.width; x++) {
			if (data.getPixel(x, y) != background) {
				if (range[0] < 0)
					range[0] = x;
				range[1] = x;
			}
		}
		return range;
	}

	@Test
	public void disposeReleasesTheImagesMadeThroughTheField() {
		// A one-element array, so the anonymous field can hand its image back to the test.
		final Image[] made = new Image[1];
		// A third column whose field makes its own image instead of using text.
		MarkerColumnExample.addColumn(viewer, "Icon", SWT.LEFT, new MarkerField() {
			@Override
			public String getValue(MarkerItem item) {
				return "";
			}

			@Override
			public void update(ViewerCell cell) {
				made[0] = getImageManager().create(ImageDescriptor.createFromImageData(
						new ImageData(16, 16, 24, new PaletteData(0xff, 0xff00, 0xff0000))));
				cell.setImage(made[0]);
			}
		});
		viewer.setInput(new MarkerItem[] { MarkerColumnExample.marker("message", "line 1") });
		assertFalse(made[0].isDisposed());
		viewer.getTable().dispose();
		// Disposing the table alone must dispose the image made through the field's image manager.
		assertTrue(made[0].isDisposed());
	}
}
