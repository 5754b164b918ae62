// Stand-in for the SAT CF-e device itself (the fiscal unit attached by USB or through a
// concentrator). The stand-ins of the vendor SDK classes that talk to it (TelleviaMobileSAT,
// com.zpm.sat.comunica.SAT, the satcare ISatFiscal) extend this class, so each SDK call gets the
// device's |-separated reply, laid out as the SAT specification gives it: a sale gets back the CF-e built from the sale XML it was sent,
// with a 44-digit key; a cancellation, the cancelling CF-e of the key it names; a status query,
// the device's fields. One device per process, so its counters are static.
package dispositivo.sat;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

public class DispositivoSat {

	private static final String NSERIE = "900004019";
	private static final String VER_LAYOUT = "0.07";

	private static int ultimoNumero = 0;
	private static Element ultimaVenda = null;
	private static String primeiraChave = "", ultimaChave = "", dhUltimo = "";
	private static long memoriaUsada = 0;

	public String EnviarDadosVenda(int numeroSessao, String codigoDeAtivacao, String dadosVenda) {
		return venda(numeroSessao, codigoDeAtivacao, dadosVenda);
	}

	public String CancelarUltimaVenda(int numeroSessao, String codigoDeAtivacao, String chave, String dadosCancelamento) {
		return cancelamento(numeroSessao, codigoDeAtivacao, chave, dadosCancelamento);
	}

	public String ConsultarStatusOperacional(int numeroSessao, String codigoDeAtivacao) {
		return status(numeroSessao, codigoDeAtivacao);
	}

