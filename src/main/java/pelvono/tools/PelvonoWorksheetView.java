/*
 * Drives a worksheet view in a client on another channel. A subscribe message triggers a layout of
 * grid panes, a menu and two scrollbars, and the Load menu item asks the client for a datalog
 * chooser. The chosen object's id gates updateViews, which makes three synchronous queries to the
 * guru channel (domain:channel) and pushes the results into the tests, data and devices panes.
 * Scroll events shift windows of 50 row numbers and 10 column numbers that feed those queries.
 * Incoming events are dispatched reflectively to handleWidget_ or handleSelector_ methods named
 * after the event.
 */
package pelvono.tools;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import rlinda2.RlindaSet;
import rlinda2.Rlinda_Function;

import pelvono.models.BaseModel;
import pelvono.models.ModelInterface;
import pelvono.models.PelvonoModelPortal;
import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.PelvonoListString;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

public class PelvonoWorksheetView extends BaseModel {
  /**
   * Set from the source of the subscribe message; updateViews and modelClose send to it, and
   * modelClose sends nothing while it is still null.
   */
  private String _viewChannel; // the client subscribe channel
  private String _guruChannel = "guru";
  /**
   * Stays null unless a targetDomain arg is given, until modelInit fills it from the portal; every
   * query prefixes the guru channel with it as domain:channel.
   */
  private String _guruDomain= null; // by default, this is in the same domain
  private String _wbChannel = "whiteboard";
  private String _objPartOf = null;
  private String _objCid = null;
  /**
   * The visible row numbers as strings, always 50 of them, used as the operands of the visRows
   * list function in getTests and getData.
   */
  private String [] _visTestRows;
  /**
   * The visible column numbers, always 10, used as the visCols operands that pick part events by
   * PART_RESULT_EVENT_ORDER in getData and getDevices.
   */
  private String [] _visDataCols;
  /**
   * Sent to the view as the hScroll max; handleSelector_openObject replaces it with the maximum
   * event order of the loaded object.
   */
  private int _maxPartId = 10; // the max counter value of the current object

  /**
   * Each optional arg overrides its default; sm is not read here, and _guruDomain may stay null
   * here for modelInit to resolve.
   */
  public PelvonoWorksheetView( PelvonoAppPortal portal, SystemMessage sm, HashMap<String,String> args ) {
    _portal = portal;
    if (args.containsKey("targetChannel"))
      _guruChannel = args.get("targetChannel");
    if (args.containsKey("targetDomain"))
      _guruDomain = args.get("targetDomain");
    if (args.containsKey("wbChannel"))
      _wbChannel = args.get("wbChannel");
  }

