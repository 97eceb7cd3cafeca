/*
 * Runs a browser and editor for objects on a remote guru channel, shown in a split-pane view whose
 * layout it sends when the view subscribes. Action events from that view are routed by reflection
 * to a handleSelector_ or handleWidget_ method named after the event's selector or widget. Those
 * handlers change shared state: the filter _query, the key columns _keys, the selected object, the
 * scope flags and the attribute mode. They then call the refresh methods, which make synchronous
 * requests to "_guruDomain:_guruChannel" and write the results into a reply sent back to the view.
 * Browsing goes in stages: choose a filter column and values, list the matching objects in show
 * mode, then pick a row to fetch its attributes and, on Show, its body. Bodies in ritdb or sqlite
 * format appear in a grid filled by SQL queries; other formats appear as text.
 */
package pelvono.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import rlinda2.RlindaExecException;
import rlinda2.RlindaParseException;
import rlinda2.RlindaSet;

import pelvono.cff.CffWriter;
import pelvono.models.BaseModel;
import pelvono.models.ModelInterface;
import pelvono.models.PelvonoModelPortal;
import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.PelvonoListString;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruObject;
import pelvono.util.GuruUtilities;

/**
  * <p> This model is a system/guru browser
  * </p>
  */

public class EditGuruTextModel extends BaseModel {

    /**
     * Startup arguments. The constructor, sendSubscription and modelInit read targetChannel,
     * targetDomain, wbChannel, title and standalone from this map, so it must not be null.
     */
    private HashMap<String,String> _args;
    private PelvonoAppPortal _portal;
    /**
     * Attribute names shown as columns of the query grid in show mode. Wherever the code below
     * fills it, ri.sys.Cid sits at index 0, so a flattened row selection can be stepped in strides
     * of _keys.size() to pick out each Cid.
     */
    private ArrayList<String> _keys = new ArrayList<String>();
    /**
     * Accumulated object filter: each attribute name maps to a single String, a String array, or a
     * list of Cids. It is created in sendSubscription and replaced by the queryMenu Reset entry,
     * so handlers that read it need a subscription first.
     */
    private HashMap<String,Object>   _query;
    /**
     * Query that getObject uses to pick one object. It is built from _query plus a clicked row's
     * key values, or from the reply to a save. When it is null, getObject filters only on
     * ri.sys.Obsoleted.
     */
    private HashMap<String,Object>   _selectQuery;
    private String _viewChannel;
    /**
     * Object whose attributes fill the metadata grid. It is null before anything is chosen, after
     * a fetch that returned an error, and after Reset or Refresh.
     */
    private GuruObject _selectedObject = null;
    /**
     * When false, refreshObjectFromSelected shows an empty text pane with a Show entry instead of
     * requesting the body of a non-local object.
     */
    private boolean _selectedObjectBodyFetched = false;
    /**
     * Holds the one attribute name whose distinct values the filter grid lists. getValues fills in
     * ri.sys.ObjClass when it is empty, and the Add Filters entry reads index 0.
     */
    private ArrayList<String> _filterKey = new ArrayList<String> ();
    private String _guruChannel = "guru";
    private String _guruDomain = null;
    private String _wbChannel = "whiteboard";
    /**
     * Scope sent in every KR, KT, KA and OA request. The guruMenu handler sets it to local,
     * update, all or updateOnly.
     */
    private String _scope = "update";
    private boolean _modified = false;
    /**
     * Raw SQL applied from the rlinda pane. While it is non-null, getSqliteContents sends it as
     * given instead of building its own query.
     */
    private String _entitySql = null;
    /**
     * SQL most recently sent for a ritdb or sqlite body; the Last SQL entry of the rlinda menu
     * shows it again.
     */
    private String _lastEntitySql = null;
    private RlindaSet _entityRlinda = null;
    private RlindaSet _lastEntityRlinda = null;
    private boolean _showTrash = false;
    private boolean _showDeletes = false;
    /**
     * When non-null, getValues ignores _query and lists objects whose ri.sys.RevisionOf equals
     * this value, using state history.
     */
    private String _showHistoryRid = null;
    /**
     * _objectCount and _rowCount are used only to build the label text in getLabel.
     */
    private int _objectCount = 0;
    private int _rowCount = 0;
    /**
     * Attributes being edited. Edit mode assigns the selected object's own _attributes map here,
     * so every change made through this field also shows in _selectedObject._attributes. Show mode
     * sets it to null.
     */
    private HashMap<String,String> _editAttrs = null;
    /**
     * Set by the metadata Columns entry so that the next metadata selection chooses display
     * columns rather than a filter column. handleWidget_query clears it.
     */
    private boolean _attrColumnSelectEnable = false;
    /**
     * Either "metadata", where the metadata grid lists guru object attributes, or "entity", where
     * it lists the name/value rows of one ritdb entity. Filter and column operations use the guru
     * fields in the first mode and the _entity fields in the second.
     */
    private String _attrMode = "metadata";
    private ArrayList<String> _entityKeys = new ArrayList<String>();
    /**
     * Column titles for the ritdb entity grid. These are the chosen entity keys, with eId put in
     * front when handleWidget_metadata fills them.
     */
    private ArrayList<String> _entityKeySelects = new ArrayList<String>();
    /**
     * Entity filter mapping a key name to one value or a String array. getSqliteContents and
     * getEntityFilterValues turn it into SQL against the body, and an empty map also means the
     * body query carries a row limit.
     */
    private HashMap<String,Object>   _entityQuery;
    private HashMap<String,Object>   _entitySelectQuery;
    private ArrayList<String>   _entityFilterKey = new ArrayList<String>();

  /** constructor
    * @param portal - the PelvonoAppPortal of the requested node
    * @param sm - the create subscriber PelvonoMessage
    * @param args - the arguments from the startup script
    */

    public EditGuruTextModel(PelvonoAppPortal portal, SystemMessage sm, HashMap<String,String> args) {
        // Arguments override the defaults given in the field initialisers. If targetDomain is
        // absent, modelInit later sets the domain to the portal's own.
        _args = args;
        _portal = portal;
        if (_args.containsKey("targetChannel")) _guruChannel = _args.get("targetChannel");
        if (_args.containsKey("targetDomain"))  _guruDomain = _args.get("targetDomain");
        if (_args.containsKey("wbChannel")) _wbChannel = _args.get("wbChannel");

    }

    /**
     * Later tests override earlier ones. A mode of edit or selectFilter wins over trash, and trash
     * wins over deletes. For example, with _showDeletes true, mode show and the default scope, the
     * label is "GuruBrowser on deletes scope update".
     */
    private String getLabel (String mode) {
        String label = "GuruBrowser on "+ _guruChannel + " scope " + _scope + " objs= "+_objectCount + " body rows = "+_rowCount;

        if (_showDeletes) label="GuruBrowser on deletes scope "+ _scope;

        if (_showTrash) label="GuruBrowser on local trash";

        if (mode.equals("edit")) label= "Edit Object";
        if (mode.equals("selectFilter")) label = "select Filter";
        return label;
    }

  /**
    * Handle messages from "the cell": viewModels and other subscribers (e.g. agents)
    *
    * @param sm - the SystemMessage
    */

