/*
 * Gathers static helpers the launcher uses: locating a Java executable and parsing the version it
 * reports, splitting argument strings into lists, merging memory options into a JVM argument
 * string, copying process streams and logging start-up details. Memory merging combines
 * resolveMemoryString, getMemoryMultiplier and getTotalPhysicalMemorySize, expressing each size in
 * the unit of the template's suffix.
 */
package com.quadalin.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>Various utilities methods.</p>
 */
public class LauncherUtilites {

    /**
     * Returns version of java as double.
     *
     * @param version java version string, f.ex. 1.7.0_17-b02.
     * @return java version as double, f.ex. 1.7 or 1.6, or 17.0 for 17.
     */
    public static double getJavaVersionAsDouble(String version) {
        // Digits are collected while dots and underscores are skipped, stopping at the first other
        // character, and the point goes after the first number. For example, "1.7.0_17-b02" gives
        // "17017" and then 1.7017, and "17.0.15" gives 17.015.
        int point = version.split("\\D", 2)[0].length();
        String tmp = "";
        for (int i = 0; i < version.length(); i++) {
            char c = version.charAt(i);
            if (c >= '0' && c <= '9') {
                tmp += c;
            } else if (c != '.' && c != '_') {
                break;
            }
        }
        // The trailing '0' keeps the fraction non-empty, so "17" becomes "17.0"; a string starting
        // with a non-digit gives ".0", which parses as 0.0.
        tmp = tmp.substring(0, point) + '.' + tmp.substring(point) + '0';

        return Double.parseDouble(tmp);
    }

    /**
     * Returns the version found between the first pair of double quotes in the error output of
     * java -version, so java version "1.8.0_292" yields 1.80292; 0 means no quoted version was
     * found or the run failed.
     */
    public static double getJavaVersion(File directory, Logger log) {
        String javaHome = directory.getAbsolutePath();
        String absolutePath = getJavaExecutableName(javaHome);
        try {
            Process process = Runtime.getRuntime().exec(new String[]{absolutePath, "-version"});
            // Waiting for exit first matters because readFromStream takes only bytes already
            // available and stops instead of blocking.
            process.waitFor();

            String output = readFromStream(process.getErrorStream()).toString(); // java prints
            // its version on error stream.
            process.getInputStream().close();
            process.getOutputStream().close();
            process.getErrorStream().close();
            int first = output.indexOf("\"");
            if (first < 0) {
                return 0;
            }
            String versionStr = output.substring(first + 1);
            first = versionStr.indexOf("\"");
            if (first < 0) {
                return 0;
            }
            // cut off string after java version
            versionStr = versionStr.substring(0, first);

            return getJavaVersionAsDouble(versionStr);
        } catch (Exception e) {
            log.error(null, e);
        }

        return 0;
    }

    /**
     * Builds javaHome/bin/java; when os.name contains "win" the suffix "w.exe" makes it javaw.exe.
     */
    public static String getJavaExecutableName(String javaHome) {
        String absolutePath = javaHome + File.separator + "bin" + File.separator + "java";
        String osName = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
        if (osName.indexOf("win") != -1) {
            absolutePath += "w.exe";
        }
        return absolutePath;
    }

    /**
     * Each byte becomes one char without charset decoding, and the loop ends as soon as
     * available() reports zero, which can be before the end of the stream.
     */
    public static StringBuffer readFromStream(InputStream stream) throws IOException {
        StringBuffer buf = new StringBuffer(1000);
        while (stream.available() > 0) {
            buf.append((char) stream.read());
        }
        return buf;
    }

    /**
     * Blocks on each single-byte read until the input reports end of stream, so the calling thread
     * lives as long as the source; out is neither flushed nor closed here.
     */
    public static void copyWithBlocking(InputStream stream, OutputStream out) throws IOException {
        while (true) {
            int rez = stream.read();
            if (rez < 0) {
                break;
            }
            out.write(rez);
        }
    }

