/*
 * Shows charts of the test results of one datalog object. modelInit asks the whiteboard channel
 * for a Chart view. The view's subscribe message records _viewChannel and lays out the panes. Menu
 * item 4020 opens a chooser, and the chosen object comes back as an openObject selector that sets
 * _objCid and sends the summary queries. Choosing a row in the tests grid then queries that test's
 * values for the line chart. Each query goes to the guru channel, scoped by _objCid, and its reply
 * is routed straight to the view pane named in replyEvent, so _viewChannel must be set before any
 * query is built.
 */
package pelvono.tools;

import java.lang.reflect.Method;
import java.util.HashMap;

import pelvono.models.BaseModel;
import pelvono.models.ModelInterface;
import pelvono.models.PelvonoModelPortal;
import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.PelvonoListString;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/**
 * class which presents a UI with charts of the test results of a datalog.
 */
public class PelvonoChartPortal extends BaseModel {
	
	
	//Target director for queries
	private String _guruChannel = "guru";
	/**
	 * Stays null unless targetDomain is given, in which case modelInit leaves it alone; otherwise
	 * modelInit fills it from the portal's domain. Every query is addressed to
	 * "<domain>:<channel>".
	 */
	private String _guruDomain = null;
	/**
	 * Taken from the source of the subscribe message. Query replies, dialogs and the close request
	 * are all addressed here, and modelClose sends nothing while it is still null.
	 */
	private String _viewChannel;
	private String _wbChannel = "whiteboard";
	private String _objPartOf  = null;
	/**
	 * Cid of the opened datalog, set by handleSelector_openObject; every query matches it through
	 * ri.sys.Cid.
	 */
	private String _objCid = null;
	
	private String[] _visTestRows;
	private String[] _visDataCols;
	/**
	 * Test id of the last plot requested, so that selecting the same grid row again sends no
	 * query.
	 */
	private String _lastPlotId  =  "";
	
	/**
	 * Constructor - should not be called by user
	 * 
	 * @param portal pelvono model to associate with view
	 * @param sm message provided
	 * @param args arguments provided 
	 */
	public PelvonoChartPortal(PelvonoAppPortal portal, SystemMessage sm, HashMap<String,String> args) {
		// Each argument is optional, and the field defaults stay when it is absent.
		_portal = portal;
		if (args.containsKey("targetChannel"))
			_guruChannel = args.get("targetChannel");
		if (args.containsKey("targetDomain"))
			_guruDomain = args.get("targetDomain");
		if (args.containsKey("wbChannel"))
			_wbChannel = args.get("wbChannel");
	}
	
	
	/**
	 * Respond to a subscription by setting up a view panel
	 * 
	 * @param rcvSm
	 */
	private void sendSubscription(SystemMessage rcvSm) {
		// Must be recorded first, since every later query replies to this channel.
		_viewChannel = rcvSm.getSource();
		SystemMessage sm = rcvSm.replyFrom(_portal._channel,"action",null);
		String label = getLabel("charts");
		// The owner values build the pane tree: top holds split, which holds the tests grid and
		// datasplit; datasplit holds bars (fails and pf) and the line chart. The identifiers
		// tests, fails, pf and chart are the replyEvent names used by the queries, and widget
		// events are dispatched to handleWidget_<identifier>.
		sm.addRiriString("^toppane+label= "+label+"+identifier=top+type=viewModel+windowSize=100@60+model="+_portal._channel);
		
		sm.addRiriString("^subpane+class=SplitPane+identifier=split+owner=top+frameRatio=0@100@100@0+resizeWeight=0+orientation=horiz+divider=30+oneTouchExpand=true");
 			
		// With row selection and the select event enabled, picking a row reaches
		// handleWidget_tests.
		sm.addRiriString("^subpane+class=GridPane+identifier=tests+owner=split+frameRatio=0@100@100@0+selectMode=row+enableEvent=select+hScroll=true+readOnly=true+columnresize=last");
		sm.addRiriString("^subpane+class=SplitPane+identifier=datasplit+owner=split+frameRatio=0@100@100@0+resizeWeight=0+orientation=vert+divider=70+oneTouchExpand=true");
		sm.addRiriString("^subpane+class=GroupPane+identifier=bars+owner=datasplit+frameRatio=0@100@100@0");
		sm.addRiriString("^subpane+class=ChartPaneX+identifier=fails+type=XCategory+owner=bars+frameRatio=0@100@75@0+xTitle=Fails per test+xLegend=InsideNE");
		sm.addRiriString("^subpane+class=ChartPaneX+identifier=pf+type=XCategory+owner=bars+frameRatio=75@100@100@0+xTitle=pass  fail");
		sm.addRiriString("^subpane+class=ChartPaneJ+identifier=chart+type=XYLineChart+owner=datasplit+frameRatio=0@100@100@0");
		// Tag 4020 on this item is the value handleWidget_topMenu tests for.
		sm.addRiriString("^menu+owner=top+identifier=topMenu+title=Data+value=~%4020 Load");
		sm.addRiriString("^+command=createView");
		_portal.sendSmToCell(sm);

		
				
			
	}
	
