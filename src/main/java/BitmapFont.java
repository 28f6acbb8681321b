import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A proportional font drawn from a sheet of glyph cells. The font file holds the cell width and
 * height, the first character code, the character count, one advance width per character, then a
 * block (int length + PNG) with the glyph sheet: character i of colour set s sits in the cell at
 * x = i * cell width, y = s * cell height. alignment picks the colour set for drawText and
 * drawNumber, style the one for drawString and drawSubstring.
 */
public class BitmapFont {
    public char[] digits;
    public int height;
    public int lineHeight;
    public int lineSpacing;
    public int charSpacing;
    public int spaceWidth;
    public int alignment;
    public int style;

    private Image sheet;
    private int cellWidth;
    private int firstChar;
    private byte[] widths;

    public BitmapFont(String name) throws IOException {
        // The name is resolved through String's class, so it must be an absolute resource path
        // starting with "/".
        DataInputStream dis = new DataInputStream(name.getClass().getResourceAsStream(name));
        cellWidth = dis.readUnsignedByte();
        height = dis.readUnsignedByte();
        firstChar = dis.readUnsignedByte();
        // The count is one unsigned byte, so a font holds at most 255 characters.
        widths = new byte[dis.readUnsignedByte()];
        dis.readFully(widths);
        byte[] png = new byte[dis.readInt()];
        dis.readFully(png);
        dis.close();
        sheet = Image.createImage(png, 0, png.length);
        lineHeight = height;
        lineSpacing = height + 1;
        charSpacing = 1;
        spaceWidth = charWidth(' ');
    }

    public int charWidth(char ch) {
        int i = ch - firstChar;
        return i >= 0 && i < widths.length ? widths[i] : 0;
    }

    public int stringWidth(String text) {
        return substringWidth(text, 0, text.length());
    }

    private int substringWidth(String text, int start, int length) {
        int width = 0;
        for (int i = start + length; --i >= start; ) {
            width += charWidth(text.charAt(i)) + charSpacing;
        }
        // Spacing follows every character and the last one is taken back: widths 5 and 4 with
        // spacing 1 give 10. An empty range gives 0.
        return length > 0 ? width - charSpacing : 0;
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        draw(g, text, 0, text.length(), x, y, anchor, alignment);
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        draw(g, text, 0, text.length(), x, y, anchor, style);
    }

    public void drawSubstring(Graphics g, String text, int start, int length, int x, int y, int anchor) {
        draw(g, text, start, length, x, y, anchor, style);
    }

    public void drawNumber(Graphics g, int value, int x, int y, int anchor) {
        StringBuffer buffer = new StringBuffer();
        do {
            // The do-while still draws "0" for a value of 0. The value must not be negative, or
            // value % 10 would index digits below zero; 305 gives "305".
            buffer.insert(0, digits[value % 10]);
            value /= 10;
        } while (value > 0);
        drawText(g, buffer.toString(), x, y, anchor);
    }

    private void draw(Graphics g, String text, int start, int length, int x, int y, int anchor, int colourSet) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Half the width, rounded down: 11 pixels shift the text left by 5.
            x -= substringWidth(text, start, length) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= substringWidth(text, start, length);
        }
        // The caller's clip is kept here and put back before every glyph and at the end.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int i = start; i < start + length; i++) {
            char ch = text.charAt(i);
            int width = charWidth(ch);
            // Spaces and characters outside the font draw nothing but still advance x.
            if (width > 0 && ch != ' ') {
                // clipRect only narrows the current clip, so without this reset each glyph would
                // be cut to the cell before it.
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.clipRect(x, y, width, height);
                // Shifts the sheet so this character's cell lands at x, y: index 3, cell width 8,
                // colour set 2, height 10 put the sheet at x - 24, y - 20.
                g.drawImage(sheet, x - (ch - firstChar) * cellWidth, y - colourSet * height, Graphics.LEFT | Graphics.TOP);
            }
            x += width + charSpacing;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