	private static synchronized String venda(int sessao, String codigoDeAtivacao, String dadosVenda) {
		// Any code of 8 to 32 characters passes here, whereas the device compares it with the
		// activation code it was given.
		if (!ativacaoValida(codigoDeAtivacao))
			return sessao + "|06001|0000|Código de ativação inválido.|||";
		Element entrada = ler(dadosVenda, "CFe");
		// Only the groups' presence and a 14-digit emitter CNPJ are checked here. The device also
		// validates the whole sale against the layout and refuses an emitter CNPJ other than the
		// taxpayer it was activated for.
		if (entrada == null || entrada.getChild("ide") == null || entrada.getChild("emit") == null
				|| entrada.getChildren("det").isEmpty() || entrada.getChild("pgto") == null
				|| !entrada.getChild("emit").getChildText("CNPJ").matches("\\d{14}"))
			return sessao + "|06010|1999|Erro de validação do conteúdo.|||";

		// Items: vProd = qCom x vUnCom (rounded or truncated as indRegra says), then the subtotal
		// discount or surcharge shared in proportion, the last item taking the remainder.
		List<Element> dets = entrada.getChildren("det");
		double[] base = new double[dets.size()], vProdItem = new double[dets.size()];
		double soma = 0, vProd = 0, vDesc = 0, vOutro = 0;
		for (int i = 0; i < dets.size(); i++) {
			Element prod = dets.get(i).getChild("prod");
			double bruto = Double.parseDouble(prod.getChildText("qCom")) * Double.parseDouble(prod.getChildText("vUnCom")) * 100;
			double valor = vProdItem[i] = ("T".equals(prod.getChildText("indRegra")) ? Math.floor(bruto + 1e-6) : Math.round(bruto + 1e-6)) / 100.0;
			vProd += valor;
			vDesc += numero(prod, "vDesc");
			vOutro += numero(prod, "vOutro");
			base[i] = valor - numero(prod, "vDesc") + numero(prod, "vOutro");
			soma += base[i];
		}
		Element descAcr = entrada.getChild("total") == null ? null : entrada.getChild("total").getChild("DescAcrEntr");
		double subtotal = descAcr == null ? 0 : numero(descAcr, "vDescSubtot") > 0 ? -numero(descAcr, "vDescSubtot") : numero(descAcr, "vAcresSubtot");

		Element infCFe = new Element("infCFe");
		double vCFe = 0, restante = subtotal, vICMS = 0, vPIS = 0, vCOFINS = 0, vLei = 0;
		for (int i = 0; i < dets.size(); i++) {
			Element prodEntrada = dets.get(i).getChild("prod");
			double rateio = i == dets.size() - 1 ? restante : Math.round(subtotal * base[i] / soma * 100) / 100.0;
			restante -= rateio;
			double vItem = base[i] + rateio;
			vCFe += vItem;
			Element prod = new Element("prod");
			for (String nome : new String[] { "cProd", "cEAN", "xProd", "NCM", "CFOP", "uCom", "qCom", "vUnCom", "vProd", "indRegra", "vDesc", "vOutro", "vItem", "vRatDesc", "vRatAcr" }) {
				String valor = nome.equals("vProd") ? valor(vProdItem[i])
						: nome.equals("vItem") ? valor(vItem)
						: nome.equals("vRatDesc") && rateio < 0 ? valor(-rateio)
						: nome.equals("vRatAcr") && rateio > 0 ? valor(rateio) : prodEntrada.getChildText(nome);
				if (valor != null)
					prod.addContent(new Element(nome).setText(valor));
			}
			Element imposto = dets.get(i).getChild("imposto") == null ? new Element("imposto") : dets.get(i).getChild("imposto").clone();
			vICMS += imposto(imposto, "ICMS", vItem);
			vPIS += imposto(imposto, "PIS", vItem);
			vCOFINS += imposto(imposto, "COFINS", vItem);
			vLei += numero(imposto, "vItem12741");
			infCFe.addContent(new Element("det").setAttribute("nItem", dets.get(i).getAttributeValue("nItem")).addContent(prod).addContent(imposto));
		}
		vCFe = Math.round(vCFe * 100) / 100.0;

		Element pgto = new Element("pgto");
		double pago = 0;
		for (Element mp : entrada.getChild("pgto").getChildren("MP")) {
			pago += numero(mp, "vMP");
			pgto.addContent(mp.clone());
		}
		if (pago + 0.001 < vCFe)
			return sessao + "|06010|1999|Erro de validação do conteúdo: meios de pagamento menores que o total.|||";
		pgto.addContent(new Element("vTroco").setText(valor(pago - vCFe)));

		String agora = agora();
		Element dest = entrada.getChild("dest") == null ? new Element("dest") : entrada.getChild("dest").clone();
		String doc = dest.getChildText("CPF") != null ? dest.getChildText("CPF") : dest.getChildText("CNPJ") != null ? dest.getChildText("CNPJ") : "";
		Element emit = emitente(entrada.getChild("emit"));
		// The numbering restarts at 1 in each process here, whereas the device keeps its CF-e
		// count in its own memory across power cycles.
		String chave = chave(emit.getChildText("CNPJ"), ++ultimoNumero, agora);
		Element ide = ide(entrada.getChild("ide"), chave, agora, valor(vCFe), doc);

		Element total = new Element("total");
		total.addContent(new Element("ICMSTot").addContent(new Element("vICMS").setText(valor(vICMS)))
				.addContent(new Element("vProd").setText(valor(vProd))).addContent(new Element("vDesc").setText(valor(vDesc)))
				.addContent(new Element("vPIS").setText(valor(vPIS))).addContent(new Element("vCOFINS").setText(valor(vCOFINS)))
				.addContent(new Element("vPISST").setText("0.00")).addContent(new Element("vCOFINSST").setText("0.00"))
				.addContent(new Element("vOutro").setText(valor(vOutro))));
		total.addContent(new Element("vCFe").setText(valor(vCFe)));
		if (descAcr != null)
			total.addContent(descAcr.clone());
		String leiTotal = entrada.getChild("total") == null ? null : entrada.getChild("total").getChildText("vCFeLei12741");
		total.addContent(new Element("vCFeLei12741").setText(leiTotal != null ? leiTotal : valor(vLei)));

		infCFe.setAttribute("Id", "CFe" + chave).setAttribute("versao", VER_LAYOUT).setAttribute("versaoDadosEnt", VER_LAYOUT).setAttribute("versaoSB", "010000");
		infCFe.addContent(0, ide);
		infCFe.addContent(1, emit);
		infCFe.addContent(2, dest);
		if (entrada.getChild("entrega") != null)
			infCFe.addContent(3, entrada.getChild("entrega").clone());
		infCFe.addContent(total).addContent(pgto);
		infCFe.addContent(entrada.getChild("infAdic") == null ? new Element("infAdic") : entrada.getChild("infAdic").clone());

		// The CF-e kept and returned here has no XML Signature element, whereas the device signs
		// each CF-e it emits with its certificate.
		ultimaVenda = infCFe;
		return resposta(sessao, "06000", "Emitido com sucesso + conteúdo notas.", new Element("CFe").addContent(infCFe.clone()), chave, agora, valor(vCFe), doc, ide);
	}

