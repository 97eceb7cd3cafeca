package pelvono.models;

import java.util.HashMap;

import pelvono.sm.SmCborBuffer;
import pelvono.sm.SystemMessage;

/**
 * A model hosted by PelvonoModelPortal.
 */
public interface ModelInterface {

	/** Every message for the app, on the portal's executor. */
	void modelReceiveSmFromCell(SystemMessage sm);

	void modelSendSmToCell(SystemMessage sm);

	void modelSendSmToCellSync(SystemMessage sm);

	/** Called once the portal is connected. */
	void modelInit();

	void modelUpdate(ModelInterface oldModel);

	/** Called by the portal's close(), before the connection closes. */
	void modelClose();

	/** Adds to the open ping reply omap; the portal ends it. */
	void modelExtendPing(SmCborBuffer reply);

	/** nodeAdmin "set": the entries of the set omap. */
	void modelHandleAdminSet(SystemMessage sm, HashMap<String, String> setCmds);

	String getVersion();
}
