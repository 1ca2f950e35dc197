/*
 * Builds a larger color palette: the constructor copies the inherited default colors, appends ten
 * more and hands the combined array to loadColors.
 */
package de.pellerio.tine.apps.operationhistory;

import com.cosylab.gui.components.util.ColorManager;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A class extending {@link ColorManager} to add more default colors.
 *
 */
class AdvanceColorManager extends ColorManager {
	
	AdvanceColorManager() {
		// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before the
		// extra colors are appended.
		List<Color> list = new ArrayList<>(Arrays.asList(DEFAULT_COLORS));
		list.addAll(Arrays.asList(new Color[] {
				new Color( 144,144,144 ),   
				new Color( 164, 73, 164 ),
				new Color( 0, 162, 232 ),
				new Color( 128, 255, 0 ),
				new Color( 139, 126, 116 ),
				new Color( 200, 200, 200 ),
				new Color( 199, 103, 153 ),
				new Color(112, 146, 190),
				new Color(100, 255, 177),
				new Color( 226, 221, 129 )
		}));
		loadColors(list.toArray(new Color[list.size()]));
	}
}
