/*
 * Turns messages from an MQTT subscription for one address into the shared result data and hands
 * each one to the callback. The constructor copies the request data, opens an MqttConnection and
 * registers this item as the client's callback. If no client comes back, error 1234 is reported to
 * the callback at once. messageArrived expects JSON with "type" and "value" fields and stores an
 * int, float or string. Any payload it cannot parse is stored verbatim as a string. cancel closes
 * the connection.
 */
package ttf.doocs.clnt;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttMonitorItem extends MonitorItem implements MqttCallback {

  private final MqttConnection mc;
  boolean messageReceived = false;

  //-----------------------------constructor ----------------------------
  public MqttMonitorItem(EqAdr adr, EqData dataIn, EqData dataOut, ENSinfo info, int mode, EqCallback callBack, Object userData) {

    this.adr = adr;
    this.id.copy_from(dataIn);
    this.result = dataOut;
    this.info = info;

    this.callBackFct = callBack;
    this.userDataObj = userData;

    this.time = System.currentTimeMillis();

    this.callMode = mode;

    mc = new MqttConnection();
    MqttClient mcl = mc.startConnection(adr);
    if (mcl != null) {
      mcl.setCallback(this);
    } else if ((this.callBackFct != null) && (this.callBackFct instanceof EqCallback)) {
      result.error(1234, "Cannot start mqtt Connection");
      this.callBackFct.dataCallback(result, this.userDataObj);
    }
  }

  @Override
  public void cancel() {
    if (mc != null) {
      mc.stopConnection(adr);
    }
  }

  @Override
  public void messageArrived(String topic, MqttMessage message) throws Exception {
    // The raw text is kept so the catch below can store the payload unchanged.
    String pay = new String(message.getPayload());
    try {
      JSONObject json;
      json = new JSONObject(new String(message.getPayload()));
      String type = json.getString("type");
      String value = json.getString("value");

      // 1 = int, 2 = float, 3 = string
      switch (type) {
        case "INT":
          result.set_type(1);
          // Commas become dots before parsing, so an INT value "3,5" turns into "3.5".
          // Integer.parseInt rejects that, and the payload then falls back to a string.
          result.set(Integer.parseInt(value.replaceAll(",", ".")));
          break;

        case "FLOAT":
          result.set_type(2);
          result.set(Float.parseFloat(value.replaceAll(",", ".")));
          break;

        default:
          result.set_type(3);
          result.set(value);
          break;
      }
    } catch (NumberFormatException | JSONException ex) {
      // Resets the type here because set_type(1) or set_type(2) may already have run before
      // parsing failed.
      result.set_type(3);
      result.set(pay);
    }

    // The time is stored in whole seconds since the epoch, cast to int.
    result.set_time((int) (System.currentTimeMillis() / 1000));

    if ((this.callBackFct != null) && (this.callBackFct instanceof EqCallback)) {
      this.callBackFct.dataCallback(result, this.userDataObj);
    }
    if (callMode == 1) {
      // Set only in mode 1 and never cleared here.
      messageReceived = true;
    }
  }

  @Override
  public void connectionLost(Throwable thrwbl) {
    // A lost connection is only logged, and the callback receives no error.
    System.err.println("connectionLost: " + thrwbl);
  }

  @Override
  public void deliveryComplete(IMqttDeliveryToken imdt) {
    System.err.println("deliveryComplete: " + imdt);
  }
}
