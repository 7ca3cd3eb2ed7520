package gaia.cu1.tools.util;

import gaia.cu1.tools.dal.file.fits.GaiaFitsHeader;
import gaia.cu1.tools.dal.file.fits.GaiaNomTamFitsFactory;
import gaia.cu1.tools.exception.GaiaDataAccessException;
import gaia.cu1.tools.exception.GaiaException;
import gaia.cu1.tools.exception.GaiaInvalidDataException;
import gaia.cu1.tools.exception.GaiaNumericException;
import gaia.cu1.tools.numeric.algebra.GVector2d;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import nom.tam.fits.Fits;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;
import nom.tam.fits.ImageData;
import nom.tam.fits.ImageHDU;
import nom.tam.util.FitsOutputStream;

/**
 * Pixels are held row-major as data[y][x]: sizeX is the row length and sizeY the number of rows.
 * Size getters read data[0], so an image with no rows throws.
 */
public class Image {

    private LimitStrategy limitStrategy = LimitStrategy.ERROR;

    protected double[][] data;
    protected String filename;
    private Header header;
    private File fitsFile;

    /**
     * Decides what getValueSpecial and addValueSpecial do with positions outside the grid: throw,
     * use 0, wrap around, or reflect.
     */
    public enum LimitStrategy {
        ERROR, ZERO, LOOP, MIRROR
    }

    protected Image() {
        this.data = null;
        this.header = new Header();
    }

    /**
     * Constructor with size only.
     * 
     * @param thesizeX
     *            X size.
     * @param thesizeY
     *            Y size.
     */
    public Image(int thesizeX, int thesizeY) {
        // The array is zero-filled, with rows indexed by y.
        data = new double[thesizeY][thesizeX];
        this.header = new Header();
    }

    /**
     * The given array is kept as is, without a copy.
     */
    public Image(double[][] thedata) {
        this.data = thedata;
        this.header = new Header();
    }

    /**
     * Constructor with data array and header.
     * 
     * @param thedata
     *            image data
     * @param theheader
     *            fits header
     */
    public Image(double[][] thedata, GaiaFitsHeader theheader) {
        this.data = thedata;
        this.header = GaiaNomTamFitsFactory.fromGaiaFitsHeader(theheader);
    }

    /**
     * Loading from a fits file.
     * 
     * @param fitsFileName
     *            file path.
     * @throws GaiaDataAccessException
     */
    public Image(String fitsFileName) throws GaiaDataAccessException {
        this.data = null;
        this.loadFromFits(fitsFileName);
    }

    /**
     * Loading from an URL.
     * 
     * @param fitsUrl
     *            URL.
     * @throws GaiaDataAccessException
     */
    public Image(URL fitsUrl) throws GaiaDataAccessException {
        this.data = null;
        this.loadFromFits(fitsUrl);
    }

    /**
     * Copy method.
     * 
     * @return a copy of this.
     * @throws GaiaException
     */
    public Image copy() throws GaiaException {
        double[][] data2;
        Image result;
        // copy data
        data2 = copyData();
        // create object to be the copy
        result = new Image(data2);

        // Set the header
        if (header != null && header.getNumberOfCards() > 0) {
            // The header is copied only when it has cards. The limit strategy is copied as well.
            result.setHeaderInternal(copyHeaderInternal());
        }
        // Set the limit strategy
        result.setLimitStrategy(this.limitStrategy);
        return result;
    }

    public double[][] copyData() {
        double[][] data2;
        // Each row is copied, so the result shares no rows with this image.
        data2 = new double[this.getSizeY()][this.getSizeX()];
        for (int i = 0; i < this.getSizeY(); i++) {
            System.arraycopy(this.data[i], 0, data2[i], 0, this.getSizeX());
        }
        return data2;
    }

    /**
     * @return the header of this Image
     * @throws GaiaInvalidDataException
     **/
    public GaiaFitsHeader copyFitsHeader() throws GaiaInvalidDataException {
        return GaiaNomTamFitsFactory.toGaiaFitsHeader(copyHeaderInternal());
    }

    /**
     * @return the header of this Image
     * @throws GaiaInvalidDataException
     **/
    private Header copyHeaderInternal() throws GaiaInvalidDataException {
        Header aheader;
        HeaderCard c;

        aheader = getHeaderInternal();
        // Create a new object which will be the deep copy of the first one.

        final Header imHead = new Header();
        if (aheader != null && aheader.getNumberOfCards() > 0) {
            try {
                // If looking up SIMPLE throws, the copy fails with GaiaInvalidDataException.
                aheader.findKey("SIMPLE");
            } catch (final Exception e) {
                throw new GaiaInvalidDataException("Can not add Header key SIMPLE", e);
            }

            c = aheader.nextCard();
            // Cards are taken from the current cursor position. The loop runs once per card and
            // skips nulls, so at most getNumberOfCards cards are copied.
            for (int i = 0; i < aheader.getNumberOfCards(); i++) {
                try {
                    if (null != c) {
                        imHead.addValue(c.getKey(), c.getValue(), c.getComment());
                    }
                } catch (final HeaderCardException e) {
                    throw new GaiaInvalidDataException("Can not add Header key" + c.getKey(), e);
                }
                c = aheader.nextCard();
            }
        }
        return imHead;
    }

    public int getSizeX() {
        // Assumes every row has the length of row 0.
        return data[0].length;
    }

    public int getSizeY() {
        return data.length;
    }

    public double[][] getData() {
        return data;
    }

    public void setData(double[][] d) throws GaiaInvalidDataException {
        // If we don't have a previous data set yet
        if (this.data == null) {
            // The first assignment accepts any array. Later ones must match the current row count
            // and row length, and a null argument then fails on d.length.
            this.data = d;
        } else if (d.length == 0) {
            throw new GaiaInvalidDataException("passed array of size 0, can't set data.");
        } else {
            // Check array sizes
            if (d.length != this.data.length || d[0].length != this.data[0].length) {
                throw new GaiaInvalidDataException("Image size mismatch, can't set data.");
            }
            this.data = d;
        }
    }

    public void setLimitStrategy(LimitStrategy strategy) {
        this.limitStrategy = strategy;
    }

    public int getCenterX() {
        // Returns the middle index, or the lower of the two middle indices for an even size: size
        // 5 gives 2, size 4 gives (int) 1.5 = 1.
        return (int) ((this.getSizeX() + 1) / 2.0 - 1.);
    }

    public int getCenterY() {
        return (int) ((this.getSizeY() + 1) / 2.0 - 1.);
    }

