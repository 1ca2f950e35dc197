/*
 * Fixed-size circular store of doubles that overwrites the oldest value once full; getData returns
 * the held values oldest first.
 */
package de.pellerio.tine.apps.fecrc.wdog;

public class RingBuffer
{
   private final double[] data;
   private int startIndex;
   private int size;
   private final int capacity;

   public RingBuffer( int capacity )
   {
      this.capacity = capacity;
      data = new double[capacity];
      startIndex = 0;
      size = 0;
   }

   public double getFirst()
   {
      return size == 0 ? Double.NaN : data[startIndex];
   }

   /**
    * Only the indices are reset; old values remain in data until overwritten.
    */
   public void reset()
   {
      size = 0;
      startIndex = 0;
   }

   /**
    * Example, capacity 3 holding 1,2,3: adding 4 writes index 0, moves startIndex to 1 and keeps
    * size 3, so getData gives 2,3,4. Capacity 0 makes the modulo throw ArithmeticException.
    */
   public void add( double val )
   {
      int idx = ( startIndex + size ) % capacity;
      data[idx] = val;
      startIndex = ( startIndex == idx && size == capacity ) ? startIndex + 1 : startIndex;
      startIndex %= capacity;
      size = size < capacity ? size + 1 : size;
   }

   public double[] getData()
   {
      double[] d = new double[size];

      if ( startIndex == 0 ) // just return a copy of the stored data
      {
         System.arraycopy( data, startIndex, d, 0, size );
      }
      else
      {
         if ( startIndex + size < capacity ) // this is like with pointer 0 just copy
         {
            System.arraycopy( data, startIndex, d, 0, size );
         }
         else // this is the roll-over case
         {
            System.arraycopy( data, startIndex, d, 0, capacity - startIndex );
            System.arraycopy( data, 0, d, capacity - startIndex, startIndex );
         }
      }

      return d;
   }

   public int getSize()
   {
      return size;
   }

}
