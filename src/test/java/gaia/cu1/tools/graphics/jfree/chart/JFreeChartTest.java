/*
 * Checks that expandPlotToChartArea grows a plot rectangle by the space that visible titles and
 * the chart padding take. The expected sizes are measured by arranging the same titles without
 * constraints.
 */
package gaia.cu1.tools.graphics.jfree.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jfree.chart.block.RectangleConstraint;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.junit.Test;

public class JFreeChartTest {

   /**
    * A small image supplies a Graphics2D only for measuring text.
    */
   private final Graphics2D g2 = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics();

   @Test
   public void growsThePlotAreaByVisibleTitlesAndPadding() {
      JFreeChart chart = new JFreeChart(new XYPlot());
      // The legend is removed so that only the titles and the padding add space.
      chart.removeLegend();
      chart.setTitle("Main title");
      TextTitle left = new TextTitle("Left");
      left.setPosition(RectangleEdge.LEFT);
      chart.addSubtitle(left);
      TextTitle hidden = new TextTitle("Hidden");
      // A hidden subtitle adds no space.
      hidden.setVisible(false);
      chart.addSubtitle(hidden);
      // The insets are top 1, left 2, bottom 3 and right 4.
      chart.setPadding(new RectangleInsets(1, 2, 3, 4));

      double titleHeight = chart.getTitle().arrange(g2, RectangleConstraint.NONE).height;
      double leftWidth = left.arrange(g2, RectangleConstraint.NONE).width;
      assertTrue(titleHeight > 0 && leftWidth > 0);

      Rectangle2D area = new Rectangle2D.Double(10, 20, 400, 300);
      chart.expandPlotToChartArea(g2, area);

      // The origin stays put and only the size grows.
      assertEquals(10, area.getX(), 0);
      assertEquals(20, area.getY(), 0);
      // Width is 400 plus the left title plus left padding 2 plus right padding 4. Height is 300
      // plus the main title plus top padding 1 plus bottom padding 3.
      assertEquals(400 + leftWidth + 2 + 4, area.getWidth(), 1e-9);
      assertEquals(300 + titleHeight + 1 + 3, area.getHeight(), 1e-9);
   }
}
