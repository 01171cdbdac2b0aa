/*
 * Shows a title over a long text wrapped into at most 200 lines, paged up and down in whole-line
 * steps with a one-pixel scroll bar on the right. The constructor fixes the layout for the 240 by
 * 320 screen and wraps the text once. paint then draws only the lines that overlap the view at
 * scrollPos. Keys -1 and -2, or touches in the upper or lower half, move scrollPos and barposition
 * together, and key -7 returns to the main menu.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 文字页面类：显示可上下翻页的长文本。
 */
public final class TextPage extends Scene{
	private Font fon;
	private String[] lines;// 文字的每一行
	private int scrollPos; // 滑块滑动，即文本框滑动
	private int maxWidth; // 最大宽度,文本最多能显示的宽度
	private int border; // 边距
	private int topWidth; // 最上面宽度
	private int viewHeight; // 文本框高度
	private int fontHeight; // 字符高度
	private int totalLines; // 总行数

	private int pageStep;
	private int barWidth; // 滚动条宽度
	private int barposition; // 滚动条的高度位置
	private String title; // 标题
	private boolean playMusic;

	public TextPage(String title, String text, boolean playMusic) {
		this.border = 20;
		this.barWidth = 1;

		this.playMusic = playMusic;

		this.topWidth = this.border;
		// 320 - 20 - 20 = 280 pixels of text between the title row and the bottom margin.
		this.viewHeight = 320 - this.border - this.topWidth;

		this.title = title;// 标题

		this.fon = UiFonts.font;

		this.fontHeight = this.fon.getHeight();
		this.lines = new String[200];
		// One pixel narrower than the screen, so the text stays off the scroll bar column.
		this.maxWidth = 240 - this.barWidth;
		wrapText(text, this.maxWidth, this.lines);
	}


	final void paint(Graphics g){
		g.setFont(this.fon);
		//背景
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
	//标题
		g.setColor(0x6699FF);
		g.drawString(this.title, 240 / 2, 0, Graphics.TOP | Graphics.HCENTER);
		//边界
	  g.setColor(0xAAAAAA);
	  g.drawLine(0, this.topWidth + this.viewHeight, 240, this.topWidth + this.viewHeight);

	  // The clip keeps partly visible lines out of the title row and below the separator at y 300.
	  g.setClip(0, this.topWidth, 240 - this.barWidth, this.viewHeight);
		for (int i = 0; i < this.totalLines; ++i) {
			// Skips lines whose bottom is above scrollPos and stops at the first line whose top is
			// past the bottom of the view.
			if (i * this.fontHeight + this.fontHeight >= this.scrollPos) {
				if (i * this.fontHeight > this.scrollPos + this.viewHeight) {
					break;
				}

				g.setColor(0xFFFFFF);
				g.drawString(this.lines[i], 0, this.topWidth + i * this.fontHeight
						- this.scrollPos, Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setClip(0, 0, 240, 320);

		// 边界
		g.setColor(0xAAAAAA);
	  g.drawLine(0, this.topWidth + this.viewHeight, 240, this.topWidth + this.viewHeight);

		g.setColor(0x6699FF);
          App.instance.font.drawAligned(g, "返回", 240, 320, 40);

		// 画滚动条
		// 滚动的滚动条高度
	  int scrollerHeight = GraphicsUtil.calcScrollerHeight(this.totalLines * this.fontHeight, this.pageStep);
	  GraphicsUtil.drawScrollBar(g, 240 - this.barWidth, this.topWidth, this.barWidth, 320
				- this.topWidth - this.border, scrollerHeight,
				this.barposition, 1);

	}


	final boolean onKeyPressed(int keyCode) {
		switch (keyCode) {
		case -7:
			MainMenu mainMenu = new MainMenu();
                  App.instance.setScene(mainMenu);
			break;
		case -1:
			// Moves up one page unless already at the top. pageStep is a multiple of the font
			// height, so scrollPos stays aligned to line tops.
			if (this.scrollPos > 0) {
				this.scrollPos -= this.pageStep;
				this.barposition--;
			}
			break;
		case -2:
			// Moves down only while the next page still starts inside the text. Example: with a
			// 16-pixel font, pageStep 272 and 40 lines (640 pixels), scrollPos goes 0, 272, 544
			// and stops there.
			if (this.scrollPos + this.pageStep < this.totalLines * this.fontHeight) {
				this.scrollPos += this.pageStep;
				this.barposition++;
			}
			break;
		default:
		}

		return true;
	}
	final boolean onPointerPressed(int x, int y) {
		// Touches below y 160, the middle of the screen, page down, and the rest page up.
		if (y > 160)
			onKeyPressed(-2);
		else
			onKeyPressed(-1);
		return true;
	}

	/**
	 * Grows a piece of text one character at a time and cuts it into a line when it gets too wide
	 * or reaches a newline, then keeps the tail at the end. Carriage returns are measured and
	 * stored as spaces.
	 */
	private void wrapText(String s, int width, String[] display) {
		int strWidth = 0;
		int size = 0;
		int start = 0;
		int end = 0;

		boolean flag = false;
		for (; end <= s.length(); end = end + 1) {

			String text = s.substring(start, end);
			text = text.replace('\r', ' ');

			strWidth = this.fon.stringWidth(text);
			if (strWidth > width) {
				// Drops the last character so that the stored line fits. The loop's increment then
				// brings end back to the cut point for the next line.
				end--;
				text = text.substring(0, text.length() - 1);
			}
			if (end < s.length())
				flag = s.substring(end, end + 1).equals("\n");
			if ((strWidth >= width) || (flag)) {
				display[size] = text;
				start = end;
				size++;
			}

			// The break is skipped; end stays on it, so the loop checks the position after it next.
			if (flag)
				start++;
			// Stops once all slots are filled, and the remaining text is dropped.
			if (size >= display.length) {
				break;
			}
		}
		if ((strWidth < width) && (end > start + 1) && size < display.length) {
			display[size] = s.substring(start, end - 1);
			size++;
		}

		this.totalLines = size;
		// Rounds the view down to whole lines. With a 16-pixel font, 280 / 16 = 17 lines, so
		// pageStep is 272.
		this.pageStep = this.viewHeight / this.fon.getHeight()
				* this.fon.getHeight();
	}

	final void update(){
	}

	final void onShow() {
          // The music flag is fixed by the constructor.
          if (this.playMusic)
                  SoundPlayer.getInstance().play("splash.mid");
	}

	final void onHide() {
	}
}
