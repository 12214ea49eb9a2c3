package com.lanbelor.groups;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Test support: log lines as the programs write them (log4j.xml), standard output, waiting,
 * and a second JVM for the programs that run in two.
 */
public class TestSupport extends AppenderSkeleton {

    private final List<String> lines = new ArrayList<String>();

    private String[] loggers;

    /**
     * configures log4j as the programs do and collects "logger - message" lines of the named loggers
     * and their children from now on; log4j.xml names none of them, so a program that configures
     * log4j again keeps them
     */
    public static TestSupport captureLog(String... loggers) {
        DOMConfigurator.configure("log4j.xml");
        TestSupport log = new TestSupport();
        log.loggers = loggers;
        for (String name : loggers)
            Logger.getLogger(name).addAppender(log);
        return log;
    }

    protected synchronized void append(LoggingEvent event) {
        lines.add(event.getLoggerName() + " - " + event.getRenderedMessage());
    }

    public synchronized int count(String text) {
        int n = 0;
        for (String line : lines)
            if (line.contains(text))
                n++;
        return n;
    }

    public boolean waitFor(final String text) throws Exception {
        return waitUntil(() -> count(text) > 0);
    }

    public void close() {
        for (String name : loggers)
            Logger.getLogger(name).removeAppender(this);
    }

    public boolean requiresLayout() {
        return false;
    }

    /** polls the condition for up to 30 s */
    public static boolean waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(50);
        }
        return true;
    }

    public interface Body {
        void run() throws Exception;
    }

    /** @return what the body printed to standard output */
    public static String captureOut(Body body) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            body.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    /** starts a main class in a second JVM with the test classpath, its output goes to the file out */
    public static Process startJava(Class<?> mainClass, File dir, File out) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.net.preferIPv4Stack=true", "-cp", System.getProperty("java.class.path"), mainClass.getName());
        pb.directory(dir);
        pb.redirectErrorStream(true);
        pb.redirectOutput(out);
        return pb.start();
    }
}
