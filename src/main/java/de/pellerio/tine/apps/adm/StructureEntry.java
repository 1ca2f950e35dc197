/*
 * Keeps one editable row of a structure description (keyword, format, size, units, limits,
 * tolerances, plot, scale, offset, comment, devices, binding, subsystem) together with a DAQPrm
 * that mirrors it. Both constructors fill the plain fields; the field constructor builds a fresh
 * DAQPrm and marks the entry changed, while the DAQPrm constructor adopts the given object and
 * starts unchanged. Every setter writes the new value to its field and to the DAQPrm in the same
 * call and raises the changed flag, which stays up until setSaved clears it. Equality, hashing and
 * the text form depend on the fifteen plain fields only, never on the DAQPrm or the flag.
 */
package de.pellerio.tine.apps.adm;

import de.pellerio.tine.definitions.TFormat;
import de.pellerio.tine.histUtils.DAQPrm;

import java.util.Objects;

public class StructureEntry implements Cloneable {

    /**
     * Separator that toString puts between consecutive fields.
     */
    private static final char DELIM = ',';

    private String keyword;
    private TFormat format;
    private int size;
    private String units;
    private float maximum;
    private float minimum;
    private float absTolerance;
    private float relTolerance;
    private String plot;
    private float scale;
    private float offset;
    private String comment;
    private String devices;
    private String bind;
    private String subsystem;
    /**
     * Parameter object that the setters keep in step with the fields above; the field constructor
     * creates it, the DAQPrm constructor adopts the caller's object, and getInfo returns this same
     * instance.
     */
    private DAQPrm info;
    /**
     * Raised by the field constructor and by every setter; outside the constructors only setSaved
     * lowers it again.
     */
    private boolean changed = false;

    /**
     * Fills the fields and then builds a new DAQPrm carrying the same values, so the entry starts
     * out changed; format must not be null, since its numeric value is read for the DAQPrm.
     */
    public StructureEntry(String keyword,
                          TFormat format,
                          int size,
                          String units,
                          float maximum,
                          float minimum,
                          float absTolerance,
                          float relTolerance,
                          String plot,
                          float scale,
                          float offset,
                          String comment,
                          String devices,
                          String bind,
                          String subsystem) {
        this.keyword = keyword;
        this.format = format;
        this.size = size;
        this.units = units;
        this.maximum = maximum;
        this.minimum = minimum;
        this.absTolerance = absTolerance;
        this.relTolerance = relTolerance;
        this.plot = plot;
        this.scale = scale;
        this.offset = offset;
        this.comment = comment;
        this.devices = devices;
        this.bind = bind;
        this.subsystem = subsystem;
        // create the DAQPrm object
        this.info = new DAQPrm();
        // Several DAQPrm properties go by other names: relTolerance becomes the percent tolerance,
        // scale and offset the scale factor and scale offset, comment the description, devices the
        // associate and bind the bound-to value.
        this.info.setKey(keyword);
        this.info.setFormat(format.getValue());
        this.info.setSize(size);
        this.info.setUnits(units);
        this.info.setMaximum(maximum);
        this.info.setMinimum(minimum);
        this.info.setAbsTolerance(absTolerance);
        this.info.setPctTolerance(relTolerance);
        this.info.setPlotType(plot);
        this.info.setScaleFactor(scale);
        this.info.setScaleOffset(offset);
        this.info.setDescription(comment);
        this.info.setAssociate(devices);
        this.info.setBoundTo(bind);
        this.info.setSubSystem(subsystem);
        // An entry built from loose values has not been stored anywhere yet, so it counts as
        // unsaved.
        this.changed = true;
    }

    /**
     * Wraps an existing DAQPrm, reading each value back and turning its numeric format into a
     * TFormat through TFormat.valueOf after a cast to short.
     */
    public StructureEntry(DAQPrm info) {
        // Delegating builds a throwaway DAQPrm and raises changed; the next two lines undo both.
        this(info.getKey(),
             TFormat.valueOf((short) info.getFormat()),
             info.getSize(),
             info.getUnits(),
             info.getMaximum(),
             info.getMinimum(),
             info.getAbsTolerance(),
             info.getPctTolerance(),
             info.getPlotType(),
             info.getScaleFactor(),
             info.getScaleOffset(),
             info.getDescription(),
             info.getAssociate(),
             info.getBoundTo(),
             info.getSubSystem());
        // Putting the caller's object back in place of the fresh one makes later setter calls
        // write through to it.
        this.info = info; // set original info
        // An entry read from an existing DAQPrm counts as saved until a setter runs.
        this.changed = false;
    }

