/*
 * Loads a cancellation request into a JDOM Document and pulls out the four values a cancellation
 * needs.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;

import java.io.File;
import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/** Reads the <EnvioEvento> cancellation request that NFCe.fnGerarXMLCancelamento builds. */
public class Op_XmlCanc {

    /** Parses the request, given as XML text or as the path or name of its file. */
    public Document fnLerXmlCanc(String xmlCanc, Context context) {
        try {
            SAXBuilder builder = new SAXBuilder();
            // Text whose trimmed form starts with '<' is parsed as XML. Anything else is a file
            // path, tried as given and then under Utils.fnDiretorioBase.
            if (xmlCanc.trim().startsWith("<")) {
                return builder.build(new StringReader(xmlCanc.trim()));
            }
            File arquivo = new File(xmlCanc);
            if (!arquivo.exists()) {
                arquivo = new File(Utils.fnDiretorioBase(context), xmlCanc);
            }
            return builder.build(arquivo);
        } catch (Exception e) {
            // Every failure becomes a TelleviaException with code -1, including a null argument or
            // a missing file.
            throw new TelleviaException(-1, "Erro ao ler o XML de cancelamento: " + e.getMessage());
        }
    }

    /** [0] NtfNumero, [1] NtfSerie, [2] NtfCnpjEmissor, [3] ChaAcesso (null when absent). */
    public String[] separarInfo(Document doc) {
        // Fields are read from the Evento child when there is one, otherwise straight from the
        // root; the values are not trimmed.
        Element evento = doc.getRootElement().getChild("Evento");
        if (evento == null) {
            evento = doc.getRootElement();
        }
        return new String[]{evento.getChildText("NtfNumero"), evento.getChildText("NtfSerie"),
                evento.getChildText("NtfCnpjEmissor"), evento.getChildText("ChaAcesso")};
    }
}