  /**
   * Sends the whole layout as riri strings in one action message that ends with the createView
   * command. It then seeds rows 1..50 and columns 1..10, and updateViews returns at once because
   * no object is loaded yet.
   */
  private void sendSubscription( SystemMessage rcvSm ) {
    _viewChannel = rcvSm.getSource();
    SystemMessage sm = rcvSm.replyFrom( _portal._channel, "action", null );
    String label = getLabel("show");
    sm.addRiriString("^toppane+label= " + label + "+identifier=top+type=viewModel"
    + "+windowSize=100@60+model=" + _portal._channel );
    sm.addRiriString("^subpane+identifier=info+owner=top+class=GridPane"
    + "+columnresize=off+frameRatio=0@100;30@90"
    + "+readOnly=true+selectMode=rows"
    + "+columnTitles=~info"
    + "+enableSort=false" );
    sm.addRiriString("^menu+owner=top+identifier=topMenu+title=Data"
    + "+value=~%4020 Load" );
    sm.addRiriString("^subpane+identifier=devices+owner=top+class=GridPane"
    + "+columnresize=last+frameRatio=30@100;100@90"
    + "+readOnly=true+selectMode=cells+enableEvent=select+enableSort=false"
    + "+transpose=true+columnCount=10"
    + "+vscroll=false+hscroll=false" );
    sm.addRiriString("^subpane+identifier=tests+owner=top+class=GridPane"
    + "+columnresize=off+frameRatio=0@90;30@0"
    + "+readOnly=true+selectMode=rows+enableSort=false+vscroll=false" );
    sm.addRiriString("^subpane+identifier=data+owner=top+class=GridPane"
    + "+columnresize=fit+frameRatio=30@90;98@2"
    + "+readOnly=true+selectMode=cells+enableEvent=select+enableSort=false"
    + "+vscroll=false+hscroll=false+grids=true" );
    sm.addRiriString("^subpane+identifier=hScroll+owner=top+class=scrollbar"
    + "+frameRatio=30@2;98@0+orientation=horiz+visible=10+scrollMaster=data" );
    sm.addRiriString("^subpane+identifier=vScroll+owner=top+class=scrollbar"
    + "+frameRatio=98@90;100@0+orientation=vert+scrollMaster=data+scrollMaster=tests" );
    sm.addRiriString("^+command=createView" );
    _portal.sendSmToCell(sm);
    
    // These arrays must exist before handleSelector_openObject runs, because it writes into
    // _visDataCols without allocating it.
    _visTestRows = new String[50];
    for (int i=0; i<50; i++) _visTestRows[i] = Integer.toString( i+1 );
    _visDataCols = new String[10];
    for (int i=0; i<10; i++) _visDataCols[i] = Integer.toString( i+1 );
    updateViews();
  }
  
  /**
   * The mode argument is ignored, so every caller gets "worksheet".
   */
  private String getLabel( String mode ) {
    return "worksheet";
  }
  
  /**
   * The selection is parsed as a row offset, e.g. "5" gives rows "6".."55". A non-numeric
   * selection throws, and modelReceiveSmFromCell catches and prints it.
   */
  private void handleWidget_vscroll( SystemMessage sm, SmOmap omap ) {
    int vstart = Integer.parseInt((String)omap.get("selection")); 
    _visTestRows = new String[50];
    for (int i=0; i<50; i++) _visTestRows[i] = Integer.toString( i+1+vstart );
    updateViews();
  }
  
  /**
   * Same scheme for columns: offset 3 gives "4".."13"; the window width stays at 10 whatever the
   * offset.
   */
  private void handleWidget_hscroll( SystemMessage sm, SmOmap omap ) {
    int scrollPos = Integer.parseInt((String)omap.get("selection")); 
    _visDataCols = new String[10];
    for (int i=0; i<10; i++) _visDataCols[i] = Integer.toString( i+1+scrollPos );
    updateViews();
  }
  
  private void handleWidget_topMenu( SystemMessage sm, SmOmap omap ) {
    // Only tag 4020 (Load) is acted on; any other tag is ignored.
    int tag = new PelvonoListString((String)omap.get("selection")).getTag();
    if (tag==4020) {
      // ask the view to show a datalog chooser; the choice comes back as openObject
      SystemMessage prompt = new SystemMessage( _viewChannel, "action", null, null );
      prompt.addRiriString( "^dialog+type=guruChooser"
      + "+constraints=^+ri.sys.ObjClass=RITdb.Datalog+ri.sys.SortOrder=1"
      + "+ri.sys.ObjFormat=ritdb^+filterKeys=ri.mes.DeviceID"
      + "+replySelector=openObject+label=Select Datalog"
      + "+replyApi=action+replyEvent=event"
      + "+displayKeys=~ri.sys.Title~ri.sys.CreationDate"
      + "+guruChannel=" + _guruDomain + ":" + _guruChannel );
      _portal.sendSmToCell(prompt);
    }
  }
  
  /**
   * The empty bodies accept and ignore select events from these widgets; without a matching method
   * the reflective lookup throws NoSuchMethodException, which is printed.
   */
  private void handleWidget_tests( SystemMessage sm, SmOmap omap ) {
  }
  
  private void handleWidget_data( SystemMessage sm, SmOmap omap ) {
  }
  
