package unnamed;

/**
 * 数据读取工具类.
 * 
 */
public final class ByteReader {
	private byte[] data;
	int offset;

	/**
	 * Constructor.
	 * 
	 * @param data
	 */
	public ByteReader(byte[] data) {
		this.data = null;
		this.offset = 0;
		this.data = data;
	}

	/**
	 * Reads byte array from the data.
	 * 
	 * @param length
	 *            the number of bytes to read.
	 * @return byte array.
	 */
	public final byte[] readBytes(int length) {
		byte[] buffer = new byte[length];

		for (int i = 0; i < length; i++) {
			buffer[i] = (byte) readUnsigned(1);
		}

		return buffer;
	}

	/**
	 * Reads a little endian unsigned integer.
	 * 
	 * @param byteCount
	 *            the number of bytes in the integer.
	 * @return the value, or 0 if not enough data remains.
	 */
	public final int readUnsigned(int byteCount) {
		// Reading past the end returns 0 and leaves offset unchanged.
		if (offset + byteCount > data.length)
			return 0;

		int value = 0;

		for (int i = 0; i < byteCount; i++)
			value |= (0xFF & data[offset + i]) << (i << 3);

		offset += byteCount;

		return value;
	}

	/**
	 * @return the next string.
	 */
	public final String getText() {
		// A 2-byte length in bytes comes before the UTF-16LE text.
		return this.getString(readUnsigned(2));
	}

	/**
	 * 读取字符串.
	 * 
	 * @param length
	 *            字符串长度.
	 * @return 字符串.
	 */
	private String getString(int length) {
		if ((this.offset + length) > this.data.length)
			return null;

		try {
			int len = 0;

			// UNICODE长度检测
			for (int i = 0; i < length; i += 2) {
				if (offset + i + 1 > this.data.length)
					break;

				len += 2;
			}

			if (len == 0) {
				offset += length;
				return null;
			}

			char[] msgChar = new char[len / 2];
			int baseIdx = offset;

			for (int i = 0; i < len; i++) {
				// 每两个字节组成一个小端序字符
				if ((i % 2) == 0) {
					continue;
				}

				msgChar[i / 2] = (char) ((data[i + baseIdx - 1] & 0x00FF) | ((data[i
						+ baseIdx] & 0x00FF) << 8));
			}

			String text = new String(msgChar);
			this.offset += length;

			return text;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
