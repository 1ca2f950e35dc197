/*
 * Tagged structure named EMCY that receives one emergency record per EMCY read in EmcyDisplay. An
 * isMessage value above 0 marks that a record came back. timeStamp holds seconds and a second
 * counter that EmcyDisplay uses as its read cursor. Both texts are FixedStrings whose backing
 * arrays are registered directly.
 */
package brabeNor;

import de.pellerio.tine.structUtils.TTaggedStructure;

class EmcyData extends TTaggedStructure {
	public int[]          timeStamp= new int[2];
	public short[]        emcyCode= new short[1];
	public byte[]        errorRegister= new byte[1];
	public byte[]        manufactureSpecificCode= new byte[5];
	public byte[]        isMessage= new byte[1];
	public FixedString   errorRegisterText= new FixedString(207);
	public FixedString   emcyText= new FixedString(48);
	
	 EmcyData() {
	    	super("EMCY");
	    	addField(timeStamp,"timeStamp"); 
	    	addField(emcyCode,"emcyCode"); 
	    	addField(errorRegister,"errorRegister");
	    	addField(manufactureSpecificCode,"manufactureSpecificCode");
	    	addField(isMessage,"isMessage");
	    	addField(errorRegisterText.getBytes(),"errorregisterText");
	    	addField(emcyText.getBytes(),"emcyText");
	    	initDone();		
	    }    
}
