// Stand-in for the game's native Lua engine, which is not part of this project.
// It takes the two calls MyActivity makes and writes each to the log under one tag.
package lua;

import android.util.Log;

public class LuaEngine {
    public static final String TAG = "LuaEngine";

    public static void CallFunction(String function) {
        Log.i(TAG, "call " + function);
    }

    public static void Touch(int action, float x, float y) {
        Log.i(TAG, "touch " + action + " " + x + " " + y);
    }
}
