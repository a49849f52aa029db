/*
 * Keeps one process-wide XMPP connection through the sharedWorker singleton and links it to the
 * local chat store. connect builds the connection once, registers the worker as both packet filter
 * and listener, and logs in on a background thread. logout drops the connection so the next
 * connect builds a new one. Outgoing messages carry media JSON as a Jive property. Incoming chat
 * messages from numeric senders become Message objects, get a timestamp and are saved through
 * ChatDBHelper, and profiles of unknown senders are fetched from the server.
 */
package com.brinono.affair.utils.xmpp;

import com.brinono.affair.Application;
import com.brinono.affair.R;
import com.brinono.affair.dataprovider.APICallback;
import com.brinono.affair.dataprovider.SWDataProvider;
import com.brinono.affair.widget.SWProgressHUD;
import com.brinono.swutils.SWJSONObject;
import com.brinono.swutils.SWUtils;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

public class XMPPWorker implements PacketListener, PacketFilter{


    /**
     * Null until the first connect and again after logout; sendMessage, blockUser and unblockUser
     * use it directly, so a call while it is null ends in their catch blocks.
     */
    XMPPTCPConnection xmppConnection;

    private static XMPPWorker sharedWorker;

    /**
     * Uid of the conversation the user has open; incoming messages from that sender are saved as
     * already read.
     */
    public long chattingUID;

    private XMPPWorker(){
        // initialize
        chattingUID = 0;
    }

