/*
 * A Swing component that shows images received through a TineHandler link and can pass them
 * through an AnalyzedImageBean for side profiles, a region of interest (ROI) and numeric results.
 * Connection parameters come from the setter, from drops of several data flavors, or from main.
 * start opens the link on a worker thread and stop closes it. Each received image goes to
 * updateValue, which sends it straight to the ImageDisplayer or, when analysis is on, to the bean.
 * The bean's "aImage" events come back through setAImage, which feeds the displayer, both side
 * profiles and the numeric panel.
 */
package de.pellerio.acop.video;

import com.cosylab.gui.components.customizer.AbstractCustomizerPanel;
import com.cosylab.gui.components.util.PopupManageable;
import com.cosylab.gui.components.util.PopupManager;
import com.cosylab.gui.components.util.RunnerHelper;
import com.cosylab.util.CommonException;

import de.pellerio.acop.displayers.tools.AcopDisplayerParameters;
import de.pellerio.acop.displayers.tools.AcopDisplayerParametersFlavor;
import de.pellerio.acop.displayers.tools.ConnectionParametersFlavor;
import de.pellerio.acop.displayers.tools.ConnectionParametersReceiver;
import de.pellerio.acop.transport.ConnectionParameters;
import de.pellerio.acop.video.analysis.AImage;
import de.pellerio.acop.video.analysis.AnalyzedImageBean;
import de.pellerio.acop.video.analysis.AverageColorDecoder;
import de.pellerio.acop.video.displayer.ColorMap;
import de.pellerio.acop.video.displayer.ImageDisplayer;
import de.pellerio.acop.video.displayer.ImageZoom;
import de.pellerio.acop.video.displayer.NumericDataDisplayer;
import de.pellerio.acop.video.displayer.OverlayState;
import de.pellerio.acop.video.displayer.TineHandler;
import de.pellerio.acop.video.displayer.TineImageReceiver;
import de.pellerio.tine.types.IMAGE;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Image displayer. It uses {@link TineHandler} for data transfer.
 */
public class AcopVideo extends JComponent implements ConnectionParametersReceiver, PopupManageable, TineImageReceiver {

	// serialVersionUID
	private static final long serialVersionUID = +1L;

	/**
	 * Fired by setLiveMode whenever start or stop changes the live state.
	 */
	public static final String PROPERTY_LIVE_MODE = "liveMode";
	/**
	 * Fired last by setAImage, once all views show the new analysed image.
	 */
	public static final String PROPERTY_AIMAGE = "aImage";

	// member data
	private ImageDisplayer _imageDisplayer;
	private SideProfileDisplayer horizontalDisplayer;
	private SideProfileDisplayer verticalDisplayer;
	private NumericDataDisplayer numericDataDisplayer;
	private MouseAdapter roiAdapter;
	private GridBagLayout layout;

	// member data
	private JPanel displayerPanel;
	/**
	 * Decides whether incoming images go through the analysis bean and whether the side profiles
	 * are shown. Bean events are ignored while this is false.
	 */
	private boolean enableImageAnalysis = false;
	private boolean displayNumericalValues = false;
	/**
	 * GridBag weight of the side-profile cells against the image cell's 1.0. Spare space is split
	 * 1 : 0.2 by default, so the image gets about 83 percent of it.
	 */
	private double decorationsWeight = 0.2;

	// helpers
	private AnalyzedImageBean analyzedImageBean;
	/**
	 * Created in initialize with this component as its receiver, so link data arrives in
	 * updateValue and resetForReceiving.
	 */
	private TineHandler _tineHandler;
	private ConnectionParameters parameters;
	private AbstractCustomizerPanel customizer;

	private PopupManager popupManager;

	private AcopVideoInfoDialog infoDialog;

	// properties
	private boolean isLiveMode;

	private JFileChooser chooser;

	/**
	 * Both actions are created in getPopupManager. setEnabled reads them, so they must exist
	 * before setEnabled, start or stop is called.
	 */
	Action actionStart;
	Action actionStop;
	private AImage aImage;

	/**
	 * Default constructor.
	 */
	public AcopVideo() {
		super();
		initialize();
	}

