/*
 * Implements a browser model that lays out a view of grids, text panes and menus, then lets the
 * user filter objects in a guru domain and channel and inspect one of them. Each widget event
 * arriving through modelReceiveSmFromCell updates shared filter state (_query, _filterKey, _keys,
 * _selectQuery). It then sends synchronous KR, KT, KA or OA requests to the target channel and
 * replies to the view with new grid or pane contents. getObject sets _selectedObject, which the
 * refresh methods read afterwards, so it must be called before them. A selected object's content
 * is shown as a table when it is SQLite or RITdb data, as text otherwise, or replaced by the
 * "results" table of a PelvonoDataFrame built from rLinda operations.
 */
package pelvono.tools;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import pelvono.analysis.PelvonoDataFrame;
import pelvono.models.BaseModel;
import pelvono.models.ModelInterface;
import pelvono.models.PelvonoModelPortal;
import pelvono.portal.PelvonoAppPortal;
import pelvono.ritdb.RITdbUtilities;
import pelvono.sm.PelvonoListString;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruObject;
import pelvono.util.GuruUtilities;

/** <h3> Overview </h3>
 * PelvonoAnalyticsExplorer is a minimal browser of metadata and
 * objects in an ri space.
 *
 * Assumes a model portal and view of type viewModel.
 *
 **/
public class PelvonoAnalyticsExplorer extends BaseModel {
   /**
    * Startup arguments, read for targetChannel, targetDomain, wbChannel, title and standalone, and
    * handed unchanged to any PelvonoDataFrame created on Apply.
    */
   private HashMap<String, String> _args;
   private PelvonoAppPortal _portal;
   /**
    * Ordered attribute keys for show mode; they serve as the values grid's column titles and as
    * the KT request keys, and are matched position by position to a clicked row's cells.
    */
   private ArrayList<String> _keys = new ArrayList<String>();
   /**
    * Filter conditions sent as the query of KR and KT requests; each value is either a single
    * String or a String[] of accepted values. Created in sendSubscription and replaced on Reset.
    */
   private HashMap<String, Object> _query;
   /**
    * _query plus the key values of the clicked row; when null, getObject queries for non-obsoleted
    * objects instead.
    */
   private HashMap<String, Object> _selectQuery;
   private String _viewChannel;
   /**
    * Set by every getObject call; refreshMetaViewFromSelected, refreshValuesViewFromSelected and
    * refreshObjectFromSelected read it.
    */
   private GuruObject _selectedObject = null;
   /**
    * Key whose values the grid lists in filter mode; getValues fills in ri.sys.ObjClass when it is
    * empty.
    */
   private ArrayList<String> _filterKey = new ArrayList<String>();
   private String _objectMode = "off";
   private String _metadataMode = "show";
   private String _valuesMode = "show";
   private int _maxViewLines = 1000;
   private String _guruChannel = "guru";
   /**
    * Null until modelInit falls back to the portal's domain, unless a targetDomain argument was
    * given.
    */
   private String _guruDomain = null;
   private String _wbChannel = "whiteboard";
   private String _scope = "all";
   private boolean _modified = false;
   /**
    * Created lazily on the first Apply and closed on Clear; while it is non-null, the object
    * viewer shows its "results" table instead of the selected object.
    */
   private PelvonoDataFrame _dataframe;
   /**
    * Holds the operations parsed from the rLinda pane; it is replaced on every Apply.
    */
   private SmCborBuffer _dataframeOps;

   public PelvonoAnalyticsExplorer(PelvonoAppPortal portal, SystemMessage sm,
                                 HashMap<String, String> args) {
      _args = args;
      _portal = portal;
      // Argument values replace the field defaults; without arguments the channels stay "guru" and
      // "whiteboard".
      if (_args.containsKey("targetChannel"))
         _guruChannel = _args.get("targetChannel");

      if (_args.containsKey("targetDomain"))
         _guruDomain = _args.get("targetDomain");

      if (_args.containsKey("wbChannel"))
         _wbChannel = _args.get("wbChannel");
   }

