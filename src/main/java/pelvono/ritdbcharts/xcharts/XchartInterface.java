/*
 * Contract for chart widgets: getPanel builds the panel from a UI spec, updateChart refreshes its
 * data, and parseSubMsg handles sub-commands.
 */
package pelvono.ritdbcharts.xcharts;

import org.knowm.xchart.XChartPanel;

import ri.core.container.OrderedMap;

import pelvono.sm.SmOmap;

public interface XchartInterface
{
	void updateChart( SmOmap omap ) ;

	boolean parseSubMsg( String cmd, String val ) ;
	
	/**
	 * 
	 * @param ui - The UI specification
	 */
	XChartPanel getPanel( OrderedMap ui ) ;
}
