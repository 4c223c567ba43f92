package com.bea.compiler.options;

/**
 * An option whose value is an Integer from min to max, both included.
 */
public class IntegerOption extends Option
{
   private final int _min;
   private final int _max;

   public IntegerOption(String key, int defaultValue, int min, int max)
   {
      super(key, Integer.valueOf(defaultValue), false, Integer.class);
      _min = min;
      _max = max;
   }

   Object check(Object value) throws InvalidOptionValueException
   {
      int i = ((Integer) super.check(value)).intValue();
      if (i < _min || i > _max)
         throw invalid(value);
      return value;
   }
}
