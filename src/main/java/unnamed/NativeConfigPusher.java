/*
 * Sends a JSON config that lists two placement ids to ConfigSender from the main thread. start
 * saves the context and sends message 957 to a main-looper handler, whose handleMessage builds the
 * string and passes it along with that context. Because the handler reads appContext only when the
 * message runs, a second start call before then changes which context is sent.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeConfigPusher {

    private static Context appContext;

    public static void start(Context context){
        appContext = context;
        handler.sendEmptyMessage(957);
    }

    private static String buildNativeConfig(){
            JSONObject config = new JSONObject();
            JSONArray placements = new JSONArray();
            try {
                // Produces one object per id, each holding a pid and a one-element fbids array,
                // all gathered under the "native" key.
                for (String pid : new String[]{"135231", "135232"}) {
                    JSONObject placement = new JSONObject();
                    placement.put("pid", pid);
                    JSONArray fbIds = new JSONArray();
                    fbIds.put("");
                    placement.put("fbids", fbIds);
                    placements.put(placement);
                }
                config.put("native", placements);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return config.toString();
        }
    /**
     * Created when the class loads and bound to the main looper; messages with any other what
     * value go only to the base handleMessage.
     */
    private static Handler handler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message message){
            switch(message.what){
                case 957:
                    ConfigSender.send(appContext, buildNativeConfig());
                    break;
                default:
                break;
            }
            super.handleMessage(message);
        }
    };
}
