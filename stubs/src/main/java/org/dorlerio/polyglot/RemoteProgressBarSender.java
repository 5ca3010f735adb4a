/*
 * Stand-in for the outside org.dorlerio parsing and recipe framework, which cannot be had here:
 * a small working replacement holding only the members that mod-java calls.
 */
package org.dorlerio.polyglot;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Sends each progress bar call as one UTF-8 datagram of plain text to the loopback address on the
 * given port, where the process that started this one shows it. Nothing listening is no error.
 */
public class RemoteProgressBarSender implements ProgressBar, AutoCloseable {
    private static final int MAX_DATAGRAM = 65_000;

    private final DatagramSocket socket;
    private final int port;

    public RemoteProgressBarSender(int port) {
        this.port = port;
        try {
            this.socket = new DatagramSocket();
        } catch (SocketException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void setMax(int max) {
        send("max " + max);
    }

    @Override
    public void step() {
        send("step");
    }

    @Override
    public void setExtraMessage(String extraMessage) {
        send("message " + extraMessage);
    }

    @Override
    public void intermediateResult(String message) {
        send("result " + message);
    }

    /**
     * Sends the failure's message, its fix suggestions and its stack trace.
     */
    public void throwRemote(RemoteException e) {
        StringBuilder text = new StringBuilder(e.isPartialSuccess() ? "partial failure " : "failure ")
                .append(e.getMessage()).append('\n');
        for (String fixSuggestion : e.getFixSuggestions()) {
            text.append("fix: ").append(fixSuggestion).append('\n');
        }
        StringWriter stackTrace = new StringWriter();
        e.printStackTrace(new PrintWriter(stackTrace));
        send(text.append(stackTrace).toString());
    }

    /**
     * Each datagram ends in a newline, so that a plain UDP listener shows one call a line.
     */
    private void send(String message) {
        byte[] bytes = (message.endsWith("\n") ? message : message + "\n").getBytes(StandardCharsets.UTF_8);
        // one datagram holds at most 64 KiB, so a very long stack trace is cut
        if (bytes.length > MAX_DATAGRAM) {
            bytes = Arrays.copyOf(bytes, MAX_DATAGRAM);
        }
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getLoopbackAddress(), port));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
