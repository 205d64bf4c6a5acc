package com.quadalin.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LauncherUtilites {

    /**
     * Get java version as double from string like 1.5_07-b03
     * @param version string with java version
     * @return java version as double like 1.507
     */
    public static double getJavaVersionAsDouble(String version) {
        // Keeps digits, skips '.' and '_', and stops at any other character, then puts a point
        // after the first number. "1.5.0_07" gives "15007", then "1.50070", then 1.5007, while
        // "1.5_07-b03" gives 1.507 and "17.0.15" gives 17.015. A string that does not start with
        // a digit has no integer part, so "b03" gives 0.
        int point = version.split("\\D", 2)[0].length();
        String tmp = "";
        for (int i = 0; i < version.length(); i++) {
            char c = version.charAt(i);
            if ((c >= '0' && c <= '9')) {
                tmp += c;
            } else if (c == '.' || c == '_') {
                continue;
            } else {
                break;
            }
        }
        tmp = tmp.substring(0, point) + '.' + tmp.substring(point) + '0';
        return Double.parseDouble(tmp);
    }

    /**
     * Get java version from java executable
     * @param directory root directory of java virtual machine
     * @return java version.
     */
    public static double getJavaVersion(File directory) {
        String javaHome = directory.getAbsolutePath();
        String absolutePath = getJavaExecutableName(javaHome);

        try {
            // Waits for java -version to finish, then reads only the bytes already available on
            // stderr. The version is the first quoted text there, and any failure returns 0.
            Process process = Runtime.getRuntime().exec(new String[]{absolutePath, "-version"});
            process.waitFor();

            String errorOutput = readFromStream(process.getErrorStream()).toString();
            process.getInputStream().close();
            process.getOutputStream().close();
            process.getErrorStream().close();
            int first = errorOutput.indexOf("\"");
            if (first < 0) {
                return 0d;
            }
            String versionStr = errorOutput.substring(first + 1);
            first = versionStr.indexOf("\"");
            if (first < 0) {
                return 0d;
            }
            versionStr = versionStr.substring(0, first);
            return getJavaVersionAsDouble(versionStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0d;
    }


    /**
     * Get java executable name.
     * @param javaHome root directory of java virtual machine
     * @return absolute path for java executable.
     */
    public static String getJavaExecutableName(String javaHome) {
        // On Windows this names javaw.exe, which opens no console window.
        String absolutePath = javaHome + File.separator + "bin" + File.separator + "java";
        String osName = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
        if (osName.indexOf("win") != -1) {
            absolutePath += "w.exe";
        }
        return absolutePath;
    }


    /**
     * Read from stream into String buffer
     * @param stream imput stream
     * @return data read from stream
     * @throws IOException some IO error occurred
     */
    public static StringBuffer readFromStream(InputStream stream) throws IOException {
        StringBuffer buf = new StringBuffer(1000);
        // Reads only what is buffered and stops as soon as nothing is available.
        while (stream.available() > 0) {
            buf.append((char) stream.read());
        }
        return buf;
    }
    
    /**
     * Copying one stream into other. If there is no data in stream then wait in read
     * @param stream input stream
     * @param out output stream
     * @throws IOException some io error occurred
     */
    public static void copyWithBlocking(InputStream stream, OutputStream out) throws IOException {
        int value = 0;
        while((value = stream.read()) >= 0) {
            out.write(value);
        }
    }
    /**
     * Converts string to list of strings. String can be delimited be spaces or tabs.
     * Placing text in quotes ("") prevents seaparatation even if is presents in string.
     * This implementation does not allow usage of escape characters \".
     * @param string original string
     * @return list of strings (tokens) from original string.
     */
    public static List<String> convertToList(String string) {
        List<String> list = new ArrayList<String>();
        boolean isQuot = false;
        int wordStart = 0;
        // Runs one step past the end with a virtual space that also closes any open quote, so the
        // last token is emitted. -Xmx512m "a b"  c gives -Xmx512m, a b and c. Quotes are stripped
        // only when they wrap the whole token, so -Dx="a b" stays as is. A null string throws.
        for(int i = 0; i <= string.length(); i++) {
            char c;
            if(i == string.length()) {
                c = ' ';
                isQuot = false;
            } else {
                c = string.charAt(i);
            }
            if(c == '"') {
                isQuot = !isQuot;
            } else if(!isQuot && (c == ' ' || c == '\t')) {
                // Repeated separators only advance wordStart, so no empty tokens are produced.
                if(wordStart == i) {
                    wordStart++;
                } else {
                    String arg = string.substring(wordStart, i);

                    if(arg.length() > 1 && arg.charAt(0) == '"' && arg.charAt(arg.length()-1) == '"') {
                        arg = arg.substring(1, arg.length() - 1);
                    }
                    list.add(arg);
                    wordStart = i+1;
                }
            }
        }
        return list;
    }
}
