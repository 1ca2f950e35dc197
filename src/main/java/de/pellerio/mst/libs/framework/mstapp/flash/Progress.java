/*
 * Tracks application start-up stages as percentages: ProgressSorte names each stage, and Progress
 * holds its percent and a short extra text. One shared Progress instance exists per stage.
 * setProgress only moves forward and caps at 100, while setStart resets to 0. getName and toString
 * build the texts a progress display shows.
 */
package de.pellerio.mst.libs.framework.mstapp.flash;

import de.pellerio.mst.libs.framework.mstapp.logging.Logger;

public final class Progress {
	
	public static final class ProgressSorte {
		
		public static final ProgressSorte READ_INI_FILES = new ProgressSorte( "Lesen der Initialisierungsdatei", 0 );
		public static final ProgressSorte READ_TABLE_DATA = new ProgressSorte( "Lesen der Tabellen Daten", 1 );
		public static final ProgressSorte FORM_INIT = new ProgressSorte( "Initialisierung der Hauptform", 2 );

		/**
		 * Every stage is listed in this array, so valueOf can return each of them.
		 */
		public static final ProgressSorte[] VALUES = new ProgressSorte[] { 
			READ_INI_FILES, READ_TABLE_DATA, FORM_INIT };
		
		public final String name;
		public final int index;
		
		private ProgressSorte( String name, int index ) {
			this.name = name;
			this.index = index;
		}
		
		/**
		 * Matches on the display text, not the constant name, and returns null when no stage has
		 * that text.
		 */
		public static final ProgressSorte valueOf( final String name ) {
			
			for ( int i=0; i < VALUES.length; ++i ) {
				if ( VALUES[i].name.equals(name) ) {
					return VALUES[i];
				}
			}
			return null;
		}
		
		public String toString( ) {
			return "Progress Sorte [" + name + "]"; 
		}
		
	};
	
	private final static int START = 0;
	private final static int FERTIG = 100;
	
	public final static Progress READ_INI_FILES = 
		new Progress(ProgressSorte.READ_INI_FILES );
	
	public final static Progress READ_TABLE_DATA =
		new Progress( ProgressSorte.READ_TABLE_DATA );
	
	public final static Progress FORM_INIT =  
		new Progress( ProgressSorte.FORM_INIT );
	
	public final static Progress[] VALUES = new Progress[] { 
			READ_INI_FILES, READ_TABLE_DATA, FORM_INIT };
	
	private final ProgressSorte sorte;
	
	/**
	 * -1 means no progress has been set yet; isInitialized checks for 0 or more.
	 */
	private int prozentFertig = -1;
	
	private String kleinerText = "";

	public Progress( ProgressSorte sorte ) {
		this.sorte = sorte;
	}
	
	public synchronized Progress setProgress( int prozentFertig, String kleinerText ) {
		// Compares against the old value before it is replaced; after the warning the call still
		// goes on and updates the text.
		if ( prozentFertig < getProzentFertig() ) {
			Logger.SWFW.warn( "on " + this.toString() 
					+ " tried to set Progress to "  + prozentFertig 
					+ " (since <= silently ignored)");
		}
		// The value never goes down and never passes 100: from 40, a call with 30 keeps 40 and a
		// call with 150 gives 100.
		this.prozentFertig = Math.min( FERTIG, Math.max ( getProzentFertig(), prozentFertig ) );
		this.kleinerText = (kleinerText == null) ? "" : kleinerText;
		return this;
	}
	
	public synchronized Progress setProgress( int prozentFertig ) {
		return setProgress ( prozentFertig, "" );
	}
	
	public synchronized Progress setStart() {
		// Writing START directly first lets a stage go back to 0, which setProgress alone would
		// refuse.
		prozentFertig = START;
		return setProgress ( START );
	}
	
	public synchronized Progress setFertig() {
		return setProgress ( FERTIG );
	}
	
	public synchronized int getProzentFertig() {
		return prozentFertig;
	}
	
	public boolean isInitialized() {
		return getProzentFertig() >= 0;
	}

	public boolean isFertig() {
		return getProzentFertig() >= FERTIG;
	}
	
	public final String getName() {
		// An empty extra text leaves a trailing space after the stage name.
		return sorte.name + " " + kleinerText;
	}

	
	public String toString() {
		return sorte.toString() + " " + getProzentFertig() + "% fertig.";
	}
}
