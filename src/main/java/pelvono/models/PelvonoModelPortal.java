package pelvono.models;

import java.util.HashMap;

import pelvono.portal.PelvonoAppPortal;
import pelvono.sm.SmCborBuffer;
import pelvono.sm.SystemMessage;

/**
 * A portal hosting the model named by the argument "model" (a class with a public constructor
 * (PelvonoAppPortal, SystemMessage, HashMap)). Channel: argument "channel", else a short uuid.
 * Start: java ... pelvono.models.PelvonoModelPortal model=<class> [key=value ...]
 */
public class PelvonoModelPortal extends PelvonoAppPortal {

	private ModelInterface _model;

	public PelvonoModelPortal(SystemMessage launchMsg, HashMap<String, String> args) {
		_args = args;
		_channel = args.get("channel");
		// the executor exists before the model: its constructor may hand tasks to execute()
		initConnection(args);
		String name = args.get("model");
		try {
			_model = (ModelInterface) Class.forName(name)
					.getConstructor(PelvonoAppPortal.class, SystemMessage.class, HashMap.class)
					.newInstance(this, launchMsg, args);
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new IllegalArgumentException("cannot create model " + name + ": " + e, e);
		}
		if (_model instanceof BaseModel)
			((BaseModel) _model)._portal = this;
		_connection._nodeName = _model.getClass().getSimpleName();
		createConnection(null);
		_model.modelInit();
	}

	/** Every app message goes to the model; closeExit closes and ends the process. */
	@Override
	public void passSmToApp(SystemMessage sm) {
		if (sm.getApi().equalsIgnoreCase("closeExit")) {
			close();
			System.exit(0);
		}
		ModelInterface m = _model;
		if (m != null)
			m.modelReceiveSmFromCell(sm);
	}

	/** nodeAdmin "set" goes to the model; the rest to the base class. */
	@Override
	public void handleAdminMessage(SystemMessage sm) {
		ModelInterface m = _model;
		if ((m != null) && sm.getPayload().ifNextOmapName("set")) {
			m.modelHandleAdminSet(sm, sm.nextOmap().toMap());
			return;
		}
		super.handleAdminMessage(sm);
	}

	@Override
	public void extendPingResponse(SmCborBuffer reply) {
		ModelInterface m = _model;
		if (m != null) {
			m.modelExtendPing(reply);
			reply.put("version", m.getVersion());
		}
		reply.end();
	}

	/** The model closes first (it tells its view), then the portal. */
	@Override
	public void close() {
		ModelInterface m;
		synchronized (this) {
			m = _model;
			_model = null;
		}
		if (m != null)
			m.modelClose();
		super.close();
	}

	public static void main(String[] args) {
		HashMap<String, String> startupArgs = parseArgs(args);
		startupArgs.put("standalone", "true");
		PelvonoModelPortal _client = new PelvonoModelPortal(null, startupArgs);
		_client.monitorInput();
	}
}
