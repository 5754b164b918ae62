package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.gne.imp.Tellevia;
import br.com.tellevia.framework.mobile.gne.imp.Tellevia_2100;
import br.com.tellevia.framework.mobile.gne.imp.Tellevia_250;
import br.com.tellevia.framework.mobile.gne.imp.Tellevia_350;
import br.com.tellevia.framework.mobile.gne.imp.Dascom;
import br.com.tellevia.framework.mobile.gne.imp.Datec_250;
import br.com.tellevia.framework.mobile.gne.imp.Datec_350;
import br.com.tellevia.framework.mobile.gne.imp.EPSON;
import br.com.tellevia.framework.mobile.gne.imp.Formatacao;
import br.com.tellevia.framework.mobile.gne.imp.M10;
import br.com.tellevia.framework.mobile.gne.imp.Nonus;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Op_XmlRetorno;

import com.rosaloves.bitlyj.Bitly;
import com.rosaloves.bitlyj.BitlyException;
import com.rosaloves.bitlyj.Url;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds state that lasts between receipts: the formatter and model code set by inicializaProcesso,
 * the public format field, and the QR link in qrCodeGeral. A formatter forced by a PDF or
 * SemFormatacao method, or a cached link, stays in effect for later calls on the same object.
 * Several methods here throw TelleviaException without declaring it, so it is unchecked and can
 * reach the caller of any public method.
 */
public class Layout extends Op_XmlRetorno
{
    /**
     * Formatter that every imprimirSetor method writes through. Either inicializaProcesso overload
     * sets it, and the two PDF methods replace it with Tellevia_250. It stays null until one of
     * them runs, so fnGerarLayoutNFCe called before then fails with NullPointerException on its
     * first formatter call.
     */
    private Formatacao impFormatacao = null;
    /**
     * Model code that the sector methods test to choose title lines, banner widths and how the QR
     * code is written. The PDF methods change the formatter but not this code.
     */
    private int iImpressora = 0; //0-Tellevia, 1-DATEC_350, 2-DATEC_250, 3-NONUS, 4-TELLEVIA_250, 5-DASCOM, 6-TELLEVIA_350, 7-TELLEVIA_2100/DRM380, 8-EPSON, 9-M10

    private Formatacao getImpFormatacao() 
    {
        return impFormatacao;
    }

    private void setImpFormatacao(Formatacao iImpFormatacao) 
    {
        this.impFormatacao = iImpFormatacao;
    }    
    
    private int getiImpressora() 
    {
        return iImpressora;
    }

    private void setiImpressora(int iImpressora) 
    {
        this.iImpressora = iImpressora;
    }
    
    /**
     * Formatter used by xmlVenda and layoutImpressaoCanc; the imprimirSetor methods use
     * impFormatacao instead. xmlVendaSemFormatacao and layoutCancelamentoSemFormatacao replace it
     * with a Tellevia formatter, and later calls on the same object keep that.
     */
    public Formatacao format = null;

    /**
     * Cache for gerarQRCodeXMl. While it is empty, the link is built. Once it holds a link, that
     * link is returned on every later call on this object, whatever ambiente is passed. Nothing in
     * this class clears it.
     */
    String qrCodeGeral = "";

    /**
     * Model code read by xmlVenda and layoutImpressaoCanc for their per-model branches. It is a
     * separate field from iImpressora, and neither inicializaProcesso overload assigns it.
     */
    int impressora = 0;

    //realizar pré-configuração do objeto para geração do xml de venda
    public int inicializaProcesso(String impressora,String arquivo, String indiceWS, String xmlRetorno, Context context)
    {
    	// Selects the formatter for the printer name, reads the sale, and returns a status code.
    	// arquivo may be a file name, XML text (anything containing "><"), or, when xmlRetorno is
    	// "OFFLINE", the name of an encrypted .ctg file. For a contingency sale (tpEmis 9) the
    	// code is the fourth ide value; otherwise preencherInfoRetWS returns it from the response.
    	// nomeArquivo starts as EnvioWS.xml, the file written for XML text, and becomes arquivo
    	// when arquivo is a file name, so the later reads go to the file that was actually parsed.
    	String nomeArquivo = "EnvioWS.xml";
    	// Stays 0 when the response is still "OFFLINE" after the input is read, because no
    	// response is parsed in that case.
    	int iEstadoSefaz = 0;
    
        //definir atributos do objeto orientado por qual impressora ele deve realizar os processos
    	if (impressora.equals("TELLEVIA"))
        {
            // Names must match exactly, case included, and a null name throws NullPointerException
            // before any branch runs. Each branch builds its formatter with the Android context
            // and records the model code that the sector methods test later.
            setImpFormatacao(new Tellevia(context));
            setiImpressora(0);
        }
        else if (impressora.equals("DATEC350"))
        {
            setImpFormatacao(new Datec_350(context));
            setiImpressora(1);
        }
        else if (impressora.equals("DATEC250"))
        {
            setImpFormatacao(new Datec_250(context));
            setiImpressora(2);
        }
        else if (impressora.equals("NONUS"))
        {
            setImpFormatacao(new Nonus(context));
            setiImpressora(3);
        }
        else if (impressora.equals("TELLEVIA250"))
        {
            setImpFormatacao(new Tellevia_250(context));
            setiImpressora(4);
        }
        else if (impressora.equals("DASCOM"))
        {
            setImpFormatacao(new Dascom(context));
            setiImpressora(5);
        }
        else if (impressora.equals("TELLEVIA350"))
        {
            setImpFormatacao(new Tellevia_350(context));
            setiImpressora(6);
        }
        else if (impressora.equals("DARUMADR2100"))
        {
            setImpFormatacao(new Tellevia_2100(context));
            setiImpressora(7);
        }
        else if (impressora.equals("DRM380"))
        {
            // DRM380 gets the same formatter class and the same code 7 as DARUMADR2100, so no
            // later branch can tell the two apart.
            setImpFormatacao(new Tellevia_2100(context));
            setiImpressora(7);
        }
        else if (impressora.equals("EPSON"))
        {
            setImpFormatacao(new EPSON(context));
            setiImpressora(8);
        }
        else if (impressora.equals("M10"))
        {
            setImpFormatacao(new M10(context));
            setiImpressora(9);
        }
        else
        {
            // Any other name stops here, before arquivo is touched, so no file is written for an
            // unknown printer.
            throw new TelleviaException(-1,"Impressora nao reconhecida, impossivel gerar layout de impressao");
        }

        //verificar se o tipo de envio é o modo 'OFFLINE'
        if((xmlRetorno != null) && (xmlRetorno.trim().equals("OFFLINE")))
        {
            // In OFFLINE mode, a name containing ".ctg" is resolved to that file's bytes and
            // decrypted into XML text. That text then goes through the XML handling below like any
            // XML the caller passes in.
            if(arquivo.trim().contains(".ctg"))
            {
                ArrayList byteArrayLista = new ArrayList();
                String[] listaArquivosTemp = null;
                String cnpj = null;

                // lerArquivosMesmaExt fills byteArrayLista in the same order as the names it
                // returns, so the index of a name also picks out its bytes.
                listaArquivosTemp = lerArquivosMesmaExt(".ctg",byteArrayLista, context);

                //buscar posição
                int pos = 0;
                // pos stays 0 when no name matches, so the first .ctg file listed is decrypted in
                // that case.
                for(int i = 0; i < listaArquivosTemp.length; i++)
                {
                    // Both names are trimmed and compared without regard to case.
                    if(listaArquivosTemp[i].trim().equalsIgnoreCase(arquivo.trim()))
                    {
                        pos = i;
                        break;
                    }
                }

                //obter cnpj da configuração, usado como chave de criptografia
                cnpj = pesquisarValor("EMIT\\CNPJ", 1, context);
                //descriptografar o arquivo de contingência
                arquivo = NFCe.fnDescriptografarContOff((byte[]) byteArrayLista.get(pos),cnpj);
            }
            else if(arquivo.trim().contains("><"))
            {
                // XML text in OFFLINE mode is written and read here. The general block below then
                // runs as well and rewrites EnvioWS.xml from the <NFe> fragment alone before
                // reading it again.
                apagarArquivo("EnvioWS.xml", context);
                gerarArquivo(arquivo, "EnvioWS.xml", context);
                lerXMlVendaTellevia("EnvioWS.xml", indiceWS, context);

            }
        }
        
        // XML text path, whether the text came from the caller or from a decrypted .ctg file. The
        // <NFe> element is cut out and saved as EnvioWS.xml, and any <Documento> element is saved
        // as RetornoWS.xml. xmlRetorno is then pointed at whichever text holds the response.
        if(arquivo.trim().contains("><"))
        {
            int p = arquivo.indexOf("<NFe");
            // 6 is the length of "</NFe>", so the substring ends just after the closing tag. For
            // example, with "<NFe" at 10 and "</NFe>" at 100, it takes characters 10 to 105.
            int f = arquivo.indexOf("</NFe>") + 6;

            if (f != -1)
            {
                String xmlNFe = arquivo.substring(p, f);

                apagarArquivo("EnvioWS.xml", context);
                // lerXMlVendaTellevia takes a file name, not text, so the fragment has to be
                // written to disk before it is read.
                gerarArquivo(xmlNFe, "EnvioWS.xml", context);

                //realizar leitura das tags
                lerXMlVendaTellevia("EnvioWS.xml", indiceWS, context);
            }

            p = arquivo.indexOf("<Documento>");
            // 12 is the length of "</Documento>", so the fragment runs from <Documento> through
            // its closing tag.
            f = arquivo.indexOf("</Documento>") + 12;

            String xmlRetEnvio;
            if ((p != -1) && (f != -1))
            {
                xmlRetEnvio = arquivo.substring(p, f);

                apagarArquivo("RetornoWS.xml", context);
                gerarArquivo(xmlRetEnvio, "RetornoWS.xml", context);
            }
            else
            {
                // When there is no <Documento> element, the caller's xmlRetorno stays as the
                // response, whether it is null, empty or "OFFLINE".
                xmlRetEnvio = xmlRetorno;
            }

            //verificar se o arquivo possui protocolo retornado pela secretaria de fazenda.
            if (!arquivo.contains("protNFe"))
            {
                // Text without protNFe has no authorization in it, so the response is the
                // <Documento> fragment or the caller's value. Text that contains protNFe is used
                // whole as the response.
                xmlRetorno = xmlRetEnvio;
            }
            else
            {
                xmlRetorno = arquivo;
            }

        }
        else
        {
            //realizar leitura das tags
            lerXMlVendaTellevia(arquivo, indiceWS, context);
            // arquivo is a file name in this branch. nomeArquivo follows it so that the
            // empty-response fallback and armazenarDigestValueEChave read the same file.
            nomeArquivo = arquivo;
        }

        //verificar se o cupom foi emitido em contingência
        if(retIde.get(7).equals("9"))
        {
            // Contingency: no response is parsed. Integer.valueOf throws NumberFormatException if
            // this ide value is not numeric.
            iEstadoSefaz = Integer.valueOf(retIde.get(3));
        }
        else
        {
            // A null or empty value means the response is read from the sale file itself, from
            // "<protNFe" on, without the closing "</nfeProc>".
            if(xmlRetorno == null || xmlRetorno.equals(""))
            {
                // A file holding an <nfeProc> wrapper keeps everything from "<protNFe" on, with
                // the "</nfeProc>" closing tag removed, so only the protocol element is left. A
                // file without "<protNFe" is used whole as the response.
                xmlRetorno = fnLerArquivoTexto(nomeArquivo, context);

                int p = xmlRetorno.indexOf("<protNFe");
                if(p != -1)
                {
                    xmlRetorno = xmlRetorno.substring(p).replace("</nfeProc>", "");
                }
            }

            // A response that is still "OFFLINE" is not parsed, and iEstadoSefaz stays 0.
            if(!xmlRetorno.trim().equals("OFFLINE"))
            {
                try
                {
                    // Any exception raised while parsing is converted below, checked or not. That
                    // includes a TelleviaException from preencherInfoRetWS, which is replaced by
                    // one built from the response's own tags.
                    iEstadoSefaz = preencherInfoRetWS(xmlRetorno, context);
                }
                catch(Exception ex)
                {
                    // A parse failure becomes a TelleviaException. Its code comes from the SitCodigo
                    // tag through fnTrataRetornoNFCe, and its message is the SitDescricao tag of
                    // the same response.
                    String exXMotivo = fnRetornarValorTagXML(xmlRetorno,"SitCodigo");
                    String exMensagem = fnRetornarValorTagXML(xmlRetorno,"SitDescricao");

                    int iRet = NFCe.fnTrataRetornoNFCe(exXMotivo);

                    throw new TelleviaException(iRet, exMensagem);
                }
            }
        }

        
        // gerarQRCodeXMl reads retWS[0] as digVal. When the response did not supply it,
        // armazenarDigestValueEChave is given the sale file, either EnvioWS.xml or the caller's
        // file.
        if((retWS[0] == null) || retWS[0].isEmpty())
        {
            armazenarDigestValueEChave(nomeArquivo, indiceWS, context);
        }

        return iEstadoSefaz;
    }

    /**
     * Same name-to-formatter mapping as the five-argument overload, but it reads no XML. An
     * unknown name throws nothing here: the previous formatter and model code are kept, and the
     * previous formatter is returned, or null if none was ever set. A null name throws
     * NullPointerException.
     */
    public Formatacao inicializaProcesso(String impressora, Context context)
    {
        //definir atributos do objeto orientado por qual impressora ele deve realizar os processos
        if (impressora.equals("TELLEVIA"))
        {
            setImpFormatacao(new br.com.tellevia.framework.mobile.gne.imp.Tellevia(context));
            setiImpressora(0);
        }
        else if (impressora.equals("DATEC350"))
        {
            setImpFormatacao(new br.com.tellevia.framework.mobile.gne.imp.Datec_350(context));
            setiImpressora(1);
        }
        else if (impressora.equals("DATEC250"))
        {
            setImpFormatacao(new br.com.tellevia.framework.mobile.gne.imp.Datec_250(context));
            setiImpressora(2);
        }
        else if (impressora.equals("NONUS"))
        {
            setImpFormatacao(new br.com.tellevia.framework.mobile.gne.imp.Nonus(context));
            setiImpressora(3);
        }
        else if (impressora.equals("TELLEVIA250"))
        {
            setImpFormatacao(new br.com.tellevia.framework.mobile.gne.imp.Tellevia_250(context));
            setiImpressora(4);
        }
        else if (impressora.equals("DASCOM"))
        {
            setImpFormatacao(new br.com.tellevia.framework.mobile.gne.imp.Dascom(context));
            setiImpressora(5);
        }
        else if (impressora.equals("TELLEVIA350"))
        {
            setImpFormatacao(new br.com.tellevia.framework.mobile.gne.imp.Tellevia_350(context));
            setiImpressora(6);
        }
        else if (impressora.equals("DARUMADR2100")) // TELLEVIA DR2100 e DRM380
        {
            setImpFormatacao(new br.com.tellevia.framework.mobile.gne.imp.Tellevia_2100(context));
            setiImpressora(7);
        }
        else if (impressora.equals("DRM380"))
        {
            setImpFormatacao(new br.com.tellevia.framework.mobile.gne.imp.Tellevia_2100(context));
            setiImpressora(7);
        }
        else if (impressora.equals("EPSON"))
        {
            setImpFormatacao(new br.com.tellevia.framework.mobile.gne.imp.EPSON(context));
            setiImpressora(8);
        }
        else if (impressora.equals("M10"))
        {
            setImpFormatacao(new br.com.tellevia.framework.mobile.gne.imp.M10(context));
            setiImpressora(9);
        }

        // Returns the same instance the imprimirSetor methods write through, so a caller working
        // on the returned object affects later layouts on this one.
        return getImpFormatacao();

    }

