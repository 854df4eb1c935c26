/*
 * A page with a device-name field and a stored password that paints a gray plug image onto a
 * SurfaceView. drawBackground decodes the image, builds a scale-and-center matrix from the surface
 * size on its first call, and draws over a white fill; later calls reuse that matrix. Visibility
 * changes either focus the name field with the keyboard or hide the keyboard, and these, like
 * toasts, are posted to the view's message queue so they run on the UI thread after the current
 * event. The page is its surface's callback: creation paints white and detaching unregisters it.
 */
package com.garmetra.edismart.main.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.garmetra.edismart.R;

public class APMode_ChangeDefaultPage extends FrameLayout implements SurfaceHolder.Callback{
    //*************************************************
    // Variables
    //*************************************************
    private Matrix imageMatrix;
    /**
     * Set together in computeScale from the first drawn bitmap and the surface size at that
     * moment.
     */
    private int offsetX;
    private int offsetY;
    private float scale;
    private int viewWidth;
    private int viewHeight;
    private SurfaceView surfaceView;
    private EditText deviceNameEdit;
    private String password;

    //*************************************************
    // ViewPage Lifecycle Trigger
    //*************************************************
    @Override
    protected void onVisibilityChanged(View changedView, int visibility)
    {
        super.onVisibilityChanged(changedView, visibility);

        // isShown also requires every ancestor to be visible, so a page hidden by its parent hides
        // the keyboard.
        if(visibility == View.VISIBLE && this.isShown())
        {
            requestFocusLater(deviceNameEdit);
        }
        else
        {
            hideKeyboardLater();
        }
    }

    @Override
    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        // Unregisters so the holder no longer calls back into a detached page.
        surfaceView.getHolder().removeCallback(this);
    }

    //*************************************************
    // View Layout
    //*************************************************

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    //*************************************************
    // View
    //*************************************************
    public void drawBackground() {
        Bitmap bmp = BitmapFactory.decodeResource(getResources() ,R.drawable.m_smartplug_gray);
        // Computed only once; later draws reuse the first matrix even if the surface size has
        // changed.
        if(imageMatrix==null)
            computeScale(bmp);
        Canvas canvas = surfaceView.getHolder().lockCanvas();
        // lockCanvas returns null when the surface is not ready, and drawing is then skipped.
        if(canvas!=null){
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bmp, imageMatrix, null);
            // Posting releases the lock taken above; each successful lock needs this call.
            surfaceView.getHolder().unlockCanvasAndPost(canvas);
        }
    }

    private void computeScale(Bitmap bmp){
        viewWidth = surfaceView.getWidth();
        viewHeight = surfaceView.getHeight();
        //computing default scale value
        int nBmpHeight = bmp.getHeight();
        int nBmpWidth = bmp.getWidth();

        // The first branch holds only when the bitmap and view sizes are equal, and scale is then
        // one. The second catches any height difference, so the width branch
        // runs only when the heights match and the widths differ.
        if(nBmpHeight <= viewHeight && viewHeight <= nBmpHeight
                && nBmpWidth <= viewWidth && viewWidth <= nBmpWidth){
            //no scaling needed
            scale = 1f;
        }
        else if(nBmpHeight > viewHeight || viewHeight > nBmpHeight){
            //scale to viewHeight
            scale = (float) ((viewHeight * 1.0) / (nBmpHeight * 1.0));
        }
        else {
            //scale to viewWidth
            scale = (float) ((viewWidth * 1.0) / (nBmpWidth * 1.0));
        }

        //计算默认位置
        offsetX = (int) (viewWidth - scale * bmp.getWidth()) / 2;
        // Example: a 200x100 bitmap in a 400x300 surface has different heights, so scale is 3.0;
        // offsetX is (400-600)/2 = -100 and offsetY is 0, centering the 600x300 image and cropping
        // it on both sides.
        offsetY = (int) (viewHeight - scale * bmp.getHeight()) / 2;

        //设定默认缩放比例和位置
        imageMatrix = new Matrix();
        // Scale is applied before the translate, so the offsets are in surface pixels and are not
        // themselves scaled.
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate(offsetX, offsetY);
    }

    //*************************************************
    // Model
    //*************************************************

    public void setDeviceName(String name){
        deviceNameEdit.setText(name);
    }

    public String getDeviceName(){
        return deviceNameEdit.getText().toString();
    }

    public String getPassword() {
        // Held only in this field; no view on the page shows it.
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    //********************************************
    //        Display Message
    //********************************************
    public void showLoginError()
    {
        // Shows the toast, then refocuses the name field so it can be corrected.
        postToast(getResources().getString(R.string.m_incorrect_login));
        requestFocusLater(deviceNameEdit);
    }

    public void postToast(final String message)
    {
        // Posting lets callers on any thread request a toast; it appears when the UI thread runs
        // the queue.
        post(()-> showToast(message));
    }
    private void showToast(final String message)
    {
        Toast aToast = Toast.makeText(this.getContext(), message ,Toast.LENGTH_SHORT);
        aToast.setGravity(Gravity.CENTER , 0 , 0);
        aToast.show();
    }

    //*************************************************
    //		  Keyboard Control
    //*************************************************
    public void requestFocusLater(final EditText edt)
    {
        post(() -> focusAndShowKeyboard(edt));
    }
    private void focusAndShowKeyboard(final EditText edt)
    {
        EditText edtText = edt;
        // A null argument falls back to the name field.
        if(edtText == null)
            edtText = deviceNameEdit;
        edtText.requestFocus();
        // Selecting all the text makes the first keystroke replace the current name.
        edtText.selectAll();
        InputMethodManager inputManager = (InputMethodManager) edtText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(edtText, 0);
    }

    public void hideKeyboardLater()
    {
        post(()-> hideKeyboard());
    }
    private void hideKeyboard()
    {
        InputMethodManager inputManager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses this page's window token, so it closes the soft keyboard for the window holding the
        // page.
        inputManager.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }
//*************************************************
//        Implement SurfaceHolder.Callback
//*************************************************

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Paints white at creation so the surface shows white until drawBackground draws the
        // image.
        Canvas canvas = holder.lockCanvas();
        canvas.drawColor(Color.WHITE);
        holder.unlockCanvasAndPost(canvas);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    protected APMode_ChangeDefaultPage() {
        super(null);
    }
}
