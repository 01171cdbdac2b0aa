package unnamed;

/**
 * 子弹对象池.
 * 
 */
public final class ObjectPool {
	/**
	 * Hands out slots in sequence; GameLoop swaps a removed bullet past poolIndex, so its slot is
	 * reused. With 1000 bullets alive at once, the next call goes past the array.
	 */
	static Bullet[] pool;
	static int poolIndex;

	/**
	 * 获取一个子弹对象，可复用时重新初始化.
	 * 
	 * @param tower
	 * @param soldier
	 * @param damage
	 */
	public static Bullet obtain(Tower tower, Soldier soldier, int damage) {
		if (pool == null) {
			pool = new Bullet[1000];
		}

		if (pool[poolIndex] == null) {
			pool[poolIndex] = new Bullet(tower, soldier, damage);
		} else {
			pool[poolIndex].initialize(tower, soldier, damage);
		}
		poolIndex++;

		return pool[poolIndex - 1];
	}

}
