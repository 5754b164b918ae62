/*
 * Builds the printed extract of an NFS-e for a chosen printer model. inicializaProcesso picks a
 * Formatacao implementation by printer name, records a numeric printer index and then reads the
 * sale XML through the inherited lerXMlVendaTellevia. xmlVenda then writes the extract into the
 * given StringBuffer: provider header, service items, totals and non-zero taxes, RPS number and
 * issue time, an optional tomador block, a QR code and blank lines. It reads the inherited
 * retPrestador, retServicos, retNFse and retTomador lookups and uses format throughout, so
 * inicializaProcesso must run before xmlVenda.
 */
package br.com.tellevia.framework.mobile.gne.nfse;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.imp.Tellevia;
import br.com.tellevia.framework.mobile.gne.imp.Tellevia_250;
import br.com.tellevia.framework.mobile.gne.imp.Tellevia_350;
import br.com.tellevia.framework.mobile.gne.imp.Dascom;
import br.com.tellevia.framework.mobile.gne.imp.Datec_350;
import br.com.tellevia.framework.mobile.gne.imp.Formatacao;
import br.com.tellevia.framework.mobile.gne.imp.Nonus;
import br.com.tellevia.framework.mobile.gne.nfse.xml.Op_XmlRetorno;

public class Layout extends Op_XmlRetorno {

    /**
     * Stays null until inicializaProcesso matches a printer name, and xmlVenda uses it from its
     * first line.
     */
    public Formatacao format = null;
    String qrCodeGeral = "";
    /**
     * Index 0 to 6, following the branch order in inicializaProcesso. DATEC250 reuses the
     * Datec_350 formatter, so index 2 is what tells it apart from DATEC350.
     */
    int impressora;


    public void inicializaProcesso(String impressora, String xmlVenda, String nomeArquivo, Context contexto) {
        // Names are matched case-sensitively. An unknown name throws code 0 before any XML is
        // read, leaving format as it was.
        if (impressora.equals("TELLEVIA")) {
            format = new Tellevia(contexto);
            this.impressora = 0;
        } else if (impressora.equals("DATEC350")) {
            format = new Datec_350(contexto);
            this.impressora = 1;
        } else if (impressora.equals("DATEC250")) {
            format = new Datec_350(contexto);
            this.impressora = 2;
        } else if (impressora.equals("NONUS")) {
            format = new Nonus(contexto);
            this.impressora = 3;
        } else if (impressora.equals("TELLEVIA250")) {
            format = new Tellevia_250(contexto);
            this.impressora = 4;
        } else if (impressora.equals("DASCOM")) {
            format = new Dascom(contexto);
            this.impressora = 5;
        } else if (impressora.equals("TELLEVIA350")) {
            format = new Tellevia_350(contexto);
            this.impressora = 6;
        } else {
            throw new TelleviaException(0, "Impressora nao reconhecida, impossivel gerar layout de impressao");
        }

        lerXMlVendaTellevia(xmlVenda, nomeArquivo, contexto);

    }

