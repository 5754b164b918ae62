/*
 * Builds the text and printer commands for a CF-e-SAT extract, for a sale or a cancellation, by
 * appending to a caller's StringBuffer. inicializaProcesso must run first. It reads the configured
 * printer name and picks a formatter, then parses the XML with the inherited readers into the maps
 * that the layout methods read (retEmit, retIde, retDest, retTotal, listaDetArray and others).
 * xmlVenda or xmlCancelamento then walk those maps top to bottom, mixing plain appends with calls
 * on format that insert bold, centring, condensed, barcode and QR commands. Both layout methods
 * read the printer name again and cast format to a concrete formatter class, so the configuration
 * must name the same printer as when inicializaProcesso ran.
 */
package br.com.tellevia.framework.mobile.gne.sat;

import android.content.Context;

import br.com.tellevia.framework.mobile.TelleviaMobile;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.gne.imp.Tellevia_2100;
import br.com.tellevia.framework.mobile.gne.imp.EPSON;
import br.com.tellevia.framework.mobile.gne.imp.Formatacao;
import br.com.tellevia.framework.mobile.gne.sat.xml.Op_XmlRetorno;

import java.util.HashMap;

public class Layout extends Op_XmlRetorno{

    /**
     * Formatter chosen in inicializaProcesso. It stays null until then, so calling either layout
     * method first throws a NullPointerException on the first format call.
     */
    public Formatacao format = null;

	/**
	 * Numeric code of the chosen printer: 7 for DARUMADR2100 or DRM380, 8 for EPSON, 0 for
	 * anything else. A local variable of the same name in inicializaProcesso shadows it, which is
	 * why the assignments use this.impressora.
	 */
	int impressora;

	public Layout() {
	}

    /**
     * tipoOperacao 0 parses a sale XML and 1 a cancellation XML. Any other value parses nothing
     * but still reaches fnPreencherInfoEstendida.
     */
    public void inicializaProcesso(String nomeProcesso, String xml, int tipoOperacao, Context context) {

        // The printer name from the configuration picks the formatter. Any name other than these
        // three falls back to the generic Tellevia formatter.
        String impressora = Utils.pesquisarValor("CONFIGURACAO\\Impressora", 2, context);

        // Both Daruma names share the Tellevia_2100 formatter. The barcode steps below repeat this
        // exact name test before casting format to that class.
        if ((impressora.equals("DARUMADR2100")) || (impressora.equals("DRM380"))) {
            format = new Tellevia_2100(context);
            this.impressora = 7;
        } else if (impressora.equals("EPSON")) {
            format = new EPSON(context);
            this.impressora = 8;
        } else {
            format = new br.com.tellevia.framework.mobile.gne.imp.Tellevia(context);
            this.impressora = 0;
        }

        if (tipoOperacao == 0) {//Venda

            //Recupera e lê o XML de Venda
            lerXMLVendaTellevia(xml, context);

        } else if(tipoOperacao == 1)// Cancelamento
            lerXMLCancelamentoTellevia(xml, context);

        // Runs after whichever parse branch ran, including the case where none did.
        fnPreencherInfoEstendida(context);
    }

