package edu.nornedor.cynergy.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Class loader that first delegates to its parent and, if the class cannot be found there,
 * falls back to the added class loaders, most recently added first.
 */
public class CompositeClassLoader extends ClassLoader {

    private static final Logger LOG = Logger.getLogger(CompositeClassLoader.class);

    private final List<ClassLoader> classLoaders = Collections.synchronizedList(new ArrayList<ClassLoader>());

    public CompositeClassLoader() {
        // Registers the loader of this class as the first fallback. add ignores null, so this adds
        // nothing when that loader is the bootstrap loader.
        add(getClass().getClassLoader());
    }

    public CompositeClassLoader(ClassLoader parent) {
        super(parent);
        add(getClass().getClassLoader());
    }

    /**
     * Tries the added loaders in list order, which is newest first because add inserts at index 0.
     * Returns null instead of throwing when none of them has the class. It walks a copy, taken
     * under the list's lock, so a loader added meanwhile does not break the walk.
     */
    protected Class<?> internalLoadClass(String name) throws ClassNotFoundException {
        for (final ClassLoader classLoader : new ArrayList<ClassLoader>(classLoaders)) {
            try {
                LOG.debug("Looking up class '"+name+"' in classloader " + classLoader);
                Class<?> c = classLoader.loadClass(name);
                LOG.debug("Found class '"+name+"' in classloader " + classLoader + ": " + c);
                return c;
            } catch (ClassNotFoundException notFound) {
                LOG.debug("Class '"+name+"' not found in classloader " + classLoader);
            }
        }
        return null;
    }

    @Override
    public Class<?> loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, false);
    }

    @Override
    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        try {
            return super.loadClass(name, resolve);
        } catch (ClassNotFoundException cnfe) {
            Class<?> c = internalLoadClass(name);
            if(c == null) {
                throw new ClassNotFoundException(name);
            }
            return c;
        }
    }

    public void add(final ClassLoader classLoader) {
        if (classLoader != null) {
            // Inserting at index 0 makes the most recently added loader the first fallback.
            classLoaders.add(0, classLoader);
        }
    }

}
