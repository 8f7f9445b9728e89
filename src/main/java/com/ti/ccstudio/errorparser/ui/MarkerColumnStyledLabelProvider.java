/*
 * Renders one marker-view column as styled text whose style ranges mark hyperlinks, and paints its
 * cells itself. The update method lets the marker field fill the cell, clears earlier ranges and
 * links, then asks MarkerHyperlinkGenerator for links in the field's value. When links with ranges
 * come back, the cell shows the generator's display text and the links object is stored on the row
 * item under a per-column key. The paint method rebuilds the cell from the event, draws its image
 * and the superclass's shared text layout aligned to the column, and falls back to the superclass
 * paint if any step throws.
 */
package com.ti.ccstudio.errorparser.ui;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.views.markers.MarkerField;
import org.eclipse.ui.views.markers.MarkerItem;

public class MarkerColumnStyledLabelProvider extends StyledCellLabelProvider {
	/**
	 * Fills each cell in update, and its value for a marker item is the text the hyperlink
	 * generator scans.
	 */
	MarkerField field;
	/**
	 * A child of the IDE plugin's resource manager, handed to the field so that images it
	 * allocates are released in dispose.
	 */
	private ResourceManager imageManager;

	protected MarkerHyperlinkGenerator hyperlinkgenerator;

	MarkerColumnStyledLabelProvider(MarkerField mfield) {
		FieldDecorationRegistry.getDefault();

		field = mfield;
		imageManager = new LocalResourceManager(IDEWorkbenchPlugin.getDefault().getResourceManager());
		field.setImageManager(imageManager);

		hyperlinkgenerator = new MarkerHyperlinkGenerator();
	}

	@Override
	public void dispose() {
		super.dispose();
		// Frees every image the field allocated through this manager.
		imageManager.dispose();
	}

	@Override
	public void update(ViewerCell cell) {
		field.update(cell);

		// IDE's marker hyperlink generator
		clearStyleRangesAndLinks(cell);
		final Object element = cell.getElement();

		if (element instanceof MarkerItem) {
			final MarkerItem item = (MarkerItem) element;
			String text = field.getValue(item);
			IMarkerHyperlinks links = hyperlinkgenerator.getHyperlinks(item, field, text);
			if (links != null) {
				ArrayList<StyleRange> styles = links.getStyleRanges();
				// Only a non-empty range list replaces the text, so text without links keeps what
				// field.update set.
				if (styles.size() > 0) {
					cell.setText(links.getDisplayText());
					StyleRange[] styleRanges = styles.toArray(new StyleRange[styles.size()]);
					cell.setStyleRanges(styleRanges);
					// hold onto the links, their styles, and display text
					cell.getItem().setData(getHyperlinksDataKey(cell), links);
				}
			}
		}
	}

	/**
	 * Clear any style ranges and links on the cell
	 */
	protected static void clearStyleRangesAndLinks(ViewerCell cell) {
		cell.setStyleRanges(null);
		// The key depends on the column, so column 2 uses a key ending in "_2" and each column of
		// a row keeps its own links.
		cell.getItem().setData(getHyperlinksDataKey(cell), null);
	}

	/**
	 * Return the data key for hyperlinks for the given cell.
	 *
	 * @return the data key
	 */
	static String getHyperlinksDataKey(ViewerCell cell) {
		// One key per column index
		return "org.eclipse.ui.ide.marker.hyperlinkgenerator_" + cell.getColumnIndex(); //$NON-NLS-1$
	}

