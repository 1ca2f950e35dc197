/*
 * Draws trace channels on a scatter chart: plain curves, data split into sequences, reference and
 * average curves, and a vertical sample marker. It also offers a device menu while exactly one
 * channel is attached. Each channel gets a TraceChannelListener that turns property changes into
 * redraws. Its drawData paints the main data through the base class or slice by slice for sequence
 * channels, then adds reference and average curves and sets the x maximum. Each curve is kept as a
 * handle from the Acop draw call, with -1 meaning not drawn: a held handle is refreshed in place,
 * and a count or length change clears it so a later pass draws it anew. Chart-wide settings such
 * as the selected sequences and the sample-mark flag are read by every listener, and changing them
 * removes and redraws all plots.
 */
package de.pellerio.tine.apps.scopetraceview;

import com.cosylab.gui.components.util.ColorManager;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopDrawStyleEnum;
import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.tine.apps.common.beans.ScatterChart;
import de.pellerio.tine.apps.common.channel.ChannelStatus;
import de.pellerio.tine.apps.common.util.Utilities;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.Date;
import java.util.stream.IntStream;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

public class TraceChart extends ScatterChart<TraceChannel> {

	public static Color AVERAGE_COLOR = new Color( 200, 0, 200 );
	

	private static final long serialVersionUID = 1L;

	/**
	 * Per-channel listener that owns the handles of the channel's extra curves and keeps them in
	 * step with the shared handles list of the base listener.
	 */
	protected class TraceChannelListener extends ChannelListener {

	/**
	 * One handle per sequence of the main data, allocated on the first sequence draw; -1 marks a
	 * slice not drawn yet.
	 */
	private int[] seqHandles;
	/**
	 * Same as seqHandles but for the reference data drawn in sequence mode.
	 */
	private int[] refSeqHandles;
	private int referenceHandle = -1;
	/**
	 * Length of the reference x data that referenceHandle was drawn with; -1 until the first
	 * reference draw, and a change forces a fresh draw.
	 */
	private int refDataLength = -1;
	private int averageHandle = -1;
	/**
	 * Length of the average x data that averageHandle was drawn with, used the same way as
	 * refDataLength.
	 */
	private int aveDataLength = -1;
	/**
	 * Handle of the vertical sample marker line.
	 */
	private int amplitudeHandle = -1;

	public TraceChannelListener( TraceChannel ch ) {
	    super( ch );
	}

	/**
	 * When drawData returns false, it has already cleared or reset some state, so redrawAllPlots
	 * is called to rebuild everything. Every event is still passed to the base listener at the
	 * end.
	 */
	protected void processPropertyChangeEvent( PropertyChangeEvent evt ) {
	    final String propertyName = evt.getPropertyName();

	    if( "linearSequence".equals( propertyName ) ) { //$NON-NLS-1$
		removeAllPlots();
		redrawAllPlots();
	    } else if( "referenceEnabled".equals( propertyName ) ) //$NON-NLS-1$
	    {
		if( ((TraceChannel) channel).isReferenceEnabled() ) {
		    if( !drawData() )
			redrawAllPlots();
		}
		else {
		    // Disabling the reference clears both the single reference curve and every drawn
		    // reference slice. Setting refSeqHandles to null makes the next enable allocate a
		    // fresh array.
		    if( referenceHandle != -1 ) {
			getAcop().clearScreen( referenceHandle );
			handles.remove( Integer.valueOf( referenceHandle ) );
			referenceHandle = -1;
		    }
		    Utilities.stream(refSeqHandles).filter( s -> s != -1 ).forEach( getAcop()::clearScreen );
		    refSeqHandles = null;
		}
	    } else if( "averageEnabled".equals( propertyName ) ) { //$NON-NLS-1$
		if( ((TraceChannel) channel).isAverageEnabled() ) {
		    if( !drawData() )
			redrawAllPlots();
		}
		else {
		    if( averageHandle != -1 ) {
			getAcop().clearScreen( averageHandle );
			handles.remove( Integer.valueOf( averageHandle ) );
			averageHandle = -1;
		    }
		}
	    } else if( "defaultMax".equals( propertyName ) || "defaultMin".equals( propertyName ) ) { //$NON-NLS-1$//$NON-NLS-2$
		setYMinMax();
	    } else if( "channelUnits".equals( propertyName ) ) { //$NON-NLS-1$
		// A unit change can change the x data, so the x range is recomputed before every plot is
		// dropped and drawn again.
		setMinMax();
		removeAllPlots();
		redrawAllPlots();
	    } else if( "preferredDisplayMode".equals( propertyName ) ) //$NON-NLS-1$
	    {
		// Existing curves are removed so the next draw creates them with the new mode rather than
		// refreshing them in the old one.
		removePlot();
		if( !drawData() )
		    redrawAllPlots();
	    } else if( "visibleData" .equals( propertyName ) || "live" .equals( propertyName ) ) { //$NON-NLS-1$//$NON-NLS-2$
		updateTitle();
	    } else if( "sampleTimeData".equals( propertyName ) ) { //$NON-NLS-1$
		drawAmplitudeMarker();
	    } else if( "visible".equals( propertyName ) ) //$NON-NLS-1$
	    {
		redrawAllPlots();
	    }

	    super.processPropertyChangeEvent( evt );
	}