    /**
     * Does nothing without stored user info. The uid and password are read on every call, but the
     * configuration (TLS required, port 5222, compression) is built only while xmppConnection is
     * null.
     */
    void connect(){

        if (SWDataProvider.getUserInfo() != null){
            final String uid = SWDataProvider.getUserInfo().getString("uid");
            final String password= SWDataProvider.getUserInfo().getString("xmpp_password");

            if (xmppConnection == null){
                ConnectionConfiguration config = new ConnectionConfiguration(Application.getContext().getString(R.string.xmpp_host), 5222,"chatservice.example");
                config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
                // the debugger would print the login exchange, password included
                config.setDebuggerEnabled(false);
                config.setCompressionEnabled(true);

                xmppConnection = new XMPPTCPConnection(config);
                xmppConnection.addPacketListener(this, this);
            }

            SWUtils.RunOnBackgroundThread(new SWUtils.SWBlock() {
                @Override
                public void run() {
                    // Connect and login run only when not connected, so repeated calls while
                    // online do nothing; a failure is printed and waits for the next connect call.
                    if (!xmppConnection.isConnected()){
                        try {
                            xmppConnection.connect();
                            xmppConnection.login(uid, password, "android");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    void disconnect(){
        // logout() drops xmppConnection at once, so the block keeps its own reference
        final XMPPTCPConnection connection = xmppConnection;
        SWUtils.RunOnBackgroundThread(new SWUtils.SWBlock() {
            @Override
            public void run() {
                try {
                    if (connection!= null && connection.isConnected())
                        connection.disconnect();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    public void sendMessage(Message swmsg){
        sendMessage("" + swmsg.uid, swmsg.content, swmsg.getMediaInfo());
    }

    /**
     * Sends a chat-type message to the uid's address, with media info as a string property named
     * media, the same property processPacket reads back.
     */
    public void sendMessage(String uid, String content, SWJSONObject mediaInfo){
        org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message();
        msg.setType(org.jivesoftware.smack.packet.Message.Type.chat);
        msg.setTo(uid + "@chatservice.example");
        msg.setBody(content);
        if (mediaInfo != null)
            JivePropertiesManager.addProperty(msg, "media", mediaInfo.toString());

        try{
            xmppConnection.sendPacket(msg);
        }
        catch (Exception e){
            e.printStackTrace();
            // not connected: the message did not leave, and the user is told so
            SWUtils.RunOnMainThread(new SWUtils.SWBlock() {
                @Override
                public void run() {
                    SWProgressHUD.showErrorWithStatus("发送失败，请稍候再试");
                }
            });
        }
    }

    /**
     * Accepts every packet; processPacket then ignores everything but messages.
     */
    @Override
    public boolean accept(Packet packet) {
        return  true;
    }

    @Override
    public void processPacket(Packet packet) throws SmackException.NotConnectedException {
        if (packet instanceof org.jivesoftware.smack.packet.Message) {
            org.jivesoftware.smack.packet.Message msg = (org.jivesoftware.smack.packet.Message)packet;
            String content = msg.getBody();
            // only users' messages: the server's own address has no uid
            if (content != null && msg.getFrom().split("@")[0].matches("\\d+")) {
                // Example: a sender of 1234@host/android gives 1234, which parseLong turns into
                // the uid.
                String from = msg.getFrom().split("@")[0];

                final Message swmsg = new Message();
                swmsg.uid = Long.parseLong(from);
                // setMediaInfo may start a background download of the media file before the
                // message is saved.
                swmsg.setMediaInfo(SWJSONObject.fromString((String) JivePropertiesManager.getProperty(msg, "media")));
                swmsg.content = content;
                swmsg.is_outbound = 0;

                DelayInformation inf = null;
                try {

                    // The legacy jabber:x:delay extension is tried first; a stamp from either
                    // extension marks an offline delivery and keeps the send time.
                    inf = packet.getExtension("x", "jabber:x:delay");
                    // prosody stamps offline messages with XEP-0203 only
                    if (inf == null)
                        inf = packet.getExtension("delay", "urn:xmpp:delay");

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (inf != null) {
                    //the packet is offline
                    swmsg.m_timestamp = (int)(inf.getStamp().getTime()/1000);
                } else {
                    //the packet not is offline
                    swmsg.m_timestamp = (int)(System.currentTimeMillis()/1000);
                }

                // A stamp that converts to 0 seconds is replaced by the receive time as well.
                if (swmsg.m_timestamp == 0)
                    swmsg.m_timestamp = (int)(System.currentTimeMillis()/1000);

                swmsg.is_read = chattingUID ==  swmsg.uid? 1: 0;

                // save to message database
                User user = ChatDBHelper.sharedHelper().getUser(from);
                // For a known sender, insertChat stores the message together with the user, whose
                // latest_timestamp moves to this message.
                if (user != null) {
                    user.latest_timestamp = swmsg.m_timestamp;
                    ChatDBHelper.sharedHelper().insertChat(user, swmsg);
                }
                else {
                    // stored at once, so that messages keep their order; the user follows with the profile
                    ChatDBHelper.sharedHelper().insertMessage(swmsg);
                    SWDataProvider.getProile(SWJSONObject.fromString("{'uid':'%s'}", from), new APICallback() {
                        @Override
                        public void complete(int resultCode, String msg, SWJSONObject response) {
                            // The user row is written only on a 200 result that carries a data
                            // object.
                            if (200 == resultCode) {
                                SWJSONObject profile = response.getJSONObject("data");

                                if (profile != null) {
                                    User user = new User(profile);

                                    user.latest_timestamp = swmsg.m_timestamp;
                                    ChatDBHelper.sharedHelper().insertUser(user);
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    public static void connectXMPP(){
        sharedWorker().connect();
    }

    public static void disconnectXMPP(){
        sharedWorker().disconnect();
    }


    /**
     * disconnect takes the current connection before the field is cleared here, so the old one
     * still closes and the next connectXMPP builds and registers a new one.
     */
    public static void logout(){
        sharedWorker().disconnect();

        sharedWorker().xmppConnection = null;
    }
    public static void sendXMPPMessage(Message swmsg){
        sharedWorker().sendMessage(swmsg);
    }
    /**
     * Synchronized so that concurrent first calls create only one worker.
     */
    public static synchronized XMPPWorker sharedWorker(){
        if (sharedWorker == null){
            sharedWorker = new XMPPWorker();
        }

        return sharedWorker;
    }

    /**
     * Sends a blocking-command IQ of type set. The overridden packet id makes every unblock
     * request carry the same id. Failures, including a null connection, are printed and dropped.
     */
    public static void unblockUser(final String uid){
        IQ iq = new IQ(){
            @Override
            public String getChildElementXML() {
                return "<unblock xmlns='urn:xmpp:blocking'><item jid='"+uid+"@chatservice.example'/>" +
                        "</unblock>";
            }

            @Override
            public String getPacketID() {
                return "unblock1";
            }
        };

        iq.setType(IQ.Type.SET);

        iq.setPacketID("unblock1");

        try{
            sharedWorker().xmppConnection.sendPacket(iq);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Counterpart of unblockUser, with a block element and the fixed id block1.
     */
    public static void blockUser(final String uid){
        IQ iq = new IQ(){
            @Override
            public String getChildElementXML() {
                return "<block xmlns='urn:xmpp:blocking'><item jid='"+uid+"@chatservice.example'/>" +
                        "</block>";
            }

            @Override
            public String getPacketID() {
                return "block1";
            }
        };

        iq.setType(IQ.Type.SET);

        iq.setPacketID("block1");

        try{
            sharedWorker().xmppConnection.sendPacket(iq);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
