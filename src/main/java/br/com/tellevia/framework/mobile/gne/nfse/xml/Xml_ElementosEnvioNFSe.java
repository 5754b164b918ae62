/*
 * Builds the RPS document in three steps that share this object's elements and running sums.
 * vinculaAbertura attaches the fixed layout and copies header and provider values from Objetos
 * slots 1, 3 and 4. vinculaVenda adds each service line to the totals and the description, and
 * vinculaTot writes the totals, the net value and the customer block. Element order is fixed by
 * vinculaAbertura; later steps only set text or append Tomador children. A second vinculaAbertura
 * fails because the elements already have parents, so each document needs a new instance.
 */
package br.com.tellevia.framework.mobile.gne.nfse.xml;

import br.com.tellevia.framework.mobile.gne.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import org.jdom2.Element;

/**
 * The element tree of the RPS sent to the service (EnvioWSNS.xml), kept in Objetos slot 2. NFSe
 * calls vinculaAbertura once, vinculaVenda once per service line and vinculaTot last; the names are
 * those Op_XmlRetorno reads back for the receipt. The header and the Prestador come from
 * GSE_Framework.xml, so Op_XmlAuxiliar.lerXmlAuxiliar must run first.
 */
public class Xml_ElementosEnvioNFSe {

    /**
     * Public root; the caller serializes envio, and every other element reaches the output only
     * through it.
     */
    public Element envio = new Element("Envio");
    Element modeloDocumento = new Element("ModeloDocumento");
    Element versao = new Element("Versao");
    Element rps = new Element("RPS");
    Element rpsNumero = new Element("RPSNumero");
    Element rpsSerie = new Element("RPSSerie");
    Element rpsTipo = new Element("RPSTipo");
    Element dEmis = new Element("dEmis");
    Element natOp = new Element("natOp");
    Element operacao = new Element("Operacao");
    Element optSn = new Element("OptSN");
    Element incCult = new Element("IncCult");
    Element status = new Element("Status");
    Element tpAmb = new Element("tpAmb");

    Element prestador = new Element("Prestador");
    Element cnpjPrest = new Element("CNPJ_prest");
    Element xNome = new Element("xNome");
    Element xFant = new Element("xFant");
    Element im = new Element("IM");
    Element ie = new Element("IE");
    Element enderPrest = new Element("enderPrest");
    Element tpEnd = new Element("TPEnd");
    Element xLgr = new Element("xLgr");
    Element nro = new Element("nro");
    Element xBairro = new Element("xBairro");
    Element cMun = new Element("cMun");
    Element uf = new Element("UF");
    Element cep = new Element("CEP");
    Element email = new Element("Email");

    Element servico = new Element("Servico");
    Element valores = new Element("Valores");
    Element valServicos = new Element("ValServicos");
    Element valDeducoes = new Element("ValDeducoes");
    Element valPis = new Element("ValPIS");
    Element valCofins = new Element("ValCOFINS");
    Element valInss = new Element("ValINSS");
    Element valIr = new Element("ValIR");
    Element valCsll = new Element("ValCSLL");
    Element respRetencao = new Element("RespRetencao");
    Element tributavel = new Element("Tributavel");
    Element valIss = new Element("ValISS");
    Element issRetido = new Element("ISSRetido");
    Element valIssRetido = new Element("ValISSRetido");
    Element valAliqIss = new Element("ValAliqISS");
    Element valLiquido = new Element("ValLiquido");
    Element valDescIncond = new Element("ValDescIncond");
    Element valDescCond = new Element("ValDescCond");
    Element iteListServico = new Element("IteListServico");
    Element cnae = new Element("Cnae");
    Element tributMunicipio = new Element("TributMunicipio");
    Element discriminacao = new Element("Discriminacao");

    Element tomador = new Element("Tomador");

    // Sums of the service lines, in the order of the persisted names of VendeServNFSe
    private final String[] nomesValores = {"valServ", "ValISSRetido", "valIss", "descCond", "descInc", "valDed",
            "valPis", "valCofins", "valINSS", "valIR", "valCSLL"};
    /**
     * totais[i] is the running sum for nomesValores[i], and vinculaTot reads it by index, so both
     * arrays must keep this order: 0 valServ, 1 ValISSRetido, 2 valIss, 3 descCond, 4 descInc, 5
     * valDed, 6 valPis, 7 valCofins, 8 valINSS, 9 valIR, 10 valCSLL.
     */
    private final BigDecimal[] totais = new BigDecimal[nomesValores.length];
    {
        // Without this fill every slot would be null, and the first add in vinculaVenda would
        // throw NullPointerException.
        Arrays.fill(totais, BigDecimal.ZERO);
    }
    /**
     * Set once any line carries issRetido 1 and never cleared, so one retained line marks the
     * whole RPS as retained.
     */
    private boolean retido = false;

