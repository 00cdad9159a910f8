/*
 * Manages one process-wide push connection through a single shared PexClient. connect builds
 * headers and parameters from stored preferences and opens a socket to the stored server URL, and
 * the ConnectionListener inner class updates the static state as the client reports connect,
 * disconnect and data events. Every field is static, so the state, session id, xa value, timer and
 * retry counter are shared by all callers and by the timer thread. After a disconnect that was not
 * forced, the listener schedules reconnect attempts with growing delays until the state is
 * CONNECTED; hold, disconnect, network loss and a server mtype of -5 stop the retries by setting
 * forceDisconnect. Incoming data is routed by its mtype to PexHandler callbacks.
 */
package app.connection;

import common.StringUtils;

import android.content.SharedPreferences;
import android.util.Log;

import com.zoho.livechat.android.provider.MobilistenInitProvider;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.SessionState;
import com.zoho.salesiqembed.android.tracking.UTSUtil;

import conversations.ConversationsUtil;

import json.JsonUtils;

import pex.PexListener;
import pex.PexClient;
import pex.PexPacket;

import params.PexConnectParams;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import core.FontProvider;

public class PexConnection {
    
    private static PexHandler handler = new PexHandler();
    /**
     * Starts as DISCONNECTED. connect opens a new socket only from DISCONNECTED, and sendPacket
     * sends only in CONNECTED.
     */
    private static ConnectionState state = ConnectionState.DISCONNECTED;
    private static PexClient pexClient;
    /**
     * When true, onDisconnect neither moves to RECONNECT nor schedules retries. resetReconnect and
     * a server mtype of -5 set it; a new connect attempt or onResume clears it.
     */
    private static boolean forceDisconnect = false;
    private static Timer reconnectTimer;
    private static int reconnectAttempt = 0;
    /**
     * sid and xaValue are filled from the mtype 0 session message and passed back on connect and
     * reconnect. clearSession resets both to null.
     */
    private static String sid = null;
    private static String xaValue = null;
    /**
     * Set while a retry chain is running, so that onDisconnect does not start a second chain
     * alongside it.
     */
    private static boolean reconnecting = false;
    /**
     * Delays in milliseconds, indexed by reconnectAttempt. That index stops at 4, so after the
     * fourth attempt every further retry waits 900000 ms.
     */
    private static List<Long> retryDelays = Arrays.asList(5000L, 15000L, 30000L, 60000L, 900000L);
    /**
     * Equals 2 × 1024 × 1024 and is sent as the x-pex-bw header on connect.
     */
    private static final Long bandwidthLimit = 2097152L;
    
    /**
     * Only stops retries and marks the next disconnect as forced; it changes neither the state nor
     * the client.
     */
    public static void onNetworkDown() {
        LiveChatUtil.log("PEX | Network down");
        resetReconnect();
    }
    
    public static void sendPacket(PexPacket packet) {
        try {
            // In any other state the packet is silently dropped. Exceptions from the client are
            // logged and swallowed, so callers never see a send failure.
            if (state == ConnectionState.CONNECTED) {
                pexClient.send(packet);
            }
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
    }
    
    public static void onResume() {
        try {
            // A state other than DISCONNECTED means connect has already created pexClient.
            // Clearing forceDisconnect lets a later drop trigger retries again.
            if (state != ConnectionState.DISCONNECTED) {
                forceDisconnect = false;
                pexClient.resume();
                LiveChatUtil.log("PEX | RESUME");
            }
        } catch (Exception e) {
            Log.e(FontProvider.getLogTag(), e.toString());
        }
    }
    
    /**
     * A cancelled Timer cannot schedule again. scheduleReconnect therefore always builds a new
     * Timer instead of reusing this one.
     */
    private static void resetReconnect() {
        forceDisconnect = true;
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer.purge();
        }
        reconnectAttempt = 0;
    }
    
