/*
 * Plays a full-screen skill animation during battle and applies the skill's game effect at a fixed
 * point in it. The constructor loads up to four PopupPanel animations (plus overlay images for
 * some skills) into slots chosen by skill index, and for skills 0 to 6 rolls once which enemies
 * are hit. The owner then calls paint once per frame; paint dispatches on skillIndex to a
 * per-skill method that moves stage forward, and inside the tip stage also subStage, as each
 * animation reaches its last frame or a timer runs out. Damage, buffs, lives or enemy effects are
 * applied once, on a stage transition, with values read from
 * GameConfig.skillStats[skillIndex][levelIndex]. isFinished and isEffectActive let the owner poll
 * progress, and the ImageLoader callbacks map each .anu resource slot to a PNG.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Passed as the loader to every SpriteLoader.loadSpriteData call in the constructor, whose texture
 * requests come back through loadImages and loadImagesGrid; the PopupListener side has an empty
 * callback.
 */
public final class SkillScene implements PopupListener, ImageLoader {

    /**
     * Five slots, of which the constructor fills at most four. Slot 0 holds the opening animation
     * for every skill, and the per-skill paint methods test animations[stage], so the slot order
     * must match the stage order of that skill.
     */
    private PopupPanel[] animations = new PopupPanel[5];

    /**
     * 0 to 8; selects the branch in the constructor and in paint, and the row of stageCounts and
     * the first index of skillStats.
     */
    private int skillIndex;
    /**
     * Second index into GameConfig.skillStats, picking the stat row for this skill level.
     */
    private int levelIndex;
    /**
     * Current phase, advanced only by the per-skill paint methods; the scene is finished once it
     * reaches stageCounts[skillIndex].
     */
    private int stage;
    /**
     * Step inside the tip stage: 0 plays sequence 0, 1 holds on sequence 1, 2 plays sequence 2 and
     * then ends the scene. It is also passed to setSequence, and is never reset because each skill
     * has exactly one tip stage.
     */
    private int subStage;
    /**
     * Incremented at the start of every paint, even after the scene is finished; its parity gates
     * half-speed updates and tickCount % 4 drives the flashing background.
     */
    private int tickCount;
    /**
     * True from the tick the effect is applied until the tip's last sequence ends; skills 0 and 3
     * never set it.
     */
    private boolean effectActive;

    /**
     * Enemies picked once at construction; stays null for skills 7 and 8, whose paint methods
     * never read it.
     */
    private ObjectList targets;
    /**
     * Set in the same step that applies the effect, so the tip's hold is timed from the effect,
     * not from when the tip appears.
     */
    private long startTime;
    private int durationSeconds;

    /**
     * Drawn over the whole 240x320 area in stage 0 of skills 5 to 8, which are the only ones that
     * load it.
     */
    private Image blockImage;
    /**
     * Screen x of the tip panel, 0 or 240; only the constructor reads it.
     */
    private int tipX;
    /**
     * Screen y of the tip panel, also the base for the drawAddValue row, which sits 12 pixels
     * above it.
     */
    private int tipY;
    /**
     * Loaded only for skills 1, 2 and 7, which are exactly the skills whose paint methods call
     * drawAddValue; drawAddValue treats it as three equal-width cells.
     */
    private Image addValueIcon;
    /**
     * drawAddValue treats its width as ten equal character cells when measuring the printed
     * number.
     */
    private Image numberFont;

    /**
     * Number of stages per skill, indexed by skillIndex. Skill 1 runs stages 0 to 3, so 4; skills
     * 5 to 8 have only the opening animation and the tip, so 2. Adding a stage to a paint method
     * requires raising the matching entry, or paint will stop before it.
     */
    private static final int[] stageCounts = {3, 4, 4, 3, 4, 2, 2, 2, 2};

