package com.ibm.es.nuvo.util.classloader;

import com.ibm.es.nuvo.common.ExtendedException;
import com.ibm.es.nuvo.inyo.util.InyoLogger;
import com.ibm.es.nuvo.inyo.util.InyoUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Policy;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
	This class is used to add a set of elements at the end
	of the class path.

	When using this class's <code>apply()</code> method 
	a new {@link URLClassLoader} is created using the current
	context class loader as parent, and set as the
	context class loader of the current thread.
*/
public class ClasspathBuilder {
	private static String s_className = ClasspathBuilder.class.getName();
	private static final Logger s_logger = Logger.getLogger(s_className);
	
	private boolean debug = false;

  Vector<File> classpathEntries = new Vector<File>();


  /**
    Create a new Classpath Builder
  */
  public ClasspathBuilder()
  {
  	debug = InyoUtil.checkDebugOn();
  }


  /**
    Create a new Classpath Builder, and append to it
    the elements from the given classpath string.

    <p>Each classpath entry must exist, and duplicates
    are suppresed.
  */
  public ClasspathBuilder(String initial)
  {
    // This constructor leaves debug at false, because it does not call the no-argument
    // constructor.
    appendClasspath(initial);
  }


  /**
    Add an entry to the classpath, which may be a jar file, or a folder.

    <p>Entries must exist and duplicates are ignored.
  */
  public boolean addClasspathEntry(String component)
  {
		if (component!=null && component.length()>0)
		{
	    try
	    {
	      File f = new File(component);

				// Paths that do not exist are skipped silently and return false.
				if (f.exists())
				{
	        File key = f.getCanonicalFile();
	        // Entries are compared by canonical file, so two different spellings of the same path
	        // count as one duplicate.
	        if (classpathEntries.contains(key)==false)
	        {
	          classpathEntries.add(key);
	          return true;
		      }
				}
	    }
	    catch(IOException e)
	    {
	    	 s_logger.log(Level.SEVERE, ExtendedException.getFormattedText(e));
	    }
		}

    return false;
  }


  /**
    Add an entry to the classpath, which may be a jar file, or a folder.

    <p>Entries must exist and duplicates are ignored.
  */
  public boolean addClasspathEntry(File component)
  {
    try 
    {
      if (component!=null && component.exists())
      {
        File key = component.getCanonicalFile();
        if (classpathEntries.contains(key)==false)
        {
          classpathEntries.add(key);
          return true;
        }
      }
    }
    catch(IOException e)
    {
      s_logger.log(Level.SEVERE, ExtendedException.getFormattedText(e));
    }

    return false;
  }


	/**
		Add every .jar and .zip file in <code>dirPath</code> to the CLASSPATH.

    @param dirPath The path of the directory to search.
    @param recurse Set to true to search sub-folders.
	*/
  public void addEverythingInDir(String dirPath, boolean recurse)
 		throws IOException
  {
		File dir = new File(dirPath);

		if(dir.exists())
		{
	  	if(dir.isDirectory())
	  	{
				HashSet<String> elements = new HashSet<String>();

				doAddEverythingInDir(dir, elements, recurse);
			}
			else
			{
				ExtendedException excep = new ExtendedException(dirPath+" is not a directory");
      	s_logger.log(Level.SEVERE, excep.getFormattedText(true));
			}
		}
		else
		{
			ExtendedException excep = new ExtendedException("Directory "+dirPath+" doesn't exist");
      s_logger.log(Level.SEVERE, excep.getFormattedText(true));
		}
  }


	/**
		Add every .jar and .zip file in <code>dir</code> to the CLASSPATH.

    @param dir The directory containing elements to be added.
    @param recurse Set to true to search sub-folders.
	*/
  public void addEverythingInDir(File dir, boolean recurse)
 		throws IOException
  {
		HashSet<String> elements = new HashSet<String>();

		doAddEverythingInDir(dir, elements, recurse);
  }


