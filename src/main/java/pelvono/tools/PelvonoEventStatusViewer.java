/*
 * Monitors the event streams of chosen sources and shows them in a status view with two charts.
 * modelInit subscribes to the sources' event topics and asks the whiteboard channel for a Status
 * view, and the view's subscribe message sets _viewChannel. Each incoming events message is
 * forwarded to the status chart and moves _currentTimeSeq to that event's time. A Timer started in
 * the constructor periodically runs updateProgress through _portal.execute. updateProgress does
 * nothing until _viewChannel is set; once it is, it queries the event archive for the states seen
 * in the _seqRange window ending at _currentTimeSeq.
 */
package pelvono.tools;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import pelvono.models.BaseModel;
import pelvono.models.ModelInterface;
import pelvono.portal.PelvonoAppPortal;
import pelvono.ritdb.RitdbEvent;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/**
 * class which presents a UI with the event status and progress of the monitored sources.
 */
public class PelvonoEventStatusViewer extends BaseModel {
	
	ArrayList<String> _monitorSources;
	ArrayList<String> _monitorEvents;
	Timer _updateTimer;
	
	//Target director for queries
	
	private String _targetDomain = null;
	/**
	 * Taken from the subscribe message. It is the target of every status and progress update, and
	 * null until then.
	 */
	private String _viewChannel;
	private String _wbChannel = "whiteboard";
	/**
	 * Started in the constructor and cancelled in modelClose.
	 */
	private Timer _timer;
	
	/**
	 * Time of the latest received event, as returned by RitdbEvent.eventTimeOfPattern. While it is
	 * still 0, the progress window starts at -_seqRange.
	 */
	private long _currentTimeSeq  =  0;
	/**
	 * The default of 1000*3600*8 is 28,800,000 ms.
	 */
	private long _seqRange  =  1000 *  3600 * 8;   // eight hours default
	
	/**
	 * Constructor - should not be called by user
	 * 
	 * @param portal pelvono model to associate with view
	 * @param sm message provided
	 * @param args arguments provided 
	 */
	public PelvonoEventStatusViewer(PelvonoAppPortal portal, SystemMessage sm, HashMap<String,String> args) {
		_portal = portal;
	
		if (args.containsKey("targetDomain"))
			_targetDomain = args.get("targetDomain");
		if (args.containsKey("wbChannel"))
			_wbChannel = args.get("wbChannel");
		if (args.containsKey("wbChannel"))
			_wbChannel = args.get("wbChannel");
		if (args.containsKey("timeRangeH")) {
			// For example, "2" gives 7,200,000 ms. A non-numeric value makes Long.parseLong throw
			// here.
			_seqRange = Long.parseLong(args.get("timeRangeH")) * 3600 * 1000;    // in ms from hours
		}
		if (args.containsKey("checkM")) {
			// Minutes to seconds: "5" gives 300, so the period is 300,000 ms. It must be at least
			// 1, because a zero period makes scheduleAtFixedRate throw IllegalArgumentException.
			int checkTime = 60*Integer.parseInt(args.get("checkM"));
			_timer = new Timer();
			// With checkM the timer first fires immediately (delay 0), a check that sends nothing
			// while no view exists. The default schedule below waits a full minute before its
			// first run.
			_timer.scheduleAtFixedRate(new TimerTask() {
			    public void run() {
			      // The timer task only hands updateProgress to the portal's execute and does no
			      // work of its own.
			      _portal.execute(() -> {
						updateProgress();
			      });
			    }
			}, 0,checkTime * 1000);
		}
		else {
			_timer = new Timer();
			_timer.scheduleAtFixedRate(new TimerTask() {
			    public void run() {
			      _portal.execute(() -> {
						updateProgress();
			      });
			    }
			}, 60000,60000);  //check every minute
		}
		
	}
	
	//========================= Mandatory Model Interface Methods ============================