	/**
	 * Label for the window header
	 * @param mode metric mode (currently unused)
	 * @return String to present in window header
	 */
	private String getLabel(String mode) {
		// Returns "chart" whatever mode is passed.
		return "chart";
	}

	/**
	 * Request the data for all views once an object has been opened
	 */
	private void updateViews() {
		// Pass/fail summary: counts the PF rows per value, in descending value order.
		String sql = 	"SELECT n0.value,  count(*) FROM ritdb1 n0 WHERE n0.name='PF' group by n0.value order by n0.value desc " ;
				
		SystemMessage query = new SystemMessage(_guruDomain+":"+_guruChannel,"action",null,null);
		SmCborBuffer buf = query.getPayload();
		buf.startOmap("OQ");
		buf.put("window","all");
		buf.put("query");
		// The inner unnamed omap holds the match keys that restrict the query to the opened
		// object.
		buf.startOmap(null);
		buf.put("ri.sys.Cid",_objCid);
		buf.end();
		
		// The reply is sent as an action message to the view, not back to this model.
		buf.putAsyncParameters("action", _viewChannel, null, null, null);
		buf.put("replyEvent");
		// The reply event name selects the pf pane, and executeMethod tells it to run updateChart
		// on the result.
		buf.startOmap("pf");
		buf.put("executeMethod","updateChart");
		buf.end();  // replyEvent
		
		buf.put("sql");
		buf.put(sql);		
		// Closes OQ; each startOmap needs exactly one end, and the replyEvent map is already
		// closed above.
		buf.end();
		_portal.sendSmToCell(query);
	
		// The three queries are sent back to back, and their replies may arrive in any order
		// because each names its own pane.
		updateFails();
		updateTests();

		
	}
	