    public void modelReceiveSmFromCell(SystemMessage sm) {

        // Admin messages go to the portal, unsubscribe closes the portal, and subscribe builds the
        // view. Any other API except action is ignored.
        if (sm.getApi().equalsIgnoreCase("nodeAdmin")) {
            _portal.handleAdminMessage(sm);
        } else if (sm.getApi().equalsIgnoreCase("unsubscribe")) {
            _portal.close();
        } else if (sm.getApi().equalsIgnoreCase("subscribe")) {
            sendSubscription(sm);
        } else if (sm.getApi().equalsIgnoreCase("action")) {
            SmOmap omap = sm.nextOmap();
            // Only an omap named event is handled; any other payload ends processing silently.
            if (!omap.getName().equalsIgnoreCase("event")) return;
            // dispatch by name to handleSelector_<selector> or handleWidget_<widget>
            if (omap.containsKey("selector")){
                // Selector events come from dialogs opened below, whose selector attribute names
                // the handler. For example, a confirm dialog with selector=deleteObjects invokes
                // handleSelector_deleteObjects. Any exception, including a missing method, is
                // printed and the event dropped.
                String selector = (String) omap.get("selector");
                String methodName = "handleSelector_"+selector;
                try {
                    this.getClass().getDeclaredMethod(methodName, SystemMessage.class,  SmOmap.class).invoke(this, sm, omap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // Events without a selector are routed by widget identifier; for example, a row click
            // in the query grid calls handleWidget_query. A widget with no matching method fails
            // the lookup, and its method name is printed with the stack trace.
            String widget =  (String) omap.get("widget");
            String methodName = "handleWidget_"+widget;
            try {
                this.getClass().getDeclaredMethod(methodName, SystemMessage.class,  SmOmap.class).invoke(this, sm, omap);
            } catch (Exception e) {
                System.out.println(methodName);
                e.printStackTrace();
            }
        }
    }


    /**
     * The addAttr prompt answers "key=value", split at the first '='; for example, "a=b=c" stores
     * key a with value "b=c". Text without '=' throws an index exception, which the reflective
     * dispatcher catches and prints. _editAttrs must be non-null, which holds only in edit mode.
     */
    public void handleSelector_addAttr(SystemMessage sm, SmOmap omap) {
        String kv = (String)omap.get("selection");
        String[] kvpair = kv.split("=", 2);
        _editAttrs.put(kvpair[0], kvpair[1]);
        refreshMetaViewFromEdit(sm);
    }
    /**
     * The cookie carries the attribute name that the editAttr prompt was opened for. Names
     * containing Cid are never changed. A recognised system name is written under both its ri.sys
     * form and its bare form; for example, a cookie of "ri.sys.Title" sets ri.sys.Title and Title.
     * The tests run in order, so the first match wins.
     */
    public void handleSelector_editAttr(SystemMessage sm, SmOmap omap) {

        String val = (String)omap.get("selection");
        String key = (String)omap.get("cookie");
        if (key.contains("Cid")) return;
        if (key.contains("Obsoleted")) {
            _editAttrs.put("ri.sys.Obsoleted", val);
            _editAttrs.put("Obsoleted", val);
        } else if (key.contains("ObjClass")) {
            _editAttrs.put("ri.sys.ObjClass", val);
            _editAttrs.put("ObjClass", val);
        } else if (key.contains("Title")) {
            _editAttrs.put("ri.sys.Title", val);
            _editAttrs.put("Title", val);
        } else if (key.contains("RevisionOf")) {
            _editAttrs.put("ri.sys.RevisionOf", val);
            _editAttrs.put("RevisionOf", val);
        } else if (key.contains("Owner")) {
            _editAttrs.put("ri.sys.Owner", val);
            _editAttrs.put("Owner", val);
        } else if (key.contains("CreationDate")) {
            _editAttrs.put("ri.sys.CreationDate", val);
            _editAttrs.put("CreationDate", val);
        } else if (key.contains("Permission")) {
            _editAttrs.put("ri.sys.Permission", val);
            _editAttrs.put("Permission", val);
        } else {
            _editAttrs.put(key, val);
        }

        refreshMetaViewFromEdit(sm);
    }

    /**
     * Runs only when the confirm dialog answered true. It sends an OD request whose query matches
     * ri.sys.Cid against the cookie, which is the Cid list built by the Delete selection entry.
     * After the synchronous reply, it redraws the query grid in show mode.
     */
    public void handleSelector_deleteObjects(SystemMessage sm, SmOmap omap) {
        if (!"true".equals(omap.get("selection"))) return; // No in the confirm dialog
        SystemMessage delete =  new SystemMessage(_guruDomain +":"+_guruChannel,"action", null, _portal.getChannel());
        delete.getPayload().startOmap("OD");
        delete.getPayload().put("query");
        delete.getPayload().startOmap(null);
        delete.getPayload().put("ri.sys.Cid");
        delete.getPayload().put(omap.get("cookie"));
        delete.getPayload().end();
        delete.getPayload().end();
        _portal.sendSyncSmToCell(delete,null);

        SystemMessage update = sm.replyFrom(_portal._channel,"action",null);
        refreshValuesViewFromSelected("show",update.getPayload());
        _portal.sendSmToCell(update);
    }
    /**
     * Same flow as deleteObjects, but it sends an OX request that also carries a password field.
     */
    public void handleSelector_removeObjects(SystemMessage sm, SmOmap omap) {
        if (!"true".equals(omap.get("selection"))) return; // No in the confirm dialog
        SystemMessage delete =  new SystemMessage(_guruDomain +":"+_guruChannel,"action", null, _portal.getChannel());
        delete.getPayload().startOmap("OX");
        delete.getPayload().put("password","guru");
        delete.getPayload().put("query");
        delete.getPayload().startOmap(null);
        delete.getPayload().put("ri.sys.Cid");
        delete.getPayload().put(omap.get("cookie"));
        delete.getPayload().end();
        delete.getPayload().end();
        _portal.sendSyncSmToCell(delete,null);

        SystemMessage update = sm.replyFrom(_portal._channel,"action",null);
        refreshValuesViewFromSelected("show",update.getPayload());
        _portal.sendSmToCell(update);
    }
    /**
     * The cookie is the Cid array built by Push selection. Each Cid is copied by its own
     * synchronous request, in array order.
     */
    public void handleSelector_pushObjects(SystemMessage sm, SmOmap omap) {
        if (!"true".equals(omap.get("selection"))) return; // No in the confirm dialog
         SmArray cids =(SmArray)omap.get("cookie");
         cids.forEach(cid -> copyToUpdateGuru(((String)cid)));
    }
    /**
     * Sends a GC request with copyTo=update for the object matching this Cid and waits for the
     * reply, which is not examined.
     */
    private void copyToUpdateGuru(String cid) {
        SystemMessage sm =  new SystemMessage(_guruDomain +":"+_guruChannel,"action", null, _portal.getChannel());

        sm.getPayload().startOmap("GC");
        HashMap<String,String> query = new HashMap<String,String>();
        query.put("ri.sys.Cid",cid);
        sm.getPayload().put("query");
        sm.getPayload().put(query);
        sm.getPayload().put("copyTo","update");
        sm.getPayload().end();
        _portal.sendSyncSmToCell(sm,null);
    }
    /**
     * Answer from the Target Domain prompt. "broker", in any case, selects the portal's own
     * domain. The new domain applies to later requests only; nothing is redrawn here.
     */
    public void handleSelector_targetDomain(SystemMessage sm, SmOmap omap) {
        String selection = (String)omap.get("selection");
        if (selection.equalsIgnoreCase("broker")) {
            _guruDomain = _portal.getDomain();
        } else {
            _guruDomain = selection;
        }
    }
    /**
     * Menu selections decode to an integer tag; in the menu strings, 4040 is Show, 4041 Edit, 4043
     * Save and 4044 SaveAs. The blocks are separate ifs, so a tag runs only its own block.
     */
    public void handleWidget_objectMenu(SystemMessage sm, SmOmap omap) {
        String mode = (String)omap.get("queryMode");
        int tag = (new PelvonoListString((String)omap.get("selection"))).getTag();
         // Show leaves edit mode and marks the body as fetched, so refreshObjectFromSelected
         // requests the body rather than showing the empty placeholder.
         if (tag==4040) {
            mode = "show";
            _editAttrs = null;
            _selectedObjectBodyFetched = true;
            SystemMessage reply = sm.replyFrom(_portal._channel,"action",null);
            reply.addRiriString("^top+attribute=queryMode="+mode+"+label="+getLabel(mode));
            reply.addRiriString("^textObject+readonly=true");
            reply.addRiriString("^metadata+selectMode=rows");
            reply.addRiriString("^metadataMenu+value=~%4039 Columns~%4040 Filters~%4041 Remove Filter");
            _portal.sendSmToCell(reply);
            refreshObjectFromSelected(sm);
         }
         if (tag==4041) { // edit
            // Edit proceeds only for txt, cff or csv objects; any other format, or none, ignores
            // the event. Edit mode needs a selected object.
            String format = _selectedObject._attributes.get("ri.sys.ObjFormat");
            if (format==null) return;
            if (!format.equals("txt") && !format.equals("cff") && !format.equals("csv")) {
                return;
            }
            mode = "edit";
            _editAttrs = _selectedObject._attributes;
            SystemMessage reply = sm.replyFrom(_portal._channel,"action",null);
            reply.addRiriString("^top+attribute=queryMode="+mode+"+label="+getLabel(mode));
            reply.addRiriString("^textObject+readonly=false");
            reply.addRiriString("^metadata+selectMode=row");
            reply.addRiriString("^metadataMenu+value=~%4038 Add Attr~%4037 Delete Attr~%4036 Edit Attr");
            reply.addRiriString("^objectMenu+value=~%4040 Discard~%4043 Save~%4044 SaveAs~%1000 Undo~%1001 Cut~%4040 Discard~%1002 Copy~%1003 Paste~%1004 Delete~%1005 Select All~%1006 Word Wrqp~%1007 Find/Replace~%1008 Find Again~%1002 Copy~%1003 Paste~%1004 Delete~%1005 Select All");
            _portal.sendSmToCell(reply);
         }
         // Save sends an OS request holding the edited attributes and the text pane's contents as
         // bytes. On success, the reply's first omap becomes _selectQuery, so the next getObject
         // selects the saved object.
         if (tag==4043) { // save
            SystemMessage save = new SystemMessage(_guruDomain +":"+_guruChannel,"action", null, _portal.getChannel());
            save.getPayload().startOmap("OS");
            save.getPayload().put("attributes");
            save.add(_editAttrs);
            save.getPayload().end();
            byte[] contents = GuruUtilities.asBytes((String)omap.get("content"));
            if (_editAttrs.containsKey("ri.sys.ObjFormat") && _editAttrs.get("ri.sys.ObjFormat").equals("cff")) {
			    // A cff body is passed through toCffBytes before being added to the payload. A
			    // close failure is ignored.
			    CffWriter cffWriter = new CffWriter(new ByteArrayOutputStream());
			    save._payload.put(cffWriter.toCffBytes(contents));
				try {
				    cffWriter.close();
				} catch (IOException e) {
				}
            } else {
                save.getPayload().put(contents);
            }
            SystemMessage reply = _portal.sendSyncSmToCell(save,null);
            if (!reply.isError()) {
            _selectQuery = new HashMap<String,Object>();
            reply.nextOmap().forEach((k, v) -> _selectQuery.put(k,v));
            }

        }
        // Save As removes both RevisionOf keys and records the current Cid under ri.sys.Forked.
        // These changes are made to _editAttrs itself, which is the selected object's map. The
        // rest follows Save.
        if (tag==4044) { // Save As - fork
            _editAttrs.remove("ri.sys.RevisionOf"); // ignore parent revison
            _editAttrs.remove("RevisionOf"); // ignore parent revison
            _editAttrs.put("ri.sys.Forked",_editAttrs.get("ri.sys.Cid")); // mark this one
            SystemMessage save = new SystemMessage(_guruDomain +":"+_guruChannel,"action", null, _portal.getChannel());
            save.getPayload().startOmap("OS");
            save.getPayload().put("attributes");
            save.add(_editAttrs);
            save.getPayload().end();
            byte[] contents = GuruUtilities.asBytes((String)omap.get("content"));
            if (_editAttrs.containsKey("ri.sys.ObjFormat") && _editAttrs.get("ri.sys.ObjFormat").equals("cff")) {
			    CffWriter cffWriter = new CffWriter(new ByteArrayOutputStream());
			    save._payload.put(cffWriter.toCffBytes(contents));
            } else {
                save.getPayload().put(contents);
            }
            SystemMessage reply = _portal.sendSyncSmToCell(save,null);
            if (!reply.isError()) {
            _selectQuery = new HashMap<String,Object>();
            reply.nextOmap().forEach((k, v) -> _selectQuery.put(k,v));

            }
        }

    }
    public void handleWidget_sqliteObjectMenu(SystemMessage sm, SmOmap omap) {
        String mode = (String)omap.get("queryMode");
        int tag = (new PelvonoListString((String)omap.get("selection"))).getTag();
        // Tag 4000, Reset Filter, empties the entity columns and entity filter. It then redraws
        // the object, which for a ritdb body rebuilds the default unfiltered query.
        if (tag==4000) { // reset Filter
            _entityKeys.clear(); _entityKeySelects.clear(); _entityQuery.clear();
            refreshObjectFromSelected(sm);
        }

    }

    public void handleWidget_rlindaMenu(SystemMessage sm, SmOmap omap) {
         // In the rlinda menu string, 4002 is Clear, 4001 Apply, 4100 Entities, 4102 Last SQL and
         // 4101 Last Rlinda.
         int tag = (new PelvonoListString((String)omap.get("selection"))).getTag();
        // Clear drops the applied SQL so that later body queries are built by getSqliteContents
        // again, and empties the rlinda pane.
        if (tag==4002) { // Entity Clear
            _entitySql = null;
            SystemMessage update = sm.replyFrom(_portal._channel,"action",null);
            update.addRiriString("^rlinda+clear=true");
            _portal.sendSmToCell(update);
        }
        // Apply stores the pane text as raw SQL and reruns the body query only for ritdb or sqlite
        // objects. For other formats the SQL is kept but nothing is sent. A selected object is
        // required.
        if (tag==4001) { // Entity Apply
            _entitySql = (String)omap.get("content");

            String format = _selectedObject._attributes.get("ri.sys.ObjFormat");
            if (format!=null &&  (format.equalsIgnoreCase("ritdb") || format.equalsIgnoreCase("sqlite")) ) {
                SystemMessage update = sm.replyFrom(_portal._channel,"action",null);
                SmCborBuffer buffer = update.getPayload();
                getSqliteContents(buffer,50000, format);
                _portal.sendSmToCell(update);
            }

        }
        // Stores a ready-made SQL query listing distinct ENTITY_TYPE values as _entitySql and
        // shows it in the pane. The next body refresh runs it, and Apply can rerun it after
        // editing.
        if (tag==4100) { // Entity Menu - entities
            _entitySql = "SELECT distinct value from ritdb1 \n where name='ENTITY_TYPE' \n order by value";
            SystemMessage update = sm.replyFrom(_portal._channel,"action",null);
            update.addRiriString("^rlinda+contents="+_entitySql);
            _portal.sendSmToCell(update);
        }
        // The RlindaSet is joined into the string, so the pane shows "null" when none has been
        // used yet.
        if (tag==4101) { // Entity Menu - Last Rlinda
            SystemMessage update = sm.replyFrom(_portal._channel,"action",null);
            update.addRiriString("^rlinda+contents="+_lastEntityRlinda);
            _portal.sendSmToCell(update);
        }
        if (tag==4102) { // Entity Menu - Last Rlinda SQL
            SystemMessage update = sm.replyFrom(_portal._channel,"action",null);
            update.addRiriString("^rlinda+contents="+_lastEntitySql);
            _portal.sendSmToCell(update);
        }

    }
    public void handleWidget_guruMenu(SystemMessage sm, SmOmap omap) {
         String mode = (String)omap.get("queryMode");

         // Every guruMenu entry first clears the deletes and trash flags, so at most one of them
         // is set by the chosen entry.
         _showDeletes = false; _showTrash = false;
         SystemMessage update = sm.replyFrom(_portal._channel,"action",null);

         int tag = (new PelvonoListString((String)omap.get("selection"))).getTag();

         if (tag==4053) { // local
             _scope = "local";
         }
         if (tag==4054) { // update
             _scope = "update";
         }
         if (tag==4055) {  // all
                   _scope = "all";
         }
         if (tag==4056) {  // update only
                    _scope = "updateOnly";
         }
         if (tag==4057) { // local deletes
              _scope = "local";
              _showDeletes = true;

         }
         if (tag==4058) { // update deletes
              _scope = "update";
              _showDeletes = true;

         }
         if (tag==4059) { // show trash
              _scope = "local";
              _showTrash = true;

         }
         // Alias and Channel both open the same prompt, prefilled with the current domain or,
         // failing that, the portal's. The answer arrives in handleSelector_targetDomain, and the
         // query grid is left as it is.
         if (tag==4050 || tag==4052) { // show domain dialog

            SystemMessage prompt = sm.replyFrom(null, "action", null);
            String target;
            if (_guruDomain==null) {
                target = _portal.getDomain();
            } else {
                target = _guruDomain;
            }
            prompt.addRiriString("^dialog+type=prompt+selector=targetDomain+label=Enter Target Domain+selection="+target);
            _portal.sendSmToCell(prompt);
            return;
         }
         // For the scope entries, the label is rebuilt and the query grid redrawn in the view's
         // current mode with the new scope and state.
         update.addRiriString("^top+label="+getLabel(mode));
         refreshValuesViewFromSelected(mode, update.getPayload());
         _portal.sendSmToCell(update);


    }
    public void handleWidget_metadataMenu(SystemMessage sm, SmOmap omap) {
        String mode = (String)omap.get("queryMode");

        // In the metadataMenu string, 4036 is Edit Attr, 4037 Delete Attr, 4038 Add Attr, 4039
        // Columns, 4040 Filters and 4041 Remove Filter.
        int tag = (new PelvonoListString((String)omap.get("selection"))).getTag();
        // In show mode this only prints a message. Otherwise, selectionmetadata has a leading
        // element followed by the row's cells, so index 1 is the attribute name and index 2 its
        // value. The name becomes the cookie that handleSelector_editAttr reads.
        if (tag==4036)  { // editAttr
            if (mode.equals("show")) { // edit value
              System.out.println("edit value prompt");
            } else { // edit metadata
                ArrayList<String> sel  = ((SmArray)omap.get("selectionmetadata")).toList();
                SystemMessage prompt = sm.replyFrom(_portal._channel,"action",null);
                prompt.addRiriString("^dialog+type=prompt+selector=editAttr+label=Enter new value for "+sel.get(1)+"+cookie="+ (sel.get(1))+"+selection="+(sel.get(2)) );
                _portal.sendSmToCell(prompt);
            }
        }
        if (tag==4037)  { // delete Attr
           // Removes the selected row's attribute from _editAttrs, which in edit mode is the
           // selected object's own map, and then redisplays it.
           ArrayList<String> sel  = ((SmArray)omap.get("selectionmetadata")).toList();
           _editAttrs.remove(sel.get(1));
           refreshMetaViewFromEdit(sm);
        }
        if (tag==4038)  { // add Attr
            SystemMessage prompt = sm.replyFrom(_portal._channel,"action",null);
            // The key=value answer is handled by handleSelector_addAttr.
            prompt.addRiriString("^dialog+type=prompt+selector=addAttr+label=Enter new key=value+cookie=none");
            _portal.sendSmToCell(prompt);
        }
        // Columns turns on column-select mode and preselects rows in the metadata grid whose names
        // are already columns. The select array is "0" followed by the names; if there are none,
        // it clears the selection. The query grid is then redrawn in show mode.
        if (tag==4039) { // metadata select Columns
            mode = "show";
            _attrColumnSelectEnable = true;
            SystemMessage prompt = sm.replyFrom(_portal._channel,"action",null);
            prompt.addRiriString("^top+attribute=queryMode="+mode);

            if (_attrMode.equals("metadata")) {
                prompt.getPayload().startOmap("metadata");
                if (!_keys.isEmpty()) {
                        prompt.getPayload().put("select");
                        prompt.getPayload().startArray();
                        prompt.getPayload().put("0");
                        for (int i=0; i<_keys.size(); i++) {
                            prompt.getPayload().put(_keys.get(i));
                        }
                        prompt.getPayload().end();

                 } else {
                        prompt.getPayload().put("clearSelection","true");
                        prompt.getPayload().put("columnresize","fit");
                 }
                 prompt.getPayload().end();
            } else { // entitymode select cols
                prompt.getPayload().startOmap("metadata");
                if (!_entityKeySelects.isEmpty()) {
                        prompt.getPayload().put("select");
                        prompt.getPayload().startArray();
                        prompt.getPayload().put("0");
                        for (int i=0; i<_entityKeySelects.size(); i++) {
                            prompt.getPayload().put(_entityKeySelects.get(i));
                        }
                        prompt.getPayload().end();
                 } else {
                        prompt.getPayload().put("clearSelection","true");
                        prompt.getPayload().put("columnresize","fit");
                 }
                 prompt.getPayload().end();
            }

            refreshValuesViewFromSelected ("show",prompt.getPayload());
            _portal.sendSmToCell(prompt);
        }

        // Filters empties the filter key so that the next metadata row chosen sets it. Rows for
        // attributes already filtered on are preselected, and the grid switches to filter values.
        if (tag==4040) { // metadata select Filter
            _filterKey.clear();
            SystemMessage prompt = sm.replyFrom(_portal._channel,"action",null);
            prompt.addRiriString("^top+attribute=queryMode=filter");
            if (_attrMode.equals("metadata")) {
                prompt.getPayload().startOmap("metadata");
                if (!_query.isEmpty()) {
                        prompt.getPayload().put("select");
                        prompt.getPayload().startArray();
                        prompt.getPayload().put("0");
                        _query.forEach((k, v) -> prompt.getPayload().put(k));
                        prompt.getPayload().end();
                } else {
                        prompt.getPayload().put("clearSelection","true");
                }
                prompt.getPayload().end();

            } else { // entity mode attr filters
                prompt.getPayload().startOmap("metadata");
                if (!_entityQuery.isEmpty()) {
                        prompt.getPayload().put("select");
                        prompt.getPayload().startArray();
                        prompt.getPayload().put("0");
                        _entityQuery.forEach((k, v) -> prompt.getPayload().put(k));
                        prompt.getPayload().end();
                } else {
                        prompt.getPayload().put("clearSelection","true");
                }
                prompt.getPayload().end();
            }
            refreshValuesViewFromSelected ("filter",prompt.getPayload());
            _portal.sendSmToCell(prompt);
        }

        if (tag==4041) { // metadata remove Filter
            // Remove Filter works only in filter mode. It drops the filter on the selected
            // metadata row's name from _query or _entityQuery, depending on the attribute mode,
            // and redraws the filter values.
            if (!mode.equals("filter")) return;
            ArrayList<String> sel  = ((SmArray)omap.get("selectionmetadata")).toList();
            SystemMessage cmd = sm.replyFrom(_portal._channel,"action",null);
            if (_attrMode.equals("metadata")) {
                _query.remove(sel.get(1));
            } else { // entity mode remove attr filters
                 _entityQuery.remove(sel.get(1));
            }
            refreshValuesViewFromSelected(mode, cmd.getPayload());
            _portal.sendSmToCell(cmd);
        }
    }

    /**
     * Handles a row selection in the metadata grid. It is ignored in edit mode, when nothing is
     * selected, or when selectionmetadata is absent.
     */
    public void handleWidget_metadata(SystemMessage sm, SmOmap omap) {
        String mode = (String)omap.get("queryMode");
        if (mode.equals("edit")) return;

        ArrayList<String> cols  = ((SmArray)omap.get("selection")).toList();
        if (cols.isEmpty()) return;
        if (!omap.containsKey("selectionmetadata")) return; // happens when deleting

        ArrayList<String> sel  = ((SmArray)omap.get("selectionmetadata")).toList();

        SystemMessage update = sm.replyFrom(_portal._channel,"action",null);
        SmCborBuffer buffer = update.getPayload();

        // In filter mode, the chosen row's name becomes the single filter column, taken from cols
        // index 1 after its leading element.
        if (mode.equals("filter")) {
            if (_attrMode.equals("metadata")) {
                _filterKey.clear();
                _filterKey.add(cols.get(1));
            } else { // entity mode metadata
                _entityFilterKey.clear();
                _entityFilterKey.add(cols.get(1));
            }
        } else { // show

            // After Columns, the selected rows define the display columns. Every second element
            // from index 1 is a name, because rows are name/value pairs. For example, sel [x,
            // ri.sys.Title, T, ri.sys.Owner, O] gives _keys [ri.sys.Cid, ri.sys.Title,
            // ri.sys.Owner]. Cid is filtered out in the loop and re-added at the front, so it
            // appears exactly once.
            if (_attrColumnSelectEnable) {

                    if (_attrMode.equals("metadata")) {
                        mode = "show";
                        _keys.clear();
                        for (int i=1; i<sel.size(); i += 2) {
                            if (!sel.get(i).equals("ri.sys.Cid")) _keys.add(sel.get(i));
                        }
                        if (!_keys.contains("ri.sys.Cid")) _keys.add(0,"ri.sys.Cid");

                        refreshValuesViewFromSelected (mode,buffer);

                    } else { //entity mode metadata
                        // In entity mode, the chosen names become entity columns, with eId added
                        // in front of the titles only, and the body is queried again with them.
                        _entityKeys.clear();
                        _entityKeySelects.clear();
                        for (int i=1; i<sel.size(); i += 2) {
                            _entityKeys.add(sel.get(i)); // attrName key=value
                            _entityKeySelects.add(sel.get(i));
                        }
                        _entityKeySelects.add(0,"eId");
                        getSqliteContents(buffer,50000,_selectedObject._attributes.get("ri.sys.ObjFormat"));

                    }
                    _portal.sendSmToCell(update);
                    return;
            }  else { // a column in view selected

                    // Without column select, picking a row in show mode switches the grid to
                    // filter mode on that attribute.
                    if (_attrMode.equals("metadata")) {
                        _filterKey.clear();
                        _filterKey.add(cols.get(1));
                    } else { // entity mode metadata
                        _entityFilterKey.clear();
                        _entityFilterKey.add(cols.get(1));
                    }
                    mode = "filter";
            }
        }
        refreshValuesViewFromSelected(mode, buffer);
        _portal.sendSmToCell(update);
    }
    public void handleWidget_query(SystemMessage sm, SmOmap omap) {
        // Any query-grid click ends column-select mode. In show mode it selects one object; in
        // filter mode nothing happens here, and values are added through the Add Filters entry.
        _attrColumnSelectEnable = false;
        String mode = (String)omap.get("queryMode");
        if (mode.equals("edit")) return;

        if (!mode.equals("filter")) {

            // With no filter, nothing is fetched. Otherwise _selectQuery starts as a copy of the
            // filter and is extended with the clicked row's key values.
            if (_query.isEmpty()) return;
            _selectQuery = new HashMap<String,Object>();
            _query.forEach((k, v) -> _selectQuery.put(k,v));

            SmArray row  = ((SmArray)omap.get("selection"));
            if (row.isEmpty()) return;
            // Skips the leading element, then pairs each _keys name with the next cell in order.
            // The cells must therefore arrive in the same order as the column titles.
            row.positionAtStart();
            row.getNext();
            _keys.forEach(s -> _selectQuery.put(s,row.getNext()));

            // Only attributes are fetched. Marking the body unfetched makes the text pane show the
            // placeholder until Show.
            getObject("attr");
            refreshMetaViewFromSelected(sm);
            _selectedObjectBodyFetched = false;
            refreshObjectFromSelected(sm);
        }
     }
     /**
      * The selection is a column number followed by the row's cells, and the first cell is the
      * default entity id. For a non-zero column, the clicked cell is used instead if it parses as
      * a non-zero long. For example, ["2","17","x","42"] has column 2, so cell "42" is used and
      * entity 42 is shown.
      */
     public void handleWidget_sqliteObject(SystemMessage sm, SmOmap omap) {
        String mode = (String)omap.get("queryMode");
        if (omap.containsKey("selection")) {
            SmArray select = ((SmArray)omap.get("selection"));
             ArrayList<String> selList = select.toList();
             int colNum = Integer.parseInt(selList.get(0));
             String entityId = selList.get(1);
             if (colNum!=0) {
                 try {
                    long test = Long.parseLong(selList.get(colNum+1));
                    if (test!=0) {
                        entityId = selList.get(colNum+1);
                    }
                 } catch (NumberFormatException e) {}
             }
             refreshMetaViewFromEntity(sm,entityId);
        }
    }
    private void handleWidget_queryMenu(SystemMessage sm, SmOmap omap) {
        // In the queryMenu string, 4007 is Refresh, 4000 Reset Filter, 4001 Add Filters, 4002 Show
        // Object, 4006 Show History, 4004 Delete, 4005 Remove and 4008 Push. selectionquery is the
        // selected rows flattened after a leading element, and sel stays null if it is absent.
        int tag = (new PelvonoListString((String)omap.get("selection"))).getTag();
        String mode = (String)omap.get("queryMode");
        String[] sel = null;
        if (omap.containsKey("selectionquery")) {
            SmArray select = ((SmArray)omap.get("selectionquery"));
            ArrayList<String> selList = select.toList();
            sel = selList.toArray(new String[0]);
        }
        SystemMessage update = sm.replyFrom(_portal._channel,"action",null);
        SmCborBuffer buffer = update.getPayload();

        // Reset replaces both filter maps, returns to metadata attribute mode and filter view, and
        // empties every key list. Because _selectQuery becomes null, getObject falls back to the
        // Obsoleted query, and the metadata grid shows whatever object it returns.
        if (tag==4000) { // Reset
            _query = new HashMap<String,Object>();
            _entityQuery = new HashMap<String,Object>();
            _attrMode = "metadata";
            mode = "filter";
            _modified = false;
            _selectedObject= null;
            _selectQuery=null;
            _keys.clear();
            _filterKey.clear();
            _rowCount=0;
            _entityKeys.clear();
            _entityKeySelects.clear();
            _entityFilterKey.clear();
            _showHistoryRid = null;
            buffer.addRiriString("^query+clear=true");
            buffer.addRiriString("^top+label=Select Filter"+"+attribute=queryMode="+mode);
            buffer.addRiriString("^viewers+select=textObject"); // default
            buffer.addRiriString("^textObject+readonly=true+clear=true");
            buffer.addRiriString("^metadata+selectMode=rows");
            buffer.addRiriString("^metadataMenu+value=~%4039 Columns~%4040 Filters~%4041 Remove Filter");
            getObject("attr");
            refreshMetaViewFromSelected(sm);
            _portal.sendSmToCell(update);
            return;
        }

        // In filter mode, the selected values become the filter on the current filter column: one
        // value as a String, several as a String array of sel[1..]. For example, sel
        // ["0","txt","csv"] stores two values. When no columns are chosen yet, Cid and Title
        // become the defaults, and the list is then shown.
        if (tag==4001) { // AddFilters// is Filter
            if (mode.equals("filter")) {
                if (_attrMode.equals("metadata")) {
                    if (sel.length>2) {
                        _query.put(_filterKey.get(0),Arrays.copyOfRange(sel, 1, sel.length));
                    } else {
                        _query.put(_filterKey.get(0),sel[1]);
                    }
                    if (_keys.size()==0) {
                        _keys.add("ri.sys.Cid") ;
                        _keys.add("ri.sys.Title");
                    }
                } else { // entity mode att filters
                    if (sel.length>2) {
                        _entityQuery.put(_entityFilterKey.get(0),Arrays.copyOfRange(sel, 1, sel.length));
                    } else {
                        _entityQuery.put(_entityFilterKey.get(0),sel[1]);
                    }

                }
                mode="show";
                getObject("attr");
                refreshMetaViewFromSelected(sm);
                refreshValuesViewFromSelected(mode,buffer);
                _portal.sendSmToCell(update);
                return;
            }
            // In show mode, each selected row has _keys.size() cells with Cid first, so a stride
            // from index 1 picks the Cids. For example, keys Cid and Title with sel
            // [x,c1,t1,c2,t2] give [c1,c2]. The list becomes the Cid filter, and the grid is
            // redrawn at the end.
            if (mode.equals("show")) { // Select rows
                ArrayList<String> cidList  = new ArrayList<String>();
                for (int i=1; i<sel.length; i += _keys.size()) {
                    cidList.add(sel[i]);
                }
                _query.put("ri.sys.Cid",cidList);
            }

        }
        // Show leaves history view and redraws the list. It then marks the body unfetched, so a
        // local object's body is shown directly while other objects show the placeholder.
        if (tag==4002) { // Show
            mode="show";
            if (_showHistoryRid!=null) {
                _showHistoryRid=null;
            }
            buffer.addRiriString("^textObject+readonly=true");
            buffer.addRiriString("^metadata+selectMode=rows");
            buffer.addRiriString("^metadataMenu+value=~%4039 Columns~%4040 Filters~%4041 Remove Filter");
            refreshValuesViewFromSelected(mode,buffer);
            _portal.sendSmToCell(update);
            _selectedObjectBodyFetched=false;
            refreshObjectFromSelected(sm);
            return;
        }
        // Without key columns the stride below would be zero, so these three entries do nothing
        // until columns exist.
        if ((tag==4004 || tag==4005 || tag==4008) && _keys.isEmpty()) return; // no key columns yet: the rows are filter values
        // Collects the selected Cids and opens a confirm dialog whose cookie is that list; the
        // answer goes to handleSelector_deleteObjects. The label counts cells divided by columns,
        // so 5 cells over 2 columns reads 2.
        if (tag==4004) { // Delete selection
            ArrayList<String> cidList  = new ArrayList<String>();
            for (int i=1; i<sel.length; i += _keys.size()) {
                cidList.add(sel[i]);
            }
            SystemMessage prompt = sm.replyFrom(_portal._channel,"action",null);
            buffer = prompt.getPayload();
            buffer.startOmap("dialog");
            buffer.put("type","confirm");
            buffer.put("selector","deleteObjects");
            buffer.put("label","Delete n "+(sel.length/_keys.size())+" objects?");
            buffer.put("cookie");
            buffer.put(cidList);
            buffer.end();
            _portal.sendSmToCell(prompt);
            return;
        }
        // Same as Delete selection, but the confirmation goes to handleSelector_removeObjects.
        if (tag==4005) { // Remove selection
            ArrayList<String> cidList  = new ArrayList<String>();
            for (int i=1; i<sel.length; i += _keys.size()) {
                cidList.add(sel[i]);
            }
            SystemMessage prompt = sm.replyFrom(_portal._channel,"action",null);
            buffer = prompt.getPayload();
            buffer.startOmap("dialog");
            buffer.put("type","confirm");
            buffer.put("selector","removeObjects");
            buffer.put("label","Remove n "+(sel.length/_keys.size())+" objects?");
            buffer.put("cookie");
            buffer.put(cidList);
            buffer.end();
            _portal.sendSmToCell(prompt);
            return;
        }
        // Show History takes the selected object's ri.sys.RevisionOf. getValues then lists every
        // object with that same RevisionOf in state history, and the list is redrawn at the end.
        if (tag==4006) { // show History
            if (_selectedObject==null) return;
            _showHistoryRid = _selectedObject._attributes.get("ri.sys.RevisionOf");
            mode = "show";
            _selectedObjectBodyFetched=false;
        }

        // Refresh leaves history view, redrawing at once if it was active. It then drops the
        // selection, so the text pane shows the placeholder and the metadata grid is cleared
        // before the final redraw.
        if (tag==4007) { // Reset view - refresh view content w/o reset filters
            mode = "show";
            if (_showHistoryRid!=null) {
                _showHistoryRid = null;
                refreshValuesViewFromSelected(mode,buffer);
                _portal.sendSmToCell(update);
            }
            _selectedObject=null;
            _selectedObjectBodyFetched=false;

            refreshObjectFromSelected(sm);
            refreshMetaViewFromSelected(sm);
        }

        // Collects the selected Cids like Delete selection, but the confirmation goes to
        // handleSelector_pushObjects.
        if (tag==4008) { // Push selection
            ArrayList<String> cidList  = new ArrayList<String>();
            for (int i=1; i<sel.length; i += _keys.size()) {
                cidList.add(sel[i]);
            }
            SystemMessage prompt = sm.replyFrom(_portal._channel,"action",null);
            buffer = prompt.getPayload();
            buffer.startOmap("dialog");
            buffer.put("type","confirm");
            buffer.put("selector","pushObjects");
            buffer.put("label","Push n "+(sel.length/_keys.size())+" objects?");
            buffer.put("cookie");
            buffer.put(cidList);
            buffer.end();
            _portal.sendSmToCell(prompt);
            return;
        }

        // Tags that did not return, such as Add Filters in show mode, Show History, Refresh and
        // unknown tags, end by redrawing the query grid in the resulting mode.
        refreshValuesViewFromSelected(mode,buffer);
        _portal.sendSmToCell(update);

    }

  /**
    * send receive messages from the portal
    * @param sm - the PelvonoMessage or PelvonoQuery
    */
    public void modelSendSmToCell(SystemMessage sm) {
        // n/a
    }

   /**
    * send the return to a query from the portal
    * @param sm - the PelvonoQuery
    */
    public void modelSendSmToCellSync(SystemMessage sm) {
        // n/a
    }

    /**
     * Stores the requester as the view channel that modelClose later notifies. It then sends the
     * whole layout as riri strings: the panes and menus whose %NNNN entries are the tags the
     * handlers decode.
     */
    private void sendSubscription(SystemMessage rcvSm) {
         _viewChannel = rcvSm.getSource();
         SystemMessage sm = rcvSm.replyFrom(_portal._channel,"action",null);

         String label = getLabel("show");
         if (_args.containsKey("title")) label = _args.get("title");

         // Both title and label come from startup arguments or getLabel; the model channel lets
         // the view send its events back here.
         sm.addRiriString("^toppane+label= "+label+"+identifier=top+type=viewModel+windowSize=100@60+model="+_portal._channel );

         sm.addRiriString("^menu+owner=top+identifier=guruMenu+title=Guru+value=~%4050 Alias...~%4053 Local~%4054 Update~%4056 Update Only~%4055 All~%4052 Channel~%4057 Local Deletes~%4058 Update Deletes~%4059 Local Trash");
         sm.addRiriString("^subpane+class=SplitPane+identifier=split+owner=top+frameRatio=0@100@100@0+resizeWeight=0+orientation=horiz+divider=30+oneTouchExpand=true");
         sm.addRiriString("^subpane+class=SplitPane+identifier=objsplit+owner=split+frameRatio=0@100@100@0+resizeWeight=0+orientation=vert+divider=70+oneTouchExpand=true");
         sm.addRiriString("^subpane+class=SplitPane+identifier=resultsplit+owner=split+frameRatio=0@100@100@0+resizeWeight=0+orientation=vert+divider=50+oneTouchExpand=true");
         sm.addRiriString("^subpane+class=GridPane+columnresize=next+owner=objsplit+frameRatio=0@100;100@0+identifier=metadata+hScroll=false+readOnly=true+selectMode=rows+columnTitles=~name~value+enableEvent=select");
         sm.addRiriString("^subpane+class=GridPane+columnresize=off+owner=resultsplit+frameRatio=0@100;100@0+identifier=query+hScroll=true+readOnly=true+selectMode=rows+enableEvent=select");
         sm.addRiriString("^menu+owner=query+identifier=queryMenu+title=Run+value=~%4007 Refresh~%4000 Reset Filter~%4001 Add Filters~%4002 Show Object~%4006 Show History~%4004 Delete Selection~%4005 Remove Selection~%4008 Push Selection");
         sm.addRiriString("^menu+owner=metadata+identifier=metadataMenu+title=Guru+value=~%4039 Columns~%4040 Filters~%4041 Remove Filter");
         sm.addRiriString("^subpane+class=TextPane+owner=objsplit+frameRatio=0@100;100@0+hScroll=true+identifier=rlinda+readonly=false");
         sm.addRiriString("^menu+owner=rlinda+identifier=rlindaMenu+title=rLinda+value=~%4002 Clear~%4001 Apply~%4100 Entities~%4102 Last SQL~%4101 Last Rlinda");
         sm.addRiriString("^subpane+identifier=viewers+class=CardPane+owner=resultsplit+frameRatio=0@100;100@0");
         sm.addRiriString("^subpane+identifier=textObject+class=TextPane+owner=viewers+frameRatio=0@100;100@0+hScroll=true+readonly=true");
         sm.addRiriString("^subpane+identifier=sqliteObject+class=GridPane+columnresize=off+owner=viewers+frameRatio=0@100;100@0+hScroll=true+enableSort=false+readOnly=true+selectMode=cells+enableEvent=select");
         sm.addRiriString("^menu+identifier=objectMenu+owner=textObject+title=Edit+value=~%4040 Show Obj");
         sm.addRiriString("^menu+identifier=sqliteObjectMenu+owner=sqliteObject+title=Edit+value=~%4000 Reset Filter");

         sm.addRiriString("^+command=createView");
         // getObject runs before _query exists. It reads only _selectQuery, which is still null,
         // so it asks for the last object with ri.sys.Obsoleted false.
         getObject("attr");
         // Both filter maps must exist before any handler runs, because the handlers read them
         // without null checks.
         _query = new HashMap<String,Object>();
         _entityQuery = new HashMap<String,Object>();
         SmCborBuffer buffer = sm.getPayload();
         buffer.startOmap("metadata");
         buffer.put("setContents");
         buffer.startArray();
             // The metadata grid is filled with name and value cells alternating, which is the
             // pair layout that the selection handlers step through by two.
             if (_selectedObject!=null) _selectedObject._attributes.forEach((k, v) -> {
                buffer.put(k);
                buffer.put(v.toString());
             });
         buffer.end();
         buffer.put("columnresize","last");

         buffer.end();
         // The view starts in filter mode, so the first query-grid content is the list of filter
         // values.
         sm.addRiriString("^top+attribute=queryMode=filter");

         _portal.sendSmToCell(sm);
    }

    private ArrayList<String> getValues( String mode) {
        // An entity-mode filter view lists values from inside the ritdb body rather than from the
        // guru.
        if (mode.equals("filter") &&  _attrMode.equals("entity")) {
            return getEntityFilterValues();
        }
        String state = "main";

        // State is main, trash or deletes, and a history view overrides all three below. Deletes
        // is tested last, so it wins over trash.
        if (_showTrash) state = "trash";
        if (_showDeletes) state = "deletes";

        SystemMessage query =  new SystemMessage(_guruDomain +":"+_guruChannel,"action", null, null);
        SmCborBuffer buf = query.getPayload();

        SmOmap tquery = new SmOmap();

        if (_showHistoryRid!=null) {
            state="history";
            tquery.add("ri.sys.RevisionOf",_showHistoryRid);
        } else {
            _query.forEach((k, v) -> tquery.add(k,v));
        }
        // Filter mode sends a KR request keyed by the filter column and receives one value per
        // cell. Show mode sends a KT request keyed by _keys and receives rows flattened in column
        // order.
        if (mode.equals("filter")) {

            buf.startOmap("KR");
            buf.put("scope");
            buf.put(_scope);
            buf.put("state",state);
            buf.put("query");
            buf.put(tquery);
            buf.put("keys");
            // The default column is written into _filterKey itself, so titles read afterwards show
            // ri.sys.ObjClass.
            if (_filterKey.isEmpty()) {
                _filterKey.add("ri.sys.ObjClass");
            }

            buf.put(_filterKey);
            buf.end();
        } else {
            buf.startOmap("KT");
            buf.put("scope");
            buf.put(_scope);
            buf.put("state",state);
            buf.put("query");
            buf.put(tquery);
            buf.put("keys");
            buf.put(_keys);
            buf.end();
        }

        SystemMessage objs = _portal.sendSyncSmToCell(query,null);

        // The reply payload is taken as a single array. In show mode the count is cells divided by
        // columns; for example, 12 cells over 3 keys gives 4 objects.
        ArrayList<String> tmpList = objs.getPayload().getArray().toList();
        if (mode.equals("filter")) {
            _objectCount = tmpList.size();
        } else {
            if (_keys.size()!=0)_objectCount = tmpList.size()/_keys.size();
        }
        return tmpList;
    }

    /**
     * Mode "attr" sends KA for attributes only, with a 30-second timeout. Any other mode sends OA
     * with peek set, and the reply holds attributes followed by the body bytes.
     */
    private void getObject(String mode) {
        String state = "main";

        if (_showTrash) state = "trash";
        if (_showDeletes) state = "deletes";

        SystemMessage query =  new SystemMessage(_guruDomain +":"+_guruChannel,"action", null, null);
        SmCborBuffer buf = query.getPayload();

        SmOmap tquery = new SmOmap();

        if (_showHistoryRid != null) state="history";

        // A _selectQuery picks a specific object. Without one, the query matches only on
        // ri.sys.Obsoleted, true in the deletes view and false otherwise. Sort last is sent with
        // either.
        if (_selectQuery!=null) {
            _selectQuery.forEach((k, v) -> tquery.add(k,v));
        } else {
            if (_showDeletes) {
                tquery.add("ri.sys.Obsoleted","true");
            } else {
               tquery.add("ri.sys.Obsoleted","false");
            }
        }
        if (mode.equals("attr")) {
            buf.startOmap("KA");
            buf.put("scope");
            buf.put(_scope);
            buf.put("state",state);
            buf.put("query");
            buf.put(tquery);
            buf.put("sort","last");

            buf.end();
            query.setTimeOutSecs(30);
        } else {
            buf.startOmap("OA");
            buf.put("scope");
            buf.put(_scope);
            buf.put("state",state);
            buf.put("peek","true");
            buf.put("query");
            buf.put(tquery);
            buf.put("sort","last");
            buf.end();

        }

        SystemMessage objs = _portal.sendSyncSmToCell(query,null);
        // An error reply clears the selection, which callers then treat as having no object.
        if (objs.isError()) {
            _selectedObject=null;
        } else {
            if (mode.equals("attr"))  {
               _selectedObject = new GuruObject(objs.nextOmap().toMap());
             } else {
               _selectedObject = new GuruObject(objs.nextOmap().toMap(), objs.nextBytes());
            }

        }
    }

    /**
     * Returns the live lists, not copies, so later edits to them change what a caller holds.
     */
    private ArrayList<String> getColTitles(String mode) {

        if (mode.equals("filter")) {
            if (_attrMode.equals("metadata")) {
                return _filterKey;
            } else {
                return _entityFilterKey;
            }
        }
        return _keys;

    }
    /**
     * Any metadata refresh switches back to metadata attribute mode. It fills the grid with the
     * object's name/value pairs, or clears it when there is none.
     */
    private void refreshMetaViewFromSelected(SystemMessage sm) {
        _attrMode = "metadata";
        if (_selectedObject!=null && !_selectedObject.isNull()) {
            SystemMessage update = sm.replyFrom(_portal._channel,"action",null);
            SmCborBuffer buffer = update.getPayload();

            buffer.startOmap("metadata");
            buffer.put("clearSelection","true");
            buffer.put("setContents");
            buffer.startArray();
            _selectedObject._attributes.forEach((k, v) -> {
                buffer.put(k);
                buffer.put(v.toString());
            });
            buffer.end();
            buffer.put("columnresize","sub");
            buffer.end();
            _portal.sendSmToCell(update);
        } else {
            SystemMessage update = sm.replyFrom(_portal._channel,"action",null);
            SmCborBuffer buffer = update.getPayload();

            buffer.startOmap("metadata");
            buffer.put("clear","true");
            buffer.put("clearSelection","true");
            buffer.end();
            _portal.sendSmToCell(update);
        }
    }
    private void refreshMetaViewFromEntity(SystemMessage sm, String entityId) {
        // A non-numeric id returns without changes. Because the SQL is built from the parsed long,
        // only digits reach the query.
        if (entityId !=null) {
            long eid;
            try {
                eid = Long.parseLong(entityId.trim());
            } catch (NumberFormatException e) {
                return;
            }
            _attrMode = "entity";

            // Sends an OQ request against the selected object's body and expects an omap whose
            // values array is the entity's name/value pairs, which fill the metadata grid.
            SystemMessage query =  new SystemMessage(_guruDomain +":"+_guruChannel,"action", null, null);
            SmCborBuffer buf = query.getPayload();
            buf.startOmap("OQ");
            buf.put("query");
            buf.startOmap(null);
            buf.put("ri.sys.Cid",_selectedObject._attributes.get("ri.sys.Cid"));
            buf.end();
            buf.put("sql");
            buf.put("SELECT name, value from ritdb1 where entityID = "+eid);
            buf.end();
            SystemMessage objs = _portal.sendSyncSmToCell(query,null);
            SmOmap rtn = objs.getPayload().getOmap();
            ArrayList<String> values = ((SmArray)rtn.get("values")).toList();
            SystemMessage update = sm.replyFrom(_portal._channel,"action",null);
            SmCborBuffer buffer = update.getPayload();
            buffer.startOmap("metadata");
            buffer.put("setContents");

            buffer.put(values);

            buffer.put("columnresize","fit");
            buffer.end();
            _portal.sendSmToCell(update);

        } else {
            // A null id clears the grid and restores metadata mode.
            _attrMode = "metadata";
            SystemMessage update = sm.replyFrom(_portal._channel,"action",null);
           SmCborBuffer buffer = update.getPayload();

            buffer.startOmap("metadata");
            buffer.put("clear","true");
            buffer.end();
            _portal.sendSmToCell(update);

        }
    }

    private void refreshMetaViewFromEdit(SystemMessage sm) {
        // Shows _editAttrs, so it needs edit mode or an attribute already added by the selectors.
        _attrMode = "metadata";
        SystemMessage update = sm.replyFrom(_portal._channel,"action",null);
        SmCborBuffer buffer = update.getPayload();

        buffer.startOmap("metadata");
        buffer.put("setContents");
        buffer.startArray();
             _editAttrs.forEach((k, v) -> {
                buffer.put(k);
                buffer.put(v.toString());
            });
        buffer.end();
        buffer.put("columnresize","fit");
        buffer.end();
        _portal.sendSmToCell(update);


    }

    private void refreshValuesViewFromSelected(String mode, SmCborBuffer buffer) {

        // In show mode, the selected object's row is reselected by its Cid in column 0. When there
        // are several keys, the grid is asked to remove column 0.
        if (mode.equals("show")) {

            buffer.startOmap("query");
            buffer.put("selectMode","rows");
            buffer.put("columnTitles");
            buffer.put(getColTitles(mode));

            buffer.put("setContents");
            buffer.put(getValues(mode));

            if (_keys.size()>1) buffer.put("removeColumn","0");

            buffer.put("columnresize","fit");
            if (_selectedObject !=null) {
                buffer.put("select");
                buffer.startArray();
                    buffer.put("0");
                    buffer.put(_selectedObject._attributes.get("ri.sys.Cid"));
                buffer.end();
            }
            buffer.end();
            buffer.addRiriString("^top+attribute=queryMode="+mode+"+label="+getLabel(mode));
        } else if (mode.equals("filter")) {
            // Values are fetched before titles because getValues may fill in the default filter
            // key that the titles show.
            ArrayList<String> values = getValues(mode); // sets the default filter key the titles show
            buffer.startOmap("query");
            buffer.put("selectMode","rows");
            buffer.put("columnTitles");
            buffer.put(getColTitles(mode));

            buffer.put("setContents");
            buffer.put(values);

            buffer.put("columnresize","sub");
            buffer.end();
            buffer.addRiriString("^top+label=Select Filter - count = "+_objectCount+"+attribute=queryMode="+mode);
        }
        // Every redraw also clears the text pane and brings the text card forward, even when mode
        // is neither show nor filter.
        buffer.addRiriString("^textObject+clear=true");

        buffer.addRiriString("^viewers+select=textObject"); // default

    }
     private void refreshObjectFromSelected(SystemMessage sm) {
          // There are three paths. A local object is shown without any fetch. A non-local object
          // whose body is unfetched gets a placeholder with events on. Otherwise the body is
          // fetched and shown.
          _rowCount = 0;
          if (_selectedObject!=null&& _selectedObject.isLocal()) {
            SystemMessage update = sm.replyFrom(_portal._channel,"action",null);
            SmCborBuffer buffer = update.getPayload();
            String format = _selectedObject._attributes.get("ri.sys.ObjFormat");
            if (format !=null &&  (format.equalsIgnoreCase("ritdb") || format.equalsIgnoreCase("sqlite")) ) {
                getSqliteContents(buffer,50000, format);
             } else {

                buffer.addRiriString("^viewers+select=textObject");
                buffer.addRiriString("^objectMenu+value=~%4041 Edit");
                buffer.startOmap("textObject");
                buffer.put("contents");
                buffer.put(GuruUtilities.asString(_selectedObject.toBytes()));
                buffer.end();
            }
            _portal.sendSmToCell(update);
            return; // no need to fetch!
          }

          if (!_selectedObjectBodyFetched) {
                SystemMessage update = sm.replyFrom(_portal._channel,"action",null);
                SmCborBuffer buffer = update.getPayload();
                buffer.addRiriString("^viewers+select=textObject");
                buffer.addRiriString("^objectMenu+value=~%4040 Show");
                buffer.addRiriString("^top+attribute=queryMode="+"show"+"+label="+getLabel("show"));
                buffer.startOmap("textObject");
                buffer.put("events","true");
                buffer.put("contents");
                buffer.put("");
                buffer.end();
				_portal.sendSmToCell(update);
				return;
		  }
          // The format is read before any refetch, so ritdb and sqlite objects are not downloaded.
          // Their contents come from SQL run against their Cid instead.
          String format = _selectedObject._attributes.get("ri.sys.ObjFormat");

          if (format == null || (!format.equalsIgnoreCase("ritdb") && !format.equalsIgnoreCase("sqlite"))) {
           // getObject replaces _selectedObject with one that carries the body, or nulls it on
           // error, which is why it is checked again below.
           getObject ("value");
          }
          if (_selectedObject != null && !_selectedObject.isNull()) {
            SystemMessage update = sm.replyFrom(_portal._channel,"action",null);
            SmCborBuffer buffer = update.getPayload();

            if (format!=null && (format.equalsIgnoreCase("ritdb") || format.equalsIgnoreCase("sqlite"))) {
                getSqliteContents(buffer,50000, format);
             } else {

                buffer.addRiriString("^viewers+select=textObject");

                buffer.addRiriString("^objectMenu+value=~%4041 Edit");
                buffer.startOmap("textObject");
                buffer.put("contents");
                buffer.put(GuruUtilities.asString(_selectedObject.toBytes()));
                buffer.end();
            }
            _portal.sendSmToCell(update);
          }

     }


  /**
    * start the model.
    */

    public void modelInit() {

        // Asks the whiteboard channel to create an Editor view subscriber, standalone if
        // requested. The subscribe that follows reaches sendSubscription. The domain default is
        // set before sending so that early requests have a target.
        SystemMessage sub = new SystemMessage(_wbChannel,"createSubscriber",null, _portal._channel);
        if (_args.containsKey("standalone")) {
             sub.addRiriString("^+view=Editor+standalone=true");
        } else {
             sub.addRiriString("^+view=Editor");
        }
        if (!_args.containsKey("targetDomain")) {
            _guruDomain = _portal.getDomain();
        }
        _portal.sendSmToCell(sub);
    }
    /**
     * Builds an OQ request for the selected object's Cid and picks its SQL in priority order:
     * applied _entitySql, then _entityRlinda, then a query built here. Results and errors are
     * written into the caller's buffer, which the caller sends.
     */
    public void getSqliteContents(SmCborBuffer buffer, int maxRecords, String format) {
        SystemMessage query =  new SystemMessage(_guruDomain +":"+_guruChannel,"action", null, null);
        SmCborBuffer buf = query.getPayload();

        buf.startOmap("OQ");
        // The row limit is added only when no entity filter is active.
        if (_entityQuery.isEmpty()) buf.put("limit","5000");
        buf.put("query");
        buf.startOmap(null);
        buf.put("ri.sys.Cid",_selectedObject._attributes.get("ri.sys.Cid"));
        buf.end();
        if (_entitySql==null && _entityRlinda==null) {
            if (format.equals("ritdb")) {
                buf.put("eventDate","true");
                if (!_entityQuery.isEmpty()) {
                    try {
                        if (!_entityKeySelects.isEmpty()) {
                            // With entity columns chosen, queryKeyTuples builds the query from the
                            // filter and the column titles.
                            _lastEntityRlinda = RlindaSet.queryKeyTuples(_entityQuery, _entityKeySelects, null, "ritdb1");
                             _lastEntitySql = _lastEntityRlinda.toSql();
                             buf.put("sql",_lastEntitySql);
                        } else {
                            // Without chosen columns, rules are hand-built. Each filter key adds a
                            // rule matching that name with either the literal value or ?in<key>,
                            // and a list value also adds a matching list function. For example,
                            // {T:["a","b"]} gives "?inT" and "function=~inT~list~a~b".
                            _lastEntityRlinda = new RlindaSet();
                             _lastEntityRlinda.addNonRiri("find=~set1~eid~iid~name~value~val2");
                            _lastEntityRlinda.addNonRiri("tuple=~ritdb1~ritdb1.entityID~ritdb1.indexID~ritdb1.name~ritdb1.value~ritdb1.value2");
                            _lastEntityRlinda.addNonRiri("rule=~set1~ritdb1~?eid~?iid~?name~?value~?val2");
                            _lastEntityRlinda.addNonRiri("function=~f1~sort~ASC~eid");
                            _entityQuery.forEach((k, v) -> {
                                try { _lastEntityRlinda.addNonRiri("rule=~set1~ritdb1~?eid~_~"+k+"~"+(v instanceof String[] ? "?in"+k : v)+"~_");
                                    if (v instanceof String[]) _lastEntityRlinda.addNonRiri("function=~in"+k+"~list~"+String.join("~", (String[])v));
                                } catch (Exception e1 ) {_portal.logError(e1);}
                            });
                             _lastEntitySql = _lastEntityRlinda.toSql();
                             buf.put("sql",_lastEntitySql);
                        }
                    } catch (Exception e) { _portal.logError(e); }
                } else  {
                    // With no entity filter, a fixed query over all ritdb1 rows is sent with
                    // computed seq and time columns, and the chosen entity columns are dropped.
                    _lastEntitySql =  "SELECT entityID,indexID, sequence % 1000000 as seq,  eventDate( sequence / 1000) as time, name, value, value2 FROM ritdb1";
                    buf.put("sql",_lastEntitySql);
                    _entityKeys.clear();
                    _entityKeySelects.clear();
                }
            } else { // see how many tables, get first table, and do select * from it!
                // For sqlite bodies, a first query lists the user tables, and all rows of the
                // first are then selected. With no user table, tables.get(0) throws.
                SystemMessage tquery =  new SystemMessage(_guruDomain +":"+_guruChannel,"action", null, null);
        SmCborBuffer tbuf = tquery.getPayload();
        tbuf.startOmap("OQ");
        tbuf.put("query");
        tbuf.startOmap(null);
        tbuf.put("ri.sys.Cid",_selectedObject._attributes.get("ri.sys.Cid"));
        tbuf.end();
        tbuf.put("sql");
        tbuf.put("SELECT name FROM sqlite_master WHERE type ='table' AND name NOT LIKE 'sqlite%'");
        tbuf.end();
         SystemMessage objs = _portal.sendSyncSmToCell(tquery,null);
            SmOmap rtn = objs.getPayload().getOmap();
            ArrayList<String> tables = ((SmArray)rtn.get("values")).toList();
            buf.put("sql");
            _lastEntitySql = "SELECT * FROM "+tables.get(0);
            buf.put(_lastEntitySql);
            }
        } else  {
          if (_entitySql!=null) {
              buf.put("sql",_entitySql);
              _lastEntityRlinda = null;
          } else  {
              // A parse or execution failure in the RlindaSet shows its message in the text pane
              // and sends no query.
              try {
                  _lastEntitySql = _entityRlinda.toSql();
              } catch (RlindaExecException | RlindaParseException e) {
                  e.printStackTrace();
                  buffer.addRiriString("^viewers+select=textObject");
                  buffer.startOmap("textObject");
                  buffer.put("contents");
                  buffer.put(e.getMessage());
                  buffer.end();
                  return;
              }
              buf.put("sql",_lastEntitySql);
              _lastEntityRlinda = _entityRlinda;

          }
        }
         buf.end();
        SystemMessage objs = _portal.sendSyncSmToCell(query,null);
        // An error reply shows its text in the text pane instead of the grid.
        if (objs.isError()) {
                buffer.addRiriString("^viewers+select=textObject");
                buffer.startOmap("textObject");
                buffer.put("contents");
                buffer.put(objs.getError());
                buffer.end();
            return;
        }
        SmOmap rtn = objs.getPayload().getOmap();



        ArrayList<String> values = ((SmArray)rtn.get("values")).toList();
        ArrayList<String> keys = ((SmArray)rtn.get("keys")).toList();

        // Rows equal values divided by columns; for example, 21 values over 7 keys gives 3 rows,
        // which the label shows.
        _rowCount = values.size()/keys.size();


        buffer.addRiriString("^viewers+select=sqliteObject");
        buffer.addRiriString("^top+label="+getLabel("show"));

        buffer.startOmap("sqliteObject");

        buffer.put("columnTitles");

        // For ritdb, the chosen entity titles replace the returned key names.
        if (format.equals("ritdb") && !_entityKeySelects.isEmpty()) {
            buffer.put(_entityKeySelects);
        } else {
            buffer.put(keys);
        }

        buffer.put("setContents");
        buffer.put(values);
        buffer.put("columnresize","fit");
        buffer.put("selectMode","cells");
        buffer.end();

    }
    private ArrayList<String> getEntityFilterValues() {

        ArrayList<String> values = new ArrayList<String>();
        // Only ritdb bodies yield entity filter values; any other format returns an empty list,
        // and a missing format throws.
        String format = _selectedObject._attributes.get("ri.sys.ObjFormat");
        if (!format.equals("ritdb") ) {
            return values;
        }

       try {
            // queryKeyRange lists the values of the current entity filter column under the filters
            // already set. Any failure, including an empty filter key list, is printed and the
            // list built so far is returned.
            String sql = RlindaSet.queryKeyRange(_entityQuery, _entityFilterKey.get(0), "ritdb1").toSql();
            SystemMessage query =  new SystemMessage(_guruDomain +":"+_guruChannel,"action", null, null);
            SmCborBuffer buf = query.getPayload();
            buf.startOmap("OQ");
            buf.put("query");
            buf.startOmap(null);
            buf.put("ri.sys.Cid",_selectedObject._attributes.get("ri.sys.Cid"));
            buf.end();

            buf.put("sql");
            buf.put(sql);
            buf.end();
            SystemMessage objs = _portal.sendSyncSmToCell(query,null);
            SmOmap rtn = objs.getPayload().getOmap();
            values = ((SmArray)rtn.get("values")).toList();

        } catch (Exception e) {
            System.out.println(e);
        }
        return values;
    }

  /**
    * the main entry point, when run from the command line
    */
    public static void main(String[] args){
        	// Parses command-line arguments, forces standalone mode and this model's class name,
        	// then starts a model portal and calls monitorInput on it.
        	HashMap<String,String> startupArgs = PelvonoAppPortal.parseArgs(args);
            startupArgs.put("standalone","true");
            startupArgs.put("model","pelvono.tools.EditGuruTextModel");
		    PelvonoModelPortal _client = new PelvonoModelPortal(null, startupArgs);
            _client.monitorInput();
    }

    /**
     * handles an "admin set" message.
     * @param sm - the current SystemMessage
     * @param setCmds - the set commands
     */
    public void modelHandleAdminSet (SystemMessage sm, HashMap<String,String> setCmds) {
        // n/a
    }

   /**
    * update the model from a previous model object
    * @param oldModel - the old model object
    */
   public void modelUpdate(ModelInterface oldModel) {
        // save data here if necessary
    }
  /**
     * get the model to save data and clean up before being discarded
     */

   public void modelClose() {
        // Closes the subscribed view by sending it a nodeAdmin close message, but only if a
        // subscription ever arrived.
        if(_viewChannel!=null){
                SystemMessage sm = new SystemMessage(_viewChannel,"nodeAdmin",null, _portal._channel);
                sm.setTopicExtension("close");
                sm.getPayload().startOmap("close");
                sm.getPayload().put("password","admin");
                sm.getPayload().end();
                _portal.sendSmToCell(sm);
        }
    }

    public void modelExtendPing(SmCborBuffer reply) {
        // n/a
    }


   /**
    * get the model version
    * @return String version
    */

  public String getVersion(){
	   return "210105";
  }

}
