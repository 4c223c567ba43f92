/*
 * Immutable three-field value; equals and hashCode compare and combine the fields through Pair's
 * helpers.
 */
package com.bea.compiler;

final public class Triple<F, S, T>
{
   final public F f;
   final public S s;
   final public T t;

   public Triple(F f, S s, T t)
   {
      this.f = f;
      this.s = s;
      this.t = t;
   }

   /**
    * XOR ignores order, so (a,b,c) and (c,b,a) get the same hash and only equals separates them.
    */
   public int hashCode()
   {
      return Pair.getHashCode(f) ^ Pair.getHashCode(s) ^ Pair.getHashCode(t);
   }

   public boolean equals(Object obj)
   {
      if( !(obj instanceof Triple))
         return false;
      Triple other = (Triple)obj;
      return Pair.areEqual(f, other.f) && Pair.areEqual(s, other.s) && Pair.areEqual(t, other.t);
   }
}
