/*
 * Runs a scripted tutorial as a stage machine kept in `state`. setStage prepares each stage's
 * dialog, prompt, camera, map highlights and tip text, and only then records the new stage.
 * handleKey and handlePointer send input to an open dialog or prompt first, and otherwise to
 * per-stage checks that either consume a key or pass it on to the game. When a finished dialog is
 * dismissed, handleKey picks the next stage from a fixed table. Popup answers come back through
 * onPopupResult, which also drops the prompt. Stage 99 ends the tutorial by switching the screen
 * state to 6 and clearing the map highlights.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏教学模式屏幕控制类
 * 
 * <p>负责游戏引导、对话系统和教学流程控制，通过分步骤提示帮助新玩家
 * 熟悉游戏操作。</p>
 */
public final class TutorialScreen implements PopupListener {
	// 对话管理 - 控制引导对话的显示和流程
	private DialogBox dialog;
	/**
	 * Non-null only while a TipsPopup is open; onPopupResult is the only place in this class that
	 * sets it back to null, so a prompt blocks stage input until the popup reports a result.
	 */
	private TipsPopup prompt;
	
	// 动画相关 - 高亮闪烁动画帧计数
	private int frameCounter;
	
	// 教学步骤控制 - 当前所处的教学阶段
	public int state = 0;
	
	// 资源管理 - 存储对话所需的角色头像
	private Image[] headImages = new Image[3];
	
	// 状态保存 - 弹出退出确认前的界面状态
	private int savedState;
	
	public boolean finished;
	
	/**
	 * 构造函数，初始化教学屏幕
	 * 
	 * <p>加载角色头像资源并启动第一阶段教学。</p>
	 */
	public TutorialScreen() {
        // 加载对话角色头像
        for (int i = 0; i < headImages.length; i++) {
            // Loads /Head0_Dialog.png to /Head2_Dialog.png. setStage reads indexes 0 and 2 when it
            // builds dialogs, so this loop must run before setStage(1) below.
            headImages[i] = GraphicsUtil.loadImage("/Head" + i + "_Dialog.png");
        }

        // 暂停游戏，开始教学引导
        GameContext.instance.pause();
        // Stage 1 pauses the game again and opens the first dialog; the following stages are
        // reached through handleKey and onPopupResult.
        setStage(1);
	}

	/**
	 * 绘制方法，处理教学动画和用户界面的绘制
	 * 
	 * <p>根据当前教学阶段绘制高亮闪烁效果，引导玩家注意关键区域
	 * ，帮助理解游戏机制。</p>
	 * 
	 * @param graphics 图形对象，用于界面系统的绘制
	 */
    public final void paint(Graphics graphics) {
        // The counter rises once per paint, and frameCounter / 2 % 2 flips every two frames, so
        // each highlight blinks. Counters 4 and 5 give 2 % 2 = 0 and draw the box; 6 and 7 give 3
        // % 2 = 1 and hide it.
        this.frameCounter++;
        
        // 绘制对话框
        if (this.dialog != null)   this.dialog.paint(graphics);
        
        // 绘制提示
        if (this.prompt != null)   this.prompt.paint(graphics);

        // 根据教学状态不同，绘制不同的高亮效果
        switch (this.state){
        	// Stage 5's dialog talks about the durability number, so a yellow box at (205, 5), 30
        	// by 15 pixels, blinks around that area of the screen.
        	case 5:
        		// 城池耐久度数字高亮效果
    			graphics.setColor(0xFFFF00);
                int[] hpRect = new int[] { 205, 5, 30, 15 };
                // The same two-frames-on, two-frames-off test is used by all three highlighted
                // stages, so they blink in step.
                if(this.frameCounter / 2 % 2 == 0){
                	drawHighlight(graphics, hpRect);
                }
                break;

        	// 技能系统高亮效果
            case 18:
            	graphics.setColor(0xFFFF00);
	            // Stage 18 waits for the 0 key, and this box sits at (106, 287), 28 by 34 pixels,
	            // near the bottom of a 240 by 320 screen.
	            int i = 106, j = 287;
	            int txtWidth = 28;
	            int txtHeight = 34;
	            if(this.frameCounter / 2 % 2 == 0){
	            	drawHighlight(graphics, new int[] { i, j, txtWidth, txtHeight });
	            }
	            break;

            case 20:
            	// 敌人信息高亮效果
            	graphics.setColor(0xFFFF00);
                // Stage 20's dialog describes the upcoming enemies and the wave count, shown in a
                // 75 by 20 box at (70, 0).
                int[] enemyRect = new int[] { 70, 0, 75, 20 };
                if(this.frameCounter / 2 % 2 == 0){
                	drawHighlight(graphics, enemyRect);
                }
                break;

            default:
                break;
        }
    }