  private void handleWidget_devices( SystemMessage sm, SmOmap omap ) {
  }

  /**
   * Stores the chosen Cid, then queries across all windows for the largest PART_RESULT_EVENT_ORDER
   * and parses the first returned value as an int. On an error reply it prints and returns,
   * leaving _objCid set and _maxPartId unchanged. Columns reset to 1..10 but rows keep their
   * offset.
   */
  private void handleSelector_openObject( SystemMessage sm, SmOmap omap ) {
    // remember the chosen object and query its highest part event order
    _objCid = (String)omap.get("selection");
    SystemMessage query = 
        new SystemMessage( _guruDomain+":"+_guruChannel, "action", null, null );
    SmCborBuffer buf = query.getPayload();
    buf.startOmap("OQ");
    buf.put("window","all");
    buf.put("query");
      buf.startOmap(null);
      buf.put("ri.sys.Cid",_objCid);
      buf.end();
    buf.put("sql");
      buf.put("SELECT max(value) from ritdb1 where name = \'PART_RESULT_EVENT_ORDER\'");
    buf.end();

    SystemMessage objs = _portal.sendSyncSmToCell(query,null);
    if (objs.isError()) { System.out.println(objs.getError()); return; }
    SmOmap rtn = objs._payload.getOmap();
    ArrayList<String> values = ((SmArray)rtn.get("values")).toList();
    _maxPartId = Integer.parseInt(values.get(0));
    for (int i=0; i<10; i++) _visDataCols[i] = Integer.toString( i+1 );
    updateViews();
  }

  /**
   * Apis are compared case-insensitively. unsubscribe closes the portal, and for action messages
   * only an omap named "event" is handled.
   */
  public void modelReceiveSmFromCell( SystemMessage sm ) {
    if (sm.getApi().equalsIgnoreCase("nodeAdmin")) {
      _portal.handleAdminMessage(sm);
    } else if (sm.getApi().equalsIgnoreCase("unsubscribe")) {
      _portal.close();
      return;
    } else if (sm.getApi().equalsIgnoreCase("subscribe")) {
      sendSubscription(sm);
    } else if (sm.getApi().equalsIgnoreCase("action")) {
      SmOmap omap = sm.nextOmap();
      if (!omap.getName().equalsIgnoreCase("event")) return;
      // A selector takes precedence over a widget, so a reply event carrying both is routed only
      // to handleSelector_.
      if (omap.containsKey("selector")) {
        String selector = (String)omap.get("selector");
        // invoke handleSelector_<selector>
        String methodName = "handleSelector_" + selector;
        try {
          Class<?>[] paramTypes = { SystemMessage.class, SmOmap.class };
          // The lookup is case-sensitive and uses the raw event string, so handler names must
          // match the selector or widget text exactly; getDeclaredMethod also finds these private
          // methods.
          Method method = this.getClass().getDeclaredMethod(methodName, paramTypes);
          method.invoke(this, sm, omap);
        } catch (Exception e) {
          e.printStackTrace();
        }
        return;
      }
      // If the event carries no widget, the name becomes "handleWidget_null", the lookup fails and
      // the name is printed along with the stack trace.
      String widget = (String)omap.get("widget");
      // invoke handleWidget_<widget>
      String methodName = "handleWidget_" + widget;
      try {
        Class<?>[] paramTypes = { SystemMessage.class, SmOmap.class };
        Method method = this.getClass().getDeclaredMethod(methodName, paramTypes);
        method.invoke(this, sm, omap);
      } catch (Exception e) {
        System.out.println(methodName);
        e.printStackTrace();
      }
    }
  }

  public void modelSendSmToCell(SystemMessage sm) {
  }
  
  public void modelSendSmToCellSync(SystemMessage sm) {
  }
  
