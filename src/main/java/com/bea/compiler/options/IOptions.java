package com.bea.compiler.options;

/**
 * A set of options (formatting or refactoring), looked up by key. Keys are dotted names under
 * one of the root keys, e.g. "java.braces.class" under "java.braces".
 */
public interface IOptions
{
   /**
    * @return the option with this key, or null if there is none
    */
   public IOption getOption(String key);

   /**
    * The typed getters throw IllegalArgumentException for a key without an option.
    */
   public boolean getBoolean(String key);

   public int getInteger(String key);

   public double getDouble(String key);

   public String getString(String key);

   /**
    * @return the user-visible text for a key, or the key itself when there is none
    */
   public String getFriendlyName(String key);

   /**
    * @return the keys the options are grouped under
    */
   public String[] getRootKeys();

   /**
    * @return text that shows the effect of the options under a root key, or null
    */
   public String getSampleText(String hierarchicalName);

   /**
    * @return the file extension of the language of the sample text, or null
    */
   public String getSampleLanguageExtension(String hierarchicalName);

   /**
    * @return a copy whose option values can be changed independently of these
    */
   public IOptions cloneOptions();
}
