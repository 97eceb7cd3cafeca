/*
 * Draws a grid of tiles, one per test cell, each showing the cell's name, a color for its state
 * and an optional second label. updateChart fills _entityMap from one of two inputs: a flat
 * "values" array of four-column rows, or, when the map has an "event" key, a single event read
 * through RitdbEvent. It then calls repaint, and paintComponent lays the tiles out five to a row.
 * Cell ids are lowercased, so ids that differ only in case share one tile. The instance is both
 * the chart and the panel it returns.
 */
package pelvono.ritdbcharts.rcharts;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JPanel;

import ri.core.container.OrderedMap;

import pelvono.ritdb.RitdbEvent;
import pelvono.sm.SmArray;
import pelvono.sm.SmOmap;

public class EntityGridChart extends JPanel implements RchartInterface {
	
	private static Dimension minSize = null;
	
	private int _maxRows = 5;
	private int _maxCols = 5;
	private int iconSizeX = 100;
	private int iconSizeY = 30;
	private int alertSizeY = 6;
	private int iconSpace = 5;
	/**
	 * Space for a full 5x5 grid: 5*(100+5)=525 pixels wide and 5*(30+6+5)=205 tall, computed once
	 * from the initial field values.
	 */
	public int widthNeeded = _maxCols*(iconSizeX + iconSpace);
	public int heightNeeded = _maxRows*(iconSizeY + alertSizeY + iconSpace);
	private HashMap<String, Color> colorMap = new HashMap<String, Color>();
	private HashMap<String, Color> colorMapAlerts = new HashMap<String, Color>();	
	public int cellIndex = 0;
	
	/**
	 * One tile's data; state is a colorMap key and starts as "background", and label1 is drawn as
	 * a second text line.
	 */
	protected class Entity {
		String name="";
		String state;
		String alert;
		String label1;
		String label2;
		String label3;
		String toolTip;
	
		public Entity(String name) {
			this.name = name;
			this.state = "background";
		}
	}
	
	/**
	 * Keyed by lowercased cell id; HashMap keeps no order, so tile positions follow hash order and
	 * can shift as cells are added.
	 */
	private HashMap<String, Entity> _entityMap = new HashMap<String, Entity>();


	public EntityGridChart() {
		colorMap.put("unDefined", new Color(200,200,200));
		colorMap.put("background", new Color(200,200,200));
		colorMap.put("productive", Color.green);
		colorMap.put("down", new Color(255, 51,  51));
		colorMap.put("setup", new Color(51, 153, 255));
		colorMap.put("diagCals", Color.orange);
		colorMap.put("engineering", Color.yellow);
		colorMap.put("handler", Color.lightGray);

		colorMapAlerts.put("none", new Color(200,200,200));
		colorMapAlerts.put("warning", Color.yellow);
		colorMapAlerts.put("alarm", Color.magenta);
		colorMapAlerts.put("crash", Color.red);
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Dimension d = getSize();
		Insets ins = getInsets();

		int stepWd = iconSizeX;
		int stepHt = iconSizeY;
		int stepSp = iconSpace;
		int alertHt = alertSizeY;
		int col = 0;
		int y = 5;
		int row=0;
		String key;
		Entity val;

		Iterator iter = _entityMap.keySet().iterator();
		while (iter.hasNext()) { 
			key = (String) iter.next();
			val = _entityMap.get(key);
			// Wraps after _maxCols tiles, so the sixth tile starts row 1 at y = 5 + 1*(30+5+6) =
			// 46.
			if (col > _maxCols-1) {
				col = 0;
				row = row+1;
				y = 5 + row*(stepHt + stepSp + alertHt);
			}
			// col is read before the increment, so columns 0 to 4 start at x = 5, 110, 215, 320
			// and 425.
			int x = 5+col++*(stepWd + stepSp);

			String label = val.name;

			// draw alerts
			Color alertColor = new Color(200,200,200);
			// The strip above each tile is filled in a fixed grey whatever the entity's alert
			// field holds.
			g.setColor(alertColor);	
			g.fillRect(x,y,stepWd,alertHt);
			// The state must be one of the colorMap keys to get its color.
			Color color = colorMap.get(val.state);
			g.setColor(color);	
			int y2 = y + alertHt;
			g.fillRect(x,y2,stepWd,stepHt);
			g.setColor(Color.black);
			// The name's baseline sits 12 pixels into the colored block and label1's at 23, both 1
			// pixel in from the left edge.
			g.drawString(label, x + 1, y2 + 12);
			if (val.label1 != null)	// an event without EVENT_ACTIVITY
				g.drawString(val.label1, x + 1, y2 + 23);
		}
	}


	@Override
	public void updateChart(SmOmap map) {
		
		// Without an "event" key the map holds a table of rows; with one it holds a single event.
		if (!map.containsKey("event")) {
			SmArray data = map.getArray("values");
			String testCellId = "";
			long evtNum=0;
			Entity curCell = null;
			
			int colIndex=0;
			String oeeState="idle";
			
			// Rows have four columns: an unused first value, the cell id, the OEE state and the
			// event number, which must be a Long. colIndex runs 1 to 4 and resets on 4, where the
			// row is applied; e.g. [x, "CellA", "down", 7L] sets cell "cella" to "down" with label
			// "ev7".
			for (data.positionAtStart(); !data.atEnd(); ) {
				colIndex++;	
				if (colIndex==1) {
					data.getNext();
				}
				if (colIndex==2) {
					testCellId = ((String)data.getNext()).toLowerCase();
				}
				if (colIndex==3) {
					oeeState = (String) data.getNext();
				}
				if (colIndex==4) {
					evtNum = (Long) data.getNext();
					colIndex=0;
					
					// A tile is created the first time an id appears; later rows for the same id
					// overwrite it, so the last row wins.
					if (!_entityMap.containsKey(testCellId)) {
						curCell = new Entity(testCellId);
						_entityMap.put(testCellId,curCell);
					}
					else {
						curCell = _entityMap.get(testCellId);
					}
					
					curCell.state = oeeState;
					curCell.label1 = "ev"+evtNum;
				}

			}		
		} else {
			// The event is built from the map's "metadata" and "event" entries, and its
			// EVENT_CELL_ID is lowercased directly, so it must be present.
			RitdbEvent evt = new RitdbEvent((SmOmap)map.get("metadata"),(SmOmap)map.get("event"));
				
			String testCellId = ((String)evt.get("EVENT_CELL_ID")).toLowerCase();
			Entity curCell = null;
			
			if (!_entityMap.containsKey(testCellId)) {
				curCell = new Entity(testCellId);
				_entityMap.put(testCellId,curCell);
			}
			else {
				curCell = _entityMap.get(testCellId);
			}
			
			curCell.state = (String) evt.get("OEE_STATE");
			curCell.label1 = (String) evt.get("EVENT_ACTIVITY");
		}
		
		// repaint only schedules a redraw; paintComponent reads _entityMap when it runs.
		this.repaint();
	}

	@Override
	public boolean parseSubMsg(String msg, String val) {
		return false;
	}

	@Override
	public JPanel getPanel(OrderedMap param) {
		return this;
	}
	
}
