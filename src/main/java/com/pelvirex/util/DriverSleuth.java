package com.pelvirex.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * A module for accessing a jar file to determine if there is an jdbc driver inside.
 * 
 * Currently the algorithm works as follows:
 * 1. get the name of all the class files in the jar file that end with "Driver.class"
 * 2. try to load each of these classes
 * 3. if the class can't be loaded, it won't be checked; outside strict mode we report it as a potential jdbc driver.
 * 4. if the class is loaded, we check whether it or one of its superclasses implements the java.sql.Driver interface
 * 5. the results are cached per jar file.
 *
 */

public final class DriverSleuth {
	private DriverSleuth() { };
	private static Logger logger = LoggerFactory.getLogger(DriverSleuth.class);
	
	/* keep track of what we've already determined for a jar file and the jdbc driver classes inside it */
	private static HashMap<String,String[]> drivers = new HashMap<String,String[]>();
	/**
	 * Compared by identity against each class's direct interfaces in isDriver.
	 */
	private static Class<?> driverIfc; /* the Driver interface -- we need to search all a class or all of its superclasses that implement the interface */ 
	
	static {
		try {
			driverIfc = Class.forName("java.sql.Driver");
		} catch (ClassNotFoundException e) { } /* shouldn't really happen, but, in case it does, need to keep this spurious compiler error away */
	}

  /**
   * Only classpath entries ending in ".jar" are scanned; directories are skipped.
   */
  public static ArrayList<String> getDriverClassesInPath() throws ClassNotFoundException, IOException {
    String path = System.getProperty("java.class.path");
    ArrayList<String> files = new ArrayList<String>();
    for (String file : path.split(File.pathSeparator)) {
      if (file.endsWith(".jar"))
        files.add(file);
    }
    return getDriverClasses(files.toArray(new String[0]));
  }
  
  public static ArrayList<String> getDriverClasses(String[] list) throws ClassNotFoundException, IOException {
    return getDriverClasses(list, false);
  }
  

  /**
   * Results are kept in classpath order. Jars that yield no classes are not cached, so they are
   * scanned again on every call.
   */
  public static ArrayList<String> getDriverClasses(String[] list, boolean strictMode) throws ClassNotFoundException, IOException {
    ArrayList<String> stuff = new ArrayList<String>();
    for (String file : list) {
      // Called for its side effect of filling the drivers cache, which is read back just below.
      getDriverClasses(file, strictMode);
      if (drivers.containsKey(file)) {
        for (String cls : drivers.get(file)) {
          stuff.add(cls);
        }
      }
    }
    return stuff;
  }
  public static String[] getDriverClasses(String jarFile) throws ClassNotFoundException, IOException {
    return getDriverClasses(jarFile, false);
  }

  /**
   * Checks whether the class or one of its superclasses implements java.sql.Driver
   * 
   * @param c the class to check
   */
  public static boolean isDriver(Class<?> c) {
    logger.debug("Checking if {} is a jdbc driver", c.getName());
    // getInterfaces lists only directly declared interfaces, so a class is found only when it or a
    // superclass declares Driver directly. An interface that merely extends Driver is not
    // detected.
    for (Class<?> ifc : c.getInterfaces()) {
      if (ifc == driverIfc) {
        // c implements Driver, no need to look any further
        return true;
      }
    }
    final Class<?> superc = c.getSuperclass();
    if (null != superc)
    {
      return  isDriver(superc);
    }
    return false;
  }
  public static String[] getDriverClasses(String jarFile, boolean strictMode) throws ClassNotFoundException, IOException {
	 
    // A cached result wins regardless of strictMode, so the first mode used for a jar fixes its
    // answer.
    if (drivers != null && drivers.containsKey(jarFile)) {
		return drivers.get(jarFile);
	}
	ArrayList<String> classes = new ArrayList<String>();
	JarFile jf;
	
	try {
	    jf = new JarFile(jarFile);
	} catch (IOException e) {
	    // An unreadable or missing jar yields an empty result instead of an exception.
	    return new String[0];
	}
	try
    {
	    Enumeration<JarEntry>  entries = jf.entries(); // A jar file is also a zip file
    
        while (entries.hasMoreElements()) {
          JarEntry entry = entries.nextElement();
          String name = entry.getName();
          // only entries ending with "Driver.class" are checked.
          // entry names use slashes, class names use dots.
          if (name.endsWith("Driver.class")) {
            String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
            try {
              // Class.forName initialises the class, running its static initialisers. For JDBC
              // drivers these usually register with DriverManager.
              final Class<?> cls = Class.forName(className);
              if (isDriver(cls)) {
                classes.add(cls.getName());
              }
            }
            catch (ClassNotFoundException ex) { /* if the class isn't loaded, then we can't introspect the class */
              // In strict mode, only loadable Driver implementations are returned; in non-strict
              // mode, unloadable names are kept on the strength of the name alone.
              if (strictMode) {
                System.err.println(ex + ": add " + name + " to classpath for strict checking.");
              }
              else {
                // we'll assume that a class name ending in Driver is a jdbc driver.
                classes.add(className);
              }
              
            }
            catch (Throwable ex) {
              // Linkage and initialisation errors skip that class without stopping the scan.
              logger.debug("Exception in get {} Class. {}", name, ex.getMessage());
            }
          }
        }
	    if (classes.size() > 0)
	    {
          // Only non-empty results are cached.
          drivers.put(jarFile, classes.toArray(new String[0]));
          return drivers.get(jarFile);
	    }
	    return new String[0];
      }
      finally {
        if (null != jf)
        {
          jf.close();
        }
      }
	}
	public static void main(String[] args) throws ClassNotFoundException, IOException {
	  String usage = "DriverSleuth [-s|-strict] file.jar file2.jar...\n\n"+
	  	  "Determine all JDBC driver classes in the passed in jar files.\n\n"+
	  				"The -strict option only returns classes that implement java.sql.Driver and\n"+
	  				"requires the $CLASSPATH includes the jars you are checking.\n"+
	  				"The non-strict default, however, just finds classes that look like SomethingDriver.class.\n";
	  if (args.length <= 0) {
	    System.err.println(usage);
	    System.exit(1);
	  }
	  boolean strictMode = false;
	  // Any first argument starting with "-s" enables strict mode. It is still passed on as a file
	  // name, where JarFile fails and it yields no classes.
	  if (args[0].startsWith("-s"))
	    strictMode = true;
	  ArrayList<String> classes = getDriverClasses(args, strictMode);
	  
	  for (String cls : classes) {
	    System.out.println(cls);
	  }
	}
}
