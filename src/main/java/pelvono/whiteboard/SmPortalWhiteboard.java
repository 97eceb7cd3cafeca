package pelvono.whiteboard;

import java.util.HashMap;

import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/**
 * Portal connecting a whiteboard view to the Pelvono system message cell.
 */
public class SmPortalWhiteboard extends PelvonoAppPortal {

    public volatile Whiteboard whiteboard = null;	// set by the delivery thread, polled by createSubscriber
    private SystemMessage _startupMsg;
    private String _providerAddress = null;

	/**
	 * Opens its own connection on a fresh channel, then acts on the launch message. It is treated
	 * as createSubscriber when either the first payload omap name or the api says so, and as
	 * createView likewise. Any other launch message leaves the portal connected with no
	 * whiteboard.
	 */
	public SmPortalWhiteboard(SystemMessage launchMsg ,HashMap<String,String> args ) {
		_args = args;
        _startupMsg = launchMsg;

        // each portal gets its own channel
        _channel = shortUUID();

        initConnection(_args);
        _connection._nodeName = "WB";
        createConnection(null);

        String omapName = launchMsg.getPayload().peekNextOmapName();
        if( omapName.equals("createSubscriber") || launchMsg.getApi().equalsIgnoreCase("createSubscriber")) {
            createSubscriber(_startupMsg);
        } else if( omapName.equals("createView") || launchMsg.getApi().equalsIgnoreCase("createView")) {
            createView(_startupMsg);
        }

	}

	/**
	 * The whiteboard server: listens on the wbChannel argument (default "whiteboard"); passSmToApp
	 * makes a view portal for each createSubscriber or createView message it gets.
	 */
	public SmPortalWhiteboard(HashMap<String,String> args) {
		_args = args;
		_channel = args.getOrDefault("wbChannel", "whiteboard");
		initConnection(_args);
		_connection._nodeName = "WB";
		createConnection(null);
	}

	public static void main(String[] args) {
		new SmPortalWhiteboard(parseArgs(args)).monitorInput();
	}

    /** override to supply Model portal application ping info */
    public void extendPingResponse(SmCborBuffer reply) {
        reply.put("modelPortal", _providerAddress);
        reply.end();
    }

    /**
     * Sends a subscribe reply on this channel built from the first payload omap. The optional
     * second omap may override the api (replyApi) and the name of the omap that wraps the
     * attributes (replyEvent). It then polls 1000 times at 10 ms, about 10 s, for passSmToApp to
     * create the whiteboard, and closes and returns false if that never happens or the thread is
     * interrupted.
     */
    private boolean createSubscriber(SystemMessage sm) {
        logDebug("Whiteboard creating subscriber");

        SystemMessage subscribe = sm.replyFrom( _channel, "subscribe", null);

        // payload should have two omaps
        SmOmap subAttrs = sm.nextOmap();
        SmOmap createAttrs = sm.nextOmap();

        // optionally override the reply api and wrap the subscribe attributes in the reply event
        if( createAttrs != null ) {
            String api = (String)createAttrs.get("replyApi");
            String event = (String)createAttrs.get("replyEvent");
            if( api != null )
                subscribe.setApi(api);
            if( event != null ) {
                SmOmap newAttrs = new SmOmap(event);
                // Copies every subscribe attribute into an omap named after the reply event.
                subAttrs.forEach( (k,v ) -> newAttrs.add(k, v));
                subscribe.add(newAttrs);
            } else
                subscribe.add(subAttrs);
        } else
            subscribe.add(subAttrs);

        // A "logger" key turns off message logging on this connection, whatever its value.
        if (subAttrs.containsKey("logger"))
           _connection._logSm = false;
        // Recorded in the shared args so that close() later sends closeExit.
        if( subAttrs.containsKey("standalone") && ((String)subAttrs.get("standalone")).equalsIgnoreCase("true") )
            _args.put("standalone", "true");

        sendSmToCell(subscribe);

        // spin til we have results, or timeout and close
        for( int i = 0; i < 1000; i++) {
            if( whiteboard != null )
              return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();	// stop waiting, keep the interrupt
                break;
            }
        }
        System.out.println("no subscriber timeout or exit");
        close();
        return false;
    }

    private void createView(SystemMessage sm) {

        // kick off initial display of whiteboard from the launch message
        whiteboard = new Whiteboard(this);
        // Rewinds and reads past the first omap before the whiteboard reads the rest of the
        // message.
        sm.rewind();
        sm.nextOmap();
        whiteboard.receiveSystemMessage( sm);
    }

    /**
     * Handles system messages delivered by the cell: creates new subscriber/view portals,
     * applies "config" subscriptions and forwards the rest to the whiteboard.
     * Sync messages are acknowledged.
     * */
    public void passSmToApp(SystemMessage sm) {

        // Create messages start a separate portal, with its own channel and connection, sharing
        // these args.
        if (sm.getApi().equalsIgnoreCase("createsubscriber")) {
            new SmPortalWhiteboard(sm, _args);
        } else if (sm.getApi().equalsIgnoreCase("createview")) {
            new SmPortalWhiteboard(sm, _args);
        } else {
            // The first other message creates the whiteboard. Its source becomes the provider that
            // closeApp unsubscribes from and that ping replies report.
            if( whiteboard == null ) {
                _providerAddress = sm.getSource();
                whiteboard = new Whiteboard(this);
            }

            if (sm.getPayload().ifNextOmapName("config")) {
                 SmOmap config = sm.nextOmap();
                 SmArray subArray = config.getArray("subscribe");
                 if( subArray != null )
                     subArray.forEach( s -> subscribe(((String)s).replace("*","+")));
             }
            whiteboard.receiveSystemMessage(sm);
        }

        // Every sync message is acknowledged with OK, including create messages.
        if( sm.isSync()) {
            SystemMessage reply = sm.syncReplyFrom( _channel, "ack");
            reply.setAck("OK");
            sendSmToCell(reply);
        }
    }

    /** return connection id for subscriptions, so updates messages can be associated with app */
    public String getConnectionId() {
       return _channel;
    }

        /** shutdown and clean up resource of this portal */
    @Override
    public void close() {
        // The field is nulled before closeView, so a repeated call lands here. The server (no
        // startup message) closes as any portal; a view portal without a whiteboard (its
        // subscriber timed out, or it was closed already) releases its connection and executor.
        if( whiteboard == null ) {
            if( _startupMsg == null )
                super.close();
            else {
                _exec.shutdown();
                _connection.close();
            }
            return;
        }
        Whiteboard tmp = whiteboard;
        whiteboard = null;
        tmp.closeView(null);
        if( _args.containsKey("standalone") && _args.get("standalone").equalsIgnoreCase("true") ) {
            SystemMessage closeMsg = _startupMsg.replyFrom(null, "closeExit", null);
            sendSmToCell(closeMsg);
        }
        _exec.shutdown();
        _connection.close();
    }

    // run locally from gui, asks the provider to unsubscribe this portal
    public void closeApp() {
        // Goes to the provider recorded in passSmToApp and carries this portal's channel.
        SystemMessage rtn = new SystemMessage(_providerAddress, "unsubscribe", null, _channel);
        sendSmToCell(rtn);
    }

}
