/*
 * Implements MqttCallback with empty bodies, so connection loss, delivery confirmation and
 * incoming messages are all ignored unless a subclass overrides them.
 */
package cn.garbevan.common;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MessageCallBack implements MqttCallback {

	@Override
	public void connectionLost(Throwable cause) {
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {

	}

	@Override
	public void messageArrived(String topicString, MqttMessage message) throws Exception {

	}	
}
