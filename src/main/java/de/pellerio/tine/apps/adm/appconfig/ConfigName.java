/*
 * Keeps a named, context-scoped, ordered array of configurations of element type T and tracks
 * whether it is clean, changed or saved. The move, add and remove methods rearrange or rebuild the
 * array and mark the name CHANGED. setStatus(SAVED) also marks each held configuration SAVED, and
 * clean() drops the array and resets to CLEAN. Equality and hashing use only context, name and
 * type.
 */
package de.pellerio.tine.apps.adm.appconfig;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Object representing a un-digested configuration.
 */
public class ConfigName<T extends DeviceConfiguration>  {

	private final  String context;  
	private String name;
	private String fileName;

	/**
	 * Null until set or first added to; add and remove build the new array with
	 * Array.newInstance(type, ...), so type must be T's runtime class.
	 */
	private T[] configurations;
	
	private Class<T> type;
	private Status status;
	
	public ConfigName(String context, String fileName, String name, Class<T> type) {
		this.status =  Status.CLEAN;
		this.context = context;
		this.name = name;
		this.type = type;
		this.fileName = fileName;
	}
	public String getName() {
		return name;
	}
	public String getContext() {
		return context;
	}
	public void setConfigurations(T[] configurations) {
		this.configurations = configurations;
	}
	
	public T[] getConfigurations() {
		return configurations;
	}
	
	
	/**
	 * Matches by identity (==) and swaps with one neighbour, so [a,b,c] with c moved up becomes
	 * [a,c,b]. The first element cannot move up and the last cannot move down. Status still
	 * becomes CHANGED when nothing moves.
	 */
	public void moveConfiguration(T c, boolean up) {
		if(this.configurations==null)return;	
		if(up) {
			for(int i=1;i<configurations.length;i++) {
				if(configurations[i]==c) {
					T cc =  configurations[i-1];
					configurations[i-1] = c;
					configurations[i] = cc;
					break;
				}
			}
		}else {
			for(int i=0;i<configurations.length-1;i++) {
				if(configurations[i]==c) {
					T cc =  configurations[i+1];
					configurations[i+1] = c;
					configurations[i] = cc;
					break;
				}
			}
		}
		status =  Status.CHANGED;
	}
	
	
	@SuppressWarnings("unchecked")
	public int removeConfiguration(T configuration) {
		if(this.configurations==null)return -1;

		ArrayList<T> list = new ArrayList<T>();
		int index = -1;
		for(int i=0;i<configurations.length;i++) {
			// Uses equals and drops every equal entry, so index ends as the last matching
			// position, or -1 when none match.
			if(!configurations[i].equals(configuration))list.add(configurations[i]);
			else index = i;
		}

		this.configurations = list.toArray((T[]) Array.newInstance(type,list.size()));
		status =  Status.CHANGED;
		return index;
	}
	
	@SuppressWarnings("unchecked")
	public void addConfiguration(T configuration, int index) {
		if(this.configurations==null) {
			this.configurations = (T[]) Array.newInstance(type, 0);
		}
		ArrayList<T> list = new ArrayList<T>();
		for(int i=0;i<configurations.length;i++) {
			list.add(configurations[i]);
		}
		// A negative index appends; otherwise ArrayList inserts, so [a,b] with x at 1 gives
		// [a,x,b], and an index above the size throws IndexOutOfBoundsException.
		if(index>=0) {
			list.add(index, configuration);
		}else list.add(configuration);
		this.configurations = list.toArray((T[]) Array.newInstance(type,list.size()));
		status =  Status.CHANGED;
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	public Status getStatus() {
		return status;
	}
	
	public void setStatus(Status status) { 
		this.status = status; 
		
		// Only SAVED is pushed down to the configurations; any other status changes just this
		// object.
		if(status==Status.SAVED&&configurations!=null) {
			for(T c : configurations)c.setStatus(Status.SAVED);
		}
	}
	
	public void clean() {
		status = Status.CLEAN;
		configurations= null;
	} 
	
	public String getFileName() {
		return fileName;
	}

	/**
	 * Must stay consistent with equals: fileName, status and configurations are left out of both.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(context, name, type);
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConfigName other = (ConfigName) obj;
		return Objects.equals(context, other.context) && Objects.equals(name, other.name)
				&& Objects.equals(type, other.type);
	}
}
