package old81Annotation;

/**
 * Nodes in the Annotation Abstract Syntax Tree
 * 
 */
public abstract class AnnotationNode {

  /** Identifies the root of the AST */
  String ROOT_NAME = "<root>";

  /** First token in the node */
  public Token first;
  /** Last token in the node */
  public Token last;

  /** Node type constants */
  public static final int COMMENT = '=';
  /**
   * TAG equals COMMENT, so the node type alone cannot tell a Tag from a Comment.
   */
  public static final int WORD = 0;
  public static final int TAG = '=';
  public static final int ATTRIBUTE = '>';

  /** Returns the node type of a node */
  public abstract int getNodeType();

  /** Returns the first token in the node, or null if none */
  public Token getFirstToken() {
    return first;
  }

  /** Returns the last token in the node, or null if none */
  public Token getLastToken() {
    return last;
  }

  /** Returns this node and all its children as a string */
  public String toString() {
    // Uses a star-less formatter with its own StringWriter, so getOutput is valid here.
    AnnotationFormatter f = 
      new AnnotationFormatter(false);
    f.formatNode(this);
    return f.getOutput();
  }
  /**
   * A Comment consists of a list of tags.
   * This is a <b>non-standard representation</b> of a comment,
   * added for convenience.
   */
  public static class Comment extends AnnotationNode {
    /** The tags in this Comment */
    public Tag tagList;
    /**
       The text in this Comment,
       i.e. the plain text omitting
       tags and attributes
    */
    public String text;
    public int getNodeType() {
      return COMMENT;
    }
    public Comment(Tag tagList, Word text) {
      this.tagList = tagList;
      // getText yields null when there is no word text; it becomes "" so formatComment can test
      // its length. Other text gets a trailing newline, as in the String constructor, so it ends
      // its own line before the tags are written.
      this.text = Word.getText(text);
      if (this.text == null)
          this.text = "";
      else
          this.text += "\n";
    }
    public Comment(Tag tagList,String text) {
      this.tagList = tagList;
      this.text = text;
      // Non-null text gets a trailing newline so it ends its own line before the tags are written.
      if (this.text == null)
    	  this.text = "";
      else
    	  this.text += "\n";
    }
    /** Always {@link #ROOT_NAME} */
    public String getName() {
      return ROOT_NAME;
    }
    public Attribute getFirstAttribute() {
      return null;
    }
    public AnnotationNode getFirstChild() {
      return tagList;
    }
    public AnnotationNode getNextSibling() {
      return null;
    }
  }

  /**
   * The word node consists of a list of words
   */
  public static class Word extends AnnotationNode {
    /**
       The text in this chain of words,
     i.e. the plain text in the chain of words
     */
    public String text;
    public AnnotationNode.Word next;
    public int getNodeType() {
      return WORD;
    }
    public Word(String text) {
      this.text = text;
    }
    public static String getText(Word list) {
      StringBuffer buf = new StringBuffer();
      Token last = null;
      while (list != null) {
        // Every Word in the chain must have a first token.
        Token token = list.first;
        // Newline tokens are dropped. A space goes between words only when their tokens are not
        // adjacent: an end of 3 followed by a start of 4 gets a space, while an end of 3 followed
        // by a start of 3 is joined.
        switch(token.getType()) {
          case Symbol.NEWLINE:
          case Symbol.SNEWLINE:
          case Symbol.QNEWLINE:
            break;
          default:
            if (last != null && last.getEnd() != token.getStart())
              buf.append(' ');
            buf.append(list.text);
            last = token;
        }
        list = list.next;
      }
      // Returns null, not "", when the chain held only newlines or nothing.
      return buf.length() == 0 ? null : buf.toString();
    }
  }

  /**
   * A tag with a name and either a text value or a list of attributes.
   */
  public static class Tag extends AnnotationNode {
    /** The name of the tag */
    public String name;
    /** The text value of the tag, or null */
    public String value;
    /** The attributes of the tag */
    public Attribute attrList;
    public Tag next;
    public int getNodeType() {
      return TAG;
    }
    private Tag(String name) {
      this.name = name;
    }
    public Tag(String name, Attribute attrList) {
      this(name);
      this.attrList = attrList;
    }
    public Tag(String name, Word text) {
      this(name);
      // A null value makes formatTag print the tag name without a value.
      this.value = Word.getText(text);
    }
    public String getName() {
      return name;
    }
    public Attribute getFirstAttribute() {
      return attrList;
    }
    public AnnotationNode getFirstChild() {
      return null;
    }
    public AnnotationNode getNextSibling() {
      return next;
    }
  }

  /**
   * The ATTRIBUTE node holds a single name/value
   * attribute of a tag in the Annotation.
   */
  public static class Attribute extends AnnotationNode {
    /** The value is not quoted */
    public static final int TYPE_UNQUOTED = 1;

    /** The value is quoted such as: attr="some value" or attr='another value' */
    public static final int TYPE_QUOTED = 2;

    /** The value spans multiple lines between delimiters */
    public static final int TYPE_MULTILINE = 3;

    /** The name preceding the '=' */
    public String name;

    /** The attribute text beginning after the '=' and ending
     * before the ending quote char for a quoted attribute
        */
    public String value;

    /**
     * The attribute type: unquoted, quoted, or multiline
     */
    public int type;

    /**
       The attribute text after having converted the
       escape sequences of the text.
     */
    public Object compiledValue;

    public Attribute next;
    public int getNodeType() {
      return ATTRIBUTE;
    }
    public Attribute(String name,String value, int type) {
      this.name = name;
      this.value = value;
      this.type = type;
    }
    public String getName() {
      return name;
    }

    /** Returns the compiled value; use getText() for the raw text */
    public Object getValue() {
      return compiledValue;
    }
    public String getText() {
      return value;
    }
    public AnnotationNode getNextSibling() {
      return next;
    }

    /**
     * Returns the string in quotes without the end quotes,
     * otherwise just the string without the first char.
     */
    public static String dequote(String value) {
      // Only the last character is checked, and the first is always dropped: "abc" in quotes gives
      // abc, and =abc gives abc. An empty value throws StringIndexOutOfBoundsException.
      char ch = value.charAt(value.length() - 1);
      if (value.length() >= 2 && (ch == '"' || ch == '\'')) {
        return value.substring(1, value.length() - 1);
      } else {
        return value.substring(1);
      }
    }

  }

  public static String debug_nodeToConstant(int nodeType) {
    switch (nodeType) {
      case WORD: return "WORD";
      // A Tag's type equals COMMENT, so tags are reported as "COMMENT".
      case COMMENT: return "COMMENT";
      case ATTRIBUTE: return "ATTRIBUTE";
      default: return "<UNKNOWN NODE TYPE>";
    }
  }
}