	/**
	 * 绘制高亮效果
	 * 
	 * <p>在指定区域绘制两层圆角矩形，形成闪烁的高亮效果，
	 * 用于引导玩家注意界面上的关键元素。</p>
	 * 
	 * @param graphics 图形对象，用于绘制高亮矩形
	 * @param area     高亮区域，包含(x, y, width, height)坐标信息
	 */
    private static void drawHighlight(Graphics graphics, int[] area){
        // 绘制外层矩形
        graphics.drawRoundRect(area[0], area[1], area[2], area[3], 5, 5);
        // 绘制内层矩形
        graphics.drawRoundRect(area[0]+1, area[1]+1, area[2]-2, area[3]-2, 2, 2);
    }

	/**
	 * 按键处理方法，处理教学过程中的用户输入
	 * 
	 * <p>根据不同的教学阶段处理特定的交互要求，引导玩家按正确的步骤
	 * 进行操作，如建造防御塔、升级建筑等。</p>
	 * 
	 * @param keyCode 按键代码
	 * @return true表示按键已被处理，false表示按键被忽略
	 */
    public final boolean handleKey(int keyCode){
        // An open dialog takes every key. Neither the prompt nor the stage checks below see input
        // until the dialog has been dismissed.
        if (this.dialog != null) {
        	// 处理对话框显示时的按键
            if (this.dialog.isFinished()) {
            	// 对话结束后，推进至下一个教学阶段
                this.dialog.releaseImages();
                this.dialog = null;

                // Transition table for dismissed dialogs: 1→2, 4→5→20→6→7→8, 10→11, 12→13, 14→15,
                // 17→18, and 3 or 19→99. Note that 5 detours through 20 before 6. A stage not
                // listed keeps its number, but its dialog is gone.
                switch (this.state) {
                    case 1:
                        this.setStage(this.state + 1);
                        break;
                    case 3:
                        this.setStage(99);
                        break;
                    case 4:
                        this.setStage(5);
                        break;
                    case 5:
                        this.setStage(20);
                        break;
                    case 20:
                        this.setStage(6);
                        break;
                    case 6:
                        this.setStage(7);
                        break;
                    case 10:
                        this.setStage(11);
                        break;
                    case 7:
                        this.setStage(8);
                        break;
                    case 12:
                        this.setStage(13);
                        break;
                    case 14:
                        this.setStage(15);
                        break;
                    case 17:
                        this.setStage(18);
                        break;
                    case 19:
                        this.setStage(99);
                        break;
                    default:
                }
                // The key that closes a finished dialog is always consumed, whichever key it was.
                return true;
            } else {
            	// 转发按键给对话框处理
                return this.dialog.onKey(keyCode);
            }
        }

        // 处理提示弹窗的按键
        if (this.prompt != null) return this.prompt.onKeyPressed(keyCode);

        // 根据不同教学阶段处理特定的按键要求
        int amount;
        // In stages 8, 11, 15 and 18 a stage checker runs first. A result of 1 means consumed and
        // returns true. A result of -1 returns false so the game acts on the key. A result of 0
        // falls through to handleSystemKey. Stages 9, 13 and 16 use only the system key rules.
        switch (this.state) {
            case 8:
                amount = this.handleKey_8(keyCode);
                if (amount != 0) return amount > 0;
                return this.handleSystemKey(keyCode);
            case 9:
                return this.handleSystemKey(keyCode);
            case 11:
                amount = this.handleKey_11(keyCode);
                if (amount != 0) return amount > 0;
                return this.handleSystemKey(keyCode);
            case 13:
                return this.handleSystemKey(keyCode);
            case 15:
                amount = this.handleKey_15(keyCode);
                if (amount != 0) return amount > 0;
                return this.handleSystemKey(keyCode);
            case 16:
                return this.handleSystemKey(keyCode);
            case 18:
                amount = this.handleKey_18(keyCode);
                if (amount != 0) return amount > 0;
                // handleKey_18 returns only 1 or -1, so stage 18 always returns inside the test
                // above.
                break;
            default:
        }
        // Every other stage, or a stage whose dialog is already gone without a listed transition,
        // leaves keys unhandled.
        return false;
    }