    public final double getValueSpecial(int posX, int posY) {
        if (posX >= 0 && posY >= 0 && posX < this.data[0].length && posY < this.data.length) {
            return this.data[posY][posX];
        }
        switch (this.limitStrategy) {
        case ZERO:
            return 0.0;
        case ERROR:
            throw new ArrayIndexOutOfBoundsException("Position outside image data.");
        case LOOP:
            // Java's % keeps the sign of the dividend, so the value is wrapped twice to land in
            // 0..n-1. For posX = -1 and n = 4: (-1 % 4 + 4) % 4 = 3.
            return this.data[(posY % this.getSizeY() + this.getSizeY()) % this.getSizeY()][(posX % this.getSizeX() + this.getSizeX())
                            % this.getSizeX()];
        case MIRROR:
            int x = posX;
            int y = posY;
            if (posX < 0) {
                // A negative index is folded so that -1 maps to 0 and -2 maps to 1, which repeats
                // the edge pixel.
                x = -posX - 1;
            }
            if (posY < 0) {
                y = -posY - 1;
            }
            // The reflection has period 2n. For n = 4, index 4 gives 3, 5 gives 2, 7 gives 0 and 8
            // gives 0, because x / n even takes x % n and odd takes n - 1 - x % n.
            return this.data[(y / this.getSizeY() % 2 == 0) ? y % this.getSizeY() : this.getSizeY() - 1
                    - (y % this.getSizeY())][(x / this.getSizeX() % 2 == 0) ? x % this.getSizeX() : this.getSizeX() - 1
                                            - (x % this.getSizeX())];
        default:
            return 0.0;
        }
    }

    /**
     * Out-of-range positions are mapped exactly as in getValueSpecial. ZERO discards the value, so
     * the image total then grows by less than value.
     */
    public final void addValueSpecial(int posX, int posY, double value) {
        if (posX >= 0 && posY >= 0 && posX < this.data[0].length && posY < this.data.length) {
            this.data[posY][posX] += value;
            return;
        }
        int x, y;
        switch (this.limitStrategy) {
        case ZERO:
            return;
        case ERROR:
            throw new ArrayIndexOutOfBoundsException("Position outside image data.");
        case LOOP:
            this.data[(posY % this.getSizeY() + this.getSizeY()) % this.getSizeY()][(posX % this.getSizeX() + this.getSizeX())
                            % this.getSizeX()] += value;
            break;
        case MIRROR:
            x = posX;
            y = posY;
            if (posX < 0) {
                x = -posX - 1;
            }
            if (posY < 0) {
                y = -posY - 1;
            }
            this.data[(y / this.getSizeY() % 2 == 0) ? y % this.getSizeY() : this.getSizeY() - 1
                    - (y % this.getSizeY())][(x / this.getSizeX() % 2 == 0) ? x % this.getSizeX() : this.getSizeX() - 1
                                            - (x % this.getSizeX())] += value;
            break;
        default:
            break;
        }
    }

    public final double getValueNearest(double posX, double posY) {
        // Rounds half away from zero: 2.5 gives 3, -2.5 gives -3, and -0.4 gives 0.
        return this.getValueSpecial((int) (posX + (posX < 0 ? -1. : 1.) * .5), (int) (posY + (posY < 0 ? -1. : 1.) * .5));
    }

    public final double getValueBilinear(double posX, double posY) {
        // x1 truncates toward zero and x2 is the neighbour further from zero. For posX = -1.3, x1
        // = -1, x2 = -2 and t = 0.3, and the four weights sum to 1.
        final int x1 = (int) posX;
        final int x2 = x1 + (posX < 0 ? -1 : posX > x1 ? 1 : 0);

        final int y1 = (int) posY;
        final int y2 = y1 + (posY < 0 ? -1 : posY > y1 ? 1 : 0);

        final double t = Math.abs(posX - x1);
        final double u = Math.abs(posY - y1);

        // A whole non-negative position takes x2 = x1 (or y2 = y1), whose weight is 0, so a
        // position exactly on the last column or row reads no pixel past the edge.
        return (1 - t) * (1 - u) * this.getValueSpecial(x1, y1) + t * (1 - u) * this.getValueSpecial(x2, y1)
                + t * u * this.getValueSpecial(x2, y2) + (1 - t) * u * this.getValueSpecial(x1, y2);
    }

    /**
     * Reads data directly and ignores the limit strategy. x1 + 1 and y1 + 1, or x1 - 1 for
     * negatives, must be valid indices unless the position is a whole number there.
     */
    public final double getValueBilinearNoCheck(double posX, double posY) {
        final int x1 = (int) posX;
        final int x2 = x1 + (posX < 0 ? -1 : posX > x1 ? 1 : 0);

        final int y1 = (int) posY;
        final int y2 = y1 + (posY < 0 ? -1 : posY > y1 ? 1 : 0);

        final double t = Math.abs(posX - x1);
        final double u = Math.abs(posY - y1);

        return (1 - t) * (1 - u) * this.data[y1][x1] + t * (1 - u) * this.data[y1][x2]
                + t * u * this.data[y2][x2] + (1 - t) * u * this.data[y2][x1];
    }

    public final void addValueBilinear(double posX, double posY, double value) {
        final int x1 = (int) posX;
        final int x2 = x1 + (posX < 0 ? -1 : posX > x1 ? 1 : 0);

        final int y1 = (int) posY;
        final int y2 = y1 + (posY < 0 ? -1 : posY > y1 ? 1 : 0);

        final double t = Math.abs(posX - x1);
        final double u = Math.abs(posY - y1);

        // The four shares add up to value. Shares that fall outside the grid follow the limit
        // strategy.
        this.addValueSpecial(x1, y1, (1 - t) * (1 - u) * value);
        this.addValueSpecial(x2, y1, t * (1 - u) * value);
        this.addValueSpecial(x2, y2, t * u * value);
        this.addValueSpecial(x1, y2, (1 - t) * u * value);
    }

    /**
     * Add the data of the given image to the data of this image.
     * 
     * @param image
     *            the image to sum with the current one
     * @throws GaiaInvalidDataException
     */

    public void sumWith(Image image) throws GaiaInvalidDataException {

        // Check for identical sizes
        if (image.getSizeX() == this.getSizeX() && image.getSizeY() == this.getSizeY()) {
            final double[][] data2 = image.getData();
            for (int i = 0; i < this.getSizeX(); i++) {
                for (int j = 0; j < this.getSizeY(); j++) {
                    this.data[j][i] += data2[j][i];
                }
            }
        } else {
            throw new GaiaInvalidDataException("Cannot sum 2 images of different sizes, Image1 is " + this.getSizeX() + "x"
                    + this.getSizeY() + " while Image2 is " + image.getSizeX() + "x" + image.getSizeY() + ".");
        }

    }