   /**
    * Dispatches on the message API, ignoring case. Action messages are expected to carry an omap
    * named "event", and its "widget" entry chooses the branch. Messages with any other API, or
    * action omaps with another name, are dropped.
    */
   public void modelReceiveSmFromCell(SystemMessage sm) {
      if (sm.getApi().equalsIgnoreCase("nodeAdmin")) 
         _portal.handleAdminMessage(sm);
      else if (sm.getApi().equalsIgnoreCase("unsubscribe")) 
         _portal.close();
      else if (sm.getApi().equalsIgnoreCase("subscribe")) 
         sendSubscription(sm);
      else if (sm.getApi().equalsIgnoreCase("action")) {
         SmOmap omap = sm.nextOmap();

         if (omap.getName().equalsIgnoreCase("event")) {
            // Events from dialogs carry a selector entry and cause no change.
            if (omap.containsKey("selector")) {
               // dialog selections are ignored
            }
            else if (((String) omap.get("widget")).equalsIgnoreCase("objectMenu")) {
               String selection = (String) omap.get("selection");
               PelvonoListString res = new PelvonoListString(selection);
               res.getTag();
            }
            else if (((String) omap.get("widget")).equalsIgnoreCase("rlindaMenu")) {
               String selection = (String) omap.get("selection");
               PelvonoListString res = new PelvonoListString(selection);
               // The tag is the number of the chosen menu entry, matching the %-numbered values
               // given to the menus in sendSubscription, such as 4002 Clear Rtdf and 4001 Apply.
               int tag = res.getTag();
               // Clear only acts if a dataframe exists: it closes it and tells the view to clear
               // the rlinda text pane.
               if (tag == 4002 && _dataframe != null) {
                  _dataframe.close();
                  _dataframe = null;

                  SystemMessage update = sm.replyFrom(_portal._channel, "action", null);
                  update.addRiriString("^rlinda+clear=true");
                  _portal.sendSmToCell(update);
               }

               // The dataframe is kept across Apply events, so each press adds its operations to
               // the earlier ones rather than starting over.
               if (tag == 4001) { // apply
                  if (_dataframe == null) {
                     _dataframe = new PelvonoDataFrame(_portal, _args);
                  }

                  String riri = (String)omap.get("content");

                  _dataframeOps = new SmCborBuffer();
                  GuruUtilities.insertRiri(riri, _dataframeOps);
                  // Rewinding makes reading start at the first inserted omap instead of after the
                  // written data.
                  _dataframeOps.rewind();

                  SmOmap ops = _dataframeOps.getOmap();
                  // Each omap is one operation, applied in text order until getOmap returns null.
                  while (ops != null) {
                     _dataframe.apply(ops, null);

                     ops = _dataframeOps.getOmap();
                  }
               }
            }
            else if (((String) omap.get("widget")).equalsIgnoreCase("metadataMenu")) {
               String selection = (String) omap.get("selection");
               PelvonoListString res = new PelvonoListString(selection);
               int tag = res.getTag();
               // Unless the metadata mode is already editValue, this switches it to edit and
               // builds a prompt dialog for the guru channel.
               if (tag == 4030) {
                  if (_metadataMode.equals("editValue")) {
                     System.out.println("edit value prompt");
                  }
                  else {
                     _metadataMode = "edit";
                     SystemMessage prompt = new SystemMessage(_guruDomain+":"+_guruChannel, 
                                                              _guruChannel, _guruChannel, _guruChannel);
                     prompt.addRiriString("^dialog+type=prompt+selector=editAttr+label=Enter new value+cookie="+(String)omap.get("metadataMenuselecion"));
                  }
               }

               if (tag == 4031)
                  _metadataMode = "show";

               // Toggles attribute keys in _keys, but only when the first selection entry is "0".
               // In filter mode _keys is emptied first. For example, _keys [a, b] with selection
               // [0, b, c] in show mode becomes [a, c], and the values grid is refreshed in show
               // mode.
               if (tag == 4035) {
                  SmArray sa = (SmArray) omap.get("selectionmetadata");
                  ArrayList<String> sel = sa.toList();
                  String mode = (String) omap.get("queryMode");
                  SystemMessage update = sm.replyFrom(_portal._channel, "action", null);
                  SmCborBuffer buffer = update._payload;

                  if (mode.equals("filter")) 
                     _keys.clear();
                  if (sel.get(0).equals("0")) {
                     sel.remove(0);
                     sel.forEach(a -> {
                           if (_keys.contains(a)) 
                              _keys.remove(a);
                           else
                              _keys.add(a);
                        });
                     mode = "show";
                     refreshValuesViewFromSelected(mode, buffer);
                     _portal.sendSmToCell(update);
                  }
               }
            }
            else if (((String) omap.get("widget")).equalsIgnoreCase("metadata")) {
               // Clicks on the metadata grid act only when the first selection entry is "0"; an
               // empty selection returns without a reply.
               SmArray sa = (SmArray) omap.get("selection");
               ArrayList<String> cols = sa.toList();
               if (cols.isEmpty())
                  return;

               sa = (SmArray) omap.get("selectionmetadata");
               ArrayList<String> sel = sa.toList();
               String mode = (String) omap.get("queryMode");
               SystemMessage update = sm.replyFrom(_portal._channel, "action", null);
               SmCborBuffer buffer = update._payload;

               if (cols.get(0).equals("0")) {
                  // With more than two selectionmetadata entries, _keys becomes the rest of that
                  // list, so [0, ri.sys.ObjClass, ri.sys.ObjFormat] gives two show columns.
                  // Otherwise the second selection entry becomes the only filter key and the grid
                  // switches to filter mode.
                  if (sel.size() > 2) {
                     _keys.clear();
                     sel.remove(0);
                     // _keys now refers to the list from toList, not the one cleared above.
                     _keys = sel;
                     mode = "show";
                  }
                  else {
                     _filterKey.clear();
                     _filterKey.add(cols.get(1));
                     mode = "filter";
                  }
                  refreshValuesViewFromSelected(mode, buffer);
                  _portal.sendSmToCell(update);
               }
            }
            else if (((String) omap.get("widget")).equalsIgnoreCase("query")) {
               String mode = (String) omap.get("queryMode");
               // Row clicks in filter mode are ignored. In other modes the clicked row narrows the
               // current filters down to one object.
               if (!mode.equals("filter")) {
                  if (_query.isEmpty())
                     return;

                  _selectQuery = new HashMap<String, Object>();
                  // _query is copied, so adding the row's key values does not change the filters
                  // themselves.
                  _query.forEach((k,v) -> _selectQuery.put(k,v));
                  SmArray row = (SmArray) omap.get("selection");
                  if (row.isEmpty())
                     return;

                  row.positionAtStart();

                  // skip the leading row entry
                  row.getNext();

                  // Pairs _keys with the row cells after the first, in order; for example, _keys
                  // [lot, wafer] and row [x, L1, W7] add lot=L1 and wafer=W7.
                  _keys.forEach(s -> _selectQuery.put(s, row.getNext()));

                  // Attributes are fetched before the metadata refresh, because that refresh reads
                  // _selectedObject; refreshObjectFromSelected then fetches the content itself.
                  getObject("attr");
                  refreshMetaViewFromSelected(sm);
                  refreshObjectFromSelected(sm);
               }
            }
            else if (((String) omap.get("widget")).equalsIgnoreCase("queryMenu")) {
               String selection = (String) omap.get("selection");
               PelvonoListString res = new PelvonoListString(selection);
               int tag = res.getTag();
               String[] sel = null;
               // selectionquery is optional; without it sel stays null.
               if (omap.containsKey("selectionquery")) {
                  SmArray select = (SmArray) omap.get("selectionquery");
                  ArrayList<String> selList = select.toList();
                  sel = selList.toArray(new String[0]);
               }
               // The mode comes from the queryMode attribute that each refresh sets on the top
               // pane, so the view reports back the mode it is showing.
               String mode = (String) omap.get("queryMode");
               String selmode = "cells";
               SystemMessage update = sm.replyFrom(_portal._channel, "action", null);
               SmCborBuffer buffer = update._payload;

               // Reset empties the filters, keys and selection, reloads the newest non-obsoleted
               // object's attributes into the metadata grid, and then lists values in filter mode
               // below.
               if (tag == 4000) { // reset
                  _query = new HashMap<String, Object>();
                  mode = "filter";
                  _valuesMode = mode;
                  _objectMode = "off";
                  _metadataMode = "show";
                  _modified = false;
                  _selectedObject = null;
                  _selectQuery = null;
                  _keys.clear();
                  getObject("attr");
                  refreshMetaViewFromSelected(sm);
               }

               // For example, with _filterKey [ri.sys.ObjClass], selection [0, A, B] stores the
               // array [A, B] under ri.sys.ObjClass, while [0, A] stores the plain string A.
               if (tag == 4001) { // add filters
                  if (mode.equals("filter")) {
                     // With more than two entries, sel[0] indexes _filterKey (the grid's columns)
                     // and the rest are the accepted values; otherwise sel[1] is the single value
                     // for the current filter key.
                     if (sel.length > 2) {
                        String filterKey = _filterKey.get(Integer.parseInt(sel[0]));
                        _query.put(filterKey, Arrays.copyOfRange(sel, 1, sel.length));
                     }
                     else {
                        _query.put(_filterKey.get(0), sel[1]);
                     }
                     if (_keys.size() == 0) 
                        _keys = new ArrayList<String>(_filterKey);	// a copy: key toggles and Reset leave the filter key alone
                     // Switching to show makes the refresh below list the _keys columns for the
                     // new filters.
                     mode = "show";
                     getObject("attr");
                     refreshMetaViewFromSelected(sm);
                  }
                  // In show mode the selected values are stored under the key that _keys holds
                  // at index sel[0].
                  else if (mode.equals("show")) {
                     String filterKey = _keys.get(Integer.parseInt(sel[0]));
                     _query.put(filterKey, Arrays.copyOfRange(sel, 1, sel.length));
                  }
               }
               if (tag == 4002) { // show
                  mode = "show";
                  selmode = "cells";
               }
               // Sends an edit prompt and returns early, so the values grid is not refreshed and
               // the reply built above is never sent.
               if (tag == 4003) {
                  selmode = "cells";
                  mode = "editFilters";
                  SystemMessage prompt = sm.replyFrom(_portal._channel, "action", null);
                  prompt.addRiriString("^dialog+type=prompt+selector=editAttr+label=Enter new value+cookie=foo");
                  _portal.sendSmToCell(prompt);
                  return;
               }

               // Tags without a branch of their own, such as 4004, still refresh the grid in the
               // mode the view reported.
               refreshValuesViewFromSelected(mode, buffer);
               _portal.sendSmToCell(update);
            }
         }
      }
   }

