// Stand-in for the Cocos2d-x engine's script bridge, which is not rebuilt here.
// The engine would run the script; this writes it to the log under the tag "Cocos2dxJS".
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {

    public static void evalString(String value) {
        Log.i("Cocos2dxJS", value);
    }
}
