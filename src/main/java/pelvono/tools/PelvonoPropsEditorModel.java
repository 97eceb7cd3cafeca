/*
 * A properties editor view that lists the apps in a domain, shows the selected app's ping data and
 * properties, and sends property changes back to it. modelInit asks the whiteboard channel for a
 * subscriber. The resulting subscribe message makes sendSubscription build the panes and menus and
 * record the view channel. User events and nodeAdmin replies both come back as "action" messages
 * holding an "event" omap. modelReceiveSmFromCell passes each one by reflection to a
 * handleSelector_ or handleWidget_ method. These handlers share _targetDomain, _targetAppChannel,
 * _viewChannel and _appsMap, so the ones that address the view depend on subscribe having arrived
 * first.
 */
package pelvono.tools;

import java.util.ArrayList;
import java.util.HashMap;

import pelvono.models.ModelInterface;
import pelvono.sm.PelvonoListString;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

public class PelvonoPropsEditorModel extends pelvono.models.BaseModel
{
  /**
   * Reads targetDomain and wbChannel from the startup arguments, so args must not be null.
   * modelInit sets the target domain again and falls back to the portal's domain when none is
   * given.
   */
  public PelvonoPropsEditorModel (pelvono.portal.PelvonoAppPortal portal,
     pelvono.sm.SystemMessage sm, HashMap<String,String> args)
  {
    _portal = portal;
    _args = args;
    if (_args.containsKey("targetDomain"))
    {
      _targetDomain = _args.get("targetDomain");
    }
    if (_args.containsKey("wbChannel"))
    {
      _wbChannel = _args.get("wbChannel");
    }
  }
  /**
   * Domain prefix for every "domain:channel" address built here. The guru menu and the
   * targetDomain prompt can replace it at run time.
   */
  String _targetDomain;
  String _targetAppChannel;
  /**
   * Defaults to "whiteboard" unless a wbChannel argument overrides it in the constructor.
   */
  private String _wbChannel = "whiteboard";
  /**
   * Taken from the source of the subscribe message. It stays null until then, which is what
   * modelClose checks.
   */
  String _viewChannel; 
  private HashMap<String,String> _args;
  /**
   * Maps mqttId to nodeName for the apps pane. It is cleared on each refresh so the list is
   * rebuilt only from fresh replies.
   */
  private HashMap<String,String> _appsMap = new HashMap<String,String>();

  /**
   * Replies to the subscriber from this model's channel. Each riri string declares a pane or menu,
   * and the owner= fields nest them: top holds split, split holds leftsplit and props, and
   * leftsplit holds apps and ping. model= names this portal channel so view events return here.
   * The final createView command makes the view build the layout.
   */
  private void sendSubscription (SystemMessage rcvSm)
  {
    _viewChannel = rcvSm.getSource();
    SystemMessage sm = rcvSm.replyFrom(_portal._channel,"action",null);
    String label = "props for domain "+_targetDomain;
    sm.addRiriString("^toppane+label= "+label+
      "+identifier=top+type=viewModel+windowSize=100@60+model="+_portal._channel);
    sm.addRiriString("^menu+owner=top+identifier=guruMenu+title=Guru+value=~%4050 Domain~%4053 Local");
    sm.addRiriString("^subpane+class=SplitPane+identifier=split+owner=top+frameRatio=0@100@100@0+"+
      "resizeWeight=0+orientation=horiz+divider=50+oneTouchExpand=true");
    sm.addRiriString("^subpane+class=SplitPane+identifier=leftsplit+owner=split+frameRatio=0@100@100@0+"+
      "resizeWeight=0+orientation=vert+divider=50+oneTouchExpand=true");
    sm.addRiriString("^subpane+identifier=apps+owner=leftsplit+class=ListPane+"+
      "frameRatio=0@100;100@0+hScroll=true+enableEvent=select");
    sm.addRiriString("^menu+identifier=appsMenu+owner=apps+title=Apps+value=~%4000 Refresh~%4001 Kill");
    sm.addRiriString("^subpane+identifier=ping+owner=leftsplit+class=ListPane+"+
      "frameRatio=0@100;100@0+hScroll=true");
    sm.addRiriString("^subpane+identifier=props+owner=split+class=GridPane+columnresize=last+"+
      "frameRatio=0@100;100@0+hScroll=true+readOnly=true+selectMode=row+enableEvent=select");
    sm.addRiriString("^menu+owner=props+identifier=propsMenu+title=Run+value=~%4000 Edit Prop");
    sm.addRiriString("^+command=createView");
    // send the sm-string to the smCell
    _portal.sendSmToCell(sm);
  }
  
