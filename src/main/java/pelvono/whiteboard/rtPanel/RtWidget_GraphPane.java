/*
 * Shows an XY line chart in a ChartPanel created in the constructor. A "contents" message turns a
 * flat list of numbers into x,y pairs for one series, and "clear" drops the data. The chart itself
 * is built only in doCreateViewAction, from the stored data set, titles, axis labels, orientation
 * and flags, so data changes after that call do not reach the screen. Many other commands are
 * accepted and ignored.
 */
package pelvono.whiteboard.rtPanel;

import java.sql.Connection;
import java.util.Random;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.jdbc.JDBCXYDataset;
import org.jfree.data.xy.AbstractXYDataset;
import org.jfree.data.xy.DefaultXYDataset;

import ri.core.dbase.DbaseUtil;
import ri.core.util.Csv;

// **********************************************************************************************************************
// **********************************************************************************************************************
public class RtWidget_GraphPane extends RtWidget_ 
{
	/**
	 * Shared by all instances; used only to fill the second sample series.
	 */
	private static Random	_random = new Random();
	private JFreeChart 		_chart = null;
	private AbstractXYDataset 	_xyDataSet = null;
	private String			_plotName = "Plot name";
	private String			_labelXaxis = "X label";
	private String			_labelYaxis = "Y label";
	private PlotOrientation _plotOrientation = PlotOrientation.VERTICAL;
	private boolean 		_settingLegend	= true;
	private boolean 		_settingTooltips = true;
	private boolean 		_settingUrls	= true;
	
	/**
	 * Selects the branch of the switch in doCreateViewAction.
	 */
	private static final int DATASOURCE_NONE     = 0;
	private static final int DATASOURCE_DATABASE = 1;
	private static final int DATASOURCE_ARRAY	 = 2;
	
	/**
	 * The no-source branch only logs a warning. A data set already set by "contents" is still
	 * charted.
	 */
	private int 			_dataSource = DATASOURCE_NONE;


	// ******************************************************************************************************************
	protected RtWidget_GraphPane(RtPanel rtPanel) 
	{
		super(rtPanel,"GraphPane");
		setGuiComponent(new ChartPanel(null));	// parents take the component at "owner"
	}

	// ******************************************************************************************************************
	@Override
	public void doCreateViewAction() 
	{
		super.doCreateViewAction();
		
	    ChartPanel chartPanel = (ChartPanel) getGuiComponent();
        try
        {
        	switch (_dataSource)
        	{
        	case DATASOURCE_NONE:
        		System.out.println("Warning: Created Graphpane with no data source defined.");
        		break;

        	case DATASOURCE_DATABASE:
        		{
        			String dbFilename = "abc.sqlite";
        			Connection sqlConnection = DbaseUtil.doConnectToSqlite(dbFilename, true);
        			_xyDataSet = new JDBCXYDataset(sqlConnection);
        			break;
        		}
 
        	case DATASOURCE_ARRAY:
       			// Sample data is made only when no data set exists yet. Series x1 has y = i*i+5 (i
       			// = 3 gives 14), and series x2 has x = i*1.5 with a random y from 0 to 99.
       			if (_xyDataSet == null)   // test code
        			{
                        DefaultXYDataset dataSet = new DefaultXYDataset();
                        double[][] data1 = new double[2][];    
                        double[][] data2 = new double[2][];    
                        data1[0] = new double[100]; 
                        data1[1] = new double[100]; 
                        data2[0] = new double[100]; 
                        data2[1] = new double[100]; 
                        for (int i=0; i<100; i++) 
                        {
                        	data1[0][i] = i;    data1[1][i] = i*i+5;
                        	data2[0][i] = i*1.5;    data2[1][i] = _random.nextInt(100);
                        }
                        dataSet.addSeries("x1",  data1);
                        dataSet.addSeries("x2",  data2);
                        _xyDataSet = dataSet;
            		}
       			break;

        	default:
        		break;
        	}   
        	// The chart is built whenever a data set exists, whichever branch ran. Otherwise
        	// _chart keeps its previous value, which is null until a chart is first built.
        	if (_xyDataSet != null)	
        	{
                _chart = ChartFactory.createXYLineChart(_plotName, _labelXaxis, _labelYaxis, 
            	                                        _xyDataSet, _plotOrientation, _settingLegend, _settingTooltips, _settingUrls);
        	}
        	chartPanel.setChart(_chart);
        }
        catch(Exception e)
        {
    	   // Errors are logged rather than thrown, so view creation still finishes with the panel
    	   // in place.
    	   System.out.println("Error setting up Graphpane: " + e); 
    	   e.printStackTrace();
        }
        setGuiComponent(chartPanel);
	}

	// ******************************************************************************************************************
	// ******************************************************************************************************************
	// ******************************************************************************************************************
	@Override
	protected boolean	parseSubMsg(String cmd, String val)
	{
		if (cmd.equals("contents"))
		{
			// val holds x,y pairs as comma-separated values
			double[] data = Csv.toDoubleArray(val);
			// A null or empty list gives length 0 and an empty series. With "1,2,3,4,5", len is 5,
			// the arrays hold 2 points, (1,2) and (3,4), and the unpaired 5 is dropped.
			int len = data == null ? 0 : data.length;
			DefaultXYDataset dataSet = new DefaultXYDataset();
			double[][] data1 = new double[2][];
			data1[0] = new double[len / 2];
			data1[1] = new double[len / 2];
			for (int i=0; i+1<len; i+=2)
			{
				data1[0][i / 2] = data[i];
				data1[1][i / 2] = data[i + 1];
			}
			dataSet.addSeries("x1", data1);
			// The new data set replaces the old one but is charted only at the next
			// doCreateViewAction.
			_xyDataSet = dataSet;
			return true;
		}
		else if (cmd.equals("clear"))
		{
			// The chart already shown is left as it is.
			_xyDataSet = null;
			return true;
		}
		else if (cmd.equals("executeMethod"))
		{
			// This and the commands that follow are accepted without effect, so the base class
			// never handles them. The empty command name is included.
			return true;
		}
		else if (cmd.equals("readOnly"))
		{
			return true;
		}
		else if (cmd.equals("stretch"))
		{
			return true;
		}
		else if (cmd.equals("graticle"))
		{
			return true;
		}
		else if (cmd.equals("gridcolor"))
		{
			return true;
		}
		else if (cmd.equals("backcolor"))
		{
			return true;
		}
		else if (cmd.equals("viewport"))
		{
			return true;
		}
		else if (cmd.equals("traceshape"))
		{
			return true;
		}
		else if (cmd.equals("drawmode"))
		{
			return true;
		}
		else if (cmd.equals("erase"))
		{
			return true;
		}
		else if (cmd.equals("draw"))
		{
			return true;
		}
		else if (cmd.equals(""))
		{
			return true;
		}
		else if (cmd.equals("markertrace"))
		{
			return true;
		}
		else if (cmd.equals("marker"))
		{
			return true;
		}
		else if (cmd.equals("readmarker"))
		{
			return true;
		}
		return super.parseSubMsg(cmd, val);
	}
}
