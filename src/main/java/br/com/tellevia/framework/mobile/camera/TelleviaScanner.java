package br.com.tellevia.framework.mobile.camera;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import br.com.tellevia.framework.mobile.camera.dependencies.ISendHandler;
import br.com.tellevia.framework.mobile.camera.dependencies.ViewfinderView;
import br.com.tellevia.framework.mobile.camera.dependencies.camera.CameraManager;
import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.exception.TelleviaScanException;

/**
 * Puts a camera preview, viewfinder and status line into the caller's FrameLayout and drives a
 * TelleviaDecoder. With trataExcecao false, failures come back as -1 or null instead of being
 * thrown.
 */
public class TelleviaScanner implements ISendHandler, SurfaceHolder.Callback
{

   private ViewfinderView          viewfinderView;
   private FrameLayout             container;
   private TextView                statusView;
   private SurfaceView             surface;

   private TelleviaDecoder           decoder;

   // Configuracao padrao do decoder
   private TelleviaConfigScanner     conf;

   private Activity                parentAct;

   private Handler                 lerCodigoHandler;

   private boolean                 leituraEmCurso;

   /**
    * Static because CameraManager is reached through static calls; this serializes the camera
    * start across all scanners.
    */
   private static Object           objSync      = new Object();

   private String                  nomeFachada  = "TelleviaScanner";

   /**
    * Messages go to the Android log at debug level, tagged with nomeFachada.
    */
   private void log(int nivel, String mensagem)
   {
      Log.d(nomeFachada,mensagem);
   }

   private TelleviaScanner(Activity pActivity, FrameLayout container,
         String cpyNomeFachada, TelleviaConfigScanner configDefault)
   {
      // Assigned first so the log call below already uses the caller's tag.
      nomeFachada = cpyNomeFachada;
      log (1,"Faz novo Scanner");

      leituraEmCurso = false;
      parentAct = pActivity;
      conf = configDefault;
      this.container=container;

      decoder = new TelleviaDecoder(this, conf);

      CameraManager.init(parentAct.getApplication(),container,conf);

      statusView = new TextView(parentAct, null);
      viewfinderView = new ViewfinderView(parentAct);
      surface = new SurfaceView(parentAct);

      SurfaceHolder surfaceHolder = surface.getHolder();
      surfaceHolder.addCallback(this);
      // Camera preview needs this on old Android versions; newer versions ignore it.
      surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

      //posicao: mais para baixo
      container.addView(surface);
      // FrameLayout draws later children on top, so the viewfinder and status text overlay the
      // preview.
      container.addView(viewfinderView);
      container.addView(statusView);

      //Cores
      statusView.setTextColor(Color.WHITE);

      statusView.setGravity(Gravity.CENTER_HORIZONTAL);

      //MENSAGEM
      log (16,"Novo Scanner criado!");
   }

   public static TelleviaScanner inicializar(Activity activity,
         FrameLayout container) throws TelleviaScanException
   {
      return inicializar(activity,container,"SCANNER","");
   }

   /**
    * The third argument is the log tag; the configuration is the default one.
    */
   public static TelleviaScanner inicializar(Activity activity,
         FrameLayout container, String nomeFachada) throws TelleviaScanException
   {
      return inicializar(activity,container,nomeFachada,"");
   }


   /**
    * Returns null when construction fails and the error is swallowed, so callers must check for
    * null.
    */
   public static TelleviaScanner inicializar(Activity activity,
         FrameLayout container, String nomeFachada, String txtConfiguracao)
         throws TelleviaScanException
   {

      TelleviaScanner theScanner = null;

      try 
      {
         nomeFachada   = (nomeFachada==null ? "SCANNER" : nomeFachada);
         TelleviaConfigScanner conf = TelleviaScanner.initConfs(txtConfiguracao,new TelleviaConfigScanner());
         theScanner = new TelleviaScanner(activity,container,nomeFachada,conf);
      }
      catch (TelleviaScanException e)
      {
         // procura pela palavra-chave TRATAEXCECAO=TRUE
         int idx       = txtConfiguracao.indexOf("TRATAEXCECAO");
         // Parsing failed, so TRATAEXCECAO is looked up in the raw text; the key search is
         // case-sensitive.
         boolean param = false;
         if (idx!=-1)
         {
            //procura por um positivo
            txtConfiguracao = txtConfiguracao.substring(idx);           
            // For "@SCAN(X=1;TRATAEXCECAO=true)" the text after the key's first "=" is "true)". It
            // starts with TRUE once uppercased, so the error propagates.
            param = txtConfiguracao.substring(txtConfiguracao.indexOf("=")+1).toUpperCase().startsWith("TRUE");
         }

         if (param)
            throw e; //propaga a excecao

         //PONTO EXCLUSIVO PARA O TRATAMENTO DE EXCECOES GRAVES. AS DEMAIS SERAO TRATADAS COMO WARNINGS E SERAO IGNORADAS,
         //CASO O PROGRAMADOR NAO TENHA SOLICITADO QUE SEJAM TRATADAS
      }
      catch (Exception e)
      {
         //procura pela palavra chave
         int idx       = txtConfiguracao.indexOf("TRATAEXCECAO");
         boolean param = false;
         if (idx!=-1)
         {
            //procura por um positivo
            txtConfiguracao = txtConfiguracao.substring(idx); 
            param = txtConfiguracao.substring(txtConfiguracao.indexOf("=")+1).toUpperCase().startsWith("TRUE");
         }

         if (param)
            throw new TelleviaException("Nao pode construir o Scaner.[CAUSE : "+e.getMessage()+ "]");

         //PONTO EXCLUSIVO PARA O TRATAMENTO DE EXCECOES GRAVES. AS DEMAIS SERAO TRATADAS COMO WARNINGS E SERAO IGNORADAS,
         //CASO O PROGRAMADOR NAO TENHA SOLICITADO QUE SEJAM TRATADAS
      }

      return theScanner;
   }


