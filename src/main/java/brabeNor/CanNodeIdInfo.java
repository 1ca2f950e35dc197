/*
 * Tagged structure named NODEIDINFO that CanNodeDevice.readNodeIdInfo fills from the node's IdInfo
 * property. The six identity numbers are one-element int arrays and the three names are 33-byte
 * FixedStrings. Each FixedString registers its own backing array, so decoded bytes show up
 * directly through its toString.
 */
package brabeNor;

import de.pellerio.tine.structUtils.TTaggedStructure;

public class CanNodeIdInfo extends TTaggedStructure {
	public int[]         nodeId= new int[1];
    public int[]		 deviceType= new int[1];
    public int[]		 vendorId= new int[1];
    public int[]		 productCode= new int[1];
    public int[]		 revisionNumber= new int[1];
    public int[]		 serialNumber= new int[1];
    public FixedString   manufactureDeviceName= new FixedString(33);
    public FixedString   hardwareVersion= new FixedString(33);
    public FixedString softwareVersion= new FixedString(33);
    
    CanNodeIdInfo(){
    	super("NODEIDINFO");
    	addField(nodeId,"nodeId");
    	addField(deviceType,"deviceType");
    	addField(vendorId,"vendorId");
    	addField(productCode,"productCode");
    	addField(revisionNumber,"revisionNumber");
    	addField(serialNumber,"serialNumber");
        addField(manufactureDeviceName.getBytes(),"manufactureDeviceName");
    	addField(hardwareVersion.getBytes(),"hardwareVersion");
        addField(softwareVersion.getBytes(),"softwareVersion");
    	// initDone follows the last addField and completes the field list.
    	initDone();		
    }

    
    
};
