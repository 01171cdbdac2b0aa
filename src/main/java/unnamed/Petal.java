/*
 * Creates one petal on the right or bottom edge of a 240x320 screen with a random speed, and
 * appends itself to the given list for MainMenu to move.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Image;

// 花瓣粒子
public final class Petal {
    Image image;
    int x, y;
    int dx, dy;

    private static Random rng;

    public Petal(ObjectList list, Image img) {
        if (rng == null) {
            rng = new Random();
        }
        this.image = img;
        if (rng.nextInt() % 2 == 0) {
            // 右侧飘入
            this.x = 240;
            this.y = 320 - Math.abs(rng.nextInt() % 260);
        } else {
            // 底部飘入
            this.x = 240 - Math.abs(rng.nextInt() % 200);
            this.y = 320;
        }
        // About one petal in five gets the fast range, dx 4..7 and dy 3..8; the rest get dx 2..3
        // and dy 2..4.
        if (rng.nextInt() % 5 == 0) {
            // 快速飘动
            this.dx = (Math.abs(rng.nextInt() % 4) + 4);
            this.dy = (Math.abs(rng.nextInt() % 6) + 3);
        } else {
            // 正常飘动
            this.dx = (Math.abs(rng.nextInt() % 2) + 2);
            this.dy = (Math.abs(rng.nextInt() % 3) + 2);
        }
        // 加入列表
        list.add(this);
    }
}
