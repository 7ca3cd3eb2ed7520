package gaia.cu1.tools.graphics.util;

import org.jfree.chart.renderer.PaintScale;

/**
 * A colour scale: a jfreechart {@link PaintScale} whose stops can be gamma-corrected and reversed.
 */
public interface ColorScale extends PaintScale {

	/**
	 * Applies a gamma (power) correction to the stops, replacing the current one.
	 * 
	 * @param newGamma the new gamma level
	 */
	void setGamma(double newGamma);

	/**
	 * Reverses the order of the colours over the same range; a second call restores it.
	 */
	void invert();
}
