/*
 * Swing panel that edits an AcopVideo's image-analysis settings: the analysis and numerical-value
 * toggles, a threshold, and a region of interest. setObject binds the panel to one bean, loads its
 * current AImage values and listens for later "aImage" changes to refresh them. The int and double
 * fields cache the last known values. Each number-field listener compares against this cache, so
 * values written by updateData do not travel back to the bean, while user edits do. Threshold
 * edits go straight to the analyzed image bean; ROI edits go through setData. setObject must run
 * before any user interaction, since every listener dereferences acopVideo.
 */
package de.pellerio.acop.video;

import com.cosylab.gui.components.NumberField;

import de.pellerio.acop.video.analysis.AImage;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.Customizer;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * AcopVideo analysis parameters customizer component. This customizer can be used to enable image analysis, edit the
 * analysis threshold and region of interest, and toggle the display of numerical values.
 */
public class AnalysisCustomizer extends JPanel implements Customizer {

	private static final long serialVersionUID = 1L;

	/**
	 * Used as preferred, minimum and maximum size for every number field, so GridBagLayout keeps
	 * them at one fixed size.
	 */
	private static final Dimension FIELD_DIMENSION = new Dimension(80, 21);

	/**
	 * Connected AcopVideo.
	 */
	private AcopVideo acopVideo;

	// Attached components
	private JCheckBox remoteAnalysisBox;
	/**
	 * All components are created lazily by their getters; reach them only through the getters so
	 * the listeners are attached.
	 */
	private NumberField thresholdField;
	private NumberField roiXField;
	private NumberField roiYField;
	private NumberField roiWField;
	private NumberField roiHField;
	private JButton allButton;
	private JCheckBox displayDecorationsBox;
	private JCheckBox displayNumericalValuesBox;

	// Data fields
	private int roiX;
	private int roiY;
	private int roiW;
	private int roiH;
	/**
	 * The image size is the upper bound for the ROI fields and the rectangle used by the
	 * select-entire-image button.
	 */
	private int imageW;
	private int imageH;
	private double threshold;

