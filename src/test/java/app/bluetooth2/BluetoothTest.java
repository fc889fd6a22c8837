/*
 * Plays a Bluetooth battle between two copies of the game over BlueCove's emulated stack and
 * checks the protocol pieces one by one. The first test starts the game as host in this JVM, which
 * serves the emulator's RMI registry on a free port. It then starts a second JVM whose main runs
 * guest, and matches the lines that JVM prints (board, cursor, scored, left) against the host's
 * own state. The other tests drive single parts: peer messages fed in through the hud, length
 * framing, the client's service search, a server restart, and what each side sends. Methods run in
 * name order because only the first test starts the game, and the later ones reuse
 * GameCanvas.board and its hud.
 */
package app.bluetooth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.bluetooth.BluetoothManager;
import app.bluetooth.MessageChannel;
import app.bluetooth.RfcommClient;
import app.bluetooth.RfcommServer;
import app.imagekit.FlowBoard;
import com.intel.bluetooth.BluetoothStack;

/**
 * A Bluetooth battle over BlueCove's emulated stack: the host runs in this JVM, which also serves
 * the stack's registry, and the guest in a second JVM that reports what it sees.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {
    /**
     * Entry point of the guest JVM. System.exit in the finally ends the process even while game or
     * Bluetooth threads still run. Stack traces go to stdout, but the host's reader keeps only
     * report lines, so a failed guest shows up on the host as a poll that times out with null.
     */
    public static void main(String[] args) {
        try {
            guest();
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        } finally {
            System.exit(0);
        }
    }

    /**
     * Both JVMs print or compare this string, so it must list cells in the same order on each
     * side: x from 1 to 12 outside, y from 1 to 6 inside, 72 values, each followed by a comma.
     */
    private static String board() {
        StringBuffer cells = new StringBuffer();
        for (int x = 1; x <= 12; x++) {
            for (int y = 1; y <= 6; y++) {
                cells.append(GameDriver.grid()[x][y]).append(',');
            }
        }
        return cells.toString();
    }

    /** From now on the channel writes each payload in two pieces, as a stream may deliver it. */
    private static void inPieces(MessageChannel channel) {
        // Keeps the channel's current stream and wraps it. A bulk write of 10 bytes goes out as 2
        // bytes, a flush and a 5 ms pause, then the other 8, so the peer's reader has to join
        // partial reads. Single-byte writes pass straight through.
        final OutputStream out = (OutputStream) GameDriver.get(channel, "output");
        GameDriver.set(channel, "output", new DataOutputStream(new OutputStream() {
            public void write(int b) throws IOException {
                out.write(b);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, Math.min(2, len));
                out.flush();
                GameDriver.sleep(5);
                if (len > 2) {
                    out.write(b, off + 2, len - 2);
                }
            }
        }));
    }

    /**
     * Moves the board's menu cursor with key -3 until it reaches item, then confirms with key -5.
     */
    private static void menuItem(int item) {
        while ((Integer) GameDriver.get(GameCanvas.board, "menuCursor") != item) {
            GameDriver.press(-3);
        }
        GameDriver.press(-5);
    }

    private static void guest() {
        GameDriver.start("memory");
        GameDriver.toMainMenu();
        GameCanvas.promptDisabled = true;
        GameDriver.menu(3, 12);
        GameDriver.menu(1, 13);
        // The link page is not a static here; it is read from the linkPage field of the board's
        // hud.
        final BluetoothPage page = (BluetoothPage) GameDriver.get(GameDriver.get(GameCanvas.board, "hud"), "linkPage");
        // Waits for the search to finish with at least one device listed, which here can only be
        // the host. The wait is long because the inquiry runs through the host's registry.
        GameDriver.waitFor("the host in the list", 60000, new GameDriver.Condition() {
            public boolean holds() {
                return (Integer) GameDriver.get(page, "searchPhase") == 0 && BluetoothPage.getDevices(page).size() > 0;
            }
        });
        GameDriver.press(-5);
        GameDriver.waitScene(6);
        GameDriver.waitFor("the board", 20000, new GameDriver.Condition() {
            public boolean holds() {
                return (Boolean) GameDriver.get(GameCanvas.board, "dataLoaded") && GameDriver.state() == 50;
            }
        });
        // The host polls this line and compares it with its own board() string, so the guest must
        // print it only after its board has loaded.
        System.out.println("board " + board());
        // From here on, every message the guest sends reaches the host split in two.
        inPieces(BluetoothPage.getConnection(page));
        // Cell (4, 2) is where the host moves its cursor with moveTo, so this wait passes only
        // after that move has crossed the link.
        GameDriver.waitFor("the host's cursor", 20000, new GameDriver.Condition() {
            public boolean holds() {
                return (Integer) GameDriver.get(GameCanvas.board, "aiCurX") == 4
                        && (Integer) GameDriver.get(GameCanvas.board, "aiCurY") == 2;
            }
        });
        System.out.println("cursor");
        ((FlowBoard) GameDriver.get(GameCanvas.board, "board")).findConnectablePair();
        // findConnectablePair leaves its pair in FlowBoard's static fields, and those four values
        // are linked as the guest's move.
        GameDriver.link(FlowBoard.firstRow, FlowBoard.firstCol, FlowBoard.secondRow, FlowBoard.secondCol);
        // The guest's playerScore rises only when the host answers the link, and the host then
        // checks that this printed value equals its aiScore.
        GameDriver.waitFor("the score from the host", 20000, new GameDriver.Condition() {
            public boolean holds() {
                return (Integer) GameDriver.get(GameCanvas.board, "playerScore") > 0;
            }
        });
        GameDriver.waitState(50);
        System.out.println("scored " + GameDriver.get(GameCanvas.board, "playerScore"));
        GameDriver.press(-6);
        GameDriver.waitState(6);
        // Leaving through menu item 2 and then the second key -6 closes the connection. The host
        // waits for that, and "left" is printed only after ten more frames.
        menuItem(2);
        GameDriver.waitState(10);
        GameDriver.press(-6);
        GameDriver.waitScene(12);
        GameDriver.frames(10);
        System.out.println("left");
    }

    @Test
    public void aGuestJoinsGetsTheHostsBoardAndBothSeeEachOthersMoves() throws Exception {
        // Binding port 0 gets a free port from the system; the socket is closed so the emulator's
        // RMI registry can bind that port.
        ServerSocket free = new ServerSocket(0);
        String port = String.valueOf(free.getLocalPort());
        free.close();
        // Emulator settings: a short inquiry with no random delay, so discovery ends within the
        // guest's 60 second wait.
        File config = Files.createTempFile("bluecove", ".properties").toFile();
        FileWriter out = new FileWriter(config);
        out.write("deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n");
        out.close();
        System.setProperty("bluecove.emulator.properties", config.getPath());
        // This JVM hosts the registry, and the guest gets the same host and port on its command
        // line so both stacks meet there.
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        GameDriver.start("memory");
        GameDriver.toMainMenu();
        GameCanvas.promptDisabled = true;
        GameDriver.menu(3, 12);
        GameDriver.menu(0, 13);
        GameDriver.frames(10);

        // Runs this class's main in a new headless JVM on the same classpath, with a user.home of
        // its own. Its stderr is merged into stdout so one reader sees everything.
        Process guest = new ProcessBuilder("java", "-Djava.awt.headless=true",
                "-Duser.home=" + Files.createTempDirectory("guest"), "-Dbluecove.stack=emulator",
                "-Dbluecove.emu.rmiRegistryHost=localhost", "-Dbluecove.emu.rmiRegistryPort=" + port,
                "-cp", System.getProperty("java.class.path"), BluetoothTest.class.getName())
                .redirectErrorStream(true).start();
        final BufferedReader reports = new BufferedReader(new InputStreamReader(guest.getInputStream(), "UTF-8"));
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
        // Queues only report lines. A read error queues "gone", which fails the next assertEquals
        // at once instead of waiting. At end of stream nothing is queued, and polls time out
        // returning null.
        new Thread(new Runnable() {
            public void run() {
                try {
                    for (String line; (line = reports.readLine()) != null;) {
                        if (line.matches("(board|cursor|scored|left).*")) {
                            lines.add(line);
                        }
                    }
                } catch (Exception e) {
                    lines.add("gone");
                }
            }
        }).start();

        try {
            GameDriver.waitScene(6);
            assertEquals(12, GameCanvas.mode);
            assertTrue(GameCanvas.board.isHost);
            GameDriver.waitState(50);
            // The guest's board string equals the host's only if the whole grid crossed the link
            // intact.
            assertEquals("board " + board(), lines.poll(30, TimeUnit.SECONDS));
            // The host's messages are split in two as well, so reassembly is tested in both
            // directions.
            inPieces(BluetoothPage.getConnection(GameCanvas.network));
            GameDriver.moveTo(4, 2);
            assertEquals("cursor", lines.poll(30, TimeUnit.SECONDS));
            String scored = lines.poll(30, TimeUnit.SECONDS);
            // The guest's playerScore must equal the host's aiScore, and that must be 2, so one
            // link is scored the same on both ends.
            assertEquals("scored " + GameDriver.get(GameCanvas.board, "aiScore"), scored);
            assertEquals("scored 2", scored);
            // The guest leaving must bring the host's board to state 10 with commandCode 6.
            GameDriver.waitFor("connection closed", 20000, new GameDriver.Condition() {
                public boolean holds() {
                    return GameDriver.state() == 10 && GameCanvas.board.commandCode == 6;
                }
            });
            assertEquals("left", lines.poll(30, TimeUnit.SECONDS));
            GameDriver.waitScene(13);
            final BluetoothPage page = GameCanvas.network;
            // After the board closes, the host's page reaches state 2 and shows its
            // lost-connection message.
            GameDriver.waitFor("connection lost", 20000, new GameDriver.Condition() {
                public boolean holds() {
                    return page.getState() == 2;
                }
            });
            assertEquals("\u8fde\u63a5\u4e2d\u65ad", GameDriver.get(page, "message"));
        } finally {
            // Kills the guest even when an assertion fails, so no child JVM is left running.
            guest.destroy();
        }
    }

    /** Hands text to the board as if it came from the peer and waits for the frame that reads it. */
    private static void receive(String text) {
        // Puts text where the hud keeps the peer's message, then runs three frames so the board
        // reads and applies it.
        GameCanvas hud = (GameCanvas) GameDriver.get(GameCanvas.board, "hud");
        hud.setMessage(text);
        GameDriver.frames(3);
    }

    /** A Bluetooth game on a new board of this device, as host or guest, over the given link. */
    private static void startBattle(BluetoothPage link, boolean host) {
        // Sets the statics the board reads (mode, board type, link, host flag, orientation) before
        // initBoard, then asks for scene 6 and waits until it is shown.
        GameDriver.toMenu();
        GameCanvas.mode = 12;
        GameCanvas.boardType = 2;
        GameCanvas.network = link;
        GameCanvas.board.isHost = host;
        BoardScreen.portrait = false;
        GameCanvas.board.initBoard(true);
        GameCanvas.requestScene(6);
        GameDriver.waitScene(6);
    }

    /**
     * Entry 0 is value and entry i is i / 2 + 1, so every other cell is part of a pair.
     * fullGrid(8) starts "8,1,2,2,3,3," and ends with 36.
     */
    private static String fullGrid(int value) {
        StringBuffer cells = new StringBuffer();
        for (int i = 0; i < 72; i++) {
            cells.append(i == 0 ? value : i / 2 + 1).append(',');
        }
        return cells.toString();
    }

    @Test
    public void bEachMessageOfThePeerActsOnTheBoard() {
        GameCanvas hud = (GameCanvas) GameDriver.get(GameCanvas.board, "hud");
        GameCanvas.keyCount = 5;
        // A guest board whose link page reports to the hud, so receive's text reaches the board.
        startBattle(new BluetoothPage(-1, hud, 0, hud), false);
        // An "f." message carries a full grid in the order board() uses, and the board equals it
        // once state 50 is reached.
        receive("f." + fullGrid(8) + ";");
        GameDriver.waitState(50);
        assertEquals(fullGrid(8), board());
        // One text can hold several messages, each ended by ';'. In "v.2-1/2,3/4," the 2 is the
        // count and the entries are x/y, so the second entry puts 3 in removedX[1] and 4 in
        // removedY[1].
        receive("m.3,4;s.5;cs.2;v.2-1/2,3/4,;");
        assertEquals(3, GameDriver.get(GameCanvas.board, "aiCurX"));
        assertEquals(4, GameDriver.get(GameCanvas.board, "aiCurY"));
        assertEquals(5, GameDriver.get(GameCanvas.board, "aiScore"));
        assertEquals(2, GameDriver.get(GameCanvas.board, "playerScore"));
        assertEquals(2, GameDriver.get(GameCanvas.board, "removedCount"));
        assertEquals(3, ((int[]) GameDriver.get(GameCanvas.board, "removedX"))[1]);
        assertEquals(4, ((int[]) GameDriver.get(GameCanvas.board, "removedY"))[1]);
        // A "d." message also replaces the whole grid.
        receive("d." + fullGrid(9) + ";");
        assertEquals(fullGrid(9), board());
        // an item entry "row,col,code," runs the item: -3 empties column 3
        receive("t.3,3,-3,;");
        GameDriver.waitState(50);
        for (int x = 1; x <= 12; x++) {
            assertEquals(0, GameDriver.grid()[x][3]);
        }
        // the host takes the peer's cursor (0-based) at (1,1) as cell (2,2), not the item at (1,1)
        GameCanvas.board.isHost = true;
        receive("f." + fullGrid(-2) + ";");
        GameDriver.waitState(50);
        receive("p.1,1;");
        // Cell (1, 1) keeps its item code -2.
        assertEquals(-2, GameDriver.grid()[1][1]);
        assertEquals(2, GameDriver.get(GameCanvas.board, "aiFirstRow"));
        // "cl." ends the board the same way the guest's leaving did in the first test: state 10
        // with commandCode 6.
        receive("cl.;");
        GameDriver.waitState(10);
        assertEquals(6, GameCanvas.board.commandCode);
        receive("re.w;");
        GameDriver.waitState(5);
        receive("re.l;");
        GameDriver.waitState(4);
        // Restores the guest role that the later tests expect.
        GameCanvas.board.isHost = false;
    }

    /** What send writes on the stream: a two-byte big-endian length, then the payload. */
    private static byte[] framed(MessageChannel channel, byte[] payload) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GameDriver.set(channel, "output", new DataOutputStream(bytes));
        channel.send(payload);
        return bytes.toByteArray();
    }

    @Test
    public void cBothEndsFrameEachMessageWithItsLength() {
        // 300 bytes of payload give a 302-byte frame. 300 is 0x012C, so the length bytes are 1 and
        // 44, and the payload's last byte 7 ends up at index 301.
        byte[] payload = new byte[300];
        payload[299] = 7;
        // Neither end is connected; only the output stream that framed puts in place is used.
        MessageChannel[] ends = { new RfcommServer("f0e0d0c0b0a090807060504030201000", null, null),
                new RfcommClient(null, null, null, null) };
        for (int i = 0; i < ends.length; i++) {
            byte[] frame = framed(ends[i], payload);
            assertEquals(302, frame.length);
            assertEquals(1, frame[0]);
            assertEquals(44, frame[1]);
            assertEquals(7, frame[301]);
        }
    }

    /** Runs connectTo, which must come back once the device's service search has ended. */
    private static void connect(final RfcommClient client, final RemoteDevice device) throws Exception {
        // connectTo runs on its own thread so that a call which never returns fails the test after
        // 5 seconds instead of hanging it.
        Thread search = new Thread(new Runnable() {
            public void run() {
                client.connectTo(device);
            }
        });
        search.start();
        search.join(5000);
        assertFalse("connectTo still waits for the search", search.isAlive());
    }

    @Test
    public void dTheClientSearchesItsServicesOnTheChosenDeviceOnly() throws Exception {
        // An anonymous subclass, since RemoteDevice's constructor is protected.
        final RemoteDevice first = new RemoteDevice("0000000000A1") {
        };
        // Every method of this record returns null, so its connection URL is null.
        final ServiceRecord withoutUrl = (ServiceRecord) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { ServiceRecord.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return null;
                    }
                });
        final Vector<UUID> searched = new Vector<UUID>();
        // a stack whose service search ends before searchServices returns: the first device has a
        // service without a usable URL, any other device has none
        Object stack = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { BluetoothStack.class },
                new InvocationHandler() {
                    // Records the first UUID searched for and reports the results to the listener
                    // at once. The 1 returned is the transaction id that the listener calls also
                    // use.
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        searched.add(((UUID[]) args[1])[0]);
                        DiscoveryListener listener = (DiscoveryListener) args[3];
                        if (args[2] == first) {
                            listener.servicesDiscovered(1, new ServiceRecord[] { withoutUrl });
                        }
                        listener.serviceSearchCompleted(1, DiscoveryListener.SERVICE_SEARCH_COMPLETED);
                        return Integer.valueOf(1);
                    }
                });
        // DiscoveryAgent's constructor that takes a stack is not public; reflection opens it so
        // the client's agent can be built on the proxy.
        Constructor<DiscoveryAgent> agent = DiscoveryAgent.class.getDeclaredConstructor(BluetoothStack.class);
        agent.setAccessible(true);
        UUID service = new UUID("f0e0d0c0b0a090807060504030201000", false);
        BluetoothPage page = new BluetoothPage(-2, null, 0, null);
        BluetoothManager.getInstance().startClient(new UUID[] { service }, page, page, page);
        RfcommClient client = (RfcommClient) BluetoothManager.getInstance().getClient();
        GameDriver.set(client, "agent", agent.newInstance(stack));

        // The first device has a service without a URL, so its message differs from the second
        // device's, which has no service at all.
        connect(client, first);
        // The search must use the UUID handed to startClient.
        assertEquals(service, searched.get(0));
        assertEquals("\u670d\u52a1\u4e2d\u6ca1\u6709\u53d1\u73b0\u53ef\u7528\u7684url", GameDriver.get(page, "message"));
        connect(client, new RemoteDevice("0000000000A2") {
        });
        assertEquals("\u6ca1\u6709\u53d1\u73b0\u76f8\u5173\u670d\u52a1\uff0c\u8fde\u63a5\u5931\u8d25",
                GameDriver.get(page, "message"));
    }

    @Test
    public void eAServerStartedAgainWaitsForAClientAgain() throws Exception {
        // A server that reports to a page with no hud.
        BluetoothPage page = new BluetoothPage(-1, null, 0, null);
        final RfcommServer server = new RfcommServer("f0e0d0c0b0a090807060504030201001", page, page);
        server.start();
        Thread first = (Thread) GameDriver.get(server, "thread");
        // A non-null notifier shows the service is open and accepting before stop is called.
        GameDriver.waitFor("the service", 10000, new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.get(server, "notifier") != null;
            }
        });
        server.stop();
        first.join(5000);
        // After stop and the first thread's end, start must create a new thread that is still
        // blocked waiting for a client after 2 seconds.
        server.start();
        Thread again = (Thread) GameDriver.get(server, "thread");
        again.join(2000);
        assertTrue("the server no longer accepts", again.isAlive());
        server.stop();
    }

    @Test
    public void fTheHostSendsItsBoardEachTurnAndTheGuestAsksForItEveryThreeSeconds() {
        // Collects every payload sent on the link, as a string.
        final Vector<String> sent = new Vector<String>();
        GameCanvas hud = (GameCanvas) GameDriver.get(GameCanvas.board, "hud");
        BluetoothPage link = new BluetoothPage(-1, hud, 0, hud);
        // Sets the page's state to 1 and puts a channel in place by reflection, so no Bluetooth is
        // needed for the board to send.
        GameDriver.set(link, "state", Integer.valueOf(1));
        GameDriver.set(link, "connection", new MessageChannel() {
            public void send(byte[] data) {
                sent.add(new String(data));
            }

            public void stop() {
            }

            public void start() {
            }
        });
        startBattle(link, true);
        GameDriver.waitState(50);
        // As host, the board sends its grid as a "d." message in the order board() uses.
        assertTrue(sent.contains("d." + board() + ";"));

        GameCanvas.board.isHost = false;
        // As guest, with the last request 3.1 seconds ago and the board not loaded, twenty frames
        // must send exactly one "w.;". The request time is reset when it sends, so it does not
        // repeat within that run.
        GameDriver.set(GameCanvas.board, "lastRequestTime", Long.valueOf(System.currentTimeMillis() - 3100));
        GameDriver.set(GameCanvas.board, "dataLoaded", Boolean.FALSE);
        GameDriver.frames(20);
        // Restores dataLoaded for the board's later use.
        GameDriver.set(GameCanvas.board, "dataLoaded", Boolean.TRUE);
        assertEquals(1, Collections.frequency(sent, "w.;"));
    }
}
