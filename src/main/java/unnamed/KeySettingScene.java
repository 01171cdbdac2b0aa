/*
 * Shows the key-setting screen as one animated sprite panel and stores the chosen control scheme
 * in the static keyMode, which outlives the instance. paint plays the intro sequence in state 0,
 * then keeps animating whichever mode sequence setMode picked. handleKey switches between keyboard
 * mode 1 and virtual-key mode 2. The class also maps each image index of its sprite file to a PNG.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 处理虚拟按键设置画面。<br>
 * 功能：管理虚拟按键的显示和操作，包括模式切换、资源加载和释放。
 */
public final class KeySettingScene implements ImageLoader {
	/**
	 * Kept static so the last choice outlives this screen. In this class, only setMode changes it.
	 */
	public static int keyMode = 1; // 1为键盘按键,2为虚拟按键

	private int tick;
	private PopupPanel keyView;
	/**
	 * 0 while the intro plays, then 1 or 2 to match the selected mode.
	 */
	private int state; // 哪种模式状态
	/**
	 * The battle state that BattleScreen returns to when the settings close; 0 returns to the guide.
	 */
	public int returnState;

	// 初始化按键设置动画
	public KeySettingScene() {
          // The panel is centred at 120, 160 on the 240 by 320 screen and starts on sequence 0,
          // the intro.
          FrameData loadSpriteData = SpriteLoader.loadSpriteData("/UI_KeySetting.anu", false, this);
          this.keyView = new PopupPanel(loadSpriteData, 240 / 2, 320 / 2);
          this.keyView.setSequence(0);
          this.keyView.loopFrame = -1;
	}

	public final void paint(Graphics g) {
		this.tick++;
		switch (this.state) {
		case 0:
          this.keyView.paint(g);
			// State 0 plays the intro sequence. Once the intro has played, it falls into
			// keyboard mode 1.
			if (this.keyView.playing)
				this.keyView.update();
			else
				setMode(1);
			break;

		case 1:
		case 2:
          this.keyView.paint(g);
          this.keyView.update();
			break;
		}
	}

	/**
	 * 52 and 54 are the character codes of '4' and '6', accepted alongside -3 and -4. Returns true
	 * only when the key chose a mode, and false for any other key.
	 */
	public final boolean handleKey(int keycode) {
          switch (keycode) {
          case -3:
          case 52:
                  setMode(1);// 键盘按键
                  return true;
          case -4:
          case 54:
                  setMode(2);// 虚拟按键
                  return true;
          default:
                  return false;
          }
	}

	/**
	 * After release the panel is gone, so paint must not be called again.
	 */
	public final void release() {
          this.keyView = null;
	}

	/**
	 * Mode 1 shows sequence 1 and mode 2 shows sequence 2, each with loopFrame 0. Any other value
	 * changes only state, leaving keyMode and the sequence as they were.
	 */
	private void setMode(int mode) {
          switch (mode){
          case 1:
                  this.keyView.setSequence(1);
                  this.keyView.loopFrame = 0;
                  keyMode = 1;
                  break;
          case 2:
                  this.keyView.setSequence(2);
                  this.keyView.loopFrame = 0;
                  keyMode = 2;
                  break;
          }
          this.state = mode;
	}

    /**
     * Index 0 gives the key-setting sheet and index 1 the popup sheet. Any other file or index
     * gives null.
     */
    private static String resolveKeyImage(String spriteName, int resolved) {
        String resPath = null;
        if (spriteName.equals("/UI_KeySetting.anu")) {
                switch (resolved) {
                case 0:
                        resPath = "/UI_KeySetting.png";
                        break;
                case 1:
                        resPath = "/UI_PopUp.png";
                        break;
                }
        }
        return resPath;
    }

    public final Image[] loadImages(String spriteName, int resolved, int resourceType) {
            String resPath = resolveKeyImage(spriteName, resolved);
            return SpriteLoader.loadSingle(resPath);
    }

    public final Image[] loadImagesGrid(String spriteName, int resolved, int tileW, int tileH, int frameW, int frameH, int startIndex) {
            String resPath = resolveKeyImage(spriteName, resolved);
            return SpriteLoader.loadFrames(resPath, tileW, tileH, frameW, frameH);
    }
}