	private void updateTests() {
		// Pairs each RESULT_ID with the RESULT_NAME of the same entity, sorted by name. These rows
		// fill the tests grid, so a selected row carries the id and then the name.
		String sql = 	
		"SELECT n0.value,n1.value from ritdb1 n0 join ritdb1 n1 on n0.entityID = n1.entityID and n0.name = 'RESULT_ID'" + 
		 "where n1.name = 'RESULT_NAME' order by n1.value";
				
		SystemMessage query = new SystemMessage(_guruDomain+":"+_guruChannel,"action",null,null);
		SmCborBuffer buf = query.getPayload();
		buf.startOmap("OQ");
		buf.put("window","all");
		buf.put("query");
		buf.startOmap(null);
		buf.put("ri.sys.Cid",_objCid);
		buf.end();
		
		buf.putAsyncParameters("action", _viewChannel, null, null, null);
		buf.put("replyEvent");
		buf.startOmap("tests");
		buf.put("executeMethod","updateChart");
		buf.end();  // replyEvent
		
		buf.put("sql");
		buf.put(sql);		
		buf.end();
		_portal.sendSmToCell(query);
	
	}
	
	
	private void updateFails() {
		// The five tests with the most R rows whose value2 is 'FV', each labelled with its
		// RESULT_NAME through indexID.
		String sql = 	
			"SELECT n1.value,  count(*) FROM ritdb1 n0 join ritdb1 n1 ON n0.indexID=n1.entityId AND n1.name='RESULT_NAME' " +
			"WHERE +n0.name='R'  AND n0.value2= 'FV' group by n0.indexID order by count(*) desc limit 5";
		
		SystemMessage query = new SystemMessage(_guruDomain+":"+_guruChannel,"action",null,null);
		SmCborBuffer buf = query.getPayload();
		buf.startOmap("OQ");
		buf.put("window","all");
		buf.put("query");
		buf.startOmap(null);
		buf.put("ri.sys.Cid",_objCid);
		buf.end();
		
		buf.putAsyncParameters("action", _viewChannel, null, null, null);
		buf.put("replyEvent");
		buf.startOmap("fails");
		buf.put("executeMethod","updateChart");
		buf.end();  // replyEvent
		
		buf.put("sql");
		buf.put(sql);		
		buf.end();
		_portal.sendSmToCell(query);
	
	}

	
	/**
	 * Handle actions communicated by the view.
	 * 
	 * @param sm
	 * @param omap
	 */
	private void handleWidget_topMenu(SystemMessage sm, SmOmap omap) {
		
		// The selection string parses into a list whose tag identifies the chosen menu item.
		PelvonoListString lst = new PelvonoListString((String) omap.get("selection"));
		int tag = lst.getTag();
		if (tag == 4020) {
			
					
			// The chooser lists RITdb datalogs. Because replySelector is openObject, the pick
			// comes back as an event that the selector dispatch hands to
			// handleSelector_openObject.
			SystemMessage prompt = new SystemMessage(_viewChannel,"action",null,null);
			prompt.addRiriString("^dialog+type=guruChooser+"
				+ "constraints=^+ri.sys.ObjClass=RITdb.Datalog+ri.sys.SortOrder=1+ri.sys.ObjFormat=ritdb^+"
				+ "filterKeys=ri.mes.DeviceID+replySelector=openObject+"
				+ "label=Select Datalog+replyApi=action+replyEvent=event+"
				+ "displayKeys=~ri.sys.Title~ri.sys.CreationDate+"
				+ "guruChannel="+_guruDomain+":"+_guruChannel);
			_portal.sendSmToCell(prompt);
			
		}
	}
/**
 * Handle actions from chartPane requisting data for a test plot
 * @param sm
 * @param omap
 */
	// TODO could make this dynamic based on columns, rather than test_id column
	private void handleWidget_tests(SystemMessage sm, SmOmap omap) {
		//Received plot request from Chart
		//   example Name is PART_RESULT_EVENT_ORDER and Value2 doesn't seem to be used
		

		if (omap.containsKey("selection")) {
			// A selected row reads as an event header, then the test id, then the test name, and
			// these are consumed in that order.
			SmArray rows = omap.getArray("selection");  
			rows.getNext(); //EventHeader
			String nextPlot = rows.getNext().toString();
			if (nextPlot.equals(_lastPlotId)) {
				return;
			}
			_lastPlotId = nextPlot;
			// Joins each R value of the chosen RESULT_ID to the PART_RESULT_EVENT_ORDER of the
			// same entity, ordered by entity, giving the x/y points of the line chart.
			String sql = 
			"SELECT n0.value, n1.value from ritdb1 n0 " +
			 "join ritdb1 n1 on n0.entityID = n1.entityID and n0.name = 'PART_RESULT_EVENT_ORDER' " +
			 "join ritdb1 n2 on n1.indexID = n2.entityID and n2.name = 'RESULT_ID' and n2.value = " + sqlValue(_lastPlotId) + " " +
			 "where n1.name = 'R' order by n1.entityID";
				
			SystemMessage query = new SystemMessage(_guruDomain+":"+_guruChannel,"action",null,null);
			SmCborBuffer buf = query.getPayload();
			buf.startOmap("OQ");
			buf.put("window","all");
			buf.put("query");
			buf.startOmap(null);
			buf.put("ri.sys.Cid",_objCid);
			buf.end();
			
			buf.putAsyncParameters("action", _viewChannel, null, null, null);
			buf.put("replyEvent");
			buf.startOmap("chart");
			buf.put("executeMethod","updateChart");
			// The third element, the test name, becomes the chart label.
			buf.put("chartLabel", (String) rows.getNext());
			buf.end();  // replyEvent
			
			buf.put("sql");
			buf.put(sql);		
			buf.end();
			_portal.sendSmToCell(query);
		}
		

	}	
	
