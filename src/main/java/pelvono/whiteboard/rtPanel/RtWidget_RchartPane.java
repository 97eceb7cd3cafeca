package pelvono.whiteboard.rtPanel;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import ri.core.container.OrderedMap;

import pelvono.ritdbcharts.rcharts.RchartInterface;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/**
 * Chart pane. The chart class is chosen in parseType, and data arrives through a query sent to a
 * data channel.
 */
public class RtWidget_RchartPane extends RtWidget_
{
    /**
     * Channel the query goes to until a "datachannel" command replaces it.
     */
    private String _dbChannel = "guru";
    private String _sql;
    private String _objectCid;
    private RchartInterface _chartModel;

    //--------------------------------------------------------------------------
    protected RtWidget_RchartPane(RtPanel rtPanel)
    {
        super(rtPanel, "RchartPane");
    }

    @Override
    public boolean parseType(OrderedMap map)
    {
        // the chart class is chosen by the "type" entry of the map
        String className = "pelvono.ritdbcharts.rcharts." + (String) map.get("type");
        // Class name is the package plus the map's "type". For example, type "Bar" gives
        // "pelvono.ritdbcharts.rcharts.Bar". That class needs a public no-argument constructor and
        // must implement RchartInterface.
        Class chartClass = null;
        try
        {
            chartClass = Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            // The missing class is printed, and no chart is made.
            System.out.println("missing chart class " + className);
        }
        if (chartClass == null)
            return false;

        Class[] types = new Class[] {};
        Constructor constructor = null;

        try
        {
            constructor = chartClass.getConstructor(types);
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
        if (constructor == null)
            return false;

        try
        {
            _chartModel = (RchartInterface) constructor.newInstance();

            // The chart builds its own panel from the same map.
            setGuiComponent(_chartModel.getPanel(map));

        }
        catch (InstantiationException e)
        {
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }

        // A chart that could not be made leaves "type" unconsumed, so it is reported.
        return _chartModel != null;
    }

    public void updateChart(SystemMessage sm, SmOmap omap)
    {
        // The model is updated on the caller's thread; only the repaint is queued onto the Swing
        // event thread. Without a chart (parseType failed and said so) there is nothing to update.
        if (_chartModel == null)
            return;
        _chartModel.updateChart(omap);

        SwingUtilities.invokeLater(new Runnable()
        {
            @Override
            public void run()
            {
                getGuiComponent().repaint();
            }
        });

    }

    public void newEvent(SystemMessage sm, SmOmap map)
    {
        System.out.println("test");
    }

    //-------------------------------------------------------------------------
    @Override
    protected boolean parseSubMsg(String cmd, String val)
    {
        // "setContents" and "clear" are accepted without effect.
        if (cmd.equals("setContents"))
        {
            return true;
        }
        else
            if (cmd.equals("clear"))
            {
                return true;
            }

            else
                if (cmd.equals("datachannel"))
                {
                    _dbChannel = val;
                }
                else
                    if (cmd.equals("objectcid"))
                    {
                        _objectCid = val;
                    }
                    else
                        if (cmd.equals("setquery"))
                        {
                            _sql = val;
                        }

                        else
                        {
                            // Unknown commands go to the chart model first and reach the
                            // superclass only if the model declines them.
                            if (_chartModel != null)
                            {
                                if (_chartModel.parseSubMsg(cmd, val))
                                    return true;
                            }
                            return super.parseSubMsg(cmd, val);
                        }
        return true;
    }

    @Override
    public boolean parseUpdate(OrderedMap map)
    {
        // ask the data channel to run the query; the answer comes back through updateChart
        SystemMessage query = new SystemMessage(_dbChannel, "action", null, null);
        SmCborBuffer buf = query.getPayload();
        // Payload: "OQ" omap with "query" holding {ri.sys.Cid: objectCid}, then async parameters
        // naming this widget and "updateChart", then "sql" holding the query text.
        buf.startOmap("OQ");
        buf.put("query");
        buf.startOmap(null);
        buf.put("ri.sys.Cid", _objectCid);
        buf.end();
        buf.putAsyncParameters("action", null, _widgetId, "updateChart", null);
        buf.put("sql");
        buf.put(_sql);
        buf.end();

        _rtPanel.sendSm(query);

        return true;
    }
}
