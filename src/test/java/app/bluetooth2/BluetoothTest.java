package app.bluetooth2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.bluetooth.MessageChannel;
import app.bluetooth.RfcommClient;
import app.bluetooth.RfcommServer;
import app.imagekit.FlowBoard;

/**
 * A Bluetooth battle over BlueCove's emulated stack: the host runs in this JVM, which also serves
 * the stack's registry, and the guest in a second JVM that reports what it sees.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {
    public static void main(String[] args) {
        try {
            guest();
        } catch (Throwable e) {
            e.printStackTrace(System.out);
        } finally {
            System.exit(0);
        }
    }

    private static String board() {
        StringBuffer cells = new StringBuffer();
        for (int x = 1; x <= 12; x++) {
            for (int y = 1; y <= 6; y++) {
                cells.append(GameDriver.grid()[x][y]).append(',');
            }
        }
        return cells.toString();
    }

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
        final BluetoothPage page = (BluetoothPage) GameDriver.get(GameDriver.get(GameCanvas.board, "hud"), "linkPage");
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
        System.out.println("board " + board());
        GameDriver.waitFor("the host's cursor", 20000, new GameDriver.Condition() {
            public boolean holds() {
                return (Integer) GameDriver.get(GameCanvas.board, "aiCurX") == 4
                        && (Integer) GameDriver.get(GameCanvas.board, "aiCurY") == 2;
            }
        });
        System.out.println("cursor");
        ((FlowBoard) GameDriver.get(GameCanvas.board, "board")).findConnectablePair();
        GameDriver.link(FlowBoard.firstRow, FlowBoard.firstCol, FlowBoard.secondRow, FlowBoard.secondCol);
        GameDriver.waitFor("the score from the host", 20000, new GameDriver.Condition() {
            public boolean holds() {
                return (Integer) GameDriver.get(GameCanvas.board, "playerScore") > 0;
            }
        });
        GameDriver.waitState(50);
        System.out.println("scored " + GameDriver.get(GameCanvas.board, "playerScore"));
        GameDriver.press(-6);
        GameDriver.waitState(6);
        menuItem(2);
        GameDriver.waitState(10);
        GameDriver.press(-6);
        GameDriver.waitScene(12);
        GameDriver.frames(10);
        System.out.println("left");
    }

    @Test
    public void aGuestJoinsGetsTheHostsBoardAndBothSeeEachOthersMoves() throws Exception {
        ServerSocket free = new ServerSocket(0);
        String port = String.valueOf(free.getLocalPort());
        free.close();
        File config = Files.createTempFile("bluecove", ".properties").toFile();
        FileWriter out = new FileWriter(config);
        out.write("deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n");
        out.close();
        System.setProperty("bluecove.emulator.properties", config.getPath());
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        System.setProperty("bluecove.emu.rmiRegistryHost", "localhost");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        GameDriver.start("memory");
        GameDriver.toMainMenu();
        GameCanvas.promptDisabled = true;
        GameDriver.menu(3, 12);
        GameDriver.menu(0, 13);
        GameDriver.frames(10);

        Process guest = new ProcessBuilder("java", "-Djava.awt.headless=true",
                "-Duser.home=" + Files.createTempDirectory("guest"), "-Dbluecove.stack=emulator",
                "-Dbluecove.emu.rmiRegistryHost=localhost", "-Dbluecove.emu.rmiRegistryPort=" + port,
                "-cp", System.getProperty("java.class.path"), BluetoothTest.class.getName())
                .redirectErrorStream(true).start();
        final BufferedReader reports = new BufferedReader(new InputStreamReader(guest.getInputStream(), "UTF-8"));
        final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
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
            assertTrue(GameCanvas.board.autoMode);
            GameDriver.waitState(50);
            assertEquals("board " + board(), lines.poll(30, TimeUnit.SECONDS));
            GameDriver.moveTo(4, 2);
            assertEquals("cursor", lines.poll(30, TimeUnit.SECONDS));
            String scored = lines.poll(30, TimeUnit.SECONDS);
            assertEquals("scored " + GameDriver.get(GameCanvas.board, "aiScore"), scored);
            assertEquals("scored 2", scored);
            GameDriver.waitFor("connection closed", 20000, new GameDriver.Condition() {
                public boolean holds() {
                    return GameDriver.state() == 10 && GameCanvas.board.commandCode == 6;
                }
            });
            assertEquals("left", lines.poll(30, TimeUnit.SECONDS));
            GameDriver.waitScene(13);
            final BluetoothPage page = GameCanvas.network;
            GameDriver.waitFor("connection lost", 20000, new GameDriver.Condition() {
                public boolean holds() {
                    return page.getState() == 2;
                }
            });
            assertEquals("\u8fde\u63a5\u4e2d\u65ad", GameDriver.get(page, "message"));
        } finally {
            guest.destroy();
        }
    }

    /** Hands text to the board as if it came from the peer and waits for the frame that reads it. */
    private static void receive(String text) {
        GameCanvas hud = (GameCanvas) GameDriver.get(GameCanvas.board, "hud");
        hud.setMessage(text);
        GameDriver.frames(3);
    }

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
        GameDriver.toMenu();
        GameCanvas.mode = 12;
        GameCanvas.boardType = 2;
        GameCanvas.network = new BluetoothPage(-1, hud, 0, hud);
        GameCanvas.keyCount = 5;
        GameCanvas.board.autoMode = false;
        BoardScreen.soundEnabled = false;
        GameCanvas.board.initBoard(true);
        GameCanvas.requestScene(6);
        GameDriver.waitScene(6);
        receive("f." + fullGrid(8) + ";");
        GameDriver.waitState(50);
        assertEquals(fullGrid(8), board());
        receive("m.3,4;s.5;cs.2;v.2-1/2,3/4,;");
        assertEquals(3, GameDriver.get(GameCanvas.board, "aiCurX"));
        assertEquals(4, GameDriver.get(GameCanvas.board, "aiCurY"));
        assertEquals(5, GameDriver.get(GameCanvas.board, "aiScore"));
        assertEquals(2, GameDriver.get(GameCanvas.board, "playerScore"));
        assertEquals(2, GameDriver.get(GameCanvas.board, "pathLength"));
        assertEquals(3, ((int[]) GameDriver.get(GameCanvas.board, "moveRows"))[1]);
        assertEquals(4, ((int[]) GameDriver.get(GameCanvas.board, "colCache"))[1]);
        receive("d." + fullGrid(9) + ";");
        assertEquals(fullGrid(9), board());
        // an item entry "row,col,code," runs the item: -3 empties column 3
        receive("t.3,3,-3,;");
        GameDriver.waitState(50);
        for (int x = 1; x <= 12; x++) {
            assertEquals(0, GameDriver.grid()[x][3]);
        }
        // the host takes the peer's cursor (0-based) at (1,1) as cell (2,2), not the item at (1,1)
        GameCanvas.board.autoMode = true;
        receive("f." + fullGrid(-2) + ";");
        GameDriver.waitState(50);
        receive("p.1,1;");
        assertEquals(-2, GameDriver.grid()[1][1]);
        assertEquals(2, GameDriver.get(GameCanvas.board, "aiFirstRow"));
        receive("cl.;");
        GameDriver.waitState(10);
        assertEquals(6, GameCanvas.board.commandCode);
        receive("re.w;");
        GameDriver.waitState(5);
        receive("re.l;");
        GameDriver.waitState(4);
        GameCanvas.board.autoMode = false;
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
        byte[] payload = new byte[300];
        payload[299] = 7;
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
}
