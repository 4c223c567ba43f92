package old81Annotation;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.StringTokenizer;

/**
 * This class formats an AST of an Annotation,
 * printing the annotation as text to
 * a StringWriter buffer.
 */
public class AnnotationFormatter {

  /**
   * Writer that will output the
   * formatted text.
   */
  private Writer writer;
  
  /**
   * PrintWriter used to print the text
   */
  private PrintWriter out;

  /** Whether to add a " * " at the beginning of each comment line */
  private boolean addStars;

  public AnnotationFormatter(boolean addStars) {
    init(new StringWriter(),addStars);
  }

  public AnnotationFormatter(Writer writer,boolean addStars) {
    init(writer,addStars);
  }

  private void init(Writer writer,boolean addStars) {
    this.writer = writer;
    this.out = FormatUtil.createPrintWriter(writer);
    this.addStars = addStars;
  }

  public PrintWriter getOut() {
    return out;
  }

  /**
   *  Returns the formatted text of the annotation.
   *  Should only be invoked after call to formatNode()
   */
  public String getOutput() {
    // Only valid when the writer is a StringWriter, as set by the one-argument constructor or by
    // clearOutput; otherwise the cast throws ClassCastException.
    return ((StringWriter)writer).getBuffer().toString();
  }

  /**
   * Clears the output in this formatter
   */
  public void clearOutput(){
    // Always installs a fresh StringWriter, even if a caller-supplied writer was used before, so
    // getOutput works afterwards.
    init(new StringWriter(),addStars);
  }

  /**
   * Prints a node into the internal
   * StringWriter buffer without clearing it.
   *
   * Use getOutput() to retrieve text of buffer.
   */
  public void formatNode(AnnotationNode node) {
    switch (node.getNodeType()) {
      case AnnotationNode.COMMENT:
        // TAG has the same value as COMMENT, so both node kinds arrive here and the instanceof
        // check tells them apart.
        if (node instanceof AnnotationNode.Comment) {
          formatComment((AnnotationNode.Comment)node);
        } else {
          formatTag((AnnotationNode.Tag)node);
        }
        break;
      case AnnotationNode.ATTRIBUTE:
        formatAttribute((AnnotationNode.Attribute)node);
        break;
      default:
        assert(false);
    }
  }

  /**
   * Formats a comment containing a list of tags
   * into the internal output stream.
   **/
  private void formatComment(AnnotationNode.Comment comment) {
    assert(comment.text.indexOf("*/") < 0)
        : "Inserting */ as a comment text will corrupt the file";
    System.err.println("formatComment");

    // write out the text content of the comment
    if (comment.text.length() > 0) { // there was some non-tag text
      if (addStars)
        out.print(" * ");
      insertLineBreaks(comment.text);
    }

    // format tags
    AnnotationNode.Tag tag = comment.tagList;
    while (tag != null) {
      if (addStars)
        out.print(" * ");
      formatTag(tag);
      tag = tag.next;
    }
  }

  /**
   * Prints the formatted tag into the internal output stream.
   **/
  private void formatTag(AnnotationNode.Tag tag) {
    System.err.println("format tag:" + tag.name);
    out.print("@" + tag.name);
    if (tag.value != null) {
      out.print(" ");
      out.print(tag.value);
    }
    AnnotationNode.Attribute attribute;

    // now print out the tag's attributes
    boolean indent = false;
    attribute = tag.attrList;
    while (attribute != null) {
      if (!indent) {
    	  out.print(" ");
      } else if (addStars) {
        out.print(" * ");
      }
      indent = formatAttribute(attribute);
      attribute = attribute.next;
    }
    // A tag with no attributes, or whose last attribute was single-line, still needs its line
    // ended here.
    if (!indent) {
      out.print("\n");
    }
  }

