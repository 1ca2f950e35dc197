/*
 * Date formats built on SimpleDateFormat, offered as shared constants and adaptable to
 * IFormatAsString. The ISO variant uses a millisecond pattern only for dates that have a fraction
 * of a second.
 */
package de.pellerio.mst.libs.framework.mstapp.util;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MstDateFormat extends SimpleDateFormat {

	private static final long serialVersionUID = 1L;

	public static final MstDateFormat KURZ = new MstDateFormat("dd.MM.yy HH:mm:ss");
	
	/**
	 * KURZ.new is needed because the nested class is not static; the resulting format does not
	 * depend on KURZ's pattern.
	 */
	public static final MstDateFormat ISO = 
			KURZ.new ExtraFormatFuerSekundenBruchteile("yyyy-MM-dd HH:mm:ss Z", "yyyy-MM-dd HH:mm:ss.SSS Z");
	
	
	private IFormatAsString<Date> iFormatAsStringWrapper;

	public IFormatAsString<Date> getIFormatAsString() {
		// Created lazily on first request and then reused; it delegates to this format instance.
		if ( iFormatAsStringWrapper == null )
			iFormatAsStringWrapper = new IFormatAsString<Date>() {
				@Override
				public String format(Date obj) {
					return MstDateFormat.this.format(obj);
				}
			};
		return iFormatAsStringWrapper;
	}
	
	
	public MstDateFormat(String pPattern) {
		super(pPattern);
	}

	/**
	 * Formatiert mit dem zweiten Muster, sobald das Datum Sekundenbruchteile hat.
	 */
	class ExtraFormatFuerSekundenBruchteile extends MstDateFormat {
		private static final long serialVersionUID = 1L;
		
		private final MstDateFormat spezMDF;
		public ExtraFormatFuerSekundenBruchteile(String pPattern, String pPattern2) {
			super(pPattern);
			spezMDF = new MstDateFormat(pPattern2);
		}
		@Override
		public StringBuffer format(Date pDate, StringBuffer toAppendTo,
				FieldPosition pos) {
			if ( hatSekundenBruchteile(pDate) )
				return spezMDF.format(pDate, toAppendTo, pos);
			return super.format(pDate, toAppendTo, pos);
		}
		
		public boolean hatSekundenBruchteile(Date pDate) {
			// Uses the millisecond remainder: 1500 ms leaves 500 and selects the .SSS pattern,
			// while 2000 ms leaves 0 and selects the plain pattern.
			return pDate.getTime() % 1000 != 0;
		}
	}

}
