package com.bea.compiler.options;

/**
 * One named option of an IOptions set.
 */
public interface IOption
{
   /**
    * @return the key the option is found under, e.g. "java.braces.class"
    */
   public String getKey();

   /**
    * @return the current value: a Boolean, an Integer, a String or an IFile, depending on the
    *     kind of option
    */
   public Object getValue();

   /**
    * @throws InvalidOptionValueException when the option is read-only or does not take the value
    */
   public void setValue(Object value) throws InvalidOptionValueException;
}
