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
