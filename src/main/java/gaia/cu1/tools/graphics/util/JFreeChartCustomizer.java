package gaia.cu1.tools.graphics.util;

import gaia.cu1.tools.graphics.Plotter;
import gaia.cu1.tools.graphics.dataset.HistogramDataset;
import gaia.cu1.tools.graphics.dataset.PlottableDataset;
import gaia.cu1.tools.graphics.dataset.PlottableXYDataset;
import gaia.cu1.tools.graphics.datasetimpl.HealpixDatasetImpl;
import gaia.cu1.tools.graphics.datasetimpl.HistogramDatasetImpl;
import gaia.cu1.tools.graphics.datasetimpl.Range;
import gaia.cu1.tools.graphics.datasetimpl.XYDatasetImpl;
import gaia.cu1.tools.graphics.datasetimpl.XYZDatasetImpl;
import gaia.cu1.tools.graphics.jfree.chart.renderer.xy.XYZLineAndShapeRenderer;
import gaia.cu1.tools.graphics.projection.Projection;
import gaia.cu1.tools.graphics.ui.GtPopUpMenu;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.LogAxis;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTickUnit;
import org.jfree.chart.axis.StandardTickUnitSource;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.Marker;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.PaintScale;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.renderer.xy.XYErrorRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This final class is a (static) toolkit to customize JFreeChart objects.
 */
public final class JFreeChartCustomizer {

    private static final Logger  log                       = LoggerFactory.getLogger(JFreeChartCustomizer.class);

    /**
     * Divine proportion (used to compute the aspect ratio of square Healpix
     * pixels using a cylindrical projection [1, (1+sqrt(5))/2]).
     */
    private static final double  DIVINE_PROP               = 0.5 * (Math
                                                                   .sqrt(5) + 1);

    /**
     * The default outline color, which is gray.
     */
    private static final Color   DEFAULT_OUTLINE_COLOR     = Color.gray;

    /**
     * The default thickness for axis.
     */
    protected static final float DEFAULT_AXIS_WIDTH        = 1.5f;

    /**
     * The default {@code BasicStroke} for axis and axis ticks.
     */
    protected static final BasicStroke DEFAULT_AXIS_STROKE = new BasicStroke(
                                                                   DEFAULT_AXIS_WIDTH);
    /**
     * The default {@code Font} for annotation.
     */
    private static final Font    DEFAULT_ANNOTATION_FONT   = new Font(
                                                                   "SansSerif",
                                                                   Font.PLAIN,
                                                                   14);

    /**
     * The default tick length.
     */
    protected static final float DEFAULT_TICK_LENGTH       = 4f;

    /**
     * The default Healpix depth.
     */
    protected static final int   DEFAULT_HEALPIX_DEPTH     = 6;

    /**
     * The default Healpix width.
     */
    protected static final double DEFAULT_HEALPIX_WIDTH    = 0.003;

    /**
     * Default constructor.
     */
    private JFreeChartCustomizer() {
    }

    /**
     * Add the color bar to the input chart.
     *
     * @param chart the chart to which to add the color bar
     * @param label the text associated with the color bar
     * @param font the font used for the text displayed on the color bar
     * @param format the format used for the text displayed on the color bar
     * @param displayIntegerTickUnitsOnly set to {@code true} if only displaying
     *                                    range numbers equal to integers is desired
     * @param gradient the color range representing the color bar
     * @param axisType the axis type (either linear, logarithmic, logarithmic regular
     *              or logarithmic regular numeric)
     */
    public static void addColorBarToChart(JFreeChart chart,
            final String label,
            final Font font,
            final NumberFormat format,
            final boolean displayIntegerTickUnitsOnly,
            final ColorScale gradient, Plotter.AxisType axisType) {

        // Every type other than LINEAR, including both regular logarithmic variants, gets a
        // LogarithmicAxis here. This differs from setAxis, where only LOGARITHMIC and
        // LOGARITHMICREGULARNUMERIC do. A null axisType throws.
        NumberAxis scaleAxis = null;
        if (axisType.equals(Plotter.AxisType.LINEAR)) {
            scaleAxis = new NumberAxis(label);
        } else {
            scaleAxis = new LogarithmicAxis(label);
        }
        scaleAxis.setLabelFont(font);
        scaleAxis.setTickLabelFont(font);
        scaleAxis.setAxisLinePaint(Color.black);
        scaleAxis.setTickMarkPaint(Color.black);
        // The axis spans exactly the colour scale's bounds, so tick values line up with the
        // colours.
        scaleAxis.setRange(gradient.getLowerBound(), gradient.getUpperBound());
        if (format != null) {
            scaleAxis.setNumberFormatOverride(format);
        }
        // This runs before the integer check below, so integer units, when chosen, replace these
        // standard units rather than the other way round.
        scaleAxis.setStandardTickUnits(new StandardTickUnitSource());

        // if only whole (integer) ranges are displayed
        if (displayIntegerTickUnitsOnly && format != null) {
            // A format that renders 0.1 as "0" shows no fraction digits. Fractional ticks would
            // then print as repeated integers, so integer tick units are used instead.
            if (format.format(0.1).equals("0")) {
                // only integer units needed :
                scaleAxis.setStandardTickUnits(NumberAxis
                        .createIntegerTickUnits());
            }
        }

        // The legend draws the gradient as a strip with the scale axis beside it.
        final PaintScaleLegend legend = new PaintScaleLegend(gradient,
                scaleAxis);

        // layout the color bar
        legend.setAxisLocation(AxisLocation.BOTTOM_OR_LEFT);
        legend.setAxisOffset(5.0);
        legend.setMargin(new RectangleInsets(5, 5, 5, 5));
        legend.setPadding(new RectangleInsets(10, 10, 10, 10));
        legend.setStripWidth(10);
        legend.setPosition(RectangleEdge.RIGHT);
        legend.setBackgroundPaint(Color.white);

        // pin the color bar on the chart
        chart.addSubtitle(legend);
    }

