/*
 * Shows a 3-row by 4-column grid of tower upgrades that are bought with honor points. onShow reads
 * the points and the learned table from GameContext, paints the background sprite once into an
 * offscreen image, loads the icons, then enters the select state. Keys and touches move the
 * selection or call learnSkill, which checks prerequisites and cost, saves the new balance and
 * table, and plays the learned effect. update returns to selection when the effect reaches its
 * last frame. A Dialog sub-screen, when set, replaces painting and key handling, and a TipsPopup
 * dialog takes input before the grid.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Upgrade selection scene: a 3x4 grid of tower skills bought with honor points, with a loading
 * state, a selection state and a short "learned" effect state held in state.
 */
public final class TowerUpScreen extends Scene implements PopupListener, ImageLoader
{
	private TipsPopup dialog;
	private Image softkeyTextImage;
	private Image softkeyBgImage;
	private Image backgroundImage;
	private Image numberImage;
	private Image iconImage;
	/**
	 * Loaded from GameContext.getGold in onShow and written back after each purchase.
	 */
	private int points;
	/**技能学习表.*/
	public byte[] skillLearned;
	/**选中技能按钮行坐标.*/
	private int selectedRow;
	/**选中技能按钮列坐标.*/
	private int selectedCol;
	/**
	 * drawSkillIcons moves it to the selected cell on every paint, so the effect plays over the
	 * icon just bought.
	 */
	private PopupPanel effectSprite;
	public Dialog subScreen;
	
	private static final int STATE_LOADING = 0;
	private static final int STATE_SELECT = 1;
	private static final int STATE_EFFECT = 2;
	
	/**
	 * Twelve cells over 3 rows gives 12 / 3 = 4 columns, the modulus used by the left and right
	 * wrap.
	 */
	private static final int TOWER_UPGRADE_COUNT = 12;
	/**
	 * The cell touched last; touching the same cell again buys it. Both start at 0, so a first
	 * touch on row 0, column 0 buys at once.
	 */
	private int hoverRow;
	private int hoverCol;

	public final void paint(Graphics g)
	{
		if (subScreen != null) {
			subScreen.paint(g);
			return;
		}
		
		switch (state)
		{
		case STATE_LOADING:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0xffffff);
			g.drawString("装载中……", 120, 160, 17);
			break;
		case STATE_SELECT:
			g.drawImage(backgroundImage, 0, 0, 20);
			this.drawSkillLines(g);
			this.drawSkillIcons(g);
			
			// 显示技能面版
			String text = GameConfig.techUpgrades[selectedRow][selectedCol][0];
			
			// 技能已经学会
			if (skillLearned[(selectedRow << 2) + selectedCol] == 1) {
				// The table index is row * 4 + col, so row 2, column 1 is entry 9 of skillLearned.
				text += "[已学会]";
			}
			
			App.instance.font.drawOutlined(g, text, 36, 242, 36, 0, 0xFA8F27);
			g.setColor(0xffffff);
			
			text = GameConfig.techUpgrades[selectedRow][selectedCol][1];
			text += "  (需" + GameConfig.unlockCosts[selectedRow][selectedCol] + "点荣誉)";
			GraphicsUtil.drawTextBox(g, 26, 246, 212, 44, text);
			// 显示荣誉
			String pStr = points + "";
			// Right-aligns the points. Each digit is a tenth of the strip's width, so 3 digits of
			// a 100-px strip start at 217 - 30 = 187.
			int pX = 217 - pStr.length() * (numberImage.getWidth() / 10);
			GraphicsUtil.drawNumber(g, numberImage, pStr, pX, 200, 20);
			break;
		case STATE_EFFECT:
			g.drawImage(backgroundImage, 0, 0, 20);
			this.drawSkillLines(g);
			this.drawSkillIcons(g);
			this.effectSprite.paint(g);
			// Drawn again after the effect sprite so the bar stays on top of it.
			BattleScreen.drawSoftkeyBar(g, 6, 1, this.softkeyBgImage, this.softkeyTextImage);
			break;
		default:
			break;
		}

