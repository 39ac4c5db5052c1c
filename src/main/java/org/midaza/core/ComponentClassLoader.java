/*
 * Loads component classes either through the parent loader or from this loader's own URLs,
 * deciding per package and caching each decision in a map fed by explicit settings, wildcard stems
 * and first-use checks. loadClass sends unpackaged classes and parent packages to super.loadClass,
 * and everything else to findLocalClass, which falls back to the parent only when the local search
 * fails. Jar files opened while finding resources are collected so that closeJarFiles can close
 * them together. Native libraries are found by platform name with an optional data-model suffix.
 * Plain files are used in place, and other libraries are copied into a cache directory, which init
 * must set up first.
 */
package org.midaza.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarFile;

import org.midaza.Log;

/**
 *  Class loader for our components.  For each package it decides whether
 *  classes are loaded through the parent class loader or locally: a
 *  package unknown to this loader and its parents is loaded locally, and
 *  a known package is delegated to the parent unless the class file found
 *  through the parent differs from the one found locally.  Native
 *  libraries that are not plain files are copied to a cache directory.
 */
public class ComponentClassLoader extends URLClassLoader {

    /**
     * Size of the chunk used when copying a native library resource into the cache.
     */
    private static final int BUFSIZE = 8000;

    /**
     * Supplies .configDir, .tmpDir and .libExtDir; createTmpDir writes .tmpDir back, so a later
     * init reading the same Properties reuses that directory instead of creating it again.
     */
    private Properties props;
    private Log log;

    /**
     * Maps a package name, or a stem ending in ".*", to true for parent loading and false for
     * local loading. Entries are only added, never overwritten, so a package's choice is fixed
     * once made; every access happens under this loader's monitor.
     */
    private Map<String,Boolean> packages = new HashMap<String,Boolean>();
    /**
     * Jar files opened through jar URL connections, gathered by getURLConnection; guarded by
     * synchronizing on the set itself rather than on the loader.
     */
    private Set<JarFile> jarFiles = new HashSet<JarFile>();
    /**
     * Directory that receives copies of non-file native libraries; it stays null until init runs,
     * so copying a library requires init first.
     */
    private File nativeCache;

    public ComponentClassLoader(URL[] urls, ClassLoader parent,
                                Properties props, Log log) {
        super(urls, parent);
        this.props = props;
        this.log = log;
        // debugging
        for (int i = 0; i < urls.length; i++)
            log.debug("component classloader URL: " + urls[i]);
    }

    /**
     * Removes the native, tmp/native and tmp directories under .configDir recursively, logging
     * instead of deleting anything there that exists but is not a directory. It then picks the
     * temporary directory and removes its native subdirectory, so that the cache starts empty.
     */
    public void init() {
        // clear leftover directories under the configuration directory
        String configDir = props.getProperty(".configDir");
        // If .configDir is unset, new File(null, "native") is resolved relative to the working
        // directory.
        File dir = new File(configDir, "native");
        if (dir.isDirectory())
            deleteDir(dir);
        else if (dir.exists())
            log.error("Unexpected file type for native library cache "
                      + dir.getAbsolutePath());
        dir = new File(configDir, "tmp/native");
        if (dir.isDirectory())
            deleteDir(dir);
        else if (dir.exists())
            log.error("Unexpected file type for native library cache "
                      + dir.getAbsolutePath());
        dir = new File(configDir, "tmp");
        if (dir.isDirectory())
            deleteDir(dir);
        else if (dir.exists())
            log.error("Unexpected file type for temporary directory "
                      + dir.getAbsolutePath());

        // get current temporary directory
        String tmpDir = props.getProperty(".tmpDir");
        // A .tmpDir already recorded in the properties is reused; otherwise one is created beside
        // the directory named by .libExtDir and recorded.
        if (tmpDir == null)
            tmpDir = createTmpDir();
        // set up new native library cache in temporary directory
        nativeCache = new File(tmpDir, "native");
        // The cache directory itself is deleted, not just emptied; getCachedNativeLibrary
        // recreates it with mkdirs on the first copy.
        if (nativeCache.isDirectory())
            deleteDir(nativeCache);
        else if (nativeCache.exists())
            log.error("Unexpected file type for native library cache "
                      + nativeCache.getAbsolutePath());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve)
        throws ClassNotFoundException {

        // see whether it is packaged
        int dot = name.lastIndexOf('.');
        if (dot != -1) {
            // A parent decision keeps normal parent-first loading; a local decision defines the
            // class from this loader's URLs before the parent is consulted.
            if (checkParent(name.substring(0, dot), name)) {
                // delegate to parent
                log.trace("ComponentClassLoader: using parent class loader" +
                          " for class " + name);
                return super.loadClass(name, resolve);
            }
        } else {
            // unpackaged classes go to parent
            log.trace("ComponentClassLoader: using parent loader for" +
                      " unpackaged class " + name);
            return super.loadClass(name, resolve);
        }
        // use the local version
        Class<?> clazz = findLoadedClass(name);
        if (clazz == null)
            clazz = findLocalClass(name);
        // findLocalClass either returns a class or throws, so clazz is never null here.
        if (resolve)
            resolveClass(clazz);
        return clazz;
    }