	/**
	 * Writes the sale extract in printed order: issuer header, extract number, consumer document,
	 * item table, totals, payments, change, recipient and delivery, notes, tax estimate, SAT
	 * serial, date and time, access key, barcode and QR code. All data comes from the maps filled
	 * by lerXMLVendaTellevia.
	 */
	void xmlVenda(StringBuffer sb, Context context) {

		//Imprime o logotipo
		format.logotipo(sb, true);
		format.logotipo(sb, false);

		//Reinicia os parametros
		format.reiniciarParam(sb);

		//Desabilita o negrito
		format.negrito(sb, "", false);
		format.condensado(sb, true, true);

		//Dados emit
		format.centralizar(sb, true);
        // The trade name is optional; a missing or blank xFant prints no line at all.
        if( retEmit.get("xFant") != null && !retEmit.get("xFant").equals("")){
            sb.append(retEmit.get("xFant") +"\n");
        }
		sb.append(retEmit.get("xNome") + "\n");
        sb.append(retEmit.get("xLgr") + " " + retEmit.get("nro") + " " + retEmit.get("xBairro") + " " + retEmit.get("xMun") + " "  + retEmit.get("CEP") + "\n");

		format.centralizar(sb, false);
        format.condensado(sb, false, false);

        sb.append("CNPJ:" + retEmit.get("CNPJ") + " IE:" + retEmit.get("IE") );
        // IM is optional here. When it is absent the line still ends with a newline, while the
        // cancellation layout prints IM without this check.
        sb.append( retEmit.get("IM") != null ? " IM:" + retEmit.get("IM") + "\n" : "\n" );

		format.linhaDivisoria(sb);

		sb.append("\n");

		//Ambiente de Teste
		if (retIde.get("tpAmb").equals("2")) {

			format.centralizar(sb, true);
			format.negrito(sb, "Extrato No. " + "000000" + "\n", true);
			format.centralizar(sb, false);

			format.centralizar(sb, true);
			format.negrito(sb, "CUPOM FISCAL ELETRÔNICO-SAT" + "\n\n", true);
			format.centralizar(sb, false);

			format.centralizar(sb, true);
			format.negrito(sb, "= TESTE =\n\n", true);
			format.negrito(sb, "", false);

			// Three rows of > marks close the test banner while centring is still on.
			sb.append(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>\n");
			sb.append(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>\n");
			sb.append(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>\n");

			format.centralizar(sb, false);
		} else {

			format.centralizar(sb, true);
			format.negrito(sb, "Extrato No. " + retIde.get("nCFe") + "\n" + "CUPOM FISCAL ELETRÔNICO-SAT" + "\n", true);
			format.negrito(sb, "", false);
			format.centralizar(sb, false);
		}

		format.linhaDivisoria(sb);

		//Verifica se o XML tem CPF ou CNPJ do destinatario e imprime.
		if (retDest.get("CPF") != null && !retDest.get("CPF").equals("")) {
			sb.append("CPF/CNPJ do Consumidor: " + retDest.get("CPF"));
			sb.append("\n");
			format.linhaDivisoria(sb);
		} else if (retDest.get("CNPJ") != null && !retDest.get("CNPJ").equals("")) {
			sb.append("CPF/CNPJ do Consumidor: " + retDest.get("CNPJ"));
			sb.append("\n");
			format.linhaDivisoria(sb);
		}

		//Imprime cabecalho CODDIG|DESCRI|QTDE|UNID|STRING DE VALOR|VALOR TOTAL
		//                 # * COD * DESC * QTD * UN * VL UNIT R$ * VL ITEM R$
		format.escreverPadrao("# "+ Utils.D_ASTERISCO +"|COD "+ Utils.D_ASTERISCO +"|DESC "+ Utils.D_ASTERISCO +"|QTD "+ Utils.D_ASTERISCO +"|UN "+ Utils.D_ASTERISCO +"|VL UNIT R$ "+ Utils.D_ASTERISCO +"|VL ITEM R$\n", sb);
        format.linhaDivisoria(sb);

		// j is the 1-based item number printed with three digits, so the third item shows as 003.
		// i is reused later by the payment loop.
		int i, j = 1;
		// Net of per-item adjustments: each vDesc is subtracted and each vOutro added. For
		// example, vDesc 1.50 on one item and vOutro 0.50 on another give -1.00. Apportioned
		// values (vRatDesc, vRatAcr) never enter it.
		double totalVS = 0;

		//Verifica se existem produtos no XML.
		if (listaDetArray.size() > 0) {

			//Imprime cada item da venda
			for( i = 0; i < listaDetArray.size(); i++) {

				HashMap<String, String> produto = listaDetArray.get(i);
				// Field order is number, code, description, quantity, unit, a literal X, unit
				// price and item value, all taken from the XML as is.
				String cadeiaCaracteres = String.format("%03d", j) + Utils.D_ASTERISCO + produto.get("cProd") + Utils.D_ASTERISCO + produto.get("xProd") + Utils.D_ASTERISCO + produto.get("qCom") + Utils.D_ASTERISCO + produto.get("uCom") + Utils.D_ASTERISCO + "X" + Utils.D_ASTERISCO + produto.get("vUnCom") + Utils.D_ASTERISCO + produto.get("vProd");

                format.escreverVenda(cadeiaCaracteres, sb);

				if( produto.get("vDesc") != null && !produto.get("vDesc").equals("")) {
					String vDesc = produto.get("vDesc");
					totalVS -= Double.valueOf(vDesc);
                    // String.format uses the default locale, which may print a decimal comma. The
                    // replace turns 1,50 into 1.50 so the extract always shows a dot.
                    format.escreverPadrao("Desconto sobre item" + Utils.D_ASTERISCO + String.format("%.2f", Double.valueOf(vDesc)).replace(",", ".") + "\n", sb);
				}
				if( produto.get("vOutro") != null && !produto.get("vOutro").equals("")) {
					String vOutro = produto.get("vOutro");
					totalVS += Double.valueOf(vOutro);
                    format.escreverPadrao("Acréscimo sobre item" + Utils.D_ASTERISCO + String.format("%.2f", Double.valueOf(vOutro)).replace(",", ".") + "\n", sb);
				}
				if( produto.get("vRatDesc") != null && !produto.get("vRatDesc").equals("")) {
					// Apportioned subtotal values are printed exactly as read, without
					// reformatting.
					format.escreverPadrao("Rateio de desconto sobre subtotal" + Utils.D_ASTERISCO +    produto.get("vRatDesc") + "\n",sb);
				}
				if( produto.get("vRatAcr") != null && !produto.get("vRatAcr").equals("")) {
					format.escreverPadrao("Rateio de acréscimo sobre subtotal" + Utils.D_ASTERISCO + produto.get("vRatAcr") + "\n",sb);
				}

				j++;
				produto = new HashMap<String, String>();
			}
		}

		format.linhaDivisoria(sb);

        format.condensado(sb, false, true);

        format.escreverPadrao("\nTotal bruto de itens" + Utils.D_ASTERISCO + retTotal.get("vProd"), sb);

        // Printed only when the net is nonzero, so a discount and a surcharge of equal size cancel
        // out and hide the line.
        if( totalVS != 0 ) {
            format.escreverPadrao("\nTotal de desc/acresc sobre itens" + Utils.D_ASTERISCO + String.format("%.2f", Double.valueOf(totalVS)).replace(",", "."), sb);
        }

        if( retTotal.get("vDescSubtot") != null && !retTotal.get("vDescSubtot").equals("") ) {
            format.escreverPadrao("\nDesconto sobre subtotal" + Utils.D_ASTERISCO + retTotal.get("vDescSubtot"), sb);
        }

        if( retTotal.get("vAcresSubtot") != null && !retTotal.get("vAcresSubtot").equals("")) {
            format.escreverPadrao("\nAcréscimo sobre subtotal" + Utils.D_ASTERISCO + retTotal.get("vAcresSubtot"), sb);
        }

        // The bold total is vCFe from the XML, not a sum computed here.
        format.negrito(sb, "\nTOTAL R$" + Utils.D_ASTERISCO + retTotal.get("vCFe"), true);
        format.negrito(sb, "", false);

		//Recupera e imprime os indices de pagamento
		if (listaPagArray.size() > 0) {
            HashMap<String, String> indicePag;
            for (i = 0; i < listaPagArray.size(); i++) {
                indicePag = listaPagArray.get(i);
                // cMP must be numeric: 03 becomes 3, and Integer.valueOf throws
                // NumberFormatException for a missing or non-numeric code. The label comes from
                // Utils.indicesPagamento.
                int cod = Integer.valueOf(indicePag.get("cMP"));

                format.escreverPadrao("\n" + Utils.indicesPagamento(cod) + Utils.D_ASTERISCO + indicePag.get("vMP"), sb);
            }
        }

        // Change is shown unless it is missing, empty or exactly 0.00. A value written as 0.0
        // would still print.
        if( vTroco != null && !vTroco.equals("") && !vTroco.equals("0.00")) {
            format.escreverPadrao("\nTroco R$" + Utils.D_ASTERISCO + vTroco, sb);
        }

        format.condensado(sb, true, true);

		//Sem dados de entrega, imprime apenas o destinatário
		if( ( retEntrega.get("xLgr") == null || retEntrega.get("xLgr").equals("")) && retDest.get("xNome") != null && !retDest.get("xNome").equals("")){
            sb.append("\nDestinatário: " + retDest.get("xNome"));
        }

		sb.append("\n");

        format.linhaDivisoria(sb);

        if((retEntrega.get("xLgr") != null && !retEntrega.get("xLgr").equals(""))){

            sb.append("DADOS PARA ENTREGA\n");
            sb.append("Endereço: " + retEntrega.get("xLgr") + " " + retEntrega.get("nro") + " " + retEntrega.get("xBairro") + " " + retEntrega.get("xMun") + " " + retEntrega.get("UF") + "\n");

            // Inside the delivery block the name is printed whenever it is non-null, even if it is
            // empty.
            if( retDest.get("xNome") != null ) {
                sb.append("Destinatário: " + retDest.get("xNome") + "\n");
            }

            format.linhaDivisoria(sb);
        }

        //Verifica se existe alguma informação no XML.
		if(retMsg.get("infCpl") != null) {
			sb.append("\nOBSERVAÇÕES DO CONTRIBUINTE:\n");
			sb.append(retMsg.get("infCpl"));
		}

        //Verifica se existe algum campo referente ao valor vCFeLei12741.
        if(retTotal.get("vCFeLei12741") != null) {
            sb.append("\nValor aproximado dos tributos deste cupom R$"+ retTotal.get("vCFeLei12741") + "(conforme Lei Fed. 12.741/2012)\n");
        }

		format.centralizar(sb, true);
		format.linhaDivisoria(sb);
		String nSerie = retIde.get("nserieSAT");
		// nserieSAT must have at least 9 characters. 123456789 is printed as 123.456.789.
		String nSerieFormatado = nSerie.substring(0, 3) + "." +	nSerie.substring(3, 6) + "." + nSerie.substring(6, 9);
		format.negrito(sb, "\nSAT No. " + nSerieFormatado + "\n", true);
		format.negrito(sb, "", false);

        //Imprime a Data  e a Hora
        String data = retIde.get("dEmi");
        // dEmi is expected as yyyyMMdd and is rearranged to dd/MM/yyyy. hEmi is HHmmss, so 143005
        // becomes 14:30:05.
        String dFormatado = data.substring(6,8) + "/"+ data.substring(4,6) + "/" + data.substring(0,4);

        String hora = retIde.get("hEmi");
        String hFormatado = hora.substring(0,2) + ":"+ hora.substring(2,4) + ":" + hora.substring(4,6);

        sb.append(dFormatado + " - " + hFormatado + "\n\n");

		//Formata a chave ativa e imprime centralizado.
        String chavess = retIde.get("chave");
        // The access key must have at least 44 characters. It is printed as eleven groups of four
        // separated by spaces, and characters past 44 are dropped.
        String chaveFormatend = chavess.substring(0, 4) + " " + chavess.substring(4, 8)	+ " " + chavess.substring(8, 12) + " "	+ chavess.substring(12, 16)	+ " " + chavess.substring(16, 20)
                + " " + chavess.substring(20, 24) + " "	+ chavess.substring(24, 28)+ " " + chavess.substring(28, 32) + " " + chavess.substring(32, 36)
                + " " + chavess.substring(36, 40) + " " + chavess.substring(40, 44);

        format.negrito(sb, chaveFormatend, true);
		format.negrito(sb, "", false);

		sb.append("\n");

		//Faz a impressão do CODBAR contendo a chave ativa.
        String model =  Utils.pesquisarValor("CONFIGURACAO\\Impressora", 2, context);
        String cadeiaCaracteres;
        if ((model.equals("DARUMADR2100")) || (model.equals("DRM380"))) {

            // For the Daruma models the 44-character key is split into two 22-character halves,
            // each printed as its own barcode on separate lines.
            String chaveCodBarP1 = chavess.substring(0, 22);
            String chaveCodBarP2 = chavess.substring(22, 44);

            ((Tellevia_2100)format).gerarCodBarras(chaveCodBarP1, sb);
            sb.append("\n");
            ((Tellevia_2100)format).gerarCodBarras(chaveCodBarP2, sb);
        } else if (model.equals("EPSON")) {
            ((EPSON)format).gerarCodBarras(chavess, sb);
        } else {

            // Other printers get a CODE128 command string from the inherited ImprimeCodBarras,
            // written as standard text.
            cadeiaCaracteres = ImprimeCodBarras("CODE128", chavess, "", "H|0|0|N");
            format.escreverPadrao(cadeiaCaracteres, sb);
        }

		sb.append("\n");

		//Gera os dados do QR CODE.
		String url =	"CFe" + chavess	+ "|" + data + hora + "|" + retTotal.get("vCFe") + "|";

        String docDestinatario = null;

        if (retDest.get("CPF") != null && !retDest.get("CPF").equals("")) {
            docDestinatario = retDest.get("CPF");
        } else if (retDest.get("CNPJ") != null && !retDest.get("CNPJ").equals("")) {
            docDestinatario = retDest.get("CNPJ");
        }

        if (docDestinatario != null) {
            url += docDestinatario + "|" + retIde.get("assinaturaQRCODE");
        } else {
            url += "|" + retIde.get("assinaturaQRCODE");
        }

        // This ends true only for the Tellevia and EPSON models when BMP mode is off. In that case
        // the formatter's own QR command is used.
        boolean gerar = false;
        //Manda imprimir o QR CODE para o body do cupom se for tellevia ou epson, senão monta o QRCODE pela Utils.
        if ((model.equals("DARUMADR2100")) || (model.equals("DRM380")) || (model.equals("EPSON"))) {

            gerar = true;
            String qrcodeBMP;
            // Under native SAT the QrcodeBMP setting is read with argument 2, otherwise with 1.
            // The cancellation layout always uses 1.
            if( TelleviaMobile.isSatNativo())
                qrcodeBMP = pesquisarValor("CONFIGURACAO\\QrcodeBMP", 2, context);
            else
                qrcodeBMP = pesquisarValor("CONFIGURACAO\\QrcodeBMP", 1, context);

            if( qrcodeBMP.equals("1") ) {//Vai tentar gerar o QRCODE em BMP
                gerar = false;

                //Grava a url que vai ser passada para o Arquivo BMP
                RegAlterarValor("PROD\\urlQRCode", url, 2, context);

                sb.append("\n");
                sb.append("QRCODEBMP");
                sb.append("\n");

                format.centralizar(sb, false);
            }
        } else {
            // Printers without a native formatter get the QR code text from Utils.montaQrCode,
            // written through escreverPadrao.
            String qrCode = Utils.montaQrCode(url, "M", "2");
            format.escreverPadrao(qrCode, sb);
            format.centralizar(sb, false);
            format.condensado(sb, false, true);
        }

        if( gerar ) {
            format.gerarQrCode(url, sb);
            format.centralizar(sb, false);
            format.condensado(sb, false, true);
        }

		// Four newlines end the extract after the QR code.
		sb.append("\n");
		sb.append("\n");
		sb.append("\n");
		sb.append("\n");
	}

    /**
     * Writes the cancellation extract from the maps filled by lerXMLCancelamentoTellevia. It
     * follows the sale layout but has no item table, totals breakdown, payments, delivery or
     * notes, and adds the CANCELAMENTO title. There is no test-environment branch, so nCFe is
     * always printed.
     */
    public void xmlCancelamento(StringBuffer sb, Context context) {

        //Imprime o logotipo
        format.logotipo(sb, true);
        format.logotipo(sb, false);

        format.reiniciarParam(sb);

        format.condensado(sb, true, true);

        //Desabilita o negrito
        format.negrito(sb, "", false);
        format.centralizar(sb, true);

        //Dados emit
        if( retEmit.get("xFant") != null && !retEmit.get("xFant").equals("")){
            sb.append(retEmit.get("xFant") +"\n");
        }
        sb.append(retEmit.get("xNome") + "\n");
        sb.append(retEmit.get("xLgr") + " " + retEmit.get("nro") + " " + retEmit.get("xBairro") + " " + retEmit.get("xMun") + " "  + retEmit.get("CEP") + "\n");

        format.centralizar(sb, false);

        // Unlike the sale layout, IM is appended without checking whether it is present.
        sb.append("CNPJ:" + retEmit.get("CNPJ") + " IE:" + retEmit.get("IE") + " IM:" + retEmit.get("IM") + "\n");

        format.linhaDivisoria(sb);

        sb.append("\n");

        format.centralizar(sb, true);
        // The title block stays centred through the divider and the heading below, until the
        // consumer lines.
        format.negrito(sb, "Extrato No. " + retIde.get("nCFe") + "\n" + "CUPOM FISCAL ELETRÔNICO-SAT" + "\n" + "CANCELAMENTO" + "\n", true);
        format.negrito(sb, "", false);
        format.linhaDivisoria(sb);

        sb.append("\n");

        format.negrito(sb, "DADOS DO CUPOM FISCAL ELETRÔNICO CANCELADO\n\n", true);
        format.negrito(sb, "", false);

        //Verifica se o XML tem CPF ou CNPJ do destinatario e imprime.
        if (retDest.get("CPF") != null && !retDest.get("CPF").equals("")) {
            sb.append("CPF/CNPJ do Consumidor: " + retDest.get("CPF") + "\n");
        } else if (retDest.get("CNPJ") != null && !retDest.get("CNPJ").equals("")) {
            sb.append("CPF/CNPJ do Consumidor: " + retDest.get("CNPJ"));
            sb.append("\n");
            format.linhaDivisoria(sb);
        }

        //Imprime informações que há no campo Total XML Cancelamento
        format.negrito(sb, "TOTAL R$ " + retTotal.get("vCFe"), true);
        format.negrito(sb, "", false);

        //Formata o Numero de Série do Equipamento
        String nSerie = retIde.get("nserieSAT");
        // Same 9-character serial format as the sale extract. Here it is not bold and centring
        // stays on.
        String nSerieFormatado = nSerie.substring(0, 3) + "." + nSerie.substring(3, 6) + "." + nSerie.substring(6, 9);
        format.centralizar(sb, true);
        sb.append("\nSAT No. " + nSerieFormatado + "\n");

        //Imprime data e Hora no SAT Emissor
        String data = retIde.get("dEmi");
        // Same date and time rearrangement as the sale extract: yyyyMMdd to dd/MM/yyyy and HHmmss
        // to HH:mm:ss.
        String dFormatado = data.substring(6,8) + "/"+ data.substring(4,6) + "/" + data.substring(0,4);

        String hora = retIde.get("hEmi");
        String hFormatado = hora.substring(0,2) + ":"+ hora.substring(2,4) + ":" + hora.substring(4,6);

        sb.append(dFormatado + " - " + hFormatado + "\n\n");

        //Formata a chave ativa e imprime centralizado.
        String chavess 	= retIde.get("chave");
        // The key needs at least 44 characters and is split into eleven groups of four.
        String chaveFormatend = chavess.substring(0, 4) 			+ " " + chavess.substring(4, 8) 		+ " " + chavess.substring(8, 12) 	  	+ " " + chavess.substring(12, 16)
                              + " " + chavess.substring(16, 20) + " " + chavess.substring(20, 24)+ " "+ chavess.substring(24, 28)+" " + chavess.substring(28, 32)
                              + " " + chavess.substring(32, 36)	+ " "	+ chavess.substring(36, 40)	+ " " + chavess.substring(40, 44);

        //Imprime a Chave de Cupom Fiscal Eletrônico Formatada
        format.condensado(sb, true, true);
        format.negrito(sb, chaveFormatend, true);
        format.negrito(sb, "", false);

        sb.append("\n");

        //Faz a impressão do CODBAR contendo a chave ativa.
        String model =  Utils.pesquisarValor("CONFIGURACAO\\Impressora", 2, context);
        String cadeiaCaracteres;

        if ((model.equals("DARUMADR2100")) || (model.equals("DRM380"))) {
            String chaveCodBarP1 = chavess.substring(0, 22);
            String chaveCodBarP2 = chavess.substring(22, 44);

            ((Tellevia_2100)format).gerarCodBarras(chaveCodBarP1, sb);
            sb.append("\n");
            ((Tellevia_2100)format).gerarCodBarras(chaveCodBarP2, sb);
        } else if (model.equals("EPSON")) {
            ((EPSON)format).gerarCodBarras(chavess, sb);
        } else {
            //Ira converter os dados em codigos de barras
            cadeiaCaracteres = ImprimeCodBarras("CODE128", chavess, "", "H|0|0|N");
            format.escreverPadrao(cadeiaCaracteres, sb);
        }

        sb.append("\n");

        //Gera os dados do QR CODE.
        String url =	"CFe" + chavess	+ "|" + data + hora + "|" + retTotal.get("vCFe") + "|";

        String docDestinatario = null;

        if (retDest.get("CPF") != null && !retDest.get("CPF").equals("")) {
            docDestinatario = retDest.get("CPF");
        } else if (retDest.get("CNPJ") != null && !retDest.get("CNPJ").equals("")) {
            docDestinatario = retDest.get("CNPJ");
        }

        if (docDestinatario != null) {
            url += docDestinatario + "|" + retIde.get("assinaturaQRCODE");
        } else {
            url += "|" + retIde.get("assinaturaQRCODE");
        }

        boolean gerar = false;

        //Manda imprimir o QR CODE para o body do cupom se for tellevia ou epson, senão monta o QRCODE pela Utils.
        if ((model.equals("DARUMADR2100")) || (model.equals("DRM380")) || (model.equals("EPSON"))) {
            gerar = true;
            // Unlike the sale layout, QrcodeBMP is always read with argument 1, whatever
            // isSatNativo returns.
            String qrcodeBMP = pesquisarValor("CONFIGURACAO\\QrcodeBMP", 1, context);

            if( qrcodeBMP.equals("1") ) {//Vai tentar gerar o QRCODE em BMP
                gerar = false;

                //Grava a url que vai ser passada para o Arquivo BMP
                RegAlterarValor("PROD\\urlQRCode", url, 2, context);

                sb.append("\n");
                sb.append("QRCODEBMP");
                sb.append("\n");

                format.centralizar(sb, false);
            }

        } else {
            String qrCode = Utils.montaQrCode(url, "M", "2");
            format.escreverPadrao(qrCode, sb);
            format.centralizar(sb, false);
            format.condensado(sb, false, true);
        }

        // Reached with gerar true only for the Daruma and EPSON names when BMP mode is off.
        if( gerar ) {
            format.gerarQrCode(url, sb);
            format.centralizar(sb, false);
            format.condensado(sb, false, true);
        }

        sb.append("\n");
        sb.append("\n");
        sb.append("\n");
        sb.append("\n");
    }

}
