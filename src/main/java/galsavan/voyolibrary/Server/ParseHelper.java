package galsavan.voyolibrary.Server;

import java.util.List;

import galsavan.voyolibrary.Helpers.MyLog;

public class ParseHelper {

	// Check the bounds on a message index
	public static boolean checkBounds(int index, int length,
			List<Integer> _message) {
		// Passes when elements index through index + length - 1 exist.
		if (_message.size() < index + length) {
			MyLog.e("OUT-OF-BOUNDS!",
					"ParseHelper error occurred with index " + index
							+ ", count " + length + ", and message "
							+ _message);
			return false;
		}
		return true;
	}

	/* 
	 * Takes the length of an integer
	 * message (encoded as bytes), and
	 * returns a final result of what
	 * the integer is
	 */
	public static int multInt(int index, int length, List<Integer> _message) {
		// Big-endian: [0x01, 0x02] gives 0x0102 = 258. A failed bounds check returns 0.
		int _return = 0;
		if (checkBounds(index, length, _message)) {
			while (length > 0) {
				_return = _return + (_message.get(index) << ((length - 1) * 8));
				index++;
				length--;
			}	
		}
		return _return;
	}
	
	/* 
	 * Takes the length of an float
	 * message (encoded as bytes), and
	 * returns a final result of what
	 * the float is
	 */
	public static float multFloat(int index, int length, List<Integer> _message) {
		float _return = 0;
		if (checkBounds(index, length, _message)) {
			while (length > 0) {
				// The shift is done in int before the cast to float.
				_return = _return + (float) (_message.get(index) << ((length - 1) * 8));
				index++;
				length--;
			}	
		}
		return _return;
	}
	
	/* 
	 * Takes the length of an long
	 * message (encoded as bytes), and
	 * returns a final result of what
	 * the long is
	 */
	public static long multLong(int index, int length,
			List<Integer> _message) {
		long _return = 0L;
		if (checkBounds(index, length, _message)) {
			while (length > 0) {
				// The cast to long comes before the shift, so up to 8 bytes fit.
				_return = _return + ((long) _message.get(index) << ((length - 1) * 8));
				index++;
				length--;
			}	
		}
		return _return;
	}
	
	/* 
	 * Takes the length of an character
	 * message (encoded as bytes), and
	 * returns a final result of what
	 * the character is
	 */
	public static String multChar(int index, int length,
			List<Integer> _message) {
		String _return = "";
		if (checkBounds(index, length, _message)) {
			while (length > 0) {
				_return = _return + (char) _message.get(index).intValue();
				index++;
				length--;
			}	
		}
		return _return;
	}
	
	/* 
	 * Takes the length of an byte
	 * message (encoded as bytes), and
	 * returns a final result of what
	 * the byte is
	 */
	public static byte[] multByte(int index, int length,
			List<Integer> _message) {
		// A failed bounds check returns a zero-filled array of the requested length; a negative
		// length throws.
		byte[] _return = new byte[length];
		if (checkBounds(index, length, _message)) {
			int i = 0;
			while (i < length) {
				_return[i] = _message.get(index).byteValue();
				index++;
				i++;
			}	
		}
		return _return;
	}
	
	public static boolean selectBit(int value, int bit) {
		if (((value >> bit) & 1) > 0) return true;
		return false;
	}
	
	public static int selectFirstFourBits(int value) {
		// Expects a value from 0 to 255: 0xAB gives 0xA.
		return value >> 4;
	}
	
	public static int selectLastFourBits(int value) {
		// 0xAB gives 0xB.
		return value & 15;
	}
	
	public static int castBoolToInt(boolean bool) {
		if (bool) return 1;
		return 0;
	}

}
