package de.pellerio.tine.apps.eadm;

/**
 * Package-private; only types in this package can implement or call it.
 */
interface PropertiesCallback  {

	/**This method is called when the properties have been loaded 
	 * 
	 * @param Properties the list of properties
	 */
	void dataLoaded(String[] Properties);
}
