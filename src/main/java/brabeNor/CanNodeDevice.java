/*
 * Represents one CAN node that is reached through TINE links at the server path plus the node
 * name, and keeps the node's Swing views up to date. It uses two kinds of link. One-shot links
 * execute and are closed at once: NMT requests, heartbeat settings, id info, PDO lists, and object
 * dictionary reads and writes. Attached links have callbacks that refresh the labels and tables:
 * NMT statistics, heartbeat settings, and one link per mapped TPDO variable. readNodeData has to
 * run before the per-variable links exist, because it fills the TPDO array whose names they
 * subscribe to and builds the table model their callback updates. closeLinks shuts the attached
 * links and the flash programmer's links.
 */
package brabeNor;

import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;

import java.awt.Component;
import java.util.Calendar;
import java.util.Date;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Extends Node, whose callback(TLink) is overridden below and serves as the callback of the
 * StateStat link.
 */
public class CanNodeDevice extends Node {
	private TLink HeartBeatLink;
	private TLink HeartBeatControlLink;
	/**
	 * Holds the NMT state as an int; callback overwrites it from slot 9 of each StateStat update.
	 */
	private NodeState state;
	
	private CanNodeIdInfo canNodeIdInfo;
	/**
	 * The constructors fill every slot, so TPDOvariables and RPDOvariables reads decode into
	 * existing objects; 128 entries bound how many mapped variables one node can list.
	 */
	private PdoMappedVariable[] TpdoVariables=new PdoMappedVariable[128];
	private PdoMappedVariable[] RpdoVariables=new PdoMappedVariable[128];
	/**
	 * Decode target of the StateStat link: slots 0 to 3 count entries into reset, pre-operational,
	 * operational and stopped, slots 4 to 7 hold the matching entry times in seconds, slot 8 the
	 * time the heartbeat was lost, and slot 9 the current state.
	 */
	private int[] NMTcountersAndTime= new int[10];
	private TLinkCallback hbeatControlCallback= new HbeatControlCallback();
	
	/**
	 * Command values for requestNMT, which writes them to the node's NMState property.
	 */
	public final static int  NMTREQ_RESET=0x81;
	public final static int  NMTREQ_PREOPERATIONAL=0x80;
	public final static int  NMTREQ_OPERATIONAL=0x01;
	public final static int  NMTREQ_STOP=0x02;
	
	/**
	 * Parallel to TpdoVariables: slot i holds the attached link for TpdoVariables[i], so an index
	 * found by the shared callback is also the table row.
	 */
	private TLink[] AutomaticVariableLink= new TLink[128];
	private TLinkCallback automaticVariableLinkCallback= new AutomaticVariableLinkCallback();	
	
	private TPDOvariablesTableModel tPdoVariablesTableModel;
	private RPDOvariablesTableModel rPdoVariablesTableModel;
	
	private FlashProgrammer flashProgrammer;
	
	/**
	 * Binds the flash programmer's links to this node's address, so the name must already be set.
	 */
	void flashProgrammerAssignDevice() {
		flashProgrammer.attachLinks(TicomView.BrabeNor.getServerPath(), getName());
	}
	
	/**
	 * A null displayer is still handed to the programmer, but there is then no data source to set.
	 */
	void setProgrammerDisplay(FlashProgrammerDisplayer fpd) {
		flashProgrammer.setFlashProgrammerDisplayer(fpd);
		if ( fpd != null) {
			fpd.setDataSource(flashProgrammer);
		}
	}
	
	private void closeFlashProgrammerLinks() {
		flashProgrammer.closeLinks();
	}
	
