/*
 * Prepares a launch from a properties file whose path comes from the `launcher.properties.file`
 * system property. Pending overrides in a sibling file named with a trailing underscore are merged
 * first. Flags from the command line and `APP_ARGS` then decide whether dialogs may be shown.
 * Next, the running JVM is checked against version 1.8, `JAVA_HOME` is recorded or chosen, and the
 * memory options in `JAVA_ARGS` are validated by probing the JVM. All readers and writers share
 * one cached `Properties` object. Any change written back sets the `force.new.vm` system property.
 */
package com.quadalin.launcher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * utility class used for parsing properties file
 */

public class PropertiesFile
{
	private static final String JAVA_VERSION = "java.version";
	private static final String DEFINED_JAVA_HOME = "defined.java.home";
	private static final double REQUIRED_JVM_VERSION = 1.8;
	
	private Properties mProperties;

	private boolean mInteractive = true;
	private boolean mVisible = true;
	
	private Logger mLog;
	
	public Logger getLogger()
  {
    return mLog;
  }

  {
		// The system property must be set before construction, because `new File(null)` throws
		// `NullPointerException`.
		mLog = Logger.getLogger(getPropertiesFile());
	}

	private boolean changeJVM()
	{
		// Only a visible and interactive run asks the user. Any other run logs the error and
		// returns false.
		if ( mVisible && mInteractive)
		{
			JOptionPane.showMessageDialog(null, "Required JVM version is not found.\nYour java version is " + System.getProperty(JAVA_VERSION) + "\nPlease select new java home directory");
			JFileChooser ch = new JFileChooser();
			ch.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			while ( true )
			{
				// The dialog repeats until the user cancels or picks a directory whose JVM is at
				// least 1.8.
				int res = ch.showOpenDialog(null);
				if ( res == JFileChooser.CANCEL_OPTION )
				{
					return false;
				}
				File file = ch.getSelectedFile();
				mLog.log( "selected file" + file );
				double version = LauncherUtilites.getJavaVersion(file, mLog);
				mLog.log( "found java version" + version);
				
				// A positive version is taken to mean a JVM was found in the chosen directory.
				if ( version > 0 )
				{
					if ( version < REQUIRED_JVM_VERSION )
					{
						JOptionPane.showMessageDialog(null, "Selected directory does not contain required java version.\nFound java version is " + version);
						continue;
					}
					String absolutePath = file.getAbsolutePath();
					try
          {
            writeNewJavaHome(absolutePath);
          }
          catch (Exception e)
          {
            mLog.error(null, e);
            return false;
          }
					setForceNewVM();
					return true;
				}
				
				JOptionPane.showMessageDialog(null, "Selected file does not contain java vm.");
			}
		}
		
		mLog.error("Required JVM version is not found." +
				"\nYour java version is " + System.getProperty(JAVA_VERSION) +
				"\nPlease change JAVA_HOME in " + getPropertiesFile().getName() + " file.", null);
		
		return false;
	}

	
	private boolean checkJVMVersion()
	{
		double version = getJavaVersion();
		return version >= REQUIRED_JVM_VERSION;
	}

  /**
   * Command-line flags are read first. `APP_ARGS` can only turn a flag off, never back on.
   */
  private void parse(String args[]) throws IOException
  {
    for (int i = 0; i < args.length; i++)
    {
      if ( "NOGUI".equals(args[i]) )
      {
        mVisible = false;
      }
      else
      if ( "SERVICE".equals(args[i]) )
      {
        mInteractive = false;
      }
    }

    // This call requires the properties file to exist, because `readPropFile` throws when it is
    // missing.
    Properties properties = readPropFile();
    String app_args = properties.getProperty("APP_ARGS");
    if ( app_args != null )
    {
      if ( mVisible )
      {
        mVisible = ! app_args.contains("NOGUI");
      }
      if ( mInteractive )
      {
        mInteractive = ! app_args.contains("SERVICE");
      }
    }
  }
	
	public static void main(String[] args)
  {
    try
    {
      final PropertiesFile propertiesFile = new PropertiesFile();
      final Logger log = propertiesFile.getLogger();
      
      LauncherUtilites.logBasicAppInfo( log );
      
      try
      {
        // This non-interactive run never opens dialogs. When the JVM is too old, it skips the
        // `JAVA_HOME` step rather than asking for a new one.
        propertiesFile.setInteractive(false);
        propertiesFile.setVisible(false);
	      
	      propertiesFile.fixProperties();
	      propertiesFile.parse(args);
	      if (propertiesFile.checkJVMVersion())
	      {
	        propertiesFile.correctJavaHome();
	      }
	      propertiesFile.fixMemory();
	      
        log.log("DONE.");
	      log.close();
      }
      catch (final Exception e)
      {
	      log.error("Launch failed", e);
	      log.close();
      }
    }
    catch (Throwable t)
    {
      // This catch covers failures that occur before a logger exists, such as constructing the
      // object.
      t.printStackTrace();
    }
  }

