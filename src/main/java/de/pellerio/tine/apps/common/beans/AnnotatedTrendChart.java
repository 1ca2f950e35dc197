/*
 * Adds status and annotation layers to a trend chart. For each channel,
 * AnnotatedChannelListener.drawData first draws the base trace through the superclass. It then
 * draws or refreshes three extra Acop plots: status marks on the bottom edge, and property and
 * context annotation markers on the top edge. Afterwards it reopens any annotation popups that
 * were open, placing them at the markers' new pixel positions. A mouse listener hit-tests the top
 * strip to set selectedAnnotation, which the click handler, tooltips and the Edit/Remove popup
 * actions all read. Work on plot handles is synchronized on getAcop(), and the chart passes itself
 * as the AnnotationCallback to channel store calls.
 */
package de.pellerio.tine.apps.common.beans;

import com.cosylab.gui.components.util.PopupManager;

import de.pellerio.acop.chart.AcopDisplayMode;
import de.pellerio.acop.chart.AcopEvent;
import de.pellerio.acop.chart.AcopListener;
import de.pellerio.tine.apps.common.AddAnnotationDialog;
import de.pellerio.tine.apps.common.Annotation;
import de.pellerio.tine.apps.common.AnnotationCallback;
import de.pellerio.tine.apps.common.channel.AnnotatedChannel;
import de.pellerio.tine.apps.common.channel.TrendChannel;
import de.pellerio.tine.apps.common.util.Utilities;
import de.pellerio.tine.types.NAME32DBLDBL;

import java.awt.Color;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * T is bounded by AnnotatedChannel, so the casts of listener channels throughout hold; the chart
 * is its own AnnotationCallback, showing store errors in a dialog and ignoring load results.
 */
public class AnnotatedTrendChart<T extends AnnotatedChannel> extends TrendChart<T> implements AnnotationCallback {

	/**
	 * After the base cursor moves, each listener whose trace is drawn (handle >= 0) sends the x
	 * value under the cursor to its channel.
	 */
	public void setCursorPosition(int xPosition) {
		super.setCursorPosition(xPosition);
		for (ChannelListener l : channelListeners.values()) {
			if (l.handle >= 0) {
				((AnnotatedChannel)l.channel).updateTouchedValue(getAcop().getCursorXValue(l.handle));
			}
		}
	}
	
	
	/**
	 * Channel listener which shows the status plot as well as the annotations.
	 */
	protected class AnnotatedChannelListener extends TrendChannelListener {

		/**
		 * Each handle is -1 while its plot is not drawn; the matching length records the point
		 * count at draw time, so a changed count forces a clear and a fresh draw instead of a
		 * refresh.
		 */
		private int statusHandle = -1;
		private int statusDataLength = -1;
		private int annotationHandle = -1;
		private int contextAnnotationHandle = -1;
		private int annotationLength = -1;
		private int contextAnnotationLength = -1;
		
		
		public AnnotatedChannelListener(T channel) {
			super(channel);
		}
		