	/**
	 * Format a value for use as an SQL literal: numbers as they are, anything else as a quoted string.
	 */
	private static String sqlValue(String v) {
		// A plain decimal stays bare, so "42" gives 42 and "-3.5" gives -3.5. Anything else is
		// quoted with its quotes doubled, so "1e5" gives '1e5' and "a'b" gives 'a''b'.
		if (v.matches("-?\\d+(\\.\\d+)?"))
			return v;
		return "'" + v.replace("'", "''") + "'";
	}

/**
 * Handle the selection of an object to open
 * 
 * @param sm
 * @param omap
 */
	private void handleSelector_openObject(SystemMessage sm, SmOmap omap) {
				
		
		_objCid = (String)omap.get("selection");
		// Cleared so that a test plotted in the previous datalog is plotted again when selected in
		// the new one.
		_lastPlotId = "";
		
		SystemMessage update = sm.replyFrom(_portal._channel, "action", null);
		// Falls back to the Cid when the chooser sends no guruKeys.
		String title = _objCid;
		if (omap.containsKey("guruKeys")) {
			SmOmap keys = (SmOmap) omap.get("guruKeys");
			title = (String) keys.get("ri.sys.Title");
		}
		
		update.addRiriString("^top+label="+title);
		_portal.sendSmToCell(update);
	
		// Runs only after _objCid is set, because the queries are scoped by it.
		updateViews();
	}
	
	
	
	//=========================  Mandatory Model Interface Methods ============================

	@Override
	public void modelReceiveSmFromCell(SystemMessage sm) {
	
		// Dispatches on the message api, ignoring case.
		if (sm.getApi().equalsIgnoreCase("nodeAdmin")) {
			_portal.handleAdminMessage(sm);
		}
		else if (sm.getApi().equalsIgnoreCase("unsubscribe")) {
			_portal.close();
		}
		else if (sm.getApi().equalsIgnoreCase("subscribe")) {
			sendSubscription(sm);
		}
		else if (sm.getApi().equalsIgnoreCase("action")) {
			
			SmOmap omap = sm.nextOmap();
			// Only an omap named event is handled; any other action is dropped.
			if (!omap.getName().equalsIgnoreCase("event"))
				return;
			// A selector takes precedence over a widget. The handler is found by name as
			// handleSelector_<selector> with a (SystemMessage, SmOmap) signature, and a missing
			// handler or any failure in it is printed and swallowed.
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
			
			// Widget events go to handleWidget_<widget>; on failure the method name and stack
			// trace are printed.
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
		
		// Open Chart Window 
		SystemMessage sub = new SystemMessage(_wbChannel,"createSubscriber",null,_portal._channel);
		// The standalone argument is set by main.
		if (getArgs().containsKey("standalone"))
			sub.addRiriString("^+view=Chart+standalone=true");
		else
			sub.addRiriString("^+view=Chart");
		
		if (!getArgs().containsKey("targetDomain"))
			_guruDomain = _portal.getDomain();
		_portal.sendSmToCell(sub);
	
		
	
	}
	


	@Override
	public void modelUpdate(ModelInterface oldModel) {
		
	}

	@Override
	public void modelClose() {
	
		// A close is sent only if a view subscribed.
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
		return("210105");
	}
	
	//========================= End  Model Interface Methods ============================

	
	public static void main(String[] argv) {
		// Running it directly forces standalone mode and names this class as the model before the
		// portal starts reading input.
		HashMap<String,String> args = PelvonoAppPortal.parseArgs(argv);
		args.put("standalone", "true");
		args.put("model", "pelvono.tools.PelvonoChartPortal");
		PelvonoModelPortal _client = new PelvonoModelPortal(null, args);
		_client.monitorInput();

	}

}
