package com.milalia.eptt.desktop.app;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the desktop's job tests (DesktopJobs) in a JVM of its own on a virtual display. */
class DesktopJobsTest {
    @Test
    void desktopJobsUnderXvfb(@TempDir Path dir) throws Exception {
        VirtualDisplay.run(DesktopJobs.class, dir);
    }
}
