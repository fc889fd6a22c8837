package app.game;

import java.util.Vector;

/**
 * A text wrapped into lines no wider than a pixel width in Device.font, plus the static splitting
 * helpers of the ranking page. A marker character forces a line break and is not shown.
 */
public final class TextLines {
    public int lineCount = 0;
    private String text = "";
    private String[] lines = new String[0];

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public void rewrap(int width, char marker) {
        Vector found = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == marker) {
                found.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                continue;
            }
            int w = Device.font.charWidth(c);
            if (lineWidth + w > width && line.length() > 0) {
                found.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += w;
        }
        if (line.length() > 0) {
            found.addElement(line.toString());
        }
        lines = new String[found.size()];
        found.copyInto(lines);
        lineCount = lines.length;
    }

    public String line(int index) {
        return lines[index];
    }

    /** Wraps s at width pixels: result[0] is the line count and result[n] the length of line n. */
    public static byte[] computeBreaks(String s, int width, int lineHeight) {
        TextLines wrapped = new TextLines();
        wrapped.setText(s);
        wrapped.rewrap(width, '\0');
        byte[] breaks = new byte[wrapped.lineCount + 1];
        breaks[0] = (byte) wrapped.lineCount;
        for (int i = 0; i < wrapped.lineCount; i++) {
            breaks[i + 1] = (byte) wrapped.lines[i].length();
        }
        return breaks;
    }

    public static String[] splitString(String s, String separator) {
        Vector parts = new Vector();
        int start = 0;
        for (int at; (at = s.indexOf(separator, start)) >= 0; start = at + separator.length()) {
            parts.addElement(s.substring(start, at));
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
