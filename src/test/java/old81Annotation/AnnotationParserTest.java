package old81Annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnnotationParserTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static AnnotationParser.ParseResult parse(String comment) {
    return AnnotationParser.getAst(comment, 0, comment.length());
  }

  /** Runs r and returns what it printed on System.err. */
  private static String stderrOf(Runnable r) {
    PrintStream old = System.err;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setErr(new PrintStream(bytes, true));
    try {
      r.run();
    } finally {
      System.setErr(old);
    }
    return bytes.toString();
  }

  @Test
  public void parsesTextAndTwoAnnotationsAndFormatsThemBack() {
    AnnotationParser.ParseResult result = parse("/**\n"
        + " * Sends a greeting\n"
        + " * to the caller.\n"
        + " * @jws:operation name=\"hello\" timeout=30\n"
        + " *     doc::\n"
        + " *   first line\n"
        + " *   second line\n"
        + " *\n"
        + " * ::\n"
        + " * @param who the caller\n"
        + " */");
    assertFalse(result.hasError());
    AnnotationNode.Comment comment = (AnnotationNode.Comment) result.getRoot();
    assertEquals("Sends a greeting to the caller.\n", comment.text);

    AnnotationNode.Tag operation = comment.tagList;
    assertEquals("jws:operation", operation.name);
    AnnotationNode.Attribute name = operation.attrList;
    assertEquals("name", name.name);
    assertEquals("hello", name.value);
    assertEquals(AnnotationNode.Attribute.TYPE_QUOTED, name.type);
    AnnotationNode.Attribute timeout = name.next;
    assertEquals("timeout", timeout.name);
    assertEquals("30", timeout.value);
    assertEquals(AnnotationNode.Attribute.TYPE_UNQUOTED, timeout.type);
    AnnotationNode.Attribute doc = timeout.next;
    assertEquals("doc", doc.name);
    assertEquals("  first line\n  second line", doc.value);
    assertEquals(AnnotationNode.Attribute.TYPE_MULTILINE, doc.type);
    assertNull(doc.next);

    AnnotationNode.Tag param = operation.next;
    assertEquals("param", param.name);
    assertEquals("who the caller", param.value);
    assertNull(param.next);

    AnnotationFormatter formatter = new AnnotationFormatter(true);
    formatter.formatNode(comment);
    assertEquals(" * Sends a greeting to the caller.\n"
        + " * @jws:operation name=\"hello\" timeout=\"30\" doc::\n"
        + " *   first line\n"
        + " *   second line::\n"
        + " * @param who the caller\n", formatter.getOutput());
  }

  @Test
  public void valueHoldingTheDelimiterSurvivesFormattingAndParsing() {
    AnnotationNode.Attribute m =
        new AnnotationNode.Attribute("m", "a::b\nc", AnnotationNode.Attribute.TYPE_MULTILINE);
    m.next = new AnnotationNode.Attribute("n", "d\ne:", AnnotationNode.Attribute.TYPE_MULTILINE);
    AnnotationNode.Comment comment =
        new AnnotationNode.Comment(new AnnotationNode.Tag("jws:x", m), "aaaaaaaaa bbbbbbbbb "
            + "ccccccccc ddddddddd eeeeeeeee fffffffff ggggggggg @deprecated");
    AnnotationFormatter formatter = new AnnotationFormatter(true);
    formatter.formatNode(comment);
    String text = "/**\n" + formatter.getOutput() + " */";

    AnnotationNode.Comment parsed = (AnnotationNode.Comment) parse(text).getRoot();
    assertEquals(comment.text, parsed.text);
    assertEquals("a::b\nc", parsed.tagList.attrList.value);
    assertEquals("d\ne:", parsed.tagList.attrList.next.value);
  }

  @Test
  public void rewrappedTextEndsOnItsLastLine() {
    String text = "aaaaaaaaa bbbbbbbbb ccccccccc ddddddddd eeeeeeeee fffffffff ggggggggg hhhhhhhhh iii";
    AnnotationNode.Comment comment = new AnnotationNode.Comment(null, text);
    String expected = " * aaaaaaaaa bbbbbbbbb ccccccccc ddddddddd eeeeeeeee fffffffff ggggggggg\n"
        + " * hhhhhhhhh iii\n";
    AnnotationFormatter formatter = new AnnotationFormatter(true);
    formatter.formatNode(comment);
    assertEquals(expected, formatter.getOutput());
    comment.text = text;
    formatter = new AnnotationFormatter(true);
    formatter.formatNode(comment);
    assertEquals(expected, formatter.getOutput());
  }

  @Test(timeout = 5000)
  public void unicodeSpacesSeparateWords() {
    assertEquals("a b c\n", ((AnnotationNode.Comment) parse("/** a\u000Bb\u2003c */").getRoot()).text);
  }

  @Test
  public void malformedAnnotationIsReportedAndDropped() {
    final AnnotationParser.ParseResult[] result = new AnnotationParser.ParseResult[1];
    String err = stderrOf(new Runnable() {
      public void run() {
        result[0] = parse("/** @jws:broken = = =\n * @jws:ok a=\"1\" */");
      }
    });
    assertTrue(err, err.indexOf("Syntax error at \"=\"") >= 0);
    AnnotationNode.Comment comment = (AnnotationNode.Comment) result[0].getRoot();
    assertEquals("jws:ok", comment.tagList.name);
    assertNull(comment.tagList.next);
  }

  @Test
  public void unterminatedStringIsAnError() {
    AnnotationParser.ParseResult result = parse("/** @jws:x a=\"op\\\"en\n * b=1 */");
    assertTrue(result.hasError());
    assertEquals("op\\\"en", ((AnnotationNode.Comment) result.getRoot()).tagList.attrList.value);
  }

  @Test
  public void mainPrintsTheAnnotationsOfAFile() throws Exception {
    final File file = folder.newFile("S.java");
    FileWriter w = new FileWriter(file);
    w.write("/**\n * A service.\n * @jws:protocol http-soap=\"true\"\n */\n"
        + "public class S {\n  /* not a doc comment */\n"
        + "  /** @common:control */\n  Object c;\n}\n");
    w.close();
    String err = stderrOf(new Runnable() {
      public void run() {
        AnnotationParser.main(new String[] {file.getPath()});
      }
    });
    assertTrue(err, err.indexOf("A service.\n@jws:protocol http-soap=\"true\"\n") >= 0);
    assertTrue(err, err.indexOf("@common:control\n") >= 0);
    assertEquals(err, 2, err.split("=ParseTree=", -1).length - 1);
  }
}
