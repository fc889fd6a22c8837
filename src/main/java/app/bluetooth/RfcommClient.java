/*
 * Finds nearby Bluetooth devices, connects to a chosen one over RFCOMM and exchanges
 * length-prefixed messages with it. start() runs a thread that begins a device inquiry and blocks
 * until inquiryCompleted wakes it, and each device found is passed to the device listener.
 * connectTo then searches that device's services and waits on servicesLock until
 * serviceSearchCompleted marks the search done. It opens the first record that has a connection
 * URL and reads frames on the calling thread until stop() clears running.
 */
package app.bluetooth;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import app.bluetooth2.BluetoothPage;

public final class RfcommClient implements MessageChannel, Runnable,
    DiscoveryListener {
  /**
   * Both fields hold the last payload given to send, decoded as UTF-8; being static, they are
   * shared by every client instance.
   */
  public static String sentMessage = "";
  public static String lastMessage = "";
  private DiscoveryAgent agent;
  /**
   * Static, so each constructor replaces the UUIDs searched for by all client instances.
   */
  private static UUID[] serviceUUIDs = null;
  private Vector services = new Vector();
  private StreamConnection connection = null;
  private DataInputStream input;
  private DataOutputStream output;
  /**
   * Counts consecutive failed reads; more than five in a row ends the connection.
   */
  private int failCount = 0;
  /**
   * Guards searchDone; connectTo waits on it and serviceSearchCompleted notifies it.
   */
  private Object servicesLock = new Object();
  private boolean searchDone;
  private volatile boolean running = true;
  private BluetoothPage listener = null;
  private BluetoothPage errorListener;
  private BluetoothPage deviceListener;
  private Thread thread;
  private LocalDevice localDevice;
  /**
   * Serializes send so that one frame's header and payload never interleave with another frame's.
   */
  private Object sendLock;

  // Each message is sent as a two-byte big-endian length followed by the payload.
  public final void send(byte[] data) {
    // Example: a 300-byte payload gives header bytes 1 and 44 (1 * 256 + 44); the header holds
    // only the low 16 bits of the length.
    try {
      lastMessage = new String(data, "UTF-8");
      try {
        synchronized (this.sendLock) {
          sentMessage = new String(data, "UTF-8");
          byte[] b = new byte[2];
          b[0] = (byte) (data.length >> 8);
          b[1] = (byte) data.length;
          this.output.write(b);
          this.output.write(data);
          this.output.flush();
        }
      } catch (RuntimeException e) {
        // Runtime failures are printed, not thrown, such as writing before connectTo has opened
        // the output stream.
        e.printStackTrace();
      }
    } catch (IOException e) {
      // IOExceptions, including the UTF-8 decoding steps, leave unchecked through sneakyThrow.
      throw sneakyThrow(e);
    }
  }

  public RfcommClient(UUID[] uuids, BluetoothPage listener,
      BluetoothPage errorListener, BluetoothPage deviceListener) {
    this.errorListener = errorListener;
    this.deviceListener = deviceListener;
    this.thread = null;
    this.localDevice = null;
    this.sendLock = new Object();

    // Without UUIDs, the search uses two built-in default UUIDs.
    if (uuids == null) {
      serviceUUIDs = new UUID[2];
      serviceUUIDs[0] = new UUID(4353L);
      serviceUUIDs[1] = new UUID(3L);
    } else {
      serviceUUIDs = uuids;
    }
    this.listener = listener;
  }

  public final void start() {
    // The thread only runs the inquiry; connecting and reading happen in connectTo on whichever
    // thread calls it.
    this.running = true;
    new Thread(this).start();
  }

  public final void stop() {
    // Clearing running first lets the read loop in connectTo exit; exceptions from closing are
    // ignored.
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
      this.running = false;
      if (this.connection != null) {
        this.connection.close();
        this.connection = null;
      }
      System.gc();
    } catch (Exception e) {
    }
    this.thread = null;
  }

  public final void run() {
    try {
      // Reports code 2 when the javax.bluetooth classes cannot be loaded.
      Class.forName("javax.bluetooth.RemoteDevice");
    } catch (ClassNotFoundException e) {
      this.errorListener.onError(2);
      e.printStackTrace();
      return;
    }

    this.localDevice = null;
    try {
      this.localDevice = LocalDevice.getLocalDevice();
    } catch (BluetoothStateException e) {
      this.errorListener.onError(0);
      e.printStackTrace();
      return;
    }

    // cancelInquiry and connectTo use agent, so they depend on run having reached this point.
    this.agent = this.localDevice.getDiscoveryAgent();
    try {
      this.agent.startInquiry(DiscoveryAgent.GIAC, this);
    } catch (BluetoothStateException e) {
      this.errorListener.onError(11);
      return;
    }

    // Keeps the thread alive until inquiryCompleted calls notify; run then returns and the thread
    // ends.
    synchronized (this) {
      try {
        wait();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public final void cancelInquiry() {
    this.agent.cancelInquiry(this);
  }

  public final void connectTo(RemoteDevice device) {
    // Clears records from any earlier search so that only this device's services are considered.
    this.services.removeAllElements();
    this.searchDone = false;
    try {
      // A null attribute set requests only the default service attributes.
      this.agent.searchServices(null, serviceUUIDs, device, this);
    } catch (BluetoothStateException e) {
      e.printStackTrace();
      this.errorListener.onError(10);
      return;
    } catch (RuntimeException e) {
      e.printStackTrace();
      this.errorListener.onError(10);
      return;
    }
    // The loop keeps waiting until serviceSearchCompleted has actually set searchDone.
    synchronized (this.servicesLock) {
      try {
        while (!this.searchDone) {
          this.servicesLock.wait();
        }
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
    if (this.services.size() == 0) {
      this.errorListener.onError(5);
      return;
    }
    ServiceRecord servRec = null;
    String connURL = null;

    int i;
    // Picks the first record that yields a URL; 0 and false ask for no authentication or
    // encryption and no master role.
    for (i = 0; i < this.services.size(); i++) {
      servRec = (ServiceRecord) this.services.elementAt(i);
      if (servRec != null) {
        connURL = servRec.getConnectionURL(0, false);
        if (connURL != null) {
          break;
        }
      }
    }
    // When i reaches size, no record gave a URL, and code 7 is reported.
    if (i == this.services.size()) {
      this.errorListener.onError(7);
      return;
    }

    try {
      this.connection = ((StreamConnection) Connector.open(connURL));
      this.input = this.connection.openDataInputStream();
      this.output = this.connection.openDataOutputStream();
    } catch (Exception e) {
      e.printStackTrace();
      // stop() releases any streams that were already opened before code 11 is reported.
      stop();
      this.errorListener.onError(11);
      return;
    }

    this.listener.onConnectionEvent(1);

    // The first frame sent is a length of 2 followed by two zero bytes.
    byte[] b = new byte[2];

    for (i = 0; i < b.length; i++) {
      b[i] = 0;
    }
    try {
      send(b);
    } catch (Exception e1) {
      e1.printStackTrace();
    }
    // Loops until stop() clears running.
    while (this.running)
      try {
        b = new byte[2];
        // At end of stream ret is -1, and the fresh zeroed buffer decodes as length 0.
        int ret = this.input.read(b);
        // Bytes are signed, so adding 256 restores 0..255; header bytes 1 and -1 give 256 + 255 =
        // 511.
        int len1 = b[0];
        if (len1 < 0)
          len1 += 256;
        int len2 = b[1];
        if (len2 < 0)
          len2 += 256;
        int len = (len1 << 8) + len2;
        b = new byte[len];
        this.input.readFully(b);
        // ret stays at -1 only when read hit end of stream, because len is then 0; any complete
        // frame, even an empty one, counts as success.
        ret += len;
        if (ret > 0) {
          this.failCount = 0;

          this.listener.onData(b);
        } else {
          // The sixth consecutive failure reports event 4 and stops the connection.
          this.failCount += 1;
          if (this.failCount > 5) {
            this.listener.onConnectionEvent(4);
            stop();
          }
        }
      } catch (IOException ex) {
        // Read errors count toward the same limit as end of stream.
        this.failCount += 1;
        if (this.failCount > 5) {
          this.listener.onConnectionEvent(4);
          stop();
        }
      } catch (RuntimeException e) {
        e.printStackTrace();
      }
  }

  public final void deviceDiscovered(RemoteDevice btDevice,
      DeviceClass cod) {
    this.deviceListener.addDevice(btDevice);
  }

  /**
   * Wakes the waiting run() and reports code 9 whatever discType is.
   */
  public final void inquiryCompleted(int discType) {
    System.out.println("start inquiry completed");
    System.out.println("complete inquary ");
    synchronized (this) {
      notify();
    }
    this.errorListener.onError(9);
  }

  public final void serviceSearchCompleted(int transID, int respCode) {
    System.out.println("complete service Search");
    // Sets searchDone under the lock and wakes connectTo; respCode is not examined.
    synchronized (this.servicesLock) {
      this.searchDone = true;
      this.servicesLock.notifyAll();
      System.out.println("共发现" + this.services.size() + "个服务\n");
    }
  }

  /**
   * May be called several times per search; records accumulate in services.
   */
  public final void servicesDiscovered(int transID, ServiceRecord[] serviceRecord) {
    System.out.println("get server");
    for (int i = 0; i < serviceRecord.length; i++) {
      this.services.addElement(serviceRecord[i]);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to the type parameter is unchecked, so the exception is rethrown as is; the return
    // type only lets callers write throw.
    throw (T) thrown;
  }
}
