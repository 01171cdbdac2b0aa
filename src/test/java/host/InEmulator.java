package host;

import org.microemu.app.classloader.MIDletClassLoader;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.InitializationError;

/**
 * Runs a test class inside MicroEmulator: the host starts midlet.MainMidlet from target/classes
 * with its own instrumenting MIDlet class loader, and the test class is loaded by that same loader,
 * so the test sees the App, scenes and records of the running game.
 */
public class InEmulator extends BlockJUnit4ClassRunner {
    private static ClassLoader midletLoader;

    public InEmulator(Class testClass) throws InitializationError {
        super(load(testClass));
    }

    private static synchronized Class load(Class testClass) throws InitializationError {
        try {
            if (midletLoader == null) {
                // The emulator's Headless.main runs on a thread of its own. The daemon flag lets
                // the JVM exit when the tests end.
                Thread host = new Thread(new Runnable() {
                    public void run() {
                        org.microemu.app.Headless.main(new String[] {"--quiet", "--resizableDevice", "240", "320", "--rms", "memory", "--appclasspath",
                                "target/classes" + java.io.File.pathSeparator + "target/test-classes",
                                "midlet.MainMidlet"});
                    }
                });
                host.setDaemon(true);
                host.start();
                // This polls every 50 ms, for up to 30 s, until the MIDlet is running.
                long end = System.currentTimeMillis() + 30000;
                while (org.microemu.MIDletBridge.getCurrentMIDlet() == null) {
                    if (System.currentTimeMillis() > end) {
                        throw new IllegalStateException("the MIDlet did not start");
                    }
                    Thread.sleep(50);
                }
                // The loader is static and set once under the class lock, so every test class in
                // the run shares one emulator and its game state.
                midletLoader = org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
                // JUnit's own classes must be the runner's, not copies made by the MIDlet loader.
                shareWithTests(org.junit.Test.class);
                shareWithTests(org.hamcrest.Matcher.class);
                ((MIDletClassLoader) midletLoader).disableClassPreporcessing(InEmulator.class);
            }
            return midletLoader.loadClass(testClass.getName());
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    private static void shareWithTests(Class inJar) throws java.io.IOException {
        // The class's location must be a jar file. Every class name in it is excluded from
        // preprocessing.
        java.util.jar.JarFile jar = new java.util.jar.JarFile(inJar.getProtectionDomain().getCodeSource().getLocation().getPath());
        for (java.util.Enumeration e = jar.entries(); e.hasMoreElements();) {
            String name = ((java.util.jar.JarEntry) e.nextElement()).getName();
            if (name.endsWith(".class")) {
                ((MIDletClassLoader) midletLoader).disableClassPreporcessing(name.substring(0, name.length() - 6).replace('/', '.'));
            }
        }
        jar.close();
    }
}