    /**
     * Searches this loader's URLs only. For a jar URL it also opens a connection so that the
     * JarFile behind it is recorded. Failures while opening are ignored, and the URL is returned
     * either way.
     */
    @Override
    public URL findResource(String name) {
        log.trace("ComponentClassLoader: findResource " + name);
        URL url = super.findResource(name);
        if (url != null) {
            // remember the jar file behind a jar URL so that it can be
            // closed later by closeJarFiles
            if ("jar".equals(url.getProtocol())) {
                try {
                    getURLConnection(url);
                } catch (IOException e) {
                    // don't care
                }
            }
        }
        return url;
    }

    /**
     * Closes every recorded jar file, logging and otherwise ignoring close failures, then empties
     * the set so that later findResource calls start a new collection.
     */
    public void closeJarFiles() {
        log.debug("ComponentClassLoader: closing jar files");
        synchronized (jarFiles) {
            Iterator<JarFile> iter = jarFiles.iterator();
            while (iter.hasNext()) {
                JarFile file = iter.next();
                log.debug("ComponentClassLoader: closing jar file " +
                          file.getName());
                try {
                    file.close();
                } catch (IOException e) {
                    // nothing to do
                    log.debug("ComponentClassLoader: exception closing " +
                              file.getName() + ": " + e);
                }
            }
            // Clearing after the loop, rather than removing entries inside it, keeps the iterator
            // valid.
            jarFiles.clear();
        }
    }

    /**
     * Opens a connection to url and, for a jar connection, records the JarFile it uses. Set.add
     * returns false for an instance that is already recorded, so each one is logged only once.
     */
    private URLConnection getURLConnection(URL url) throws IOException {
        URLConnection conn = url.openConnection();
        if (conn instanceof JarURLConnection) {
            JarFile file = ((JarURLConnection)conn).getJarFile();
            synchronized (jarFiles) {
                if (jarFiles.add(file))
                    log.debug("ComponentClassLoader: added jar file entry " +
                              "for " + file.getName());
            }
        }
        return conn;
    }

    /**
     * Synchronized so that two threads cannot both define the same class, which defineClass would
     * reject as a duplicate. It checks findLoadedClass again, then calls findClass on this
     * loader's URLs. If the class is not found there, the parent is asked, so a local package can
     * still use classes present only on the parent's path.
     */
    private synchronized Class<?> findLocalClass(String name)
        throws ClassNotFoundException {

        Class<?> clazz = findLoadedClass(name);
        if (clazz == null) {
            log.trace("ComponentClassLoader: using local class loader for" +
                      " class " + name);
            try {
                clazz = findClass(name);
            } catch (ClassNotFoundException ex) {
                // try parent (which will call findClass of its delegates)
                clazz = getParent().loadClass(name);
            }
        }
        return clazz;
    }

    // decide whether a package is loaded through the parent class loader
    private synchronized boolean checkParent(String pname, String name) {
        // An explicit entry or an inherited wildcard entry decides at once. Without one, a package
        // not yet defined by this loader or its ancestors is loaded locally.
        Boolean useParent = getPackageValue(pname);
        if (useParent == null) {
            if (getPackage(pname) == null) {
                log.trace("ComponentClassLoader: using local class loader" +
                          " for package " + pname);
                useParent = false;
            } else {
                // check to see whether parent resource matches local
                String resource = name.replace('.', '/') + ".class";
                URL parentURL = getParent().getResource(resource);
                URL localURL = findResource(resource);
                // Only two found URLs that differ make the package local; a missing URL on either
                // side, or equal URLs, means parent. The class that arrives first therefore
                // decides for the whole package.
                if (parentURL != null && localURL != null &&
                    !parentURL.equals(localURL)) {
                    log.debug("ComponentClassLoader: class resource" +
                              " mismatch, using local loader for package " +
                              pname);
                    useParent = false;
                } else {
                    log.trace("ComponentClassLoader: using parent" +
                              " class loader for package " + pname);
                    useParent = true;
                }
            }
            packages.put(pname, useParent);
        }
        return useParent;
    }