	/**
	 * 处理触屏事件
	 * 
	 * <p>根据不同的教学阶段和触摸位置，处理特定的交互操作，
	 * 支持多种教学场景下的触屏操作。</p>
	 * 
	 * @param x 触摸点的X坐标
	 * @param y 触摸点的Y坐标
	 * @return true表示事件已被处理，false表示事件被忽略
	 */
    public final boolean handlePointer(int x, int y) {
    	// 处理提示弹窗的触屏
        if (this.prompt != null) {
            // Touch gives the prompt priority over the dialog, the reverse of handleKey's order.
            // Only one of the two is normally open at a time.
            return this.prompt.onPointerPressed(x, y);
        }
        
        if (this.dialog != null){
            // A tap inside the 240 by 320 screen behaves like key -5. It either dismisses a
            // finished dialog or is forwarded to the dialog. The touch is reported as handled even
            // when it falls outside.
            if (GraphicsUtil.isInRect(x, y, 0, 0, 240, 320)) {
                this.handleKey(-5);
            }
            return true;
        }

        GameContext ctx = GameContext.instance;
        int mapX;
        int mapY;
        int[] cursorCoords;

        // Only stages 8, 9, 11, 13, 15 and 16 react to taps outside a dialog or prompt; all other
        // stages return false.
        switch(this.state){
            case 11:
                // Touches are ignored while the screen state is 9, so the cursor cannot move
                // while that screen is showing.
                if (ctx.screens.state == 9){
                    return true;
                }

                // Screen coordinates become map pixels by adding the camera offset. For example, a
                // tap at (60, 160) with the stage 7 camera at (374, 127) gives map pixel (434,
                // 287), the stage 7 focus point.
                mapX = x + GameMap.cameraX;
                mapY = y + GameMap.cameraY;
                cursorCoords = ctx.map.pixelToTile(mapX, mapY);
                ctx.map.moveCursor(cursorCoords[0], cursorCoords[1]);
                ctx.map.scrollToCursor();

                // When the tapped tile holds a tower whose state is not 2, screen state 9 opens.
                // Then the break leads to return false, so the caller can still process this tap.
                // An empty tile just moves the cursor and consumes the tap.
                Tower drt = GameMap.findEntityAtCursor();
                if (drt != null){
                	if (drt.state != 2) {
                		ctx.screens.setState(9);
                	}
                	break;
                }
                return true;
            // In these stages a tap only moves the cursor and scrolls the map to it. The build and
            // upgrade checks run on keys, not taps.
            case 8:
            case 9:
            case 13:
            case 15:
            case 16:
                // While the screen state is 2 or 3, touches are returned unhandled, so the other
                // screen can process them.
                if (ctx.screens.state == 2 || ctx.screens.state == 3){
                    return false;
                }

                mapX = x + GameMap.cameraX;
                mapY = y + GameMap.cameraY;
                cursorCoords = ctx.map.pixelToTile(mapX, mapY);
                ctx.map.moveCursor(cursorCoords[0], cursorCoords[1]);
                ctx.map.scrollToCursor();
                return true;
        }
        return false;
    }

	/**
	 * 处理系统按键功能，主要是UI交互控制
	 * 
	 * <p>处理软按键、方向键等系统功能按键，提供退出教学、
	 * 暂停游戏等基本操作功能。</p>
	 * 
	 * @param keyCode 按键代码
	 * @return true表示按键已被处理，false表示按键被忽略
	 */
    private boolean handleSystemKey(int keyCode){
        // Key -6 opens the quit-tutorial confirmation. The current screen state is saved first
        // so that a cancel in onPopupResult can restore it.
        switch(keyCode){
            // Key -6 pauses the game, saves the current screen state, switches to screen state 13
            // and opens a type 2 prompt. Its answer reaches onPopupResult as menuType 2, which
            // either ends the tutorial or restores savedState. Screen state 13 is a screen value,
            // not tutorial stage 13.
            case -6:
                GameContext ctx;
                (ctx = GameContext.instance).pause();
                this.savedState = ctx.screens.state;
                ctx.screens.setState(13);
                this.prompt = new TipsPopup();
                this.prompt.show(2, "您想结束游戏教学吗？", 24, this, true);
                return true;
            // These codes include 50, 52, 54 and 56, the MIDP codes for the 2, 4, 6 and 8 keys.
            // They return false so the game can still move the cursor during guided stages.
            case -4:
            case -3:
            case -2:
            case -1:
            case 50:
            case 52:
            case 54:
            case 56:
                return false;
        }
        // Every key not listed above is swallowed, so in these stages only cursor movement and the
        // quit key reach any effect.
        return true;
    }

