package com.bea.compiler;

/**
 * This interface is implemented by all ICPLFeature implementations.
 */
public interface ICPLFeature
{
   /**
    * Supplies the ICPL this feature instance works against.
    */
   public void setCPL(ICPL cpl);
}
