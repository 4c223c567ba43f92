package com.bea.compiler;

final public class Pair<F, S>
{
   final public F f;
   final public S s;

   public Pair(F f, S s)
   {
      this.f = f;
      this.s = s;
   }

   public int hashCode()
   {
      return getHashCode(f) ^ getHashCode(s);
   }

   public boolean equals(Object obj)
   {
      if( !(obj instanceof Pair))
         return false;
      Pair other = (Pair)obj;
      return areEqual(f, other.f) && areEqual(s, other.s);
   }

   /**
    * Null-safe hash code: null hashes to 0.
    */
   public static int getHashCode(Object o)
   {
      return o == null ? 0 : o.hashCode();
   }

   /**
    * Null-safe equality: two nulls are equal.
    */
   public static boolean areEqual(Object a, Object b)
   {
      return a == null ? b == null : a.equals(b);
   }
}