	private static synchronized String cancelamento(int sessao, String codigoDeAtivacao, String chave, String dadosCancelamento) {
		if (!ativacaoValida(codigoDeAtivacao))
			return sessao + "|07001|0000|Código de ativação inválido.|||";
		// Here the last sale can be cancelled at any later time, whereas the device allows it only
		// within 30 minutes of the sale.
		if (ultimaVenda == null || !ultimaVenda.getAttributeValue("Id").equals(chave))
			return sessao + "|07002|0000|Cupom inválido.|||";
		Element entrada = ler(dadosCancelamento, "CFeCanc");
		if (entrada == null || !chave.equals(entrada.getAttributeValue("chCanc")) || entrada.getChild("ide") == null)
			return sessao + "|07007|1999|Erro de validação do conteúdo.|||";

		String agora = agora();
		Element emit = ultimaVenda.getChild("emit").clone();
		Element dest = ultimaVenda.getChild("dest").clone();
		String doc = dest.getChildText("CPF") != null ? dest.getChildText("CPF") : dest.getChildText("CNPJ") != null ? dest.getChildText("CNPJ") : "";
		String vCFe = ultimaVenda.getChild("total").getChildText("vCFe");
		String novaChave = chave(emit.getChildText("CNPJ"), ++ultimoNumero, agora);
		Element ide = ide(entrada.getChild("ide"), novaChave, agora, vCFe, doc);

		Element infCFe = new Element("infCFe").setAttribute("Id", "CFe" + novaChave).setAttribute("chCanc", chave).setAttribute("versao", VER_LAYOUT);
		infCFe.addContent(new Element("dEmi").setText(agora.substring(0, 8))).addContent(new Element("hEmi").setText(agora.substring(8)));
		infCFe.addContent(ide).addContent(emit).addContent(dest);
		infCFe.addContent(new Element("total").addContent(new Element("vCFe").setText(vCFe))).addContent(new Element("infAdic"));

		ultimaVenda = null;
		return resposta(sessao, "07000", "Cupom cancelado com sucesso + conteúdo CF-e-SAT cancelado.", new Element("CFeCanc").addContent(infCFe), novaChave, agora, vCFe, doc, ide);
	}

	private static synchronized String status(int sessao, String codigoDeAtivacao) {
		if (!ativacaoValida(codigoDeAtivacao))
			return sessao + "|10001|Código de ativação inválido.|||";
		// NSERIE|TIPO_LAN|LAN_IP|LAN_MAC|LAN_MASK|LAN_GW|LAN_DNS_1|LAN_DNS_2|STATUS_LAN|NIVEL_BATERIA|
		// MT_TOTAL|MT_USADA|DH_ATUAL|VER_SB|VER_LAYOUT|ULTIMO_CF-E-SAT|LISTA_INICIAL|LISTA_FINAL|
		// DH_CFe|DH_ULTIMA|CERT_EMISSAO|CERT_VENCIMENTO|ESTADO_OPERACAO
		String agora = agora();
		// The network, battery and memory-size fields are fixed text here, and the certificate
		// dates are simply today and five years on, not values read from a device.
		return sessao + "|10000|Resposta com Sucesso.|||" + NSERIE + "|DHCP|192.168.0.50|00:1A:2B:3C:4D:5E|255.255.255.0|192.168.0.1|8.8.8.8|8.8.4.4|CONECTADO|ALTO|4 GB|"
				+ memoriaUsada + " Bytes|" + agora + "|01.00.00|" + VER_LAYOUT + "|" + ultimaChave + "|" + primeiraChave + "|" + ultimaChave + "|" + dhUltimo + "|" + agora + "|"
				+ agora.substring(0, 8) + "|" + (Integer.parseInt(agora.substring(0, 4)) + 5) + agora.substring(4, 8) + "|0";
	}

