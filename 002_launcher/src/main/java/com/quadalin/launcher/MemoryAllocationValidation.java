/*
 * Checks JVM memory options in a Java argument string by starting the configured `java` executable
 * with them plus `-version` and treating exit code 0 as success. `validate` parses each known
 * option in the fixed order `-Xss`, `-Xmx`, `-XX:MaxPermSize=`, `-XX:PermSize=`, `-Xms`, and
 * appends the `-Xmx1200M` default when `-Xmx` is absent. It first probes all found options
 * together and keeps the arguments if that works. Otherwise each option gets its own repair pass
 * through `fixValue`, which rewrites the argument string. `-Xmx` repairs step the size down until
 * a probe succeeds.
 */
package com.quadalin.launcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class to check if memory settings don't conflict with OS and system.env. settings
 */
public final class MemoryAllocationValidation
{
  private static final String XMX = "-Xmx";
  private static final String XMS = "-Xms";
  private static final String MPERM = "-XX:MaxPermSize=";
  private static final String PERM = "-XX:PermSize=";
  private static final String XSS = "-Xss";

  /**
   * Insertion order fixes both the parse order in `validate` and the order of the later repair
   * passes.
   */
  private static final Map<String, MemoryDescriptor> memoryDescriptors = new LinkedHashMap<String, MemoryDescriptor>(4);
  static
  {
    memoryDescriptors.put(XSS, new MemoryDescriptor(XSS, false, null));
    // Only `-Xmx` is mandatory. Its instance also records the size in bytes, so its `fixValue` can
    // step the size down instead of dropping it.
    memoryDescriptors.put(XMX, new MemoryDescriptor(XMX, true, "1200M") {
      @Override
      public MemoryInstance parse(String javaArgs)
      {
        Matcher matcher = Pattern.compile("(-Xmx)(\\d+)([\\p{Alpha}]?)", Pattern.CASE_INSENSITIVE).matcher(javaArgs);
        if (matcher.find())
        {
          MemoryInstanceXMX mi = new MemoryInstanceXMX(this, matcher.group(0));
          long value;
          try
          {
            // The suffix letter picks the multiplier, so `-Xmx512m` becomes 512 times that
            // multiplier. Digits too long for a long fall back to -1, which `fixValue` treats as
            // below the minimum.
            value = Long.parseLong(matcher.group(2)) * LauncherUtilites.getMemoryMultiplier(matcher.group(3));
          }
          catch (NumberFormatException ex)
          {
            value = -1;
          }
          mi.setXMXValue(value);
          return mi;
        }
        return null;
      }
    });
    memoryDescriptors.put(MPERM, new MemoryDescriptor(MPERM, false, null));
    memoryDescriptors.put(PERM,  new MemoryDescriptor(PERM, false, null));
    memoryDescriptors.put(XMS, new MemoryDescriptor(XMS, false, null));
  }

  private MemoryAllocationValidation()
  {
  }

  /**
   * Validates given memory allocation parameters
   *
   * @param javaHome location of java
   * @param javaArgs java parameters
   * @return improved java parameters
   * @throws IOException when java exec cannot execute
   */
  public static String validate(String javaHome, String javaArgs) throws IOException
  {
    // With this marker present, no option is parsed or probed and the input is returned as is.
    if (javaArgs.contains("-Dforce.my.memory.options"))
    {
      return javaArgs;
    }

    final Map<String, MemoryInstance> memoryInstances = new LinkedHashMap<String, MemoryInstance>();
    for (MemoryDescriptor md : memoryDescriptors.values())
    {
      MemoryInstance mi = md.parse(javaArgs);
      if (mi != null)
      {
        memoryInstances.put(md.mName, mi);
        continue;
      }
      if (md.mMandatory)
      {
        // The appended default is parsed like a given option, so the combined probe tests it and
        // fixValue can step it down.
        javaArgs = javaArgs + ' ' + md.getDefaultValue();
        // The descriptor is parsed again so the stored instance holds the appended text, for
        // example `-Xmx1200M`.
        memoryInstances.put(md.mName, md.parse(javaArgs));
      }
    }

    if (testDefaultValues(javaHome, memoryInstances))
    {
      return javaArgs;
    }
    // This is reached only when the combined probe failed. Each instance then rewrites `javaArgs`
    // in turn, so later repairs see earlier replacements.
    for (Map.Entry<String,MemoryInstance> mi : memoryInstances.entrySet())
    {
      javaArgs = mi.getValue().fixValue(javaHome, javaArgs);
    }
    return javaArgs;
  }

