package oracle.goldengate.handler.filewriter;

import java.io.File;

/**
 * Stand-in for the host's class: builds the path of a data file that the file writer wrote.
 */
public class FWFileUtils
{
    /**
     * Joins the directory and the file name, and appends the suffix when it is not null.
     */
    public static String buildPath(String dir, String name, String suffix)
    {
        String path = new File(dir, name).getPath();
        return null == suffix ? path : path + suffix;
    }
}
