package haus.nightmare.j3270;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starting the program: {@code --debug} and a {@code -c} file that cannot be read (own process). */
class J3270AppStartTest {

    @Test
    void debugWritesTheLogAndAnUnreadableConfigEndsTheStart(@TempDir Path dir) throws Exception {
        // A directory stands for a file that cannot be read (the build may run as root, who reads
        // any file whatever its mode).
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.awt.headless=true", "-Duser.home=" + dir, "-Djava.util.prefs.userRoot=" + dir,
                "-cp", System.getProperty("java.class.path"), J3270App.class.getName(),
                "--debug", "-c", dir.toString())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot stall on a full pipe.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A config file that cannot be read ends the start with exit status 1.
        assertEquals(1, p.waitFor(), out);
        assertTrue(out.contains("Failed to load config file: " + dir), out);
        String log = Files.readString(dir.resolve("j3270.log"));
        assertTrue(log.contains("Logging protocol trace to j3270.log"), log);
    }
}
