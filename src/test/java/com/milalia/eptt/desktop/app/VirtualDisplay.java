package com.milalia.eptt.desktop.app;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

/**
 * Test fixture: runs a class of window tests in a JVM of its own on a virtual X display (Xvfb), as
 * the desktop runs under xvfb-run; skipped where Xvfb is not installed.
 */
final class VirtualDisplay {
    private VirtualDisplay() {
    }

    /** Runs the tests of this class under a new Xvfb display, with dir as user.home; fails on any failure. */
    static void run(Class<?> tests, Path dir) throws Exception {
        assumeTrue(Files.isExecutable(Paths.get("/usr/bin/Xvfb")), "Xvfb is not installed");
        int n = 40;
        while (Files.exists(Paths.get("/tmp/.X11-unix/X" + n)) || Files.exists(Paths.get("/tmp/.X" + n + "-lock"))) {
            n++;
        }
        Process xvfb = new ProcessBuilder("/usr/bin/Xvfb", ":" + n, "-screen", "0", "1280x1024x24", "-nolisten", "tcp")
                .redirectErrorStream(true).redirectOutput(dir.resolve("xvfb.txt").toFile()).start();
        try {
            for (int i = 0; i < 100 && !Files.exists(Paths.get("/tmp/.X11-unix/X" + n)); i++) {
                Thread.sleep(100);
            }
            Path out = dir.resolve("out.txt");
            Path results = dir.resolve("results.txt");
            ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "-Duser.home=" + dir,
                    "-Djava.util.prefs.userRoot=" + dir.resolve("prefs"), VirtualDisplay.class.getName(), tests.getName(), results.toString());
            pb.environment().put("DISPLAY", ":" + n);
            Process p = pb.redirectErrorStream(true).redirectOutput(out.toFile()).start();
            boolean ended = p.waitFor(240, TimeUnit.SECONDS);
            p.destroyForcibly();
            System.out.println(Files.exists(results) ? Files.readString(results) : "no results; the program's output:\n" + Files.readString(out));
            assertTrue(ended && p.exitValue() == 0, tests.getSimpleName() + " failed under Xvfb" + (ended ? "" : " (timed out)"));
        } finally {
            xvfb.destroy();
        }
    }

    /**
     * In the forked JVM: makes one instance of the named class, runs its @BeforeAll methods, its @Test
     * methods in @Order, then its @AfterAll methods; prints each result and exits 0 only if all passed.
     */
    public static void main(String[] args) throws Exception {
        Class<?> type = Class.forName(args[0]);
        Constructor<?> make = type.getDeclaredConstructor();
        make.setAccessible(true);
        Object tests = make.newInstance();
        List<Method> methods = new ArrayList<>(List.of(type.getDeclaredMethods()));
        methods.sort(Comparator.comparingInt(m -> m.isAnnotationPresent(Order.class) ? m.getAnnotation(Order.class).value() : 0));
        PrintStream results = new PrintStream(args[1]);
        int failed = 0;
        for (Class<? extends Annotation> kind : List.of(BeforeAll.class, Test.class, AfterAll.class)) {
            for (Method m : methods) {
                if (m.isAnnotationPresent(kind)) {
                    try {
                        m.setAccessible(true);
                        m.invoke(tests);
                        results.println("PASSED " + m.getName());
                    } catch (InvocationTargetException e) {
                        failed++;
                        results.println("FAILED " + m.getName() + ": " + e.getCause());
                        e.getCause().printStackTrace(results);
                        if (kind == BeforeAll.class) {
                            results.close();
                            Runtime.getRuntime().halt(1);
                        }
                    }
                }
            }
        }
        results.close();
        Runtime.getRuntime().halt(failed == 0 ? 0 : 1);
    }
}