	/**
	 * Returns false without drawing while the channel is pending, loading or destroyed, and also
	 * when a preparation or plot step had to reset handles, which tells the caller to redraw all
	 * plots.
	 */
	public boolean drawData() {
	    if( ((TraceChannel) channel).getStatus().getStatus() == ChannelStatus.Status.Pending ||
		((TraceChannel) channel).getStatus().getStatus() == ChannelStatus.Status.Loading ||
		((TraceChannel) channel).getStatus().getStatus() == ChannelStatus.Status.Destroyed )
		return false;
		
	    // Reference and average drawing switch to dotted and dashed styles, so the solid style is
	    // set again before the main data.
	    getAcop().setDrawStyle( AcopDrawStyleEnum.PS_SOLID.ordinal() );
	    if( ((TraceChannel) channel).isUseSequence() ) {
		
		// A false result means a plain curve, a changed sequence count or a changed data length
		// was just cleared.
		if (!prepareSequence())
			return false;
		
		if( ((TraceChannel) channel).getPreferredDisplayMode() == null )
		    getAcop().setDisplayMode( getLineDisplayMode().ordinal() );
		else
		    getAcop().setDisplayMode(((TraceChannel) channel).getPreferredDisplayMode().ordinal() );
	
		if( ((TraceChannel) channel).isVisible() ) {
	    	    if( ((TraceChannel) channel).isLinearSequence() ) {
		        if ( !plotLinearSequence( ((TraceChannel) channel).getVisibleData(), seqHandles, null ) )
		            return false;
	    	    } else {
			if( !plotOverlapSequence( ((TraceChannel) channel).getVisibleData(), seqHandles, null ) )
			    return false;
	    	    }
		drawAmplitudeMarker();	
		}
		
		
		if( !plotReference() )
		    return false;
	
		if( !plotAverage() )
		    return false;
	
		// Scaling runs after reference and average curves exist so their extent is included.
		if( isXAutoScale() || isYAutoScale() ) {
		    autoScale( isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale() );
		}
	
		redefineXMax();
		return true;
	    }
	
	    // Leaving sequence mode: the slices are cleared and all handles reset so the base class
	    // can draw one plain curve.
	    if( seqHandles != null ) {
	    	removePlot();
		resetHandle();
		seqHandles = null;
	    }
	
	    boolean drawn = super.drawData();
	
	    if( !plotReference() )
		return false;
	
	    if( !plotAverage() )
		return false;
	
	    // The marker is drawn only after the main curve succeeded and the channel is visible.
	    if( drawn && ((TraceChannel) channel).isVisible() ) {
		drawAmplitudeMarker();
	    }
	    if( drawn )
		redefineXMax();
	
	    return drawn;
	}

	/**
	 * Returns true only when sequence slices can be drawn or refreshed. It returns false after
	 * clearing when a plain curve handle is still held, when the sequence count changed, or when
	 * the data length changed. On first use it allocates one -1 slot per sequence, for example
	 * four slots when the header reports four sequences.
	 */
	private boolean prepareSequence() {

	    final int seqNum = ((TraceChannel) channel).getTraceHeader().getNumberOfSequence();
	    if( handle >= 0 ) {
		removePlot();
		resetHandle();
		return false;
	    }
	    if( seqHandles == null ) {
		seqHandles = new int[seqNum];
		for( int i = 0; i < seqNum; i++ )
		    seqHandles[i] = -1;
	    } else if( seqHandles.length != seqNum ) {
		removePlot();
		resetHandle();
		seqHandles = null;
		return false;
	    }

	    final double[][] visibleData = ((TraceChannel) channel).getVisibleData();
	    // first data for this channel
	    if( dataLength < 0 )
		dataLength = visibleData[0].length;
	    else // check does length matches
	    {
		if( visibleData[0].length != dataLength ) {
		    for( int i = 0; i < seqNum; i++ ) {
			getAcop().clearScreen( seqHandles[i] );
			seqHandles[i] = -1;
		    }
		    dataLength = visibleData[0].length;
		    return false;
		}
	    }
	        
	    return true;
	}
    
