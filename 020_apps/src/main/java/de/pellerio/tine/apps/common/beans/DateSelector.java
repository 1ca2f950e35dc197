package de.pellerio.tine.apps.common.beans;

import com.cosylab.gui.components.DateSpanSelector;
import com.cosylab.gui.components.SimpleDateSelector;
import com.cosylab.util.DateSpan;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Simple Class for selecting a time interval. Selection can be made using one
 *         of three possible views: Calendar view (accessed over
 *         {@link DateSelector#setRecentView(boolean)})
 *         <code>setRecentView(false)</code>, Simple interval view, and Recent
 *         past view (set active by specifying Recent past interval with
 *         <code>setRecentView(true)</code>).
 *         <p>
 *         The selection is broadcast via PropertyChange about "selectedDateSpan"
 *         property. You can add a property change listener to listen for a DateSpan
 *         selection change.
 *         <p>
 *         You can also use
 *         <code>setSelectedDateSpan(DateSpan ds)</code> to use an arbitary
 *         DateSpan defined by the user.
 * 
 */
public class DateSelector extends JPanel {
	private static final long serialVersionUID = 1L;
	//calendar view
	private SimpleDateSelector sdsStart, sdsEnd;
	private DateSpanSelector dss;
	//currently selected dateSpan
	private DateSpan dateSpan;
	//tabs
	private JTabbedPane jtp;

	//recent View JSpinners
	private JSpinner HOURSspin, DAYSspin, MINUTESSpin;

	// apply and cancel buttons of the interval and recent past views
	private JButton intervalApplyButton, recentApplyButton,
			intervalCancelButton, recentCancelButton;

	// recent view spinner models
	private SpinnerNumberModel MINUTESModel, HOURSModel, DAYSModel;

    // buttons for selecting the recently past unit in minutes, hours or days
    private JRadioButton minsRButton, hoursRButton, daysRButton;
    private ButtonGroup group;

	// flag defines what view is set.
	private boolean RecentView = true;
	private boolean showDays = false;
	private boolean compactView;

	// prints each newly selected dateSpan when true
	private boolean debug = false;
	private boolean buttonsEnabled = false;

	/**
	 * Default constructor.
	 */
	public DateSelector() {
		super();
		initialize();
	}

	/**
	 * Initialize GUI.
	 */
	private void initialize() {

		// startPan in Interval view
		sdsStart = new SimpleDateSelector();
		// Enable the interval buttons only when the edited dates differ from the applied span. An
		// equal span leaves their state unchanged.
		sdsStart.addPropertyChangeListener("date", new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
                DateSpan selectedDateSpan = new DateSpan(sdsStart.getDate(),sdsEnd.getDate());
                if (!selectedDateSpan.equals(getSelectedDateSpan())) {
                    getApplyIntervalButton().setEnabled(true);
                    getCancelIntervalButton().setEnabled(true);
                }
			}
		});


		// endPan in Interval view
		sdsEnd = new SimpleDateSelector();
        sdsEnd.addPropertyChangeListener("date", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                DateSpan selectedDateSpan = new DateSpan(sdsStart.getDate(),sdsEnd.getDate());
                if (!selectedDateSpan.equals(getSelectedDateSpan())) {
                    getApplyIntervalButton().setEnabled(true);
                    getCancelIntervalButton().setEnabled(true);
                }
            }
        });

		// Init the DateSpanSelector in Calendar view
		dss = new DateSpanSelector();
		dss.addPropertyChangeListener("selectedDateSpan",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						// set SelectedDate of DateSelector if SelectedDate of
						// DateSpanSelector has changed
						setSelectedDateSpan(dss.getSelectedDateSpan());
						// The calendar view applies its selection at once. This also disables the
						// buttons when setSelectedDateSpan() returned early because the span was
						// unchanged.
						setButtonsEnabled(false);
					}
				});

		// Add to Calendar TAB
		JPanel calPan = new JPanel();
		calPan.setLayout(new BorderLayout());
		calPan.add(dss, BorderLayout.CENTER);

		// Add to Interval TAB
		JPanel intervalPan = new JPanel();
		intervalPan.setLayout(new GridBagLayout());

		final JLabel sDate = new JLabel("Start Date:");
		final JLabel eDate = new JLabel("End Date:");
		intervalPan.add(sDate, new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0,
				GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(4,
						4, 4, 4), 0, 0));
		intervalPan.add(sdsStart, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		intervalPan.add(eDate, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0,
				GridBagConstraints.LINE_START, GridBagConstraints.NONE, new Insets(4,
						4, 4, 4), 0, 0));
		intervalPan.add(sdsEnd, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0,
				GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// Apply and cancel Buttons for interval
		JPanel buttonsPanInterval = new JPanel();
		buttonsPanInterval.setLayout(new GridLayout(1, 2, 20, 4));
		buttonsPanInterval.add(getApplyIntervalButton());
		buttonsPanInterval.add(getCancelIntervalButton());
		intervalPan.add(buttonsPanInterval, new GridBagConstraints(0, 2, 2, 1,
				0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE,
				new Insets(4, 4, 4, 4), 0, 0));

		// Add to Recent Past TAB

        // SpinnerModels
        MINUTESModel = new SpinnerNumberModel(10, 1, 500, 1);
        HOURSModel = new SpinnerNumberModel(2, 1, 500, 1);
        // All three counts are at least 1. Days stop at 99, and minutes and hours at 500.
        DAYSModel = new SpinnerNumberModel(5, 1, 99, 1);

        // MINUTES Spinner
        MINUTESSpin = new JSpinner(MINUTESModel);
        MINUTESSpin.setToolTipText("Set Recent Past in Minutes");
        MINUTESSpin.setEnabled(false);

		// HOURS Spinner
		HOURSspin = new JSpinner(HOURSModel);
        HOURSspin.setToolTipText("Set Recent Past in Hours");
        HOURSspin.setEnabled(false);

		// DAYS Spinner
		DAYSspin = new JSpinner(DAYSModel);
        DAYSspin.setToolTipText("Set Recent Past in Days");

		// Init Button Group and Radio Buttons
		group = new ButtonGroup();
		minsRButton = new JRadioButton("Minutes");
		// Selecting a unit enables only its spinner and the apply and cancel buttons. Deselection
		// events are ignored.
		minsRButton.addItemListener(new ItemListener() {
			// minutes is selected
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					MINUTESSpin.setEnabled(true);
					HOURSspin.setEnabled(false);
					DAYSspin.setEnabled(false);
                    // enable the apply and cancel buttons
                    getApplyRecentPastButton().setEnabled(true);
                    getCancelRecentPastButton().setEnabled(true);
				}
			}
		});

		// hours radioButton
		hoursRButton = new JRadioButton("Hours");
		hoursRButton.addItemListener(new ItemListener() {
			// hours is selected
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					MINUTESSpin.setEnabled(false);
					HOURSspin.setEnabled(true);
					DAYSspin.setEnabled(false);
                    // enable the apply and cancel buttons
                    getApplyRecentPastButton().setEnabled(true);
                    getCancelRecentPastButton().setEnabled(true);
				}
			}
		});

		// days radioButton
		daysRButton = new JRadioButton("Days");
		daysRButton.addItemListener(new ItemListener() {
			// days is selected
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					MINUTESSpin.setEnabled(false);
					HOURSspin.setEnabled(false);
					DAYSspin.setEnabled(true);
                    // enable the apply and cancel buttons
                    getApplyRecentPastButton().setEnabled(true);
                    getCancelRecentPastButton().setEnabled(true);
				}
			}
		});

		// add radio buttons to ButtonGroup
		group.add(minsRButton);
		group.add(hoursRButton);
		group.add(daysRButton);

		// ChangeListener for Spinner of Minutes
		MINUTESSpin.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
                // The new span ends now, so it normally differs from the applied one and the
                // buttons get enabled.
                DateSpan selectedDateSpan = calculateRecentPast();
                //enables buttons only if selected date span is different to the current one
                if (!selectedDateSpan.equals(getSelectedDateSpan())) {
                    setButtonsEnabled(true);
                }
			}
		});

		// ChangeListener for Spinner of Hours
		HOURSspin.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
                DateSpan selectedDateSpan = calculateRecentPast();
                //enables buttons only if selected date span is different to the current one
                if (!selectedDateSpan.equals(getSelectedDateSpan())) {
                    setButtonsEnabled(true);
                }
			}
		});

		// ChangeListener for Spinner of Days
		DAYSspin.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
                DateSpan selectedDateSpan = calculateRecentPast();
                //enables buttons only if selected date span is different to the current one
                if (!selectedDateSpan.equals(getSelectedDateSpan())) {
                    setButtonsEnabled(true);
                }
			}
		});


		// Add to spin Panel, RecentPast TAB
		JPanel spinPan = new JPanel();
		spinPan.setLayout(new GridBagLayout());

		spinPan.add(minsRButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4,
						4, 4, 4), 0, 0));
		spinPan.add(hoursRButton, new GridBagConstraints(0, 2, 1, 1, 0.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4,
						4, 4, 4), 0, 0));
		spinPan.add(daysRButton, new GridBagConstraints(0, 3, 1, 1, 0.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4,
						4, 4, 4), 0, 0));
		spinPan.add(MINUTESSpin, new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4,
						4, 4, 4), 0, 0));
		spinPan.add(HOURSspin, new GridBagConstraints(1, 2, 1, 1, 0.0, 1.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4,
						4, 4, 4), 0, 0));
		spinPan.add(DAYSspin, new GridBagConstraints(1, 3, 1, 1, 0.0, 1.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4,
						4, 0, 4), 0, 0));

		// Apply and cancel Buttons
		JPanel buttonsPanRecent = new JPanel();
		buttonsPanRecent.setLayout(new GridLayout(1, 2, 20, 4));
		buttonsPanRecent.add(getApplyRecentPastButton());
		buttonsPanRecent.add(getCancelRecentPastButton());

		spinPan.add(buttonsPanRecent, new GridBagConstraints(0, 4, 2, 1, 0.0,
				1.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE,
				new Insets(4, 4, 4, 4), 0, 0));

		// TABs (views)
		jtp = new JTabbedPane();
		jtp.add("Calendar", calPan);
		jtp.setToolTipTextAt(0, "Calendar");
		jtp.add("Interval", intervalPan);
		jtp.setToolTipTextAt(1, "Interval");
		jtp.add("Recent Past", spinPan);
		jtp.setToolTipTextAt(2, "Recent Past");
		jtp.setSelectedIndex(2);
		setLayout(new BorderLayout());
		add(jtp, BorderLayout.CENTER);

		// set inital view
		setRecentView(false);
		// Selecting minutes fires its item listener, which enables the minutes spinner and the
		// recent past buttons.
		minsRButton.setSelected(true);
		daysRButton.setVisible(showDays);
		DAYSspin.setVisible(showDays);

	}

	/**
	 * Init Apply Button for Simple Interval Selection view
	 * 
	 * @return interval button
	 */
	private JButton getApplyIntervalButton() {
		if (intervalApplyButton == null) {
			intervalApplyButton = new JButton("Apply");
			intervalApplyButton.addActionListener(new ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Applies whole days, from the start day at midnight until the last
                    // millisecond of the end day.
                    setSelectedDateSpan(calculateInterval());
				}
			});
            intervalApplyButton.setToolTipText("Apply Date Interval Selection");
		}
		return intervalApplyButton;
	}

	/**
	 * Init Apply Button for Recent Past Selection view
	 * 
	 * @return recent past button
	 */
	private JButton getApplyRecentPastButton() {
		if (recentApplyButton == null) {
			recentApplyButton = new JButton("Apply");
			recentApplyButton.addActionListener(new ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					setSelectedDateSpan(calculateRecentPast());
				}
			});
            recentApplyButton.setToolTipText("Apply Recent Past Selection");
        }
		return recentApplyButton;
	}

	/**
	 * Init Cancel Button for simple Start/End interval
	 * 
	 * @return interval cancel button
	 */
	private JButton getCancelIntervalButton() {
		if (intervalCancelButton == null) {
			intervalCancelButton = new JButton("Cancel");
			intervalCancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Restores the editors to the applied span, which is non-null once
					// construction has finished.
					sdsStart.setDate(getSelectedDateSpan().getStartingDate());
					sdsEnd.setDate(getSelectedDateSpan().getFinishingDate());
					setButtonsEnabled(false);
				}
			});
            intervalCancelButton.setToolTipText("Cancel Date Interval Selection");
        }
		return intervalCancelButton;
	}

	/**
	 * Init Cancel Button for recent past settings
	 * 
	 * @return recent past cancel button
	 */
	private JButton getCancelRecentPastButton() {
		if (recentCancelButton == null) {
			recentCancelButton = new JButton("Cancel");
			recentCancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					distributeToComponents(getSelectedDateSpan());
					setButtonsEnabled(false);
				}
			});
            recentCancelButton.setToolTipText("Cancel Recent Past Selection");
        }
		return recentCancelButton;
	}

	/**
	 * Validates the dateSpan for the current date where future date can not be
	 * selected.
	 * 
	 * @param ds
	 * @return validated dateSpan
	 */
	private DateSpan validate(DateSpan ds) {
		// After this method the span is never null, never backwards, and never extends past the
		// current time.
		if (ds == null) {
			ds = new DateSpan(new Date(), new Date());
		}
		// dateSpan must not be backwards
		if (ds.getStartingDate().after(ds.getFinishingDate())) {
			ds = new DateSpan(ds.getFinishingDate(), ds.getStartingDate());
		}
		// dateSpan start must not be in future
		if (ds.getStartingDate().getTime() > System.currentTimeMillis()) {

			Calendar calendar = new GregorianCalendar();
			calendar.set(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
			Date start = new Date(calendar.getTimeInMillis());
			ds = new DateSpan(start, new Date());
		}
		// dateSpan finish date in future
		if (ds.getFinishingDate().getTime() > System.currentTimeMillis()) {
			ds = new DateSpan(ds.getStartingDate(), new Date());
		}
        return ds;
	}

	/**
	 * Calculates the date interval
	 * 
	 * @return calculated dateSpan interval
	 */
	private DateSpan calculateInterval() {
		Calendar calendar = new GregorianCalendar();
		calendar.set(sdsStart.getYear(), sdsStart.getMonth(), sdsStart.getDay(),
				0, 0, 0); // start 00:00:00:000
		// The six-argument set() leaves the milliseconds from construction time, so they must be
		// cleared for an exact midnight.
		calendar.set(Calendar.MILLISECOND, 0);
		Date start = new Date(calendar.getTimeInMillis());
		// The same calendar is reused. This set() overwrites every field set for the start, and
		// the end day is included up to its last millisecond.
		calendar.set(sdsEnd.getYear(), sdsEnd.getMonth(), sdsEnd.getDay(), 23,
				59, 59); // end 23:59:59:999
		calendar.set(Calendar.MILLISECOND, 999);
		Date end = new Date(calendar.getTimeInMillis());
		return new DateSpan(start, end);
	}

	/**
	 * Calculates the recent past date interval
	 * 
	 * @return recent past
	 */
	private DateSpan calculateRecentPast() {
		// The radio buttons share a ButtonGroup, so at most one of the three counts is non-zero.
		int MINUTES = minsRButton.isSelected() ? MINUTESModel.getNumber()
				.intValue() : 0;
		int HOURS = hoursRButton.isSelected() ? HOURSModel.getNumber()
				.intValue() : 0;
		int DAYS = daysRButton.isSelected() ? DAYSModel.getNumber().intValue()
				: 0;
		// calculate milliseconds
		long span = ((DAYS * 24 + HOURS) * 60 + MINUTES) * 60 * 1000L;
		long now = System.currentTimeMillis();
		// The span always ends at the current time, so two calls a moment apart give different
		// dates. Only the selected unit contributes, e.g. 10 minutes gives 600000 ms and a span
		// from now-600000 to now.
		return new DateSpan(new Date(now - span), new Date(now));
	}

    /**
	 * Set selected dateSpan and updates components.<br>
	 * Fires a "selectedDateSpan" property change if the dateSpan changed.
	 * 
	 * @param ds
	 *            the DateSpan to be set
	 */
	public void setSelectedDateSpan(DateSpan ds) {
		// Normalize before comparing, so an equal span after validation is a no-op and fires
		// nothing. This also ends the loop through the dss listener, which calls back here with
		// the span just set.
		ds = validate(ds);
        if (ds.equals(dateSpan)) {
			return;
		}
		
        DateSpan old = dateSpan;
		// Store the new span before distributing it. The date listeners on sdsStart and sdsEnd
		// compare against getSelectedDateSpan() and would otherwise enable the buttons again.
		dateSpan = ds;
		if (debug) {
			System.out.println(toString(dateSpan));
		}

		distributeToComponents(ds);

		// Distributing fires the component listeners, which may enable the buttons, so they are
		// disabled after that and before listeners are told.
		setButtonsEnabled(false);
		firePropertyChange("selectedDateSpan", old, dateSpan);
	}

	/**
	 * Distributes the selected dateSpan to all components
	 * 
	 * @param ds
	 */
	private void distributeToComponents(DateSpan ds) {
		if (ds == null) {
			return;
		}
		// Skip components that already show the span, so no redundant change events are fired.
		if (!isRecentView()) {
			if (!ds.equals(dss.getSelectedDateSpan())) {
				dss.setSelectedDateSpan(ds, true);
			}
			if (!ds.getStartingDate().equals(sdsStart.getDate())
					|| !ds.getFinishingDate().equals(sdsEnd.getDate())) {
				sdsStart.setDate(ds.getStartingDate());
				sdsEnd.setDate(ds.getFinishingDate());
			}
		} else {
			// Compare durations rather than dates, since calculateRecentPast() always ends at the
			// current time.
			if (calculateRecentPast().getTimeSpan() != ds.getTimeSpan()) {
				Date start = ds.getStartingDate();
				Date end = ds.getFinishingDate();
				double minutes = (end.getTime() - start.getTime()) / 60000.0;
				// Pick the unit from the span length, e.g. 90 minutes selects hours and becomes
				// ceil(1.5) = 2 hours. 3000 minutes selects days and becomes ceil(2.08) = 3 days.
				// An already selected days unit is kept for spans between 60 and 1440 minutes.
				if (minutes > 1440.0) {
					daysRButton.setSelected(true);
				} else if (minutes > 60.0 && !daysRButton.isSelected()) {
					hoursRButton.setSelected(true);
				}
				if (daysRButton.isSelected()) {
					DAYSModel.setValue((int) Math.ceil(minutes / 1440.0));
				} else if (hoursRButton.isSelected()) {
					HOURSModel.setValue((int) Math.ceil(minutes / 60.0));
				} else if (minsRButton.isSelected()) {
					MINUTESModel.setValue((int) Math.ceil(minutes));
				}
			}
		}
	}

    /**
	 * Get the currently selected dateSpan.
	 * 
	 * @return the selected DateSpan.
	 */
	public DateSpan getSelectedDateSpan() {
		return dateSpan;
	}

    /**
	 * Set selector into recentPast view. Use for recent past, fires change
	 * events and redraws view.
	 * 
	 * @param recent
	 *            true sets the recent past view, false sets the calendar
	 *            view.
	 */
	public void setRecentView(boolean recent) {
		if (RecentView == recent) {
			return;
		}
        // Only tab 2 is usable in recent view, and only tabs 0 and 1 otherwise.
        jtp.setEnabledAt(0, !recent);
        jtp.setEnabledAt(1, !recent);
        jtp.setEnabledAt(2, recent);
		if (recent) {
			jtp.setSelectedIndex(2);
		} else {
			jtp.setSelectedIndex(0);
		}
		// Update the flag before selecting a span, because distributeToComponents() branches on
		// isRecentView().
		RecentView = recent;
		if (RecentView) {
            setSelectedDateSpan(calculateRecentPast());
		} else {
            setSelectedDateSpan(dss.getSelectedDateSpan());
		}

		firePropertyChange("recentView", !recent, recent);
	}

	/**
	 * Force the Dateselected TAB (View style): 0=Calendar, 1=Interval,
	 * 2=Recent. Ignored if the currently selected view style doesn't match.
	 * 
	 * @param index
	 *            View index
	 */
	public void setSelectedTabIndex(int index) {
		// In recent view only index 2 is accepted. Otherwise any index except 2 is passed on.
		if ((!RecentView && index == 2) || (RecentView && index != 2)) {
			return;
		}
		jtp.setSelectedIndex(index);
	}

	public int getSelectedTabIndex() {
		return jtp.getSelectedIndex();
	}

    /**
     * Sets the enabled state of buttons
     * @param enable
     */
	public void setButtonsEnabled(boolean enable) {
		// Remember the flag so that setEnabled() can restore the buttons when the whole control is
		// enabled again.
		buttonsEnabled = enable;
		getApplyIntervalButton().setEnabled(enable);
		getCancelIntervalButton().setEnabled(enable);
		getApplyRecentPastButton().setEnabled(enable);
		getCancelRecentPastButton().setEnabled(enable);
	}

	/*
	 * enable the whole control
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		dss.setEnabled(enabled);
		// The buttons are enabled only while the control is enabled and a change is pending.
		getApplyIntervalButton().setEnabled(enabled && buttonsEnabled);
		getCancelIntervalButton().setEnabled(enabled && buttonsEnabled);
		getApplyRecentPastButton().setEnabled(enabled && buttonsEnabled);
		getCancelRecentPastButton().setEnabled(enabled && buttonsEnabled);
		sdsEnd.setEnabled(enabled);
		sdsStart.setEnabled(enabled);
		DAYSspin.setEnabled(enabled && daysRButton.isSelected());
		HOURSspin.setEnabled(enabled && hoursRButton.isSelected());
		MINUTESSpin.setEnabled(enabled && minsRButton.isSelected());
	}

	/**
	 * Get the current view state.
	 * 
	 * @return true = recent past view, false = calendar/interval view.
	 */
	public boolean isRecentView() {
		return RecentView;
	}

	/**
	 * Change the view style to a compact view.
	 * 
	 * @param compact
	 */
	public void setCompactView(boolean compact) {
		// Fires "compactView" only when the value actually changes.
		if (compactView == compact) {
			return;
		}

		sdsStart.setCompactView(compact);
		sdsEnd.setCompactView(compact);
		compactView = compact;

		firePropertyChange("compactView", !compact, compact);
	}

	/**
	 * Get the style compact/expanded
	 * 
	 * @return true= compact view.
	 */
	public boolean getCompactView() {
		return compactView;
	}

	/**
	 * Used only for the debug output of newly selected spans.
	 */
	private String toString(DateSpan ds) {
		StringBuffer sb = new StringBuffer();
		sb.append("from: ");
		sb.append(ds.getStartingDate());
		sb.append(" to: ");
		sb.append(ds.getFinishingDate());
		sb.append(" spans: ");
		sb.append(ds.getTimeSpan());
		return sb.toString();
	}

	/**
	 * Returns true if the "Days" option is shown
	 * 
	 * @return true if show days is active
	 */
	public boolean isShowDays() {
		return showDays;
	}

	/**
	 * This is to enable the "Days" option in the recent past tab.
	 * 
	 * @param showDays
	 */
	public void setShowDays(boolean showDays) {
		// Days are hidden by default, and the event fires only on a real change.
		if (this.showDays == showDays) {
			return;
		}
		this.showDays = showDays;
		DAYSspin.setVisible(showDays);
		daysRButton.setVisible(showDays);
		firePropertyChange("showDays", !showDays, showDays);
	}

	/**
	 * Test.
	 * 
	 * @param args
	 */
	public static void main(final String[] args) {
		final DateSelector ds = new DateSelector();
		// Switch views before adding the listener, so the initial selection is not printed.
		ds.setRecentView(true);
		ds.addPropertyChangeListener("selectedDateSpan",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						System.out.println(ds.getSelectedDateSpan());
					}
				});

		JFrame frame = new JFrame("DateSelector Test");
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(ds);
		frame.pack();
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		frame.setVisible(true);
	}
}