    /** Attaches the tree and fills the RPS header and the Prestador from GSE_Framework.xml. */
    public void vinculaAbertura() {
        // The casts expect the auxiliary objects in these slots; any other object there gives
        // ClassCastException.
        NfseAuxiliar o_nfse = (NfseAuxiliar) Objetos.getInstance(1);
        Prestador o_p = (Prestador) Objetos.getInstance(3);
        EnderPrest o_ep = (EnderPrest) Objetos.getInstance(4);

        // setText returns the element itself, so each line sets the text and attaches it in one
        // call; these two values are fixed, not configured.
        envio.addContent(modeloDocumento.setText("NFSe"));
        envio.addContent(versao.setText("1.00"));
        envio.addContent(rps);
        rps.addContent(rpsNumero.setText(o_nfse.getRpsNumero()));
        rps.addContent(rpsSerie.setText(o_nfse.getRpsSerie()));
        rps.addContent(rpsTipo.setText(o_nfse.getRpsTipo()));
        // Current local time with its offset, to the second with no fraction; xxx prints the
        // offset as +HH:MM, for example -03:00.
        rps.addContent(dEmis.setText(OffsetDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"))));
        rps.addContent(natOp.setText(o_nfse.getNatOp()));
        rps.addContent(operacao.setText(o_nfse.getOperacao()));
        rps.addContent(optSn.setText(o_nfse.getOPtSn()));
        rps.addContent(incCult.setText(o_nfse.getIncCult()));
        rps.addContent(status.setText(o_nfse.getStatus()));
        rps.addContent(tpAmb.setText(o_nfse.getTpAmb()));

        rps.addContent(prestador);
        prestador.addContent(cnpjPrest.setText(o_p.getCnpj()));
        prestador.addContent(xNome.setText(o_p.getxNome()));
        prestador.addContent(xFant.setText(o_p.getxFant()));
        prestador.addContent(im.setText(o_p.getIm()));
        prestador.addContent(ie.setText(o_p.getIe()));
        prestador.addContent(enderPrest);
        enderPrest.addContent(tpEnd.setText(o_ep.getTpEnd()));
        enderPrest.addContent(xLgr.setText(o_ep.getxLgr()));
        enderPrest.addContent(nro.setText(o_ep.getNro()));
        enderPrest.addContent(xBairro.setText(o_ep.getxBairro()));
        enderPrest.addContent(cMun.setText(o_ep.getcMun()));
        enderPrest.addContent(uf.setText(o_ep.getUf()));
        enderPrest.addContent(cep.setText(o_ep.getCep()));
        enderPrest.addContent(email.setText(o_ep.getEmail()));

        // The Valores children are attached empty except Tributavel and ValAliqISS; vinculaTot
        // fills the rest.
        rps.addContent(servico);
        servico.addContent(valores);
        valores.addContent(valServicos);
        valores.addContent(valDeducoes);
        valores.addContent(valPis);
        valores.addContent(valCofins);
        valores.addContent(valInss);
        valores.addContent(valIr);
        valores.addContent(valCsll);
        valores.addContent(respRetencao);
        valores.addContent(tributavel.setText(o_nfse.getTributavel()));
        valores.addContent(valIss);
        valores.addContent(issRetido);
        valores.addContent(valIssRetido);
        valores.addContent(valAliqIss.setText(o_nfse.getAliqIss()));
        valores.addContent(valLiquido);
        valores.addContent(valDescIncond);
        valores.addContent(valDescCond);
        servico.addContent(iteListServico.setText(o_nfse.getIteListServ()));
        servico.addContent(cnae.setText(o_nfse.getCnae()));
        servico.addContent(tributMunicipio.setText(o_nfse.getTributMun()));
        servico.addContent(discriminacao);

        // Tomador is attached empty and gets children only in vinculaTot.
        rps.addContent(tomador);
    }

    /**
     * Adds one service line (entries NAME#VALUE): its amounts to the totals and "disc-valServ" to
     * Discriminacao, the lines joined by the literal !CHR13! that the receipt splits on.
     */
    public void vinculaVenda(String[] campos) {
        // A blank value adds zero through valor. Text that is not a decimal makes the BigDecimal
        // constructor throw NumberFormatException, which stops the loop midway and leaves the
        // earlier sums already added.
        for (int i = 0; i < nomesValores.length; i++) {
            totais[i] = totais[i].add(valor(Utils.procurarTagPersistencia(nomesValores[i], campos)));
        }
        // |= keeps an earlier true; only the exact text "1" counts.
        retido |= Utils.procurarTagPersistencia("issRetido", campos).equals("1");

        // The service value is reformatted to two places: disc Corte with valServ 50 gives
        // Corte-50.00.
        String linha = Utils.procurarTagPersistencia("disc", campos) + "-" + formatar(valor(Utils.procurarTagPersistencia("valServ", campos)));
        // getText is "" before the first line, so the first line is set alone; a second line Barba
        // with valServ 30.5 gives Corte-50.00!CHR13!Barba-30.50.
        discriminacao.setText(discriminacao.getText().isEmpty() ? linha : discriminacao.getText() + "!CHR13!" + linha);
    }

    /**
     * Writes the totals, the net value and RespRetencao (from the closing, else from
     * GSE_Framework.xml), and the Tomador from the opening; empty Tomador fields are left out.
     */
    public void vinculaTot(String[] persAbertura, String[] persEncerra) {
        BigDecimal[] t = totais;
        valServicos.setText(formatar(t[0]));
        valIssRetido.setText(formatar(t[1]));
        valIss.setText(formatar(t[2]));
        valDescCond.setText(formatar(t[3]));
        valDescIncond.setText(formatar(t[4]));
        valDeducoes.setText(formatar(t[5]));
        valPis.setText(formatar(t[6]));
        valCofins.setText(formatar(t[7]));
        valInss.setText(formatar(t[8]));
        valIr.setText(formatar(t[9]));
        valCsll.setText(formatar(t[10]));
        // Gives 1 when any line was retained, otherwise 2, including when no line was added. The
        // net value below, for services 100.00, PIS 0.65, COFINS 3.00, ISS retained 5.00 and
        // unconditional discount 2.00, is 100.00-0.65-3.00-5.00-2.00 = 89.35; ValISS and
        // ValDeducoes are not subtracted.
        issRetido.setText(retido ? "1" : "2");
        // Liquido = servicos - PIS - COFINS - INSS - IR - CSLL - ISS retido - descontos
        valLiquido.setText(formatar(t[0].subtract(t[6]).subtract(t[7]).subtract(t[8]).subtract(t[9]).subtract(t[10])
                .subtract(t[1]).subtract(t[4]).subtract(t[3])));

        // A null closing record and a blank respRet both fall back to RespRetencao from the
        // auxiliary file.
        String respRet = persEncerra == null ? "" : Utils.procurarTagPersistencia("respRet", persEncerra);
        respRetencao.setText(respRet.isEmpty() ? ((NfseAuxiliar) Objetos.getInstance(1)).getRespRet() : respRet);

        // A document of exactly 11 characters is taken as a CPF; any other length, 14 included,
        // goes out as TomaCNPJ, and a blank document is dropped by adicionarTomador.
        String doc = Utils.procurarTagPersistencia("cpfCnpjEst", persAbertura);
        adicionarTomador(doc.length() == 11 ? "TomaCPF" : "TomaCNPJ", doc);
        // Tomador children are appended in this order, so calling vinculaTot again would add the
        // block a second time.
        adicionarTomador("TomaRazaoSocial", Utils.procurarTagPersistencia("razao", persAbertura));
        adicionarTomador("TomatpLgr", Utils.procurarTagPersistencia("tipoLgr", persAbertura));
        adicionarTomador("TomaEndereco", Utils.procurarTagPersistencia("lgr", persAbertura));
        adicionarTomador("TomaNumero", Utils.procurarTagPersistencia("nro", persAbertura));
        adicionarTomador("TomaComplemento", Utils.procurarTagPersistencia("cpl", persAbertura));
        adicionarTomador("TomaBairro", Utils.procurarTagPersistencia("bairro", persAbertura));
        adicionarTomador("TomacMun", Utils.procurarTagPersistencia("cMun", persAbertura));
        adicionarTomador("TomaxMun", Utils.procurarTagPersistencia("xMun", persAbertura));
        adicionarTomador("TomaUF", Utils.procurarTagPersistencia("uf", persAbertura));
        adicionarTomador("TomaCEP", Utils.procurarTagPersistencia("cep", persAbertura));
        adicionarTomador("TomaEmail", Utils.procurarTagPersistencia("email", persAbertura));
    }

    private void adicionarTomador(String nome, String valor) {
        // Blank is judged after trimming, but a non-blank value is stored untrimmed, spaces
        // included.
        if (!valor.trim().isEmpty()) {
            tomador.addContent(new Element(nome).setText(valor));
        }
    }

    private static BigDecimal valor(String texto) {
        // Trims before parsing: " 12.5 " gives 12.5, and "" or "  " gives zero.
        return texto.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(texto.trim());
    }

    private static String formatar(BigDecimal valor) {
        // Rounding happens only at output, so the sums stay exact: 2.345 gives 2.35, 2.344 gives
        // 2.34, and toPlainString writes 1E+3 as 1000.00 rather than in exponent form.
        return valor.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
