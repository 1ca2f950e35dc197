/*
 * Lets the user edit a start and end date and time, then apply them as the service's selected date
 * span, either by pressing OK or by shifting the whole span with six navigation buttons. The
 * fields are kept in step with the service through its "selectedDateSpan" property and are read
 * back through getSelectedDateSpan. A navigation click does not apply at once when channels exist.
 * Instead it stamps requestRefresh, and a daemon thread polls every 100 ms on the event thread,
 * applying the span once 2000 ms pass without another click while the RefreshProgressPanel shows
 * the countdown.
 */
package de.pellerio.tine.apps.daq.ui;

import com.cosylab.gui.components.SimpleDateSelector;
import com.cosylab.gui.components.SimpleTimeSelector;
import com.cosylab.gui.components.util.IconHelper;
import com.cosylab.util.DateSpan;

import de.pellerio.tine.apps.daq.DAQService;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Panel for selection of the date span.
 */
public class DAQTimeSelector extends JPanel {

	/**
	 * Shift sizes in milliseconds, shown in tooltips through toTimeUnits: 30000 gives "30 s",
	 * 300000 gives "5 min" and 1800000 gives "30 min".
	 */
	private static final int STEP = 30000; //INFO: 30 s
	private static final int SMALL = 5*60000; //INFO: 5 min
	private static final int LARGE = 5*60000*6; //INFO: 30 min
		
	/**
	 * Time in ms of the last navigation click, with 0 meaning no refresh is pending. The UI sets
	 * it and the refresher reads and clears it on the event thread.
	 */
	private volatile long requestRefresh;
	
	/**
	 * Debounces navigation: each click resets requestRefresh, so a series of quick clicks leads to
	 * a single apply 2000 ms after the last one. The loop ends when the service reports shutdown.
	 */
	private Thread refresherThread = new Thread(new Runnable() {
		@Override
		public void run() {
			try {
				final int period = 2000;
				while (!service.isShutDown()) {
					// invokeAndWait runs the check on the event thread, so the Swing fields and
					// requestRefresh are read and changed there, and the 100 ms sleep follows only
					// after each check has finished.
					SwingUtilities.invokeAndWait(new Runnable() {
					@Override
					public void run() {
					// Clearing requestRefresh before the apply keeps the next test false, so the
					// panel is hidden and not shown again in the same pass.
					if ((requestRefresh != 0) && (System.currentTimeMillis()-requestRefresh > period)) {
						// refresh
						requestRefresh = 0;
						selectDateSpan();
						getRefreshProgressPanel().setVisible(false);
					}
					
					if (requestRefresh != 0) {
						getRefreshProgressPanel().setVisible(true);
						// The bar gets the elapsed time against the 2000 ms period; for example,
						// 1500 ms after a click the bar is three quarters full.
						getRefreshProgressPanel().refresh((int)(System.currentTimeMillis()-requestRefresh), period);						
					}
					
					}
					});
					
					Thread.sleep(100);
				} 
				
			}
			catch (Exception ex) {}
		}
	});
	
	private static final long serialVersionUID = 1L;
	private SimpleTimeSelector startTime;
	private SimpleDateSelector startDate;
	private SimpleTimeSelector endTime;
	private SimpleDateSelector endDate;
	private JButton okButton;
	private JButton cancelButton;
	private JButton stepDecrementButton;
	private JButton stepIncrementButton;
	private JButton smallDecrementButton;
	private JButton smallIncrementButton;
	private JButton largeDecrementButton;
	private JButton largeIncrementButton;
	
	/**
	 * True while the fields differ from the service's span; setEnabled and setButtonsEnabled
	 * enable OK and Cancel only when this flag and the panel's own enabled state are both true.
	 */
	private boolean buttonsEnabled = false;
	private RefreshProgressPanel progressPanel;

	private DAQService service;
	
