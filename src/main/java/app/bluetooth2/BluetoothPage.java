/*
 * Runs a Bluetooth link page as a state machine that render drives once per frame, in either
 * server mode (-1) or client mode (any other mode, reset treating -2 as client). State 0 starts
 * the server or a client device search through BluetoothManager and stores the channel it gets
 * back. The synchronized callbacks onConnectionEvent and onError, and render itself, only write
 * message and nextState, and commitState moves nextState into state, so each change of state
 * happens at that one point. In client mode, addDevice fills the device list, searchPhase decides
 * what the back and select keys do, and a SearchTask thread is started for a chosen entry.
 * Received bytes go to the screen as text, and sendText works only while connected.
 */
package app.bluetooth2;

import java.util.Vector;

import app.bluetooth.BluetoothManager;
import app.bluetooth.MessageChannel;
import app.bluetooth.RfcommClient;
import app.game.Device;
import javax.bluetooth.RemoteDevice;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class BluetoothPage {
    private GameCanvas screen = null;
    private int kind = 0;
    private MessageChannel connection = null;
    /**
     * Values used: 0 start, 1 connected, 2 message shown after an error or a broken link, 3 server
     * waiting, 4 client device list.
     */
    private int state;
    /**
     * A value of -1 means no change is pending. commitState ignores any negative value.
     */
    private int nextState;
    private int previousState;
    /**
     * In reset only -2 counts as client, but render treats every mode other than -1 as client.
     */
    private int mode;
    private GameCanvas parentScreen;
    private String message = "";
    // 1 = searching, 0 = search finished, 2 = connecting to a chosen device
    private int searchPhase = 0;
    private Vector devices;
    private int selectedIndex;
    private String[] selection;
    private String[] deviceNames = null;

    public BluetoothPage(int mode, GameCanvas screen, int kind, GameCanvas parentScreen) {
        this.screen = screen;
        this.nextState = -1;
        this.previousState = -1;
        this.mode = mode;
        this.kind = kind;
        this.parentScreen = parentScreen;
        this.reset();
    }

    /**
     * Puts state back to 0. In client mode (-2) it also makes a new empty device list (capacity 5,
     * grows by 5), restarts searchPhase at 1, and drops the selection and the connection reference
     * without stopping that connection.
     */
    private void reset() {
        this.state = 0;
        if (this.mode == -2) {
            this.devices = new Vector(5, 5);
            this.searchPhase = 1;
            this.selectedIndex = 0;
            this.selection = null;
            this.connection = null;
        }
    }

    public final void disconnect() {
        if (this.connection != null) {
            this.connection.stop();
            this.connection = null;
        }
        this.state = 0;
    }

    /**
     * Applies the change that render or a callback put in nextState and keeps the old state in
     * previousState. Entering state 0 runs reset, so the next render starts a new server or
     * search.
     */
    public final synchronized void commitState() {
        if (this.nextState < 0) {
            return;
        }
        this.previousState = this.state;
        this.state = this.nextState;
        this.nextState = -1;
        switch (this.state) {
            case 0: {
                this.reset();
            }
        }
    }

    /**
     * Example in server mode: in state 0, render sets nextState to 3. The next commitState moves
     * the page to state 3, which shows the waiting message until the back key (-7) disconnects and
     * asks for the Bluetooth scene.
     */
    public final void render(Graphics graphics) {
        switch (this.state) {
            case 0: {
                this.reset();
                // mode -1 acts as server, otherwise as client searching for devices
                if (this.mode == -1) {
                    this.nextState = 3;
                    this.message = "正在等待客户端连接...";
                    // This page is passed to startServer in two argument positions. The channel is
                    // then taken from getServer and started here.
                    BluetoothManager.getInstance().startServer("f0e0d0c0b0a090807060504030201000", this, this);
                    this.connection = BluetoothManager.getInstance().getServer();
                    this.connection.start();
                    return;
                }
                this.nextState = 4;
                this.searchPhase = 1;
                // Here searchPhase is set to 1 again, so the list title reads as searching until
                // onError ends the search.
                BluetoothManager.getInstance().startClient(null, this, this, this);
                this.connection = BluetoothManager.getInstance().getClient();
                this.connection.start();
                return;
            }
            case 1: {
                this.screen.showMessage(this.message);
                return;
            }
            case 2: {
                this.screen.showMessage(this.message);
                switch (GameCanvas.directionKey(Device.savedKey)) {
                    case -7: {
                        this.disconnect();
                        GameCanvas.requestScene(GameCanvas.SCENE_BLUETOOTH);
                        return;
                    }
                }
                return;
            }
            case 3: {
                // Here the raw key code is tested.
                this.screen.showMessage(this.message);
                // Unlike the other states, this one compares the saved key without passing it
                // through directionKey.
                switch (Device.savedKey) {
                    case -7: {
                        this.disconnect();
                        GameCanvas.requestScene(GameCanvas.SCENE_BLUETOOTH);
                        return;
                    }
                }
                return;
            }
            case 4: {
                String title = null;
                // The title comes from searchPhase. Phase 1 shows the searching title. Any other
                // phase shows either the no-device title or the list title, depending on whether
                // devices is empty.
                if (this.searchPhase == 1) {
                    title = "正在搜索设备";
                } else {
                    title = this.devices.size() == 0 ? "没有发现蓝牙设备" : "设备列表";
                }
                // deviceNames stays null until the first addDevice call, so the options list may
                // be given null.
                this.screen.showOptions(title, this.deviceNames, this.selectedIndex);
                if (this.selection != null && this.selection.length > 0) {
                    this.screen.showBanner(this.selection[0]);
                }
                this.handleKey();
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Handles keys on the client device list. What each key does depends on searchPhase: 1 means
     * searching, 0 means finished, 2 means connecting.
     */
    private void handleKey() {
        switch (GameCanvas.directionKey(Device.savedKey)) {
            case -7: {
                // After the search is finished, back casts connection to RfcommClient to cancel
                // the inquiry and then stops the channel. If this throws, the trace is printed and
                // the scene stays as it is.
                if (this.searchPhase == 0) {
                    try {
                        ((RfcommClient) this.connection).cancelInquiry();
                        this.connection.stop();
                        GameCanvas.requestScene(GameCanvas.SCENE_BLUETOOTH);
                        return;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    return;
                }
                this.disconnect();
                GameCanvas.requestScene(GameCanvas.SCENE_BLUETOOTH);
                return;
            }
            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                // A select key during the search only cancels the inquiry. With a finished,
                // non-empty list it starts a SearchTask for the chosen entry. While connecting it
                // goes back to the finished list and clears the banner. A finished, empty list
                // ignores the key.
                if (this.searchPhase == 1) {
                    ((RfcommClient) this.connection).cancelInquiry();
                    return;
                }
                if (this.searchPhase == 0 && this.devices.size() > 0) {
                    new Thread(new SearchTask(this)).start();
                    return;
                }
                if (this.searchPhase != 2) return;
                this.searchPhase = 0;
                this.selection = null;
                return;
            }
            case -2: {
                // This keeps selectedIndex at most size - 1. With 3 devices it stops at 2. With
                // none, size - 1 is -1, so the index stays at 0.
                if (this.selectedIndex >= this.devices.size() - 1) return;
                this.selectedIndex++;
                return;
            }
            case -1: {
                if (this.selectedIndex <= 0) return;
                this.selectedIndex--;
                return;
            }
        }
    }

    /**
     * If decoding fails, only the mode and the stack trace are printed, and the screen is left
     * unchanged.
     */
    public final void onData(byte[] data) {
        try {
            // Incoming bytes are decoded as UTF-8, the charset sendText encodes with.
            String text = new String(data, "UTF-8");
            this.screen.setMessage(text);
            return;
        }
        catch (Exception e) {
            System.out.println(new StringBuffer().append("rec data err:").append(this.mode).toString());
            e.printStackTrace();
        }
    }

    /**
     * Event 1 moves to the connected state 1 and event 4 to the message state 2. Each also calls
     * screen.onChoice, with 1 or 0. All other events are ignored.
     */
    public final synchronized void onConnectionEvent(int event) {
        if (event == 1) {
            this.message = "连接成功";
            this.nextState = 1;
            this.screen.onChoice(1);
            return;
        }
        if (event == 4) {
            this.message = "连接中断";
            this.nextState = 2;
            this.screen.onChoice(0);
            return;
        }
    }

    /**
     * The same code means different things in each mode. In server mode, an unknown code returns
     * to the waiting state 3 instead of reporting an error.
     */
    public final synchronized void onError(int code) {
        if (this.mode == -1) {
            switch (code) {
                case 0: {
                    this.message = "开启蓝牙失败，请确保您的蓝牙已开启";
                    this.nextState = 2;
                    break;
                }
                case 2: {
                    this.message = "您的手机不支持蓝牙";
                    this.nextState = 2;
                    break;
                }
                case 10: {
                    this.message = "开启蓝牙服务失败";
                    this.nextState = 2;
                    break;
                }
                case 11: {
                    this.message = "创建IO流失败";
                    System.out.println("创建IO流失败");
                    this.nextState = 2;
                    break;
                }
                default: {
                    this.message = "正在等待客户端接入";
                    this.nextState = 3;
                }
            }
        }
        // In client mode, every code ends with searchPhase at 0, including codes the switch does
        // not list. Code 9 only updates the names and leaves nextState alone, so the device list
        // stays on screen.
        if (this.mode == -2) {
            switch (code) {
                case 2: {
                    this.message = "您的手机不支持蓝牙";
                    this.nextState = 2;
                    break;
                }
                case 0: {
                    this.message = "开启蓝牙失败，请确保您的蓝牙已开启";
                    this.nextState = 2;
                    break;
                }
                case 5: {
                    this.message = "没有发现相关服务，连接失败";
                    this.nextState = 2;
                    break;
                }
                case 12: {
                    this.message = "启动设备搜索错误";
                    this.nextState = 2;
                    break;
                }
                case 10: {
                    this.message = "启动服务搜索错误";
                    this.nextState = 2;
                    break;
                }
                case 11: {
                    this.message = "创建IO流失败";
                    this.nextState = 2;
                    break;
                }
                case 7: {
                    this.message = "服务中没有发现可用的url";
                    this.nextState = 2;
                    break;
                }
                case 9: {
                    // search finished: replace addresses with friendly names
                    this.searchPhase = 0;
                    try {
                        for (int i = 0; i < this.devices.size(); ++i) {
                            // This replaces the address entries that addDevice wrote. With false,
                            // the friendly name is not forced to be fetched from the remote device
                            // again. If any lookup throws, the loop stops and the later entries
                            // keep their addresses.
                            this.deviceNames[i] = ((RemoteDevice)this.devices.elementAt(i)).getFriendlyName(false);
                        }
                    }
                    catch (Exception e) {
                        System.out.println("add device error!");
                        e.printStackTrace();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            this.searchPhase = 0;
        }
    }

    public final int getState() {
        return this.state;
    }

    /**
     * Outside the connected state 1 the text is dropped without any message. Text is sent as
     * UTF-8, the charset onData decodes with.
     */
    public final void sendText(String text) {
        if (this.state == 1) {
            try {
                this.connection.send(text.getBytes("UTF-8"));
                return;
            }
            catch (Exception e) {
                System.out.println("send data error!");
                e.printStackTrace();
            }
        }
    }

    /**
     * The name array is rebuilt in full on every call, so it always has one entry per device. A
     * device with no address is shown by its index, so the third one becomes "2".
     */
    public final void addDevice(RemoteDevice remoteDevice) {
        int i;
        this.devices.addElement(remoteDevice);
        try {
            this.deviceNames = new String[this.devices.size()];
            for (i = 0; i < this.devices.size(); ++i) {
                this.deviceNames[i] = ((RemoteDevice)this.devices.elementAt(i)).getBluetoothAddress();
                if (this.deviceNames[i] != null) continue;
                this.deviceNames[i] = new StringBuffer().append("").append(i).toString();
            }
        }
        catch (Exception e) {
            System.out.println("add device error!");
            e.printStackTrace();
        }
    }

    /**
     * The value argument is ignored. This always moves the page to phase 2 (connecting) and
     * returns 2.
     */
    static int setConnecting(BluetoothPage bluetoothPage, int value) {
        bluetoothPage.searchPhase = 2;
        return 2;
    }

    /**
     * Stores the selection and returns it. render shows its first entry as a banner, and a select
     * key during phase 2 clears it.
     */
    static String[] setSelection(BluetoothPage bluetoothPage, String[] selection) {
        bluetoothPage.selection = selection;
        return selection;
    }

    static String[] getSelection(BluetoothPage bluetoothPage) {
        return bluetoothPage.selection;
    }

    /**
     * These static accessors give other classes in the package the list position, the device list
     * and the live channel without exposing the fields themselves.
     */
    static int getSelectedIndex(BluetoothPage bluetoothPage) {
        return bluetoothPage.selectedIndex;
    }

    static Vector getDevices(BluetoothPage bluetoothPage) {
        return bluetoothPage.devices;
    }

    static MessageChannel getConnection(BluetoothPage bluetoothPage) {
        return bluetoothPage.connection;
    }
}
