package de.pellerio.tine.apps.adm.appconfig;

/**
 * Generic filter object with getters and setters.
 */
public class Filter {
	
	private int active;
	private String description;
	private int validMaxFormat;
	private double validMax;
	private int validMinFormat;
	private double validMin;
	private String tag;
	private int mask;
	private int valid;
	
	/*
         * 0 match
         * 1 from beginning
         * 2 from end
         * 3 at any place
         */
	
	public enum Comparator {
		MATCH (0),
        BEGIN (1) ,
        END (2),
        CONTAIN (3);
		
        private int code;

        private Comparator(int c) {
          code = c;
        }

        public int getCode() {
          return code;
        }
        
        /**
         * Indexes values() by position. This works only while each code equals its declaration
         * position (0..3), so reordering the constants breaks it. A code outside 0..3 throws
         * ArrayIndexOutOfBoundsException.
         */
        public static Comparator getFromCode(int code) {
        	return Comparator.values()[code];
        }
        
	}
        
	private Comparator validComparator;
	private String validString;
	
	private String key;
	
	/**
	 * A filter built here has every number at 0 and every string and the comparator at null. The
	 * getters turn those nulls into "" and MATCH.
	 */
	public Filter() {}
	
	
	
	public Filter(int active, String description, int validMaxFormat, double validMax, int validMinFormat,
			double validMin, String tag, int mask, int valid, Comparator validComparator,
			String validString, String key) {
		super();
		this.active = active;
		this.description = description;
		this.validMaxFormat = validMaxFormat;
		this.validMinFormat = validMinFormat;
		this.validMax = validMax;
		this.validMin = validMin;
		this.tag = tag;
		this.mask = mask;
		this.valid = valid;
		this.validComparator = validComparator;
		this.validString = validString;
		this.key = key;
	}



	/**
	 * @return the active
	 */
	public int getActive() {
		return active;
	}
	/**
	 * @param active the active to set
	 */
	public void setActive(int active) {
		this.active = active;
	}
	/**
	 * @return the description
	 */
	public String getDescription() {
		// Description, tag, validString and key read back as "" instead of null, so callers can
		// use them without null checks. The setters still store null as given.
		if(description==null)return "";
		return description;
	}
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	/**
	 * @return the validMaxFormat
	 */
	public int getValidMaxFormat() {
		return validMaxFormat;
	}
	/**
	 * @param validMaxFormat the validMaxFormat to set
	 */
	public void setValidMaxFormat(int validMaxFormat) {
		this.validMaxFormat = validMaxFormat;
	}
	/**
	 * @return the validMax
	 */
	public double getValidMax() {
		return validMax;
	}
	/**
	 * @param validMax the validMax to set
	 */
	public void setValidMax(double validMax) {
		this.validMax = validMax;
	}
	/**
	 * @return the validMinFormat
	 */
	public int getValidMinFormat() {
		return validMinFormat;
	}
	/**
	 * @param validMinFormat the validMinFormat to set
	 */
	public void setValidMinFormat(int validMinFormat) {
		this.validMinFormat = validMinFormat;
	}
	/**
	 * @return the validMin
	 */
	public double getValidMin() {
		return validMin;
	}
	
	
	
	
	/**
	 * @param validMin the validMin to set
	 */
	public void setValidMin(double validMin) {
		this.validMin = validMin;
	}
	/**
	 * @return the tag
	 */
	public String getTag() {
		if(tag==null)return "";
		return tag;
	}
	/**
	 * @param tag the tag to set
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}
	/**
	 * @return the mask
	 */
	public int getMask() {
		return mask;
	}
	/**
	 * @param mask the mask to set
	 */
	public void setMask(int mask) {
		this.mask = mask;
	}
	/**
	 * @return the valid
	 */
	public int getValid() {
		return valid;
	}
	/**
	 * @param valid the valid to set
	 */
	public void setValid(int valid) {
		this.valid = valid;
	}
	
	
	/**
	 * @return the validComparator
	 */
	public Comparator getValidComparator() {
		// An unset comparator reads as MATCH (code 0).
		if(validComparator==null)return Comparator.MATCH;
		return validComparator;
	}



	/**
	 * @param validComparator the validComparator to set
	 */
	public void setValidComparator(Comparator validComparator) {
		this.validComparator = validComparator;
	}



	/**
	 * @return the validString
	 */
	public String getValidString() {
		if(validString==null)return "";
		return validString;
	}
	/**
	 * @param validString the validString to set
	 */
	public void setValidString(String validString) {
		this.validString = validString;
	}
	public void setKey(String key) {
		this.key = key;
	}


	public String getKey() {
		if(key==null)return "";
		return key;
	}


	@Override
	public String toString() {
		// The description is the text a JList of filters shows for each entry, since the default
		// list renderer uses toString.
		return getDescription();
	}
	
	
}
