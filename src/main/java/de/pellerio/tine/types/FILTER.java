package de.pellerio.tine.types;

/** Filter structure consisting of one integer and three float values.
*/
public final class FILTER extends INTFLTFLTFLT
{
	
/** Default constructor, integers and float set to 0
*/
	public FILTER()
	{
		// An integer followed by three floats; the layout and serialization come from
		// INTFLTFLTFLT.
		i1val = 0;
		f1val = 0.0F;
		f2val = 0.0F;
		f3val = 0.0F; 
	}
/** Constructor with one float precision value
*@param <f> float precision value
*/
	public FILTER(float f)
	{
		// A lone float goes into f1val; the integer and other floats are zero.
		i1val = 0;
		f1val = f;
		f2val = 0.0F;
		f3val = 0.0F; 
	}
/** Constructor with one integer value
*@param <i> integer value
*/
	public FILTER(int i)
	{
		// A lone integer goes into i1val; all floats are zero.
		i1val = i;
		f1val = 0.0F;
		f2val = 0.0F;
		f3val = 0.0F; 
	}
/** Constructor with values
*@param <i> integer value
*@param <f1> float value
*@param <f2> float value
*@param <f3> float value
*/
	public FILTER(int i,float f1,float f2, float f3)
	{
		i1val = i;
		f1val = f1;
		f2val = f2;
		f3val = f3; 
	}
}