    /**
     * Returns an absolute path, or null so the runtime continues with its own library search. For
     * name "foo" on Linux, mapLibraryName gives "libfoo.so"; if that resource is absent on a
     * 64-bit JVM, "libfoo.so.64" is tried next.
     */
    @Override
    protected String findLibrary(String name) {
        log.trace("finding native library " + name);

        // look for the platform library name first, then for a variant
        // with a suffix for the data model of the running JVM
        String fileName = System.mapLibraryName(name);
        String resourceName = fileName;
        URL url = getResource(resourceName);
        if (url == null) {
            // If the running JVM does not set this property, neither suffixed name is tried.
            String arch = System.getProperty("sun.arch.data.model");
            if ("64".equals(arch)) {
                // try 64-bit version
                resourceName = fileName + ".64";
                url = getResource(resourceName);
            } else if ("32".equals(arch)) {
                resourceName = fileName + ".32";
                url = getResource(resourceName);
            }
        }
        if (url == null)
            return null;

        log.trace("native library resource is " + url);
        if ("file".equals(url.getProtocol())) {
            // the library is a plain file and can be used directly
            try {
                // toURI decodes escapes such as %20 in the path; a URL that cannot be converted
                // counts as not found rather than being copied.
                File file = new File(url.toURI());
                String path = file.getAbsolutePath();
                log.trace("native library file absolute path name is " + path);
                return path;
            } catch (Exception ex) {
                log.trace("invalid URL for native library: " + url);
                return null;
            }
        }

        // otherwise copy it to the cache location
        File file = getCachedNativeLibrary(url, fileName, resourceName);
        String path = file.getAbsolutePath();
        log.trace("native library file absolute path name is " + path);
        return path;
    }

    /**
     * Reuses a file already present under fileName, so an existing copy is not made again.
     * Synchronized so that concurrent lookups do not write the same temporary file. Errors are
     * logged rather than thrown, and the target File is returned regardless of the outcome.
     */
    private synchronized File getCachedNativeLibrary(URL url, String fileName,
                                                     String resourceName) {
        File file = new File(nativeCache, fileName);
        if (file.isFile())
            return file;
        // mkdirs also creates the temporary directory itself if it is missing.
        if (!nativeCache.exists() && !nativeCache.mkdirs())
            log.error("Unable to create native library cache " +
                      nativeCache.getAbsolutePath());

        log.trace("copying native library resource " + url + " to file " +
                  file.getAbsolutePath());
        // copy to temporary name and then rename to get less chance of
        // partial files
        File tmp = new File(nativeCache, fileName + ".tmp");
        InputStream is = null;
        try {
            is = url.openStream();
        } catch (IOException ex) {
            log.errorEx("Error opening input stream for native library " +
                        resourceName, ex);
        }
        BufferedInputStream bis = new BufferedInputStream(is);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(tmp);
        } catch (IOException ex) {
            // close the open input stream; the error reported is the one opening the output
            try {
                bis.close();
            } catch (IOException closeEx) {
            }
            log.errorEx("Error opening output stream for native library" +
                        " file " + tmp.getAbsolutePath(), ex);
        }
        OutputStream os = new BufferedOutputStream(fos);
        // nonzero while writing, so a failure can be attributed
        int mode = 0;
        try {
            int n;
            byte[] buffer = new byte[BUFSIZE];
            while ((n = bis.read(buffer, 0, buffer.length)) != -1) {
                // For a 8000-byte chunk, mode is 8000 during the write and returns to 0
                // afterwards, so a failure in read leaves 0 and a failure in write leaves the
                // chunk size.
                mode = n;
                os.write(buffer, 0, n);
                mode = 0;
            }
        } catch (IOException ex) {
            if (mode == 0)
                log.errorEx("Error reading input stream for native" +
                            " library " + resourceName, ex);
            else
                log.errorEx("Error writing output stream for native" +
                            " library file " + tmp.getAbsolutePath(), ex);
        }
        try {
            os.close();
        } catch (IOException ex) {
            log.errorEx("Error closing output stream for native" +
                        " library file " + tmp.getAbsolutePath(), ex);
        }
        try {
            bis.close();
        } catch (IOException ex) {
            log.errorEx("Error closing input stream for native library " +
                        resourceName, ex);
        }
        // The rename happens only after both streams are closed, so the output has been flushed
        // before the file appears under its final name.
        if (!tmp.renameTo(file))
            log.error("Unable to rename native library file " +
                      tmp.getAbsolutePath() + " to " + file.getAbsolutePath());

