/*
 * Runs a request, decode, repeat loop over camera preview frames. startDecoding asks CameraManager
 * for one frame, the one-shot callback posts its luminance source to a private HandlerThread, and
 * decodificar reports success or failure as messages that tratarMensagem handles on the main
 * looper. A miss asks for the next frame, so at most one frame is in flight at a time. A success
 * is delivered by entregar, and the loop then waits for CONTINUAR. The decoding flag, shared by
 * the callback and the message handler, turns late frames and messages into no-ops once
 * stopDecoding runs, and the TEMPO_ESGOTADO timer, re-armed by each startDecoding, ends a read
 * that finds nothing.
 */
package br.com.tellevia.framework.mobile.camera;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Pair;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Reads barcodes from the camera's preview frames for a TelleviaScanner: frames are decoded one at
 * a time on a thread of their own, in the formats of TIPOCODIGO (all when empty).
 *
 * What arrives on the Handler given to TelleviaScanner.lerCodigoDeBarrasAssincrono:
 * - what CODIGO_LIDO: obj is the text read (String); getData().getString(TIPO_CODIGO) is its
 *   format, named as in TIPOCODIGO ("QR_CODE", "EAN_13", ...). Reading goes on after
 *   PAUSA_APOS_LEITURA ms, until finalizarLeitura.
 * - what TEMPO_ESGOTADO: nothing was read within TIMEOUTLEITURA ms; the read is ended (camera
 *   closed) and lerCodigoDeBarrasAssincrono starts a new one.
 */
public final class TelleviaDecoder
{
   public static final int    CODIGO_LIDO        = 1;
   public static final int    TEMPO_ESGOTADO     = 2;
   public static final String TIPO_CODIGO        = "TIPOCODIGO";

   public static final long   PAUSA_APOS_LEITURA = 1000;

   // mensagens da thread de decodificacao e do proprio decoder
   private static final int   DECODIFICADO       = 11;
   private static final int   NAO_DECODIFICADO   = 12;
   private static final int   CONTINUAR          = 13;

   /**
    * Milliseconds used for both the beep tone and the vibration.
    */
   private static final int   DURACAO_BEEP       = 150;

   private final TelleviaScanner       scanner;
   private final TelleviaConfigScanner conf;
   /**
    * A single reader, reset after every frame and used only on the decoding thread.
    */
   private final MultiFormatReader     leitor = new MultiFormatReader();
   private final Handler               handler;

   /**
    * Created on the first startDecoding and quit by stopDecoding, so the next start makes a fresh
    * thread.
    */
   private HandlerThread               threadDecodificacao;
   private Handler                     handlerDecodificacao;
   private ToneGenerator               beep;
   /**
    * Gate checked by both the frame callback and the message handler; false drops frames and
    * pending messages.
    */
   private boolean                     decoding;

   @SuppressWarnings("deprecation")
   private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback()
   {
      @Override
      public void onPreviewFrame(byte[] data, Camera camera)
      {
         // A frame that arrives after stopDecoding is dropped before it touches the decoding
         // handler, which stopDecoding has set to null.
         if (!decoding)
            return;
         // The source is built before posting, using the preview size that CameraManager read when
         // it opened the camera.
         final PlanarYUVLuminanceSource fonte = scanner.getCameraManager().buildLuminanceSource(data);
         handlerDecodificacao.post(new Runnable()
         {
            @Override
            public void run()
            {
               decodificar(fonte);
            }
         });
      }
   };

   TelleviaDecoder(TelleviaScanner scanner, TelleviaConfigScanner conf)
   {
      this.scanner = scanner;
      this.conf    = conf;
      // Every message this decoder schedules for itself (timeout, pause, outcomes) is handled by
      // tratarMensagem on the main looper.
      handler      = new Handler(Looper.getMainLooper(), this::tratarMensagem);

      Map<DecodeHintType, Object> dicas = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
      // An empty tipoCodigo sets no POSSIBLE_FORMATS hint, so the reader tries every format it
      // supports.
      if (!conf.tipoCodigo.equals(""))
      {
         List<BarcodeFormat> formatos = new ArrayList<BarcodeFormat>();
         // Names must match BarcodeFormat constants exactly, with no spaces around the commas; an
         // unknown name makes valueOf throw IllegalArgumentException during construction.
         for (String tipo : conf.tipoCodigo.split(","))
            formatos.add(BarcodeFormat.valueOf(tipo));
         dicas.put(DecodeHintType.POSSIBLE_FORMATS, formatos);
      }
      leitor.setHints(dicas);
   }