    /**
     * Splits on spaces and tabs outside double quotes without empty entries, stripping quotes that
     * wrap a whole word: -Xmx1g "-Dname=a b"  x gives [-Xmx1g, -Dname=a b, x], while -Da="b c"
     * keeps its quotes.
     */
    public static List<String> convertToList(String string) {
        List<String> list = new ArrayList<String>();
        boolean isQuot = false;
        int wordStart = 0;
        char c;

        for (int i = 0; i <= string.length(); i++) {
            if (i == string.length()) {
                c = ' ';
                isQuot = false;
            } else {
                c = string.charAt(i);
            }
            if (c == '"') {
                isQuot = !isQuot;
            } else if (!isQuot && (c == ' ' || c == '\t')) {
                if (wordStart == i) {
                    wordStart++;
                } else {
                    String arg = string.substring(wordStart, i);
                    if (arg.length() > 1 && (arg.charAt(0) == '"') && (arg.charAt(arg.length() - 1) == '"')) {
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
     * Maps a one-letter size suffix, in either case, to a power of 1024 (k 1024, m 1048576, up to
     * e for 2^60); null, empty, longer or unknown suffixes give 1, meaning plain bytes.
     */
    public static long getMemoryMultiplier(String pow) {
        if (pow == null || pow.length() != 1) {
            return 1;
        }
        switch (pow.charAt(0)) {
            case 'K':
            case 'k':
                return 1024;
            case 'M':
            case 'm':
                return 1024 * 1024;
            case 'G':
            case 'g':
                return 1024 * 1024 * 1024;
            case 'T':
            case 't':
                return 1024L * 1024 * 1024 * 1024;
            case 'P':
            case 'p':
                return 1024L * 1024 * 1024 * 1024 * 1024;
            case 'E':
            case 'e':
                return 1024L * 1024 * 1024 * 1024 * 1024 * 1024;
        }

        return 1;
    }

    public static String mergeArguments(String args, String argsToAppend, Logger log) {
        // Each template entry is a dash name, a value of digits, percent signs and commas
        // optionally in brackets, and an optional unit letter, as in -Xmx[25%,256,1024]m.
        Matcher matcher = Pattern.compile("(-[:\\p{Alpha}=]+)\\[?([\\d%,]+)\\]?([\\p{Alpha}]?)", Pattern.CASE_INSENSITIVE).matcher(argsToAppend);

        long totalMemory = getTotalPhysicalMemorySize();
        while (matcher.find()) {
            String gName = matcher.group(1);
            String gMultiplier = matcher.group(3);
            try {
                long memoryMultiplier = getMemoryMultiplier(gMultiplier);
                // bytesDefault is in the template's unit, not bytes, since total memory is divided
                // down to that unit first. Example: with 8 GiB and unit m, 25%,256,1024 gives
                // share 2048, raised to at least 256 and capped at 1024, so 1024.
                long bytesDefault = resolveMemoryString(matcher.group(2), totalMemory / memoryMultiplier);

                // The same option in args, matched case-insensitively, is converted to the
                // template's unit before comparing; -Xmx512m against that default becomes
                // -Xmx1024m, a larger value is kept, and a missing option is appended.
                Matcher matcher2 = Pattern.compile("(" + gName + ")(\\d+)([\\p{Alpha}]?)", Pattern.CASE_INSENSITIVE).matcher(args);
                if (matcher2.find()) {
                    long bytes = Long.parseLong(matcher2.group(2)) * getMemoryMultiplier(matcher2.group(3)) / memoryMultiplier;
                    if (bytes < bytesDefault) {
                        args = matcher2.replaceFirst(gName + bytesDefault + gMultiplier);
                    }
                } else {
                    args = args + " " + gName + bytesDefault + gMultiplier;
                }
            } catch (NumberFormatException ex) {
                log.error(null, ex);
            }
        }

        return args;
    }

    /**
     * Accepts a plain number, returned as is, or percent,min or percent,min,max. The percent part
     * must end in one character such as '%', which the substring drops. When total memory is 0 or
     * less, the minimum alone is returned.
     */
    private static long resolveMemoryString(String memory, long totalMemory) throws NumberFormatException {
        int firstComma = memory.indexOf(',');
        if (firstComma < 0) {
            return Long.parseLong(memory);
        }

        int secondComma = memory.indexOf(',', firstComma + 1);
        long min = Long.parseLong(memory.substring(firstComma + 1, ((secondComma < 0) ? memory.length() : secondComma)));
        if (totalMemory <= 0) {
            return min;
        }

        int percent = Integer.parseInt(memory.substring(0, firstComma - 1));
        long share = totalMemory * percent / 100;

        if (secondComma < 0) {
            return Math.max(share, min);
        }

        long max = Long.parseLong(memory.substring(secondComma + 1));
        return Math.min(Math.max(share, min), max);

    }

    /**
     * Reaches the JDK-specific bean by reflection; any failure prints a stack trace and returns 0,
     * which makes resolveMemoryString fall back to its minimum.
     */
    public static long getTotalPhysicalMemorySize() {
        try {
            Class<?> mx = Class.forName("com.sun.management.OperatingSystemMXBean");
            Method method = mx.getMethod("getTotalPhysicalMemorySize");
            Long memory = (Long) method.invoke(ManagementFactory.getOperatingSystemMXBean());
            return memory;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return 0;
    }

    public static String getVmArguments() {
        List<String> inputArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
        return Arrays.toString(inputArguments.toArray());
    }

    /**
     * The header and VM arguments go through log, which does nothing without a log file; the
     * properties and environment dump runs only while logging, sorted by key through TreeMap.
     */
    public static void logBasicAppInfo(Logger log) {
        log.log("LAUNCHER STARTED " + new Date() + " WITH ARGUMENTS:");
        log.log(getVmArguments());
        if (log.isLogging()) {
            // log all system properties and environment variables
            for (Map.Entry<Object, Object> property : new TreeMap<Object, Object>(System.getProperties()).entrySet()) {
                log.log(property.getKey() + "=" + property.getValue());
            }
            for (Map.Entry<String, String> env : new TreeMap<String, String>(System.getenv()).entrySet()) {
                log.log(env.getKey() + "=" + env.getValue());
            }
        }
    }
}
