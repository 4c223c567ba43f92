package javelin.java.codegen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bea.compiler.commandline.CmdCompiler;

import java.io.File;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javelin.TestJdk;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BytecodeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Compiles one source through the whole compiler and runs it in a fresh class loader, which
     * verifies every class it defines (version 49, so with the old verifier). The source covers
     * arithmetic, strings, arrays, loops, a tableswitch, a lookupswitch, an enum switch,
     * try/catch/finally, synchronized, inner and anonymous classes, a private constructor called
     * from the outer class (its accessor's tag class), a method over 32 KB that needs goto_w, and a
     * method and a field inherited through two levels of type arguments (cast and field owner), an
     * assert in a nested class enabled through its top-level class, and an enum's valueOf(null).
     */
    @Test
    public void compiledClassesVerifyAndRun() throws Exception {
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 12000; i++) {
            big.append("s += 1; ");
        }
        String source = "public class Main {\n"
                + "  static int counter;\n"
                + "  int base = 4;\n"
                + "  interface Op { int apply(int x); }\n"
                + "  enum Color { RED, GREEN }\n"
                + "  class Inner { int k = 3; int get() { return k + base; } }\n"
                + "  static class Hidden { private int k = 2; private Hidden() { } }\n"
                + "  static class Nested { static boolean on; static String check() { assert on = true; return on ? \"a\" : \"-\"; } }\n"
                + "  static class Cell<T> { T val; T get() { return val; } }  static class Box<U> extends Cell<Box<U>> { int n = 8; }\n"
                + "  static String arith() { int a = 7, b = 3; long l = 1L << 40; double d = 2.5;\n"
                + "    return (a * b - a / b + a % b) + \",\" + (l + 1) + \",\" + (d * 2) + \",\" + (a > b && l > a ? \"y\" : \"n\"); }\n"
                + "  static int loops() { int s = 0; for (int i = 0; i < 10; i++) { if (i == 5) continue; s += i; }\n"
                + "    int j = 0; while (true) { if (++j > 3) break; } do { s += j; } while (false); return s; }\n"
                + "  static String arrays() { int[][] m = new int[2][3]; m[1][2] = 5; int[] a = {1, 2, 3}; a[0] += m[1][2];\n"
                + "    return a[0] + \"\" + a[1] + a[2]; }\n"
                + "  static int table(int x) { switch (x) { case 1: return 10; case 2: return 20; case 3: return 30; default: return -1; } }\n"
                + "  static int lookup(int x) { switch (x) { case -100: return 1; case 0: return 2; case 100000: return 3; } return 0; }\n"
                + "  static String color(Color c) { switch (c) { case RED: return \"r\"; case GREEN: return \"g\"; } return \"?\"; }\n"
                + "  static String color(String s) { try { return Color.valueOf(s).name(); } catch (NullPointerException e) { return \"n\"; } }\n"
                + "  static int tryIt(int x) { try { return 10 / x; } catch (ArithmeticException e) { return -1; } finally { counter++; } }\n"
                + "  static int sync(Object o, int x) { synchronized (o) { return x + 1; } }\n"
                + "  static int big(int n) { int s = 0; while (s < n) { " + big + "} return s; }\n"
                + "  public static String run() {\n"
                + "    Op op = new Op() { public int apply(int x) { return x * 2; } };\n"
                + "    Box<String> bx = new Box<String>(); bx.val = bx;\n"
                + "    return arith() + \"|\" + loops() + \"|\" + arrays() + \"|\" + table(2) + table(7) + \"|\" + lookup(100000) + lookup(5)\n"
                + "      + \"|\" + color(Color.GREEN) + \"|\" + tryIt(0) + tryIt(5) + counter + \"|\" + sync(new Object(), 41)\n"
                + "      + \"|\" + new Main().new Inner().get() + \"|\" + op.apply(21) + new Hidden().k + \"|\" + big(30000) + \"|\" + bx.get().n + bx.val.n\n"
                + "      + \"|\" + Nested.check() + color((String) null); }\n"
                + "}\n";
        File src = tmp.newFolder("src");
        File out = tmp.newFolder("out");
        File mainFile = new File(src, "Main.java");
        try (Writer w = Files.newBufferedWriter(mainFile.toPath(), StandardCharsets.UTF_8)) {
            w.write(source);
        }

        String[] boot = TestJdk.bootOptions();
        int status = CmdCompiler.compile(new String[] { boot[0], boot[1], boot[2], boot[3],
                "-d", out.getPath(), "-sourcepath", src.getPath(), mainFile.getPath() });
        assertEquals(0, status);

        try (URLClassLoader loader = new URLClassLoader(new URL[] { out.toURI().toURL() }, null)) {
            loader.setClassAssertionStatus("Main", true);
            Object result = Class.forName("Main", true, loader).getMethod("run").invoke(null);
            assertEquals("20,1099511627777,5.0,y|44|623|20-1|30|g|-122|42|7|422|36000|88|an", result);
        }
    }

    /**
     * A library compiled alone is read back through reflection and compiled against: the generic
     * signatures of a member type (field type, implemented interface), of an anonymous class, of a
     * local class (with its simple name and enclosing method) and of arrays of a type variable, and
     * the synthetic flag of a bridge method.
     */
    @Test
    public void genericSignaturesAndBridges() throws Exception {
        File lib = tmp.newFolder("lib");
        assertEquals(0, compile(lib, "Bag.java", "import java.util.*;\n"
                + "public class Bag<T> implements Comparable<Bag<T>> {\n"
                + "  public T[] items; public T[] all() { return items; } public Map.Entry<String, Integer> e;\n"
                + "  public interface Getter<V> { V get(); }  public static class G implements Getter<String> { public String get() { return null; } }\n"
                + "  public int compareTo(Bag<T> o) { return 0; }\n"
                + "  public static Object anon() { return new ArrayList<String>() { }; }\n"
                + "  public Object anon2() { return new ArrayList<T>() { }; }  public static <W> Object anon3() { return new ArrayList<W>() { }; }\n"
                + "  public static <W> Object[] local() { class Box { } class Holder extends ArrayList<W> { } return new Object[] { new Box(), new Holder() }; }\n"
                + "}\n"));
        assertEquals(0, compile(tmp.newFolder("client"), "Client.java", "public class Client {\n"
                + "  static int f(Bag<String> b) { String first = b.items[0]; String[] all = b.all(); return all.length; }\n"
                + "}\n", "-classpath", lib.getPath()));

        try (URLClassLoader loader = new URLClassLoader(new URL[] { lib.toURI().toURL() }, null)) {
            Class<?> bag = loader.loadClass("Bag");
            assertEquals("java.util.Map$Entry<java.lang.String, java.lang.Integer>", bag.getField("e").getGenericType().getTypeName());
            assertEquals("Bag$Getter<java.lang.String>", loader.loadClass("Bag$G").getGenericInterfaces()[0].getTypeName());
            assertEquals("java.util.ArrayList<java.lang.String>",
                    bag.getMethod("anon").invoke(null).getClass().getGenericSuperclass().getTypeName());
            assertEquals("java.util.ArrayList<T>", bag.getMethod("anon2").invoke(bag.newInstance()).getClass().getGenericSuperclass().getTypeName());
            assertEquals("java.util.ArrayList<W>", bag.getMethod("anon3").invoke(null).getClass().getGenericSuperclass().getTypeName());
            Object[] local = (Object[]) bag.getMethod("local").invoke(null);
            assertEquals("Box", local[0].getClass().getSimpleName());
            assertEquals(bag.getMethod("local"), local[0].getClass().getEnclosingMethod());
            assertEquals("java.util.ArrayList<W>", local[1].getClass().getGenericSuperclass().getTypeName());
            assertTrue(bag.getMethod("compareTo", Object.class).isSynthetic());
        }
    }

    /**
     * A labelled if with a literal condition that breaks to its label, with and without else; a
     * long parameter beside a class named x does not clash with a parameter of class Lx.
     */
    @Test
    public void labelledLiteralIfsAndLongParameters() throws Exception {
        File out = tmp.newFolder("lit");
        assertEquals(0, compile(out, "x.java", "public class x { }\n"));
        assertEquals(0, compile(out, "Lx.java", "public class Lx { }\n"));
        assertEquals(0, compile(out, "Lit.java", "public class Lit {\n"
                + "  static int f(int x) { int r = 0; L: if (true) { r = 1; if (x > 0) break L; r = 2; } return r; }\n"
                + "  static int g(int x) { int r = 0; L: if (true) { r = 1; if (x > 0) break L; r = 2; } else { r = 3; } return r; }\n"
                + "  static int h(int x) { int r = 0; M: if (false) { r = 3; } else { r = 1; if (x > 0) break M; r = 2; } return r; }\n"
                + "  static String m(long a, x b) { return \"long\"; }  static String m(Lx a) { return \"Lx\"; }\n"
                + "  public static String run() { return \"\" + f(1) + f(0) + g(1) + g(0) + h(1) + h(0) + m(1, null) + m(null); }\n"
                + "}\n", "-classpath", out.getPath()));
        try (URLClassLoader loader = new URLClassLoader(new URL[] { out.toURI().toURL() }, null)) {
            assertEquals("121212longLx", loader.loadClass("Lit").getMethod("run").invoke(null));
        }
    }

    /** Compiles the one source name (text) into out with the boot options and the extra options. */
    private int compile(File out, String name, String text, String... options) throws Exception {
        File src = new File(out, name);
        Files.write(src.toPath(), text.getBytes(StandardCharsets.UTF_8));
        List<String> args = new ArrayList<String>(Arrays.asList(TestJdk.bootOptions()));
        args.addAll(Arrays.asList(options));
        args.addAll(Arrays.asList("-d", out.getPath(), src.getPath()));
        return CmdCompiler.compile(args.toArray(new String[args.size()]));
    }

    /**
     * Code whose result javac gives otherwise when miscompiled: ++, --, compound, shift and string
     * assignments on a field of type-variable type; captured locals read while the superclass
     * constructor runs; a constant field and an enum switch through null; an exception from a
     * finally copy that a return inlines, also out of a synchronized block (the time limit stops a
     * hang); -0.0 next to a 0.0 constant.
     */
    @Test(timeout = 60000)
    public void generatedCodeRunsAsJavacDoes() throws Exception {
        File src = tmp.newFolder("src");
        File out = tmp.newFolder("out");
        File mainFile = new File(src, "Main.java");
        Files.write(mainFile.toPath(), ("public class Main {\n"
                + "  static class Box<T> { T val; }\n"
                + "  static abstract class Shows { String shown; Shows() { shown = show(); } abstract String show(); }\n"
                + "  static String capture(final String w) { class Local extends Shows { String show() { return w; } }\n"
                + "    return new Local().shown + new Shows() { String show() { return w; } }.shown; }\n"
                + "  final int size = 5;  enum Color { RED }  static final double ZERO = 0.0;  static int runs;\n"
                + "  static int fin() { try { return 1; } catch (RuntimeException e) { return 2; } finally { if (runs++ == 0) throw new IllegalStateException(); } }\n"
                + "  static int synch() { try { synchronized (Main.class) { return 1; } } finally { if (runs > 0) throw new IllegalStateException(); } }\n"
                + "  static String npe(Main m, Color c) { String s = \"\"; try { s += m.size; } catch (NullPointerException e) { s += \"n\"; }\n"
                + "    try { switch (c) { case RED: s += \"r\"; break; default: s += \"d\"; } } catch (NullPointerException e) { s += \"n\"; } return s; }\n"
                + "  public static String run() {\n"
                + "    Box<Integer> bi = new Box<Integer>(); bi.val = 1; bi.val++; int o = bi.val--; bi.val += 5; int p = ++bi.val; bi.val <<= 1;\n"
                + "    Box<String> bs = new Box<String>(); bs.val = \"a\"; bs.val += \"b\";\n"
                + "    String f; try { f = \"\" + fin(); } catch (IllegalStateException e) { f = \"t\" + runs; }\n"
                + "    try { f += synch(); } catch (IllegalStateException e) { f += Thread.holdsLock(Main.class); }\n"
                + "    double d = -0.0;\n"
                + "    return bi.val + \",\" + o + p + bs.val + \"|\" + capture(\"w\") + \"|\" + npe(null, null) + npe(new Main(), Color.RED) + \"|\" + f + \"|\" + 1 / d; }\n"
                + "}\n").getBytes(StandardCharsets.UTF_8));

        String[] boot = TestJdk.bootOptions();
        assertEquals(0, CmdCompiler.compile(new String[] { boot[0], boot[1], boot[2], boot[3],
                "-d", out.getPath(), "-sourcepath", src.getPath(), mainFile.getPath() }));

        try (URLClassLoader loader = new URLClassLoader(new URL[] { out.toURI().toURL() }, null)) {
            Object result = Class.forName("Main", true, loader).getMethod("run").invoke(null);
            assertEquals("14,27ab|ww|nn5r|t1false|-Infinity", result);
        }
    }
}