    private static void reconnect() {
        try {
            // Passes the stored sid and xa so the client can ask to resume the existing session
            // instead of starting a new one.
            pexClient.reconnect(sid, xaValue);
            LiveChatUtil.log("PEX | RECONNECT");
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
    }
    
    static String setXa(String xa) {
        xaValue = xa;
        return xaValue;
    }
    
    /**
     * Also removes the insid and pnskey system properties that connect copies from preferences.
     */
    public static void clearSession() {
        sid = null;
        xaValue = null;
        System.clearProperty("sid");
        System.clearProperty("xa");
        System.clearProperty("insid");
        System.clearProperty("pnskey");
    }
    
    public static void connect() {
        // The client and its listener are created once; later calls reuse them.
        if (pexClient == null) {
            pexClient = PexClient.getInstance();
            pexClient.setListener(new ConnectionListener());
        }
        
        if (reconnectTimer == null) {
            reconnectTimer = new Timer();
        }
        
        // While the client is on hold, connect changes nothing; a held client is brought back
        // through onResume.
        if (isOnHold()) {
            return;
        }
        
        // In CONNECTING, this is the only effect, because the socket-opening branch below requires
        // DISCONNECTED.
        if (state == ConnectionState.CONNECTING) {
            forceDisconnect = false;
        }
        
        // Abandons the timer-driven retry chain and drops to DISCONNECTED, so the branch below
        // opens a fresh connection at once.
        if (state == ConnectionState.RECONNECT) {
            reconnecting = false;
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer.purge();
            }
            reconnectAttempt = 0;
            state = ConnectionState.DISCONNECTED;
        }
        
        SharedPreferences prefs = FontProvider.getPreferences();
        System.setProperty("enablelog", "false");
        
        // Without a stored "annonid" no connection is attempted and the state is left as it was.
        if (prefs != null && state == ConnectionState.DISCONNECTED && prefs.contains("annonid")) {
            state = ConnectionState.CONNECTING;
            reconnecting = false;
            forceDisconnect = false;
            
            String annonId = prefs.getString("annonid", null);
            System.setProperty("pex.prd", "LD");
            System.setProperty("pex.config", "15");
            
            HashMap<String, String> connHeaders = new HashMap<>();
            connHeaders.put("X-Pex-Agent", FontProvider.getAgent());
            connHeaders.put("x-pex-bw", String.valueOf(bandwidthLimit));
            connHeaders.put("x-appkey", LiveChatUtil.getAppkey());
            
            // Copied only when present; otherwise any earlier value stays in the system properties
            // until clearSession runs.
            if (prefs.contains("insid")) {
                System.setProperty("insid", prefs.getString("insid", null));
            }
            if (prefs.contains("pnskey")) {
                System.setProperty("pnskey", prefs.getString("pnskey", null));
            }
            
            PexConnectParams connParams = new PexConnectParams(LiveChatUtil.getAccesskey());
            connParams.setPackageName(MobilistenInitProvider.getApplication().getPackageName());
            connParams.setClientInfo(FontProvider.getClientInfo());
            connParams.setAnonId(annonId);
            connParams.setVisitorName(LiveChatUtil.getVisitorName());
            
            pexClient.setPingInterval(60);
            
            try {
                if (getWmsUrl() != null && !getWmsUrl().equalsIgnoreCase("wss://")) {
                    pexClient.connect(getWmsUrl() + "/pconnect", connParams, connHeaders, sid, xaValue);
                    LiveChatUtil.log("PEX | PCONNECT INIT");
                } else {
                    state = ConnectionState.DISCONNECTED;
                }
            } catch (Exception e) {
                LiveChatUtil.log(e);
            }
        }
    }
    