   public void modelSendSmToCell(SystemMessage sm) {
   }

   public void modelSendSmToCellSync(SystemMessage sm) {
   }

   /**
    * Remembers the subscriber's channel, then builds a single reply holding the whole layout, the
    * metadata of the newest matching object and the initial filter mode. The values grid stays
    * empty until a menu action fills it.
    */
   private void sendSubscription(SystemMessage rcvSm) {
      _viewChannel = rcvSm.getSource();
      SystemMessage sm = rcvSm.replyFrom(_portal._channel, "action", null);
      String label = "Guru Browser on "+ _guruDomain+":"+_guruChannel;
      if (_args.containsKey("title"))
         label = _args.get("title");
      // A title argument replaces the default label, which is built from the guru domain and
      // channel.
      sm.addRiriString("^toppane+label= "+label+"+identifier=top+type=viewModel+windowSize=100@60+model="+_portal._channel);
      // menu
      sm.addRiriString("^menu+owner=top+identifier=guruMenu+title=Guru+value=~%4050 Domain~%4051 Scope~%4052 Channel");

      // panes
      sm.addRiriString("^subpane+class=SplitPane+identifier=split+owner=top+frameRatio=0@100@100@0+resizeWeight=0+orientation=horiz+divider=30+oneTouchExpand=true");
      // The owner entries set the nesting: objsplit holds the metadata grid above the rlinda text
      // pane, and resultsplit holds the query grid above a card pane of text and sqlite viewers.
      sm.addRiriString("^subpane+class=SplitPane+identifier=objsplit+owner=split+frameRatio=0@100@100@0+resizeWeight=0+orientation=vert+divider=70+oneTouchExpand=true");
      sm.addRiriString("^subpane+class=SplitPane+identifier=resultsplit+owner=split+frameRatio=0@100@100@0+resizeWeight=0+orientation=vert+divider=50+oneTouchExpand=true");
      sm.addRiriString("^subpane+class=GridPane+columnresize=off+owner=objsplit+frameRatio=0@100;100@0+identifier=metadata+hScroll=true+readOnly=true+selectMode=cells+columnTitles=~name~value+enableEvent=select");
      sm.addRiriString("^subpane+class=GridPane+columnresize=off+owner=resultsplit+frameRatio=0@100;100@0+identifier=query+hScroll=true+readOnly=true+selectMode=cells+enableEvent=select");
      sm.addRiriString("^menu+owner=query+identifier=queryMenu+title=Run+value=~%4000 Reset Filter~%4001 Add Filters~%4002 Show~%4003 Show Filters~%4004 Remove Filters");
      sm.addRiriString("^subpane+class=TextPane+owner=objsplit+frameRatio=0@100;100@0+hScroll=true+identifier=rlinda+readonly=false");
      sm.addRiriString("^menu+owner=rlinda+identifier=rlindaMenu+title=rLinda+value=~%4002 Clear Rtdf~%4001 Apply");
      sm.addRiriString("^subpane+identifier=viewers+class=CardPane+owner=resultsplit+frameRatio=0@100;100@0");
      sm.addRiriString("^subpane+identifier=textObject+class=TextPane+owner=viewers+frameRatio=0@100;100@0+hScroll=true+readonly=true");
      sm.addRiriString("^subpane+identifier=sqliteObject+class=GridPane+columnresize=off+owner=viewers+frameRatio=0@100;100@0+hScroll=true");
      sm.addRiriString("^menu+identifier=objectMenu+owner=textObject+title=Edit+value=~%4040 Show Obj~%4041 Edit Obj");

      // createView comes after every pane and menu definition in the same message.
      sm.addRiriString("^+command=createView");

      // _selectQuery is normally null at this point, so this loads the newest non-obsoleted
      // object's attributes.
      getObject("attr");
      _query = new HashMap<String, Object>();

      // do metadata
      SmCborBuffer d = sm._payload;
      // The contents form one flat array that alternates name and value to fill the two columns;
      // attributes {a=1, b=x} become [a, "1", b, "x"].
      d.startOmap("metadata");
      d.put("setContents"); 
      d.startArray();
      _selectedObject._attributes.forEach((k,v) -> {
            d.put(k);
            d.put(v.toString());
         });
      d.end();
      d.put("columnresize", "fit");
      d.end();

      _valuesMode = "filter";
      sm.addRiriString("^top+attribute=queryMode="+_valuesMode);

      _portal.sendSmToCell(sm);
   }