    /**
     * Set the title of the input chart.
     *
     * @param chart the chart for which to set the title
     * @param dataset the dataset from which to get the title
     * @param title a name to override the dataset name, not used if null
     * @param font a font that overrides the dataset title font, if null,
     *             the dataset title font remains unchanged
     */
    public static void setChartTitle(JFreeChart chart,
                                     final PlottableDataset dataset,
                                     final String title,
                                     final Font font) {

        // Title text and font fall back to the dataset independently of each other.
        TextTitle tt;
        if (title == null) {
            if (font == null) {
                tt = new TextTitle(dataset.getTitle(), dataset.getTitleFont());
            } else {
                tt = new TextTitle(dataset.getTitle(), font);
            }
        } else {
            if (font == null) {
                tt = new TextTitle(title, dataset.getTitleFont());
            } else {
                tt = new TextTitle(title, font);
            }
        }
        chart.setTitle(tt);
    }

    /**
     * Customize the chart legend (user defaults or those defined in the
     * dataset(s) that have been plotted already).
     *
     * @param chart the chart for which to customize its legend
     * @param font the font of the legend entries
     */
    public static void customizeChartLegend(final JFreeChart chart,
            final Font font) {

        // getRenderer and getSeriesCount refer to the primary dataset only, so series of other
        // datasets are not checked.
        final XYItemRenderer renderer = chart.getXYPlot().getRenderer();

        int i;
        final int nSeries = chart.getXYPlot().getSeriesCount();

        boolean isAnySeriesVisible = false;
        for (i = 0; i < nSeries; i++) {
            if (renderer.isSeriesVisibleInLegend(i)) {
                isAnySeriesVisible = true;
            }
        }

        // reset the legend if no series is visible
        if (!isAnySeriesVisible) {
            chart.removeLegend();
        } else {
            // Assumes the chart was built with a legend whenever any series is shown in it.
            chart.getLegend().setItemFont(font);
        }
    }

    /**
     * Customize the input plot for an extra abscissa (i.e. top x axis). Since the
     * extra axis is generally the same as the base axis in terms of type (number,
     * date, month, ...), then this method customizes only either NumberAxis typed
     * axis.
     *
     * <p>Please note that the main abscissa is always the bottom axis.</p>
     *
     * @param <T> the type of plot
     * @param plot the plot for which a new abscissa axis has to be drawn
     * @param extraAbscissaAxis the extra abscissa for the plot
     * @param extraAbscissaTickUnit the unit for the extra abscissa
     * @param extraAbscissaFont the axis label font
     */
    public static <T extends XYPlot> void customizePlotForExtraAbscissa(T plot,
            NumberAxis extraAbscissaAxis,
            NumberTickUnit extraAbscissaTickUnit,
            Font extraAbscissaFont) {

        // customize the axis (ticks, ...)
        customizeAxis(extraAbscissaAxis, extraAbscissaTickUnit,
                extraAbscissaFont);

        // add the extra abscissa axis on the top side of the plot :
        plot.setDomainAxis(1, extraAbscissaAxis);

        // location of the axis on the chart :
        plot.setDomainAxisLocation(1, AxisLocation.TOP_OR_RIGHT);
    }

    /**
     * Customize the input plot for an extra ordinate (i.e. right y axis). Since
     * the extra axis is generally the same as the base axis in terms of type
     * (number, date, month, ...), then this method customizes only either
     * NumberAxis typed axis.
     *
     * <p>Please note that the main ordinate is always the left axis.</p>
     *
     * @param <T> the type of plot
     * @param plot the plot for which a new ordinate axis has to be drawn
     * @param extraOrdinateAxis the extra ordinate for the plot
     * @param extraOrdinateTickUnit the unit for the extra ordinate
     * @param extraOrdinateFont the axis label font
     */
    public static <T extends XYPlot> void customizePlotForExtraOrdinate(T plot,
            NumberAxis extraOrdinateAxis,
            NumberTickUnit extraOrdinateTickUnit,
            Font extraOrdinateFont) {

        // customize the axis (ticks, ...)
        customizeAxis(extraOrdinateAxis, extraOrdinateTickUnit,
                extraOrdinateFont);

        // add the extra ordinate axis on the right side of the plot :
        plot.setRangeAxis(1, extraOrdinateAxis);

        // location of the axis on the chart :
        plot.setRangeAxisLocation(1, AxisLocation.TOP_OR_RIGHT);
    }

    /**
     * Customize a NumberAxis.
     *
     * @param axis   the axis to customize
     * @param tickUnit  the tick unit to use
     * @param font   the font to use
     */
    private static void customizeAxis(NumberAxis axis,
                                      NumberTickUnit tickUnit,
                                      Font font) {
        // axis ticks parameters :
        axis.setTickMarkPaint(Color.BLACK);
        axis.setTickMarkStroke(DEFAULT_AXIS_STROKE);
        axis.setTickMarkOutsideLength(DEFAULT_TICK_LENGTH);

        // axis font
        axis.setLabelFont(font);
        axis.setTickLabelFont(font);

        // tick unit
        if (tickUnit != null) {
            axis.setTickUnit(tickUnit);
        }
    }

