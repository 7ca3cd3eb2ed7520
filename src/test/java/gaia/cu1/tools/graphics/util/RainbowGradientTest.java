/*
 * Tests RainbowGradient as a colour scale. Colours are interpolated linearly between stops and
 * clamp outside the bounds. It also checks that explicit stops are validated, that gamma moves the
 * inner stops and can be undone, that invert reverses the colours, and that a cloned renderer
 * holds its own gradient.
 */
package gaia.cu1.tools.graphics.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import java.awt.Color;

import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.junit.Test;

public class RainbowGradientTest {

	private static final Color GREY = new Color(100, 100, 100);

	/** Stops black, grey, light grey at 0, 0.5, 1. */
	private static RainbowGradient greys() {
		return new RainbowGradient(0, 1, new Color[] { Color.BLACK, GREY, new Color(200, 200, 200) });
	}

	/**
	 * Reads the red channel of the colour that the scale returns for x.
	 */
	private static int red(ColorScale scale, double x) {
		return ((Color) scale.getPaint(x)).getRed();
	}

	@Test
	public void coloursAtTheBoundsAndBetweenStops() {
		// stops 0, 0.25, 0.5, 0.75, 1
		RainbowGradient g = new RainbowGradient(0, 1, RainbowGradient.defaultDiverging);
		assertEquals(0.0, g.getLowerBound(), 0);
		assertEquals(1.0, g.getUpperBound(), 0);
		// Values below the lower bound take the first colour, and values above the upper bound
		// take the last.
		assertEquals(new Color(0, 0, 220), g.getPaint(0));
		assertEquals(Color.red, g.getPaint(1));
		assertEquals(new Color(0, 0, 220), g.getPaint(-5));
		assertEquals(Color.red, g.getPaint(5));
		assertEquals(Color.white, g.getPaint(0.5));
		// halfway from (0, 0, 220) to (0, 255, 255), channels truncated
		assertEquals(new Color(0, 127, 237), g.getPaint(0.125));
	}

	@Test
	public void explicitStopsMustBeSortedAndMatchTheColours() {
		RainbowGradient g = new RainbowGradient(new Color[] { Color.BLACK, Color.WHITE }, new double[] { 10, 20 });
		// 15 lies halfway between 10 and 20, and 255 / 2 truncates to 127 on each channel.
		assertEquals(new Color(127, 127, 127), g.getPaint(15));
		try {
			new RainbowGradient(new Color[] { Color.BLACK, Color.WHITE }, new double[] { 20, 10 });
			fail("unsorted values accepted");
		} catch (IllegalArgumentException expected) {
		}
		try {
			// Three values against two colours are refused.
			new RainbowGradient(new Color[] { Color.BLACK, Color.WHITE }, new double[] { 0, 1, 2 });
			fail("unequal lengths accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void gammaMovesTheInnerStopsAndCanBeUndone() {
		RainbowGradient g = greys();
		assertEquals(100, red(g, 0.5));
		g.setGamma(2);
		// the middle stop moves to sqrt(0.5), so 0.5 lies 0.707 of the way from black to grey
		assertEquals(70, red(g, 0.5));
		// Gamma leaves the end stops at 0 and 1 unchanged.
		assertEquals(0, red(g, 0));
		assertEquals(200, red(g, 1));
		g.setGamma(1);
		// A delta of 1 allows for rounding when the stop moves back.
		assertEquals(100, red(g, 0.5), 1);
	}

	@Test
	public void invertReversesTheColoursAndTogglesBack() {
		RainbowGradient g = greys();
		g.invert();
		assertEquals(200, red(g, 0));
		assertEquals(0, red(g, 1));
		// After inversion, grey sits at 0.5 and black at 1, so 0.75 is halfway from 100 to 0,
		// which gives 50.
		assertEquals(50, red(g, 0.75));
		g.invert();
		assertEquals(0, red(g, 0));
	}

	@Test
	public void aClonedRendererGetsItsOwnGradient() throws CloneNotSupportedException {
		RainbowGradient g = greys();
		XYBlockRenderer renderer = new XYBlockRenderer();
		renderer.setPaintScale(g);
		// The clone holds a different gradient instance, so changing the copy's gamma leaves the
		// original at 100.
		XYBlockRenderer copy = (XYBlockRenderer) renderer.clone();
		assertNotSame(g, copy.getPaintScale());
		((ColorScale) copy.getPaintScale()).setGamma(2);
		assertEquals(70, red((ColorScale) copy.getPaintScale(), 0.5));
		assertEquals(100, red(g, 0.5));
	}
}
