// Stand-in for the maker's library class QtsUdpSearchController (not available): written from its callers.
package com.lanmetro.qdk.qtsudp.udpsearch;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lanmetro.qdk.qtsudp.QtsUdpRemoteNAS;
import com.lanmetro.qdk.qtsudp.QtsUdpRemoteNASType;

import org.json.JSONObject;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Searches for NAS units over UDP. It never broadcasts: it asks the single address named by the
 * system property qauth.nas.udpHost (default 127.0.0.1), port qauth.nas.udpPort (default
 * 18097). Request: the datagram {"cmd":"search"}. Each reply is one JSON object
 * {"name","ip","mac","model","displayModel","fwVersion","port","sslPort","type":"nas"|"qgenie"}.
 * After each round the handler gets a message (what = resultWhat) holding the list found so far.
 */
public class QtsUdpSearchController {
    private static final int REPLY_WAIT_MS = 500;

    private final int mRounds;
    private final int mIntervalSec;
    private final int mResultWhat;
    private final Handler mHandler;
    private volatile boolean mStopped = false;
    private DatagramSocket mSocket;

    public QtsUdpSearchController(Context context, int rounds, int intervalSec, int resultWhat, Handler handler) {
        mRounds = rounds;
        mIntervalSec = intervalSec;
        mResultWhat = resultWhat;
        mHandler = handler;
    }

    public void startSearchNAS() throws Exception {
        String host = System.getProperty("qauth.nas.udpHost", "127.0.0.1");
        int port = Integer.parseInt(System.getProperty("qauth.nas.udpPort", "18097"));
        InetAddress address = InetAddress.getByName(host);
        mSocket = new DatagramSocket();
        mSocket.setBroadcast(false);
        mSocket.setSoTimeout(REPLY_WAIT_MS);
        Thread thread = new Thread(() -> search(address, port), "QtsUdpSearch");
        thread.setDaemon(true);
        thread.start();
    }

    public void stopSearchNAS() {
        mStopped = true;
        if (mSocket != null) {
            mSocket.close();
        }
    }

    public QtsUdpRemoteNASType GetRemoteNASType(QtsUdpRemoteNAS nas) {
        return "qgenie".equalsIgnoreCase(nas.getType()) ? QtsUdpRemoteNASType.QTS_UDP_NAS_TYPE_QGENIE
                : QtsUdpRemoteNASType.QTS_UDP_NAS_TYPE_NAS;
    }

    private void search(InetAddress address, int port) {
        Map<String, QtsUdpRemoteNAS> found = new LinkedHashMap<>();
        byte[] request = "{\"cmd\":\"search\"}".getBytes(StandardCharsets.UTF_8);
        byte[] buffer = new byte[4096];
        try {
            for (int round = 0; round < mRounds && !mStopped; round++) {
                mSocket.send(new DatagramPacket(request, request.length, address, port));
                long end = System.currentTimeMillis() + Math.max(mIntervalSec * 1000L, REPLY_WAIT_MS);
                while (!mStopped && System.currentTimeMillis() < end) {
                    DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                    try {
                        mSocket.receive(reply);
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    try {
                        String text = new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8);
                        QtsUdpRemoteNAS nas = new QtsUdpRemoteNAS(new JSONObject(text), reply.getAddress().getHostAddress());
                        found.put(nas.getIP() + "/" + nas.getMAC(), nas);
                    } catch (Exception ignored) {
                        // Not a search reply.
                    }
                }
                if (!mStopped) {
                    mHandler.sendMessage(Message.obtain(mHandler, mResultWhat, new ArrayList<>(found.values())));
                }
            }
        } catch (Exception e) {
            // Socket closed by stopSearchNAS or the address is unreachable: the search just ends.
        }
    }
}
