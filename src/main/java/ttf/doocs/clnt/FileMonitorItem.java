/*
 * Polls a file on its own thread and, whenever its modification time changes, reads the whole text
 * into result and hands it to the callback. setMonitor starts the thread only when none is running
 * with runMe set; cancel and destroy clear runMe, and the thread quits at its next loop check
 * after sleeping.
 */
package ttf.doocs.clnt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FileMonitorItem extends MonitorItem implements Runnable {
	private File file=null;
	private long timeout;
	private volatile Thread thread;
	private volatile boolean runMe;

	public synchronized int setMonitor(String file_name, long timeOut) {
		int rtn = 1;
		String adr = new String();
		timeout = timeOut;
		long lTime = System.currentTimeMillis();
		int actual_time = (int) (lTime/1000);

		// While a thread runs, a further call only changes the poll period; the new file name is
		// not taken.
		if(file == null || thread == null || !thread.isAlive() || !runMe) {
			if( file_name.startsWith("file:")) file = new File(file_name.substring(5));
			else file = new File(file_name);
			if (file != null)
			{
				if(thread == null || !thread.isAlive() || !runMe){
					runMe = true;
					thread = new Thread(this);
					thread.setName("FileIO " + file_name);
					thread.start();

				}
			} else if ( callBackFct != null && callBackFct instanceof EqCallback ) { 
				//Create error 
				result.error(1234, "FILE can't open");
				callBackFct.dataCallback(result, userDataObj);
			}
		}
		lTime = System.currentTimeMillis();
		actual_time = (int) (lTime/1000);
		return rtn;
	}

	@Override
	public synchronized void destroy(){
		runMe = false;
	}

	public synchronized void cancel(){
		runMe = false;
	}

	@Override
	public void run(){
		while(true) {
			// The identity check makes an older thread exit once setMonitor has started a
			// replacement.
			if(!runMe || thread != Thread.currentThread()) return;
			// tLastRead stores the last modification time seen, so an unchanged file is not read
			// again; result gets that time in seconds.
			if(file != null && file.canRead() && tLastRead != file.lastModified())
			{
				try {
					BufferedReader inputStream = null;
					String line;
					StringBuffer buffer = new StringBuffer();
					String firstLine = null;
					tLastRead = file.lastModified();
					result.set_time((int) (tLastRead / 1000));
					result.error(0);
					try {
						inputStream = new BufferedReader(new FileReader(file));
						while ((line = inputStream.readLine()) != null) {
							if(firstLine == null) firstLine = line;
							buffer.append(line);
							buffer.append(System.getProperty("line.separator"));
						}
						if(result.set_from_stringBuffer(buffer) != 1) {
							result.error(1234, "ERROR: Can't set data from this string");
						}
					} catch (IOException e) {
						result.error(1234,e.getMessage());
					} finally {
						try {
							if (inputStream != null) {
								inputStream.close();
							}
						} catch (IOException e) {
						}
					}
					if ( callBackFct != null && callBackFct instanceof EqCallback ) 
					{   
						callBackFct.dataCallback(result, userDataObj);
					}
				} catch (Exception e) {
					result.error(1234, e.getMessage());
					if ( callBackFct != null && callBackFct instanceof EqCallback ) {
						callBackFct.dataCallback(result, userDataObj);
					}
				}
			}
			try {
				// The period never drops below 100 ms.
				if ( timeout < 100) Thread.sleep(100);
				else	Thread.sleep(timeout);
			} catch (InterruptedException e) {}
		}
	}
}