	/**
	 * Shared by all per-variable links. It finds the TPDO slot whose name equals the link's
	 * property and copies the 16-byte double[2] buffer as 8 value bytes followed by 8 time-stamp
	 * bytes. It then refreshes that table row. Only the first matching slot is updated, and a
	 * property that matches no slot is ignored.
	 */
	class AutomaticVariableLinkCallback implements TLinkCallback {
		public void callback(TLink link) {			
			for(int i=0; i< TpdoVariables.length; i++) {
				if(link.getProperty().equals(TpdoVariables[i].variableName.toString())) {
					//copy data
					for(int j=0; j<8; j++)
						TpdoVariables[i].dataValue[j]=link.getOutputDataObject().getDataBuffer(0)[j];
					//copy time stamp
					for(int j=0; j<8; j++)
						TpdoVariables[i].updateTime[j]=link.getOutputDataObject().getDataBuffer(0)[j+8];					
					// tPdoVariablesTableModel is set by fillTpdoTable, which readNodeData calls
					// before it attaches these links.
					tPdoVariablesTableModel.rowChanged(i);
					return;
				}
			}		
		}	
	}
	
	/**
	 * Decodes the two ints that setHeartBeatControl writes, the enabled flag then the period, into
	 * the heartbeat labels; a nonzero link status only logs and leaves the labels unchanged.
	 */
	class HbeatControlCallback implements TLinkCallback { 	
	    public void callback(TLink link){

	        if (link.getLinkStatus() != 0){	       	   
	            System.out.println("HBeatControlCallback error: " + link.getLinkStatus() + ", " + link.getError(link.getLinkStatus()));
	            return;
	        }
	        //data was updated
	        
	        int[] h=new int[2];
	        link.getOutputDataObject().getData(h);
	          
	      TicomView.BrabeNor.JLabel_heartbeatEnabled.setText((h[0]!=0)?"YES":"NO");
	      TicomView.BrabeNor.JLabel_heartbeatPeriod.setText(Integer.toString(h[1]));
	    }
	}
	
	/**
	 * Default node: the name is unknown and the state is 0, with the same pre-allocated PDO slots
	 * as the named constructor.
	 */
	CanNodeDevice(){		
		setName("unknown");
		state=new NodeState();
		state.set(0);
		canNodeIdInfo=new CanNodeIdInfo();
		
		flashProgrammer= new FlashProgrammer();
		
		for(int i=0; i<TpdoVariables.length; i++)
			TpdoVariables[i]=new PdoMappedVariable();

		for(int i=0; i<RpdoVariables.length; i++)
			RpdoVariables[i]=new PdoMappedVariable();
	};
	
	
	CanNodeDevice(String name, int state){		
		setName(name);
		this.state=new NodeState(state);
		canNodeIdInfo=new CanNodeIdInfo();
		
		flashProgrammer= new FlashProgrammer();
		
		for(int i=0; i<TpdoVariables.length; i++)
			TpdoVariables[i]=new PdoMappedVariable();

		for(int i=0; i<RpdoVariables.length; i++)
			RpdoVariables[i]=new PdoMappedVariable();
	}

	/**
	 * Closes the per-variable links first, then the heartbeat pair, then the flash programmer's
	 * links.
	 */
	public void closeLinks() {
		closeAutomaticVariableLinks(); 
		closeHeartBeatLink();
		closeFlashProgrammerLinks();
		
	};

	@Override
	public void showControlPanel(){
		TicomView.BrabeNor.showCanNodeControlPanel(this);
	}
	
	public String getNodeStateString(){
		return state.toString();		
	}
	
	public int getNodeState(){
		return state.get();
	}
	
	public void setNodeState(int st){
		 state.set(st);
	}
	
	/**
	 * One-shot write of a single int to NMState with a 1000 timeout on execute; for example,
	 * requestNMT(NMTREQ_STOP) sends 0x02. The link is closed whether or not execute fails, and the
	 * execute result is returned, where 0 means success.
	 */
	public int requestNMT(int requestedNMTstate) {
		String devname= new String(TicomView.BrabeNor.getServerPath() +"/"+ getName());
		int[] req= new int[1];
		req[0]= requestedNMTstate;
		TDataType din= new TDataType(req);
		
		TLink l= new TLink(devname, "NMState",null, din, (short) 2 );
		int error;
		if((error=l.execute(1000))!=0) {
			System.out.println("Error execute (requestNMT): "+l.getLinkStatus());
		}
		l.close();
		return error;
	}
	