		// Painted last in every state, so the popup sits over the grid.
		if (dialog != null)
			dialog.paint(g);
	}
	
	/**
	 * 绘制技能之间的连线，未学会的技能用虚线.
	 * 
	 * @param g
	 */
	private void drawSkillLines(Graphics g)
	{
		g.setColor(0);
		
		// 画中间的横线
		int x = 31;
		// Middle row: segment i is solid once entry i (row 0, column i) is learned, linking it to
		// the next cell.
		for (int i = 0; i < 3; ++i)
		{
			if (this.skillLearned[i] == 0)
			{
				g.setStrokeStyle(Graphics.DOTTED);
			}
			else
			{
				g.setStrokeStyle(Graphics.SOLID);
			}
			
			g.drawLine(x, 116, x + 36, 116);
			x += 55;
		}
		
		// 画上下的横线
		x = 66;
		// The top segments at y 59 follow row 2 (entries 8 to 10) and the bottom ones at y 173
		// follow row 1 (entries 4 to 6), matching where drawSkillIcons places those rows.
		for (int i = 0; i < 3; ++i) 
		{
			if (this.skillLearned[i + 8] == 0) {
				g.setStrokeStyle(Graphics.DOTTED);
			} else {
				g.setStrokeStyle(Graphics.SOLID);
			}
			
			g.drawLine(x, 59, x + 23, 59);
			if (this.skillLearned[i + 4] == 0) {
				g.setStrokeStyle(Graphics.DOTTED);
			} else {
				g.setStrokeStyle(Graphics.SOLID);
			}
			g.drawLine(x, 173, x + 23, 173);
			x += 55;
		}
		
		// 画中间左边的线
		if (this.skillLearned[0] == 0) {
			g.setStrokeStyle(Graphics.DOTTED);
		} else {
			g.setStrokeStyle(Graphics.SOLID);
		}
		
		g.drawLine(18, 60, 38, 60);
		g.drawLine(18, 60, 18, 105);
		g.drawLine(18, 126, 18, 171);
		g.drawLine(18, 171, 38, 171);
		
		// Resets the stroke so later drawing is not left dotted.
		g.setStrokeStyle(Graphics.SOLID);
	}

	private void drawSkillIcons(Graphics g) {
		// 每一行的初始X座标
		int[] lineX = { 20, 50, 50 };
		// 每一行的Y座标
		int[] lineY = { 113, 172, 58 };
		int[] stepX = { 55, 55, 55 };
		// These layout tables are repeated in onPointerPressed; both copies must match, or touches
		// miss the drawn icons.
		int[] tileSize = { 24, 30, 30 };
		
		for (int row = 0; row < 3; ++row) {
			for (int col = 0; col < 4; ++col) {
				// 计算坐标
				int w = tileSize[row];
				int h = tileSize[row];
				// Cell centre, e.g. row 1, column 2 is (50 + 2 * 55, 172) = (160, 172).
				int x = lineX[row] + col * stepX[row];
				int y = lineY[row];
				
				// 绘制选中效果
				if (row == this.selectedRow && col == this.selectedCol) {
					g.setColor(0xFF0000);
					// Two nested rectangles form a 2-px red frame around the selected cell.
					g.drawRect(x - w / 2, y - h / 2, w + 1, h + 1);
					g.drawRect(x - w / 2 + 1, y - h / 2 + 1, w - 1, h - 1);
					
					this.effectSprite.posX = x;
					this.effectSprite.posY = y;
				}
				
				// 绘制技能图标
				if (this.skillLearned[(row << 2) + col] != 0) {
					// Source y in the icon sheet per row: 24 for row 0, 126 for row 1, 97 for row
					// 2. Only learned cells draw an icon.
					int srcY;
					if (row == 0) {
						srcY = 24;
					} else if (row == 2) {
						srcY = 97;
					} else if (row == 1) {
						srcY = 126;
					} else {
						srcY = 126;
					}
					
					// Column 3 of rows 1 and 2 takes its source 3 px left of col * w.
					if (col == 3 && row != 0) {
						GraphicsUtil.drawRegion(g, x + 1, y + 1, this.iconImage,
								col * w - 3, srcY, w, h, 3);
					} else {
						GraphicsUtil.drawRegion(g, x + 1, y + 1, this.iconImage, 
								col * w, srcY, w, h, 3);
					}
				}
			}
		}
		
		// Drawn here, so every caller of drawSkillIcons gets the soft-key bar.
		BattleScreen.drawSoftkeyBar(g, 6, 1, softkeyBgImage, softkeyTextImage);
		
	}

	/**
	 * 按键处理方法.
	 * 
	 * @param key
	 * @return 如果按键被Screen使用就返回true，否则返回false.
	 */
	final boolean onKeyPressed(int key) {
		// 按键传递给子界面
		if (subScreen != null) {
			// Every key goes to the sub-screen and is reported as used.
			subScreen.onKey(key);
			return true;
		}
		
		// 按键传递给对话框
		if (this.dialog != null) {
			return this.dialog.onKeyPressed(key);
		}
		
		switch (state) {
		case STATE_LOADING:
			break;
		case STATE_SELECT:
			switch (key) {
			case -7:
				HeroSelectScreen hss = new HeroSelectScreen();
				App.instance.setScene(hss);
				break;
			// -6 asks for confirmation; the answer arrives later in onPopupResult.
			case -6:
				this.dialog = new TipsPopup();
				this.dialog.show(1, "您是否准备好进入战场？", 24, this, true);
				break;
			case -5:
			case Canvas.KEY_NUM5:
				this.learnSkill();
				break;
			case -3: // 左
				// Adds columns - 1 rather than subtracting 1 so the value never goes negative:
				// from column 0, (0 + 3) % 4 = 3.
				this.selectedCol = (selectedCol + TOWER_UPGRADE_COUNT / 3 - 1) % (TOWER_UPGRADE_COUNT / 3);
				break;
			case -4: // 右
				this.selectedCol = (selectedCol + 1) % (TOWER_UPGRADE_COUNT / 3);
				break;
			case -1: // 上
				this.selectedRow = (selectedRow + 3 - 1) % 3;
				break;
			case -2: // 下
				this.selectedRow = (selectedRow + 1) % 3;
				break;
			}
			// In the select state every key counts as used, even unhandled ones; only the loading
			// state returns false.
			return true;
		}

		return false;
	}

	/**
	 * 学习技能.
	 */
	private void learnSkill() {
		// 判断是否已经学会
		if (this.skillLearned[(selectedRow << 2) + selectedCol] == 1) {
			// Checks run in order and the first failure shows a message and stops: already
			// learned, then the row 0 first-skill gate, then the left neighbour, then cost.
			this.dialog = new TipsPopup();
			this.dialog.showMessage("您已学会这个技能。", 1, this, true);
			return;
		}
		
		// 其他行的第一个技能需要先学会第一行的第一个技能
		if ((selectedCol == 0 && selectedRow != 0) && skillLearned[0] == 0) 
		{
			this.dialog = new TipsPopup();
			this.dialog.showMessage("您必须先学会“" + GameConfig.techUpgrades[0][0][0] + "”才能学习这个技能。", 
					1, this, true);
			return;
		}
		
		// Each cell after the first needs the cell to its left, so row 0, column 0 only needs
		// points.
		if (selectedCol != 0 && 
				skillLearned[(selectedRow << 2) + selectedCol - 1] == 0) 
		{
			this.dialog = new TipsPopup();
			this.dialog.showMessage("您必须先学会“" + GameConfig.techUpgrades[selectedRow][selectedCol - 1][0] + "”才能学习这个技能。", 
					1, this, true);
			return;
		}
		
		// 荣誉点数不足
		if (points < GameConfig.unlockCosts[selectedRow][selectedCol]) {
			this.dialog = new TipsPopup();
			this.dialog.showMessage("您的荣誉点数不足，不能升级这个技能。", 1, this, true);
			return;
		}
		
		// 学习技能
		points -= GameConfig.unlockCosts[selectedRow][selectedCol];
		// Saves the reduced balance at once; the learned flag and table are stored after the state
		// switch.
		GameContext.setGold(points);
		// Restarts the effect animation at frame 0 before the state changes.
		this.setState(STATE_EFFECT);
		this.skillLearned[(selectedRow << 2) + selectedCol] = 1;
		GameContext.saveBestScores(skillLearned);
	}

	public final void update()
	{
		switch (state)
		{
		case STATE_LOADING:
			break;
		case STATE_SELECT:
			// On stage 0, a tip is shown when tick equals 10.
			if (GameContext.getStage() == 0 && tick == 10) {
				this.dialog = new TipsPopup();
				this.dialog.showMessage("此处可以用荣誉点数对建筑进行升级。" +
						"升级后所有的塔将会有更强大的威力！", 1, this, true);
			}
			
			break;
		case STATE_EFFECT:
			// Goes back to selection on the last frame. The sprite advances only on even ticks,
			// which halves its speed.
			if (this.effectSprite.frame == this.effectSprite.frameCount - 1) {
				this.setState(STATE_SELECT);
			}
			
			if (tick % 2 == 0) {
				this.effectSprite.update();
			}
			
			break;
		default:
			break;
		}
	}

	/**
	 * 显示时调用.
	 */
	public final void onShow() {
		// 立刻刷新屏幕
		App.instance.repaint();
		// Paints the current state now, before the slow loading below.
		App.instance.serviceRepaints();
		
		try {
			// 读取存储的荣誉点数和技能学习表
			this.points = GameContext.getGold();
			this.skillLearned = GameContext.loadBestScores();
			
			// 绘制背景图片
			FrameData backSpr = SpriteLoader.loadSpriteData("/UI_TowerUp.anu", false, this);
			PopupPanel help = new PopupPanel(backSpr, 120, 160);
			help.setSequence(0);
			help.loopFrame = -1;

			// The background sprite is drawn once, centred on a 240x320 offscreen image, so paint
			// only blits it.
			this.backgroundImage = Image.createImage(240, 320);
			help.paint(backgroundImage.getGraphics());

			FrameData attrData = SpriteLoader.loadSpriteData("/Effect_NewSkill.anu", false, this);
			this.effectSprite = new PopupPanel(attrData, 120, 160);
			this.effectSprite.setSequence(0);
			this.effectSprite.loopFrame = -1;

			// 图标
			this.softkeyTextImage = GraphicsUtil.loadImage("/g_softkey_txt.png"); //$NON-NLS-1$
			this.softkeyBgImage = GraphicsUtil.loadImage("/g_softkey_bg.png"); //$NON-NLS-1$
			this.numberImage = GraphicsUtil.loadImage("/g_num_yellow.png");
			this.iconImage = GraphicsUtil.loadImage("/UI_Tower_Icon.png");
		}
		catch (Exception e) {
			// Exceptions are only printed; the state still switches to select below.
			e.printStackTrace();
		}

		this.setState(STATE_SELECT);
	}

	public final void onHide() {
		// Releases the icon and soft-key images; the next onShow reloads them along with the
		// background and effect.
		this.setState(STATE_LOADING);
		this.iconImage = null;
		this.numberImage = null;
		this.softkeyBgImage = null;
		this.softkeyTextImage = null;
	}

	/**
	 * 切换状态.
	 * 
	 * @param newState
	 */
	private void setState(int newState) {
		switch (newState) {
		case STATE_EFFECT:
			// Only the effect state needs setup: its animation restarts from frame 0.
			this.effectSprite.setFrame(0);
			break;
		}
		this.state = newState;
	}

	/**
	 * 触屏事件处理.
	 * 
	 * @param x
	 *            处理事件的X座标.
	 * @param y
	 *            处理事件的Y座标.
	 */
	final boolean onPointerPressed(int x, int y) {
		// A dialog takes touches first; unlike onKeyPressed, no check is made for a sub-screen.
		if (this.dialog != null)
			return this.dialog.onPointerPressed(x, y);
		
		// 每一行的初始X座标
		int[] lineX = { 20, 50, 50 };
		// 每一行的Y座标
		int[] lineY = { 113, 172, 58 };
		int[] stepX = { 55, 55, 55 };
		int[] tileSize = { 24, 30, 30 };
		
		for (int row = 0; row < 3; ++row) {
			for (int col = 0; col < 4; ++col) {
				// 计算坐标
				int w = tileSize[row];
				int h = tileSize[row];
				int ix = lineX[row] + col * stepX[row];
				int iy = lineY[row];
				
				// The hit box is w by h, centred on the cell, the same geometry drawSkillIcons
				// uses.
				if (GraphicsUtil.isInRect(x, y, ix - w / 2, iy - h / 2, w, h)) {
					selectedRow = row;
					selectedCol = col;
					
					if (hoverRow == selectedRow && hoverCol == selectedCol) {
						this.learnSkill();
						// The break exits only the column loop; the remaining rows are still
						// scanned.
						break;
					}
					
					hoverRow = row;
					hoverCol = col;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * 处理显示确认对话框后输入框的事件.
	 * 
	 * @param eventType
	 *            事件类型.
	 * @param param
	 *            事件参数.
	 */
	public final void onPopupResult(int eventType, int param) {
		switch (eventType) {
		case 1:
			// Only event type 1 with param 8 starts a battle.
			if (param == 8) {
				BattleScreen screen = new BattleScreen();
				App.instance.setScene(screen);
			}
			break;
		}

		// Runs for every event: it clears the tips font's image cache and drops the dialog so
		// input returns to the grid.
		TipsPopup.getTipsFont().imageCache.clear();
		this.dialog = null;
	}

	/**
	 * Maps an .anu file and image index to its PNG. An unknown index gives null, and any other
	 * file gives one fixed image.
	 */
	private static String resolveImagePath(String filename, int index) {
		String path = null;
		
		if (filename.equals("/UI_TowerUp.anu")) {
			switch (index) {
			case 0: path = "/Map_UI.png"; break;
			case 1: path = "/Hero_UI.png"; break;
			case 2: path = "/UI_Build.png"; break;
			case 3: path = "/UI_Towerup.png"; break;
			}
		} else if (filename.equals("/Effect_NewSkill.anu")) {
			switch (index) {
			case 0: path = "/Effect_newskill1.png"; break;
			case 1: path = "/Effect_newskill2.png"; break;
			}
		} else {
			path = "/soldier_0.png";
		}
		
		return path;
	}

	public final Image[] loadImages(String filename, int id, int id2) {
		// Both loader callbacks resolve the path the same way and then load through SpriteLoader.
		String path = resolveImagePath(filename, id);
		return SpriteLoader.loadSingle(path);
	}
	
	public final Image[] loadImagesGrid(String filename, int index, int width,
            int height, int frameCount, int periodMs, int spriteId) {
        String path = resolveImagePath(filename, index);
        return SpriteLoader.loadFrames(path, width, height, frameCount, periodMs);
    }
}