   /**
    * Sends the current filters synchronously and returns the reply's first array as strings.
    * Filter mode sends KR with _filterKey; every other mode, editFilters included, sends KT with
    * _keys.
    */
   private ArrayList<String> getValues(String mode) {
      SystemMessage query = new SystemMessage(_guruDomain+":"+_guruChannel, "action", null, null);
      SmCborBuffer buf = query.getPayload();
      SmOmap tquery = new SmOmap();
      _query.forEach((k, v) -> tquery.add(k,v));
      if (mode.equals("filter")) {
         buf.startOmap("KR");
         buf.put("query");
         buf.put(tquery);
         buf.put("keys");
         // With no filter key chosen, the ri.sys.ObjClass key is used; the default is stored in
         // _filterKey and stays there.
         if (_filterKey.isEmpty())
            _filterKey.add("ri.sys.ObjClass");
         buf.put(_filterKey); 
         buf.end();
      }
      else {
         buf.startOmap("KT");
         buf.put("query");
         buf.put(tquery);
         buf.put("keys");
         buf.put(_keys);
         buf.end();
      }
      SystemMessage objs = _portal.sendSyncSmToCell(query,null);

      return objs._payload.getArray().toList();
   }

   /**
    * Queries the target channel for the newest match ("sort" last) of _selectQuery, or of
    * ri.sys.Obsoleted=false when no row was chosen. "attr" sends KA for attributes only, with a 30
    * second timeout; any other mode sends OA, whose reply also carries the object's bytes.
    */
   private void getObject(String mode) {
      SystemMessage query = new SystemMessage(_guruDomain+":"+_guruChannel, "action", null, null);
      SmCborBuffer buf = query.getPayload();
      SmOmap tquery = new SmOmap();
      if (_selectQuery != null)
         _selectQuery.forEach((k, v) -> tquery.add(k,v));
      else
         tquery.add("ri.sys.Obsoleted", "false");

      if (mode.equals("attr")) {
         buf.startOmap("KA");
         buf.put("query");
         buf.put(tquery);
         buf.put("sort", "last");
         buf.end();
         query.setTimeOutSecs(30);
      }
      else {
         buf.startOmap("OA");
         buf.put("query");
         buf.put(tquery);
         buf.put("sort", "last");
         buf.end();
      }
      SystemMessage objs = _portal.sendSyncSmToCell(query,null);
      if (objs.isError())	// e.g. no matching objects: an object with no attributes, isNull()
         _selectedObject = new GuruObject(null);
      else if (mode.equals("attr")) 
         _selectedObject = new GuruObject(objs.nextOmap().toMap());
      else
         _selectedObject = new GuruObject(objs.nextOmap().toMap(), objs.nextBytes());
   }