        return file;
    }

    /**
     * Marks pname, either a package such as "a.b" or a stem such as "a.b.*", for parent loading.
     * An existing true entry is left alone. An existing false entry, whether set explicitly or by
     * an earlier load, is kept and the conflict is logged. Wildcard conflicts are logged by
     * checkWildcard, but the entry is stored anyway.
     */
    public synchronized void addParentPackage(String pname) {
        Boolean useParent = packages.get(pname);
        if (useParent == null) {
            checkWildcard(pname, true);
            packages.put(pname, true);
        } else if (!useParent) {
            log.error("ComponentClassLoader: can't change local setting" +
                      " for loaded package " + pname);
        }
    }

    /**
     * Mirror of addParentPackage for local loading: a missing entry becomes false, and an existing
     * true entry is kept while the conflict is logged.
     */
    public synchronized void addLocalPackage(String pname) {
        Boolean useParent = packages.get(pname);
        if (useParent == null) {
            checkWildcard(pname, false);
            packages.put(pname, false);
        } else if (useParent) {
            log.error("ComponentClassLoader: can't change parent setting" +
                      " for loaded package " + pname);
        }
    }

    // get the package value, inheriting it from the longest wildcard match
    private Boolean getPackageValue(String pname) {
        Boolean useParent = packages.get(pname);
        if (useParent == null) {
            String name = pname;
            while (useParent == null) {
                int dot = name.lastIndexOf('.');
                if (dot == -1)
                    break;
                else {
                    name = name.substring(0, dot);
                    useParent = packages.get(name + ".*");
                }
            }
            if (useParent != null)
                packages.put(pname, useParent);
        }
        return useParent;
    }

    // only permit wildcards of same value
    private void checkWildcard(String pname, boolean useParent) {
        String name = pname;
        int dot;
        while (true) {
            dot = name.lastIndexOf('.');
            if (dot == -1)
                break;
            name = name.substring(0, dot);
            Boolean wildcardUseParent = packages.get(name + ".*");
            // Comparing the boolean with the Boolean unboxes wildcardUseParent, so values are
            // compared, not object identities.
            if (wildcardUseParent != null && useParent != wildcardUseParent) {
                log.error("ComponentClassLoader: wildcard stem conflict" +
                          " for package " + pname);
            }
        }
        if (pname.endsWith(".*")) {
            // For "a.b.*" the base is "a.b.", which matches "a.b.c" and "a.b.c.*" but not "a.bc".
            String base = pname.substring(0, pname.length() - 1);
            Iterator<Map.Entry<String, Boolean>> iter =
                                        packages.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Boolean> entry = iter.next();
                String key = entry.getKey();
                if (key.startsWith(base)) {
                    if (useParent != entry.getValue())
                        log.error("ComponentClassLoader: wildcard extension" +
                                  " conflict for package " + pname);
                }
            }
        }
    }

    /**
     * Removes depth-first: files are deleted, subdirectories are recursed into, and the directory
     * itself is deleted last, which succeeds only if everything under it went. Failures are logged
     * and the walk continues.
     */
    private void deleteDir(File dir) {
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isFile()) {
                if (!file.delete())
                    log.error("Unable to delete file " +
                              file.getAbsolutePath());
            } else if (file.isDirectory())
                deleteDir(file);
            else
                log.error("Unexpected file type " +
                          file.getAbsolutePath());
        }
        if (!dir.delete())
            log.error("Unable to delete directory " +
                      dir.getAbsolutePath());
    }

    /**
     * Takes "tmp" beside the directory named by .libExtDir, so "/opt/app/lib/native" gives
     * "/opt/app/lib/tmp". It creates that directory if it is absent and records its path in
     * .tmpDir.
     */
    private String createTmpDir() {
        // if we have a directory to the parent of the libext
        // directory, create or use a temporary directory under it,
        // otherwise report an error
        File dir = null;
        String libExtDir = props.getProperty(".libExtDir");
        if (libExtDir != null) {
            File libExt = new File(libExtDir);
            File libExtParent = libExt.getParentFile();
            if (libExtParent != null)
                dir = new File(libExtParent, "tmp");
        }
        if (dir == null)
            log.error("Unable to create temporary directory for native cache");
        if (dir.exists() && !dir.isDirectory())
            log.error("Unable to create temporary directory " + dir);
        if (!dir.exists() && !dir.mkdir())
            log.error("Error creating temporary directory " + dir);
        // getPath keeps the form of .libExtDir, so a relative setting produces a relative .tmpDir.
        String tmpDir = dir.getPath();

        // record the temporary directory in the properties
        props.setProperty(".tmpDir", tmpDir);
        return tmpDir;
    }
}
