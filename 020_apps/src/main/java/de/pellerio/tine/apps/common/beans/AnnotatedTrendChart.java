/*
 * Extends the trend chart so that each annotated channel also shows status markers along the
 * bottom of the Y range and property and context annotation markers along the top, each as its own
 * Acop plot. A per-channel listener owns these plots and redraws or refreshes them after every
 * base draw, registering their handles in the shared `handles` collection. A mouse listener, added
 * before the event redirector, hit-tests the top band and sets `selectedAnnotation`. The click
 * toggle, the tooltip and the edit and remove popup actions all read that field. Open displayer
 * dialogs are kept in `annotationDialogs`, and `suspended` stops all drawing until
 * `setSuspended(false)` removes and redraws every plot.
 */
package de.pellerio.tine.apps.common.beans;

import com.cosylab.gui.components.util.PopupManager;

import de.pellerio.acop.chart.AcopAdapter;
import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.tine.apps.common.AddAnnotationDialog;
import de.pellerio.tine.apps.common.Annotation;
import de.pellerio.tine.apps.common.AnnotationCallback;
import de.pellerio.tine.apps.common.channel.AnnotatedChannel;
import de.pellerio.tine.apps.common.channel.TrendChannel;
import de.pellerio.tine.apps.common.function.SimpleAction;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.types.NAME32DBLDBL;

import java.awt.Color;
import java.awt.MouseInfo;
import java.awt.Point;
import java.beans.PropertyChangeEvent;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * A Trend chart with built-in annotation support
 *
 * @param <T> the type of the annotated channels shown in the chart
 */
public class AnnotatedTrendChart<T extends AnnotatedChannel> extends TrendChart<T> implements AnnotationCallback {

	/**
	 * Per-channel listener that adds three extra plots (status, property annotations, context
	 * annotations) on top of the base trend plot of its channel.
	 */
	protected class AnnotatedChannelListener extends TrendChart<T>.TrendChannelListener {

		/**
		 * Each handle is -1 while no plot exists. The matching length records the array size last
		 * drawn, so that a change in size forces a fresh draw instead of an in-place refresh.
		 */
		private int statusHandle = -1;
		private int statusDataLength=-1;
		private int annotationHandle=-1;
		private int contextAnnotationHandle=-1;
		
		
		private int annotationLength=-1;
		private int contextAnnotationLength=-1;
		
		public AnnotatedChannelListener(T channel) {
			super(channel);
		}
		
		/**
		 * Hook with a default of true, so every draw closes all open annotation dialogs first; a
		 * subclass returning false keeps them open and lets handleLiveAnnotations move them.
		 */
		protected boolean shouldRemoveAnnotationDialog() {
			return true;
		}

		@Override
		public boolean drawData() {
			if (suspended) {
				return true;
			}
			if (shouldRemoveAnnotationDialog()) {
				removeAnnotationDialogs();
			}
			
			boolean b = super.drawData();
			if (!b) {
				return false;
			}
			if (!((AnnotatedChannel)channel).isVisible()) {
				return true;
			}
			
			if (b) {
				if (!drawStatus()) {
					return false;
				}
				if (!drawAnnotations()) {
					return false;
				}
				if (!drawContextAnnotations()) {
					return false;
				}
			}
			
			handleLiveAnnotations();
			
			return true;
		}
		