    /**
     * Customize the chart panel, to add a custom pop-up menu.
     *
     * @param panel the chart panel to customize
     */
    public static void customizeChartPanel(final ChartPanel panel) {
        log.debug("Adding custom pop-up menu");
        // Replaces the panel's default pop-up menu.
        panel.setPopupMenu(new GtPopUpMenu(panel));
    }

    /**
     * Customize the chart background (i.e., the part of the chart on which the
     * plot is overlaid).
     *
     * @param chart the chart for which to customize background
     * @param color the color of the chart background
     */
    public static void customizeChartBackground(JFreeChart chart, Paint color) {
        chart.setBackgroundPaint(color);
    }

    /**
     * Customize the plot that represents a grid.
     *
     * @param <T> the type of plot
     * @param plot a plot
     */
    public static <T extends XYPlot> void customizePlotForMap(T plot) {
        // Both axes take the tick size from the domain's upper bound. For example, an upper bound
        // of 256 gives ticks every 25 on x and y. A bound below 20 gives ticks every 1.
        final double max = ((NumberAxis) plot.getDomainAxis()).getRange().getUpperBound();

        ((NumberAxis) plot.getDomainAxis()).setTickUnit(new NumberTickUnit(Math.max(1., Math.floor(max/10.))));
        ((NumberAxis) plot.getRangeAxis()).setTickUnit(new NumberTickUnit(Math.max(1., Math.floor(max/10.))));

        // FORWARD draws dataset 0 first, so datasets with higher indices appear on top.
        plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
    }

    /**
     * Customize the {@code gaia.cu1.tools.graphics.jfree.chart.plot.XYPlot} for
     * coordinate projection. If the projection is not {@code null}, lines of the
     * projection grid are added to the plot.
     *
     * @param <T> The sub-type of {@link gaia.cu1.tools.graphics.jfree.chart.plot.XYPlot}
     * @param plot The plot to customize
     * @param proj The projection
     * @param lonUnit The longitude unit
     * @param latUnit The latitude unit
     */
    public static <T extends gaia.cu1.tools.graphics.jfree.chart.plot.XYPlot> void customizePlotForCoordProjection(T plot,
                                                                                                                   final Projection proj,
                                                                                                                   final LongitudeUnit lonUnit,
                                                                                                                   final LatitudeUnit latUnit) {
        // Without a projection, the extent is that of the plot's axes.
        final double xmin = proj != null ? proj.getXMin() : plot.getDomainAxis().getLowerBound();
        final double xmax = proj != null ? proj.getXMax() : plot.getDomainAxis().getUpperBound();
        final double ymin = proj != null ? proj.getYMin() : plot.getRangeAxis().getLowerBound();
        final double ymax = proj != null ? proj.getYMax() : plot.getRangeAxis().getUpperBound();

        // Each axis gets a 10% margin on both sides for the annotations. For example, x from -2 to
        // 2 gives xMargin 0.4 and an axis range of -2.4 to 2.4.
        final double xMargin = (xmax - xmin) / 10d;
        final double yMargin = (ymax - ymin) / 10d;

        final double xcen = (xmax + xmin) * 0.5;
        final double ycen = (ymax + ymin) * 0.5;

        final NumberAxis rangeAxis = (NumberAxis) plot.getRangeAxis();
        rangeAxis.setRange(ymin - yMargin, ymax + yMargin);

        final NumberAxis domainAxis = (NumberAxis) plot.getDomainAxis();
        domainAxis.setRange(xmin - xMargin, xmax + xMargin);
        // With the domain inverted, xmax lies at the left edge and xmin at the right edge. The x
        // offsets of the annotations below depend on this.
        domainAxis.setInverted(true);

        plot.setDomainGridlinesVisible(false);
        plot.setRangeGridlinesVisible(false);

        // The axes stay attached only to supply their labels and fonts; the text is redrawn as
        // annotations inside the margins.
        plot.getDomainAxis().setVisible(false);
        plot.getRangeAxis().setVisible(false);

        XYTextAnnotation annotation = null;
        final Font font = DEFAULT_ANNOTATION_FONT;

        // 0.95 of the margin below ymin keeps the label inside the axis range, which ends one full
        // margin below. For example, 0.38 of a 0.4 margin.
        annotation = new XYTextAnnotation(plot.getDomainAxis().getLabel(), xcen, ymin - 0.95 * yMargin);
        annotation.setFont(plot.getDomainAxis().getLabelFont());
        annotation.setTextAnchor(TextAnchor.BOTTOM_CENTER);
        plot.addAnnotation(annotation);

        // Past xmax, which on the inverted domain means left of the plot. The text is rotated to
        // read bottom to top.
        annotation = new XYTextAnnotation(plot.getRangeAxis().getLabel(), xmax + 0.75 * xMargin, ycen);
        annotation.setFont(plot.getRangeAxis().getLabelFont());
        annotation.setTextAnchor(TextAnchor.TOP_CENTER);
        annotation.setRotationAngle(-Math.PI / 2);
        plot.addAnnotation(annotation);

        // The projection extent is converted through radToUnit and printed with no decimals in a
        // width of 4. For example, 180.4 becomes " 180".
        annotation = new XYTextAnnotation(String.format("%4.0f", xmax * lonUnit.radToUnit()), xmax + 0.15 * xMargin, ycen);
        annotation.setFont(font);
        annotation.setTextAnchor(TextAnchor.CENTER_RIGHT);
        plot.addAnnotation(annotation);

        // Anchored at its left end just past xmin, so the text extends outward to the right.
        annotation = new XYTextAnnotation(String.format("%4.0f", xmin * lonUnit.radToUnit()), xmin - 0.05 * xMargin, ycen);
        annotation.setFont(font);
        annotation.setTextAnchor(TextAnchor.CENTER_LEFT);
        plot.addAnnotation(annotation);

        // Anchored at its top, so the text hangs downward into the bottom margin.
        annotation = new XYTextAnnotation(String.format("%4.0f", ymin * latUnit.radToUnit()), xcen, ymin - 0.07 * yMargin);
        annotation.setFont(font);
        annotation.setTextAnchor(TextAnchor.TOP_CENTER);
        plot.addAnnotation(annotation);

        annotation = new XYTextAnnotation(String.format("%4.0f", ymax * latUnit.radToUnit()), xcen, ymax + 0.07 * yMargin);
        annotation.setFont(font);
        annotation.setTextAnchor(TextAnchor.BOTTOM_CENTER);
        plot.addAnnotation(annotation);

        plot.setDrawOutline(false);

        // project the grid that serves as reference for the projection :
        if (proj != null) {
            // The grid takes the next free dataset index so existing datasets keep theirs.
            int gridId = plot.getDatasetCount();
            XYDatasetImpl grid = proj.getType().getGridLines();
            plot.setDataset(gridId, JFreeChartDatasetConverter.convertXYDataset(grid, proj));

            // customize the renderer :
            final XYLineAndShapeRenderer rr = new XYLineAndShapeRenderer(true,
                    false);

            // Only series 0 is styled; any further series in the converted grid use the renderer's
            // defaults.
            rr.setSeriesOutlinePaint(0, DEFAULT_OUTLINE_COLOR);

            rr.setSeriesPaint(0, grid.getColor());
            rr.setSeriesFillPaint(0, grid.getColor());

            rr.setSeriesLinesVisible(0, grid.getLineVisible());
            rr.setSeriesStroke(0, grid.getLineStroke());

            rr.setSeriesShapesVisible(0, grid.getShapeVisible());
            rr.setSeriesShape(0, grid.getShape());

            rr.setSeriesVisibleInLegend(0, grid.getVisibleInLegend());

            // render the plot in forward order so that the coord. proj. grid
            // are drawn above the data :
            plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
            // The renderer index must match gridId, or the grid would be drawn by another
            // dataset's renderer.
            plot.setRenderer(gridId, rr);
        }
    }

