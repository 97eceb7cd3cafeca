/*
 * Shows an XY line chart in a Swing panel and refills its JDBC data set by running the SQL that a
 * MakeQuery builds. Query failures go to standard output without repeating the same message twice
 * in a row. Closing releases the data set and the connection and forgets the last error.
 */
package pelvono.whiteboard.rtPanel;

import java.sql.Connection;

import javax.swing.JPanel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.jdbc.JDBCXYDataset;

import rlinda.MakeQuery;

/**
 * Implements a panel to plot data using SWING and the jfreechart extension.
 */
public class GraphPaneImpl
    extends JPanel {
  private Connection _sqlConnection = null;
  private String _lastErrorMsg = null;
  private JDBCXYDataset _jdbcDataSet = null;
  private XYPlot _plot = null;
  private MakeQuery _rlindaSet = null;

  public GraphPaneImpl() {
    guiInit();
  }

  private void guiInit() {
    // The chart is bound to whatever _jdbcDataSet holds at construction, drawn vertically with a
    // legend and tooltips but no URLs.
    JFreeChart chart = ChartFactory.createXYLineChart(
        "JDBC Chart/Rlinda Plot", "Index", "Y", _jdbcDataSet,
        PlotOrientation.VERTICAL, true, true,
        false);
    ChartPanel chartPanel = new ChartPanel(chart);
    chartPanel.setMouseWheelEnabled(true);
    add(chartPanel);
  }

  private void updateData() {
    try {
      // A fresh MakeQuery is built on each call, so the SQL is regenerated on every refresh.
      _rlindaSet=new MakeQuery();
      String sql = _rlindaSet.toSql();
      // A null query becomes an empty string so executeQuery always receives a string.
      if (sql == null)
        sql = "";
      _jdbcDataSet.executeQuery(sql);
    }
    catch (Exception e) {
      String errMsg = e.getMessage();
      // report an error only when it differs from the previous one
      if (_lastErrorMsg != null && _lastErrorMsg.equals(errMsg))
        return;
      System.out.println("Error in updateData: " + errMsg);
      _lastErrorMsg = errMsg;
    }
  }
  
  private void closeDownConnection() {
    // Each close has its own try, so a failure closing the data set still lets the connection be
    // closed.
    try {
     _jdbcDataSet.close();
    }
    catch (Exception e) {
      // ignore
    }
    try {
      _sqlConnection.close();
    }
    catch (Exception e) {
      // ignore
    }
    _jdbcDataSet = null;
    _sqlConnection = null;
    _jdbcDataSet = null;
    // Clearing the stored error lets the next failure print even if it matches the one seen before
    // closing.
    _lastErrorMsg = null;

  }

}
