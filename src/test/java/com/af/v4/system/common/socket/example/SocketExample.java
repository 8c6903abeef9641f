/*
 * Runs the library by hand. It builds a Spring context with the logic proxy and registers an echo
 * logic for a TCP port and a print logic for Modbus reads. It then starts a j2mod slave on
 * loopback holding four registers, the server port, and a ModBusClient that reads three values
 * from the slave. main returns once everything has started, and Netty's event loop threads, which
 * are not daemon threads, keep the process running.
 */
package com.af.v4.system.common.socket.example;

import com.af.v4.system.common.core.proxy.logic.StandInLogicServiceProxy;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.log.service.LogResolveService;
import com.af.v4.system.common.socket.SocketServerManager;
import com.af.v4.system.common.socket.config.ClientEvent;
import com.af.v4.system.common.socket.config.SocketClientConfigItem;
import com.af.v4.system.common.socket.config.SocketConfigItem;
import com.af.v4.system.common.socket.core.client.ClientManager;
import com.af.v4.system.common.socket.core.client.modbus.ModBusClient;
import com.af.v4.system.common.socket.enums.DecodeType;
import com.af.v4.system.common.socket.enums.EncodeType;
import com.af.v4.system.common.socket.enums.SocketType;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;

import java.net.InetAddress;
import java.util.List;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Does the host application's part: a Spring context, two logics, a j2mod slave as the device,
 * an echo TCP port and a ModBusClient reading the device. Args: port, device port.
 */
public class SocketExample {

    public static void main(String[] args) throws Exception {
        // The defaults apply when an argument is missing; a non-numeric argument throws
        // NumberFormatException.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        int devicePort = args.length > 1 ? Integer.parseInt(args[1]) : 5020;
        // The context is built only for its side effect: SpringUtils keeps it, so getBean on the
        // next line works.
        new AnnotationConfigApplicationContext(SpringUtils.class, LogResolveService.class, StandInLogicServiceProxy.class);
        StandInLogicServiceProxy proxy = SpringUtils.getBean(StandInLogicServiceProxy.class);
        // 每个连接单独计数
        proxy.register("echo", params -> {
            Object count = ClientManager.getGlobalParams("count");
            // The count lives in the connection's global params: messages "a" and then "b" on one
            // connection are answered "1:a" and "2:b", and a new connection starts again at 1.
            int next = count == null ? 1 : (Integer) count + 1;
            ClientManager.setGlobalParams("count", next);
            return next + ":" + params.getString("value");
        });
        proxy.register("print", params -> {
            // Prints e.g. "Modbus float = 12.5" for the FLOAT event.
            String alias = ((ClientEvent) params.get("event")).getAlias();
            System.out.println("Modbus " + alias + " = " + params.get(alias));
            return null;
        });

        // 设备：寄存器 0-1 为 float 12.5，2-3 为 int 1000
        SimpleProcessImage image = new SimpleProcessImage();
        for (int value : new int[]{0x4148, 0, 0, 1000}) {
            image.addRegister(new SimpleRegister(value));
        }
        // The slave serves unit 1, which matches the unit id of every event below.
        ModbusSlave slave = ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), devicePort, 5, false);
        slave.addProcessImage(1, image);
        slave.open();

        // STR in both directions and idle time 0: each text is echoed with its count, and
        // connections are never closed for idleness.
        SocketServerManager.start(new SocketConfigItem(port, "echo", DecodeType.STR, EncodeType.STR, 0));
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        // The three events read registers 0-1 as a float, registers 2-3 as an int, and register 0
        // alone as raw bytes; the client test shows connect sending each of them once.
        new ModBusClient().connect(new SocketClientConfigItem("device", SocketType.MODBUS_TCP, host, devicePort, 5,
                EncodeType.HEX, List.of(new ClientEvent("float", "print", DecodeType.FLOAT, 1, 3, 0, 2),
                new ClientEvent("int", "print", DecodeType.BYTE_TO_SCALED_INT, 1, 3, 2, 2),
                new ClientEvent("raw", "print", DecodeType.STR, 1, 3, 0, 1))));
        System.out.println("TCP 端口 " + port + " 已启动，Ctrl+C 退出");
    }
}
