/*
 * Runs a console tool that lets a user type messages into a viewer window, send them to other
 * channels, and see all incoming traffic in a transcript. The constructor connects, then asks the
 * whiteboard channel to create a Console viewer. When that viewer subscribes, sendSubscription
 * stores its channel in _viewChannel and replies with a window layout and an examples tree built
 * by parseExamples. After that, passSmToApp routes Send-menu events to sendMessage, which turns
 * the edited text into a message. Example selections go to buttonPressed, which loads that example
 * into the message pane, and other traffic is written by writeToTranscript to the view stored in
 * _viewChannel.
 */
package pelvono.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import pelvono.cff.CffItemHeader;
import pelvono.cff.CffReader;
import pelvono.cff.CffWriter;
import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.PelvonoListString;
import pelvono.sm.SmArray;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;
import pelvono.util.GuruUtilities;

public class PelvonoMessageSenderTool extends PelvonoAppPortal {
	/**
	 * Channel of the subscribed viewer, set in sendSubscription and cleared on unsubscribe;
	 * transcript and example updates are addressed here.
	 */
	String _viewChannel;

	private String _guruChannel = "guru";

	/**
	 * Null until the constructor runs, which fills it from the targetDomain argument or else from
	 * the connection's own domain.
	 */
	private String _guruDomain = null;

	private String _wbChannel = "whiteboard";

	/**
	 * One entry per EXAMPLE item read from the examples file: index 0 holds the CffItemHeader and
	 * index 1 the item's text. An entry's tree tag is its index plus one.
	 */
	private ArrayList<Object[]> _examples = new ArrayList<Object[]>();

	/**
	 * createConnection must run before _guruDomain falls back to _connection._domain, because the
	 * domain is only known once the connection exists.
	 */
	public PelvonoMessageSenderTool(final SystemMessage sm, final HashMap<String, String> args) {
		_channel = "msgTool";
		initConnection(args);

		if (args.containsKey("targetChannel")) {
			_guruChannel = args.get("targetChannel");
		}

		if (args.containsKey("targetDomain")) {
			_guruDomain = args.get("targetDomain");
		}

		if (args.containsKey("wbChannel")) {
			_wbChannel = args.get("wbChannel");
		}

		_connection._nodeName = "msgTool";

		createConnection(null);

		if (!args.containsKey("targetDomain")) {
			_guruDomain = _connection._domain;
		}

		// Asks the whiteboard to create a Console viewer for this tool; that viewer later sends
		// the subscribe handled in passSmToApp.
		final SystemMessage sub = new SystemMessage(_wbChannel, "createSubscriber", null, _channel);
		sub.addRiriString("^+view=Console");
		sendSmToCell(sub);
	}

	/**
	 * Adds the current view channel, which is null before any subscribe, to a ping reply, then
	 * ends the reply's open container.
	 */
	public void extendPingResponse(final SmCborBuffer reply) {
		reply.put("viewChannel", _viewChannel);
		reply.end();
	}

	@Override
	public void close() {
		// Only a subscribed view is told to close; the unsubscribe path clears _viewChannel first,
		// so that view gets no close request.
		if (_viewChannel != null) {
			final SystemMessage sm = new SystemMessage(_viewChannel, "nodeAdmin", null, _channel);
			sm.setTopicExtension("close");
			sm.getPayload().startOmap("close");
			sm.getPayload().put("password", "admin");
			sm.getPayload().end();
			sendSmToCell(sm);
		}
		super.close();
	}

