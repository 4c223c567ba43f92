/*
 * Models a declared method or constructor, where a null name marks a constructor. The static
 * factory picks a subclass by parameter count: zero-, one- and two-parameter methods keep their
 * parameter types in plain fields, and larger ones keep an array. Exceptions, annotations, the
 * default value and type parameters live in a lazily created ExtraInfo, so methods without them
 * hold only a null reference. Bits in the modifier word record var-args and whether annotations
 * and defaults have been resolved, and the annotation and default getters throw until the matching
 * setResolved call has run. Equality first unwraps parameterized methods to their declared method,
 * then compares name, outer type and parameter types.
 */
package javelin.java.typesystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javelin.java.TypeUtils;

public class Method extends DeclaredEntity implements IMethod
{
   /**
    * Flag bit in the modifier word, read through getModifier; getAnnotations throws
    * IllegalStateException until setResolvedAnnotations has set it.
    */
   public static final int RESOLVED_ANNOTATIONS = 65536;
   /**
    * Flag bit in the modifier word; hasDefaultValue and getDefaultValue throw
    * IllegalStateException until setResolvedDefaults has set it.
    */
   public static final int RESOLVED_DEFAULTS = 131072;
   /**
    * Kept in the same flag word as the resolution bits, so copy carries it over and setModifiers
    * replaces it.
    */
   private static final int IS_VAR_ARGS = 262144;

   /**
    * Every array field starts at a shared empty constant, so getters that read through an existing
    * ExtraInfo never see a null array.
    */
   private static class ExtraInfo
   {
      ITypeInfo[] _exceptions = NO_TYPES;
      IAnnotation[] _annotations = NO_ANNOS;
      Object _defaultValue;
      ITypeVariable[] _typeParams = NO_TYPE_PARAMS;

      /**
       * The copy is shallow: the new holder points at the same arrays and default value object, so
       * changing an array element is seen by both methods.
       */
      ExtraInfo copy()
      {
         ExtraInfo copy = new ExtraInfo();
         copy._exceptions = _exceptions;
         copy._annotations = _annotations;
         copy._defaultValue = _defaultValue;
         copy._typeParams = _typeParams;
         return copy;
      }
   }

   /**
    * Holds exactly two parameters in fields rather than an array; the factory creates it when
    * paramCount is 2.
    */
   private static class Method2 extends Method
   {
      ITypeInfo _param1Type;
      ITypeInfo _param2Type;
      String _param1Name;
      String _param2Name;

      Method2(IClass outerType, String name)
      {
         super(outerType, name);
      }

      private Method2(
         IClass outerType,
         String name,
         ITypeInfo p1type,
         ITypeInfo p2type,
         String p1name,
         String p2name)
      {
         super(outerType, name);
         _param1Type = p1type;
         _param2Type = p2type;
         _param1Name = p1name;
         _param2Name = p2name;
      }

      /**
       * Reads only the first two entries, so both arrays need at least two elements. A null
       * paramNames leaves the names null, which makes getParameterNames fall back to arg0 and
       * arg1.
       */
      @Override
      public void setParameterTypes(ITypeInfo[] paramTypes, String[] paramNames)
      {
         _param1Type = paramTypes[0];
         _param2Type = paramTypes[1];
         _param1Name = (paramNames == null) ? null : paramNames[0];
         _param2Name = (paramNames == null) ? null : paramNames[1];
      }

      @Override
      public List<ITypeInfo> getParameterTypes()
      {
         List<ITypeInfo> types = new ArrayList<>(2);
         types.add(_param1Type);
         types.add(_param2Type);
         return Collections.unmodifiableList(types);
      }

      @Override
      public List<String> getParameterNames()
      {
         // A null first name means no names were supplied; the shared cached list [arg0, arg1] is
         // returned instead.
         if (_param1Name == null) {
            return getStaticParameterNames(2);
         }
         List<String> names = new ArrayList<>(2);
         names.add(_param1Name);
         names.add(_param2Name);
         return Collections.unmodifiableList(names);
      }

      @Override
      public int getParameterCount()
      {
         return 2;
      }

      @Override
      public boolean hasParamTypes(List<? extends ITypeInfo> paramTypes)
      {
         // A null list or any size other than 2 gives false before either stored type is touched.
         return (paramTypes != null) && (paramTypes.size() == 2)
            && _param1Type.equalsNonRecursive(paramTypes.get(0))
            && _param2Type.equalsNonRecursive(paramTypes.get(1));
      }

