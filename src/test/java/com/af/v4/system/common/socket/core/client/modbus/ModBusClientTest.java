/*
 * Runs ModBusClient against a j2mod Modbus TCP slave, and against a bare ServerSocket acting as
 * the device, with one logic, "modbus", that queues every params object it receives. The tests
 * check the values decoded per decode type, that malformed reply frames are dropped while a
 * following good frame still arrives, that a refused connection throws, and that a channel closed
 * by the device leaves ClientManager.
 */
package com.af.v4.system.common.socket.core.client.modbus;

import static org.junit.jupiter.api.Assertions.*;

import com.af.v4.system.common.core.proxy.logic.StandInLogicServiceProxy;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.log.service.LogResolveService;
import com.af.v4.system.common.socket.config.ClientEvent;
import com.af.v4.system.common.socket.config.SocketClientConfigItem;
import com.af.v4.system.common.socket.core.client.ClientManager;
import com.af.v4.system.common.socket.enums.DecodeType;
import com.af.v4.system.common.socket.enums.EncodeType;
import com.af.v4.system.common.socket.enums.SocketType;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import io.netty.channel.Channel;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class ModBusClientTest {
    static final BlockingQueue<JSONObject> CALLS = new LinkedBlockingQueue<>();

    @BeforeAll
    static void context() {
        new AnnotationConfigApplicationContext(SpringUtils.class, LogResolveService.class, StandInLogicServiceProxy.class);
        // Each decoded reply reaches this logic with its event under "event" and its value under
        // the event's alias.
        SpringUtils.getBean(StandInLogicServiceProxy.class).register("modbus", params -> CALLS.add(params));
    }

    static SocketClientConfigItem item(int port, ClientEvent... events) {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        // Connect timeout of 5 seconds; the events are sent in list order.
        return new SocketClientConfigItem("device", SocketType.MODBUS_TCP, host, port, 5, EncodeType.HEX, List.of(events));
    }

    static ClientEvent event(String alias, DecodeType decodeType, int address, int quantity) {
        // Unit 1 and function code 3, matching the process image the first test adds for unit 1.
        return new ClientEvent(alias, "modbus", decodeType, 1, 3, address, quantity);
    }

    static int freePort() throws Exception {
        // The OS chooses the port, which is then freed, either for the slave to bind or to stay
        // closed so a connect is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }

    @Test
    void readsDeviceRegistersIntoLogics() throws Exception {
        // 12.5f is 0x41480000; 1000 follows in registers 2-3.
        SimpleProcessImage image = new SimpleProcessImage();
        // Registers 0-1 hold 0x4148 and 0, the big-endian bytes 41 48 00 00 of 12.5f; registers
        // 2-3 hold 00 00 03 E8, which is 1000.
        for (int value : new int[]{0x4148, 0, 0, 1000}) {
            image.addRegister(new SimpleRegister(value));
        }
        int port = freePort();
        ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 2, false);
        slave.addProcessImage(1, image);
        slave.open();
        ModBusClient client = new ModBusClient();
        try {
            // connect alone leads to the three requests being sent, as the three logic calls show.
            client.connect(item(port, event("f", DecodeType.FLOAT, 0, 2),
                    event("i", DecodeType.BYTE_TO_SCALED_INT, 2, 2), event("raw", DecodeType.STR, 0, 1)));
            Map<String, Object> values = new HashMap<>();
            // Replies may arrive in any order, so the values are collected by alias rather than by
            // position.
            for (int i = 0; i < 3; i++) {
                JSONObject params = CALLS.poll(5, TimeUnit.SECONDS);
                String alias = ((ClientEvent) params.get("event")).getAlias();
                values.put(alias, params.get(alias));
            }
            // raw reads register 0 alone, i.e. the bytes 0x41 and 0x48, and STR decoding turns
            // them into "[65, 72]".
            assertEquals(Map.of("f", "12.5", "i", "1000", "raw", "[65, 72]"), values);
        } finally {
            client.destroy();
            ModbusSlaveFactory.close(slave);
        }
    }

    @Test
    void dropsShortAndMismatchedFrames() throws Exception {
        ModBusClient client = new ModBusClient();
        // Backlog 1 on loopback: the single accepted connection acts as the device.
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            client.connect(item(device.getLocalPort(), event("raw", DecodeType.STR, 0, 1)));
            try (Socket socket = device.accept()) {
                // The 12-byte request; its first two bytes are the transaction id, which every
                // reply echoes so that each one maps to the raw event.
                byte[] request = socket.getInputStream().readNBytes(12);
                byte t0 = request[0], t1 = request[1];
                // All three frames go in one write; their length fields at offset 4 (1, 5 and 5)
                // cut them into frames of 7, 11 and 11 bytes.
                socket.getOutputStream().write(new byte[]{
                        t0, t1, 0, 0, 0, 1, 1,
                        t0, t1, 0, 0, 0, 5, 1, 3, 3, 65, 72,
                        t0, t1, 0, 0, 0, 5, 1, 3, 2, 65, 72});
                // Only the last frame, after the one of 7 bytes and the one whose byte count says 3,
                // reaches the logic.
                assertEquals("[65, 72]", CALLS.poll(5, TimeUnit.SECONDS).get("raw"));
                // The two malformed frames produced no call, and the good frame produced exactly
                // one.
                assertTrue(CALLS.isEmpty());
            }
        } finally {
            client.destroy();
        }
    }

    @Test
    void connectFailureThrowsAndClosedChannelIsRemoved() throws Exception {
        ModBusClient refused = new ModBusClient();
        // freePort's socket is already closed, so nothing listens on that port and connect throws.
        RuntimeException e = assertThrows(RuntimeException.class, () -> refused.connect(item(freePort())));
        assertEquals("服务端连接失败", e.getMessage());
        // destroy still releases the client's event loop group after a failed connect.
        refused.destroy();
        ModBusClient client = new ModBusClient();
        try (ServerSocket device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // No events are given, so no request is written.
            client.connect(item(device.getLocalPort()));
            // channel is package-private and readable here because the test shares ModBusClient's
            // package.
            Channel channel = client.channel;
            assertTrue(ClientManager.isExistChannel(channel.id()));
            // Closing the accepted socket ends the connection from the device side.
            device.accept().close();
            // Waits up to 50 × 100 ms = 5 s, because the removal happens on a Netty thread.
            for (int i = 0; i < 50 && ClientManager.isExistChannel(channel.id()); i++) {
                Thread.sleep(100);
            }
            assertFalse(ClientManager.isExistChannel(channel.id()));
        } finally {
            client.destroy();
        }
    }
}
