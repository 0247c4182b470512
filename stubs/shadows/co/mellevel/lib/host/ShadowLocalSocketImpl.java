package co.mellevel.lib.host;

import android.net.LocalSocketAddress;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketOptions;
import java.net.SocketTimeoutException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The host's part: stands in for the native socket calls of android.net.LocalSocketImpl, which
 * Robolectric leaves out. Stream sockets in the filesystem namespace run on Java 17's Unix-domain
 * channels: bind (which, as on Android, first removes an old file at the path), listen, accept
 * with SO_TIMEOUT, streams and close. Those channels can't pass file descriptors, so none arrive
 * as ancillary data and those set for sending stay behind. A Unix socket path takes at most 106
 * bytes, and Robolectric's data dir holds the test's names: a longer path is bound at a short one
 * in the temp dir and links to it.
 */
@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    private static final int MAX_PATH = 106;
    /** Each descriptor's state lives with the impl that created it; FileDescriptor compares by identity. */
    private static final Map<FileDescriptor, ShadowLocalSocketImpl> created = Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject
    private Object realImpl;
    private ServerSocketChannel server;
    private SocketChannel channel;
    private int timeout;
    private Path shortPath;
    private volatile Selector accepting;

    @Implementation
    protected void create(int sockType) throws IOException {
        if (sockType != 2 /* LocalSocket.SOCKET_STREAM */) {
            throw new IOException("only stream sockets in this host");
        }
        FileDescriptor fd = new FileDescriptor();
        ReflectionHelpers.setField(realImpl, "fd", fd);
        ReflectionHelpers.setField(realImpl, "mFdCreatedInternally", true);
        created.put(fd, this);
    }

    @Implementation
    protected void bind(LocalSocketAddress endpoint) throws IOException {
        if (endpoint.getNamespace() != LocalSocketAddress.Namespace.FILESYSTEM) {
            throw new IOException("only filesystem sockets in this host");
        }
        ShadowLocalSocketImpl socket = state();
        Path path = Paths.get(endpoint.getName());
        Files.deleteIfExists(path);
        Path bound = path;
        if (path.toString().getBytes().length > MAX_PATH) {
            socket.shortPath = Files.createTempDirectory("sock");
            bound = socket.shortPath.resolve("s");
        }
        socket.server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        socket.server.bind(UnixDomainSocketAddress.of(bound));
        if (bound != path) {
            Files.createSymbolicLink(path, bound);
        }
    }

    @Implementation
    protected void listen(int backlog) throws IOException {
        if (state().server == null) {
            throw new IOException("socket not bound");
        }
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object s) throws IOException {
        ShadowLocalSocketImpl socket = state();
        ServerSocketChannel server = socket.server;
        SocketChannel accepted;
        try (Selector selector = Selector.open()) {
            socket.accepting = selector;
            server.configureBlocking(false);
            server.register(selector, SelectionKey.OP_ACCEPT);
            int ready = selector.select(socket.timeout);
            if (!server.isOpen()) {
                throw new SocketException("Socket closed");
            }
            if (ready == 0 || (accepted = server.accept()) == null) {
                throw new SocketTimeoutException("accept timed out");
            }
        } finally {
            socket.accepting = null;
        }
        accepted.configureBlocking(true);
        FileDescriptor fd = new FileDescriptor();
        ReflectionHelpers.setField(s, "fd", fd);
        ReflectionHelpers.setField(s, "mFdCreatedInternally", true);
        ShadowLocalSocketImpl other = Shadow.extract(s);
        other.channel = accepted;
        created.put(fd, other);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        SocketChannel channel = connected();
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        SocketChannel channel = connected();
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
        };
    }

    @Implementation
    protected void setOption(int optID, Object value) throws IOException {
        if (optID == SocketOptions.SO_TIMEOUT) {
            state().timeout = (Integer) value;
        }
    }

    @Implementation
    protected void close() throws IOException {
        FileDescriptor fd = ReflectionHelpers.getField(realImpl, "fd");
        ReflectionHelpers.setField(realImpl, "fd", null);
        // As on Android, only the impl that created the descriptor closes it.
        if (fd == null || created.get(fd) != this) {
            return;
        }
        created.remove(fd);
        if (channel != null) {
            channel.close();
        }
        if (server != null) {
            server.close();
            // As on Android, a close ends an accept that waits on the socket.
            Selector selector = accepting;
            if (selector != null) {
                selector.wakeup();
            }
        }
        if (shortPath != null) {
            Files.deleteIfExists(shortPath.resolve("s"));
            Files.deleteIfExists(shortPath);
        }
    }

    private ShadowLocalSocketImpl state() throws IOException {
        FileDescriptor fd = ReflectionHelpers.getField(realImpl, "fd");
        ShadowLocalSocketImpl socket = fd == null ? null : created.get(fd);
        if (socket == null) {
            throw new IOException("socket not created");
        }
        return socket;
    }

    private SocketChannel connected() throws IOException {
        SocketChannel channel = state().channel;
        if (channel == null) {
            throw new IOException("socket not connected");
        }
        return channel;
    }
}
