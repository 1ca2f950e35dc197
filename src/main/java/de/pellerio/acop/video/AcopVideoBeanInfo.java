package de.pellerio.acop.video;

import java.beans.BeanDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * Names {@link AnalysisCustomizer} as the customizer of {@link AcopVideo}, which its
 * "Preferences..." entry shows.
 */
public class AcopVideoBeanInfo extends SimpleBeanInfo {

	@Override
	public BeanDescriptor getBeanDescriptor() {
		return new BeanDescriptor(AcopVideo.class, AnalysisCustomizer.class);
	}
}
