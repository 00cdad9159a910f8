/*
 * Sends one CHAT_IDS data packet carrying a caller-supplied "chids" string over the shared
 * PexConnection, with this object registered as the packet's listener. Every listener callback
 * here is empty, so sent, failed, error and channel events for the packet have no effect.
 */
package app.connection;

import com.zoho.livechat.android.utils.LiveChatUtil;

import pex.PexChannel;
import pex.PexDataPacket;
import pex.PexError;
import pex.PexEventListener;
import pex.PexException;
import pex.PexPacket;
import pex.PexPacketType;

import java.util.Hashtable;

public class ChatIdRequester implements PexEventListener {

    public void requestChatIds(String chids) {

        Hashtable hashtable = new Hashtable();
        hashtable.put("chids", chids);

        PexPacket packet = new PexDataPacket(PexPacketType.CHAT_IDS, hashtable);
        packet.setListener(this);

        try {
            // PexConnection.sendPacket passes the packet to the client only while the connection
            // state is CONNECTED. A request made in any other state is dropped without being
            // queued or logged.
            PexConnection.sendPacket(packet);
        } catch (PexException e) {
            LiveChatUtil.log("" + e);
        }
    }

    @Override
    public void onPacketSent(PexPacket p) {
        // NO IMPLEMENTATION
    }

    @Override
    public void onChannelJoined(PexChannel c) {
        // NO IMPLEMENTATION
    }

    @Override
    public void onPacketFailed(PexPacket p) {
        // NO IMPLEMENTATION
    }

    @Override
    public void onError(PexError e) {
        // NO IMPLEMENTATION
    }

    @Override
    public void onChannelLeft(PexChannel c) {
        // NO IMPLEMENTATION
    }

    @Override
    public void onChannelStatus(PexChannel c, boolean error) {
        // NO IMPLEMENTATION
    }

}
