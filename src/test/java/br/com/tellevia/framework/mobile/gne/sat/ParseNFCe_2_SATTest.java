/*
 * Checks that ParseNFCe_2_SAT.parseNFCe2Sat turns an NFC-e XML into a CF-e input XML built from
 * the SAT registry values, and that it writes the result to EnvioSAT.xml. configura writes the
 * auxiliary Sat XML and the registry values that both this test and SatTest rely on. The test
 * converts NFCE as it is, then a variant in the NFC-e 4.00 layout, then one with no det element,
 * which must fail with -120.
 */
package br.com.tellevia.framework.mobile.gne.sat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParseNFCe_2_SATTest {

	/**
	 * One item of 2 x 5.00 with a 0.50 discount on the total and a single pag entry; the CPF of
	 * dest is what the conversion stores under CONFIGURACAO\CPF.
	 */
	static final String NFCE = "<NFe><infNFe versao=\"4.00\"><dest><CPF>12345678909</CPF><xNome>FULANO DE TAL</xNome></dest>"
			+ "<det nItem=\"1\"><prod><cProd>001</cProd><cEAN>7891234567895</cEAN><xProd>CAFE</xProd><NCM>09012100</NCM><CFOP>5102</CFOP>"
			+ "<uCom>UN</uCom><qCom>2</qCom><vUnCom>5.00</vUnCom><vProd>10.00</vProd></prod><imposto><vTotTrib>1.50</vTotTrib>"
			+ "<ICMS><ICMS00><orig>0</orig><CST>00</CST><vBC>10.00</vBC><pICMS>18</pICMS></ICMS00></ICMS>"
			+ "<PIS><PISAliq><CST>01</CST><vBC>10.00</vBC><pPIS>1.65</pPIS></PISAliq></PIS>"
			+ "<COFINS><COFINSAliq><CST>01</CST><vBC>10.00</vBC><pCOFINS>7.60</pCOFINS></COFINSAliq></COFINS></imposto></det>"
			+ "<total><ICMSTot><vDesc>0.50</vDesc><vOutro>0.00</vOutro><vTotTrib>1.50</vTotTrib></ICMSTot></total>"
			+ "<pag><tPag>01</tPag><vPag>20.00</vPag></pag><infAdic><infCpl>OBRIGADO</infCpl></infAdic></infNFe></NFe>";

	// The SAT configuration of the tests: activation code, layout, software house, emitter and
	// rounding (indRegra A, as the other tests of the run expect).
	static Context configura() {
		Context ctx = RuntimeEnvironment.getApplication();
		new Sat(ctx).GerarXmlAuxiliar();
		// VersaoDadosEnt becomes the versaoDadosEnt attribute, the IDENTIFICACAO_CFE CNPJ becomes
		// ide/CNPJ, and EMIT's CNPJ, IE and cRegTribISSQN go into emit, as converteNFCeEmCFe
		// checks.
		String[][] valores = { { "CONFIGURACAO\\codigoDeAtivacao", "12345678" }, { "CONFIGURACAO\\VersaoDadosEnt", "0.07" },
				{ "IDENTIFICACAO_CFE\\CNPJ", "16716114000172" }, { "IDENTIFICACAO_CFE\\signAC", "SGR-SAT SISTEMA DE GESTAO E RETAGUARDA DO SAT" },
				{ "EMIT\\CNPJ", "61099008000141" }, { "EMIT\\IE", "111111111111" }, { "EMIT\\cRegTribISSQN", "3" }, { "IMPOSTO\\ISSQN\\cNatOp", "01" },
				{ "PROD\\indRegra", "A" } };
		for (String[] valor : valores)
			Utils.RegAlterarValor(valor[0], valor[1], 2, ctx);
		return ctx;
	}

	@Test
	public void converteNFCeEmCFe() {
		Context ctx = configura();
		String cfe = ParseNFCe_2_SAT.parseNFCe2Sat(NFCE, ctx);
		assertTrue(cfe, cfe.startsWith("<CFe><infCFe versaoDadosEnt='0.07'><ide><CNPJ>16716114000172</CNPJ>"));
		assertTrue(cfe, cfe.contains("<emit><CNPJ>61099008000141</CNPJ><IE>111111111111</IE><cRegTribISSQN>3</cRegTribISSQN>"));
		assertTrue(cfe, cfe.contains("<det nItem='001'><prod><cProd>001</cProd><cEAN>7891234567895</cEAN><xProd>CAFE</xProd>"));
		// qCom is written with four decimals and vUnCom with three, followed by indRegra taken
		// from the registry.
		assertTrue(cfe, cfe.contains("<qCom>2.0000</qCom><vUnCom>5.000</vUnCom><indRegra>A</indRegra>"));
		// Only orig, CST and pICMS of ICMS00 are carried over, with orig renamed Orig; vBC is
		// dropped.
		assertTrue(cfe, cfe.contains("<ICMS><ICMS00><Orig>0</Orig><CST>00</CST><pICMS>18.00</pICMS></ICMS00></ICMS>"));
		// Percentage rates become fractions with four decimals: 1.65 becomes 0.0165 and 7.60
		// becomes 0.0760.
		assertTrue(cfe, cfe.contains("<pPIS>0.0165</pPIS>") && cfe.contains("<pCOFINS>0.0760</pCOFINS>"));
		// The total's vDesc of 0.50 becomes vDescSubtot under DescAcrEntr, and vTotTrib becomes
		// vCFeLei12741.
		assertTrue(cfe, cfe.contains("<total><DescAcrEntr><vDescSubtot>0.50</vDescSubtot></DescAcrEntr><vCFeLei12741>1.50</vCFeLei12741></total>"));
		assertTrue(cfe, cfe.contains("<pgto><MP><cMP>01</cMP><vMP>20.00</vMP></MP></pgto><infAdic><infCpl>OBRIGADO</infCpl></infAdic>"));
		assertEquals("12345678909", Utils.pesquisarValor("CONFIGURACAO\\CPF", 2, ctx));
		// The converter also writes its result to EnvioSAT.xml; trim drops any whitespace around
		// the text read from the file.
		assertEquals(cfe, Utils.fnLerArquivoTexto("EnvioSAT.xml", ctx).trim());
		// As NFCe writes it (4.00): payments in detPag, "SEM GTIN", the total's vDesc already on the items.
		cfe = ParseNFCe_2_SAT.parseNFCe2Sat(NFCE.replace("7891234567895", "SEM GTIN").replace("<vProd>10.00</vProd>", "<vProd>10.00</vProd><vDesc>0.50</vDesc>")
				.replace("<pag><tPag>01</tPag><vPag>20.00</vPag></pag>", "<pag><detPag><tPag>01</tPag><vPag>5.00</vPag></detPag><detPag><tPag>03</tPag><vPag>4.50</vPag></detPag></pag>"), ctx);
		// A SEM GTIN code leaves cEAN out, and when the item carries its own vDesc the total gets
		// no DescAcrEntr, so the discount is not counted twice.
		assertTrue(cfe, !cfe.contains("cEAN") && cfe.contains("<vDesc>0.50</vDesc>") && cfe.contains("<total><vCFeLei12741>"));
		// Each detPag gives its own MP, in the order of the NFC-e.
		assertTrue(cfe, cfe.contains("<pgto><MP><cMP>01</cMP><vMP>5.00</vMP></MP><MP><cMP>03</cMP><vMP>4.50</vMP></MP></pgto>"));
		try {
			// Renaming det leaves the NFC-e with no item to convert, which raises -120.
			ParseNFCe_2_SAT.parseNFCe2Sat(NFCE.replace("<det nItem", "<detalhe nItem"), ctx);
			fail();
		} catch (TelleviaException e) {
			assertEquals(-120, e.getCode());
		}
	}
}
