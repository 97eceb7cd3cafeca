/*
 * Draws a timeline of OEE states per test cell: one row per cell across 480 one-pixel slots, with
 * clock labels every 30 slots above them. updateChart clears every cell and uses the first row's
 * time to set the window end through updateTimeSlot. It then maps each row's time to a slot
 * holding the highest-priority state seen there, carries states forward over gaps, and repaints.
 * paintComponent draws timeMarks and the slot colors from _cellMap. State names become integers
 * through statePriority, and those integers are the colorMap keys.
 */
package pelvono.ritdbcharts.rcharts;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JPanel;

import ri.core.container.OrderedMap;

import pelvono.ritdb.RitdbEvent;
import pelvono.sm.SmArray;
import pelvono.sm.SmOmap;

public class EntityProgressChart extends JPanel implements RchartInterface {

	/**
	 * Per-slot priority codes for one cell; 0 marks a slot with no data.
	 */
	protected class Cell {
		String _name="";
		Integer[] state;
		Integer[] alert;
		public Cell(String name, int numSlots) {
			this._name = name;
			state = new Integer[numSlots];
			alert = new Integer[numSlots];
			for (int i=0; i < numSlots; i++) {
				state[i] = 0;
				alert[i] = 0;
			}
		}
		public void clear(int numSlots) {
			for (int i=0; i < numSlots; i++) {
				state[i] = 0;
				alert[i] = 0;
			}
		}
	}

	private HashMap<String, Cell> _cellMap = new HashMap<String,Cell>();
	/**
	 * Used only to size the vertical time lines: 8 + 100*(12+5) = 1708 pixels.
	 */
	private int _numTesters = 100;

	private HashMap<Integer, Color> colorMap = new HashMap<Integer, Color>();
	private HashMap<Integer, Color> colorMapAlerts = new HashMap<Integer, Color>();	
	private HashMap<String, Integer> statePriority = new HashMap<String, Integer>();

	DateTimeFormatter _dateFormat = DateTimeFormatter.ofPattern("HH:mm");

	public String _timeZone="UTC";
	private ZonedDateTime _timemark;
	public String[] timeMarks;
	long lastMarkMsec = 0;
	long thirtyMin = 1000*60*30;

	private int _numTimeIncrements = 480;
	/**
	 * 8 hours over 480 slots gives 60 seconds per slot.
	 */
	private int _timeRange = 8;
	private long _currentTimeSeq= 0;
	private long _maxTimeSeq = 0;

	private int iconSizeX = 1;
	private int iconSizeY = 12;
	private int alertSizeY = 5;
	private int iconSpaceY = 5;
	public int widthNeeded = 0;
	public int heightNeeded = 0;
	private int textWidth = 50;
	private int spaceBeforeText = 4;


	public EntityProgressChart() {
		colorMap.put(0, new Color(200,200,200));
		colorMap.put(1, new Color(200,200,200));
		colorMap.put(2, Color.green);
		colorMap.put(3, new Color(255, 51,  51));
		colorMap.put(4, new Color(51, 153, 255));
		colorMap.put(5, Color.orange);
		colorMap.put(6, Color.yellow);
		colorMap.put(7, Color.lightGray);

		colorMapAlerts.put(0, new Color(200,200,200));
		colorMapAlerts.put(1, Color.yellow);
		colorMapAlerts.put(2, Color.magenta);
		colorMapAlerts.put(3, Color.red);

		// assign state values to facilitate finding highest priority state to be painted when multiple raw states occur in a given interval 
		statePriority.put("unDefined", 0);
		statePriority.put("background", 1);
		statePriority.put("idle", 1);
		statePriority.put("productive", 2);
		statePriority.put("down", 3);
		statePriority.put("setup", 4);
		statePriority.put("diagCals", 5);
		statePriority.put("engineering", 6);
		statePriority.put("handler", 7);

		if (timeMarks==null) {
			timeMarks = new String[this._numTimeIncrements];
		}

		// panel background
		this.setBackground(Color.WHITE);
	}

	
	public void updateTimeSlot() {
		if (timeMarks==null) {
			timeMarks = new String[this._numTimeIncrements];
		}
		
		// calculate tick marks	
		long tmp = _currentTimeSeq/1000/60 + 1;
		// Rounds up to the next whole minute, strictly after the input: 125,000 ms gives 180,000,
		// and so does 120,000.
		_maxTimeSeq = tmp * 60 * 1000;
		// Adding the reference time turns the sequence into epoch milliseconds before the
		// conversion to _timeZone.
		ZonedDateTime tdate = ZonedDateTime.ofInstant(Instant.ofEpochMilli(_maxTimeSeq + RitdbEvent.getEventTimeReferenceMs()), ZoneId.of("UTC"));
		_timemark = tdate.withZoneSameInstant(ZoneId.of(_timeZone));

		// Labels slots 479, 449 and so on down to 29, 16 in all, each 30 minutes earlier than the
		// last, as "HH:mm".
		for (int i = _numTimeIncrements-1 ; i >= 0 ; i = i - 30) {
			timeMarks[i] =_timemark.format(_dateFormat);		
			_timemark = _timemark.plusMinutes(-30);
		}
	}

	
	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (timeMarks==null) {
			return;
		}

