package com.bea.compiler.options;

/**
 * Key, value and read-only flag shared by the option classes. A value is taken when it is an
 * instance of the option's type; a subclass may check more.
 */
abstract class Option implements IOption, Cloneable
{
   private final String _key;
   private final boolean _readOnly;
   private final Class _type;
   private Object _value;

   Option(String key, Object value, boolean readOnly, Class type)
   {
      _key = key;
      _value = value;
      _readOnly = readOnly;
      _type = type;
   }

   public String getKey()
   {
      return _key;
   }

   public Object getValue()
   {
      return _value;
   }

   public void setValue(Object value) throws InvalidOptionValueException
   {
      if (_readOnly)
         throw new InvalidOptionValueException("Option " + _key + " is read-only");
      _value = check(value);
   }

   /**
    * @return the value to store for value
    * @throws InvalidOptionValueException if the option does not take value
    */
   Object check(Object value) throws InvalidOptionValueException
   {
      if (!_type.isInstance(value))
         throw invalid(value);
      return value;
   }

   InvalidOptionValueException invalid(Object value)
   {
      return new InvalidOptionValueException("Invalid value " + value + " for option " + _key);
   }

   /**
    * @return an option with the same key and flag and its own value
    */
   Option copy()
   {
      try
      {
         return (Option) clone();
      }
      catch (CloneNotSupportedException e)
      {
         throw new InternalError(e.toString());
      }
   }
}