    /**
     * Customize the plot for an histogram.
     *
     * @param <T> the type of plot
     * @param plot a plot
     * @param histogramBarAlpha the transparency of histogram bars
     */
    public static <T extends XYPlot> void customizePlotForHistogram(T plot, float histogramBarAlpha) {
        // make sure that the range axis contains zero :
        final NumberAxis axis = (NumberAxis) plot.getRangeAxis();
        // Bars are drawn from zero, so the axis must include zero for them to start at the
        // baseline.
        axis.setAutoRangeIncludesZero(true);
        // The alpha applies to everything in the plot's foreground, not only the bars.
        plot.setForegroundAlpha(histogramBarAlpha);
    }

    /**
     * Customize the renderer.
     *
     * @param renderer the renderer to customize
     * @param ds the dataset the renderer will be applied on
     */
    public static void customizeRenderer(XYItemRenderer renderer, PlottableDataset ds) {
        // set the border of the dataset point representation :
        renderer.setSeriesOutlinePaint(0, DEFAULT_OUTLINE_COLOR);
        // Point outlines reuse the 1.5-wide axis stroke.
        renderer.setSeriesOutlineStroke(0, DEFAULT_AXIS_STROKE);

        // Set the color of the rendered element (histogram bar)
        renderer.setSeriesPaint(0, ds.getColor());

        // visibility of the element in the legend :
        renderer.setSeriesVisibleInLegend(0, ds.getVisibleInLegend());
    }

    /**
     * Customize the renderer for XY dataset.
     *
     * @param r the renderer to customize
     * @param ds the dataset the renderer will be applied on
     * @param isShapeOutlineVisible set to {@code true} if the visibility
     *                              of the shape outline is desired
     */
    public static void customizeRendererForXYDataset(XYLineAndShapeRenderer r, PlottableXYDataset ds, boolean isShapeOutlineVisible) {

        // Shared series settings come first; shape and line settings for series 0 follow.
        customizeRenderer(r, ds);

        // Set the filling of shapes :
        r.setUseOutlinePaint(isShapeOutlineVisible);
        // The outline paint and the drawing of outlines are switched on or off together.
        r.setDrawOutlines(isShapeOutlineVisible);
        r.setDefaultShapesFilled(true);

        r.setSeriesShape(0, ds.getShape());
        r.setSeriesStroke(0, ds.getLineStroke());
        r.setSeriesShapesVisible(0, ds.getShapeVisible());
        r.setSeriesLinesVisible(0, ds.getLineVisible());
    }

    /**
     * Get a new block renderer (for a map) having the input colour palette.
     *
     * @param gradient the color scale for the renderer
     */
    public static XYBlockRenderer getRendererForMap(final ColorScale gradient) {
        final XYBlockRenderer r = new XYBlockRenderer();

        r.setPaintScale(gradient);

        // Each block spans one data unit in x and y, so map cells are expected on a unit-spaced
        // grid.
        r.setBlockHeight(1.0);
        r.setBlockWidth(1.0);

        return r;
    }