  /**
   * Asks the whiteboard channel for an Editor subscriber pointing back at this portal and forwards
   * the standalone flag. When no targetDomain arg was given, queries default to the portal's own
   * domain.
   */
  public void modelInit() {
    SystemMessage sub 
        = new SystemMessage( _wbChannel,"createSubscriber",null,_portal._channel );
    if (getArgs().containsKey("standalone"))
      sub.addRiriString("^+view=Editor+standalone=true");
    else
      sub.addRiriString("^+view=Editor");
    if (!getArgs().containsKey("targetDomain"))
      _guruDomain = _portal.getDomain();
    _portal.sendSmToCell(sub);
  }

  public void modelUpdate(ModelInterface oldModel) {
  }
  
  /**
   * Tells the view to close itself with a nodeAdmin close message, but only if a view has
   * subscribed.
   */
  public void modelClose() {
    if (_viewChannel != null) {
      SystemMessage sm = new SystemMessage(_viewChannel, "nodeAdmin",null,_portal._channel);
      sm.setTopicExtension("close");
      sm.getPayload().startOmap("close");
      sm.getPayload().put("password", "admin");
      sm.getPayload().end();
      _portal.sendSmToCell(sm);
    }
  }

  public void modelExtendPing(SmCborBuffer reply) {}
  public void modelHandleAdminSet(SystemMessage sm, HashMap<String, String> setCmds) {}
  public String getVersion() { return "210105"; }
  
  /**
   * Each getX runs its own synchronous query before its message is sent. If a query fails, that
   * getX returns early and its omap carries only what was written before, but the message is still
   * sent.
   */
  public void updateViews() {
    // only if an object is loaded
    if (_objCid == null) return;
    SystemMessage update 
    = new SystemMessage( _viewChannel, "action", null, _portal._channel );
    SmCborBuffer buffer = update._payload;
    // hScroll and tests share the first message; data and devices go out as separate messages
    // after it.
    buffer.startOmap("hScroll");
      buffer.put("max",Integer.toString(_maxPartId));
    buffer.end();
    buffer.startOmap("tests");
    getTests(buffer, _visTestRows);
    buffer.end();
    _portal.sendSmToCell(update);
  
    SystemMessage dataSm 
        = new SystemMessage( _viewChannel, "action", null, _portal._channel );
    SmCborBuffer data = dataSm._payload;
    data.startOmap("data");
    getData( data, _visTestRows, _visDataCols );
    data.end();
    _portal.sendSmToCell(dataSm);

    SystemMessage devicesSm 
      = new SystemMessage( _viewChannel, "action", null, _portal._channel );
    SmCborBuffer devices = devicesSm._payload;
    devices.startOmap("devices");
    getDevices( devices, _visDataCols );
    devices.end();
    _portal.sendSmToCell(devicesSm);
  }
  
