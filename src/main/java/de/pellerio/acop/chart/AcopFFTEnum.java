package de.pellerio.acop.chart;

/**
 * Spectrum shown instead of the raw samples of a trace: none, or the amplitude or power spectrum.
 */
public enum AcopFFTEnum {
    NoFFT, Amplitude, Power
}
