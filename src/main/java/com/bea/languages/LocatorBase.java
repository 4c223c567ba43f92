/*
 * Default ILocator pieces: the language is taken from the locator's AST, and cookies are ignored,
 * so setCookie stores nothing and getCookie always returns null.
 */
package com.bea.languages;

import com.bea.compiler.ILanguage;
import com.bea.compiler.ILocator;

public abstract class LocatorBase implements ILocator
{
  public ILanguage getLanguage()
  {
    return getAst().getLanguage();
  }

  public void setCookie(Object key, Object cookie)
  {
  }

  public Object getCookie(Object key)
  {
    return null;
  }
}
