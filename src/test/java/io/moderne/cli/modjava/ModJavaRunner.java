/*
 * Runs the picocli command tree the way the command-line entry point would, adding a progress-bar
 * port and a log path to the caller's arguments. The port belongs to a loopback UDP socket, and a
 * background thread turns each datagram it receives into a trimmed UTF-8 string. The main thread
 * and the receiver share two things: the message list and a one-element finished flag, and each is
 * locked on itself. The receiver stops only when a receive times out after the flag is set. The
 * caller therefore gets every message sent before the socket went quiet, together with the exit
 * code.
 */
package io.moderne.cli.modjava;

import io.moderne.cli.modjava.commands.ModJava;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import picocli.CommandLine;

/**
 * Runs mod-java as its main method does, with a progress bar port and a log, and collects what its
 * progress bar sends.
 */
public final class ModJavaRunner {
    private ModJavaRunner() {
    }

    /**
     * Holds the exit code and the messages in the order they arrived; all() joins them with
     * newlines for substring checks and assertion failure text.
     */
    public record Outcome(int exitCode, List<String> messages) {
        public String all() {
            return String.join("\n", messages);
        }
    }

    public static Outcome run(Path log, String... args) throws Exception {
        // Set before the CommandLine is built and never cleared, so it stays in force for every
        // later command in the same JVM.
        System.setProperty("picocli.disable.closures", "true");
        // Port 0 lets the system pick a free port; the try block closes the socket only after the
        // receiver has been joined.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // 4 << 20 asks for a 4 MiB kernel buffer so that datagrams sent in quick bursts can
            // queue while the receiver copies earlier ones.
            socket.setReceiveBufferSize(4 << 20);
            List<String> messages = new ArrayList<>();
            // An array rather than a local boolean so the lambda can read a value the main thread
            // changes later.
            boolean[] finished = {false};
            Thread receiver = new Thread(() -> {
                // 65,536 bytes holds any UDP payload, and the buffer can be reused because each
                // packet is copied into a String before the next receive.
                byte[] buffer = new byte[65_536];
                try {
                    // The 300 ms timeout is the only point where the loop looks at the flag, so
                    // the thread ends within one quiet interval after the command returns.
                    socket.setSoTimeout(300);
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        try {
                            socket.receive(packet);
                        } catch (SocketTimeoutException quiet) {
                            // The flag is checked only on a timeout, so datagrams already queued
                            // are drained before the thread exits.
                            synchronized (finished) {
                                if (finished[0]) {
                                    return;
                                }
                            }
                            continue;
                        }
                        synchronized (messages) {
                            // stripTrailing drops trailing whitespace such as a newline, so tests
                            // can compare against bare texts like "step".
                            messages.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).stripTrailing());
                        }
                    }
                } catch (Exception e) {
                    // Wrapped because the Runnable lambda cannot throw checked exceptions such as
                    // the IOException from receive.
                    throw new IllegalStateException(e);
                }
            });
            receiver.start();
            // The port and log options come after the caller's arguments, so callers pass only the
            // subcommand, its positionals and any other options.
            int exitCode = new CommandLine(new ModJava()).execute(Stream.concat(Stream.of(args),
                    Stream.of("--progress-bar-port", String.valueOf(socket.getLocalPort()), "--log", log.toString())).toArray(String[]::new));
            synchronized (finished) {
                finished[0] = true;
            }
            // After join, no other thread touches the list, so it can be returned without copying.
            receiver.join();
            return new Outcome(exitCode, messages);
        }
    }
}
