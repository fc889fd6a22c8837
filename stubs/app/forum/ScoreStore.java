/*
 * STAND-IN storage of the score forum and game platform stand-ins: the scores uploaded on this
 * device, kept in the record store "forum" as "score|name" records.
 */
package app.forum;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class ScoreStore {
    /** Name the local player's scores are uploaded under. */
    public static final String PLAYER = "\u672c\u673a\u73a9\u5bb6";

    public static void add(int score, String name) {
        try {
            RecordStore store = RecordStore.openRecordStore("forum", true);
            byte[] data = (score + "|" + name).getBytes("UTF-8");
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** The scores as "score|name" entries, highest first. */
    public static String[] top() {
        Vector entries = new Vector();
        try {
            RecordStore store = RecordStore.openRecordStore("forum", true);
            for (int id = 1; id < store.getNextRecordID(); id++) {
                try {
                    entries.addElement(new String(store.getRecord(id), "UTF-8"));
                } catch (Exception gone) {
                    // deleted record
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        String[] top = new String[entries.size()];
        entries.copyInto(top);
        for (int i = 1; i < top.length; i++) {
            for (int j = i; j > 0 && scoreOf(top[j]) > scoreOf(top[j - 1]); j--) {
                String t = top[j];
                top[j] = top[j - 1];
                top[j - 1] = t;
            }
        }
        return top;
    }

    /** Rank, from 1, of a score among the stored ones. */
    public static int rankOf(int score) {
        String[] top = top();
        int rank = 1;
        for (int i = 0; i < top.length; i++) {
            if (scoreOf(top[i]) > score) {
                rank++;
            }
        }
        return rank;
    }

    private static int scoreOf(String entry) {
        return Integer.parseInt(entry.substring(0, entry.indexOf('|')));
    }
}