  /** Adds the .jar and .zip files in <code>dir</code>, optionally searching sub-folders */
  private void doAddEverythingInDir(File dir, HashSet<String> elements, boolean recurse)
    throws IOException
  {
    if ( debug )
    	InyoLogger.println("Searching for class path entries in \""+dir.getCanonicalPath()+"\"");

    File[] entries = dir.listFiles();
		for(int i=0; entries!=null && i<entries.length; i++)
		{
			File entry = entries[i];
			// Directories are skipped when recurse is false; only names ending in .jar or .zip, in
			// any letter case, are added.
			if (entry.isDirectory() && recurse)
			{
				doAddEverythingInDir(entry, elements, recurse);
			} else
			{
				String name = entry.getName().toLowerCase();
				if (name.endsWith(".jar") || name.endsWith(".zip"))
				{
					String element = entry.getCanonicalPath();
					
					boolean added = false;
					// The set avoids a second addClasspathEntry call for the same canonical path
					// in this scan, and those repeats are reported as duplicates too.
					if (elements.contains(element)==false)
					{
						elements.add(element);
						added = addClasspathEntry(element);
					}

					if (added)
					{
						if ( debug )
							InyoLogger.println("Adding \""+element+"\" to CLASSPATH");
					}
					else
					{
						if ( debug )
							s_logger.log(Level.WARNING, "Ignoring a duplicate element in CLASSPATH \""+element+"\"");
					}						
				}
			}
		}
  }				


  /**
    Append entries to the classpath from a string of entries
    separated by the platform path separator.
  */
  public boolean appendClasspath(String s)
  {
    boolean added = false;

    if(s!=null)
    {
      StringTokenizer t = new StringTokenizer(s,File.pathSeparator);

      while(t.hasMoreTokens())
      {
        String token = t.nextToken();
        // Uses |= so every token is still tried after one is added; returns true if at least one
        // entry was new.
        added |= addClasspathEntry(token);
      }
    }

    return added;
  }


  @Override
  public String toString()
  {
    StringBuffer cp = new StringBuffer(1024);
    int cnt = getEntryCount();

    if (cnt>=1)
    {
      cp.append(classpathEntries.elementAt(0).getPath());
    }

    for(int i=1; i<cnt; i++)
    {
      cp.append(File.pathSeparatorChar);
      cp.append(classpathEntries.elementAt(i).getPath());
    }

    return cp.toString();
  }


  public int getEntryCount()
  {
    return classpathEntries.size();
  }


  private ClassLoader buildClassLoader()
  {
    int cnt = getEntryCount();

    URL urls[] = new URL[cnt];

    for(int i=0; i<cnt; i++)
    {
      try
      {
        // A failed conversion leaves a null slot in the array handed to URLClassLoader.
        urls[i] = classpathEntries.elementAt(i).toURL();
      }
      catch(MalformedURLException e){}
    }

    // Falls back to this class's loader and then the system loader when no context loader is set,
    // so the new loader always gets a parent.
    ClassLoader parent = Thread.currentThread().getContextClassLoader();
    if ( parent == null )
      parent = ClasspathBuilder.class.getClassLoader();
    if ( parent == null )
      parent = ClassLoader.getSystemClassLoader();

    return new URLClassLoader(urls, parent);
  }


  /**
		Builds a new classloader using the parent as a base,
		sets it at the context classloader of the current thread, and
		returns the new classloader.

		<p>Also sets the current <code>java.class.path</code> property and
		refreshes the current <code>Policy</code>.

		<p><B>Note:</B> If any of the policy files specified have been edited after
		starting the java virtual machine, the policy file will have changed
		on disk, but the policy itself will not have changed.

		<p>Refreshing the policy updates the loaded policy by re-reading
		the disk policy file.
  */
  public ClassLoader apply()
  {
   	if ( debug )
   		InyoLogger.println("Setting CLASSPATH: " + toString());
    // The property is set before the loader is built, and the string matches the loader's entries
    // in insertion order.
    System.setProperty("java.class.path", toString());

    // Build a new classloader using the usual default parent classloader
    ClassLoader cl = buildClassLoader();

    // Set the context class loader for this thread
    Thread.currentThread().setContextClassLoader(cl);

    // Refresh the policy
    try
    {
      // Any exception while refreshing the policy is logged, and the new loader is still returned.
      Policy policy = Policy.getPolicy();
      if (policy!=null)
        policy.refresh();
    }
    catch(Exception e)
    {
      s_logger.log(Level.SEVERE, ExtendedException.getFormattedText(e));
    }

    return cl;
  }
}
