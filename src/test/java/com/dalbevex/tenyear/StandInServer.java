/*
 * Launches a Python server script as a child process once per JVM and publishes its address in the
 * tenyear.server system property, which the app reads to find its server. The first start caches
 * the URL; later calls only set the property again and return it.
 */
package com.dalbevex.tenyear;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Starts stubs/server/server.py once per test JVM on a free loopback port and points the app's one
 * server setting (system property tenyear.server) at it. Accounts given here exist from the start.
 */
public final class StandInServer {
    private static String url;

    private StandInServer() {
    }

    public static synchronized String start() {
        if (url != null) {
            System.setProperty("tenyear.server", url);
            return url;
        }
        try {
            // Port 0 lets the script take any free port; each --user gives an account that exists
            // from the start.
            ProcessBuilder pb = new ProcessBuilder("python3", new File("stubs/server/server.py").getAbsolutePath(),
                    "--port", "0", "--user", "user@mail.example:secret1", "--user", "other@mail.example:secret2");
            pb.redirectError(ProcessBuilder.Redirect.INHERIT);
            Process process = pb.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            // The script's first output line must be LISTENING followed by the port; no line, as
            // when the script dies, ends start with an exception.
            String line = reader.readLine();
            if (line == null || !line.startsWith("LISTENING ")) {
                throw new IllegalStateException("stand-in server did not start: " + line);
            }
            // The child process is ended when the JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            url = "http://127.0.0.1:" + line.substring("LISTENING ".length()).trim();
            System.setProperty("tenyear.server", url);
            return url;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
