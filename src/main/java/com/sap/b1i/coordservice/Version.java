package com.sap.b1i.coordservice;

import java.util.StringTokenizer;

/**
* Version handler.
*/
public class Version	{
  private final static int      MAJOR           = 0;
  private final static int      MINOR           = 13;
  private final static int      FIXLEVEL        = 4;

  private static final String   archive         = "com.sap.b1i.coordservice";
  private static       String   timestamp       = null;
  private static       String   version         = null;
  //-------------------------------------------------------------------------------
  /**
   * @return major version
   */
  public static int getMajor()   { return MAJOR; }
  /**
   * @return minor version
   */
  public static int getMinor()   {  return MINOR; }
  /**
   * @return fixlevel
   */
  public static int getFixlevel()   { return FIXLEVEL; }
  /**
   * @return timestamp - version information
   */
  public static String getTimeStamp() {
    if (timestamp == null) {
      Package p = Package.getPackage(archive);
      if (p != null) {
        timestamp = p.getImplementationTitle();
      }
      if (timestamp == null) {
        timestamp = "<n/a>";
      }
    }
    return timestamp;
  }
  /**
   * @return version with timestamp
   */
  public static String getVersion() {
    if (version == null) {
      version = getMajor()+"."+getMinor()+"."+getFixlevel()+" ("+getTimeStamp()+")";
    }
    return version;
   }
  /**
   * @return problems concerning utility versions - must be compatible!
   */
  public static String[][] checkCompatibility() {
    if (com.sap.b1i.utilities.Version.getMajor() == 0 &&
        com.sap.b1i.utilities.Version.getMinor() < 32) {
      String[][] problem = new String[1][3];
      problem[0][0] = "utl";
      problem[0][1] = com.sap.b1i.utilities.Version.getVersion();
      problem[0][2] = "0.32.0";
      return problem;
    } else {
      return com.sap.b1i.utilities.Version.checkCompatibility();
    }
  }
  /**
   * Test compatibility with other version descriptor formatted as "<major>.<minor>(.<fixlevel>[ (timestamp)])".
   * @param otherVersion: Version to be tested
   * @param otherIsClient: True if the other side is a client
   * @return the test result
   */
  static boolean isCompatibleTo(String otherVersion, boolean otherIsClient) {
    StringTokenizer stk = new StringTokenizer(otherVersion, ".(");
    int major = numerizeNext(stk);
    if (major < 0)  return false;
    if (otherIsClient) {
      if (major > Version.getMajor())  return false;
    } else {
      if (major < Version.getMajor())  return false;
    }
    int minor = numerizeNext(stk);
    if (minor < 0)  return false;
    if (otherIsClient) {
      if (major == 0 && minor < 12)       return false;
      if (major == Version.getMajor() && minor > Version.getMinor())   return false;
    } else {
      if (major == Version.getMajor() && minor < Version.getMinor())   return false;
    }

    return true;
  }
  /**
   * Internal method to get next token and numerize it. No corresponding token results in -1,
   * not numerating token in -2.
   * @param stk: Tokenizer
   * @return -1 if token not found, -2 if not numeric, otherwise the integer number
   */
  private static int numerizeNext(StringTokenizer stk) {
    if (!stk.hasMoreElements()) {
      return -1;
    }
    try {
      return Integer.parseInt(stk.nextToken());
    } catch (NumberFormatException ex) {
      return -2;
    }
  }
  /**
   * Main method for version information output
   */
  public static void main(String[] args) {
    System.out.println("B1iCoordService, " + getVersion());

  }

}