    /**
     * Get a new block renderer for a Healpix-based XYZ dataset.
     *
     * @param ds the dataset that will be rendered
     * @param proj the projection used to render healpix pixels
     * @param gradient the color scale for the renderer
     */
    public static XYBlockRenderer getRendererForHealpixDataset(final HealpixDatasetImpl ds, final Projection proj,
            final PaintScale gradient) {
        final XYBlockRenderer r = new XYBlockRenderer();
        r.setSeriesVisibleInLegend(0, ds.getVisibleInLegend());

        final double xmin = proj.getXMin();
        final double xmax = proj.getXMax();

        // customize the rainbow pass band :
        if (gradient == null) {
            // A null gradient falls back to the dataset's own colour scale.
            r.setPaintScale(ds.getColorScale());
        } else {
            r.setPaintScale(gradient);
        }

        // adjust the healpix pixels' size depending on the order :
        final int depthDiffWithDef = ds.getNSideIndex() - DEFAULT_HEALPIX_DEPTH;
        // The block size halves for each depth step above the default of 6 and doubles for each
        // step below. For example, depth 8 gives 0.003 / 4 = 0.00075 and depth 4 gives 0.003 * 4 =
        // 0.012.
        final double width = DEFAULT_HEALPIX_WIDTH / Math.pow(2, depthDiffWithDef);
        // Both block sides scale with the projection's x extent. For example, an extent of 4 at
        // the default depth gives a height of 0.012 and a width of 0.012 * 1.618 ≈ 0.0194.
        r.setBlockHeight((xmax - xmin) * width);
        r.setBlockWidth((xmax - xmin) * width * DIVINE_PROP);

        return r;
    }

    /**
     * Get a new bar renderer for an histogram.
     *
     * @param ds the dataset that will be rendered
     * @return a bar renderer for histogram rendering
     */
    public static XYBarRenderer getRendererForHistogramDataset(final HistogramDataset<?> ds,
            final boolean withHistogramBarOutline) {
        final XYBarRenderer r = new XYBarRenderer();

        customizeRenderer(r, ds);

        r.setDrawBarOutline(withHistogramBarOutline);
        r.setDefaultFillPaint(ds.getColor());
        r.setShadowVisible(false);
        // A flat painter without shadows, so bar colours match the dataset colour exactly.
        r.setBarPainter(new StandardXYBarPainter());

        return r;
    }

    /**
     * Get a new classical XY renderer for a series.
     *
     * @param ds the dataset the renderer will be applied on
     * @return a classical XY renderer
     */
    public static XYLineAndShapeRenderer getRendererForXYDataset(final PlottableXYDataset ds, boolean isShapeOutlineVisible) {
        final XYLineAndShapeRenderer r = new XYLineAndShapeRenderer();
        customizeRendererForXYDataset(r, ds, isShapeOutlineVisible);
        return r;
    }

    /**
     * Get a new XY error renderer for a series.
     *
     * @param ds the dataset the renderer will be applied on
     * @return an XY error renderer
     */
    public static XYErrorRenderer getRendererForXYErrorDataset(final PlottableXYDataset ds, boolean isShapeOutlineVisible) {
        final XYErrorRenderer r = new XYErrorRenderer();
        customizeRendererForXYDataset(r, ds, isShapeOutlineVisible);
        return r;
    }

    /**
     * Get a new classical XY renderer (having a Z-range colour palette) for a series.
     *
     * @param ds the dataset the renderer will be applied on
     * @param isShapeOutlineVisible set to {@code true} if the visibility
     *                              of the shape outline is desired
     * @param gradient the color scale for the renderer
     * @return a classical XY renderer
     */
    public static XYZLineAndShapeRenderer getRendererForXYZDataset(final XYZDatasetImpl ds, boolean isShapeOutlineVisible,
                                                                   final PaintScale gradient) {
        final XYZLineAndShapeRenderer r = new XYZLineAndShapeRenderer();
        customizeRendererForXYDataset(r, ds, isShapeOutlineVisible);

        r.setSeriesFillPaintGradient(0, ds, gradient);

        // tell the renderer to use the different color map :
        r.setUseFillPaint(true);

        return r;
    }

    /**
     * Add a marker (vertical line in the dataset color) at the median of the
     * histogram dataset.
     *
     * @param plot a plot
     * @param ds a histogram dataset
     */
    public static void addMarker(final XYPlot plot, final HistogramDatasetImpl ds) {

        // set the median line :
        final Marker marker = new ValueMarker(ds.getMedian());
        // The marker sits on the domain axis at the median, in the dataset's colour.
        marker.setPaint(ds.getColor());
        plot.addDomainMarker(marker);
    }

