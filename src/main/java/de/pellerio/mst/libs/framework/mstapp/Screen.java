/*
 * Describes fixed screen regions (full screen, halves and quarters) as rectangles computed once
 * from the default toolkit's screen size when the class loads, with a top strip and a bottom strip
 * kept free. The nested SERVER class gives server window and icon sizes. Each region puts itself
 * into a shared map keyed by its index from its constructor. Building the VALUES array loads HALF
 * and QUARTER, so all their regions are in the map once Screen is initialized.
 */
package de.pellerio.mst.libs.framework.mstapp;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.HashMap;
import java.util.Map;

public final class Screen {
	
	private static final Dimension DIMENSION = Toolkit.getDefaultToolkit().getScreenSize();
	
	private static final int HEADER_HEIGHT = 41;
	private static final int TASKBAR_HEIGHT = 28;
	
	private static final int WIDTH = DIMENSION.width;
	/**
	 * The usable height leaves out both reserved strips; for a 1080 pixel screen it is 1080 - 41 -
	 * 28 = 1011.
	 */
	private static final int HEIGHT = DIMENSION.height - HEADER_HEIGHT - TASKBAR_HEIGHT;
	
	private static final int HALF_WIDTH = WIDTH/2;
	/**
	 * Integer halving drops an odd pixel: 1011 gives 505, so two halves cover 1010.
	 */
	private static final int HALF_HEIGHT = HEIGHT/2;

	private static final Map<Integer, Screen> values;
	
	static {
		// Must exist before FULL_SCREEN and the VALUES array run their constructors, which put
		// into this map; static initializers run in text order.
		values = new HashMap<Integer, Screen>(10);
	}

	public static final class SERVER {
		
		public static final int ICON_SIZE = WIDTH /7; 
		
		public static final int NORMAL_WIDTH = 515;
		public static final int NORMAL_HEIGHT = 530;
		
		public static final int SERVICE_WIDTH = 515;
		public static final int SERVICE_HEIGHT = 770;
		
		public static final Rectangle calcIconRectangle ( final int serverNo ) {
			int line = (serverNo - 1)/7;
			int positionInLine = serverNo - 1 - line*7;
			
			int x = ICON_SIZE*positionInLine;
			int y = ICON_SIZE*line;
			return new Rectangle ( 
					x, 
					y, 
					ICON_SIZE, ICON_SIZE );
		}

		public static final Rectangle calcServiceRectangle(
				final int xtraServiceWidth, 
				final int xtraServiceHeight) {
			// Width starts from NORMAL_WIDTH and height from SERVICE_HEIGHT, each grown by the
			// extra amount passed in.
			return new Rectangle(0, 0, NORMAL_WIDTH + xtraServiceWidth, SERVICE_HEIGHT + xtraServiceHeight);
		}

		public static final Rectangle calcNormalRectangle() {
			return new Rectangle(0, 0, NORMAL_WIDTH, NORMAL_HEIGHT );
		}

		private SERVER() {
			// private
		}
	}
		
	public static final class HALF {
		
		public static final Screen UPPER = 
			new Screen( "UPPER_HALF", 1, 0, HEADER_HEIGHT, WIDTH, HALF_HEIGHT ); 
		
		/**
		 * The lower half starts below the header plus one half height, e.g. 41 + 505 = 546.
		 */
		public static final Screen LOWER = 
			new Screen( "LOWER_HALF", 2, 0, HEADER_HEIGHT + HALF_HEIGHT, WIDTH, HALF_HEIGHT );
		
		public static final Screen LEFT = 
			new Screen( "LEFT_HALF", 3, 0, HEADER_HEIGHT, HALF_WIDTH, HEIGHT );
		
		public static final Screen RIGHT = 
			new Screen( "RIGHT_HALF", 4, HALF_WIDTH, HEADER_HEIGHT, HALF_WIDTH, HEIGHT ); 

		private HALF() {
			// private
		}
	}
	
	public static final class QUARTER {
		
		public static final Screen TOP_LEFT = 
			new Screen( "TOP_LEFT", 5, 0, HEADER_HEIGHT, HALF_WIDTH, HALF_HEIGHT );
		
		public static final Screen TOP_RIGHT = 
			new Screen( "TOP_RIGHT", 6, HALF_WIDTH, HEADER_HEIGHT, HALF_WIDTH, HALF_HEIGHT );
		
		public static final Screen BOTTOM_LEFT = 
			new Screen( "BOTTOM_LEFT", 7, 0, HEADER_HEIGHT + HALF_HEIGHT, HALF_WIDTH, HALF_HEIGHT );
		
		public static final Screen BOTTOM_RIGHT= 
			new Screen( "BOTTOM_RIGHT", 8, HALF_WIDTH, HEADER_HEIGHT + HALF_HEIGHT, HALF_WIDTH, HALF_HEIGHT );

		private QUARTER() {
			// private
		}
	}
	
	public static final Screen FULL_SCREEN = 
		new Screen("FULL_SCREEN", 0, 0, HEADER_HEIGHT, WIDTH, HEIGHT);
	
	public final String name;
	public final int index;
	
	public final int x;
	public final int y;
	public final int width;
	public final int height;
	
	private Screen ( String name, int index, int x, int y, int width, int height  ) {
		this.name = name;
		this.index = index;
		
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		
		// A second region with the same index replaces the first in the map.
		values.put( index, this );
	}
	
	public void setBoundsOnComponent( final Component component ) {
		component.setBounds( this.x, this.y, this.width, this.height );
	}
	
	@Deprecated
	public static final Screen[] VALUES = 
			new Screen[] { 
		FULL_SCREEN,
		HALF.UPPER, HALF.LOWER, HALF.LEFT, HALF.RIGHT, 
		QUARTER.TOP_LEFT, QUARTER.TOP_RIGHT, QUARTER.BOTTOM_LEFT, QUARTER.BOTTOM_RIGHT};
	
	public static final Screen[] getValues() {
		// Order follows the HashMap, not the VALUES array.
		return values.values().toArray(new Screen[0]);
	}
}
