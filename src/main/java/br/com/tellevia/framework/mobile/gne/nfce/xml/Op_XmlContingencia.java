/*
 * Reworks a stored NFC-e sale XML for contingency emission and reads identifiers back out of XML
 * text. lerXMlVendaCont loads the sale file from one of two storage roots, rewrites ide fields
 * from configuration, and copies nNF and serie into caller buffers. It then appends a qrCode block
 * whose URL carries a SHA-1 hash, and writes the result to EnvioWS.xml. sepraraInfoXML parses a
 * returned XML string and copies nNF, serie and the emitter CNPJ into caller buffers.
 * gerarXmlContingencia fills the shared gs_cont template with a number and series; every
 * configuration value comes through Utils.pesquisarValor with the context given at construction.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml;

import android.content.Context;
import android.os.Environment;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.ElementosXMLContingencia;

import java.io.File;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

public class Op_XmlContingencia
{
    /**
     * Reused across gerarXmlContingencia calls and replaced only when binding the current instance
     * throws.
     */
    ElementosXMLContingencia gs_cont = new ElementosXMLContingencia();
    ArrayList<String> retEmit = new ArrayList<>();
    ArrayList<String> retEnderEmit = new ArrayList<String>();
    ArrayList<String> retDest = new ArrayList<String>();
    ArrayList<String> retEnderDest = new ArrayList<String>();
    ArrayList<String> retDet = new ArrayList<String>();
    ArrayList<String> retImp = new ArrayList<String>();
    ArrayList<String> retPag = new ArrayList<String>();
    ArrayList<String> retIde = new ArrayList<String>();
    ArrayList<String> retInfoAdic = new ArrayList<String>();
    ArrayList<ArrayList<String>> listaPag = new ArrayList<ArrayList<String>>();
    ArrayList<ArrayList<String>> listaVendas = new ArrayList<ArrayList<String>>();
    /**
     * Passed to every Utils.pesquisarValor lookup and file operation in lerXMlVendaCont.
     */
    private Context context;

    public Op_XmlContingencia(Context context){this.context = context;}

    /**
     * nNF and serie are output buffers filled through Utils.fnCharToChar, and chNFe supplies both
     * the Id suffix and, through its last character, cDV; any failure surfaces as a
     * TelleviaException carrying the cause's message.
     */
    public String lerXMlVendaCont(String nomePedido, char[] nNF, char[] serie, String chNFe)
    {
        org.jdom2.Document documentVenda = null;
        Namespace rootNS = Namespace.getNamespace("http://www.portalfiscal.inf.br/nfe");
        try
        {
            SAXBuilder builder = new SAXBuilder();
            // The card path is tried first, and any exception there, including a missing file,
            // falls back to the external storage directory; a failure on that second try reaches
            // the outer catch.
            try
            {
                documentVenda = builder.build(new File("/storage/extSdCard", nomePedido));
            }
            catch (Exception e)
            {
                documentVenda = builder.build(new File(Environment.getExternalStorageDirectory(), nomePedido));
            }

            Element ret_infNFe = documentVenda.getRootElement().getChild("infNFe", rootNS);
            Element ret_ide = ret_infNFe.getChild("ide", rootNS);

            ret_infNFe.setAttribute("Id", "NFe"+chNFe);

            GregorianCalendar cal = new GregorianCalendar();
            // Integer division keeps whole hours only, so an offset of -10800000 ms gives -3 and
            // any minutes part is dropped.
            int hora = cal.getTimeZone().getOffset(System.currentTimeMillis()) / (1000 * 60 * 60);
            SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date1 = simpleDateFormat1.format(new Date(System.currentTimeMillis()));
            date1 = date1.replace(" ", "T");
            // With hora -3 the suffix is "-03:00", appended to the date and time joined by "T".
            date1 = date1.concat(String.format("%03d", hora) + ":00");

            Element ret_dhCont = new Element("dhCont", rootNS);
            Element ret_xJust = new Element("xJust", rootNS);

            // The new elements go after all existing children of ide.
            ret_ide.addContent(ret_dhCont);
            ret_ide.addContent(ret_xJust);

            String nNF_Num = Utils.pesquisarValor("IDE\\cNF", 1, context);
            ret_ide.getChild("cNF", rootNS).setText(nNF_Num);
            ret_dhCont.setText(date1);
            ret_xJust.setText(Utils.pesquisarValor("IDE\\xJust", 1, context));
            ret_ide.getChild("tpEmis", rootNS).setText("9");
            ret_ide.getChild("cDV", rootNS).setText(chNFe.substring(chNFe.length() - 1, chNFe.length()));

            String numNF = Utils.pesquisarValor("IDE\\nNF", 1, context);
            String numNFAutomatica = Utils.pesquisarValor("CONFIGURACAO\\NumeracaoAutomatica", 1, context);
            // With automatic numbering "1" the configured nNF plus one is written; otherwise the
            // value is reparsed, so "0005" becomes "5", and non-numeric text throws into the outer
            // catch.
            if (numNFAutomatica.equals("1"))
            {
                String valorNNF = "" + (Integer.valueOf(numNF) + 1);
                ret_ide.getChild("nNF", rootNS).setText(valorNNF);
            }
            else
            {
                String valorNNF = String.valueOf(Integer.valueOf(numNF));
                ret_ide.getChild("nNF", rootNS).setText(valorNNF);
            }

            // The buffers get the nNF just written, not the one in the original file.
            char[] charArray = ret_ide.getChild("nNF", rootNS).getText().toCharArray();
            char[] charArraySerie = ret_ide.getChild("serie", rootNS).getText().toCharArray();
            Utils.fnCharToChar(charArray, nNF);
            Utils.fnCharToChar(charArraySerie, serie);

            Element ret_total_ICMSTot = ret_infNFe.getChild("total", rootNS).getChild("ICMSTot", rootNS);

            XMLOutputter out = new XMLOutputter();
            String xml = out.outputString(documentVenda);

            // Accents are stripped before digValue and dest are extracted, so the hash and the
            // saved file both use the accent-free text.
            xml = Utils.retirarAcentuacao(xml);

            String digValue = Utils.tratarDigValue(xml);
            String dest = Utils.fnRetornarValorTagXML(xml, "dest");
            String cmpDest = "";
            // cDest takes the first of CNPJ, CPF or idEstrangeiro found in dest and stays empty
            // when dest is absent or holds none of them.
            if(!dest.isEmpty() && !dest.equals(""))
            {
                if(dest.contains("CNPJ"))
                {
                    cmpDest = Utils.fnRetornarValorTagXML(dest, "CNPJ");
                }
                else if(dest.contains("CPF"))
                {
                    cmpDest = Utils.fnRetornarValorTagXML(dest, "CPF");
                }
                else if(dest.contains("idEstrangeiro"))
                {
                    cmpDest = Utils.fnRetornarValorTagXML(dest, "idEstrangeiro");
                }
            }

            String dhEmi = ret_ide.getChild("dhEmi", rootNS).getText();
            String vnf = ret_total_ICMSTot.getChild("vNF", rootNS).getText();
            String vIcms = ret_total_ICMSTot.getChild("vICMS", rootNS).getText();

            String idTokenConfig = Utils.pesquisarValor("CONFIGURACAO\\IdToken", 1, context);
            String TokenConfig = Utils.pesquisarValor("CONFIGURACAO\\Token", 1, context);
            String tpAmb = Utils.pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1, context);

            // Each string's bytes are read as one non-negative number and printed in hex,
            // left-padded with zeros to at least 40 digits.
            String dhEmiHex = String.format("%040x", new BigInteger(dhEmi.getBytes()));
            String digValueHex = String.format("%040x", new BigInteger(digValue.getBytes()));

            String SHashQRCode = "";
            StringBuilder hexString = new StringBuilder();
            String md5HASHQRCODE = "";

            // cDest is added only when found, and the id token is followed directly by the token
            // with no separator before hashing.
            if(!cmpDest.isEmpty() && !cmpDest.equals(""))
            {
                SHashQRCode = "chNFe=" + chNFe + "&nVersao=" + "100" + "&tpAmb=" + tpAmb + "&cDest=" + cmpDest + "&dhEmi=" + dhEmiHex + "&vNF=" + vnf + "&vICMS=" + vIcms + "&digVal=" + digValueHex + "&cIdToken=" + idTokenConfig + TokenConfig;
            }
            else
            {
                SHashQRCode = "chNFe=" + chNFe + "&nVersao=" + "100" + "&tpAmb=" + tpAmb + "&dhEmi=" + dhEmiHex + "&vNF=" + vnf + "&vICMS=" + vIcms + "&digVal=" + digValueHex + "&cIdToken=" + idTokenConfig + TokenConfig;
            }

            try
            {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
                messageDigest.update(SHashQRCode.getBytes());
                byte[] digest = messageDigest.digest();
                hexString = new StringBuilder();

                // Each byte is masked to 0..255 and padded to two hex digits, so 0x0A gives "0a"
                // and the 20-byte digest gives 40 characters.
                for (int i = 0; i < digest.length; i++)
                {
                    String hex = Integer.toHexString(0xFF & digest[i]);

                    if (hex.length() == 1)
                        hexString.append('0');
                    hexString.append(hex);
                }
                md5HASHQRCODE = hexString.toString();
            }
            catch (NoSuchAlgorithmException err)
            {
                // Without a digest the unhashed string is used as is
                md5HASHQRCODE = SHashQRCode;
                err.printStackTrace();
            }

            String url = "";

            String uf = "";
            uf = Utils.pesquisarValor("EMIT\\ENDEREMIT\\UF",1,context);
            // tpAmb "1" or "2" builds a configuration key under URLS and the emitter UF, while any
            // other value uses a fixed string as the key; the lookup result becomes the base URL.
            if(tpAmb.equals("1"))
            {
                url = "URLS\\" + uf + "\\Producao";
            }
            else if (tpAmb.equals("2"))
            {
                url = "URLS\\" + uf + "\\Homologacao";
            }
            else
            {
                url = "https://simula.invoicy.com.br/awsrecepcaonfce.aspx?wsdl";
            }

            url = Utils.pesquisarValor(url,1,context);

            String dados = "";
            // The query repeats the hashed fields but sends cHashQRCode in place of the token.
            if(!cmpDest.isEmpty() && !cmpDest.equals(""))
            {
                dados = "chNFe=" + chNFe + "&nVersao=" + "100" + "&tpAmb=" + tpAmb + "&cDest=" + cmpDest + "&dhEmi=" + dhEmiHex + "&vNF=" + vnf + "&vICMS=" + vIcms + "&digVal=" + digValueHex + "&cIdToken=" + idTokenConfig + "&cHashQRCode=" + md5HASHQRCODE;
                url = url + "?" +dados;
            }
            else
            {
                dados = "chNFe=" + chNFe + "&nVersao=" + "100" + "&tpAmb=" + tpAmb + "&dhEmi=" + dhEmiHex + "&vNF=" + vnf + "&vICMS=" + vIcms + "&digVal=" + digValueHex + "&cIdToken=" + idTokenConfig + "&cHashQRCode=" + md5HASHQRCODE;
                url = url + "?" +dados;
            }

            // The block is inserted by text replacement before the closing NFe tag, and the CDATA
            // section keeps the ampersands in the URL unescaped.
            xml = xml.replace("</NFe>", "<infNFeSupl><qrCode><![CDATA[" + url + "]]></qrCode></infNFeSupl></NFe>");

            // Any earlier EnvioWS.xml is deleted before the new one is written.
            Utils.apagarArquivo("EnvioWS.xml", context);
            Utils.gerarArquivo(xml, "EnvioWS.xml", context);
            return xml;
        }
        catch (Exception e)
        {
            throw new TelleviaException("Erro ao atualizar/inserir tags de contingencia xml de venda: " + e.getMessage());
        }
    }

    /**
     * Only the text before the first carriage return in retorno is parsed, and nNF, serie and cnpj
     * are output buffers filled from ide and emit.
     */
    public void sepraraInfoXML(String retorno, char[] cnpj, char[] serie, char[] nNF)
    {
        Namespace rootNS = Namespace.getNamespace("http://www.portalfiscal.inf.br/nfe");
        try
        {
            SAXBuilder builder = new SAXBuilder();
            int endl = retorno.indexOf("\r");
            if (endl != -1)
            {
                retorno = retorno.substring(0, endl);
            }
            StringReader sr = new StringReader(retorno);
            Document document = builder.build(sr);
            Element infNFe = document.getRootElement().getChild("infNFe", rootNS);

            Element ret_ide = infNFe.getChild("ide", rootNS);
            Element ret_CNPJ = infNFe.getChild("emit", rootNS).getChild("CNPJ", rootNS);

            char[] charArray = ret_ide.getChild("nNF", rootNS).getText().toCharArray();
            char[] charArraySerie = ret_ide.getChild("serie", rootNS).getText().toCharArray();
            char[] charArrayCNPJ = ret_CNPJ.getText().toCharArray();

            Utils.fnCharToChar(charArray, nNF);
            Utils.fnCharToChar(charArraySerie, serie);
            Utils.fnCharToChar(charArrayCNPJ, cnpj);
        }
        catch (Exception e)
        {
            throw new TelleviaException("Erro ao efetuar a leitura do XML de envio: " + e.getMessage());
        }
    }


    /**
     * If binding the held gs_cont throws, a fresh instance is built and bound once more, and a
     * second failure propagates to the caller.
     */
    String gerarXmlContingencia(String nNF, String serie)
    {
        Document docC = new Document();
        try
        {
            gs_cont.vinculaXml();
        }
        catch (Exception ex)
        {
            gs_cont = new ElementosXMLContingencia();
            gs_cont.vinculaXml();
        }
        gs_cont.nNF.setText(nNF.trim());
        gs_cont.serie.setText(serie.trim());
        // This attaches gs_cont.contingencia to docC as its root.
        docC.setRootElement(gs_cont.contingencia);

        return new XMLOutputter().outputString(docC);
    }
}