	/**
	 * Overlap mode splits x and y into seqNum equal slices and gives every sequence the first x
	 * slice, so the sequences lie on top of each other. With 1000 points and four sequences,
	 * sequence index 2 takes y points 500 to 749 against x points 0 to 249. A colour is picked for
	 * each sequence before the selection check, so a sequence keeps the same colour whichever
	 * sequences are shown.
	 */
	private boolean plotOverlapSequence( double[][] data, int[] mySeqHandles, Color c ) {
	    Color color = ((TraceChannel) channel).getColor();
	    final ColorManager cm = new ColorManager();
	    cm.setIndexByColor( color );

	    final int seqNum = ((TraceChannel) channel).getTraceHeader().getNumberOfSequence();
	    for( int i = 0; i < seqNum; i++ ) {
		color = (c == null) ? cm.pickColor() : c;
		final int index = i;
		if( ((TraceChannel) channel).isPreviewChannel() )
		    color = Utilities.getBrighterColor( color );
		// selectedSequence holds 0 for all sequences, otherwise 1-based sequence numbers.
		if( !IntStream.of( selectedSequence ).anyMatch( s -> (s == 0 || s == index + 1) ) )
		    continue;
	    
		double[] x = new double[data[0].length / seqNum];
		double[] y = new double[data[1].length / seqNum];
		System.arraycopy( data[0], 0, x, 0, x.length );
		System.arraycopy( data[1], i * y.length, y, 0, y.length );
		if( mySeqHandles[i] < 0 ) {
		    getAcop().setForeground( color );
		    mySeqHandles[i] = getAcop().draw( y, x );
	
		    // With persistence on, old traces stay in a brighter shade of the curve colour.
		    if( persistenceDepth > 0 ) {
		        getAcop().persistScreen( mySeqHandles[i], persistenceDepth, true, infinitePersistence, Utilities.getBrighterColor( color ) );
		    }
	
		    // The x range is recomputed once, when the first sequence gets a new curve.
		    if( i == 0 )
		        setMinMax();
		} else {
		    // Under persistence only y is refreshed; otherwise x is refreshed as well.
		    if( persistenceDepth > 0 )
		        getAcop().refreshScreen( y, mySeqHandles[i] );
		    else
		        getAcop().refreshScreen( y, mySeqHandles[i], x );
		}
	    }
	    return true;
	}
    
	
	/**
	 * Linear mode places the selected sequences side by side along x: counter only advances for
	 * drawn sequences, so each takes the next x slice. With four sequences and selection {2, 4},
	 * sequence 2 gets x slice 0 with y slice 1, and sequence 4 gets x slice 1 with y slice 3.
	 */
	private boolean plotLinearSequence( double[][] data, int[] mySeqHandles, Color c ) {
	    int counter = 0;
	    Color color = ((TraceChannel) channel).getColor();
	    final ColorManager cm = new ColorManager();
	    cm.setIndexByColor( color );

	    final int seqNum = ((TraceChannel) channel).getTraceHeader().getNumberOfSequence();
	    for( int i = 0; i < seqNum; i++ ) {
		color = (c != null) ? c : cm.pickColor();
		final int index = i;
		if( ((TraceChannel) channel).isPreviewChannel() )
		    color = Utilities.getBrighterColor( color );
		if( !IntStream.of( selectedSequence ).anyMatch( s -> (s == 0 || s == index + 1) ) )
		    continue;
	    
		final double[] x = new double[data[0].length / seqNum];
		final double[] y = new double[data[1].length / seqNum];
		System.arraycopy( data[0], counter * x.length, x, 0, x.length );
		System.arraycopy( data[1], i * y.length, y, 0, y.length );
		counter++;
		if( mySeqHandles[i] < 0 ) {
		    getAcop().setForeground( color );
		    mySeqHandles[i] = getAcop().draw( y, x );
	
		    if( persistenceDepth > 0 ) {
		        getAcop().persistScreen( mySeqHandles[i], persistenceDepth, true, infinitePersistence, Utilities.getBrighterColor( color ) );
		    }
	
		    if( i == 0 )
		        setMinMax();
		} else {
		    if( persistenceDepth > 0 )
		        getAcop().refreshScreen( y, mySeqHandles[i] );
		    else
		        getAcop().refreshScreen( y, mySeqHandles[i], x );
		}
	    }
	    
	    return true;
	}