      @Override
      protected Method _copy()
      {
         return new Method2(
            getOuterClass(), getID(), _param1Type, _param2Type, _param1Name, _param2Name);
      }

      /**
       * Neither the return type nor a separator between parameters is included. With parameter
       * signatures A and B, a method foo gives "foo(AB)", and a constructor gives "<init>(AB)".
       */
      @Override
      public String getSignature()
      {
         String name = isConstructor() ? "<init>" : getID();
         return getTypeParamSignature(this)
            + name
            + "("
            + _param1Type.getSignature()
            + _param2Type.getSignature()
            + ")";
      }
   }

   /**
    * Holds a single parameter in fields; the factory creates it when paramCount is 1.
    */
   private static class Method1 extends Method
   {
      ITypeInfo _paramType;
      String _paramName;

      Method1(IClass outerType, String name)
      {
         super(outerType, name);
      }

      private Method1(IClass outerType, String name, ITypeInfo paramType, String paramName)
      {
         super(outerType, name);
         _paramType = paramType;
         _paramName = paramName;
      }

      @Override
      public void setParameterTypes(ITypeInfo[] paramTypes, String[] paramNames)
      {
         // Only the first element of each array is read; a null paramNames leaves the name null,
         // so the default name arg0 is used.
         _paramType = paramTypes[0];
         _paramName = (paramNames == null) ? null : paramNames[0];
      }

      @Override
      public List<ITypeInfo> getParameterTypes()
      {
         // The singleton list is immutable, matching the unmodifiable lists returned by the other
         // forms.
         return Collections.singletonList(_paramType);
      }

      @Override
      public List<String> getParameterNames()
      {
         if (_paramName == null) {
            return getStaticParameterNames(1);
         }
         return Collections.singletonList(_paramName);
      }

      @Override
      public int getParameterCount()
      {
         return 1;
      }

      @Override
      public boolean hasParamTypes(List<? extends ITypeInfo> paramTypes)
      {
         return (paramTypes != null)
            && (paramTypes.size() == 1)
            && _paramType.equalsNonRecursive(paramTypes.get(0));
      }

      @Override
      protected Method _copy()
      {
         return new Method1(getOuterClass(), getID(), _paramType, _paramName);
      }

      @Override
      public String getSignature()
      {
         String name = isConstructor() ? "<init>" : getID();
         return getTypeParamSignature(this)
            + name
            + "("
            + _paramType.getSignature()
            + ")";
      }
   }

   /**
    * Holds any parameter count the factory does not route to the other forms, in arrays. It starts
    * with the empty constant, so the count reads 0 until setParameterTypes runs.
    */
   private static class Methodn extends Method
   {
      private ITypeInfo[] _paramTypes = NO_TYPES;
      private String[] _paramNames;

      Methodn(IClass outerType, String name)
      {
         super(outerType, name);
      }

      @Override
      public void setParameterTypes(ITypeInfo[] paramTypes, String[] paramNames)
      {
         assert _paramTypes != null;
         // The caller's arrays are stored as given, so later writes into them change this method's
         // parameters.
         _paramTypes = paramTypes;
         _paramNames = paramNames;
      }

      @Override
      public List<ITypeInfo> getParameterTypes()
      {
         // Arrays.asList is a view backed by the stored array; wrapping it only blocks writes
         // through the list.
         return Collections.unmodifiableList(Arrays.asList(_paramTypes));
      }

      @Override
      public List<String> getParameterNames()
      {
         if (_paramNames != null) {
            return Collections.unmodifiableList(Arrays.asList(_paramNames));
         }
         return getStaticParameterNames(getParameterCount());
      }

      @Override
      public int getParameterCount()
      {
         return _paramTypes.length;
      }

      @Override
      public boolean hasParamTypes(List<? extends ITypeInfo> paramTypes)
      {
         // The sizes are compared before any element. Each stored type is then compared in order,
         // with equalsNonRecursive called on the given element.
         if (paramTypes.size() != _paramTypes.length) {
            return false;
         }
         for (int i = 0; i < paramTypes.size(); i++) {
            IClass paramType = (IClass) paramTypes.get(i);
            if (!paramType.equalsNonRecursive(_paramTypes[i])) {
               return false;
            }
         }
         return true;
      }