		@Override
		public boolean drawData() {
			// While suspended nothing is drawn, but true is returned so the caller does not treat
			// suspension as a failure.
			if (suspended) return true;
			
			// Open popups are snapshotted only when this channel is live; all popups are then
			// disposed, and only the snapshotted ones are reopened at recomputed positions after
			// drawing.
			HashMap<Annotation, AnnotationDisplayer> activeAnnotations = new HashMap<Annotation, AnnotationDisplayer>();
			if (((AnnotatedChannel)channel).isLive()) {
				activeAnnotations.putAll(annotationDialogs);
			}
			
			removeAnnotationDialogs();
			
			// The mouse-move listener and propertyChange lock the same object, so they never read
			// marker pixel arrays while plots are being redrawn.
			synchronized (getAcop()) {
				boolean b = super.drawData();
				// If the base trace fails, false is returned at once and the popups disposed above
				// stay closed.
				if (b == false) return false;
				
				// An invisible channel skips the three extra plots, but the popup loop below still
				// runs.
				if (((AnnotatedChannel)channel).isVisible() == false) {
					b = false;
				}
				
				if (b) {
					// In live mode the x range spans the earliest first visible sample to the
					// latest last sample, plus the future offset; for example, min 1000, max 1060
					// and offset 30 give 1000 to 1090.
					if (live == true) {
						double[] mm = getMinMax();
						setXRangeMin(mm[0]);
						setXRangeMax(mm[1] + offset);
					}

					
					//status
					{
						// Status x values are system stamps or timestamps, depending on
						// isUseSystemStamp; every y is the y-range minimum, so the marks lie on
						// the bottom edge.
						double[] statusData = isUseSystemStamp() ? ((AnnotatedChannel)channel).getStatusSystemStamps() : ((AnnotatedChannel)channel).getStatusTimestamps();
						if (statusData != null) {
							
							getAcop().setDisplayMode(AcopDisplayMode.Status.ordinal());
							getAcop().setDrawWidth(3);
							
							double[] yData = new double[statusData.length];
							Arrays.fill(yData, getYRangeMin());
							
							// A refresh cannot change the point count, so a plot with a different
							// count is cleared and forgotten, and the next block draws it anew.
							if (statusData.length != statusDataLength && statusHandle >= 0) {
								getAcop().clearScreen(statusHandle);
								
								handles.remove(Integer.valueOf(statusHandle));
								statusHandle = -1;
								statusDataLength = -1;
							}
							
							if (statusHandle < 0) {
								getAcop().setForeground(((AnnotatedChannel)channel).getColor());
								statusHandle = getAcop().draw(yData, statusData);
									
								statusDataLength = statusData.length;
								
								// A returned handle already listed in handles means the chart's
								// bookkeeping no longer matches Acop, so every plot is removed and
								// false is returned.
								if (handles.contains(statusHandle)) {
									removeAllPlots();
									return false;
								}
								
								if (statusHandle >= 0) {
									handles.add(Integer.valueOf(statusHandle));
								}
							} else {
								// The range is saved before the refresh and restored for a
								// non-live, unzoomed chart, so refreshing does not rescale the
								// view.
								double xmax = getXRangeMax();
								double xmin = getXRangeMin();
								
								getAcop().refreshScreen(yData, statusHandle, statusData);
								
								if (((AnnotatedChannel)channel).isLive() == false && isZoomed() == false) {
									setXRangeMin(xmin);
									setXRangeMax(xmax);
								}
							}
							
						} else if (statusHandle >= 0) {
							// The channel has no status data now, so the old plot is erased and
							// its handle and length are reset.
							getAcop().clearScreen(statusHandle);
							handles.remove(Integer.valueOf(statusHandle));
							statusHandle = -1;
							statusDataLength = -1;
						}
						
					}
					
					//annotations
					{
						// Property annotation markers sit at the y-range maximum in the channel's
						// colour; context markers below use the same row but are drawn in white.
						double[] annotations = isUseSystemStamp() ? ((AnnotatedChannel)channel).getAnnotationSystemStamps() : ((AnnotatedChannel)channel).getAnnotationTimestamps();
					
						if (annotations != null) {
							
							getAcop().setDisplayMode(AcopDisplayMode.Annotation.ordinal());
							
							double[] yData = new double[annotations.length];
							Arrays.fill(yData, getYRangeMax());
							
							if (annotations.length != annotationLength && annotationHandle >= 0) {
								getAcop().clearScreen(annotationHandle);
								
								handles.remove(Integer.valueOf(annotationHandle));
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
									handles.add(Integer.valueOf(annotationHandle));
								}
							} else {
								double xmax = getXRangeMax();
								double xmin = getXRangeMin();
								
								getAcop().refreshScreen(yData, annotationHandle, annotations);
								
								if (((AnnotatedChannel)channel).isLive() == false && isZoomed() == false) {
									setXRangeMin(xmin);
									setXRangeMax(xmax);
								}
							}
						} else if (annotationHandle >= 0) {
							getAcop().clearScreen(annotationHandle);
							handles.remove(Integer.valueOf(annotationHandle));
							annotationHandle = -1;
							annotationLength = -1;
						}
					}
					
					//context annotations
					{
						double[] contextAnnotations = isUseSystemStamp() ? ((AnnotatedChannel)channel).getContextAnnotationSystemStamps() : ((AnnotatedChannel)channel).getContextAnnotationTimestamps();
					
						if (contextAnnotations != null) {
							
							getAcop().setDisplayMode(AcopDisplayMode.Annotation.ordinal());
							
							double[] yData = new double[contextAnnotations.length];
							Arrays.fill(yData, getYRangeMax());
							
							if (contextAnnotations.length != contextAnnotationLength && contextAnnotationHandle >= 0) {
								getAcop().clearScreen(contextAnnotationHandle);
								
								handles.remove(Integer.valueOf(contextAnnotationHandle));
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
									handles.add(Integer.valueOf(contextAnnotationHandle));
								}
							} else {
								double xmax = getXRangeMax();
								double xmin = getXRangeMin();
								
								getAcop().refreshScreen(yData, contextAnnotationHandle, contextAnnotations);
								
								if (((AnnotatedChannel)channel).isLive() == false && isZoomed() == false) {
									setXRangeMin(xmin);
									setXRangeMax(xmax);
								}
							}
						} else if (contextAnnotationHandle >= 0) {
							getAcop().clearScreen(contextAnnotationHandle);
							handles.remove(Integer.valueOf(contextAnnotationHandle));
							contextAnnotationHandle = -1;
							contextAnnotationLength = -1;
						}
					}
					
					
				}

