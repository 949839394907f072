/*
 * Tests a length-prefixed request and reply server over a Unix domain socket. One server, whose
 * handler echoes each message and throws on "boom", is started once on a daemon thread, and every
 * test talks to it through call. call writes a 4-byte big-endian length and the body, closes its
 * output side, and reads a length-prefixed UTF-8 reply, or gives null when the server closes
 * without one. After an empty or cut-short message, a test sends a normal one to check that the
 * same server still answers the next client.
 */
package uz.yt.browser.eimzo.namedpipe.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class NPServerTest {

    /**
     * The process id in the name keeps test runs that overlap from sharing one socket path.
     */
    private static final String PIPE = "npserver-test-" + ProcessHandle.current().pid();

    @BeforeClass
    public static void startServer() throws Exception {
        final NPServer server = new NPServer(new MessageHandler() {
            @Override
            public String handle(String message) {
                if (message.equals("boom")) {
                    throw new IllegalArgumentException("bad request");
                }
                return "echo:" + message;
            }
        }, PIPE);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                server.start();
            }
        });
        // server.start blocks, so it runs on its own thread, and as a daemon that thread doesn't
        // keep the JVM alive once the tests end.
        thread.setDaemon(true);
        thread.start();
    }

    /** Sends the length, then the body, and reads the framed reply; null when none comes. */
    public static String call(String pipe, int length, byte[] body) throws Exception {
        SocketChannel channel = null;
        // The server starts on another thread and may not be listening yet, so connecting is tried
        // up to 101 times, 100 ms apart (about 10 s), before the last IOException is thrown.
        for (int tries = 0; channel == null; tries++) {
            try {
                channel = SocketChannel.open(UnixDomainSocketAddress.of("/tmp/" + pipe));
            } catch (IOException ex) {
                if (tries == 100) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
        try (DataInputStream in = new DataInputStream(Channels.newInputStream(channel))) {
            // The announced length is written as given rather than taken from body.length, so a
            // test can announce 100 bytes and send 8; flip readies the buffer for writing.
            channel.write(ByteBuffer.allocate(4 + body.length).putInt(length).put(body).flip());
            // Ending the output stream lets the server see end-of-stream when it waits for more
            // bytes than were sent.
            channel.shutdownOutput();
            byte[] reply = new byte[in.readInt()];
            in.readFully(reply);
            return new String(reply, StandardCharsets.UTF_8);
        } catch (EOFException ex) {
            return null;
        }
    }

    public static String call(String pipe, String message) throws Exception {
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        return call(pipe, body.length, body);
    }

    @Test
    public void bodyOverManyReadsArrivesWholeAndIsAnswered() throws Exception {
        // The whole 5000-byte body must come back, so a reader that stops after one partial read
        // fails here.
        String message = "x".repeat(5000);
        assertEquals("echo:" + message, call(PIPE, message));
    }

    @Test
    public void nonAsciiRequestArrivesIntactWhateverTheDefaultCharset() throws Exception {
        // The 7 Cyrillic letters take 14 bytes in UTF-8, so this passes only if the length counts
        // bytes and both sides decode UTF-8.
        assertEquals("echo:Функция", call(PIPE, "Функция"));
    }

    @Test
    public void emptyMessageGetsNoReplyAndTheNextClientIsServed() throws Exception {
        assertNull(call(PIPE, 0, new byte[0]));
        assertEquals("echo:next", call(PIPE, "next"));
    }

    @Test
    public void clientLeavingMidMessageIsLeftAndTheNextClientIsServed() throws Exception {
        // "{\"name\":" is 8 bytes against the 100 announced, so the server must give up on this
        // client.
        assertNull(call(PIPE, 100, "{\"name\":".getBytes(StandardCharsets.UTF_8)));
        assertEquals("echo:next", call(PIPE, "next"));
    }

    @Test
    public void throwingHandlerGivesTheFailureReply() throws Exception {
        // Compared as exact text, so the spacing of the failure reply matters as well as the
        // handler's message in "reason".
        assertEquals("{\"success\": false, \"reason\":\"bad request\"}", call(PIPE, "boom"));
    }
}
