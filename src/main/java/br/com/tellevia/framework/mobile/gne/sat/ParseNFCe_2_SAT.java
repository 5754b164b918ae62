/*
 * Converts an NFC-e XML string into the XML input a SAT fiscal device expects, cutting sections
 * out of the text with plain string searches instead of a parser. parseNFCe2Sat drives it:
 * fazCabecalho, fazItens, fazTotal, fazPagamento and fazEncerramento each append SAT-format
 * fragments to one shared StringBuffer, in that order, and retornaDetItemSat builds each item from
 * its prod and imposto helpers. adicionaTags then parses those fragments with JDOM, nests them in
 * CFe/infCFe, and adds ide and emit groups filled from values read through Utils.pesquisarValor.
 * getValorFromXML is the common lookup: it walks a slash-separated path by the first occurrence of
 * each tag and returns null or throws code -120 when a tag is missing. The final single-line XML
 * is also written to EnvioSAT.xml before it is returned.
 */
package br.com.tellevia.framework.mobile.gne.sat;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.exception.TelleviaSatException;
import br.com.tellevia.framework.mobile.gne.Utils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

/**
 * Realiza o parse da Nota Fiscal de acordo a especificacao da SEFAZ
 * para o XML de cupom fiscal do SAT
 */
public class ParseNFCe_2_SAT {

    /**
     * Wraps the converted fragments in a CFe root, builds infCFe with ide and emit from the stored
     * configuration, and moves every fragment into infCFe after them. Any failure, including a
     * parse error from malformed fragments, is rethrown as TelleviaException with code -1.
     */
    private static String adicionaTags(String s, Context c) {
        try {
            SAXBuilder sb = new SAXBuilder();
            // The fragments form several top-level elements, so they are wrapped in a CFe root to
            // give SAXBuilder one well-formed document; calling toString on a String returns the
            // same text.
            String xml = "<CFe>" + s.toString() + "</CFe>";
            Document doc = sb.build(new StringReader(xml));
            
            Element root = doc.getRootElement();       	
        	Element infCFe = new Element("infCFe");
        	// Inserting infCFe at index 0 puts it ahead of the fragments, which the loops below
        	// then move inside it, after ide and emit.
        	root.addContent(0, infCFe);
            // Every configuration read in this method passes 2 as the second argument to
            // Utils.pesquisarValor, the same as elsewhere in this class.
            infCFe.setAttribute("versaoDadosEnt", Utils.pesquisarValor("CONFIGURACAO\\VersaoDadosEnt", 2, c));
            
        	Element ide = new Element("ide");
        	Element ideCnpj = new Element("CNPJ");
        	Element ideSignAC = new Element("signAC");
        	Element ideNumeroCaixa = new Element("numeroCaixa");

        	Element emit = new Element("emit");
        	Element emitCnpj = new Element("CNPJ");
        	Element emitIe = new Element("IE");
        	Element emitIm = new Element("IM");
        	Element emitcRegTribISSQN = new Element("cRegTribISSQN");
        	Element emitindRatISSQN = new Element("indRatISSQN");
        	
        	// IM is read before the emit children are attached because its value decides whether
        	// the IM element is added. When it is empty, emitIm still gets its text further down,
        	// but it is in no tree and so never reaches the output.
        	String im = Utils.pesquisarValor("EMIT\\IM", 2, c);

        	/* cria a tag 'ide'*/
        	infCFe.addContent(ide);
        	ide.addContent(ideCnpj);
        	ide.addContent(ideSignAC);
        	ide.addContent(ideNumeroCaixa);        	
        	
        	/* cria a tag 'emit' */
        	infCFe.addContent(emit);
        	emit.addContent(emitCnpj);
        	emit.addContent(emitIe);
        	if(!im.equals(""))
        		emit.addContent(emitIm);
        	emit.addContent(emitcRegTribISSQN);
        	emit.addContent(emitindRatISSQN);
        	
			/* agrupas todos os outros elementos do XML */
			List<?> childList = root.getChildren();	
			// The non-infCFe children are first copied into opers and moved in a second loop.
			// JDOM's getChildren returns a live view of root's content, so removing from root
			// while iterating that same list would disturb the iteration.
			ArrayList<Element> opers = new ArrayList<Element>();
			for(Iterator<?> i = childList.iterator();i.hasNext();){
				Element aux = (Element) i.next();
				if(!aux.getName().equals("infCFe")) opers.add(aux);	}
			
			/* adiciona todos os outros elementos dentro do 'infCFe'*/
			for(Element aux : opers){
				// A JDOM element that still has a parent cannot be added elsewhere, so each one is
				// detached from root before it is added to infCFe. Their relative order is kept.
				root.removeContent(aux);
				infCFe.addContent(aux);	}    	
        	      

        	// The texts can be set after the tree is assembled because the element objects are
        	// held directly, so the move of the other children does not affect them.
        	ideCnpj.setText(Utils.pesquisarValor("IDENTIFICACAO_CFE\\CNPJ", 2, c));
        	ideSignAC.setText(Utils.pesquisarValor("IDENTIFICACAO_CFE\\signAC", 2, c));
        	ideNumeroCaixa.setText(Utils.pesquisarValor("IDENTIFICACAO_CFE\\numeroCaixa", 2, c));
        	
        	emitCnpj.setText(Utils.pesquisarValor("EMIT\\CNPJ", 2, c));
        	emitIe.setText(Utils.pesquisarValor("EMIT\\IE", 2, c));
        	emitIm.setText(im);
        	emitcRegTribISSQN.setText(Utils.pesquisarValor("EMIT\\cRegTribISSQN", 2, c));
        	emitindRatISSQN.setText(Utils.pesquisarValor("EMIT\\indRatISSQN", 2, c));
        	
            // XMLOutputter's default raw format writes an XML declaration and line breaks.
            // parseNFCe2Sat strips both from the string returned here.
            XMLOutputter xmlOut = new XMLOutputter();
            s = xmlOut.outputString(doc);
            return s;
            
        } catch(Exception e) {
            throw new TelleviaException(-1, e.getMessage());
        }
    }
    