   /**
    * Returns the field lists themselves, not copies, so a caller that changes them changes the
    * model's state.
    */
   private ArrayList<String> getColTitles(String mode) {
      if (mode.equals("editFilters")) {
         ArrayList<String> titles = new ArrayList<String>();
         titles.add("filters");
         return titles;
      }
      if (mode.equals("filter"))
         return _filterKey;
      else
         return _keys;
   }

   /**
    * When the last getObject found nothing, no message is sent and the metadata grid keeps its old
    * contents.
    */
   private void refreshMetaViewFromSelected(SystemMessage sm) {
      if (!_selectedObject.isNull()) {
         SystemMessage update = sm.replyFrom(_portal._channel, "action", null);
         SmCborBuffer buffer = update._payload;
         // do metadata
         buffer.startOmap("metadata");
         buffer.put("setContents"); 
         buffer.startArray();
         _selectedObject._attributes.forEach((k,v) -> {
               buffer.put(k);
               buffer.put(v.toString());
            });
         buffer.end();
         buffer.put("columnresize", "fit");
         buffer.end();
         _portal.sendSmToCell(update);
      }
   }

   /**
    * Writes the values grid into the caller's buffer and records the mode on the top pane. Show
    * mode writes nothing when no object is selected; editFilters and filter need no object. Any
    * other mode writes nothing, so the caller sends a reply with no grid update.
    */
   private void refreshValuesViewFromSelected(String mode, SmCborBuffer buffer) {
      if (mode.equals("show") && !_selectedObject.isNull()) {
         buffer.startOmap("query");
         buffer.put("selectMode", "cells");
         buffer.put("columnTitles");
         buffer.put(getColTitles(mode));
         buffer.put("setContents");
         buffer.put(getValues(mode));
         buffer.put("columnresize", "fit");
         buffer.end();
         
         buffer.addRiriString("^top+attribute=queryMode="+mode);
      }
      else if (mode.equals("editFilters")) {
         buffer.startOmap("query");
         buffer.put("selectMode", "cells");
         buffer.put("columnTitles");
         buffer.put(getColTitles(mode));
         buffer.put("setContents");
         buffer.put(getValues(mode));
         buffer.end();
         
         buffer.addRiriString("^top+attribute=queryMode="+mode);
      }
      else if (mode.equals("filter")) {
         ArrayList<String> values = getValues(mode); // sets the default filter key the titles show
         buffer.startOmap("query");
         buffer.put("selectMode", "cells");
         buffer.put("columnTitles");
         buffer.put(getColTitles(mode));
         buffer.put("setContents");
         buffer.put(values);
         buffer.put("columnresize", "fit");
         buffer.end();
         
         buffer.addRiriString("^top+attribute=queryMode="+mode);
      }
   }

