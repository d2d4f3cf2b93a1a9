/*
 * Adapts the push-to-talk client base class to Android by supplying audio setup, the network
 * socket, property storage and tinted status icons. The constructor loads the native library,
 * installs a message controller and applies audio settings, which read values from preferences.
 * createSocket runs the connect on the service's executor and blocks until it finishes; the socket
 * it returns pairs a TCP stream that can be upgraded to TLS with a UDP socket aimed at the same
 * host. All properties live in the one private SharedPreferences file named by PREFS_NAME and are
 * read back as strings whatever type they were stored with.
 */
package com.elvirix.awesome.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.elvirix.awesome.R;
import com.elvirix.awesome.android.audio.AndroidAudioFactory;
import com.elvirix.awesome.android.audio.AndroidAudioPlayer;
import com.elvirix.awesome.android.storage.AndroidFileObjectStore;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.api.PTTConnectFailedException;
import de.zaldevex.telco.voip.api.audio.CommonAudioFactory;
import de.zaldevex.telco.voip.api.audio.ToneGenerator;
import de.zaldevex.telco.voip.api.messaging.GenericMessageController;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.protocol.PTTClientType;
import de.zaldevex.telco.voip.protocol.PTTNetSocket;
import de.zaldevex.telco.voip.protocol.PTTNetSocketImpl;
import de.zaldevex.telco.voip.protocol.PTTPlatform;
import de.zaldevex.telco.voip.protocol.PTTStatusColors;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AndroidPTTClient extends PTTClient {

    private Context context;

    public static final String PREFS_NAME = "elvirix";

    public final static boolean ENABLE_BUDDYLIST = true;

    /**
     * Static, so one volume is shared by every instance; it stays 3 until setSignalVolume runs,
     * which the constructor does through applyAudioSettings.
     */
    private static volatile int signalVolume = 3;
    private final static Boolean DEBUG = false;

    private final String TAG = getClass().getSimpleName();

    /**
     * Only reset to false by createSocket.
     */
    private boolean socketConnected = false;

    /**
     * Written by the callable on the executor thread and read by createSocket after it waits, so
     * it is cleared at the start of each attempt to keep a failed attempt from returning an old
     * socket.
     */
    private PTTNetSocket netSocket = null;

    public AndroidPTTClient(Context context) {

        this.context = context;

        // Passes the bare language code, for example "de", without a country part.
        setLocale(Locale.getDefault().getLanguage());

        // A failed load is only logged, so construction still finishes.
        try {
            System.loadLibrary("speex");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "failed to load speex library " + e.getMessage());
        } catch (SecurityException e) {
            Log.e(TAG, "failed to load speex library " + e.getMessage());
        }

        // Created before applyAudioSettings and the other setup steps, and given this client.
        setMessageController(new GenericMessageController(this));

        setCapabilities(16);

        // Runs after context is set, because the settings are read through getProperty, which
        // needs context.
        applyAudioSettings();
    }

    /**
     * @param ms how many ms of voice a player queues before it plays
     */
    public void setAudioBuffer(int ms) {
        AndroidAudioPlayer.setAudioBuffer(ms);
    }

    @Override
    public void applyAudioSettings() {
        // A negative value makes setSignalVolume take the stored preference instead.
        setSignalVolume(-1);

        // With no stored values the defaults are a 200 ms buffer and an 8000 Hz sampling rate.
        setAudioBuffer(getIntProperty("ptt.sound.buffer", 200));

        CommonAudioFactory.setSamplingRate(getIntProperty("ptt.sound.sampling.rate", 8000));
        // Called after the rate is set so the tone generator picks up the new value.
        ToneGenerator.applySamplingRate();

        // A new factory is built after the buffer and rate are set.
        setAudioFactory(new AndroidAudioFactory());
    }

    @Override
    public void setSignalVolume(int volume) {
        if (DEBUG)
            Log.d(TAG, "set signal volume to " + volume);

        // Values from 0 to 100 pass unchanged; -1 becomes the stored "ptt.sound.volume.sfx.local"
        // value (default 3) and 150 becomes 100.
        if (volume < 0) {
            volume = getIntProperty("ptt.sound.volume.sfx.local", 3);
        } else if (volume > 100) {
            volume = 100;
        }
        if (DEBUG)
            Log.d(TAG, "signal volume set to " + volume);
        ToneGenerator.setVolume(volume);

        // Kept in the static field so getSignalVolume returns the clamped value.
        AndroidPTTClient.signalVolume = volume;
    }

    @Override
    public int getSignalVolume() {
        return signalVolume;
    }

    @Override
    public void startClient() {
        if (DEBUG)
            Log.d(TAG, "startClient ");
        super.startClient();
    }

    class NetworkService implements Runnable {
        private final TimedSocket timedSocket;
        private final ExecutorService pool;

        public NetworkService(String hostName, int port, int poolSize)
                throws IOException {
            timedSocket = new TimedSocket(hostName, port);
            pool = Executors.newFixedThreadPool(poolSize);
        }

        public void run() {
            for (; ; ) {
                try {
                    pool.execute(new Handler(timedSocket));
                    Log.d(TAG, "de.zaldevex TimedSocket connect");
                    return;
                } catch (Exception ex) {

                    Log.w(TAG, "could not connect to ", ex);
                }
            }
        }
    }

    class Handler implements Runnable {
        private final Socket socket;

        Handler(Socket socket) {
            this.socket = socket;
        }

        public void run() {
        }
    }

    /**
     * Resolves the name and tries each address in turn, stopping at the first that connects.
     * Failures are only logged, so the constructor can return an unconnected socket and callers
     * must check isConnected. An unknown host is rethrown wrapped in a RuntimeException.
     */
    private class TimedSocket extends Socket {
        String hostName;

        public TimedSocket(String hostName, int port) throws IOException {
            this.hostName = hostName;
            InetAddress addresses[];
            try {
                addresses = InetAddress.getAllByName(hostName);
            } catch (UnknownHostException e) {
                throw new RuntimeException(e);
            }
            // try each resolved address until one connects
            for (InetAddress address : addresses) {
                try {
                    // 8500 is the connect timeout in milliseconds for each address.
                    this.connect(new InetSocketAddress(address.getHostAddress(),
                            port), 8500);
                    break;
                } catch (Exception ex) {

                    Log.w(TAG, "could not connect to " + (address != null ? address
                            .getHostAddress() : "null"), ex);
                }
            }

        }
    }

    /**
     * A socket whose connect failed is closed and cannot try the next address, so each resolved
     * address gets its own TimedSocket; the last one is returned when none connects.
     */
    private Socket connectAny(String hostName, int port) throws IOException {
        TimedSocket socket = null;
        for (InetAddress address : InetAddress.getAllByName(hostName)) {
            // Passing a literal address means TimedSocket's own lookup yields just that one
            // address.
            socket = new TimedSocket(address.getHostAddress(), port);
            if (socket.isConnected()) {
                break;
            }
        }
        return socket;
    }

    @Override
    public PTTNetSocket createSocket(final String host, final int port)
            throws PTTConnectFailedException {

        socketConnected = false;
        netSocket = null;

        // Without a running service nothing is attempted; the method logs and returns null.
        if (PTTService.getInstance() != null) {
            Callable<PTTNetSocket> callable = new Callable<PTTNetSocket>() {
                @Override
                public PTTNetSocket call() throws Exception {

                    try {

                        // The fields are set in order: TCP connect, then wrapping, then the UDP
                        // socket. An exception from any step lands in the catch below, leaving
                        // netSocket null.
                        netSocket = new PTTNetSocket() {

                            private Socket socket = connectAny(host, port);
                            PTTNetSocketImpl netSocketImpl = new PTTNetSocketImpl(
                                    socket);

                            // Bound to a free local port but not connected until setUdpPort gives
                            // it a target.
                            private DatagramSocket udpSocket = new DatagramSocket();

                            @Override
                            public void startTls(boolean acceptInvalidCertificate) throws IOException {

                                if (DEBUG)
                                    Log.d(TAG, "startTLS " + this);

                                netSocketImpl.startTls(false);
                                // After the handshake the wrapped socket replaces the plain one,
                                // so later stream calls go through TLS. The argument is not passed
                                // on; the wrapper always gets false.
                                socket = netSocketImpl.getSocket();
                            }

                            @Override
                            public void setUdpPort(int port) throws IOException {

                                if (DEBUG)
                                    Log.d(TAG, "setUDPport " + this);

                                // Uses the same host as the TCP connection with the port the
                                // caller supplies. It must run before sendUdpPacket, because
                                // packets carry no address of their own.
                                udpSocket.connect(new InetSocketAddress(host, port));

                            }

                            @Override
                            public void sendUdpPacket(byte[] packetData) throws IllegalStateException, IOException {

                                if (DEBUG)
                                    Log.d(TAG, "sendUDPPacket " + this);

                                if (udpSocket != null) {
                                    // The packet has no destination, so it goes to the address set
                                    // by setUdpPort.
                                    DatagramPacket packet = new DatagramPacket(packetData, packetData.length);
                                    udpSocket.send(packet);
                                }
                            }

                            @Override
                            public String getRemoteSocketAddress() {
                                // Reports the host as it was given, not the resolved address, for
                                // example "host:5000".
                                return host + ":" + port;
                            }

                            @Override
                            public OutputStream getOutputStream() throws IOException {
                                return socket.getOutputStream();
                            }

                            @Override
                            public InputStream getInputStream() throws IOException {
                                return socket.getInputStream();
                            }

                            @Override
                            public void close() throws IOException {
                                // Stores "false" for pref_show_offline_user before closing the TCP
                                // socket.
                                setProperty("pref_show_offline_user", "false");
                                socket.close();
                            }
                        };

                    } catch (Exception ex) {
                        Log.e(TAG, "could not create socket " + ex);
                        netSocket = null;
                    }

                    return netSocket;
                }
            };

            // createSocket waits on the future, so the call stays synchronous for its caller while
            // the network work runs on the service's executor thread.
            Future f = PTTService.getInstance().executorService.submit(callable);

            try {
                // The callable returns null on failure, so null can come back here without an
                // exception.
                return (PTTNetSocket) f.get();
            } catch (ExecutionException ex) {
                // After either exception the method falls through and returns whatever netSocket
                // holds at that moment.
                Log.e(TAG, "failed to connect " + ex);
            } catch (InterruptedException ex2) {
                Log.e(TAG, "failed to connect " + ex2);
            }

        } else {

            Log.e(TAG, "failed to connect service null");
        }

        return netSocket;
    }

    @Override
    public ObjectStore newStore(String pCompartment) {
        // The store name joins user name and compartment with a dot, so user "u1" and compartment
        // "log" give "u1.log".
        return new AndroidFileObjectStore(getUsername() + '.' + pCompartment,
                context);
    }

    /**
     * Converts the stored value according to its runtime type, for example Integer 200 becomes
     * "200" and Boolean true becomes "true". A missing key, a type outside the five checked, or
     * any exception (such as a null value) yields null.
     */
    @Override
    public String getProperty(String pKey) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        try {
            Map<String, ?> map = prefs.getAll();
            if (!map.containsKey(pKey))
                return null;
            if (map.get(pKey).getClass().equals(Boolean.class))
                return String.valueOf(prefs.getBoolean(pKey, false));
            if (map.get(pKey).getClass().equals(Integer.class))
                return String.valueOf(prefs.getInt(pKey, 0));
            if (map.get(pKey).getClass().equals(Float.class))
                return String.valueOf(prefs.getFloat(pKey, 0f));
            if (map.get(pKey).getClass().equals(String.class))
                return String.valueOf(prefs.getString(pKey, null));
            if (map.get(pKey).getClass().equals(Long.class))
                return String.valueOf(prefs.getLong(pKey, 0));
        } catch (Exception ex) {
        }
        return null;
    }

    @Override
    public void setProperty(String name, String value) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Values are always stored as strings, so getProperty later reads them through its String
        // branch. commit writes them before it returns.
        editor.putString(name, value);
        editor.commit();
    }

    @Override
    public void resetUserData() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only keys starting with "user." are removed. The removals collect in the editor and take
        // effect together at commit.
        Set<String> keySet = prefs.getAll().keySet();
        for (String key : keySet) {
            if (key.startsWith("user.")) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    @Override
    public PTTPlatform getPlatform() {
        // Returns the port platform when the os.name property is "qnx", otherwise Android.
        if (System.getProperty("os.name").equals("qnx")) {
            return PTTPlatform.PLATTFORM_BLACKBERRY_10_PORT;
        } else {
            return PTTPlatform.PLATTFORM_ANDROID;
        }
    }

    @Override
    public PTTClientType getClientType() {
        // Same lookup as the static clientType method.
        return PTTClientType.findByName("easytalk_yt");
    }

    @Override
    public boolean haltCall() {

        // Delegates to the service singleton.
        return PTTService.getInstance().haltCall();

    }

    /**
     * Maps a status id to its tinted {icon, frame} pair, so every row showing that status reuses
     * the same two drawables.
     */
    private SparseArray<BitmapDrawable[]> statusIconCache = new SparseArray<BitmapDrawable[]>();


    public static PTTClientType clientType() {
        return PTTClientType.findByName("easytalk_yt");
    }

    /**
     * The row must contain statusIcon, statusFrame and avatar views. The avatar is always
     * requested from the service's cache, the status images are set only when a descriptor is
     * given, and the avatar view is returned.
     */
    public ImageView buildStatusImage(View row, PTTService pttService, StatusDescriptor pStatusDescriptor,
                                      String userId) {
        ImageView icon = (ImageView) row.findViewById(R.id.statusIcon);
        ImageView frame = (ImageView) row.findViewById(R.id.statusFrame);
        ImageView avatar = (ImageView) row.findViewById(R.id.avatar);
        PTTClient client = pttService.getClient();
        pttService.avatarCache.getAvatar(avatar, client, userId);
        // Set the status image
        if (pStatusDescriptor != null) {

            BitmapDrawable statusIcon;
            BitmapDrawable statusFrame;

            if (this.statusIconCache.get(pStatusDescriptor.statusId) == null) {
                // mutate keeps the color filter from changing other drawables that load the same
                // resource.
                statusIcon = (BitmapDrawable) this.context.getResources()
                        .getDrawable(R.drawable.icon_mask).mutate();
                // The color comes from iconId but the cache key is statusId, so a status id keeps
                // the color of the first iconId seen for it.
                int argbColor = PTTStatusColors
                        .getARGBColor(pStatusDescriptor.iconId);
                // MULTIPLY tints the mask by multiplying its pixels with the status color.
                statusIcon
                        .setColorFilter(argbColor, PorterDuff.Mode.MULTIPLY);

                statusFrame = (BitmapDrawable) this.context.getResources()
                        .getDrawable(R.drawable.frame_mask).mutate();
                statusFrame
                        .setColorFilter(argbColor, PorterDuff.Mode.MULTIPLY);

                this.statusIconCache.put(pStatusDescriptor.statusId,
                        new BitmapDrawable[]{statusIcon, statusFrame});

            } else {

                statusIcon = (this.statusIconCache.get(pStatusDescriptor.statusId))[0];
                statusFrame = (this.statusIconCache.get(pStatusDescriptor.statusId))[1];
            }

            // Color 0 is fully transparent, so only the tinted drawable shows.
            icon.setBackgroundColor(0);
            icon.setImageDrawable(statusIcon);
            frame.setBackgroundColor(0);
            frame.setImageDrawable(statusFrame);
        }
        return avatar;

    }

}
