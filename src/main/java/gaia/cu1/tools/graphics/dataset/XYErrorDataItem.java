package gaia.cu1.tools.graphics.dataset;

/**
 * An (x, y) data item with an error on each coordinate.
 */
public interface XYErrorDataItem extends XYDataItem {

	double getXError();

	double getYError();
}