    /**
     * Realiza identifica cada tag do XML da NFCe para adiciona-la corretamente
     * no XML de cupom do SAT
     * 
     * @param xmlNfce XML da NFC-e
     * @return XML da NFC-e para a ser enviada no SAT
     */
    public static String parseNFCe2Sat(String xmlNfce, Context c) throws TelleviaSatException {
        // The call order below fixes the element order in the output: dest, an optional entrega,
        // one det per item, total, pgto, and an optional infAdic. adicionaTags later places ide
        // and emit ahead of all of them.
        StringBuffer strBuffer = new StringBuffer();

        /* separa o cabecalho do cupom*/
        fazCabecalho(xmlNfce, strBuffer, c);

        /* separa os produtos do cupom*/
        fazItens(xmlNfce, strBuffer, c);

        /* separa as informacoes de totais e descontos do cupom*/
        fazTotal(xmlNfce, strBuffer);

        /* separas as informacoes de pagamento */
        fazPagamento(xmlNfce, strBuffer);

        /* separas as observacoes do cupom */
        fazEncerramento(xmlNfce, strBuffer);
        
        // The exact UTF-8 declaration that XMLOutputter emits is removed, then every CR and LF is
        // dropped, giving one line. Every double quote, in attributes and text alike, becomes a
        // single quote, so an item is written as det nItem='001'.
        String xml = adicionaTags(strBuffer.toString(), c).replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "").replace("\n", "").replace("\r", "").replace("\"", "'");
    	// The file copy receives the same flattened string that is returned; any earlier
    	// EnvioSAT.xml is deleted first.
    	Utils.apagarArquivo("EnvioSAT.xml", c);
    	Utils.gerarArquivo(xml, "EnvioSAT.xml", c);
    	
