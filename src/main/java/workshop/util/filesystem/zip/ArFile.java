package workshop.util.filesystem.zip;

import com.bea.wlw.filesystem.IFile;
import com.bea.wlw.filesystem.spi.CacheData;
import com.bea.wlw.filesystem.spi.InternalFile;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.ZipEntry;

/**
 * An entry inside an archive: a file or a directory below an archive root. Read-only; its data
 * comes from the root's entry index.
 */
public abstract class ArFile extends ArBaseFile
{
	protected ArRootFile _root;

	ArFile(ArRootFile root, String internalPath)
	{
		super(root.getArPath(internalPath));
		_root = root;
	}

	protected ArRootFile getRoot()
	{
		return _root;
	}

	public String getName()
	{
		return _ap.getName();
	}

	public IFile getParentIFile()
	{
		return _root.findParent(_ap);
	}

	/**
	 * The root's path plus the entry path, e.g. "jar:file:/x.jar!/p/C.class".
	 */
	public String toString()
	{
		return _root.toString() + _apEncoded;
	}

	public String getRawPath()
	{
		return _root.getRawPath() + ArFileSystem.rootDelimiter + "/" + getInternalPath();
	}

	public String getDisplayPath()
	{
		return _root.getDisplayPath() + ArFileSystem.rootDelimiter + "/" + getInternalPath();
	}

	/**
	 * "scheme:" + the root's URI + "!/" + the entry path, e.g. "jar:file:/x.jar!/p/C.class".
	 */
	public URI getURI()
	{
		URI uriRoot = _root.getURI();
		try
		{
			// The parts are given decoded; the constructor quotes them again.
			return new URI(
				getFS().getScheme(),
				uriRoot.getScheme() + ":" + uriRoot.getSchemeSpecificPart() + ArFileSystem.rootDelimiter + "/" + _apEncoded,
				null);
		}
		catch (URISyntaxException use)
		{
			assert (false) : "Could not create URI: " + use.toString();
			throw new RuntimeException("Could not create URI: " + use);
		}
	}

	public IFile getCanonicalIFile()
	{
		return getFS().constructRelative((InternalFile)_root.getCanonicalIFile(), getInternalPath());
	}

	public boolean exists()
	{
		return getCacheData() != ArCacheData.NON_EXISTANT;
	}

	public boolean existsExact()
	{
		return exists();
	}

	public boolean isDirectory()
	{
		return getCacheData().hasStat(CacheData.STAT_ISDIR);
	}

	public boolean isDirectoryExact()
	{
		return isDirectory();
	}

	public boolean isFile()
	{
		return getCacheData().hasStat(ArCacheData.STAT_INAR) && !isDirectory();
	}

	public boolean isFileExact()
	{
		return isFile();
	}

	/**
	 * An entry is never an archive itself: an archive entry is handed out as a root over it.
	 */
	public boolean isArchive()
	{
		return false;
	}

	public boolean isInArchive()
	{
		return true;
	}

	public File getFile()
	{
		return null;
	}

	public boolean canRead()
	{
		return exists();
	}

	public boolean canWrite()
	{
		return false;
	}

	public boolean setWrite(boolean b)
	{
		return false;
	}

	public boolean createNewFile() throws IOException
	{
		return false;
	}

	public boolean delete() throws IOException
	{
		return false;
	}

	public boolean mkdir() throws IOException
	{
		return false;
	}

	/**
	 * The uncompressed size; -1 when the archive does not tell it.
	 */
	public long length()
	{
		return getCacheData().getLength();
	}

	/**
	 * The time of the entry, or the archive's when the entry has none.
	 */
	public long lastModified()
	{
		ArCacheData acd = getCacheData();
		ZipEntry ze = acd.getIdx() == -1 ? null : _root.getZipEntry(getInternalPath(), acd.getIdx());
		if (ze != null && ze.getTime() != -1)
			return ze.getTime();
		return _root.lastModified();
	}
}