    void xmlVenda(StringBuffer layout, Context contexto) {

        format.reiniciarParam(layout);

        String cabecalho;

        cabecalho = retPrestador.get("xNome") + "\nCNPJ-"
                + retPrestador.get("CNPJ_prest") + ", IM-"
                + retPrestador.get("IM") + "\n"
                + retPrestador.get("xLgr") + ","
                + retPrestador.get("nro") + ","
                + retPrestador.get("xBairro") + ","
                + retPrestador.get("UF") + "\n";

        format.escreverPadrao(cabecalho, layout);

        format.linhaDivisoria(layout);

        String textoExtrato = D_ASTERISCO + "Extrato da NFS-e" + D_ASTERISCO;
        format.negrito(layout, textoExtrato, true);

        // An empty text with false follows the bold title, so no text is added here; only the
        // false setting is passed to the formatter.
        String produtos = "";
        format.negrito(layout, produtos, false);

        format.linhaDivisoria(layout);

        produtos = ("Discriminacao do Servico" + D_ASTERISCO + "Valor");

        format.escreverPadrao(produtos, layout);

        format.linhaDivisoria(layout);

        int posicaoTraco;
        double valorItem;
        // Items in Discriminacao are separated by the marker "!CHR13!", and each item must end in
        // "-value". For "Consultoria-150.00", lastIndexOf gives 11, substring(11) is "-150.00" and
        // becomes 150.0, and the description is "Consultoria". Any other hyphens in the
        // description are removed. An item with no hyphen gives -1, and substring(-1) throws
        // StringIndexOutOfBoundsException.
        String[] strRetorno = retServicos.get("Discriminacao").split("!CHR13!");

        for (int i = 0; i < strRetorno.length; i++) {
            posicaoTraco = strRetorno[i].lastIndexOf("-");

            valorItem = Double.valueOf(strRetorno[i].substring(posicaoTraco).replace("-", ""));

            produtos = (strRetorno[i].substring(0, posicaoTraco).replace("-", "") + D_ASTERISCO + formatarValor(valorItem) + "\n");
            format.escreverPadrao(produtos, layout);
        }

        format.linhaDivisoria(layout);

        // The label is singular for one item and plural for several. The amount is printed as the
        // raw XML string, not reformatted.
        produtos = ((strRetorno.length > 1) ? "Valor Servicos" : "Valor Servico") + D_ASTERISCO + retServicos.get("ValServicos") + "\n";
        format.escreverPadrao(produtos, layout);

        // The discount is the sum of the conditional and unconditional discounts. Any comma in
        // formatarValor's result is turned into a dot, matching the dot-decimal strings printed
        // straight from the XML. A non-numeric value throws NumberFormatException.
        double valorDesconto = Double.valueOf(retServicos.get("ValDescCond")) + Double.valueOf(retServicos.get("ValDescIncond"));

        produtos = ("Desconto" + D_ASTERISCO + formatarValor(valorDesconto).replace(",", ".") + "\n");
        format.escreverPadrao(produtos, layout);

        produtos = ("Valor liquido" + D_ASTERISCO + retServicos.get("ValLiquido") + "\n");
        format.escreverPadrao(produtos, layout);

        // The optional tax lines appear only when the value is neither "0.00" nor empty. The test
        // compares text, so "0" or "0.0" would still print a line.
        if (!retServicos.get("ValISS").equals("0.00") && !retServicos.get("ValISS").equals("")) {
            produtos = ("Valor ISS" + D_ASTERISCO + retServicos.get("ValISS") + "\n");
            format.escreverPadrao(produtos, layout);
        }

        if (!retServicos.get("ValDeducoes").equals("0.00") && !retServicos.get("ValDeducoes").equals("")) {
            produtos = ("Valor deducoes" + D_ASTERISCO + retServicos.get("ValDeducoes") + "\n");
            format.escreverPadrao(produtos, layout);
        }

        if (!retServicos.get("ValorIssRetido").equals("0.00") && !retServicos.get("ValorIssRetido").equals("")) {
            produtos = ("Valor Iss Retido" + D_ASTERISCO + retServicos.get("ValorIssRetido") + "\n");
            format.escreverPadrao(produtos, layout);
        }

        if (!retServicos.get("ValorPis").equals("0.00") && !retServicos.get("ValorPis").equals("")) {
            produtos = ("Valor Pis" + D_ASTERISCO + retServicos.get("ValorPis") + "\n");
            format.escreverPadrao(produtos, layout);
        }

        if (!retServicos.get("ValorCofins").equals("0.00") && !retServicos.get("ValorCofins").equals("")) {
            produtos = ("Valor Cofins" + D_ASTERISCO + retServicos.get("ValorCofins") + "\n");
            format.escreverPadrao(produtos, layout);
        }

        if (!retServicos.get("ValorInss").equals("0.00") && !retServicos.get("ValorInss").equals("")) {
            produtos = ("Valor Inss" + D_ASTERISCO + retServicos.get("ValorInss") + "\n");
            format.escreverPadrao(produtos, layout);
        }

        format.linhaDivisoria(layout);

        // A value shaped like yyyy-MM-ddTHH:mm:ss-03:00 first loses the offset (replaced by a
        // space), then the hyphens and the T, giving yyyyMMddHH:mm:ss plus a space. The substrings
        // then reorder it as dd/MM/yyyy followed by the time.
        String dEmis = retNFse.get("dEmis").replace("-03:00", " ").replace("-", "").replace("T", "").replace("02:00", "");
        dEmis = dEmis.substring(6, 8) + "/" + dEmis.substring(4, 6) + "/" + dEmis.substring(0, 4) + " " + dEmis.substring(8, dEmis.length());

        produtos = ("Numero: " + retNFse.get("RPSNumero") + D_ASTERISCO + " Serie: " + retNFse.get("RPSSerie") + "\nData emissao: "
                + dEmis + "\n");

        format.escreverPadrao(produtos, layout);

        format.linhaDivisoria(layout);

        // The tomador block is printed only when a razao social is present. The document shown is
        // the CPF when one exists, otherwise the CNPJ.
        if (retTomador.get("TomaRazaoSocial") != null) {
            textoExtrato = D_ASTERISCO + "Tomador" + D_ASTERISCO;
            format.negrito(layout, textoExtrato, true);

            produtos = "";
            format.negrito(layout, produtos, false);

            String documento = (retTomador.get("TomaCPF") == null) ? retTomador.get("TomaCNPJ") : retTomador.get("TomaCPF");

            produtos = ("CPF/CPNJ: " + documento + "\nRazao Social: " + retTomador.get("TomaRazaoSocial") + "\n");

            format.escreverPadrao(produtos, layout);

            // The address line is skipped when Endereco is absent or empty, even if the number,
            // district or UF are present.
            if (retTomador.get("Endereco") != null && !retTomador.get("Endereco").isEmpty()) {
                produtos = (retTomador.get("Endereco") + ","
                        + retTomador.get("Numero") + ","
                        + retTomador.get("Bairro") + "-"
                        + retTomador.get("Uf") + "\n");

                format.escreverPadrao(produtos, layout);
            }

            format.linhaDivisoria(layout);
        }

        format.centralizar(layout, true);

        layout.append("Consulte xml pelo QR-Code:\n");

        // The QR code encodes the value stored under the NFSe\xml key, not the sale XML passed to
        // inicializaProcesso.
        String xml = pesquisarValor("NFSe\\xml", 0, contexto);
        format.gerarQrCode(xml, layout);

        format.centralizar(layout, false);
        format.condensado(layout, true, true);

        // Six blank lines end the extract after centering is turned off and condensed mode is set.
        layout.append("\n");
        layout.append("\n");
        layout.append("\n");
        layout.append("\n");
        layout.append("\n");
        layout.append("\n");

    }

}
