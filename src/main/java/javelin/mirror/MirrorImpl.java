package javelin.mirror;

/**
 * Abstract implementation of basic Mirror interface.
 */
public abstract class MirrorImpl
{
  // === Fields ============================================================

  /**
   * TYPE_PRIMITIVE
   */
  public static final int TYPE_PRIMITIVE = 0;

  /**
   * TYPE_REFERENCE
   */
  public static final int TYPE_REFERENCE = 1;

  /**
   * TYPE_INTERFACE
   */
  public static final int TYPE_INTERFACE = 2;

  /**
   * TYPE_ANNOTATION
   */
  public static final int TYPE_ANNOTATION = 3;

  /**
   * TYPE_ENUM
   */
  public static final int TYPE_ENUM = 4;

  /**
   * TYPE_WILDCARD
   */
  public static final int TYPE_WILDCARD = 5;

  /**
   * TYPE_ARRAY
   */
  public static final int TYPE_ARRAY = 6;

  /**
   * TYPE_ERROR
   */
  public static final int TYPE_ERROR = 7;

  /**
   * TYPE_VOID
   */
  public static final int TYPE_VOID = 8;

  /**
   * TYPE_METHOD
   */
  public static final int TYPE_METHOD = 9;

  /**
   * TYPE_CONSTRUCTOR
   */
  public static final int TYPE_CONSTRUCTOR = 10;

  /**
   * TYPE_ANNOTATION_ELEMENT
   */
  public static final int TYPE_ANNOTATION_ELEMENT = 11;

  /**
   * TYPE_FIELD
   */
  public static final int TYPE_FIELD = 12;

  /**
   * TYPE_ENUM_CONSTANT
   */
  public static final int TYPE_ENUM_CONSTANT = 13;

  /**
   * TYPE_PACKAGE
   */
  public static final int TYPE_PACKAGE = 14;

  /**
   * TYPE_ANNOTATION_INSTANCE
   */
  public static final int TYPE_ANNOTATION_INSTANCE = 15;

  /**
   * TYPE_ANNOTATION_VALUE
   */
  public static final int TYPE_ANNOTATION_VALUE = 16;

  /**
   * TYPE_TYPE_PARAMETER
   */
  public static final int TYPE_TYPE_PARAMTER = 17;

  /**
   * TYPE_FORMAL_PARAMETER
   */
  public static final int TYPE_FORMAL_PARAMETER = 18;

  // === Methods ===========================================================

  // --- Public -----------------------------------------------------------

  public abstract int getInstanceType();
}
