package com.pelvirex.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

public class TestUtils {
  /**
   * A null regex accepts every name; otherwise the whole file name must match the regex, not just
   * a part of it.
   */
  static class TestFilenameFilter implements FilenameFilter {
    private String regex = null;

    TestFilenameFilter(String regex) {
      this.regex = regex;
    }

    @Override
    public boolean accept(File dir, String name) {
      return regex == null || name.matches(regex);
    }
  }

  /**
   * Get all files in the tests dir that end with the extension
   * 
   * <pre>
   * {@code
   * 
   * Map<String, String> files = TestUtils.getBunchaFileContents("test_dc_dump_perl");
   * // Run each of the bash files we find
   * for (String testName : files.keySet()) {
   *   String curFile = files.get(testName);
   *   byte[] data = new AutoDataSource(curFile, params).execute();
   *   String res = new String(data, "UTF-8");
   *   System.out.println("\n\n### " + testName + "\n" + curFile + "\n\n" + res);
   * }
   * 
   * }
   * </pre>
   * 
   * @param inFormat
   *          the test type they're looking for
   * @return map
   * @throws Exception
   *           if dir not found
   */
  @Deprecated
  public static Map<String, String> getBunchaFileContents(final String inFormat) throws Exception {
    // Resolves "tests" against the working directory and never descends into subdirectories.
    return getBunchaFileContents(new File("tests"), inFormat, false);
  }

  /**
   * Get all files in the tests dir that end with the extension
   * 
   * <pre>
   * {@code
   * 
   * Map<String, String> files = TestUtils.getBunchaFileContents("test_dc_dump_perl");
   * // Run each of the bash files we find
   * for (String testName : files.keySet()) {
   *   String curFile = files.get(testName);
   *   byte[] data = new AutoDataSource(curFile, params).execute();
   *   String res = new String(data, "UTF-8");
   *   System.out.println("\n\n### " + testName + "\n" + curFile + "\n\n" + res);
   * }
   * 
   * }
   * </pre>
   * 
   * @param basedirName
   *          path to base test dir
   * @param inFormat
   *          the test type they're looking for
   * @return map
   * @throws Exception
   *           if dir not found
   */
  @Deprecated
  public static Map<String, String> getBunchaFileContents(final String basedirName, final String inFormat) throws Exception {
    return getBunchaFileContents(new File(basedirName), inFormat, false);
  }

  /**
   * Extracts all file contents for given directory, recursively if specified
   * 
   * @param basedir
   *          base test dir
   * @param inFormat
   *          the test type they're looking for
   * @return map
   * @throws Exception
   *           if base dir not found
   */
  public static Map<String, String> getBunchaFileContents(final File basedir, final String inFormat) throws Exception {
    return getBunchaFileContents(basedir, inFormat, false);

  }

  /**
   * Extracts all file contents for given directory, recursively if specified
   * 
   * @param basedir
   *          base test dir
   * @param inFormat
   *          the test type they're looking for
   * @param recursive
   *          if get files from child dirs
   * @return map
   * @throws Exception
   *           if base dir not found
   */
  public static Map<String, String> getBunchaFileContents(final File basedir, final String inFormat, boolean recursive) throws Exception {
    // A TreeMap keeps test names sorted, so callers iterate the files in a stable path order.
    Map<String, String> res = new TreeMap<String, String>();
    TestFilenameFilter filter = new TestFilenameFilter(inFormat);

    // Only existence is checked; if basedir is a plain file, listFiles returns null and the loop
    // throws NullPointerException.
    if (!basedir.exists())
      throw new Exception("Can't find dir " + basedir);

    // The filter is applied to the bare file name, so a pattern like ".*\\.sh" matches the name
    // and not the path.
    for (final File f : basedir.listFiles()) {

      if (f.isFile() && filter.accept(basedir, f.getName())) {
        // The key is the canonical path with only the last extension removed, so "/t/a.test.sh"
        // becomes "/t/a.test". Two files differing only in extension share a key, and the later
        // one overwrites the earlier.
        String testName = f.getCanonicalPath().replaceAll("\\.\\w+$", "");
        res.put(testName, getFileContents(f));

      } else if (f.isDirectory() && recursive) {
        // Child results merge into the same map; keys are absolute paths, so same-named files in
        // different dirs do not collide.
        res.putAll(getBunchaFileContents(f, inFormat, recursive));
      }
    }

    return res;
  }

  /**
   * Line terminators are normalised to "\n". The file is read in the platform default charset.
   */
  public static String getFileContents(final File inFile) throws IOException {
    BufferedReader reader = new BufferedReader(new FileReader(inFile));
    StringBuilder sb = new StringBuilder();
    String line = null;

    while ((line = reader.readLine()) != null) {
      sb.append(line).append("\n");
    }

    // Drops only the "\n" added after the last line, so "a\nb\n" and "a\nb" both give "a\nb". An
    // empty file gives "".
    if (sb.length() > 0)
      sb.deleteCharAt(sb.length() - 1);

    // Not reached if readLine throws, so the reader stays open on that path.
    reader.close();
    return sb.toString();
  }

  /**
   * Tolerance for floating point comparisons in tests.
   */
  public static final double EPSILON = 1e-10;
}
