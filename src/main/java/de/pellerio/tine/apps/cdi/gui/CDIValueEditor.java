/*
 * Contract for value editors: initialize with the data model, current value and options, then read
 * the result with getValue and label the editor with getShortDescription.
 */
package de.pellerio.tine.apps.cdi.gui;

import de.pellerio.tine.apps.cdi.CDIDataModel;

public interface CDIValueEditor {
    
    String getShortDescription();
    Object getValue();
    void initialize(CDIDataModel model, Object value, String ... options);

}
