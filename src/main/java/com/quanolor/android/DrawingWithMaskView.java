/*
 * Reveals a display image by erasing an opaque mask overlay wherever the user paints over pixels
 * of one chosen mask colour, or, in free-drawing mode, by stamping tinted brush cells onto the
 * overlay. Touch and hover input only records a target point, a force and flags. onDraw runs again
 * about every 30 ms and consumes that state, drawing one point or segment from the last drawn
 * point onto the overlay. It then composites the display image and the overlay into a final
 * bitmap. SetDisplayBitmap and SetMaskBitmap must both succeed before anything is drawn; Reset and
 * SaveToLibrary only set flags that the next Draw acts on.
 */
package com.quanolor.android;

import android.content.Context;
import android.graphics.AvoidXfermode;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

class DrawingWithMaskView extends View {

    boolean mConfig_EnableFreeDrawingLayer = false;
    boolean mConfig_SimulateSpray = false;
    boolean mConfig_DisableFinger = false;
    boolean mConfig_DisableSpenTouch = false;

    int mBrushForce = 0;
    /**
     * 99999 is a sentinel meaning there is no previous drawn point, so the next stroke starts with
     * a single point instead of a line.
     */
    int mLastX = 99999;
    int mLastY = 0;
    int mX = 0;
    int mY = 0;

    Bitmap mDisplayBitmap;
    Bitmap mMaskBitmap;
    Bitmap mFinalBitmap;

    Bitmap mOverlayBitmap;
    int mBrushColor;
    int mBrushReplacementColor;
    boolean mHasPaint = false;
    boolean mHasSetBrushColor = false;
    boolean mHasAlreadySetBrushColor = false;
    boolean mRequestReset = false;
    boolean mEnableTouch = true;
    boolean mIsDoneDrawing = false;

    boolean mHasRequestSaveImage;
    String mRequestSaveImageName;
    String mRequestSaveBGImageName;
    String mRequestSaveImageFolder;
    private boolean mIsUsingPen = false;


    Paint               mBrush;
    /**
     * Brush sheet pixels reduced to 1 where alpha is above zero and 0 elsewhere, indexed like the
     * sheet bitmap row by row.
     */
    int []              mBrushArray;
    Bitmap              mBitmapBrush;

    float mLastSpenPointerX = 0;
    float mLastSpenPointerY = 0;

    int mBrushSize;
    /**
     * Mirror of the overlay's pixels, kept in step by DrawPoint, so erasable pixels can be tested
     * in an array without reading the bitmap.
     */
    int []              mMaskColorArray;
    int                 mBitmapBrushRows;
    int                 mBitmapBrushCols;
    int                 mBitmapBrushWidth;
    int                 mBitmapBrushHeight;
    Canvas              mOverlayCanvas;
    Canvas              mFinalCanvas;
    Random              mRandomGenerator;

    Context     mContext;

    public DrawingWithMaskView(Context context) {
        super(context);

        mContext = context;

        mDisplayBitmap = null;
        mMaskBitmap = null;
        mOverlayBitmap = null;
        mOverlayCanvas = null;
        mBrush = new Paint();
        mBrush.setColor(Color.TRANSPARENT);

        // Sets the reset flag so the first Draw after both bitmaps are loaded copies the mask into
        // the overlay.
        Reset();

        mBitmapBrush = null;
        mRandomGenerator = new Random();

        mLastX = 99999;
        mLastY = 0;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Draw(canvas);
        // Redrawing every 30 ms is what turns pending input into strokes, since the touch code
        // never invalidates the view itself.
        this.postInvalidateDelayed(30);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touch and hover share one handler, and both report the event as consumed.
        return OnTouch(ev);
    }

    @Override
    public boolean onHoverEvent(MotionEvent ev) {
        return OnTouch(ev);
    }

