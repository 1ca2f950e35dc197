/*
 * Runs one oscilloscope trace channel: it reads a trace header and its x-axis values from the
 * server, takes live, history or event arrays, checks their length against the header and hands
 * x/y pairs to the chart. Live acquisition may also open sub-property sources for reference and
 * average traces and read sample-mark values, and stopLive(true) tears all of them down again. The
 * header, the x-axis cache and the reference data are shared by the data callbacks and getData,
 * which rescales x by the chosen units and can subtract y from the reference. Setters that change
 * the acquisition mode stop and restart live acquisition, so every source is rebuilt with the new
 * parameters.
 */
package de.pellerio.tine.apps.scopetraceview;

import com.cosylab.gui.displayers.DoubleSeqConsumer;
import com.cosylab.util.CommonException;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.transport.ConnectionFailed;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.acop.transport.adapters.AcopTransportDataSource;
import de.pellerio.acop.transport.adapters.AdapterFactoryService;
import de.pellerio.tine.apps.ScopeTraceViewer;
import de.pellerio.tine.apps.common.channel.CommonScatterChannel;
import de.pellerio.tine.apps.common.channel.DoubleConsumerAdapter;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.client.TLink;
import de.pellerio.tine.client.TLinkCallback;
import de.pellerio.tine.dataUtils.TDataType;
import de.pellerio.tine.definitions.TAccess;
import de.pellerio.tine.definitions.TErrorList;
import de.pellerio.tine.queryUtils.TPropertyQuery;
import de.pellerio.tine.queryUtils.TQuery;
import de.pellerio.tine.structUtils.TStructRegistry;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.util.Arrays;
import java.util.Date;

import javax.swing.Timer;

