package stubs.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend: the socket.io servers (netty-socketio, TLS from the same key
 * store) on the ports the app names: 3002 chat, 3003 driver/car positions, 3004 bus positions.
 * All run the same small relay: join/join_bus and leave/leave_bus put the client in or out of the
 * room named by the payload ("room", else "idBus"); position, position_bus and isTyping go to the
 * room their payload names, arriving to every other client; createMessage is kept in the store
 * (list "messages") and goes out as newMessage. Every event received is logged in store.socketLog
 * (a join once the client is in the room).
 */
public final class SocketServers {
    public static final int[] PORTS = {3002, 3003, 3004};

    private static final Gson GSON = new Gson();
    private final List<SocketIOServer> servers = new ArrayList<>();
    private final Store store;

    SocketServers(Store store) {
        this.store = store;
    }

    void start(String bindAddress, byte[] keyStore, String password) {
        for (int port : PORTS) {
            Configuration config = new Configuration();
            config.setHostname(bindAddress);
            config.setPort(port);
            config.getSocketConfig().setReuseAddress(true);
            config.setKeyStoreFormat("PKCS12");
            config.setKeyStore(new ByteArrayInputStream(keyStore));
            config.setKeyStorePassword(password);
            SocketIOServer server = new SocketIOServer(config);
            wire(server, port);
            server.start();
            servers.add(server);
        }
    }

    void stop() {
        for (SocketIOServer s : servers) s.stop();
        servers.clear();
    }

    private void wire(SocketIOServer server, int port) {
        for (String event : new String[]{"join", "join_bus"}) {
            server.addEventListener(event, Object.class, (client, data, ack) -> {
                String room = room(data, "room", "idBus");
                if (room != null) client.joinRoom(room);
                log(port, event, data); // once the client is in the room
            });
        }
        for (String event : new String[]{"leave", "leave_bus"}) {
            server.addEventListener(event, Object.class, (client, data, ack) -> {
                log(port, event, data);
                String room = room(data, "room", "idBus");
                if (room != null) client.leaveRoom(room);
            });
        }
        relay(server, port, "position", "idDriver", "room");
        relay(server, port, "position_bus", "idBus", "room");
        relay(server, port, "isTyping", "room");
        server.addEventListener("arriving", Object.class, (client, data, ack) -> {
            log(port, "arriving", data);
            server.getBroadcastOperations().sendEvent("arriving", client, data);
        });
        server.addEventListener("createMessage", Object.class, (client, data, ack) -> {
            log(port, "createMessage", data);
            message(server, client, data);
        });
    }

    /** The event goes, unchanged, to the other clients of the room its payload names. */
    private void relay(SocketIOServer server, int port, String event, String... roomKeys) {
        server.addEventListener(event, Object.class, (client, data, ack) -> {
            log(port, event, data);
            String room = room(data, roomKeys);
            if (room != null) server.getRoomOperations(room).sendEvent(event, client, data);
        });
    }

    /**
     * createMessage {from, text, type, idFile, idRoomUser, nameFile, idUser}: stored as a chat
     * message (ui/chat/model/Message.kt fields plus idRoom, idRoomUser) and sent as newMessage, one
     * per other member of the room (seed list "roomUsers": {idRoomUser, idRoom, idUserapp}), each
     * carrying that member's idRommUser, as ChatSchoolRunActivity filters them.
     */
    private void message(SocketIOServer server, SocketIOClient client, Object data) {
        Map<?, ?> m = data instanceof Map ? (Map<?, ?>) data : Map.of();
        int idRoomUser = num(m.get("idRoomUser")), idUser = num(m.get("idUser")), type = num(m.get("type"));
        String text = String.valueOf(m.get("text")), now = Store.now();
        List<Integer> recipients = new ArrayList<>();
        List<String> rooms = new ArrayList<>();
        synchronized (store) {
            JsonObject member = store.find("roomUsers", "idRoomUser", idRoomUser);
            JsonObject msg = new JsonObject();
            msg.addProperty("idRoom", member == null ? null : member.get("idRoom").getAsString());
            msg.addProperty("idRoomUser", idRoomUser);
            msg.addProperty("from", String.valueOf(m.get("from")));
            msg.addProperty("text", text);
            msg.addProperty("type", type);
            msg.addProperty("idFile", num(m.get("idFile")));
            msg.addProperty("created", now);
            msg.addProperty("nameFile", m.get("nameFile") == null ? "" : String.valueOf(m.get("nameFile")));
            msg.addProperty("idUserapp", idUser);
            store.list("messages").add(msg);
            if (member != null) {
                rooms.add(member.get("idRoom").getAsString());
                for (JsonElement e : store.list("roomUsers")) {
                    JsonObject o = e.getAsJsonObject();
                    if (o.get("idRoom").getAsString().equals(rooms.get(0)) && o.get("idUserapp").getAsInt() != idUser) {
                        recipients.add(o.get("idRoomUser").getAsInt());
                    }
                }
            } else {
                recipients.add(idRoomUser);
                for (String r : client.getAllRooms()) if (!r.isEmpty() && !r.equals(client.getSessionId().toString())) rooms.add(r);
            }
        }
        for (String room : rooms) {
            for (int recipient : recipients) {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("idRommUser", recipient);
                out.put("message", text);
                out.put("date", now);
                out.put("type", type);
                out.put("idFile", num(m.get("idFile")));
                out.put("urlFile", type == 1 ? "" : text);
                out.put("idFromMessage", idUser);
                out.put("from", String.valueOf(m.get("from")));
                server.getRoomOperations(room).sendEvent("newMessage", client, out);
            }
        }
    }

    private void log(int port, String event, Object data) {
        store.logSocket(port, event, GSON.toJsonTree(data));
    }

    /** The room a payload names: the first of the keys present, or the payload itself when plain. */
    private static String room(Object data, String... keys) {
        if (data instanceof Map) {
            for (String k : keys) {
                Object v = ((Map<?, ?>) data).get(k);
                if (v != null) return v instanceof Double && (Double) v % 1 == 0 ? String.valueOf(((Double) v).longValue()) : String.valueOf(v);
            }
            return null;
        }
        return data == null ? null : String.valueOf(data);
    }

    private static int num(Object v) {
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return v == null ? -1 : Integer.parseInt(String.valueOf(v));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