	public void passSmToApp(final SystemMessage sm) {
		// Messages addressed to any other channel are ignored.
		if (sm.getChannel().equalsIgnoreCase(_channel)) {
			if (sm.getApi().equalsIgnoreCase("createSubscriber")) {
				sm.setChannel(_wbChannel);
				sendSmToCell(sm);
				return;
			}

			if (sm.getApi().equalsIgnoreCase("subscribe")) {
				sendSubscription(sm);
				return;
			}

			if (sm.getApi().equalsIgnoreCase("unsubscribe")) {
				_viewChannel = null;
				close();
				return;
			}

			// not from the view, so write it to the transcript field of the view window.
			if (!sm.getSource().equalsIgnoreCase(_viewChannel)) {
				writeToTranscript(sm._payload);
				sm._payload.rewind();
			}

			if ((sm.getSource().equalsIgnoreCase(_viewChannel)) && (sm.getApi().equalsIgnoreCase("action"))) {
				// it's an action from the message menu emit based on their menu selection.
				final SmOmap omap = sm.nextOmap();
				if ((omap.getName().equalsIgnoreCase("event"))
						&& (((String) omap.get("widget")).equalsIgnoreCase("messageMenu"))) {
					sendMessage(omap);
					return;
				}

				// it's a selection in the examples tree.
				if ((omap.getName().equalsIgnoreCase("event"))
						&& (((String) omap.get("widget")).equalsIgnoreCase("examples"))) {
					buttonPressed(sm, omap);
					return;
				}

				// Actions from the view that are neither a menu send nor an example selection are
				// rewound, because nextOmap already consumed part of them.
				sm._payload.rewind();
				writeToTranscript(sm._payload); // it's admin. just write them to the log.
			}
		}
	}

	private void sendSubscription(final SystemMessage rcvSm) {
		// The sender of the subscribe becomes the target for all later transcript and pane
		// updates.
		_viewChannel = rcvSm.getSource();
		System.out.println(_viewChannel);

		final SystemMessage sm = rcvSm.replyFrom(_channel, "action", null);

		String label = "Message Tool to " + _guruDomain + " on " + _connection._domain;
		if (_connection._ip != null) {
			label += (" on " + _connection._ip);
		}

		if (_args.containsKey("title")) {
			label = _args.get("title");
		}

		// The layout splits the window vertically into a read-only transcript above and, below it,
		// a horizontal split of the editable message pane and the examples tree. Each menu
		// attaches to its pane by owner.
		sm.addRiriString("^toppane+label= " + label
				+ "+identifier=top+type=viewModel+windowSize=60@40+model=" + _channel);
		sm.addRiriString(
				"^subpane+class=SplitPane+identifier=split+owner=top+frameRatio=0@100@100@0+resizeWeight=0+orientation=vert+divider=50");
		sm.addRiriString(
				"^subpane+class=TextPane+owner=split+frameRatio=0@100;100@50+hScroll=true+identifier=transcript+readonly=true");
		sm.addRiriString(
				"^menu+owner=transcript+identifier=transcriptMenu+title=Edit+value=~%1034 Clear Log");
		sm.addRiriString(
				"^subpane+class=SplitPane+identifier=bsplit+owner=split+frameRatio=0@100@100@0+resizeWeight=0+orientation=horiz+divider=70");
		sm.addRiriString(
				"^subpane+class=TextPane+owner=bsplit+frameRatio=0@100;100@0+hScroll=true+identifier=message+contents=/admin/nodeAdmin+readonly=false");
		sm.addRiriString("^subpane+class=TreePane+owner=bsplit+frameRatio=0@100;100@0+identifier=examples"); 
		sm.addRiriString(
				"^menu+owner=message+identifier=messageMenu+title=Send+value=~%1034 Clear Log~%4001 Send Msg");
		sm.addRiriString("^+command=createView");

		// Example tree data is appended to this same reply payload, so the view receives layout
		// and examples together.
		parseExamples("msgToolExamples.txt", sm.getPayload());
		sendSmToCell(sm);
	}

