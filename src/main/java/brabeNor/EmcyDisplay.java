/*
 * Polls a node's EMCY property on a Swing timer and shows up to 10 emergency messages in a JList,
 * newest first. Each tick reads again and again, with the timeStamp cursor as input, until a read
 * fails or returns no message, moving the cursor past each message. setOwner must be called before
 * enable, because each tick builds the device address from the owner's name.
 */
package brabeNor;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.Timer;

public class EmcyDisplay implements ActionListener {

	private JList list;
	private DefaultListModel model= new DefaultListModel();
	private final static int maxSize= 10;
	private Timer timer;
	private boolean enabled;
	private CanNodeDevice owner;
	
	/**
	 * Read cursor sent as the EMCY input: seconds, then a second counter; it starts at {0, 1}, and
	 * reset restores that.
	 */
	int[] timeStamp = new int[2];
	
	EmcyDisplay(JList l) {
		timeStamp[0]=0;
		timeStamp[1]=1;
		enabled=false;
		list=l;
		list.setModel(model);
		timer=new Timer(3000, this);
		reset();
		owner=null;
	}
	
	void setOwner(CanNodeDevice owner) {
		this.owner=owner;
	}
	
	/**
	 * Inserts at the top; once 10 items are shown, the bottom one is dropped first.
	 */
	void put(String text){	
		if(model.getSize() >= maxSize){
			model.remove(maxSize-1);		
		}
		model.add(0, text);
		
	}
	
	void reset(){	
		disable();		
		timeStamp[0] = 0;
		timeStamp[1] = 1;
		model.clear();		
	}
	
	/**
	 * Each of the first 10 entries is inserted at the top, so the list shows them reversed: {a, b,
	 * c} displays c, b, a.
	 */
	void fill(String[] text) {		
		model.clear();
		int size= (text.length>maxSize)?maxSize:text.length;
		for(int i=0; i<size; i++)
			model.add(0, text[i]);			
	}
	
    public void enable(){
    	// An initial delay of 0 makes the first poll run at once instead of after 3000 ms.
    	timer.setInitialDelay(0);
    	enabled=true;
    	timer.start();
    }

    public void disable(){
        timer.stop();
    	enabled=false;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {//timer event listener
    	if(!enabled)return;

    	String devname= new String(TicomView.BrabeNor.getServerPath() +"/"+ owner.getName());
    	EmcyData emcy= new EmcyData();
    	int error;
    	do {
	    	TDataType in= new TDataType(timeStamp);
	    	TDataType out= new TDataType(emcy);
	    	TLink l= new TLink(devname, "EMCY", out,in, (short) 1 );
	 		if((error=l.execute(1000))!=0) {
	 			put("reading EMCY link.execute error: "+error+", :" + l.getError(error));
	 		}else if(emcy.isMessage[0]>0) {		        
		        put(CanNodeDevice.getTimeStamp(emcy.timeStamp[0])+"."+Long.toString(emcy.timeStamp[1]) + " Emcy message: " + emcy.emcyText + ", error register = " +
		        		emcy.errorRegisterText + " "+ " manufacture specific code: {0x" + Integer.toHexString(emcy.manufactureSpecificCode[0] & 0xff)+
		        		" 0x"+ Integer.toHexString(emcy.manufactureSpecificCode[1] & 0xff)+ " 0x" + Integer.toHexString(emcy.manufactureSpecificCode[2] & 0xff) + " 0x"+
		        		Integer.toHexString(emcy.manufactureSpecificCode[3] & 0xff) + " 0x" + Integer.toHexString(emcy.manufactureSpecificCode[4] & 0xff)+"}" );
		        //continue reading after the last received message
		        timeStamp[0]=emcy.timeStamp[0];
		        // Adding 1 to the second counter makes the next read start past this message, so
		        // the same message is not listed twice.
		        timeStamp[1]=(int) (emcy.timeStamp[1]+1);
	 		}
	 		l.close();
    	}while(error==0 && emcy.isMessage[0]>0);
    	
    	timer.setDelay(3000);
    	
    }

}
