package de.pellerio.mst.libs.framework.mstapp.util.observables.setvalue;

import javax.swing.AbstractButton;

/**
 * This convenience class serves adding all the selectable items, that are
 * supposed to change their "selected" value, id est to call the method
 * "setSelected(boolean)"
 */
public class SetSelectedManager extends SetValueManager {

    /**
     * 
     * @param startValue - the initial selected state
     */
    public SetSelectedManager(final boolean startValue) {
    	super(Boolean.valueOf(startValue) , "setSelected");
        // setSelected takes a primitive boolean, and getMethod does not unbox. A lookup with
        // Boolean.class, taken from the start value, would fail with NoSuchMethodException.
        forceParameterTypes(new Class[] { boolean.class });
    }

    /**
     * 	@param value - new selected 
     */
    public void setSelected(final boolean value) {
        // Boolean.valueOf yields shared instances, so repeating the current state is skipped by
        // the identity check in setValue.
        super.setValue(Boolean.valueOf(value));
    }

    /**
     * @param item - add the button, that's setSelected method is now called every time it is necessary.
     */
    public void add(AbstractButton item) {
        super.addObject(item);
    }

}
