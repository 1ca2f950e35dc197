/*
 * Holds one trace's channel, unit and scaling metadata together with its x axis, which the
 * constructor and setXAxisData either compute from scaleX and offsetX or take from a supplied
 * array of exactly arraySize values. setNumberOfSequence derives a longer per-sequence axis from
 * the current x axis, and setXAxisData rebuilds that axis whenever one exists, so the two arrays
 * stay in step. equals and hashCode compare every field, including both arrays by content.
 */
package de.pellerio.tine.apps.scopetraceview;

import java.util.Arrays;
import java.util.Objects;

/**
 * Describes one trace. The x axis is either computed as i * scaleX + offsetX or given explicitly.
 * The per-sequence axis lays all sequences end to end.
 */
public class TraceHeader {

    private String channelName;
    private String description;
    private int dataType;
    private int arraySize;
    private int trigger;
    private double scaleX;
    private double offsetX;
    private String xUnits;

    private double yMax;
    private double yMin;
    private String yUnits;

    /**
     * Always holds arraySize values; extraAxisData records whether they were supplied by a caller
     * or computed from scaleX and offsetX.
     */
    private double[] xAxisData;

    /**
     * Zero means no per-sequence axis, in which case seqXAxisData is null.
     */
    private int sequenceNumber;
    private double[] seqXAxisData;
    private boolean extraAxisData;

    public TraceHeader(String channelName, String description, int dataType, int arraySize, int trigger, double scaleX,
            double offsetX, String xUnits, double yMax, double yMin, String yUnits, double[] axis) {
        super();
        this.channelName = channelName;
        this.description = description;
        this.dataType = dataType;
        this.arraySize = arraySize;
        this.trigger = trigger;
        this.scaleX = scaleX;
        this.offsetX = offsetX;
        this.xUnits = xUnits;
        this.yMax = yMax;
        this.yMin = yMin;
        this.yUnits = yUnits;

        // For example, scaleX 0.5, offsetX 2 and arraySize 3 give [2, 2.5, 3]. An explicit axis
        // must have exactly arraySize values and is kept by reference.
        if (axis == null) {
            xAxisData = new double[arraySize];
            for (int i = 0; i < arraySize; i++) {
                xAxisData[i] = i * scaleX + offsetX;
            }
            extraAxisData = false;
        } else {
            if (axis.length != arraySize) {
                throw new IllegalArgumentException("The arraysize parameter should match the number of x axis values.");
            }
            xAxisData = axis;
            extraAxisData = true;
        }
    }

    /**
     * The argument order here is (min, max), while the constructor takes yMax before yMin.
     */
    public void setMinMax(double yMin, double yMax) {
        this.yMin = yMin;
        this.yMax = yMax;
    }

    public int getArraySize() {
        return arraySize;
    }

    public String getChannelName() {
        return channelName;
    }

    public int getDataType() {
        return dataType;
    }

    public String getDescription() {
        return description;
    }

    public double getOffsetX() {
        return offsetX;
    }

    public double getScaleX() {
        return scaleX;
    }

    public int getTrigger() {
        return trigger;
    }

    public String getXUnits() {
        return xUnits;
    }

    public double getYMax() {
        return yMax;
    }

    public double getYMin() {
        return yMin;
    }

    public String getYUnits() {
        return yUnits;
    }

    /**
     * The internal array itself is returned, so writing into it changes this header's axis and its
     * hash.
     */
    public double[] getXAxisData() {
        return xAxisData;
    }

    public int getNumberOfSequence() {
        return sequenceNumber;
    }

    public double[] getSequenceXAxisData() {
        return seqXAxisData;
    }

    /**
     * True only while the x axis is one supplied through the constructor or setXAxisData.
     */
    boolean hasExtraXAxisData() {
        return extraAxisData;
    }

    /**
     * Number of sequences (the seqXAxisData array is updated here too)
     */
    void setNumberOfSequence(int number) {
        this.sequenceNumber = number;
        // A negative number gets past this check and fails in the allocation below.
        if (number == 0) {
            seqXAxisData = null;
            return;
        }

        // With an explicit axis, each later copy is shifted by (last value + first step) per
        // sequence. For example, axis [0, 1, 3] with number 2 gives offset 3, diff 1 and the
        // second copy [4, 5, 7], so the result is [0, 1, 3, 4, 5, 7]. Reading xAxisData[1]
        // requires at least two axis points.
        seqXAxisData = new double[arraySize * number];
        if (extraAxisData) {
            double offset = xAxisData[arraySize - 1];
            double diff = xAxisData[1] - xAxisData[0];

            for (int j = 0; j < arraySize; j++) {
                seqXAxisData[j] = xAxisData[j];
            }
            for (int i = 1; i < number; i++)
                for (int j = 0; j < arraySize; j++) {
                    seqXAxisData[i * arraySize + j] = xAxisData[j] + (offset + diff) * i;
                }

        } else {
            // The computed axis simply continues the linear formula across all sequences: scaleX
            // 0.5, offsetX 2, arraySize 3 and number 2 give [2, 2.5, 3, 3.5, 4, 4.5].
            for (int i = 0; i < seqXAxisData.length; i++) {
                seqXAxisData[i] = i * scaleX + offsetX;
            }
        }
    }

    /**
     * Applies the same rules as the constructor's axis handling, so a null argument brings the
     * computed axis back.
     */
    void setXAxisData(double[] xAxis) {
        if (xAxis == null) {
            xAxisData = new double[arraySize];
            for (int i = 0; i < arraySize; i++) {
                xAxisData[i] = i * scaleX + offsetX;
            }
            extraAxisData = false;
        } else {
            if (xAxis.length != arraySize) {
                throw new IllegalArgumentException("The arraysize parameter should match the number of x axis values.");
            }
            xAxisData = xAxis;
            extraAxisData = true;
        }

        // Force an update of seqXAxisData
        if (seqXAxisData != null) {
            setNumberOfSequence(sequenceNumber);
        }
    }


    /**
     * Mutable fields and arrays take part, so the hash changes after setMinMax or an axis or
     * sequence update. Doubles are compared as boxed values, so NaN equals NaN and 0.0 differs
     * from -0.0.
     */
    @Override
    public int hashCode() {
        int prime = 31;
        int result = Objects.hash(arraySize, channelName, dataType, description, extraAxisData, offsetX, scaleX,
              sequenceNumber, trigger, xUnits, yMax, yMin, yUnits);
        // Arrays are hashed by content to match the Arrays.equals checks in equals; a null
        // seqXAxisData hashes as 0.
        result = prime * result + Arrays.hashCode(seqXAxisData);
        result = prime * result + Arrays.hashCode(xAxisData);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        TraceHeader other = (TraceHeader) obj;
        return Objects.equals(arraySize, other.arraySize)
              && Objects.equals(channelName, other.channelName)
              && Objects.equals(dataType, other.dataType)
              && Objects.equals(description, other.description)
              && Objects.equals(extraAxisData, other.extraAxisData)
              && Objects.equals(offsetX, other.offsetX)
              && Objects.equals(scaleX, other.scaleX)
              && Objects.equals(sequenceNumber, other.sequenceNumber)
              && Objects.equals(trigger, other.trigger)
              && Objects.equals(xUnits, other.xUnits)
              && Objects.equals(yMax, other.yMax)
              && Objects.equals(yMin, other.yMin)
              && Objects.equals(yUnits, other.yUnits)
              && Arrays.equals(seqXAxisData, other.seqXAxisData)
              && Arrays.equals(xAxisData, other.xAxisData);

    }



}