    /**
     * Add Image on a point of this and add.
     * 
     * @param image
     *            ImageOriginal which is added.
     * @param posX
     *            Position on X of the Image.
     * @param posY
     *            Position on Y of the Image.
     * @throws GaiaException
     */

    public void addImage(Image image, int posX, int posY) throws GaiaException {

        final double[][] data2 = image.getData();

        final int minX = Math.max(0, posX);
        final int minY = Math.max(0, posY);

        final int maxX = Math.min(this.getSizeX(), posX + image.getSizeX());
        final int maxY = Math.min(this.getSizeY(), posY + image.getSizeY());

        // dX always equals -posX, whichever sign posX has. For posX = -2, target column 0 reads
        // source column 2. An image lying entirely outside gives empty loops.
        final int dX = -Math.min(0, posX) - minX;
        final int dY = -Math.min(0, posY) - minY;

        for (int j = minY; j < maxY; j++) {
            for (int i = minX; i < maxX; i++) {
                this.data[j][i] += data2[j + dY][i + dX];
            }
        }
    }

    /**
     * Substract Image on a point of this and add.
     * 
     * @param image
     *            the ImageOriginal which is substracted.
     * @param posX
     *            the position on X of the Image.
     * @param posY
     *            the position on Y of the Image.
     * @throws GaiaException
     */

    public void subImage(Image image, int posX, int posY) throws GaiaException {

        final double[][] data2 = image.getData();

        final int minX = Math.max(0, posX);
        final int minY = Math.max(0, posY);

        final int maxX = Math.min(this.getSizeX(), posX + image.getSizeX());
        final int maxY = Math.min(this.getSizeY(), posY + image.getSizeY());

        // Same clipping as addImage, with source index i - posX.
        final int dX = -Math.min(0, posX) - minX;
        final int dY = -Math.min(0, posY) - minY;

        for (int j = minY; j < maxY; j++) {
            for (int i = minX; i < maxX; i++) {
                this.data[j][i] -= data2[j + dY][i + dX];
            }
        }
    }

    /**
     * Paste Image on a point of this.
     * 
     * @param image
     *            the ImageOriginal which is added.
     * @param posX
     *            the position on X of the Image.
     * @param posY
     *            the position on Y of the Image.
     */

    public void pasteImage(Image image, int posX, int posY) {

        final double[][] data2 = image.getData();

        final int minX = Math.max(0, posX);
        final int minY = Math.max(0, posY);

        final int maxX = Math.min(this.getSizeX(), posX + image.getSizeX());
        final int maxY = Math.min(this.getSizeY(), posY + image.getSizeY());

        // Same clipping as addImage. Overlapping pixels are replaced, not summed.
        final int dX = -Math.min(0, posX) - minX;
        final int dY = -Math.min(0, posY) - minY;
        for (int j = minY; j < maxY; j++) {
            for (int i = minX; i < maxX; i++) {
                this.data[j][i] = data2[j + dY][i + dX];
            }
        }

    }

    /**
     * Extract a subimage in the data (only pixel values)
     * 
     * @param subSizeX
     *            the size on X of the requested subimage
     * @param subSizeY
     *            the size on Y of the requested subimage
     * @param startX
     *            the position on X of the lower left corner from where to extract the subimage from input image
     * @param startY
     *            the position on Y of the lower left corner from where to extract the subimage from input image
     * @return an Image object for the saved subimage without, for now, update of the header.
     */
    public Image extractSubImage(int subSizeX, int subSizeY, int startX, int startY) {

        int theRow;
        int theCol;
        final Image subImage = new Image(subSizeX, subSizeY);

        try {
            for (int i = 0; i < subSizeX; i++) {
                // theRow holds the source x index and theCol the y index. A window not fully
                // inside the source throws, and the partly filled result is discarded.
                theRow = i + startX;
                for (int j = 0; j < subSizeY; j++) {
                    theCol = j + startY;
                    subImage.data[j][i] = this.data[theCol][theRow];
                }
            }
        } catch (final ArrayIndexOutOfBoundsException e) {
            throw new RuntimeException("Try to extract sub image not fully included in the original image at " + startX + ","
                            + startY, e);
        }
        return subImage;
    }

    /**
     * Collapse the image. Sum each column.
     * 
     * @return the output 1D array.
     */

    public double[] collapseX() {

        final double[] outArray = new double[this.getSizeX()];

        for (int i = 0; i < this.getSizeX(); i++) {
            for (int j = 0; j < this.getSizeY(); j++) {
                outArray[i] += this.data[j][i];
            }
        }

        return outArray;
    }

    /**
     * Collapse the image. Sum each line.
     * 
     * @return the output 1D array
     */

    public double[] collapseY() {

        final double[] outArray = new double[this.getSizeY()];

        for (int j = 0; j < this.getSizeY(); j++) {
            for (int i = 0; i < this.getSizeX(); i++) {
                outArray[j] += this.data[j][i];
            }
        }

        return outArray;
    }

    /**
     * Sets all the pixels to a constant value.
     * 
     * @param val
     *            the wanted value
     */
    public void setAllValues(double val) {
        for (int i = 0; i < this.getSizeX(); i++) {
            for (int j = 0; j < this.getSizeY(); j++) {
                this.data[j][i] = val;
            }
        }
    }

    /**
     * Adds a value (can be negative) to all the pixels
     * 
     * @param val
     *            the value to add
     */
    public void addToAll(double val) {
        for (int i = 0; i < this.getSizeX(); i++) {
            for (int j = 0; j < this.getSizeY(); j++) {
                this.data[j][i] += val;
            }
        }
    }

    public void mult(double val) {
        for (int i = 0; i < this.getSizeX(); i++) {
            for (int j = 0; j < this.getSizeY(); j++) {
                this.data[j][i] *= val;
            }
        }
    }

    public void abs() {
        for (int i = 0; i < this.getSizeX(); i++) {
            for (int j = 0; j < this.getSizeY(); j++) {
                this.data[j][i] = Math.abs(this.data[j][i]);
            }
        }
    }

    public double getSum() {
        double sum = 0.0;
        for (int i = 0; i < this.getSizeX(); i++) {
            for (int j = 0; j < this.getSizeY(); j++) {
                sum += this.data[j][i];
            }
        }
        return sum;
    }

