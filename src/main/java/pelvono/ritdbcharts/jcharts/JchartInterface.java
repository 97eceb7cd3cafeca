/*
 * Contract for charts that take map updates and supply a JFreeChart ChartPanel for display.
 */
package pelvono.ritdbcharts.jcharts;

import org.jfree.chart.ChartPanel;

import ri.core.container.OrderedMap;

import pelvono.sm.SmOmap;

public interface JchartInterface {
	public void updateChart(SmOmap map);
	public boolean parseSubMsg(String msg, String val);
	public ChartPanel getPanel(OrderedMap param);
}