	/**
	 * 处理第8阶段（建造防御塔）的按键交互
	 * 
	 * <p>检查玩家是否能正确选择防御塔类型和建造位置，
	 * 确保按引导步骤完成建造操作。</p>
	 * 
	 * @param keyCode 按键代码
	 * @return 0表示交给系统按键处理，1表示按键已被处理，-1表示按键被忽略
	 */
    private int handleKey_8(int keyCode){
        // Screen state 2 is the type selection step, and screen state 3 is the placement step. Any
        // other screen state makes -6 return 0, which opens the quit prompt, and makes the confirm
        // keys return -1.
        Tower tower;
        int[] screenPos;
        GameContext ctx;
        
        switch (keyCode) {
            case -6:
                ctx = GameContext.instance;
                // Screen state 2 is the selection step, where only type 3 may be chosen. Screen
                // state 3 is the placement step, where the tower must sit on the fourth
                // highlighted cell.
                if (ctx.screens.state == 2) {
                    // Only tower type 3 may be picked here. Any other selection shows a hint and
                    // consumes the key, so the build screen never sees it.
                    if (ctx.buildScreen.getSelectedTower().type != 3) {
                        this.prompt = new TipsPopup();
                        this.prompt.showMessage("目前只能选择“落雷塔”", 1, this, true);
                        return 1;
                    }
                    // Type 3 is selected, so -1 lets the key through and the build screen goes on
                    // to placement.
                    return -1;
                }
                if (ctx.screens.state == 3) {
                    tower = ctx.buildScreen.getSelectedTower();
                    // The selected tower's pixel position is turned into a tile and compared with
                    // highlightCells[3]. Stage 7 sets that to {41, 16}, so only that one of the
                    // four blue cells completes the step.
                    screenPos = ctx.map.pixelToTile(tower.position.x, tower.position.y);

                    if (screenPos[0] == ctx.map.highlightCells[3][0] && screenPos[1] == ctx.map.highlightCells[3][1]) {
                        // setStage(9) resumes the game and clears the tip text. The highlights are
                        // then removed, and -1 lets the build go ahead.
                        this.setStage(9);
                        ctx.map.highlightCells = null;
                        return -1;
                    }
                    this.prompt = new TipsPopup();
                    this.prompt.showMessage("目前还不能随意建造，请选择蓝色地块。", 1, this, true);
                    return 1;
                }
                // A -6 press under any other screen state falls back to the system key handling,
                // which opens the quit prompt.
                return 0;
            // These confirm keys repeat the -6 checks. The differences are that an allowed type 3
            // selection and any other screen state both end in -1, never 0.
            case -7:
            case -5:
            case 53:
                ctx = GameContext.instance;
                if (ctx.screens.state == 2) {
                    if (ctx.buildScreen.getSelectedTower().type != 3) {
                        this.prompt = new TipsPopup();
                        this.prompt.showMessage("目前只能选择“落雷塔”", 1, this, true);
                        return 1;
                    }
                } else if (ctx.screens.state == 3) {
                    tower = ctx.buildScreen.getSelectedTower();
                    screenPos = ctx.map.pixelToTile(tower.position.x, tower.position.y);

                    if (screenPos[0] != ctx.map.highlightCells[3][0] || screenPos[1] != ctx.map.highlightCells[3][1]) {
                        this.prompt = new TipsPopup();
                        this.prompt.showMessage("目前还不能随意建造，请选择蓝色地块。", 1, this, true);
                        return 1;
                    }
                    this.setStage(9);
                    ctx.map.highlightCells = null;
                }
                // Under any other screen state, these confirm keys pass through untouched.
                return -1;
            default:
                return 0;
        }
    }

