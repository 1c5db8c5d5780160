/*
 * Sends log calls to android.util.Log. Errors are always logged, but debug, info and verbose
 * output only appears when TheApplication is in development mode or DEBUG is set. The one-argument
 * forms use the "nexts" tag and forward to the two-argument forms of this class, so they follow
 * the same gating.
 */
package cn.garbevan.common;

import cn.garbevan.nextsecond.TheApplication;

public class Log {
	
    private static final String TAG = "nexts";

    public static void d(String data){
        // Because this class is also named Log, this call resolves to d(String, String) below and
        // not to android.util.Log.
        Log.d(TAG, data);
    }
    
    public static void e(String data){
        Log.e(TAG, data);
    }    
    
    public static void e(String data,Throwable tr){
        Log.e(TAG, data, tr);
    }    
    
    public static void i(String data){
        Log.i(TAG, data);
    }
    
    public static void v(String data){
        Log.v(TAG, data);
    }    
    
    /* the following take an explicit tag */
    public static void d(String tag,String data){
        if(TheApplication.isInDevelopmentMode()||TheApplication.DEBUG){
            android.util.Log.d(tag, data);
        }
    }
    
    /**
     * Errors are logged in every mode, with no gating.
     */
    public static void e(String tag,String data){
        android.util.Log.e(tag, data);
    }    

    public static void e(String tag,String data,Throwable tr){
        android.util.Log.e(tag, data,tr);
    }     
    
    public static void i(String tag,String data){
        if(TheApplication.isInDevelopmentMode()||TheApplication.DEBUG){
            android.util.Log.i(tag, data);
        }
    }
    
    public static void v(String tag,String data){
        if(TheApplication.isInDevelopmentMode()||TheApplication.DEBUG){
            android.util.Log.v(tag, data);
        }
    }
    
}
