package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.PersistenciaAuxiliar;
import br.com.tellevia.framework.mobile.gne.Utils;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

public class NFCe extends Utils{

    PersistenciaAuxiliar objPersistenciaAuxiliar = new PersistenciaAuxiliar();
    /**
     * The MSGCONT key overrides the footer given to the encerramento.
     */
    private HashMap<String, String> parametrosAdicionais = new HashMap<>();
    private Context context;

    //  ENCERRAMENTO COM MSG
    /**
    Efetua o encerramento da nota com mensagem de cupom e persistencia
     * <p>A primeira mensagem pode trazer a chave de reconhecimento de mensagem substituta
                - Exemplo: MENSAGEM1\n
                        MENSAGEM2\n
                        MENSAGEM2\n\n\n
                         SUBSTITUIR=1234;1
     *
    @param pszValores  [0] mensagem no rodape, pode usar a flag SUBSTITUIR; [1] mensagem para o fisco
     * @return retorno da geracao da persistencia
     * @throws TelleviaException TelleviaException
     */
    public int fnEncerrarNFCeConfigMsgPersistencia(String[] pszValores)throws TelleviaException {

        // Encerramento requires state 5; any other result is thrown as the error code.
        if(this.fnVerificarEstadoNota(5) != 1){
            int erro = this.fnVerificarEstadoNota(5);
            throw new TelleviaException(erro, "NFCe fora do estado necessario para encerrar");
        }

        // Info adicionais
        String substituto, strSubstituicao;
        int inicioDaSubstituicao;
        // Everything from SUBSTITUIR= to the end of the footer is cut out, then every ";" left in
        // the footer is removed. The marker must be followed by number;series, or vet[1] throws
        // ArrayIndexOutOfBoundsException. For example, "SUBSTITUIR=1234;1" sets number 1234 and
        // series 1.
        if(pszValores[0].contains("SUBSTITUIR=")){
            inicioDaSubstituicao = pszValores[0].indexOf("SUBSTITUIR=");
            if(inicioDaSubstituicao != -1){
                substituto = pszValores[0].substring(inicioDaSubstituicao);
                if(!fnTaVazio(substituto)){
                    pszValores[0] = pszValores[0].replace(substituto, "");
                    pszValores[0] = pszValores[0].replace(";", "");

                    strSubstituicao = substituto.replace("SUBSTITUIR=","");
                    String vet[] = strSubstituicao.split("\\;");
                    this.setNNFSubstituicao(vet[0]);
                    this.setSerieSubstituicao(vet[1]);
                }
            }
        }

        // MSGCONT replaces the whole footer, after any substitution data has already been taken
        // from it.
        if (this.parametrosAdicionais.containsKey("MSGCONT")){
            pszValores[0] = this.parametrosAdicionais.get("MSGCONT");
        }

        //  ESTABELECENDO INFOFORMACOES PARA VALIDACAO DOS PARAMETROS
        String[] vetNomeParametro = {"pszInfoAdic", "pszInfoFisco"};
        int[] vetTipoParametro = {2000, 5000};
        int[] vetTamMinimo = {0, 0};
        int resposta;
        try {
            if (this.fnValidarParametro(vetNomeParametro, pszValores, vetTamMinimo, vetTipoParametro) == 1) {

                // The last element is skipped, so with two values only the footer gets
                // special-character treatment and the fisco message is kept as given.
                for (int i = 0; i < pszValores.length -1; i++) {
                    pszValores[i] = Utils.fnTratarCaracteresEspeciais(pszValores[i], 1);

                }

                // Needs at least two values; index 1 is read without a length check.
                String[] vValores = new String[pszValores.length];
                vValores[0] = vetNomeParametro[0] + D_CERQUILHA + pszValores[0];
                vValores[1] = vetNomeParametro[1] + D_CERQUILHA + pszValores[1];

                resposta = objPersistenciaAuxiliar.fnGerarPersistencia(vValores, 6, this.context);
            } else {
                // Validation runs again only to obtain the error code for the exception.
                resposta = this.fnValidarParametro(vetNomeParametro, pszValores, vetTamMinimo, vetTipoParametro);
                throw new TelleviaException(resposta, "Erro ao validar parametros do encerramento");
            }
        } catch (TelleviaException e) {
            throw e;
        }
        // The state is written only after the persistence succeeded; every failure above throws
        // first.
        RegAlterarValor("CONFIGURACAO\\EstadoCFe", "5", 1, this.context);

        return resposta;
    }