				// Each snapshotted popup whose channel is still charted and visible is reopened.
				// Its position is looked up first in the owner's property markers, then in its
				// context markers, and otherwise taken from the annotation's stored x.
				Iterator<Map.Entry<Annotation, AnnotationDisplayer>> iterator = activeAnnotations.entrySet().iterator();
				while(iterator.hasNext()) {
					Map.Entry<Annotation, AnnotationDisplayer> entry = iterator.next();
					
					Annotation annotation = entry.getKey();
					if (channels.contains(annotation.getChannel()) == false
							|| annotation.getChannel().isVisible() == false) {
						continue;
					}
					
					
					double[] anno;
					boolean found = false;
					AnnotatedChannelListener owner = (AnnotatedChannelListener) channelListeners.get(annotation.getChannel());
					{
						anno = isUseSystemStamp() ? annotation.getChannel().getAnnotationSystemStamps() : annotation.getChannel().getAnnotationTimestamps();
						if (anno != null && owner.annotationHandle >= 0) {
							int[] annotations = getAcop().getAnnotations(owner.annotationHandle);
							if (annotations != null) {
								// Marker pixels and stamps share an index, and a marker matches
								// only on exact double equality of its stamp with the annotation's
								// timestamp.
								for (int i = 0; i < annotations.length && i < anno.length; i++) {
									if (anno[i] == annotation.getTimestamp()) {
										// The popup x is the marker pixel plus the frame width,
										// the left offset and 13; for example, marker 200, width 2
										// and offset 50 give 265.
										int x = annotations[i] + getAcop().getFrameWidth() + getAcop().getFrameLeftOffset() + 13;
										try {
											// If reappear throws, the put is skipped, so that
											// popup stays out of annotationDialogs, yet the marker
											// still counts as found.
											entry.getValue().reappear(getAcop(), x);		
											annotationDialogs.put(annotation, entry.getValue());
										} catch (Exception e) {
										}
										
										found = true;
										break;
									}
								}											
							}
						}
					}
					
					{
						anno = isUseSystemStamp() ? annotation.getChannel().getContextAnnotationSystemStamps() : annotation.getChannel().getContextAnnotationTimestamps();
						// Context markers are searched only when no property marker matched.
						if (anno != null && owner.contextAnnotationHandle >= 0 && found == false) {
							int[] annotations = getAcop().getAnnotations(owner.contextAnnotationHandle);
							if (annotations != null) {
								for (int i = 0; i < annotations.length && i < anno.length; i++) {
									if (anno[i] == annotation.getTimestamp()) {
										int x = annotations[i] + getAcop().getFrameWidth() + getAcop().getFrameLeftOffset() + 13;
										try {
											entry.getValue().reappear(getAcop(), x);		
											annotationDialogs.put(annotation, entry.getValue());
										} catch (Exception e) {
										}
										
										found = true;
										break;
									}
								}											
							}
						}
					}
					
					// With no matching marker, the popup is reopened at the x captured when the
					// annotation was selected.
					if (found == false) {
						try {
							entry.getValue().reappear(getAcop(), annotation.getX());
							annotationDialogs.put(annotation, entry.getValue());
						} catch (Exception e) {
						}
					}
					
					
				}
				

				
			}
			return true;
		}
		
		/**
		 * Removes this listener's plots from the chart.
		 */
		public void removePlot() {
			// The three extra plots go first, then the base trace through the superclass.
			removeThisPlot();

			super.removePlot();
		}
		
		/**
		 * Unlike removeThisPlot, this deletes the extra plots without clearing the screen, after
		 * the superclass has reset the base handle.
		 */
		public void resetHandle() {
			super.resetHandle();
				if (statusHandle != -1) {
				getAcop().deleteScreen(statusHandle);
				handles.remove(Integer.valueOf(statusHandle));
				statusHandle = -1;
				statusDataLength = -1;
			}
			
			if (annotationHandle != -1) {
				getAcop().deleteScreen(annotationHandle);
				handles.remove(Integer.valueOf(annotationHandle));
				annotationHandle = -1;
				annotationLength = -1;
			}
			
			if (contextAnnotationHandle != -1) {
				getAcop().deleteScreen(contextAnnotationHandle);
				handles.remove(Integer.valueOf(contextAnnotationHandle));
				contextAnnotationHandle = -1;
				contextAnnotationLength = -1;
			}
			
			
		}
		
		/**
		 * For each extra plot that exists, it deletes the plot, drops its handle, clears it from
		 * the screen and resets its handle and length.
		 */
		private void removeThisPlot() {
			if (statusHandle != -1) {
				getAcop().deleteScreen(statusHandle);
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
		public void propertyChange(PropertyChangeEvent evt) {
			super.propertyChange(evt);
			
			// When the visible data changes, the value under the cursor is resent to the channel;
			// a RuntimeException from the lookup is ignored.
			if (evt.getPropertyName().equals("visibleData")) {
				synchronized (getAcop()) {
					if (handle >= 0) try {
						(((AnnotatedChannel)channel)).updateTouchedValue(getAcop().getCursorXValue(handle));
					} catch (RuntimeException e) {}
				}
			}
		}
		
	}

	/**
	 * Added to the maximum of the live x range in drawData.
	 */
	private int offset = 0;
	/**
	 * Set by setLive; when true, drawData recomputes the x range from the visible data.
	 */
	private boolean live = false;
	/**
	 * While true, drawData and redrawAllPlots do nothing; clearing it through setSuspended
	 * triggers a full redraw.
	 */
	private boolean suspended = false;
	/**
	 * Set by mouse moves over a marker and cleared elsewhere; read by clicks, tooltips and the
	 * Edit and Remove actions.
	 */
	private Annotation selectedAnnotation;
	private Action removeAnnotation, editAnnotation;
	/**
	 * Context used for a new context annotation when no channel is selected; it stays null until
	 * setActiveContext is called.
	 */
	private String activeContext;
	private SimpleDateFormat formatter = new SimpleDateFormat("dd.MM HH:mm:ss");
	
	

	private static final long serialVersionUID = 1L;
	/**
	 * Open popups keyed by Annotation; lookups and toggling depend on Annotation's equals and
	 * hashCode.
	 */
	private Map<Annotation, AnnotationDisplayer> annotationDialogs = new HashMap<Annotation, AnnotationDisplayer>();
	/**
	 * When true, Add Annotation requires exactly one selected channel.
	 */
	private final boolean selectedChannelAnnotationOnly;

	
	/**
	 * Constructor.
	 */
	public AnnotatedTrendChart(boolean selectedChannelAnnotationOnly) {
		this.selectedChannelAnnotationOnly = selectedChannelAnnotationOnly;
		
		setLineDisplayMode(AcopDisplayMode.PolyLineDots);
		
		// With a null layout the chart component does not lay out its children; positions set on
		// them stay as given.
		getAcop().setLayout(null);
		
		// The redirector is removed and added again after the annotation listener, so it is
		// registered after that listener.
		getAcop().removeAcopListener(eventRedirector);
		
		getAcop().addAcopListener(new AcopListener() {
			
			@Override
			public void acopReceive(AcopEvent receive) {
			}
			
			@Override
			public void acopMouseZoom(AcopEvent zoom) {
			}
			
			@Override
			public void acopMousePressed(AcopEvent evt) {
			}
			
			@Override
			public void acopMouseMove(AcopEvent evt) {
				synchronized (getAcop()) {
					// The hit strip covers pixel rows 1 to 16 from the top of the chart, where the
					// annotation markers are drawn.
					int top = 1;
					int y = evt.getMousePoint().y;
					if (y >= top && y <= top + 15) {
						AnnotatedChannel[] ch = getChannels();
						int x = evt.getMousePoint().x;
						for (AnnotatedChannel c : ch) {
							double[] anno = c.getAnnotationTimestamps();
							if (anno != null) {
								boolean[] annoActive = c.getAnnotationActive();
								AnnotatedChannelListener listener = (AnnotatedChannelListener) channelListeners.get(c);
								if (listener.annotationHandle >= 0) {
									int[] annotations = getAcop().getAnnotations(listener.annotationHandle);
									if (annotations != null) {
										for (int i = 0; i < annotations.length && i < anno.length; i++) {
											// A marker is hit from 4 pixels left of it to 11
											// pixels right; for example, a marker at 120 is
											// selected for x from 116 to 131.
											if (annotations[i]-4 <= x && annotations[i]+11 >= x) {
												// The popup anchor is the current pointer location
												// converted to chart coordinates and shifted 10
												// pixels right.
												Point p = MouseInfo.getPointerInfo().getLocation();
												SwingUtilities.convertPointFromScreen(p, getAcop());
												// Property markers are checked before context
												// markers, so where both overlap, the property
												// annotation is selected.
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
								AnnotatedChannelListener listener = (AnnotatedChannelListener) channelListeners.get(c);
								if (listener.contextAnnotationHandle >= 0) {
									int[] annotations = getAcop().getAnnotations(listener.contextAnnotationHandle);
									if (annotations != null) {
										for (int i = 0; i < annotations.length && i < anno.length; i++) {
											if (annotations[i]-4 <= x && annotations[i]+11 >= x) {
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
					}
				}
				
				// Any move that hits no marker clears the selection and disables Edit and Remove.
				removeAnnotation.setEnabled(false);
				editAnnotation.setEnabled(false);
				selectedAnnotation = null;
			}
			
			@Override
			public void acopMouseExit(AcopEvent exit) {
			}
			
			@Override
			public void acopMouseEnter(AcopEvent enter) {
			}
			
			@Override
			public void acopMouseDoubleClick(AcopEvent doubleClick) {

			}
			
			@Override
			public void acopMouseClick(AcopEvent evt) {
				// A click toggles the popup for the hovered annotation: an open one is disposed
				// and removed, otherwise a new one is shown and recorded; the event is consumed in
				// both cases.
				if (selectedAnnotation != null) {
					if (annotationDialogs.containsKey(selectedAnnotation)) {
						annotationDialogs.get(selectedAnnotation).dispose();
						annotationDialogs.remove(selectedAnnotation);
					} else {
						AnnotationDisplayer dialog = new AnnotationDisplayer();
						annotationDialogs.put(selectedAnnotation, dialog);
						dialog.show(selectedAnnotation.isContextAnnotation(), selectedAnnotation.getTimestamp(), selectedAnnotation.isActive(), selectedAnnotation.getChannel(),
													  selectedAnnotation.getX(), selectedAnnotation.getY(), getAcop());
					}
					evt.consume();
				}
			}
		});
		getAcop().addAcopListener(eventRedirector);
		
		setDefaultLineMode(true, false);
		
	}

	/**
	 * Hovering a marker replaces the usual tooltip with a hint naming the annotation kind.
	 */
	protected String extractTooltipText(AcopEvent evt) {
		if (selectedAnnotation != null) {
			if (selectedAnnotation.isContextAnnotation()) {
				return "Context Annotation: Click To View";
			} else {
				return "Property Annotation: Click To View";
			}
		} else {
			return super.extractTooltipText(evt);
		}
	}
	
	/**
	 * Removes all annotation dialogs regardless of their state.
	 * 
	 */
	private void removeAnnotationDialogs() {
		// Every popup is disposed, then the map is cleared; drawData and the edit and remove
		// actions rely on this to drop stale popups.
		Iterator<Map.Entry<Annotation, AnnotationDisplayer>> iterator = annotationDialogs.entrySet().iterator();
		while(iterator.hasNext()) {
			iterator.next().getValue().dispose();
		}
		annotationDialogs.clear();
	}

	@Override
	protected void fillPopupManager(PopupManager popupManager) {
		popupManager.addAction(null);
		
		popupManager.addAction(new AbstractAction("Add Annotation...") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				// If one selected channel is required, anything else shows a message; otherwise
				// the first selected channel is used, or the first charted one, and nothing
				// happens with no channels.
				AnnotatedChannel[] cc = (AnnotatedChannel[]) getSelectedChannel();
				AnnotatedChannel channel = null;
				if (AnnotatedTrendChart.this.selectedChannelAnnotationOnly) {
					if (cc == null || cc.length != 1) {
						JOptionPane.showMessageDialog(AnnotatedTrendChart.this, "Select a single channel to annotate.", "Annotation Problem", JOptionPane.INFORMATION_MESSAGE);
						return;
					} else {
						channel = cc[0];
					}
				} else if ((cc == null || cc.length == 0) && channels.size() > 0) {
					channel = channels.get(0);
				} else if (cc != null && cc.length > 0) {
					channel =  cc[0];
				}

				if (channel == null) return;
					
				AddAnnotationDialog.DraftAnnotation input = AddAnnotationDialog.showDialog(AnnotatedTrendChart.this, "Annotation for " + channel.getConnectionParameters().getDeviceContext() + 
							    "/" + channel.getConnectionParameters().getDeviceProperty() + ":", "Annotation Message", "", false);
				// A null draft means the dialog produced no input, so nothing is stored.
				if (input == null) return;
				channel.addAnnotation(input.data, input.isActive, AnnotatedTrendChart.this);
			}
		});
		
		popupManager.addAction(new AbstractAction("Add Context Annotation...") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				// The channel defaults to the first charted one; the context comes from the first
				// selected channel, or from activeContext when none is selected.
				if (channels.size() == 0) return;
				AnnotatedChannel[] cc = (AnnotatedChannel[]) getSelectedChannel();
				AnnotatedChannel channel = channels.get(0);
				String context = null;
				if (cc != null && cc.length != 0) {
					channel = cc[0];
					context = cc[0].getConnectionParameters().getDeviceContext();
				} else {
					context = activeContext;
				}
				
				AddAnnotationDialog.DraftAnnotation input = AddAnnotationDialog.showDialog(AnnotatedTrendChart.this, "Annotation for context " + context + ":", "Annotation Message", "", false);
				if (input == null) return;
				channel.addContextAnnotation(context, input.data, input.isActive, AnnotatedTrendChart.this);
			}
		});
		
		editAnnotation = new AbstractAction("Edit Annotation...") {
			
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				if (selectedAnnotation == null) return;
				
				// The selection is copied to a final local because the callback may run after
				// later mouse moves have replaced selectedAnnotation.
				final Annotation annotation = selectedAnnotation;
				
				// The current text is fetched asynchronously and prefilled into the dialog; after
				// an edit is stored, all popups are closed, since their contents may be out of
				// date.
				if (selectedAnnotation.isContextAnnotation()) {
					annotation.getChannel().getContextAnnotation(annotation.getTimestamp(), new AnnotationCallback() {
						public void annotationLoaded(AnnotatedChannel c, double timestamp, String data, String error) {
							if (error == null) {
								AddAnnotationDialog.DraftAnnotation input = AddAnnotationDialog.showDialog(AnnotatedTrendChart.this, "Annotation for " + c.getConnectionParameters().getDeviceContext() + ":", "Annotation Message", data, annotation.isActive());
								if (input == null) return;
								c.editContextAnnotation(timestamp, input.data, input.isActive, AnnotatedTrendChart.this);
								removeAnnotationDialogs();
							} else {
								JOptionPane.showMessageDialog(AnnotatedTrendChart.this, error, "Annotation error", JOptionPane.ERROR_MESSAGE);
							}
						}
						
						public void annotationStoreError(AnnotatedChannel c, double timestamp, String errorMessage) {
							JOptionPane.showMessageDialog(AnnotatedTrendChart.this, errorMessage, "Annotation error", JOptionPane.ERROR_MESSAGE);
						}
					});
				} else {
					annotation.getChannel().getAnnotation(annotation.getTimestamp(), new AnnotationCallback() {
						public void annotationLoaded(AnnotatedChannel c, double timestamp, String data, String error) {
							if (error == null) {
								AddAnnotationDialog.DraftAnnotation input = AddAnnotationDialog.showDialog(AnnotatedTrendChart.this, "Annotation for " + c.getConnectionParameters().getDeviceContext() + 
									    "/" + c.getConnectionParameters().getDeviceProperty() + ":", "Annotation Message", data, annotation.isActive());
								if (input == null) return;
								c.editAnnotation(timestamp, input.data, input.isActive, AnnotatedTrendChart.this);
								removeAnnotationDialogs();
							} else {
								JOptionPane.showMessageDialog(AnnotatedTrendChart.this, error, "Annotation error", JOptionPane.ERROR_MESSAGE);
							}
						}
						
						public void annotationStoreError(AnnotatedChannel c, double timestamp, String errorMessage) {
							JOptionPane.showMessageDialog(AnnotatedTrendChart.this, errorMessage, "Annotation error", JOptionPane.ERROR_MESSAGE);
						}
					});
				}
			}
		};
		
		removeAnnotation = new AbstractAction("Remove Annotation...") {
			
			private static final long serialVersionUID = 1L;

			// Removal asks for confirmation, removes by timestamp through the channel with this
			// chart as error callback, then closes all popups.
			public void actionPerformed(ActionEvent e) {
				if (selectedAnnotation == null) return;
				
				if (selectedAnnotation.isContextAnnotation()) {
					int remove = JOptionPane.showConfirmDialog(AnnotatedTrendChart.this, "Are you sure you want to remove annotation for context " + selectedAnnotation.getChannel().getConnectionParameters().getDeviceContext(),
						    "Remove Annotation", JOptionPane.YES_NO_OPTION,
						    JOptionPane.QUESTION_MESSAGE);
					if (remove != JOptionPane.YES_OPTION) return;
					
					selectedAnnotation.getChannel().removeContextAnnotation(selectedAnnotation.getTimestamp(), AnnotatedTrendChart.this);
					
				} else {
					int remove = JOptionPane.showConfirmDialog(AnnotatedTrendChart.this, "Are you sure you want to remove annotation for channel: " + selectedAnnotation.getChannel().getConnectionParameters().getDeviceContext() + 
								    "/" + selectedAnnotation.getChannel().getConnectionParameters().getDeviceProperty(),
						    "Remove Annotation", JOptionPane.YES_NO_OPTION,
						    JOptionPane.QUESTION_MESSAGE);
					if (remove != JOptionPane.YES_OPTION) return;
					
					selectedAnnotation.getChannel().removeAnnotation(selectedAnnotation.getTimestamp(), AnnotatedTrendChart.this);
				}
				
				removeAnnotationDialogs();
			}
		};
		
		popupManager.addAction(null);
		popupManager.addAction(editAnnotation);
		popupManager.addAction(removeAnnotation);
		
		
		popupManager.addAction(null);
		
		popupManager.addAction(new AbstractAction("Hide All Annotations") {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				// Only closes popups; markers stay drawn.
				removeAnnotationDialogs();
			}
		});
	}
	
	
	@Override
	protected String getSingleChannelTooltip(TrendChannel c, AcopEvent evt) {
		// With status data, a status mark within 5 pixels of the mouse adds its time, name and
		// value; for example, mark 300 matches mouse x 303 but not 305. Otherwise the base tooltip
		// is used.
		NAME32DBLDBL[] statuses = ((AnnotatedChannel)c).getStatuses();
		StringBuilder sb = new StringBuilder();
		sb.append("<HTML>");
		if (statuses == null || statuses.length == 0) {
			sb.append(super.getSingleChannelTooltip(c, evt));
		} else {
			AnnotatedChannelListener listener = (AnnotatedChannelListener) channelListeners.get(c);
			boolean found = false;
	
			try {
				if (listener.statusHandle > -1) {
					int[] stats = getAcop().getStatuses(listener.statusHandle);
					// Returns the base tooltip directly, without the HTML wrapper built above.
					if (stats == null) return super.getSingleChannelTooltip(c, evt);
					int x = evt.getMousePoint().x;
	
					for (int i = 0; i < stats.length && i < statuses.length; i++) {
						if (Math.abs(stats[i] - x) < 5) {
							sb.append("(" + Utilities.format(new Date((long)Utilities.toUTC(evt.getMousePositionX()))) + ", " + statuses[i].name + ", " + statuses[i].d1val + ")");
							found = true;
							break;
						}
					}
				}
			} catch (Exception e) {
			}
			if (!found) {
				sb.append(super.getSingleChannelTooltip(c, evt));
			}
		}
		
		// An active annotation at the mouse x is appended on a new line, unless its timestamp is
		// 0.
		AnnotatedChannel.AnnotationWrapper s = ((AnnotatedChannel)c).getActiveAnnotationAt(evt.getMousePositionX());
		if (s != null && s.timestamp != 0) {
			sb.append("<BR>");
			sb.append(formatter.format(new Date((long)Utilities.toUTC(s.timestamp))) + ": " + s.data);
			
		}
		
		sb.append("</HTML>");
		
		return sb.toString();
	}
	
	
	/**
	 * Same 5-pixel status match as the tooltip, giving name and value; it falls back to the base
	 * string when no status matches or the lookup throws.
	 */
	protected String getStringValue(TrendChannel ch, AcopEvent e) {
		NAME32DBLDBL[] statuses = ((AnnotatedChannel)ch).getStatuses();
		if (statuses == null || statuses.length == 0) return super.getStringValue(ch, e);
		
		AnnotatedChannelListener listener = (AnnotatedChannelListener) channelListeners.get(ch);
		try {
			if (listener.statusHandle > -1) {
				int[] stats = getAcop().getStatuses(listener.statusHandle);
				if (stats == null) return super.getStringValue(ch, e);
				int x = e.getMousePoint().x;

				for (int i = 0; i < stats.length && i < statuses.length; i++) {
					if (Math.abs(stats[i] - x) < 5) {
						return statuses[i].name + ", " + statuses[i].d1val;
					}
				}
			}
		} catch (Exception e1) {
		}
		
		return super.getStringValue(ch, e);
	}
	
	
	protected ChannelListener newChannelListener(T channel) {
		return new AnnotatedChannelListener(channel);
	}
	
	/**
	 * Returns the currently displayed channels.
	 * 
	 * @return an array of the currently displayed channels.
	 */
	public AnnotatedChannel[] getChannels() {
		synchronized (channels) {
			return channels.toArray(new AnnotatedChannel[0]);
		}
	}
	
	
	public void setLive(boolean b) {
		live = b;
	}
	
	/**
	 * Takes each channel's first and last visible x values, skipping channels with no data; if
	 * none has data, it returns Double.MAX_VALUE and -Double.MAX_VALUE.
	 */
	private double[] getMinMax() {
		TrendChannel[] channels = getChannels();
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		
		for (TrendChannel c : channels) {
			double[] d = channelListeners.get(c).getVisibleData()[0];
			if (d.length ==0) continue;
			
			min = Math.min(d[0], min);
			max = Math.max(d[d.length-1], max); 
		}
		
		return new double[] {min, max};
	} 


	@Override
	public void annotationStoreError(AnnotatedChannel c, double annotation, String errorMessage) {
		JOptionPane.showMessageDialog(AnnotatedTrendChart.this, errorMessage, "Annotation Error", JOptionPane.ERROR_MESSAGE);	
	}
	
	/**
	 * Resuming removes and then redraws all plots, so anything missed while suspended is drawn.
	 */
	public void setSuspended(boolean b) {
		suspended = b;
		if (b == false) {
			removeAllPlots();
			redrawAllPlots();
		}
	}

	/**
	 * Each channel also gets the new minimum as its display start time.
	 */
	public void setXRangeMin(double min) {
		super.setXRangeMin(min);
		
		AnnotatedChannel[] channels = getChannels();
		for (AnnotatedChannel c : channels) {
			c.setDisplayStartTime(min);
		}
	}
	
	
	protected void setZoomedMin(double min) {
		super.setZoomedMin(min);
		
		// A zoom minimum of 0 falls back to the current x-range minimum.
		double d = min != 0 ? min : getXRangeMin();
		
		for (AnnotatedChannel c : channels) {
			c.setDisplayStartTime(d);
		}
	}
	
	
	public void setActiveContext(String activeContext) {
		this.activeContext = activeContext;
	}


	public void setLiveFutureOffset(int offset) {
		this.offset = offset;
	}
	
	public int getLiveFutureOffset() {
		return offset;
	}
	

	
	
	/**
	 * Loads requested with this chart as the callback need no handling here.
	 */
	@Override
	public void annotationLoaded(AnnotatedChannel c, double annotation, String data, String error) {
		
	}
	
	protected void redrawAllPlots() {
		// Skipped while suspended, matching drawData.
		if (suspended) return;
		super.redrawAllPlots();
	}
}
