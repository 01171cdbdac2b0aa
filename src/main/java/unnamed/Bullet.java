/*
 * Moves a tower's projectile from the tower to a soldier, draws it, and applies the tower type's
 * hit effect once its hit animation ends. A tower either constructs a bullet or reuses one through
 * initialize, which places it at the tower, registers it on its map tile and builds a sprite from
 * a static per-type frame cache filled through this class's image-loader methods. Each tick, run
 * either moves the bullet in flight and re-registers it when its tile changes, or, once it has
 * arrived, waits for the last frame and then deals damage or status effects. paint reads the same
 * arrived flag and tower type to choose how to draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bullet extends Actor implements ImageLoader {

	private PopupPanel sprite;

	public Soldier target;
	private int tileX, tileY;
	public Tower tower;
	private int speed;
	private int dirX, dirY;
	/**
	 * False while flying; set on reaching the target (or at once for instant types), after which
	 * run waits for the hit animation to finish.
	 */
	private boolean arrived;

	private int damage;
	/**
	 * Shared by all bullets and indexed by tower type, so each type's sprite data is loaded once;
	 * release nulls it and initialize rebuilds it sized by Tower.stats.length.
	 */
	private static FrameData[] frames = new FrameData[10];
	/**
	 * Midpoint of a type 2 flight; both zero means it has not been computed yet.
	 */
	private int midX, midY;

	public Bullet(Tower tower, Soldier target, int damage) {
		initialize(tower, target, damage);
	}

	/**
	 * Resets every per-shot field, so a bullet taken off the map can be reused for a new shot
	 * without constructing another.
	 */
	public void initialize(Tower tower, Soldier target, int damage) {
		this.removed = false;
		this.target = target;
		this.tower = tower;
		this.damage = damage;
		this.arrived = false;
		
		if(frames == null) {
			frames = new FrameData[Tower.stats.length];
		}

		int type = tower.type;
		// Speed comes from the tower's stats row, offset by level, so a higher level can fire
		// faster bullets.
		speed = Tower.stats[type][Tower.SPEED_INDEX + this.tower.level];

		this.setX(this.tower.getCenterX());
		this.setY(this.tower.getTopY());
		int[] tile = GameContext.getInstance().map.pixelToTile(this.position.x, this.position.y);
		this.tileX = tile[0];
		this.tileY = tile[1];
		// The bullet must sit on the map tile it was registered on, because run and hit removal
		// call removeObject with the stored tileX and tileY.
		GameContext.getInstance().map.addObject(tileX, tileY,this);

		loadSprite(tower.type);
	}

	/**
	 * Returns false and leaves sprite as it was if the frame data fails to load; callers ignore
	 * the result.
	 */
	private boolean loadSprite(int type) {
		Thread.yield();
		if (frames[type] == null) {
			try {
				frames[type] = SpriteLoader.loadSpriteData("/bullet_" + type + ".anu", false, this);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		this.sprite = new PopupPanel(frames[type], 100, 100);
		// Type 5 picks its flight sequence by quadrant: facing 2 gives sequence 4. Other types use
		// one even sequence per level pair: levels 0 and 1 give 0, levels 2 and 3 give 2.
		if(type == 5) {
			this.chooseQuadrant();
			this.sprite.setSequence(this.facing << 1);
		}else {
			this.sprite.setSequence((tower.level / 2) << 1);
		}
		this.sprite.loopFrame = 0;
		return true;
	}

	public static void release() {
		frames = null;
	}

	/**
	 * Draws nothing once removed. In flight only types 2 and 5 are drawn, and after arrival types
	 * 1 and 6 draw nothing.
	 */
	public void paint(Graphics graphics) {
		if(this.removed) return;
		if(!arrived) {

			switch(tower.type) {
			case 0:
				return;
			case 2:
				if(this.midX == 0 && this.midY == 0) {
					this.midX = this.position.x + (this.target.position.x - this.position.x) / 2;
					this.midY = this.position.y +(this.target.position.y - this.position.y) / 2;
				}
				
				// Lifts the sprite most near the midpoint of the flight: 100 px from it the lift
				// is 20 - 10 = 10 px, so the shot appears to arc.
				int i2 = 20 - Math.abs(this.midX - this.position.x) / 10;

				// For a target in state 2 the lift is the target's height instead of the arc.
				if(this.target.state == 2) {
					i2 = this.target.position.height;
				}
				
				if(this.sprite != null) {
					sprite.paintAt(graphics, this.position.x - GameMap.cameraX, this.position.y - GameMap.cameraY - i2);
				}else {
					System.out.println("dawdjwaioda");
				}
				return;
			case 5:
				if(this.sprite != null) {
					sprite.paintAt(graphics, this.position.x - GameMap.cameraX , this.position.y - GameMap.cameraY);
				}
				break;
			default:
				break;
			}
			
		}else {
			switch(tower.type) {
			case 0:
			case 2:
			case 4:
			case 5:
			case 7:
			case 9:
				// The hit is drawn at the target's height in state 2, otherwise raised by the
				// stacked layers under the bullet's tile times the layer step.
				int heightSub = 0;
				if(this.target.state == 2) {
					heightSub = this.target.position.height;
				}else {
					int[] is = GameContext.getInstance().map.pixelToTile(this.position.x,this.position.y);
					int layerCount = GameContext.getInstance().map.topLayerIndex(is[0],is[1]);
					heightSub = layerCount * GameContext.getInstance().map.getLayerStep();
				}
				sprite.paintAt(graphics, this.position.x - GameMap.cameraX, this.position.y - GameMap.cameraY - heightSub);			
				break;
			// Type 3 follows its target while drawing, and hides the target from frame 3 of the
			// effect until run shows it again at the last frame.
			case 3:
				if(this.sprite.frame == 3) {
					this.target.visible = false;
				}
				this.setX(this.target.position.x);
				this.setY(this.target.position.y);
				sprite.paintAt(graphics, this.position.x - GameMap.cameraX, this.position.y - GameMap.cameraY);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Gives each axis a step sign of -1, 0 or +1. It is 0 inside a band around the target, so the
	 * bullet does not overshoot and jitter back and forth.
	 */
	private void computeDirection() {
		if (this.position.x > this.target.position.x + (speed << 1)) {
			dirX = -1;
		} else if (this.position.x < this.target.position.x - speed) {
			dirX = 1;
		} else {
			dirX = 0;
		}

		if (this.position.y > this.target.position.y + speed) {
			dirY = -1;
		} else if (this.position.y < this.target.position.y - speed) {
			dirY = 1;
		} else {
			dirY = 0;
		}
	}
	
	/**
	 * Facing 0 is target right and above, 1 right and below, 2 left and below, 3 left and above;
	 * when the bullet lines up with the target on an axis, facing keeps its old value.
	 */
	private void chooseQuadrant() {
		if(this.target == null) return;
		if(this.position.x < this.target.position.x && this.position.y > this.target.position.y) {
			this.facing = 0;
		}else if(this.position.x < this.target.position.x && this.position.y < this.target.position.y) {
			this.facing = 1;
		}else if(this.position.x > this.target.position.x && this.position.y < this.target.position.y) {
			this.facing = 2;
		}else if(this.position.x > this.target.position.x && this.position.y> this.target.position.y) {
			this.facing = 3;
		}
	}

	/**
	 * Call once per game tick. The hit only takes effect when the sprite reaches its last frame,
	 * so damage lands as the animation ends.
	 */
	public void run() {
		if(this.removed) return;
		if(arrived) {
			if(this.sprite.frame == this.sprite.frameCount - 1) {
				if(this.tower.type == 3) {
					this.target.visible = true;
					this.target.targeted = false;
				}else if(this.tower.type == 5){
					// distanceSquared returning -1 is treated here as the target being out of the
					// tower's reach.
					if(this.target.dead || this.tower.distanceSquared(this.target) == -1 || this.tower.removed == true) {
						this.removed = true;
						GameContext.getInstance().map.removeObject(this.tileX, this.tileY,this);
						this.tower.shotCount = 0;
					}else {
						// The remainder is taken before abs, so facing is always 0 to 3.
						this.facing = Math.abs(GameContext.instance.random.nextInt() % 4);
						// A new side starts its own sequence and a repeat of the same side plays it
						// again from its first frame, so each hit waits for a whole animation.
						if(this.sprite.sequence != 1+ (this.facing << 1)) {
							this.sprite.setSequence((this.facing << 1) + 1);
							this.sprite.loopFrame = 0;
						} else {
							this.sprite.setFrame(0);
						}
						if(this.facing == 0 || this.facing == 1) {
							this.setX(this.target.position.x - (this.target.position.width/2));
						}else if(this.facing == 2 || this.facing == 3){
							this.setX(this.target.position.x + (this.target.position.width/2));
						}
						if(this.facing == 0 || this.facing == 3) {
							this.setY(this.target.position.y + (this.target.position.height/2));
						}else if(this.facing == 2 || this.facing == 1){
							this.setY(this.target.position.y - (this.target.position.height/2));
						}
					}
				}else if(this.tower.type == 6) {
					// Type 6 stops when its target leaves range, cloaking the target again and
					// leaving without dealing damage.
					if(this.tower.distanceSquared(this.target) <= -1 || this.tower.removed == true) {
						this.target.cloaked = true;
						this.removed = true;
						GameContext.getInstance().map.removeObject(this.tileX, this.tileY,this);
						return;
					}
				}else if(this.tower.type == 1) {
					// Type 1 stops when its target leaves range, restoring the wave's base speed
					// and leaving without dealing damage.
					if(this.tower.distanceSquared(this.target) <= -1 || this.tower.removed == true) {
						this.target.speed = WaveSpawner.waveTable[this.target.waveIndex][5];
						this.removed = true;
						GameContext.getInstance().map.removeObject(this.tileX, this.tileY,this);
						return;
					}
				}
				//Hit damage
				GameContext game = GameContext.instance;
				Bullet B = this;
				
				int type = tower.type;
				// Scales damage by a percentage chosen by target state: base 40 with a 150 entry
				// gives 60.
				int damage = (B.damage * Tower.stats[B.tower.type][Tower.TARGET_INDEX + B.target.state]) / 100;
				
				if(B.tower.type == 7) {
					if(B.tower.level >= 2) {
						// Type 7 from level 2 halves the impact before scaling (40 gives 20 * 150
						// / 100 = 30) and puts the other half into poison below.
						damage = ((B.damage * 50) / 100) * Tower.stats[B.tower.type][Tower.TARGET_INDEX + B.target.state] / 100;
						
					}
				}
				int radius;
				// A nonzero splash radius hits every enemy within that distance of the bullet,
				// compared as squared distances. The target is hit only if it lies inside that
				// circle.
				if((radius = Tower.stats[B.tower.type][Tower.SPLASH_INDEX + B.tower.level]) != 0) { //hit area
					
					for(int i = 0; i < game.enemies.count; i++) {
						Soldier enemy = (Soldier) game.enemies.get(i);
						int xDif = enemy.position.x - B.position.x;
						int yDif = enemy.position.y- B.position.y;
						if (radius*radius >= (xDif*xDif + yDif*yDif)) {//in range
							enemy.takeDamage(damage);
						} 
					}
				}else {
					B.target.takeDamage(damage);
					if(B.tower.type == 7) {
						if(B.tower.level >= 2) {
							B.target.poisoned = true;
							B.target.poisonDealt = 0;
							B.target.poisonTotal = (B.damage * 50) / 100;
						}
					}
				}
				switch(type) {
				case 1:
					// Halves the target's speed relative to its wave's base value.
					B.target.speed = WaveSpawner.waveTable[B.target.waveIndex][5] / 2;
					if(game.tutorial != null && B.target.waveIndex == 2 && B.target.groupIndex == 0 && game.tutorial.state == 16) {
						game.tutorial.finished = true;
					}
					break;
				case 6:
					// Each type 6 cycle removes the cloak again.
					if(B.target.cloaked == true) {
						B.target.cloaked = false;
					}
					break;
				default:
					break;				

				}
				// Types 5 and 6 stay on the map and repeat their hit every animation cycle until
				// the target is gone or out of range; every other type is removed after one hit.
				if(tower.type != 5 && tower.type != 6) {
					this.removed = true;
					GameContext.getInstance().map.removeObject(this.tileX, this.tileY,this);
				}
				return;
			}
			this.sprite.update();
		}else{
			Bullet B = this;
			// Types 0, 2, 5 and 9 home in on the target; types 1, 3, 6 and 7 jump onto it; type 4
			// appears beside its tower. A dead target is swapped for the tower's current target,
			// or the bullet is removed if the tower has none.
			switch(tower.type) {
			case 0:
			case 5:
				if (B.target.dead) {
					if (B.tower.target != null) {
						B.target = B.tower.target;
					} else {
						B.removed = true;
					}
				}
				if(B.tower.type == 5) {
					B.chooseQuadrant();
					if(B.sprite.sequence != (B.facing << 1)) {
						B.sprite.setSequence(B.facing << 1);
						B.sprite.loopFrame = 0;
					}

				}

				// Steps twice as far on x as on y per tick, then snaps to the target on an axis
				// once within one step: with speed 3, x 100 and target x 105, the gap of 5 is
				// under 6, so x becomes 105.
				B.computeDirection();
				B.setX(B.position.x + ((B.dirX * B.speed) << 1));
				B.setY(B.position.y + B.dirY * B.speed);

				if(Math.abs(B.position.x - B.target.position.x) < (B.speed << 1) ) {
					B.setX(B.target.position.x);
				}
				if(Math.abs(B.position.y - B.target.getY()) < B.speed ) {
					B.setY(B.target.getY());
				}
				break;
			case 9:
					
				if (B.target.dead) {
					if (B.tower.target != null) {
						B.target = B.tower.target;
					} else {
						B.removed = true;
					}
				}

				B.computeDirection();

					B.setX(B.position.x + ((B.dirX * B.speed) << 1));
					B.setY(B.position.y + B.dirY * B.speed);

				if(Math.abs(B.position.x - B.target.position.x) < (B.speed << 1) ) {
					B.setX(B.target.position.x);
				}
				if(Math.abs(B.position.y - B.target.getY()) < B.speed ) {
					B.setY(B.target.getY());
				}
				break;
			case 2:
				if (B.target.dead) {
					if (B.tower.target != null) {
						B.target = B.tower.target;
					} else {
						B.removed = true;
					}
				}

				B.computeDirection();
				B.setX(B.getX() + ((B.dirX * B.speed) << 1));
				B.setY(B.getY() + B.dirY * B.speed);

				if(Math.abs(B.getX() - B.target.getX()) < (B.speed<<1) ) {
					B.setX(B.target.getX());
				}
				if(Math.abs(B.getY() - B.target.getY()) < B.speed ) {
					B.setY(B.target.getY());
				}
				break;
			case 1:
				B.setX(B.target.getX());
				B.setY(B.target.getY());
				B.arrived = true;
				break;
			case 6:
				B.setX(B.target.getX());
				B.setY(B.target.getY());
				B.arrived = true;
				break;
			// Type 3 does not set arrived here; the position check below sets it, because the
			// bullet now sits on the target.
			case 3:
				B.setX(B.target.getX());
				B.setY(B.target.getY());
				B.target.targeted = true;
				break;
			// Type 4 lands beside the tower, not on the target, so the position check below
			// normally leaves its sequence 1 in place.
			case 4:
				B.setX(B.tower.getSideX());
				B.setY(B.tower.getSideY());
				B.arrived = true;
				B.sprite.setSequence(1);
				B.sprite.setLoopFrame(-1);
				break;
			case 7:
				B.setX(B.target.getX());
				B.setY(B.target.getY());
				B.arrived = true;
				break;

			}
			// A bullet whose target died with no other to take leaves the map here, as on a hit.
			if(B.removed) {
				GameContext.getInstance().map.removeObject(B.tileX, B.tileY, B);
				return;
			}
			// The tile is taken 50 px below the bullet's point. When it changes, the bullet is
			// moved between tiles so removeObject can still find it later.
			int[] is = GameContext.getInstance().map.pixelToTile(this.getX(),this.getY() + 50);
			if(B.tileX != is[0] || B.tileY != is[1]) {
				GameContext.getInstance().map.removeObject(B.tileX, B.tileY,B);
				B.tileX = is[0];
				B.tileY = is[1];

				GameContext.getInstance().map.addObject(B.tileX, B.tileY,B);
			}

			// Arrival switches to the odd sequence that follows the flight sequence for this level
			// pair, e.g. level 3 gives flight sequence 2 and hit sequence 3; type 5 flies and hits
			// by its side instead.
			if(this.target.getX() == this.getX() && this.target.getY() == this.getY()) {
				this.arrived = true;
				if(this.sprite != null) {
					this.sprite.setSequence(this.tower.type == 5 ? (this.facing << 1) + 1 : ((this.tower.level/2) << 1) + 1);
					this.sprite.setLoopFrame(-1);
				}
			}
			
			if(this.sprite != null) {
				this.sprite.update();
			}			
		}

	}

	/**
	 * Maps a sprite-data path and image index to a PNG path. Types 3 and 4 use two images, in
	 * opposite order, and return null for any other index. Type 9 reuses bullet 0's image.
	 */
	private static String imageName(String file, int index) {

		String str = null;
		if(file.equals("/bullet_3.anu")) {
			switch(index) {
			case 0:
				str = "/bullet_3.png";
				break;
			case 1:
				str = "/Effect_Skill.png";
				break;

			}
		}else if(file.equals("/bullet_4.anu")) {
			switch(index) {
			case 0:
				str = "/Effect_Skill.png";
				break;
			case 1:
				str = "/bullet_4.png";
				break;

			}
		}else if(file.equals("/bullet_9.anu")) {
			str = "/bullet_0.png";
		}else{
			// Any other path just swaps the extension: "/bullet_2.anu" becomes "/bullet_2.png".
			String filename = file.substring(0, file.indexOf("."));		
			str = filename + ".png";
		}
		return str;
	}

	public Image[] loadImages(String file, int index, int sequenceIndex) {
		String fn = imageName(file, index);
		return SpriteLoader.loadSingle(fn);
	}

	/**
	 * Cuts a grid image into frames for the given sequence, using the same name mapping as
	 * loadImages.
	 */
	public Image[] loadImagesGrid(String file, int index, int sequenceIndex, int xCount, int yCount, int sizeX, int sizeY) {
		String fn = imageName(file, index);
		return SpriteLoader.loadFrames(fn, sequenceIndex, xCount, yCount, sizeX);
	}

}