  /**
   * Reads the tuple as entityID, indexID, name, value, value2. The rules bind entities at index 0
   * whose RESULT_ORDER is one of the visible rows, whose ENTITY_TYPE is RESULT_INFO, and that
   * carry a RESULT_NUMBER and RESULT_UNITS_LABEL, sorted ascending by row.
   */
  public void getTests(SmCborBuffer buffer, String [] rows) {

    SystemMessage query = 
      new SystemMessage( _guruDomain+":"+_guruChannel, "action", null, null );
    SmCborBuffer buf = query.getPayload();
    buf.startOmap("OQ");
    buf.put("query");
      buf.startOmap(null);
      buf.put("ri.sys.Cid",_objCid);
      buf.end();
    buf.put("sql");
    // If building the SQL throws, the error is logged and the query goes out without an SQL value.
    try {
      RlindaSet testRl = new RlindaSet(  );
      testRl.addNonRiri( "find=~set1~visRows~col1~col3" );
      testRl.addNonRiri( "tuple=~ritdb1~ritdb1.entityID~ritdb1.indexID"
          + "~ritdb1.name~ritdb1.value~ritdb1.value2" );
      testRl.addNonRiri( "function=~f1~sort~ASC~visRows" );
      // lock the rows to display
      testRl.addNonRiri( "rule=~set1~ritdb1~?eid~0~RESULT_ORDER~?visRows~_" );
      testRl.addNonRiri( "rule=~set1~ritdb1~?eid~0~ENTITY_TYPE~RESULT_INFO~_" );
      testRl.addNonRiri( "rule=~set1~ritdb1~?eid~0~RESULT_NUMBER~?col1~_" );
      testRl.addNonRiri( "rule=~set1~ritdb1~?eid~0~RESULT_UNITS_LABEL~?col3~_" );
      Rlinda_Function visibleRowsFunc = Rlinda_Function.factory("visRows", "list", null, 0 );
      testRl.addFunction(visibleRowsFunc);
      // Binds the row strings to the visRows list, so only rows in the current 50-row window are
      // returned.
      visibleRowsFunc.setOperands(rows, 0, false);
      String sql = testRl.toSql();
      buf.put( sql );
    } catch (Exception e) {
      _portal.logError(e);
    }
    buf.end(); // end the OQ omap

    SystemMessage objs = _portal.sendSyncSmToCell(query,null);
    if (objs.isError()) { System.out.println(objs.getError()); return; }
    SmOmap rtn = objs._payload.getOmap();
    ArrayList<String> values = ((SmArray)rtn.get("values")).toList();
    // The query's result keys become the column titles and its values become the grid contents.
    ArrayList<String> keys = ((SmArray)rtn.get("keys")).toList();

buffer.put("columnTitles");
  buffer.put(keys);
buffer.put("setContents");
  buffer.put(values);
buffer.put("columnresize","fit");
  }

  /**
   * Binds testId through RESULT_ORDER in the visible rows and eventId through
   * PART_RESULT_EVENT_ORDER in the visible columns, then takes the R value stored at entity
   * eventId, index testId. The nullable function on data lets a cell without a result still
   * appear.
   */
  public void getData(SmCborBuffer buffer, String [] rows, String [] cols ) {
    SystemMessage query = 
      new SystemMessage( _guruDomain+":"+_guruChannel, "action", null, null );
    SmCborBuffer buf = query.getPayload();
    buf.startOmap("OQ");
    buf.put("query");
      buf.startOmap(null);
      buf.put("ri.sys.Cid",_objCid);
      buf.end();
    buf.put("sql");
    try {
      RlindaSet testRl = new RlindaSet(  );
        testRl.addNonRiri( "find=~set1~data" );
        testRl.addNonRiri( "tuple=~ritdb1~ritdb1.entityID~ritdb1.indexID"
            + "~ritdb1.name~ritdb1.value~ritdb1.value2" );
        testRl.addNonRiri( "function=~f1~sort~ASC~visRows~visCols" );
        testRl.addNonRiri( "rule=~set1~ritdb1~?testId~_~RESULT_ORDER~?visRows~_" );
        testRl.addNonRiri( "rule=~set1~ritdb1~?eventId~_~PART_RESULT_EVENT_ORDER~?visCols~_" );
        testRl.addNonRiri( "function=~f2~nullable~data" );
        testRl.addNonRiri( "rule=~set1~ritdb1~?eventId~?testId~R~?data~_" );
      Rlinda_Function visibleRowsFunc = Rlinda_Function.factory("visRows", "list", null, 0 );
      testRl.addFunction(visibleRowsFunc);
      visibleRowsFunc.setOperands(rows, 0, false);
      Rlinda_Function visibleColsFunc = Rlinda_Function.factory("visCols", "list", null, 0 );
      testRl.addFunction(visibleColsFunc);
      visibleColsFunc.setOperands(cols, 0, false);
      String sql = testRl.toSql();
      buf.put( sql );
    } catch (Exception e) {
      _portal.logError(e);
    }
    buf.end(); // end the OQ omap
    SystemMessage objs = _portal.sendSyncSmToCell(query,null);
    if (objs.isError()) { System.out.println(objs.getError()); return; }
    SmOmap rtn = objs._payload.getOmap();

    ArrayList<String> values = ((SmArray)rtn.get("values")).toList();
    ArrayList<String> keys = new ArrayList<String>();
    // One "data" title per visible column, i.e. 10, whatever the query returned.
    for (int i=0;i<cols.length;i++) keys.add("data");
buffer.put("columnTitles");
  buffer.put(keys);
buffer.put("setContents");
  buffer.put(values);
buffer.put("columnresize","fit");
  }
  