	/**
	 * Attaches StateStat, decoding into NMTcountersAndTime with this object's callback, and
	 * HbeatControl, decoding into a local two-int buffer with hbeatControlCallback. Attach
	 * failures are only logged; an exception skips the remaining steps and is printed.
	 */
	void attachHeartBeatLink() {
		TDataType dout;
		try
        {    
			String devname= new String(TicomView.BrabeNor.getServerPath() +"/"+ getName());
            
			dout=new TDataType(this.NMTcountersAndTime);
			HeartBeatLink= new TLink(devname, "StateStat", dout, null , (short) 1);
	        if (HeartBeatLink.attach((short) 3, this, 1000) <0) {
	        	System.out.println("Error attaching link (HeartBeatLinkHandle): "+HeartBeatLink.getLinkStatus());
	        }
	        
	        int[] hbeatState= new int[2];
	        dout=new TDataType(hbeatState);
	        HeartBeatControlLink= new TLink(devname, "HbeatControl", dout, null, (short) 1);
	        if(HeartBeatControlLink.attach((short) 3,hbeatControlCallback,1000)<0) {
	        	System.out.println("Error attaching link (HeartBeatControlLink) : "+HeartBeatControlLink.getLinkStatus());
	        }
        }
        catch(Exception e)
        {
            System.out.println(e);
        }
	}
	
	/**
	 * The null checks cover a node whose heartbeat links were never attached.
	 */
	private void closeHeartBeatLink() {
		if(HeartBeatLink!=null) {
			HeartBeatLink.close();
		}
		
		if(HeartBeatControlLink!=null)
			HeartBeatControlLink.close();		
	}	
	
	/**
	 * Runs on each StateStat update. It copies slot 9 into the node state, notifies Node
	 * listeners, makes the label of the current state opaque, and writes the counters and entry
	 * times. A nonzero link status is logged, but the labels are still refreshed from the buffer.
	 */
	@Override
	public void callback(TLink link) {
		if (link.getLinkStatus() != 0){
            System.out.println("HeartBeat info link error = "+link.getLinkStatus());
        }
		
        //the last element holds the current NMT state
        int newState= NMTcountersAndTime[9];
        state.set(newState);
        fireNodeChanged(new NodeChangedEvent());
        
        // Bit 0x8000 of the state flags a lost heartbeat. The other labels compare the whole
        // value, so when that bit is set none of 0, 127, 5 or 4 matches; for example, 0x8005
        // lights only the no-heartbeat label.
        TicomView.BrabeNor.JLabel_noHeartBeatTime.setOpaque(((newState & 0x8000) != 0));
        TicomView.BrabeNor.JLabel_resetEntryTime.setOpaque(newState==0);
        TicomView.BrabeNor.JLabel_preoperationalEntryTime.setOpaque(newState==127);
        TicomView.BrabeNor.JLabel_operationalEntryTime.setOpaque(newState==5);
        TicomView.BrabeNor.JLabel_stopEntryTime.setOpaque(newState==4);
        
        TicomView.BrabeNor.JLabel_resetEntryTime.repaint();
        TicomView.BrabeNor.JLabel_preoperationalEntryTime.repaint();
        TicomView.BrabeNor.JLabel_operationalEntryTime.repaint();
        TicomView.BrabeNor.JLabel_stopEntryTime.repaint();
        TicomView.BrabeNor.JLabel_noHeartBeatTime.repaint();
        
        TicomView.BrabeNor.JLabel_resetCounter.setText(Integer.toString(NMTcountersAndTime[0]));
        TicomView.BrabeNor.JLabel_resetEntryTime.setText(getTimeStamp(NMTcountersAndTime[4]));
        
        TicomView.BrabeNor.JLabel_preOperationalCounter.setText(Integer.toString(NMTcountersAndTime[1]));
        TicomView.BrabeNor.JLabel_preoperationalEntryTime.setText(getTimeStamp(NMTcountersAndTime[5]));
        
        TicomView.BrabeNor.JLabel_operationalCounter.setText(Integer.toString(NMTcountersAndTime[2]));
        TicomView.BrabeNor.JLabel_operationalEntryTime.setText(getTimeStamp(NMTcountersAndTime[6]));
        
        TicomView.BrabeNor.JLabel_stoppedCounter.setText(Integer.toString(NMTcountersAndTime[3]));
        TicomView.BrabeNor.JLabel_stopEntryTime.setText(getTimeStamp(NMTcountersAndTime[7]));
        
        TicomView.BrabeNor.JLabel_noHeartBeatTime.setText(getTimeStamp(NMTcountersAndTime[8]));
	}
	
