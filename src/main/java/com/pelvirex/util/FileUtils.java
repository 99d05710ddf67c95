/*
 * Provides static argument checks on java.io.File that throw IllegalArgumentException naming the
 * absolute path when a path is missing, is the wrong kind of entry, or lacks read or execute
 * permission. The composite checks run existence first, then the file or directory test, then the
 * permission test, so the first failing condition decides the message. It also tests
 * canonical-path ancestry, where I/O failures are logged and rethrown as MIRuntimeException, and
 * finds the directory that holds a class's code source.
 */
package com.pelvirex.util;

import com.pelvirex.collector.exception.MIRuntimeException;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {
    private static Logger logger = LoggerFactory.getLogger(FileUtils.class);

    public static void checkExecutable(File exe) {
        // Existence is checked before isFile, so a missing path reports "does not exist" rather
        // than the directory message.
        checkIsExists(exe);
        checkIsFile(exe);
        if (!exe.canExecute())
            throw new IllegalArgumentException(String.format("The file is not executable: %s", exe.getAbsolutePath()));
    }

    public static void checkReadableFile(File file) {
        checkIsExists(file);
        checkIsFile(file);
        if (!file.canRead())
            throw new IllegalArgumentException(String.format("The file is not readable: %s", file.getAbsolutePath()));
    }
    
    public static void checkIsExists(File file) {
        if (!file.exists())
            throw new IllegalArgumentException(String.format("The file does not exist: %s", file.getAbsolutePath()));
    }

    public static void checkReadableDirectory(File file) {
        checkIsExists(file);
        checkIsDirectory(file);
        if (!file.canRead())
            throw new IllegalArgumentException(String.format("The directory is not readable: %s",
                    file.getAbsolutePath()));
    }

    public static void checkIsFile(File file) {
        if (!file.isFile())
            throw new IllegalArgumentException(String.format("The file is a directory: %s", file.getAbsolutePath()));
    }

    /**
     * Walks upward from the child's canonical path via getParentFile, comparing each ancestor with
     * the parent's canonical path; the child itself counts, so isChild(d, d) is true. Example:
     * parent /a with child /a/b/c visits /a/b/c, then /a/b, then /a, and returns true at the third
     * step.
     */
    public static boolean isChild(File parent, File child) {
    	File itearator = null;
		try {
			// Canonicalizing resolves symbolic links and ".." segments, so the ancestors walked
			// are the real path components.
			itearator = new File(child.getCanonicalPath());
		} catch (IOException e) {
			logger.error("getting connecting to file {} failed" + child.getAbsolutePath());
			throw new MIRuntimeException(String.format("getting connecting to file %s failed , %s",child.getAbsolutePath(), e.getMessage()));
			
		}
        while (itearator != null) {
        	try {
				// The parent's canonical path is recomputed on every iteration of the walk.
				if (parent.getCanonicalPath().equals(itearator.getAbsolutePath()))
				        return true;
			} catch (IOException e) {
				logger.error("getting connecting to file {} failed" + parent.getAbsolutePath());
				throw new MIRuntimeException(String.format("getting connecting to file %s failed , %s",parent.getAbsolutePath(), e.getMessage()));
			}
            // getParentFile returns null above the root, which ends the loop with false.
            itearator = itearator.getParentFile();
        }
        return false;
    }

    public static void checkIsDirectory(File file) {
        if (!file.isDirectory())
            throw new IllegalArgumentException(String.format("The file is not a directory: %s", file.getAbsolutePath()));
    }
    
    /**
     * Returns the directory holding the class's code source, not the jar path itself; URL escapes
     * such as %20 are decoded as UTF-8.
     */
    public static String getPathToJar(Class<?> clazz) {
        // getPath returns the URL-encoded form of the location, which is why decoding follows.
        String jarPath = clazz.getProtectionDomain().getCodeSource().getLocation().getPath();
        File jarFile = new File(jarPath);
        // Taking the parent yields the containing directory, e.g. /opt/app/lib/x.jar becomes
        // /opt/app/lib; for an exploded classes directory its parent directory is returned.
        File curDir = jarFile.getParentFile();
        String jarLocation = curDir.getAbsolutePath();
        try {
            // A literal + is pre-escaped to %2B because URLDecoder would otherwise turn it into a
            // space; e.g. /my%20dir/a+b decodes to /my dir/a+b.
            jarLocation = URLDecoder.decode(jarLocation.replace("+", "%2B"), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            // On this path the undecoded absolute directory is returned.
            logger.error("Unsupported Encoding.");
        }

        logger.debug("Jar dir: {}", jarLocation);
        File workingDir = Paths.get(".").toFile();
        logger.debug("Working dir: {}", workingDir);
        return jarLocation;
    }
}