    /**
     * Loads the panels for the chosen skill: opening and effect panels are placed at (120, 160),
     * the middle of the 240x320 area the paint methods fill, and tip panels at (tipX, tipY). Every
     * panel starts on sequence 0, frame 0, with loopFrame -1. A skill index outside 0 to 8 matches
     * no case and loads nothing.
     */
    public SkillScene(BattleScreen caller, int skill, int level) {
        this.skillIndex = skill;
        this.levelIndex = level;

        switch (this.skillIndex) {
            case 0:
                // Each skill's loads share one try, so an exception stops at the failing resource,
                // leaving that slot and any later ones null, and construction still continues to
                // the target roll.
                try {
                    FrameData img0 = SpriteLoader.loadSpriteData("/Skill_Guo.anu", false, this);
                    animations[0] = new PopupPanel(img0, 120, 160);
                    animations[0].setSequence(0);
                    animations[0].setFrame(0);
                    animations[0].setLoopFrame(-1);
                    FrameData img1 = SpriteLoader.loadSpriteData("/Effect_Dragon.anu", false, this);
                    animations[1] = new PopupPanel(img1, 120, 160);
                    animations[1].setSequence(0);
                    animations[1].setFrame(0);
                    animations[1].setLoopFrame(-1);
                    FrameData img2 = SpriteLoader.loadSpriteData("/Effect_Light.anu", false, this);
                    animations[2] = new PopupPanel(img2, 120, 160);
                    animations[2].setSequence(0);
                    animations[2].setFrame(0);
                    animations[2].setLoopFrame(-1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            // Skills 1, 2 and 4 add a fourth panel for their tip stage; 1 and 2 also load the two
            // images drawAddValue needs.
            case 1:
                try {
                    FrameData img0 = SpriteLoader.loadSpriteData("/Skill_Hua.anu", false, this);
                    animations[0] = new PopupPanel(img0, 120, 160);
                    animations[0].setSequence(0);
                    animations[0].setFrame(0);
                    animations[0].setLoopFrame(-1);
                    FrameData img1 = SpriteLoader.loadSpriteData("/Effect_Snow.anu", false, this);
                    animations[1] = new PopupPanel(img1, 120, 160);
                    animations[1].setSequence(0);
                    animations[1].setFrame(0);
                    animations[1].setLoopFrame(-1);
                    FrameData img2 = SpriteLoader.loadSpriteData("/Effect_Ice.anu", false, this);
                    animations[2] = new PopupPanel(img2, 120, 160);
                    animations[2].setSequence(0);
                    animations[2].setFrame(0);
                    animations[2].setLoopFrame(-1);
                    // Tip panels for skills 1, 2, 7 and 8 sit at x 0 and those for 4, 5 and 6 at x
                    // 240; y is 53 or 55.
                    tipX = 0;
                    tipY = 53;
                    FrameData img3 = SpriteLoader.loadSpriteData("/Tip_TianRui.anu", false, this);
                    animations[3] = new PopupPanel(img3, tipX, tipY);
                    animations[3].setSequence(0);
                    animations[3].setFrame(0);
                    animations[3].setLoopFrame(-1);
                    // Needed because paintHua calls drawAddValue during the tip hold; any skill
                    // that calls drawAddValue must load both images here.
                    addValueIcon = GraphicsUtil.loadImage("/g_addvalue_ico.png");
                    numberFont = GraphicsUtil.loadImage("/g_num_small.png");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            case 2:
                try {
                    FrameData img0 = SpriteLoader.loadSpriteData("/Skill_Cheng.anu", false, this);
                    animations[0] = new PopupPanel(img0, 120, 160);
                    animations[0].setSequence(0);
                    animations[0].setFrame(0);
                    animations[0].setLoopFrame(-1);
                    FrameData img1 = SpriteLoader.loadSpriteData("/Skill_Cheng_Part2.anu", false, this);
                    animations[1] = new PopupPanel(img1, 120, 160);
                    animations[1].setSequence(0);
                    animations[1].setFrame(0);
                    animations[1].setLoopFrame(-1);
                    FrameData img2 = SpriteLoader.loadSpriteData("/Skill_Cheng_Part3.anu", false, this);
                    animations[2] = new PopupPanel(img2, 120, 160);
                    animations[2].setSequence(0);
                    animations[2].setFrame(0);
                    animations[2].setLoopFrame(-1);
                    tipX = 0;
                    tipY = 53;
                    FrameData img3 = SpriteLoader.loadSpriteData("/Tip_CeMa.anu", false, this);
                    animations[3] = new PopupPanel(img3, tipX, tipY);
                    animations[3].setSequence(0);
                    animations[3].setFrame(0);
                    animations[3].setLoopFrame(-1);
                    addValueIcon = GraphicsUtil.loadImage("/g_addvalue_ico.png");
                    numberFont = GraphicsUtil.loadImage("/g_num_small.png");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            case 3:
                try {
                    FrameData img0 = SpriteLoader.loadSpriteData("/Skill_Zhe.anu", false, this);
                    animations[0] = new PopupPanel(img0, 120, 160);
                    animations[0].setSequence(0);
                    animations[0].setFrame(0);
                    animations[0].setLoopFrame(-1);
                    FrameData img1 = SpriteLoader.loadSpriteData("/Skill_Zhe_Part2.anu", false, this);
                    animations[1] = new PopupPanel(img1, 120, 160);
                    animations[1].setSequence(0);
                    animations[1].setFrame(0);
                    animations[1].setLoopFrame(-1);
                    FrameData img2 = SpriteLoader.loadSpriteData("/Skill_Zhe_Part3.anu", false, this);
                    animations[2] = new PopupPanel(img2, 120, 160);
                    animations[2].setSequence(0);
                    animations[2].setFrame(0);
                    animations[2].setLoopFrame(-1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            case 4:
                try {
                    FrameData img0 = SpriteLoader.loadSpriteData("/Skill_Qiu.anu", false, this);
                    animations[0] = new PopupPanel(img0, 120, 160);
                    animations[0].setSequence(0);
                    animations[0].setFrame(0);
                    animations[0].setLoopFrame(-1);
                    FrameData img1 = SpriteLoader.loadSpriteData("/Skill_Qiu_Part2.anu", false, this);
                    animations[1] = new PopupPanel(img1, 120, 160);
                    animations[1].setSequence(0);
                    animations[1].setFrame(0);
                    animations[1].setLoopFrame(-1);
                    FrameData img2 = SpriteLoader.loadSpriteData("/Skill_Qiu_Part3.anu", false, this);
                    animations[2] = new PopupPanel(img2, 120, 160);
                    animations[2].setSequence(0);
                    animations[2].setFrame(0);
                    animations[2].setLoopFrame(-1);
                    tipX = 240;
                    tipY = 53;
                    FrameData img3 = SpriteLoader.loadSpriteData("/Tip_TianGang.anu", false, this);
                    animations[3] = new PopupPanel(img3, tipX, tipY);
                    animations[3].setSequence(0);
                    animations[3].setFrame(0);
                    animations[3].setLoopFrame(-1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            // Skills 5 to 8 load only an opening panel and a tip panel, and every one of them
            // loads blockImage as the background of its opening stage.
            case 5:
                try {
                    FrameData img0 = SpriteLoader.loadSpriteData("/Skill_DiSuo.anu", false, this);
                    animations[0] = new PopupPanel(img0, 120, 160);
                    animations[0].setSequence(0);
                    animations[0].setFrame(0);
                    animations[0].setLoopFrame(-1);
                    tipX = 240;
                    tipY = 53;
                    FrameData img1 = SpriteLoader.loadSpriteData("/Tip_DiSuo.anu", false, this);
                    animations[1] = new PopupPanel(img1, tipX, tipY);
                    animations[1].setSequence(0);
                    animations[1].setFrame(0);
                    animations[1].setLoopFrame(-1);
                    blockImage = GraphicsUtil.loadImage("/alpha_block.png");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            case 6:
                try {
                    FrameData img0 = SpriteLoader.loadSpriteData("/Skill_TianYan.anu", false, this);
                    animations[0] = new PopupPanel(img0, 120, 160);
                    animations[0].setSequence(0);
                    animations[0].setFrame(0);
                    animations[0].setLoopFrame(-1);
                    tipX = 240;
                    tipY = 55;
                    FrameData img1 = SpriteLoader.loadSpriteData("/Tip_TianYan.anu", false, this);
                    animations[1] = new PopupPanel(img1, tipX, tipY);
                    animations[1].setSequence(0);
                    animations[1].setFrame(0);
                    animations[1].setLoopFrame(-1);
                    blockImage = GraphicsUtil.loadImage("/alpha_block.png");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            case 7:
                try {
                    FrameData img0 = SpriteLoader.loadSpriteData("/Skill_WanShi.anu", false, this);
                    animations[0] = new PopupPanel(img0, 120, 160);
                    animations[0].setSequence(0);
                    animations[0].setFrame(0);
                    animations[0].setLoopFrame(-1);
                    tipX = 0;
                    tipY = 55;
                    FrameData img1 = SpriteLoader.loadSpriteData("/Tip_WanShi.anu", false, this);
                    animations[1] = new PopupPanel(img1, tipX, tipY);
                    animations[1].setSequence(0);
                    animations[1].setFrame(0);
                    animations[1].setLoopFrame(-1);
                    blockImage = GraphicsUtil.loadImage("/alpha_block.png");
                    addValueIcon = GraphicsUtil.loadImage("/g_addvalue_ico.png");
                    numberFont = GraphicsUtil.loadImage("/g_num_small.png");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

            case 8:
                try {
                    FrameData img0 = SpriteLoader.loadSpriteData("/Skill_GuRuoJinTang.anu", false, this);
                    animations[0] = new PopupPanel(img0, 120, 160);
                    animations[0].setSequence(0);
                    animations[0].setFrame(0);
                    animations[0].setLoopFrame(-1);
                    tipX = 0;
                    tipY = 53;
                    FrameData img1 = SpriteLoader.loadSpriteData("/Tip_GuRuoJinTang.anu", false, this);
                    animations[1] = new PopupPanel(img1, tipX, tipY);
                    animations[1].setSequence(0);
                    animations[1].setFrame(0);
                    animations[1].setLoopFrame(-1);
                    blockImage = GraphicsUtil.loadImage("/alpha_block.png");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }

        // Only skills 0 to 6 act on enemies; column 0 of the stats row is the per-enemy chance
        // handed to selectTargets. Skills 7 and 8 act on towers and lives, so targets stays null
        // for them.
        if (skill == 0 || skill == 1 || skill == 2 || skill == 3 || skill == 4 || skill == 5 || skill == 6) {
            targets = selectTargets(GameConfig.skillStats[skillIndex][levelIndex][0]);
        }
    }

    /**
     * Required by PopupListener; the scene takes no action on any popup result.
     */
    @Override
    public final void onPopupResult(int action, int pointer) {
    }

    /**
     * Called once per frame by the owner. tickCount is bumped before the finish check, and once
     * stage reaches stageCounts[skillIndex] nothing is drawn or advanced.
     */
    public final void paint(Graphics g) {
        tickCount++;

        if (stage >= stageCounts[skillIndex]) {
            return;
        }
        switch (skillIndex) {
            case 0:
                paintGuo(g);
                break;
            case 1:
                paintHua(g);
                break;
            case 2:
                paintCheng(g);
                break;
            case 3:
                paintZhe(g);
                break;
            case 4:
                paintQiu(g);
                break;
            case 5:
                paintDiSuo(g);
                break;
            case 6:
                paintTianYan(g);
                break;
            case 7:
                paintWanShi(g);
                break;
            case 8:
                paintGuRuoJinTang(g);
                break;
        }
    }

    /**
     * Three stages: opening animation, full-screen effect, then the effect on each target ending
     * in damage. Unlike the other skills it fills the flashing background itself in every stage
     * and finishes each frame with two black edge lines.
     */
    private void paintGuo(Graphics g) {
        // The colour flips every two ticks: tick 1 is black, ticks 2 and 3 white, ticks 4 and 5
        // black, and so on.
        if ((tickCount % 4) < 2) {
            g.setColor(0);
        } else {
            g.setColor(0xFFFFFF);
        }
        g.fillRect(0, 0, 240, 320);
        switch (stage) {
            case 0:
                // 发动转场
                animations[0].paint(g);
                // Checked after painting and before update, so the last frame is shown for one
                // tick before the stage moves on. With frameCount 8 the stage advances on the tick
                // frame reaches 7.
                if (animations[stage].frame >= animations[stage].frameCount - 1) {
                    stage++;
                }
                // Stage 0 advances a frame every tick, while the later stages only do so on even
                // ticks and so run at half speed.
                animations[0].update();
                break;

            case 1:
                // 特效
                animations[1].paint(g);
                if (animations[stage].frame >= animations[stage].frameCount - 1) {
                    stage++;
                }
                if ((tickCount % 2) == 0) {
                    animations[1].update();
                }
                break;

            case 2:
                // 目标特效 + 扣血
                for (int idx = 0; idx < targets.size; idx++) {
                    Soldier target = (Soldier) targets.get(idx);
                    target.paint(g);
                    animations[2].posX = target.position.x - GameMap.cameraX;
                    animations[2].posY = target.position.y - GameMap.cameraY;
                    animations[2].paint(g);
                }
                if (animations[stage].frame >= animations[stage].frameCount - 1) {
                    // stage is bumped before the damage loop, so the next paint lands in no case
                    // and the damage is dealt exactly once.
                    stage++;
                    for (int idx = 0; idx < targets.size; idx++) {
                        Soldier target = (Soldier) targets.get(idx);
                        // Damage is a percentage of each target's maxHp from column 1, truncated
                        // by integer division: maxHp 250 at 30 gives 75, maxHp 99 at 10 gives 9.
                        // Multiplying before dividing keeps the truncation to one step.
                        int dmg = (target.maxHp * GameConfig.skillStats[skillIndex][levelIndex][1]) / 100;
                        target.takeDamage(dmg);
                    }
                }
                if ((tickCount % 2) == 0) {
                    animations[2].update();
                }
                break;
        }
        g.setColor(0);
        // Black lines on columns 0 and 239 mark the left and right edges of the 240-pixel area.
        g.drawLine(0, 0, 0, 320);
        g.drawLine(239, 0, 239, 320);
    }

    /**
     * Four stages: opening animation, effect, per-target effect ending in damage plus a buff for
     * every tower, then a tip that stays up for the buff's duration and shows the column 2 value
     * through drawAddValue.
     */
    private void paintHua(Graphics g) {
        switch (stage) {
            case 0:
                // 发动转场
                clearScreen(g);
                animations[0].paint(g);
                if (animations[stage].frame >= animations[stage].frameCount - 1) {
                    stage++;
                }
                animations[0].update();
                break;

            case 1:
                // 特效
                clearScreen(g);
                animations[1].paint(g);
                if (animations[stage].frame >= animations[stage].frameCount - 1) {
                    stage++;
                }
                if ((tickCount % 2) == 0) {
                    animations[1].update();
                }
                break;

            case 2:
                // 目标特效 + 扣血
                clearScreen(g);
                for (int idx = 0; idx < targets.size; idx++) {
                    Soldier target = (Soldier) targets.get(idx);
                    target.paint(g);
                    animations[2].posX = target.position.x - GameMap.cameraX;
                    animations[2].posY = target.position.y - GameMap.cameraY;
                    animations[2].paint(g);
                }
                if (animations[stage].frame >= animations[stage].frameCount - 1) {
                    stage++;
                    // effectActive turns on together with the damage and the buff and stays on
                    // until the tip's last sequence ends.
                    effectActive = true;
                    for (int idx = 0; idx < targets.size; idx++) {
                        Soldier target = (Soldier) targets.get(idx);
                        int dmg = (target.maxHp * GameConfig.skillStats[skillIndex][levelIndex][1]) / 100;
                        target.takeDamage(dmg);
                    }
                    // Towers are read from the shared GameContext at this moment, so towers that
                    // appear later get nothing from this loop.
                    GameContext ctx = GameContext.instance;
                    for (int idx = 0; idx < ctx.towers.count; idx++) {
                        Tower tower = (Tower) ctx.towers.get(idx);
                        // Every tower gets setBuff(column 3, column 2, 0); column 3 is also the
                        // timer length below. The last argument is 0 here, 1 in paintCheng and 2
                        // in paintWanShi.
                        tower.setBuff(GameConfig.skillStats[skillIndex][levelIndex][3],
                                GameConfig.skillStats[skillIndex][levelIndex][2], 0);
                    }
                    startTime = System.currentTimeMillis();
                    durationSeconds = GameConfig.skillStats[skillIndex][levelIndex][3];
                }
                if ((tickCount % 2) == 0) {
                    animations[2].update();
                }
                break;

            case 3:
                // 提示动画
                animations[3].paint(g);
                switch (subStage) {
                    case 0:
                        // subStage 0 plays sequence 0 to its last frame, then switches to sequence
                        // 1 and sets loopFrame to 0 where the constructor had set -1.
                        if (animations[stage].frame >= animations[stage].frameCount - 1) {
                            subStage++;
                            // The sequence number follows subStage, so the tip panel's sequences
                            // 0, 1 and 2 must be in the order this switch plays them.
                            animations[stage].setSequence(subStage);
                            animations[stage].loopFrame = 0;
                        }
                        break;
                    case 1:
                        // Leaves the hold only by time: elapsed milliseconds are divided down to
                        // whole seconds and compared with durationSeconds. With 10, 9999 ms gives
                        // 9 and keeps waiting, 10000 ms gives 10 and moves on. A duration of 0
                        // ends on the first check.
                        if (((System.currentTimeMillis() - startTime) / 1000L) >= durationSeconds) {
                            subStage++;
                            animations[stage].setSequence(subStage);
                        }
                        drawAddValue(g);
                        break;
                    case 2:
                        // Sequence 2 reaching its last frame sets stage to 4, which equals
                        // stageCounts[1] and ends the scene.
                        if (animations[stage].frame >= animations[stage].frameCount - 1) {
                            stage++;
                            effectActive = false;
                        }
                        break;
                }
                // The tip panel also advances only on even ticks.
                if ((tickCount % 2) == 0) {
                    animations[3].update();
                }
                break;
        }
    }

    /**
     * Same four-stage flow as paintHua, including the drawAddValue row during the hold; the only
     * difference is the buff type 1 passed to setBuff.
     */
    private void paintCheng(Graphics g) {
        switch (stage) {
            case 0:
                // 发动转场
                clearScreen(g);
                animations[0].paint(g);
                if (animations[stage].frame >= animations[stage].frameCount - 1) {
                    stage++;
                }
                animations[0].update();
                break;

            case 1:
                // 特效
                clearScreen(g);
                animations[1].paint(g);
                if (animations[stage].frame >= animations[stage].frameCount - 1) {
                    stage++;
                }
                if ((tickCount % 2) == 0) {
                    animations[1].update();
                }
                break;

            case 2:
                // 目标特效 + 扣血
                clearScreen(g);
                for (int idx = 0; idx < targets.size; idx++) {
                    Soldier target = (Soldier) targets.get(idx);
                    target.paint(g);
                    animations[2].posX = target.position.x - GameMap.cameraX;
                    animations[2].posY = target.position.y - GameMap.cameraY;
                    animations[2].paint(g);
                }
                if (animations[stage].frame >= animations[stage].frameCount - 1) {
                    stage++;
                    effectActive = true;
                    for (int idx = 0; idx < targets.size; idx++) {
                        Soldier target = (Soldier) targets.get(idx);
                        int dmg = (target.maxHp * GameConfig.skillStats[skillIndex][levelIndex][1]) / 100;
                        target.takeDamage(dmg);
                    }
                    GameContext ctx = GameContext.instance;
                    for (int idx = 0; idx < ctx.towers.count; idx++) {
                        Tower tower = (Tower) ctx.towers.get(idx);
                        tower.setBuff(GameConfig.skillStats[skillIndex][levelIndex][3],
                                GameConfig.skillStats[skillIndex][levelIndex][2], 1);
                    }
                    startTime = System.currentTimeMillis();
                    durationSeconds = GameConfig.skillStats[skillIndex][levelIndex][3];
                }
                if ((tickCount % 2) == 0) {
                    animations[2].update();
                }
                break;

            case 3:
                // 提示动画
                animations[3].paint(g);
                switch (subStage) {
                    case 0:
                        if (animations[stage].frame >= animations[stage].frameCount - 1) {
                            subStage++;
                            animations[stage].setSequence(subStage);
                            animations[stage].loopFrame = 0;
                        }
                        break;
                    case 1:
                        if (((System.currentTimeMillis() - startTime) / 1000L) >= durationSeconds) {
                            subStage++;
                            animations[stage].setSequence(subStage);
                        }
                        drawAddValue(g);
                        break;
                    case 2:
                        if (animations[stage].frame >= animations[stage].frameCount - 1) {
                            stage++;
                            effectActive = false;
                        }
                        break;
                }
                if ((tickCount % 2) == 0) {
                    animations[3].update();
                }
                break;
        }
    }

    /**
     * Three stages ending in damage only, like paintGuo, but the background comes from clearScreen
     * and no edge lines are drawn.
     */
    private void paintZhe(Graphics g) {
        switch (stage) {
            case 0:
                // 发动转场
                clearScreen(g);
                animations[0].paint(g);
                if (animations[stage].frame >= animations[stage].frameCount - 1) {
                    stage++;
                }
                animations[0].update();
                break;

            case 1:
                // 特效
                clearScreen(g);
                animations[1].paint(g);
                if (animations[stage].frame >= animations[stage].frameCount - 1) {
                    stage++;
                }
                if ((tickCount % 2) == 0) {
                    animations[1].update();
                }
                break;

            case 2:
                // 目标特效 + 扣血
                clearScreen(g);
                for (int idx = 0; idx < targets.size; idx++) {
                    Soldier target = (Soldier) targets.get(idx);
                    target.paint(g);
                    animations[2].posX = target.position.x - GameMap.cameraX;
                    animations[2].posY = target.position.y - GameMap.cameraY;
                    animations[2].paint(g);
                }
                if (animations[stage].frame >= animations[stage].frameCount - 1) {
                    stage++;
                    for (int idx = 0; idx < targets.size; idx++) {
                        Soldier target = (Soldier) targets.get(idx);
                        int dmg = (target.maxHp * GameConfig.skillStats[skillIndex][levelIndex][1]) / 100;
                        target.takeDamage(dmg);
                    }
                }
                if ((tickCount % 2) == 0) {
                    animations[2].update();
                }
                break;
        }
    }

    /**
     * Four stages; when the target effect ends each target takes damage and also receives
     * onHit(column 3, column 2, 1), and the tip hold shows no value row.
     */
    private void paintQiu(Graphics g) {
        switch (stage) {
            case 0:
                // 发动转场
                clearScreen(g);
                animations[0].paint(g);
                if (animations[stage].frame >= animations[stage].frameCount - 1) {
                    stage++;
                }
                animations[0].update();
                break;

            case 1:
                // 特效
                clearScreen(g);
                animations[1].paint(g);
                if (animations[stage].frame >= animations[stage].frameCount - 1) {
                    stage++;
                }
                if ((tickCount % 2) == 0) {
                    animations[1].update();
                }
                break;

            case 2:
                // 目标特效 + 扣血
                clearScreen(g);
                for (int idx = 0; idx < targets.size; idx++) {
                    Soldier target = (Soldier) targets.get(idx);
                    target.paint(g);
                    animations[2].posX = target.position.x - GameMap.cameraX;
                    animations[2].posY = target.position.y - GameMap.cameraY;
                    animations[2].paint(g);
                }
                if (animations[stage].frame >= animations[stage].frameCount - 1) {
                    stage++;
                    effectActive = true;
                    for (int idx = 0; idx < targets.size; idx++) {
                        Soldier target = (Soldier) targets.get(idx);
                        int dmg = (target.maxHp * GameConfig.skillStats[skillIndex][levelIndex][1]) / 100;
                        target.takeDamage(dmg);
                        target.onHit(GameConfig.skillStats[skillIndex][levelIndex][3],
                                GameConfig.skillStats[skillIndex][levelIndex][2], 1);
                    }
                    // The timer starts in the same step as the damage and onHit, and the tip's
                    // hold uses column 3 as its length.
                    startTime = System.currentTimeMillis();
                    durationSeconds = GameConfig.skillStats[skillIndex][levelIndex][3];
                }
                if ((tickCount % 2) == 0) {
                    animations[2].update();
                }
                break;

            case 3:
                // 提示动画
                animations[3].paint(g);
                switch (subStage) {
                    case 0:
                        if (animations[stage].frame >= animations[stage].frameCount - 1) {
                            subStage++;
                            animations[stage].setSequence(subStage);
                            animations[stage].loopFrame = 0;
                        }
                        break;
                    case 1:
                        if (((System.currentTimeMillis() - startTime) / 1000L) >= durationSeconds) {
                            subStage++;
                            animations[stage].setSequence(subStage);
                        }
                        break;
                    case 2:
                        if (animations[stage].frame >= animations[stage].frameCount - 1) {
                            stage++;
                            effectActive = false;
                        }
                        break;
                }
                if ((tickCount % 2) == 0) {
                    animations[3].update();
                }
                break;
        }
    }

    /**
     * Two stages: an opening animation over blockImage whose last frame applies onHit(column 3,
     * column 2, 0) to the rolled targets without damage, then the timed tip.
     */
    private void paintDiSuo(Graphics g) {
        switch (stage) {
            case 0:
                // 发动转场
                GraphicsUtil.fillImage(g, 0, 0, 240, 320, blockImage);
                animations[0].paint(g);
                if (animations[stage].frame >= animations[stage].frameCount - 1) {
                    stage++;
                    // effectActive and the timer start together when the opening animation
                    // finishes, since this skill has no effect stages in between.
                    effectActive = true;
                    for (int idx = 0; idx < targets.size; idx++) {
                        Soldier target = (Soldier) targets.get(idx);
                        target.onHit(GameConfig.skillStats[skillIndex][levelIndex][3],
                                GameConfig.skillStats[skillIndex][levelIndex][2], 0);
                    }
                    startTime = System.currentTimeMillis();
                    durationSeconds = GameConfig.skillStats[skillIndex][levelIndex][3];
                }
                // Here the opening animation advances only on even ticks, unlike skills 0 to 4,
                // where stage 0 advances every tick.
                if ((tickCount % 2) == 0) {
                    animations[0].update();
                }
                break;

            case 1:
                // 提示动画
                animations[1].paint(g);
                switch (subStage) {
                    case 0:
                        // animations[stage] is animations[1] here, the tip panel, because for
                        // skills 5 to 8 stage 1 is the tip.
                        if (animations[stage].frame >= animations[stage].frameCount - 1) {
                            subStage++;
                            animations[stage].setSequence(subStage);
                            animations[stage].loopFrame = 0;
                        }
                        break;
                    case 1:
                        if (((System.currentTimeMillis() - startTime) / 1000L) >= durationSeconds) {
                            subStage++;
                            animations[stage].setSequence(subStage);
                        }
                        break;
                    case 2:
                        if (animations[stage].frame >= animations[stage].frameCount - 1) {
                            stage++;
                            effectActive = false;
                        }
                        break;
                }
                if ((tickCount % 2) == 0) {
                    animations[1].update();
                }
                break;
        }
    }

    /**
     * Two stages: the opening animation's last frame adds column 2 to the shared lives count,
     * capped at startingLives, and the tip then plays its three sequences by frame count alone,
     * with no timer.
     */
    private void paintGuRuoJinTang(Graphics g) {
        switch (stage) {
            case 0:
                // 发动转场
                GraphicsUtil.fillImage(g, 0, 0, 240, 320, blockImage);
                animations[0].paint(g);
                if (animations[stage].frame >= animations[stage].frameCount - 1) {
                    stage++;
                    effectActive = true;
                    GameContext ctx = GameContext.instance;
                    // Column 2 is a flat amount added to lives, not a percentage.
                    ctx.lives += GameConfig.skillStats[skillIndex][levelIndex][2];
                    // Cap example: lives 15, column 2 equal to 5 and startingLives 18 give 20,
                    // which is cut to 18, so lives never rise above startingLives through this
                    // skill.
                    if (ctx.lives >= ctx.startingLives) {
                        ctx.lives = ctx.startingLives;
                    }
                }
                if ((tickCount % 2) == 0) {
                    animations[0].update();
                }
                break;

            case 1:
                // 提示动画
                animations[1].paint(g);
                switch (subStage) {
                    case 0:
                        if (animations[stage].frame >= animations[stage].frameCount - 1) {
                            subStage++;
                            animations[stage].setSequence(subStage);
                            animations[stage].loopFrame = 0;
                        }
                        break;
                    case 1:
                        // Unlike the other tips, the hold ends when sequence 1 reaches its last
                        // frame rather than after a duration; startTime is never set for this
                        // skill.
                        if (animations[stage].frame >= animations[stage].frameCount - 1) {
                            subStage++;
                            animations[stage].setSequence(subStage);
                        }
                        break;
                    case 2:
                        if (animations[stage].frame >= animations[stage].frameCount - 1) {
                            stage++;
                            effectActive = false;
                        }
                        break;
                }
                if ((tickCount % 2) == 0) {
                    animations[1].update();
                }
                break;
        }
    }

    /**
     * Two stages: the opening animation's last frame gives every tower setBuff(column 3, column 2,
     * 2) and starts the timer, then the tip holds with the drawAddValue row until the duration
     * passes.
     */
    private void paintWanShi(Graphics g) {
        switch (stage) {
            case 0:
                // 发动转场
                GraphicsUtil.fillImage(g, 0, 0, 240, 320, blockImage);
                animations[0].paint(g);
                if (animations[stage].frame >= animations[stage].frameCount - 1) {
                    stage++;
                    effectActive = true;
                    GameContext ctx = GameContext.instance;
                    for (int idx = 0; idx < ctx.towers.count; idx++) {
                        Tower tower = (Tower) ctx.towers.get(idx);
                        tower.setBuff(GameConfig.skillStats[skillIndex][levelIndex][3],
                                GameConfig.skillStats[skillIndex][levelIndex][2], 2);
                    }
                    startTime = System.currentTimeMillis();
                    durationSeconds = GameConfig.skillStats[skillIndex][levelIndex][3];
                }
                if ((tickCount % 2) == 0) {
                    animations[0].update();
                }
                break;

            case 1:
                // 提示动画
                animations[1].paint(g);
                switch (subStage) {
                    case 0:
                        if (animations[stage].frame >= animations[stage].frameCount - 1) {
                            subStage++;
                            animations[stage].setSequence(subStage);
                            animations[stage].loopFrame = 0;
                        }
                        break;
                    case 1:
                        if (((System.currentTimeMillis() - startTime) / 1000L) >= durationSeconds) {
                            subStage++;
                            animations[stage].setSequence(subStage);
                        }
                        drawAddValue(g);
                        break;
                    case 2:
                        if (animations[stage].frame >= animations[stage].frameCount - 1) {
                            stage++;
                            effectActive = false;
                        }
                        break;
                }
                if ((tickCount % 2) == 0) {
                    animations[1].update();
                }
                break;
        }
    }

    /**
     * Here the columns are swapped compared with the other skills. Column 2 is the duration,
     * passed first to onHit and also used for the timer, while column 3 is passed second. Only
     * cloaked targets are affected.
     */
    private void paintTianYan(Graphics g) {
        switch (stage) {
            case 0:
                // 发动转场
                GraphicsUtil.fillImage(g, 0, 0, 240, 320, blockImage);
                animations[0].paint(g);
                if (animations[stage].frame >= animations[stage].frameCount - 1) {
                    stage++;
                    effectActive = true;
                    for (int idx = 0; idx < targets.size; idx++) {
                        Soldier target = (Soldier) targets.get(idx);
                        // The cloaked flag is read when the opening animation ends, not when
                        // targets were rolled, so the state at this tick decides.
                        if (target.cloaked) {
                            target.onHit(GameConfig.skillStats[skillIndex][levelIndex][2],
                                    GameConfig.skillStats[skillIndex][levelIndex][3], 2);
                        }
                    }
                    startTime = System.currentTimeMillis();
                    durationSeconds = GameConfig.skillStats[skillIndex][levelIndex][2];
                }
                if ((tickCount % 2) == 0) {
                    animations[0].update();
                }
                break;

            case 1:
                // 提示动画
                animations[1].paint(g);
                switch (subStage) {
                    case 0:
                        if (animations[stage].frame >= animations[stage].frameCount - 1) {
                            subStage++;
                            animations[stage].setSequence(subStage);
                            animations[stage].loopFrame = 0;
                        }
                        break;
                    case 1:
                        if (((System.currentTimeMillis() - startTime) / 1000L) >= durationSeconds) {
                            subStage++;
                            animations[stage].setSequence(subStage);
                        }
                        break;
                    case 2:
                        if (animations[stage].frame >= animations[stage].frameCount - 1) {
                            stage++;
                            effectActive = false;
                        }
                        break;
                }
                if ((tickCount % 2) == 0) {
                    animations[1].update();
                }
                break;
        }
    }

    /**
     * Uses the same limit as paint's early return, so once this is true paint draws nothing; the
     * owner can poll it after each paint.
     */
    public final boolean isFinished() {
        return stage >= stageCounts[skillIndex];
    }

    /**
     * Reports the window between the effect being applied and the tip's last sequence ending;
     * stays false for skills 0 and 3.
     */
    public final boolean isEffectActive() {
        return effectActive;
    }

    /**
     * Draws one row at x 87, y tipY - 12 (41 for a tip at 53): the left cell of addValueIcon, the
     * column 2 value in numberFont, then the right cell of the icon. Needs addValueIcon and
     * numberFont, which the constructor loads only for skills 1, 2 and 7.
     */
    private void drawAddValue(Graphics g) {
        int reducPerx = 0;
        int reducPery = tipY - 12;
        // The icon image is split into three equal cells side by side; only the first and third
        // are drawn.
        int iconW = addValueIcon.getWidth() / 3;
        int iconH = addValueIcon.getHeight();
        // Anchor 20 is Graphics.TOP | LEFT (16 + 4), so every x and y here is a top-left corner.
        GraphicsUtil.drawRegion(g, reducPerx + 87, reducPery, addValueIcon, 0, 0, iconW, iconH, 20);
        int numX = reducPerx + 87 + iconW;
        // String concatenation turns the stat into its decimal digits so both drawNumber and the
        // width step below work on the same text.
        String numStr = "" + GameConfig.skillStats[skillIndex][levelIndex][2];
        GraphicsUtil.drawNumber(g, numberFont, numStr, numX, reducPery, 20);
        // Each character is taken as a tenth of the font width: a 70-pixel font and the value 15
        // give 2 * 70 / 10 = 14, so the closing cell starts 14 pixels after numX.
        int donHeaderX = numX + (numStr.length() * numberFont.getWidth()) / 10;
        GraphicsUtil.drawRegion(g, donHeaderX, reducPery, addValueIcon, iconW * 2, 0, iconW, iconH, 20);
    }

    /**
     * Each enemy is picked independently with a roll of 0..99 and a check of roll < percent. That
     * gives a percent/100 chance, so 0 hits no enemy and 100 hits all of them. Integer.MIN_VALUE
     * stays negative under Math.abs, which gives a negative roll that is always picked.
     */
    private static ObjectList selectTargets(int healPercent) {
        ObjectList result = new ObjectList();
        GameContext ctx = GameContext.instance;
        // Rolls once per enemy present in GameContext at construction; enemies added later are
        // never in the list.
        for (int idx = 0; idx < ctx.enemies.count; idx++) {
            int roll = Math.abs(ctx.random.nextInt()) % 100;
            if (roll < healPercent) {
                result.add(ctx.enemies.get(idx));
            }
        }
        return result;
    }

    /**
     * Same alternating black and white fill as the start of paintGuo, used by skills 1 to 4 during
     * their opening and effect stages.
     */
    private void clearScreen(Graphics g) {
        if ((tickCount % 4) < 2) {
            g.setColor(0);
        } else {
            g.setColor(0xFFFFFF);
        }
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * ImageLoader callback: resolves the .anu path and slot to a PNG through resolveImagePath and
     * loads it as a single image with SpriteLoader.loadSingle.
     */
    @Override
    public final Image[] loadImages(String animPath, int slot, int index) {
        String path = resolveImagePath(animPath, slot);
        return SpriteLoader.loadSingle(path);
    }

    /**
     * Grid variant: passes the resolved PNG path with the cell size and the column and row counts
     * to SpriteLoader.loadFrames.
     */
    @Override
    public final Image[] loadImagesGrid(String animPath, int slot, int cellW, int cellH,
            int cols, int rows, int gap) {
        String path = resolveImagePath(animPath, slot);
        return SpriteLoader.loadFrames(path, cellW, cellH, cols, rows);
    }

    /**
     * Lookup from animation file and texture slot to a PNG path. Matching uses exact
     * String.equals, so a path must be spelled exactly as the constructor passes it. Returns null
     * when the animation is not listed or its switch has no case for the slot, for example slot 3
     * of "/Skill_Guo.anu".
     */
    private static String resolveImagePath(String animPath, int slot) {
        String path = null;

        if (animPath.equals("/Skill_Guo.anu")) {
            switch (slot) {
                case 0:
                    path = "/Hero_UI.png";
                    break;
                case 1:
                    path = "/Head0_Dialog.png";
                    break;
                case 2:
                    path = "/name_linshi.png";
                    break;
            }
        } else if (animPath.equals("/Effect_Dragon.anu")) {
            switch (slot) {
                case 0:
                    path = "/Effect_Dragon.png";
                    break;
                case 1:
                    path = "/Effect_Skill.png";
                    break;
            }
        } else if (animPath.equals("/Effect_Light.anu")) {
            // These single-texture animations map every slot to the same PNG.
            path = "/Effect_Skill.png";
        } else if (animPath.equals("/Skill_Hua.anu")) {
            switch (slot) {
                case 0:
                    path = "/Hero_UI.png";
                    break;
                case 1:
                    path = "/name_linshi.png";
                    break;
                case 2:
                    path = "/Head1_Dialog.png";
                    break;
            }
        } else if (animPath.equals("/Effect_Snow.anu")) {
            path = "/Effect_Snow.png";
        } else if (animPath.equals("/Effect_Ice.anu")) {
            path = "/Effect_Skill.png";
        } else if (animPath.equals("/Skill_Cheng.anu")) {
            switch (slot) {
                case 0:
                    path = "/Hero_UI.png";
                    break;
                case 1:
                    path = "/name_linshi.png";
                    break;
                case 2:
                    path = "/Head2_Dialog.png";
                    break;
            }
        } else if (animPath.equals("/Skill_Cheng_Part2.anu")) {
            switch (slot) {
                case 0:
                    path = "/Effect_FireDragon.png";
                    break;
                case 1:
                    path = "/Effect_hole.png";
                    break;
                case 2:
                    path = "/Effect_MagicBall.png";
                    break;
            }
        } else if (animPath.equals("/Skill_Cheng_Part3.anu")) {
            switch (slot) {
                case 0:
                    path = "/Effect_Skill.png";
                    break;
                case 1:
                    path = "/Effect_FireBall.png";
                    break;
            }
        } else if (animPath.equals("/Skill_Zhe.anu")) {
            switch (slot) {
                case 0:
                    path = "/Hero_UI.png";
                    break;
                case 1:
                    path = "/name_linshi.png";
                    break;
                case 2:
                    path = "/Head7_Dialog.png";
                    break;
            }
        } else if (animPath.equals("/Skill_Zhe_Part2.anu")) {
            switch (slot) {
                case 0:
                    path = "/Arrow.png";
                    break;
                case 1:
                    path = "/Effect_Arrow.png";
                    break;
            }
        } else if (animPath.equals("/Skill_Zhe_Part3.anu")) {
            switch (slot) {
                case 0:
                    path = "/Arrow.png";
                    break;
                case 1:
                    path = "/Effect_Arrow.png";
                    break;
            }
        } else if (animPath.equals("/Skill_Qiu.anu")) {
            switch (slot) {
                case 0:
                    path = "/Hero_UI.png";
                    break;
                case 1:
                    path = "/name_linshi.png";
                    break;
                case 2:
                    path = "/Head6_Dialog.png";
                    break;
            }
        } else if (animPath.equals("/Skill_Qiu_Part2.anu")) {
            switch (slot) {
                case 0:
                    path = "/Effect_hole.png";
                    break;
                case 1:
                    path = "/Effect_ThunderBall.png";
                    break;
            }
        } else if (animPath.equals("/Skill_Qiu_Part3.anu")) {
            switch (slot) {
                case 0:
                    path = "/Effect_ThunderBall.png";
                    break;
                case 1:
                    path = "/Effect_Skill.png";
                    break;
            }
        } else if (animPath.equals("/Skill_DiSuo.anu")
                || animPath.equals("/Skill_GuRuoJinTang.anu")
                || animPath.equals("/Skill_WanShi.anu")
                || animPath.equals("/Skill_TianYan.anu")) {
            // The four opening animations of skills 5 to 8 share one texture for any slot.
            path = "/Skill_Tower.png";
        } else if (animPath.equals("/Tip_DiSuo.anu")
                || animPath.equals("/Tip_WanShi.anu")
                || animPath.equals("/Tip_TianYan.anu")
                || animPath.equals("/Tip_GuRuoJinTang.anu")
                || animPath.equals("/Tip_TianRui.anu")
                || animPath.equals("/Tip_CeMa.anu")
                || animPath.equals("/Tip_TianGang.anu")) {
            // All seven tip animations share the same two textures; any other slot yields null.
            switch (slot) {
                case 0:
                    path = "/UI_KeySetting.png";
                    break;
                case 1:
                    path = "/Status_Change.png";
                    break;
            }
        }

        return path;
    }
}