	 /**
	  * Formats epoch seconds as dd.MM.yyyy, HH:mm:ss in the default time zone; 0 gives an empty
	  * string, so unset entry times show blank. Multiplying by (long)1000 keeps large values such
	  * as 2,000,000,000 s from overflowing int.
	  */
	 public static String getTimeStamp( int seconds ){
		    if(seconds==0)return "";
		    
		 	Calendar c=Calendar.getInstance();
		    c.setTime(new Date(seconds*(long)1000));
		    
		    String s=new String();
		    s= String.format("%02d", c.get(Calendar.DAY_OF_MONTH)) + "." + String.format("%02d", c.get(Calendar.MONTH)+1) + "." +String.format("%04d", c.get(Calendar.YEAR))
		    		+", "+ String.format("%02d", c.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", c.get(Calendar.MINUTE)) + ":" + String.format("%02d", c.get(Calendar.SECOND));

		    return s;
		  }
	 
	 /**
	  * Same layout built from epoch milliseconds, plus a trailing millisecond field printed
	  * without padding, so 5 ms ends in ".5".
	  */
	 public static String getTimeStamp( long miliseconds ){
		    if(miliseconds==0)return "";
		    
		 	Calendar c=Calendar.getInstance();
		 	c.setTime(new Date(miliseconds));
		    
		    String s=new String();
		    s= String.format("%02d", c.get(Calendar.DAY_OF_MONTH)) + "." + String.format("%02d", c.get(Calendar.MONTH)+1) + "." +String.format("%04d", c.get(Calendar.YEAR))
		    		+", "+ String.format("%02d", c.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", c.get(Calendar.MINUTE)) + ":" + 
		    		String.format("%02d", c.get(Calendar.SECOND))+ "."+ String.format("%d", c.get(Calendar.MILLISECOND));

		    return s;
		  }
	 
	 
	    /**
	     * Writes {1 or 0, period} to HbeatControl, the layout that HbeatControlCallback decodes,
	     * and returns the execute result after closing the link.
	     */
	    public int setHeartBeatControl(boolean heartBeatOn, int period){
	    	String devname= new String(TicomView.BrabeNor.getServerPath() +"/"+ getName());
			int[] req= new int[2];
			req[0]= (heartBeatOn==true)?1:0;
			req[1]= period;
			
			TDataType din= new TDataType(req);
			
			TLink l= new TLink(devname, "HbeatControl",null, din, (short) 2 );
			int error;
	        if((error=l.execute(1000))!=0) {
				System.out.println("Error execute (setHeartBeatControl): "+l.getLinkStatus());
			}
			l.close();
			return error;
	        
	    }

	    /**
	     * Reads IdInfo straight into canNodeIdInfo, so getCanNodeIdInfo returns the last decoded
	     * values; on failure the error is logged and returned and the object is not reset.
	     */
	    public int readNodeIdInfo(){ 
	    	String devname= new String(TicomView.BrabeNor.getServerPath() +"/"+ getName());
	    	TLink link= new TLink(devname, "IdInfo", new TDataType(canNodeIdInfo), null, (short) 1);
			int error;
			if((error=link.execute(1000))!=0) {
				System.out.println("readNodeIdInfo link.execute error: "+error+", :" + link.getError(error));
			}
			link.close();
			return error;
	    }
	    
	    public CanNodeIdInfo getCanNodeIdInfo(){
	        return canNodeIdInfo;
	    }

	    /**
	     * Reads both PDO lists into their arrays in place. The TPDO table and the per-variable
	     * links are rebuilt right after the TPDO read, even if it failed. Only the RPDO result is
	     * returned; the TPDO error is only logged.
	     */
	    public int readNodeData(){
	    	int error;
			String devname= new String(TicomView.BrabeNor.getServerPath() +"/"+ getName());
			TLink link= new TLink(devname, "TPDOvariables", new TDataType(TpdoVariables), null, (short) 1);
			if( (error= link.execute(1000)) !=0) {
				System.out.println("readNodeData (TPDO) link.execute error: "+error+", :" + link.getError(error));
			}
			link.close();
			fillTpdoTable();
			attachAutomaticVariableLinks();
			
			link= new TLink(devname, "RPDOvariables", new TDataType(RpdoVariables), null, (short) 1);
			if( (error= link.execute(1000)) !=0) {
				System.out.println("readNodeData (RPDO) link.execute error: "+error+", :" + link.getError(error));
			}
			link.close();
			fillRpdoTable();
	        return error;
	    }
	    
	    
	    
	    /**
	     * Closes the old per-variable links, then attaches one per TPDO slot up to the first slot
	     * whose index[0] is 0, which ends the list; with 3 mapped variables, slots 0 to 2 get
	     * links.
	     */
	    private void attachAutomaticVariableLinks(){
	    	closeAutomaticVariableLinks();
	    	for (int i = 0; i < TpdoVariables.length; i++) {
	            if (TpdoVariables[i].index[0] == 0)
	                return;
        		AutomaticVariableLink[i]=attachAutomaticVariableLink(TpdoVariables[i].variableName.toString(), TpdoVariables[i].dataFormat[0]);
	    	}
	    }
	    
	    /**
	     * Subscribes to one variable with a double[2] buffer of 16 bytes, which the shared
	     * callback splits into value and time stamp. The link is returned even when attach reports
	     * an error.
	     */
	    private TLink attachAutomaticVariableLink(String varName, int format){	   
	    	String devname= new String(TicomView.BrabeNor.getServerPath() +"/"+ getName());

	        double[] data= new double[2];;
	        TDataType dout= new TDataType(data);
	        TLink autoVarLink= new TLink(devname, varName, dout, null, (short) 1);
	        int error;
	        if((error=autoVarLink.attach((short) 3, automaticVariableLinkCallback, 500))<0) {
	        	System.out.println("Error: " +error + " attach link (attachAutomaticVariableLink) : "+autoVarLink.getLinkStatus());
	        }
	        
	        return autoVarLink;
	    }    	    

	    /**
	     * Builds a fresh table model over TpdoVariables and stores it for the callback, then turns
	     * column 3 into a button column capped at 200 pixels; the new renderer wraps the column's
	     * existing one.
	     */
	    private void fillTpdoTable(){	     	
			 TicomView.BrabeNor.JTable_tPdoVariables.setModel(tPdoVariablesTableModel= new TPDOvariablesTableModel(this,TpdoVariables));
			 TableColumnModel columnModel= TicomView.BrabeNor.JTable_tPdoVariables.getColumnModel();
			 TableColumn buttonColumn= columnModel.getColumn(3);
			 buttonColumn.setCellRenderer(new TableCellButtonRenderer(buttonColumn.getCellRenderer()));
			 buttonColumn.setCellEditor(new TableCellButtonEditor(TicomView.BrabeNor.JTable_tPdoVariables, new JCheckBox()));
			 buttonColumn.setMaxWidth(200);
	    }

	    /**
	     * Gives the RPDO table the same button column, plus an editor on the value column that
	     * marks the status column when an edit is committed.
	     */
	    private void fillRpdoTable(){
	    	  TicomView.BrabeNor.JTable_rPdoVariables.setModel(rPdoVariablesTableModel= new RPDOvariablesTableModel(this.getName(),RpdoVariables));
			 TableColumnModel columnModel= TicomView.BrabeNor.JTable_rPdoVariables.getColumnModel();
			 TableColumn buttonColumn= columnModel.getColumn(3);
			 buttonColumn.setCellRenderer(new TableCellButtonRenderer(buttonColumn.getCellRenderer()));
			 buttonColumn.setCellEditor(new TableCellButtonEditor(TicomView.BrabeNor.JTable_rPdoVariables, new JCheckBox()));
			 buttonColumn.setMaxWidth(200);
			 
			 //add cell editor for the value column
			 TableColumn valueColumn= columnModel.getColumn(1);
		    
		    final JTextField valueTextField = new JTextField();
			valueColumn.setCellEditor(new DefaultCellEditor(valueTextField){
				// Row of the cell being edited, recorded when the editor opens; it is -1 until the
				// first edit.
				private int currentRow=-1;
				  public int getClickCountToStrat() {
				    return 1;	
				  }

				  @Override
				  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row,
			              int column) {
					  currentRow=row;
					  return super.getTableCellEditorComponent(table, value, isSelected, row,
				              column);					
				  }
				  
				  // Writes the not-sent marker into column 2 of the edited row before the edit is
				  // finished.
				  @Override
				  public boolean stopCellEditing() {			
					  //mark the edited value as not yet sent
					  rPdoVariablesTableModel.setValueAt("new value, not sent", currentRow, 2);
					  rPdoVariablesTableModel.fireTableCellUpdated(currentRow, 2); 
						return super.stopCellEditing();						
				  }
			});
	    }
	    
	    private void closeAutomaticVariableLinks(){
	    	for (int i = 0; i < AutomaticVariableLink.length; i++){
	    		if(AutomaticVariableLink[i]!=null) {
	                AutomaticVariableLink[i].close();
	    		}
	    	}
	    }

	    /**
	     * Executes ODentry with {index, subindex} as input and an ODentryDataInfo as output. On
	     * error, the value label is cleared and the status label shows the code and text.
	     */
	    public void sdoRead(int index, int subindex){
	    	ODentryDataInfo output= new ODentryDataInfo();
	    	
	    	int[] input=new int[2];
	    	input[0]=index;
	    	input[1]=subindex;
	    
	    	String devname= new String(TicomView.BrabeNor.getServerPath() +"/"+ getName());
	    	TLink link= new TLink(devname, "ODentry", new TDataType(output), new TDataType(input), (short) 1);
			int error;
			if((error=link.execute(1000))!=0) {
				TicomView.BrabeNor.JLabel_odRead.setText("");
				TicomView.BrabeNor.JLabel_odReadStatus.setText("OD read error: " +error+", "+link.getError(error));				
			}else {            	
            	// output.dataCanType[0] chooses how CanData turns the raw bytes into text.
            	TicomView.BrabeNor.JLabel_odRead.setText(CanData.convertCanDataToString(output.data,output.dataCanType[0]));
            	TicomView.BrabeNor.JLabel_odReadStatus.setText(link.getLastError());
            }
			link.close();
	    
	    }

	    /**
	     * Writes the string's bytes as the entry's data with type -1 and size data.length(); a
	     * string longer than input.data throws ArrayIndexOutOfBoundsException. The status label
	     * shows the link's last error text whether or not execute failed.
	     */
	    public void sdoWrite(int  index, int  subindex, String  data){
	    	ODentryDataInfo input=new ODentryDataInfo();
	    	input.index[0]=index;
	    	input.subindex[0]=subindex;
	    	for(int i=0; i<data.getBytes().length; i++) 
	    		input.data[i]=data.getBytes()[i];
	    	input.dataSize[0]=data.length();
	    	input.dataCanType[0]=-1;

	    	String devname= new String(TicomView.BrabeNor.getServerPath() +"/"+ getName());
	    	TLink link= new TLink(devname, "ODentry", null, new TDataType(input), (short) 2);
			int error;
			if((error=link.execute(1000))!=0) {
				System.out.println("OD write error: "+error+", :" + link.getError(error)+", "+link.getLinkStatus());	    		
			}
            TicomView.BrabeNor.JLabel_odReadStatus.setText(link.getLastError());
			link.close();
	    
	    }
	    
}
