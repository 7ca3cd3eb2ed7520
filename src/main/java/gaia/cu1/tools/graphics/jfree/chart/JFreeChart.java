/*
 * Computes how large a chart must be to hold a given plot area, by growing that rectangle by each
 * visible title's arranged size and then by the chart padding. expandPlotToChartArea visits the
 * subtitles and then the main title, and passes each one to expandWithTitleArea. That method
 * arranges the title against the current rectangle and adds the title's height (top or bottom
 * edge) or width (left or right edge). The rectangle is changed in place, so each title is
 * measured against the size already grown by the titles before it. Aligning a title's area relies
 * on a reflective call to a non-public superclass method.
 */
package gaia.cu1.tools.graphics.jfree.chart;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.jfree.chart.block.LengthConstraintType;
import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.title.Title;
import org.jfree.chart.ui.HorizontalAlignment;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.Size2D;
import org.jfree.chart.ui.VerticalAlignment;
import org.jfree.data.Range;

public class JFreeChart extends org.jfree.chart.JFreeChart {

	// FIXME Extending class through reflection is not fault tolerant w.r.t.
	// changes in jFreeChart API, which is quite undesirable.
	
	
	/** Class generated serialVersionUID */
	private static final long serialVersionUID = 1L;

	public JFreeChart(Plot plot) {
		super(plot);
	}

	
	/**
	 * Expands the given plot area by the space needed for the visible titles
	 * and by the chart padding.
	 * 
	 * @param g2
	 * @param plotArea
	 */
	public void expandPlotToChartArea(Graphics2D g2, Rectangle2D plotArea) {
		// now come titles...
		// FIXME: work copy!
		Rectangle2D result = plotArea;
		// Subtitles are visited from last to first. Because result is the same object as plotArea,
		// every call grows plotArea itself.
		for (int ti = this.getSubtitles().size() - 1; ti >= 0; ti--) {
			Title currentTitle = this.getSubtitles().get(ti);
			if (currentTitle.isVisible()) {
				expandWithTitleArea(g2, result, currentTitle);
   	        }
		}

		// selected title
		if (this.getTitle() != null) {
			// The main title is handled only after all subtitles, and only when it is visible.
			if (this.getTitle().isVisible()) {
   	            expandWithTitleArea(g2, result, this.getTitle());
   	        }
		}
		
		// Keeps the original origin. For example, a 400x300 area with a top title 20 high, a left
		// title 30 wide and padding of 5 on every side becomes 430x320 after the titles and
		// 440x330 after the padding.
		plotArea.setRect(plotArea.getX(), plotArea.getY(), 
				result.getWidth() + this.getPadding().getLeft() + this.getPadding().getRight(), 
				result.getHeight() + this.getPadding().getTop() + this.getPadding().getBottom());
	}

	
	private void expandWithTitleArea(Graphics2D g2, Rectangle2D rect,
            Title title) {
		RectangleEdge position = title.getPosition();
		Size2D size;
		Rectangle2D titleArea;
		double ww = rect.getWidth();
		double hh = rect.getHeight();
		double width = rect.getWidth();
		double height = rect.getHeight();
		// The title may take any width from 0 to the current width and any height from 0 to the
		// current height.
		RectangleConstraint constraint = new RectangleConstraint(ww, 
				new Range(0.0, ww), LengthConstraintType.RANGE, hh, 
				new Range(0.0, hh), LengthConstraintType.RANGE);
		
		// To make the method call createAlignedRectangle2D() accessible we needed to rely on reflection
		Method createAlignedRectangle2DMethod = null;
		try {
			// Looks up createAlignedRectangle2D on the class directly above the runtime class. A
			// missing method or a security refusal is rethrown as a RuntimeException.
			createAlignedRectangle2DMethod = this.getClass().getSuperclass().getDeclaredMethod(
					"createAlignedRectangle2D", Size2D.class, Rectangle2D.class, HorizontalAlignment.class,
					VerticalAlignment.class);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		}
		// Needed so that invoke can call the method despite its access modifier.
		createAlignedRectangle2DMethod.setAccessible(true);
		// Top and bottom titles add their arranged height only and leave the width unchanged.
		if (position == RectangleEdge.TOP) {
			size = title.arrange(g2, constraint);
			try {
				titleArea = (Rectangle2D) 
					createAlignedRectangle2DMethod.invoke(
						this, size, rect, title.getHorizontalAlignment(), VerticalAlignment.TOP);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
			height += size.height;
		}
		else if (position == RectangleEdge.BOTTOM) {
			size = title.arrange(g2, constraint);
			try {
				titleArea = (Rectangle2D) 
					createAlignedRectangle2DMethod.invoke(
						this, size, rect, title.getHorizontalAlignment(), VerticalAlignment.BOTTOM);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
			height += size.height;
		}
		else if (position == RectangleEdge.RIGHT) {
			// Right and left titles add their arranged width only and leave the height unchanged.
			size = title.arrange(g2, constraint);
			try {
				titleArea = (Rectangle2D) 
					createAlignedRectangle2DMethod.invoke(
						this, size, rect, HorizontalAlignment.RIGHT, title.getVerticalAlignment());
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
			width += size.width;
		}
		else if (position == RectangleEdge.LEFT) {
			size = title.arrange(g2, constraint);
			try {
				titleArea = (Rectangle2D) 
					createAlignedRectangle2DMethod.invoke(
						this, size, rect, HorizontalAlignment.LEFT, title.getVerticalAlignment());
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
			width += size.width;
		}
		// For a title at any other edge, width and height still hold the starting values, so the
		// rectangle keeps its size.
		rect.setRect(rect.getX(), rect.getY(), width, height);	
	}
}