	private void writeToTranscript(final SmCborBuffer buffer) {
		// Each top-level object in the buffer becomes its own "transcript" append in one outgoing
		// message, sent directly on the connection.
		final SystemMessage sm = new SystemMessage(_viewChannel, "action", "nolog", _channel);

		buffer.rewind();
		Object tmp = buffer.getObject();
		if (tmp != null) {
			boolean written = false;

			while (tmp != null) {
				// The written flag keeps to one branch per object. After the omap branch advances
				// tmp, which may now be null, the later branches are skipped, so getClass is never
				// called on null.
				if (tmp.getClass() == SmOmap.class) {
					final StringBuffer text = new StringBuffer();
					((SmOmap) tmp).printToBuffer(text, 50, 2);
					sm._payload.startOmap("transcript");
					sm._payload.put("append", text.toString());
					sm._payload.end();

					tmp = buffer.getObject();
					written = true;
				}

				if ((!written) && (tmp.getClass() == SmArray.class)) {
					sm._payload.startOmap("transcript");

					if (((SmArray) tmp).isEmpty()) {
						sm._payload.put("append", "empty array");
					} else {
						final StringBuffer text = new StringBuffer();
						((SmArray) tmp).printToBuffer(text, 50, 2);
						sm._payload.put("append", text.toString());
					}

					sm._payload.end();

					tmp = buffer.getObject();
					written = true;
				}

				if ((!written) && (tmp.getClass() == byte[].class)) {
					final byte[] tmpB = (byte[]) tmp;
					sm._payload.startOmap("transcript");
					sm._payload.put("append", "ByteArray[" + tmpB.length + "]");
					sm._payload.end();

					tmp = buffer.getObject();
					written = true;
				}

				if (!written) {
					sm._payload.startOmap("transcript");
					sm._payload.put("append", tmp.toString());
					sm._payload.end();

					tmp = buffer.getObject();
				}

				// Reset so the next object is tested against every branch again.
				written = false;
			}
		} else {
			// An empty buffer still produces one line, so the user sees that something arrived.
			sm._payload.startOmap("transcript");
			sm._payload.put("append", "null message");
			sm._payload.end();
		}
		sm.send(_connection);
	}

