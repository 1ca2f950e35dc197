package de.pellerio.tine.types;

/**
 * Four integer address slots; the layout and serialization come from INTINTINTINT.
 */
public final class ADDRESS extends INTINTINTINT {
	/** Default constructor, addresses set to 0
	*/
			public ADDRESS()
			{
				i1val = 0;
				i2val = 0;
				i3val = 0;
				i4val = 0;
			}
	/** Constructor with one address set
	*@param <i> integer value
	*/
			public ADDRESS(int i)
			{
				// A single address goes into the first slot; the other three are zero.
				i1val = i;
				i2val = 0;
				i3val = 0;
				i4val = 0;
			}
	/** Constructor with addresses set
	*@param <i1> integer value
	*@param <i2> integer value
	*@param <i3> integer value
	*@param <i4> integer value
	*/
			public ADDRESS(int i1,int i2,int i3,int i4)
			{
				i1val = i1;
				i2val = i2;
				i3val = i3;
				i4val = i4;
			}
}