	/**
	 * 处理第11阶段（升级落雷塔）的按键交互
	 * 
	 * @param keyCode 按键代码
	 * @return 0表示交给系统按键处理，1表示按键已被处理，-1表示按键被忽略
	 */
    private int handleKey_11(int keyCode){
        // In stage 11 the player must upgrade the tower built in stage 8. Key -6 is checked only
        // under screen state 9; otherwise it reaches the switch's default, returns 0, and so opens
        // the quit prompt.
        int[] cursor;
        GameContext ctx = GameContext.instance;
        // With the upgrade panel open, only -5, -6 and 53 (the '5' key) are accepted. Every other key
        // shows the upgrade hint and is consumed.
        if (ctx.upgradePanel != null && keyCode != -5 && keyCode != -6 && keyCode != 53) {
            this.prompt = new TipsPopup();
            this.prompt.showMessage("请升级落雷塔。", 1, this, true);
            return 1;
        }

        if (keyCode == -6 && ctx.screens.state == 9) {
            cursor = ctx.map.getCursorPosition();
            // These are the same four cells that stage 7 highlighted. A cursor at (41, 16) passes
            // with -1, while (43, 15) shows the hint and consumes the key.
            int[][] array = new int[][] { { 42, 15 }, { 41, 15 }, { 40, 15 }, { 41, 16 } };

            if ((cursor[0] == array[0][0] && cursor[1] == array[0][1]) ||
            (cursor[0] == array[1][0] && cursor[1] == array[1][1]) ||
            (cursor[0] == array[2][0] && cursor[1] == array[2][1]) ||
            (cursor[0] == array[3][0] && cursor[1] == array[3][1])) {
                // -1 lets the game open or confirm the upgrade. This method never moves the
                // tutorial to another stage.
                return -1;
            }

            this.prompt = new TipsPopup();
            this.prompt.showMessage("目前还不能随意建造，请升级落雷塔。", 1, this, true);
            return 1;
        }

        // The -5 and 53 keys use the same cell check regardless of the screen state.
        switch (keyCode) {
        case -5:
        case 53:
            // The same cell test as the -6 branch, applied to -5 and the 5 key (53) under any
            // screen state.
            cursor = ctx.map.getCursorPosition();
            int[][] array = new int[][] { { 42, 15 }, { 41, 15 }, { 40, 15 }, { 41, 16 } };
            if ((cursor[0] == array[0][0] && cursor[1] == array[0][1]) ||
            (cursor[0] == array[1][0] && cursor[1] == array[1][1]) ||
            (cursor[0] == array[2][0] && cursor[1] == array[2][1]) ||
            (cursor[0] == array[3][0] && cursor[1] == array[3][1])) {
                return -1;
            }
            this.prompt = new TipsPopup();
            this.prompt.showMessage("目前还不能随意建造，请升级落雷塔。", 1, this, true);
            return 1;
        default:
            return 0;
        }
    }

	/**
	 * 处理第15阶段（建造天龙图腾）的按键交互
	 * 
	 * <p>验证玩家是否能选择正确的天龙图腾并在指定位置
	 * 完成建造操作。</p>
	 * 
	 * @param keyCode 按键代码
	 * @return 0表示交给系统按键处理，1表示按键已被处理，-1表示按键被忽略
	 */
    private int handleKey_15(int keyCode){
        // Mirrors handleKey_8 for the totem: type 1 must be chosen in screen state 2 and placed on
        // highlightCells[3] in screen state 3. Stage 15 sets that cell to {34, 12}.
        Actor analyzedEntity;
        GameContext ctx;
        
        switch (keyCode) {
            case -6:
                ctx = GameContext.instance;
                if (ctx.screens.state == 2) {
                    if (ctx.buildScreen.getSelectedTower().type != 1) {
                        this.prompt = new TipsPopup();
                        this.prompt.showMessage("目前只能选择“天龙图腾”", 1, this, true);
                        return 1;
                    }
                    return -1;
                } else if (ctx.screens.state == 3) {
                    analyzedEntity = ctx.buildScreen.getSelectedTower();
                    int posX = analyzedEntity.position.x;
                    // The y position is shifted by 7 pixels before conversion, unlike stage 8,
                    // which converts the position directly. The tile therefore comes from a point
                    // 7 pixels below the stored position.
                    int[] array = ctx.map.pixelToTile(posX, analyzedEntity.position.y + 7);

                    if (array[0] == ctx.map.highlightCells[3][0] && array[1] == ctx.map.highlightCells[3][1]) {
                        // The highlight is removed before setStage(16). Case 16 only clears the
                        // tip text, so this order does not affect setStage.
                        ctx.map.highlightCells = null;
                        this.setStage(16);
                        return -1;
                    }
                    this.prompt = new TipsPopup();
                    this.prompt.showMessage("目前还不能随意建造，请选择蓝色地块。", 1, this, true);
                    return 1;
                }
                return 0;
            case -7:
            case -5:
            case 53:
                ctx = GameContext.instance;
                if (ctx.screens.state == 2) {
                    if (ctx.buildScreen.getSelectedTower().type != 1) {
                        this.prompt = new TipsPopup();
                        this.prompt.showMessage("目前只能选择“天龙图腾”", 1, this, true);
                        return 1;
                    }
                } else if (ctx.screens.state == 3) {
                    analyzedEntity = ctx.buildScreen.getSelectedTower();
                    int posX = analyzedEntity.position.x;
                    int[] array = ctx.map.pixelToTile(posX, analyzedEntity.position.y + 7);

                    if (array[0] != ctx.map.highlightCells[3][0] || array[1] != ctx.map.highlightCells[3][1]) {
                        this.prompt = new TipsPopup();
                        this.prompt.showMessage("目前还不能随意建造，请选择蓝色地块。", 1, this, true);
                        return 1;
                    }
                    ctx.map.highlightCells = null;
                    this.setStage(16);
                } else if (GameMap.findEntityAtCursor() != null) {
                    return 1;
                }
                return -1;
            default:
                return 0;
        }
    }

