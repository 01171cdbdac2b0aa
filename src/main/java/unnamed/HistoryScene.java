/*
 * Plays the opening story. onShow loads two animated CG panels while it drives the shared loading
 * screen, then enters state 1. In state 1, paint shows each CG with fading captions. In state 2, a
 * long introduction scrolls upward. paint moves the scene through these stages itself: the
 * inherited tick counter, which setState(1) sets back to 0, decides when the caption changes, when
 * the second CG starts and when scrolling begins. A finished scroll or key code -7 replaces the
 * scene with the stage map. The scene also maps each sprite image index of its two CG files to a
 * PNG path.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 历史剧情场景：播放开场CG、剧情文字和滚动的剧情介绍。
 */
public final class HistoryScene extends Scene implements PopupListener, ImageLoader {
	/**
	 * Index i holds /OpenCG<i>.anu. Both entries are null until onShow fills them, and onHide
	 * nulls them again.
	 */
	private PopupPanel[] cgFrames = new PopupPanel[2]; // 两段CG动画，各自绑定精灵资源集

	/**
	 * Selects the caption within storyText[cgIndex]. It advances every 16 ticks and setState(1)
	 * resets it to 0.
	 */
	private int textIndex;
	/**
	 * Counts frames since the current caption appeared. It goes up on every paint and drives the
	 * caption fade in fadeOut.
	 */
	private int textTimer;
	/**
	 * Set once drawScrollText reports that the introduction has scrolled out. The next state-2
	 * paint then opens the stage map.
	 */
	private boolean textDone = false;

	private TipsPopup pending;
	private int cgIndex; // 当前CG段（0,1）
	// 剧情文本数组
	private static final String[][] storyText = {
          {"这是人类历史上最伟大的一次远征","东方人征服欧洲大陆"},
          {"纵马驰骋，快意恩仇","20万铁骑踏平5000万平方公里","和成吉思汗一起征服世界吧！"}};

	public final void update() {
	}

