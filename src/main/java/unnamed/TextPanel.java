package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrolling text box. All text lives in one string, and each wrapped line is a start and length
 * into it plus an alignment byte. Paragraphs are ranges of line indices used for selection.
 * totalLines counts wrapped lines and paragraphCount counts paragraphs.
 */
public final class TextPanel
    implements Scrollable
{
    public MahjongCanvas canvas;

    public int mode;

    public int slot, flags, style;
    public int x, y;
    public int width, lineWidth;
    public int height, innerHeight;
    public int gap, padding, scrollBarWidth;
    public int innerTop, innerBottom;
    public int lineSpacing;
    public int visibleLines, totalLines;
    public int scrollTop;
    public int selectedParagraph;
    public int paragraphCount;
    public short[] highlightStarts;
    public short[] highlightEnds;
    public short[] lineStarts;
    public short[] lineLengths;
    public byte[] lineAlign;
    public String lines[];
    public String text;
    public Image background ;                    // cached bg image
    public boolean endReached;                      // end-of-content flag
    public int newParagraphCount;                      // paragraph count of the last wrap
    /**
     * Seven entries: 0 fill, 1 outer border, 2 inner border, 3 scroll track, 4 thumb outline, 5
     * thumb fill, 6 selection bar.
     */
    public int[] colors;
    public boolean focused = false;
    /**
     * Losing focus reports this panel to the canvas.
     */
    public void setFocused(boolean f) { this.focused = f; if (!f) canvas.onDialogResult(this); }

    public TextPanel()
    {
        scrollTop = 0;
        flags = 0;
        style = 0;
        x = 0;
        y = 0;
        width = 0;
        lineWidth = 0;
        innerHeight = 0;
        height = 0;
        newParagraphCount = 0;
        background = null;
    }

    // append selectable paragraphs, padding the per-paragraph string list with emptyLine
    public final void resizeLines(String addedLine, String emptyLine)
    {
        // selectable paragraphs are not used in mode 1
        if (mode == 1) return;

        // lines holds one string per paragraph. It grows to the new paragraphCount, keeping old
        // entries and filling new slots with emptyLine.
        int oldParagraphCount = paragraphCount;

        layoutText(addedLine, true);

        int grownParagraphCount = paragraphCount;
        if (oldParagraphCount != grownParagraphCount)
        {
            String[] grownLines = new String[grownParagraphCount];
            int i;
            for (i = 0; i < oldParagraphCount; i++)
              {
                grownLines[i] = lines[i];
              }

            for (i = oldParagraphCount; i < grownParagraphCount; i++)
              {
                grownLines[i] = emptyLine;
              }
            lines = grownLines;
        }
        // The first paragraph becomes selected when nothing was selected yet.
        if (paragraphCount > 0 && selectedParagraph < 0) selectedParagraph = 0;
    }

    /**
     * Appends text in two wrap passes: the first only counts lines and paragraphs, the second
     * fills arrays of exactly that size.
     */
    private void layoutText(String lineAdd, boolean selectable)
    {
      // Any exception, such as a bad placeholder number, abandons the append; fields are only
      // replaced after both passes have run.
      try
      {
        // replace any %N% string placeholders with their string table entries
        lineAdd = expandPlaceholders(lineAdd);
        int rawLen = lineAdd.length();
        if (rawLen == 0) return;

        // ensure trailing newline for consistent wrap output
        if (lineAdd.charAt(rawLen - 1) != '\n')
            lineAdd = lineAdd + "\n";

        newParagraphCount = 0;
        int  newLines = wrapLines(lineAdd, selectable, null, null, null, null, null);

        // Also returns here while visibleLines is still 0, so text added before layout is dropped.
        if (newLines <= 0) return;

        // allocate temps for new lines
        short[] tLineStarts = new short[newLines];
        short[] tLineLengths = new short[newLines];
        byte[] tLineAlign = new byte[newLines];

        short[] tHighlightStarts = new short[newParagraphCount];
        short[] tHighlightEnds = new short[newParagraphCount];

        // wrap again with actual buffers to populate the output
        wrapLines(lineAdd, selectable, tLineStarts, tLineLengths,
                           tLineAlign, tHighlightStarts, tHighlightEnds);

        // offset new line positions to account for existing text content
        int oldTextLength = text.length();

        // copy & merge arrays

        short[] mergedStarts = new short[newLines + totalLines];
        short[] mergedLengths = new short[newLines + totalLines];
        byte[] mergedAlign = new byte[newLines + totalLines];

        // copy existing
        for (int i = 0; i < totalLines; i++)
        {
            mergedStarts[i] = lineStarts[i];
            mergedLengths[i] = lineLengths[i];
            mergedAlign[i] = lineAlign[i];
        }

        // append new lines with offset
        for (int i = 0; i < newLines; i++)
        {
            mergedStarts[i + totalLines] = (short) (tLineStarts[i] + oldTextLength);
            mergedLengths[i + totalLines] = tLineLengths[i];
            mergedAlign[i + totalLines] = tLineAlign[i];
        }

        // copy & merge highlight data
        if (selectable)
        {
            short[] mergedHighlightStarts = new short[totalLines + newParagraphCount];
            short[] mergedHighlightEnds = new short[totalLines + newParagraphCount];

            for (int i = 0; i < paragraphCount; i++)
            {
                mergedHighlightStarts[i] = highlightStarts[i];
                mergedHighlightEnds[i] = highlightEnds[i];
            }
            for (int i = 0; i < newParagraphCount; i++)
            {
                mergedHighlightStarts[i + paragraphCount] = (short) (tHighlightStarts[i] + totalLines);
                mergedHighlightEnds[i + paragraphCount] = (short) (tHighlightEnds[i] + totalLines);
            }

            highlightStarts = mergedHighlightStarts;
            highlightEnds = mergedHighlightEnds;
            // Only selectable text creates paragraphs; lines added through addText belong to none.
            paragraphCount += newParagraphCount;
        }
                                      // free old array for gc
        lineStarts = null;
        lineLengths = null;
        lineAlign = null;

        lineStarts = mergedStarts;
        lineLengths = mergedLengths;
        lineAlign = mergedAlign;
        // append new text to the panel's text
        text += lineAdd;
        // text and totalLines change last because the offsets above use their old values.
        totalLines += newLines;

      }
      catch (Exception e)
      {
      }
    }
    // appends without selectable highlight data
    public final void addText(String text)
    {
        layoutText(text, false);
    }

    public final void appendAndScroll(String text)
    {
        // Scrolls new lines into view but stops with the first new line at the top: 10 old lines,
        // 4 visible and 15 total end at scrollTop 10; with 12 total it ends at 8.
        int origTotal = totalLines;
        layoutText(text, false);

        while((scrollTop < origTotal) && (scrollTop + visibleLines < totalLines)) scrollTop++;
    }
                      //break a string of text into known-width lines
    private int wrapLines(String text, boolean selectable,
                          short[] lineStarts, short[] lineLengths, byte[] lineAlign,
                          short[] highlightStarts, short[] highlightEnds)
    {
        if (visibleLines <= 0) return 0;

        short pos = 0;
        // Positions are shorts, so the combined text must stay under 32768 characters.
        short len = (short) text.length();
        short lineIndex = 0;                       // separate counters for separate arrays
        short paraIndex = 0;
        byte textAlign = 0;
        boolean paraStart = true;

        while (pos < len)
        {
            // Pixel width of this line so far; the field this.lineWidth is the limit.
            int lineWidth = 0;               //get start and width of 1 line until line is full or a \n char

            // Alignment in force at the start of the line; a style escape met mid-line takes
            // effect from the next wrapped line.
            if (lineAlign != null)
                lineAlign[lineIndex] = textAlign;

            if (lineStarts != null)
                lineStarts[lineIndex] = pos;

            if (selectable && paraStart && highlightStarts != null)
            {
                highlightStarts[paraIndex] = lineIndex;
                paraStart = false;
            }

            short lineStart = pos;
            while (pos < len)
            {
                char c = text.charAt(pos);
                // stop at newline terminates current display line
                if (c == '\n') break;

                // inline escape codes: a doubled backslash, or a backslash and a digit setting the line style
                if (c == '\\' && pos < len - 1)
                {
                    char next = text.charAt(pos + 1);
                    if (next == '\\')
                        pos++;           // escaped backslash \\ renders as single \

                    else if (next >= '0' && next <= '9')            // set line style
                    {
                        textAlign = (byte)(next - '0');
                        pos += 2;
                        continue;
                    }
                }

                int charWidth = MahjongCanvas.smallFont.charWidth(text.charAt(pos));
                // Characters the font reports as zero width are counted as 12 pixels.
                if (charWidth == 0) charWidth = 12;         //if it couldnt find in font char

                // Using >= keeps each line strictly narrower than lineWidth, so lineWidth must
                // exceed any single character width for a pass to advance.
                if (lineWidth + charWidth >= this.lineWidth) break; //line width reached

                lineWidth += charWidth;
                pos++;
            }

            short lineLength = (short) (pos - lineStart);            // length of this line in the source text

            //newline
            if (pos < len && text.charAt(pos) == '\n')
            {
                pos++;
                // a newline marks the end of the current paragraph
                if (highlightEnds != null)
                {
                    highlightEnds[paraIndex] = lineIndex;
                    paraStart = true;
                }
                paraIndex++;
            }

            if (lineLengths != null)
                lineLengths[lineIndex] = lineLength;

            lineIndex++;
        }
        // Every paragraph gets an end because layoutText always supplies a trailing newline.
        newParagraphCount = paraIndex;
        return lineIndex;       //total lines wrapped
    }

    public final void updateLayout()
    {
        // derive visible line count from current dimensions
        visibleLines = (height - innerTop * 2 - innerBottom * 2) / (MahjongCanvas.smallFontHeight + lineSpacing);

        // usable text width
        lineWidth = (width - padding * 2) - gap;
        // scroll bar take space when available
        if ((style & 4) != 0) lineWidth -= scrollBarWidth + 2;

        // scale inner content area
        innerHeight = height - innerTop * 2 - innerBottom * 2;
    }

    public final boolean paint(Graphics g)
    {
        g.setClip(x, y, width, height);

        // fill background
        g.setColor(colors[0]);
        g.fillRect(x, y, width, height);

        // select display font
        g.setFont(MahjongCanvas.smallFont);
        g.setClip(x, y, width, height);                     //set text clip area

        // vertically center lines within inner content area
        int lineInset = (innerHeight - (visibleLines * (MahjongCanvas.smallFontHeight + lineSpacing))) / 2;

        // An exception ends the line loop early; the scrollbar and border are still drawn.
        try
        {
            int activeParaIdx = 0;
            // Start at the first paragraph containing scrollTop, or at paragraphCount when none does.
            if ((style & 2) != 0)
            {
                // find the paragraph at the current scroll position
                if (paragraphCount > 0)
                {
                    if (highlightStarts[0] <= scrollTop)
                    {
                        int r;
                        for (r = 0; r < paragraphCount; r++)
                        {
                            if (highlightStarts[r] <= scrollTop && scrollTop <= highlightEnds[r])
                            {
                                break;
                            }
                        }
                        activeParaIdx = r;
                    }
                }
            }

            // over lines & blit each line's text
            for (int i = 0; i < visibleLines; i++)
            {
                if (i + scrollTop >= totalLines) break;    //no more text to draw

                String textRight="";
                String line = text.substring(lineStarts[i+scrollTop], lineStarts[i+scrollTop] + lineLengths[i+scrollTop]);

                // highlight bar for selected line
                if (selectedParagraph >= 0)
                {
                    if (i + scrollTop >= highlightStarts[selectedParagraph]
                        && i + scrollTop <= highlightEnds[selectedParagraph])
                    {
                        g.setColor(colors[6]);
                        g.fillRect(x + padding + gap, y + lineInset + innerTop + innerBottom + i * (MahjongCanvas.smallFontHeight + lineSpacing),
                                       width - 2 * padding - 2 * gap - scrollBarWidth, MahjongCanvas.smallFontHeight + lineSpacing);
                    }
                }
                // a tab splits the line into a left and a right column
                boolean singleColumn = true;
                String textLeft = line;
                for (int charIndex = 0; charIndex < line.length(); charIndex++)
                {
                    if (line.charAt(charIndex) == '\t')
                    {
                        textLeft = line.substring(0, charIndex);
                        textRight = line.substring(charIndex + 1, line.length());
                        singleColumn = false;
                        break;
                    }
                }

                // center lines that belong to a paragraph
                int effectiveX = x + padding + gap;
                // With style bit 2, lines inside a paragraph are centred by the width of their
                // left part; other lines stay left. activeParaIdx only moves forward since lines
                // are drawn top to bottom.
                if ((style & 2) != 0)
                {
                    if (activeParaIdx < paragraphCount)
                    {
                        if (paragraphCount > 0)
                        {
                            while ((activeParaIdx < paragraphCount) && (i + scrollTop >= highlightStarts[activeParaIdx]))
                            {
                                boolean isSelectedParagraph = i + scrollTop >= highlightStarts[activeParaIdx]
                                                                    && i + scrollTop <= highlightEnds[activeParaIdx];
                                if (isSelectedParagraph)
                                {
                                    int totalWidth = MahjongCanvas.measureText(textLeft);
                                    effectiveX += (lineWidth - totalWidth) / 2;
                                    break;
                                }
                                activeParaIdx++;
                            }
                        }
                    }
                }

                // draw text
                int drawY = y + lineInset + innerTop + innerBottom + i * (MahjongCanvas.smallFontHeight + lineSpacing) + lineSpacing / 2;

                // draw left column
                MahjongCanvas.drawText(g, textLeft, effectiveX, drawY, lineAlign[i+scrollTop]);

                // draw right column when split line has two fields
                if (!singleColumn)
                {
                    int rightColWidth = MahjongCanvas.measureText(textRight);
                    MahjongCanvas.drawText(g, textRight,
                        x + width - padding - gap - rightColWidth, drawY, lineAlign[i+scrollTop]);
                }
            }
        }
        catch (Exception e)
        {
            // safe to skip malformed line data
        }

        //Draw scrollbar if needed
        if (totalLines > visibleLines && ((style & 4) != 0))        //if the rows dont fit on screen
        {
            int barX = x + width - padding - scrollBarWidth - gap;
            int barY = y + innerTop + innerBottom;
            int barH = height - innerTop * 2 - innerBottom * 2;

            g.setColor(colors[3]);
            g.fillRect(barX, barY, scrollBarWidth, barH);

            // draw the thumb as a filled bar with an outline
            if (barH >= 0)
            {
                g.setColor(colors[5]);
                // Thumb offset and size scale with scrollTop and visibleLines, e.g. barH 52, 26
                // lines, scrollTop 4 and 4 visible give offset 8 and height 8.
                g.fillRect(barX - 1, barY + barH * scrollTop / totalLines, scrollBarWidth + 1, barH * visibleLines / totalLines);
                g.setColor(colors[4]);
                g.drawRect(barX - 1, barY + barH * scrollTop / totalLines, scrollBarWidth + 1, barH * visibleLines / totalLines);
            }
        }

        // draw border when there is no background image
        if ((style & 0x10) == 0 && background == null)
        {
            // Style bit 0x10 also suppresses the double border.
            g.setColor(colors[1]);
            g.drawRect(x, y, width - 1, height - 1);
            g.setColor(colors[2]);
            g.drawRect(x + 2, y + 2, width - 5, height - 5);
        }

        // report flag 4 to the caller
        if ((flags & 4) != 0) return true;
        return false;
    }

    // resolve %NNN% sequences to string table entries
    private String expandPlaceholders(String input)
    {
        String result = "";
        int i = 0;
        int segStart = 0;

        while (i < input.length())
        {
            while (i < input.length() && input.charAt(i) != '%') i++;
            result += input.substring(segStart, i);
            segStart = i;

            if (i < input.length())
            {
                i++;

                int numStart = i;
                while (i < input.length() && input.charAt(i) != '%') i++;
                int strIdx = Integer.parseInt(input.substring(numStart, i));
                String text = canvas.readString(strIdx);
                result += text;
                // Step past the closing %.
                i++;

                segStart = i;
            }
        }

        if (segStart < input.length()) result += input.substring(segStart, input.length());
        return result;
    }

    public final void init(MahjongCanvas canvas, int slot, int textMode,
                           Image bgImage, byte[] align,
                           int x, int y, int width, int height)
    {
        this.slot = slot;
        this.canvas = canvas;
        endReached = false;
        mode = textMode;
        this.x = x;
        this.y = y;
        lineSpacing = 0;

        colors = null;
        colors = new int[7];
        System.arraycopy(MahjongCanvas.palette, 0, colors, 0, 7);
        // Bits 1, 4 and 8 start set, so handleKey, paint and isDone all return true until they are
        // cleared.
        flags = 13;
        style = 2;

        // Modes other than 1 get the scroll bar (style 4) and the -7 cancel key (style 8).
        if (mode != 1)             //every mode except page mode
        {
            style |= 0xc;
            scrollBarWidth = 3;         //scroll bar shown
        }
        else
            scrollBarWidth = 0;

        // reset clears old content first; updateLayout must come last as it reads the sizes and
        // insets set below.
        reset();
        this.width = width;
        this.height = height;

        innerTop = 1;
        padding = 1;
        gap = 3;
        innerBottom = 3;

        // The background is kept only when both image and align are given.
        if (bgImage != null && align != null)
            background = bgImage;

        updateLayout();
    }


    public final void setFlags(int set, int clear)
    {
        // Clear is applied after set, so a bit in both ends up cleared.
        flags = (flags | set) & ~clear;
    }

    public final void setStyle(int set, int clear)
    {
        style = (style | set) & ~clear;
        // Style bit 1 fits the height to the content, capped at 128 with y moved to 0; otherwise
        // the box keeps its vertical centre, e.g. height 60 shrinking to content 40 moves y down
        // by 10.
        if ((style & 1) != 0)
        {
            int fh = MahjongCanvas.smallFontHeight + lineSpacing;
            int scrollH = totalLines * fh + innerTop * 2 + innerBottom * 2;

            if (scrollH > 128)
            {
                y = 0;
                height = 128;
            }
            else
            {
                y -= (scrollH - height) / 2;
                height = scrollH;
            }
            updateLayout();
        }

        if ((style & 4) != 0) scrollBarWidth = 3;
        else scrollBarWidth = 0;
        // The text width follows the scroll bar, so text added next wraps to the new width.
        updateLayout();
    }

                      // end-of-scroll callback
    public final boolean isDone()
    {
        // endReached is consumed once, asking the canvas for the next text.
        if (endReached)
        {
            endReached = false;
            canvas.nextMessage();
        }

        if ((flags & 8) != 0) return true;
        return false;
    }

    public final void release()
    {
        background = null;
        colors = null;
        reset();
    }

    public final void reset()
    {
        scrollTop = 0;
        totalLines = paragraphCount = 0;
        lineStarts = lineLengths = null;
        lineAlign = null;
        highlightStarts = highlightEnds = null;
        lines = null;
        text = "";
        // -1 means no paragraph is selected.
        selectedParagraph = -1;
    }

    public final void setColor(int colorIndex, int rgb)
    {
        // Indexes outside 0..6 are ignored.
        if (colorIndex < 0 || colorIndex >= 7) return;

        colors[colorIndex] = rgb;
    }

    public final void setPosition(int px, int py)
    {
        x = px;
        y = py;
    }

    public final void setLineSpacing(int spacing)
    {
        lineSpacing = spacing;

        int fh = MahjongCanvas.smallFontHeight + lineSpacing;
        int vH = height - innerTop * 2 - innerBottom * 2;
        // Only visibleLines is recomputed; innerHeight and the existing wrapping keep their
        // values.
        visibleLines = vH / fh;
    }

    public final boolean handleKey(int keyCode)
    {
        // Flags bit 2 ignores keys; every path returns flags bit 1.
        if((flags & 2) != 0) return (flags & 1) != 0;

        boolean advance = false;

        // soft key -7 closes the panel with a cancel marker when style bit 8 is set
        if (keyCode == -7 && ((style & 8) != 0))
        {
            // 28672 in selectedParagraph marks a cancel; key handling continues after the panel
            // unfocuses.
            selectedParagraph = 28672;
            setFocused(false);
        }
        if (keyCode == -6)
        {
            // soft key -6 always advances
            advance = true;
        }
        switch (canvas.getGameAction(keyCode))
        {
            case Canvas.UP:
            {
                // candidate scroll position, committed unless the selection simply moves
                int previousScroll = scrollTop;
                if (scrollTop > 0)
                {
                    // scroll up by one line
                    previousScroll--;
                }

                if (paragraphCount > 0)
                {
                    if (selectedParagraph > 0)
                    {
                        // selected paragraph starts inside the view
                        if (highlightStarts[selectedParagraph] >= scrollTop &&
                            highlightStarts[selectedParagraph] < scrollTop + visibleLines)
                        {
                            // previous paragraph fully below the view top: move the selection only
                            if (highlightEnds[selectedParagraph - 1] >= scrollTop && highlightStarts[selectedParagraph - 1] >= scrollTop)
                            {
                                selectedParagraph--;
                                break;
                            }
                            // previous paragraph ends inside the new view: select it and scroll up to its start
                            else if (highlightEnds[selectedParagraph - 1] >= previousScroll)
                            {
                                selectedParagraph--;
                                while (highlightEnds[selectedParagraph] <= previousScroll + visibleLines
                                        && highlightStarts[selectedParagraph] < previousScroll && previousScroll > 0)
                                {
                                    previousScroll--;
                                }

                            }
                        }
                    }
                    else
                    {
                        // wrap around to the last paragraph and scroll down until it is visible
                        selectedParagraph = paragraphCount - 1;
                        while (highlightStarts[selectedParagraph] > previousScroll &&
                          highlightEnds[selectedParagraph] >= previousScroll + visibleLines &&
                          visibleLines + previousScroll < totalLines) previousScroll++;
                    }
                }
                scrollTop = previousScroll;
                break;
            }


            case Canvas.DOWN:
            {
                // candidate scroll position, committed unless the selection simply moves
                int previousScroll = scrollTop;
                // Scroll only while lines remain below the view.
                if (visibleLines + scrollTop < totalLines)
                {
                    previousScroll++;
                }

                if (paragraphCount > 0)
                {
                    if (selectedParagraph < paragraphCount - 1)
                    {
                        // selected paragraph ends inside the view
                        if (highlightEnds[selectedParagraph] >= scrollTop &&
                            highlightEnds[selectedParagraph] < scrollTop + visibleLines)
                        {
                            // next paragraph fully inside the view: move the selection only
                            if (highlightStarts[selectedParagraph + 1] < scrollTop + visibleLines && highlightEnds[selectedParagraph + 1] < scrollTop + visibleLines)
                            {
                                selectedParagraph++;
                                break;
                            }
                            // next paragraph starts inside the new view: select it and scroll down towards its end
                            else if (highlightStarts[selectedParagraph + 1] < previousScroll + visibleLines)
                            {
                                selectedParagraph++;
                                while (highlightStarts[selectedParagraph] > previousScroll &&
                                       highlightEnds[selectedParagraph] >= previousScroll + visibleLines &&
                                       visibleLines + previousScroll < totalLines)
                                {
                                    previousScroll++;
                                }
                            }
                        }
                    }
                    else
                    {
                        // wrap around to the first paragraph and scroll up until it is visible
                        selectedParagraph = 0;
                        while (highlightEnds[selectedParagraph] <= previousScroll + visibleLines
                            && highlightStarts[selectedParagraph] < previousScroll && previousScroll > 0)
                        {
                            previousScroll--;
                        }
                    }
                }
                scrollTop = previousScroll;
                break;
            }

            case Canvas.FIRE:
            {
                advance = true;
                break;
            }
        }

        if (advance)
        {
            // Mode 0 unfocuses; mode 1 pages forward by visibleLines and on the last page sets
            // endReached for isDone.
            switch (mode)
            {
                case 0:
                    setFocused(false);
                    break;
                case 1:                 // next page, or end reached
                    if (visibleLines + scrollTop < totalLines) scrollTop += visibleLines;
                    else endReached = true;
                    break;
                default:
                    break;
            }
        }

        if((flags & 1) != 0) return true;
        return false;
        }
}
