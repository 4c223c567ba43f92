/*
 * Runs CmdCompiler.compile on source files written to a temporary folder and checks three things:
 * its status (0 for success, 1 for failure), the diagnostics and listings captured from System.out
 * and System.err, and the class files it writes. The compile helper puts TestJdk.bootOptions in
 * front of every argument list, so each compile sees the same platform classes. Compiled programs
 * are run by runMain in a class loader with no parent, and what they print is compared with values
 * traced from the sources. Most tests compile several times in a row, rewriting files and calling
 * err.reset or out.reset so that each assertion reads only the latest run.
 */
package com.bea.compiler.commandline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Pattern;

import javelin.TestJdk;

import com.sun.mirror.apt.AnnotationProcessor;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.apt.AnnotationProcessorFactory;
import com.sun.mirror.apt.AnnotationProcessors;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;

import org.apache.bcel.classfile.ClassParser;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.classfile.Method;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line compiler run as a user runs it: CmdCompiler.compile is main without
 * System.exit, and its output is read from System.out and System.err.
 */
public class CmdCompilerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both buffers persist across the compiles of one test. A test has to reset them itself,
     * otherwise earlier diagnostics stay in front of later ones.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream oldOut, oldErr;

    @Before
    public void captureOutput() {
        oldOut = System.out;
        oldErr = System.err;
        // Autoflush pushes each println into the buffer at once, so toString sees everything
        // printed so far.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restoreOutput() {
        // The original streams are put back after every test, even a failing one, so JUnit's own
        // output is not swallowed by the next test's buffers.
        System.setOut(oldOut);
        System.setErr(oldErr);
    }

    /**
     * A program of two packages, found through -sourcepath from its main class, compiles and
     * runs with the output javac's classes give.
     */
    @Test
    public void compilesAndRunsAProgram() throws Exception {
        write("src/util/Box.java", "package util;\n"
                + "import java.util.*;\n"
                + "public class Box<T extends Comparable<? super T>> implements Comparable<Box<T>> {\n"
                + "  private final List<T> items = new ArrayList<T>();\n"
                + "  public Box<T> add(T... values) { for (T v : values) items.add(v); return this; }\n"
                + "  public <S extends T> Box<T> addAll(List<S> more) { items.addAll(more); return this; }\n"
                + "  public T max() { return Collections.max(items); }\n"
                + "  public class Top { public T get() { return max(); } }  public Top top() { return new Top(); }  public enum Mark { X }\n"
                + "  public int compareTo(Box<T> o) { return max().compareTo(o.max()); }\n"
                + "  Top topOf(Box<T> o) { Top t = o.new Top(); return t; }\n"
                + "}\n");
        write("src/util/Kind.java", "package util;\n"
                + "public enum Kind implements Runnable { SMALL { public void run() { } }, LARGE { public void run() { } }; public static int sum(int... xs) { int s = 0; for (int x : xs) s += x; return s; } }\n");
        write("src/util/Tag.java", "package util;\n"
                + "import java.lang.annotation.*;\n"
                + "@Retention(RetentionPolicy.RUNTIME) public @interface Tag { String value(); int level() default 1; }\n");
        File main = write("src/app/Main.java", "package app;\n"
                + "import java.util.*;\n"
                + "import util.*;\n"
                + "import static util.Kind.sum;\n"
                + "import static util.Box.Mark.*;\n"
                + "@Tag(\"main\")\n"
                + "public class Main {\n"
                + "  private int count;\n"
                + "  Main() { this(\"\"); }\n"
                + "  @Deprecated <X extends CharSequence> Main(final @Tag(\"p\") X x) { count = x.toString().length(); }\n"
                + "  interface Pick<T> { <S extends T> S pick(S... s); }\n"
                + "  class Counter { Class<?> k = Class.forName(\"java.lang.String\"); Counter() throws ClassNotFoundException { } void inc() { count++; } }\n"
                + "  static class Tags extends ArrayList<String> implements Pick<String> { Tags() { add(\" t\"); } String first() { return super.get(0).trim(); }\n"
                + "    public <S extends String> S pick(S... s) { return s[0]; } }\n"
                + "  static String size(Kind k) { switch (k) { case SMALL: return \"s\"; default: return \"L\"; } }\n"
                + "  static int divide(int a, int b) {\n"
                + "    try { return a / b; } catch (ArithmeticException e) { return -1; } finally { System.out.print(\"f\"); }\n"
                + "  }\n"
                + "  public static void main(String[] args) throws Exception {\n"
                + "    Box<Integer> a = new Box<Integer>().add(3, 9, 4).addAll(Arrays.asList(2)), b = new Box<Integer>().add(5);\n"
                + "    Integer max = a.top().get();\n"
                + "    List<Box<Integer>> boxes = Arrays.asList(a, b);\n"
                + "    Collections.sort(boxes);\n"
                + "    List<Integer>[] lists = new List[] { Arrays.asList(4, 5) };\n"
                + "    int t = 0; for (final @Tag(\"x\") int x : lists[0]) t += x;\n"
                + "    System.out.println(max + 1 + \" \" + boxes.get(0).max() + \" \" + sum(1, 2, 3) + t + Arrays.asList(new int[] { 7 }).get(0)[0]);\n"
                + "    for (Kind k : Kind.values()) System.out.print(size(k) + k.ordinal());\n"
                + "    Main m = new Main();\n"
                + "    m.new Counter().inc();\n"
                + "    Comparator<String> byLength = new Comparator<String>() {\n"
                + "      public int compare(String x, String y) { return x.length() - y.length(); }\n"
                + "    };\n"
                + "    System.out.println(\" \" + m.count + byLength.compare(\"abc\", \"a\") + divide(7, 2) + divide(1, 0));\n"
                + "    System.out.println(Main.class.getAnnotation(Tag.class).value() + Main.class.getAnnotation(Tag.class).level() + new Tags().first() + new Tags().pick(\"p\") + new Main(\"ab\").count + X);\n"
                + "  }\n"
                + "}\n");
        File classes = tmp.newFolder("out");

        // Only Main.java is named, so util.Box, util.Kind and util.Tag must be found through
        // -sourcepath. err is the assertion message, so a failure shows the diagnostics.
        assertEquals(err.toString(), 0, compile("-d", classes.getPath(), "-sourcepath", path("src"), main.getPath()));

        // The first line is 9+1=10 (the largest of 3, 9, 4, 2), then 5 (b sorts first by its
        // maximum 5), then sum(1,2,3)=6, then t=4+5=9, then 7. The loop prints s0L1. The two
        // divide calls print "ff" before their own println, which prints " 123-1": count 1,
        // compare 3-1=2, 7/2=3, and 1/0 caught as -1. The last line is main, level 1, t, p, 2 and
        // X.
        assertEquals(String.format("10 5 697%ns0L1ff 123-1%nmain1tp2X%n"), runMain(classes, "app.Main"));

        // protected members from nested code of a subclass, an anonymous class in super(...) of a
        // static class, initializer exceptions by supertype, implicit super() to the most specific
        // accessible varargs constructor
        write("src/util/Base.java", "package util;\n"
                + "public class Base { protected int ix = 5; protected String pm() { return \"pm\"; }\n"
                + "  private Base(int... i) { }  public Base(Object... o) { }  public Base(String... s) { ix = 6; } }\n");
        // Sub writes into the same source tree and output folder as Main, so the second compile
        // resolves util.Base from src alongside the classes already in out.
        File sub = write("src/app/Sub.java", "package app;\n"
                + "import java.io.*;\n"
                + "public class Sub extends util.Base {\n"
                + "  static void fnf() throws FileNotFoundException { }\n"
                + "  { fnf(); }  Sub() throws IOException { }  Sub(int i) throws FileNotFoundException { }  Sub(char c) throws Exception { }\n"
                + "  static class N { int get(Sub s) { return s.ix; } }\n"
                + "  static class SN extends util.Base { SN() { super(new Object() { }); } }\n"
                + "  public static void main(String[] args) throws Exception {\n"
                + "    final Sub m = new Sub();\n"
                + "    System.out.println(new Object() { public String toString() { return m.pm(); } } + \" \" + new N().get(m) + new SN());\n"
                + "  }\n"
                + "}\n");
        assertEquals(err.toString(), 0, compile("-d", classes.getPath(), "-sourcepath", path("src"), sub.getPath()));

        String printed = runMain(classes, "app.Sub");
        // new Sub() calls super() with no arguments. The private Base(int...) is not accessible,
        // and String... is more specific than Object..., so Base(String...) runs and sets ix=6. SN
        // prints Object's default toString, whose hash varies, so only the prefix is compared.
        assertTrue(printed, printed.startsWith("pm 6app.Sub$SN@"));
    }

    /**
     * Names resolve as javac resolves them: a type parameter before an inherited member type of
     * its name, one member through two static on-demand imports, the inherited member types of a
     * class imported both on demand and static on demand. Enum constructors are private.
     */
    @Test
    public void resolvesNamesAsJavacDoes() throws Exception {
        write("src/p/Base.java", "package p; public class Base { public static final int K = 7;"
                + " public static class Mem { public String toString() { return \"m\"; } } public static class T { } }\n");
        write("src/p/Sub.java", "package p; public class Sub extends Base { }\n");
        // Other reaches Mem, a member of Base, through Sub under both an on-demand import and a
        // static on-demand import of p.Sub.
        write("src/app/Other.java", "package app; import p.Sub.*; import static p.Sub.*; class Other { static Object mem = new Mem(); }\n");
        File main = write("src/app/Main.java", "package app;\n"
                + "import static p.Sub.*;\n"
                + "import static p.Base.*;\n"
                + "public class Main {\n"
                + "  static class A<T> extends p.Base { T id(T t) { return t; } }\n"
                + "  enum E { X(1) { }, Y(2); E(int k) { } }  enum F { Z }\n"
                + "  public static void main(String[] args) throws Exception {\n"
                + "    System.out.println(new A<String>().id(\"tv\") + K + new Mem() + Other.mem\n"
                + "        + java.lang.reflect.Modifier.toString(E.class.getDeclaredConstructor(String.class, int.class, int.class).getModifiers())\n"
                + "        + java.lang.reflect.Modifier.toString(F.class.getDeclaredConstructor(String.class, int.class).getModifiers()) + E.X.ordinal());\n"
                + "  }\n"
                + "}\n");
        File classes = tmp.newFolder("out");

        assertEquals(err.toString(), 0, compile("-d", classes.getPath(), "-sourcepath", path("src"), main.getPath()));

        // tv comes from the type parameter T, not from Base.T; 7 is K; two m come from new Mem()
        // and Other.mem. Both enum constructors are private: E's takes the name and ordinal plus
        // its int. The last character is X's ordinal, 0.
        assertEquals(String.format("tv7mmprivateprivate0%n"), runMain(classes, "app.Main"));
    }

    /** Errors make the status 1; the counts of errors and warnings close the output. */
    @Test
    public void countsErrorsAndWarnings() throws Exception {
        File bad = write("Bad.java", "public class Bad {\n"
                + "  java.util.List<String> l = new java.util.ArrayList();\n"
                + "  int i = \"a\";\n"
                + "  void f() { try { } }  final int q;  Bad(boolean b) { if (b) return; q = 1; }\n"
                + "  java.util.Comparator<String> c = java.util.Comparator.naturalOrder();\n"
                + "}\n");

        assertEquals(1, compile("-Xlint", "-d", path("."), bad.getPath()));
        assertTrue(err.toString(), err.toString().contains("Bad.java:3:"));
        assertTrue(err.toString(), err.toString().contains("Bad.java:4:14: A try statement must have"));
        assertTrue(err.toString(), err.toString().endsWith(String.format("4 errors%n1 warning%n")));

        write("Bad.java", "public class Bad { java.util.List<String> l = new java.util.ArrayList();"
                + " java.util.List<? super Integer> n = new java.util.ArrayList<Number>(); }\n");
        // A raw ArrayList alone is only a warning, and List<? super Integer> accepts
        // ArrayList<Number>, so this version compiles with status 0.
        assertEquals(0, compile("-Xlint", "-d", path("."), bad.getPath()));

        // case labels by value in the switch type, boxing of long constants, hex floats that round
        // to zero, bounds with one erasure on a method, a parenthesized 2147483648
        err.reset();
        // Six errors are expected. The labels 'a' and 97 are the same char value; 'b' is not a
        // valid label for an Integer switch; 1L does not box to Byte; 0x1p-2000 rounds to zero;
        // both bounds of T erase to List; and 2147483648 in parentheses is not an operand of unary
        // minus.
        File rules = write("Rules.java", "public class Rules {\n"
                + "  void s(char c, Integer i) { switch (c) { case 'a': case 97: } switch (i) { case 'b': } }\n"
                + "  Byte b = 1L;\n"
                + "  double d = 0x1p-2000;\n"
                + "  static <T extends java.util.List<String> & java.util.List<Integer>> void bb() { }\n"
                + "  int x = -(2147483648);\n"
                + "}\n");
        assertEquals(1, compile("-d", path("."), rules.getPath()));
        assertTrue(err.toString(), err.toString().endsWith(String.format("6 errors%n")));
    }

    /**
     * A local class annotated after its modifier, an enum constant body that calls the enum's
     * private constructor and type parameters whose bounds name them in nested type arguments
     * compile and run; "final" and an annotation with no type after them are a syntax error.
     */
    @Test
    public void compilesAnnotatedLocalClassesEnumBodiesAndNestedBounds() throws Exception {
        File src = write("R.java", "import java.util.*;\n"
                + "public class R<T extends List<List<T>>> {\n"
                + "  enum E { X { String f() { return \"x\" + n; } }, Y; int n; private E() { n = 7; } String f() { return \"y\"; } }\n"
                + "  static <U extends Comparable<List<U>>> void m() { }\n"
                + "  public static void main(String[] args) {\n"
                + "    final @Deprecated class L { public String toString() { return \"L\"; } }\n"
                + "    System.out.println(new L() + E.X.f() + E.Y.f());\n"
                + "  }\n"
                + "}\n");
        File classes = tmp.newFolder("classes");

        assertEquals(err.toString(), 0, compile("-d", classes.getPath(), src.getPath()));
        // new L() prints L; X's body reads n, which the private constructor set to 7, giving x7; Y
        // uses the enum's own f, giving y.
        assertEquals(String.format("Lx7y%n"), runMain(classes, "R"));

        write("R.java", "public class R { void m() { final @Deprecated; } }\n");
        assertEquals(1, compile("-d", classes.getPath(), src.getPath()));
        // Column 29 is where final begins in the one-line source. The run must end in a syntax
        // error and not in an exception from the compiler.
        assertTrue(err.toString(), err.toString().contains("R.java:1:29: Syntax error"));
        assertFalse(err.toString(), err.toString().contains("Exception"));

        // bound violations nested in type arguments are still reported, in bounds and supertypes too
        err.reset();
        File bd = write("Bd.java", "import java.util.*;\n"
                + "class Bd {\n"
                + "  static class E<T extends List<Enum<String>>> {}\n"
                + "  static class F extends ArrayList<Enum<String>> {}\n"
                + "  List<Enum<String>> f;\n"
                + "  static <U extends List<Enum<String>>> void m() {}\n"
                + "  static class H implements Comparable<List<Enum<String>>> { public int compareTo(List<Enum<String>> o) { return 0; } }\n"
                + "  static class I<T extends Map<String, List<Enum<Integer>>>> {}\n"
                + "}\n");
        assertEquals(1, compile("-d", classes.getPath(), bd.getPath()));
        // Enum<String> breaks Enum's bound once each in E's bound, F's supertype, the field f, m's
        // bound and I's bound (there as Enum<Integer>), and twice in H: its interface and
        // compareTo's parameter. That makes seven.
        assertTrue(err.toString(), err.toString().endsWith(String.format("7 errors%n")));
    }

    /**
     * Generic methods overridden with raw parameter types or renamed type parameters, and ? extends
     * arguments for recursive bounds, compile and run; methods of one erasure that do not override
     * each other are a name clash, and ? extends arguments that cannot be cast to the bound fail.
     */
    @Test
    public void compilesGenericOverridesAsJavacDoes() throws Exception {
        File src = write("G.java", "import java.util.*;\n"
                + "public class G {\n"
                + "  static abstract class Handler { abstract String handle(Class<?> c); <T extends Object> String one(Class<T> c) { return \"\"; } }\n"
                + "  static class Legacy extends Handler { String handle(Class c) { return \"legacy \" + c.getSimpleName(); } <U> String one(Class<U> c) { return \"one\"; } }\n"
                + "  enum Color { RED, GREEN }  static int count(EnumSet<? extends Color> s) { return s.size(); }\n"
                + "  static class Node<T extends Comparable<T>> { List<Node<? extends T>> kids = new ArrayList<Node<? extends T>>(); }\n"
                + "  static Node<? extends Integer> n = new Node<Integer>();\n"
                + "  static <K extends Enum<K>> int names(EnumSet<? extends K> s) { return s.size(); }\n"
                + "  public static void main(String[] args) {\n"
                + "    System.out.println(new Legacy().handle(String.class) + ((Handler) new Legacy()).one(G.class)\n"
                + "        + count(EnumSet.allOf(Color.class)) + names(EnumSet.of(Color.RED)) + n.kids.size());\n"
                + "  }\n"
                + "}\n");
        File classes = tmp.newFolder("classes");

        assertEquals(err.toString(), 0, compile("-d", classes.getPath(), src.getPath()));
        // Legacy's raw handle(Class) overrides handle(Class<?>), giving "legacy String". The call
        // through Handler reaches Legacy's one, giving "one". The counts are 2 colors, 1 element
        // and 0 kids.
        assertEquals(String.format("legacy Stringone210%n"), runMain(classes, "G"));

        File clash = write("Clash.java", "import java.util.*;\n"
                + "class Clash {\n"
                + "  static class A { String m(List<String> l) { return \"A\"; } }\n"
                + "  static class B extends A { String m(List<Integer> l) { return \"B\"; } }\n"
                + "  static class Version implements Comparable<Version> { public int compareTo(Version v) { return 0; } public int compareTo(Object o) { return 1; } }\n"
                + "  static class N<T extends Number> {}  N<? extends String> a;  N<String> b;  EnumSet<? extends Integer> c;\n"
                + "}\n");
        assertEquals(1, compile("-d", classes.getPath(), clash.getPath()));
        // Column 30 is where B's m sits; List<Integer> and List<String> erase alike, but neither
        // method overrides the other.
        assertTrue(err.toString(), err.toString().contains("Clash.java:4:30: Name clash: this method has the same erasure as m("));
        assertTrue(err.toString(), err.toString().contains("Clash.java:5:") && err.toString().contains("same erasure as compareTo("));
        // Five errors are expected: the clash in B, the clash between Version's compareTo(Object)
        // and its compareTo(Version), and the three type arguments (N<? extends String>,
        // N<String>, EnumSet<? extends Integer>) that fall outside their bounds.
        assertTrue(err.toString(), err.toString().endsWith(String.format("5 errors%n")));
    }

    /**
     * Generic methods of parameterized supertypes implemented with their type variables renamed,
     * also in bounds, and a method taking the erasure of its class's type variable override, with
     * bridges; so does a class-file method whose bound is its class's type variable. A renamed
     * method with another bound or return type does not override, nor does a method of the
     * same erasure beside an override, and a final method is not overridden by its erasure.
     */
    @Test
    public void compilesRenamedAndErasedOverridesAsJavacDoes() throws Exception {
        File src = write("H.java", "import java.util.*;\n"
                + "public class H {\n"
                + "  interface Visitor<R> { <Y> R visit(Y y, R r); }\n"
                + "  static class Show implements Visitor<String> { public <B> String visit(B y, String s) { return s + y; } }\n"
                + "  static abstract class Counter<R> { abstract <P> R count(List<P> n, P p); }\n"
                + "  static class Freq extends Counter<Integer> { <Q> Integer count(List<Q> n, Q p) { return Collections.frequency(n, p); } }\n"
                + "  static class A { <T extends Number> String m(T t) { return \"A\"; } }  static class B extends A { <U> String m(U u) { return \"B\"; } }\n"
                + "  interface Chooser { <T extends Comparable<T>> T max(T a, T b); }\n"
                + "  static class Larger implements Chooser { public <S extends Comparable<S>> S max(S a, S b) { return a.compareTo(b) >= 0 ? a : b; } }\n"
                + "  static abstract class Picker<T> { abstract <E extends T> E pick(List<E> l); }\n"
                + "  static class Last extends Picker<Number> { <F extends Number> F pick(List<F> l) { return l.get(l.size() - 1); } }\n"
                + "  static class Box<T> { String put(T t) { return \"box \" + t; } }\n"
                + "  static class NumberBox<T extends Number> extends Box<T> { String put(Number t) { return \" number \" + t.intValue(); } }\n"
                + "  static class IntBox extends NumberBox<Integer> { String put(Integer i) { return \" int \" + i; } }\n"
                + "  public static void main(String[] args) {\n"
                + "    Visitor<String> v = new Show();  Counter<Integer> c = new Freq();  A a = new B();  Chooser ch = new Larger();\n"
                + "    Picker<Number> p = new Last();  Box<Integer> b = new NumberBox<Integer>();\n"
                + "    System.out.println(v.visit(42, \"n=\") + c.count(Arrays.asList(\"x\", \"y\", \"x\"), \"x\") + a.m(1) + ch.max(\"a\", \"b\")\n"
                + "        + p.pick(Arrays.asList(1, 2, 3)) + b.put(5) + new NumberBox<Double>().put(2.5) + ((Box<Integer>) new IntBox()).put(7));\n"
                + "  }\n"
                + "}\n");
        File classes = tmp.newFolder("classes");

        assertEquals(err.toString(), 0, compile("-d", classes.getPath(), src.getPath()));
        // The output is n=42, a frequency of 2 for x, and A, because B.m's unbounded U does not
        // override A.m's Number bound. Then b from max, 3 as the last element, and " number 5"
        // because put(Number) overrides Box<T>.put through T's erasure. Then " number 2" from
        // 2.5's intValue, and " int 7" from IntBox.
        assertEquals(String.format("n=422Ab3 number 5 number 2 int 7%n"), runMain(classes, "H"));

        File wrong = write("Wrong.java", "import java.util.*;\n"
                + "class Wrong {\n"
                + "  interface Chooser { <T extends Comparable<T>> T max(T a, T b); }\n"
                + "  static class Larger implements Chooser { public <S extends Comparable<S>> Integer max(S a, S b) { return 1; } }\n"
                + "  static class Box<T> { void put(T t) { } }\n"
                + "  static class NumberBox<T extends Number> extends Box<T> { void put(Number t) { } void put(Object o) { } }\n"
                + "  static class Sealed<T> { final void put(T t) { } }  static class Opened<T extends Number> extends Sealed<T> { void put(Number t) { } }\n"
                + "}\n");
        assertEquals(1, compile("-d", classes.getPath(), wrong.getPath()));
        assertTrue(err.toString(), err.toString().contains("Wrong.java:4:44: This method cannot override <T> max(T, T)"));
        assertTrue(err.toString(), err.toString().contains("Wrong.java:6:") && err.toString().contains("Name clash"));
        assertTrue(err.toString(), err.toString().contains("Wrong.java:7:") && err.toString().contains("method is final"));
        assertTrue(err.toString(), err.toString().endsWith(String.format("3 errors%n")));

        // L compiled first, so Sub overrides a method of a class file
        assertEquals(0, compile("-d", classes.getPath(), write("L.java",
                "public class L<E> { public <K extends E> String c(K k) { return \"L \" + k; } }\n").getPath()));
        File sub = write("Sub.java", "public class Sub extends L<String> { public <K extends String> String c(K k) { return \"Sub \" + k.length(); }\n"
                + "  public static void main(String[] args) { L<String> l = new Sub(); System.out.println(l.c(\"abc\")); } }\n");
        // Sub finds L only as a class file in classes on -classpath, so the override of c is
        // checked against a method read from a class file.
        assertEquals(err.toString(), 0, compile("-classpath", classes.getPath(), "-d", classes.getPath(), sub.getPath()));
        assertEquals(String.format("Sub 3%n"), runMain(classes, "Sub"));
    }

    /**
     * The annotations of a package declaration go to p/package-info.class, so the package carries
     * them at run time; an unknown annotation type on a package, or package annotations in
     * another file, are reported.
     */
    @Test
    public void packageCarriesItsAnnotations() throws Exception {
        File info = write("src/p/package-info.java", "@Deprecated\npackage p;\n");
        File c = write("src/p/C.java", "package p; public class C { }\n");
        File classes = tmp.newFolder("classes");

        assertEquals(err.toString(), 0, compile("-d", classes.getPath(), info.getPath(), c.getPath()));
        // With a null parent the loader reads p.C and p/package-info.class only from classes, so
        // the annotation the package reports comes from the compiled package-info.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, null)) {
            assertTrue(loader.loadClass("p.C").getPackage().isAnnotationPresent(Deprecated.class));
        }

        write("src/p/package-info.java", "@Nope\npackage p;\n");
        assertEquals(1, compile("-d", classes.getPath(), info.getPath()));
        // Column 2 is Nope after the @. The unknown name must become a diagnostic and not an
        // exception.
        assertTrue(err.toString(), err.toString().contains("package-info.java:1:2: Cannot find symbol"));
        assertFalse(err.toString(), err.toString().contains("Exception"));

        // package annotations belong to package-info.java
        assertEquals(1, compile("-d", classes.getPath(), write("src/p/D.java", "@Deprecated\npackage p;\nclass D { }\n").getPath()));
    }

    /**
     * -X prints the extended usage; an unknown option and a missing file are reported. A missing
     * file after a good one, or a file of no known language, makes the run fail; a missing
     * extension directory that -verbose shows does not.
     */
    @Test
    public void reportsBadArguments() throws Exception {
        assertEquals(1, compile("-X"));
        // Usage text and argument errors go to System.out, not System.err.
        assertTrue(out.toString(), out.toString().startsWith("  -Xbootclasspath:<path>"));

        out.reset();
        // A.java never exists, so status 1 and the output checked next must come from the unknown
        // option.
        assertEquals(1, compile("-nosuch", "A.java"));
        assertTrue(out.toString(), out.toString().startsWith("error: invalid option: -nosuch"));

        out.reset();
        assertEquals(1, compile("-d", path("."), path("Missing.java")));
        assertTrue(out.toString(), out.toString().startsWith("error: file not found: "));
        assertTrue(out.toString(), out.toString().contains("Usage: "));

        File good = write("G.java", "class G {}\n");
        assertEquals(1, compile("-d", path("."), good.getPath(), path("Missing.java")));
        // The -extdirs folder does not exist. -verbose mentions that, but the status stays 0.
        assertEquals(0, compile("-verbose", "-extdirs", path("none"), "-d", path("."), good.getPath()));
        // A .txt file matches no known language, so the run fails even though the file exists.
        assertEquals(1, compile("-d", path("."), write("notes.txt", "text\n").getPath()));
    }

    /**
     * Unchecked and deprecation warnings show only when -Xlint or -deprecation names them, else
     * a note stands for them; -nowarn shows no warning. An empty entry of an -Xlint list is passed over.
     * A one-line doc comment's @deprecated tag marks its method.
     */
    @Test
    public void lintOptionsSelectTheWarnings() throws Exception {
        File w = write("W.java", "public class W {\n"
                + "  java.util.List<String> l = new java.util.ArrayList();\n"
                + "  int y = new java.util.Date().getYear();\n"
                + "  int z = D.old();\n"
                + "}\n");
        File d = write("D.java", "class D { /** @deprecated use y */ static int old() { return 0; } }\n");

        // D.java is compiled along with W.java so that old() comes from source, where the one-line
        // doc comment's @deprecated can mark it.
        compile("-deprecation", "-d", path("."), w.getPath(), d.getPath());
        String text = err.toString();
        assertTrue(text, text.contains("W.java:3:32: warning: The method getYear in java.util.Date is deprecated."));
        assertTrue(text, text.contains("W.java:4:"));
        assertFalse(text, text.contains("Unchecked conversion"));
        assertTrue(text, text.contains("Note: Some input files use unchecked or unsafe operations."));
        assertTrue(text, text.endsWith(String.format("%n2 warnings%n")));

        err.reset();
        // The empty entry between the commas is skipped. all turns unchecked on, and -deprecation
        // then turns the getYear warning off.
        compile("-Xlint:all,,-deprecation", "-d", path("."), w.getPath());
        text = err.toString();
        assertTrue(text, text.contains("W.java:2:30: warning: Unchecked conversion."));
        assertFalse(text, text.contains("getYear"));

        err.reset();
        compile("-nowarn", "-Xlint", "-d", path("."), w.getPath());
        assertFalse(err.toString(), err.toString().contains("warning"));
    }

    /** -Xmaxerrs limits the errors printed, not the errors counted. */
    @Test
    public void maxErrsLimitsThePrintedErrors() throws Exception {
        File bad = write("Bad.java", "public class Bad { int i = \"a\"; int j = \"b\"; }\n");

        assertEquals(1, compile("-Xmaxerrs", "1", "-d", path("."), bad.getPath()));
        // Splitting on the message and subtracting one counts its occurrences: with one printed
        // error the text splits into two pieces, so the count is 1. The output ends with the
        // totals, so no match can come last.
        assertEquals(err.toString(), 1, err.toString().split("Incompatible types").length - 1);
        // The total still says 2 errors, though only one was printed.
        assertTrue(err.toString(), err.toString().contains("2 errors"));

        // The limits span the files: neither the second file's errors nor its warnings are printed.
        err.reset();
        File bad2 = write("Bad2.java", "class Bad2 { int i = \"a\"; }\n");
        assertEquals(1, compile("-Xmaxerrs", "1", "-d", path("."), bad.getPath(), bad2.getPath()));
        // Bad.java's first error uses up the limit of 1, so Bad2.java's error is counted but not
        // printed.
        assertEquals(err.toString(), 1, err.toString().split("Incompatible types").length - 1);
        err.reset();
        File c = write("C.java", "class C { int y = new java.util.Date().getYear(); int m = new java.util.Date().getMonth(); }\n");
        File d = write("D.java", "class D { int y = new java.util.Date().getYear(); }\n");
        compile("-deprecation", "-Xmaxwarns", "1", "-d", path("."), c.getPath(), d.getPath());
        // C.java has two deprecated calls and D.java one; with -Xmaxwarns 1 only the first of the
        // three is printed.
        assertEquals(err.toString(), 1, err.toString().split("warning: The method").length - 1);
    }

    /** -g writes line numbers and local variables, -g:lines only line numbers. */
    @Test
    public void debugOptionsChooseTheAttributes() throws Exception {
        File src = write("D.java", "public class D { static int f(int a) { int b = a + 1; return b; } }\n");

        compile("-g", "-d", path("."), src.getPath());
        Method f = method(path("D.class"), "f");
        // BCEL's Method returns null for an attribute the class file lacks, so non-null shows that
        // -g wrote both tables.
        assertNotNull(f.getLineNumberTable());
        assertNotNull(f.getLocalVariableTable());

        compile("-g:lines", "-d", path("."), src.getPath());
        f = method(path("D.class"), "f");
        assertNotNull(f.getLineNumberTable());
        // Each compile overwrites D.class in the root folder, so method reads the class file of
        // this run, which has lines but no local variables.
        assertNull(f.getLocalVariableTable());
    }

    /** -verbose reports the class path entries that do not exist. */
    @Test
    public void verboseReportsMissingPathEntries() throws Exception {
        File src = write("V.java", "public class V {}\n");

        assertEquals(0, compile("-verbose", "-classpath", path("nolib.jar"), "-d", path("."), src.getPath()));
        // The missing entry is reported on System.out as a warning, and the status stays 0.
        assertTrue(out.toString(), out.toString().contains("warning: file not found: " + path("nolib.jar")));
    }

    /** -nocompile checks the sources and writes no class file. */
    @Test
    public void nocompileWritesNoClasses() throws Exception {
        File src = write("N.java", "public class N { int i = \"a\"; }\n");
        File classes = tmp.newFolder("classes");

        assertEquals(1, compile("-nocompile", "-d", classes.getPath(), src.getPath()));
        // Column 26 is where the string literal starts; the type check still runs under
        // -nocompile.
        assertTrue(err.toString(), err.toString().contains("N.java:1:26: Incompatible types"));

        write("N.java", "public class N {}\n");
        assertEquals(0, compile("-nocompile", "-d", classes.getPath(), src.getPath()));
        // The source is now valid and the check passes, yet classes stays empty.
        assertEquals(0, classes.list().length);
    }

    /** -encoding names the charset the sources are read in. */
    @Test
    public void encodingReadsTheSources() throws Exception {
        File src = tmp.newFile("L.java");
        // The é is written as one ISO-8859-1 byte, which is not valid UTF-8 on its own, so the
        // value of S shows the charset the compiler used.
        Files.write(src.toPath(), "public class L { public static final String S = \"caf\u00e9\"; }\n"
                .getBytes(Charset.forName("ISO-8859-1")));

        assertEquals(0, compile("-encoding", "ISO-8859-1", "-d", path("."), src.getPath()));
        try (URLClassLoader loader = new URLClassLoader(new URL[] { tmp.getRoot().toURI().toURL() }, null)) {
            assertEquals("caf\u00e9", loader.loadClass("L").getField("S").get(null));
        }
    }

    /** An @file gives one argument a line, trimmed and without its quotes. */
    @Test
    public void argFileGivesTheArguments() throws Exception {
        write("src/p/A.java", "package p; public class A { B b; }\n");
        write("src/p/B.java", "package p; class B {}\n");
        File classes = tmp.newFolder("classes");
        // The -d path has leading and trailing spaces and -sourcepath is quoted. An empty line
        // follows it; if that line became an argument it would take the place of the path, and B
        // would not be found.
        File args = write("args.txt", "-d\n  " + classes.getPath() + "  \n\"-sourcepath\"\n\n" + path("src")
                + "\n" + path("src/p/A.java") + "\n");

        assertEquals(err.toString(), 0, compile("@" + args.getPath()));
        // Only A.java is listed, so B.class exists only if the sourcepath from the file took
        // effect.
        assertTrue(new File(classes, "p/B.class").isFile());
    }

    /** -files takes the sources of a tree and passes over its class files. */
    @Test
    public void filesSkipsClassFiles() throws Exception {
        write("src/p/A.java", "package p; public class A {}\n");
        // Old.class is empty and would not parse as a class file, so the run succeeds only if
        // -files skips it.
        write("src/p/Old.class", "");
        File classes = tmp.newFolder("classes");

        assertEquals(err.toString(), 0, compile("-d", classes.getPath(), "-files", path("src")));
        assertTrue(new File(classes, "p/A.class").isFile());
    }

    /** -print prints the declarations; the -X listing options print their lists. */
    @Test
    public void printsTheAptListings() throws Exception {
        File src = write("src/p/A.java", "package p;\n"
                + "@Deprecated public class A {\n"
                + "  int f;\n"
                + "  void m() { f = 1; }\n"
                + "}\n");

        assertEquals(0, compile("-print", "-XListAnnotationTypes", "-XListDeclarations", "-XPrintAptRounds",
                "-XPrintFactoryInfo", src.getPath()));
        String text = err.toString();
        assertTrue(text, text.contains("@Deprecated()\npublic class A\n{\n    int f;\n\n    void m();\n"));
        assertTrue(text, text.contains("Set of Specified Declarations: [p.A]"));
        assertTrue(text, text.contains("Set of Included Declarations: [p.A]"));
        assertTrue(text, text.contains("No annotation processor factory information available."));
        assertTrue(text, text.contains("Set of annotations found: [java.lang.Deprecated]"));
        assertTrue(text, text.contains(String.format("Apt round: 1%nProcessed files: [%s]", src.getPath())));
        // Without -d a class file would land beside its source, so its absence shows that this run
        // wrote no classes.
        assertFalse(new File(path("src/p/A.class")).exists());
    }

    /** -perf prints the time and memory the compilation took. */
    @Test
    public void perfPrintsTimeAndMemory() throws Exception {
        File src = write("P.java", "public class P {}\n");

        assertEquals(0, compile("-perf", "-d", path("."), src.getPath()));
        // The pattern accepts a comma or a point before the decimals to allow for the locale, and
        // a minus sign in the memory figure.
        assertTrue(out.toString(), out.toString().matches(
                String.format("Compiled 1 files in \\d+[.,]\\d\\d sec and -?\\d+[.,]\\d\\dMB%n")));
    }

    /** The classes of a jar on -classpath resolve, and the program links against it. */
    @Test
    public void classpathJarResolves() throws Exception {
        File lib = write("lib/q/Lib.java", "package q; public class Lib { public static <T> T id(T t) { return t; } }\n");
        File libClasses = tmp.newFolder("libclasses");
        // Lib is compiled first and copied into lib.jar by hand, so the later compiles can reach
        // it only through the jar.
        assertEquals(0, compile("-d", libClasses.getPath(), lib.getPath()));
        File jar = new File(tmp.getRoot(), "lib.jar");
        try (JarOutputStream jo = new JarOutputStream(new FileOutputStream(jar))) {
            jo.putNextEntry(new JarEntry("q/Lib.class"));
            jo.write(Files.readAllBytes(new File(libClasses, "q/Lib.class").toPath()));
        }
        File use = write("U.java", "public class U { public static String s = q.Lib.id(\"x\"); }\n");

        // Without the jar on -classpath q.Lib is missing, and the compile fails.
        assertEquals(1, compile("-d", path("."), use.getPath()));
        assertEquals(err.toString(), 0, compile("-classpath", jar.getPath(), "-d", path("."), use.getPath()));
    }

    /** -help prints the usage text of the bundle and stops. */
    @Test
    public void helpPrintsUsage() {
        // exec returns false here; with -help the usage text is the only output checked.
        assertFalse(CmdCompiler.exec(new String[] { "-help" }, false));

        String text = out.toString();
        assertTrue(text, text.startsWith("Usage: "));
        assertTrue(text, text.contains("-classpath <path>"));
        assertTrue(text, text.contains("-X "));
        // "Missing resource" would appear in the text if a key were absent from the bundle.
        assertFalse(text, text.contains("Missing resource"));
    }

    /**
     * A type error, an unresolved name and a missing semicolon each give a message from the Java
     * bundle at its position, and the totals come from the command-line bundle.
     */
    @Test
    public void errorsAreLocalized() throws Exception {
        File src = write("Bad.java", "public class Bad {\n"
                + "    void m() {\n"
                + "\tint\tx = \"text\";\n"
                + "        undefinedName = 1;\n"
                + "        int y = 2\n"
                + "    }\n"
                + "}\n");

        assertEquals(1, compile("-d", tmp.newFolder("classes").getPath(), src.getPath()));
        String text = out.toString() + err.toString();
        // file:line:column: message, then the source line and the caret under the literal, whose
        // tabs reach columns 8 and 16
        assertTrue(text, find(text, "Bad\\.java:3:10: Incompatible types: \\S*String and int\\.\\R.*\\R {20}\\^-{4}\\^\\R"));
        assertTrue(text, find(text, "Bad\\.java:4:9: Cannot find symbol: no variable of this name\\.\\R\\s*undefinedName = 1;"));
        assertTrue(text, find(text, "Bad\\.java:[56]:\\d+: Syntax error"));
        assertTrue(text, find(text, "\\d+ errors"));
        assertFalse(text, text.contains("Missing resource"));
        assertFalse(text, text.contains("please check your configuration"));
    }

    /** An autoloaded factory of "ab.*"; it records the types it is given and the class path. */
    public static class AbFactory implements AnnotationProcessorFactory {
        /**
         * A static field, because the compiler creates the factory itself; the test clears it
         * before the run and reads it after.
         */
        static String seen;

        public Collection<String> supportedOptions() { return Collections.emptySet(); }
        public Collection<String> supportedAnnotationTypes() { return Collections.singleton("ab.*"); }
        public AnnotationProcessor getProcessorFor(Set<AnnotationTypeDeclaration> atds, AnnotationProcessorEnvironment env) {
            // seen is built from the first type declaration, the number of declarations and the
            // -classpath option, for example "ab.Mark1 " followed by the path. The factory returns
            // a processor that does nothing.
            seen = atds.iterator().next().getQualifiedName() + atds.size() + " " + env.getOptions().get("-classpath");
            return AnnotationProcessors.NO_OP;
        }
    }

    /**
     * A factory listed with leading blanks in an autoload jar loads; "ab.*" gives it ab.Mark and
     * not abc.Other, and the class path it is handed is joined with the path separator.
     */
    @Test
    public void autoloadedFactoryGetsItsTypesAndClassPath() throws Exception {
        // The jar goes in home/autoload, and JAVELIN_HOME is later set to home, the parent of
        // autoload.
        File jar = new File(tmp.newFolder("home", "autoload"), "f.jar");
        try (JarOutputStream jo = new JarOutputStream(new FileOutputStream(jar))) {
            jo.putNextEntry(new JarEntry("META-INF/services/com.sun.mirror.apt.AnnotationProcessorFactory"));
            // The two leading blanks check that the class name in the service file is trimmed.
            jo.write(("  " + AbFactory.class.getName() + "\n").getBytes("UTF-8"));
        }
        write("src/ab/Mark.java", "package ab; public @interface Mark {}\n");
        write("src/abc/Other.java", "package abc; public @interface Other {}\n");
        File a = write("src/A.java", "@ab.Mark @abc.Other public class A {}\n");
        // Two folders joined with File.pathSeparator. The factory must receive the same string at
        // the end of what it records.
        String cp = tmp.newFolder("c1").getPath() + File.pathSeparator + tmp.newFolder("c2").getPath();

        AbFactory.seen = "";
        // The property is cleared in finally so that later tests do not load this factory.
        System.setProperty("JAVELIN_HOME", jar.getParentFile().getParent());
        try {
            assertEquals(err.toString(), 0, compile("-autoLoad", "-classpath", cp, "-sourcepath", path("src"), "-d", path("."), a.getPath()));
        }
        finally {
            System.clearProperty("JAVELIN_HOME");
        }
        // abc.Other starts with "ab" but not "ab.", so "ab.*" leaves it out and the factory sees
        // one type.
        assertTrue(AbFactory.seen, AbFactory.seen.startsWith("ab.Mark1 "));
        assertTrue(AbFactory.seen, AbFactory.seen.endsWith(cp));
    }

    /**
     * A class file whose nested annotation names an enum constant that no longer exists still
     * resolves, with the annotations after it; a static blank final assigned in a constructor gets
     * the constructor diagnostic, as javac rejects it.
     */
    @Test
    public void readsStaleAnnotationsAndChecksStaticFinals() throws Exception {
        File lib = tmp.newFolder("annlib");
        String runtime = "@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME) ";
        File[] srcs = {
            write("a/q/E.java", "package q; public enum E { A, B }\n"),
            write("a/q/Ann.java", "package q; " + runtime + "public @interface Ann { E e(); String s(); }\n"),
            write("a/q/Wrap.java", "package q; " + runtime + "public @interface Wrap { Ann value(); }\n"),
            write("a/q/T.java", "package q; @Wrap(@Ann(e = E.B, s = \"y\")) @Deprecated public class T { public int x; }\n") };
        for (File f : srcs)
            assertEquals(err.toString(), 0, compile("-sourcepath", path("a"), "-d", lib.getPath(), f.getPath()));
        File e = write("b/q/E.java", "package q; public enum E { A }\n");
        // Overwrites E.class in lib with an E that has only A, so the annotation on T now names
        // E.B, which no longer exists.
        assertEquals(err.toString(), 0, compile("-classpath", lib.getPath(), "-d", lib.getPath(), e.getPath()));
        File use = write("U.java", "public class U extends q.T { int y = x; }\n");
        // U reads x from T, which forces T's class file and its annotations to be read; the
        // compile must still succeed.
        assertEquals(err.toString(), 0, compile("-classpath", lib.getPath(), "-d", path("."), use.getPath()));

        File s = write("S.java", "public class S {\n  static final int X;\n  static { X = 0; }\n  S() { X = 1; }\n}\n");
        assertEquals(1, compile("-d", path("."), s.getPath()));
        // Column 9 is the X assigned in S's constructor; the static initializer's assignment to X
        // raises no error.
        assertTrue(err.toString(), err.toString().contains("S.java:4:9: A final static field cannot be assigned in a constructor."));
    }

    private static boolean find(String text, String regex) {
        return Pattern.compile(regex).matcher(text).find();
    }

    private int compile(String... args) {
        // Boot options come first, so the arguments of each test follow them.
        List<String> all = new ArrayList<String>(Arrays.asList(TestJdk.bootOptions()));
        all.addAll(Arrays.asList(args));
        // compile returns the status that main would exit with, without calling System.exit.
        return CmdCompiler.compile(all.toArray(new String[all.size()]));
    }

    /** Runs the main method of the class, loaded from the folder alone; returns what it printed. */
    private String runMain(File classes, String name) throws Exception {
        // Reset first so the result holds only what main printed.
        out.reset();
        // Each call makes a new loader with no parent, so classes recompiled into the same folder
        // are read again instead of coming from an earlier loader.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() }, null)) {
            loader.loadClass(name).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        }
        return out.toString();
    }

    private File write(String name, String text) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // Parent folders are created as needed; an existing file is overwritten, which the tests
        // use to rewrite a source and compile it again.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private String path(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    private static Method method(String classFile, String name) throws Exception {
        JavaClass c = new ClassParser(classFile).parse();
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        // Fails the test with the name of the method that is missing from the class file.
        throw new AssertionError(name);
    }
}
