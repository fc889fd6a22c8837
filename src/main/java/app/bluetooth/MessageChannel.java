/*
 * Send, start and stop operations that both RFCOMM endpoints implement.
 */
package app.bluetooth;

public interface MessageChannel {
  public abstract void send(byte data[]);

  public abstract void stop();

  public abstract void start();
}
