/*
 * Holds a graph trace's connection, history and display settings as plain serializable bean
 * properties, and can rebuild the displayer parameter objects from them. The converting
 * constructor takes the connection values and an optional history remote name from their nested
 * objects. It then copies every other named value by reflection, through the setter whose name
 * matches. toParameters runs the reverse path and builds a fresh AcopGraphHistoryParameters from
 * the stored fields.
 */
package de.pellerio.tine.apps.trendview;

import com.cosylab.gui.adapters.Converter;
import com.cosylab.introspection.BeanIntrospector;

import de.pellerio.acop.displayers.chart.HistoryParameters;
import de.pellerio.acop.displayers.tools.AcopDisplayerParameters;
import de.pellerio.acop.displayers.tools.AcopGraphHistoryParameters;
import de.pellerio.acop.displayers.tools.AcopGraphParameters;
import de.pellerio.acop.transport.AccessMode;
import de.pellerio.acop.transport.ConnectionParameters;

import java.awt.Color;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

/**
 * Every stored value has a public getter and setter, because both the reflective copy in the
 * constructor and the bean introspection rely on those accessor names.
 */
public class ParametersBean implements Serializable{
/**
 * This is a XML-bean storage.
 * It is used as a temporary storage to simplify 
 * persistent transition.
 */
	
	private static final long serialVersionUID = 1850349453609084994L;
	private String remoteName ;
	private AccessMode accessMode;
	private int accessRate;	
	private int propertySize;
	/* History copy */
	private String historyRemoteName;
	private int arrayIndex;
	private double minimum;
	private double maximum;	
	private String units;
	private String format;
	private Color color;
	private int fft;
	private int drawStyle;	
	private int mode;	
	private int width;	
	private boolean trend;
	private int trendLength;
	private Converter converter ;
	/**
	 * Non param constructor for bean
	 */
	public ParametersBean(){}

	
	/**
	 * Copies a live parameter object into this bean. The four connection values are set by hand
	 * because they sit inside a nested ConnectionParameters rather than among the flat name/value
	 * pairs.
	 */
	public ParametersBean(AcopGraphParameters params){
		ConnectionParameters connection = params.getConnectionParameters();
		setRemoteName(connection.getRemoteName());
		setAccessMode(connection.getAccessMode());
		setAccessRate(connection.getAccessRate());
		setPropertySize(connection.getPropertySize());

		/* Set tentative history name. */
		if (params instanceof AcopGraphHistoryParameters){
			HistoryParameters historyParams = ((AcopGraphHistoryParameters)params).getHistoryParameters();
			if (historyParams != null)
				setHistoryRemoteName(historyParams.getRemoteName());
		}
		
		// names and values are parallel arrays: the value at index i is passed to the setter for
		// the property named at index i, so both must have the same order and length.
		String[] names = params.getNames();
		Object[] values = params.getValues();
		for (int i =0; i < names.length;i++){
			// The two composite entries are skipped because their contents were already copied
			// above, and this class declares no setter for either name.
			if (! "connectionParameters".equals(names[i]) && ! "historyParameters".equals(names[i])) //$NON-NLS-1$ //$NON-NLS-2$
				try {
					BeanIntrospector.setPropertyValue(this,names[i],values[i]);
				} catch (NoSuchMethodException e) {
					// A property with no matching setter is reported and skipped, and its field
					// keeps the default. Reflection failures are printed, and the loop then goes
					// on with the remaining names.
					System.err.println("No method to set property '" + names[i] + "'.");			 //$NON-NLS-1$ //$NON-NLS-2$
				} catch (InvocationTargetException e) {
					e.printStackTrace(); 
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
		}
	}
	public AccessMode getAccessMode() {
		return this.accessMode;
	}
	public void setAccessMode(AccessMode accessMode) {
		this.accessMode = accessMode;
	}
	public int getAccessRate() {
		return this.accessRate;
	}
	public void setAccessRate(int accessRate) {
		this.accessRate = accessRate;
	}
	public Color getColor() {
		return this.color;
	}
	public void setColor(Color color) {
		this.color = color;
	}
	public Converter getConverter() {
		return this.converter;
	}
	public void setConverter(Converter converter) {
		this.converter = converter;
	}
	public int getDrawStyle() {
		return this.drawStyle;
	}
	public void setDrawStyle(int drawStyle) {
		this.drawStyle = drawStyle;
	}
	public int getFft() {
		return this.fft;
	}
	public void setFft(int fft) {
		this.fft = fft;
	}
	public String getFormat() {
		return this.format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public int getArrayIndex() {
		return this.arrayIndex;
	}
	public void setArrayIndex(int index) {
		this.arrayIndex = index;
	}
	public double getMaximum() {
		return this.maximum;
	}
	public void setMaximum(double max) {
		this.maximum = max;
	}
	public double getMinimum() {
		return this.minimum;
	}
	public void setMinimum(double min) {
		this.minimum = min;
	}
	public int getMode() {
		return this.mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	public String getRemoteName() {
		return this.remoteName;
	}
	public void setRemoteName(String remoteName) {
		this.remoteName = remoteName;
	}
	public boolean isTrend() {
		return this.trend;
	}
	public void setTrend(boolean trend) {
		this.trend = trend;
	}
	public int getTrendLength() {
		return this.trendLength;
	}
	public void setTrendLength(int trendLength) {
		this.trendLength = trendLength;
	}
	public String getUnits() {
		return this.units;
	}
	public void setUnits(String units) {
		this.units = units;
	}
	public int getWidth() {
		return this.width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public String getHistoryRemoteName() {
		return this.historyRemoteName;
	}
	public void setHistoryRemoteName(String historyRemoteName) {
		this.historyRemoteName = historyRemoteName;
	}
	public int getPropertySize() {
		return this.propertySize;
	}
	public void setPropertySize(int propertySize) {
		this.propertySize = propertySize;
	}	
	
	/**
	 * Builds new parameter objects from the current field values. The connection goes inside the
	 * displayer parameters, which go inside the graph parameters, which are paired with the
	 * optional history. Arguments are passed by position, so a change to a constructor signature
	 * must keep this order.
	 */
	public AcopGraphHistoryParameters toParameters(){
		ConnectionParameters connection = new ConnectionParameters(getRemoteName(),getAccessMode(),getAccessRate(), getPropertySize());
		HistoryParameters history = null;
		// A null history name gives a null HistoryParameters, matching a source that had none.
		if (getHistoryRemoteName() != null)
			history = new HistoryParameters(getHistoryRemoteName());
		AcopGraphParameters graph = new AcopGraphParameters(
				new AcopDisplayerParameters(connection, getArrayIndex(), getMinimum(), getMaximum(), getUnits(), getFormat()),
				getColor(), getFft(), getDrawStyle(), getMode(), getWidth(),
				isTrend(), getTrendLength(), getConverter());
		return new AcopGraphHistoryParameters(graph,history);		
	}

}
