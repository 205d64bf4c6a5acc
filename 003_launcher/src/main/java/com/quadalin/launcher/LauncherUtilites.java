/*
 * Static helpers with no shared state for Launcher: reading a Java version string as a double and
 * probing a directory by running its java -version. They also build the java executable path,
 * split argument strings honouring double quotes, and merge memory-style options with size units.
 * getJavaVersion builds on getJavaExecutableName, readFromStream and getJavaVersionAsDouble, and
 * mergeArguments builds on getMemoryMultiplier.
 */
package com.quadalin.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LauncherUtilites
{
    /**
     * Keeps the leading digits, skipping '.' and '_', and stops at any other character. The first
     * number becomes the integer part and the rest the fraction. For example, "1.4.2" gives
     * "1.420", which is 1.42, "1.8.0_202" gives 1.80202 and "17.0.15" gives 17.015. An input
     * without a leading digit has no integer part, so "b03" gives 0.
     */
    public static double getJavaVersionAsDouble(String version)
    {
        // Counts the digits before the first non-digit to place the decimal point; for "17.0.15"
        // that is 2, the digits are "17015", and the result text is "17.0150".
        int point = version.split("\\D", 2)[0].length();
        String tmp = "";
        for (int i = 0; i < version.length(); i++)
        {
            char c = version.charAt(i);
            if (c >= '0' && c <= '9')
            {
                tmp += c;
                continue;
            }
            if (c == '.' || c == '_')
            {
                continue;
            }
            break;
        }
        // The trailing '0' keeps the fraction non-empty, so "17" becomes "17.0".
        tmp = tmp.substring(0, point) + '.' + tmp.substring(point) + '0';
        return Double.parseDouble(tmp);
    }

    /**
     * Runs "<dir>/bin/java -version", waits for it and takes the text between the first two double
     * quotes of its error output. For example, `java version "1.8.0_202"` gives 1.80202; a missing
     * quote or any exception gives 0.
     */
    public static double getJavaVersion(File directory)
    {
        String javaHome = directory.getAbsolutePath();
        String absolutePath = getJavaExecutableName(javaHome);
        try
        {
            Process process = Runtime.getRuntime().exec(new String[]
            {
            absolutePath, "-version"
            });
            process.waitFor();

            // Reads only what is already available once the process has ended.
            String output = readFromStream(process.getErrorStream()).toString();
            process.getInputStream().close();
            process.getOutputStream().close();
            process.getErrorStream().close();
            int first = output.indexOf("\"");
            if (first < 0)
            {
            return 0;
            }

            String versionStr = output.substring(first + 1);
            first = versionStr.indexOf("\"");
            if (first < 0)
            {
            return 0;
            }

            versionStr = versionStr.substring(0, first);

            return LauncherUtilites.getJavaVersionAsDouble(versionStr);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Builds javaHome/bin/java; on Windows it adds "w.exe", so "C:\jdk" gives
     * "C:\jdk\bin\javaw.exe", the variant without a console window.
     */
    public static String getJavaExecutableName(String javaHome)
    {
        String absolutePath = javaHome + File.separator + "bin" + File.separator + "java";
        String osName = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
        if (osName.indexOf("win") != -1)
        {
            absolutePath += "w.exe";
        }
        return absolutePath;
    }

    /**
     * Reads one byte per char for as long as available() reports data; it stops at the first
     * moment nothing is available, not at end of stream.
     */
    public static StringBuffer readFromStream(InputStream stream) throws IOException
    {
        StringBuffer buf = new StringBuffer(1000);
        while (stream.available() > 0)
        {
            buf.append((char)stream.read());
        }
        return buf;
    }

    /**
     * Copies byte by byte, blocking, until read returns -1.
     */
    public static void copyWithBlocking(InputStream stream, OutputStream out) throws IOException
    {
        int rez;
        while ((rez = stream.read()) >= 0)
        {
            out.write(rez);
        }
    }

    /**
     * Splits on spaces and tabs outside double quotes and strips one pair of quotes only when they
     * wrap the whole word. For example, `-Xmx1g "-Da=b c" x"y z"` gives [-Xmx1g, -Da=b c, x"y z"].
     */
    public static List<String> convertToList(String string)
    {
        List<String> list = new ArrayList<String>();
        boolean isQuot = false;
        int wordStart = 0;
        char c;
        for (int i = 0; i <= string.length(); i++)
        {
            if (i == string.length())
            {
                // A virtual space at the end flushes the last word, and clearing isQuot lets an
                // unclosed quote end there too.
                c = ' ';
                isQuot = false;
            }
            else
            {
                c = string.charAt(i);
            }
            if (c == '"')
            {
                isQuot = !isQuot;
            }
            else if (!isQuot && (c == ' ' || c == '\t'))
            {
                // Consecutive separators produce no empty words.
                if (wordStart == i)
                {
                    wordStart++;
                }
                else
                {
                    String arg = string.substring(wordStart, i);
                    if (arg.length() > 1 && arg.charAt(0) == '"' && arg.charAt(arg.length() - 1) == '"')
                    {
                        arg = arg.substring(1, arg.length() - 1);
                    }
                    list.add(arg);
                    wordStart = i + 1;
                }
            }
        }
        return list;
    }

    /**
     * Maps a single unit letter to a power of 1024, e.g. "g" gives 1073741824; null, an empty
     * string, longer text or an unknown letter gives 1.
     */
    public static long getMemoryMultiplier(String pow)
    {
        if ((pow != null) && (pow.length() == 1))
        {
            switch (pow.charAt(0))
            {
                case 'T':
                case 't':
                    return 1024l * 1024l * 1024l * 1024l;
                case 'G':
                case 'g':
                    return 1024l * 1024l * 1024l;
                case 'M':
                case 'm':
                    return 1024l * 1024l;
                case 'K':
                case 'k':
                    return 1024l;
                case 'P':
                case 'p':
                    return 1024l * 1024l * 1024l * 1024l * 1024l;
                case 'E':
                case 'e':
                    return 1024l * 1024l * 1024l * 1024l * 1024l * 1024l;
            }
        }
        return 1l;
    }

    /**
     * Merges numeric options of argsToAppend, given as key+value+unit, into args.
     * Unit is one of [kmgtpe] letter, case insensitive. If missing then the value is treated as bytes.
     * An option already present in args is replaced only if its value is lower;
     * an option missing from args is appended.
     */
    public static String mergeArguments(String args, String argsToAppend)
    {
        // Splits each option into name, digits and optional unit letter, e.g. "-Xmx1g" gives
        // "-Xmx", "1", "g" and "-XX:MaxPermSize=256m" gives "-XX:MaxPermSize=", "256", "m".
        Matcher matcher = Pattern.compile("(-[\\p{Punct}\\p{Alpha}]+)(\\d+)([\\p{Alpha}]?)",
                Pattern.CASE_INSENSITIVE).matcher(argsToAppend);
        while (matcher.find())
        {
            // Finds the first option in args with the same name, ignoring case.
            Matcher matcher2 = Pattern.compile("(" + Pattern.quote(matcher.group(1)) + ")(\\d+)([\\p{Alpha}]?)",
                    Pattern.CASE_INSENSITIVE).matcher(args);
            if (matcher2.find())
            {
                try
                {
                    long bytesDefault = Long.parseLong(matcher.group(2)) * getMemoryMultiplier(matcher.group(3));
                    long bytes = Long.parseLong(matcher2.group(2)) * getMemoryMultiplier(matcher2.group(3));
                    // For example, args "-Xmx512m" against "-Xmx1g": 536870912 < 1073741824, so
                    // "-Xmx1g" replaces it, while "-Xmx2g" would be kept.
                    if (bytes < bytesDefault)
                    {
                        args = matcher2.replaceFirst(matcher.group(0));
                    }
                }
                catch (NumberFormatException ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                // Appends with a leading space, so an empty args gives " -Xmx1g"; convertToList
                // skips that leading space.
                args = args + " " + matcher.group(0);
            }
        }
        return args;
    }


}