  /**
   * Selects PART_RESULT_EVENT entities in the visible columns with their PART_ID and PF values,
   * and follows SITE_INFO_EID to another entity's SITE_ID. The site variables are nullable, so
   * events without site info still appear.
   */
  public void getDevices(SmCborBuffer buffer, String [] cols ) {
    SystemMessage query = 
      new SystemMessage( _guruDomain+":"+_guruChannel, "action", null, null );
    SmCborBuffer buf = query.getPayload();
    buf.startOmap("OQ");
    buf.put("query");
      buf.startOmap(null);
      buf.put("ri.sys.Cid",_objCid);
      buf.end();
    buf.put("sql");
    try {
      RlindaSet testRl = new RlindaSet(  );
        testRl.addNonRiri( "find=~set1~device~result~site" );
        testRl.addNonRiri( "tuple=~ritdb1~ritdb1.entityID~ritdb1.indexID"
            + "~ritdb1.name~ritdb1.value~ritdb1.value2" );
        testRl.addNonRiri( "function=~f1~sort~ASC~visCols" );
        testRl.addNonRiri( "function=~f2~nullable~siteEid~site" );
        testRl.addNonRiri( "rule=~set1~ritdb1~?testId~_~ENTITY_TYPE~PART_RESULT_EVENT~_" );
        testRl.addNonRiri( "rule=~set1~ritdb1~?testId~_~PART_ID~?device~_" );
        testRl.addNonRiri( "rule=~set1~ritdb1~?testId~_~PF~?result~_" );
        testRl.addNonRiri( "rule=~set1~ritdb1~?testId~_~SITE_INFO_EID~?siteEid~_" );
        testRl.addNonRiri( "rule=~set1~ritdb1~?siteEid~_~SITE_ID~?site~_" );
        testRl.addNonRiri( "rule=~set1~ritdb1~?testId~_~PART_RESULT_EVENT_ORDER~?visCols~_" );
       Rlinda_Function visibleColsFunc = Rlinda_Function.factory("visCols", "list", null, 0 );
       testRl.addFunction(visibleColsFunc);
       visibleColsFunc.setOperands(cols, 0, false);
      String sql = testRl.toSql();
      buf.put( sql );
    } catch (Exception e) {
      _portal.logError(e);
    }
    buf.end(); // end the OQ omap

    SystemMessage objs = _portal.sendSyncSmToCell(query,null);
    if (objs.isError()) { System.out.println(objs.getError()); return; }
    SmOmap rtn = objs._payload.getOmap();
    ArrayList<String> values = ((SmArray)rtn.get("values")).toList();
    ArrayList<String> keys = new ArrayList<String>();
    // The titles repeat "device" once per visible column, matching the transposed devices pane
    // declared in sendSubscription.
    for (int i=0;i<cols.length;i++) keys.add("device");

    buffer.put("columnTitles");
      buffer.put(keys);
    buffer.put("setContents");
      buffer.put(values);
    buffer.put("columnresize","fit");
  }
  
  // standalone launcher
  public static void main(String[] args) {
    // Forces the standalone flag and this class as the model, so modelInit requests a standalone
    // Editor; monitorInput then keeps the portal processing input.
    HashMap<String,String> startupArgs = PelvonoAppPortal.parseArgs(args);
    startupArgs.put("standalone", "true");
    startupArgs.put("model",    "pelvono.tools.PelvonoWorksheetView");
    PelvonoModelPortal _client = new PelvonoModelPortal( null, startupArgs );
    _client.monitorInput();
  }
}
