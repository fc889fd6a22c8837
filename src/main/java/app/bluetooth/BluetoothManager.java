/*
 * Keeps one shared manager that owns at most one RFCOMM server and one client. Each start method
 * stops and drops the previous endpoint, then only constructs the new one, so callers must fetch
 * it through the getter and call start() themselves.
 */
package app.bluetooth;

import javax.bluetooth.UUID;

import app.bluetooth2.BluetoothPage;

public final class BluetoothManager {
  private static BluetoothManager instance = null;

  private RfcommServer server = null;
  private RfcommClient client = null;

  /**
   * Synchronized so that racing first calls create only one instance.
   */
  public static synchronized BluetoothManager getInstance() {
    if (instance == null) {
      instance = new BluetoothManager();
    }
    return instance;
  }

  public final void startServer(String uuid, BluetoothPage listener,
      BluetoothPage errorListener) {
    if (this.server != null) {
      this.server.stop();
      this.server = null;
    }
    this.server = new RfcommServer(uuid, listener, errorListener);
  }

  public final void startClient(UUID[] uuids, BluetoothPage listener,
      BluetoothPage errorListener, BluetoothPage deviceListener) {
    if (this.client != null) {
      this.client.stop();
      this.client = null;
    }
    this.client = new RfcommClient(uuids, listener, errorListener,
        deviceListener);
  }

  /**
   * Null until startServer has been called.
   */
  public final MessageChannel getServer() {
    return this.server;
  }

  public final MessageChannel getClient() {
    return this.client;
  }
}
