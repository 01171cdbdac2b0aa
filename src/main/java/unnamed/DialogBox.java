/*
 * Queues speaker messages for a conversation box at the bottom of the screen and animates them.
 * addMessage wraps each text into pages, and each page becomes one entry in three parallel lists
 * holding the name, the page text and the portrait. paint shows the entry at currentIndex. Each
 * call slides the box in from the left, reveals the portrait a step further and advances a
 * typewriter cursor (charLine, charIndex) by one character; the text is drawn only once the slide
 * is done. onKey first completes the typing of a page and then moves to the next entry, and
 * isFinished reports when the last entry is fully typed.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox {
   private ObjectList names = new ObjectList();
   private ObjectList texts = new ObjectList();
   private ObjectList images = new ObjectList();
   /**
    * Number of page entries added, which matches the size of each list; isFinished compares
    * currentIndex with it.
    */
   private int messageCount;
   private int currentIndex;
   /**
    * Horizontal slide of the box and name label, stepped by 80 per paint from 0 to 240; the text
    * appears only at 240.
    */
   private int slideOffset;
   private int imageRevealX;
   /**
    * Height in pixels of the portrait slice drawn so far; onKey resets it to 0 only when the
    * speaker changes.
    */
   private int imageRevealY;
   private int boxHeight = 76;
   /**
    * Typewriter cursor: charLine is the line being typed and charIndex the position within it;
    * charLine equal to lines.length means the page is fully shown.
    */
   private int charLine;
   private int charIndex;
   /**
    * The page text that lines was wrapped from, so paint rewraps only when the current entry's
    * text differs.
    */
   private String currentText = "";
   private String[] lines;
   /**
    * Length of the line paint last measured; onKey uses it to jump the cursor to the end.
    */
   private int lineLength;
   private int margin = 2;
   private int tick;
   private Image bgImage;
   private Image bgImage1;
   private Image arrowImage;
   private Font font;

   public DialogBox() {
      // In MIDP, Font.getFont(0, 1, 8) is the system face, bold style, small size; its height sets
      // how many wrapped lines fit on one page.
      this.font = Font.getFont(0, 1, 8);
      this.messageCount = 0;
      if (this.bgImage == null) {
         try {
            this.bgImage = GraphicsUtil.loadImage("/conversation_bg.png");
            this.bgImage1 = GraphicsUtil.loadImage("/conversation_bg1.png");
            this.arrowImage = GraphicsUtil.loadImage("/msg_arrow.png");
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Drops the images and the portrait list so they can be collected; paint and addMessage both
    * use these fields, so the box can't be painted or filled afterward.
    */
   public final void releaseImages() {
      this.arrowImage = null;
      this.bgImage1 = null;
      this.bgImage = null;
      this.images = null;
      System.gc();
   }

   public final void addMessage(String name, String text, Image image) {
      // Each ellipsis character becomes two ideographic full stops before wrapping, so widths are
      // measured on the final text.
      text = GraphicsUtil.replaceAll(text, "…", "。。");
      // With the default margin of 2 the page-splitting width is 240 - 4 - 24 = 212.
      int maxWidth = (240 - (this.margin << 1) - 24);
      // With a 16-pixel font, (76 - 10) / 16 = 4 lines fit on one page.
      int linesPerPage = (this.boxHeight - 10) / this.font.getHeight();
      String[] wrapped = this.wrapText(text, maxWidth);
      // One page per linesPerPage lines, rounded up: 3 lines per page and 7 lines give 3 pages.
      String[] pages = new String[(wrapped.length + linesPerPage - 1) / linesPerPage];

      for(int page = 0; page < pages.length; ++page) {
         pages[page] = "";

         // A page's lines are joined with no separator; paint wraps the joined page again at its
         // own width, which can differ from 212.
         for(int line = page * linesPerPage; line < page * linesPerPage + linesPerPage && line < wrapped.length; ++line) {
            pages[page] = (new StringBuffer()).append(pages[page]).append(wrapped[line]).toString();
         }
      }

      wrapped = pages;

      // A long text takes several key presses to get through; an empty text wraps to zero lines
      // and adds nothing.
      for(int page = 0; page < wrapped.length; ++page) {
         ++this.messageCount;
         this.names.add(name);
         this.texts.add(wrapped[page]);
         // A null portrait is replaced by a placeholder loaded once, and the reassigned local is
         // reused for the remaining pages.
         if (image == null) {
            image = GraphicsUtil.loadImage("/alpha_dot.png");
         }

         this.images.add(image);
      }

   }

   public final void paint(Graphics g) {
      ++this.tick;
      int margin = this.margin;
      // With margin 2 the box is 236 wide and starts at x = -238, fully off screen; a slideOffset
      // of 240 puts it at x = 2. boxY is 320 - 76 - 30 = 214.
      int boxWidth = 240 - (margin << 1);
      int boxX = margin - 240;
      int boxY = 320 - this.boxHeight - 30;
      int stepX = ((Image)this.images.get(this.currentIndex)).getWidth() / 15;
      int stepY = ((Image)this.images.get(this.currentIndex)).getHeight() / 7;
      // The portrait grows by three sevenths of its height per frame: a 70-pixel image shows 30,
      // then 60, then 70 pixels, the last step being clamped.
      int revealStepY = stepY * 3;
      // Anchor 40 is BOTTOM|RIGHT in Graphics terms, so the slice sits on the box's top edge at
      // the right of the screen and grows upward.
      GraphicsUtil.drawRegion(g, 240, boxY, (Image)this.images.get(this.currentIndex), 0, 0, ((Image)this.images.get(this.currentIndex)).getWidth(), this.imageRevealY, 40);
      if (this.imageRevealX < ((Image)this.images.get(this.currentIndex)).getWidth()) {
         if (((Image)this.images.get(this.currentIndex)).getWidth() - this.imageRevealX > stepX) {
            this.imageRevealX += stepX;
         } else {
            this.imageRevealX += ((Image)this.images.get(this.currentIndex)).getWidth() - this.imageRevealX;
         }
      }

      if (this.imageRevealY < ((Image)this.images.get(this.currentIndex)).getHeight()) {
         if (((Image)this.images.get(this.currentIndex)).getHeight() - this.imageRevealY > revealStepY) {
            this.imageRevealY += revealStepY;
         } else {
            this.imageRevealY += ((Image)this.images.get(this.currentIndex)).getHeight() - this.imageRevealY;
         }
      }

      g.setFont(this.font);
      g.setColor(4272681);
      // The name is drawn four times, shifted one pixel left, down, right and up in the outline
      // color, then once in white on top, so it has an outline and slides with the box.
      g.drawString((new StringBuffer()).append(this.names.get(this.currentIndex).toString()).append(":").toString(), this.slideOffset + margin + this.bgImage.getWidth() / 3 - 240 + 1, boxY - 5, 36);
      g.drawString((new StringBuffer()).append(this.names.get(this.currentIndex).toString()).append(":").toString(), this.slideOffset + margin + this.bgImage.getWidth() / 3 - 240, boxY + 1 - 5, 36);
      g.drawString((new StringBuffer()).append(this.names.get(this.currentIndex).toString()).append(":").toString(), this.slideOffset + margin + this.bgImage.getWidth() / 3 - 240 - 1, boxY - 5, 36);
      g.drawString((new StringBuffer()).append(this.names.get(this.currentIndex).toString()).append(":").toString(), this.slideOffset + margin + this.bgImage.getWidth() / 3 - 240, boxY - 1 - 5, 36);
      g.setColor(16777215);
      g.drawString((new StringBuffer()).append(this.names.get(this.currentIndex).toString()).append(":").toString(), this.slideOffset + margin + this.bgImage.getWidth() / 3 - 240, boxY - 5, 36);
      GraphicsUtil.fillRectAlpha(g, boxX + this.slideOffset, boxY, boxWidth, this.boxHeight, 80);
      g.setColor(5061169);
      g.drawLine(boxX + this.slideOffset, boxY, boxX + boxWidth + this.slideOffset, boxY);
      g.drawLine(boxX + this.slideOffset, boxY + this.boxHeight, boxX + this.slideOffset + boxWidth, boxY + this.boxHeight);
      g.drawLine(boxX + this.slideOffset, boxY, boxX + this.slideOffset, boxY + this.boxHeight);
      g.drawLine(boxX + boxWidth + this.slideOffset, boxY, boxX + boxWidth + this.slideOffset, boxY + this.boxHeight);
      g.setColor(16777215);
      // White inner border, inset one pixel inside the colored outer border.
      g.drawLine(boxX + 1 + this.slideOffset, boxY + 1, boxX - 1 + boxWidth + this.slideOffset, boxY + 1);
      g.drawLine(boxX + 1 + this.slideOffset, boxY - 1 + this.boxHeight, boxX - 1 + this.slideOffset + boxWidth, boxY - 1 + this.boxHeight);
      g.drawLine(boxX + 1 + this.slideOffset, boxY + 1, boxX + 1 + this.slideOffset, boxY - 1 + this.boxHeight);
      g.drawLine(boxX - 1 + boxWidth + this.slideOffset, boxY + 1, boxX - 1 + boxWidth + this.slideOffset, boxY - 1 + this.boxHeight);
      // Corner tiles: the top-left third of bgImage1 goes at the box's top-left, and the
      // bottom-right third at its bottom-right, where 290 equals boxY + boxHeight.
      GraphicsUtil.drawRegion(g, boxX + this.slideOffset, boxY, this.bgImage1, 0, 0, this.bgImage1.getWidth() / 3, this.bgImage1.getHeight() / 3, 20);
      GraphicsUtil.drawRegion(g, boxX + boxWidth + this.slideOffset, 290, this.bgImage1, this.bgImage1.getWidth() / 3 << 1, this.bgImage1.getHeight() / 3 << 1, this.bgImage1.getWidth() / 3, this.bgImage1.getHeight() / 3, 40);
      // The arrow bobs with tick: tick % 6 from 0 to 5 gives offsets 0, 1, 2, 3, 2, 1 above y 280.
      // Only the second quarter of arrowImage is drawn, centered by anchor 3.
      GraphicsUtil.drawRegion(g, boxX + boxWidth + this.slideOffset - 40, 280 + (3 - Math.abs(this.tick % 6 - 3)), this.arrowImage, this.arrowImage.getWidth() / 4, 0, this.arrowImage.getWidth() / 4, this.arrowImage.getHeight(), 3);
      // Text is rewrapped only when the entry changes, at a width narrowed by two corner-tile
      // heights.
      if (!this.currentText.equals(this.texts.get(this.currentIndex).toString())) {
         this.lines = this.wrapText(this.texts.get(this.currentIndex).toString(), 240 - (this.margin << 1) - (this.bgImage1.getHeight() / 3 << 1));
         this.currentText = this.texts.get(this.currentIndex).toString();
      }

      // One character per frame; reaching the end of a line costs one extra frame to move to the
      // next, and the cursor stops once charLine equals lines.length.
      if (this.charLine < this.lines.length) {
         this.lineLength = this.lines[this.charLine].length();
         if (this.charIndex < this.lineLength) {
            ++this.charIndex;
         } else {
            ++this.charLine;
            this.charIndex = 0;
         }
      }

      // Three frames of 80 bring slideOffset from 0 to 240; until then only the box and name are
      // drawn.
      if (this.slideOffset < 240) {
         this.slideOffset += 80;
      } else {
         g.setColor(4272681);
         // Eight copies at one- and two-pixel offsets in each direction build a thick outline
         // before the white text.
         this.drawText(g, this.margin + this.bgImage1.getHeight() / 3 + 2, boxY - this.margin + 10);
         this.drawText(g, this.margin + this.bgImage1.getHeight() / 3, boxY - this.margin + 2 + 10);
         this.drawText(g, this.margin + this.bgImage1.getHeight() / 3 - 2, boxY - this.margin + 10);
         this.drawText(g, this.margin + this.bgImage1.getHeight() / 3, boxY - this.margin - 2 + 10);
         this.drawText(g, this.margin + this.bgImage1.getHeight() / 3 + 1, boxY - this.margin + 10);
         this.drawText(g, this.margin + this.bgImage1.getHeight() / 3, boxY - this.margin + 1 + 10);
         this.drawText(g, this.margin + this.bgImage1.getHeight() / 3 - 1, boxY - this.margin + 10);
         this.drawText(g, this.margin + this.bgImage1.getHeight() / 3, boxY - this.margin - 1 + 10);
         g.setColor(16777215);
         this.drawText(g, this.margin + this.bgImage1.getHeight() / 3, boxY - this.margin + 10);
      }

   }

   /**
    * Only key -5 acts, and the key is always reported as handled; lines must already be set by a
    * paint. While a page is typing, the press jumps the cursor to the end. Once charLine is past
    * the last line, the press moves to the next entry and restarts the slide and the typing. The
    * portrait reveal restarts only when the new speaker name differs from the previous one, so one
    * speaker's consecutive pages keep the portrait shown.
    */
   public final boolean onKey(int key) {
      if (key == -5 && !this.isFinished()) {
         boolean lineDone = false;

         if (this.charLine >= this.lines.length) {
            lineDone = true;
         }

         if (!lineDone) {
            this.charLine = this.lines.length - 1;
            this.charIndex = this.lineLength;
         } else {
            ++this.currentIndex;
            this.charLine = 0;
            this.slideOffset = 0;
            this.charIndex = 0;
            if (this.currentIndex > 0 && !this.names.get(this.currentIndex).toString().equals(this.names.get(this.currentIndex - 1).toString())) {
               this.imageRevealX = 0;
               this.imageRevealY = 0;
            }
         }
      }

      return true;
   }

   /**
    * Returns false until the first paint has wrapped text; after that, true only when currentIndex
    * is the last entry and its page is fully typed.
    */
   public final boolean isFinished() {
      if (this.lines == null) {
         return false;
      } else {
         boolean finished = false;
         if (this.messageCount - 1 == this.currentIndex) {
            finished = this.charLine >= this.lines.length;
         }

         return finished;
      }
   }

   private void drawText(Graphics g, int x, int y) {
      int lineHeight = this.font.getHeight();
      g.setFont(this.font);

      for(int line = 0; line < this.lines.length; ++line) {
         if (line <= this.charLine) {
            for(int pos = 0; pos < this.lines[line].length(); ++pos) {
               if (line * this.lines[0].length() + pos <= this.charLine * this.lines[0].length() + this.charIndex) {
                  String ch = this.lines[line].substring(pos, pos + 1);
                  // Each character is placed at its own width times its index, like a grid;
                  // characters with a code below '9' get that offset doubled.
                  int offsetX = this.font.stringWidth(ch) * pos;
                  if (ch.charAt(0) < '9') {
                     offsetX <<= 1;
                  }

                  g.drawString(ch, x + offsetX, y + lineHeight * line, 20);
               }
            }
         }
      }

   }

   /**
    * Grows a segment from start one character at a time and measures it with the font. When a
    * segment overflows maxWidth, end steps back one, so the overflowing character starts the next
    * line. A line is also closed before a newline, and the newline itself is skipped. After the
    * loop, end is text.length() + 1, so the tail substring(start, end - 1) is added when it fits
    * and is non-empty.
    */
   private String[] wrapText(String text, int maxWidth) {
      Vector result = new Vector();
      int width = 0;
      int end = 0;
      int start = 0;
      boolean newline = false;

      for(; end <= text.length(); ++end) {
         String segment = text.substring(start, end);
         width = this.font.stringWidth(segment);
         if (width > maxWidth) {
            --end;
         }

         if (end < text.length()) {
            newline = text.substring(end, end + 1).equals("\n");
         }

         if (width >= maxWidth || newline) {
            result.addElement(text.substring(start, end));
            start = end;
         }

         if (newline) {
            ++start;
         }
      }

      if (width < maxWidth && end > start + 1) {
         result.addElement(text.substring(start, end - 1));
      }

      String[] wrapped = new String[result.size()];
      result.copyInto(wrapped);
      return wrapped;
   }
}
