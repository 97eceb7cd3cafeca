/*
 * Hosts a chart whose class is chosen by name and built through reflection in parseType, and which
 * gets its data by sending an SQL query message and taking the reply in updateChart. datachannel,
 * objectcid and setquery set the channel, object id and SQL that parseUpdate sends, asking for the
 * reply to come back to this widget's updateChart. Sub-commands not handled here are offered to
 * the chart model, then to the base class.
 */
package pelvono.whiteboard.rtPanel;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import ri.core.container.OrderedMap;

import pelvono.ritdbcharts.jcharts.JchartInterface;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

public class RtWidget_JchartPane extends RtWidget_ {

	/**
	 * The query is sent on this channel until a datachannel command replaces it.
	 */
	private String _dbChannel = "guru";
	private String _sql;
	private String _objectCid;
	private JchartInterface _chartModel;

	protected RtWidget_JchartPane(RtPanel rtPanel) {
		super(rtPanel, "JChartPane");
	}

	public boolean parseType(OrderedMap map) {

		// "type" must name a class in pelvono.ritdbcharts.jcharts that has a public no-argument
		// constructor and implements JchartInterface.
		String className = "pelvono.ritdbcharts.jcharts." +
		(String) map.get("type");

		Class chartClass = null;

		try {
			// A missing class is printed and makes parseType return false.
			chartClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			System.out.println("missing chart class "+className);
		}
		if (chartClass == null) return false;
		Class[] types = new Class[0];
		Constructor constructor = null;
		try {
			constructor = chartClass.getConstructor(types);
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		} catch (SecurityException e1) {
			e1.printStackTrace();
		}
		if (constructor == null) return false;
		try {
			// Any reflection failure is printed and leaves _chartModel unset.
			_chartModel = (JchartInterface) constructor.newInstance();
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

	public void updateChart(SystemMessage sm, SmOmap omap) {
		// Without a chart (parseType failed and said so) there is nothing to update.
		if (_chartModel == null) return;
		_chartModel.updateChart(omap);
		// The repaint is queued on the Swing event thread after the model has the new data.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				getGuiComponent().repaint();
			}
		});
	}

	protected boolean parseSubMsg(String cmd, String val) {
		// setContents and clear are accepted here, before the chart model could see them.
		if (cmd.equals("setContents")) {
			return true;
		}

		if (cmd.equals("clear")) {
			return true;
		}

		if (cmd.equals("datachannel")) {
			this._dbChannel = val;
			return true;
		}

		if (cmd.equals("objectcid")) {
			this._objectCid = val;
			return true;
		}

		if (cmd.equals("setquery")) {
			this._sql = val;
			return true;
		}


		if (_chartModel != null && _chartModel.parseSubMsg(cmd, val)) 
			return true;
		else return super.parseSubMsg(cmd, val);
	}


	public boolean parseUpdate(OrderedMap map)
	{
		// The payload is an "OQ" map holding the object Cid under "query", the async reply routing
		// to this widget's updateChart, and the SQL text.
		SystemMessage query = new SystemMessage(_dbChannel, "action",
				null,null);

		SmCborBuffer buf = query.getPayload();

		buf.startOmap("OQ");
		buf.put("query");

		buf.startOmap(null);
		buf.put("ri.sys.Cid", _objectCid);
		buf.end();

		buf.putAsyncParameters("action", null, _widgetId,
				"updateChart", null);

		buf.put("replyMethod", "updateChart");

		buf.put("sql");
		buf.put(_sql);

		buf.end();

		_rtPanel.sendSm(query);

		return true;
	}
}