		/**
		 * For live channels, moves each open dialog so it follows its marker as the plot scrolls.
		 * A dialog is skipped when its channel has left the chart or is hidden.
		 */
		private void handleLiveAnnotations() {
			if (!((AnnotatedChannel)channel).isLive()) {
				return;
			}
			/*
			 * Try to show visible annotations
			 */
			Iterator<Map.Entry<Annotation, AnnotationDisplayer>> iterator = annotationDialogs.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Annotation, AnnotationDisplayer> entry = iterator.next();
				Annotation a = entry.getKey();
				if (!channels.contains(a.getChannel())) {
					continue;
				}
				
				if (!a.getChannel().isVisible()) {
					continue;
				}
				
				double[] anno = isUseSystemStamp() ? a.getChannel().getAnnotationSystemStamps() : a.getChannel().getAnnotationTimestamps();
				boolean found = false;
				// Positions come from the listener of the annotation's own channel, which may not
				// be this listener, because the dialog map is shared by the whole chart.
				AnnotatedChannelListener owner = channelListeners.get(a.getChannel());
				if (anno != null && owner.annotationHandle >= 0) {
					int[] annotations = getAcop().getAnnotations(owner.annotationHandle);
					if (annotations != null) {
						for (int i = 0; i < annotations.length && i < anno.length; i++) {
							// Pixel positions and timestamps share an index, so an exact timestamp
							// match at index i gives the marker's pixel at annotations[i].
							if (anno[i] == a.getTimestamp()) {
								// Worked example: a marker at pixel 200, a frame width of 600 and
								// a left offset of 40 give x = 200 + 600 + 40 + 13 = 853.
								int x = annotations[i] + getAcop().getFrameWidth() + getAcop().getFrameLeftOffset() + 13; 
								try {
									entry.getValue().reappear(getAcop(), x);
									// Putting an existing key only replaces its value, which is
									// not a structural change to a HashMap, so the running entry
									// iterator stays valid.
									annotationDialogs.put(a, entry.getValue());
								} catch (Exception e) {
								}
								found = true;
								break;
							}
						}
					}
				}
				
				anno = isUseSystemStamp() ? a.getChannel().getContextAnnotationSystemStamps() : a.getChannel().getContextAnnotationTimestamps();
				// Context markers are searched only when no property marker matched this
				// annotation.
				if (anno != null && owner.contextAnnotationHandle >= 0 && !found) {
					int[] annotations = getAcop().getAnnotations(owner.contextAnnotationHandle);
					if (annotations != null) {
						for (int i = 0; i < annotations.length && i < anno.length; i++) {
							if (anno[i] == a.getTimestamp()) {
								int x = annotations[i] + getAcop().getFrameWidth() + getAcop().getFrameLeftOffset() + 13; 
								try {
									entry.getValue().reappear(getAcop(), x);
									annotationDialogs.put(a, entry.getValue());
								} catch (Exception e) {
								}
								found = true;
								break;
							}
						}
					}
				}
				// Without a matching marker, the dialog is placed at the x stored when the
				// annotation was selected. A failure there is ignored like the others, so one bad
				// dialog does not stop the loop.
				if (!found) {
					// fall back to the stored position of the annotation
					try {
						entry.getValue().reappear(getAcop(), a.getX());
						annotationDialogs.put(a, entry.getValue());
					} catch (Exception e) {
					}
				}
			}
		}

		/**
		 * Draws the channel's status stamps as markers at the bottom of the current Y range, in
		 * the channel colour with width 3. A null stamp array clears any existing plot. It returns
		 * false only when Acop hands back a handle already in `handles`, in which case all plots
		 * are removed so the next draw starts clean.
		 */
		private boolean drawStatus() {
			double[] statusData = isUseSystemStamp() ? ((AnnotatedChannel)channel).getStatusSystemStamps() : ((AnnotatedChannel)channel).getStatusTimestamps();
			if (statusData != null) {
				getAcop().setDisplayMode(AcopDisplayMode.Status.ordinal());
				getAcop().setDrawWidth(3);
				double[] yData = new double[statusData.length];
				Arrays.fill(yData, getYRangeMin());
				
				// Example: 5 stamps last time and 6 now clears the old plot, so the draw below
				// runs instead of a refresh.
				if (statusData.length != statusDataLength && statusHandle >= 0) {
					getAcop().clearScreen(statusHandle);
					handles.remove((Integer)statusHandle);
					statusHandle = -1;
					statusDataLength = -1;
				}
				
				if (statusHandle < 0) {
					getAcop().setForeground(((AnnotatedChannel)channel).getColor());
					statusHandle = getAcop().draw(yData, statusData);
					statusDataLength = statusData.length;
					// A new handle that is already registered means the chart's bookkeeping is out
					// of step with Acop, so everything is removed and this draw pass is abandoned.
					if (handles.contains(statusHandle)) {
						removeAllPlots();
						return false;
					}
					if (statusHandle >= 0) {
						handles.add(statusHandle);
					}
				}
				else {
					// we have something to refresh
					double xmax = getXRangeMax();
					double xmin = getXRangeMin();
					getAcop().refreshScreen(yData, statusHandle, statusData);
					//do not do this during live plotting in range mode, otherwise
					//points are naturally out of the range
					if (!((AnnotatedChannel)channel).isLive() && !isZoomed()) {
						setXRangeMin(xmin);
						setXRangeMax(xmax);
					}
				}
			}
			else if (statusHandle >= 0){
				getAcop().clearScreen(statusHandle);
				handles.remove((Integer)statusHandle);
				statusHandle = -1;
				statusDataLength=-1;
			}
			
			return true;
		}
		