    public double getMean() {
        // Mean over all sizeX * sizeY pixels.
        return this.getSum() / (this.getSizeX() * this.getSizeY());
    }

    public void normalize() {
        // A zero sum gives an infinite factor, so pixels become infinite or NaN.
        this.mult(1.0 / this.getSum());
    }

    public double getRms() {
        double rms = 0.;
        final double average = this.getMean();

        for (int i = 0; i < this.getSizeX(); i++) {
            for (int j = 0; j < this.getSizeY(); j++) {
                rms += (this.data[j][i] - average) * (this.data[j][i] - average);
            }
        }

        // Population RMS, dividing by N rather than N - 1.
        return Math.sqrt(rms / (this.getSizeX() * this.getSizeY()));
    }

    /**
     * Get the image and return this image with a symmetry transformation applied : 1 : sym X (vertical symmetry) 0 : sym
     * + X + Y (central symmetry) -1 : sym Y (horizontal symmetry)
     * 
     * @param sym
     *            the symmetry
     * @return the symmetrical image.
     * @throws GaiaException
     */

    public Image symetry(int sym) throws GaiaException {

        int i;

        final int sizeX = this.getSizeX();
        final int sizeY = this.getSizeY();

        final Image symetric = new Image(sizeX, sizeY);

        final double[][] dataTrans = new double[sizeY][sizeX];
        final double[][] dataInit = this.getData();

        // -1 reverses the row order, 1 reverses each row, and 0 does both. This image is left
        // unchanged.
        switch (sym) {
        // horizontal symmetry
        case -1:
            for (int j = 0; j < sizeY; j++) {
                for (i = 0; i < sizeX; i++) {
                    dataTrans[j][i] = dataInit[sizeY - j - 1][i];
                }
            }
            break;

        // central symmetry
        case 0:
            for (int j = 0; j < sizeY; j++) {
                for (i = 0; i < sizeX; i++) {
                    dataTrans[j][i] = dataInit[sizeY - j - 1][sizeX - i - 1];
                }
            }
            break;

        // Vertical symmetry
        case 1:
            for (int j = 0; j < sizeY; j++) {
                for (i = 0; i < sizeX; i++) {
                    dataTrans[j][i] = dataInit[j][sizeX - i - 1];
                }
            }
            break;
        default:
            throw new GaiaNumericException("unknown kind of transformation");
        }
        // The new image has the same size, so the size check in setData passes.
        symetric.setData(dataTrans);
        return symetric;
    }

    /**
     * Load image from file.
     * 
     * The file is automatically closed after reading. PHeader will be replaced by those read in the file. This method
     * always reads the first HDU of the FITS.
     * 
     * @param fitsFileName
     *            file path.
     * @throws GaiaDataAccessException
     */
    public final void loadFromFits(String fitsFileName) throws GaiaDataAccessException {
        // filename is set before reading, so it holds this path even if loading fails.
        this.filename = fitsFileName;
        try (Fits f = new Fits(fitsFileName)) {
            readData(f);
        } catch (Exception e) {
            throw new GaiaDataAccessException("Error reading FITS file " + fitsFileName, e);
        }
    }

    /**
     * Load image from file.
     * 
     * The file is automatically closed after reading. PHeader will be replaced by those read in the file. This method
     * always reads the first HDU of the FITS.
     * 
     * @param fitsFile
     *            the FITS file.
     * @param compressed
     *            {@code true} if the file is compressed
     * @throws GaiaDataAccessException
     */
    public void loadFromFitsFile(File fitsFile, boolean compressed) throws GaiaDataAccessException {
        this.fitsFile = fitsFile;
        try (Fits f = new Fits(fitsFile, compressed)) {
            readData(f);
        } catch (Exception e) {
            throw new GaiaDataAccessException("Error reading FITS file " + fitsFile.getPath(), e);
        }
    }

    /**
     * Load image from an URL.
     * 
     * The stream is automatically closed. PHeader will be replaced by those read in the file. This method always reads
     * the first HDU of the FITS.
     * 
     * @param fitsUrl
     *            URL.
     * @throws GaiaDataAccessException
     */
    public final void loadFromFits(URL fitsUrl) throws GaiaDataAccessException {
        try (Fits f = new Fits(fitsUrl)) {
            readData(f);
        } catch (Exception e) {
            throw new GaiaDataAccessException("Error reading FITS file " + fitsUrl, e);
        }
    }

    /**
     * Load image from a stream.
     * 
     * @param fitsStr
     *            input stream with header and data of FITS file
     * @param compressed
     *            {@code true} if the stream is compressed
     * @throws GaiaDataAccessException
     */
    public void loadFromFitsStream(InputStream fitsStr, boolean compressed) throws GaiaDataAccessException {
        try (Fits f = new Fits(fitsStr, compressed)) {
            readData(f);
        } catch (Exception e) {
            throw new GaiaDataAccessException("Error reading FITS stream", e);
        }
    }

    private void readData(Fits f) throws Exception {
        ImageHDU hdu;
        // Only the first HDU is read. A non-image HDU fails the cast, and the public loaders wrap
        // that in GaiaDataAccessException.
        hdu = (ImageHDU) f.readHDU();
        this.header = hdu.getHeader();
        // reading image size
        int sizeX, sizeY;
        sizeX = this.header.getIntValue("NAXIS1");
        sizeY = this.header.getIntValue("NAXIS2");
        // For BITPIX -64 the kernel array becomes the pixel array with no per-pixel conversion.
        if (this.header.getIntValue("BITPIX") == -64) {
            this.data = (double[][]) hdu.getKernel();
        } else if (this.header.getIntValue("BITPIX") == -32) {
            // NAXIS1 is the width and NAXIS2 the height. The loop walks pixels with one index: for
            // sizeX = 3, i = 7 is row 2, column 1.
            this.data = new double[sizeY][sizeX];
            float[][] data2 = (float[][]) hdu.getKernel();
            // conversion from float to double
            for (int i = 0; i < sizeX * sizeY; i++) {
                this.data[i / sizeX][i % sizeX] = data2[i / sizeX][i % sizeX];
            }
        } else if (this.header.getIntValue("BITPIX") == -16) {
            this.data = new double[sizeY][sizeX];
            // char is Java's unsigned 16-bit type, so values arrive as 0..65535.
            char[][] data2 = (char[][]) hdu.getKernel();
            // conversion from char to double
            for (int i = 0; i < sizeX * sizeY; i++) {
                this.data[i / sizeX][i % sizeX] = data2[i / sizeX][i % sizeX];
            }
        } else {
            throw new GaiaException("Fits file  must be coded with float or double (BITPIX=-32 or BITPIX=-64). Here BITPIX="
                            + this.header.getIntValue("BITPIX") + ".");
        }
        // final stream closing
        f.getStream().close();
    }