   /**
    * Always fetches the object's content first. An open dataframe takes priority and shows its
    * results table. Otherwise the ri.sys.ObjFormat attribute, compared ignoring case, selects the
    * sqlite grid card for ritdb or sqlite and the text card for any other format.
    */
   private void refreshObjectFromSelected(SystemMessage sm) {
      getObject("value");

      if (_dataframe != null) {
         SystemMessage update = sm.replyFrom(_portal._channel, "action", null);
         SmCborBuffer buffer = update._payload;
         buffer.addRiriString("^viewers+select=sqliteObject");
         buffer.startOmap("sqliteObject");
         // The grid is capped at 50000 rows.
         getDataFrameContents(_selectedObject.toBytes(), buffer, 50000);
         buffer.put("selectMode", "cells");
         buffer.put("columnresize", "fit");
         buffer.end();
         
         _portal.sendSmToCell(update);
         return;
      }

      String format = (String)_selectedObject._attributes.get("ri.sys.ObjFormat");
      if (!_selectedObject.isNull()) {
         SystemMessage update = sm.replyFrom(_portal._channel, "action", null);
         SmCborBuffer buffer = update._payload;
         if (format.equalsIgnoreCase("ritdb") || format.equalsIgnoreCase("sqlite")) {
            buffer.addRiriString("^viewers+select=sqliteObject");
            buffer.startOmap("sqliteObject");
            getSqliteContents(_selectedObject.toBytes(), buffer, 50000);
            buffer.put("selectMode", "cells");
            buffer.put("columnresize", "fit");
            buffer.end();
         }
         else {
            buffer.addRiriString("^viewers+select=textObject");
            buffer.startOmap("textObject");
            buffer.put("contents");
            buffer.put(GuruUtilities.asString(_selectedObject.toBytes()));
            buffer.end();
         }

         _portal.sendSmToCell(update);
      }
   }
   
