package pelvono.cff;

/**
 * The header line of a CFF item: its name and attributes.
 */
public class CffItemHeader {

	private final String _name;
	private final CffAttributes _attributes;

	CffItemHeader(String name, CffAttributes attributes) {
		_name = name;
		_attributes = attributes;
	}

	public String getName() {
		return _name;
	}

	public CffAttributes getAttributes() {
		return _attributes;
	}
}
