/*
 * Starts real TCP ports through SocketServerManager on free local ports and talks to them over
 * plain sockets. The logics are registered once on the logic proxy bean in a Spring context, and
 * they record their params and channels in shared queues, which are cleared before each test. The
 * tests check immediate and delayed replies, per-connection global params, the reply on logic
 * failure, idle closing, and the encoding done by ClientManager.send.
 */
package com.af.v4.system.common.socket;

import static org.junit.jupiter.api.Assertions.*;

import com.af.v4.system.common.core.exception.LogicException;
import com.af.v4.system.common.core.proxy.logic.StandInLogicServiceProxy;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.log.service.LogResolveService;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.channel.ChannelData;
import com.af.v4.system.common.socket.core.client.ClientManager;
import com.af.v4.system.common.socket.enums.DecodeType;
import com.af.v4.system.common.socket.enums.EncodeType;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class SocketServerManagerTest {
    /**
     * Filled by the logics on Netty threads and polled with a timeout by the tests, hence blocking
     * queues.
     */
    static final BlockingQueue<JSONObject> CALLS = new LinkedBlockingQueue<>();
    static final BlockingQueue<Channel> CHANNELS = new LinkedBlockingQueue<>();

    @BeforeAll
    static void context() {
        // SpringUtils receives this context, so that SpringUtils.getBean on the next line can
        // return the proxy.
        new AnnotationConfigApplicationContext(SpringUtils.class, LogResolveService.class, StandInLogicServiceProxy.class);
        StandInLogicServiceProxy proxy = SpringUtils.getBean(StandInLogicServiceProxy.class);
        // Replies at once on a connection's first message, later ones by delayedSend with the
        // value kept from the first.
        proxy.register("hex", params -> {
            CALLS.add(params);
            // ClientManager.getChannelData() gives the channel of the connection the logic runs
            // for; the idle test checks it in ClientManager.
            CHANNELS.add(ClientManager.getChannelData().channel());
            Object first = ClientManager.getGlobalParams("first");
            if (first == null) {
                // Global params belong to one channel, so each new connection starts with "first"
                // unset and is answered at once.
                ClientManager.setGlobalParams("first", params.get("value"));
                return params.get("value");
            }
            // Concatenates hex strings: first "4142" and value "4344" send "41424344", i.e. the
            // bytes "ABCD", after 300 ms.
            ClientManager.delayedSend(first + params.getString("value"), 300);
            // null makes TCPChannelHandler send nothing right away; only the delayed send answers.
            return null;
        });
        proxy.register("fail", params -> {
            throw new LogicException("失败", "at fail");
        });
    }

    @BeforeEach
    void clear() {
        CALLS.clear();
        CHANNELS.clear();
    }

    static Socket connect(String logicName, EncodeType encodeType, int idleTime) throws Exception {
        int port;
        // Binding port 0 lets the OS choose an unused port, which is released again so the server
        // can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SocketServerManager.start(new SocketConfigItem(port, logicName, DecodeType.HEX, encodeType, idleTime));
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
        // Reads fail after 5 seconds instead of hanging if a reply never comes.
        socket.setSoTimeout(5000);
        return socket;
    }

    static String exchange(Socket socket, String send, int replyLength) throws Exception {
        socket.getOutputStream().write(send.getBytes());
        // readNBytes blocks until exactly replyLength bytes or the end of the stream, so a reply
        // split over several packets is still compared whole.
        return new String(socket.getInputStream().readNBytes(replyLength));
    }

    @Test
    void servesPortWithLogicGlobalParamsAndDelayedSend() throws Exception {
        try (Socket socket = connect("hex", EncodeType.HEX, 0)) {
            // The port decodes HEX, so "AB" reaches the logic as "4142"; the logic returns it
            // unchanged, and the HEX encoding sends back "AB".
            assertEquals("AB", exchange(socket, "AB", 2));
            JSONObject params = CALLS.poll(5, TimeUnit.SECONDS);
            assertEquals("4142", params.get("value"));
            // The server's remote address for this connection is this socket's local address.
            assertEquals(socket.getLocalSocketAddress().toString(), params.get("address"));
            long begin = System.nanoTime();
            // The second message on the same connection takes the delayedSend path, so the reply
            // takes at least 300 ms.
            assertEquals("ABCD", exchange(socket, "CD", 4));
            assertTrue(System.nanoTime() - begin >= TimeUnit.MILLISECONDS.toNanos(300));
            // A new connection to the same port gets fresh global params, so its first message is
            // echoed again.
            Socket second = new Socket(InetAddress.getLoopbackAddress(), socket.getPort());
            second.setSoTimeout(5000);
            assertEquals("EF", exchange(second, "EF", 2));
            second.close();
        }
    }

    @Test
    void logicFailureSends500AndCloses() throws Exception {
        try (Socket socket = connect("fail", EncodeType.HEX_BASE64, 0)) {
            // The reply is the plain bytes "500" even though the port encodes HEX_BASE64, and the
            // following read returns -1 because the server closed the connection.
            assertEquals("500", exchange(socket, "x", 3));
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    void idleConnectionIsClosedAndRemoved() throws Exception {
        // idleTime 1: one second without traffic ends the connection, well within the socket's
        // 5-second read timeout.
        try (Socket socket = connect("hex", EncodeType.HEX, 1)) {
            assertEquals("AB", exchange(socket, "AB", 2));
            Channel channel = CHANNELS.poll(5, TimeUnit.SECONDS);
            // The channel is in ClientManager while the connection is open; once the client's read
            // sees the close, it is no longer there.
            assertTrue(ClientManager.isExistChannel(channel.id()));
            assertEquals(-1, socket.getInputStream().read());
            assertFalse(ClientManager.isExistChannel(channel.id()));
        }
    }

    @Test
    void sendDecodesPerEncodeType() {
        // Each pair is an encode type and a string that must come out as the bytes "AB": BASE64
        // decodes "QUI=", and HEX_BASE64 first turns "5155493d" into "QUI=" and then decodes that.
        String[][] cases = {{"STR", "AB"}, {"BASE64", "QUI="}, {"HEX_BASE64", "5155493d"}};
        for (String[] c : cases) {
            EmbeddedChannel channel = new EmbeddedChannel();
            String id = channel.id().asLongText();
            SocketConfigItem item = new SocketConfigItem(0, null, null, EncodeType.valueOf(c[0]), 0);
            ClientManager.add(id, new ChannelData(item, channel, new JSONObject()));
            // send is called with ClientManager's scoped value bound to this channel's id; its
            // write then shows up in the embedded channel's outbound queue.
            ScopedValue.where(ClientManager.getChannelScopedValue(), id).run(() -> ClientManager.send(c[1]));
            ByteBuf out = channel.readOutbound();
            assertEquals("AB", new String(ByteBufUtil.getBytes(out)), c[0]);
        }
    }
}