   /** Runs on the decoding thread; the outcome goes back to the main thread. */
   private void decodificar(PlanarYUVLuminanceSource fonte)
   {
      Result resultado = null;
      try
      {
         // With reverseImage set, the inverted source is decoded instead of the frame as captured.
         resultado = leitor.decodeWithState(new BinaryBitmap(new HybridBinarizer(conf.reverseImage ? fonte.invert() : fonte)));
      }
      catch (ReaderException eE)
      {
         // nenhum codigo neste quadro
      }
      finally
      {
         // Reset in finally so that reader state from this frame, found or not, does not carry
         // into the next one.
         leitor.reset();
      }

      if (resultado == null)
      {
         // A miss goes back as NAO_DECODIFICADO, which tratarMensagem answers by requesting the
         // next frame.
         Message.obtain(scanner.getHandler(), NAO_DECODIFICADO).sendToTarget();
         return;
      }
      // A reduced grey copy of the frame becomes the picture shown in the viewfinder after a read.
      Bitmap imagem = Bitmap.createBitmap(fonte.renderThumbnail(), fonte.getThumbnailWidth(),
            fonte.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
      Message.obtain(scanner.getHandler(), DECODIFICADO, Pair.create(resultado, imagem)).sendToTarget();
   }

   @SuppressWarnings("unchecked")
   private boolean tratarMensagem(Message msg)
   {
      // Returning true consumes the message, so anything that arrives after stopDecoding is
      // swallowed.
      if (!decoding)
         return true;

      switch (msg.what)
      {
         case NAO_DECODIFICADO:
            // No new frame is requested after a success, so the loop stays idle until CONTINUAR
            // arrives.
            scanner.getCameraManager().requestPreviewFrame(previewCallback);
            break;
         case DECODIFICADO:
            Pair<Result, Bitmap> lido = (Pair<Result, Bitmap>) msg.obj;
            entregar(lido.first.getText(), lido.first.getBarcodeFormat().name(), lido.second);
            break;
         case CONTINUAR:
            scanner.continueLeitura();
            break;
         case TEMPO_ESGOTADO:
            // The callback handler is read before finalizarLeitura runs, and the timeout is
            // forwarded only when a handler is set.
            Handler destino = scanner.getCallBackHandle();
            scanner.finalizarLeitura();
            scanner.setStatusText("Tempo de leitura esgotado");
            if (destino != null)
               Message.obtain(destino, TEMPO_ESGOTADO).sendToTarget();
            break;
      }
      return true;
   }

   @SuppressWarnings("deprecation")
   private void entregar(String texto, String formato, Bitmap imagem)
   {
      // Cancels the timeout so the pause after a read never counts as idle time; startDecoding
      // arms a fresh one when reading resumes.
      handler.removeMessages(TEMPO_ESGOTADO);
      scanner.getViewfinderView().drawResultBitmap(imagem);
      scanner.setStatusText(texto);

      Activity act = scanner.getParentActivity();
      if (conf.playBeepOnDecoded)
      {
         // The tone generator is made on first use and kept until stopDecoding releases it.
         if (beep == null)
            beep = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
         beep.startTone(conf.idBeepCode, DURACAO_BEEP);
      }
      if (conf.vibrateOnDecoded)
         ((Vibrator) act.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(DURACAO_BEEP);
      // The clip is labelled with the format name and holds the text read.
      if (conf.copyToClipboard)
         ((ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(formato, texto));

      Handler destino = scanner.getCallBackHandle();
      if (destino != null)
      {
         // The text goes in obj, and the format name rides in the data bundle under TIPO_CODIGO.
         Message msg = Message.obtain(destino, CODIGO_LIDO, texto);
         msg.getData().putString(TIPO_CODIGO, formato);
         msg.sendToTarget();
      }
      // After PAUSA_APOS_LEITURA (1000 ms), CONTINUAR hands control to scanner.continueLeitura.
      handler.sendEmptyMessageDelayed(CONTINUAR, PAUSA_APOS_LEITURA);
   }

   /**
    * Asks the open camera for frames and starts counting TIMEOUTLEITURA; also resumes after a
    * result.
    */
   void startDecoding()
   {
      // Set before the first frame request so the callback accepts that frame.
      decoding = true;
      if (threadDecodificacao == null)
      {
         threadDecodificacao = new HandlerThread("TelleviaDecoder");
         threadDecodificacao.start();
         handlerDecodificacao = new Handler(threadDecodificacao.getLooper());
      }
      // Clearing any pending CONTINUAR and the old timeout before arming a new one keeps a single
      // timer. For example, a start 1000 ms after a read with timeoutLeitura 10000 fires at most
      // one TEMPO_ESGOTADO, 10000 ms later.
      handler.removeMessages(CONTINUAR);
      handler.removeMessages(TEMPO_ESGOTADO);
      handler.sendEmptyMessageDelayed(TEMPO_ESGOTADO, conf.timeoutLeitura);
      scanner.getCameraManager().requestPreviewFrame(previewCallback);
   }

   void stopDecoding()
   {
      // Cleared first so that any decode result still in flight is ignored when it arrives.
      decoding = false;
      // A null token removes every pending message and runnable of this handler, including
      // CONTINUAR and the timeout.
      handler.removeCallbacksAndMessages(null);
      if (threadDecodificacao != null)
      {
         // quit discards work still queued on the decoding thread.
         threadDecodificacao.quit();
         threadDecodificacao  = null;
         handlerDecodificacao = null;
      }
      if (beep != null)
      {
         beep.release();
         beep = null;
      }
   }

   boolean isDecoding()
   {
      return decoding;
   }

   Handler getHandler()
   {
      return handler;
   }
}
