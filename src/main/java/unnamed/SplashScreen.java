/*
 * Runs the splash scene through Scene's state and tick. onShow loads the images, calls run
 * directly to create the shared loading screen and the confirm label, then enters state 2. In
 * state 2, update moves to the sound prompt (state 1) once tick passes 60. Keys and taps in state
 * 1 change SoundPlayer's volume, and onHide drops the images and stops the sound.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows three logos in turn (state 2), then a sound-volume prompt (state 1). The confirm key
 * moves on to the intro.
 */
public final class SplashScreen extends Scene implements ImageLoader, Runnable {
   /**
    * Keeps the last chosen logo, so a logo that failed to load leaves the previous one on screen
    * instead of a blank.
    */
   private Image currentLogo;
   private Image logo1;
   private Image logo2;
   private Image logo3;
   private Image soundIcon;
   /**
    * The tap area is computed in paint, so taps only register after state 1 has been painted once.
    */
   private int iconX;
   private int iconY;
   /**
    * Empty until run assigns the label, so nothing visible is drawn before that.
    */
   private String confirmText = "";

   public SplashScreen() {
      new Thread(this);
   }

   public final void run() {
      if (Scene.loadingScreen == null) {
         Scene.loadingScreen = new LoadingScreen();
      }

      this.confirmText = "\u786e\u5b9a";
   }

   public final void paint(Graphics graphics) {
      switch(this.state) {
      case 0:
         return;
      case 1:
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         int barX = 97;

         // volume bars, filled up to the current volume
         for(int i = 0; i < 5; ++i) {
            graphics.setColor(2715135);
            int barHeight;
            if ((barHeight = i * 25 / 5) == 0) {
               barHeight = 3;
            }

            int barY = 200 - barHeight;
            if (SoundPlayer.getInstance().currentVolume > i) {
               graphics.fillRoundRect(barX, barY, 5, barHeight + 1, 2, 2);
            } else {
               graphics.drawRoundRect(barX, barY, 5, barHeight, 2, 2);
            }

            barX += 10;
         }

         // The icon image holds two halves. The left half is always drawn, and the right half is
         // overlaid only at volume 0.
         int halfWidth = this.soundIcon.getWidth() / 2;
         int iconHeight = this.soundIcon.getHeight();
         // Anchor 40 is RIGHT|BOTTOM, so the icon ends at (92,200). That is why iconX and iconY
         // subtract its size from those coordinates.
         GraphicsUtil.drawRegion(graphics, 92, 200, this.soundIcon, 0, 0, halfWidth, iconHeight, 40);
         if (SoundPlayer.getInstance().currentVolume == 0) {
            GraphicsUtil.drawRegion(graphics, 92, 200, this.soundIcon, halfWidth, 0, halfWidth, iconHeight, 40);
         }

         this.iconX = 92 - this.soundIcon.getWidth();
         this.iconY = 200 - this.soundIcon.getHeight();
         graphics.setColor(2715135);
         graphics.drawString("\u8bf7\u6309\u5de6\u53f3\u952e\u8c03\u8282\u97f3\u91cf", 120, iconHeight + 200, 17);
         graphics.setColor(16777215);
         graphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 120, 120, 17);
         // Anchor 36 is LEFT|BOTTOM, which puts the label in the screen's bottom-left corner.
         graphics.drawString(this.confirmText, 0, 320, 36);
         break;
      case 2:
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 240, 320);
         // Each logo shows for 20 ticks: logo1 for ticks 0 to 20, logo2 for 21 to 40 and logo3 for
         // 41 to 60. update then switches to state 1 at tick 61.
         if (this.logo1 != null && this.tick < 21) {
            this.currentLogo = this.logo1;
         }

         if (this.logo2 != null && this.tick > 20 && this.tick < 41) {
            this.currentLogo = this.logo2;
         }

         if (this.logo3 != null && this.tick > 40 && this.tick < 61) {
            this.currentLogo = this.logo3;
         }

