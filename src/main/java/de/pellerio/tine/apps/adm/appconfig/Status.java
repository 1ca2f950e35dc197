package de.pellerio.tine.apps.adm.appconfig;

/**
 * Represents the state of the configuration (configurations or list of
 * configurations) whose status could be: a) CHANGED - something has been
 * changed in the authoring area but not saved b) SAVED - the configuration as
 * seen in the authoring area has been successfully saved c) CLEAN - there is no
 * difference between the current databases and the serverside view of the DB
 */
public enum Status {
	/**
	 * When saving, only CHANGED names are written unless the whole name list is resaved.
	 */
	CHANGED, SAVED, CLEAN
}
