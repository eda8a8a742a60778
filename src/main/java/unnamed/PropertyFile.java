/*
 * Reads a resource of "key: value" lines into a Hashtable and returns values as ints. load scans
 * the bytes one at a time, builds each line and splits it at its first colon. getInt then parses
 * the stored string, or returns the default for a missing key.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class PropertyFile
{
    private Hashtable properties;

    public PropertyFile()
    {
        properties = new Hashtable();
    }

    /**
     * The result of load is dropped, so a missing resource leaves the table empty and every getInt
     * returns its default.
     */
    public PropertyFile(String fileName)
    {
        this();
        load(fileName);
    }

    private boolean load(String fileName)
    {
        properties.clear();
        InputStream is;
        if((is = getClass().getResourceAsStream(fileName))==null) return false;
        try
        {
            boolean commentLine = false;
            boolean firstChar = false;
            StringBuffer lineBuffer = new StringBuffer();
            String key = null;
            String value = null;
            String line = null;
            int index = 0;
            int b;
            // The end of the file ends the last line as a newline would.
            while((b = is.read()) != -1 || lineBuffer.length() != 0)
            {
                if(!firstChar)
                {
                    firstChar = true;
                    // Only a line's first byte decides this: a line starting with '#' appends
                    // nothing, so it is never stored.
                    commentLine = b == 35; // '#'
                }
                if(b == 10 || b == -1)
                {
                    firstChar = false;
                    if(lineBuffer.length() != 0)
                    {
                        line = lineBuffer.toString();
                        lineBuffer.delete(0, lineBuffer.length());
                        index = line.indexOf(':');
                        // The value starts two characters after the colon, skipping one separator:
                        // "lives: 3" stores key "lives" with value "3". "a:" is too short and is
                        // skipped. Neither side is trimmed, and a later duplicate key replaces the
                        // earlier one.
                        if(index != -1 && index + 2 <= line.length())
                        {
                            key = line.substring(0, index);
                            value = line.substring(index + 2, line.length());
                            System.out.println((new StringBuffer("key: ")).append(key).toString());
                            System.out.println((new StringBuffer("value: ")).append(value).toString());
                            properties.put(key, value);
                        }
                    }
                } else
                if(!commentLine && b != 13)
                    lineBuffer.append((char)b);
            }
            return true;
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                is.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Throws NumberFormatException when the stored text is not a plain integer, such as " 3" read
     * from "lives:  3".
     */
    public final int getInt(String key, int defaultValue)
    {
        String value = null;
        if((value = (String)properties.get(key)) == null)
            return defaultValue;
        else
            return Integer.parseInt(value);
    }
}
