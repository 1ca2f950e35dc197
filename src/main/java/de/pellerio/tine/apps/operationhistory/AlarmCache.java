package de.pellerio.tine.apps.operationhistory;

import com.cosylab.gui.components.DateSpanSelector;
import com.cosylab.util.DateSpan;

import de.pellerio.tine.alarmUtils.TAlarmSystem;
import de.pellerio.tine.apps.common.State;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.histUtils.THistory;
import de.pellerio.tine.server.alarms.TAlarmMessage;
import de.pellerio.tine.types.DBLDBL;
import de.pellerio.tine.types.TCompoundDataObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Container for alarm messages that are assigned to a specific alarm system.
 * Intended as long term storage for values that do not change so often.
 *
 */
public class AlarmCache {
	/**
	 * One day in milliseconds.
	 */
	private static final long ONE_DAY=86400000L;
	
	/**
	 * The key for a cache entry.
	 *
	 */
	class AlarmCacheKey{
		final String context;
		final String system;
		final long start;
		final long stop;
		AlarmCacheKey( String context, String system, long start, long stop) {
			super();
			this.context = context;
			this.system = system;
			this.start = start;
			this.stop = stop;
		}
		@Override
		public int hashCode() {
			// The hash leaves out system. Keys that are equal still hash equally, because equals
			// checks every field.
			return Objects.hash(context,start,stop);
		}
		@Override
		public boolean equals(Object obj) {
			if(obj==null)
				return false;
			if (obj == this)
	            return true;
			if(obj.getClass()!=AlarmCacheKey.class)
				return false;
			AlarmCacheKey other=(AlarmCacheKey)obj;
			return Objects.equals(context, other.context) && Objects.equals(system, other.system) &&start==other.start && stop==other.stop;
		}
		/**
		 * True when this key's context and system match and its interval fully contains the
		 * requested start..stop, which must not be reversed.
		 */
		boolean isMatch(String context, String system, long start, long stop) {
			return context.equals(this.context) && system.equals(this.system) &&start>=this.start && stop<=this.stop && start <= stop;
		}
	}
	
	/**
	 * Map storing alarm messages grouped by system name and time key.
	 */
	private Map<String, Map<Long,Alarm[]>> cache=new HashMap<>();
	private final OperationHistoryEngine service;
	/**
	 * Map storing alarm history, remembers already queried start/stop time intervals.
	 */
	private Map<AlarmCacheKey,DBLDBL[]> alarmCache=new HashMap<>();
	
	/**
	 * Constructor.
	 * @param service the service
	 */
	public AlarmCache( OperationHistoryEngine service) {
		super();
		this.service=service;
	}
	
	public void clear(){
		cache.clear();
		alarmCache.clear();
	}
	
	/**
	 * Loads alarm messages either from the database or the cache, for the given systems and time specifications.
	 * 
	 * @param span the time period
	 * @param context the context from which these information are loaded
	 * @param alarmSystems the alarm systems from which to load the messages
	 */
	public void loadAlarms( DateSpan span,String context, String[] alarmSystems ){
		for(String s:alarmSystems)
			get(context, s, span);
	}
	
