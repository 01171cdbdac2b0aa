/*
 * Sprite that keeps its own position: getOffsetX and getOffsetY report posX and posY, getFlip
 * returns 0, and the sequence start and end callbacks set and clear playing. paintAtWithFlag
 * stores the given position and tint and then calls the inherited paint, so each paint also moves
 * the panel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PopupPanel extends Sprite {
    public int posX;
    public int posY;
    public boolean playing;

    public PopupPanel(final FrameData sd, int x, int y) {
        super(sd);
        posX = x;
        posY = y;
    }

    /**
     * playing is true while the sprite's current sequence plays.
     */
    public final void onSequenceStart() {
        playing = true;
    }

    public final void onSequenceEnd() {
        playing = false;
    }

    public final byte getFlip() {
        return 0;
    }

    public final int getOffsetX() {
        return posX;
    }

    public final int getOffsetY() {
        return posY;
    }

    public final void moveBy(int x_, int y_) {
        posX += x_;
        posY += y_;
    }

    public final void setPosition(int x_, int y_) {
        posX = x_;
        posY = y_;
    }

    public final void paintAt(Graphics g, int x_, int y_) {
        this.paintAtWithFlag(g, x_, y_, 0);
    }

    public final void paintAtWithFlag(Graphics g, int x_, int y_, int col) {
        // The painted position stays stored, so a later moveBy starts from where the panel was
        // last drawn.
        posX = x_;
        posY = y_;
        tint = col;
        paint(g);
    }
}
