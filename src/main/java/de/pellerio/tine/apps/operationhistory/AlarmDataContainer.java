package de.pellerio.tine.apps.operationhistory;

import java.awt.Color;

/**
 * A container for for alarm counts and other information from the database.
 *
 */
class AlarmDataContainer {

	private final double[][] alarmCount;
	private final double[][] alarmCountAll;
	private final String name;
	private double  difference = 0;
	private double  differenceAll = 0;
	private AvailabilityChannel channel;
	private final int correction;
	private final Color color;
	
	/**
	 * 
	 * @param name channel name the alarm state is related to
	 * @param alarmCount array of arrays with first row array os x values (time points) and second row is the count of unmasked alarms
	 * @param alarmCountAll array of arrays with first row array os x values (time points) and second row is the count of all possible alarms
	 * @param correction correction of alarm count due to channels, which are not should be taken into account
	 * @param color the color of the system
	 */
	AlarmDataContainer( String name, double[][] alarmCount, double[][] alarmCountAll, int correction, Color color ) {
		this.alarmCount=alarmCount;
		this.alarmCountAll=alarmCountAll;
		this.name=name;
		this.correction=correction;
		this.color=color;
		
		// The change is the last count minus the first. For example counts 3,5,4 give 1. It stays
		// 0 when the arrays are missing or empty.
		if(alarmCount!=null && alarmCount[1]!=null && alarmCount[1].length!=0)
		difference = alarmCount[1][alarmCount[1].length-1] - alarmCount[1][0];
		if(alarmCountAll!=null && alarmCountAll[1]!=null && alarmCountAll[1].length!=0)
		differenceAll = alarmCountAll[1][alarmCountAll[1].length-1] - alarmCountAll[1][0];
	}
	
	public Color getColor(){
		return color;
	}
	
	String getName() {
		return name;
	}
	
	/**
	 * Critical when either count changed over the period or a correction applies.
	 */
	boolean isCritical(){
		return differenceAll!=0 || difference != 0 ||  correction!=0;
	}

	int getCorrection(){
		return correction;
	}

	double getDifferenceAll() {
		return differenceAll;
	}
	
	/**
	 * Step lookup. Before the first time point it gives the first count, and after the last point
	 * the last count. Otherwise it gives the count at the first point at or after date. For
	 * example times 10,20,30 with counts 1,4,2: date 25 gives 2, and date 20 gives 4. Empty data
	 * gives 0.
	 */
	private double extract( double date, double[][] alarmCount ) {
		if(alarmCount==null || alarmCount.length==0 || alarmCount[0].length==0)
			return 0;
		if(alarmCount[0][0]>=date){
			return alarmCount[1][0];
		}else if(alarmCount[0][alarmCount[0].length-1]<date)
			return alarmCount[1][alarmCount[0].length-1];
		else
		for(int i=1;i<alarmCount[0].length;i++){
			if(alarmCount[0][i-1]<=date && alarmCount[0][i]>=date){
				return alarmCount[1][i];
			}
		}
		return 0;
	}
	/**
	 * Returns count of all alarms at given time.
	 * @param date the time
	 * @return the number of all alarms at given time
	 */
	double getAlarmCountAll(double date) {
		return extract( date, alarmCountAll );
	}

	/**
	 * Returns count of unmasked alarms at given time.
	 * @param date the time
	 * @return the number of unmasked alarms at given time
	 */
	double getAlarmCount(double date) {
		return extract( date, alarmCount );
	}

	/**
	 * Returns channel associated with this group of alarms - time and system name the alarms are associated with.
	 * @return channel, <code>null</code> if none was assigned
	 */
	AvailabilityChannel getChannel() {
		return channel;
	}

	/**
	 * Assigns a channel, which is associated with this group of alarms - time and system name the alarms are associated with.
	 * @param channel the channel to set
	 */
	void setChannel( AvailabilityChannel channel ) {
		this.channel = channel;
	}
	
}
