/*
 * Opens a TLS WebSocket for a numbered slot and collects its text messages into a shared response
 * buffer. The constructor takes an optional client-certificate marker out of the URL and copies
 * the named PKCS12 asset to storage. It loads that file as both key and trust material, builds an
 * OkHttp client and a request with the given headers, and starts the socket. It then polls briefly
 * for the listener to mark the slot open. The static slot arrays are shared by every instance and
 * by the listener callbacks, so one slot index ties a connector, its socket and its flags
 * together.
 */
package app.websocket;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.ixveren.myav.MyAV;

import reply.ResponseBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketConnector {

    /**
     * Row in MyAV.bufferConfig and index into ResponseBuffer's arrays, read by the listener. It is
     * set only when the constructor actually connects, so otherwise it stays 0.
     */
    public int bufferIndex;
    /**
     * Slot in the static arrays below. It must be 0 to 79, or the first array access in the
     * constructor throws.
     */
    public int socketIndex;
    /**
     * The slot keeps the socket most recently started for that index.
     */
    public static WebSocket[] webSockets = new WebSocket[80];
    /**
     * Starts as null and is defaulted to false by the first constructor for the slot. The listener
     * sets it true on open and false on closing, failure or close.
     */
    public static Boolean[] openFlags = new Boolean[80];
    public static Boolean[] connectingFlags = new Boolean[80];
    /** The client keys that createTrustManager recovers from the keystore. */
    private KeyManager[] keyManagers;


    /**
     * Connects only when the slot is neither open nor already connecting; otherwise it returns at
     * once with no fields set. When it does connect, it blocks the caller for up to about a
     * second.
     */
    public WebSocketConnector(Activity a, Context c, String url, int bufferIndex, String user, int socketIndex, List<String> headers) {

        // Both flags are defaulted because unboxing a null Boolean in the test below would throw
        // NullPointerException.
        if (openFlags[socketIndex]==null) openFlags[socketIndex]=false;
        if (connectingFlags[socketIndex]==null) connectingFlags[socketIndex]=false;

        if( ( !openFlags[socketIndex] ) && ( !connectingFlags[socketIndex] )){
            connectingFlags[socketIndex] = true;
            try {
            this.socketIndex = socketIndex;
            this.bufferIndex = bufferIndex;
            String certName = "";
            String certPassword = "";

            if (url.contains("<cert--")) {
                String[] urlParts = url.split("--");  // the URL format is: <cert--certFileName--password-->example.com
                certName = urlParts[1];
                certPassword = urlParts[2];
                url = url.replace("<cert--" + certName + "--" + certPassword + "-->", "");
            }

            // strip the auth token placeholder
            if (url!=null){
            	url = url.replace("&token=<authcookie>", "");
            }

            // These stay null unless the whole TLS set-up succeeds; the builder below only
            // installs them when they are non-null.
            SSLSocketFactory sslSocketFactory = null;
            X509TrustManager tm = null;
            KeyStore keyStore;
            try {
                keyStore = loadKeyStore(a, c, certName, certPassword, "PKCS12");

                try {
                    // Security failures below abort construction with an unchecked exception.
                    // KeyStore and I/O failures, such as a URL without a certificate, are only
                    // printed, which leaves sslSocketFactory and tm null and the client on its
                    // default TLS set-up.
                    tm = createTrustManager(keyStore, certPassword);

                    try {
                        // Failures to update the security provider are only printed, and set-up
                        // goes on with the current provider.
                        ProviderInstaller.installIfNeeded(c);
                    } catch (GooglePlayServicesRepairableException e) {
                        e.printStackTrace();
                    } catch (GooglePlayServicesNotAvailableException e) {
                        e.printStackTrace();
                    }
                    final SSLContext sslContext = SSLContext.getInstance("SSL");
                    // The keystore's keys are presented as the client certificate, and its
                    // certificates are the trusted ones.
                    sslContext.init(keyManagers, new TrustManager[]{tm}, new SecureRandom());
                    sslSocketFactory = sslContext.getSocketFactory();
                } catch (GeneralSecurityException e) {
                    throw new RuntimeException(e);
                }
            } catch (KeyStoreException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Delegates to the platform default verifier, so hostnames are checked exactly as
            // HttpsURLConnection checks them.
            HostnameVerifier myHostnameVerifier = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            if (sslSocketFactory != null) clientBuilder.sslSocketFactory(sslSocketFactory, tm);
            // Read and write time out after 10 seconds and a ping is sent every 2 seconds. A
            // failed connection is not retried by the client.
            OkHttpClient client = clientBuilder.readTimeout(10000, TimeUnit.MILLISECONDS)
                    .pingInterval(2000, TimeUnit.MILLISECONDS)
                    .hostnameVerifier(myHostnameVerifier)
                    .retryOnConnectionFailure(false)
                    .writeTimeout(10000, TimeUnit.MILLISECONDS)
                    .build();

            // The listener is an inner class, so its callbacks read this instance's socketIndex
            // and bufferIndex.
            SocketListener socketListener = new SocketListener();

            Request.Builder requestBuilder = new Request.Builder();

            requestBuilder.url(url);
            // Each entry must have the form "Name,@Value". For example, "Authorization,@Bearer x"
            // sets header Authorization to "Bearer x". An entry without ",@" makes headerPair[1]
            // throw, and a repeated name keeps only the last value.
            if (headers!=null){
                int s = headers.size();
                for (int i = 0; i < s; i++) {
                    String header = headers.get(i);
                    String[] headerPair = header.split(",@");
                    requestBuilder.header(headerPair[0], headerPair[1]);
                }
            }

            Request request = requestBuilder.build();

            // newWebSocket returns immediately; the connection is made in the background and
            // reported through socketListener.
            webSockets[socketIndex] = client.newWebSocket(request, socketListener);
            int ix=0;
            // Ends when onOpen sets the flag or after 10 sleeps of 100 ms. The constructor returns
            // either way, so callers must check openFlags to know whether the socket opened.
            while(openFlags != null && (!openFlags[socketIndex])){
                if (ix>=10) break;
                // Wait up to about one second for the webSocket to open.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt is only printed, and the loop keeps counting.
                    e.printStackTrace();
                }
                ix++;
            }

            } finally {
            // This is cleared only after the wait, or when setup throws, so a constructor for the
            // same slot during the wait skips the connect.
            connectingFlags[socketIndex]=false;
            }
        }
    }






    /**
     * Builds key managers and a trust manager from the same keystore. As a side effect it stores
     * the key managers in keyManagers, so it must run before sslContext.init reads that field. The
     * password unlocks the private keys for the key manager factory. If the factory gives anything
     * but exactly one X509TrustManager, an unchecked IllegalStateException escapes the
     * constructor.
     */
    private X509TrustManager createTrustManager(KeyStore store, String password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException{


        char[] passwordCharArray = password.toCharArray();


        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(store, passwordCharArray);
        keyManagers = keyManagerFactory.getKeyManagers();

        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(store);

        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        if(trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
            throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
        }

        return (X509TrustManager)trustManagers[0];
    }




    /**
     * Copies asset "certs/<certName>.p12" to the storage path, then loads the keystore from that
     * copy. A missing asset or an unwritable target throws IOException to the caller. Load
     * failures are only printed, and the keystore is returned anyway. The certs directory must
     * already exist, because FileOutputStream does not create it.
     */
    KeyStore loadKeyStore(Activity a, Context c, String certName, String certPassword, String certType) throws IOException, KeyStoreException {
        KeyStore keyStore = KeyStore.getInstance(certType);
        char[] certPasswordCharArray = certPassword.toCharArray();

        // copy the certificate from the assets to storage before loading it
        InputStream in = c.getAssets().open("certs/"+certName+".p12");
        File certFile =  new File (MyAV.storagePath+"certs/" + certName + ".p12");
        certFile.setWritable(true);
        FileOutputStream out = new FileOutputStream(certFile);
        byte[] buffer = new byte[1024];
        int read;
        // read returns -1 at end of stream, which ends the copy.
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        out.flush();
        out.close();

        in.close();
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(MyAV.storagePath+"certs/" + certName + ".p12");
            keyStore.load(stream, certPasswordCharArray);

        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes the stream whether or not the load succeeded.
            if (stream != null) stream.close();
        }
        return keyStore;
    }


    public final class SocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            // Set first so the constructor's wait loop can end as early as possible.
            openFlags[socketIndex]=true;
            System.out.println("LG===WSS==onOpen=wsnum=" + socketIndex);
            int storeBufferSize= 0;
            try {
                // Column 15 of the buffer's config row gives the capacity. A non-numeric value
                // falls back to 54321, which skips allocation below.
                storeBufferSize = Integer.parseInt(MyAV.bufferConfig[bufferIndex][15]);
            } catch (NumberFormatException nfe){
                System.out.println("Buffersize isn't a number???");
                storeBufferSize=54321;
            }

            if (storeBufferSize != 54321) {
                // Example: with a size of 1000, the increase is 100 and the new buffer's capacity
                // is 1000 + 100 + 100 = 1200.
                int storeBufferIncrease = (int) (0.1 * storeBufferSize);
                StringBuilder strBuf = ResponseBuffer.buffers[bufferIndex];
                // A buffer is allocated only if the slot is empty, so text already collected
                // survives a reconnect.
                if (strBuf==null) ResponseBuffer.buffers[bufferIndex] = new StringBuilder(storeBufferSize + storeBufferIncrease + 100);
            }

            MyAV.socketStatus[socketIndex][0][11]="1";
        }

        @Override
        public void onMessage(WebSocket webSocket, String s) {
            // A message is stored only for bufferIndex below 41 and only once a buffer exists;
            // otherwise it is dropped. latest holds just the last message, while buffers
            // accumulate all of them.
            if (bufferIndex<41 && ResponseBuffer.buffers[bufferIndex]!=null) {
                ResponseBuffer.latest[bufferIndex]=s;
                ResponseBuffer.buffers[bufferIndex].append(s);
            }

        }

        /**
         * Binary frames are ignored.
         */
        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            openFlags[socketIndex]=false;
            System.out.println("LG===WSS==Closing: " + code + " " + reason);
            // Answers the peer's close with normal status 1000 so the closing handshake completes.
            webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            System.out.println("LG===WSS===failure====wssNum= " + socketIndex + " response=" + response);
            // Clearing the flag lets a later constructor for this slot connect again.
            openFlags[socketIndex]=false;
            t.printStackTrace();
        }
        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            System.out.println("LG===WSS===Rec wsnum="+socketIndex+"CLOSED!");
            // The flag is cleared here too, since the socket may close without passing through
            // onClosing.
            openFlags[socketIndex]=false;
        }
    }



}
