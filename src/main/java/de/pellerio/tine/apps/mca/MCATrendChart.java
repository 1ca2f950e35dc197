/*
 * Plots MCAChannel trends on linear axes, with red dropped from the default palette. A channel
 * goes on the secondary axis only while visible channels exist on both axes. calculateDefaultRange
 * takes the min and max of the visible primary-axis channels and sets the right frame offset
 * through setSecondaryOn. Adding or removing a channel redraws every plot if the secondary Y axis
 * switches on or off.
 */
package de.pellerio.tine.apps.mca;

import com.cosylab.gui.components.util.ColorManager;

import de.pellerio.acop.chart.AcopGraphStyleEnum;
import de.pellerio.tine.apps.common.beans.SecondaryAxisChart;

import java.awt.Color;
import java.util.ArrayList;

public class MCATrendChart extends SecondaryAxisChart<MCAChannel> {

	private static final long serialVersionUID = 1L;

	public MCATrendChart() {
		super(false);
		setAxisStyle(AcopGraphStyleEnum.LinLin);
		
		setRightTimeLabel(true);
		setFrameRightOffset(0);
		
		Color c[] = ColorManager.DEFAULT_COLORS;
		
		ArrayList<Color> colors = new ArrayList<Color>();
		// Every default color except red is loaded.
		for (Color cc : c) {
			if(!cc.equals(Color.RED)) {
				colors.add(cc);
			}
		}
		
		colorManager.loadColors(colors.toArray(new Color[colors.size()]));
	}

	@Override
	public MCAChannel[] getChannels() {
		MCAChannel[] channels;
		// Copies the list under its lock, so callers iterate a snapshot.
		synchronized (this.channels) {
			channels = this.channels.toArray(new MCAChannel[0]);
		}
		return channels;
	}

	@Override
	public boolean isUseSecondaryAxis(MCAChannel channel) {

		MCAChannel[] channels = getChannels();

		boolean second = false;
		boolean first = false;

		for (MCAChannel c : channels) {
			if (c.isVisible()) {
				if (c.isSecondaryAxisChannel()) {
					second = true;
				} else {
					first = true;
				}
			}
		}

		// With only secondary-axis channels visible, this returns false and they all use the
		// primary axis.
		if (first && second) {
			return channel.isSecondaryAxisChannel();
		} else {
			return false;
		}
	}

	public double[] calculateDefaultRange() {
		MCAChannel[] channels = getChannels();

		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;
		boolean secondary = false;
		for (MCAChannel s : channels) {
			if (s.isVisible()) {
				if(isUseSecondaryAxis(s)) {
					secondary = true;
				} else {
					max = Math.max(max, s.getDefaultMax());
					min = Math.min(min, s.getDefaultMin());
				}
			}
		}
		// If no visible channel is on the primary axis, the range falls back to 0 to 0.
		if (max == -Double.MAX_VALUE) {
			max = 0.0;
		}
		if (min == Double.MAX_VALUE) {
			min = 0.0;
		}
		
		setSecondaryOn(secondary);
		
		return new double[] { min, max };
	}
	
	/**
	 * Kept so setExtraDigits can recompute the offset.
	 */
	private boolean secondary = false;
	
	private void setSecondaryOn(boolean secondary) {
		this.secondary = secondary;
		
		if(secondary)
			setFrameRightOffset(isExtraDigits() ? 60 : 30);
		else
			setFrameRightOffset(0);
	}
	
	@Override
	public void setExtraDigits(boolean extraDigits) {
		super.setExtraDigits(extraDigits);
		setSecondaryOn(secondary);
	}
	
	@Override
	public void removeChannel(MCAChannel channel) {
		
		// Captured before the base call, so a switch of the secondary axis can be detected.
		boolean on = getAcop().isSecondaryYAxisOn();
		
		super.removeChannel(channel);
		
		if(getAcop().isSecondaryYAxisOn() != on) {
			removeAllPlots();
			redrawAllPlots();
		}
		
	}
	
	@Override
	public void setAxisStyle(AcopGraphStyleEnum scale) {
		super.setAxisStyle(scale);
	}
	
	@Override
	public void addChannel(MCAChannel channel) {
		
		boolean on = getAcop().isSecondaryYAxisOn();
		
		super.addChannel(channel);
		
		if(getAcop().isSecondaryYAxisOn() != on) {
			removeAllPlots();
			redrawAllPlots();
		}
		
	}
	
}