    @Override
    public String toString() {
        // Writes the fifteen values in the order of the field constructor's parameters, with a
        // comma between each pair; the format appears through its own toString and the floats in
        // Java float notation, so a maximum of 1 prints as 1.0.
        return new StringBuilder(200)
                .append(keyword)
                .append(DELIM)
                .append(format)
                .append(DELIM)
                .append(size)
                .append(DELIM)
                .append(units)
                .append(DELIM)
                .append(maximum)
                .append(DELIM)
                .append(minimum)
                .append(DELIM)
                .append(absTolerance)
                .append(DELIM)
                .append(relTolerance)
                .append(DELIM)
                .append(plot)
                .append(DELIM)
                .append(scale)
                .append(DELIM)
                .append(offset)
                .append(DELIM)
                .append(comment)
                .append(DELIM)
                .append(devices)
                .append(DELIM)
                .append(bind)
                .append(DELIM)
                .append(subsystem)
                .toString();
    }

    @Override
    public int hashCode() {
        // Hashes the same fifteen values that equals compares, so equal entries hash alike; the
        // floats are boxed to Float first.
        return Objects.hash(absTolerance, bind, comment, devices, format, keyword, maximum, minimum, offset,
                            plot, relTolerance, scale, size, subsystem, units);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (obj == this)
            return true;

        if (! (obj instanceof StructureEntry))
            return false;

        StructureEntry en = (StructureEntry) obj;
        // Objects.equals boxes the float fields to Float, whose equals compares bit patterns: two
        // NaN maxima count as equal, while 0.0f and -0.0f do not. The DAQPrm and the changed flag
        // take no part, so an unsaved copy equals its saved original.
        return Objects.equals(en.keyword, keyword)
                && Objects.equals(en.format, format)
                && Objects.equals(en.size, size)
                && Objects.equals(en.units, units)
                && Objects.equals(en.maximum, maximum)
                && Objects.equals(en.minimum, minimum)
                && Objects.equals(en.absTolerance, absTolerance)
                && Objects.equals(en.relTolerance, relTolerance)
                && Objects.equals(en.plot, plot)
                && Objects.equals(en.scale, scale)
                && Objects.equals(en.offset, offset)
                && Objects.equals(en.comment, comment)
                && Objects.equals(en.devices, devices)
                && Objects.equals(en.bind, bind)
                && Objects.equals(en.subsystem, subsystem);
    }

    @Override
    protected StructureEntry clone() {
        // Copies through the field constructor, so the clone gets its own DAQPrm instead of
        // sharing this one, and it is marked changed even when this entry is not.
        return new StructureEntry(keyword, format, size, units, maximum, minimum, absTolerance, relTolerance,
                                  plot, scale, offset, comment, devices, bind, subsystem);
    }

    /**
     * @return the bind
     */
    public String getBind() {
        return bind;
    }

    /**
     * @param bind the bind to set
     */
    public void setBind(String bind) {
        // Each setter follows this pattern: store the value, mirror it into info, raise changed.
        // Setting the value it already holds still raises the flag, since nothing is compared.
        this.bind = bind;
        this.info.setBoundTo(bind);
        this.changed = true;
    }

    /**
     * @return the comment
     */
    public String getComment() {
        return comment;
    }

    /**
     * @param comment the comment to set
     */
    public void setComment(String comment) {
        this.comment = comment;
        // The comment is stored in the DAQPrm as its description.
        this.info.setDescription(comment);
        this.changed = true;
    }

    /**
     * @return the devices
     */
    public String getDevices() {
        return devices;
    }

    /**
     * @param devices the devices to set
     */
    public void setDevices(String devices) {
        this.devices = devices;
        // The devices text goes to the DAQPrm associate value.
        this.info.setAssociate(devices);
        this.changed = true;
    }

    /**
     * @return the format
     */
    public TFormat getFormat() {
        return format;
    }