  /*
   * Prints the formatted attribute into the internal output stream.
   * Returns whether an indent needs to occur after the
   * attribute, i.e. whether the attribute was written in
   * multiline style and ended with a newline.
   */
  private boolean formatAttribute(AnnotationNode.Attribute attr) {

    System.err.println("formatAttribute");
    assert(attr.value.indexOf("*/") < 0)
        : "Inserting */ as a comment text will corrupt the file";

    // if we do not have any newlines we can use a single-line quoted value
    if (attr.value.indexOf('\n') == -1) {
      // Double quotes are preferred and single quotes are the fallback; a value holding both
      // kinds, or any newline, uses the multiline form.
      if (attr.value.indexOf('"') == -1) {
        out.print(attr.name + "=\"" + attr.value + "\"");
        return false;
      } else {
        if (attr.value.indexOf('\'') == -1) {
          out.print(attr.name + "='" + attr.value + "'");
          return false;
        }
      }
    }

    // use multiline style comment
    String prefix = findShortestPrefix("::", "-", attr.value);
    out.print(attr.name);
    out.println(prefix);

    boolean endsWithNewline = true;
    StringTokenizer tokens =
        new StringTokenizer(attr.value, "\n", true);

    while (tokens.hasMoreTokens()) {
      String token = tokens.nextToken();
      if (token.equals("\n")) { // newline char found
        out.println();
        endsWithNewline = true;
      } else {
        if (addStars)
          out.print(" * ");
        out.print(token);
        endsWithNewline = false;
      }
    }
    // Only the bare "::" delimiter may close on the same line as the last value text; longer
    // delimiters always get their own line.
    if (!endsWithNewline && ! "::".equals(prefix)) {
      // since we want to add the closing delimiter at a new line, we add a newline
      out.println();
      endsWithNewline = true;
    }
    if (endsWithNewline && this.addStars) {
      out.print(" * ");
    }
    out.println(prefix);
    return true;
  }

  protected int MAX_LINE_LENGTH = 74;
  
  private void insertLineBreaks(String text) {

    // break words at spaces so that lines will not exceed
    // MAX_LINE_LENGTH columns in the output file.
    
    int length = text.length();
    
    if (length < MAX_LINE_LENGTH) {
      out.print(text);
      return;
    }
    
    // Only the first newline is checked: when it sits at index 0 or at the last index, the text is
    // still rewrapped.
    if (text.indexOf('\n')>0 && text.indexOf('\n') < length - 1) {
      // Dont process text with newlines, keep the users formatting.
      out.print(text);
      return;
    }
    
    int pos = 0, current;

    // strip leading spaces
    for (; pos < length && Character.isWhitespace(text.charAt(pos)); pos++)
      ;

    // replace stripped leading whitespace by a single space
    if (pos > 0)
      out.print(' ');

    while (pos < length) {
      // Example: with pos 0 the window ends at index 74; if that is inside a word, the line is cut
      // at the last whitespace before it.
      current = pos + MAX_LINE_LENGTH;
      if (current >= length) {
        // the rest fits: it is printed whole, without its trailing line break
        current = length;
        while (Character.isWhitespace(text.charAt(current - 1)))
          current--;
      }

      int oldCurrent = current;
      // go backwards until we find some whitespace not followed by '@' (a tag at a line start)
      while (current > pos && current < length && (!Character.isWhitespace(text.charAt(current))
                               || text.startsWith("@", current + 1)))
        current--;

      // may occur if we have a word > MAX_LINE_LENGTH
      if (current <= pos) {
        // With no whitespace in the window, the line runs on to the end of the word and can exceed
        // MAX_LINE_LENGTH.
        current = oldCurrent;
        while (current < length && !Character.isWhitespace(text.charAt(current)))
            current++;
      }

      out.print(text.substring(pos, current));
      
      out.println();
      // strip leading spaces
      for (pos = current; pos < length && Character.isWhitespace(text.charAt(pos)); pos++)
        ;
      if (pos < length && this.addStars)
          out.print(" * ");
    }
  }

  /**
   * Used for formatting Attributes with line breaks.
   *
   * Returns the shortest string that does not occur in <code>text</code>,
   * starting with <code>smallSetOfCharsToEscape</code> and appending
   * <code>duplicateChar</code> until the string does not occur in the text.
   * The result is used as the delimiter at both ends of a multiline attribute.
   */
  private String findShortestPrefix(String smallSetOfCharsToEscape,
                                             String duplicateChar,
                                             String text) {

    String prefix = smallSetOfCharsToEscape;
    while (text.indexOf(prefix) >= 0)
      prefix = prefix + duplicateChar;
    return prefix;
  }

  /**
   * Utility class for formatted
   * Annotation AST's.
   */
  static public class FormatUtil {

  /**
   * Creates a new PrintWriter from writer with line
   * separator '\n';
   */
  public static PrintWriter createPrintWriter(Writer out) {
    return new PrintWriter(out) {
      @Override
      public void println() {
        write('\n');
      }
    };
  }
}
  

}
