/*
 * Class loader that searches its own URLs before its parent and caches each resolved class by
 * name, so repeated lookups return the same Class object. Trace output goes to stdout only when
 * system property nbsdk.sys.debug parses as true.
 */
package com.velrator.cl;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.ConcurrentHashMap;

public class NBClassLoader extends URLClassLoader {
    private ConcurrentHashMap<String,Class> className = new ConcurrentHashMap<>();
    public NBClassLoader(URL[] urls) {
        super(urls);
    }

    public NBClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    @Override
    public synchronized Class<?> loadClass(String name) throws ClassNotFoundException {
        printMsg("current-loadClassName---------"+name);
        if (className.containsKey(name)) {
            Class temp = className.get(name);
            printMsg("className.get---------"+temp);
            return temp;
        } else {
            Class temp;
            try {
                // Own URLs come first; any failure here, even a non-ClassNotFound error, falls
                // back to the parent.
                temp = super.findClass(name);
                printMsg("findClass---------"+temp);
            } catch (Throwable e) {
                if(name.startsWith("com.velrator"))
                    printMsg("从当前的类加载器未加载到该class，切换从应用加载器加载...");
                temp = this.getParent().loadClass(name);
                printMsg("loadClass---------"+temp);
            }

            if (temp==null) {
                temp = this.getParent().loadClass(name);
                printMsg("loadClass---------"+temp);
            }

            // Classes from either source are cached, so later calls skip both lookups.
            className.put(name, temp);
            return temp;
        }
    }
    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }

    private static void printMsg(String data){
        String debuged = System.getProperty("nbsdk.sys.debug", "false");
        if(Boolean.parseBoolean(debuged)){
            System.out.println(data);
        }
    }
}
