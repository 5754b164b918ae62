/*
 * Builds the XML fragments of an NFC-e as plain strings, one method per node, and leaves it to
 * callers to concatenate them into a whole document. Values come from two inherited helpers:
 * pesquisarValor reads configuration entries by backslash-separated path through an Android
 * Context, and procurarTagPersistencia picks named entries out of the String array passed for the
 * node being built. Many methods parse CONFIGURACAO\NT\VersaoNT as an integer and switch layout at
 * 400. fnGerarTotal stores the FCP totals in two instance fields that fnGerarEncerramento later
 * reads and then nulls, so those two calls must run in that order on one instance. This class adds
 * no escaping of its own: every value is appended verbatim.
 */
package br.com.tellevia.framework.mobile.gne.nfce.xml;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.kobjects.base64.Base64;

/**
 * <h1>Xml_ElementosEnvioNFCe</h1>
 * <p>
 * The Xml_ElementosEnvioNFCe class generates XML nodes for sending to the GNe
 */
public class Xml_ElementosEnvioNFCe extends Utils {
    /**
     * Holds the ICMSTotvFCP total seen by fnGerarTotal, stored only when that text is not exactly
     * "0.00"; fnGerarEncerramento turns it into infAdFisco text and then resets it to null.
     * Because it is instance state, one document's fnGerarTotal and fnGerarEncerramento must run
     * on the same instance with no other document's calls between them.
     */
    private String strTotalFCP = null;
    /**
     * Same role as strTotalFCP for the ICMSTotvFCPST total: set by fnGerarTotal only when the
     * value differs from "0.00", and cleared to null at the end of fnGerarEncerramento whichever
     * branch that method takes.
     */
    private String strTotalFCPST = null;

    /**
     * Read only by fnGerarEncerramento; it yields null when fnGerarTotal has stored nothing since
     * the last reset, which includes the case where the total was "0.00" or the version was below
     * 400.
     */
    private String getTotalFCP() {
        return strTotalFCP;
    }

    /**
     * Written with a non-"0.00" total by fnGerarTotal, and with null by fnGerarEncerramento once
     * it has used the value.
     */
    private void setTotalFCP(String totalFCP) {
        this.strTotalFCP = totalFCP;
    }

    /**
     * Public counterpart for the FCPST cache; reading it after fnGerarEncerramento returns null,
     * because that method clears it before returning.
     */
    public String getTotalFCPST() {
        return strTotalFCPST;
    }

    /**
     * Public, so code outside this class can replace the FCPST text that fnGerarEncerramento will
     * print if it runs between fnGerarTotal and fnGerarEncerramento.
     */
    public void setTotalFCPST(String totalFCPST) {
        this.strTotalFCPST = totalFCPST;
    }

