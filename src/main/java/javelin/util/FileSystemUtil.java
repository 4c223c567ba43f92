package javelin.util;

import java.io.File;

public class FileSystemUtil
{
    public static void mkdirs(File file)
    {
		if(file == null)
			return;

		synchronized(FileSystemUtil.class)
		{
			int i = 0;
			boolean succeed = false;
			
			if(!file.exists())
			{
				// mkdirs() can fail transiently, so retry a few times
				while(!succeed && i < 5)
				{
					succeed = file.mkdirs();
					i++;
				}
			}
		}
    }
}
