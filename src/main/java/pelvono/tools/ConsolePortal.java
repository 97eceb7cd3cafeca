/*
 * Connects to the broker as a console node and asks the whiteboard for a console view. It then
 * routes system messages. Messages on other channels are appended to the view's log pane. Messages
 * on its own channel are dispatched by API name: subscribe builds the view and the topic
 * subscriptions, register stores an app in a sorted list and resends the app tree, and action runs
 * the selected app's stored command. The viewer channel set during subscription is the destination
 * for all later view output.
 */
package pelvono.tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.PelvonoListString;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/**
 * A Console based API for remote logging and application management.
 */
public class ConsolePortal extends PelvonoAppPortal
{
	/**
	 * Set from the source of the subscribe message. Until then it is null, yet it is still used as
	 * the destination for log, transcript, tree and ping output.
	 */
	String						_viewChannel ;
	/**
	 * Each entry is one registered app: its "choose" omap, which carries "path" and "actionTopic",
	 * followed by the omaps to send with its action. The list is kept sorted by path, and an
	 * entry's index plus one is its tag in the app tree.
	 */
	private ArrayList<SmOmap[]>	_registered	= new ArrayList<>() ;
	/**
	 * Non-null only when a "sync" argument was given. sendSubscription then sends the sync reply
	 * after the view is created.
	 */
	private SystemMessage		_syncReply ;
	private SimpleDateFormat	_dateFormat	= new SimpleDateFormat( "HH:mm:ss.SSS" ) ;
	private String				_wbChannel	= "whiteboard" ;
	
	/**
	 * The Constructor - opens the connection and requests a console view
	 * @param capArgs - startup arguments
	 */
	public ConsolePortal( SystemMessage sysmsg, HashMap<String,String> capArgs )
	{
		// Order matters here: initConnection must run before _connection is used, and the node
		// name must be set before createConnection.
		_args = capArgs ;
		_channel = capArgs.get( "channel" ) ;
		initConnection( capArgs ) ;
		_connection._nodeName = _channel ;
		createConnection( null ) ;
		_connection._logSm = false ;
		// Registration messages reach passSmToApp through this subscription.
		_connection.subscribe( "admin/register/#", 2 ) ;
		if ( capArgs.containsKey( "sync" ) )
			_syncReply = sysmsg ;
	    if ( capArgs.containsKey( "wbChannel" ) )
	    	_wbChannel = capArgs.get( "wbChannel" ) ;
		// Asks the whiteboard channel to create a subscriber for this node, with a Console view
		// and logging on.
		SystemMessage sub = new SystemMessage( _wbChannel, "createSubscriber", null, _channel ) ;
		sub.addRiriString("^+view=Console+logger=true");
		sendSmToCell( sub ) ;
	}

	@Override
	public void extendPingResponse( SmCborBuffer reply )
	{
		reply.put( "WB", _viewChannel ) ;
		reply.end() ;
	}

	
	@Override
	public void sendShutdownEvent()
	{
	    // The administrator is told to close and exit only when closeAdminOnClose is exactly
	    // "true".
	    if ( _args.containsKey( "closeAdminOnClose" ) && _args.get( "closeAdminOnClose" ).equals( "true" ) )
	    {
	    		SystemMessage sm = new SystemMessage( "administrator", "nodeAdmin", null, null ) ;
	    		sm.setTopicExtension( "closeExit" ) ;
	    		SmCborBuffer buffer = sm.getPayload() ;
	    		buffer.startOmap( "closeExit" ) ;
	    		buffer.put( "password", "admin" ) ;
	    		buffer.end() ;
	    		sendSmToCell( sm ) ;
	    }
	}
	