    /**
     * Customize the plot for abscissa and ordinate scales. The plot has to be
     * of XYPlot sub-type, e.g. default JFreeChart XYPlot, grid projection
     * XYPlot, ...
     *
     * @param <T> The sub-type of XYPlot
     * @param plot The XYPlot to customize
     * @param ds The dataset that should be plotted inside the plot
     * @param types The axis types for the abscissa and ordinate
     * @param abscissaLabel The abscissa axis label
     * @param ordinateLabel The ordinate axis label
     * @param abscissaFormat The abscissa number format
     * @param ordinateFormat The ordinate number format
     * @param abscissaFont The abscissa font
     * @param ordinateFont The ordinate font
     * @param displayIntegerTickUnitsOnly True (False) if only (not) integer number range should be displayed.
     * @param abscissaRange The range for the abscissa axis, it is not used if null
     * @param ordinateRange The range for the ordinate axis, it is not used if null
     * @param abscissaInverted True (False) if the abscissa axis should (non) be inverted.
     * @param ordinateInverted True (False) if the ordinate axis should (non) be inverted.
     * @param abscissaTickUnit The tick unit used for the abscissa axis
     * @param ordinateTickUnit The tick unit used for the ordinate axis
     */
    public static <T extends XYPlot> void customizePlot(T plot,
    		PlottableDataset ds,
            Plotter.AxisType[] types,
            String abscissaLabel,
            String ordinateLabel,
            NumberFormat abscissaFormat,
            NumberFormat ordinateFormat,
            Font abscissaFont,
            Font ordinateFont,
			boolean displayIntegerTickUnitsOnly,
            Range abscissaRange,
            Range ordinateRange,
            boolean abscissaInverted,
            boolean ordinateInverted,
            NumberTickUnit abscissaTickUnit,
            NumberTickUnit ordinateTickUnit) {

        // customize the plot type :
        plot.setDatasetRenderingOrder(DatasetRenderingOrder.REVERSE);

        // customize the axis :
        // (i) abscissa :
        // (ii) ordinate :
        setAxis(plot,
        		ds,
        		types,
        		abscissaLabel,
        		ordinateLabel,
        		abscissaFormat,
        		ordinateFormat,
        		abscissaFont,
        		ordinateFont,
        		displayIntegerTickUnitsOnly,
        		abscissaTickUnit,
        		ordinateTickUnit);

        // define the axis range :
        setAxisRange(plot, abscissaRange, ordinateRange, abscissaInverted,
                ordinateInverted);

        // axis ticks parameters :
        plot.getDomainAxis().setTickMarkPaint(Color.BLACK);
        // This must follow setAxis, because setAxis replaces both axes with new ones and would
        // discard tick settings made earlier.
        plot.getDomainAxis().setTickMarkStroke(DEFAULT_AXIS_STROKE);
        plot.getDomainAxis().setTickMarkOutsideLength(DEFAULT_TICK_LENGTH);

        plot.getRangeAxis().setTickMarkPaint(Color.BLACK);
        plot.getRangeAxis().setTickMarkStroke(DEFAULT_AXIS_STROKE);
        plot.getRangeAxis().setTickMarkOutsideLength(DEFAULT_TICK_LENGTH);

        // replace the default domain grid line stoke by a identical stroke with
        // the right width :
        BasicStroke l_saveStroke = (BasicStroke) plot.getDomainGridlineStroke();
        // The cast assumes the plot still holds a BasicStroke. Only the width changes to 1.5; cap,
        // join, miter and dash pattern are copied.
        BasicStroke l_newStroke = new BasicStroke(DEFAULT_AXIS_WIDTH, l_saveStroke.getEndCap(),
                l_saveStroke.getLineJoin(), l_saveStroke.getMiterLimit(),
                l_saveStroke.getDashArray(), l_saveStroke.getDashPhase());
        plot.setDomainGridlineStroke(l_newStroke);

        l_saveStroke = (BasicStroke) plot.getRangeGridlineStroke();
        l_newStroke = new BasicStroke(DEFAULT_AXIS_WIDTH, l_saveStroke.getEndCap(),
                l_saveStroke.getLineJoin(), l_saveStroke.getMiterLimit(),
                l_saveStroke.getDashArray(), l_saveStroke.getDashPhase());
        plot.setRangeGridlineStroke(l_newStroke);
    }

