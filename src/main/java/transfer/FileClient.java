package transfer;

import android.net.Uri;

import com.renvivex.log.loglib.XLog;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.AppContext;
import callback.SaveCallback;

/**
 * Receives a file that the receiver shares: connects to the receiver's file port, then reads
 * fileSize bytes into the target (a content Uri or a file path) and reports to the save callback.
 */
public class FileClient {

    private static final String TAG = "FileClient";
    /**
     * Bounds only the connect; no read timeout is set on the socket.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private final String ip;
    private final int port;
    private final Object target;
    private final long fileSize;
    /**
     * Created once per client; a Socket that has been closed cannot connect again, so a new client
     * is needed.
     */
    private final Socket socket = new Socket();
    private SaveCallback saveCallback;

    public FileClient(String ip, int port, Object target, long fileSize) {
        this.ip = ip;
        this.port = port;
        this.target = target;
        this.fileSize = fileSize;
    }

    public void setSaveCallback(SaveCallback saveCallback) {
        this.saveCallback = saveCallback;
    }

    /**
     * Connects (blocking) and starts receiving on a thread of its own; false if the receiver
     * could not be reached.
     */
    public boolean connect() {
        try {
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            XLog.error(TAG, "connect " + ip + ":" + port + " failed: " + e);
            return false;
        }
        // The transfer runs off the caller's thread, and both save callbacks are called on this
        // thread.
        new Thread(this::receive, TAG).start();
        return true;
    }

    /**
     * The local port of the connection, by which the receiver knows it.
     */
    public int getPort() {
        // This is -1 until the socket is bound, that is, before connect succeeds.
        return socket.getLocalPort();
    }

    /**
     * Closing the socket makes a read blocked in receive throw, which is then reported as a save
     * error.
     */
    public void disconnect() {
        try {
            socket.close();
        } catch (IOException e) {
            XLog.error(TAG, "close failed: " + e);
        }
    }

    private void receive() {
        // Both streams are closed before either callback runs, so the target is complete when
        // onSaveFinished gets it.
        try (InputStream in = socket.getInputStream(); OutputStream out = openTarget()) {
            byte[] buffer = new byte[8192];
            // A fileSize of 0 or less reads nothing, yet still creates the target and reports
            // success.
            long left = fileSize;
            while (left > 0) {
                // It never asks for more than is left, so bytes past fileSize stay unread; the
                // cast cannot overflow because the min is at most 8192.
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                // A stream that ends before fileSize bytes is an error, not a short file.
                if (read < 0) {
                    throw new EOFException((fileSize - left) + " of " + fileSize + " bytes received");
                }
                out.write(buffer, 0, read);
                left -= read;
            }
        } catch (IOException e) {
            // This also covers a failure to open the target; a partly written target is left as it
            // is.
            if (saveCallback != null) {
                saveCallback.onSaveError(e);
            }
            return;
        }
        if (saveCallback != null) {
            saveCallback.onSaveFinished(target);
        }
    }

    private OutputStream openTarget() throws IOException {
        // A Uri target goes through the content resolver; any other target must be a String path.
        if (target instanceof Uri) {
            OutputStream out = AppContext.getInstance().getContext().getContentResolver().openOutputStream((Uri) target);
            // openOutputStream may return null; it is turned into an exception so the error
            // callback reports it.
            if (out == null) {
                throw new FileNotFoundException(target.toString());
            }
            return out;
        }
        File file = new File((String) target);
        // The result of mkdirs is not checked, so a failure to create the directory surfaces from
        // FileOutputStream.
        file.getParentFile().mkdirs();
        return new FileOutputStream(file);
    }
}
