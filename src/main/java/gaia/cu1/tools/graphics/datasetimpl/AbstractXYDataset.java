package gaia.cu1.tools.graphics.datasetimpl;

import java.awt.Color;
import java.awt.Shape;
import java.io.Serializable;

/**
 * Base of the XY datasets: a named series of items with the shape and colour it is drawn with.
 * 
 * @param <T> the type of the items
 */
public abstract class AbstractXYDataset<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private String seriesKey;

	private Shape shape;

	private Color color;

	/**
	 * Constructor for subclasses.
	 */
	protected AbstractXYDataset() {
	}

	/**
	 * @param seriesKey the series name
	 */
	protected AbstractXYDataset(String seriesKey) {
		this.seriesKey = seriesKey;
	}

	/**
	 * @return the series name
	 */
	public String getSeriesKey() {
		return seriesKey;
	}

	public Shape getShape() {
		return shape;
	}

	public void setShape(Shape shape) {
		this.shape = shape;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * @param index the index of an item, from 0 to size() - 1
	 * @return the item at that index
	 */
	public abstract T get(int index);

	/**
	 * @return the number of items
	 */
	public abstract int size();

	/**
	 * Removes every item.
	 */
	public abstract void clear();
}