	/**
	 * Loads alarm history data from the given context for a given alarm system, property and time interval.
	 * @param context  the context
	 * @param system the alarm system
	 * @param property alarm property
	 * @param start start time ms
	 * @param stop stop time ms
	 * @return  the data, never <code>null</code>.
	 */
	public DBLDBL[] loadAlarmHistory( String context, String system,String property, long start, long stop){
		// Exact-interval lookup first. On a miss, any cached interval that contains the request is
		// cut down instead of querying the archive again.
		AlarmCacheKey key = new AlarmCacheKey(context, system+"/"+property, start, stop);
		DBLDBL[] data=alarmCache.get(key);
		if(data==null){
			// data for specified interval is not loaded - try to find relevant subinterval in cache
			double strt=start/1000.0-3600;
			double stp=stop/1000.0+3600;
			for(AlarmCacheKey k:alarmCache.keySet()){
				if(k.isMatch(context, key.system, start, stop)){
					// cache hit
					data=alarmCache.get(k);
					if(data.length==0)
						continue;
					int firstIndex=-1;
					int lastIndex=-1;
					if(strt<=data[0].d2val)
						firstIndex=0;
					else
					for(int i = 0;i<data.length;i++){
						if(data[i].d2val>=strt){
							firstIndex=i;
							break;
						}
					}
					if(stp>data[data.length-1].d2val){
						lastIndex=data.length-1;
					}else{
						for(int i = firstIndex;i<data.length;i++){
							if(data[i].d2val>=stp){
								lastIndex=i;
								break;
							}
						}
					}
					// Makes lastIndex exclusive, so lastIndex-firstIndex is the number of samples
					// copied.
					lastIndex++;
					if(firstIndex<0)
						firstIndex=0;
					if(lastIndex-firstIndex<0)
						return new DBLDBL[0];
					else
						if(lastIndex-firstIndex==data.length)
							return data;
					else{
						// Two extra slots: index 0 holds a sample at exactly start and the last
						// index holds one at exactly stop, so the caller can interpolate over the
						// full interval.
						DBLDBL[] newData = new DBLDBL[lastIndex-firstIndex+2];
						System.arraycopy(data, firstIndex, newData, 1, lastIndex-firstIndex);
						if(newData[1].d2val>start/1000.0){
							// start data not included so add a value
							double prevValue = firstIndex-1>-1?data[firstIndex-1].d1val:newData[1].d1val; 
							newData[0]=new DBLDBL(prevValue, start/1000.0);
						}else
							newData[0]=new DBLDBL(newData[1]);
						if(newData[newData.length-2].d2val<stop/1000.0){ // last two samples are guaranteed to exist 
							// end data not included so add a value
							newData[newData.length-1]=new DBLDBL(newData[newData.length-2].d1val, stop/1000.0);
						}else
							newData[newData.length-1]=new DBLDBL(newData[newData.length-2]);
						return newData;
					}
				}
			}
			// could not find cache hit
			String server = "ARCHIVER";
			double startSec = start/1000.0;
			double stopSec = (stop-1)/1000.0; // stop is exclusive
			int npts = THistory.getNumPointsInInterval(context, server, property, system, startSec, stopSec);
			if(npts<0){
				// did not work -
				// try at the secondary source
				server = "HISTORY";
				npts = THistory.getNumPointsInInterval(context, server, property, system, startSec, stopSec);
			}
			if(npts<0)
				return new DBLDBL[0];
			else{
				// Index 0 is a placeholder. It is replaced by the start sample once the loop ends.
				List<DBLDBL> tempData = new ArrayList<>(npts+1000);
				tempData.add(new DBLDBL());
				double stt = startSec;
				data = new DBLDBL[npts+100];
				int attempt = 0;
				boolean failed = false;
				// Fetches in chunks. After each chunk, reading resumes one second past the last
				// returned timestamp and the point count is queried again. A negative return is
				// retried up to 5 times, and a success resets the counter.
				while(true){
					int nret = THistory.getArchivedData(context, server, property, system, 0, 1, stt, stopSec, (TCompoundDataObject[]) (Object) data, 2000);
					if(nret>0){
						for(int i=0;i<nret;i++){
							// Timestamps are floored to whole seconds, so the +1 s resume point
							// never skips or repeats a sample.
							data[i].d2val = Math.floor(data[i].d2val);
							tempData.add(data[i]);
						}
						attempt=0;
					}else
						if(nret==0){
							break;
						}else if(nret<0){
							if((++attempt)==5){
								System.err.println("Error Loading data: "+ TErrorList.toString(-nret));
								failed = true;
								break;
							}else
								continue;
						}
					if(nret>=npts)
						break;
					stt = data[nret-1].d2val+1;
					npts = THistory.getNumPointsInInterval(context, server, property, system, stt, stopSec);
					if(npts<0){
						// did not work -
						// try at the secondary source
						server = "HISTORY";
						npts = THistory.getNumPointsInInterval(context, server, property, system, stt, stopSec);
					}
					data = new DBLDBL[npts+100];			
				}
				if(tempData.size()>1){
					// first sample for interpolation
					DBLDBL[] result = new DBLDBL[tempData.size()+1];
					tempData.toArray(result);
					result[0] = new DBLDBL(result[1].d1val, startSec);
					result[result.length-1] = new DBLDBL (result[result.length-2].d1val, stopSec );
					Arrays.sort( result, (v1,v2)->Double.compare(v1.d2val, v2.d2val) );
					if(!failed)
						alarmCache.put(key, result);
					data = result;
				}else{
					// A complete empty result is cached too, so repeated requests for the same interval do
					// not query the archive again.
					data = new DBLDBL[0];
					if(!failed)
						alarmCache.put(key, data);
				}
			}
		}
		return data;
	}
	
