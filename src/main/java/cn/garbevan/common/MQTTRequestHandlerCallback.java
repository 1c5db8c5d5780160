/*
 * Holds and closes a helper in the same way as MQTTRequestHandler, but as a Handler.Callback
 * rather than as a Handler subclass.
 */
package cn.garbevan.common;

import android.os.Handler;

public abstract class MQTTRequestHandlerCallback implements Handler.Callback{
	
	protected MQTTRequestHelper helper = null;
	
	public void setHelper(MQTTRequestHelper h){
		helper = h;
	}
	
	public void close(){
		if(helper!=null){
			helper.close();
		}
	}

}