	@Override
	protected void paint(Event event, Object element) {
		// With owner draw off, nothing is painted here.
		if (!isOwnerDrawEnabled())
			return;

		// Any failure in the reflective lookups below lands in the catch and falls back to the
		// superclass paint.
		try {
			// Get fresh viewer cell from event
			ViewerCell cell = getViewerCell(event, element);

			// Save colors
			GC gc = event.gc;
			// Saved so the GC's colors can be put back after this cell, keeping later drawing
			// unaffected.
			Color oldForeground = gc.getForeground();
			Color oldBackground = gc.getBackground();

			// Check foreground
			Color foreground = cell.getForeground();
			if (foreground != null)
				gc.setForeground(foreground);

			// Check background
			Color background = cell.getBackground();
			if (background != null)
				gc.setBackground(background);

			// Check image
			Image image = cell.getImage();
			if (image != null) {
				Rectangle imageBounds = cell.getImageBounds();
				if (imageBounds != null) {
					Rectangle bounds = image.getBounds();
					// Centers the image in its bounds: a 20-wide slot with a 16-wide image gives
					// an offset of 2, and a larger image is clamped to the slot's left edge.
					int x = imageBounds.x + Math.max(0, (imageBounds.width - bounds.width) / 2);
					int y = imageBounds.y + Math.max(0, (imageBounds.height - bounds.height) / 2);
					gc.drawImage(image, x, y);
				}
			}

			// Check and use text layout to display the text
			Rectangle textBounds = cell.getTextBounds();
			if (textBounds != null) {
				TextLayout textLayout = getSharedTextLayout(event.display);
				Rectangle layoutBounds = textLayout.getBounds();
				int x;
				int style = getColumnViewerOwner(cell).getStyle();
				// Alignment comes from the owning column's style: with x 10, width 100 and layout
				// width 40, right gives 70, center gives 40 and left gives 10.
				if ((style & SWT.RIGHT) != 0) {
					x = textBounds.x + textBounds.width - layoutBounds.width;
				} else if ((style & SWT.CENTER) != 0) {
					x = textBounds.x + (textBounds.width - layoutBounds.width) / 2;
				} else {
					x = textBounds.x;
				}
				// Centers vertically, clamped so taller text starts at the top of its bounds.
				int y = textBounds.y + Math.max(0, ((textBounds.height - layoutBounds.height) / 2));
				textLayout.draw(gc, x, y);
			}

			// Restore colors
			gc.setForeground(oldForeground);
			gc.setBackground(oldBackground);
		} catch (Exception e) {
			super.paint(event, element);
		}
	}

	@SuppressWarnings("unchecked")
	private TextLayout getSharedTextLayout(Display display) throws Exception {
		// Looked up by name on each call and made accessible before invoking it on this provider.
		Method m_getSharedTextLayout = StyledCellLabelProvider.class.getDeclaredMethod("getSharedTextLayout",
				new Class[] { Display.class });
		m_getSharedTextLayout.setAccessible(true);
		return (TextLayout) m_getSharedTextLayout.invoke(this, new Object[] { display });
	}

	@SuppressWarnings("unchecked")
	private ViewerCell getViewerCell(Event event, Object element) throws Exception {
		// Maps the event's item to its viewer row through a ColumnViewer method found by name.
		Method m_getViewerRowFromItem = ColumnViewer.class.getDeclaredMethod("getViewerRowFromItem",
				new Class[] { Widget.class });
		m_getViewerRowFromItem.setAccessible(true);
		ViewerRow row = (ViewerRow) m_getViewerRowFromItem.invoke(this.getViewer(), new Object[] { event.item });

		Constructor<ViewerCell> c_ViewerCell = ViewerCell.class.getDeclaredConstructor(new Class[] { ViewerRow.class,
				int.class, Object.class });
		c_ViewerCell.setAccessible(true);

		// Builds a fresh cell for the event's column index with the given element.
		return c_ViewerCell.newInstance(new Object[] { row, event.index, element });
	}

	@SuppressWarnings("unchecked")
	private Widget getColumnViewerOwner(ViewerCell cell) throws Exception {
		Method m_getColumnViewerOwner = ColumnViewer.class.getDeclaredMethod("getColumnViewerOwner",
				new Class[] { int.class });
		m_getColumnViewerOwner.setAccessible(true);
		// Returns the column widget whose style bits decide text alignment in paint.
		return (Widget) m_getColumnViewerOwner.invoke(this.getViewer(), new Object[] { cell.getColumnIndex() });
	}

}