public class TraceChannel extends CommonScatterChannel implements
		TraceConstants {
	
	/**
	 * Background task that fetches the stored trace for one history timestamp and feeds it through
	 * updateValue, so history data gets the same length checks as live data; failures go to the
	 * engine's exception reporting.
	 */
	private class HistoryDataThread implements Runnable{
		private long timestamp;
		
		public HistoryDataThread(long timestamp) {
			this.timestamp = timestamp;
		}
		@Override
		public void run() {
			try {
				updateValue(timestamp,
						 ((ScopeTraceEngine) engine).getTraceHistoryData(TraceChannel.this,
								timestamp).data);
			} catch (CommonException e) {
				engine.reportException(e);
			}
		}
		
	}
	
	/**
	 * Current trace header; its array size, sequence count and x-axis arrays decide which incoming
	 * arrays are accepted and which x values are drawn.
	 */
	private TraceHeader header;
	/**
	 * Cached index x values (0, 1, 2, …) used when units are off; built lazily by getPlainXData
	 * and cleared when the sequence mode changes, because the length depends on it.
	 */
	private double[] plainXData;
	
	/**
	 * Loads the header from the INFO sub-property and the x values from the XAXIS sub-property
	 * over two server links that share one callback; callback tells them apart by comparing the
	 * link it receives.
	 */
	private class HeaderLoader implements Runnable,TLinkCallback{

		/**
		 * Receive buffer for the XAXIS link; the same array is handed to the TraceHeader built in
		 * callback and later installed with setXAxisData.
		 */
		private double[] data;
		private TLink tLink;
		private TDataType dataOut;
		private TLink xAxisDataLink;
		/**
		 * True once the XAXIS link has delivered; with an unchanged length, getXAxisData then
		 * skips a reload.
		 */
		private boolean received = false;
		 
		@Override
		public void run() {
			// In simulation no server is queried; callback builds a fixed header instead.
			if (engine.isSimulated()) {
				callback(tLink);
				return;
			}
			try {
				engine.log(">>>> Loading header info for: "
						+ connectionParameters, 1);
				TPropertyQuery[] info = null;
				try {
					engine.log("  >> TQuery.getPropertyInformation("
									+ connectionParameters.getDeviceContext()
									+ ","
									+ connectionParameters.getDeviceGroup()
									+ ","
									+ connectionParameters.getDeviceName()
									+ ","
									+ connectionParameters
											.getDeviceProperty()
									+ "."
									+ "INFO"
									+ ")", 2);

					info = TQuery.getPropertyInformation(
									connectionParameters
											.getDeviceContext(),
									connectionParameters
											.getDeviceGroup(),
									connectionParameters
											.getDeviceName(),
									connectionParameters
											.getDeviceProperty()
											+ "."
											+ "INFO");
					engine.log(
							"     Result: " + Arrays.toString(info), 2);
				} catch (Exception e) {
					engine.reportException(e);
				}

				// Checked after each blocking server call so an aborted engine leaves the loader
				// before more links are opened.
				if (engine.isAborted()) {
					return;
				}

				if (info == null) {
					throw new ConnectionFailed(
							"Unable to get property information for '"
									+ connectionParameters.getRemoteName() + "'.",
							null);
				}
				
				String tag = null;
				int index = 0;
				for (int i = 0; i < info.length; i++) {
					// use the first property that carries a structure tag
					if (info[i].prpTag.length() > 0) {
						tag = info[i].prpTag;
						index = i;
						break;
					}
				}

				engine.log("  >> TQuery.AcquireAndRegisterStructInfo("
								+ connectionParameters.getDeviceContext()
								+ ","
								+ connectionParameters.getDeviceGroup()
								+ "," + tag + ")", 2);

				TQuery.AcquireAndRegisterStructInfo(
							connectionParameters.getDeviceContext(),
							connectionParameters.getDeviceGroup(),
							tag);
				
				if (engine.isAborted()) {
					return;
				}

				// Buffer size in bytes: for a registered structure, the structure size times the
				// element count of the chosen property (a 64-byte structure with size 1 gives 64
				// bytes); otherwise, with -1 returned, the raw property size is used untyped.
				int ssiz = TStructRegistry.getSizeInBytes(tag);
				if (ssiz != -1) {
					ssiz *= info[index].prpSize;
					byte[] sdata = new byte[ssiz];
					dataOut = new TDataType(sdata, tag);
				} else {
					ssiz = info[index].prpSize;
					byte[] sdata = new byte[ssiz];
					dataOut = new TDataType(sdata);
				}
				// create a link and wait for changed data
	
				tLink = new TLink("/" + connectionParameters.getDeviceContext()+"/"+connectionParameters.getDeviceGroup()+"/"+connectionParameters.getDeviceName(), connectionParameters.getDeviceProperty()+"."+"INFO",dataOut,new TDataType(),(short)1); 

				// Attaches with this loader as callback, so header updates arrive asynchronously
				// in callback; a negative return value is an error code and becomes the exception
				// below.
				int handle = tLink.attach((short)2,this,2000);
				
				engine.log("     Result: TError: " + TErrorList.toString(handle), 1);

				if (handle < 0) {
					throw new CommonException(this,
							"Error while loading header for trace '"
									+ connectionParameters.getRemoteName()
									+ "'. " + TErrorList.getErrorString(handle)
									+ " was returned.");
				}
			} catch(RuntimeException e){
				System.err.println("Trace Header query failed.");
			}catch (Exception e) {
				engine.reportException(e);
			}
		}

		@Override
		public  synchronized void callback(TLink link) {
			if(engine.isSimulated()){
				setTraceHeader(new TraceHeader("Name", "Description", 1, 1000, 3, 0.01, 0, "sec", 100, 0,"units",null));
			}
			
			if(tLink == link){ 
				engine.log("     Header loaded: "+dataOut, 3);
				engine.log("     Header loaded.", 1);
				
				// With a newline delimiter each structure field prints on its own line, which the
				// split relies on to put field k at header[k].
				dataOut.setArrayDelimiter("\n");
				String[] header = dataOut.toString().split("\n");
				for (int i = 0; i < header.length; i++) {
					// strip the tag prefix up to '>'
					header[i] = header[i].substring(header[i].indexOf('>') + 1).trim();
				}
				// Field 3 is the array length; the XAXIS link is (re)opened with that many points
				// before the header is built, so the header receives the freshly allocated data
				// array.
				getXAxisData(Integer.parseInt(header[3]),connectionParameters);
				TraceHeader th =new TraceHeader(header[0], header[1],
						Integer.parseInt(header[2]), Integer.parseInt(header[3]),
						Integer.parseInt(header[4]), Double.parseDouble(header[5]),
						Double.parseDouble(header[6]), header[7],
						Double.parseDouble(header[8]), Double.parseDouble(header[9]),
						header[10],data);
				setTraceHeader(th);
			}
			else if (link == xAxisDataLink) {
				// XAXIS values have arrived in data; installing them in the current header and
				// refreshing redraws the trace against the real x values.
				received = true;
				getTraceHeader().setXAxisData(data);
				updateVisibleData(false);
			}
		}

		/**
		 * Closes both links; clearing data and received makes the next header load fetch the
		 * x-axis again instead of trusting the cache.
		 */
		public void stop() {
			if(tLink != null){
				tLink.close();
			}
			if(xAxisDataLink != null){
				xAxisDataLink.close();
				data = null;
				received = false;
			}
		}
		
		private void getXAxisData(int length, ConnectionParameters p){
			// Skips the reload only when a link exists, the buffer already has the requested
			// length and data has arrived; any other case reopens the link.
			if(xAxisDataLink != null && data != null && data.length == length && received)
				return;
			try {
				if(xAxisDataLink != null){
					xAxisDataLink.close();
				}
				data = new double[length];
				TDataType xAxisDataType = new TDataType(data);
				engine.log(">>>> Loading xaxis info info for: " + p, 2);
				
				xAxisDataLink = new TLink("/" + p.getDeviceContext()+"/"+p.getDeviceGroup()+"/"+p.getDeviceName(), p.getDeviceProperty()+"."+"XAXIS",xAxisDataType,new TDataType(),(short)1); 
				
				int handle = xAxisDataLink.attach((short)2,this,2000);
				
				engine.log("     Result: TError: " + TErrorList.toString(handle), 2);

				if (handle < 0) {
					throw new CommonException(this,
							"Error while loading x axis data for trace '"
									+ connectionParameters.getRemoteName()
									+ "'. " + TErrorList.getErrorString(handle)
									+ " was returned.");
				}
			} catch (Exception e) {
				// On any failure the buffer is dropped, so the next header load tries again and
				// the header gets no x values from this attempt.
				data = null;
			}
		}
	}
	
	/**
	 * Current header loader; startLive stops the previous one before creating a new one so old
	 * links do not keep delivering.
	 */
	private HeaderLoader headerLoader;
	private boolean useUnits = true;
	private ChannelPolling polling = ChannelPolling.CONTINUOUS;
	/**
	 * -1 means live; any other value is the history timestamp shown, and stopLive(boolean) uses
	 * the sign to tell the two apart.
	 */
	private long historyTimeStamp = -1L;

	private boolean useSequence = false;
	private boolean linearSequence = true;
	
	private ChannelUnits channelUnits = ChannelUnits.Seconds;
	private final ChannelUnits defaultChannelUnits;
	private ScopeTraceViewer.Charts chart = ScopeTraceViewer.Charts.Top;
	
	private boolean hasSCHProperty = true;
	private boolean hasSEQProperty = true;
	private boolean hasREFProperty = true;
	
	/**
	 * A reference copy ignores setLive, setTineData and setReferenceTineData, so its frozen data
	 * cannot be overwritten by acquisition.
	 */
	private boolean useAsReference = false;
	private boolean relativeToReference = false;
	private boolean visible = true;
	private AcopTransportDataSource referenceDataSource;
	private DoubleSeqConsumer referenceConsumer;
	
	/**
	 * Latest array from the REF sub-property; getData subtracts the trace from it when
	 * relativeToReference is set.
	 */
	private double[] referenceTineData;
	/**
	 * Swing timer that produces random traces in simulation; created once and restarted by each
	 * startLive.
	 */
	private Timer timer;
	
	/**
	 * Axis labels, limits and description come from the header; defaultChannelUnits is fixed here
	 * and later is the base of every unit conversion.
	 */
	public TraceChannel(ScopeTraceEngine engine, TraceHeader header,ConnectionParameters connectionParameters,HistoryParameters historyParameters,boolean hasSCHProperty,boolean hasSEQProperty,boolean hasREFProperty) {
		super(engine,connectionParameters, historyParameters,header.getYUnits(),header.getXUnits(),header.getYMax(),header.getYMin(),header.getDescription());
		this.header = header;
		//no support for units at all
		if(header.hasExtraXAxisData()){
			defaultChannelUnits = ChannelUnits.getUnits("unknown");
		}
		else {
			defaultChannelUnits = ChannelUnits.getUnits(header.getXUnits());
		}
		setChannelUnits(defaultChannelUnits);
		this.hasSCHProperty = hasSCHProperty;
		this.hasSEQProperty = hasSEQProperty;
		this.hasREFProperty = hasREFProperty;
	}

	public void setVisible(boolean visible) {
		// Returns early on no change, so no refresh or event fires; otherwise getData redraws with
		// empty arrays while hidden.
		if(this.visible == visible)
			return;
		this.visible = visible;
		updateVisibleData(false);
		firePropertyChange("visible", !visible, visible);
	}
	
	public boolean isVisible() {
		return visible;
	}
	
	public boolean isHWRateSupported(){
		return hasSCHProperty;
	}
	
	public boolean isSeqSupported(){
		return hasSEQProperty;
	}
	
	public boolean isRelativeReferenceSupported(){
		return hasREFProperty;
	}
	
	
	public void setChart(ScopeTraceViewer.Charts chart) {
		if(this.chart == chart)
			return;
		ScopeTraceViewer.Charts oldValue = this.chart;
		this.chart = chart;
		firePropertyChange("chart", oldValue,
				this.chart);
	}
	public ScopeTraceViewer.Charts getChart() {
		return chart;
	}
	@Override
	public void updateValue(long timestamp, double[] value)
			throws CommonException {
		engine.log(">>>> Live data received: " + getName() + ". Timestamp: "
				+ Utilities.format(new Date(timestamp)), 3);
		synchronized (mutex) {
			setLastTimestamp(timestamp);
			// Single-shot polling stops acquisition after the first value, but that value is still
			// stored below.
			if(polling == ChannelPolling.SINGLE){
				stopLive(true);
			}
			if(!useSequence){
				// Arrays of the wrong length are logged and dropped; with array size 1000, a
				// sequence of 5 needs exactly 5000 values, else nothing changes.
				if (value.length != header.getArraySize()) {
					engine.log("     Value length: "+value.length+" does not match headers size: "+header.getArraySize(), 3);
					return;
				}
				setTineData(new double[][]{header.getXAxisData(),value});
			}
			else{
				if (value.length != header.getNumberOfSequence() * header.getArraySize()) {
					engine.log("     Value length: "+value.length+" does not match headers size: "+header.getNumberOfSequence() * header.getArraySize(), 3);
					return;
				}
				setTineData(new double[][]{header.getSequenceXAxisData(),value});
			}				
			
		}		
	}

	@Override
	protected double[][] getData(double[][] orgData) {
		// A hidden channel draws two empty rows instead of null.
		if(!visible)
			return new double[2][0];
		double[][] data = super.getData(orgData);
		double[][] d = new double[2][data[0].length];
		if(useUnits){
			// The factor converts from the header's units to the chosen ones; a stored x of 0.5
			// with a factor of 1000 is drawn at 500.
			double factor = defaultChannelUnits.getTransformFactor(getChannelUnits());
			for (int i = 0; i < d[0].length; i++) {
				d[0][i] = data[0][i]*factor;
			}
		}
		else {
			d[0]= getPlainXData();
		}
		if(relativeToReference){
			// Reference minus trace, point by point: reference 3.0 and trace 2.5 give 0.5; on a
			// length mismatch the message is printed and the plain y is used.
			if(referenceTineData != null && referenceTineData.length == d[0].length){
				for (int i = 0; i < d[0].length; i++) {
					d[1][i] = referenceTineData[i]-data[1][i];
				}
				return d;
			}
			else if (referenceTineData != null &&referenceTineData.length != d[0].length){
				System.err.println("Reference and regular data length do not match for channel '"+ connectionParameters.getRemoteName()+"'.");
			}
			d[1] = data[1];
		}
		else {
			d[1] = data[1];
		}
		return d;
	}

	/**
	 * Header x values in the chosen units; the sequence x-axis is used only when sequences are on
	 * and linearSequence is set.
	 */
	double[] getXData() {
		double factor = defaultChannelUnits.getTransformFactor(getChannelUnits());

		double[] data;
		if(useSequence && linearSequence){
			data = header.getSequenceXAxisData();
		}
		else {
			data = header.getXAxisData();
		}
		double[] d = new double[data.length];
		for (int i = 0; i < d.length; i++) {
			d[i] = data[i]*factor;
		}
		return d;
	}
	
	/**
	 * Index x values whose length matches the array the current mode expects: array size, or
	 * sequence count times array size.
	 */
	private double[] getPlainXData(){
		if(useSequence){
			if(plainXData == null){
				plainXData = new double[header.getNumberOfSequence() *header.getArraySize() ];
				for (int i = 0; i < plainXData.length; i++) {
					plainXData[i] = i;
				}
			}
		}
		else {
			if(plainXData == null){
				plainXData = new double[header.getArraySize()];
				for (int i = 0; i < plainXData.length; i++) {
					plainXData[i] = i;
				}
			}
		}
		return plainXData;
	}

	public void setUseUnits(boolean useUnits) {
		if(this.useUnits == useUnits)
			return;
		this.useUnits = useUnits;
		firePropertyChange("useUnits",!useUnits,useUnits);
		updateVisibleData(false);
	}

	public boolean isUseUnits() {
		return useUnits;
	}

	void setChannelUnits(ChannelUnits units) {
		if(channelUnits == units)
			return;
		// With Unknown default units the only change allowed is to ArrayIndex; any other request
		// is ignored without an event.
		if(defaultChannelUnits == ChannelUnits.Unknown && units != ChannelUnits.ArrayIndex)
			return;
		ChannelUnits oldValue = channelUnits;
		channelUnits = units;
		firePropertyChange("channelUnits", oldValue, channelUnits);
		updateVisibleData(false);
	}

	ChannelUnits getChannelUnits() {
		return channelUnits;
	}

	ChannelUnits getDefaultChannelUnits() {
		return defaultChannelUnits;
	}
	public TraceHeader getTraceHeader() {
		return header;
	}
	
	void setTraceHeader(TraceHeader header) {
		// A null header is ignored, so a failed load keeps the previous header.
		if(header == null)
			return;
		// keep the number of sequences across header reloads
		if(this.header != null && this.header.getSequenceXAxisData()!=null){
			header.setNumberOfSequence(this.header.getNumberOfSequence());
		}
		this.header = header;
		updateVisibleData(false);
		firePropertyChange("traceHeader", null, header);
	}

	

	public long getHistoryTimeStamp() {
		return historyTimeStamp;
	}

	public void setHistoryTimeStamp(long historyTimeStamp) {
		// Stops acquisition first on every call, even when the timestamp is unchanged, so choosing
		// a history point always leaves live mode.
		stopLive(true);
		if(this.historyTimeStamp == historyTimeStamp)
			return;
		long oldValue  = this.historyTimeStamp;
		this.historyTimeStamp = historyTimeStamp;
		// History data is fetched in a background task only when the channel is not live.
		if(!isLive()){
			engine.getDismissableExecutorService().execute(new HistoryDataThread(historyTimeStamp));
		}
		firePropertyChange("historyTimeStamp", oldValue, historyTimeStamp);
	}

	@Override
	public void setLive(boolean live) {
		if(useAsReference)
			return;
		super.setLive(live);
	}

	@Override
	public void setTineData(double[][] tineData) {
		// Reference copies keep their frozen data; all acquisition writes through here are
		// dropped.
		if(useAsReference)
			return;
		super.setTineData(tineData);
	}

	@Override
	protected synchronized void startLive() {
		// Passing -1 marks live mode and, by calling stopLive(true), tears down every previous
		// source before new ones are created.
		setHistoryTimeStamp(-1L);
		if (engine.isSimulated()) {
			if(timer == null){
				timer = new Timer(1000, new ActionListener() {
			
					// Random base between 0 and 50 per timer, so each simulated channel sits at
					// its own level with noise of up to 2 on top.
					double offset = Math.random()*50;
					
					@Override
					public void actionPerformed(ActionEvent e) {
						if(polling == ChannelPolling.SINGLE){
							stopLive(true);
						}
						double[] data;
						if (useSequence) {
							data = new double[header.getNumberOfSequence()
									* header.getArraySize()];
						} else {
							data = new double[header.getArraySize()];
						}
						for (int i = 0; i < data.length; i++) {
							data[i] = (Math.random() * 2+offset);
						}
						try {
							updateValue(System.currentTimeMillis(), data);
						} catch (CommonException e1) {
							e1.printStackTrace();
						}
					}
				});
			}
			timer.start();
		}
		else {
			ConnectionParameters p;
			// Sequences use the SEQ sub-property when the server has it, otherwise the main
			// property with a larger size; 1000 points and 5 sequences request 5000 values.
			if(useSequence){
				if(hasSEQProperty){
					p = getConnectionParameters().deriveWithDeviceProperty(getConnectionParameters().getDeviceProperty()+"."+"SEQ");
					p = p.deriveWithPropertySize(header.getArraySize()*header.getNumberOfSequence());
				}
				else{
					p = getConnectionParameters();
					p = p.deriveWithPropertySize(header.getArraySize()*header.getNumberOfSequence());
				}
			}
			else {
				// The SCH sub-property is used only for HWRATE polling and only when the server
				// supports it.
				if(polling == ChannelPolling.HWRATE && isHWRateSupported()){
					p = getConnectionParameters().deriveWithDeviceProperty(getConnectionParameters().getDeviceProperty()+"."+"SCH");
					
				}
				else {
					p = getConnectionParameters();
				}
				p = p.deriveWithPropertySize(header.getArraySize());
			}
			try {
				engine.log(">>>> Starting live data acquisition: " + p, 2);
				dataSource = AdapterFactoryService.getInstance()
						.getAdapterFactory().createDataSource(p);
				dataSource.addConsumer(this);
			} catch (ConnectionFailed e) {
				engine.reportException(e);
			} catch (PropertyVetoException e) {
				engine.reportException(e);
			}
			// The header is reloaded on every start so header changes on the server reach the
			// channel.
			if(headerLoader != null){
				headerLoader.stop();
			}
			headerLoader = new HeaderLoader();
			engine.getExecutorService().execute(headerLoader);
			// The REF source opens for relative display, or for an enabled reference using the
			// default server reference.
			if(isRelativeToReference() || referenceEnabled && useDefaultReference && hasREFProperty){
				startReference();
			}
			if(averageEnabled && averageDataSource == null){
				averageDataSource = startSubProperty(AVE, getAverageConsumer());
			}
			if(hasSampleIndexProperty || hasSampleTimeProperty || hasAmplitudeProperty){
				// Sample-mark values are read off the calling thread because each read blocks.
				engine.getExecutorService().execute(this::loadSampleInformation);
			}
		}
	}

	@Override
	protected synchronized void stopLive() {
		// Without force this call does nothing while live and not destroyed; only history mode or
		// destruction lets it stop acquisition.
		stopLive(false);
	}
	
	@Override
	public void destroy() {
		super.destroy();
		stopLive(true);
	}
	
	private synchronized void stopLive(boolean force){
		// Forced calls always stop; unforced calls stop only in history mode (timestamp not
		// negative) or after destroy.
		if (!force && historyTimeStamp < 0 && !destroyed)
			return;
		if(engine.isSimulated()){
			if(timer != null)
				timer.stop();
		}
		else {
			if (dataSource != null) {
				engine.log(">>>> Stop live data acquisition: "
						+ dataSource.getConnectionParameters(), 2);
				dataSource.removeConsumer(this);
				try {
					// A failing release is printed, but the source is still dropped below so a
					// later start creates a fresh one.
					AdapterFactoryService.getInstance().getAdapterFactory().releaseDataSource(dataSource);
				} catch (RuntimeException e) {
					System.err.println(
							"Remove of link '"
									+ dataSource.getConnectionParameters().getRemoteName()
									+ "' from TLinkFactory failed.");
					e.printStackTrace(System.out);
				}
				dataSource = null;
			}
			if(headerLoader != null){
				headerLoader.stop();
			}
		}
		
		// Reference and average sources are stopped in simulation as well as in live mode.
		stopReference();
		averageDataSource = stopSubProperty(averageDataSource, averageConsumer);
	}

	/**
	 * Opens the REF sub-property with the same size rule as the main trace, so reference and trace
	 * arrays can be subtracted point by point.
	 */
	private synchronized void startReference() {
		ConnectionParameters p = connectionParameters.deriveWithDeviceProperty(getConnectionParameters().getDeviceProperty()+"."+"REF");
		if(useSequence){
			p = p.deriveWithPropertySize(header.getArraySize()*header.getNumberOfSequence());
		}
		else {
			p = p.deriveWithPropertySize(header.getArraySize());
		}
		try {
			engine.log(">>>> Starting reference trace live data acquisition: " + p, 2);
			referenceDataSource = AdapterFactoryService.getInstance().getAdapterFactory().createDataSource(p);
			referenceDataSource.addConsumer(getReferenceConsumer());
		} catch (ConnectionFailed e) {
			engine.reportException(e);
		} catch (PropertyVetoException e) {
			engine.reportException(e);
		}
	}
	
	private synchronized void stopReference(){
		if (referenceDataSource != null) {
			engine.log(">>>> Stop reference trace live data acquisition: "
					+ referenceDataSource.getConnectionParameters(), 2);
			referenceDataSource.removeConsumer(getReferenceConsumer());
			try {
				AdapterFactoryService.getInstance().getAdapterFactory().releaseDataSource(referenceDataSource);
			} catch (RuntimeException e) {
				System.err.println(
						"Remove of link '"
								+ referenceDataSource.getConnectionParameters().getRemoteName()
								+ "' from TLinkFactory failed.");
				e.printStackTrace(System.out);
			}
			referenceDataSource = null;
		}
	}
	
	
	@Override
	public String getFullName() {
		ConnectionParameters p = this.getConnectionParameters();
		return p.getDeviceContext() + "/" + p.getDeviceGroup() + "/" + p.getDeviceName()
				+ "/" + p.getDeviceProperty();
	}

	@Override
	public ConnectionParameters getConnectionParameters() {
		ConnectionParameters p = super.getConnectionParameters();
		// Single-shot polling asks the server with access rate 100; the stored parameters stay
		// unchanged.
		if (polling == ChannelPolling.SINGLE){
			return p.deriveWithAccessRate(100);
		}
		return p;
	}

	void setChannelPolling(ChannelPolling polling) {
		// SINGLE passes this guard even when already selected, so choosing it again restarts a
		// live channel for one more shot.
		if (this.polling == polling && polling != ChannelPolling.SINGLE)
			return;
		ChannelPolling oldValue = this.polling;
		this.polling = polling;

		if (isLive()) {
			stopLive(true);
			startLive();
		}
		firePropertyChange("channelPolling", oldValue, this.polling);
	}

	public ChannelPolling getChannelPolling() {
		return polling;
	}

	public void setUseSequence(boolean useSequence) {
		if(this.useSequence == useSequence){
			return;
		}
		setUseSequenceInternal(useSequence);
	}

	
	/**
	 * Changes the sequence mode: stops acquisition, fetches the sequence count when no sequence x
	 * data exists yet, then restarts live data or reloads the history trace in the new shape.
	 */
	private void setUseSequenceInternal(boolean useSequence) {
		plainXData = null;
		stopLive(true);
		if(useSequence && header.getSequenceXAxisData() == null){
			try {
				initializeSequence();
			} catch (ConnectionFailed e) {
				engine.reportException(e);
				if(this.isLive()){
					startLive();
				}
				return;
			}
		}
		this.useSequence = useSequence;
		if(this.isLive()){
			startLive();
		}
		else{
			engine.getDismissableExecutorService().execute(new HistoryDataThread(historyTimeStamp));
		}
		firePropertyChange("useSequence", !useSequence, useSequence);
	}

	public void setLinearSequence(boolean linearSequence) {
		if(this.linearSequence == linearSequence)
			return;
		this.linearSequence = linearSequence;
		firePropertyChange("linearSequence", !linearSequence, linearSequence);
	}


	public boolean isLinearSequence() {
		return linearSequence;
	}

	public boolean isUseSequence() {
		return useSequence;
	}

	public void setRelativeToReference(boolean relativeToReference) {
		// Ignored without a REF property on the server; turning it off keeps the REF source while
		// the reference display still needs it.
		if(!isRelativeReferenceSupported())
			return;
		if(this.relativeToReference == relativeToReference)
			return;
		this.relativeToReference = relativeToReference;
		firePropertyChange("relativeToReference", !relativeToReference, relativeToReference);
		if(relativeToReference){
			if(referenceDataSource == null){
				startReference();
			}
		}
		else if(!referenceEnabled) {
			stopReference();
		}
	}

	public boolean isRelativeToReference() {
		return relativeToReference;
	}

	@Override
	public TraceChannel clone() throws CloneNotSupportedException {
		TraceChannel channel = new TraceChannel((ScopeTraceEngine)engine,header,connectionParameters,historyParameters,hasSCHProperty,hasSEQProperty,hasREFProperty);
		channel.setLive(false);
		channel.useSequence = useSequence;
		channel.relativeToReference = relativeToReference;
		channel.channelUnits = getChannelUnits();
		channel.useUnits = useUnits;
		channel.setMax(getMax());
		channel.setMin(getMin());
		channel.setDefaultMax(getDefaultMax());
		channel.setDefaultMin(getDefaultMin());
		channel.setAutoScale(isAutoScale());
		channel.setChart(getChart());
		channel.setColor(getColor());
		channel.setDescription(getDescription());
		channel.setDevicesArray(getDevicesArray());
		channel.linearSequence = isLinearSequence();
		channel.setStyle(getStyle());
		channel.setTineData(getTineData());
		channel.setLive(isLive());
		return channel;
	}

	public TraceChannel getReferenceClone() throws CloneNotSupportedException {
		TraceChannel c = clone();
		c.setLive(false);
		// Set after cloning, so from here on the copy ignores every live start and data update.
		c.useAsReference = true;
		return c;
	}

	
	/**
	 * Set before setLive so that setLive(false) is then ignored too and the live state stays as it
	 * was.
	 */
	void setUseAsReference(){
		useAsReference = true;
		setLive(false);
	}

	
	
	public TraceChannel getReferenceClone(TraceReferenceBean bean){
		try {
			TraceChannel channel = getReferenceClone();
			channel.useSequence = bean.isUseSequence();
			channel.channelUnits = bean.getChannelUnits();
			channel.useUnits= bean.isUseUnits();
			channel.relativeToReference = relativeToReference;
			channel.setMax(bean.getMax());
			channel.setMin(bean.getMin());
			channel.setDefaultMax(bean.getDefaultMax());
			channel.setDefaultMin(bean.getDefaultMin());
			channel.setAutoScale(bean.isAutoscale());
			channel.setChart(bean.getChart());
			channel.setColor(bean.getColor());
			channel.setDescription(bean.getDescription());
			channel.linearSequence = bean.isLinearSequence();
			// Assigned directly because setTineData is ignored on a reference copy.
			channel.tineData = bean.getTineData();
			channel.setStyle(bean.getStyle());
			channel.updateVisibleData(false);
			return channel;
		} catch (CloneNotSupportedException e) {
			engine.reportException(e);
		}
		return null;
	}
	
	public boolean isUsedAsReference() {
		return useAsReference;
	}
	
	/**
	 * Reads the sequence count from the NSEQ sub-property with one blocking call; simulation uses
	 * 5 sequences. The link is closed before the result is checked.
	 */
	private void initializeSequence() throws ConnectionFailed {
		if (engine.isSimulated()) {
			header.setNumberOfSequence(5);
		} else {

			int[] n = new int[1];
			TDataType nt = new TDataType(n);

			ConnectionParameters p = getConnectionParameters();

			String devName = "/" + p.getDeviceContext() + "/"
					+ p.getDeviceGroup() + "/" + p.getDeviceName();
			TLink tl = new TLink(devName, p.getDeviceProperty() + "."
					+ "NSEQ", nt, null, (short)1);
			int cc = tl.execute(500, true);
			tl.close();
			
			// Two specific completion codes are reported as a timeout; any other nonzero code is a
			// general failure and the count stays unchanged.
			if (cc == 45 || cc == 98) {
				throw new ConnectionFailed("Timeout retrieving sequence information", null);
			}

			if (cc != 0) {
				throw new ConnectionFailed("Could not retrive sequence information. TError: " + TErrorList.toString(cc), null);
			}
			header.setNumberOfSequence(n[0]);
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Besides the base comparison, copies differ when reference status, chart, data mode,
		// event or preview status differ.
		if(super.equals(obj)){
			if(useAsReference == ((TraceChannel)obj).useAsReference && chart == ((TraceChannel)obj).chart
					&& channelMode == ((TraceChannel)obj).channelMode && event == ((TraceChannel)obj).event && isPreviewChannel() == ((TraceChannel)obj).isPreviewChannel())
				return true;
		}
		return false;
	}
	
	private DoubleSeqConsumer getReferenceConsumer() {
		if(referenceConsumer == null){
			// Created once and reused, so removeConsumer in stopReference gets the same object
			// addConsumer got.
			referenceConsumer = new DoubleConsumerAdapter() {
				@Override
				public void updateValue(long timestamp, double[] value)
						throws CommonException {
					engine.log(
							">>>> Reference data received: " + getName() + ". Timestamp: "
									+ Utilities.format(new Date(timestamp)), 3);
					referenceTimestamp = timestamp;
					setReferenceTineData(value);
					// When the channel is not live only one reference value is needed, so the REF
					// source is closed after it arrives.
					if(!TraceChannel.this.isLive()){
						stopReference();
					}
				}
			};
		}
		return referenceConsumer;
	}

	private void setReferenceTineData(double[] data){
		// Reference copies never take a live reference; otherwise every update fires an event and
		// redraws the relative difference.
		if(useAsReference)
			return;
		double[] oldValue = this.referenceTineData;
		this.referenceTineData = data;
		firePropertyChange("referenceTineData", oldValue, this.referenceTineData);
		updateVisibleData(false);
	}
	

	// members of the live, history and event modes, averages, references and sample marks

	private DataMode channelMode = DataMode.LIVE;
	private ScopeTraceViewer.Charts originalChart = ScopeTraceViewer.Charts.Top;
	private boolean hasSEQSCHProperty;
	private boolean hasSAVEREFProperty;
	private boolean hasAVEProperty;
	private boolean hasSCHHISTProperty;
	private boolean hasSampleIndexProperty;
	private boolean hasSampleTimeProperty;
	private boolean hasAmplitudeProperty;
	private boolean eventPreviewChannel;
	private boolean historyPreviewChannel;
	/**
	 * Initialised from the base class and then kept here, so changes made through
	 * setPreferredDisplayMode are what getPreferredDisplayMode returns.
	 */
	private AcopDisplayMode preferredDisplayMode = super.getPreferredDisplayMode();
	private String[] archiveSources;
	/**
	 * Start and stop of the last interval checked for the SCH.HIST property; schHistForInterval
	 * holds the result for exactly that pair.
	 */
	private double[] schHistInterval;
	private Boolean schHistForInterval;
	private long lastTimestamp;
	private long lastSystemstamp;

	private boolean averageEnabled = false;
	private double[] averageTineData;
	private AcopTransportDataSource averageDataSource;
	private DoubleSeqConsumer averageConsumer;

	private boolean referenceEnabled = false;
	private boolean useDefaultReference = true;
	private double[] userReferenceData;
	private long userReferenceTimestamp;
	private long referenceTimestamp;

	private int event = -1;
	private String eventName;
	private String eventContext;
	private String eventTrigger;
	private String eventComment;
	private long eventTimestamp;
	private double[] eventPulses;
	private double[] eventTimestamps;

	/**
	 * A non-negative sampleIndex wins over sampleTime when the mark position is chosen; NaN marks
	 * values not read yet.
	 */
	private int sampleIndex = -1;
	private double sampleTime = Double.NaN;
	private double amplitude = Double.NaN;

	public TraceChannel(ScopeTraceEngine engine, TraceHeader header, ConnectionParameters connectionParameters,
			HistoryParameters historyParameters, boolean isHWRateSupported, boolean isSEQSupported,
			boolean isSEQSCHSupported, boolean isREFSupported, boolean isSAVEREFSupported, boolean isAVESupported,
			boolean isSCHHISTSupported, boolean isSampleIndexSupported, boolean isSampleTimeSupported,
			boolean isAmplitudeSupported, boolean eventPreviewChannel, boolean historyPreviewChannel,
			ScopeTraceViewer.Charts chart) {
		// Feature flags the short constructor does not cover are set afterwards; chart and
		// originalChart start equal.
		this(engine, header, connectionParameters, historyParameters, isHWRateSupported, isSEQSupported, isREFSupported);
		this.hasSEQSCHProperty = isSEQSCHSupported;
		this.hasSAVEREFProperty = isSAVEREFSupported;
		this.hasAVEProperty = isAVESupported;
		this.hasSCHHISTProperty = isSCHHISTSupported;
		this.hasSampleIndexProperty = isSampleIndexSupported;
		this.hasSampleTimeProperty = isSampleTimeSupported;
		this.hasAmplitudeProperty = isAmplitudeSupported;
		this.eventPreviewChannel = eventPreviewChannel;
		this.historyPreviewChannel = historyPreviewChannel;
		this.originalChart = chart;
		this.chart = chart;
	}

	public ScopeTraceViewer.Charts getOriginalChart() {
		return originalChart;
	}

	public boolean isEventPreviewChannel() {
		return eventPreviewChannel;
	}

	public boolean isHistoryPreviewChannel() {
		return historyPreviewChannel;
	}

	public boolean isPreviewChannel() {
		return eventPreviewChannel || historyPreviewChannel;
	}

	public DataMode getChannelMode() {
		return channelMode;
	}

	public void setChannelMode(DataMode channelMode) {
		if (this.channelMode == channelMode)
			return;
		DataMode oldValue = this.channelMode;
		this.channelMode = channelMode;
		firePropertyChange("channelMode", oldValue, channelMode);
	}

	public boolean isEventChannel() {
		return channelMode == DataMode.EVENT;
	}

	public boolean isHasSEQProperty() {
		return hasSEQProperty;
	}

	public boolean isSeqSchSupported() {
		return hasSEQSCHProperty;
	}

	@Override
	public AcopDisplayMode getPreferredDisplayMode() {
		return preferredDisplayMode;
	}

	public void setPreferredDisplayMode(AcopDisplayMode mode) {
		if (preferredDisplayMode == mode)
			return;
		AcopDisplayMode oldValue = preferredDisplayMode;
		preferredDisplayMode = mode;
		firePropertyChange("preferredDisplayMode", oldValue, mode);
	}

	public void setPollingRate(int rate) {
		// Keeps the same parameters apart from the access rate; a live channel is restarted so its
		// sources use the new rate.
		if (connectionParameters.getAccessRate() == rate)
			return;
		connectionParameters = connectionParameters.deriveWithAccessRate(rate);
		if (isLive()) {
			stopLive(true);
			startLive();
		}
	}

	public void setArchiveSources(String[] archiveSources) {
		this.archiveSources = archiveSources;
	}

	public String[] getArchiveSources() {
		return archiveSources;
	}

	public boolean hasSCHHISTProperty() {
		return hasSCHHISTProperty;
	}

	/**
	 * Whether the SCH.HIST property serves the interval start..stop; null while that interval
	 * has not been checked.
	 */
	public Boolean useSCHHISTProperty(double start, double stop) {
		// Answers only for the exact start and stop last stored; any other interval gets null,
		// e.g. stored 0..10 and asked 0..20 gives null.
		if (schHistInterval == null || schHistInterval[0] != start || schHistInterval[1] != stop)
			return null;
		return schHistForInterval;
	}

	public void setSCHHISTPropertyForInterval(Boolean use, double start, double stop) {
		schHistInterval = new double[] { start, stop };
		schHistForInterval = use;
	}

	public String getShortName() {
		ConnectionParameters p = getConnectionParameters();
		return p.getDeviceName() + "/" + p.getDeviceProperty();
	}

	public Configuration toConfiguration() {
		// Uses the base parameters, so single-shot polling does not change the saved access rate.
		ConnectionParameters p = super.getConnectionParameters();
		String property = p.getDeviceProperty();
		// For a hidden channel one sub-property is saved in priority order: AVE, then REF, then
		// SEQ.
		if (averageEnabled && !visible) {
			property += "." + AVE;
		}
		else if (referenceEnabled && !visible) {
			property += "." + REF;
		}
		else if (useSequence && !visible) {
			property += "." + SEQ;
		}
		return new Configuration(getName(), getDescription(), p.getDeviceContext(), p.getDeviceGroup(), property,
				p.getDeviceName(), chart.ordinal(), 0, preferredDisplayMode.ordinal());
	}

	private void setLastTimestamp(long timestamp) {
		long oldValue = lastTimestamp;
		lastTimestamp = timestamp;
		firePropertyChange("lastTimestamp", oldValue, timestamp);
	}

	public long getLastTimestamp() {
		return lastTimestamp;
	}

	public long getLastSystemstamp() {
		return lastSystemstamp;
	}

	// x values of a y row, in the units the channel shows
	private double[][] toVisible(double[] y) {
		// Null for a missing array, or for an empty array while a live-mode channel is not live;
		// otherwise the copy of y is paired with the shown x.
		if (y == null || !isLive() && channelMode == DataMode.LIVE && y.length == 0)
			return null;
		double[] x = useUnits ? getXData() : getPlainXData();
		// Returns null when x and y lengths differ, so a mismatched average or reference is not
		// drawn.
		if (x == null || x.length != y.length)
			return null;
		return new double[][] { x, y.clone() };
	}

	public boolean isAverageSupported() {
		return hasAVEProperty;
	}

	public boolean isAverageEnabled() {
		return averageEnabled;
	}

	public void setAverageEnabled(boolean averageEnabled) {
		if (this.averageEnabled == averageEnabled)
			return;
		this.averageEnabled = averageEnabled;
		// Enabling opens the AVE source at once; disabling closes it and drops the last average.
		if (averageEnabled) {
			averageDataSource = startSubProperty(AVE, getAverageConsumer());
		}
		else {
			averageDataSource = stopSubProperty(averageDataSource, averageConsumer);
			averageTineData = null;
		}
		firePropertyChange("averageEnabled", !averageEnabled, averageEnabled);
	}

	public double[][] getVisibleAverageData() {
		return toVisible(averageTineData);
	}

	private DoubleSeqConsumer getAverageConsumer() {
		if (averageConsumer == null) {
			averageConsumer = new DoubleConsumerAdapter() {
				@Override
				public void updateValue(long timestamp, double[] value) throws CommonException {
					double[] oldValue = averageTineData;
					averageTineData = value;
					firePropertyChange("averageData", oldValue, value);
				}
			};
		}
		return averageConsumer;
	}

	private AcopTransportDataSource startSubProperty(String sub, DoubleSeqConsumer consumer) {
		// Derives a sub-property of the current parameters, e.g. P.AVE, sized like the main trace;
		// on failure null is returned and the error reported.
		ConnectionParameters p = connectionParameters.deriveWithDeviceProperty(connectionParameters.getDeviceProperty() + "." + sub);
		p = p.deriveWithPropertySize(useSequence ? header.getArraySize() * header.getNumberOfSequence() : header.getArraySize());
		try {
			engine.log(">>>> Starting " + sub + " trace acquisition: " + p, 2);
			AcopTransportDataSource source = AdapterFactoryService.getInstance().getAdapterFactory().createDataSource(p);
			source.addConsumer(consumer);
			return source;
		} catch (ConnectionFailed | PropertyVetoException e) {
			engine.reportException(e);
		}
		return null;
	}

	/**
	 * Always returns null so callers can clear their field with the result in one statement.
	 */
	private AcopTransportDataSource stopSubProperty(AcopTransportDataSource source, DoubleSeqConsumer consumer) {
		if (source != null) {
			source.removeConsumer(consumer);
			AdapterFactoryService.getInstance().getAdapterFactory().releaseDataSource(source);
		}
		return null;
	}

	public boolean isReferenceSupported() {
		return hasREFProperty;
	}

	public boolean isSaveReferenceSupported() {
		return hasSAVEREFProperty;
	}

	public boolean isReferenceEnabled() {
		return referenceEnabled;
	}

	public void setReferenceEnabled(boolean referenceEnabled) {
		if (this.referenceEnabled == referenceEnabled)
			return;
		this.referenceEnabled = referenceEnabled;
		// Starts REF only when the default server reference is used and no source is open;
		// disabling keeps it open while relative display needs it.
		if (referenceEnabled && useDefaultReference && referenceDataSource == null && hasREFProperty) {
			startReference();
		}
		else if (!referenceEnabled && !relativeToReference) {
			stopReference();
		}
		firePropertyChange("referenceEnabled", !referenceEnabled, referenceEnabled);
	}

	public boolean isUseDefaultReference() {
		return useDefaultReference;
	}

	public void setUseDefaultReference(boolean useDefaultReference) {
		if (this.useDefaultReference == useDefaultReference)
			return;
		this.useDefaultReference = useDefaultReference;
		if (useDefaultReference && referenceEnabled && referenceDataSource == null && hasREFProperty) {
			startReference();
		}
		firePropertyChange("useDefaultReference", !useDefaultReference, useDefaultReference);
	}

	public double[] getUserReferenceData() {
		return userReferenceData;
	}

	public void setUserReferenceData(double[] data, long timestamp) {
		double[] oldValue = userReferenceData;
		userReferenceData = data;
		userReferenceTimestamp = timestamp;
		firePropertyChange("userReferenceData", oldValue, data);
		// Fires the timestamp event only while the user reference is the one shown.
		if (!useDefaultReference) {
			firePropertyChange("referenceTimestamp", null, timestamp);
		}
	}

	/** Takes the trace now shown as the user reference. */
	public void grabReference() {
		double[][] data = getTineData();
		if (data == null || data[1] == null || data[1].length == 0)
			return;
		// The reference timestamp is the last data time, or the current time when no data has
		// arrived yet.
		setUserReferenceData(data[1].clone(), lastTimestamp > 0 ? lastTimestamp : System.currentTimeMillis());
	}

	/** Writes the shown reference to the server's SAVEREF property. */
	public void saveReference() {
		double[] data = getReferenceData();
		// Does nothing without data or without a SAVEREF property; the write blocks for up to 1000
		// ms and reports a nonzero result.
		if (data == null || !hasSAVEREFProperty)
			return;
		ConnectionParameters p = super.getConnectionParameters();
		TLink tl = new TLink("/" + p.getDeviceContext() + "/" + p.getDeviceGroup() + "/" + p.getDeviceName(),
				p.getDeviceProperty() + "." + SAVEREF, null, new TDataType(data), TAccess.CA_WRITE);
		int cc = tl.execute(1000, true);
		tl.close();
		if (cc != 0) {
			engine.reportException(new CommonException(this, "Saving reference of '" + p.getRemoteName()
					+ "' failed. " + TErrorList.getErrorString(cc)));
		}
	}

	public double[] getReferenceData() {
		return useDefaultReference ? referenceTineData : userReferenceData;
	}

	public double[][] getVisibleReferenceData() {
		return toVisible(getReferenceData());
	}

	public long getReferenceTimestamp() {
		return useDefaultReference ? referenceTimestamp : userReferenceTimestamp;
	}

	public int getEvent() {
		return event;
	}

	public double[] getEventPulses() {
		return eventPulses;
	}

	public double[] getEventTimestamps() {
		return eventTimestamps;
	}

	public long getEventTimestamp() {
		return eventTimestamp;
	}

	public String getEventComment() {
		return eventComment;
	}

	/**
	 * Shows an archived event trace. tp holds the pulse numbers and the time stamps of the
	 * sequences (either row may be null).
	 */
	public void updateEventValue(int event, String name, String context, String trigger, String comment, int sequences,
			long timestamp, double[] values, double[][] tp) {
		int oldValue = this.event;
		this.event = event;
		this.eventName = name;
		this.eventContext = context;
		this.eventTrigger = trigger;
		this.eventComment = comment;
		this.eventTimestamp = timestamp;
		// tp must not be null; each of its rows may be null.
		this.eventPulses = tp[0];
		this.eventTimestamps = tp[1];
		synchronized (mutex) {
			if (sequences > 0) {
				header.setNumberOfSequence(sequences);
			}
			// Picks x by length: array size gives the header x-axis, sequences × array size the
			// sequence x-axis, any other length index values 0..n-1.
			double[] x = values.length == header.getArraySize() ? header.getXAxisData() : null;
			if (x == null && sequences > 0 && values.length == sequences * header.getArraySize()) {
				x = header.getSequenceXAxisData();
			}
			if (x == null || x.length != values.length) {
				x = new double[values.length];
				for (int i = 0; i < x.length; i++) {
					x[i] = i;
				}
			}
			setLastTimestamp(timestamp);
			setTineData(new double[][] { x, values });
		}
		firePropertyChange("event", oldValue, event);
	}

	/** The x of the sample mark, in the units the channel shows. */
	public double getSampleXData() {
		// NaN when there is no mark or no x values.
		double[] x = useUnits ? getXData() : getPlainXData();
		int i = getSampleIndex(x);
		return i < 0 ? Double.NaN : x[i];
	}

	private int getSampleIndex(double[] x) {
		if (x == null || x.length == 0)
			return -1;
		// An explicit index is clamped to the last point; index 20 on 10 points gives 9.
		if (sampleIndex >= 0)
			return Math.min(sampleIndex, x.length - 1);
		if (Double.isNaN(sampleTime))
			return -1;
		// Nearest point to sampleTime in raw header x values; for x = 0, 0.01, 0.02 and time 0.013
		// the result is index 1. Ties keep the lower index.
		double[] raw = header.getXAxisData();
		int best = 0;
		for (int i = 1; raw != null && i < raw.length && i < x.length; i++) {
			if (Math.abs(raw[i] - sampleTime) < Math.abs(raw[best] - sampleTime))
				best = i;
		}
		return best;
	}

	/** The amplitude the server gives, else the value at the sample mark. */
	public double getAmplitudeData() {
		// The server amplitude is used only when supported and already read; otherwise the y value
		// at the sample mark, or NaN.
		if (hasAmplitudeProperty && !Double.isNaN(amplitude))
			return amplitude;
		double[][] data = getTineData();
		int i = getSampleIndex(data == null ? null : data[1]);
		return i < 0 ? Double.NaN : data[1][i];
	}

	/** Reads SAMPLEINDEX, SAMPLETIME and AMPLITUDE, as far as the server has them. */
	void loadSampleInformation() {
		// Each read is independent: a failed read keeps the old value and the others still run;
		// only the amplitude fires an event.
		ConnectionParameters p = super.getConnectionParameters();
		String dev = "/" + p.getDeviceContext() + "/" + p.getDeviceGroup() + "/" + p.getDeviceName();
		if (hasSampleIndexProperty) {
			int[] v = new int[1];
			if (readSub(dev, p.getDeviceProperty() + "." + SAMPLEINDEX, new TDataType(v)))
				sampleIndex = v[0];
		}
		if (hasSampleTimeProperty) {
			double[] v = new double[1];
			if (readSub(dev, p.getDeviceProperty() + "." + SAMPLETIME, new TDataType(v)))
				sampleTime = v[0];
		}
		if (hasAmplitudeProperty) {
			double[] v = new double[1];
			if (readSub(dev, p.getDeviceProperty() + "." + AMPLITUDE, new TDataType(v))) {
				double oldValue = amplitude;
				amplitude = v[0];
				firePropertyChange("amplitude", oldValue, amplitude);
			}
		}
	}

	/**
	 * Blocking read of one value with a 500 ms limit; true only for completion code 0, and the
	 * link is closed in every case.
	 */
	private boolean readSub(String dev, String property, TDataType out) {
		TLink tl = new TLink(dev, property, out, null, TAccess.CA_READ);
		int cc = tl.execute(500, true);
		tl.close();
		return cc == 0;
	}
}
