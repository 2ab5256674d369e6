/*
 * Checks NBClassLoader's loading behaviour with JUnit, giving the loader the classes location of
 * RequestHead as its only URL so that it can define RequestHead itself. One test expects four
 * results: a copy of RequestHead defined by the new loader rather than by the parent, the same
 * Class on a second call, the parent's String, and a trace line on standard output while the debug
 * property is set. The other test loads one name from eight threads at once, over twenty fresh
 * loaders.
 */
package com.velrator.cl;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import com.velrator.api.RequestHead;

public class NBClassLoaderTest {

    @Test
    public void loadsChildFirstCachesAndFallsBackToParent() throws Exception {
        URL classes = RequestHead.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader parent = getClass().getClassLoader();
        PrintStream out = System.out;
        ByteArrayOutputStream trace = new ByteArrayOutputStream();
        // Standard output is swapped for an autoflushing buffer so the debug trace can be checked
        // after the loader is closed. The finally block restores the original stream and clears
        // the property even when an assertion fails.
        System.setOut(new PrintStream(trace, true));
        System.setProperty("nbsdk.sys.debug", "true");
        try (NBClassLoader loader = new NBClassLoader(new URL[] {classes}, parent)) {
            Class<?> own = loader.loadClass(RequestHead.class.getName());
            assertNotSame(RequestHead.class, own);
            assertSame(loader, own.getClassLoader());
            assertSame(own, loader.loadClass(RequestHead.class.getName()));
            assertSame(String.class, loader.loadClass("java.lang.String"));
        } finally {
            System.clearProperty("nbsdk.sys.debug");
            System.setOut(out);
        }
        assertTrue(trace.toString().contains("current-loadClassName---------" + RequestHead.class.getName()));
    }

    @Test
    public void threadsLoadingOneNameGetOneClass() throws Exception {
        URL classes = RequestHead.class.getProtectionDomain().getCodeSource().getLocation();
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            for (int round = 0; round < 20; round++) {
                try (final NBClassLoader loader = new NBClassLoader(new URL[] {classes}, getClass().getClassLoader())) {
                    // The barrier needs all eight tasks waiting at once, which the eight-thread
                    // pool allows; with a smaller pool, await would block forever. Releasing the
                    // tasks together makes the loadClass calls race, and a second definition of
                    // the same name in one loader would surface as an exception from get.
                    final CyclicBarrier start = new CyclicBarrier(8);
                    List<Future<Class<?>>> loads = new ArrayList<>();
                    for (int i = 0; i < 8; i++) {
                        loads.add(pool.submit(new Callable<Class<?>>() {
                            public Class<?> call() throws Exception {
                                start.await();
                                return loader.loadClass(RequestHead.class.getName());
                            }
                        }));
                    }
                    for (Future<Class<?>> load : loads) {
                        assertSame(loader, load.get().getClassLoader());
                    }
                }
            }
        } finally {
            pool.shutdown();
        }
    }
}
