import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text in GameCanvas.font. In markup, '$' and '&' end a line and '^', '#' and '*' switch to the
 * heading, label and body style for what follows. A wrapped line is its characters as bytes,
 * style marks included.
 */
public final class SpriteDrawer {

    /**
     * drawText colours: 0 plain white, 1 a normal item, 2 the selected item.
     */
    private static final int[] COLORS = new int[]{0xFFFFFF, 16699249, 0xFF0000};
    /**
     * Style k is marked by MARKS.charAt(k): 0 plain, 1 heading, 2 label, 3 body. Each style masks
     * the colour the caller set, so a fading colour fades in every style.
     */
    private static final String MARKS = " ^#*";
    private static final int[] STYLE_MASKS = new int[]{0xFFFFFF, 0xFF8040, 0x80E0FF, 0xFFFFFF};

    /**
     * Colour 0 draws plain text; 1 and 2 draw it with a black outline.
     */
    public static void drawText(Graphics graphics, int color, String text, int x, int y, int anchor) {
        if (color == 0) {
            graphics.setColor(COLORS[0]);
            graphics.drawString(text, x, y, anchor);
        } else {
            GameCanvas.drawOutlinedText(graphics, text, x, y, COLORS[color], 0, anchor);
        }
    }

    /**
     * Each '$' piece is a line of its own. With BOTTOM in the anchor (33 = centred above y) the
     * last line ends at y.
     */
    public static void drawMarkupText(Graphics graphics, int color, String text, int x, int y, int anchor) {
        Vector pieces = new Vector();
        int start = 0;
        for (int end = text.indexOf('$'); start <= text.length(); end = text.indexOf('$', start)) {
            String piece = text.substring(start, end < 0 ? text.length() : end).trim();
            if (piece.length() > 0) {
                pieces.addElement(piece);
            }
            start = end < 0 ? text.length() + 1 : end + 1;
        }
        int height = GameCanvas.font.getHeight();
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= pieces.size() * height;
        }
        for (int i = 0; i < pieces.size(); ++i) {
            SpriteDrawer.drawText(graphics, color, (String) pieces.elementAt(i), x, y + i * height, anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP);
        }
    }

    /**
     * Breaks at '$' and '&' (no empty first line, so "&$" leaves one blank line) and at the last
     * space before a line grows wider than width. A line that starts in a style begins with its
     * mark, so each line draws alone as well.
     */
    public static byte[][] wrapText(int style, String text, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lastSpace = -1;
        int spaceStyle = style;
        if (style != 0) {
            line.append(MARKS.charAt(style));
        }
        for (int i = 0; i <= text.length(); ++i) {
            char c = i < text.length() ? text.charAt(i) : '$';
            if (c == '$' || c == '&') {
                if (SpriteDrawer.withoutMarks(line.toString()).trim().length() > 0 || lines.size() > 0 && i < text.length()) {
                    lines.addElement(SpriteDrawer.trimEnd(line.toString()).getBytes());
                }
                line.setLength(0);
                lastSpace = -1;
                if (style != 0) {
                    line.append(MARKS.charAt(style));
                }
            } else if (MARKS.indexOf(c) > 0) {
                style = MARKS.indexOf(c);
                line.append(c);
            } else {
                if (c == ' ') {
                    lastSpace = line.length();
                    spaceStyle = style;
                }
                line.append(c);
                if (c != ' ' && lastSpace >= 0 && GameCanvas.font.stringWidth(SpriteDrawer.withoutMarks(line.toString())) > width) {
                    String head = line.toString().substring(0, lastSpace);
                    String rest = line.toString().substring(lastSpace + 1);
                    lines.addElement(SpriteDrawer.trimEnd(head).getBytes());
                    line.setLength(0);
                    if (spaceStyle != 0) {
                        line.append(MARKS.charAt(spaceStyle));
                    }
                    line.append(rest);
                    lastSpace = -1;
                }
            }
        }
        byte[][] result = new byte[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    private static String withoutMarks(String text) {
        StringBuffer visible = new StringBuffer();
        for (int i = 0; i < text.length(); ++i) {
            if (MARKS.indexOf(text.charAt(i)) <= 0) {
                visible.append(text.charAt(i));
            }
        }
        return visible.toString();
    }

    private static String trimEnd(String text) {
        int end = text.length();
        while (end > 0 && text.charAt(end - 1) == ' ') {
            --end;
        }
        return text.substring(0, end);
    }

    /**
     * Draws one wrapped line at the anchor (17 centres it) from the given style on and returns
     * the style in force at its end. The caller's colour is restored afterwards.
     */
    public static int drawEncodedLine(Graphics graphics, int style, byte[] line, int x, int y, int anchor) {
        int base = graphics.getColor();
        String text = new String(line);
        int width = GameCanvas.font.stringWidth(SpriteDrawer.withoutMarks(text));
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        int start = 0;
        for (int i = 0; i <= text.length(); ++i) {
            if (i < text.length() && MARKS.indexOf(text.charAt(i)) <= 0) continue;
            String piece = text.substring(start, i);
            graphics.setColor(base & STYLE_MASKS[style]);
            graphics.drawString(piece, x, y, anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE) | Graphics.LEFT);
            x += GameCanvas.font.stringWidth(piece);
            if (i < text.length()) {
                style = MARKS.indexOf(text.charAt(i));
            }
            start = i + 1;
        }
        graphics.setColor(base);
        return style;
    }
}