    /**
     * Função que faz a formatação do cupom.
     * 
     * @param cupom
     * @param ambiente
     * @param urlConsulta url impressa no QR Code; vazia para usar a gerada a partir do XML
     * @param viaEstabelecimento 0 para reimpressão
     */
    void xmlVenda(StringBuffer cupom, int idioma, int ambiente, ArrayList<String[]> arListaTags, HashMap<String, String> campos,String urlConsulta,int viaEstabelecimento, Context context) 
    {        
        //se o ambiente não for 3, será usado o ambiente que vem da tag ide
        if(ambiente != 3)
        {
            // xmlVenda appends a full sale receipt to cupom through the format field. A null
            // format throws NullPointerException at the first formatter call. ambiente 3 is kept
            // as passed; any other value is replaced by the eleventh ide value parsed as an int,
            // so a caller's 1 or 2 has no effect here. The per-model branches test impressora, not
            // iImpressora.
            ambiente = Integer.parseInt(retIde.get(10));
        }

        // tpEmissao "9" marks a contingency issue. It turns on the item list and the contingency
        // banner, and it leaves out the authorization protocol.
        String tpEmissao = retIde.get(7);
        format.reiniciarParam(cupom);
        
        // Styles are used in on/off pairs throughout: logotipo, condensado, negrito and
        // centralizar are called with true, the text is appended, then they are called with false.
        format.logotipo(cupom,true);
        format.logotipo(cupom,false);
        format.condensado(cupom,true, false);
        format.justificar( cupom, true );
                
        //imprime nome do emitente
        cupom.append(retEmit.get(1));
        cupom.append("\n");
        
        //cnpj e ie
        String aux = retEmit.get(0);
        // retEmit index 0 needs at least 14 characters or substring throws. For example,
        // 01234567890123 prints as 01.234.567/8901-23.
        String cnpj = aux.substring(0,2)+"."+aux.substring(2,5)+"."+aux.substring(5,8)+"/"+aux.substring(8,12)+"-"+aux.substring(12,14);
        cupom.append("CNPJ-"+cnpj+"   ");
        cupom.append("I.E-"+retEmit.get(2));
        cupom.append("\n");
        
        //endereço
        cupom.append(retEnderEmit.get(0)+","+retEnderEmit.get(1)+","+retEnderEmit.get(2)+","+retEnderEmit.get(3)+"-"+retEnderEmit.get(4));
        cupom.append("\n");
        
        format.condensado(cupom,false, false);
        format.linhaDivisoria(cupom);
        cupom.append("\n");

        //parte para a reimpressão
        if(viaEstabelecimento == 0)
        {
            // viaEstabelecimento 0 marks a reprint. The same banner is written again after the
            // payments and after the QR code, so a reprint carries it three times.
            format.negrito(cupom, Utils.D_ASTERISCO+"REIMPRESSAO, NAO TEM VALIDADE FISCAL"+Utils.D_ASTERISCO,true);
            format.negrito(cupom,"",false);
            cupom.append("\n\n");
        }

        String tituloDANFCe = "DOCUMENTO AUXILIAR";
        String DANFCe = "DA NOTA FISCAL DE CONSUMIDOR ELETRONICA";

        format.condensado(cupom,true, false);
        format.centralizar(cupom,true);

        format.escreverPadrao(tituloDANFCe+"\n",cupom);

        // Models 4 and 6 get the second title line without D_ASTERISCO markers around it; every
        // other model value gets them.
        if (impressora == 4 || impressora == 6)
        {
            format.escreverPadrao(DANFCe,cupom);
        }
        else
        {
            format.escreverPadrao(Utils.D_ASTERISCO+DANFCe+Utils.D_ASTERISCO,cupom);
        }

        format.centralizar(cupom,false);

        format.condensado(cupom,false, false);

        //Em modo de configuração == 1 ou em contingencia, imprimir informações sobre os itens
        int qtdItem = 0;
        // The item list prints when ImpressaoCompleta is "1" or the issue is contingency;
        // otherwise only the item count appears. xmlVendaSemFormatacao also accepts "2" here, and
        // imprimirSetor_III does not.
        if((pesquisarValor("CONFIGURACAO\\ImpressaoCompleta",1, context).equals("1")) || (tpEmissao.equals("9")))
        {
            cupom.append("\n");
            format.linhaDivisoria(cupom);
            format.condensado(cupom,true, false);
            //desabilitar sublinhado (padrão)
            format.sublinhado(cupom,false);
            String cabecalho = "Cod."+Utils.D_ASTERISCO+"Desc"+Utils.D_ASTERISCO+"Qtde"+Utils.D_ASTERISCO+"Un"+Utils.D_ASTERISCO+"VlrUnit"+Utils.D_ASTERISCO+"VlrTot";
            cupom.append("\n");        
            format.escreverPadrao(cabecalho,cupom);
            cupom.append("\n");
            format.condensado(cupom,false, false);
            format.linhaDivisoria(cupom);
            cupom.append("\n");
            format.condensado(cupom,true, false);

            for (int i = 0; i < listaVendas.size(); i++)
            {
                ArrayList<String> aRow = listaVendas.get(i);
                String cod = aRow.get(0);
                // The unit price goes through Utils.arredondarTruncar to 2 places before the line
                // total is computed from it, so the printed total follows from the printed unit
                // price. For example, 3.33 times quantity 3 gives 9.99.
                double valorUnitSemArredondar = Utils.arredondarTruncar(Double.parseDouble(aRow.get(4)),2, context);
                String valorUnitSemArredondar_toString = formatarValor(valorUnitSemArredondar);
                // %.4f follows the default locale and may produce a comma, which the replace turns
                // into a dot. For example, 1.5 becomes 1.5000.
                String qtd = String.format("%.4f", Double.parseDouble(aRow.get(2))).replace(",",".");
                String valorTot = formatarValor(Utils.arredondarTruncar(valorUnitSemArredondar * Double.parseDouble(aRow.get(2)),2, context));

                // fnRetiraCaracteresEspeciais is applied to the description only; the code and the
                // unit go in as read.
                String descricao = fnRetiraCaracteresEspeciais(aRow.get(1));
                // The fields are joined with D_ASTERISCO for escreverVenda to lay out, and a
                // literal X sits between the unit and the unit price.
                String linhaVenda = cod+Utils.D_ASTERISCO+descricao+Utils.D_ASTERISCO+qtd+Utils.D_ASTERISCO+aRow.get(3)+Utils.D_ASTERISCO+"X"+Utils.D_ASTERISCO+valorUnitSemArredondar_toString+Utils.D_ASTERISCO+valorTot;
                qtdItem++;				
                format.escreverVenda(linhaVenda,cupom);
                ArrayList<String> localList = new ArrayList<String>();
            }
        }

        //Em modo normal, imprimir total de itens
        if (qtdItem == 0)
        {
            // qtdItem is counted only when the list printed, but either way it ends equal to
            // listaVendas.size(). %03d pads it below, so 7 prints as 007.
            qtdItem = listaVendas.size();
        }

        // retImp holds the discount at 0, the surcharge at 1 and the total at 2, as numeric text.
        // Double.parseDouble throws NumberFormatException on anything else.
        double valorTotal = Double.parseDouble(retImp.get(2));
        String valorTotal_toString = formatarValor(valorTotal);

        format.condensado(cupom,false, false);
        format.linhaDivisoria(cupom);
        cupom.append("\n");

        format.reiniciarParam(cupom);
        String qtd_Item = String.format("%03d", qtdItem);
        String total_item = "QTD. TOTAL DE ITENS"+Utils.D_ASTERISCO+qtd_Item;
        format.escreverPadrao(total_item,cupom);
        cupom.append("\n");

        // The surcharge and discount lines print only when their value is strictly positive,
        // surcharge first.
        double desconto = Double.parseDouble(retImp.get(0));
        double acrescimo = Double.parseDouble(retImp.get(1));
        double troco = 0;
        if(acrescimo > 0)
        {
            String acresc_toString = formatarValor(acrescimo);
            String acrescimo_impr = "ACRESCIMO"+Utils.D_ASTERISCO+acresc_toString;
            format.escreverPadrao(acrescimo_impr,cupom);
            cupom.append("\n");
        }

        if(desconto > 0)
        {
            String desconto_toString = formatarValor(desconto);
            String desconto_impr = "DESCONTO"+Utils.D_ASTERISCO+desconto_toString;
            format.escreverPadrao(desconto_impr,cupom);
            cupom.append("\n");
        }

        String valorTotalItens_impr = "VALOR TOTAL R$"+Utils.D_ASTERISCO+valorTotal_toString;
        format.escreverPadrao(valorTotalItens_impr,cupom);
        cupom.append("\n");

        //forma de pagamento
        String formaPag_impr = "FORMA DE PAGAMENTO"+Utils.D_ASTERISCO+"Valor Pago";
        format.escreverPadrao(formaPag_impr,cupom);
        cupom.append("\n");

        //recuperar configuração para calculo do troco
        String tipoAjustarValorFPgto = pesquisarValor("CONFIGURACAO\\AjustarValorFPgto",1, context).trim();

        //montar lista de pagamentos, mapeando o índice informado para a descrição
        if(tipoAjustarValorFPgto.equals("0"))
        {
            // Setting "0" prints each payment exactly as recorded and leaves troco at 0, so
            // whether a change line appears below depends only on campos and the stored change.
            for (int i = 0; i < listaPag.size(); i++)
            {
                ArrayList<String> aRow = listaPag.get(i);

                String valorPago_toString = formatarValor(Double.parseDouble(aRow.get(1)));
                String indice_impressora = aRow.get(0);

                // A payment code made only of digits, such as "03", is parsed to an int for
                // indicesPagamento. Any other text goes through indicesPagamento, and the result
                // is passed to indicesPagamento again.
                if ((indice_impressora.matches("[0-9]+")))
                {
                    indice_impressora = Utils.indicesPagamento(Integer.parseInt(indice_impressora));
                }
                else
                {
                    indice_impressora = Utils.indicesPagamento(Utils.indicesPagamento(indice_impressora));
                }

                format.escreverPadrao(indice_impressora+Utils.D_ASTERISCO+valorPago_toString,cupom);
                cupom.append("\n");
                ArrayList<String> localList = new ArrayList<String>();
            }
        }
        else
        {
            //ajustar troco no último item da forma de pagamento
            double valorPagoTmp = 0;
            // Any other setting adds the change to the last payment. valorPagoTmp collects every
            // payment up to and including the last one.
            for (int i = 0; i < listaPag.size(); i++)
            {
                ArrayList<String> aRow = listaPag.get(i);
                double getValorAtual = Double.parseDouble(aRow.get(1));
                String valorPago_toString = formatarValor(getValorAtual);
                valorPagoTmp = valorPagoTmp + getValorAtual;

                String indice_impressora = aRow.get(0);

                if ((indice_impressora.matches("[0-9]+")))
                {
                    indice_impressora = Utils.indicesPagamento(Integer.parseInt(indice_impressora));
                }
                else
                {
                    indice_impressora = Utils.indicesPagamento(Utils.indicesPagamento(indice_impressora));
                }

                //verificar se é o último item e após isso fazer o ajuste
                if (i == (listaPag.size()-1))
                {
                    // With VALORPGTO in campos, the change is VALORPGTO minus the sum of the
                    // payments, rounded to 2 places. For payments 30.00 and 20.00 and VALORPGTO
                    // 60, troco is 10.00 and the last line prints 30.00 (20.00 + 10.00). With
                    // VALORPGTO 45, troco is -5.00, nothing is added, and no change line prints
                    // below.
                    if (campos.get("VALORPGTO") != null)
                    {
                        double valorPgtoMScontrole = Double.valueOf(campos.get("VALORPGTO"));
                        troco = arredondarTruncar((valorPgtoMScontrole - valorPagoTmp),2, context);

                        //Não somar valor de troco negativo aos itens de pagamento
                        if (troco >= 0.01)
                        {
                            getValorAtual = getValorAtual + troco;
                        }

                        valorPago_toString = formatarValor(getValorAtual);
                    }
                    else
                    {
                        //buscar forma antiga de troco.
                        String trocoAnterior = pesquisarValor("CONFIGURACAO\\TrocoUltimaNFCe",1, context);
                        // Without VALORPGTO, the change stored by the previous receipt is added to
                        // the last payment. An empty stored value leaves both the payment and
                        // troco unchanged, and non-numeric text makes Double.valueOf throw.
                        if (!trocoAnterior.isEmpty())
                        {
                            troco = Double.valueOf(trocoAnterior);

                            getValorAtual = getValorAtual + troco;

                            valorPago_toString = formatarValor(getValorAtual);
                        }
                    }
                }
                format.escreverPadrao(indice_impressora+Utils.D_ASTERISCO+valorPago_toString,cupom);
                cupom.append("\n");

                ArrayList<String> localList = new ArrayList<String>();
            }
        }

        //verificar se consta o troco na nota a ser emitida
        String troco_toString = "";

        // troco is non-zero here only when the adjust branch set it. Whatever prints below,
        // troco_toString is then stored as TrocoUltimaNFCe. It holds the printed change, or an
        // empty string when no change line printed, which turns off the stored-value fallback for
        // the next receipt.
        if(troco >= 0.01)
        {
            troco_toString = formatarValor(troco);

            String troco_impr = "TROCO R$"+Utils.D_ASTERISCO+troco_toString;
            format.escreverPadrao(troco_impr,cupom);
        }
        else
        {
            //verificar se já se existe informação de troco;
            if(campos.get("TROCO") == null && campos.get("VALORPGTO") == null)
            {
                //buscar forma antiga de troco.
                String trocoAnterior = pesquisarValor("CONFIGURACAO\\TrocoUltimaNFCe",1, context);

                // When campos has neither TROCO nor VALORPGTO, the stored change is used, and it
                // prints only when positive.
                if (!trocoAnterior.isEmpty())
                {
                    troco = Double.valueOf(trocoAnterior);

                    if (troco > 0)
                    {
                        troco_toString = formatarValor(troco);

                        String trocoImpr = "TROCO R$"+Utils.D_ASTERISCO+troco_toString;
                        format.escreverPadrao(trocoImpr,cupom);
                    }
                }
            }
            else //se não existir troco, utilizar informação contida no hash table
            {
                // Reached when campos has TROCO or VALORPGTO. Only TROCO without VALORPGTO prints,
                // at the caller's amount. A VALORPGTO whose change came out below 0.01 prints
                // nothing, and an empty string is then stored.
                if((!(campos.isEmpty()) && ((campos.get("VALORPGTO") == null)) && (campos.get("TROCO") != null)))
                {
                    double troco_atualizar = Double.valueOf(campos.get("TROCO"));

                    troco_toString = formatarValor(troco_atualizar);

                    String trocoImpr = "TROCO R$"+Utils.D_ASTERISCO+troco_toString;
                    format.escreverPadrao(trocoImpr,cupom);
                }
            }
        }

        //atualizar valor de troco na configuração
        RegAlterarValor("CONFIGURACAO\\TrocoUltimaNFCe", troco_toString, 1, context);

        //parte para a reimpressão
        if(viaEstabelecimento == 0)
        {
            cupom.append("\n");
            format.negrito(cupom, Utils.D_ASTERISCO+"REIMPRESSAO, NAO TEM VALIDADE FISCAL"+Utils.D_ASTERISCO,true);
            format.negrito(cupom,"",false);
        }

        format.linhaDivisoria(cupom);

        String dataHora = null;
        //verificar se o cupom foi emitido em contingência
        if(tpEmissao.equals("9"))
        {
            // Contingency: the homologation line prints for any ambiente other than 1, followed by
            // the contingency line.
            format.centralizar(cupom,true);

            //verificar se é ambiente de homologação
            if(ambiente != 1)
            {
                String emiHomolog = "EMITIDA EM AMBIENTE DE HOMOLOGACAO-SEM VALOR FISCAL";

                format.condensado(cupom,true, false);
                cupom.append(emiHomolog);
                format.condensado(cupom,false,false);
            }

            format.centralizar(cupom,false);
            cupom.append("\n");

            String pszEmissaoContigencia = "EMITIDA EM CONTINGENCIA";
            format.escreverPadrao(D_ASTERISCO+pszEmissaoContigencia+D_ASTERISCO,cupom);
        }
        else
        {
            // Normal issue: ambiente 2 or 3 prints the homologation warning. ambiente 1, or any
            // other value, prints the fiscal message heading instead.
            if( (ambiente == 2) || (ambiente == 3))
            {
                format.centralizar(cupom,true);

                format.condensado(cupom,true,true);
                String emiHomolog = "EMITIDA EM AMBIENTE DE HOMOLOGACAO-SEM VALOR FISCAL";

                cupom.append(emiHomolog);
                format.condensado(cupom,false,true);
                format.centralizar(cupom,false);
            }
            else
            {
                String mensagemFimt;
                mensagemFimt = Utils.D_ASTERISCO+"AREA DE MENSAGEM FISCAL"+Utils.D_ASTERISCO;
                format.escreverPadrao(mensagemFimt,cupom);
            }
        }

        //Número, série e emissão
        String pszNumero = null;
        String pszSerie = null;
        String pszData = null;

        // For example, "YYYY-MM-DDThh:mm:ss-03:00" loses every dash, including the sign of the
        // offset, and the T, leaving the 21 characters "YYYYMMDDhh:mm:ss03:00". With a "+03:00"
        // offset the plus stays and the length is 22.
        dataHora = retIde.get(2).replace("-","").replace("T","");

        pszNumero = retIde.get(1);
        pszSerie = retIde.get(6);

        //descartar o fuso horário do fim da data/hora
        int diferenca = 0;
        // Cutting 6 characters (with the plus) or 5 (without it) from the end leaves characters 8
        // to 15, "hh:mm:ss", so pszData reads DD/MM/YYYY hh:mm:ss. A shorter value makes substring
        // throw.
        if (dataHora.length() == 22)
        {
            diferenca = 6;
        }
        else
        {
            diferenca = 5;
        }
            pszData = dataHora.substring(6, 8)+"/"+dataHora.substring(4, 6)+"/"+dataHora.substring(0, 4)+" "+dataHora.substring(8,(dataHora.length()-diferenca));

        String pszNumEmissSerie = "Numero: "+pszNumero+" Serie: "+pszSerie+" Emissao: "+pszData;

        String chaveAcesso,consNfce,chaveRevelacao;

        cupom.append("\n");
        
        format.centralizar(cupom,true);
        format.condensado(cupom,true, true);

        cupom.append(pszNumEmissSerie);

        format.condensado(cupom,false, true);
        format.centralizar(cupom,false);
        
        //Consulte ...
        cupom.append("\n");
        
        consNfce = "Consulte pela Chave de Acesso em:";
        format.escreverPadrao(Utils.D_ASTERISCO+consNfce+Utils.D_ASTERISCO, cupom);
        // verificarLink maps the ambiente to the query address printed under the heading. Here
        // ambiente may already have been replaced by the ide value.
        format.escreverPadrao(verificarLink(ambiente), cupom);
        cupom.append("\n");
      	
        //CHAVE DE ACESSO
        chaveRevelacao = Utils.D_ASTERISCO+"CHAVE DE ACESSO"+Utils.D_ASTERISCO;
        format.escreverPadrao(chaveRevelacao, cupom);
        cupom.append("\n");
        
        // retWS[2] needs at least 44 characters. It prints as eleven groups of four (0-3, 4-7, up
        // to 40-43), each preceded by a space, with one trailing space.
        chaveAcesso = retWS[2];
        aux = " "+chaveAcesso.substring(0, 4)+" "+chaveAcesso.substring(4, 8)+" "+chaveAcesso.substring(8, 12)+" "+chaveAcesso.substring(12, 16)+" "+chaveAcesso.substring(16, 20)+" "+chaveAcesso.substring(20, 24)+" "+chaveAcesso.substring(24, 28)+" "+chaveAcesso.substring(28, 32)+" "+chaveAcesso.substring(32, 36)+" "+chaveAcesso.substring(36, 40)+" "+chaveAcesso.substring(40, 44)+" ";

        format.centralizar(cupom,true);
        format.condensado(cupom,true, true);

        cupom.append(aux);

        format.condensado(cupom,false, true);
        format.centralizar(cupom,false);

        //Protocolo de Autorizacao
        if(!tpEmissao.equals("9"))
        {
            cupom.append("\n");

            //imprimir Protocolo de Autorizacao
            String pszProtocoloAutorizacao = Utils.D_ASTERISCO+"Protocolo de Autorizacao: "+retWS[1]+Utils.D_ASTERISCO;
            // Contingency sales skip this block because they have no authorization. retWS[1] is
            // concatenated as it is.
            format.escreverPadrao(pszProtocoloAutorizacao, cupom);
            
            //Data e hora de autorização
            String pszData_Autorizacao = retWS[3];
            
            // Without an authorization time in retWS[3], the emission time is used instead. Both
            // are expected as "YYYY-MM-DDThh:mm:ss...", and positions 8-9, 5-6, 0-3 and 11-18 give
            // DD/MM/YYYY hh:mm:ss.
            if(pszData_Autorizacao == null)
            {
                pszData_Autorizacao = retIde.get(2);
            }
           
            pszData_Autorizacao = pszData_Autorizacao.substring(8, 10) + "/" + pszData_Autorizacao.substring(5, 7) + "/" + pszData_Autorizacao.substring(0, 4) + " " + pszData_Autorizacao.substring(11, 19);
            aux = Utils.D_ASTERISCO+pszData_Autorizacao+Utils.D_ASTERISCO;
            format.escreverPadrao(aux, cupom);

        }
        cupom.append("\n");

        format.linhaDivisoria(cupom);

        //mês e ano da emissão
        char[] mesAno = dataHora.replace("/","").toCharArray();

        // Characters 2 to 5 of the dash-free date are the last two digits of the year and then the
        // month, so "YYYYMMDD..." gives "YYMM".
        String cMesAno="";
        for(int i=2;i<6;i++)
        {
            cMesAno += mesAno[i];
        }

        // identificado stays empty when retDest is empty, when its first entry is null, or when
        // that entry is shorter than 11 characters, because the get, length or substring call
        // throws inside the try and the catch absorbs it. An 11-character entry prints as
        // 012.345.678-90 for 01234567890, exactly 14 characters use the CNPJ form, and longer
        // entries print as they are.
        String identificado = "";
        try
        {
            //verificar se é consumidor identificado
            if (retDest.get(0).length() < 14)
            {
                identificado = retDest.get(0).substring(0, 3)+"."+retDest.get(0).substring(3, 6)+"."+retDest.get(0).substring(6, 9)+"-"+retDest.get(0).substring(9, 11);
            }
            else if (retDest.get(0).length() == 14)
            {
                identificado = retDest.get(0).substring(0, 2)+"."+retDest.get(0).substring(2, 5)+"."+retDest.get(0).substring(5, 8)+"/"+retDest.get(0).substring(8, 12)+"-"+retDest.get(0).substring(12, 14);
            }
            else if(retDest.get(0) != null)
            {
                identificado = retDest.get(0);
            }

            String consulta = "chNFe="+retEmit.get(2)+cMesAno+retEmit.get(0)+retIde.get(5)+retIde.get(6)+retIde.get(1)+tpEmissao+retIde.get(0)+retIde.get(8)+"&nVersao=100&tpAmb="+retIde.get(3)+"&cDest="+retIde.get(0);
        }
        catch(Exception e)
        {
            String consulta = "chNFe="+retEmit.get(2)+cMesAno+retEmit.get(0)+retIde.get(5)+retIde.get(6)+retIde.get(1)+tpEmissao+retIde.get(0)+retIde.get(8)+"&nVersao=100&tpAmb="+retIde.get(3);
        }

        //CPF/CNPJ do consumidor
        String consumidor = Utils.D_ASTERISCO+"CONSUMIDOR"+Utils.D_ASTERISCO;
        format.escreverPadrao(consumidor, cupom);

        // An empty retDest prints the unidentified-consumer line. Any other retDest prints the ID
        // line, even when identificado stayed empty.
        if(retDest.size() == 0)
        {
            String naoIdentificado = Utils.D_ASTERISCO+"CONSUMIDOR NAO IDENTIFICADO"+Utils.D_ASTERISCO;
            format.escreverPadrao(naoIdentificado,cupom);
        }
        else
        {
            String inf = Utils.D_ASTERISCO+"CNPJ/CPF/ID Estrangeiro - "+identificado+Utils.D_ASTERISCO;
            format.escreverPadrao(inf,cupom);

            //nome do destinatario
            if(retDest.size() > 1)
            {
                // The entry at index 1 prints only when fnTaVazio reports content.
                if(!fnTaVazio(retDest.get(1)))
                {
                    String dest1 = Utils.D_ASTERISCO+retDest.get(1)+Utils.D_ASTERISCO;
                    format.escreverPadrao(dest1, cupom);
                    cupom.append("\n");
                }
            }

            //endereço DEST
            if(retEnderDest.size() > 0)
            {
                aux = retEnderDest.get(0)+", "+retEnderDest.get(1)+", "+retEnderDest.get(2)+", "+retEnderDest.get(3)+" - "+retEnderDest.get(4);
                format.escreverPadrao(Utils.D_ASTERISCO+aux+Utils.D_ASTERISCO, cupom);
                cupom.append("\n");
            }
        }
        
        //QRCODE
        format.linhaDivisoria(cupom);
        cupom.append("\n");
               
        //gerar link do qr code;
        String qrCode = gerarQRCodeXMl(ambiente, context);
        
        //utilizar o link gerado quando não for informada a url
        if(urlConsulta.equals(""))
        {
            urlConsulta = qrCode;
        }

        //centralizar figura;
        format.centralizar(cupom, true);

        //QRCODE
        if (impressora == 3)
        {
            // Model 3 appends three D_ASTERISCO markers and gives gerarQrCode no buffer, so cupom
            // is not passed to the formatter for the QR code.
            cupom.append(Utils.D_ASTERISCO + Utils.D_ASTERISCO + Utils.D_ASTERISCO);
            format.gerarQrCode(urlConsulta, null);
        }
        else if (impressora == 5)
        {
            format.gerarQrCode(aux, cupom);

            String url = null;

            // Model 5 also renders a 250 by 250 image into QRCODEDASCOM.bmp. In contingency the
            // image holds the access key. Otherwise it holds a bit.ly short link, or the full link
            // when the service throws BitlyException. Any other exception from that call
            // propagates.
            if(tpEmissao.equals("9"))
            {
                //carregar chave de acesso em substituicao ao link
                url = chaveAcesso;
            }
            else
            {
                //Encurtar link
                try
                {
                    url = ((Url) Bitly.as("YOUR_BITLY_LOGIN", "YOUR_BITLY_API_KEY").call(Bitly.shorten(urlConsulta))).getShortUrl();
                }
                catch(BitlyException ex)
                {
                    //sem acesso ao bit.ly: fica o link completo
                    url = urlConsulta;
                }
            }
            //chamar o método com a url já encurtada
            fnGerarQrCode(url, "QRCODEDASCOM.bmp", 250, 250, context);
        }
        else if ((impressora == 4) || (impressora == 6))
        {
            //nenhum QR Code é gerado no cupom para estes modelos
        }
        else if(impressora == 9)
        {
            // Model 9, and model 7 with QrcodeBMP "1", put only a QRCODEBMP marker line into the
            // text in place of a QR command.
            cupom.append("\n");
            cupom.append("QRCODEBMP");
            cupom.append("\n");
        }
        else if(impressora == 7)
        {
            String strQrCodeBMP = pesquisarValor("CONFIGURACAO\\QrcodeBMP", 1, context);

            if (strQrCodeBMP.equals("1"))
            {
                cupom.append("\n");
                cupom.append("QRCODEBMP");
                cupom.append("\n");
            }
            else
            {
                format.gerarQrCode(urlConsulta, cupom);
            }
        }
        else
        {
            format.gerarQrCode(urlConsulta, cupom);
        }

        cupom.append("\n");

        if(viaEstabelecimento == 0)
        {
            format.negrito(cupom, Utils.D_ASTERISCO+"REIMPRESSAO, NAO TEM VALIDADE FISCAL"+Utils.D_ASTERISCO,true);
            format.negrito(cupom,"",false);
            cupom.append("\n");
        }

        format.centralizar(cupom,false);
            
        String texto = "";

        //buscar mensagem do imposto
        if(retImp.size() == 5)
        {
            // The tax text is taken from index 4 only when retImp has exactly five entries; with
            // any other size texto stays empty.
            texto = retImp.get(4);
        }

        //adicionar a informação do imposto à mensagem configurada
        String mensagemLeiImposto = pesquisarValor("NFCE\\MsgLeiDoImposto", 1,  context);
            
        // The value comes from texto, else from Utils.pszValorImpostoMemoria, else there is none.
        // A "|" in the configured message marks where the value goes; without one, the value is
        // appended after a space. For example, "Tributos aprox. |" with 12.34 gives "Tributos
        // aprox. 12.34". Every "|" is replaced, not just the first.
        if(!texto.trim().isEmpty())
        {
            if(mensagemLeiImposto.contains("|"))
            {
                mensagemLeiImposto =  mensagemLeiImposto.replace("|", texto);
            }
            else
            {
                mensagemLeiImposto = mensagemLeiImposto.concat(" ").concat(texto);
            }

        }
        else if(!(Utils.pszValorImpostoMemoria.trim().isEmpty()))
        {
            if(mensagemLeiImposto.contains("|"))
            {
                mensagemLeiImposto =  mensagemLeiImposto.replace("|", Utils.pszValorImpostoMemoria);
            }
            else
            {
                mensagemLeiImposto = mensagemLeiImposto.concat(" ").concat(Utils.pszValorImpostoMemoria);
            }
        }
        else
        {
            if(mensagemLeiImposto.contains("|"))
            {
                mensagemLeiImposto = mensagemLeiImposto.replace("|", "");
            }
        }

        //imprimir a mensagem de lei do imposto com o valor formatado
        mensagemLeiImposto = Utils.D_ASTERISCO+mensagemLeiImposto+Utils.D_ASTERISCO;
        format.escreverPadrao(mensagemLeiImposto,cupom);
        cupom.append("\n");

        //MENSAGEM CONTRIBUINTE
        String msgContribuinte = "";

        // MSGCONT from campos takes priority over the first additional-information entry. Anything
        // over 5000 characters throws TelleviaException, by which point the earlier sections are
        // already in cupom.
        if(campos.get("MSGCONT") != null)
        {
            msgContribuinte = campos.get("MSGCONT");
        }
        else if(!retInfoAdic.isEmpty())
        {
            msgContribuinte = retInfoAdic.get(0);
        }

        if(msgContribuinte.length() > 5000)
        {
            throw new TelleviaException(-1,"A TAG infCpl contem mais de 5000 caracteres");
        }
        if(!msgContribuinte.isEmpty())
        {
            format.escreverPadrao(msgContribuinte, cupom);
            cupom.append("\n");
        }
        else
        {
            cupom.append("\n");
        }

        String tipoImpressao = pesquisarValor("NFCE\\LEIDOIMPOSTO\\Habilitar", 1, context);

        //definir calculo do imposto baseado no IBPT
        if (tipoImpressao.equals("3"))
        {
        	// Setting "3": for each sale row with more than five entries, index 5 is searched once
        	// for "n.nn Federal", once for "Estadual" and once for "Municipal", and the first
        	// match of each is summed. For example, "1.23 Federal 4.56 Estadual" adds 1.23 and
        	// 4.56 and no municipal amount. Double.valueOf ignores the space left behind when the
        	// word is removed.
        	int j;
            Double totVlrFederal, totVlrEstadual, totVlrMunicipal;
            totVlrFederal = 0.00;
            totVlrEstadual = 0.00;
            totVlrMunicipal = 0.00;

            for (j = 0; j < listaVendas.size(); j++)
            {
                ArrayList<String> localList = listaVendas.get(j);
                int posicao = localList.size();

                if (posicao > 5)// verificar se o array local possui posição para impressao.
                	{

                    Pattern p = Pattern.compile("[0-9]*[0-9].[0-9][0-9] Federal");
                    Matcher m = p.matcher(localList.get(5));

                    if (m.find())
                    {
                        String vlrFederal = m.group(0);
                        String auxVlrFederal = vlrFederal.replace("Federal", "");
                        totVlrFederal = totVlrFederal + Double.valueOf(auxVlrFederal);
                    }

                    p = Pattern.compile("[0-9]*[0-9].[0-9][0-9] Estadual");
                    m = p.matcher(localList.get(5));

                    if (m.find())
                    {
                        String vlrEstadual = m.group(0);
                        String auxVlrEstadual = vlrEstadual.replace("Estadual", "");
                        totVlrEstadual = totVlrEstadual + Double.valueOf(auxVlrEstadual);
                    }

                    p = Pattern.compile("[0-9]*[0-9].[0-9][0-9] Municipal");
                    m = p.matcher(localList.get(5));

                    if (m.find())
                    {
                        String vlrMunicipal = m.group(0);
                        String auxVlrMunicipal = vlrMunicipal.replace("Municipal", "");
                        totVlrMunicipal = totVlrMunicipal + Double.valueOf(auxVlrMunicipal);
                    }
                }
            }

            // With a municipal registration, "Trib aprox R$: 1.23 Federal e 4.56 Estadual" becomes
            // "Trib aprox R$: 1.23 Federal , 4.56 Estadual e Municipal 0.50". The emitter's UF
            // ends the source line, and the text is appended straight to cupom rather than through
            // the formatter.
            String impTrib = "Trib aprox R$: "+String.format("%.2f",totVlrFederal)+" Federal e "+String.format("%.2f",totVlrEstadual)+" Estadual";

            if(!pesquisarValor("EMIT\\IM", 1, context).equals(""))//verificar se há inscrição municipal; em caso afirmativo, imprimir os impostos municipais
            {
                impTrib = impTrib.replace(" e "," , ");
                String auxTrib = " e Municipal "+String.format("%.2f",totVlrMunicipal);
                impTrib = impTrib+auxTrib;
            }

            String fonte = "\nFonte: IBPT/"+retEnderEmit.get(4);
            impTrib = impTrib + fonte;

            //imprimir msg aprox tribut
            cupom.append(impTrib);
            cupom.append("\n");
        }
        else if (tipoImpressao.equals("4"))//definir calculo do imposto baseado na tabela parâmetros
        {
            // Setting "4" sums the same way, then shows the products' share as the total minus all
            // three sums, for example 100.00 - 10.00 - 5.00 - 2.00 = 83.00. The municipal line
            // prints only with a municipal registration, but its sum is subtracted either way.
            int j;
            Double totVlrFederal, totVlrEstadual, totVlrMunicipal;
            totVlrFederal = 0.00;
            totVlrEstadual = 0.00;
            totVlrMunicipal = 0.00;

            // soma os itens
            for (j = 0; j < listaVendas.size(); j++)
            {
                ArrayList<String> localList = listaVendas.get(j);
                int posicao = localList.size();
                if (posicao > 5)// verificar se o array local possui posição para impressao.
                {
                    Pattern p = Pattern.compile("[0-9]*[0-9].[0-9][0-9] Federal");
                    Matcher m = p.matcher(localList.get(5));

                    if (m.find())
                    {
                        String vlrFederal = m.group(0);
                        String auxVlrFederal = vlrFederal.replace("Federal", "");
                        totVlrFederal = totVlrFederal + Double.valueOf(auxVlrFederal);
                    }

                    p = Pattern.compile("[0-9]*[0-9].[0-9][0-9] Estadual");
                    m = p.matcher(localList.get(5));

                    if (m.find())
                    {
                        String vlrEstadual = m.group(0);
                        String auxVlrEstadual = vlrEstadual.replace("Estadual", "");
                        totVlrEstadual = totVlrEstadual + Double.valueOf(auxVlrEstadual);
                    }

                    p = Pattern.compile("[0-9]*[0-9].[0-9][0-9] Municipal");
                    m = p.matcher(localList.get(5));

                    if (m.find())
                    {
                        String vlrMunicipal = m.group(0);
                        String auxVlrMunicipal = vlrMunicipal.replace("Municipal", "");
                        totVlrMunicipal = totVlrMunicipal + Double.valueOf(auxVlrMunicipal);
                    }
                }
            }

            Double vlrProdutos = valorTotal - totVlrFederal - totVlrMunicipal - totVlrEstadual ;

            String impTrib = "Voce pagou aproximadamente:\n"+"R$ "+String.format("%.2f",totVlrFederal)+" de tributos federais\n"+"R$ "+String.format("%.2f",totVlrEstadual)+" de tributos estaduais\n";

            //verificar se há inscrição municipal; em caso afirmativo, imprimir os impostos municipais
            if(!pesquisarValor("EMIT\\IM", 1, context).equals(""))
            {
                impTrib = impTrib+ "R$ "+String.format("%.2f", totVlrMunicipal)+" de tributos municipais\n";
            }

            String pagPorProd ="R$ "+String.format("%.2f",vlrProdutos)+" pelos produtos\n";
            impTrib = impTrib + pagPorProd;

            String fonte = "Fonte: IBPT/"+retEnderEmit.get(4);
            impTrib = impTrib + fonte;

            //imprimir msg aprox tribut
            cupom.append(impTrib);
            cupom.append("\n");
        }

        //MENSAGEM PROMOCIONAL
        String tipoImpressaoMsg = pesquisarValor("NFCE\\MSGPROMOCIONAL\\Imprimir", 1,  context);

        // Imprimir "1" writes a divider and the configured title, then MSGPROMO if it is given.
        // Any other value prints only MSGPROMO, if given, after a blank line.
        if(tipoImpressaoMsg.equals("1"))
        {
            format.linhaDivisoria(cupom);

            String titulo = pesquisarValor("NFCE\\MSGPROMOCIONAL\\Titulo", 1,  context);

            titulo = Utils.D_ASTERISCO+titulo+Utils.D_ASTERISCO;
            format.escreverPadrao(titulo,cupom);
            cupom.append("\n");

            if(campos.get("MSGPROMO") != null)
            {
                String texto1 = campos.get("MSGPROMO");
                format.escreverPadrao(texto1, cupom);
            }
        }
        else if(campos.get("MSGPROMO") != null)
        {
            cupom.append("\n");
            String texto1 = campos.get("MSGPROMO");
            format.escreverPadrao(texto1, cupom);
        }
              
        if(campos.get("TXTLIVRE") != null)
        {
            // TXTLIVRE, when present, is written after a divider and between D_ASTERISCO markers.
            format.linhaDivisoria(cupom);
            cupom.append("\n");

            String textoExtra = campos.get("TXTLIVRE");
            format.escreverPadrao(Utils.D_ASTERISCO+textoExtra+Utils.D_ASTERISCO, cupom);
            cupom.append("\n");
        }

        //somar linhas de acordo com a configuração
        int qtd;

        if(campos.get("QTDLINHAS") != null)
        {
            // The blank-line count comes from QTDLINHAS in campos, else from the QtdLinhas
            // setting, where 0 means 4. Integer.valueOf throws NumberFormatException on empty or
            // non-numeric text, and a negative count adds no lines.
            qtd = Integer.valueOf(campos.get("QTDLINHAS"));
        }
        else
        {
            qtd = Integer.valueOf(pesquisarValor("NFCE\\MSGPROMOCIONAL\\QtdLinhas", 1, context));

            if(qtd == 0)
            {
                qtd = 4;
            }
        }

        for (int i = 0; i < qtd; i++)
        {
            cupom.append("\n");
        }
    }

