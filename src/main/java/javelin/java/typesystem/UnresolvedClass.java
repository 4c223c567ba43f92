/*
 * Stands in for a type that is known only by qualified name and defining file. It reports
 * resolution state 0 and acts as a one-element type set that yields itself when the given CPL can
 * see it. The file field can be swapped: an archive entry is replaced on first use by a
 * JavaClassFile wrapping this type. For that reason, reads of the file happen under the instance
 * lock. Equality and hashing use the name plus the CPL instance. Modifier and annotation access
 * throws.
 */
package javelin.java.typesystem;

import com.bea.compiler.ICPL;
import com.bea.compiler.IJavelinFile;

import java.util.Collections;
import java.util.List;

import javelin.Application;
import javelin.BaseLanguageFile;
import javelin.CPL;
import javelin.java.JavaClassFile;

/**
 * A placeholder type which we can use to represent a type that has not
 * been resolved yet.
 */
public class UnresolvedClass extends DeclaredEntity implements
    ITypeInfo, ITypeSet
{
  protected final Name _name;
  /**
   * Not final because getDeclaringFile may replace it; every access after construction is under
   * the instance lock.
   */
  private IJavelinFile _file;

  public UnresolvedClass(Name name, IJavelinFile file)
  {
    _name = name;
    _file = file;
  }

  // ITypeInfo stuff
  
  public Name getName()
  {
    return _name;
  }

  public String getLocalName()
  {
    return _name == null? null: _name.getPart();
  }
  
  public boolean isReadOnly()
  {
    return true;
  }

  public int getTypeNameIndex()
  {
    // The last name part is the type name, so for parts [a, b, C] this gives 2.
    return _name.getLength() - 1;
  }

  public synchronized IJavelinFile getDeclaringFile()
  {
    // A missing file yields null here rather than failing.
    if (_file == null)
      return null;
    
    // A non-archive file is returned as it is. An archive entry is replaced in the field by a
    // JavaClassFile wrapping this type, so getCPL, isSource and getDiskFile then work on the
    // wrapper.
    if (!_file.isArchive())
    {
      return _file;
    }
    else
    {
      // Archive entries are replaced by a class file wrapping this type
      _file = new JavaClassFile(this);
      return _file;
    }
  }

  public synchronized IJavelinFile getDiskFile()
  {
    // A binary file is assumed to be a JavaClassFile and is unwrapped to its disk file; this disk
    // file is what TypeSet compares to find duplicate entries.
    if (!_file.isBinary())
      return _file;

    return ((JavaClassFile)_file).getDiskFile();
  }
  
  public synchronized ICPL getCPL()
  {
   return _file.getCPL();
  }
  
  public synchronized boolean isSource()
  {
    return _file.isSource();
  }
  
  public int getResolutionState()
  {
    // Always 0, so TypeSet.addType replaces an entry of this kind with any other type for the same
    // disk file whose state is not negative.
    return 0;
  }

  public List<? extends ITypeInfo> getTypes()
  {
    return Collections.emptyList();
  }
  
  public ITypeInfo getType(String name)
  {
    return null;
  }
  
  public boolean isReferenceType()
  {
    return true;
  }

  public boolean isNullType()
  {
    return false;
  }

  public boolean isVoidType()
  {
    return false;
  }

  public boolean isErrorType()
  {
    return false;
  }

  public boolean isNoType()
  {
    return false;
  }

  public boolean isType()
  {
    return true;
  }

  public boolean isArray()
  {
    return false;
  }

  public boolean isPrimitive()
  {
    return false;
  }

  public boolean isTypeVariable()
  {
    return false;
  }

  public boolean isParameterizedClass()
  {
    return false;
  }

  public boolean isWildcardType()
  {
    return false;
  }

  public boolean isRawType()
  {
    return false;
  }

  public int getTypeCode()
  {
    return -1;
  }

  public int getNonRecursiveHashCode()
  {
    // Kept consistent with equals; this type has no nested structure to recurse into.
    return hashCode();
  }
  
  public boolean equalsNonRecursive(Object other)
  {
    return equals(other);
  }
  
  public boolean isNested()
  {
    return false;
  }

  public boolean isAnonymous()
  {
    return false;
  }

  public boolean isLocal()
  {
    return false;
  }

  public boolean isDeprecated()
  {
    assert getResolutionState() >= 2;    // fail if some code hasn't checked this yet
    return super.isDeprecated();
  }

  /**
   * @return always returns null, because this class is always top-level.
   */
  public ITypeInfo getOuterType()
  {
    return null;
  }

  protected IClass getOuterClass()
  {
    return null;
  }

  public void setOuterType(ITypeInfo outer)
  {
    // No effect
  }

  public boolean isResolvedAnnotations()
  {
    return false;
  }

  public void setResolvedAnnotations()
  {
    throw new IllegalStateException("Should never get called");
  }

  public ITypeInfo reset()
  {
    return this;
  }

  public String getSignature()
  {
    return makeSig(_name);
  }

  public String getDisplayName()
  {
    return _name.toString();
  }

  public String getSimpleName()
  {
    return _name.getID();
  }

  public void setReadOnly()
  {
    // No-op
  }

  public boolean hasCanonicalName()
  {
    return true;
  }

  protected void setModifiers(int flags)
  {
    throw new IllegalStateException("Should never be called");
  }

  public int getModifiers()
  {
    throw new IllegalStateException("Should never be called");
  }

  public void setAnnotations(IAnnotation[] annotations)
  {
    throw new IllegalStateException("Should never be called");
  }

  public List<IAnnotation> getAnnotations()
  {
    throw new IllegalStateException();
  }

  public IPackage getPackage()
  {
    // The application is read from the file's CPL under the lock. A type with no package qualifier
    // maps to the root package, and any other to the package with that name.
    Name pkgName = getPackageName();
    Application app = null;
    synchronized (this) 
    {
     app = (Application)_file.getCPL().getApplication();
    }
    if (pkgName == null)
    {
      return app.getRootPackage();
    }
    return app.getPackage(pkgName);
  }

  public Name getPackageName()
  {
    // The package is the qualifier of the top-level type's name, so nested names resolve to their
    // outermost type's package.
    return getTopType().getName().getQualifier();
  }

  public String getRelativePath()
  {
    // Every name part is treated as a path segment; UnresolvedNestedClass overrides this to join
    // nested parts with '$'.
    String result = getName().toString('/') + ".class";
    return result;
  }

  /*pp*/ static String getTypeName(ITypeInfo type)
  {
    // Joins the parts from the type-name index onward with '$'; for parts [p, Outer, Inner] and
    // index 1 the result is "Outer$Inner".
    int typeNameIndex = type.getTypeNameIndex();
    String[] qName = type.getName().getParts();
    StringBuilder buffer = new StringBuilder();
    for (int i = typeNameIndex; i < qName.length; i++)
    {
      if (i > typeNameIndex)
        buffer.append('$');
      buffer.append(qName[i]);
    }
    return buffer.toString();
  }

  /*pp*/ static String makeSig(Name name)
  {
    // For parts [java, lang, String] this builds "Ljava/lang/String;".
    String[] parts = name.getParts();
    StringBuilder buf = new StringBuilder();
    buf.append('L');
    for (int i = 0; i < parts.length; i++)
    {
      if (i != 0)
        buf.append('/');        // nested qualifier
      buf.append(parts[i]);
    }
    buf.append(';');
    return buf.toString();
  }

  /**
   * Object overrides
   */

  public int hashCode()
  {
    // Matches equals, which accepts any ITypeInfo with an equal name and the same CPL instance, so
    // a resolved type of the same name can equal this placeholder.
    return _name.hashCode() ^ getCPL().hashCode();
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof ITypeInfo))
      return false;
    if (obj == this)
      return true;
    ITypeInfo other = (ITypeInfo) obj;
    if (_name.equals(other.getName()) && getCPL() == other.getCPL())
      return true;
    return false;
  }
  
  /**
   * ITypeSet stuff
   */

  public ITypeInfo getType(ICPL icpl)
  {
    CPL cpl = (CPL)icpl;
    // The placeholder is its own single member; a CPL that cannot see it gets null.
    if (cpl.isTypeVisible(this))
      return this;
    else
      return null;
  }
  
  public int size()
  {
    // Always 1, matching getType(ICPL) returning at most this type.
    return 1;
  }

  public DeclaredEntity copy()
  {
    // The copy is a plain Clazz at state 0. Calling getDeclaringFile may first swap an archive
    // entry for its class-file wrapper, and the cast requires the resulting file to be a
    // BaseLanguageFile.
    return new Clazz(_name, (BaseLanguageFile) getDeclaringFile(),
                     getResolutionState());
  }
}
