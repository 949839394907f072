/*
 * Runs a Windows named-pipe server that serves clients one at a time. Each client sends one
 * length-prefixed UTF-8 request, which is passed to the MessageHandler; the server writes back a
 * reply in the same framing. start creates the pipe and then blocks the calling thread in a loop:
 * connect, handle, flush, disconnect. stop clears the flag that ends this loop. If the handler
 * fails, the client gets a JSON object with success false and the exception message.
 */
package uz.yt.browser.eimzo.namedpipe.common;

import com.google.gson.JsonPrimitive;
import com.sun.jna.Function;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NPServer {

    private static final Logger LOG = Logger.getLogger(NPServer.class.getName());

    private final MessageHandler messageHandler;
    private final String pipeName;
    private final Kernel32 k32;
    /**
     * A single pipe instance is created by start and reused for every client, so clients are
     * served one after another.
     */
    private WinNT.HANDLE pipeHandle;
    /**
     * Checked only after each client is disconnected.
     */
    private boolean running = false;

    public NPServer(MessageHandler messageHandler, String pipeName) {
        this.messageHandler = messageHandler;
        this.pipeName = pipeName;
        if (Platform.isWindows()) {
            this.k32 = Kernel32.INSTANCE;
        } else {
            // Elsewhere a stand-in "kernel32" library, called with the C convention, serves the pipe.
            Map<String, Object> options = new HashMap<String, Object>(W32APIOptions.DEFAULT_OPTIONS);
            options.put(Library.OPTION_CALLING_CONVENTION, Function.C_CONVENTION);
            this.k32 = Native.load("kernel32", Kernel32.class, options);
        }
    }

    public void start() {
        // Pipe mode 0 means byte-type, byte-read, blocking. Byte mode keeps no message boundaries,
        // which is why requests carry a length prefix. Both buffers are 1024 bytes, and the
        // timeout and security use defaults.
        pipeHandle = k32.CreateNamedPipe(
                "\\\\.\\pipe\\" + pipeName,
                WinBase.PIPE_ACCESS_DUPLEX,
                0,
                WinBase.PIPE_UNLIMITED_INSTANCES,
                1024,
                1024,
                0,
                null
        );

        if (pipeHandle == WinBase.INVALID_HANDLE_VALUE) {
            int lastError = k32.GetLastError();
            throw new RuntimeException("CreateNamedPipe failed: " + lastError);
        }

        running = true;
        while (running) {
            // ConnectNamedPipe returns false with ERROR_PIPE_CONNECTED when a client connected
            // before the call. That case still counts as a live connection.
            boolean success = k32.ConnectNamedPipe(pipeHandle, null) || k32.GetLastError() == WinError.ERROR_PIPE_CONNECTED;
            if (success) {
                handle();
            }
            // Flushing first lets the client read the reply, because DisconnectNamedPipe discards
            // unread data. This also runs when the connect failed.
            k32.FlushFileBuffers(pipeHandle);
            k32.DisconnectNamedPipe(pipeHandle);
        }
    }

    private void handle() {
        IntByReference dwRead = new IntByReference();
        IntByReference dwWritten = new IntByReference();

        // Messages are framed by a 4-byte big-endian length prefix
        byte[] sz = new byte[4];
        boolean success = k32.ReadFile(pipeHandle, sz, sz.length, dwRead, null);

        if (!success || dwRead.getValue() == 0) {
            int lastError = k32.GetLastError();
            if (lastError == WinError.ERROR_BROKEN_PIPE) {
                LOG.log(Level.WARNING, "Client disconnected: {0}", lastError);
            } else {
                // An error code of 0 means nothing was recorded, so nothing is logged.
                if (lastError != 0) {
                    LOG.log(Level.WARNING, "ReadFile failed: {0}", lastError);
                }
            }
            return;
        }

        ByteBuffer wrapper = ByteBuffer.wrap(sz);
        // ByteBuffer reads big-endian by default, so bytes 00 00 01 2C give 300.
        int size = wrapper.getInt();
        // A zero length ends the exchange with no reply and no log entry; only a negative length
        // is logged.
        if (size <= 0) {
            if (size < 0) {
                LOG.log(Level.WARNING, "Invalid message size: {0}", size);
            }
            return;
        }

        // The message body is collected as it arrives, so memory grows only with data actually received
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // For size 300, one 300-byte read suffices. For size 5000, the buffer is 1024 bytes, and
        // after four full reads the last read asks for 904.
        byte[] buf = new byte[Math.min(size, 1024)];
        while (received.size() < size) {
            int toRead = Math.min(buf.length, size - received.size());
            success = k32.ReadFile(pipeHandle, buf, toRead, dwRead, null);
            if (!success || dwRead.getValue() == 0) {
                int lastError = k32.GetLastError();
                if (lastError == WinError.ERROR_BROKEN_PIPE) {
                    LOG.log(Level.WARNING, "Client disconnected: {0}", lastError);
                } else {
                    if (lastError != 0) {
                        LOG.log(Level.WARNING, "ReadFile failed: {0}", lastError);
                    }
                }
                return;
            }
            // Only the bytes actually read are appended, so short reads simply loop again.
            received.write(buf, 0, dwRead.getValue());
        }

        // Decoding waits until every byte has arrived, so multibyte characters split across reads
        // decode correctly.
        String message = new String(received.toByteArray(), StandardCharsets.UTF_8);
        byte[] resp;

        // Catching Throwable also covers a null reply, which fails in getBytes.
        try {
            String response = messageHandler.handle(message);
            resp = response.getBytes("UTF-8");
        } catch (Throwable ex) {
            LOG.log(Level.SEVERE, null, ex);
            // JsonPrimitive escapes the text as a JSON string. A null message becomes the text
            // null through String.valueOf.
            resp = ("{\"success\": false, \"reason\":" + new JsonPrimitive(String.valueOf(ex.getMessage())) + "}").getBytes(StandardCharsets.UTF_8);
        }

        wrapper = ByteBuffer.allocate(4 + resp.length);
        wrapper.putInt(resp.length);
        wrapper.put(resp);

        buf = wrapper.array();

        success = k32.WriteFile(pipeHandle, buf, buf.length, dwWritten, null);
        // A short or failed write is only logged and is not retried.
        if (!success || buf.length != dwWritten.getValue()) {
            int lastError = k32.GetLastError();
            if (lastError != 0) {
                LOG.log(Level.WARNING, "WriteFile failed: {0}", lastError);
            }
        }
    }

    /**
     * start returns only after the current connection is disconnected. A thread blocked in
     * ConnectNamedPipe keeps waiting for one more client.
     */
    public void stop() {
        this.running = false;
    }
}