	private void sendMessage(final SmOmap omap) {

		final String text = (String) omap.get("content");
		if (text == null) {
			return;
		}
		// Leading lines starting with // are skipped. The first remaining line's first word is the
		// topic, and an optional second word on the first line is a file path used further down.
		final String[] lines = text.split("\\R");
		int startLine = 0;
		while (lines[startLine].trim().startsWith("//")) {
			startLine++;
		}
		// top line is first topic

		final String topic = lines[startLine++].trim().split("\\s+")[0];

		String body = null;
		if (startLine < lines.length) {
			while (startLine < lines.length && lines[startLine].trim().startsWith("//")) {
				startLine++;
			}

			// The first non-comment line after the topic starts the body. Later lines are appended
			// with no separator, except inside a quoted block, where lines are joined with spaces.
			// For example, ^OR+a=1, "foo, bar" gives ^OR+a=1foo bar.
			body = (startLine < lines.length) ? lines[startLine++].trim() : null; // only comments: no body
			boolean inBlock = false;
			for (int i = startLine; i < lines.length; i++) {
				final String tmp = lines[i].trim();
				if (!tmp.startsWith("//")) {
					if (inBlock) {
						if (tmp.endsWith("\"")) {
							inBlock = false;
							body += tmp.substring(0, tmp.length() - 1);
						} else {
							body += (tmp + " ");
						}
					} else {
						if (tmp.startsWith("\"")) {
							inBlock = true;
							body += (tmp.substring(1, tmp.length()) + " ");
						} else {
							body += tmp;
						}
					}
				}
			}
		}

		SystemMessage sm = new SystemMessage(null, null, null, null);

		final String[] tokens = topic.split("/");
		// Accepted topic forms are "guru", a leading slash such as /chan/api with three tokens, or
		// a replyTo prefix with at least four tokens such as RA/dom:chan/api/id.
		if ((!topic.startsWith("/")) && (tokens.length < 4) && !topic.equals("guru")) {
			final SmCborBuffer buf = new SmCborBuffer();
			buf.put(
					"if first line starts with RA(no leading /) then it must include a msgID (e.g. RA/domain:channel/api/id) "
							+ topic);
			writeToTranscript(buf);
			return;
		}

		// "guru" targets the configured guru domain and channel with a fresh sync id, so the send
		// is synchronous.
		if (tokens.length == 1) // its "guru"
		{
			if (tokens[0].equals("guru")) {
				sm = new SystemMessage(_guruDomain + ":" + _guruChannel, "action", nextSyncId(), null);

			}
		} else {

			// An empty first token, from a leading slash, makes this tool the reply-to channel.
			if (!tokens[0].isEmpty()) {
				sm.setReplyTo(tokens[0]);
			} else {
				sm.setReplyTo(_channel);
			}

			// A token containing a colon is used as a full destination. "wb" means the view
			// channel, "domain" means the guru domain itself, and any other name is qualified with
			// the guru domain.
			if (tokens[1].contains(":")) {
				sm.setDestination(tokens[1]);
			} else if (tokens[1].equalsIgnoreCase("wb")) {
				sm.setChannel(_viewChannel);
			} else if (tokens[1].equalsIgnoreCase("domain")) {
				sm.setChannel(_guruDomain);
			} else {
				sm.setDestination(_guruDomain + ":" + tokens[1]);
			}

			sm.setApi(tokens[2]);
			if (tokens.length > 3) {
				if (!tokens[3].equalsIgnoreCase("id")) { // "id" leaves the message id unset
					if (tokens[3].equals("!")) {
						sm.setMessageId(nextSyncId()); // "!" requests a fresh sync id
					} else {
						sm.setMessageId(tokens[3]); // otherwise its a messageId (ex: /api/foo/123)
					}
				}
			}

			// Tokens after the fourth become the topic extension; for example, /c/api/!/a/b gives
			// the extension a, b.
			if (tokens.length > 4) {
				sm.setTopicExtension(Arrays.copyOfRange(tokens, 4, tokens.length));
			}
		}

		if ((sm.getApi().equals("testRiri")) || (sm.getApi().equals("sendRiri"))) {
			final StringBuffer buf = new StringBuffer();
			buf.append(lines[1].trim());
			buf.append(System.getProperty("line.separator")); // for readability
			for (int i = 2; i < (lines.length - 1); i++) { // the last line is handled separately below
				buf.append(lines[i]);
			}
			if (lines.length > 2) {
				buf.append(lines[lines.length - 1].trim());
			}
			sm.getPayload().put(buf.toString());

			if (sm.isSync()) {
				writeToTranscript((sendSyncSmToCell(sm, sm.getMessageId())).getPayload());
			} else {
				sendSmToCell(sm);
			}
		} else {
			// A body that fails to parse is reported in the transcript and nothing is sent.
			if (body != null) {
				try {
					GuruUtilities.insertRiri(body, sm.getPayload());
				} catch (final Exception e) {
					final SmCborBuffer buf = new SmCborBuffer();
					buf.put("parse error " + e.getMessage());
					writeToTranscript(buf);
					return;
				}
			}

			if (tokens[0].equals("guru")) {
				// ^OR with a file name on the first line is sent synchronously, and the reply's
				// bytes are saved to that file.
				if (body.startsWith("^OR")) {
					if (lines[0].trim().split("\\s+").length > 1) {
						// we have a file to save
						final SystemMessage reply = sendSyncSmToCell(sm, sm.getMessageId());
						if (reply.isError()) {
							writeToTranscript(reply._payload);
						} else {
							// its a byte buffer ...
							final File f = new File(lines[0].trim().split("\\s+")[1]);
							GuruUtilities.saveFile(f, reply.nextBytes());

							final SmCborBuffer buf = new SmCborBuffer();
							buf.put("file saved to " + f.getAbsolutePath());
							writeToTranscript(buf);
						}
					}
				}
				// ^OS attaches the named file's bytes, converted to CFF bytes when the body asks
				// for ri.sys.ObjFormat=cff, and reports either the error reply or "file saved".
				if (body.startsWith("^OS")) {
					if (lines[0].trim().split("\\s+").length > 1) {
						final File f = new File(lines[0].trim().split("\\s+")[1]);
						if (f.exists()) {
							if (body.contains("ri.sys.ObjFormat=cff")) {
								final CffWriter dout = new CffWriter(new ByteArrayOutputStream());

								sm._payload.put(dout.toCffBytes(GuruUtilities.getFile(f)));
							} else {
								sm._payload.put(GuruUtilities.getFile(f));
							}

							final SystemMessage reply = sendSyncSmToCell(sm, sm.getMessageId());

							SmCborBuffer buf;
							if (reply.isError()) {
								buf = reply._payload;
							} else {
								buf = new SmCborBuffer();
								buf.put("file saved");
							}
							writeToTranscript(buf);
						} else {
							// file not found
							final SmCborBuffer buf = new SmCborBuffer();
							buf.put("file not found");
							writeToTranscript(buf);
						}
					}
				}
			} else {
				// For other targets, a file named on the first line is attached only if it exists;
				// otherwise the message goes out without it.
				if (lines[0].trim().split("\\s+").length > 1) {
					final File f = new File(lines[0].trim().split("\\s+")[1]);
					if (f.exists()) {
						sm._payload.put(GuruUtilities.getFile(f));
					}
				}
				if (sm.isSync()) {
					// Synchronous sends wait up to 10 seconds. An empty reply shows as "none" so
					// the user can tell it from no response.
					sm.setTimeOutSecs(10);
					final SystemMessage reply = sendSyncSmToCell(sm, sm.getMessageId());
					if (reply.getPayload().atEnd()) {
						final SmCborBuffer buf = new SmCborBuffer();
						buf.put("none");
						writeToTranscript(buf);
					} else {
						writeToTranscript(reply.getPayload());
					}
				} else {
					sendSmToCell(sm);
				}
			}
		}
	}

