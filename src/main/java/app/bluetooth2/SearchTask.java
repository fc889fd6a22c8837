package app.bluetooth2;

import javax.bluetooth.RemoteDevice;

import app.bluetooth.RfcommClient;

/**
 * Connects a Bluetooth page in client mode to the device chosen in its list. It runs on its own
 * thread, because the service search and the reads that follow block.
 */
public final class SearchTask implements Runnable {
    private final BluetoothPage page;

    public SearchTask(BluetoothPage page) {
        this.page = page;
    }

    public void run() {
        RemoteDevice device = (RemoteDevice) BluetoothPage.getDevices(page).elementAt(BluetoothPage.getSelectedIndex(page));
        String name = device.getBluetoothAddress();
        try {
            name = device.getFriendlyName(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        BluetoothPage.setSelection(page, new String[] { name });
        BluetoothPage.setConnecting(page, 2);
        ((RfcommClient) BluetoothPage.getConnection(page)).connectTo(device);
    }
}
