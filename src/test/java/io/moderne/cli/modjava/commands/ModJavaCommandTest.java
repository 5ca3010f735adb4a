/*
 * Checks two command-level behaviors. First, help lists every subcommand. Second, a failure that
 * has no message reaches the progress-bar port as a fixed "failure" text followed by the cause's
 * stack trace.
 */
package io.moderne.cli.modjava.commands;

import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.io.StringWriter;

import org.dorlerio.polyglot.ProgressBar;
import org.junit.jupiter.api.Test;

import picocli.CommandLine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ModJavaCommandTest {
    @Test
    void helpListsTheCommands() {
        StringWriter out = new StringWriter();
        int exitCode = new CommandLine(new ModJava()).setOut(new PrintWriter(out)).execute("help");
        assertEquals(0, exitCode);
        for (String command : new String[]{"afterburner", "build", "build-bazel", "install-recipes", "moderne-sync", "run",
                "csv-to-excel", "append-build-log-manifest", "append-run-log-manifest", "generate-devcenter"}) {
            // A name must be followed by a newline or a space, so "build" does not pass just
            // because "build-bazel" is present.
            assertTrue(out.toString().contains("  " + command + "\n") || out.toString().contains("  " + command + " "), command);
        }
    }

    @Test
    void failureWithoutMessageGetsFixedText() throws Exception {
        // An anonymous subclass whose doRun throws an exception without a message, which is the
        // case that gets the fixed text.
        ModJavaCommand command = new ModJavaCommand() {
            @Override
            public void doRun(ProgressBar progressBar) {
                throw new IllegalStateException();
            }
        };
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // A 5 s timeout makes the test fail instead of hanging if no datagram arrives.
            socket.setSoTimeout(5000);
            command.progressBarPort = socket.getLocalPort();
            // run executes on this thread, so the failure datagram is already waiting in the
            // socket's buffer before receive is called.
            command.run();
            DatagramPacket packet = new DatagramPacket(new byte[65_536], 65_536);
            socket.receive(packet);
            String message = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            assertTrue(message.startsWith("failure Exception thrown from remote process"), message);
            assertTrue(message.contains("Caused by: java.lang.IllegalStateException"), message);
        }
    }
}
