/*
 * Symbol table scope: each scope reports its kind as one of the int constants, links outward
 * through getEnclosingScope, and lists its variables, types and methods in raw Lists.
 */
package com.bea.compiler;

import java.util.List;

import javelin.java.typesystem.IField;
import javelin.java.typesystem.ITypeInfo;

/**
 * This class represents a symbol table scope.
 */
public interface IScope
{
   /**
    * Values that getScopeType returns.
    */
   public static final int BLOCK = 0;
   public static final int CLASS_SCOPE = 1;
   public static final int FILE_SCOPE = 2;

   public static interface IVariable
   {
      public boolean isField();
      public String getName();
      public ITypeInfo getType();
      public IAstNode getLocation();
      public IField getField();
   }

   public int getScopeType();
   public IScope getEnclosingScope();
   public List /*IVariable*/ getLocalVariables();
   public List /*ITypeInfo*/ getLocalTypes();
   public List /*IMethod*/ getMethods();
}