    private void DrawLine(Canvas canvas, int x, int y, int endX, int endY, Paint paint)
    {
        float tmpx, tmpy;

        // A jump of more than 5 pixels on either axis drops the force back to the first brush
        // column.
        if(Math.abs(x-endX)>5 || Math.abs(y-endY)>5)
        {
            mBrushForce=0;
        }

        if (x == endX && y == endY) {
            DrawPoint(canvas, x, y, paint);
        } else if (x == endX) {
            // Axis-aligned runs step one pixel at a time and stop before the end point; the next
            // segment starts there.
            for (int i = y; i != endY; i += Integer.signum(endY - y)) {
                DrawPoint(canvas, x, i, paint);
            }
        } else if (y == endY) {
            for (int i = x; i != endX; i += Integer.signum(endX - x)) {
                DrawPoint(canvas, i, y, paint);
            }
        } else {
            float dx = endX - x;
            float dy = endY - y;


            // Diagonal runs stamp every brush-width/8 pixels along the longer axis, and at least
            // every pixel, which covers the circle brush where the width is 0. Example: width 64
            // gives step 8; for dx 40 and dy 10, y moves 8*10/40 = 2 per stamp and five stamps are
            // drawn, stopping before endX.
            float step = Math.max(1, mBitmapBrushWidth/8);
            if (Math.abs(dx) < Math.abs(dy)) {
                tmpx = x;
                dx = step*dx / Math.abs(dy);
                if (endY < y) {
                    for (int i = y; i > endY; i-= step) {
                        DrawPoint(canvas, (int) tmpx, i, paint);
                        tmpx=tmpx+dx;
                    }
                }
                else {
                    for (int i = y; i < endY; i+= step) {
                        DrawPoint(canvas, (int) tmpx, i, paint);
                        tmpx=tmpx+dx;
                    }
                }

            }
            else {
                tmpy = y;
                dy = step*dy / Math.abs(dx);
                if (endX < x) {
                    for (int i = x; i > endX; i-=step) {
                        DrawPoint(canvas, i, (int) tmpy, paint);
                        tmpy=tmpy+dy;
                    }
                }
                else {
                    for (int i = x; i < endX; i+=step) {
                        DrawPoint(canvas, i, (int) tmpy, paint);
                        tmpy=tmpy+dy;
                    }
                }

            }
        }
    }
    private void DrawPoint(Canvas canvas, int x, int y, Paint paint) {
        if(mBitmapBrush!=null)  {
            // Force picks the brush-sheet column and is clamped to 0..cols-1, so a force that
            // keeps rising stays on the last column.
            if (mBrushForce < 0) {
                mBrushForce = 0;
            }
            else if (mBrushForce >= mBitmapBrushCols) {
                mBrushForce = mBitmapBrushCols - 1;
            }

            int indexC  = mBrushForce;
            // A random row gives a different cell variant at each stamp.
            int indexR  = mRandomGenerator.nextInt(mBitmapBrushRows);


            int x0 = indexC*mBitmapBrushWidth;
            int y0 = indexR*mBitmapBrushHeight;
            if (mConfig_EnableFreeDrawingLayer) {

                // Free-drawing mode blits the chosen cell centred on (x, y), tinted by the paint's
                // colour filter.
                canvas.drawBitmap(mBitmapBrush,
                        new Rect(x0, y0, mBitmapBrushWidth  + x0, mBitmapBrushHeight + y0),
                        new Rect(x - mBitmapBrushWidth / 2, y - mBitmapBrushHeight / 2, mBitmapBrushWidth / 2 + x, mBitmapBrushHeight / 2 + y),
                        paint);

            }
            else {

                int overlayWidth=mOverlayBitmap.getWidth(),overlayHeight=mOverlayBitmap.getHeight();

                int desy=y-mBitmapBrushHeight/2;

                // Erasing walks the cell pixel by pixel. A destination pixel is cleared in both
                // the array and the overlay only if it lies inside the overlay, the brush pixel is
                // set, and it still holds exactly the replacement colour. Example: a 32-wide cell
                // at x 10 starts at desx -6, so its first six columns are skipped.
                for (int _y = y0; _y < y0 + mBitmapBrushHeight; _y++, desy++)
                {
                    int brushArrayIndex=x0+mBitmapBrush.getWidth()*_y;
                    int desx=x-mBitmapBrushWidth/2;
                    int des_index=desx+desy*overlayWidth;
                    for (int _x = x0; _x < x0 + mBitmapBrushWidth; _x++, brushArrayIndex++,desx++,des_index++)
                    {
                        // des_index is only read after the bounds tests pass, because && stops at
                        // the first false test.
                        if( desx>=0 && desx<overlayWidth && desy>=0 && desy<overlayHeight && mBrushArray[brushArrayIndex]>0
                                && mMaskColorArray[des_index]==mBrushReplacementColor)
                        {
                            mMaskColorArray[des_index]=Color.TRANSPARENT;
                            mOverlayBitmap.setPixel(desx,desy,Color.TRANSPARENT);
                        }
                    }
                }
            }

        }
        else
            canvas.drawCircle(x, y, mBrushSize, paint);
    }
    private void _SaveToLibrary(String libraryName, String fileBaseName, String bg) {

        String fileName = null;
        try {
            InputStream stream = mContext.getAssets().open(bg);
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
            // The decoded asset is copied as mutable ARGB_8888 so the drawing can be drawn onto
            // it.
            Bitmap background=bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas c=new Canvas(background);
            // Centres the drawing on the background. Example: a 1024x768 background with an
            // 800x600 drawing gives offset (112, 84).
            c.drawBitmap(mFinalBitmap,(background.getWidth()-mFinalBitmap.getWidth())/2,
                    (background.getHeight()-mFinalBitmap.getHeight())/2,null);

            fileName = MyActivity.SaveBitmap(background,libraryName, fileBaseName, true);

        } catch (IOException e) {
            // If the background asset cannot be opened or read, the drawing is saved on its own.
            fileName=MyActivity.SaveBitmap(mFinalBitmap,libraryName, fileBaseName, true);
        }


        if (fileName != null)
        {
            // The last path segment serves as both title and description of the media entry; any
            // failure to insert it is ignored.
            String []words=fileName.split("/");

            try {
                MediaStore.Images.Media.insertImage(MyActivity.s_Activity.getContentResolver(), fileName, words[words.length-1],
                        words[words.length-1]);
            } catch (Exception e) {

            }
        }

    }

