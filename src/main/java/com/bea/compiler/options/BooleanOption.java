package com.bea.compiler.options;

/**
 * An option whose value is a Boolean.
 */
public class BooleanOption extends Option
{
   public BooleanOption(String key, boolean defaultValue)
   {
      super(key, Boolean.valueOf(defaultValue), false, Boolean.class);
   }
}