    /**
     * Set the axis (label and numbers) for the ordinate and abscissa scales.
     * Tick label font can also be set.
     *
     * @param plot the plot whose axis will be set
     * @param ds the dataset plotted
     * @param axisTypes the axis types for the abscissa and ordinate
     * @param abscissaLabel the abscissa scale legend
     * @param ordinateLabel the ordinate scale legend
     * @param abscissaFormat the abscissa format
     * @param ordinateFormat the ordinate format
     * @param abscissaFont the abscissa font
     * @param ordinateFont the ordinate font
     * @param displayIntegerTickUnitsOnly set to {@code true} if only displaying
     *                                    range numbers equal to integers is desired
     * @param abscissaTickUnit the tick unit used for the abscissa axis
     * @param ordinateTickUnit the tick unit usedd for the ordinate axis
     */
    private static void setAxis(final XYPlot plot,
            final PlottableDataset ds,
            final Plotter.AxisType[] axisTypes,
            final String abscissaLabel,
            final String ordinateLabel,
            final NumberFormat abscissaFormat,
            final NumberFormat ordinateFormat,
            final Font abscissaFont,
            final Font ordinateFont,
            final boolean displayIntegerTickUnitsOnly,
            final NumberTickUnit abscissaTickUnit,
            final NumberTickUnit ordinateTickUnit) {

        String l_abscissaLabel = abscissaLabel;
        String l_ordinateLabel = ordinateLabel;

        if (abscissaLabel == null) {
            l_abscissaLabel = ds.getAbscissaAxisLabel();
        }
        if (ordinateLabel == null) {
            l_ordinateLabel = ds.getOrdinateAxisLabel();
        }

        // customize axis :
        Plotter.AxisType[] types = axisTypes;
        // types must hold at least two entries: index 0 is the abscissa and index 1 the ordinate.
        if (types == null) {
            types = ds.getAxisType();
        }

        NumberFormat l_abscissaFormat = abscissaFormat;
        NumberFormat l_ordinateFormat = ordinateFormat;

        Font l_abscissaFont = abscissaFont;
        Font l_ordinateFont = ordinateFont;

        if (abscissaFormat == null) {
            l_abscissaFormat = ds.getAbscissaAxisFormat();
        }
        if (ordinateFormat == null) {
            l_ordinateFormat = ds.getOrdinateAxisFormat();
        }
        if (abscissaFont == null) {
            l_abscissaFont = ds.getAbscissaAxisFont();
        }
        if (ordinateFont == null) {
            l_ordinateFont = ds.getOrdinateAxisFont();
        }

        // set the domain (abscissa) axis type :
        if (types[0] == Plotter.AxisType.LOGARITHMIC
                || types[0] == Plotter.AxisType.LOGARITHMICREGULARNUMERIC) {
            // LOGARITHMIC shows exponent tick labels. LOGARITHMICREGULARNUMERIC shows plain
            // numbers. Any other type, LOGARITHMICREGULAR included, falls through to a linear
            // axis.
            final LogarithmicAxis logAxis = new LogarithmicAxis(l_abscissaLabel);
            logAxis.setLog10TickLabelsFlag(false);
            if (types[0] == Plotter.AxisType.LOGARITHMIC) {
            	logAxis.setExpTickLabelsFlag(true);
            }
            plot.setDomainAxis(logAxis);
        } else {
            plot.setDomainAxis(new NumberAxis(l_abscissaLabel));
        }

        // set the range (ordinate) axis type :
        if (types[1] == Plotter.AxisType.LOGARITHMIC
                || types[1] == Plotter.AxisType.LOGARITHMICREGULARNUMERIC) {
            final LogarithmicAxis logAxis = new LogarithmicAxis(l_ordinateLabel);
            logAxis.setLog10TickLabelsFlag(false);
            if (types[1] == Plotter.AxisType.LOGARITHMIC) {
            	logAxis.setExpTickLabelsFlag(true);
            }
            plot.setRangeAxis(logAxis);
        } else {
            plot.setRangeAxis(new NumberAxis(l_ordinateLabel));
        }

        // apply the desired number format and / or only integer range numbers
        // display option
        // abscissa :
        if (l_abscissaFormat != null) {
            ((NumberAxis) plot.getDomainAxis()).setNumberFormatOverride(l_abscissaFormat);

            // if only whole (integer) ranges are displayed
            if (displayIntegerTickUnitsOnly) {
                if (l_abscissaFormat.format(0.1).equals("0")) {
                    // -> only integer units are needed :
                    ((NumberAxis) plot.getDomainAxis()).setStandardTickUnits(NumberAxis
                            .createIntegerTickUnits());
                }
            }
        }

        // ordinate :
        if (l_ordinateFormat != null) {
            ((NumberAxis) plot.getRangeAxis()).setNumberFormatOverride(l_ordinateFormat);

            // if only whole (integer) ranges are displayed
            if (displayIntegerTickUnitsOnly) {
                if (l_ordinateFormat.format(0.1).equals("0")) {
                    // -> only integer units are needed :
                    ((NumberAxis) plot.getRangeAxis()).setStandardTickUnits(NumberAxis
                            .createIntegerTickUnits());
                }
            }
        }

        // set specific tick units, if not null
        if (abscissaTickUnit != null) {
            ((NumberAxis) plot.getDomainAxis()).setTickUnit(abscissaTickUnit);
        }
        // In JFreeChart, setting an explicit tick unit also turns automatic tick unit selection
        // off. It therefore overrides the integer tick units chosen above.
        if (ordinateTickUnit != null) {
            ((NumberAxis) plot.getRangeAxis()).setTickUnit(ordinateTickUnit);
        }

        // apply the font to the label and tick label :

        // abscissa :
        plot.getDomainAxis().setLabelFont(l_abscissaFont);
        plot.getDomainAxis().setTickLabelFont(l_abscissaFont);

        // ordinate :
        plot.getRangeAxis().setLabelFont(l_ordinateFont);
        plot.getRangeAxis().setTickLabelFont(l_ordinateFont);
    }

