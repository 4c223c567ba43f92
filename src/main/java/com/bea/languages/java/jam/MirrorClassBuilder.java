/*
 * Builds and fills JAM class models from annotation-processing mirror declarations. build looks a
 * type up by qualified name in the processing environment. It then creates an MClass with this
 * object as its populator and stores the TypeDeclaration as the class artifact. populate later
 * reads that artifact back and copies modifiers, supertypes, fields, methods, constructors, nested
 * types, source positions, annotations and doc comments. Type references go through
 * getJamTypeName, and mirror modifiers become reflection bit flags. init must run before
 * annotation values are populated, because their types are resolved through the class loader of
 * the stored element context.
 */
package com.bea.languages.java.jam;

import org.apache.xmlbeans.impl.jam.JClass;
import org.apache.xmlbeans.impl.jam.internal.elements.ElementContext;
import org.apache.xmlbeans.impl.jam.mutable.MAnnotatedElement;
import org.apache.xmlbeans.impl.jam.mutable.MAnnotation;
import org.apache.xmlbeans.impl.jam.mutable.MClass;
import org.apache.xmlbeans.impl.jam.mutable.MComment;
import org.apache.xmlbeans.impl.jam.mutable.MConstructor;
import org.apache.xmlbeans.impl.jam.mutable.MElement;
import org.apache.xmlbeans.impl.jam.mutable.MField;
import org.apache.xmlbeans.impl.jam.mutable.MInvokable;
import org.apache.xmlbeans.impl.jam.mutable.MMethod;
import org.apache.xmlbeans.impl.jam.mutable.MParameter;
import org.apache.xmlbeans.impl.jam.mutable.MSourcePosition;
import org.apache.xmlbeans.impl.jam.provider.JamClassBuilder;
import org.apache.xmlbeans.impl.jam.provider.JamClassPopulator;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.AnnotationMirror;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.AnnotationTypeElementDeclaration;
import com.sun.mirror.declaration.AnnotationValue;
import com.sun.mirror.declaration.ClassDeclaration;
import com.sun.mirror.declaration.ConstructorDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.EnumConstantDeclaration;
import com.sun.mirror.declaration.EnumDeclaration;
import com.sun.mirror.declaration.ExecutableDeclaration;
import com.sun.mirror.declaration.FieldDeclaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.declaration.MethodDeclaration;
import com.sun.mirror.declaration.Modifier;
import com.sun.mirror.declaration.ParameterDeclaration;
import com.sun.mirror.declaration.TypeDeclaration;
import com.sun.mirror.type.AnnotationType;
import com.sun.mirror.type.ArrayType;
import com.sun.mirror.type.ClassType;
import com.sun.mirror.type.DeclaredType;
import com.sun.mirror.type.EnumType;
import com.sun.mirror.type.InterfaceType;
import com.sun.mirror.type.ReferenceType;
import com.sun.mirror.type.TypeMirror;
import com.sun.mirror.util.SourcePosition;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MirrorClassBuilder extends JamClassBuilder implements JamClassPopulator
{
  /**
   * Keeps the processing environment that build uses to look up type declarations by qualified
   * name.
   */
  public MirrorClassBuilder(AnnotationProcessorEnvironment env)
  {
    _env = env;
  }

	/**
	 * Besides the base setup, keeps the element context, whose class loader resolves annotation
	 * value types in populateAnnotation, so this must run before populate meets any annotation
	 * value.
	 */
	public void init(ElementContext ctx) {
    super.init(ctx);
    _ctx = ctx;
  }

  public MClass build(String pkgName, String className)
  {
    String fqname = className;
    // A blank or whitespace-only package means the default package: ("a.b", "C") gives "a.b.C",
    // while ("", "C") gives just "C".
    if (pkgName.trim().length() > 0)
      fqname = pkgName + "." + className;
    TypeDeclaration td = null;
    // An empty name is never looked up. A class that is not found gives null, so JAM makes it an
    // unresolved class.
    if (!"".equals(fqname)) {
      td = getEnv().getTypeDeclaration(fqname);
    }
    if (td == null) {
      return null;
    }
    String[] importSpecs = getImportSpecs(td);
    // Passing this as the populator lets JAM call populate(MClass) later, and that call depends on
    // the artifact set on the next line.
    MClass out = createClassToBuild(pkgName, className, importSpecs, this);
    out.setArtifact(td);
    return out;
  }

    /**
     * Returns no import specs, so each built class gets an empty import list unless a subclass
     * overrides this.
     */
    protected String[] getImportSpecs(TypeDeclaration td) {
	    return new String[0];
    }

    public void populate(MClass dest)
  {
    // The artifact must already hold a TypeDeclaration, set either by build or by the nested-type
    // loop below.
    TypeDeclaration td = (TypeDeclaration)dest.getArtifact();
    dest.setModifiers(mirrorModifiers2ReflectionModifiers(td));
    // The interface flag is set before methods are added, because each method reads
    // dest.isInterface() to decide whether to force the PUBLIC bit.
    dest.setIsInterface(td instanceof InterfaceDeclaration);
    dest.setIsEnumType(td instanceof EnumDeclaration);
    dest.setIsAnnotationType(td instanceof AnnotationTypeDeclaration);

    // first, interfaces - nothing special to do.
    Collection<InterfaceType> interfaces = td.getSuperinterfaces();
    if (interfaces != null)
    {
      for ( Iterator<InterfaceType> it = interfaces.iterator(); it.hasNext(); )
      {
        dest.addInterface(getJamTypeName(it.next()));
      }
    }

    // now the fields
    Collection<FieldDeclaration> fields = td.getFields();
    if (fields != null)
    {
      for (Iterator<FieldDeclaration> it = fields.iterator(); it.hasNext(); )
      {
        FieldDeclaration f = it.next();
        populate(dest.addNewField(), f);
      }
    }

    // methods
    Collection<? extends MethodDeclaration> methods = td.getMethods();
    if (methods != null)
    {
      for (Iterator<? extends MethodDeclaration> it = methods.iterator(); it.hasNext(); )
      {
        MethodDeclaration md = it.next();
        populate(dest.addNewMethod(), md, dest.isInterface());
      }
    }

    // Superclass and constructors are read only from class declarations, so any declaration that
    // is not a ClassDeclaration gets neither.
    if (td instanceof ClassDeclaration)
    {
      ClassDeclaration cd = (ClassDeclaration)td;

      // add the superclass
      ClassType superClass = cd.getSuperclass();
      // A null superclass from the mirror leaves the JAM superclass unset.
      if (superClass != null)
        dest.setSuperclass(getJamTypeName(superClass));

      // get the constructors
      Collection<ConstructorDeclaration> ctors = cd.getConstructors();
      if (ctors != null)
      {
        for (Iterator<ConstructorDeclaration> it = ctors.iterator(); it.hasNext(); )
        {
          populate(dest.addNewConstructor(), (ConstructorDeclaration)it.next());
        }
      }
    }
    
    // inner classes
    Collection<TypeDeclaration> nestedTypes = td.getNestedTypes();
    if (nestedTypes != null)
    {
      for (Iterator<TypeDeclaration> it = nestedTypes.iterator(); it.hasNext(); )
      {
        TypeDeclaration td2 = it.next();
        // The inner class is registered under dest by its simple name, and the same populate fills
        // its members recursively, to any nesting depth.
        MClass inner = dest.addNewInnerClass(td2.getSimpleName());
        // The artifact has to be set before the recursive call, because populate reads it.
        inner.setArtifact(td2);
        populate(inner);
      }
    }

    addSourcePosition(dest, td);
    addAnnotations(dest, td);
    addComments(dest, td);
  }                                                       

  // helper method to clean up our main method.
  private void populate(MConstructor dest, ConstructorDeclaration cd)
  {
    // Same sequence as the method helper, without name and return type: modifiers, throws clause,
    // parameters, then position, annotations and comment.
    dest.setModifiers(mirrorModifiers2ReflectionModifiers(cd));
    addThrows(dest, cd);
    addParams(dest, cd);
    addSourcePosition(dest, cd);
    addAnnotations(dest, cd);
    addComments(dest, cd);
  }

  // helper method to clean up our main method.
  private void populate(MMethod dest, MethodDeclaration md, boolean isInterface)
  {
    dest.setSimpleName(md.getSimpleName());
    int modifiers = mirrorModifiers2ReflectionModifiers(md);
    // Interface methods are implicitly public in Java, so the PUBLIC bit is forced even when the
    // declaration does not list it; the OR leaves it as is if already set.
    if (isInterface)
      modifiers |= java.lang.reflect.Modifier.PUBLIC;
    dest.setModifiers(modifiers);
    dest.setReturnType(getMethodReturnTypeName(md));
    addThrows(dest, md);
    addParams(dest, md);
    addSourcePosition(dest, md);
    addAnnotations(dest, md);
    addComments(dest, md);
  }

  // helper method to clean up our main method.
  private void populate(MField dest, FieldDeclaration fd)
  {
    dest.setSimpleName(fd.getSimpleName());
    // A field with no type mirror gets an empty type name, as getFieldTypeName returns "" for
    // null.
    dest.setType(getFieldTypeName(fd));

    dest.setModifiers(mirrorModifiers2ReflectionModifiers(fd));
    addSourcePosition(dest, fd);
    addAnnotations(dest, fd);
    addComments(dest, fd);
  }

  /**
   * Copies the element values of one annotation use into dest, recursing for nested annotations.
   * Each value is dispatched on its element's return type: array of annotations, array of enums,
   * other array, single annotation, single enum, or any other value.
   */
  private void populateAnnotation(MAnnotation dest, AnnotationMirror am) {
    Map<AnnotationTypeElementDeclaration, AnnotationValue> annMap = am.getElementValues();
    AnnotationTypeDeclaration annoDecl = am.getAnnotationType().getDeclaration();
    Collection<AnnotationTypeElementDeclaration> methods = annoDecl.getMethods();
    // if we're annotating with an annotation that uses defaults, then
    // the annMap above may be smaller than the methods above !
    // So we have to find the set of methods in methods that aren't in the original annMap.
    if (methods.size() > annMap.size()) {
      // Defaults go into a new copy rather than the map the mirror returned. Example: a type with
      // three elements used with one set gives a map of 1 against 3 methods, so two default values
      // are added.
      annMap = new HashMap<AnnotationTypeElementDeclaration, AnnotationValue>(annMap);
      for (AnnotationTypeElementDeclaration method : methods) {
        if (!annMap.containsKey(method)) {
          annMap.put(method, (AnnotationValue)method.getDefaultValue());
        }
      }
    }

    for (Iterator<AnnotationTypeElementDeclaration> it = annMap.keySet().iterator(); it.hasNext();)
    {
      AnnotationTypeElementDeclaration key = it.next();
      AnnotationValue val = (AnnotationValue)annMap.get(key);
      TypeMirror returnType = key.getReturnType();

      // An element without a return type is skipped and gets no value in dest.
      if ( returnType == null ) {
        continue;
      }

      if (returnType instanceof ArrayType) {
        ArrayType at = (ArrayType)returnType;
        TypeMirror ct = at.getComponentType();
        if (ct instanceof AnnotationType) {
          Collection values = (java.util.Collection)val.getValue();
          // The nested array is sized from the value list, and nested[i] is filled in list order,
          // each by a recursive call on its own annotation mirror.
          MAnnotation[] nested = dest.createNestedValueArray(key.getSimpleName(), getJamTypeName(ct), values.size());
          int i = 0;
          for (Iterator vals = values.iterator(); vals.hasNext(); ) {
            AnnotationValue val2 = (AnnotationValue)vals.next();
            AnnotationMirror am2 = (AnnotationMirror)val2.getValue();
            populateAnnotation(nested[i], am2);
            i++;
          }
        } else if ( ct instanceof EnumType ) {
          Collection c = (Collection) val.getValue();
          Iterator vals = c.iterator();
          Object[] oa = new Object[c.size()];
          int i = 0;
          while ( vals.hasNext() ) {
            AnnotationValue av2 = (AnnotationValue)vals.next();
            EnumConstantDeclaration ecd = (EnumConstantDeclaration)av2.getValue();
            // Enum constants are stored by simple name only, not as the constant declaration.
            oa[i] = ecd.getSimpleName();
            i++;
          }
          // The JClass is looked up under the array's JAM name, so the value is typed by the array
          // type rather than its component.
          JClass jclass = _ctx.getClassLoader().loadClass(getJamTypeName(returnType));
          dest.setSimpleValue(key.getSimpleName(), oa, jclass);
        }
        else {
          Collection c = (Collection) val.getValue();
          Iterator vals = c.iterator();
          Object[] oa = new Object[c.size()];
          int i = 0;
          while ( vals.hasNext() ) {
            AnnotationValue av2 = (AnnotationValue)vals.next();
            // Entries of other arrays are kept as the raw objects the mirror returns for each one.
            oa[i] = av2.getValue();
            i++;
          }
          JClass jclass = _ctx.getClassLoader().loadClass(getJamTypeName(returnType));
          dest.setSimpleValue(key.getSimpleName(), oa, jclass);
        }
      }
      else if ( returnType instanceof AnnotationType ) {
        // A single nested annotation gets its own MAnnotation, filled by recursion as in the array
        // case.
        MAnnotation nested = dest.createNestedValue(key.getSimpleName(), getJamTypeName(returnType));
        AnnotationMirror am2 = (AnnotationMirror)val.getValue();
        populateAnnotation(nested, am2);
      }
      else if ( returnType instanceof EnumType )
      {

        JClass jclass = _ctx.getClassLoader().loadClass(getJamTypeName(returnType));
        EnumConstantDeclaration ecd = (EnumConstantDeclaration)val.getValue();
        // A single enum value is stored as its constant's simple name, typed by the enum's JClass.
        dest.setSimpleValue(key.getSimpleName(), ecd.getSimpleName(), jclass);
      }
      else {
        JClass jclass = _ctx.getClassLoader().loadClass(getJamTypeName(returnType));
        // Any other element, such as a primitive or String, keeps the raw value the mirror
        // returns.
        dest.setSimpleValue(key.getSimpleName(), val.getValue(), jclass);
      }
    }
  }


  /**
   * Each annotation on d is added through findOrCreateAnnotation, which reuses an MAnnotation
   * already present on dest under the same JAM type name.
   */
  private void addAnnotations(MAnnotatedElement dest, Declaration d) {
    Collection<AnnotationMirror> anns = d.getAnnotationMirrors();
    for (Iterator<AnnotationMirror> it = anns.iterator(); it.hasNext(); ) {
      AnnotationMirror am = it.next();
      AnnotationTypeDeclaration atd = am.getAnnotationType().getDeclaration();
      // An annotation whose type has no declaration is skipped, since populateAnnotation needs
      // that declaration's element list.
      if (atd != null) {
        MAnnotation ann = dest.findOrCreateAnnotation(getJamTypeName(am.getAnnotationType()));
        populateAnnotation(ann, am);
      }
    }
  }

  // helper method to clean up our main method.
  private void addParams(MInvokable dest, ExecutableDeclaration ed)
  {
    // Parameters are added in the order the declaration gives them, each with its name, JAM type
    // name and own annotations.
    Collection<ParameterDeclaration> params = ed.getParameters();
    if (params != null)
    {
      for (Iterator<ParameterDeclaration> it = params.iterator(); it.hasNext(); )
      {
        MParameter p = dest.addNewParameter();
        ParameterDeclaration pd = it.next();
        p.setSimpleName(pd.getSimpleName());
        p.setType(getParameterTypeName(pd));
        addAnnotations(p, pd);
      }
    }
  }

  // helper method to clean up our main method.
  private void addThrows(MInvokable dest, ExecutableDeclaration ed)
  {
    // Each type in the throws clause becomes one exception name on dest.
    Collection<ReferenceType> exceptions = ed.getThrownTypes();
    if (exceptions != null)
    {
      for (Iterator<ReferenceType> it = exceptions.iterator(); it.hasNext(); )
      {
        dest.addException(getJamTypeName(it.next()));
      }
    }
  }

  /**
   * A missing return type gives an empty name instead of calling getJamTypeName on null; the field
   * and parameter helpers below follow the same rule.
   */
  protected String getMethodReturnTypeName(MethodDeclaration md)
  {
    TypeMirror tm = md.getReturnType();
    if (tm != null)
      return getJamTypeName(tm);
    else
      return "";
  }

  protected String getFieldTypeName(FieldDeclaration fd)
  {
    TypeMirror tm = fd.getType();
    if (tm != null)
      return getJamTypeName(tm);
    else
      return "";
  }

  protected String getParameterTypeName(ParameterDeclaration pd)
  {
    TypeMirror tm = pd.getType();
    if (tm != null)
      return getJamTypeName(tm);
    else
      return "";
  }



   /**
    * Without a source position nothing is created, so dest keeps no MSourcePosition; otherwise
    * line, column and the file's URI are copied.
    */
   private final static void addSourcePosition (MElement dest, Declaration d)
   {
     SourcePosition sp = d.getPosition();
     if (sp == null)
       return;

     MSourcePosition msp = dest.createSourcePosition();
     msp.setColumn(sp.column());
     msp.setLine(sp.line());
     msp.setSourceURI(sp.file().toURI());
   }

  /**
   * A comment is created for every element, even one whose declaration has no doc comment; its
   * text is whatever getDocComment returns.
   */
  private final static void addComments (MAnnotatedElement dest, Declaration d)
  {
    MComment c = dest.createComment();
    c.setText(d.getDocComment());
  }

	
	/**
	 * Converts a mirror type to the name JAM expects. For a nested type, the '.' before each
	 * nested name becomes '$', so "pkg.Outer.Inner" gives "pkg.Outer$Inner", "pkg.A.B.C" gives
	 * "pkg.A$B$C" and "pkg.Outer.Inner[]" gives "pkg.Outer$Inner[]". Top-level and primitive
	 * types are returned unchanged.
	 */
	public static final String getJamTypeName(TypeMirror tm) {
		// The string form carries type arguments; the loop below strips the innermost <...> first,
		// one nesting level per pass: "a.B<c.D<E>>[]" becomes "a.B<c.D>[]", then "a.B[]".
		String typeName = tm.toString();
		// JAM has no type arguments: "a.B<c.D<E>>[]" is named "a.B[]".
		while (typeName.indexOf('<') >= 0)
			typeName = typeName.replaceAll("<[^<>]*>", "");
		// Unwind any components in the case of an array type.
		TypeMirror componentType = tm;
        // For arrays, the nested-type check uses the innermost component type, so for a
        // two-dimensional array of Outer.Inner the loop reaches Outer.Inner.
        while (componentType instanceof ArrayType) {
            componentType = ((ArrayType)componentType).getComponentType();
		}
		if (componentType instanceof DeclaredType) {
			DeclaredType declaredType = (DeclaredType)componentType;
			int index = typeName.length();
			// Each containing type turns one more '.' into '$', searching leftward from the
			// previous replacement. For "pkg.A.B.C" (length 9), C inside B inside A: the first
			// pass finds '.' at 7 giving "pkg.A.B$C", the second finds it at 5 giving "pkg.A$B$C",
			// then A has no container. An array suffix "[]" holds no '.', so it does not disturb
			// the search.
			for (DeclaredType containingType = declaredType.getContainingType(); containingType != null;
			     containingType = containingType.getContainingType()) {
				index = typeName.lastIndexOf('.', index - 1);
				// Stops when the name has fewer dots than there are containing types, instead of
				// searching below index zero.
				if (index < 0)
					break;
				typeName = typeName.substring(0, index) + '$' + typeName.substring(index + 1);
			}
		}
		return typeName;
	}

  /**
   * Builds java.lang.reflect.Modifier flags from the mirror modifiers. Each constant is a distinct
   * bit, so adding it once sets that bit: public static final gives 1 + 8 + 16 = 25.
   */
  public final static int mirrorModifiers2ReflectionModifiers(Declaration d)
  {
    int mods = 0;

    for (Iterator<Modifier> it = d.getModifiers().iterator(); it.hasNext(); )
    {
      Modifier m = it.next();
      switch(m)
      {
        case PUBLIC:
          mods += java.lang.reflect.Modifier.PUBLIC;
          break;
        case PROTECTED:
          mods += java.lang.reflect.Modifier.PROTECTED;
          break;
        case PRIVATE:
          mods += java.lang.reflect.Modifier.PRIVATE;
          break;
        case ABSTRACT:
          mods += java.lang.reflect.Modifier.ABSTRACT;
          break;
        case STATIC:
          mods += java.lang.reflect.Modifier.STATIC;
          break;
        case FINAL:
          mods += java.lang.reflect.Modifier.FINAL;
          break;
        case TRANSIENT:
          mods += java.lang.reflect.Modifier.TRANSIENT;
          break;
        case VOLATILE:
          mods += java.lang.reflect.Modifier.VOLATILE;
          break;
        case SYNCHRONIZED:
          mods += java.lang.reflect.Modifier.SYNCHRONIZED;
          break;
        case NATIVE:
          mods += java.lang.reflect.Modifier.NATIVE;
          break;
        case STRICTFP:
          mods += java.lang.reflect.Modifier.STRICT;
          break;
      }
    }
    // Interface declarations also get the INTERFACE bit, which has no counterpart among the mirror
    // modifiers handled above.
    if (d instanceof InterfaceDeclaration)
    {
      mods += java.lang.reflect.Modifier.INTERFACE;
    }


    return mods;
  }


  /**
   * Gives subclasses the environment passed to the constructor.
   */
  protected final AnnotationProcessorEnvironment getEnv()
  {
    return _env;
  }

  /**
   * Set once by the constructor and read by build to look up declarations.
   */
  private AnnotationProcessorEnvironment _env;
  /**
   * Null until init runs; its class loader resolves annotation value types.
   */
  private ElementContext _ctx;
}