	/**
	 * Loads alarm messages for the given system and time specifications and stores messages into the given map. 
	 * 
	 * @param span the time period
	 * @param context the context from which these information are loaded
	 * @param system the alarm system from which to load the messages
	 * @param cache the map to store loaded values
	 */
	private void loadAlarms( DateSpan span,String context,String system, Map<Long,Alarm[]> cache ){
		// Loads one day per request. Each day's alarms are stored under that day's start in ms,
		// which is the key that get and countMissingDays look up.
		long step=ONE_DAY;
		service.updateState(State.ApplicationState.LOADING_DATA, "Loading alarm messages for "+system);
		Date first=toBeginning( span.getStartingDate() );
		Date last=toEnd(span.getFinishingDate());
		long start=first.getTime();
		long stop=last.getTime();
		long strt=start;
		long stp=Math.min( stop, strt+step-1 );
		do{
			if( service.isAborted() ){
				service.updateState(State.ApplicationState.NORMAL, "Alarm messages loading aborted.");
				return;
			}
			TAlarmMessage[] messages = TAlarmSystem.getAlarms(context, null, system, strt, stp, 13, true, true);
			// A null reply is stored as an empty day, so that day counts as loaded.
			if(messages==null)
				messages=new TAlarmMessage[0];
			List<Alarm> list=new ArrayList<Alarm>(1000);
			for(int i=0;i<messages.length;i++){
				list.add(new Alarm(messages[i],system));
			}
			Alarm[] aa=list.toArray(new Alarm[list.size()]);
			cache.put( strt, aa );
			if(stp==stop)
				break;
			strt+=step;
			stp=Math.min( stop, strt+step-1 );
		}while(stp<=stop);
		service.updateState(State.ApplicationState.NORMAL, "Loaded alarm messages for "+system);
	}
	
	/**
	 * Gets alarm messages for the given system and time span. Loading of the values is synchronous.
	 * 
	 * @param context the context from which these information are loaded
	 * @param alarmSystem the alarm system from which to load the messages
	 * @param dateSpan the time span
	 * @return the array of alarm messages
	 */
	public Alarm[] get( String context, String alarmSystem, DateSpan dateSpan ){
		return getFromCacheInternal( context, alarmSystem, dateSpan, false );
	}
	
	/**
	 * Gets alarm messages for the given system and time span. Returns only values from cache, that is alarms will not be loaded from the database.
	 * 
	 * @param context the context from which these information are loaded
	 * @param alarmSystem the alarm system from which to load the messages
	 * @param dateSpan the time span
	 * @return the array of alarm messages or <code>null</code> if requested values are not in cache.
	 */
	public Alarm[] getFromCache( String context, String alarmSystem, DateSpan dateSpan ){
		return getFromCacheInternal( context, alarmSystem, dateSpan, true );
	}
	 
	/**
	 * Reads out the number of days, for which alarm messages are not available in the cache for the given time span. 
	 * 
	 * @param alarmSystem the alarm system
	 * @param dateSpan the time span
	 * @return number of missing days or 0
	 */
	public int countMissingDays(String alarmSystem, DateSpan dateSpan ){
		Map<Long,Alarm[]> systemCache;
		synchronized( cache ){
			systemCache=cache.get( alarmSystem );
			if(systemCache==null){
				// no data for this system, assume requested data must be loaded whole
				return (int) Math.round( dateSpan.getTimeSpan()/86400000.0 );
			}
		}
		Date first=toBeginning( dateSpan.getStartingDate() );
		Date last=toEnd(dateSpan.getFinishingDate());
		long start=first.getTime();
		long stop=last.getTime();
		int count=0;
		while(start<stop){
			count=systemCache.containsKey( start )?count:count+1;
			start=nextDay(start);
		}
		return count;
	}
	