	/**
	 * Handle all SM's not handled by the System Message Hnadler
	 */
	@Override
	public void passSmToApp( SystemMessage sm )
	{
		// Traffic on other channels goes to the log pane. Payloads on the "log" channel are
		// appended as text, and any other message is logged as an "HH:mm:ss.SSS" timestamp
		// followed by its topic.
		if ( !sm.getChannel().equalsIgnoreCase( _channel ) )
		{
			if ( sm.getChannel().equalsIgnoreCase( "log" ) )
			{
				writeToLog( sm._payload ) ;
			}
			else
				writeToLog( _dateFormat.format( new Date() ) + " " + sm.getTopic() ) ;
		}
		else
		{
			// createSubscriber is sent on to the whiteboard channel, and the method returns so no
			// other branch handles it.
			if ( sm.getApi().equalsIgnoreCase( "createSubscriber" ) )
			{
				sm.setChannel( _wbChannel ) ;
				sendSmToCell( sm ) ;
				return ;
			}
			if ( sm.getApi().equalsIgnoreCase( "subscribe" ) )
				sendSubscription( sm ) ;
			// Both unsubscribe and closeExit close the portal.
			if ( sm.getApi().equalsIgnoreCase( "unsubscribe" ) )
			{
				close() ;
				return ;
			}
			if ( sm.getApi().equalsIgnoreCase( "closeExit" ) )
			{
				close() ;
				return ;
			}
			if ( sm.getApi().equalsIgnoreCase( "log" ) )
			{
				writeToTranscript( sm._payload ) ;
			}
			if ( sm.getApi().equalsIgnoreCase( "register" ) )
			{
				register( sm ) ;
			}
			if ( sm.getApi().equalsIgnoreCase( "dialog" ) )
			{
				// A dialog is passed on to the viewer as an action with the same payload, and its
				// reply goes to the dialog's original source.
				SystemMessage prompt = new SystemMessage( _viewChannel, "action", null, sm.getSource() ) ;
				prompt._payload = sm._payload ;
				sendSmToCell( prompt ) ;
			}
			if ( sm.getApi().equalsIgnoreCase( "action" ) )
			{
				SmOmap omap = sm.nextOmap() ;
				// A Run menu event always starts the selected app. A tree event starts it only on
				// a double click.
				if ( omap.getName().equalsIgnoreCase( "event" ) && ( (String)omap.get( "widget" ) ).equalsIgnoreCase( "appMenu" ) )
					buttonPressed( sm, omap ) ;
				if ( omap.getName().equalsIgnoreCase( "event" ) && ( (String)omap.get( "widget" ) ).equalsIgnoreCase( "apps" ) )
				{
					String mouse = (String)omap.get( "mouse" ) ;
					if ( mouse != null && mouse.equalsIgnoreCase( "doubleclick" ) )
						buttonPressed( sm, omap ) ;
				}
			}
		}
	}
	
	/*
	 * Build the console view for the subscribing viewer, then subscribe to the monitored topics
	 */
	private void sendSubscription( SystemMessage rcvSm )
	{
		// The first payload omap is read and dropped before the reply is built.
		rcvSm.nextOmap() ;
		_viewChannel = rcvSm.getSource() ;
		SystemMessage sm = rcvSm.replyFrom( _channel, "action", null ) ;
		// Label precedence: "title" replaces everything. Otherwise "appTitle" replaces the
		// default, and the broker ip, when known, is appended as " on <ip>".
		String label = "Console for " + _connection._brokerName ;
		if ( _args.containsKey( "appTitle" ) )
			label = _args.get( "appTitle" ) ;
		if ( _connection._ip != null )
			label += " on " + _connection._ip ;
		if ( _args.containsKey( "title" ) )
			label = _args.get( "title" ) ;
		sm.addRiriString( "^toppane+label= " + label + "+identifier=top+type=viewModel+windowSize=60@40+model=" + _channel ) ;
		sm.addRiriString( "^subpane+class=SplitPane+identifier=split+owner=top+frameRatio=0@100@100@0+resizeWeight=0+orientation=vert+divider=80" ) ;
		sm.addRiriString( "^subpane+class=SplitPane+identifier=topSplit+owner=split+frameRatio=0@100@100@20+resizeWeight=0+divider=30" ) ;
		sm.addRiriString( "^subpane+class=TreePane+owner=topSplit+frameRatio=0@30;100@0+identifier=apps" ) ;
		sm.addRiriString( "^menu+owner=apps+identifier=appMenu+title=Run+value=~%4000 Run App" ) ;
		sm.addRiriString( "^subpane+class=TextPane+owner=topSplit+frameRatio=0@30;100@0+hScroll=true+identifier=transcript+readonly=true" ) ;
		sm.addRiriString( "^menu+owner=transcript+identifier=transcriptMenu+title=Edit+value=~%1034 Clear Log~%4001 Send Msg" ) ;
		sm.addRiriString( "^subpane+class=TextPane+owner=split+frameRatio=0@20;100@0+hScroll=true+identifier=log+readonly=true" ) ;
		sm.addRiriString(  "^menu+owner=log+identifier=transcriptMenu+title=Edit+value=~%1034 Clear Log" ) ;
		sm.addRiriString( "^+command=createView" ) ;
		
		// The app tree is sent only when at least one app has registered.
		if ( _registered.size() > 0 )
			sm.add( appMap() ) ;
		
		sendSyncSmToCell( sm, _connection.nextSyncId() ) ;
		if ( _syncReply != null )
		{
			// The sync argument needs at least two "/" parts. Three parts give channel, API and
			// third field; with any other count, only the first two are used.
			String[] topic = _args.get( "sync" ).split( "/" ) ;
			SystemMessage reply ;
			if ( topic.length == 3 )
				reply = new SystemMessage( topic[0], topic[1], topic[2], null ) ;
			else
				reply = new SystemMessage( topic[0], topic[1], null, null ) ;
			sendSmToCell( reply ) ;
		}
		if ( _args.containsKey( "monitor" ) )
		{
			String v = _args.get( "monitor" ) ;
			String[] subArray ;
			if ( v.startsWith( "~" ) )
			 subArray = v.substring( 1 ).split( "~" ) ;
			else subArray = v.split( "," ) ;
			for( int i=0; i<subArray.length; i++ )
			{
				String[] sub = subArray[i].split( ":" ) ;
				_connection.subscribeBasic( sub[0].replace( "*", "+" ), 2 ) ;
			}
		}
		else
		_connection.subscribeBasic( "+/+/log/error/#", 2 ) ;
	}

