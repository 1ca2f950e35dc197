package de.pellerio.tine.apps.common;

import de.pellerio.tine.histUtils.HstSrc;
import de.pellerio.tine.histUtils.THistorySource;

/**
 * Class that represents the result of a history query. It contains all the
 * parameters of the query, the error code and the data.
 */
public class HistoryResult<E> {
	/**
	 * The result contained block.
	 */
	private final E data;

	/**
	 * The tine error or 0 if query was successful.
	 */
	private final int tineError;

	/**
	 * The used source.
	 */
	private final THistorySource src;

	/**
	 * The context source. This is the source that created this source object
	 * and might be different from the source used for the actual query.
	 */
	private THistorySource contextSrc;

	/**
	 * The relative tolerance that was used for the query.
	 */
	private final float relativeTolerance;

	/**
	 * Absolute tolerance that was used for the query.
	 */
	private final float absoluteTolerance;

	/**
	 * The lower and upper tolerance bounds.
	 */
	private final double[] lowerTolerance, upperTolerance;

	/**
	 * The system stamps if the client was in the mode to expect it.
	 */
	private final double[] systemStamps;

	/**
	 * Creates a history query result object.
	 * 
	 * @param data
	 *            Data written to the result.
	 * @param tineError
	 *            The error code.
	 * @param src
	 *            The history source to query to receive the data.
	 * @param relativeTolerance
	 *            The relative tolerance used for the query.
	 * @param absoluteTolerance
	 *            The absolute tolerance used for the query.
	 */
	public HistoryResult(final E data, final int tineError,
			final THistorySource src, final float relativeTolerance,
			final float absoluteTolerance, final double[] upperTolerance,
			final double[] lowerTolerance, final double[] systemStamps) {
		// The constructor takes the upper tolerance before the lower one. Arrays are kept by
		// reference and the getters return them unchanged, so changes by a caller are visible
		// here.
		this.data = data;
		this.tineError = tineError;
		this.src = src;
		this.relativeTolerance = relativeTolerance;
		this.absoluteTolerance = absoluteTolerance;
		this.upperTolerance = upperTolerance;
		this.lowerTolerance = lowerTolerance;
		this.systemStamps = systemStamps;
	}

	/**
	 * Returns the lower tolerance that was used in the query.
	 * 
	 * @return the lowerTolerance
	 */
	public double[] getLowerTolerance() {
		return lowerTolerance;
	}

	/**
	 * Returns the upper tolerance that was used in the query.
	 * 
	 * @return the upperTolerance
	 */
	public double[] getUpperTolerance() {
		return upperTolerance;
	}

	/**
	 * Returns the source used for querying.
	 */
	public THistorySource getSrc() {
		return src;
	}

	/**
	 * Returns the data stored in the result.
	 */
	public E getData() {
		return data;
	}

	/**
	 * Returns the tine error from history exporter.
	 */
	public int getTineError() {
		return tineError;
	}

	/**
	 * Returns the default source for the history query. This is the central
	 * archive if it is the default, otherwise the local history.
	 */
	public HstSrc getDefaultSource() {
		// If there is no central archive, or it is not the default, this returns the local
		// history, which may itself be null.
		if (isCentralArchive())
			return src.getCentralArchive();
		else
			return src.getLocalHistory();
	}

	/**
	 * Returns the number of data points in the default source.
	 */
	public int getNumberOfPoints() {
		// Gives 0 when neither source applies.
		HstSrc src = getDefaultSource();
		if (src != null)
			return src.getNumberOfPoints();
		return 0;
	}

	/**
	 * Returns true if the default source is the central archive.
	 */
	public boolean isCentralArchive() {
		// src must be non-null. This and the point-count methods dereference it without a check.
		if (src.getCentralArchive() != null)
			return src.getCentralArchive().isDefault();
		return false;
	}

	/**
	 * Returns the number of points in the central archive of this result.
	 */
	public int getCentralArchiveNumberOfPoints() {
		// Gives 0 when the source has no central archive.
		return src.getCentralArchive() != null ? src.getCentralArchive()
				.getNumberOfPoints() : 0;
	}

	/**
	 * Returns the number of points in the local archive of this result.
	 */
	public int getLocalArchiveNumberOfPoints() {
		return src.getLocalHistory() != null ? src.getLocalHistory()
				.getNumberOfPoints() : 0;
	}

	/**
	 * Sets the context source parameter.
	 * 
	 * @param contextSrc
	 */
	public void setContextSrc(final THistorySource contextSrc) {
		this.contextSrc = contextSrc;
	}

	/**
	 * Returns the context source parameter. The context source is the history
	 * source currently displayed in the client.
	 */
	public THistorySource getContextSrc() {
		return contextSrc;
	}

	/**
	 * Returns the absoluteTolerance.
	 * 
	 * @return the absoluteTolerance
	 */
	public float getAbsoluteTolerance() {
		return absoluteTolerance;
	}

	/**
	 * Returns the relativeTolerance.
	 * 
	 * @return the relativeTolerance
	 */
	public float getRelativeTolerance() {
		return relativeTolerance;
	}

	/**
	 * Returns the systemStamps.
	 * 
	 * @return the systemStamps
	 */
	public double[] getSystemStamps() {
		return systemStamps;
	}
}