      @Override
      protected Method _copy()
      {
         // The copy goes through setParameterTypes with the same array references, so the original
         // and the copy share both arrays.
         Methodn m = new Methodn(getOuterClass(), getID());
         m.setParameterTypes(_paramTypes, _paramNames);
         return m;
      }

      @Override
      public String getSignature()
      {
         String name = isConstructor() ? "<init>" : getID();
         StringBuilder result = new StringBuilder();
         result.append(getTypeParamSignature(this));
         result.append(name);
         result.append('(');
         for (int i = 0; i < _paramTypes.length; i++) {
            result.append(_paramTypes[i].getSignature());
         }
         result.append(')');
         return result.toString();
      }
   }

   /**
    * Cache of default parameter names. Index i holds an unmodifiable list arg0 through arg(i-1);
    * for example, index 3 holds [arg0, arg1, arg2].
    */
   private static final List[] PARAM_NAMES = new List[10];

   static {
      // Each entry extends the previous one by one name, so entry 0 must be built first as the
      // empty list.
      for (int i = 0; i < PARAM_NAMES.length; i++) {
         List list = new ArrayList<>(i);
         if (i != 0) {
            list.addAll(PARAM_NAMES[i - 1]);
            list.add("arg" + (i - 1));
         }
         PARAM_NAMES[i] = Collections.unmodifiableList(list);
      }
   }

   /**
    * Null for constructors. Other names are interned, so equal names share one String instance.
    */
   private final String _name;
   private int _flags;
   private final IClass _outerType;
   private ITypeInfo _returnType = null;
   private ExtraInfo _extraInfo = null;

   Method(IClass outerType, String name)
   {
      _name = (name == null) ? null : name.intern();
      _outerType = outerType;
   }

   /**
    * Method names must be non-null and not "<init>", as asserted here, because constructors are
    * represented only by a null name.
    */
   public static Method newInstance(IClass outerType, String name, int paramCount)
   {
      assert (name != null && !name.equals("<init>"));
      return _newInstance(outerType, name, paramCount);
   }

   public static Method newInstance(IClass outerType, int paramCount)
   {
      return _newInstance(outerType, null, paramCount);
   }

   private static Method _newInstance(IClass outerType, String name, int length)
   {
      // The count only selects the storage form: 0 gives the base class, 1 gives Method1, 2 gives
      // Method2, and any other value gives Methodn. Types still have to be supplied through
      // setParameterTypes.
      if (length == 0) {
         return new Method(outerType, name);
      } else if (length == 1) {
         return new Method1(outerType, name);
      } else if (length == 2) {
         return new Method2(outerType, name);
      } else {
         return new Methodn(outerType, name);
      }
   }

   @Override
   public DeclaredEntity copy()
   {
      // The subclass's _copy supplies name, outer type and parameters; the fields shared by every
      // form are then filled in here. The 0x1000 bit is cleared in the copy's flags, and all other
      // bits are kept.
      Method copy = _copy();
      copy._returnType = _returnType;
      copy._flags = _flags & ~0x1000;
      if (_extraInfo != null) {
         copy._extraInfo = _extraInfo.copy();
      }
      return copy;
   }

   protected Method _copy()
   {
      return new Method(_outerType, _name);
   }

   /**
    * Type variables are written by position rather than by name. The output is '<', then for each
    * variable '#' and its index followed by ':' and the signature of each bound, then '>'. For
    * example, a first variable with one bound of signature X and a second with no bounds give
    * "<#0:X#1>". A method with no type parameters gives the empty string.
    */
   static String getTypeParamSignature(IMethod method)
   {
      if (!method.hasTypeParameters()) {
         return "";
      }
      StringBuilder sb = new StringBuilder();
      sb.append('<');
      List<ITypeVariable> tvars = method.getTypeParameters();
      for (int i = 0; i < tvars.size(); i++) {
         ITypeVariable tv = tvars.get(i);
         sb.append('#').append(i);
         for (IClass bound : tv.getBounds()) {
            // A member of a parameterized type maps its bounds (S extends T in I<String>)
            if (method instanceof TypeUtils.ITypeMapper)
               bound = (IClass) TypeUtils.mapType(bound, (TypeUtils.ITypeMapper) method);
            sb.append(':').append(bound.getSignature());
         }
      }
      sb.append('>');
      return sb.toString();
   }

