package pelvono.models;

import java.util.HashMap;

import pelvono.portal.PelvonoAppPortal;

/**
 * Base of the models; PelvonoModelPortal sets _portal.
 */
public abstract class BaseModel implements ModelInterface {

	protected PelvonoAppPortal _portal;

	/** The startup args of the portal. */
	public HashMap<String, String> getArgs() {
		return _portal._args;
	}
}