    /**
     * Loading from a fits file
     */
    public void loadFromFitsFile(File file) throws GaiaDataAccessException {
        loadFromFitsFile(file, false);
    }

    /**
     * Load image from a stream.
     * 
     * @param inStr
     *            input stream with header and data of FITS file
     * @throws GaiaDataAccessException
     */
    public void loadFromFitsStream(InputStream inStr) throws GaiaDataAccessException {
        loadFromFitsStream(inStr, false);
    }

    /**
     * Saves the image in FITS format. The created file is automatically closed.
     * 
     * @param fitsFileName
     *            file path.
     * @throws GaiaDataAccessException
     */
    public void saveToFits(String fitsFileName) throws GaiaDataAccessException {
        saveToFitsInternal(fitsFileName, this.header, -64);
    }

    /**
     * Saves the image in FITS format. The created file is automatically closed.
     * 
     * @param fitsFileName
     *            file path.
     * @param bitPix
     *            number of bits per pixel (-64, -32 or -16)
     * @throws GaiaDataAccessException
     */
    public void saveToFits(String fitsFileName, int bitPix) throws GaiaDataAccessException {
        saveToFitsInternal(fitsFileName, this.header, bitPix);
    }

    /**
     * Saves the image in FITS format. The created file is automatically closed.
     * 
     * @param fitsFileName
     *            file path.
     * @param theHeader
     *            The header
     * @param bitPix
     *            number of bits per pixel
     * @throws GaiaDataAccessException
     */
    public void saveToFits(String fitsFileName, GaiaFitsHeader theHeader, int bitPix) throws GaiaDataAccessException {
        saveToFitsInternal(fitsFileName, GaiaNomTamFitsFactory.fromGaiaFitsHeader(theHeader), bitPix);
    }

    /**
     * Saves the image in FITS format. The created file is automatically closed.
     * 
     * @param fitsFileName
     *            file path.
     * @param theHeader
     *            The header
     * @param bitPix
     *            number of bits per pixel
     * @throws GaiaDataAccessException
     */
    private void saveToFitsInternal(String fitsFileName, Header theHeader, int bitPix) throws GaiaDataAccessException {

        // The given header, or a new empty one, replaces this image's header and then receives the
        // structural cards below.
        if (theHeader == null) {
            this.header = new Header();
        } else {
            this.header = theHeader;
        }
        try {
            Fits f = new Fits();
            this.header.setSimple(true);
            this.header.addValue("BITPIX", bitPix, "number of bits per data pixel");
            this.header.addValue("NAXIS", 2, "number of data axes");
            this.header.addValue("NAXIS1", this.getSizeX(), "length of data in first dimension");
            this.header.addValue("NAXIS2", this.getSizeY(), "length of data in second dimension");

            ImageData d;
            if (bitPix == -64 || bitPix == -16 || bitPix == -32) {
                if (bitPix == -16) {
                    char[][] data2 = new char[getSizeY()][getSizeX()];
                    for (int i = 0; i < getSizeY(); i++) {
                        for (int j = 0; j < getSizeX(); j++) {
                            // Java narrows double to char through int. Fractions are truncated
                            // toward zero and values outside 0..65535 keep only the low 16 bits,
                            // so -1.0 is written as 65535.
                            data2[i][j] = (char) data[i][j];
                        }
                    }
                    d = new ImageData(data2);
                } else if (bitPix == -32) {
                    float[][] data2 = new float[getSizeY()][getSizeX()];
                    for (int i = 0; i < getSizeY(); i++) {
                        for (int j = 0; j < getSizeX(); j++) {
                            // float keeps about 7 significant digits, so precision is lost on
                            // saving.
                            data2[i][j] = (float) data[i][j];
                        }
                    }
                    d = new ImageData(data2);
                } else {
                    d = new ImageData(this.data);
                }
            } else {
                throw new GaiaException("Unsupported bitPix format : " + bitPix + "... Please add the feature in Image.java");
            }

            ImageHDU hdu = new ImageHDU(this.header, d);
            f.addHDU(hdu);

            // EXTEND is removed after the HDU is built, so the written header carries no EXTEND
            // card even if one was present at this point.
            this.header.deleteKey("EXTEND");

            // Files.newOutputStream creates or truncates the file, and try-with-resources closes
            // it even when writing fails.
            try (FitsOutputStream stream = new FitsOutputStream(Files.newOutputStream(Paths.get(fitsFileName)))) {
                f.write(stream);
            }
            // filename is updated only after a successful write.
            this.filename = fitsFileName;
        } catch (Exception e) {
            throw new GaiaDataAccessException("Error saving FITS file " + fitsFileName, e);
        }
    }

    public String getFilename() {
        return this.filename;
    }

    /**
     * @return the header of this Image
     **/
    public GaiaFitsHeader getFitsHeader() {
        return GaiaNomTamFitsFactory.toGaiaFitsHeader(getHeaderInternal());
    }

    /**
     * 
     * @return the header of this Image
     */
    private Header getHeaderInternal() {
        // Advances the header's card cursor until nextCard returns null, then returns the header
        // itself rather than a copy.
        if (this.header != null && this.header.getNumberOfCards() > 0) {
            // walk the card iterator up to the end of the header
            HeaderCard c = this.header.nextCard();
            while (c != null) {
                c = this.header.nextCard();
            }
        }
        return this.header;
    }

    /**
     * Set the header of the image.
     * 
     * @param h
     *            new header.
     */
    private void setHeaderInternal(Header h) {
        this.header = h;
    }

    public boolean isInside(GVector2d pos) {
        // Uses 1-based pixel-centre coordinates: a position is inside from 0.5 up to size + 0.5,
        // while the int overload is 0-based.
        return pos.x() >= 0.5 && pos.x() <= this.getSizeX() + 0.5
                        && pos.y() >= 0.5 && pos.y() <= this.getSizeY() + 0.5;
    }

    public boolean isInside(int x, int y) {
        return x >= 0 && x < this.getSizeX()
                        && y >= 0 && y < this.getSizeY();
    }

