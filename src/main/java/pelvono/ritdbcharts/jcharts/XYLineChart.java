/*
 * Plots one line series of x,y pairs on a JFreeChart line chart. createChart, reached through
 * getPanel, builds the chart with an empty dataset, styles its plot and renderer, and keeps the
 * chart in _chart. updateChart then swaps in a new dataset built from the map's "values" array.
 * getPanel must therefore run before updateChart.
 */
package pelvono.ritdbcharts.jcharts;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.ArrayList;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.ui.RectangleInsets;

import ri.core.container.OrderedMap;

import pelvono.sm.SmArray;
import pelvono.sm.SmOmap;

public class XYLineChart implements JchartInterface {
	
	private JFreeChart _chart;

	@Override
	public void updateChart(SmOmap map) {
		ArrayList<String> values = ((SmArray)map.get("values")).toList();
		// Values alternate x then y, so n entries give n/2 points; e.g. ["1","5","2","7"] yields
		// x={1,2}, y={5,7}. Each entry goes through Double.parseDouble, which throws on
		// non-numeric text.
		double[][] data = new double[2][values.size() / 2];
		int index=0;
		for (int i = 0; i < values.size(); i=i+2) {
			data[0][index] = Double.parseDouble(values.get(i));
			data[1][index++] = Double.parseDouble(values.get(i+1));
		}
		if (map.containsKey("chartLabel")) {
			_chart.setTitle((String) map.get("chartLabel"));
		}

		// A fresh dataset replaces the old one on each update, so points never accumulate across
		// calls; the single series "data" takes the series-0 style (red, 3-pixel stroke, no
		// shapes).
		DefaultXYDataset dataset = new DefaultXYDataset();
		dataset.addSeries("data", data);
		((XYPlot) _chart.getPlot()).setDataset(dataset);
	}

	@Override
	public boolean parseSubMsg(String msg, String val) {
		return false;
	}

	@Override
	public ChartPanel getPanel(OrderedMap param) {
		return createChart(param);
	}

	/**
	 * Each call builds a new chart and overwrites _chart, so later updates reach only the panel
	 * from the latest call.
	 */
	public ChartPanel createChart(OrderedMap param) {
		  DefaultXYDataset data = new DefaultXYDataset();
         _chart = ChartFactory.createXYLineChart(
                "testName",
                "Part Number",
                "value",
                data
              );
         _chart.setBackgroundPaint(Color.white);
         XYPlot plot = (XYPlot) _chart.getPlot();
         
         plot.setBackgroundPaint(Color.DARK_GRAY);
         plot.setDomainGridlinePaint(Color.white);
         plot.setRangeGridlinePaint(Color.white);
         plot.setAxisOffset(new RectangleInsets(5,5,5,5));
         plot.setDomainCrosshairVisible(true);
         plot.setRangeCrosshairVisible(true);
         plot.getDomainAxis().setAutoRange(true);
         plot.getRangeAxis().setAutoRange(true);
         plot.setRangePannable(true);
         plot.setDomainPannable(true);
         // Keeps the auto-ranged y axis at least 10 units tall, so a nearly flat series is not
         // stretched over a tiny span.
         plot.getRangeAxis().setAutoRangeMinimumSize(10);

         // updateChart fills only series 0; the styles for series 1 and 2 apply only when a
         // dataset carries more series.
         XYLineAndShapeRenderer renderer = new XYLineAndShapeRenderer();  
         renderer.setSeriesPaint(0, Color.RED);
         renderer.setSeriesPaint(1, Color.BLUE);
         renderer.setSeriesPaint(2, Color.GREEN);
         renderer.setSeriesStroke(0, new BasicStroke(3.0f) );
         renderer.setSeriesStroke(1, new BasicStroke(3.0f) );
         renderer.setSeriesStroke(2, new BasicStroke(1.0f) );
         renderer.setSeriesShapesVisible(0,false);
         renderer.setSeriesShapesVisible(1,false);
         renderer.setSeriesShapesVisible(2,false);
         
         plot.setRenderer(renderer); 
         ChartPanel panel = new ChartPanel(_chart);
         panel.setChart(_chart);
         panel.setFillZoomRectangle(true);
         // With the wheel off, zooming is done by dragging a rectangle, which is drawn filled.
         panel.setMouseWheelEnabled(false);
         return panel;
		
	}
	
}