	/**
	 * Listener registered on the connected AcopVideo for "aImage" changes.
	 */
	private PropertyChangeListener aImageListener;

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.beans.Customizer#setObject(java.lang.Object)
	 */
	public void setObject(Object bean) {
		if (!(bean instanceof AcopVideo)) {
			throw new IllegalArgumentException("Only AcopVideo can use this Customizer.");
		}

		// Detaches the previous bean's listener so that rebinding does not leave an old bean
		// driving this panel.
		if (acopVideo != null && aImageListener != null) {
			acopVideo.removePropertyChangeListener(aImageListener);
		}
		acopVideo = (AcopVideo) bean;
		getDisplayDecorationsBox().setSelected(acopVideo.isEnableImageAnalysis());
		getDisplayNumericalValuesBox().setSelected(acopVideo.isDisplayNumericalValues());

		AImage ai = acopVideo.getAImage();
		// A null AImage clears every field to zero through resetData.
		if (ai != null) {
			updateData(ai.getImageW(), ai.getImageH(), ai.getRoiX(), ai.getRoiY(), ai.getRoiW(), ai.getRoiH(), ai
					.getThreshold());
		} else {
			resetData();
		}

		// Keeps the fields in step with the bean whenever its "aImage" property changes. The
		// listener of a previous setObject call is removed above.
		aImageListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName() == "aImage") {
					AImage ai = (AImage) evt.getNewValue();
					if (ai != null) {
						updateData(ai.getImageW(), ai.getImageH(), ai.getRoiX(), ai.getRoiY(), ai.getRoiW(), ai
								.getRoiH(), ai.getThreshold());
					} else {
						resetData();
					}
				}
			}
		};
		// Registered only after the initial load, so that load does not go through the listener.
		acopVideo.addPropertyChangeListener(aImageListener);
	}

	/**
	 * Default constructor
	 */
	public AnalysisCustomizer() {
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {

		// Outer rows, top to bottom: analysis toggle, remote toggle, parameters panel,
		// numerical-values toggle.
		setLayout(new GridBagLayout());
		add(getDisplayDecorationsBox(), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(11, 11, 4, 11), 0, 0));
		add(getRemoteAnalysisBox(), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(4, 11, 4, 11), 0, 0));

		JPanel parametersPanel = new JPanel(new GridBagLayout());
		// Rows in this panel: threshold, ROI heading, X, Y, width, height, then the
		// select-entire-image button.
		parametersPanel.setBorder(new TitledBorder("Local Analysis Parameters"));
		parametersPanel.add(new JLabel("Threshold [%]:"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		parametersPanel.add(getThresholdField(), new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));

		parametersPanel.add(new JLabel("Region of Interest Parameters [pixels]:"), new GridBagConstraints(0, 1, 2, 1,
				0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		parametersPanel.add(new JLabel("Start X:"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		parametersPanel.add(getRoiXField(), new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		parametersPanel.add(new JLabel("Start Y:"), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		parametersPanel.add(getRoiYField(), new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		parametersPanel.add(new JLabel("Width:"), new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		parametersPanel.add(getRoiWField(), new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		parametersPanel.add(new JLabel("Height:"), new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		parametersPanel.add(getRoiHField(), new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		parametersPanel.add(getAllButton(), new GridBagConstraints(0, 6, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(4, 4, 4, 4), 0, 0));
		add(parametersPanel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(4, 11, 4, 11), 0, 0));

		add(getDisplayNumericalValuesBox(), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(4, 11, 11, 11), 0, 0));
	}

	private JCheckBox getRemoteAnalysisBox() {
		if (remoteAnalysisBox == null) {
			remoteAnalysisBox = new JCheckBox("Remote Analysis");
			remoteAnalysisBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setRemoteAnalysis(remoteAnalysisBox.isSelected());
				}
			});
			// Created disabled. When it is selected, setRemoteAnalysis disables every local
			// parameter control.
			remoteAnalysisBox.setEnabled(false);
		}
		return remoteAnalysisBox;
	}

	private NumberField getThresholdField() {
		if (thresholdField == null) {
			thresholdField = new NumberField();
			// Double type to match the cast to Double in the value listener below.
			thresholdField.setNumberType(Double.class);
			thresholdField.setFormat("%3.2f");
			thresholdField.setPreferredSize(FIELD_DIMENSION);
			thresholdField.setMinimumSize(FIELD_DIMENSION);
			thresholdField.setMaximumSize(FIELD_DIMENSION);

			thresholdField.addPropertyChangeListener("value", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					double value = (Double) evt.getNewValue();
					// Values equal to the cached threshold are ignored, so values set by
					// updateData are not echoed to the bean. A user edit updates the cache too.
					if (threshold == value) {
						return;
					}
					threshold = value;
					// The threshold goes directly to the analyzed image bean, while ROI changes go
					// through setData.
					acopVideo.getAnalyzedImageBean().setThreshold(value);
				}
			});
		}
		return thresholdField;
	}

	private NumberField getRoiXField() {
		if (roiXField == null) {
			roiXField = new NumberField();
			roiXField.setNumberType(Integer.class);
			roiXField.setFormat("%d");
			roiXField.setPreferredSize(FIELD_DIMENSION);
			roiXField.setMinimumSize(FIELD_DIMENSION);
			roiXField.setMaximumSize(FIELD_DIMENSION);
			// Only the lower bound is fixed here; updateData and resetData set the upper bound.
			roiXField.setMinimum(0);

			roiXField.addPropertyChangeListener("value", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					int value = ((Number) evt.getNewValue()).intValue();
					// Same cache check as the threshold field: if the value equals the cached one,
					// it came from updateData and is not sent back.
					if (roiX == value) {
						return;
					}
					roiX = value;
					// Every single-coordinate edit resends the full cached rectangle.
					setData();
				}
			});
		}
		return roiXField;
	}

	private NumberField getRoiYField() {
		if (roiYField == null) {
			roiYField = new NumberField();
			roiYField.setNumberType(Integer.class);
			roiYField.setFormat("%d");
			roiYField.setPreferredSize(FIELD_DIMENSION);
			roiYField.setMinimumSize(FIELD_DIMENSION);
			roiYField.setMaximumSize(FIELD_DIMENSION);
			roiYField.setMinimum(0);

			roiYField.addPropertyChangeListener("value", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					int value = ((Number) evt.getNewValue()).intValue();
					if (roiY == value) {
						return;
					}
					roiY = value;
					setData();
				}
			});
		}
		return roiYField;
	}

	private NumberField getRoiWField() {
		if (roiWField == null) {
			roiWField = new NumberField();
			roiWField.setNumberType(Integer.class);
			roiWField.setFormat("%d");
			roiWField.setPreferredSize(FIELD_DIMENSION);
			roiWField.setMinimumSize(FIELD_DIMENSION);
			roiWField.setMaximumSize(FIELD_DIMENSION);
			roiWField.setMinimum(0);

			roiWField.addPropertyChangeListener("value", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					int value = ((Number) evt.getNewValue()).intValue();
					if (roiW == value) {
						return;
					}
					roiW = value;
					setData();
				}
			});
		}
		return roiWField;
	}

	private NumberField getRoiHField() {
		if (roiHField == null) {
			roiHField = new NumberField();
			roiHField.setNumberType(Integer.class);
			roiHField.setFormat("%d");
			roiHField.setPreferredSize(FIELD_DIMENSION);
			roiHField.setMinimumSize(FIELD_DIMENSION);
			roiHField.setMaximumSize(FIELD_DIMENSION);
			roiHField.setMinimum(0);

			roiHField.addPropertyChangeListener("value", new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					int value = ((Number) evt.getNewValue()).intValue();
					if (roiH == value) {
						return;
					}
					roiH = value;
					setData();
				}
			});
		}
		return roiHField;
	}

	private JButton getAllButton() {
		if (allButton == null) {
			allButton = new JButton("Select Entire Image");
			allButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Example: for a 640x480 image the ROI becomes (0, 0, 640, 480) and the
					// threshold is unchanged. Because updateData writes the cache first, the field
					// events match it and do not call setData, so the explicit call pushes the
					// rectangle once.
					updateData(imageW, imageH, 0, 0, imageW, imageH, threshold);
					setData();
				}
			});
		}
		return allButton;
	}

	private JCheckBox getDisplayDecorationsBox() {
		if (displayDecorationsBox == null) {
			displayDecorationsBox = new JCheckBox("Enable Image Analysis");

			displayDecorationsBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Sends the checkbox state to the bean's enable-image-analysis flag; setObject
					// loads its initial state from the same flag.
					acopVideo.setEnableImageAnalysis(displayDecorationsBox.isSelected());
				}
			});

		}
		return displayDecorationsBox;
	}

	private JCheckBox getDisplayNumericalValuesBox() {
		if (displayNumericalValuesBox == null) {
			displayNumericalValuesBox = new JCheckBox("Display Numerical Values");

			displayNumericalValuesBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					acopVideo.setDisplayNumericalValues(displayNumericalValuesBox.isSelected());
				}
			});

		}
		return displayNumericalValuesBox;
	}

	private void setRemoteAnalysis(boolean remote) {
		// Every local parameter control, including the select-entire-image button, is disabled
		// while remote is selected.
		getThresholdField().setEnabled(!remote);
		getRoiXField().setEnabled(!remote);
		getRoiYField().setEnabled(!remote);
		getRoiWField().setEnabled(!remote);
		getRoiHField().setEnabled(!remote);
		getAllButton().setEnabled(!remote);
	}

	/**
	 * The cache is written before any field value is set, so the field listeners see equal values
	 * and do not push them back to the bean.
	 */
	private void updateData(int imageW, int imageH, int roiX, int roiY, int roiW, int roiH, double threshold) {
		this.roiX = roiX;
		this.roiY = roiY;
		this.roiW = roiW;
		this.roiH = roiH;
		this.imageW = imageW;
		this.imageH = imageH;
		this.threshold = threshold;

		getThresholdField().setValue(threshold);
		getRoiXField().setMaximum(imageW);
		getRoiYField().setMaximum(imageH);
		// The width and height limits depend on the start point. Example: a 640-pixel-wide image
		// with roiX 100 allows a width of at most 540.
		getRoiWField().setMaximum(imageW - roiX);
		getRoiHField().setMaximum(imageH - roiY);
		// Maximums are applied before values, so each value is checked against the new image
		// bounds.
		getRoiXField().setValue(roiX);
		getRoiYField().setValue(roiY);
		getRoiWField().setValue(roiW);
		getRoiHField().setValue(roiH);
	}

	/**
	 * Zero state for a bean without an AImage: all bounds and values are 0, and the cache matches
	 * them so no listener reacts.
	 */
	private void resetData() {
		this.roiX = 0;
		this.roiY = 0;
		this.roiW = 0;
		this.roiH = 0;
		this.imageW = 0;
		this.imageH = 0;
		this.threshold = 0;

		getThresholdField().setValue(0.0);
		getRoiXField().setMaximum(0);
		getRoiYField().setMaximum(0);
		getRoiWField().setMaximum(0);
		getRoiHField().setMaximum(0);
		getRoiXField().setValue(0);
		getRoiYField().setValue(0);
		getRoiWField().setValue(0);
		getRoiHField().setValue(0);
	}

	private void setData() {
		// The bean always receives all four cached ROI values together in one call.
		acopVideo.getAnalyzedImageBean().setRoi(roiX, roiY, roiW, roiH);
	}
}