   @Override
   public String getSignature()
   {
      // Base form for zero parameters, so a constructor without type parameters gives "<init>()".
      String name = isConstructor() ? "<init>" : _name;
      return getTypeParamSignature(this) + name + "()";
   }

   @Override
   public boolean isParameterizedMethod()
   {
      return false;
   }

   @Override
   public boolean isDeclaredMethod()
   {
      return true;
   }

   public void setReturnType(ITypeInfo ret)
   {
      // Asserts that this is a method, not a constructor, and that the type is non-null; mutate
      // runs before the field changes.
      assert isMethod() && ret != null;
      mutate();
      _returnType = ret;
   }

   @Override
   public ITypeInfo getReturnType()
   {
      return _returnType;
   }

   /**
    * No-op in the zero-parameter base form; the subclasses store what they need.
    */
   public void setParameterTypes(ITypeInfo[] paramTypes, String[] paramNames) {}

   @Override
   public List<ITypeInfo> getParameterTypes()
   {
      return Collections.emptyList();
   }

   @Override
   public List<String> getParameterNames()
   {
      return Collections.emptyList();
   }

   /**
    * Counts below 10 are served from the shared cache. Larger counts build a fresh list; for
    * example, 12 gives arg0 through arg11.
    */
   static List<String> getStaticParameterNames(int count)
   {
      if (count < PARAM_NAMES.length) {
         return PARAM_NAMES[count];
      }
      List<String> ret = new ArrayList<>(count);
      for (int i = 0; i < count; i++) {
         ret.add("arg" + i);
      }
      return Collections.unmodifiableList(ret);
   }

   @Override
   public int getParameterCount()
   {
      return 0;
   }

   @Override
   public boolean isVarArgs()
   {
      return getModifier(IS_VAR_ARGS);
   }

   public void setVarArgs(boolean varArgs)
   {
      setModifier(IS_VAR_ARGS, varArgs);
   }

   @Override
   public boolean hasParamTypes(List<? extends ITypeInfo> paramTypes)
   {
      return paramTypes.isEmpty();
   }

   /**
    * For var-args the last parameter may take any number of arguments, including none, so at least
    * count minus one are needed. For example, a var-args method with 3 parameters accepts 2, 3, 4
    * or more, while a method without var-args accepts exactly 3.
    */
   @Override
   public boolean acceptsNArguments(int n)
   {
      if (!isVarArgs()) {
         return getParameterCount() == n;
      }
      return getParameterCount() - 1 <= n;
   }

   /**
    * Replaces the whole flag word, including the var-args and resolution bits.
    */
   @Override
   protected void setModifiers(int flags)
   {
      _flags = flags;
   }

   @Override
   public int getModifiers()
   {
      return _flags;
   }

   @Override
   public String getID()
   {
      return _name;
   }

   @Override
   public IClass getOuterClass()
   {
      return _outerType;
   }

   @Override
   public boolean isMethod()
   {
      return _name != null;
   }

   @Override
   public boolean isConstructor()
   {
      return _name == null;
   }

   @Override
   public List<ITypeInfo> getExceptionTypes()
   {
      if (_extraInfo == null) {
         return Collections.emptyList();
      }
      return Collections.unmodifiableList(Arrays.asList(_extraInfo._exceptions));
   }

   /**
    * mutate runs even when nothing is stored. A null or empty array returns early and leaves any
    * earlier stored exceptions in place.
    */
   public void setExceptions(ITypeInfo[] exceptions)
   {
      mutate();
      if (exceptions == null || exceptions.length == 0) {
         return;
      }
      if (_extraInfo == null) {
         _extraInfo = new ExtraInfo();
      }
      _extraInfo._exceptions = exceptions;
   }

   /**
    * A null value is ignored rather than clearing an earlier value; ExtraInfo is created only when
    * there is something to store.
    */
   public void setDefaultValue(Object value)
   {
      mutate();
      if (value == null) {
         return;
      }
      if (_extraInfo == null) {
         _extraInfo = new ExtraInfo();
      }
      _extraInfo._defaultValue = value;
   }

   @Override
   public boolean hasDefaultValue()
   {
      if (!isResolvedDefaults()) {
         throw new IllegalStateException(
            "Attempt to get defaults on method " + getID() + " prior to resolving them.");
      }
      // The value counts as present only if a non-null default was stored through setDefaultValue.
      return (_extraInfo != null && _extraInfo._defaultValue != null);
   }

