package de.pellerio.tine.apps.alarmview;

import java.awt.Color;

/**
 * The colour recomendations for the severity field
 */
public class OfficialColorRecomendations {

	/** The foreground color for NORMAL alarms */
	public static final Color NORMAL_FONT_COLOR = Color.BLACK;

	/** The background color for NORMAL alarms */
	public static final Color NORMAL_BACKGROUND_COLOR = new Color(61, 235, 61);

	/** The foreground color for INFORMATION alarms */
	public static final Color INFORMATION_FONT_COLOR = Color.BLACK;

	/** The background color for INFORMATION alarms */
	public static final Color INFORMATION_BACKGROUND_COLOR = new Color(153, 204, 255);

	/** The foreground color for WARNING alarms */
	public static final Color WARNING_FONT_COLOR = Color.BLACK;

	/** The background color for WARNING alarms */
	public static final Color WARNING_BACKGROUND_COLOR = Color.YELLOW;

	/** The foreground color for ERROR alarms */
	public static final Color ERROR_FONT_COLOR = Color.BLACK;

	/** The background color for ERROR alarms */
	public static final Color ERROR_BACKGROUND_COLOR = new Color(255, 60, 60);

	/** The foreground color for FATAL_ERROR alarms */
	public static final Color FATAL_ERROR_FONT_COLOR = Color.WHITE;

	/** The background color for FATAL_ERROR alarms */
	public static final Color FATAL_ERROR_BACKGROUND_COLOR = new Color(235, 0, 0);
}