	/**
	 * 处理第18阶段（使用技能）的按键交互
	 * 
	 * <p>只接受0键发动技能，其他按键弹出提示。</p>
	 * 
	 * @param keyCode 按键代码
	 * @return 1表示按键已被处理，-1表示按键被忽略
	 */
    private int handleKey_18(int keyCode){
        // Stage 18 accepts only 48, the MIDP code for the 0 key. It resumes the game and returns
        // -1 so the game fires the skill; every other key shows the hint and is consumed.
        GameContext ctx = GameContext.instance;
        if (keyCode == 48) {
            ctx.resume();
            return -1;
        }

        this.prompt = new TipsPopup();
        String text = "请按0键使用技能。";

        this.prompt.showMessage(text, 1, this, true);
        return 1;
    }

	/**
	 * 设置教学阶段，控制教学流程的切换
	 * 
	 * <p>管理教学过程中的各个阶段，包括对话显示、游戏状态控制、
	 * 界面交互要求等，确保教学引导的连贯性和有效性。</p>
	 * 
	 * @param stageId 阶段标识符，对应不同的教学内容
	 */
    public final void setStage(int stageId){
        // Each case builds the stage's UI while this.state still holds the previous stage, and the
        // new id is recorded only after the switch. An id with no case, such as 0, is recorded
        // without any setup.
        GameContext ctx = GameContext.instance;
        switch(stageId){
            case 1:
                // The game is paused again even though the constructor already paused it, so stage
                // 1 is paused however it is entered.
                ctx.pause();
                this.dialog = new DialogBox();
                this.dialog.addMessage("郭靖", "这是大汗第一次派我守城，敌人的进攻凶狠无情，我可不能输了！但我守城的经验不足，要不要问问大汗呢？", this.headImages[0]);
                break;
            case 2:
                // A type 1 yes/no prompt. The answer reaches onPopupResult as menuType 1 and leads
                // to stage 3 or stage 4.
                this.prompt = new TipsPopup(0);
                this.prompt.show(1, "是否进入教学模式？", 24, this, true);
                break;
            case 3:
                this.dialog = new DialogBox();
                this.dialog.addMessage("郭靖", "算了，我想应该没有问题的！", this.headImages[0]);
                break;
            case 4:
                this.dialog = new DialogBox();
                this.dialog.addMessage("郭靖", "还是向大汗请教一下吧！", this.headImages[0]);
                this.dialog.addMessage("成吉思汗", "哦！郭靖啊，第一次率兵进行城防战是不是有些紧张？没关系，我来告诉你其中的要诀！", this.headImages[2]);
                this.dialog.addMessage("郭靖", "是！多谢大汗！", this.headImages[0]);
                break;
            case 5:
                this.dialog = new DialogBox();
                this.dialog.addMessage("成吉思汗", "郭靖，你看好了！我们的任务就是阻止敌人一波又一波的进攻，你看右上方有个数字。", this.headImages[2]);
                this.dialog.addMessage("郭靖", "看到了！", this.headImages[0]);
                this.dialog.addMessage("成吉思汗", "对，这个数字代表我方城池的耐久度。", this.headImages[2]);
                break;
            case 6:
                // The camera is set to the first flag cell's pixel position minus (120, 160), half
                // of a 240 by 320 screen, which centres the flag. A flag at pixel (300, 400) gives
                // a camera at (180, 240).
                int[] array = ctx.map.tileToPixel(ctx.map.flagCells[0][0], ctx.map.flagCells[0][1]);
                ctx.map.setCamera(array[0] - 120, array[1] - 160, false);
                this.dialog = new DialogBox();
                this.dialog.addMessage("成吉思汗", "每当一个敌人逃到出口。耐久度就会减少一。", this.headImages[2]);
                this.dialog.addMessage("成吉思汗", "一旦多于五个敌人通过后，我们的城就被敌人攻破，全军覆没了。", this.headImages[2]);
                this.dialog.addMessage("郭靖", "好的，我知道了，大汗！", this.headImages[0]);
                break;

            case 7:
                // The camera becomes (374, 127), which places the focus pixel at screen point (60,
                // 160): the left side, at half height.
                int[] focusPos = new int[] { 434, 287 };
                int[][] buildCells = new int[][] { { 42, 15 }, { 41, 15 }, { 40, 15 }, { 41, 16 } };
                // handleKey_8 reads entry 3, {41, 16}, of this array as the only accepted build
                // tile. handleKey_11 accepts all four entries as upgrade positions.
                ctx.map.highlightCells = buildCells;
                ctx.map.setCamera(focusPos[0] - 60, focusPos[1] - 160, false);

                this.dialog = new DialogBox();
                this.dialog.addMessage("成吉思汗", "好！现在我来教你建塔！", this.headImages[2]);
                this.dialog.addMessage("成吉思汗", "现在在蓝色的地方按中键，然后选择落雷塔点确定。", this.headImages[2]);
                break;
            case 8:
                // The tip text stays on screen through stage 8 and is cleared when stage 9 starts.
                ctx.screens.tipText = "请将光标挪到蓝色区域，并按中键";
                break;
            case 9:
                // Resuming here lets the game run while the newly built tower works, and stage 10
                // pauses it again.
                ctx.resume();
                ctx.screens.tipText = null;
                break;

            case 10:
                ctx.pause();
                this.dialog = new DialogBox();
                this.dialog.addMessage("郭靖", "大汗，看上去这个塔的威力有限啊！", this.headImages[0]);
                this.dialog.addMessage("郭靖", "要是敌军再多一点的话，我们可能就挡不住了。", this.headImages[0]);
                this.dialog.addMessage("成吉思汗", "哈哈，别慌，你试试在塔的位置按5键后点升级。", this.headImages[2]);
                this.dialog.addMessage("成吉思汗", "每种塔都有五个级别，升级后他们的威力会提升，而且外形也变得更威风！", this.headImages[2]);
                break;
            case 11:
                this.prompt = new TipsPopup();
                this.prompt.showMessage("将落雷塔升级。", 1, this, true);
                ctx.screens.tipText = "请选择落雷塔，并按中键进行升级";
                break;

            case 12:
                ctx.pause();
                this.dialog = new DialogBox();
                this.dialog.addMessage("成吉思汗", "恩，做得很好，郭靖！", this.headImages[2]);
                ctx.screens.tipText = null;
                break;
            case 13:
                // The screen is switched to state 1 before the game resumes.
                ctx.screens.setState(1);
                ctx.resume();
                break;

            case 14:
                ctx.pause();
                this.dialog = new DialogBox();
                this.dialog.addMessage("郭靖", "大汗，敌人好像越来越多了，我们该怎么办！", this.headImages[0]);
                this.dialog.addMessage("成吉思汗", "哈哈，现在轮到我们的天龙图腾登场了！", this.headImages[2]);
                this.dialog.addMessage("成吉思汗", "郭靖，你在这个地方建造一个天龙图腾。", this.headImages[2]);
                this.dialog.addMessage("郭靖", "是！大汗！", this.headImages[0]);
                break;

            case 15:
                ctx.pause();
                // The camera becomes (291, 76), which again puts the focus pixel at screen point
                // (60, 160).
                int[] totemPos = new int[] { 351, 236 };
                int[][] totemCells = new int[][] { { 33, 12 }, { 32, 12 }, { 33, 13 }, { 34, 12 } };
                // Entry 3, {34, 12}, is the only tile handleKey_15 accepts for the totem.
                ctx.map.highlightCells = totemCells;
                ctx.map.setCamera(totemPos[0] - 60, totemPos[1] - 160, false);
                this.prompt = new TipsPopup();
                this.prompt.showMessage("请在蓝色地块建造天龙图腾。", 1, this, true);
                ctx.screens.tipText = "请将光标挪到蓝色区域，并按中键";
                break;
            case 16:
                ctx.screens.tipText = null;
                break;

            case 17:
                ctx.pause();
                this.dialog = new DialogBox();
                this.dialog.addMessage("成吉思汗", "天龙图腾的作用是减慢敌人的移动速度，你一定要好好利用它！", this.headImages[2]);
                this.dialog.addMessage("郭靖", "是！大汗！", this.headImages[0]);
                this.dialog.addMessage("成吉思汗", "恩，最后再提醒你：如果敌人攻得实在太猛，你可以发动特殊技能，或许能反败为胜！", this.headImages[2]);
                this.dialog.addMessage("郭靖", "特殊技能？", this.headImages[0]);
                this.dialog.addMessage("成吉思汗", "没错！你现在按0键试试吧！", this.headImages[2]);
                break;
            case 18:
                // The tip stays until stage 19 clears it. The 0 key check in handleKey_18 resumes
                // the game.
                ctx.screens.tipText = "请按0键使用技能";
                break;
            case 19:
                ctx.pause();
                this.dialog = new DialogBox();
                this.dialog.addMessage("郭靖", "哇！好厉害！多谢大汗指点！", this.headImages[0]);
                this.dialog.addMessage("成吉思汗", "先别高兴太早，要提醒你的是，每个技能都有冷却时间，如果冷却时间没结束是不能发动特技的。", this.headImages[2]);
                this.dialog.addMessage("郭靖", "好，我知道了！", this.headImages[0]);
                this.dialog.addMessage("成吉思汗", "记住，每名将领都有各自不同的技能。而且，当你通过战斗获得更多荣誉点数后，就可以在作战前学习威力更加强大的特技了！靖儿，现在敌人的主力要攻来了，你自己多加小心！", this.headImages[2]);
                this.dialog.addMessage("郭靖", "大汗放心！郭靖一定死守此城！", this.headImages[0]);
                ctx.screens.tipText = null;
                break;

            case 20:
            	this.dialog = new DialogBox();
                this.dialog.addMessage("成吉思汗", "靖儿！你再来看他旁边，这是我们西征战利品，通过它可以看到即将出现的敌人！", this.headImages[2]);
                this.dialog.addMessage("郭靖", "哦！原来如此！", this.headImages[0]);
                this.dialog.addMessage("成吉思汗", "恩，这敌人共分为三种：普通敌人，重甲敌人和飞行敌人，每种敌人如果用对应的塔来对付，那么将会事半功倍！相反则事倍功半了！", this.headImages[2]);
                this.dialog.addMessage("郭靖", "好的！多谢大汗指点，郭靖懂了！", this.headImages[0]);
                this.dialog.addMessage("成吉思汗", "恩，那个旁边的数字是告诉我们本关还有多少波敌人，你也要注意，时刻关注！", this.headImages[2]);
                this.dialog.addMessage("郭靖", "大汗放心吧！", this.headImages[0]);
                break;

            case 99:
                // Screen state 6 leaves the tutorial. Clearing the highlights keeps the blue cells
                // from staying on the map after it ends.
                ctx.screens.setState(6);  // 结束教学
                ctx.map.highlightCells = null;  // 清除地图高亮
                break;
        }

        // Recorded last, so handleKey and paint see the new stage only after its dialog, prompt
        // and camera are ready.
        this.state = stageId;
    }
	/**
	 * 处理菜单交互事件
	 * 
	 * <p>根据用户选择的菜单项，处理教学模式的进入、确认对话、
	 * 以及选项选择等操作。</p>
	 * 
	 * @param menuType 菜单类型
	 * @param value    用户选择的值
	 */
    public final void onPopupResult(int menuType, int value){
        // menuType 1 comes from stage 2's question, and menuType 2 from the quit prompt opened by
        // key -6 in handleSystemKey.
        switch(menuType){
        	case 1:
        		// 确认菜单 - 是否进入教学
                if(value == 16){
                    this.setStage(3); // 跳过教学
                } else {
                    this.setStage(4); // 进入教学
                }
                break;

                case 2:
            	// 暂停菜单 - 确认退出教学
                if(value == 8){
                    this.setStage(99); // 确认退出教学
                } else {
                    // 取消退出，恢复之前状态
                    GameContext ctx = GameContext.instance;
                    ctx.screens.setState(this.savedState);
                }
                break;

            default:
        }

        BitmapFont font;
        font = TipsPopup.getTipsFont();
        // After any result the tips font's image cache is cleared. The prompt is then dropped so
        // keys and taps reach the stage logic again.
        font.imageCache.clear();
        this.prompt = null;
        return;
    }
}
