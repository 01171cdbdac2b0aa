/*
 * Paints a 240 by 320 volume screen in state 0 and changes the SoundPlayer volume from keys and
 * taps. The five bars and the icon overlay are redrawn from the player's current volume on every
 * paint, so the screen keeps no volume of its own. onShow loads the icon image that both paint and
 * onPointerPressed read, and onHide drops it, so onShow must run before either is used. The paint
 * pass also records the icon's hit box for taps. The ImageLoader methods resolve one sprite
 * resource name to an image path.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Volume setup screen with five volume bars, a sound icon and a confirm label; anything but
 * state 0 draws and handles nothing.
 */
public final class SoundSettingsScreen extends Scene implements ImageLoader
{
    /**
     * Set during paint and read by onPointerPressed; before the first paint, taps are tested
     * against a box at 0,0.
     */
    private int iconX;
    private int iconY;
    /**
     * Scene that the confirm keys switch back to.
     */
    private Scene previous;
    private Image soundIcon;

    public SoundSettingsScreen(Scene s)
    {
        previous = s;
    }

    public final void paint(Graphics g)
    {
        int h;
        int x;
        switch (state)
        {
            case 0:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                x = 103;

                for (int i = 0; i < 5; i++)
                {
                    g.setColor(0x296dff);
                    // Heights come out as 0, 5, 10, 15 and 20, and the first is raised to 3 so it
                    // stays visible; with the bar bottoms at y=200, bar 2 runs from 190 to 200.
                    h = i * 25 / 5;

                    if (h == 0)
                    {
                        h = 3;
                    }

                    int y = 200;
                    y -= h;
                    SoundPlayer sp = SoundPlayer.getInstance();

                    // Bar i is filled when the volume is above i, so at volume 3 bars 0 to 2 are
                    // filled and bars 3 and 4 are outlined. Filled bars are drawn one pixel taller
                    // than the outlines.
                    if (sp.currentVolume > i)
                    {
                        g.fillRoundRect(x, y, 5, h + 1, 2, 2);
                    }
                    else
                    {
                        g.drawRoundRect(x, y, 5, h, 2, 2);
                    }

                    // The bars start 7 pixels apart, at x = 103, 110, 117, 124 and 131.
                    x += 7;
                }

                x = 200;
                // The icon image holds two halves side by side. The left half is always drawn, and
                // the right half is drawn over it only when the volume is 0.
                int w = soundIcon.getWidth() / 2;
                h = soundIcon.getHeight();
                GraphicsUtil.drawRegion(g, 98, x, soundIcon, 0, 0, w, h, 40);
                SoundPlayer sp = SoundPlayer.getInstance();

                if (sp.currentVolume == 0)
                {
                    GraphicsUtil.drawRegion(g, 98, x, soundIcon, w, 0, w, h, 40);
                }

                // The hit box spans the full image width and height and ends at (98, 200).
                iconX = 98 - soundIcon.getWidth();
                iconY = x - soundIcon.getHeight();
                g.setColor(0x296dff);
                // The prompt line's top edge is placed at y = 200 plus the icon height; anchor 17
                // is TOP|HCENTER, so it is centred at x=120.
                h += x;
                g.drawString("\u8bf7\u6309\u5de6\u53f3\u952e\u8c03\u8282\u97f3\u91cf", 120, h, 17);
                g.setColor(0xffffff);
                g.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 120, 120, 17);
                // Anchor 36 is BOTTOM|LEFT, which puts the label in the bottom-left corner of the
                // 240 by 320 screen.
                g.drawString("\u786e\u5b9a", 0, 320, 36);
                break;
        }
    }

    final boolean onKeyPressed(int k)
    {
        switch (state)
        {
            case 0:

                switch (k)
                {
                    // Key -4 raises the volume by one. From 0, it starts splash.mid at volume 1
                    // instead of calling setVolume; no upper limit is checked here.
                    case -4:
                        SoundPlayer sp = SoundPlayer.getInstance();
                        int b = sp.currentVolume;

                        if (b == 0)
                        {
                            SoundPlayer.getInstance().playAt("splash.mid", b + 1);
                            break;
                        }

                        SoundPlayer.getInstance().setVolume(b + 1);
                        break;
                    // Key -3 lowers the volume by one, with no lower limit checked here.
                    case -3:
                        sp = SoundPlayer.getInstance();
                        b = sp.currentVolume;
                        b--;
                        SoundPlayer.getInstance().setVolume(b);
                        break;
                    // Keys -5 and -6 both return to the previous scene.
                    case -6:
                    case -5:
                        App.instance.setScene(previous);
                        break;
                    default:
                        break;
                }

            default:
                break;
        }

        // Every key counts as handled.
        return true;
    }

    public final void update()
    {
    }

    public final void onShow()
    {
        try
        {
            // The three logo images are loaded and their results discarded. Any exception skips
            // the loads after it, so a failed logo leaves soundIcon unset.
            GraphicsUtil.loadImage("/logo1.png");
            GraphicsUtil.loadImage("/logo2.png");
            GraphicsUtil.loadImage("/logo3.png");
            soundIcon = GraphicsUtil.loadImage("/sound_icon.png");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void onHide()
    {
        // After this runs, paint and taps need another onShow before they can use the icon.
        soundIcon = null;
    }

    final boolean onPointerPressed(int x, int y)
    {
        // Tapping the icon steps the volume through 0, 1, …, 5 and back to 0. Leaving 0 first
        // starts splash.mid at volume 1, and then setVolume receives the new value.
        if (GraphicsUtil.isInRect(x, y, iconX, iconY, soundIcon.getWidth(), soundIcon.getHeight()))
        {
            SoundPlayer sp = SoundPlayer.getInstance();
            int b = sp.currentVolume;

            if (b == 0)
            {
                SoundPlayer.getInstance().playAt("splash.mid", 1);
            }

            b++;

            // For example, volume 5 becomes 6 here and wraps to 0.
            if (b >= 6)
            {
                b = 0;
            }

            SoundPlayer.getInstance().setVolume(b);
        }

        return true;
    }

    // --- ImageLoader impl ---

    private static String soundImagePath(String resource)
    {
        // Only "/_mongo.anu" gets a path; any other name yields null, which is passed on to
        // SpriteLoader as it is.
        String p = null;

        if (resource.equals("/_mongo.anu"))
        {
            p = "/_mongo.png";
        }

        return p;
    }

    public final Image[] loadImages(String resource, int fileVersion, int rawSize)
    {
        // fileVersion and rawSize play no part in choosing the image.
        String p = soundImagePath(resource);
        return SpriteLoader.loadSingle(p);
    }

    public final Image[] loadImagesGrid(String resource, int fileVersion, int blockWidth, int blockHeight, int flags, int permuIndex, int format)
    {
        String p = soundImagePath(resource);
        // The grid parameters are forwarded unchanged, and fileVersion and format are ignored.
        return SpriteLoader.loadFrames(p, blockWidth, blockHeight, flags, permuIndex);
    }
}
