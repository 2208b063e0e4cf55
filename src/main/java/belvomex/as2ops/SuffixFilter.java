/*
 * Accepts file names that end with the given suffix, for use as a FilenameFilter. The directory
 * argument is ignored and matching is case-sensitive.
 */
package belvomex.as2ops;

import java.io.File;
import java.io.FilenameFilter;

class SuffixFilter
    implements FilenameFilter
{
    SuffixFilter(String suffix)
    {
        this.suffix = suffix;
    }

    public boolean accept(File dir, String name)
    {
        return matchesSuffix(name);
    }

    private boolean matchesSuffix(String name)
    {
        return name.endsWith(suffix);
    }

    private String suffix;
}
