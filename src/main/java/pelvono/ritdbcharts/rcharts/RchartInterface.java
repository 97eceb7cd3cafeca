/*
 * Contract for charts that take map updates and supply a Swing JPanel that displays them.
 */
package pelvono.ritdbcharts.rcharts;

import javax.swing.JPanel;

import ri.core.container.OrderedMap;

import pelvono.sm.SmOmap;

public interface RchartInterface {
	
	public void updateChart(SmOmap map);
	public boolean parseSubMsg(String msg, String val);
	public JPanel getPanel(OrderedMap param);
}
