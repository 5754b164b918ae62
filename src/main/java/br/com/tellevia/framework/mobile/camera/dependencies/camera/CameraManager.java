/*
 * Keeps one process-wide instance in a static field: init replaces it, and get returns it, which
 * is null before any init. A caller opens the camera with openDriver and then calls
 * requestPreviewFrame repeatedly, since its callback fires once per request. Each byte frame
 * becomes a source through buildLuminanceSource, and closeDriver stops and releases the camera.
 * The preview size read when opening is the only geometry buildLuminanceSource uses, so it must
 * follow a successful openDriver.
 */
package br.com.tellevia.framework.mobile.camera.dependencies.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

import br.com.tellevia.framework.mobile.camera.dependencies.config.ZXingLibConfig;

/**
 * The one camera of the scanners: opens it onto the preview surface, hands out preview frames one
 * at a time and turns a frame into the luminance image zxing decodes.
 */
@SuppressWarnings("deprecation")
public final class CameraManager
{
   private static CameraManager cameraManager;

   private final ZXingLibConfig config;
   private Camera               camera;
   private Camera.Size          tamanhoPreview;

   private CameraManager(ZXingLibConfig config)
   {
      this.config = config;
   }

   /**
    * Replaces the manager with one for this configuration. The preview fills the container, so
    * its size is not needed here.
    */
   public static void init(Context context, FrameLayout container, ZXingLibConfig config)
   {
      cameraManager = new CameraManager(config);
   }

   public static CameraManager get()
   {
      return cameraManager;
   }

   /**
    * Opens the front or back camera (useFrontCam), shows its preview on the holder turned to the
    * display rotation (Surface.ROTATION_*), and lights the torch when useFrontLight is set. Does
    * nothing if already open.
    */
   public void openDriver(int displayRotation, SurfaceHolder holder) throws IOException
   {
      if (camera != null)
         return;

      int faceProcurada = config.useFrontCam ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
      Camera.CameraInfo info = new Camera.CameraInfo();
      // Takes the first camera whose facing matches; if none matches, the loop leaves id equal to
      // total.
      int id = 0, total = Camera.getNumberOfCameras();
      for (; id < total; id++)
      {
         Camera.getCameraInfo(id, info);
         if (info.facing == faceProcurada)
            break;
      }
      if (id == total)
         throw new IOException("Camera " + (config.useFrontCam ? "frontal" : "traseira") + " nao encontrada.");

      Camera aberta = Camera.open(id);
      try
      {
         aberta.setPreviewDisplay(holder);
         // Rotation index times 90, so Surface.ROTATION_90 (1) becomes 90 degrees.
         int graus = displayRotation * 90;
         // Front cameras mirror, so their angle is counted the other way. Orientation 270 at
         // rotation 1 gives (360 - 0) % 360 = 0; a back camera with orientation 90 at rotation 3
         // gives (90 - 270 + 360) % 360 = 180.
         aberta.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
               ? (360 - (info.orientation + graus) % 360) % 360
               : (info.orientation - graus + 360) % 360);

         Camera.Parameters parametros = aberta.getParameters();
         List<String> modosFlash = parametros.getSupportedFlashModes();
         // The torch is set only when the camera lists it; otherwise the parameters are left
         // untouched.
         if (config.useFrontLight && modosFlash != null && modosFlash.contains(Camera.Parameters.FLASH_MODE_TORCH))
         {
            parametros.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            aberta.setParameters(parametros);
         }
         // The size in which frames will be delivered; buildLuminanceSource relies on it matching
         // every frame.
         tamanhoPreview = parametros.getPreviewSize();
         aberta.startPreview();
      }
      catch (IOException | RuntimeException e)
      {
         // On any failure the camera is released and the field stays null, so a later openDriver
         // can try again.
         aberta.release();
         throw e;
      }
      camera = aberta;
   }

   public void closeDriver()
   {
      if (camera != null)
      {
         // The callback is cleared before stopping so that no queued frame callback runs once the
         // camera is closed.
         camera.setPreviewCallback(null);
         camera.stopPreview();
         camera.release();
         // Null lets openDriver open the camera again; tamanhoPreview keeps the last size.
         camera = null;
      }
   }

   /** The next preview frame goes to callback; ignored while the camera is closed. */
   public void requestPreviewFrame(Camera.PreviewCallback callback)
   {
      // One-shot: the callback gets only the next frame, so each frame must be requested again.
      if (camera != null)
         camera.setOneShotPreviewCallback(callback);
   }

   /** The luminance (Y) plane of an NV21 preview frame, whole. */
   public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data)
   {
      // The crop is the whole frame from its top-left corner, not mirrored; a call before
      // openDriver has no size to use.
      return new PlanarYUVLuminanceSource(data, tamanhoPreview.width, tamanhoPreview.height,
            0, 0, tamanhoPreview.width, tamanhoPreview.height, false);
   }
}
