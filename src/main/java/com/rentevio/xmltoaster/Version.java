/*
 * Holds the release version as three constants, joins them into a dotted version string, and
 * prints that string from main.
 */
package com.rentevio.xmltoaster;

/**
 * This class contains the version number for this release.  The
 * version string is made up of a major version, a minor version and
 * a build number, separated by dots.  Some version examples are:
 * <ul>
 * <li> 1.3.2 - Version 1 --> Minor version 3 --> Build 2 </li>
 * <li> 1.4.1 - Version 1 --> Minor version 4 --> Build 1 </li>
 * <li> 2.0.0 - Version 2 --> Minor version 0 --> Build 0 </li>
 * <li> 5.1.3 - Version 5 --> Minor version 1 --> Build 3 </li>
 * </ul>
 */
public class Version {
   /* The major version number. */
   public static final int VERSION_MAJOR = 1;
   /* The minor version number. */
   public static final int VERSION_MINOR = 0;
   /* The build number. */
   public static final String VERSION_BUILD = "12";

   /**
    * Return the version string for this release. 
    * @return A <code>String</code> containing the version string for
    * this release.
    */
   public static String getVersion() {
      // Joins major, minor and build with dots. With the current constants this yields 1.0.12.
      return(new StringBuffer(Integer.toString(VERSION_MAJOR)).
             append(".").
             append(Integer.toString(VERSION_MINOR)).
             append(".").
             append(VERSION_BUILD).toString());
   }

   /** 
    * Display the version string for this release on
    * System.out.
    * @param args Ignored.
    */
   public static void main(String args[]) {
      // Prints the product name followed by getVersion(), for example XMLToaster version 1.0.12.
      // The arguments are never read.
      System.out.println(new StringBuffer("XMLToaster version ").
                         append(getVersion()).toString());
   }
}
