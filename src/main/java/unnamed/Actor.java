/*
 * Abstract base for drawable game objects: it holds a mutable TilePoint position plus visibility,
 * facing, dead and removed flags, and its accessors read and write that shared point.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
	public TilePoint position;
	public boolean visible;
	public int facing;
	public boolean dead;
	public boolean removed;

	public Actor() {
		visible = true;
		position = new TilePoint(0, 0);
	}

	public Actor(TilePoint p) {
		visible = true;
		// Keeps the given point itself, so setX and setY also change the caller's TilePoint.
		position = p;
	}

	public abstract void paint(Graphics g);

	public final int getX() {
		return this.position.x;
	}

	public final void setX(int x) {
		this.position.x = x;
	}

	public final int getY() {
		return this.position.y;
	}

	public final void setY(int y) {
		this.position.y = y;
	}
}
