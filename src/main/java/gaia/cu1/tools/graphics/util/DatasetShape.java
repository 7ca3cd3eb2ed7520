package gaia.cu1.tools.graphics.util;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/**
 * Shapes for the points of a dataset, centred on the origin and 6 units across.
 */
public final class DatasetShape {

	/** Half the width of every shape. */
	private static final double SIZE = 3.0;

	private DatasetShape() {
	}

	/**
	 * @return a five-pointed star
	 */
	public static Shape star() {
		Path2D.Double star = new Path2D.Double();
		for (int i = 0; i < 10; i++) {
			// points alternate between the outer and the inner radius, starting at the top
			double r = (i % 2 == 0) ? SIZE : SIZE * 0.4;
			double angle = Math.PI * i / 5 - Math.PI / 2;
			if (i == 0) {
				star.moveTo(r * Math.cos(angle), r * Math.sin(angle));
			} else {
				star.lineTo(r * Math.cos(angle), r * Math.sin(angle));
			}
		}
		star.closePath();
		return star;
	}

	/**
	 * @return a circle
	 */
	public static Shape circle() {
		return new Ellipse2D.Double(-SIZE, -SIZE, 2 * SIZE, 2 * SIZE);
	}

	/**
	 * @return a square
	 */
	public static Shape square() {
		return new Rectangle2D.Double(-SIZE, -SIZE, 2 * SIZE, 2 * SIZE);
	}

	/**
	 * @return a triangle pointing up
	 */
	public static Shape triangle() {
		Path2D.Double triangle = new Path2D.Double();
		triangle.moveTo(0, -SIZE);
		triangle.lineTo(SIZE, SIZE);
		triangle.lineTo(-SIZE, SIZE);
		triangle.closePath();
		return triangle;
	}
}