	/**
	 * Draws the average as a dashed curve in the channel colour. It returns true without drawing
	 * when the average is off, missing, or the channel is in sequence mode. It returns false after
	 * clearing the curve when the x length changed.
	 */
	private boolean plotAverage() {
	    final double[][] averageData = ((TraceChannel) channel).getVisibleAverageData();
	    if( ((TraceChannel) channel).isAverageEnabled() && averageData != null ) {
	    	if( ((TraceChannel) channel).isUseSequence() )
		    return true;
	    	if( aveDataLength < 0 )
		    aveDataLength = averageData[0].length;
	    	else // check does length matches
	    	{
		    if( averageData[0].length != aveDataLength ) {
		        getAcop().clearScreen( averageHandle );
		        handles.remove( Integer.valueOf( averageHandle ) );
	
		        averageHandle = -1;
		        aveDataLength = averageData[0].length;
		        return false;
		    }
	    	}
	    
	    	// isDefaultLineMode always returns true here, so the channel's preferred display mode
	    	// is used when it is set.
	    	if( isDefaultLineMode() && ((TraceChannel) channel).getPreferredDisplayMode() != null )
	    	    getAcop().setDisplayMode(((TraceChannel) channel).getPreferredDisplayMode().ordinal() );
	    	else
	    	    getAcop().setDisplayMode( getLineDisplayMode().ordinal() );
	    
	    	if( averageHandle < 0 ) {
	    	    getAcop().setForeground(((TraceChannel) channel).getColor() );
	    	    getAcop().setDrawStyle( AcopDrawStyleEnum.PS_DASH.ordinal() );
	    	    averageHandle = getAcop().draw( averageData[1], averageData[0] );
	    	    // If the draw returns a handle already in the shared list, the new curve is
	    	    // cleared and all plots are removed, so the caller rebuilds everything.
	    	    if( handles.contains( averageHandle ) ) {
	    	    	getAcop().clearScreen( averageHandle );
	    	    	averageHandle = -1;
	    	    	removeAllPlots();
	    	    	return false;
	    	    } else if( averageHandle >= 0 )
	        		handles.add( averageHandle );
	    	} else {
	    	    getAcop().refreshScreen( averageData[1], averageHandle, averageData[0] );
	    	}
	    
	    	if( isXAutoScale() || isYAutoScale() ) {
	    	    autoScale( isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale() );
	    	}
	    	return true;
	    }
	    return true;
	}

	/**
	 * Draws the reference as a dotted polyline. In sequence mode it is sliced like the main data,
	 * into its own refSeqHandles. Otherwise it is a single curve tracked by referenceHandle and
	 * refDataLength.
	 */
	private boolean plotReference() {

	    final double[][] referenceData = ((TraceChannel) channel).getVisibleReferenceData();
	    if( ((TraceChannel) channel).isReferenceEnabled() && referenceData != null ) {
	        getAcop().setDisplayMode( AcopDisplayMode.PolyLine.ordinal() );
	        getAcop().setDrawStyle( AcopDrawStyleEnum.PS_DOT.ordinal() );
	
	        if( ((TraceChannel) channel).isUseSequence() ) {
		    final int seqNum = ((TraceChannel) channel).getTraceHeader().getNumberOfSequence();
		    if( refSeqHandles == null ) {
		        refSeqHandles = new int[seqNum];
		        for( int i = 0; i < seqNum; i++ )
		            refSeqHandles[i] = -1;
		    } else if( refSeqHandles.length != seqNum ) {
		        removePlot();
		        resetHandle();
		        refSeqHandles = null;
		        return false;
		    }
	            // check does length matches
	    	    if( referenceData[0].length != dataLength ) {
		        for( int i = 0; i < seqNum; i++ ) {
		            getAcop().clearScreen( refSeqHandles[i] );
		            refSeqHandles[i] = -1;
		        }
		        return false;
		    }
		    if( ((TraceChannel) channel).isLinearSequence() ) {
		        if( !plotLinearSequence( referenceData, refSeqHandles, null ) )
		            return false;
		    } else {
		        if( !plotOverlapSequence( referenceData, refSeqHandles, null ) )
		            return false;
		    }
		    return true;
		}
	
		if( refDataLength < 0 )
		    refDataLength = referenceData[0].length;
		else // check does length matches
		{
		    if( referenceData[0].length != refDataLength ) {
		        getAcop().clearScreen( referenceHandle );
		        handles.remove( Integer.valueOf( referenceHandle ) );
	
		        referenceHandle = -1;
		        refDataLength = referenceData[0].length;
		        return false;
		    }
		}
	    
		if( referenceHandle < 0 ) {
		    getAcop().setForeground(((TraceChannel) channel).getColor() );
		    referenceHandle = getAcop().draw( referenceData[1], referenceData[0] );
		    // Same duplicate-handle guard as for the average curve.
		    if( handles.contains( referenceHandle ) ) {
		        getAcop().clearScreen( referenceHandle );
		        referenceHandle = -1;
		        removeAllPlots();
		        return false;
		    } else if( referenceHandle >= 0 )
		        handles.add( referenceHandle );
		} else {
		    getAcop().refreshScreen( referenceData[1], referenceHandle, referenceData[0] );
		}
	
		if( isXAutoScale() || isYAutoScale() ) {
		    autoScale( isXAutoScale(), isXAutoScale(), isYAutoScale(), isYAutoScale() );
		}
		return true;
	    }
	    return true;
	}
    