  /**
   * Returns false when `MAIN_CLASS` is missing or no suitable JVM is chosen. Failures in merging,
   * `JAVA_HOME` registration or memory fixing are logged and do not block the launch.
   */
  public boolean prepare(String[] args) throws IOException
	{
    // The merge runs before parse reads the file, because the first read is cached.
    try
    {
      fixProperties();
    }
    catch (Exception ex)
    {
      mLog.error("Failed in fixing properties from .properties_ file", ex);
    }
	  parse(args);

    if (getMainClassToStart() != null)
	  {
	    if (checkJVMVersion())
      {
        try
        {
          correctJavaHome();
        }
        catch (Exception e)
        {
          mLog.error("Failed to register new java home", e);
        }
      }
      else
      {
  			if (!changeJVM())
	  		{
		  		return false;
			  }
		  }
      try
      {
        fixMemory();
      }
      catch (Exception ex)
      {
        mLog.error("Failed in fixing Java memory settings", ex);
      }
      return true;
	  }
	  mLog.error("main class is not defined in properties file, file=" + getPropertiesFile(), null);
    return false;
	}

  private String getDefaultMemorySettings() throws IOException
  {
    // The data model is, for example, "64", which selects `DEFAULT_MEMORY_SETTINGS_64`. The
    // generic key is the fallback, and the result is null when both keys are absent.
    String arch = System.getProperty("sun.arch.data.model");
    if (arch == null)
    {
      return null;
    }
    Properties properties = readPropFile();
    String settings = properties.getProperty("DEFAULT_MEMORY_SETTINGS_" + arch);
    if (settings == null)
    {
      settings = properties.getProperty("DEFAULT_MEMORY_SETTINGS");
    }
    return settings;
  }

  private void fixMemory() throws IOException
	{
		Properties properties = readPropFile();
		String args = properties.getProperty("JAVA_ARGS", "");
		String mergedArgs = args;
		String defaultMemorySettings = getDefaultMemorySettings();
		if (defaultMemorySettings != null)
		{
			mergedArgs = LauncherUtilites.mergeArguments(args, defaultMemorySettings, mLog);
			// The default keys are removed only in memory. They leave the file only if the store
			// below runs.
			properties.remove("DEFAULT_MEMORY_SETTINGS_32");
			properties.remove("DEFAULT_MEMORY_SETTINGS_64");
			properties.remove("DEFAULT_MEMORY_SETTINGS");
		}
		String validatedArgs = MemoryAllocationValidation.validate(getJavaHome(), mergedArgs);
    // Validation output that differs from the merged arguments means a probe failed, so the user
    // is told.
    if (!validatedArgs.equals(mergedArgs))
    {
      String message = "Failed to start application with predefined memory settings:\n\t" + mergedArgs + "\nResetting to:\n\t" + validatedArgs;
      mLog.log(message);
      if (mVisible && mInteractive)
      {
        JOptionPane.showMessageDialog(null, message, "Resetting memory settings", JOptionPane.WARNING_MESSAGE);
      }
    }
		// The comparison is against the original `JAVA_ARGS`, so a merge of defaults alone also
		// triggers a write.
		if (!args.equals(validatedArgs))
		{
			properties.setProperty("JAVA_ARGS", validatedArgs);

			mLog.log("writing new xmx:" + validatedArgs);

			setForceNewVM();
			FileOutputStream out = new FileOutputStream(getPropertiesFile());
			properties.store(out, "");
			out.close();
		}
	}

