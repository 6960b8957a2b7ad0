/*
 * Lays out text in the small proportional font as word-wrapped lines and draws it, optionally
 * inside a white box covered by two black bars that slide open and shut. createLayout measures the
 * text and records where each line starts. paintText draws those lines with the chosen alignment
 * and bars, and animateSlide, called repeatedly, moves the bars one step toward the state set by
 * setExpanded. createTextBlocks builds a batch of blocks from slices of one shared character
 * array.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class WrappedText implements GameData {
    public char[] textChars;
    /**
     * Each entry is the index just before a line's first character: the separating space, or -1
     * for the first line. Entry lineCount marks the end, so line i runs from lineStarts[i]+1 to
     * lineStarts[i+1]-1.
     */
    public int[] lineStarts;
    public int[] lineWidths;
    public int lineCount;
    public int maxWidth;
    public boolean expanded;
    /**
     * Width in pixels of each black bar; 0 leaves the box fully open.
     */
    public int slideOffset;
    public boolean bordered;
    public boolean doubleSpaced;
    public int alignment;

    public static WrappedText[] createTextBlocks(int count, char[] text, short[] offsets, byte[] indices, int mask, short selected) {
        System.gc();
        WrappedText blocks[] = new WrappedText[count];
        for (int i = 0; i < count; i++) {
            // Block i takes the characters between offsets[indices[i]] and the next offset. For
            // example, offsets {0, 5, 12} with index 1 give 7 characters starting at 5.
            int length = offsets[indices[i] + 1] - offsets[indices[i]];
            char segment[] = new char[length];
            System.arraycopy(text, offsets[indices[i]], segment, 0, segment.length);
            // Bit i of mask makes block i bordered, so a mask of 5 borders blocks 0 and 2.
            blocks[i] = createLayout(segment, 0, length, 0, 90, 0, Graphics.HCENTER, (mask & 1 << i) != 0, false);
            segment = null;
        }

        if (selected != -1) {
            // This sets expanded directly without calling setExpanded, so slideOffset keeps the
            // value createLayout gave it.
            blocks[selected].expanded = true;
        }
        System.gc();
        return blocks;
    }

    // Splits the text into lines at spaces so that no line is wider than maxWidth.
    public static WrappedText createLayout(char[] text, int startIdx, int endIdx, int containerWidth, int maxWidth, int reserved, int alignment, boolean bordered, boolean doubleSpaced) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int length = endIdx - startIdx;
        int totalWidth = 0;
        for (int i = 0; i < length; i++) {
            totalWidth += font.charWidth(text[startIdx + i]);
        }

        WrappedText layout;
        if (totalWidth > maxWidth) {
            int currentLine = -1;
            int spaceWidth = font.charWidth(' ');
            // Array capacity comes from the text width: 300 px of text at a maxWidth of 90 gives
            // 13 start slots.
            int estimatedLines = totalWidth * 3 / maxWidth + 3;
            int lineStarts[] = new int[estimatedLines];
            int lineWidths[] = new int[estimatedLines - 1];
            lineStarts[0] = -1;
            int wordWidth = 0;
            for (int i = 0; i < length; i++) {
                if (text[startIdx + i] != ' ') {
                    wordWidth += font.charWidth(text[startIdx + i]);
                }
                boolean endOfText = i == length - 1;
                // A word ends at a space or at the last character. It joins the current line,
                // after a space, if it fits; otherwise it opens a new line, even when the word
                // alone is wider than maxWidth.
                if (endOfText || text[startIdx + i] == ' ') {
                    if (currentLine != -1 && lineWidths[currentLine] + wordWidth + spaceWidth <= maxWidth) {
                        lineWidths[currentLine] += spaceWidth;
                    } else {
                        currentLine++;
                    }
                    lineWidths[currentLine] += wordWidth;
                    // At the end of the text the stored value is i+1, one past the last character,
                    // so the length formula still works for the last line. Example with 5-px
                    // letters, a 3-px space and maxWidth 12: "aa bb" gives starts {-1, 2, 5} and
                    // the lines "aa" and "bb".
                    lineStarts[currentLine + 1] = endOfText ? i + 1 : i;
                    wordWidth = 0;
                }
            }

            layout = new WrappedText();
            layout.maxWidth = maxWidth;
            layout.textChars = new char[length];
            System.arraycopy(text, startIdx, layout.textChars, 0, length);
            layout.lineStarts = lineStarts;
            layout.lineWidths = lineWidths;
            layout.lineCount = currentLine + 1;
            layout.expanded = false;
            layout.alignment = alignment;
            // Wrapped blocks start with 90-px bars, while single-line blocks keep slideOffset at
            // 0.
            layout.slideOffset = 90;
        } else {
            // One line covering the whole text; the -1 makes drawing start at index 0.
            int lineStarts[] = {
                -1, length
            };
            int lineWidths[] = {
                totalWidth
            };
            layout = new WrappedText();
            layout.maxWidth = maxWidth;
            layout.textChars = new char[length];
            System.arraycopy(text, startIdx, layout.textChars, 0, length);
            layout.lineStarts = lineStarts;
            layout.lineWidths = lineWidths;
            layout.lineCount = 1;
            layout.expanded = false;
            layout.alignment = alignment;
        }
        layout.doubleSpaced = doubleSpaced;
        layout.bordered = bordered;
        return layout;
    }

    public void paintText(Graphics g, int x, int y) {
        g.setColor(0xffffff);
        int lines = lineCount;
        int startY = y;
        int startX = x;
        int linesToSkip = 0;
        int regionY = 0;
        int regionHeight = 128;
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if (bordered) {
            g.setColor(0xffffff);
            g.fillRect(startX - 2, startY - 2, maxWidth + 2, lines * font.getHeight() + 4);
        }
        if (bordered && !expanded) {
            g.setColor(0);
            g.fillRect(startX, startY - 1, slideOffset - 1, lines * font.getHeight() + 2);
            g.fillRect(startX + (maxWidth - slideOffset), startY - 1, slideOffset - 2, lines * font.getHeight() + 2);
        }
        // The text is white over the black bars while collapsed, and black on the white box once
        // expanded.
        if (!expanded) {
            g.setColor(0xffffff);
        } else {
            g.setColor(0);
        }
        for (int i = linesToSkip; i < lines; i++) {
            // A line is drawn only if it overlaps the band from y 0 to 128, but y still advances
            // for skipped lines.
            if (y > regionY - font.getHeight() && y < regionY + regionHeight) {
                g.setFont(font);
                // The offset is none, half or all of the spare width: with maxWidth 90 and a 50-px
                // line it is x, x+20 or x+40 for left, centre or any other alignment.
                int alignFactor = alignment == Graphics.LEFT ? 0 : alignment == Graphics.HCENTER ? 1 : 2;
                g.drawChars(textChars, lineStarts[i] + 1, (lineStarts[i + 1] - lineStarts[i]) - 1, x + ((maxWidth - lineWidths[i]) * alignFactor >> 1), y, Graphics.TOP | Graphics.LEFT);
            }
            y += font.getHeight() * (doubleSpaced ? 2 : 1);
        }

        // The bars are drawn after the text, so while they slide open they cover its edges.
        if (bordered && expanded) {
            g.setColor(0);
            g.fillRect(startX, startY - 1, slideOffset - 2, lines * font.getHeight() + 2);
            g.fillRect(startX + (maxWidth - slideOffset), startY - 1, slideOffset - 2, lines * font.getHeight() + 2);
        }
    }

    public void animateSlide() {
        // Opening moves 10 px per call down to 0. Closing moves up to maxWidth/2+2, so with
        // maxWidth 90 the offset goes from 40 to 47 and then stops.
        if (expanded && slideOffset > 0) {
            slideOffset -= 10;
            if (slideOffset < 0) {
                slideOffset = 0;
            }
        } else if (!expanded && slideOffset < maxWidth / 2 + 2) {
            slideOffset += 10;
            if (slideOffset > maxWidth / 2) {
                slideOffset = maxWidth / 2 + 2;
            }
        }
    }

    public void setExpanded(boolean value) {
        expanded = value;
        if (expanded) {
            // Expanding starts fully covered and collapsing starts open, so the calls to
            // animateSlide that follow show the transition.
            slideOffset = maxWidth / 2;
        } else {
            slideOffset = 0;
        }
    }
}
