/*
 * Represents a dotted qualified name as a chain of nodes. Each node holds its last segment and
 * points to the qualifier before it, and null ends the chain. Length, part arrays and string forms
 * are rebuilt on each call by walking the chain from the last segment back to the first. Equality
 * compares segments pairwise, the hash code is computed from the chain and cached, and common
 * java.lang, java.io and java.lang.annotation names are predefined as constants.
 */
package javelin.java.typesystem;

public final class Name
{
   private final String _part;
   private final Name _qualifier;
   /**
    * Zero means not yet computed, so a name whose hash really is 0 is recomputed on every call.
    */
   private int _hashCode;

   public Name(String part, Name qualifier)
   {
      _part = part;
      _qualifier = qualifier;
   }

   public String getPart()
   {
      return _part;
   }

   public Name getQualifier()
   {
      return _qualifier;
   }

   public int getLength()
   {
      // Counts this node plus every qualifier; for example, java.lang.Object gives 3.
      int result = 1;
      for (Name cur = _qualifier; cur != null; cur = cur._qualifier) {
         result++;
      }
      return result;
   }

   public String[] getParts()
   {
      int length = getLength();
      String[] result = new String[length];
      Name n = this;
      // Fills the array from the end because the chain runs from last segment to first. OBJECT
      // gives [java, lang, Object].
      for (int i = length - 1; i >= 0; i--) {
         result[i] = n._part;
         n = n._qualifier;
      }
      return result;
   }

   @Override
   public String toString()
   {
      // A single segment is returned directly without building a string.
      return (_qualifier == null) ? _part : toString('.');
   }

   public String toString(char separator)
   {
      StringBuilder buf = new StringBuilder();
      String[] parts = getParts();
      for (int i = 0; i < parts.length; i++) {
         if (i != 0) {
            buf.append(separator);
         }
         buf.append(parts[i]);
      }
      return buf.toString();
   }

   public boolean equals(Name other)
   {
      if (other == null) {
         return false;
      }
      int length = getLength();
      // Lengths are checked first so both chains run out together. The segments are then compared
      // from last to first, which usually finds a mismatch early.
      if (length != other.getLength()) {
         return false;
      }
      Name n = this;
      for (int i = length - 1; i >= 0; i--) {
         if (!n._part.equals(other._part)) {
            return false;
         }
         n = n._qualifier;
         other = other._qualifier;
      }
      return true;
   }

   @Override
   public boolean equals(Object o)
   {
      if (!(o instanceof Name)) {
         return false;
      }
      return equals((Name) o);
   }

   @Override
   public int hashCode()
   {
      // We don't excess lock here, because if _hashCode = 0 then
      // the racing thread also writes 0.
      int h = _hashCode;
      if (h == 0) {
         if (_qualifier != null) {
            h = _qualifier.hashCode();
         }
         // Each level shifts the qualifier's hash left by 2 and XORs its own part. For java.lang
         // this is (hash("java") << 2) ^ hash("lang"), since the root starts from 0.
         h = (h << 2) ^ _part.hashCode();
         _hashCode = h;
      }
      return h;
   }

   public int compareTo(Object o)
   {
      // Orders by the full dotted text; the argument must be a Name or the cast throws
      // ClassCastException.
      return toString().compareTo(((Name) o).toString());
   }

   public static final Name JAVA_LANG = new Name("lang", new Name("java", null));

   public static final Name OBJECT = new Name("Object", JAVA_LANG);

   /**
    * These constants build their own qualifier chains instead of reusing JAVA_LANG. Comparisons
    * must therefore go through equals, not identity.
    */
   public static final Name CLASS = new Name("Class", new Name("lang", new Name("java", null)));

   public static final Name SERIALIZABLE =
      new Name("Serializable", new Name("io", new Name("java", null)));

   public static final Name CLONEABLE =
      new Name("Cloneable", new Name("lang", new Name("java", null)));

   public static final Name THROWABLE =
      new Name("Throwable", new Name("lang", new Name("java", null)));

   public static final Name EXCEPTION =
      new Name("Exception", new Name("lang", new Name("java", null)));

   public static final Name RUNTIME_EXCEPTION =
      new Name("RuntimeException", new Name("lang", new Name("java", null)));

   public static final Name ERROR = new Name("Error", new Name("lang", new Name("java", null)));

   public static final Name STRING = new Name("String", new Name("lang", new Name("java", null)));

   public static final Name ANNOTATION =
      new Name(
         "Annotation", new Name("annotation", new Name("lang", new Name("java", null))));

   public static final Name TARGET =
      new Name("Target", new Name("annotation", new Name("lang", new Name("java", null))));

   public static final Name RETENTION =
      new Name("Retention", new Name("annotation", new Name("lang", new Name("java", null))));

   public static final Name INHERITED =
      new Name("Inherited", new Name("annotation", new Name("lang", new Name("java", null))));

   public static final Name DEPRECATED =
      new Name("Deprecated", new Name("lang", new Name("java", null)));

   public static final Name ITERABLE =
      new Name("Iterable", new Name("lang", new Name("java", null)));

   public static final Name BLANK = new Name("", null);

   public static final Name BOOLEAN =
      new Name("Boolean", new Name("lang", new Name("java", null)));

   public static final Name BYTE =
      new Name("Byte", new Name("lang", new Name("java", null)));

   public static final Name CHARACTER =
      new Name("Character", new Name("lang", new Name("java", null)));

   public static final Name SHORT =
      new Name("Short", new Name("lang", new Name("java", null)));

   public static final Name INTEGER =
      new Name("Integer", new Name("lang", new Name("java", null)));

   public static final Name LONG =
      new Name("Long", new Name("lang", new Name("java", null)));

   public static final Name FLOAT =
      new Name("Float", new Name("lang", new Name("java", null)));

   public static final Name DOUBLE =
      new Name("Double", new Name("lang", new Name("java", null)));

   /**
    * Same as {@link #_part}
    */
   public String getID()
   {
      return _part;
   }

   public String[] getComponents()
   {
      // Returns a new array on each call, exactly as getParts does.
      return getParts();
   }
}
