package com.bea.compiler;

import com.bea.compiler.options.IOptions;
import com.bea.wlw.filesystem.IFile;

import java.util.Locale;

/**
 * Describes one language: its name, tokens, extensions, nesting rules and formatting defaults.
 */
public interface ILanguage
{

   /**
    * Type indicating the type of a language
    */
   static enum LanguageType
   {
      /**
       * Each constant overrides both abstract predicates, so a new constant must implement both.
       * ROOT_ONLY may only be a file's root language.
       */
      ROOT_ONLY
      {
         public boolean canProcessAsNestedLang()
         {
            return false;
         }
         public boolean canProcessAsTopLevelLang()
         {
            return true;
         }
      },
      /**
       * May only appear nested inside another language, never as a file's root.
       */
      NESTED_ONLY
      {
         public boolean canProcessAsNestedLang()
         {
            return true;
         }
         public boolean canProcessAsTopLevelLang()
         {
            return false;
         }
      },
      /**
       * Accepted both as a file's root language and nested.
       */
      BOTH
      {
         public boolean canProcessAsNestedLang()
         {
            return true;
         }
         public boolean canProcessAsTopLevelLang()
         {
            return true;
         }
      };
      
      /**
       * Whether a language can be nested inside another language.
       */
      public abstract boolean canProcessAsNestedLang();
      
      /**
       * Whether a language can be the root language of a file.
       */
      public abstract boolean canProcessAsTopLevelLang();
   };

   /**
    * The returned value decides, through its two predicates, whether this language may be a file's
    * root, nested, or both.
    */
   LanguageType getLanguageType();
   
   /**
    * Get the containing <code>Javelin</code> for the language
    * @return the containing <code>Javelin</code>
    */
   public IJavelin getJavelin();

   /**
    * Get the immutable name of this language
    * @return the name
    */
   public String getName();

   /**
    * Accessor to ask if this language closely resembles Java in its overall
    * feature set.
    * @return boolean
    */
   public boolean isJavaBased();

   /**
    * Accessor to ask if this language closely resembles XML in its overall
    * feature set.
    * @return boolean
    */
   public boolean isXmlBased();

   /**
    * Get the locale specifier used for diagnostics and compat checking
    * @return the <code>Locale</code>
    */
   public Locale getLocale();

   /**
    * Get a reference to the stored diagnostic resources
    * for this <code>ILanguage</code>
    * @return the ressources
    */
   public DiagnosticResourceCache getDiagnosticResources();

   /**
    * Get a list of supported stylesheet token classes
    * @return the list of classes
    */
   public String[] getTokenClasses();

   /**
    * Lookup the token class string for a specific token
    * instance. Returns null if not appropriate for the
    * given syntax.
    * @param token the token
    * @return the token class
    */
   public String getTokenClass(IToken token);

   /**
    * Lookup the token class string for a specific token type
    * otherwise same as <code>getTokenClass(IToken)</code>
    * integer parameter is faster since it does not require
    * the creation of a new <code>IToken</code> instance
    * @param token the token
    * @return the token class
    */
   public String getTokenClass(int token);

   /**
    * Given a token instance, return a nested language
    * associated with it if any. This method will be
    * useful for doing implicit syntax highlighting and
    * other per-nested region info.
    * @param token the token
    * @return the nested language
    */
   public ILanguage getNestedLanguage(IToken token);

   /**
    * Get a list of file extensions associated with this language.
    * @return the extensions
    */
   public String[] getExtensions();

   /**
    * Called after a initial language loading step is completed to
    * allow for a special setup step which operates outside
    * of the static initializer code.
    */
   public void init();

   /**
    * Predicate that answers whether or not comp engine plugins
    * such as the Completion Helper should ask for completion lists
    * when the editor receives input of this character.
    * This method should be fast to allow it to be called from editor triggers.
    * @param ch the character to compare
    * @return the result of this query
    */
   public boolean isPossibleCompletionChar(char ch);

   /**
    * Predicate that answers whether or not compiler components should
    * participate with files of this kind alongside more typical file extensions
    * for the given file and CPL.
    */
   public boolean acceptsArbitraryFile(IFile file, ICPL cpl);

   /**
    * Get default format options for the language.
    * @return the Options object
    */
   public IOptions getFormattingOptions();
   
   /**
    * Interface for any additional languages-specific features.
    * Usage of this interface should be kept to a minimum to
    * promote code simplicity.
    * @param key the kind of information desired
    * @param data additional arguments for the query
    * @return an object of the appropriate type or <code>null</code>
    */
   public Object getExtraInfo(Object key, Object... data);
   
   /**
    * Returns an array, so one input path may map to several output paths.
    */
   public String[] getOutputFile(String inputPath);
   
}
