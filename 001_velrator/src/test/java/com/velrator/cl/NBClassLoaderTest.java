package com.velrator.cl;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;

import org.junit.Test;

import com.velrator.api.RequestHead;

public class NBClassLoaderTest {

    @Test
    public void loadsChildFirstCachesAndFallsBackToParent() throws Exception {
        // The class folder or jar that holds RequestHead, so the loader can define its own copy of
        // it.
        URL classes = RequestHead.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader parent = getClass().getClassLoader();
        PrintStream out = System.out;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // The loader's trace goes to System.out; it is captured here and restored in the finally
        // block.
        System.setOut(new PrintStream(trace, true));
        System.setProperty("nbsdk.sys.debug", "true");
        try (NBClassLoader loader = new NBClassLoader(new URL[] {classes}, parent)) {
            Class<?> own = loader.loadClass(RequestHead.class.getName());
            // Child-first: the class comes from the loader's own URLs, not from the parent.
            assertNotSame(RequestHead.class, own);
            assertSame(loader, own.getClassLoader());
            // A second load returns the class already defined.
            assertSame(own, loader.loadClass(RequestHead.class.getName()));
            // Classes not found in the URLs come from the parent.
            assertSame(String.class, loader.loadClass("java.lang.String"));
        } finally {
            System.clearProperty("nbsdk.sys.debug");
            System.setOut(out);
        }
        assertTrue(trace.toString().contains("current-loadClassName---------" + RequestHead.class.getName()));
    }
}
