/*
 * Drives firmware reprogramming of one remote device over links addressed as server path plus
 * device name. attachLinks opens two monitoring links whose callbacks pass the shared status and
 * progress arrays to the attached displayer. Each other control method opens a one-off link,
 * executes it once, prints any error with its text from TErrorList, and closes it. attachLinks or
 * the setters must fill server path and device name before any control call, since every address
 * is built from them.
 */
package brabeNor;

import de.pellerio.tine.client.TCallback;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TErrorList;

public class FlashProgrammer {
	/**
	 * Receives every status and progress update, and must be set before the attached links call
	 * back, because the update methods call it without a null check.
	 */
	private FlashProgrammerDisplayer flashProgrammerDisplayer=null;
	private TLink statusLink;
	private TLink progressLink;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	private String serverPath="";
	private String deviceName;
	/**
	 * These one-element and four-element arrays are handed to the monitoring links' data types and
	 * are read back in the callbacks.
	 */
	private int progress[]=new int[1];
	private int status[]=new int[4];
	private String fileName="";

	FlashProgrammer() {
	}

	public FlashProgrammerDisplayer getFlashProgrammerDisplayer() {
		return flashProgrammerDisplayer;
	}

	public void setFlashProgrammerDisplayer(
			FlashProgrammerDisplayer flashProgrammerDisplayer) {
		this.flashProgrammerDisplayer = flashProgrammerDisplayer;
	}


	void attachLinks(String serverPath, String deviceName) {
		setServerPath(serverPath);
		setDeviceName(deviceName);
		// Any earlier link is closed before it is replaced, so calling attachLinks again for
		// another device leaves no old link open.
		if (statusLink!=null)
			statusLink.close();
		statusLink=new TLink(serverPath+"/"+deviceName, "REPROGRAM.STATUS", new TDataType(status),null, (short)1);
        // attach signals failure with a negative result; the failure is only printed and the link
        // stays assigned.
        if (statusLink.attach((short)2, new StatusCallback(), 100)<0){
            System.out.println("attach failed for property REPROGRAM.STATUS: "+statusLink.getLinkStatus()+", "+statusLink.getLastError());
        }
		if (progressLink!=null)
			progressLink.close();
		progressLink=new TLink(serverPath+"/"+deviceName, "REPROGRAM", new TDataType(progress),null, (short)1);
        if (progressLink.attach((short)2, new ProgressCallback(), 100)<0){
            System.out.println("attach failed for property REPROGRAM: "+progressLink.getLinkStatus()+", "+progressLink.getLastError());
        }
	}


	/**
	 * Valid only after attachLinks, since both links start out null.
	 */
	void closeLinks() {
		statusLink.close();
		progressLink.close();
	}

	void eraseAndReprogram() {
		int error=0;
		int req[]=new int[1];
		req[0]=1;
		// The request is a single int with value 1, and the output slot is null because no reply
		// data is read.
		TLink controlLink=new TLink(serverPath+"/"+deviceName, "REPROGRAM.ERASEANDPROG", null,new TDataType(req),(short)2);
		if((error=controlLink.execute())!=0)
		{
			System.out.println("--ERROR: flash programmer, erase and reprogramming for device: "+serverPath+'/'+deviceName+", error = "+error);
			System.out.println(TErrorList.getErrorString(error));
		}
		controlLink.close();
	}

	void requestControlSums(int[] sums){
		int error=0;
		int req[]=new int[1];
		req[0]=1;
		// The caller's sums array goes in the slot the monitoring links use for their data, next
		// to the request value 1.
		TLink controlLink=new TLink(serverPath+"/"+deviceName, "REPROGRAM.SUMS", new TDataType(sums),new TDataType(req),(short)2);
		if((error=controlLink.execute())!=0)
		{
			System.out.println("--ERROR: requesting control sums device: "+serverPath+'/'+deviceName+", error = "+error);
			System.out.println(TErrorList.getErrorString(error));
		}
		controlLink.close();
	}

	void sendData(String fileName) {
		int error=0;
		// Unlike start, this takes the file name from the argument, not from the fileName field.
		TLink controlLink=new TLink(serverPath+"/"+deviceName, "REPROGRAM.SENDDATA", null, new TDataType(fileName), (short)2);
		if((error=controlLink.execute())!=0) {
			System.out.println("--ERROR: flash programmer, sending data for: "+serverPath+'/'+deviceName+", error = "+error);
			System.out.println(TErrorList.getErrorString(error));
		}
		controlLink.close();
	}

	void start() {
		// Uses the fileName field set by setFileName, on the same property that the progress link
		// watches.
		TLink controlLink=new TLink(serverPath+"/"+deviceName, "REPROGRAM", null, new TDataType(fileName),(short)2);
		int error;
		if((error=controlLink.execute(300))!=0) {
			System.out.println("--ERROR: starting the flash programmer for: "+serverPath+'/'+deviceName+", error = "+error);
			System.out.println(TErrorList.getErrorString(error));
		}
		controlLink.close();
	}

	void switchToMainProgram() {
		int error=0;
		int req[]=new int[1];
		req[0]=1;
		TLink controlLink=new TLink(serverPath+"/"+deviceName, "REPROGRAM.SWITCHTOMAIN", null,new TDataType(req),(short)2);
		if((error=controlLink.execute())!=0) {
			System.out.println("--ERROR: flash programmer, switching to main for: "+serverPath+'/'+deviceName+", error = "+error);
			System.out.println(TErrorList.getErrorString(error));
		}
		controlLink.close();
	}

	void switchToProgrammingMode() {
		int error=0;
		int req[]=new int[1];
		req[0]=1;
		TLink controlLink=new TLink(serverPath+"/"+deviceName, "REPROGRAM.SWITCHTOPROGRAM", null,new TDataType(req),(short)2);
		if((error=controlLink.execute())!=0)
		{
			System.out.println("--ERROR: flash programmer, switching to programming mode for: "+serverPath+'/'+deviceName+", error = "+error);
			System.out.println(TErrorList.getErrorString(error));
		}
		controlLink.close();

	}

	/**
	 * Passes the shared field array itself to the displayer, not a copy.
	 */
	private void updateStatus(final int status[]) {
		flashProgrammerDisplayer.updateStatus(status);
	}

	private void updateProgress(int progress) {
		flashProgrammerDisplayer.updateProgress(progress);
	}

	private class StatusCallback implements TCallback {
		@SuppressWarnings("unused")
		public void callback(int LinkIndex, int LinkStatus)
		{
            // A nonzero link status is only printed; the displayer is updated only when the status
            // is zero.
            if (LinkStatus!=0){
              System.out.println("--ERROR: StatusCallback error: "+LinkStatus);
            }
            else {
              updateStatus(status);
            }
		}
	}

	private class ProgressCallback implements TCallback {
		@SuppressWarnings("unused")
		public void callback(int LinkIndex, int LinkStatus)
		{
            if (LinkStatus!=0){
            	System.out.println("--ERROR: ProgressCallback error: "+LinkStatus);
            }
            else {
            	// Only the first element of the shared progress array is passed on.
            	updateProgress(progress[0]);
            }
		}
	}


}