   private static TelleviaConfigScanner initConfs(String txtConfiguracao,TelleviaConfigScanner configuracao) throws TelleviaScanException
   {
      int nrIdxAbre,nrIdxFecha;

      if (txtConfiguracao.equals(""))
      {
         return configuracao;
      }

      if (!txtConfiguracao.startsWith("@"))
      {
         throw new TelleviaScanException("Nao foi encontrado um identificador de configuracao inciado por '@'.");
      }

      int nrIdxScan = txtConfiguracao.indexOf("@SCAN");

      if (nrIdxScan == -1)
      {
         throw new TelleviaScanException("Identificador de Scan nao encontrado!");
      }

      txtConfiguracao = txtConfiguracao.substring(nrIdxScan);

      nrIdxAbre     = txtConfiguracao.indexOf("(");
      nrIdxFecha    = txtConfiguracao.indexOf(")");

      if (nrIdxAbre==-1 || nrIdxFecha==-1)
      {
         throw new TelleviaScanException("Formatacao incorreta. Nao foi identificado o '(' e o ')' que delimitam o identificador de configuracao @SCAN");
      }

      txtConfiguracao = txtConfiguracao.substring(0,nrIdxFecha+1);
      // "@SCAN(A=1;B=2)" splits to ["", "", "A=1", "B=2"], so parameters start at index 2 and are
      // reported as i-1. "@SCAN()" yields no pieces and is rejected.
      String parametros[] = txtConfiguracao.split("@SCAN|\\(|\\)|;");

      if (parametros.length<3)        
         throw new TelleviaScanException("Nao foi encontrado parametros para o identificador @SCAN. Pelo menos um deve ser configurado.");

      for (int i = 2; i < parametros.length; i++)
      {
         if (parametros[i].trim().equals(""))
            throw new TelleviaScanException("Parametro de inicializacao incorreto! Cheque o parametro "+(i-1)+" do identificador @SCAN.");

         String[] keyValue = parametros[i].split("=");

         // Rejects values containing "=" and pairs with an empty value such as "A=".
         if (keyValue.length != 2)
            throw new TelleviaScanException("Parametro de inicializacao incorreto! Cheque o parametro "+(i-1)+" do identificador @SCAN.");

         // Keys are case-insensitive; values keep their case.
         String chave   = keyValue[0].toUpperCase().trim();
         String valor   = keyValue[1].trim();

         // Applied in order on the object passed in; a failure leaves the earlier parameters
         // already set.
         configuracao.defineConfiguracao(chave,valor);
      }

      return configuracao;
   }

   @Override
   public void surfaceCreated(SurfaceHolder holder) {
   }

   @Override
   public void surfaceChanged(SurfaceHolder holder, int format, int width,
         int height) {
   }

   /**
    * Clears leituraEmCurso so the next asynchronous read reopens the camera.
    */
   @Override
   public void surfaceDestroyed(SurfaceHolder holder) {
      // a superficie foi destruida: encerra a leitura
      finalizarLeitura();
   }

   /**
    * Returns 0 at once; the result arrives on pCallbackHandler. Calling again while reading only
    * replaces the handler.
    */
   public int lerCodigoDeBarrasAssincrono(Handler pCallbackHandler) throws TelleviaScanException
   {
      int errorCode = 0;
      try
      {
         //MENSAGEM
         log (256,"Lendo Assincronamente...");

         // Método não bloqueante: o resultado é entregue pelo callback.

         lerCodigoHandler = pCallbackHandler;
         synchronized (objSync)
         {
            // Set before opening, so repeated calls do not open the driver twice.
            if (!leituraEmCurso)
            {
               leituraEmCurso = true;
               resetStatusView();

               log (256,"Iniciando Camera...");

               int rotation    = parentAct.getWindowManager().getDefaultDisplay().getRotation();

               //VERIFICAR SE HOUVE UM POSSIVEL DESTROY DO CAMERA MANAGER
               if((CameraManager.get()) == null)
               {
                  // CameraManager may have been torn down since construction; it is rebuilt with
                  // the current conf.
                  CameraManager.init(parentAct.getApplication(),container,conf);
               }

               CameraManager.get().openDriver(rotation, surface.getHolder() );

               log (256,"Iniciando Decode...");
               decoder.startDecoding();
            }
         }         
      }
      catch (Exception eE)
      {
         leituraEmCurso = false;
         if (conf.trataExcecao)
            throw new TelleviaException("Falha na inicializacao da leitura.[CAUSE : "+eE.getMessage()+ "]");
         else
            errorCode = -1;
      }

      return errorCode;
   }