	/**
	 * Draws a dashed vertical line at the channel's sample x, spanning the current y range. It
	 * does nothing and returns true while the sample mark is off.
	 */
	private boolean drawAmplitudeMarker() {
	
	    if( !displaySampleMark )
		return true;
	
	    final double amplitudeX = ((TraceChannel) channel).getSampleXData();
	    double[] x = { amplitudeX, amplitudeX };
	
	    double min = getYRangeMin();
	    double max = getYRangeMax();
	    final AcopGraphStyleEnum style = getAxisStyle();
	    // For the listed log styles with a positive maximum, the line runs from 0 to the next
	    // power of ten. A maximum of 350 gives log10 of about 2.54, rounded up to 3, so the line
	    // reaches 1000.
	    if( ((max > 0 &&
		  (style == AcopGraphStyleEnum.LinLog ||
		   style == AcopGraphStyleEnum.LogLog ||
		   style == AcopGraphStyleEnum.TimeLog))
		) ) {
		min = 0;
		max = Math.ceil( Math.log10( max ) );
		max = Math.pow( 10, max );
	    }
	
	    double[] y = { min, max };
	
	    getAcop().setDrawWidth( 1 );
	    getAcop().setDisplayMode( AcopDisplayMode.PolyLine.ordinal() );
	    getAcop().setDrawStyle( AcopDrawStyleEnum.PS_DASH.ordinal() );
	    getAcop().setForeground(((TraceChannel) channel).getColor() );
	    if( amplitudeHandle < 0 ) {
		amplitudeHandle = getAcop().draw( y, x );
		if( handles.contains( amplitudeHandle ) ) {
		    getAcop().clearScreen( amplitudeHandle );
		    amplitudeHandle = -1;
		    removeAllPlots();
		    return false;
		} else if( amplitudeHandle >= 0 )
		    handles.add( amplitudeHandle );
	    } else {
		getAcop().refreshScreen( y, amplitudeHandle, x );
	    }
	
	    return true;
	}

	/**
	 * Clears every curve on screen: the shared handles, every drawn slice, and the reference,
	 * average and marker curves. Handle values are left in place; resetHandle sets them back to
	 * -1, and callers pair the two.
	 */
	public void removePlot() {
	    if( handles != null ) {
			for ( int h : handles ) {
			    getAcop().clearScreen( h );
			}
	    }
	    Utilities.stream( seqHandles ).filter( h -> h != -1 ).forEach( getAcop()::clearScreen );
	    Utilities.stream( refSeqHandles ).filter( h -> h != -1 ).forEach( getAcop()::clearScreen );

	    if( referenceHandle != -1 ) {
	        getAcop().clearScreen( referenceHandle );
	        handles.remove( Integer.valueOf( referenceHandle ) );
	    }
	    if( averageHandle != -1 ) {
	        getAcop().clearScreen( averageHandle );
	        handles.remove( Integer.valueOf( averageHandle ) );
	    }
	    if( amplitudeHandle != -1 ) {
		getAcop().clearScreen( amplitudeHandle );
		handles.remove( Integer.valueOf( amplitudeHandle ) );
	    }
	    super.removePlot();
	}

	/**
	 * Marks all handles as not drawn without touching the screen, so removePlot must run first or
	 * the old curves stay visible.
	 */
	public void resetHandle() {

	    super.resetHandle();
	    if( seqHandles != null )
	    	Arrays.fill( seqHandles, -1 );
	    if( refSeqHandles != null )
			Arrays.fill( refSeqHandles, -1 );
	    handles.remove( Integer.valueOf( referenceHandle ) );
	    referenceHandle = -1;

	    handles.remove( Integer.valueOf( averageHandle ) );
	    averageHandle = -1;

	    handles.remove( Integer.valueOf( amplitudeHandle ) );
	    amplitudeHandle = -1;
	}
	}
    
	/**
	 * Menu action named after a device; choosing it makes that device the selected one.
	 */
	private class DeviceAction extends AbstractAction {

	private static final long serialVersionUID = 1L;
	private String device;
    
	public DeviceAction( String device ) {
	    super( device );
	    this.device = device;
	}
    
