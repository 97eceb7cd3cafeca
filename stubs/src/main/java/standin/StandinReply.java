package standin;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;

import org.sqlite.Function;
import org.sqlite.core.Codes;

import pelvono.portal.PelvonoAppPortal;
import pelvono.ritdb.RitdbEvent;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SmOmap;
import pelvono.sm.SystemMessage;

/**
 * Part of the stand-ins GuruStore and EventArchive (servers outside this repository): how they
 * answer a request, and the answer to OQ, SQL run on a SQLite database.
 */
public class StandinReply {

	private static final DateTimeFormatter _eventDateFormat =
		DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneOffset.UTC);

	/**
	 * Starts the reply to a request: a sync reply (api reply) when the sender waits for it, else
	 * a plain reply to the source.
	 */
	public static SystemMessage replyTo(PelvonoAppPortal portal, SystemMessage sm) {
		if (sm.isSync())
			return sm.syncReplyFrom(portal._channel, "reply");
		return sm.replyFrom(portal._channel, "reply", null);
	}

	/**
	 * Sends an error reply: isError() holds for the requester, getError() gives the text, which is
	 * also the payload (the message tool shows an error reply's payload).
	 */
	public static void sendError(PelvonoAppPortal portal, SystemMessage sm, String error) {
		SystemMessage reply = replyTo(portal, sm);
		reply.setError(error);
		reply.getPayload().put(error);
		portal.sendSmToCell(reply);
	}

	/**
	 * Registers eventDate(t): t in ms after RitdbEvent's reference time, returned as UTC text
	 * yyyy-MM-ddTHH:mm:ss.SSS (datalogs call it as eventDate(sequence / 1000)).
	 */
	public static void addEventDate(Connection conn) throws SQLException {
		Function.create(conn, "eventDate", new Function() {
			protected void xFunc() throws SQLException {
				if (value_type(0) == Codes.SQLITE_NULL) {
					result();
					return;
				}
				long ms = value_long(0) + RitdbEvent.getEventTimeReferenceMs();
				result(_eventDateFormat.format(Instant.ofEpochMilli(ms)));
			}
		});
	}

	/**
	 * Answers an OQ request op with the result of sql on conn: an omap {keys, values}, values row
	 * by row, INTEGER as Long, REAL as Double. `limit` caps the rows. A request with reply
	 * routing keys gets its answer in the omap they name (also on error, then with empty keys
	 * and values and the error text); others get a sync or plain reply, an error reply on error.
	 * sql null means error holds why there is none.
	 */
	public static void answerOq(PelvonoAppPortal portal, SystemMessage sm, SmOmap op, Connection conn,
								String sql, String error) {
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<Object> values = new ArrayList<Object>();
		if (sql != null) {
			int limit = Integer.MAX_VALUE;
			if (op.get("limit") != null)
				limit = Integer.parseInt(op.get("limit").toString());
			try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
				ResultSetMetaData meta = rs.getMetaData();
				for (int col = 1; col <= meta.getColumnCount(); col++)
					keys.add(meta.getColumnLabel(col));
				for (int row = 0; row < limit && rs.next(); row++) {
					for (int col = 1; col <= keys.size(); col++) {
						Object v = rs.getObject(col);
						values.add(v instanceof Integer ? Long.valueOf((Integer)v) : v);
					}
				}
			} catch (SQLException e) {
				error = e.getMessage();
				keys.clear();
				values.clear();
			}
		}

		SystemMessage reply = sm.isSync() ? null : SystemMessage.asyncReplyFrom(sm, op, portal._channel);
		if (reply == null) {
			if (error != null) {
				sendError(portal, sm, error);
				return;
			}
			reply = replyTo(portal, sm);
			reply.getPayload().startOmap("OQ");
		}
		SmCborBuffer buf = reply.getPayload();
		buf.put("keys");
		buf.put(keys);
		buf.put("values");
		buf.startArray();
		values.forEach(v -> buf.put(v));
		buf.end();
		if (error != null)
			buf.put("error", error);
		buf.end();
		portal.sendSmToCell(reply);
	}
}