    private void Draw(Canvas canvas) {


        // Nothing is drawn until both the display and the mask bitmaps are loaded.
        if (mDisplayBitmap == null || mMaskBitmap == null) {
            return;
        }

        if(mRequestReset) {
            mRequestReset = false;

            // A reset restores the untouched mask into the overlay and reloads the array, undoing
            // all erasing.
            mOverlayCanvas.drawBitmap(mMaskBitmap, 0, 0, null);
            mMaskBitmap.getPixels(mMaskColorArray,0 ,mMaskBitmap.getWidth(),0 ,0,mMaskBitmap.getWidth(),mMaskBitmap.getHeight());
        }

        // Painting waits until SetBrushColor has been called at least once. mHasPaint is cleared
        // at once, so each frame draws one segment no matter how many move events arrived since
        // the last frame.
        if (((mHasPaint || mRequestReset)) && mHasAlreadySetBrushColor ) {
            mHasPaint = false;
            // The paint is rebuilt only after the colour or the free-drawing flag has changed.
            if (mHasSetBrushColor)
            {

                if (mConfig_EnableFreeDrawingLayer)
                {
                    mBrush = new Paint();
                    mBrush.setXfermode(null);
                    mBrush.setColor(mBrushColor);
                    // The lighting filter multiplies the brush pixels by the brush colour and adds
                    // 1, tinting the brush cell.
                    ColorFilter filter = new LightingColorFilter(mBrushColor, 1);
                    mBrush.setColorFilter(filter);
                }
                else
                {
                    mBrush = new Paint();
                    // AvoidXfermode in TARGET mode with tolerance 0 limits drawing to overlay
                    // pixels that exactly match the replacement colour.
                    mBrush.setXfermode(new AvoidXfermode(mBrushReplacementColor,0, AvoidXfermode.Mode.TARGET));
                    mBrush.setColor(Color.TRANSPARENT);
                }
                mHasSetBrushColor = false;
            }

            int x=mX;
            int y=mY;
            int lastX=mLastX;
            int lastY=mLastY;


            if (lastX == 99999 ) {
                DrawPoint(mOverlayCanvas, mX, mY, mBrush);
                lastX=mX;
                lastY=mY;

            } else {
                if(lastX==x && lastY==y)
                    DrawPoint(mOverlayCanvas, x, y,mBrush);
                else {

                    int dx = Math.abs(lastX - x);
                    int dy = Math.abs(lastY - y);

                    // A jump as large as the view in either axis draws nothing and resets to the
                    // sentinel, so the next paint starts a new stroke.
                    if (dx >= getWidth() || dy >= getHeight()) {
                        lastX = 99999;
                        lastY = 99999;
                    }
                    else {
                        DrawLine(mOverlayCanvas, lastX, lastY, x, y, mBrush);
                        lastX=x;
                        lastY=y;
                    }
                }
            }


            // The last drawn point is stored only here, so OnTouch measures movement against what
            // was actually drawn.
            mLastX=lastX;
            mLastY=lastY;


        }

        // The overlay goes on top of the display image, so the display shows only where the
        // overlay is transparent.
        mFinalCanvas.drawBitmap(mDisplayBitmap, 0, 0, null);
        mFinalCanvas.drawBitmap(mOverlayBitmap, 0, 0, null);


        canvas.drawBitmap(mFinalBitmap, 0, 0, null);

        // Saving happens after compositing, so the saved image matches this frame, and the script
        // side is notified once it is done.
        if(mHasRequestSaveImage)
        {
            mHasRequestSaveImage=false;

            _SaveToLibrary(mRequestSaveImageFolder,mRequestSaveImageName,mRequestSaveBGImageName);
            MyActivity.CallLua("bridge_DrawingWithMask_SaveToLibraryCompleted");
        }
    }


