/*
 * STAND-IN for the game platform SDK behind GameCanvas.platform (portal, billing, records and score
 * submission of an outside game centre that cannot be reached here). Its pages are plain lists
 * shown on the Display until Back, which hands the screen back to the game and tells it so; the
 * records come from the scores stored by the score forum stand-in, and its billing answers unpaid.
 */
package app.platform;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import app.billing.Billing;
import app.forum.ScoreStore;

public final class GamePlatform implements CommandListener {
    private final Display display;
    private final Displayable game;
    private final Runnable closed;
    private Form page;

    public GamePlatform(Display display, Displayable game, Runnable closed) {
        this.display = display;
        this.game = game;
        this.closed = closed;
    }

    public void showPortal(int entry) {
        Form portal = new Form("\u6e38\u620f\u4e2d\u5fc3");
        portal.append("\u5df2\u63d0\u4ea4 " + ScoreStore.top().length + " \u6761\u8bb0\u5f55");
        show(portal);
    }

    public void showBilling(int entry) {
        Form billing = new Form("\u8d2d\u4e70");
        billing.append(Billing.payQcoin(entry) ? "\u652f\u4ed8\u6210\u529f" : "\u672a\u652f\u4ed8");
        show(billing);
    }

    public void showNewRecord(int event) {
        showRecords(event);
    }

    /** The records page; while it is up, further calls leave it as it is. */
    public void showRecords(int event) {
        if (page != null) {
            return;
        }
        Form records = new Form("\u6392\u884c\u699c");
        String[] top = ScoreStore.top();
        for (int i = 0; i < top.length; i++) {
            records.append((i + 1) + ". " + top[i].replace('|', ' ') + "\n");
        }
        show(records);
    }

    public void submitScore(int score) {
        ScoreStore.add(score, ScoreStore.PLAYER);
        showRecords(0);
    }

    private void show(Form form) {
        page = form;
        form.addCommand(new Command("\u8fd4\u56de", Command.BACK, 1));
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    public void commandAction(Command c, Displayable d) {
        page = null;
        display.setCurrent(game);
        closed.run();
    }
}
