package com.bea.compiler.options;

/**
 * An option whose value is any String.
 */
public class StringOption extends Option
{
   public StringOption(String key, String value)
   {
      this(key, value, false);
   }

   public StringOption(String key, String value, boolean readOnly)
   {
      super(key, value, readOnly, String.class);
   }
}
