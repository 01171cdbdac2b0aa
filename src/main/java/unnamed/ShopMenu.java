/*
 * Defines the shop's eight items as name and description pairs and builds a ListMenu with one row
 * per item. A popup result clears the cached tip-font images and drops the current selection.
 */
package unnamed;

public final class ShopMenu implements PopupListener {
    private ListMenu list;
    private TipsPopup selectedItem;
    private int state;
    public static int itemCount = 0;

    private static int formatVersion = 1;
    private String[][] items = new String[][]{{"西欧的战利品", "成吉思汗在攻打西欧的城市时获得意外的战利品\u2014\u2014望远镜，购买后可以看到后面敌人的种类，剩余的敌人波数并同时获得1000金币和500点荣誉。需要2元购买，付费后本功能将永久开启，直至您删除存储记录或卸载游戏。"}, {"东欧的战利品", "成吉思汗在攻打东欧的城市时获得意外的战利品\u2014\u2014加速齿轮，购买后可以使得大招所需的冷却时间大大减少，并同时获得1000金币和500点荣誉。需要2元购买，付费后本功能将永久开启，直至您删除存储记录或卸载游戏。"}, {"金钱礼包", "只需要2元就可以直接增加2000点金钱，从而建造更多的塔来阻击敌人疯狂的进攻！"}, {"荣誉礼包", "只需要2元就可以直接增加2000点荣誉，来对人物和建筑进行升级，从而更有效地阻击敌人疯狂的进攻！"}, {"获得全部炮塔技能", ""}, {"获得全部英雄", ""}, {"获得全部其他技能", ""}, {"解锁全部炮塔", ""}};
    /**
     * itemIds[i] belongs to items[i]; the ids are not in table order, for example the sixth item
     * has 18 and the seventh 16.
     */
    private int[] itemIds = new int[]{11, 12, 13, 14, 15, 18, 16, 17};

    public ShopMenu() {
        int i;
        this.list = new ListMenu(this, 0, 3 + UiFonts.lineHeight, 240,
                UiFonts.lineHeight * this.items.length, 0);
        for (i = 0; i < this.items.length; i++) {
            // The item name is stored as both the label and the value of each row.
            this.list.addItem(this.items[i][0], this.items[i][0]);
        }
    }

    public final void onPopupResult(int type, int param) {
        TipsPopup.getTipsFont().imageCache.clear();
        this.selectedItem = null;
    }

    public final void setState(int newState) {
        this.state = newState;
    }
}
