/*
 * Two map SDK kinds, each with a fixed int code; valueOf(int) maps 0 and 1 back and returns null
 * for any other value.
 */
package cn.garbevan.common;

public enum GPS_SDK_TYPE
{
	BAIDU(0),GOOGLE(1);

	private final int value;
	
	GPS_SDK_TYPE(int v) {
		this.value = v;
	}
	
	public int getValue() {
		return value;
	}

	public static GPS_SDK_TYPE valueOf(int value) // 手写的从int到enum的转换函数    
	{
		switch (value) {
		case 0:
			return BAIDU;
		case 1:
			return GOOGLE;
		default:
			return null;
		}
	}
}
