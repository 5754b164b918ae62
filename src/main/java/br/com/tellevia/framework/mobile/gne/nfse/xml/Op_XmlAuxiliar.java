/*
 * Moves the GSE_Framework.xml configuration between the file and three shared value objects
 * (Objetos indices 1, 3 and 4), using one shared element tree (index 0). lerXmlAuxiliar parses the
 * file, trying the external card path before the base directory, and copies its texts into the
 * value objects. registrarInfoXmlAuxiliar copies the values back into the tree and writes it.
 * GerarXmlAuxiliar writes a default file only when neither location parses. maquinaStatus checks
 * the state that lerXmlAuxiliar loaded, so reading must happen first.
 */
package br.com.tellevia.framework.mobile.gne.nfse.xml;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Tags;
import br.com.tellevia.framework.mobile.gne.Utils;

import java.io.File;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class Op_XmlAuxiliar {

    /**
     * Fetched once when the class loads and shared by every instance and subclass, so values
     * loaded by one caller are seen by all.
     */
    static ElementosXmlAuxiliar obj_nfse = (ElementosXmlAuxiliar) Objetos.getInstance(0);
    static NfseAuxiliar o_nfse = (NfseAuxiliar) Objetos.getInstance(1);
    static Prestador o_p = (Prestador) Objetos.getInstance(3);
    static EnderPrest o_ep = (EnderPrest) Objetos.getInstance(4);
    /**
     * Limits registrarInfoXmlAuxiliar to a single retry.
     */
    private static boolean emNovaTentativa = false;

    /**
     * Uses an exact, case-sensitive match: "enderPrest" starts lowercase, and any other name
     * returns null.
     */
    public static Tags escolherObj(String nomeManager) {
        return nomeManager.equals("NFSe") ? o_nfse : nomeManager.equals("Prestador") ? o_p : nomeManager.equals("enderPrest") ? o_ep : null;
    }

    /**
     * Both parses only test that a file exists and is well formed; their result is discarded.
     * Defaults are written only when both fail. Only the fields listed below are set, so the
     * others keep whatever text the shared tree already holds.
     */
    public void GerarXmlAuxiliar(Context ctx) {
        SAXBuilder sb = new SAXBuilder();

        try {
            sb.build(new File("/storage/extSdCard", "GSE_Framework.xml"));
        } catch (Exception e) {
            try {
                sb.build(new File(Utils.fnDiretorioBase(ctx), "GSE_Framework.xml"));
            } catch (Exception ex) {
                if (obj_nfse.incCult.getParent() == null) // attached already by an earlier write
                    obj_nfse.vinculaXml();
                obj_nfse.incCult.setText("0");
                obj_nfse.natOp.setText("12");
                obj_nfse.operacao.setText("A");
                obj_nfse.optSn.setText("1");
                obj_nfse.rpsNumero.setText("1");
                obj_nfse.rpsSerie.setText("1");
                obj_nfse.rpsTipo.setText("1");
                obj_nfse.status.setText("1");
                obj_nfse.tpAmb.setText("2");
                obj_nfse.estadoCfe.setText("0");
                obj_nfse.timeoutRet.setText("10");
                obj_nfse.impressaoCompleta.setText("1");
                obj_nfse.historicoXML.setText("0");
                obj_nfse.localArquivos.setText("");
                // JDOM lets an element have only one parent, so an nfse element that is already
                // attached is written through a clone, which has no parent.
                Utils.gravarArquivoXml(obj_nfse.nfse.getParent() == null ? obj_nfse.nfse : obj_nfse.nfse.clone(), "GSE_Framework.xml", ctx);
            }
        }
    }

    /**
     * Throws a TelleviaException carrying the underlying message if neither file parses. It also
     * throws if the Prestador or enderPrest child is missing, because getChild then returns null.
     * A missing leaf tag only leaves that value null, since getChildText returns null.
     */
    public static void lerXmlAuxiliar() {
        SAXBuilder sb = new SAXBuilder();
        Document doc = null;

        try {
            try {
                doc = sb.build(new File("/storage/extSdCard", "GSE_Framework.xml"));
            } catch (Exception ex) {
                doc = sb.build(new File(Utils.fnDiretorioBase(null), "GSE_Framework.xml"));
            }

            Element rootElement = doc.getRootElement();

            // Tag names are matched case-sensitively and differ from the setter names, for example
            // Operacao, OPtSn and RespRetencao.
            o_nfse.setIncCult(rootElement.getChildText("incCult"));
            o_nfse.setNatOp(rootElement.getChildText("natOp"));
            o_nfse.setOperacao(rootElement.getChildText("Operacao"));
            o_nfse.setOPtSn(rootElement.getChildText("OPtSn"));
            o_nfse.setEmpck(rootElement.getChildText("EmpCK"));
            o_nfse.setEmppk(rootElement.getChildText("EmpPK"));
            o_nfse.setEmpco(rootElement.getChildText("EmpCO"));
            o_nfse.setRpsNumero(rootElement.getChildText("rpsNumero"));
            o_nfse.setRpsSerie(rootElement.getChildText("rpsSerie"));
            o_nfse.setRpsTipo(rootElement.getChildText("rpsTipo"));
            o_nfse.setStatus(rootElement.getChildText("Status"));
            o_nfse.setTpAmb(rootElement.getChildText("tpAmb"));
            o_nfse.setEstadoCfe(rootElement.getChildText("EstadoCFe"));
            o_nfse.setAliqIss(rootElement.getChildText("ValAliqISS"));
            o_nfse.setTributavel(rootElement.getChildText("Tributavel"));
            o_nfse.setRespRet(rootElement.getChildText("RespRetencao"));
            o_nfse.setTributMun(rootElement.getChildText("TributMunicipio"));
            o_nfse.setIteListServ(rootElement.getChildText("IteListServico"));
            o_nfse.setCnae(rootElement.getChildText("Cnae"));
            o_nfse.setXml(rootElement.getChildText("xml"));
            o_nfse.setTimeOut(rootElement.getChildText("TimeoutRet"));
            o_nfse.setImpressaoCompleta(rootElement.getChildText("ImpressaoCompleta"));
            o_nfse.setHistoricoXML(rootElement.getChildText("HistoricoXML"));
            o_nfse.setLocalArquivos(rootElement.getChildText("LocalArquivos"));

            o_p.setCnpj(rootElement.getChild("Prestador").getChildText("Cnpj"));
            o_p.setCpf(rootElement.getChild("Prestador").getChildText("Cpf"));
            o_p.setIe(rootElement.getChild("Prestador").getChildText("IE"));
            o_p.setIm(rootElement.getChild("Prestador").getChildText("IM"));
            o_p.setxFant(rootElement.getChild("Prestador").getChildText("xFant"));
            o_p.setxNome(rootElement.getChild("Prestador").getChildText("xNome"));

            o_ep.setCep(rootElement.getChild("Prestador").getChild("enderPrest").getChildText("CEP"));
            o_ep.setcMun(rootElement.getChild("Prestador").getChild("enderPrest").getChildText("cMun"));
            o_ep.setEmail(rootElement.getChild("Prestador").getChild("enderPrest").getChildText("Email"));
            o_ep.setNro(rootElement.getChild("Prestador").getChild("enderPrest").getChildText("nro"));
            o_ep.setTpEnd(rootElement.getChild("Prestador").getChild("enderPrest").getChildText("tpEnd"));
            o_ep.setUf(rootElement.getChild("Prestador").getChild("enderPrest").getChildText("UF"));
            o_ep.setxBairro(rootElement.getChild("Prestador").getChild("enderPrest").getChildText("xBairro"));
            o_ep.setxLgr(rootElement.getChild("Prestador").getChild("enderPrest").getChildText("xLgr"));
        } catch (Exception e) {
            throw new TelleviaException("Erro: " + e.getMessage());
        }
    }

    /**
     * Copies every value from the three shared objects back into the shared tree, then attaches
     * the tree and writes it.
     */
    public static void registrarInfoXmlAuxiliar(Context ctx) throws TelleviaException {
        try {
            obj_nfse.incCult.setText(o_nfse.getIncCult());
            obj_nfse.natOp.setText(o_nfse.getNatOp());
            obj_nfse.operacao.setText(o_nfse.getOperacao());
            obj_nfse.optSn.setText(o_nfse.getOPtSn());
            obj_nfse.empck.setText(o_nfse.getEmpck());
            obj_nfse.emppk.setText(o_nfse.getEmppk());
            obj_nfse.empco.setText(o_nfse.getEmpco());
            obj_nfse.rpsNumero.setText(o_nfse.getRpsNumero());
            obj_nfse.rpsSerie.setText(o_nfse.getRpsSerie());
            obj_nfse.rpsTipo.setText(o_nfse.getRpsTipo());
            obj_nfse.status.setText(o_nfse.getStatus());
            obj_nfse.tpAmb.setText(o_nfse.getTpAmb());
            obj_nfse.estadoCfe.setText(o_nfse.getEstadoCfe());
            obj_nfse.aliqIss.setText(o_nfse.getAliqIss());
            obj_nfse.tribut.setText(o_nfse.getTributavel());
            obj_nfse.respRet.setText(o_nfse.getRespRet());
            obj_nfse.tributMun.setText(o_nfse.getTributMun());
            obj_nfse.iteListServ.setText(o_nfse.getIteListServ());
            obj_nfse.Cnae.setText(o_nfse.getCnae());
            obj_nfse.xml.setText(o_nfse.getXml());
            obj_nfse.timeoutRet.setText(o_nfse.getTimeOut());
            obj_nfse.impressaoCompleta.setText(o_nfse.getImpressaoCompleta());
            obj_nfse.historicoXML.setText(o_nfse.getHistoricoXML());
            obj_nfse.localArquivos.setText(o_nfse.getLocalArquivos());

            obj_nfse.cnpj.setText(o_p.getCnpj());
            obj_nfse.cpf.setText(o_p.getCpf());
            obj_nfse.xNome.setText(o_p.getxNome());
            obj_nfse.xFant.setText(o_p.getxFant());
            obj_nfse.im.setText(o_p.getIm());
            obj_nfse.ie.setText(o_p.getIe());


            obj_nfse.tpEnd.setText(o_ep.getTpEnd());
            obj_nfse.xLgr.setText(o_ep.getxLgr());
            obj_nfse.nro.setText(o_ep.getNro());
            obj_nfse.xBairro.setText(o_ep.getxBairro());
            obj_nfse.cMun.setText(o_ep.getcMun());
            obj_nfse.uf.setText(o_ep.getUf());
            obj_nfse.cep.setText(o_ep.getCep());
            obj_nfse.email.setText(o_ep.getEmail());
            // If attaching or writing fails, a detached copy of nfse is written instead, so the
            // file is still produced.
            try {
                obj_nfse.vinculaXml();
                Utils.gravarArquivoXml(obj_nfse.nfse, "GSE_Framework.xml", ctx);
            } catch (Exception e) {
                Element el = obj_nfse.nfse.clone();
                el.detach();
                Utils.gravarArquivoXml(el, "GSE_Framework.xml", ctx);
            }
        } catch (Exception e) {
            // On the first failure, verificaArqErro runs on the file and the method calls itself
            // once with the flag set. A second failure throws. finally clears the flag, so a later
            // call may retry again.
            if (emNovaTentativa)
                throw new TelleviaException("Erro: " + e.getMessage());
            Utils.verificaArqErro("GSE_Framework.xml", ctx);
            emNovaTentativa = true;
            try {
                registrarInfoXmlAuxiliar(ctx);
            } finally {
                emNovaTentativa = false;
            }
        }
    }

    /**
     * status is a comma-separated list of allowed states such as "2,1". The stored state must
     * equal one entry as a string; otherwise the exception names the current state.
     */
    public void maquinaStatus(String status) {
        String maquinaStatus = o_nfse.getEstadoCfe();
        String statusNome = "";

        // A null or non-numeric stored state throws NumberFormatException here. Values outside 0
        // to 6 leave statusNome empty.
        switch (Integer.valueOf(maquinaStatus)) {
            case 0:
                statusNome = "CF-e em estado inativo";
                break;
            case 1:
                statusNome = "CF-e aberto";
                break;
            case 2:
                statusNome = "CF-e em estado de venda";
                break;
            case 3:
                statusNome = "CF-e em estado de totalizacao";
                break;
            case 4:
                statusNome = "CF-e em estado de pagamento";
                break;
            case 5:
                statusNome = "CF-e encerrado";
                break;
            case 6:
                statusNome = "CF-e em estado de cancelamento";
                break;
        }

        // Example: stored state "1" passes for "2,1" and fails for "2" with "Status atual - CF-e
        // aberto". Entries are not trimmed, so "2, 1" does not match "1".
        String[] verificar = status.split(",");
        if (verificar.length > 1) {
            boolean flag = false;
            for (int i = 0; i < verificar.length; i++) {
                if (verificar[i].equals(maquinaStatus)) {
                    flag = true;
                }
            }
            if (!flag) {
                throw new TelleviaException("Status atual - " + statusNome);
            }
        } else if (!verificar[0].equals(maquinaStatus)) {
            throw new TelleviaException("Status atual - " + statusNome);
        }
    }
}
