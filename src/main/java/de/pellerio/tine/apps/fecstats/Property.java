/*
 * Holds one server property's address (context, server, device) and the name, verbose name and
 * limits taken from a TPropertyQuery, plus a help text. Static lookups map six known property
 * names to a plain-text or an HTML explanation, with a fallback for any other name. The plain text
 * is stored when an instance is built; the HTML form is only returned by the static method.
 * Equality and hashing cover all eight fields.
 */
package de.pellerio.tine.apps.fecstats;

import de.pellerio.tine.queryUtils.TPropertyQuery;

import java.util.Objects;

public class Property {
	/**
	 * Property names recognised by both lookups; matching is exact and case-sensitive.
	 */
	public static final String P_BUSYTIME = "BUSYTIME";
	public static final String P_CLNRECONNECTS = "CLNRECONNECTS";
	public static final String P_CONMISSES = "CONMISSES";
	public static final String P_REBOOTCNT = "REBOOTCNT";
	public static final String P_SYNCCALLS = "SYNCCALLS";
	public static final String P_TIMEOUTCNT = "TIMEOUTCNT";
	/**
	 * Plain-text help for each recognised name; the constructors store it in propertyDescription.
	 */
	private static final String BUSYTIME = "The (approximate) percent of CPU load used by the server process."
			+ "This quantity is best viewed in the trend window, i.e. the display in the binned windows does not show anything useful.";
	private static final String CLNRECONNECTS = "The number of times the server has received unexpected resubmission of contract requests. "
			+ "This is an indication that clients to this server are experiencing timeouts. This quantity is best viewed in the binned window. "
			+ "Note that a server restart will reinitialize the counter.";
	private static final String CONMISSES = "The number of times the server has returned information to a client past its polling deadline. If "
			+ "the server is late in returning data to a client, the client is liable to register a timeout. If this value is high, it is an "
			+ "indication that the server is busy. This quantity is bested viewed in the binned window. Note that a server restart will reinitialize the counter.";
	private static final String REBOOTCNT = "The number of Server Reboots as recorded by the ENS.";
	private static final String SYNCCALLS = "The number of synchronous calls received by the server. If this number is high, the server is probably "
			+ "being polled by certain client applications (inefficient) and indicates that these client applications should be rewritten in order "
			+ "to better utilize the server resources. This quantity is best viewed in the binned window.";
	private static final String TIMEOUTCNT = "The number of timeouts as registered by the statistics server. This is a direct indication of connection timeouts. "
			+ "This could be an indication that the server is down or busy. If the server is very busy, then this count will also be reflected in the CLNRECONNECTS counts. "
			+ "This quantity is bested viewed in the binned window. Note that a server restart will reinitialize the counter.";

	/**
	 * The same texts wrapped in <html> with <br/> breaks, for components that render HTML text.
	 */
	private static final String HTML_BUSYTIME = "<html>The (approximate) percent of CPU load used by the server process. <br/>This quantity is best viewed in the trend window, i.e. <br/>the display in the binned windows does not show anything useful.</html>";
	private static final String HTML_CLNRECONNECTS = "<html>The number of times the server has received unexpected resubmission of contract requests. <br/>"
			+ "This is an indication that clients to this server are experiencing timeouts. <br/>This quantity is best viewed in the binned window. <br/>Note that a server restart will reinitialize the counter.</html>";
	private static final String HTML_CONMISSES = "<html>The number of times the server has returned information to a client past its polling deadline. <br/>If "
			+ "the server is late in returning data to a client, the client is liable to register a timeout. <br/>If this value is high, it is an "
			+ "indication that the server is busy. <br/>This quantity is bested viewed in the binned window. <br/>Note that a server restart will reinitialize the counter.</html>";
	private static final String HTML_REBOOTCNT = "<html>The number of Server Reboots as recorded by the ENS.</html>";
	private static final String HTML_SYNCCALLS = "<html>The number of synchronous calls received by the server. <br/>If this number is high, the server is probably "
			+ "being polled by certain client applications <br/>(inefficient) and indicates that these client applications should be rewritten in order "
			+ "<br/>to better utilize the server resources. <br/>This quantity is best viewed in the binned window. </html>";
	private static final String HTML_TIMEOUTCNT = "<html>The number of timeouts as registered by the statistics server. <br/>This is a direct indication of connection timeouts. "
			+ "<br/>This could be an indication that the server is down or busy. <br/>If the server is very busy, then this count will also be reflected <br/>in the CLNRECONNECTS counts. <br/>"
			+ "This quantity is bested viewed in the binned window. <br/>Note that a server restart will reinitialize the counter.</html>";

	/**
	 * The address parts start empty rather than null and are set only by the four-argument
	 * constructor or the setters.
	 */
	private String context = "";
	private String server = "";
	private String device = "";
	/**
	 * Name, verbose name and limits mirror prpName, prpDescription, prpMinValue and prpMaxValue of
	 * the query.
	 */
	private String propertyName;
	private String propertyNameVerbose;
	private String propertyDescription;
	private double propertyMinValue;
	private double propertyMaxValue;

