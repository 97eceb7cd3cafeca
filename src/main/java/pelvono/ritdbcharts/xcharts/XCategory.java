/*
 * Builds a bar-style category chart in a Swing panel and later rebuilds its series from name/count
 * pairs. getPanel stores the x-axis title and the optional legend position before createChart
 * reads them, so they apply only when set first. createChart keeps the chart in a field that
 * updateChart later changes, so updateChart needs a panel to have been built first.
 */
package pelvono.ritdbcharts.xcharts;

import java.util.ArrayList;
import java.util.List;

import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.CategoryChartBuilder;
import org.knowm.xchart.CategorySeries;
import org.knowm.xchart.XChartPanel;
import org.knowm.xchart.style.CategoryStyler;
import org.knowm.xchart.style.Styler;

import ri.core.container.OrderedMap;

import pelvono.sm.SmArray;
import pelvono.sm.SmOmap;

public class XCategory 
	implements XchartInterface
{
	private CategoryChart _chart;
	private String _xtitle = "";
	private Styler.LegendPosition _xlegend = null;
	
	@Override
	public XChartPanel getPanel( OrderedMap ui )
	{
		_xtitle = ui.getValueAsString( "xTitle" );
		// Only the value "InsideNE" turns the legend on. Any other value, or no key, leaves the
		// field as it was, which is null on a new instance, and null hides the legend.
		if ( ui.containsKey( "xLegend" ) && ui.getValueAsString( "xLegend" ).equals( "InsideNE" ) )
				_xlegend = Styler.LegendPosition.InsideNE;
		return createChart( ui );
	}
	
	public XChartPanel createChart( OrderedMap ui )
	{
	    // Create Chart
	    _chart = new CategoryChartBuilder()
	    		.width(1000)
	    		.height(500)
	    		.title("")
	    		.xAxisTitle(_xtitle)
			    .yAxisTitle( "Number" )
			    .build() ;
	    _chart.getStyler().setChartTitleVisible( false ) ;
		if ( _xlegend == null )
		    _chart.getStyler().setLegendVisible( false ) ;
		else
			_chart.getStyler().setLegendPosition( _xlegend ) ;
	    _chart.getStyler().setDefaultSeriesRenderStyle( CategorySeries.CategorySeriesRenderStyle.Bar);
	    // Turns on value annotations for the bars.
	    _chart.getStyler().setHasAnnotations( true ) ;
	    _chart.getStyler().setYAxisMin( 0.0 ) ;
	    _chart.getStyler().setXAxisTicksVisible( false ) ;
	    
		// The chart starts with one series named "test" holding the point (1,1), so it has data
		// before the first updateChart replaces it.
		List<Integer> xData = new ArrayList<>() ;
		List<Integer> yData = new ArrayList<>() ;
		xData.add( 1 ) ;
		yData.add( 1 ) ;
		_chart.addSeries( "test", xData, yData ) ;
		XChartPanel xchart = new XChartPanel(_chart);
	    return xchart ;
	}
	
	/*
	 * Values come as name/count pairs; each pair becomes its own series
	 */
	@Override
	public void updateChart( SmOmap omap )
	{
		ArrayList<String> values = ((SmArray)omap.get("values")).toList() ;
	    // Clearing drops every earlier series, including the initial "test" one. An empty list
	    // leaves the chart with no series.
	    _chart.getSeriesMap().clear();
	    if ( values.isEmpty() )
	    	return ;
	    int index = 0 ;
	    // Each bar is its own series, which gives every name its own legend entry and color. For
	    // example, [a,3,b,5] gives series "a" at x=0, y=3 and "b" at x=1, y=5. A trailing name
	    // with no count is skipped.
	    for( int i=0; i + 1 < values.size(); i += 2 )
	    {
			List<Integer> xData = new ArrayList<>() ;
			List<Integer> yData = new ArrayList<>() ;
	    	xData.add( index++ ) ;
	    	// A count that is not an integer throws NumberFormatException.
	    	yData.add( Integer.parseInt( values.get(i+1) ) ) ;
	    	_chart.addSeries( values.get( i ), xData, yData ) ;
	    }
	}

	@Override
	public boolean parseSubMsg( String cmd, String val )
	{
		// No sub-commands are handled, so every call reports false.
		return false ;
	}
}
