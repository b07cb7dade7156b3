package RalviVio;

import java.util.Vector;

/**
 * The property list.
 */
class XmlPropertyList extends XmlElement {

	//--- instance data members ----------------------------------------------
	/**
	 * The property list.
	 */
	private Vector properties = new Vector();


	//--- accessors ----------------------------------------------------------
	/**
	 * Returns the property list.
	 *
	 * @return the property list.
	 */
	public Vector getProperties() { return properties; }


	//--- construction -------------------------------------------------------
	/**
	 * Constructor for initializing from specific Xml context.
	 *
	 * @param str Xml specific formatted record string.
	 * @param xmlCtx the xml context.
	 * @param code the code passed on to the properties.
	 */
	public XmlPropertyList(String str,ParseContext xmlCtx,int code) {

		super(str,xmlCtx,code);

		// get properties
		int i = 1;
		// Properties are read as "Property[1]", "Property[2]" and so on under this path, stopping
		// at the first missing index.
		String basePath = xmlCtx.getPath();
		while(xmlCtx.moveTo(basePath + "/Property[" + i + "]")) {

			// add the property
			properties.add(new XmlProperty(getContent(),xmlCtx,code));

			// loop to next edge
			i++;

		}
		// Restoring the path leaves the caller's position unchanged after construction.
		xmlCtx.setPath(basePath);

	}

}
