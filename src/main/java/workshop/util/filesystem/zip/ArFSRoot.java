package workshop.util.filesystem.zip;

import com.bea.wlw.filesystem.spi.InternalFile;

import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;

import workshop.util.filesystem.FS;

/**
 * Root of an archive that is a file of its own, read through java.util.zip.ZipFile. Each read
 * opens the archive anew; writing is never supported.
 */
public abstract class ArFSRoot extends ArRootFile
{
	public ArFSRoot(InternalFile f)
	{
		super(f);
	}

	boolean isStream()
	{
		return false;
	}

	/**
	 * All entries, read at once. A missing or unreadable archive has none.
	 */
	protected Enumeration getEntries()
	{
		java.util.zip.ZipFile zf = null;
		Vector v = new Vector();
		try
		{
			zf = new java.util.zip.ZipFile(getFile());
			for (Enumeration e = zf.entries(); e.hasMoreElements(); )
				v.add(e.nextElement());
		}
		catch (IOException e)
		{
			return Collections.enumeration(Collections.EMPTY_LIST);
		}
		finally
		{
			try { if (zf != null) zf.close(); } catch (IOException f) { }
		}
		return v.elements();
	}

	/**
	 * The entry of the path, looked up by name; the index is not needed here.
	 */
	protected ZipEntry getZipEntry(String internalPath, int cIdx)
	{
		if (internalPath.length() == 0)
			return null;

		java.util.zip.ZipFile zf = null;
		try
		{
			zf = new java.util.zip.ZipFile(getFile());
			ZipEntry ze = zf.getEntry(internalPath);
			if (ze == null)
				ze = zf.getEntry(internalPath + "/");
			return ze;
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			try { if (zf != null) zf.close(); } catch (IOException f) { }
		}
	}

	/**
	 * The data of the entry; closing the stream closes the archive. An empty path gives the whole
	 * archive.
	 */
	InputStream getInputStream(String internalPath) throws FileNotFoundException
	{
		if (internalPath.length() == 0)
			return FS.getInputStream(_fArchive);

		final java.util.zip.ZipFile zf;
		try
		{
			zf = new java.util.zip.ZipFile(getFile());
		}
		catch (IOException e)
		{
			throw new FileNotFoundException(getDisplayPath() + ": " + e.getLocalizedMessage());
		}

		try
		{
			ZipEntry ze = zf.getEntry(internalPath);
			if (ze == null || ze.isDirectory())
				throw new FileNotFoundException(getDisplayPath() + ArFileSystem.rootDelimiter + "/" + internalPath);
			return new FilterInputStream(zf.getInputStream(ze))
			{
				public void close() throws IOException
				{
					try
					{
						super.close();
					}
					finally
					{
						zf.close();
					}
				}
			};
		}
		catch (IOException e)
		{
			try { zf.close(); } catch (IOException f) { }
			if (e instanceof FileNotFoundException)
				throw (FileNotFoundException)e;
			throw new FileNotFoundException(getDisplayPath() + ArFileSystem.rootDelimiter + "/" + internalPath + ": " + e.getLocalizedMessage());
		}
	}

	OutputStream getOutputStream(String internalPath) throws FileNotFoundException
	{
		throw new FileNotFoundException();
	}
}
