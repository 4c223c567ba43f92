package com.bea.compiler;

import com.bea.compiler.client.CodeHelper;
import com.bea.languages.IHelperEnvironment;

/**
 * An object which precomputes and keeps around structured language
 * information.
 *
 */
public interface ILocator
{
   /**
    * getType tells how to interpret the raw Object returned by get.
    */
   public static interface INameInfo
   {
      public int getType();
      public Object get();
   }

   /**
    * @return the associated ast
    */
   public IAst getAst();

   /**
    * Let you find the associated <code>Language</code> for
    * a <code>Locator</code>.
    * @return the associated <code>ILanguage</code>
    */
   public ILanguage getLanguage();

   public CodeHelper createCodeHelper(IHelperEnvironment env);

   /**
    * Arbitrary per-locator key/value storage, read back through getCookie.
    */
   public void setCookie(Object key, Object value);

   public Object getCookie(Object key);

   public ICheckResult getCheckResult();

   /**
    * With aggregateUpstream, this locator's diagnostics merged with those of its AST (syntax errors among them);
    * without it, this locator's own list alone.
    */
   public DiagnosticList getDiagnosticList(boolean aggregateUpstream);

}
