package ttf.doocs.clnt;

/**
 * One monitored address. MonitorServer reads a plain item with EqCall every rate seconds while
 * update is set and passes each result to callBackFct; the subclasses get their data from files,
 * ZeroMQ, MQTT or the library instead.
 */
public class MonitorItem {
	private static int idCount = 0;

	public EqAdr adr;
	public EqData id = new EqData(); // input data of the call
	public EqData result = new EqData();
	public ENSinfo info;
	public EqCallback callBackFct;
	public Object userDataObj;
	public long time; // msec, creation
	public int callMode; // 1 = once
	public int counter;
	public int count;
	public float rate = 1.0f; // sec
	public long tLastRead; // msec
	public boolean update = true;
	public boolean once;
	public boolean statusOK = true;
	public boolean markRemove;
	public int idNo;
	public boolean first = true; // the next conversion sets the type of result anew

	public MonitorItem() {
		synchronized (MonitorItem.class) {
			idNo = ++idCount;
		}
		time = System.currentTimeMillis();
	}

	/**
	 * Stops the item: no more reads, and MonitorServer drops it from its list.
	 */
	public void cancel() {
		update = false;
		markRemove = true;
	}

	public void destroy() {
		cancel();
	}
}