    public static void disconnect() {
        LiveChatUtil.log("PEX | disconnect");
        // Sets forceDisconnect first, so the onDisconnect callback triggered by the client leaves
        // the state DISCONNECTED and schedules no retry.
        resetReconnect();
        try {
            if (pexClient != null) {
                state = ConnectionState.DISCONNECTED;
                pexClient.disconnect();
            }
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
    }
    
    public static PexHandler getHandler() {
        return handler;
    }
    
    public static ConnectionState getState() {
        return state;
    }
    
    /**
     * Returns null only when preferences are unavailable.
     */
    private static String getWmsUrl() {
        String url = null;
        if (FontProvider.getPreferences() != null) {
            url = "wss://" + FontProvider.getPreferences().getString("wms_server_url", "");
        }
        return url;
    }
    
    public static void hold() {
        LiveChatUtil.log("PEX | HOLD CALLED");
        // Retries are stopped even when the connection is not up; the client is put on hold only
        // in CONNECTED.
        resetReconnect();
        try {
            if (state == ConnectionState.CONNECTED) {
                pexClient.hold();
                LiveChatUtil.log("PEX | HOLD");
            }
        } catch (Exception e) {
            Log.e(FontProvider.getLogTag(), e.toString());
        }
    }
    
    public static boolean isOnHold() {
        try {
            // An exception from the client is logged and treated as not on hold.
            if (pexClient != null && pexClient.isOnHold()) {
                return true;
            }
        } catch (Exception e) {
            LiveChatUtil.log(e);
        }
        return false;
    }
    
    public enum ConnectionState { CONNECTING, DISCONNECTED, RECONNECT, CONNECTED }
    
    static class ConnectionListener implements PexListener {
        
        @Override
        public void onConnect() {
            // Marks the handler connected and ends any retry chain, so the next drop starts again
            // from the 5000 ms delay.
            getHandler().connected = true;
            state = ConnectionState.CONNECTED;
            reconnecting = false;
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer.purge();
            }
            reconnectAttempt = 0;
            LiveChatUtil.log("PEX | CONNECT");
        }
        
        
        @Override
        public void onDisconnect() {
            // Order matters here. The state is first set to DISCONNECTED and the handler is
            // notified; only then, if the drop was not forced, does the state become RECONNECT.
            ConversationsUtil.clearChatCache();
            state = ConnectionState.DISCONNECTED;
            LiveChatUtil.log("PEX | DISCONNECTED isForceDisconnect: " + forceDisconnect + ", isReconnect: " + reconnecting + ", isHold: " + PexConnection.isOnHold());
            handler.onDisconnected();
            try {
                if (!forceDisconnect) {
                    state = ConnectionState.RECONNECT;
                }
                // A retry chain starts only when none is running, the drop was not forced and the
                // client is not on hold.
                if (!reconnecting && !forceDisconnect && !pexClient.isOnHold()) {
                    reconnecting = true;
                    scheduleReconnect();
                }
            } catch (Exception e) {
                LiveChatUtil.log(e);
            }
        }
        
        @Override
        public void onReconnect() {
            // NO IMPLEMENTATION
        }
        
        @Override
        public void onData(Hashtable paramSet) {
            LiveChatUtil.log("PEX | Data: " + JsonUtils.toJson(paramSet));
            // mtype is parsed from its string form. A missing or non-numeric mtype throws out of
            // onData and no handler is called.
            int mtype = Integer.parseInt(paramSet.get("mtype").toString());
            
            // mtype 0 carries the new session: xa, sid, an optional server time t, zuid, accesskey
            // and screenname.
            if (mtype == 0) {
                Hashtable msg = (Hashtable) paramSet.get("msg");
                setXa((String) msg.get("xa"));
                sid = (String) msg.get("sid");
                
                SharedPreferences prefs = FontProvider.getPreferences();
                SharedPreferences.Editor spe = prefs.edit();
                if (prefs.contains("sid")) {
                    spe.remove("sid");
                }
                String t = null;
                if (msg.containsKey("t")) {
                    t = (String) msg.get("t");
                }
                if (t != null && t.trim().length() > 0) {
                    // stime is the local clock minus the server time. For example, local 1000500
                    // and t 1000000 store "500".
                    spe.putString("stime", String.valueOf(System.currentTimeMillis() - Long.valueOf(t)));
                }
                spe.putString("sid", sid);
                // zuid must be present, because calling toString on a missing value throws.
                spe.putString("wmsid", msg.get("zuid").toString());
                spe.apply();
                
                String accesskey = (String) msg.get("accesskey");
                String screenname = (String) msg.get("screenname");
                spe = prefs.edit();
                spe.putString("screenname", screenname);
                spe.putString("embeduname", accesskey);
                spe.apply();
                
                // Triggers stored in the session are replayed once the session exists, before the
                // handler is told.
                List trigger = StringUtils.parseList(SessionState.getTriggers());
                if (trigger != null) {
                    for (Hashtable ts : (List<Hashtable>) trigger) {
                        UTSUtil.handleTrigger(ts);
                    }
                }
                handler.onSessionEstablished();
            } else if (mtype == -3) {
                state = ConnectionState.CONNECTED;
                reconnecting = false;
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer.purge();
                }
                reconnectAttempt = 0;
                handler.onConnectionRestored();
            } else if (mtype == -4) {
                state = ConnectionState.CONNECTED;
                reconnecting = false;
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer.purge();
                }
                reconnectAttempt = 0;
                handler.onConnectionResumed();
            } else if (mtype == -5) {
                LiveChatUtil.log("PEX | forceDisconnect");
                forceDisconnect = true;
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer.purge();
                }
                reconnectAttempt = 0;
                handler.onDisconnected();
            } else if (mtype == 2) {
                handler.onMessageType2((Hashtable) paramSet.get("msg"));
            } else if (mtype == 12) {
                handler.onMessageType12((Hashtable) paramSet.get("msg"));
            } else if (mtype == 20) {
                handler.onMessageType20((Hashtable) paramSet.get("msg"));
            } else if (mtype == 104) {
                handler.onMessageType104((Hashtable) paramSet.get("msg"));
            } else if (mtype == 105) {
                handler.onMessageType105((Hashtable) paramSet.get("msg"));
            } else {
                Object messageObject = paramSet.get("msg");
                // mtype 110 is cast directly. Any other unlisted mtype is forwarded only when msg
                // is a Hashtable, and otherwise dropped.
                if (mtype == 110) {
                    handler.onMessageType110((Hashtable) messageObject);
                } else {
                    if (messageObject instanceof Hashtable) {
                        handler.onOtherMessage(mtype, (Hashtable) messageObject);
                    }
                }
            }
        }
        
        /**
         * Each call replaces the timer with a one-shot task. The delay is read when the task is
         * scheduled, so successive waits are 5000, 15000, 30000, 60000, 900000, 900000 ms and so
         * on. The task calls reconnect, raises the attempt count up to 4, and schedules itself
         * again while the state is not CONNECTED. onConnect, mtype -3/-4, connect or
         * resetReconnect cancel the timer and end the chain.
         */
        private void scheduleReconnect() {
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer.purge();
            }
            reconnectTimer = new Timer();
            reconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    PexConnection.reconnect();
                    if (reconnectAttempt < 4) {
                        reconnectAttempt++;
                    }
                    if (state != ConnectionState.CONNECTED) {
                        scheduleReconnect();
                    }
                }
            }, retryDelays.get(reconnectAttempt));
        }
        
    }
    
}