	/**
	 * Helper method handling the component's initialization.
	 */
	private void initialize() {
		_imageDisplayer = new ImageDisplayer();
		// getPopupManager also creates actionStart and actionStop, which setEnabled dereferences,
		// so this call has to come early in initialization.
		_imageDisplayer.addMouseListener(getPopupManager().getMouseHook());
		// One adapter instance serves as both mouse and motion listener, so press, drag and
		// release share the same p1/p2 state.
		_imageDisplayer.addMouseListener(getRoiAdapter());
		_imageDisplayer.addMouseMotionListener(getRoiAdapter());
		// Side-profile canvas sizes depend on the displayer's size, so they are recomputed on
		// every resize.
		_imageDisplayer.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				AcopVideo.this.adjustSideProfileAspectRatio(true);
			}
		});
		_imageDisplayer.addPropertyChangeListener("keepAspectRatio", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				AcopVideo.this.adjustSideProfileAspectRatio(true);
			}
		});
		// The handler is created only after _imageDisplayer exists, because its callbacks forward
		// images to the displayer.
		_tineHandler = new TineHandler(this);
		setLayout(new BorderLayout());
		add(getDisplayerPanel(), BorderLayout.CENTER);
		add(getNumericalDataDisplayer(), BorderLayout.SOUTH);

		// Accepts four flavors. drop tries them from the richest (full video settings) down to a
		// plain string address.
		setDropTarget(new DropTarget(this, new DropTargetAdapter() {
			private boolean isAcceptable(DropTargetDragEvent dtde) {
				DataFlavor[] f = dtde.getCurrentDataFlavors();
				boolean accept = false;
				for (int i = 0; i < f.length; i++) {
					if (f[i].equals(AcopVideoParametersFlavor.FLAVOR) || f[i].equals(AcopDisplayerParametersFlavor.FLAVOR) || f[i].equals(ConnectionParametersFlavor.FLAVOR) || f[i].equals(DataFlavor.stringFlavor)) {
						accept = true;
						break;
					}
				}

				// Non-short-circuit & on booleans: a drag is accepted only if some flavor matched
				// and the requested action includes copy or move.
				return accept & (dtde.getDropAction() & DnDConstants.ACTION_COPY_OR_MOVE) != 0;
			}

			public void dragEnter(DropTargetDragEvent dtde) {
				if (!isAcceptable(dtde)) {
					dtde.rejectDrag();
					return;
				}
			}

			public void dragOver(DropTargetDragEvent dtde) {
				if (!isAcceptable(dtde)) {
					dtde.rejectDrag();
					return;
				}
			}

			public void dropActionChanged(DropTargetDragEvent dtde) {
				if (!isAcceptable(dtde)) {
					dtde.rejectDrag();
					return;
				}
			}

			public void drop(DropTargetDropEvent dtde) {
				// The drop is accepted before the data is read. Unknown flavors and unparseable
				// strings then report failure through dropComplete(false).
				dtde.acceptDrop(DnDConstants.ACTION_COPY);

				Transferable transferable = dtde.getTransferable();
				try {
					// Checked first, so a drag from another AcopVideo also restores zoom, overlay,
					// AOI zoom, equalisation, aspect ratio and color map, not only the connection.
					if (transferable.isDataFlavorSupported(AcopVideoParametersFlavor.FLAVOR)) {
						AcopVideoParameters p = (AcopVideoParameters) transferable.getTransferData(AcopVideoParametersFlavor.FLAVOR);
						// setConnectionParameters stops any running link when the parameters
						// differ, so the dropped source has to be started again.
						AcopVideo.this.setConnectionParameters(p.getConnectionParameters());

						// send other parameters also
						AcopVideo.this._imageDisplayer.setImageZoom(p.getImageZoom());
						AcopVideo.this._imageDisplayer.setOverlayState(p.getOverlayState());
						AcopVideo.this._imageDisplayer.setAOIZoom(p.isAOIZoom());
						AcopVideo.this._imageDisplayer.setHistogramEqualisation(p.isHistogramEqualisation());
						AcopVideo.this._imageDisplayer.setKeepAspectRatio(p.isKeepAspectRatio());
						AcopVideo.this._imageDisplayer.setColorMap(p.getColorMap());

					} else if (transferable.isDataFlavorSupported(AcopDisplayerParametersFlavor.FLAVOR)) {
						AcopDisplayerParameters p = (AcopDisplayerParameters) transferable.getTransferData(AcopDisplayerParametersFlavor.FLAVOR);
						AcopVideo.this.setConnectionParameters(p.getConnectionParameters());
					} else if (transferable.isDataFlavorSupported(ConnectionParametersFlavor.FLAVOR)) {
						ConnectionParameters p = (ConnectionParameters) transferable.getTransferData(ConnectionParametersFlavor.FLAVOR);
						AcopVideo.this.setConnectionParameters(p);
					} else if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
						// A dropped string is read as a remote address. Any RuntimeException from
						// the ConnectionParameters constructor rejects the drop.
						String p = (String) transferable.getTransferData(DataFlavor.stringFlavor);

						try
						{
							ConnectionParameters cp = new ConnectionParameters(p);
							AcopVideo.this.setConnectionParameters(cp);
						}
						catch (RuntimeException e) {
							dtde.dropComplete(false);
							return;
						}
					} else {
						dtde.dropComplete(false);
						return;
					}

					dtde.dropComplete(true);
				} catch (Exception e) {

					e.printStackTrace();
				}
			}
		}));

		DragSource dragSource = DragSource.getDefaultDragSource();
		// For mouse triggers, a drag starts only with Ctrl held, so plain left-button drags stay
		// free for ROI selection.
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, new DragGestureListener() {
			public void dragGestureRecognized(DragGestureEvent dge) {
				if (dge.getTriggerEvent() instanceof MouseEvent && !((MouseEvent) dge.getTriggerEvent()).isControlDown()) {
					return;
				}

				// Bundles the connection and the same display settings that the drop handler
				// restores, so views can be copied by dragging between them.
				AcopVideoParameters p = new AcopVideoParameters(AcopVideo.this.getConnectionParameters(),
						AcopVideo.this._imageDisplayer.isAOIZoom(),
						AcopVideo.this._imageDisplayer.getImageZoom(),
						AcopVideo.this._imageDisplayer.getOverlayState(),
						AcopVideo.this._imageDisplayer.isKeepAspectRatio(),
						AcopVideo.this._imageDisplayer.isHistogramEqualisation(),
						AcopVideo.this._imageDisplayer.getColorMap());
				Transferable transferable = new AcopVideoTransferable(p);
				dge.startDrag(new Cursor(Cursor.MOVE_CURSOR), transferable, new DragSourceAdapter() {
				});
			}
		});

	}

	/**
	 * Side image profile for horizontal axis (X).
	 * 
	 * @return side profile for horizontal axis
	 */
	private SideProfileDisplayer getHorizontalDisplayer() {
		// Visibility at creation follows enableImageAnalysis. Later changes are applied by
		// setEnableImageAnalysis.
		if (horizontalDisplayer == null) {
			horizontalDisplayer = new SideProfileDisplayer(true);
			horizontalDisplayer.setVisible(enableImageAnalysis);
		}
		return horizontalDisplayer;
	}

	/**
	 * Side image profile for vertical axis (Y).
	 * 
	 * @return side profile for vertical axis
	 */
	private SideProfileDisplayer getVerticalDisplayer() {
		if (verticalDisplayer == null) {
			verticalDisplayer = new SideProfileDisplayer(false);
			verticalDisplayer.setVisible(enableImageAnalysis);
		}
		return verticalDisplayer;
	}

	/**
	 * 
	 * @return number data displayer
	 */
	private NumericDataDisplayer getNumericalDataDisplayer() {
		if (numericDataDisplayer == null) {
			numericDataDisplayer = new NumericDataDisplayer();
			numericDataDisplayer.setVisible(displayNumericalValues);
		}
		return numericDataDisplayer;
	}

	/**
	 * Lazily creates and returns the <code>AnalyzedImageBean</code>, internally used for handling image analysis.
	 * 
	 * @return analyzed image bean
	 */
	protected AnalyzedImageBean getAnalyzedImageBean() {
		if (analyzedImageBean == null) {
			// The bean's results reach this component only through this listener, which turns them
			// into setAImage calls or displayer resets.
			analyzedImageBean = new AnalyzedImageBean(new AverageColorDecoder());
			analyzedImageBean.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {

					// Results arriving after analysis was switched off are dropped, so they cannot
					// overwrite the plain image display.
					if (!enableImageAnalysis)
						return;

					String propertyName = evt.getPropertyName();
					// == compares references, so this matches only when the bean fires with the
					// identical interned string, such as a literal.
					if (propertyName == "aImage") {
						AImage aImage = (AImage) evt.getNewValue();
						setAImage(aImage);
					} else if (propertyName == "reset") {
						getImageDisplayer().resetForReceiving();
					}
				}
			});
		}
		return analyzedImageBean;
	}

	/**
	 * Adapter for handling ROI creation by mouse.
	 * 
	 * @return ROI mouse adapter
	 */
	private MouseAdapter getRoiAdapter() {
		if (roiAdapter == null) {
			roiAdapter = new MouseAdapter() {
				// Gesture state lives across events: set on left press, updated on drag, cleared
				// on left release.
				private boolean dragStarted = false;
				private Point2D p1 = null;
				private Point2D p2 = null;

				public void mouseClicked(final MouseEvent e) {
					// reset ROI to the full image on double click
					if (e.getClickCount() == 2) {
						// A double click selects the whole image in image pixels, using the bean's
						// current dimensions.
						int w = getAnalyzedImageBean().getImageWidth();
						int h = getAnalyzedImageBean().getImageHeight();
						getAnalyzedImageBean().setRoi(0, 0, w, h);
					}
				}

				public void mouseDragged(final MouseEvent e) {
					if (dragStarted) {
						// While dragging, the side profiles show the selection in displayer
						// pixels. Conversion to image pixels happens only on release.
						p2 = transformPoint(e.getPoint(), e.getComponent().getSize());
						getHorizontalDisplayer().setRoi(p1.getX(), p2.getX());
						getVerticalDisplayer().setRoi(p1.getY(), p2.getY());

					}
				}

				public void mousePressed(final MouseEvent e) {
					// Only the left button starts a selection. Other buttons leave the state
					// untouched.
					if (e.getButton() == MouseEvent.BUTTON1) {
						dragStarted = true;
						p1 = transformPoint(e.getPoint(), e.getComponent().getSize());
					}
				}

				public void mouseReleased(final MouseEvent e) {
					if (e.getButton() == MouseEvent.BUTTON1 && dragStarted) {
						// p2 stays null when there was a press without a drag, so a simple click
						// leaves the ROI unchanged.
						if (p1 != null && p2 != null) {
							// clear selection
							getHorizontalDisplayer().clearRoi();
							getVerticalDisplayer().clearRoi();

							// Image size comes from the analysis bean and view size from the
							// displayer. Their ratio maps displayer pixels to image pixels.
							int horizontal = getAnalyzedImageBean().getImageWidth();
							int vertical = getAnalyzedImageBean().getImageHeight();
							double width = getImageDisplayer().getWidth();
							double height = getImageDisplayer().getHeight();

							// apply ROI selection (translate displayer pixels
							// to image pixels)
							double startX;
							double lengthX;
							// Normalises the corners so start is the smaller coordinate and length
							// is non-negative, whatever direction the drag went.
							if (p1.getX() < p2.getX()) {
								startX = p1.getX();
								lengthX = p2.getX() - startX;
							} else {
								startX = p2.getX();
								lengthX = p1.getX() - startX;
							}

							double startY;
							double lengthY;
							if (p1.getY() < p2.getY()) {
								startY = p1.getY();
								lengthY = p2.getY() - startY;
							} else {
								startY = p2.getY();
								lengthY = p1.getY() - startY;
							}

							// Scales by image size over view size. Example: image 640 wide,
							// displayer 320 wide, startX 100 and lengthX 50 give roiX 200 and roiW
							// 100.
							int roiX = (int) Math.round((startX / width) * horizontal);
							int roiY = (int) Math.round((startY / height) * vertical);
							int roiW = (int) Math.round((lengthX / width) * horizontal);
							int roiH = (int) Math.round((lengthY / height) * vertical);

							getAnalyzedImageBean().setRoi(roiX, roiY, roiW, roiH);
						}

						// The state is cleared even when no ROI was applied, so the next press
						// starts a fresh gesture.
						dragStarted = false;
						p1 = null;
						p2 = null;
					}
				}

				// Clamps the point into [0, size] on both axes, changing and returning the event's
				// own Point. Example: with width 320, x -5 becomes 0 and x 350 becomes 320.
				private Point2D transformPoint(final Point p, final Dimension dim) {
					// apply coordinates correction
					double x = (p.x < 0 ? 0 : p.x);
					double y = (p.y < 0 ? 0 : p.y);

					// bound coordinates
					x = (x > dim.width ? dim.width : x);
					y = (y > dim.height ? dim.height : y);

					p.setLocation(x, y);

					return p;
				}
			};
		}
		return roiAdapter;
	}

	/**
	 * Lazy creation and retrieval of the panel's layout.
	 * 
	 * @return layout of the image and side views panel.
	 */
	private GridBagLayout getDisplayerPanelLayout() {
		if (layout == null) {
			layout = new GridBagLayout();
		}
		return layout;
	}

	/**
	 * Lazy creation and retrieval of the displayer panel with image, side profiles and ROI.
	 * 
	 * @return panel with side profiles
	 */
	private JPanel getDisplayerPanel() {
		if (displayerPanel == null) {
			displayerPanel = new JPanel(getDisplayerPanelLayout());
			// The image scroller sits in cell (0,0) with weight 1.0 on both axes and 1-pixel
			// insets.
			GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0);

			JScrollPane scroller = new JScrollPane(_imageDisplayer);
			scroller.setAutoscrolls(true);
			displayerPanel.add(scroller, gbc);

			// The horizontal profile goes below the image at (0,1). Its vertical weight is
			// decorationsWeight.
			gbc.gridy++;
			gbc.weighty = decorationsWeight;
			gbc.insets = new Insets(0, 0, 0, 0);
			getHorizontalDisplayer().setBorder(new LineBorder(Color.BLACK, 1));
			displayerPanel.add(getHorizontalDisplayer(), gbc);

			// The vertical profile goes right of the image at (1,0), with horizontal weight
			// decorationsWeight. It keeps the zero insets and weighty from the previous step. Cell
			// (1,1) stays empty.
			gbc.gridy--;
			gbc.gridx++;
			gbc.weightx = decorationsWeight;
			getVerticalDisplayer().setBorder(new LineBorder(Color.BLACK, 1));
			displayerPanel.add(getVerticalDisplayer(), gbc);
		}
		return displayerPanel;
	}

	/**
	 * Adjusts aspect ratio of the side profiles.
	 * 
	 * @param repaintAtOnce
	 *            defined if the repainting is done immediately or added to the queue
	 * @see java.awt.Component#repaint()
	 */
	private void adjustSideProfileAspectRatio(final boolean repaintAtOnce) {
		if (_imageDisplayer.isKeepAspectRatio()) {

			// With no analysed image there are no dimensions to align to, so the profiles keep
			// their current sizes.
			if(getAImage() == null)
				return;
			
			// calculate ratio
			double rw = (double) (getAImage().getImageW()) / (double) (_imageDisplayer.getWidth());
			double rh = (double) (getAImage().getImageH()) / (double) (_imageDisplayer.getHeight());

			// update side profiles' canvas size
			if (rw > rh) {

				// In that example rw > rh, so size = 640 / 2.0 = 320, which goes to the vertical
				// profile's canvas while the horizontal one only repaints.
				double size = getAImage().getImageW() / rw;
				getHorizontalDisplayer().setKeepAspectRatio(false);
				getVerticalDisplayer().setKeepAspectRatio(true);

				getHorizontalDisplayer().repaint();
				getVerticalDisplayer().setCanvasSize(size, repaintAtOnce);
			} else {
				double size = getAImage().getImageH() / rh;

				getHorizontalDisplayer().setKeepAspectRatio(true);
				getVerticalDisplayer().setKeepAspectRatio(false);

				getHorizontalDisplayer().setCanvasSize(size, repaintAtOnce);
				getVerticalDisplayer().repaint();
			}
		} else {
			// Without aspect-ratio keeping, each profile's canvas simply takes the displayer's
			// width or height.
			getHorizontalDisplayer().setKeepAspectRatio(false);
			getVerticalDisplayer().setKeepAspectRatio(false);

			getHorizontalDisplayer().setCanvasSize(_imageDisplayer.getWidth(), repaintAtOnce);
			getVerticalDisplayer().setCanvasSize(_imageDisplayer.getHeight(), repaintAtOnce);
		}
	}

	public void setColorMap(final ColorMap colorMap) {
		_imageDisplayer.setColorMap(colorMap);
	}

	public ColorMap getColorMap() {
		return _imageDisplayer.getColorMap();
	}

	public void setImageZoom(final ImageZoom imageZoom) {
		_imageDisplayer.setImageZoom(imageZoom);
	}

	public ImageZoom getImageZoom() {
		return _imageDisplayer.getImageZoom();
	}

	public void setOverlayState(final OverlayState overlayState) {
		_imageDisplayer.setOverlayState(overlayState);
	}

	public OverlayState getOverlayState() {
		return _imageDisplayer.getOverlayState();
	}

	public void setHistogramEqualisation(final boolean newValue) {
		_imageDisplayer.setHistogramEqualisation(newValue);
	}

	public boolean isHistogramEqualisation() {
		return _imageDisplayer.isHistogramEqualisation();
	}

	public void setAOIZoom(final boolean newValue) {
		_imageDisplayer.setAOIZoom(newValue);
	}

	public boolean isAOIZoom() {
		return _imageDisplayer.isAOIZoom();
	}

	public void setKeepAspectRatio(final boolean newValue) {
		_imageDisplayer.setKeepAspectRatio(newValue);
	}

	public boolean isKeepAspectRatio() {
		return _imageDisplayer.isKeepAspectRatio();
	}

	public boolean isLiveMode() {
		return isLiveMode;
	}

	/**
	 * Sets the live mode.
	 * 
	 * @param newValue
	 *            new live mode state
	 */
	private void setLiveMode(final boolean newValue) {
		// Called only by start and stop. Listeners of PROPERTY_LIVE_MODE see each transition.
		boolean oldValue = isLiveMode;
		isLiveMode = newValue;

		firePropertyChange(PROPERTY_LIVE_MODE, oldValue, newValue);
	}

	public AImage getAImage() {
		return aImage;
	}

	public void setAImage(final AImage image) {
		// Re-setting the same instance is ignored, so views are not refreshed and no event is
		// fired twice.
		if (aImage == image)
			return;

		AImage old = this.aImage;
		this.aImage = image;

		// null clears the displayer, both profiles and the numeric panel, then returns without
		// firing PROPERTY_AIMAGE.
		if (aImage == null) {
			getImageDisplayer().resetForReceiving();
			getHorizontalDisplayer().clearData();
			getVerticalDisplayer().clearData();

			getNumericalDataDisplayer().clearData();
			return;
		}

		// With analysis on, updateValue sends images to the bean rather than the displayer, so the
		// displayer gets its image here.
		getImageDisplayer().updateValue(aImage.getImage());

		// Runs before the profile data is set so the canvas sizes already fit the new image. false
		// queues the repaint instead of painting at once.
		adjustSideProfileAspectRatio(false);

		getHorizontalDisplayer().setData(aImage.getSideViewX(),
				aImage.getSideViewAmplitudeX(),
				aImage.getMeanX(),
				aImage.getStdX(),
				aImage.getSideViewConstX(),
				aImage.getRoiX(),
				aImage.getRoiW());
		getVerticalDisplayer().setData(aImage.getSideViewY(),
				aImage.getSideViewAmplitudeY(),
				aImage.getMeanY(),
				aImage.getStdY(),
				aImage.getSideViewConstY(),
				aImage.getRoiY(),
				aImage.getRoiH());

		getNumericalDataDisplayer().setData(aImage.getImageW(),
				aImage.getImageH(),
				aImage.getRoiX(),
				aImage.getRoiY(),
				aImage.getRoiW(),
				aImage.getRoiH(),
				aImage.getThreshold(),
				aImage.getMeanX(),
				aImage.getStdX(),
				aImage.getSideViewAmplitudeX(),
				aImage.getSideViewConstX(),
				aImage.getMeanY(),
				aImage.getStdY(),
				aImage.getSideViewAmplitudeY(),
				aImage.getSideViewConstY(),
				aImage.getStdA(),
				aImage.getStdB(),
				aImage.getAngle2D(),
				aImage.getAmplitude2D(),
				aImage.getConst2D());
		firePropertyChange(PROPERTY_AIMAGE, old, aImage);
	}

	/**
	 * Returns relative weight of the image and side views.
	 * 
	 * @return decorations weight
	 */
	public double getDecorationsWeight() {
		return decorationsWeight;
	}

	/**
	 * Sets relative weight of the image and side views.
	 * 
	 * @param decorationsWeight
	 *            decorations weight
	 */
	public void setDecorationsWeight(double decorationsWeight) {
		// Exact double comparison. Only a changed value touches the layout.
		if (this.decorationsWeight == decorationsWeight)
			return;

		this.decorationsWeight = decorationsWeight;

		// GridBagLayout.getConstraints returns a copy, so each edited copy must be stored back
		// with setConstraints to take effect.
		GridBagConstraints gbc = getDisplayerPanelLayout().getConstraints(getHorizontalDisplayer());
		gbc.weighty = decorationsWeight;
		getDisplayerPanelLayout().setConstraints(getHorizontalDisplayer(), gbc);

		gbc = getDisplayerPanelLayout().getConstraints(getVerticalDisplayer());
		gbc.weightx = decorationsWeight;
		getDisplayerPanelLayout().setConstraints(getVerticalDisplayer(), gbc);

		// Lays out the panel immediately so the new weights show without waiting for another
		// layout pass.
		getDisplayerPanelLayout().layoutContainer(getDisplayerPanel());
	}

	/**
	 * Tells if the image analysis and its side views are enabled.
	 * 
	 * @return side views visible status
	 */
	public boolean isEnableImageAnalysis() {
		return enableImageAnalysis;
	}

	/**
	 * Enables the image analysis and defines if the side views are visible.
	 * 
	 * @param displayDecorations
	 *            side views visible status
	 */
	public void setEnableImageAnalysis(boolean displayDecorations) {
		// Only flips the flag and visibility. Images already shown are not reprocessed.
		this.enableImageAnalysis = displayDecorations;

		getHorizontalDisplayer().setVisible(displayDecorations);
		getVerticalDisplayer().setVisible(displayDecorations);

		// Enabling resets the ROI to the whole image, using the bean's current dimensions. This
		// may create the bean.
		if(enableImageAnalysis)
			getAnalyzedImageBean().setRoi(0, 0, getAnalyzedImageBean().getImageWidth(), getAnalyzedImageBean().getImageHeight());
	}

	/**
	 * Returns flag defining whether image data analysis results are displayed numerically or not.
	 * 
	 * @return true if image data analysis results are displayed numerically, false otherwise
	 */
	public boolean isDisplayNumericalValues() {
		return displayNumericalValues;
	}

	/**
	 * Sets flag defining whether image data analysis results are displayed numerically or not.
	 * 
	 * @param displayNumericalValues
	 *            flag defining whether image data analysis results are displayed numerically or not
	 */
	public void setDisplayNumericalValues(boolean displayNumericalValues) {
		this.displayNumericalValues = displayNumericalValues;

		getNumericalDataDisplayer().setVisible(displayNumericalValues);
	}

	/**
	 * Returns customizer panel for this renderer.
	 * 
	 * @return customizer panel for this renderer.
	 */
	public AbstractCustomizerPanel getCustomizer() {
		// Looked up once and cached for later dialogs.
		if (this.customizer == null)
			this.customizer = AbstractCustomizerPanel.findCustomizer(this);

		return this.customizer;
	}

	/**
	 * Implementation of <code>PopupManageable</code> interface.
	 * 
	 * @see com.cosylab.gui.components.util.PopupManageable#getPopupManager()
	 */
	@Override
	public PopupManager getPopupManager() {
		if (this.popupManager == null) {
			this.popupManager = new PopupManager(this, true);
			this.popupManager.addAction(new AbstractAction("Preferences...") {
				/**
				 * Serial version UID.
				 */
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					AcopVideo.this.getCustomizer().showDialog();
				}
			});
			this.popupManager.addAction(new AbstractAction("Capture screen...") {
				/**
				 * Serial version UID.
				 */
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					saveAsPNG();
				}
			});
			this.popupManager.addAction(new AbstractAction("Info...") {
				/**
				 * Serial version UID.
				 */
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					getInfoDialog().setVisible(true);
					getInfoDialog().toFront();
				}
			});
			this.actionStart = new AbstractAction("Start") {
				/**
				 * Serial version UID.
				 */
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					start();
				}
			};
			// Both start disabled. setEnabled later sets them from the live mode.
			actionStart.setEnabled(false);
			this.popupManager.addAction(actionStart);
			this.actionStop = new AbstractAction("Stop") {
				/**
				 * Serial version UID.
				 */
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					stop();
				}
			};
			actionStop.setEnabled(false);
			this.popupManager.addAction(actionStop);

			// This is a static Swing setting, so it makes popups heavyweight for every component
			// in the application, not just this one.
			JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		}

		return this.popupManager;
	}

	public void saveAsPNG() {
		// The chooser is created once and kept, so later saves reopen with its last state.
		if (chooser == null) {
			// create chooser
			chooser = new JFileChooser(new File("."));

			// add filter for .png files
			String[] fileType = { "png" };
			FileNameExtensionFilter PNGfilter = new FileNameExtensionFilter("PNG files", fileType);
			chooser.addChoosableFileFilter(PNGfilter);
		}

		int returnVal = chooser.showSaveDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			String fileNamePath = chooser.getSelectedFile().getAbsolutePath();
			// Any other extension is replaced and a missing one is added. Example: "image.jpg"
			// becomes "image.png" and "scan" becomes "scan.png", also in a folder "a.b".
			if (!fileNamePath.toLowerCase().endsWith(".png")) {
				int index = fileNamePath.lastIndexOf('.');
				if (index > fileNamePath.lastIndexOf(File.separatorChar))
					fileNamePath = fileNamePath.substring(0, index) + ".png";
				else
					fileNamePath += ".png";
			}

			// On cancel nothing is saved. A false result from the displayer shows an error dialog.
			if (!_imageDisplayer.saveAsPNGImage(fileNamePath)) {
				JOptionPane.showMessageDialog(this, "Error saving image.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
	}

	/**
	 * Lazy creation of the info dialog.
	 * 
	 * @return info dialog
	 */
	private AcopVideoInfoDialog getInfoDialog() {
		if (this.infoDialog == null) {
			this.infoDialog = new AcopVideoInfoDialog(this);
		}

		return this.infoDialog;
	}

	/**
	 * Implementation of <code>ConnectionParametersReceiver</code>.
	 * 
	 * @see de.pellerio.acop.displayers.tools.ConnectionParametersReceiver#getConnectionParameters()
	 */
	public ConnectionParameters getConnectionParameters() {
		return parameters;
	}

	/**
	 * Implementation of <code>ConnectionParametersReceiver</code>.
	 * 
	 * @see de.pellerio.acop.displayers.tools.ConnectionParametersReceiver#setConnectionParameters(de.pellerio.acop.transport.ConnectionParameters)
	 */
	public void setConnectionParameters(final ConnectionParameters cp) throws CommonException, PropertyVetoException {
		// Setting null when already null, or parameters equal to the current ones, is ignored and
		// fires no event.
		if (parameters == null) {
			if (cp == null) {
				return;
			}
		} else {
			if (parameters.equals(cp)) {
				return;
			}
		}

		ConnectionParameters oldValue = parameters;
		parameters = cp;
		// Any running link is closed, so new parameters take effect only after a later start.
		stop();
		firePropertyChange("connectionParameters", oldValue, parameters);
	}

	private String getRemoteName(final ConnectionParameters p) {
		if (p == null) {
			return null;
		}

		// Builds "/context/group/" and appends the device name when it is set. Example: context
		// CTX, group GRP and device D give "/CTX/GRP/D", while an empty device gives "/CTX/GRP/".
		String remoteName = "/" + p.getDeviceContext() + "/" + p.getDeviceGroup() + "/";
		if (p.getDeviceName() != null && p.getDeviceName().length() != 0) {
			remoteName += p.getDeviceName();
		}

		return remoteName;
	}

	public void start() {
		if (this.parameters == null) {
			return;
		}

		final String remoteName = getRemoteName(parameters);
		if (remoteName == null || remoteName.trim().length() == 0) {
			return;
		}

		// Disables the component while the link opens. The customizer dialog is closed so settings
		// cannot change meanwhile.
		this.setEnabled(false);
		getCustomizer().closeDialog();

		// openLink runs on a new thread so the caller does not wait. finally re-enables the
		// component, which also updates Start/Stop from the resulting live mode.
		new Thread(new Runnable() {
			public void run() {
				try {
					_tineHandler.openLink(remoteName, parameters.getAccessMode(), parameters.getAccessRate());
					_imageDisplayer.setLiveTransfer(true);
					setLiveMode(true);
				} catch (Exception e) {
					JOptionPane.showMessageDialog(AcopVideo.this, "Error connecting to the address '" + remoteName + "'.\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				} finally {
					AcopVideo.this.setEnabled(true);
				}
			}
		}).start();
	}

	/**
	 * The actions follow live mode, not the enabled argument. Example: when live, Start is
	 * disabled and Stop enabled, even after setEnabled(false).
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		actionStart.setEnabled(!isLiveMode);
		actionStop.setEnabled(isLiveMode);
	}

	/**
	 * Safe to call when not live; it is used by setConnectionParameters on every change.
	 */
	public void stop() {
		_tineHandler.closeLink();
		_imageDisplayer.setLiveTransfer(false);
		setLiveMode(false);

		// Leaves the component disabled, while setEnabled still turns Start on because live mode
		// is now false.
		this.setEnabled(false);
	}

	/**
	 * Shows the component in a 500x500 window. An optional first argument connects in POLL mode
	 * and starts at once. A second argument sets the access rate.
	 */
	public static void main(String[] args) throws Exception {
		AcopVideo v = new AcopVideo();
		RunnerHelper.runComponent(v, 500, 500);
		// optional: the remote name "TINE/context/server/device" and the access rate in ms
		if (args.length > 0) {
			v.setConnectionParameters(new ConnectionParameters(args[0], de.pellerio.acop.transport.AccessMode.POLL, args.length > 1 ? Integer.parseInt(args[1]) : ConnectionParameters.DEFAULT_ACCESS_RATE));
			v.start();
		}
	}

	public ImageDisplayer getImageDisplayer() {
		return _imageDisplayer;
	}

	/**
	 * Callback from TineHandler. With analysis on, the image reaches the displayer later through
	 * the bean's "aImage" event and setAImage.
	 */
	@Override
	public void updateValue(IMAGE newImage) {
		if (enableImageAnalysis)
			getAnalyzedImageBean().updateValue(newImage);
		else
			_imageDisplayer.updateValue(newImage);
	}

	/**
	 * Uses the same routing as updateValue. The bean's "reset" event then resets the displayer
	 * through the listener in getAnalyzedImageBean.
	 */
	@Override
	public void resetForReceiving() {
		if (enableImageAnalysis)
			getAnalyzedImageBean().resetForReceiving();
		else
			_imageDisplayer.resetForReceiving();
	}
}
