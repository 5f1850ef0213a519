package com.talrevex.starwave_meta.common.monitor.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import app.core.AppContext;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Packets saved through PacketRecorder into the Room database, read back with the monitor's query. */
@Config(application = Application.class)
@RunWith(RobolectricTestRunner.class)
public class PacketRecorderTest {

    private static PacketInfo at(PacketInfo packet, Long time) {
        packet.date = time == null ? null : new Date(time);
        return packet;
    }

    @Test
    public void savedPacketsComeBackNewestFirstWithWhatEachKindKeeps() {
        AppContext.init(RuntimeEnvironment.getApplication());
        Request post = new Request.Builder().url("http://127.0.0.1:18080/owl2-api/auth")
                .post(RequestBody.create(null, "appId=a&appSecret=b")).build();
        Response answer = new Response.Builder().request(post).protocol(Protocol.HTTP_1_1).code(200).message("OK").build();
        Request socket = new Request.Builder().url("ws://127.0.0.1:18081/websocket").build();
        String send = "SEND\ndestination:/app/chat/match\n\n[\"2330\"]";

        PacketRecorder.savePacket(at(new PacketInfo(post), 1_000L));
        PacketRecorder.savePacket(at(new PacketInfo(answer), 2_000L));
        PacketRecorder.savePacket(at(new PacketInfo(socket, send, false), 3_000L));
        PacketRecorder.savePacket(at(new PacketInfo(socket, true), 4_000L));
        PacketRecorder.savePacket(at(new PacketInfo(socket, "CONNECTED\nversion:1.2\n\n", true), null));

        // (the app's own packets, if any, carry today's date)
        List<PacketInfo> stored = AppContext.packetDatabase.packetDao().getAllPackets()
                .map(list -> list.stream().filter(p -> p.date == null || p.date.getTime() <= 4_000L).collect(Collectors.toList()))
                .filter(list -> list.size() == 5).timeout(10, TimeUnit.SECONDS).blockingFirst();

        // newest first; a packet without a date comes last
        PacketInfo heartbeat = stored.get(0), stomp = stored.get(1), response = stored.get(2), request = stored.get(3), undated = stored.get(4);
        assertEquals(4_000L, heartbeat.date.getTime());
        assertEquals(1_000L, request.date.getTime());
        assertNull(undated.date);
        assertEquals(5, stored.stream().mapToInt(p -> p.id).distinct().filter(id -> id != 0).count());

        assertFalse(request.receive);
        assertEquals("http", request.protocol);
        assertEquals("http://127.0.0.1:18080/owl2-api/auth", request.url);
        assertEquals("[ POST] http://127.0.0.1:18080/owl2-api/auth", request.title);
        assertEquals(post.toString(), request.packet);

        assertTrue(response.receive);
        assertEquals("200 - http://127.0.0.1:18080/owl2-api/auth", response.title);
        assertEquals(post + "\n" + answer, response.packet);

        // a STOMP frame with a body in brackets keeps the text before it and the frame's length
        assertFalse(stomp.receive);
        assertEquals("\"STOMP\" http://127.0.0.1:18081/websocket", stomp.title);
        assertEquals("SEND\ndestination:/app/chat/match\n\n" + send.length(), stomp.packet);
        assertEquals("CONNECTED\nversion:1.2\n\n", undated.packet);

        assertTrue(heartbeat.receive);
        assertEquals("\"RECEIVED HEARTBEAT\" http://127.0.0.1:18081/websocket", heartbeat.title);
        assertEquals("\"\n\"", heartbeat.packet);
    }
}
