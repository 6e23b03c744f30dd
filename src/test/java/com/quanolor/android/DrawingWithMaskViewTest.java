/*
 * Tests DrawingWithMaskView through its owning MyActivity under Robolectric, using small bitmaps
 * and synthetic touch and hover events, and reads pixels from frames rendered into a 20x20 bitmap.
 * Each test gets a fresh activity from start(), loads a picture and a mask, picks a brush, feeds
 * events through touch() and checks colours. A pixel shows the mask colour where nothing was
 * revealed, the picture colour where a stroke erased the mask, or the brush colour when free
 * drawing is on. Engine traffic is checked through messages logged under LuaEngine.TAG, and saving
 * is checked through files in external Pictures storage.
 */
package com.quanolor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import lua.LuaEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DrawingWithMaskViewTest {
    // test assets: picture.png 20x20 yellow; mask.png 20x20, red left half, green right half;
    // brush.png 5x5 opaque white; background.png 40x30 black
    static final int YELLOW = 0xFFFFFF00, RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, BLACK = 0xFF000000;

    MyActivity activity;
    DrawingWithMaskView view;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MyActivity.class).setup().get();
        // The view is the single child of the content frame, because MyActivity.onCreate passes it
        // to setContentView.
        view = (DrawingWithMaskView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void loadWithCustomBrush() {
        view.SetDisplayBitmap("picture.png");
        view.SetMaskBitmap("mask.png");
        // The colour must be set before painting works; touchesBeforeABrushColourChangeNothing
        // shows that taps do nothing without it.
        view.SetBrushColor(BLUE, RED);
        view.SetCustomBitmapBrush("brush.png", 1, 1);
    }

    private Bitmap draw() {
        // The size matches picture.png, so every picture pixel maps to one pixel of the result;
        // areas with nothing drawn read back as 0.
        Bitmap shown = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        return shown;
    }

    /**
     * Builds a one-pointer event with a chosen tool type, so the stylus-only and hover tests can
     * tell fingers from pens.
     */
    private void touch(int action, int x, int y, int toolType) {
        MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
        pointer.toolType = toolType;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        MotionEvent ev = MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[] {pointer},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        // Hover actions go to dispatchGenericMotionEvent, since Android routes hover through
        // generic motion rather than touch dispatch.
        if (ev.isHoverEvent()) {
            view.dispatchGenericMotionEvent(ev);
        } else {
            view.dispatchTouchEvent(ev);
        }
    }

    private Bitmap tap(int x, int y) {
        return tap(x, y, MotionEvent.TOOL_TYPE_FINGER);
    }

    /**
     * Draws a frame between down and up, just as the drag tests draw after every event.
     */
    private Bitmap tap(int x, int y, int toolType) {
        touch(MotionEvent.ACTION_DOWN, x, y, toolType);
        draw();
        touch(MotionEvent.ACTION_UP, x, y, toolType);
        return draw();
    }

    private List<String> engineLog() {
        return ShadowLog.getLogsForTag(LuaEngine.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void drawsMaskOverPictureOnceBothAreLoaded() {
        // Nothing is loaded yet, so the pixel stays fully transparent.
        assertEquals(0, draw().getPixel(5, 5));

        // The display file cannot be loaded, so nothing is drawn even with a valid mask.
        view.SetDisplayBitmap("missing.png");
        view.SetMaskBitmap("mask.png");
        assertEquals(0, draw().getPixel(5, 5));

        view.SetDisplayBitmap("picture.png");
        // The red left half of the mask (x below 10) and the green right half fully cover the
        // yellow picture.
        Bitmap shown = draw();
        assertEquals(RED, shown.getPixel(5, 5));
        assertEquals(GREEN, shown.getPixel(15, 5));
    }

    @Test
    public void customBrushRevealsOnlyTheMaskColour() {
        loadWithCustomBrush();
        // The stroke runs from 9,10 to 9,16 with a 5x5 brush. That reaches x 10, yet 10,10 must
        // stay green, so only red mask pixels are removed; 2,2 lies outside the stroke.
        touch(MotionEvent.ACTION_DOWN, 9, 10, MotionEvent.TOOL_TYPE_FINGER);
        draw();
        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_MOVE, 9, 16, MotionEvent.TOOL_TYPE_FINGER);
            draw();
        }
        touch(MotionEvent.ACTION_UP, 9, 16, MotionEvent.TOOL_TYPE_FINGER);
        Bitmap shown = draw();

        assertEquals(YELLOW, shown.getPixel(9, 10));
        // This point is two pixels left of and below the end point, so it should fall inside the
        // final 5x5 stamp.
        assertEquals(YELLOW, shown.getPixel(7, 18));
        assertEquals(GREEN, shown.getPixel(10, 10));
        assertEquals(RED, shown.getPixel(2, 2));
    }

    @Test
    public void dragRevealsAStrokeInEveryDirection() {
        loadWithCustomBrush();
        // The stroke path is 2,17 to 2,2 to 8,6 to 8,12 to 3,12. Each checked pixel lies between
        // two event points, for example 5,4 on the line from 2,2 to 8,6, so the segments must be
        // filled in, not just stamped at each event.
        touch(MotionEvent.ACTION_DOWN, 2, 17, MotionEvent.TOOL_TYPE_FINGER);
        draw();
        // up, diagonal, down, then left, each segment joined to the one before
        int[][] moves = {{2, 2}, {8, 6}, {8, 12}, {3, 12}};
        for (int[] move : moves) {
            touch(MotionEvent.ACTION_MOVE, move[0], move[1], MotionEvent.TOOL_TYPE_FINGER);
            draw();
        }
        touch(MotionEvent.ACTION_UP, 3, 12, MotionEvent.TOOL_TYPE_FINGER);
        Bitmap shown = draw();

        assertEquals(YELLOW, shown.getPixel(2, 9));
        assertEquals(YELLOW, shown.getPixel(5, 4));
        assertEquals(YELLOW, shown.getPixel(5, 12));
    }

    @Test
    public void brushSheetCellsStayInsideTheSheet() {
        loadWithCustomBrush();
        // Split into one row of two columns, the 40x30 sheet gives two 20x30 cells; 2,18 is
        // expected to be revealed by the cell chosen on the move.
        view.SetCustomBitmapBrush("background.png", 1, 2);   // one row of two 20x30 cells
        touch(MotionEvent.ACTION_DOWN, 5, 5, MotionEvent.TOOL_TYPE_FINGER);
        draw();
        touch(MotionEvent.ACTION_MOVE, 6, 5, MotionEvent.TOOL_TYPE_FINGER);   // a short move picks the second cell

        assertEquals(YELLOW, draw().getPixel(2, 18));
    }

    @Test
    public void touchesBeforeABrushColourChangeNothing() {
        view.SetDisplayBitmap("picture.png");
        view.SetMaskBitmap("mask.png");
        view.SetCustomBitmapBrush("brush.png", 1, 1);

        // No SetBrushColor call was made, so the tap leaves the red mask in place.
        assertEquals(RED, tap(5, 10).getPixel(5, 10));
    }

    @Test
    public void freeDrawingPaintsRoundDotAndTintedBrush() {
        view.SetDisplayBitmap("picture.png");
        view.SetMaskBitmap("mask.png");
        view.SetBrushColor(BLUE, RED);
        view.SetBrushSize(3);
        // With flag 1 on, strokes paint the first brush colour over the mask instead of revealing
        // the picture.
        view.SetFlags(1, true);
        Bitmap shown = tap(14, 14);
        // The size-3 round dot at 14,14 covers pixels two away but not four away, so 18,14 and
        // 14,10 stay green.
        assertEquals(BLUE, shown.getPixel(12, 14));
        assertEquals(BLUE, shown.getPixel(14, 12));
        assertEquals(GREEN, shown.getPixel(18, 14));
        assertEquals(GREEN, shown.getPixel(14, 10));

        view.SetCustomBitmapBrush("brush.png", 1, 1);
        shown = tap(5, 5);
        // brush.png is white, but the stamp comes out blue, so the custom brush is tinted with the
        // first colour. 3,3 is a corner of the 5x5 square centred on 5,5.
        assertEquals(BLUE, shown.getPixel(5, 5));
        assertEquals(BLUE, shown.getPixel(3, 3));
    }

    @Test
    public void droppingTheCustomBrushGoesBackToTheRoundBrush() {
        loadWithCustomBrush();
        view.SetBrushSize(4);
        // A null name drops the custom brush; the size of 4 set before it then takes effect.
        view.SetCustomBitmapBrush(null, 0, 0);
        tap(5, 5);

        view.SetFlags(1, true);
        Bitmap shown = tap(10, 10);
        // The round brush at 10,10 reaches three pixels left and two right, but not five, so 15,10
        // stays green.
        assertEquals(BLUE, shown.getPixel(7, 10));
        assertEquals(BLUE, shown.getPixel(12, 10));
        assertEquals(GREEN, shown.getPixel(15, 10));
    }

    @Test
    public void resetPutsTheMaskBackAndRevealsAgain() {
        loadWithCustomBrush();
        assertEquals(YELLOW, tap(5, 5).getPixel(5, 5));

        view.Reset();
        // Reset brings back the full mask, and the next tap reveals the same spot again.
        assertEquals(RED, draw().getPixel(5, 5));
        assertEquals(YELLOW, tap(5, 5).getPixel(5, 5));
    }

    @Test
    public void completionGrowsWithEachReveal() {
        loadWithCustomBrush();
        draw();
        // A frame is drawn before the first reading, which must be exactly zero.
        assertEquals(0f, view.GetCompletionPercentage(), 0f);

        tap(5, 5);
        // The mask is 20x20, which is 400 pixels. Each 5x5 tap reveals 25 of them, giving 6.25%
        // and then 12.5%; the taps at rows 3 to 7 and 12 to 16 do not overlap.
        assertEquals(25 * 100f / 400, view.GetCompletionPercentage(), 0.01f);
        tap(5, 14);
        assertEquals(50 * 100f / 400, view.GetCompletionPercentage(), 0.01f);
    }

    @Test
    public void savesShownPictureCentredOnBackground() {
        loadWithCustomBrush();
        // The test draws a frame before reading the file, so the save is expected to be done by
        // then.
        view.SaveToLibrary("Gallery", "art", "background.png");
        draw();

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Gallery/art.png");
        Bitmap saved = BitmapFactory.decodeFile(file.getPath());
        assertEquals(40, saved.getWidth());
        assertEquals(30, saved.getHeight());
        // The 20x20 picture is centred on the 40x30 background at offset 10,5. So 9,5 is
        // background, 10,5 is the picture's top-left corner, and 29,24 is its bottom-right corner,
        // which is green.
        assertEquals(BLACK, saved.getPixel(9, 5));
        assertEquals(RED, saved.getPixel(10, 5));
        assertEquals(GREEN, saved.getPixel(29, 24));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getUri());
        assertTrue(engineLog().contains("call bridge_DrawingWithMask_SaveToLibraryCompleted"));
    }

    @Test
    public void savesPictureAloneWithoutBackground() {
        loadWithCustomBrush();
        // The background file cannot be loaded, so the saved image is the 20x20 shown picture
        // alone.
        view.SaveToLibrary("Gallery", "alone", "missing.png");
        draw();

        Bitmap saved = BitmapFactory.decodeFile(
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Gallery/alone.png").getPath());
        assertEquals(20, saved.getWidth());
        assertEquals(RED, saved.getPixel(0, 0));
        assertTrue(engineLog().contains("call bridge_DrawingWithMask_SaveToLibraryCompleted"));
    }

    @Test
    public void touchesReachTheEngineInWindowCoordinates() {
        loadWithCustomBrush();
        activity.mDrawingViewX = 100;
        activity.mDrawingViewY = 200;
        touch(MotionEvent.ACTION_DOWN, 3, 4, MotionEvent.TOOL_TYPE_FINGER);
        touch(MotionEvent.ACTION_UP, 3, 4, MotionEvent.TOOL_TYPE_FINGER);

        // Action 0 is down and 1 is up; no other engine messages may appear while loading.
        assertEquals(List.of("touch 0 103.0 204.0", "touch 1 103.0 204.0"), engineLog());
    }

    @Test
    public void disabledTouchStillReachesTheEngineButPaintsNothing() {
        loadWithCustomBrush();
        // Touch painting is turned off, but the down and up events still reach the engine as two
        // messages.
        view.EnableTouch(false);

        assertEquals(RED, tap(5, 5).getPixel(5, 5));
        assertEquals(2, engineLog().size());
    }

    @Test
    public void flagEightStopsAllPainting() {
        loadWithCustomBrush();
        view.SetFlags(8, true);

        assertEquals(RED, tap(5, 5).getPixel(5, 5));
    }

    @Test
    public void flagTwoLetsOnlyAStylusPaint() {
        loadWithCustomBrush();
        view.SetFlags(2, true);

        // With flag 2, the finger tap leaves the mask red, and the later stylus tap at the same
        // point reveals yellow.
        assertEquals(RED, tap(5, 5, MotionEvent.TOOL_TYPE_FINGER).getPixel(5, 5));
        assertEquals(YELLOW, tap(5, 5, MotionEvent.TOOL_TYPE_STYLUS).getPixel(5, 5));
    }

    @Test
    public void sprayPaintsWhereAStylusHovers() {
        loadWithCustomBrush();
        view.SetFlags(4, true);
        // HOVER_ENTER and HOVER_MOVE are sent; the engine log expects them as actions 0 and 2, the
        // values of down and move.
        touch(MotionEvent.ACTION_HOVER_ENTER, 5, 5, MotionEvent.TOOL_TYPE_STYLUS);
        touch(MotionEvent.ACTION_HOVER_MOVE, 5, 5, MotionEvent.TOOL_TYPE_STYLUS);

        assertEquals(YELLOW, draw().getPixel(5, 5));
        assertTrue(engineLog().containsAll(List.of("touch 0 5.0 5.0", "touch 2 5.0 5.0")));
    }
}