        return xml;
    }

    /**
     * 
     * Le a tag 'dest' da NFC-e e converte para o formato do cupom de SAT
     * 
     * @param xmlNfce XML (NFC-e) com os valores para a tag 'dest'
     * @param strBuffer
     * @throws TelleviaSatException
     */
    private static void fazCabecalho(String xmlNfce, StringBuffer strBuffer, Context c) throws TelleviaSatException {

        // Both markers are searched in the whole document, so only the first dest block is used.
        int inicio = xmlNfce.indexOf("<dest>");
        int fim = xmlNfce.indexOf("</dest>");

        String valorFromXML;

        // Without a complete dest block the SAT still receives an empty dest element, and the
        // stored CONFIGURACAO\\CPF value is overwritten with NAO INFORMADO.
        if (inicio == -1 || fim == -1) {
            strBuffer.append("<dest></dest>");
            Utils.RegAlterarValor("CONFIGURACAO\\CPF", "NAO INFORMADO", 2, c);
            return;
        }

        // 6 is the length of "<dest>", so dest holds only the inner text, without either tag.
        inicio += 6;
        String dest = xmlNfce.substring(inicio, fim);

        strBuffer.append("<dest>");
        // A CPF takes precedence, and CNPJ is only looked up when no CPF is found. Either value is
        // stored under the same CONFIGURACAO\\CPF key. If neither exists, dest may hold only
        // xNome, and the stored key keeps whatever it held before.
        valorFromXML = getValorFromXML(dest, "CPF");
        if (valorFromXML != null) {
            strBuffer.append("<CPF>");
            strBuffer.append(valorFromXML);
            strBuffer.append("</CPF>");
            Utils.RegAlterarValor("CONFIGURACAO\\CPF", valorFromXML, 2, c);
        } else {
            valorFromXML = getValorFromXML(dest, "CNPJ");
            if (valorFromXML != null) {
                strBuffer.append("<CNPJ>");
                strBuffer.append(valorFromXML);
                strBuffer.append("</CNPJ>");
                Utils.RegAlterarValor("CONFIGURACAO\\CPF", valorFromXML, 2, c);
            }
        }

        valorFromXML = getValorFromXML(dest, "xNome");
        if (valorFromXML != null) {
            strBuffer.append("<xNome>");
            strBuffer.append(valorFromXML);
            strBuffer.append("</xNome>");
        }
        // dest is closed before the address is handled, so the delivery address becomes an entrega
        // element after dest, not a child of it.
        strBuffer.append("</dest>");

        // The whole enderDest inner text is fetched once, and each address field below is looked
        // up inside it.
        valorFromXML = getValorFromXML(dest, "enderDest");
        if (valorFromXML != null) {
            strBuffer.append("<entrega>");
            // Inside enderDest, xLgr, nro, xBairro, xMun and UF are required and throw
            // TelleviaException -120 when absent; only xCpl is optional. Other enderDest fields are
            // not carried over.
            String aux = getValorFromXML(valorFromXML, "xLgr", true);
            strBuffer.append("<xLgr>");
            strBuffer.append(aux);
            strBuffer.append("</xLgr>");
            aux = getValorFromXML(valorFromXML, "nro", true);
            strBuffer.append("<nro>");
            strBuffer.append(aux);
            strBuffer.append("</nro>");
            aux = getValorFromXML(valorFromXML, "xCpl", false);
            if (aux != null) {
                strBuffer.append("<xCpl>");
                strBuffer.append(aux);
                strBuffer.append("</xCpl>");
            }

            aux = getValorFromXML(valorFromXML, "xBairro", true);
            strBuffer.append("<xBairro>");
            strBuffer.append(aux);
            strBuffer.append("</xBairro>");

            aux = getValorFromXML(valorFromXML, "xMun", true);
            strBuffer.append("<xMun>");
            strBuffer.append(aux);
            strBuffer.append("</xMun>");

            aux = getValorFromXML(valorFromXML, "UF", true);
            strBuffer.append("<UF>");
            strBuffer.append(aux);
            strBuffer.append("</UF>");
            strBuffer.append("</entrega>");
        }
    }

    /**
     * Concatena os itens do cupom NFCe na para o formato do XML de cupom para SAT
     * 
     * @param xmlNfce XML da NFC-e com os dados para os itens
     * @param strBuffer
     * @throws TelleviaSatException
     */
    private static void fazItens(String xmlNfce, StringBuffer strBuffer, Context c) throws TelleviaSatException {

        // The search needs the literal prefix "<det nItem", with exactly one space. A document
        // without it fails here with -120 before anything else about the items is read.
        int inicio = xmlNfce.indexOf("<det nItem");
        if (inicio == -1) {
            throw new TelleviaSatException(-120, "Tag 'det Item' obrigatoria nao informada !");
        }
        // valorFromXML starts at the first item and still contains everything after it, including
        // total and pag. The loop below stops when no further "<det nItem" is found.
        String valorFromXML = xmlNfce.substring(inicio);
        int ultimoItem = 0;
        int fim = 0;
        // ultimoItem is the offset just past the last "</det>" consumed. Each pass finds the next
        // opening from that offset and the first "</det>" after it. Example: if the first item
        // starts at 0 and its closing tag starts at 94, then ultimoItem = 0 + 94 + 6 = 100, and
        // the next search begins at offset 100.
        while (fim != -1) {
            fim = valorFromXML.substring(ultimoItem).indexOf("<det nItem");
            if (fim == -1) {
                break;
            }

            inicio = ultimoItem + fim;
            fim = valorFromXML.substring(inicio).indexOf("</det>");
            // An item opened without a later "</det>" ends the loop, and that item is not
            // converted.
            if (fim == -1) {
                break;
            }

            ultimoItem = inicio + (fim + 6);
            // Each item slice runs from its "<det" through its "</det>". retornaDetItemSat throws
            // -250 when an item number is above 500.
            strBuffer.append(retornaDetItemSat(valorFromXML.substring(inicio, ultimoItem), c));
        }
    }

    /**
     * Concatena as informacoes do total do cupom no XML de cupom para SAT
     * 
     * @param xmlNfce XML da NFC-e com as informacoes de total do cupom
     * @param strBuffer
     * @throws TelleviaSatException
     */
    private static void fazTotal(String xmlNfce, StringBuffer strBuffer) throws TelleviaSatException {
        // A document without "<total>" fails with -120.
        int inicio = xmlNfce.indexOf("<total>");
        int fim;

        if (inicio == -1) {
            throw new TelleviaSatException(-120, "Tag 'total' obrigatoria nao informada!");
        }

        // 7 is the length of "<total>", so the slice below starts just inside it.
        inicio += 7;
        fim = xmlNfce.indexOf("</total>");

        String total = xmlNfce.substring(inicio, fim);
        strBuffer.append("<total>");

        // ICMSTot is required inside total. Its inner text supplies vDesc, vOutro and vTotTrib
        // below.
        String aux = getValorFromXML(total, "ICMSTot", true);

        // The NFC-e's vDesc and vOutro total what its items carry (the subtotal's share included),
        // and the items keep theirs: only the rest goes to the subtotal, or it would count twice.
        String itens = xmlNfce.substring(xmlNfce.indexOf("<det nItem"), xmlNfce.indexOf("<total>"));
        String valorStr = getValorFromXML(aux, "vDesc", false);
        // Values below 0.01, including an absent tag counted as 0.0, are left out; vDesc "0.00"
        // yields no vDescSubtot.
        double valor = (valorStr != null ? Double.parseDouble(valorStr) : 0.0) - somaTag(itens, "vDesc");
        // Example: a total vDesc of 5.00 with item vDesc values summing to 3.50 leaves 1.50,
        // written as vDescSubtot 1.50. String.format uses the default locale, so a comma decimal
        // separator is turned back into a dot.
        valorStr = valor >= 0.01 ? "<vDescSubtot>" + String.format("%.2f", valor).replace(",", ".") + "</vDescSubtot>" : "";

        // vOutro follows the same subtraction, and its element is appended to the same valorStr so
        // that one DescAcrEntr can hold both. Example: a total vOutro of 2.00 fully carried by
        // items leaves 0.00, and no vAcresSubtot is written.
        String vOutro = getValorFromXML(aux, "vOutro", false);
        valor = (vOutro != null ? Double.parseDouble(vOutro) : 0.0) - somaTag(itens, "vOutro");
        if (valor >= 0.01) {
            valorStr += "<vAcresSubtot>" + String.format("%.2f", valor).replace(",", ".") + "</vAcresSubtot>";
        }

        // DescAcrEntr is written only when at least one of the two subtotal adjustments remains.
        if (!valorStr.equals("")) {
            strBuffer.append("<DescAcrEntr>");
            strBuffer.append(valorStr);
            strBuffer.append("</DescAcrEntr>");
        }

        // The NFC-e's approximate tax total in ICMSTot becomes vCFeLei12741. When absent, 0.00 is
        // written, so the element is always present.
        String vTotTrib = getValorFromXML(aux, "vTotTrib", false);
        strBuffer.append("<vCFeLei12741>");
        strBuffer.append(vTotTrib != null ? vTotTrib : "0.00");
        strBuffer.append("</vCFeLei12741>");

        strBuffer.append("</total>");
    }

    // Sum of the values of every tag of that name in the text.
    private static double somaTag(String xml, String tag) {
        // Only leaf tags match, because the content may not contain "<". The tag name goes into
        // the pattern unescaped. Each match must parse as a double, so empty content throws
        // NumberFormatException. Example: vDesc values of 1.00 and 2.50 sum to 3.5, and text with
        // no matches gives 0.
        double soma = 0;
        Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
        while (m.find())
            soma += Double.parseDouble(m.group(1));
        return soma;
    }

    /**
     * Concatena as formas de pagamento na tag 'pgto' do XML do cupom para o SAT
     * 
     * @param xmlNfce XML da NFC-e com as formas de pagamento
     * @param strBuffer
     * @throws TelleviaSatException
     */
    private static void fazPagamento(String xmlNfce, StringBuffer strBuffer) throws TelleviaSatException {
        // Matching only the prefix "<pag" is enough to pass this check; a document without it
        // fails with -120.
        int inicio = xmlNfce.indexOf("<pag");
        if (inicio == -1) {
            throw new TelleviaSatException(-120, "Tag 'pag' obrigatoria nao informada!");
        }

        // The slice starts at the first pag and runs to the end of the document, so it also holds
        // whatever follows the payments.
        String valorFromXML = xmlNfce.substring(inicio);

        strBuffer.append("<pgto>");

        // Each pass takes the text from the current "<pag>" through the first "</pag>" and turns
        // it into one MP; the remainder after that tag is then searched for the next "<pag>". tPag
        // and vPag are required in every block.
        // The NFC-e 4.00 layout puts every payment in a detPag block of one pag.
        String bloco = valorFromXML.contains("<detPag>") ? "detPag" : "pag";
        // If neither an exact "<detPag>" nor an exact "<pag>" occurs, the loop never runs and pgto
        // is written empty.
        int posicao = valorFromXML.indexOf("<" + bloco + ">");
        while (posicao != -1) {
            // The closing tag is searched from the start of the remaining text. Adding
            // bloco.length() + 3, the length of "</" + bloco + ">", moves past it. Example: for
            // detPag, 6 + 3 = 9, which is the length of "</detPag>".
            int fim = valorFromXML.indexOf("</" + bloco + ">") + bloco.length() + 3;
            String pag = valorFromXML.substring(posicao, fim);

            strBuffer.append("<MP>");
            strBuffer.append("<cMP>");
            // The path first narrows to the block's inner text, then to tPag inside it. The slice
            // includes the block's own tags, which that first path step needs.
            strBuffer.append(getValorFromXML(pag, bloco + "/tPag", true));
            strBuffer.append("</cMP>");
            strBuffer.append("<vMP>");
            strBuffer.append(getValorFromXML(pag, bloco + "/vPag", true));
            strBuffer.append("</vMP>");
            strBuffer.append("</MP>");

            // Dropping everything up to the end of the consumed block makes the next indexOf find
            // the following block.
            valorFromXML = valorFromXML.substring(fim);
            posicao = valorFromXML.indexOf("<" + bloco + ">");
        }
        strBuffer.append("</pgto>");
    }

    /**
     * Acrescenta informacoes rodape do cupom no XML do cupom para SAT
     * 
     * @param xmlNfce XML da NFC-e
     * @param strBuffer
     * @throws TelleviaSatException
     */
    private static void fazEncerramento(String xmlNfce, StringBuffer strBuffer) throws TelleviaSatException {

        // infAdic is optional; when either marker is missing, nothing is appended.
        int inicio = xmlNfce.indexOf("<infAdic>");
        int fim = xmlNfce.indexOf("</infAdic>");
        String valorFromXML;
        if ((inicio != -1) && (fim != -1)) {
            // 10 is the length of "</infAdic>", so the slice keeps both of its own tags, which the
            // path infAdic/infCpl needs. Only infCpl is carried into the output.
            fim += 10;
            String infAdic = xmlNfce.substring(inicio, fim);

            valorFromXML = getValorFromXML(infAdic, "infAdic/infCpl");
            if (valorFromXML != null) {
                strBuffer.append("<infAdic>");
                strBuffer.append("<infCpl>");
                strBuffer.append(valorFromXML);
                strBuffer.append("</infCpl>");
                strBuffer.append("</infAdic>");
            }
        }
    }

    /**
     * Concatena as informacoes de um item no formato para o XML de cupom do SAT
     * 
     * @param xmlNfce XML da NFC-e com os dados do item a ser adicionado no
     * cupom
     * @return XML para ser adicinado no cupom do SAT
     * @throws TelleviaSatException
     */
    private static String retornaDetItemSat(String xmlNfce, Context c) throws TelleviaSatException {

        // pos is the first "<" of the slice, the det start tag. The item number is read from
        // between it and the first ">".
        int pos = xmlNfce.indexOf("<");

        // The regex removes "det nItem", an "=" with any following quotes, any remaining single or
        // double quotes, and spaces, leaving only the digits. Example: det nItem="7" reduces to
        // "7", which gives 7. Any other leftover text makes parseInt throw NumberFormatException.
        int detItemNum = Integer.parseInt(xmlNfce.substring(pos + 1, xmlNfce.indexOf(">")).replaceAll(
                "(det[ ]*nItem)|=[']*|'|=[\"]*|\\\"|[ ]*", ""));
        // Items are checked one at a time, so items before an over-limit number are already
        // appended when -250 is thrown.
        if (detItemNum > 500) {
            throw new TelleviaSatException(-250, "O Xml nao pode ter mais de 500 itens!");
        }

        String retorno = ("<det nItem=\'");
        // The number is zero-padded to three digits, so 7 becomes 007 and 12 becomes 012.
        retorno += String.format("%03d", detItemNum) + "\'>";

        // Each slice keeps its own open and close tags: 7 is the length of "</prod>" and 10 is the
        // length of "</imposto>". The helpers' paths, such as prod/cProd and imposto/ICMS, depend
        // on this. Only the first prod and imposto in the item are used.
        pos = xmlNfce.indexOf("<prod>");
        int pos2 = xmlNfce.indexOf("</prod>");
        String prod = xmlNfce.substring(pos, pos2 + 7);
        retorno += retornaTagProdSat(prod, c);

        pos = xmlNfce.indexOf("<imposto>");
        pos2 = xmlNfce.indexOf("</imposto>");
        String imposto = xmlNfce.substring(pos, pos2 + 10);
        retorno += retornaTagImpostoSat(imposto, c);

        retorno += "</det>";

        return retorno;
    }

    /**
     * Recebe a Tag da NFC-e
     * 
     * @param xmlNfce XML da NFC-e
     * @return
     * @throws TelleviaSatException
     */
    private static String retornaTagProdSat(String xmlNfce, Context c) throws TelleviaSatException {
        String valorFromXML;

        StringBuffer buffer = new StringBuffer();
        buffer.append("<prod>");

        // cProd, xProd, NCM, CFOP, uCom, qCom and vUnCom are required and throw TelleviaException
        // -120 when missing; the other fields are optional.
        try {
            valorFromXML = getValorFromXML(xmlNfce, "prod/cProd", true);
            buffer.append("<cProd>");
            buffer.append(valorFromXML);
            buffer.append("</cProd>");

            valorFromXML = getValorFromXML(xmlNfce, "prod/cEAN", false);
            // A blank cEAN, or the NFC-e's "SEM GTIN", is treated the same as an absent one.
            if (valorFromXML != null && !valorFromXML.trim().equals("") && !valorFromXML.equals("SEM GTIN")) {
                buffer.append("<cEAN>");
                buffer.append(valorFromXML);
                buffer.append("</cEAN>");
            }

            valorFromXML = getValorFromXML(xmlNfce, "prod/xProd", true);
            buffer.append("<xProd>");
            buffer.append(valorFromXML);
            buffer.append("</xProd>");

            valorFromXML = getValorFromXML(xmlNfce, "prod/NCM", true);
            buffer.append("<NCM>");
            buffer.append(valorFromXML);
            buffer.append("</NCM>");

            valorFromXML = getValorFromXML(xmlNfce, "prod/CFOP", true);
            buffer.append("<CFOP>");
            buffer.append(valorFromXML);
            buffer.append("</CFOP>");

            valorFromXML = getValorFromXML(xmlNfce, "prod/uCom", true);
            buffer.append("<uCom>");
            buffer.append(valorFromXML);
            buffer.append("</uCom>");

            valorFromXML = getValorFromXML(xmlNfce, "prod/qCom", true);
            // Quantity is written with four decimals: "2" becomes 2.0000, and a locale comma is
            // replaced by a dot.
            Double aux = Double.parseDouble(valorFromXML);
            valorFromXML = String.format("%.4f", aux);
            valorFromXML = valorFromXML.replace(",", ".");
            buffer.append("<qCom>");
            buffer.append(valorFromXML);
            buffer.append("</qCom>");

            valorFromXML = getValorFromXML(xmlNfce, "prod/vUnCom", true);
            // The unit price goes through Utils.arredondarTruncar with 3 digits and is printed
            // with three decimals. If it comes back unchanged, 1.5 becomes 1.500.
            aux = Utils.arredondarTruncar(Double.parseDouble(valorFromXML),
                    3, c);
            valorFromXML = String.format("%.3f", aux);
            valorFromXML = valorFromXML.replace(",", ".");
            buffer.append("<vUnCom>");
            buffer.append(valorFromXML);
            buffer.append("</vUnCom>");
            // indRegra comes from stored configuration, not from the NFC-e, so every item gets the
            // same value.
            valorFromXML = Utils.pesquisarValor("PROD\\indRegra", 2, c);
            buffer.append("<indRegra>" + valorFromXML + "</indRegra>");

            // The item's vDesc and vOutro are copied verbatim. fazTotal subtracts these same
            // per-item values from the total-level amounts.
            valorFromXML = getValorFromXML(xmlNfce, "prod/vDesc", false);
            if (valorFromXML != null) {
                buffer.append("<vDesc>");
                buffer.append(valorFromXML);
                buffer.append("</vDesc>");
            }

            valorFromXML = getValorFromXML(xmlNfce, "prod/vOutro", false);
            if (valorFromXML != null) {
                buffer.append("<vOutro>");
                buffer.append(valorFromXML);
                buffer.append("</vOutro>");
            }

            // The SAT item has no field of its own for the CEST or ANP code, so each is passed as
            // an obsFiscoDet whose xCampoDet names it. When both exist, CEST comes first.
            valorFromXML = getValorFromXML(xmlNfce, "prod/CEST", false);
            if (valorFromXML != null) {
                buffer.append("<obsFiscoDet xCampoDet=\"Cod. CEST\">");
                buffer.append("<xTextoDet>");
                buffer.append(valorFromXML);
                buffer.append("</xTextoDet>");
                buffer.append("</obsFiscoDet>");
            }

            valorFromXML = getValorFromXML(xmlNfce, "prod/comb/cProdANP", false);
            if (valorFromXML != null) {
                buffer.append("<obsFiscoDet xCampoDet=\"Cod. Produto ANP\">");
                buffer.append("<xTextoDet>");
                buffer.append(valorFromXML);
                buffer.append("</xTextoDet>");
                buffer.append("</obsFiscoDet>");
            }
        } catch (NumberFormatException e) {
        	// Only number-parsing failures are translated to -121; a missing required tag still
        	// surfaces as -120 from getValorFromXML.
        	throw new TelleviaException(-121, "Formatacao de tag NFCe invalida. Verifique os valores contido na tag <prod>. [CAUSA: \'"
            + e.getCause() + "\']");
        }

        buffer.append("</prod>");

        return buffer.toString();
    }

    /**
     * Le o XML de Imposto gerado pela NFe, e reescreve para o formato esperado pelo SAT
     * 
     * @param xmlNfce XML da NFC-e com o item a ser convertido
     * @return XML de Imposto no formato esperado pelo SAT
     * @throws TelleviaSatException
     *
     */
    private static String retornaTagImpostoSat(String xmlNfce, Context c) throws TelleviaSatException {
        
    	String valorFromXML;

        StringBuffer buffer = new StringBuffer();
        buffer.append("<imposto>");

        // The item's approximate tax value becomes vItem12741, and the element is omitted when
        // absent.
        valorFromXML = getValorFromXML(xmlNfce, "imposto/vTotTrib");
        if (valorFromXML != null) {
            buffer.append("<vItem12741>");
            buffer.append(valorFromXML);
            buffer.append("</vItem12741>");
        }

        // ICMS is optional; when present, its first child tag name (for example ICMS00) selects
        // the SAT group, and any name not handled below throws TelleviaException -130.
        valorFromXML = getValorFromXML(xmlNfce, "imposto/ICMS");
        if (valorFromXML != null) {
            buffer.append("<ICMS>");

            String icms = valorFromXML.substring(valorFromXML.indexOf("<") + 1, valorFromXML.indexOf(">"));

            if (icms.equals("ICMS00")) {
                // The rate is written with two decimals, so 18.0000 becomes 18.00.
                String aliq = getValorFromXML(valorFromXML, "ICMS00/pICMS", true);
                Double valor = Double.parseDouble(aliq);
                aliq = String.format("%.2f", valor);
                aliq = aliq.replace(",", ".");

                buffer.append("<ICMS00>");

                buffer.append("<Orig>");
                buffer.append(getValorFromXML(valorFromXML, "ICMS00/orig", true));
                buffer.append("</Orig>");

                buffer.append("<CST>");
                buffer.append(getValorFromXML(valorFromXML, "ICMS00/CST", true));
                buffer.append("</CST>");

                buffer.append("<pICMS>");
                buffer.append(aliq);
                buffer.append("</pICMS>");

                buffer.append("</ICMS00>");
            } else if (icms.equals("ICMS40")) {
                buffer.append("<ICMS40>");

                buffer.append("<Orig>");
                buffer.append(getValorFromXML(valorFromXML, "ICMS40/orig", true));
                buffer.append("</Orig>");

                buffer.append("<CST>");
                buffer.append(getValorFromXML(valorFromXML, "ICMS40/CST", true));
                buffer.append("</CST>");

                buffer.append("</ICMS40>");
            } else if (icms.equals("ICMS60")) {
                buffer.append("<ICMS40>");

                buffer.append("<Orig>");
                buffer.append(getValorFromXML(valorFromXML, "ICMS60/orig", true));
                buffer.append("</Orig>");

                buffer.append("<CST>");
                buffer.append(getValorFromXML(valorFromXML, "ICMS60/CST", true));
                buffer.append("</CST>");

                buffer.append("</ICMS40>");
            } else if (icms.equals("ICMS20") || icms.equals("ICMS90")) {
                String aliq = getValorFromXML(valorFromXML, icms + "/pICMS", true);
                Double valor = Double.parseDouble(aliq);
                aliq = String.format("%.2f", valor);
                aliq = aliq.replace(",", ".");

                buffer.append("<ICMS00>");

                buffer.append("<Orig>");
                buffer.append(getValorFromXML(valorFromXML, icms + "/orig", true));
                buffer.append("</Orig>");

                buffer.append("<CST>");
                buffer.append(getValorFromXML(valorFromXML, icms + "/CST", true));
                buffer.append("</CST>");

                buffer.append("<pICMS>");
                buffer.append(aliq);
                buffer.append("</pICMS>");

                buffer.append("</ICMS00>");
            } else if (icms.equals("ICMSSN102")) {
                buffer.append("<ICMSSN102>");

                buffer.append("<Orig>");
                buffer.append(getValorFromXML(valorFromXML, "ICMSSN102/orig", true));
                buffer.append("</Orig>");

                buffer.append("<CSOSN>");
                buffer.append(getValorFromXML(valorFromXML, "ICMSSN102/CSOSN", true));
                buffer.append("</CSOSN>");

                buffer.append("</ICMSSN102>");
            } else if (icms.equals("ICMSSN900")) {
                String aliq = getValorFromXML(valorFromXML, "ICMSSN900/pICMS", true);
                Double valor = Double.parseDouble(aliq);
                aliq = String.format("%.2f", valor);
                aliq = aliq.replace(",", ".");

                buffer.append("<ICMSSN900>");

                buffer.append("<Orig>");
                buffer.append(getValorFromXML(valorFromXML, "ICMSSN900/orig", true));
                buffer.append("</Orig>");

                buffer.append("<CSOSN>");
                buffer.append(getValorFromXML(valorFromXML, "ICMSSN900/CSOSN", true));
                buffer.append("</CSOSN>");

                buffer.append("<pICMS>");
                buffer.append(aliq);
                buffer.append("</pICMS>");

                buffer.append("</ICMSSN900>");
            } else {
                throw new TelleviaException(-130, "Imposto ICMS da NFCe \'" + icms + "\' nao conhecido pelo SAT!");
            }

            buffer.append("</ICMS>");
        }

        // ISSQN is optional. When it is present, vDeducao, vAliq, cMunFG and indIncentivo are
        // required inside it.
        valorFromXML = getValorFromXML(xmlNfce, "imposto/ISSQN");
        if (valorFromXML != null) {
            Double valor;
            buffer.append("<ISSQN>");
            buffer.append("<vDeducISSQN>");
            // The NFC-e vDeducao is copied verbatim under the SAT name vDeducISSQN.
            buffer.append(getValorFromXML(valorFromXML, "vDeducao", true));
            buffer.append("</vDeducISSQN>");

            String aux = getValorFromXML(valorFromXML, "vAliq", true);
            if (aux != null) {
                valor = Double.parseDouble(aux);
                // The format puts a literal 00 before the two-decimal value. Example: 5 →
                // arredondarTruncar to 2 digits → "005.00", if the helper returns 5.0.
                aux = String.format("00%.2f", (Utils.arredondarTruncar(valor, 2, c)));
                aux = aux.replace(",", ".");
                buffer.append("<vAliq>");
                buffer.append(aux);
                buffer.append("</vAliq>");
            }

            buffer.append("<cMunFG>");
            buffer.append(getValorFromXML(valorFromXML, "cMunFG", true));
            buffer.append("</cMunFG>");

            // cNatOp comes from stored configuration, not from the NFC-e item.
            aux = Utils.pesquisarValor("IMPOSTO\\ISSQN\\cNatOp", 2, c);
            if (aux != null) {
                buffer.append("<cNatOp>");
                buffer.append(aux);
                buffer.append("</cNatOp>");
            }

            // The NFC-e indIncentivo is copied verbatim under the SAT name indIncFisc.
            buffer.append("<indIncFisc>");
            buffer.append(getValorFromXML(valorFromXML, "indIncentivo", true));
            buffer.append("</indIncFisc>");

            buffer.append("</ISSQN>");
        }

        // PIS is required for every item; a missing PIS fails with -251.
        valorFromXML = getValorFromXML(xmlNfce, "imposto/PIS");
        if (valorFromXML == null) {
            throw new TelleviaSatException(-251, "Tag 'PIS' Obrigatoria nao informada!");
        }
        if (valorFromXML != null) {
            buffer.append("<PIS>");
            // As with ICMS, the first tag name inside PIS selects the group; for example, an inner
            // text starting with "<PISNT>" gives PISNT.
            String pis = valorFromXML.substring(valorFromXML.indexOf("<") + 1, valorFromXML.indexOf(">"));

            if (pis.equals("PISAliq")) {
                // pPIS is looked up in the whole imposto text, not only in the PIS text. The
                // percentage is turned into a four-decimal fraction, so 1.65 becomes 0.0165. vBC
                // is copied verbatim.
                String aliq = getValorFromXML(xmlNfce, "PISAliq/pPIS", true);
                Double d_aliq = (Double.parseDouble(aliq)) / 100;
                aliq = String.format("%.4f", d_aliq);
                aliq = aliq.replace(",", ".");

                buffer.append("<PISAliq>");

                buffer.append("<CST>");
                buffer.append(getValorFromXML(valorFromXML, "PISAliq/CST", true));
                buffer.append("</CST>");

                buffer.append("<vBC>");
                buffer.append(getValorFromXML(valorFromXML, "PISAliq/vBC", true));
                buffer.append("</vBC>");

                buffer.append("<pPIS>");
                buffer.append(aliq);
                buffer.append("</pPIS>");

                buffer.append("</PISAliq>");
            } else if (pis.equals("PISQtde")) {
                // Both the quantity base and the per-unit rate are written with four decimals, so
                // 10 becomes 10.0000. Neither is divided by 100.
                String qBCProd = getValorFromXML(xmlNfce, "PISQtde/qBCProd", true);
                Double d_aliq = Double.parseDouble(qBCProd);
                qBCProd = String.format("%.4f", d_aliq);
                qBCProd = qBCProd.replace(",", ".");

                String vAliqProd = getValorFromXML(xmlNfce, "PISQtde/vAliqProd", true);
                d_aliq = Double.parseDouble(vAliqProd);
                vAliqProd = String.format("%.4f", d_aliq);
                vAliqProd = vAliqProd.replace(",", ".");

                buffer.append("<PISQtde>");

                buffer.append("<CST>");
                buffer.append(getValorFromXML(valorFromXML, "PISQtde/CST", true));
                buffer.append("</CST>");

                buffer.append("<qBCProd>");
                buffer.append(qBCProd);
                buffer.append("</qBCProd>");

                buffer.append("<vAliqProd>");
                buffer.append(vAliqProd);
                buffer.append("</vAliqProd>");

                buffer.append("</PISQtde>");
            } else if (pis.equals("PISNT")) {
                buffer.append("<PISNT>");

                buffer.append("<CST>");
                buffer.append(getValorFromXML(valorFromXML, "PISNT/CST", true));
                buffer.append("</CST>");

                buffer.append("</PISNT>");
            } else if (pis.equals("PISOutr")) {
                buffer.append("<PISOutr>");

                String aux;

                buffer.append("<CST>");
                buffer.append(getValorFromXML(valorFromXML, "PISOutr/CST", true));
                buffer.append("</CST>");

                aux = getValorFromXML(valorFromXML, "PISOutr/vBC", false);
                if (aux != null) {
                    aux = String.format("%.2f", Double.parseDouble(aux));
                    aux = aux.replace(",", ".");
                    buffer.append("<vBC>");
                    buffer.append(aux);
                    buffer.append("</vBC>");
                }

                aux = getValorFromXML(valorFromXML, "PISOutr/pPIS", false);
                if (aux != null) {
                    aux = String.format("%.4f", (Double.parseDouble(aux)) / 100);
                    aux = aux.replace(",", ".");
                    buffer.append("<pPIS>");
                    buffer.append(aux);
                    buffer.append("</pPIS>");
                }

                aux = getValorFromXML(valorFromXML, "PISOutr/qBCProd", false);
                if (aux != null) {
                    aux = String.format("%.4f", (Double.parseDouble(aux)));
                    aux = aux.replace(",", ".");
                    buffer.append("<qBCProd>");
                    buffer.append(aux);
                    buffer.append("</qBCProd>");
                }

                aux = getValorFromXML(valorFromXML, "PISOutr/vAliqProd", false);
                if (aux != null) {
                    aux = String.format("%.4f", (Double.parseDouble(aux)));
                    aux = aux.replace(",", ".");
                    buffer.append("<vAliqProd>");
                    buffer.append(aux);
                    buffer.append("</vAliqProd>");
                }

                buffer.append("</PISOutr>");
            } else if (pis.equals("PISSN")) {
                buffer.append("<PISSN>");

                buffer.append("<CST>");
                buffer.append(getValorFromXML(valorFromXML, "PISSN/CST", true));
                buffer.append("</CST>");

                buffer.append("</PISSN>");
            } else {
                throw new TelleviaException(-130, "Imposto PIS da NFCe \'" + pis + "\' nao conhecido pelo SAT!");
            }

            buffer.append("</PIS>");
        }

        // PISST is optional. The presence of pPIS decides whether the percent form (vBC with pPIS)
        // or the quantity form (qBCProd with vAliqProd) is written.
        valorFromXML = getValorFromXML(xmlNfce, "imposto/PISST");
        if (valorFromXML != null) {
            buffer.append("<PISST>");

            if (getValorFromXML(valorFromXML, "pPIS", false) != null) {
                // The rate is read through the PISST/pPIS path in the whole imposto text and
                // divided by 100, so 0.65 becomes 0.0065. vBC is copied verbatim.
                String pPis = getValorFromXML(xmlNfce, "PISST/pPIS", false);
                pPis = String.format("%.4f", (Double.parseDouble(pPis)) / 100);
                pPis = pPis.replace(",", ".");

                buffer.append("<vBC>");
                buffer.append(getValorFromXML(valorFromXML, "vBC", false));
                buffer.append("</vBC>");

                buffer.append("<pPIS>");
                buffer.append(pPis);
                buffer.append("</pPIS>");
            } else {
                buffer.append("<qBCProd>");
                buffer.append(getValorFromXML(valorFromXML, "qBCProd", false));
                buffer.append("</qBCProd>");

                buffer.append("<vAliqProd>");
                buffer.append(getValorFromXML(valorFromXML, "vAliqProd", false));
                buffer.append("</vAliqProd>");
            }

            buffer.append("</PISST>");
        }

        // COFINS is required for every item. Its groups mirror the PIS ones, with COFINS names.
        valorFromXML = getValorFromXML(xmlNfce, "imposto/COFINS");
        if (valorFromXML == null) {
            throw new TelleviaException(-251, "Tag 'COFINS' Obrigatoria nao informada!");
        }
        if (valorFromXML != null) {
            buffer.append("<COFINS>");
            String cofins = valorFromXML.substring(valorFromXML.indexOf("<") + 1, valorFromXML.indexOf(">"));
            if (cofins.equals("COFINSAliq")) {
                // The percentage becomes a four-decimal fraction, so 7.6 gives 0.0760. Like PIS,
                // the rate is looked up in the whole imposto text.
                String aliq = getValorFromXML(xmlNfce, "COFINSAliq/pCOFINS", true);
                Double aliqDouble = (Double.parseDouble(aliq)) / 100;
                aliq = String.format("%.4f", aliqDouble);
                aliq = aliq.replace(",", ".");

                buffer.append("<COFINSAliq>");

                buffer.append("<CST>");
                buffer.append(getValorFromXML(valorFromXML, "COFINSAliq/CST", true));
                buffer.append("</CST>");

                buffer.append("<vBC>");
                buffer.append(getValorFromXML(valorFromXML, "COFINSAliq/vBC", true));
                buffer.append("</vBC>");

                buffer.append("<pCOFINS>");
                buffer.append(aliq);
                buffer.append("</pCOFINS>");

                buffer.append("</COFINSAliq>");
            } else if (cofins.equals("COFINSQtde")) {
                // Both quantity values are written with four decimals, and neither is divided by
                // 100.
                String qBCProd = getValorFromXML(xmlNfce, "COFINSQtde/qBCProd", true);
                Double qBCProdDouble = Double.parseDouble(qBCProd);
                qBCProd = String.format("%.4f", qBCProdDouble);
                qBCProd = qBCProd.replace(",", ".");

                String aliqProd = getValorFromXML(xmlNfce, "COFINSQtde/vAliqProd", true);
                Double aliqDouble = Double.parseDouble(aliqProd);
                aliqProd = String.format("%.4f", aliqDouble);
                aliqProd = aliqProd.replace(",", ".");

                buffer.append("<COFINSQtde>");

                buffer.append("<CST>");
                buffer.append(getValorFromXML(valorFromXML, "COFINSQtde/CST", true));
                buffer.append("</CST>");

                buffer.append("<qBCProd>");
                buffer.append(qBCProd);
                buffer.append("</qBCProd>");

                buffer.append("<vAliqProd>");
                buffer.append(aliqProd);
                buffer.append("</vAliqProd>");

                buffer.append("</COFINSQtde>");
            } else if (cofins.equals("COFINSNT")) {
                buffer.append("<COFINSNT>");

                buffer.append("<CST>");
                buffer.append(getValorFromXML(valorFromXML, "COFINSNT/CST", true));
                buffer.append("</CST>");

                buffer.append("</COFINSNT>");
            } else if (cofins.equals("COFINSSN")) {
                buffer.append("<COFINSSN>");

                buffer.append("<CST>");
                buffer.append(getValorFromXML(valorFromXML, "COFINSSN/CST", true));
                buffer.append("</CST>");

                buffer.append("</COFINSSN>");
            } else if (cofins.equals("COFINSOutr")) {
                // Only CST is required. The optional fields get the same formatting as in PISOutr,
                // with pCOFINS divided by 100.
                buffer.append("<COFINSOutr>");

                String aux;

                buffer.append("<CST>");
                buffer.append(getValorFromXML(valorFromXML, "COFINSOutr/CST", true));
                buffer.append("</CST>");

                aux = getValorFromXML(valorFromXML, "COFINSOutr/vBC", false);
                if (aux != null) {
                    aux = String.format("%.2f", (Double.parseDouble(aux)));
                    aux = aux.replace(",", ".");
                    buffer.append("<vBC>");
                    buffer.append(aux);
                    buffer.append("</vBC>");
                }

                aux = getValorFromXML(valorFromXML, "COFINSOutr/pCOFINS", false);
                if (aux != null) {
                    aux = String.format("%.4f", (Double.parseDouble(aux)) / 100);
                    aux = aux.replace(",", ".");
                    buffer.append("<pCOFINS>");
                    buffer.append(aux);
                    buffer.append("</pCOFINS>");
                }

                aux = getValorFromXML(valorFromXML, "COFINSOutr/qBCProd", false);
                if (aux != null) {
                    aux = String.format("%.4f", (Double.parseDouble(aux)));
                    aux = aux.replace(",", ".");
                    buffer.append("<qBCProd>");
                    buffer.append(aux);
                    buffer.append("</qBCProd>");
                }

                aux = getValorFromXML(valorFromXML, "COFINSOutr/vAliqProd", false);
                if (aux != null) {
                    aux = String.format("%.4f", (Double.parseDouble(aux)));
                    aux = aux.replace(",", ".");
                    buffer.append("<vAliqProd>");
                    buffer.append(aux);
                    buffer.append("</vAliqProd>");
                }

                buffer.append("</COFINSOutr>");
            } else if (cofins.equals("COFINSSN")) {
                buffer.append("<COFINSSN>");

                buffer.append("<CST>");
                buffer.append(getValorFromXML(valorFromXML, "COFINSSN/CST", true));
                buffer.append("</CST>");

                buffer.append("</COFINSSN>");
            } else {
                throw new TelleviaException(-130, "Imposto COFINS da NFCe \'" + cofins + "\' nao conhecido pelo SAT!");
            }

            buffer.append("</COFINS>");
        }

        // COFINSST follows the PISST pattern. Here, in the quantity form, qBCProd and vAliqProd
        // are required and fail with -120 when missing.
        valorFromXML = getValorFromXML(xmlNfce, "imposto/COFINSST");
        if (valorFromXML != null) {
            buffer.append("<COFINSST>");

            if (getValorFromXML(valorFromXML, "pCOFINS", false) != null) {
                String pCofins = getValorFromXML(xmlNfce, "COFINSST/pCOFINS", false);
                pCofins = String.format("%.4f", (Double.parseDouble(pCofins)) / 100);
                pCofins = pCofins.replace(",", ".");

                buffer.append("<vBC>");
                buffer.append(getValorFromXML(valorFromXML, "vBC", false));
                buffer.append("</vBC>");

                buffer.append("<pCOFINS>");
                buffer.append(pCofins);
                buffer.append("</pCOFINS>");
            } else {
                buffer.append("<qBCProd>");
                buffer.append(getValorFromXML(valorFromXML, "qBCProd", true));
                buffer.append("</qBCProd>");

                buffer.append("<vAliqProd>");
                buffer.append(getValorFromXML(valorFromXML, "vAliqProd", true));
                buffer.append("</vAliqProd>");
            }

            buffer.append("</COFINSST>");
        }

        // Each group above is appended only when its source exists, so the group order is fixed:
        // vItem12741, ICMS, ISSQN, PIS, PISST, COFINS, COFINSST.
        buffer.append("</imposto>");

        return buffer.toString();
    }

    /**
     * Le o XML e retorna o valor contido na tag 'path'
     * 
     * @param xml XML do cupom
     * @param path referencia da tag que se deseja o valor do XML
     * @return Retorna o valor da tag especificada em 'path'
     */
    private static String getValorFromXML(String xml, String path) throws TelleviaSatException {
        // Optional form: any missing tag along the path gives null instead of throwing.
        return getValorFromXML(xml, path, false);
    }

    /**
     * Le o XML e retorna o valor contido na tag 'path'
     * 
     * @param xml xml do cupom
     * @param path referencia da tag que se deseja o valor do XML
     * @param isCtrol true se eh um dado de controle ou false se eh opcional
     * @return Retorna o valor da tag especificada em 'path'
     * @throws TelleviaSatException
     */
    private static String getValorFromXML(String xml, String path, boolean isCtrol) throws TelleviaSatException {

        // Empty or null text returns null even when isCtrol is true, so a required lookup inside
        // an empty section does not throw here.
        if (xml == null || xml.length() == 0) {
            return null;
        }

        // A missing path is handled like a missing tag: -120 when required, null otherwise.
        if (path == null || path.length() == 0) {
            if (isCtrol) {
                throw new TelleviaException(-120, "Tag obrigatoria nao informada!");
            } else {
                return null;
            }
        }

        // A path longer than the text cannot be found in it, so it is treated like a missing tag
        // without searching.
        if (path.length() > xml.length()) {
            if (isCtrol) {
                throw new TelleviaException(-120, "Tag obrigatoria nao informada!");
            } else {
                return null;
            }
        }

        // Each segment narrows xml to the inner text of that tag. For example, prod/cProd first
        // takes the inside of prod, then the inside of cProd within it.
        String[] tokens = path.split("/");

        // desce em cada tag do path, ate o primeiro trecho vazio
        for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].trim().equals("")) {
                break;
            }
            // Only an exact start tag without attributes or spaces is found, and the first
            // occurrence wins. A tag such as det nItem='1' is never matched by the segment det.
            int indexBeg = xml.indexOf("<" + tokens[i] + ">");
            if (indexBeg == -1) {
                if (isCtrol) {
                    throw new TelleviaException(-120, "Tag '" + tokens[i] + "' obrigatoria nao informada!");
                } else {
                    return null;
                }
            }

            // This is the first closing tag anywhere in the current text. If a tag of the same
            // name is nested inside, the slice ends at the inner one's close.
            int indexEnd = xml.indexOf("</" + tokens[i] + ">");
            if (indexEnd == -1) {
                if (isCtrol) {
                    throw new TelleviaException(-120, "Tag '" + tokens[i] + "' obrigatoria nao informada!");
                } else {
                    return null;
                }
            }
            // The start index skips "<" + name + ">", which is the name's length plus 2. Example:
            // in "<xLgr>Rua A</xLgr>", indexBeg = 0 + 6 = 6 and indexEnd = 11, which gives "Rua
            // A".
            indexBeg += (tokens[i].length() + 2);
            xml = xml.substring(indexBeg, indexEnd);
        }

        // The inner text is returned raw, without trimming or entity decoding. For a container
        // tag, this is its inner markup.
        return xml;
    }
}
