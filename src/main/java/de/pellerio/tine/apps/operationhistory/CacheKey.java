/*
 * Holds a cached time range, optionally tied to a context string. Equality and hashing cover the
 * context and both bounds, so keys can index hash-based maps. The isMatch methods tell whether a
 * requested range lies inside the cached one.
 */
package de.pellerio.tine.apps.operationhistory;

import java.util.Objects;

class CacheKey {
	final String context;
	final long start;
	final long stop;
	
	CacheKey(String context, long start, long stop) {
		this.context = context;
		this.start = start;
		this.stop = stop;
	}
	
	/**
	 * The context stays null here, so the context-taking isMatch never matches this key for a
	 * non-null context.
	 */
	CacheKey(long start, long stop) {
		this.context = null;
		this.start = start;
		this.stop = stop;
	}

	@Override
    public int hashCode() {
        return Objects.hash(context, start, stop);
    }
	
	@Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // The check compares exact classes, so an instance of a subclass is never equal to a
        // CacheKey.
        if (obj.getClass() != CacheKey.class) {
            return false;
        }

        final CacheKey other = (CacheKey) obj;
        // Note that field == other.field (where each field is a primitive)
        // is less expensive than field.equals(other.field)
        return (Objects.equals(this.context, other.context) && this.start == other.start && this.stop == other.stop);
        
    }

	boolean isMatch(final String context, final long start, final long stop) {
		// Both bounds are inclusive, and a reversed request is rejected: cached 100..200 matches
		// 120..180 and 100..200, but not 90..150 or 180..120. The context argument must be
		// non-null because equals is called on it.
		return context.equals(this.context) && start >= this.start && stop <= this.stop && start <= stop; 
	}
	
	boolean isMatch(final long start, final long stop) {
        return start >= this.start && stop <= this.stop && start <= stop; 
    }
	
}