		/**
		 * Same draw-or-refresh scheme as drawStatus, but in annotation mode and with the markers
		 * at the top of the Y range. The mouse hit test reads the pixel positions of these markers
		 * through annotationHandle.
		 */
		private boolean drawAnnotations() {
			double[] annotations = isUseSystemStamp() ? ((AnnotatedChannel)channel).getAnnotationSystemStamps() : ((AnnotatedChannel)channel).getAnnotationTimestamps();
			if (annotations != null) {
				getAcop().setDisplayMode(AcopDisplayMode.Annotation.ordinal());
				double[] yData = new double[annotations.length];
				Arrays.fill(yData, getYRangeMax());
				
				if (annotations.length != annotationLength && annotationHandle >= 0) {
					getAcop().clearScreen(annotationHandle);
					handles.remove((Integer)annotationHandle);
					annotationHandle = -1;
					annotationLength = -1;
				}
				
				if (annotationHandle < 0) {
					getAcop().setForeground(((AnnotatedChannel)channel).getColor());
					annotationHandle = getAcop().draw(yData, annotations);
					annotationLength = annotations.length;
					if (handles.contains(annotationHandle)) {
						removeAllPlots();
						return false;
					}
					if (annotationHandle >= 0) {
						handles.add(annotationHandle);
					}
				}
				else {
					// we have something to refresh
					double xmax = getXRangeMax();
					double xmin = getXRangeMin();
					getAcop().refreshScreen(yData, annotationHandle, annotations);
					//do not do this during live plotting in range mode, otherwise
					//points are naturally out of the range
					if (!((AnnotatedChannel)channel).isLive() && !isZoomed()) {
						setXRangeMin(xmin);
						setXRangeMax(xmax);
					}
				}
			}
			else if (annotationHandle >= 0){
				getAcop().clearScreen(annotationHandle);
				handles.remove((Integer)annotationHandle);
				annotationHandle = -1;
				annotationLength = -1;
			}
			
			return true;
		}
		
		/**
		 * Same scheme as drawAnnotations, but the markers are always white, whatever the channel
		 * colour, which tells them apart from property annotations.
		 */
		private boolean drawContextAnnotations() {
			double[] contextAnnotations = isUseSystemStamp() ? ((AnnotatedChannel)channel).getContextAnnotationSystemStamps() : ((AnnotatedChannel)channel).getContextAnnotationTimestamps();
			if (contextAnnotations != null) {
				getAcop().setDisplayMode(AcopDisplayMode.Annotation.ordinal());
				double[] yData = new double[contextAnnotations.length];
				Arrays.fill(yData, getYRangeMax());
				
				if (contextAnnotations.length != contextAnnotationLength && contextAnnotationHandle >= 0) {
					getAcop().clearScreen(contextAnnotationHandle);
					handles.remove((Integer)contextAnnotationHandle);
					contextAnnotationHandle = -1;
					contextAnnotationLength = -1;
				}
				
				if (contextAnnotationHandle < 0) {
					getAcop().setForeground(Color.WHITE);
					contextAnnotationHandle = getAcop().draw(yData, contextAnnotations);
					contextAnnotationLength = contextAnnotations.length;
					if (handles.contains(contextAnnotationHandle)) {
						removeAllPlots();
						return false;
					}
					if (contextAnnotationHandle >= 0) {
						handles.add(contextAnnotationHandle);
					}
				}
				else {
					// we have something to refresh
					double xmax = getXRangeMax();
					double xmin = getXRangeMin();
					getAcop().refreshScreen(yData, contextAnnotationHandle, contextAnnotations);
					//do not do this during live plotting in range mode, otherwise
					//points are naturally out of the range
					if (!((AnnotatedChannel)channel).isLive() && !isZoomed()) {
						setXRangeMin(xmin);
						setXRangeMax(xmax);
					}
				}
			}
			else if (contextAnnotationHandle >= 0){
				getAcop().clearScreen(contextAnnotationHandle);
				handles.remove((Integer)contextAnnotationHandle);
				contextAnnotationHandle = -1;
				contextAnnotationLength = -1;
			}
			
			return true;
		}

