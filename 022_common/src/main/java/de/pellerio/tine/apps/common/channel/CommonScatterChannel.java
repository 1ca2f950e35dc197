/*
 * Keeps raw two-row scatter data (row 0 x, row 1 y) and derives a display copy from it for
 * charting. setTineData stores the raw array under the mutex and calls updateVisibleData, which
 * runs on a one-thread executor or the caller's thread. That update transforms the data by lin/log
 * style and optional 0–100 scaling, subtracts either a constant reference value or a reference
 * channel interpolated onto the same x values, then fires "visibleData". Setting a reference value
 * clears the reference channel and the reverse. The reference channel's "tineData" events trigger
 * a recompute here, and touched-value lookups pick the sample nearest an x coordinate.
 */
package de.pellerio.tine.apps.common.channel;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.displayers.tools.DismissableBlockingQueue;
import de.pellerio.acop.displayers.tools.TINEThreadFactory;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.tine.apps.common.DefaultApplicationService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class CommonScatterChannel extends CommonChannel implements ScatterChannel, PropertyChangeListener
{
	protected String detailedDescription;
	/**
	 * Lock held by the transforms, the raw-data assignment, auto-scaling and touched-value lookup,
	 * so raw data is not swapped halfway through a pass.
	 */
	protected Object mutex=new Object();
	/**
	 * Starts as two empty rows so that length checks on row 0 work before any data arrives.
	 */
	protected volatile double[][] tineData=new double[2][0];
	/**
	 * Replaced as a whole by the update task, never changed in place, so a reader holding the old
	 * array sees it unchanged.
	 */
	protected double[][] visibleData=new double[2][0];
	protected double lastTouchedValue;
	/**
	 * -1.0 means no x has been touched yet; the update task only retries the lookup when this is
	 * set.
	 */
	private double lastTouchedXValue=-1.0;
	private String xUnits;
	private int selectedIndex=-1;
	private double yMin;
	private double yMax;
	private double std;
	private double mean;
	/**
	 * NaN means no constant reference, which lets the reference channel take effect instead.
	 */
	private double referenceValue=Double.NaN;
	private ScatterChannel referenceChannel;
	private ThreadPoolExecutor executor;

	protected CommonScatterChannel()
	{
	}

	protected CommonScatterChannel(DefaultApplicationService<?> engine, ConnectionParameters connectionParameters, HistoryParameters historyParameters, String units, String xUnits, double max, double min, String description)
	{
		super(engine, connectionParameters, historyParameters, units,max,min,description);
		this.xUnits = xUnits;
	}

	@Override
	public double[][] getTineData()
	{
		return tineData;
	}
	/**
	 * Shares the x row with the input and replaces y with log10(y), so zero y gives -Infinity and
	 * negative y gives NaN.
	 */
	protected double[][] getLogVisibleData(double[][] orgData)
	{
		synchronized (mutex)
		{
			double[][] logData=new double[2][orgData[0].length];
			logData[0]=orgData[0];

			for (int i=0;i<logData[0].length;i++)
			{
				logData[1][i]=Math.log10(orgData[1][i]);
			}
			return logData;
		}
	}

	/**
	 * Maps y to a percentage of [min,max]: with min 10 and max 30 the scale is 0.2, so y 20
	 * becomes 50; equal min and max make the scale zero.
	 */
	protected double[][] getScaledVisibleData(double[][] orgData)
	{
		synchronized (mutex)
		{
			double[][] data=new double[2][orgData[0].length];
			double min=getMin();
			double scale=(getMax()-min)/100.0;
			data[0]=orgData[0];

			for (int i=0;i<data[0].length;i++)
			{
				data[1][i]=(orgData[1][i]-min)/scale;
			}
			return data;
		}
	}

	/**
	 * Same percentage mapping in log10 space: min 1 and max 100 give min 0 and scale 0.02, so y 10
	 * becomes 50.
	 */
	protected double[][] getScaledLogVisibleData(double[][] orgData)
	{
		synchronized (mutex)
		{
			double[][] logData=new double[2][orgData[0].length];
			double min=Math.log10(getMin());
			double scale=(Math.log10(getMax())-min)/100.0;
			logData[0]=orgData[0];

			for (int i=0;i<logData[0].length;i++)
			{
				logData[1][i]=(Math.log10(orgData[1][i])-min)/scale;
			}
			return logData;
		}
	}

	@Override
	public double[][] getVisibleData()
	{
		return visibleData;
	}

	/**
	 * LIN, and REAL_LOG when unscaled, take the linear path; LOG, and REAL_LOG when scaled, take
	 * the log path; any other style returns an empty array.
	 */
	protected double[][] getData(double[][] orgData)
	{
		synchronized (mutex)
		{
			if ((getStyle()==LinLogStyle.LIN)||((getStyle()==LinLogStyle.REAL_LOG)&&(!isScaledData())))// use visible data
			{
				if (isScaledData())
				{
					return getScaledVisibleData(orgData);
				}
				return getRegularData(orgData);
			}
			else if ((getStyle() == LinLogStyle.LOG)||((getStyle()==LinLogStyle.REAL_LOG)&&(isScaledData())))
			{
				if (isScaledData())
				{
					return getScaledLogVisibleData(orgData);
				}
				return getLogVisibleData(orgData);
			}
		}
		return new double[0][0];
	}

	/**
	 * Copies both rows so later changes to orgData do not reach the display array; the length
	 * comes from row 0.
	 */
	protected double[][] getRegularData(double[][] orgData)
	{
		double[][] data = new double[2][orgData[0].length];
		System.arraycopy(orgData[0], 0, data[0], 0, data[0].length);
		System.arraycopy(orgData[1], 0, data[1], 0, data[0].length);
		return data;
	}

	/**
	 * Created lazily with one worker thread and a queue built with capacity 2; tasks the executor
	 * rejects run directly on the submitting thread.
	 */
	protected ThreadPoolExecutor getExecutor()
	{
		if (executor==null)
		{
			executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.NANOSECONDS, new DismissableBlockingQueue(2), new TINEThreadFactory("Data Loading", false, true), new RejectedExecutionHandler(){
				@Override
				public void rejectedExecution(Runnable r, ThreadPoolExecutor executor)
				{
					r.run();
				}});
		}
		return executor;
	}

	@Override
	protected void updateVisibleData(boolean onSameThread)
	{
		if (isDestroyed())
		{
			return;
		}
		// Both rows must exist, and at least one array must be non-empty; empty raw data with
		// non-empty visible data still runs, so the display gets cleared.
		if ((tineData==null)||(visibleData==null)||(tineData[0]==null)||(visibleData[0]==null))
		{
			return;
		}
		if ((tineData[0].length==0)&&(visibleData[0].length==0))
		{
			return;
		}
		Runnable r=new Runnable()
		{
			@Override
			public void run()
			{
				double[][] oldValue=visibleData;
				visibleData=getData(tineData);

				// A lookup that produced NaN, for example because no data existed yet, is repeated
				// for the last touched x once new data is in place.
				if ((Double.isNaN(lastTouchedValue))&&(lastTouchedXValue!=-1.0))
				{
					updateTouchedValue(lastTouchedXValue);
				}
				if (visibleData==null)
				{
					visibleData=new double[2][0];
				}
				// A constant reference shifts every y, so y 5 with reference 2 shows as 3.
				if (!Double.isNaN(referenceValue))
				{
					double[][] visible=new double[2][visibleData[1].length];
					for (int i=0;i<visibleData[1].length;i++)
					{
						visible[0][i]=visibleData[0][i];
						visible[1][i]=visibleData[1][i]-referenceValue;
					}
					visibleData=visible;
				}
				else if (referenceChannel!=null)
				{
					// Null when the reference channel has no data, in which case the visible data
					// stays unshifted.
					double[] reference=getReferenceOnRaster(visibleData);
					if (reference!=null)
					{
						double[][] visible=new double[2][visibleData[1].length];
						for (int i=0;i<visibleData[1].length;i++)
						{
							visible[0][i]=visibleData[0][i];
							visible[1][i]=visibleData[1][i]-reference[i];
						}
						visibleData=visible;
					}
				}
				setLogCritical(false);
				firePropertyChange("visibleData", oldValue,visibleData);
			}
		};
		if (onSameThread)
		{
			r.run();
		}
		else
		{
			// Asynchronous path; the "visibleData" event then fires on the executor thread.
			getExecutor().execute(r);
		}
	}

	@Override
	public void destroy()
	{
		if (executor!=null)
		{
			// The worker is stopped before the parent tears down, so queued updates do not run
			// against a destroyed channel.
			executor.shutdownNow();
			executor=null;
		}
		super.destroy();
	}

	@Override
	public void setTineData(double[][] tineData)
	{
		if (isDestroyed())
		{
			return;
		}
		double[][] oldValue=this.tineData;
		synchronized(mutex)
		{
			// Only the reference swap is locked; the update and event below run outside the lock.
			this.tineData=tineData;
		}
		updateVisibleData(false);
		// Fired after the update is queued, so listeners such as channels using this one as
		// reference start their own updates.
		firePropertyChange("tineData", oldValue, this.tineData);
	}

	@Override
	public void setAutoScale(boolean autoScale)
	{
		super.setAutoScale(autoScale);
		if (autoScale)
		{
			synchronized(mutex)
			{
				// Min and max become the extremes of the raw y values; empty data leaves them
				// unchanged.
				if ((tineData==null)||(tineData[0].length==0))
				{
					return;
				}
				double max=tineData[1][0];
				double min=tineData[1][0];
				for (int i=1;i<tineData[0].length;i++)
				{
					max=Math.max(max, tineData[1][i]);
					min=Math.min(min, tineData[1][i]);
				}
				setMax(max,false);
				setMin(min,false);
				// Already scaled data needs an explicit recompute for the new bounds; otherwise
				// scaling is switched on.
				if (isScaledData())
				{
					updateVisibleData(false);
				}
				else
				{
					setScaledData(true);
				}
			}
		}
	}

	/**
	 * The x row is assumed ascending; values outside it clamp to the first or last y, and values
	 * inside take the nearer sample, so with x 0,10 and y 1,2, x 4 gives 1 and x 6 gives 2 (the
	 * midpoint 5 gives 1).
	 */
	@Override
	public void updateTouchedValue(double value)
	{
		synchronized(mutex)
		{
			// Recorded before the data check so that a later update can retry the lookup.
			lastTouchedXValue=value;
			if ((tineData==null)||(tineData[0]==null)||(tineData[0].length==0|| isDestroyed()))
			{
				setLastTouchedValue(Double.NaN);
				return;
			}
			double[][] data=getTouchedValueData();
			int n=data[0].length;
			if ((n==0)||(data[1].length==0))
			{
				return;
			}
			if (value<=data[0][0])
			{
				setLastTouchedValue(data[1][0],value);
				return;
			}
			if (value>=data[0][n-1])
			{
				if (data[1].length>=n)
				{
					setLastTouchedValue(data[1][n-1],value);
				}
				return;
			}
			for (int i=0;i<n-1;i++)
			{
				if ((data[0][i]<=value)&&(data[0][i+1]>=value))
				{
					if (value<=(data[0][i]+data[0][i+1])/2.0)
					{
						setLastTouchedValue(data[1][i],value);
					}
					else
					{
						setLastTouchedValue(data[1][i+1],value);
					}
					return;
				}
			}
		}
	}

	/**
	 * Subclasses can override this to look values up in other data; by default it uses the raw
	 * data.
	 */
	protected double[][] getTouchedValueData()
	{
		return getTineData();
	}

	/**
	 * Applies the same reference as the display, so the touched value matches what is drawn; the
	 * reference channel is interpolated at this x.
	 */
	protected void setLastTouchedValue(double value, double timestamp)
	{
		if (!Double.isNaN(referenceValue))
		{
			setLastTouchedValue(value - referenceValue);
		}
		else if (referenceChannel!=null)
		{
			setLastTouchedValue(value - getReference(timestamp));
		}
		else
		{
			setLastTouchedValue(value);
		}
	}

	protected void setLastTouchedValue(double value)
	{
		if (isDestroyed())
		{
			return;
		}
		double oldValue=lastTouchedValue;
		lastTouchedValue=value;
		firePropertyChange("lastTouchedValue",oldValue, value);
	}

	@Override
	public double getLastTouchedValue()
	{
		return lastTouchedValue;
	}

	public double getLastTouchedXValue()
	{
		return lastTouchedXValue;
	}

	@Override
	public String getXUnits()
	{
		return xUnits;
	}

	protected void setXUnits(String xUnits)
	{
		// Equal units fire no event; a null current value always takes the update.
		if ((this.xUnits!=null)&&(this.xUnits.equals(xUnits)))
		{
			return;
		}
		String oldValue=this.xUnits;
		this.xUnits = xUnits;
		firePropertyChange("xUnits", oldValue, this.xUnits);
	}

	@Override
	public void setSelectedIndex(int index)
	{
		// Selection is ignored while the channel is live or destroyed.
		if (isDestroyed() || isLive())
		{
			return;
		}
		if (selectedIndex!=index)
		{
			int oldValue=selectedIndex;
			selectedIndex=index;
			firePropertyChange("selectedIndex",oldValue,index);
		}
	}

	@Override
	public int getSelectedIndex()
	{
		return selectedIndex;
	}

	@Override
	public boolean hasData()
	{
		return ((tineData!=null)&&(tineData[0].length>0));
	}

	@Override
	public void setStatisticalParameters(double yMin, double yMax, double mean, double std)
	{
		// Array order is yMin, yMax, mean, std, even though the parameters arrive as mean before
		// std.
		double[] oldValue=getStatisticalParameters();
		this.yMin=yMin;
		this.yMax=yMax;
		this.std=std;
		this.mean=mean;
		firePropertyChange("statisticalParameters", oldValue, getStatisticalParameters());
	}

	@Override
	public double[] getStatisticalParameters()
	{
		return new double[]{yMin,yMax,mean, std};
	}

	@Override
	public double[] getUpperTolerance()
	{
		return null;
	}

	@Override
	public double[] getLowerTolerance()
	{
		return null;
	}

	@Override
	protected void clearData()
	{
		setTineData(new double[2][0]);
	}

	@Override
	public void setReferenceValue(double reference)
	{
		setReferenceValue(reference,true);
	}

	/**
	 * The flag stops recursion: clearing the channel here passes false, so it does not come back
	 * to reset the value.
	 */
	private void setReferenceValue(double reference, boolean setChannel)
	{
		if (setChannel)
		{
			setReferenceChannel(null,false);
		}
		// NaN never equals NaN, so two NaNs need their own check to count as unchanged.
		if ((referenceValue==reference)||((Double.isNaN(referenceValue)&&(Double.isNaN(reference)))))
		{
			return;
		}
		double oldValue=referenceValue;
		referenceValue=reference;
		firePropertyChange("referenceValue", oldValue, referenceValue);
		updateVisibleData(false);
		if (Double.isNaN(reference))
		{
			setMin(getDefaultMin());
			setMax(getDefaultMax());
		}
		else
		{
			// Bounds shift with the reference: defaults 0..100 with reference 20 become -20..80.
			setMin(getDefaultMin()-reference);
			setMax(getDefaultMax()-reference);
		}
	}

	@Override
	public double getReferenceValue()
	{
		return referenceValue;
	}

	@Override
	public String getDetailedDescription()
	{
		return detailedDescription;
	}

	@Override
	public void setReferenceChannel(ScatterChannel channel)
	{
		setReferenceChannel(channel, true);
	}

	/**
	 * The old channel stops being listened to and is shown again; the new one is hidden, because
	 * its data is folded into this channel's display.
	 */
	private void setReferenceChannel(ScatterChannel channel, boolean setReferenceValue)
	{
		ScatterChannel oldValue = referenceChannel;
		if (referenceChannel!=null)
		{
			referenceChannel.removePropertyChangeListener("tineData", this);
			referenceChannel.setVisible(true);
		}
		referenceChannel=channel;
		if (setReferenceValue)
		{
			setReferenceValue(Double.NaN,false);
		}
		if (referenceChannel!=null)
		{
			referenceChannel.addPropertyChangeListener("tineData",this);
			referenceChannel.setVisible(false);
		}
		// Runs even when the same channel is set again, which rebuilds the visible data.
		updateVisibleData(false);
		firePropertyChange("referenceChannel", oldValue, referenceChannel);
	}

	@Override
	public ScatterChannel getReferenceChannel()
	{
		return referenceChannel;
	}

	/**
	 * Reacts only to "tineData", which this class subscribes to on its reference channel.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if ("tineData".equals(evt.getPropertyName()))
		{
			updateVisibleData(false);
		}
	}

	/**
	 * Callers must have checked that a reference channel exists. The reference y is linearly
	 * interpolated at the x value, so points (0,0) and (10,20) give 8 at x 4. Ends clamp, and
	 * empty data gives 0.
	 */
	protected double getReference(double timestamp)
	{
		double[][] reference=referenceChannel.getTineData();
		if ((reference==null)||(reference[0].length==0))
		{
			return 0;
		}
		int l=reference[0].length-1;
		if (timestamp<=reference[0][0])
		{
			return reference[1][0];
		}
		if (timestamp>=reference[0][l])
		{
			return reference[1][l];
		}
		for (int i=0;i<l;i++)
		{
			if ((timestamp > reference[0][i]) && (timestamp<=reference[0][i+1]))
			{
				double scale=(reference[1][i+1]-reference[1][i])/(reference[0][i+1]-reference[0][i]);
				return scale*(timestamp-reference[0][i])+reference[1][i];
			}
		}
		return 0;
	}

	/**
	 * Interpolates the reference at every visible x value. j carries the last matched segment
	 * forward, so both x rows must be ascending for each search to begin at or before the right
	 * segment.
	 */
	protected double[] getReferenceOnRaster(double[][] visibleData)
	{
		if (referenceChannel==null)
		{
			return null;
		}
		double[][] reference=referenceChannel.getTineData();
		if ((reference==null)||(reference[0].length==0))
		{
			return null;
		}
		double[] ret=new double[visibleData[0].length];
		int j=0;
		int l=reference[0].length;
		for (int i=0;i<ret.length;i++)
		{
			if (visibleData[0][i]<=reference[0][0])
			{
				ret[i]=reference[1][0];
				continue;
			}
			if (visibleData[0][i]>=reference[0][l-1])
			{
				ret[i]=reference[1][l-1];
				continue;
			}
			for (int k=j;k<l-1;k++)
			{
				if ((visibleData[0][i] > reference[0][k]) && (visibleData[0][i]<=reference[0][k+1]))
				{
					double scale=(reference[1][k+1]-reference[1][k])/(reference[0][k+1]-reference[0][k]);
					ret[i]=scale*(visibleData[0][i]-reference[0][k])+reference[1][k];
					j=k;
					break;
				}
			}
		}
		return ret;
	}
}
