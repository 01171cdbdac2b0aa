/*
 * A scripted walker for trailer scenes. It caches walk animations by file name and shares one
 * shadow image and one death animation across all instances. moveTo stores a target and a
 * direction per axis and picks a diagonal walk sequence. step advances 3 px per axis on every
 * third paint and reports arrival to the owning TrailerScene, so paint must keep running for
 * movement to happen. takeDamage sets dead at zero health; paint then plays the death animation
 * once and marks the unit removed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Walking unit that moves 3 px per step toward a target and calls its TrailerScene on arrival.
 */
public final class TrailerSoldier extends Actor implements ImageLoader {
	private int frameCounter;
	private int emoticonIndex;
	/** Name. */
	public String name;
	/** Animation file name. */
	private String animName;
	public int level;
	/** 血量. */
	private int health;
	// 避免重复读取
	private static FrameData[] animCached = new FrameData[10];
	/**
	 * Parallel to animCached: entry i names the file whose data is at index i, and the first
	 * animCacheCount entries are filled, up to 10 files.
	 */
	private static String[] animNames = new String[10];
	private static int animCacheCount;
	// 怪物死亡消失动画
	private static FrameData dieAnim;
	private PopupPanel walkSprite;
	private PopupPanel dieSprite;
	private int targetX;
	private int targetY;
	/** 移动方向，-1向左/上，0不动，1向右/下。 */
	private int dirX;
	private int dirY;
	/**
	 * Shared by all instances and indexed by emoticon number; slot 0 means no emoticon and is
	 * never loaded.
	 */
	private static Image[] emoticonImages = new Image[10];
	private int emoticonFrame;
	private TrailerScene owner;
	private static Image shadowImage;
	public boolean moving;
	/**
	 * Passed to the owner's markStartTime when the target is reached.
	 */
	private int arriveCode;