	// sessao|EEEEE|CCCC|mensagem|cod|mensagemSEFAZ|CF-e in Base64|timeStamp|CFe+chave|vCFe|CPF/CNPJ|assinaturaQRCODE
	private static String resposta(int sessao, String codigo, String mensagem, Element cfe, String chave, String agora, String vCFe, String doc, Element ide) {
		String xml = new XMLOutputter().outputString(cfe);
		memoriaUsada += xml.length();
		ultimaChave = "CFe" + chave;
		primeiraChave = primeiraChave.isEmpty() ? ultimaChave : primeiraChave;
		dhUltimo = agora;
		return sessao + "|" + codigo + "|0000|" + mensagem + "|||" + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8))
				+ "|" + agora + "|CFe" + chave + "|" + vCFe + "|" + doc + "|" + ide.getChildText("assinaturaQRCODE");
	}

	// The device's own ide fields around the CNPJ, signAC and numeroCaixa of the software house.
	private static Element ide(Element entrada, String chave, String agora, String vCFe, String doc) {
		Element ide = new Element("ide");
		String[][] campos = { { "cUF", chave.substring(0, 2) }, { "cNF", chave.substring(37, 43) }, { "mod", "59" }, { "nserieSAT", NSERIE },
				{ "nCFe", chave.substring(31, 37) }, { "dEmi", agora.substring(0, 8) }, { "hEmi", agora.substring(8) }, { "cDV", chave.substring(43) },
				{ "tpAmb", "2" }, { "CNPJ", entrada.getChildText("CNPJ") }, { "signAC", entrada.getChildText("signAC") },
				{ "assinaturaQRCODE", assinatura(chave + "|" + agora + "|" + vCFe + "|" + doc) }, { "numeroCaixa", entrada.getChildText("numeroCaixa") } };
		for (String[] campo : campos)
			ide.addContent(new Element(campo[0]).setText(campo[1] == null ? "" : campo[1]));
		return ide;
	}

	// The sale's emit, with the name and address SEFAZ holds for the CNPJ this device serves.
	private static Element emitente(Element entrada) {
		Element emit = new Element("emit");
		emit.addContent(new Element("CNPJ").setText(entrada.getChildText("CNPJ")));
		// The name, trade name and address are built from the CNPJ or fixed here, and cRegTrib
		// below is always 3. The device fills these from the taxpayer record it holds.
		emit.addContent(new Element("xNome").setText("CONTRIBUINTE " + entrada.getChildText("CNPJ")));
		emit.addContent(new Element("xFant").setText("LOJA " + entrada.getChildText("CNPJ").substring(8, 12)));
		emit.addContent(new Element("enderEmit").addContent(new Element("xLgr").setText("RUA DO COMERCIO")).addContent(new Element("nro").setText("100"))
				.addContent(new Element("xBairro").setText("CENTRO")).addContent(new Element("xMun").setText("SAO PAULO")).addContent(new Element("CEP").setText("01001000")));
		for (String nome : new String[] { "IE", "IM", "cRegTrib", "cRegTribISSQN", "indRatISSQN" }) {
			String valor = nome.equals("cRegTrib") ? "3" : entrada.getChildText(nome);
			if (valor != null)
				emit.addContent(new Element(nome).setText(valor));
		}
		return emit;
	}

	// cUF(35) AAMM CNPJ(14) mod(59) nserieSAT(9) nCFe(6) cNF(6) and the modulo-11 check digit.
	private static String chave(String cnpj, int numero, String agora) {
		String chave = "35" + agora.substring(2, 6) + cnpj + "59" + NSERIE + String.format("%06d", numero) + String.format("%06d", new Random().nextInt(1000000));
		int soma = 0;
		for (int i = chave.length() - 1, peso = 2; i >= 0; i--, peso = peso == 9 ? 2 : peso + 1)
			soma += (chave.charAt(i) - '0') * peso;
		int dv = 11 - soma % 11;
		return chave + (dv >= 10 ? 0 : dv);
	}

	// Adds the group's computed tax (vICMS, vPIS or vCOFINS) from its rate and base.
	private static double imposto(Element imposto, String nome, double vItem) {
		Element tributo = imposto.getChild(nome);
		Element grupo = tributo == null || tributo.getChildren().isEmpty() ? null : tributo.getChildren().get(0);
		if (grupo == null)
			return 0;
		double valor;
		if (grupo.getChildText("p" + nome) != null)
			valor = (grupo.getChildText("vBC") != null ? numero(grupo, "vBC") : vItem) * numero(grupo, "p" + nome) / (nome.equals("ICMS") ? 100 : 1);
		else if (grupo.getChildText("vAliqProd") != null)
			valor = numero(grupo, "qBCProd") * numero(grupo, "vAliqProd");
		else
			return 0;
		valor = Math.round(valor * 100) / 100.0;
		grupo.addContent(new Element("v" + nome).setText(valor(valor)));
		return valor;
	}

	private static Element ler(String xml, String raiz) {
		try {
			Element root = new SAXBuilder().build(new StringReader(xml)).getRootElement();
			return root.getName().equals(raiz) ? root.getChild("infCFe") : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static String assinatura(String dados) {
		try {
			// This is a plain SHA-256 digest in Base64, whereas the device's assinaturaQRCODE is a
			// signature made with its certificate.
			return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(dados.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean ativacaoValida(String codigo) {
		return codigo != null && codigo.length() >= 8 && codigo.length() <= 32;
	}

	private static double numero(Element pai, String nome) {
		String texto = pai.getChildText(nome);
		return texto == null || texto.isEmpty() ? 0 : Double.parseDouble(texto);
	}

	private static String valor(double valor) {
		return String.format(Locale.US, "%.2f", valor);
	}

	private static String agora() {
		return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	}
}
