/*
 * Loads and saves SAT_Framework.xml as a SAT_Framework_XML. Reading goes through XStream;
 * completaXml then runs, and the result is written back through Simple XML's Persister, so each
 * successful load also rewrites the file. TelleviaException and XStreamException during loading
 * yield a fresh default object instead of an exception.
 */
package br.com.tellevia.framework.mobile.sat;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaCheckedException;
import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.sat.xmlConfiguracao.SAT_Framework_XML;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

public class PersistenciaXML {
	
	public static SAT_Framework_XML carrega(Context context) throws TelleviaCheckedException{ 
		String str = "";
		
		try{
			str = Utils.fnLerArquivoTexto("SAT_Framework.xml", context);
			
			if(str.isEmpty()){
				// An empty read yields defaults and skips both parsing and the rewrite.
				return new SAT_Framework_XML();
			}
			
			// The name coder keeps underscores in field names as single underscores in tag names.
			// Unknown tags are skipped, the root tag DARUMAMOBILESAT maps to SAT_Framework_XML,
			// and only types under the sat package and its subpackages may be built.
			XStream xstream = new XStream(new DomDriver("UTF-8", new XmlFriendlyNameCoder( "_-", "_" )));
			xstream.ignoreUnknownElements();
			xstream.alias("DARUMAMOBILESAT", SAT_Framework_XML.class);
			xstream.allowTypesByWildcard(new String[] { "br.com.tellevia.framework.mobile.sat.**" });
			
			SAT_Framework_XML satFramework = (SAT_Framework_XML) xstream.fromXML(str);
            satFramework.completaXml();
            
            //regrava o XML já completado.
            persiste(satFramework);

			return satFramework;
		}catch(TelleviaException e){
			e.printStackTrace();
		}catch (XStreamException xml) {
			xml.printStackTrace();
		}

		return new SAT_Framework_XML();
	}
	
	public static void persiste(SAT_Framework_XML xml) throws TelleviaCheckedException{	
		StringWriter sw = new StringWriter();
				
		// An indent of 0 keeps nested elements unindented.
		Format format = new Format(0);
		Serializer serializer = new Persister(format);
		
		try {
			serializer.write(xml,sw);
			
			String strXml = sw.toString();
			
			File root = Utils.fnDiretorioBase(null);
			File arq = new File(root, "SAT_Framework.xml");
			
			FileOutputStream file = new FileOutputStream(arq, false);
			
			strXml = strXml.concat("\n");
			file.write(strXml.getBytes());

			file.close();

		} catch (IOException e) {
			// I/O and serialization failures alike surface as code -52 with the same message; each
			// successful call overwrites the file.
			throw new TelleviaCheckedException(-52,"Erro ao criar SAT_Framework.xml.");
		} catch (Exception e) {
			throw new TelleviaCheckedException(-52,"Erro ao criar SAT_Framework.xml.");
		}
	}
}
