/*
 * Services a helper needs from its environment: checking a source file against a given AST to get
 * a locator, and looking up a type declaration by its full type name.
 */
package com.bea.languages;

import com.bea.compiler.IAst;
import com.bea.compiler.ILocator;
import com.bea.compiler.ISourceFile;
import com.sun.mirror.declaration.TypeDeclaration;

public interface IHelperEnvironment
{
  ILocator checkSourceFile(ISourceFile fileToCheck, IAst ast);
  
  TypeDeclaration getTypeDeclaration(String fullTypeName);
}
