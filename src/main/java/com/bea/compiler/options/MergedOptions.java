package com.bea.compiler.options;

import java.util.ArrayList;

/**
 * The union of several option sets. A key is looked up in the sets in the order they were
 * merged, so the first set with an option for it answers; the sets themselves are shared, not
 * copied. Of DefaultOptions it uses the typed getters, which read the options through getOption.
 */
public class MergedOptions extends DefaultOptions
{
   private final ArrayList<IOptions> _merged = new ArrayList<IOptions>();

   public MergedOptions()
   {
   }

   public void mergeOptions(IOptions options)
   {
      _merged.add(options);
   }

   public IOption getOption(String key)
   {
      for (IOptions options : _merged)
      {
         IOption option = options.getOption(key);
         if (option != null)
            return option;
      }
      return null;
   }

   /**
    * @return the first merged set with a root key that is name or a prefix of it, or null
    */
   private IOptions getOwner(String name)
   {
      for (IOptions options : _merged)
         for (String root : options.getRootKeys())
            if (name.equals(root) || name.startsWith(root + "."))
               return options;
      return null;
   }

   public String getFriendlyName(String key)
   {
      IOptions owner = getOwner(key);
      return owner == null ? key : owner.getFriendlyName(key);
   }

   /**
    * @return the root keys of all merged sets, each once
    */
   public String[] getRootKeys()
   {
      ArrayList<String> roots = new ArrayList<String>();
      for (IOptions options : _merged)
         for (String root : options.getRootKeys())
            if (!roots.contains(root))
               roots.add(root);
      return roots.toArray(new String[roots.size()]);
   }

   public String getSampleText(String hierarchicalName)
   {
      IOptions owner = getOwner(hierarchicalName);
      return owner == null ? null : owner.getSampleText(hierarchicalName);
   }

   public String getSampleLanguageExtension(String hierarchicalName)
   {
      IOptions owner = getOwner(hierarchicalName);
      return owner == null ? null : owner.getSampleLanguageExtension(hierarchicalName);
   }

   /**
    * @return the union of copies of the merged sets
    */
   public MergedOptions cloneOptions()
   {
      MergedOptions result = new MergedOptions();
      for (IOptions options : _merged)
         result.mergeOptions(options.cloneOptions());
      return result;
   }
}