    /**
     * Set specific range for the ordinate and abscissa scales.
     *
     * @param plot a plot
     * @param abscissaRange a user abscissa range
     * @param ordinateRange a user ordinate range
     * @param abscissaInverted inverts this axis if set to true
     * @param ordinateInverted inverts this axis if set to true
     */
    private static void setAxisRange(final XYPlot plot, final Range abscissaRange,
            final Range ordinateRange, final boolean abscissaInverted,
            final boolean ordinateInverted) {

        // The ordinate is handled first. The same variable is then reused for the abscissa.
        ValueAxis axis = plot.getRangeAxis();

        if (ordinateRange != null) {
            log.debug("Setting Y axis range");
            // In JFreeChart, setting an explicit range also turns auto-range off.
            axis.setRange(ordinateRange.getLowerBound(),
                    ordinateRange.getUpperBound());
        } else {
            log.debug("Switching Y axis auto-range on");
            // Auto-range should fit the data without being stretched to zero. Axes that are not
            // NumberAxis are left as they are.
            axis.setAutoRange(true);
            try {
                ((NumberAxis) axis).setAutoRangeIncludesZero(false);
            } catch (ClassCastException e) {
                // do nothing
            }
        }
        if (ordinateInverted) {
            log.debug("Inverting Y axis");
            // switch auto range off (to be able to invert yaxis)
            axis.setAutoRange(false);
            axis.setInverted(true);
        }

        axis = plot.getDomainAxis();

        if (abscissaRange != null) {
            log.debug("Setting X axis range");
            axis.setRange(abscissaRange.getLowerBound(),
                    abscissaRange.getUpperBound());

            // for a unit-length range, adjust the minor tick and its number format :
            if (abscissaRange.getLength() == 1.0) {
                // The length is exactly 1.0 here, so uglyTick starts at 0.1 and the loop always
                // runs once. That gives i = 1, a tick of 0.5 * 10^-1 = 0.05 and the format "0.00".
                // The loop ends only because uglyTick is positive.
                double uglyTick = abscissaRange.getLength() / 10.0;
                double tick = Math.floor(uglyTick);
                int i = 0;
                final StringBuilder format = new StringBuilder("0.0");
                while (tick == 0.0) {
                    uglyTick *= 10;
                    tick = Math.floor(uglyTick);
                    format.append('0');
                    i++;
                }
                tick = 0.5 * Math.pow(10, -i);

                // LogarithmicAxis extends NumberAxis, so it takes the first branch. Only a LogAxis
                // reaches the catch, and any other ValueAxis type would throw again from the catch
                // block.
                // logarithmic axis is not a subclass of number axis :
                try {
                    // is it a linear axis :
                    final NumberAxis numberAxis = (NumberAxis) axis;
                    numberAxis.setTickUnit(new NumberTickUnit(
                            tick));
                    numberAxis.setNumberFormatOverride(new DecimalFormat(
                            format.toString()));
                } catch (ClassCastException classCastException) {
                    // it is a logarithmic axis :
                    final LogAxis logAxis = (LogAxis) axis;
                    logAxis.setTickUnit(new NumberTickUnit(tick));
                    logAxis.setNumberFormatOverride(new DecimalFormat(
                            format.toString()));
                }
            }
        } else {
            log.debug("Switching X axis auto-range on");
            axis.setAutoRange(true);
            try {
                ((NumberAxis) axis).setAutoRangeIncludesZero(false);
            } catch (ClassCastException e) {
                // do nothing
            }
        }
        if (abscissaInverted) {
            log.debug("Inverting X axis");
            // switch auto range off (to be able to invert xaxis)
            axis.setAutoRange(false);
            axis.setInverted(true);
        }
    }

    /**
     * Transform a linear axis to a logarithmic axis.
     *
     * @param oldAxis an axis that has to be turned to a logarithmic axis,
     *                this axis is a linear axis
     * @return a logarithmic axis having the same label, label font, tick label
     *         font, tick label paint, tick mark paint, tick mark stroke and tick
     *         mark outside length as the original axis
     */
    public static LogarithmicAxis makeLogAxis(final ValueAxis oldAxis) {

        final String saveLabel = oldAxis.getLabel();
        final Font saveLabelFont = oldAxis.getLabelFont();
        final Font saveTickLabelFont = oldAxis.getTickLabelFont();
        final Paint savePaintLabel = oldAxis.getTickLabelPaint();
        final Paint savePaintMark = oldAxis.getTickMarkPaint();
        // The cast assumes the old axis uses a BasicStroke. Only these seven properties carry
        // over; range, number format, tick unit and inversion start from the new axis's defaults.
        final BasicStroke saveStroke = (BasicStroke) oldAxis.getTickMarkStroke();
        final float saveLength = oldAxis.getTickMarkOutsideLength();

        final LogarithmicAxis newAxis = new LogarithmicAxis(saveLabel);

        newAxis.setLabelFont(saveLabelFont);
        newAxis.setTickLabelFont(saveTickLabelFont);
        newAxis.setTickLabelPaint(savePaintLabel);
        newAxis.setTickMarkPaint(savePaintMark);
        newAxis.setTickMarkStroke(saveStroke);
        newAxis.setTickMarkOutsideLength(saveLength);

        return newAxis;
    }

    /**
     * Transform an axis to a linear axis.
     *
     * @param oldAxis an axis that has to be turned to a linear axis
     * @return a linear axis having the same label, label font, tick label
     *         font, tick label paint, tick mark paint, tick mark stroke and tick
     *         mark outside length as the original axis
     */
    public static NumberAxis makeLinAxis(final ValueAxis oldAxis) {

        final String saveLabel = oldAxis.getLabel();
        final Font saveLabelFont = oldAxis.getLabelFont();
        final Font saveTickLabelFont = oldAxis.getTickLabelFont();
        final Paint savePaintLabel = oldAxis.getTickLabelPaint();
        final Paint savePaintMark = oldAxis.getTickMarkPaint();
        // As in makeLogAxis, only label, fonts, paints, stroke and tick length carry over; the new
        // axis is not attached to any plot.
        final BasicStroke saveStroke = (BasicStroke) oldAxis.getTickMarkStroke();
        final float saveLength = oldAxis.getTickMarkOutsideLength();

        final NumberAxis newAxis = new NumberAxis(saveLabel);

        newAxis.setLabelFont(saveLabelFont);
        newAxis.setTickLabelFont(saveTickLabelFont);
        newAxis.setTickLabelPaint(savePaintLabel);
        newAxis.setTickMarkPaint(savePaintMark);
        newAxis.setTickMarkStroke(saveStroke);
        newAxis.setTickMarkOutsideLength(saveLength);

        return newAxis;
    }
}
