/*
 * Declares the CONFIGURACAO group's defaults as name=value pairs handed to SecaoAuxiliar, with
 * getters for the environment and note-state values.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml.classes;

/**
 * The <CONFIGURACAO> group of the NFC-e configuration. Defaults are for homologation
 * (TipoAmbiente 2) with no note in progress (EstadoCFe 0); EnderecoServidor, the document-storage
 * service that ComunicacaoWS calls, points at this machine until it is configured.
 */
public class ConfiguracaoAuxiliar extends SecaoAuxiliar {

    public ConfiguracaoAuxiliar() {
        // Each entry is split into a name and its default, and an empty right side gives an empty
        // default. Op_XmlAuxiliar.gerarChaveAcesso reads SerieContingencia and compares it with
        // "S".
        super("CONFIGURACAO", "TipoAmbiente=2", "EstadoCFe=0", "VersaoQRCode=2", "IdToken=000001", "Token=",
                "Impressora=TELLEVIA", "LayoutImpressao=1", "ImpressaoCompleta=1", "QrcodeBMP=0",
                "CodImpressaoSEFAZ=", "AjustarValorFPgto=0", "TrocoUltimaNFCe=", "LocalArquivos=",
                "HistoricoXML=0", "SalvarDanfePDF=0", "SalvarXMLPDF=0", "SerieContingencia=N",
                "NumeracaoAutomatica=0", "HabilitarSAT=0", "EmpPK=", "EmpCK=",
                "EnderecoServidor=http://127.0.0.1/aimportacao.aspx?wsdl", "ValidadeServ=");
    }

    public String getTipoAmbiente() {
        return getValor("TipoAmbiente");
    }

    /**
     * Must stay a decimal integer string, because maquinaStatus parses it with Integer.valueOf and
     * also compares it as text.
     */
    public String getEstadoCFe() {
        return getValor("EstadoCFe");
    }
}