    /**
     * Writes a text-only sale receipt with the same sections and change handling as xmlVenda.
     * Dividers are underscore lines, there are no reprint banners, and a QRCODE marker line stands
     * in for a QR command. ambiente is used exactly as passed; it is never replaced by the ide
     * value. The return value is the QR link: the one carried in retInfNFeSupl when present, else
     * the generated one. TrocoUltimaNFCe is updated the same way as in xmlVenda.
     */
    String  xmlVendaSemFormatacao(StringBuffer cupom, int idioma, int ambiente, HashMap<String,String> campos, Context context)
    {
        String tituloDANFCe=null,DANFCe=null,dataHora=null;

        // This replaces the shared format field, so a later xmlVenda on this object also uses the
        // Tellevia formatter.
        format = new Tellevia(context);

        String nome = retEmit.get(1);
        cupom.append(nome); cupom.append("\n");

        String aux = retEmit.get(0);
        // The same 14-character CNPJ rule applies as in xmlVenda.
        String cnpj = aux.substring(0,2)+"."+aux.substring(2,5)+"."+aux.substring(5,8)+"/"+aux.substring(8,12)+"-"+aux.substring(12,14);

        cupom.append("CNPJ-"+cnpj+"   ");
        cupom.append("I.E-"+retEmit.get(2));
        cupom.append("\n");

        cupom.append(retEnderEmit.get(0)+","+retEnderEmit.get(1)+","+retEnderEmit.get(2)+","+retEnderEmit.get(3)+"-"+retEnderEmit.get(4));
        cupom.append("\n");

        cupom.append("__________________________________________________________");
        cupom.append("\n");

        tituloDANFCe = Utils.D_ASTERISCO+"DOCUMENTO AUXILIAR"+Utils.D_ASTERISCO;
        format.escreverPadrao(tituloDANFCe,cupom);
        cupom.append("\n");

        DANFCe = Utils.D_ASTERISCO+"DA NOTA FISCAL DE CONSUMIDOR ELETRONICA"+Utils.D_ASTERISCO;
        format.escreverPadrao(DANFCe,cupom);
       
        //tipo de emissão (9 = contingência)
        String tipoEmiss = retIde.get(7);

        //Se parâmetro configuração for Imprimir Completo
        String impFull = pesquisarValor("CONFIGURACAO\\ImpressaoCompleta",1, context);
        int qtdItem = 0;
        // Here ImpressaoCompleta "1" and "2", as well as contingency, all print the item list.
        if((impFull.equals("1")) || (impFull.equals("2")) || (tipoEmiss.equals("9")))
        {
            //imprimir cupons impressão completa
            cupom.append("\n");
            cupom.append("__________________________________________________________");
            cupom.append("\n");

            String cabecalho = "Cod."+Utils.D_ASTERISCO+"Desc"+Utils.D_ASTERISCO+"Qtde"+Utils.D_ASTERISCO+"Un"+Utils.D_ASTERISCO+"VlrUnit"+Utils.D_ASTERISCO+"VlrTot";
            format.escreverPadrao(cabecalho, cupom); cupom.append("\n");

            cupom.append("__________________________________________________________");
            cupom.append("\n");

            for(int i = 0; i < listaVendas.size();i++)
            {
                ArrayList<String> linha = listaVendas.get(i);

                // Same per-item arithmetic as xmlVenda: the unit price is cut to 2 places first,
                // and the line total is computed from it and cut to 2 places.
                double vlrUni = Utils.arredondarTruncar(Double.parseDouble(linha.get(4)),2, context);
                String vlrUnitario = formatarValor(vlrUni);
                String qtde = String.format("%.4f",Double.parseDouble(linha.get(2))).replace(",",".");
                String codItem = linha.get(0);
                String vlrTotal = formatarValor(Utils.arredondarTruncar(vlrUni*Double.parseDouble(linha.get(2)),2, context));

                String descricao = fnRetiraCaracteresEspeciais(linha.get(1));

                String linhaVenda = codItem+Utils.D_ASTERISCO+descricao+Utils.D_ASTERISCO+qtde+Utils.D_ASTERISCO+linha.get(3)+Utils.D_ASTERISCO+"X"+Utils.D_ASTERISCO+vlrUnitario+Utils.D_ASTERISCO+vlrTotal;
                qtdItem++;
                format.escreverVenda(linhaVenda,cupom);
                ArrayList<String> localList = new ArrayList<String>();
            }
        }

        //Em modo normal, imprimir total de itens
        if (qtdItem == 0)
        {
            qtdItem = listaVendas.size();
        }

        cupom.append("__________________________________________________________");
        cupom.append("\n");

        String qtd_Item = String.format("%03d", qtdItem);
        String total_item = "QTD. TOTAL DE ITENS"+Utils.D_ASTERISCO+qtd_Item;
        format.escreverPadrao(total_item,cupom);
        cupom.append("\n");

        double acrescimo = Double.parseDouble(retImp.get(1));
        double troco = 0;
        if(acrescimo > 0)
        {
            String acresc_toString = formatarValor(acrescimo);
            String acrescimo_impr = "ACRESCIMO"+Utils.D_ASTERISCO+acresc_toString;
            format.escreverPadrao(acrescimo_impr,cupom);
            cupom.append("\n");
        }

        double desconto = Double.parseDouble(retImp.get(0));
        if(desconto > 0)
        {
            String desconto_toString = formatarValor(desconto);
            String desconto_impr = "DESCONTO"+Utils.D_ASTERISCO+desconto_toString;
            format.escreverPadrao(desconto_impr,cupom);
            cupom.append("\n");
        }

        double valorTotal = Double.parseDouble(retImp.get(2));
        String valorTotal_toString = formatarValor(valorTotal);
        String valorTotalItens_impr = "VALOR TOTAL R$"+Utils.D_ASTERISCO+valorTotal_toString;
        format.escreverPadrao(valorTotalItens_impr,cupom);
        cupom.append("\n");

        String formaPag_impr = "FORMA DE PAGAMENTO"+Utils.D_ASTERISCO+"Valor Pago";
        format.escreverPadrao(formaPag_impr,cupom);
        cupom.append("\n");

        //recuperar configuração para calculo do troco
        String tipoTroco = pesquisarValor("CONFIGURACAO\\AjustarValorFPgto",1, context).trim();

        //montar lista de pagamentos, mapeando o índice informado para a descrição
        if(tipoTroco.equals("0"))
        {
            // Setting "0" prints the payments unchanged. Any other value makes the last payment
            // absorb the change, from VALORPGTO or from the stored value, exactly as in xmlVenda.
            for (int i = 0; i < listaPag.size(); i++)
            {
                ArrayList<String> aRow = listaPag.get(i);

                String valorPago_toString = formatarValor(Double.parseDouble(aRow.get(1)));
                String indice_impressora = aRow.get(0);

                if ((indice_impressora.matches("[0-9]+")))
                {
                    indice_impressora = Utils.indicesPagamento(Integer.parseInt(indice_impressora));
                }
                else
                {
                    indice_impressora = Utils.indicesPagamento(Utils.indicesPagamento(indice_impressora));
                }

                format.escreverPadrao(indice_impressora+Utils.D_ASTERISCO+valorPago_toString,cupom);
                cupom.append("\n");

                ArrayList<String> localList = new ArrayList<String>();
            }
        }
        else
        {
            //ajustar troco no último item da forma de pagamento
            double valorPagoTmp = 0;
            for (int i = 0; i < listaPag.size(); i++)
            {
                ArrayList<String> aRow = listaPag.get(i);
                double getValorAtual = Double.parseDouble(aRow.get(1));
                String valorPago_toString = formatarValor(getValorAtual);
                valorPagoTmp = valorPagoTmp + getValorAtual;

                String indice_impressora = aRow.get(0);

                if ((indice_impressora.matches("[0-9]+")))
                {
                    indice_impressora = Utils.indicesPagamento(Integer.parseInt(indice_impressora));
                }
                else
                {
                    indice_impressora = Utils.indicesPagamento(Utils.indicesPagamento(indice_impressora));
                }

                //verificar se é o último item e após isso fazer o ajuste
                if (i == (listaPag.size()-1))
                {
                    if (campos.get("VALORPGTO") != null)
                    {
                        double valorPgtoMScontrole = Double.valueOf(campos.get("VALORPGTO"));
                        // Change below 0.01 is not added to the payment, including the negative
                        // change that a VALORPGTO smaller than the payment sum produces.
                        troco = arredondarTruncar((valorPgtoMScontrole - valorPagoTmp),2, context);

                        //Não somar valor de troco negativo aos itens de pagamento
                        if (troco >= 0.01)
                        {
                            getValorAtual = getValorAtual + troco;
                        }

                        valorPago_toString = formatarValor(getValorAtual);
                    }
                    else
                    {
                        //buscar forma antiga de troco
                        String trocoAnterior = pesquisarValor("CONFIGURACAO\\TrocoUltimaNFCe",1, context);

                        if (!trocoAnterior.isEmpty())
                        {
                            troco = Double.valueOf(trocoAnterior);

                            getValorAtual = getValorAtual + troco;

                            valorPago_toString = formatarValor(getValorAtual);
                        }
                    }
                }
                format.escreverPadrao(indice_impressora+Utils.D_ASTERISCO+valorPago_toString,cupom);
                cupom.append("\n");

                ArrayList<String> localList = new ArrayList<String>();
            }
        }

        //verificar se consta o troco na nota a ser emitida
        String troco_toString = "";

        // The change printing and storing follow xmlVenda. When no change line prints, an empty
        // string is stored.
        if(troco >= 0.01)
        {
            troco_toString = formatarValor(troco);

            String troco_impr = "TROCO R$"+Utils.D_ASTERISCO+troco_toString;
            format.escreverPadrao(troco_impr,cupom);
        }
        else
        {
            //verificar se já se existe informação de troco;
            if(campos.get("TROCO") == null && campos.get("VALORPGTO") == null)
            {
                //buscar forma antiga de troco.
                String trocoAnterior = pesquisarValor("CONFIGURACAO\\TrocoUltimaNFCe",1, context);

                if (!trocoAnterior.isEmpty())
                {
                    troco = Double.valueOf(trocoAnterior);

                    if (troco > 0)
                    {
                        troco_toString = formatarValor(troco);

                        String trocoImpr = "TROCO R$"+Utils.D_ASTERISCO+troco_toString;
                        format.escreverPadrao(trocoImpr,cupom);
                    }
                }
            }
            else //se não existir troco, utilizar informação contida no hash table
            {
                if((!(campos.isEmpty()) && ((campos.get("VALORPGTO") == null)) && (campos.get("TROCO") != null)))
                {
                    double troco_atualizar = Double.valueOf(campos.get("TROCO"));

                    troco_toString = formatarValor(troco_atualizar);

                    String trocoImpr = "TROCO R$"+Utils.D_ASTERISCO+troco_toString;
                    format.escreverPadrao(trocoImpr,cupom);
                }
            }
        }

        //atualizar valor de troco na configuração
        RegAlterarValor("CONFIGURACAO\\TrocoUltimaNFCe", troco_toString, 1, context);
     
        cupom.append("\n");
        cupom.append("__________________________________________________________");
        cupom.append("\n");

        if(tipoEmiss.equals("9"))
        {
            // In contingency the homologation line prints for any ambiente other than 1, and each
            // banner line ends with its own newline.
            if(ambiente != 1)
            {
                String emiHomolog = "EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
                format.escreverPadrao(emiHomolog,cupom);
                cupom.append("\n");
            }
            String pszEmissaoContigencia = "EMITIDA EM CONTINGENCIA";
            format.escreverPadrao(D_ASTERISCO+pszEmissaoContigencia+D_ASTERISCO,cupom);
            cupom.append("\n");
        }
        else
        {
            if(ambiente == 2 || ambiente == 3)
            {
                String emiHomolog = "EMITIDA EM AMBIENTE DE HOMOLOGACAO-SEM VALOR FISCAL";
                format.escreverPadrao(emiHomolog,cupom);
                cupom.append("\n");
            }
            else
            {
                String mensagemFimt = Utils.D_ASTERISCO+"AREA DE MENSAGEM FISCAL"+Utils.D_ASTERISCO;
                format.escreverPadrao(mensagemFimt,cupom);
                cupom.append("\n");
            }
        }

        //Número, série e emissão
        String pszNumero = null;
        String pszSerie = null;
        String pszData = null;

        // Same date slicing as xmlVenda: 21 characters after a minus offset and 22 after a plus,
        // each cut down to hh:mm:ss.
        dataHora = retIde.get(2).replace("-","").replace("T","");

        pszNumero = retIde.get(1);
        pszSerie = retIde.get(6);

        //descartar o fuso horário do fim da data/hora
        int diferenca = 0;
        if (dataHora.length() == 22)
        {
            diferenca = 6;
        }
        else
        {
            diferenca = 5;
        }
        pszData = dataHora.substring(6, 8)+"/"+dataHora.substring(4, 6)+"/"+dataHora.substring(0, 4)+" "+dataHora.substring(8,(dataHora.length()-diferenca));

        String pszNumEmissSerie = "Numero: "+pszNumero+" Serie: "+pszSerie+" Emissao: "+pszData;

        String consNfce,chaveNfce,protocolo;

        format.escreverPadrao(pszNumEmissSerie, cupom);
        cupom.append("\n");
                
        //Consulte ...
        consNfce = Utils.D_ASTERISCO+"Consulte pela Chave de Acesso em:"+Utils.D_ASTERISCO;
        format.escreverPadrao(consNfce, cupom);
        cupom.append("\n");
        
        format.escreverPadrao(verificarLink(ambiente), cupom);
        cupom.append("\n");
        
        //Chave nota
        chaveNfce = Utils.D_ASTERISCO+"CHAVE DE ACESSO"+Utils.D_ASTERISCO;
        format.escreverPadrao(chaveNfce, cupom);
        cupom.append("\n");

        // retWS[2] needs at least 44 characters. Its eleven groups of four are written as one line
        // between D_ASTERISCO markers.
        aux = Utils.D_ASTERISCO+" "+retWS[2].substring(0, 4)+" "+retWS[2].substring(4, 8)+" "+retWS[2].substring(8, 12)+" "+retWS[2].substring(12, 16)+" "+retWS[2].substring(16, 20)+" "+retWS[2].substring(20, 24)+" "+retWS[2].substring(24, 28)+" "+retWS[2].substring(28, 32)+" "+retWS[2].substring(32, 36)+" "+retWS[2].substring(36, 40)+" "+retWS[2].substring(40, 44)+" "+Utils.D_ASTERISCO;
        format.escreverPadrao(aux, cupom);
        cupom.append("\n");

        //Protocolo de Autorizacao
        if(!tipoEmiss.equals("9"))
        {
            //imprimir Protocolo de Autorizacao
            protocolo = Utils.D_ASTERISCO+"Protocolo de Autorizacao:"+retWS[1]+Utils.D_ASTERISCO;
            format.escreverPadrao(protocolo, cupom);
            cupom.append("\n");

            //Data e hora de autorização
            String pszData_Autorizacao = retWS[3];

            // Same fallback as xmlVenda: without retWS[3] the emission time is printed as the
            // authorization time.
            if(pszData_Autorizacao == null)
            {
                pszData_Autorizacao = retIde.get(2);
            }

            pszData_Autorizacao = pszData_Autorizacao.substring(8, 10) + "/" + pszData_Autorizacao.substring(5, 7) + "/" + pszData_Autorizacao.substring(0, 4) + " " + pszData_Autorizacao.substring(11, 19);
            pszData_Autorizacao = Utils.D_ASTERISCO+pszData_Autorizacao+Utils.D_ASTERISCO;
            format.escreverPadrao(pszData_Autorizacao, cupom);
            cupom.append("\n");
        }

        cupom.append("__________________________________________________________");
        cupom.append("\n");

        //Destinatário
        String identificado = "";

        // An empty retDest or a null first entry leaves identificado empty without any exception
        // here. A first entry shorter than 11 characters still makes substring throw, and nothing
        // catches it in this method.
        if(!retDest.isEmpty() && (retDest.get(0) != null))
        {
            if (retDest.get(0).length() < 14)
            {
                identificado = retDest.get(0).substring(0, 3)+"."+retDest.get(0).substring(3, 6)+"."+retDest.get(0).substring(6, 9)+"-"+retDest.get(0).substring(9, 11);
            }
            else if (retDest.get(0).length() == 14)
            {
                identificado = retDest.get(0).substring(0, 2)+"."+retDest.get(0).substring(2, 5)+"."+retDest.get(0).substring(5, 8)+"/"+retDest.get(0).substring(8, 12)+"-"+retDest.get(0).substring(12, 14);
            }
            else
            {
                identificado = retDest.get(0);
            }
        }

        //CPF/CNPJ do consumidor
        String consumidor = Utils.D_ASTERISCO+"CONSUMIDOR"+Utils.D_ASTERISCO;
        format.escreverPadrao(consumidor, cupom);
        cupom.append("\n");

        if(retDest.isEmpty())
        {
            String naoIdentificado = Utils.D_ASTERISCO+"CONSUMIDOR NAO IDENTIFICADO"+Utils.D_ASTERISCO;
            format.escreverPadrao(naoIdentificado,cupom);
        }
        else
        {
            String inf = Utils.D_ASTERISCO+"CNPJ/CPF/ID Estrangeiro - "+identificado+Utils.D_ASTERISCO;
            format.escreverPadrao(inf,cupom);
            cupom.append("\n");

            //nome do destinatario
            if(retDest.size() > 1)
            {
                if(!fnTaVazio(retDest.get(1)))
                {
                    String dest1 = Utils.D_ASTERISCO+retDest.get(1)+Utils.D_ASTERISCO;
                    format.escreverPadrao(dest1, cupom);
                    cupom.append("\n");
                }
            }

            //endereço DEST
            if(retEnderDest.size() > 0)
            {
                String dest1EndereIdeDest = retEnderDest.get(0)+", "+retEnderDest.get(1)+", "+retEnderDest.get(2)+", "+retEnderDest.get(3)+"-"+retEnderDest.get(4);
                format.escreverPadrao(Utils.D_ASTERISCO+dest1EndereIdeDest+Utils.D_ASTERISCO, cupom);
            }
        }

        cupom.append("\n");
        cupom.append("__________________________________________________________");
        cupom.append("\n");
        
        //QRCODE: the link the XML carries, as imprimirSetor_VIII prints it (the generated one is v1 only)
        String qrCode = (retInfNFeSupl.get(0) != null) ? retInfNFeSupl.get(0) : gerarQRCodeXMl(ambiente, context);
        // Only a marker line goes into the text; the link goes back to the caller as the return
        // value.
        format.escreverPadrao(Utils.D_ASTERISCO+"QRCODE"+Utils.D_ASTERISCO, cupom);
        cupom.append("\n");

        String texto = "";

        //buscar mensagem do imposto
        if(retImp.size() == 5)
        {
            texto = retImp.get(4);
        }

        //adicionar a informação do imposto à mensagem configurada
        String mensagemLeiImposto = pesquisarValor("NFCE\\MsgLeiDoImposto", 1,  context);

        if(!texto.trim().isEmpty())
        {
            if(mensagemLeiImposto.contains("|"))
            {
                mensagemLeiImposto =  mensagemLeiImposto.replace("|", texto);
            }
            else
            {
                mensagemLeiImposto = mensagemLeiImposto.concat(" ").concat(texto);
            }
        }
        else if(!(Utils.pszValorImpostoMemoria.trim().isEmpty()))
        {
            if(mensagemLeiImposto.contains("|"))
            {
                mensagemLeiImposto =  mensagemLeiImposto.replace("|", Utils.pszValorImpostoMemoria);
            }
            else
            {
                mensagemLeiImposto = mensagemLeiImposto.concat(" ").concat(Utils.pszValorImpostoMemoria);
            }
        }
        else
        {
            if(mensagemLeiImposto.contains("|"))
            {
                mensagemLeiImposto = mensagemLeiImposto.replace("|", "");
            }
        }

        //imprimir a mensagem de lei do imposto com o valor formatado
        mensagemLeiImposto = Utils.D_ASTERISCO+mensagemLeiImposto+Utils.D_ASTERISCO;
        format.escreverPadrao(mensagemLeiImposto,cupom);
        cupom.append("\n");

        //MENSAGEM CONTRIBUINTE
        String msgContribuinte = "";

        if(campos.get("MSGCONT") != null)
        {
            msgContribuinte = campos.get("MSGCONT");
        }
        else if(!retInfoAdic.isEmpty())
        {
            msgContribuinte = retInfoAdic.get(0);
        }

        if(msgContribuinte.length() > 5000)
        {
            throw new TelleviaException(-1,"A TAG infCpl contem mais de 5000 caracteres");
        }

        if(!msgContribuinte.isEmpty())
        {
            format.escreverPadrao(msgContribuinte, cupom);
            cupom.append("\n");
        }
        else
        {
            cupom.append("\n");
        }

        String tipoImpressao = pesquisarValor("NFCE\\LEIDOIMPOSTO\\Habilitar", 1, context);

        //definir calculo do imposto baseado no IBPT
        if (tipoImpressao.equals("3"))
        {
        	// Setting "3" produces the same text as in xmlVenda, but it goes through
        	// format.escreverPadrao instead of a plain append.
        	int j;
            Double totVlrFederal, totVlrEstadual, totVlrMunicipal;
            totVlrFederal = 0.00;
            totVlrEstadual = 0.00;
            totVlrMunicipal = 0.00;

            for (j = 0; j < listaVendas.size(); j++)
            {
                ArrayList<String> localList2 = listaVendas.get(j);
                int posicao = localList2.size();
                if (posicao > 5)// verificar se o array local possui posição para impressao.
                {
                    Pattern p = Pattern.compile("[0-9]*[0-9].[0-9][0-9] Federal");
                    Matcher m = p.matcher(localList2.get(5));

                    if (m.find()) 
                    {
                        String vlrFederal = m.group(0);
                        String auxVlrFederal = vlrFederal.replace("Federal", "");
                        totVlrFederal = totVlrFederal + Double.valueOf(auxVlrFederal);
                    }

                    p = Pattern.compile("[0-9]*[0-9].[0-9][0-9] Estadual");
                    m = p.matcher(localList2.get(5));

                    if (m.find())
                    {
                        String vlrEstadual = m.group(0);
                        String auxVlrEstadual = vlrEstadual.replace("Estadual", "");
                        totVlrEstadual = totVlrEstadual + Double.valueOf(auxVlrEstadual);
                    }

                    p = Pattern.compile("[0-9]*[0-9].[0-9][0-9] Municipal");
                    m = p.matcher(localList2.get(5));

                    if (m.find()) 
                    {
                        String vlrMunicipal = m.group(0);
                        String auxVlrMunicipal = vlrMunicipal.replace("Municipal", "");
                        totVlrMunicipal = totVlrMunicipal + Double.valueOf(auxVlrMunicipal);
                    }

                }
            }

            String impTrib = "Trib aprox R$: "+String.format("%.2f",totVlrFederal)+" Federal e "+String.format("%.2f",totVlrEstadual)+" Estadual";

            if(!pesquisarValor("EMIT\\IM", 1, context).equals(""))//verificar se há inscrição municipal; em caso afirmativo, imprimir os impostos municipais
            {
                impTrib = impTrib.replace(" e "," , ");
                String auxTrib = " e Municipal "+String.format("%.2f",totVlrMunicipal);
                impTrib = impTrib+auxTrib;
            }

            String fonte = "\nFonte: IBPT/"+retEnderEmit.get(4);
            impTrib = impTrib + fonte;

            //imprimir msg aprox tribut
            format.escreverPadrao(impTrib, cupom);
            cupom.append("\n");
        }
        else if (tipoImpressao.equals("4")) //definir calculo do imposto baseado na tabela parâmetros
        {
            int j;
            Double totVlrFederal, totVlrEstadual, totVlrMunicipal;
            totVlrFederal = 0.00;
            totVlrEstadual = 0.00;
            totVlrMunicipal = 0.00;

            for (j = 0; j < listaVendas.size(); j++)
            {
                ArrayList<String> localList2 = listaVendas.get(j);
                int posicao = localList2.size();
                if (posicao > 5)// verificar se o array local possui posição para impressao.
                {
                    Pattern p = Pattern.compile("[0-9]*[0-9].[0-9][0-9] Federal");
                    Matcher m = p.matcher(localList2.get(5));

                    if (m.find()) 
                    {
                        String vlrFederal = m.group(0);
                        String auxVlrFederal = vlrFederal.replace("Federal", "");
                        totVlrFederal = totVlrFederal + Double.valueOf(auxVlrFederal);
                    }

                    p = Pattern.compile("[0-9]*[0-9].[0-9][0-9] Estadual");
                    m = p.matcher(localList2.get(5));

                    if (m.find()) 
                    {
                        String vlrEstadual = m.group(0);
                        String auxVlrEstadual = vlrEstadual.replace("Estadual", "");
                        totVlrEstadual = totVlrEstadual + Double.valueOf(auxVlrEstadual);
                    }

                    p = Pattern.compile("[0-9]*[0-9].[0-9][0-9] Municipal");
                    m = p.matcher(localList2.get(5));

                    if (m.find()) 
                    {
                        String vlrMunicipal = m.group(0);
                        String auxVlrMunicipal = vlrMunicipal.replace("Municipal", "");
                        totVlrMunicipal = totVlrMunicipal + Double.valueOf(auxVlrMunicipal);
                    }

                }
            }

            // The products' share is the total minus all three tax sums, printed whether or not
            // the municipal line appears.
            Double vlrProdutos = valorTotal - totVlrFederal - totVlrMunicipal - totVlrEstadual ;

            String impTrib = "Voce pagou aproximadamente:\n"+"R$ "+String.format("%.2f",totVlrFederal)+" de tributos federais\n"+"R$ "+String.format("%.2f",totVlrEstadual)+" de tributos estaduais\n";

            if(!pesquisarValor("EMIT\\IM", 1, context).equals(""))//verificar se há inscrição municipal; em caso afirmativo, imprimir os impostos municipais
            {
                impTrib = impTrib+ "R$ "+String.format("%.2f", totVlrMunicipal)+" de tributos municipais\n";
            }

            String pagPorProd ="R$ "+String.format("%.2f",vlrProdutos)+" pelos produtos\n";
            impTrib = impTrib + pagPorProd;

            String fonte = "Fonte: IBPT/"+retEnderEmit.get(4);
            impTrib = impTrib + fonte;

            format.escreverPadrao(impTrib, cupom);
            cupom.append("\n");
        }

        //MENSAGEM PROMOCIONAL
        String tipoImpressaoMsg = pesquisarValor("NFCE\\MSGPROMOCIONAL\\Imprimir", 1,  context);

        // Imprimir "1" draws its divider as an underscore line, then writes the configured title
        // and MSGPROMO as in xmlVenda.
        if(tipoImpressaoMsg.equals("1"))
        {
            cupom.append("__________________________________________________________");
            cupom.append("\n");

            String titulo = pesquisarValor("NFCE\\MSGPROMOCIONAL\\Titulo", 1,  context);

            titulo = Utils.D_ASTERISCO+titulo+Utils.D_ASTERISCO;
            format.escreverPadrao(titulo,cupom);
            cupom.append("\n");

            if(campos.get("MSGPROMO") != null)
            {
                String texto1 = campos.get("MSGPROMO");
                format.escreverPadrao(texto1, cupom);
            }
        }
        else if(campos.get("MSGPROMO") != null)
        {
            cupom.append("\n");
            String texto1 = campos.get("MSGPROMO");
            format.escreverPadrao(texto1, cupom);
        }
        
        if(campos.get("TXTLIVRE") != null)
        {
            format.linhaDivisoria(cupom);
            cupom.append("\n");

            String textoExtra = campos.get("TXTLIVRE");
            format.escreverPadrao(Utils.D_ASTERISCO+textoExtra+Utils.D_ASTERISCO, cupom);
            cupom.append("\n");
        }
        
        //somar linhas de acordo com a configuração
        int qtd;

        if(campos.get("QTDLINHAS") != null)
        {
            // Same blank-line rule as xmlVenda: QTDLINHAS first, then the setting, where 0 means
            // 4.
            qtd = Integer.valueOf(campos.get("QTDLINHAS"));
        }
        else
        {
            qtd = Integer.valueOf(pesquisarValor("NFCE\\MSGPROMOCIONAL\\QtdLinhas", 1, context));

            if(qtd == 0)
            {
                qtd = 4;
            }
        }

        for (int i = 0; i < qtd; i++)
        {
            cupom.append("\n");
        }

        return qrCode;
    }
    /**
     * Função que gera o link do QR CODE; o resultado fica guardado para as chamadas seguintes.
     *
     * @param ambiente
     */
    String gerarQRCodeXMl(int ambiente, Context context) throws TelleviaException 
    {
        // Builds the QR query link from the query address given by verificarLink and these
        // parameters in order: access key, version 100, ambiente, the recipient document when
        // known, the emission time in hex, the total, ICMS, the digest value and the token id,
        // followed by cHashQRCode. For ambiente 1 or 2 the hash is SHA-1 over the parameter text
        // with the token appended, written as 40 uppercase hex digits. ambiente 3 gives the bare
        // address. Any other value gives an empty string, which leaves the cache empty, so the
        // next call builds the link again.
        String retorno = "";

        try
        {
            // Only a call that finds the cache empty builds the link. Every later call returns
            // qrCodeGeral, even for a different ambiente.
            if (qrCodeGeral.equals("")) 
            {
                String destinatario = "",digVal = null,chNFe = null;
                char[] cIdToken = new char[10];
                char[] cToken = new char[50];
                
                //configurar variaveis
                String cDest, vNF, vICMS, tpAmb, dhEmi, versao = "100", cHashQRCode = null;
                String digestVal = null;

                MessageDigest mesgDig;
                String tpEmis, dataEmis;
                String valorNF;
                String icms;

                // tpEmis is read but the link uses only the fields below. valorNF and icms are
                // retImp entries 3 and 4, so retImp needs at least five entries.
                tpEmis = retIde.get(7);
                dataEmis = retIde.get(2);
                valorNF = retImp.get(3);
                icms = retImp.get(4);

                String cnpj = retEmit.get(0);
                String numProt = retWS[1];

                //converter a data de emissão para hexadecimal
                dataEmis = String.format("%040x", new BigInteger(dataEmis.getBytes("UTF-8")));
                //link consulta
                String consulta = verificarLink(ambiente);

                // dataEmis was replaced above by the hex of its UTF-8 bytes. Each ASCII character
                // becomes two hex digits, so "20" becomes "3230", and %040x pads shorter results
                // with zeros to 40 digits; a 25-character time gives 50 digits and needs no
                // padding.
                if(ambiente == 1 || ambiente == 2)
                {
                    String date = retIde.get(2);
                    
                    // chNFe and digVal come from retWS[2] and retWS[0]. A null retWS[0] throws at
                    // the trim below and leaves as TelleviaException.
                    chNFe = retWS[2];
                    digVal = retWS[0];
                    
                    retornarValorTag("CONFIGURACAO\\IdToken", cIdToken, 1, context);
                    retornarValorTag("CONFIGURACAO\\Token", cToken, 1, context);

                    // The IdToken and Token settings are read into fixed buffers of 10 and 50
                    // chars. trim also removes the NUL characters left in unused slots, because it
                    // strips every character up to U+0020.
                    String idToken = String.valueOf(cIdToken).trim();
                    String cToken_toString = String.valueOf(cToken).trim();

                    //identificar o destinatário
                    if (retDest.size() != 0)
                    {
                        // destinatario ends up as the last non-null of indexes 0, 1 and 2, so a
                        // non-empty retDest needs at least three entries. A shorter list throws,
                        // and the exception leaves as the TelleviaException below.
                        if (retDest.get(0) != null)
                        {
                            destinatario = retDest.get(0);
                        }

                        if (retDest.get(1) != null)
                        {
                            destinatario = retDest.get(1);
                        }

                        if (retDest.get(2) != null)
                        {
                            destinatario = retDest.get(2);
                        }
                    }
                    else
                    {
                        destinatario = "";
                    }

                    //Separar a data da hora
                    String ano = date.substring(0, 4), dia = date.substring(8, 10), mes = date.substring(5, 7), hora = date.substring(11, 19);

                    //converter o digest value para hexadecimal quando necessário
                    if(digVal.trim().length() < 29)
                    {
                        // A digest of 28 characters or fewer is replaced by the hex of its UTF-8
                        // bytes, two digits per character (56 for 28); longer values go in
                        // unchanged. The length test uses the trimmed text, but the conversion
                        // uses the untrimmed one.
                        digVal = String.format("%040x", new BigInteger(digVal.getBytes("UTF-8")));
                    }

                    //Montar a string com as informações do QR code
                    if(!destinatario.equals(""))
                    {
                        // The values go into aux in a fixed order, and the hash covers exactly
                        // this text plus the token, so changing the order or any value changes
                        // cHashQRCode.
                        vNF = valorNF;
                        vICMS = icms;
                        tpAmb = "" + ambiente;
                        cDest = destinatario;
                        dhEmi = dataEmis;
                        digestVal = digVal;

                        String aux = "chNFe=" + chNFe + "&nVersao=" + versao + "&tpAmb=" + tpAmb + "&cDest=" + cDest + "&dhEmi=" + dhEmi + "&vNF=" + vNF + "&vICMS=" + vICMS + "&digVal=" + digestVal + "&cIdToken=" + idToken; // Inclui DEST

                        //gerar o hash SHA-1 da string concatenada ao token
                        mesgDig = MessageDigest.getInstance("SHA-1");
                        // The token is part of the hashed text but never appears in the link; only
                        // idToken does.
                        mesgDig.update((aux + cToken_toString).getBytes("UTF-8"));

                        byte[] digestBytes = mesgDig.digest();
                        cHashQRCode = "";

                        //converter o hash para hexadecimal em maiúsculas
                        for (int i = 0; i < digestBytes.length; i++) 
                        {
                            // & 0xff maps the signed byte to 0-255 before conversion, and a single
                            // digit gets a leading zero. For example, byte 10 becomes "0A" and
                            // byte -1 becomes "FF".
                            String hexString = Integer.toHexString(digestBytes[i] & 0xff);

                            if (hexString.length() == 1)
                            {
                                hexString = "0" + hexString;
                            }

                            cHashQRCode = cHashQRCode + hexString.toUpperCase();
                        }

                        // The result has the form address?parameters&cHashQRCode= followed by 40
                        // hex digits.
                        retorno = consulta +"?"+ aux + "&cHashQRCode=" + cHashQRCode;
                    }
                    else
                    {
                        vNF = valorNF;
                        vICMS = icms;
                        tpAmb = "" + ambiente;
                        dhEmi = dataEmis;
                        digestVal = digVal;

                        // Without a recipient document the cDest pair is left out completely, so
                        // it is also absent from the hashed text.
                        String aux = "chNFe=" + chNFe + "&nVersao=" + versao + "&tpAmb=" + tpAmb + "&dhEmi=" + dhEmi + "&vNF=" + vNF + "&vICMS=" + vICMS + "&digVal=" + digestVal + "&cIdToken=" + idToken; // Ignora DEST

                        //gerar o hash SHA-1 da string concatenada ao token
                        mesgDig = MessageDigest.getInstance("SHA-1");
                        mesgDig.update((aux + cToken_toString).getBytes("UTF-8"));

                        byte[] digestBytes = mesgDig.digest();
                        cHashQRCode = "";

                        //converter o hash para hexadecimal em maiúsculas
                        for (int i = 0; i < digestBytes.length; i++) 
                        {
                            String hexString =  Integer.toHexString(digestBytes[i] & 0xff);

                            if (hexString.length() == 1)
                            {
                                hexString = "0" + hexString;
                            }

                            cHashQRCode = cHashQRCode + hexString.toUpperCase();
                        }

                        retorno = consulta +"?"+ aux + "&cHashQRCode=" + cHashQRCode;
                    }
                }
                else if(ambiente == 3)
                {
                    // ambiente 3 skips the token and the hash; the bare query address is what gets
                    // cached and stored.
                    retorno = consulta;
                }

                qrCodeGeral = retorno;
                RegAlterarValor("NFCE\\urlQRCode",qrCodeGeral,1, context);
            }

            return qrCodeGeral;
        } catch (Exception ex)
        {
            // Every failure, including missing list entries and an unavailable SHA-1, leaves as
            // TelleviaException with the original message; the original exception type is not kept.
            throw new TelleviaException("Erro ao gerar QRCode: "+ex.getMessage());
        }
    }