   @Override
   public Object getDefaultValue()
   {
      if (!isResolvedDefaults()) {
         throw new IllegalStateException(
            "Attempt to get defaults on method " + getID() + " prior to resolving them.");
      }
      return (_extraInfo == null) ? null : _extraInfo._defaultValue;
   }

   @Override
   public List<? extends IAnnotation> getAnnotations()
   {
      if (!isResolvedAnnotations()) {
         throw new IllegalStateException(
            "Attempt to get annotations on method " + getID() + " prior to resolving them.");
      }
      if (_extraInfo == null) {
         return Collections.emptyList();
      }
      return Collections.unmodifiableList(Arrays.asList(_extraInfo._annotations));
   }

   /**
    * Returns the stored array itself, with no resolution check, unlike getAnnotations.
    */
   @Override
   public IAnnotation[] _getAnnotations()
   {
      return (_extraInfo == null) ? NO_ANNOS : _extraInfo._annotations;
   }

   @Override
   public void setAnnotations(IAnnotation[] annotations)
   {
      mutate();
      if (annotations == null || annotations.length == 0) {
         return;
      }
      // Follows the same pattern as the other setters: null or empty input leaves the current
      // annotations, and the holder is created on first real use.
      if (_extraInfo == null) {
         _extraInfo = new ExtraInfo();
      }
      _extraInfo._annotations = annotations;
   }

   @Override
   public List<ITypeVariable> getTypeParameters()
   {
      if (_extraInfo == null) {
         return Collections.emptyList();
      }
      return Collections.unmodifiableList(Arrays.asList(_extraInfo._typeParams));
   }

   @Override
   public boolean hasTypeParameters()
   {
      return _extraInfo != null && _extraInfo._typeParams.length > 0;
   }

   /**
    * Linear search by local name; returns null when there is no ExtraInfo or no variable matches.
    */
   @Override
   public ITypeVariable getTypeParameter(String name)
   {
      if (_extraInfo == null) {
         return null;
      }
      for (int i = 0; i < _extraInfo._typeParams.length; i++) {
         if (_extraInfo._typeParams[i].getLocalName().equals(name)) {
            return _extraInfo._typeParams[i];
         }
      }
      return null;
   }

   @Override
   public IParamMethod reify(boolean isRaw, ITypeInfo... typeargs)
   {
      // The number of type arguments must equal the number of declared type parameters. The result
      // is a new ParamMethod wrapping this declared method.
      assert typeargs.length == _extraInfo._typeParams.length;
      return new ParamMethod(null, this, isRaw, typeargs);
   }

   @Override
   public boolean isRaw()
   {
      return false;
   }

   @Override
   public IClass getContainingClass()
   {
      return getOuterClass();
   }

   /**
    * A null or empty array leaves any stored type parameters unchanged; mutate still runs first.
    */
   public void setTypeParameters(ITypeVariable[] typeParams)
   {
      mutate();
      if (typeParams == null || typeParams.length == 0) {
         return;
      }
      if (_extraInfo == null) {
         _extraInfo = new ExtraInfo();
      }
      _extraInfo._typeParams = typeParams;
   }

   @Override
   public boolean isResolvedAnnotations()
   {
      return getModifier(RESOLVED_ANNOTATIONS);
   }

   @Override
   public void setResolvedAnnotations()
   {
      setModifier(RESOLVED_ANNOTATIONS, true);
   }

   public boolean isResolvedDefaults()
   {
      return getModifier(RESOLVED_DEFAULTS);
   }

   public void setResolvedDefaults()
   {
      setModifier(RESOLVED_DEFAULTS, true);
   }

   @Override
   public boolean isMoreRestrictive(IMethod member)
   {
      // Relies on getAccess ordering, in which a larger value counts as more restrictive.
      return getAccess() > member.getAccess();
   }

   /**
    * Null-tolerant name comparison: two nulls, meaning two constructors, are equal.
    */
   static boolean namesEqual(String first, String second)
   {
      if (first == null && second == null) {
         return true;
      }
      if (first == null || second == null) {
         return false;
      }
      if (first.equals(second)) {
         return true;
      }
      return false;
   }

