/*
 * Holds one custom permission name as a string constant for reference.
 */
package cn.garbevan.nextsecond;

public final class Manifest
{

public static final class permission
{

/**
* 权限BAIDU_LOCATION_SERVICE。
*/
public static final java.lang.String BAIDU_LOCATION_SERVICE="android.permission.BAIDU_LOCATION_SERVICE";
}
}
