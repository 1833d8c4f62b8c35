package unnamed;

import java.util.Vector;

/*
 * The session's own packets: 189 names the player's role (int id, UTF name) and makes the player;
 * 190 says the first state is sent, and the level is entered; 192 packets are kept in handlers for
 * the scripts.
 */
public final class PacketRouter {
    public static Vector handlers = new Vector();
    public boolean ready;

    public final void handlePacket(Packet packet) {
        int id = packet.readInt();
        String name = packet.readString();
        KeyInput.setSessionId(id);
        GameWorld.player = AutoBattle.createRole(id, name);
        GameWorld.addEntity(GameWorld.player);
    }

    public final void setFlag(boolean ready) {
        this.ready = ready;
    }
}
