/*
 * Accepts one RFCOMM connection at a time and exchanges length-prefixed messages with the peer.
 * start() launches run() on a new thread, which makes the device discoverable and opens a notifier
 * from the URL built in the constructor. It then repeatedly accepts a connection and reads frames
 * from it. The device is hidden while a peer is connected and made discoverable again before the
 * next accept. stop() clears running and sets stopped, ending both loops together.
 */
package app.bluetooth;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import app.bluetooth2.BluetoothPage;

public final class RfcommServer implements MessageChannel, Runnable {
  /**
   * Last received payload decoded as UTF-8, shared by every server instance.
   */
  public static String lastMessage = "";
  private StreamConnection connection = null;
  private LocalDevice localDevice = null;
  private DataOutputStream output;
  private DataInputStream input;
  /**
   * stopped ends the accept loop and running ends the per-connection read loop; stop() sets both.
   */
  private volatile boolean stopped = false;
  private StreamConnectionNotifier notifier;
  /**
   * The constructor replaces this with a URL built from the given UUID.
   */
  private String url = "btspp://localhost:F0E0D0C0B0A000908070605040302010;authenticate=false;encrypt=false;name=RFCOMM Server";
  private int failCount = 0;
  private volatile boolean running = true;
  private BluetoothPage listener = null;
  private BluetoothPage errorListener;
  private Thread thread = null;

  // Each message is sent as a two-byte big-endian length followed by the payload.
  public final void send(byte[] data) {
    // A 300-byte payload gets header bytes 1 and 44; IOExceptions leave unchecked through
    // sneakyThrow.
    try {
      byte[] b = new byte[2];
      b[0] = (byte) (data.length >> 8);
      b[1] = (byte) data.length;
      this.output.write(b);
      this.output.write(data);
      this.output.flush();
    } catch (IOException e) {
      throw sneakyThrow(e);
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
  }

  public RfcommServer(String uuid, BluetoothPage listener,
      BluetoothPage errorListener) {
    this.listener = listener;
    this.errorListener = errorListener;
    this.url = ("btspp://localhost:" + uuid + ";authenticate=false;encrypt=false;name=RFCOMM Server");
  }

  public final void start() {
    // A restart stops the old thread's resources and waits 500 ms before launching a new thread.
    if (this.thread != null) {
      stop();

      try {
        Thread.sleep(500L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    this.running = true;
    this.stopped = false;
    this.thread = new Thread(this);
    this.thread.start();
  }

  public final void stop() {
    this.running = false;
    try {
      if (this.output != null) {
        this.output.close();
        this.output = null;
      }
      if (this.input != null) {
        this.input.close();
        this.input = null;
      }
      this.stopped = true;
      this.running = false;
      if (this.connection != null) {
        this.connection.close();
        this.connection = null;
      }
      if (this.notifier != null) {
        this.notifier.close();
        this.notifier = null;
      }
      System.gc();
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.thread = null;
  }

  public final void run() {
    try {
      Class.forName("javax.bluetooth.LocalDevice");
    } catch (ClassNotFoundException e) {
      this.errorListener.onError(2);
      e.printStackTrace();
      return;
    }

    try {
      this.localDevice = LocalDevice.getLocalDevice();
      // Failure to get the device or make it discoverable is reported as code 0.
      this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
    } catch (Exception e) {
      this.errorListener.onError(0);
      return;
    }

    try {
      // Failure to open the notifier is reported as code 10.
      this.notifier = ((StreamConnectionNotifier) Connector.open(this.url));
    } catch (Exception e) {
      e.printStackTrace();
      this.errorListener.onError(10);
      return;
    }

    while (!this.stopped)
      try {
        // Made discoverable again before each accept, because it is hidden while a peer is
        // connected.
        this.localDevice.setDiscoverable(DiscoveryAgent.GIAC);
        // Blocks until a client connects.
        this.connection = this.notifier.acceptAndOpen();
        this.output = this.connection.openDataOutputStream();
        this.input = this.connection.openDataInputStream();
        try {
          // Hides the device from other inquiries during this connection; a failure here is only
          // printed.
          this.localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        } catch (BluetoothStateException e1) {
          e1.printStackTrace();
        }
        this.listener.onConnectionEvent(1);
        // Runs until stop() clears running, which also sets stopped and so ends the outer loop.
        while (this.running) {
          try {
            byte[] b = new byte[2];
            // Uses the client's framing: ret is -1 at end of stream, leaving length 0, and signed
            // header bytes are lifted by 256.
            int ret = this.input.read(b);
            int len1 = b[0];
            if (len1 < 0)
              len1 += 256;
            int len2 = b[1];
            if (len2 < 0)
              len2 += 256;
            int len = (len1 << 8) + len2;
            b = new byte[len];
            this.input.readFully(b);
            ret += len;
            // Any complete frame, even an empty one, resets the failure count.
            if (ret > 0) {
              this.failCount = 0;
              lastMessage = new String(b, "UTF-8");
              this.listener.onData(b);
            } else {
              // More than five consecutive failures report event 4 and stop the server.
              this.failCount += 1;
              if (this.failCount > 5) {
                this.listener.onConnectionEvent(4);
                stop();
              }
            }
          } catch (IOException ex) {
            this.failCount += 1;
            if (this.failCount > 5) {
              this.listener.onConnectionEvent(4);
              stop();
            }
          } catch (RuntimeException e) {
            e.printStackTrace();
          }
          try {
            // Pauses 100 ms after each read attempt.
            Thread.sleep(100L);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
      } catch (IOException e) {
        // A failed accept or stream open calls stop(), which sets stopped and ends the loop, and
        // then code 11 is reported.
        e.printStackTrace();
        stop();
        this.errorListener.onError(11);
      }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast lets any Throwable be rethrown unchanged.
    throw (T) thrown;
  }
}