   /**
    * Every step is null-guarded, so this can be called when no read was started. Clearing
    * leituraEmCurso lets a later read restart the camera.
    */
   public int finalizarLeitura() throws TelleviaScanException
   {
      //FUNCAO DEVE RETORNAR CODIGOS DE ERRO
      int errorCode = 0;

      try
      {
         leituraEmCurso = false;

         if (decoder != null) 
         {
            decoder.stopDecoding();
         }

         if (CameraManager.get() != null) 
         {
            CameraManager.get().closeDriver();
         }

         // Removes any result image left from the previous read.
         viewfinderView.drawResultBitmap(null);
      }
      catch (Exception eE)
      {
         if (conf.trataExcecao)
            throw new TelleviaException("Falha na finalizacao da leitura.[CAUSE : "+eE.getMessage()+ "]");
         else
            errorCode = -1;
      }

      return errorCode;
   }

   ViewfinderView getViewfinderView() {
      return viewfinderView;
   }

   CameraManager getCameraManager() {
      return CameraManager.get();
   }

   TelleviaDecoder getDecode() {
      return decoder;
   }

   Activity getParentActivity() {
      return parentAct;
   }

   void setStatusText(String pTexto) {
      statusView.setText(pTexto);
   }

   @Override
   public Handler getHandler() {
      return decoder.getHandler();
   }

   /**
    * Null until the first lerCodigoDeBarrasAssincrono call.
    */
   Handler getCallBackHandle()
   {
      return lerCodigoHandler;
   }

   void resetStatusView() {
      statusView.setText("Pronto para Ler o Codigo de barras...");
      statusView.setVisibility(View.VISIBLE);
      viewfinderView.setVisibility(View.VISIBLE);
   }

   void drawViewfinder() {
      if (decoder.isDecoding())
         viewfinderView.drawViewfinder();
   }

   /**
    * Resumes decoding after a result without reopening the camera.
    */
   void continueLeitura() {
      resetStatusView();
      decoder.startDecoding();
      viewfinderView.drawViewfinder();
   }

   /**
    * Returns 0 only when every step succeeded; otherwise it returns -1, or throws if trataExcecao
    * is set. conf is changed in place before any restart.
    */
   public int confParametros(String txtConfiguracao) throws TelleviaScanException
   {
      int errorCode = -1;
      //FUNCAO DEVE RETORNAR CODIGOS DE ERRO

      try
      {
         boolean leituraAtiva = false;

         //Controla configuracao
         conf = TelleviaScanner.initConfs(txtConfiguracao,conf);

         // An active read is stopped, then restarted with the previous handler so the new decoder
         // and CameraManager use the updated conf.
         if (decoder.isDecoding())
         {
            finalizarLeitura();
            leituraAtiva = true;
         }
         // Replaced even when idle so the next read uses the new settings.
         decoder = new TelleviaDecoder(this, conf);
         CameraManager.init(parentAct.getApplication(),container,conf);

         if (leituraAtiva)
            lerCodigoDeBarrasAssincrono(lerCodigoHandler);

         errorCode = 0;
      }
      catch (TelleviaScanException eE)
      {
         // Checked after parsing, so order matters on a fresh configuration:
         // "@SCAN(TRATAEXCECAO=TRUE;IDBEEPCODE=-1)" throws, while the reverse order returns -1.
         if ( conf.trataExcecao )
         {
            throw eE;
         }
      }
      catch (Exception eE)
      {
         //PONTO EXCLUSIVO PARA O TRATAMENTO DE EXCECOES GRAVES. AS DEMAIS SERAO TRATADAS COMO WARNINGS E SERAO IGNORADAS,
         //CASO O PROGRAMADOR NAO TENHA SOLICITADO QUE SEJAM TRATADAS
         if (conf.trataExcecao)
            throw new TelleviaException("Falha na configuracao de parametros.[CAUSE : "+eE.getMessage()+ "]");
      }

      return errorCode;
   }
   
   int lerCodigoDeBarras(String[] entrada, String[] saida) throws TelleviaScanException
   {
      return -1;
   }

}   // end class TelleviaScanner
