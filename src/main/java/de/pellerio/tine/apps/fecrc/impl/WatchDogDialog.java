/*
 * Shows a modal dialog that lists a server's processes and starts, stops, initializes or
 * reconfigures them, picking one of two back ends from the OS string given to showDialog. For
 * Unix, a background thread polls a line-based text protocol over a socket every three seconds and
 * hands the parsed rows to UnixTableModel on the Swing thread. For any other OS, a TLink fills a
 * fixed array of ProcessInfo records that WinTableModel shows. Each button calls a command method
 * that returns null on success or an error text, which showError displays. When the dialog closes,
 * showDialog calls disconnect to stop polling and release the link and sockets.
 */
package de.pellerio.tine.apps.fecrc.impl;

import com.cosylab.application.AutoScalable;

import de.pellerio.tine.apps.common.function.MouseClickAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

@AutoScalable
public class WatchDogDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Table model for the Unix listing; setData replaces its rows as a whole.
	 */
	private class UnixTableModel extends AbstractTableModel {
		
		private static final long serialVersionUID = 1L;
		private UnixProcessInfo[]  processes = new UnixProcessInfo[0];
		
		public synchronized UnixProcessInfo get(int row){
			return processes[row];
		}
		
		/**
		 * Skips new data while a row is selected, so the selected index keeps pointing at the same
		 * process until a button action or a click clears the selection; getProcUpdate calls this
		 * on the Swing thread.
		 */
		public void setData(UnixProcessInfo[] data){
			if (getTable().getSelectedRow() < 0){
				processes = data;
				fireTableDataChanged();
			}
		}

		@Override
		public int getColumnCount() {
			return 3;
		}

		@Override
		public int getRowCount() {
			return processes.length;
		}

		@Override
		public synchronized Object getValueAt(int rowIndex, int columnIndex) {
			// A row outside the current array gives null instead of throwing.
			if (rowIndex < getRowCount() && rowIndex >= 0){
				switch(columnIndex){
				case 0 : return processes[rowIndex].description;
				case 1 : return processes[rowIndex].status;				
				case 2 : return processes[rowIndex].statusChange;				

				default : return null;
				}
			}
			else
			return null;
		}	
		
		/* (non-Javadoc)
		 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
		 */
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}
		/* (non-Javadoc)
		 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
		 */
		@Override
		public String getColumnName(int column) {
			switch(column){
			
			case 0 : return "Process Alias";
			case 1 : return "Status";
			case 2 : return "Status Change";
			
			default : return super.getColumnName(column);
			
			}
		}	
		
	}
	
	/**
	 * The table model for the processes' info
	 *
	 */
	private class WinTableModel extends AbstractTableModel {

		private static final long serialVersionUID = 1L;
		/**
		 * Holds the fixed slots that readProcesses also wraps for the monitoring link; unused
		 * slots have an empty alias.
		 */
		private ProcessInfo[]  processes = new ProcessInfo[0];
		
		public synchronized ProcessInfo get(int row){
			return processes[row];
		}
		
		public void setData(ProcessInfo[] data){
			// Same rule as the Unix model: an update is dropped while a row is selected.
			if (getTable().getSelectedRow() < 0){
				processes = data;
				fireTableDataChanged();
			}
		}
		
		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getColumnCount()
		 */
		public int getColumnCount() {
			return 4;
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getRowCount()
		 */
		public int getRowCount() {
			// Counts rows up to the first slot whose alias begins with a zero byte, so used slots
			// are expected at the front; with 5 filled slots out of 32, the table shows 5 rows.
			for(int i = 0; i < processes.length; i++){
				if (processes[i].alias.body[0] == 0){
					return i;
				}
			}
			return processes.length;
		}

		/* (non-Javadoc)
		 * @see javax.swing.table.TableModel#getValueAt(int, int)
		 */
		public synchronized Object getValueAt(int rowIndex, int columnIndex) {
			if (rowIndex < getRowCount() && rowIndex >= 0){
			switch(columnIndex){case 0 : return processes[rowIndex].alias.toString();
				case 1 : return (processes[rowIndex].autoRestart[0] > 0)? "YES":"NO";
				case 2 : return (processes[rowIndex].running[0] > 0)? "Started":"Stopped";
				// A stopped process shows its stop time. A running one shows its attach time when
				// that is set, otherwise its start time, and a zero time shows as an empty string.
				case 3 : if (processes[rowIndex].running[0] == 0){
						 return ProcessInfo.getTimeStamp(processes[rowIndex].stopped[0]);
					 }
					 else{
					 	if (processes[rowIndex].attached[0] > 0){
					 		return ProcessInfo.getTimeStamp(processes[rowIndex].attached[0]);
					 	}
					 	else{
					 		return ProcessInfo.getTimeStamp(processes[rowIndex].started[0]);
					 	}
					 }
			
			default : return null;
			}
			}
			else
				return null;
		}
		
		/* (non-Javadoc)
		 * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
		 */
		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}
		/* (non-Javadoc)
		 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
		 */
		@Override
		public String getColumnName(int column) {
			switch(column){
			case 0 : return "Process Alias";
			case 1 : return "Autorestart";
			case 2 : return "Status";
			case 3 : return "Status Change";
		
			
			default : return super.getColumnName(column);
			
			}
		}	
	}
	
	/**
	 * The parent panel
	 */
	private JPanel contentPanel;

	/**
	 * The table scroller for the processes
	 */
	private JScrollPane tableScroll;

	/**
	 * The processes table
	 */
	private JTable processTable;

	/**
	 * The process table model
	 */
	private WinTableModel winModel;
	/**
	 * Model used when the OS starts with unix; showDialog puts it on the table in place of
	 * winModel.
	 */
	private UnixTableModel unixModel;

	/**
	 * The button to initialize the selected process
	 */
	private JButton initButton;

	/**
	 * The button to initalize all processes
	 */
	private JButton initAllButton;

	/**
	 * The button panel
	 */
	private JPanel buttonPanel;

	/**
	 * The button to start all processes
	 */
	private JButton startAllButton;

	/**
	 * The button to stop all windows processes
	 */
	private JButton stopAllButton;

	/**
	 * The button to start a process 
	 */
	private JButton startButton;

	/**
	 * The button to stop the windows process
	 */
	private JButton stopButton;

	/**
	 * The button to turn the autorestart on
	 */
	private JButton autoRestartONButton;

	/**
	 * The button to turn autorestart off
	 */
	private JButton autoRestartOFFButton;

	/**
	 * The button to close the dialog
	 */
	private JButton closeButton;

    /**
     * The context of the service to pass info
     */
    private String  context;
    
    /**
     * The server machine name
     */
    private String  serverName;
    
    /**
     * Host for the Unix watchdog sockets opened on PORT.
     */
    private String  serverAddress;
    
    /**
     * The server's device name
     */
    private String  deviceName;
    /** 
     * The OS of the server 
     */
	private String os;

	/**
	 * The link to read the running proc info
	 */
	private TLink monitoringLink;

	/**
	 * Persistent connection that the polling thread reads and writes through getUpdate; command
	 * buttons open their own sockets in sendCommand.
	 */
	private Socket s;

	private BufferedReader rx;

	private PrintWriter tx;

	private Thread workerThread;
    

	
    /**
     * Number of ProcessInfo slots allocated for the link data.
     */
    private static final int MAX_PROCESS = 32;
    /**
     * TCP port of the Unix watchdog's text protocol.
     */
    private static final int PORT = 3510;

    
	/**
	 * Modal, so setVisible in showDialog blocks until the dialog is disposed.
	 */
	private void initialize() {
		setSize(680, 400);
		setTitle("Process Controller");
		setIconImage(Utilities.getImage("fecremotecontrol.png"));
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setModal(true);
		setContentPane(getContentPanel());
	}


	/**
	 * Returns the content panel
	 * @return the content panel
	 */
	private JPanel getContentPanel() {
		if (contentPanel == null) {
			contentPanel = new JPanel(new GridBagLayout());    
            contentPanel.add(getTableScroll(),    new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
            contentPanel.add(getButtonPanel(),    new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
            contentPanel.add(getCloseButton(),    new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(1, 6, 6, 6), 0, 0));
		}
		return contentPanel;

	}

	/**
	 * @return the close button
	 */
	private JButton getCloseButton() {
		if (closeButton == null) {
			closeButton = new JButton("Close"); 
			closeButton.setToolTipText("Close This Dialog");
			closeButton.addActionListener(e -> dispose());
		}
		return closeButton;
	}

	/**
	 * Returns the table scroller for the processes table
	 * @return the table scroller
	 */
	private JScrollPane getTableScroll() {
        if (tableScroll == null) {
            tableScroll = new JScrollPane(getTable()); 
            // A click on the scroll area clears the selection, which lets the next refresh through
            // setData.
            tableScroll.addMouseListener(MouseClickAdapter.click(e -> getTable().clearSelection()));
            tableScroll.setBorder(BorderFactory.createTitledBorder("Processes: "));
        }
        return tableScroll;

	}


	/**
	 * Returns the processes table
	 * @return the processes table
	 */
	private JTable getTable() {
		if (processTable == null){
			// Starts with the Windows model; showDialog swaps models according to the OS.
			processTable = new JTable((getWinModel()));
			processTable.setColumnSelectionAllowed(false);
			processTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}
		return processTable;
	}


	/**
	 * @return The process table model
	 */
	private WinTableModel getWinModel() {
        if (winModel == null){
        	winModel = new WinTableModel();
        }
        return winModel;		 
	 }

	private UnixTableModel getUnixModel() {
        if (unixModel == null){
        	unixModel = new UnixTableModel();
        }
        return unixModel;		 
	 }

	/**
	 * Returns the button panel 
	 * @return the button panel
	 */
	private JPanel getButtonPanel() {
		if (buttonPanel == null){
			buttonPanel = new JPanel(new GridBagLayout());
			buttonPanel.setBorder(BorderFactory.createTitledBorder("Process Control: "));
			
			startButton = new JButton("Start");
			startButton.setToolTipText("Start Selected Process");
			// Each action shows any returned error and then clears the selection, so table
			// refreshes are accepted again.
			startButton.addActionListener(e -> {
				showError(startSelectedProcess());
				getTable().clearSelection();
			});
			
			stopButton = new JButton("Stop");
			stopButton.setToolTipText("Stop Selected Process");
			stopButton.addActionListener(e -> {
				showError(stopSelectedProcess());
				getTable().clearSelection();
			});
			
			startAllButton = new JButton("Start All");
			startAllButton.setToolTipText("Start All Processes");
			startAllButton.addActionListener(e -> {
				showError(startAllProcesses());
				getTable().clearSelection();
			});
			
			stopAllButton = new JButton("Stop All");
			stopAllButton.setToolTipText("Stop All Processes");
			stopAllButton.addActionListener(e -> {
				showError(stopAllProcesses());
				getTable().clearSelection();
			});
			
			autoRestartONButton = new JButton("Auto Restart ON");
			autoRestartONButton.setToolTipText("Set the Auto Restart ON For the Selected Process");
			autoRestartONButton.addActionListener(e -> {
				showError(setAutoRestartON(true));
				getTable().clearSelection();
			});
			
			autoRestartOFFButton = new JButton("Auto Restart OFF");
			autoRestartOFFButton.setToolTipText("Set the Auto Restart OFF For the Selected Process");
			autoRestartOFFButton.addActionListener(e -> {
				showError(setAutoRestartON(false));
				getTable().clearSelection();
			});
			
			initButton = new JButton("Initialize");
			initButton.setToolTipText("Reinitialize Selected Process");
			initButton.addActionListener(e -> {
                showError(sendCommand("init", true));
                getTable().clearSelection();
            });
			
			initAllButton = new JButton("Initalize All");
			initAllButton.setToolTipText("Initialize All Processes");
			initAllButton.addActionListener(e -> {
                showError(sendCommand("init", false));
                getTable().clearSelection();
            });
			
		 	buttonPanel.add(startButton,        new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
			buttonPanel.add(stopButton,         new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
			buttonPanel.add(startAllButton,     new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
			buttonPanel.add(stopAllButton,      new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
			buttonPanel.add(autoRestartONButton,  new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
			buttonPanel.add(autoRestartOFFButton, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
            // The init buttons share grid cells 4 and 5 with the auto-restart buttons; showDialog
            // makes one pair visible and hides the other, and both init buttons start hidden.
            buttonPanel.add(initButton,           new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
            buttonPanel.add(initAllButton,        new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
			initAllButton.setVisible(false);
			initButton.setVisible(false);
		}
		return buttonPanel;
	}

	/**
	 * The constructor
	 * 
	 * This constructor creates the dialog
	 */
	public WatchDogDialog() {
		initialize();
	}
	
	/**
	 * The method to show the dialog window
	 */
	public String showDialog(Component owner, String os,  String context, String serverAddress, String serverName){
        this.context = context;
        this.serverAddress = serverAddress;
        this.serverName = serverName;
        this.deviceName = "/SERVICE/" + serverName + "/#0";
        this.os = os.toLowerCase();
        // Any OS string beginning with unix, in any letter case, selects the socket protocol;
        // everything else uses TLink.
        if (this.os.startsWith("unix")){
		   getTable().setModel(getUnixModel());
		   initButton.setVisible(true);
		   initAllButton.setVisible(true);
		   autoRestartONButton.setVisible(false);
		   autoRestartOFFButton.setVisible(false);
		 }
		else{
		   getTable().setModel(getWinModel());
		   initButton.setVisible(false);
		   initAllButton.setVisible(false);
		   autoRestartONButton.setVisible(true);
		   autoRestartOFFButton.setVisible(true);
		}
        String process = readProcesses();
		if (process != null) {
			disconnect();
			return process;
		}
		setLocationRelativeTo(owner);
		setVisible(true);
		disconnect();
		return null;
	}

	/**
	 * Stops the update thread and closes the link and the socket
	 */
	private void disconnect() {
		// Interrupting the worker ends its loop at the next sleep or loop check. Each resource is
		// closed only if it was created, so this also runs after a failed or partial connect.
		if (workerThread != null){
			workerThread.interrupt();
		}
		if (monitoringLink != null){			
			monitoringLink.close();
		}
		
		if (rx != null){
			try{
				rx.close();
			}   
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
		if (tx != null){
			tx.close();
		}
		
		if (s != null){
			try{
				s.close();
			}   
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Synchronized on the dialog, so one poll's request and reply finish before another poll
	 * starts.
	 */
	private synchronized void getUpdate(){
		getProcUpdate();
	}


	/**
	 * Reads the process list from the unix watchdog and updates the table model
	 */
	private void getProcUpdate() {
		try{
			tx.println("ls");
			String rxBuffer; String[] d; String change; String status; String name; String description;
			ArrayList<UnixProcessInfo> data = new ArrayList<>();
			
			while (true){
				rxBuffer = rx.readLine();
				if (rxBuffer == null || rxBuffer.equals(".")) break;
				d = rxBuffer.trim().split(" ");
				name = d[0];
				int i;
				change = null;
				status = null;
				// The change time is the first non-empty token after the name plus the token right
				// after it.
				for(i = 1; i < d.length - 1; i++){
					if (d[i].trim().length() != 0){
						change = d[i] + " " + d[i+1];
						break;
					}
				}
				
				// Skips both tokens of the change time before looking for the status.
				i = i + 2;
				for(; i < d.length; i ++){
					if (d[i].trim().length() != 0){
						status = d[i];
						break;
					}
				}
				description = "";
				// Walks back from the last token and prepends tokens until one starts with a
				// quote, which rebuilds a description that contains spaces.
				for(i = d.length - 1; i >= 0; i--){
					if (d[i].length() > 0 && d[i].charAt(0) == '"'){
						 description = d[i] + (description.isEmpty() ? "" : " ") + description;
						 break;
					}
					description = d[i] + (description.isEmpty() ? "" : " ") + description;
				}
				description = description.substring(1, description.length()-1); // get rid of quotes
				UnixProcessInfo info = new UnixProcessInfo(name, status, change, description);
				data.add(info);
			}
			// The rows are built on the worker thread and handed to the model on the Swing thread.
			SwingUtilities.invokeLater(() -> getUnixModel().setData(data.toArray(new UnixProcessInfo[data.size()])));
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Sends st and prints each reply line until the dot terminator.
	 */
	private void getStatUpdate(){
		try{
			tx.println("st");
			String rxBuffer; 
			while (true){
				rxBuffer = rx.readLine();
				if (rxBuffer.equals(".")) break;
				System.out.println("stat: " + rxBuffer);
			} 
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}


   
	/**
	 *  
	 * @return string with error or null
	 */
	private String readProcesses() {
	  // Returns null once reading is set up, or an error text otherwise. On Unix it opens the
	  // persistent socket and starts a named thread that polls every 3000 ms until it is
	  // interrupted; any other exception during a poll is printed and polling continues.
	  if (os.startsWith("unix")){
		try{
		  s = new Socket(serverAddress, PORT);
		  rx = new BufferedReader(new InputStreamReader(s.getInputStream()));
		  tx = new PrintWriter(s.getOutputStream(), true);
		  workerThread = new Thread(() -> {
		       while(!Thread.currentThread().isInterrupted()){
		    	   try{
		    		     getUpdate();
		    		     Thread.sleep(3000);
		    	   }
		    	   catch (InterruptedException e){
		    		      break;
		    	   }
		    	   catch(Exception e){
		    		      e.printStackTrace();
		    	   }
		        }
		  }, "WatchDog Update");
		  workerThread.start();
		  return null;
		}
		catch(Exception e){
			return "Cannot read processes. Error: " + e.getMessage();
		}
	  }
		
      // The model gets the same array that dout wraps for the link, so the callback below only has
      // to fire a change event.
      ProcessInfo[] processInfoData = new ProcessInfo[MAX_PROCESS];
      for (int i = 0; i < MAX_PROCESS; i++) processInfoData[i] = new ProcessInfo();
	  getWinModel().setData(processInfoData);
      TDataType dout = new TDataType(processInfoData);
      if (monitoringLink != null) monitoringLink.close();
      monitoringLink = new TLink(deviceName, "PROCESSINF", dout, null, (short)1);
      // On link status 0 the table is redrawn. fireTableDataChanged drops the selection, so the
      // previously selected row is selected again afterwards.
      int handle = monitoringLink.attach((short)3, l -> {
         if (l.getLinkStatus() == 0){
        	   int sr = getTable().getSelectedRow();
		       getWinModel().fireTableDataChanged();
		       getTable().getSelectionModel().setSelectionInterval(sr, sr);
		     }
	  }, 500);
      
      // A negative handle means the attach failed; the link is closed and the code is turned into
      // text.
      if (handle < 0){
    	  monitoringLink.close();
    	  return "Cannot read processes. Error: " + TErrorList.getErrorString(handle);
      }
      return null;
	}


	/**
	 * On Unix this sends init for the selected process through sendCommand. Elsewhere it runs
	 * ALIASSTART with the selected alias as a 64-character string, and it returns null when no row
	 * is selected.
	 */
	private String startSelectedProcess() {
		int row = getTable().getSelectedRow();
		if (os.startsWith("unix")){
			return sendCommand("init", true);
		}
		String alias = null;	 
		if (row >= 0){			
			alias = getWinModel().get(row).alias.toString();		
		}		
		if (alias == null) return null;
		TLink lnk = new TLink(deviceName, "ALIASSTART", null, new TDataType(alias, 64), (short)2);
		int handle = lnk.execute(1000);
		if (handle != 0){
			  return TErrorList.getErrorString(handle);
		}
		return null;
	}

	/**
	 * Stops the selected process
	 * @return null if ok, otherwise the error
	 */
	private String stopSelectedProcess() {
		int row = getTable().getSelectedRow();
		if (os.startsWith("unix")){
			// On Unix, stopping with no row selected sends nothing.
			if (row < 0) return null;
			return sendCommand("stop", true);
		}
		String alias = null;	 
		if (row >= 0){			
			alias = getWinModel().get(row).alias.toString();		
		}		
		if (alias == null) return null;
		TLink lnk = new TLink(deviceName, "ALIASSTOP", null, new TDataType(alias, 64), (short)2);
		int handle = lnk.execute(1000);
		if (handle != 0){
			  return TErrorList.getErrorString(handle);
		}
		return null;
	}

	/**
	 * 	 
	 * @return null if ok
	 */
	private String startAllProcesses() {
		// On Unix this sends init with no process name; elsewhere it runs STARTALL with empty
		// input.
		if (os.startsWith("unix")){
			return sendCommand("init", false);
		}
        TLink lnk = new TLink(deviceName, "STARTALL", null, new TDataType(), (short)2);
        int handle = lnk.execute(1000);
        if (handle != 0){
			  return TErrorList.getErrorString(handle);
		}
		return null;
	}
 
	/**
	 * 	 
	 * @return null if ok
	 */
	private String stopAllProcesses() {
		// On Unix this sends stop with no process name; elsewhere it runs STOPALL with empty
		// input.
		if (os.startsWith("unix")){
			return sendCommand("stop", false);
		}
        TLink lnk = new TLink(deviceName, "STOPALL", null, new TDataType(), (short)2);
        int handle = lnk.execute(1000);
        if (handle != 0){
			  return TErrorList.getErrorString(handle);
		}
		return null;
	}
	
	/**
	 * sends command, reads response and closes 
	 */
	private String sendCommand(String command, boolean selectedOnly){		
		// Opens a new connection for each command, separate from the polling socket, and
		// try-with-resources closes it. With selectedOnly and a selected row, the process name is
		// appended, as in init foo; with no selected row, the bare command is sent. The reply is
		// read up to the dot line or the end of the stream and then discarded, and any exception
		// becomes Error: followed by its message.
		try(
		  Socket s = new Socket(serverAddress, PORT);
		  BufferedReader rx = new BufferedReader(new InputStreamReader(s.getInputStream()));
		  PrintWriter tx = new PrintWriter(s.getOutputStream(), true); 
		)
		{
			if (selectedOnly){
				int row = getTable().getSelectedRow();
				if (row >= 0){
					command  = command + " " + getUnixModel().get(row).name;
				}
			}
		   tx.println(command);
		   String rxBuffer; 
		   while (true){
			rxBuffer = rx.readLine();
			if (rxBuffer == null) break;
			if (rxBuffer.equals(".")) break;
		   }
		   return null;
		}
		catch(Exception e){
			return "Error: " + e.getMessage();
		}
	}

	/**
	 * set autorestart on/off
	 */
	private String setAutoRestartON(boolean on) {
		// Sends the selected slot's exe and the flag joined by a comma, such as name,true, as an
		// 80-character string to AUTORST. On Unix it returns null without sending anything.
		int row = getTable().getSelectedRow();
		if (os.startsWith("unix")){
			return null;
		}
		String exe = null;
		if (row >= 0){
			exe = getWinModel().processes[row].exe.toString();
		}
		if (exe == null) return null;
		exe = exe + "," + on;
		TLink lnk = new TLink(deviceName,  "AUTORST", null, new TDataType(exe, 80), (short)2);
		int handle = lnk.execute(1000);
		if (handle != 0){
			return TErrorList.getErrorString(handle);
		}
		return null;
	}
	
	/**
	 * Null means success, so no message is shown.
	 */
	private void showError(String error) {
		if (error != null) {
			JOptionPane.showMessageDialog(this, error, "Process Controller", JOptionPane.ERROR_MESSAGE);
		}
	}

  /**
   * Opens the dialog against a non-Unix server, using the address from the windog.address
   * property, which defaults to 127.0.0.1.
   */
  public static void main(String[] args){
  	WatchDogDialog dialog = new WatchDogDialog();
  	
  	dialog.showDialog(null, "win", "SERVICE",  System.getProperty("windog.address", "127.0.0.1"), "TESTSERVER_WD");
  }
  
}