    /**
     * Função retorna a string XML de envio da NFCe.
     * <p>Cria a string a partir dos dados gravados na persistencia ate o momento.
     *
     * @param pTpAmb 1 gera o XML de envio normal, 2 gera o XML de contingencia; qualquer outro valor gera uma string vazia.
     *
     * @return String com o XML da NFCe.
     *
     * @throws TelleviaException
     */
    public String fnGerarXMLEnvio(int pTpAmb) throws TelleviaException {

        StringBuffer sbDados = new StringBuffer();
        String key2 = "";
        String string = "";
        String versao = "";
        String qrCode = "";
        String dhEmi = "";

        if (pTpAmb == 1) {
            key2 = montarChaveAcesso();
            String cDV = key2.substring(key2.length() - 1, key2.length());
            // Slot 3 keeps the access key; the contingency path reads it back for cDV.
            setInfoEstendida(3, key2);
            string = ("NFe" + key2);

            versao = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, this.context);

            // Version "15002" maps to 3.10 and values from 400 up map to 4.00. Any other number
            // stays as read, and "0" skips the QR code below. A non-numeric value makes parseInt
            // throw NumberFormatException.
            if (versao.equals("15002")) {
                versao = "3.10";
            } else if (Integer.parseInt(versao) >= 400) {
                versao = "4.00";
            }

            sbDados.append("<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
            sbDados.append("<infNFe Id=\"" + string + "\" versao=\"" + versao +"\">");

            TimeZone tz = new GregorianCalendar().getTimeZone();
            int offsetHours = (tz.getOffset(System.currentTimeMillis())) / 3600000;

            dhEmi = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
            dhEmi = dhEmi.replace(" ", "T");
            // A three-character signed offset, so -3 hours ends the value with "T14:30:00-03:00".
            dhEmi += String.format("%03d", offsetHours) + ":00";

            String cnf = pesquisarValor("IDE\\cNF", 1, this.context);

            // These values are written into record 01 before it is read back below, so the ide tag
            // carries them. dhCont gets the same instant as dhEmi.
            objPersistenciaAuxiliar.fnAlterarValorPersistencia("01", "", "dhEmi", dhEmi);
            objPersistenciaAuxiliar.fnAlterarValorPersistencia("01", "", "cDV", cDV);
            objPersistenciaAuxiliar.fnAlterarValorPersistencia("01", "", "cNF", cnf);
            objPersistenciaAuxiliar.fnAlterarValorPersistencia("01", "", "dhCont", dhEmi);

            // Usado para trocar o nome do produto no ambiente de homologacao
            String tpAmb = pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1, this.context);

            String tagIDE = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("01", "");
            // Limit 2 drops only the record prefix before the first pipe; any later pipes stay in
            // the tag.
            String vetTagIDE[] = tagIDE.split("\\" +D_PIPE, 2);
            tagIDE = vetTagIDE[1];

            String alterarSerie = pesquisarValor("CONFIGURACAO\\SerieContingencia", 1, this.context);
            // With SerieContingencia "S", serie and nNF change only when fnVerificarSeries returns
            // 1; otherwise the nNF update is skipped too.
            if( alterarSerie.equals("S")){

                String serieNota = pesquisarValor("IDE\\Serie", 1, this.context);
                int resultado  = this.fnVerificarSeries("Serie", serieNota);
                if(resultado == 1){
                    tagIDE = fnAlterarValorTagXML(tagIDE, "serie", serieNota);
                    tagIDE = fnAlterarValorTagXML(tagIDE, "nNF", pesquisarValor("IDE\\nNF", 1, this.context));
                }
            }else{
                tagIDE = fnAlterarValorTagXML(tagIDE, "nNF", pesquisarValor("IDE\\nNF", 1, this.context));
            }

            sbDados.append(tagIDE);

            // Numeracao dos itens presentes, ignorando as linhas vazias
            int nItem = 1;
            String retornoItem = null;

            // Empty item records are skipped, so nItem stays contiguous: stored items 1 and 3 come
            // out as nItem 1 and 2.
            for(int i = 1; i <= getContadorItens(); i++){
                retornoItem = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("02",i+"");
                if (!fnTaVazio(retornoItem)) {
                    String vetItem[] = retornoItem.split("\\" +D_PIPE, 3);
                    String item = vetItem[2];

                    // Only the first item written is renamed, and only in environments 2 and 3.
                    if(nItem == 1 && (tpAmb.equals("2") || tpAmb.equals("3"))){

                        item = fnAlterarValorTagXML(item, "xProd", "NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
                    }

                    sbDados.append("<det nItem=\""+ nItem + "\">");
                    sbDados.append(item);
                    sbDados.append("</det>");
                    nItem++;
                }
            }

//            TOTAIS
            String retornoTotais = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("03","");
            String vetTotais[] = retornoTotais.split("\\" +D_PIPE, 2);
            sbDados.append(vetTotais[1]);

//            TRANSPORTE
            String retornoTransporte = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("04","");

            // Without a transport record, modFrete 9 is written.
            if (!fnTaVazio(retornoTransporte)) {
                String vetTransporte[] =  retornoTransporte.split("\\" +D_PIPE, 2);
                sbDados.append(vetTransporte[1]);
            }else{
                sbDados.append("<transp>");
                sbDados.append("<modFrete>");
                sbDados.append("9");
                sbDados.append("</modFrete>");
                sbDados.append("</transp>");
            }


            // TAG <DETPAG>
            String retornoPagamento;

            // For 4.00, one pag wraps all payments; older versions give each payment its own pag.
            if (versao.matches("4\\.?00")) {
                sbDados.append("<pag>");
                for (int j = 1; j <= getContadorPagamento(); j++){
                    retornoPagamento = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("05",""+j);
                    String vetPagamento[] = retornoPagamento.split("\\" +D_PIPE, 3);
                    sbDados.append(vetPagamento[2]);
                }
                sbDados.append("</pag>");
            } else {
                for (int j = 1; j <= getContadorPagamento(); j++){
                    retornoPagamento = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("05",""+j);
                    String vetPagamento[] = retornoPagamento.split("\\" +D_PIPE, 3);
                    sbDados.append("<pag>");
                    sbDados.append(vetPagamento[2]);
                    sbDados.append("</pag>");
                }
            }

            // ADICIONAL
            String retornoAdicionais = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("06","");
            String vetAdicionais[] = retornoAdicionais.split("\\" +D_PIPE, 2);
            sbDados.append(vetAdicionais[1]);

            sbDados.append("</infNFe>");

            sbDados.append("</NFe>");

            string = sbDados.toString();
            string = retirarAcentuacao(string);

            if (!versao.equals("0")) {

                String tipoVersaoQrCode = pesquisarValor("CONFIGURACAO\\VersaoQRCode", 1, this.context);
                // QR version "2.00" or "2" uses the NT2 generator; any other value uses
                // fnGerarQRCodeNT.
                if (tipoVersaoQrCode.matches("2\\.00") || tipoVersaoQrCode.matches("2")){
                    qrCode = fnGerarQRCodeNT2(string);
                } else {
                    qrCode = this.fnGerarQRCodeNT(string);
                }

                string = sbDados.toString().replace("</NFe>", (qrCode + "</NFe>"));
            }
        }
        else if (pTpAmb == 2) { // Enviar XML de contingencia
            // The contingency XML starts from a full normal build. That call also regenerates the
            // access key, dhEmi and the persisted ide values, and rewrites EnvioWS.xml before the
            // ide is changed here.
            String contingencia = fnGerarXMLEnvio(1);

            TimeZone tz = new GregorianCalendar().getTimeZone();
            int offsetHours = (tz.getOffset(System.currentTimeMillis())) / 3600000;

            dhEmi = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
            dhEmi = dhEmi.replace(" ", "T");
            dhEmi += String.format("%03d", offsetHours) + ":00";
            dhEmi = "<dhCont>" + dhEmi + "</dhCont>";
            String justificativa = "<xJust>" + pesquisarValor("IDE\\xJust", 1, this.context) + "</xJust>";

            String novaIDE = fnRetornarValorTagXML(contingencia, "ide");
            // dhCont and xJust are appended after the existing ide content.
            novaIDE += dhEmi+justificativa;

            String alterarSerie = pesquisarValor("CONFIGURACAO\\SerieContingencia", 1, this.context);

            if(alterarSerie.equals("S")){
                String serieNota = pesquisarValor("IDE\\ctgSerie", 1, this.context);
                int resultado  = this.fnVerificarSeries("ctgSerie", serieNota);

                if(resultado == 1){

                    novaIDE = fnAlterarValorTagXML(novaIDE, "serie",serieNota);
                    novaIDE = fnAlterarValorTagXML(novaIDE, "nNF", pesquisarValor("IDE\\ctgNNF", 1, this.context));
                }
            }

            sbDados.append(contingencia);
            sbDados = new StringBuffer(fnAlterarValorTagXML(sbDados.toString(), "ide", novaIDE));
            // tpEmis 9 marks contingency; cDV is taken again from the key stored in slot 3.
            sbDados = new StringBuffer(fnAlterarValorTagXML(sbDados.toString(), "tpEmis","9"));
            key2 = getInfoEstendida(3);
            sbDados = new StringBuffer(fnAlterarValorTagXML(sbDados.toString(), "cDV", key2.substring(key2.length() - 1, key2.length())));

            versao = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, this.context);

            if (versao.equals("15002")) {
                versao = "3.10";
            } else if (Integer.parseInt(versao) >= 400) {
                versao = "4.00";
            }

            // Finds the body of infNFe by the first occurrence of ="<versao>">, which is the end
            // of the opening infNFe tag. It cuts at </infNFe>, so the infNFeSupl from the
            // recursive call is dropped and a new QR code is built over the rewrapped note.
            int inicio = sbDados.toString().indexOf("=\"" + versao +"\">") + ("=\"" + versao +"\">").length();
            int fim = sbDados.toString().indexOf("</infNFe>");

            String aux = sbDados.toString().substring(inicio, fim);
            string = ("NFe" + key2);
            string =  "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">"
                        + "<infNFe Id=\"" + string + "\" versao=\"" + versao +"\">" +
                        aux +
                      "</infNFe>" +
                      "</NFe>";

            string = retirarAcentuacao(string);

            if (!versao.equals("0")) {

                String tipoVersaoQrCode = pesquisarValor("CONFIGURACAO\\VersaoQRCode", 1, this.context);
                if (tipoVersaoQrCode.matches("2\\.00") || tipoVersaoQrCode.matches("2")){
                    qrCode = fnGerarQRCodeNT2(string);
                } else {
                    qrCode = this.fnGerarQRCodeNT(string);
                }
                string = string.replace("</NFe>", (qrCode + "</NFe>"));
            }

        } else {

            // Any other pTpAmb still clears the extended info fields and overwrites EnvioWS.xml
            // with an empty file.
            string = "";
        }

