package app.core.text;

import javax.microedition.lcdui.Font;

/**
 * Font of the board's text, small by default. prepare picks it by MIDP face and style codes, in
 * the small size.
 */
public final class TextKit {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static void prepare(int face, int style) {
        font = Font.getFont(face, style, Font.SIZE_SMALL);
    }
}