  private static boolean testDefaultValues(String javaHome, final Map<String, MemoryInstance> memoryInstances) throws IOException
  {
    // if default values are ok, return original
    ArrayList<String> cmd = new ArrayList<String>();
    for (Map.Entry<String,MemoryInstance> mi : memoryInstances.entrySet())
    {
      // The stored value is the full matched option text, such as `-Xss512k`.
      String value = mi.getValue().getValue();
      if (value != null)
      {
        cmd.add(value);
      }
    }
    return exec(javaHome, cmd);
  }

  private static String getJavaExecutableName(String javaHome)
  {
    // The path is built as `<javaHome>/bin/java`, with `.exe` added when `os.name` contains "win".
    String absolutePath = javaHome + File.separator + "bin" + File.separator + "java";
    String osName = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
    if (osName.indexOf("win") != -1)
    {
      absolutePath += ".exe";
    }
    return absolutePath;
  }

  private static boolean exec(String javaHome, List<String> memorySettings) throws IOException
  {
    List<String> cmd = new ArrayList<String>(memorySettings.size() + 2);
    cmd.add(getJavaExecutableName(javaHome));
    cmd.addAll(memorySettings);
    cmd.add("-version");
    Process process = Runtime.getRuntime().exec(cmd.toArray(new String[cmd.size()]));
    boolean successful;
    try
    {
      // Only a zero exit code from `java -version` counts as success. An interrupted wait counts
      // as failure.
      successful = (process.waitFor() == 0);
    }
    catch (InterruptedException e)
    {
      successful = false;
    }
    process.destroy();
    return successful;
  }

  private static class MemoryDescriptor
  {
    private final String mName;
    private final boolean mMandatory;
    private final String mDefaultValue;

    public MemoryDescriptor(String name, boolean mandatory, String defaultValue)
    {
      mName = name;
      mMandatory = mandatory;
      // The default is stored with its option name as a prefix, so "1200M" becomes `-Xmx1200M`. A
      // null default stays null.
      mDefaultValue = defaultValue == null ? null : name + defaultValue;
    }

    public String getDefaultValue()
    {
      return mDefaultValue;
    }

    public MemoryInstance parse(String javaArgs)
    {
      // The match covers the name, its digits and at most one letter, case-insensitively. Only the
      // first occurrence is used.
      final Matcher matcher = Pattern.compile("(" + mName + ")(\\d+)([\\p{Alpha}]?)", Pattern.CASE_INSENSITIVE).matcher(javaArgs);
      if (matcher.find())
      {
        return new MemoryInstance(this, matcher.group(0));
      }
      return null;
    }
  }

  private static class MemoryInstance
  {
    private final MemoryDescriptor mDescriptor;
    private String mValue;

    public MemoryInstance(MemoryDescriptor descriptor, String value)
    {
      mDescriptor = descriptor;
      mValue = value;
    }

    public String getValue()
    {
      return mValue;
    }

    public void setValue(String value)
    {
      mValue = value;
    }

