/*
 * Caches operation-history data grids and per-device alarm containers for one date range.
 * applyDates sets the range and clears both caches; callers add data, check coverage with
 * isBankReady, then fillModel or fillAlarmModel push values for a given time into a model.
 */
package de.pellerio.tine.apps.operationhistory;

import de.pellerio.tine.apps.common.util.Utilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class DebugDataBank {

	private ArrayList<DataContainer[][]> dataBank = new ArrayList<>();
	private LinkedHashMap<String, AlarmDataContainer> alarmsBank = new LinkedHashMap<>();
	private Date start;
	private Date end;

	public DebugDataBank() {
		start = new Date();
		end = new Date();
	}

	public void applyDates(Date start, Date end) {
		this.start = start;
		this.end = end;
		// Cached data belongs to the old range.
		emptyBank();
	}

	public void addContainer(DataContainer[][] contatiner) {
		dataBank.add(contatiner);
	}

	public void addAlarmData(String device, AlarmDataContainer data) {
		// A repeated device replaces its container but keeps its original position in iteration
		// order.
		alarmsBank.put(device, data);
	}

	public Iterator<AlarmDataContainer> getAlarmData() {
		return alarmsBank.values().iterator();

	}

	public void emptyBank() {
		dataBank.clear();
		alarmsBank.clear();
	}

	public Date getEnd() {
		return end;
	}

	public Date getStart() {
		return start;
	}

	public boolean isBankReady(Date start, Date end) {
		// Start must match exactly while the end may exceed the request: a cached range of
		// 1000..5000 serves a request for 1000..4000 but not one for 900..4000.
		if (getStart().getTime() == start.getTime() && getEnd().getTime() >= end.getTime()) {
			return true;
		}
		return false;
	}

	public void fillAlarmModel(AlarmModel model, Date date) {
		double time = Utilities.toTineTime(date.getTime());

		Iterator<AlarmDataContainer> it = getAlarmData();

		// The key set and the values iterator share the map's insertion order, so names[i] lines
		// up with data[0][i], data[1][i] and channels[i].
		String[] names = alarmsBank.keySet().toArray(new String[alarmsBank.size()]);
		double[][] data = new double[2][names.length];
		AvailabilityChannel[] channels = new AvailabilityChannel[names.length];
		int i = 0;
		while (it.hasNext()) {
			AlarmDataContainer container = it.next();
			data[0][i] = container.getAlarmCount(time);
			data[1][i] = container.getAlarmCountAll(time);
			channels[i] = container.getChannel();
			i++;
		}

		model.setData(names, data, channels);
	}

	public void fillModel(OperationDataModel model, Date startDate, int subIndex) {
		double time = Utilities.toTineTime(startDate.getTime());
		int count = 0;
		for (DataContainer[][] container : dataBank) {
			// Grids whose first row has no column subIndex are skipped.
			if (container[0].length <= subIndex) {
				continue;
			}
			// Rows start at 1 because each is compared with the previous one; the earlier entry of
			// the first pair bracketing the time is the one sent.
			for (int i = 1; i < container.length; i++) {
				if (container[i][subIndex] == null) {
					// we are at the end of this row
					break;
				}
				// walk down the entries in the row until we get the correct new value
				if (container[i][subIndex].getTimestamp()[0] >= time && container[i - 1][subIndex].getTimestamp()[0] <= time) {
					// we have to add this information
					model.setData(container[i - 1][subIndex].getDifference()[0], container[i - 1][subIndex].getProcedure(),
							container[i - 1][subIndex].getBucket(), container[i - 1][subIndex].getUnits());
					count++;
					break;
				}
			}
		}
	}
}
