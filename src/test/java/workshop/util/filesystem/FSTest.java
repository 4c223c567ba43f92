/*
 * Exercises the FS file layer against real temporary files: plain folders, jars, a jar stored
 * inside a jar, and jars named by a manifest Class-Path. The tests check that a lookup by File,
 * relative path, URI string or URI gives the same IFile, and that archive entries list and read
 * back the bytes written. FS.initialize runs once before all tests. Each test builds its files in
 * the TemporaryFolder with jar(), then compares through read() and names(), which turn IFiles into
 * text and into sorted name lists.
 */
package workshop.util.filesystem;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.JarUtil;
import com.bea.wlw.filesystem.spi.InternalFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FSTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @BeforeClass
  public static void init() {
    FS.initialize();
  }

  /** Writes a jar with the given manifest (or none) and name/content pairs. */
  private File jar(File f, Manifest mf, String... entries) throws IOException {
    // Creating the parent lets jar() write paths such as sub/dep 2.jar whose folder does not exist
    // yet.
    f.getParentFile().mkdirs();
    // With a null manifest the jar has no manifest entry, which getManifestJars must treat as no
    // class path.
    JarOutputStream out = mf == null
        ? new JarOutputStream(new FileOutputStream(f))
        : new JarOutputStream(new FileOutputStream(f), mf);
    // Entries alternate name and content, so an odd count would read past the end at entries[i +
    // 1].
    for (int i = 0; i < entries.length; i += 2) {
      out.putNextEntry(new ZipEntry(entries[i]));
      out.write(entries[i + 1].getBytes("UTF-8"));
      out.closeEntry();
    }
    out.close();
    return f;
  }

  private static String read(IFile f) throws IOException {
    InputStream in = FS.getInputStream(f);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Bytes are copied one at a time until read returns -1, then decoded as UTF-8, the charset
    // jar() wrote with.
    for (int c; (c = in.read()) != -1; ) bytes.write(c);
    in.close();
    return bytes.toString("UTF-8");
  }

  private static List<String> names(IFile[] files) {
    List<String> names = new ArrayList<String>();
    for (IFile f : files) names.add(f.getName());
    // Sorted so the assertions do not depend on the order listIFiles returns.
    Collections.sort(names);
    return names;
  }

  @Test
  public void listsAndReadsDirectoryTreeAndJar() throws IOException {
    File src = folder.newFolder("src");
    new File(src, "p").mkdir();
    FileWriter w = new FileWriter(new File(src, "p/A.java"));
    w.write("class A {}");
    w.close();
    jar(new File(src, "lib.jar"), null, "p/C.class", "cafe", "p/q/D.txt", "dee");

    // A path with "." and ".." names gives the same file as the plain one.
    IFile root = FS.getIFile(new File(src, "./p/.."));
    // src/./p/.. names src itself, so the lookup must normalise the path to equal
    // FS.getIFile(src).
    assertEquals(FS.getIFile(src), root);
    assertEquals("file:" + src.getPath(), root.toString());
    assertEquals(Arrays.asList("lib.jar", "p"), names(root.listIFiles()));

    IFile a = FS.getIFile(root, "p/A.java");
    Reader r = FS.getReader(a, new FS.ReaderOptions());
    char[] buf = new char[20];
    assertEquals("class A {}", new String(buf, 0, r.read(buf)));
    r.close();

    // The jar is listed as its archive root; its entries are listed and read.
    IFile lib = FS.getIFile(root, "lib.jar");
    // The jar counts as an archive but not as a directory, even though listIFiles gives its
    // children.
    assertTrue(lib.isArchive());
    assertFalse(lib.isDirectory());
    assertEquals(Arrays.asList("p"), names(lib.listIFiles()));
    IFile p = FS.getIFile(lib, "p");
    assertTrue(p.isDirectory() && p.isInArchive());
    assertEquals(Arrays.asList("C.class", "q"), names(p.listIFiles()));
    // Only p/q/D.txt was written, with no entry for p/q, so the folder q must be inferred from
    // that entry's path.
    assertArrayEquals(new String[] {"D.txt"}, ((InternalFile) FS.getIFile(p, "q")).list());
    IFile c = FS.getIFile(p, "C.class");
    assertTrue(c.isFileExact());
    // An entry inside a jar has no java.io.File, so its content is reached only through
    // FS.getInputStream.
    assertNull(c.getFile());
    assertEquals("cafe", read(c));
    // A missing entry still gives an IFile, not null; its exists() is false.
    assertFalse(FS.getIFile(lib, "p/Missing.class").exists());

    // A class file that is a link to a file of another name is there by its own name.
    File blob = new File(folder.newFolder("store"), "blob-1234");
    blob.createNewFile();
    // The link target is named blob-1234, so existsExact must find Lib.class by the link's own
    // name.
    java.nio.file.Files.createSymbolicLink(new File(src, "p/Lib.class").toPath(), blob.toPath());
    assertTrue(FS.getIFile(root, "p/Lib.class").existsExact());
  }

  @Test
  public void findsManifestClassPathJarsBesideTheJar() throws IOException {
    File dir = folder.getRoot();
    Manifest mf = new Manifest();
    mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    // The Class-Path entries are split on spaces (two spaces after the first one), URL-decoded
    // (%20 becomes a space in dep 2) and resolved against the folder of main.jar, so ../up.jar
    // lies above it.
    mf.getMainAttributes().put(Attributes.Name.CLASS_PATH, "dep1.jar  sub/dep%202.jar ../up.jar");
    IFile main = FS.getIFile(jar(new File(dir, "main.jar"), mf, "x.txt", "x"));
    jar(new File(dir, "sub/dep 2.jar"), null, "y.txt", "y");

    List<IFile> jars = JarUtil.getManifestJars(main);
    // The result keeps manifest order and includes jars that do not exist, here dep1.jar and
    // up.jar.
    assertEquals(Arrays.asList(
        FS.getIFile(new File(dir, "dep1.jar")),
        FS.getIFile(new File(dir, "sub/dep 2.jar")),
        FS.getIFile(new File(dir.getParentFile(), "up.jar"))), jars);
    assertFalse(jars.get(0).exists());
    assertTrue(jars.get(1).exists() && jars.get(1).isArchive());

    // No manifest, or a directory: nothing.
    assertTrue(JarUtil.getManifestJars(jars.get(1)).isEmpty());
    // A directory has no manifest, so the result is empty.
    assertTrue(JarUtil.getManifestJars(FS.getIFile(dir)).isEmpty());
  }

  @Test
  public void pathInsideJarRoundTripsToSameIFile() throws IOException {
    File f = jar(folder.newFile("x.jar"), null, "p/C.class", "cafe");
    IFile root = FS.getIFile(f);
    IFile c = FS.getIFile(root, "p/C.class");

    // An entry prints as a jar URL: the archive's file URL, then !/ and the entry path.
    assertEquals("jar:file:" + f.getPath() + "!/p/C.class", c.toString());
    // assertSame, not assertEquals: parsing the string or the URI must return the same IFile
    // instance.
    assertSame(c, FS.getIFile(c.toString()));
    assertSame(c, FS.getIFile(c.getURI()));
    assertSame(root, FS.getIFile("jar:file:" + f.getPath() + "!/"));
    assertSame(root, FS.getIFile(root.getURI()));
    assertSame(root, FS.getArchiveRoot(c));
    // The parent of C.class is the folder p, and the parent of p is the archive root, not the
    // folder that holds the jar.
    assertSame(root, c.getParentIFile().getParentIFile());
    // A file URI with the localhost authority names the same local path, so it must read the same
    // bytes.
    assertEquals("cafe", read(FS.getIFile(URI.create("jar:file://localhost" + f.getPath() + "!/p/C.class"))));
  }

  @Test
  public void readsJarInsideJarThroughItsEntry() throws IOException {
    // The inner jar exists only in memory and is stored as the bytes of entry lib/y.jar, so it is
    // never a file on disk.
    ByteArrayOutputStream inner = new ByteArrayOutputStream();
    JarOutputStream out = new JarOutputStream(inner);
    out.putNextEntry(new ZipEntry("r/Q.txt"));
    out.write("queue".getBytes("UTF-8"));
    out.close();
    File f = folder.newFile("outer.jar");
    JarOutputStream outer = new JarOutputStream(new FileOutputStream(f));
    outer.putNextEntry(new ZipEntry("lib/y.jar"));
    outer.write(inner.toByteArray());
    outer.close();

    IFile y = FS.getIFile(FS.getIFile(f), "lib/y.jar");
    // y is an archive and also lies inside one, so reading Q.txt means opening an outer entry as a
    // jar.
    assertTrue(y.isArchive() && y.isInArchive());
    IFile q = FS.getIFile(y, "r/Q.txt");
    assertEquals("queue", read(q));
    // Each level of nesting adds one jar: prefix and one !/ separator.
    assertSame(q, FS.getIFile("jar:jar:file:" + f.getPath() + "!/lib/y.jar!/r/Q.txt"));
    // A missing inner jar gives an IFile that does not exist, with no exception.
    assertFalse(FS.getIFile("jar:jar:file:" + f.getPath() + "!/lib/nothere.jar!/").exists());
  }

  /** Two threads asking for the same new files at once get one IFile for each. */
  @Test
  public void concurrentLookupsShareOneFile() throws Exception {
    final File dir = folder.newFolder("race");
    // Many distinct new files raise the odds that both threads create an IFile for the same name
    // at the same moment.
    final int count = 5000;
    final IFile[][] got = new IFile[2][count];
    final CyclicBarrier start = new CyclicBarrier(2);
    Thread[] threads = new Thread[2];
    for (int t = 0; t < 2; t++) {
      final IFile[] mine = got[t];
      threads[t] = new Thread() {
        public void run() {
          try {
            for (int i = 0; i < count; i++) {
              // Both threads wait at the barrier before each lookup, so the two calls for each
              // f<i> start together. The CyclicBarrier resets after each trip.
              start.await();
              mine[i] = FS.getIFile(new File(dir, "f" + i));
            }
          } catch (Exception e) {
            // Wrapping lets the checked barrier exceptions leave run(). A thread that fails leaves
            // null slots, and the assertSame checks then fail.
            throw new RuntimeException(e);
          }
        }
      };
      threads[t].start();
    }
    for (Thread t : threads) t.join();
    for (int i = 0; i < count; i++) {
      // A later lookup must return the very instance that both threads got.
      IFile f = FS.getIFile(new File(dir, "f" + i));
      assertSame(f, got[0][i]);
      assertSame(f, got[1][i]);
    }
  }

  @Test
  public void listsAFolderOnceWhenItsEntryFollowsItsFiles() throws IOException {
    // The entry p/ comes after p/C.class, so p is already known from the file's path when its own
    // entry arrives. It must still be listed only once.
    IFile root = FS.getIFile(jar(folder.newFile("late.jar"), null, "p/C.class", "cafe", "p/", ""));
    assertEquals(Arrays.asList("p"), names(root.listIFiles()));
  }
}