    /**
     * Add a point directly to the data array
     * 
     * @param pos
     *            position (PixX, PixY).
     * @param value
     *            value of the point.
     */
    public void drawPoint(GVector2d pos, double value) {
        // Converts 1-based to 0-based by truncating: x in 1.0..1.99 gives index 0, and x below 1
        // gives -1, which is skipped.
        int xindex = (int) pos.x() - 1;
        int yindex = (int) pos.y() - 1;
        if (this.isInside(xindex, yindex)) {
            this.data[yindex][xindex] = value;
        }
    }

    /**
     * Add a line directly to the data array
     * 
     * @param p1
     *            starting point.
     * @param p2
     *            end point.
     */
    public void drawLine(GVector2d p1, GVector2d p2) {
        GVector2d v = GVector2d.sub(p2, p1);
        double len = v.norm();
        v.normalize();

        // Draws (int) len + 2 points at unit steps from p1 with the fixed value 100000. For len =
        // 3.5, five points are drawn, the last 4 units from p1 and past p2.
        for (int i = 0; i <= (int) len + 1; i++) {
            this.drawPoint(new GVector2d(p1.x() + i * v.x(), p1.y() + i * v.y()), 100000.);
        }

    }

    public void drawCross(GVector2d pos, int radius) {
        this.drawLine(new GVector2d(pos.x() - radius, pos.y()),
                        new GVector2d(pos.x() + radius, pos.y()));
        this.drawLine(new GVector2d(pos.x(), pos.y() - radius),
                        new GVector2d(pos.x(), pos.y() + radius));
    }

    /**
     * Converts the image matrix in a 1D array.
     * 
     * @return the linear array
     */
    public double[] to1DRealArray() {

        final double[] a = new double[this.getSizeX() * this.getSizeY()];
        for (int i = 0; i < this.getSizeY(); i++) {
            // Row-major: row i starts at offset i * sizeX.
            System.arraycopy(this.data[i], 0, a, i * this.getSizeX(), this.getSizeX());
        }
        return a;
    }

    /**
     * Sets the image matrix from a 1D array.
     * 
     * @param a
     *            the array
     * @throws GaiaException
     *             thrown if the size of the array doesn't match the size of the image
     */
    public void from1DRealArray(double[] a) throws GaiaException {

        if (a.length != this.getSizeX() * this.getSizeY()) {
            throw new GaiaException("Array matrix size mismatch: inputSize=" + a.length + " imagesize="
                            + this.getSizeX() * this.getSizeY());
        }
        for (int i = 0; i < this.getSizeY(); i++) {
            // Copies into the existing rows, so arrays obtained earlier through getData see the
            // new values.
            System.arraycopy(a, i * this.getSizeX(), this.data[i], 0, this.getSizeX());
        }
    }

    public Image rebinLow(int binStepX, int binStepY) throws GaiaException {
        int l, k, n, m, nn, mm;
        double value;

        // Uses ceil, so edge bins may be partial. For sizeX = 10 and step 3 there are 4 columns,
        // the last covering only column 9. Bins hold sums, not means.
        int sizeX = (int) Math.ceil(1. * this.getSizeX() / binStepX);
        int sizeY = (int) Math.ceil(1. * this.getSizeY() / binStepY);

        final double[][] dataRes = new double[sizeY][sizeX];
        for (k = 0; k < sizeX; k++) {
            for (l = 0; l < sizeY; l++) {
                value = 0.;
                for (m = 0; m < binStepX; m++) {
                    for (n = 0; n < binStepY; n++) {
                        nn = l * binStepY + n;
                        mm = k * binStepX + m;
                        // Skips source pixels past the edge of a partial bin.
                        if ((nn < this.getSizeY()) && (mm < this.getSizeX())) {
                            value += this.data[nn][mm];
                        }
                    }
                }
                dataRes[l][k] = value;
            }
        }
        return new Image(dataRes);
    }

    /**
     * Replace the pixels beyond a threshold with a given value.
     * 
     * @param thresh
     *            threshold.
     * @param valuethresh
     *            value given to the thresholded pixels.
     * @param down
     *            true to replace the values below the threshold, false to replace those above it.
     * @return The thresholded image.
     */
    public Image threshold(double thresh, double valuethresh, boolean down) {

        // The returned image wraps this image's own array, so the replacement also changes this
        // image. Neither the header nor the limit strategy is carried over.
        final Image thresholdImage = new Image(this.getData());

        if (down) {
            for (int i = 0; i < thresholdImage.getSizeX(); i++) {
                for (int j = 0; j < thresholdImage.getSizeY(); j++) {
                    if (thresholdImage.data[j][i] < thresh) {
                        thresholdImage.data[j][i] = valuethresh;
                    }
                }
            }
        } else {
            for (int i = 0; i < thresholdImage.getSizeX(); i++) {
                for (int j = 0; j < thresholdImage.getSizeY(); j++) {
                    if (thresholdImage.data[j][i] > thresh) {
                        thresholdImage.data[j][i] = valuethresh;
                    }
                }
            }
        }

        return thresholdImage;
    }

    /**
     * Resampling of an image. The half of the output pixel size has to be superior to one pixel.
     * 
     * @param dx
     *            dx in sub-pixels.
     * @param dy
     *            dy in sub-pixels.
     * @param osamp
     *            Resampling factor.
     * @return The resampled image.
     * @throws GaiaException
     */

