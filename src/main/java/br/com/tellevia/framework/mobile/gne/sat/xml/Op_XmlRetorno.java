/*
 * Reads a sale or cancellation XML whose root holds an infCFe element, using JDOM, and copies
 * chosen element texts into string maps and lists on the instance. Both readers find the file the
 * same way, reject external entities, and fill the same shared maps. fnPreencherInfoEstendida only
 * reads those maps, so it gives useful output only after one of the readers has run on the same
 * instance. Any failure while reading ends as TelleviaException -52, and the maps keep whatever
 * was stored before the failure.
 */
package br.com.tellevia.framework.mobile.gne.sat.xml;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class Op_XmlRetorno extends Utils
{
    
    // Resolves every external entity to empty content, so the XML never loads outside resources
    private static final EntityResolver SEM_ENTIDADES_EXTERNAS = new EntityResolver()
    {
        @Override
        public InputSource resolveEntity(String publicId, String systemId)
        {
            // An empty reader, not null, is returned because a null result tells a SAX parser to
            // open the systemId itself.
            return new InputSource(new StringReader(""));
        }
    };
    
    /**
     * Keys are the ide texts plus chave, the infCFe Id attribute with the text CFe removed; the
     * cancellation reader also adds CNPJ. A value is null when its element is absent.
     */
    protected HashMap<String, String> retIde = new HashMap<String, String>();
    /**
     * Issuer name, address, CNPJ, IE and IM; the name and address texts go through
     * fnTratarCaracteresEspeciais first.
     */
    protected HashMap<String, String> retEmit = new HashMap<String, String>();
    /**
     * Holds CPF, CNPJ and xNome, each only when present in dest; both CPF and CNPJ can be stored
     * together.
     */
    protected HashMap<String, String> retDest = new HashMap<String, String>();
    /**
     * Filled only by the sale reader and only when the XML has an entrega element.
     */
    protected HashMap<String, String> retEntrega = new HashMap<String, String>();
    /**
     * vProd, the optional subtotal discount and addition, vCFeLei12741 and vCFe for a sale; only
     * vCFe for a cancellation.
     */
    protected HashMap<String, String> retTotal = new HashMap<String, String>();
    /**
     * Only key is infCpl, stored only when the sale XML has it.
     */
    protected HashMap<String, String> retMsg = new HashMap<String, String>();
    protected HashMap<String, String> retSignature = new HashMap<String, String>();
    
    /**
     * One map per det/prod, in document order. Readers append and nothing here clears the list, so
     * a second sale read on one instance adds to the earlier items.
     */
    public ArrayList<HashMap<String, String>> listaDetArray = new ArrayList<HashMap<String, String>>();                    // PRODUTOS
    /**
     * One map per pgto/MP with cMP and vMP, in document order.
     */
    public ArrayList<HashMap<String, String>> listaPagArray = new ArrayList<HashMap<String, String>>();                    // PAGAMENTOS
    
    /**
     * Starts empty; the sale reader replaces it with the pgto/vTroco text, which is null when that
     * element is absent.
     */
    public String vTroco = "";
    
    public String[] infoEstendida=null;
    
    /**
     * Fills retIde, retEmit, retDest, retEntrega, retTotal, retMsg, listaDetArray, listaPagArray
     * and vTroco from a sale XML. Any failure ends as TelleviaException -52.
     */
    protected void lerXMLVendaTellevia( String cXml, Context context )
    {
        try
        {
            
            SAXBuilder builder = new SAXBuilder();
            // Without this resolver a DOCTYPE in the file could make the parser open the resource
            // named by its systemId.
            builder.setEntityResolver(SEM_ENTIDADES_EXTERNAS);
            Document document;
            // Any slash marks cXml as a path that is opened as given; a bare name is looked up in
            // the configured directory, then in the base directory.
            if(cXml.contains("/"))
            {
            	File file = new File(cXml);
            	document = builder.build(file);
            }else 
            {
            	String localArquivo = pesquisarValor("CONFIGURACAO\\LocalArquivos", 2, context);
                if(!fnTaVazio(localArquivo))
                {
                	// "./" is swapped for the base directory so a relative setting does not
                	// resolve against the process working directory.
                	if(localArquivo.equals("./"))
                	{
                		localArquivo = fnDiretorioBase(context).toString();
                	}
                	File file;
                	try
                	{
                		file = new File(localArquivo, cXml);
                		document = builder.build(file);
                	}
                	catch(Exception e)
                	{
                		file = new File(fnDiretorioBase(context), cXml);
                    	document = builder.build(file);
                	}
                }else
                {
                	File file = new File(fnDiretorioBase(context), cXml);
                	document = builder.build(file);	
                }
            }
            
            Element rootNode = document.getRootElement();
            // Every later lookup starts from infCFe; a missing infCFe gives a NullPointerException
            // that ends as -52.
            Element Inicio = rootNode.getChild( "infCFe" );
            
            Element infCFe = Inicio.getChild( "ide" );
            retIde.put( "nserieSAT", infCFe.getChildText( "nserieSAT" ) );
            retIde.put( "dEmi", infCFe.getChildText( "dEmi" ) );
            retIde.put( "hEmi", infCFe.getChildText( "hEmi" ) );
            retIde.put( "tpAmb", infCFe.getChildText( "tpAmb" ) );
            retIde.put( "nCFe", infCFe.getChildText( "nCFe" ) );
            retIde.put( "assinaturaQRCODE", infCFe.getChildText( "assinaturaQRCODE" ) );
            
            // Example: Id "CFe123" becomes chave "123"; replace removes every occurrence of CFe,
            // and a missing Id attribute ends as -52.
            String chave_cfe = Inicio.getAttributeValue( "Id" ).replace( "CFe", "" );
            retIde.put( "chave", chave_cfe );
            
            Element emit = Inicio.getChild( "emit" );
            retEmit.put( "CNPJ", emit.getChildText( "CNPJ" ) );
            // Name and address texts are cleaned with mode 0 only when present, so an absent one
            // adds no key, unlike nro or CEP, which are stored as null.
            if(emit.getChildText( "xNome" ) != null)
            {
                retEmit.put( "xNome", fnTratarCaracteresEspeciais( emit.getChildText( "xNome" ), 0 ) );	
            }
            if(emit.getChildText( "xFant" ) != null)
            {
                retEmit.put( "xFant", fnTratarCaracteresEspeciais( emit.getChildText( "xFant" ), 0 ) );	
            }
            
            Element enderEmit = emit.getChild( "enderEmit" );
            if(enderEmit.getChildText( "xLgr" ) != null)
            {
            	retEmit.put( "xLgr", fnTratarCaracteresEspeciais( enderEmit.getChildText( "xLgr" ), 0 ) );
            }
            
            retEmit.put( "nro", enderEmit.getChildText( "nro" ) );
            if(enderEmit.getChildText( "xBairro" ) != null)
            {
            	retEmit.put( "xBairro", fnTratarCaracteresEspeciais( enderEmit.getChildText( "xBairro" ), 0 ) );
            }
            
            if(enderEmit.getChildText( "xMun" ) != null)
            {
            	retEmit.put( "xMun", fnTratarCaracteresEspeciais( enderEmit.getChildText( "xMun" ), 0 ) );
            }
            
            retEmit.put( "CEP", enderEmit.getChildText( "CEP" ) );
            retEmit.put( "IE", emit.getChildText( "IE" ) );
            // IM defaults to empty text so readers of retEmit never see null for it.
            retEmit.put( "IM", emit.getChildText( "IM" ) == null ? "" : emit.getChildText( "IM" ) );
            
            Element dest = Inicio.getChild( "dest" );
            if(dest.getChild( "CPF" ) != null)
            {
                retDest.put( "CPF", dest.getChildText( "CPF" ) );
            }
            
            if(dest.getChild( "CNPJ" ) != null)
            {
                retDest.put( "CNPJ", dest.getChildText( "CNPJ" ) );
            }
            if(dest.getChildText( "xNome" ) != null)
            {
                retDest.put( "xNome", fnTratarCaracteresEspeciais( dest.getChildText( "xNome" ), 0 ) );	
            }
            
            // entrega is optional; ide, emit, enderEmit, dest, total, ICMSTot, pgto and infAdic
            // are dereferenced without a check, so their absence ends as -52.
            Element entrega = Inicio.getChild( "entrega" );
            if(entrega != null)
            {
                if(entrega.getChildText( "xLgr" ) != null)
                {
                	
                    retEntrega.put( "xLgr", fnTratarCaracteresEspeciais( entrega.getChildText( "xLgr" ), 0 ) );
                }
                retEntrega.put( "nro", entrega.getChildText( "nro" ) );	
                if(entrega.getChildText( "xBairro" ) != null)
                {
                	retEntrega.put( "xBairro", fnTratarCaracteresEspeciais( entrega.getChildText( "xBairro" ), 0 ) );
                }
                if(entrega.getChildText( "xMun" ) != null)
                {
                	retEntrega.put( "xMun", fnTratarCaracteresEspeciais( entrega.getChildText( "xMun" ), 0 ) );
                }
                retEntrega.put( "UF", entrega.getChildText( "UF" ) );
            }
            
            // An XML with no det elements yields an empty list, and no items are added.
            List<Element> ListdetNodes = Inicio.getChildren( "det" );
            for( Element detNode : ListdetNodes )
            {
                if( detNode.getName().equals( "det" ) )
                {
                    Element prod = detNode.getChild( "prod" );
                    // A fresh map per item keeps items from sharing one map in the list.
                    HashMap<String, String> item = new HashMap<String, String>(); // incializar a cada iteração
                    item.put( "cProd", prod.getChildText( "cProd" ) );
                    
                    if(prod.getChildText( "xProd" )!= null)
                    {
                    	item.put( "xProd", fnTratarCaracteresEspeciais( prod.getChildText( "xProd" ), 0 ) );
                    }
                    
                    item.put( "uCom", prod.getChildText( "uCom" ) );
                    item.put( "qCom", prod.getChildText( "qCom" ) );
                    item.put( "vUnCom", prod.getChildText( "vUnCom" ) );
                    item.put( "vProd", prod.getChildText( "vProd" ) );
                    // These four keys are always put, with null as the value when the element is
                    // absent.
                    item.put( "vDesc", prod.getChildText( "vDesc" ) );
                    item.put( "vRatDesc", prod.getChildText( "vRatDesc" ) );
                    item.put( "vRatAcr", prod.getChildText( "vRatAcr" ) );
                    item.put( "vOutro", prod.getChildText( "vOutro" ) );
                    
                    listaDetArray.add( item );
                }
            }
            
            Element total = Inicio.getChild( "total" );
            
            Element ICMSTot = total.getChild( "ICMSTot" );
            retTotal.put( "vProd", ICMSTot.getChildText( "vProd" ) );
            
            // The subtotal discount and addition keys exist only when DescAcrEntr and the matching
            // child are present.
            Element DescAcrEntr = total.getChild( "DescAcrEntr" );
            if(DescAcrEntr != null)
            {
                if(DescAcrEntr.getChildText( "vDescSubtot" ) != null)
                {
                    retTotal.put( "vDescSubtot", DescAcrEntr.getChildText( "vDescSubtot" ) );	
                }
                if(DescAcrEntr.getChildText( "vAcresSubtot" ) != null)
                {
                    retTotal.put( "vAcresSubtot", DescAcrEntr.getChildText( "vAcresSubtot" ) );	
                }
                
            }
            // Both keys are put even when the element is missing, with null values.
            retTotal.put( "vCFeLei12741", total.getChildText( "vCFeLei12741" ) );
            retTotal.put( "vCFe", total.getChildText( "vCFe" ) );
            
            Element pgto = Inicio.getChild( "pgto" );
            List<Element> ListMPNodes = pgto.getChildren( "MP" );
            for( Element MPNode : ListMPNodes )
            {
                if( MPNode.getName().equals( "MP" ) )
                {
                    HashMap<String, String> item = new HashMap<String, String>(); // incializar a cada iteração
                    item.put( "cMP", MPNode.getChildText( "cMP" ) );
                    item.put( "vMP", MPNode.getChildText( "vMP" ) );
                    listaPagArray.add( item );
                }
            }
            // Only the first vTroco child of pgto is read.
            this.vTroco = pgto.getChildText( "vTroco" );
            
            Element infAdic = Inicio.getChild( "infAdic" );
            // infAdic itself must exist, while infCpl inside it is optional.
            if(infAdic.getChildText( "infCpl" ) != null)
            {
            	retMsg.put( "infCpl", fnTratarCaracteresEspeciais( infAdic.getChildText( "infCpl" ), 0 ) );
            }
            
        }
        catch( Exception e )
        {
            // Every exception in the block, including one from the base-directory retry, is
            // replaced by this one, with the same code and message.
            throw new TelleviaException( -52, "Erro encontrado: Erros ao ler arquivo XML informado" );
        }
    }
    
    /**
     * Reads a cancellation XML through the same file lookup as the sale reader, but fills only
     * retIde, retEmit, retDest and vCFe in retTotal; items, payments, delivery, change and message
     * are left as they were. Any failure ends as TelleviaException -52.
     */
    protected void lerXMLCancelamentoTellevia( String cXml, Context context )
    {
        try
        {
            
            SAXBuilder builder = new SAXBuilder();
            builder.setEntityResolver(SEM_ENTIDADES_EXTERNAS);
            Document document;
            if(cXml.contains("/"))
            {
            	File file = new File(cXml);
            	document = builder.build(file);
            }else 
            {
            	String localArquivo = pesquisarValor("CONFIGURACAO\\LocalArquivos", 2, context);
                if(!fnTaVazio(localArquivo))
                {
                	if(localArquivo.equals("./"))
                	{
                		localArquivo = fnDiretorioBase(context).toString();
                	}
                	File file;
                	try
                	{
                		file = new File(localArquivo, cXml);
                		document = builder.build(file);
                	}
                	catch(Exception e)
                	{
                		file = new File(fnDiretorioBase(context), cXml);
                    	document = builder.build(file);
                	}
                }else
                {
                	File file = new File(fnDiretorioBase(context), cXml);
                	document = builder.build(file);	
                }
            }
            
            Element rootNode = document.getRootElement();
            Element Inicio = rootNode.getChild( "infCFe" );
            
            Element infCFe = Inicio.getChild( "ide" );
            retIde.put( "nserieSAT", infCFe.getChildText( "nserieSAT" ) );
            retIde.put( "nCFe", infCFe.getChildText( "nCFe" ) );
            retIde.put( "dEmi", infCFe.getChildText( "dEmi" ) );
            retIde.put( "hEmi", infCFe.getChildText( "hEmi" ) );
            // Here CNPJ is read from ide; the sale reader does not read it.
            retIde.put( "CNPJ", infCFe.getChildText( "CNPJ" ) );
            retIde.put( "assinaturaQRCODE", infCFe.getChildText( "assinaturaQRCODE" ) );
            
            String chave_cfe = Inicio.getAttributeValue( "Id" ).replace( "CFe", "" );
            retIde.put( "chave", chave_cfe );
            
            Element emit = Inicio.getChild( "emit" );
            retEmit.put( "CNPJ", emit.getChildText( "CNPJ" ) );
            if(emit.getChildText( "xNome" ) != null)
            {
            	retEmit.put( "xNome", fnTratarCaracteresEspeciais( emit.getChildText( "xNome" ), 0 ) );
            }
            
            // Unlike the sale reader, IE defaults to empty text when absent.
            retEmit.put( "IE", emit.getChildText( "IE" ) == null ? "" : emit.getChildText( "IE" ) );
            retEmit.put( "IM", emit.getChildText( "IM" ) != null ? emit.getChildText( "IM" ) : "" );
            
            // enderEmit is required; if it is missing, the xLgr lookup below throws and the read
            // ends as -52.
            Element enderEmit = emit.getChild( "enderEmit" );
            if(emit.getChildText( "xFant" ) != null)
            {
            	retEmit.put( "xFant", fnTratarCaracteresEspeciais( emit.getChildText( "xFant" ), 0 ) );
            }
            
            if(enderEmit.getChildText( "xLgr" ) != null)
            {
            	retEmit.put( "xLgr", fnTratarCaracteresEspeciais(enderEmit.getChildText( "xLgr" ), 0 ) );	
            }
            retEmit.put( "nro", enderEmit.getChildText( "nro" ) );
            if(enderEmit.getChildText( "xBairro" ) != null)
            {
            	retEmit.put( "xBairro", fnTratarCaracteresEspeciais( enderEmit.getChildText( "xBairro" ), 0 ) );
            }
            
            if(enderEmit.getChildText( "xMun" ) != null)
            {
            	retEmit.put( "xMun", fnTratarCaracteresEspeciais( enderEmit.getChildText( "xMun" ), 0 ) );
            }
            retEmit.put( "CEP", enderEmit.getChildText( "CEP" ) );
            
            Element dest = Inicio.getChild( "dest" );
            if(dest.getChild( "CPF" ) != null)
            {
                retDest.put( "CPF", dest.getChildText( "CPF" ) );
            }
            
            if(dest.getChild( "CNPJ" ) != null)
            {
                retDest.put( "CNPJ", dest.getChildText( "CNPJ" ) );
            }
            if(dest.getChildText( "xNome" ) != null)
            {
            	retDest.put( "xNome", fnTratarCaracteresEspeciais( dest.getChildText( "xNome" ), 0 ) );
            }
            
            // Only vCFe is read from total; vProd and the subtotal keys keep any earlier values.
            Element total = Inicio.getChild( "total" );
            retTotal.put( "vCFe", total.getChildText( "vCFe" ) );
        }
        catch( Exception e )
        {
            throw new TelleviaException( -52, "Erro encontrado: Erros ao ler arquivo XML informado" );
        }
    }
    
    /**
     * Passes ide and total values from the maps to RegAlterarValor with mode 2, skipping each
     * write whose source value is null, then builds a pipe-separated QR code string. Call it after
     * one of the readers; on a fresh instance every check fails and it still returns 1.
     */
    protected int fnPreencherInfoEstendida(Context context)
    {
    	try
        {
    		
    		if(retIde.get("nCFe") != null)
    		{
    			RegAlterarValor("IDENTIFICACAO_CFE\\nNF", retIde.get("nCFe"), 2, context);
    		}
    		
    		if(retIde.get("nserieSAT") != null)
    		{
    			RegAlterarValor("IDENTIFICACAO_CFE\\nSerie", retIde.get("nserieSAT"), 2, context);
    		}
    		
    		if(retIde.get("dEmi") != null && retIde.get("hEmi") != null)
    		{
    			// Date and time are joined with no separator: dEmi "D" and hEmi "H" give "DH".
    			RegAlterarValor("IDENTIFICACAO_CFE\\DataHoraEmissao", retIde.get("dEmi")+retIde.get("hEmi"), 2, context);
    		}
    		
    		if(retTotal.get("vCFe") != null)
    		{
    			RegAlterarValor("IDENTIFICACAO_CFE\\vTotalCfe", retTotal.get("vCFe"), 2, context);
    		}
    		
    		if(retIde.get("chave") != null)
    		{
    			// Example: chave "123", dEmi "D", hEmi "H", vCFe "10.00", CPF "C" and signature
    			// "S" give "CFe123|DH|10.00|C|S". The prefix CFe restores what was stripped from
    			// the Id.
    			String url = "CFe"+retIde.get("chave")+"|";
    			url = url +retIde.get("dEmi")+retIde.get("hEmi")+"|";
    			
    			url = url +retTotal.get("vCFe")+"|";
    			
    			// With both CPF and CNPJ the two are appended back to back; with neither the field
    			// is empty, as in "CFe123|DH|10.00||S".
    			if(retDest.get("CPF") !=  null)
    				url = url+ retDest.get("CPF");	
    			
    			if(retDest.get("CNPJ") != null)
    				url = url + retDest.get("CNPJ");
    			
    			url = url +"|";
    			// A null signature, date, time or total is appended as the text null, because Java
    			// string concatenation converts null that way.
    			url = url + retIde.get("assinaturaQRCODE");
    			
    			RegAlterarValor("PROD\\urlQRCode", url, 2, context);
    		}
    		
            // Returns 1 whenever no exception escapes. TelleviaException from the configuration
            // writes is rethrown unchanged.
            return 1;
    		
    	} catch (TelleviaException e)
        {
            // Other runtime exceptions are not caught, so they also reach the caller unchanged.
            throw e;
        }
    }
    
}