  /**
   * Empties the props and ping panes, then pings the domain's admin channel. Because replySelector
   * is "apps", each node's answer comes back as an event that handleSelector_apps receives.
   */
  private void queryAvaliableApps ()
  {
    _appsMap.clear();
    SystemMessage set = new SystemMessage(_viewChannel,"action",null,null);
    set.addRiriString("^top+label=props for domain "+_targetDomain);
    set.addRiriString("^props+clear=true");
    set.addRiriString("^ping+clear=true");
    _portal.sendSmToCell(set);
    SystemMessage query = new SystemMessage(
      _targetDomain+":admin","nodeAdmin",null,null);
    SmCborBuffer buf = query.getPayload();
    buf.startOmap("ping");
    buf.put("replySelector","apps");
    buf.put("replyApi","action");
    buf.put("replyEvent","event");
    buf.end();
    _portal.sendSmToCell(query);
  }

  public void modelReceiveSmFromCell (SystemMessage sm)
  {
    if (sm.getApi().equalsIgnoreCase("nodeAdmin"))
    {
      _portal.handleAdminMessage(sm);
    }
    else if (sm.getApi().equalsIgnoreCase("unsubscribe"))
    {
      _portal.close();
    }
    else if (sm.getApi().equalsIgnoreCase("subscribe"))
    {
      sendSubscription(sm);
    }
    else if (sm.getApi().equalsIgnoreCase("reply"))
    {
    }
    else if (sm.getApi().equalsIgnoreCase("action"))
    {
      SmOmap omap = sm.nextOmap();
      // Only omaps named "event" are dispatched; anything else is dropped.
      if (!omap.getName().equalsIgnoreCase("event")) return;
      if (omap.containsKey("selector"))
      {
        String selector = (String) omap.get("selector");
        // Selectors come from the replySelector of nodeAdmin requests or from dialog prompts, so
        // "apps" calls handleSelector_apps. getDeclaredMethod looks only at methods declared in
        // this class. If no handler matches, the exception is printed and nothing else happens.
        String methodName = "handleSelector_"+selector;
        try
        {
          java.lang.reflect.Method handler = getClass().getDeclaredMethod
            (methodName,SystemMessage.class,SmOmap.class);
          handler.invoke(this,sm,omap);
        }
        catch (Exception e) { e.printStackTrace(); }
      }
      else
      {
        // The widget name is lower-cased before lookup, so the "appsMenu" widget reaches
        // handleWidget_appsmenu.
        String widget = ((String) omap.get("widget")).toLowerCase();
        String methodName = "handleWidget_"+widget;
        try
        {
          java.lang.reflect.Method handler = getClass().getDeclaredMethod
            (methodName,SystemMessage.class,SmOmap.class);
          handler.invoke(this,sm,omap);
        }
        catch (Exception e) { e.printStackTrace(); }
      }
    }
  }
  
  //--------------------------------------------------------------------------
  // handle selector messages
  
  public void handleSelector_apps (SystemMessage sm, SmOmap omap)
  {
    String appName = (String) omap.get("nodeName");
    String mqttId = (String) omap.get("mqttId");
    // A repeated mqttId overwrites its entry. Each reply resends the whole map, so the list grows
    // as more nodes answer, in HashMap order.
    _appsMap.put(mqttId,appName);
    SystemMessage query = new SystemMessage(_viewChannel,"action",null,_portal._channel);
    SmCborBuffer buf = query.getPayload();
    buf.startOmap("apps");
      buf.put("contents");
        buf.startArray();
          // Each entry has the form "mqttId : nodeName", and handleWidget_apps splits this text
          // back apart at the colon.
          _appsMap.forEach((k,v)->{buf.put(k+" : "+v);});
        buf.end();
    buf.end();
    _portal.sendSmToCell(query);
  }
  