    /**
     * @param format the format to set
     */
    public void setFormat(TFormat format) {
        this.format = format;
        // Only the numeric value of the format reaches the DAQPrm; a null format throws here,
        // after the field itself was already assigned.
        this.info.setFormat(format.getValue());
        this.changed = true;
    }

    /**
     * @return the keyword
     */
    public String getKeyword() {
        return keyword;
    }

    /**
     * @param keyword the keyword to set
     */
    public void setKeyword(String keyword) {
        this.keyword = keyword;
        this.info.setKey(keyword);
        this.changed = true;
    }

    /**
     * @return the maximum
     */
    public float getMaximum() {
        return maximum;
    }

    /**
     * @param maximum the maximum to set
     */
    public void setMaximum(float maximum) {
        this.maximum = maximum;
        this.info.setMaximum(maximum);
        this.changed = true;
    }

    /**
     * @return the minimum
     */
    public float getMinimum() {
        return minimum;
    }

    /**
     * @param minimum the minimum to set
     */
    public void setMinimum(float minimum) {
        this.minimum = minimum;
        this.info.setMinimum(minimum);
        this.changed = true;
    }

    /**
     * @return the offset
     */
    public float getOffset() {
        return offset;
    }

    /**
     * @param offset the offset to set
     */
    public void setOffset(float offset) {
        this.offset = offset;
        // The offset becomes the DAQPrm scale offset, which pairs with the scale factor set by
        // setScale.
        this.info.setScaleOffset(offset);
        this.changed = true;
    }

    /**
     * @return the plot
     */
    public String getPlot() {
        return plot;
    }

    /**
     * @param plot the plot to set
     */
    public void setPlot(String plot) {
        this.plot = plot;
        // The plot text is stored in the DAQPrm as its plot type.
        this.info.setPlotType(plot);
        this.changed = true;
    }

    /**
     * @return the scale
     */
    public float getScale() {
        return scale;
    }

    /**
     * @param scale the scale to set
     */
    public void setScale(float scale) {
        this.scale = scale;
        this.info.setScaleFactor(scale);
        this.changed = true;
    }

    /**
     * @return the size
     */
    public int getSize() {
        return size;
    }

    /**
     * @param size the size to set
     */
    public void setSize(int size) {
        this.size = size;
        this.info.setSize(size);
        this.changed = true;
    }

    /**
     * @return the subsystem
     */
    public String getSubsystem() {
        return subsystem;
    }

    /**
     * @param subsystem the subsystem to set
     */
    public void setSubsystem(String subsystem) {
        this.subsystem = subsystem;
        this.info.setSubSystem(subsystem);
        this.changed = true;
    }

    /**
     * @return the absTolerance
     */
    public float getAbsTolerance() {
        return absTolerance;
    }

    /**
     * @param tolerance the absTolerance to set
     */
    public void setAbsTolerance(float tolerance) {
        this.absTolerance = tolerance;
        this.info.setAbsTolerance(tolerance);
        this.changed = true;
    }

    /**
     * @param tolerance the relTolerance to set
     */
    public void setRelTolerance(float tolerance) {
        this.relTolerance = tolerance;
        // The relative tolerance is stored in the DAQPrm as its percent tolerance.
        this.info.setPctTolerance(tolerance);
        this.changed = true;
    }

    /**
     * @return the relTolerance
     */
    public float getRelTolerance() {
        return relTolerance;
    }

    /**
     * @return the units
     */
    public String getUnits() {
        return units;
    }

    /**
     * @param units the units to set
     */
    public void setUnits(String units) {
        this.units = units;
        this.info.setUnits(units);
        this.changed = true;
    }

    /**
     * @return the info
     */
    public DAQPrm getInfo() {
        // Returns the live object, not a copy: changing it directly alters the DAQPrm but neither
        // the fields here nor the changed flag, so equals and toString keep showing the old
        // values.
        return info;
    }

    /**
     * @return the changed
     */
    public boolean isChanged() {
        return changed;
    }

    /**
     * Mark this entry as saved, mean: no change
     */
    void setSaved() {
        // Package-private, so only code in this package can declare an entry saved; it touches
        // nothing but the flag and leaves info as it is.
        this.changed = false;
    }
}
