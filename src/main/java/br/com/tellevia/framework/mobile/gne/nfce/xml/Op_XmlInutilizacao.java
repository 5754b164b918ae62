/*
 * Fills an ElementosXMlInutilizacao template from caller arguments and configuration, binds it,
 * and writes it to XML_Inutilizacao.xml. The method returns what Utils.gravarArquivoXml gives
 * back. preencherXml must run before binding, and gerarXmlInutilizacao calls it itself.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.gne.nfce.xml.classes.ElementosXMlInutilizacao;

import org.jdom2.Element;

public class Op_XmlInutilizacao extends Op_XmlAuxiliar
{
    /**
     * Created once per instance and refilled on every preencherXml call.
     */
    ElementosXMlInutilizacao gs_inut;

    public Op_XmlInutilizacao() { gs_inut = new ElementosXMlInutilizacao(); }

    public void preencherXml(String numeroInicial, String numeroFinal, String serie, String motivo, Context ctx)
    {
        // Runs before o_em and o_c are read below.
        lerXmlAuxiliar(ctx);
        String versaoNT = Utils.pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, ctx);

        // VersaoNT "15002" is written as "3.10", and any other value is used unchanged.
        if (versaoNT.equals("15002"))
        {
            versaoNT = "3.10";
        }

        gs_inut.modeloDocumento.setText("NFCe");
        gs_inut.versao.setText(versaoNT);
        gs_inut.cnpjEmissor.setText(o_em.getCNPJ());
        gs_inut.ambiente.setText(o_c.getTipoAmbiente());
        gs_inut.numeroInicial.setText(numeroInicial);
        gs_inut.numeroFinal.setText(numeroFinal);
        gs_inut.serie.setText(serie);
        gs_inut.justificativa.setText(motivo);
    }

    public String gerarXmlInutilizacao(String numeroInicial, String numeroFinal, String serie, String motivo, Context ctx)
    {
        try
        {
            String stream;
            preencherXml(numeroInicial, numeroFinal, serie, motivo, ctx);
            try
            {
                gs_inut.vinculaXml();
                stream = Utils.gravarArquivoXml(gs_inut.inutilizacao, "XML_Inutilizacao.xml", ctx);
            }
            catch (Exception e)
            {
                // If binding or writing fails, a detached clone of the root, which has no parent,
                // is written instead, and errors from it reach the outer catch.
                Element rootClone = gs_inut.inutilizacao.clone();
                rootClone.detach();
                stream = Utils.gravarArquivoXml(rootClone, "XML_Inutilizacao.xml", ctx);
            }
            return stream;
        }
        catch (Exception ex)
        {
            throw new TelleviaException("Erro ao criar xml de cancelamento: "+ex.getMessage());
        }
    }
}
