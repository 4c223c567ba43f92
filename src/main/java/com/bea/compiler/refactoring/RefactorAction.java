/*
 * Immutable description of one refactoring: an id key, a display name, a language that may be
 * null, and the object it acts on. The subject is typed as Object, so subclasses such as
 * MoveAction can pass an IFile.
 */
package com.bea.compiler.refactoring;

import com.bea.compiler.ILanguage;

public class RefactorAction
{
  public RefactorAction(String id, String friendlyName, ILanguage lang, Object subject)
  {
    _id = id;
    _friendlyName = friendlyName;
    _language = lang;
    _subject = subject;
  }
  
  
  public String getID()
  {
    return _id;
  }

  public String getFriendlyName()
  {
    return _friendlyName;
  }
  
  public ILanguage getLanguage()
  {
    return _language;
  }
  
  public Object getSubject()
  {
    return _subject;
  }
  
  
  private final String _id;
  private final String _friendlyName;
  private final ILanguage _language;
  private final Object _subject;
}