    /**
     * <h1>fnGerarIde</h1>
     * <p>
     * Generates the IDE node
     *
     * @param pszContexto Context
     * @return String
     */
    public String fnGerarIde(Context pszContexto) {
        // The version text goes through Integer.parseInt further down, so a missing or non-numeric
        // configuration entry makes this method throw NumberFormatException instead of returning
        // any XML.
        String strVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, pszContexto);
        StringBuffer pszBufferTemporario = new StringBuffer();
        // Every ide value comes from configuration entries read through the Context and none from
        // a per-document tag array, so this node changes only when the configuration changes.
        String pszcUF = pesquisarValor("IDE\\cUF", 1, pszContexto);
        String pszcNF = pesquisarValor("IDE\\cNF", 1, pszContexto);
        String pszNatOp = pesquisarValor("IDE\\natOP", 1, pszContexto);
        String pszIndPag = pesquisarValor("IDE\\indPag", 1, pszContexto);
        String pszMod = pesquisarValor("IDE\\Mod", 1, pszContexto);
        String pszSerie = pesquisarValor("IDE\\Serie", 1, pszContexto);
        String pszNNF = pesquisarValor("IDE\\nNF", 1, pszContexto);
        String pszTpNF = pesquisarValor("IDE\\tpNF", 1, pszContexto);
        String pszIdDest = pesquisarValor("IDE\\idDest", 1, pszContexto);
        String pszcMunFG = pesquisarValor("IDE\\cMunFG", 1, pszContexto);
        String pszTpImp = pesquisarValor("IDE\\tpImp", 1, pszContexto);
        String pszTpEmis = pesquisarValor("IDE\\tpEmis", 1, pszContexto);
        String pszFinNFe = pesquisarValor("IDE\\finNfe", 1, pszContexto);
        String pszIndFinal = pesquisarValor("IDE\\indFinal", 1, pszContexto);
        String pszIndPres = pesquisarValor("IDE\\indPres", 1, pszContexto);
        String pszVerProc = pesquisarValor("IDE\\verProc", 1, pszContexto);
        // indIntermed is read here for the optional flag element; fnGerarInfIntermed reads the
        // same key to decide whether to emit its own node, keeping both outputs tied to one entry.
        String pszIntermed = pesquisarValor("IDE\\indIntermed", 1, pszContexto);
        // The environment is read as text and normalised below before being written into tpAmb.
        String strTpAmb = pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1, pszContexto);

        // Ajuste do ambiente de testes
        if (strTpAmb.equals("2") || strTpAmb.equals("3")) {
            // Worked cases: a configured "3" becomes "2", "2" stays "2", and "1" or any other
            // value is written unchanged. Because equals is called on strTpAmb, the configuration
            // entry has to be present.
            strTpAmb = "2";
        }

        // Children are emitted in exactly the order of the append calls, so a new element has to
        // be inserted at its intended place in this sequence rather than tacked on before the
        // closing tag.
        pszBufferTemporario.append("<ide>");

        pszBufferTemporario.append("<cUF>");
        pszBufferTemporario.append(pszcUF);
        pszBufferTemporario.append("</cUF>");

        pszBufferTemporario.append("<cNF>");
        pszBufferTemporario.append(pszcNF);
        pszBufferTemporario.append("</cNF>");

        pszBufferTemporario.append("<natOp>");
        pszBufferTemporario.append(pszNatOp);
        pszBufferTemporario.append("</natOp>");

        // The version gate drops indPag from 400 upward: with VersaoNT "310" the element is
        // written, with "400" or "401" it is left out even though IDE\indPag was read above.
        if (Integer.parseInt(strVersaoNT) < 400) {
            pszBufferTemporario.append("<indPag>");
            pszBufferTemporario.append(pszIndPag);
            pszBufferTemporario.append("</indPag>");
        }

        pszBufferTemporario.append("<mod>");
        pszBufferTemporario.append(pszMod);
        pszBufferTemporario.append("</mod>");

        pszBufferTemporario.append("<serie>");
        pszBufferTemporario.append(pszSerie);
        pszBufferTemporario.append("</serie>");

        pszBufferTemporario.append("<nNF>");
        pszBufferTemporario.append(pszNNF);
        pszBufferTemporario.append("</nNF>");

        pszBufferTemporario.append("<dhEmi>");
        pszBufferTemporario.append("");
        pszBufferTemporario.append("</dhEmi>");

        pszBufferTemporario.append("<tpNF>");
        pszBufferTemporario.append(pszTpNF);
        pszBufferTemporario.append("</tpNF>");

        pszBufferTemporario.append("<idDest>");
        pszBufferTemporario.append(pszIdDest);
        pszBufferTemporario.append("</idDest>");

        pszBufferTemporario.append("<cMunFG>");
        pszBufferTemporario.append(pszcMunFG);
        pszBufferTemporario.append("</cMunFG>");

        pszBufferTemporario.append("<tpImp>");
        pszBufferTemporario.append(pszTpImp);
        pszBufferTemporario.append("</tpImp>");

        pszBufferTemporario.append("<tpEmis>");
        pszBufferTemporario.append(pszTpEmis);
        pszBufferTemporario.append("</tpEmis>");

        pszBufferTemporario.append("<cDV>");
        pszBufferTemporario.append("");
        pszBufferTemporario.append("</cDV>");

        pszBufferTemporario.append("<tpAmb>");
        // tpAmb receives the adjusted value, so a configured "3" is written as "2" and never
        // appears here.
        pszBufferTemporario.append(strTpAmb);
        pszBufferTemporario.append("</tpAmb>");

        pszBufferTemporario.append("<finNFe>");
        pszBufferTemporario.append(pszFinNFe);
        pszBufferTemporario.append("</finNFe>");

        pszBufferTemporario.append("<indFinal>");
        pszBufferTemporario.append(pszIndFinal);
        pszBufferTemporario.append("</indFinal>");

        pszBufferTemporario.append("<indPres>");
        pszBufferTemporario.append(pszIndPres);
        pszBufferTemporario.append("</indPres>");

        // tag opcional
        if (pszIntermed != null && !pszIntermed.isEmpty()) {
            // Emitted only when the configured value is non-null and has at least one character;
            // this test uses isEmpty rather than fnTaVazio, so a value made only of spaces still
            // produces the element.
            pszBufferTemporario.append("<indIntermed>");
            pszBufferTemporario.append(pszIntermed);
            pszBufferTemporario.append("</indIntermed>");
        }
        pszBufferTemporario.append("<procEmi>");
        // procEmi is a fixed "0" in every document; no configuration key or tag controls it.
        pszBufferTemporario.append("0");
        pszBufferTemporario.append("</procEmi>");

        pszBufferTemporario.append("<verProc>");
        pszBufferTemporario.append(pszVerProc);
        pszBufferTemporario.append("</verProc>");

        pszBufferTemporario.append("</ide>");

        return pszBufferTemporario.toString();
    }

    /**
     * Returns the infIntermed node only when IDE\indIntermed equals exactly "1", filling CNPJ and
     * idCadIntTran from configuration; for any other value it returns an empty string, so callers
     * can concatenate the result without a check. It reads the same flag that fnGerarIde writes
     * into ide, so both stay consistent with one configuration entry.
     */
    public String fnGerarInfIntermed(Context pszContexto) {
        StringBuffer pszBufferTemporario = new StringBuffer();
        String strIndIntermed = pesquisarValor("IDE\\indIntermed", 1, pszContexto);
        if (strIndIntermed.equals("1")) {
            // These two entries are read only inside the branch, so they matter only when the flag
            // is "1", and they are appended as found without any emptiness check.
            String strCNPJ = pesquisarValor("infIntermed\\CNPJ", 1, pszContexto);
            String strIdCad = pesquisarValor("infIntermed\\idCadIntTran", 1, pszContexto);
            pszBufferTemporario.append("<infIntermed>");
            pszBufferTemporario.append("<CNPJ>");
            pszBufferTemporario.append(strCNPJ);
            pszBufferTemporario.append("</CNPJ>");
            pszBufferTemporario.append("<idCadIntTran>");
            pszBufferTemporario.append(strIdCad);
            pszBufferTemporario.append("</idCadIntTran>");
            pszBufferTemporario.append("</infIntermed>");
        }
        return pszBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarEmit</h1>
     * <p>
     * Generates the EMIT node
     *
     * @param pszContexto Context
     * @return String
     */
    public String fnGerarEmit(Context pszContexto) {
        // Like fnGerarIde, every issuer value is read from configuration through the Context, so
        // the emit block does not depend on any per-document tag array.
        StringBuffer pszBufferTemporario = new StringBuffer();

        String pszCnpj = pesquisarValor("EMIT\\CNPJ", 1, pszContexto);
        String pszxNome = pesquisarValor("EMIT\\xNome", 1, pszContexto);
        String pszxLgr = pesquisarValor("EMIT\\ENDEREMIT\\xLgr", 1, pszContexto);
        String pszNro = pesquisarValor("EMIT\\ENDEREMIT\\Nro", 1, pszContexto);
        String pszxBairro = pesquisarValor("EMIT\\ENDEREMIT\\xBairro", 1, pszContexto);
        String pszcMun = pesquisarValor("EMIT\\ENDEREMIT\\cMun", 1, pszContexto);
        String pszxMun = pesquisarValor("EMIT\\ENDEREMIT\\xMun", 1, pszContexto);
        String pszUf = pesquisarValor("EMIT\\ENDEREMIT\\UF", 1, pszContexto);
        String pszCep = pesquisarValor("EMIT\\ENDEREMIT\\CEP", 1, pszContexto);
        String pszIE = pesquisarValor("EMIT\\IE", 1, pszContexto);
        String pszIM = pesquisarValor("EMIT\\IM", 1, pszContexto);
        String pszCRT = pesquisarValor("EMIT\\CRT", 1, pszContexto);

        // Output order is CNPJ, xNome, the nested enderEmit group, IE, optional IM and CRT; the
        // address group is written in full whatever its lookups return.
        pszBufferTemporario.append("<emit>");

        pszBufferTemporario.append("<CNPJ>");
        pszBufferTemporario.append(pszCnpj);
        pszBufferTemporario.append("</CNPJ>");

        pszBufferTemporario.append("<xNome>");
        pszBufferTemporario.append(pszxNome);
        pszBufferTemporario.append("</xNome>");

        pszBufferTemporario.append("<enderEmit>");

        pszBufferTemporario.append("<xLgr>");
        pszBufferTemporario.append(pszxLgr);
        pszBufferTemporario.append("</xLgr>");

        pszBufferTemporario.append("<nro>");
        pszBufferTemporario.append(pszNro);
        pszBufferTemporario.append("</nro>");

        pszBufferTemporario.append("<xBairro>");
        pszBufferTemporario.append(pszxBairro);
        pszBufferTemporario.append("</xBairro>");

        pszBufferTemporario.append("<cMun>");
        pszBufferTemporario.append(pszcMun);
        pszBufferTemporario.append("</cMun>");

        pszBufferTemporario.append("<xMun>");
        pszBufferTemporario.append(pszxMun);
        pszBufferTemporario.append("</xMun>");

        pszBufferTemporario.append("<UF>");
        pszBufferTemporario.append(pszUf);
        pszBufferTemporario.append("</UF>");

        pszBufferTemporario.append("<CEP>");
        pszBufferTemporario.append(pszCep);
        pszBufferTemporario.append("</CEP>");

        pszBufferTemporario.append("</enderEmit>");

        pszBufferTemporario.append("<IE>");
        pszBufferTemporario.append(pszIE);
        pszBufferTemporario.append("</IE>");

        // IM is the only optional child of emit; when fnTaVazio flags it the element is left out
        // entirely rather than written empty.
        if (!(fnTaVazio(pszIM))) {
            pszBufferTemporario.append("<IM>");
            pszBufferTemporario.append(pszIM);
            pszBufferTemporario.append("</IM>");
        }

        // CRT is always written and always last inside emit, after IE and the optional IM.
        pszBufferTemporario.append("<CRT>");
        pszBufferTemporario.append(pszCRT);
        pszBufferTemporario.append("</CRT>");

        pszBufferTemporario.append("</emit>");

        return pszBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarDest</h1>
     * <p>
     * Generates the DEST node, or an empty string when no CPF/CNPJ was given
     */
    public String fnGerarDest(String[] TagsPersistencia) {
        // A single tag, pszCPF, carries either a CPF, a CNPJ or a foreign id, and its length alone
        // decides which of the three elements is written.
        StringBuffer pszBufferTemporario = new StringBuffer();

        String pszCPF = procurarTagPersistencia("pszCPF", TagsPersistencia);

        // When fnTaVazio flags pszCPF the method returns "" and none of the other recipient tags
        // are read, so a name, address or email without an identifier produces no dest at all.
        if (!(fnTaVazio(pszCPF))) {
            pszBufferTemporario.append("<dest>");

            // Whitelist for foreign ids: 26 upper-case letters, 10 digits and 8 punctuation
            // characters, 44 entries in all, which matches the bound of the counting loop below.
            // Each character appears once, which the counting relies on.
            char iCaracteres[] = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P',
                    'Q', 'R', 'S', 'T', 'U', 'V', 'X', 'W', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8',
                    '9', '[', ':', '.', '+', '/', '(', ')', ']'};

            // Length dispatch: 14 characters gives CNPJ, 11 gives CPF, more than 14 goes to the
            // foreign-id check, and any other length, such as 12, 13 or anything from 1 to 10,
            // falls to the final else and throws. A 14-character foreign id is therefore always
            // written as CNPJ.
            if ((pszCPF.length()) == 14) {
                pszBufferTemporario.append("<CNPJ>");
                pszBufferTemporario.append(pszCPF);
                pszBufferTemporario.append("</CNPJ>");
            } else if ((pszCPF.length()) == 11) {
                pszBufferTemporario.append("<CPF>");
                pszBufferTemporario.append(pszCPF);
                pszBufferTemporario.append("</CPF>");
            } else if ((pszCPF.length()) > 14) {
                // Upper-casing happens before validation, and the upper-cased text is what gets
                // written, so lower-case letters pass and are emitted in upper case:
                // "ab1234567890123" (15 characters) is written as "AB1234567890123".
                String pszID = pszCPF.toUpperCase();

                // Conta os caracteres que nao estao na lista de permitidos
                int iQtidadeCaracteres = pszID.length();

                // The counter starts at the id length and drops by one for every position that
                // matches a whitelist entry; since the entries are distinct, each position matches
                // at most once and the final count is the number of disallowed characters. Trace
                // "ABC-123456789012" (16 characters): fifteen positions match, the hyphen does
                // not, leaving 1. The nested loops make 44 passes over the string.
                for (int c = 0; c < 44; c++) {
                    for (int i = 0; i < pszID.length(); i++) {
                        if (pszID.charAt(i) == iCaracteres[c]) {
                            iQtidadeCaracteres--;
                        }
                    }
                }
                // Any leftover count above zero rejects the whole id with code -99, and nothing is
                // returned. A count of zero, as for "ABC123456789012", writes the id as
                // idEstrangeiro. The counter cannot go below zero because each position decrements
                // at most once.
                if (iQtidadeCaracteres > 0) {
                    throw new TelleviaException(-99, "Conteudo da tag CPF/CNPJ/ID ESTRANGEIRO fora da especificacao");
                } else {
                    pszBufferTemporario.append("<idEstrangeiro>");
                    pszBufferTemporario.append(pszID);
                    pszBufferTemporario.append("</idEstrangeiro>");
                }
            } else {
                // Also code -99, told apart from the character error only by its message; the
                // partly built buffer is discarded along with the exception.
                throw new TelleviaException(-99, "Tamanho da tag CPF/CNPJ/ID ESTRANGEIRO fora da especificacao");
            }

            // These lookups run only after the identifier has been accepted, so an invalid
            // identifier throws before any of them is evaluated.
            String pszNome = procurarTagPersistencia("pszNome", TagsPersistencia);
            String pszendereco = procurarTagPersistencia("pszLgr", TagsPersistencia);
            String pszNro = procurarTagPersistencia("pszNro", TagsPersistencia);
            String pszBairro = procurarTagPersistencia("pszBairro", TagsPersistencia);
            String pszcMun = procurarTagPersistencia("pszcMun", TagsPersistencia);
            String pszMunicipio = procurarTagPersistencia("pszMunicipio", TagsPersistencia);
            String pszUF = procurarTagPersistencia("pszUF", TagsPersistencia);
            String pszCep = procurarTagPersistencia("pszCEP", TagsPersistencia);
            String pszEmail = procurarTagPersistencia("pszEmail", TagsPersistencia);

            // xNome is optional; when it is absent the next element written is enderDest or,
            // without a street, indIEDest.
            if (!(fnTaVazio(pszNome))) {
                pszBufferTemporario.append("<xNome>");
                pszBufferTemporario.append(pszNome);
                pszBufferTemporario.append("</xNome>");
            }

            // pszLgr alone decides whether enderDest appears. Once it is present, nro, xBairro,
            // cMun, xMun and UF are appended whatever they hold, with no emptiness checks, and a
            // null lookup result would be written by StringBuffer as the text null; only CEP has
            // its own check.
            if (!(fnTaVazio(pszendereco))) {
                pszBufferTemporario.append("<enderDest>");

                pszBufferTemporario.append("<xLgr>");
                pszBufferTemporario.append(pszendereco);
                pszBufferTemporario.append("</xLgr>");

                pszBufferTemporario.append("<nro>");
                pszBufferTemporario.append(pszNro);
                pszBufferTemporario.append("</nro>");

                pszBufferTemporario.append("<xBairro>");
                pszBufferTemporario.append(pszBairro);
                pszBufferTemporario.append("</xBairro>");

                pszBufferTemporario.append("<cMun>");
                pszBufferTemporario.append(pszcMun);
                pszBufferTemporario.append("</cMun>");

                pszBufferTemporario.append("<xMun>");
                pszBufferTemporario.append(pszMunicipio);
                pszBufferTemporario.append("</xMun>");

                pszBufferTemporario.append("<UF>");
                pszBufferTemporario.append(pszUF);
                pszBufferTemporario.append("</UF>");

                // CEP is the single optional child inside enderDest and closes the group when
                // present.
                if (!(fnTaVazio(pszCep))) {
                    pszBufferTemporario.append("<CEP>");
                    pszBufferTemporario.append(pszCep);
                    pszBufferTemporario.append("</CEP>");
                }
                pszBufferTemporario.append("</enderDest>");
            }

            pszBufferTemporario.append("<indIEDest>");
            // indIEDest is hard-coded to "9" for every recipient, whether it was identified by
            // CPF, CNPJ or foreign id; no tag can change it.
            pszBufferTemporario.append("9");
            pszBufferTemporario.append("</indIEDest>");

            // email is the last child of dest and is written only when its tag is non-empty.
            if (!(fnTaVazio(pszEmail))) {
                pszBufferTemporario.append("<email>");
                pszBufferTemporario.append(pszEmail);
                pszBufferTemporario.append("</email>");
            }
            pszBufferTemporario.append("</dest>");
            return pszBufferTemporario.toString();
        } else {
            // An empty string rather than an empty dest element, so a caller can concatenate the
            // result unconditionally.
            return "";
        }
    }

    /**
     * <h1>fnGerarDet</h1>
     * <p>
     * Generates the DET node calling fnGerarProd and fnGerarImpostos.
     *
     * @param TagPersistencia Array of String
     * @param pszContexto     Context
     * @return String
     */
    public String fnGerarDet(String TagPersistencia[], Context pszContexto) {
        // Builds the item body as the prod node followed by the imposto node and the item's
        // additional elements; no det element or item number is added around it here. Both parts
        // read the same tag array, so one array has to carry both product and tax tags.
        String pszDet = "";
        pszDet = pszDet + fnGerarProd(TagPersistencia, pszContexto);
        pszDet = pszDet + fnGerarImpostos(TagPersistencia, pszContexto);
        return pszDet;
    }

    /**
     * <h1>fnGerarProd</h1>
     * <p>
     * Generates the Prod node and calls fnGerarRastro, fnGerarCombustivel
     * This node depends of the information at Persistence file.
     *
     * @param TagsPersistencia Array of String
     * @param pszContexto      Context
     * @return String
     */
    public String fnGerarProd(String TagsPersistencia[], Context pszContexto) {
        // The version decides below whether indEscala, CNPJFab and cBenef may appear; it is parsed
        // on every call, so a non-numeric value throws even when none of those tags are set.
        String pszVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, pszContexto);
        StringBuffer pszBufferTemporario = new StringBuffer();

        // Element order inside prod follows the append sequence exactly; rastro and comb, when
        // present, are the last children before the closing tag.
        pszBufferTemporario.append("<prod>");

        // ------------------------------------------------------
        pszBufferTemporario.append("<cProd>");
        // cProd is appended straight from the tag with no emptiness check, so the element is
        // present in every item.
        pszBufferTemporario.append(procurarTagPersistencia("pszCodigoItem", TagsPersistencia));
        pszBufferTemporario.append("</cProd>");

        // ------------------------------------------------------
        String pszGTIN = procurarTagPersistencia("pszcEAN", TagsPersistencia);

        // An empty GTIN is replaced by a single space, keeping a cEAN element in every item
        // instead of omitting it; cEANTrib below follows the same rule.
        if (!(fnTaVazio(pszGTIN))) {
            pszBufferTemporario.append("<cEAN>");
            pszBufferTemporario.append(pszGTIN);
            pszBufferTemporario.append("</cEAN>");
        } else {
            pszBufferTemporario.append("<cEAN>");
            pszBufferTemporario.append(" ");
            pszBufferTemporario.append("</cEAN>");
        }

        // -------------------------------------------------------

        String pszcBarra = procurarTagPersistencia("pszcBarra", TagsPersistencia);

        // cBarra, unlike cEAN, is omitted entirely when its tag is empty.
        if (!(fnTaVazio(pszcBarra))) {
            pszBufferTemporario.append("<cBarra>");
            pszBufferTemporario.append(pszcBarra);
            pszBufferTemporario.append("</cBarra>");
        }

        // -------------------------------------------------------

        pszBufferTemporario.append("<xProd>");
        // xProd, NCM, CFOP, uCom, qCom, vUnCom and vProd are all written unconditionally from
        // their tags, so each of them appears in every item.
        pszBufferTemporario.append(procurarTagPersistencia("pszDescricaoItem", TagsPersistencia));
        pszBufferTemporario.append("</xProd>");

        // ------------------------------------------------------
        String pszNCMTag = procurarTagPersistencia("pszNCM", TagsPersistencia);

        pszBufferTemporario.append("<NCM>");
        pszBufferTemporario.append(pszNCMTag);
        pszBufferTemporario.append("</NCM>");

        // ------------------------------------------------------
        String pszCESTTag = procurarTagPersistencia("pszCEST", TagsPersistencia);
        // CEST is optional and, when present, sits between NCM and the version-gated elements.
        if (!(fnTaVazio(pszCESTTag))) {
            pszBufferTemporario.append("<CEST>");
            pszBufferTemporario.append(pszCESTTag);
            pszBufferTemporario.append("</CEST>");
        }
        // ------------------------------------------------------
        if (Integer.parseInt(pszVersaoNT) >= 400) {
            // The three elements in this branch are independent: from version 400 upward any
            // non-empty tag among pszindEscala, pszCNPJFab and pszcBenef produces its element, and
            // below 400 all three are skipped even when set.
            String pszindEscala = procurarTagPersistencia("pszindEscala", TagsPersistencia);
            if (!(fnTaVazio(pszindEscala))) {
                pszBufferTemporario.append("<indEscala>");
                pszBufferTemporario.append(pszindEscala);
                pszBufferTemporario.append("</indEscala>");
            }

            String pszCNPJFab = procurarTagPersistencia("pszCNPJFab", TagsPersistencia);
            if (!(fnTaVazio(pszCNPJFab))) {
                pszBufferTemporario.append("<CNPJFab>");
                pszBufferTemporario.append(pszCNPJFab);
                pszBufferTemporario.append("</CNPJFab>");
            }

            String pszcBenef = procurarTagPersistencia("pszcBenef", TagsPersistencia);
            if (!(fnTaVazio(pszcBenef))) {
                pszBufferTemporario.append("<cBenef>");
                pszBufferTemporario.append(pszcBenef);
                pszBufferTemporario.append("</cBenef>");
            }
        }

        // ------------------------------------------------------
        String pszCFOPTag = procurarTagPersistencia("pszCFOP", TagsPersistencia);

        pszBufferTemporario.append("<CFOP>");
        pszBufferTemporario.append(pszCFOPTag);
        pszBufferTemporario.append("</CFOP>");

        // ------------------------------------------------------
        String pszUCOMTag = procurarTagPersistencia("pszUnidadeMedida", TagsPersistencia);

        // The commercial unit is kept in pszUCOMTag because uTrib falls back to it further down.
        pszBufferTemporario.append("<uCom>");
        pszBufferTemporario.append(pszUCOMTag);
        pszBufferTemporario.append("</uCom>");

        // ------------------------------------------------------
        String pszQuantidadeTag = procurarTagPersistencia("pszQuantidade", TagsPersistencia);

        // The commercial quantity is kept because qTrib falls back to it further down.
        pszBufferTemporario.append("<qCom>");
        pszBufferTemporario.append(pszQuantidadeTag);
        pszBufferTemporario.append("</qCom>");

        // ------------------------------------------------------
        String pszPrecoUnitarioTag = procurarTagPersistencia("pszPrecoUnitario", TagsPersistencia);

        // The unit price is kept because vUnTrib falls back to it further down.
        pszBufferTemporario.append("<vUnCom>");
        pszBufferTemporario.append(pszPrecoUnitarioTag);
        pszBufferTemporario.append("</vUnCom>");

        // ------------------------------------------------------
        String pszValorDoProdutoTag = procurarTagPersistencia("pszvProd", TagsPersistencia);

        pszBufferTemporario.append("<vProd>");
        pszBufferTemporario.append(pszValorDoProdutoTag);
        pszBufferTemporario.append("</vProd>");

        // ---------------------------------------------
        String pszcEANTrib = procurarTagPersistencia("pszcEANTrib", TagsPersistencia);

        // Same single-space substitute as cEAN when pszcEANTrib is empty, so cEANTrib is also
        // present in every item.
        if (!(fnTaVazio(pszcEANTrib))) {
            pszBufferTemporario.append("<cEANTrib>");
            pszBufferTemporario.append(pszcEANTrib);
            pszBufferTemporario.append("</cEANTrib>");
        } else {
            pszBufferTemporario.append("<cEANTrib>");
            pszBufferTemporario.append(" ");
            pszBufferTemporario.append("</cEANTrib>");
        }

        // ---------------------------------------------
        String pszcBarraTrib = procurarTagPersistencia("pszcBarraTrib", TagsPersistencia);

        // cBarraTrib, like cBarra, is left out when its tag is empty.
        if (!(fnTaVazio(pszcBarraTrib))) {
            pszBufferTemporario.append("<cBarraTrib>");
            pszBufferTemporario.append(pszcBarraTrib);
            pszBufferTemporario.append("</cBarraTrib>");
        }

        // ------------------------------------------------------
        String pszuTrib = procurarTagPersistencia("pszuTrib", TagsPersistencia);
        // The taxable unit, quantity and unit price each default to their commercial counterpart
        // when their own tag is empty: with pszuTrib empty and pszUnidadeMedida "UN", uTrib is
        // written as "UN". The three fallbacks are independent, so only the missing ones are
        // replaced.
        if (fnTaVazio(pszuTrib)) {
            pszuTrib = pszUCOMTag;
        }

        pszBufferTemporario.append("<uTrib>");
        pszBufferTemporario.append(pszuTrib);
        pszBufferTemporario.append("</uTrib>");

        // ------------------------------------------------------
        String pszqTrib = procurarTagPersistencia("pszqTrib", TagsPersistencia);
        if (fnTaVazio(pszqTrib)) {
            pszqTrib = pszQuantidadeTag;
        }

        pszBufferTemporario.append("<qTrib>");
        pszBufferTemporario.append(pszqTrib);
        pszBufferTemporario.append("</qTrib>");

        // ------------------------------------------------------
        String pszvUnTrib = procurarTagPersistencia("pszvUnTrib", TagsPersistencia);
        if (fnTaVazio(pszvUnTrib)) {
            pszvUnTrib = pszPrecoUnitarioTag;
        }

        pszBufferTemporario.append("<vUnTrib>");
        pszBufferTemporario.append(pszvUnTrib);
        pszBufferTemporario.append("</vUnTrib>");

        // ------------------------------------------------------
        String pszFrete = procurarTagPersistencia("pszvFrete", TagsPersistencia);

        // vFrete is written only when present, whereas vDesc and vOutro below are written
        // unconditionally.
        if (!(fnTaVazio(pszFrete))) {
            pszBufferTemporario.append("<vFrete>");
            pszBufferTemporario.append(pszFrete);
            pszBufferTemporario.append("</vFrete>");
        }

        // ------------------------------------------------------
        String pszDescontoTag = procurarTagPersistencia("pszvDesc", TagsPersistencia);

        // vDesc has no emptiness check, so the element appears even when the pszvDesc tag is
        // empty.
        pszBufferTemporario.append("<vDesc>");
        pszBufferTemporario.append(pszDescontoTag);
        pszBufferTemporario.append("</vDesc>");

        // ------------------------------------------------------
        String pszOutrasDeducoesTag = procurarTagPersistencia("pszvOutr", TagsPersistencia);

        // The element vOutro is filled from the tag pszvOutr, whose key differs from the element
        // name; like vDesc it has no emptiness check.
        pszBufferTemporario.append("<vOutro>");
        pszBufferTemporario.append(pszOutrasDeducoesTag);
        pszBufferTemporario.append("</vOutro>");
        // ------------------------------------------------------
        String pszIndSomaNoTotalTag = pesquisarValor("PROD\\indTot", 1, pszContexto);

        // indTot comes from configuration rather than from the item tags, so every item built
        // under one configuration carries the same value.
        pszBufferTemporario.append("<indTot>");
        pszBufferTemporario.append(pszIndSomaNoTotalTag);
        pszBufferTemporario.append("</indTot>");

        // ---------------------------------
        String pszXPedTag = procurarTagPersistencia("pszxPed", TagsPersistencia);

        // xPed and nItemPed are checked separately, so either one can appear without the other.
        if (!(fnTaVazio(pszXPedTag))) {
            pszBufferTemporario.append("<xPed>");
            pszBufferTemporario.append(pszXPedTag);
            pszBufferTemporario.append("</xPed>");
        }

        // ---------------------------------
        String psznItemPed = procurarTagPersistencia("psznItemPed", TagsPersistencia);

        if (!(fnTaVazio(psznItemPed))) {
            pszBufferTemporario.append("<nItemPed>");
            pszBufferTemporario.append(psznItemPed);
            pszBufferTemporario.append("</nItemPed>");
        }

        // ------------------------------------------------------

        String pszConfRastroTag = procurarTagPersistencia("ConfRastro", TagsPersistencia);

        // ConfRastro only gates the call; its content is not written, and fnGerarRastro still
        // returns an empty string below version 400, so setting ConfRastro has no visible effect
        // there.
        if (!(fnTaVazio(pszConfRastroTag))) {
            pszBufferTemporario.append(fnGerarRastro(TagsPersistencia, pszContexto));
        }
        // ------------------------------------------------------
        String pszImpostoCombustivelTag = procurarTagPersistencia("pszImpostoCombustivel", TagsPersistencia);

        // pszImpostoCombustivel only acts as a switch; its content is not written, and
        // fnGerarCombustivel reads its own COMB-prefixed tags.
        if (!(fnTaVazio(pszImpostoCombustivelTag))) {
            pszBufferTemporario.append(fnGerarCombustivel(TagsPersistencia, pszContexto));
        }

        pszBufferTemporario.append("</prod>");

        return pszBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarRastro</h1>
     * <p>
     * Generates the Rastro node (only for NT version 400 or later)
     * This node depends of the information at Persistence file.
     *
     * @param TagsPersistencia Array of String
     * @param pszContexto      Context
     * @return String
     */
    public String fnGerarRastro(String TagsPersistencia[], Context pszContexto) {
        // Builds one rastro group from the nLote, qLote, dFab, dVal and optional cAgreg tags, and
        // returns it only from version 400 upward; below that it returns an empty string.
        StringBuffer pszBufferTemporario = new StringBuffer();
        // All tags are looked up before the version test, so they are read even when the method
        // then returns "".
        String pszVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, pszContexto);
        String pszNumeroDoLote = procurarTagPersistencia("nLote", TagsPersistencia);
        String pszQuantidadeItemLote = procurarTagPersistencia("qLote", TagsPersistencia);
        String pszDataFabricacao = procurarTagPersistencia("dFab", TagsPersistencia);
        String pszDataValidade = procurarTagPersistencia("dVal", TagsPersistencia);
        String pszCodigoAgregacao = procurarTagPersistencia("cAgreg", TagsPersistencia);
        // Stays empty unless the version branch assigns the finished buffer, which is what makes
        // the result "" below 400.
        String pszRastro = "";

        // With VersaoNT "310" the method returns ""; with "400" it returns the full group.
        if (Integer.parseInt(pszVersaoNT) >= 400) {
            pszBufferTemporario.append("<rastro>");

            //Adiciona nLote tag
            pszBufferTemporario.append("<nLote>");
            // The four lot fields are written without emptiness checks, so all four appear
            // whenever rastro is emitted.
            pszBufferTemporario.append(pszNumeroDoLote);
            pszBufferTemporario.append("</nLote>");

            //Adiciona qLote tag
            pszBufferTemporario.append("<qLote>");
            pszBufferTemporario.append(pszQuantidadeItemLote);
            pszBufferTemporario.append("</qLote>");

            //Adiciona dFab tag
            pszBufferTemporario.append("<dFab>");
            pszBufferTemporario.append(pszDataFabricacao);
            pszBufferTemporario.append("</dFab>");

            //Adiciona dVal tag
            pszBufferTemporario.append("<dVal>");
            pszBufferTemporario.append(pszDataValidade);
            pszBufferTemporario.append("</dVal>");

            //cAgreg se existir
            if (!(fnTaVazio(pszCodigoAgregacao))) {
                // cAgreg is the only optional child and comes last inside rastro.
                pszBufferTemporario.append("<cAgreg>");
                pszBufferTemporario.append(pszCodigoAgregacao);
                pszBufferTemporario.append("</cAgreg>");
            }

            pszBufferTemporario.append("</rastro>");
            pszRastro = pszBufferTemporario.toString();
        }
        return pszRastro;
    }

    /**
     * <h1>fnGerarCombustivel</h1>
     * <p>
     * Generates the Combustivel node
     * This node depends of the information at Persistence file.
     *
     * @param TagsPersistencia Array of String
     * @param pszContexto      Context
     * @return String
     */
    public String fnGerarCombustivel(String TagsPersistencia[], Context pszContexto) {
        // Builds comb from tags prefixed COMB; cProdANP and UFCons are always written, while every
        // other child depends on the version or on its own tags being non-empty.
        String pszVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, pszContexto);
        StringBuffer pszBufferTemporario = new StringBuffer();
        String pszcProdANP = procurarTagPersistencia("COMBcProdANP", TagsPersistencia);
        String pszPMixGN = procurarTagPersistencia("COMBpMixGN", TagsPersistencia);
        String pszCODIF = procurarTagPersistencia("COMBCODIF", TagsPersistencia);
        String pszqTemp = procurarTagPersistencia("COMBqTemp", TagsPersistencia);
        String pszUFConsumo = procurarTagPersistencia("COMBUFCons", TagsPersistencia);
        String pszqBCProd = procurarTagPersistencia("COMBqBCProd", TagsPersistencia);
        String pszvAliqProd = procurarTagPersistencia("COMBvAliqProd", TagsPersistencia);
        String pszvCIDE = procurarTagPersistencia("COMBvCIDE", TagsPersistencia);
        String psznBico = procurarTagPersistencia("COMBnBico", TagsPersistencia);
        String psznBomba = procurarTagPersistencia("COMBnBomba", TagsPersistencia);
        String psznTanque = procurarTagPersistencia("COMBnTanque", TagsPersistencia);
        String pszvEncIni = procurarTagPersistencia("COMBvEncInicial", TagsPersistencia);
        String pszvEncFin = procurarTagPersistencia("COMBvEncFinal", TagsPersistencia);

        pszBufferTemporario.append("<comb>");

        // cProdANP opens comb and has no emptiness check.
        pszBufferTemporario.append("<cProdANP>");
        pszBufferTemporario.append(pszcProdANP);
        pszBufferTemporario.append("</cProdANP>");

        // Below 400 only pMixGN may follow cProdANP; from 400 upward descANP is always written,
        // followed by optional pGLP, pGNn, pGNi and vPart, and pMixGN is never written. Example:
        // with VersaoNT "400" and COMBpMixGN set, pMixGN is still omitted.
        if (Integer.parseInt(pszVersaoNT) < 400) {
            if (!(fnTaVazio(pszPMixGN))) {
                pszBufferTemporario.append("<pMixGN>");
                pszBufferTemporario.append(pszPMixGN);
                pszBufferTemporario.append("</pMixGN>");
            }
        } else {

            // descANP exists only in the 400 layout and, unlike the four values after it, has no
            // emptiness check.
            String pszdescANP = procurarTagPersistencia("COMBdescANP", TagsPersistencia);
            pszBufferTemporario.append("<descANP>");
            pszBufferTemporario.append(pszdescANP);
            pszBufferTemporario.append("</descANP>");

            // pGLP, pGNn, pGNi and vPart are each optional and independent of one another.
            String pszpGLP = procurarTagPersistencia("COMBpGLP", TagsPersistencia);
            if (!(fnTaVazio(pszpGLP))) {
                pszBufferTemporario.append("<pGLP>");
                pszBufferTemporario.append(pszpGLP);
                pszBufferTemporario.append("</pGLP>");

            }
            String pszpGNn = procurarTagPersistencia("COMBpGNn", TagsPersistencia);
            if (!(fnTaVazio(pszpGNn))) {
                pszBufferTemporario.append("<pGNn>");
                pszBufferTemporario.append(pszpGNn);
                pszBufferTemporario.append("</pGNn>");
            }
            String pszpGNi = procurarTagPersistencia("COMBpGNi", TagsPersistencia);
            if (!(fnTaVazio(pszpGNi))) {
                pszBufferTemporario.append("<pGNi>");
                pszBufferTemporario.append(pszpGNi);
                pszBufferTemporario.append("</pGNi>");
            }
            String pszvPart = procurarTagPersistencia("COMBvPart", TagsPersistencia);
            if (!(fnTaVazio(pszvPart))) {
                pszBufferTemporario.append("<vPart>");
                pszBufferTemporario.append(pszvPart);
                pszBufferTemporario.append("</vPart>");
            }

        }

        // CODIF and qTemp come after the version-specific part in both layouts, each written only
        // when present.
        if (!(fnTaVazio(pszCODIF))) {
            pszBufferTemporario.append("<CODIF>");
            pszBufferTemporario.append(pszCODIF);
            pszBufferTemporario.append("</CODIF>");
        }
        if (!(fnTaVazio(pszqTemp))) {
            pszBufferTemporario.append("<qTemp>");
            pszBufferTemporario.append(pszqTemp);
            pszBufferTemporario.append("</qTemp>");
        }
        // UFCons is written unconditionally, between the optional qTemp and the optional CIDE
        // group.
        pszBufferTemporario.append("<UFCons>");
        pszBufferTemporario.append(pszUFConsumo);
        pszBufferTemporario.append("</UFCons>");

        // CIDE needs all three of vCIDE, qBCProd and vAliqProd; if any one is empty the whole
        // group is omitted, so a partial set produces no CIDE at all. Inside the group the order
        // is qBCProd, vAliqProd, vCIDE, not the order of the test.
        if (!(fnTaVazio(pszvCIDE)) && !(fnTaVazio(pszqBCProd)) && !(fnTaVazio(pszvAliqProd))) {

            pszBufferTemporario.append("<CIDE>");

            pszBufferTemporario.append("<qBCProd>");
            pszBufferTemporario.append(pszqBCProd);
            pszBufferTemporario.append("</qBCProd>");

            pszBufferTemporario.append("<vAliqProd>");
            pszBufferTemporario.append(pszvAliqProd);
            pszBufferTemporario.append("</vAliqProd>");

            pszBufferTemporario.append("<vCIDE>");
            pszBufferTemporario.append(pszvCIDE);
            pszBufferTemporario.append("</vCIDE>");

            pszBufferTemporario.append("</CIDE>");

        }

        // encerrante requires nBico, nTanque, vEncIni and vEncFin together; nBomba is not part of
        // the test and is only added when present, between nBico and nTanque.
        if (!(fnTaVazio(psznBico)) && !(fnTaVazio(psznTanque)) && !(fnTaVazio(pszvEncIni)) && !(fnTaVazio(pszvEncFin))) {

            pszBufferTemporario.append("<encerrante>");

            pszBufferTemporario.append("<nBico>");
            pszBufferTemporario.append(psznBico);
            pszBufferTemporario.append("</nBico>");


            if (!(fnTaVazio(psznBomba))) {
                pszBufferTemporario.append("<nBomba>");
                pszBufferTemporario.append(psznBomba);
                pszBufferTemporario.append("</nBomba>");
            }

            pszBufferTemporario.append("<nTanque>");
            pszBufferTemporario.append(psznTanque);
            pszBufferTemporario.append("</nTanque>");

            pszBufferTemporario.append("<vEncIni>");
            pszBufferTemporario.append(pszvEncIni);
            pszBufferTemporario.append("</vEncIni>");

            pszBufferTemporario.append("<vEncFin>");
            pszBufferTemporario.append(pszvEncFin);
            pszBufferTemporario.append("</vEncFin>");

            pszBufferTemporario.append("</encerrante>");

        }
        pszBufferTemporario.append("</comb>");

        return pszBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarImpostos</h1>
     * <p>
     * Generates the IMPOSTO node followed by the additional product information
     *
     * @param TagsPersistencia Array of String
     * @param pszContexto      Context
     * @return String
     */
    private String fnGerarImpostos(String TagsPersistencia[], Context pszContexto) {

        // Assembles the imposto node and then, outside it, the item's infAdProd text and the three
        // leiImposto elements; fnGerarDet appends the whole result after prod.
        StringBuffer strBufferTemporario = new StringBuffer();
        strBufferTemporario.append("<imposto>");
        // Valor aproximado dos tributos
        String pszVlAproxTributos = procurarTagPersistencia("LeiImpostovTotTrib", TagsPersistencia);
        // vTotTrib is the first child of imposto and is written only when LeiImpostovTotTrib is
        // non-empty.
        if (!fnTaVazio(pszVlAproxTributos)) {
            strBufferTemporario.append("<vTotTrib>").append(pszVlAproxTributos)
                    .append("</vTotTrib>");
        }
        // ------------------------------------------------------
        String strImpostoICMS = procurarTagPersistencia("pszImpostoICMS", TagsPersistencia);

        // The choice between ICMS and ISSQN hinges on pszImpostoICMS alone: any non-empty value
        // goes through fnTratarICMS and is wrapped in ICMS, while an empty one produces the ISSQN
        // node instead, which carries its own wrapper. A non-empty value matching no known group
        // yields an ICMS element with no content.
        if (!(fnTaVazio(strImpostoICMS))) {
            String pszICMS = fnTratarICMS(TagsPersistencia, pszContexto);

            strBufferTemporario.append("<ICMS>");
            strBufferTemporario.append(pszICMS);
            strBufferTemporario.append("</ICMS>");

        } else {
            // Since this branch is taken whenever pszImpostoICMS is empty, an item with neither
            // group set still gets an ISSQN element built from whatever its ISSQN tags hold.
            String pszISSQN = fnTratarISSQN(TagsPersistencia);
            strBufferTemporario.append(pszISSQN);
        }

        // ------------------------------------------------------
        String pszPIS = fnTratarPIS(TagsPersistencia);

        // fnTratarPIS returns "" for an empty or unmatched pszImpostoPIS, and the PIS wrapper is
        // then left out.
        if (!(fnTaVazio(pszPIS))) {
            strBufferTemporario.append("<PIS>");
            strBufferTemporario.append(pszPIS);
            strBufferTemporario.append("</PIS>");
        }
        // ------------------------------------------------------
        String pszPISST = procurarTagPersistencia("pszImpostoPISST", TagsPersistencia);

        // pszImpostoPISST only flags that PISST is wanted; the variable is then overwritten with
        // the generated node, which already carries its own PISST wrapper and is appended as is.
        if (!(fnTaVazio(pszPISST))) {
            pszPISST = fnGerarPISST(TagsPersistencia);

            strBufferTemporario.append(pszPISST);
        }
        // ------------------------------------------------------
        String pszCOFINS = fnTratarCOFINS(TagsPersistencia);

        // COFINS follows the same rule as PIS: an empty or unmatched pszImpostoCOFINS yields no
        // element.
        if (!(fnTaVazio(pszCOFINS))) {
            strBufferTemporario.append("<COFINS>");
            strBufferTemporario.append(pszCOFINS);
            strBufferTemporario.append("</COFINS>");
        }

        // ------------------------------------------------------
        String pszCOFINSST = procurarTagPersistencia("pszImpostoCOFINSST", TagsPersistencia);

        // Same flag-then-overwrite pattern as PISST, here for COFINSST.
        if (!(fnTaVazio(pszCOFINSST))) {
            pszCOFINSST = fnGerarCOFINSST(TagsPersistencia);

            strBufferTemporario.append(pszCOFINSST);
        }

        // imposto closes here; everything appended after this point sits beside imposto in the
        // item, not inside it.
        strBufferTemporario.append("</imposto>");

        // ------------------------------------------------------
        // Valores de FCP do item vao para infAdProd
        String pszInfoFCP = "";
        // The item's FCP values are collected into text only from version 400 upward; below that
        // pszInfoFCP stays "" and infAdProd depends only on LeiImpostoinfAdProd.
        String pszVersaoXML = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, pszContexto);
        if (Integer.parseInt(pszVersaoXML) >= 400) {
            String pszVBCFCPTag = procurarTagPersistencia("ICMSvBCFCP", TagsPersistencia);
            if (!(fnTaVazio(pszVBCFCPTag))) {
                // Each later piece is added with a leading space and the first has none. Example:
                // ICMSvBCFCP "100.00", ICMSpFCP "2.00" and ICMSvFCP "2.00" give "vBCFCP: 100.00
                // pFCP: 2.00 vFCP: 2.00"; with only ICMSpFCP "2.00" the text is " pFCP: 2.00"
                // until trimmed.
                pszInfoFCP = "vBCFCP: " + pszVBCFCPTag;
            }
            String pszPFCPTag = procurarTagPersistencia("ICMSpFCP", TagsPersistencia);
            if (!(fnTaVazio(pszPFCPTag))) {
                pszInfoFCP += " pFCP: " + pszPFCPTag;
            }
            String pszVFCPTag = procurarTagPersistencia("ICMSvFCP", TagsPersistencia);
            if (!(fnTaVazio(pszVFCPTag))) {
                pszInfoFCP += " vFCP: " + pszVFCPTag;
            }
            String pszVBCFCPSTTag = procurarTagPersistencia("ICMSvBCFCPST", TagsPersistencia);
            if (!(fnTaVazio(pszVBCFCPSTTag))) {
                pszInfoFCP += " vBCFCPST: " + pszVBCFCPSTTag;
            }
            String pszPFCPSTTag = procurarTagPersistencia("ICMSpFCPST", TagsPersistencia);
            if (!(fnTaVazio(pszPFCPSTTag))) {
                pszInfoFCP += " pFCPST: " + pszPFCPSTTag;
            }
            String pszVFCPSTTag = procurarTagPersistencia("ICMSvFCPST", TagsPersistencia);
            if (!(fnTaVazio(pszVFCPSTTag))) {
                pszInfoFCP += " vFCPST: " + pszVFCPSTTag;
            }
            // Trimming removes the leading blank left when vBCFCP is absent, so the partial case
            // above ends as "pFCP: 2.00".
            pszInfoFCP = pszInfoFCP.trim();
        }

        String pszInformacaoAdicional = procurarTagPersistencia("LeiImpostoinfAdProd", TagsPersistencia);
        if (!fnTaVazio(pszInformacaoAdicional)) {
            // Both texts share one infAdProd separated by "; ": a legal text "Lei X" plus the FCP
            // text gives "Lei X; vBCFCP: 100.00 ...". Without LeiImpostoinfAdProd the FCP text
            // stands alone, and without either no infAdProd is written.
            strBufferTemporario.append("<infAdProd>").append(pszInformacaoAdicional);
            if (!fnTaVazio(pszInfoFCP)) {
                strBufferTemporario.append("; ").append(pszInfoFCP);
            }
            strBufferTemporario.append("</infAdProd>");
        } else {
            if (!fnTaVazio(pszInfoFCP)) {
                strBufferTemporario.append("<infAdProd>").append(pszInfoFCP)
                        .append("</infAdProd>");
            }
        }

        // ----------------------
        String strLeiImpostoFederal = procurarTagPersistencia("LeiImpostoFederal", TagsPersistencia);
        // The three leiImposto elements are independent, each written only when its tag is
        // non-empty, in the fixed order Federal, Estadual, Municipal.
        if (!(fnTaVazio(strLeiImpostoFederal))) {
            strBufferTemporario.append("<leiImpostoFederal>");
            strBufferTemporario.append(strLeiImpostoFederal);
            strBufferTemporario.append("</leiImpostoFederal>");
        }
        // ----------------------
        String strLeiImpostoEstadual = procurarTagPersistencia("LeiImpostoEstadual", TagsPersistencia);
        if (!(fnTaVazio(strLeiImpostoEstadual))) {
            strBufferTemporario.append("<leiImpostoEstadual>");
            strBufferTemporario.append(strLeiImpostoEstadual);
            strBufferTemporario.append("</leiImpostoEstadual>");
        }
        // ----------------------
        String strLeiImpostoMunicipal = procurarTagPersistencia("LeiImpostoMunicipal", TagsPersistencia);
        if (!(fnTaVazio(strLeiImpostoMunicipal))) {
            strBufferTemporario.append("<leiImpostoMunicipal>");
            strBufferTemporario.append(strLeiImpostoMunicipal);
            strBufferTemporario.append("</leiImpostoMunicipal>");
        }

        return strBufferTemporario.toString();
    }

    // -----------------------------------------------------------------
    // Suporte nas funcoes de imposto ICMS
    // -----------------------------------------------------------------

    /**
     * <h1>fnTratarICMS</h1>
     * <p>
     * Generates the ICMS node matching the informed ICMS group
     *
     * @param TagsPersistencia Tags de persistencia
     * @param pszContexto      Contexto de softwarehouse
     * @return string xml
     */
    public String fnTratarICMS(String[] TagsPersistencia, Context pszContexto) {

        // The tag value is matched exactly and case-sensitively against the group names, and only
        // the first matching branch runs.
        String strImpostoICMS = procurarTagPersistencia("pszImpostoICMS", TagsPersistencia);

        // Starts empty so that an unmatched value, such as "icms00" in lower case, returns ""
        // instead of throwing.
        String strIcms = "";

        if (strImpostoICMS.equals("ICMS00")) {
            strIcms += fnGerarICMS00(TagsPersistencia, pszContexto);
        } else if (strImpostoICMS.equals("ICMS10")) {
            strIcms += fnGerarICMS10(TagsPersistencia, pszContexto);
        } else if (strImpostoICMS.equals("ICMS20")) {
            strIcms += fnGerarICMS20(TagsPersistencia, pszContexto);
        } else if (strImpostoICMS.equals("ICMS30")) {
            strIcms += fnGerarICMS30(TagsPersistencia, pszContexto);
        } else if (strImpostoICMS.equals("ICMS40")) {
            strIcms += fnGerarICMS40(TagsPersistencia);
        } else if (strImpostoICMS.equals("ICMS51")) {
            strIcms += fnGerarICMS51(TagsPersistencia, pszContexto);
        } else if (strImpostoICMS.equals("ICMS60")) {
            strIcms += fnGerarICMS60(TagsPersistencia, pszContexto);
        } else if (strImpostoICMS.equals("ICMS70")) {
            strIcms += fnGerarICMS70(TagsPersistencia, pszContexto);
        } else if (strImpostoICMS.equals("ICMS90")) {
            strIcms += fnGerarICMS90(TagsPersistencia, pszContexto);
        } else if (strImpostoICMS.equals("ICMSPart")) {
            strIcms += fnGerarICMSPart(TagsPersistencia);
        } else if (strImpostoICMS.equals("ICMSST")) {
            strIcms += fnGerarICMSST(TagsPersistencia);
        } else if (strImpostoICMS.equals("ICMSSN101")) {
            strIcms += fnGerarICMSSN101(TagsPersistencia);
        } else if (strImpostoICMS.equals("ICMSSN102")) {
            strIcms += fnGerarICMSSN102(TagsPersistencia);
        } else if (strImpostoICMS.equals("ICMSSN201")) {
            strIcms += fnGerarICMSSN201(TagsPersistencia, pszContexto);
        } else if (strImpostoICMS.equals("ICMSSN202")) {
            strIcms += fnGerarICMSSN202(TagsPersistencia, pszContexto);
        } else if (strImpostoICMS.equals("ICMSSN500")) {
            strIcms += fnGerarICMSSN500(TagsPersistencia, pszContexto);
        } else if (strImpostoICMS.equals("ICMSSN900")) {
            strIcms += fnGerarICMSSN900(TagsPersistencia, pszContexto);
        }

        // Only the group element is returned; fnGerarImpostos adds the surrounding ICMS element.
        return strIcms;
    }

    /**
     * <h1>fnGerarICMS00</h1>
     * <p>
     * Generates the ICMS00 node
     *
     * @param TagsPersistencia Tags de persistencia
     * @param pszContexto      Contexto de softwarehouse
     * @return string xml
     */
    public String fnGerarICMS00(String TagsPersistencia[], Context pszContexto) {
        // orig, CST, modBC, vBC, pICMS and vICMS are written unconditionally; only the FCP pair
        // depends on the version and on its tags.
        String pszVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, pszContexto);
        StringBuffer strBufferTemporario = new StringBuffer();

        strBufferTemporario.append("<ICMS00>");

        String pszNodo_ICMSorig = procurarTagPersistencia("ICMSorig", TagsPersistencia);
        strBufferTemporario.append("<orig>");
        strBufferTemporario.append(pszNodo_ICMSorig);
        strBufferTemporario.append("</orig>");

        String pszNodo_ICMSCST = procurarTagPersistencia("ICMSCST", TagsPersistencia);
        strBufferTemporario.append("<CST>");
        strBufferTemporario.append(pszNodo_ICMSCST);
        strBufferTemporario.append("</CST>");

        String pszNodo_ICMSModBC = procurarTagPersistencia("ICMSModBC", TagsPersistencia);
        strBufferTemporario.append("<modBC>");
        strBufferTemporario.append(pszNodo_ICMSModBC);
        strBufferTemporario.append("</modBC>");

        String pszNodo_ICMSvBC = procurarTagPersistencia("ICMSvBC", TagsPersistencia);
        strBufferTemporario.append("<vBC>");
        strBufferTemporario.append(pszNodo_ICMSvBC);
        strBufferTemporario.append("</vBC>");

        String pszNodo_ICMSpICMS = procurarTagPersistencia("ICMSpICMS", TagsPersistencia);
        strBufferTemporario.append("<pICMS>");
        strBufferTemporario.append(pszNodo_ICMSpICMS);
        strBufferTemporario.append("</pICMS>");

        String pszNodo_ICMSvICMS = procurarTagPersistencia("ICMSvICMS", TagsPersistencia);
        strBufferTemporario.append("<vICMS>");
        strBufferTemporario.append(pszNodo_ICMSvICMS);
        strBufferTemporario.append("</vICMS>");

        // From version 400 upward pFCP and vFCP are written together or not at all: ICMSpFCP
        // "2.00" with an empty ICMSvFCP writes neither. ICMSvBCFCP is not used by this group.
        if (Integer.parseInt(pszVersaoNT) >= 400) {
            String pszICMSPFCPTTag = procurarTagPersistencia("ICMSpFCP", TagsPersistencia);
            String pszICMSVFCPTag = procurarTagPersistencia("ICMSvFCP", TagsPersistencia);

            if (!fnTaVazio(pszICMSPFCPTTag) && !fnTaVazio(pszICMSVFCPTag)) {
                strBufferTemporario.append("<pFCP>");
                strBufferTemporario.append(pszICMSPFCPTTag);
                strBufferTemporario.append("</pFCP>");

                strBufferTemporario.append("<vFCP>");
                strBufferTemporario.append(pszICMSVFCPTag);
                strBufferTemporario.append("</vFCP>");
            }
        }

        strBufferTemporario.append("</ICMS00>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarICMS10</h1>
     * <p>
     * Generates the ICMS10 node
     *
     * @param TagsPersistencia Tags de persistencia
     * @param pszContexto      Contexto de softwarehouse
     * @return string xml
     */
    public String fnGerarICMS10(String TagsPersistencia[], Context pszContexto) {
        // The group has an own-operation part from modBC to vICMS, an optional FCP block, and a
        // substitution part from modBCST to vICMSST followed by its own FCP-ST block.
        String pszVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, pszContexto);
        StringBuffer strBufferTemporario = new StringBuffer();

        strBufferTemporario.append("<ICMS10>");

        String pszNodo_ICMSorig = procurarTagPersistencia("ICMSorig", TagsPersistencia);
        strBufferTemporario.append("<orig>");
        strBufferTemporario.append(pszNodo_ICMSorig);
        strBufferTemporario.append("</orig>");

        String pszNodo_ICMSCST = procurarTagPersistencia("ICMSCST", TagsPersistencia);
        strBufferTemporario.append("<CST>");
        strBufferTemporario.append(pszNodo_ICMSCST);
        strBufferTemporario.append("</CST>");

        String pszNodo_ICMSModBC = procurarTagPersistencia("ICMSModBC", TagsPersistencia);
        strBufferTemporario.append("<modBC>");
        strBufferTemporario.append(pszNodo_ICMSModBC);
        strBufferTemporario.append("</modBC>");

        String pszNodo_ICMSvBC = procurarTagPersistencia("ICMSvBC", TagsPersistencia);
        strBufferTemporario.append("<vBC>");
        strBufferTemporario.append(pszNodo_ICMSvBC);
        strBufferTemporario.append("</vBC>");

        String pszNodo_ICMSpICMS = procurarTagPersistencia("ICMSpICMS", TagsPersistencia);
        strBufferTemporario.append("<pICMS>");
        strBufferTemporario.append(pszNodo_ICMSpICMS);
        strBufferTemporario.append("</pICMS>");

        String pszNodo_ICMSvICMS = procurarTagPersistencia("ICMSvICMS", TagsPersistencia);
        strBufferTemporario.append("<vICMS>");
        strBufferTemporario.append(pszNodo_ICMSvICMS);
        strBufferTemporario.append("</vICMS>");

        // Unlike ICMS00 and ICMS20, each FCP element here is tested on its own, so from version
        // 400 upward any subset of vBCFCP, pFCP and vFCP may appear.
        if (Integer.parseInt(pszVersaoNT) >= 400) {
            String pszICMSVBCFCPTag = procurarTagPersistencia("ICMSvBCFCP", TagsPersistencia);
            if (!fnTaVazio(pszICMSVBCFCPTag)) {
                strBufferTemporario.append("<vBCFCP>");
                strBufferTemporario.append(pszICMSVBCFCPTag);
                strBufferTemporario.append("</vBCFCP>");
            }
            String pszICMSPFCPTag = procurarTagPersistencia("ICMSpFCP", TagsPersistencia);
            if (!fnTaVazio(pszICMSPFCPTag)) {
                strBufferTemporario.append("<pFCP>");
                strBufferTemporario.append(pszICMSPFCPTag);
                strBufferTemporario.append("</pFCP>");
            }
            String pszICMSVFCPTag = procurarTagPersistencia("ICMSvFCP", TagsPersistencia);
            if (!fnTaVazio(pszICMSVFCPTag)) {
                strBufferTemporario.append("<vFCP>");
                strBufferTemporario.append(pszICMSVFCPTag);
                strBufferTemporario.append("</vFCP>");
            }
        }

        // The substitution part starts after the FCP block; modBCST, vBCST, pICMSST and vICMSST
        // are always written, pMVAST and pRedBCST only when present.
        String pszNodo_ICMSModBCST = procurarTagPersistencia("ICMSModBCST", TagsPersistencia);
        strBufferTemporario.append("<modBCST>");
        strBufferTemporario.append(pszNodo_ICMSModBCST);
        strBufferTemporario.append("</modBCST>");

        String pszICMSMVAST = procurarTagPersistencia("ICMSpMVAST", TagsPersistencia);
        if (!(fnTaVazio(pszICMSMVAST))) {
            strBufferTemporario.append("<pMVAST>");
            strBufferTemporario.append(pszICMSMVAST);
            strBufferTemporario.append("</pMVAST>");
        }

        String pszICMSPREDBCST = procurarTagPersistencia("ICMSpRedBCST", TagsPersistencia);
        if (!(fnTaVazio(pszICMSPREDBCST))) {
            strBufferTemporario.append("<pRedBCST>");
            strBufferTemporario.append(pszICMSPREDBCST);
            strBufferTemporario.append("</pRedBCST>");
        }

        String pszNodo_ICMSvBCST = procurarTagPersistencia("ICMSvBCST", TagsPersistencia);
        strBufferTemporario.append("<vBCST>");
        strBufferTemporario.append(pszNodo_ICMSvBCST);
        strBufferTemporario.append("</vBCST>");

        String pszNodo_ICMSpICMSST = procurarTagPersistencia("ICMSpICMSST", TagsPersistencia);
        strBufferTemporario.append("<pICMSST>");
        strBufferTemporario.append(pszNodo_ICMSpICMSST);
        strBufferTemporario.append("</pICMSST>");

        String pszNodo_ICMSvICMSST = procurarTagPersistencia("ICMSvICMSST", TagsPersistencia);
        strBufferTemporario.append("<vICMSST>");
        strBufferTemporario.append(pszNodo_ICMSvICMSST);
        strBufferTemporario.append("</vICMSST>");

        // The FCP-ST elements are again independent of one another and considered only from
        // version 400 upward.
        if (Integer.parseInt(pszVersaoNT) >= 400) {
            String pszICMSVBCFCPSTTag = procurarTagPersistencia("ICMSvBCFCPST", TagsPersistencia);
            if (!fnTaVazio(pszICMSVBCFCPSTTag)) {
                strBufferTemporario.append("<vBCFCPST>");
                strBufferTemporario.append(pszICMSVBCFCPSTTag);
                strBufferTemporario.append("</vBCFCPST>");
            }
            String pszICMSPFCPSTTag = procurarTagPersistencia("ICMSpFCPST", TagsPersistencia);
            if (!fnTaVazio(pszICMSPFCPSTTag)) {
                strBufferTemporario.append("<pFCPST>");
                strBufferTemporario.append(pszICMSPFCPSTTag);
                strBufferTemporario.append("</pFCPST>");
            }
            String pszICMSVFCPSTTag = procurarTagPersistencia("ICMSvFCPST", TagsPersistencia);
            if (!fnTaVazio(pszICMSVFCPSTTag)) {
                strBufferTemporario.append("<vFCPST>");
                strBufferTemporario.append(pszICMSVFCPSTTag);
                strBufferTemporario.append("</vFCPST>");
            }
        }

        strBufferTemporario.append("</ICMS10>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarICMS20</h1>
     * <p>
     * Generates the ICMS20 node
     *
     * @param TagsPersistencia Tags de persistencia
     * @param pszContexto      Contexto de softwarehouse
     * @return string xml
     */
    public String fnGerarICMS20(String TagsPersistencia[], Context pszContexto) {
        // Same layout as ICMS00 plus a mandatory pRedBC, an all-or-nothing FCP triple and an
        // optional desoneration pair.
        String pszVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, pszContexto);
        StringBuffer strBufferTemporario = new StringBuffer();

        strBufferTemporario.append("<ICMS20>");


        String pszNodo_ICMSorig = procurarTagPersistencia("ICMSorig", TagsPersistencia);
        strBufferTemporario.append("<orig>");
        strBufferTemporario.append(pszNodo_ICMSorig);
        strBufferTemporario.append("</orig>");

        String pszNodo_ICMSCST = procurarTagPersistencia("ICMSCST", TagsPersistencia);
        strBufferTemporario.append("<CST>");
        strBufferTemporario.append(pszNodo_ICMSCST);
        strBufferTemporario.append("</CST>");

        String pszNodo_ICMSModBC = procurarTagPersistencia("ICMSModBC", TagsPersistencia);
        strBufferTemporario.append("<modBC>");
        strBufferTemporario.append(pszNodo_ICMSModBC);
        strBufferTemporario.append("</modBC>");

        // pRedBC is written even when its tag is empty, in contrast to ICMS51, ICMS90 and
        // ICMSPart, where it is optional.
        String pszICMSPREDBC = procurarTagPersistencia("ICMSpRedBC", TagsPersistencia);
        strBufferTemporario.append("<pRedBC>");
        strBufferTemporario.append(pszICMSPREDBC);
        strBufferTemporario.append("</pRedBC>");

        String pszNodo_ICMSvBC = procurarTagPersistencia("ICMSvBC", TagsPersistencia);
        strBufferTemporario.append("<vBC>");
        strBufferTemporario.append(pszNodo_ICMSvBC);
        strBufferTemporario.append("</vBC>");

        String pszNodo_ICMSpICMS = procurarTagPersistencia("ICMSpICMS", TagsPersistencia);
        strBufferTemporario.append("<pICMS>");
        strBufferTemporario.append(pszNodo_ICMSpICMS);
        strBufferTemporario.append("</pICMS>");

        String pszNodo_ICMSvICMS = procurarTagPersistencia("ICMSvICMS", TagsPersistencia);
        strBufferTemporario.append("<vICMS>");
        strBufferTemporario.append(pszNodo_ICMSvICMS);
        strBufferTemporario.append("</vICMS>");

        if (Integer.parseInt(pszVersaoNT) >= 400) {
            String pszICMS20VBCFCPTag = procurarTagPersistencia("ICMSvBCFCP", TagsPersistencia);
            String pszICMS20PFCPTag = procurarTagPersistencia("ICMSpFCP", TagsPersistencia);
            String pszICMS20VFCPTag = procurarTagPersistencia("ICMSvFCP", TagsPersistencia);
            // From version 400 upward all three FCP tags must be non-empty; any two out of three
            // produce none of the elements.
            if (!fnTaVazio(pszICMS20VBCFCPTag) && !fnTaVazio(pszICMS20PFCPTag) && !fnTaVazio(pszICMS20VFCPTag)) {
                strBufferTemporario.append("<vBCFCP>");
                strBufferTemporario.append(pszICMS20VBCFCPTag);
                strBufferTemporario.append("</vBCFCP>");
                strBufferTemporario.append("<pFCP>");
                strBufferTemporario.append(pszICMS20PFCPTag);
                strBufferTemporario.append("</pFCP>");
                strBufferTemporario.append("<vFCP>");
                strBufferTemporario.append(pszICMS20VFCPTag);
                strBufferTemporario.append("</vFCP>");
            }
        }
        String pszICMSVICMSDESON = procurarTagPersistencia("ICMSvICMSDeson", TagsPersistencia);
        String pszICMSMOTDESICMS = procurarTagPersistencia("ICMSmotDesICMS", TagsPersistencia);

        // vICMSDeson and motDesICMS form an all-or-nothing pair: a value without a reason, or a
        // reason without a value, leaves both out. ICMS30, ICMS40, ICMS70 and ICMS90 apply the
        // same pair rule.
        if (!(fnTaVazio(pszICMSVICMSDESON)) && !(fnTaVazio(pszICMSMOTDESICMS))) {
            strBufferTemporario.append("<vICMSDeson>");
            strBufferTemporario.append(pszICMSVICMSDESON);
            strBufferTemporario.append("</vICMSDeson>");

            strBufferTemporario.append("<motDesICMS>");
            strBufferTemporario.append(pszICMSMOTDESICMS);
            strBufferTemporario.append("</motDesICMS>");
        }

        strBufferTemporario.append("</ICMS20>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarICMS30</h1>
     * <p>
     * Generates the ICMS30 node
     *
     * @param TagsPersistencia Tags de persistencia
     * @param pszContexto      Contexto de softwarehouse
     * @return string xml
     */
    public String fnGerarICMS30(String TagsPersistencia[], Context pszContexto) {
        // This group has no own-operation fields; after orig and CST it goes straight to the
        // substitution part.
        String pszVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, pszContexto);
        StringBuffer strBufferTemporario = new StringBuffer();

        strBufferTemporario.append("<ICMS30>");

        String pszNodo_ICMSorig = procurarTagPersistencia("ICMSorig", TagsPersistencia);
        strBufferTemporario.append("<orig>");
        strBufferTemporario.append(pszNodo_ICMSorig);
        strBufferTemporario.append("</orig>");

        String pszNodo_ICMSCST = procurarTagPersistencia("ICMSCST", TagsPersistencia);
        strBufferTemporario.append("<CST>");
        strBufferTemporario.append(pszNodo_ICMSCST);
        strBufferTemporario.append("</CST>");

        // modBCST, vBCST, pICMSST and vICMSST are unconditional; pMVAST and pRedBCST are inserted
        // between them only when present.
        String pszNodo_ICMSModBCST = procurarTagPersistencia("ICMSModBCST", TagsPersistencia);
        strBufferTemporario.append("<modBCST>");
        strBufferTemporario.append(pszNodo_ICMSModBCST);
        strBufferTemporario.append("</modBCST>");

        String pszICMSMVAST = procurarTagPersistencia("ICMSpMVAST", TagsPersistencia);
        if (!(fnTaVazio(pszICMSMVAST))) {
            strBufferTemporario.append("<pMVAST>");
            strBufferTemporario.append(pszICMSMVAST);
            strBufferTemporario.append("</pMVAST>");
        }

        String pszICMSPREDBCST = procurarTagPersistencia("ICMSpRedBCST", TagsPersistencia);
        if (!(fnTaVazio(pszICMSPREDBCST))) {
            strBufferTemporario.append("<pRedBCST>");
            strBufferTemporario.append(pszICMSPREDBCST);
            strBufferTemporario.append("</pRedBCST>");
        }

        String pszNodo_ICMSvBCST = procurarTagPersistencia("ICMSvBCST", TagsPersistencia);
        strBufferTemporario.append("<vBCST>");
        strBufferTemporario.append(pszNodo_ICMSvBCST);
        strBufferTemporario.append("</vBCST>");

        String pszNodo_ICMSpICMSST = procurarTagPersistencia("ICMSpICMSST", TagsPersistencia);
        strBufferTemporario.append("<pICMSST>");
        strBufferTemporario.append(pszNodo_ICMSpICMSST);
        strBufferTemporario.append("</pICMSST>");

        String pszNodo_ICMSvICMSST = procurarTagPersistencia("ICMSvICMSST", TagsPersistencia);
        strBufferTemporario.append("<vICMSST>");
        strBufferTemporario.append(pszNodo_ICMSvICMSST);
        strBufferTemporario.append("</vICMSST>");

        // FCP-ST elements are tested one by one, as in ICMS10, and only from version 400 upward.
        if (Integer.parseInt(pszVersaoNT) >= 400) {
            String pszICMS30VBCFCPSTTag = procurarTagPersistencia("ICMSvBCFCPST", TagsPersistencia);
            if (!fnTaVazio(pszICMS30VBCFCPSTTag)) {
                strBufferTemporario.append("<vBCFCPST>");
                strBufferTemporario.append(pszICMS30VBCFCPSTTag);
                strBufferTemporario.append("</vBCFCPST>");
            }
            String pszICMS30PFCPSTTag = procurarTagPersistencia("ICMSpFCPST", TagsPersistencia);
            if (!fnTaVazio(pszICMS30PFCPSTTag)) {
                strBufferTemporario.append("<pFCPST>");
                strBufferTemporario.append(pszICMS30PFCPSTTag);
                strBufferTemporario.append("</pFCPST>");
            }
            String pszICMS30VFCPSTTag = procurarTagPersistencia("ICMSvFCPST", TagsPersistencia);
            if (!fnTaVazio(pszICMS30VFCPSTTag)) {
                strBufferTemporario.append("<vFCPST>");
                strBufferTemporario.append(pszICMS30VFCPSTTag);
                strBufferTemporario.append("</vFCPST>");
            }
        }

        String pszICMSVICMSDESON = procurarTagPersistencia("ICMSvICMSDeson", TagsPersistencia);
        String pszICMSMOTDESICMS = procurarTagPersistencia("ICMSmotDesICMS", TagsPersistencia);

        // The desoneration pair closes the group under the same both-or-neither rule as ICMS20.
        if (!(fnTaVazio(pszICMSVICMSDESON)) && !(fnTaVazio(pszICMSMOTDESICMS))) {
            strBufferTemporario.append("<vICMSDeson>");
            strBufferTemporario.append(pszICMSVICMSDESON);
            strBufferTemporario.append("</vICMSDeson>");

            strBufferTemporario.append("<motDesICMS>");
            strBufferTemporario.append(pszICMSMOTDESICMS);
            strBufferTemporario.append("</motDesICMS>");
        }

        strBufferTemporario.append("</ICMS30>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarICMS40</h1>
     * <p>
     * Generates the ICMS40 node
     *
     * @param TagsPersistencia Tags de persistencia
     * @return string xml
     */
    public String fnGerarICMS40(String TagsPersistencia[]) {
        // Needs no version value, so no Context is taken; it writes orig, CST and the optional
        // desoneration pair.
        StringBuffer strBufferTemporario = new StringBuffer();

        strBufferTemporario.append("<ICMS40>");

        String pszNodo_ICMSorig = procurarTagPersistencia("ICMSorig", TagsPersistencia);
        strBufferTemporario.append("<orig>");
        strBufferTemporario.append(pszNodo_ICMSorig);
        strBufferTemporario.append("</orig>");

        String pszNodo_ICMSCST = procurarTagPersistencia("ICMSCST", TagsPersistencia);
        strBufferTemporario.append("<CST>");
        strBufferTemporario.append(pszNodo_ICMSCST);
        strBufferTemporario.append("</CST>");


        String pszICMSVICMSDESON = procurarTagPersistencia("ICMSvICMSDeson", TagsPersistencia);
        String pszICMSMOTDESICMS = procurarTagPersistencia("ICMSmotDesICMS", TagsPersistencia);

        // Both desoneration values must be non-empty for either element to appear.
        if (!(fnTaVazio(pszICMSVICMSDESON)) && !(fnTaVazio(pszICMSMOTDESICMS))) {
            strBufferTemporario.append("<vICMSDeson>");
            strBufferTemporario.append(pszICMSVICMSDESON);
            strBufferTemporario.append("</vICMSDeson>");

            strBufferTemporario.append("<motDesICMS>");
            strBufferTemporario.append(pszICMSMOTDESICMS);
            strBufferTemporario.append("</motDesICMS>");
        }

        strBufferTemporario.append("</ICMS40>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarICMS51</h1>
     * <p>
     * Generates the ICMS51 node
     *
     * @param TagsPersistencia Tags de persistencia
     * @param pszContexto      Contexto de softwarehouse
     * @return string xml
     */
    public String fnGerarICMS51(String TagsPersistencia[], Context pszContexto) {
        // Every field after CST is optional and written only when its tag is non-empty, so an
        // ICMS51 group can be as short as orig and CST.
        String pszVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, pszContexto);
        StringBuffer strBufferTemporario = new StringBuffer();

        strBufferTemporario.append("<ICMS51>");

        String pszNodo_ICMSorig = procurarTagPersistencia("ICMSorig", TagsPersistencia);
        strBufferTemporario.append("<orig>");
        strBufferTemporario.append(pszNodo_ICMSorig);
        strBufferTemporario.append("</orig>");

        String pszNodo_ICMSCST = procurarTagPersistencia("ICMSCST", TagsPersistencia);
        strBufferTemporario.append("<CST>");
        strBufferTemporario.append(pszNodo_ICMSCST);
        strBufferTemporario.append("</CST>");

        // modBC, pRedBC, vBC and pICMS each have their own check, so any subset of them may
        // appear, always in this order.
        String pszICMSModBC = procurarTagPersistencia("ICMSModBC", TagsPersistencia);
        if (!(fnTaVazio(pszICMSModBC))) {
            strBufferTemporario.append("<modBC>");
            strBufferTemporario.append(pszICMSModBC);
            strBufferTemporario.append("</modBC>");
        }

        String pszICMSPredBC = procurarTagPersistencia("ICMSpRedBC", TagsPersistencia);
        if (!(fnTaVazio(pszICMSPredBC))) {
            strBufferTemporario.append("<pRedBC>");
            strBufferTemporario.append(pszICMSPredBC);
            strBufferTemporario.append("</pRedBC>");
        }

        String pszNodo_ICMSvBC = procurarTagPersistencia("ICMSvBC", TagsPersistencia);
        if (!(fnTaVazio(pszNodo_ICMSvBC))) {
            strBufferTemporario.append("<vBC>");
            strBufferTemporario.append(pszNodo_ICMSvBC);
            strBufferTemporario.append("</vBC>");
        }

        String pszNodo_ICMSpICMS = procurarTagPersistencia("ICMSpICMS", TagsPersistencia);
        if (!(fnTaVazio(pszNodo_ICMSpICMS))) {
            strBufferTemporario.append("<pICMS>");
            strBufferTemporario.append(pszNodo_ICMSpICMS);
            strBufferTemporario.append("</pICMS>");
        }

        // vICMSOp, pDif and vICMSDif come between pICMS and vICMS, each independent of the others.
        String pszNodo_ICMSvICMSOP = procurarTagPersistencia("ICMSvICMSOp", TagsPersistencia);
        if (!(fnTaVazio(pszNodo_ICMSvICMSOP))) {
            strBufferTemporario.append("<vICMSOp>");
            strBufferTemporario.append(pszNodo_ICMSvICMSOP);
            strBufferTemporario.append("</vICMSOp>");
        }

        String pszNodo_ICMSpDIF = procurarTagPersistencia("ICMSpDif", TagsPersistencia);
        if (!(fnTaVazio(pszNodo_ICMSpDIF))) {
            strBufferTemporario.append("<pDif>");
            strBufferTemporario.append(pszNodo_ICMSpDIF);
            strBufferTemporario.append("</pDif>");
        }

        String pszNodo_ICMSvICMSDIF = procurarTagPersistencia("ICMSvICMSDif", TagsPersistencia);
        if (!(fnTaVazio(pszNodo_ICMSvICMSDIF))) {
            strBufferTemporario.append("<vICMSDif>");
            strBufferTemporario.append(pszNodo_ICMSvICMSDIF);
            strBufferTemporario.append("</vICMSDif>");
        }

        String pszNodo_ICMSvICMS = procurarTagPersistencia("ICMSvICMS", TagsPersistencia);
        if (!(fnTaVazio(pszNodo_ICMSvICMS))) {
            strBufferTemporario.append("<vICMS>");
            strBufferTemporario.append(pszNodo_ICMSvICMS);
            strBufferTemporario.append("</vICMS>");
        }

        // The FCP elements are tested one by one, as in ICMS10, from version 400 upward.
        if (Integer.parseInt(pszVersaoNT) >= 400) {
            String pszICMS51VBCFCPTag = procurarTagPersistencia("ICMSvBCFCP", TagsPersistencia);
            if (!fnTaVazio(pszICMS51VBCFCPTag)) {
                strBufferTemporario.append("<vBCFCP>");
                strBufferTemporario.append(pszICMS51VBCFCPTag);
                strBufferTemporario.append("</vBCFCP>");
            }
            String pszICMS51PFCPTag = procurarTagPersistencia("ICMSpFCP", TagsPersistencia);
            if (!fnTaVazio(pszICMS51PFCPTag)) {
                strBufferTemporario.append("<pFCP>");
                strBufferTemporario.append(pszICMS51PFCPTag);
                strBufferTemporario.append("</pFCP>");
            }
            String pszICMS51VFCPTag = procurarTagPersistencia("ICMSvFCP", TagsPersistencia);
            if (!fnTaVazio(pszICMS51VFCPTag)) {
                strBufferTemporario.append("<vFCP>");
                strBufferTemporario.append(pszICMS51VFCPTag);
                strBufferTemporario.append("</vFCP>");
            }
        }

        strBufferTemporario.append("</ICMS51>");


        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarICMS60</h1>
     * <p>
     * Generates the ICMS60 node
     *
     * @param TagsPersistencia Tags de persistencia
     * @param pszContexto      Contexto de softwarehouse
     * @return string xml
     */
    public String fnGerarICMS60(String TagsPersistencia[], Context pszContexto) {
        // Retention values, retained FCP and effective values are three separate sections, each
        // with its own all-or-nothing test.
        String pszVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, pszContexto);

        StringBuffer strBufferTemporario = new StringBuffer();

        strBufferTemporario.append("<ICMS60>");

        String pszNodo_ICMSorig = procurarTagPersistencia("ICMSorig", TagsPersistencia);
        strBufferTemporario.append("<orig>");
        strBufferTemporario.append(pszNodo_ICMSorig);
        strBufferTemporario.append("</orig>");

        String pszNodo_ICMSCST = procurarTagPersistencia("ICMSCST", TagsPersistencia);
        strBufferTemporario.append("<CST>");
        strBufferTemporario.append(pszNodo_ICMSCST);
        strBufferTemporario.append("</CST>");


        String pszICMSVBCSTRet = procurarTagPersistencia("ICMSvBCSTRet", TagsPersistencia);
        String pszICMSVICMSSTRet = procurarTagPersistencia("ICMSvICMSSTRet", TagsPersistencia);

        // vBCSTRet and vICMSSTRet gate the retention block together; inside it the order is
        // vBCSTRet, pST from version 400 upward, optional vICMSSubstituto, then vICMSSTRet.
        if (!(fnTaVazio(pszICMSVBCSTRet)) && !(fnTaVazio(pszICMSVICMSSTRet))) {
            strBufferTemporario.append("<vBCSTRet>");
            strBufferTemporario.append(pszICMSVBCSTRet);
            strBufferTemporario.append("</vBCSTRet>");

            // pST has no emptiness check, so once both retention values are present and the
            // version is at least 400, pST appears even when ICMSpST is empty.
            if (Integer.parseInt(pszVersaoNT) >= 400) {
                String pszICMS60PSTTag = procurarTagPersistencia("ICMSpST", TagsPersistencia);
                strBufferTemporario.append("<pST>");
                strBufferTemporario.append(pszICMS60PSTTag);
                strBufferTemporario.append("</pST>");

            }

            String pszICMSvICMSSUBSTITUTO = procurarTagPersistencia("ICMSvICMSSubstituto", TagsPersistencia);
            if (!(fnTaVazio(pszICMSvICMSSUBSTITUTO))) {
                strBufferTemporario.append("<vICMSSubstituto>");
                strBufferTemporario.append(pszICMSvICMSSUBSTITUTO);
                strBufferTemporario.append("</vICMSSubstituto>");
            }

            strBufferTemporario.append("<vICMSSTRet>");
            strBufferTemporario.append(pszICMSVICMSSTRet);
            strBufferTemporario.append("</vICMSSTRet>");
        }

        if (Integer.parseInt(pszVersaoNT) >= 400) {
            String pszICMSVBCFCPSTRetTag = procurarTagPersistencia("ICMSvBCFCPSTRet", TagsPersistencia);
            String pszICMSPFCPSTRetTag = procurarTagPersistencia("ICMSpFCPSTRet", TagsPersistencia);
            String pszICMSVFCPSTRetTag = procurarTagPersistencia("ICMSvFCPSTRet", TagsPersistencia);
            // The retained FCP triple is all-or-nothing and sits outside the retention block, so
            // it can appear even when vBCSTRet is missing.
            if (!fnTaVazio(pszICMSVBCFCPSTRetTag) && !fnTaVazio(pszICMSPFCPSTRetTag) && !fnTaVazio(pszICMSVFCPSTRetTag)) {
                strBufferTemporario.append("<vBCFCPSTRet>");
                strBufferTemporario.append(pszICMSVBCFCPSTRetTag);
                strBufferTemporario.append("</vBCFCPSTRet>");
                strBufferTemporario.append("<pFCPSTRet>");
                strBufferTemporario.append(pszICMSPFCPSTRetTag);
                strBufferTemporario.append("</pFCPSTRet>");
                strBufferTemporario.append("<vFCPSTRet>");
                strBufferTemporario.append(pszICMSVFCPSTRetTag);
                strBufferTemporario.append("</vFCPSTRet>");
            }
            String pszICMS60PREDBCEFETTag = procurarTagPersistencia("ICMSpRedBCEfet", TagsPersistencia);
            String pszICMS60VBCEFETTag = procurarTagPersistencia("ICMSvBCEfet", TagsPersistencia);
            String pszICMS60PICMSEFETTag = procurarTagPersistencia("ICMSpICMSEfet", TagsPersistencia);
            String pszICMS60VICMSEFETTag = procurarTagPersistencia("ICMSvICMSEfet", TagsPersistencia);
            // The four effective-value tags must all be non-empty; any one missing drops the whole
            // set.
            if (!fnTaVazio(pszICMS60PREDBCEFETTag) && !fnTaVazio(pszICMS60VBCEFETTag) && !fnTaVazio(pszICMS60PICMSEFETTag) && !fnTaVazio(pszICMS60VICMSEFETTag)) {
                strBufferTemporario.append("<pRedBCEfet>");
                strBufferTemporario.append(pszICMS60PREDBCEFETTag);
                strBufferTemporario.append("</pRedBCEfet>");
                strBufferTemporario.append("<vBCEfet>");
                strBufferTemporario.append(pszICMS60VBCEFETTag);
                strBufferTemporario.append("</vBCEfet>");
                strBufferTemporario.append("<pICMSEfet>");
                strBufferTemporario.append(pszICMS60PICMSEFETTag);
                strBufferTemporario.append("</pICMSEfet>");
                strBufferTemporario.append("<vICMSEfet>");
                strBufferTemporario.append(pszICMS60VICMSEFETTag);
                strBufferTemporario.append("</vICMSEfet>");
            }
        }

        strBufferTemporario.append("</ICMS60>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarICMS70</h1>
     * <p>
     * Generates the ICMS70 node
     *
     * @param TagsPersistencia Tags de persistencia
     * @param pszContexto      Contexto de softwarehouse
     * @return string xml
     */
    public String fnGerarICMS70(String TagsPersistencia[], Context pszContexto) {
        // Combines ICMS20's mandatory pRedBC with ICMS10's substitution part; its FCP and FCP-ST
        // elements are each tested individually.
        String pszVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, pszContexto);
        StringBuffer strBufferTemporario = new StringBuffer();

        strBufferTemporario.append("<ICMS70>");

        String pszNodo_ICMSorig = procurarTagPersistencia("ICMSorig", TagsPersistencia);
        strBufferTemporario.append("<orig>");
        strBufferTemporario.append(pszNodo_ICMSorig);
        strBufferTemporario.append("</orig>");

        String pszNodo_ICMSCST = procurarTagPersistencia("ICMSCST", TagsPersistencia);
        strBufferTemporario.append("<CST>");
        strBufferTemporario.append(pszNodo_ICMSCST);
        strBufferTemporario.append("</CST>");

        String pszNodo_ICMSModBC = procurarTagPersistencia("ICMSModBC", TagsPersistencia);
        strBufferTemporario.append("<modBC>");
        strBufferTemporario.append(pszNodo_ICMSModBC);
        strBufferTemporario.append("</modBC>");

        // pRedBC is unconditional here, as in ICMS20.
        String pszICMSPREDBC = procurarTagPersistencia("ICMSpRedBC", TagsPersistencia);
        strBufferTemporario.append("<pRedBC>");
        strBufferTemporario.append(pszICMSPREDBC);
        strBufferTemporario.append("</pRedBC>");

        String pszNodo_ICMSvBC = procurarTagPersistencia("ICMSvBC", TagsPersistencia);
        strBufferTemporario.append("<vBC>");
        strBufferTemporario.append(pszNodo_ICMSvBC);
        strBufferTemporario.append("</vBC>");

        String pszNodo_ICMSpICMS = procurarTagPersistencia("ICMSpICMS", TagsPersistencia);
        strBufferTemporario.append("<pICMS>");
        strBufferTemporario.append(pszNodo_ICMSpICMS);
        strBufferTemporario.append("</pICMS>");

        String pszNodo_ICMSvICMS = procurarTagPersistencia("ICMSvICMS", TagsPersistencia);
        strBufferTemporario.append("<vICMS>");
        strBufferTemporario.append(pszNodo_ICMSvICMS);
        strBufferTemporario.append("</vICMS>");

        // FCP elements are independent, as in ICMS10, and only considered from version 400 upward.
        if (Integer.parseInt(pszVersaoNT) >= 400) {
            String pszICMS70VBCFCPTag = procurarTagPersistencia("ICMSvBCFCP", TagsPersistencia);
            if (!fnTaVazio(pszICMS70VBCFCPTag)) {
                strBufferTemporario.append("<vBCFCP>");
                strBufferTemporario.append(pszICMS70VBCFCPTag);
                strBufferTemporario.append("</vBCFCP>");
            }
            String pszICMS70PFCPTag = procurarTagPersistencia("ICMSpFCP", TagsPersistencia);
            if (!fnTaVazio(pszICMS70PFCPTag)) {
                strBufferTemporario.append("<pFCP>");
                strBufferTemporario.append(pszICMS70PFCPTag);
                strBufferTemporario.append("</pFCP>");
            }
            String pszICMS70VFCPTag = procurarTagPersistencia("ICMSvFCP", TagsPersistencia);
            if (!fnTaVazio(pszICMS70VFCPTag)) {
                strBufferTemporario.append("<vFCP>");
                strBufferTemporario.append(pszICMS70VFCPTag);
                strBufferTemporario.append("</vFCP>");
            }
        }

        // The substitution part follows the FCP block; only pMVAST and pRedBCST inside it are
        // optional.
        String pszNodo_ICMSModBCST = procurarTagPersistencia("ICMSModBCST", TagsPersistencia);
        strBufferTemporario.append("<modBCST>");
        strBufferTemporario.append(pszNodo_ICMSModBCST);
        strBufferTemporario.append("</modBCST>");

        String pszICMSMVAST = procurarTagPersistencia("ICMSpMVAST", TagsPersistencia);
        if (!(fnTaVazio(pszICMSMVAST))) {
            strBufferTemporario.append("<pMVAST>");
            strBufferTemporario.append(pszICMSMVAST);
            strBufferTemporario.append("</pMVAST>");
        }

        String pszICMSPREDBCST = procurarTagPersistencia("ICMSpRedBCST", TagsPersistencia);
        if (!(fnTaVazio(pszICMSPREDBCST))) {
            strBufferTemporario.append("<pRedBCST>");
            strBufferTemporario.append(pszICMSPREDBCST);
            strBufferTemporario.append("</pRedBCST>");
        }

        String pszNodo_ICMSvBCST = procurarTagPersistencia("ICMSvBCST", TagsPersistencia);
        strBufferTemporario.append("<vBCST>");
        strBufferTemporario.append(pszNodo_ICMSvBCST);
        strBufferTemporario.append("</vBCST>");

        String pszICMS70PICMSSTTag = procurarTagPersistencia("ICMSpICMSST", TagsPersistencia);
        strBufferTemporario.append("<pICMSST>");
        strBufferTemporario.append(pszICMS70PICMSSTTag);
        strBufferTemporario.append("</pICMSST>");

        String pszICMS70VICMSSTTag = procurarTagPersistencia("ICMSvICMSST", TagsPersistencia);
        strBufferTemporario.append("<vICMSST>");
        strBufferTemporario.append(pszICMS70VICMSSTTag);
        strBufferTemporario.append("</vICMSST>");

        // FCP-ST elements are again tested one by one from version 400 upward.
        if (Integer.parseInt(pszVersaoNT) >= 400) {
            String pszICMS70VBCFCPSTTag = procurarTagPersistencia("ICMSvBCFCPST", TagsPersistencia);
            if (!fnTaVazio(pszICMS70VBCFCPSTTag)) {
                strBufferTemporario.append("<vBCFCPST>");
                strBufferTemporario.append(pszICMS70VBCFCPSTTag);
                strBufferTemporario.append("</vBCFCPST>");
            }
            String pszICMS70PFCPSTTag = procurarTagPersistencia("ICMSpFCPST", TagsPersistencia);
            if (!fnTaVazio(pszICMS70PFCPSTTag)) {
                strBufferTemporario.append("<pFCPST>");
                strBufferTemporario.append(pszICMS70PFCPSTTag);
                strBufferTemporario.append("</pFCPST>");
            }
            String pszICMS70VFCPSTTag = procurarTagPersistencia("ICMSvFCPST", TagsPersistencia);
            if (!fnTaVazio(pszICMS70VFCPSTTag)) {
                strBufferTemporario.append("<vFCPST>");
                strBufferTemporario.append(pszICMS70VFCPSTTag);
                strBufferTemporario.append("</vFCPST>");
            }
        }

        String pszICMSVICMSDESON = procurarTagPersistencia("ICMSvICMSDeson", TagsPersistencia);
        String pszICMSMOTDESICMS = procurarTagPersistencia("ICMSmotDesICMS", TagsPersistencia);

        // The desoneration pair closes the group under the both-or-neither rule.
        if (!(fnTaVazio(pszICMSVICMSDESON)) && !(fnTaVazio(pszICMSMOTDESICMS))) {
            strBufferTemporario.append("<vICMSDeson>");
            strBufferTemporario.append(pszICMSVICMSDESON);
            strBufferTemporario.append("</vICMSDeson>");

            strBufferTemporario.append("<motDesICMS>");
            strBufferTemporario.append(pszICMSMOTDESICMS);
            strBufferTemporario.append("</motDesICMS>");
        }

        strBufferTemporario.append("</ICMS70>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarICMS90</h1>
     * <p>
     * Generates the ICMS90 node
     *
     * @param TagsPersistencia Tags de persistencia
     * @param pszContexto      Contexto de softwarehouse
     * @return string xml
     */
    public String fnGerarICMS90(String TagsPersistencia[], Context pszContexto) {
        // Every section here is optional: own operation, FCP, substitution, FCP-ST and
        // desoneration each need their full set of tags, so with only orig and CST set the group
        // contains just those two elements.
        String pszVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, pszContexto);
        StringBuffer strBufferTemporario = new StringBuffer();

        strBufferTemporario.append("<ICMS90>");

        String pszNodo_ICMSorig = procurarTagPersistencia("ICMSorig", TagsPersistencia);
        strBufferTemporario.append("<orig>");
        strBufferTemporario.append(pszNodo_ICMSorig);
        strBufferTemporario.append("</orig>");

        String pszNodo_ICMSCST = procurarTagPersistencia("ICMSCST", TagsPersistencia);
        strBufferTemporario.append("<CST>");
        strBufferTemporario.append(pszNodo_ICMSCST);
        strBufferTemporario.append("</CST>");

        String pszNodo_ICMSModBC = procurarTagPersistencia("ICMSModBC", TagsPersistencia);
        String pszNodo_ICMSvBC = procurarTagPersistencia("ICMSvBC", TagsPersistencia);
        String pszNodo_ICMSpICMS = procurarTagPersistencia("ICMSpICMS", TagsPersistencia);
        String pszNodo_ICMSvICMS = procurarTagPersistencia("ICMSvICMS", TagsPersistencia);
        // modBC, vBC, pICMS and vICMS must all be non-empty for the own-operation section to
        // appear; in the output pRedBC sits between vBC and pICMS and is its only optional member.
        if (!fnTaVazio(pszNodo_ICMSModBC) && !fnTaVazio(pszNodo_ICMSvBC) && !fnTaVazio(pszNodo_ICMSpICMS) && !fnTaVazio(pszNodo_ICMSvICMS)) {
            strBufferTemporario.append("<modBC>");
            strBufferTemporario.append(pszNodo_ICMSModBC);
            strBufferTemporario.append("</modBC>");
            strBufferTemporario.append("<vBC>");
            strBufferTemporario.append(pszNodo_ICMSvBC);
            strBufferTemporario.append("</vBC>");
            String pszNodo_ICMSPREDBC = procurarTagPersistencia("ICMSpRedBC", TagsPersistencia);
            if (!(fnTaVazio(pszNodo_ICMSPREDBC))) {
                strBufferTemporario.append("<pRedBC>");
                strBufferTemporario.append(pszNodo_ICMSPREDBC);
                strBufferTemporario.append("</pRedBC>");
            }
            strBufferTemporario.append("<pICMS>");
            strBufferTemporario.append(pszNodo_ICMSpICMS);
            strBufferTemporario.append("</pICMS>");
            strBufferTemporario.append("<vICMS>");
            strBufferTemporario.append(pszNodo_ICMSvICMS);
            strBufferTemporario.append("</vICMS>");

        }

        // Unlike ICMS10, the FCP elements here are all-or-nothing: vBCFCP, pFCP and vFCP must all
        // be present.
        if (Integer.parseInt(pszVersaoNT) >= 400) {
            String pszICMS90VBCFCPTag = procurarTagPersistencia("ICMSvBCFCP", TagsPersistencia);
            String pszICMS90PFCPTag = procurarTagPersistencia("ICMSpFCP", TagsPersistencia);
            String pszICMS90VFCPTag = procurarTagPersistencia("ICMSvFCP", TagsPersistencia);
            if (!fnTaVazio(pszICMS90VBCFCPTag) && !fnTaVazio(pszICMS90PFCPTag) && !fnTaVazio(pszICMS90VFCPTag)) {
                strBufferTemporario.append("<vBCFCP>");
                strBufferTemporario.append(pszICMS90VBCFCPTag);
                strBufferTemporario.append("</vBCFCP>");
                strBufferTemporario.append("<pFCP>");
                strBufferTemporario.append(pszICMS90PFCPTag);
                strBufferTemporario.append("</pFCP>");
                strBufferTemporario.append("<vFCP>");
                strBufferTemporario.append(pszICMS90VFCPTag);
                strBufferTemporario.append("</vFCP>");
            }
        }

        String pszNodo_ICMSModBCST = procurarTagPersistencia("ICMSModBCST", TagsPersistencia);
        String pszNodo_ICMSvBCST = procurarTagPersistencia("ICMSvBCST", TagsPersistencia);
        String pszNodo_ICMSpICMSST = procurarTagPersistencia("ICMSpICMSST", TagsPersistencia);
        String pszNodo_ICMSvICMSST = procurarTagPersistencia("ICMSvICMSST", TagsPersistencia);

        // The substitution section needs modBCST, vBCST, pICMSST and vICMSST together; pMVAST and
        // pRedBCST are read only once that test has passed and are then added when present.
        if (!fnTaVazio(pszNodo_ICMSModBCST) && !fnTaVazio(pszNodo_ICMSvBCST) && !fnTaVazio(pszNodo_ICMSpICMSST) && !fnTaVazio(pszNodo_ICMSvICMSST)) {
            strBufferTemporario.append("<modBCST>");
            strBufferTemporario.append(pszNodo_ICMSModBCST);
            strBufferTemporario.append("</modBCST>");

            String pszICMSMVAST = procurarTagPersistencia("ICMSpMVAST", TagsPersistencia);
            String pszICMSPREDBCST = procurarTagPersistencia("ICMSpRedBCST", TagsPersistencia);
            if (!(fnTaVazio(pszICMSMVAST))) {
                strBufferTemporario.append("<pMVAST>");
                strBufferTemporario.append(pszICMSMVAST);
                strBufferTemporario.append("</pMVAST>");
            }

            if (!(fnTaVazio(pszICMSPREDBCST))) {
                strBufferTemporario.append("<pRedBCST>");
                strBufferTemporario.append(pszICMSPREDBCST);
                strBufferTemporario.append("</pRedBCST>");
            }

            strBufferTemporario.append("<vBCST>");
            strBufferTemporario.append(pszNodo_ICMSvBCST);
            strBufferTemporario.append("</vBCST>");

            strBufferTemporario.append("<pICMSST>");
            strBufferTemporario.append(pszNodo_ICMSpICMSST);
            strBufferTemporario.append("</pICMSST>");

            strBufferTemporario.append("<vICMSST>");
            strBufferTemporario.append(pszNodo_ICMSvICMSST);
            strBufferTemporario.append("</vICMSST>");


        }

        // The FCP-ST triple is likewise all-or-nothing from version 400 upward.
        if (Integer.parseInt(pszVersaoNT) >= 400) {
            String pszICMS90VBCFCPSTTag = procurarTagPersistencia("ICMSvBCFCPST", TagsPersistencia);
            String pszICMS90PFCPSTTag = procurarTagPersistencia("ICMSpFCPST", TagsPersistencia);
            String pszICMS90VFCPSTTag = procurarTagPersistencia("ICMSvFCPST", TagsPersistencia);
            if (!fnTaVazio(pszICMS90VBCFCPSTTag) && !fnTaVazio(pszICMS90PFCPSTTag) && !fnTaVazio(pszICMS90VFCPSTTag)) {
                strBufferTemporario.append("<vBCFCPST>");
                strBufferTemporario.append(pszICMS90VBCFCPSTTag);
                strBufferTemporario.append("</vBCFCPST>");
                strBufferTemporario.append("<pFCPST>");
                strBufferTemporario.append(pszICMS90PFCPSTTag);
                strBufferTemporario.append("</pFCPST>");
                strBufferTemporario.append("<vFCPST>");
                strBufferTemporario.append(pszICMS90VFCPSTTag);
                strBufferTemporario.append("</vFCPST>");
            }
        }

        String pszICMSVICMSDESON = procurarTagPersistencia("ICMSvICMSDeson", TagsPersistencia);
        String pszICMSMOTDESICMS = procurarTagPersistencia("ICMSmotDesICMS", TagsPersistencia);

        // The desoneration pair closes the group under the both-or-neither rule.
        if (!(fnTaVazio(pszICMSVICMSDESON)) && !(fnTaVazio(pszICMSMOTDESICMS))) {
            strBufferTemporario.append("<vICMSDeson>");
            strBufferTemporario.append(pszICMSVICMSDESON);
            strBufferTemporario.append("</vICMSDeson>");

            strBufferTemporario.append("<motDesICMS>");
            strBufferTemporario.append(pszICMSMOTDESICMS);
            strBufferTemporario.append("</motDesICMS>");
        }

        strBufferTemporario.append("</ICMS90>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarICMSPart</h1>
     * <p>
     * Generates the ICMSPart node
     *
     * @param TagsPersistencia Tags de persistencia
     * @return string xml
     */
    public String fnGerarICMSPart(String TagsPersistencia[]) {
        // Writes a fixed sequence with no version handling; pRedBC, pMVAST and pRedBCST are
        // optional and every other element is unconditional.
        StringBuffer strBufferTemporario = new StringBuffer();

        strBufferTemporario.append("<ICMSPart>");

        String pszNodo_ICMSorig = procurarTagPersistencia("ICMSorig", TagsPersistencia);
        strBufferTemporario.append("<orig>");
        strBufferTemporario.append(pszNodo_ICMSorig);
        strBufferTemporario.append("</orig>");

        String pszNodo_ICMSCST = procurarTagPersistencia("ICMSCST", TagsPersistencia);
        strBufferTemporario.append("<CST>");
        strBufferTemporario.append(pszNodo_ICMSCST);
        strBufferTemporario.append("</CST>");

        String pszNodo_ICMSModBC = procurarTagPersistencia("ICMSModBC", TagsPersistencia);
        strBufferTemporario.append("<modBC>");
        strBufferTemporario.append(pszNodo_ICMSModBC);
        strBufferTemporario.append("</modBC>");

        String pszNodo_ICMSvBC = procurarTagPersistencia("ICMSvBC", TagsPersistencia);
        strBufferTemporario.append("<vBC>");
        strBufferTemporario.append(pszNodo_ICMSvBC);
        strBufferTemporario.append("</vBC>");

        // pRedBC sits between vBC and pICMS and appears only when its tag is non-empty.
        String pszICMSPREDBC = procurarTagPersistencia("ICMSpRedBC", TagsPersistencia);
        if (!(fnTaVazio(pszICMSPREDBC))) {
            strBufferTemporario.append("<pRedBC>");
            strBufferTemporario.append(pszICMSPREDBC);
            strBufferTemporario.append("</pRedBC>");
        }

        String pszNodo_ICMSpICMS = procurarTagPersistencia("ICMSpICMS", TagsPersistencia);
        strBufferTemporario.append("<pICMS>");
        strBufferTemporario.append(pszNodo_ICMSpICMS);
        strBufferTemporario.append("</pICMS>");

        String pszNodo_ICMSvICMS = procurarTagPersistencia("ICMSvICMS", TagsPersistencia);
        strBufferTemporario.append("<vICMS>");
        strBufferTemporario.append(pszNodo_ICMSvICMS);
        strBufferTemporario.append("</vICMS>");

        String pszNodo_ICMSModBCST = procurarTagPersistencia("ICMSModBCST", TagsPersistencia);
        strBufferTemporario.append("<modBCST>");
        strBufferTemporario.append(pszNodo_ICMSModBCST);
        strBufferTemporario.append("</modBCST>");

        String pszICMSMVAST = procurarTagPersistencia("ICMSpMVAST", TagsPersistencia);
        if (!(fnTaVazio(pszICMSMVAST))) {
            strBufferTemporario.append("<pMVAST>");
            strBufferTemporario.append(pszICMSMVAST);
            strBufferTemporario.append("</pMVAST>");
        }

        String pszICMSPREDBCST = procurarTagPersistencia("ICMSpRedBCST", TagsPersistencia);
        if (!(fnTaVazio(pszICMSPREDBCST))) {
            strBufferTemporario.append("<pRedBCST>");
            strBufferTemporario.append(pszICMSPREDBCST);
            strBufferTemporario.append("</pRedBCST>");
        }

        String pszNodo_ICMSvBCST = procurarTagPersistencia("ICMSvBCST", TagsPersistencia);
        strBufferTemporario.append("<vBCST>");
        strBufferTemporario.append(pszNodo_ICMSvBCST);
        strBufferTemporario.append("</vBCST>");

        String pszICMSICMSST = procurarTagPersistencia("ICMSpICMSST", TagsPersistencia);
        strBufferTemporario.append("<pICMSST>");
        strBufferTemporario.append(pszICMSICMSST);
        strBufferTemporario.append("</pICMSST>");

        String pszNodo_ICMSvICMSST = procurarTagPersistencia("ICMSvICMSST", TagsPersistencia);
        strBufferTemporario.append("<vICMSST>");
        strBufferTemporario.append(pszNodo_ICMSvICMSST);
        strBufferTemporario.append("</vICMSST>");

        // pBCOp and UFST close the group and are written unconditionally.
        String pszNodo_ICMSpBCOP = procurarTagPersistencia("ICMSpBCOp", TagsPersistencia);
        strBufferTemporario.append("<pBCOp>");
        strBufferTemporario.append(pszNodo_ICMSpBCOP);
        strBufferTemporario.append("</pBCOp>");

        String pszNodo_ICMSUFST = procurarTagPersistencia("ICMSUFST", TagsPersistencia);
        strBufferTemporario.append("<UFST>");
        strBufferTemporario.append(pszNodo_ICMSUFST);
        strBufferTemporario.append("</UFST>");

        strBufferTemporario.append("</ICMSPart>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarICMSST</h1>
     * <p>
     * Generates the ICMSST node
     *
     * @param TagsPersistencia Tags de persistencia
     * @return string xml
     */
    public String fnGerarICMSST(String TagsPersistencia[]) {
        // All six children are unconditional and no version or FCP handling applies, so each tag
        // is written as found, even when empty.
        StringBuffer strBufferTemporario = new StringBuffer();

        strBufferTemporario.append("<ICMSST>");

        String pszNodo_ICMSorig = procurarTagPersistencia("ICMSorig", TagsPersistencia);
        strBufferTemporario.append("<orig>");
        strBufferTemporario.append(pszNodo_ICMSorig);
        strBufferTemporario.append("</orig>");

        String pszNodo_ICMSCST = procurarTagPersistencia("ICMSCST", TagsPersistencia);
        strBufferTemporario.append("<CST>");
        strBufferTemporario.append(pszNodo_ICMSCST);
        strBufferTemporario.append("</CST>");

        String pszNodo_ICMSvBCSTRet = procurarTagPersistencia("ICMSvBCSTRet", TagsPersistencia);
        strBufferTemporario.append("<vBCSTRet>");
        strBufferTemporario.append(pszNodo_ICMSvBCSTRet);
        strBufferTemporario.append("</vBCSTRet>");

        String pszNodo_ICMSvICMSSTRet = procurarTagPersistencia("ICMSvICMSSTRet", TagsPersistencia);
        strBufferTemporario.append("<vICMSSTRet>");
        strBufferTemporario.append(pszNodo_ICMSvICMSSTRet);
        strBufferTemporario.append("</vICMSSTRet>");

        String pszNodo_ICMSvBCSTDest = procurarTagPersistencia("ICMSvBCSTDest", TagsPersistencia);
        strBufferTemporario.append("<vBCSTDest>");
        strBufferTemporario.append(pszNodo_ICMSvBCSTDest);
        strBufferTemporario.append("</vBCSTDest>");

        String pszNodo_ICMSvICMSSTDest = procurarTagPersistencia("ICMSvICMSSTDest", TagsPersistencia);
        strBufferTemporario.append("<vICMSSTDest>");
        strBufferTemporario.append(pszNodo_ICMSvICMSSTDest);
        strBufferTemporario.append("</vICMSSTDest>");

        strBufferTemporario.append("</ICMSST>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarICMSSN101</h1>
     * <p>
     * Generates the ICMSSN101 node
     *
     * @param TagsPersistencia Tags de persistencia
     * @return string xml
     */
    public String fnGerarICMSSN101(String TagsPersistencia[]) {
        // The SN groups write CSOSN from ICMSCSOSN where the other groups write CST from ICMSCST,
        // so the tag array has to carry the key matching the chosen group. Here pCredSN and
        // vCredICMSSN are both unconditional.
        StringBuffer strBufferTemporario = new StringBuffer();

        strBufferTemporario.append("<ICMSSN101>");

        String pszNodo_ICMSorig = procurarTagPersistencia("ICMSorig", TagsPersistencia);
        strBufferTemporario.append("<orig>");
        strBufferTemporario.append(pszNodo_ICMSorig);
        strBufferTemporario.append("</orig>");

        String pszNodo_ICMSCSOSN = procurarTagPersistencia("ICMSCSOSN", TagsPersistencia);
        strBufferTemporario.append("<CSOSN>");
        strBufferTemporario.append(pszNodo_ICMSCSOSN);
        strBufferTemporario.append("</CSOSN>");

        String pszNodo_ICMSpCREDSN = procurarTagPersistencia("ICMSpCredSN", TagsPersistencia);
        strBufferTemporario.append("<pCredSN>");
        strBufferTemporario.append(pszNodo_ICMSpCREDSN);
        strBufferTemporario.append("</pCredSN>");

        String pszNodo_ICMSvCREDICMSSN = procurarTagPersistencia("ICMSvCredICMSSN", TagsPersistencia);
        strBufferTemporario.append("<vCredICMSSN>");
        strBufferTemporario.append(pszNodo_ICMSvCREDICMSSN);
        strBufferTemporario.append("</vCredICMSSN>");

        strBufferTemporario.append("</ICMSSN101>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarICMSSN102</h1>
     * <p>
     * Generates the ICMSSN102 node
     *
     * @param TagsPersistencia Tags de persistencia
     * @return string xml
     */
    public String fnGerarICMSSN102(String TagsPersistencia[]) {
        // The shortest group: only orig and CSOSN are written, and any other ICMS tags in the
        // array are ignored.
        StringBuffer strBufferTemporario = new StringBuffer();

        strBufferTemporario.append("<ICMSSN102>");

        String pszNodo_ICMSorig = procurarTagPersistencia("ICMSorig", TagsPersistencia);
        strBufferTemporario.append("<orig>");
        strBufferTemporario.append(pszNodo_ICMSorig);
        strBufferTemporario.append("</orig>");

        String pszNodo_ICMSCSOSN = procurarTagPersistencia("ICMSCSOSN", TagsPersistencia);
        strBufferTemporario.append("<CSOSN>");
        strBufferTemporario.append(pszNodo_ICMSCSOSN);
        strBufferTemporario.append("</CSOSN>");

        strBufferTemporario.append("</ICMSSN102>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarICMSSN201</h1>
     * <p>
     * Generates the ICMSSN201 node
     *
     * @param TagsPersistencia Tags de persistencia
     * @param pszContexto      Contexto de softwarehouse
     * @return string xml
     */
    public String fnGerarICMSSN201(String TagsPersistencia[], Context pszContexto) {
        // Writes the substitution part as ICMS30 does, plus the credit fields, which appear only
        // from version 400 upward.
        String pszVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, pszContexto);
        StringBuffer strBufferTemporario = new StringBuffer();

        strBufferTemporario.append("<ICMSSN201>");

        String pszNodo_ICMSorig = procurarTagPersistencia("ICMSorig", TagsPersistencia);
        strBufferTemporario.append("<orig>");
        strBufferTemporario.append(pszNodo_ICMSorig);
        strBufferTemporario.append("</orig>");

        String pszNodo_ICMSCSOSN = procurarTagPersistencia("ICMSCSOSN", TagsPersistencia);
        strBufferTemporario.append("<CSOSN>");
        strBufferTemporario.append(pszNodo_ICMSCSOSN);
        strBufferTemporario.append("</CSOSN>");


        // modBCST, vBCST, pICMSST and vICMSST are unconditional; pMVAST and pRedBCST are optional.
        String pszNodo_ICMSModBCST = procurarTagPersistencia("ICMSModBCST", TagsPersistencia);
        strBufferTemporario.append("<modBCST>");
        strBufferTemporario.append(pszNodo_ICMSModBCST);
        strBufferTemporario.append("</modBCST>");

        String pszICMSMVAST = procurarTagPersistencia("ICMSpMVAST", TagsPersistencia);
        if (!(fnTaVazio(pszICMSMVAST))) {
            strBufferTemporario.append("<pMVAST>");
            strBufferTemporario.append(pszICMSMVAST);
            strBufferTemporario.append("</pMVAST>");
        }

        String pszICMSPREDBCST = procurarTagPersistencia("ICMSpRedBCST", TagsPersistencia);
        if (!(fnTaVazio(pszICMSPREDBCST))) {
            strBufferTemporario.append("<pRedBCST>");
            strBufferTemporario.append(pszICMSPREDBCST);
            strBufferTemporario.append("</pRedBCST>");
        }

        String pszNodo_ICMSvBCST = procurarTagPersistencia("ICMSvBCST", TagsPersistencia);
        strBufferTemporario.append("<vBCST>");
        strBufferTemporario.append(pszNodo_ICMSvBCST);
        strBufferTemporario.append("</vBCST>");

        String pszICMSICMSST = procurarTagPersistencia("ICMSpICMSST", TagsPersistencia);
        strBufferTemporario.append("<pICMSST>");
        strBufferTemporario.append(pszICMSICMSST);
        strBufferTemporario.append("</pICMSST>");

        String pszNodo_ICMSvICMSST = procurarTagPersistencia("ICMSvICMSST", TagsPersistencia);
        strBufferTemporario.append("<vICMSST>");
        strBufferTemporario.append(pszNodo_ICMSvICMSST);
        strBufferTemporario.append("</vICMSST>");

        // FCP-ST elements are tested one by one from version 400 upward.
        if (Integer.parseInt(pszVersaoNT) >= 400) {
            String pszICMSVBCFCPSTTag = procurarTagPersistencia("ICMSvBCFCPST", TagsPersistencia);
            if (!fnTaVazio(pszICMSVBCFCPSTTag)) {
                strBufferTemporario.append("<vBCFCPST>");
                strBufferTemporario.append(pszICMSVBCFCPSTTag);
                strBufferTemporario.append("</vBCFCPST>");
            }
            String pszICMSPFCPSTTag = procurarTagPersistencia("ICMSpFCPST", TagsPersistencia);
            if (!fnTaVazio(pszICMSPFCPSTTag)) {
                strBufferTemporario.append("<pFCPST>");
                strBufferTemporario.append(pszICMSPFCPSTTag);
                strBufferTemporario.append("</pFCPST>");
            }
            String pszICMSVFCPSTTag = procurarTagPersistencia("ICMSvFCPST", TagsPersistencia);
            if (!fnTaVazio(pszICMSVFCPSTTag)) {
                strBufferTemporario.append("<vFCPST>");
                strBufferTemporario.append(pszICMSVFCPSTTag);
                strBufferTemporario.append("</vFCPST>");
            }
            // pCredSN and vCredICMSSN sit inside the version branch and have no emptiness check,
            // so below 400 they never appear and from 400 upward they always do, after the FCP-ST
            // elements. With VersaoNT "310" neither is written.
            String pszICMSPCREDSN = procurarTagPersistencia("ICMSpCredSN", TagsPersistencia);
            strBufferTemporario.append("<pCredSN>");
            strBufferTemporario.append(pszICMSPCREDSN);
            strBufferTemporario.append("</pCredSN>");

            String pszICMSVCREDICMSSN = procurarTagPersistencia("ICMSvCredICMSSN", TagsPersistencia);
            strBufferTemporario.append("<vCredICMSSN>");
            strBufferTemporario.append(pszICMSVCREDICMSSN);
            strBufferTemporario.append("</vCredICMSSN>");

        }

        strBufferTemporario.append("</ICMSSN201>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarICMSSN202</h1>
     * <p>
     * Generates the ICMSSN202 node
     *
     * @param TagsPersistencia Tags de persistencia
     * @param pszContexto      Contexto de softwarehouse
     * @return string xml
     */
    public String fnGerarICMSSN202(String TagsPersistencia[], Context pszContexto) {
        // Same as ICMSSN201 without the credit fields.
        String pszVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, pszContexto);
        StringBuffer strBufferTemporario = new StringBuffer();

        strBufferTemporario.append("<ICMSSN202>");

        String pszNodo_ICMSorig = procurarTagPersistencia("ICMSorig", TagsPersistencia);
        strBufferTemporario.append("<orig>");
        strBufferTemporario.append(pszNodo_ICMSorig);
        strBufferTemporario.append("</orig>");

        String pszNodo_ICMSCSOSN = procurarTagPersistencia("ICMSCSOSN", TagsPersistencia);
        strBufferTemporario.append("<CSOSN>");
        strBufferTemporario.append(pszNodo_ICMSCSOSN);
        strBufferTemporario.append("</CSOSN>");


        String pszNodo_ICMSModBCST = procurarTagPersistencia("ICMSModBCST", TagsPersistencia);
        strBufferTemporario.append("<modBCST>");
        strBufferTemporario.append(pszNodo_ICMSModBCST);
        strBufferTemporario.append("</modBCST>");

        String pszICMSMVAST = procurarTagPersistencia("ICMSpMVAST", TagsPersistencia);
        if (!(fnTaVazio(pszICMSMVAST))) {
            strBufferTemporario.append("<pMVAST>");
            strBufferTemporario.append(pszICMSMVAST);
            strBufferTemporario.append("</pMVAST>");
        }

        String pszICMSPREDBCST = procurarTagPersistencia("ICMSpRedBCST", TagsPersistencia);
        if (!(fnTaVazio(pszICMSPREDBCST))) {
            strBufferTemporario.append("<pRedBCST>");
            strBufferTemporario.append(pszICMSPREDBCST);
            strBufferTemporario.append("</pRedBCST>");
        }

        String pszNodo_ICMSvBCST = procurarTagPersistencia("ICMSvBCST", TagsPersistencia);
        strBufferTemporario.append("<vBCST>");
        strBufferTemporario.append(pszNodo_ICMSvBCST);
        strBufferTemporario.append("</vBCST>");

        String pszICMSICMSST = procurarTagPersistencia("ICMSpICMSST", TagsPersistencia);
        strBufferTemporario.append("<pICMSST>");
        strBufferTemporario.append(pszICMSICMSST);
        strBufferTemporario.append("</pICMSST>");

        String pszNodo_ICMSvICMSST = procurarTagPersistencia("ICMSvICMSST", TagsPersistencia);
        strBufferTemporario.append("<vICMSST>");
        strBufferTemporario.append(pszNodo_ICMSvICMSST);
        strBufferTemporario.append("</vICMSST>");

        // FCP-ST elements are tested one by one from version 400 upward, after vICMSST.
        if (Integer.parseInt(pszVersaoNT) >= 400) {
            String pszICMSVBCFCPSTTag = procurarTagPersistencia("ICMSvBCFCPST", TagsPersistencia);
            if (!fnTaVazio(pszICMSVBCFCPSTTag)) {
                strBufferTemporario.append("<vBCFCPST>");
                strBufferTemporario.append(pszICMSVBCFCPSTTag);
                strBufferTemporario.append("</vBCFCPST>");
            }
            String pszICMSPFCPSTTag = procurarTagPersistencia("ICMSpFCPST", TagsPersistencia);
            if (!fnTaVazio(pszICMSPFCPSTTag)) {
                strBufferTemporario.append("<pFCPST>");
                strBufferTemporario.append(pszICMSPFCPSTTag);
                strBufferTemporario.append("</pFCPST>");
            }
            String pszICMSVFCPSTTag = procurarTagPersistencia("ICMSvFCPST", TagsPersistencia);
            if (!fnTaVazio(pszICMSVFCPSTTag)) {
                strBufferTemporario.append("<vFCPST>");
                strBufferTemporario.append(pszICMSVFCPSTTag);
                strBufferTemporario.append("</vFCPST>");
            }
        }

        strBufferTemporario.append("</ICMSSN202>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarICMSSN500</h1>
     * <p>
     * Generates the ICMSSN500 node
     *
     * @param TagsPersistencia Tags de persistencia
     * @param pszContexto      Contexto de softwarehouse
     * @return string xml
     */
    public String fnGerarICMSSN500(String TagsPersistencia[], Context pszContexto) {
        // Mirrors ICMS60 with CSOSN in place of CST: retention block, retained FCP triple and
        // effective-value set, each with its own all-or-nothing test.
        String pszVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, pszContexto);
        StringBuffer strBufferTemporario = new StringBuffer();

        strBufferTemporario.append("<ICMSSN500>");

        String pszNodo_ICMSorig = procurarTagPersistencia("ICMSorig", TagsPersistencia);
        strBufferTemporario.append("<orig>");
        strBufferTemporario.append(pszNodo_ICMSorig);
        strBufferTemporario.append("</orig>");

        String pszNodo_ICMSCSOSN = procurarTagPersistencia("ICMSCSOSN", TagsPersistencia);
        strBufferTemporario.append("<CSOSN>");
        strBufferTemporario.append(pszNodo_ICMSCSOSN);
        strBufferTemporario.append("</CSOSN>");

        String pszICMSVBCSTRet = procurarTagPersistencia("ICMSvBCSTRet", TagsPersistencia);
        String pszICMSVICMSSTRet = procurarTagPersistencia("ICMSvICMSSTRet", TagsPersistencia);
        // Both retention values must be non-empty for the block to appear.
        if (!(fnTaVazio(pszICMSVBCSTRet)) && !(fnTaVazio(pszICMSVICMSSTRet))) {
            strBufferTemporario.append("<vBCSTRet>");
            strBufferTemporario.append(pszICMSVBCSTRet);
            strBufferTemporario.append("</vBCSTRet>");

            // As in ICMS60, pST has no emptiness check once the retention block and version 400
            // apply.
            if (Integer.parseInt(pszVersaoNT) >= 400) {
                String pszICMSN500PST = procurarTagPersistencia("ICMSpST", TagsPersistencia);
                strBufferTemporario.append("<pST>");
                strBufferTemporario.append(pszICMSN500PST);
                strBufferTemporario.append("</pST>");
            }

            String pszICMSvICMSSUBSTITUTO = procurarTagPersistencia("ICMSvICMSSubstituto", TagsPersistencia);
            if (!(fnTaVazio(pszICMSvICMSSUBSTITUTO))) {
                strBufferTemporario.append("<vICMSSubstituto>");
                strBufferTemporario.append(pszICMSvICMSSUBSTITUTO);
                strBufferTemporario.append("</vICMSSubstituto>");
            }

            strBufferTemporario.append("<vICMSSTRet>");
            strBufferTemporario.append(pszICMSVICMSSTRet);
            strBufferTemporario.append("</vICMSSTRet>");
        }

        // The retained FCP triple and the effective-value set are independent of the retention
        // block and of each other.
        if (Integer.parseInt(pszVersaoNT) >= 400) {
            String pszICMSVBCFCPSTRetTag = procurarTagPersistencia("ICMSvBCFCPSTRet", TagsPersistencia);
            String pszICMSPFCPSTRetTag = procurarTagPersistencia("ICMSpFCPSTRet", TagsPersistencia);
            String pszICMSVFCPSTRetTag = procurarTagPersistencia("ICMSvFCPSTRet", TagsPersistencia);
            if (!fnTaVazio(pszICMSVBCFCPSTRetTag) && !fnTaVazio(pszICMSPFCPSTRetTag) && !fnTaVazio(pszICMSVFCPSTRetTag)) {
                strBufferTemporario.append("<vBCFCPSTRet>");
                strBufferTemporario.append(pszICMSVBCFCPSTRetTag);
                strBufferTemporario.append("</vBCFCPSTRet>");
                strBufferTemporario.append("<pFCPSTRet>");
                strBufferTemporario.append(pszICMSPFCPSTRetTag);
                strBufferTemporario.append("</pFCPSTRet>");
                strBufferTemporario.append("<vFCPSTRet>");
                strBufferTemporario.append(pszICMSVFCPSTRetTag);
                strBufferTemporario.append("</vFCPSTRet>");
            }
            String pszICMSPREDBCEFETTag = procurarTagPersistencia("ICMSpRedBCEfet", TagsPersistencia);
            String pszICMSVBCEFETTag = procurarTagPersistencia("ICMSvBCEfet", TagsPersistencia);
            String pszICMSPICMSEFETTag = procurarTagPersistencia("ICMSpICMSEfet", TagsPersistencia);
            String pszICMSVICMSEFETTag = procurarTagPersistencia("ICMSvICMSEfet", TagsPersistencia);
            if (!fnTaVazio(pszICMSPREDBCEFETTag) && !fnTaVazio(pszICMSVBCEFETTag) && !fnTaVazio(pszICMSPICMSEFETTag) && !fnTaVazio(pszICMSVICMSEFETTag)) {
                strBufferTemporario.append("<pRedBCEfet>");
                strBufferTemporario.append(pszICMSPREDBCEFETTag);
                strBufferTemporario.append("</pRedBCEfet>");
                strBufferTemporario.append("<vBCEfet>");
                strBufferTemporario.append(pszICMSVBCEFETTag);
                strBufferTemporario.append("</vBCEfet>");
                strBufferTemporario.append("<pICMSEfet>");
                strBufferTemporario.append(pszICMSPICMSEFETTag);
                strBufferTemporario.append("</pICMSEfet>");
                strBufferTemporario.append("<vICMSEfet>");
                strBufferTemporario.append(pszICMSVICMSEFETTag);
                strBufferTemporario.append("</vICMSEfet>");
            }
        }

        strBufferTemporario.append("</ICMSSN500>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarICMSSN900</h1>
     * <p>
     * Generates the ICMSSN900 node
     *
     * @param TagsPersistencia Tags de persistencia
     * @param pszContexto      Contexto de softwarehouse
     * @return string xml
     */
    public String fnGerarICMSSN900(String TagsPersistencia[], Context pszContexto) {
        // Mirrors ICMS90's all-optional sections with CSOSN in place of CST, but has no
        // own-operation FCP block and ends with a credit pair.
        String pszVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, pszContexto);
        StringBuffer strBufferTemporario = new StringBuffer();

        strBufferTemporario.append("<ICMSSN900>");

        String pszNodo_ICMSorig = procurarTagPersistencia("ICMSorig", TagsPersistencia);
        strBufferTemporario.append("<orig>");
        strBufferTemporario.append(pszNodo_ICMSorig);
        strBufferTemporario.append("</orig>");

        String pszNodo_ICMSCSOSN = procurarTagPersistencia("ICMSCSOSN", TagsPersistencia);
        strBufferTemporario.append("<CSOSN>");
        strBufferTemporario.append(pszNodo_ICMSCSOSN);
        strBufferTemporario.append("</CSOSN>");

        String pszNodo_ICMSModBC = procurarTagPersistencia("ICMSModBC", TagsPersistencia);
        String pszNodo_ICMSvBC = procurarTagPersistencia("ICMSvBC", TagsPersistencia);
        String pszNodo_ICMSpICMS = procurarTagPersistencia("ICMSpICMS", TagsPersistencia);
        String pszNodo_ICMSvICMS = procurarTagPersistencia("ICMSvICMS", TagsPersistencia);
        // All four own-operation values must be non-empty; pRedBC inside is optional and sits
        // between vBC and pICMS.
        if (!fnTaVazio(pszNodo_ICMSModBC) && !fnTaVazio(pszNodo_ICMSvBC) && !fnTaVazio(pszNodo_ICMSpICMS) && !fnTaVazio(pszNodo_ICMSvICMS)) {
            strBufferTemporario.append("<modBC>");
            strBufferTemporario.append(pszNodo_ICMSModBC);
            strBufferTemporario.append("</modBC>");
            strBufferTemporario.append("<vBC>");
            strBufferTemporario.append(pszNodo_ICMSvBC);
            strBufferTemporario.append("</vBC>");
            String pszNodo_ICMSPREDBC = procurarTagPersistencia("ICMSpRedBC", TagsPersistencia);
            if (!(fnTaVazio(pszNodo_ICMSPREDBC))) {
                strBufferTemporario.append("<pRedBC>");
                strBufferTemporario.append(pszNodo_ICMSPREDBC);
                strBufferTemporario.append("</pRedBC>");
            }
            strBufferTemporario.append("<pICMS>");
            strBufferTemporario.append(pszNodo_ICMSpICMS);
            strBufferTemporario.append("</pICMS>");
            strBufferTemporario.append("<vICMS>");
            strBufferTemporario.append(pszNodo_ICMSvICMS);
            strBufferTemporario.append("</vICMS>");

        }

        String pszNodo_ICMSModBCST = procurarTagPersistencia("ICMSModBCST", TagsPersistencia);
        String pszNodo_ICMSvBCST = procurarTagPersistencia("ICMSvBCST", TagsPersistencia);
        String pszNodo_ICMSpICMSST = procurarTagPersistencia("ICMSpICMSST", TagsPersistencia);
        String pszNodo_ICMSvICMSST = procurarTagPersistencia("ICMSvICMSST", TagsPersistencia);

        // The substitution section needs all four of its main values; pMVAST and pRedBCST are
        // added only when present.
        if (!fnTaVazio(pszNodo_ICMSModBCST) && !fnTaVazio(pszNodo_ICMSvBCST) && !fnTaVazio(pszNodo_ICMSpICMSST) && !fnTaVazio(pszNodo_ICMSvICMSST)) {
            strBufferTemporario.append("<modBCST>");
            strBufferTemporario.append(pszNodo_ICMSModBCST);
            strBufferTemporario.append("</modBCST>");

            String pszICMSMVAST = procurarTagPersistencia("ICMSpMVAST", TagsPersistencia);
            String pszICMSPREDBCST = procurarTagPersistencia("ICMSpRedBCST", TagsPersistencia);
            if (!(fnTaVazio(pszICMSMVAST))) {
                strBufferTemporario.append("<pMVAST>");
                strBufferTemporario.append(pszICMSMVAST);
                strBufferTemporario.append("</pMVAST>");
            }

            if (!(fnTaVazio(pszICMSPREDBCST))) {
                strBufferTemporario.append("<pRedBCST>");
                strBufferTemporario.append(pszICMSPREDBCST);
                strBufferTemporario.append("</pRedBCST>");
            }

            strBufferTemporario.append("<vBCST>");
            strBufferTemporario.append(pszNodo_ICMSvBCST);
            strBufferTemporario.append("</vBCST>");

            strBufferTemporario.append("<pICMSST>");
            strBufferTemporario.append(pszNodo_ICMSpICMSST);
            strBufferTemporario.append("</pICMSST>");

            strBufferTemporario.append("<vICMSST>");
            strBufferTemporario.append(pszNodo_ICMSvICMSST);
            strBufferTemporario.append("</vICMSST>");


        }

        // Only the FCP-ST triple is handled here, all-or-nothing and from version 400 upward.
        if (Integer.parseInt(pszVersaoNT) >= 400) {
            String pszICMSN900VBCFCPSTTag = procurarTagPersistencia("ICMSvBCFCPST", TagsPersistencia);
            String pszICMSN900PFCPSTTag = procurarTagPersistencia("ICMSpFCPST", TagsPersistencia);
            String pszICMSN900VFCPSTTag = procurarTagPersistencia("ICMSvFCPST", TagsPersistencia);
            if (!fnTaVazio(pszICMSN900VBCFCPSTTag) && !fnTaVazio(pszICMSN900PFCPSTTag) && !fnTaVazio(pszICMSN900VFCPSTTag)) {
                strBufferTemporario.append("<vBCFCPST>");
                strBufferTemporario.append(pszICMSN900VBCFCPSTTag);
                strBufferTemporario.append("</vBCFCPST>");
                strBufferTemporario.append("<pFCPST>");
                strBufferTemporario.append(pszICMSN900PFCPSTTag);
                strBufferTemporario.append("</pFCPST>");
                strBufferTemporario.append("<vFCPST>");
                strBufferTemporario.append(pszICMSN900VFCPSTTag);
                strBufferTemporario.append("</vFCPST>");
            }
        }

        String pszICMSPCREDSN = procurarTagPersistencia("ICMSpCredSN", TagsPersistencia);
        String pszICMSVCREDICMSSN = procurarTagPersistencia("ICMSvCredICMSSN", TagsPersistencia);

        // pCredSN and vCredICMSSN are written only together, both required.
        if (!(fnTaVazio(pszICMSPCREDSN)) && !(fnTaVazio(pszICMSVCREDICMSSN))) {
            strBufferTemporario.append("<pCredSN>");
            strBufferTemporario.append(pszICMSPCREDSN);
            strBufferTemporario.append("</pCredSN>");

            strBufferTemporario.append("<vCredICMSSN>");
            strBufferTemporario.append(pszICMSVCREDICMSSN);
            strBufferTemporario.append("</vCredICMSSN>");
        }

        strBufferTemporario.append("</ICMSSN900>");

        return strBufferTemporario.toString();
    }

    // -----------------------------------------------------------------

    /**
     * <h1>fnTratarISSQN</h1>
     * <p>
     * Generates the ISSQN node
     *
     * @param TagsPersistencia Tags de persistencia
     * @return string xml
     */
    private String fnTratarISSQN(String TagsPersistencia[]) {
        // Builds its own ISSQN wrapper, unlike the ICMS groups, because fnGerarImpostos appends
        // the result directly.
        StringBuffer strBufferTemporario = new StringBuffer();

        String pszvBC = procurarTagPersistencia("ISSQNvBC", TagsPersistencia);
        String pszvAliq = procurarTagPersistencia("ISSQNvAliq", TagsPersistencia);
        String pszvISSQN = procurarTagPersistencia("ISSQNvISSQN", TagsPersistencia);
        String pszcMunFG = procurarTagPersistencia("ISSQNcMunFG", TagsPersistencia);
        String pszcListServ = procurarTagPersistencia("ISSQNcListServ", TagsPersistencia);
        String pszvDeducao = procurarTagPersistencia("ISSQNvDeducao", TagsPersistencia);
        String pszvOutro = procurarTagPersistencia("ISSQNvOutro", TagsPersistencia);
        String pszvDescIncond = procurarTagPersistencia("ISSQNvDescIncond", TagsPersistencia);
        String pszvDescCond = procurarTagPersistencia("ISSQNvDescCond", TagsPersistencia);
        String pszvISSRet = procurarTagPersistencia("ISSQNvISSRet", TagsPersistencia);
        String psznindISS = procurarTagPersistencia("ISSQNindISS", TagsPersistencia);
        String pszcServico = procurarTagPersistencia("ISSQNcServico", TagsPersistencia);
        String pszcMun = procurarTagPersistencia("ISSQNcMun", TagsPersistencia);
        String pszcPais = procurarTagPersistencia("ISSQNcPais", TagsPersistencia);
        String pszNProcesso = procurarTagPersistencia("ISSQNnProcesso", TagsPersistencia);
        String pszindIncentivo = procurarTagPersistencia("ISSQNindIncentivo", TagsPersistencia);

        // vBC, vAliq, vISSQN, cMunFG and cListServ are unconditional and open the group.
        strBufferTemporario.append("<ISSQN>");

        strBufferTemporario.append("<vBC>");
        strBufferTemporario.append(pszvBC);
        strBufferTemporario.append("</vBC>");

        strBufferTemporario.append("<vAliq>");
        strBufferTemporario.append(pszvAliq);
        strBufferTemporario.append("</vAliq>");

        strBufferTemporario.append("<vISSQN>");
        strBufferTemporario.append(pszvISSQN);
        strBufferTemporario.append("</vISSQN>");

        strBufferTemporario.append("<cMunFG>");
        strBufferTemporario.append(pszcMunFG);
        strBufferTemporario.append("</cMunFG>");

        strBufferTemporario.append("<cListServ>");
        strBufferTemporario.append(pszcListServ);
        strBufferTemporario.append("</cListServ>");

        // vDeducao, vOutro, vDescIncond, vDescCond and vISSRet are each optional and independent.
        if (!(fnTaVazio(pszvDeducao))) {
            strBufferTemporario.append("<vDeducao>");
            strBufferTemporario.append(pszvDeducao);
            strBufferTemporario.append("</vDeducao>");
        }

        if (!(fnTaVazio(pszvOutro))) {
            strBufferTemporario.append("<vOutro>");
            strBufferTemporario.append(pszvOutro);
            strBufferTemporario.append("</vOutro>");
        }

        if (!(fnTaVazio(pszvDescIncond))) {
            strBufferTemporario.append("<vDescIncond>");
            strBufferTemporario.append(pszvDescIncond);
            strBufferTemporario.append("</vDescIncond>");
        }

        if (!(fnTaVazio(pszvDescCond))) {
            strBufferTemporario.append("<vDescCond>");
            strBufferTemporario.append(pszvDescCond);
            strBufferTemporario.append("</vDescCond>");
        }

        if (!(fnTaVazio(pszvISSRet))) {
            strBufferTemporario.append("<vISSRet>");
            strBufferTemporario.append(pszvISSRet);
            strBufferTemporario.append("</vISSRet>");
        }

        // indISS is unconditional and sits between the optional amounts and the optional codes.
        strBufferTemporario.append("<indISS>");
        strBufferTemporario.append(psznindISS);
        strBufferTemporario.append("</indISS>");

        // cServico, cMun, cPais and nProcesso are each optional and independent.
        if (!(fnTaVazio(pszcServico))) {
            strBufferTemporario.append("<cServico>");
            strBufferTemporario.append(pszcServico);
            strBufferTemporario.append("</cServico>");
        }

        if (!(fnTaVazio(pszcMun))) {
            strBufferTemporario.append("<cMun>");
            strBufferTemporario.append(pszcMun);
            strBufferTemporario.append("</cMun>");
        }

        if (!(fnTaVazio(pszcPais))) {
            strBufferTemporario.append("<cPais>");
            strBufferTemporario.append(pszcPais);
            strBufferTemporario.append("</cPais>");
        }

        if (!(fnTaVazio(pszNProcesso))) {
            strBufferTemporario.append("<nProcesso>");
            strBufferTemporario.append(pszNProcesso);
            strBufferTemporario.append("</nProcesso>");
        }

        // indIncentivo is unconditional and closes the group.
        strBufferTemporario.append("<indIncentivo>");
        strBufferTemporario.append(pszindIncentivo);
        strBufferTemporario.append("</indIncentivo>");

        strBufferTemporario.append("</ISSQN>");

        return strBufferTemporario.toString();
    }

    // -------------------------------------------------------------------------------
    // Metodos de suporte para tratamento de impostos PIS
    // -------------------------------------------------------------------------------

    /**
     * <h1>fnTratarPIS</h1>
     * <p>
     * Encontra o nodo PIS para geracao
     *
     * @param TagsPersistencia Tags de persistencia
     * @return string xml
     */
    private String fnTratarPIS(String TagsPersistencia[]) {
        // Returns only the inner PIS group; fnGerarImpostos adds the PIS wrapper and drops it when
        // the result is empty.
        String strPIS = procurarTagPersistencia("pszImpostoPIS", TagsPersistencia);

        String pszPIS = "";

        // The match is exact and case-sensitive, so "pisaliq" or an empty tag returns "".
        if (strPIS.equals("PISAliq")) {
            pszPIS = fnGerarPISAliq(TagsPersistencia);

        } else if (strPIS.equals("PISQtde")) {
            pszPIS = fnGerarPISQtde(TagsPersistencia);

        } else if (strPIS.equals("PISNT")) {
            pszPIS = fnGerarPISNT(TagsPersistencia);

        } else if (strPIS.equals("PISOutr")) {
            pszPIS = fnGerarPISOutr(TagsPersistencia);

        } else if (strPIS.equals("PISSN")) {
            pszPIS = fnGerarPISSN(TagsPersistencia);

        }

        return pszPIS;
    }

    /**
     * <h1>fnGerarPISAliq</h1>
     * <p>
     * Gera nodo PISAliq
     *
     * @param TagsPersistencia Tags de persistencia
     * @return string xml
     */
    private String fnGerarPISAliq(String TagsPersistencia[]) {
        // CST, vBC, pPIS and vPIS are all unconditional.
        StringBuffer strBufferTemporario = new StringBuffer();

        String pszCST = procurarTagPersistencia("PISCST", TagsPersistencia);
        String pszvBC = procurarTagPersistencia("PISvBC", TagsPersistencia);
        String pszpPIS = procurarTagPersistencia("PISpPIS", TagsPersistencia);
        String pszvPIS = procurarTagPersistencia("PISvPIS", TagsPersistencia);

        strBufferTemporario.append("<PISAliq>");

        strBufferTemporario.append("<CST>");
        strBufferTemporario.append(pszCST);
        strBufferTemporario.append("</CST>");

        strBufferTemporario.append("<vBC>");
        strBufferTemporario.append(pszvBC);
        strBufferTemporario.append("</vBC>");

        strBufferTemporario.append("<pPIS>");
        strBufferTemporario.append(pszpPIS);
        strBufferTemporario.append("</pPIS>");

        strBufferTemporario.append("<vPIS>");
        strBufferTemporario.append(pszvPIS);
        strBufferTemporario.append("</vPIS>");

        strBufferTemporario.append("</PISAliq>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarPISQtde</h1>
     * <p>
     * Gera nodo PISQtde
     *
     * @param TagsPersistencia Tags de persistencia
     * @return string xml
     */
    private String fnGerarPISQtde(String TagsPersistencia[]) {
        // CST, qBCProd, vAliqProd and vPIS are all unconditional.
        StringBuffer strBufferTemporario = new StringBuffer();

        String pszCST = procurarTagPersistencia("PISCST", TagsPersistencia);
        String pszqBCProd = procurarTagPersistencia("PISqBCProd", TagsPersistencia);
        String pszvAliqProd = procurarTagPersistencia("PISvAliqProd", TagsPersistencia);
        String pszvPIS = procurarTagPersistencia("PISvPIS", TagsPersistencia);

        strBufferTemporario.append("<PISQtde>");

        strBufferTemporario.append("<CST>");
        strBufferTemporario.append(pszCST);
        strBufferTemporario.append("</CST>");

        strBufferTemporario.append("<qBCProd>");
        strBufferTemporario.append(pszqBCProd);
        strBufferTemporario.append("</qBCProd>");

        strBufferTemporario.append("<vAliqProd>");
        strBufferTemporario.append(pszvAliqProd);
        strBufferTemporario.append("</vAliqProd>");

        strBufferTemporario.append("<vPIS>");
        strBufferTemporario.append(pszvPIS);
        strBufferTemporario.append("</vPIS>");

        strBufferTemporario.append("</PISQtde>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarPISNT</h1>
     * <p>
     * Gera nodo PISNT
     *
     * @param TagsPersistencia Tags de persistencia
     * @return string xml
     */
    private String fnGerarPISNT(String TagsPersistencia[]) {
        // Writes only CST; fnGerarPISSN produces the same shape under a different element name.
        StringBuffer strBufferTemporario = new StringBuffer();

        String pszCST = procurarTagPersistencia("PISCST", TagsPersistencia);

        strBufferTemporario.append("<PISNT>");

        strBufferTemporario.append("<CST>");
        strBufferTemporario.append(pszCST);
        strBufferTemporario.append("</CST>");

        strBufferTemporario.append("</PISNT>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarPISOutr</h1>
     * <p>
     * Gera nodo PISOutr
     *
     * @param TagsPersistencia Tags de persistencia
     * @return string xml
     */
    private String fnGerarPISOutr(String TagsPersistencia[]) {
        // Reads both the percentage and the quantity inputs; which pair is written is decided
        // below.
        StringBuffer strBufferTemporario = new StringBuffer();

        String pszCST = procurarTagPersistencia("PISCST", TagsPersistencia);
        String pszvBC = procurarTagPersistencia("PISvBC", TagsPersistencia);
        String pszpPIS = procurarTagPersistencia("PISpPIS", TagsPersistencia);
        String pszqBCProd = procurarTagPersistencia("PISqBCProd", TagsPersistencia);
        String pszvAliqProd = procurarTagPersistencia("PISvAliqProd", TagsPersistencia);
        String pszvPIS = procurarTagPersistencia("PISvPIS", TagsPersistencia);

        strBufferTemporario.append("<PISOutr>");

        strBufferTemporario.append("<CST>");
        strBufferTemporario.append(pszCST);
        strBufferTemporario.append("</CST>");

        // A non-empty PISpPIS selects the percentage form, vBC plus pPIS; otherwise the quantity
        // form, qBCProd plus vAliqProd, is written. The branches are exclusive, so with PISpPIS
        // "1.65" any PISqBCProd is ignored, and vBC itself is not checked.
        if (!(fnTaVazio(pszpPIS))) {
            strBufferTemporario.append("<vBC>");
            strBufferTemporario.append(pszvBC);
            strBufferTemporario.append("</vBC>");

            strBufferTemporario.append("<pPIS>");
            strBufferTemporario.append(pszpPIS);
            strBufferTemporario.append("</pPIS>");

        } else {
            strBufferTemporario.append("<qBCProd>");
            strBufferTemporario.append(pszqBCProd);
            strBufferTemporario.append("</qBCProd>");

            strBufferTemporario.append("<vAliqProd>");
            strBufferTemporario.append(pszvAliqProd);
            strBufferTemporario.append("</vAliqProd>");
        }

        strBufferTemporario.append("<vPIS>");
        strBufferTemporario.append(pszvPIS);
        strBufferTemporario.append("</vPIS>");

        strBufferTemporario.append("</PISOutr>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarPISST</h1>
     * <p>
     * Gera nodo PISST
     *
     * @param TagsPersistencia Tags de persistencia
     * @return string xml
     */
    private String fnGerarPISST(String TagsPersistencia[]) {
        // Carries its own PISST wrapper and no CST, and reads PISST-prefixed keys; fnGerarImpostos
        // appends the result as a complete element.
        StringBuffer strBufferTemporario = new StringBuffer();

        String pszvBC = procurarTagPersistencia("PISSTvBC", TagsPersistencia);
        String pszpPIS = procurarTagPersistencia("PISSTpPIS", TagsPersistencia);
        String pszqBCProd = procurarTagPersistencia("PISSTqBCProd", TagsPersistencia);
        String pszvAliqProd = procurarTagPersistencia("PISSTvAliqProd", TagsPersistencia);
        String pszvPIS = procurarTagPersistencia("PISSTvPIS", TagsPersistencia);

        strBufferTemporario.append("<PISST>");

        // Same percentage-or-quantity choice as PISOutr, keyed on PISSTpPIS.
        if (!(fnTaVazio(pszpPIS))) {
            strBufferTemporario.append("<vBC>");
            strBufferTemporario.append(pszvBC);
            strBufferTemporario.append("</vBC>");

            strBufferTemporario.append("<pPIS>");
            strBufferTemporario.append(pszpPIS);
            strBufferTemporario.append("</pPIS>");
        } else {
            strBufferTemporario.append("<qBCProd>");
            strBufferTemporario.append(pszqBCProd);
            strBufferTemporario.append("</qBCProd>");

            strBufferTemporario.append("<vAliqProd>");
            strBufferTemporario.append(pszvAliqProd);
            strBufferTemporario.append("</vAliqProd>");
        }

        strBufferTemporario.append("<vPIS>");
        strBufferTemporario.append(pszvPIS);
        strBufferTemporario.append("</vPIS>");

        strBufferTemporario.append("</PISST>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarPISSN</h1>
     * <p>
     * Gera nodo PISSN
     *
     * @param TagsPersistencia Tags de persistencia
     * @return string xml
     */
    private String fnGerarPISSN(String TagsPersistencia[]) {
        // Writes only CST inside PISSN.
        StringBuffer strBufferTemporario = new StringBuffer();

        String pszCST = procurarTagPersistencia("PISCST", TagsPersistencia);

        strBufferTemporario.append("<PISSN>");

        strBufferTemporario.append("<CST>");
        strBufferTemporario.append(pszCST);
        strBufferTemporario.append("</CST>");

        strBufferTemporario.append("</PISSN>");

        return strBufferTemporario.toString();
    }

    // -------------------------------------------------------------------------------
    // Metodos de suporte para tratamento de impostos COFINS
    // -------------------------------------------------------------------------------

    /**
     * <h1>fnTratarCOFINS</h1>
     * <p>
     * Encontra o nodo COFINS para geracao
     *
     * @param TagsPersistencia Tags de persistencia
     * @return string xml
     */
    private String fnTratarCOFINS(String TagsPersistencia[]) {

        // Returns only the inner COFINS group; fnGerarImpostos adds the wrapper and drops it when
        // the result is empty.
        String strCOFINS = procurarTagPersistencia("pszImpostoCOFINS", TagsPersistencia);

        String pszCOFINS = "";

        // The match is exact and case-sensitive; an unmatched or empty tag returns "".
        if (strCOFINS.equals("COFINSAliq")) {
            pszCOFINS = fnGerarCOFINSAliq(TagsPersistencia);

        } else if (strCOFINS.equals("COFINSQtde")) {
            pszCOFINS = fnGerarCOFINSQtde(TagsPersistencia);

        } else if (strCOFINS.equals("COFINSNT")) {
            pszCOFINS = fnGerarCOFINSNT(TagsPersistencia);

        } else if (strCOFINS.equals("COFINSOutr")) {
            pszCOFINS = fnGerarCOFINSOutr(TagsPersistencia);

        } else if (strCOFINS.equals("COFINSSN")) {
            pszCOFINS = fnGerarCOFINSSN(TagsPersistencia);

        }

        return pszCOFINS;
    }

    /**
     * <h1>fnGerarCOFINSAliq</h1>
     * <p>
     * Gera nodo COFINSAliq
     *
     * @param TagsPersistencia Tags de persistencia
     * @return string xml
     */
    private String fnGerarCOFINSAliq(String TagsPersistencia[]) {
        // CST, vBC, pCOFINS and vCOFINS are all unconditional.
        StringBuffer strBufferTemporario = new StringBuffer();

        String pszCST = procurarTagPersistencia("COFINSCST", TagsPersistencia);
        String pszvBC = procurarTagPersistencia("COFINSvBC", TagsPersistencia);
        String pszpCOFINS = procurarTagPersistencia("COFINSpCOFINS", TagsPersistencia);
        String pszvCOFINS = procurarTagPersistencia("COFINSvCOFINS", TagsPersistencia);

        strBufferTemporario.append("<COFINSAliq>");

        strBufferTemporario.append("<CST>");
        strBufferTemporario.append(pszCST);
        strBufferTemporario.append("</CST>");

        strBufferTemporario.append("<vBC>");
        strBufferTemporario.append(pszvBC);
        strBufferTemporario.append("</vBC>");

        strBufferTemporario.append("<pCOFINS>");
        strBufferTemporario.append(pszpCOFINS);
        strBufferTemporario.append("</pCOFINS>");

        strBufferTemporario.append("<vCOFINS>");
        strBufferTemporario.append(pszvCOFINS);
        strBufferTemporario.append("</vCOFINS>");

        strBufferTemporario.append("</COFINSAliq>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarCOFINSQtde</h1>
     * <p>
     * Gera nodo COFINSQtde
     *
     * @param TagsPersistencia Tags de persistencia
     * @return string xml
     */
    private String fnGerarCOFINSQtde(String TagsPersistencia[]) {
        // CST, qBCProd, vAliqProd and vCOFINS are all unconditional.
        StringBuffer strBufferTemporario = new StringBuffer();

        String pszCST = procurarTagPersistencia("COFINSCST", TagsPersistencia);
        String pszqBCProd = procurarTagPersistencia("COFINSqBCProd", TagsPersistencia);
        String pszvAliqProd = procurarTagPersistencia("COFINSvAliqProd", TagsPersistencia);
        String pszvCOFINS = procurarTagPersistencia("COFINSvCOFINS", TagsPersistencia);

        strBufferTemporario.append("<COFINSQtde>");

        strBufferTemporario.append("<CST>");
        strBufferTemporario.append(pszCST);
        strBufferTemporario.append("</CST>");

        strBufferTemporario.append("<qBCProd>");
        strBufferTemporario.append(pszqBCProd);
        strBufferTemporario.append("</qBCProd>");

        strBufferTemporario.append("<vAliqProd>");
        strBufferTemporario.append(pszvAliqProd);
        strBufferTemporario.append("</vAliqProd>");

        strBufferTemporario.append("<vCOFINS>");
        strBufferTemporario.append(pszvCOFINS);
        strBufferTemporario.append("</vCOFINS>");

        strBufferTemporario.append("</COFINSQtde>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarCOFINSNT</h1>
     * <p>
     * Gera nodo COFINSNT
     *
     * @param TagsPersistencia Tags de persistencia
     * @return string xml
     */
    private String fnGerarCOFINSNT(String TagsPersistencia[]) {
        // Writes only CST, like fnGerarCOFINSSN under a different element name.
        StringBuffer strBufferTemporario = new StringBuffer();

        String pszCST = procurarTagPersistencia("COFINSCST", TagsPersistencia);

        strBufferTemporario.append("<COFINSNT>");

        strBufferTemporario.append("<CST>");
        strBufferTemporario.append(pszCST);
        strBufferTemporario.append("</CST>");

        strBufferTemporario.append("</COFINSNT>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarCOFINSOutr</h1>
     * <p>
     * Gera nodo COFINSOutr
     *
     * @param TagsPersistencia Tags de persistencia
     * @return string xml
     */
    private String fnGerarCOFINSOutr(String TagsPersistencia[]) {
        // Reads both the percentage and the quantity inputs; which pair is written is decided
        // below.
        StringBuffer strBufferTemporario = new StringBuffer();

        String pszCST = procurarTagPersistencia("COFINSCST", TagsPersistencia);
        String pszvBC = procurarTagPersistencia("COFINSvBC", TagsPersistencia);
        String pszpCOFINS = procurarTagPersistencia("COFINSpCOFINS", TagsPersistencia);
        String pszqBCProd = procurarTagPersistencia("COFINSqBCProd", TagsPersistencia);
        String pszvAliqProd = procurarTagPersistencia("COFINSvAliqProd", TagsPersistencia);
        String pszvCOFINS = procurarTagPersistencia("COFINSvCOFINS", TagsPersistencia);

        strBufferTemporario.append("<COFINSOutr>");

        strBufferTemporario.append("<CST>");
        strBufferTemporario.append(pszCST);
        strBufferTemporario.append("</CST>");

        // A non-empty COFINSpCOFINS selects vBC plus pCOFINS; otherwise qBCProd plus vAliqProd is
        // written, never both.
        if (!(fnTaVazio(pszpCOFINS))) {
            strBufferTemporario.append("<vBC>");
            strBufferTemporario.append(pszvBC);
            strBufferTemporario.append("</vBC>");

            strBufferTemporario.append("<pCOFINS>");
            strBufferTemporario.append(pszpCOFINS);
            strBufferTemporario.append("</pCOFINS>");

        } else {
            strBufferTemporario.append("<qBCProd>");
            strBufferTemporario.append(pszqBCProd);
            strBufferTemporario.append("</qBCProd>");

            strBufferTemporario.append("<vAliqProd>");
            strBufferTemporario.append(pszvAliqProd);
            strBufferTemporario.append("</vAliqProd>");
        }

        strBufferTemporario.append("<vCOFINS>");
        strBufferTemporario.append(pszvCOFINS);
        strBufferTemporario.append("</vCOFINS>");

        strBufferTemporario.append("</COFINSOutr>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarCOFINSST</h1>
     * <p>
     * Gera nodo COFINSST
     *
     * @param TagsPersistencia Tags de persistencia
     * @return string xml
     */
    private String fnGerarCOFINSST(String TagsPersistencia[]) {
        // Carries its own COFINSST wrapper and no CST, and reads COFINSST-prefixed keys.
        StringBuffer strBufferTemporario = new StringBuffer();

        String pszvBC = procurarTagPersistencia("COFINSSTvBC", TagsPersistencia);
        String pszpCOFINS = procurarTagPersistencia("COFINSSTpCOFINS", TagsPersistencia);
        String pszqBCProd = procurarTagPersistencia("COFINSSTqBCProd", TagsPersistencia);
        String pszvAliqProd = procurarTagPersistencia("COFINSSTvAliqProd", TagsPersistencia);
        String pszvCOFINS = procurarTagPersistencia("COFINSSTvCOFINS", TagsPersistencia);

        strBufferTemporario.append("<COFINSST>");

        // Same percentage-or-quantity choice, keyed on COFINSSTpCOFINS.
        if (!(fnTaVazio(pszpCOFINS))) {
            strBufferTemporario.append("<vBC>");
            strBufferTemporario.append(pszvBC);
            strBufferTemporario.append("</vBC>");

            strBufferTemporario.append("<pCOFINS>");
            strBufferTemporario.append(pszpCOFINS);
            strBufferTemporario.append("</pCOFINS>");
        } else {
            strBufferTemporario.append("<qBCProd>");
            strBufferTemporario.append(pszqBCProd);
            strBufferTemporario.append("</qBCProd>");

            strBufferTemporario.append("<vAliqProd>");
            strBufferTemporario.append(pszvAliqProd);
            strBufferTemporario.append("</vAliqProd>");
        }

        strBufferTemporario.append("<vCOFINS>");
        strBufferTemporario.append(pszvCOFINS);
        strBufferTemporario.append("</vCOFINS>");

        strBufferTemporario.append("</COFINSST>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarCOFINSSN</h1>
     * <p>
     * Gera nodo COFINSSN
     *
     * @param TagsPersistencia Tags de persistencia
     * @return string xml
     */
    private String fnGerarCOFINSSN(String TagsPersistencia[]) {
        // Writes only CST inside COFINSSN.
        StringBuffer strBufferTemporario = new StringBuffer();

        String pszCST = procurarTagPersistencia("COFINSCST", TagsPersistencia);

        strBufferTemporario.append("<COFINSSN>");

        strBufferTemporario.append("<CST>");
        strBufferTemporario.append(pszCST);
        strBufferTemporario.append("</CST>");

        strBufferTemporario.append("</COFINSSN>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarTotal</h1>
     * <p>
     * Gera nodo total completo, ICMSTot e opcional ISSQNtot
     *
     * @param TagsPersistencia Tags de persistencia
     * @param pszContexto      Contexto de softwarehouse
     * @return string xml
     */
    public String fnGerarTotal(String TagsPersistencia[], Context pszContexto) {
        // Builds total with an ICMSTot that is always present and an ISSQNtot that appears only
        // when ISSQNTotdCompet is non-empty; from version 400 upward it also writes the FCP totals
        // and caches them for fnGerarEncerramento.
        String pszVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, pszContexto);
        String pszvBC = procurarTagPersistencia("ICMSTotvBC", TagsPersistencia);
        String pszvICMS = procurarTagPersistencia("ICMSTotvICMS", TagsPersistencia);
        String pszvICMSDeson = procurarTagPersistencia("ICMSTotvICMSDeson", TagsPersistencia);
        String pszvBCST = procurarTagPersistencia("ICMSTotvBCST", TagsPersistencia);
        String pszvST = procurarTagPersistencia("ICMSTotvST", TagsPersistencia);
        String pszvProd = procurarTagPersistencia("ICMSTotvProd", TagsPersistencia);
        String pszvFrete = procurarTagPersistencia("ICMSTotvFrete", TagsPersistencia);
        String pszvSeg = procurarTagPersistencia("ICMSTotvSeg", TagsPersistencia);
        String pszvDesc = procurarTagPersistencia("ICMSTotvDesc", TagsPersistencia);
        String pszvII = procurarTagPersistencia("ICMSTotvII", TagsPersistencia);
        String pszvIPI = procurarTagPersistencia("ICMSTotvIPI", TagsPersistencia);
        String pszvPIS = procurarTagPersistencia("ICMSTotvPIS", TagsPersistencia);
        String pszvCOFINS = procurarTagPersistencia("ICMSTotvCOFINS", TagsPersistencia);
        String pszvOutro = procurarTagPersistencia("ICMSTotvOutro", TagsPersistencia);
        String pszvNF = procurarTagPersistencia("ICMSTotvNF", TagsPersistencia);
        String pszvTotTrib = procurarTagPersistencia("ICMSTotvTotTrib", TagsPersistencia);

        // The ISSQN totals are read up front even when the ISSQNtot block is skipped.
        String pszvServ = procurarTagPersistencia("ISSQNTotvServ", TagsPersistencia);
        String pszvBCIss = procurarTagPersistencia("ISSQNTotvBC", TagsPersistencia);
        String pszvISS = procurarTagPersistencia("ISSQNTotvISS", TagsPersistencia);
        String pszvPISIss = procurarTagPersistencia("ISSQNTotvPIS", TagsPersistencia);
        String pszvCOFINSIss = procurarTagPersistencia("ISSQNTotvCOFINS", TagsPersistencia);
        String pszdCompet = procurarTagPersistencia("ISSQNTotdCompet", TagsPersistencia);
        String pszvDeducao = procurarTagPersistencia("ISSQNTotvDeducao", TagsPersistencia);
        String pszvOutroIss = procurarTagPersistencia("ISSQNTotvOutro", TagsPersistencia);
        String pszvDescIncond = procurarTagPersistencia("ISSQNTotvDescIncond",
                TagsPersistencia);
        String pszvDescCond = procurarTagPersistencia("ISSQNTotvDescCond", TagsPersistencia);
        String pszvISSRet = procurarTagPersistencia("ISSQNTotvISSRet", TagsPersistencia);
        String pszcRegTrib = procurarTagPersistencia("ISSQNTotcRegTrib", TagsPersistencia);

        StringBuffer strBufferTemporario = new StringBuffer();

        // ICMSTot writes vBC, vICMS, vICMSDeson, vBCST, vST, vProd and the later values
        // unconditionally, without emptiness checks.
        strBufferTemporario.append("<total>");

        // Construcao de ICMSTot
        strBufferTemporario.append("<ICMSTot>");

        strBufferTemporario.append("<vBC>");
        strBufferTemporario.append(pszvBC);
        strBufferTemporario.append("</vBC>");

        strBufferTemporario.append("<vICMS>");
        strBufferTemporario.append(pszvICMS);
        strBufferTemporario.append("</vICMS>");

        strBufferTemporario.append("<vICMSDeson>");
        strBufferTemporario.append(pszvICMSDeson);
        strBufferTemporario.append("</vICMSDeson>");

        // From version 400 upward vFCP is written even when its tag is empty, directly after
        // vICMSDeson.
        if (Integer.parseInt(pszVersaoNT) >= 400) {
            //ICMS vFCPTag
            String pszICMSVFCPTag = procurarTagPersistencia("ICMSTotvFCP", TagsPersistencia);
            strBufferTemporario.append("<vFCP>");
            strBufferTemporario.append(pszICMSVFCPTag);
            strBufferTemporario.append("</vFCP>");
            // The comparison is against the exact text "0.00": "1.50" is cached and later printed
            // by fnGerarEncerramento as "vFCP: 1.50", while "0.0" or "0" would also be cached.
            // Because equals is called on the lookup, ICMSTotvFCP has to be present whenever the
            // version is 400 or later.
            if (!pszICMSVFCPTag.equals("0.00")) {
                setTotalFCP(pszICMSVFCPTag);
            }
        }

        strBufferTemporario.append("<vBCST>");
        strBufferTemporario.append(pszvBCST);
        strBufferTemporario.append("</vBCST>");

        strBufferTemporario.append("<vST>");
        strBufferTemporario.append(pszvST);
        strBufferTemporario.append("</vST>");

        if (Integer.parseInt(pszVersaoNT) >= 400) {
            //vFCPST
            String pszICMSVFCPSTTag = procurarTagPersistencia("ICMSTotvFCPST", TagsPersistencia);
            //vFCPSTRet
            String pszICMSVFCPSTRetTag = procurarTagPersistencia("ICMSTotvFCPSTRet", TagsPersistencia);
            // vFCPST and vFCPSTRet are both written unconditionally, but only vFCPST is cached for
            // fnGerarEncerramento.
            strBufferTemporario.append("<vFCPST>");
            strBufferTemporario.append(pszICMSVFCPSTTag);
            strBufferTemporario.append("</vFCPST>");

            strBufferTemporario.append("<vFCPSTRet>");
            strBufferTemporario.append(pszICMSVFCPSTRetTag);
            strBufferTemporario.append("</vFCPSTRet>");

            // Same exact "0.00" comparison as vFCP, so the ICMSTotvFCPST tag has to be present
            // from version 400 upward.
            if (!pszICMSVFCPSTTag.equals("0.00")) {
                setTotalFCPST(pszICMSVFCPSTTag);
            }
        }

        strBufferTemporario.append("<vProd>");
        strBufferTemporario.append(pszvProd);
        strBufferTemporario.append("</vProd>");

        strBufferTemporario.append("<vFrete>");
        strBufferTemporario.append(pszvFrete);
        strBufferTemporario.append("</vFrete>");

        strBufferTemporario.append("<vSeg>");
        strBufferTemporario.append(pszvSeg);
        strBufferTemporario.append("</vSeg>");

        strBufferTemporario.append("<vDesc>");
        strBufferTemporario.append(pszvDesc);
        strBufferTemporario.append("</vDesc>");

        strBufferTemporario.append("<vII>");
        strBufferTemporario.append(pszvII);
        strBufferTemporario.append("</vII>");

        strBufferTemporario.append("<vIPI>");
        strBufferTemporario.append(pszvIPI);
        strBufferTemporario.append("</vIPI>");

        if (Integer.parseInt(pszVersaoNT) >= 400) {
            //IPI vIPIDevol
            String pszICMSVIPIDevolTag = procurarTagPersistencia("ICMSTotvIPIDevol", TagsPersistencia);
            // vIPIDevol exists only from version 400 upward and sits between vIPI and vPIS.
            strBufferTemporario.append("<vIPIDevol>");
            strBufferTemporario.append(pszICMSVIPIDevolTag);
            strBufferTemporario.append("</vIPIDevol>");
        }

        strBufferTemporario.append("<vPIS>");
        strBufferTemporario.append(pszvPIS);
        strBufferTemporario.append("</vPIS>");

        strBufferTemporario.append("<vCOFINS>");
        strBufferTemporario.append(pszvCOFINS);
        strBufferTemporario.append("</vCOFINS>");

        strBufferTemporario.append("<vOutro>");
        strBufferTemporario.append(pszvOutro);
        strBufferTemporario.append("</vOutro>");

        strBufferTemporario.append("<vNF>");
        strBufferTemporario.append(pszvNF);
        strBufferTemporario.append("</vNF>");

        // vTotTrib is tested numerically: "12.34" writes the element, "0.00" or a negative value
        // omits it, and an empty or non-numeric tag makes Double.valueOf throw
        // NumberFormatException.
        if (Double.valueOf(pszvTotTrib) > 0.0) {
            strBufferTemporario.append("<vTotTrib>");
            strBufferTemporario.append(pszvTotTrib);
            strBufferTemporario.append("</vTotTrib>");
        }

        strBufferTemporario.append("</ICMSTot>");

        // Construcao de ISSQNtot
        if (!(fnTaVazio(pszdCompet))) {
            // vServ, vBC and vISS are unconditional inside ISSQNtot; the remaining values each
            // need a positive number.
            strBufferTemporario.append("<ISSQNtot>");

            strBufferTemporario.append("<vServ>");
            strBufferTemporario.append(pszvServ);
            strBufferTemporario.append("</vServ>");

            strBufferTemporario.append("<vBC>");
            strBufferTemporario.append(pszvBCIss);
            strBufferTemporario.append("</vBC>");

            strBufferTemporario.append("<vISS>");
            strBufferTemporario.append(pszvISS);
            strBufferTemporario.append("</vISS>");

            // Each optional ISS total goes through Double.valueOf, so it must hold numeric text
            // even when the element is then skipped for being zero.
            if (Double.valueOf(pszvPISIss) > 0.0) {
                strBufferTemporario.append("<vPIS>");
                strBufferTemporario.append(pszvPISIss);
                strBufferTemporario.append("</vPIS>");
            }

            if (Double.valueOf(pszvCOFINSIss) > 0.0) {
                strBufferTemporario.append("<vCOFINS>");
                strBufferTemporario.append(pszvCOFINSIss);
                strBufferTemporario.append("</vCOFINS>");
            }

            // dCompet, the value that switched ISSQNtot on, is always written once the block
            // exists.
            strBufferTemporario.append("<dCompet>");
            strBufferTemporario.append(pszdCompet);
            strBufferTemporario.append("</dCompet>");

            if (Double.valueOf(pszvDeducao) > 0.0) {
                strBufferTemporario.append("<vDeducao>");
                strBufferTemporario.append(pszvDeducao);
                strBufferTemporario.append("</vDeducao>");
            }

            if (Double.valueOf(pszvOutroIss) > 0.0) {
                strBufferTemporario.append("<vOutro>");
                strBufferTemporario.append(pszvOutroIss);
                strBufferTemporario.append("</vOutro>");
            }

            if (Double.valueOf(pszvDescIncond) > 0.0) {
                strBufferTemporario.append("<vDescIncond>");
                strBufferTemporario.append(pszvDescIncond);
                strBufferTemporario.append("</vDescIncond>");
            }

            if (Double.valueOf(pszvDescCond) > 0.0) {
                strBufferTemporario.append("<vDescCond>");
                strBufferTemporario.append(pszvDescCond);
                strBufferTemporario.append("</vDescCond>");
            }

            if (Double.valueOf(pszvISSRet) > 0.0) {
                strBufferTemporario.append("<vISSRet>");
                strBufferTemporario.append(pszvISSRet);
                strBufferTemporario.append("</vISSRet>");
            }

            // cRegTrib is tested numerically too: "0" omits it and "1" writes it.
            if (Double.valueOf(pszcRegTrib) > 0.0) {
                strBufferTemporario.append("<cRegTrib>");
                strBufferTemporario.append(pszcRegTrib);
                strBufferTemporario.append("</cRegTrib>");
            }

            strBufferTemporario.append("</ISSQNtot>");
        }
        // fim de ISSQNtot

        strBufferTemporario.append("</total>");

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarTransp</h1>
     * <p>
     * Gera nodo Transportador
     *
     * @param TagsPersistencia Tags de persistencia
     * @param pszContexto      Contexto de softwarehouse
     * @return string xml
     */
    public String fnGerarTransp(String TagsPersistencia[], Context pszContexto) {
        // Builds transp: with no carrier data at all modFrete is fixed at "9"; otherwise the
        // configured modFrete is written together with a transporta block.
        String pszCPFCNPJ = procurarTagPersistencia("pszCPF_CNPJ", TagsPersistencia);
        String pszNome = procurarTagPersistencia("pszNome", TagsPersistencia);
        procurarTagPersistencia("pszIE", TagsPersistencia);
        String pszEndereco = procurarTagPersistencia("pszEndereco", TagsPersistencia);
        String pszMunicipio = procurarTagPersistencia("pszMunicipio", TagsPersistencia);
        String pszUF = procurarTagPersistencia("pszUF", TagsPersistencia);

        // The configured modFrete is used only in the carrier branch; the empty branch ignores it.
        String pszModFrete = pesquisarValor("TRANSP\\modFrete", 1, pszContexto);

        // Only hyphens are removed: "123456789-01" becomes "12345678901" (11 characters) and is
        // written as CPF, while dots or slashes stay and change the length, so "123.456.789-01"
        // ends at 13 characters and is rejected below.
        if (pszCPFCNPJ.contains("-")) {
            pszCPFCNPJ = pszCPFCNPJ.replace("-", "");
        }

        StringBuffer strBufferTemporario = new StringBuffer();

        // The test runs after hyphen removal and needs all five values empty; any one of them
        // present switches to the full transporta branch.
        if ((fnTaVazio(pszCPFCNPJ)) && (fnTaVazio(pszNome))
                && (fnTaVazio(pszEndereco)) && (fnTaVazio(pszMunicipio)) && (fnTaVazio(pszUF))) {

            strBufferTemporario.append("<transp>");
            strBufferTemporario.append("<modFrete>");
            // The fixed "9" replaces the configured modFrete whenever no carrier data exists.
            strBufferTemporario.append("9");
            strBufferTemporario.append("</modFrete>");
            strBufferTemporario.append("</transp>");

        } else {
            // In this branch CPF/CNPJ, xNome, xEnder, xMun and UF are written in that order.
            strBufferTemporario.append("<transp>");
            strBufferTemporario.append("<modFrete>");
            strBufferTemporario.append(pszModFrete);
            strBufferTemporario.append("</modFrete>");

            strBufferTemporario.append("<transporta>");

            // The identifier must be 11 or 14 characters after hyphen removal; a carrier with a
            // name but an empty identifier has length 0 and therefore throws.
            if ((pszCPFCNPJ).length() == 11) { //CPF
                strBufferTemporario.append("<CPF>");
                strBufferTemporario.append(pszCPFCNPJ);
                strBufferTemporario.append("</CPF>");

            } else if (pszCPFCNPJ.length() == 14) { //CNPJ
                strBufferTemporario.append("<CNPJ>");
                strBufferTemporario.append(pszCPFCNPJ);
                strBufferTemporario.append("</CNPJ>");

            } else {
                // This exception uses the message-only constructor, unlike the -99 coded ones in
                // fnGerarDest.
                throw new TelleviaException("Valor de CPF/CNPJ do transportador fora da especificacao");
            }

            strBufferTemporario.append("<xNome>");
            strBufferTemporario.append(pszNome);
            strBufferTemporario.append("</xNome>");

            strBufferTemporario.append("<xEnder>");
            strBufferTemporario.append(pszEndereco);
            strBufferTemporario.append("</xEnder>");

            strBufferTemporario.append("<xMun>");
            strBufferTemporario.append(pszMunicipio);
            strBufferTemporario.append("</xMun>");

            strBufferTemporario.append("<UF>");
            strBufferTemporario.append(pszUF);
            strBufferTemporario.append("</UF>");

            strBufferTemporario.append("</transporta>");
            strBufferTemporario.append("</transp>");

        }

        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarPag</h1>
     * <p>
     * Gera nodo Pagamento
     *
     * @param TagsPersistencia Tags de persistencia
     * @param pszContexto      Contexto de softwarehouse
     * @return string xml
     */
    public String fnGerarPag(String TagsPersistencia[], Context pszContexto) {
        // The size of the tag array chooses the layout: exactly 3 or 4 entries mean a plain
        // payment read from pszFormaPgto, pszDescricao and pszValor, and any other size means a
        // card payment. In both, version 400 upward wraps the values in detPag and may add vTroco.
        String pszVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, pszContexto);
        StringBuffer strBufferTemporario = new StringBuffer();
        // For example an array of 4 entries takes the plain path, while 7 entries, or 0, take the
        // card path.
        if (TagsPersistencia.length != 3 && TagsPersistencia.length != 4) {
            // Pagamento com dados de cartao
            String pszFormaPgto = procurarTagPersistencia("pszTipoCartao", TagsPersistencia);
            String pszValor = procurarTagPersistencia("pszValorPgto", TagsPersistencia);
            String pszTipoInteg = procurarTagPersistencia("pszTipoIntegracao", TagsPersistencia);
            String pszCNPJCRD = procurarTagPersistencia("pszCNPJCred", TagsPersistencia);
            String pszTipoBand = procurarTagPersistencia("pszCodBandeira", TagsPersistencia);
            String pszAuto = procurarTagPersistencia("pszAutorizacao", TagsPersistencia);
            String pszDescricao = procurarTagPersistencia("pszDescricao", TagsPersistencia);
            // From version 400 upward the card layout always writes detPag with a card group, and
            // tpIntegra inside card has no emptiness check.
            if (Integer.parseInt(pszVersaoNT) >= 400) {
                strBufferTemporario.append("<detPag>");
                strBufferTemporario.append("<tPag>");
                strBufferTemporario.append(pszFormaPgto);
                strBufferTemporario.append("</tPag>");
                //Forma de pagamento igual a outros
                if (pszFormaPgto.equals("99")) {
                    // The description is split on ';' and its second piece becomes xPag: "99;Vale"
                    // gives "Vale", "a;b;c" gives "b", and "Vale" alone, with one piece, writes no
                    // xPag. This only applies when tPag is exactly "99".
                    String[] arrDescricao = pszDescricao.split(";");
                    if (arrDescricao.length > 1) {
                        strBufferTemporario.append("<xPag>");
                        strBufferTemporario.append(arrDescricao[1]);
                        strBufferTemporario.append("</xPag>");
                    }
                }
                strBufferTemporario.append("<vPag>");
                strBufferTemporario.append(pszValor);
                strBufferTemporario.append("</vPag>");
                // card is always written in the 400 layout, unlike the older layout where it
                // depends on its contents.
                strBufferTemporario.append("<card>");
                strBufferTemporario.append("<tpIntegra>");
                strBufferTemporario.append(pszTipoInteg);
                strBufferTemporario.append("</tpIntegra>");
                if (!(fnTaVazio(pszCNPJCRD))) {
                    strBufferTemporario.append("<CNPJ>");
                    strBufferTemporario.append(pszCNPJCRD);
                    strBufferTemporario.append("</CNPJ>");
                }
                if (!(fnTaVazio(pszTipoBand))) {
                    strBufferTemporario.append("<tBand>");
                    strBufferTemporario.append(pszTipoBand);
                    strBufferTemporario.append("</tBand>");
                }
                if (!(fnTaVazio(pszAuto))) {
                    strBufferTemporario.append("<cAut>");
                    strBufferTemporario.append(pszAuto);
                    strBufferTemporario.append("</cAut>");
                }
                strBufferTemporario.append("</card>");
                strBufferTemporario.append("</detPag>");
                // vTroco is appended after detPag closes, outside it.
                String pszTroco = procurarTagPersistencia("pszTroco", TagsPersistencia);
                if (!(fnTaVazio(pszTroco))) {
                    strBufferTemporario.append("<vTroco>");
                    strBufferTemporario.append(pszTroco);
                    strBufferTemporario.append("</vTroco>");
                }
            } else {
                // Below version 400 tPag and vPag are written directly, with no detPag wrapper, no
                // xPag and no vTroco.
                strBufferTemporario.append("<tPag>");
                strBufferTemporario.append(pszFormaPgto);
                strBufferTemporario.append("</tPag>");
                strBufferTemporario.append("<vPag>");
                strBufferTemporario.append(pszValor);
                strBufferTemporario.append("</vPag>");
                // The card group appears only when at least one of its four values is non-empty,
                // and each child then has its own check.
                if ((!(fnTaVazio(pszTipoInteg))) || (!(fnTaVazio(pszCNPJCRD))) || (!(fnTaVazio(pszTipoBand))) || (!(fnTaVazio(pszAuto)))) {
                    strBufferTemporario.append("<card>");
                    if (!(fnTaVazio(pszTipoInteg))) {
                        strBufferTemporario.append("<tpIntegra>");
                        strBufferTemporario.append(pszTipoInteg);
                        strBufferTemporario.append("</tpIntegra>");
                    }
                    if (!(fnTaVazio(pszCNPJCRD))) {
                        strBufferTemporario.append("<CNPJ>");
                        strBufferTemporario.append(pszCNPJCRD);
                        strBufferTemporario.append("</CNPJ>");
                    }
                    if (!(fnTaVazio(pszTipoBand))) {
                        strBufferTemporario.append("<tBand>");
                        strBufferTemporario.append(pszTipoBand);
                        strBufferTemporario.append("</tBand>");
                    }
                    if (!(fnTaVazio(pszAuto))) {
                        strBufferTemporario.append("<cAut>");
                        strBufferTemporario.append(pszAuto);
                        strBufferTemporario.append("</cAut>");
                    }
                    strBufferTemporario.append("</card>");
                }
            }
        } else {
            // The plain path reads different keys from the card path: pszFormaPgto and pszValor
            // instead of pszTipoCartao and pszValorPgto.
            String pszFormaPgto = procurarTagPersistencia("pszFormaPgto", TagsPersistencia);
            String pszDescricao = procurarTagPersistencia("pszDescricao", TagsPersistencia);
            String pszValor = procurarTagPersistencia("pszValor", TagsPersistencia);
            // Same detPag, xPag and vTroco handling as the card layout, but without any card
            // group.
            if (Integer.parseInt(pszVersaoNT) >= 400) {
                strBufferTemporario.append("<detPag>");
                strBufferTemporario.append("<tPag>");
                strBufferTemporario.append(pszFormaPgto);
                strBufferTemporario.append("</tPag>");
                //Forma de pagamento igual a outros
                if (pszFormaPgto.equals("99")) {
                    // Same split rule as the card path: the second ';'-separated piece becomes
                    // xPag.
                    String[] arrDescricao = pszDescricao.split(";");
                    if (arrDescricao.length > 1) {
                        strBufferTemporario.append("<xPag>");
                        strBufferTemporario.append(arrDescricao[1]);
                        strBufferTemporario.append("</xPag>");
                    }
                }
                strBufferTemporario.append("<vPag>");
                strBufferTemporario.append(pszValor);
                strBufferTemporario.append("</vPag>");
                strBufferTemporario.append("</detPag>");
                String pszTroco = procurarTagPersistencia("pszTroco", TagsPersistencia);
                if (!(fnTaVazio(pszTroco))) {
                    strBufferTemporario.append("<vTroco>");
                    strBufferTemporario.append(pszTroco);
                    strBufferTemporario.append("</vTroco>");
                }
            } else {
                // Below version 400 the plain payment is just tPag and vPag.
                strBufferTemporario.append("<tPag>");
                strBufferTemporario.append(pszFormaPgto);
                strBufferTemporario.append("</tPag>");
                strBufferTemporario.append("<vPag>");
                strBufferTemporario.append(pszValor);
                strBufferTemporario.append("</vPag>");
            }
        }
        return strBufferTemporario.toString();
    }

    /**
     * <h1>fnGerarEncerramento</h1>
     * <p>
     * Gera nodo Informacoes Adicionais, referentes ao Fisco e ao Contribuinte
     *
     * @param TagsPersistencia Tags de persistencia
     * @param pszContexto      Contexto de softwarehouse
     * @return string xml
     */
    public String fnGerarEncerramento(String TagsPersistencia[], Context pszContexto) {
        // Builds infAdic and consumes the FCP totals cached by fnGerarTotal. An array of exactly
        // one entry needs pszInfoAdic for anything to be written; other sizes write infAdic when
        // either pszInfoAdic or pszInfoFisco is present.
        StringBuffer strBufferTemporario = new StringBuffer();
        String pszVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, pszContexto);
        String infoFiscoFCP = "";
        // Single-entry path: the FCP text, when any, becomes the whole infAdFisco content.
        if (TagsPersistencia.length == 1) {
            String pszInfoAdic = procurarTagPersistencia("pszInfoAdic", TagsPersistencia);
            // With cached vFCP "1.50" and vFCPST "0.80" the text is "vFCP: 1.50 vFCPST: 0.80";
            // below version 400 the cache is ignored.
            if (Integer.parseInt(pszVersaoNT) >= 400) {
                String pszICMSVFCP = getTotalFCP();
                if (!fnTaVazio(pszICMSVFCP)) {
                    infoFiscoFCP = "vFCP: " + pszICMSVFCP;
                }
                String pszICMSVFCPST = getTotalFCPST();
                if (!fnTaVazio(pszICMSVFCPST)) {
                    infoFiscoFCP = infoFiscoFCP + " vFCPST: " + pszICMSVFCPST;
                }
            }
            // Cached FCP totals alone do not produce infAdic on this path; without pszInfoAdic
            // nothing is written.
            if (!(fnTaVazio(pszInfoAdic))) {
                strBufferTemporario.append("<infAdic>");
                // Trimming removes the leading blank when only vFCPST is cached, giving "vFCPST:
                // 0.80".
                String infoFisco = infoFiscoFCP.trim();
                if (!(fnTaVazio(infoFisco))) {
                    strBufferTemporario.append("<infAdFisco>");
                    strBufferTemporario.append(infoFisco);
                    strBufferTemporario.append("</infAdFisco>");
                }
                strBufferTemporario.append("<infCpl>");
                strBufferTemporario.append(pszInfoAdic);
                strBufferTemporario.append("</infCpl>");
                strBufferTemporario.append("</infAdic>");
            }
        } else {
            // Other array sizes read both keys and treat each as optional.
            String pszInfoAdic = procurarTagPersistencia("pszInfoAdic", TagsPersistencia);
            String pszInfoFisco = procurarTagPersistencia("pszInfoFisco", TagsPersistencia);
            // infAdic appears when either value is non-empty.
            if ((!(fnTaVazio(pszInfoAdic))) || (!(fnTaVazio(pszInfoFisco)))) {
                strBufferTemporario.append("<infAdic>");
                if (!(fnTaVazio(pszInfoFisco))) {
                    strBufferTemporario.append("<infAdFisco>");
                    strBufferTemporario.append(pszInfoFisco);
                    // From version 400 upward the FCP text is appended after the fiscal text; when
                    // vFCP is cached it starts with "; ", so "Obs" plus vFCP "1.50" gives "Obs;
                    // vFCP: 1.50". Cached totals appear on this path only when pszInfoFisco is
                    // non-empty.
                    if (Integer.parseInt(pszVersaoNT) >= 400) {
                        String pszICMSVFCP = getTotalFCP();
                        if (!fnTaVazio(pszICMSVFCP)) {
                            infoFiscoFCP = "; vFCP: " + pszICMSVFCP;
                        }
                        String pszICMSVFCPST = getTotalFCPST();
                        if (!fnTaVazio(pszICMSVFCPST)) {
                            infoFiscoFCP = infoFiscoFCP + " vFCPST: " + pszICMSVFCPST;
                        }
                    }
                    // Trimming drops the trailing blank of the FCP text only, not of pszInfoFisco,
                    // which was already appended.
                    String infoFisco = infoFiscoFCP.trim();
                    if (!(fnTaVazio(infoFisco))) {
                        strBufferTemporario.append(infoFisco);
                    }
                    strBufferTemporario.append("</infAdFisco>");
                }
                // infCpl is optional here, unlike the single-entry path where it decides whether
                // infAdic exists.
                if (!(fnTaVazio(pszInfoAdic))) {
                    strBufferTemporario.append("<infCpl>");
                    strBufferTemporario.append(pszInfoAdic);
                    strBufferTemporario.append("</infCpl>");
                }
                strBufferTemporario.append("</infAdic>");
            }
        }
        // The reset runs on every path, including when nothing was written, so cached totals never
        // reach a later document; a second call without a fresh fnGerarTotal prints no FCP values.
        setTotalFCP(null);
        setTotalFCPST(null);
        return strBufferTemporario.toString();
    }

    /**
     * Builds infRespTec from configuration when CNPJ, xContato, email and Fone are all non-empty,
     * otherwise returns "". When idCSRT and CSRT are also configured it adds idCSRT and hashCSRT,
     * computed from CSRT followed by the NFCE\ChaveAcesso entry.
     */
    public String fnGerarInfRespTec(Context pszContexto) {
        StringBuffer strBufferTemporario = new StringBuffer();
        String strInfRespTecCNPJ = pesquisarValor("infRespTec\\CNPJ", 1, pszContexto);
        String strInfRespTecContato = pesquisarValor("infRespTec\\xContato", 1, pszContexto);
        String strInfRespTecEmail = pesquisarValor("infRespTec\\email", 1, pszContexto);
        String strInfRespTecFone = pesquisarValor("infRespTec\\Fone", 1, pszContexto);
        String strInfRespTecIdCSRT = pesquisarValor("infRespTec\\idCSRT", 1, pszContexto);
        String strInfRespTecCSRT = pesquisarValor("infRespTec\\CSRT", 1, pszContexto);

        // All four contact values are required; any one empty returns an empty string instead of a
        // partial element.
        if (!(fnTaVazio(strInfRespTecCNPJ)) && !(fnTaVazio(strInfRespTecContato)) && !(fnTaVazio(strInfRespTecEmail)) && !(fnTaVazio(strInfRespTecFone))) {
            strBufferTemporario.append("<infRespTec>");
            strBufferTemporario.append("<CNPJ>");
            strBufferTemporario.append(strInfRespTecCNPJ);
            strBufferTemporario.append("</CNPJ>");
            strBufferTemporario.append("<xContato>");
            strBufferTemporario.append(strInfRespTecContato);
            strBufferTemporario.append("</xContato>");
            strBufferTemporario.append("<email>");
            strBufferTemporario.append(strInfRespTecEmail);
            strBufferTemporario.append("</email>");
            strBufferTemporario.append("<fone>");
            strBufferTemporario.append(strInfRespTecFone);
            strBufferTemporario.append("</fone>");
            // idCSRT and hashCSRT are written only together, and both configuration values have to
            // be non-empty.
            if (!(fnTaVazio(strInfRespTecIdCSRT)) && !(fnTaVazio(strInfRespTecCSRT))) {
                // hashCSRT = Base64(SHA-1(CSRT + chave de acesso))
                String strHashTemp = strInfRespTecCSRT + pesquisarValor("NFCE\\ChaveAcesso", 1, pszContexto);
                String strHashCSRT;
                try {
                    MessageDigest md = MessageDigest.getInstance("SHA-1");
                    // getBytes with no argument uses the platform's default charset to turn the
                    // concatenated text into bytes.
                    md.update(strHashTemp.getBytes());
                    // A SHA-1 digest is 20 bytes, so its Base64 form is 28 characters including
                    // one padding '='.
                    strHashCSRT = Base64.encode(md.digest());
                } catch (NoSuchAlgorithmException e) {
                    // A missing SHA-1 provider is reported through the framework exception with
                    // code -1, so callers see one exception type.
                    throw new TelleviaException(-1, "Erro encontrado: Erro ao gerar hash do CSRT");
                }

                // idCSRT and hashCSRT follow fone inside infRespTec, in that order.
                strBufferTemporario.append("<idCSRT>");
                strBufferTemporario.append(strInfRespTecIdCSRT);
                strBufferTemporario.append("</idCSRT>");
                strBufferTemporario.append("<hashCSRT>");
                strBufferTemporario.append(strHashCSRT);
                strBufferTemporario.append("</hashCSRT>");
            }
            strBufferTemporario.append("</infRespTec>");
        }

        return strBufferTemporario.toString();

    }
}
