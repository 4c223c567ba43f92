/*
 * Extends the unresolved placeholder with an outer type, modifier flags and an array of member
 * types, so nested names can be located before resolution. getTypeNameIndex walks the outer-type
 * chain to find where the package part of the name ends. getRelativePath and getSignature use that
 * boundary, or the outer signature, to build '$'-joined binary names. The outer type and member
 * types are changed only through setters that call mutate first.
 */
package javelin.java.typesystem;

import com.bea.compiler.IJavelinFile;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An unresolved type that may be nested in an outer type and may contain
 * nested types of its own.
 */
public class UnresolvedNestedClass extends UnresolvedClass
{
  protected ITypeInfo _outerClass;
  /**
   * Kept here because the base class throws from setModifiers and getModifiers; bit 4096 marks the
   * read-only state.
   */
  protected int _flags;
  protected ITypeInfo[] _types = NO_TYPES;

  public UnresolvedNestedClass(Name name, IJavelinFile javFile)
  {
    super(name, javFile);
  }
  
  protected void setModifiers(int flags)
  {
    _flags = flags;
  }

  public int getModifiers()
  {
    return _flags;
  }

  public void setReadOnly()
  {
    // The bit is set once and never cleared, so repeated calls have no further effect.
    if (!isReadOnly())
      setModifier(4096, true);
  }
  
  public boolean isReadOnly()
  {
    return getModifier(4096);
  }
    
  public void setOuterType(ITypeInfo outerType)
  {
    mutate();
    _outerClass = outerType;
  }
  
  public ITypeInfo getOuterType()
  {
    return _outerClass;
  }
  
  public boolean isNested()
  {
    return _outerClass != null;
  }
  
  public void setTypes(ITypeInfo[] types)
  {
    // The caller's array is stored without copying, so later changes to it show through getTypes
    // and getType.
    assert types != null && noNulls(types);
    mutate();
    _types = types;
  }

  public List<? extends ITypeInfo> getTypes()
  {
    if (_types == null)
      return Collections.emptyList();
    else
      return Collections.unmodifiableList(Arrays.asList(_types));
  }
  
  public ITypeInfo getType(String name)
  {
     // Linear search by local name; the first match wins when names repeat.
     int index = getTypeIndex(name);
     
     return index == -1 ? null : _types[index];
  }
  
  public String getSignature()
  {
    if (_outerClass == null)
      return super.getSignature();

    String outerSig = _outerClass.getSignature();
    // Drops the outer signature's trailing ';' before appending, so outer "Lp/Outer;" and part
    // Inner give "Lp/Outer$Inner;".
    outerSig = outerSig.substring(0, outerSig.length() - 1);

    return outerSig +
           '$' +
           getName().getPart() +
           ';';
  }

  public int getTypeNameIndex()
  {
    // The count includes this type. For p.Outer.Inner with a top-level outer type, the count is 2
    // and the length is 3, giving index 1.
    int count = 0;
    
    for (ITypeInfo cur = this; cur!=null;cur=cur.getOuterType() )
      count++;

    int length = _name.getLength();

    return length - count;
  }

  public String getRelativePath()
  {
    StringBuilder sb = new StringBuilder();
    String[] qName = getName().getParts();
    int typeNameIndex = getTypeNameIndex();

    // With index 1, parts [p, Outer, Inner] give "p/Outer$Inner.class".
    for (int i = 0; i < typeNameIndex; i++)    // Up to type-name index, use '/'
      sb.append(qName[i]).append('/');
    for (int i = typeNameIndex; i < qName.length; i++)
    {                                             // After type-name index use '$'
      sb.append(qName[i]);
      if (i < qName.length-1)
        sb.append('$');
    }

    sb.append(".class");

    return sb.toString();
  }
  
  public DeclaredEntity copy()
  {
    // The base copy returns a Clazz without the outer link, so it is restored here.
    Clazz c = (Clazz)super.copy();
    c.setOuterType(_outerClass);
    return c;
  }

  public void print(final String indent)
  {
    // Writes to standard error, indenting two spaces per nesting level and recursing into member
    // types of this class.
    System.err.println(indent + "type: " + _name); 
    if (_types != null)
    {
      String nextIndent = indent + "  ";
      for (int i = 0; i < _types.length; i++)
      {
        ITypeInfo type = _types[i]; 
        if (type instanceof UnresolvedNestedClass)
          ((UnresolvedNestedClass)type).print(nextIndent);
        else
          System.err.println(nextIndent + "type: " + type.getName());
      }
    }
  }
  
  protected int getTypeIndex(String name)
  {
    // Relies on _types being non-null, which holds because the field starts as NO_TYPES and
    // setTypes asserts non-null.
    for (int i = 0 ; i < _types.length ; i++)
    {
      if (_types[i].getLocalName().equals(name))
        return i;
    }

    return -1;
  }
}