    public String fixValue(String javaHome, String javaArgs) throws IOException
    {
      String value = getValue();
      String defaultValue = getDescriptor().getDefaultValue();
      if (value == null && defaultValue != null)
      {
        value = defaultValue;
      }
      else
      {
        // A value equal to the default, ignoring case, is never probed or changed.
        if (value == null || value.equalsIgnoreCase(defaultValue))
        {
          return javaArgs;
        }
      }
      // The option is probed alone, separate from the other memory options.
      if (exec(javaHome, Collections.singletonList(value)))
      {
        return javaArgs;
      }
      setValue(defaultValue);
      if (defaultValue == null )
      {
        // With no default, the failing option is removed and the whitespace around it collapses to
        // a single space.
        javaArgs = javaArgs.replaceFirst("\\s*" + value + "\\s*", " ");
      }
      else
      {
        javaArgs = javaArgs.replace(value, defaultValue);
      }
      return javaArgs;
    }

    public MemoryDescriptor getDescriptor()
    {
      return mDescriptor;
    }
  }

  private static class MemoryInstanceXMX extends MemoryInstance
  {
    /**
     * Size in bytes; the inherited mValue holds the option text.
     */
    private long mBytes;

    public MemoryInstanceXMX(MemoryDescriptor descriptor, String value)
    {
      super(descriptor, value);
    }

    @Override
    public String fixValue(String javaHome, String javaArgs) throws IOException
    {
      // 100 MB is the floor. A recorded size below it, including the -1 from a parse failure,
      // restarts the search at 1300 MB.
      final long minXMX = 100 * 1024 * 1024;
      long value;
      if (mBytes < minXMX)
      {
        value = 1300 * 1024 * 1024L;
      }
      else
      {
        value = mBytes;
      }
      // The loop probes ever smaller sizes until one starts or the floor is reached. For example,
      // 2048 MB fails, then 1792 MB passes.
      while (value > minXMX && !exec(javaHome, Collections.singletonList("-Xmx" + value)))
      {
        value = decrease(value);
      }
      if (value == mBytes)
      {
        // no correction needed
      }
      else
      {
        // The result is one step below the first size that started. In the example above,
        // `decrease(1792 MB)` gives 1536 MB, written as `-Xmx1536M`.
        mBytes = Math.max(minXMX, decrease(value));
        value = mBytes / (1024 * 1024);
        String defaultValue = "-Xmx" + value + "M";
        setValue(defaultValue);
        javaArgs = javaArgs.replaceFirst("(-Xmx)(\\d+)([\\p{Alpha}]?)", defaultValue);
      }
      return javaArgs;
    }

    private long decrease(long xmx)
    {
      // The size is converted to whole MB. Steps are 512 MB above 3 GB, 256 MB above 1.5 GB, 100
      // MB above 600 MB, and 50 MB otherwise.
      xmx /= 1024 * 1024;
      if (xmx > 3 * 1024.0)
      {
        xmx = dec(xmx, 512);
      }
      else if (xmx > 1.5 * 1024.0)
      {
        xmx = dec(xmx, 256);
      }
      else if (xmx > 600)
      {
        xmx = dec(xmx, 100);
      }
      else
      {
        xmx = dec(xmx, 50);
      }
      return xmx * 1024 * 1024;
    }

    private long dec(long value, int d)
    {
      // For example, with d=100: 1280 rounds down to 1200. 1300 and 1250 have remainders not above
      // 50, so they drop a full step to 1200 and 1100.
      if (value % d > d / 2)
      {
        // more than half a step above: round down to the step
        return value / d * d;
      }
      return (value / d - 1) * d;
    }

    public void setXMXValue(long value)
    {
      mBytes = value;
    }
  }

  public static void main(String[] args) throws IOException
  {
    // This parses a one-option string and prints the arguments after the `-Xmx` repair.
    MemoryInstanceXMX mi = (MemoryInstanceXMX) memoryDescriptors.get(XMX).parse("-Xmx1M");
    System.out.println(mi.fixValue("/home/user/Programos/jre32_1.7.0_21","-Xmx1M"));
  }
}