    public Image resample(double dx, double dy, double osamp) throws GaiaException {

        int w1, h1, w2, h2, ix, iy;
        int ny2, nx2, dix2, diy2, ix1, iy1, iys1a, interpw, interph, hmw, hmh, n, j, k, t;
        double xc1, yc1, xc2, yc2, fluxin, x, y, xs1, ys1, x1, y1;
        double dxm, dym, i2;

        int ix2, iy2, ny1, ixs2, iys2, index_mask, index_nmask, index_start;
        int index_pix12_t, index_pix1_t, index_pix2_t, index_pix1, index_pix2, index_pix12;
        double[] pix1;
        double[] pix12;
        double[] pix2;
        int[] nmask;
        double[] mask;
        int[] start;
        double val;

        // //Total flux in the input image
        fluxin = this.getSum();

        // //Input image size

        w1 = this.getSizeX();
        h1 = this.getSizeY();

        // //Resized image size in subpixels
        w2 = 2 * ((int) Math.ceil(w1 / osamp) / 2 + 1) + 1;
        h2 = 2 * ((int) Math.ceil(h1 / osamp) / 2 + 1) + 1;

        // w2 and h2 are always odd, so the output has a single middle pixel. For w1 = 10 and osamp
        // = 2: ceil(5.0) = 5, 5 / 2 = 2, (2 + 1) * 2 + 1 = 7.
        Image image2 = new Image(w2, h2);

        // //Pixel arrays of both images
        pix1 = this.converPixIma();
        pix2 = image2.converPixIma();

        // Sizes of the interpolation kernel
        interph = 6;
        interpw = 6;

        // Calculate the centre of the images in subpixels
        // First, calculate the geometric center in pixels

        xc1 = this.getCenterX();
        xc2 = image2.getCenterX();

        // Output column i maps to input position xs1 + i * osamp, in input pixels. This puts the
        // output centre on the input centre shifted by dx, and osamp is the output pixel size
        // measured in input pixels.
        xs1 = xc1 + dx - xc2 * osamp;

        if (((int) xs1) >= w1) {
            throw new GaiaException("xsl > w1");
        }

        ixs2 = 0;
        // Output columns that would map to a negative input position are skipped. For xs1 = -3 and
        // osamp = 2, dix2 = ceil(1.5) = 2, so the first two output columns stay zero and xs1
        // becomes 1; for xs1 = -1 and osamp = 1, only the first one is skipped.
        if (xs1 < 0.0) {
            dix2 = (int) Math.ceil(-xs1 / osamp);
            if (dix2 >= w2) {
                throw new GaiaException("dix2 > w2");
            }
            ixs2 += dix2;
            xs1 += dix2 * osamp;
        }

        // This is the number of output columns whose mapped position lies inside the input, capped
        // at the output columns that remain after the skipped ones.
        nx2 = (int) ((w1 - xs1) / osamp);
        ix2 = w2 - ixs2;
        if (nx2 > ix2) {
            nx2 = ix2;
        }
        if (nx2 == 0) {
            throw new GaiaException("nx2=0");
        }

        yc1 = this.getCenterY();
        yc2 = image2.getCenterY();

        ys1 = yc1 + dy - yc2 * osamp;

        if (((int) ys1) >= h1) {
            throw new GaiaException("ysl > h1");
        }

        iys2 = 0;
        if (ys1 < 0.0) {
            diy2 = (int) Math.ceil(-ys1 / osamp);
            if (diy2 >= h2) {
                throw new GaiaException("diy2 > h2");
            }
            iys2 += diy2;
            ys1 += diy2 * osamp;
        }

        ny2 = (int) ((h1 - ys1) / osamp);
        iy2 = h2 - iys2;
        if (ny2 > iy2) {
            ny2 = iy2;
        }
        if (ny2 == 0) {
            throw new GaiaException("ny2=0");
        }

        // X-axis
        iys1a = (int) ys1;

        hmh = interph / 2 - 1;
        // The subtraction happens inside the condition. A negative start is reset to 0 without
        // subtracting hmh, and a start that only becomes negative after the subtraction is also
        // clamped to 0.
        if ((iys1a < 0) || (((iys1a -= hmh)) < 0)) {
            iys1a = 0;
        }

        // This is the last input row any y tap can reach, plus the kernel margin. ny1 becomes the
        // height of the row window that the x pass has to process.
        ny1 = (int) (ys1 + ny2 * osamp) + interpw - hmh;

        if (ny1 > h1) {
            ny1 = h1;
        }
        ny1 -= iys1a;
        // ys1 is made relative to the row window, because the y pass indexes pix12 rows from iys1a
        // onward.
        ys1 -= iys1a;

        // Resample along the x-axis.
        // Fill in a table of fractional positions and pointers

        mask = new double[nx2 * interpw];
        nmask = new int[nx2];
        start = new int[nx2];

        // With 6 taps and hmw = 2, the taps cover ix1 - 2 through ix1 + 3 around each mapped
        // position.
        hmw = interpw / 2 - 1;
        x1 = xs1;

        index_mask = 0;
        index_nmask = 0;
        index_start = 0;

        for (j = nx2; j != 0; j--) {

            ix1 = (int) x1;
            ix = ix1 - hmw;
            // dxm is the offset of the first tap from the exact position, so it is always at most
            // -2. Each later tap is one pixel further along.
            dxm = ix1 - x1 - hmw;
            // Taps left of column 0 are dropped and dxm is advanced by the same amount. Each kept
            // tap therefore keeps its true distance from the sample point.
            if (ix < 0) {
                n = interpw + ix;
                dxm = dxm - ix;
                ix = 0;
            } else {
                n = interpw;
            }

            // Taps past the right edge are dropped, so n can be less than 6 on both sides of the
            // image.
            t = w1 - ix;
            if (n > t) {
                n = t;
            }

            start[index_start++] = ix;
            nmask[index_nmask++] = n;

            for (x = dxm, i2 = n; i2 != 0; i2--, x++) {
                mask[index_mask++] = this.sinc(x);
            }

            x1 += osamp;
        }

        // Convolve along x-axis.
        pix12 = new double[nx2 * ny1];
        // pix12 is stored transposed: each output column holds ny1 consecutive values, one per
        // window row. This lets the y pass read each column contiguously.
        index_pix1 = iys1a * w1;
        index_pix12 = 0;

        index_mask = 0;
        index_nmask = 0;
        index_start = 0;

        for (k = ny1; k != 0; k--) {
            index_mask = index_nmask = index_start = 0;
            index_pix12_t = index_pix12;

            for (j = nx2; j != 0; j--) {
                index_pix1_t = index_pix1 + start[index_start++];
                val = 0.0;
                for (i2 = nmask[index_nmask++]; i2 != 0; i2--) {
                    val += mask[index_mask++] * pix1[index_pix1_t++];
                }
                pix12[index_pix12_t] = val;
                index_pix12_t += ny1;
            }
            index_pix1 += w1;
            index_pix12++;
        }

        // Resample along the y-axis.

        // Fill in a table of fractional positions and pointers
        mask = new double[ny2 * interph];
        nmask = new int[ny2];
        start = new int[ny2];

        hmh = interph / 2 - 1;
        y1 = ys1;

        index_mask = 0;
        index_nmask = 0;
        index_start = 0;

        for (j = ny2; j != 0; j--) {
            iy1 = (int) y1;
            iy = iy1 - hmh;
            dym = iy1 - y1 - hmh;
            if (iy < 0) {
                n = interph + iy;
                dym = dym - iy;
                iy = 0;
            } else {
                n = interph;
            }
            // Taps are clipped to the row window, not to h1, because pix12 only holds ny1 rows per
            // column.
            t = ny1 - iy;
            if (n > t) {
                n = t;
            }
            start[index_start++] = iy;
            nmask[index_nmask++] = n;

            for (y = dym, i2 = n; i2 != 0; i2--, y++) {
                mask[index_mask++] = this.sinc(y);
            }
            y1 += osamp;
        }

        // Convole along y-axis
        pix2 = new double[w2 * h2];
        index_pix12 = 0;

        // Writing starts at the first output column and row that were not skipped. Pixels outside
        // the nx2 by ny2 block stay 0.
        index_pix2 = ixs2 + iys2 * w2;

        for (k = nx2; k != 0; k--) {
            index_mask = 0;
            index_nmask = 0;
            index_start = 0;
            index_pix2_t = index_pix2;

            for (j = ny2; j != 0; j--) {
                index_pix12_t = index_pix12 + start[index_start++];
                val = 0.0;
                for (i2 = nmask[index_nmask++]; i2 != 0; i2--) {
                    val += mask[index_mask++] * pix12[index_pix12_t++];
                }

                pix2[index_pix2_t] += val;
                index_pix2_t += w2;
            }

            index_pix12 += ny1;
            index_pix2++;

        }

        // The result is rescaled so its sum equals the input sum. An output sum of zero makes
        // every pixel infinite or NaN.
        image2 = converImaPix(pix2, w2, h2);
        // //Conserve flux
        image2.mult(fluxin / image2.getSum());

        return image2;

    }