	/**
	 * Constructor.
	 * 
	 * @param owner
	 * @param name
	 * @param animName
	 * @param level
	 * @param startX
	 * @param startY
	 * @param health
	 */
	public TrailerSoldier(TrailerScene owner, String name, String animName, int level,
			int startX, int startY, int health) {
		this.owner = owner;
		this.name = name;
		this.animName = animName;
		this.level = level;
		this.health = health;

		try {
			int staticIndex = -1;
			// Linear search so units that share an animation file load it only once.
			for (int i = 0; i < animCacheCount; i++) {
				if (this.animName.equals(animNames[i])) {
					staticIndex = i;
					break;
				}
			}

			if (staticIndex == -1) {
				animCached[animCacheCount] = SpriteLoader.loadSpriteData("/"
						+ this.animName, false, this);
				animNames[animCacheCount] = this.animName;
				staticIndex = animCacheCount;
				++animCacheCount;
			}

			this.walkSprite = new PopupPanel(animCached[staticIndex], 0, 0);
			walkSprite.setSequence(0);
			walkSprite.loopFrame = 0;

			// 阴影图片
			if (shadowImage == null) {
				shadowImage = GraphicsUtil.loadImage("/Shadow_Small.png");
			}

			// 静态变量避免反复读取
			if (dieAnim == null) {
				dieAnim = SpriteLoader.loadSpriteData("/soldier_die.anu",
						true, this);
			}
			this.dieSprite = new PopupPanel(dieAnim, 0, 0);
			dieSprite.setSequence(0);
			dieSprite.loopFrame = -1;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 初始化
		this.setX(startX);
		this.setY(startY);
		// With target equal to start, step does nothing until moveTo sets a target.
		this.targetX = startX;
		this.targetY = startY;
	}

	public final void setEmoticon(int emoticonIndex) {
		// Loads each emoticon sheet on first use; index 0 turns the emoticon off without loading
		// anything.
		if (emoticonIndex != 0 && emoticonImages[emoticonIndex] == null) {
			emoticonImages[emoticonIndex] = GraphicsUtil.loadImage("/emoticon"
					+ emoticonIndex + ".png");
		}

		this.emoticonIndex = emoticonIndex;
		// Restarts the intro so frames 0 to 4 play again.
		emoticonFrame = 0;
	}

	public final void stop() {
		this.targetX = this.position.x;
		this.targetY = this.position.y;
		this.moving = false;
	}

	public final void setWalkSequence(int directionMode) {
		this.walkSprite.setSequence(directionMode);
	}

	public final void paint(Graphics g) {
		// Counted even for removed units; step's every-third-frame pacing reads this counter.
		this.frameCounter++;

		if (this.removed)
			return;

		// World position minus the camera offset gives the screen position.
		int paintX = this.position.x - GameMap.cameraX;
		int paintY = this.position.y - GameMap.cameraY;

		if (this.dead) {
			this.dieSprite.paintAt(g, paintX, paintY);

			// The death animation plays until it stops, then the unit is flagged removed and no
			// longer drawn.
			if (!this.dieSprite.playing)
				this.removed = true;
			else
				this.dieSprite.update();

			return;
		}

		// 阴影
		g.drawImage(TrailerSoldier.shadowImage, paintX, paintY,
				Graphics.VCENTER | Graphics.HCENTER);

		this.walkSprite.paintAt(g, paintX, paintY);

		// 显示表情
		if (emoticonIndex != 0) {
			// The sheet holds 5 equal frames side by side.
			int fw = emoticonImages[emoticonIndex].getWidth() / 5;
			int fh = emoticonImages[emoticonIndex].getHeight();
			int frame = this.emoticonFrame++;

			// Frames 0 to 4 play once, one per paint. After that, frames 2, 3 and 4 cycle, each
			// held for 4 paints, e.g. frameCounter 20 gives 20 / 4 % 3 + 2 = 4.
			if (this.emoticonFrame >= 5) {
				frame = this.frameCounter / 4 % 3 + 2;
			}

			GraphicsUtil.drawRegion(g, paintX, paintY - 26,
					emoticonImages[emoticonIndex], fw * frame, 0, fw, fh,
					Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	public final void moveTo(int endX, int endY, int opcode) {
		this.arriveCode = opcode;
		this.targetX = endX;
		this.targetY = endY;

		// 设置状态
		if (this.targetX > this.position.x) {
			this.dirX = 1;
		} else if (this.targetX < this.position.x) {
			this.dirX = -1;
		} else {
			this.dirX = 0;
		}

		if (this.targetY > this.position.y) {
			this.dirY = 1;
		} else if (this.targetY < this.position.y) {
			this.dirY = -1;
		} else {
			this.dirY = 0;
		}

		// 根据方向设置动画
		if (this.dirX == 1 && this.dirY == -1) {
			this.walkSprite.setSequence(0);
		} else if (this.dirX == 1 && this.dirY == 1) {
			this.walkSprite.setSequence(1);
		} else if (this.dirX == -1 && this.dirY == 1) {
			this.walkSprite.setSequence(2);
		} else if (this.dirX == -1 && this.dirY == -1) {
			this.walkSprite.setSequence(3);
		}

		// 移动中时切换到相反方向的动画
		if (this.moving) {
			// While moving, the sequence is rotated by two, e.g. 1 becomes 3.
			this.walkSprite
					.setSequence((walkSprite.sequence + 2) % 4);
		}
	}

	public final void takeDamage(int damage) {
		this.health -= damage;

		if (this.health <= 0) {
			// Clamped so extra damage still leaves 0.
			this.health = 0;
			this.dead = true;
		}
	}

	public final void step() {
		if (this.position.x == this.targetX
				&& this.position.y == this.targetY) {
			return;
		}

		// 前进的帧数
		if (this.frameCounter % 3 > 0)
			return;

		// Reached only when frameCounter is a multiple of 3, so there is one step per three
		// paints; the walk frame advances with each step.
		this.walkSprite.update();

		int newX = this.position.x + 3 * this.dirX;
		// Within 3 px of the target on an axis it snaps there: from 0 toward 7 it moves to 3, then
		// 6, then 7, without overshooting.
		if (Math.abs(this.position.x - targetX) < 3) {
			newX = this.targetX;
		}

		int newY = this.position.y + 3 * this.dirY;
		if (Math.abs(this.position.y - targetY) < 3) {
			newY = this.targetY;
		}

		this.setX(newX);
		this.setY(newY);

		// 路径完成
		if (newX == targetX && newY == targetY) {
			// Reported once; after this the early return at the top skips every call until a new
			// target is set.
			this.owner.markStartTime(this.arriveCode);
			this.moving = false;
			System.out.println("到达目标 " + targetX + " " + targetY);
		}
	}

	/**
	 * Replaces everything from the first dot with .png, e.g. soldier_die.anu becomes
	 * soldier_die.png; a name with no dot makes substring throw.
	 */
	private static String toImageFile(String momFile) {
		String filename = null;
		filename = momFile.substring(0, momFile.indexOf("."));
		filename = filename + ".png";

		return filename;
	}

	public final Image[] loadImages(String filename, int id, int id2) {
		String path = toImageFile(filename);
		return SpriteLoader.loadSingle(path);
	}

	public final Image[] loadImagesGrid(String filename, int index, int width,
            int height, int frameCount, int periodMs, int spriteId) {
        String path = toImageFile(filename);
        return SpriteLoader.loadFrames(path, width, height, frameCount, periodMs);
    }
}
