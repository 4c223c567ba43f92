package com.bea.compiler.options;

import com.bea.compiler.DiagnosticResourceCache;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Base of the option sets: a subclass lists its options with their default values in
 * createDefaultOptions. The options are created by createOptions, or on first use when the
 * subclass does not call it; a subclass whose createDefaultOptions reads its own fields calls
 * createOptions in its constructor once they are set. The copy constructor copies the options
 * with their current values.
 */
public abstract class DefaultOptions implements IOptions
{
   /** User-visible names of the keys; may be null. */
   private final DiagnosticResourceCache _resources;
   /** Options by key, in the order createDefaultOptions listed them; null until created. */
   private LinkedHashMap<String, IOption> _map;

   public DefaultOptions()
   {
      this((DiagnosticResourceCache) null);
   }

   /**
    * @param resources the resources holding the user-visible names of the keys
    */
   public DefaultOptions(DiagnosticResourceCache resources)
   {
      _resources = resources;
   }

   /**
    * Copies the options of orig; later changes to either set do not show in the other.
    */
   public DefaultOptions(DefaultOptions orig)
   {
      _resources = orig._resources;
      _map = new LinkedHashMap<String, IOption>();
      for (IOption option : orig.getOptions().values())
         _map.put(option.getKey(), ((Option) option).copy());
   }

   /**
    * Creates the options with their default values (again, when called twice).
    */
   protected void createOptions()
   {
      ArrayList<IOption> list = new ArrayList<IOption>();
      createDefaultOptions(list);
      LinkedHashMap<String, IOption> map = new LinkedHashMap<String, IOption>();
      for (IOption option : list)
         map.put(option.getKey(), option);
      _map = map;
   }

   /**
    * Adds the options of this set, with their default values, to list. This base adds none.
    */
   protected void createDefaultOptions(ArrayList<IOption> list)
   {
   }

   private LinkedHashMap<String, IOption> getOptions()
   {
      if (_map == null)
         createOptions();
      return _map;
   }

   public IOption getOption(String key)
   {
      return getOptions().get(key);
   }

   private Object getValue(String key)
   {
      IOption option = getOption(key);
      if (option == null)
         throw new IllegalArgumentException("No option " + key);
      return option.getValue();
   }

   public boolean getBoolean(String key)
   {
      return ((Boolean) getValue(key)).booleanValue();
   }

   public int getInteger(String key)
   {
      return ((Integer) getValue(key)).intValue();
   }

   public double getDouble(String key)
   {
      return ((Number) getValue(key)).doubleValue();
   }

   public String getString(String key)
   {
      return (String) getValue(key);
   }

   /**
    * @return the text the resources hold for key, or key itself
    */
   public String getFriendlyName(String key)
   {
      String name = _resources == null ? null : _resources.get(key);
      return name == null ? key : name;
   }

   public String getSampleText(String hierarchicalName)
   {
      return null;
   }

   public String getSampleLanguageExtension(String hierarchicalName)
   {
      return null;
   }
}