    /**
     * This is the Lanczos kernel with a = 3, sinc(x) * sinc(x / 3). It is 1 at 0, 0 at every other
     * integer, and x == 0 is special-cased to avoid 0 / 0.
     */
    private double sinc(double x) {
        // 3.289868133696453 is PI * PI / 3
        return x == 0.0 ? 1.0 : Math.sin(Math.PI * x) * Math.sin(Math.PI * x / 3.0) / (3.289868133696453 * x * x);
    }

    /******************************** private *************************************/

    /**
     * Convert an Image into a 1D matrix
     * 
     * @return The 1D matrix
     */
    private double[] converPixIma() {
        int wIm = this.getSizeX(); // width image
        int hIm = this.getSizeY(); // height image
        double[] pixout = new double[wIm * hIm];
        int l = 0;
        for (int j = 0; j < hIm; j++) {
            for (int i = 0; i < wIm; i++) {
                pixout[l] = this.getData()[j][i];
                l++;
            }
        }
        return pixout;
    }

    /**
     * Convert a 1D matrix into an Image
     * 
     * @param pixin
     *            The 1D matrix
     * @param wIm
     *            Width
     * @param hIm
     *            Height
     * @return The Image
     * @throws GaiaException
     */
    private static Image converImaPix(double[] pixin, int wIm, int hIm) throws GaiaException {
        Image Imageout = new Image(wIm, hIm);
        double[][] buffer = new double[hIm][wIm];
        int l = 0;
        for (int j = 0; j < hIm; j++) {
            for (int i = 0; i < wIm; i++) {
                buffer[j][i] = pixin[l];
                l++;
            }
        }
        Imageout.setData(buffer);
        return Imageout;
    }

    /**
     * Compare two images with a certain percentage
     * 
     * @param img
     * @param percent
     *            (1 = 1%)
     * @return true => images are almost the same
     * @throws GaiaException
     */
    public boolean equals(Image img, double percent) throws GaiaException {

        if (img.getSizeX() != this.getSizeX() || img.getSizeY() != this.getSizeY()) {
            throw new GaiaException("You can't query this method on image with diferent size");
        }

        double diff;
        double factor = percent / 100.0;

        for (int j = 0; j < this.getSizeY(); j++) {
            for (int i = 0; i < this.getSizeX(); i++) {

                diff = this.data[j][i] - img.getData()[j][i];
                // The difference is relative to this image's pixel. A zero pixel here with a
                // different pixel there gives infinity and returns false. Two zero pixels give
                // NaN, which compares false, so they count as equal.
                if (Math.abs(diff / this.data[j][i]) > factor) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Get the barycenter of the image around the position <pos>
     * 
     * @param pos
     */
    public GVector2d getBarycenter(GVector2d pos) {
        double sum = 0;
        double flux, barX = 0, barY = 0;
        for (int i = -1; i < 2; i++) {
            for (int j = -1; j < 2; j++) {
                // Samples a 3x3 grid at unit spacing, reading at pos - 1 (0-based indices) but
                // weighting with pos (1-based). Under ERROR this throws near the edges, and a zero
                // total flux gives NaN.
                flux = this.getValueBilinear(pos.x() - 1.0 + i, pos.y() - 1.0 + j);
                barX += (pos.x() + i) * flux;
                barY += (pos.y() + j) * flux;
                sum += flux;
            }
        }
        return new GVector2d(barX / sum, barY / sum);
    }

    /**
     * Rotate an Image with angle theta
     * 
     * @param angle
     *            angle
     * @return Rotated Image
     */
    public Image rotate(double angle) {
        LimitStrategy saveOriginalStrat = this.limitStrategy;
        // ERROR is switched to ZERO while sampling, so rotated positions outside the image read 0
        // instead of throwing.
        if (this.limitStrategy == LimitStrategy.ERROR) {
            this.limitStrategy = LimitStrategy.ZERO;
        }
        double centerX = this.getCenterX();
        double centerY = this.getCenterY();
        int sizeX = this.getSizeX();
        int sizeY = this.getSizeY();

        double[][] rotated = new double[sizeY][sizeX];

        double ca = Math.cos(angle);
        double sa = Math.sin(angle);

        // Inverse mapping about the centre pixel, with angle in radians: xs = (x - cx) cos + (y -
        // cy) sin + cx and ys = -(x - cx) sin + (y - cy) cos + cy. An angle of 0 gives xs = x and
        // ys = y.
        double tmp1 = -centerY * sa - centerX * ca;
        double tmp2 = centerX * sa - centerY * ca;

        double tmp3, tmp4;
        double xs, ys;

        for (int y = 0; y < sizeY; y++) {
            tmp3 = tmp1 + y * sa + centerX;
            tmp4 = tmp2 + y * ca + centerY;

            for (int x = 0; x < sizeX; x++) {

                xs = x * ca + tmp3;
                ys = -x * sa + tmp4;
                // bilinear interpolation
                rotated[y][x] = this.getValueBilinear(xs, ys);
            }
        }

        // The strategy is restored only on a normal return.
        this.limitStrategy = saveOriginalStrat;
        // The rotated image has an empty header and the default ERROR strategy.
        return new Image(rotated);
    }
}
