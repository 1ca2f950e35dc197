/*
 * Editable model of an archive trigger: its names, description, queue size, record setting and
 * depth, plus an ordered list of event steps. Each setter and each step change recomputes the
 * changed flag. It does this by comparing the current state with the ARBQS the trigger was built
 * from, including the step count taken at load, each step's own comparison and whether steps were
 * swapped. Negative values carry meaning: a depth below zero marks the trigger for deletion, and a
 * queue size below zero marks it disabled. toARBQS converts the trigger fields back, without the
 * context or the steps.
 */
package de.pellerio.tine.apps.eadm;

import de.pellerio.tine.eventArchive.ARBQS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class Trigger implements Cloneable {

	/**
	 * Baseline for change detection; null for a new trigger, which then always counts as changed.
	 * transient keeps it out of Java serialization.
	 */
	private transient ARBQS original;
	private String context;
	private String name;
	private String extension;
	private String description;
	private int maxQueueSize;
	private int depthInMonths;
	private int recordEvents;
	private final List<EventStep> steps;
	/**
	 * Step count at the last non-null setEventSteps call; any different count counts as a change.
	 */
	private int originalStepNumber;
	private boolean changed;
	private boolean stepsLoaded;
	/**
	 * Set by every swap and not cleared by swapping back, so a reordered trigger stays changed
	 * until setStepsReordered(false).
	 */
	private boolean stepsReordered;
	/**
	 * False only for triggers built from an ARBQS; the no-argument constructor, and therefore
	 * clone, leave it true.
	 */
	private boolean local;

	/**
	 * Each setter calls setChanged while original is still null, so changed is true along the way.
	 * setOriginal comes last, and the flags are then set so a freshly loaded trigger counts as
	 * unchanged and not local.
	 */
	public Trigger(String aContext, ARBQS aQS) {
		steps = new ArrayList<EventStep>();
		originalStepNumber = 0;
		changed = false;
		stepsLoaded = false;
		stepsReordered = false;
		local = true;
		this.setName(aQS.getTrigger());
		this.setExtension(aQS.getExtension());
		this.setDescription(aQS.getDescription());
		this.setMaxQueueSize(aQS.getMaxQueueSize());
		this.setRecordEvents(aQS.getRecordEvents());
		this.setDepthInMonths(aQS.getDepthInMonths());
		this.setContext(aContext);
		this.setOriginal(aQS);
		this.changed = false;
		this.local = false;
	}

	public Trigger() {
		steps = new ArrayList<>();
		originalStepNumber = 0;
		changed = false;
		stepsLoaded = false;
		stepsReordered = false;
		local = true;
		this.setOriginal(null);
		this.setName("");
		this.setExtension("");
		this.setDescription("");
		this.setContext("");
		this.setMaxQueueSize(0);
		this.setDepthInMonths(0);
		this.setRecordEvents(0);
		// Without an original, sameAsOriginal returns false, so a new trigger counts as changed.
		this.changed = true;
		this.local = true;
	}

	@Override
	public String toString() {
		return getName() + "; desc=" + getDescription() + "; depth=" + getDepthInMonths();
	}

	public ARBQS toARBQS() {
		ARBQS tQS = new ARBQS();
		tQS.setTrigger(this.name);
		tQS.setDepthInMonths(this.depthInMonths);
		tQS.setDescription(this.description);
		tQS.setExtension(this.extension);
		tQS.setRecordEvents(this.recordEvents);
		tQS.setMaxQueueSize(this.maxQueueSize);
		return tQS;
	}

	public boolean isMarkedForDeletion() {
		// markForDeletion stores -1, but any negative depth counts as marked.
		return this.depthInMonths < 0;
	}

	public void markForDeletion() {
		setDepthInMonths(-1);
	}

	public boolean isEnabled() {
		return maxQueueSize >= 0;
	}

	public void setEnabled(boolean aEnabled) {
		// Enabling sets the queue size to 0 and disabling sets -1, so a positive queue size is
		// replaced by either call.
		if (aEnabled) {
			setMaxQueueSize(0);
		} else {
			setMaxQueueSize(-1);
		}
		setChanged();
	}

	public int getMaxQueueSize() {
		return maxQueueSize;
	}

	public ARBQS getOriginal() {
		return original;
	}

	public String getContext() {
		return context;
	}

	public String getName() {
		return name;
	}

	public String getExtension() {
		return extension;
	}

	public String getDescription() {
		return description;
	}

	public int getDepthInMonths() {
		return depthInMonths;
	}

	public int getRecordEvents() {
		return recordEvents;
	}

	public int getOriginalStepNumber() {
		return originalStepNumber;
	}

	public void setMaxQueueSize(int aMaxQueueSize) {
		this.maxQueueSize = aMaxQueueSize;
		setChanged();
	}

	public void setOriginal(ARBQS aQS) {
		this.original = aQS;
		setChanged();
	}

	public void setContext(String aContext) {
		this.context = aContext;
		setChanged();
	}

	public void setName(String aName) {
		this.name = aName;
		setChanged();
	}

	public void setExtension(String aExtension) {
		this.extension = aExtension;
		setChanged();
	}

	public void setDescription(String aDescription) {
		this.description = aDescription;
		setChanged();
	}

	public void setDepthInMonths(int aDepthInMonths) {
		this.depthInMonths = aDepthInMonths;
		setChanged();
	}

	public void setRecordEvents(int aRecordEvents) {
		this.recordEvents = aRecordEvents;
		setChanged();
	}

	void setEventSteps(EventStep[] aSteps) {
		// Sets the baseline step count but neither recomputes changed nor sets each step's parent
		// trigger. With null, the list is emptied and the previous baseline is kept.
		steps.clear();
		if (aSteps != null) {
			for (EventStep s : aSteps)
				steps.add(s);
			originalStepNumber = steps.size();
		}
		stepsLoaded = true;
	}

	public EventStep[] getEventSteps() {
		// Returns a new array on each call, so editing the array leaves the list alone; the step
		// objects themselves are shared.
		return steps.toArray(new EventStep[steps.size()]);
	}

	public void addEventStep(EventStep step) {
		// The step gets this trigger as its parent before it joins the list.
		step.setParentTrigger(this);
		steps.add(step);
		setChanged();
	}

	/**
	 * Removes the EventStep at the given index
	 */
	public void removeEventStepAt(int aIndex) {
		// An index outside the list makes List.remove throw IndexOutOfBoundsException before
		// changed is recomputed.
		steps.remove(aIndex);
		setChanged();
	}

	public void setNotChanged() {
		changed = false;
	}

	public boolean isChanged() {
		return changed;
	}

	boolean isStepsLoaded() {
		return this.stepsLoaded;
	}

	public boolean isLocal() {
		return local;
	}

	public boolean isStepsReordered() {
		return stepsReordered;
	}

	public void setStepsReordered(boolean b) {
		this.stepsReordered = b;
	}

	public void setChanged() {
		// Recomputed rather than simply set, so edits that restore the original values make the
		// trigger unchanged again.
		changed = !sameAsOriginal();
	}

	private boolean sameAsOriginal() {
		if (original == null)
			return false;
		boolean b = Objects.equals(this.name, original.getTrigger());
		b = b && Objects.equals(this.extension, original.getExtension());
		b = b && Objects.equals(this.description, original.getDescription());
		b = b && this.maxQueueSize == original.getMaxQueueSize();
		b = b && this.recordEvents == original.getRecordEvents();
		b = b && this.depthInMonths == original.getDepthInMonths();
		if (!b)
			return false;
		// Trigger itself identical to original so far
		if (steps.size() != originalStepNumber)
			return false;
		// Even with the same count and order, a single step that differs from its own original
		// marks the trigger changed.
		if (steps.stream().anyMatch(s -> !s.sameAsOriginal()))
			return false;
		return !isStepsReordered();
	}

	private void swapEventSteps(int i, int j) {
		Collections.swap(this.steps, i, j);
		setStepsReordered(true);
		setChanged();
	}

	public void moveSelectedEventStepUp(EventStep step) {
		int idx = this.steps.indexOf(step);
		// idx is -1 when the step is not in the list and 0 when it is already first; both cases
		// leave the order alone.
		if (idx <= 0)
			return;
		swapEventSteps(idx, idx - 1);
	}

	public void moveSelectedEventStepDown(EventStep step) {
		int idx = this.steps.indexOf(step);
		// Example with three steps: the last step has idx 2, which equals size - 1, so it stays
		// put.
		if (idx < 0 || idx >= this.steps.size() - 1)
			return;
		swapEventSteps(idx, idx + 1);
	}

	@Override
	public int hashCode() {
		// Includes the changed flag and all editable fields, so the hash shifts with every edit. A
		// Trigger stored as a key in a hash collection must not be edited while there.
		return Objects.hash(this.changed, this.context, this.depthInMonths, this.description, this.extension, this.local,
				this.name, this.originalStepNumber, this.recordEvents, this.steps, this.stepsLoaded, this.maxQueueSize);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Trigger other = (Trigger) obj;
		// Step lists are compared through their elements' equals. The original ARBQS and
		// stepsReordered take no part.
		return changed == other.changed && Objects.equals(context, other.context)
				&& Objects.equals(this.depthInMonths, other.depthInMonths)
				&& Objects.equals(this.description, other.description)
				&& Objects.equals(this.extension, other.extension) && Objects.equals(this.local, other.local)
				&& Objects.equals(this.name, other.name)
				&& Objects.equals(this.originalStepNumber, other.originalStepNumber)
				&& Objects.equals(this.recordEvents, other.recordEvents)
				&& Objects.equals(this.maxQueueSize, other.maxQueueSize)
				&& Objects.equals(this.steps, other.steps) && Objects.equals(this.stepsLoaded, other.stepsLoaded);
	}

	@Override
	public Trigger clone() {
		// Starts from the no-argument constructor and assigns fields directly, bypassing the
		// setters, so changed is not recomputed and is copied at the end. local stays true and
		// stepsReordered false.
		Trigger tNew = new Trigger();
		tNew.context = this.context;
		tNew.depthInMonths = this.depthInMonths;
		tNew.description = this.description;
		tNew.extension = this.extension;
		tNew.name = this.name;
		tNew.original = this.original;
		tNew.recordEvents = this.recordEvents;
		tNew.stepsLoaded = this.stepsLoaded;
		tNew.originalStepNumber = this.originalStepNumber;
		tNew.maxQueueSize = this.maxQueueSize;
		// Each step is cloned with the new trigger passed in, so clone and source hold separate
		// step objects.
		steps.stream().map(c -> c.clone(tNew)).forEach(tNew.steps::add);
		tNew.changed = this.changed;
		return tNew;
	}
}