		@Override
		public void removePlot() {
			removeThisPlot();
			super.removePlot();
		}
		
		@Override
		public void resetHandle() {
			super.resetHandle();
			if (statusHandle != -1) {
				getAcop().deleteScreen(statusHandle);
				handles.remove((Integer)statusHandle);
				statusHandle = -1;
				statusDataLength = -1;
			}
			if (annotationHandle != -1) {
				getAcop().deleteScreen(annotationHandle);
				handles.remove((Integer)annotationHandle);
				annotationHandle = -1;
				annotationLength = -1;
			}
			if (contextAnnotationHandle != -1) {
				getAcop().deleteScreen(contextAnnotationHandle);
				handles.remove((Integer)contextAnnotationHandle);
				contextAnnotationHandle = -1;
				contextAnnotationLength = -1;
			}
		}
		
		private void removeThisPlot() {
			if (statusHandle != -1) {
				getAcop().deleteScreen(statusHandle);
				// Boxing selects removal by value; on a List, a bare int would pick the
				// index-based remove instead. The (Integer) casts elsewhere serve the same
				// purpose.
				handles.remove(Integer.valueOf(statusHandle));
				getAcop().clearScreen(statusHandle);
				statusHandle = -1;
				statusDataLength = -1;
			}
			if (annotationHandle != -1) {
				getAcop().deleteScreen(annotationHandle);
				handles.remove(Integer.valueOf(annotationHandle));
				getAcop().clearScreen(annotationHandle);
				annotationHandle = -1;
				annotationLength = -1;
			}
			if (contextAnnotationHandle != -1) {
				getAcop().deleteScreen(contextAnnotationHandle);
				handles.remove(Integer.valueOf(contextAnnotationHandle));
				getAcop().clearScreen(contextAnnotationHandle);
				contextAnnotationHandle = -1;
				contextAnnotationLength = -1;
			}
		}
		