	@Override
	public void modelReceiveSmFromCell(SystemMessage sm) {
	
		if (sm.getApi().equalsIgnoreCase("nodeAdmin")) {
			_portal.handleAdminMessage(sm);
		}
		else if (sm.getApi().equalsIgnoreCase("events")) {
			// Each event is forwarded to the view's status pane as a status omap that runs
			// updateChart.
			SystemMessage msg = new SystemMessage(_viewChannel,"action",null,null);
			msg._payload.startOmap("status");
			msg._payload.put("executeMethod","updateChart");
			SmOmap tmp = sm.getPayload().getOmap();
			// An optional metadata omap may come first. It is copied through, and the next omap is
			// then read as the event itself.
			if (tmp.getName().equals("metadata")) {
				msg._payload.put("metadata");
				msg._payload.put(tmp);
				tmp = sm.getPayload().getOmap();
			}
			
			// The event's UTC timestamp becomes the end of the progress query window.
			_currentTimeSeq = RitdbEvent.eventTimeOfPattern((String)tmp.get("EVENT_DTTM_UTC"), null, "yyyy-MM-dd'T'HH:mm:ss.SSSS");
			msg._payload.put("event");
			msg._payload.put(tmp);
			msg._payload.end();
			_portal.sendSmToCell(msg);
		}
		else if (sm.getApi().equalsIgnoreCase("unsubscribe")) {
			_portal.close();
		}
		else if (sm.getApi().equalsIgnoreCase("subscribe")) {
			sendSubscription(sm);
		}
		else if (sm.getApi().equalsIgnoreCase("action")) {
			
			SmOmap omap = sm.nextOmap();
			if (!omap.getName().equalsIgnoreCase("event"))
				return;
			// Same dispatch as the chart portal: selector handlers first, then widget handlers,
			// all looked up by name and invoked on this object.
			if (omap.containsKey("selector")) {
				String selector = (String) omap.get("selector") ;
				String methodName = "handleSelector_"+selector;
				Method m;
				try {
					
					m = this.getClass().getDeclaredMethod(methodName, pelvono.sm.SystemMessage.class, pelvono.sm.SmOmap.class );
					m.invoke(this, sm, omap);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return;
			}
			
			String widget = (String) omap.get("widget") ;
			String methodName = "handleWidget_"+widget;
			Method m;
			try {
				m = this.getClass().getDeclaredMethod(methodName, pelvono.sm.SystemMessage.class, pelvono.sm.SmOmap.class );
				m.invoke(this, sm, omap);	
			} catch (Exception e) {
				System.out.println(methodName);
				e.printStackTrace();
			}
		}
	}

	@Override
	public void modelSendSmToCell(SystemMessage sm) {
	
	}

	@Override
	public void modelSendSmToCellSync(SystemMessage sm) {
		
	}

	@Override
	public void modelInit() {
		
		// subscribe to the events of the monitored sources
		if (_portal._args.containsKey("monitor")) {
			// "~a~b" splits on "~" after the leading one, and anything else splits on commas.
			// Either way "a" is subscribed as a/events/+/detail/#.
			String v = _portal._args.get("monitor");
			String subArray[];
			if (v.startsWith("~"))
				subArray = v.substring(1).split("~");
			else
				subArray = v.split(",");
			for (int i=0;i < subArray.length;i++)
				_portal.subscribe(subArray[i]+"/events/+/detail/#");
		}
		else {
			// Without monitor, one subscription uses + in place of a source name.
			_portal.subscribe("+/events/+/detail/#");
		}
		
		// Open Status Window 
		SystemMessage sub = new SystemMessage(_wbChannel,"createSubscriber",null,_portal._channel);
		if (getArgs().containsKey("standalone"))
			sub.addRiriString("^+view=Status+standalone=true");
		else
			sub.addRiriString("^+view=Status");
		
		if (!getArgs().containsKey("targetDomain"))
			_targetDomain = _portal.getDomain();
		_portal.sendSmToCell(sub);
	
		
	
	}
	


	@Override
	public void modelUpdate(ModelInterface oldModel) {
		
	}

	@Override
	public void modelClose() {
	
		// Stops further timer runs before the view is closed.
		_timer.cancel();
		if (_viewChannel != null) {
			SystemMessage sm = new SystemMessage(_viewChannel, "nodeAdmin",null,_portal._channel);
			sm.setTopicExtension("close");
			sm.getPayload().startOmap("close");
			sm.getPayload().put("password", "admin");
			sm.getPayload().end();
			_portal.sendSmToCell(sm);
		}
		
	}

	@Override
	public void modelExtendPing(SmCborBuffer reply) {


	}

	@Override
	public void modelHandleAdminSet(SystemMessage sm,
			HashMap<String, String> setCmds) {
	
		
	}

	public String getVersion() {
		return("210129");
	}
	
	private void sendSubscription(SystemMessage rcvSm) {
		// Recorded before the layout is sent, so updateProgress can address the view.
		_viewChannel = rcvSm.getSource();
		SystemMessage sm = rcvSm.replyFrom(_portal._channel,"action",null);
		String label = "domain event status";
		sm.addRiriString("^toppane+label= "+label+"+identifier=top+type=viewModel+windowSize=60@40+model="+_portal._channel);
		// The status chart sits above the progress chart in a vertical split.
		sm.addRiriString("^subpane+class=SplitPane+identifier=split+owner=top+frameRatio=0@100@100@0+resizeWeight=0+orientation=vert+divider=50");
		sm.addRiriString("^subpane+class=ChartPaneR+identifier=status+type=EntityGridChart+owner=split+frameRatio=0@100@100@0");
		sm.addRiriString("^menu+owner=status+identifier=transcriptMenu+title=Edit+value=~%1034 Clear Log");
		sm.addRiriString("^subpane+class=ChartPaneR+identifier=progress+type=EntityProgressChart+owner=split+frameRatio=0@100@100@0");
		sm.addRiriString("^menu+owner=progress+identifier=messageMenu+title=Send+value=~%1034 Clear Log~%4001 Send Msg");
		sm.addRiriString("^+command=createView");
		_portal.sendSmToCell(sm);		
		if (getArgs().containsKey("checkM"))
			updateProgress();	// the check at start was skipped: no view yet
	}

	
	// get current state, last period transition for each cell in this domain
		public void queryCurrentStatus() {
			// Asks the archiver for state and event number per source, sorted by entity id
			// descending and grouped by source, with the reply sent as updateHistory.
			SystemMessage sm = new SystemMessage("archiver","query",null,null);
			sm.addRiriString("^history+replyApi=updateHistory");

			
			sm.addRiriString("^query+find=~set1~eid~value~state~num+tuple=~ritdb1~ritdb1.sequence~ritdb1.entityID~ritdb1.name~ritdb1.value+rule=~set1~ritdb1~_~?eid~EVENT_SOURCE~?value+rule=~set1~ritdb1~_~?eid~OEE_STATE~?state+rule=~set1~ritdb1~_~?eid~EVENT_NUMBER~?num+function=~f1~sort~DESC~eid+function=~~max~eid+function=~f2~groupby~value");
			_portal.sendSmToCell(sm);
		}
		
		private void queryEventHistory() {
			// Microseconds: stop is the current time in ms times 1000, and start is 7,200,000,000
			// µs (two hours) earlier, which needs 1000L to be computed as a long.
			Long stop = 1000 *  System.currentTimeMillis();
			Long start = stop - (1000L * 1000 * 3600 * 2);
			SystemMessage sm = new SystemMessage("eventArchive","queryHistory",null,null);
			sm.addRiriString("^query+replyApi=updateHistory+replyEvent=history+rLinda="
					+ "^+find=~set1~seq~eid~name~value"
					+ "+tuple=~ritdb1~ritdb1.sequence~ritdb1.entityID~ritdb1.name~ritdb1.value+rule=~set1~ritdb1~_~?eid~ENTITY_TYPE~EVENT+"
					+ "rule=~set1~ritdb1~?seq~?eid~?name~?value"
					+ "+function=~f1~sort~ASC~eid"
					+ "+function=~name~list~OEE_STATE~EVENT_NUMBER~EVENT_CELL_ID"
					+ "+function=~seq~between~"+start+"~"+stop);
			_portal.sendSmToCell(sm);
		}
		
		
		private void updateProgress() {
			
			if (_viewChannel == null) return;	// no view yet: sendSubscription runs the first check
			
			// With the default range and an event at time T, the window starts at T - 28,800,000.
			Long startTime = _currentTimeSeq - _seqRange;
			// Each EVENT_SRC_ID row newer than startTime, paired with the OEE_STATE of the same
			// entity, newest first.
			String sql = 	
			"SELECT r0.sequence, r0.value, r1.value  " +
					"from ritdb1 r0 join ritdb1 r1 on r1.entityID = r0.entityID and r1.name = 'OEE_STATE' " + 
		 		"where r0.sequence > " + Long.toString(startTime) + 
		 		" and r0.name = 'EVENT_SRC_ID' order by r0.sequence desc";
			
			// Unlike the chart portal's queries, this one has no object scope, and its reply goes
			// to the view's progress pane.
			SystemMessage query = new SystemMessage("eventArchive","action",null,null);
			SmCborBuffer buf = query.getPayload();
			buf.startOmap("OQ");
			buf.putAsyncParameters("action", _viewChannel, null, null, null);
			buf.put("replyEvent");
			buf.startOmap("progress");
			buf.put("executeMethod","updateChart");
			buf.end();  // replyEvent
			
			buf.put("sql");
			buf.put(sql);		
			buf.end();
			_portal.sendSmToCell(query);
		
			
		}
		
	//========================= End  Model Interface Methods ============================

	

}