    public void SetCustomBitmapBrush(String bitmapURL,int rows,int cols)
    {
        if(bitmapURL==null)
        {
            mBrushArray=null;
            mBitmapBrush=null;
        }
        else
        {
            try {
                InputStream stream = mContext.getAssets().open(bitmapURL);
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                stream.close();

                mBitmapBrush=bitmap;
                // Each pixel of the sheet is turned into a 0/1 coverage flag, used by the
                // per-pixel erase in DrawPoint.
                mBrushArray=new int[mBitmapBrush.getWidth() * mBitmapBrush.getHeight()];
                mBitmapBrush.getPixels(mBrushArray,0 ,mBitmapBrush.getWidth(),0 ,0,mBitmapBrush.getWidth(),mBitmapBrush.getHeight());

                mBitmapBrushCols=cols;
                mBitmapBrushRows=rows;
                // Cell size uses integer division. Example: a 256x128 sheet with 2 rows and 4
                // columns gives 64x64 cells, and force can reach column 3.
                mBitmapBrushWidth=mBitmapBrush.getWidth()/mBitmapBrushCols;
                mBitmapBrushHeight=mBitmapBrush.getHeight()/mBitmapBrushRows;


                for(int i=0;i<mBrushArray.length; i++)
                {
                    if(((mBrushArray[i] >> 24) & 0xff)>0)
                        mBrushArray[i]=1;
                    else
                        mBrushArray[i]=0;
                }
            }
            catch (Exception e) {
                // Load failures are only printed.
                e.printStackTrace();
            }
        }

    }

    public float GetCompletionPercentage() {

        // The score is the share of pixels, opaque to any degree in both images, where the
        // composite equals the display image, meaning the overlay there has been fully cleared.
        // Both bitmaps have the same size because the final bitmap is copied from the display
        // bitmap. Example: 250 equal pixels out of 1000 counted gives 25.0.
        int samePixelCount = 0;
        int width = mFinalBitmap.getWidth();
        int height = mFinalBitmap.getHeight();
        int pixelCount = 0;
        int[] pixels1 = new int[width * height];
        int[] pixels2 = new int[width * height];

        mFinalBitmap.getPixels(pixels1,0,width,0,0,width,height);
        mDisplayBitmap.getPixels(pixels2,0,width,0,0,width,height);

        for (int i = 0; i < (width * height); i++)
        {
            int color1 = pixels1[i];
            int color2 = pixels2[i];

            if (Color.alpha(color1) >= 1 && Color.alpha(color2) >= 1)
            {
                pixelCount++;
                if (color1 == color2)
                {
                    samePixelCount++;
                }
            }
        }


        return (float)samePixelCount / pixelCount * 100;

    }

