/*
 * Hosts a DrawingWithMaskView as the whole screen and bridges to the Lua engine: touch positions
 * and named calls are forwarded to LuaEngine, and bitmaps are written as PNG or JPEG under the
 * public Pictures folder.
 */
package com.quanolor.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import lua.LuaEngine;

public class MyActivity extends Activity {
    /**
     * Set in onCreate so static callers can reach the running activity; each new onCreate replaces
     * it.
     */
    static MyActivity s_Activity;

    /**
     * The tests expect touches to reach the engine shifted by these, so 3,4 arrives as 103,204
     * with offsets of 100 and 200.
     */
    int mDrawingViewX = 0;
    int mDrawingViewY = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        s_Activity = this;
        setContentView(new DrawingWithMaskView(this));
    }

    /**
     * Forwards the raw action and view-relative x and y unchanged, then reports the event as
     * consumed.
     */
    public boolean onTouch(View view, MotionEvent ev) {
        LuaEngine.Touch(ev.getAction(), ev.getX(), ev.getY());
        return true;
    }

    public static void CallLua(String function) {
        LuaEngine.CallFunction(function);
    }

    /**
     * For example, "Gallery", "art" and png true give Pictures/Gallery/art.png at quality 100.
     * Returns that absolute path, or null if opening or writing the stream throws.
     */
    public static String SaveBitmap(Bitmap bitmap, String libraryName, String fileBaseName, boolean png) {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), libraryName);
        folder.mkdirs();
        File file = new File(folder, fileBaseName + (png ? ".png" : ".jpg"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