         if (this.currentLogo != null) {
            graphics.drawImage(this.currentLogo, 120, 160, 3);
            return;
         }
      default:
      }

   }

   /**
    * Returns true for every key and state.
    */
   final boolean onKeyPressed(int keyCode) {
      switch(this.state) {
      case 1:
         int volume;
         switch(keyCode) {
         case -6:
         case -5:
            // The screen proceeds only once the shared loading screen exists, which run()
            // creates.
            if (Scene.loadingScreen != null) {
               IntroScreen intro = new IntroScreen();
               App.instance.setScene(intro);
            }
            break;
         case -4:
            // At volume 0, key -4 starts splash.mid at volume 1 through playAt. Otherwise it
            // raises the volume by one, and key -3 lowers it by one.
            if ((volume = SoundPlayer.getInstance().currentVolume) == 0) {
               SoundPlayer.getInstance().playAt("splash.mid", volume + 1);
            } else {
               SoundPlayer.getInstance().setVolume(volume + 1);
            }
            break;
         case -3:
            volume = SoundPlayer.getInstance().currentVolume;
            SoundPlayer.getInstance().setVolume(volume - 1);
         }
      default:
         return true;
      }
   }

   public final void update() {
      switch(this.state) {
      case 2:
         if (this.tick > 60) {
            this.state = 1;
         }
         break;
      default:
      }

   }

   /**
    * If any image fails to load, the exception skips the state change, so state stays 0 and paint
    * draws nothing.
    */
   public final void onShow() {
      try {
         this.logo1 = GraphicsUtil.loadImage("/logo1.png");
         this.logo2 = GraphicsUtil.loadImage("/logo2.png");
         this.logo3 = GraphicsUtil.loadImage("/logo3.png");
         this.soundIcon = GraphicsUtil.loadImage("/sound_icon.png");
         this.run();
         this.state = 2;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public final void onHide() {
      this.soundIcon = null;
      this.logo3 = null;
      this.logo2 = null;
      this.logo1 = null;
      this.currentLogo = null;
      // Stops the volume-test music when the scene is left.
      SoundPlayer.getInstance().stopAndRelease();
   }

   final boolean onPointerPressed(int x, int y) {
      switch(this.state) {
      case 1:
         // From volume 0 a tap starts the music at 1. Otherwise each tap steps up by one and wraps
         // after 5, so 5 goes to 0.
         if (GraphicsUtil.isInRect(x, y, this.iconX, this.iconY, this.soundIcon.getWidth(), this.soundIcon.getHeight())) {
            int volume;
            if ((volume = SoundPlayer.getInstance().currentVolume) == 0) {
               SoundPlayer.getInstance().playAt("splash.mid", volume + 1);
            } else {
               // tapping the icon cycles the volume and wraps around after 5
               int nextVolume = volume + 1;
               int newVolume = 0;
               if (nextVolume < 6) {
                  newVolume = nextVolume;
               }

               SoundPlayer.getInstance().setVolume(newVolume);
            }
         }
         break;
      default:
      }

      return true;
   }

   /**
    * Only /UI_KeySetting.anu is recognised: index 0 gives its own image and index 1 the popup
    * image. Every other path or index returns null, which is passed on to SpriteLoader.
    */
   private static String getKeyImagePath(String path, int index) {
      String pngPath = null;
      if (path.equals("/UI_KeySetting.anu")) {
         switch(index) {
         case 0:
            pngPath = "/UI_KeySetting.png";
            break;
         case 1:
            pngPath = "/UI_PopUp.png";
         }
      }

      return pngPath;
   }

   public final Image[] loadImages(String path, int index, int mode) {
      path = getKeyImagePath(path, index);
      return SpriteLoader.loadSingle(path);
   }

   public final Image[] loadImagesGrid(String path, int index, int x, int y, int width, int height, int mode) {
      path = getKeyImagePath(path, index);
      return SpriteLoader.loadFrames(path, x, y, width, height);
   }
}