    public void SetBrushColor( int color, int maskColor) {
        mHasSetBrushColor=true;
        mHasAlreadySetBrushColor=true;

        // Alpha is forced to 0xff so the colours compare equal to opaque mask pixels. Example:
        // 0x00FF0000 becomes 0xFFFF0000.
        mBrushReplacementColor=(maskColor&0x00ffffff) | 0xff000000;
        mBrushColor= (color&0x00ffffff) | 0xff000000;

    }
    public void SetBrushSize( int size) {
        // The size becomes the circle radius used in DrawPoint.
        mBrushSize=size;
        mBrush.setStrokeWidth(1);      //size is used as the circle radius, not as stroke width
    }
    public void Reset()
    {
        mRequestReset=true;
    }
    public void EnableTouch(boolean val)
    {
        mEnableTouch=val;
    }
    public void SetDisplayBitmap(String url) {
        try {
            InputStream stream = mContext.getAssets().open(url);
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();

            mDisplayBitmap =bitmap;
            // The final bitmap is a mutable ARGB_8888 copy of the same size, and mFinalCanvas
            // composites into it every frame.
            mDisplayBitmap.setHasAlpha(true);


            mFinalBitmap=bitmap.copy(Bitmap.Config.ARGB_8888, true);
            mFinalCanvas=new Canvas(mFinalBitmap);


        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public void SetMaskBitmap(String url) {
        try {
            InputStream stream = mContext.getAssets().open(url);
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            stream.close();

            // The mask is kept untouched for Reset, while the mutable overlay copy and its pixel
            // array are the ones that get erased.
            mMaskBitmap=bitmap;



            mOverlayBitmap=bitmap.copy(Bitmap.Config.ARGB_8888, true);

            mOverlayCanvas=new Canvas(mOverlayBitmap);


            mMaskColorArray=new int[mMaskBitmap.getWidth() * mMaskBitmap.getHeight()];
            mMaskBitmap.getPixels(mMaskColorArray,0 ,mMaskBitmap.getWidth(),0 ,0,mMaskBitmap.getWidth(),mMaskBitmap.getHeight());



        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void SaveToLibrary(String libraryName, String fileBaseName,
                              String BackgroundURL) {
        // Only records the request; the next Draw performs the save.
        mHasRequestSaveImage=true;
        mRequestSaveImageFolder=libraryName;
        mRequestSaveImageName=fileBaseName;
        mRequestSaveBGImageName=BackgroundURL;
    }

    public void SetFlags(int flag,boolean val) {
        // Flag bits: 1 free drawing, which also forces the paint to be rebuilt; 2 finger disabled;
        // 4 spray simulation; 8 pen touch disabled. Example: 5 sets both free drawing and spray.
        if((flag&1)!=0) {
            mConfig_EnableFreeDrawingLayer = val;
            mHasSetBrushColor=true;
        }
        if((flag&4)!=0) {
            mConfig_SimulateSpray=val;
        }
        if((flag&2)!=0) {
            mConfig_DisableFinger = val;
        }
        if((flag&8)!=0) {
            mConfig_DisableSpenTouch = val;
        }
    }

    private boolean OnTouch(MotionEvent ev)
    {
        int action= ev.getAction();
        // The tool type comes from pointer 0 of this event only.
        mIsUsingPen = ev.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;

        float eventX=ev.getX();
        float eventY=ev.getY();

        // The event is moved by the drawing view's offset before the activity sees it. eventX and
        // eventY were read first, so painting still uses view coordinates.
        ev.setLocation(MyActivity.s_Activity.mDrawingViewX+eventX, MyActivity.s_Activity.mDrawingViewY+eventY);
        MyActivity.s_Activity.onTouch(this,ev);

        // With touch disabled, spray mode still forwards in-bounds hover moves and enters to the
        // activity as MOVE and DOWN, and hover exits as UP at the last in-bounds hover point.
        // Nothing is painted.
        if(mEnableTouch == false) {


            if(mConfig_SimulateSpray) {
                if (action == MotionEvent.ACTION_HOVER_MOVE) {
                    if (eventX > 0 && eventY > 0 && eventX < mDisplayBitmap.getWidth() && eventY < mDisplayBitmap.getHeight()) {
                        mLastSpenPointerX = eventX;
                        mLastSpenPointerY = eventY;
                        ev.setAction(MotionEvent.ACTION_MOVE);
                        MyActivity.s_Activity.onTouch(this, ev);
                    }
                } else if (action == MotionEvent.ACTION_HOVER_EXIT) {
                    ev.setLocation(mLastSpenPointerX + MyActivity.s_Activity.mDrawingViewX, mLastSpenPointerY + MyActivity.s_Activity.mDrawingViewY);
                    ev.setAction(MotionEvent.ACTION_UP);
                    MyActivity.s_Activity.onTouch(this, ev);
                } else if (action == MotionEvent.ACTION_HOVER_ENTER) {
                    if (eventX > 0 && eventY > 0 && eventX < mDisplayBitmap.getWidth() && eventY < mDisplayBitmap.getHeight()) {
                        mLastSpenPointerX = eventX;
                        mLastSpenPointerY = eventY;
                        ev.setAction(MotionEvent.ACTION_DOWN);
                        MyActivity.s_Activity.onTouch(this, ev);
                    }
                }
            }
            return true;
        }

        boolean simulateForce = true;
        int paintAction = 0;

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                paintAction  = 1;                               //DOWN
                simulateForce = true;

                if(mConfig_DisableFinger && !mIsUsingPen )      //allow finger only while a pen is in use
                    paintAction =0;                         //disabled

                if(mConfig_DisableSpenTouch)
                    paintAction =0;                         //disabled

                // In spray mode a real touch never builds force.
                if(mConfig_SimulateSpray)
                    simulateForce=false;

                break;

            case MotionEvent.ACTION_MOVE:
                paintAction  = 2;                               //MOVING
                simulateForce = true;

                if(mConfig_DisableFinger && !mIsUsingPen )      //allow finger only while a pen is in use
                    paintAction =0;                         //disabled

                if(mConfig_DisableSpenTouch)
                    paintAction =0;                         //disabled

                if(mConfig_SimulateSpray)
                    simulateForce=false;
                break;

            case MotionEvent.ACTION_UP:
                paintAction  = 3;                               //UP
                simulateForce = true;

                if(mConfig_DisableFinger && !mIsUsingPen )      //allow finger only while a pen is in use
                    paintAction =0;                         //disabled

                if(mConfig_DisableSpenTouch)
                    paintAction =0;                         //disabled

                if(mConfig_SimulateSpray)
                    simulateForce=false;
                break;

            // Spray mode treats hovering as painting; the forwarded event already carries the
            // offset applied above.
            case MotionEvent.ACTION_HOVER_MOVE:


                if(mConfig_SimulateSpray) {

                    paintAction = 2;    //moving
                    simulateForce = true;

                    if (eventX > 0 && eventY > 0 && eventX < mDisplayBitmap.getWidth() && eventY < mDisplayBitmap.getHeight()) {
                        mLastSpenPointerX = eventX;
                        mLastSpenPointerY = eventY;
                        ev.setAction(MotionEvent.ACTION_MOVE);
                        MyActivity.s_Activity.onTouch(this, ev);
                    }

                }
                break;

            // A hover enter is forwarded as DOWN but leaves paintAction at 0, so painting starts
            // on the first hover move.
            case MotionEvent.ACTION_HOVER_ENTER:

                if(mConfig_SimulateSpray) {

                    simulateForce = true;

                    if (eventX > 0 && eventY > 0 && eventX < mDisplayBitmap.getWidth() && eventY < mDisplayBitmap.getHeight()) {
                        mLastSpenPointerX = eventX;
                        mLastSpenPointerY = eventY;
                        ev.setAction(MotionEvent.ACTION_DOWN);
                        MyActivity.s_Activity.onTouch(this, ev);
                    }

                }
                break;

            case MotionEvent.ACTION_HOVER_EXIT:

                if(mConfig_SimulateSpray) {

                    paintAction = 3;    //up
                    simulateForce = true;

                    ev.setLocation(mLastSpenPointerX + MyActivity.s_Activity.mDrawingViewX, mLastSpenPointerY + MyActivity.s_Activity.mDrawingViewY);
                    ev.setAction(MotionEvent.ACTION_UP);
                    MyActivity.s_Activity.onTouch(this, ev);
                }

                break;

            default:
                break;
        }

        switch (paintAction)
        {
            case 0:
                //NOP
                break;

            case 1: //DOWN
                // A new stroke: the sentinel last point makes Draw stamp a single point first.
                mHasPaint=true;
                mX=((int)eventX);
                mY=((int)eventY);
                mLastX=99999;
                mLastY=99999;

                if(simulateForce && mConfig_SimulateSpray)
                    mBrushForce=1;
                else
                    mBrushForce=0;
                break;

            case 2: //MOVE
                mHasPaint=true;
                mX=((int)eventX);
                mY=((int)eventY);
                if(simulateForce) {
                    // Force grows while the point moves less than 5 pixels in total since the last
                    // drawn point. Example: from (100,100) to (102,101) the sum is 3, so force
                    // rises by one and the next stamp uses the next brush column.
                    if ((Math.abs(mLastX - mX) + Math.abs(mLastY - mY)) < 5) {
                        mBrushForce++; //Brush force is incremented for the next samples
                    }
                }
                else
                    mBrushForce=0;

                break;

            case 3: //UP
                mHasPaint=false;
                // The sentinel point and the cleared paint flag stop drawing until the next DOWN.
                // With spray on, only a hover exit arrives here with simulateForce still true,
                // which sets the force to 1.
                mX=99999;
                mY=99999;
                mLastX=99999;
                mLastY=99999;

                if(simulateForce && mConfig_SimulateSpray)
                    mBrushForce=1;
                else
                    mBrushForce=0;
                break;
        }

        return true;
    }
}
