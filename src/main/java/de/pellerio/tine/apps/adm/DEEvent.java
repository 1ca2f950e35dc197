package de.pellerio.tine.apps.adm;

import java.util.EventObject;

/**
 * <p>
 * DEEvent is reference for messages sent by the editor to the main
 * user interface.
 * </p><br>
 * 
 * <b>Warning</b><br>
 * Note: The name of the Java file and the public class must match.
 * 
 */
public class DEEvent extends EventObject {

    /**
     * @serial Default serial version link.
     */
    private static final long   serialVersionUID    = 1L;
    
    /**
     * Event constant for busy state signalling.
     */
    public static final String  BUSY                = "BUSY"; //$NON-NLS-1$
    
    /**
     * Event constant for normal state signalling.
     */
    public static final String  NORMAL              = "NORMAL"; //$NON-NLS-1$
    
    /**
     * Event constant for history table problem signalling.
     */
    public static final String  HISTORY_ERROR       = "HISTORY_ERROR"; //$NON-NLS-1$
    
    /**
     * Event constant for availability of filter list from current form.
     */
    public static final String  MISSING_FILTERS     = "MISSING_FILTERS"; //$NON-NLS-1$
    
    /**
     * Event constant for availability of input files from a text area.
     */
    public static final String  MISSING_FILES       = "MISSING_FILES"; //$NON-NLS-1$
    
    /**
	 * Event constant for issuing an INVALID ENTRIES error.
	 */
	public static final String  INVALID_ENTRIES		= "INVALID_ENTRIES"; //$NON-NLS-1$
    
    /**
     * Event constant for issuing a NO HISTORY error.
     */
    public static final String  NO_HISTORY          = "NO_HISTORY"; //$NON-NLS-1$
    
    /**
     * Event constant for path/file loading.
     */
    public static final String  FILE_LOADED         = "FILE_LOADED"; //$NON-NLS-1$

    /**
     * Event constant for no file loading.
     */
    public static final String  NO_FILE_LOADED      = "NO_FILE_LOADED"; //$NON-NLS-1$

    /**
     * Event constant for editing step.
     */
    public static final String  EDIT                = "EDIT"; //$NON-NLS-1$
    
    /**
     * Event constant for cloning step.
     */
    public static final String  CLONE               = "CLONE"; //$NON-NLS-1$
    
    /**
     * Event constant for new method, which creates empty form.
     */
    public static final String  NEW                 = "NEW"; //$NON-NLS-1$
    
    /**
     * Event constant for approving a change.
     */
    public static final String  APPROVE             = "APPROVE"; //$NON-NLS-1$
    
    /**
     * Event constant for cancelling a change.
     */
    public static final String  REFUSE              = "REFUSE"; //$NON-NLS-1$
    
    /**
     * Event constant for driver activitation/deactivation.
     */
    public static final String  ACTIVE              = "ACTIVE"; //$NON-NLS-1$
    
    /**
     * Event constant for map context change.
     */
    public static final String  CONTEXT             = "CONTEXT"; //$NON-NLS-1$
    
    /**
     * Event constant for server change.
     */
    public static final String  SERVER              = "SERVER"; //$NON-NLS-1$
    
    /**
     * Event constant for graphic device name change.
     */
    public static final String  NAME                = "NAME"; //$NON-NLS-1$
    
    /**
     * Event constant for driver polling property change.
     */
    public static final String  PROPERTY            = "PROPERTY"; //$NON-NLS-1$
    
    /**
     * Event constant for array size change.
     */
    public static final String  SIZE                = "SIZE"; //$NON-NLS-1$
    
    /**
     * Event constant for TINE format update.
     */
    public static final String  FORMAT              = "FORMAT"; //$NON-NLS-1$
    
    /**
     * Event constant for property values update.
     */
    public static final String  PROPETY_VALUES      = "PROPERTY_VALUES"; //$NON-NLS-1$

    /**
     * Event constant for filter property update.
     */
    public static final String  FILTERS             = "FILTERS"; //$NON-NLS-1$

    /**
     * Event constant for driver device prepend-keyword information update.
     */
    public static final String  PREPEND_KEYWORD     = "PREPEND_KEYWORD"; //$NON-NLS-1$

    /**
     * Event constant for data input transmission from main form to others. 
     */
    public static final String  DATA_INPUT          = "DATA_INPUT"; //$NON-NLS-1$
    
    /**
     * Event constant for structure list transmission from main form to others. 
     */
    public static final String  STRUCTURE_LIST      = "STRUCTURE_LIST"; //$NON-NLS-1$

    /**
     * @serial Property name.
     */
    private String     property;
    
    /**
     * @serial Value for current event.
     */
    private Object     value;

    /**
     * Constructs DEEvent for event firing.
     * 
     * @param source references the source object.
     * @param property provides the property name to be notified.
     * @param value represents the update value.
     */
    public DEEvent(final Object source, final String property, final Object value) {
        // EventObject throws IllegalArgumentException for a null source. Its source field is
        // transient, so a deserialized event has a null source.
        super(source);
        // Any string, including null, is accepted unchecked. Listeners tell events apart by
        // comparing it with the constants above. PROPETY_VALUES carries the string
        // "PROPERTY_VALUES".
        this.property = property;
        // The reference is stored as given, not copied. Listeners share the sender's object, and
        // serializing the event needs a serializable value.
        this.value = value;
    }

    /**
     * Constructs DEEvent for event firing.
     * 
     * @param source references the source object.
     * @param property provides the property name to be notified.
     */
    public DEEvent(final Object source, final String property) {
        // For signal-only events such as BUSY or NORMAL, the value is null.
        this(source, property, null);
    }

    /**
     * Obtains property name for this event.
     * 
     * @return the property name.
     */
    public String getProperty() {
        // Compare with equals rather than ==, so strings built at run time still match the
        // constants.
        return property;
    }

    /**
     * Obtain the event value.
     * 
     * @return the value of generated event.
     */
    public Object getValue() {
        // May be null. Its type depends on the property, and the receiver must cast it
        // accordingly.
        return value;
    }

    
}
