/*
 * A plain serializable holder of public boolean switches with defaults; only the beep starts
 * switched on.
 */
package br.com.tellevia.framework.mobile.camera.dependencies.config;

import java.io.Serializable;

/**
 * Scanner switches read by CameraManager (camera, light) and TelleviaDecoder (image, feedback
 * after a read).
 */
public class ZXingLibConfig implements Serializable
{
   private static final long serialVersionUID = 1L;

   // copia o texto lido para a area de transferencia
   public boolean copyToClipboard   = false;

   public boolean vibrateOnDecoded  = false;

   public boolean playBeepOnDecoded = true;

   // le codigos claros sobre fundo escuro
   public boolean reverseImage      = false;

   // liga a luz (flash) da camera durante a leitura
   public boolean useFrontLight     = false;

   /**
    * Picks the front camera; openDriver throws IOException when no camera faces that way.
    */
   public boolean useFrontCam       = false;
}
