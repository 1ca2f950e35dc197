package de.pellerio.tine.apps.alarmview;

public interface Constants
{
    /** GUI command: suspend receiving notifications from alarm engine.
     */
    final public static String CMD_SUSPEND = "Suspend";

    /** GUI command: resume receiving notifications from alarm engine.
     */
    final public static String CMD_RESUME = "Resume";
    
    /** GUI command: open alarm definitions viewer.
     */
    final public static String CMD_OPEN_DEFINITIONS = "OpenDef";

    /** GUI command: open alarm frontend.
     */
    final public static String CMD_OPEN_FEC = "OpenFEC";
    
    /** GUI command: open operation historian.
     */
    final public static String CMD_OPEN_OH = "OpenOperationHistory";
    
    /** GUI command: open event archive viewer.
     */
    final public static String CMD_OPEN_EAV = "OpenEventArchiveViewer";
}
