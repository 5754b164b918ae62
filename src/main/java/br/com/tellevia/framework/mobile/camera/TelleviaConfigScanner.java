/*
 * Holds barcode-scanner settings: its own fields plus flags from ZXingLibConfig, each set by one
 * uppercase key/value call to defineConfiguracao. That method maps the key to a field, parses or
 * validates the text, and turns any failure into a logged TelleviaScanException. Barcode format
 * lists are checked against a static whitelist filled once when the class loads. The beep is off
 * unless a caller turns it on.
 */
package br.com.tellevia.framework.mobile.camera;

import br.com.tellevia.framework.mobile.camera.dependencies.config.ZXingLibConfig;
import br.com.tellevia.framework.mobile.exception.TelleviaScanException;
import br.com.tellevia.framework.mobile.log.TelleviaLogger;

import java.util.ArrayList;
import java.util.List;

public class TelleviaConfigScanner extends ZXingLibConfig
{
   /**
    * Shared by all instances. It is filled by the static block below, which runs after this
    * initializer because static initializers run in textual order.
    */
   private static List<String> lsCodigos = new ArrayList<String>();

   private static final long serialVersionUID = 2576460853721185154L;

   public static final String INTENT_KEY = "TelleviaConfigScanner";

   // Configuracoes que sao definidas pelo programador
   // -----------------------------------------------------------------------
   public boolean trataExcecao = false;

   public int idBeepCode       = 0;

   /**
    * defineConfiguracao only accepts values above zero for this field.
    */
   public int timeoutLeitura   = 10000;

   public String tipoCodigo    = "";

   // -----------------------------------------------------------------------

   public TelleviaConfigScanner()
   {
      // Runs after the superclass constructor, so the beep starts off whatever ZXingLibConfig
      // sets.
      super();
      // beep desligado por padrao
      playBeepOnDecoded = false;
   }

   private void log(int nivel, String mensagem)
   {
      TelleviaLogger.getReference().log( nivel, "TelleviaConfigScanner", mensagem);
   }

   /**
    * Keys must already be uppercase and match exactly. Boolean values never fail: anything but
    * "true", in any case, becomes false. Numeric parse errors and null arguments are rewrapped as
    * TelleviaScanException naming the parameter.
    */
   public void defineConfiguracao(String chaveScan, String txtValor) throws TelleviaScanException
   {
      // Names the parameter in the rewrapped error message. It stays empty if the key is null and
      // fails before any branch matches.
      String variavel = "";

      try
      {
         log (257,"Definindo um parametro ["+txtValor+"]");

         if (chaveScan.equals("COPYTOCLIPBOARD"))
         {
            variavel      = "CopyToClipBoard";
            // parseBoolean yields true only for "true", so "yes" or "1" quietly becomes false
            // instead of failing.
            copyToClipboard = Boolean.parseBoolean(txtValor.toLowerCase());
         }
         else
         if (chaveScan.equals("VIBRATEONDECODED"))
         {
            variavel      = "VibrateOnDecoded";
            vibrateOnDecoded = Boolean.parseBoolean(txtValor.toLowerCase());

         }
         else
         if (chaveScan.equals("PLAYBEEPONDECODED"))
         {
            variavel      = "PlayBeepOnDecoded";
            playBeepOnDecoded = Boolean.parseBoolean(txtValor.toLowerCase());
         }
         else
         if (chaveScan.equals("REVERSEIMAGE"))
         {
            variavel      = "ReverseImage";
            reverseImage = Boolean.parseBoolean(txtValor.toLowerCase());
         }
         else
         if (chaveScan.equals("LUZFRONTAL"))
         {
            variavel      = "LuzFrontal";
            useFrontLight = Boolean.parseBoolean(txtValor.toLowerCase());
         }
         else
         if (chaveScan.equals("TRATAEXCECAO"))
         {
            variavel      = "TrataExcecao";
            trataExcecao  = Boolean.parseBoolean(txtValor.toLowerCase());
         }
         else
         if (chaveScan.equals("CAMERAFRONTAL"))
         {
            variavel      = "CameraFrontal";
            useFrontCam   = Boolean.parseBoolean(txtValor.toLowerCase());
         }
         else
         if (chaveScan.equals("IDBEEPCODE"))
         {
            variavel      = "IdBeepCode";
            // A non-numeric value such as "abc" throws NumberFormatException, which the generic
            // catch rewraps with "IdBeepCode".
            idBeepCode    = Integer.parseInt(txtValor);
            if (idBeepCode<0)
            {
               throw new TelleviaScanException("[TelleviaScaner] Parametro IDBEEPCODE["+idBeepCode+"] esta mal formatado!");
            }
         }
         else if (chaveScan.equals("TIMEOUTLEITURA"))
         {
            variavel      = "TimeoutLeitura";
            timeoutLeitura = Integer.parseInt(txtValor);

            if (timeoutLeitura<=0)
            {
               throw new TelleviaScanException("[TelleviaScaner] Parametro TIMEOUTLEITURA["+timeoutLeitura+"] esta mal formatado!");
            }
         }
         else if (chaveScan.equals("TIPOCODIGO"))
         {
            variavel      = "TipoCodigo";
            // Strips all whitespace, so "[QR_CODE, EAN_13]" is validated as "[QR_CODE,EAN_13]".
            String tmpTipoCodigo = txtValor.replaceAll("\\s", "");

            if (!validaTipoCodigo(tmpTipoCodigo))
            {
               throw new TelleviaScanException("[TelleviaScaner] Parametro TIPOCODIGO >> "+tmpTipoCodigo+" << esta invalido!");
            }
            // Stores the list without brackets. For example, "[QR_CODE,EAN_13]" becomes
            // "QR_CODE,EAN_13", and an empty value stays "".
            tipoCodigo = tmpTipoCodigo.replaceAll("\\[|\\]", "");
            variavel   = "TipoCodigo";
         }
         else
         {
            throw new TelleviaScanException("[TelleviaScaner] Parametro '"+chaveScan+"' nao reconhecido.");
         }

         log (272,"Novo parametro definido!");

      }
      catch (TelleviaScanException eE)
      {
         log (65536 ,"Novo parametro nao pode ser definido! [Causa: "+eE.getMessage()+"]" );

         // Rethrown as is, so a message from this class is not wrapped a second time by the
         // generic catch below.
         throw eE;
      }
      catch (Exception eE)
      {
         log (65536 ,"Erro nos parametros de configuracao "+variavel+"! [Causa: "+eE.getMessage()+"]" );
         // Covers null arguments and number parse errors.
         throw new TelleviaScanException("Erro nos parametros de configuracao "+variavel+"! [Causa: "+eE.getMessage()+"]");  
      }
   }