	public void parseExamples(final String filepath, final SmCborBuffer buffer) {
		final File examples = new File((filepath));
		System.out.println("example file is " + examples.getAbsolutePath());

		if (!examples.exists()) {
			return;
		}

		// Items are read until reading fails. Any exception ends the loop, keeping the examples
		// collected so far.
		final CffReader reader = CffReader.getCffReaderFor(examples);

		_examples.clear(); // each subscribe reads the file afresh
		boolean stop = false;
		try {
			while (true) {
				final CffItemHeader item = reader.getNextItemAndAttributes();
				if (item == null) {
					stop = true;
				}

				final String itemName = item.getName();

				if ((itemName != null) && (itemName.equals("EXAMPLE"))) {
					final Object[] tmp = new Object[2];
					tmp[0] = item;
					tmp[1] = reader.readToNextItem();
					_examples.add(tmp);
				}

				if (stop) {
					break;
				}
			}
		} catch (final Exception e) {
		}

		buffer.startOmap("examples");
		buffer.put("contents");
		buffer.startArray();
		int tag = 0;
		// Holds the previous path's segment at each depth, up to six levels.
		final String[] depthArray = new String[6];
		int depth = -1;
		// Builds the tree from each example's path attribute, emitting only segments that differ
		// from the previous path at that depth. For example, a/b then a/c emits a (tag 0, depth
		// 0), b (tag 1, depth 1), c (tag 2, depth 1). Only the last segment of a path gets a
		// nonzero tag, its 1-based example index.
		for (int i = 0; i < _examples.size(); i++) {
			final String[] path = ((CffItemHeader) (_examples.get(i))[0]).getAttributes().getValFor("path")
					.split("/");
			for (int j = 0; j < path.length; j++) {
				if ((path.length) == (j + 1)) {
					tag = i + 1;
				} else {
					tag = 0;
				}
				if (j <= depth) {
					if (!path[j].equals(depthArray[j])) {
						depth = j;
						depthArray[depth] = path[j];
						buffer.put(new PelvonoListString(path[j], tag, depth).emitSelfAsString());
					}
				} else {
					depth++;
					depthArray[depth] = path[j];
					buffer.put(new PelvonoListString(path[j], tag, depth).emitSelfAsString());
				}
			}
		}

		buffer.end(); // array
		buffer.end(); // omap
	}

	private void buttonPressed(final SystemMessage rcvsm, final SmOmap omap) {

		// The selected tree string is parsed back into its tag, which maps to _examples at tag
		// minus one.
		final PelvonoListString sel = new PelvonoListString((String) omap.get("selectionexamples"));
		if (sel.getTag() < 1 || sel.getTag() > _examples.size()) return; // folder nodes have tag 0

		final String newContent = (String) _examples.get(sel.getTag() - 1)[1];
		if (newContent == null) {
			return;
		}

		final SystemMessage sm = new SystemMessage(_viewChannel, "action", null, _channel);
		// Targets the pane whose identifier is "message" and replaces its text with the example's
		// contents.
		sm._payload.startOmap("message");
		sm._payload.put("setContents", newContent);
		sm._payload.end();
		sendSmToCell(sm);
	}

	/**
	 * Runs standalone: the tool is built without an initial message, then reads console input.
	 */
	public static void main(final String[] args) {
		final HashMap<String, String> startupArgs = parseArgs(args);
		startupArgs.put("standalone", "true");
		final PelvonoMessageSenderTool _client = new PelvonoMessageSenderTool(null, startupArgs);
		_client.monitorInput();
	}
}