   /**
    * Lists of different sizes are unequal. Otherwise each position is compared with
    * equalsNonRecursive.
    */
   static boolean paramsEqual(List<? extends ITypeInfo> first, List<? extends ITypeInfo> second)
   {
      if (first.size() != second.size()) {
         return false;
      }

      for (int i = 0; i < first.size(); i++) {
         ITypeInfo t1 = first.get(i);
         ITypeInfo t2 = second.get(i);

         if (!t1.equalsNonRecursive(t2)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Follows getDeclaredMethod until it reaches a method that is not parameterized, then casts it,
    * so that method must be a Method.
    */
   private static Method unwrap(IMethod m)
   {
      while (m.isParameterizedMethod()) {
         m = ((IParamMethod) m).getDeclaredMethod();
      }

      return (Method) m;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (obj == this) {
         return true;
      }
      if (!(obj instanceof IMethod)) {
         return false;
      }
      // The argument is unwrapped but this object is not. A parameterized method therefore
      // compares as its declared method, and return type and modifiers play no part.
      Method other = unwrap((IMethod) obj);
      // With no outer type, a method is equal only to itself, which matches hashCode falling back
      // to identity in that case.
      if (_outerType == null) {
         return false;
      }
      if (namesEqual(_name, other._name)
         && _outerType.equals(other._outerType)
         && paramsEqual(getParameterTypes(), other.getParameterTypes())) {
         return true;
      }
      return false;
   }

   private int hashName()
   {
      // Constructors all hash to the fixed value 37, so they are told apart only by outer type and
      // parameters.
      if (_name == null) {
         return 37;
      } else {
         return _name.hashCode();
      }
   }

   private int hashParams()
   {
      // Starts at 0x89 (137); for each type the hash shifts left 5 and then XORs that type's
      // non-recursive hash. For one parameter with hash h, the result is 4384 ^ h.
      int hash = 0x89;
      List paramTypes = getParameterTypes();
      for (int i = 0; i < paramTypes.size(); i++) {
         ITypeInfo t = (ITypeInfo) paramTypes.get(i);
         hash = hash << 5 ^ t.getNonRecursiveHashCode();
      }
      return hash;
   }

   @Override
   public int hashCode()
   {
      if (_outerType == null) {
         return super.hashCode();
      }
      // Shift binds tighter than XOR, so this is (outer << 5) ^ (name << 5) ^ params. It uses the
      // same three parts that equals compares.
      return _outerType.hashCode() << 5 ^ hashName() << 5 ^ hashParams();
   }

   @Override
   public String format()
   {
      return toString(0);
   }

   /**
    * Builds declaration-style text: annotations on their own line, modifiers, return type and name
    * (or the outer class name for a constructor), parameters, throws clause, default value, and a
    * closing ';'.
    */
   public String toString(int indent)
   {
      StringBuilder s = new StringBuilder();
      // getAnnotations would throw before resolution, so annotations are printed only once they
      // are resolved.
      if (isResolvedAnnotations()) {
         List annos = getAnnotations();
         if (!annos.isEmpty()) {
            s.append(indent(indent));
            s.append(getAnnotationString(annos));
            s.append('\n');
         }
      }
      s.append(indent(indent));

      s.append(getModifierString());

      if (!isConstructor()) {
         s.append(getReturnType().getDisplayName()).append(' ').append(getID());
      } else {
         s.append(getOuterClass().getDisplayName());
      }

      s.append('(');

      List paramTypes = getParameterTypes();
      // Without stored names this gives the cached arg0, arg1, ... list, so every parameter type
      // has a name beside it.
      List paramNames = getParameterNames();
      for (int i = 0; i < paramTypes.size(); i++) {
         if (i != 0) {
            s.append(", ");
         }
         ITypeInfo type = (ITypeInfo) paramTypes.get(i);
         s.append(type.getDisplayName()).append(' ').append(paramNames.get(i));
      }

      s.append(')');

      List exceptions = getExceptionTypes();
      if (!exceptions.isEmpty()) {
         s.append(" throws ");
         for (int i = 0; i < exceptions.size(); i++) {
            ITypeInfo c = (ITypeInfo) exceptions.get(i);
            if (i != 0) {
               s.append(", ");
            }
            s.append(c.getDisplayName());
         }
      }

      // The resolved check runs first because hasDefaultValue throws IllegalStateException
      // otherwise.
      if (isResolvedDefaults() && hasDefaultValue()) {
         s.append(" default ").append(AnnotationValueImpl.formatValue(getDefaultValue()));
      }

      s.append(';');
      return s.toString();
   }
}