	/**
	 * Builds an "apps" omap whose "contents" array holds tree rows. Each row is a path segment
	 * whose tag is the app index plus one on a leaf and 0 on a folder. A row is emitted only when
	 * the segment differs from the last one at that depth. For example, "Tools/A" and "Tools/B"
	 * give Tools(depth 0, tag 0), A(depth 1, tag 1) and B(depth 1, tag 2). depthArray holds six
	 * levels.
	 */
	private SmOmap appMap()
	{
		SmCborBuffer buffer = new SmCborBuffer() ;
		buffer.startOmap( "apps" ) ;
		buffer.put( "contents" ) ;
		buffer.startArray() ; 
		int tag = 0 ;
		String[] depthArray = new String[6] ;
		int depth = -1 ;
		for( int i=0; i<_registered.size(); i++ )
		{
			String[] path = ( (String)_registered.get( i )[0].get( "path" ) ).split( "/" ) ;
			for( int j=0; j<path.length; j++ )
			{
				if ( path.length == j + 1 )
					tag = i + 1 ;
				else tag = 0 ;
				if ( j > depth )
				{
					depth++ ;
					depthArray[depth] = path[j] ;
					buffer.put( (new PelvonoListString( path[j], tag, depth )).emitSelfAsString() ) ;
				}
				else if ( !path[j].equals( depthArray[j] ) )
				{
					depth = j ;
					depthArray[depth] = path[j] ;
					buffer.put( (new PelvonoListString( path[j], tag, depth )).emitSelfAsString() ) ;
				}
			}
		}
		// The two end calls close the array and then the omap. Rewinding lets getOmap read from
		// the start.
		buffer.end() ;
		buffer.end() ;
		buffer.rewind() ;
	    return buffer.getOmap() ;
	}

	/**
	 * Save the registered apps in the path field
	 * @param msg
	 */
	private synchronized void register( SystemMessage msg )
	{
		ArrayList<SmOmap> maps = null ;
		SmOmap tmp = null ;
		// Omaps are grouped into apps, and each "choose" omap starts a new group. The message must
		// begin with a "choose" omap, because maps is null until one is seen.
		while( ( tmp = msg.nextOmap() ) != null )
		{
			if ( tmp.getName().equals( "choose" ) )
			{
				if ( maps == null )
				{
					maps = new ArrayList<SmOmap>() ;
					maps.add( tmp ) ;
				}
				else
				{
					SmOmap[] mapArray = new SmOmap[maps.size()] ;
					maps.toArray( mapArray ) ;
					_registered.add( mapArray ) ;
					maps = new ArrayList<SmOmap>() ;
					maps.add( tmp ) ;
				}
			}
			else
				maps.add( tmp ) ;
		}
		if ( maps != null )
		{
			SmOmap[] mapArray = new SmOmap[maps.size()] ;
			maps.toArray( mapArray ) ;
			_registered.add( mapArray ) ;
		}
		// Sorting by path keeps shared prefixes adjacent for appMap. It also renumbers tags, which
		// is why the full tree is resent to the viewer after every registration. A duplicate path
		// adds a second entry.
		_registered.sort(( o1,  o2 )-> ( (String)o1[0].get( "path" ) ).compareTo( (String)o2[0].get( "path" ) ) ) ;
		SystemMessage sm = new SystemMessage( _viewChannel, "action", null, _channel ) ;
		sm.add( appMap() ) ;
		sendSmToCell( sm ) ;
	}
	