   /**
    * Asks the whiteboard channel to create an Editor subscriber for this model, marked standalone
    * when that argument is present. It also settles the default domain before the request is sent.
    */
   public void modelInit() {
      SystemMessage sub = new SystemMessage(_wbChannel, "createSubscriber", null, _portal._channel);
      if (_args.containsKey("standalone")) 
         sub.addRiriString("^+view=Editor+standalone=true");
      else
         sub.addRiriString("^+view=Editor");

      if (!_args.containsKey("targetDomain"))
         _guruDomain = _portal.getDomain();

      _portal.sendSmToCell(sub);
   }

   public void modelClose() {}
   public void modelExtendPing(SmCborBuffer reply) {}
   public void modelHandleAdminSet(SystemMessage sm, HashMap<String,String> setCmds) { }
   public void modelUpdate(ModelInterface oldModel) {}
   public String getVersion() {
      return "210105";
   }

   /**
    * Copies the database bytes to a temporary file, opens it and reads only the first table
    * listed. Column names fill columnTitles, and the cells fill one flat row-major list. Reading
    * stops after maxRecords rows when maxRecords is positive; zero or less reads them all. With
    * 50000 and 3 columns that is at most 150000 values.
    */
   public void getSqliteContents(byte[] db, SmCborBuffer buffer, int maxRecords) {
      Statement stmt = null;
      ResultSet resultSet = null;
      File tmpFile = null;
      Connection conn = null;

      try {
         tmpFile = GuruObject.generateTmpFile("viewer", ".sqlite");
         GuruUtilities.saveFile(tmpFile, db);

         conn = RITdbUtilities.openDb(tmpFile, _portal);

         stmt = conn.createStatement();

         ArrayList<String> tableNames = RITdbUtilities.getTableNames(conn);
         String sql = "SELECT * FROM "+tableNames.get(0);
         resultSet = stmt.executeQuery(sql);
         ResultSetMetaData meta = resultSet.getMetaData();

         int colCnt = meta.getColumnCount();
         ArrayList<String> colNames = new ArrayList<String>();
         // JDBC column indexes start at 1, hence col+1.
         for (int col = 0; col < colCnt; col++) {
            colNames.add(meta.getColumnName(col+1));
         }

         // column names
         buffer.put("columnTitles");
         buffer.put(colNames);

         // values
         int row = 0;
         ArrayList<String> values = new ArrayList<String>();
         while (resultSet.next()) {
            for (int col = 0; col < colCnt; col++) {
               values.add(resultSet.getString(col+1));
            }
            row++;
            if (maxRecords > 0 && row >= maxRecords)
               break;
         }
         buffer.put("setContents"); 
         buffer.put(values);
         buffer.put("columnresize", "fit");
      }
      catch (Exception e) {
         _portal.logError("Error querying database "+e);
      }
      finally {
         // Closes in reverse order of opening and deletes the temporary file; errors while closing
         // are ignored.
         try {
            if (resultSet != null)
               resultSet.close();
            if (stmt != null)
               stmt.close();
            if (conn != null)
               conn.close();
            if (tmpFile != null)
               tmpFile.delete();
         }
         catch (Exception e) {}
      }
   }

   
   /**
    * Reads the fixed "results" table through the dataframe's own connection, with the same row cap
    * and flat layout as getSqliteContents. The connection is left open because the dataframe owns
    * it.
    */
   private void getDataFrameContents(byte[] db, SmCborBuffer buffer, int maxRecords) {
      Statement stmt = null;
      ResultSet resultSet = null;
      Connection conn = _dataframe.getConnection();

      try {
         stmt = conn.createStatement();

         RITdbUtilities.getTableNames(conn);
         String sql = "SELECT * FROM "+"results";
         resultSet = stmt.executeQuery(sql);
         ResultSetMetaData meta = resultSet.getMetaData();

         int colCnt = meta.getColumnCount();
         ArrayList<String> colNames = new ArrayList<String>();
         for (int col = 0; col < colCnt; col++) {
            colNames.add(meta.getColumnName(col+1));
         }

         // column names
         buffer.put("columnTitles");
         buffer.put(colNames);

         // values
         int row = 0;
         ArrayList<String> values = new ArrayList<String>();
         while (resultSet.next()) {
            for (int col = 0; col < colCnt; col++) {
               values.add(resultSet.getString(col+1));
            }
            row++;
            if (maxRecords > 0 && row >= maxRecords)
               break;
         }
         buffer.put("setContents"); 
         buffer.put(values);
         buffer.put("columnresize", "fit");
      }
      catch (Exception e) {
         _portal.logError("Error querying database "+e);
      }
      finally {
         try {
            if (resultSet != null)
               resultSet.close();
            if (stmt != null)
               stmt.close();
         }
         catch (Exception e) {}
      }
   }


   /**
    * Starts the explorer on its own: it parses the command line, forces the standalone flag and
    * the model class, and hands control to a model portal's input loop.
    */
   public static void main(String[] args) {
      HashMap<String, String> startupArgs = PelvonoAppPortal.parseArgs(args);
      startupArgs.put("standalone", "true");
      startupArgs.put("model", "pelvono.tools.PelvonoAnalyticsExplorer");
      PelvonoModelPortal _client = new PelvonoModelPortal(null, startupArgs);
      _client.monitorInput();
   }
}
