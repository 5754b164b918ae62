/*
 * Fills the shared query element tree (Objetos index 6) for an NFS-e lookup. It extends
 * Op_XmlAuxiliar to reach the shared o_p, whose CNPJ lerXmlAuxiliar must have loaded beforehand.
 */
package br.com.tellevia.framework.mobile.gne.nfse.xml;

import br.com.tellevia.framework.mobile.exception.TelleviaException;

public class Op_XmlConsulta extends Op_XmlAuxiliar {

    ElementosXmlConsulta o_xmlCon = (ElementosXmlConsulta) Objetos.getInstance(6);

    /**
     * Preenche os elementos do xml de consulta da NFSe
     *
     * @param NumIni,NumFinal,Serie,chaAcesso,dataFinal,dataIni - valores referentes a consulta.
     */
    public void preencherXmlConsultaNFCe(String NumIni, String NumFinal, String Serie, String chaAcesso, String dataFinal, String dataIni) {

        // Version "1.00" and tpAmb "2" are fixed, and empty start or end numbers become "0". In
        // the parameter order, dataFinal comes before dataIni.
        o_xmlCon.vinculaXml();
        o_xmlCon.versao.setText("1.00");
        o_xmlCon.tpAmb.setText("2");
        o_xmlCon.cnpjEmissor.setText(o_p.getCnpj());
        o_xmlCon.numIni.setText(NumIni.equals("") ? "0" : NumIni);
        o_xmlCon.numFinal.setText(NumFinal.equals("") ? "0" : NumFinal);
        o_xmlCon.serie.setText(Serie);
        o_xmlCon.chaAcesso.setText(chaAcesso);
        o_xmlCon.dataEmiFinal.setText(dataFinal);
        o_xmlCon.dataEmiIni.setText(dataIni);
    }

    /**
     * Preenche os elementos do xml de consulta da NFSe
     *
     * @param NumIni,NumFinal,Serie,chaAcesso,dataFinal,dataIni - valores referentes a consulta.
     * @return string vazia.
     * @throws TelleviaException qualquer tipo de inconsistência.
     */
    public String gerarXmlConsulta(String NumIni, String NumFinal, String Serie, String chaAcesso, String dataFinal, String dataIni) {

        try {
            preencherXmlConsultaNFCe(NumIni, NumFinal, Serie, chaAcesso, dataFinal, dataIni);
            // The filled tree stays in the shared element for later use. The returned string is
            // always empty, and any failure is rethrown with its message.
            return "";
        } catch (Exception e) {
            throw new TelleviaException("Erro ao criar xml de consulta: " + e.getMessage());
        }
    }
}