    /**
     * Writes a cancellation receipt through the format field, which must be non-null. The emitter
     * data is read from the configuration, not from the parsed XML. offline picks the contingency
     * title and leaves out the cancellation protocol. The receipt ends with QtdLinhas blank lines,
     * where 0 means 4.
     */
    protected void layoutImpressaoCanc(StringBuffer cupom,String numero,String serie,String chave,String protocolo,boolean offline, Context context)
    {
        String dataEmissao;

        dataEmissao = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis()));
        format.reiniciarParam(cupom);        
        format.logotipo(cupom,true);
        format.logotipo(cupom,false);

        String nome = pesquisarValor("EMIT\\xNome",1, context);

        cupom.append(nome);
        cupom.append("\n");

        cupom.append("CNPJ-");
        String aux = pesquisarValor("EMIT\\CNPJ",1, context);
        // The configured CNPJ needs at least 14 characters, the same slicing as for the sale
        // receipt.
        String cnpj = aux.substring(0,2)+"."+aux.substring(2,5)+"."+aux.substring(5,8)+"/"+aux.substring(8,12)+"-"+aux.substring(12,14);

        cupom.append(cnpj);
        cupom.append("   ");

        cupom.append("I.E-");
        cupom.append(pesquisarValor("EMIT\\IE",1, context));
        cupom.append("\n");

        cupom.append(pesquisarValor("EMIT\\ENDEREMIT\\xLgr",1, context)+","+pesquisarValor("EMIT\\ENDEREMIT\\Nro",1, context)+","+pesquisarValor("EMIT\\ENDEREMIT\\xBairro",1, context)+","+pesquisarValor("EMIT\\ENDEREMIT\\xMun",1, context)+"-"+pesquisarValor("EMIT\\ENDEREMIT\\UF",1, context));
        cupom.append("\n");
        format.linhaDivisoria(cupom);

        if(!offline)
        {
            String cancelarNfceOf = Utils.D_ASTERISCO+"Cancelamento NFC-e"+Utils.D_ASTERISCO;
            format.escreverPadrao(cancelarNfceOf,cupom);
        }
        else
        {
            String cancelarNfce = Utils.D_ASTERISCO+"Cancelamento NFC-e EM CONTINGENCIA OFF-LINE"+Utils.D_ASTERISCO;
            format.escreverPadrao(cancelarNfce,cupom);
        }

        format.linhaDivisoria(cupom);

        // Integer.valueOf drops leading zeros, so "000123" prints as 123, and it throws
        // NumberFormatException on non-numeric text.
        String numeroNFCe = Utils.D_ASTERISCO+"Numero NFCe Cancelada:"+Integer.valueOf(numero)+" Serie:"+serie+Utils.D_ASTERISCO;
        format.escreverPadrao(numeroNFCe,cupom);
        cupom.append("\n");

        // The key block is skipped when fnTaVazio reports the key empty. Otherwise the key needs
        // at least 44 characters, printed as eleven groups of four separated by spaces.
        if(!fnTaVazio(chave))
        {
            String chaveNFCE = Utils.D_ASTERISCO+"CHAVE DE ACESSO NFCe CANCELADA"+Utils.D_ASTERISCO;
            format.escreverPadrao(chaveNFCE,cupom);
            cupom.append("\n");

            String aux2 = chave.substring(0, 4)+" "+chave.substring(4, 8)+" "+chave.substring(8, 12)+" "+chave.substring(12, 16)+" "+chave.substring(16, 20)+" "+chave.substring(20, 24)+" "+chave.substring(24, 28)+" "+chave.substring(28, 32)+" "+chave.substring(32, 36)+" "+chave.substring(36, 40)+" "+chave.substring(40, 44);
            format.condensado(cupom,true,true);

            // Models 4 and 6 write the key through escreverPadrao between D_ASTERISCO markers.
            // Every other value turns centering on and appends the key raw.
            if((impressora == 6) || (impressora == 4))
            {
                aux2 = Utils.D_ASTERISCO+aux2+Utils.D_ASTERISCO;
                format.escreverPadrao(aux2, cupom);
            }
            else
            {
                format.centralizar(cupom, true);
                cupom.append(aux2);
            }

            format.condensado(cupom,false,true);
        }
        cupom.append("\n");

       if(!offline)
       {
           String autCanc = Utils.D_ASTERISCO+"Protocolo de Autorizacao cancelamento"+Utils.D_ASTERISCO;
           format.escreverPadrao(autCanc,cupom);

           String autCanc2 = Utils.D_ASTERISCO+protocolo+Utils.D_ASTERISCO;
           format.escreverPadrao(autCanc2,cupom);
       }

        // Integer.valueOf throws on an empty or non-numeric QtdLinhas. Here 0 gives 4 blank lines,
        // while imprimirSetorCancelar_II uses 5.
        int qtdLinhas = Integer.valueOf(pesquisarValor("NFCE\\MSGPROMOCIONAL\\QtdLinhas", 1, context));

        if(qtdLinhas == 0)
        {
            qtdLinhas = 4;
        }
        
        int i;
        for (i=0;i<qtdLinhas;i++)
        {
            cupom.append("\n");
        }
    }

    /**
     * Prints the same data as layoutImpressaoCanc in plain text, through a Tellevia formatter that
     * replaces format. No blank lines are added at the end.
     */
    protected void layoutCancelamentoSemFormatacao(StringBuffer cupom,String numero,String serie,String chave,String protocolo,boolean offline, Context context)
    {
        // Unlike layoutImpressaoCanc, it writes no reset, logo or condensed calls, draws dividers
        // as underscore lines, and does not center the key.
        format = new Tellevia(context);

        String nome = pesquisarValor("EMIT\\xNome",1, context);
        cupom.append(nome);
        cupom.append("\n");

        String aux = pesquisarValor("EMIT\\CNPJ",1, context);
        String cnpj = aux.substring(0,2)+"."+aux.substring(2,5)+"."+aux.substring(5,8)+"/"+aux.substring(8,12)+"-"+aux.substring(12,14);

        cupom.append("CNPJ-"+cnpj);
        cupom.append("   ");

        cupom.append("I.E-"+pesquisarValor("EMIT\\IE",1, context));
        cupom.append("\n");

        cupom.append(pesquisarValor("EMIT\\ENDEREMIT\\xLgr",1, context)+","+pesquisarValor("EMIT\\ENDEREMIT\\Nro",1, context)+","+pesquisarValor("EMIT\\ENDEREMIT\\xBairro",1, context)+","+pesquisarValor("EMIT\\ENDEREMIT\\xMun",1, context)+"-"+pesquisarValor("EMIT\\ENDEREMIT\\UF",1, context));
        cupom.append("\n");
        cupom.append("__________________________________________________________");
        cupom.append("\n");

        if(!offline)
        {
            String cancelarNfceOf = D_ASTERISCO+"Cancelamento NFC-e"+D_ASTERISCO;
            format.escreverPadrao(cancelarNfceOf,cupom);
        }
        else
        {
            String cancelarNfce = D_ASTERISCO+"Cancelamento NFC-e EM CONTINGENCIA OFF-LINE"+D_ASTERISCO;
            format.escreverPadrao(cancelarNfce,cupom);
        }

        cupom.append("\n");
        cupom.append("__________________________________________________________");
        cupom.append("\n");
        // As in layoutImpressaoCanc, Integer.valueOf removes leading zeros from the number and
        // throws on non-numeric text.
        String numeroNFCe = D_ASTERISCO+"Numero NFCe Cancelada:"+Integer.valueOf(numero)+" Serie:"+serie+D_ASTERISCO;
        format.escreverPadrao(numeroNFCe,cupom);
        cupom.append("\n");

        if(!fnTaVazio(chave))
        {
            // The key is written only when fnTaVazio reports content, as eleven groups of four
            // between D_ASTERISCO markers, with no heading line.
            aux = chave.substring(0, 4)+" "+chave.substring(4, 8)+" "+chave.substring(8, 12)+" "+chave.substring(12, 16)+" "+chave.substring(16, 20)+" "+chave.substring(20, 24)+" "+chave.substring(24, 28)+" "+chave.substring(28, 32)+" "+chave.substring(32, 36)+" "+chave.substring(36, 40)+" "+chave.substring(40, 44);

            String chaveNFCE = D_ASTERISCO+aux+D_ASTERISCO;
            format.escreverPadrao(chaveNFCE,cupom);
            cupom.append("\n");
        }

        if(!offline)
        {
            String autCanc = D_ASTERISCO+"Protocolo de Autorizacao Cancelamento"+D_ASTERISCO;
            
            format.escreverPadrao(autCanc,cupom);
            cupom.append("\n");

            String autCanc2 = D_ASTERISCO+protocolo+D_ASTERISCO;
            format.escreverPadrao(autCanc2,cupom);
            cupom.append("\n");
        }
    }

    // =============== FUNÇÕES PARA LAYOUT DE IMPRESSÃO DA NFCe ===============

    private int imprimirSetor_I(StringBuffer cupom)
    {
        // Header sector: the emitter name in bold, the municipal registration, CNPJ with I.E., and
        // the address built from five retEnderEmit entries. Like every sector method here it
        // returns 1 whenever it returns; failures surface only as exceptions.
        getImpFormatacao().logotipo(cupom,true);
        getImpFormatacao().logotipo(cupom,false);
        //Reinicia os parâmetros de formatação
        getImpFormatacao().reiniciarParam(cupom);

        //Nome do Emitente
        String nomeEmit = retEmit.get(1);
        getImpFormatacao().negrito(cupom,nomeEmit,true);
        getImpFormatacao().negrito(cupom,"",false);

        // The size check runs first, so a retEmit with three entries skips the registration
        // without an IndexOutOfBoundsException.
        if((retEmit.size() >= 4) && (retEmit.get(3) != null))
        {
            //I.M-
            String IMUN = retEmit.get(3);
            cupom.append("   I.M-"+IMUN);
        }
        cupom.append("\n");

        //CNPJ e IE
        String aux = retEmit.get(0);
        // retEmit index 0 needs at least 14 characters, for example 01234567890123 printing as
        // 01.234.567/8901-23.
        String cnpj = aux.substring(0,2)+"."+aux.substring(2,5)+"."+aux.substring(5,8)+"/"+aux.substring(8,12)+"-"+aux.substring(12,14);
        cupom.append("CNPJ-"+cnpj+"   ");
        cupom.append("I.E-"+retEmit.get(2));
        cupom.append("\n");

        //Endereço do Emitente
        cupom.append(retEnderEmit.get(0)+","+retEnderEmit.get(1)+","+retEnderEmit.get(2)+","+retEnderEmit.get(3)+"-"+retEnderEmit.get(4));
        cupom.append("\n");

        return 1;
    }

    /**
     * Writes a divider, the reprint banner when uViaCon is 0, the document title, and the
     * contingency banner when tpEmis is "9".
     */
    private int imprimirSetor_II(StringBuffer cupom, int uViaCon)
    {
        //Linha divisória
        getImpFormatacao().linhaDivisoria(cupom);
        cupom.append("\n");

        //Parte para a reimpressão
        if(uViaCon == 0)
        {
            String aux = D_ASTERISCO+"REIMPRESSÃO, NÃO TEM VALIDADE FISCAL"+D_ASTERISCO;
            getImpFormatacao().negrito(cupom,aux,true);
            getImpFormatacao().negrito(cupom,"",false);
            cupom.append("\n");
        }

        getImpFormatacao().condensado(cupom, true, true);
        
        // Models 1 and 7 print the title as one condensed line; every other model prints it over
        // two lines.
        if((getiImpressora() == 1) || (getiImpressora() == 7))
        {
            String aux = D_ASTERISCO+"DOCUMENTO AUXILIAR DA NOTA FISCAL DE CONSUMIDOR ELETRÔNICA"+D_ASTERISCO;
            getImpFormatacao().escreverPadrao(aux,cupom);
            cupom.append("\n");
        }
        else
        {
            String aux = D_ASTERISCO+"DOCUMENTO AUXILIAR"+D_ASTERISCO;
            getImpFormatacao().escreverPadrao(aux,cupom);
            cupom.append("\n");

            aux = D_ASTERISCO+"DA NOTA FISCAL DE CONSUMIDOR ELETRÔNICA"+D_ASTERISCO;
            getImpFormatacao().escreverPadrao(aux,cupom);
            cupom.append("\n");
        }

        getImpFormatacao().condensado(cupom,false, true);
        //Modo Contingencia
        if(retIde.get(7).equals("9"))
        {
            //linha divisoria
            getImpFormatacao().linhaDivisoria(cupom);
            cupom.append("\n");

            String aux;
            // The 32-column models 2, 3 and 9 get the shorter banner lines.
            if((getiImpressora() == 2) || (getiImpressora() == 3) || (getiImpressora() == 9))
            {
                aux = "___ EMITIDA EM CONTINGÊNCIA ____\n___ Pendente de autorização ____\n";
            }
            else
            {
                aux = "____________ EMITIDA EM CONTINGÊNCIA ___________\n____________ Pendente de autorização ___________\n";
            }

            getImpFormatacao().negrito(cupom,aux,true);
            getImpFormatacao().negrito(cupom,"",false);
        }

        return 1;
    }

    private int imprimirSetor_III(StringBuffer cupom, Context context)
    {
        // The item list prints in contingency or when ImpressaoCompleta is "1". The value "2",
        // which xmlVendaSemFormatacao accepts, does not turn it on here.
        String tipoEmiss = retIde.get(7);
        String impFull = pesquisarValor("CONFIGURACAO\\ImpressaoCompleta",1, context);
        String aux;

        if((tipoEmiss.equals("9")) || (impFull.equals("1")))
        {
            getImpFormatacao().linhaDivisoria(cupom);
            cupom.append("\n");
            getImpFormatacao().condensado(cupom,true, true);

            aux = "Cod."+D_ASTERISCO+"Desc"+D_ASTERISCO+"Qtde"+D_ASTERISCO+"Un"+D_ASTERISCO+"VlrUnit"+D_ASTERISCO+"VlrTot";
            getImpFormatacao().negrito(cupom,aux,true);
            getImpFormatacao().negrito(cupom,"",false);
            cupom.append("\n");

            // LayoutImpressao "2" leaves out the divider under the header. The same setting
            // removes dividers and changes the total lines in the later sectors.
            aux = pesquisarValor("CONFIGURACAO\\LayoutImpressao",1, context);
            if(!aux.equals("2"))
            {
                getImpFormatacao().linhaDivisoria(cupom);
                cupom.append("\n");
            }

            for (int i = 0; i < listaVendas.size(); i++)
            {
                ArrayList<String> aRow = listaVendas.get(i);
                // The unit price is cut to 2 places and the quantity to 4 before they are
                // multiplied, and the product is cut to 2 places again, so the printed total
                // follows from the printed values. For example, quantity 2.0000 at 1.25 gives
                // 2.50.
                double valorUnitSemArredondar = arredondarTruncar(Double.parseDouble(aRow.get(4)),2, context);
                double valorQuantSemArredondar = arredondarTruncar(Double.parseDouble(aRow.get(2)),4, context);
                double valorTotal = arredondarTruncar(valorUnitSemArredondar * valorQuantSemArredondar,2, context);

                String codigo = aRow.get(0);
                String descricao = fnRetiraCaracteresEspeciais(aRow.get(1));
                String quantidade = fnFormatarMoeda(4,valorQuantSemArredondar);
                String unidade = aRow.get(3);
                String valorUnit = fnFormatarMoeda(2,valorUnitSemArredondar);
                String valorTot = fnFormatarMoeda(2,valorTotal);
                aux = codigo+D_ASTERISCO+descricao+D_ASTERISCO+quantidade+D_ASTERISCO+unidade+D_ASTERISCO+"X"+D_ASTERISCO+valorUnit+D_ASTERISCO+valorTot;
                getImpFormatacao().escreverVenda(aux,cupom);
                ArrayList<String> localList = new ArrayList<String>();
            }

            getImpFormatacao().condensado(cupom,false, true);
        }

        return 1;
    }

    private int imprimirSetor_IV(StringBuffer cupom, HashMap<String, String> campos, int uViaCon, Context context)
    {
        // Totals and payments sector. LayoutImpressao is read once, and "2" selects a compact
        // style: no divider, an expanded TOTAL line, and a bold payment header. The sector ends by
        // storing the change in TrocoUltimaNFCe through fnFormatarValor with "%.2f", so a
        // formatted value is stored even when no change line printed.
        String layoutImpressao = pesquisarValor("CONFIGURACAO\\LayoutImpressao",1, context);
        String aux;

        //Linha divisória
        if(!layoutImpressao.equals("2"))
        {
            getImpFormatacao().linhaDivisoria(cupom);
            cupom.append("\n");
        }

        // The count is always listaVendas.size(), whether or not the items were listed, so 7 items
        // print as 007.
        aux = "QTD. TOTAL DE ITENS"+D_ASTERISCO+fnFormatarValor("%03d",listaVendas.size());
        getImpFormatacao().escreverPadrao(aux,cupom);
        cupom.append("\n");

        double vlrDesconto = Double.parseDouble(retImp.get(0));
        double vlrAcres = Double.parseDouble(retImp.get(1));
        double vlrTotal = Double.parseDouble(retImp.get(2));

        // A seventh retImp entry, when present and not null, is added to the printed total.
        if((retImp.size() >= 7) && (retImp.get(6) != null))
        {
            vlrTotal = vlrTotal + Double.parseDouble(retImp.get(6));
        }

        if(!layoutImpressao.equals("2"))
        {
            aux = "VALOR TOTAL R$"+D_ASTERISCO+fnFormatarMoeda(2,vlrTotal);
            getImpFormatacao().escreverPadrao(aux,cupom);
            cupom.append("\n");
        }
        else
        {
            aux = "TOTAL R$"+D_ASTERISCO+" "+D_ASTERISCO+fnFormatarMoeda(2,vlrTotal);
            getImpFormatacao().expandido(cupom,aux,true);
            getImpFormatacao().expandido(cupom,"",false);
        }

        if(vlrDesconto > 0.00)
        {
            aux = "DESCONTO"+D_ASTERISCO+fnFormatarMoeda(2,vlrDesconto);
            getImpFormatacao().escreverPadrao(aux,cupom);
            cupom.append("\n");
        }

        if(vlrAcres > 0.00)
        {
            aux = "ACRÉSCIMO (Outras despesas)"+D_ASTERISCO+fnFormatarMoeda(2,vlrAcres);
            getImpFormatacao().escreverPadrao(aux,cupom);
            cupom.append("\n");
        }

        if((vlrDesconto > 0.00) || (vlrAcres > 0.00))
        {
            // VALOR A PAGAR prints only when there is a discount or a surcharge. It is the total
            // minus the discount plus the surcharge, for example 100.00 - 10.00 + 5.00 = 95.00.
            double pagar = vlrTotal - vlrDesconto + vlrAcres;
            aux = "VALOR A PAGAR R$"+D_ASTERISCO+fnFormatarMoeda(2,pagar);
            getImpFormatacao().negrito(cupom,aux,true);
            getImpFormatacao().negrito(cupom,"",false);
            cupom.append("\n");
        }

        //FORMA DE PAGAMENTO
        if(!layoutImpressao.equals("2"))
        {
            aux = "FORMA DE PAGAMENTO"+D_ASTERISCO+"Valor Pago R$";
            getImpFormatacao().escreverPadrao(aux,cupom);
        }
        else
        {
            aux = "FORMA DE PAGAMENTO"+D_ASTERISCO+"Valor Pago R$";
            getImpFormatacao().negrito(cupom,aux,true);
            getImpFormatacao().negrito(cupom,"",false);
        }
        cupom.append("\n");

        //Ajuste no valor da forma de pagamento
        String ajustarValorFPgto = pesquisarValor("CONFIGURACAO\\AjustarValorFPgto",1, context);
        double troco = 0.0;
        double somaFormasPagamento = 0.0;

        for(int i = 0; i < listaPag.size(); i++)
        {
            ArrayList<String> aRow = listaPag.get(i);
            String descricaoPagamento;

            if ((aRow.get(0).matches("[0-9]+")))
            {
                descricaoPagamento = indicesPagamento(Integer.parseInt(aRow.get(0)));
            }
            else
            {
                descricaoPagamento = indicesPagamento(indicesPagamento(aRow.get(0)));
            }

            // A description of 40 characters or more gets D_CERQUILHA appended.
            if (descricaoPagamento.length() >= 40)
            {
                descricaoPagamento = descricaoPagamento + D_CERQUILHA;
            }

            double valorFormPago = Double.parseDouble(aRow.get(1));
            somaFormasPagamento += valorFormPago;

            //Ajustar valor da última forma de pagamento de acordo com o troco
            if((ajustarValorFPgto.equals("1")) && (i == (listaPag.size()-1)))
            {
                // Only setting "1", compared untrimmed here, adjusts anything, and only the last
                // payment. With VALORPGTO, the change is VALORPGTO minus the sum of all payments,
                // and it is added when it is at least 0.01.
                if(campos.get("VALORPGTO") != null)
                {
                    double auxMS = Double.valueOf(campos.get("VALORPGTO"));
                    troco = arredondarTruncar(auxMS - somaFormasPagamento,2, context);

                    //Não somar valor de troco negativo
                    if(troco >= 0.01)
                    {
                        valorFormPago = valorFormPago + troco;
                    }
                }
                else
                {
                    // Without VALORPGTO the stored change becomes troco. It is added to the
                    // payment only when VersaoNT is neither "400" nor "4.00", because matches
                    // needs the whole value to fit the pattern.
                    aux = pesquisarValor("CONFIGURACAO\\TrocoUltimaNFCe",1, context);
                    if(!aux.isEmpty())
                    {
                        troco = Double.parseDouble(aux);

                        if(!pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context).matches("4\\.?00"))
                        {
                            valorFormPago = valorFormPago + troco;
                        }
                    }
                }
            }

            //Montar string da forma de pagamento
            aux = descricaoPagamento+D_ASTERISCO+fnFormatarMoeda(2,valorFormPago);
            getImpFormatacao().escreverPadrao(aux,cupom);
            cupom.append("\n");

            ArrayList<String> localList = new ArrayList<String>();
        }

        String troco_toString;
        // Which change line prints: TROCO from campos first, printed as given. Otherwise, with the
        // setting at "1", the computed change, or the stored value when the computed one is under
        // 0.01. Otherwise the first retTroco entry when retTroco is not null. All but TROCO print
        // only from 0.01 up.
        if((campos.get("TROCO") != null))
        {
            troco = Double.valueOf(campos.get("TROCO"));

            troco_toString = fnFormatarMoeda(2,troco);

            aux = "TROCO"+D_ASTERISCO+troco_toString;

            getImpFormatacao().escreverPadrao(aux,cupom);
            cupom.append("\n");
        }
        else if(ajustarValorFPgto.equals("1"))
        {
            if(troco < 0.01)
            {
                //buscar forma antiga de troco.
                String aux3 = pesquisarValor("CONFIGURACAO\\TrocoUltimaNFCe",1, context);
                troco = fnTaVazio(aux3) ? 0.0 : Double.parseDouble(aux3);

                if(troco >= 0.01)
                {
                    troco_toString = fnFormatarMoeda(2,troco);

                    aux = "TROCO"+D_ASTERISCO+troco_toString;
                    getImpFormatacao().escreverPadrao(aux,cupom);
                    cupom.append("\n");
                }
            }
            else
            {
                troco_toString = fnFormatarMoeda(2,troco);

                aux = "TROCO"+D_ASTERISCO+troco_toString;
                getImpFormatacao().escreverPadrao(aux,cupom);
                cupom.append("\n");
            }
        }
        else if(retTroco != null)
        {
            troco = Double.parseDouble(retTroco.get(0));

            if(troco >= 0.01)
            {
                aux = fnFormatarMoeda(2,troco);

                aux = "TROCO"+D_ASTERISCO+aux;
                getImpFormatacao().escreverPadrao(aux,cupom);
                cupom.append("\n");
            }
        }

        //Salva o troco da última NFCe
        aux = fnFormatarValor("%.2f",Double.valueOf(troco));
        // A TROCO from campos also becomes the stored value, since troco was overwritten with it
        // above.
        RegAlterarValor("CONFIGURACAO\\TrocoUltimaNFCe", aux, 1, context);

        //Parte para a reimpressão
        if(uViaCon == 0)
        {
            aux = D_ASTERISCO+"REIMPRESSÃO, NÃO TEM VALIDADE FISCAL"+D_ASTERISCO;
            getImpFormatacao().negrito(cupom,aux,true);
            getImpFormatacao().negrito(cupom,"",false);
            cupom.append("\n");
        }

        return 1;
    }

    /**
     * Query sector: a homologation warning when the eleventh ide value is not "1", the bold query
     * heading, the verificarLink address for that value, and the 44-character key in groups of
     * four, all condensed and centered. Integer.parseInt throws when the ide value is not numeric.
     */
    private int imprimirSetor_VI(StringBuffer cupom, Context context)
    {
        String aux = pesquisarValor("CONFIGURACAO\\LayoutImpressao",1, context);
        //Linha divisória
        if(!aux.equals("2"))
        {
            getImpFormatacao().linhaDivisoria(cupom);
            cupom.append("\n");
        }

        getImpFormatacao().condensado(cupom,true, true);
        getImpFormatacao().centralizar(cupom, true);

        String tipoAmb = retIde.get(10).toString();
        if(!tipoAmb.equals("1"))
        {
            aux = "EMITIDA EM AMBIENTE DE HOMOLOGAÇÃO - SEM VALOR FISCAL";
            getImpFormatacao().escreverPadrao(aux,cupom);
            cupom.append("\n");
        }

        aux = "Consulte pela Chave de Acesso em";
        getImpFormatacao().negrito(cupom,aux,true);
        getImpFormatacao().negrito(cupom,"",false);
        cupom.append("\n");

        //Link e chave de acesso
        aux = verificarLink(Integer.parseInt(tipoAmb));
        getImpFormatacao().escreverPadrao(aux,cupom);
        cupom.append("\n");

        aux = retWS[2];
        aux = aux.substring(0, 4)+" "+aux.substring(4, 8)+" "+aux.substring(8, 12)+" "+aux.substring(12, 16)+" "+aux.substring(16, 20)+" "+aux.substring(20, 24)+" "+aux.substring(24, 28)+" "+aux.substring(28, 32)+" "+aux.substring(32, 36)+" "+aux.substring(36, 40)+" "+aux.substring(40, 44);

        getImpFormatacao().escreverPadrao(aux,cupom);
        cupom.append("\n");

        getImpFormatacao().centralizar(cupom,false);
        getImpFormatacao().condensado(cupom,false,true);

        return 1;
    }

    private int imprimirSetor_VII(StringBuffer cupom, Context context)
    {
        String aux = pesquisarValor("CONFIGURACAO\\LayoutImpressao",1, context);
        // Consumer sector, skipped entirely for LayoutImpressao "3", where imprimirSetor_VIIIa
        // prints the consumer. The first non-null of index 0 (11 digits as 000.000.000-00), index
        // 1 (14 digits as a CNPJ) and index 2 (printed as it is) is written in bold.
        if(!aux.equals("3"))
        {
            //Linha divisória
            if(!aux.equals("2"))
            {
                getImpFormatacao().linhaDivisoria(cupom);
                cupom.append("\n");
            }

            getImpFormatacao().centralizar(cupom,true);

            if(retDest.size() > 0)
            {
                String aux2 = null;
                if(retDest.get(0) != null)
                {
                    aux2 = retDest.get(0).substring(0, 3)+"."+retDest.get(0).substring(3, 6)+"."+retDest.get(0).substring(6, 9)+"-"+retDest.get(0).substring(9, 11);
                    aux = "CONSUMIDOR - CPF "+aux2;
                }
                else if(retDest.get(1) != null)
                {
                    aux2 = retDest.get(1).substring(0, 2)+"."+retDest.get(1).substring(2, 5)+"."+retDest.get(1).substring(5, 8)+"/"+retDest.get(1).substring(8, 12)+"-"+retDest.get(1).substring(12, 14);
                    aux = "CONSUMIDOR - CNPJ "+aux2;
                }
                else if(retDest.get(2) != null)
                {
                    aux2 = retDest.get(2);
                    aux = "CONSUMIDOR - ID Estrangeiro "+aux2;
                }
                else
                {
                    aux = null;
                }

                getImpFormatacao().negrito(cupom,aux,true);
                getImpFormatacao().negrito(cupom,"",false);

                // A fourth retDest entry follows after " - ". With three entries nothing more
                // prints here.
                if(retDest.size() >= 4)
                {
                    aux2 = " - "+retDest.get(3);
                    getImpFormatacao().escreverPadrao(aux2,cupom);
                }

                if(retEnderDest.size() > 0)
                {
                    // Address parts are added only when not null, so a missing part drops out
                    // together with its separator. All five parts give " - street, number,
                    // district, city - UF". retEnderDest still needs five entries for the get
                    // calls.
                    aux2 = " - ";
                    if(retEnderDest.get(0) != null)
                    {
                        aux2 = aux2+retEnderDest.get(0)+", ";
                    }

                    if(retEnderDest.get(1) != null)
                    {
                        aux2 = aux2+retEnderDest.get(1)+", ";
                    }

                    if(retEnderDest.get(2) != null)
                    {
                        aux2 = aux2+retEnderDest.get(2)+", ";
                    }

                    if(retEnderDest.get(3) != null)
                    {
                        aux2 = aux2+retEnderDest.get(3)+" - ";
                    }

                    if(retEnderDest.get(4) != null)
                    {
                        aux2 = aux2+retEnderDest.get(4);
                    }
                    getImpFormatacao().escreverPadrao(aux2,cupom);
                }
            }
            else
            {
                aux = "CONSUMIDOR NÃO IDENTIFICADO";
                getImpFormatacao().negrito(cupom,aux,true);
                getImpFormatacao().negrito(cupom,"",false);
            }

            cupom.append("\n");
            getImpFormatacao().centralizar(cupom,false);
        }

        return 1;
    }

    private int imprimirSetor_VIII(StringBuffer cupom, int uViaCon, boolean viaEstabelecimento, Context context)
    {
        // Identification and QR sector. It writes the number, series and emission time; then
        // either the authorization data when tpEmis is "1", or the contingency banner with the
        // copy label for any other value; then the QR code as the model requires; and the reprint
        // banner when uViaCon is 0.
        String aux = pesquisarValor("CONFIGURACAO\\LayoutImpressao",1, context);
        if(!aux.equals("2"))
        {
            getImpFormatacao().linhaDivisoria(cupom);
            cupom.append("\n");
        }

        getImpFormatacao().condensado(cupom, true, true);
        getImpFormatacao().centralizar(cupom, true);

        //Número, série e emissão
        String dataHora = retIde.get(2).replace("-","").replace("T","").replace("+","");
        // This always drops the last 5 characters: the offset, whose sign went away with the
        // date dashes.
        String dataEmissao = dataHora.substring(6, 8)+"/"+dataHora.substring(4, 6)+"/"+dataHora.substring(0, 4)+" "+dataHora.substring(8, (dataHora.length()-5));

        // Model 2 moves the emission time onto its own line.
        if(getiImpressora() == 2)
        {
            aux = "NFC-e n. "+retIde.get(1)+" Série "+retIde.get(6)+"\n"+dataEmissao; 
        }
        else
        {
            aux = "NFC-e n. "+retIde.get(1)+" Série "+retIde.get(6)+" "+dataEmissao; 
        }
        getImpFormatacao().negrito(cupom,aux,true);
        getImpFormatacao().negrito(cupom,"",false);
        cupom.append("\n");

        String tipoEmiss = retIde.get(7);
        String tipoAmb = retIde.get(10);

        //CONFERIR MODO CONTINGENCIA
        if(tipoEmiss.equals("1"))
        {
            // For any ambiente except 3, a non-null retWS[3] replaces the emission time as the
            // printed authorization time. ambiente 3 always prints the emission time.
            if(!tipoAmb.equals("3"))
            {
                String dataAutorizacao = retWS[3];
                if(dataAutorizacao != null)
                {
                    dataEmissao = dataAutorizacao.substring(8, 10)+"/"+dataAutorizacao.substring(5, 7)+"/"+dataAutorizacao.substring(0, 4)+" "+dataAutorizacao.substring(11, 19);
                }
            }

            //Protocolo de autorização
            aux = "Protocolo autorização ";
            getImpFormatacao().negrito(cupom,aux,true);
            getImpFormatacao().negrito(cupom,"",false);

            aux = retWS[1];
            if(aux != null)
            {
                getImpFormatacao().escreverPadrao(aux,cupom);
            }
            cupom.append("\n");

            //Data autorização
            aux = "Data autorização ";
            getImpFormatacao().negrito(cupom,aux,true);
            getImpFormatacao().negrito(cupom,"",false);

            getImpFormatacao().escreverPadrao(dataEmissao,cupom);
            cupom.append("\n");

            //Codigo da mensagem da SEFAZ
            char[] codImp = new char[4];
            // The configured code is read into four chars and trimmed. When the response code in
            // retWS[6] equals it, retWS[7] prints in bold, one line per "|"-separated part, so
            // "A|B" gives two lines.
            retornarValorTag("CONFIGURACAO\\CodImpressaoSEFAZ", codImp, 1, context);
            aux = String.valueOf(codImp).trim();

            if((retWS[6] != null) && (retWS[6].equals(aux)))
            {
                aux = retWS[7];
                String[] listXMotivo = aux.split("\\|");

                for(String motivo:listXMotivo)
                {
                    getImpFormatacao().negrito(cupom, motivo, true);
                    getImpFormatacao().negrito(cupom,"", false);
                    cupom.append("\n");
                }
            }
            cupom.append("\n");
        }
        else //Modo de contingência
        {
            getImpFormatacao().negrito(cupom,"EMITIDA EM CONTINGÊNCIA\nPendente de autorização",true);
            getImpFormatacao().negrito(cupom,"",false);
            cupom.append("\n");
            if(viaEstabelecimento)
            {
                aux = "Via Estabelecimento";
            }
            else
            {
                aux = "Via Cliente";
            }
            getImpFormatacao().escreverPadrao(aux,cupom);
            cupom.append("\n");
        }
        
        //QRCODE
        aux = null;
        if(retInfNFeSupl.get(0) != null)
        {
            aux = retInfNFeSupl.get(0);
            RegAlterarValor("NFCE\\urlQRCode",aux,1, context);
        }
        else
        {
            aux = gerarQRCodeXMl(Integer.parseInt(tipoAmb), context);
        }

        if(getiImpressora() == 3)
        {
            // NFCe.trataLayoutNonus splits the text after this marker, where the QR goes. The PDF
            // layout's Tellevia_250 writes its QRCODE line in the buffer; Nonus leaves it alone.
            cupom.append("QR Code");
            getImpFormatacao().gerarQrCode(aux, cupom);
        }
        else if(getiImpressora() == 5)
        {
            String nomeArquivoQrCode = "QRCODEDASCOM.bmp";
            // Model 5 writes the QR code into the text first. It then renders a 250 by 250 image
            // to QRCODEDASCOM.bmp from a bit.ly short link, or from the access key in contingency.
            // A failed shortening leaves the full link in aux.
            getImpFormatacao().gerarQrCode(aux, cupom);

            if(tipoEmiss.equals("9"))
            {
                aux = retWS[2];
            }
            else
            {
                try
                {
                    aux = ((Url) Bitly.as("YOUR_BITLY_LOGIN", "YOUR_BITLY_API_KEY").call(Bitly.shorten(aux))).getShortUrl();
                }
                catch(BitlyException ex)
                {
                    //sem acesso ao bit.ly: fica o link completo
                }
            }

            fnGerarQrCode(aux, nomeArquivoQrCode, 250, 250, context);
        }
        else if(getiImpressora() == 9)
        {
            cupom.append("\n");
            cupom.append("QRCODEBMP");
            cupom.append("\n");   
        }
        else if(getiImpressora() == 7)
        {
            // Model 7 uses the QRCODEBMP marker only when QrcodeBMP is "1"; model 9 always uses
            // it.
            String qrcodeBMP = pesquisarValor("CONFIGURACAO\\QrcodeBMP",1, context);
            if(qrcodeBMP.equals("1"))
            {
                cupom.append("\n");
                cupom.append("QRCODEBMP");
                cupom.append("\n");
            }
            else
            {
                getImpFormatacao().gerarQrCode(aux, cupom);
            }
        }
        else
        {
            getImpFormatacao().gerarQrCode(aux, cupom);
        }

        getImpFormatacao().centralizar(cupom,false);
        getImpFormatacao().condensado(cupom,false, true);

        cupom.append("\n");

        if(uViaCon == 0)
        {
            aux = D_ASTERISCO+"REIMPRESSÃO, NÃO TEM VALIDADE FISCAL"+D_ASTERISCO;
            getImpFormatacao().negrito(cupom,aux,true);
            getImpFormatacao().negrito(cupom,"",false);
            cupom.append("\n");
        }
        return 1;
    }

    /**
     * Layout for LayoutImpressao "3". The QR command goes first as raw characters, followed by the
     * consumer, number, series, time and authorization data in condensed text, and then two
     * control characters appended directly. The link comes from retInfNFeSupl or gerarQRCodeXMl,
     * the same as in imprimirSetor_VIII.
     */
    private int imprimirSetor_VIIIa(StringBuffer cupom, int uViaCon, boolean viaEstabelecimento, Context context)
    {
        String aux;
        String aux2;
        String tipoEmiss = retIde.get(7);
        String tipoAmb = retIde.get(10);
        String dataEmissao;

        aux = pesquisarValor("CONFIGURACAO\\LayoutImpressao",1, context);
        if(!aux.equals("2"))
        {
            getImpFormatacao().linhaDivisoria(cupom);
            cupom.append("\n");
        }

        if(retInfNFeSupl.get(0) != null)
        {
            aux = retInfNFeSupl.get(0);
            RegAlterarValor("NFCE\\urlQRCode",aux,1, context);
        }
        else
        {
            aux = gerarQRCodeXMl(Integer.parseInt(tipoAmb), context);
        }

        //comando de QR Code com o tamanho do conteúdo em dois bytes
        char[] QRCode = maiorMenorByte(aux);

        // The two characters from maiorMenorByte are placed index 1 first, then index 0, between
        // fixed control characters and before the link text. The whole command is appended
        // directly, without going through the formatter.
        aux = (char)27+""+(char)129+""+QRCode[1]+""+QRCode[0]+""+(char)131+""+"M"+aux+(char)22+""+(char)20;
        cupom.append(aux);

        getImpFormatacao().condensado(cupom, true,true);
        
        if(retDest.size() > 0)
        {
            if(retDest.get(0) != null)
            {
                // Same CPF form as imprimirSetor_VII: 11 digits as 000.000.000-00. A shorter entry
                // makes substring throw.
                aux2 = retDest.get(0).substring(0, 3)+"."+retDest.get(0).substring(3, 6)+"."+retDest.get(0).substring(6, 9)+"-"+retDest.get(0).substring(9, 11);
                aux = "CONSUMIDOR - CPF "+aux2;
            }
            else if(retDest.get(1) != null)
            {
                aux2 = retDest.get(1).substring(0, 2)+"."+retDest.get(1).substring(2, 5)+"."+retDest.get(1).substring(5, 8)+"/"+retDest.get(1).substring(8, 12)+"-"+retDest.get(1).substring(12, 14);
                aux = "CONSUMIDOR - CNPJ "+aux2;
            }
            else
            {
                aux2 = retDest.get(2);
                aux = "CONSUMIDOR - ID Estrangeiro "+aux2;
            }

            getImpFormatacao().negrito(cupom,aux,true);
            getImpFormatacao().negrito(cupom,"",false);

            if(retDest.size() >= 4)
            {
                aux2 = " - "+retDest.get(3);
                getImpFormatacao().escreverPadrao(aux2,cupom);
            }

            if(retEnderDest.size() > 0)
            {
                aux2 = " - ";

                if(retEnderDest.get(0) != null)
                {
                    aux2 = aux2+retEnderDest.get(0)+", ";
                }

                if(retEnderDest.get(1) != null)
                {
                    aux2 = aux2+retEnderDest.get(1)+", ";
                }

                if(retEnderDest.get(2) != null)
                {
                    aux2 = aux2+retEnderDest.get(2)+", ";
                }

                if(retEnderDest.get(3) != null)
                {
                    aux2 = aux2+retEnderDest.get(3)+" - ";
                }

                if(retEnderDest.get(4) != null)
                {
                    aux2 = aux2+retEnderDest.get(4);
                }
                // The joined address is appended directly rather than through escreverPadrao as in
                // imprimirSetor_VII.
                cupom.append(aux2);
            }
        }
        else
        {
            aux = "CONSUMIDOR NÃO IDENTIFICADO";
            getImpFormatacao().negrito(cupom,aux,true);
            getImpFormatacao().negrito(cupom,"",false);
        }
        cupom.append("\n");
        
        String dataHora = retIde.get(2).replace("-","").replace("T","").replace("+","");
        // The plus is removed along with the dashes, so the offset always takes up the last 5
        // characters, which are dropped.
        dataEmissao = dataHora.substring(6, 8)+"/"+dataHora.substring(4, 6)+"/"+dataHora.substring(0, 4)+" "+dataHora.substring(8, (dataHora.length()-5));
        aux = "NFC-e n. "+retIde.get(1)+" Série "+retIde.get(6)+"\n "+dataEmissao;
        getImpFormatacao().negrito(cupom,aux,true);
        getImpFormatacao().negrito(cupom,"",false);
        cupom.append("\n");

        if(tipoEmiss.equals("1"))
        {
            if(!tipoAmb.equals("3"))
            {
                String dataAutorizacao = retWS[3];
                if(dataAutorizacao != null)
                {
                    dataEmissao = dataAutorizacao.substring(8, 10)+"/"+dataAutorizacao.substring(5, 7)+"/"+dataAutorizacao.substring(0, 4)+" "+dataAutorizacao.substring(11, 19);
                }
            }
                        
            aux = "Protocolo autorização";
            getImpFormatacao().negrito(cupom,aux,true);
            getImpFormatacao().negrito(cupom,"",false);
            cupom.append("\n");
                        
            cupom.append(" "+retWS[1]);
            cupom.append("\n");
            
            aux = "Data autorização";
            getImpFormatacao().negrito(cupom,aux,true);
            getImpFormatacao().negrito(cupom,"",false);
            cupom.append("\n");
            
            cupom.append(" "+dataEmissao);
            cupom.append("\n");

            //Codigo da mensagem da SEFAZ
            char[] codImp = new char[4];
            retornarValorTag("CONFIGURACAO\\CodImpressaoSEFAZ", codImp, 1, context);
            aux = String.valueOf(codImp).trim();

            if((retWS[6] != null) && (retWS[6].equals(aux)))
            {
                aux = retWS[7];
                String[] listXMotivo = aux.split("\\|");

                for(String motivo:listXMotivo)
                {
                    getImpFormatacao().negrito(cupom, motivo, true);
                    getImpFormatacao().negrito(cupom,"", false);
                    cupom.append("\n");
                }
            }
            cupom.append("\n");
        }
        else //Modo de contingência
        {
            getImpFormatacao().negrito(cupom,"EMITIDA EM CONTINGÊNCIA\n Pendente de autorização",true);
            getImpFormatacao().negrito(cupom,"",false);
            cupom.append("\n");
            if(viaEstabelecimento)
            {
                cupom.append(" Via Estabelecimento ");
            }
            else
            {
                cupom.append(" Via Cliente ");
            }
            cupom.append("\n");
        }

        getImpFormatacao().condensado(cupom,false, true);
        // These two control characters are appended after condensed mode is turned off.
        cupom.append((char)22+""+String.valueOf((char)21));
        cupom.append("\n");

        if(uViaCon == 0)
        {
            aux = D_ASTERISCO+"REIMPRESSÃO, NÃO TEM VALIDADE FISCAL"+D_ASTERISCO;
            getImpFormatacao().negrito(cupom,aux,true);
            getImpFormatacao().negrito(cupom,"",false);
            cupom.append("\n");
        }

        return 1;
    }

    /**
     * Tax-law sector, chosen by NFCE\LEIDOIMPOSTO\Habilitar. Values "0", "1" and "2" print the
     * total tax from the sixth retImp entry inside the configured message. Values "3" and "4" sum
     * the per-item federal, state and municipal amounts. Any other value prints nothing.
     */
    private int imprimirLeiImposto(StringBuffer cupom, Context context)
    {
        String res = null;

        //definir tipo de impressão
        String tipoImpressao = pesquisarValor("NFCE\\LEIDOIMPOSTO\\Habilitar", 1, context);

        if(tipoImpressao.equals("0"))//imprimir valor aproximado de tributos pela configuração da lei do imposto
        {
            //buscar mensagem do imposto
            if(retImp.get(5) == null)
            {
                // A null sixth entry ends the sector without printing anything, but retImp still
                // needs at least six entries for the get call.
                return 1;
            }

            double vlrImp =  Double.parseDouble(retImp.get(5));

            // Amounts of 0.009 or less print nothing, so 0.01 is the smallest amount shown. The
            // value replaces every "|" in the configured message, or follows it after a space. An
            // empty message gives "Vlr. Aprox. Tributos" followed by the value.
            if(vlrImp > 0.009)
            {
                String valorImposto = fnFormatarMoeda(2,vlrImp);

                String mensagemLeiImposto = pesquisarValor("NFCE\\MsgLeiDoImposto", 1,  context);

                if(!mensagemLeiImposto.isEmpty())
                {
                    if(mensagemLeiImposto.contains("|"))
                    {
                        res =  mensagemLeiImposto.replace("|", valorImposto);
                    }
                    else
                    {
                        res = mensagemLeiImposto+" "+valorImposto;
                    }
                }

                if((res == null) || res.isEmpty())
                {
                    res = "Vlr. Aprox. Tributos "+valorImposto;
                }
                cupom.append(res);
                cupom.append("\n");
            }            
        }
        
        // Values "1" and "2" repeat the "0" logic exactly. The value "0" is handled by the block
        // above and meets none of the conditions here.
        if((tipoImpressao.equals("1")) || (tipoImpressao.equals("2")))
        {
            //buscar mensagem do imposto
            if(retImp.get(5) == null)
            {
                return 1;
            }

            double vlrImp =  Double.parseDouble(retImp.get(5));

            if(vlrImp > 0.009)
            {
                String valorImposto = fnFormatarMoeda(2,vlrImp);

                String mensagemLeiImposto = pesquisarValor("NFCE\\MsgLeiDoImposto", 1,  context);

                if(!mensagemLeiImposto.isEmpty())
                {
                    if(mensagemLeiImposto.contains("|"))
                    {
                        res =  mensagemLeiImposto.replace("|", valorImposto);
                    }
                    else
                    {
                        res = mensagemLeiImposto+" "+valorImposto;
                    }
                }

                if((res == null) || res.isEmpty())
                {
                    res = "Vlr. Aprox. Tributos "+valorImposto;
                }
                cupom.append(res);
                cupom.append("\n");
            }
        }
        else if((tipoImpressao.equals("3")) || (tipoImpressao.equals("4")))
        {
            // total comprovante fiscal
            double valorTotalCompFiscal = Double.parseDouble(retImp.get(3));

            //Cálculo IBPT
            double totVlrFederal, totVlrEstadual, totVlrMunicipal;

            totVlrFederal = 0.00;
            totVlrEstadual = 0.00;
            totVlrMunicipal = 0.00;

            // percorrer a lista de vendas para somar os tributos de cada item
            for (int j = 0; j < listaVendas.size(); j++)
            {
                ArrayList<String> localList = listaVendas.get(j);
                int posicao = localList.size();
                if (posicao > 5)// verificar se o array local possui posição para impressao.
                {
                    // A row whose sixth entry is null ends the whole sector, so nothing prints
                    // even when earlier rows had amounts.
                    if(localList.get(5) == null)
                    {
                        return 1;
                    }

                    Pattern p = Pattern.compile("[0-9]*[0-9].[0-9][0-9] Federal");
                    Matcher m = p.matcher(localList.get(5));

                    if (m.find())
                    {
                        String vlrFederal = m.group(0);
                        String auxVlrFederal = vlrFederal.replace("Federal", "");
                        totVlrFederal = totVlrFederal + Double.valueOf(auxVlrFederal);
                    }

                    p = Pattern.compile("[0-9]*[0-9].[0-9][0-9] Estadual");
                    m = p.matcher(localList.get(5));

                    if (m.find())
                    {
                        String vlrEstadual = m.group(0);
                        String auxVlrEstadual = vlrEstadual.replace("Estadual", "");
                        totVlrEstadual = totVlrEstadual + Double.valueOf(auxVlrEstadual);
                    }

                    p = Pattern.compile("[0-9]*[0-9].[0-9][0-9] Municipal");
                    m = p.matcher(localList.get(5));

                    if (m.find())
                    {
                        String vlrMunicipal = m.group(0);
                        String auxVlrMunicipal = vlrMunicipal.replace("Municipal", "");
                        totVlrMunicipal = totVlrMunicipal + Double.valueOf(auxVlrMunicipal);
                    }
                }
            }

            // valor pago pelos produtos
            double totVlrProdutos = valorTotalCompFiscal - (totVlrFederal + totVlrEstadual + totVlrMunicipal);
            fnFormatarMoeda(2,totVlrProdutos);

            String inscricaoMunicipal = pesquisarValor("EMIT\\IM", 1, context);
            String uf = pesquisarValor("EMIT\\ENDEREMIT\\UF", 1, context);

            if(tipoImpressao.equals("3"))
            {
                // Value "3" prints the multi-line breakdown, with the municipal line only when
                // there is a municipal registration, then the products' share and the IBPT source
                // with the configured UF. Value "4" prints the single-line form. xmlVenda pairs
                // these two values with the opposite texts.
                res = "Você pagou aproximadamente:\n"+"R$ "+fnFormatarMoeda(2,totVlrFederal)+" de tributos federais\n"+"R$ "+fnFormatarMoeda(2,totVlrEstadual)+" de tributos estaduais\n";

                if (!inscricaoMunicipal.isEmpty()) // emitente tem inscrição municipal.
                {
                    res = res + "R$ "+fnFormatarValor("%.2f",Double.valueOf(totVlrMunicipal))+" de tributos municipais\n";
                }

                res = res + "R$ "+fnFormatarMoeda(2,totVlrProdutos)+" pelos produtos\nFonte: IBPT/"+uf;
            }

            if(tipoImpressao.equals("4"))
            {
                res = "Trib aprox R$: "+fnFormatarMoeda(2,totVlrFederal)+" Federal e "+fnFormatarMoeda(2,totVlrEstadual)+" Estadual";

                if (!inscricaoMunicipal.isEmpty()) // emitente tem inscrição municipal.
                {
                    res = res.replace(" e ", " , ") + " e Municipal "+fnFormatarMoeda(2,totVlrMunicipal);
                }

                res = res.concat("\nFonte: IBPT/"+uf);
            }
            // The text, including its embedded newlines, goes through escreverPadrao.
            getImpFormatacao().escreverPadrao(res,cupom);
            cupom.append("\n");
        }        

        return 1;
    }

    /**
     * Closing sector: the taxpayer message, the promotional block, the free text and the trailing
     * blank lines. Its result is 1 whenever it returns.
     */
    private int imprimirMsgPromocional(StringBuffer cupom, HashMap<String, String> campos, Context context)
    {
        //tratar msg contribuinte
        String msgContribuinte = null;
        if(campos.get("MSGCONT") != null)
        {
            msgContribuinte = campos.get("MSGCONT");
        }
        else if(!retInfoAdic.isEmpty())
        {
            msgContribuinte = retInfoAdic.get(0);
        }

        if(!fnTaVazio(msgContribuinte))
        {
            // Each "|" in the message becomes a line break, so "A|B" prints as two lines. A
            // message of 5000 characters or more throws, after the earlier sectors are already in
            // cupom.
            if(msgContribuinte.length() < 5000)
            {
                getImpFormatacao().escreverPadrao(msgContribuinte.replaceAll("\\|", "\n"),cupom);
                cupom.append("\n");
            }
            else
            {
                throw new TelleviaException(-1,"A TAG infCpl contem mais de 5000 caracteres");
            }
        }

        String res = null;
        String aux;

        //definir tipo de impressão
        String tipoImpressao = pesquisarValor("NFCE\\MSGPROMOCIONAL\\Imprimir", 1, context);

        // Imprimir "1" writes a divider, the centered title, and MSGPROMO when it is present and
        // not empty. Any other value leaves MSGPROMO out entirely.
        if(tipoImpressao.equals("1"))//imprimir promoções
        {
            getImpFormatacao().linhaDivisoria(cupom); 
            cupom.append("\n"); 
            getImpFormatacao().centralizar(cupom, true);
            res = pesquisarValor("NFCE\\MSGPROMOCIONAL\\Titulo",1, context);
            cupom.append(res);
            getImpFormatacao().centralizar(cupom, false);
            cupom.append("\n"); 
            if(campos.get("MSGPROMO") != null)
            {
                res = campos.get("MSGPROMO");

                if(!res.isEmpty())
                {
                    getImpFormatacao().escreverPadrao(res,cupom);
                }
            }
        }

        // This newline is written whatever the settings are.
        cupom.append("\n");
              
        if(campos.get("TXTLIVRE") != null)
        {             
            res = campos.get("TXTLIVRE");

            if(!res.isEmpty())
            {
                getImpFormatacao().escreverPadrao(res,cupom);
            }
        }

        //somar linhas de acordo com a configuração
        aux = pesquisarValor("NFCE\\MSGPROMOCIONAL\\QtdLinhas",1, context);

        int iQtd;
        // QtdLinhas "0" means 5 here. Integer.parseInt throws on empty or non-numeric text.
        if(aux.equals("0"))
        {
            iQtd = 5;
        }
        else
        {
            iQtd = Integer.parseInt(aux);
        }

        for (int i=0;i < iQtd;i++)
        {
            cupom.append("\n");
        }
        return 1;
    }

    /**
     * Função que monta o cupom da NFCe conforme modelo de impressão.
     * @param cupom Retorno contendo o aparato para impressão
     * @param uViaCon 0 imprime a marcação de reimpressão
     * @param viaEstabelecimento Define se o cupom é via estabelecimento
     * @return Devolve um código de validação, 1 -> cupom gerado com sucesso
     */
    public int fnGerarLayoutNFCe(StringBuffer cupom, HashMap<String, String> campos,int uViaCon, boolean viaEstabelecimento, Context context)
    {
        try
        {
            imprimirSetor_I(cupom);
            imprimirSetor_II(cupom,uViaCon);
            imprimirSetor_III(cupom,context);
            imprimirSetor_IV(cupom,campos,uViaCon,context);
            imprimirSetor_VI(cupom,context);
            imprimirSetor_VII(cupom,context);

            if((pesquisarValor("CONFIGURACAO\\LayoutImpressao",1, context)).equals("3"))
            {
                imprimirSetor_VIIIa(cupom,uViaCon,viaEstabelecimento,context);
            }
            else
            {
                imprimirSetor_VIII(cupom,uViaCon,viaEstabelecimento,context);
            }
            
            imprimirLeiImposto(cupom,context);
            imprimirMsgPromocional(cupom,campos,context);
        }
        catch(TelleviaException ex)
        {
            // Only TelleviaException is caught, and it is rethrown unchanged. Every other
            // exception leaves the method as it was thrown.
            throw ex;
        }

        return 1;
    }

    /**
     * PDF variant: the same sectors as fnGerarLayoutNFCe, except that imprimirSetor_VIIIa is never
     * used.
     */
    public int fnGerarLayoutNFCePDF(StringBuffer cupom, HashMap<String, String> campos,int uViaCon, boolean viaEstabelecimento, Context context)
    {
        try
        {
            // Forces the Tellevia_250 formatter, which later calls on this object keep. iImpressora
            // is left as it was, so model checks still follow the last inicializaProcesso, and
            // imprimirSetor_VIII is used whatever LayoutImpressao holds.
            setImpFormatacao(new Tellevia_250(context));

            imprimirSetor_I(cupom);
            imprimirSetor_II(cupom,uViaCon);
            imprimirSetor_III(cupom,context);
            imprimirSetor_IV(cupom,campos,uViaCon,context);
            imprimirSetor_VI(cupom,context);
            imprimirSetor_VII(cupom,context);
            imprimirSetor_VIII(cupom,uViaCon,viaEstabelecimento,context);
            imprimirLeiImposto(cupom,context);
            imprimirMsgPromocional(cupom,campos,context);
        }
        catch(TelleviaException ex)
        {
            throw ex;
        }

        return 1;
    }
    
    // =============== FUNÇÕES PARA LAYOUT DE IMPRESSÃO DO CANCELAMENTO ===============
    private int imprimirSetorCancelar_I(StringBuffer cupom, Context context)
    {
        // Cancellation header built from configuration values only: the name in bold, the
        // municipal registration when fnTaVazio reports content, the CNPJ (at least 14 characters)
        // with I.E., and the address from five settings.
        getImpFormatacao().logotipo(cupom,true);
        getImpFormatacao().logotipo(cupom,false);
        //Reinicia os parâmetros de formatação
        getImpFormatacao().reiniciarParam(cupom);

        //Nome do Emitente
        String nomeEmit = pesquisarValor("EMIT\\xNome",1, context);
        getImpFormatacao().negrito(cupom,nomeEmit,true);
        getImpFormatacao().negrito(cupom,"",false);

        String IMUN = pesquisarValor("EMIT\\IM",1, context);
        if(!fnTaVazio(IMUN))
        {
            //I.M-
            cupom.append("   I.M-"+IMUN);
        }
        cupom.append("\n");

        //CNPJ e IE
        String aux = pesquisarValor("EMIT\\CNPJ",1, context);
        String cnpj = aux.substring(0,2)+"."+aux.substring(2,5)+"."+aux.substring(5,8)+"/"+aux.substring(8,12)+"-"+aux.substring(12,14);
        cupom.append("CNPJ-"+cnpj+"   ");
        cupom.append("I.E-"+pesquisarValor("EMIT\\IE",1, context));
        cupom.append("\n");

        //Endereço do Emitente
        cupom.append(pesquisarValor("EMIT\\ENDEREMIT\\xLgr",1, context)+","+pesquisarValor("EMIT\\ENDEREMIT\\Nro",1, context)+","+pesquisarValor("EMIT\\ENDEREMIT\\xBairro",1, context)+","+pesquisarValor("EMIT\\ENDEREMIT\\xMun",1, context)+"-"+pesquisarValor("EMIT\\ENDEREMIT\\UF",1, context));
        cupom.append("\n");

        return 1;
    }

    /**
     * Writes the title, the number and series as passed (leading zeros kept, unlike
     * layoutImpressaoCanc), the key when present, the protocol when online, and then the blank
     * lines, where QtdLinhas "0" means 5.
     */
    private int imprimirSetorCancelar_II(StringBuffer cupom,String numero,String serie,String chave,String protocolo,boolean offline, Context context)
    {
        //Linha divisória
        getImpFormatacao().linhaDivisoria(cupom);
        cupom.append("\n");

        String aux;

        //definir nomeclatura do cancelamento
        if(offline)
        {
            aux = "Cancelamento NFCe EM CONTINGÊNCIA OFF-LINE";
        }
        else
        {
            aux = "Cancelamento NFCe";
        }
        aux = D_ASTERISCO+aux+D_ASTERISCO;
        getImpFormatacao().escreverPadrao(aux,cupom);
        cupom.append("\n");

        //Linha divisória
        getImpFormatacao().linhaDivisoria(cupom);
        cupom.append("\n");

        //Número e série
        aux = "Número NFCe Cancelada "+numero+" Série "+serie;
        aux = D_ASTERISCO+aux+D_ASTERISCO;
        getImpFormatacao().escreverPadrao(aux,cupom);
        cupom.append("\n");

        //Chave nota
        if(!fnTaVazio(chave))
        {
            aux = "CHAVE DE ACESSO NFCe CANCELADA";
            aux = D_ASTERISCO+aux+D_ASTERISCO;
            getImpFormatacao().escreverPadrao(aux,cupom);
            cupom.append("\n");

            aux = chave;
            // The key needs at least 44 characters. It is written as eleven groups of four between
            // D_ASTERISCO markers, in condensed mode.
            aux = D_ASTERISCO+aux.substring(0, 4)+" "+aux.substring(4, 8)+" "+aux.substring(8, 12)+" "+aux.substring(12, 16)+" "+aux.substring(16, 20)+" "+aux.substring(20, 24)+" "+aux.substring(24, 28)+" "+aux.substring(28, 32)+" "+aux.substring(32, 36)+" "+aux.substring(36, 40)+" "+aux.substring(40, 44)+D_ASTERISCO;
            getImpFormatacao().condensado(cupom,true,true);
            getImpFormatacao().escreverPadrao(aux,cupom);
            getImpFormatacao().condensado(cupom,false,true);
            cupom.append("\n");
        }

        //Protocolo de Autorizacao
        if(!offline)
        {
            aux = "Protocolo de Autorização de Cancelamento";
            aux = D_ASTERISCO+aux+D_ASTERISCO;
            getImpFormatacao().escreverPadrao(aux,cupom);
            cupom.append("\n");

            aux = D_ASTERISCO+protocolo+D_ASTERISCO;
            getImpFormatacao().escreverPadrao(aux,cupom);
            cupom.append("\n");
        }

        //linhas em branco ao final, conforme a configuração
        int qtd;
        String aux3 = pesquisarValor("NFCE\\MSGPROMOCIONAL\\QtdLinhas",1, context);

        if(aux3.equals("0"))
        {
            qtd = 5;
        }
        else
        {
            qtd = Integer.parseInt(aux3);
        }

        for (int i = 0; i < qtd; i++)
        {
            cupom.append("\n");
        }

        return 1;
    }

    /**
     * Cancellation receipt through impFormatacao. The formatter must already be set by
     * inicializaProcesso, while the data comes from the configuration and the arguments.
     */
    public int fnGerarLayoutCancelamentoNFCe(StringBuffer cupom,String numero,String serie,String chave,String protocolo,boolean offline, Context context)
    {
        try
        {
            imprimirSetorCancelar_I(cupom, context);
            imprimirSetorCancelar_II(cupom,numero,serie,chave,protocolo,offline, context);
        }
        catch(TelleviaException ex)
        {
            throw ex;
        }

        return 1;
    }

    /**
     * PDF variant of the cancellation receipt: the same two sectors, written through a
     * Tellevia_250 formatter.
     */
    public int fnGerarLayoutCancelamentoNFCePDF(StringBuffer cupom,String numero,String serie,String chave,String protocolo,boolean offline, Context context)
    {
        try
        {
            // Forces the Tellevia_250 formatter, which later calls on this object keep.
            setImpFormatacao(new Tellevia_250(context));
            imprimirSetorCancelar_I(cupom, context);
            imprimirSetorCancelar_II(cupom,numero,serie,chave,protocolo,offline, context);
        }
        catch(TelleviaException ex)
        {
            throw ex;
        }

        return 1;
    }
}