        String vNF = fnRetornarValorTagXML(string, "vNF");
        String nNF = fnRetornarValorTagXML(string, "nNF");
        String serie = fnRetornarValorTagXML(string, "serie");

        // Slots 1, 2 and 5 receive vNF, nNF and serie from the final text.
        setInfoEstendida(1, vNF);
        setInfoEstendida(2, nNF);
        setInfoEstendida(5, serie);
        apagarArquivo("EnvioWS.xml", this.context);
        gerarArquivo(string, "EnvioWS.xml", this.context);

        return string;
    }

    /**
     * Função gera o XML de cancelamento da NFCe.
     *
     * @param nota numero da nota, usado quando a chave de acesso nao e informada.
     * @param serie serie da nota, usada quando a chave de acesso nao e informada.
     * @param chaveAcesso  chaveAcesso é a chave de acesso da nota.
     * @param protocolo protocolo é o protocolo da NFCe.
     * @param justificativa justificativa será a justificativa do cancelamento.
     * @param ehHomologacao quando verdadeiro, o protocolo nao e incluido no evento.
     * @return retorna a string com o cancelamento para ser enviado ou gerado em um documento.
     */
    public String fnGerarXMLCancelamento(String nota, String serie, String chaveAcesso, String protocolo, String justificativa, boolean ehHomologacao){

        StringBuffer sbDados = new StringBuffer();
        String cnpj = pesquisarValor("EMIT\\CNPJ", 1, this.context);

        String tpAmb = pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1, this.context);

        // Environment 3 is sent as 2.
        if (tpAmb.equals("3")){
            tpAmb = "2";
        }

        int nTFNota;
        int nTFNotaSerie;
        // A non-empty access key takes priority over nota and serie.
        if(!fnTaVazio(chaveAcesso)){
            // Reads the series from key characters 22 to 24 and the number from characters 26 to
            // 33. The key must have at least 34 characters and digits there, or substring or
            // parseInt throws.
            String nTFNotaSerieString = chaveAcesso.substring(22, 25);
            String nTFNotaString = chaveAcesso.substring(26, 34);
            nTFNotaSerie = Integer.parseInt(nTFNotaSerieString);
            nTFNota = Integer.parseInt(nTFNotaString);
        }else{
            nTFNotaSerie = Integer.parseInt(serie);
            nTFNota = Integer.parseInt(nota);

        }

        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeZone(TimeZone.getDefault());
        String EveFusoHorario = String.valueOf(gc.getTimeZone().getOffset(gc.getTimeInMillis()) / (60 * 60 * 1000));
        // A negative offset gets a padding zero, so -3 becomes "-03:00".
        EveFusoHorario = EveFusoHorario.replace("-", "-0");
        EveFusoHorario += ":00";
        String EveDh = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
        String EvedHH = new SimpleDateFormat("HH").format(new Date(System.currentTimeMillis()));
        String EvedMM = new SimpleDateFormat("mm").format(new Date(System.currentTimeMillis()));
        int EvedSS = Integer.valueOf(new SimpleDateFormat("ss").format(new Date(System.currentTimeMillis()))).intValue();

        // O horario do evento e recuado em 5 segundos
        if(EvedSS < 5){
            // Moves the event time back 5 seconds, borrowing from the minute and then the hour.
            // For example, 14:30:02 becomes 14:29:57, and 15:00:03 becomes 14:59:58.
            EvedSS = 60 + (EvedSS - 5);
            if(Integer.valueOf(EvedMM).intValue() == 0){
                EvedMM = "59";
                EvedHH = (Integer.valueOf(EvedHH).intValue() - 1)+"";
            }else{
                EvedMM = (Integer.valueOf(EvedMM).intValue() - 1)+"";
            }
            EveDh += "T"+fnFormatarValor("%02d", (Integer.valueOf(EvedHH).intValue()))+":"+
                    fnFormatarValor("%02d", (Integer.valueOf(EvedMM).intValue()))+":"+
                    fnFormatarValor("%02d", EvedSS);

        }else{
            EveDh += "T"+EvedHH+":"+EvedMM+":"+fnFormatarValor("%02d", EvedSS-5);
        }

        sbDados.append("<EnvioEvento>");

        sbDados.append("<ModeloDocumento>");
        sbDados.append("NFCe");
        sbDados.append("</ModeloDocumento>");

        sbDados.append("<Versao>");
        sbDados.append("1.00");
        sbDados.append("</Versao>");

        sbDados.append("<Evento>");
        sbDados.append("<NtfCnpjEmissor>");
        sbDados.append(cnpj);
        sbDados.append("</NtfCnpjEmissor>");

        sbDados.append("<NtfNumero>");
        sbDados.append(nTFNota);
        sbDados.append("</NtfNumero>");

        sbDados.append("<NtfSerie>");
        sbDados.append(nTFNotaSerie);
        sbDados.append("</NtfSerie>");

        sbDados.append("<tpAmb>");
        sbDados.append(tpAmb);
        sbDados.append("</tpAmb>");

        if(!fnTaVazio(chaveAcesso)){
            sbDados.append("<ChaAcesso>");
            sbDados.append(chaveAcesso);
            sbDados.append("</ChaAcesso>");
        }

        sbDados.append("<EveInf>");
        sbDados.append("<EveDh>");
        sbDados.append(EveDh);
        sbDados.append("</EveDh>");

        sbDados.append("<EveFusoHorario>");
        sbDados.append(EveFusoHorario);
        sbDados.append("</EveFusoHorario>");

        sbDados.append("<EveTp>");
        sbDados.append("110111");
        sbDados.append("</EveTp>");

        sbDados.append("<EvenSeq>");
        sbDados.append("1");
        sbDados.append("</EvenSeq>");

        sbDados.append("<Evedet>");
        sbDados.append("<EveDesc>");
        sbDados.append("Cancelamento");
        sbDados.append("</EveDesc>");
        // An empty justification falls back to a fixed text.
        if(!fnTaVazio(justificativa)){
            sbDados.append("<EvexJust>");
            sbDados.append(justificativa);
            sbDados.append("</EvexJust>");
        }else{
            sbDados.append("<EvexJust>");
            sbDados.append("Cancelamento de NFCe");
            sbDados.append("</EvexJust>");

        }
        // The protocol is sent only outside homologation and only when it is not empty.
        if(!ehHomologacao){
            if(!fnTaVazio(protocolo)){
                sbDados.append("<EvenProt>");
                sbDados.append(protocolo);
                sbDados.append("</EvenProt>");
            }
        }

        sbDados.append("</Evedet>");

        sbDados.append("</EveInf>");

        sbDados.append("</Evento>");
        sbDados.append("</EnvioEvento>");


        String mensagem = sbDados.toString();

        String local = pesquisarValor("CONFIGURACAO\\LocalArquivos", 1, this.context);

        // The old file is deleted before the new one is written.
        fnApagarLocalArquivo("XMl_Cancelamento.xml", this.context);
        fnGravarLocalArquivo(mensagem, "XMl_Cancelamento", ".xml", local, 1, this.context);

        return mensagem;
    }

    /**
     * Função gera o QRCode conforme notas técnicas.
     *
     * @param xml string
     * @return bloco infNFeSupl contendo o código QRCode.
     */
    public String fnGerarQRCodeNT(String xml){

        String total = fnRetornarValorTagXML(xml, "total");

        String chave = pesquisarValor("NFCE\\ChaveAcesso", 1, this.context);
        String tpAmb = pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1, this.context);
        String cIdToken = pesquisarValor("CONFIGURACAO\\IdToken", 1, this.context);
        String token = pesquisarValor("CONFIGURACAO\\Token", 1, this.context);
        String vNF = fnRetornarValorTagXML(total, "vNF");
        String vICMS = fnRetornarValorTagXML(total, "vICMS");

        String dhEmi = fnRetornarValorTagXML(xml, "dhEmi");

        // Encodes the ASCII bytes of dhEmi as hex, padded with zeros to at least 40 digits. A
        // 25-character dhEmi gives 50 hex digits, so it is not padded.
        BigInteger dhCifrado = new BigInteger(dhEmi.getBytes());
        String hex = String.format("%040x", dhCifrado);

        // Slot 7 keeps the digest value used in the QR code.
        String digVal = tratarDigValue(xml);
        setInfoEstendida(7,digVal);

        BigInteger valorHashDigestValue = new BigInteger(digVal.getBytes());

        String hashDigestValue = String.format("%040x", valorHashDigestValue);

        String cDest, cpfCnpj;

        // A plain substring test; CNPJ is checked first, then CPF, then idEstrangeiro.
        if(xml.contains("dest")){

            cpfCnpj = fnRetornarValorTagXML(xml, "dest");

            if(cpfCnpj.contains("CNPJ")){

                cDest = fnRetornarValorTagXML(cpfCnpj, "CNPJ");
            }else if(cpfCnpj.contains("CPF")){

                cDest = fnRetornarValorTagXML(cpfCnpj, "CPF");
            }else if(cpfCnpj.contains("idEstrangeiro")){

                cDest = fnRetornarValorTagXML(cpfCnpj, "idEstrangeiro");
            }else{
                cDest = "";
            }
        }else{
            cDest = "";
        }

        String linkQRCode;
        if(fnTaVazio(cDest)){
            // The hashed text puts the token directly after cIdToken with no separator. The token
            // is used only for the hash; the final URL below carries cIdToken and cHashQRCode but
            // never the token.
            linkQRCode = "chNFe="+chave+"&nVersao=100&tpAmb="+tpAmb+"&dhEmi="+hex+"&vNF="+vNF+"&vICMS="+vICMS+"&digVal="+hashDigestValue+"&cIdToken="+cIdToken+token;
        }else{
            linkQRCode = "chNFe="+chave+"&nVersao=100&tpAmb="+tpAmb+"&cDest="+cDest+"&dhEmi="+hex+"&vNF="+vNF+"&vICMS="+vICMS+"&digVal="+hashDigestValue+"&cIdToken="+cIdToken+token;
        }

        // Se o digest falhar, o valor permanece o texto original
        String SHA1Code = linkQRCode;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(linkQRCode.getBytes());

            byte[] messageDigest = md.digest();
            SHA1Code = "";

            for (int i = 0; i < messageDigest.length; i++) {
                // The mask keeps negative bytes from sign-extending, and single digits get a
                // leading zero: byte -1 gives "FF", byte 10 gives "0A". The 20 SHA-1 bytes give 40
                // uppercase hex characters.
                String hex2 = Integer.toHexString(0xFF & messageDigest[i]);
                if (hex2.length() == 1) {
                    hex2 = "0" + hex2;
                }
                SHA1Code += hex2.toUpperCase();
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        String UF = pesquisarValor("EMIT\\ENDEREMIT\\UF", 1, this.context);
        String VersaoNT;
        String codigoIBGE;

        // Only "1" selects the production URLs; every other value uses homologation.
        if(tpAmb.equals("1")){
            VersaoNT = "URLS\\" + UF + "\\" + "Producao";
            codigoIBGE = "URLS\\" + UF + "\\" + "ChaveConsultaProducao";
        }else{
            VersaoNT = "URLS\\" + UF + "\\" + "Homologacao";
            codigoIBGE = "URLS\\" + UF + "\\" + "ChaveConsultaHomologacao";
        }

        String URL_QRCODE = pesquisarValor(VersaoNT, 1, this.context);
        String URL_CONSULTACHAVE = pesquisarValor(codigoIBGE, 1, this.context);

        if(fnTaVazio(cDest)){
            linkQRCode = URL_QRCODE+"?chNFe="+chave+"&nVersao=100&tpAmb="+tpAmb+"&dhEmi="+hex+"&vNF="+vNF+"&vICMS="+vICMS+"&digVal="+hashDigestValue+"&cIdToken="+cIdToken+"&cHashQRCode="+SHA1Code;
        }else{
            linkQRCode = URL_QRCODE+"?chNFe="+chave+"&nVersao=100&tpAmb="+tpAmb+"&cDest="+cDest+"&dhEmi="+hex+"&vNF="+vNF+"&vICMS="+vICMS+"&digVal="+hashDigestValue+"&cIdToken="+cIdToken+"&cHashQRCode="+SHA1Code;
        }

        // Parses the raw VersaoNT, so "15002" also passes the test for 400 or more and gets
        // urlChave.
        int versao = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, this.context));

        if(versao >= 400){

            linkQRCode = "<infNFeSupl>"+
                                    "<qrCode>"+
                                    "<![CDATA["+linkQRCode+"]]>"+
                                    "</qrCode>"+
                                    "<urlChave>"+URL_CONSULTACHAVE+"</urlChave>"+
                                    "</infNFeSupl>";

        }else{

            linkQRCode = "<infNFeSupl>"+
                                "<qrCode>"+
                                    "<![CDATA["+linkQRCode+"]]>"+
                                "</qrCode>"+
                            "</infNFeSupl>";
        }

        return  linkQRCode;
    }
}
