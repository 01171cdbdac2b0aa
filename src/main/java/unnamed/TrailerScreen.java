package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Intro screen: plays the trailer, then moves on to the battle screen
public final class TrailerScreen extends Scene {
    /**
     * Runs the timed script; its state decides what is drawn and when the screen moves on.
     */
    private TrailerPlayer trailer;
    
    // trailer number
    private int trailerId;
    public TrailerScreen(int id) {
        // The constructor argument is ignored, so the first trailer always plays.
        this.trailerId = 1;
        if (Scene.sharedContext == null) {
            Scene.sharedContext = new LoadingScreen();
        }
        Scene.sharedContext.setTarget(90);
    }
    public final void paint(Graphics g) {
        // The counter is 0 while loading, which paints the shared loading screen, and 1 during
        // playback; onShow sets it to 1 once loading is done.
        switch (this.counter) {
            case 0:
                Scene.sharedContext.paint(g);
                return;
            case 1:
                TrailerPlayer player = this.trailer;
                player.frameCount++;
                if (player.finished) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(16777215);
                    g.drawString("\u88c5\u8f7d\u4e2d\u2026\u2026", 240 / 2, 320 / 2, 17);
                } else { // not finished
                    if (player.index != 0) {
                        player.overlay.paint(g);
                    }
                    if (player.layer == 0) {
                        player.drawLayer(g);
                    }
                    ObjectList sprites;
                    for (int i = 0; i < (sprites = player.sprites).size; ++i) {
                        Actor actor;
                        (actor = (Actor) player.sprites.get(i)).paint(g);
                        if (player.subtitle == null && actor instanceof Soldier2) {
                            ((Soldier2) actor).step();
                        }
                    }
                    if (player.layer == 1) {
                        player.drawLayer(g);
                    }
                    if (player.subtitle != null) {
                        player.subtitle.paint(g);
                    }
                    if (player.fadeAlpha != 0) {
                        g.drawRGB(player.fadeBuffer, 0, 240, 0, 0, 240, 320, true);
                        for (int i = 0; i < player.fadeBuffer.length; ++i) {
                            // The alpha is ORed into the existing pixels, so it only ever grows
                            // and never drops back, even after fadeAlpha changes.
                            player.fadeBuffer[i] |= player.fadeAlpha << 24;
                        }
                        if (player.fadeAlpha < 250) {
                            player.fadeAlpha += 3;
                        }
                    }
                    if (player.fadeText != null) { // have fade text
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);//fill the black
                        if (player.fadeSpeed > 9) { //fade speed should less or equal 9
                            player.fadeSpeed = 9;
                        }
                        // Steps the colour every 10 minus fadeSpeed frames; clamping to 9 keeps
                        // the divisor at least 1.
                        if (player.frameCount % (10 - player.fadeSpeed) == 0) {
                            // 1118481 is 0x111111, so one step raises or lowers each of R, G and B
                            // by 17 together, reaching white in 15 steps.
                            player.fadeColor += player.fadeDirection * 1118481;
                        }
                        if (player.fadeColor >= 16777215) {
                            player.fadeDirection = -1;
                        }
                        g.setColor(player.fadeColor);
                        GraphicsUtil.drawWrapped(g, 0, 0, 240, 320, player.fadeText);
                        // A text fades in to white, back down to black, and is then cleared.
                        if (player.frameCount % (10 - player.fadeSpeed) == 0 && player.fadeColor == 0) {
                            player.fadeDirection = 1;
                            player.fadeText = null;
                            player.clearText(0);
                        }
                    }
                }
                TrailerPlayer current = this.trailer;
                // A nextTime of -1 means the last entry has been shown, and only then does the
                // screen move on by itself.
                if (current.nextTime != -1L && current.index >= current.script.length) {
                    showNextScreen();
                }
                App.app.font.drawOutlined(g, "\u8df3\u8fc7", 240, 320, 40, 0, 16777215);
        }
    }

    final boolean onKeyPressed(int keycode) {
        switch (this.counter) {
            case 0:
                Scene.sharedContext.restart();
                break;
            case 1:
                if (keycode == -7) {
                    showNextScreen();
                    break;
                }
                TrailerPlayer player = this.trailer;
                if (player.subtitle != null) {
                    if (player.subtitle.isDone()) {
                        player.clearText(0);
                        player.subtitle = null;
                        break;
                    }
                    player.subtitle.onKeyPressed(keycode);
                }
        }
        return true;
    }
    private static void showNextScreen() {
        BattleScreen battle = new BattleScreen();
        App.app.setScene(battle);
    }

    public final void update() {
        switch (this.counter) {
            case 1:
                TrailerPlayer player = this.trailer;
                if ((player.nextTime == -1L || 
                        player.index >= player.script.length) 
                        || System.currentTimeMillis() - player.nextTime < (long) player.timeline[player.index][0]) {
                    return;
                }
                // Flag 1 keeps the timer running and moves to the next line; any other value ends
                // the timeline.
                boolean continues = player.timeline[player.index][1] == 1;
                String[] lines = player.script[player.index];
                if (continues) {
                    player.showLines(lines, player.lineIndex);
                    ++player.lineIndex;
                } else { // last entry: stop the timer
                    player.nextTime = -1L;
                    player.showLines(lines, 0);
                }
                ++player.index;
        }
    }

    public final void onShow() {
        Scene.sharedContext.loading = false;
        Scene.sharedContext.setTarget(20); // 20%
        // paint progress bar.
        ((Canvas) App.app).repaint();
        ((Canvas) App.app).serviceRepaints();
        try { 
            Thread.yield();
            Thread.sleep(1000L); 
            Thread.yield(); 
            //init trailer
            this.trailer = new TrailerPlayer(this.trailerId);
            
            // The loading bar goes to 90% before the music starts and 100% after, then waits until
            // the bar has been drawn before playback begins.
            Scene.sharedContext.setTarget(90); 
            SoundPlayer.getInstance().play("trailer1.mid");
            Scene.sharedContext.setTarget(100);
            while (Scene.sharedContext.redrawPending) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
        this.counter = 1;
    }

    public final void onHide() {
        SoundPlayer.getInstance().stopAndRelease();
    }

    final boolean onPointerPressed(int x, int y) {
        switch (this.counter) {
            case 0:
                Scene.sharedContext.onPointerPressed(x, y);
                break;
            case 1:
                // The rectangle covers the whole 240x320 screen, so any tap counts as the select
                // key.
                if (GraphicsUtil.inRect(x, y, 0, 0, 240, 320)) {
                    this.onKeyPressed(-5);
                }
        }
        return true;
    }
}
