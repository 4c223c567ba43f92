package com.bea.compiler;

/**
 * The result of <code>check</code>.
 */
public interface ICheckResult
{
   /**
    * Compares this result to another result.
    * @param cr2 - The other result to compare to this result.
    * @return true if and only if there is a change between the two results
    */
   public boolean diff(ICheckResult cr2);

}
