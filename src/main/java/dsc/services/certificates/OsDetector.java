/*
 * Static helpers, not instantiable, that classify the host platform by searching the lowercased
 * os.name system property for fixed substrings.
 */
package dsc.services.certificates;

public class OsDetector {
  
  private OsDetector() {}
  
  public static boolean isWindows() {
    return (System.getProperty("os.name").toLowerCase().indexOf("win") >= 0);
  }

  public static boolean isUnix() {
    String os = System.getProperty("os.name").toLowerCase();
    return (os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0);
  }

}
