/*
 * STAND-IN for the score forum SDK (an online leaderboard service that cannot be reached here).
 * It keeps the uploaded scores in a record store of this device (ScoreStore) and answers the
 * ranking page from it through onRankResponse, the way the SDK answers: the top list as "score|name"
 * entries joined by "|#|" ("null" when empty), an upload with code 2 and a result text. Its own
 * pages (score page, forum) are plain lists shown on the Display until Back.
 */
package app.forum;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import app.bluetooth2.RankPayScreen;

public final class ForumScoreListener implements CommandListener {
    private static final long TIMEOUT = 10000L;
    private final Display display;
    private final Displayable back;
    private final RankPayScreen listener;
    private long requested = 0L;

    public ForumScoreListener(MIDlet midlet, Display display, Displayable back, int leftKey, int rightKey,
            int width, int height, RankPayScreen listener) {
        this.display = display;
        this.back = back;
        this.listener = listener;
    }

    /** Agent and channel of the game; the stand-in serves every agent the same. */
    public void setAgent(int agent, int channel) {
    }

    /** Answers with the stored top list from a thread of its own, as a reply from the server would. */
    public void loadTopList() {
        requested = System.currentTimeMillis();
        new Thread(new Runnable() {
            public void run() {
                String[] top = ScoreStore.top();
                StringBuffer list = new StringBuffer();
                for (int i = 0; i < top.length; i++) {
                    list.append(i > 0 ? "|#|" : "").append(top[i]);
                }
                requested = 0L;
                listener.onRankResponse(3, true, top.length == 0 ? "null" : list.toString());
            }
        }).start();
    }

    /** A request unanswered for 10 seconds ends with no data. */
    public void checkTimeout() {
        if (requested != 0L && System.currentTimeMillis() - requested > TIMEOUT) {
            requested = 0L;
            listener.onRankResponse(3, false, "null");
        }
    }

    public void uploadScore(String score, String game, String title, String type) {
        int value = Integer.parseInt(score);
        ScoreStore.add(value, ScoreStore.PLAYER);
        listener.onRankResponse(2, true, title + "\uff1a\u4e0a\u4f20\u6210\u529f\uff0c\u79ef\u5206" + value
                + "\uff0c\u6392\u540d\u7b2c" + ScoreStore.rankOf(value) + "\u540d\u3002");
    }

    /** The forum's score page: every stored score, until Back. */
    public void showScore() {
        Form page = new Form("\u6311\u6218\u4e13\u533a");
        String[] top = ScoreStore.top();
        for (int i = 0; i < top.length; i++) {
            page.append((i + 1) + ". " + top[i].replace('|', ' ') + "\n");
        }
        if (top.length == 0) {
            page.append("\u65e0\u79ef\u5206\u6570\u636e");
        }
        show(page);
    }

    /** The forum's home page. */
    public void loadForum() {
        Form page = new Form("\u8bba\u575b");
        page.append("\u5df2\u4e0a\u4f20 " + ScoreStore.top().length + " \u6761\u79ef\u5206");
        show(page);
    }

    private void show(Form page) {
        page.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
        page.setCommandListener(this);
        display.setCurrent(page);
    }

    public void commandAction(Command c, Displayable d) {
        display.setCurrent(back);
    }
}
