package gaia.cu1.tools.graphics.dataset;

/**
 * An (x, y) data item.
 */
public interface XYDataItem {

	double getX();

	double getY();
}
