package com.bea.compiler.options;

/**
 * An option whose value is one of a fixed list of Strings. The value held is always the String
 * instance from the list, so callers may compare it with ==.
 */
public class StringEnumOption extends Option
{
   private final String[] _choices;

   public StringEnumOption(String key, String defaultValue, String[] choices)
   {
      super(key, choice(choices, defaultValue), false, String.class);
      _choices = choices;
   }

   private static String choice(String[] choices, Object value)
   {
      for (String choice : choices)
         if (choice.equals(value))
            return choice;
      return null;
   }

   Object check(Object value) throws InvalidOptionValueException
   {
      String choice = choice(_choices, value);
      if (choice == null)
         throw invalid(value);
      return choice;
   }
}