	public void actionPerformed( ActionEvent e ) {
	    setSelectedDevice( device );
	}
    }
    
    ///////////////////
    // PROPERTIES
    ///////////////////

    private String selectedDevice;
    /**
     * Device name to mark as selected when the device menu is rebuilt; cleared once a matching
     * item is found.
     */
    private String preselectedDevice;
    /**
     * {0} selects all sequences; other values are 1-based sequence numbers.
     */
    private int[] selectedSequence = { 0 };
    /**
     * When true, each listener draws the sample marker line.
     */
    private boolean displaySampleMark = false;

    private JMenu devicesMenu;

    /**
     * Axis styles offered through getSupportedAxisStyles.
     */
    private static final AcopGraphStyleEnum[] SUPPORTED_AXIS_STYLES =
    	{ AcopGraphStyleEnum.LinLin,
	      AcopGraphStyleEnum.LinLog,
	      AcopGraphStyleEnum.LogLin,
	      AcopGraphStyleEnum.LogLog };

    
    
    /**
     * The devices menu is added to the popup but stays disabled until exactly one channel is
     * attached. Autoscaling starts off.
     */
    public TraceChart() {
	super();
	
	getPopupManager().getJPopupMenu().add( getDevicesMenu() );
	getDevicesMenu().setEnabled( false );
	
	getAcop().setScreenDepth( 1500 );
	setDefaultLineMode( true, false );
	setXAutoScale( false );
	setYAutoScale( false );
	setReferenceWidth( 1 );
	setBestScale( true );
	setShowGrid( true );
	setAutomaticColorChoosing( false );
    }
    
    ///////////////////////
    // COLOR
    ///////////////////////
    
    protected Color pickColor( TraceChannel ch1 ) {
    
	// Preview channels keep their own colour instead of taking one from the base palette.
	if( ch1.isHistoryPreviewChannel() )
	    return ch1.getColor();
	if( ch1.isEventPreviewChannel() )
	    return ch1.getColor();
	return super.pickColor( ch1 );
    }

    /**
     * Mirrors pickColor: preview channels never took a palette colour, so they have none to give
     * back.
     */
    protected void dropColor( TraceChannel ch1 ) {
	if( ch1.isHistoryPreviewChannel() )
	    return;
	if( ch1.isEventPreviewChannel() )
	    return;
	super.dropColor( ch1 );

    }

    ///////////////////////
    // AUTOSCALE
    ///////////////////////

    private double[] setMinMax() {
	final TraceChannel[] ch = getChannels();
	double min = Double.MAX_VALUE;
	double max = -Double.MAX_VALUE;
	for( final TraceChannel c : ch ) {
	    final double[] xData = c.getXData();
	    if( xData.length == 0 )
	    	continue;
	    min = Math.min( min, xData[0] );
	    max = Math.max( max, xData[xData.length - 1] );
	}
	if( min == Double.MAX_VALUE )
	    min = 0;
	if( max == -Double.MAX_VALUE )
	    max = 1;
	setXRangeMin( min );
	setXRangeMax( max );
	return new double[] { min, min + max };
    }

    /**
     * Sets the y range from the channels' default limits. With no channels it is 0 to 1. If min
     * exceeds max, min becomes max - 1; for example min 5 and max 2 give 1 to 2.
     */
    private void setYMinMax() {
	final TraceChannel[] ch = getChannels();
	double min = Double.MAX_VALUE;
	double max = -Double.MAX_VALUE;
	for( final TraceChannel c : ch ) {
	    min = Math.min( min, c.getDefaultMin() );
	    max = Math.max( max, c.getDefaultMax() );
	}
	if( min == Double.MAX_VALUE )
	    min = 0;
	if( max == -Double.MAX_VALUE )
	    max = 1;

	if( min > max )
	    min = max - 1;
	setYRangeMin( min );
	setYRangeMax( max );
    }

    ////////////////////
    // INITIALISING ///
    ////////////////////

    protected ChannelListener newChannelListener( TraceChannel channel ) {
	return new TraceChannelListener( channel );
    }

    ////////////////////////
    // CHANNEL HANDLING ///
    ////////////////////////

    @Override
    public TraceChannel[] getChannels() {
    	// Returns a new array on each call, so callers may iterate while channels change.
    	return channels.toArray( new TraceChannel[0] );
    }

    /**
     * The y label comes from the channel just added, replacing any earlier label.
     */
    public void addChannel( TraceChannel channel ) {

	super.addChannel( channel );
	setYAxisLabel( channel.getYUnits() );
	setTitle( "" );
	setMinMax();
	setYMinMax();

	// Device switching is offered only for a single channel and is turned off as soon as a second
	// one is added.
	if( channels.size() == 1 ) {
	    setDevices( channel.getDevicesArray() );
	    getDevicesMenu().setEnabled( true );
	}
	else if( channels.size() > 1 )
	    getDevicesMenu().setEnabled( false );
    }

