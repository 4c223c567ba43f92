/*
 * Base for language plugins: holds the name, file extensions and owning javelin, and gives
 * defaults that subclasses override. Diagnostic messages load lazily from a resource bundle named
 * after the language and stay cached until clearDiagnosticResources. getLocale and both cache
 * methods are synchronized on the instance. Token classes come from the subclass's getTokenClasses
 * array, indexed by token type. createFile chooses an XML or proxy source file for languages that
 * are not Java-based.
 */
package com.bea.languages;

import com.bea.compiler.DiagnosticResourceCache;
import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelin;
import com.bea.compiler.IJavelinFile;
import com.bea.compiler.ILanguage;
import com.bea.compiler.IToken;
import com.bea.compiler.options.IOptions;
import com.bea.languages.xml.IXmlLanguage;
import com.bea.wlw.filesystem.IFile;

import java.util.Locale;
import java.util.ResourceBundle;

import javelin.ProxySourceFile;
import javelin.xml.XmlSourceFile;

public abstract class Language implements ILanguage
{
  protected Language(String name, String[] fileExtensions, IJavelin javelin)
  {
    // A null name, extension array or javelin fails fast with IllegalArgumentException before any
    // field is set.
    if (name == null)
      throw new IllegalArgumentException("language name was null");

    if (fileExtensions == null)
      throw new IllegalArgumentException("language extension array was null");

    if (javelin == null)
    {
      throw new IllegalArgumentException(
          "Javelin instance in language constructor was null");
    }

    _javelin = javelin;
    _name = name;
    // Cloned here and again in getExtensions, so neither the caller's array nor a returned one can
    // change the stored extensions.
    _extensions = fileExtensions.clone();
  }

  protected Language(String name, IJavelin javelin)
  {
    // The name doubles as the only extension, e.g. name "foo" gives extensions {"foo"}.
    this(name, new String[] {name}, javelin);
  }
  
  protected String getDiagnosticResourceBaseName()
  {
    // E.g. a language named "xml" looks up com.bea.languages.xml.DiagnosticMessages.
    return "com.bea.languages." + getName() + ".DiagnosticMessages";
  }

  public final IJavelin getJavelin()
  {
    return _javelin;
  }

  public final String getName()
  {
    return _name;
  }

  public final synchronized Locale getLocale()
  {
    return _javelin.getLocale();
  }

  public final synchronized void clearDiagnosticResources()
  {
    _diagnosticResourceCache = null;
  }

  public final synchronized DiagnosticResourceCache getDiagnosticResources()
  {
    if (_diagnosticResourceCache != null)
    {
      return _diagnosticResourceCache;
    }

    // Loads with this subclass's class loader and the javelin's current locale.
    ResourceBundle resources = ResourceBundle.getBundle(
        getDiagnosticResourceBaseName(), _javelin.getLocale(), this.getClass().getClassLoader());

    if (resources == null)
    {
      throw new IllegalStateException(
          "invalid language definition or configuration problem: language " +
          getName() + " indicated diagnostic resources could be found as '" +
          getDiagnosticResourceBaseName() +
          "', but the VM could not load anything by that name");
    }

    // Stores the cache and returns it in one statement under the instance lock, so concurrent
    // callers build it only once until it is cleared.
    return _diagnosticResourceCache = new DiagnosticResourceCache(
        resources, null);
  }

  public void init()
  {
    // no - op by default
  }

  public final String getTokenClass(IToken token)
  {
    return getTokenClass(token.getType());
  }

  public String getTokenClass(int tokenType)
  {
    // Indexes the subclass array directly, so a type outside 0 to length-1 throws
    // ArrayIndexOutOfBoundsException.
    return getTokenClasses()[tokenType];
  }

  public final String[] getExtensions()
  {
    return _extensions.clone();
  }

  public boolean acceptsArbitraryFile(IFile file, ICPL cpl)
  {
    return false;
  }

  public boolean isJavaBased()
  {
    return false;
  }
  
  public boolean isXmlBased()
  {
    return false;
  }
  
  public ILanguage getNestedLanguage(IToken jlStartContainerRegionToken)
  {
    return null;
  }
  
  public boolean isPossibleCompletionChar(char ch)
  {
    return false;
  }
  
  public abstract IAnalyzer createAnalyzer(ICPL cpl, IFile ifile);

  public abstract String[] getTokenClasses();

  /*
   * Output file paths for the given source path; null by default.
   */
  public String[] getOutputFile(String sourcePath)
  {
    return null;
  }

  public IJavelinFile createFile(IFile ifile, ICPL cpl)
  {
    // Java-based languages must not reach this path; the check runs only when assertions are
    // enabled.
    assert (!isJavaBased()); // not designed for that language type
    
    if (isXmlBased()) // XML based languages get an XML source file
    {
      // Fetches the language registered as "xml" through the CPL's application and casts it to
      // IXmlLanguage.
      IXmlLanguage xlang = ((IXmlLanguage) cpl.getApplication().getJavelin().getLanguage("xml"));
      return new XmlSourceFile(ifile, cpl, xlang);
    }

    // Every other language gets a proxy source file bound to this language.
    return new ProxySourceFile(ifile, cpl, this);
  }

  public IOptions getFormattingOptions()
  {
    return null;
  }
  
  public Object getExtraInfo(Object key, Object... otherArgs)
  {
    return null;
  }

  private final IJavelin _javelin;
  private final String _name;
  private final String[] _extensions;
  /**
   * Set lazily by getDiagnosticResources and cleared by clearDiagnosticResources; it is touched
   * only inside synchronized methods.
   */
  private DiagnosticResourceCache _diagnosticResourceCache;
}
