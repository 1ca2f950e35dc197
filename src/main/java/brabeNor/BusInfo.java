/*
 * Builds a tagged structure named BUSINFO holding a bus status image: node count, up to 127 node
 * names and states, bus name, sync and time-producer states, bus speed, and two 64-byte text
 * fields. Every FixedString is created before its bytes are registered with addField, and initDone
 * runs last.
 */
package brabeNor;

import de.pellerio.tine.structUtils.TTaggedStructure;

/**
 * Diese Klasse beinhaltet die TICOM - Status Informationen.
 */
class BusInfo extends TTaggedStructure {

	private static final int MAX_NODE_IMAGE_COUNT = 127;
	/**
	 * HEARTBEAT_TIMEOUT lies outside the state values below, and the tree renderer has no case for
	 * it, so it falls to the default icon.
	 */
	public static final int HEARTBEAT_TIMEOUT  = 0x8000;
	public static final int BOOT_UP = 0;
	public static final int PREOPERATIONAL = 0x7f;
	public static final int OPERATIONAL = 0x05;
	public static final int STOPPED = 0x04; 
	 
	
	/**
	 * Scalars are kept as one-element arrays so addField receives them like the array fields.
	 */
	public int nNodes[] = new int[1];
	public FixedString nodeName[] = new FixedString[MAX_NODE_IMAGE_COUNT];
	public FixedString busName = new FixedString(33);
	public int nodeState[] = new int[MAX_NODE_IMAGE_COUNT];
	public int syncState[] = new int[1];
	public int timeProducerState[] = new int[1];
	public int busSpeed[] = new int[1];
	public FixedString ticomVersion[] = new FixedString[1];
	public FixedString ticomStartTime[] = new FixedString[1];

	// 
	// Konstruktor
	//
	BusInfo() {
		
		super("BUSINFO");
		
		int i;

		// generiere alle Instanzen
		for( i=0; i<MAX_NODE_IMAGE_COUNT; i++) {

			// Each name needs its own FixedString instance, because its byte array is what gets
			// registered.
			nodeName[i] = new FixedString(33);
		}

		// füge alle Elemente (Instanzen!!) zusammen in die gemeinsame Struct-Klasse zusammen
		addField(nNodes, "nNodes");
		for( i=0; i< MAX_NODE_IMAGE_COUNT; i++) {
			addField(nodeName[i].getBytes(), "nodeName" + i);
		}
		addField(busName.getBytes(), "busName");
		addField(nodeState, "nodeState");
		addField(syncState, "syncState");
		addField(timeProducerState, "timeProducerState");
		addField(busSpeed, "busSpeed");
		ticomVersion[0] = new FixedString(64);
		ticomStartTime[0] = new FixedString(64);
		addField(ticomVersion[0].getBytes(), "ticomVersion");
		addField(ticomStartTime[0].getBytes(), "ticomStartTime");

		// Called only after every field is added.
		initDone();
	}

}