	private Alarm[] getFromCacheInternal(String context, String alarmSystem, DateSpan dateSpan, boolean abortIfNotExisting ) {
		Map<Long,Alarm[]> systemCache;
		// Only the lookup and creation of the per-system map is synchronized. The day map itself
		// is read and filled outside the lock.
		synchronized( cache ){
			systemCache=cache.get( alarmSystem );
			if(systemCache==null){
				if(abortIfNotExisting){
					return null;
				}
				systemCache=new HashMap<>();
				cache.put( alarmSystem, systemCache );
			}
		}
		if( service.isAborted() )
			return null;
		Date first=toBeginning( dateSpan.getStartingDate() );
		Date last=toEnd(dateSpan.getFinishingDate());
		long start=first.getTime();
		long stop=last.getTime();
		List<Alarm> alarms=new ArrayList<>(10000);
		// Walks the span one day at a time. In cache-only mode the first missing day returns null.
		// Otherwise each missing day is loaded synchronously.
		while(start<stop){
			Alarm[] als = systemCache.get( start );
			if(als==null){
				if(abortIfNotExisting){
					return null;
				}
				loadAlarms( new DateSpan( new Date (start), new Date( nextDay(start)-1) ), context, alarmSystem, systemCache );
				als=systemCache.get( start );
			}
			// An abort during loading discards the partial result and returns null.
			if( service.isAborted() )
				return null;
			alarms.addAll( Arrays.asList( als ) );
			start=nextDay(start);
		}

		return alarms.toArray( new Alarm[alarms.size()] );
	}
	
	/**
	 * Returns given date set to the first point in time of the same day.
	 * 
	 * @param date
	 * @return new date set to the first point in time of the same day
	 */
	private static Date toBeginning(Date date){
		GregorianCalendar calendar=new GregorianCalendar();
		calendar.setTime( date );
		DateSpanSelector.normalizeToBeginningOfDay(calendar);
		return calendar.getTime();
	}
	
	/**
	 * Returns given date set to the last point in time of the same day.
	 * 
	 * @param date
	 * @return new date set to the last point in time of the same day
	 */
	private static Date toEnd(Date date){
		GregorianCalendar calendar=new GregorianCalendar();
		calendar.setTime( date );
		DateSpanSelector.normalizeToEndOfDay(calendar);
		return calendar.getTime();
	}
	
	/**
	 * Returns the first point in time of the local day following the given time.
	 */
	private static long nextDay(long time){
		GregorianCalendar calendar=new GregorianCalendar();
		calendar.setTimeInMillis( time );
		calendar.add( GregorianCalendar.DAY_OF_MONTH, 1 );
		DateSpanSelector.normalizeToBeginningOfDay(calendar);
		return calendar.getTimeInMillis();
	}
	
	/**
	 * Adds given alarms to the cache, one entry per day of the given time span.
	 * Existing entries for these days are replaced.
	 * @param system the alarm system
	 * @param dateSpan the time span corresponding to provided alarms
	 * @param alarms the delivered alarms
	 */
	public void addToCache(String system, DateSpan dateSpan, Alarm[] alarms) {
		Map<Long,Alarm[]> systemCache;
		synchronized( cache ){
			systemCache=cache.get( system );
			if(systemCache==null){
				systemCache=new HashMap<>();
				cache.put( system, systemCache );
			}
		}
		Date first=toBeginning( dateSpan.getStartingDate() );
		Date last=toEnd(dateSpan.getFinishingDate());
		long start=first.getTime();
		long stop=last.getTime();
		// The index only moves forward, so alarms must be sorted by ascending timestamp. Alarms
		// after the span are ignored, and days without alarms are stored as empty arrays.
		int i = 0;
		while(start<stop){
			long st=start+ONE_DAY;
			List<Alarm> l=new ArrayList<>(1000);
			while(i<alarms.length){
				long timestamp=alarms[i].message.getTimeStamp();
				if(timestamp<start){
					// skip alarms before the current day
					i++;
					continue;
				}
				if(timestamp<st){
					l.add(alarms[i]);
					i++;
				}else
					break;
			}
			systemCache.put( start,l.toArray( new Alarm[l.size()]));
			start=st;
		}
	}
}