    public void removeChannel( TraceChannel channel ) {

	super.removeChannel( channel );
	setTitle( "" );
	// The title becomes the description of the first visible remaining channel, or stays empty.
	channels.stream().filter(TraceChannel::isVisible).findFirst().ifPresent(c -> setTitle(c.getDescription()));

	setMinMax();

	if( channels.size() == 1 ) {
	    setDevices( getChannels()[0].getDevicesArray() );
	    getDevicesMenu().setEnabled( true );
	}
	else if( channels.size() > 1 )
	    getDevicesMenu().setEnabled( false );
    }

    /////////////////////////////////
    // UtilityPanel Customization ///
    /////////////////////////////////
    
    public AcopGraphStyleEnum[] getSupportedAxisStyles() {
	return SUPPORTED_AXIS_STYLES;
    }
    
    /**
     * True once any listener holds a drawn main, average or reference curve.
     */
    protected boolean canAutoScale() {
    	return channelListeners.values().stream().map( l -> (TraceChannelListener) l ).anyMatch( l -> l.getHandle() >= 0 || l.averageHandle >= 0 || l.referenceHandle >= 0 );
    }
    
    /**
     * Joins the default limits of every channel that shows something. If none qualifies, the range
     * is {0, 0}.
     */
    public double[] calculateDefaultRange() {
	TraceChannel[] channels = getChannels();
	double max = -Double.MAX_VALUE;
	double min = Double.MAX_VALUE;
	for( TraceChannel s : channels ) {
	    if( s.isVisible() || s.isAverageEnabled() || s.isReferenceEnabled() || s.isUseSequence() ) {
	    	max = Math.max( max, s.getDefaultMax() );
	    	min = Math.min( min, s.getDefaultMin() );
	    }
	}
	if( max == -Double.MAX_VALUE )
	    max = 0;
	if( min == Double.MAX_VALUE )
	    min = 0;
	return new double[] { min, max };
    }
    
    public void showScalePanel() {
	getVisualizationDialog().setVisible( true );
	getVisualizationDialog().toFront();
	// Opens the visualization dialog on its second tab.
	getVisualizationDialog().selectedTab( 1 );
    }
    
    /////////////////////////////
    // MULTIDEVICE SUPPORT ///
    /////////////////////////////

    private JMenu getDevicesMenu() {
	if( devicesMenu == null ) {
	    devicesMenu = new JMenu( "Devices" );
	}
	return devicesMenu;
    }
    
    /**
     * Rebuilds the menu as one radio item per device, so exactly one can be selected at a time.
     * With a null list or more than one channel it leaves the menu empty and disabled.
     */
    private void setDevices( String[] devices ) {
	
	getDevicesMenu().removeAll();
	if( devices == null || getChannels().length > 1 ) {
	    getDevicesMenu().setEnabled( false );
	    return;
	}
	
	ButtonGroup bg = new ButtonGroup();
	for( int i = 0; i < devices.length; i++ ) {
	    JRadioButtonMenuItem rb = new JRadioButtonMenuItem( new DeviceAction( devices[i] ) );
	    bg.add( rb );
	    getDevicesMenu().add( rb );
	    if( devices[i].equals( preselectedDevice ) ) {
		preselectedDevice = null;
		rb.setSelected( true );
	    }
	}
	getDevicesMenu().setEnabled( true );
	// Marks the item of the device the first channel is connected to and keeps that name as the
	// preselection for later rebuilds.
	selectDevice( getChannels()[0].getConnectionParameters().getDeviceName() );
	
    }
    
    /**
     * Stores the device and fires the change only while at most one channel is attached.
     */
    private void setSelectedDevice( String device ) {
	
	final String oldValue = selectedDevice;
	selectedDevice = device;
	if( getChannels().length <= 1 )
	    firePropertyChange( "selectedDevice", oldValue, selectedDevice ); //$NON-NLS-1$
	
    }
    
    /**
     * Items are matched by their action's Name value, which DeviceAction sets to the device name.
     * The name is kept even when no item matches.
     */
    private void selectDevice( String device ) {
	this.preselectedDevice = device;
	int count = getDevicesMenu().getItemCount();
	for( int i = 0; i < count; i++ ) {
	    if( getDevicesMenu().getItem( i ).getAction().getValue( "Name" ).equals( device ) ) {
			getDevicesMenu().getItem( i ).setSelected( true );
			return;
	    }
	}
    }
    
    public String getSelectedDevice() {
	return selectedDevice;
    }
   