	/**
	 * An empty name matches no known property, so the description becomes "missing description".
	 */
	public Property() {
		propertyName = "";
		propertyNameVerbose = "";
		determinePropertyDescription("");
		propertyMinValue = 0.0;
		propertyMaxValue = 0.0;
	}

	/**
	 * Copies the query's fields and derives the description from its name; pq must not be null.
	 */
	public Property(TPropertyQuery pq) {
		propertyName = pq.prpName;
		propertyNameVerbose = pq.prpDescription;
		determinePropertyDescription(pq.prpName);
		propertyMinValue = pq.prpMinValue;
		propertyMaxValue = pq.prpMaxValue;
	}

	/**
	 * The address parts are set after this(pq), overwriting the empty defaults.
	 */
	public Property(String context, String server, String device, TPropertyQuery pq) {
		this(pq);
		this.context = context;
		this.server = server;
		this.device = device;
	}

	/**
	 * Refreshes the name and limits only; propertyDescription keeps whatever the constructor or
	 * setPropertyDescription stored, so it can fall out of step with the new name.
	 */
	public void setPropertyQuery(TPropertyQuery pq) {
		propertyName = pq.prpName;
		propertyNameVerbose = pq.prpDescription;
		propertyMinValue = pq.prpMinValue;
		propertyMaxValue = pq.prpMaxValue;
	}

	private void determinePropertyDescription(String propertyName) {
		propertyDescription = getDescription(propertyName);
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public String getPropertyName() {
		return propertyName;
	}

	/**
	 * Does not re-derive propertyDescription.
	 */
	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyNameVerbose() {
		return propertyNameVerbose;
	}

	public void setPropertyNameVerbose(String propertyNameVerbose) {
		this.propertyNameVerbose = propertyNameVerbose;
	}

	public String getPropertyDescription() {
		return propertyDescription;
	}

	/**
	 * Replaces the derived help text; the new value takes part in equals and hashCode.
	 */
	public void setPropertyDescription(String propertyDescription) {
		this.propertyDescription = propertyDescription;
	}

	public double getPropertyMinValue() {
		return propertyMinValue;
	}

	public void setPropertyMinValue(double propertyMinValue) {
		this.propertyMinValue = propertyMinValue;
	}

	public double getPropertyMaxValue() {
		return propertyMaxValue;
	}

	public void setPropertyMaxValue(double propertyMaxValue) {
		this.propertyMaxValue = propertyMaxValue;
	}

	/**
	 * Shows the verbose name, not the property name; it is empty after the no-argument
	 * constructor.
	 */
	@Override
	public String toString() {
		return propertyNameVerbose;
	}

	/**
	 * Every field is mutable and hashed, so changing any of them while the object is a key in a
	 * hash-based collection makes it unfindable.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(context, device, propertyDescription, propertyMaxValue, propertyMinValue, propertyName,
				propertyNameVerbose, server);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		// Doubles are compared boxed through Double.equals, so NaN equals NaN and 0.0 differs from
		// -0.0, which matches the hashing above.
		Property other = (Property) obj;
		return Objects.equals(context, other.context) && Objects.equals(device, other.device) && Objects.equals(propertyDescription, other.propertyDescription)
				&& Objects.equals(propertyMaxValue, other.propertyMaxValue) && Objects.equals(propertyMinValue, other.propertyMinValue)
				&& Objects.equals(propertyName, other.propertyName) && Objects.equals(propertyNameVerbose, other.propertyNameVerbose)
				&& Objects.equals(server, other.server);
	}

	/**
	 * The constant is the receiver of equals, so a null name does not throw and falls through to
	 * the fallback.
	 */
	public static String getDescription(String propertyName) {
		if( P_BUSYTIME.equals( propertyName )) {
			return BUSYTIME;
		} else if(P_CLNRECONNECTS.equals( propertyName)) {
			return CLNRECONNECTS;
		} else if(P_CONMISSES.equals( propertyName)) {
			return CONMISSES;
		} else if(P_REBOOTCNT.equals( propertyName)) {
			return REBOOTCNT;
		} else if(P_SYNCCALLS.equals( propertyName)) {
			return SYNCCALLS;
		} else if(P_TIMEOUTCNT.equals( propertyName)) {
			return TIMEOUTCNT;
		}
		// Fallback for any name not among the six constants, including null and empty.
		return "missing description";
	}

	public static String getPropertyDescriptionInHTML(String propertyName) {
		if( P_BUSYTIME.equals( propertyName )) {
			return HTML_BUSYTIME;
		} else if(P_CLNRECONNECTS.equals( propertyName)) {
			return HTML_CLNRECONNECTS;
		} else if(P_CONMISSES.equals( propertyName)) {
			return HTML_CONMISSES;
		} else if(P_REBOOTCNT.equals( propertyName)) {
			return HTML_REBOOTCNT;
		} else if(P_SYNCCALLS.equals( propertyName)) {
			return HTML_SYNCCALLS;
		} else if(P_TIMEOUTCNT.equals( propertyName)) {
			return HTML_TIMEOUTCNT;
		}
		// HTML fallback, wrapped in <html> like the known entries.
		return "<html>missing description</html>";
	}
}
