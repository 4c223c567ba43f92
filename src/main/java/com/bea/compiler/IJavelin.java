/*
 * Top-level compiler object a client holds. It creates and lists applications and keeps the set of
 * languages. It maps file extensions to default languages. It also carries global settings:
 * locale, encoding, class loader, registered feature implementations, annotation processor
 * factories and formatting options.
 */
package com.bea.compiler;

import com.bea.compiler.options.IOptions;
import com.bea.languages.java.IJavaLanguage;
import com.bea.languages.xml.IXmlLanguage;
import com.bea.wlw.filesystem.IFile;
import com.sun.mirror.apt.AnnotationProcessorFactory;

import java.util.List;
import java.util.Locale;
import java.util.Set;

public interface IJavelin
{
   public List<IApplication> getApplications();

   /**
    * One overload also takes an IClientContext, the interface through which a CPL's file listeners
    * are managed; the other takes only a name.
    */
   public IApplication createApplication( String name, IClientContext clientContext );

   public IApplication createApplication( String name );

   public Locale getLocale();

   public void setLocale(Locale locale);

   public ClassLoader getClassLoader();

   public List<ILanguage> getLanguages();

   public ILanguage getLanguage(String name);

   public void addLanguage(ILanguage lang);

   /**
    * Paired with setDefaultLanguageForExtension below; getLanguage(IFile, ICPL) instead answers
    * for one file within a CPL.
    */
   public ILanguage getDefaultLanguageForExtension(String ext);

   public ILanguage getLanguage(IFile di, ICPL cpl);

   public IJavaLanguage getJavaLanguage();

   public IXmlLanguage getXmlLanguage();

   public void setDefaultLanguageForExtension(String ext, ILanguage lang);
   
   public String getEncoding();
   public void setEncoding(String encoding);
   
   /**
    * @return whether or not javelin is running in command line mode.
    */
   public boolean isCommandline();
   
   /**
    * @return set of file extensions that are Java-based.
    */
   public Set<String> getJavaFileExtensions();
   
   /**
    * @return set of file extensions that are XML-based.
    */
   public Set<String> getXmlFileExtensions();

   /**
    * Register a feature implementation.
    */
   public void registerFeature(Class feature, Class impl);
   
   public List<AnnotationProcessorFactory> getAnnotationProcessorFactories();
   
   public IOptions getFormattingOptions();
}