    //////////////////////////
    // Utilities 
    //////////////////////////
    
    private void redefineXMax() {
	TraceChannel[] channels = getChannels();
	double max = -Double.MAX_VALUE;
	for( TraceChannel c : channels ) {
	    double[][] data = null;
	    if( c.isVisible() )
		data = c.getVisibleData();
	    else if( c.isAverageEnabled() )
		data = c.getVisibleAverageData();
	    else if( c.isReferenceEnabled() )
		data = c.getVisibleReferenceData();
	    if( data == null || data[0].length <= 0 )
		continue;
	    if( c.isUseSequence() ) {
		// The sequence count has a floor of 1. When every sequence is selected
		// in linear mode, counter equals seqNum and the slice length times seqNum gives the last x
		// used.
		int seqNum = c.getTraceHeader().getNumberOfSequence();
		if( seqNum <= 0 )
		    seqNum = 1;
		int seqLength = data[0].length / seqNum;
		if( c.isLinearSequence() ) {
		    int counter = IntStream.of( selectedSequence ).anyMatch( s -> s == 0 ) ? 
				  seqNum : 
				  (int) IntStream.of( selectedSequence ).filter( s -> s != 0 ).count();
		    seqLength = counter == seqNum + 1 ? data[0].length : counter * seqLength;
		}
		max = Math.max( max, data[0][seqLength - 1] );
	    } else
		max = Math.max( max, data[0][data[0].length - 1] );
	}
	setXRangeMax( max );
    }
    
    
    /**
     * An array with the same contents is ignored. Otherwise every plot is rebuilt, because the
     * slices to draw and the linear x layout both change.
     */
    public void setSelectedSequence( int[] sequence ) {
    
	if( Arrays.equals( selectedSequence, sequence ) )
	    return;
	int[] oldValue = selectedSequence;
	selectedSequence = sequence;
	removeAllPlots();
	redrawAllPlots();
	firePropertyChange( "selectedSequence", oldValue, selectedSequence );
    
    }
    
    
    public int[] getSelectedSequence() {
	return selectedSequence;
    }
    
    
    public void setDefaultLineMode( boolean defaultMode, boolean redraw ) {
        /* Intentionally empty: the default line mode is always used */
    }
    
    /**
     * Also stores the style as each channel's preferred mode, which drawData uses before the
     * chart's line mode.
     */
    public void setLineDisplayMode( AcopDisplayMode style ) {
        super.setLineDisplayMode( style );
        Utilities.stream( getChannels() ).forEach( c -> c.setPreferredDisplayMode( style ) );
    }
    
    public boolean isDefaultLineMode() {
    
		return true;
    }
    
    
    public void setDisplaySampleMark( boolean display ) {
	if( displaySampleMark == display )
	    return;
	displaySampleMark = display;
	// Every plot is rebuilt so the marker appears or disappears for all channels.
	firePropertyChange( "displaySampleMark", !displaySampleMark, displaySampleMark );
	removeAllPlots();
	redrawAllPlots();
    }
    
    /**
     * Anything other than exactly one non-null channel clears the selection. A channel not on this
     * chart leaves the selection unchanged. Plots and title are refreshed in either case.
     */
    @Override
    public void setSelectedChannel( TraceChannel... ch ) {

	if( ch == null || ch.length != 1 || ch[0] == null )
	    super.setSelectedChannel();
	else {
	    if( channels.contains( ch[0] ) )
	    	super.setSelectedChannel( ch );
	}
	
	removeAllPlots();
	redrawAllPlots();
	updateTitle();
      }

      /**
       * Builds the title as device group, colon, then the last timestamp. With several visible
       * channels it uses the single selected channel, or else the last visible one in list order.
       */
      private void updateTitle() {
	  
	int visibleCount = 0;
	  TraceChannel visibleChannel = null;
	  for( TraceChannel c : channels ) {
	      if( c.isVisible() ) {
		  visibleChannel = c;
		  visibleCount++;
	      }
	  }
     
	  String title = null;
	  if( visibleCount == 0 )
	      title = "";
	  else if( visibleCount == 1 ) {
	    title = Utilities.formatFull( new Date( visibleChannel.getLastTimestamp() ) );
	    title = visibleChannel.getConnectionParameters().getDeviceGroup() + ": " + title;
	  } else {
	      TraceChannel[] selected = getSelectedChannel();
	      if( selected != null && selected.length == 1 )
		  visibleChannel = selected[0];
	      title = Utilities.formatFull(  new Date( visibleChannel.getLastTimestamp() ) );
	      title = visibleChannel.getConnectionParameters().getDeviceGroup() + ": " + title;
	  }
	  setTitle( title );
      }
  }
