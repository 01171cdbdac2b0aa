/*
 * Loads, then plays a scripted sequence and hands over to a new BattleScreen. onShow loads on the
 * calling thread and switches state from 0 to 1. update then runs each script row whose delay has
 * passed on the TrailerScene clock. paint draws the map, actors, effects, dialog, fade overlay and
 * fading text, and advances their counters every frame. Keys and taps skip, close a finished
 * dialog to restart the clock, or pass to the dialog; onHide stops the music that onShow starts.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Intro screen: plays the trailer, then moves on to the battle screen
public final class TrailerScreen extends Scene {
    private TrailerScene trailer;
    
    // trailer number
    private int trailerId;
    public TrailerScreen(int id) {
        this.trailerId = 1;
        // Creates the shared loading screen only if none exists yet; its target is set to 90 here
        // and reset by onShow.
        if (Scene.loadingScreen == null) {
            Scene.loadingScreen = new LoadingScreen();
        }
        Scene.loadingScreen.setTarget(90);
    }
    public final void paint(Graphics g) {
        // The state is 0 while loading, which paints the shared loading screen, and 1 during
        // playback; onShow sets it to 1 once loading is done.
        switch (this.state) {
            case 0:
                Scene.loadingScreen.paint(g);
                return;
            case 1:
                TrailerScene player = this.trailer;
                // Counts paints; the fade-text timing below takes this count modulo a divisor.
                player.frameCount++;
                if (player.showLoading) {
                    g.setColor(0);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(16777215);
                    g.drawString("\u88c5\u8f7d\u4e2d\u2026\u2026", 240 / 2, 320 / 2, 17);
                } else {
                    // The map is drawn only once the first script row has run.
                    if (player.nextRow != 0) {
                        player.map.paint(g);
                    }
                    // With effectLayer 0 effects are drawn under the actors, with 1 over them.
                    if (player.effectLayer == 0) {
                        player.drawEffects(g);
                    }
                    ObjectList sprites;
                    for (int i = 0; i < (sprites = player.actors).size; ++i) {
                        Actor actor;
                        (actor = (Actor) player.actors.get(i)).paint(g);
                        // Soldiers step only while no dialog is open, so they stand still during
                        // talk.
                        if (player.dialog == null && actor instanceof TrailerSoldier) {
                            ((TrailerSoldier) actor).step();
                        }
                    }
                    if (player.effectLayer == 1) {
                        player.drawEffects(g);
                    }
                    if (player.dialog != null) {
                        player.dialog.paint(g);
                    }
                    if (player.fadeAlpha != 0) {
                        // Draws the 240x320 ARGB buffer with alpha, then ORs fadeAlpha into each
                        // pixel's alpha byte for the next paint.
                        g.drawRGB(player.screenBuffer, 0, 240, 0, 0, 240, 320, true);
                        for (int i = 0; i < player.screenBuffer.length; ++i) {
                            player.screenBuffer[i] |= player.fadeAlpha << 24;
                        }
                        // Rises by 3 per paint while below 250, so it stops between 250 and 252.
                        if (player.fadeAlpha < 250) {
                            player.fadeAlpha += 3;
                        }
                    }
                    if (player.fadeText != null) { // have fade text
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);//fill the black
                        // Capping at 9 keeps the divisor 10 - fadeSpeed at 1 or more, so the
                        // modulo cannot divide by zero.
                        if (player.fadeSpeed > 9) { //fade speed should less or equal 9
                            player.fadeSpeed = 9;
                        }
                        if (player.frameCount % (10 - player.fadeSpeed) == 0) {
                            // 1118481 is 0x111111, which adds 0x11 to each channel, so 15 steps
                            // take black to 0xFFFFFF. Example: with fadeSpeed 7, a step falls on
                            // every third paint, so fading up and back from black takes 30 steps,
                            // about 90 paints.
                            player.fadeColor += player.fadeDirection * 1118481;
                        }
                        if (player.fadeColor >= 16777215) {
                            player.fadeDirection = -1;
                        }
                        g.setColor(player.fadeColor);
                        GraphicsUtil.drawTextBox(g, 0, 0, 240, 320, player.fadeText);
                        // Once the text has faded back to black, it is cleared, the direction is
                        // reset to 1 and the script clock restarts.
                        if (player.frameCount % (10 - player.fadeSpeed) == 0 && player.fadeColor == 0) {
                            player.fadeDirection = 1;
                            player.fadeText = null;
                            player.markStartTime(0);
                        }
                    }
                }
                TrailerScene current = this.trailer;
                // An entry with flag 0 stops the clock (-1) and its command starts it again once
                // done: at once, or when its walk, talk, fade text or slot-0 effect ends. Once the
                // last entry has run and the clock runs again, the screen moves on by itself.
                if (current.startTime != -1L && current.nextRow >= current.script.length) {
                    showNextScreen();
                }
                // Anchor 40 is RIGHT|BOTTOM, placing the label in the corner that belongs to the
                // -7 key, which skips.
                App.instance.font.drawOutlined(g, "\u8df3\u8fc7", 240, 320, 40, 0, 16777215);
        }
    }

    final boolean onKeyPressed(int keycode) {
        switch (this.state) {
            case 0:
                // Any key during loading restarts the loading screen.
                Scene.loadingScreen.restart();
                break;
            case 1:
                if (keycode == -7) {
                    showNextScreen();
                    break;
                }
                TrailerScene player = this.trailer;
                if (player.dialog != null) {
                    // The next key closes a finished dialog and restarts the script clock;
                    // otherwise the key goes to the dialog.
                    if (player.dialog.isFinished()) {
                        player.markStartTime(0);
                        player.dialog = null;
                        break;
                    }
                    player.dialog.onKey(keycode);
                }
        }
        return true;
    }
    /**
     * Skipping and finishing both build a fresh BattleScreen and swap it in.
     */
    private static void showNextScreen() {
        BattleScreen battle = new BattleScreen();
        App.instance.setScene(battle);
    }

    public final void update() {
        switch (this.state) {
            case 1:
                TrailerScene player = this.trailer;
                // Nothing runs while the clock is stopped, after the last row, or until
                // timings[row][0] milliseconds have passed since startTime.
                if ((player.startTime == -1L || 
                        player.nextRow >= player.script.length) 
                        || System.currentTimeMillis() - player.startTime < player.timings[player.nextRow][0]) {
                    return;
                }
                // Flag 1 keeps the clock running and moves to the next line; any other value stops
                // the clock until the row's command is done.
                boolean continues = player.timings[player.nextRow][1] == 1;
                String[] lines = player.script[player.nextRow];
                if (continues) {
                    // Continuing rows get a rising index and leave startTime alone, so their
                    // delays count from the same start. Example: after a restart, rows with delays
                    // 1000 and 2500 run 1 and 2.5 seconds in.
                    player.runCommand(lines, player.continuedRows);
                    ++player.continuedRows;
                } else {
                    player.startTime = -1L;
                    player.runCommand(lines, 0);
                }
                // The row counter advances in both cases.
                ++player.nextRow;
        }
    }

    public final void onShow() {
        Scene.loadingScreen.loading = false;
        Scene.loadingScreen.setTarget(20); // 20%
        // paint progress bar.
        App.instance.repaint();
        App.instance.serviceRepaints();
        try { 
            Thread.yield();
            Thread.sleep(1000L); 
            Thread.yield(); 
            //init trailer
            this.trailer = new TrailerScene(this.trailerId);
            
            Scene.loadingScreen.setTarget(90); 
            SoundPlayer.getInstance().play("trailer1.mid");
            Scene.loadingScreen.setTarget(100);
            // Waits in 100 ms sleeps until the loading screen has no redraw pending.
            while (Scene.loadingScreen.redrawPending) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
        // Set even when setup threw, after the stack trace is printed.
        this.state = 1;
    }

    public final void onHide() {
        // Stops the trailer music started in onShow.
        SoundPlayer.getInstance().stopAndRelease();
    }

    final boolean onPointerPressed(int x, int y) {
        switch (this.state) {
            case 0:
                Scene.loadingScreen.onPointerPressed(x, y);
                break;
            case 1:
                // The check covers the whole screen, so during playback any tap acts as key -5.
                // Taps never send -7, so they cannot skip.
                if (GraphicsUtil.isInRect(x, y, 0, 0, 240, 320)) {
                    this.onKeyPressed(-5);
                }
        }
        return true;
    }
}
