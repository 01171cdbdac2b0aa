/*
 * Keeps one shared player, reached through getInstance, that loops one resource file (MIDI, or WAV
 * when the name contains .wav) at a level from 0 to 5. playAt closes any existing player before it
 * creates, prefetches and starts a new one, so only one track plays at a time. setVolume adjusts
 * the live player and the level that later play calls use. resume replays the remembered file.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 简化音频播放代码.
 * 
 */
public final class SoundPlayer {
	/** 播放器. */
	public Player player;
	private String currentFile;
	private static SoundPlayer instance;
	public int volume;
	/** 当前播放器音量. */
	public int currentVolume;

	/**
	 * Constructor.
	 */
	private SoundPlayer() {
		this.player = null;
		this.currentFile = null;
	}

	/**
	 * 得到唯一的SoundPlayer实例.
	 * 
	 * @return SoundPlayer实例.
	 */
	public static SoundPlayer getInstance() {
		if (instance == null)
			instance = new SoundPlayer();

		return instance;
	}

	/**
	 * 设置音量.
	 * 
	 * @param v
	 *            大小值（0~5）。
	 */
	public final void setVolume(int v) {
		if (v > 5)
			v = 5;

		if (v < 0)
			v = 0;

		// 调整音量
		if (this.player != null) {
			VolumeControl vc = (VolumeControl) this.player
					.getControl("VolumeControl");

			// Maps levels 0 to 5 onto the player's 0 to 100 range, e.g. 3 becomes 60.
			vc.setLevel(v * 20);
		}
		this.volume = this.currentVolume = v;
	}

	/**
	 * 恢复播放.
	 */
	public final void resume() {
		// stopAndRelease clears currentFile, so resume does nothing after it. close keeps the
		// name, so resume after close restarts the same track.
		if (currentFile == null) {
			return;
		}

		play(currentFile);
	}

	/**
	 * 播放指定的音频文件.
	 * 
	 * @param filename
	 *            要播放的音频资源文件名（不含开头的“/”）。
	 */
	public final void play(String filename) {
		playAt(filename, currentVolume);
	}

	/**
	 * 播放音频.
	 * 
	 * @param filename
	 *            文件名.
	 * @param v
	 *            音量（0-5）.
	 */
	public final void playAt(String filename, int v) {
		if (v > 5)
			v = 5;

		if (v < 0)
			v = 0;

		// 音量为0时不播放
		if (v == 0) {
			// Returning before stopAndRelease means a track that is already playing keeps playing
			// at level 0.
			return;
		}

		// Clears currentFile as well, so the file name must be assigned after this call.
		stopAndRelease();
		currentFile = filename;

		try {
			if (this.player == null) {
				String mime = "audio/midi";

				if (filename.indexOf(".wav") > -1)
					mime = "audio/wav";

				InputStream is = getClass().getResourceAsStream("/" + filename);
				this.player = Manager.createPlayer(is, mime);
				this.player.prefetch();

				// 调整音量
				VolumeControl vc = (VolumeControl) this.player
						.getControl("VolumeControl");

				// Same 0 to 5 onto 0 to 100 mapping as setVolume; currentVolume is only updated
				// once the player is built.
				vc.setLevel(v * 20);
				this.currentVolume = v;
				// A loop count of -1 repeats the track until the player is closed.
				this.player.setLoopCount(-1);
			}

			this.player.start();

		} catch (Exception e) {
			e.printStackTrace();
			e.toString();
		}
	}

	/**
	 * 关闭播放器并释放资源.
	 * 
	 */
	public final void close() {
		try {
			if (this.player != null) {
				this.player.close();
				this.player = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			e.toString();
		}
	}

	/**
	 * 停止并释放播放器资源.
	 * 
	 */
	public final void stopAndRelease() {
		// 清空当前播放文件
		currentFile = null;

		// 停止音频播放
		try {
			if (this.player != null) {
				this.player.close();
				this.player = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			e.toString();
		}
	}
}