  public void handleSelector_ping (SystemMessage sm, SmOmap omap)
  {
    SystemMessage query = new SystemMessage(_viewChannel,"action",null,_portal._channel);
    SmCborBuffer buf = query.getPayload();
    buf.startOmap("ping");
      buf.put("contents");
        buf.startArray();
          // Lists every key and value of the ping reply as a "key : value" line in the ping pane.
          omap.forEachIgnoreAsync((k,v)->{buf.put(k+" : "+v);});
        buf.end();
    buf.end();
    _portal.sendSmToCell(query);
  }
  
  public void handleSelector_props (SystemMessage sm, SmOmap omap)
  {
    SystemMessage query = new SystemMessage(_viewChannel,"action",null,_portal._channel);
    SmCborBuffer buf = query.getPayload();
    // Fills the props grid with two columns, attribute and value, with one row per property. Each
    // value is cast to String.
    buf.startOmap("props");
     buf.put("columnTitles");
      buf.startArray();
        buf.put("attribute"); buf.put("value");
      buf.end();
      buf.put("setContents");
      buf.startArray();
        ((SmOmap) omap.get("props")).forEach((k,v)->{buf.put(k,(String) v);});
      buf.end();
      buf.put("columnresize","fit");
    buf.end();
    _portal.sendSmToCell(query);
  }
  
  public void handleSelector_targetDomain (SystemMessage sm, SmOmap omap)
  {
    // The text "broker", in any case, means the portal's own domain; any other text is taken as
    // the domain name. The app list is then refreshed for the new domain.
    String selection = (String) omap.get("selection");
    if (selection.equalsIgnoreCase("broker"))
    {
      _targetDomain = _portal.getDomain();
    }
    else
    {
      _targetDomain = selection;
    }
    queryAvaliableApps();
  }
  
  public void handleSelector_setProp (SystemMessage sm, SmOmap omap)
  {
    // The entered value of the property named by the cookie goes to the selected app as a
    // nodeAdmin set.
    SystemMessage set = new SystemMessage(_targetDomain+":"+_targetAppChannel,"nodeAdmin",null,null);
    SmCborBuffer buf = set.getPayload();
    buf.startOmap("set");
      // The cookie holds the property name and the selection holds the value entered in the
      // prompt, both as set by handleWidget_propsmenu.
      buf.put((String) omap.get("cookie"),(String) omap.get("selection"));
    buf.end();
    _portal.sendSmToCell(set);
  }
  
  //--------------------------------------------------------------------------
  // handle widget messages
  
  public void handleWidget_apps(SystemMessage sm, SmOmap map) 
  {
    if (map.containsKey("selection")) {
      // Keeps the text before the first colon. For example, "abc : node1" gives "abc", the mqttId,
      // which is then used as the app's channel.
      String channel = ((String)map.get("selection")).split(":")[0].trim();
      // Kept for the Kill entry (tag 4001) of the apps menu and for Edit Prop, which act on the
      // last selected app. It is null until an app has been selected; Kill does nothing until then.
      _targetAppChannel= channel;
      {
        // Sends two requests to the selected app. The ping answer fills the ping pane through
        // handleSelector_ping, and the getProperties answer fills the grid through
        // handleSelector_props.
        SystemMessage query = new SystemMessage(_targetDomain+":"+channel,"nodeAdmin",null,null);
        SmCborBuffer buf = query.getPayload();
        buf.startOmap("ping");
          buf.put("replySelector","ping");
          buf.put("replyApi","action");
          buf.put("replyEvent","event");
        buf.end();
        _portal.sendSmToCell(query);
      }
      {
        SystemMessage props = new SystemMessage(_targetDomain+":"+channel,"nodeAdmin",null,null);
        SmCborBuffer buf = props.getPayload();
        buf.startOmap("getProperties");
          buf.put("replySelector","props");
          buf.put("replyApi","action");
          buf.put("replyEvent","event");
        buf.end();
        _portal.sendSmToCell(props);
      }
    }
  }

  public void handleWidget_appsmenu(SystemMessage sm, SmOmap map) 
  {
    // The tag is the number of the chosen menu entry, matching the values in the menu strings sent
    // by sendSubscription; 4000 is Refresh.
    int tag = new PelvonoListString((String)map.get("selection")).getTag();
    if (tag==4000) {
      queryAvaliableApps();
    }
    if (tag==4001 && _targetAppChannel!=null) {
      SystemMessage query = new SystemMessage(_targetDomain+":"+_targetAppChannel,"nodeAdmin",null,null);
      SmCborBuffer buf = query.getPayload();
      query.setTopicExtension("close");
      buf.startOmap("close");
        buf.put("password","admin");
      buf.end();
      _portal.sendSmToCell(query);
    }
  }

