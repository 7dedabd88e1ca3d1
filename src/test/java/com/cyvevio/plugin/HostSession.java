package com.cyvevio.plugin;

import consolehost.ConsoleHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The plug-in started by the console host in a folder of its own, as a user starts it. */
final class HostSession {
    private final Path dir;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private ConsoleHost host;

    /** config: the text of config.yml, put in the data folder before the start, or null. */
    HostSession(Path dir, String config) throws Exception {
        this.dir = dir;
        if (config != null) {
            Files.createDirectories(file(""));
            Files.writeString(file("config.yml"), config);
        }
        start();
    }

    /** Starts the host (again); the next run() returns what the start printed. */
    void start() throws Exception {
        host = new ConsoleHost(dir.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /** Types the lines at the console and returns what was printed since the last call. */
    String run(String... lines) {
        for (String line : lines) {
            host.handle(line);
        }
        String text = output.toString(StandardCharsets.UTF_8);
        output.reset();
        return text;
    }

    Path file(String name) {
        return dir.resolve("plugins/CyveVio").resolve(name);
    }

    /** The file's text once it holds expected, waiting up to five seconds for an asynchronous save. */
    String read(String name, String expected) throws Exception {
        String text = "";
        for (int i = 0; i < 100 && !text.contains(expected); i++) {
            Thread.sleep(i == 0 ? 0 : 50);
            text = Files.exists(file(name)) ? Files.readString(file(name)) : "";
        }
        return text;
    }
}
