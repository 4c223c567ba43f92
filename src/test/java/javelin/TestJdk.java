package javelin;

import java.io.File;

/**
 * The boot class path the tests give the compiler, as the README's run command does: this JDK's
 * java.base classes, which the build extracts into target/jdk/lib/rt.jar.
 */
public final class TestJdk
{
  public static final String RT_JAR = new File("target/jdk/lib/rt.jar").getAbsolutePath();

  /** The options that point the compiler at RT_JAR and at no extension directories. */
  public static String[] bootOptions()
  {
    return new String[] { "-bootclasspath", RT_JAR, "-extdirs", "" };
  }
}