  public void handleWidget_ping(SystemMessage sm, SmOmap map) 
  {
  }

  public void handleWidget_props(SystemMessage sm, SmOmap map) 
  {
  }

  public void handleWidget_propsmenu(SystemMessage sm, SmOmap map) 
  {
    int tag = new PelvonoListString((String)map.get("selection")).getTag();
    if (tag==4000) {
      // From the selected grid row, element 1 is taken as the property name and element 2 as its
      // current value. The value pre-fills the prompt and the name travels as the cookie. The
      // prompt's answer returns with selector setProp.
      ArrayList<String> sel = ((pelvono.sm.SmArray)map.get("selectionprops")).toList();
      SystemMessage prompt = sm.replyFrom(null,"action",null);
      prompt.addRiriString("^dialog+type=prompt+selector=setProp+label=Enter New Value for "+
        sel.get(1)+"+selection="+sel.get(2)+"+cookie="+sel.get(1));
      _portal.sendSmToCell(prompt);
    }
  }

  public void handleWidget_gurumenu(SystemMessage sm, SmOmap map) 
  {
    int tag = new PelvonoListString((String)map.get("selection")).getTag();
    // Tag 4050 prompts for a domain, pre-filled with the current one, and
    // handleSelector_targetDomain handles the answer. Tag 4053 switches back to the portal's own
    // domain and refreshes.
    if (tag==4050) {
      SystemMessage prompt = sm.replyFrom(null,"action",null);
      prompt.addRiriString("^dialog+type=prompt+selector=targetDomain+label=Enter Target Domain+selection="+_targetDomain);
      _portal.sendSmToCell(prompt);
    }
    if (tag==4053) {
      _targetDomain = _portal.getDomain();
      queryAvaliableApps();
    }
  }

  //--------------------------------------------------------------------------

  @Override public void modelSendSmToCell (SystemMessage sm) { }
  @Override public void modelSendSmToCellSync (SystemMessage sm) { }


  @Override
  public void modelInit()
  {
    // The reply to this request produces the subscribe message that sendSubscription handles. The
    // standalone argument is passed through to the view.
    SystemMessage sub = new SystemMessage(_wbChannel,"createSubscriber",null,_portal._channel);
    if (_args.containsKey("standalone"))
    sub.addRiriString("^+view=Editor+standalone=true");
    else
    sub.addRiriString("^+view=Editor");
    // Resolves the target domain here, replacing whatever the constructor set.
    if (_args.containsKey("targetDomain"))
    {
      _targetDomain = _args.get("targetDomain");
    }
    else
    {
      _targetDomain = _portal.getDomain();
    }
    _portal.sendSmToCell(sub);
  }

  @Override
  public void modelUpdate (ModelInterface oldModel)
  {  }

  @Override
  public void modelClose()
  {
    // A close message goes only to a view that was subscribed. It uses the close topic extension
    // and a close omap.
    if (_viewChannel != null) {
      SystemMessage query = new SystemMessage(_viewChannel,"nodeAdmin",null,null); 
      query.setTopicExtension("close");
      SmCborBuffer buf = query.getPayload();
      buf.startOmap("close");
        buf.put("password","admin");
      buf.end();
      _portal.sendSmToCell(query);
    }
  }

  @Override public void modelExtendPing(SmCborBuffer reply) { }
  @Override public void modelHandleAdminSet(SystemMessage sm, HashMap<String,String> setCmds) { }
  @Override public String getVersion() { return "210105"; }


  public static void main(String[] args)
  {
    // Runs the editor as its own process. It forces the standalone flag and this model's class
    // name into the parsed arguments, then hands control to the portal's monitorInput.
    HashMap<String,String> startupArgs = pelvono.portal.PelvonoAppPortal.parseArgs(args);
    startupArgs.put("standalone","true");
    startupArgs.put("model","pelvono.tools.PelvonoPropsEditorModel");
    pelvono.models.PelvonoModelPortal _client = new pelvono.models.PelvonoModelPortal(null,startupArgs);
    _client.monitorInput();
  }
}
