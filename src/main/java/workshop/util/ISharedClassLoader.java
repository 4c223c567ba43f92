package workshop.util;

import java.io.File;

/**
 * A class loader that more jars can be added to after it was made.
 */
public interface ISharedClassLoader
{
    void addPaths( File[] jars );
}
