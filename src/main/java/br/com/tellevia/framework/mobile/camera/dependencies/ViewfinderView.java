/*
 * A custom View that repaints itself from one piece of state, the result bitmap. Null means live
 * reading; otherwise the captured code is shown. Both public methods only swap that state and call
 * invalidate, so the actual drawing happens on the next onDraw.
 */
package br.com.tellevia.framework.mobile.camera.dependencies;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * Overlay on the camera preview: darkens all but a centred frame and draws a red line across it
 * while reading, or the image of the code just read.
 */
public final class ViewfinderView extends View
{
   private final Paint paint = new Paint();
   private Bitmap      resultBitmap;

   public ViewfinderView(Context context)
   {
      super(context);
   }

   @Override
   protected void onDraw(Canvas canvas)
   {
      int largura = getWidth();
      int altura  = getHeight();
      // The frame covers the middle three quarters of the width and half of the height: on 800x480
      // it runs left 100, top 120, right 700, bottom 360.
      Rect frame  = new Rect(largura / 8, altura / 4, largura * 7 / 8, altura * 3 / 4);

      // The shade is darker while a result is shown.
      paint.setColor(resultBitmap != null ? 0xb0000000 : 0x60000000);
      canvas.drawRect(0, 0, largura, frame.top, paint);
      canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
      canvas.drawRect(frame.right, frame.top, largura, frame.bottom, paint);
      canvas.drawRect(0, frame.bottom, largura, altura, paint);

      if (resultBitmap != null)
      {
         // A null source rectangle scales the whole bitmap into the frame.
         canvas.drawBitmap(resultBitmap, null, frame, paint);
      }
      else
      {
         paint.setColor(Color.RED);
         int meio = frame.centerY();
         // A line three pixels tall, from one pixel above to two below the vertical centre.
         canvas.drawRect(frame.left, meio - 1, frame.right, meio + 2, paint);
      }
   }

   /** Back to reading: drops the last result image. */
   public void drawViewfinder()
   {
      resultBitmap = null;
      invalidate();
   }

   /** Shows the image of the code read; null clears it. */
   public void drawResultBitmap(Bitmap barcode)
   {
      resultBitmap = barcode;
      invalidate();
   }
}