	/*
	 * Send the registered action of the selected app; the tree tag indexes the registered list
	 */
	private void buttonPressed( SystemMessage rcvsm, SmOmap omap )
	{
		PelvonoListString sel = new PelvonoListString( (String) omap.get( "selectionapps" ) ) ;
		// Folder rows carry tag 0, which becomes -1 here and is ignored.
		int index = sel.getTag() - 1 ;
		if ( index < 0 || index >= _registered.size() )
			return ;
		SmOmap[] sms = _registered.get( index ) ;
		String[] topic = ( (String)sms[0].get( "actionTopic" ) ).split( "/" ) ;
		SystemMessage sm ;
		// actionTopic "channel/api" sends straight to that channel. Otherwise it has the form
		// replyTo/domain/channel/api[/id]: an empty replyTo means this channel, and "view" means
		// the requesting viewer. An empty domain, or "broker", means the broker id, which gives
		// the destination "domain:channel". For example, "view//app/start" sends start to the
		// broker id plus ":app", with replies going to the viewer.
		if ( topic.length == 2 )
			sm = new SystemMessage( topic[0], topic[1], null, _channel ) ;
		else
		{
			String replyTo = _channel ;
			String id = null ;
			String domain = null ;
			if ( !topic[0].isEmpty() )
				replyTo = topic[0] ;
			if ( topic[0].equals( "view" ) )
				replyTo = rcvsm.getSource();
			if ( topic.length > 4 )
				id = topic[4] ;
			sm = new SystemMessage( topic[2], topic[3], id, replyTo ) ;
			
			if ( !topic[1].isEmpty() )
				domain = topic[1] ;
			if ( topic[1].isEmpty() || topic[1].equalsIgnoreCase( "broker" ) )
				domain = _connection._brokerId ;
			if ( domain != null )
				sm.setDestination( domain + ":" + topic[2] ) ;
		}
		// The omaps after "choose" become the action's payload.
		for( int i=1; i<sms.length; i++ )
			sm.add( sms[i] ) ;
		sendSmToCell( sm );
	}
	
	/**
	 * Write a message to the log terminal
	 * @param buffer
	 */
	private void writeToLog( SmCborBuffer buffer )
	{
		// When the buffer holds no object, the message is still sent with an empty payload. Log
		// writes use QoS 0.
		SystemMessage sm = new SystemMessage( _viewChannel, "action", "nolog", _channel ) ;
		Object tmp = buffer.getObject() ;
		if ( tmp != null )
		{
			sm._payload.startOmap( "log" ) ;
			sm._payload.put( "append", tmp.toString() ) ;
			sm._payload.end() ;
		}
		sm.setQos( 0 ) ;
		sm.send( _connection ) ;
	}

	/**
	 * Write a message to the log terminal
	 * @param msg
	 */
	private void writeToLog( String msg )
	{
		SystemMessage sm = new SystemMessage( _viewChannel, "action", "nolog", _channel ) ;
		if ( msg != null )
		{
			sm._payload.startOmap( "log" ) ;
			sm._payload.put( "append", msg ) ;
			sm._payload.end() ;
		}
		sm.setQos( 0 ) ;
		sm.send( _connection ) ;
	}
	
	/**
	 * Write a message to the transcript terminal
	 * @param buffer
	 */
	private void writeToTranscript( SmCborBuffer buffer )
	{
		SystemMessage sm = new SystemMessage( _viewChannel, "action", "nolog", _channel ) ;
		Object tmp = buffer.getObject() ;
		if ( tmp != null )
		{
			sm._payload.startOmap( "transcript" ) ;
			sm._payload.put( "append", tmp.toString() ) ;
			sm._payload.end() ;
		}
		sm.setQos( 0 ) ;
		// If the send fails, the transcript text is printed to standard output instead.
		if ( !sm.send( _connection ) )
			System.out.println( sm.nextOmap().toString() ) ;
	}

	/**
	 * The activation method for the application in standalone mode
	 * @param args
	 */
	public static void main( String[] args )
	{
		HashMap<String,String> startupArgs = parseArgs( args ) ;
		startupArgs.put( "standalone", "true" ) ;
		// With no system message, _syncReply stays null, so a "sync" argument sends no reply in
		// standalone mode.
		ConsolePortal _client = new ConsolePortal( null, startupArgs ) ;
		_client.monitorInput() ;
	}
}
