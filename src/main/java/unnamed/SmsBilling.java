/*
 * Handles SMS purchases and applies their rewards. The config is read once from a bundled
 * resource; each entry holds a message, a phone number and the number of messages required. start
 * makes sure the record store exists and then sends on a new thread. The thread resumes from the
 * counter saved for the purchase, sends messages until that count is reached and saves progress
 * after each attempt. It then reports the result to the dialog and, on success, writes the reward
 * matching the dialog's id. sendSuccess later checks the saved counter.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsBilling implements Runnable {
    private Dialog screen;
    /**
     * The slot is static and set by both selectSlot and start, so the most recent call decides
     * which byte of a record run uses.
     */
    private static int slot;
    private static String storeName = "pchs";
    private int index;
    public static String[][] config;
    static int messageIndex = 0;
    /**
     * phoneIndex, countIndex and messageIndex are the field positions inside one '#'-separated
     * config entry.
     */
    private static int phoneIndex = 1;
    private static int countIndex = 2;
    public static int retryLimit = 4;

    public static boolean selectFirstSlot(int index) {
        return selectSlot(index, 0);
    }

    public static boolean selectSlot(int index, int slot) {
        byte[] record = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        SmsBilling.slot = slot;
        return true;
    }

    /**
     * Whether purchase index has completed: its counter in the first slot of record index has
     * reached the required count. A missing store or record means not yet.
     */
    public static boolean sendSuccess(int index) {
        loadConfig();
        byte[] record = RecordStoreHelper.readRecord(SmsBilling.storeName, index);
        // Record ids start at 1 while config rows start at 0, hence index - 1. For example, a
        // required count of "3" with record[0] at 3 returns true.
        return record != null
                && record[0] >= Integer.parseInt(SmsBilling.config[index - 1][SmsBilling.countIndex]);
    }

    public static void saveRecord(int recordId, byte[] data) {
        RecordStoreHelper.writeRecord(SmsBilling.storeName, recordId, data);
    }

    public final void start(Dialog screen, int index, int slot) {
        this.screen = screen;
        this.index = index;
        SmsBilling.slot = slot;
        loadConfig();
        if (!RecordStoreHelper.recordStoreExists(SmsBilling.storeName)) {
            RecordStoreHelper.clearRecordStore(SmsBilling.storeName);
            // A new store gets 30 one-byte zero records, so the purchase ids used later already
            // have counters to read and write.
            for (int i = 0; i < 30; i++) {
                RecordStoreHelper.appendRecord(SmsBilling.storeName, new byte[]{0});
            }
        }
        Thread thread;
        (thread = new Thread(this)).start();
    }

    // Entries are separated by '|', fields within an entry by '#'
    public static void loadConfig() {
        // The parsed config is cached in a static field and is never read again once set.
        if (SmsBilling.config != null) {
            return;
        }
        String configData = readConfigText();
        String[] items = GraphicsUtil.split(configData, '|');
        SmsBilling.config = new String[items.length][];
        for (int i = 0; i < items.length; i++) {
            SmsBilling.config[i] = GraphicsUtil.split(items[i], '#');
        }
    }

    public final void run() {
        int count = 0;
        byte[] record = RecordStoreHelper.readRecord(
                SmsBilling.storeName, this.index);
        if (SmsBilling.slot >= record.length) {
            // The record is widened so the current slot exists; a 1-byte record with slot 2
            // becomes 3 bytes, and the new bytes are 0.
            byte[] larger = new byte[SmsBilling.slot + 1];
            System.arraycopy(record, 0, larger, 0, record.length);
            record = larger;
        }
        count = record[SmsBilling.slot];
        int maxCount = Integer.parseInt(SmsBilling.config[this.index - 1][SmsBilling.countIndex]);
        // The loop makes exactly maxCount - count attempts, and a failed send does not add to
        // count. For example, starting at 1 of 3 with one failure ends at 2, so success is false
        // and the next start resumes at 2.
        for (int i = count; i < maxCount; i++) {
            count += SmsBilling.sendSms(SmsBilling.config[this.index - 1][SmsBilling.phoneIndex],
                    SmsBilling.config[this.index - 1][SmsBilling.messageIndex]) ? 1 : 0;
            record[SmsBilling.slot] = (byte) count;
            // Writing after each attempt keeps the progress saved even if the thread stops before
            // finishing.
            RecordStoreHelper.writeRecord(SmsBilling.storeName, this.index, record);
        }
        // The dialog's success flag and state are set before any reward is written.
        this.screen.success = count >= maxCount;
        this.screen.state = 2;
        if (!this.screen.success) {
            return;
        }
        int dialogId = this.screen.dialogId;
        int i;
        switch (dialogId) {
            case 2:
                return;
            case 3: {
                byte[] data = new byte[2];
                for (i = 0; i < data.length; i++) {
                    data[i] = 1;
                }
                SmsBilling.saveRecord(this.screen.dialogId, data);
                return;
            }
            case 4:
            case 6:
            case 8: {
                byte[] scores = GameContext.loadBestScores();
                // Each mode owns four bytes: dialog 6 with attempts 1 sets index (1 << 2) + 1 = 5.
                scores[((this.screen.dialogId - 4) / 2 << 2)
                        + this.screen.attempts] = 1;
                GameContext.saveBestScores(scores);
                return;
            }
            case 5:
            case 7:
            case 9: {
                byte[] scores = GameContext.loadBestScores();
                // Integer division maps dialogs 5, 7 and 9 to modes 0, 1 and 2; dialog 7 sets
                // bytes 4–7.
                int gameMode = (this.screen.dialogId - 4) / 2;
                for (i = 0; i < 4; i++) {
                    scores[(gameMode << 2) + i] = 1;
                }
                GameContext.saveBestScores(scores);
                return;
            }
            case 10:
                GameContext.instance.lives = 5;
                return;
            case 11:
                GameContext.instance.active = true;
                return;
            case 12:
                GameContext.instance.timeLimitMs = 30000;
                return;
            case 13:
                GameContext.instance.unlockThreshold += 2000;
                return;
            case 14:
                GameContext.setGold(GameContext.getGold() + 2000);
                return;
            case 15: {
                byte[] scores = GameContext.loadBestScores();
                for (i = 0; i < 4; i++) {
                    // Dialog 15 sets bytes 4–7, the mode 1 block, while dialog 16 below sets bytes
                    // 0–3.
                    scores[i + 4] = 1;
                }
                GameContext.saveBestScores(scores);
                return;
            }
            case 16: {
                byte[] scores = GameContext.loadBestScores();
                for (i = 0; i < 4; i++) {
                    scores[i + 0] = 1;
                }
                GameContext.saveBestScores(scores);
                return;
            }
            case 17: {
                byte[] data = new byte[2];
                for (i = 0; i < data.length; i++) {
                    data[i] = 1;
                }
                // Dialog 17 writes its two flags to record 2, and dialogs 18 and 20 write five
                // flags to record 19.
                SmsBilling.saveRecord(2, data);
                return;
            }
            case 18: {
                byte[] data = new byte[5];
                for (i = 0; i < data.length; i++) {
                    data[i] = 1;
                }
                SmsBilling.saveRecord(19, data);
                return;
            }
            case 19:
                return;
            case 20: {
                byte[] data = new byte[5];
                for (i = 0; i < data.length; i++) {
                    data[i] = 1;
                }
                SmsBilling.saveRecord(19, data);
                return;
            }
        }
    }

    private static boolean sendSms(String phoneNumber, String message) {
        MessageConnection smsConnection;
        TextMessage textMessage;
        System.out.println(new StringBuffer().append("send ").append(message)
                .append(" to ").append(phoneNumber).toString());
        try {
            String address = new StringBuffer().append("sms://")
                    .append(phoneNumber).toString();
            smsConnection = (MessageConnection) Connector.open(address);
            textMessage = (TextMessage) smsConnection.newMessage("text");
            textMessage.setAddress(address);
            textMessage.setPayloadText(message);
            smsConnection.send(textMessage);
            if (smsConnection != null) {
                smsConnection.close();
            }
            return true;
        } catch (Exception ex) {
            // Any exception counts as one failed attempt in run rather than stopping the thread.
            return false;
        }
    }

    // Reads length-prefixed text chunks from the bundled data resource
    private static String readConfigText() {
        String s = "";
        try {
            byte[] b = GraphicsUtil.readResource(App.instance, "/data.png");
            ByteReader reader = new ByteReader(b);
            String c = "";
            while (c != null) {
                int len;
                // A length byte of 0 marks the end of the data.
                if ((len = reader.readUnsigned(1)) == 0) {
                    c = null;
                } else {
                    // The offset is moved forward by the length byte before getText reads the
                    // chunk that gets appended.
                    reader.offset += len;
                    c = reader.getText();
                }
                if (c != null) {
                    s = new StringBuffer().append(s).append(c).toString();
                }
            }
            return s;
        } catch (Exception ex) {
            // After an exception, the method returns whatever text was collected before it, which
            // may be empty.
            ex.printStackTrace();
        }
        return s;
    }
}