	/**
	 * This blocks while loading. The progress target goes 20, then 50 and 100 per CG, then 100. The
	 * method waits for the loading screen to finish redrawing before switching to state 1.
	 */
	public final void onShow() {
          Scene.loadingScreen.loading = false;
		Scene.loadingScreen.setTarget(20);
		// Calling repaint and then serviceRepaints gets the 20 target drawn before the thread
		// blocks in sleep and in loading.
		App.instance.repaint();
		App.instance.serviceRepaints();
		try {
			Thread.yield();
			Thread.sleep(1000);
			Thread.yield();
			// 加载CG图片（精灵动画资源）
			for (int i = 0; i < cgFrames.length; i++) {
				cgFrames[i] = new PopupPanel(SpriteLoader.loadSpriteData("/OpenCG" + i + ".anu", false, this), 120, 160);
				cgFrames[i].setSequence(0);
				cgFrames[i].loopFrame = -1;
				// With two frames this reports 50 after the first load and 100 after the second.
				Scene.loadingScreen.setTarget(100 * (i + 1) / cgFrames.length);
			}
                  SoundPlayer.getInstance().play("history.mid");
			Scene.loadingScreen.setTarget(100);
			// Polls every 100 ms until the loading screen has finished redrawing, so state 1 is
			// not entered while the bar is still drawing.
			while (Scene.loadingScreen.redrawPending) {
				try {
					Thread.sleep(100);
				} catch (Exception ignored) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		setState(1);
	}

	public final void onHide() {
		for (int i = 0; i < cgFrames.length; i++) {
			cgFrames[i] = null;
		}
          // 停止背景音乐
          SoundPlayer.getInstance().stopAndRelease();
	}

	/**
	 * Only state 1 resets counters. tick, textIndex and textTimer go back to 0, so each CG segment
	 * starts its fade and captions from the beginning. Any other state number is just stored.
	 */
	private void setState(int state) {
          switch (state){
          case 1:
                  this.tick = 0;
                  this.textIndex = 0;
                  this.textTimer = 0;
                  break;
          }
          this.state = state;
	}

	public final void onPopupResult(int pointerId, int kind) {
          pending = null;
	}

	public final void paint(Graphics g) {
		textTimer++;
		g.setColor(0X000000);
		g.fillRect(0, 0, 240, 320);

		switch (state) {
		case 0:
          this.loadingScreen.paint(g);
			break;
		case 1: //剧情画面显示,包括CG和文本
                  this.cgFrames[cgIndex].paint(g);
			if (this.tick % 2 == 0)
				this.cgFrames[cgIndex].update();
			if (cgIndex == 0) {
				// With hold 14, gap 4 and rise 14, the overlay goes from 255 at tick 0 to clear at
				// tick 14 and stays clear to tick 18. It is back to 255 at tick 32, the tick at
				// which the segment switches.
				fadeIn(g, 14, 4, 14,tick, 240);
				// At tick 32 cgIndex advances and setState resets tick and textIndex before the
				// caption is drawn. That keeps textIndex at or below 1, inside the two lines of
				// storyText[0].
				if (this.tick >= 32) {
					cgIndex++;
					setState(1);
				}
				g.setColor(0XFFFFFF);
				GraphicsUtil.drawTextBox(g, 0, 240,240,80, storyText[cgIndex][textIndex]);

				// At tick 16 the second caption is chosen. textTimer restarts so that this caption
				// gets its own fade.
				if (this.tick != 0 && this.tick % 16 == 0) {
					textIndex++;
					this.textTimer = 0;
				}
				fadeOut(g, 6, 4, 6, textTimer,0,240);
			}
			
			else if (cgIndex == 1) {
				// With 21, 6 and 21, the overlay clears by tick 21 and stays clear to tick 27. It
				// is opaque again at tick 48, when state 2 begins.
				fadeIn(g, 21, 6, 21,tick,240);
				// setState(2) leaves tick and textIndex alone. The third caption (index 2, reached
				// at tick 32) is therefore still drawn on this final frame.
				if (this.tick >= 48) {
					setState(2);
				}
				
				g.setColor(0XFFFFFF);
				GraphicsUtil.drawTextBox(g, 0,240,240,80,storyText[cgIndex][textIndex]);
				if (this.tick != 0 && this.tick % 16 == 0) {
					textIndex++;
					this.textTimer = 0;
				}
				
				fadeOut(g, 6, 4, 6, textTimer,0,240);
			}
			g.setColor(0XFFFFFF);
                  App.instance.font.drawAligned(g, "跳过", 240, 320,
					40);
			break;

		case 2: { // 滚动显示剧情介绍,显示完后进入地图
			String intro = "公元1219年，成吉思汗率领大将哲别、郭靖还有女儿华筝公主等人，集结20万蒙古铁骑，准备与花剌子模国为首的西亚军团决一死战。\n\n作为曾经的世界征服者，花剌子模国国王摩诃末和他的儿子扎兰丁，面对成吉思汗的军队，依仗自己兵多将广，不退反进……\n\n一场惊天动地的世界大战即将打响。";
			// The switch happens on the paint after the one in which the scroll ended.
			if (textDone) {
				StageMapScreen stageMap = new StageMapScreen();
				App.instance.setScene(stageMap);
			} else {
				textDone = drawScrollText(g, intro, 20, 40, 200, 240);
			}
			g.setColor(0XFFFFFF);
			App.instance.font.drawAligned(g, "跳过", 240, 320, 40);
			break;
		}
		default:
		}
	}

	// 向上滚动显示文本,越靠近区域中间越亮;全部滚出区域后返回true
	private static boolean drawScrollText(Graphics g, String text, int x, int y, int width, int height) {
		Font font = UiFonts.font;
		int lineHeight = font.getHeight();
		// Text narrower than the box is drawn once, centred, and reported as unfinished, with no
		// wrapping or scrolling.
		if (font.stringWidth(text) < width) {
			g.drawString(text, x + width / 2, y + height / 2, Graphics.TOP | Graphics.HCENTER);
			return false;
		}
		g.setFont(font);
		// Wrapping reruns only when a different string arrives. The result is kept in static
		// fields, so repeated calls with the same text just continue the scroll.
		if (!lastText.equals(text)) {
			// 文本变化时重新分行
			scrollOffset = 0;
			int lineWidth = 0;
			int end = 0;
			int start = 0;
			int count = 0;
			boolean newline = false;
			for (; end <= text.length(); end++) {
				// When the piece from start to end is too wide, end steps back by one. The line up
				// to there is stored and start moves to it, and the loop's end++ then returns end
				// to the same cut point.
				if ((lineWidth = UiFonts.font.stringWidth(text.substring(start, end))) > width) {
					end--;
				}
				if (end < text.length()) {
					newline = text.substring(end, end + 1).equals("\n");
				}
				if (lineWidth >= width || newline) {
					wrappedLines[count] = text.substring(start, end);
					start = end;
					count++;
				}
				if (newline) {
					start++;
				}
			}
			// After the loop, end is text.length() + 1, so this stores the non-empty tail that
			// never reached the width.
			if (lineWidth < width && end > start + 1) {
				wrappedLines[count] = text.substring(start, end - 1);
				count++;
			}
			lineCount = count;
			lastText = text;
		}
		g.setClip(x, y, width, height);
		// scrollOffset starts at 0 and drops by one per call. The first line therefore begins at
		// the box's bottom edge, and the whole block rises one pixel per call.
		int top = scrollOffset + height;
		for (int i = 0; i < lineCount; i++) {
			int lineY = y + i * (lineHeight + 1) + top;
			// Draws only lines that lie between one line height above the box and its bottom edge.
			if (lineY >= y - lineHeight && lineY <= y + height) {
				int distance = Math.abs(lineY - (y + height / 2));
				int half = height / 2;
				if (distance > half) {
					distance = half;
				}
				int level = 512 - distance * 512 / half;
				if (level >= 255) {
					level = 255;
				}
				g.setColor((level << 16) + (level << 8) + level);
				g.drawString(wrappedLines[i], x, lineY, Graphics.TOP | Graphics.LEFT);
			}
		}
		scrollOffset--;
		// Scrolling is finished once the bottom of the last line has passed above y. scrollOffset
		// is reset so that the same text could scroll again.
		if (lineCount * (lineHeight + 1) + top < 0) {
			scrollOffset = 0;
			return true;
		}
		g.setClip(0, 0, 240, 320);
		return false;
	}

	/**
	 * Covers the 240 by 240 picture area with an overlay. Alpha falls linearly from 255 to 0 over
	 * the first hold ticks and stays 0 for inEnd ticks. It then rises over the next h ticks, using
	 * hold as the divisor, and is 0 past that range.
	 */
	private static void fadeIn(Graphics graphics,  int hold, int inEnd,int h, int tick, int w) {
		int alpha =0;
		if (tick <= hold) {
			alpha = 255 - tick * 255 / hold;
		} else if(tick<=hold+inEnd){
			alpha=0;
		}else if (tick <= hold + inEnd + h) {
			alpha = (tick - hold - inEnd)* 255 / hold;
		} 
		GraphicsUtil.fillRectAlpha(graphics, 0, 0, 240, 240, alpha);
	}
	/**
	 * Gives the 80-pixel caption box under the picture the same fade shape, with fixed bounds 6, 4
	 * and 6 applied to the timer passed in. The box is opaque at 0, clear from 6 to 10, and opaque
	 * again at 16, since 6 * 255 / 6 = 255.
	 */
	private static void fadeOut(Graphics graphics, int hold, int inEnd,int h, int tick, int y, int w) {
		int alpha =0;
		if (tick <= 6) {
			alpha = 255 - tick * 255 / 6;
		} else if(tick<=10){
			alpha=0;
		}else if (tick <= 16) {
			alpha = (tick - 6 - 4)* 255 / 6;
		} 
		GraphicsUtil.fillRectAlpha(graphics, 0, 240, 240, 80, alpha);
	}

	/**
	 * Returns true in every state. Only the loading screen, in state 0, reacts to touches.
	 */
	final boolean onPointerPressed(int x, int y) {
		switch (state) {
		case 0:
          this.loadingScreen.onPointerPressed(x, y);

			break;

		case 1:
		case 2:

			break;

		default:
		}

		return true;
	}

	/**
	 * In state 0, any key restarts the loading screen. In states 1 and 2, key code -7 jumps
	 * straight to the stage map. The method returns false in every case.
	 */
	final boolean onKeyPressed(int keycode) {
          switch (state) {
          case 0:
                  this.loadingScreen.restart();
                  break;

          case 1:
          case 2:
                  if (keycode == -7) {
                          StageMapScreen stageMap = new StageMapScreen();
                          App.instance.setScene(stageMap);
                  }
                  break;
          }
		return false;
	}

	/**
	 * Maps a sprite file and image index to a PNG path. Any other file or index yields null, which
	 * is passed to SpriteLoader unchanged.
	 */
	private static String resolveImagePath(String spriteName, int resolved) {
            String resPath = null;
            if (spriteName.equals("/OpenCG0.anu")) {
                    switch (resolved) {
                    case 0:
                            resPath = "/CG_history0.png";
                            break;
                    case 1:
                            resPath = "/CG_Arrow.png";
                            break;
                    }
            } else if (spriteName.equals("/OpenCG1.anu")) {
                    switch (resolved) {
                    case 0:
                            resPath = "/CG_fire.png";
                            break;
                    case 1:
                            resPath = "/CG_history3.png";
                            break;
                    }
            }
            return resPath;
    }

    public final Image[] loadImages(String spriteName, int resolved, int resourceType) {
            String resPath = resolveImagePath(spriteName, resolved);
            return SpriteLoader.loadSingle(resPath);
    }

    public final Image[] loadImagesGrid(String spriteName, int resolved, int tileW, int tileH, int frameW, int frameH, int startIndex) {
            String resPath = resolveImagePath(spriteName, resolved);
            return SpriteLoader.loadFrames(resPath, tileW, tileH, frameW, frameH);
    }

	/**
	 * Scroll state is static, so every HistoryScene shares it: the pixel offset, the text last
	 * wrapped, up to 100 wrapped lines and how many of them are used.
	 */
	private static int scrollOffset;
	private static String lastText = "";
	private static String[] wrappedLines = new String[100];
	private static int lineCount;
}
