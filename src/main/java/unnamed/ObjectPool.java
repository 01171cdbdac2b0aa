package unnamed;

/**
 * 子弹对象池.
 * 
 */
public final class ObjectPool {
	/**
	 * Hands out slots in sequence and never reuses or resets; the 1001st call goes past the array.
	 */
	static Bullet[] pool;
	static int poolIndex;

	/**
	 * 获取一个子弹对象，可复用时重新初始化.
	 * 
	 * @param tower
	 * @param soldier
	 * @param type
	 */
	public static Bullet obtain(Tower tower, Soldier soldier, int type) {
		if (pool == null) {
			pool = new Bullet[1000];
		}

		if (pool[poolIndex] == null) {
			pool[poolIndex] = new Bullet(tower, soldier, type);
		} else {
			pool[poolIndex].initialize(tower, soldier, type);
		}
		poolIndex++;

		return pool[poolIndex - 1];
	}

}
