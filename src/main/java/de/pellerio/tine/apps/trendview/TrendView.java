package de.pellerio.tine.apps.trendview;

/**
 * The available trend view modes.
 */
public enum TrendView {

	/**
	 * The standard trend view
	 */
	Standard,
	Double_Updated,
	Filled_Gap;
	
	@Override
	public String toString() {
		if(this==TrendView.Double_Updated) {
			return "Double Updated";
		} else if(this==TrendView.Filled_Gap) {
			return "Filled Gap";
		} else {
			return super.toString();
		}
	}

}