		Dimension d = getSize();
		Insets ins = getInsets();

		int timeHt = 15;
		int stepWd = iconSizeX;
		int stepHt = iconSizeY;
		int alertHt = alertSizeY;
		int stepSp = iconSpaceY;
		int textStart = 500;
		int state = 0;
		int alert = 0;
		int y = 0;
		int x = 0;

		int edgeWidth = 5;
		int timeSpacer = 8;
		int timeBarLen = timeSpacer + _numTesters*(iconSizeY + iconSpaceY);
		y = edgeWidth;
		x = 10;
		
		// timeline
		g.setFont(g.getFont().deriveFont(8.0f));
		// Each slot is one pixel wide, so labels and grey lines sit at x = 10 + slot, covering x =
		// 10 to 489.
		for (int i=0;i<this._numTimeIncrements;i++) {
			if (timeMarks[i] != null) {
				g.setColor(Color.black);
				g.drawString(timeMarks[i], x, y+12);
				g.setColor(Color.lightGray);
				g.drawLine(x,y+12,x,timeBarLen);
			}
			x+=stepWd;
		}

		// cells
		Iterator keys = _cellMap.keySet().iterator();
		x = 10;
		// Names go at x = 500, just right of the 480-pixel strip; the first row starts at y = 5 +
		// 15 + 8 = 28.
		textStart = 500;
		y = edgeWidth + timeHt + timeSpacer;

		while (keys.hasNext()) {
			Cell t = _cellMap.get(keys.next());
			g.setColor(Color.black);
			g.drawString(t._name, textStart, y+12);
			
			for (int i=0; i<_numTimeIncrements;i++) {
				alert = t.alert[i];
				Color alertColor = colorMapAlerts.get(alert);
				g.setColor(alertColor);	
				g.fillRect(x,y,stepWd,alertHt);			
				state = t.state[i];
				Color color = colorMap.get(state);
				g.setColor(color);	
				// Each row is a 5-pixel alert strip over a 7-pixel state band (12 - 5), and rows
				// are 17 pixels apart.
				g.fillRect(x,y+alertHt,stepWd,stepHt - alertHt);
				x += stepWd;
			}
			x = 10;
			y += stepHt + stepSp;
		}
	}


	@Override
	public void updateChart(SmOmap map) {
		// Clearing first makes each update draw only its own rows; cells missing from it stay as
		// empty grey rows.
		_cellMap.forEach((k,v) -> { v.clear(_numTimeIncrements); });
		
		SmArray data = map.getArray("values");

		Long seq=0l;
		String name="";

		int colIndex=0;
		int rowIndex=0;
		String oeeState="idle";

		// Rows have three columns: seq (a Long), cell name and OEE state; colIndex resets after
		// the third, where the row is applied.
		for (data.positionAtStart(); !data.atEnd(); ) {
			colIndex++;	
			if (colIndex == 1) {
				seq = (Long) data.getNext();
			}
			
			// Runs until the first row is complete, so the first row's seq fixes the window end
			// for every later row.
			if (rowIndex == 0) {
				_currentTimeSeq = seq;
				this.updateTimeSlot();
			}
				
			if (colIndex==2) {
				name = (String) data.getNext();
			}
			if (colIndex==3) {
				oeeState = (String) data.getNext();
			}
			if (colIndex==3) {
				rowIndex++;
				colIndex=0;

				if (!_cellMap.containsKey(name.toLowerCase())) {
					_cellMap.put(name.toLowerCase(), new Cell(name.toLowerCase(), this._numTimeIncrements));
				}

				// With 60-second slots, the slot is 479 minus the whole minutes before
				// _maxTimeSeq. For example, a first row at 125,000 ms sets the end to 180,000;
				// that row lands in slot 479, and one at 60,000 lands in 477. Times well past the
				// end give 480 or more and fail the bound check.
				Cell nextCell = _cellMap.get(name.toLowerCase());
				// assign state to proper slot based on UTC time / slot interval
				int tmpIndex = (this._numTimeIncrements-1) - (int)((this._maxTimeSeq - seq)/1000/((this._timeRange*3600)/this._numTimeIncrements));

				// if another event maps to this slot, set the slot to the one with the highest oee priority -- so we dont miss rare events
				try {
					// Rows older than the window (negative index) or with an unknown state (null
					// priority) throw, and the catch skips them.
					if (tmpIndex < this._numTimeIncrements && nextCell.state[tmpIndex] < statePriority.get(oeeState)) {
						nextCell.state[tmpIndex] = statePriority.get(oeeState);
					}
				} catch (Exception e) {
					System.out.println("test");
				}
			}
		}
	
		// populate time slots that were not populated because no OEE events arrived during business timeslot
		_cellMap.forEach((k,v) -> {
			// Runs left to right, so each empty slot copies its left neighbour and a state carries
			// forward until the next recorded one; [0,2,0,0,3] becomes [0,2,2,2,3]. Leading empty
			// slots stay 0.
			for (int i=0; i < this._numTimeIncrements-1;i++) {
				if (v.state[i+1] == 0) {
					v.state[i+1] = v.state[i];
				}
			}
		});
		
		repaint();	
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
