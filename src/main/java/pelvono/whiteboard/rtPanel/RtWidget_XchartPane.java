package pelvono.whiteboard.rtPanel;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import ri.core.container.OrderedMap;

import pelvono.ritdbcharts.xcharts.XchartInterface;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

public class RtWidget_XchartPane extends RtWidget_ {

	private String		_dbChannel = "guru";
	private String		_sql;
	private String		_objectCid;

	private XchartInterface		_chartModel;

	protected RtWidget_XchartPane(RtPanel rtPanel) {
		super(rtPanel,"XChartPane");
	}

	@Override
	public boolean parseType(OrderedMap map) {

		// The "type" entry names a class in the pelvono.ritdbcharts.xcharts package, so a type of X
		// loads pelvono.ritdbcharts.xcharts.X.
		String		className = "pelvono.ritdbcharts.xcharts." + (String)map.get("type");
		Class 		chartClass = null;
		try {
			chartClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			System.out.println("missing chart class " + className);
		}
		if (chartClass == null) return false;

		// An empty parameter list selects the public no-argument constructor, so every chart class
		// must declare one.
		Class<?>[]	types 	= new Class<?>[ 0 ];
		Constructor constructor = null; 
		try {
			constructor = chartClass.getConstructor(types);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		if (constructor == null) return false;
		
		try {
			_chartModel = (XchartInterface) constructor.newInstance();
			// The chart model builds the Swing component this widget displays from the same type
			// map.
			setGuiComponent(_chartModel.getPanel(map));
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		// A chart that could not be made leaves "type" unconsumed, so it is reported.
		return _chartModel != null;
	}

	@Override
	public boolean parseUpdate(OrderedMap map) {

		// Goes to _dbChannel, which is "guru" unless a datachannel sub-message replaced it;
		// objectcid and setquery should arrive before the first update.
		SystemMessage		query = new SystemMessage(_dbChannel,"action",null,null);
		SmCborBuffer		buf = query.getPayload();

		buf.startOmap("OQ");
			buf.put("window","all");
			buf.put("query");
				buf.startOmap(null);
				buf.put("ri.sys.Cid",_objectCid);
				buf.end();
			// The asynchronous reply is routed back to this widget's updateChart through
			// _widgetId.
			buf.putAsyncParameters("action", null, _widgetId,"updateChart",null);
			buf.put("replyMethod","updateChart"); 
			buf.put("sql");
				buf.put(_sql);
		buf.end();
		_rtPanel.sendSm(query);
		return true;
	}

	public void updateChart(SystemMessage sm, SmOmap omap) {
		// The model is updated on the calling thread; only the repaint is queued onto the Swing
		// event thread. Without a chart (parseType failed and said so) there is nothing to update.
		if (_chartModel == null) return;
		_chartModel.updateChart(omap);
		SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				getGuiComponent().repaint();
			}
		});

	}

	@Override
	protected boolean parseSubMsg(String cmd,String val) {

		if (cmd.equals("setContents")) {
			return true;
		}

		else if (cmd.equals("clear")) {
			return true;
		}
		else if (cmd.equals("datachannel")) {
			_dbChannel = val;
			return true;
		}
		else if (cmd.equals("objectcid")) {
			_objectCid = val;
			return true;
		}
		else if (cmd.equals("setquery")) {
			_sql = val;
			return true;
		}
		else if (_chartModel != null) {
			if (_chartModel.parseSubMsg(cmd, val))
			return true;
		}
		return super.parseSubMsg(cmd, val);
	}
}