	private void fixProperties() throws IOException
	{
		String props = getPropertiesFile().getAbsolutePath();
		String fixedProps = props+"_";
		File fix = new File(fixedProps);
		if ( fix.exists() )
		{
			mLog.log("found fixable properties in file" + fixedProps);
			Properties old = new Properties();
			FileInputStream oldInputStream = new FileInputStream(props);
			old.load(oldInputStream);
			oldInputStream.close();
			FileInputStream fileInputStream = new FileInputStream(fixedProps);
			Properties newP = new Properties();

			newP.load(fileInputStream);
			fileInputStream.close();
			boolean alreadyFixed = true;
			for (Iterator iter = newP.keySet().iterator(); iter.hasNext();)
			{
        String key = (String) iter.next();
        String oldValue = old.getProperty(key);
        String newValue = newP.getProperty(key);
				// `String.valueOf` turns a key missing from the old file into "null", which counts
				// as a difference. One difference is enough to merge.
				if (!String.valueOf(newValue).equals(String.valueOf(oldValue)))
				{
					mLog.log("fixable properties and old properties is diferent [ key      ] " + key);
					mLog.log("fixable properties and old properties is diferent [val new] " + String.valueOf(newValue));
					mLog.log("fixable properties and old properties is diferent [val old  ] " + String.valueOf(oldValue));
					alreadyFixed = false;
					break;
				}
			}
			if (!alreadyFixed)
			{
				// Keys that exist only in the old file are kept, and override values win.
				old.putAll(newP);
				mLog.log("fixed, storing in" + props);
				FileOutputStream fileOutputStream = new FileOutputStream(props);
				old.store(fileOutputStream, "fixing");
				fileOutputStream.close();
				// Clearing the cache makes the next `readPropFile` reload the merged file.
				mProperties = null;
				setForceNewVM();
			}
			mLog.log("deleting fixable");
			// The override file is deleted whether or not a merge was needed.
			fix.delete();
		}
	}

	private void setForceNewVM()
	{
		// `Boolean.getBoolean` is true only when `is.new.vm` equals "true", ignoring case. A VM
		// started with that property never sets `force.new.vm`.
		if (!Boolean.getBoolean("is.new.vm")) {
			mLog.log("forcing new vm");
			System.setProperty("force.new.vm", "true");
		}
	}

	private void correctJavaHome() throws IOException
	{
		String definedJavaHome = System.getProperty(DEFINED_JAVA_HOME);
		mLog.log("definedJavaHome ="+ definedJavaHome);

		boolean invalidJavaHome;
		if ( getJavaHome() == null)
		{
			invalidJavaHome = true;
		}
		else
		{
			invalidJavaHome = !(new File(getJavaHome())).exists();
		}

		// The running JVM's `java.home` is written only when `defined.java.home` is empty and the
		// configured `JAVA_HOME` is missing or does not exist.
		if ((definedJavaHome == null || definedJavaHome.length() == 0) && invalidJavaHome)
		{
			mLog.log("JAVA_HOME not defined in properties file, defining");
			String systemJavaHome = System.getProperty("java.home");
      mLog.log("JAVA_HOME new home:"+systemJavaHome);
      
      writeNewJavaHome(systemJavaHome);
		}
	}

  private void writeNewJavaHome(String javaHome) throws IOException
  {
    mLog.log("writing new java home:"+javaHome);

    // The whole cached object is stored, so any other pending in-memory changes are also written.
    Properties properties = readPropFile();
    properties.put("JAVA_HOME",javaHome);
    FileOutputStream out = new FileOutputStream(getPropertiesFile());
    properties.store(out, "");
    out.close();
  }


  public String getMainClassToStart() throws IOException
	{
		Properties properties = readPropFile();
		return properties.getProperty("MAIN_CLASS");
	}

	public String getJavaHome() throws IOException
	{
		Properties prop = readPropFile();
		return prop.getProperty("JAVA_HOME");
	}
	
	public Properties readPropFile() throws IOException
	{
		// Loaded once and shared, so every getter and writer works on this same instance; loaded
		// again after fixProperties merges pending changes. A missing file throws
		// FileNotFoundException.
		if ( mProperties == null )
		{
			mProperties = new Properties();
			InputStream in = new BufferedInputStream(new FileInputStream(getPropertiesFile()));
			try
			{
				mProperties.load(in);
			}
			finally
			{
				in.close();
			}
		}
		
		return mProperties;
	}

	public static File getPropertiesFile()
	{
		// A missing `launcher.properties.file` property makes this throw `NullPointerException`.
		return new File(System.getProperty("launcher.properties.file"));
	}
	
	private double getJavaVersion()
	{
		try
		{
			String version = System.getProperty(JAVA_VERSION);
			return LauncherUtilites.getJavaVersionAsDouble( version );
		}
		catch (Exception ex)
		{
			mLog.error(null,ex);
		}
		// Any parse failure yields 0, so `checkJVMVersion` reports the JVM as too old.
		return 0;
	}

  public void setInteractive(boolean interactive)
  {
    mInteractive = interactive;
  }

  public void setVisible(boolean visible)
  {
    mVisible = visible;
  }

  public boolean isInteractive()
  {
    return mInteractive;
  }

  public boolean isVisible()
  {
    return mVisible;
  }
}