	/**
	 * Constructor
	 */
	public DAQTimeSelector(DAQService daqService) {
		super();
		this.service= daqService;
		// The selectors must exist before the service listener and the initial setSelectedDateSpan
		// write into them, and the refresher starts only after all of this.
		initialize();
		
        service.addPropertyChangeListener("selectedDateSpan", new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
            	// The span was set from outside, so the fields take it over and OK and Cancel are
            	// disabled because there is nothing pending.
            	setSelectedDateSpan(service.getSelectedDateSpan(), false);
            }
        });
        
        setSelectedDateSpan(service.getSelectedDateSpan(), false);
        
        // A daemon thread does not keep the JVM running once every non-daemon thread has ended.
        refresherThread.setDaemon(true);
        refresherThread.start();
	}
	
    private void initialize() {
    	
    	// Shared by all four fields: after any edit it compares the edited span with the service's
    	// span and enables OK and Cancel only when they differ.
    	PropertyChangeListener listener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				DateSpan span = getSelectedDateSpan();
	       		DateSpan org = service.getSelectedDateSpan();
	       		setButtonsEnabled(!span.equals(org));
			}
    	};
    	
        this.setLayout( new GridBagLayout());
        setBorder(BorderFactory.createTitledBorder("Timespan Selector"));

        startTime = new SimpleTimeSelector();
        startTime.addPropertyChangeListener("time", listener);

        
        // Both date selectors get 1980 and the number of years from 1980 up to the year after the
        // current one.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        startDate = new SimpleDateSelector(1980, year-1980);
        startDate.addPropertyChangeListener("date", listener);
        startDate.setBorder(null);
        
        endTime = new SimpleTimeSelector();
        endTime.addPropertyChangeListener("time", listener);
        
        endDate = new SimpleDateSelector(1980, year-1980);
        endDate.addPropertyChangeListener("date", listener);
        endDate.setBorder(null);

        add(createTopButtonPanel(), new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, 
        		GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        
        add(getRefreshProgressPanel(), new GridBagConstraints(0, 1, 2, 1, 1, 0.0, 
        		GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
        
        add(startDate, new GridBagConstraints(0, 2, 1, 1, 1, 1.0, 
        		GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(2, 2, 2, 0), 0, 0));
        
        add(startTime, new GridBagConstraints(1, 2, 1, 1, 1, 1.0, 
        		GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(2, 0, 2, 2), 0, 0));
        
        add(endDate, new GridBagConstraints(0, 3, 1, 1, 1, 1.0, 
        		GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(2, 2, 2, 0), 0, 0));
        
        add(endTime, new GridBagConstraints(1, 3, 1, 1, 1, 1.0, 
        		GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(2, 0, 2, 2), 0, 0));
        
        okButton = new JButton("OK");
        okButton.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
	       		selectDateSpan();
	       	}
        });
        
        cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		// Cancel drops the edits by reloading the service's span and disabling both
        		// buttons.
        		setSelectedDateSpan(service.getSelectedDateSpan(), false);
	       	}
        });
        
        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        
        add(buttonPanel, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, 
        		GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
        
        
        // set panels invisible
        getRefreshProgressPanel().setVisible(false);
        
    }
    
    /**
     * Created lazily, so initialize and the refresher thread share a single instance.
     */
    private RefreshProgressPanel getRefreshProgressPanel() {
    	if (progressPanel == null) {
    		progressPanel = new RefreshProgressPanel();
    	}
    	
		return progressPanel;
	}

	private JPanel createTopButtonPanel() {
    	stepDecrementButton = new JButton(IconHelper.createIcon("icons/navigation/ArrowLeft16.gif"));
    	stepDecrementButton.setToolTipText("Move left for " + toTimeUnits(STEP));
    	stepDecrementButton.addActionListener(new ActionListener() {
    	        public void actionPerformed(ActionEvent e) {
    	           DateSpan span = getSelectedDateSpan();
    	           // Start and end move by the same amount, so the width of the span stays the
    	           // same; for example, 10:00 to 11:00 becomes 09:59:30 to 10:59:30.
    	           Date start = new Date(span.getStartingDate().getTime()-STEP);
    	           Date end = new Date(span.getFinishingDate().getTime()-STEP);
    	           // The buttons are enabled because the shifted span is not yet applied, and
    	           // refresh then decides whether it is applied now or after the delay.
    	           setSelectedDateSpan(new DateSpan(start, end), true);
    	           
    	    	   refresh();
    	        }
    	});
    	
    	stepIncrementButton = new JButton(IconHelper.createIcon("icons/navigation/ArrowRight16.gif"));
    	stepIncrementButton.setToolTipText("Move right for " + toTimeUnits(STEP));
    	stepIncrementButton.addActionListener(new ActionListener() {
    	        public void actionPerformed(ActionEvent e) {
    	           DateSpan span = getSelectedDateSpan();
    	           Date start = new Date(span.getStartingDate().getTime()+STEP);
    	           Date end = new Date(span.getFinishingDate().getTime()+STEP);
    	           setSelectedDateSpan(new DateSpan(start, end), true);
    	           
     	    	   refresh();
    	        }
    	});
    	
    	smallDecrementButton = new JButton(IconHelper.createIcon("icons/navigation/ArrowLeftLeft16.gif"));
    	smallDecrementButton.setToolTipText("Move left for " + toTimeUnits(SMALL));
    	smallDecrementButton.addActionListener(new ActionListener() {
    	        public void actionPerformed(ActionEvent e) {
    	           DateSpan span = getSelectedDateSpan();
    	           Date start = new Date(span.getStartingDate().getTime()-SMALL);
    	           Date end = new Date(span.getFinishingDate().getTime()-SMALL);
    	           setSelectedDateSpan(new DateSpan(start, end), true);
    	           
     	    	   refresh();
    	        }
    	});
    	
    	smallIncrementButton = new JButton(IconHelper.createIcon("icons/navigation/ArrowRightRight16.gif"));
    	smallIncrementButton.setToolTipText("Move right for " + toTimeUnits(SMALL));
    	smallIncrementButton.addActionListener(new ActionListener() {
    	        public void actionPerformed(ActionEvent e) {
    	           DateSpan span = getSelectedDateSpan();
    	           Date start = new Date(span.getStartingDate().getTime()+SMALL);
    	           Date end = new Date(span.getFinishingDate().getTime()+SMALL);
    	           setSelectedDateSpan(new DateSpan(start, end), true);
    	           
   	    	   	   refresh();
    	        }
    	});
    	
    	largeDecrementButton = new JButton(IconHelper.createIcon("icons/navigation/ArrowLeftLeftLeft16.gif"));
    	largeDecrementButton.setToolTipText("Move left for " + toTimeUnits(LARGE));
    	largeDecrementButton.addActionListener(new ActionListener() {
    	        public void actionPerformed(ActionEvent e) {
    	           final DateSpan span = getSelectedDateSpan();
    	           final Date start = new Date(span.getStartingDate().getTime()-LARGE);
    	           final Date end = new Date(span.getFinishingDate().getTime()-LARGE);
    	           setSelectedDateSpan(new DateSpan(start, end), true);
    	           
    	    	   refresh();
    	        }
    	});
    	
    	largeIncrementButton = new JButton(IconHelper.createIcon("icons/navigation/ArrowRightRightRight16.gif"));
    	largeIncrementButton.setToolTipText("Move right for " + toTimeUnits(LARGE));
    	largeIncrementButton.addActionListener(new ActionListener() {
    	        public void actionPerformed(ActionEvent e) {
    	           final DateSpan span = getSelectedDateSpan();
    	           final Date start = new Date(span.getStartingDate().getTime()+LARGE);
    	           final Date end = new Date(span.getFinishingDate().getTime()+LARGE);
    	           setSelectedDateSpan(new DateSpan(start, end), true);
    	           
    	    	   refresh();
    	        }
    	});
    	
    	// Ordered from the largest shift left to the largest shift right, in a single row.
    	JPanel buttonPanel = new JPanel(new GridLayout(1,6,5,5));
    	buttonPanel.add(this.largeDecrementButton);
     	buttonPanel.add(this.smallDecrementButton);
     	buttonPanel.add(this.stepDecrementButton);
     	buttonPanel.add(this.stepIncrementButton);
     	buttonPanel.add(this.smallIncrementButton);
     	buttonPanel.add(this.largeIncrementButton);
     	return buttonPanel;
    }
    
    /**
     * Enabling the panel re-enables OK and Cancel only when edits are pending, while the
     * navigation buttons and fields follow the enabled flag directly.
     */
    public void setEnabled(boolean enabled) {
    	super.setEnabled(enabled);
    	
    	okButton.setEnabled(enabled && buttonsEnabled);
    	cancelButton.setEnabled(enabled && buttonsEnabled);
    	stepDecrementButton.setEnabled(enabled);
    	stepIncrementButton.setEnabled(enabled);
    	smallDecrementButton.setEnabled(enabled);
    	smallIncrementButton.setEnabled(enabled);
    	largeDecrementButton.setEnabled(enabled);
    	largeIncrementButton.setEnabled(enabled);
    	
    	startDate.setEnabled(enabled);
        startTime.setEnabled(enabled);
        endDate.setEnabled(enabled);
        endTime.setEnabled(enabled);
    }
    
    private void setButtonsEnabled(boolean enabled) {
    	buttonsEnabled = enabled;
    	okButton.setEnabled(this.isEnabled() && enabled);
    	cancelButton.setEnabled(this.isEnabled() && enabled);
    }
    
    /**
     * Writing the fields may fire their listeners, which recompute the button state, so the final
     * setButtonsEnabled call is what decides whether OK and Cancel end up enabled.
     */
    private void setSelectedDateSpan(DateSpan dateSpan, boolean enableButtons) {
    	startTime.setTime(dateSpan.getStartingDate());
        startDate.setDate(dateSpan.getStartingDate());
        
        endTime.setTime(dateSpan.getFinishingDate());
        endDate.setDate(dateSpan.getFinishingDate());
        
        setButtonsEnabled(enableButtons);
    }
    
    private DateSpan getSelectedDateSpan() {
    	Date sDate = getDate(startDate, startTime);
        Date eDate = getDate(endDate, endTime);
        return new DateSpan(sDate, eDate);
    }
    
    /**
     * With no channels there is nothing to reload, so the span is applied at once without the
     * countdown; otherwise the current time starts or restarts the 2000 ms wait.
     */
    private void refresh() {
    	if (service.getChannels().length == 0) {
    		// no channel, -> shortcut
    		selectDateSpan();
    	} else {
    		requestRefresh = System.currentTimeMillis();
    	}
    }
    
    private void selectDateSpan() {
    	final DateSpan span= getSelectedDateSpan();
    	
    	// Only an end before the start is rejected; equal start and end pass through to the
    	// service.
    	if (span.getFinishingDate().before(span.getStartingDate())) {
    		JOptionPane.showMessageDialog(DAQTimeSelector.this,
    				"Start date is earlier than end date.",
    				"Invalid Date Selection",
    				JOptionPane.ERROR_MESSAGE);
    	} else {
    		// When the service reports the change, the constructor's listener writes the span back
    		// and disables OK and Cancel.
    		service.setSelectedDateSpan(span);
    	}
    	
    }
    
    /**
     * Combines the day from the date selector with the hour, minute and second from the time
     * selector. Fields the selectors do not set, such as milliseconds, stay as they are in the
     * selector's date.
     */
    private static Date getDate(SimpleDateSelector date, SimpleTimeSelector time)
	{
		Date d = date.getDate();
		
		
		int hour = time.getHour();
		int min = time.getMinute();
		int sec = time.getSeconds();
		
		Calendar c = Calendar.getInstance();
		c.clear();
		c.setTime(d);

		// HOUR_OF_DAY takes 0 to 23, so 14 here gives 2 p.m. on the selected day.
		c.set(Calendar.HOUR_OF_DAY,hour);
		c.set(Calendar.MINUTE,min);
		c.set(Calendar.SECOND,sec);

		return c.getTime();
	}
    
    /**
     * Formats only values under an hour, for example 90000 gives "1 min 30 s" and 300000 gives "5
     * min"; an hour or more falls through to the fixed text.
     */
    private static String toTimeUnits(long milliseconds) {
    	if (milliseconds < 1000) return milliseconds+" ms";
    	if (milliseconds < 60000) return milliseconds/1000+" s";
    	if (milliseconds < 3600000) {
    		if (milliseconds % 60000 == 0) return milliseconds/60000+" min";
    		else return milliseconds/60000+" min "+(milliseconds % 60000)/1000+" s";
    	}
    	return "lots of time";
    }
    
}