   private boolean validaTipoCodigo(String txtTipoCodigo) throws TelleviaScanException
   {
      int nrIdxAbre, nrIdxFecha;

      // Returning false makes the caller throw its "invalido" error. A malformed list throws its
      // own, more specific message.
      if (txtTipoCodigo == null)
      {
         return false;
      }

      // Vazio: nenhum tipo especifico
      if(txtTipoCodigo.equals(""))
      {
         return true;
      }

      nrIdxAbre     = txtTipoCodigo.indexOf("[");
      nrIdxFecha    = txtTipoCodigo.indexOf("]");

      // Only the presence of both brackets is checked, not their order or position.
      if (nrIdxAbre==-1 || nrIdxFecha==-1)
      {
         throw new TelleviaScanException("Formatacao incorreta. Nao foi identificado o '[' e o ']' "+
               "que delimitam o identificador de configuracao do Tipo do Codigo de Barras que sera lido");
      }

      // Separa os tipos dos códigos
      String tipos[] = txtTipoCodigo.split("\\[|\\]|,");
      // The split of "[QR_CODE,EAN_13]" gives "", "QR_CODE", "EAN_13". Index 0 holds any text
      // before "[", so checking starts at 1.
      for (int i = 1; i < tipos.length; i++)
      {
         // contains uses equals, so names must match case exactly: "qr_code" is rejected.
         if (!lsCodigos.contains(tipos[i]))
            throw new TelleviaScanException("O codigo '"+tipos[i]+"' nao e um codigo valido para leitura!");
      }

      return true;
   }

   public boolean isTrataExcecao()
   {
      return trataExcecao;
   }

   /**
    * The accepted format names for TIPOCODIGO. Adding a name here is the only way to make a new
    * format valid.
    */
   static 
   {
      // - VALIDACAO DOS TIPOS DE CODIGOS
      lsCodigos.add("AZTEC");
      lsCodigos.add("CODABAR");
      lsCodigos.add("CODE_39");
      lsCodigos.add("CODE_93");
      lsCodigos.add("CODE_128");
      lsCodigos.add("DATA_MATRIX");
      lsCodigos.add("EAN_8");
      lsCodigos.add("EAN_13");
      lsCodigos.add("ITF");
      lsCodigos.add("PDF_417");
      lsCodigos.add("QR_CODE");
      lsCodigos.add("RSS_14");
      lsCodigos.add("RSS_EXPANDED");
      lsCodigos.add("UPC_A");
      lsCodigos.add("UPC_E");
      lsCodigos.add("UPC_EAN_EXTENSION");
   }
}
