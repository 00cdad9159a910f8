package pex;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Hashtable;

/** Stand-in for the push client library: a packet of a type with its data, {"type", "data"}. */
public class PexDataPacket extends PexPacket {

    private final PexPacketType type;
    private final Hashtable data;

    public PexDataPacket(PexPacketType type, Hashtable data) {
        this.type = type;
        this.data = data;
    }

    @Override
    String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", type.name());
        json.add("data", new Gson().toJsonTree(data));
        return json.toString();
    }
}