		@Override
		protected void processPropertyChangeEvent(PropertyChangeEvent evt) {
			super.processPropertyChangeEvent(evt);
			if ("visibleData".equals(evt.getPropertyName())) {
				try {
					if (handle>=0) {
						((AnnotatedChannel)channel).updateTouchedValue(getAcop().getCursorXValue(handle));
					}
				}
				catch (RuntimeException e) {
				}
			}
		}
	}

	@Override
	public void setCursorPosition(int xPosition) {
		super.setCursorPosition(xPosition);
		channelListeners.values().stream().filter(l->l.handle>=0).forEach(l->((AnnotatedChannel)l.channel).updateTouchedValue(getAcop().getCursorXValue(l.handle)));
	}

	private static final long serialVersionUID = 1L;
	
	/**
	 * While true, drawData and redrawAllPlots return without drawing.
	 */
	protected boolean suspended = false;
	/**
	 * Set by the mouse-move hit test and null whenever the pointer is not over a marker.
	 */
	private Annotation selectedAnnotation;
	/**
	 * Context used by "Add Context Annotation..." when no channel is selected.
	 */
	private String activeContext;
	private Action removeAnnotation;
	private Action editAnnotation;
	/**
	 * Day.month hours:minutes:seconds, with no year, for annotation times in tooltips.
	 */
	private final SimpleDateFormat formatter = new SimpleDateFormat("dd.MM HH:mm:ss");
	/**
	 * One open displayer per annotation. The click toggle uses containsKey on a freshly built
	 * Annotation, so it relies on Annotation's equals and hashCode.
	 */
	private final Map<Annotation, AnnotationDisplayer> annotationDialogs = new HashMap<>();
	/**
	 * When true, adding a property annotation requires exactly one selected channel.
	 */
	private final boolean selectedChannelAnnotationOnly;
	
	/**
	 * The null layout means components added to the Acop keep the coordinates they are given.
	 */
	public AnnotatedTrendChart(boolean selectedChannelAnnotationOnly) {
		this.selectedChannelAnnotationOnly=selectedChannelAnnotationOnly;
		setLineDisplayMode(AcopDisplayMode.PolyLineDots);
		getAcop().setLayout(null);
		//re-register the event redirector after the annotation listener,
		//so that the annotation listener sees the events first
		getAcop().removeAcopListener(eventRedirector);
		getAcop().addAcopListener(new AcopAdapter() {
			// Hit test runs only in the band y = 1 to 16. Property markers of all channels are
			// checked before context markers, and the first match wins. A marker at pixel 100 is
			// selected for x from 96 to 111.
			public void acopMouseMove(AcopEvent evt) {
				int top = 1; 
				int y = evt.getMousePoint().y;
				if (y < top || y > top + 15) {
					// The edit and remove actions are created in fillPopupManager, and this
					// handler enables or disables them according to the selection.
					removeAnnotation.setEnabled(false);
					editAnnotation.setEnabled(false);
					selectedAnnotation = null;
					return;
				}
				AnnotatedChannel ch[] = getChannels();
				int x = evt.getMousePoint().x;
				// property annotations are checked before context annotations
				for (AnnotatedChannel c : ch) {
					double[] anno = c.getAnnotationTimestamps();
					if (anno != null) {
						boolean[] annoActive = c.getAnnotationActive();
						AnnotatedChannelListener listener = channelListeners.get(c);
						if (listener.annotationHandle >= 0) {
							int[] annotations = getAcop().getAnnotations(listener.annotationHandle);
							if (annotations != null) {
								for (int i = 0; i < annotations.length && i < anno.length; i++) {
									if (annotations[i] - 4 <= x && annotations[i] + 11 >= x) {
										// The dialog position comes from the pointer's screen
										// location converted into Acop coordinates, shifted 10
										// pixels right.
										Point p = MouseInfo.getPointerInfo().getLocation();
										SwingUtilities.convertPointFromScreen(p, getAcop());
										// The selection copies the timestamp straight from the
										// channel's array, which lets later lookups match it
										// exactly.
										selectedAnnotation = new Annotation(c, anno[i], p.x + 10, p.y, false, annoActive[i]);
										removeAnnotation.setEnabled(true);
										editAnnotation.setEnabled(true);
										return;
									}
								}
							}
						}
					}
				}
				
				for (AnnotatedChannel c : ch) {
					double[] anno = c.getContextAnnotationTimestamps();
					if (anno != null) {
						boolean[] annoActive = c.getContextAnnotationActive();
						AnnotatedChannelListener listener = channelListeners.get(c);
						if (listener.contextAnnotationHandle >= 0) {
							int[] annotations = getAcop().getAnnotations(listener.contextAnnotationHandle);
							if (annotations != null) {
								for (int i = 0; i < annotations.length && i < anno.length; i++) {
									if (annotations[i] - 4 <= x && annotations[i] + 11 >= x) {
										Point p = MouseInfo.getPointerInfo().getLocation();
										SwingUtilities.convertPointFromScreen(p, getAcop());
										selectedAnnotation = new Annotation(c, anno[i], p.x + 10, p.y, true, annoActive[i]);
										removeAnnotation.setEnabled(true);
										editAnnotation.setEnabled(true);
										return;
									}
								}
							}
						}
					}
				}
				
				// if we are here, then there is no annotation under the mouse
				// we should disable the selection for remove & edit
				removeAnnotation.setEnabled(false);
				editAnnotation.setEnabled(false);
				selectedAnnotation = null;
			}
			
			public void acopMouseClick(AcopEvent evt) {
				// A click on a selected marker toggles its dialog: an open one is disposed and
				// dropped, otherwise a new one is recorded and shown at the stored position.
				if (selectedAnnotation != null) {
					
					if (annotationDialogs.containsKey(selectedAnnotation)) {
						annotationDialogs.get(selectedAnnotation).dispose();
						annotationDialogs.remove(selectedAnnotation);
					}
					else {
						AnnotationDisplayer dialog = new AnnotationDisplayer();
						annotationDialogs.put(selectedAnnotation, dialog);
						dialog.show(selectedAnnotation.isContextAnnotation(), 
								selectedAnnotation.getTimestamp(), 
								selectedAnnotation.isActive(),
								selectedAnnotation.getChannel(), 
								selectedAnnotation.getX(), 
								selectedAnnotation.getY(), 
								getAcop());
					}
					
    				//a click on an annotation is consumed
    				evt.consume();
    			}	
			}
		});
		getAcop().addAcopListener(eventRedirector);
		
		setDefaultLineMode(true,false);
	}

	@Override
	protected String extractTooltipText(AcopEvent evt) {
		if (selectedAnnotation != null) {
			if (selectedAnnotation.isContextAnnotation()) {
				return "Context Annotation: Click To View";
			}
			else {
				return "Property Annotation: Click To View";
			}
		}
		return super.extractTooltipText(evt);
	}
	
	private void removeAnnotationDialogs() {
		// Every dialog is disposed while iterating, and the map is cleared only afterwards, so it
		// is not modified during iteration.
		Iterator<Map.Entry<Annotation, AnnotationDisplayer>> iterator = annotationDialogs.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Annotation, AnnotationDisplayer> entry = iterator.next();
			entry.getValue().dispose();
		}
		annotationDialogs.clear();
	}
	
	@Override
	protected void fillPopupManager(PopupManager popupManager) {
		super.fillPopupManager(popupManager);
		popupManager.addAction(null);
		
		popupManager.addAction(new SimpleAction("Add Annotation...", e-> {
			// Channel choice: with selectedChannelAnnotationOnly, exactly one selected channel is
			// required. Otherwise the first selected channel is used, or the first chart channel
			// when none is selected. A null dialog result means cancel. The chart is passed as
			// callback, so store errors appear as message boxes.
			AnnotatedChannel cc[] = getSelectedChannel();
			AnnotatedChannel channel = null;
			if (selectedChannelAnnotationOnly) {
				if (cc == null || cc.length != 1) {
					JOptionPane.showMessageDialog(AnnotatedTrendChart.this, "Select a single channel to annotate.", "Annotation Problem", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				channel = cc[0];
			}
			else {
				if ( (cc == null || cc.length == 0) && channels.size() > 0) {
					channel = channels.get(0);
				}
				else if (cc != null && cc.length > 0){
					channel = cc[0];
				}
				
			}
			
			if (channel == null) {
				return;
			}
			
			AddAnnotationDialog.DraftAnnotation input = AddAnnotationDialog.showDialog(this, "Annotation for " + channel.getConnectionParameters().getDeviceContext() + "/" + channel.getConnectionParameters().getDeviceProperty() + ":", "Annotation Message", "", false);
			if (input == null) {
				return;
			}
			channel.addAnnotation(input.data, input.isActive, this);
			
		}));
		
		popupManager.addAction(new SimpleAction("Add Context Annotation...", e-> {
			
			// With no selection and activeContext set, that context is stored through the first
			// chart channel. Otherwise the context comes from the first selected channel, or from
			// the first channel when nothing is selected.
			if (channels.size() == 0) {
				return;
			}
			
			AnnotatedChannel[] cc = getSelectedChannel();
			
			AnnotatedChannel channel = channels.get(0);
			String context = null;
			if (cc == null || cc.length == 0) {
				context = activeContext;
			}
			if (context == null) {
				if (cc != null && cc.length > 0) {
					channel = cc[0];
				}
				context = channel.getConnectionParameters().getDeviceContext();
			}
			
			AddAnnotationDialog.DraftAnnotation input = AddAnnotationDialog.showDialog(this, "Annotation for context " + context + ":", "Annotation Message", "", false);
			if (input == null) {
				return;
			}
			channel.addContextAnnotation(context, input.data, input.isActive, this);
			
		}));
		
		editAnnotation = new SimpleAction("Edit Annotation...", e->{
			// Editing is asynchronous: the text is fetched through a callback and then shown
			// prefilled with its active flag. The selection is copied first because mouse moves
			// can change the field before the callback arrives.
			if (selectedAnnotation == null) {
				return;
			}
			Annotation annotation = selectedAnnotation;
			
			if (selectedAnnotation.isContextAnnotation()) {
				annotation.getChannel().getContextAnnotation(annotation.getTimestamp(), new AnnotationCallback() {
					@Override
					public void annotationStoreError(AnnotatedChannel c, double timestamp, String errorMessage) {
						JOptionPane.showMessageDialog(AnnotatedTrendChart.this, errorMessage, "Annotation error", JOptionPane.ERROR_MESSAGE);
					}

					@Override
					public void annotationLoaded(AnnotatedChannel c, double timestamp, String data, String error) {
						if (error == null) {
							AddAnnotationDialog.DraftAnnotation input = AddAnnotationDialog.showDialog(AnnotatedTrendChart.this, "Annotation for " + c.getConnectionParameters().getDeviceContext() + ":", "Annotation Message", data, annotation.isActive());
							if (input == null) {
								return;
							}
							c.editContextAnnotation(timestamp, input.data, input.isActive, AnnotatedTrendChart.this);
							// After an edit, all dialogs are closed so none keeps showing the old
							// text.
							removeAnnotationDialogs();
						}
						else {
							JOptionPane.showMessageDialog(AnnotatedTrendChart.this, error, "Annotation error", JOptionPane.ERROR_MESSAGE);
						}
					}
					
				});
			}
			else {
				annotation.getChannel().getAnnotation(annotation.getTimestamp(), new AnnotationCallback() {
					@Override
					public void annotationStoreError(AnnotatedChannel c, double timestamp, String errorMessage) {
						JOptionPane.showMessageDialog(AnnotatedTrendChart.this, errorMessage, "Annotation error", JOptionPane.ERROR_MESSAGE);
					}

					@Override
					public void annotationLoaded(AnnotatedChannel c, double timestamp, String data, String error) {
						if (error == null) {
							AddAnnotationDialog.DraftAnnotation input = AddAnnotationDialog.showDialog(AnnotatedTrendChart.this, "Annotation for " + c.getConnectionParameters().getDeviceContext() + "/" + c.getConnectionParameters().getDeviceProperty() + ":", "Annotation Message", data, annotation.isActive());
							if (input == null) {
								return;
							}
							c.editAnnotation(timestamp, input.data, input.isActive, AnnotatedTrendChart.this);
							removeAnnotationDialogs();
						}
						else {
							JOptionPane.showMessageDialog(AnnotatedTrendChart.this, error, "Annotation error", JOptionPane.ERROR_MESSAGE);
						}
					}
					
				});
			}
			
		});
		
		// After confirmation, removal is by timestamp through the annotation's channel, and then
		// all dialogs are closed.
		removeAnnotation = new SimpleAction("Remove Annotation...", e->{
			if (selectedAnnotation == null) {
				return;
			}
			if (selectedAnnotation.isContextAnnotation()) {
				int remove = JOptionPane.showConfirmDialog(AnnotatedTrendChart.this, 
						"Are you sure you want to remove annotation for context " + selectedAnnotation.getChannel().getConnectionParameters().getDeviceContext(), "Remove Annotation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				// Only an explicit Yes removes; No or closing the dialog (CLOSED_OPTION) aborts.
				if (remove != JOptionPane.YES_OPTION) {
					return;
				}
				selectedAnnotation.getChannel().removeContextAnnotation(selectedAnnotation.getTimestamp(), this);
			}
			else {
				int remove = JOptionPane.showConfirmDialog(AnnotatedTrendChart.this, 
						"Are you sure you want to remove annotation for channel: "+ selectedAnnotation.getChannel().getConnectionParameters().getDeviceContext() +
						"/" + selectedAnnotation.getChannel().getConnectionParameters().getDeviceProperty(), "Remove Annotation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (remove != JOptionPane.YES_OPTION) {
					return;
				}
				selectedAnnotation.getChannel().removeAnnotation(selectedAnnotation.getTimestamp(), this);
			}
			removeAnnotationDialogs();
		});
		
		popupManager.addAction(null);
		popupManager.addAction(editAnnotation);
		popupManager.addAction(removeAnnotation);
		popupManager.addAction(null);
		
		// Only closes the open dialogs; the markers stay drawn.
		popupManager.addAction(new SimpleAction("Hide All Annotations", e-> {
			removeAnnotationDialogs();
		}));
	}

	@Override
	protected String getSingleChannelTooltip(TrendChannel c, AcopEvent evt) {
		NAME32DBLDBL statuses[] = ((AnnotatedChannel)c).getStatuses();
		
		StringBuilder sb = new StringBuilder();
		sb.append("<HTML>");
		if (statuses == null || statuses.length == 0) {
			sb.append(super.getSingleChannelTooltip(c, evt));
		}
		else {
		
			AnnotatedChannelListener listener = channelListeners.get(c);
			boolean found=false;
			try {
				if (listener.statusHandle > -1) {
					int[] stats = getAcop().getStatuses(listener.statusHandle);
					if (stats == null) {
						return super.getSingleChannelTooltip(c, evt);
					}
					
					int x = evt.getMousePoint().x;
					// we just give the first matching status
					for (int i = 0; i < stats.length && i < statuses.length; i++) {
						if (Math.abs(stats[i] - x) < 5) {
							sb.append("(" + Utilities.format(new Date(Utilities.toUTC(evt.getMousePositionX()))) 
									+", "+statuses[i].name+", " + statuses[i].d1val + ")");
							found = true;
							break;
						}
					}
					
				}
			}
			catch (Exception e) {
			}
			if (!found) {
				sb.append(super.getSingleChannelTooltip(c, evt));
			}
		}
		
		AnnotatedChannel.AnnotationWrapper s = ((AnnotatedChannel)c).getActiveAnnotationAt(evt.getMousePositionX());
		// A zero timestamp is treated as no active annotation at the pointer.
		if (s != null && s.timestamp != 0) {
			sb.append("<BR>");
			sb.append(formatter.format(new Date(Utilities.toUTC(s.timestamp))) + ": "+s.data);
		}
		
		sb.append("</HTML>");
		
		return sb.toString();
	}

	@Override
	protected String getStringValue(TrendChannel ch, AcopEvent e) {
		NAME32DBLDBL statuses[] = ((AnnotatedChannel)ch).getStatuses();
		if (statuses == null || statuses.length == 0) {
			return super.getStringValue(ch, e);
		}
		
		AnnotatedChannelListener listener = channelListeners.get(ch);
		try {
			if (listener.statusHandle > -1) {
				int[] stats = getAcop().getStatuses(listener.statusHandle);
				if (stats == null) {
					return super.getStringValue(ch, e);
				}
				
				int x = e.getMousePoint().x;
				// we just give the first matching status
				for (int i = 0; i < stats.length && i < statuses.length; i++) {
					if (Math.abs(stats[i] - x) < 5) {
						return statuses[i].name + ", " + statuses[i].d1val;
					}
				}
			}
		}
		catch (Exception e1) {
			//discard
		}
		
		return super.getStringValue(ch, e);
	}
	
	@Override
	protected ScatterChart<T>.ChannelListener newChannelListener(T channel) {
		return new AnnotatedChannelListener(channel);
	}
	
	@Override
	public AnnotatedChannel[] getChannels() {
		// Returns a new array each call, so callers may loop over it while channels change.
		return channels.toArray(new AnnotatedChannel[channels.size()]);
	}
	
	/*
	 * Loaded annotations need no handling here.
	 */
	@Override
	public void annotationLoaded(AnnotatedChannel c, double annotation, String data, String error) {
	}

	@Override
	public void annotationStoreError(AnnotatedChannel c, double annotation, String errorMessage) {
		JOptionPane.showMessageDialog(this, errorMessage, "Annotation Error", JOptionPane.ERROR_MESSAGE);
	}

	public void setSuspended(boolean suspended) {
		// Runs on the Swing thread. The flag is cleared before redrawAllPlots, since the override
		// skips redrawing while suspended. Resuming removes every plot first, so each is drawn
		// fresh.
		Utilities.executeOnSwingThread(()->{
			this.suspended = suspended;
			if (!suspended) {
				removeAllPlots();
				redrawAllPlots();
			}
		});
	}

	@Override
	public void setXRangeMin(double min) {
		// Each channel's display start time follows the new X minimum.
		super.setXRangeMin(min);
		AnnotatedChannel[] channels = getChannels();
		for (AnnotatedChannel c : channels) {
			c.setDisplayStartTime(min);
		}
	}
	
	@Override
	protected void setZoomedMin(double min) {
		super.setZoomedMin(min);
		
		// A zoomed minimum of 0 falls back to the X range minimum, so min = 0 with a range
		// starting at 500 gives start time 500.
		double d = min != 0 ? min : getXRangeMin();
		for (AnnotatedChannel c : channels) {
			c.setDisplayStartTime(d);
		}
	}

	/**
	 * Only consulted when a context annotation is added with no channel selected.
	 */
	public void setActiveContext(String activeContext) {
		this.activeContext = activeContext;
	}
	
	@Override
	protected void redrawAllPlots() {
		if (suspended) {
			return;
		}
		super.redrawAllPlots();
	}
}
