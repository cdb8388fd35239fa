// Stand-in for Pushe 1.x co.ronash.pushe.PusheListenerService (a plain Service here).
// A push is delivered by starting the app's listener service (manifest action
// "co.ronash.pushe.RECEIVE") with one String extra:
//   "json" - the whole push as a JSON object text; its "message" object is the custom message.
// onMessageReceived(message, content) is then called with that "message" object and the whole
// push. A push without a "message" object (or extra text that is not a JSON object) is ignored.
package co.ronash.pushe;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PusheListenerService extends Service {
    public static final String EXTRA_JSON = "json";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String json = intent == null ? null : intent.getStringExtra(EXTRA_JSON);
        if (json != null) {
            try {
                JSONObject content = new JSONObject(json);
                JSONObject message = content.optJSONObject("message");
                if (message != null) {
                    onMessageReceived(message, content);
                }
            } catch (JSONException e) {
                Log.w("Pushe", "push is not a JSON object: " + json);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(JSONObject message, JSONObject content) {
    }
}
