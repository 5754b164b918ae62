package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.PersistenciaAuxiliar;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Objetos;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Op_XmlAuxiliar;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Op_XmlContingencia;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Xml_ElementosEnvioNFCe;
import br.com.tellevia.framework.mobile.log.TelleviaLogger;
import java.util.ArrayList;
import java.util.HashMap;
import br.com.tellevia.framework.mobile.gne.imp.Datec_350;
import br.com.tellevia.framework.mobile.gne.imp.EPSON;
import br.com.tellevia.framework.mobile.gne.imp.M10;
import br.com.tellevia.framework.mobile.gne.imp.Tellevia;
import br.com.tellevia.framework.mobile.gne.imp.Tellevia_2100;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Op_XmlCanc;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Op_XmlConsulta;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

public class NFCe extends Utils {
    private Context context;
    public boolean bEnvioContingenciaOffline = false;
    Layout objlay;
    PersistenciaAuxiliar objPersistenciaAuxiliar = new PersistenciaAuxiliar();
    Op_XmlContingencia xmlContingencia; 
    private String originLog = "NFCE";
    
    private HashMap<String, String> parametrosAdicionais = new HashMap<String, String>(); 
    private String[]  pszInfoEstendida = new String[13];
    private ArrayList<String[]> listaPag; 
    public static Op_XmlAuxiliar xmlAuxi = (Op_XmlAuxiliar) Objetos.getInstance(74);
    
    private String[] pszICMS;
    private String[] pszPIS;
    private String[] pszPISST;
    private String[] pszCOFINS;
    private String[] pszCOFINSST;
    private String[] pszISS;
    private String[] pszLeiImposto;
    private String[] pszCombustivel;
    private String[] pszRastro;
    
    ArrayList<String> listICMSvBC = new ArrayList<String>();
    ArrayList<String> listPISvBC = new ArrayList<String>();
    ArrayList<String> listCOFINSvBC = new ArrayList<String>();
    ArrayList<String> listISSQNvBC = new ArrayList<String>();
    
    private String strNNFSubstituicao = null;
    private String strSerieSubstituicao = null;
    
    public NFCe(Context context){
    	this.context = context;
    }
    
    static public String fnDescriptografarContOff(byte[] src, String senha) {
            byte[] a;
            String results = null;
		byte[] temp = senha.getBytes();
		int i = 0;
		int j = 0;

		a = new byte[src.length + 10];

		// Each byte is shifted back by 87 and by the repeating password byte minus 3
		for (i = 0; i < src.length; i++) {
			char tmp = (char) src[i];
			if (j == temp.length) {
				j = 0;
			}

			a[i] = (byte) ((tmp - 87) - (temp[j++] - 3));

		}

            try {
                    results = new String(a, "ISO-8859-1");
            } catch (Exception ex) {
                    ex.getMessage();
            }
            return results.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n", "");
    }
    
	public String[][] fnTratarTabelaNCM() {
		String[][] psz = null;
		String strEndereco;
		try {
			strEndereco = Utils.pesquisarValor("NFCE\\LEIDOIMPOSTO\\LocalArquivoNCM",
					1, this.context);
			strEndereco = fnLerArquivoIBPTAX(strEndereco, this.context);
			String[] aux = strEndereco.split("\r\n");
			psz = new String[aux.length][12];

			if (fnTaVazio(aux[0]))
				return psz;
			else {
				int i, j;
				for (i = 1; i < aux.length; i++) {
					String ls_Aux = aux[i];
					for (j = 0; j < 12; j++) {
						int j_Aux = ls_Aux.indexOf(";") + 1;

						if (j_Aux > ls_Aux.length())
							j_Aux = j_Aux - 1;

						String aux2 = ls_Aux.substring(0, j_Aux).replace(";",
								"");
						psz[i][j] = aux2;
						ls_Aux = ls_Aux.substring(j_Aux);
					}
				}
			}
		} catch (TelleviaException ex) {
			throw ex;
		}
		return psz;
	}
    
    protected void verificarMaquinStatus(String mode) throws TelleviaException{
        Op_XmlAuxiliar.lerXmlAuxiliar(context);
        
        xmlAuxi.maquinaStatus(mode);
    }
	
	public static HashMap<String, String> retInfoNcm (String pszCod, String[][] pszinfoNcms,
			String[] pszIndice){
		HashMap<String, String> retHash = new HashMap<String, String>();

		for (int i = 1; i < pszinfoNcms.length; i++) {
			if(pszinfoNcms[i][Integer.valueOf(pszIndice[0])].equals(pszCod)){
					retHash.put("ALIQNAC",
							pszinfoNcms[i][Integer.valueOf(pszIndice[1])]);

					retHash.put("ALIQIMP",
							pszinfoNcms[i][Integer.valueOf(pszIndice[2])]);

					retHash.put("ALIQEST",
							pszinfoNcms[i][Integer.valueOf(pszIndice[3])]);

					retHash.put("ALIQMUN",
							pszinfoNcms[i][Integer.valueOf(pszIndice[4])]);
					break;
			}
		}


		return retHash;
	}
	
	public static HashMap<String, String> retInfoNcm (String[] pszinfoNcms){
		HashMap<String, String> retHash = new HashMap<String, String>();

		retHash.put("ALIQNAC",
				Utils.procurarTagPersistencia("pszNacionalFed", pszinfoNcms));

		retHash.put("ALIQIMP",
				 Utils.procurarTagPersistencia("pszImportadoFed", pszinfoNcms));

		retHash.put("ALIQEST",
				Utils.procurarTagPersistencia("pszEstadual", pszinfoNcms));

		retHash.put("ALIQMUN",
				Utils.procurarTagPersistencia("pszMun", pszinfoNcms));

		return retHash;
	}
    
    
	public static int fnTrataRetornoNFCe(String codigo) {
		int nRet = -1;

		try {
			switch (Integer.valueOf(codigo)) {
			case 27:
			case 28:
			case 29:
			case 30:
			case 205:
			case 206:
			case 300:
			case 301:
			case 302:
			case 303:
			case 304:
			case 305:
			case 400:
			case 401:
			case 402:
			case 403:
			case 404:
			case 405:
			case 406:
			case 407:
			case 408:
			case 409:
			case 410:
			case 411:
			case 412:
			case 413:
			case 414:
			case 415:
			case 416:
			case 417:
			case 500:
			case 501:
			case 502:
			case 503:
			case 504:
			case 505:
				nRet = -14;
				break;
			case 173:
			case 203:
				return -2;
			case 176:
				return -13;
			case 204:
				return -6;
				
			case 105:
			case 150:
				nRet = 1;
				break;
			case 215:
				return -3;

			case 607:
				return -9;
			case 606:
				return -8;

			case 539:
				return -6;
			case 174:
				return -10;

			case 307:
				nRet = -14;
				break;
			case 243:
				nRet = -4;
				break;
			case 100:
			case 101:
			case 102:
			case 107:
			case 108:
			case 109:
				nRet = 1;
				break;
			}
		} catch (Exception ex) {
			throw new TelleviaException(-1,
					"Erro ao obter retorno do webservice");
		}
		return nRet;
	}

    @Override
    protected void log(int i, String s) {
    	TelleviaLogger.getReference().log(i, originLog, s);
    }
    
    private String[] getImpostoICMS() {
        return pszICMS;
    }

    private void setImpostoICMS(String[] pszICMS) {
        this.pszICMS = pszICMS;
    }

    private String[] getImpostoPIS() {
        return pszPIS;
    }

    private void setImpostoPIS(String[] pszPIS) {
        this.pszPIS = pszPIS;
    }

    private String[] getImpostoPISST() {
        return pszPISST;
    }

    private void setImpostoPISST(String[] pszPISST) {
        this.pszPISST = pszPISST;
    }

    private String[] getImpostoCOFINS() {
        return pszCOFINS;
    }

    private void setImpostoCOFINS(String[] pszCOFINS) {
        this.pszCOFINS = pszCOFINS;
    }

    private String[] getImpostoCOFINSST() {
        return pszCOFINSST;
    }

    private void setImpostoCOFINSST(String[] pszCOFINSST) {
        this.pszCOFINSST = pszCOFINSST;
    }

    private String[] getImpostoISS() {
        return pszISS;
    }

    private void setImpostoISS(String[] pszISS) {
        this.pszISS = pszISS;
    }

    private String[] getLeiImposto() {
        return pszLeiImposto;
    }

    private void setLeiImposto(String[] pszAliqImposto) {
        this.pszLeiImposto = pszAliqImposto;
    }
    
    private void setCombistuvel(String[] pszCombustivel) {
        this.pszCombustivel = pszCombustivel;
    }
    
    private String[] getCombustivel() {
        return pszCombustivel;
    }
    
	private String[] getRastro() {
		return pszRastro;
	}
	
	private void setRastro(String[] rastro) {
		this.pszRastro = rastro;
	}


	private void setInfoEstendida(int posicao, String descricao){
    	if (!fnTaVazio(descricao) || posicao == 12) {
            this.pszInfoEstendida[posicao] = descricao;
        }
    }
    
    private String getInfoEstendida(int posicao){
        return pszInfoEstendida[posicao];
    }
    
    private void fnLimparPropriedadesVenda(){
        pszICMS = null;
        pszPIS = null;
        pszPISST = null;
        pszCOFINS = null;
        pszCOFINSST = null;
        pszISS = null;
        pszLeiImposto = null;
        pszCombustivel = null;
        pszRastro = null;
    }
    private void setvBCICMS(String valor){
    	listICMSvBC.add(valor);
    }
    private String getvBCICMS(int index){
    	if(fnVerificarListvBC(listICMSvBC, index))
    		return listICMSvBC.get(index);
    	else
    		return null;
    }
    
    private void setvBCPIS(String valor){
    	listPISvBC.add(valor);
    }
    
    private String getvBCPIS(int index){
    	if(fnVerificarListvBC(listPISvBC, index))
    		return listPISvBC.get(index);
    	else
    		return null;
    }
    
    private void setvBCCOFINS(String valor){
    	listCOFINSvBC.add(valor);
    }
    
    private String getvBCCOFINS(int index){
    	if(fnVerificarListvBC(listCOFINSvBC, index))
    		return listCOFINSvBC.get(index);
    	else
    		return null;
    }
    
    private void setvBCISSQN(String valor){
    	listISSQNvBC.add(valor);
    }
    
    private String getvBCISSQN(int index){
    	if(fnVerificarListvBC(listISSQNvBC, index))
    		return listISSQNvBC.get(index);
    	else
    		return null;
    }
    
    private String getNNFSubstituicao() {
		return strNNFSubstituicao;
	}

	private void setNNFSubstituicao(String strNNFSubstituicao) {
		this.strNNFSubstituicao = strNNFSubstituicao;
	}
	
	private String getSerieSubstituicao() {
		return strSerieSubstituicao;
	}

	private void setSerieSubstituicao(String strSerieSubstituicao) {
		this.strSerieSubstituicao = strSerieSubstituicao;
	}
	
	private void fnLimparParametrosSubstituicao() {
		strNNFSubstituicao = null;
		strSerieSubstituicao = null;
	}
	
    private boolean fnVerificarListvBC(ArrayList listvBC, int index){
    	if(!listvBC.isEmpty() && index <= listvBC.size()-1)
    		return true;
    	else
    		return false;
    }
    
	private void fnLimparvBC() {
		listICMSvBC.clear();
		listPISvBC.clear();
		listCOFINSvBC.clear();
		listISSQNvBC.clear();
	}
	
	protected int fnValidarParametro(String[] names, String[] parametros, int[] size, int[] size2) {
        int iRet = -99;
        String strExpressaoRegular = "";
        for (int i = 0; i < names.length; i++) {
            if (!fnTaVazio(names[i])) {
                if(!fnTaVazio(parametros[i])){
                    strExpressaoRegular = ".{" + size[i] + "," + size2[i]+ "}";
                    if(!parametros[i].matches(strExpressaoRegular))
                        throw new TelleviaException(-99, "Parametro fora da especificacao: " + names[i]);
                }
                iRet = 1;
            }
        }
        return iRet;
    }
	
	protected int fnVerificarEstadoNota(int operacao) {
        int estadoNFCE = fnVerificarEstadoNota();
       
        switch (operacao) {
            case 1:
                if (estadoNFCE == 0 || estadoNFCE == 5 || estadoNFCE == 6) {
                    return 1;
                } else {
                    return -130;
                }
            case 2:
                if (estadoNFCE == 1 || estadoNFCE == 2) {
                    return 1;
                } else {
                    return -132;
                }
            case 3:
                if (estadoNFCE == 2) {
                    return 1;
                } else {
                    return -133;
                }
            case 4:
                if (estadoNFCE == 3) {
                    return 1;
                } else {
                    return -134;
                }
            case 5:
                if (estadoNFCE == 4) {
                    return 1;
                } else {
                    return -135;
                }
            case 6:
                if (estadoNFCE >= 1 && estadoNFCE <= 5) {
                    return 1;
                } else {
                    return 0;
                }
            case 62:
            case 63:
            case 64:
            case 65:
                if (estadoNFCE == 2) {
                    return 1;
                } else {
                    return -100;
                }
            case 21:
            	if(estadoNFCE == 1 || estadoNFCE == 2)
            		return 1;
            	else
            		return -100;
            default:
                return -1;
        }
    }
	
	protected int fnVerificarEstadoNota() {
        return Integer.valueOf(Utils.pesquisarValor("CONFIGURACAO\\EstadoCFe", 1, context));
    }
	
	public int fnAbrirNFCePersistencia(String[] psParam) throws TelleviaException {

            if (fnVerificarEstadoNota(1) != 1) {
                    throw new TelleviaException(fnVerificarEstadoNota(1),
                                    "NFCe fora do estado necessario para abertura");
            }


            fnZerarContadorItem();
            fnZerarContadorPagamento();
            fnLimparvBC();
            objPersistenciaAuxiliar.fnApagaArquivoPersistencia();
            objPersistenciaAuxiliar.fnZerarPersistenciaMemoria();
            this.parametrosAdicionais.clear();
            
            int RestFuncao;
            try {
                    if (((fnTaVazio(psParam[2])) && !(fnTaVazio(psParam[3])
                                    && fnTaVazio(psParam[4]) && fnTaVazio(psParam[5])
                                    && fnTaVazio(psParam[6]) && fnTaVazio(psParam[7])))
                                    || (!fnTaVazio(psParam[2]) && (fnTaVazio(psParam[3])
                                                    || fnTaVazio(psParam[4]) || fnTaVazio(psParam[5])
                                                    || fnTaVazio(psParam[6]) || fnTaVazio(psParam[7])))) {
                            throw new TelleviaException(-99,
                                            "Erro na quantidade de parametros informados");
                    }

                    String psArg[] = { "pszCPF", "pszNome", "pszLgr", "pszNro",
                                    "pszBairro", "pszcMun", "pszMunicipio", "pszUF", "pszCEP" };

                    String strTipoAmbiente = Utils.pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1,
                                    context);

                    if (strTipoAmbiente.equals("2") || strTipoAmbiente.equals("3")) {
                            if (!fnTaVazio(psParam[0])) {
                                    psParam[1] = "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
                            }
                    }

                    int size[] = { 11, 2, 2, 1, 1, 7, 2, 2, 8 };
                    int size2[] = { 21, 60, 60, 60, 60, 7, 60, 2, 8 };

                    RestFuncao = fnValidarParametro(psArg, psParam, size, size2);
                    if (RestFuncao != 1) {
                            throw new TelleviaException(
                                            fnValidarParametro(psArg, psParam, size, size2),
                                            "Erro ao validar parametros de abertura");
                    }

                    for (int i = 0; i < (psParam.length - 1); i++) {
                            psParam[i] = Utils.fnTratarCaracteresEspeciais(psParam[i], 1);
                    }

                    String psParamAuxiliar[] = new String[9];
                    for (int i = 0; i < 9; i++)
                            psParamAuxiliar[i] = psArg[i]
                                            + Utils.D_CERQUILHA
                                            + psParam[i];

                    RestFuncao = objPersistenciaAuxiliar.fnGerarPersistencia(
                                    psParamAuxiliar, 1, context);
            } catch (TelleviaException ex) {
                    throw ex;
            }

            Utils.RegAlterarValor("CONFIGURACAO\\EstadoCFe", "1", 1, context);

            return RestFuncao;
    }
	
	public int fnAbrirNumSeriePersistencia(String[] pszParam)
			throws TelleviaException {

		if (fnVerificarEstadoNota(1) != 1) {
			throw new TelleviaException(fnVerificarEstadoNota(1),
					"NFCe fora do estado necessario para abertura");
		}

		fnZerarContadorItem();
		fnZerarContadorPagamento();

		String convertSubString[] = new String[9];
		objPersistenciaAuxiliar.fnApagaArquivoPersistencia();
		objPersistenciaAuxiliar.fnZerarPersistenciaMemoria();
		this.parametrosAdicionais.clear();
		int j = 0;
		for (int i = 2; i < pszParam.length; i++) {
			convertSubString[j] = pszParam[i];
			j++;
		}

		try {
			if (fnTaVazio(pszParam[0]) || fnTaVazio(pszParam[1])) {
				throw new TelleviaException(-99,
						"Erro na quantidade de parametros informados");
			}

			Utils.RegAlterarValor("IDE\\nNF", pszParam[0], 1, context);
			Utils.RegAlterarValor("IDE\\Serie", pszParam[1], 1, context);

			int restFuncao = fnAbrirNFCePersistencia(convertSubString);
			Utils.RegAlterarValor("CONFIGURACAO\\EstadoCFe", "1", 1, context);

			return restFuncao;
		} catch (TelleviaException ex) {
			throw ex;
		}

	}

    public int fnIdentificarConsumidorNFCePersistencia(String[] psParam) throws TelleviaException {
        
        
            try {
                    if (((fnTaVazio(psParam[2])) && !(fnTaVazio(psParam[3])
                                    && fnTaVazio(psParam[4]) && fnTaVazio(psParam[5])
                                    && fnTaVazio(psParam[6]) && fnTaVazio(psParam[7])))
                                    || (!fnTaVazio(psParam[2]) && (fnTaVazio(psParam[3])
                                                    || fnTaVazio(psParam[4]) || fnTaVazio(psParam[5])
                                                    || fnTaVazio(psParam[6]) || fnTaVazio(psParam[7])))) {
                            throw new TelleviaException(-99,
                                            "Erro na quantidade de parametros informados");
                    }

                    String strTipoAmbiente = Utils.pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1,
                                    context);

                    if (strTipoAmbiente.equals("2") || strTipoAmbiente.equals("3")) {
                            if (!fnTaVazio(psParam[0])) {
                                    psParam[1] = "NF-E EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL";
                            }
                    }

                    String psArg[] = { "pszCPF", "pszNome", "pszLgr", "pszNro",
                                    "pszBairro", "pszcMun", "pszMunicipio", "pszUF", "pszCEP",
                                    "pszEmail" };

                    int size[] = { 11, 2, 2, 1, 1, 7, 2, 2, 8, 0 };
                    int size2[] = { 21, 60, 60, 60, 60, 7, 60, 2, 8, 60 };

                    int RestFuncao = fnValidarParametro(psArg, psParam, size, size2);
                    if (RestFuncao != 1) {
                            throw new TelleviaException(
                                            fnValidarParametro(psArg, psParam, size, size2),
                                            "Erro ao validar parametros de abertura");
                    }

                    for (int i = 0; i < (psParam.length - 1); i++) {
                            psParam[i] = Utils.fnTratarCaracteresEspeciais(psParam[i], 1);
                    }

                    String psParamAuxiliar[] = new String[10];
                    for (int i = 0; i < 10; i++)
                            psParamAuxiliar[i] = psArg[i]
                                            + Utils.D_CERQUILHA
                                            + psParam[i];

                    RestFuncao = objPersistenciaAuxiliar.fnGerarPersistencia(
                                    psParamAuxiliar, 1, context);
                    if (RestFuncao == 1) {
                            RestFuncao = objPersistenciaAuxiliar.fnAtualizarPersistencia(context);
                    }
                    return RestFuncao;
            } catch (TelleviaException ex) {
                    throw ex;
            }
    }
    
    public int fnConfImposto(String pszImposto, String pszAliqImposto)  {
        try {

            int iRetFunc = 1;

            if (fnVerificarEstadoNota(21) != 1) 
                throw new TelleviaException(-100, "Erro encontrado: " + "NFC-e fora do estado de configuracao de impostos");

            pszAliqImposto = pszAliqImposto.replaceAll(",", ".");

            pszImposto = pszImposto.toUpperCase();

            if (pszImposto.contains("ICMS")) {
                iRetFunc = fnConfImpostoICMS(pszImposto, pszAliqImposto);
            } else if (pszImposto.contains("ISSQN")) {
            	iRetFunc = fnConfImpostoISSQN(pszAliqImposto);
            } else if (pszImposto.contains("PIS")) {
                iRetFunc = fnConfImpostoPIS(pszImposto, pszAliqImposto);
            } else if (pszImposto.contains("COFINS")) {
                iRetFunc = fnConfImpostoCOFINS(pszImposto, pszAliqImposto);
            } else 
                throw new TelleviaException(-99, "Erro encontrado: " + pszImposto + " invalido para configuracao de imposto");
            

            return iRetFunc;
        } catch (TelleviaException ex) {
            throw ex;
        }
    }



/**
 * Turns ICMS tax settings for an NFC-e item into an array of name/value entries and passes it to
 * setImpostoICMS. Each entry is built as a name, D_CERQUILHA, then the value.
 */

    /**
     * toArray holds the values in the same order as the parameters of the matching
     * fnConfImpostoICMS* method. ICMS00 reads 8 fields, ICMS20 12, ICMS40 4, ICMS60 13, ICMS90 23,
     * ICMSSN102 2, ICMSSN500 13 and ICMSSN900 18. With fewer fields, an
     * ArrayIndexOutOfBoundsException propagates instead of a TelleviaException.
     */
    private int fnConfImpostoICMS(final String pszCSTICMS, final String toArray) throws TelleviaException {
        int iRetorno = -99;

        try {
            // A positive limit keeps trailing empty fields, so "0;40;;" gives 4 elements and
            // optional values can be left blank at the end. With limit 24, anything past the 23rd
            // separator stays joined in the last element.
            final String[] vetores = toArray.split(";", 24);

            if(vetores == null) {
                throw new TelleviaException(-99, "Erro encontrado: Valores para configuracao de impostos invalidos/nulos");
            }

            if (pszCSTICMS.equals("ICMS00")) {
                iRetorno = fnConfImpostoICMS00(vetores[0], vetores[1], vetores[2], vetores[3], vetores[4], vetores[5], vetores[6], vetores[7]);
            } else if (pszCSTICMS.equals("ICMS20")) {
                iRetorno = fnConfImpostoICMS20(vetores[0], vetores[1], vetores[2], vetores[3], vetores[4], vetores[5], vetores[6], vetores[7], vetores[8], vetores[9], vetores[10], vetores[11]);
            } else if (pszCSTICMS.equals("ICMS40")) {
                iRetorno = fnConfImpostoICMS40(vetores[0], vetores[1], vetores[2], vetores[3]);
            } else if (pszCSTICMS.equals("ICMS60")) {
                iRetorno = fnConfImpostoICMS60(vetores[0], vetores[1], vetores[2], vetores[3], vetores[4], vetores[5], vetores[6], vetores[7], vetores[8], vetores[9], vetores[10], vetores[11], vetores[12]);
            } else if (pszCSTICMS.equals("ICMS90")) {
                iRetorno = fnConfImpostoICMS90(vetores[0], vetores[1], vetores[2], vetores[3], vetores[4], vetores[5], vetores[6], vetores[7], vetores[8], vetores[9], vetores[10], vetores[11], vetores[12], vetores[13], vetores[14], vetores[15], vetores[16], vetores[17], vetores[18], vetores[19], vetores[20], vetores[21], vetores[22]);
            } else if (pszCSTICMS.equals("ICMSSN102")) {
                iRetorno = fnConfImpostoICMSSN102(vetores[0], vetores[1]);
            } else if (pszCSTICMS.equals("ICMSSN500")) {
                iRetorno = fnConfImpostoICMSSN500(vetores[0], vetores[1], vetores[2], vetores[3], vetores[4], vetores[5], vetores[6], vetores[7], vetores[8], vetores[9], vetores[10], vetores[11], vetores[12]);
            } else if (pszCSTICMS.equals("ICMSSN900")) {
                iRetorno = fnConfImpostoICMSSN900(vetores[0], vetores[1], vetores[2], vetores[3], vetores[4], vetores[5], vetores[6], vetores[7], vetores[8], vetores[9], vetores[10], vetores[11], vetores[12], vetores[13], vetores[14], vetores[15], vetores[16], vetores[17]);
            } else {
                throw new TelleviaException(-99, "Erro encontrado: " + pszCSTICMS + " invalido para configuracao");
            }

            // Reached only when the chosen group was configured without an exception. It always
            // clears the ISSQN base after an ICMS setup.
            setvBCISSQN("");

        } catch (TelleviaException tellevia) {
            throw tellevia;
        }

        return iRetorno;
    }


    /**
     * Sets up CST group ICMS00 and returns 1 on success. Any invalid value throws
     * TelleviaException(-99) before setImpostoICMS runs.
     */
    private int fnConfImpostoICMS00(final String pszOrig, final String pszCST, final String pszModBC, final String pszvBC, final String pszPICMS, final String pszvICMS, final String pszPFCP,
                                    final String pszvFCP) throws TelleviaException {

        try {
            /* Pega VersaoNT da NFCe */
            final String versaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, this.context);

            // Values are normalized before they are checked, so the emptiness test and the format
            // checks below see the normalized text.
            String vBCNormalizado = fnNormalizarDecimais(pszvBC);
            String pICMSNormalizado = fnNormalizarDecimais(pszPICMS);
            String vICMSNormalizado = fnNormalizarDecimais(pszvICMS);
            String pFCPNormalizado = fnNormalizarDecimais(pszPFCP);
            String vFCPNormalizado = fnNormalizarDecimais(pszvFCP);

            // Slots 0-4 are always filled once validation passes. Slots 5-9 stay null when their
            // value is empty or the NT version is below 400.
            String[] pimposto = new String[5 + 5];

            pimposto[0] = "ConfImposto" + D_CERQUILHA + "1";
            pimposto[1] = "ImpostoICMS" + D_CERQUILHA + "ICMS00";

            /* Verifica parametros invalidos/nulos */
            if ((fnTaVazio(pszOrig)) ||
                    (fnTaVazio(pszCST)) ||
                    (fnTaVazio(pszModBC)) ||
                    (fnTaVazio(pICMSNormalizado))) {
                throw new TelleviaException(-99, "Erro encontrado: Parametros para configurar ICMS00 invalidos/nulos");
            }

            // orig must be exactly one digit, e.g. "0".
            if (!pszOrig.matches("^[0-9]$")) {
                throw new TelleviaException(-99, "Erro encontrado: orig invalido");
            }
            pimposto[2] = "orig" + D_CERQUILHA + pszOrig;

            // Only the shape is checked: any two digits pass, e.g. "00" or "20", whatever the
            // group is.
            if (!pszCST.matches("^[0-9]{2}$")) {
                throw new TelleviaException(-99, "Erro encontrado: CST invalido");
            }
            pimposto[3] = "CST" + D_CERQUILHA + pszCST;

            if (!pszModBC.matches("^[0-9]$")) {
                throw new TelleviaException(-99, "Erro encontrado: modBC invalido");
            }
            pimposto[4] = "modBC" + D_CERQUILHA + pszModBC;

            // Stores the normalized vBC before it is validated, even when it is empty.
            setvBCICMS(vBCNormalizado);

            if (!fnTaVazio(vBCNormalizado)) {
                // Money format: 1 to 13 integer digits and exactly 2 decimals, e.g. "1500.00";
                // "1500.5" is rejected.
                if (!vBCNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                    throw new TelleviaException(-99, "Erro encontrado: vBC invalido");
                }
                pimposto[5] = "vBC" + D_CERQUILHA + vBCNormalizado;
            }

            // Rate format: 1 to 3 integer digits and 2 to 4 decimals, e.g. "18.00" or "7.6000".
            if (!pICMSNormalizado.matches("^[0-9]{1,3}\\.[0-9]{2,4}$")) {
                throw new TelleviaException(-99, "Erro encontrado: pICMS invalido");
            }
            pimposto[6] = "pICMS" + D_CERQUILHA + pICMSNormalizado;

            if (!fnTaVazio(vICMSNormalizado)) {
                if (!vICMSNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                    throw new TelleviaException(-99, "Erro encontrado: vICMS invalido");
                }
                pimposto[7] = "vICMS" + D_CERQUILHA + vICMSNormalizado;
            }

            /* pFCP - vFCP sao validos apenas a partir da versao 4.00 da NT */
            if (Integer.parseInt(versaoNT) >= 400) {
                if (!fnTaVazio(pFCPNormalizado)) {
                    if (!pFCPNormalizado.matches("^[0-9]{1,3}\\.[0-9]{2,4}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: pFCP invalido");
                    }
                    pimposto[8] = "pFCP" + D_CERQUILHA + pFCPNormalizado;
                }

                if (!fnTaVazio(vFCPNormalizado)) {
                    if (!vFCPNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: vFCP invalido");
                    }
                    pimposto[9] = "vFCP" + D_CERQUILHA + vFCPNormalizado;
                }
            }

            setImpostoICMS(pimposto);

            return 1;
        } catch (TelleviaException tellevia) {
            throw tellevia;
        }
    }

    /**
     * Sets up ICMS20. Unlike ICMS00, pRedBC is mandatory here and uses the rate format.
     */
    private int fnConfImpostoICMS20(final String pszOrig, final String pszCST, final String pszModBC, final String pszpRedBC, final String pszvBC, final String pszPICMS, final String pszvICMS,
                                    final String pszvBCFCP, final String pszPFCP, final String pszvFCP, final String pszvICMSDeson, final String pszmotDesICMS) throws TelleviaException {

        try {
            /* Pega VersaoNT da NFCe */
            final String versaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, this.context);

            String pRedBCNormalizado = fnNormalizarDecimais(pszpRedBC);
            String vBCNormalizado = fnNormalizarDecimais(pszvBC);
            String pICMSNormalizado = fnNormalizarDecimais(pszPICMS);
            String vICMSNormalizado = fnNormalizarDecimais(pszvICMS);
            String vBCFCPNormalizado = fnNormalizarDecimais(pszvBCFCP);
            String pFCPNormalizado = fnNormalizarDecimais(pszPFCP);
            String vFCPNormalizado = fnNormalizarDecimais(pszvFCP);
            String vICMSDesonNormalizado = fnNormalizarDecimais(pszvICMSDeson);

            // Slots 5-13 follow the parameter order. Optional slots stay null when their value is
            // empty or not allowed by the NT version.
            String[] pimposto = new String[5 + 9];
            pimposto[0] = "ConfImposto" + D_CERQUILHA + "1";
            pimposto[1] = "ImpostoICMS" + D_CERQUILHA + "ICMS20";

            /* Verifica parametros invalidos/nulos */
            if ((fnTaVazio(pszOrig)) ||
                    (fnTaVazio(pszCST)) ||
                    (fnTaVazio(pszModBC)) ||
                    (fnTaVazio(pRedBCNormalizado)) ||
                    (fnTaVazio(pICMSNormalizado))) {
                throw new TelleviaException(-99, "Erro encontrado: Parametros para configurar ICMS20 invalidos/nulos");
            }

            if (!pszOrig.matches("^[0-9]$")) {
                throw new TelleviaException(-99, "Erro encontrado: orig invalido");
            }
            pimposto[2] = "orig" + D_CERQUILHA + pszOrig;

            if (!pszCST.matches("^[0-9]{2}$")) {
                throw new TelleviaException(-99, "Erro encontrado: CST invalido");
            }
            pimposto[3] = "CST" + D_CERQUILHA + pszCST;

            if (!pszModBC.matches("^[0-9]$")) {
                throw new TelleviaException(-99, "Erro encontrado: modBC invalido");
            }
            pimposto[4] = "modBC" + D_CERQUILHA + pszModBC;

            if (!pRedBCNormalizado.matches("^[0-9]{1,3}\\.[0-9]{2,4}$")) {
                throw new TelleviaException(-99, "Erro encontrado: pRedBC invalido");
            }
            pimposto[5] = "pRedBC" + D_CERQUILHA + pRedBCNormalizado;

            setvBCICMS(vBCNormalizado);

            if (!fnTaVazio(vBCNormalizado)) {
                if (!vBCNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                    throw new TelleviaException(-99, "Erro encontrado: vBC invalido");
                }
                pimposto[6] = "vBC" + D_CERQUILHA + vBCNormalizado;
            }

            if (!pICMSNormalizado.matches("^[0-9]{1,3}\\.[0-9]{2,4}$")) {
                throw new TelleviaException(-99, "Erro encontrado: pICMS invalido");
            }
            pimposto[7] = "pICMS" + D_CERQUILHA + pICMSNormalizado;

            if (!fnTaVazio(vICMSNormalizado)) {
                if (!vICMSNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                    throw new TelleviaException(-99, "Erro encontrado: vICMS invalido");
                }
                pimposto[8] = "vICMS" + D_CERQUILHA + vICMSNormalizado;
            }

            /* vBCFCP - pFCP - vFCP sao validos apenas a partir da versao 4.00 da NT */
            if (Integer.parseInt(versaoNT) >= 400) {
                if (!fnTaVazio(vBCFCPNormalizado)) {
                    if (!vBCFCPNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: vBCFCP invalido");
                    }
                    pimposto[9] = "vBCFCP" + D_CERQUILHA + vBCFCPNormalizado;
                }

                if (!fnTaVazio(pFCPNormalizado)) {
                    if (!pFCPNormalizado.matches("^[0-9]{1,3}\\.[0-9]{2,4}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: pFCP invalido");
                    }
                    pimposto[10] = "pFCP" + D_CERQUILHA + pFCPNormalizado;
                }

                if (!fnTaVazio(vFCPNormalizado)) {
                    if (!vFCPNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: vFCP invalido");
                    }
                    pimposto[11] = "vFCP" + D_CERQUILHA + vFCPNormalizado;
                }
            }

            /* Cria tag vICMSDeson somente se os valores de vICMSDeson e motDesICMS forem diferentes de vazio */
            if (!fnTaVazio(vICMSDesonNormalizado) && !fnTaVazio(pszmotDesICMS)) {
                if (!vICMSDesonNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                    throw new TelleviaException(-99, "Erro encontrado: vICMSDeson invalido");
                }
                pimposto[12] = "vICMSDeson" + D_CERQUILHA + vICMSDesonNormalizado;

                // motDesICMS accepts one or two digits, e.g. "9" or "12".
                if (!pszmotDesICMS.matches("^[0-9]{1,2}$")) {
                    throw new TelleviaException(-99, "Erro encontrado: motDesICMS invalido");
                }
                pimposto[13] = "motDesICMS" + D_CERQUILHA + pszmotDesICMS;
            }

            setImpostoICMS(pimposto);

            return 1;
        } catch (TelleviaException tellevia) {
            throw tellevia;
        }
    }

    /**
     * Sets up ICMS40. It has no base or rate fields, so it does not look up the NT version.
     */
    private int fnConfImpostoICMS40(final String pszOrig, final String pszCST, final String pszvICMSDeson, final String pszmotDesICMS) throws TelleviaException {
        try {
            // Only vICMSDeson is normalized; motDesICMS is used as given.
            String vICMSDesonNormalizado = fnNormalizarDecimais(pszvICMSDeson);

            String[] pimposto = new String[5 + 1];
            pimposto[0] = "ConfImposto" + D_CERQUILHA + "1";
            pimposto[1] = "ImpostoICMS" + D_CERQUILHA + "ICMS40";

            /* Verifica parametros invalidos/nulos */
            if ((fnTaVazio(pszOrig)) ||
                    (fnTaVazio(pszCST))) {
                throw new TelleviaException(-99, "Erro encontrado: Parametros para configurar ICMS40 invalidos/nulos");
            }

            if (!pszOrig.matches("^[0-9]$")) {
                throw new TelleviaException(-99, "Erro encontrado: orig invalido");
            }
            pimposto[2] = "orig" + D_CERQUILHA + pszOrig;

            if (!pszCST.matches("^[0-9]{2}$")) {
                throw new TelleviaException(-99, "Erro encontrado: CST invalido");
            }
            pimposto[3] = "CST" + D_CERQUILHA + pszCST;

            /* Cria tag vICMSDeson somente se os valores de vICMSDeson e motDesICMS forem diferentes de vazio */
            if (!fnTaVazio(vICMSDesonNormalizado) && !fnTaVazio(pszmotDesICMS)) {
                if (!vICMSDesonNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                    throw new TelleviaException(-99, "Erro encontrado: vICMSDeson invalido");
                }
                pimposto[4] = "vICMSDeson" + D_CERQUILHA + vICMSDesonNormalizado;

                if (!pszmotDesICMS.matches("^[0-9]{1,2}$")) {
                    throw new TelleviaException(-99, "Erro encontrado: motDesICMS invalido");
                }
                pimposto[5] = "motDesICMS" + D_CERQUILHA + pszmotDesICMS;
            }

            // Clears the ICMS base, so a vBC left over from an earlier ICMS00/ICMS20 setup does
            // not carry over.
            setvBCICMS("");
            setImpostoICMS(pimposto);

            return 1;
        } catch (TelleviaException tellevia) {
            throw tellevia;
        }
    }

    /**
     * Sets up ICMS60. The optional fields come in groups, and each group is all-or-nothing: if any
     * field of a group is filled, its required members must all be valid.
     */
    private int fnConfImpostoICMS60(final String pszOrig, final String pszCST, final String pszvBCSTRet, final String pszpST, final String pszvICMSSTRet, final String pszvBCFCPSTRet,
                                    final String pszpFCPSTRet, final String pszvFCPSTRet, final String pszpRedBCEfet, final String pszvBCEfet, final String pszpICMSEfet, final String pszvICMSEfet,
                                    final String pszvICMSSubstituto) throws TelleviaException {

        try {
            /* Pega VersaoNT da NFCe */
            final String versaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, this.context);

            String vBCSTRetNormalizado = fnNormalizarDecimais(pszvBCSTRet);
            String pSTNormalizado = fnNormalizarDecimais(pszpST);
            String vICMSSubstitutoNormalizado = fnNormalizarDecimais(pszvICMSSubstituto);
            String vICMSSTRetNormalizado = fnNormalizarDecimais(pszvICMSSTRet);
            String vBCFCPSTRetNormalizado = fnNormalizarDecimais(pszvBCFCPSTRet);
            String pFCPSTRetNormalizado = fnNormalizarDecimais(pszpFCPSTRet);
            String vFCPSTRetNormalizado = fnNormalizarDecimais(pszvFCPSTRet);
            String pRedBCEfetNormalizado = fnNormalizarDecimais(pszpRedBCEfet);
            String vBCEfetNormalizado = fnNormalizarDecimais(pszvBCEfet);
            String pICMSEfetNormalizado = fnNormalizarDecimais(pszpICMSEfet);
            String vICMSEfetNormalizado = fnNormalizarDecimais(pszvICMSEfet);

            String[] pimposto = new String[5 + 10];

            pimposto[0] = "ConfImposto" + D_CERQUILHA + "1";
            pimposto[1] = "ImpostoICMS" + D_CERQUILHA + "ICMS60";

            /* Verifica parametros invalidos/nulos */
            if ((fnTaVazio(pszOrig)) ||
                    (fnTaVazio(pszCST))) {
                throw new TelleviaException(-99, "Erro encontrado: Parametros para configurar ICMS60 invalidos/nulos");
            }

            if (!pszOrig.matches("^[0-9]$")) {
                throw new TelleviaException(-99, "Erro encontrado: orig invalido");
            }
            pimposto[2] = "orig" + D_CERQUILHA + pszOrig;

            if (!pszCST.matches("^[0-9]{2}$")) {
                throw new TelleviaException(-99, "Erro encontrado: CST invalido");
            }
            pimposto[3] = "CST" + D_CERQUILHA + pszCST;

            // The empty branch accepts a sale with no ST retention data. If any one of these four
            // is filled, vBCSTRet and vICMSSTRet are both required. pST is also required, but only
            // when the NT version is 400 or higher.
            if (fnTaVazio(vBCSTRetNormalizado) &&
                    fnTaVazio(pSTNormalizado) &&
                    fnTaVazio(vICMSSubstitutoNormalizado) &&
                    fnTaVazio(vICMSSTRetNormalizado)) {
            } else {
                if (!vBCSTRetNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                    throw new TelleviaException(-99, "Erro encontrado: vBCSTRet invalido");
                }
                pimposto[4] = "vBCSTRet" + D_CERQUILHA + vBCSTRetNormalizado;

                /* pST é valido apenas a partir da versao 4.00 da NT */
                if (Integer.parseInt(versaoNT) >= 400) {
                    if (!pSTNormalizado.matches("^[0-9]{1,3}\\.[0-9]{2,4}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: pST invalido");
                    }
                    pimposto[5] = "pST" + D_CERQUILHA + pSTNormalizado;
                }

                // Unlike the other fields, vICMSSubstituto is never mandatory. It is added only
                // when it matches the money format; otherwise it is left out without an error.
                if (vICMSSubstitutoNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                    pimposto[6] = "vICMSSubstituto" + D_CERQUILHA + vICMSSubstitutoNormalizado;
                }

                if (!vICMSSTRetNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                    throw new TelleviaException(-99, "Erro encontrado: vICMSSTRet invalido");
                }
                pimposto[7] = "vICMSSTRet" + D_CERQUILHA + vICMSSTRetNormalizado;
            }

            /* vBCFCPSTRet - pFCPSTRet - vFCPSTRet sao validos apenas a partir da versao 4.00 da NT */
            if (Integer.parseInt(versaoNT) >= 400) {
                // FCP retention group: if any of the three is filled, all three must be valid.
                if (fnTaVazio(vBCFCPSTRetNormalizado) &&
                        fnTaVazio(pFCPSTRetNormalizado) &&
                        fnTaVazio(vFCPSTRetNormalizado)) {
                } else {
                    if (!vBCFCPSTRetNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: vBCFCPSTRet invalido");
                    }
                    pimposto[8] = "vBCFCPSTRet" + D_CERQUILHA + vBCFCPSTRetNormalizado;

                    if (!pFCPSTRetNormalizado.matches("^[0-9]{1,3}\\.[0-9]{2,4}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: pFCPSTRet invalido");
                    }
                    pimposto[9] = "pFCPSTRet" + D_CERQUILHA + pFCPSTRetNormalizado;

                    if (!vFCPSTRetNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: vFCPSTRet invalido");
                    }
                    pimposto[10] = "vFCPSTRet" + D_CERQUILHA + vFCPSTRetNormalizado;
                }

                // Effective-values group: if any of the four is filled, all four must be valid.
                // Rates use the 2-4 decimal format and amounts the 2-decimal format.
                if (fnTaVazio(pRedBCEfetNormalizado) &&
                        fnTaVazio(vBCEfetNormalizado) &&
                        fnTaVazio(pICMSEfetNormalizado) &&
                        fnTaVazio(vICMSEfetNormalizado)) {
                } else {
                    if (!pRedBCEfetNormalizado.matches("^[0-9]{1,3}\\.[0-9]{2,4}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: pRedBCEfet invalido");
                    }

                    pimposto[11] = "pRedBCEfet" + D_CERQUILHA + pRedBCEfetNormalizado;

                    if (!vBCEfetNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: vBCEfet invalido");
                    }

                    pimposto[12] = "vBCEfet" + D_CERQUILHA + vBCEfetNormalizado;
                    if (!pICMSEfetNormalizado.matches("^[0-9]{1,3}\\.[0-9]{2,4}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: pICMSEfet invalido");
                    }

                    pimposto[13] = "pICMSEfet" + D_CERQUILHA + pICMSEfetNormalizado;

                    if (!vICMSEfetNormalizado.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
                        throw new TelleviaException(-99, "Erro encontrado: vICMSEfet invalido");
                    }

                    pimposto[14] = "vICMSEfet" + D_CERQUILHA + vICMSEfetNormalizado;
                }
            }

            // ICMS60 carries no own ICMS base, so the stored base is cleared just like in ICMS40.
            setvBCICMS("");
            setImpostoICMS(pimposto);

            return 1;
        } catch (TelleviaException tellevia) {
            throw tellevia;
        }
    }


/**
 * Each private fnConfImposto* method validates one tax group, throws TelleviaException(-99) on the
 * first bad field and returns 1 on success, passing the built array to setImpostoICMS or
 * setImpostoPIS.
 */


	// region GerenciadorTags
	private int fnConfImpostoICMS90(String paOrig, String paCST,
			String paModBC, String pavBC, String papRedBC, String papICMS,
			String pavICMS, String pavBCFCP, String papFCP, String pavFCP,
			String pavBCST, String papST, String pavICMSST, String pamodBCST,
			String papMVAST, String papRedBCST, String papFCPST,
			String pavBCFCPST, String pavFCPST, String pavICMSDeson,
			String pamotDesICMS, String pavICMSOp, String papDif) {
		try {
			String lsParam = "";
			String lsPathNT = "CONFIGURACAO\\NT\\";
			String lsNameNT = "VersaoNT";

			// Pesquisar a versao da NT configurada
			String lsVersaoNT = pesquisarValor(lsPathNT + lsNameNT, 1, context);

			pavBC = fnNormalizarDecimais(pavBC);
			papRedBC = fnNormalizarDecimais(papRedBC);
			papICMS = fnNormalizarDecimais(papICMS);
			pavICMS = fnNormalizarDecimais(pavICMS);

			pavBCFCP = fnNormalizarDecimais(pavBCFCP);
			papFCP = fnNormalizarDecimais(papFCP);
			pavFCP = fnNormalizarDecimais(pavFCP);

			pavICMSDeson = fnNormalizarDecimais(pavICMSDeson);

			// Each tag has a fixed slot: 2 orig, 3 CST, 4-8 modBC/vBC/pRedBC/pICMS/vICMS, 9-11
			// FCP, 12-13 desoneração. setImpostoICMS therefore receives the tags in slot order,
			// and any slot whose tag was not emitted stays null.
			String[] laParam = new String[14];
			// Every entry has the form name + D_CERQUILHA + value. Slot 0 flags that a tax
			// configuration follows, and slot 1 names the ICMS variant.
			laParam[0] = "ConfImposto" + D_CERQUILHA + "1";
			laParam[1] = "ImpostoICMS" + D_CERQUILHA + "ICMS90";

			// Checked before any regex, so an empty orig or CST gets this message rather than a
			// format error.
			if (fnTaVazio(paOrig) || fnTaVazio(paCST))
				throw new TelleviaException(-99,
						"Erro encontrado: Parametros para configurar ICMS90 invalidos/nulos");

			// orig: sempre 1 digito
			if (!paOrig.matches("^[0-9]{1}$"))
				throw new TelleviaException(-99, "Erro encontrado: orig invalido");

			lsParam = "orig";
			laParam[2] = lsParam + D_CERQUILHA + paOrig;

			// CST: sempre 2 digitos
			if (!paCST.matches("^[0-9]{2}$"))
				throw new TelleviaException(-99, "Erro encontrado: CST invalido");

			lsParam = "CST";
			laParam[3] = lsParam + D_CERQUILHA + paCST;

			// modBC e pICMS so entram quando ambos foram informados
			if (!fnTaVazio(paModBC) && !fnTaVazio(papICMS)) {

				if (!paModBC.matches("^[0-9]{1}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: modBC invalido");

				lsParam = "modBC";
				laParam[4] = lsParam + D_CERQUILHA + paModBC;

				// The ICMS base is stored before vBC is checked and may be empty. The else branch
				// clears it, so a base from an earlier call never stays in place when this group
				// is omitted.
				this.setvBCICMS(pavBC);

				if (!fnTaVazio(pavBC)) {
					// Money values allow 1 to 13 integer digits and exactly 2 decimals after a
					// dot, matched after fnNormalizarDecimais: "1234.50" passes, while "1234.5"
					// and "1234" fail.
					if (!pavBC.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: vBC invalido");

					lsParam = "vBC";
					laParam[5] = lsParam + D_CERQUILHA + pavBC;
				}

				if (!fnTaVazio(papRedBC)) {
					// Percentages allow 1 to 3 integer digits and 2 to 4 decimals: "18.00" and
					// "7.6000" pass, while "18" and "18.5" fail.
					if (!papRedBC.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: pRedBC invalido");

					lsParam = "pRedBC";
					laParam[6] = lsParam + D_CERQUILHA + papRedBC;
				}

				if (!papICMS.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: pICMS invalido");

				lsParam = "pICMS";
				laParam[7] = lsParam + D_CERQUILHA + papICMS;

				if (!fnTaVazio(pavICMS)) {
					if (!pavICMS.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: vICMS invalido");

					lsParam = "vICMS";
					laParam[8] = lsParam + D_CERQUILHA + pavICMS;
				}
			} else {
				this.setvBCICMS("");
			}

			// FCP apenas a partir da NT 400
			if (Integer.parseInt(lsVersaoNT) >= 400 && !fnTaVazio(papFCP)) {
				if (!fnTaVazio(pavBCFCP)) {
					if (!pavBCFCP.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: vBCFCP invalido");

					lsParam = "vBCFCP";
					laParam[9] = lsParam + D_CERQUILHA + pavBCFCP;
				}

				if (!papFCP.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: pFCP invalido");

				lsParam = "pFCP";
				laParam[10] = lsParam + D_CERQUILHA + papFCP;

				if (!fnTaVazio(pavFCP)) {
					if (!pavFCP.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: vFCP invalido");

					lsParam = "vFCP";
					laParam[11] = lsParam + D_CERQUILHA + pavFCP;
				}

			}

			// vICMSDeson e motDesICMS so entram quando ambos foram informados
			if (!fnTaVazio(pavICMSDeson)
					&& !fnTaVazio(pamotDesICMS)) {
				if (!pavICMSDeson.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: vICMSDeson invalido");

				lsParam = "vICMSDeson";
				laParam[12] = lsParam + D_CERQUILHA + pavICMSDeson;

				// motDesICMS accepts one or two digits, so "9" and "12" pass and "123" fails.
				if (!pamotDesICMS.matches("^([0-9]{1,2})$"))
					throw new TelleviaException(-99,
							"Erro encontrado: motDesICMS invalido");
				lsParam = "motDesICMS";
				laParam[13] = lsParam + D_CERQUILHA + pamotDesICMS;
			}
			
			this.setImpostoICMS(laParam);

			return 1;
		} catch (TelleviaException e) {
			throw e;
		}
	}

	private int fnConfImpostoICMSSN102(String paOrig, String pacCSOSN) {
		try {
			String lsParam = "";

			String[] laParam = new String[4];
			laParam[0] = "ConfImposto" + D_CERQUILHA + "1";
			laParam[1] = "ImpostoICMS" + D_CERQUILHA + "ICMSSN102";

			if (fnTaVazio(paOrig) || fnTaVazio(pacCSOSN))
				throw new TelleviaException(
						-99,
						"Erro encontrado: Parametros para configurar ICMSSN102 invalidos/nulos");

			// origem do produto
			if (this.fnValidarParametro(paOrig, 1, 1)) {
				if (!paOrig.matches("^[0-9]{1}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: orig invalido");

				lsParam = "orig";
				laParam[2] = lsParam + D_CERQUILHA + paOrig;
			}

			// CSOSN: sempre 3 digitos
			if (!pacCSOSN.matches("^([0-9]{3})$"))
				throw new TelleviaException(-99,
						"Erro encontrado: CSOSN invalido");

			lsParam = "CSOSN";
			laParam[3] = lsParam + D_CERQUILHA + pacCSOSN;
			
			// CSOSN 102 carries no ICMS base, so the stored base is always cleared.
			this.setvBCICMS("");

			this.setImpostoICMS(laParam);

			return 1;
		} catch (TelleviaException e) {
			throw e;
		}
	}

	private int fnConfImpostoICMSSN500(String paOrig, String pacCSOSN,
			String pavBCST, String paSt, String pavICMSST, String pavBCFCPST,
			String papFCPST, String pavFCPST, String papRedBCEfet,
			String pavBCEfet, String papICMSEfet, String pavICMSEfet,
			String pavICMSSubstituto) {
		try {
			String lsParam = "";
			String lsPathNT = "CONFIGURACAO\\NT\\";
			String lsNameNT = "VersaoNT";

			// Pesquisar a versao da NT configurada
			String lsVersaoNT = pesquisarValor(lsPathNT + lsNameNT, 1, context);

			pavBCST = fnNormalizarDecimais(pavBCST);
			paSt = fnNormalizarDecimais(paSt);
			pavICMSSubstituto = fnNormalizarDecimais(pavICMSSubstituto);
			pavICMSST = fnNormalizarDecimais(pavICMSST);

			pavBCFCPST = fnNormalizarDecimais(pavBCFCPST);
			papFCPST = fnNormalizarDecimais(papFCPST);
			pavFCPST = fnNormalizarDecimais(pavFCPST);

			papRedBCEfet = fnNormalizarDecimais(papRedBCEfet);
			pavBCEfet = fnNormalizarDecimais(pavBCEfet);
			papICMSEfet = fnNormalizarDecimais(papICMSEfet);
			pavICMSEfet = fnNormalizarDecimais(pavICMSEfet);

			// Slots 4-7 hold the retained ST tags, 8-10 the retained FCP ST tags and 11-14 the
			// effective values, and they are handed over in that order.
			String[] laParam = new String[15];
			laParam[0] = "ConfImposto" + D_CERQUILHA + "1";
			laParam[1] = "ImpostoICMS" + D_CERQUILHA + "ICMSSN500";

			// region validacao inicial de parametros
			if (this.fnTaVazio(paOrig) || this.fnTaVazio(pacCSOSN))
				throw new TelleviaException(-99,
						"Erro encontrado: Parametros para configurar ICMSSN500 invalidos/nulos");

			if (!paOrig.matches("^[0-9]{1}$"))
				throw new TelleviaException(-99,
						"Erro encontrado: orig invalido");

			lsParam = "orig";
			laParam[2] = lsParam + D_CERQUILHA + paOrig;

			if (!pacCSOSN.matches("^[0-9]{3}$"))
				throw new TelleviaException(-99,
						"Erro encontrado: CSOSN invalido");

			lsParam = "CSOSN";
			laParam[3] = lsParam + D_CERQUILHA + pacCSOSN;

			// endregion

			// ICMS ST retido
			if (!this.fnTaVazio(pavBCST) || !this.fnTaVazio(paSt)
					|| !this.fnTaVazio(pavICMSSubstituto)
					|| !this.fnTaVazio(pavICMSST)) {

				if (!pavBCST.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: vBCSTRet invalido");

				lsParam = "vBCSTRet";
				laParam[4] = lsParam + D_CERQUILHA + pavBCST;

				if (Integer.parseInt(lsVersaoNT) >= 400) {
					if (!paSt.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: pST invalido");

					lsParam = "pST";
					laParam[5] = lsParam + D_CERQUILHA + paSt;
				}

				// vICMSSubstituto e opcional: so entra quando valido
				if (pavICMSSubstituto.matches("^[0-9]{1,13}\\.[0-9]{2}$")) {
					lsParam = "vICMSSubstituto";
					laParam[6] = lsParam + D_CERQUILHA + pavICMSSubstituto;
				}

				if (!pavICMSST.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: vICMSSTRet invalido");

				lsParam = "vICMSSTRet";
				laParam[7] = lsParam + D_CERQUILHA + pavICMSST;
			}

			// FCP ST retido e valores efetivos apenas a partir da NT 400
			if (Integer.parseInt(lsVersaoNT) >= 400) {

				// The three FCP ST values form one group: if any of them is given, all three must
				// match, or the call throws.
				if (!this.fnTaVazio(pavBCFCPST) || !this.fnTaVazio(papFCPST)
						|| !this.fnTaVazio(pavFCPST)) {

					if (!pavBCFCPST.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: vBCFCPSTRet invalido");

					lsParam = "vBCFCPSTRet";
					laParam[8] = lsParam + D_CERQUILHA + pavBCFCPST;

					if (!papFCPST.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: pFCPSTRet invalido");

					lsParam = "pFCPSTRet";
					laParam[9] = lsParam + D_CERQUILHA + papFCPST;

					if (!pavFCPST.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: vFCPSTRet invalido");

					lsParam = "vFCPSTRet";
					laParam[10] = lsParam + D_CERQUILHA + pavFCPST;

				}

				// The four "Efet" values form the same kind of all-or-nothing group. For example,
				// only vBCEfet="50.00" fails at pRedBCEfet.
				if (!this.fnTaVazio(papRedBCEfet) || !this.fnTaVazio(pavBCEfet)
						|| !this.fnTaVazio(papICMSEfet)
						|| !this.fnTaVazio(pavICMSEfet)) {
					if (!papRedBCEfet.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: pRedBCEfet invalido");

					lsParam = "pRedBCEfet";
					laParam[11] = lsParam + D_CERQUILHA + papRedBCEfet;

					if (!pavBCEfet.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: vBCEfet invalido");

					lsParam = "vBCEfet";
					laParam[12] = lsParam + D_CERQUILHA + pavBCEfet;

					if (!papICMSEfet.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: pICMSEfet invalido");

					lsParam = "pICMSEfet";
					laParam[13] = lsParam + D_CERQUILHA + papICMSEfet;

					if (!pavICMSEfet.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: vICMSEfet invalido");

					lsParam = "vICMSEfet";
					laParam[14] = lsParam + D_CERQUILHA + pavICMSEfet;
				}

			}
		
			// This variant always clears the stored ICMS base, whatever retained or effective
			// values were given.
			this.setvBCICMS("");
			this.setImpostoICMS(laParam);

			return 1;
		} catch (TelleviaException e) {
			throw e;
		}
	}

	private int fnConfImpostoICMSSN900(String paOrig, String pacCSOSN,
			String paModBC, String pavBC, String papRedBC, String papICMS,
			String pavICMS, String paModBCST, String papMVAST,
			String papRedBCST, String pavBCST, String papICMSST,
			String pavICMSST, String pavBCFCPST, String papFCPST,
			String pavFCPST, String papCredSN, String pavCredICMSSN) {
		try {
			pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
			pavBC = fnNormalizarDecimais(pavBC);
			papRedBC = fnNormalizarDecimais(papRedBC);
			papICMS = fnNormalizarDecimais(papICMS);
			pavICMS = fnNormalizarDecimais(pavICMS);
			papCredSN = fnNormalizarDecimais(papCredSN);
			pavCredICMSSN = fnNormalizarDecimais(pavCredICMSSN);

			// Slots 9 and 10 hold the Simples Nacional credit pair; every other slot follows the
			// ICMS90 layout for 2-8.
			String[] laParam = new String[11];
			laParam[0] = "ConfImposto" + D_CERQUILHA + "1";
			laParam[1] = "ImpostoICMS" + D_CERQUILHA + "ICMSSN900";


			if (fnTaVazio(paOrig) || fnTaVazio(pacCSOSN))
				throw new TelleviaException(-99,
						"Erro encontrado: Parametros para configurar ICMSSN900 invalidos/nulos");

			if (!paOrig.matches("^[0-9]{1}$"))
				throw new TelleviaException(-99, "Erro encontrado: orig invalido");

			laParam[2] = "orig" + D_CERQUILHA + paOrig;

			if (!pacCSOSN.matches("^([0-9]{3})$"))
				throw new TelleviaException(-99,
						"Erro encontrado: CSOSN invalido");

			laParam[3] = "CSOSN" + D_CERQUILHA + pacCSOSN;

			// modBC e pICMS so entram quando ambos foram informados
			if (!fnTaVazio(paModBC) && !fnTaVazio(papICMS)) {

				if (!paModBC.matches("^[0-9]{1}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: modBC invalido");

				laParam[4] = "modBC" + D_CERQUILHA + paModBC;

				this.setvBCICMS(pavBC);

				if (!fnTaVazio(pavBC)) {
					if (!pavBC.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: vBC invalido");

					laParam[5] = "vBC" + D_CERQUILHA + pavBC;
				}

				if (!fnTaVazio(papRedBC)) {
					if (!papRedBC.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: pRedBC invalido");

					laParam[6] = "pRedBC" + D_CERQUILHA + papRedBC;
				}

				if (!papICMS.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: pICMS invalido");

				laParam[7] = "pICMS" + D_CERQUILHA + papICMS;

				if (!fnTaVazio(pavICMS))
				{
					// If fnValidarParametro rejects vICMS, the tag is omitted without an error. It
					// is rejected only when it passes that check and then fails the format.
					if (fnValidarParametro(pavICMS, 1, 16))
					{
						if (!pavICMS.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
							throw new TelleviaException(-99, "Erro encontrado: vICMS invalido");
						laParam[8] = "vICMS" + D_CERQUILHA + pavICMS;
					}
				}
			}
			else
			{
				this.setvBCICMS("");
			}

			// pCredSN e vCredICMSSN so entram quando ambos foram informados
			if (!fnTaVazio(papCredSN) && !fnTaVazio(pavCredICMSSN)) {
				// pCredSN and vCredICMSSN are checked only through fnValidarParametro, with no
				// decimal-format regex as the other values get.
				if (!fnValidarParametro(papCredSN, 1, 9))
					throw new TelleviaException(-99,
							"Erro encontrado: pCredSN invalido");
				laParam[9] = "pCredSN" + D_CERQUILHA + papCredSN;

				if (!fnValidarParametro(pavCredICMSSN, 1, 16))
					throw new TelleviaException(-99,
							"Erro encontrado: vCredICMSSN invalido");
				laParam[10] = "vCredICMSSN" + D_CERQUILHA + pavCredICMSSN;
			}

			this.setImpostoICMS(laParam);
			
			return 1;
		} catch (TelleviaException e) {
			throw e;
		}
	}

	private int fnConfImpostoPIS(String paTipoPIS, String paParam) {
		try {
			// The positive limit of 7 keeps trailing empty fields, so "01;100.00;1.65;" yields
			// four entries with the last one "". A string with fewer fields than the chosen
			// variant reads makes laParam[i] throw ArrayIndexOutOfBoundsException, not
			// TelleviaException. PISOUTR reads six fields; with a limit of 7, anything after the
			// sixth separator lands in a seventh entry that is ignored.
			String[] laParam = paParam.split(";", 7);

			if (laParam == null)
				throw new TelleviaException(-99,
						"Erro encontrado: Valores para configuracao de impostos invalidos/nulos");

			int liRetorno;
			// The variant name is compared case-sensitively; "pisaliq" falls through to the error
			// branch.
			if (paTipoPIS.equals("PISALIQ")) {
				liRetorno = fnConfImpostoPISAliq(laParam[0], laParam[1], laParam[2],
						laParam[3]);
			} else if (paTipoPIS.equals("PISQTDE")) {
				liRetorno = fnConfImpostoPISQtde(laParam[0], laParam[1], laParam[2],
						laParam[3]);
			} else if (paTipoPIS.equals("PISNT")) {
				liRetorno = fnConfImpostoPISNT(laParam[0]);
			} else if (paTipoPIS.equals("PISOUTR")) {
				liRetorno = fnConfImpostoPISOutr(laParam[0], laParam[1], laParam[2],
						laParam[3], laParam[4], laParam[5]);
			} else {
				throw new TelleviaException(-99, "Erro encontrado: " + paTipoPIS
						+ " invalido para configuracao");
			}

			return liRetorno;
		} catch (TelleviaException e) {
			throw e;
		}
	}

	private int fnConfImpostoPISAliq(String pacCST, String pavBC,
			String papPIS, String pavPIS) {
		try {
			String lsParam = "";

			pavBC = fnNormalizarDecimais(pavBC);
			papPIS = fnNormalizarDecimais(papPIS);
			pavPIS = fnNormalizarDecimais(pavPIS);

			// Slots 1-4 hold CST, vBC, pPIS and vPIS; an empty optional value leaves its slot
			// null.
			String[] laParam = new String[5];
			laParam[0] = "pszImpostoPIS" + D_CERQUILHA + "PISAliq";

			if (fnTaVazio(pacCST) || fnTaVazio(papPIS))
				throw new TelleviaException(-99,
						"Erro encontrado: Parametros para configurar PISALIQ invalidos/nulos");

			if (!pacCST.matches("^[0-9]{2}$"))
				throw new TelleviaException(-99, "Erro encontrado: CST invalido");

			lsParam = "pszCST";
			laParam[1] = lsParam + D_CERQUILHA + pacCST;

			// The PIS base is stored as given, including empty, before vBC is validated.
			this.setvBCPIS(pavBC);

			if (!fnTaVazio(pavBC)) {
				if (!pavBC.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: vBC invalido");

				lsParam = "pszvBC";
				laParam[2] = lsParam + D_CERQUILHA + pavBC;
			}

			if (!papPIS.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
				throw new TelleviaException(-99,
						"Erro encontrado: pPIS invalido");

			lsParam = "pszpPIS";
			laParam[3] = lsParam + D_CERQUILHA + papPIS;

			if (!fnTaVazio(pavPIS)) {
				if (!pavPIS.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: vPIS invalido");

				lsParam = "pszvPIS";
				laParam[4] = lsParam + D_CERQUILHA + pavPIS;
			}

			this.setImpostoPIS(laParam);

			return 1;
		} catch (TelleviaException e) {
			throw e;
		}
	}

	private int fnConfImpostoPISQtde(String pacCST, String paqBCProd,
			String pavAliqProd, String pavPIS) {
		try {
			String lsParam = "";

			paqBCProd = fnNormalizarDecimais(paqBCProd);
			pavAliqProd = fnNormalizarDecimais(pavAliqProd);
			pavPIS = fnNormalizarDecimais(pavPIS);

			String[] laParam = new String[5];
			laParam[0] = "pszImpostoPIS" + D_CERQUILHA + "PISQtde";

			if (fnTaVazio(pacCST) || fnTaVazio(pavAliqProd))
				throw new TelleviaException(-99,
						"Erro encontrado: Parametros para configurar PISQTDE invalidos/nulos");

			if (!pacCST.matches("^[0-9]{2}$"))
				throw new TelleviaException(-99, "Erro encontrado: CST invalido");

			lsParam = "pszCST";
			laParam[1] = lsParam + D_CERQUILHA + pacCST;

			if (!fnTaVazio(paqBCProd)) {
				// Quantities need the dot but allow 0 to 4 decimals, so "3." and "3.1234" pass and
				// "3" fails. vAliqProd below is the same but with at most 11 integer digits.
				if (!paqBCProd.matches("^[0-9]{1,12}\\.[0-9]{0,4}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: qBCProd invalido");

				lsParam = "pszqBCProd";
				laParam[2] = lsParam + D_CERQUILHA + paqBCProd;
			}


			if (!pavAliqProd.matches("^[0-9]{1,11}\\.[0-9]{0,4}$"))
				throw new TelleviaException(-99,
						"Erro encontrado: vAliqProd invalido");

			lsParam = "pszvAliqProd";
			laParam[3] = lsParam + D_CERQUILHA + pavAliqProd;

			if (!fnTaVazio(pavPIS)) {
				if (!pavPIS.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: vPIS invalido");

				lsParam = "pszvPIS";
				laParam[4] = lsParam + D_CERQUILHA + pavPIS;
			}

			// The quantity-based PIS has no value base, so the stored base is cleared.
			this.setvBCPIS("");
			this.setImpostoPIS(laParam);

			return 1;
		} catch (TelleviaException e) {
			throw e;
		}
	}

	private int fnConfImpostoPISNT(String pacCST) {
		try {
			String lsParam = "";

			// Only the CST is sent for this variant.
			String[] laParam = new String[2];
			laParam[0] = "pszImpostoPIS" + D_CERQUILHA + "PISNT";

			if (fnTaVazio(pacCST))
				throw new TelleviaException(-99,
						"Erro encontrado: Parametros para configurar PISNT invalidos/nulos");

			if (!pacCST.matches("^[0-9]{2}$"))
				throw new TelleviaException(-99, "Erro encontrado: CST invalido");

			lsParam = "pszCST";
			laParam[1] = lsParam + D_CERQUILHA + pacCST;

			this.setvBCPIS("");
			this.setImpostoPIS(laParam);
			return 1;
		} catch (TelleviaException e) {
			throw e;
		}
	}

	private int fnConfImpostoPISOutr(String pacCST, String pavBC,
			String papPIS, String paqBCProd, String pavAliqProd, String pavPIS) {
		try {
			String lsParam = "";

			pavBC = fnNormalizarDecimais(pavBC);
			papPIS = fnNormalizarDecimais(papPIS);
			paqBCProd = fnNormalizarDecimais(paqBCProd);
			pavAliqProd = fnNormalizarDecimais(pavAliqProd);
			pavPIS = fnNormalizarDecimais(pavPIS);

			// Slots 2-3 belong to the percentage calculation, 4-5 to the quantity calculation and
			// 6 to vPIS.
			String[] laParam = new String[7];
			laParam[0] = "pszImpostoPIS" + D_CERQUILHA + "PISOutr";

			if (fnTaVazio(pacCST))
				throw new TelleviaException(-99,
						"Erro encontrado: Parametros para configurar PISOUTR invalidos/nulos");

			if (!pacCST.matches("^[0-9]{2}$"))
				throw new TelleviaException(-99, "Erro encontrado: CST invalido");

			lsParam = "pszCST";
			laParam[1] = lsParam + D_CERQUILHA + pacCST;

			// calculo por aliquota percentual
			if (!fnTaVazio(papPIS)) {

				this.setvBCPIS(pavBC);

				if (!fnTaVazio(pavBC)) {
					if (!pavBC.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: vBC invalido");

					lsParam = "pszvBC";
					laParam[2] = lsParam + D_CERQUILHA + pavBC;
				}

				if (!papPIS.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: pPIS invalido");

				lsParam = "pszpPIS";
				laParam[3] = lsParam + D_CERQUILHA + papPIS;
			}

			// calculo por quantidade
			if (!fnTaVazio(pavAliqProd)) {

				if (!fnTaVazio(paqBCProd)) {
					if (!paqBCProd.matches("^[0-9]{1,12}\\.[0-9]{0,4}$"))
						throw new TelleviaException(-99,
								"Erro encontrado: qBCProd invalido");

					lsParam = "pszqBCProd";
					laParam[4] = lsParam + D_CERQUILHA + paqBCProd;
				}

				if (!pavAliqProd.matches("^[0-9]{1,11}\\.[0-9]{0,4}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: vAliqProd invalido");

				lsParam = "pszvAliqProd";
				laParam[5] = lsParam + D_CERQUILHA + pavAliqProd;
			}

			if (!fnTaVazio(pavPIS)) {
				if (!pavPIS.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(-99,
							"Erro encontrado: vPIS invalido");

				lsParam = "pszvPIS";
				laParam[6] = lsParam + D_CERQUILHA + pavPIS;
			}

			this.setImpostoPIS(laParam);

			return 1;
		} catch (TelleviaException e) {
			throw e;
		}
	}
	// endregion


/**
 * Builds the tax groups of a fiscal note item as arrays of "name" + D_CERQUILHA + "value" entries.
 * Each group keeps a fixed slot per field, and an optional field left empty stays null in its
 * slot.
 */

	
	/**
	 * Picks the COFINS kind by exact, case-sensitive id. Returns 1 on success, and every
	 * validation failure is thrown as a TelleviaException with code -99.
	 */
	private int fnConfImpostoCOFINS(String pszIdImposto, String pszImposto) throws TelleviaException {
		int iRetorno = -99;
		String mszImposto[] = null;
		
		try
		{
			// The limit of 7 keeps trailing empty fields, so "01;;7.60;" still gives four entries.
			// Any semicolons after the sixth stay inside the seventh entry. The input must carry
			// as many fields as the chosen kind reads, four for ALIQ and QTDE and six for OUTR, or
			// the indexing below throws ArrayIndexOutOfBoundsException, which is not caught here.
			mszImposto = pszImposto.split(";", 7);
			
			// Validando a String sImposto
			if(mszImposto == null)
				throw new TelleviaException(iRetorno, "Erro encontrado: Valores para configuracao de impostos invalidos/nulos");
			
			if(pszIdImposto.equals("COFINSALIQ"))
				iRetorno = fnConfImpostoCOFINSAliq(mszImposto[0], mszImposto[1], mszImposto[2], mszImposto[3]);
			else if(pszIdImposto.equals("COFINSQTDE"))
				iRetorno = fnConfImpostoCOFINSQtde(mszImposto[0], mszImposto[1], mszImposto[2], mszImposto[3]);
			else if(pszIdImposto.equals("COFINSNT"))
				iRetorno = fnConfImpostoCOFINSNT(mszImposto[0]);
			else if(pszIdImposto.equals("COFINSOUTR"))
				iRetorno = fnConfImpostoCOFINSOutr(mszImposto[0], mszImposto[1], mszImposto[2], mszImposto[3], mszImposto[4], mszImposto[5]);
			else
				throw new TelleviaException(iRetorno, "Erro encontrado: " + pszIdImposto + " invalido para configuracao");
		}
		catch(TelleviaException e)
		{
			throw e;
		}
		
		return iRetorno;		
	}
	
	/**
	 * Percentage COFINS. CST and pCOFINS are required, while vBC and vCOFINS are optional. pCOFINS
	 * needs a dot and 2 to 4 decimals: "7.60" and "7.6000" pass, "7.6" and "7" fail. Money values
	 * need exactly two decimals, as in "1234.50".
	 */
	private int fnConfImpostoCOFINSAliq(String pszCST, String pszVBC, String pszPPis, String pszVPis) throws TelleviaException {
		int iRetorno = -99;
		String mszCOFINS[] = null;
		try
		{
			String szvBC = fnNormalizarDecimais(pszVBC);
			String szpCOFINS = fnNormalizarDecimais(pszPPis);
			String szvCOFINS = fnNormalizarDecimais(pszVPis);
			
			mszCOFINS = new String[5];
			mszCOFINS[0] = "pszImpostoCOFINS" + D_CERQUILHA + "COFINSAliq";
			
			if(fnTaVazio(pszCST) || fnTaVazio(szpCOFINS))
				throw new TelleviaException(iRetorno, "Erro encontrado: Parametros para configurar COFINSALIQ invalidos/nulos");
			
			//Validando CST
			if(!pszCST.matches("^[0-9]{2}$"))
				throw new TelleviaException(iRetorno, "Erro encontrado: CST invalido");
			
			mszCOFINS[1] = "pszCST" + D_CERQUILHA + pszCST;			
			// The stored COFINS base follows whatever was given, so an empty vBC clears a base
			// left by an earlier configuration.
			this.setvBCCOFINS(szvBC);
			
			if(!fnTaVazio(szvBC))
			{
				//Validando vBCCOFINS
				if(!szvBC.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: vBC invalido");
				
				mszCOFINS[2] = "pszvBC" + D_CERQUILHA + szvBC;	
			}
			
			//Validando pCOFINS
			if(!szpCOFINS.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
				throw new TelleviaException(iRetorno, "Erro encontrado: pCOFINS invalido");
			
			mszCOFINS[3] = "pszpCOFINS" + D_CERQUILHA + szpCOFINS;
			
			if(!fnTaVazio(szvCOFINS))
			{	
				//Validando vCOFINS
				if(!szvCOFINS.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: vCOFINS invalido");
				
				mszCOFINS[4] = "pszvCOFINS" + D_CERQUILHA + szvCOFINS;
			}
			
			this.setImpostoCOFINS(mszCOFINS);
			iRetorno = 1;
		}
		catch(TelleviaException e) 
		{
			throw e;
		}
		
		return iRetorno;		
	}

	/**
	 * Quantity COFINS. CST and vAliqProd are required. qBCProd and vAliqProd accept zero to four
	 * decimals after a mandatory dot, so "10." passes but "10" fails.
	 */
	private int fnConfImpostoCOFINSQtde(String pszCST, String pszQBCProd, String pszVAliqProd, String pszVCOFINS) throws TelleviaException {
		int iRetorno = -99;
		String mszCOFINS[] = null;
		
		try
		{
			String szqBCProd = fnNormalizarDecimais(pszQBCProd);
			String szvAliqProd = fnNormalizarDecimais(pszVAliqProd);
			String szvCOFINS = fnNormalizarDecimais(pszVCOFINS);
			
			mszCOFINS = new String[5];
			mszCOFINS[0] = "pszImpostoCOFINS" + D_CERQUILHA + "COFINSQtde";
			
			if(fnTaVazio(pszCST) || fnTaVazio(szvAliqProd))
				throw new TelleviaException(iRetorno, "Erro encontrado: Parametros para configurar COFINSQTDE invalidos/nulos");
	
			//Validando CST
			if(!pszCST.matches("^[0-9]{2}$"))
				throw new TelleviaException(iRetorno, "Erro encontrado: CST invalido");
		    
			   mszCOFINS[1] = "pszCST" + D_CERQUILHA + pszCST;
		   
		    if(!fnTaVazio(szqBCProd))
		    {
		    	//Validando qBCProd
		    	if(!szqBCProd.matches("^[0-9]{1,12}\\.[0-9]{0,4}$"))
		    		throw new TelleviaException(iRetorno, "Erro encontrado: qBCProd invalido");
		    	
		    	mszCOFINS[2] = "pszqBCProd" + D_CERQUILHA + szqBCProd;
		    }
		     
		    //Validando vAliqProd
		    if(!szvAliqProd.matches("^[0-9]{1,11}\\.[0-9]{0,4}$"))
		    	throw new TelleviaException(iRetorno, "Erro encontrado: vAliqProd invalido");
		    
		    mszCOFINS[3] = "pszvAliqProd" + D_CERQUILHA + szvAliqProd;
		     
		    if(!fnTaVazio(szvCOFINS))
		    {
		    	//Validando vCOFINS
		    	if(!szvCOFINS.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
		    		throw new TelleviaException(iRetorno, "Erro encontrado: vCOFINS invalido");
		    	
		    	mszCOFINS[4] = "pszvCOFINS" + D_CERQUILHA + szvCOFINS;
		    }
		    
		    /* O Campo VBC não pode ter valor para Cofins de Quantidade */
		    this.setvBCCOFINS("");
			this.setImpostoCOFINS(mszCOFINS);
			
			iRetorno = 1;
		}
		catch(TelleviaException e)
		{
			throw e;
		}
		
		return iRetorno;
	}

	/**
	 * Only the CST is kept for this kind, and the stored base is cleared.
	 */
	private int fnConfImpostoCOFINSNT(String pszCST) throws TelleviaException {
		int iRetorno = -99;
		String mszCOFINS[] = null;
		
		try
		{
			mszCOFINS = new String[2];
			mszCOFINS[0] = "pszImpostoCOFINS" + D_CERQUILHA + "COFINSNT";
		    
		    if(fnTaVazio(pszCST))
		    	throw new TelleviaException(iRetorno, "Erro encontrado: Parametros para configurar COFINSNT invalidos/nulos");
		    
		    //Validando CST
		    if(!pszCST.matches("^[0-9]{2}$"))
		    	throw new TelleviaException(iRetorno, "Erro encontrado: CST invalido");
		    
		    mszCOFINS[1] = "pszCST" + D_CERQUILHA + pszCST;
		    
		    /* O Campo VBC não pode ter valor para Cofins de isento */
		    this.setvBCCOFINS("");
			this.setImpostoCOFINS(mszCOFINS);
			
			iRetorno = 1;
		}
		catch(TelleviaException e)
		{
			throw e;
		}
		
		return iRetorno;
	}
	
	/**
	 * Every group here is optional: with only a CST, slots 2 to 6 stay null. Slots 2 and 3 belong
	 * to the percentage group and slots 4 and 5 to the quantity group.
	 */
	private int fnConfImpostoCOFINSOutr(String pszCST, String pszVBC, String pszPCOFINS, String pszQBCProd, String pszVAliqProd, String pszVCOFINS) throws TelleviaException {
		int iRetorno = -99;
		String mszCOFINS[] = null;
		
		try
		{
			String szvBC = fnNormalizarDecimais(pszVBC);
		    String szpCOFINS = fnNormalizarDecimais(pszPCOFINS);
		    String szqBCProd = fnNormalizarDecimais(pszQBCProd);
		    String szvAliqProd = fnNormalizarDecimais(pszVAliqProd);
		    String szvCOFINS = fnNormalizarDecimais(pszVCOFINS);
		    
			mszCOFINS = new String[7];
			mszCOFINS[0] = "pszImpostoCOFINS" + D_CERQUILHA + "COFINSOutr";
		    
		    if(fnTaVazio(pszCST))
		    	throw new TelleviaException(iRetorno, "Erro encontrado: Parametros para configurar COFINSOUTR invalidos/nulos");
		    
		    //Validando CST
		    if(!pszCST.matches("^[0-9]{2}$"))
		    	throw new TelleviaException(iRetorno, "Erro encontrado: CST invalido");
		    
		    mszCOFINS[1] = "pszCST" + D_CERQUILHA + pszCST;
		     
		    // vBC is read only together with pCOFINS. Without pCOFINS, vBC is ignored and the
		    // stored COFINS base is left as it was.
		    if(!fnTaVazio(szpCOFINS))
		    {
		    	this.setvBCCOFINS(szvBC);
		    	if(!fnTaVazio(szvBC))
		    	{
		    		//Validando vBCCOFINS
		    		if(!szvBC.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
		    			throw new TelleviaException(iRetorno, "Erro encontrado: vBC invalido");
		    		
		    		mszCOFINS[2] = "pszvBC" + D_CERQUILHA + szvBC;
		    	}
		     
		    	//Validando pCOFINS
		    	if(!szpCOFINS.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
		    		throw new TelleviaException(iRetorno, "Erro encontrado: pCOFINS invalido");
		    	
		    	mszCOFINS[3] = "pszpCOFINS" + D_CERQUILHA + szpCOFINS;
		    }
		    
		    // Likewise, qBCProd is read only when vAliqProd is present.
		    if(!fnTaVazio(szvAliqProd))
		    {
		    	if(!fnTaVazio(szqBCProd))
		    	{
		    		//Validando qBCProd
		    		if(!szqBCProd.matches("^[0-9]{1,12}\\.[0-9]{0,4}$"))
		    			throw new TelleviaException(iRetorno, "Erro encontrado: qBCProd invalido"); 
		    		
		    		mszCOFINS[4] = "pszqBCProd" + D_CERQUILHA + szqBCProd;
		    	}
		     
		    	//Validando vAliqProd
		    	if(!szvAliqProd.matches("^[0-9]{1,11}\\.[0-9]{0,4}$"))
		    		throw new TelleviaException(iRetorno, "Erro encontrado: vAliqProd invalido"); 
		    	
		    	mszCOFINS[5] = "pszvAliqProd" + D_CERQUILHA + szvAliqProd;
		    }
		    
		    if(!fnTaVazio(szvCOFINS))
		    {
		    	//Validando vCOFINS
		    	if(!szvCOFINS.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
		    		throw new TelleviaException(iRetorno, "Erro encontrado: vCOFINS invalido"); 
		    	
		    	mszCOFINS[6] = "pszvCOFINS" + D_CERQUILHA + szvCOFINS;
		    }
		    
			this.setImpostoCOFINS(mszCOFINS);			
			iRetorno = 1;
		}
		catch(TelleviaException e)
		{
			throw e;
		}
		
		return iRetorno;
	}
	
	/**
	 * Faz a configuração do ISSQN.
	 * @param psImposto String passada no seguinte formato:
	 * <BR>vBC;vAliq;vISSQN;cMunFG;cListServ;vDeducao;vOutro;vDescIncond;vDescCond;vISSRet;indISS;cServico;cMun;cPais;nProcesso;indIncentivo
	 * <BR><strong>vBC:</strong> Campo opcional
	 * <BR><strong>vAliq:</strong> Campo obrigatório
	 * <BR><strong>vISSQN:</strong> Campo opcional
	 * <BR><strong>cMunFG:</strong> Campo obrigatório 
	 * <BR><strong>cListServ:</strong> Campo obrigatório 
	 * <BR><strong>vDeducao:</strong> Campo opcional
	 * <BR><strong>vOutro:</strong> Campo opcional
	 * <BR><strong>vDescIncond:</strong> Campo opcional
	 * <BR><strong>vDescCond:</strong> Campo opcional
	 * <BR><strong>vISSRet:</strong> Campo opcional
	 * <BR><strong>indISS:</strong> Campo obrigatório 
	 * <BR><strong>cServico:</strong> Campo opcional
	 * <BR><strong>cMun:</strong> Campo opcional
	 * <BR><strong>cPais:</strong> Campo opcional
	 * <BR><strong>nProcesso:</strong> Campo opcional
	 * <BR><strong>indIncentivo:</strong> Campo obrigatório 
	 * @return Retornara 1 em caso de sucesso.
	 * @throws TelleviaException
	 */
	// Setar Imposto ISSQN
	private int fnConfImpostoISSQN( String psImposto) throws TelleviaException {
		// The limit of 17 keeps empty fields in place, but only the first 16 are used. Anything
		// after a sixteenth semicolon lands in an ignored entry. Fewer than 16 fields throws
		// ArrayIndexOutOfBoundsException.
		try 
		{
	        // Separa os parâmetros, mantendo os campos vazios
	        String mpszImposto[] = psImposto.split(";", 17);
	            
	        // Chama a função de configuração dos itens de imposto
	        int iRetorno = fnConfImpostoISSQN(mpszImposto[0], mpszImposto[1], mpszImposto[2],
	        						mpszImposto[3], mpszImposto[4], mpszImposto[5],
	        						mpszImposto[6], mpszImposto[7], mpszImposto[8],
	        						mpszImposto[9], mpszImposto[10], mpszImposto[11],
	        						mpszImposto[12], mpszImposto[13], mpszImposto[14], mpszImposto[15]);
	        
	        // The ICMS base is cleared only after the ISSQN configuration succeeds. A thrown
	        // validation error leaves it untouched.
	        this.setvBCICMS("");
	        
	        return iRetorno;
        }
        catch(TelleviaException e)
        {
			throw e;
        }
	}
	
	private int fnConfImpostoISSQN(String pszVBC, String pszVAliq, String pszVISSQN,
            String pszCMunFG, String pszCListServ, String pszVDeducao, String pszVOutro,
            String pszVDescIncond, String pszVDescCond, String pszVISSRet, String pszindISS, 
            String pszcServico, String pszcMun, String pszcPais, String pszNProcesso, String pszindIncentivo) throws TelleviaException {
		int iRetorno = -99;
		String mszISSQN[] = null;
		
		try
		{
			String szvBC = fnNormalizarDecimais(pszVBC);
			String szvAliq = fnNormalizarDecimais(pszVAliq);
			String szvISSQN = fnNormalizarDecimais(pszVISSQN);
			String szvDeducao = fnNormalizarDecimais(pszVDeducao);
			String szvOutro = fnNormalizarDecimais(pszVOutro);
			String szvDescIncond = fnNormalizarDecimais(pszVDescIncond);
			String szvDescCond = fnNormalizarDecimais(pszVDescCond);
			String szvISSRet = fnNormalizarDecimais(pszVISSRet);
			
			mszISSQN = new String[18];
			// Slot 0 always carries the "1" flag and slot 1 the group name. Slots 2 to 17 follow
			// the order of the 16 parameters.
			mszISSQN[0] = "ConfImposto" + D_CERQUILHA + "1";
			mszISSQN[1] = "pszImpostoISS" + D_CERQUILHA + "ISSQN";
			
			// Required fields are checked for emptiness first, so the format checks below can call
			// matches on them without a null test.
			if(fnTaVazio(szvAliq) || fnTaVazio(pszCMunFG) || fnTaVazio(pszCListServ) || fnTaVazio(pszindISS) || fnTaVazio(pszindIncentivo))
				throw new TelleviaException(iRetorno, "Erro encontrado: Parametros para configurar ISSQN invalidos/nulos");
			
			this.setvBCISSQN(szvBC);
			
			if(!fnTaVazio(szvBC))
			{
				//Validando vBC
				if(!szvBC.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: vBC invalido");
				
				mszISSQN[2] = "pszvBC" + D_CERQUILHA + szvBC;
			}
				
			//Validando vAliq
			if(!szvAliq.matches("^[0-9]{1,3}\\.[0-9]{2,4}$"))
				throw new TelleviaException(iRetorno, "Erro encontrado: vAliq invalido");
				
			mszISSQN[3] = "pszvAliq" + D_CERQUILHA + szvAliq;
				
			if(!fnTaVazio(szvISSQN))
			{
				//Validando vISSQN
				if(!szvISSQN.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: vISSQN invalido");
				
				mszISSQN[4] = "pszvISSQN" + D_CERQUILHA + szvISSQN;
			}
				
			//Validando cMunFG
			if(!pszCMunFG.matches("^[0-9]{7}$"))
				throw new TelleviaException(iRetorno, "Erro encontrado: cMunFG invalido");
			
			mszISSQN[5] = "pszcMunFG" + D_CERQUILHA + pszCMunFG;
	
			//Validando cListServ
			if(!pszCListServ.matches("^.{5}$"))
				throw new TelleviaException(iRetorno, "Erro encontrado: cListServ invalido");
				
			mszISSQN[6] = "pszcListServ" + D_CERQUILHA + pszCListServ;
				
			if(!fnTaVazio(szvDeducao))
			{	
				//Validando vDeducao
				if(!szvDeducao.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: vDeducao invalido");
				
				mszISSQN[7] = "pszvDeducao" + D_CERQUILHA + szvDeducao;
			}
				
			if(!fnTaVazio(szvOutro))
			{
				//Validando vOutro
				if(!szvOutro.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: vOutro invalido");
				
				mszISSQN[8] = "pszvOutro" + D_CERQUILHA + szvOutro;
			}
				
			if(!fnTaVazio(szvDescIncond))
			{
				//Validando vDescIncond
				if(!szvDescIncond.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: vDescIncond invalido");
				
				mszISSQN[9] = "pszvDescIncond" + D_CERQUILHA + szvDescIncond;
			}
					
			if(!fnTaVazio(szvDescCond))
			{	
				//Validando vDescCond
				if(!szvDescCond.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: vDescCond invalido");
				
				mszISSQN[10] = "pszvDescCond" + D_CERQUILHA + szvDescCond;
			}
				
			if(!fnTaVazio(szvISSRet))
			{	
				//Validando vISSRet
				if(!szvISSRet.matches("^[0-9]{1,13}\\.[0-9]{2}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: vISSRet invalido");
				
				mszISSQN[11] = "pszvISSRet" + D_CERQUILHA + szvISSRet;
			}

			//Validando indISS
			if(!pszindISS.matches("^[0-9]{1,2}$"))
				throw new TelleviaException(iRetorno, "Erro encontrado: indISS invalido");
				
			mszISSQN[12] = "pszindISS" + D_CERQUILHA + pszindISS;
				
			if(!fnTaVazio(pszcServico))
			{	
				//Validando cServico
				if(!pszcServico.matches("^.{1,20}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: cServico invalido");
				
				mszISSQN[13] = "pszcServico" + D_CERQUILHA + pszcServico;
			}
				
			if(!fnTaVazio(pszcMun))
			{	
				//Validando cMun
				if(!pszcMun.matches("^[0-9]{7}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: cMun invalido");
				
			    mszISSQN[14] = "pszcMun" + D_CERQUILHA + pszcMun;
			}
		    
			if(!fnTaVazio(pszcPais))
			{	
				//Validando cPais
				if(!pszcPais.matches("^[0-9]{4}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: cPais invalido");
				
				mszISSQN[15] = "pszcPais" + D_CERQUILHA + pszcPais;
			}
				
			if(!fnTaVazio(pszNProcesso))
			{	
				//Validando nProcesso
				if(!pszNProcesso.matches("^.{1,30}$"))
					throw new TelleviaException(iRetorno, "Erro encontrado: nProcesso invalido");
				
				mszISSQN[16] = "psznProcesso" + D_CERQUILHA + pszNProcesso;
			}
				
			//Validando indIncentivo
			if(!pszindIncentivo.matches("^[0-9]$"))
				throw new TelleviaException(iRetorno, "Erro encontrado: indIncentivo invalido");
			
			mszISSQN[17] = "pszindIncentivo" + D_CERQUILHA + pszindIncentivo;
			
			this.setImpostoISS(mszISSQN);
			iRetorno = 1;
		}
		catch(TelleviaException e)
		{
			throw e;
		}
		
		return iRetorno;
	}
	
	/**
	 * Dispatches on the ImpostoICMS tag stored in tag. Any kind outside the eight listed throws
	 * with code -99.
	 */
	private String[] fnCalcularImpostoICMS(String[] pszImposto, String[] tag) throws TelleviaException
	{
		String[] strTagsSaida = null;
		
		try
		{
			String sICMS = procurarTagPersistencia("ImpostoICMS", tag);

			if(sICMS.equals("ICMS00"))
				strTagsSaida = fnCalcularImpostoICMS00(pszImposto, tag);
			else if(sICMS.equals("ICMS20"))
				strTagsSaida = fnCalcularImpostoICMS20(pszImposto, tag);
			else if(sICMS.equals("ICMS40"))
				strTagsSaida = fnCalcularImpostoICMS40(pszImposto, tag);
			else if(sICMS.equals("ICMS60"))
				strTagsSaida = fnCalcularImpostoICMS60(pszImposto, tag);
			else if(sICMS.equals("ICMS90"))
				strTagsSaida = fnCalcularImpostoICMS90(pszImposto, tag);
		    else if(sICMS.equals("ICMSSN102"))
		    	strTagsSaida = fnCalcularImpostoICMSSN102(pszImposto, tag);
		    else if(sICMS.equals("ICMSSN500"))
		    	strTagsSaida = fnCalcularImpostoICMSSN500(pszImposto, tag);
		    else if(sICMS.equals("ICMSSN900"))
		    	strTagsSaida = fnCalcularImpostoICMSSN900(pszImposto, tag);
		    else
				throw new TelleviaException(-99, "Erro encontrado: ICMS informado nao encontrado");
		}
		catch(TelleviaException e)
		{
			throw e;
		}
		
		return strTagsSaida;
	}
	
	private String[] fnCalcularImpostoICMS00(String[] pszImposto, String[] tag) throws TelleviaException
	{
		// Nine output slots. Slots 7 and 8 stay null when there is no FCP.
		int count = 9;
		double vPercReducaoBC,
			   vAliquota,
			   vICMS,
			   vPercFCP,
			   vFCP;
		String szvBC,
			   szvICMS,
			   szpFCP,
			   szvFCP;
		String[] strTagsSaida = null;
		
		try
		{
			strTagsSaida = new String[count];
	
	        szvBC = procurarTagPersistencia("vBC", tag);
	        
	        // Here vPercReducaoBC holds the calculation base itself. A vBC given in the tags is
	        // used as is, with no recalculation.
	        if(!fnTaVazio(szvBC))	        	
	        	vPercReducaoBC = Double.valueOf(szvBC);
	        else
	        {
	        	// Base de cálculo: preço * quantidade + outras despesas - desconto
	        	double vPrecoUnitario = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", pszImposto));
	        	// When vBC is absent, pszPrecoUnitario, pszQuantidade, pszvDesc and pszvOutr must
	        	// all hold numbers, or Double.valueOf throws NumberFormatException, which is not
	        	// caught here. Example: 10.00 * 3 + 2.00 - 1.00 = 31.00.
	        	double vQuantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", pszImposto));
	        	double vDesc = Double.valueOf(procurarTagPersistencia("pszvDesc", pszImposto));
		        vPercReducaoBC = arredondarTruncar(vPrecoUnitario * vQuantidade
		        		+ Double.valueOf(procurarTagPersistencia("pszvOutr", pszImposto)) - vDesc, 2, this.context);
	        }
	        
	        // pICMS is always required and parsed, even when vICMS is given.
	        vAliquota = Double.valueOf(procurarTagPersistencia("pICMS", tag));
	        szvICMS = procurarTagPersistencia("vICMS", tag);
	       
	        // A given vICMS wins over the computed one. Otherwise, with a base of 31.00 and pICMS
	        // 18, vICMS = 0.18 * 31.00 = 5.58, passed to arredondarTruncar with 2 decimal places.
	        if(!fnTaVazio(szvICMS))
	        	vICMS = Double.valueOf(szvICMS);
	        else
	        	vICMS = arredondarTruncar((vAliquota / 100) * vPercReducaoBC, 2, this.context);
	
	        szpFCP = procurarTagPersistencia("pFCP", tag);
	        
	        if(!fnTaVazio(szpFCP))
	        {
	        	vPercFCP = Double.valueOf(szpFCP);
	        	szvFCP = procurarTagPersistencia("vFCP", tag);
	        	
	        	// A given vFCP wins as well. Otherwise, with pFCP 2 on a base of 31.00, vFCP =
	        	// 0.62.
	        	if(!fnTaVazio(szvFCP))
	        		vFCP = Double.valueOf(szvFCP);
	        	else
	        		vFCP = arredondarTruncar((vPercFCP / 100) * vPercReducaoBC, 2, this.context);
	        }
	        else
	        {
	        	// An absent pFCP and an explicit pFCP of 0 end the same way: the FCP tags are left
	        	// out.
	        	vFCP = 0.0;
	        	vPercFCP = 0.0;
	        }
	        
	        strTagsSaida[0] = "pszImpostoICMS" + D_CERQUILHA + "ICMS00";
	        strTagsSaida[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("orig", tag);
	        strTagsSaida[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("CST", tag);
	        strTagsSaida[3] = "ICMSModBC" + D_CERQUILHA + procurarTagPersistencia("modBC", tag);
	        // The base is always written, whether it was given or computed.
	        strTagsSaida[4] = "ICMSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", vPercReducaoBC);
	        strTagsSaida[5] = "ICMSpICMS" + D_CERQUILHA + fnFormatarValor("%.2f", vAliquota);
	        strTagsSaida[6] = "ICMSvICMS" + D_CERQUILHA + fnFormatarValor("%.2f", vICMS);
	        
	        // As tags de FCP só são geradas com percentual diferente de zero
	        if(vPercFCP != 0.0)
	        {
	        	strTagsSaida[7] = "ICMSpFCP" + D_CERQUILHA + fnFormatarValor("%.2f", vPercFCP);
	        	strTagsSaida[8] = "ICMSvFCP" + D_CERQUILHA + fnFormatarValor("%.2f", vFCP);
	        }
		}
		catch(TelleviaException e)
		{
			throw e;
		}
		
		return strTagsSaida;
	}
		

/**
 * Builds each item's tax group as a fixed-size String array of "tag" + D_CERQUILHA + value
 * entries. Each slot index belongs to one tag, and slots whose optional group is absent stay null.
 */
	/**
	 * Passed to arredondarTruncar and pesquisarValor for rounding and configuration lookups.
	 */

	/**
	 * Computes the ICMS20 group. The base is reduced first, and vICMS and FCP are then derived
	 * from the reduced base unless the values are supplied directly.
	 */
	private String[] fnCalcularImpostoICMS20(String[] itemVenda, String[] impostoAtual)
	{
		try
		{
			double BCCalculada = 0;

			String BCStr = procurarTagPersistencia("vBC", impostoAtual);
			if (!fnTaVazio(BCStr))
			{
				BCCalculada = Double.valueOf(BCStr);
			}
			else
			{
				// This branch runs only when vBC is absent. All four item fields must then hold
				// numbers. Example: 10.00 x 3 + 1.50 - 2.00 = 29.50.
				double precoUnitario = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", itemVenda));
				double quantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", itemVenda));
				double vDesc = Double.valueOf(procurarTagPersistencia("pszvDesc", itemVenda));
				double vOutr = Double.valueOf(procurarTagPersistencia("pszvOutr", itemVenda));

				BCCalculada = arredondarTruncar((precoUnitario * quantidade) + vOutr - vDesc, 2, context);
			}

			// For ICMS20, pRedBC is parsed without an emptiness check, so it must always be
			// present and numeric.
			double pRedBC = Double.valueOf(procurarTagPersistencia("pRedBC", impostoAtual));

			double pRedBCFator = pRedBC / 100;
			// The reduction amount is rounded to two places before it is subtracted. Example: base
			// 100.00 with pRedBC 40 gives 100.00 - 40.00 = 60.00.
			BCCalculada = BCCalculada - arredondarTruncar(BCCalculada * pRedBCFator, 2, context);
			double pICMSCalculado = Double.valueOf(procurarTagPersistencia("pICMS", impostoAtual));
			// The rate is grossed up by the reduction factor, so the reported pICMS is above the
			// configured one. Example: pICMS 18 with pRedBC 40 gives 18 / 0.6 = 30.00.
			pICMSCalculado = pICMSCalculado / (1 - pRedBCFator);

			pICMSCalculado = arredondarTruncar(pICMSCalculado, 2, context);

			double vICMSCalculado = 0;

			String vICMSStr = procurarTagPersistencia("vICMS", impostoAtual);
			if (!fnTaVazio(vICMSStr))
			{
				// A supplied vICMS is used as-is and is not checked against the base or rate.
				vICMSCalculado = Double.valueOf(vICMSStr);
			}
			else
			{
				// Uses the grossed-up rate and the reduced base. Example: 30 / 100 x 60.00 =
				// 18.00.
				vICMSCalculado = pICMSCalculado / 100 * BCCalculada;

				vICMSCalculado = arredondarTruncar(vICMSCalculado, 2, context);
			}
			double pFCPCalculado = 0;
			double vFCPCalculado = 0;
			double vBCFCPCalculado = 0;
			String pFCPStr = procurarTagPersistencia("pFCP", impostoAtual);
			if (!fnTaVazio(pFCPStr))
			{
				pFCPCalculado = Double.valueOf(pFCPStr);

				// The FCP base defaults to the already reduced ICMS base and is overridden only by
				// an explicit vBCFCP.
				vBCFCPCalculado = BCCalculada;

				String vBCFCPStr = procurarTagPersistencia("vBCFCP", impostoAtual);
				if (!fnTaVazio(vBCFCPStr))
				{
					vBCFCPCalculado = Double.valueOf(vBCFCPStr);
				}

				vFCPCalculado = 0;
				String vFCPStr = procurarTagPersistencia("vFCP", impostoAtual);
				if (!fnTaVazio(vFCPStr))
				{
					vFCPCalculado = Double.valueOf(vFCPStr);
				}
				else
				{
					vFCPCalculado = arredondarTruncar((pFCPCalculado / 100) * vBCFCPCalculado, 2, context);
				}
			}

			String[] impostoFormatado = new String[13];
			impostoFormatado[0] = "pszImpostoICMS" + D_CERQUILHA + "ICMS20";
			impostoFormatado[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("orig", impostoAtual);
			impostoFormatado[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("CST", impostoAtual);
			impostoFormatado[3] = "ICMSModBC" + D_CERQUILHA + procurarTagPersistencia("modBC", impostoAtual);
			impostoFormatado[4] = "ICMSpRedBC" + D_CERQUILHA + fnFormatarValor("%.2f", pRedBC);
			impostoFormatado[5] = "ICMSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", BCCalculada);
			impostoFormatado[6] = "ICMSpICMS" + D_CERQUILHA + fnFormatarValor("%.2f", pICMSCalculado);
			impostoFormatado[7] = "ICMSvICMS" + D_CERQUILHA + fnFormatarValor("%.2f", vICMSCalculado);
			// FCP slots are filled only for a non-zero rate, so a pFCP of "0" leaves slots 8–10
			// null.
			if (pFCPCalculado != 0)
			{
				impostoFormatado[8] = "ICMSvBCFCP" + D_CERQUILHA + fnFormatarValor("%.2f", vBCFCPCalculado);
				impostoFormatado[9] = "ICMSpFCP" + D_CERQUILHA + fnFormatarValor("%.2f", pFCPCalculado);
				impostoFormatado[10] = "ICMSvFCP" + D_CERQUILHA + fnFormatarValor("%.2f", vFCPCalculado);
			}
			String vDeson = procurarTagPersistencia("vICMSDeson", impostoAtual);
			// The desoneration value and its reason are always written together, keyed only on
			// vICMSDeson being present.
			if (!fnTaVazio(vDeson))
			{
				impostoFormatado[11] = "ICMSvICMSDeson" + D_CERQUILHA + vDeson;
				impostoFormatado[12] = "ICMSmotDesICMS" + D_CERQUILHA + procurarTagPersistencia("motDesICMS", impostoAtual);
			}
			return impostoFormatado;
		}
		catch (TelleviaException ex)
		{
			throw ex;
		}
	}

	/**
	 * ICMS40 carries no computed values. Only origin, CST and the optional desoneration pair are
	 * emitted.
	 */
	private String[] fnCalcularImpostoICMS40(String[] itemVenda, String[] impostoAtual)
	{
		try
		{
			String[] impostoFormatado = new String[5];
			impostoFormatado[0] = "pszImpostoICMS" + D_CERQUILHA + "ICMS40";
			impostoFormatado[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("orig", impostoAtual);
			impostoFormatado[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("CST", impostoAtual);
			String vDeson = procurarTagPersistencia("vICMSDeson", impostoAtual);
			if (!fnTaVazio(vDeson))
			{
				impostoFormatado[3] = "ICMSvICMSDeson" + D_CERQUILHA + vDeson;
				impostoFormatado[4] = "ICMSmotDesICMS" + D_CERQUILHA + procurarTagPersistencia("motDesICMS", impostoAtual);
			}
			return impostoFormatado;
		}
		catch (TelleviaException ex)
		{
			throw ex;
		}
	}

	/**
	 * ICMS60 only copies stored values. Each optional block is keyed on its first tag, and the
	 * remaining tags of that block are copied even if they are empty.
	 */
	private String[] fnCalcularImpostoICMS60(String[] itemVenda, String[] impostoAtual)
	{
		try
		{
			String[] impostoFormatado = new String[14];
			impostoFormatado[0] = "pszImpostoICMS" + D_CERQUILHA + "ICMS60";
			impostoFormatado[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("orig", impostoAtual);
			impostoFormatado[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("CST", impostoAtual);
			String vBCSTReemRet = procurarTagPersistencia("vBCSTRet", impostoAtual);
			if (!fnTaVazio(vBCSTReemRet))
			{
				impostoFormatado[3] = "ICMSvBCSTRet" + D_CERQUILHA + vBCSTReemRet;
				impostoFormatado[4] = "ICMSpST" + D_CERQUILHA + procurarTagPersistencia("pST", impostoAtual);
				impostoFormatado[5] = "ICMSvICMSSubstituto" + D_CERQUILHA + procurarTagPersistencia("vICMSSubstituto", impostoAtual);
				impostoFormatado[6] = "ICMSvICMSSTRet" + D_CERQUILHA + procurarTagPersistencia("vICMSSTRet", impostoAtual);
			}
			String vBCFCPSTRetStr = procurarTagPersistencia("vBCFCPSTRet", impostoAtual);
			if (!fnTaVazio(vBCFCPSTRetStr))
			{
				impostoFormatado[7] = "ICMSvBCFCPSTRet" + D_CERQUILHA + vBCFCPSTRetStr;
				impostoFormatado[8] = "ICMSpFCPSTRet" + D_CERQUILHA + procurarTagPersistencia("pFCPSTRet", impostoAtual);
				impostoFormatado[9] = "ICMSvFCPSTRet" + D_CERQUILHA + procurarTagPersistencia("vFCPSTRet", impostoAtual);
			}
			String pRedBCStr = procurarTagPersistencia("pRedBCEfet", impostoAtual);
			if (!fnTaVazio(pRedBCStr)) {
				impostoFormatado[10] = "ICMSpRedBCEfet" + D_CERQUILHA + pRedBCStr;
				impostoFormatado[11] = "ICMSvBCEfet" + D_CERQUILHA + procurarTagPersistencia("vBCEfet", impostoAtual);
				impostoFormatado[12] = "ICMSpICMSEfet" + D_CERQUILHA + procurarTagPersistencia("pICMSEfet", impostoAtual);
				impostoFormatado[13] = "ICMSvICMSEfet" + D_CERQUILHA + procurarTagPersistencia("vICMSEfet", impostoAtual);
			}

			return impostoFormatado;
		}
		catch (TelleviaException ex)
		{
			throw ex;
		}
	}

	/**
	 * Computes the ICMS90 group. Unlike ICMS20, both pRedBC and pICMS are optional here, and the
	 * rate is not grossed up.
	 */
	private String[] fnCalcularImpostoICMS90(String[] itemVenda, String[] impostoAtual)
	{
		try
		{
			double BCCalculada = 0;

			String BCStr = procurarTagPersistencia("vBC", impostoAtual);
			if (!fnTaVazio(BCStr)) {
				BCCalculada = Double.valueOf(BCStr);
			}
			else
			{
				double precoUnitario = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", itemVenda));
				double quantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", itemVenda));
				double vDesc = Double.valueOf(procurarTagPersistencia("pszvDesc", itemVenda));
				double vOutr = Double.valueOf(procurarTagPersistencia("pszvOutr", itemVenda));

				BCCalculada = arredondarTruncar((precoUnitario * quantidade) + vOutr - vDesc, 2, context);
			}

			double pRedBC = 0;

			String pRedBCStr = procurarTagPersistencia("pRedBC", impostoAtual);
			if (!fnTaVazio(pRedBCStr))
			{
				pRedBC = Double.valueOf(pRedBCStr);
				// The reduction applies only when pRedBC is present. Otherwise the base stays
				// unreduced and pRedBC stays 0.
				BCCalculada = BCCalculada - arredondarTruncar(pRedBC / 100 * BCCalculada, 2, context);
			}

			double pICMSCalculado = 0;
			double vICMSCalculado = 0;

			String pICMSStr = procurarTagPersistencia("pICMS", impostoAtual);
			// Without pICMS, both the rate and vICMS stay 0, and any supplied vICMS is ignored.
			if (!fnTaVazio(pICMSStr))
			{
				pICMSCalculado = Double.valueOf(pICMSStr);

				String vICMSStr = procurarTagPersistencia("vICMS", impostoAtual);
				if (!fnTaVazio(vICMSStr)) {
					vICMSCalculado = Double.valueOf(vICMSStr);
				}
				else
				{
					vICMSCalculado = BCCalculada * (pICMSCalculado / 100);

					vICMSCalculado = arredondarTruncar(vICMSCalculado, 2, context);
				}
			}

			double pFCPCalculado = 0;
			double vFCPCalculado = 0;
			double vBCFCPCalculado = 0;

			String pFCPStr = procurarTagPersistencia("pFCP", impostoAtual);
			if (!fnTaVazio(pFCPStr))
			{
				pFCPCalculado = Double.valueOf(pFCPStr);

				vBCFCPCalculado = BCCalculada;

				String vBCFCPStr = procurarTagPersistencia("vBCFCP", impostoAtual);
				if (!fnTaVazio(vBCFCPStr))
				{
					vBCFCPCalculado = Double.valueOf(vBCFCPStr);
				}

				vFCPCalculado = 0;
				String vFCPStr = procurarTagPersistencia("vFCP", impostoAtual);
				if (!fnTaVazio(vFCPStr))
				{
					vFCPCalculado = Double.valueOf(vFCPStr);
				}
				else
				{
					vFCPCalculado = arredondarTruncar((pFCPCalculado / 100) * vBCFCPCalculado, 2, context);
				}
			}

			String[] impostoFormatado = new String[13];

			impostoFormatado[0] = "pszImpostoICMS" + D_CERQUILHA + "ICMS90";
			impostoFormatado[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("orig", impostoAtual);
			impostoFormatado[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("CST", impostoAtual);

			String modBCStr = procurarTagPersistencia("modBC", impostoAtual);

			// Slots 3–7 are written only when modBC is present. Without it, computed base and ICMS
			// values are left out even when pICMS was given.
			if (!fnTaVazio(modBCStr))
			{
				impostoFormatado[3] = "ICMSModBC" + D_CERQUILHA + modBCStr;
				impostoFormatado[4] = "ICMSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", BCCalculada);
				// pRedBC is emitted only when non-zero, so an explicit "0" leaves slot 5 null.
				if (pRedBC != 0)
				{
					impostoFormatado[5] = "ICMSpRedBC" + D_CERQUILHA + fnFormatarValor("%.2f", pRedBC);
				}
				impostoFormatado[6] = "ICMSpICMS" + D_CERQUILHA + fnFormatarValor("%.2f", pICMSCalculado);
				impostoFormatado[7] = "ICMSvICMS" + D_CERQUILHA + fnFormatarValor("%.2f", vICMSCalculado);
			}
			if (pFCPCalculado != 0)
			{
				impostoFormatado[8] = "ICMSvBCFCP" + D_CERQUILHA + fnFormatarValor("%.2f", vBCFCPCalculado);
				impostoFormatado[9] = "ICMSpFCP" + D_CERQUILHA + fnFormatarValor("%.2f", pFCPCalculado);
				impostoFormatado[10] = "ICMSvFCP" + D_CERQUILHA + fnFormatarValor("%.2f", vFCPCalculado);
			}

			String vDeson = procurarTagPersistencia("vICMSDeson", impostoAtual);
			if (!fnTaVazio(vDeson))
			{
				impostoFormatado[11] = "ICMSvICMSDeson" + D_CERQUILHA + vDeson;
				impostoFormatado[12] = "ICMSmotDesICMS" + D_CERQUILHA + procurarTagPersistencia("motDesICMS", impostoAtual);
			}

			return impostoFormatado;
		}
		catch (TelleviaException ex)
		{
			throw ex;
		}
	}

	/**
	 * The SN102 group holds only origin and CSOSN, and no values are computed.
	 */
	private String[] fnCalcularImpostoICMSSN102(String[] itemVenda, String[] impostoAtual)
	{
		try
		{
			String[] impostoFormatado = new String[3];

			impostoFormatado[0] = "pszImpostoICMS" + D_CERQUILHA + "ICMSSN102";

			impostoFormatado[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("orig", impostoAtual);
			impostoFormatado[2] = "ICMSCSOSN" + D_CERQUILHA + procurarTagPersistencia("CSOSN", impostoAtual);

			return impostoFormatado;
		}
		catch (TelleviaException ex)
		{
			throw ex;
		}
	}

	/**
	 * SN500 mirrors the ICMS60 layout and slot positions, with CSOSN in place of CST.
	 */
	private String[] fnCalcularImpostoICMSSN500(String[] itemVenda, String[] impostoAtual)
	{
		try
		{
			String[] impostoFormatado = new String[14];

			impostoFormatado[0] = "pszImpostoICMS" + D_CERQUILHA + "ICMSSN500";
			impostoFormatado[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("orig", impostoAtual);
			impostoFormatado[2] = "ICMSCSOSN" + D_CERQUILHA + procurarTagPersistencia("CSOSN", impostoAtual);

			String vBCSTReemRet = procurarTagPersistencia("vBCSTRet", impostoAtual);

			if (!fnTaVazio(vBCSTReemRet))
			{
				impostoFormatado[3] = "ICMSvBCSTRet" + D_CERQUILHA + vBCSTReemRet;
				impostoFormatado[4] = "ICMSpST" + D_CERQUILHA + procurarTagPersistencia("pST", impostoAtual);
				impostoFormatado[5] = "ICMSvICMSSubstituto" + D_CERQUILHA + procurarTagPersistencia("vICMSSubstituto", impostoAtual);
				impostoFormatado[6] = "ICMSvICMSSTRet" + D_CERQUILHA + procurarTagPersistencia("vICMSSTRet", impostoAtual);
			}

			String vBCFCPSTRetStr = procurarTagPersistencia("vBCFCPSTRet", impostoAtual);
			if (!fnTaVazio(vBCFCPSTRetStr)) {
				impostoFormatado[7] = "ICMSvBCFCPSTRet" + D_CERQUILHA + procurarTagPersistencia("vBCFCPSTRet", impostoAtual);
				impostoFormatado[8] = "ICMSpFCPSTRet" + D_CERQUILHA + procurarTagPersistencia("pFCPSTRet", impostoAtual);
				impostoFormatado[9] = "ICMSvFCPSTRet" + D_CERQUILHA + procurarTagPersistencia("vFCPSTRet", impostoAtual);
			}

			String pRedBCStr = procurarTagPersistencia("pRedBCEfet", impostoAtual);
			if (!fnTaVazio(pRedBCStr))
			{
				impostoFormatado[10] = "ICMSpRedBCEfet" + D_CERQUILHA + pRedBCStr;
				impostoFormatado[11] = "ICMSvBCEfet" + D_CERQUILHA + procurarTagPersistencia("vBCEfet", impostoAtual);
				impostoFormatado[12] = "ICMSpICMSEfet" + D_CERQUILHA + procurarTagPersistencia("pICMSEfet", impostoAtual);
				impostoFormatado[13] = "ICMSvICMSEfet" + D_CERQUILHA + procurarTagPersistencia("vICMSEfet", impostoAtual);
			}

			return impostoFormatado;
		}
		catch (TelleviaException ex)
		{
			throw ex;
		}
	}

	/**
	 * SN900 follows the ICMS90 base, reduction and rate rules but has no FCP block. Slots 8–9
	 * carry the simples-nacional credit pair instead.
	 */
	private String[] fnCalcularImpostoICMSSN900(String[] itemVenda, String[] impostoAtual)
	{
		try
		{
			double BCCalculada = 0;

			String BCStr = procurarTagPersistencia("vBC", impostoAtual);
			if (!fnTaVazio(BCStr)) {
				BCCalculada = Double.valueOf(BCStr);
			}
			else
			{
				double precoUnitario = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", itemVenda));
				double quantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", itemVenda));
				double vDesc = Double.valueOf(procurarTagPersistencia("pszvDesc", itemVenda));
				double vOutr = Double.valueOf(procurarTagPersistencia("pszvOutr", itemVenda));

				BCCalculada = arredondarTruncar((precoUnitario * quantidade) + vOutr - vDesc, 2, context);
			}

			double pRedBC = 0;

			String pRedBCStr = procurarTagPersistencia("pRedBC", impostoAtual);
			if (!fnTaVazio(pRedBCStr))
			{
				pRedBC = Double.valueOf(pRedBCStr);
				BCCalculada = BCCalculada - arredondarTruncar(BCCalculada * (pRedBC / 100), 2, context);
			}

			double pICMSCalculado = 0;
			double vICMSCalculado = 0;

			String pICMSStr = procurarTagPersistencia("pICMS", impostoAtual);
			if (!fnTaVazio(pICMSStr))
			{
				pICMSCalculado = Double.valueOf(pICMSStr);

				String vICMSStr = procurarTagPersistencia("vICMS", impostoAtual);
				if (!fnTaVazio(vICMSStr))
				{
					vICMSCalculado = Double.valueOf(vICMSStr);
				}
				else
				{
					vICMSCalculado = arredondarTruncar((pICMSCalculado / 100) * BCCalculada, 2, context);
				}
			}

			String[] impostoFormatado = new String[10];

			impostoFormatado[0] = "pszImpostoICMS" + D_CERQUILHA + "ICMSSN900";

			impostoFormatado[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("orig", impostoAtual);
			impostoFormatado[2] = "ICMSCSOSN" + D_CERQUILHA + procurarTagPersistencia("CSOSN", impostoAtual);

			String modBCStr = procurarTagPersistencia("modBC", impostoAtual);
			if (!fnTaVazio(modBCStr))
			{
				impostoFormatado[3] = "ICMSModBC" + D_CERQUILHA + modBCStr;
				impostoFormatado[4] = "ICMSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", BCCalculada);
				if (pRedBC != 0)
				{
					impostoFormatado[5] = "ICMSpRedBC" + D_CERQUILHA + fnFormatarValor("%.2f", pRedBC);
				}
				impostoFormatado[6] = "ICMSpICMS" + D_CERQUILHA + fnFormatarValor("%.2f", pICMSCalculado);
				impostoFormatado[7] = "ICMSvICMS" + D_CERQUILHA + fnFormatarValor("%.2f", vICMSCalculado);
			}

			// The credit pair is keyed on pCredSN alone. vCredICMSSN is copied as stored and is
			// not derived.
			String vCredStr = procurarTagPersistencia("pCredSN", impostoAtual);
			if (!fnTaVazio(vCredStr))
			{
				impostoFormatado[8] = "ICMSpCredSN" + D_CERQUILHA + vCredStr;
				impostoFormatado[9] = "ICMSvCredICMSSN" + D_CERQUILHA + procurarTagPersistencia("vCredICMSSN", impostoAtual);
			}

			return impostoFormatado;
		}
		catch (TelleviaException ex)
		{
			throw ex;
		}
	}

	/**
	 * Builds the ISSQN group. The base comes from pszvBC or from the item fields, and vISSQN is
	 * derived from the rate.
	 */
	private String[] fnCalcularImpostoISSQN(String[] itemVenda,
			String[] impostoAtual) {
		try {
			double pszvBCCalculado = 0;

			String pszvBCStr = procurarTagPersistencia("pszvBC", impostoAtual);
			if (!fnTaVazio(pszvBCStr)) {
				pszvBCCalculado = Double.valueOf(pszvBCStr);
			} else {
				double precoUnitario = Double.valueOf(procurarTagPersistencia(
						"pszPrecoUnitario", itemVenda));
				double quantidade = Double.valueOf(procurarTagPersistencia(
						"pszQuantidade", itemVenda));
				double vDesc = Double.valueOf(procurarTagPersistencia(
						"pszvDesc", itemVenda));
				double vOutr = Double.valueOf(procurarTagPersistencia(
						"pszvOutr", itemVenda));

				pszvBCCalculado = arredondarTruncar(
						(precoUnitario * quantidade) + vOutr - vDesc, 2,
						context);
			}

			double vISSQNCalculado = 0;
			double pszvAliqCalculado = 0;

			String pszvAliqStr = procurarTagPersistencia("pszvAliq",
					impostoAtual);
			if (!fnTaVazio(pszvAliqStr)) {
				pszvAliqCalculado = Double.valueOf(pszvAliqStr);
				// Example: base 200.00 at rate 5 gives 10.00. Without pszvAliq, vISSQN stays 0,
				// but both the rate and the value are still emitted as zeros.
				vISSQNCalculado = arredondarTruncar(
						(pszvAliqCalculado / 100) * pszvBCCalculado, 2, context);
			}

			String[] impostoFormatado = new String[17];

			impostoFormatado[0] = "pszImpostoISS" + D_CERQUILHA + "ISSQN";

			impostoFormatado[1] = "ISSQNvBC" + D_CERQUILHA
					+ fnFormatarValor("%.2f", pszvBCCalculado);
			// The rate is formatted with four decimals, while all other amounts use two.
			impostoFormatado[2] = "ISSQNvAliq" + D_CERQUILHA
					+ fnFormatarValor("%.4f", pszvAliqCalculado);
			impostoFormatado[3] = "ISSQNvISSQN" + D_CERQUILHA
					+ fnFormatarValor("%.2f", vISSQNCalculado);
			impostoFormatado[4] = "ISSQNcMunFG" + D_CERQUILHA
					+ procurarTagPersistencia("pszcMunFG", impostoAtual);
			impostoFormatado[5] = "ISSQNcListServ"
					+ D_CERQUILHA
					+ procurarTagPersistencia("pszcListServ", impostoAtual);

			// Optional amounts are parsed to double and reformatted, so each one must be numeric
			// whenever it is present.
			String pszvDeducaoStr = procurarTagPersistencia("pszvDeducao",
					impostoAtual);
			if (!fnTaVazio(pszvDeducaoStr)) {
				impostoFormatado[6] = "ISSQNvDeducao" + D_CERQUILHA
						+ fnFormatarValor("%.2f", Double.valueOf(pszvDeducaoStr));
			}

			String pszvOutroStr = procurarTagPersistencia("pszvOutro", impostoAtual);
			if (!fnTaVazio(pszvOutroStr)) {
				impostoFormatado[7] = "ISSQNvOutro" + D_CERQUILHA
						+ fnFormatarValor("%.2f", Double.valueOf(pszvOutroStr));
			}

			String pszvDescIncondStr = procurarTagPersistencia(
					"pszvDescIncond", impostoAtual);
			if (!fnTaVazio(pszvDescIncondStr)) {
				impostoFormatado[8] = "ISSQNvDescIncond" + D_CERQUILHA
						+ fnFormatarValor("%.2f", Double.valueOf(pszvDescIncondStr));
			}

			String pszvDescCondStr = procurarTagPersistencia("pszvDescCond",
					impostoAtual);
			if (!fnTaVazio(pszvDescCondStr)) {
				impostoFormatado[9] = "ISSQNvDescCond" + D_CERQUILHA
						+ fnFormatarValor("%.2f", Double.valueOf(pszvDescCondStr));
			}

			String pszvISSRetStr = procurarTagPersistencia("pszvISSRet",
					impostoAtual);
			if (!fnTaVazio(pszvISSRetStr)) {
				impostoFormatado[10] = "ISSQNvISSRet" + D_CERQUILHA
						+ fnFormatarValor("%.2f", Double.valueOf(pszvISSRetStr));
			}

			// indISS is always written, whatever the stored value. The same applies to
			// indIncentivo in slot 16.
			impostoFormatado[11] = "ISSQNindISS"
					+ D_CERQUILHA
					+ procurarTagPersistencia("pszindISS",
							impostoAtual);
			String pszcServico = procurarTagPersistencia("pszcServico", impostoAtual);
			if(!fnTaVazio(pszcServico)) {
				impostoFormatado[12] = "ISSQNcServico"+D_CERQUILHA +  pszcServico;
			}
			String pszcMun = procurarTagPersistencia("pszcMun", impostoAtual);
			if(!fnTaVazio(pszcMun)) {
				impostoFormatado[13] = "ISSQNcMun"+D_CERQUILHA +  pszcMun;
			}
			String pszcPais = procurarTagPersistencia("pszcPais", impostoAtual);
			if(!fnTaVazio(pszcPais)) {
				impostoFormatado[14] = "ISSQNcPais"+D_CERQUILHA +  pszcPais;
			}
			String psznProcesso = procurarTagPersistencia("psznProcesso", impostoAtual);
			if(!fnTaVazio(psznProcesso)) {
				impostoFormatado[15] = "ISSQNnProcesso"+D_CERQUILHA +  psznProcesso;
			}
			impostoFormatado[16] = "ISSQNindIncentivo"
					+ D_CERQUILHA
					+ procurarTagPersistencia("pszindIncentivo",
							impostoAtual);
			return impostoFormatado;
		} catch (TelleviaException ex) {
			throw ex;
		}
	}

	/**
	 * Parses the batch-tracking data as "lote;qtde;dataFab;dataVal;agregar" and forwards the
	 * fields to the five-argument overload.
	 */
	public int fnConfRastro(String pszDadosRastro) {
		try {

			// When the configured NT version is below 400, the method returns 1 without validating
			// or storing anything. A non-numeric version makes parseInt throw
			// NumberFormatException.
			if (Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context)) < 400)
				return 1;

			// Tracking can only be configured while the note reports state 1 for check 21.
			int estado = fnVerificarEstadoNota(21);
			if (estado != 1) {
				throw new TelleviaException(-100, "Erro encontrado: NFC-e fora do estado de configuracao de Rastro");
			}

			if (fnTaVazio(pszDadosRastro)) {
				throw new TelleviaException(-99, "Erro encontrado: Parametros para configurar Rastro invalidos/nulos");
			}

			// Commas become dots in every field before splitting, so a decimal comma in the
			// quantity parses. Commas inside the lot number or dates are changed too.
			pszDadosRastro = pszDadosRastro.replaceAll(",", ".");
			// With a limit of 6, any extra ';' stays inside the sixth element, which is not read.
			// At least five fields are required, since index 4 is read directly.
			String[] dadosRastro = pszDadosRastro.split(";", 6);

			String pszNumLote = dadosRastro[0];
			String pszQtdeDeProdutos = dadosRastro[1];
			String pszDataFab = dadosRastro[2];
			String pszDataVal = dadosRastro[3];
			String pszAgregarCod = dadosRastro[4];


			return fnConfRastro(pszNumLote, pszQtdeDeProdutos, pszDataFab, pszDataVal, pszAgregarCod);
		} catch (TelleviaException Ex) {
			throw Ex;
		}
	}

/**
 * NFCe extends Utils, from which the validators, D_CERQUILHA and the setters used below come.
 */

    /**
     * <p>Este metodo e responsavel por configurar as informacoes do rastro de produtos.</p>
     * @param nLote Numero do lote.
     * @param qLote Quantidade de produtos no lote.
     * @param dFab Data de fabricacao.
     * @param dVal Data de validade.
     * @param cAgreg Codigo de agregacao.
     * @return Retorno do status
     */
    private int fnConfRastro(String nLote, String qLote, String dFab, String dVal, String cAgreg)
    {
        try
        {
        	// Index 0 marks the block with the value 1, and indexes 1 to 4 are always filled.
        	// Index 5 stays null when cAgreg is empty, so setRastro receives a six-slot array
        	// whose last slot may be null.
        	String[] pszRastro = new String[6];
        	pszRastro[0] = "ConfRastro" + D_CERQUILHA + "1";
        	
            if (!fnValidarParametro(nLote, 1, 20))
                throw new TelleviaException(-99, "Erro encontrado: nLote invalido");
            pszRastro[1] = "nLote" + D_CERQUILHA + nLote;   
            if (!fnValidarParametro(qLote, 1, 12))
                throw new TelleviaException(-99, "Erro encontrado: qLote invalido");
            
            String decimal = null;
            // Only the text after the first dot is checked. With at most three decimal digits, the
            // %.3f formatting below pads rather than rounds, so 2.5 is written with three decimal
            // places.
            if (qLote.contains("."))
            	decimal = qLote.split("\\.")[1];
            
            if (decimal != null && decimal.length() > 3)
            	throw new TelleviaException(-99, "Erro encontrado: qLote invalido");
            
            // Double.valueOf throws NumberFormatException for text that is not a Java decimal
            // number, such as one written with a comma. That exception is not a TelleviaException,
            // so it passes the catch below unchanged.
            pszRastro[2] = "qLote" + D_CERQUILHA + fnFormatarValor("%.3f", Double.valueOf(qLote));
            // Only the length of 10 and the presence of a hyphen are checked. The order and range
            // of the date parts are not.
            if(!fnValidarParametro(dFab, 10, 10))
            	throw new TelleviaException(-99, "Erro encontrado: dFab invalido");
            if(!dFab.contains("-"))
            	throw new TelleviaException(-99, "Erro encontrado: dFab invalido");
            pszRastro[3] = "dFab" + D_CERQUILHA + dFab;
            
            // dVal follows the same rule as dFab: ten characters that include a hyphen.
            if (!fnValidarParametro(dVal, 10, 10))
            	throw new TelleviaException(-99, "Erro encontrado: dVal invalido");
            if(!dVal.contains("-"))
            	throw new TelleviaException(-99, "Erro encontrado: dVal invalido");
            pszRastro[4] = "dVal" + D_CERQUILHA + dVal;
            
            // cAgreg e opcional: so entra no rastro quando informado
            if (!fnTaVazio(cAgreg))
            {
            	// cAgreg is checked only when present, with the same bounds as nLote.
            	if (!fnValidarParametro(cAgreg, 1, 20))
            		throw new TelleviaException(-99, "Erro encontrado: cAgreg invalido");
            	pszRastro[5] = "cAgreg" + D_CERQUILHA + cAgreg;
            }
            
            // Every check above throws before this line, so the rastro is set only when all fields
            // have passed.
            setRastro(pszRastro);
                    
            return 1;
        }
        catch(TelleviaException de)
        {
            // The exception is rethrown unchanged, so a normal return is always 1.
            throw de;
        }

    }

    /**
     * <p>Este método é utilizado para configurar o ICMS do item da nota de acordo com a tabela de tributacao ICMS no Reg. Trib. Empresa - CST.</p>
     * @param pszICMS - Exemplo: 
     * <p>pszICMS[0] = pszOrig</p>
     * <p>pszICMS[1] = pszCST</p>
     * <p>pszICMS[2] = pszModBC</p>
     * <p>pszICMS[3] = pszpICMS</p>
     * <p>pszICMS[4] = pszpFCP</p>
     * @return Retorno do Status.
     */
    public int fnConfigIcms00(String[] pszICMS)
    {
    	// The state check runs before pszICMS is read or changed, so a call in the wrong state
    	// leaves the array untouched. The exception carries the code from a second call to
    	// fnVerificarEstadoNota, not from the first.
    	if (fnVerificarEstadoNota(21) != 1)
    		throw new TelleviaException(fnVerificarEstadoNota(21), "NFCe fora do estado necessario para configurar imposto");
    	
        try
        {
        	// In ICMS00 the emptiness check covers positions 0 to 3 only, so pszpFCP at position 4
        	// is the only field that may be empty.
        	if(fnTaVazio(pszICMS[0]) || fnTaVazio(pszICMS[1]) || fnTaVazio(pszICMS[2]) || fnTaVazio(pszICMS[3]))
        		throw new TelleviaException(-99, "Erro encontrado: Quantidade de parametros informados e invalido para ICMS00");
        	
        	// Every entry of the caller's array is replaced in place by fnTratarSeparadorDecimais,
        	// so the caller sees the converted values afterwards. This runs after the emptiness
        	// check, so that check sees the raw input.
        	for(int n = 0; n < pszICMS.length; n++)
        		pszICMS[n] = fnTratarSeparadorDecimais(pszICMS[n]);
        	
        	// nomeArgumentos, tamMaxArgumentos and obrigatorio run parallel to pszICMS: position n
        	// of each describes pszICMS[n]. A new field has to go in at the same position in all
        	// three, and the key array has to grow by one.
        	String[] nomeArgumentos = {"pszOrig", "pszCST", "pszModBC", "pszpICMS", "pszpFCP"};
        	int[] tamMaxArgumentos = {1, 2, 1, 8, 8};
    		int[] obrigatorio = {1, 2, 1, 1, 0};
    		// On failure fnValidarParametro is called a second time, and the exception carries
    		// that second result as its code.
    		if(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos) != 1)
    			throw new TelleviaException(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos), "Erro ao validar parametros de ICMS00");
	        
        	// The key array is one longer than nomeArgumentos. Index 0 names the ICMS group, and
        	// index n holds nomeArgumentos[n - 1] joined to pszICMS[n - 1] by D_CERQUILHA. For
        	// example, index 1 is "pszOrig", then D_CERQUILHA, then pszICMS[0]. Because index 5
        	// reads pszICMS[4], the array must hold all five entries even when pszpFCP is left
        	// empty.
        	String[] pszChavesICMS = new String [6];
        	for(int n = 0; n < pszChavesICMS.length; n++)
	        {
        		if(n == 0)
        			pszChavesICMS[n] = "pszImpostoICMS" + D_CERQUILHA + "ICMS00";
        		else
        			pszChavesICMS[n] = nomeArgumentos[n - 1] + D_CERQUILHA + pszICMS[n - 1];
	        }
        	
	        setImpostoICMS(pszChavesICMS);
        	
            return 1;
        }
        catch(TelleviaException de)
        {
            // Only TelleviaException is caught, and it is rethrown unchanged. Other runtime
            // exceptions, such as an index past the end of pszICMS, also leave the method, so a
            // normal return is always 1.
            throw de;
        }
    }

    /**
     * <p>Este método é utilizado para configurar o ICMS do item da nota de acordo com a tabela de tributacao ICMS no Reg. Trib. Empresa - CST.</p>
     * @param pszICMS - Exemplo: 
     * <p>pszICMS[0] = pszOrig</p>
     * <p>pszICMS[1] = pszCST</p>
     * <p>pszICMS[2] = pszModBC</p>
     * <p>pszICMS[3] = pszpICMS</p>
     * <p>pszICMS[4] = pszModBCST</p>
     * <p>pszICMS[5] = pszpMVAST</p>
     * <p>pszICMS[6] = pszpRedBCST</p>
     * <p>pszICMS[7] = pszvBCST</p>
     * <p>pszICMS[8] = pszpICMSST</p>
     * <p>pszICMS[9] = pszpFCP</p>
     * <p>pszICMS[10] = pszpFCPST</p>
     * @return Retorno do Status.
     */
    public int fnConfigIcms10(String[] pszICMS)
    {
    	if (fnVerificarEstadoNota(21) != 1)
    		throw new TelleviaException(fnVerificarEstadoNota(21), "NFCe fora do estado necessario para configurar imposto");
    	
        try
        {
        	// The emptiness check covers positions 0 to 4, 7 and 8. pszpMVAST, pszpRedBCST,
        	// pszpFCP and pszpFCPST reach fnValidarParametro as given.
        	if(fnTaVazio(pszICMS[0]) || fnTaVazio(pszICMS[1]) || fnTaVazio(pszICMS[2]) || fnTaVazio(pszICMS[3]) || fnTaVazio(pszICMS[4]) || fnTaVazio(pszICMS[7]) || fnTaVazio(pszICMS[8]))
        		throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMS10");
        	
        	for(int n = 0; n < pszICMS.length; n++)
        		pszICMS[n] = fnTratarSeparadorDecimais(pszICMS[n]);
        	
        	String[] nomeArgumentos = {"pszOrig", "pszCST", "pszModBC", "pszpICMS", "pszModBCST", "pszpMVAST", "pszpRedBCST", "pszvBCST", "pszpICMSST", "pszpFCP", "pszpFCPST"};
        	int[] tamMaxArgumentos = {1, 2, 1, 8, 1, 8, 8, 16, 8, 8, 8};
    		int[] obrigatorio = {1, 2, 1, 1, 1, 1, 1, 1, 1, 0, 0};
    		if(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos) != 1)
    			throw new TelleviaException(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos), "Erro ao validar parametros de ICMS10");
        		
        	// The ICMS10 key array has twelve slots: the group tag plus eleven fields.
        	String[] pszChavesICMS = new String [12];
        	for(int n = 0; n < pszChavesICMS.length; n++)
	        {
        		if(n == 0)
        			pszChavesICMS[n] = "pszImpostoICMS" + D_CERQUILHA + "ICMS10";
        		else
        			pszChavesICMS[n] = nomeArgumentos[n - 1] + D_CERQUILHA + pszICMS[n - 1];
	        }
        	
	        setImpostoICMS(pszChavesICMS);
	       	
            return 1;
        }
        catch(TelleviaException de)
        {
            throw de;
        }
    }

    /**
     * <p>Este método é utilizado para configurar o ICMS do item da nota de acordo com a tabela de tributacao ICMS no Reg. Trib. Empresa - CST.</p>
     * @param pszICMS - Exemplo: 
     * <p>pszICMS[0] = pszOrig</p>
     * <p>pszICMS[1] = pszCST</p>
     * <p>pszICMS[2] = pszModBC</p>
     * <p>pszICMS[3] = pszpRedBC</p>
     * <p>pszICMS[4] = pszpICMS</p>
     * <p>pszICMS[5] = pszvICMSDeson</p>
     * <p>pszICMS[6] = pszmotDesICMS</p>
     * <p>pszICMS[7] = pszpFCP</p>
     * @return Retorno do Status.
     */
    public int fnConfigIcms20(String[] pszICMS)
    {
    	if (fnVerificarEstadoNota(21) != 1)
    		throw new TelleviaException(fnVerificarEstadoNota(21), "NFCe fora do estado necessario para configurar imposto");
    	
        try
        {       		
        	// The vICMSDeson and motDesICMS pairing is checked before the required fields, so this
        	// message is reported first when both rules are broken.
        	if(!fnTaVazio(pszICMS[5]) && fnTaVazio(pszICMS[6]))
        		throw new TelleviaException(-99, "Quando vICMSDeson for preenchido, motDesICMS tambem deve ser preenchido");
        	
        	if(fnTaVazio(pszICMS[0]) || fnTaVazio(pszICMS[1]) || fnTaVazio(pszICMS[2]) || fnTaVazio(pszICMS[3]) || fnTaVazio(pszICMS[4]))
        		throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMS20");
        	
        	for(int n = 0; n < pszICMS.length; n++)
        		pszICMS[n] = fnTratarSeparadorDecimais(pszICMS[n]);
        	
        	String[] nomeArgumentos = {"pszOrig", "pszCST", "pszModBC", "pszpRedBC", "pszpICMS", "pszvICMSDeson", "pszmotDesICMS", "pszpFCP"};
        	int[] tamMaxArgumentos = {1, 2, 1, 8, 8, 16, 2, 8};
    		int[] obrigatorio = {1, 2, 1, 1, 1, 1, 1, 0};
    		if(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos) != 1)
    			throw new TelleviaException(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos), "Erro ao validar parametros de ICMS20");

    		String[] pszChavesICMS = new String [9];
        	for(int n = 0; n < pszChavesICMS.length; n++)
	        {
        		if(n == 0)
        			pszChavesICMS[n] = "pszImpostoICMS" + D_CERQUILHA + "ICMS20";
        		else
        			pszChavesICMS[n] = nomeArgumentos[n - 1] + D_CERQUILHA + pszICMS[n - 1];
        	}
        		
	        setImpostoICMS(pszChavesICMS);
	        
            return 1;
        }
        catch(TelleviaException de)
        {
            throw de;
        }
    }

    /**
     * <p>Este método é utilizado para configurar o ICMS do item da nota de acordo com a tabela de tributacao ICMS no Reg. Trib. Empresa - CST.</p>
     * @param pszICMS - Exemplo: 
     * <p>pszICMS[0] = pszOrig</p>
     * <p>pszICMS[1] = pszCST</p>
     * <p>pszICMS[2] = pszModBCST</p>
     * <p>pszICMS[3] = pszpMVAST</p>
     * <p>pszICMS[4] = pszpRedBCST</p>
     * <p>pszICMS[5] = pszvBCST</p>
     * <p>pszICMS[6] = pszpICMSST</p>
     * <p>pszICMS[7] = pszvICMSDeson</p>
     * <p>pszICMS[8] = pszmotDesICMS</p>
     * <p>pszICMS[9] = pszpFCPST</p>
     * @return Retorno do Status.
     */
    public int fnConfigIcms30(String[] pszICMS)
    {
    	if (fnVerificarEstadoNota(21) != 1)
    		throw new TelleviaException(fnVerificarEstadoNota(21), "NFCe fora do estado necessario para configurar imposto");
    	
        try
        {        	
        	// Positions 7 and 8 here are vICMSDeson and motDesICMS. The pair is checked before the
        	// required fields.
        	if(!fnTaVazio(pszICMS[7]) && fnTaVazio(pszICMS[8]))
        		throw new TelleviaException(-99, "Quando vICMSDeson for preenchido, motDesICMS tambem deve ser preenchido");
        	
        	if(fnTaVazio(pszICMS[0]) || fnTaVazio(pszICMS[1]) || fnTaVazio(pszICMS[2]) || fnTaVazio(pszICMS[6]))
        		throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMS30");
        	
        	for(int n = 0; n < pszICMS.length; n++)
        		pszICMS[n] = fnTratarSeparadorDecimais(pszICMS[n]);

        	String[] nomeArgumentos = {"pszOrig", "pszCST", "pszModBCST", "pszpMVAST", "pszpRedBCST", "pszvBCST", "pszpICMSST", "pszvICMSDeson", "pszmotDesICMS", "pszpFCPST"};
        	int[] tamMaxArgumentos = {1, 2, 1, 8, 8, 16, 8, 16, 2, 8};
    		int[] obrigatorio = {1, 2, 1, 1, 1, 1, 1, 1, 1, 0};
    		if(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos) != 1)
    			throw new TelleviaException(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos), "Erro ao validar parametros de ICMS30");
    			
        	String[] pszChavesICMS = new String [11];
        	for(int n = 0; n < pszChavesICMS.length; n++)
	        {
        		if(n == 0)
        			pszChavesICMS[n] = "pszImpostoICMS" + D_CERQUILHA + "ICMS30";
        		else
        			pszChavesICMS[n] = nomeArgumentos[n - 1] + D_CERQUILHA + pszICMS[n - 1];
	        }
        	
	        setImpostoICMS(pszChavesICMS);
	        
	        return 1;
        }
        catch(TelleviaException de)
        {
            throw de;
        }
    }

    /**
     * <p>Este método é utilizado para configurar o ICMS do item da nota de acordo com a tabela de tributacao ICMS no Reg. Trib. Empresa - CST.</p>
     * @param pszICMS - Exemplo: 
     * <p>pszICMS[0] = pszOrig</p>
     * <p>pszICMS[1] = pszCST</p>
     * <p>pszICMS[2] = pszvICMSDeson</p>
     * <p>pszICMS[3] = pszmotDesICMS</p>
     * @return Retorno do Status.
     */
    public int fnConfigIcms40(String[] pszICMS)
    {
    	if (fnVerificarEstadoNota(21) != 1)
    		throw new TelleviaException(fnVerificarEstadoNota(21), "NFCe fora do estado necessario para configurar imposto");
    	
        try
        {        	
        	// In ICMS40 the pair sits at positions 2 and 3. It is checked before orig and CST.
        	if(!fnTaVazio(pszICMS[2]) && fnTaVazio(pszICMS[3]))
        		throw new TelleviaException(-99, "Quando vICMSDeson for preenchido, motDesICMS tambem deve ser preenchido");
        	
        	if(fnTaVazio(pszICMS[0]) || fnTaVazio(pszICMS[1]))
        		throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMS40");
        	
        	for(int n = 0; n < pszICMS.length; n++)
        		pszICMS[n] = fnTratarSeparadorDecimais(pszICMS[n]);

        	String[] nomeArgumentos = {"pszOrig", "pszCST", "pszvICMSDeson", "pszmotDesICMS"};
        	// vICMSDeson is limited to 13 characters here, against 16 in the other groups.
        	int[] tamMaxArgumentos = {1, 2, 13, 2};
    		int[] obrigatorio = {1, 2, 1, 1};
    		if(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos) != 1)
    			throw new TelleviaException(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos), "Erro ao validar parametros de ICMS40");
	        	    
        	String[] pszChavesICMS = new String [5];
        	for(int n = 0; n < pszChavesICMS.length; n++)
	        {
        		if(n == 0)
        			pszChavesICMS[n] = "pszImpostoICMS" + D_CERQUILHA + "ICMS40";
        		else
        			pszChavesICMS[n] = nomeArgumentos[n - 1] + D_CERQUILHA + pszICMS[n - 1];
	        }
        	
	        setImpostoICMS(pszChavesICMS);        	
	        
	        return 1;
        }
        catch(TelleviaException de)
        {
            throw de;
        }
    }

    /**
     * <p>Este método é utilizado para configurar o ICMS do item da nota de acordo com a tabela de tributacao ICMS no Reg. Trib. Empresa - CST.</p>
     * @param pszICMS - Exemplo: 
     * <p>pszICMS[0] = pszOrig</p>
     * <p>pszICMS[1] = pszCST</p>
     * <p>pszICMS[2] = pszModBC</p>
     * <p>pszICMS[3] = pszpRedBC</p>
     * <p>pszICMS[4] = pszpICMS</p>
     * <p>pszICMS[5] = pszvICMSOp</p>
     * <p>pszICMS[6] = pszpDif</p>
     * <p>pszICMS[7] = pszvICMSDif</p>
     * <p>pszICMS[8] = pszpFCP</p>
     * @return Retorno do Status.
     */
    public int fnConfigIcms51(String[] pszICMS)
    {
    	if (fnVerificarEstadoNota(21) != 1)
    		throw new TelleviaException(fnVerificarEstadoNota(21), "NFCe fora do estado necessario para configurar imposto");
    	
        try
        {        	
        	// Only orig and CST are checked for emptiness. The remaining ICMS51 fields reach
        	// fnValidarParametro as given.
        	if(fnTaVazio(pszICMS[0]) || fnTaVazio(pszICMS[1]))
        		throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMS51");
        	
        	for(int n = 0; n < pszICMS.length; n++)
        		pszICMS[n] = fnTratarSeparadorDecimais(pszICMS[n]);

        	String[] nomeArgumentos = {"pszOrig", "pszCST", "pszModBC", "pszpRedBC", "pszpICMS", "pszvICMSOp", "pszpDif", "pszvICMSDif", "pszpFCP"};
        	int[] tamMaxArgumentos = {1, 2, 1, 8, 8, 16, 8, 16, 8};
    		int[] obrigatorio = {1, 2, 1, 1, 1, 1, 1, 1, 0};
    		if(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos) != 1)
    			throw new TelleviaException(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos), "Erro ao validar parametros de ICMS51");
        	
        	String[] pszChavesICMS = new String [10];
        	for(int n = 0; n < pszChavesICMS.length; n++)
	        {
        		if(n == 0)
        			pszChavesICMS[n] = "pszImpostoICMS" + D_CERQUILHA + "ICMS51";
        		else
        			pszChavesICMS[n] = nomeArgumentos[n - 1] + D_CERQUILHA + pszICMS[n - 1];
        	}
        	
	        setImpostoICMS(pszChavesICMS);
	        
	        return 1;
        }
        catch(TelleviaException de)
        {
            throw de;
        }
    }

    /**
     * <p>Este método é utilizado para configurar o ICMS do item da nota de acordo com a tabela de tributacao ICMS no Reg. Trib. Empresa - CST.</p>
     * @param pszICMS - Exemplo: 
     * <p>pszICMS[0] = pszOrig</p>
     * <p>pszICMS[1] = pszCST</p>
     * <p>pszICMS[2] = pszvBCSTRet</p>
     * <p>pszICMS[3] = pszvICMSSTRet</p>
     * <p>pszICMS[4] = pszpFCPSTRet</p>
     * <p>pszICMS[5] = pszpST</p>
     * <p>pszICMS[6] = pszvICMSSubstituto</p>
     * <p>pszICMS[7] = pszpRedBCEfet</p>
     * <p>pszICMS[8] = pszvBCEfet</p>
     * <p>pszICMS[9] = pszpICMSEfet</p>
     * <p>pszICMS[10] = pszvICMSEfet</p>
     * @return Retorno do Status.
     */
    public int fnConfigIcms60(String[] pszICMS)
    {
    	if (fnVerificarEstadoNota(21) != 1)
    		throw new TelleviaException(fnVerificarEstadoNota(21), "NFCe fora do estado necessario para configurar imposto");
    	
        try
        {
        	if(fnTaVazio(pszICMS[0]) || fnTaVazio(pszICMS[1]))
        		throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMS60");
        	
        	for(int n = 0; n < pszICMS.length; n++)
        		pszICMS[n] = fnTratarSeparadorDecimais(pszICMS[n]);

        	String[] nomeArgumentos = {"pszOrig", "pszCST", "pszvBCSTRet", "pszvICMSSTRet", "pszpFCPSTRet", "pszpST", "pszvICMSSubstituto", "pszpRedBCEfet", "pszvBCEfet", "pszpICMSEfet", "pszvICMSEfet"};
        	int[] tamMaxArgumentos = {1, 2, 13, 13, 8, 8, 13, 8, 16, 8, 16};
    		int[] obrigatorio = {1, 2, 1, 1, 0, 0, 1, 0, 0, 0, 0};
    		if(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos) != 1)
    			throw new TelleviaException(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos), "Erro ao validar parametros de ICMS60");
        	
        	String[] pszChavesICMS = new String [12];
        	for(int n = 0; n < pszChavesICMS.length; n++)
	        {
        		if(n == 0)
        			pszChavesICMS[n] = "pszImpostoICMS" + D_CERQUILHA + "ICMS60";
        		else
        			pszChavesICMS[n] = nomeArgumentos[n - 1] + D_CERQUILHA + pszICMS[n - 1];
			}
        	
	        setImpostoICMS(pszChavesICMS);
	        
	        return 1;
        }
        catch(TelleviaException de)
        {
            throw de;
        }
    }

    /**
     * <p>Este método é utilizado para configurar o ICMS do item da nota de acordo com a tabela de tributacao ICMS no Reg. Trib. Empresa - CST.</p>
     * @param pszICMS - Exemplo: 
     * <p>pszICMS[0] = pszOrig</p>
     * <p>pszICMS[1] = pszCST</p>
     * <p>pszICMS[2] = pszModBC</p>
     * <p>pszICMS[3] = pszpRedBC</p>
     * <p>pszICMS[4] = pszpICMS</p>
     * <p>pszICMS[5] = pszModBCST</p>
     * <p>pszICMS[6] = pszpMVAST</p>
     * <p>pszICMS[7] = pszpRedBCST</p>
     * <p>pszICMS[8] = pszvBCST</p>
     * <p>pszICMS[9] = pszpICMSST</p>
     * <p>pszICMS[10] = pszvICMSDeson</p>
     * <p>pszICMS[11] = pszmotDesICMS</p>
     * <p>pszICMS[12] = pszpFCP</p>
     * <p>pszICMS[13] = pszpFCPST</p>
     * @return Retorno do Status.
     */
    public int fnConfigIcms70(String[] pszICMS)
    {
    	if (fnVerificarEstadoNota(21) != 1)
    		throw new TelleviaException(fnVerificarEstadoNota(21), "NFCe fora do estado necessario para configurar imposto");
    	
        try
        {         
        	// In ICMS70 the pair sits at positions 10 and 11. It is checked before the required
        	// fields.
        	if(!fnTaVazio(pszICMS[10]) && fnTaVazio(pszICMS[11]))
        		throw new TelleviaException(-99, "Quando vICMSDeson for preenchido, motDesICMS tambem deve ser preenchido");
        	
        	if(fnTaVazio(pszICMS[0]) || fnTaVazio(pszICMS[1]) || fnTaVazio(pszICMS[2]) || fnTaVazio(pszICMS[3]) || fnTaVazio(pszICMS[4]) || fnTaVazio(pszICMS[5]) || fnTaVazio(pszICMS[9]))
        		throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMS70");
        	
        	for(int n = 0; n < pszICMS.length; n++)
        		pszICMS[n] = fnTratarSeparadorDecimais(pszICMS[n]);

        	String[] nomeArgumentos = {"pszOrig", "pszCST", "pszModBC", "pszpRedBC", "pszpICMS", "pszModBCST", "pszpMVAST", "pszpRedBCST", "pszvBCST", "pszpICMSST", "pszvICMSDeson", "pszmotDesICMS", "pszpFCP", "pszpFCPST"};
        	int[] tamMaxArgumentos = {1, 2, 1, 8, 8, 1, 8, 8, 16, 8, 16, 2, 8, 8};
    		int[] obrigatorio = {1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0};
    		if(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos) != 1)
    			throw new TelleviaException(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos), "Erro ao validar parametros de ICMS70");

        	String[] pszChavesICMS = new String [15];
        	for(int n = 0; n < pszChavesICMS.length; n++)
	        {
        		if(n == 0)
        			pszChavesICMS[n] = "pszImpostoICMS" + D_CERQUILHA + "ICMS70";
        		else
        			pszChavesICMS[n] = nomeArgumentos[n - 1] + D_CERQUILHA + pszICMS[n - 1];
        	}
        	
	        setImpostoICMS(pszChavesICMS);
	        
	        return 1;
        }
        catch(TelleviaException de)
        {
            throw de;
        }
    }

    /**
     * <p>Este método é utilizado para configurar o ICMS do item da nota de acordo com a tabela de tributacao ICMS no Reg. Trib. Empresa - CST.</p>
     * @param pszICMS - Exemplo: 
     * <p>pszICMS[0] = pszOrig</p>
     * <p>pszICMS[1] = pszCST</p>
     * <p>pszICMS[2] = pszModBC</p>
     * <p>pszICMS[3] = pszpRedBC</p>
     * <p>pszICMS[4] = pszpICMS</p>
     * <p>pszICMS[5] = pszModBCST</p>
     * <p>pszICMS[6] = pszpMVAST</p>
     * <p>pszICMS[7] = pszpRedBCST</p>
     * <p>pszICMS[8] = pszvBCST</p>
     * <p>pszICMS[9] = pszpICMSST</p>
     * <p>pszICMS[10] = pszvICMSDeson</p>
     * <p>pszICMS[11] = pszmotDesICMS</p>
     * <p>pszICMS[12] = pszpFCP</p>
     * <p>pszICMS[13] = pszpFCPST</p>
     * @return Retorno do Status.
     */
    public int fnConfigIcms90(String[] pszICMS)
    {
    	if (fnVerificarEstadoNota(21) != 1)
    		throw new TelleviaException(fnVerificarEstadoNota(21), "NFCe fora do estado necessario para configurar imposto");
    	
        try
        {
        	// Each optional group is tied to its mode field: modBC needs pICMS, and modBCST needs
        	// both vBCST and pICMSST. These pairing rules run before the orig and CST check, so
        	// the first broken rule decides the message.
        	if(!fnTaVazio(pszICMS[2]) && fnTaVazio(pszICMS[4]))
        		throw new TelleviaException(-99, "Se a tag modBC for preenchida, a tag pICMS tambem deve ser preenchida");
        	
        	if(!fnTaVazio(pszICMS[5]) && (fnTaVazio(pszICMS[8]) || fnTaVazio(pszICMS[9])))
        		throw new TelleviaException(-99, "Se a tag modBCST for preenchida, as tags vBCST e pICMSST tambem devem ser preenchidas");
        	
        	if(!fnTaVazio(pszICMS[10]) && fnTaVazio(pszICMS[11]))
        		throw new TelleviaException(-99, "Quando vICMSDeson for preenchido, motDesICMS tambem deve ser preenchido");
        	
        	// In ICMS90 only orig and CST are always checked for emptiness. The other fields
        	// depend on the pairing rules above.
        	if(fnTaVazio(pszICMS[0]) || fnTaVazio(pszICMS[1]))
        		throw new TelleviaException(-99, "Tag orig e CST sempre devem ser preenchidas.");
        	
        	for(int n = 0; n < pszICMS.length; n++)
        		pszICMS[n] = fnTratarSeparadorDecimais(pszICMS[n]);

        	// ICMS90 uses the same names, limits and obrigatorio values as ICMS70. Only the group
        	// tag in the key array differs.
        	String[] nomeArgumentos = {"pszOrig", "pszCST", "pszModBC", "pszpRedBC", "pszpICMS", "pszModBCST", "pszpMVAST", "pszpRedBCST", "pszvBCST", "pszpICMSST", "pszvICMSDeson", "pszmotDesICMS", "pszpFCP", "pszpFCPST"};
        	int[] tamMaxArgumentos = {1, 2, 1, 8, 8, 1, 8, 8, 16, 8, 16, 2, 8, 8};
    		int[] obrigatorio = {1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0};
    		if(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos) != 1)
    			throw new TelleviaException(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos), "Erro ao validar parametros de ICMS90");
	        	
        	String[] pszChavesICMS = new String [15];
        	for(int n = 0; n < pszChavesICMS.length; n++)
	        {
        		if(n == 0)
        			pszChavesICMS[n] = "pszImpostoICMS" + D_CERQUILHA + "ICMS90";
        		else
        			pszChavesICMS[n] = nomeArgumentos[n - 1] + D_CERQUILHA + pszICMS[n - 1];
        	}
        	
	        setImpostoICMS(pszChavesICMS);
	        
            return 1;
        }
        catch(TelleviaException de)
        {
            throw de;
        }
    }

    /**
     * <p>Este método é utilizado para configurar o ICMS do item da nota de acordo com a tabela de tributacao ICMS no Reg. Trib. Empresa - CST.</p>
     * @param pszICMS - Exemplo: 
     * <p>pszICMS[0] = pszOrig</p>
     * <p>pszICMS[1] = pszCST</p>
     * <p>pszICMS[2] = pszModBC</p>
     * <p>pszICMS[3] = pszpRedBC</p>
     * <p>pszICMS[4] = pszpICMS</p>
     * <p>pszICMS[5] = pszModBCST</p>
     * <p>pszICMS[6] = pszpMVAST</p>
     * <p>pszICMS[7] = pszpRedBCST</p>
     * <p>pszICMS[8] = pszvBCST</p>
     * <p>pszICMS[9] = pszpICMSST</p>
     * <p>pszICMS[10] = pszpBCOp</p>
     * <p>pszICMS[11] = pszUFST</p>
     * @return Retorno do Status.
     */
    public int fnConfigIcmsPart(String[] pszICMS)
    {
    	if (fnVerificarEstadoNota(21) != 1)
    		throw new TelleviaException(fnVerificarEstadoNota(21), "NFCe fora do estado necessario para configurar imposto");
    	
        try
        {
        	// ICMSPart requires every field except pszpRedBC, pszpMVAST and pszpRedBCST, at
        	// positions 3, 6 and 7.
        	if(fnTaVazio(pszICMS[0]) || fnTaVazio(pszICMS[1]) || fnTaVazio(pszICMS[2]) || fnTaVazio(pszICMS[4]) || fnTaVazio(pszICMS[5]) || fnTaVazio(pszICMS[8]) || fnTaVazio(pszICMS[9]) || fnTaVazio(pszICMS[10]) || fnTaVazio(pszICMS[11]))
        		throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMSPart");
        	
        	for(int n = 0; n < pszICMS.length; n++)
        		pszICMS[n] = fnTratarSeparadorDecimais(pszICMS[n]);
        	
        	String[] nomeArgumentos = {"pszOrig", "pszCST", "pszModBC", "pszpRedBC", "pszpICMS", "pszModBCST", "pszpMVAST", "pszpRedBCST", "pszvBCST", "pszpICMSST", "pszpBCOp", "pszUFST"};
        	int[] tamMaxArgumentos = {1, 2, 1, 8, 8, 1, 8, 8, 16, 8, 8, 2};
    		int[] obrigatorio = {1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2};
    		if(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos) != 1)
    			throw new TelleviaException(fnValidarParametro(nomeArgumentos, pszICMS, obrigatorio, tamMaxArgumentos), "Erro ao validar parametros de ICMSPart");
        	
        	// The ICMSPart key array has thirteen slots: the group tag plus twelve fields, with
        	// pszUFST last.
        	String[] pszChavesICMS = new String [13];
        	for(int n = 0; n < pszChavesICMS.length; n++)
	        {
        		if(n == 0)
        			pszChavesICMS[n] = "pszImpostoICMS" + D_CERQUILHA + "ICMSPart";
        		else
        			pszChavesICMS[n] = nomeArgumentos[n - 1] + D_CERQUILHA + pszICMS[n - 1];
        	}
        	
	        setImpostoICMS(pszChavesICMS);
	        
	        return 1;
        }
        catch(TelleviaException de)
        {
            throw de;
        }
    }

/**
 * Builds the tax groups of an NFC-e item. Every method follows the same steps: check the note
 * state, check the required fields are present, convert decimal separators, validate sizes, then
 * pass a list of name/value strings joined by D_CERQUILHA to the matching setter. Every failure is
 * thrown, so a returned value is always 1.
 */
	
	/**
	 * Expects orig, CST, vBCSTRet, vICMSSTRet, vBCSTDest, vICMSSTDest in that order, all six
	 * non-empty. An array shorter than six fails on indexing with ArrayIndexOutOfBoundsException,
	 * not TelleviaException.
	 */
	public int fnConfigIcmsST(String[] parametros) {
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            // The state is queried a second time only to keep its result in iRetorno before
            // throwing.
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException("NFCe fora do estado necessario para configurar imposto");       
        }
        try {            
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0]) || fnTaVazio(parametros[1]) ||
               fnTaVazio(parametros[2]) || fnTaVazio(parametros[3]) ||
               fnTaVazio(parametros[4]) ||
               fnTaVazio(parametros[5])) {
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMSST");
            }
            //********* Tratando parametros ************
            for(int i = 0; i < parametros.length; i++) {
                // Runs before fnValidarParametro, so sizes are checked against the converted text.
                // The caller's array is changed in place. Trailing entries beyond sNomes.length
                // are converted but never sent.
                parametros[i] = fnTratarSeparadorDecimais(parametros[i]); 
            }
            // sNomes, iTamanhos and iObrigatorio are parallel by index, and parametros must use
            // the same order. A new field needs an entry in all three at the same position.
            String [] sNomes = {"pszOrig", "pszCST", "pszvBCSTRet", "pszvICMSSTRet", "pszvBCSTDest", "pszvICMSSTDest"};
            int [] iTamanhos = new int [] {1, 2, 16, 16, 16, 16};
            int [] iObrigatorio = new int [] {1, 2, 1, 1, 1, 1};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException(iRetorno,"Erro ao validar parametros de ICMSST");
            }
            // One extra slot holds the group header. With six names this gives seven entries.
            // Entry 0 is "pszImpostoICMS" + D_CERQUILHA + "ICMSST". Entry i pairs sNomes[i-1] with
            // parametros[i-1], so entry 2 is "pszCST" + D_CERQUILHA + parametros[1].
            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoICMS" + D_CERQUILHA  + "ICMSST";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }
            // Reached only after the state, presence and validation checks have all passed.
            setImpostoICMS(sParametros);            
            
        } catch (TelleviaException e) {
            // Only TelleviaException is caught and it is rethrown unchanged. Runtime exceptions such
            // as a short array propagate the same way.
            throw e;
        }
        return iRetorno;
    }
    
    /**
     * Expects orig, CSOSN, pCredSN, vCredICMSSN in that order, all four non-empty.
     */
    public int fnConfigIcmsSN101(String[] parametros){
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }
        try {
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0]) || fnTaVazio(parametros[1]) ||
               fnTaVazio(parametros[2]) ||
               fnTaVazio(parametros[3])) {
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMSSN101");
            }
            //********* Tratando parametros ************
            for(int i = 0; i < parametros.length; i++) {
                parametros[i] = fnTratarSeparadorDecimais(parametros[i]); 
            }
            String [] sNomes = new String [] {"pszOrig", "pszCSOSN", "pszpCredSN", "pszvCredICMSSN"};
            int [] iTamanhos = new int [] {1, 3, 8, 16};
            int [] iObrigatorio = new int [] {1, 3, 1, 1};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException(iRetorno,"Erro ao validar parametros de ICMSSN101");
            }

            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoICMS" + D_CERQUILHA  + "ICMSSN101";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }
            setImpostoICMS(sParametros);            

        } catch (TelleviaException e) {
            throw e;
        }
        return iRetorno;
    }
    
    /**
     * Only orig and CSOSN. There is no separator conversion here, so the values reach validation
     * exactly as given.
     */
    public int fnConfigIcmsSN102(String[] parametros){
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }
        try {
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0]) || fnTaVazio(parametros[1])) {
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMSSN102");
            }
            String [] sNomes = new String [] {"pszOrig", "pszCSOSN"};
            int [] iTamanhos = new int [] {1, 3};
            int [] iObrigatorio = new int [] {1, 3};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException("Erro ao validar parametros de ICMSSN102");
            }

            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoICMS" + D_CERQUILHA  + "ICMSSN102";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }
            setImpostoICMS(sParametros);            

        } catch (TelleviaException e) {
            throw e;
        }
        return iRetorno;
    }
    
    /**
     * Ten positions are expected. Only indexes 0, 1, 2, 5 and 6 (orig, CSOSN, ModBCST, vBCST,
     * pICMSST) must be non-empty here. pMVAST, pRedBCST, pCredSN, vCredICMSSN and pFCPST are left
     * to fnValidarParametro. The array must hold ten entries, because the builder reads
     * parametros[9].
     */
    public int fnConfigIcmsSN201(String[] parametros){
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }
        try {
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0]) || fnTaVazio(parametros[1]) ||
               fnTaVazio(parametros[2]) ||
               fnTaVazio(parametros[5]) || fnTaVazio(parametros[6])) {
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMSSN201");
            }
            //********* Tratando parametros ************
            for(int i = 0; i < parametros.length; i++) {
                parametros[i] = fnTratarSeparadorDecimais(parametros[i]); 
            }
            String [] sNomes = new String [] {"pszOrig", "pszCSOSN", "pszModBCST", "pszpMVAST",
                            "pszpRedBCST", "pszvBCST", "pszpICMSST", "pszpCredSN", "pszvCredICMSSN", 
                "pszpFCPST"};
            int [] iTamanhos = new int [] {1, 3, 1, 8, 8, 16, 8, 8, 16, 8};
            // pszpFCPST is the only entry with 0 here.
            int [] iObrigatorio = new int [] {1, 3, 1, 1,
            	1, 1, 1, 1, 1,
                0};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException(iRetorno,"Erro ao validar parametros de ICMSSN201");
            }

            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoICMS" + D_CERQUILHA  + "ICMSSN201";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }
            setImpostoICMS(sParametros);            

        } catch (TelleviaException e) {
            throw e;
        }
        return iRetorno;
    }
    
    /**
     * Eight positions are expected. Indexes 0, 1, 2, 5 and 6 (orig, CSOSN, ModBCST, vBCST,
     * pICMSST) must be non-empty. pMVAST, pRedBCST and pFCPST are not checked at this step.
     */
    public int fnConfigIcmsSN202(String[] parametros) {
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }
        try {
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0]) || fnTaVazio(parametros[1]) ||
               fnTaVazio(parametros[2]) || 
               fnTaVazio(parametros[5]) || fnTaVazio(parametros[6])) {
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMSSN202");
            }
            //********* Tratando parametros ************
            for(int i = 0; i < parametros.length; i++) {
                parametros[i] = fnTratarSeparadorDecimais(parametros[i]); 
            }
            String [] sNomes = new String [] {"pszOrig", "pszCSOSN", "pszModBCST", "pszpMVAST",
                            "pszpRedBCST", "pszvBCST", "pszpICMSST", "pszpFCPST"};
            int [] iTamanhos = new int [] {1, 3, 1, 8, 8, 16, 8, 8};
            int [] iObrigatorio = new int [] {1, 3, 1, 1,
                            1, 1, 1, 0};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException(iRetorno,"Erro ao validar parametros de ICMSSN202");
            }

            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoICMS" + D_CERQUILHA  + "ICMSSN202";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }
            setImpostoICMS(sParametros);            

        } catch (TelleviaException e) {
            throw e;
        }	
        return iRetorno;
    }
    
    /**
     * Eleven positions are expected, but only orig and CSOSN are required non-empty. The array
     * must still hold eleven entries, because the builder reads up to parametros[10].
     */
    public int fnConfigIcmsSN500(String[] parametros){
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }
        try {
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0]) || fnTaVazio(parametros[1])) {
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para ICMSSN500");
            }
            //********* Tratando parametros ************
            for(int i = 0; i < parametros.length; i++) {
                parametros[i] = fnTratarSeparadorDecimais(parametros[i]); 
            }
            String [] sNomes = new String [] {"pszOrig", "pszCSOSN", "pszvBCSTRet", "pszvICMSSTRet",
                            "pszpFCPSTRet", "pszpST", "pszvICMSSubstituto", "pszpRedBCEfet",
                            "pszvBCEfet", "pszpICMSEfet", "pszvICMSEfet"};
            // The retained-ST values use size 13 here, while the ICMSST group allows 16 for
            // similar fields.
            int [] iTamanhos = new int [] {1, 3, 13, 13, 8, 8, 13, 8, 16, 8, 16};
            int [] iObrigatorio = new int [] {1, 3, 1, 1,
                0, 0, 1, 0, 0, 0, 0};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException(iRetorno,"Erro ao validar parametros de ICMSSN500");
            }

            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoICMS" + D_CERQUILHA  + "ICMSSN500";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }
            setImpostoICMS(sParametros);
        } catch (TelleviaException e) {
            throw e;
        }
        return iRetorno;
    }
    
    /**
     * Thirteen positions are expected, in the order of sNomes below. The cross-field checks run
     * first, on raw text before separator conversion, and before orig/CSOSN are checked. A
     * dependency error is therefore reported even when orig is empty.
     */
    public int fnConfigIcmsSN900(String[] parametros){
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }
        try {
            //****** tag orig e CST sempre devem ser preenchidas ********
            int [] niTamanhos = new int [] {1, 3, 1, 8, 8, 1, 8, 8, 8, 16, 8, 16, 8};

            //***** Algumas validações são feitas antes mesmo de validar os dados ******
            //
            //se a tag modBC-> pICMS é obrigatorio não importanto a ordem em que (modBC, pRedBC) são preenchidas, permite gerar nota sem modBC,pRedBC

            if(!fnTaVazio(parametros[2]) && fnTaVazio(parametros[4])) {
                throw new TelleviaException(-99, "Se a tag modBC for preenchida, a tag pICMS tambem deve ser preenchida");
            }
            //se a tag modBCST-> vBCST e pICMSST são obrigatorias não importanto a ordem em que (modBCST, pMVAST, pRedBCST) são preenchidas, permite gerar nota sem (modBCST, pMVAST, pRedBCST)

            if(!fnTaVazio(parametros[5])) {
                if(fnTaVazio(parametros[8]) || fnTaVazio(parametros[9])) {
                    throw new TelleviaException(-99, "Se a tag modBCST for preenchida, as tags vBCST e pICMSST tambem devem ser preenchidas");
                }
            }
            //se pCredSN->vCredICMSSN é obrigatorio não importanto a ordem em que gCredSN->pCredSN é preenchido, permite gerar nota sem gCredSN->pCredSN

            if(!fnTaVazio(parametros[10])){
                if(fnTaVazio(parametros[11])) {
                    throw new TelleviaException(-99, "Quando pCredSN for preenchido, vCredICMSSN tambem deve ser preenchido");
                }
            }

            //Se todos os erros anteriores de validação forem satisfeito agora pode se conferir se os tamanhos são validos
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0]) || fnTaVazio(parametros[1])) {
                throw new TelleviaException(-99, "Tag orig e CST sempre devem ser preenchidas");
            }

            //********* Tratando parametros ************					
            for(int i = 0; i < parametros.length; i++) {
                parametros[i] = fnTratarSeparadorDecimais(parametros[i]); 
            }

            String [] sNomes = new String [] {"pszOrig", "pszCSOSN", "pszModBC", "pszpRedBC", "pszpICMS",
                            "pszModBCST", "pszpMVAST", "pszpRedBCST", "pszvBCST", "pszpICMSST", "pszpCredSN", "pszvCredICMSSN", "pszpFCPST"};


            int [] iObrigatorio = new int [] {1, 3, 1, 1, 1,
                1, 1, 1, 1, 1, 1, 1, 0};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, niTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, niTamanhos);
                throw new TelleviaException(iRetorno,"Erro ao validar parametros de ICMSSN900");
            }

            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoICMS" + D_CERQUILHA  + "ICMSSN900";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }
            setImpostoICMS(sParametros);            

        } catch (TelleviaException e) {
            throw e;
        }
        return iRetorno;
    }
    
    /**
     * Expects CST then pPIS, both non-empty.
     */
    public int fnConfigPisAliq(String[] parametros) {
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }

        try {
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0]) || fnTaVazio(parametros[1])) {
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para PISAliq");
            }
            //********* Tratando parametros ************
            for(int i = 0; i < parametros.length; i++) {
                parametros[i] = fnTratarSeparadorDecimais(parametros[i]); 
            }
            String [] sNomes = new String [] {"pszCST", "pszpPIS"};
            // pPIS may use 8 characters here, against 6 in PISOutr.
            int [] iTamanhos = new int [] {2, 8};
            int [] iObrigatorio = new int [] {2, 1};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException("Erro ao validar parametros de PISAliq");
            }

            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoPIS" + D_CERQUILHA  + "PISAliq";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }
            setImpostoPIS(sParametros);            
        } catch (TelleviaException e) {
            throw e;
        }
        return iRetorno;
    }
    
    /**
     * Expects CST then vAliqProd, both non-empty.
     */
    public int fnConfigPisQtde(String[] parametros){
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }
        try {
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0]) || fnTaVazio(parametros[1])) {
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para PISQtde");
            }
            //********* Tratando parametros ************
            for(int i = 0; i < parametros.length; i++) {
                parametros[i] = fnTratarSeparadorDecimais(parametros[i]); 
            }
            String [] sNomes = new String [] {"pszCST", "pszvAliqProd"};
            int [] iTamanhos = new int [] {2, 14};
            int [] iObrigatorio = new int [] {2, 1};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException(iRetorno,"Erro ao validar parametros de PISQtde");
            }

            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoPIS" + D_CERQUILHA  + "PISQtde";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }
            setImpostoPIS(sParametros);            
        } catch (TelleviaException e) {
            throw e;
        }
        return iRetorno;
    }
    
    /**
     * Only CST. No separator conversion is applied, so the value is validated as given.
     */
    public int fnConfigPisNT(String[] parametros){
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }
        try {
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0])) {
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para PISNT");
            }

            String [] sNomes = new String [] {"pszCST"};
            int [] iTamanhos = new int [] {2};
            int [] iObrigatorio = new int [] {2};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException(iRetorno,"Erro ao validar parametros de PISNT");
            }

            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoPIS" + D_CERQUILHA  + "PISNT";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }
            setImpostoPIS(sParametros);            
        } catch (TelleviaException e) {
            throw e;
        }
        return iRetorno;
    }
    
    /**
     * Expects CST, pPIS, vAliqProd. CST is required, and at most one of pPIS and vAliqProd may be
     * filled.
     */
    public int fnConfigPisOutr(String[] parametros){
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }
        try {
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0]) || (!fnTaVazio(parametros[1]) && !fnTaVazio(parametros[2]))){
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para PISOutr");
            }
            //********* Tratando parametros ************
            for(int i = 0; i < parametros.length; i++) {
                parametros[i] = fnTratarSeparadorDecimais(parametros[i]); 
            }

            String [] sNomes = new String [] {"pszCST", "pszpPIS", "pszvAliqProd"};
            int [] iTamanhos = new int [] {2, 6, 14};
            int [] iObrigatorio = new int [] {2, 0, 0};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException(iRetorno,"Erro ao validar parametros de PISOutr");
            }

            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoPIS" + D_CERQUILHA  + "PISOutr";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }                        
            setImpostoPIS(sParametros);            
        } catch (TelleviaException e) {
            throw e;
        }
        return iRetorno;
    }
    
    /**
     * Only CST. Unlike PISNT, it goes through separator conversion before validation.
     */
    public int fnConfigPissn(String[] parametros){
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }
        try {
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0])) {
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para PISSN");
            }
            //********* Tratando parametros ************
            for(int i = 0; i < parametros.length; i++) {
                parametros[i] = fnTratarSeparadorDecimais(parametros[i]); 
            }

            String [] sNomes = new String [] {"pszCST"};
            int [] iTamanhos = new int [] {2};
            int [] iObrigatorio = new int [] {2};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException(iRetorno,"Erro ao validar parametros de PISSN");
            }

            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoPIS" + D_CERQUILHA  + "PISSN";
                } else {
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + parametros[i - 1];
                }
            }
            setImpostoPIS(sParametros);            
        } catch (TelleviaException e) {
            throw e;
        }
        return iRetorno;
    }
    
    /**
     * No CST. Expects pPIS then vAliqProd. This check rejects only when both are empty, so either
     * one alone, or both, pass here.
     */
    public int fnConfigPisst(String[] parametros){
        int iRetorno = 1;
        //****** Verifica o estado da nota    *********
        if(fnVerificarEstadoNota(21) != 1) {
            iRetorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para configurar imposto");       
        }
        try {
            //******** Se os parâmetros usados forem inválidos *******
            if(fnTaVazio(parametros[0]) && fnTaVazio(parametros[1])) {
                throw new TelleviaException(-99, "Quantidade de parametros informados e invalido para PISST");
            }
            //********* Tratando parametros ************
            for(int i = 0; i < parametros.length; i++) {
                parametros[i] = fnTratarSeparadorDecimais(parametros[i]); 
            }

            String [] sNomes = new String [] {"pszpPIS", "pszvAliqProd"};
            int [] iTamanhos = new int [] {8, 16};
            int [] iObrigatorio = new int [] {1, 1};

            //********* Se os parâmetros foram validados *********
            if(fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos) != 1) {
                iRetorno = fnValidarParametro(sNomes, parametros, iObrigatorio, iTamanhos);
                throw new TelleviaException("Erro ao validar parametros de PISST");
            }


            // Uses its own header "pszImpostoPISST" and setImpostoPISST, not the PIS header and
            // setter used by the other PIS groups.
            String[] sParametros = new String [sNomes.length +1];
            for(int i = 0; i < sParametros.length; i++) {
                if(i == 0) {
                    sParametros[i] = "pszImpostoPISST" + D_CERQUILHA  + "PISST";
                } else {
                    // A null entry is sent as an empty value, so the name and separator are still
                    // present, e.g. "pszvAliqProd" + D_CERQUILHA + "".
                    sParametros[i] = 	sNomes[i - 1] + D_CERQUILHA + (parametros[i - 1] == null ? "" : parametros[i - 1]);
                }
            }
            setImpostoPISST(sParametros);            
        } catch (TelleviaException e) {
            throw e;
        }
        return iRetorno;
    }


/**
 * Each fnConfig method follows one pattern: check that the note is in state 21, reject missing
 * required fields, convert decimal separators, validate lengths, then pass an array to a setter.
 * That array has a header "pszImposto..." + D_CERQUILHA + method name in slot 0, followed by one
 * name + D_CERQUILHA + value entry per field.
 */

    /**
     * Passed to pesquisarValor and arredondarTruncar. Those calls read configuration and decide
     * rounding with it.
     */

    /**
     * <p>Configura o imposto COFINS do produto no cupom fiscal de acordo com o CST e PCOFINS informados.</p>
     *
     * @param pszCOFINS String[] - <p>Array de valores COFINS para que o método seja executado corretamente. Os campos obrigatórios estão listados a seguir do array:
     *                           <ul><li>[0] String - <b>pszCST</b> - CST em que a configuração será aplicada</li></ul>
     *                           <ul><li>[1] String - <b>pszpCOFINS</b> - Alíquota da COFINS</li></ul></p>
     * @return int, 1 em caso de sucesso; em caso de erro lança TelleviaException.
     */
    public int fnConfigCofinsAliq(String[] pszCOFINS) {
        String[] pszCofinsVal;
        String METODO = "COFINSAliq";
        int retorno = 0;
        //Verfica se o estado da NFCe e o correto para utilizar o metodo solicitado
        if (fnVerificarEstadoNota(21) != 1) {
            retorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(retorno, "NFCe fora do estado necessario para configurar imposto");
        }
        try {
            //Caso algum campo obrigatorio esteja vazio
            //lanca excecao com codigo negativo
            if (fnTaVazio(pszCOFINS[0]) || fnTaVazio(pszCOFINS[1])) {
                retorno = -99;
                throw new TelleviaException(retorno, "Quantidade de parametros informados e invalido para " + METODO);
            }
            //Caso sejam passados valores decimais separados por ',' e convertido para '.'
            for (int i = 0; i < pszCOFINS.length; i++)
                pszCOFINS[i] = fnTratarSeparadorDecimais(pszCOFINS[i]);

            //nome e tamanho dos campos e conteudo minimo
            String[] pszNomeCampos = {"pszCST", "pszpCOFINS"};
            // Limits line up by index with pszNomeCampos: CST must be exactly 2 chars, pCOFINS 1
            // to 8.
            int[] pszMaxTamanho = {2, 8};
            int[] pszMinTamanho = {2, 1};
            //verifica se os dados foram recebidos segunto as especificacoes
            if (fnValidarParametro(pszNomeCampos, pszCOFINS, pszMinTamanho, pszMaxTamanho) != 1) {
                retorno = fnValidarParametro(pszNomeCampos, pszCOFINS, pszMinTamanho, pszMaxTamanho);
                throw new TelleviaException(retorno, "Erro ao validar parametros de " + METODO);
            }

            // Size is field count + 1 for the header slot. Only the first two input entries are
            // copied, so extra entries are ignored here. Example: {"01", "7.60"} becomes header,
            // "pszCST" + D_CERQUILHA + "01", "pszpCOFINS" + D_CERQUILHA + "7.60".
            pszCofinsVal = new String[3];
            for (int i = 0; i < pszCofinsVal.length; i++) {
                if (i == 0) {
                    //prepara primeiro indice para chamada do cupom
                    pszCofinsVal[i] = "pszImpostoCOFINS" + D_CERQUILHA + METODO;
                } else {
                    //para proximos indices, utiliza o valor informado para preencher o campo do XML
                    pszCofinsVal[i] = pszNomeCampos[i - 1] + D_CERQUILHA + pszCOFINS[i - 1];
                }
            }
            setImpostoCOFINS(pszCofinsVal);
            return 1;
        } catch (TelleviaException err) {
            throw err;
        }
    }

    /**
     * <p>Configura o imposto COFINS do produto no cupom fiscal de acordo com o CST e o vAliqProd informados.</p>
     *
     * @param pszCOFINS String[] - <p>Array de valores COFINS para que o método seja executado corretamente. Os campos obrigatórios estão listados a seguir do array:
     *                           <ul><li>[0] String - <b>pszCST</b> - CST em que a configuração será aplicada</li></ul>
     *                           <ul><li>[1] String - <b>pszvAliqProd</b> - Alíquota da COFINS</li></ul></p>
     * @return int, 1 em caso de sucesso; em caso de erro lança TelleviaException.
     */
    public int fnConfigCofinsQtde(String[] pszCOFINS) {
        String[] pszCofinsVal;
        String METODO = "COFINSQtde";
        int retorno = 0;
        //Verfica se o estado da NFCe e o correto para utilizar o metodo solicitado
        if (fnVerificarEstadoNota(21) != 1) {
            retorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(retorno, "NFCe fora do estado necessario para configurar imposto");
        }
        try {
            //Caso algum campo obrigatorio esteja vazio
            //lanca excecao com codigo negativo
            if (fnTaVazio(pszCOFINS[0]) || fnTaVazio(pszCOFINS[1])) {
                retorno = -99;
                throw new TelleviaException(retorno, "Quantidade de parametros informados e invalido para " + METODO);
            }
            //Caso sejam passados valores decimais separados por ',' e convertido para '.'
            for (int i = 0; i < pszCOFINS.length; i++)
                pszCOFINS[i] = fnTratarSeparadorDecimais(pszCOFINS[i]);

            //nome e tamanho dos campos e conteudo minimo
            String[] pszNomeCampos = {"pszCST", "pszvAliqProd"};
            // vAliqProd allows up to 14 chars here, against 8 for pCOFINS in fnConfigCofinsAliq.
            int[] pszMaxTamanho = {2, 14};
            int[] pszMinTamanho = {2, 1};
            //verifica se os dados foram recebidos segunto as especificacoes
            if (fnValidarParametro(pszNomeCampos, pszCOFINS, pszMinTamanho, pszMaxTamanho) != 1) {
                retorno = fnValidarParametro(pszNomeCampos, pszCOFINS, pszMinTamanho, pszMaxTamanho);
                throw new TelleviaException(retorno, "Erro ao validar parametros de " + METODO);
            }
            pszCofinsVal = new String[3];
            for (int i = 0; i < pszCofinsVal.length; i++) {
                if (i == 0) {
                    //prepara primeiro indice para chamada do cupom
                    pszCofinsVal[i] = "pszImpostoCOFINS" + D_CERQUILHA + METODO;
                } else {
                    //para proximos indices, utiliza o valor informado para preencher o campo do XML
                    pszCofinsVal[i] = pszNomeCampos[i - 1] + D_CERQUILHA + pszCOFINS[i - 1];
                }
            }
            setImpostoCOFINS(pszCofinsVal);
            return 1;
        } catch (TelleviaException err) {
            throw err;
        }
    }

    /**
     * <p>Configura o imposto COFINS (COFINSNT) do produto no cupom fiscal de acordo com o CST informado.</p>
     *
     * @param pszCOFINS String[] - <p>Array de valores COFINS para que o método seja executado corretamente. Os campos obrigatórios estão listados a seguir do array:
     *                           <ul><li>[0] String - <b>pszCST</b> - CST em que a configuração será aplicada</li></ul></p>
     * @return int, 1 em caso de sucesso; em caso de erro lança TelleviaException.
     */
    public int fnConfigCofinsNT(String[] pszCOFINS) {
        String[] pszCofinsVal;
        String METODO = "COFINSNT";
        int retorno = 0;
        //Verfica se o estado da NFCe e o correto para utilizar o metodo solicitado
        if (fnVerificarEstadoNota(21) != 1) {
            retorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(retorno, "NFCe fora do estado necessario para configurar imposto");
        }
        try {
            //Caso algum campo obrigatorio esteja vazio
            //lanca excecao com codigo negativo
            if (fnTaVazio(pszCOFINS[0])) {
                retorno = -99;
                throw new TelleviaException(retorno, "Quantidade de parametros informados e invalido para " + METODO);
            }
            //nome e tamanho dos campos e conteudo minimo
            String[] pszNomeCampos = {"pszCST"};
            int[] pszMaxTamanho = {2};
            int[] pszMinTamanho = {2};
            //verifica se os dados foram recebidos segunto as especificacoes
            if (fnValidarParametro(pszNomeCampos, pszCOFINS, pszMinTamanho, pszMaxTamanho) != 1) {
                retorno = fnValidarParametro(pszNomeCampos, pszCOFINS, pszMinTamanho, pszMaxTamanho);
                throw new TelleviaException(retorno, "Erro ao validar parametros de " + METODO);
            }
            pszCofinsVal = new String[2];
            for (int i = 0; i < pszCofinsVal.length; i++) {
                if (i == 0) {
                    //prepara primeiro indice para chamada do cupom
                    pszCofinsVal[i] = "pszImpostoCOFINS" + D_CERQUILHA + METODO;
                } else {
                    //para proximos indices, utiliza o valor informado para preencher o campo do XML
                    pszCofinsVal[i] = pszNomeCampos[i - 1] + D_CERQUILHA + pszCOFINS[i - 1];
                }
            }
            setImpostoCOFINS(pszCofinsVal);
            return 1;
        } catch (TelleviaException err) {
            throw err;
        }
    }

    /**
     * <p>Configura o imposto COFINS (COFINSOutr) do produto no cupom fiscal.</p>
     *
     * @param pszCOFINS String[] - <p>Array de valores COFINS para que o método seja executado corretamente. Os campos estão listados a seguir do array:
     *                           <ul><li>[0] String - <b>pszCST</b> - CST em que a configuração será aplicada (obrigatório)</li></ul>
     *                           <ul><li>[1] String - <b>pszpCOFINS</b> - Alíquota da COFINS</li></ul>
     *                           <ul><li>[2] String - <b>pszvAliqProd</b> - Alíquota da COFINS por produto</li></ul>
     *                           <p>pszpCOFINS e pszvAliqProd não podem ser informados ao mesmo tempo.</p></p>
     * @return int, 1 em caso de sucesso; em caso de erro lança TelleviaException.
     */
    public int fnConfigCofinsOutr(String[] pszCOFINS) {
        String[] pszCofinsVal;
        String METODO = "COFINSOutr";
        int retorno = 0;
        //Verfica se o estado da NFCe e o correto para utilizar o metodo solicitado
        if (fnVerificarEstadoNota(21) != 1) {
            retorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(retorno, "NFCe fora do estado necessario para configurar imposto");
        }
        try {
            //Caso o CST esteja vazio, ou pszpCOFINS e pszvAliqProd sejam informados juntos
            //lanca excecao com codigo negativo
            if (fnTaVazio(pszCOFINS[0]) || (!fnTaVazio(pszCOFINS[1]) && !fnTaVazio(pszCOFINS[2]))) {
                retorno = -99;
                throw new TelleviaException(retorno, "Quantidade de parametros informados e invalido para " + METODO);
            }
            //Caso sejam passados valores decimais separados por ',' e convertido para '.'
            for (int i = 0; i < pszCOFINS.length; i++)
                pszCOFINS[i] = fnTratarSeparadorDecimais(pszCOFINS[i]);
            //nome e tamanho dos campos e conteudo minimo
            String[] pszNomeCampos = {"pszCST", "pszpCOFINS", "pszvAliqProd"};
            // pCOFINS is limited to 6 chars here, not 8 as in fnConfigCofinsAliq.
            int[] pszMaxTamanho = {2, 6, 14};
            int[] pszMinTamanho = {2, 0, 0};
            //verifica se os dados foram recebidos segunto as especificacoes
            if (fnValidarParametro(pszNomeCampos, pszCOFINS, pszMinTamanho, pszMaxTamanho) != 1) {
                retorno = fnValidarParametro(pszNomeCampos, pszCOFINS, pszMinTamanho, pszMaxTamanho);
                throw new TelleviaException(retorno, "Erro ao validar parametros de " + METODO);
            }
            // Four slots: header plus CST, pCOFINS and vAliqProd, with empty rates copied as
            // given.
            pszCofinsVal = new String[4];
            for (int i = 0; i < pszCofinsVal.length; i++) {
                if (i == 0) {
                    //prepara primeiro indice para chamada do cupom
                    pszCofinsVal[i] = "pszImpostoCOFINS" + D_CERQUILHA + METODO;
                } else {
                    //para proximos indices, utiliza o valor informado para preencher o campo do XML
                    pszCofinsVal[i] = pszNomeCampos[i - 1] + D_CERQUILHA + pszCOFINS[i - 1];
                }
            }
            setImpostoCOFINS(pszCofinsVal);
            return 1;
        } catch (TelleviaException err) {
            throw err;
        }
    }

    /**
     * <p>Configura o imposto COFINSSN do produto no cupom fiscal de acordo com o CST informado.</p>
     *
     * @param pszCOFINS String[] - <p>Array de valores COFINSSN para que o método seja executado corretamente. Os campos obrigatórios estão listados a seguir do array:
     *                           <ul><li>[0] String - <b>pszCST</b> - CST em que a configuração será aplicada</li></ul></p>
     * @return int, 1 em caso de sucesso; em caso de erro lança TelleviaException.
     */
    public int fnConfigCofinssn(String[] pszCOFINS) {
        String[] pszCofinsVal;
        String METODO = "COFINSSN";
        int retorno = 0;
        //Verfica se o estado da NFCe e o correto para utilizar o metodo solicitado
        if (fnVerificarEstadoNota(21) != 1) {
            retorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(retorno, "NFCe fora do estado necessario para configurar imposto");
        }
        try {
            //Caso algum campo obrigatorio esteja vazio
            //lanca excecao com codigo negativo
            if (fnTaVazio(pszCOFINS[0])) {
                retorno = -99;
                throw new TelleviaException(retorno, "Quantidade de parametros informados a invalido para " + METODO);
            }
            //nome e tamanho dos campos e conteudo minimo
            String[] pszNomeCampos = {"pszCST"};
            int[] pszMaxTamanho = {2};
            int[] pszMinTamanho = {2};
            //verifica se os dados foram recebidos segunto as especificacoes
            if (fnValidarParametro(pszNomeCampos, pszCOFINS, pszMinTamanho, pszMaxTamanho) != 1) {
                retorno = fnValidarParametro(pszNomeCampos, pszCOFINS, pszMinTamanho, pszMaxTamanho);
                throw new TelleviaException(retorno, "Erro ao validar parametros de " + METODO);
            }
            pszCofinsVal = new String[2];
            for (int i = 0; i < pszCofinsVal.length; i++) {
                if (i == 0) {
                    //prepara primeiro indice para chamada do cupom
                    pszCofinsVal[i] = "pszImpostoCOFINS" + D_CERQUILHA + METODO;
                } else {
                    //para proximos indices, utiliza o valor informado para preencher o campo do XML
                    pszCofinsVal[i] = pszNomeCampos[i - 1] + D_CERQUILHA + pszCOFINS[i - 1];
                }
            }
            setImpostoCOFINS(pszCofinsVal);
            return 1;
        } catch (TelleviaException err) {
            throw err;
        }
    }

    /**
     * <p>Configura o imposto COFINSST do produto no cupom fiscal.</p>
     *
     * @param pszCOFINS String[] - <p>Array de valores COFINSST para que o método seja executado corretamente. Ao menos um dos campos deve ser informado:
     *                 <ul>[0] String - <b>pszpCOFINS</b> - Alíquota da COFINS ST</ul>
     *                 <ul>[1] String - <b>pszvAliqProd</b> - Alíquota da COFINS ST por produto</ul></p>
     * @return int, 1 em caso de sucesso; em caso de erro lança TelleviaException.
     */
    public int fnConfigCofinsst(String[] pszCOFINS) {
        String[] pszCofinsVal;
        String METODO = "COFINSST";
        int retorno = 0;
        //Verfica se o estado da NFCe e o correto para utilizar o metodo solicitado
        if (fnVerificarEstadoNota(21) != 1) {
            retorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(retorno, "NFCe fora do estado necessario para configurar imposto");
        }
        try {
            //Caso nenhum dos campos seja informado
            //lanca excecao com codigo negativo
            if (fnTaVazio(pszCOFINS[0]) && fnTaVazio(pszCOFINS[1])) {
                retorno = -99;
                throw new TelleviaException(retorno, "Quantidade de parametros informados e invalido para " + METODO);
            }
            //Caso sejam passados valores decimais separados por ',' e convertido para '.'
            for (int i = 0; i < pszCOFINS.length; i++)
                pszCOFINS[i] = fnTratarSeparadorDecimais(pszCOFINS[i]);
            //nome e tamanho dos campos e conteudo minimo
            String[] pszNomeCampos = {"pszpCOFINS", "pszvAliqProd"};
            int[] pszMaxTamanho = {8, 16};
            int[] pszMinTamanho = {1, 1};
            //verifica se os dados foram recebidos segunto as especificacoes
            if (fnValidarParametro(pszNomeCampos, pszCOFINS, pszMinTamanho, pszMaxTamanho) != 1) {
                retorno = fnValidarParametro(pszNomeCampos, pszCOFINS, pszMinTamanho, pszMaxTamanho);
                throw new TelleviaException(retorno, "Erro ao validar parametros de " + METODO);
            }
            pszCofinsVal = new String[3];
            for (int i = 0; i < pszCofinsVal.length; i++) {
                if (i == 0) {
                    //prepara primeiro indice para chamada do cupom
                    pszCofinsVal[i] = "pszImpostoCOFINSST" + D_CERQUILHA + METODO;
                } else {
                    //para proximos indices, utiliza o valor informado para preencher o campo do XML
                    pszCofinsVal[i] = pszNomeCampos[i - 1] + D_CERQUILHA + (pszCOFINS[i - 1] == null ? "" : pszCOFINS[i - 1]);
                }
            }
            setImpostoCOFINSST(pszCofinsVal);
            return 1;
        } catch (TelleviaException err) {
            throw err;
        }
    }

    /**
     * <p>Configura o imposto ISSQN do produto no cupom fiscal.</p>
     *
     * @param pszISS String[] - <p>Array de valores ISS para que o método seja executado corretamente.</p><p>Os campos estão
     *               listados a seguir do array (obrigatórios: [3], [4], [10] e [15]):
     *               <ul>[0] String - <b>pszvBC</b> - Valor do BC do ISSQN</ul>
     *               <ul>[1] String - <b>pszvAliq</b> - Alíquota do ISSQN</ul>
     *               <ul>[2] String - <b>pszvISSQN</b> - Valor do ISSQN</ul>
     *               <ul>[3] String - <b>pszcMunFG</b> - Código do Município do fato gerador</ul>
     *               <ul>[4] String - <b>pszcListServ</b> - Item da lista de serviços</ul>
     *               <ul>[5] String - <b>pszvDeducao</b> - Valor de Dedução do ISSQN</ul>
     *               <ul>[6] String - <b>pszvOutro</b> - Valor Outro do ISSQN</ul>
     *               <ul>[7] String - <b>pszvDescIncond</b> - Valor de Desconto Incondicional do ISSQN</ul>
     *               <ul>[8] String - <b>pszvDescCond</b> - Valor de Desconto Condicional do ISSQN</ul>
     *               <ul>[9] String - <b>pszvISSRet</b> - Valor de Retenção do ISSQN</ul>
     *               <ul>[10] String - <b>pszindISS</b> - Indicador de ISSQN</ul>
     *               <ul>[11] String - <b>pszcServico</b> - Código do serviço</ul>
     *               <ul>[12] String - <b>pszcMun</b> - Código do Município</ul>
     *               <ul>[13] String - <b>pszcPais</b> - Código do país do serviço</ul>
     *               <ul>[14] String - <b>psznProcesso</b> - Número do processo do serviço</ul>
     *               <ul>[15] String - <b>pszindIncentivo</b> - Indicador de incentivo do ISSQN</ul>
     * @return int, 1 em caso de sucesso; em caso de erro lança TelleviaException.
     */
    public int fnConfigIssqn(String[] pszISS) {
        String[] pszISSVal;
        String METODO = "ISSQN";
        int retorno = 0;
        //Verfica se o estado da NFCe e o correto para utilizar o metodo solicitado
        if (fnVerificarEstadoNota(21) != 1) {
            retorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(retorno, "NFCe fora do estado necessario para configurar imposto");
        }
        try {
            //Caso algum campo obrigatorio esteja vazio
            //lanca excecao com codigo negativo
            if (fnTaVazio(pszISS[3]) || fnTaVazio(pszISS[4]) || fnTaVazio(pszISS[10])
                    || fnTaVazio(pszISS[15])) {
                retorno = -99;
                throw new TelleviaException(retorno, "Quantidade de parametros informados e invalido.");
            }
            //Caso sejam passados valores decimais separados por ',' e convertido para '.'
            for (int i = 0; i < pszISS.length; i++) {
                pszISS[i] = fnTratarSeparadorDecimais(pszISS[i]);
            }
            //nome e tamanho dos campos e conteudo minimo
            String[] pszNomeCampos = {"pszvBC", "pszvAliq", "pszvISSQN", "pszcMunFG", "pszcListServ", "pszvDeducao", "pszvOutro", "pszvDescIncond", "pszvDescCond", "pszvISSRet",
                    "pszindISS", "pszcServico", "pszcMun", "pszcPais", "psznProcesso", "pszindIncentivo"};
            // cMunFG and cMun must be exactly 7 chars, cListServ exactly 5 and cPais exactly 4.
            // indIncentivo is exactly 1.
            int[] pszMaxTamanho = {15, 9, 15, 7, 5, 15, 15, 15, 15, 15, 2, 20, 7, 4, 30, 1};
            int[] pszMinTamanho = {1, 1, 1, 7, 5, 1, 1, 1, 1, 1, 1, 1, 7, 4, 1, 1};
            //verifica se os dados foram recebidos segunto as especificacoes
            if (fnValidarParametro(pszNomeCampos, pszISS, pszMinTamanho, pszMaxTamanho) != 1) {
                retorno = fnValidarParametro(pszNomeCampos, pszISS, pszMinTamanho, pszMaxTamanho);
                throw new TelleviaException(retorno, "Erro ao validar parametros de " + METODO);
            }
            // 16 fields plus the header slot.
            pszISSVal = new String[17];
            for (int i = 0; i < pszISSVal.length; i++) {
                if (i == 0) {
                    //prepara primeiro indice para chamada do cupom
                    pszISSVal[i] = "pszImpostoISS" + D_CERQUILHA + METODO;
                } else {
                    //para proximos indices, utiliza o valor informado para preencher o campo do XML
                    pszISSVal[i] = pszNomeCampos[i - 1] + D_CERQUILHA + pszISS[i - 1];
                }
            }
            setImpostoISS(pszISSVal);
            return 1;
        } catch (TelleviaException err) {
            throw err;
        }
    }

    /**
     * <p>Configura a lei do imposto para o próximo item que será registrado no cupom.</p>
     *
     * @param pLeiImposto  - <p>Array de valores da Lei do Imposto para que o método seja executado corretamente. Os atributos estão listados
     *                     a seguir pela posição do array:
     *                     <ul>[0] String - <b>pszNCM</b> - Código NCM do produto (máx 8 chars)</ul>
     *                     <ul>[1] String - <b>pszEx</b> - Valor entre 0 e 99, se informado</ul>
     *                     <ul><li>[2] String - <b>pszTipo</b> - (máx 1 char)</li>
     *                     <li>    0: Produto</li>
     *                     <li>    1: Serviço</li></ul>
     *                     <ul>[3] String - <b>pszNacionalFed</b> - Percentual de Tributos Estimados Nacional Federal (máx 5 chars)</ul>
     *                     <ul>[4] String - <b>pszImportadoFed</b> - Percentual de Tributos Estimados Importado Federal (entre 0 e 99, máx 5 chars)</ul>
     *                     <ul>[5] String - <b>pszEstadual</b> - Percentual de Tributos Estimados Estadual (entre 0 e 99, máx 5 chars)</ul>
     *                     <ul>[6] String - <b>pszMun</b> - Percentual de Tributos Estimados Municipal (entre 0 e 99, máx 5 chars)</ul></p>
     * @return int, 1 em caso de sucesso; em caso de erro lança TelleviaException.
     */
    public int fnConfLeiImposto(String[] pLeiImposto) throws TelleviaException {
        String[] pLeiImpostoVal;
        String METODO = "LeiImposto";
        int retorno = 0;
        //Verfica se o estado da NFCe e o correto para utilizar o metodo solicitado
        if (fnVerificarEstadoNota(21) != 1) {
            retorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(retorno, "NFCe fora do estado necessario para configurar Lei do Imposto");
        }
        try {
            // Double.valueOf runs before the separator loop below, so a comma value such as "12,5"
            // in [2], [4], [5] or [6] throws NumberFormatException, not TelleviaException. An empty
            // or null entry fails the same way, so these four fields are required in practice. [3]
            // gets no range check here.
            if (((Double.valueOf(pLeiImposto[2]) != 0) && (Double.valueOf(pLeiImposto[2]) != 1))
                    || (Double.valueOf(pLeiImposto[4]) > 99 || Double.valueOf(pLeiImposto[4]) < 0)
                    || (Double.valueOf(pLeiImposto[5]) > 99 || Double.valueOf(pLeiImposto[5]) < 0)
                    || (Double.valueOf(pLeiImposto[6]) > 99 || Double.valueOf(pLeiImposto[6]) < 0)) {
                retorno = -99;
                throw new TelleviaException(retorno, "Valor invalido para Configuracao de Lei do Imposto");
            }
            // pszEx is range-checked only when filled, so it is the one optional field among the
            // numeric checks.
            if (!fnTaVazio(pLeiImposto[1])) {
                if (Double.valueOf(pLeiImposto[1]) > 99 || Double.valueOf(pLeiImposto[1]) < 0) {
                    retorno = -99;
                    throw new TelleviaException(retorno, "Valor invalido para Configuracao de Lei do Imposto");
                }
            }
            //Caso sejam passados valores decimais separados por ',' e convertido para '.'
            for (int i = 0; i < pLeiImposto.length; i++) {
                pLeiImposto[i] = fnTratarSeparadorDecimais(pLeiImposto[i]);
            }
            //nome e tamanho dos campos e conteudo minimo
            String[] pszNomeCampos = {"pszNCM", "pszEx", "pszTipo", "pszNacionalFed", "pszImportadoFed", "pszEstadual", "pszMun"};
            // pszNCM and pszEx may be empty. pszTipo is exactly 1 char, so "1.0" passes the
            // numeric check above but fails here. The percentages take 4 to 5 chars.
            int[] pszMaxTamanho = {8, 99, 1, 5, 5, 5, 5};
            int[] pszMinTamanho = {0, 0, 1, 4, 4, 4, 4};
            //verifica se os dados foram recebidos segunto as especificacoes
            if (fnValidarParametro(pszNomeCampos, pLeiImposto, pszMinTamanho, pszMaxTamanho) != 1) {
                retorno = fnValidarParametro(pszNomeCampos, pLeiImposto, pszMinTamanho, pszMaxTamanho);
                throw new TelleviaException(retorno, "Erro ao validar parametros de configuracao da Lei do Imposto");
            }
            // Seven fields plus the header slot.
            pLeiImpostoVal = new String[8];
            for (int i = 0; i < pLeiImpostoVal.length; i++) {
                if (i == 0) {
                    //prepara primeiro indice para chamada do cupom
                    pLeiImpostoVal[i] = "pszImpostoLei" + D_CERQUILHA + METODO;
                } else {
                    //para proximos indices, utiliza o valor informado para preencher o campo do XML
                    pLeiImpostoVal[i] = pszNomeCampos[i - 1] + D_CERQUILHA + pLeiImposto[i - 1];
                }
            }
            setLeiImposto(pLeiImpostoVal);
            return 1;
        } catch (TelleviaException err) {
            throw err;
        }
    }

    /**
     * <p>Configura os dados do combustível para o próximo item que será registrado no cupom.</p>
     *
     * @param pszCombustivel - <p>Array de valores da configuração do Combustível para que o método seja executado corretamente. Os
     *                       atributos estão listados a seguir pela posição do array:
     *                       <ul>[0] String - <b>pszcProdANP</b> - Código ANP do Produto (obrigatório, 9 chars)</ul>
     *                       <ul>[1] String - <b>pszpMixGN</b> - Percentual da mistura do Gás Natural (máx 6 chars)</ul>
     *                       <ul>[2] String - <b>pszCODIF</b> - Código do CODIF (máx 21 chars)</ul>
     *                       <ul>[3] String - <b>pszqTemp</b> - Quantidade de combustível faturado à temperatura ambiente (máx 17 chars)</ul>
     *                       <ul>[4] String - <b>pszUFCons</b> - UF onde ocorreu o consumo (obrigatório, 2 chars)</ul>
     *                       <ul>[5] String - <b>pszqBCProd</b> - Base de cálculo da CIDE (máx 17 chars)</ul>
     *                       <ul>[6] String - <b>pszvAliqProd</b> - Valor da alíquota da CIDE (máx 16 chars)</ul>
     *                       <ul>[7] String - <b>pszvCIDE</b> - Valor da CIDE (máx 16 chars)</ul>
     *                       <ul>[8] String - <b>psznBico</b> - Identificação do bico (máx 3 chars)</ul>
     *                       <ul>[9] String - <b>psznBomba</b> - Identificação da bomba (máx 3 chars)</ul>
     *                       <ul>[10] String - <b>psznTanque</b> - Identificação do tanque (máx 3 chars)</ul>
     *                       <ul>[11] String - <b>pszvEncInicial</b> - Encerrante Inicial (máx 15 chars)</ul>
     *                       <ul>[12] String - <b>pszvEncFinal</b> - Encerrante Final (máx 15 chars)</ul>
     *                       <ul>[13] String - <b>pszUsoFuturo</b> - Metaparâmetros adicionais (máx 500 chars); se versão NT >= 400, descANP é obrigatório</ul></p>
     * @return int, 1 em caso de sucesso; em caso de erro lança TelleviaException.
     */
    public int fnConfCombustivel(String[] pszCombustivel) throws TelleviaException {
        int retorno = 0;
        //Verfica se o estado da NFCe e o correto para utilizar o metodo solicitado
        if (fnVerificarEstadoNota(21) != 1) {
            retorno = fnVerificarEstadoNota(21);
            throw new TelleviaException(retorno, "NFCe fora do estado necessario para configurar Combustivel");
        }
        try {
            String[] pszCombustivelVal;
            //Caso algum campo obrigatorio esteja vazio
            if (fnTaVazio(pszCombustivel[0]) || fnTaVazio(pszCombustivel[4])) {
                // This method uses -123 for a missing field where the other configurators use -99.
                retorno = -123;
                throw new TelleviaException(retorno, "Parametro obrigatorio nao preenchido");
            }
            // Integer.parseInt throws NumberFormatException if the stored VersaoNT is not numeric.
            // From version 400 on, pszCombustivel[13] must carry a descANP metaparameter, and its
            // absence gives -122 instead of -123.
            if (Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context)) >= 400) {
                if (fnTaVazio(fnRetornarMetaparametro(pszCombustivel[13], "descANP"))) {
                    retorno = -122;
                    throw new TelleviaException(retorno, "Parametro obrigatorio nao preenchido");
                }
            }
            //Caso sejam passados valores decimais separados por ',' e convertido para '.'
            for (int i = 0; i < pszCombustivel.length; i++)
                pszCombustivel[i] = fnTratarSeparadorDecimais(pszCombustivel[i]);
            //nome e tamanho dos campos e conteudo minimo
            String[] pszNomeCampos = {"pszcProdANP", "pszpMixGN", "pszCODIF", "pszqTemp", "pszUFCons",
                    "pszqBCProd", "pszvAliqProd", "pszvCIDE", "psznBico", "psznBomba", "psznTanque",
                    "pszvEncInicial", "pszvEncFinal", "pszUsoFuturo"};
            // cProdANP must be exactly 9 chars and UFCons exactly 2. pszUsoFuturo may be empty, up
            // to 500.
            int[] pszMaxTamanho = {9, 6, 21, 17, 2, 17, 16, 16, 3, 3, 3, 15, 15, 500};
            int[] pszMinTamanho = {9, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 0};
            //verifica se os dados foram recebidos segunto as especificacoes
            if (fnValidarParametro(pszNomeCampos, pszCombustivel, pszMinTamanho, pszMaxTamanho) != 1) {
                retorno = fnValidarParametro(pszNomeCampos, pszCombustivel, pszMinTamanho, pszMaxTamanho);
                throw new TelleviaException(retorno, "Erro ao validar parametros de configuracao de Combustivel");
            }
            // Copies indexes 0 to 13, so the input needs at least 14 entries even when VersaoNT is
            // below 400.
            pszCombustivelVal = new String[15];
            for (int i = 0; i < pszCombustivelVal.length; i++) {
                if (i == 0) {
                    //prepara primeiro indice para chamada do cupom
                    pszCombustivelVal[i] = "pszImpostoCombustivel" + D_CERQUILHA + "ConfCombustivel";
                } else {
                    //para proximos indices, utiliza o valor informado para preencher o campo do XML
                    pszCombustivelVal[i] = pszNomeCampos[i - 1] + D_CERQUILHA + pszCombustivel[i - 1];
                }
            }
            setCombistuvel(pszCombustivelVal);
            return 1;
        } catch (TelleviaException err) {
            throw err;
        }
    }

    /**
     * Chooses the ICMS builder from the pszImpostoICMS tag value. Any value not listed leaves the
     * result null, so callers must handle a null return.
     */
    private String[] fnTratarImpostoICMS(String[] psaImpostosVal, String[] psaProdutoConfig) {
        String psaResultado[] = null;
        String psImpostoICMS = procurarTagPersistencia("pszImpostoICMS",
                psaImpostosVal);
        if (psImpostoICMS.equals("ICMS00")) {
            psaResultado = fnTratarICMS00(psaImpostosVal, psaProdutoConfig);
        } else if (psImpostoICMS.equals("ICMS10")) {
            psaResultado = fnTratarICMS10(psaImpostosVal, psaProdutoConfig);
        } else if (psImpostoICMS.equals("ICMS20")) {
            psaResultado = fnTratarICMS20(psaImpostosVal, psaProdutoConfig);
        } else if (psImpostoICMS.equals("ICMS30")) {
            psaResultado = fnTratarICMS30(psaImpostosVal, psaProdutoConfig);
        } else if (psImpostoICMS.equals("ICMS40")) {
            psaResultado = fnTratarICMS40(psaImpostosVal, psaProdutoConfig);
        } else if (psImpostoICMS.equals("ICMS51")) {
            psaResultado = fnTratarICMS51(psaImpostosVal, psaProdutoConfig);
        } else if (psImpostoICMS.equals("ICMS60")) {
            psaResultado = fnTratarICMS60(psaImpostosVal, psaProdutoConfig);
        } else if (psImpostoICMS.equals("ICMS70")) {
            psaResultado = fnTratarICMS70(psaImpostosVal, psaProdutoConfig);
        } else if (psImpostoICMS.equals("ICMS90")) {
            psaResultado = fnTratarICMS90(psaImpostosVal, psaProdutoConfig);
        } else if (psImpostoICMS.equals("ICMSPart")) {
            psaResultado = fnTratarICMSPart(psaImpostosVal, psaProdutoConfig);
        } else if (psImpostoICMS.equals("ICMSST")) {
            psaResultado = fnTratarICMSST(psaImpostosVal, psaProdutoConfig);
        } else if (psImpostoICMS.equals("ICMSSN101")) {
            psaResultado = fnTratarICMSSN101(psaImpostosVal, psaProdutoConfig);
        } else if (psImpostoICMS.equals("ICMSSN102")) {
            psaResultado = fnTratarICMSSN102(psaImpostosVal, psaProdutoConfig);
        } else if (psImpostoICMS.equals("ICMSSN201")) {
            psaResultado = fnTratarICMSSN201(psaImpostosVal, psaProdutoConfig);
        } else if (psImpostoICMS.equals("ICMSSN202")) {
            psaResultado = fnTratarICMSSN202(psaImpostosVal, psaProdutoConfig);
        } else if (psImpostoICMS.equals("ICMSSN500")) {
            psaResultado = fnTratarICMSSN500(psaImpostosVal, psaProdutoConfig);
        } else if (psImpostoICMS.equals("ICMSSN900")) {
            psaResultado = fnTratarICMSSN900(psaImpostosVal, psaProdutoConfig);
        }
        return psaResultado;
    }

    private String[] fnTratarICMS00(String[] psaImpostosVal, String[] psaProdutoConfig) {
        String[] psaICMSVal = new String[9];
        double pdVItem = 0;
        double pdQtd = 0;
        double pdVBC = 0;
        double pdPICMS = 0;
        double pdVICMS = 0;
        double pdVFCP = 0;
        double pdVLOutroItem = 0;
        double pdVDescItem = 0;
        double pdPFCP = 0;
        int pnVersaoNT = 0;
        String psTemp = null;
        pdVItem = Double
                .valueOf(procurarTagPersistencia("pszPrecoUnitario",
                        psaProdutoConfig));
        pdQtd = Double.valueOf(procurarTagPersistencia("pszQuantidade",
                psaProdutoConfig));
        pdVDescItem = Double.valueOf(procurarTagPersistencia("pszvDesc",
                psaProdutoConfig));
        pdVLOutroItem = Double.valueOf(procurarTagPersistencia("pszvOutr",
                psaProdutoConfig));
        // Base is unit price times quantity, plus pszvOutr, minus pszvDesc, then taken to 2
        // places. Example: 10.00 * 3 + 1.50 - 2.00 = 29.50. Double.valueOf throws if any of these
        // tags is empty, so all four must be present in the product config.
        pdVBC = pdVItem * pdQtd;
        pdVBC += pdVLOutroItem;
        pdVBC -= pdVDescItem;
        pdVBC = arredondarTruncar(pdVBC, 2, context);
        psTemp = procurarTagPersistencia("pszpICMS", psaImpostosVal);
        pdPICMS = Double.valueOf(psTemp);
        // The rate is cut to 4 places before multiplying and the product to 2 places. Example:
        // pICMS 18 gives 0.18, and 0.18 * 29.50 = 5.31.
        pdVICMS = arredondarTruncar(pdPICMS / 100, 4, context) * pdVBC;
        pdVICMS = arredondarTruncar(pdVICMS, 2, context);
        // Slot 0 reuses the header entry of the tax config unchanged.
        psaICMSVal[0] = psaImpostosVal[0];
        psaICMSVal[1] = "ICMSorig" + D_CERQUILHA
                + procurarTagPersistencia("pszOrig", psaImpostosVal);
        psaICMSVal[2] = "ICMSCST" + D_CERQUILHA
                + procurarTagPersistencia("pszCST", psaImpostosVal);
        psaICMSVal[3] = "ICMSModBC" + D_CERQUILHA
                + procurarTagPersistencia("pszModBC", psaImpostosVal);
        // All three values are written with two decimals through fnFormatarValor.
        psaICMSVal[4] = "ICMSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", pdVBC);
        psaICMSVal[5] = "ICMSpICMS" + D_CERQUILHA + fnFormatarValor("%.2f", pdPICMS);
        psaICMSVal[6] = "ICMSvICMS" + D_CERQUILHA + fnFormatarValor("%.2f", pdVICMS);
        // Integer.parseInt throws NumberFormatException if the stored VersaoNT is empty or not
        // numeric.
        pnVersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        // With VersaoNT below 400, slots 7 and 8 stay null and the returned array still has 9
        // entries, so consumers must skip nulls.
        if (pnVersaoNT >= 400) {
            // An empty pszpFCP still emits the two tags, each with an empty value.
            psTemp = procurarTagPersistencia("pszpFCP", psaImpostosVal);
            if (!fnTaVazio(psTemp)) {
                pdPFCP = Double.valueOf(psTemp);
                // Unlike ICMS above, the FCP rate is not cut to 4 places before multiplying.
                // Example: vBC 29.50 with pFCP 2 gives 0.59.
                pdVFCP = pdVBC * (pdPFCP / 100);
                pdVFCP = arredondarTruncar(pdVFCP, 2, context);
                psaICMSVal[7] = "ICMSpFCP" + D_CERQUILHA
                        + fnFormatarValor("%.2f", pdPFCP);
                psaICMSVal[8] = "ICMSvFCP" + D_CERQUILHA
                        + fnFormatarValor("%.2f", pdVFCP);
            } else {
                psaICMSVal[7] = "ICMSpFCP" + D_CERQUILHA;
                psaICMSVal[8] = "ICMSvFCP" + D_CERQUILHA;
            }
        }
        return psaICMSVal;
    }


/**
 * Each fnTratarICMSxx builds a String array whose entries are a tag name, D_CERQUILHA and a value.
 * Absent optional values leave only the name and separator, and computed amounts are formatted
 * with %.2f.
 */

    // recebe o contexto da aplicacaoo; para a utilizacao da persistencia

    // \brief Metodo para retornar as tags de ICMS 10
    // \param[in] pszICMS
    // \param[in] pszProduto
    // \return ICMS tratado na lista
    private String[] fnTratarICMS10(String[] pszICMS, String[] pszProduto) {
        String a_achar = null;
        // 13 fixed slots plus 6 FCP slots (indices 13 to 18).
        String[] aICMS = new String[19];

        /* para os calculos */
        double d_valor_unit = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", pszProduto));
        double d_quantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", pszProduto));

        /* descontar o vDesc somente depois de ICMS desnbutacao */
        double d_desconto = Double.valueOf(procurarTagPersistencia("pszvDesc", pszProduto));
        double d_outras = Double.valueOf(procurarTagPersistencia("pszvOutr", pszProduto));
        // Line base = unit price x quantity + other charges - discount, e.g. 10.50 x 3 + 2.00 -
        // 1.50 = 32.00, then cut to 2 decimals.
        double d_calculo = ((d_valor_unit * d_quantidade) + d_outras) - d_desconto;

        /* pegar os valores de calculo e truncar os centavos */
        d_calculo = arredondarTruncar(d_calculo, 2, context);

        /* tratar valores da aliquota de ICMS */
        double d_aliquota = Double.valueOf(procurarTagPersistencia("pszpICMS", pszICMS));
        // Example: rate 18 on base 100.00 gives 18.00.
        double d_vICMS = (d_aliquota / 100) * d_calculo;
        d_vICMS = arredondarTruncar(d_vICMS, 2, context);

        /* ICMS ST */
        a_achar = procurarTagPersistencia("pszpMVAST", pszICMS);
        double d_MVA_ST = 0.0;

        // An empty pMVAST counts as 0, so the ST base equals d_calculo, while slot 8 still copies
        // the empty tag text.
        if (!fnTaVazio(a_achar)) {
            d_MVA_ST = Double.valueOf(a_achar);
        }

        // MVA raises the base, e.g. 100.00 with pMVAST 40 gives 140.00 before cutting to 2
        // decimals.
        double d_calculo_st = d_calculo + ((d_MVA_ST / 100) * d_calculo);
        d_calculo_st = arredondarTruncar(d_calculo_st, 2, context);
        // pICMSST is required; an empty value makes Double.valueOf throw.
        double d_aliquota_icms_st = Double.valueOf(procurarTagPersistencia("pszpICMSST", pszICMS));
        double d_vICMS_ST = arredondarTruncar(((d_aliquota_icms_st / 100) * d_calculo_st) - d_vICMS, 2, context);

        /* mtar as tags de ICMS */
        aICMS[0] = pszICMS[0];
        aICMS[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", pszICMS);
        aICMS[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", pszICMS);
        aICMS[3] = "ICMSModBC" + D_CERQUILHA + procurarTagPersistencia("pszModBC", pszICMS);
        aICMS[4] = "ICMSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", d_calculo);
        aICMS[5] = "ICMSpICMS" + D_CERQUILHA + fnFormatarValor("%.2f", d_aliquota);
        aICMS[6] = "ICMSvICMS" + D_CERQUILHA + fnFormatarValor("%.2f", d_vICMS);
        aICMS[7] = "ICMSModBCST" + D_CERQUILHA + procurarTagPersistencia("pszModBCST", pszICMS);
        aICMS[8] = "ICMSpMVAST" + D_CERQUILHA + procurarTagPersistencia("pszpMVAST", pszICMS);
        aICMS[9] = "ICMSpRedBCST" + D_CERQUILHA + procurarTagPersistencia("pszpRedBCST", pszICMS);
        aICMS[10] = "ICMSvBCST" + D_CERQUILHA + fnFormatarValor("%.2f", d_calculo_st);
        aICMS[11] = "ICMSpICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", d_aliquota_icms_st);
        aICMS[12] = "ICMSvICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", d_vICMS_ST);

        // VersaoNT must parse as an integer or parseInt throws. Below 400 the FCP block is skipped
        // and slots 13 to 18 stay null, so callers must accept null entries.
        int i_tipo = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));

        /* ICMS 10 com fundo de pobreza */
        if (i_tipo >= 400) {

            a_achar = procurarTagPersistencia("pszpFCP", pszICMS);

            if (!fnTaVazio(a_achar)) {

                double d_FCP = Double.valueOf(a_achar);

                // FCP uses the own-operation base d_calculo, while FCP-ST below uses the ST base.
                double d_vFCP = d_calculo * (d_FCP / 100);

                /* arredondar para 2 casas decimais e truncar */
                d_vFCP = arredondarTruncar(d_vFCP, 2, context);

                aICMS[13] = "ICMSvBCFCP" + D_CERQUILHA + fnFormatarValor("%.2f", d_calculo);
                aICMS[14] = "ICMSpFCP" + D_CERQUILHA + fnFormatarValor("%.2f", d_FCP);
                aICMS[15] = "ICMSvFCP" + D_CERQUILHA + fnFormatarValor("%.2f", d_vFCP);
            } else {
                aICMS[13] = "ICMSvBCFCP" + D_CERQUILHA;
                aICMS[14] = "ICMSpFCP" + D_CERQUILHA;
                aICMS[15] = "ICMSvFCP" + D_CERQUILHA;
            }

            a_achar = procurarTagPersistencia("pszpFCPST", pszICMS);
            if (!fnTaVazio(a_achar)) {

                /* fcp-ST */
                double d_FCPST = Double.valueOf(a_achar);
                // FCP-ST is taken on the MVA-raised base d_calculo_st.
                double d_vFCPST = (d_FCPST / 100) * d_calculo_st;
                d_vFCPST = arredondarTruncar(d_vFCPST, 2, context);

                aICMS[16] = "ICMSvBCFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", d_calculo_st);
                aICMS[17] = "ICMSpFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", d_FCPST);
                aICMS[18] = "ICMSvFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", d_vFCPST);
            } else {
                aICMS[16] = "ICMSvBCFCPST" + D_CERQUILHA;
                aICMS[17] = "ICMSpFCPST" + D_CERQUILHA;
                aICMS[18] = "ICMSvFCPST" + D_CERQUILHA;
            }
        }

        return (aICMS);
    }

    // \brief Metodo para retornar as tags de ICMS 20
    // \param[in] pszICMS
    // \param[in] pszProduto
    // \return ICMS tratado na lista
    private String[] fnTratarICMS20(String[] pszICMS, String[] pszProduto) {
        // 10 fixed slots plus 3 FCP slots (indices 10 to 12).
        String[] aICMS = new String[13];
        String a_vICMSDeson_tag = null;
        String a_motDesICMS_tag = null;
        String a_FCP_tag = null;

        /* para os calculos */
        double d_valor_unit = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", pszProduto));
        double d_quantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", pszProduto));

        /* descontar o vDesc somente depois de ICMS desnbutacao */
        double d_desconto = Double.valueOf(procurarTagPersistencia("pszvDesc", pszProduto));
        double d_outras = Double.valueOf(procurarTagPersistencia("pszvOutr", pszProduto));
        double d_calculo = ((d_valor_unit * d_quantidade) + d_outras) - d_desconto;

        /* pegar os valores de calculo e truncar os centavos */
        d_calculo = arredondarTruncar(d_calculo, 2, context);

        /* tratar valores da aliquota de ICMS */
        double d_pRedBC = Double.valueOf(procurarTagPersistencia("pszpRedBC", pszICMS));
        double d_fator_reducao = d_pRedBC / 100;
        // Only the reduction amount is cut to 2 decimals before subtracting, e.g. base 200.00 with
        // pRedBC 30 gives 200.00 - 60.00 = 140.00.
        double d_vBC = d_calculo - arredondarTruncar((d_fator_reducao * d_calculo), 2, context);

        double d_aliquota = Double.valueOf(procurarTagPersistencia("pszpICMS", pszICMS));

        /* fora do SAT a aliquota e ajustada pelo fator de reducao */
        int i_tipo_sat = Integer.parseInt(pesquisarValor("CONFIGURACAO\\HabilitarSAT", 1, context));
        if (i_tipo_sat != 1) {
            // Outside SAT mode the rate is scaled up by the reduction factor, e.g. pICMS 12 with
            // pRedBC 30 gives 12 / 0.7 = 17.142..., cut to 2 decimals by arredondarTruncar. pRedBC
            // must stay below 100, since at 100 the divisor is zero and the double result is
            // infinite.
            d_aliquota = arredondarTruncar(d_aliquota / (1 - d_fator_reducao), 2, context);
        }

        double d_vICMS = arredondarTruncar(((d_aliquota / 100) * d_vBC), 2, context);

        /* mtar as tags de ICMS */
        aICMS[0] = pszICMS[0];
        aICMS[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", pszICMS);
        aICMS[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", pszICMS);
        aICMS[3] = "ICMSModBC" + D_CERQUILHA + procurarTagPersistencia("pszModBC", pszICMS);
        aICMS[4] = "ICMSpRedBC" + D_CERQUILHA + procurarTagPersistencia("pszpRedBC", pszICMS);
        aICMS[5] = "ICMSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", d_vBC);
        aICMS[6] = "ICMSpICMS" + D_CERQUILHA + fnFormatarValor("%.2f", d_aliquota);
        aICMS[7] = "ICMSvICMS" + D_CERQUILHA + fnFormatarValor("%.2f", d_vICMS);

        a_vICMSDeson_tag = procurarTagPersistencia("pszvICMSDeson", pszICMS);
        a_motDesICMS_tag = procurarTagPersistencia("pszmotDesICMS", pszICMS);

        // Deson value and reason are emitted only as a pair. ICMS30 checks only vICMSDeson, and
        // ICMS40 always writes the reason.
        if ((!fnTaVazio(a_vICMSDeson_tag)) && (!fnTaVazio(a_motDesICMS_tag))) {
            aICMS[8] = "ICMSvICMSDeson" + D_CERQUILHA + a_vICMSDeson_tag;
            // This reads the same tag already held in a_motDesICMS_tag.
            aICMS[9] = "ICMSmotDesICMS" + D_CERQUILHA + procurarTagPersistencia("pszmotDesICMS", pszICMS);
        } else {
            aICMS[8] = "ICMSvICMSDeson" + D_CERQUILHA;
            aICMS[9] = "ICMSmotDesICMS" + D_CERQUILHA;
        }

        // Same VersaoNT rule as the other builders: below 400, slots 10 to 12 stay null.
        int i_tipo = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (i_tipo >= 400) {
            a_FCP_tag = procurarTagPersistencia("pszpFCP", pszICMS);

            if (!fnTaVazio(a_FCP_tag)) {

                double d_FCP = Double.valueOf(a_FCP_tag);

                // FCP here is taken on the reduced base vBC, not on the full d_calculo.
                double d_vFCP = d_vBC * (d_FCP / 100);

                /* arredondar para 2 casas decimais e truncar */
                d_vFCP = arredondarTruncar(d_vFCP, 2, context);

                aICMS[10] = "ICMSvBCFCP" + D_CERQUILHA + fnFormatarValor("%.2f", d_vBC);
                aICMS[11] = "ICMSpFCP" + D_CERQUILHA + fnFormatarValor("%.2f", d_FCP);
                aICMS[12] = "ICMSvFCP" + D_CERQUILHA + fnFormatarValor("%.2f", d_vFCP);
            } else {
                aICMS[10] = "ICMSvBCFCP" + D_CERQUILHA;
                aICMS[11] = "ICMSpFCP" + D_CERQUILHA;
                aICMS[12] = "ICMSvFCP" + D_CERQUILHA;
            }
        }

        return aICMS;
    }

    // \brief Metodo para retornar as tags de ICMS 30
    // \param[in] pszICMS
    // \param[in] pszProduto
    // \return ICMS tratado na lista
    private String[] fnTratarICMS30(String[] pszICMS, String[] pszProduto) {
        String a_vICMSDeson_tag = null;
        // 11 fixed slots plus 3 FCP-ST slots (indices 11 to 13).
        String[] aICMS = new String[14];

        /* para os calculos */
        double d_valor_unit = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", pszProduto));
        double d_quantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", pszProduto));

        /* descontar o vDesc somente depois de ICMS desnbutacao */
        double d_desconto = Double.valueOf(procurarTagPersistencia("pszvDesc", pszProduto));
        double d_outras = Double.valueOf(procurarTagPersistencia("pszvOutr", pszProduto));
        double d_calculo = ((d_valor_unit * d_quantidade) + d_outras) - d_desconto;

        /* pegar os valores de calculo e truncar os centavos */
        d_calculo = arredondarTruncar(d_calculo, 2, context);

        // The ST base here is d_calculo itself. pMVAST and pRedBCST are copied as text only and do
        // not enter the calculation.
        double d_aliquota_icms_st = Double.valueOf(procurarTagPersistencia("pszpICMSST", pszICMS));
        double d_vICMS_ST = arredondarTruncar(((d_aliquota_icms_st / 100) * d_calculo), 2, context);

        /* mtar as tags de ICMS */
        aICMS[0] = pszICMS[0];
        aICMS[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", pszICMS);
        aICMS[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", pszICMS);
        aICMS[3] = "ICMSModBCST" + D_CERQUILHA + procurarTagPersistencia("pszModBCST", pszICMS);
        aICMS[4] = "ICMSpMVAST" + D_CERQUILHA + procurarTagPersistencia("pszpMVAST", pszICMS);
        aICMS[5] = "ICMSpRedBCST" + D_CERQUILHA + procurarTagPersistencia("pszpRedBCST", pszICMS);
        aICMS[6] = "ICMSvBCST" + D_CERQUILHA + fnFormatarValor("%.2f", d_calculo);
        aICMS[7] = "ICMSpICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", d_aliquota_icms_st);
        aICMS[8] = "ICMSvICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", d_vICMS_ST);

        a_vICMSDeson_tag = procurarTagPersistencia("pszvICMSDeson", pszICMS);
        if (!fnTaVazio(a_vICMSDeson_tag)) {
            aICMS[9] = "ICMSvICMSDeson" + D_CERQUILHA + a_vICMSDeson_tag;
            aICMS[10] = "ICMSmotDesICMS" + D_CERQUILHA + procurarTagPersistencia("pszmotDesICMS", pszICMS);
        } else {
            aICMS[9] = "ICMSvICMSDeson" + D_CERQUILHA;
            aICMS[10] = "ICMSmotDesICMS" + D_CERQUILHA;
        }

        /* Preparar dados para o campo fundo de pobreza. */
        int i_tipo = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (i_tipo >= 400) {
            String a_pFCPST_tag = procurarTagPersistencia("pszpFCPST", pszICMS);
            if (!fnTaVazio(a_pFCPST_tag)) {
                /* aliquota do FCP ST */
                double d_vFCPST_aliq = Double.valueOf(a_pFCPST_tag);

                double d_vFCPST_tag = (d_vFCPST_aliq / 100) * d_calculo;

                /* arredondar caso haja mais de 2 casas decimais */
                d_vFCPST_tag = arredondarTruncar(d_vFCPST_tag, 2, context);

                aICMS[11] = "ICMSvBCFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", d_calculo);
                aICMS[12] = "ICMSpFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", d_vFCPST_aliq);
                aICMS[13] = "ICMSvFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", d_vFCPST_tag);
            } else {
                aICMS[11] = "ICMSvBCFCPST" + D_CERQUILHA;
                aICMS[12] = "ICMSpFCPST" + D_CERQUILHA;
                aICMS[13] = "ICMSvFCPST" + D_CERQUILHA;
            }
        }

        return (aICMS);
    }

    // \brief Metodo para retornar as tags de ICMS 40
    // \param[in] pszICMS
    // \param[in] pszProduto
    // \return ICMS tratado na lista
    private String[] fnTratarICMS40(String[] pszICMS, String[] pszProduto) {
        String a_vICMSDeson_tag = null;
        String[] aICMS = new String[5];

        /* mtar as tags de ICMS */
        aICMS[0] = pszICMS[0];
        aICMS[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", pszICMS);
        aICMS[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", pszICMS);

        a_vICMSDeson_tag = procurarTagPersistencia("pszvICMSDeson", pszICMS);
        if (!fnTaVazio(a_vICMSDeson_tag)) {

            // A non-empty vICMSDeson must be numeric so it can be reformatted to 2 decimals.
            // ICMS20 and ICMS30 copy it as raw text instead.
            double d_vICMSDeson = Double.valueOf(a_vICMSDeson_tag);

            aICMS[3] = "ICMSvICMSDeson" + D_CERQUILHA + fnFormatarValor("%.2f", d_vICMSDeson);
        } else {
            aICMS[3] = "ICMSvICMSDeson" + D_CERQUILHA;
        }

        // The reason is written whatever vICMSDeson holds, so an empty value can sit beside a
        // filled reason.
        aICMS[4] = "ICMSmotDesICMS" + D_CERQUILHA + procurarTagPersistencia("pszmotDesICMS", pszICMS);

        return aICMS;
    }

    // \brief Metodo para retornar as tags de ICMS 51
    // \param[in] pszICMS
    // \param[in] pszProduto
    // \return ICMS tratado na lista
    private String[] fnTratarICMS51(String[] pszICMS, String[] pszProduto) {
        String a_achar = null;
        String[] aICMS = new String[14];

        /* para os calculos */
        double d_valor_unit = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", pszProduto));
        double d_quantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", pszProduto));

        /* descontar o vDesc somente depois de ICMS desnbutacao */
        double d_desconto = Double.valueOf(procurarTagPersistencia("pszvDesc", pszProduto));
        double d_outras = Double.valueOf(procurarTagPersistencia("pszvOutr", pszProduto));
        double d_calculo = ((d_valor_unit * d_quantidade) + d_outras) - d_desconto;

        /* pegar os valores de calculo e truncar os centavos */
        d_calculo = arredondarTruncar(d_calculo, 2, context);

        // Slots 5, 6 and 10 are filled here, ahead of the fixed slots. Slot 10 holds vICMS after
        // the Dif fields, so the array index, not the fill order, sets output order.
        a_achar = procurarTagPersistencia("pszpICMS", pszICMS);
        if (!fnTaVazio(a_achar)) {

            double d_aliquota = Double.valueOf(a_achar);

            double d_vICMS = arredondarTruncar(d_calculo * (d_aliquota / 100), 2, context);

            aICMS[5] = "ICMSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", d_calculo);
            aICMS[6] = "ICMSpICMS" + D_CERQUILHA + fnFormatarValor("%.2f", d_aliquota);
            aICMS[10] = "ICMSvICMS" + D_CERQUILHA + fnFormatarValor("%.2f", d_vICMS);
        } else {
            aICMS[5] = "ICMSvBC" + D_CERQUILHA;
            aICMS[6] = "ICMSpICMS" + D_CERQUILHA;
            aICMS[10] = "ICMSvICMS" + D_CERQUILHA;
        }

        /* mtar as tags de ICMS */
        aICMS[0] = pszICMS[0];
        aICMS[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", pszICMS);
        aICMS[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", pszICMS);
        aICMS[3] = "ICMSModBC" + D_CERQUILHA + procurarTagPersistencia("pszModBC", pszICMS);
        aICMS[4] = "ICMSpRedBC" + D_CERQUILHA + procurarTagPersistencia("pszpRedBC", pszICMS);
        aICMS[7] = "ICMSvICMSOp" + D_CERQUILHA + procurarTagPersistencia("pszvICMSOp", pszICMS);
        aICMS[8] = "ICMSpDif" + D_CERQUILHA + procurarTagPersistencia("pszpDif", pszICMS);
        aICMS[9] = "ICMSvICMSDif" + D_CERQUILHA + procurarTagPersistencia("pszvICMSDif", pszICMS);

        /* Obter dados para preecnher a tag de fundo de pobreza. */
        int i_tipo = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (i_tipo >= 400) {
            a_achar = procurarTagPersistencia("pszpFCP", pszICMS);
            if (!fnTaVazio(a_achar)) {

                double d_FCP = Double.valueOf(a_achar);

                // FCP is taken on the unreduced d_calculo even though pRedBC is present, since
                // pRedBC is only copied as text.
                double d_vFCP = arredondarTruncar((d_calculo * (d_FCP / 100)), 2, context);

                aICMS[11] = "ICMSvBCFCP" + D_CERQUILHA + fnFormatarValor("%.2f", d_calculo);
                aICMS[12] = "ICMSpFCP" + D_CERQUILHA + fnFormatarValor("%.2f", d_FCP);
                aICMS[13] = "ICMSvFCP" + D_CERQUILHA + fnFormatarValor("%.2f", d_vFCP);
            } else {
                aICMS[11] = "ICMSvBCFCP" + D_CERQUILHA;
                aICMS[12] = "ICMSpFCP" + D_CERQUILHA;
                aICMS[13] = "ICMSvFCP" + D_CERQUILHA;
            }
        }

        return (aICMS);
    }

    // \brief Metodo para retornar as tags de ICMS 60
    // \param[in] pszICMS
    // \param[in] pszProduto
    // \return ICMS tratado na lista
    private String[] fnTratarICMS60(String[] pszICMS, String[] pszProduto) {
        String a_substitutoICMS_tag = null;
        String a_retAliqICMS_tag = null;
        // Slots 0 to 5 are always filled. Slots 6 to 13 depend on VersaoNT.
        String[] aICMS = new String[14];

        double d_vBCSTRet;

        /* mtar as tags de ICMS */
        aICMS[0] = pszICMS[0];
        aICMS[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", pszICMS);
        aICMS[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", pszICMS);

        String a_vBCSTRet_tag = procurarTagPersistencia("pszvBCSTRet", pszICMS);
        a_substitutoICMS_tag = procurarTagPersistencia("pszvICMSSubstituto", pszICMS);

        // Both tags must be present before either is written. A lone vBCSTRet is dropped and is
        // not used as the FCP base.
        if ((!fnTaVazio(a_vBCSTRet_tag)) && (!fnTaVazio(a_substitutoICMS_tag))) {
            d_vBCSTRet = Double.valueOf(a_vBCSTRet_tag);

            aICMS[3] = "ICMSvBCSTRet" + D_CERQUILHA + fnFormatarValor("%.2f", d_vBCSTRet);

            aICMS[4] = "ICMSvICMSSubstituto" + D_CERQUILHA + a_substitutoICMS_tag;

        } else {
            aICMS[3] = "ICMSvBCSTRet" + D_CERQUILHA;
            aICMS[4] = "ICMSvICMSSubstituto" + D_CERQUILHA;
            // The zero base is also needed for the FCP-ST-Ret step below, which then yields 0.00
            // whenever vBCSTRet or vICMSSubstituto is empty.
            d_vBCSTRet = 0.0;
        }

        String a_vICMSSTRet_tag = procurarTagPersistencia("pszvICMSSTRet", pszICMS);
        if (!fnTaVazio(a_vICMSSTRet_tag)) {

            double d_vICMSSTRet = Double.valueOf(a_vICMSSTRet_tag);

            aICMS[5] = "ICMSvICMSSTRet" + D_CERQUILHA + fnFormatarValor("%.2f", d_vICMSSTRet);
        } else {
            aICMS[5] = "ICMSvICMSSTRet" + D_CERQUILHA;
        }

        // Below 400, slots 6 to 13 stay null, including pST and the effective-rate group.
        int i_tipo = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (i_tipo >= 400) {

            String a_pFCPSTRet_tag = procurarTagPersistencia("pszpFCPSTRet", pszICMS);

            if (!fnTaVazio(a_pFCPSTRet_tag)) {

                double d_pFCPSTRet = Double.valueOf(a_pFCPSTRet_tag);
                // With d_vBCSTRet at 0.0 this always gives 0.00.
                double d_vFCPSTRet_tag = arredondarTruncar((d_vBCSTRet * (d_pFCPSTRet / 100)), 2, context);

                aICMS[6] = "ICMSvBCFCPSTRet" + D_CERQUILHA + fnFormatarValor("%.2f", d_vBCSTRet);
                aICMS[7] = "ICMSpFCPSTRet" + D_CERQUILHA + fnFormatarValor("%.2f", d_pFCPSTRet);
                aICMS[8] = "ICMSvFCPSTRet" + D_CERQUILHA + fnFormatarValor("%.2f", d_vFCPSTRet_tag);
            } else {
                aICMS[6] = "ICMSvBCFCPSTRet" + D_CERQUILHA;
                aICMS[7] = "ICMSpFCPSTRet" + D_CERQUILHA;
                aICMS[8] = "ICMSvFCPSTRet" + D_CERQUILHA;
            }

            aICMS[9] = "ICMSpST" + D_CERQUILHA + procurarTagPersistencia("pszpST", pszICMS);

            a_retAliqICMS_tag = procurarTagPersistencia("pszpRedBCEfet", pszICMS);

            // The four effective-rate tags go out together, gated only by pRedBCEfet. The other
            // three are copied as text without a check.
            if (!fnTaVazio(a_retAliqICMS_tag)) {
                aICMS[10] = "ICMSpRedBCEfet" + D_CERQUILHA + a_retAliqICMS_tag;
                aICMS[11] = "ICMSvBCEfet" + D_CERQUILHA + procurarTagPersistencia("pszvBCEfet", pszICMS);
                aICMS[12] = "ICMSpICMSEfet" + D_CERQUILHA + procurarTagPersistencia("pszpICMSEfet", pszICMS);
                aICMS[13] = "ICMSvICMSEfet" + D_CERQUILHA + procurarTagPersistencia("pszvICMSEfet", pszICMS);
            } else {
                aICMS[10] = "ICMSpRedBCEfet" + D_CERQUILHA;
                aICMS[11] = "ICMSvBCEfet" + D_CERQUILHA;
                aICMS[12] = "ICMSpICMSEfet" + D_CERQUILHA;
                aICMS[13] = "ICMSvICMSEfet" + D_CERQUILHA;
            }
        }

        return (aICMS);
    }

/*
 * Private helpers that build the ICMS tax field lists for an invoice item,
 * one helper per ICMS situation code. Each entry has the form
 * "<tag>" + D_CERQUILHA + "<value>"; the first entry is the item entry itself.
 */

    /**
     * Builds the ICMS entries for situation 70, with own ICMS plus ST. The ST value is derived
     * from the own ICMS, so the ICMS must be computed before the ST.
     */
    private String[] fnTratarICMS70(String[] szICMS, String[] szProduto) {

        // There are 22 slots. Entries 0 to 15 are always written, while 16 to 21 are written only
        // when the configured version is 400 or more and otherwise stay null.
        String[] szICMSAux = new String[22];

        double dValorUnitario, dQuantidade, dValorAcessorias, dValorDesconto, dBaseICMS;
        // The product values below are parsed with Double.valueOf, so an empty or non-numeric tag
        // throws NumberFormatException. All four product tags must hold numbers.
        double dAliquota, dValorICMS, dAliquotaST, dMVAST, dBaseICMSST, dValorICMSST;

        // Obtendo os valores cadastrados no Produto
        dValorUnitario = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", szProduto));
        dQuantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", szProduto));
        dValorDesconto = Double.valueOf(procurarTagPersistencia("pszvDesc", szProduto));
        dValorAcessorias = Double.valueOf(procurarTagPersistencia("pszvOutr", szProduto));

        // Obtendo Base de Calculo
        dBaseICMS = (dValorUnitario * dQuantidade) + dValorAcessorias - dValorDesconto;
        // The base is rounded here, and every later value is derived from the rounded base.
        dBaseICMS = arredondarTruncar(dBaseICMS, 2, context);

        // Realizando o Calculo do ICMS
        dAliquota = Double.valueOf(procurarTagPersistencia("pszpICMS", szICMS));
        dValorICMS = (dAliquota / 100) * dBaseICMS;
        dValorICMS = arredondarTruncar(dValorICMS, 2, context);

        // Calculo da base ST
        String szMVAST = procurarTagPersistencia("pszpMVAST", szICMS);
        // An empty MVA is treated as 0, so the ST base then equals the ICMS base.
        dMVAST = ((fnTaVazio(szMVAST)) ? 0.00 : Double.valueOf(szMVAST));
        dBaseICMSST = (dBaseICMS + ((dMVAST / 100) * dBaseICMS));
        dBaseICMSST = arredondarTruncar(dBaseICMSST, 2, context);

        // Realizando o Calculo do ICMSST
        dAliquotaST = Double.valueOf(procurarTagPersistencia("pszpICMSST", szICMS));
        // The ST value is the tax on the ST base minus the item's own ICMS. For example, unit
        // 10.00 x qty 3 + others 2.00 - discount 1.00 = base 31.00; 18% gives ICMS 5.58; MVA 40
        // gives ST base 43.40; 18% of that is 7.812, minus 5.58 gives 2.23.
        dValorICMSST = ((dAliquotaST / 100) * dBaseICMSST) - dValorICMS;
        dValorICMSST = arredondarTruncar(dValorICMSST, 2, context);

        // Remontando array para Retorno do ICMS
        szICMSAux[0] = szICMS[0];
        szICMSAux[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", szICMS);
        szICMSAux[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", szICMS);
        szICMSAux[3] = "ICMSModBC" + D_CERQUILHA + procurarTagPersistencia("pszModBC", szICMS);
        szICMSAux[4] = "ICMSpRedBC" + D_CERQUILHA + procurarTagPersistencia("pszpRedBC", szICMS);
        szICMSAux[5] = "ICMSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", dBaseICMS);
        szICMSAux[6] = "ICMSpICMS" + D_CERQUILHA + fnFormatarValor("%.2f", dAliquota);
        szICMSAux[7] = "ICMSvICMS" + D_CERQUILHA + fnFormatarValor("%.2f", dValorICMS);
        szICMSAux[8] = "ICMSModBCST" + D_CERQUILHA + procurarTagPersistencia("pszModBCST", szICMS);
        // pMVAST is echoed exactly as stored, even when empty, while vBCST carries the computed
        // value.
        szICMSAux[9] = "ICMSpMVAST" + D_CERQUILHA + procurarTagPersistencia("pszpMVAST", szICMS);
        szICMSAux[10] = "ICMSpRedBCST" + D_CERQUILHA + procurarTagPersistencia("pszpRedBCST", szICMS);
        szICMSAux[11] = "ICMSvBCST" + D_CERQUILHA + fnFormatarValor("%.2f", dBaseICMSST);
        szICMSAux[12] = "ICMSpICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", dAliquotaST);
        szICMSAux[13] = "ICMSvICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", dValorICMSST);

        // ICMS desonerado: so informado quando valor e motivo estao presentes
        String szvICMSDeson = procurarTagPersistencia("pszvICMSDeson", szICMS);
        String szmotDesICMS = procurarTagPersistencia("pszmotDesICMS", szICMS);
        // Both fields are required. If either one is empty, both tags are written with no value.
        if ((!fnTaVazio(szvICMSDeson)) && (!fnTaVazio(szmotDesICMS))) {
            //NFe.ICMS.vICMSDeson
            szICMSAux[14] = "ICMSvICMSDeson" + D_CERQUILHA + szvICMSDeson;
            //NFe.ICMS.motDesICMS
            szICMSAux[15] = "ICMSmotDesICMS" + D_CERQUILHA + szmotDesICMS;
        } else {
            //NFe.ICMS.vICMSDeson
            szICMSAux[14] = "ICMSvICMSDeson" + D_CERQUILHA;
            //NFe.ICMS.motDesICMS
            szICMSAux[15] = "ICMSmotDesICMS" + D_CERQUILHA;
        }

        // Campos de FCP somente a partir da versao 4.00
        if (Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context)) >= 400) {
            // The FCP base is the ICMS base itself, and vBCFCP repeats it.
            String szpFCP = procurarTagPersistencia("pszpFCP", szICMS);
            double dpFCP, dvFCP;
            if (!fnTaVazio(szpFCP)) {
                dpFCP = Double.valueOf(szpFCP);
                dvFCP = (dpFCP / 100.00) * dBaseICMS; // NFe.ICMS.vBCFCP * NFe.ICMS.pFCP
                dvFCP = arredondarTruncar(dvFCP, 2, context);

                //NFe.ICMS.vBCFCP
                szICMSAux[16] = "ICMSvBCFCP" + D_CERQUILHA + fnFormatarValor("%.2f", dBaseICMS);
                //NFe.ICMS.pFCP
                szICMSAux[17] = "ICMSpFCP" + D_CERQUILHA + fnFormatarValor("%.2f", dpFCP);
                //NFe.ICMS.vFCP
                szICMSAux[18] = "ICMSvFCP" + D_CERQUILHA + fnFormatarValor("%.2f", dvFCP);
            } else {
                //NFe.ICMS.vBCFCP
                szICMSAux[16] = "ICMSvBCFCP" + D_CERQUILHA;
                //NFe.ICMS.pFCP
                szICMSAux[17] = "ICMSpFCP" + D_CERQUILHA;
                //NFe.ICMS.vFCP
                szICMSAux[18] = "ICMSvFCP" + D_CERQUILHA;
                // Zeroed so the FCPST step below can always subtract dvFCP, even when no pFCP is
                // given.
                dvFCP = 0.00;
            }
            String szpFCPST = procurarTagPersistencia("pszpFCPST", szICMS);
            double dpFCPST, dvFCPST;
            if (!fnTaVazio(szpFCPST)) {
                //NFe.ICMS.pFCPST
                dpFCPST = Double.valueOf(szpFCPST);
                dvFCPST = (dpFCPST / 100.00) * dBaseICMSST; // NFe.ICMS.vBCFCPST * NFe.ICMS.pFCPST
                // FCPST is stored net of the item's own FCP, and rounding is applied after the
                // subtraction. With an ICMS base of 100.00, MVA 50 (ST base 150.00), pFCP 2 and
                // pFCPST 2, the FCP is 2.00 and the FCPST is 3.00 - 2.00 = 1.00.
                dvFCPST = arredondarTruncar(dvFCPST - dvFCP, 2, context);

                //NFe.ICMS.vBCFCPST
                szICMSAux[19] = "ICMSvBCFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", dBaseICMSST);
                //NFe.ICMS.pFCPST
                szICMSAux[20] = "ICMSpFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", dpFCPST);
                //NFe.ICMS.vFCPST
                szICMSAux[21] = "ICMSvFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", dvFCPST);
            } else {
                //NFe.ICMS.vBCFCPST
                szICMSAux[19] = "ICMSvBCFCPST" + D_CERQUILHA;
                //NFe.ICMS.pFCPST
                szICMSAux[20] = "ICMSpFCPST" + D_CERQUILHA;
                //NFe.ICMS.vFCPST
                szICMSAux[21] = "ICMSvFCPST" + D_CERQUILHA;
            }
        }

        return szICMSAux;
    }

    /**
     * Builds the ICMS entries for situation 90. The own ICMS part is computed only when ModBC is
     * given, and the ST part only when ModBCST is given. A missing part leaves its tags empty and
     * its values at 0.
     */
    private String[] fnTratarICMS90(String[] szICMS, String[] szProduto) {

        String[] szICMSAux = new String[22];

        String szModBCICMS, szModBCST;
        double dValorUnitario, dQuantidade, dValorAcessorias, dValorDesconto, dBaseOperacao, dBaseICMS;
        double dAliquota, dValorICMS, dAliquotaST, dBaseICMSST, dValorICMSST, dBaseFCPST;

        // Obtendo os valores cadastrados no Produto
        dValorUnitario = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", szProduto));
        dQuantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", szProduto));
        dValorDesconto = Double.valueOf(procurarTagPersistencia("pszvDesc", szProduto));
        dValorAcessorias = Double.valueOf(procurarTagPersistencia("pszvOutr", szProduto));

        dBaseOperacao = (dValorUnitario * dQuantidade) + dValorAcessorias - dValorDesconto;
        // The operation value is the common starting point for both the ICMS and the ST base.
        dBaseOperacao = arredondarTruncar(dBaseOperacao, 2, context);

        // Base do FCPST fica zerada quando a ST nao esta definida
        dBaseFCPST = 0.00;

        // Verificando se BaseICMS esta Definido
        szModBCICMS = procurarTagPersistencia("pszModBC", szICMS);
        if (!fnTaVazio(szModBCICMS)) {
            String szpRedBC;

            // Realizando o Calculo do ICMS
            szpRedBC = procurarTagPersistencia("pszpRedBC", szICMS);
            if (!fnTaVazio(szpRedBC)) {
                // For example, 200.00 with pRedBC 10 gives 180.00.
                dBaseICMS = (dBaseOperacao - dBaseOperacao * (Double.valueOf(szpRedBC) / 100));
                dBaseICMS = arredondarTruncar(dBaseICMS, 2, context);
            } else {
                // Without a reduction, the base is the operation value and entry 5 carries an
                // empty pRedBC.
                dBaseICMS = dBaseOperacao;
            }

            dAliquota = Double.valueOf(procurarTagPersistencia("pszpICMS", szICMS));
            dValorICMS = (dAliquota / 100) * dBaseICMS;
            dValorICMS = arredondarTruncar(dValorICMS, 2, context);

            // Remontando array para Retorno do ICMS
            szICMSAux[3] = "ICMSModBC" + D_CERQUILHA + szModBCICMS;
            szICMSAux[4] = "ICMSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", dBaseICMS);
            szICMSAux[5] = "ICMSpRedBC" + D_CERQUILHA + szpRedBC;
            szICMSAux[6] = "ICMSpICMS" + D_CERQUILHA + fnFormatarValor("%.2f", dAliquota);
            szICMSAux[7] = "ICMSvICMS" + D_CERQUILHA + fnFormatarValor("%.2f", dValorICMS);
        } else {
            // Remontando array para Retorno do ICMS
            szICMSAux[3] = "ICMSModBC" + D_CERQUILHA;
            szICMSAux[4] = "ICMSvBC" + D_CERQUILHA;
            szICMSAux[5] = "ICMSpRedBC" + D_CERQUILHA;
            szICMSAux[6] = "ICMSpICMS" + D_CERQUILHA;
            szICMSAux[7] = "ICMSvICMS" + D_CERQUILHA;
            // Zeroed so the ST subtraction and the FCP step use 0 when the ICMS part is absent.
            // vFCP then formats as 0.00.
            dValorICMS = 0.00;
            dBaseICMS = 0.00;
        }

        // Verificando se BaseICMSST esta Definido; a base ST parte do valor da operacao
        dBaseICMSST = dBaseOperacao;
        szModBCST = procurarTagPersistencia("pszModBCST", szICMS);
        // The ST base starts from the operation value, not from the reduced ICMS base.
        if (!fnTaVazio(szModBCST)) {
            String szMVAST, szpRedBCST;

            szMVAST = procurarTagPersistencia("pszpMVAST", szICMS);
            szpRedBCST = procurarTagPersistencia("pszpRedBCST", szICMS);

            // Realizando o Calculo do ICMSST
            if (!fnTaVazio(szMVAST)) {
                // MVA takes precedence: when both pMVAST and pRedBCST are given, only the MVA is
                // applied, but both are still echoed at entries 9 and 10. For example, 100.00 with
                // MVA 40 gives 140.00.
                dBaseICMSST = (dBaseICMSST + ((Double.valueOf(szMVAST) / 100) * dBaseICMSST));
                dBaseICMSST = arredondarTruncar(dBaseICMSST, 2, context);
            } else if (!fnTaVazio(szpRedBCST)) {
                // Reduction applies only when MVA is empty. For example, 100.00 with pRedBCST 20
                // gives 80.00.
                dBaseICMSST = (dBaseICMSST - (Double.valueOf(szpRedBCST) / 100) * dBaseICMSST);
                dBaseICMSST = arredondarTruncar(dBaseICMSST, 2, context);
            }

            dAliquotaST = Double.valueOf(procurarTagPersistencia("pszpICMSST", szICMS));
            // The ST value is net of the item's own ICMS. When ModBC is empty, the full ST amount
            // is kept.
            dValorICMSST = ((dAliquotaST / 100) * dBaseICMSST) - dValorICMS;
            dValorICMSST = arredondarTruncar(dValorICMSST, 2, context);

            // Remontando array para Retorno do ICMS
            szICMSAux[8] = "ICMSModBCST" + D_CERQUILHA + szModBCST;
            szICMSAux[9] = "ICMSpMVAST" + D_CERQUILHA + szMVAST;
            szICMSAux[10] = "ICMSpRedBCST" + D_CERQUILHA + szpRedBCST;
            szICMSAux[11] = "ICMSvBCST" + D_CERQUILHA + fnFormatarValor("%.2f", dBaseICMSST);
            szICMSAux[12] = "ICMSpICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", dAliquotaST);
            szICMSAux[13] = "ICMSvICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", dValorICMSST);
            // dBaseFCPST becomes nonzero only here, so without ModBCST any FCPST value comes out
            // as 0.00 on a 0.00 base.
            dBaseFCPST = dBaseICMSST;
        } else {
            // Remontando array para Retorno do ICMS
            szICMSAux[8] = "ICMSModBCST" + D_CERQUILHA;
            szICMSAux[9] = "ICMSpMVAST" + D_CERQUILHA;
            szICMSAux[10] = "ICMSpRedBCST" + D_CERQUILHA;
            szICMSAux[11] = "ICMSvBCST" + D_CERQUILHA;
            szICMSAux[12] = "ICMSpICMSST" + D_CERQUILHA;
            szICMSAux[13] = "ICMSvICMSST" + D_CERQUILHA;
        }

        // Remontando array para Retorno do ICMS
        szICMSAux[0] = szICMS[0];
        szICMSAux[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", szICMS);
        szICMSAux[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", szICMS);

        // ICMS desonerado: so informado quando valor e motivo estao presentes
        String szvICMSDeson = procurarTagPersistencia("pszvICMSDeson", szICMS);
        String szmotDesICMS = procurarTagPersistencia("pszmotDesICMS", szICMS);
        if ((!fnTaVazio(szvICMSDeson)) && (!fnTaVazio(szmotDesICMS))) {
            //NFe.ICMS.vICMSDeson
            szICMSAux[14] = "ICMSvICMSDeson" + D_CERQUILHA + szvICMSDeson;
            //NFe.ICMS.motDesICMS
            szICMSAux[15] = "ICMSmotDesICMS" + D_CERQUILHA + szmotDesICMS;
        } else {
            //NFe.ICMS.vICMSDeson
            szICMSAux[14] = "ICMSvICMSDeson" + D_CERQUILHA;
            //NFe.ICMS.motDesICMS
            szICMSAux[15] = "ICMSmotDesICMS" + D_CERQUILHA;
        }

        // Campos de FCP somente a partir da versao 4.00
        if (Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context)) >= 400) {
            String szpFCP = procurarTagPersistencia("pszpFCP", szICMS);
            double dpFCP, dvFCP;
            if (!fnTaVazio(szpFCP)) {
                dpFCP = Double.valueOf(szpFCP);
                dvFCP = (dpFCP / 100.00) * dBaseICMS; // NFe.ICMS.vBCFCP * NFe.ICMS.pFCP
                dvFCP = arredondarTruncar(dvFCP, 2, context);

                //NFe.ICMS.vBCFCP
                szICMSAux[16] = "ICMSvBCFCP" + D_CERQUILHA + fnFormatarValor("%.2f", dBaseICMS);
                //NFe.ICMS.pFCP
                szICMSAux[17] = "ICMSpFCP" + D_CERQUILHA + fnFormatarValor("%.2f", dpFCP);
                //NFe.ICMS.vFCP
                szICMSAux[18] = "ICMSvFCP" + D_CERQUILHA + fnFormatarValor("%.2f", dvFCP);

            } else {
                //NFe.ICMS.vBCFCP
                szICMSAux[16] = "ICMSvBCFCP" + D_CERQUILHA;
                //NFe.ICMS.pFCP
                szICMSAux[17] = "ICMSpFCP" + D_CERQUILHA;
                //NFe.ICMS.vFCP
                szICMSAux[18] = "ICMSvFCP" + D_CERQUILHA;
            }
            String szpFCPST = procurarTagPersistencia("pszpFCPST", szICMS);
            double dpFCPST, dvFCPST;
            if (!fnTaVazio(szpFCPST)) {
                dpFCPST = Double.valueOf(szpFCPST);
                // Unlike the ICMS70 helper, this FCPST value is not reduced by the FCP value.
                dvFCPST = (dpFCPST / 100.00) * dBaseFCPST; // NFe.ICMS.vBCFCPST * NFe.ICMS.pFCPST
                dvFCPST = arredondarTruncar(dvFCPST, 2, context);

                //NFe.ICMS.vBCFCPST
                szICMSAux[19] = "ICMSvBCFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", dBaseFCPST);
                //NFe.ICMS.pFCPST
                szICMSAux[20] = "ICMSpFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", dpFCPST);
                //NFe.ICMS.vFCPST
                szICMSAux[21] = "ICMSvFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", dvFCPST);

            } else {
                //NFe.ICMS.vBCFCPST
                szICMSAux[19] = "ICMSvBCFCPST" + D_CERQUILHA;
                //NFe.ICMS.pFCPST
                szICMSAux[20] = "ICMSpFCPST" + D_CERQUILHA;
                //NFe.ICMS.vFCPST
                szICMSAux[21] = "ICMSvFCPST" + D_CERQUILHA;
            }
        }

        return szICMSAux;
    }

    /**
     * Builds 16 entries for the Part situation. There is no version check and no FCP field, and
     * several entries are copied from stored tags.
     */
    private String[] fnTratarICMSPart(String[] szICMS, String[] szProduto) {

        String[] szICMSAux = new String[16];

        double dValorUnitario, dQuantidade, dValorAcessorias, dValorDesconto, dBaseICMS, dAliquota, dAliquotaST, dValorICMS, dValorICMSST;
        double dFatorAliquota, dFatorAliquotaST;

        // Obtendo os valores cadastrados no Produto
        dValorUnitario = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", szProduto));
        dQuantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", szProduto));
        dValorDesconto = Double.valueOf(procurarTagPersistencia("pszvDesc", szProduto));
        dValorAcessorias = Double.valueOf(procurarTagPersistencia("pszvOutr", szProduto));

        // Obtendo Base de Calculo
        dBaseICMS = (dValorUnitario * dQuantidade) + dValorAcessorias - dValorDesconto;
        dBaseICMS = arredondarTruncar(dBaseICMS, 2, context);

        // Obtendo Valores Aliquotas
        dAliquota = Double.valueOf(procurarTagPersistencia("pszpICMS", szICMS));
        dAliquotaST = Double.valueOf(procurarTagPersistencia("pszpICMSST", szICMS));

        // The rate is turned into a two-decimal factor before it is multiplied. A rate such as
        // 12.25 gives a factor of 0.12 or 0.13, depending on the mode of arredondarTruncar, and
        // the tax value follows that factor rather than the exact rate.
        dFatorAliquota = arredondarTruncar((dAliquota / 100), 2, context);
        dFatorAliquotaST = arredondarTruncar((dAliquotaST / 100), 2, context);

        // Obtendo Valores ICMS
        dValorICMS = (dBaseICMS * dFatorAliquota);
        dValorICMS = arredondarTruncar(dValorICMS, 2, context);

        // The ST value uses the same base as the ICMS and is not net of it. Entry 11 (vBCST) is
        // copied from the stored tag, not computed.
        dValorICMSST = (dBaseICMS * dFatorAliquotaST);
        dValorICMSST = arredondarTruncar(dValorICMSST, 2, context);

        // Remontando array para Retorno do ICMS
        szICMSAux[0] = szICMS[0];
        szICMSAux[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", szICMS);
        szICMSAux[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", szICMS);
        szICMSAux[3] = "ICMSModBC" + D_CERQUILHA + procurarTagPersistencia("pszModBC", szICMS);
        szICMSAux[4] = "ICMSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", dBaseICMS);
        szICMSAux[5] = "ICMSpRedBC" + D_CERQUILHA + procurarTagPersistencia("pszpRedBC", szICMS);
        szICMSAux[6] = "ICMSpICMS" + D_CERQUILHA + fnFormatarValor("%.2f", dAliquota);
        szICMSAux[7] = "ICMSvICMS" + D_CERQUILHA + fnFormatarValor("%.2f", dValorICMS);
        szICMSAux[8] = "ICMSModBCST" + D_CERQUILHA + procurarTagPersistencia("pszModBCST", szICMS);
        szICMSAux[9] = "ICMSpMVAST" + D_CERQUILHA + procurarTagPersistencia("pszpMVAST", szICMS);
        szICMSAux[10] = "ICMSpRedBCST" + D_CERQUILHA + procurarTagPersistencia("pszpRedBCST", szICMS);
        szICMSAux[11] = "ICMSvBCST" + D_CERQUILHA + procurarTagPersistencia("pszvBCST", szICMS);
        szICMSAux[12] = "ICMSpICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", dAliquotaST);
        szICMSAux[13] = "ICMSvICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", dValorICMSST);
        szICMSAux[14] = "ICMSpBCOp" + D_CERQUILHA + procurarTagPersistencia("pszpBCOp", szICMS);
        szICMSAux[15] = "ICMSUFST" + D_CERQUILHA + procurarTagPersistencia("pszUFST", szICMS);

        return szICMSAux;
    }

    /**
     * Performs no calculation. Every entry except entry 0 is copied from the stored retained and
     * destination ST tags.
     */
    private String[] fnTratarICMSST(String[] szICMS, String[] szProduto) {

        String[] szICMSAux = new String[7];

        // Remontando o ICMSST com as informações da NFe
        szICMSAux[0] = szICMS[0];
        szICMSAux[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", szICMS);
        szICMSAux[2] = "ICMSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", szICMS);
        szICMSAux[3] = "ICMSvBCSTRet" + D_CERQUILHA + procurarTagPersistencia("pszvBCSTRet", szICMS);
        szICMSAux[4] = "ICMSvICMSSTRet" + D_CERQUILHA + procurarTagPersistencia("pszvICMSSTRet", szICMS);
        szICMSAux[5] = "ICMSvBCSTDest" + D_CERQUILHA + procurarTagPersistencia("pszvBCSTDest", szICMS);
        szICMSAux[6] = "ICMSvICMSSTDest" + D_CERQUILHA + procurarTagPersistencia("pszvICMSSTDest", szICMS);

        return szICMSAux;
    }

    private String[] fnTratarICMSSN101(String[] szICMS, String[] szProduto) {

        String[] szICMSAux = new String[5];

        double dAliquota;

        // Alterando ICMS para Remontar ICMS101.
        dAliquota = Double.valueOf(procurarTagPersistencia("pszpCredSN", szICMS));

        szICMSAux[0] = szICMS[0];
        szICMSAux[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", szICMS);
        szICMSAux[2] = "ICMSCSOSN" + D_CERQUILHA + procurarTagPersistencia("pszCSOSN", szICMS);
        szICMSAux[3] = "ICMSpCredSN" + D_CERQUILHA + fnFormatarValor("%.2f", dAliquota);
        szICMSAux[4] = "ICMSvCredICMSSN" + D_CERQUILHA + procurarTagPersistencia("pszvCredICMSSN", szICMS);

        return szICMSAux;
    }

    /**
     * Only origin and CSOSN are written, and no value is parsed.
     */
    private String[] fnTratarICMSSN102(String[] szICMS, String[] szProduto) {

        String[] szICMSAux = new String[3];

        // Remontando o ICMS102.
        szICMSAux[0] = szICMS[0];
        szICMSAux[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", szICMS);
        szICMSAux[2] = "ICMSCSOSN" + D_CERQUILHA + procurarTagPersistencia("pszCSOSN", szICMS);

        return szICMSAux;
    }

    private String[] fnTratarICMSSN201(String[] szICMS, String[] szProduto) {

        // There are 14 slots. Entries 9 to 13 are written only when the configured version is 400
        // or more, and otherwise stay null.
        String[] szICMSAux = new String[14];

        double dAliquota, dValorUnitario, dQuantidade, dValorAcessorias, dValorDesconto, dBaseCalculo, dValorICMS, dMVAST;

        // Obtendo os valores cadastrados no Produto
        dValorUnitario = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", szProduto));
        dQuantidade = Double.valueOf(procurarTagPersistencia("pszQuantidade", szProduto));
        dValorDesconto = Double.valueOf(procurarTagPersistencia("pszvDesc", szProduto));
        dValorAcessorias = Double.valueOf(procurarTagPersistencia("pszvOutr", szProduto));

        // Obtendo Base de Calculo
        dBaseCalculo = (dValorUnitario * dQuantidade) + dValorAcessorias - dValorDesconto;
        dBaseCalculo = arredondarTruncar(dBaseCalculo, 2, context);

        // Obtendo Base de Calculo ST
        String szMVAST = procurarTagPersistencia("pszpMVAST", szICMS);
        dMVAST = ((fnTaVazio(szMVAST)) ? 0.00 : Double.valueOf(szMVAST));
        // dBaseCalculo now holds the ST base (operation value plus MVA), and both vICMSST and the
        // FCPST base below use it.
        dBaseCalculo = arredondarTruncar((dBaseCalculo + ((dMVAST / 100) * dBaseCalculo)), 2, context);

        dAliquota = Double.valueOf(procurarTagPersistencia("pszpICMSST", szICMS));
        // The ST value here is the full tax on the ST base, with no own ICMS to subtract.
        dValorICMS = dBaseCalculo * (dAliquota / 100);
        dValorICMS = arredondarTruncar(dValorICMS, 2, context);

        // Remontando o ICMS201 com as informações da NFe.
        szICMSAux[0] = szICMS[0];
        szICMSAux[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", szICMS);
        szICMSAux[2] = "ICMSCSOSN" + D_CERQUILHA + procurarTagPersistencia("pszCSOSN", szICMS);
        szICMSAux[3] = "ICMSModBCST" + D_CERQUILHA + procurarTagPersistencia("pszModBCST", szICMS);
        szICMSAux[4] = "ICMSpMVAST" + D_CERQUILHA + procurarTagPersistencia("pszpMVAST", szICMS);
        szICMSAux[5] = "ICMSpRedBCST" + D_CERQUILHA + procurarTagPersistencia("pszpRedBCST", szICMS);
        // vBCST is copied from the stored tag, not from the computed dBaseCalculo.
        szICMSAux[6] = "ICMSvBCST" + D_CERQUILHA + procurarTagPersistencia("pszvBCST", szICMS);
        szICMSAux[7] = "ICMSpICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", dAliquota);
        szICMSAux[8] = "ICMSvICMSST" + D_CERQUILHA + fnFormatarValor("%.2f", dValorICMS);

        // Campos de FCPST somente a partir da versao 4.00
        if (Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context)) >= 400) {
            String szpFCPST;
            szpFCPST = procurarTagPersistencia("pszpFCPST", szICMS);
            if (!fnTaVazio(szpFCPST)) {
                double dAliquotaFCPST, dValorFCPST;

                dAliquotaFCPST = Double.valueOf(szpFCPST);

                // Realizando o Calculo do FCPST sobre a base ST
                dValorFCPST = (dAliquotaFCPST / 100) * dBaseCalculo;
                dValorFCPST = arredondarTruncar(dValorFCPST, 2, context);

                // The credit entries (pCredSN, vCredICMSSN) are filled only in this branch, when
                // pFCPST is present.
                szICMSAux[9] = "ICMSpCredSN" + D_CERQUILHA + procurarTagPersistencia("pszpCredSN", szICMS);
                szICMSAux[10] = "ICMSvCredICMSSN" + D_CERQUILHA + procurarTagPersistencia("pszvCredICMSSN", szICMS);
                szICMSAux[11] = "ICMSvBCFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", dBaseCalculo);
                szICMSAux[12] = "ICMSpFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", dAliquotaFCPST);
                szICMSAux[13] = "ICMSvFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", dValorFCPST);
            } else {
                szICMSAux[9] = "ICMSpCredSN" + D_CERQUILHA;
                szICMSAux[10] = "ICMSvCredICMSSN" + D_CERQUILHA;
                szICMSAux[11] = "ICMSvBCFCPST" + D_CERQUILHA;
                szICMSAux[12] = "ICMSpFCPST" + D_CERQUILHA;
                szICMSAux[13] = "ICMSvFCPST" + D_CERQUILHA;
            }
        }

        return szICMSAux;
    }

/**
 * Tag vectors hold entries of the form name + D_CERQUILHA + value, read through
 * procurarTagPersistencia.
 */
	
	
	private String[] fnTratarICMSSN202(String[] _vetTagsItem, String[] _vetTagsProd) {
		// Slots 9 to 11 are set only when VersaoNT is at least 400. Below that they stay null, so
		// readers of the vector must accept null entries.
		String vetTagsICMS[] = new String[12];
		
		// Each Double.valueOf throws when its tag is missing or not a plain number, so the product
		// vector must carry all five values even when they are zero.
		double dbCargaTributaria 	= Double.valueOf(procurarTagPersistencia("pszCargaTributaria", _vetTagsProd));
		double dbPrecoUnitario   	= Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", _vetTagsProd));
		double dbQuantidade 	 	= Double.valueOf(procurarTagPersistencia("pszQuantidade", _vetTagsProd));
		double dbvDesc 			 	= Double.valueOf(procurarTagPersistencia("pszvDesc", _vetTagsProd));
		double dbvOutr 				= Double.valueOf(procurarTagPersistencia("pszvOutr", _vetTagsProd));
		double dbBCST 			    = 0.0;

		String pszpMVAST            = null;
		String pszpFCPST            = null;
		
		// Base is unit price times quantity, plus other charges, minus discount, cut to two places
		// by arredondarTruncar. For example, 10.00 x 2 + 0.50 - 1.00 = 19.50.
		double dbValorBC      = arredondarTruncar((dbPrecoUnitario * dbQuantidade) + dbvOutr - dbvDesc, 2, context);
		double dbValorICMS    = arredondarTruncar((dbCargaTributaria / 100) * dbValorBC, 2, context);
		double dbValorICMSST  = 0.0;

		// Base de calculo da ST acrescida da margem de valor agregado, quando informada
		pszpMVAST = procurarTagPersistencia("pszpMVAST", _vetTagsItem);
		if(!fnTaVazio(pszpMVAST)){
			dbBCST = arredondarTruncar(dbValorBC + (Double.valueOf(pszpMVAST) / 100) * dbValorBC, 2, context);
		}
		else{
			dbBCST = arredondarTruncar(dbValorBC, 2, context);
		}

		double dbAliquotaIvaSt = Double.valueOf(procurarTagPersistencia("pszpICMSST", _vetTagsItem));
		// ST value is the ST rate on the MVA-raised base minus the item's own ICMS. For example,
		// BC 20.00 at carga 5 gives ICMS 1.00; pMVAST 40 gives BCST 28.00; pICMSST 18 then gives
		// 5.04 - 1.00 = 4.04. No floor is applied, so a result below zero is emitted as is.
		dbValorICMSST = arredondarTruncar((dbAliquotaIvaSt / 100) * dbBCST - dbValorICMS, 2, context);
		
		// Entry 0 is the item vector's first entry, carried over unchanged.
		vetTagsICMS[0] = _vetTagsItem[0];
		vetTagsICMS[1] = "ICMSorig"      + D_CERQUILHA + procurarTagPersistencia("pszOrig", _vetTagsItem);
		vetTagsICMS[2] = "ICMSCSOSN"     + D_CERQUILHA + procurarTagPersistencia("pszCSOSN", _vetTagsItem);
		vetTagsICMS[3] = "ICMSModBCST"   + D_CERQUILHA + procurarTagPersistencia("pszModBCST", _vetTagsItem);
		vetTagsICMS[4] = "ICMSpMVAST"    + D_CERQUILHA + procurarTagPersistencia("pszpMVAST", _vetTagsItem);
		vetTagsICMS[5] = "ICMSpRedBCST"  + D_CERQUILHA + procurarTagPersistencia("pszpRedBCST", _vetTagsItem);
		// vBCST is echoed from the item tags, while the computed dbBCST feeds only the ST and FCP
		// values.
		vetTagsICMS[6] = "ICMSvBCST"     + D_CERQUILHA + procurarTagPersistencia("pszvBCST", _vetTagsItem);
		vetTagsICMS[7] = "ICMSpICMSST"   + D_CERQUILHA + fnFormatarValor("%.2f", dbAliquotaIvaSt);
		vetTagsICMS[8] = "ICMSvICMSST"   + D_CERQUILHA + fnFormatarValor("%.2f", dbValorICMSST);
		
		// Campos de FCP ST existem apenas a partir da versao 4.00 do layout
		if( Integer.parseInt( pesquisarValor("CONFIGURACAO\\NT\\VersaoNT",
				                             1,
				                             context) ) >= 400 ) {
			
			pszpFCPST = procurarTagPersistencia("pszpFCPST", _vetTagsItem);
			if(!fnTaVazio(pszpFCPST)){
				
				double dbAliquotaFCPST = Double.valueOf(pszpFCPST);
				// FCP ST uses the same base as ST, e.g. pFCPST 2 on BCST 28.00 gives 0.56.
				double dbValorFCPST = arredondarTruncar(dbAliquotaFCPST / 100 * dbBCST, 2, context);
				
				vetTagsICMS[9]  = "ICMSvBCFCPST"  + D_CERQUILHA + fnFormatarValor("%.2f", dbBCST);
				vetTagsICMS[10] = "ICMSpFCPST"    + D_CERQUILHA + fnFormatarValor("%.2f", dbAliquotaFCPST);
				vetTagsICMS[11] = "ICMSvFCPST"    + D_CERQUILHA + fnFormatarValor("%.2f", dbValorFCPST);
				
			}
			else{
				// A blank field is the name plus separator with no value, which differs from a
				// null slot.
				vetTagsICMS[9] = "ICMSvBCFCPST"   + D_CERQUILHA;
				vetTagsICMS[10] = "ICMSpFCPST"    + D_CERQUILHA;
				vetTagsICMS[11] = "ICMSvFCPST"    + D_CERQUILHA;
			}
			
		}
		
		return vetTagsICMS;
	}
	
	private String[] fnTratarICMSSN500(String[] _vetTagsItem, String[] _vetTagsProd) {

		// Slots 7 to 13 are set only when VersaoNT is at least 400; otherwise they stay null.
		String vetTagsICMS[] = new String[14];

		vetTagsICMS[0] = _vetTagsItem[0];
		vetTagsICMS[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", _vetTagsItem);
		vetTagsICMS[2] = "ICMSCSOSN" + D_CERQUILHA + procurarTagPersistencia("pszCSOSN", _vetTagsItem);

		String pszvBCSTRet = procurarTagPersistencia("pszvBCSTRet", _vetTagsItem);
		
		double dbvBCSTRet = 0.0;

		// Only vBCSTRet decides whether the retained ST group is filled. pST, vICMSSTRet and
		// vICMSSubstituto are copied as stored without parsing.
		if(!fnTaVazio(pszvBCSTRet)){

			dbvBCSTRet = Double.valueOf(pszvBCSTRet);
			vetTagsICMS[3] = "ICMSvBCSTRet" + D_CERQUILHA + pszvBCSTRet;
			
			vetTagsICMS[4] = "ICMSpST" + D_CERQUILHA + procurarTagPersistencia("pszpST", _vetTagsItem);
	
			vetTagsICMS[5] = "ICMSvICMSSTRet" + D_CERQUILHA + procurarTagPersistencia("pszvICMSSTRet", _vetTagsItem);
	
			vetTagsICMS[6] = "ICMSvICMSSubstituto" + D_CERQUILHA + procurarTagPersistencia("pszvICMSSubstituto", _vetTagsItem);
		
		}
		else{
			vetTagsICMS[3] = "ICMSvBCSTRet" + D_CERQUILHA;
			vetTagsICMS[4] = "ICMSpST" + D_CERQUILHA;
			vetTagsICMS[5] = "ICMSvICMSSTRet" + D_CERQUILHA;
			vetTagsICMS[6] = "ICMSvICMSSubstituto" + D_CERQUILHA;
		}
		
		// parseInt throws if VersaoNT is not an integer.
		if( Integer.parseInt( pesquisarValor("CONFIGURACAO\\NT\\VersaoNT",
				                             1,
				                             context) )
				                                      >= 400 ) {

			String pszpFCPSTRet = procurarTagPersistencia("pszpFCPSTRet", _vetTagsItem);
			if(!fnTaVazio(pszpFCPSTRet)){

				double dbPfcpStRet = Double.valueOf(pszpFCPSTRet);
				// The base is vBCSTRet, so a pFCPSTRet given without vBCSTRet yields base and
				// value 0.00 rather than blank fields.
				double dbVfcpStRet = arredondarTruncar((dbPfcpStRet / 100) * dbvBCSTRet, 2, context);

				vetTagsICMS[7] = "ICMSvBCFCPSTRet" + D_CERQUILHA + fnFormatarValor("%.2f", dbvBCSTRet);
				vetTagsICMS[8] = "ICMSpFCPSTRet" + D_CERQUILHA + fnFormatarValor("%.2f", dbPfcpStRet);
				vetTagsICMS[9] = "ICMSvFCPSTRet" + D_CERQUILHA + fnFormatarValor("%.2f", dbVfcpStRet);

			}
			else{
				
				vetTagsICMS[7] = "ICMSvBCFCPSTRet" + D_CERQUILHA;
				vetTagsICMS[8] = "ICMSpFCPSTRet" + D_CERQUILHA;
				vetTagsICMS[9] = "ICMSvFCPSTRet" + D_CERQUILHA;
				
			}

			String pszpRedBCEfet = procurarTagPersistencia("pszpRedBCEfet", _vetTagsItem);
			// Only pRedBCEfet decides whether the effective group is filled; the other three
			// values are copied as stored.
			if(!fnTaVazio(pszpRedBCEfet)){
				vetTagsICMS[10] = "ICMSpRedBCEfet" + D_CERQUILHA + pszpRedBCEfet;
				vetTagsICMS[11] = "ICMSvBCEfet" + D_CERQUILHA + procurarTagPersistencia("pszvBCEfet", _vetTagsItem);
				vetTagsICMS[12] = "ICMSpICMSEfet" + D_CERQUILHA + procurarTagPersistencia("pszpICMSEfet", _vetTagsItem);
				vetTagsICMS[13] = "ICMSvICMSEfet" + D_CERQUILHA + procurarTagPersistencia("pszvICMSEfet", _vetTagsItem);
			}
			else{
				vetTagsICMS[10] = "ICMSpRedBCEfet" + D_CERQUILHA;
				vetTagsICMS[11] = "ICMSvBCEfet" + D_CERQUILHA;
				vetTagsICMS[12] = "ICMSpICMSEfet" + D_CERQUILHA;
				vetTagsICMS[13] = "ICMSvICMSEfet" + D_CERQUILHA;
			}
		}
		return vetTagsICMS;
	}
	
	private String[] fnTratarICMSSN900(String[] _vetTagsItem, String[] _vetTagsProd) {
		
		// Slots 16 to 18 are set only when VersaoNT is at least 400; otherwise they stay null.
		String vetTagsICMS[] = new String[19];
		
		double dbPrecoUnitario   	= Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", _vetTagsProd));
		double dbQuantidade 	 	= Double.valueOf(procurarTagPersistencia("pszQuantidade", _vetTagsProd));
		double dbvDesc 			 	= Double.valueOf(procurarTagPersistencia("pszvDesc", _vetTagsProd));
		double dbvOutr 				= Double.valueOf(procurarTagPersistencia("pszvOutr", _vetTagsProd));
		// This is computed on every call, so the product values must parse even when neither ICMS
		// group is filled.
		double dbValorBC            = arredondarTruncar((dbPrecoUnitario * dbQuantidade) + dbvOutr - dbvDesc, 2, context);
		
		String pszModBC             = null;

		pszModBC = procurarTagPersistencia("pszModBC", _vetTagsItem);
		if(!fnTaVazio(pszModBC)){
			
			double dbAliquotaICMS = Double.valueOf(procurarTagPersistencia("pszpICMS", _vetTagsItem));
			// pRedBC is echoed but not applied; vBC and vICMS use the unreduced base.
			double dbValorICMS = arredondarTruncar(dbValorBC * (dbAliquotaICMS / 100), 2, context);
			
			vetTagsICMS[3] = "ICMSModBC"   + D_CERQUILHA + pszModBC;
			vetTagsICMS[5] = "ICMSpRedBC"  + D_CERQUILHA + procurarTagPersistencia("pszpRedBC", _vetTagsItem);
			// Slots are placed by index, so the order of assignment does not change the output
			// order.
			vetTagsICMS[4] = "ICMSvBC"     + D_CERQUILHA + fnFormatarValor("%.2f", dbValorBC);
			vetTagsICMS[6] = "ICMSpICMS"   + D_CERQUILHA + fnFormatarValor("%.2f", dbAliquotaICMS);
			vetTagsICMS[7] = "ICMSvICMS"   + D_CERQUILHA + fnFormatarValor("%.2f", dbValorICMS);
		}
		else{
			vetTagsICMS[3] = "ICMSModBC"   + D_CERQUILHA;
			vetTagsICMS[5] = "ICMSpRedBC"  + D_CERQUILHA;
			vetTagsICMS[4] = "ICMSvBC"     + D_CERQUILHA;
			vetTagsICMS[6] = "ICMSpICMS"   + D_CERQUILHA;
			vetTagsICMS[7] = "ICMSvICMS"   + D_CERQUILHA;
		}
		
		String pszModBCST           = null;
		String pszpFCPST            = null;
		
		pszModBCST = procurarTagPersistencia("pszModBCST", _vetTagsItem);
		if(!fnTaVazio(pszModBCST)){
		
			double dbAliquotaICMSST = Double.valueOf(procurarTagPersistencia("pszpICMSST", _vetTagsItem));
			// Unlike the 202 path, ST here is taken on the plain dbValorBC with no MVA and nothing
			// subtracted, e.g. BC 20.00 at 18 gives 3.60. pMVAST and pRedBCST are only echoed.
			double dbValorICMSST = arredondarTruncar(dbValorBC * (dbAliquotaICMSST / 100), 2, context);
			
			vetTagsICMS[8]  = "ICMSModBCST"  + D_CERQUILHA + pszModBCST;
			vetTagsICMS[9]  = "ICMSpMVAST"   + D_CERQUILHA + procurarTagPersistencia("pszpMVAST",  _vetTagsItem);
			vetTagsICMS[10] = "ICMSpRedBCST" + D_CERQUILHA + procurarTagPersistencia("pszpRedBCST", _vetTagsItem);
			vetTagsICMS[11] = "ICMSvBCST"    + D_CERQUILHA + fnFormatarValor("%.2f", dbValorBC);
			vetTagsICMS[12] = "ICMSpICMSST"  + D_CERQUILHA + fnFormatarValor("%.2f", dbAliquotaICMSST);
			vetTagsICMS[13] = "ICMSvICMSST"  + D_CERQUILHA + fnFormatarValor("%.2f", dbValorICMSST);
		}
		else{
			vetTagsICMS[8]  = "ICMSModBCST"  + D_CERQUILHA;
			vetTagsICMS[9]  = "ICMSpMVAST"   + D_CERQUILHA;
			vetTagsICMS[10] = "ICMSpRedBCST" + D_CERQUILHA;
			vetTagsICMS[11] = "ICMSvBCST"    + D_CERQUILHA;
			vetTagsICMS[12] = "ICMSpICMSST"  + D_CERQUILHA;
			vetTagsICMS[13] = "ICMSvICMSST"  + D_CERQUILHA;
		}
		
		vetTagsICMS[0] = _vetTagsItem[0];
		vetTagsICMS[1] = "ICMSorig" + D_CERQUILHA + procurarTagPersistencia("pszOrig", _vetTagsItem);
		vetTagsICMS[2] = "ICMSCSOSN" + D_CERQUILHA + procurarTagPersistencia("pszCSOSN", _vetTagsItem);
		
		String pszpCSN   = procurarTagPersistencia("pszpCredSN", _vetTagsItem);
		String pszvCSNST = procurarTagPersistencia("pszvCredICMSSN", _vetTagsItem);
		
		// The credit pair is emitted only when both values are present. Either one alone leaves
		// both fields blank.
		if( !fnTaVazio(pszpCSN) && !fnTaVazio(pszvCSNST) ){
		
			vetTagsICMS[14] = "ICMSpCredSN" + D_CERQUILHA + pszpCSN;
			vetTagsICMS[15] = "ICMSvCredICMSSN" + D_CERQUILHA + pszvCSNST;
		}
		else{
			vetTagsICMS[14] = "ICMSpCredSN" + D_CERQUILHA;
			vetTagsICMS[15] = "ICMSvCredICMSSN" + D_CERQUILHA;
		}
		
		if( Integer.parseInt( pesquisarValor("CONFIGURACAO\\NT\\VersaoNT",
				                             1,
				                             context) ) >= 400 ) {

				pszpFCPST = procurarTagPersistencia("pszpFCPST", _vetTagsItem);
				if(!fnTaVazio(pszpFCPST)){
					
					double dbAliquotaFCPST = Double.valueOf(pszpFCPST);
					double dbValorFCPST = arredondarTruncar(dbAliquotaFCPST / 100 * dbValorBC, 2, context);
					
					vetTagsICMS[16]  = "ICMSvBCFCPST"    + D_CERQUILHA + fnFormatarValor("%.2f", dbValorBC);
					vetTagsICMS[17] = "ICMSpFCPST"    + D_CERQUILHA + fnFormatarValor("%.2f", dbAliquotaFCPST);
					vetTagsICMS[18] = "ICMSvFCPST"    + D_CERQUILHA + fnFormatarValor("%.2f", dbValorFCPST);
					
				}
				else{
					vetTagsICMS[16]  = "ICMSvBCFCPST"   + D_CERQUILHA;
					vetTagsICMS[17] = "ICMSpFCPST"    + D_CERQUILHA;
					vetTagsICMS[18] = "ICMSvFCPST"    + D_CERQUILHA;	
				}
			}
		
		return vetTagsICMS;
	}
	
	/**
	 * Dispatches on pszImpostoPIS; an unlisted value returns null.
	 */
	private String[] fnTratarImpostoPIS(String[] _vetTagsItem, String[] _vetTagsProd) {
		String pszImpostoPIS = procurarTagPersistencia("pszImpostoPIS", _vetTagsItem);
		
		return	(pszImpostoPIS.equals("PISAliq"))
				?
				fnTratarPISAliq(_vetTagsItem, _vetTagsProd)
				:
				(pszImpostoPIS.equals("PISQtde"))
				?
				fnTratarPISQtde(_vetTagsItem, _vetTagsProd)
				:
				(pszImpostoPIS.equals("PISNT"))
				?
				fnTratarPISNT(_vetTagsItem, _vetTagsProd)
				:
				(pszImpostoPIS.equals("PISOutr"))
				?
				fnTratarPISOutr(_vetTagsItem, _vetTagsProd)
				:
				(pszImpostoPIS.equals("PISSN"))
				?
				fnTratarPISSN(_vetTagsItem, _vetTagsProd)
				:
				null;
	}
	
	private String[] fnTratarPISAliq(String[] _vetTagsItem, String[] _vetTagsProd) {
		String vetTagsPISAliq[] = new String[5];

		double dbPrecoUnitario   	= Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", _vetTagsProd));
		double dbQuantidade 	 	= Double.valueOf(procurarTagPersistencia("pszQuantidade", _vetTagsProd));
		double dbvDesc 			 	= Double.valueOf(procurarTagPersistencia("pszvDesc", _vetTagsProd));
		double dbvOutr 				= Double.valueOf(procurarTagPersistencia("pszvOutr", _vetTagsProd));
		double dbBC 			 	= 0.0;
		
		String pszBC = procurarTagPersistencia("pszvBC", _vetTagsItem);
		// A stored vBC is used as given, without the two-place cut applied to the computed base.
		if(!fnTaVazio(pszBC)){
			dbBC = Double.valueOf(pszBC);
		}
		else{
			dbBC = arredondarTruncar((dbPrecoUnitario * dbQuantidade) + dbvOutr - dbvDesc, 2, context);
		}		
		
		double dbAliquotaPIS = Double.valueOf(procurarTagPersistencia("pszpPIS", _vetTagsItem));
		double dbValorPIS = 0.0;
		
		// Aliquota a partir de 1 e tratada como percentual; abaixo disso, como fator
		if(dbAliquotaPIS >= 1)
			dbValorPIS = arredondarTruncar(dbAliquotaPIS / 100 * dbBC, 2, context);
		else
			dbValorPIS = arredondarTruncar(dbBC * dbAliquotaPIS, 2, context);
		
		vetTagsPISAliq[0] = _vetTagsItem[0];
		vetTagsPISAliq[1] = "PISCST"   + D_CERQUILHA + procurarTagPersistencia("pszCST", _vetTagsItem);
		vetTagsPISAliq[2] = "PISvBC"   + D_CERQUILHA + fnFormatarValor("%.2f", dbBC);
		// The rate is printed as entered, so a factor shows as 0.0165 and a percentage as 1.6500.
		vetTagsPISAliq[3] = "PISpPIS"  + D_CERQUILHA + fnFormatarValor("%.4f", dbAliquotaPIS);
		vetTagsPISAliq[4] = "PISvPIS"  + D_CERQUILHA + fnFormatarValor("%.2f", dbValorPIS);
		return vetTagsPISAliq;
	}
	
	private String[] fnTratarPISQtde(String[] _vetTagsItem, String[] _vetTagsProd) {
		String vetTagsPISQtde[] = new String[5];
		
		String pszvAliqProd = procurarTagPersistencia("pszvAliqProd", _vetTagsItem);
		String pszQuantidade = procurarTagPersistencia("pszQuantidade", _vetTagsProd);
		
		double dbAliqProd = Double.valueOf(pszvAliqProd);
		double dbQtd = Double.valueOf(pszQuantidade);
		// For example, quantity 3 at vAliqProd 0.1234 gives 0.3702, emitted as 0.37. qBCProd and
		// vAliqProd keep the stored text.
		double dbValorPIS = arredondarTruncar(dbQtd * dbAliqProd, 2, context);

		vetTagsPISQtde[0] = _vetTagsItem[0];
		vetTagsPISQtde[1] = "PISCST"   + D_CERQUILHA + procurarTagPersistencia("pszCST", _vetTagsItem);
		vetTagsPISQtde[2] = "PISqBCProd"   + D_CERQUILHA + pszQuantidade;
		vetTagsPISQtde[3] = "PISvAliqProd"  + D_CERQUILHA + pszvAliqProd;
		vetTagsPISQtde[4] = "PISvPIS" + D_CERQUILHA + fnFormatarValor("%.2f", dbValorPIS);
		
		return vetTagsPISQtde;
	}
	
	private String[] fnTratarPISNT(String[] _vetTagsItem, String[] _vetTagsProd) {
		
		// These variants carry only the CST.
		String vetTagsPISNT[] = {_vetTagsItem[0],
								 "PISCST"   + D_CERQUILHA + procurarTagPersistencia("pszCST", _vetTagsItem) };
		
		return vetTagsPISNT;
	}

	private String[] fnTratarPISOutr(String[] _vetTagsItem, String[] _vetTagsProd) {
		
		// A present pPIS selects the percentage form; otherwise the per-quantity form is used. The
		// pair belonging to the other form is left blank.
		String vetTagsPISOutr[] = new String[7];
		vetTagsPISOutr[0] = _vetTagsItem[0];
		vetTagsPISOutr[1] = "PISCST"   + D_CERQUILHA + procurarTagPersistencia("pszCST", _vetTagsItem);

		double dbValorPIS = 0.0;
		
		String pszAliquotaPIS = procurarTagPersistencia("pszpPIS", _vetTagsItem);
		if(!fnTaVazio(pszAliquotaPIS)){
			
			String pszvBC = procurarTagPersistencia("pszvBC", _vetTagsItem);
			
			double dbvBC = 0.0;
			
			if(!fnTaVazio(pszvBC)){
				dbvBC = Double.valueOf(pszvBC);
			}
			else{
				double dbPrecoUnitario   = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", _vetTagsProd));
				double dbQuantidade 	 = Double.valueOf(procurarTagPersistencia("pszQuantidade", _vetTagsProd));
				double dbvDesc 			 = Double.valueOf(procurarTagPersistencia("pszvDesc", _vetTagsProd));
				double dbvOutr 			 = Double.valueOf(procurarTagPersistencia("pszvOutr", _vetTagsProd));
				dbvBC = arredondarTruncar((dbPrecoUnitario * dbQuantidade) + dbvOutr - dbvDesc, 2, context);
			}
			
			double dbAliquotaPIS = Double.valueOf(pszAliquotaPIS);
			
			// Same threshold as fnTratarPISAliq: exactly 1 counts as 1 percent. A rate of 1.65 and
			// a rate of 0.0165 both give 1.65 on a base of 100.00.
			if( dbAliquotaPIS >= 1 )
				dbValorPIS = arredondarTruncar( dbvBC * (dbAliquotaPIS / 100), 2, context );
			else
				dbValorPIS = arredondarTruncar( dbvBC * dbAliquotaPIS, 2, context );
			
			vetTagsPISOutr[2] = "PISvBC"  + D_CERQUILHA + fnFormatarValor("%.2f", dbvBC);
			vetTagsPISOutr[3] = "PISpPIS" + D_CERQUILHA + fnFormatarValor("%.4f", dbAliquotaPIS);
			vetTagsPISOutr[4] = "PISqBCProd"   + D_CERQUILHA;
			vetTagsPISOutr[5] = "PISvAliqProd"  + D_CERQUILHA;
			
		}
		else{

			String pszQuantidade = procurarTagPersistencia("pszQuantidade", _vetTagsProd);
			String pszvAliqProd = procurarTagPersistencia("pszvAliqProd", _vetTagsItem);
			double dbQtd = Double.valueOf(pszQuantidade); 
			double dbAliqProd = Double.valueOf(pszvAliqProd); 
			
			dbValorPIS = arredondarTruncar(dbQtd * dbAliqProd, 2, context);
			
			vetTagsPISOutr[2] = "PISvBC"  + D_CERQUILHA ;
			vetTagsPISOutr[3] = "PISpPIS" + D_CERQUILHA;
			vetTagsPISOutr[4] = "PISqBCProd"   + D_CERQUILHA + pszQuantidade;
			vetTagsPISOutr[5] = "PISvAliqProd"  + D_CERQUILHA + pszvAliqProd;
		}
		
		vetTagsPISOutr[6] = "PISvPIS" + D_CERQUILHA + fnFormatarValor("%.2f", dbValorPIS);
		
		return vetTagsPISOutr;
	}
	
	private String[] fnTratarPISST(String[] _vetTagsItem, String[] _vetTagsProd) {
		
		String vetTagsPISST[] = new String[6];
		double dbValorPIS = 0.0, dbQuant = 0.0;

		String pszQuantidade = procurarTagPersistencia("pszQuantidade", _vetTagsProd);
		// Quantity is parsed before the branch, so it must be numeric in both forms.
		dbQuant = Double.valueOf(pszQuantidade);
		
		vetTagsPISST[0] = _vetTagsItem[0];

		String pszPISST = procurarTagPersistencia("pszpPIS", _vetTagsItem);
		if(!fnTaVazio(pszPISST)){
			
			double dbPrecoUnitario = Double.valueOf(procurarTagPersistencia("pszPrecoUnitario", _vetTagsProd));
			double dbvDesc = Double.valueOf(procurarTagPersistencia("pszvDesc", _vetTagsProd));
			double dbvOutr = Double.valueOf(procurarTagPersistencia("pszvOutr", _vetTagsProd));
			
			// The base is always computed here; no stored vBC is consulted.
			double dbBC = arredondarTruncar((dbPrecoUnitario * dbQuant) + dbvOutr - dbvDesc, 2, context);
			
			double dbAliquotaPIS = Double.valueOf(procurarTagPersistencia("pszpPIS", _vetTagsItem));
			
			if(dbAliquotaPIS >= 1)
				dbValorPIS = arredondarTruncar(dbAliquotaPIS / 100 * dbBC, 2, context);
			else
				dbValorPIS = arredondarTruncar(dbBC * dbAliquotaPIS, 2, context);
			
			vetTagsPISST[1] = "PISSTvBC"     + D_CERQUILHA + fnFormatarValor("%.2f", dbBC);
			// The rate is printed with two places here, against four in the Aliq and Outr forms.
			vetTagsPISST[2] = "PISSTpPIS"    + D_CERQUILHA + fnFormatarValor("%.2f", dbAliquotaPIS);
			vetTagsPISST[3] = "PISSTqBCProd" + D_CERQUILHA;
			vetTagsPISST[4] = "PISSTvAliqProd"  + D_CERQUILHA;
		}
		else{
			
			String pszvAliqProd = procurarTagPersistencia("pszvAliqProd", _vetTagsItem);
			double dbAliqProd = Double.valueOf(pszvAliqProd); 
						
			dbValorPIS = arredondarTruncar(dbQuant * dbAliqProd, 2, context);
			
			vetTagsPISST[1] = "PISSTvBC"  + D_CERQUILHA;
			vetTagsPISST[2] = "PISSTpPIS" + D_CERQUILHA;
			// Quantity and rate are reformatted to four places here, while PISQtde copies them as
			// stored.
			vetTagsPISST[3] = "PISSTqBCProd"   + D_CERQUILHA + fnFormatarValor("%.4f", dbQuant);
			vetTagsPISST[4] = "PISSTvAliqProd"  + D_CERQUILHA + fnFormatarValor("%.4f", dbAliqProd);
		}
		
		vetTagsPISST[5] = "PISSTvPIS" + D_CERQUILHA + fnFormatarValor("%.2f", dbValorPIS);
		
		return vetTagsPISST;
	}
	
	private String[] fnTratarPISSN(String[] _vetTagsItem, String[] _vetTagsProd) {
		
		String vetTagsPISSN[] = {_vetTagsItem[0],
								 "PISCST"   + D_CERQUILHA + procurarTagPersistencia("pszCST", _vetTagsItem) };
		
		return vetTagsPISSN;
	}
	
	
	/**
	 * Same dispatch rule as for PIS; an unlisted value returns null.
	 */
	private String[] fnTratarImpostoCOFINS(String[] _vetTagsItem, String[] _vetTagsProd) {
		String pszImpostoCOFINS = procurarTagPersistencia("pszImpostoCOFINS", _vetTagsItem);
		return (pszImpostoCOFINS.equals("COFINSAliq"))
				?
				fnTratarCOFINSAliq(_vetTagsItem, _vetTagsProd)
				:
				(pszImpostoCOFINS.equals("COFINSQtde"))
				?
				fnTratarCOFINSQtde(_vetTagsItem, _vetTagsProd)
				:
				(pszImpostoCOFINS.equals("COFINSNT"))
				?
				fnTratarCOFINSNT(_vetTagsItem, _vetTagsProd)
				:
				(pszImpostoCOFINS.equals("COFINSOutr"))
				?
				fnTratarCOFINSOutr(_vetTagsItem, _vetTagsProd)
				:
				(pszImpostoCOFINS.equals("COFINSSN"))
				?
				fnTratarCOFINSSN(_vetTagsItem, _vetTagsProd)
				:
				null;
	}

/**
 * Builds tax vectors for NFC-e items. Every entry is a tag name joined to its value by
 * D_CERQUILHA, and each method emits its tags at fixed positions.
 */


    /**
     * COFINS by rate. Every product and rate field read here must be numeric, or Double.valueOf
     * throws.
     */
    private String[] fnTratarCOFINSAliq(String[] vetorPISCOFINS, String[] vetorProduto) {
        String pszPrecoUnitario, pszQuantidade, pszvDesc, pszvOutr, pszvBC, pszpCOFINS;
        double db_PrecoUnitario, db_Quantidade, db_vDesc, db_vOutr, db_vBC, db_pALIQCOFINS, db_vCOFINS;
        
        String[] vetorCOFINS = new String[5];

        pszPrecoUnitario = procurarTagPersistencia("pszPrecoUnitario", vetorProduto);
        db_PrecoUnitario = Double.valueOf(pszPrecoUnitario);

        pszQuantidade = procurarTagPersistencia("pszQuantidade", vetorProduto);
        db_Quantidade = Double.valueOf(pszQuantidade);

        pszvDesc = procurarTagPersistencia("pszvDesc", vetorProduto);
        db_vDesc = Double.valueOf(pszvDesc);

        pszvOutr = procurarTagPersistencia("pszvOutr", vetorProduto);
        db_vOutr = Double.valueOf(pszvOutr);

        pszvBC = procurarTagPersistencia("pszvBC", vetorPISCOFINS);
        if (!fnTaVazio(pszvBC)) {
            db_vBC = Double.valueOf(pszvBC);
        } else {
            // When no base is given, it is derived from the product as price times quantity plus
            // other charges minus discount. Example: 10.00 * 3 + 2.00 - 1.50 = 30.50. pszvDesc and
            // pszvOutr must be numeric, since an empty string makes Double.valueOf throw.
            db_vBC = (db_PrecoUnitario * db_Quantidade) + db_vOutr - db_vDesc;
            db_vBC = arredondarTruncar(db_vBC, 2, context);
        }

        pszpCOFINS = procurarTagPersistencia("pszpCOFINS", vetorPISCOFINS);
        db_pALIQCOFINS = Double.valueOf(pszpCOFINS);

        // Rates of 1 or more are read as percentages and rates under 1 as fractions. Both 7.6 and
        // 0.076 on a base of 100.00 give 7.60. A value under 1 is always taken as a fraction, so
        // 0.65 gives 65% of the base.
        if (db_pALIQCOFINS >= 1) //Caso a aliquota seja maior ou igual a 1, vem em percentual
        {
            db_vCOFINS = ((db_pALIQCOFINS / 100) * db_vBC);
            db_vCOFINS = arredondarTruncar(db_vCOFINS, 2, context);
        } else {
            db_vCOFINS = (db_vBC * db_pALIQCOFINS);
            db_vCOFINS = arredondarTruncar(db_vCOFINS, 2, context);
        }

        // Position 0 repeats the first entry of the input vector unchanged. The same applies in
        // every method of this class.
        vetorCOFINS[0] = vetorPISCOFINS[0];
        vetorCOFINS[1] = "COFINSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", vetorPISCOFINS);
        vetorCOFINS[2] = "COFINSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", db_vBC);
        vetorCOFINS[3] = "COFINSpCOFINS" + D_CERQUILHA + fnFormatarValor("%.4f", db_pALIQCOFINS);
        vetorCOFINS[4] = "COFINSvCOFINS" + D_CERQUILHA + fnFormatarValor("%.2f", db_vCOFINS);

        return vetorCOFINS;
    }

    private String[] fnTratarCOFINSQtde(String[] vetorPISCOFINS, String[] vetorProduto) {
        String pszvAliqProd, pszQuantidade;
        double db_vAliqProd, db_QTDCOFINS, db_vCOFINS;
        
        String[] vetorCOFINS = new String[5];

        pszvAliqProd = procurarTagPersistencia("pszvAliqProd", vetorPISCOFINS);
        pszQuantidade = procurarTagPersistencia("pszQuantidade", vetorProduto);
        db_vAliqProd = Double.valueOf(pszvAliqProd);
        db_QTDCOFINS = Double.valueOf(pszQuantidade);
        // The tax is the per-unit amount times the quantity. Example: 0.1234 * 3 = 0.3702, which
        // becomes 0.37 after two-decimal rounding.
        db_vCOFINS = (db_vAliqProd * db_QTDCOFINS);

        db_vCOFINS = arredondarTruncar(db_vCOFINS, 2, context);

        vetorCOFINS[0] = vetorPISCOFINS[0];
        vetorCOFINS[1] = "COFINSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", vetorPISCOFINS);
        // Quantity and per-unit amount are emitted exactly as received, without reformatting.
        vetorCOFINS[2] = "COFINSqBCProd" + D_CERQUILHA + pszQuantidade;
        vetorCOFINS[3] = "COFINSvAliqProd" + D_CERQUILHA + pszvAliqProd;
        vetorCOFINS[4] = "COFINSvCOFINS" + D_CERQUILHA + fnFormatarValor("%.2f", db_vCOFINS);

        return vetorCOFINS;
    }

    /**
     * Non-taxed COFINS carries only the header and the CST.
     */
    private String[] fnTratarCOFINSNT(String[] vetorPISCOFINS, String[] vetorProduto) {
        String[] vetorCOFINS = new String[2];

        vetorCOFINS[0] = vetorPISCOFINS[0];
        vetorCOFINS[1] = "COFINSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", vetorPISCOFINS);

        return vetorCOFINS;
    }

    private String[] fnTratarCOFINSOutr(String[] vetorPISCOFINS, String[] vetorProduto) {
        String pszPrecoUnitario, pszQuantidade, pszvDesc, pszvOutr, pszvBC, pszpCOFINS, pszvAliqProd;
        double db_PrecoUnitario, db_Quantidade, db_vDesc, db_vOutr, db_vBC, db_pALIQCOFINS, db_vCOFINS, db_vAliqProd;
        
        String[] vetorCOFINS = new String[7];

        vetorCOFINS[0] = vetorPISCOFINS[0];
        vetorCOFINS[1] = "COFINSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", vetorPISCOFINS);

        pszpCOFINS = procurarTagPersistencia("pszpCOFINS", vetorPISCOFINS);
        // An empty pszpCOFINS selects the quantity-based calculation. The fields of the branch not
        // taken are still emitted, as tag and separator with no value, so the array keeps all
        // seven positions.
        if (!fnTaVazio(pszpCOFINS)) {
            pszvBC = procurarTagPersistencia("pszvBC", vetorPISCOFINS);

            if (!fnTaVazio(pszvBC)) {
                db_vBC = Double.valueOf(pszvBC);
            } else {
                pszPrecoUnitario = procurarTagPersistencia("pszPrecoUnitario", vetorProduto);
                db_PrecoUnitario = Double.valueOf(pszPrecoUnitario);

                pszQuantidade = procurarTagPersistencia("pszQuantidade", vetorProduto);
                db_Quantidade = Double.valueOf(pszQuantidade);

                pszvDesc = procurarTagPersistencia("pszvDesc", vetorProduto);
                db_vDesc = Double.valueOf(pszvDesc);

                pszvOutr = procurarTagPersistencia("pszvOutr", vetorProduto);
                db_vOutr = Double.valueOf(pszvOutr);

                db_vBC = (db_PrecoUnitario * db_Quantidade) + db_vOutr - db_vDesc;
                db_vBC = arredondarTruncar(db_vBC, 2, context);
            }

            db_pALIQCOFINS = Double.valueOf(pszpCOFINS);

            if (db_pALIQCOFINS >= 1) //Caso a aliquota seja maior ou igual a 1, vem em percentual
            {
                db_vCOFINS = db_vBC * (db_pALIQCOFINS / 100);
                db_vCOFINS = arredondarTruncar(db_vCOFINS, 2, context);
            } else {
                db_vCOFINS = db_vBC * db_pALIQCOFINS;
                db_vCOFINS = arredondarTruncar(db_vCOFINS, 2, context);
            }
            vetorCOFINS[2] = "COFINSvBC" + D_CERQUILHA + fnFormatarValor("%.2f", db_vBC);
            vetorCOFINS[3] = "COFINSpCOFINS" + D_CERQUILHA + fnFormatarValor("%.4f", db_pALIQCOFINS);
            vetorCOFINS[4] = "COFINSqBCProd" + D_CERQUILHA;
            // The quantity fields are left empty because the rate-based branch fills the base and
            // rate instead.
            vetorCOFINS[5] = "COFINSvAliqProd" + D_CERQUILHA;
        } else {
            pszvAliqProd = procurarTagPersistencia("pszvAliqProd", vetorPISCOFINS);

            pszQuantidade = procurarTagPersistencia("pszQuantidade", vetorProduto);

            db_vAliqProd = Double.valueOf(pszvAliqProd);
            db_Quantidade = Double.valueOf(pszQuantidade);
            db_vCOFINS = db_Quantidade * db_vAliqProd;

            db_vCOFINS = arredondarTruncar(db_vCOFINS, 2, context);
            vetorCOFINS[2] = "COFINSvBC" + D_CERQUILHA;
            vetorCOFINS[3] = "COFINSpCOFINS" + D_CERQUILHA;
            vetorCOFINS[4] = "COFINSqBCProd" + D_CERQUILHA + pszQuantidade;
            vetorCOFINS[5] = "COFINSvAliqProd" + D_CERQUILHA + pszvAliqProd;
        }

        vetorCOFINS[6] = "COFINSvCOFINS" + D_CERQUILHA + fnFormatarValor("%.2f", db_vCOFINS);

        return vetorCOFINS;
    }

    /**
     * COFINS ST has no CST entry. Position 1 is the base, and either the rate fields or the
     * quantity fields are filled, depending on pszpCOFINS.
     */
    private String[] fnTratarCOFINSST(String[] vetorPISCOFINS, String[] vetorProduto) {
        String pszPrecoUnitario, pszQuantidade, pszvDesc, pszvOutr;
        String pszvAliqProd, pszpCOFINS;
        double db_PrecoUnitario, db_Quantidade, db_vDesc, db_vOutr, db_vBC;
        double db_vAliqProd, db_pALIQCOFINS, db_vCOFINS;
        
        String[] vetorCOFINS = new String[6];

        pszQuantidade = procurarTagPersistencia("pszQuantidade", vetorProduto);
        db_Quantidade = Double.valueOf(pszQuantidade);

        vetorCOFINS[0] = vetorPISCOFINS[0];

        pszpCOFINS = procurarTagPersistencia("pszpCOFINS", vetorPISCOFINS);
        if (!fnTaVazio(pszpCOFINS)) {
            pszPrecoUnitario = procurarTagPersistencia("pszPrecoUnitario", vetorProduto);
            db_PrecoUnitario = Double.valueOf(pszPrecoUnitario);

            pszvDesc = procurarTagPersistencia("pszvDesc", vetorProduto);
            db_vDesc = Double.valueOf(pszvDesc);

            pszvOutr = procurarTagPersistencia("pszvOutr", vetorProduto);
            db_vOutr = Double.valueOf(pszvOutr);

            db_pALIQCOFINS = Double.valueOf(pszpCOFINS);

            // ST never reads pszvBC. Its base is always derived from the product fields.
            db_vBC = (db_PrecoUnitario * db_Quantidade) + db_vOutr - db_vDesc;
            db_vBC = arredondarTruncar(db_vBC, 2, context);

            if (db_pALIQCOFINS >= 1)
            {
                db_vCOFINS = db_vBC * (db_pALIQCOFINS / 100);
                db_vCOFINS = arredondarTruncar(db_vCOFINS, 2, context);
            } else {
                db_vCOFINS = db_vBC * db_pALIQCOFINS;
                db_vCOFINS = arredondarTruncar(db_vCOFINS, 2, context);
            }
            vetorCOFINS[1] = "COFINSSTvBC" + D_CERQUILHA + fnFormatarValor("%.2f", db_vBC);
            vetorCOFINS[2] = "COFINSSTpCOFINS" + D_CERQUILHA + fnFormatarValor("%.2f", db_pALIQCOFINS);
            vetorCOFINS[3] = "COFINSSTqBCProd" + D_CERQUILHA;
            vetorCOFINS[4] = "COFINSSTvAliqProd" + D_CERQUILHA;
        }
        else
        {
            pszvAliqProd = procurarTagPersistencia("pszvAliqProd", vetorPISCOFINS);
            db_vAliqProd = Double.valueOf(pszvAliqProd);
            db_vCOFINS = db_Quantidade * db_vAliqProd;
            db_vCOFINS = arredondarTruncar(db_vCOFINS, 2, context);

            vetorCOFINS[1] = "COFINSSTvBC" + D_CERQUILHA;
            vetorCOFINS[2] = "COFINSSTpCOFINS" + D_CERQUILHA;
            // In ST the quantity is reformatted to four decimals, whereas fnTratarCOFINSQtde
            // copies the quantity string as given.
            vetorCOFINS[3] = "COFINSSTqBCProd" + D_CERQUILHA + fnFormatarValor("%.4f", db_Quantidade);
            vetorCOFINS[4] = "COFINSSTvAliqProd" + D_CERQUILHA + fnFormatarValor("%.4f", db_vAliqProd);
        }

        vetorCOFINS[5] = "COFINSSTvCOFINS" + D_CERQUILHA + fnFormatarValor("%.2f", db_vCOFINS);

        return vetorCOFINS;
    }

    /**
     * Only the header and the CST are emitted.
     */
    private String[] fnTratarCOFINSSN(String[] vetorPISCOFINS, String[] vetorProduto) {
        String[] vetorCOFINS = new String[2];

        vetorCOFINS[0] = vetorPISCOFINS[0];
        vetorCOFINS[1] = "COFINSCST" + D_CERQUILHA + procurarTagPersistencia("pszCST", vetorPISCOFINS);

        return vetorCOFINS;
    }

    /**
     * Any value other than "ISSQN" yields null, and callers must expect it.
     */
    private String[] fnTratarImpostoISS(String[] vetorISSQN, String[] vetorProduto) {
        String pszImpostoISS;
        String[] pszISS;

        pszImpostoISS = procurarTagPersistencia("pszImpostoISS", vetorISSQN);
        if (pszImpostoISS.equals("ISSQN")) {
            pszISS = fnTratarISSQN(vetorISSQN, vetorProduto);
        } else {
            pszISS = null;
        }

        return pszISS;
    }

    /**
     * Builds the 17 ISSQN positions. The base is always derived from the product and never read
     * from vetorISSQN.
     */
    private String[] fnTratarISSQN(String[] vetorISSQN, String[] vetorProduto) {
        String pszVBC, pszVAliq, pszAliquotaISS, pszvISS;
        String pszvDeducao, pszvOutro, pszvDescIncond, pszvDescCond, pszvISSRet;
        String pszPrecoUnitario, pszQuantidade, pszvDesc, pszvOutr;
        double db_vAux, db_vAux2, db_vAux3;
        double db_vDeducao, db_vOutro, db_vDescIncond, db_vDescCond, db_vISSRet, db_PrecoUnitario;
        double db_Quantidade, db_vDesc, db_vOutr;
        
        String[] vetorISS = new String[17];

        pszPrecoUnitario = procurarTagPersistencia("pszPrecoUnitario", vetorProduto);
        pszQuantidade = procurarTagPersistencia("pszQuantidade", vetorProduto);
        pszvDesc = procurarTagPersistencia("pszvDesc", vetorProduto);
        pszvOutr = procurarTagPersistencia("pszvOutr", vetorProduto);

        db_PrecoUnitario = Double.valueOf(pszPrecoUnitario);
        db_Quantidade = Double.valueOf(pszQuantidade);
        db_vDesc = Double.valueOf(pszvDesc);
        db_vOutr = Double.valueOf(pszvOutr);

        db_vAux = (db_PrecoUnitario * db_Quantidade) + db_vOutr - db_vDesc;

        db_vAux = arredondarTruncar(db_vAux, 2, context);

        vetorISS[0] = vetorISSQN[0];

        pszVBC = fnFormatarValor("%.2f", db_vAux);
        vetorISS[1] = "ISSQNvBC" + D_CERQUILHA + pszVBC; //BaseISS

        pszAliquotaISS = procurarTagPersistencia("pszvAliq", vetorISSQN);
        db_vAux2 = Double.valueOf(pszAliquotaISS);
        pszVAliq = fnFormatarValor("%.4f", db_vAux2);
        vetorISS[2] = "ISSQNvAliq" + D_CERQUILHA + pszVAliq;

        // The rate is turned into a fraction and cut to two decimals before it is applied, unlike
        // the COFINS paths, which keep the full rate. So 2.5 becomes 0.025 and then 0.02 or 0.03,
        // depending on the mode arredondarTruncar uses. On a base of 100.00 that gives 2.00 or
        // 3.00, never 2.50.
        db_vAux3 = (arredondarTruncar(db_vAux2 / 100, 2, context)) * db_vAux;

        db_vAux3 = arredondarTruncar(db_vAux3, 2, context);

        pszvISS = fnFormatarValor("%.2f", db_vAux3);

        vetorISS[3] = "ISSQNvISSQN" + D_CERQUILHA + pszvISS;

        vetorISS[4] = "ISSQNcMunFG" + D_CERQUILHA + procurarTagPersistencia("pszcMunFG", vetorISSQN);
        vetorISS[5] = "ISSQNcListServ" + D_CERQUILHA + procurarTagPersistencia("pszcListServ", vetorISSQN);

        pszvDeducao = procurarTagPersistencia("pszvDeducao", vetorISSQN);
        // Optional amounts are reformatted to two decimals when present. When absent they are
        // emitted with an empty value, so each field keeps its position.
        if (!fnTaVazio(pszvDeducao)) {
            db_vDeducao = Double.valueOf(pszvDeducao);
            pszvDeducao = fnFormatarValor("%.2f", db_vDeducao);
            vetorISS[6] = "ISSQNvDeducao" + D_CERQUILHA + pszvDeducao;
        } else {
            vetorISS[6] = "ISSQNvDeducao" + D_CERQUILHA;
        }

        pszvOutro = procurarTagPersistencia("pszvOutro", vetorISSQN);
        if (!fnTaVazio(pszvOutro)) {
            db_vOutro = Double.valueOf(pszvOutro);
            pszvOutro = fnFormatarValor("%.2f", db_vOutro);
            vetorISS[7] = "ISSQNvOutro" + D_CERQUILHA + pszvOutro;
        } else {
            vetorISS[7] = "ISSQNvOutro" + D_CERQUILHA;
        }

        pszvDescIncond = procurarTagPersistencia("pszvDescIncond", vetorISSQN);
        if (!fnTaVazio(pszvDescIncond)) {
            db_vDescIncond = Double.valueOf(pszvDescIncond);
            pszvDescIncond = fnFormatarValor("%.2f", db_vDescIncond);
            vetorISS[8] = "ISSQNvDescIncond" + D_CERQUILHA + pszvDescIncond;
        } else {
            vetorISS[8] = "ISSQNvDescIncond" + D_CERQUILHA;
        }

        pszvDescCond = procurarTagPersistencia("pszvDescCond", vetorISSQN);
        if (!fnTaVazio(pszvDescCond)) {
            db_vDescCond = Double.valueOf(pszvDescCond);
            pszvDescCond = fnFormatarValor("%.2f", db_vDescCond);
            vetorISS[9] = "ISSQNvDescCond" + D_CERQUILHA + pszvDescCond;
        } else {
            vetorISS[9] = "ISSQNvDescCond" + D_CERQUILHA;
        }

        pszvISSRet = procurarTagPersistencia("pszvISSRet", vetorISSQN);
        if (!fnTaVazio(pszvISSRet)) {
            db_vISSRet = Double.valueOf(pszvISSRet);
            pszvISSRet = fnFormatarValor("%.2f", db_vISSRet);
            vetorISS[10] = "ISSQNvISSRet" + D_CERQUILHA + pszvISSRet;
        } else {
            vetorISS[10] = "ISSQNvISSRet" + D_CERQUILHA;
        }

        vetorISS[11] = "ISSQNindISS" + D_CERQUILHA + procurarTagPersistencia("pszindISS", vetorISSQN);
        vetorISS[12] = "ISSQNcServico" + D_CERQUILHA + procurarTagPersistencia("pszcServico", vetorISSQN);
        vetorISS[13] = "ISSQNcMun" + D_CERQUILHA + procurarTagPersistencia("pszcMun", vetorISSQN);
        vetorISS[14] = "ISSQNcPais" + D_CERQUILHA + procurarTagPersistencia("pszcPais", vetorISSQN);
        vetorISS[15] = "ISSQNnProcesso" + D_CERQUILHA + procurarTagPersistencia("psznProcesso", vetorISSQN);
        vetorISS[16] = "ISSQNindIncentivo" + D_CERQUILHA + procurarTagPersistencia("pszindIncentivo", vetorISSQN);

        return vetorISS;
    }

    /**
     * Builds the 19 fuel positions. The optional numeric fields are reformatted to four decimals
     * when present and left empty when absent.
     */
    private String[] fnTratarImpostoCombustivel(String[] vetorCombustivel, String[] vetorProdutos) {
        String pszpMixGN, pszqTemp, pszvAliqProd, pszvCIDE;

        String pszUsoFuturo;

        String pszQuantidade;
        double db_pMixGN, db_qTemp, db_Quantidade, db_vAliqProd, db_vCIDE;

        String[] vetorCOMB = new String[19];

        pszQuantidade = procurarTagPersistencia("pszQuantidade", vetorProdutos);
        db_Quantidade = Double.valueOf(pszQuantidade);

        vetorCOMB[0] = vetorCombustivel[0];
        vetorCOMB[1] = "COMBcProdANP" + D_CERQUILHA + procurarTagPersistencia("pszcProdANP", vetorCombustivel);

        pszpMixGN = procurarTagPersistencia("pszpMixGN", vetorCombustivel);
        if(!fnTaVazio(pszpMixGN))
        {
            db_pMixGN = Double.valueOf(pszpMixGN);
            pszpMixGN = fnFormatarValor("%.4f", db_pMixGN);
            vetorCOMB[2] = "COMBpMixGN" + D_CERQUILHA + pszpMixGN;
        }
        else
        {
            vetorCOMB[2] = "COMBpMixGN" + D_CERQUILHA;
        }

        vetorCOMB[3] = "COMBCODIF" + D_CERQUILHA + procurarTagPersistencia("pszCODIF", vetorCombustivel);

        pszqTemp = procurarTagPersistencia("pszqTemp", vetorCombustivel);
        if(!fnTaVazio(pszqTemp))
        {
            db_qTemp = Double.valueOf(pszqTemp);
            pszqTemp = fnFormatarValor("%.4f", db_qTemp);
            vetorCOMB[4] = "COMBqTemp" + D_CERQUILHA + pszqTemp;
        }
        else
        {
            vetorCOMB[4] = "COMBqTemp" + D_CERQUILHA;
        }

        vetorCOMB[5] = "COMBUFCons" + D_CERQUILHA + procurarTagPersistencia("pszUFCons", vetorCombustivel);
        // É automaticamente preenchido como Quantidade dos Produtos
        vetorCOMB[6] = "COMBqBCProd" + D_CERQUILHA + fnFormatarValor("%.2f", db_Quantidade);

        pszvAliqProd = procurarTagPersistencia("pszvAliqProd", vetorCombustivel);
        if(!fnTaVazio(pszvAliqProd))
        {
            db_vAliqProd = Double.valueOf(pszvAliqProd);
            pszvAliqProd = fnFormatarValor("%.4f", db_vAliqProd);
            vetorCOMB[7] = "COMBvAliqProd" + D_CERQUILHA + pszvAliqProd;
        }
        else
        {
            vetorCOMB[7] = "COMBvAliqProd" + D_CERQUILHA;
        }

        pszvCIDE = procurarTagPersistencia("pszvCIDE", vetorCombustivel);
        if(!fnTaVazio(pszvCIDE))
        {
            db_vCIDE = Double.valueOf(pszvCIDE);
            pszvCIDE = fnFormatarValor("%.4f", db_vCIDE);
            vetorCOMB[8] = "COMBvCIDE" + D_CERQUILHA + pszvCIDE;
        }
        else
        {
            vetorCOMB[8] = "COMBvCIDE" + D_CERQUILHA;
        }

        vetorCOMB[9] = "COMBnBico" + D_CERQUILHA + procurarTagPersistencia("psznBico", vetorCombustivel);
        vetorCOMB[10] = "COMBnBomba" + D_CERQUILHA + procurarTagPersistencia("psznBomba", vetorCombustivel);
        vetorCOMB[11] = "COMBnTanque" + D_CERQUILHA + procurarTagPersistencia("psznTanque", vetorCombustivel);
        vetorCOMB[12] = "COMBvEncInicial" + D_CERQUILHA + procurarTagPersistencia("pszvEncInicial", vetorCombustivel);
        vetorCOMB[13] = "COMBvEncFinal" + D_CERQUILHA + procurarTagPersistencia("pszvEncFinal", vetorCombustivel);

        // parseInt throws when VersaoNT is empty or not numeric. At 400 or above, positions 14 to
        // 18 are filled. Metaparameters in pszUsoFuturo take priority over the PROD\COMB
        // configuration.
        int iVersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if(iVersaoNT >= 400)
        {
            pszUsoFuturo = procurarTagPersistencia("pszUsoFuturo", vetorCombustivel);
            if (!fnTaVazio(pszUsoFuturo)) {
                vetorCOMB[14] = "COMBdescANP" + D_CERQUILHA + fnRetornarMetaparametro(pszUsoFuturo, "descANP");
                vetorCOMB[15] = "COMBpGLP" + D_CERQUILHA + fnRetornarMetaparametro(pszUsoFuturo, "pGLP");
                vetorCOMB[16] = "COMBpGNn" + D_CERQUILHA + fnRetornarMetaparametro(pszUsoFuturo, "pGNn");
                vetorCOMB[17] = "COMBpGNi" + D_CERQUILHA + fnRetornarMetaparametro(pszUsoFuturo, "pGNi");
                vetorCOMB[18] = "COMBvPart" + D_CERQUILHA + fnRetornarMetaparametro(pszUsoFuturo, "vPart");
            } else {
                vetorCOMB[14] = "COMBdescANP" + D_CERQUILHA + pesquisarValor("PROD\\COMB\\descANP", 1, context);
                vetorCOMB[15] = "COMBpGLP" + D_CERQUILHA + pesquisarValor("PROD\\COMB\\pGLP", 1, context);
                vetorCOMB[16] = "COMBpGNn" + D_CERQUILHA + pesquisarValor("PROD\\COMB\\pGNn", 1, context);
                vetorCOMB[17] = "COMBpGNi" + D_CERQUILHA + pesquisarValor("PROD\\COMB\\pGNi", 1, context);
                vetorCOMB[18] = "COMBvPart" + D_CERQUILHA + pesquisarValor("PROD\\COMB\\vPart", 1, context);
            }
        }else{
            vetorCOMB[14] = "COMBdescANP" + D_CERQUILHA;
            vetorCOMB[15] = "COMBpGLP" + D_CERQUILHA;
            vetorCOMB[16] = "COMBpGNn" + D_CERQUILHA;
            vetorCOMB[17] = "COMBpGNi" + D_CERQUILHA;
            vetorCOMB[18] = "COMBvPart" + D_CERQUILHA;
        }
        return vetorCOMB;
    }

    /**
     * Builds the law-of-tax vector for one NCM. The column names come from configuration split on
     * ';', and rates the table lacks become empty strings.
     */
    private String[] fnTratarTagLeiImposto(String ncm)
    {
        HashMap<String, String> infoNCM;
        String [][] tabelaNCM = fnTratarTabelaNCM();
        String nomeColunasArquivoBD[] = pesquisarValor("NFCE\\LEIDOIMPOSTO\\ColunasArquivo", 1, context).split(";");

        String pszAliqNac;
        String pszAliqImp;
        String pszAliqEst;
        String pszAliqMun;

        infoNCM = retInfoNcm (ncm, tabelaNCM, nomeColunasArquivoBD);
        pszAliqNac = infoNCM.get("ALIQNAC");
        if ( (fnTaVazio(pszAliqNac)) )
        {
            pszAliqNac = "";
        }

        pszAliqImp = infoNCM.get("ALIQIMP");
        if ( (fnTaVazio(pszAliqImp)) )
        {
            pszAliqImp = "";
        }

        pszAliqEst = infoNCM.get("ALIQEST");
        if ( (fnTaVazio(pszAliqEst)) )
        {
            pszAliqEst = "";
        }

        pszAliqMun = infoNCM.get("ALIQMUN");
        if ( (fnTaVazio(pszAliqMun)) )
        {
            pszAliqMun = "";
        }


        String[] vetorProcessado = new String[7];
        vetorProcessado[0] = "pszNCM" + D_CERQUILHA + ncm;
        // Ex is always emitted empty and Tipo always as 0.
        vetorProcessado[1] = "pszEx" + D_CERQUILHA;
        vetorProcessado[2] = "pszTipo" + D_CERQUILHA + "0";
        vetorProcessado[3] = "pszNacionalFed" + D_CERQUILHA + pszAliqNac;
        vetorProcessado[4] = "pszImportadoFed" + D_CERQUILHA + pszAliqImp;
        vetorProcessado[5] = "pszEstadual" + D_CERQUILHA + pszAliqEst;
        vetorProcessado[6] = "pszMun" + D_CERQUILHA + pszAliqMun;

        return  vetorProcessado;
    }

    private String[] fnTratarImpostoLei(String[] vetorLei, String[] vetorProduto)
    {
        String pszPrecoUnitario, pszQuantidade, pszvDesc, pszvOutr;
        double db_PrecoUnitario, db_Quantidade, db_vDesc, db_vOutr, db_vBase,
                db_vFED, db_vEST, db_vMUN, db_TOTALIMP;

        String [] vetorProcessado = new String[6];

        // With no ICMS data there is no origin to choose a federal rate, so an array of six nulls
        // is returned.
        if (getImpostoICMS() == null)
        {
            return vetorProcessado;
        }

        String pszOrig = procurarTagPersistencia("pszOrig", getImpostoICMS());
        // fnConfImposto (string API) stores the origin as "orig"
        if (fnTaVazio(pszOrig))
            pszOrig = procurarTagPersistencia("orig", getImpostoICMS());

        String pszNFed = procurarTagPersistencia("pszNacionalFed", vetorLei);
        String pszIFed = procurarTagPersistencia("pszImportadoFed", vetorLei);
        String pszEst = procurarTagPersistencia("pszEstadual", vetorLei);
        String pszMun = procurarTagPersistencia("pszMun", vetorLei);

        // When both federal rates are empty nothing is computed, and the returned array keeps six
        // null entries.
        if( (fnTaVazio(pszNFed)) && (fnTaVazio(pszIFed)) )
        {
            //Nada vai para o xml
        }
        else
        {
            pszPrecoUnitario = procurarTagPersistencia("pszPrecoUnitario", vetorProduto);
            db_PrecoUnitario = Double.valueOf(pszPrecoUnitario);

            pszQuantidade = procurarTagPersistencia("pszQuantidade", vetorProduto);
            db_Quantidade = Double.valueOf(pszQuantidade);

            pszvDesc = procurarTagPersistencia("pszvDesc", vetorProduto);
            db_vDesc = Double.valueOf(pszvDesc);

            pszvOutr = procurarTagPersistencia("pszvOutr", vetorProduto);
            db_vOutr = Double.valueOf(pszvOutr);

            db_vBase = (db_PrecoUnitario * db_Quantidade) + db_vOutr - db_vDesc;
            db_vBase = arredondarTruncar(db_vBase, 2, context);

            // Origens 0, 3, 4 e 5 usam a aliquota federal nacional; as demais, a de importados
            if ((pszOrig.trim().equals("0")) ||
                    (pszOrig.trim().equals("3")) ||
                    (pszOrig.trim().equals("4")) ||
                    (pszOrig.trim().equals("5")))
            {
                db_vFED = Double.valueOf(pszNFed);
            } else {
                db_vFED = Double.valueOf(pszIFed);
            }

            // Each share is the base times the rate over 100, rounded to two decimals. Example:
            // 30.50 * 10 / 100 = 3.05.
            db_vFED = ((db_vBase * (db_vFED / 100)));
            db_vFED = arredondarTruncar(db_vFED, 2, context);

            // pszEst is parsed without an emptiness check, so it must hold a number whenever a
            // federal rate is present.
            db_vEST = ((db_vBase * (Double.valueOf(pszEst) / 100)));
            db_vEST = arredondarTruncar(db_vEST, 2, context);

            String strCNPJ = pesquisarValor("EMIT\\IM", 1, context);

            // The municipal share is computed and added to the total only when EMIT\IM is set.
            // Otherwise it counts as 0.0. Example: base 30.50, federal 10 and state 18 give 3.05 +
            // 5.49 = 8.54.
            if(!fnTaVazio(strCNPJ))
            {
                db_vMUN = ((db_vBase * (Double.valueOf(pszMun) / 100)));
                db_vMUN = arredondarTruncar(db_vMUN, 2, context);
                db_TOTALIMP = db_vFED + db_vEST + db_vMUN;
            } else {
                db_vMUN = 0.0;
                db_TOTALIMP = db_vFED + db_vEST;
            }

            String uf_emitente = pesquisarValor("EMIT\\ENDEREMIT\\UF", 1, context);
            String strInfoAd = "Trib aprox R$: " + fnFormatarValor("%.2f", db_vFED) +" Federal, " + fnFormatarValor("%.2f", db_vEST) + " Estadual";
            if(!fnTaVazio(strCNPJ))
            {
                strInfoAd += " e " + fnFormatarValor("%.2f", db_vMUN) + " Municipal";
            }

            // The resulting text reads, for example, "Trib aprox R$: 3.05 Federal, 5.49 Estadual
            // Fonte: IBPT/SP".
            strInfoAd += " Fonte: IBPT/" + uf_emitente;

            vetorProcessado[0] = vetorLei[0];
            vetorProcessado[1] = "LeiImpostovTotTrib" + D_CERQUILHA + fnFormatarValor("%.2f", db_TOTALIMP);

            String strOpcInfoCompl = pesquisarValor("NFCE\\LEIDOIMPOSTO\\Habilitar", 1, context);
            // Only Habilitar values 2, 3 and 4 put the readable summary into infAdProd. Any other
            // value leaves that field empty, but vTotTrib is still filled.
            if(strOpcInfoCompl.equals("2") || strOpcInfoCompl.equals("3") || strOpcInfoCompl.equals("4"))
            {
                vetorProcessado[2] = "LeiImpostoinfAdProd" + D_CERQUILHA + strInfoAd;
            }
            else
            {
                vetorProcessado[2] = "LeiImpostoinfAdProd" + D_CERQUILHA;
            }

            // The federal rate reported here uses exact string comparison, so only origins 1 and 2
            // report the import rate.
            if( (pszOrig.equals("1")) || (pszOrig.equals("2")) )
            {
                vetorProcessado[3] = "LeiImpostoFederal" + D_CERQUILHA + pszIFed;
            } else {
                vetorProcessado[3] = "LeiImpostoFederal" + D_CERQUILHA + pszNFed;
            }

            // Entries 4 and 5 stay null when their rate is empty, so callers must allow nulls in
            // this array.
            if(!fnTaVazio(pszEst))
            {
                vetorProcessado[4] = "LeiImpostoEstadual" + D_CERQUILHA + pszEst;
            }

            if(!fnTaVazio(pszMun))
            {
                vetorProcessado[5] = "LeiImpostoMunicipal" + D_CERQUILHA + pszMun;
            }
        }

        return vetorProcessado;
    }


    /**
     * Each tax is loaded only while its getter returns null, so the first value loaded wins and
     * later calls keep it. Returns 1 or throws.
     */
    private int fnCarregarImpostos(String cStrImposto) {
        try {
            //Trata as posições dos separadores de decimais
            cStrImposto = fnTratarSeparadorDecimais(cStrImposto);

            // "S" is tested before "T", so a string holding both loads ISS.
            if (cStrImposto.contains("S")) {
                cStrImposto = cStrImposto.replace("S", "").replace(".", "");//Excluindo o 'S' e o ponto (.)
                // Dropping the dot and dividing by 100 assumes two decimal digits: "S18.00"
                // becomes "1800", which becomes "18.00". A string without digits makes parseDouble
                // throw.
                cStrImposto = fnFormatarValor("%.2f", Double.parseDouble(cStrImposto) / 100.0);//formatando com duas casas decimais

                //Carregando a aliquota do ISS, se ainda não foi carregada
                if (getImpostoISS() == null) {
                    fnCarregarISS(cStrImposto);
                }
            } else if (cStrImposto.contains("T")) {
                cStrImposto = cStrImposto.replace("T", "").replace(".", "");//Excluindo o 'T' e o ponto (.)
                cStrImposto = fnFormatarValor("%.2f", Double.parseDouble(cStrImposto) / 100.0);//formatando com duas casas decimais
                //Carregando a aliquota do ICMS, se ainda não foi carregada
                if (getImpostoICMS() == null) {
                    fnCarregarICMS(cStrImposto);
                }
            } else if (!cStrImposto.contains("I") && !cStrImposto.contains("F")) {
                //Carrega o valor não tratado
                if (getImpostoICMS() == null) {
                    // The value is passed as it stands, without the two-decimal formatting.
                    fnCarregarICMS(cStrImposto);
                }
            } else if (getImpostoICMS() == null) {
                //Carrega o valor em 0.00, aliquota zerada quando tiver "I" ou "F"
                fnCarregarICMS("0.00");
            }

            //Carrega os demais impostos que ainda não foram carregados
            if (getImpostoPIS() == null) {
                fnCarregarPIS();
            }
            if (getImpostoPISST() == null) {
                fnCarregarPISST();
            }
            if (getImpostoCOFINS() == null) {
                fnCarregarCOFINS();
            }
            if (getImpostoCOFINSST() == null) {
                fnCarregarCOFISST();
            }
            if (getCombustivel() == null) {
                fnCarregarCombustivel();
            }
            return 1;
        } catch (TelleviaException e) {
            throw e;
        }
    }

/**
 * Builds the NFC-e ICMS tax group from stored configuration values and hands it to the matching
 * fnConfigIcms* method inherited from Utils.
 */
	/**
	 * Every pesquisarValor lookup in this class goes through this context, so it must be set
	 * before any loader runs.
	 */
	
	//
	// MÉTODOS PRIVADOS
	//

	// Responsável por carregar as informações de configuração do ICMS: o primeiro grupo com
	// origem preenchida é enviado ao método de configuração correspondente
	private int fnCarregarICMS(String vBC)
	{
		String VersaoNT = "";
		String orig;
		String [] vetorICMS;
		
		try
		{
			// VersaoNT is read once, but it is parsed with Integer.parseInt inside each group that
			// has version-dependent fields. If the value is empty or not numeric, a
			// NumberFormatException comes out of this method, not a TelleviaException. Groups 40,
			// Part, ST, SN101 and SN102 never parse it, so they work whatever it holds.
			VersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
			
			//ICMS00
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMS00\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				// Each array is positional, and the receiving fnConfig method reads fields by
				// index. For example, vBC is slot 3 here but slot 4 in ICMS20, 51, 70, 90, Part
				// and SN900, after pRedBC. Inserting or reordering an element shifts every field
				// after it.
				vetorICMS = new String[]{orig,
										pesquisarValor("IMPOSTO\\ICMS\\ICMS00\\CST", 1, context),
										pesquisarValor("IMPOSTO\\ICMS\\ICMS00\\modBC", 1, context),
										vBC,
										Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS00\\pFCP", 1, context)) : null
				};
				// Groups 00, 20, 40, 60, 90, SN102, SN500 and SN900 clear vBCICMS before
				// delegating. Groups 10, 30, 51, 70, Part, ST, SN101, SN201 and SN202 leave it as
				// it was. The call comes after the array is built and before delegation.
				setvBCICMS("");
				return fnConfigIcms00(vetorICMS);
			}

			//ICMS10
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMS10\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS10\\CST", 1, context),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS10\\modBC", 1, context),
										 vBC,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS10\\modBCST", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS10\\pMVAST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS10\\pRedBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS10\\vBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS10\\pICMSST", 1, context)),
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS10\\pFCP", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS10\\pFCPST", 1, context)) : null
				};
				return fnConfigIcms10(vetorICMS);
			}

			//ICMS20
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMS20\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS20\\CST", 1, context),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS20\\modBC", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS20\\pRedBC", 1, context)),
										 vBC,
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS20\\vICMSDeson", 1, context)),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS20\\motDesICMS", 1, context),
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS20\\pFCP", 1, context)) : null
				};
				setvBCICMS("");
				return fnConfigIcms20(vetorICMS);
			}

			//ICMS30
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMS30\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				// This group has no modBC and no vBC. The slots go straight from CST to the ST
				// fields, so vBC is not used on this path.
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS30\\CST", 1, context),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS30\\modBCST", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS30\\pMVAST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS30\\pRedBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS30\\vBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS30\\pICMSST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS30\\vICMSDeson", 1, context)),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS30\\motDesICMS", 1, context),
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS30\\pFCPST", 1, context)) : null
				};
				return fnConfigIcms30(vetorICMS);
			}

			//ICMS40
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMS40\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS40\\CST", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS40\\vICMSDeson", 1, context)),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS40\\motDesICMS", 1, context)
				};
				setvBCICMS("");
				return fnConfigIcms40(vetorICMS);
			}

			//ICMS51
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMS51\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS51\\CST", 1, context),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS51\\modBC", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS51\\pRedBC", 1, context)),
										 vBC,
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS51\\vICMSOp", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS51\\pDif", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS51\\vICMSDif", 1, context)),
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS51\\pFCP", 1, context)) : null
				};
				return fnConfigIcms51(vetorICMS);
			}

			//ICMS60
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMS60\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				// Seven trailing slots, pFCPSTRet through vICMSEfet, are null below version 400.
				// This array always has eleven elements. SN500 uses the same layout after CSOSN.
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS60\\CST", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS60\\vBCSTRet", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS60\\vICMSSTRet", 1, context)),
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS60\\pFCPSTRet", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS60\\pST", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS60\\vICMSSubstituto", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS60\\pRedBCEfet", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS60\\vBCEfet", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS60\\pICMSEfet", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS60\\vICMSEfet", 1, context)) : null
				};
				setvBCICMS("");
				return fnConfigIcms60(vetorICMS);
			}

			//ICMS70
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\CST", 1, context),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\modBC", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\pRedBC", 1, context)),
										 vBC,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\modBCST", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\pMVAST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\pRedBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\vBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\pICMSST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\vICMSDeson", 1, context)),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\motDesICMS", 1, context),
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\pFCP", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS70\\pFCPST", 1, context)) : null
				};
				return fnConfigIcms70(vetorICMS);
			}

			//ICMS90
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\CST", 1, context),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\modBC", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\pRedBC", 1, context)),
										 vBC,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\modBCST", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\pMVAST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\pRedBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\vBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\pICMSST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\vICMSDeson", 1, context)),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\motDesICMS", 1, context),
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\pFCP", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMS90\\pFCPST", 1, context)) : null
				};
				setvBCICMS("");
				return fnConfigIcms90(vetorICMS);
			}

			//ICMSPART
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMSPart\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				// ICMSPart carries pBCOp and UFST instead of the FCP fields. It has no
				// version-dependent slot, so its twelve elements never depend on VersaoNT.
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSPart\\CST", 1, context),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSPart\\modBC", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSPart\\pRedBC", 1, context)),
										 vBC,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSPart\\modBCST", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSPart\\pMVAST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSPart\\pRedBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSPart\\vBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSPart\\pICMSST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSPart\\pBCOp", 1, context)),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSPart\\UFST", 1, context)
				};
				return fnConfigIcmsPart(vetorICMS);
			}

			//ICMSST
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMSST\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				// Only monetary values follow orig and CST here, and all four are passed through
				// fnNormalizarDecimais.
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSST\\CST", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSST\\vBCSTRet", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSST\\vICMSSTRet", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSST\\vBCSTDest", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSST\\vICMSSTDest", 1, context))
				};
				return fnConfigIcmsST(vetorICMS);
			}

			//ICMSSN101
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMSSN101\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				// Simples Nacional groups send CSOSN in slot 1 where the other groups send CST.
				// Codes such as CST, CSOSN, modBC, modBCST, motDesICMS and UFST are passed raw.
				// Only numeric amounts and rates are normalized.
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSSN101\\CSOSN", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN101\\pCredSN", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN101\\vCredICMSSN", 1, context))
				};
				return fnConfigIcmsSN101(vetorICMS);
			}

			//ICMSSN102
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMSSN102\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				// SN102 sends only orig and CSOSN. The trailing comma does not add an element, so
				// the array has two entries.
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSSN102\\CSOSN", 1, context),
				};
				setvBCICMS("");
				return fnConfigIcmsSN102(vetorICMS);
			}

			//ICMSSN201
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMSSN201\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				// This array has ten elements: nine fixed ones plus pFCPST, which is null below
				// version 400. SN202 uses the same layout without pCredSN and vCredICMSSN, giving
				// eight elements.
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSSN201\\CSOSN", 1, context),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSSN201\\modBCST", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN201\\pMVAST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN201\\pRedBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN201\\vBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN201\\pICMSST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN201\\pCredSN", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN201\\vCredICMSSN", 1, context)),
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN201\\pFCPST", 1, context)) : null
				};
				return fnConfigIcmsSN201(vetorICMS);
			}

			//ICMSSN202
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMSSN202\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSSN202\\CSOSN", 1, context),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSSN202\\modBCST", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN202\\pMVAST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN202\\pRedBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN202\\vBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN202\\pICMSST", 1, context)),
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN202\\pFCPST", 1, context)) : null
				};
				return fnConfigIcmsSN202(vetorICMS);
			}

			//ICMSSN500
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMSSN500\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSSN500\\CSOSN", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN500\\vBCSTRet", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN500\\vICMSSTRet", 1, context)),
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN500\\pFCPSTRet", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN500\\pST", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN500\\vICMSSubstituto", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN500\\pRedBCEfet", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN500\\vBCEfet", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN500\\pICMSEfet", 1, context)) : null,
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN500\\vICMSEfet", 1, context)) : null
				};
				setvBCICMS("");
				return fnConfigIcmsSN500(vetorICMS);
			}

			//ICMSSN900
			orig = pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\orig", 1, context);
			if(!fnTaVazio(orig))
			{
				// SN900 is the last group checked. Even when it is filled, it is only used if
				// every group above has an empty orig.
				vetorICMS = new String[]{orig,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\CSOSN", 1, context),
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\modBC", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\pRedBC", 1, context)),
										 vBC,
										 pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\modBCST", 1, context),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\pMVAST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\pRedBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\vBCST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\pICMSST", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\pCredSN", 1, context)),
										 fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\vCredICMSSN", 1, context)),
										 Integer.parseInt(VersaoNT) >= 400 ? fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ICMS\\ICMSSN900\\pFCPST", 1, context)) : null
				};
				setvBCICMS("");
				return fnConfigIcmsSN900(vetorICMS);
			}

			// This return is reached only when no group has a non-empty orig. In that case nothing
			// is configured and vBCICMS is left untouched.
			return 1;
		}
		catch(TelleviaException e)
		{
			// A TelleviaException from a lookup or a fnConfig call is rethrown unchanged. Unchecked
			// exceptions such as NumberFormatException are not caught here and propagate as well.
			throw e;
		}
	}




    /**
     * Builds the sixteen positional ISSQN values expected by fnConfigIssqn, so the slot order is
     * part of that contract. Monetary fields go through fnNormalizarDecimais, while codes are
     * passed as read. Slot 1 is the item's gross value supplied by the caller.
     */
    private int fnCarregarISS(String pszvProd) {

        String[] pszPropriedades = new String[16];

        try {

            pszPropriedades[0] = fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ISSQN\\vBC",1, context));
            pszPropriedades[1] = pszvProd;
            pszPropriedades[2] = fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ISSQN\\vISSQN",1, context));
            pszPropriedades[3] = pesquisarValor("IMPOSTO\\ISSQN\\cMunFG",1, context);
            pszPropriedades[4] = pesquisarValor("IMPOSTO\\ISSQN\\cListServ",1, context);
            pszPropriedades[5] = fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ISSQN\\vDeducao",1, context));
            pszPropriedades[6] = fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ISSQN\\vOutro",1, context));
            pszPropriedades[7] = fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ISSQN\\vDescIncond",1, context));
            pszPropriedades[8] = fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ISSQN\\vDescCond",1, context));
            pszPropriedades[9] = fnNormalizarDecimais(pesquisarValor("IMPOSTO\\ISSQN\\vISSRet",1, context));
            pszPropriedades[10] = pesquisarValor("IMPOSTO\\ISSQN\\indISS",1, context);
            pszPropriedades[11] = pesquisarValor("IMPOSTO\\ISSQN\\cServico",1, context);
            pszPropriedades[12] = pesquisarValor("IMPOSTO\\ISSQN\\cMun",1, context);
            pszPropriedades[13] = pesquisarValor("IMPOSTO\\ISSQN\\cPais",1, context);
            pszPropriedades[14] = pesquisarValor("IMPOSTO\\ISSQN\\nProcesso",1, context);
            pszPropriedades[15] = pesquisarValor("IMPOSTO\\ISSQN\\indIncentivo",1, context);

            // vBCISSQN is cleared before the new configuration is applied.
            setvBCISSQN("");

            return fnConfigIssqn(pszPropriedades);

        } catch (TelleviaException oException) {
            throw oException;
        }
    }

    /**
     * The first group with a non-empty CST wins, in the order ALIQ, QTDE, NT, OUTR. Later groups
     * are not read. Returns 1 when no group has a CST.
     */
    private int fnCarregarPIS() {
        String pszPropriedades[];
        String pszCst;

        try {

            // The assignment inside each condition keeps the CST of the group being tested, so
            // pszCst always belongs to the branch that runs.
            if (!fnTaVazio(pszCst = pesquisarValor("IMPOSTO\\PIS\\PISALIQ\\CST",1, context))) {
                pszPropriedades = new String[2];
                pszPropriedades[0] = pszCst;
                pszPropriedades[1] = fnNormalizarDecimais(pesquisarValor("IMPOSTO\\PIS\\PISALIQ\\pPIS",1, context));
                setvBCPIS("");
                return fnConfigPisAliq(pszPropriedades);
            } else if (!fnTaVazio(pszCst = pesquisarValor("IMPOSTO\\PIS\\PISQTDE\\CST",1, context))) {
                pszPropriedades = new String[2];
                pszPropriedades[0] = pszCst;
                pszPropriedades[1] = pesquisarValor("IMPOSTO\\PIS\\PISQTDE\\vAliqProd",1, context);
                setvBCPIS("");
                return fnConfigPisQtde(pszPropriedades);
            } else if (!fnTaVazio(pszCst = pesquisarValor("IMPOSTO\\PIS\\PISNT\\CST",1, context))) {
                pszPropriedades = new String[1];
                pszPropriedades[0] = pszCst;
                setvBCPIS("");
                return fnConfigPisNT(pszPropriedades);
            } else if (!fnTaVazio(pszCst = pesquisarValor("IMPOSTO\\PIS\\PISOUTR\\CST",1, context))) {
                pszPropriedades = new String[3];
                pszPropriedades[0] = pszCst;
                pszPropriedades[1] = fnNormalizarDecimais(pesquisarValor("IMPOSTO\\PIS\\PISOUTR\\pPIS",1, context));
                pszPropriedades[2] = pesquisarValor("IMPOSTO\\PIS\\PISOUTR\\vAliqProd",1, context);
                setvBCPIS("");
                return fnConfigPisOutr(pszPropriedades);
            }
            return 1;
        } catch (TelleviaException oException) {
            throw oException;
        }
    }

    /**
     * A percentage takes precedence over a per-unit value. Only the matching slot is filled and
     * the other stays null. Returns 1 when neither is configured.
     */
    private int fnCarregarPISST() {

        String[] pszPropriedades = new String[2];

        try {

            String pszaliqPROD = pesquisarValor("IMPOSTO\\PIS\\PISST\\pPIS",1, context);

            if(!fnTaVazio(pszaliqPROD)){
                pszPropriedades[0] = fnNormalizarDecimais(pszaliqPROD);
                return fnConfigPisst(pszPropriedades);
            }

            String pszQtdePROD = pesquisarValor("IMPOSTO\\PIS\\PISST\\vAliqProd",1, context);

            if(!fnTaVazio(pszQtdePROD)){
                pszPropriedades[1] = pszQtdePROD;
                return fnConfigPisst(pszPropriedades);
            }

            return 1;

        } catch (TelleviaException oException) {
            throw oException;
        }
    }

    /**
     * Same precedence as PIS: ALIQ, QTDE, NT, then OUTR. Returns 0, not 1, when no group has a
     * CST.
     */
    private int fnCarregarCOFINS() {
        String pszPropriedades[];

        try {

            String pszCst = pesquisarValor("IMPOSTO\\COFINS\\COFINSALIQ\\CST",1, context);

            if (!fnTaVazio(pszCst)){
                pszPropriedades = new String[2];
                pszPropriedades[0] = pszCst;
                pszPropriedades[1] = fnNormalizarDecimais(pesquisarValor("IMPOSTO\\COFINS\\COFINSALIQ\\pCOFINS",1, context));
                setvBCCOFINS("");
                return fnConfigCofinsAliq(pszPropriedades);
            } else if (!fnTaVazio(pszCst = pesquisarValor("IMPOSTO\\COFINS\\COFINSQTDE\\CST",1, context))) {
                pszPropriedades = new String[2];
                pszPropriedades[0] = pszCst;
                pszPropriedades[1] = pesquisarValor("IMPOSTO\\COFINS\\COFINSQTDE\\vAliqProd",1, context);
                setvBCCOFINS("");
                return fnConfigCofinsQtde(pszPropriedades);
            } else if (!fnTaVazio(pszCst = pesquisarValor("IMPOSTO\\COFINS\\COFINSNT\\CST",1, context))) {
                pszPropriedades = new String[1];
                pszPropriedades[0] = pszCst;
                setvBCCOFINS("");
                return fnConfigCofinsNT(pszPropriedades);
            } else if (!fnTaVazio(pszCst = pesquisarValor("IMPOSTO\\COFINS\\COFINSOUTR\\CST",1, context))) {
                pszPropriedades = new String[3];
                pszPropriedades[0] = pszCst;
                pszPropriedades[1] = fnNormalizarDecimais(pesquisarValor("IMPOSTO\\COFINS\\COFINSOUTR\\pCOFINS",1, context));
                pszPropriedades[2] = pesquisarValor("IMPOSTO\\COFINS\\COFINSOUTR\\vAliqProd",1, context);
                setvBCCOFINS("");
                return fnConfigCofinsOutr(pszPropriedades);
            }
            return 0;
        } catch (TelleviaException oException) {
            throw oException;
        }
    }

    /**
     * A percentage takes precedence over a per-unit value, and only one of the two slots is
     * filled. Returns 1 when neither is configured.
     */
    private int fnCarregarCOFISST() {

        String[] pszPropriedades = new String[2];

        try {

            String pszaliqPROD = pesquisarValor("IMPOSTO\\COFINS\\COFINSST\\pCOFINS",1, context);

            if(!fnTaVazio(pszaliqPROD)){
                pszPropriedades[0] = fnNormalizarDecimais(pszaliqPROD);
                return fnConfigCofinsst(pszPropriedades);
            }

            String pszQtdePROD = pesquisarValor("IMPOSTO\\COFINS\\COFINSST\\vAliqProd",1, context);

            if(!fnTaVazio(pszQtdePROD)){
                pszPropriedades[1] = pszQtdePROD;
                return fnConfigCofinsst(pszPropriedades);
            }

            return 1;

        } catch (TelleviaException oException) {
            throw oException;
        }
    }

    /**
     * Fuel data is configured only when cProdANP is present, and returns 1 otherwise. Slot 1 is
     * always empty, as are slots 8 to 12.
     */
    private int fnCarregarCombustivel() {

        String pszcProdANP = "", pszDescProd = "", pszDescanp = "",
                pszpGLP = "", pszpGNn = "", pszpGNi = "", pszvPart = "", pszTagLOC = "";

        String[] pszPropriedades = new String[14];

        try {

            pszcProdANP = pesquisarValor("PROD\\COMB\\cProdANP",1, context);

            if(!fnTaVazio(pszcProdANP)){

                pszPropriedades[0] = pszcProdANP;
                pszPropriedades[1] = pszDescProd;
                pszPropriedades[2] = pesquisarValor("PROD\\COMB\\CODIF",1, context);
                pszPropriedades[3] = pesquisarValor("PROD\\COMB\\qTemp",1, context);
                pszPropriedades[4] = pesquisarValor("PROD\\COMB\\UFCons",1, context);
                pszPropriedades[5] = pesquisarValor("PROD\\CIDE\\qBCProd",1, context);
                pszPropriedades[6] = pesquisarValor("PROD\\CIDE\\vAliqProd",1, context);
                pszPropriedades[7] = pesquisarValor("PROD\\CIDE\\vCIDE",1, context);
                pszPropriedades[8] = "";
                pszPropriedades[9] = "";
                pszPropriedades[10] = "";
                pszPropriedades[11] = "";
                pszPropriedades[12] = "";

                // optional fields are joined as "tag=value;" pairs
                if (!fnTaVazio(pszDescanp = pesquisarValor("PROD\\COMB\\descANP",1, context))){
                    pszTagLOC += "descANP="+pszDescanp+";";
                }

                if (!fnTaVazio(pszpGLP = pesquisarValor("PROD\\COMB\\pGLP",1, context))){
                    pszTagLOC += "pGLP="+pszpGLP+";";
                }

                if (!fnTaVazio(pszpGNn = pesquisarValor("PROD\\COMB\\pGNn",1, context))){
                    pszTagLOC += "pGNn="+pszpGNn+";";
                }

                if (!fnTaVazio(pszpGNi = pesquisarValor("PROD\\COMB\\pGNi",1, context))){
                    pszTagLOC += "pGNi="+pszpGNi+";";
                }

                if (!fnTaVazio(pszvPart = pesquisarValor("PROD\\COMB\\vPart",1, context))){
                    pszTagLOC += "vPart="+pszvPart+";";
                }

                // Slot 13 holds the optional pairs, for example "pGLP=50;vPart=10;", or an empty
                // string when none are set.
                pszPropriedades[13] = pszTagLOC;

                return fnConfCombustivel(pszPropriedades);
            }

            return 1;
        } catch (TelleviaException oException) {
            throw oException;
        }
    }

    public int fnVenderCompletoNFCePersistencia(String pszCargaTributaria, String pszQuantidade, String pszPrecoUnitario,
                                                   String pszTipoDescAcresc, String pszValorDescAcresc, String pszCodigoItem,
                                                   String pszNCM, String pszCFOP, String pszUnidadeMedida,
                                                   String pszDescricaoItem, String pszMetaParametro) {

        int iRetorno = 0;

        // A sale is accepted only when the state check returns 1. Any other result is used as the
        // exception code.
        if (fnVerificarEstadoNota(2) != 1) {
            iRetorno = fnVerificarEstadoNota(2);
            throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para vender");
        }

        try {

            iRetorno = fnCarregarImpostos(pszCargaTributaria);

            if (iRetorno != 1) {
                throw new TelleviaException(iRetorno, "Erro encontrado: Erro ao verificar impostos configurados");
            }

            if (pszCargaTributaria.contains("S") || pszCargaTributaria.contains("T")) {
                // The letters and every dot are stripped and the digits are read as hundredths.
                // For example "T1800" and "T18.00" both give 18.00. fnCarregarImpostos above still
                // receives the unconverted code.
                pszCargaTributaria = fnFormatarValor("%.2f", Double.parseDouble(
                        ( pszCargaTributaria.replace("S", "").replace("T", "").replace(".", "") ) ) / 100.0);
            }

            if (pszCargaTributaria.contains("I") || pszCargaTributaria.contains("F")) {
                pszCargaTributaria = "0.00";
            }

            // A metaparameter value wins over the configured default under PROD. xPed, nItemPed,
            // vFrete, uTrib, qTrib and vUnTrib have no configured fallback.
            String pszcEAN = fnRetornarMetaparametro(pszMetaParametro, "cEAN");
            if(fnTaVazio(pszcEAN)){
                pszcEAN = pesquisarValor("PROD\\cEAN",1, context);
            }
            String pszcBarra = fnRetornarMetaparametro(pszMetaParametro, "cBarra");
            if(fnTaVazio(pszcBarra)){
                pszcBarra = pesquisarValor("PROD\\cBarra",1, context);
            }
            String pszcEANTrib = fnRetornarMetaparametro(pszMetaParametro, "cEANTrib");
            if(fnTaVazio(pszcEANTrib)){
                pszcEANTrib = pesquisarValor("PROD\\cEANTrib",1, context);
            }
            String pszcBarraTrib = fnRetornarMetaparametro(pszMetaParametro, "cBarraTrib");
            if(fnTaVazio(pszcBarraTrib)){
                pszcBarraTrib = pesquisarValor("PROD\\cBarraTrib",1, context);
            }
            String pszxPed = fnRetornarMetaparametro(pszMetaParametro, "xPed");
            String psznItemPed = fnRetornarMetaparametro(pszMetaParametro, "nItemPed");
            String pszCEST = fnRetornarMetaparametro(pszMetaParametro, "CEST");
            if(fnTaVazio(pszCEST)){
                pszCEST = pesquisarValor("PROD\\CEST",1, context);
            }

            if (fnTaVazio(pszCFOP)) {
                pszCFOP = pesquisarValor("PROD\\CFOP",1, context);
            }

            if (fnTaVazio(pszNCM)) {
                pszNCM = pesquisarValor("PROD\\NCM", 1, context);
            }

            String pszvFrete = fnRetornarMetaparametro(pszMetaParametro, "vFrete");
            String pszindEscala = fnRetornarMetaparametro(pszMetaParametro, "indEscala");
            if(fnTaVazio(pszindEscala)){
                pszindEscala = pesquisarValor("PROD\\indEscala",1, context);
            }
            String pszCNPJFab = fnRetornarMetaparametro(pszMetaParametro, "CNPJFab");
            if(fnTaVazio(pszCNPJFab)){
                pszCNPJFab = pesquisarValor("PROD\\CNPJFab",1, context);
            }
            String pszcBenef = fnRetornarMetaparametro(pszMetaParametro, "cBenef");
            if(fnTaVazio(pszcBenef)){
                pszcBenef = pesquisarValor("PROD\\cBenef",1, context);
            }
            String pszuTrib = fnRetornarMetaparametro(pszMetaParametro, "uTrib");
            String pszqTrib = fnRetornarMetaparametro(pszMetaParametro, "qTrib");
            String pszvUnTrib = fnRetornarMetaparametro(pszMetaParametro, "vUnTrib");

            String[] pszPropriedades = {"pszCargaTributaria", "pszQuantidade", "pszPrecoUnitario", "pszTipoDescAcresc",
                    "pszValorDescAcresc", "pszCodigoItem", "pszNCM", "pszCFOP", "pszUnidadeMedida",
                    "pszDescricaoItem", "pszCEST", ""};

            String[] pszValores = {pszCargaTributaria, pszQuantidade, pszPrecoUnitario, pszTipoDescAcresc,
                    pszValorDescAcresc, pszCodigoItem, pszNCM, pszCFOP, pszUnidadeMedida, pszDescricaoItem, pszCEST, ""};

            // The trailing empty slot is included, so all twelve values share the same separator
            // handling.
            for (int iCont = 0; iCont < 12; iCont++) {
                pszValores[iCont] = fnTratarSeparadorDecimais(pszValores[iCont]);
            }

            // These two arrays are index-aligned with pszPropriedades and pszValores and are
            // passed to fnValidarParametro as per-field limits. Reordering or adding a field
            // requires changing all four arrays together.
            int[] pszMinimos = {5, 15, 15, 2, 15, 60, 8, 4, 6, 120, 500, 0};
            int[] pszPermitido = {1, 1, 1, 2, 1, 1, 2, 4, 1, 1, 1, 0};

            double dValorItem, dValorDescAcresc = 0.00, dValorDescontoSubItem = 0.00, dValorOutrasDespesas = 0.00;

            // Only the first ten values are mandatory. CEST (10) and the trailing slot (11) may be
            // empty.
            if (fnTaVazio(pszValores[0]) || fnTaVazio(pszValores[1])
                    || fnTaVazio(pszValores[2]) || fnTaVazio(pszValores[3])
                    || fnTaVazio(pszValores[4]) || fnTaVazio(pszValores[5])
                    || fnTaVazio(pszValores[6]) || fnTaVazio(pszValores[7])
                    || fnTaVazio(pszValores[8]) || fnTaVazio(pszValores[9])) {

                throw new TelleviaException(-99, "Erro na quantidade de parametros informados");
            }

            // The type (index 3) is text and is not range-checked. A non-numeric value here raises
            // NumberFormatException, which the TelleviaException catch below does not intercept.
            if (Double.valueOf(pszValores[0]) < 0
                    || Double.valueOf(pszValores[1]) < 0
                    || Double.valueOf(pszValores[2]) < 0
                    || Double.valueOf(pszValores[4]) < 0) {
                throw new TelleviaException(-99, "Parametro com valor negativo");
            }

            // The description is cleaned before validation, so its length limit applies to the
            // cleaned text.
            pszValores[9] = fnTratarCaracteresEspeciais(pszValores[9], 1);

            iRetorno = fnValidarParametro(pszPropriedades, pszValores, pszPermitido, pszMinimos);

            if (iRetorno != 1) {
                iRetorno = fnValidarParametro(pszPropriedades, pszValores, pszPermitido, pszMinimos);
                throw new TelleviaException(iRetorno, "Erro ao validar parametros da venda");
            }

            // Gross total is price times quantity, rounded or truncated to two places. For
            // example, 2.50 × 3 gives 7.50.
            double dValorTotalBruto = (arredondarTruncar(Double.valueOf(pszValores[2]) * Double.valueOf(pszValores[1]),
                    2, context));

            // "$" gives an absolute value, "%" a percentage of the gross total
            if (pszValores[3].contains("$")) {
                dValorDescAcresc = Double.valueOf(pszValores[4]);
            }
            else if (pszValores[3].contains("%")) {
                // For example, a gross total of 200.00 with value 10 gives 20.00.
                dValorDescAcresc = (dValorTotalBruto * (Double.valueOf(pszValores[4]) / 100));
            }

            // "D" applies it as a discount, "A" as an addition
            if (pszValores[3].contains("D")) {
                dValorDescontoSubItem = arredondarTruncar(dValorDescAcresc, 2, context);
            }
            else if (pszValores[3].contains("A")) {
                dValorOutrasDespesas = arredondarTruncar(dValorDescAcresc, 2, context);
            }

            // Slots 3, 4 and 11 change meaning here: the type and raw amount become the formatted
            // discount (pszvDesc) and addition (pszvOutr), and the empty slot becomes the gross
            // total (pszvProd). Later code, including dValorItem, reads these indexes under the
            // new meaning.
            pszValores[3] = (fnFormatarValor("%.2f", dValorDescontoSubItem));
            pszPropriedades[3] = "pszvDesc";
            pszValores[4] = fnFormatarValor("%.2f", dValorOutrasDespesas);
            pszPropriedades[4] = "pszvOutr";
            pszValores[11] = (fnFormatarValor("%.2f", dValorTotalBruto));
            pszPropriedades[11] = "pszvProd";

            List<String> ListaImpostos = new ArrayList<>();

            for (int iCont = 0; iCont < 12; iCont++) {
                // Each entry is the field name and its value joined by D_CERQUILHA.
                ListaImpostos.add(pszPropriedades[iCont] + D_CERQUILHA + pszValores[iCont]);
            }

            // toArray takes a snapshot of the twelve base entries only, so every tax handler below
            // receives the item fields and never sees tax entries appended to ListaImpostos
            // afterwards.
            pszPropriedades = ListaImpostos.toArray(new String[ListaImpostos.size()]);

            String[] pszImpostoCOFINS, pszImpostoPIS, pszImpostoPISST;
            String[] pszImpostoLei, pszImpostoComb, pszImpostoCOFINSST;
            String[] pszImpostoICMS, pszImpostoISSQN, pszImpostoRastro;
            String[] pszComb = getCombustivel();
            String psztribLei = "", endTagConf = "", pszHabilitaLeiImposto ="";

            pszImpostoICMS = getImpostoICMS();
            pszImpostoISSQN = getImpostoISS();
            pszImpostoPIS = getImpostoPIS();
            pszImpostoPISST = getImpostoPISST();
            pszImpostoCOFINS = getImpostoCOFINS();
            pszImpostoCOFINSST = getImpostoCOFINSST();
            pszImpostoRastro = getRastro();
            pszHabilitaLeiImposto = pesquisarValor("NFCE\\LEIDOIMPOSTO\\Habilitar",1, context);

            pszImpostoLei = getLeiImposto();

            //leitura da lei impostos nos parametros
            if (pszImpostoLei != null) {
                // An explicitly configured Lei do Imposto entry wins. The NCM-based tag is built
                // only when none exists and Habilitar is one of 1 to 4. Any other value, including
                // empty, adds nothing.
                pszImpostoLei = fnTratarImpostoLei(pszImpostoLei, pszPropriedades);
                for (int i = 0; i < pszImpostoLei.length; i++) {
                    if (!fnTaVazio(pszImpostoLei[i])) {
                        ListaImpostos.add(pszImpostoLei[i]);
                    }
                }
            }
            else {
                if (pszHabilitaLeiImposto.equals("1") || pszHabilitaLeiImposto.equals("2") || pszHabilitaLeiImposto.equals("3") || pszHabilitaLeiImposto.equals("4")){
                    psztribLei = pszNCM;
                    pszImpostoLei = fnTratarTagLeiImposto(psztribLei);
                    pszImpostoLei = fnTratarImpostoLei(pszImpostoLei, pszPropriedades);
                    for (int i = 0; i < pszImpostoLei.length; i++) {
                        if (!fnTaVazio(pszImpostoLei[i])) {
                            ListaImpostos.add(pszImpostoLei[i]);
                        }
                    }
                }
            }

            if (pszComb != null) {
                pszImpostoComb = fnTratarImpostoCombustivel(pszComb, pszPropriedades);
                for (int i = 0; i < pszImpostoComb.length; i++) {
                    if (!fnTaVazio(pszImpostoComb[i])) {
                        ListaImpostos.add(pszImpostoComb[i]);
                    }
                }
            }

            if (pszImpostoRastro != null) {
                for (int i = 0; i < pszImpostoRastro.length; i++) {
                    if (!fnTaVazio(pszImpostoRastro[i])) {
                        ListaImpostos.add(pszImpostoRastro[i]);
                    }
                }
            }

            // ICMS takes precedence over ISSQN. When ICMS is configured, the ISSQN configuration
            // is ignored for this item, and the sale is refused only when neither one is
            // configured.
            if (pszImpostoICMS != null) {

                endTagConf = procurarTagPersistencia("ConfImposto", pszImpostoICMS);

                // A ConfImposto tag equal to "1" selects computing the tax from the item values.
                // Any other value passes the configured entries through the tratar handler
                // instead.
                if (endTagConf.equals("1")) {
                    pszImpostoICMS = fnCalcularImpostoICMS(pszPropriedades, pszImpostoICMS);
                }
                else {
                    pszImpostoICMS = fnTratarImpostoICMS(pszImpostoICMS, pszPropriedades);
                }

                for (int i = 0; i < pszImpostoICMS.length; i++) {
                    if (!fnTaVazio(pszImpostoICMS[i])) {
                        ListaImpostos.add(pszImpostoICMS[i]);
                    }
                }
            }
            else if (pszImpostoISSQN != null) {

                endTagConf = procurarTagPersistencia("ConfImposto", pszImpostoISSQN);


                if (endTagConf.equals("1")) {
                    pszImpostoISSQN = fnCalcularImpostoISSQN(pszPropriedades, pszImpostoISSQN);
                }
                else {
                    pszImpostoISSQN = fnTratarImpostoISS(pszImpostoISSQN, pszPropriedades);
                }

                for (int i = 0; i < pszImpostoISSQN.length; i++) {
                    if (!fnTaVazio(pszImpostoISSQN[i])) {
                        ListaImpostos.add(pszImpostoISSQN[i]);
                    }
                }
            }
            else {
                throw new TelleviaException(-99, "Erro encontrado: ICMS/ISSQN nao configurado para venda");
            }

            if (pszImpostoPIS != null) {
                pszImpostoPIS = fnTratarImpostoPIS(pszImpostoPIS, pszPropriedades);
                for (int i = 0; i < pszImpostoPIS.length; i++) {
                    if (!fnTaVazio(pszImpostoPIS[i])) {
                        ListaImpostos.add(pszImpostoPIS[i]);
                    }
                }
            }

            if (pszImpostoPISST != null) {
                pszImpostoPISST = fnTratarPISST(pszImpostoPISST, pszPropriedades);
                for (int i = 0; i < pszImpostoPISST.length; i++) {
                    if (!fnTaVazio(pszImpostoPISST[i])) {
                        ListaImpostos.add(pszImpostoPISST[i]);
                    }
                }
            }

            if (pszImpostoCOFINS != null) {
                pszImpostoCOFINS = fnTratarImpostoCOFINS(pszImpostoCOFINS, pszPropriedades);
                for (int i = 0; i < pszImpostoCOFINS.length; i++) {
                    if (!fnTaVazio(pszImpostoCOFINS[i])) {
                        ListaImpostos.add(pszImpostoCOFINS[i]);
                    }
                }
            }

            if (pszImpostoCOFINSST != null) {
                pszImpostoCOFINSST = fnTratarCOFINSST(pszImpostoCOFINSST, pszPropriedades);
                for (int i = 0; i < pszImpostoCOFINSST.length; i++) {
                    if (!fnTaVazio(pszImpostoCOFINSST[i])) {
                        ListaImpostos.add(pszImpostoCOFINSST[i]);
                    }
                }
            }

            for (int iCont = 0; iCont < 11; iCont++) {
                pszValores[iCont] = fnTratarCaracteresEspeciais(pszValores[iCont], 1);
            }

            // Optional product fields are appended only when non-empty, after all tax entries.
            if(!fnTaVazio(pszcEAN)){ ListaImpostos.add("pszcEAN" + D_CERQUILHA + pszcEAN); }
            if(!fnTaVazio(pszcBarra)){ ListaImpostos.add("pszcBarra" + D_CERQUILHA + pszcBarra); }
            if(!fnTaVazio(pszcEANTrib)){ ListaImpostos.add("pszcEANTrib" + D_CERQUILHA + pszcEANTrib); }
            if(!fnTaVazio(pszcBarraTrib)){ ListaImpostos.add("pszcBarraTrib" + D_CERQUILHA + pszcBarraTrib); }
            if(!fnTaVazio(pszxPed)){ ListaImpostos.add("pszxPed" + D_CERQUILHA + pszxPed); }
            if(!fnTaVazio(psznItemPed)){ ListaImpostos.add("psznItemPed" + D_CERQUILHA + psznItemPed); }
            if(!fnTaVazio(pszvFrete)){ ListaImpostos.add("pszvFrete" + D_CERQUILHA + pszvFrete); }
            if(!fnTaVazio(pszindEscala)){ ListaImpostos.add("pszindEscala" + D_CERQUILHA + pszindEscala); }
            if(!fnTaVazio(pszCNPJFab)){ ListaImpostos.add("pszCNPJFab" + D_CERQUILHA + pszCNPJFab); }
            if(!fnTaVazio(pszcBenef)){ ListaImpostos.add("pszcBenef" + D_CERQUILHA + pszcBenef); }
            if(!fnTaVazio(pszuTrib)){ ListaImpostos.add("pszuTrib" + D_CERQUILHA + pszuTrib); }
            if(!fnTaVazio(pszqTrib)){ ListaImpostos.add("pszqTrib" + D_CERQUILHA + pszqTrib); }
            if(!fnTaVazio(pszvUnTrib)){ ListaImpostos.add("pszvUnTrib" + D_CERQUILHA + pszvUnTrib); }


            pszPropriedades = ListaImpostos.toArray(new String[ListaImpostos.size()]);

            // The persistence result replaces iRetorno and becomes the method's return value.
            iRetorno = objPersistenciaAuxiliar.fnGerarPersistencia(pszPropriedades, 2, context);

            // This runs after persistence whatever value iRetorno holds.
            fnLimparPropriedadesVenda();

            //Valor do Item
            dValorItem = Double.valueOf(pszValores[11]) + Double.valueOf(pszValores[4]) - Double.valueOf(pszValores[3]);

            setInfoEstendida(1, getContadorItens2String());
            // This stores the caller's original type string, not the converted discount value.
            setInfoEstendida(2, pszTipoDescAcresc);
            setInfoEstendida(3, fnFormatarValor("%.2f", dValorItem));

        } catch (TelleviaException oException) {
            throw oException;
        }

        // The note state is set to "2" only when no exception was thrown above.
        RegAlterarValor("CONFIGURACAO\\EstadoCFe", "2", 1, context);

        return iRetorno;
    }


/**
 * Item-level operations on the sale in progress: registering an item from its XML and cancelling
 * all or part of an item or its discount/surcharge. Each public method first checks the note state
 * and throws TelleviaException with the state code if it is not 1. Items are addressed in
 * persistence group "02" by item number.
 */

	

	/**
	 * Registers one item from an XML fragment holding the product fields followed by an <imposto>
	 * block. Each tax group is configured first, and the sale is registered only if the last
	 * configuration returned 1. Any exception inside the try is turned into a return of its code
	 * (-1 when it has none) rather than propagated.
	 */
	public int fnLerXmlVenda(String xml) {

		
		// Outside the try, so this exception reaches the caller unlike the ones below.
		if ((fnVerificarEstadoNota(2) != 1))
			throw new TelleviaException(fnVerificarEstadoNota(2), "NFCe fora do estado necessario para vender");

		
		int intRet = -1;
		
		try {

			// separa os dados do produto do grupo de impostos
			SAXBuilder builder = new SAXBuilder();
			// The text before the first "<imposto>" must be a complete document on its own, so the
			// product element has to close before the tax block starts. With no "<imposto>"
			// present, index 1 does not exist and the method returns -1.
			String[] arquivoDividido = xml.split("<imposto>");
			Document doc = builder.build(new StringReader(arquivoDividido[0]));
			// The split removes the delimiter, so it is put back to make the tax part parse as a
			// document rooted at <imposto>.
			Document doc1 = builder.build(new StringReader("<imposto>" + arquivoDividido[1]));

			Element rootdoc = doc.getRootElement();
			Element rootdoc1 = doc1.getRootElement();

			String strQCom, strVUnCom, strTipoDescAcrs = "D$", strValordescAcrs = "0";
			Namespace xmlNamespace = rootdoc.getNamespace();

			// vDesc takes precedence; vOutro is used, as an "A$" surcharge, only when no vDesc
			// exists. With neither, a "D$" discount of "0" is sent.
			if ((rootdoc.getChild("vDesc", xmlNamespace) != null))
				strValordescAcrs = rootdoc.getChildText("vDesc", xmlNamespace);
			else if ((rootdoc.getChild("vOutro", xmlNamespace) != null)) {
				strTipoDescAcrs = "A$";
				strValordescAcrs = rootdoc.getChildText("vOutro", xmlNamespace);
			}
			
			// These carry over between tax groups. The rate passed to the sale is whatever the
			// last group that set strAliqImp left in it, so the order of groups inside <imposto>
			// decides the value.
			String strAliqImp = "0", strAliqSegur = "0", strAliqSegSub = "";


			// The tag name of the first child of each tax group (ICMS00, PISALIQ, ISSQN and so on)
			// selects the configuration call. An unknown name leaves intRet unchanged.
			for (int ind = 0; ind < rootdoc1.getChildren().size(); ind++) {

				// o primeiro filho de cada grupo de imposto identifica a tributacao
				Element colunASubs1 = rootdoc1.getChildren().get(ind);
				Element colunASubs2 = colunASubs1.getChildren().get(0);
				
				try {
					
					String tag = colunASubs2.getName();
					
					if(tag.equals("ICMS00")){
						
						strAliqImp = colunASubs2.getChildText("pICMS");
						
						// Optional fields are sent as "" rather than null when the tag is absent.
						strAliqSegur = colunASubs2.getChildText("pFCP") != null ? colunASubs2.getChildText("pFCP") : "";					
						
						intRet = fnConfigIcms00(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("modBC"), strAliqImp, strAliqSegur});
						
						
					}else if(tag.equals("ICMS10")){
						
						strAliqImp = colunASubs2.getChildText("pICMS");
						strAliqSegur = colunASubs2.getChildText("pFCP") != null ? colunASubs2 .getChildText("pFCP") : "";
						strAliqSegSub = colunASubs2.getChildText("pFCPST") != null ? colunASubs2
								.getChildText("pFCPST") : "";

						intRet = fnConfigIcms10(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("modBC"), strAliqImp,
								colunASubs2.getChildText("modBCST"), colunASubs2.getChildText("pMVAST"), colunASubs2.getChildText("pRedBCST"),
								colunASubs2.getChildText("vBCST"), colunASubs2.getChildText("pICMSST"), strAliqSegur, strAliqSegSub});
						
					}else if(tag.equals("ICMS20")){
						
						strAliqImp = colunASubs2.getChildText("pICMS");

						strAliqSegur = colunASubs2.getChildText("pFCP") != null ? colunASubs2.getChildText("pFCP") : "";

						intRet = fnConfigIcms20(new String[] {colunASubs2.getChildText("orig"),colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("modBC"),colunASubs2.getChildText("pRedBC"),strAliqImp,colunASubs2.getChildText("vICMSDeson"),
								colunASubs2.getChildText("motDesICMS"),strAliqSegur});
						
					}else if(tag.equals("ICMS30")){
						
						strAliqSegSub = colunASubs2.getChildText("pFCPST") != null ? colunASubs2.getChildText("pFCPST") : "";

						intRet = fnConfigIcms30(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("modBCST"), colunASubs2.getChildText("pMVAST"), colunASubs2.getChildText("pRedBCST"),
								colunASubs2.getChildText("vBCST"), colunASubs2.getChildText("pICMSST"), colunASubs2.getChildText("vICMSDeson"),
								colunASubs2.getChildText("motDesICMS"), strAliqSegSub});
						
					}else if(tag.equals("ICMS40")){
						
						intRet = fnConfigIcms40(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("vICMSDeson"), colunASubs2.getChildText("motDesICMS")});
						
					}else if(tag.equals("ICMS51")){
						
						strAliqImp = colunASubs2.getChildText("pICMS");
						strAliqSegur = colunASubs2.getChildText("pFCP") != null ? colunASubs2.getChildText("pFCP") : "";

						intRet = fnConfigIcms51(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("modBC"), colunASubs2.getChildText("pRedBC"), strAliqImp,
								colunASubs2.getChildText("vICMSOp"), colunASubs2.getChildText("pDif"),colunASubs2.getChildText("vICMSDif"),									
								strAliqSegur});
			
					}else if(tag.equals("ICMS60")){
						
						strAliqSegSub = colunASubs2.getChildText("pFCPSTRet") != null ? colunASubs2.getChildText("pFCPSTRet") : "";

						intRet = fnConfigIcms60(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("vBCSTRet"), colunASubs2.getChildText("vICMSSTRet"), strAliqSegSub,
								colunASubs2.getChildText("pST"), colunASubs2.getChildText("vICMSSubstituto"), colunASubs2.getChildText("pRedBCEfet"),
								colunASubs2.getChildText("vBCEfet"), colunASubs2.getChildText("pICMSEfet"), colunASubs2.getChildText("vICMSEfet")});
						
					}else if(tag.equals("ICMS70")){
						
						strAliqImp = colunASubs2.getChildText("pICMS");

						strAliqSegur = colunASubs2.getChildText("pFCP") != null ? colunASubs2.getChildText("pFCP") : "";

						strAliqSegSub = colunASubs2.getChildText("pFCPST") != null ? colunASubs2.getChildText("pFCPST") : "";

						intRet = fnConfigIcms70(new String[] { colunASubs2.getChildText("orig"),colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("modBC"), colunASubs2.getChildText("pRedBC"), strAliqImp, colunASubs2.getChildText("modBCST"),
								colunASubs2.getChildText("pMVAST"),colunASubs2.getChildText("pRedBCST"),colunASubs2.getChildText("vBCST"),	
								colunASubs2.getChildText("pICMSST"),colunASubs2.getChildText("vICMSDeson"),colunASubs2.getChildText("motDesICMS"),
								strAliqSegur, strAliqSegSub });
						
					}else if(tag.equals("ICMS90")){
						
						strAliqImp = colunASubs2.getChildText("pICMS");

						strAliqSegur = colunASubs2.getChildText("pFCP") != null ? colunASubs2.getChildText("pFCP") : "";						

						strAliqSegSub = colunASubs2.getChildText("pFCPST") != null ? colunASubs2.getChildText("pFCPST") : "";

						intRet = fnConfigIcms90(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("modBC"), colunASubs2.getChildText("pRedBC"), strAliqImp,
								colunASubs2.getChildText("modBCST"), colunASubs2.getChildText("pMVAST"),colunASubs2.getChildText("pRedBCST"),	
								colunASubs2.getChildText("vBCST"),colunASubs2.getChildText("pICMSST"),colunASubs2.getChildText("vICMSDeson"),
								colunASubs2.getChildText("motDesICMS"),strAliqSegur, strAliqSegSub });
						
					}else if(tag.equals("ICMSPart")){
						
						strAliqImp = colunASubs2.getChildText("pICMS");						

						intRet = fnConfigIcmsPart(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("modBC"), colunASubs2.getChildText("pRedBC"), strAliqImp,
								colunASubs2.getChildText("modBCST"), colunASubs2.getChildText("pMVAST"),colunASubs2.getChildText("pRedBCST"),	
								colunASubs2.getChildText("vBCST"),colunASubs2.getChildText("pICMSST"),colunASubs2.getChildText("pBCOp"), colunASubs2.getChildText("UFST")});
						
					}else if(tag.equals("ICMSST")){
						
						intRet = fnConfigIcmsST(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("vBCSTRet"),	
								colunASubs2.getChildText("vICMSSTRet"),colunASubs2.getChildText("vBCSTDest"), colunASubs2.getChildText("vICMSSTDest")});
						
					}else if(tag.equals("ICMSSN101")){
						
						intRet = fnConfigIcmsSN101(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CSOSN"),
								colunASubs2.getChildText("pCredSN"),colunASubs2.getChildText("vCredICMSSN")});
						
					}else if(tag.equals("ICMSSN102")){
						
						intRet = fnConfigIcmsSN102(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CSOSN")});
						
					}else if(tag.equals("ICMSSN201")){
						
						strAliqImp = colunASubs2.getChildText("pICMS");
						strAliqSegSub = colunASubs2.getChildText("pFCPST") != null ? colunASubs2.getChildText("pFCPST") : "";

						intRet = fnConfigIcmsSN201(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CSOSN"),
								colunASubs2.getChildText("modBCST"), colunASubs2.getChildText("pMVAST"), colunASubs2.getChildText("pRedBCST"),
								colunASubs2.getChildText("vBCST"), colunASubs2.getChildText("pICMSST"),colunASubs2.getChildText("pCredSN"),colunASubs2.getChildText("vCredICMSSN"),
								strAliqSegSub});
						
					}else if(tag.equals("ICMSSN202")){
						
						strAliqImp = colunASubs2.getChildText("pICMS");
						strAliqSegSub = colunASubs2.getChildText("pFCPST") != null ? colunASubs2.getChildText("pFCPST") : "";

						intRet = fnConfigIcmsSN202(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CSOSN"),
								colunASubs2.getChildText("modBCST"), colunASubs2.getChildText("pMVAST"), colunASubs2.getChildText("pRedBCST"),
								colunASubs2.getChildText("vBCST"), colunASubs2.getChildText("pICMSST"), strAliqSegSub});
						
					}else if(tag.equals("ICMSSN500")){
						
						strAliqSegSub = colunASubs2.getChildText("pFCPSTRet") != null ? colunASubs2.getChildText("pFCPSTRet") : "";
						String strAliqSTRet = colunASubs2.getChildText("pST") != null ? colunASubs2.getChildText("pST") : "";

						intRet = fnConfigIcmsSN500(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CSOSN"),
								colunASubs2.getChildText("vBCSTRet"), colunASubs2.getChildText("vICMSSTRet"), strAliqSegSub, 
								strAliqSTRet, colunASubs2.getChildText("vICMSSubstituto"), colunASubs2.getChildText("pRedBCEfet"),
								colunASubs2.getChildText("vBCEfet"), colunASubs2.getChildText("pICMSEfet"), colunASubs2.getChildText("vICMSEfet")});
						
					}else if(tag.equals("ICMSSN900")){
						
						strAliqImp = colunASubs2.getChildText("pICMS");
						strAliqSegSub = colunASubs2.getChildText("pFCPST") != null ? colunASubs2.getChildText("pFCPST") : "";

						intRet = fnConfigIcmsSN900(new String[] { colunASubs2.getChildText("orig"), colunASubs2.getChildText("CSOSN"),
								colunASubs2.getChildText("modBC"), colunASubs2.getChildText("pRedBC"), strAliqImp,
								colunASubs2.getChildText("modBCST"), colunASubs2.getChildText("pMVAST"), colunASubs2.getChildText("pRedBCST"),
								colunASubs2.getChildText("vBCST"), colunASubs2.getChildText("pICMSST"), colunASubs2.getChildText("pCredSN"),
								colunASubs2.getChildText("vCredICMSSN"), strAliqSegSub});
						
					}else if(tag.equals("PISAliq")){
												

						intRet = fnConfigPisAliq(new String[] { colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("pPIS")});
						
					}else if(tag.equals("PISNT")){

						intRet = fnConfigPisNT(new String[] { colunASubs2.getChildText("CST")});
						
					}else if(tag.equals("PISOutr")){
						
						strAliqImp = colunASubs2.getChildText("vAliqProd");
												

						intRet = fnConfigPisOutr(new String[] { colunASubs2.getChildText("CST"),
								colunASubs2.getChildText("pPIS"), strAliqImp});
						
					}else if(tag.equals("PISQtde")){
						
						strAliqImp = colunASubs2.getChildText("vAliqProd");
												

						intRet = fnConfigPisQtde(new String[] { colunASubs2.getChildText("CST"),
								strAliqImp});
						
					}else if(tag.equals("PISST")){
						
						strAliqImp = colunASubs2.getChildText("vAliqProd");
						
						intRet = fnConfigPisst(new String[] { colunASubs2.getChildText("pPIS"),
								strAliqImp});
						
					}else if(tag.equals("COFINSAliq")){

						strAliqImp = colunASubs2.getChildText("pCOFINS");

						intRet = fnConfigCofinsAliq(new String[] { colunASubs2.getChildText("CST"),
								strAliqImp});
						
					}else if(tag.equals("COFINSNT")){
						
						intRet = fnConfigCofinsNT(new String[] { colunASubs2.getChildText("CST")});
						
					}else if(tag.equals("COFINSOutr")){

						strAliqImp = colunASubs2.getChildText("pCOFINS");

						intRet = fnConfigCofinsOutr(new String[] { colunASubs2.getChildText("CST"),
								strAliqImp, colunASubs2.getChildText("vAliqProd") });
						
					}else if(tag.equals("COFINSQtde")){
						
						strAliqImp = colunASubs2.getChildText("vAliqProd");
												

						intRet = fnConfigCofinsQtde(new String[] { colunASubs2.getChildText("CST"),
								strAliqImp});
						
					}else if(tag.equals("COFINSST")){
						
						strAliqImp = colunASubs2.getChildText("vAliqProd");
												

						intRet = fnConfigCofinsst(new String[] { colunASubs2.getChildText("pCOFINS"),
								strAliqImp});
						
					}else if(tag.equals("ISSQN")){
						
						strAliqImp = colunASubs2.getChildText("vAliq");
												

						intRet = fnConfigIssqn(new String[] { colunASubs2.getChildText("vBC"), strAliqImp,colunASubs2.getChildText("vISSQN"),
								colunASubs2.getChildText("cMunFG"), colunASubs2.getChildText("cListServ"), colunASubs2.getChildText("vDeducao"),
								colunASubs2.getChildText("vOutro"), colunASubs2.getChildText("vDescIncond"), colunASubs2.getChildText("vDescCond"), 
								colunASubs2.getChildText("vISSRet"), colunASubs2.getChildText("indISS"), colunASubs2.getChildText("cServico"), 
								colunASubs2.getChildText("cMun"), colunASubs2.getChildText("cPais"), colunASubs2.getChildText("nProcesso"), 
								colunASubs2.getChildText("indIncentivo")});
						
					}
						
				} catch (Exception e) {
					// Any failure while reading a group ends the whole method here with its code,
					// and no sale is registered.
					return e instanceof TelleviaException ? ((TelleviaException) e).getCode() : -1;
				}
			}

			// Built as "name=value;" pairs, e.g. "CEST=1234567;cEAN=7891234567895;". Absent tags
			// add nothing.
			String strParametros = "";

			String strCEST = rootdoc.getChildText("CEST", xmlNamespace);

			if ((strCEST != null)) {
				// CEST must be exactly 7 characters. This throw is inside the try, so the outer
				// catch turns it into a return of -120.
				if ((strCEST.length() != 7))
					throw new TelleviaException(-120, "TAG invalida encontrada");
				strParametros += "CEST" + "=" + strCEST + ";";
			} else
				strParametros += "";

			String strCodEanForn = rootdoc.getChildText("cEAN", xmlNamespace);

			if ((strCodEanForn != null)) {
				// cEAN and cEANTrib accept at most 14 characters, cBarra and cBarraTrib at most
				// 30. The same catch applies to these throws.
				if ((strCodEanForn.length() > 14))
					throw new TelleviaException(-120, "TAG invalida encontrada");

				strParametros += "cEAN" + "=" + strCodEanForn + ";";
			}
			String strCodbarForn = rootdoc.getChildText("cBarra", xmlNamespace);

			if ((strCodbarForn != null)) {
				if ((strCodbarForn.length() > 30))
					throw new TelleviaException(-120, "TAG invalida encontrada");

				strParametros += "cBarra" + "=" + strCodbarForn + ";";
			}
			
			strCodEanForn = rootdoc.getChildText("cEANTrib", xmlNamespace);

			if ((strCodEanForn != null)) {
				if ((strCodEanForn.length() > 14))
					throw new TelleviaException(-120, "TAG invalida encontrada");

				strParametros += "cEANTrib" + "=" + strCodEanForn + ";";
			}
			strCodbarForn = rootdoc.getChildText("cBarraTrib", xmlNamespace);

			if ((strCodbarForn != null)) {
				if ((strCodbarForn.length() > 30))
					throw new TelleviaException(-120, "TAG invalida encontrada");

				strParametros += "cBarraTrib" + "=" + strCodbarForn + ";";
			}

			// intRet here is the result of the last tax configuration. Any other value skips the
			// sale and is returned as is.
			if (intRet == 1){
				
				strQCom = rootdoc.getChildText("qCom", xmlNamespace);
				strVUnCom = rootdoc.getChildText("vUnCom", xmlNamespace);
				
				intRet = fnVenderCompletoNFCePersistencia(strAliqImp, strQCom, strVUnCom,
						strTipoDescAcrs, strValordescAcrs, rootdoc.getChildText("cProd", xmlNamespace), rootdoc.getChildText("NCM", xmlNamespace),
						rootdoc.getChildText("CFOP", xmlNamespace), rootdoc.getChildText("uCom", xmlNamespace),
						rootdoc.getChildText("xProd", xmlNamespace), strParametros);
			}		

		} catch (Exception e) {
			return e instanceof TelleviaException ? ((TelleviaException) e).getCode() : -1;
		}

		return intRet;
	}
	
	/**
	 * Removes the whole item line and rewrites the persistence only if the removal returned 1.
	 */
	public int fnCancelarItemNFCePersistencia(String pszNumItem) {

		if ((fnVerificarEstadoNota(62) != 1))
			throw new TelleviaException(fnVerificarEstadoNota(62), "NFCe fora do estado necessario para cancelar itens");

		try{

			int intRet = objPersistenciaAuxiliar.fnRemoverLinhaPersistencia("02", pszNumItem);
			
			if (intRet == 1)
				intRet = objPersistenciaAuxiliar.fnAtualizarPersistencia(context);

			return intRet;
		}catch(TelleviaException e){
			throw e;
		}
	}
	
	/**
	 * Removes pszQtd units from an item, keeping at least some quantity. Removing everything needs
	 * a full item cancel. An empty item number means the last item.
	 */
	public int fnCancelarItemParcialNFCePersistencia(String pszNumItem, String pszQtd) {

		if ((fnVerificarEstadoNota(63) != 1))
			throw new TelleviaException(fnVerificarEstadoNota(63), "NFCe fora do estado necessario para cancelar itens parcialmente");

		if (fnTaVazio(pszNumItem))
			pszNumItem = getContadorItens2String();

		// Outside the try. A non-numeric pszNumItem fails here with NumberFormatException.
		if (Integer.parseInt(pszNumItem) > getContadorItens())
			throw new TelleviaException(-11, "pszNumItem e maior que o total de itens");

		try{
			int intRet;
			double dblQtdRetirada, dblVlrProd;
			String strVPROD;

			// pszQtd goes through fnTratarSeparadorDecimais before parsing, while persisted values
			// are parsed directly with Double.valueOf.
			dblQtdRetirada = Double.valueOf(fnTratarSeparadorDecimais(pszQtd));

			// "0", "00" and "000" pass the range check above and are treated here as the last
			// item, like an empty value.
			if (fnTaVazio(pszNumItem) || (pszNumItem.equals("0")) || (pszNumItem.equals("00")) || (pszNumItem.equals("000")))
				pszNumItem = getContadorItens2String();

			double dblQtdAtual = Double.valueOf(objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", pszNumItem, "qCom"));

			// The amount removed must be strictly less than the current quantity, e.g. 3 in stock
			// with 3 requested is rejected with -31.
			if (dblQtdRetirada >= dblQtdAtual)
				throw new TelleviaException(-31, "Quantidade informada maior ou igual a existente na persistencia");

			// Worked example: qCom 3.0000 and pszQtd 1 give 2.0000. With vUnCom 2.50 the new vProd
			// is 2 × 2.50 = 5.00.
			double dblNovaQtd = dblQtdAtual - dblQtdRetirada;

			String strQtd = fnFormatarValor("%.4f", dblNovaQtd);

			String strVUnCom = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", pszNumItem, "vUnCom");

			if (!fnTaVazio(strVUnCom))
				dblVlrProd = Double.valueOf(strVUnCom);
			else
				dblVlrProd = 0;

			dblVlrProd = (dblNovaQtd * dblVlrProd);

			// vProd is stored with two decimals, rounded or truncated by arredondarTruncar using
			// the context.
			dblVlrProd = arredondarTruncar(dblVlrProd, 2, context);

			strVPROD = fnFormatarValor("%.2f", dblVlrProd);

			intRet = objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", pszNumItem, "vProd", strVPROD);

			// Quantities are rewritten only after vProd was accepted. qCom and qTrib are kept
			// equal.
			if (intRet == 1) {

				objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", pszNumItem, "qCom", strQtd);
				objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", pszNumItem, "qTrib", strQtd);

				double dblDesconto, dblAcrescimo, dblICMS;
				
				String strStringDesconto =  objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", pszNumItem, "vDesc");

				if (!fnTaVazio(strStringDesconto)) {					
					dblDesconto = Double.valueOf(strStringDesconto);
				} else {					
					dblDesconto = 0;
				}
				
				String strStringAcrescimo = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", pszNumItem, "vOutro");
				
				if (!fnTaVazio(strStringAcrescimo)) {					
					dblAcrescimo = Double.valueOf(strStringAcrescimo);
				} else {					
					dblAcrescimo = 0;
				}				

				// Tax base is vProd + vOutro - vDesc, e.g. 5.00 + 0 - 0.50 = 4.50. A missing
				// discount or surcharge counts as 0.
				dblICMS = dblVlrProd + dblAcrescimo - dblDesconto;

				// Persistence is rewritten only when the taxes were recalculated successfully.
				intRet = fnAtualizarImpostos(pszNumItem, dblICMS);

				if (intRet == 1) {
					intRet = objPersistenciaAuxiliar.fnAtualizarPersistencia(context);
				}
			}

			return intRet;
		}catch(TelleviaException e){
			throw e;
		}
	} 

	/**
	 * Zeroes the discount or surcharge of an item and recalculates its taxes. pszTpDescAcres must
	 * be exactly "DESCONTO" or "ACRESCIMO". Any other value returns -1 without changes. An empty
	 * item number means the last item.
	 */
	public int fnCancelarDescAcresItemPersistencia(String pszNumItem, String pszTpDescAcres) {

		
		if ((fnVerificarEstadoNota(64) != 1))
			throw new TelleviaException(fnVerificarEstadoNota(64), "NFCe fora do estado necessario para cancelar desconto/acrescimo dos itens");

		int intRet;

		try{

			double dblDesconto = 0, dblAcrescimo = 0, dblVlrProd = 0, dblICMS;
			String strValor;

			if (fnTaVazio(pszNumItem))
				pszNumItem = getContadorItens2String();

			String strVProd = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", pszNumItem, "vProd");
			if (!fnTaVazio(strVProd))
				dblVlrProd = Double.valueOf(strVProd);

			if (pszTpDescAcres.equals("DESCONTO")) {
				strValor = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", pszNumItem, "vDesc");
				// A stored value of zero is rejected with -21. An empty stored value is not
				// rejected and is still written as "0.00".
				if (!fnTaVazio(strValor)){
					if (Double.valueOf(strValor) == 0)
						throw new TelleviaException(-21, "Nao existe desconto a ser cancelado");
				}
				intRet = objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", pszNumItem, "vDesc", "0.00");
				strValor = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", pszNumItem, "vOutro");
				dblAcrescimo = fnTaVazio(strValor) ? 0 : Double.valueOf(strValor);

			} else if (pszTpDescAcres.equals("ACRESCIMO")) {
				strValor = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", pszNumItem, "vOutro");
				if (!fnTaVazio(strValor)){
					if (Double.valueOf(strValor) == 0)
						throw new TelleviaException(-21, "Nao existe acrescimo a ser cancelado");
				}
				intRet = objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", pszNumItem, "vOutro", "0.00");
				strValor = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", pszNumItem, "vDesc");
				dblDesconto = fnTaVazio(strValor) ? 0 : Double.valueOf(strValor);
			}else{
				intRet = -1;
			}

			// The base keeps the item's other adjustment (the surcharge when the discount is
			// cancelled, and the reverse).
			if (intRet == 1) {
				/*
				 * ---------- REALIZA A PERSISTENCIA DOS IMPOSTOS REFERENTES AO
				 * ITEM ----------
				 */
				dblICMS = dblVlrProd + dblAcrescimo - dblDesconto;

				intRet = fnAtualizarImpostos(pszNumItem, dblICMS);

				if (intRet == 1) {
					intRet = objPersistenciaAuxiliar.fnAtualizarPersistencia(context);
				}

			}

			return intRet;
		}catch(TelleviaException e){
			throw e;
		}
	}


    
    public int fnLancarDescAcresItemNFCePersistencia(String nItem, String cAcrescimoDesconto, String nValor)
    {
        // 65 = modelo NFCe, 1 = nota em venda
        if(fnVerificarEstadoNota(65) != 1)
        {
            // The state is read again only to carry its code in the exception.
            int erro = fnVerificarEstadoNota(65);
            throw new TelleviaException(erro,"NFCe fora do estado necessario para lancar desconto/acrescimo nos itens");
        }
        else
        {
            try
            {
                // Tratar o valor caso use separador decimal
                nValor = fnTratarSeparadorDecimais(nValor);
                
                // Busca o valor do produto, seu desconto e seu acrescimo, atribuindo valor caso seja vazio
                String sVProduto = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", nItem, "vProd"), sVDesconto, sVAcrescimo;
                double dVProduto, dVDesconto, dVAcrescimo, dValorAplicado = 0;
                
                // Empty fields count as 0, so a missing vProd makes any positive value fail the
                // check below.
                if(!fnTaVazio(sVProduto))
                {
                    dVProduto = Double.valueOf(sVProduto);
                }
                else
                {
                    dVProduto = 0;
                }
                
                sVDesconto = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", nItem, "vDesc");
                if(!fnTaVazio(sVDesconto))
                {
                    dVDesconto = Double.valueOf(sVDesconto);
                }
                else
                {
                    dVDesconto = 0;
                }
                
                sVAcrescimo = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", nItem, "vOutro");
                if(!fnTaVazio(sVAcrescimo))
                {
                    dVAcrescimo = Double.valueOf(sVAcrescimo);
                }
                else
                {
                    dVAcrescimo = 0;
                }
                
                // Verifica o tipo do valor e o atribui ao valor a ser aplicado
                if(cAcrescimoDesconto.contains("$"))
                {
                    // If the type has neither "$" nor "%", the applied value stays 0.
                    dValorAplicado = Double.valueOf(nValor);
                }
                else
                {
                    if(cAcrescimoDesconto.contains("%"))
                    {
                        // A percentage applies to the stored product value, e.g. nValor "10" on
                        // vProd 50.00 gives 5.00.
                        dValorAplicado = ((Double.valueOf(nValor)/100)*dVProduto);
                    }
                }
                
                // Verifica se ha erro no desconto/acrescimo
                if(dValorAplicado >= dVProduto)
                {
                    // A value equal to the product value is also rejected, so the item never ends
                    // at zero or below.
                    throw new TelleviaException(-35, "Desconto/Acrescimo nao pode ser maior que o valor do item");
                }
                 
                // Efetua o acrescimo/desconto
                int iRetorno = -1;
                String nValorAplicado;
                // "D" is tested before "A", so a type holding both is treated as a discount. With
                // neither letter, nothing is written and -1 is returned.
                if(cAcrescimoDesconto.contains("D"))
                {
                    // Only one discount per item. Any positive stored vDesc makes the call fail
                    // with -20 instead of adding to it.
                    if(!(dVDesconto > 0))
                    {
                        dVDesconto = arredondarTruncar(dValorAplicado,2,context);
                        nValorAplicado = fnFormatarValor("%.2f",dVDesconto);
                        iRetorno = objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", nItem, "vDesc", nValorAplicado);
                    }
                    else
                    {
                        throw new TelleviaException(-20, "Item ja possui desconto");
                    }
                }
                else
                {
                    if(cAcrescimoDesconto.contains("A"))
                    {
                        if(!(dVAcrescimo > 0))
                        {
                            dVAcrescimo = arredondarTruncar(dValorAplicado,2,context);
                            nValorAplicado = fnFormatarValor("%.2f",dVAcrescimo);
                            iRetorno = objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", nItem, "vOutro", nValorAplicado);
                        }
                        else
                        {
                            throw new TelleviaException(-20, "Item ja possui acrescimo");
                        }
                    }
                }
                                
                // Each step runs only if the previous one returned 1. Otherwise that step's code
                // is returned.
                if(iRetorno == 1)
                {
                    // Efetua o tratamento dos impostos
                    iRetorno = fnAtualizarImpostos(nItem,(dVProduto+dVAcrescimo-dVDesconto));
                    if(iRetorno == 1)
                    {
                        // Atualiza persistencia
                        iRetorno = objPersistenciaAuxiliar.fnAtualizarPersistencia(context);
                    }                        
                }
                
                return iRetorno;
            }
            catch(TelleviaException excessao)
            {
                throw excessao;
            }
        }
    }

/**
 * Works out the NFC-e totals from the items kept in the auxiliary persistence and writes them
 * back.
 */


	/**
	 * <b>Descricao: </b><br>
	 * Aplica o desconto/acréscimo aos itens, calcula os totais da NFC-e
	 * e grava esses dados em persistência.<br>
	 * <br>
	 * 
	 * @param parametros
	 *            Array de strings contendo os parâmetros na ordem abaixo:<br>
	 *            <tt>
	 *            <ul>
	 *            <li>0. pszTipoDescAcresc - "A" para acréscimo, "D" para desconto;
	 *            com "%" o valor é percentual.</li>
	 *            <li>1. pszValorDescAcresc - valor do desconto/acréscimo.</li>
	 *            </ul>
	 *            </tt>
	 * @return retorno da gravação da persistência
	 * @throws TelleviaException
	 */
	public int fnTotalizarNFCePersistencia(String[] parametros) throws TelleviaException {
		int iRetorno;

		// The note must be in the state for which this check returns 1. Any other result becomes
		// the exception's error code.
		if (fnVerificarEstadoNota(3) != 1) {
			iRetorno = fnVerificarEstadoNota(3);
			throw new TelleviaException(iRetorno, "NFCe fora do estado necessario para totalizar");
		}

		if (getTotalItens() < 1) {
			throw new TelleviaException(-133, "Nao ha itens a serem totalizados");
		}

		try {
			// Any empty entry fails with -99. Entries 0 and 1 are read below.
			for (int i = 0; i < parametros.length; i++) {
				if (fnTaVazio(parametros[i])) {
					throw new TelleviaException(-99, "Erro na quantidade de parametros informados");
				}
			}

			for (int i = 0; i < parametros.length; i++) {
				// This rewrites the caller's array in place. It must run before the Double.valueOf
				// below so the value can be parsed.
				parametros[i] = fnTratarSeparadorDecimais(parametros[i]);
			}

			if(Double.valueOf(parametros[1]) < 0 ){
				throw new TelleviaException(-99, "Parametro com valor negativo");
			}


			String[] pStrNomes = { "pszTipoDescAcresc", "pszValorDescAcresc" };
			// The type must be exactly two characters long, and the value 1 to 15 characters long.
			int[] pIntTamMaximo = { 2, 15 };
			int[] pIntTamMinimo = { 2, 1 };

			if (fnValidarParametro(pStrNomes, parametros, pIntTamMinimo, pIntTamMaximo) != 1) {
				iRetorno = fnValidarParametro(pStrNomes, parametros, pIntTamMinimo, pIntTamMaximo);
				throw new TelleviaException(iRetorno, "Erro ao validar parametros da totalizacao");
			}

			// With SAT enabled, the work is handed off after validation and before any item is
			// changed. The state update at the end of this method is not reached on that path.
			if (pesquisarValor("CONFIGURACAO\\HabilitarSAT", 1, context).equals("1")) {
				return fnTotalizarSATPersistencia(parametros);
			}

			int numItens = getContadorItens();

			double vProd = 0.0;
			double vFrete = 0.0;
			double vSeg = 0.0;
			double vDesc = 0.0;
			double vII = 0.0;
			double vIPI = 0.0;
			double vPIS = 0.0;
			double vCOFINS = 0.0;
			double vOutro = 0.0;
			double vTotTrib = 0.0;
			double cRegTrib = 0;

			double vServ = 0.0;
			double vDescISS = 0.0;
			double vOutroISS = 0.0;

			double vItem = 0.0;
			String strItem = "";

			double vBCICMS = 0.0;
			double vICMS = 0.0;
			double vICMSDeson = 0.0;
			double vBCST = 0.0;
			double vST = 0.0;
			double vDescAcresc = 0.0;
			double vDescAcrescItem = 0.0;


			// Adds up every item's net value (vProd + vOutro - vDesc) before any adjustment. A
			// field that is not stored counts as 0.0.
			for (int i = 1; i <= numItens; i++) {
				strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vProd");
				vProd = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
				strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDesc");
				vDesc = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
				strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
				vOutro = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;

				vItem += vProd + vOutro - vDesc;
			}

			vDescAcresc = Double.valueOf(parametros[1]);
			boolean aplicarDescAcresc = vDescAcresc > 0;
			if (aplicarDescAcresc) {
				if (parametros[0].trim().contains("%") == true) {

				} else {
					// An absolute amount is turned into a percentage of the summed net value: 5.00
					// over 200.00 gives 2.5. A net total of zero gives Infinity, and the check
					// below rejects that with -35.
					vDescAcresc = (vDescAcresc * 100) / vItem;
				}

				// Only values above 100 percent are rejected; exactly 100 is accepted.
				if (vDescAcresc > 100) {
					throw new TelleviaException(-35, "Desconto/Acrescimo nao pode ser igual ou maior que o valor total");
				}

				vDescAcresc = vDescAcresc / 100;
				// sobra is the whole amount still to spread, at two decimals: 2.5% of 200.00 gives
				// 5.00.
				double sobra = arredondarTruncar(vItem * vDescAcresc, 2, context);

				// distribui o desconto/acrescimo proporcionalmente entre os itens
				int itemMaxDesc = 0;
				double vMaxDesc = 0;
				for (int i = 1; i <= numItens; i++) {
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vProd");
					vProd = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDesc");
					vDesc = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
					vOutro = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;

					vItem = vProd + vOutro - vDesc;

					// Every item uses the same fraction of its own net value, so an item worth
					// 50.00 of the 200.00 takes 1.25 of the 5.00.
					vDescAcrescItem = arredondarTruncar(vItem * vDescAcresc, 2, context);

					// Once less than one cent remains, the loop stops and the remaining items get
					// nothing.
					if (sobra >= 0.01) {
						if (vDescAcrescItem > sobra) {
							vDescAcrescItem = arredondarTruncar(sobra, 2, context);
						}
						// "A" is checked before "D", so a type that contains both letters is
						// handled as an acréscimo.
						if (parametros[0].trim().contains("A")) {
							sobra = sobra - vDescAcrescItem;

							vOutro = vOutro + vDescAcrescItem;
							strItem = fnFormatarValor("%.2f", vOutro);
							objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", i + "", "vOutro", strItem);
						} else if (parametros[0].trim().contains("D")) {
							sobra = (sobra - vDescAcrescItem);

							vDesc = vDesc + vDescAcrescItem;
							strItem = fnFormatarValor("%.2f", vDesc);
							objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", i + "", "vDesc", strItem);
						}

						if (vDescAcrescItem > vMaxDesc) {
							vMaxDesc = vDescAcrescItem;
							itemMaxDesc = i;
						}
					} else {
						break;
					}
				}

				// o residuo do arredondamento vai para o item de maior parcela
				if (sobra > 0) {
					int item = itemMaxDesc;
					// When no item took a share, the leftover goes instead to the first item whose
					// vProd is greater than the leftover.
					if (itemMaxDesc < 1) {
						for (int i = 1; i <= numItens; i++) {
							strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vProd");
							if(fnTaVazio(strItem)){
								continue;
							} else {
								vProd = Double.valueOf(strItem);
								if (vProd > sobra) {
									item = i;
									break;
								}
							}
						}
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", item + "", "vProd");
					vProd = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", item + "", "vDesc");
					if (!fnTaVazio(strItem)) {
						vDesc = Double.valueOf(strItem);
					}
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", item + "", "vOutro");
					vOutro = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;

					// The leftover is added to the chosen item's vDesc (a surcharge's to its vOutro), so the item
					// amounts together reach the whole.
					if (parametros[0].trim().contains("D")) {
						vDesc = vDesc + sobra;
						strItem = fnFormatarValor("%.2f", vDesc);							
						objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", item + "", "vDesc", strItem);
					} else if (parametros[0].trim().contains("A")) {
						vOutro = vOutro + sobra;
						strItem = fnFormatarValor("%.2f", vOutro);	
						objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", item + "", "vOutro", strItem);

					}
				}
			}

			// A vDesc or vOutro that ends at exactly zero is removed from the item. Every read
			// here treats a missing field as 0.0.
			for (int i = 1; i <= numItens; i++) {

				strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDesc");
				vDesc = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
				strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
				vOutro = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;


				if(vDesc == 0.0){
					objPersistenciaAuxiliar.fnRemoverValorPersistencia("02", i + "", "vDesc");

				}
				if(vOutro == 0.0){
					objPersistenciaAuxiliar.fnRemoverValorPersistencia("02", i + "", "vOutro");
				}				
			}

			// Taxes are recalculated from each item's new net value, and only when an amount was
			// spread. This runs after the leftover and the zero cleanup, so the values it reads
			// are final.
			if (aplicarDescAcresc) {
				for (int i = 1; i <= numItens; i++) {
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vProd");
					vProd = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDesc");
					vDesc = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
					vOutro = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;

					vItem = vProd + vOutro - vDesc;

					// A cancelled item leaves its number empty: it has no taxes to recompute.
					if (!fnTaVazio(objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("02", i + "")) && fnAtualizarImpostos(i + "", vItem) != 1) {
						throw new TelleviaException(-133, "Erro ao atualizar impostos do item " + i);
					}
				}
			}

			for (int i = 1; i <= numItens; i++) {
				objPersistenciaAuxiliar.fnRemoverValorPersistencia("02", i + "", "leiImpostoFederal");
				objPersistenciaAuxiliar.fnRemoverValorPersistencia("02", i + "", "leiImpostoEstadual");
				objPersistenciaAuxiliar.fnRemoverValorPersistencia("02", i + "", "leiImpostoMunicipal");
			}
			
			// Saves the item changes before the totals pass reads each item's whole line.
			objPersistenciaAuxiliar.fnAtualizarPersistencia(context);

			String strLinhaItem = "";

			// Slots 28 to 31 are filled only when VersaoNT is 400 or higher; otherwise they stay
			// null.
			String[] strParametros = new String[32];

			// VersaoNT must hold an integer. Otherwise parseInt below throws
			// NumberFormatException, which the TelleviaException catch does not intercept.
			String versaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);

			String dCompet = "";

			double vNF = 0.0;
			vProd = 0.0;
			vDesc = 0.0;
			vOutro = 0.0;
			vBCICMS = 0.0;
			vICMS = 0.0;
			vPIS = 0.0;
			vCOFINS = 0.0;

			double vFCPST = 0.0;

			double vBCISSQN = 0.0;
			double vISSQN = 0.0;
			double vPISISS = 0.0;
			double vCOFINSISS = 0.0;

			double vDescIncond = 0.0;
			double vDescCond = 0.0;
			double vDeducao = 0.0;
			double vISSRet = 0.0;

			double vFCP = 0.0;
			double vFCPSTRet = 0.0;

			double vIPIDev = 0.0;
			
			for (int i = 1; i <= numItens; i++) {
				strLinhaItem = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("02", i + "");

				// A line that contains "ICMS" is totalled as goods even if it also mentions ISSQN.
				// Only lines without it reach the ISSQN branch.
				if (strLinhaItem.contains("ICMS") == true) {
					strLinhaItem = fnRetornarValorTagXML(strLinhaItem, "ICMS");

					// Items under ICMS30, ICMS40, ICMS60, ICMSSN102 or ICMSSN500 add nothing to
					// the ICMS base. Other items add their vBC tag, or their net value when that
					// tag is empty.
					if(!strLinhaItem.contains("ICMS30") && !strLinhaItem.contains("ICMS40") && !strLinhaItem.contains("ICMS60")
					&& !strLinhaItem.contains("ICMSSN102") && !strLinhaItem.contains("ICMSSN500"))	{
						strItem = fnRetornarValorTagXML(strLinhaItem, "vBC");

						if (!fnTaVazio(strItem)) {
							vBCICMS += Double.valueOf(strItem);
						}
						else{
							strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vProd");
							double vProdItem = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
							strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDesc");
							double vDescItem = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
							strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
							double vOutroItem = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;

							vBCICMS += (vProdItem + vOutroItem) - vDescItem;
						}						
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vICMS");
					if (!fnTaVazio(strItem)) {
						vICMS += Double.valueOf(strItem);
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vICMSDeson");
					if (!fnTaVazio(strItem)) {
						vICMSDeson += Double.valueOf(strItem);
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vBCST");
					if (!fnTaVazio(strItem)) {
						vBCST += Double.valueOf(strItem);
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vICMSST");
					if (!fnTaVazio(strItem)) {
						vST += Double.valueOf(strItem);
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vProd");
					if (!fnTaVazio(strItem)) {
						vProd += Double.valueOf(strItem);
					}
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vFrete");
					if (!fnTaVazio(strItem)) {
						vFrete += Double.valueOf(strItem);
					}
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDesc");
					if (!fnTaVazio(strItem)) {
						vDesc += Double.valueOf(strItem);
					}
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vPIS");
					if (!fnTaVazio(strItem)) {
						vPIS += Double.valueOf(strItem);
					}
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vCOFINS");
					if (!fnTaVazio(strItem)) {
						vCOFINS += Double.valueOf(strItem);
					}
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
					if (!fnTaVazio(strItem)) {
						vOutro += Double.valueOf(strItem);
					}
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vTotTrib");
					if (!fnTaVazio(strItem)) {
						vTotTrib += Double.valueOf(strItem);
				    }
					// FCP and returned-IPI amounts are summed only for VersaoNT 400 and higher,
					// matching the slots written below.
					if(Integer.parseInt(versaoNT) >= 400 ){
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vFCP");
						if (!fnTaVazio(strItem)) {
								vFCP+= Double.valueOf(strItem);	
							}
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vFCPST");
						if (!fnTaVazio(strItem)) {
								vFCPST+= Double.valueOf(strItem);
							}
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vFCPSTRet");
						if (!fnTaVazio(strItem)) {
								vFCPSTRet+= Double.valueOf(strItem);
							}
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vIPIDevol");
						if (!fnTaVazio(strItem)) {
							vIPIDev+= Double.valueOf(strItem);
							}
					}
				} else if (strLinhaItem.contains("ISSQN") == true) {
					// A service item's vProd goes into vServ, and its discount and other charges
					// into vDescISS and vOutroISS, so they stay out of the goods totals.
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vProd");
					if(!fnTaVazio(strItem)){
						vServ += Double.valueOf(strItem);
					}
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vProd");
					double vProdItem = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDesc");
					double vDescItem = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
					double vOutroItem = (!fnTaVazio(strItem)) ? Double.valueOf(strItem) : 0.0;

					// getvBCISSQN is indexed from zero, while persisted items are numbered from
					// one.
					strItem = getvBCISSQN(i - 1);
					if (!fnTaVazio(strItem)) {
						vBCISSQN += Double.valueOf(strItem);
					} else {
						vBCISSQN += (vProdItem + vOutroItem) - vDescItem;
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vISSQN");
					if (!fnTaVazio(strItem)) {
						vISSQN += Double.valueOf(strItem);
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vPIS");
					if (!fnTaVazio(strItem)) {
						vPISISS += Double.valueOf(strItem);
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vCOFINS");
					if (!fnTaVazio(strItem)) {
						vCOFINSISS += Double.valueOf(strItem);
					}

					// dCompet is today's date and is set only when at least one ISSQN item exists;
					// otherwise the tag is written with an empty value.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					dCompet = df.format(new Date(System.currentTimeMillis()));
					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDeducao");
					if (!fnTaVazio(strItem)) {
						vDeducao += Double.valueOf(strItem);
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
					if (!fnTaVazio(strItem)) {
						Double.valueOf(strItem);
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDescIncond");
					if (!fnTaVazio(strItem)) {
						vDescIncond += Double.valueOf(strItem);
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDescCond");
					if (!fnTaVazio(strItem)) {
						vDescCond += Double.valueOf(strItem);
					}

					strItem = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vISSRet");
					if (!fnTaVazio(strItem)) {
						vISSRet += Double.valueOf(strItem);
					}

					vDescISS += vDescItem;
					vOutroISS += vOutroItem;
				}
			}

			// vSeg, vII and vIPI stay at 0.0 in this method. Example: vProd 100.00, vDesc 5.00,
			// vServ 50.00 and vDescISS 2.00 give vNF 143.00.
			vNF = (vProd - vDesc - vICMSDeson + vST + vFCPST + vFrete + vSeg + vOutro + vII + vIPI + vServ - vDescISS + vOutroISS);

			strParametros[0] = "ICMSTotvBC" + D_CERQUILHA + fnFormatarValor("%.2f", vBCICMS);
			strParametros[1] = "ICMSTotvICMS" + D_CERQUILHA + fnFormatarValor("%.2f", vICMS);
			strParametros[2] = "ICMSTotvICMSDeson" + D_CERQUILHA + fnFormatarValor("%.2f", vICMSDeson);
			strParametros[3] = "ICMSTotvBCST" + D_CERQUILHA + fnFormatarValor("%.2f", vBCST);
			strParametros[4] = "ICMSTotvST" + D_CERQUILHA + fnFormatarValor("%.2f", vST);
			strParametros[5] = "ICMSTotvProd" + D_CERQUILHA + fnFormatarValor("%.2f", vProd);
			strParametros[6] = "ICMSTotvFrete" + D_CERQUILHA + fnFormatarValor("%.2f", vFrete);
			strParametros[7] = "ICMSTotvSeg" + D_CERQUILHA + fnFormatarValor("%.2f", vSeg);
			// The total discount tag and the total other-charges tag both combine goods and
			// service amounts.
			strParametros[8] = "ICMSTotvDesc" + D_CERQUILHA + fnFormatarValor("%.2f", vDesc + vDescISS);
			strParametros[9] = "ICMSTotvII" + D_CERQUILHA + fnFormatarValor("%.2f", vII);
			strParametros[10] = "ICMSTotvIPI" + D_CERQUILHA + fnFormatarValor("%.2f", vIPI);
			strParametros[11] = "ICMSTotvPIS" + D_CERQUILHA + fnFormatarValor("%.2f", vPIS);
			strParametros[12] = "ICMSTotvCOFINS" + D_CERQUILHA + fnFormatarValor("%.2f", vCOFINS);
			strParametros[13] = "ICMSTotvOutro" + D_CERQUILHA + fnFormatarValor("%.2f", vOutro + vOutroISS);
			strParametros[14] = "ICMSTotvNF" + D_CERQUILHA + fnFormatarValor("%.2f", vNF);
			strParametros[15] = "ICMSTotvTotTrib" + D_CERQUILHA + fnFormatarValor("%.2f", vTotTrib);
			strParametros[16] = "ISSQNTotvServ" + D_CERQUILHA + fnFormatarValor("%.2f", vServ);
			strParametros[17] = "ISSQNTotvBC" + D_CERQUILHA + fnFormatarValor("%.2f", vBCISSQN);
			strParametros[18] = "ISSQNTotvISS" + D_CERQUILHA + fnFormatarValor("%.2f", vISSQN);
			strParametros[19] = "ISSQNTotvPIS" + D_CERQUILHA + fnFormatarValor("%.2f", vPISISS);
			strParametros[20] = "ISSQNTotvCOFINS" + D_CERQUILHA + fnFormatarValor("%.2f", vCOFINSISS);
			strParametros[21] = "ISSQNTotdCompet" + D_CERQUILHA + dCompet;
			strParametros[22] = "ISSQNTotvDeducao" + D_CERQUILHA + fnFormatarValor("%.2f", vDeducao);
			strParametros[23] = "ISSQNTotvOutro" + D_CERQUILHA + fnFormatarValor("%.2f", 0.0);
			strParametros[24] = "ISSQNTotvDescIncond" + D_CERQUILHA + fnFormatarValor("%.2f", vDescIncond);
			strParametros[25] = "ISSQNTotvDescCond" + D_CERQUILHA + fnFormatarValor("%.2f", vDescCond);
			strParametros[26] = "ISSQNTotvISSRet" + D_CERQUILHA + fnFormatarValor("%.2f", vISSRet);
			strParametros[27] = "ISSQNTotcRegTrib" + D_CERQUILHA + fnFormatarValor("%.2f", cRegTrib);
			
			if(Integer.parseInt(versaoNT) >= 400 ){
			strParametros[28] = "ICMSTotvFCP" + D_CERQUILHA + fnFormatarValor("%.2f", vFCP);
			strParametros[29] = "ICMSTotvFCPST" + D_CERQUILHA + fnFormatarValor("%.2f", vFCPST);
			strParametros[30] = "ICMSTotvFCPSTRet" + D_CERQUILHA + fnFormatarValor("%.2f", vFCPSTRet);
			strParametros[31] = "ICMSTotvIPIDevol" + D_CERQUILHA + fnFormatarValor("%.2f",  vIPIDev);
			}	

			// The method returns this code. The extended info and the state below are set whatever
			// its value.
			iRetorno = objPersistenciaAuxiliar.fnGerarPersistencia(strParametros, 3, context);

				setInfoEstendida(8, fnFormatarValor("%.2f", vBCICMS) + ";" + fnFormatarValor("%.2f", vICMS) + ";"
						+ fnFormatarValor("%.2f", vPIS) + ";" + fnFormatarValor("%.2f", vCOFINS));

				setInfoEstendida(1, fnFormatarValor("%.2f", vNF));

				setInfoEstendida(9, fnFormatarValor("%.2f", vTotTrib));

				fnLimparvBC();

		} catch (TelleviaException e) {
			throw e;
		}

		// Reached only on the non-SAT path.
		RegAlterarValor("CONFIGURACAO\\EstadoCFe", "3", 1, context);
		return iRetorno;
	}

	

/**
 * Totals a SAT sale from the item records kept under "02", optionally spreading one discount or
 * surcharge over every item, and writes the totals group.
 */

    /**
     * The only reader and writer of persisted item and total data in this class. Every step below
     * sees earlier edits made through it.
     */


    ///////////////////////////////////////////// ABAIXO SAT /////////////////////////////////////////////

    public int fnTotalizarSATPersistencia(String[] strParametros) throws TelleviaException {
        int intRetorno = 1;

        try {

            // Normalizes the caller's array in place. Parameter 0 holds the type flags and
            // parameter 1 the amount. Both must exist, and a non-numeric amount throws
            // NumberFormatException, which is not caught here.
            for (int i = 0; i < strParametros.length; i++) {
                strParametros[i] = fnTratarSeparadorDecimais(strParametros[i]);
            }

            int intContadorItens = getContadorItens();
            String strVProd;
            String strVDesc;
            String strVOutro;
            double dblVProd;
            double dblVDesc;
            double dblVOutro;
            double dblVProdTotal = 0;
            double dblVDescTotal = 0;
            double dblVOutroTotal = 0;
            double dblVNF = 0;

            double dblTotalTributos = 0.0;

            //SOMAR O VALOR DOS ITENS PARA CALCULAR O PERCENTUAL
            for (int i = 1; i <= intContadorItens; i++) {
                // Items are numbered from 1 to getContadorItens(), keyed as strings. A missing
                // vProd, vDesc or vOutro counts as 0.0.
                strVProd = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vProd");
                dblVProd = !fnTaVazio(strVProd) ? Double.valueOf(strVProd) : 0.0;

                strVDesc = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDesc");
                dblVDesc = !fnTaVazio(strVDesc) ? Double.valueOf(strVDesc) : 0.0;

                strVOutro = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
                dblVOutro = !fnTaVazio(strVOutro) ? Double.valueOf(strVOutro) : 0.0;

                // Each item is brought to 2 decimals before it is added. For example, three items
                // of 3.333 add up to 9.99, not to whatever 9.999 would give.
                dblVProdTotal += arredondarTruncar(dblVProd + dblVOutro - dblVDesc, 2, context);
            }

            // Zero vDesc and vOutro entries are removed before any adjustment, so later reads of
            // them return 0.0.
            for (int i = 1; i <= intContadorItens; i++) {
                strVDesc = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDesc");
                dblVDesc = !fnTaVazio(strVDesc) ? Double.valueOf(strVDesc) : 0.0;

                if (dblVDesc == 0.0) {
                    objPersistenciaAuxiliar.fnRemoverValorPersistencia("02", i + "", "vDesc");
                }

                strVOutro = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
                dblVOutro = !fnTaVazio(strVOutro) ? Double.valueOf(strVOutro) : 0.0;

                if (dblVOutro == 0.0) {
                    objPersistenciaAuxiliar.fnRemoverValorPersistencia("02", i + "", "vOutro");
                }
            }

            //DESCONTO OU ACRESCIMO
            if (Double.valueOf(strParametros[1]) > 0.0) {
                //Calcular o percentual para cada item
                double dblValorPerc = Double.valueOf(strParametros[1]);

                // Without "%", the amount is turned into a percentage of the item sum. For
                // example, 10 on a 200.00 sale gives 5%. With a zero item sum this gives Infinity,
                // which the next check rejects.
                if (!strParametros[0].contains("%")) {
                    dblValorPerc = (dblValorPerc * 100.0) / dblVProdTotal;
                }

                // Only values above 100 are rejected. Exactly 100% passes.
                if (dblValorPerc > 100.0) {
                    throw new TelleviaException(-35, "Desconto/Acrescimo nao pode ser igual ou maior que o valor total");
                }

                // Any type containing "D" is a discount. Every other type is a surcharge.
                if (strParametros[0].contains("D")) {
                    dblVDescTotal = arredondarTruncar(dblVProdTotal * (dblValorPerc / 100.0), 2, context);
                } else {
                    dblVOutroTotal = arredondarTruncar(dblVProdTotal * (dblValorPerc / 100.0), 2, context);
                }

                // The header discount or surcharge comes from the overall sum, while items are
                // adjusted one by one below. Per-item rounding can therefore differ by cents from
                // this total. With 200.00 and 5% D, vNF is 190.00.
                dblVNF = dblVProdTotal - dblVDescTotal + dblVOutroTotal;
                //Calcular o acerto para cada item

                for (int i = 1; i <= intContadorItens; i++) {
                    strVProd = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vProd");
                    dblVProd = !fnTaVazio(strVProd) ? Double.valueOf(strVProd) : 0.0;

                    strVDesc = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDesc");
                    dblVDesc = !fnTaVazio(strVDesc) ? Double.valueOf(strVDesc) : 0.0;

                    strVOutro = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
                    dblVOutro = !fnTaVazio(strVOutro) ? Double.valueOf(strVOutro) : 0.0;

                    double dblVDescItem = 0;
                    double dblVOutroItem = 0;

                    double dblTotalItem = arredondarTruncar((dblVProd - dblVDesc + dblVOutro), 2, context);

                    if (strParametros[0].contains("D")) {
                        dblVDescItem = arredondarTruncar(dblTotalItem * (dblValorPerc / 100.0), 2, context);
                    } else {
                        dblVOutroItem = arredondarTruncar(dblTotalItem * (dblValorPerc / 100.0), 2, context);
                    }

                    dblTotalItem = dblTotalItem - dblVDescItem + dblVOutroItem;

                    // Taxes are recalculated on the adjusted item total. A result other than 1
                    // aborts with -133, and items before i keep their in-memory updates. A
                    // cancelled item leaves its number empty: it has no taxes to recompute.
                    if (!fnTaVazio(objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("02", i + "")) && fnAtualizarImpostos(i + "", dblTotalItem) != 1) {
                        throw new TelleviaException(-133, "Erro ao atualizar impostos do item " + i);
                    }

                    // Read after the tax update, so the tax total reflects the adjusted amounts.
                    String strVTotTrib = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vTotTrib");

                    if (!fnTaVazio(strVTotTrib)) {
                        dblTotalTributos += arredondarTruncar(Double.valueOf(strVTotTrib), 2, context);
                    }

                }
            } else {

                // Reached for a zero or negative amount. Items are summed as they are, and no
                // header discount or surcharge is written.
                for (int i = 1; i <= intContadorItens; i++) {

                    strVProd = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vProd");
                    dblVProd = !fnTaVazio(strVProd) ? Double.valueOf(strVProd) : 0.0;

                    strVDesc = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vDesc");
                    dblVDesc = !fnTaVazio(strVDesc) ? Double.valueOf(strVDesc) : 0.0;

                    strVOutro = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vOutro");
                    dblVOutro = !fnTaVazio(strVOutro) ? Double.valueOf(strVOutro) : 0.0;

                    double dblTotalItem = arredondarTruncar(dblVProd - dblVDesc + dblVOutro, 2, context);

                    String strVTotTrib = objPersistenciaAuxiliar.fnRetornarValorPersistencia("02", i + "", "vTotTrib");

                    if (!fnTaVazio(strVTotTrib)) {
                        dblTotalTributos += arredondarTruncar(Double.valueOf(strVTotTrib), 2, context);
                    }

                    dblVNF += dblTotalItem;
                }

                dblVDescTotal = 0;
                dblVOutroTotal = 0;

            }
            // Persists removals and per-item changes before the totals group is generated.
            objPersistenciaAuxiliar.fnAtualizarPersistencia(context);

            // The length must match the number of entries below, or the last j++ overflows. Only
            // vDesc, vOutro, vNF and vTotTrib are computed. The rest are fixed at 0.00.
            String[] strDadosTotal = new String[28];
            int j = 0;

            strDadosTotal[j++] = "ICMSTotvBC" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvICMS" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvICMSDeson" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvBCST" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvST" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvProd" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvFrete" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvSeg" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvDesc" + D_CERQUILHA + fnFormatarValor("%.2f", dblVDescTotal);
            strDadosTotal[j++] = "ICMSTotvII" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvIPI" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvPIS" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvCOFINS" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ICMSTotvOutro" + D_CERQUILHA + fnFormatarValor("%.2f", dblVOutroTotal);
            strDadosTotal[j++] = "ICMSTotvNF" + D_CERQUILHA + fnFormatarValor("%.2f", dblVNF);
            strDadosTotal[j++] = "ICMSTotvTotTrib" + D_CERQUILHA + fnFormatarValor("%.2f", dblTotalTributos);
            strDadosTotal[j++] = "ISSQNTotvServ" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ISSQNTotvBC" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ISSQNTotvISS" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ISSQNTotvPIS" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ISSQNTotvCOFINS" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ISSQNTotdCompet" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ISSQNTotvDeducao" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ISSQNTotvOutro" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ISSQNTotvDescIncond" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ISSQNTotvDescCond" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ISSQNTotvISSRet" + D_CERQUILHA + "0.00";
            strDadosTotal[j++] = "ISSQNTotcRegTrib" + D_CERQUILHA + "0.00";


            intRetorno = objPersistenciaAuxiliar.fnGerarPersistencia(strDadosTotal, 3, context);

            setInfoEstendida(8, fnFormatarValor("%.2f", dblVNF) + ";0.00;0.00;0.00;");
            setInfoEstendida(1, fnFormatarValor("%.2f", dblVNF));
            setInfoEstendida(9, fnFormatarValor("%.2f", dblTotalTributos));

        } catch (TelleviaException e) {
            // Any exception leaves the method here, so the state update below runs only after a
            // full success.
            throw e;
        }

        RegAlterarValor("CONFIGURACAO\\EstadoCFe", "3", 1, context);

        return intRetorno;
    }

    /**
     * Recomputes ICMS or ISSQN, the tax-law line, PIS, COFINS, PISST and COFINSST for one item
     * from valorTotalItem. Each write overwrites intRetorno, so the last write executed decides
     * the result. TelleviaException is thrown without being declared, so it is unchecked.
     */
    private int fnAtualizarImpostos(String strNroItem, double valorTotalItem) {

        String strTagImposto;
        String strLog;
        int intRetorno = -1;

        strLog = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("02", strNroItem);

        // ICMS is checked first. ISSQN is used only when the line has no "ICMS".
        if (strLog.contains("ICMS")) {
            strTagImposto = "ICMS";

            double valorImposto = 0;

            String strTagValor = fnRetornarValorTagXML(strLog, strTagImposto);

            // Only these CSTs prefer the stored base, looked up by a zero-based index. The others
            // always use the item total.
            if (strTagValor.contains("ICMS00") || strTagValor.contains("ICMS20") || strTagValor.contains("ICMS90") || strTagValor.contains("ICMSSN900")) {
                String strVBCIcms = getvBCICMS(Integer.valueOf(strNroItem) - 1);
                valorImposto = !fnTaVazio(strVBCIcms) ? Double.valueOf(strVBCIcms) : valorTotalItem;
            }

            if (strTagValor.contains("ICMS00")) {
                strTagValor = fnAtualizarICMS00(valorImposto, strTagValor);
            } else if (strTagValor.contains("ICMS10")) {
                strTagValor = fnAtualizarICMS10(valorTotalItem, strTagValor);
            } else if (strTagValor.contains("ICMS20")) {
                strTagValor = fnAtualizarICMS20(valorImposto, strTagValor);
            } else if (strTagValor.contains("ICMS30")) {
                strTagValor = fnAtualizarICMS30(valorTotalItem, strTagValor);
            } else if (strTagValor.contains("ICMS40")) {
                // Nothing to recompute here. It counts as success and the remaining taxes are
                // still processed.
                strTagValor = "";
                intRetorno = 1;
            } else if (strTagValor.contains("ICMS51")) {
                strTagValor = fnAtualizarICMS51(valorTotalItem, strTagValor);
                if (fnTaVazio(strTagValor)) {
                    intRetorno = 1;
                }
            } else if (strTagValor.contains("ICMS60")) {
                strTagValor = "";
                intRetorno = 1;
            } else if (strTagValor.contains("ICMS70")) {
                strTagValor = fnAtualizarICMS70(valorTotalItem, strTagValor);
            } else if (strTagValor.contains("ICMS90")) {
                strTagValor = fnAtualizarICMS90(valorImposto, strTagValor);
                if (fnTaVazio(strTagValor)) {
                    intRetorno = 1;
                }
            } else if (strTagValor.contains("ICMSPart")) {
                strTagValor = fnAtualizarICMSPart(valorTotalItem, strTagValor);
            } else if (strTagValor.contains("ICMSSN102")) {
                // Returns at once, so the tax-law line, PIS, COFINS and ST tags of this item are
                // left untouched.
                return 1;
            } else if (strTagValor.contains("ICMSSN201")) {
                strTagValor = fnAtualizarICMSSN201(valorTotalItem, strTagValor);
            } else if (strTagValor.contains("ICMSSN202")) {
                strTagValor = fnAtualizarICMSSN202(valorTotalItem, strTagValor);
            } else if (strTagValor.contains("ICMSSN500")) {
                return 1;
            } else if (strTagValor.contains("ICMSSN900")) {
                strTagValor = fnAtualizarICMSSN900(valorImposto, strTagValor);

                if (fnTaVazio(strTagValor)) {
                    intRetorno = 1;
                }
            } else {
                strTagValor = "";
            }

            String strNomeImposto = "ICMS";

            // An empty result writes nothing. intRetorno stays -1 unless the CST set it to 1 above
            // or a later write sets it.
            if (!fnTaVazio(strTagValor)) {

                intRetorno = objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", strNroItem, strNomeImposto, strTagValor);
                strTagValor = "";
            }

        } else if (strLog.contains("ISSQN")) {
            strTagImposto = "ISSQN";

            String strTagValor = fnRetornarValorTagXML(strLog, strTagImposto);

            String strVBCISSQN = getvBCISSQN(Integer.valueOf(strNroItem) - 1);
            double valorImposto = !fnTaVazio(strVBCISSQN) ? Double.valueOf(strVBCISSQN) : valorTotalItem;

            strTagValor = fnAtualizarISSQN(valorImposto, strTagValor);

            // An empty ISSQN result is a failure, but a later successful write can still overwrite
            // it.
            if (fnTaVazio(strTagValor)) {
                intRetorno = -1;
            } else {
                String strNomeImposto = "ISSQN";

                intRetorno = objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", strNroItem, strNomeImposto, strTagValor);
                strTagValor = "";
            }

        } else {
            // A line with neither tax aborts the whole totalization.
            throw new TelleviaException(-133, "Deve haver ICMS ou ISS na venda do item " + strNroItem);
        }

        String strTagValor = "";
        // Reread after each write so every section starts from the updated line.
        strLog = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("02", strNroItem + "");

        // Here the whole item line is replaced, not a single tag.
        if (strLog.contains("vTotTrib") || strLog.contains("infAdProd")) {

            strTagValor = fnAtualizarLeiImposto(valorTotalItem, strLog);

            if (!fnTaVazio(strTagValor)) {
                intRetorno = objPersistenciaAuxiliar.fnAlterarLinhaPersistencia("02", strNroItem + "", strTagValor);
                // Cleared so the PISST step below cannot write this line into the PISST tag.
                strTagValor = "";
            }
        } else {
            String strLeiImpostoFederal = PersistenciaAuxiliar.fnRetornarValorTagXML(strLog, "leiImpostoFederal");
            strLog = strLog.replaceAll("<leiImpostoFederal>" + strLeiImpostoFederal + "</leiImpostoFederal>", "");
            String strLeiImpostoEstadual = PersistenciaAuxiliar.fnRetornarValorTagXML(strLog, "leiImpostoEstadual");
            strLog = strLog.replaceAll("<leiImpostoEstadual>" + strLeiImpostoEstadual + "</leiImpostoEstadual>", "");
            String strLeiImpostoMunicipal = PersistenciaAuxiliar.fnRetornarValorTagXML(strLog, "leiImpostoMunicipal");
            strLog = strLog.replaceAll("<leiImpostoMunicipal>" + strLeiImpostoMunicipal + "</leiImpostoMunicipal>", "");
        }

        strLog = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("02", strNroItem + "");

        // A line holding only PISST also matches here.
        if (strLog.contains("PIS")) {
            strTagImposto = "PIS";

            String strTagValor1 = fnRetornarValorTagXML(strLog, strTagImposto);

            String strVBCPIS = getvBCPIS(Integer.valueOf(strNroItem) - 1);
            double valorImposto = !fnTaVazio(strVBCPIS) ? Double.valueOf(strVBCPIS) : valorTotalItem;

            if (strTagValor1.contains("PISAliq")) {
                strTagValor1 = fnAtualizarPISAliq(valorImposto, strTagValor1);

            } else if (strTagValor1.contains("PISOutr")) {

                strTagValor1 = fnAtualizarPISOutr(valorImposto, strTagValor1);
            } else {
                strTagValor1 = "";
            }

            String strNomeImposto = "PIS";
            if (!fnTaVazio(strTagValor1)) {
                intRetorno = objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", strNroItem, strNomeImposto, strTagValor1);
                strTagValor1 = "";
            }

        }

        strLog = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("02", strNroItem + "");

        if (strLog.contains("COFINS")) {
            strTagImposto = "COFINS";

            String strTagValor1 = fnRetornarValorTagXML(strLog, strTagImposto);

            String strVBCCOFINS = getvBCCOFINS(Integer.valueOf(strNroItem) - 1);
            double valorImposto = !fnTaVazio(strVBCCOFINS) ? Double.valueOf(strVBCCOFINS) : valorTotalItem;

            if (strTagValor1.contains("COFINSAliq")) {
                strTagValor1 = fnAtualizarCOFINSAliq(valorImposto, strTagValor1);

            } else if (strTagValor1.contains("COFINSOutr")) {
                strTagValor1 = fnAtualizarCOFINSOutr(valorImposto, strTagValor1);
            } else {
                strTagValor1 = "";
            }

            String strNomeImposto = "COFINS";

            if (!fnTaVazio(strTagValor1)) {
                intRetorno = objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", strNroItem, strNomeImposto, strTagValor1);
                strTagValor1 = "";

            }
        }

        strLog = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("02", strNroItem + "");

        // strTagValor is empty here unless PISST is present, so nothing is written otherwise.
        if (strLog.contains("PISST")) {
            strTagValor = fnAtualizarPISST(valorTotalItem, fnRetornarValorTagXML(strLog, "PISST"));
        }

        if (!fnTaVazio(strTagValor)) {
            intRetorno = objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", strNroItem, "PISST", strTagValor);
            // Cleared so the COFINSST step cannot reuse the PISST value when the line has no
            // COFINSST.
            strTagValor = "";
        }

        strLog = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("02", strNroItem + "");

        if (strLog.contains("COFINSST")) {
            strTagValor = fnAtualizarCOFINSST(valorTotalItem, fnRetornarValorTagXML(strLog, "COFINSST"));
        }

        if (!fnTaVazio(strTagValor)) {
            intRetorno = objPersistenciaAuxiliar.fnAlterarValorPersistencia("02", strNroItem, "COFINSST", strTagValor);
        }

        return intRetorno;
    }




    /**
     * Fills vTotTrib and infAdProd for one item. The approximate federal, state and municipal tax
     * comes from the NCM table when the item's NCM is found there, and from the item's leiImposto*
     * tags otherwise.
     */
    private String fnAtualizarLeiImposto(double dbValorItem, String nmValorNfce) {
        double dbVlFederal = 0,
                dbVlEstadual = 0,
                dbVlMunicipal = 0,
                dbVlTotalImposto = 0;
        String stRetornoXml = nmValorNfce;
        String stRetorno = "";
        String numInscMun;
        String[][] stTabelaNcm = fnTratarTabelaNCM();
        String nmColunasArquivo = pesquisarValor(
                "NFCE\\LEIDOIMPOSTO\\ColunasArquivo", 1, context);
        String nmNCM = PersistenciaAuxiliar.fnRetornarValorTagXML(nmValorNfce, "NCM");
        HashMap<String, String> record = retInfoNcm(nmNCM, stTabelaNcm, nmColunasArquivo.split(";"));

        if (!record.isEmpty()) {
            String originProd = PersistenciaAuxiliar.fnRetornarValorTagXML(nmValorNfce, "orig");
            // Origins 0, 3, 4 and 5 take the national rate (ALIQNAC) and every other origin takes
            // the import rate (ALIQIMP). The origin is trimmed, so " 0" still counts as national.
            // If the record lacks the chosen rate column or it is not numeric, Double.valueOf
            // throws.
            double dbAliqProduto = (originProd.trim().equals("0") || originProd.trim().equals("3") || originProd.trim().equals("4") || originProd.trim().equals("5"))
                    ? Double.valueOf(record.get("ALIQNAC")) : Double.valueOf(record.get("ALIQIMP"));
            double aliquotaEst = Double.valueOf(record.get("ALIQEST"));
            dbVlFederal = arredondarTruncar((dbAliqProduto / 100) * dbValorItem, 2, context);
            dbVlEstadual = arredondarTruncar((aliquotaEst / 100) * dbValorItem, 2, context);
            numInscMun = pesquisarValor("EMIT\\IM", 1, context);
            // The municipal amount is computed and added to the total only when the emitter has a
            // municipal registration (EMIT\IM).
            if (!fnTaVazio(numInscMun)) {
                double aliquotaMun = Double.valueOf(record.get("ALIQMUN"));
                dbVlMunicipal = arredondarTruncar(dbValorItem * (aliquotaMun / 100), 2, context);
                dbVlTotalImposto = dbVlFederal + dbVlEstadual + dbVlMunicipal;
            } else {
                dbVlTotalImposto = dbVlFederal + dbVlEstadual;
            }
        } else {
            // With no NCM record, the rates come from per-item tags in the XML. A missing or empty
            // tag counts as 0%. For example, leiImpostoFederal 13.45 on an item of 10.00 gives a
            // raw 1.345 before arredondarTruncar reduces it to two decimals.
            String dbPoFederal = PersistenciaAuxiliar.fnRetornarValorTagXML(nmValorNfce, "leiImpostoFederal");
            dbVlFederal = arredondarTruncar(((!fnTaVazio(dbPoFederal) ? Double.valueOf(dbPoFederal) : 0) / 100) * dbValorItem, 2, context);
            dbVlTotalImposto = dbVlFederal;
            // The rate tag is removed from the returned XML once it is read. The value is used as
            // a regex, so a '.' in the rate matches any character. An empty rate removes an empty
            // tag pair.
            stRetornoXml = stRetornoXml.replaceAll("<leiImpostoFederal>" + dbPoFederal + "</leiImpostoFederal>", "");

            String dbPoEstadual = PersistenciaAuxiliar.fnRetornarValorTagXML(stRetornoXml, "leiImpostoEstadual");
            dbVlEstadual = arredondarTruncar(((!fnTaVazio(dbPoEstadual) ? Double.valueOf(dbPoEstadual) : 0) / 100) * dbValorItem, 2, context);
            dbVlTotalImposto += dbVlEstadual;
            stRetornoXml = stRetornoXml.replaceAll("<leiImpostoEstadual>" + dbPoEstadual + "</leiImpostoEstadual>", "");

            String dbPoMunicipal = PersistenciaAuxiliar.fnRetornarValorTagXML(stRetornoXml, "leiImpostoMunicipal");
            dbVlMunicipal = arredondarTruncar(dbValorItem * ((!fnTaVazio(dbPoMunicipal) ? Double.valueOf(dbPoMunicipal) : 0) / 100), 2, context);
            dbVlTotalImposto += dbVlMunicipal;
            stRetornoXml = stRetornoXml.replaceAll("<leiImpostoMunicipal>" + dbPoMunicipal + "</leiImpostoMunicipal>", "");
            // Clearing the registration here keeps the municipal part out of the infAdProd text
            // below. The tag-based municipal value is still counted in the vTotTrib total.
            numInscMun = "";
        }
        String vTotTrib = PersistenciaAuxiliar.fnRetornarValorTagXML(stRetornoXml, "vTotTrib");
        if (!fnTaVazio(vTotTrib)) {
            stRetorno = PersistenciaAuxiliar.fnAlterarValorTagXML(stRetornoXml, "vTotTrib",
                    fnFormatarValor("%.2f", dbVlTotalImposto));
        }
        // stRetornoXml is replaced only when vTotTrib existed and was rewritten. Otherwise the
        // infAdProd step below works on the XML as stripped so far.
        if(!fnTaVazio(stRetorno)){
            stRetornoXml = stRetorno;
        }

        String infAdProd = PersistenciaAuxiliar.fnRetornarValorTagXML(stRetornoXml, "infAdProd");
        if (!fnTaVazio(infAdProd)) {
            String vlImpostos = "";
            String cdVlImpostos = "";
            // The approximate-tax text is built only when at least one part is positive. When all
            // three parts are zero, only the FCP summary (if any) is written to infAdProd.
            if (dbVlFederal > 0 ||
                    dbVlEstadual > 0 ||
                    dbVlMunicipal > 0) {
                vlImpostos = pesquisarValor("NFCE\\LEIDOIMPOSTO\\Habilitar", 1, context);
                // A Habilitar value of "0" or "1" suppresses the text. Any other value, including
                // an empty one, produces it.
                if (!vlImpostos.equals("0") && !vlImpostos.equals("1")) {
                    vlImpostos = "Trib aprox R$: " + fnFormatarValor("%.2f", dbVlFederal) + " Federal, " +
                            fnFormatarValor("%.2f", dbVlEstadual) + " Estadual";
                    String nmUF = pesquisarValor("EMIT\\ENDEREMIT\\UF", 1, context);
                    if (!fnTaVazio(numInscMun)) {
                        vlImpostos += " e " + fnFormatarValor("%.2f", dbVlMunicipal) + " Municipal Fonte: IBPT/" + nmUF;
                    } else {
                        vlImpostos += " Fonte: IBPT/" + nmUF;
                    }
                } else {
                    vlImpostos = "";
                }
            }

            // VersaoNT must be an integer. An empty or non-numeric setting makes Integer.parseInt
            // throw NumberFormatException. The FCP fields are read only from version 400 on.
            int iVersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
            if (iVersaoNT >= 400) {
                String dbBcFcp = PersistenciaAuxiliar.fnRetornarValorTagXML(stRetornoXml, "vBCFCP");
                if (!fnTaVazio(dbBcFcp)) {
                    cdVlImpostos = "vBCFCP: " + dbBcFcp;
                }

                String dbPFcp = PersistenciaAuxiliar.fnRetornarValorTagXML(stRetornoXml, "pFCP");
                if (!fnTaVazio(dbPFcp)) {
                    cdVlImpostos += " pFCP: " + dbPFcp;
                }

                String dbVFcp = PersistenciaAuxiliar.fnRetornarValorTagXML(stRetornoXml, "vFCP");
                if (!fnTaVazio(dbVFcp)) {
                    cdVlImpostos += " vFCP: " + dbVFcp;
                }

                dbBcFcp = PersistenciaAuxiliar.fnRetornarValorTagXML(stRetornoXml, "vBCFCPST");
                if (!fnTaVazio(dbBcFcp)) {
                    cdVlImpostos += " vBCFCPST: " + dbBcFcp;
                }


                dbPFcp = PersistenciaAuxiliar.fnRetornarValorTagXML(stRetornoXml, "pFCPST");
                if (!fnTaVazio(dbPFcp)) {
                    cdVlImpostos += " pFCPST: " + dbPFcp;
                }

                dbVFcp = PersistenciaAuxiliar.fnRetornarValorTagXML(stRetornoXml, "vFCPST");
                if (!fnTaVazio(dbVFcp)) {
                    cdVlImpostos += " vFCPST: " + dbVFcp;
                }

                // Each part is prefixed with a space, so the trim drops the leading space when
                // vBCFCP is absent.
                cdVlImpostos  =   cdVlImpostos.trim();
            }

            // The two texts are joined with "; " only when both are present. Otherwise the one
            // that exists is used alone.
            if (!fnTaVazio(vlImpostos)) {
                if (!fnTaVazio(cdVlImpostos)) {
                    vlImpostos += "; " + cdVlImpostos;
                }
            } else {
                if (!fnTaVazio(cdVlImpostos)) {
                    vlImpostos += cdVlImpostos;
                }
            }

            stRetorno = PersistenciaAuxiliar.fnAlterarValorTagXML(stRetornoXml, "infAdProd",
                    vlImpostos);
        }

        // The result is empty when the item has neither vTotTrib nor infAdProd. When infAdProd
        // exists, the result is the full XML with infAdProd rewritten.
        return stRetorno;
    }

    /**
     * ICMS 00 uses the full item value as the base. For example, pICMS 18 on 100.00 gives vBC
     * 100.00 and vICMS 18.00. pICMS must be present and numeric.
     */
    private String fnAtualizarICMS00(double dbValorItem, String nmValorNfce) {
        double dbVlICMS;
        String infAdProd;

        double dbPoIcms = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMS"));
        dbVlICMS = arredondarTruncar((dbPoIcms / 100) * dbValorItem, 2, context);
        String vBC = fnFormatarValor("%.2f", dbValorItem),
                vICMS = fnFormatarValor("%.2f", dbVlICMS);
        infAdProd = fnAlterarValorTagXML(nmValorNfce, "vBC", vBC);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vICMS", vICMS);

        /**
         * Aplica Fundo de Combate a Pobreza
         */
        int iVersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (iVersaoNT >= 400) {
            double dbVFCP = 0;
            String pFCP = fnRetornarValorTagXML(nmValorNfce, "pFCP");
            // FCP is computed on the item value and written only when pFCP is present. For
            // example, 2% of 100.00 gives vFCP 2.00.
            if (!fnTaVazio(pFCP)) {
                dbVFCP = Double.valueOf(pFCP);
                dbVFCP = arredondarTruncar(dbValorItem * (dbVFCP / 100), 2, context);
                String vFCP = fnFormatarValor("%.2f", dbVFCP);
                infAdProd = fnAlterarValorTagXML(infAdProd, "vFCP", vFCP);
            }
        }

        return infAdProd;
    }

    /**
     * ICMS 10 writes the own ICMS on the full item value and the ST base and ST value. Without
     * pMVAST the ST base is the item value. pICMSST must be numeric.
     */
    private String fnAtualizarICMS10(double dbValorItem, String nmValorNfce) {

        double dbVlICMS,
                dbVlbST,
                dbVlICMSSTRet;
        String infAdProd;

        Double aliq_icms_fornecido = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMS"));
        dbVlICMS = arredondarTruncar((aliq_icms_fornecido / 100) * dbValorItem, 2, context);
        String pMVAST = fnRetornarValorTagXML(nmValorNfce, "pMVAST");
        if (!fnTaVazio(pMVAST)) {
            dbVlbST = (Double.valueOf(pMVAST) / 100) * dbValorItem + dbValorItem;
        } else {
            dbVlbST = dbValorItem;
        }
        double dbPoICMSST = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMSST"));
        dbVlICMSSTRet = arredondarTruncar(((dbPoICMSST / 100) * dbVlbST) - dbVlICMS, 2, context);

        String vBC = fnFormatarValor("%.2f", dbValorItem),
                vICMS = fnFormatarValor("%.2f", dbVlICMS);
        String vBCST = fnFormatarValor("%.2f", dbVlbST),
                vICMSST = fnFormatarValor("%.2f", dbVlICMSSTRet);
        infAdProd = fnAlterarValorTagXML(nmValorNfce, "vBC", vBC);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vICMS", vICMS);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vBCST", vBCST);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vICMSST", vICMSST);


        /**
         * Aplica Fundo de Combate a Pobreza
         */
        int iVersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (iVersaoNT >= 400) {
            double dbVFCP = 0.0;

            String pFCP = fnRetornarValorTagXML(nmValorNfce, "pFCP");
            if (!fnTaVazio(pFCP)) {
                dbVFCP = Double.valueOf(pFCP);
                dbVFCP = arredondarTruncar(dbValorItem * (dbVFCP / 100), 2, context);
                String vFCP     =  fnFormatarValor("%.2f", dbVFCP);
                // vBCFCP reuses the own ICMS base, and vBCFCPST reuses the ST base computed above.
                infAdProd = fnAlterarValorTagXML(infAdProd , "vBCFCP", vBC);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vFCP", vFCP);
            }

            double dbVFCPST = 0.0;

            String pFCPST = fnRetornarValorTagXML(nmValorNfce, "pFCPST");
            if (!fnTaVazio(pFCPST)) {
                dbVFCPST = Double.valueOf(pFCPST);
                dbVFCPST = arredondarTruncar(dbVlbST * (dbVFCPST / 100), 2, context);
                String vFCPST     =  fnFormatarValor("%.2f", dbVFCPST);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vBCFCPST", vBCST);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vFCPST", vFCPST);
            }
        }

        return infAdProd;
    }

    /**
     * ICMS 20 reduces the base by pRedBC before applying pICMS. For example, 100.00 with pRedBC 40
     * gives base 60.00, and pICMS 18 then gives vICMS 10.80. pICMS is written back with two
     * decimals.
     */
    private String fnAtualizarICMS20(double dbValorItem, String nmValorNfce) {

        double dbVlBCICMS,
                dbVlICMS,
                dbPoRedICMSnormal = 0,
                dbPoICMSnormal = 0;
        String infAdProd;

        dbPoRedICMSnormal = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pRedBC"));
        // Only the reduction is rounded, and that happens before it is subtracted, so the base
        // keeps the item's own precision.
        dbVlBCICMS = dbValorItem - arredondarTruncar((dbPoRedICMSnormal / 100) * dbValorItem, 2, context);
        dbPoICMSnormal = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMS"));
        dbVlICMS = arredondarTruncar((dbPoICMSnormal / 100) * dbVlBCICMS, 2, context);
        String vBC = fnFormatarValor("%.2f", dbVlBCICMS),
                vICMS = fnFormatarValor("%.2f", dbVlICMS);
        String pICMS = fnFormatarValor("%.2f", dbPoICMSnormal);
        infAdProd = fnAlterarValorTagXML(nmValorNfce, "vBC", vBC);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vICMS", vICMS);
        infAdProd = fnAlterarValorTagXML(infAdProd, "pICMS", pICMS);

        /**
         * Aplica Fundo de Combate a Pobreza
         */
        int iVersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (iVersaoNT >= 400) {
            double dbVFCP = 0.0;

            String pFCP = fnRetornarValorTagXML(nmValorNfce, "pFCP");
            if (!fnTaVazio(pFCP)) {
                dbVFCP = Double.valueOf(pFCP);
                // FCP here is taken on the reduced base, not the item value.
                dbVFCP = arredondarTruncar(dbVlBCICMS * (dbVFCP / 100), 2, context);
                String vFCP     =  fnFormatarValor("%.2f", dbVFCP);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vBCFCP", vBC);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vFCP", vFCP);
            }
        }

        return infAdProd;
    }

    /**
     * ICMS 30 has no own ICMS. The ST base is the item value with no MVA. For example, pICMSST 18
     * on 100.00 gives vICMSST 18.00.
     */
    private String fnAtualizarICMS30(double dbValorItem, String nmValorNfce) {

        double dbVlBCICMSST, dbVlICMSST, dbPICMSST;
        String infAdProd;
        dbPICMSST = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMSST"));
        dbVlBCICMSST = dbValorItem;
        dbVlICMSST = arredondarTruncar((dbPICMSST / 100) * dbVlBCICMSST, 2, context);
        String vBCST = fnFormatarValor("%.2f", dbVlBCICMSST),
                vICMSST = fnFormatarValor("%.2f", dbVlICMSST);
        infAdProd = fnAlterarValorTagXML(nmValorNfce, "vICMSST", vICMSST);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vBCST", vBCST);


        /**
         * Aplica Fundo de Combate a Pobreza
         */
        int iVersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (iVersaoNT >= 400) {
            double dbVFCPST = 0.0;

            String pFCPST = fnRetornarValorTagXML(nmValorNfce, "pFCPST");
            if (!fnTaVazio(pFCPST)) {
                dbVFCPST = Double.valueOf(pFCPST);
                dbVFCPST = arredondarTruncar(dbValorItem * (dbVFCPST / 100), 2, context);
                String vFCPST     =  fnFormatarValor("%.2f", dbVFCPST);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vBCFCPST", vBCST);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vFCPST", vFCPST);
            }
        }

        return infAdProd;
    }

    /**
     * If pICMS is absent, infAdProd stays empty and the vBC and vICMS tags are not written.
     */
    private String fnAtualizarICMS51(double dbValorItem, String nmValorNfce) {

        double dbVlBCICMS, dbVlICMS, dbPoicmsnormal;
        String infAdProd = "";
        String pICMS = fnRetornarValorTagXML(nmValorNfce, "pICMS");
        if (!fnTaVazio(pICMS)) {
            dbPoicmsnormal = Double.valueOf(pICMS);
            dbVlBCICMS = dbValorItem;
            dbVlICMS = arredondarTruncar((dbPoicmsnormal / 100) * dbVlBCICMS, 2, context);
            String vBC = fnFormatarValor("%.2f", dbVlBCICMS),
                    vICMS = fnFormatarValor("%.2f", dbVlICMS);
            infAdProd = fnAlterarValorTagXML(nmValorNfce, "vBC", vBC);
            infAdProd = fnAlterarValorTagXML(infAdProd, "vICMS", vICMS);
        }


        /**
         * Aplica Fundo de Combate a Pobreza
         */
        int iVersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (iVersaoNT >= 400) {
            double dbVFCP = 0.0;

            String pFCP = fnRetornarValorTagXML(nmValorNfce, "pFCP");
            if (!fnTaVazio(pFCP)) {
                dbVFCP = Double.valueOf(pFCP);
                dbVFCP = arredondarTruncar((dbVFCP / 100) * dbValorItem, 2, context);
                String  uVBCFCP =  fnFormatarValor("%.2f", dbValorItem);
                String vFCP     =  fnFormatarValor("%.2f", dbVFCP);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vBCFCP", uVBCFCP);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vFCP", vFCP);
            }
        }

        return infAdProd;
    }

    /**
     * ICMS 70 writes the own ICMS on the full value. The ST base adds the MVA percentage, and ST
     * is net of own ICMS. For example, 100.00 with pMVAST 40 gives vBCST 140.00. With pICMSST 18
     * and pICMS 18, that gives 25.20 - 18.00 = 7.20.
     */
    private String fnAtualizarICMS70(double dbValorItem, String nmValorNfce) {

        double dbVlBCICMS,
                dbVlICMS,
                dbVlbST,
                dbVlICMSST,
                dbPoMVAST,
                dbPoICMSnormal;
        String infAdProd;

        dbPoICMSnormal = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMS"));
        dbVlBCICMS = dbValorItem;
        dbVlICMS = arredondarTruncar((dbPoICMSnormal / 100) * dbVlBCICMS, 2, context);

        String pMVAST = fnRetornarValorTagXML(nmValorNfce, "pMVAST");
        dbPoMVAST = fnTaVazio(pMVAST) ? 0 : Double.valueOf(pMVAST);
        // An absent pMVAST gives an ST base equal to the item value.
        dbVlbST = arredondarTruncar(dbValorItem + ((dbPoMVAST / 100) * dbValorItem), 2, context);
        dbVlICMSST = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMSST"));
        dbVlICMSST = arredondarTruncar((dbVlICMSST / 100 * dbVlbST) - dbVlICMS, 2, context);

        String vBC = fnFormatarValor("%.2f", dbVlBCICMS),
                vICMS = fnFormatarValor("%.2f", dbVlICMS),
                vBCST = fnFormatarValor("%.2f", dbVlbST),
                vICMSST = fnFormatarValor("%.2f", dbVlICMSST);
        infAdProd = fnAlterarValorTagXML(nmValorNfce, "vBC", vBC);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vICMS", vICMS);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vBCST", vBCST);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vICMSST", vICMSST);


        /**
         * Aplica Fundo de Combate a Pobreza
         */
        int iVersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (iVersaoNT >= 400) {
            double dbVFCP = 0.0;

            String pFCP = fnRetornarValorTagXML(nmValorNfce, "pFCP");
            if (!fnTaVazio(pFCP)) {
                dbVFCP = Double.valueOf(pFCP);
                dbVFCP = arredondarTruncar((dbVFCP / 100) * dbValorItem, 2, context);
                String vFCP     =  fnFormatarValor("%.2f", dbVFCP);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vBCFCP", vBC);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vFCP", vFCP);
            }

            double dbVFCPST = 0.0;

            String pFCPST = fnRetornarValorTagXML(nmValorNfce, "pFCPST");
            if (!fnTaVazio(pFCPST)) {
                dbVFCPST = Double.valueOf(pFCPST);
                // FCP ST is reduced by the FCP already computed
                dbVFCPST = arredondarTruncar(dbVlbST * (dbVFCPST / 100) - dbVFCP, 2, context);
                String vFCPST     =  fnFormatarValor("%.2f", dbVFCPST);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vBCFCPST", vBCST);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vFCPST", vFCPST);
            }
        }

        return infAdProd;
    }

    /**
     * ICMS 90 handles the own and ST parts independently. Each is computed only when its modBC or
     * modBCST tag is present. stRetorno is empty if no part applies.
     */
    private String fnAtualizarICMS90(double dbValorItem, String nmValorNfce) {

        double dbVlBBC,
                dbVlICMS = 0,
                dbVlBBCST,
                dbVlICMSST = 0;
        String infAdProd = nmValorNfce, stRetorno;

        String modBC = fnRetornarValorTagXML(nmValorNfce, "modBC");
        if (!fnTaVazio(modBC)) {
            String pRedBC = fnRetornarValorTagXML(nmValorNfce, "pRedBC");
            dbVlBBC = dbValorItem;
            if (!fnTaVazio(pRedBC)) {
                // The reduction is applied to the item value, and the base is rounded to two
                // decimals after that.
                dbVlBBC -= (Double.valueOf(pRedBC) / 100) * dbVlBBC;
                dbVlBBC = arredondarTruncar(dbVlBBC, 2, context);
            }
            dbVlICMS = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMS"));
            dbVlICMS = arredondarTruncar((dbVlICMS / 100) * dbVlBBC, 2, context);
            String vBC = fnFormatarValor("%.2f", dbVlBBC),
                    vICMS = fnFormatarValor("%.2f", dbVlICMS);
            infAdProd = fnAlterarValorTagXML(nmValorNfce, "vBC", vBC);
            infAdProd = fnAlterarValorTagXML(infAdProd, "vICMS", vICMS);
            stRetorno = infAdProd;
        } else {
            stRetorno = "";
            dbVlBBC = 0.0;
            dbVlICMS = 0.0;
        }

        if (!fnTaVazio(fnRetornarValorTagXML(infAdProd, "modBCST"))) {
            dbVlBBCST = dbValorItem;
            String pMVAST = fnRetornarValorTagXML(infAdProd, "pMVAST");
            String pRedBCST = fnRetornarValorTagXML(infAdProd, "pRedBCST");
            // When both are present, MVA takes precedence over the ST base reduction. Both are
            // applied to the item value, not to the reduced own base.
            if (!fnTaVazio(pMVAST)) {
                dbVlBBCST += (Double.valueOf(pMVAST) / 100) * dbValorItem;
                dbVlBBCST = arredondarTruncar(dbVlBBCST, 2, context);
            } else {
                if (!fnTaVazio(pRedBCST)) {
                    dbVlBBCST -= (Double.valueOf(pRedBCST) / 100) * dbValorItem;
                    dbVlBBCST = arredondarTruncar(dbVlBBCST, 2, context);
                }
            }
            dbVlICMSST = Double.valueOf(fnRetornarValorTagXML(infAdProd, "pICMSST"));
            // ST is net of the own ICMS. When modBC is absent, the own ICMS is 0, so nothing is
            // subtracted.
            dbVlICMSST = arredondarTruncar((dbVlICMSST / 100) * dbVlBBCST - dbVlICMS, 2, context);
            String vBCST = fnFormatarValor("%.2f", dbVlBBCST),
                    vICMSST = fnFormatarValor("%.2f", dbVlICMSST);
            infAdProd = fnAlterarValorTagXML(infAdProd, "vBCST", vBCST);
            infAdProd = fnAlterarValorTagXML(infAdProd, "vICMSST", vICMSST);
            stRetorno = infAdProd;
        } else {
            dbVlBBCST = 0.0;
        }


        /**
         * Aplica Fundo de Combate a Pobreza
         */
        int iVersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (iVersaoNT >= 400) {
            // With no own base (or a base that rounded to 0), FCP falls back to the item value.
            // The same applies to the ST base below.
            if (dbVlBBC == 0.0) {
                dbVlBBC = dbValorItem;
            }

            double dbVFCP = 0.0;

            String pFCP = fnRetornarValorTagXML(infAdProd, "pFCP");
            if (!fnTaVazio(pFCP)) {
                dbVFCP = Double.valueOf(pFCP);
                dbVFCP = arredondarTruncar((dbVFCP / 100) * dbVlBBC, 2, context);
                String  uVBCFCP =  fnFormatarValor("%.2f", dbVlBBC);
                String vFCP     =  fnFormatarValor("%.2f", dbVFCP);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vBCFCP", uVBCFCP);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vFCP", vFCP);
                stRetorno = infAdProd;
            }

            if(dbVlBBCST == 0.0){
                dbVlBBCST = dbValorItem;
            }

            double dbVFCPST = 0.0;

            String pFCPST = fnRetornarValorTagXML(infAdProd, "pFCPST");
            if (!fnTaVazio(pFCPST)) {
                dbVFCPST = Double.valueOf(pFCPST);
                dbVFCPST = arredondarTruncar((dbVFCPST / 100) * dbVlBBCST, 2, context);
                String  uVBCFCPST =  fnFormatarValor("%.2f", dbVlBBCST);
                String vFCPST     =  fnFormatarValor("%.2f", dbVFCPST);
                // Only stRetorno receives the FCP ST tags. infAdProd is not read again after this
                // point.
                stRetorno = fnAlterarValorTagXML(infAdProd , "vBCFCPST", uVBCFCPST);
                stRetorno = fnAlterarValorTagXML(stRetorno , "vFCPST", vFCPST);
            }
        }

        return stRetorno;
    }

    /**
     * The partilha case applies both pICMS and pICMSST directly to the item value. There is no MVA
     * and no FCP step, and both tags must be numeric.
     */
    private String fnAtualizarICMSPart(double dbValorItem, String nmValorNfce) {
        double dbVlICMS,
                dbVlICMSST,
                dbPoicmspart,
                dbPoicmspartst;
        String infAdProd;

        dbPoicmspart = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMS"));
        dbPoicmspartst = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMSST"));

        dbVlICMS = arredondarTruncar((dbPoicmspart / 100) * dbValorItem, 2, context);
        dbVlICMSST = arredondarTruncar((dbPoicmspartst / 100) * dbValorItem, 2, context);

        String vBC = fnFormatarValor("%.2f", dbValorItem),
                vICMS = fnFormatarValor("%.2f", dbVlICMS),
                vICMSST = fnFormatarValor("%.2f", dbVlICMSST);
        infAdProd = fnAlterarValorTagXML(nmValorNfce, "vBC", vBC);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vICMS", vICMS);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vICMSST", vICMSST);
        return infAdProd;
    }

    /**
     * SN 201 computes ST on the MVA-adjusted base with no own ICMS to subtract. For example,
     * 100.00 with pMVAST 40 and pICMSST 18 gives vBCST 140.00 and vICMSST 25.20.
     */
    private String fnAtualizarICMSSN201(double dbValorItem, String nmValorNfce) {

        double dbVlBBCST, dbVlICMSST, dbPoMVAST;
        String infAdProd;

        String pMVAST = fnRetornarValorTagXML(nmValorNfce, "pMVAST");
        dbPoMVAST = fnTaVazio(pMVAST) ? 0 : Double.valueOf(pMVAST);
        // The ST base is not rounded here, so vBCST is formatted from the unrounded value.
        dbVlBBCST = dbValorItem + (dbPoMVAST / 100) * dbValorItem;
        dbVlICMSST = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMSST"));
        dbVlICMSST = arredondarTruncar((dbVlICMSST / 100 * dbVlBBCST), 2, context);
        String vBCST = fnFormatarValor("%.2f", dbVlBBCST),
                vICMSST = fnFormatarValor("%.2f", dbVlICMSST);
        infAdProd = fnAlterarValorTagXML(nmValorNfce, "vBCST", vBCST);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vICMSST", vICMSST);


        /**
         * Aplica Fundo de Combate a Pobreza
         */
        int iVersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (iVersaoNT >= 400) {
            double dbVFCPST = 0.0;

            String pFCPST = fnRetornarValorTagXML(nmValorNfce, "pFCPST");
            if (!fnTaVazio(pFCPST)) {
                dbVFCPST = Double.valueOf(pFCPST);
                dbVFCPST = arredondarTruncar(dbVlBBCST * (dbVFCPST / 100), 2, context);
                String vFCPST     =  fnFormatarValor("%.2f", dbVFCPST);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vBCFCPST", vBCST);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vFCPST", vFCPST);
            }
        }

        return infAdProd;
    }

    /**
     * SN 202 follows the same formula as SN 201: an MVA-adjusted ST base, gross ST, and FCP ST on
     * that base.
     */
    private String fnAtualizarICMSSN202(double dbValorItem, String nmValorNfce) {

        double dbVlBBCST, dbVlICMSST, dbPoMVAST;
        String infAdProd;
        String pMVAST = fnRetornarValorTagXML(nmValorNfce, "pMVAST");
        dbPoMVAST = fnTaVazio(pMVAST) ? 0 : Double.valueOf(pMVAST);
        dbVlBBCST = dbValorItem + (dbPoMVAST / 100) * dbValorItem;
        dbVlICMSST = Double.valueOf(fnRetornarValorTagXML(nmValorNfce, "pICMSST"));
        dbVlICMSST = arredondarTruncar((dbVlICMSST / 100 * dbVlBBCST), 2, context);
        String vBCST = fnFormatarValor("%.2f", dbVlBBCST),
                vICMSST = fnFormatarValor("%.2f", dbVlICMSST);
        infAdProd = fnAlterarValorTagXML(nmValorNfce, "vBCST", vBCST);
        infAdProd = fnAlterarValorTagXML(infAdProd, "vICMSST", vICMSST);


        /**
         * Aplica Fundo de Combate a Pobreza
         */
        int iVersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
        if (iVersaoNT >= 400) {
            double dbVFCPST = 0.0;

            String pFCPST = fnRetornarValorTagXML(nmValorNfce, "pFCPST");
            if (!fnTaVazio(pFCPST)) {
                dbVFCPST = Double.valueOf(pFCPST);
                dbVFCPST = arredondarTruncar(dbVlBBCST * (dbVFCPST / 100), 2, context);
                String vFCPST     =  fnFormatarValor("%.2f", dbVFCPST);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vBCFCPST", vBCST);
                infAdProd = fnAlterarValorTagXML(infAdProd , "vFCPST", vFCPST);
            }
        }

        return infAdProd;
    }


/**
 * Records the stages of an NFC-e sale (transport, payments, closing) through PersistenciaAuxiliar
 * and recomputes tax groups for a product value. Money is rounded by arredondarTruncar to two
 * places and written with "%.2f".
 */
    


    /**
     * Recomputes the values in an ICMS group XML for the given product value. Each block works on
     * the output of the previous one. The result is an empty string, not the input, when none of
     * the three groups applies.
     */
    private String fnAtualizarICMSSN900(double dValorProduto, String dadosIcms)
    {
    	String dadosICMSAlterado = "";

    	/* VERIFICA ICMS PROPRIO */
    	if(!fnTaVazio(fnRetornarValorTagXML(dadosIcms, "modBC")))
    	{
    		String reducaoBase = "", valorIcms = "";
    		double dReducaoBase = 0, dValorIcms = 0;
    		
    		reducaoBase = fnRetornarValorTagXML(dadosIcms, "pRedBC");

    		// Example: product 100.00 with pRedBC 20 gives a base of 80.00, and pICMS 18 on that
    		// base gives 14.40.
    		if(!fnTaVazio(reducaoBase))
    		{
        		// Calcula a base de calculo do ICMS com a reducao
        		dReducaoBase = arredondarTruncar(dValorProduto - (Double.valueOf(reducaoBase) / 100) * dValorProduto, 2, context);
    		}
    		else
    			dReducaoBase = dValorProduto;

    		dValorIcms = arredondarTruncar((Double.valueOf(fnRetornarValorTagXML(dadosIcms, "pICMS")) / 100) * dReducaoBase, 2, context);

    		reducaoBase = fnFormatarValor("%.2f", dReducaoBase);
    		valorIcms = fnFormatarValor("%.2f", dValorIcms);

    		/* ATUALIZA E ARMAZENA O VALOR BRUTO REDUZIDO */
    		dadosIcms = fnAlterarValorTagXML(dadosIcms, "vBC", reducaoBase);
    		dadosIcms = fnAlterarValorTagXML(dadosIcms, "vICMS", valorIcms);
    		dadosICMSAlterado = dadosIcms;
    	}

    	/* VERIFICA ICMS ST */
    	if(!fnTaVazio(fnRetornarValorTagXML(dadosIcms, "modBCST")))
    	{
    		double dValorIcmsSt = 0;
    		String valorIcmsSt = "", reducaoBase = "";

    		// ST uses the full product value as its base, not the reduced base from the block
    		// above.
    		dValorIcmsSt = arredondarTruncar((Double.valueOf(fnRetornarValorTagXML(dadosIcms, "pICMSST")) / 100) * dValorProduto, 2, context);
    		valorIcmsSt = fnFormatarValor("%.2f", dValorIcmsSt);
    		reducaoBase = fnFormatarValor("%.2f", dValorProduto);

  			/* ATUALIZA E ARMAZENA O VALOR DO ICMS ST */
    		dadosIcms = fnAlterarValorTagXML(dadosIcms, "vBCST", reducaoBase);
    		dadosIcms = fnAlterarValorTagXML(dadosIcms, "vICMSST", valorIcmsSt);
    		dadosICMSAlterado = dadosIcms;
    	}

    	/* VERIFICA ICMS FCP */
    	if(Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context)) >= 400)
    	{
    		// Reached only from NT version 400 on. A non-numeric VersaoNT makes the parseInt above
    		// throw NumberFormatException.
    		String valorFcp = "";

        	valorFcp = fnRetornarValorTagXML(dadosIcms, "pFCPST");

	    	if(!fnTaVazio(valorFcp))
	    	{
				double dValorFcpSt = 0;
				String valorFcpSt = "", reducaoBase = "";

				dValorFcpSt = arredondarTruncar((Double.valueOf(valorFcp) / 100) * dValorProduto, 2, context);
				reducaoBase = fnFormatarValor("%.2f", dValorProduto);
				valorFcpSt = fnFormatarValor("%.2f", dValorFcpSt);

	    		/* ATUALIZA E ARMAZENA O VALOR DO FCPST */
				dadosIcms = fnAlterarValorTagXML(dadosIcms, "vBCFCPST", reducaoBase);
				dadosIcms = fnAlterarValorTagXML(dadosIcms, "vFCPST", valorFcpSt);

				dadosICMSAlterado = dadosIcms;
	    	}
    	}

    	return dadosICMSAlterado;
    }

    /* ALTERA VALOR DO ISSQN */
    private String fnAtualizarISSQN(double dValorProduto, String dadosIssqn)
    {
        double dValorIssqn = 0;
        String valorIssqn = "";

        // vAliq is a percentage, so 50.00 at 5 gives 2.50.
        dValorIssqn = arredondarTruncar((Double.valueOf(fnRetornarValorTagXML(dadosIssqn, "vAliq")) / 100) * dValorProduto, 2, context);
        String reducaoBase = fnFormatarValor("%.2f", dValorProduto);
        valorIssqn = fnFormatarValor("%.2f", dValorIssqn);

        dadosIssqn = fnAlterarValorTagXML(dadosIssqn, "vBC", reducaoBase);
        dadosIssqn = fnAlterarValorTagXML(dadosIssqn, "vISSQN", valorIssqn);

        return dadosIssqn;
    }

    /* ALTERA VALOR DO PIS */
    private String fnAtualizarPISAliq(double dValorProduto, String dadosPis)
    {
        String pPIS = "", reducaoBase = "", valorPIS = "";
        double dBaseCalcPIS = 0, dValorPIS = 0;

        pPIS = fnRetornarValorTagXML(dadosPis, "pPIS");

        dBaseCalcPIS = Double.valueOf(pPIS);

        // A rate of 1 or above is taken as a percentage and one below 1 as a fraction, as when the
        // item was sold. pPIS 1.65 on 100.00 gives 1.65, while 0.5 on 10.00 gives 5.00.
        if (dBaseCalcPIS >= 1)
        {
            dBaseCalcPIS /= 100;
            dBaseCalcPIS *= dValorProduto;
            dValorPIS = arredondarTruncar(dBaseCalcPIS, 2, context);
        }
        else
        {
            dValorPIS = arredondarTruncar(dBaseCalcPIS * dValorProduto, 2, context);
        }

        reducaoBase = fnFormatarValor("%.2f", dValorProduto);
        valorPIS = fnFormatarValor("%.2f", dValorPIS);

        dadosPis = fnAlterarValorTagXML(dadosPis, "vBC", reducaoBase);
        dadosPis = fnAlterarValorTagXML(dadosPis, "vPIS", valorPIS);

        return dadosPis;
    }

    /* ALTERA VALOR DO PIS OUTROS */
    private String fnAtualizarPISOutr(double dValorProduto, String dadosPis)
    {
        String pPIS = "", reducaoBase = "", valorPIS = "";
        double dBaseCalcPIS = 0, dValorPIS = 0;

        // Returns an empty string, not the input, when pPIS is empty. The Aliq variant instead
        // parses pPIS unconditionally.
        if (!fnTaVazio(fnRetornarValorTagXML(dadosPis, "pPIS")))
        {
            pPIS = fnRetornarValorTagXML(dadosPis, "pPIS");

            dBaseCalcPIS = Double.valueOf(pPIS);

            // Same percentage-or-fraction rule as in fnAtualizarPISAliq.
            if (dBaseCalcPIS >= 1)
            {
                dBaseCalcPIS /= 100;
                dBaseCalcPIS *= dValorProduto;
                dValorPIS = arredondarTruncar(dBaseCalcPIS, 2, context);
            }
            else
            {
                dValorPIS = arredondarTruncar(dBaseCalcPIS * dValorProduto, 2, context);
            }

            reducaoBase = fnFormatarValor("%.2f", dValorProduto);
            valorPIS = fnFormatarValor("%.2f", dValorPIS);

            dadosPis = fnAlterarValorTagXML(dadosPis, "vBC", reducaoBase);
            dadosPis = fnAlterarValorTagXML(dadosPis, "vPIS", valorPIS);

            return dadosPis;
        }

        return "";
    }

    /* ALTERA VALOR DO COFINS */
    private String fnAtualizarCOFINSAliq(double dValorProduto, String dadosCofins)
    {
        String pCOFINS = "", reducaoBase = "", valorCOFINS = "";
        double dBaseCalcCOFINS = 0, dValorCOFINS = 0;

        pCOFINS = fnRetornarValorTagXML(dadosCofins, "pCOFINS");

        dBaseCalcCOFINS = Double.valueOf(pCOFINS);

        // Same percentage-or-fraction rule as for PIS.
        if (dBaseCalcCOFINS >= 1)
        {
            dBaseCalcCOFINS /= 100;
            dBaseCalcCOFINS *= dValorProduto;
            dValorCOFINS = arredondarTruncar(dBaseCalcCOFINS, 2, context);
        }
        else
        {
            dValorCOFINS = arredondarTruncar(dBaseCalcCOFINS * dValorProduto, 2, context);
        }

        reducaoBase = fnFormatarValor("%.2f", dValorProduto);
        valorCOFINS = fnFormatarValor("%.2f", dValorCOFINS);

        dadosCofins = fnAlterarValorTagXML(dadosCofins, "vBC", reducaoBase);
        dadosCofins = fnAlterarValorTagXML(dadosCofins, "vCOFINS", valorCOFINS);

        return dadosCofins;
    }

    /* ALTERA VALOR DO COFINS OUTROS */
    private String fnAtualizarCOFINSOutr(double dValorProduto, String dadosCofins)
    {
        String pCOFINS = "", reducaoBase = "", valorCOFINS = "";
        double dBaseCalcCOFINS = 0, dValorCOFINS = 0;

        // Returns an empty string, not the input, when pCOFINS is empty.
        if (!fnTaVazio(fnRetornarValorTagXML(dadosCofins, "pCOFINS")))
        {
            pCOFINS = fnRetornarValorTagXML(dadosCofins, "pCOFINS");

            dBaseCalcCOFINS = Double.valueOf(pCOFINS);

            // Same percentage-or-fraction rule as for PIS.
            if (dBaseCalcCOFINS >= 1)
            {
                dBaseCalcCOFINS /= 100;
                dBaseCalcCOFINS *= dValorProduto;
                dValorCOFINS = arredondarTruncar(dBaseCalcCOFINS, 2, context);
            }
            else
            {
                dValorCOFINS = arredondarTruncar(dBaseCalcCOFINS * dValorProduto, 2, context);
            }

            reducaoBase = fnFormatarValor("%.2f", dValorProduto);
            valorCOFINS = fnFormatarValor("%.2f", dValorCOFINS);

            dadosCofins = fnAlterarValorTagXML(dadosCofins, "vBC", reducaoBase);
            dadosCofins = fnAlterarValorTagXML(dadosCofins, "vCOFINS", valorCOFINS);

            return dadosCofins;
        }

        return "";
    }

    /* ALTERA VALOR DO PIS ST */
    private String fnAtualizarPISST(double dValorProduto, String dadosPis)
    {
        String pPIS = "", reducaoBase = "", valorPIS = "";
        double dBaseCalcPIS = 0, dValorPIS = 0;

        // Returns an empty string, not the input, when pPIS is empty.
        if (!fnTaVazio(fnRetornarValorTagXML(dadosPis, "pPIS")))
        {
            pPIS = fnRetornarValorTagXML(dadosPis, "pPIS");

            dBaseCalcPIS = Double.valueOf(pPIS);

            // Same percentage-or-fraction rule as for PIS.
            if (dBaseCalcPIS >= 1)
            {
                dBaseCalcPIS /= 100;
                dBaseCalcPIS *= dValorProduto;
                dValorPIS = arredondarTruncar(dBaseCalcPIS, 2, context);
            }
            else
            {
                dValorPIS = arredondarTruncar(dBaseCalcPIS * dValorProduto, 2, context);
            }

            reducaoBase = fnFormatarValor("%.2f", dValorProduto);
            valorPIS = fnFormatarValor("%.2f", dValorPIS);

            dadosPis = fnAlterarValorTagXML(dadosPis, "vBC", reducaoBase);
            dadosPis = fnAlterarValorTagXML(dadosPis, "vPIS", valorPIS);

            return dadosPis;
        }

        return "";
    }

    /* ALTERA VALOR DO COFINS ST */
    private String fnAtualizarCOFINSST(double dValorProduto, String dadosCofins)
    {
        String pCOFINS = "", reducaoBase = "", valorCOFINS = "";
        double dBaseCalcCOFINS = 0, dValorCOFINS = 0;

        // Returns an empty string, not the input, when pCOFINS is empty.
        if (!fnTaVazio(fnRetornarValorTagXML(dadosCofins, "pCOFINS")))
        {
            pCOFINS = fnRetornarValorTagXML(dadosCofins, "pCOFINS");

            dBaseCalcCOFINS = Double.valueOf(pCOFINS);

            // Same percentage-or-fraction rule as for PIS.
            if (dBaseCalcCOFINS >= 1)
            {
                dBaseCalcCOFINS /= 100;
                dBaseCalcCOFINS *= dValorProduto;
                dValorCOFINS = arredondarTruncar(dBaseCalcCOFINS, 2, context);
            }
            else
            {
                dValorCOFINS = arredondarTruncar(dBaseCalcCOFINS * dValorProduto, 2, context);
            }

            reducaoBase = fnFormatarValor("%.2f", dValorProduto);
            valorCOFINS = fnFormatarValor("%.2f", dValorCOFINS);

            dadosCofins = fnAlterarValorTagXML(dadosCofins, "vBC", reducaoBase);
            dadosCofins = fnAlterarValorTagXML(dadosCofins, "vCOFINS", valorCOFINS);

            return dadosCofins;
        }

        return "";
    }

    /**
     * Identificar transporte no cupom.
     * 
     * @param params[] -
     *            cpf/cnpj|nome|inscricao estadual|endereco|municipio|uf
     *            do transportador
     * @return valor de retorno da funcao
     */
    public int fnIdentificarTranspNFCePersistencia(String[] params)
    {
        int iRetorno = 1;

        // Transport may be identified only while fnVerificarEstadoNota reports a state below 5.
        if (this.fnVerificarEstadoNota() >= 5)
            throw new TelleviaException(-100, "NFCe fora do estado necessario para identificar transporte");

        try
        {
            String[] valoresValidar =
            { "pszCPF_CNPJ", "pszNome", "pszIE", "pszEndereco", "pszMunicipio", "pszUF" };
            int[] min =
            { 11, 2, 2, 1, 1, 2 };
            int[] max =
            { 14, 60, 14, 60, 60, 2 };

            // params must hold at least six entries, in the order of valoresValidar. UF becomes
            // mandatory as soon as IE is filled.
            if ((!fnTaVazio(params[2])) && (fnTaVazio(params[5])))
                throw new TelleviaException(-99, "Campo UF e obrigatorio quando informado IE");

            if (!pesquisarValor("IDE\\indPres", 1, context).equals("4"))
                throw new TelleviaException(-109,
                        "A tag indPres do grupo IDE deve ter o valor 4 para identificar transportadora");

            if (fnValidarParametro(valoresValidar, params, min, max) == 1)
            {
                // Stops one short of the end, so the last entry (UF when six are passed) is stored
                // without special-character treatment.
                for (int i = 0; i < params.length - 1; i++)
                {
                    params[i] = fnTratarCaracteresEspeciais(params[i], 1);
                }

                String dados[] = new String[6];
                int counter = 0;
                while (counter < 6)
                {
                    // Each entry is stored as its parameter name, D_CERQUILHA, then the value.
                    dados[counter] = valoresValidar[counter] + D_CERQUILHA + params[counter];
                    counter++;
                }
                iRetorno = objPersistenciaAuxiliar.fnGerarPersistencia(dados, 4, context);
            }
            else
            {
                // Validation runs again only to obtain its error code for the exception.
                iRetorno = fnValidarParametro(valoresValidar, params, min, max);
                throw new TelleviaException(iRetorno, "Erro ao validar parametros de identificacao de transportadora");
            }
        }
        catch (TelleviaException dex)
        {
            throw dex;
        }

        return iRetorno;
    }

    /**
     * Adiciona um pagamento de NFCe ao documento.
     * 
     * @param params
     *            - forma de pagamento e valor pago
     * @return codigo de retorno
     * @throws TelleviaException
     */

    public int fnPagarNFCePersistencia(String[] params) throws TelleviaException
    {
        int iRetorno = -1;
        double dRestante = 0, dTroco = 0;
        String tagTroco = "", tagRestante = "";

        // Payments are accepted only when fnVerificarEstadoNota(4) returns 1. Otherwise that same
        // result becomes the exception code.
        if (this.fnVerificarEstadoNota(4) == 1)
        {
            // The form is kept as passed and stored as pszDescricao, even after params[0] is
            // turned into a code.
            String formapgt = params[0];

            String[] valoresValidar =
            { "pszFormaPgto", "pszValor" };
            int[] min =
            { 1, 1 };
            int[] max =
            { 60, 15 };

            for (String p : params)
            {
                if (fnTaVazio(p))
                    throw new TelleviaException(-99, "Erro na quantidade de parametros informados");
            }

            // Accepts a plain name or code, or ';'-terminated segments such as "99;Vale;". A
            // leading ';', an empty segment ";;" or text after the last ';' is rejected.
            if (formapgt.startsWith(";") || formapgt.contains(";;") || (formapgt.contains(";") && (!formapgt.endsWith(";"))))
                throw new TelleviaException(-99, "Erro no formato da Forma de pagamento");

            if (fnValidarParametro(valoresValidar, params, min, max) == 1)
            {
                for (int cont = 0; cont < params.length; cont++)
                {
                    params[cont] = fnTratarSeparadorDecimais(params[cont]);
                }

                // Values longer than two characters are taken as payment names and mapped to a
                // two-digit code by indicesPagamento. Shorter values are used as they are.
                if (params[0].length() > 2)
                {
                    int indiceTipoPagto = indicesPagamento(params[0]);
                    params[0] = fnFormatarValor("%02d", indiceTipoPagto);
                }

                //teste de comparacao do valor do pagamento com o valor total do cupom
                double dValorPago = Double.valueOf(params[1]);
                // The new amount is added to the vPag of every payment already recorded and
                // compared with vNF from section "03".
                double dValorPagoTotal = fnVerificarValorPago() + dValorPago;
                double dValorTotalNFCe = Double.valueOf(objPersistenciaAuxiliar.fnRetornarValorPersistencia("03", "", "vNF"));
                dValorPagoTotal = arredondarTruncar(dValorPagoTotal, 2, context);

                //se o valor pago for maior ou igual ao valor total entao calcula o troco
                if(dValorPagoTotal >= dValorTotalNFCe)
                {
                	// Example: vNF 30.00, earlier payments 10.00, this payment 25.00 gives a total
                	// of 35.00 and change of 5.00.
                	dTroco = dValorPagoTotal - dValorTotalNFCe;
                	tagTroco = fnFormatarValor("%.2f", dTroco);

                    // Kept in configuration so the reversal can read the last change back.
                    RegAlterarValor("CONFIGURACAO\\TrocoUltimaNFCe", tagTroco, 1, context);
                    
                    double dValorPagamento;
                    // Used only before NT 400, where the example payment is recorded as 20.00.
                    // From 400 on it stays 25.00, with the change 5.00 in pszTroco.
                    dValorPagamento = Double.valueOf(params[1]) - dTroco;

                    // antes da NT 4.00 o pagamento e registrado sem o troco
                    if (Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context)) < 400)
                        dValorPago = dValorPagamento;

                    // State 4 marks the sale as fully paid. An underpaid sale keeps its state and
                    // reports the remainder with "+" instead of "-".
                    RegAlterarValor("CONFIGURACAO\\EstadoCFe", "4", 1, context);
                    setInfoEstendida(1, "-");
                    setInfoEstendida(2, tagTroco);
                }
                else
                {
                    dRestante = (dValorTotalNFCe - dValorPagoTotal);

                    tagRestante = fnFormatarValor("%.2f", dRestante);
                    setInfoEstendida(1, "+");
                    setInfoEstendida(2, tagRestante);
                }

                params[1] = fnFormatarValor("%.2f", dValorPago);
                String persistenciaPagamento[] = null;

                //o troco so e registrado quando maior que zero
                String[] pagamentoCompleto =
                { valoresValidar[0] + D_CERQUILHA + params[0], valoresValidar[1] + D_CERQUILHA + params[1],
                        (!fnTaVazio(tagTroco) && dTroco > 0) ? "pszTroco" + D_CERQUILHA + tagTroco : "pszTroco" + D_CERQUILHA,
                        "pszDescricao" + D_CERQUILHA + formapgt };
                persistenciaPagamento = pagamentoCompleto;

                iRetorno = objPersistenciaAuxiliar.fnGerarPersistencia(persistenciaPagamento, 5, context);
            }
            else
            {
                iRetorno = fnValidarParametro(valoresValidar, params, min, max);
                throw new TelleviaException(iRetorno, "Erro ao validar parametros do pagamento");
            }
        }
        else
            throw new TelleviaException(fnVerificarEstadoNota(4), "NFCe fora do estado necessario para pagar");

        return iRetorno;
    }
    
    /**
     * Sums vPag of payment records 1 to getContadorPagamento(). From NT 400 on these amounts
     * include change already given.
     */
    private double fnVerificarValorPago()
    {
        int qtdPgt = getContadorPagamento();
        int counter;
        double valorPago = 0;
        if (qtdPgt > 0)
        {
            for (counter = 1; counter <= qtdPgt; counter++)
            {
                valorPago += Double.parseDouble(objPersistenciaAuxiliar.fnRetornarValorPersistencia("05", counter + "", "vPag"));
            }
        }
        return valorPago;
    }

    public int fnPagarCartaoNFCePersistencia(String[] params) throws TelleviaException
    {
        int iRetorno = -1;
        double dRestante, dTroco = 0;
        String tagTroco = "", tagRestante = "";

        if (this.fnVerificarEstadoNota(4) == 1)
        {
            String formapgt = params[0];
            // Same format rules as the other payment method, plus any form containing ';' must
            // contain "99".
            if (formapgt.startsWith(";") || formapgt.contains(";;") || (formapgt.contains(";") && (!formapgt.endsWith(";"))) || (formapgt.contains(";") && (!formapgt.contains("99"))))
                throw new TelleviaException(-99, "Erro no formato da Forma de pagamento");

            String indice = params[0];
            // Names are mapped by indicesPagamento, and a numeric index is re-padded, so "3"
            // becomes "03".
            if (!indice.matches("[0-9]*"))
            {
                int indiceTipoPagto = indicesPagamento(indice);
                params[0] = fnFormatarValor("%02d", indiceTipoPagto);
            }else
                params[0] = fnFormatarValor("%02d", Integer.valueOf(indice));

            try
            {
                // params must hold at least six entries, in the order of valoresValidar.
                if (fnTaVazio(params[0]) || fnTaVazio(params[1]))
                    throw new TelleviaException(-123, "Erro ao pagar CF-e: Parametro obrigatorio nao preenchido.");
                String verificaVersaoNT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);
                // An empty integration type is allowed only before NT 400. Otherwise it must be
                // "1" or "2".
                if (fnTaVazio(params[2]))
                {
                    if (Integer.parseInt(verificaVersaoNT) >= 400)

                        throw new TelleviaException(-123, "Erro ao pagar CF-e: Parametro obrigatorio nao preenchido.");
                }
                else if (!params[2].equals("1") && !params[2].equals("2"))
                    throw new TelleviaException(-99, "Erro ao pagar CF-e: Valores de 'Tipo de Integracao' fora da especificacao.");
                // The brand is checked only for integration type "1" with a brand given. A single
                // digit is padded, so "1" becomes "01".
                if ((params[2].equals("1")) && (!fnTaVazio(params[4])))
                {
                    if (params[4].length() < 2)
                        params[4] = fnFormatarValor("%02d", Integer.valueOf(params[4]));

                    boolean valorValido = false;
                    String[] tbandValidos =
                    { "01", "02", "03", "04", "99" };
                    for (String contaTBand : tbandValidos)
                    {
                        if (params[4].equals(contaTBand))
                        {
                            valorValido = true;
                            break;
                        }
                    }
                    if (!valorValido)
                        throw new TelleviaException(-99, "Erro ao pagar CF-e: Valor da tag 'tBand' fora da especificacao.");
                }
                String[] valoresValidar =
                { "pszTipoCartao", "pszValorPgto", "pszTipoIntegracao", "pszCNPJCred", "pszCodBandeira", "pszAutorizacao" };
                // The credential CNPJ must be exactly 14 characters.
                int[] min =
                { 1, 1, 1, 14, 1, 1 };
                int[] max =
                { 20, 16, 1, 14, 2, 20 };

                if (fnValidarParametro(valoresValidar, params, min, max) == 1)
                {
                    // Decimal separator treatment runs over every parameter, not only the amount.
                    for (int cont = 0; cont < params.length; cont++)
                    {
                        params[cont] = fnTratarSeparadorDecimais(params[cont]);
                    }
                    //teste de comparacao do valor do pagamento com o valor total do cupom
                    double dValorPago = Double.valueOf(params[1]);
                    double dValorPagoTotal = fnVerificarValorPago() + dValorPago;
                    double dValorTotalNFCe = Double.valueOf(objPersistenciaAuxiliar.fnRetornarValorPersistencia("03", "", "vNF"));
                    dValorPagoTotal = arredondarTruncar(dValorPagoTotal, 2, context);

                    if (dValorPagoTotal >= dValorTotalNFCe)
                    {
                    	dTroco = dValorPagoTotal - dValorTotalNFCe;
                        tagTroco = fnFormatarValor("%.2f", (dTroco));

                        RegAlterarValor("CONFIGURACAO\\TrocoUltimaNFCe", tagTroco, 1, context);

                        double dValorPagamento;
                        dValorPagamento = Double.valueOf(params[1]) - dTroco;
                        
                        // antes da NT 4.00 o pagamento e registrado sem o troco
                        if (Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context)) < 400)
                        	dValorPago = dValorPagamento;
                        
                        RegAlterarValor("CONFIGURACAO\\EstadoCFe", "4", 1, context);
                        setInfoEstendida(1, "-");
                        setInfoEstendida(2, tagTroco);
                    }
                    else
                    {
                        dRestante = (dValorTotalNFCe - dValorPagoTotal);

                        tagRestante = fnFormatarValor("%.2f", (dRestante));

                        setInfoEstendida(1, "+");
                        setInfoEstendida(2, tagRestante);
                    }                    

                    String[] persistenciaPgtoCompleta = null;
                    params[1] = fnFormatarValor("%.2f", dValorPago);

                    //o troco so e registrado quando maior que zero
                    String[] vetorPgtoCompleto =
                    { valoresValidar[0] + D_CERQUILHA + params[0], valoresValidar[1] + D_CERQUILHA + params[1], valoresValidar[2] + D_CERQUILHA + params[2],
                            valoresValidar[3] + D_CERQUILHA + params[3], valoresValidar[4] + D_CERQUILHA + params[4], valoresValidar[5] + D_CERQUILHA + params[5],
                            (!fnTaVazio(tagTroco) && dTroco > 0) ? "pszTroco" + D_CERQUILHA + tagTroco : "pszTroco" + D_CERQUILHA,
                            "pszDescricao" + D_CERQUILHA + formapgt };

                    persistenciaPgtoCompleta = vetorPgtoCompleto;

                    iRetorno = objPersistenciaAuxiliar.fnGerarPersistencia(persistenciaPgtoCompleta, 5, context);
                }
                else
                {
                    iRetorno = fnValidarParametro(valoresValidar, params, min, max);
                    throw new TelleviaException(iRetorno, "Erro ao validar parametros do pagamento com cartao");
                }
            }
            catch (TelleviaException dex)
            {
                throw dex;
            }
        }
        else
            throw new TelleviaException(fnVerificarEstadoNota(4), "NFCe fora do estado necessario para pagar com cartao");

        return iRetorno;
    }
    
    /**
     * Moves recorded payments from one type to another. Both types go through indicesPagamento
     * before being compared with the stored tPag codes.
     */
    public int fnEstornarPagamentoNFCePersistencia(String tipoPagamentoOrigem, String tipoPagamentoDestino, String valor)
    {
        try
        {
            if (tipoPagamentoDestino.startsWith(";") || tipoPagamentoDestino.contains(";;") || (tipoPagamentoDestino.contains(";") && (!tipoPagamentoDestino.endsWith(";"))) || (tipoPagamentoDestino.contains(";") && (!tipoPagamentoDestino.contains("99"))))
                throw new TelleviaException(-99, "Erro no formato da Forma de pagamento");

            int resultado = -1;
            String troco;
            String paymentType = "";
            String indice = tipoPagamentoOrigem;
            valor = fnTratarSeparadorDecimais(valor);

            int tipoPagamentoOrigemI = indicesPagamento(indice);
            // From here indice holds the destination string as passed, before formatting. So a
            // destination such as "Outros;Vale;" later splits into the description "Vale" at index
            // 1.
            indice = tipoPagamentoDestino;
            int tipoPagamentoDestinoI = indicesPagamento(indice);

            tipoPagamentoOrigem = fnFormatarValor("%02d", tipoPagamentoOrigemI);
            tipoPagamentoDestino = fnFormatarValor("%02d", tipoPagamentoDestinoI);

            // os valores sao apenas convertidos para validar que sao numericos
            troco = pesquisarValor("CONFIGURACAO\\TrocoUltimaNFCe", 1, context);
            // A receipt printed without change leaves TrocoUltimaNFCe empty (Layout).
            if (!fnTaVazio(troco))
                Double.parseDouble(troco);
            Double.parseDouble(valor);
            // Every payment whose tPag equals the origin code is moved, not just the first.
            // resultado keeps only the last write's result and stays -1 when no record matches,
            // which raises the exception below.
            for (int counter = 1; counter <= getContadorPagamento(); counter++)
            {
                String valorTag;
                paymentType = objPersistenciaAuxiliar.fnRetornarValorPersistencia("05", counter + "", "tPag");

                if (paymentType.equals(tipoPagamentoOrigem))
                {
                    valorTag = objPersistenciaAuxiliar.fnRetornarValorPersistencia("05", counter + "", "vPag");
                    Double.parseDouble(valorTag);

                    // tratamento para quando for Outros alterar a descricao tambem
                    if (tipoPagamentoDestino.equals("99") && indice.split(";").length > 1)
                    {
                        String[] descricao = indice.split(";");

                        if (paymentType.equals("99"))
                        {
                            resultado = objPersistenciaAuxiliar.fnAlterarValorPersistencia("05", "" + counter, "xPag", descricao[1]);
                        }
                        else
                        {
                            String pagamentoUnico = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("05", counter + "");
                            String[] pagamento = pagamentoUnico.split(D_PIPE);
                            // Splits the stored line on D_PIPE and edits only its third field, the
                            // payment XML. The line is then removed and written back under "05"
                            // plus the counter padded to three digits, so record 2 becomes "002".
                            pagamentoUnico = pagamento[2];

                            int tagInsercao;

                            String tagDiscricao = "<xPag>" + descricao[1] + "</xPag>";
                            String marcadorPersistencia = fnFormatarValor("%03d", counter);
                            String identificadorPersistencia = "05" + D_PIPE + marcadorPersistencia;

                            pagamentoUnico = fnAlterarValorTagXML(pagamentoUnico, "tPag", tipoPagamentoDestino);
                            tagInsercao = pagamentoUnico.indexOf("<vPag>");
                            // xPag goes right before vPag. The record must contain a vPag tag,
                            // since indexOf would return -1 and substring would throw.
                            pagamentoUnico = pagamentoUnico.substring(0, tagInsercao) + tagDiscricao + pagamentoUnico.substring(tagInsercao);

                            objPersistenciaAuxiliar.fnRemoverLinhaPersistencia("05", marcadorPersistencia);

                            resultado = objPersistenciaAuxiliar.fnGravarPersistencia(identificadorPersistencia, identificadorPersistencia + D_PIPE + pagamentoUnico, context);
                        }
                    }
                    else
                    {
                        // Moving a record away from type 99 drops its xPag, so a description never
                        // stays on a non-99 record.
                        resultado = objPersistenciaAuxiliar.fnAlterarValorPersistencia("05", "" + counter, "tPag", tipoPagamentoDestino);

                        if (paymentType.equals("99"))
                            objPersistenciaAuxiliar.fnRemoverValorPersistencia("05", "" + counter, "xPag");
                    }
                }
            }

            if (resultado == 1)
            {
                // Persistence is flushed only after a successful change.
                resultado = objPersistenciaAuxiliar.fnAtualizarPersistencia(context);
            }
            else
                throw new TelleviaException(resultado, "Erro ao estornar meio pagamento");

            return resultado;
        }
        catch (TelleviaException dEx)
        {
            throw dEx;
        }
    }
    
    public int fnEncerrarNFCePersistencia(String detalhesVenda) throws TelleviaException
    {
        int iRetorno = -1;
        // Closing requires fnVerificarEstadoNota(5) == 1. EstadoCFe becomes "5" only after
        // persistence, because every failure throws first.
        if (this.fnVerificarEstadoNota(5) == 1)
        {
        	// Everything from "SUBSTITUIR=" to the end is cut from the text. Every ';' left in the
        	// remaining text is removed too.
        	if(detalhesVenda.contains("SUBSTITUIR="))
        	{
        		int nCaractereInicial = 0;
        		String nota = "";
        		
        		nCaractereInicial = detalhesVenda.indexOf("SUBSTITUIR=");
        		
        		if(nCaractereInicial != -1)
        		{
        			nota = detalhesVenda.substring(nCaractereInicial);
        			
        			if(!fnTaVazio(nota))
        			{
        				detalhesVenda = detalhesVenda.replace(nota, "");
        				detalhesVenda = detalhesVenda.replace(";", "");
        				
        				nota = nota.replace("SUBSTITUIR=", "");
        				
            			// Example: "SUBSTITUIR=123;1" sets nNF 123 and series 1. At least two
            			// ';'-separated fields are needed, or the index 1 access throws.
            			setNNFSubstituicao(nota.split("\\;")[0]);
            			setSerieSubstituicao(nota.split("\\;")[1]);
        			}
        		}
        	}
        	
            // A MSGCONT entry in parametrosAdicionais replaces the sale details entirely.
            String dados[] =
            { (parametrosAdicionais.containsKey("MSGCONT") == true ? parametrosAdicionais.get("MSGCONT") : detalhesVenda) };

            String[] valoresValidar =
            { "pszInfoAdic" };
            int[] min =
            { 0 };
            // Additional information may be empty and up to 5000 characters long.
            int[] max =
            { 5000 };

            try
            {
                if (fnValidarParametro(valoresValidar, dados, min, max) == 1)
                {
                    // trata os caracteres especiais das informacoes adicionais
                    dados[0] = fnTratarCaracteresEspeciais(dados[0], 1);

                    String dadosEncerramento[] =
                    { valoresValidar[0] + D_CERQUILHA + dados[0] };
                    iRetorno = objPersistenciaAuxiliar.fnGerarPersistencia(dadosEncerramento, 6, context);
                }
                else
                {
                    iRetorno = fnValidarParametro(valoresValidar, dados, min, max);
                    throw new TelleviaException(iRetorno, "Erro ao validar parametros do encerramento");
                }
            }
            catch (TelleviaException dex)
            {
                throw dex;
            }
        }
        else
            throw new TelleviaException(fnVerificarEstadoNota(5), "NFCe fora do estado necessario para encerrar");

        RegAlterarValor("CONFIGURACAO\\EstadoCFe", "5", 1, context);

        return iRetorno;
    }


    /**
     * The MSGCONT key overrides the footer given to the encerramento.
     */

    //  ENCERRAMENTO COM MSG
    /**
    Efetua o encerramento da nota com mensagem de cupom e persistencia
     * <p>A primeira mensagem pode trazer a chave de reconhecimento de mensagem substituta
                - Exemplo: MENSAGEM1\n
                        MENSAGEM2\n
                        MENSAGEM2\n\n\n
                         SUBSTITUIR=1234;1
     *
    @param pszValores  [0] mensagem no rodape, pode usar a flag SUBSTITUIR; [1] mensagem para o fisco
     * @return retorno da geracao da persistencia
     * @throws TelleviaException TelleviaException
     */
    public int fnEncerrarNFCeConfigMsgPersistencia(String[] pszValores)throws TelleviaException {

        // Encerramento requires state 5; any other result is thrown as the error code.
        if(this.fnVerificarEstadoNota(5) != 1){
            int erro = this.fnVerificarEstadoNota(5);
            throw new TelleviaException(erro, "NFCe fora do estado necessario para encerrar");
        }

        // Info adicionais
        String substituto, strSubstituicao;
        int inicioDaSubstituicao;
        // Everything from SUBSTITUIR= to the end of the footer is cut out, then every ";" left in
        // the footer is removed. The marker must be followed by number;series, or vet[1] throws
        // ArrayIndexOutOfBoundsException. For example, "SUBSTITUIR=1234;1" sets number 1234 and
        // series 1.
        if(pszValores[0].contains("SUBSTITUIR=")){
            inicioDaSubstituicao = pszValores[0].indexOf("SUBSTITUIR=");
            if(inicioDaSubstituicao != -1){
                substituto = pszValores[0].substring(inicioDaSubstituicao);
                if(!fnTaVazio(substituto)){
                    pszValores[0] = pszValores[0].replace(substituto, "");
                    pszValores[0] = pszValores[0].replace(";", "");

                    strSubstituicao = substituto.replace("SUBSTITUIR=","");
                    String vet[] = strSubstituicao.split("\\;");
                    this.setNNFSubstituicao(vet[0]);
                    this.setSerieSubstituicao(vet[1]);
                }
            }
        }

        // MSGCONT replaces the whole footer, after any substitution data has already been taken
        // from it.
        if (this.parametrosAdicionais.containsKey("MSGCONT")){
            pszValores[0] = this.parametrosAdicionais.get("MSGCONT");
        }

        //  ESTABELECENDO INFOFORMACOES PARA VALIDACAO DOS PARAMETROS
        String[] vetNomeParametro = {"pszInfoAdic", "pszInfoFisco"};
        int[] vetTipoParametro = {2000, 5000};
        int[] vetTamMinimo = {0, 0};
        int resposta;
        try {
            if (this.fnValidarParametro(vetNomeParametro, pszValores, vetTamMinimo, vetTipoParametro) == 1) {

                // The last element is skipped, so with two values only the footer gets
                // special-character treatment and the fisco message is kept as given.
                for (int i = 0; i < pszValores.length -1; i++) {
                    pszValores[i] = Utils.fnTratarCaracteresEspeciais(pszValores[i], 1);

                }

                // Needs at least two values; index 1 is read without a length check.
                String[] vValores = new String[pszValores.length];
                vValores[0] = vetNomeParametro[0] + D_CERQUILHA + pszValores[0];
                vValores[1] = vetNomeParametro[1] + D_CERQUILHA + pszValores[1];

                resposta = objPersistenciaAuxiliar.fnGerarPersistencia(vValores, 6, this.context);
            } else {
                // Validation runs again only to obtain the error code for the exception.
                resposta = this.fnValidarParametro(vetNomeParametro, pszValores, vetTamMinimo, vetTipoParametro);
                throw new TelleviaException(resposta, "Erro ao validar parametros do encerramento");
            }
        } catch (TelleviaException e) {
            throw e;
        }
        // The state is written only after the persistence succeeded; every failure above throws
        // first.
        RegAlterarValor("CONFIGURACAO\\EstadoCFe", "5", 1, this.context);

        return resposta;
    }


    /**
     * Função retorna a string XML de envio da NFCe.
     * <p>Cria a string a partir dos dados gravados na persistencia ate o momento.
     *
     * @param pTpAmb 1 gera o XML de envio normal, 2 gera o XML de contingencia; qualquer outro valor gera uma string vazia.
     *
     * @return String com o XML da NFCe.
     *
     * @throws TelleviaException
     */
    public String fnGerarXMLEnvio(int pTpAmb) throws TelleviaException {

        StringBuffer sbDados = new StringBuffer();
        String key2 = "";
        String string = "";
        String versao = "";
        String qrCode = "";
        String dhEmi = "";

        if (pTpAmb == 1) {
            key2 = montarChaveAcesso();
            String cDV = key2.substring(key2.length() - 1, key2.length());
            // Slot 3 keeps the access key; the contingency path reads it back for cDV.
            setInfoEstendida(3, key2);
            string = ("NFe" + key2);

            versao = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, this.context);

            // Version "15002" maps to 3.10 and values from 400 up map to 4.00. Any other number
            // stays as read, and "0" skips the QR code below. A non-numeric value makes parseInt
            // throw NumberFormatException.
            if (versao.equals("15002")) {
                versao = "3.10";
            } else if (Integer.parseInt(versao) >= 400) {
                versao = "4.00";
            }

            sbDados.append("<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">");
            sbDados.append("<infNFe Id=\"" + string + "\" versao=\"" + versao +"\">");

            TimeZone tz = new GregorianCalendar().getTimeZone();
            int offsetHours = (tz.getOffset(System.currentTimeMillis())) / 3600000;

            dhEmi = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
            dhEmi = dhEmi.replace(" ", "T");
            // A three-character signed offset, so -3 hours ends the value with "T14:30:00-03:00".
            dhEmi += String.format("%+03d", offsetHours) + ":00";

            String cnf = pesquisarValor("IDE\\cNF", 1, this.context);

            // These values are written into record 01 before it is read back below, so the ide tag
            // carries them. dhCont gets the same instant as dhEmi.
            objPersistenciaAuxiliar.fnAlterarValorPersistencia("01", "", "dhEmi", dhEmi);
            objPersistenciaAuxiliar.fnAlterarValorPersistencia("01", "", "cDV", cDV);
            objPersistenciaAuxiliar.fnAlterarValorPersistencia("01", "", "cNF", cnf);
            objPersistenciaAuxiliar.fnAlterarValorPersistencia("01", "", "dhCont", dhEmi);
            // Record 06 was built at closing, before this key existed: its hashCSRT is taken again
            String infRespTec = new Xml_ElementosEnvioNFCe().fnGerarInfRespTec(this.context);
            if (!fnTaVazio(infRespTec))
                objPersistenciaAuxiliar.fnAlterarValorPersistencia("06", "", "infRespTec", fnRetornarValorTagXML(infRespTec, "infRespTec"));

            // Usado para trocar o nome do produto no ambiente de homologacao
            String tpAmb = pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1, this.context);

            String tagIDE = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("01", "");
            // Limit 2 drops only the record prefix before the first pipe; any later pipes stay in
            // the tag.
            String vetTagIDE[] = tagIDE.split("\\" +D_PIPE, 2);
            tagIDE = vetTagIDE[1];

            String alterarSerie = pesquisarValor("CONFIGURACAO\\SerieContingencia", 1, this.context);
            // With SerieContingencia "S", serie and nNF change only when fnVerificarSeries returns
            // 1; otherwise the nNF update is skipped too.
            if( alterarSerie.equals("S")){

                String serieNota = pesquisarValor("IDE\\Serie", 1, this.context);
                int resultado  = this.fnVerificarSeries("Serie", serieNota);
                if(resultado == 1){
                    tagIDE = fnAlterarValorTagXML(tagIDE, "serie", serieNota);
                    tagIDE = fnAlterarValorTagXML(tagIDE, "nNF", pesquisarValor("IDE\\nNF", 1, this.context));
                }
            }else{
                tagIDE = fnAlterarValorTagXML(tagIDE, "nNF", pesquisarValor("IDE\\nNF", 1, this.context));
            }

            sbDados.append(tagIDE);

            // Numeracao dos itens presentes, ignorando as linhas vazias
            int nItem = 1;
            String retornoItem = null;

            // Empty item records are skipped, so nItem stays contiguous: stored items 1 and 3 come
            // out as nItem 1 and 2.
            for(int i = 1; i <= getContadorItens(); i++){
                retornoItem = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("02",i+"");
                if (!fnTaVazio(retornoItem)) {
                    String vetItem[] = retornoItem.split("\\" +D_PIPE, 3);
                    String item = vetItem[2];

                    // Only the first item written is renamed, and only in environments 2 and 3.
                    if(nItem == 1 && (tpAmb.equals("2") || tpAmb.equals("3"))){

                        item = fnAlterarValorTagXML(item, "xProd", "NOTA FISCAL EMITIDA EM AMBIENTE DE HOMOLOGACAO - SEM VALOR FISCAL");
                    }

                    sbDados.append("<det nItem=\""+ nItem + "\">");
                    sbDados.append(item);
                    sbDados.append("</det>");
                    nItem++;
                }
            }

//            TOTAIS
            String retornoTotais = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("03","");
            String vetTotais[] = retornoTotais.split("\\" +D_PIPE, 2);
            sbDados.append(vetTotais[1]);

//            TRANSPORTE
            String retornoTransporte = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("04","");

            // Without a transport record, modFrete 9 is written.
            if (!fnTaVazio(retornoTransporte)) {
                String vetTransporte[] =  retornoTransporte.split("\\" +D_PIPE, 2);
                sbDados.append(vetTransporte[1]);
            }else{
                sbDados.append("<transp>");
                sbDados.append("<modFrete>");
                sbDados.append("9");
                sbDados.append("</modFrete>");
                sbDados.append("</transp>");
            }


            // TAG <DETPAG>
            String retornoPagamento;

            // For 4.00, one pag wraps all payments; older versions give each payment its own pag.
            if (versao.matches("4\\.?00")) {
                sbDados.append("<pag>");
                for (int j = 1; j <= getContadorPagamento(); j++){
                    retornoPagamento = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("05",""+j);
                    String vetPagamento[] = retornoPagamento.split("\\" +D_PIPE, 3);
                    sbDados.append(vetPagamento[2]);
                }
                sbDados.append("</pag>");
            } else {
                for (int j = 1; j <= getContadorPagamento(); j++){
                    retornoPagamento = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("05",""+j);
                    String vetPagamento[] = retornoPagamento.split("\\" +D_PIPE, 3);
                    sbDados.append("<pag>");
                    sbDados.append(vetPagamento[2]);
                    sbDados.append("</pag>");
                }
            }

            // ADICIONAL
            String retornoAdicionais = objPersistenciaAuxiliar.fnRetornarLinhaPersistencia("06","");
            String vetAdicionais[] = retornoAdicionais.split("\\" +D_PIPE, 2);
            sbDados.append(vetAdicionais[1]);

            sbDados.append("</infNFe>");

            sbDados.append("</NFe>");

            string = sbDados.toString();
            string = retirarAcentuacao(string);

            if (!versao.equals("0")) {

                String tipoVersaoQrCode = pesquisarValor("CONFIGURACAO\\VersaoQRCode", 1, this.context);
                // QR version "2.00" or "2" uses the NT2 generator; any other value uses
                // fnGerarQRCodeNT.
                if (tipoVersaoQrCode.matches("2\\.00") || tipoVersaoQrCode.matches("2")){
                    qrCode = fnGerarQRCodeNT2(string);
                } else {
                    qrCode = this.fnGerarQRCodeNT(string);
                }

                string = string.replace("</NFe>", (qrCode + "</NFe>"));
            }
        }
        else if (pTpAmb == 2) { // Enviar XML de contingencia
            // The contingency XML starts from a full normal build. That call also regenerates the
            // access key, dhEmi and the persisted ide values, and rewrites EnvioWS.xml before the
            // ide is changed here.
            String contingencia = fnGerarXMLEnvio(1);

            TimeZone tz = new GregorianCalendar().getTimeZone();
            int offsetHours = (tz.getOffset(System.currentTimeMillis())) / 3600000;

            dhEmi = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis()));
            dhEmi = dhEmi.replace(" ", "T");
            dhEmi += String.format("%+03d", offsetHours) + ":00";
            dhEmi = "<dhCont>" + dhEmi + "</dhCont>";
            String justificativa = "<xJust>" + pesquisarValor("IDE\\xJust", 1, this.context) + "</xJust>";

            String novaIDE = fnRetornarValorTagXML(contingencia, "ide");
            // dhCont and xJust are appended after the existing ide content.
            novaIDE += dhEmi+justificativa;

            String alterarSerie = pesquisarValor("CONFIGURACAO\\SerieContingencia", 1, this.context);

            if(alterarSerie.equals("S")){
                String serieNota = pesquisarValor("IDE\\ctgSerie", 1, this.context);
                int resultado  = this.fnVerificarSeries("ctgSerie", serieNota);

                if(resultado == 1){

                    novaIDE = fnAlterarValorTagXML(novaIDE, "serie",serieNota);
                    novaIDE = fnAlterarValorTagXML(novaIDE, "nNF", pesquisarValor("IDE\\ctgNNF", 1, this.context));
                }
            }

            sbDados.append(contingencia);
            sbDados = new StringBuffer(fnAlterarValorTagXML(sbDados.toString(), "ide", novaIDE));
            // tpEmis 9 marks contingency; cDV is taken again from the key stored in slot 3.
            sbDados = new StringBuffer(fnAlterarValorTagXML(sbDados.toString(), "tpEmis","9"));
            key2 = getInfoEstendida(3);
            sbDados = new StringBuffer(fnAlterarValorTagXML(sbDados.toString(), "cDV", key2.substring(key2.length() - 1, key2.length())));

            versao = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, this.context);

            if (versao.equals("15002")) {
                versao = "3.10";
            } else if (Integer.parseInt(versao) >= 400) {
                versao = "4.00";
            }

            // Finds the body of infNFe by the first occurrence of ="<versao>">, which is the end
            // of the opening infNFe tag. It cuts at </infNFe>, so the infNFeSupl from the
            // recursive call is dropped and a new QR code is built over the rewrapped note.
            int inicio = sbDados.toString().indexOf("=\"" + versao +"\">") + ("=\"" + versao +"\">").length();
            int fim = sbDados.toString().indexOf("</infNFe>");

            String aux = sbDados.toString().substring(inicio, fim);
            string = ("NFe" + key2);
            string =  "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">"
                        + "<infNFe Id=\"" + string + "\" versao=\"" + versao +"\">" +
                        aux +
                      "</infNFe>" +
                      "</NFe>";

            string = retirarAcentuacao(string);

            if (!versao.equals("0")) {

                String tipoVersaoQrCode = pesquisarValor("CONFIGURACAO\\VersaoQRCode", 1, this.context);
                if (tipoVersaoQrCode.matches("2\\.00") || tipoVersaoQrCode.matches("2")){
                    qrCode = fnGerarQRCodeNT2(string);
                } else {
                    qrCode = this.fnGerarQRCodeNT(string);
                }
                string = string.replace("</NFe>", (qrCode + "</NFe>"));
            }

        } else {

            // Any other pTpAmb still clears the extended info fields and overwrites EnvioWS.xml
            // with an empty file.
            string = "";
        }

        String vNF = fnRetornarValorTagXML(string, "vNF");
        String nNF = fnRetornarValorTagXML(string, "nNF");
        String serie = fnRetornarValorTagXML(string, "serie");

        // Slots 1, 2 and 5 receive vNF, nNF and serie from the final text.
        setInfoEstendida(1, vNF);
        setInfoEstendida(2, nNF);
        setInfoEstendida(5, serie);
        apagarArquivo("EnvioWS.xml", this.context);
        gerarArquivo(string, "EnvioWS.xml", this.context);

        return string;
    }

    /**
     * Função gera o XML de cancelamento da NFCe.
     *
     * @param nota numero da nota, usado quando a chave de acesso nao e informada.
     * @param serie serie da nota, usada quando a chave de acesso nao e informada.
     * @param chaveAcesso  chaveAcesso é a chave de acesso da nota.
     * @param protocolo protocolo é o protocolo da NFCe.
     * @param justificativa justificativa será a justificativa do cancelamento.
     * @param ehHomologacao quando verdadeiro, o protocolo nao e incluido no evento.
     * @return retorna a string com o cancelamento para ser enviado ou gerado em um documento.
     */
    public String fnGerarXMLCancelamento(String nota, String serie, String chaveAcesso, String protocolo, String justificativa, boolean ehHomologacao){

        StringBuffer sbDados = new StringBuffer();
        String cnpj = pesquisarValor("EMIT\\CNPJ", 1, this.context);

        String tpAmb = pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1, this.context);

        // Environment 3 is sent as 2.
        if (tpAmb.equals("3")){
            tpAmb = "2";
        }

        int nTFNota;
        int nTFNotaSerie;
        // A non-empty access key takes priority over nota and serie.
        if(!fnTaVazio(chaveAcesso)){
            // Reads the series from key characters 22 to 24 and the number from characters 25 to
            // 33. The key must have at least 34 characters and digits there, or substring or
            // parseInt throws.
            String nTFNotaSerieString = chaveAcesso.substring(22, 25);
            String nTFNotaString = chaveAcesso.substring(25, 34);
            nTFNotaSerie = Integer.parseInt(nTFNotaSerieString);
            nTFNota = Integer.parseInt(nTFNotaString);
        }else{
            nTFNotaSerie = Integer.parseInt(serie);
            nTFNota = Integer.parseInt(nota);

        }

        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeZone(TimeZone.getDefault());
        String EveFusoHorario = String.valueOf(gc.getTimeZone().getOffset(gc.getTimeInMillis()) / (60 * 60 * 1000));
        // A negative offset gets a padding zero, so -3 becomes "-03:00".
        EveFusoHorario = EveFusoHorario.replace("-", "-0");
        EveFusoHorario += ":00";
        String EveDh = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis()));
        String EvedHH = new SimpleDateFormat("HH").format(new Date(System.currentTimeMillis()));
        String EvedMM = new SimpleDateFormat("mm").format(new Date(System.currentTimeMillis()));
        int EvedSS = Integer.valueOf(new SimpleDateFormat("ss").format(new Date(System.currentTimeMillis()))).intValue();

        // O horario do evento e recuado em 5 segundos
        if(EvedSS < 5){
            // Moves the event time back 5 seconds, borrowing from the minute and then the hour.
            // For example, 14:30:02 becomes 14:29:57, and 15:00:03 becomes 14:59:58.
            EvedSS = 60 + (EvedSS - 5);
            if(Integer.valueOf(EvedMM).intValue() == 0){
                EvedMM = "59";
                EvedHH = (Integer.valueOf(EvedHH).intValue() - 1)+"";
            }else{
                EvedMM = (Integer.valueOf(EvedMM).intValue() - 1)+"";
            }
            EveDh += "T"+fnFormatarValor("%02d", (Integer.valueOf(EvedHH).intValue()))+":"+
                    fnFormatarValor("%02d", (Integer.valueOf(EvedMM).intValue()))+":"+
                    fnFormatarValor("%02d", EvedSS);

        }else{
            EveDh += "T"+EvedHH+":"+EvedMM+":"+fnFormatarValor("%02d", EvedSS-5);
        }

        sbDados.append("<EnvioEvento>");

        sbDados.append("<ModeloDocumento>");
        sbDados.append("NFCe");
        sbDados.append("</ModeloDocumento>");

        sbDados.append("<Versao>");
        sbDados.append("1.00");
        sbDados.append("</Versao>");

        sbDados.append("<Evento>");
        sbDados.append("<NtfCnpjEmissor>");
        sbDados.append(cnpj);
        sbDados.append("</NtfCnpjEmissor>");

        sbDados.append("<NtfNumero>");
        sbDados.append(nTFNota);
        sbDados.append("</NtfNumero>");

        sbDados.append("<NtfSerie>");
        sbDados.append(nTFNotaSerie);
        sbDados.append("</NtfSerie>");

        sbDados.append("<tpAmb>");
        sbDados.append(tpAmb);
        sbDados.append("</tpAmb>");

        if(!fnTaVazio(chaveAcesso)){
            sbDados.append("<ChaAcesso>");
            sbDados.append(chaveAcesso);
            sbDados.append("</ChaAcesso>");
        }

        sbDados.append("<EveInf>");
        sbDados.append("<EveDh>");
        sbDados.append(EveDh);
        sbDados.append("</EveDh>");

        sbDados.append("<EveFusoHorario>");
        sbDados.append(EveFusoHorario);
        sbDados.append("</EveFusoHorario>");

        sbDados.append("<EveTp>");
        sbDados.append("110111");
        sbDados.append("</EveTp>");

        sbDados.append("<EvenSeq>");
        sbDados.append("1");
        sbDados.append("</EvenSeq>");

        sbDados.append("<Evedet>");
        sbDados.append("<EveDesc>");
        sbDados.append("Cancelamento");
        sbDados.append("</EveDesc>");
        // An empty justification falls back to a fixed text.
        if(!fnTaVazio(justificativa)){
            sbDados.append("<EvexJust>");
            sbDados.append(justificativa);
            sbDados.append("</EvexJust>");
        }else{
            sbDados.append("<EvexJust>");
            sbDados.append("Cancelamento de NFCe");
            sbDados.append("</EvexJust>");

        }
        // The protocol is sent only outside homologation and only when it is not empty.
        if(!ehHomologacao){
            if(!fnTaVazio(protocolo)){
                sbDados.append("<EvenProt>");
                sbDados.append(protocolo);
                sbDados.append("</EvenProt>");
            }
        }

        sbDados.append("</Evedet>");

        sbDados.append("</EveInf>");

        sbDados.append("</Evento>");
        sbDados.append("</EnvioEvento>");


        String mensagem = sbDados.toString();

        String local = pesquisarValor("CONFIGURACAO\\LocalArquivos", 1, this.context);

        // The old file is deleted before the new one is written.
        fnApagarLocalArquivo("XMl_Cancelamento.xml", this.context);
        fnGravarLocalArquivo(mensagem, "XMl_Cancelamento", ".xml", local, 1, this.context);

        return mensagem;
    }

    /**
     * Função gera o QRCode conforme notas técnicas.
     *
     * @param xml string
     * @return bloco infNFeSupl contendo o código QRCode.
     */
    public String fnGerarQRCodeNT(String xml){

        String total = fnRetornarValorTagXML(xml, "total");

        String chave = pesquisarValor("NFCE\\ChaveAcesso", 1, this.context);
        String tpAmb = pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1, this.context);
        String cIdToken = pesquisarValor("CONFIGURACAO\\IdToken", 1, this.context);
        String token = pesquisarValor("CONFIGURACAO\\Token", 1, this.context);
        String vNF = fnRetornarValorTagXML(total, "vNF");
        String vICMS = fnRetornarValorTagXML(total, "vICMS");

        String dhEmi = fnRetornarValorTagXML(xml, "dhEmi");

        // Encodes the ASCII bytes of dhEmi as hex, padded with zeros to at least 40 digits. A
        // 25-character dhEmi gives 50 hex digits, so it is not padded.
        BigInteger dhCifrado = new BigInteger(dhEmi.getBytes());
        String hex = String.format("%040x", dhCifrado);

        // Slot 7 keeps the digest value used in the QR code.
        String digVal = tratarDigValue(xml);
        setInfoEstendida(7,digVal);

        BigInteger valorHashDigestValue = new BigInteger(digVal.getBytes());

        String hashDigestValue = String.format("%040x", valorHashDigestValue);

        String cDest, cpfCnpj;

        // A plain substring test; CNPJ is checked first, then CPF, then idEstrangeiro.
        if(xml.contains("dest")){

            cpfCnpj = fnRetornarValorTagXML(xml, "dest");

            if(cpfCnpj.contains("CNPJ")){

                cDest = fnRetornarValorTagXML(cpfCnpj, "CNPJ");
            }else if(cpfCnpj.contains("CPF")){

                cDest = fnRetornarValorTagXML(cpfCnpj, "CPF");
            }else if(cpfCnpj.contains("idEstrangeiro")){

                cDest = fnRetornarValorTagXML(cpfCnpj, "idEstrangeiro");
            }else{
                cDest = "";
            }
        }else{
            cDest = "";
        }

        String linkQRCode;
        if(fnTaVazio(cDest)){
            // The hashed text puts the token directly after cIdToken with no separator. The token
            // is used only for the hash; the final URL below carries cIdToken and cHashQRCode but
            // never the token.
            linkQRCode = "chNFe="+chave+"&nVersao=100&tpAmb="+tpAmb+"&dhEmi="+hex+"&vNF="+vNF+"&vICMS="+vICMS+"&digVal="+hashDigestValue+"&cIdToken="+cIdToken+token;
        }else{
            linkQRCode = "chNFe="+chave+"&nVersao=100&tpAmb="+tpAmb+"&cDest="+cDest+"&dhEmi="+hex+"&vNF="+vNF+"&vICMS="+vICMS+"&digVal="+hashDigestValue+"&cIdToken="+cIdToken+token;
        }

        // Se o digest falhar, o valor permanece o texto original
        String SHA1Code = linkQRCode;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(linkQRCode.getBytes());

            byte[] messageDigest = md.digest();
            SHA1Code = "";

            for (int i = 0; i < messageDigest.length; i++) {
                // The mask keeps negative bytes from sign-extending, and single digits get a
                // leading zero: byte -1 gives "FF", byte 10 gives "0A". The 20 SHA-1 bytes give 40
                // uppercase hex characters.
                String hex2 = Integer.toHexString(0xFF & messageDigest[i]);
                if (hex2.length() == 1) {
                    hex2 = "0" + hex2;
                }
                SHA1Code += hex2.toUpperCase();
            }

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        String UF = pesquisarValor("EMIT\\ENDEREMIT\\UF", 1, this.context);
        String VersaoNT;
        String codigoIBGE;

        // Only "1" selects the production URLs; every other value uses homologation.
        if(tpAmb.equals("1")){
            VersaoNT = "URLS\\" + UF + "\\" + "Producao";
            codigoIBGE = "URLS\\" + UF + "\\" + "ChaveConsultaProducao";
        }else{
            VersaoNT = "URLS\\" + UF + "\\" + "Homologacao";
            codigoIBGE = "URLS\\" + UF + "\\" + "ChaveConsultaHomologacao";
        }

        String URL_QRCODE = pesquisarValor(VersaoNT, 1, this.context);
        String URL_CONSULTACHAVE = pesquisarValor(codigoIBGE, 1, this.context);

        if(fnTaVazio(cDest)){
            linkQRCode = URL_QRCODE+"?chNFe="+chave+"&nVersao=100&tpAmb="+tpAmb+"&dhEmi="+hex+"&vNF="+vNF+"&vICMS="+vICMS+"&digVal="+hashDigestValue+"&cIdToken="+cIdToken+"&cHashQRCode="+SHA1Code;
        }else{
            linkQRCode = URL_QRCODE+"?chNFe="+chave+"&nVersao=100&tpAmb="+tpAmb+"&cDest="+cDest+"&dhEmi="+hex+"&vNF="+vNF+"&vICMS="+vICMS+"&digVal="+hashDigestValue+"&cIdToken="+cIdToken+"&cHashQRCode="+SHA1Code;
        }

        RegAlterarValor("NFCE\\urlQRCode", linkQRCode, 1, this.context);

        // Parses the raw VersaoNT, so "15002" also passes the test for 400 or more and gets
        // urlChave.
        int versao = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, this.context));

        if(versao >= 400){

            linkQRCode = "<infNFeSupl>"+
                                    "<qrCode>"+
                                    "<![CDATA["+linkQRCode+"]]>"+
                                    "</qrCode>"+
                                    "<urlChave>"+URL_CONSULTACHAVE+"</urlChave>"+
                                    "</infNFeSupl>";

        }else{

            linkQRCode = "<infNFeSupl>"+
                                "<qrCode>"+
                                    "<![CDATA["+linkQRCode+"]]>"+
                                "</qrCode>"+
                            "</infNFeSupl>";
        }

        return  linkQRCode;
    }



	/**
	 * <b>Gera o QRCode para a NFC-e</b>
	 * <p>
	 * Metodo que gera o QRCode para a NFC-e a partir do XML
	 * <p>
	 * @param p_strXML O XML referente a MENSAGEM da NFC-e
	 * @return String contento a tag <b>\<infNFeSupl\>\<qrCode\>\</infNFeSupl\></b>
	 **/
	public String fnGerarQRCodeNT2(String p_strXML) {

		String strSenderPath = "";
		String strChavePath = "";
		String strSender = "";
		String strChave = "";

		String UF = pesquisarValor("EMIT\\ENDEREMIT\\UF", 1, context);
		
		// Identifica se eh ambiente de producao ou homologacao [ tpAmb = 1 -> Producao | demais -> Homologacao ]
		String tpAmb = fnRetornarValorTagXML(p_strXML, "tpAmb");

		if(tpAmb.equals("1")){
			strSenderPath = "URLS\\" + UF + "\\Producao";
			strChavePath = "URLS\\" + UF + "\\ChaveConsultaProducao";
		} else {
			strSenderPath = "URLS\\" + UF + "\\Homologacao";
			strChavePath = "URLS\\" + UF + "\\ChaveConsultaHomologacao";
		}

		// Obtem o endereco do webservice de envio
		strSender = pesquisarValor(strSenderPath, 1, context);

		// Obtem o endereco do webservice de consultaChave
		strChave = pesquisarValor(strChavePath, 1, context);

		String chaveAcesso = pesquisarValor("NFCE\\ChaveAcesso", 1, context);

		//  Identifica se eh contingencia offLine ou n [ tpEmis do XML = 9 -> eh contingencia ]
		String tpEmis = fnRetornarValorTagXML(p_strXML, "tpEmis");
		
		String strQRCode = chaveAcesso + "|2|" + tpAmb; 
		
		String strSubstring;
		String vNF;
		String digVal;
		
		// Se for contingencia offLine
		if (tpEmis.equals("9")){
			// Obtem o dia da data de emissao
			strSubstring = fnRetornarValorTagXML(p_strXML, "dhEmi").substring(8, 10);

			// Obtem o valor total
			vNF = fnRetornarValorTagXML(fnRetornarValorTagXML(p_strXML, "total"), "vNF");

			// Obtem o digest value do XML
			digVal = tratarDigValue(p_strXML);

			// Salva no infoEstendida para posterior verificacao
			setInfoEstendida(7, digVal);

			String digTratado = "";
			digTratado = String.format("%040x", new BigInteger(digVal.getBytes()));

			// Monta o QRCode
			strQRCode += "|" + strSubstring + "|" + vNF + "|" + digTratado;
		}

		// Obtem o CSCIdToken [ idToken ]
		String idToken = pesquisarValor("CONFIGURACAO\\IdToken", 1, context);

		// Obtem o CSC [ token ]
		String hashCSC = pesquisarValor("CONFIGURACAO\\Token", 1, context);

		String idTokenTratado = Integer.parseInt(idToken)+"";

		strQRCode = strQRCode + "|" + idTokenTratado;
		String strUrl = strSender + "?p="+strQRCode;

		strQRCode += hashCSC;

		String strSHA1 = "";

		// Tenta realizar o calculo SHA1
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(strQRCode.getBytes());
			byte[] digest = md.digest();

			String hex = "";
			for (int i = 0; i < digest.length; i++) {
				hex = Integer.toHexString(0xFF & digest[i]);

				if (hex.length() == 1){
					hex = "0" + hex;
				}

				strSHA1 = strSHA1 + hex.toUpperCase();
			}
		} 
		catch (NoSuchAlgorithmException e) {
			throw new TelleviaException(-1, "Erro encontrado: Erro ao gerar hash do QRCode");
		}

		strQRCode = strUrl + "|"+ strSHA1;

		RegAlterarValor("NFCE\\urlQRCode", strQRCode, 1, context);
		
		// Monta a tag infNFeSupl conforme a versao da NT
		int VersaoNT = Integer.parseInt(pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context));
		if(VersaoNT >= 400){
			strQRCode = "<infNFeSupl><qrCode><![CDATA["+strQRCode+"]]></qrCode><urlChave>" + strChave + "</urlChave></infNFeSupl>";
		}
		else{
			strQRCode = "<infNFeSupl><qrCode><![CDATA["+strQRCode+"]]></qrCode></infNFeSupl>";
		}
		return(strQRCode);
	}


	public int fnVerificarSeries(String p_tipoSerie, String p_strSerie){
		
		String strRangeCtg;
		int iSerie, iRangeInicial, iRangeFinal;
		
		try
		{
			if(fnTaVazio(p_strSerie))
				throw new TelleviaException(-99, "Erro encontrado: Numero serie/serie contingencia invalido/nulo");

			strRangeCtg = pesquisarValor("NFCE\\RangeCtg", 1, context);
			if(fnTaVazio(strRangeCtg) || !strRangeCtg.contains(";"))
				throw new TelleviaException(-99, "Erro encontrado: Tag RangeCtg com valor "+strRangeCtg+" invalido/nulo");
			
			iSerie = Integer.valueOf(p_strSerie);
			iRangeInicial = Integer.valueOf(strRangeCtg.split("\\;")[0]);
			iRangeFinal = Integer.valueOf(strRangeCtg.split("\\;")[1]);
			
			if(iRangeInicial > iRangeFinal)
				throw new TelleviaException(-99, "Erro encontrado: RangeCtg com valor inicial ["+iRangeInicial+"] maior que valor final ["+iRangeFinal+"]");
			
			if(p_tipoSerie.equals("Serie")){
				if(iSerie >= iRangeInicial && iSerie <= iRangeFinal)
					throw new TelleviaException(-124, "Erro encontrado: Numero "+p_strSerie+" invalido para serie [Deve ser cofigurado fora do Range de "+iRangeInicial+" a "+iRangeFinal+"]");
			}
			else{
				if(iSerie < iRangeInicial || iSerie > iRangeFinal)
					throw new TelleviaException(-125, "Erro encontrado: Numero "+p_strSerie+" invalido para serie de contingencia [Range de "+iRangeInicial+" a "+iRangeFinal+"]");
			}
			
			return 1;
		}
		catch (TelleviaException tellevia)
		{
			throw tellevia;
		}
	}


	public int fnAtualizarSerieNNF(String p_strParametro, String p_strSerie, String p_strRetWeb){

		String strDocNumero;
		String strDocSerie;
		String proxStrDocNumero;
		int iValorDocNumero;
		try
		{
			if(fnTaVazio(p_strRetWeb))
				throw new TelleviaException(-14, "Erro encontrado: Webservice sem retorno para consulta");

			// Obtem o valor de <DocNumero>
			strDocNumero = fnRetornarValorTagXML(p_strRetWeb, "DocNumero");
			
			// Obtem o valor de <DocSerie>
			strDocSerie = fnRetornarValorTagXML(p_strRetWeb, "DocSerie");
			if(!fnTaVazio(strDocSerie))
				p_strSerie = strDocSerie;
			
			if(fnTaVazio(strDocNumero))
				throw new TelleviaException(-99, "Erro encontrado: Tag <DocNumero> nao encontrada no retorno do webservice ["+p_strRetWeb+"]");

			// Tratamento do valor do nNF
			iValorDocNumero = Integer.valueOf(strDocNumero);

			// Obtem o proximo numero da nNF
			proxStrDocNumero = String.valueOf(iValorDocNumero + 1);

			if(p_strParametro.equals("Serie")){
				RegAlterarValor("IDE\\nNF", proxStrDocNumero, 1, context);
				return RegAlterarValor("IDE\\Serie", p_strSerie, 1, context);	
			}
			else{
				RegAlterarValor("IDE\\ctgNNF", proxStrDocNumero, 1, context);
				return RegAlterarValor("IDE\\ctgSerie", p_strSerie, 1, context);	
			}
		}
		catch (TelleviaException tellevia)
		{
			throw tellevia;
		}
	}

	/**
	 * <b>Realiza o descarte/substituicao de uma nota</b>
	 * <p>
	 * Metodo que consulta o arquivo .tmp, quando for contingencia offLine, e faz o preenchimento da tag pricipal substitui&ccedil;ao
	 * <p>
	 * A tag do webservice tem o seguinte formato
	 * <p>
	 * <b>CNPJ_emit</b>: CNPJ do emitente da Nota no qual se deseja realizar o descarte. [Tamanho: 14]
	 * <p>
	 * <b>nNF</b>: Número da Nota no qual se deseja realizar o descarte. [Tamanho: 9]
	 * <p>
	 * <b>serie</b>: Série da Nota no qual se deseja realizar o descarte. [Tamanho: 3]
	 * <p>
	 * <b>Exemplo de string</b> <SubstituirDocumento><CNPJ_emit>00000000000000</CNPJ_emit><nNF>1</nNF><serie>1</serie></SubstituirDocumento>
	 * <p>
	 * @return Retorna o XML referente a tag <b>SubstituirDocumento</b>, o conteudo do arquivo .tmp ou vazio
	 **/
	public String fnRetornarDescarteSubstituicao(){

		try{

			ArrayList<byte[]> arquivoCont = new ArrayList<byte[]>();
			String[] tmpInfo = null;
			String strDescarte = "";
			String NNFSubst, SerieSubst;
			String strCNPJ;

			tmpInfo = lerArquivosMesmaExt(".tmp", arquivoCont, context);
			strCNPJ = pesquisarValor("EMIT\\CNPJ", 1, context);

			NNFSubst = getNNFSubstituicao();
			SerieSubst = getSerieSubstituicao();

			// Faz a verificacao de alguma NFe foi informada via parametro pelo usuario
			if(!fnTaVazio(NNFSubst) && !fnTaVazio(SerieSubst)){

				// Realiza a montagem da strDescarte
				strDescarte = "<SubstituirDocumento>" +
						"<CNPJ_emit>"+strCNPJ+"</CNPJ_emit>"+
						"<nNF>"+NNFSubst+"</nNF>"+
						"<serie>"+SerieSubst+"</serie>" +
						"</SubstituirDocumento>";
			}
			else 
				strDescarte = (arquivoCont.size() > 0) ? fnDescriptografarContOff(arquivoCont.get(0), strCNPJ).trim() : "";	

			// Apaga o arquivo temporario da contingencia offline recuperada
			if (!fnTaVazio(tmpInfo[0]))
				fnApagarLocalArquivo(tmpInfo[0], context);

			fnLimparParametrosSubstituicao();
			return strDescarte;
		}
		catch(TelleviaException tellevia){
			throw tellevia;
		}
	}


	public String fnIniciarContingencia(boolean isSerieConting){
		RegAlterarValor("IDE\\tpEmis", "9", 1, context);
		String xml = "";
		String cnpj = pesquisarValor("EMIT\\CNPJ", 1, context);
		String chave;
		chave = montarChaveAcesso();
		setInfoEstendida(3, chave);
		xml = fnGerarXMLEnvio(2);
		if(pesquisarValor("CONFIGURACAO\\SalvarXMLPDF", 1, context).equals("1")){
			gerarPdf(xml, chave+"_XML", context);
		}
		if(isSerieConting){	
			fnCriptografarContOff(xml, chave+".ctg", cnpj);
		}
		if(Utils.pesquisarValor("CONFIGURACAO\\HistoricoXML", 1, context).trim().equals("1") && !xml.trim().isEmpty()) {
			Utils.fnGravarLocalArquivo(xml, chave, ".xml", "", 1, context);
		}
		if(Utils.pesquisarValor("CONFIGURACAO\\SerieContingencia", 1, context).equals("S")){
			if(pesquisarValor("CONFIGURACAO\\NumeracaoAutomatica", 1, context).equals("1")){
				log(16, "Numeracao Automatica [ 1 ]");
				int currentNumber = Integer.valueOf(fnRetornarValorTagXML(xml, "nNF"));
				currentNumber +=1;
				RegAlterarValor("IDE\\ctgNNF", currentNumber+"", 1, context);
				log(16, "Numero da proxima nota contingencia [ "+currentNumber+" ]");
			}
		}
		return xml;
	}				

	public void fnCriptografarContOff(String conteudo, String nome, String cnpj){

		String conteudoUnico = conteudo;
		byte[] bufCrip;
		byte[] bufPlain = conteudoUnico.getBytes();
		byte[] cnpjBuf = cnpj.getBytes();
		int pos = 0;
		bufCrip = new byte[bufPlain.length];
		int i=0;
		for(i=0;i<bufPlain.length;i++){
			int valor = bufPlain[i];
			if (pos == cnpjBuf.length){
				pos = 0;
			}
			valor += 87;
			int val2 = (int)(valor + (cnpjBuf[pos] - 3));
			bufCrip[i] = (byte)val2;
			pos++;
		}	
		//criando arquivo de contingencia
		gerarArquivoBytes(bufCrip, nome, context);
	}

	public String fnGerarCancelamento(String p_strNNF, String p_strSerie, String p_strChaNFe, String p_strProtocolo, String p_strJustificativa) throws TelleviaException{

		String strRetWeb;
		String jstCanc;
		String nNF, Serie, ChaNFe, Protocolo;

		try{
			if((fnVerificarEstadoNota() >= 1 && fnVerificarEstadoNota() <= 4)){
				RegAlterarValor("CONFIGURACAO\\EstadoCFe", "6", 1, context);
				throw new TelleviaException(1, "Cancelamento realizado com sucesso");
			}
			jstCanc = Utils.fnTratarCaracteresEspeciais(p_strJustificativa, 1);
			if(fnTaVazio(p_strNNF) && fnTaVazio(p_strSerie) && fnTaVazio(p_strChaNFe) && fnTaVazio(p_strProtocolo) && fnTaVazio(jstCanc)){

				if(fnVerificarEstadoNota()!= 6){
					nNF = Integer.valueOf(pesquisarValor("IDE\\nNF", 1, context)) - 1 + "";
					Serie =  pesquisarValor("IDE\\Serie", 1, context);
					ChaNFe = pesquisarValor("NFCE\\ChaveAcesso", 1, context);
					Protocolo = "";
				}
				else 
					throw new TelleviaException(-100, "Estado da NFCe inv\u00e1lido para utilizar o m\u00e9todo");
				
				strRetWeb = fnGerarXMLCancelamento(nNF, Serie, ChaNFe, Protocolo, jstCanc, false);
			}
			else if((fnTaVazio(p_strNNF) && fnTaVazio(p_strSerie) && fnTaVazio(p_strChaNFe)))
				throw new TelleviaException(-99, "Erro na quantidade de parametros informados");
			else 
				strRetWeb = fnGerarXMLCancelamento(p_strNNF, p_strSerie, p_strChaNFe, p_strProtocolo, jstCanc, false);
				
			return strRetWeb;
		}
		catch (TelleviaException tellevia)
		{
			throw tellevia;
		}
	}

	public String fnGerarCancelamentoContingencia(String p_strNNF, String p_strSerie, String p_strChaNFe, String p_strJustificativa){

		String strRetWeb;
		String jstCanc;

		try{
			if((fnVerificarEstadoNota() >= 1 && fnVerificarEstadoNota() <= 4)){
				RegAlterarValor("CONFIGURACAO\\EstadoCFe", "6", 1, context);
				throw new TelleviaException(1, "Encerramento realizado com sucesso");
			}
			jstCanc = Utils.fnTratarCaracteresEspeciais(p_strJustificativa, 1);
			if(fnTaVazio(p_strNNF) && fnTaVazio(p_strSerie) && fnTaVazio(p_strChaNFe)){
				p_strNNF = (Integer.valueOf(pesquisarValor("IDE\\nNF", 1, context)) - 1)+"";
				p_strSerie =  pesquisarValor("IDE\\Serie", 1, context);
				p_strChaNFe = pesquisarValor("NFCE\\ChaveAcesso", 1, context);
				strRetWeb = fnGerarXMLCancelamento(p_strNNF, p_strSerie, p_strChaNFe, "", jstCanc, true);
			}
			else 
				strRetWeb = fnGerarXMLCancelamento(p_strNNF, p_strSerie, p_strChaNFe, "", jstCanc, true);

			String serie_contingencia;
			String numero_nota;
			String cnpj_emitente;

			numero_nota = p_strNNF;
			if(Utils.pesquisarValor("CONFIGURACAO\\HistoricoXML", 1, context).trim().equals("1") && strRetWeb != null)
				Utils.fnGravarLocalArquivo(strRetWeb, "Canc"+fnRetornarValorTagXML(strRetWeb, "ChaAcesso"), ".xml", "", 1, context);
			if(Utils.pesquisarValor("CONFIGURACAO\\SalvarXMLPDF", 1, context).equals("1"))
				this.gerarPdf(strRetWeb, Utils.pesquisarValor("EMIT\\CNPJ", 1, context)+numero_nota+p_strSerie+"_XML", context);
			serie_contingencia = p_strSerie;
			cnpj_emitente = pesquisarValor("EMIT\\CNPJ", 1, context);
			String ip = pesquisarValor("CONFIGURACAO\\Impressora", 1, context);
			StringBuffer bufferType = new StringBuffer();
			fnCriptografarContOff(strRetWeb, cnpj_emitente+"_"+serie_contingencia+numero_nota+".ctgCanc", cnpj_emitente);
			this.cancelarNFCe(numero_nota,serie_contingencia, p_strChaNFe, "", bufferType, ip, true);
			return bufferType.toString();
		}
		catch (TelleviaException tellevia)
		{
			throw tellevia;
		}
	}

	public String fnGerarInutilizacao(String p_strNNFInit, String p_strNNFFin, String p_strSerie, String p_strJustificativa){

		StringBuffer xml = new StringBuffer();
		String versaoAtual;

		try{

			if(fnTaVazio(p_strNNFInit) || fnTaVazio(p_strNNFFin) || fnTaVazio(p_strSerie) || fnTaVazio(p_strJustificativa))
				throw new TelleviaException(-99, "Parametros obrigatorios nao preenchidos");

			String tpAmbiente = pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1, context);
			String cnpj = pesquisarValor("EMIT\\CNPJ", 1, context);
			String justificativa = Utils.fnTratarCaracteresEspeciais(p_strJustificativa, 1);
			String nT = pesquisarValor("CONFIGURACAO\\NT\\VersaoNT", 1, context);

			if(nT.equals("15002"))
				versaoAtual = "3.10";
			else
				versaoAtual = "4.00";

			xml.append("<Inutilizacao>");
			xml.append("<ModeloDocumento>NFCe</ModeloDocumento>");
			xml.append("<Versao>" + versaoAtual + "</Versao>");
			xml.append("<CnpjEmissor>" + cnpj + "</CnpjEmissor>");
			xml.append("<tpAmb>" + tpAmbiente + "</tpAmb>");
			xml.append("<NumeroInicial>" + p_strNNFInit + "</NumeroInicial>");
			xml.append("<NumeroFinal>" + p_strNNFFin + "</NumeroFinal>");
			xml.append("<Serie>" + p_strSerie + "</Serie>");
			xml.append("<Justificativa>" + justificativa + "</Justificativa>");
			xml.append("</Inutilizacao>");

			apagarArquivo("XML_Inutilizacao.xml", context);
			gerarArquivo(xml.toString() , "XML_Inutilizacao.xml", context);

			return xml.toString();
		}
		catch (TelleviaException tellevia)
		{
			throw tellevia;
		}
	}

	public String fnGerarDescarte(String p_strNNF, String p_strSerie){

		StringBuffer xml = new StringBuffer();

		try{

			if(fnTaVazio(p_strNNF) || fnTaVazio(p_strSerie))
				throw new TelleviaException(-99, "Parametros obrigatorios nao preenchidos");

			String tpAmbiente = pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1, context);
			String cnpj = pesquisarValor("EMIT\\CNPJ", 1, context);

			xml.append("<DescartarDocumento>");
			xml.append("<ModeloDocumento>NFCe</ModeloDocumento>");
			xml.append("<tpAmb>" + tpAmbiente + "</tpAmb>");
			xml.append("<CNPJ_emit>" + cnpj + "</CNPJ_emit>");
			xml.append("<Numero>" + p_strNNF + "</Numero>");
			xml.append("<Serie>" + p_strSerie + "</Serie>");
			xml.append("</DescartarDocumento>");

			apagarArquivo("EnvioWS.xml", context);
			gerarArquivo(xml.toString(), "EnvioWS.xml", context);

			return xml.toString();
		}
		catch (TelleviaException tellevia)
		{
			throw tellevia;
		}
	}

	public String fnGerarDescarteSubstituicao(String p_strNNF, String p_strSerie){

		StringBuffer xml = new StringBuffer();

		try{

			if(fnTaVazio(p_strNNF) || fnTaVazio(p_strSerie))
				throw new TelleviaException(-99, "Erro encontrado: Parametros obrigatorios nao informados [NNF ou Serie]");

			String tpAmbiente = pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1, context);
			String cnpj = pesquisarValor("EMIT\\CNPJ", 1, context);

			// Obtem de/para do parametro 1
			String NNF = p_strNNF.split("\\;")[0];
			String NNFSubst = p_strNNF.split("\\;")[1];

			// Obtem de/para do parametro 2
			String Serie = p_strSerie.split("\\;")[0];
			String SerieSubst = p_strSerie.split("\\;")[1];

			// Verifica se foram informados os parametros obrigatorios para substituicao
			if(fnTaVazio(NNFSubst) || fnTaVazio(SerieSubst))
				throw new TelleviaException(-99, "Erro encontrado: Parametros obrigatorios de substituicao nao informados [NNF ou Serie]");

			// Validacao de NNF e NNFSubst
			if(!NNF.matches("^[0-9]{1,9}$") || !NNFSubst.matches("^[0-9]{1,9}$"))
				throw new TelleviaException(-99, "Erro encontrado: Valor de NNF ["+NNF+"] ou NNF substituita ["+NNFSubst+"] invalido");

			// Validacao de Serie e SerieSubst
			if(!Serie.matches("^[0-9]{1,3}$") || !SerieSubst.matches("^[0-9]{1,3}$"))
				throw new TelleviaException(-99, "Erro encontrado: Valor de Serie ["+Serie+"] ou Serie substituta ["+SerieSubst+"] invalido");

			// Monta o arquivo XML
			xml.append("<DescartarDocumento>");
			xml.append("<ModeloDocumento>NFCe</ModeloDocumento>");
			xml.append("<tpAmb>" + tpAmbiente + "</tpAmb>");
			xml.append("<CNPJ_emit>" + cnpj + "</CNPJ_emit>");
			xml.append("<Numero>" + NNF + "</Numero>");
			xml.append("<Serie>" + Serie + "</Serie>");
			xml.append("<NumeroSubstituta>" + NNFSubst + "</NumeroSubstituta>");
			xml.append("<SerieSubstituta>" + SerieSubst + "</SerieSubstituta>");
			xml.append("</DescartarDocumento>");

			// Apaga o arquivo temporario EnvioWS.xml e gera novo
			apagarArquivo("EnvioWS.xml", context);
			gerarArquivo(xml.toString(), "EnvioWS.xml", context);

			return xml.toString();
		}
		catch (TelleviaException tellevia)
		{
			throw tellevia;
		}
	}

	public String fnRetornarInformacao(String xmlRet, String parametro){

		String[] partes;
		String json;

		try{
			int indice = Integer.valueOf(parametro);

			if (indice == 1)
				json = "<DocSitDescricao>"+fnRetornarValorTagXML(xmlRet, "DocSitDescricao")+"</DocSitDescricao>";
			else if (indice == 2)
				json = "<DocSitCodigo>"+fnRetornarValorTagXML(xmlRet, "DocSitCodigo")+"</DocSitCodigo>";
			else if (indice == 3)
				json = "<DocXMLLink>"+fnRetornarValorTagXML(xmlRet, "DocXMLLink")+"</DocXMLLink>";
			else if (indice == 4)
				json = "<DocDataEmissao>"+fnRetornarValorTagXML(xmlRet, "DocDataEmissao")+"</DocDataEmissao>";
			else if (indice == 5)
				json = "<DocCNPJDestinatario>"+fnRetornarValorTagXML(xmlRet, "DocCNPJDestinatario")+"</DocCNPJDestinatario>";
			else if (indice == 6)
				json = "<DocNomeDestinatario>"+fnRetornarValorTagXML(xmlRet, "DocNomeDestinatario")+"</DocNomeDestinatario>";
			else if (indice == 7)
				json = "<DocVlrTotal>"+fnRetornarValorTagXML(xmlRet, "DocVlrTotal")+"</DocVlrTotal>";
			else if (indice == 8)
				json = "<DocModelo>"+fnRetornarValorTagXML(xmlRet, "DocModelo")+"</DocModelo>";
			else if (indice == 9)
				json = "<DocNumero>"+fnRetornarValorTagXML(xmlRet, "DocNumero")+"</DocNumero>";
			else if (indice == 10)
				json = "<DocSerie>"+fnRetornarValorTagXML(xmlRet, "DocSerie")+"</DocSerie>";
			else if (indice == 11)
				json = "<DocChaAcesso>"+fnRetornarValorTagXML(xmlRet, "DocChaAcesso")+"</DocChaAcesso>";
			else if (indice == 12)
				json = "<dhRecbto>"+fnRetornarValorTagXML(xmlRet, "dhRecbto")+"</dhRecbto>";
			else if (indice == 13)
				json = "<DocSitDescricao>"+fnRetornarValorTagXML(xmlRet, "DocSitDescricao")+"</DocSitDescricao>"+
						"<DocSitCodigo>"+fnRetornarValorTagXML(xmlRet, "DocSitCodigo")+"</DocSitCodigo>"+
						"<DocXMLLink>"+fnRetornarValorTagXML(xmlRet, "DocXMLLink")+"</DocXMLLink>"+
						"<DocDataEmissao>"+fnRetornarValorTagXML(xmlRet, "DocDataEmissao")+"</DocDataEmissao>"+
						"<DocCNPJDestinatario>"+fnRetornarValorTagXML(xmlRet, "DocCNPJDestinatario")+"</DocCNPJDestinatario>"+
						"<DocNomeDestinatario>"+fnRetornarValorTagXML(xmlRet, "DocNomeDestinatario")+"</DocNomeDestinatario>"+
						"<DocVlrTotal>"+fnRetornarValorTagXML(xmlRet, "DocVlrTotal")+"</DocVlrTotal>"+
						"<DocModelo>"+fnRetornarValorTagXML(xmlRet, "DocModelo")+"</DocModelo>"+
						"<DocNumero>"+fnRetornarValorTagXML(xmlRet, "DocNumero")+"</DocNumero>"+
						"<DocSerie>"+fnRetornarValorTagXML(xmlRet, "DocSerie")+"</DocSerie>"+
						"<DocChaAcesso>"+fnRetornarValorTagXML(xmlRet, "DocChaAcesso")+"</DocChaAcesso>"+
						"<dhRecbto>"+fnRetornarValorTagXML(xmlRet, "dhRecbto")+"</dhRecbto>";
			else if (indice == 14){
				partes = separarXmlRet64(xmlRet, context);
				gerarPdf(partes[0], partes[2]+"_XML", context);
				json = "";
			}
			else if (indice == 15){
				partes = separarXmlRet64(xmlRet, context);
				apagarArquivo("EnvioWSConsulta.xml", context);
				gerarArquivo(partes[0].trim(), "EnvioWSConsulta.xml", context);
				StringBuffer bufferType = new StringBuffer();
				String path = gerarArquivoFormatadoPDF_Nfce("EnvioWSConsulta.xml", partes[1].trim(), bufferType);
				gerarPdf(bufferType.toString(), partes[2].trim()+"_DANFE", path, 1, context);	
				json = "";
			}
			else if(indice == 16){
				xmlRet = fnRetornarValorTagXML(xmlRet, "DocProtocolo");
				json = "<DocProtocolo>"+xmlRet+"</DocProtocolo>";
			}
			else if(indice == 17){
				partes = separarXmlRet64(xmlRet, context);
				String tmp_PDF = partes[2];
				if (partes[4].equals("101")){
					json = partes[0]+"\n\n\n"+partes[3];
				}
				else{
					json = partes[0];
				}
				json += D_PIPE+tmp_PDF;
			}
			else
				throw new TelleviaException(-11, "Erro ao procurar indice e/ou indice inexistente");


			return json;
		}
		catch (TelleviaException tellevia)
		{
			throw tellevia;
		}
	}

    /**
     * Entries set by fnValidarParamentrosImpressao and fnMensagemPromocional build up across
     * calls. They are cleared only at the end of a successful gerarArquivoFormatado_Nfce, so an
     * exception before that keeps them for the next note.
     */

    /**
     * Método: fnValidarParamentrosImpressao
     * Objetivo: Efetuar plicação de validação dos parâmetros
     * @param pertences (DELIMITADOS POR ;)
     * @return parâmetros preenchidos ou erro na validação
     * @exception na ocorrência de um problema
     */

    public String fnValidarParamentrosImpressao(String cImpressora, String cCaminhoXML, String cIDToken, int iCSC, 
                                                String cInfAdic, int iTipoNF, String cDadosEspecificos)
    {
        // 1 - Regras de parametros
        if (cIDToken.length() > 500 || cDadosEspecificos.length() > 500 || String.valueOf(iTipoNF).length() > 2
            || String.valueOf(iCSC).length() > 2 || cImpressora.trim().equals(""))
        {
            throw new TelleviaException("Erro no preenchimento dos parametros.");
        }

        if (iTipoNF < 1 || iTipoNF > 5)
             throw new TelleviaException("Valor iTipoNF apenas entre 1 e 5.");
        
        if (!cDadosEspecificos.trim().equals("")) 
        {
            // Faz uma quebra de todos os parâmetros que foram enviados através do pertence.
            for (String cParametros : cDadosEspecificos.split("\\;")) 
            {
                // Regra de trabalho dos demais campos.
                if (cParametros.toUpperCase().contains("VALORPGTO"))
                    parametrosAdicionais.put("VALORPGTO", cParametros.split("\\=")[1]);
                else if (cParametros.toUpperCase().contains("TROCO")) 
                {
                    parametrosAdicionais.put("TROCO", cParametros.split("\\=")[1]);
                    // The change value is also saved to the TrocoUltimaNFCe setting, not only to
                    // the in-memory parameters.
                    RegAlterarValor("CONFIGURACAO" + "\\" + "TrocoUltimaNFCe", cParametros.split("\\=")[1], 1, context);
                }
                else if (cParametros.toUpperCase().contains("TXTLIVRE"))
                    parametrosAdicionais.put("TXTLIVRE", cParametros.split("\\=")[1]);
                else if (cParametros.toUpperCase().contains("QTDLINHAS")) 
                {
                    parametrosAdicionais.put("QTDLINHAS", cParametros.split("\\=")[1]);
                }
                else if (cParametros.toUpperCase().contains("LEIIMP"))
                {
                    parametrosAdicionais.put("LEIIMP", cParametros.split("\\=")[1]);
                }
            }
        }

        // 2 - Verifica se o caminho do arquivo é em XML, ou se é uma representação em STRING.
        // Verifica alguns pontos, se tem ><, se é branco, ou se está OFFLINE
        if ((cCaminhoXML.trim().contains("><")) || (cCaminhoXML.trim().equals("")) || (cCaminhoXML.trim().equals("OFFLINE")))
            return cCaminhoXML;
        else
        {
            return fnVerificarPathArquivoXML(cCaminhoXML, 1, context);
        }
    }

    /**
     * Método: fnSeparaInformacaoCancelamento
     * Objetivo: Efetuar a separação das informações do XML de cancelamento
     * @param pertences (XML de cancelamento, xml de retorno, tipo de busca e as informações)
     * @return informações referente aos campos vindo do XML de retorno
     * @exception gerado na ocorrência de um problema
     */
    public int fnSeparaInformacaoCancelamento(String cXMLCancelamento, String cXMLRetorno, int iTipo,
                                              char[] cCNPJ, char[] cSerie, char[] cNumeroNota,
                                              char[] cChave, char[] cProtocolo, char[] cCodigoSituacao)
    {
        try
        {            
            // Types 1 and 2 are handled the same. The CNPJ and key come from the cancellation XML,
            // and the rest from the return XML.
            if (iTipo == 1 || iTipo == 2)
            {
                String cDados1, cDados2, cDados3, cDados4, cDados5, cDados6;

                cDados1 = fnRetornarValorTagXML(cXMLCancelamento, "NtfCnpjEmissor");
                cDados2 = fnRetornarValorTagXML(cXMLCancelamento, "ChaAcesso");
                cDados3 = fnRetornarValorTagXML(cXMLRetorno, "DocNumero");
                cDados4 = fnRetornarValorTagXML(cXMLRetorno, "DocSerie");
                cDados5 = fnRetornarValorTagXML(cXMLRetorno, "DocProtocolo");
                cDados6 = fnRetornarValorTagXML(cXMLRetorno, "SitCodigo");

                fnStringToChar(cDados1, cCNPJ);
                fnStringToChar(cDados2, cChave);
                fnStringToChar(cDados4, cSerie);
                fnStringToChar(cDados3, cNumeroNota);
                fnStringToChar(cDados5, cProtocolo);
                fnStringToChar(cDados6, cCodigoSituacao);

                return 1;
            }
            else
            {
                throw new TelleviaException(-1, "Erro ao efetuar leitura do XML de cancelamento");
            }
        }
        catch (TelleviaException err)
        {
            throw err;
        }
    }

    /**
     * Método: fnAvisoErro
     * Objetivo: Retornar o aviso de erro ou atenção
     * @param códigoRetorno
     * @param mensagem de retorno
     * @return códigoRetorno e mensagem de retorno
     * @exception gerado na ocorrência de um problema
     */
    public int fnAvisoErro(StringBuilder pCodigo, StringBuilder pMensagem)
    {
        try
        {
            // Both entries must be non-empty. Index 9 is returned as the code and index 5 as the
            // message.
            if (!fnTaVazio(retWS[9]) && !fnTaVazio(retWS[5]))
            {
                pCodigo.append(retWS[9]);
                pMensagem.append(retWS[5]);
                return 1;
            }
            else
                throw new TelleviaException(-1, "Erro ao retornar codigo e descricao");
        }
        catch (TelleviaException err)
        {
            throw err;
        }
    }

    /**
     * Método: fnVerificarRetornoContingencia
     * Objetivo: verificar retorno de contingência.
     * @param identificador da resposta do serviço
     * @return valor inteiro.
     * @exception gerado na ocorrência de um problema
     */
    public int fnVerificarRetornoContingencia(String pRetornoEnvio, String cXMLRetorno, String cLocalArquivo, int iTipo)
    {
        try
        {
            boolean bRetornoValido = false;
            int iRetornoValidacao = verificaCodigo(iTipo, cXMLRetorno);

            // Accepted statuses are 100, 101, 102, 105, 109 and 150. Statuses 105 and 150 return 3
            // and the rest return 1. Any other status throws -1 and keeps the files.
            if (iRetornoValidacao == 100 || iRetornoValidacao == 101 || iRetornoValidacao == 102 || iRetornoValidacao == 105
                || iRetornoValidacao == 109 || iRetornoValidacao == 150)
                bRetornoValido = true;

            if (bRetornoValido)
            {
                fnApagarLocalArquivo(cLocalArquivo, context);
                // The paired .ctgParam file is deleted together with the .ctg file.
                fnApagarLocalArquivo(cLocalArquivo.replace(".ctg", ".ctgParam"), context);
                
                if (iRetornoValidacao == 105 || iRetornoValidacao == 150)
                    return 3;
                else
                    return 1;
            }
            throw new TelleviaException(-1, "Erro encontrado: Erro ao executar o metodo"); // Erro
        }
        catch (TelleviaException err)
        {
            throw err;
        }
    }

    /**
     * Método: fnVerificarRetornoContingencia
     * Objetivo: verificar retorno de contingência.
     * @param identificador da resposta do serviço
     * @return valor inteiro.
     * @exception gerado na ocorrência de um problema
     */
    public int fnVerificarRetornoContingencia(int iQtdLinhas, int iTipo, String[] pRetornoEnvio, String[] cLocalArquivo, StringBuffer sTexto)
    {
        // The arrays must hold at least iQtdLinhas entries. A failing entry does not stop the
        // loop; its file name and message are collected instead.
        String[] cMensagemErro = new String[iQtdLinhas];
        int iAux04 = 0;
        int iReturn = 0;
        int iAux05 = -1;
        for (iAux04 = 0; iAux04 < iQtdLinhas; iAux04++) 
        {
            try
            {
                boolean bRetornoValido = false;
                int iRetornoValidacao = verificaCodigo(iTipo, pRetornoEnvio[iAux04]);

                if (iRetornoValidacao == 100 || iRetornoValidacao == 101 || iRetornoValidacao == 102
                    || iRetornoValidacao == 105
                    || iRetornoValidacao == 109 || iRetornoValidacao == 150)
                    bRetornoValido = true;

                if (bRetornoValido)
                {
                    fnApagarLocalArquivo(cLocalArquivo[iAux04], context);
                    fnApagarLocalArquivo(cLocalArquivo[iAux04].replace(".ctg", ".ctgParam"), context);
                    iAux05 = iRetornoValidacao == 105 || iRetornoValidacao == 150 ? 3 : 1;
                }
                else
                    throw new TelleviaException(-1, "Erro encontrado: Erro ao executar o metodo"); // Erro

            }
            catch (TelleviaException err)
            {
                cMensagemErro[iReturn] = cLocalArquivo[iAux04] + "-" + err.getMessage(); 
                iReturn ++; // controlador de erro
            }
        }

        if (iReturn > 0)
        {
            String cMensagem = "";

            for (iAux04 = 0; iAux04 < iReturn; iAux04++)
            {
                cMensagem += cMensagemErro[iAux04] + "|";
            }
            sTexto.append(cMensagem);
            sTexto.append("\n");
        }
        // This is the result of the last entry that succeeded (3 or 1), or -1 if none did. Errors
        // are appended to sTexto separated by '|' and ended with a newline.
        return iAux05;
    }

    /**
     * Método: fnRetornarInfoEstendida
     * Objetivo: retornar informações Estendidas.
     * @param indice da informação
     * @return valor e alteração de ponteiro
     * @exception gerado na ocorrência de um problema
     */
    public int fnRetornarInfoEstendida(String iIndice, char[] cInfo)
    {
        try
        {
            if (fnTaVazio(iIndice))
                throw new TelleviaException(-99, "Parametro invalido e/ou ponteiro nulo");

            try
            {
                int iValor = Integer.parseInt(iIndice);
                if (iValor < 1 || iValor > 12)
                    throw new TelleviaException(-99, "Parametro invalido e/ou ponteiro nulo");
            }
            catch (NumberFormatException err)
            {
                throw new TelleviaException(-99, "Parametro invalido e/ou ponteiro nulo");
            }

            String cRetorno;
            // Parsing again cannot fail here, because the check above already accepted the value
            // as 1 to 12.
            int iValor = Integer.valueOf(iIndice);

            // Slot 12 holds the latest return message, so it is always refilled. Other slots are
            // refilled only while they are still null.
            if (getInfoEstendida(iValor) == null || iValor == 12)
            {
                fnPreencherInfoEstendida();
            }

            cRetorno = getInfoEstendida(iValor);

            if (!fnTaVazio(cRetorno))
            {
                fnStringToChar(cRetorno, cInfo);
            }
            else
            {
                // Only slot 12 may legitimately be empty; an empty value in any other slot is
                // error -99.
                if (iValor != 12)
                {
                    throw new TelleviaException(-99, "Indice para InfoEstendida vazio");
                }
                else
                {
                    fnStringToChar("", cInfo);
                }
            }

            return 1;
        }
        catch (TelleviaException err)
        {
            throw err;
        }
    }

    /**
     * Método: fnPreencherInfoEstendida
     * Objetivo: preencher informações estendidas.
     * @param void
     * @return valor logico
     * @exception gerado na ocorrência de um problema
     */
    public int fnPreencherInfoEstendida()
    {
        String cFinalRotina;
        String cRetornoWebService = fnLerArquivoTexto("RetornoWS.xml", context);

        // A discard acknowledgement returns 1 at once, leaving every InfoEstendida slot as it was.
        if (cRetornoWebService.contains("Solicitação de descarte de documento recebido"))
        {
            return 1;
        }

        if (fnTaVazio(cRetornoWebService))
            throw new TelleviaException(-52, "Erro ao ler XML de retorno do webservice");

        cFinalRotina = fnRetornarValorTagXML(cRetornoWebService, "SitCodigo");

        // Status 100 fills slots 1 to 7, 9 and 12. Slots 8, 10 and 11 are not touched on this
        // path.
        if (cFinalRotina.equals("100"))
        {
            String cNumeroCupom = fnRetornarValorTagXML(cRetornoWebService, "DocNumero");
            setInfoEstendida(2, cNumeroCupom);

            String cChaveAcesso = fnRetornarValorTagXML(cRetornoWebService, "DocChaAcesso");
            setInfoEstendida(3, cChaveAcesso);

            String cProtocolo = fnRetornarValorTagXML(cRetornoWebService, "DocProtocolo");
            RegAlterarValor("NFCE" + "\\" + "ProtocoloAutorizacao", cProtocolo, 1, context);
            setInfoEstendida(4, cProtocolo);

            String cSerie = fnRetornarValorTagXML(cRetornoWebService, "DocSerie");
            setInfoEstendida(5, cSerie);

            String cDataHoraProtocolo = fnRetornarValorTagXML(cRetornoWebService, "DocDhAut");
            setInfoEstendida(6, cDataHoraProtocolo);

            String cDigestValue = fnRetornarValorTagXML(cRetornoWebService, "DocDigestValue");
            setInfoEstendida(7, cDigestValue);

            String cMensagemRetorno = fnRetornarValorTagXML(cRetornoWebService, "DscMsg");
            setInfoEstendida(12, cMensagemRetorno);

            // Recuperação das informações do arquivo de envio. Usado para buscar a tag total.
            String cEnvioWebService = fnLerArquivoTexto("EnvioWS.xml", context);

            if (fnTaVazio(cEnvioWebService))
                throw new TelleviaException(-52, "Erro ao ler XML de retorno do webservice");

            String cTotal = fnRetornarValorTagXML(cEnvioWebService, "total");
            // vNF and vTotTrib are read from within the total section of the sent XML only.
            String cValorTotal = fnRetornarValorTagXML(cTotal, "vNF");
            setInfoEstendida(1, cValorTotal);

            String cValorTributos = fnRetornarValorTagXML(cTotal, "vTotTrib");
            setInfoEstendida(9, cValorTributos);

        }
        else if (cFinalRotina.equals("101"))
        {
            setInfoEstendida(1, "");
            setInfoEstendida(2, "");
            setInfoEstendida(3, "");
            setInfoEstendida(4, "");
            setInfoEstendida(5, "");
            setInfoEstendida(6, "");
            setInfoEstendida(7, "");
            setInfoEstendida(8, "");
            setInfoEstendida(10, "");
            setInfoEstendida(11, "");
            setInfoEstendida(12, "");

            String cProtoloCancelamento = fnRetornarValorTagXML(cRetornoWebService, "DocProtocolo");
            setInfoEstendida(9, cProtoloCancelamento);
        }
        else
        {
            // Verificar o motivo da falha e executar a exception correspondente
            int iCodigo = cRetornoWebService.indexOf("Codigo=");
            int iFimCodigo = cRetornoWebService.indexOf(";");

            if (iCodigo != -1 && iFimCodigo != -1)
            {
                // 7 is the length of "Codigo=". The end is the first ';' anywhere in the response,
                // so this relies on the Codigo field appearing before any other ';'.
                int iCodigoRetorno = fnTrataRetornoNFCe(cRetornoWebService.substring(iCodigo + 7, iFimCodigo));
                int iDescricao = cRetornoWebService.indexOf("Descricao=");
                int iDescricaoFim = cRetornoWebService.indexOf(";", iDescricao);

                if (iDescricao != -1 && iDescricaoFim != -1)
                {
                    // 10 is the length of "Descricao=". Without a Codigo or Descricao field
                    // nothing is thrown, and the method goes on to the PDF step and returns 1.
                    String cDescricao = cRetornoWebService.substring(iDescricao + 10, iDescricaoFim);
                    throw new TelleviaException(iCodigoRetorno, cDescricao);
                }
            }
        }

        if (pesquisarValor("CONFIGURACAO" + "\\" + "SalvarXMLPDF", 1, context).equals("1"))
        {
            String cMensagemResposta = fnRetornarValorTagXML(cRetornoWebService, "DocXMLBase64");
            String[] cTratarNomePropriedades = XmlBase64ParaUtf_Completo(cMensagemResposta, context);

            // Entry 2 of the result is the file name base and entry 0 the content. No PDF is made
            // when the name is null.
            if (cTratarNomePropriedades[2] != null)
            {
                gerarPdf(cTratarNomePropriedades[0], cTratarNomePropriedades[2] + "_XML", context);
            }
        }
        return 1;
    }

    /**
     * Método: fnRetornarEstadoNFCe
     * Objetivo: Retornar o estado da nota
     * @param void
     * @return valor do estado da nota
     * @exception gerado na ocorrência de um problema
     */
    public int fnRetornarEstadoNFCe()
    {
        try
        {
            // A non-numeric stored state throws NumberFormatException, which this catch does not
            // translate.
            return Integer.valueOf(pesquisarValor("CONFIGURACAO" + "\\" + "EstadoCFe", 1, context));
        }
        catch (TelleviaException err)
        {
            throw new TelleviaException(-1, "Erro ao verificar estado da nota");
        }
    }

    /**
     * Método: fnGerarConsulta
     * Objetivo: Gerar o XML de consulta de NFCe
     * @param String tipo, String data inicial, String data final String serie String chave
     * @return String
     * @exception gerado na ocorrência de um problema
     */
    public String fnGerarConsulta(String cTipoFiltro, String cDataInicial, String cDataFinal, String pSerie, String pChave,
                                  int iOpcaoOperacao)
    {
        String cConsultaXML = "";

        Op_XmlConsulta objConsultaNFCe = new Op_XmlConsulta();

        // Preenchimento dos dados que são recuperados através do XML
        try
        {
            String cEmitenteCNPJ = pesquisarValor("EMIT" + "\\" + "CNPJ", 1, context);
            String cTipoAmbiente = pesquisarValor("CONFIGURACAO" + "\\" + "TipoAmbiente", 1, context);

            // Chama o tratamento dependendo do tipo
            if (cTipoFiltro.equals("DATA"))
            {
                // Verifica se as datas foram informadas
                if (cDataInicial.trim().isEmpty() || cDataFinal.trim().isEmpty())
                    throw new TelleviaException(-99,
                        "Para consulta por DATA deve ser informado valor da data inicial e final do intervalo de pesquisa");

                // Converte a data de ddMMyyyy para yyyy-MM-dd com horário
                cDataInicial = cDataInicial.substring(4, 8) + "-" + cDataInicial.substring(2, 4) + "-" + cDataInicial.substring(0, 2) + "T00:00:01";
                cDataFinal = cDataFinal.substring(4, 8) + "-" + cDataFinal.substring(2, 4) + "-" + cDataFinal.substring(0, 2) + "T23:59:59";

                cConsultaXML = objConsultaNFCe.preencherXmlConsultaNFCe("NFCe", "0", "0", "0", "", cDataInicial, cDataFinal, cEmitenteCNPJ, cTipoAmbiente, context);
            }
            else if (cTipoFiltro.equals("CHAVE"))
            {
                // Verifica se a chave de acesso foi informada.
                if (pChave.trim().isEmpty()) // Se não houver chave de acesso correspondente um erro será gerado.
                    throw new TelleviaException(-99, "Para consulta por CHAVE DE ACESSO deve ser informado a chave de acesso");
                else // Caso tenha efetua a preparação da consulta por meio da chave de acesso
                {        
                    cConsultaXML = objConsultaNFCe.preencherXmlConsultaNFCe("NFCe", "0", "0", "0", pChave, "", "", cEmitenteCNPJ, cTipoAmbiente, context);
                }
            }
            else if (cTipoFiltro.equals("NUM"))
            {
                // Verifica se o número inicial, o final e a série foram informados.
                if (cDataInicial.trim().isEmpty() || cDataFinal.trim().isEmpty() || pSerie.trim().isEmpty())
                    throw new TelleviaException(-99,
                    "Para consulta por NUM deve ser informado valor inicial, final e a serie a consultar");
                else // Caso tenha efetua a preparação da consulta por meio do número e da série
                {
                    // For NUM, cDataInicial and cDataFinal carry the first and last note numbers,
                    // not dates.
                    cConsultaXML = objConsultaNFCe.preencherXmlConsultaNFCe("NFCe", cDataInicial, cDataFinal, pSerie, "", "", "", cEmitenteCNPJ, cTipoAmbiente, context);
                }

            }
            else
            {
                // Any other filter value sends a query with no range and an empty series.
                cConsultaXML = objConsultaNFCe.preencherXmlConsultaNFCe("NFCe", "0", "0", "", "", "", "", cEmitenteCNPJ, cTipoAmbiente, context);
            }
            return cConsultaXML;
        }
        catch (TelleviaException err)
        {
            throw err;
        }
    }

    /**
     * Método: fnConsultarContingencia
     * Objetivo: Procurar o XML de contingência pela chave ou pelo número e série
     * @param String numero String serie String chave
     * @return String
     * @exception gerado na ocorrência de um problema
     */
    public String fnConsultarContingencia(String cNumero, String cSerie, String cChave)
    {
        try
        {
            ArrayList<String[]> cArquivos = procuraDescripto(0, ".ctg");
            String[] cDados = cArquivos.get(0);
            String cXML;
            
            SAXBuilder builder = new SAXBuilder();

            for (int i = 0; i < cDados.length; i++)
            {
                // ".ctg" also matches the cancellations kept as .ctgCanc, which hold no note
                if (!cArquivos.get(1)[i].endsWith(".ctg"))
                    continue;
                // Verificando se a String tem algum lixo.
                cXML = cDados[i].trim().replace("\r", "").replace("\n", "");

                Element rootNode = builder.build(new StringReader(cXML)).getRootElement();
                // The first child of the root is taken as the infNFe element.
                Element xInfNFe = rootNode.getChildren().get(0);
                
                // JDOM's Attribute.toString gives the form [Attribute: Id="..."], so these
                // replaces strip that wrapper and the "NFe" prefix, leaving the bare access key. A
                // cChave given with the "NFe" prefix never matches.
                String cInfNFe_ID = xInfNFe.getAttribute("Id").toString().replace("NFe", "").replace("[Attribute: Id=\"", "")
                    .replace("\"]", "");
                // These offsets follow the access key layout: characters 22 to 24 hold the series
                // and 25 to 33 the note number. Integer.valueOf drops leading zeros, so
                // "000000123" matches a cNumero of "123".
                int iCodigo = Integer.valueOf(cInfNFe_ID.substring(25, 34));
                int iSerie = Integer.valueOf(cInfNFe_ID.substring(22, 25));

                if (cInfNFe_ID.equals(cChave))
                {
                    return cXML;
                }

                // Matching by number needs both number and series. A non-numeric cNumero or cSerie
                // throws NumberFormatException, and the catch below turns it into TelleviaException
                // -1.
                if (!cNumero.isEmpty() && !cSerie.isEmpty() && iCodigo == Integer.valueOf(cNumero).intValue()
                    && iSerie == Integer.valueOf(cSerie).intValue())
                {
                    return cXML;
                }
            }
            // null means no stored contingency XML matched the key or the number and series.
            return null;
        }
        catch (Exception err)
        {
            throw new TelleviaException(-1, err.getMessage());
        }
    }

    /**
     * Método: fnUrlQrCode
     * Objetivo: retornar url do QRCODE.
     * @param ponteiro que receberá o retorno
     * @return valor inteiro
     * @exception gerado na ocorrência de um problema
     */
    public int fnUrlQrCode(char[] cURL)
    {
        try
        {
            int iRetorno = retornarValorTag("NFCE" + "\\" + "urlQRCode", cURL, 1, context);

            if (iRetorno == 1)
                return iRetorno;
            else
                throw new TelleviaException(iRetorno, "Erro ao retornar URL do QRCODE");
        }
        catch (TelleviaException err)
        {
            throw err;
        }
    }

    /**
     * Método: fnMensagemPromocional
     * Objetivo: armazenar as mensagens de contingência e promocional.
     * @param mensagem de contingência e mensagem promocional
     * @return valor inteiro
     * @exception gerado na ocorrência de um problema
     */
    public int fnMensagemPromocional(String cMensagemContingencia, String cMensagemPromocional)
    {
        try
        {
            if (cMensagemContingencia.equals("") && cMensagemPromocional.equals(""))
                throw new TelleviaException(-99, "Pelo menos um parametro deve ser preenchido");

            // A message longer than 5000 characters is dropped without error.
            if (!cMensagemContingencia.equals("") && cMensagemContingencia.length() >= 1 && cMensagemContingencia.length() <= 5000)
                parametrosAdicionais.put("MSGCONT", cMensagemContingencia);

            if (!cMensagemPromocional.equals("") && cMensagemPromocional.length() >= 1 && cMensagemPromocional.length() <= 5000)
                parametrosAdicionais.put("MSGPROMO", cMensagemPromocional);

            return 1;
        }
        catch (TelleviaException err)
        {
            // The validation error is thrown again with code -100 instead of -99.
            throw new TelleviaException(-100, err.getMessage());
        }
    }

    /**
     * Método: fnStatusImpressora
     * Objetivo: Identificar status da impressora
     * @param pertences (impressora e status)
     * @return inteiro
     * @exception gerado na ocorrência de um problema
     */
    public int fnStatusImpressora(String status, String modelo_impressora)
    {
        HashMap<String, String> map;

        // Escolhe a classe da impressora conforme o modelo informado
        map = (modelo_impressora.equals("TELLEVIA") ? new Tellevia(context)
            : (modelo_impressora.equals("DATEC250") || modelo_impressora.equals("DATEC350") || modelo_impressora.equals("M10")) ? new Datec_350(context)
            : modelo_impressora.equals("DARUMADR2100") || modelo_impressora.equals("DRM380") ? new Tellevia_2100(context)
            : modelo_impressora.equals("EPSON") ? new EPSON(context) : null).identificaStatus(status);

        int iRetorno = 0;
        // Only an operational printer starts from 1. Low paper changes that to -49, and only when
        // the printer is operational. No paper gives -51 in every case.
        if (map.get("IMP").equals("OPERACIONAL"))
            iRetorno = 1;

        if (map.get("PAPEL") != null && map.get("PAPEL").equals("POUCO") && iRetorno != 0)
            iRetorno = -49;

        if (map.get("PAPEL") != null && map.get("PAPEL").equals("SEM"))
            iRetorno = -51;
        return iRetorno;
    }

    /**
     * Método: fnSepararInfoContingenciaUnit
     * Objetivo: Separar os dados de contingência para um especifico XML
     * @param pertences
     * @return inteiro
     * @exception gerado na ocorrência de um problema
     */ 
    public int fnSepararInfoContingenciaUnit(String XmlEntrada, char[] cCNPJ, char[] cSerie, char[] cNumero, char[] cProtocolo,
                                             char[] cXMLChave, char[] cCodigoSituacao)
    {
        String cCNPJAux = pesquisarValor("EMIT" + "\\" + "CNPJ", 1, context);
        String cSerieAux = fnRetornarValorTagXML(XmlEntrada, "DocSerie");
        String cNumeroAux = fnRetornarValorTagXML(XmlEntrada, "DocNumero");
        String cProtocoloAux = fnRetornarValorTagXML(XmlEntrada, "DocProtocolo");
        String cChaveAux = fnRetornarValorTagXML(XmlEntrada, "DocChaAcesso");
        String cCodigoSituacaoAux = fnRetornarValorTagXML(XmlEntrada, "SitCodigo");

        // An empty value leaves the target array as it was.
        if (!fnTaVazio(cCNPJAux))
            fnStringToChar(cCNPJAux, cCNPJ);

        if (!fnTaVazio(cSerieAux))
            fnStringToChar(cSerieAux, cSerie);

        if (!fnTaVazio(cNumeroAux))
            fnStringToChar(cNumeroAux, cNumero);

        if (!fnTaVazio(cProtocoloAux))
            fnStringToChar(cProtocoloAux, cProtocolo);

        if (!fnTaVazio(cChaveAux))
            fnStringToChar(cChaveAux, cXMLChave);

        if (!fnTaVazio(cCodigoSituacaoAux))
            fnStringToChar(cCodigoSituacaoAux, cCodigoSituacao);

        return 1;
    }

    public void gerarArquivoFormatado_Nfce(String cPathNFe, String cFormatoImpressao, StringBuffer cLayout, String IMPRESSORA, String CINDICE, int extrato)
    {
        try
        {
            objlay = new Layout();
            objlay.inicializaProcesso(IMPRESSORA, cPathNFe, "", cFormatoImpressao, context);
            
            int modelo = Integer.valueOf(objlay.retIde.get(7));
            
            // Model 9 builds two layouts, the second with the last flag true, separated by a
            // dashed line. The PDF below follows the same rule but has no separator.
            if(modelo == 9){
                objlay.fnGerarLayoutNFCe(cLayout, parametrosAdicionais, extrato, false, context);
                cLayout.append("\n------------------------------------------------\n");
                objlay.fnGerarLayoutNFCe(cLayout, parametrosAdicionais, extrato, true, context);
            }else{
                objlay.fnGerarLayoutNFCe(cLayout, parametrosAdicionais, extrato, false, context);
            }
            
             // The old file is deleted before writing, so ultimaDanfe.bin always holds only the
             // latest layout.
             apagarArquivo("ultimaDanfe" + ".bin", context);
             // Gerar arquivo formatado.
             gerarArquivo(String.valueOf(cLayout), "ultimaDanfe" + ".bin" , context);
             
             // Salvar em PDF, caso exista solicitação
             if (pesquisarValor("CONFIGURACAO" + "\\" + "SalvarDanfePDF", 1, context).equals("1"))
             {
                 StringBuffer sLayoutPDF = new StringBuffer();
                 String cChaveNFE = pesquisarValor("NFCE" + "\\" + "ChaveAcesso", 1, context);
                 String cQRCode = pesquisarValor("NFCE" + "\\" + "urlQRCode", 1, context);
                 
                 if(modelo == 9){
                     objlay.fnGerarLayoutNFCePDF(sLayoutPDF, parametrosAdicionais, extrato, false, context);
                     objlay.fnGerarLayoutNFCePDF(sLayoutPDF, parametrosAdicionais, extrato, true, context);
                 }else{
                     objlay.fnGerarLayoutNFCePDF(sLayoutPDF, parametrosAdicionais, extrato, false, context);
                 }
                 
                 String cNomeArquivo = cChaveNFE + "_DANFE";
                 
                 gerarPdf(sLayoutPDF.toString(), cNomeArquivo, cQRCode, modelo, context);
             }
             // The reset happens only after the layout and PDF steps have succeeded.
             parametrosAdicionais = new HashMap<String, String>();
        }
        catch (TelleviaException err)
        {
            throw err;
        }
    }

    public String gerarQRCodeNFCe(String cPathNFCe, String cCSCToken, String cCSCCodigo, String cCaminhoImpressora)
    {
        try
        {
            objlay = new Layout();

            // Verifica o código de retorno do webservice
            if (retWS[9].equals("100") || retWS[9].equals("101") || retWS[9].equals("102") || retWS[9].equals("105")
                || retWS[9].equals("109") || retWS[9].equals("150"))
            {
                // The CSC of the QR code is CONFIGURACAO\IdToken and Token; the reply comes from the note's protNFe
                int pId = objlay.inicializaProcesso(cCaminhoImpressora, cPathNFCe, "", "", context);

                return objlay.gerarQRCodeXMl(pId, context);
            }
            else
                throw new TelleviaException(-1, "Erro ao gerar QRCODE");

        }
        catch (TelleviaException err)
        {
            throw err;
        }
    }

    /**
     * Método: gerarArquivoFormatadoPDF_Nfce
     * Objetivo: Gerar o layout do cupom sem formatação para o PDF
     * @param caminho do XML de entrada
     * @param formato de impressão
     * @param buffer que receberá os dados
     * @return cupom gerado
     * @exception: gerado na ocorrência de um problema
     */
    public String gerarArquivoFormatadoPDF_Nfce(String cPathNFE, String cFormatoImpressao, StringBuffer sLayout)
    {
        try
        {
            objlay = new Layout();
            int pId = objlay.inicializaProcesso("TELLEVIA", cPathNFE, "", cFormatoImpressao, context);

            String sRetorno;

            sRetorno = objlay.xmlVendaSemFormatacao(sLayout, 1, pId, parametrosAdicionais, context);

            // An empty result is treated as a failure and reported as -1.
            if (sRetorno.isEmpty())
                throw new TelleviaException(-1, "Erro ao gerar PDF");

            return sRetorno;
        }
        catch (TelleviaException err)
        {
            throw err;
        }
    }

    public int cancelarNFCe(String cNumeroNFCe, String cSerie, String cChave, String cProtocolo, StringBuffer cLayout, String IMPRESSORA,
                            boolean extrato)
    {

        String campo[] = new String[4];

        campo[0] = cNumeroNFCe;
        campo[1] = cSerie;
        campo[2] = cChave;
        campo[3] = cProtocolo;

        // verificar quantidade de campos preenchidos
        int n;

        int campoVazio = 0;
        int campoCheio = 0;
        for (n = 0; n < 4; n++)
        {

            if (fnTaVazio(campo[n]))
                campoVazio++;
            else
                campoCheio++;

        }

        objlay = new Layout();
        objlay.inicializaProcesso(IMPRESSORA, context);

        if (extrato == false)
        {

            // Without an extrato, 3 or 4 filled fields use the arguments, and no filled fields use
            // the stored last note.
            if (campoCheio == 4 || campoCheio == 3)
                objlay.fnGerarLayoutCancelamentoNFCe(cLayout, cNumeroNFCe, cSerie, cChave, cProtocolo, false, context);
            else if (campoVazio == 4)
            {
                String cNNF = pesquisarValor("IDE" + "\\" + "nNF", 1, context);
                String cSerie1 = pesquisarValor("IDE" + "\\" + "Serie", 1, context);
                String cProtocoloA = pesquisarValor("NFCE" + "\\" + "ProtocoloAutorizacao", 1, context);
                String cChaveA = pesquisarValor("NFCE" + "\\" + "ChaveAcesso", 1, context);
                objlay.fnGerarLayoutCancelamentoNFCe(cLayout, cNNF, cSerie1, cChaveA, cProtocoloA, false, context);
                if (cLayout.length() == 0)
                    throw new TelleviaException(-1, "Erro ao gerar layout de impressao de cancelamento");
            }
            else
                throw new TelleviaException(-99, "Favor preencher os parametros corretamente");
        }
        else
        {
            // With an extrato, 2 or 3 filled fields use the arguments and the protocol is never
            // passed. Here 1 or 4 filled fields produce no layout and no exception.
            if (campoCheio == 3 || campoCheio == 2)
            {
                objlay.fnGerarLayoutCancelamentoNFCe(cLayout, cNumeroNFCe, cSerie, cChave, "", true, context);
            }
            else if (campoVazio == 4)
            {
                String cNNF = pesquisarValor("IDE" + "\\" + "nNF", 1, context);
                String cSerie1 = pesquisarValor("IDE" + "\\" + "Serie", 1, context);
                String cChaveA = pesquisarValor("NFCE" + "\\" + "ChaveAcesso", 1, context);
                objlay.fnGerarLayoutCancelamentoNFCe(cLayout, cNNF, cSerie1, cChaveA, "", true, context);
                if (cLayout.length() == 0)
                    throw new TelleviaException(-1, "Erro ao gerar layout de impressao de cancelamento");
            }
        }

        // Salvar em PDF, caso exista solicitação
        if (pesquisarValor("CONFIGURACAO" + "\\" + "SalvarDanfePDF", 1, context).equals("1"))
        {
            StringBuffer sLayoutPDF = new StringBuffer();
            String cCNPJEmit = pesquisarValor("EMIT" + "\\" + "CNPJ", 1, context);
            // The name and the PDF layout use the arguments as given, even when the printed layout
            // used the stored values.
            String cNomeArquivo = cCNPJEmit + cNumeroNFCe + cSerie + "_DANFE";

            objlay.fnGerarLayoutCancelamentoNFCePDF(sLayoutPDF, cNumeroNFCe, cSerie, cChave, cProtocolo, extrato, context);
            gerarPdf(sLayoutPDF.toString(), cNomeArquivo, "", 5, context);
        }

        apagarArquivo("ultimaDanfe" + ".bin", context);
        // Gerar arquivo formatado.
        gerarArquivo(String.valueOf(cLayout), "ultimaDanfe" + ".bin", context);

        return 1;
    }

    public String[] trataLayoutNonus(String info)
    {
        int inDetalhe = 0;
        int inFinal = 0;

        String[] inconcistencia = new String[4];

        // Primeira parte: do início até o QR Code.
        inDetalhe = info.indexOf("QR Code");
        // "QR Code" is 7 characters long, so the first part ends just after that marker.
        inconcistencia[0] = info.substring(0, inDetalhe + 7);

        inFinal = info.indexOf("--------------------------");

        if (inFinal != -1)
        {
            // Pula a linha separadora e a quebra de linha que a segue.
            inFinal += 27;

            String segundaParte = info.substring(inFinal);
            // The third part ends just after the next "QR Code" marker, and the fourth part holds
            // everything after it.
            int inQrCode = segundaParte.indexOf("QR Code") + 7;

            inconcistencia[2] = segundaParte.substring(0, inQrCode);
            inconcistencia[3] = segundaParte.substring(inQrCode);
        }
        else
        {
            inFinal = info.length();
        }

        // The middle part runs from the end of the first part up to the separator, or to the end
        // of the text when there is none, with any separator text removed. Without a separator,
        // entries 2 and 3 stay null.
        inconcistencia[1] = info.substring(inconcistencia[0].length(), inFinal).replace("--------------------------", "");

        return inconcistencia;
    }


	public int gerarArquivoFormatadoCancNFCe(String XmlEnvio, String XmlRetorno, StringBuffer pdf64, String obs, boolean isContOff) {
		Op_XmlCanc oXmlEnv = new Op_XmlCanc();
		Document doc = oXmlEnv.fnLerXmlCanc(XmlEnvio, this.context);
		String info[] = oXmlEnv.separarInfo(doc);
		int valretorno = 0;

		String protCanc = null;

		if(XmlRetorno != null) {	
			String InicioNRotina = "<nProt>", FimNRotina = "</nProt>";
			XmlRetorno = XmlRetorno.replace("\r\n", "").trim();
			int Posicao = XmlRetorno.indexOf(InicioNRotina);
			int PosicaoFim = XmlRetorno.indexOf(FimNRotina);
			protCanc = (Posicao != -1 && PosicaoFim != -1) ? XmlRetorno.substring(Posicao, PosicaoFim).replace(InicioNRotina, "") : "0";

			if(protCanc.equals("0")) {
				this.fnPreencherInfoEstendida();
				protCanc = this.fnRetornarValorTagXML(XmlRetorno, "DocProtocolo");
			}	
		}

		if(info[3] == null)
			if(XmlRetorno != null)
				info[3] = this.fnRetornarValorTagXML(XmlRetorno, "DocChaAcesso");
		if(!isContOff){
			valretorno = this.cancelarNFCe(info[0], info[1], info[3], protCanc, pdf64, obs, isContOff);
		}else{
			valretorno = this.cancelarNFCe(info[0], info[1], info[3], "", pdf64, obs, isContOff);
		}

		gerarArquivo(String.valueOf(pdf64), "ultimaDanfe.bin", this.context);
		return valretorno;
	}

	public void GerarXmlAuxiliar() throws TelleviaException {
		try {
			xmlAuxi.GerarXmlAuxiliar(this.context);
		} catch (TelleviaException e) {
			throw e;
		}
	}

	public String contingenciaCanc(String XmlCaixa) {
		try {
			Op_XmlCanc oXml = new Op_XmlCanc();
			Document doc = oXml.fnLerXmlCanc(XmlCaixa, this.context);
			XMLOutputter Xop = new XMLOutputter();
			this.RegAlterarValor("CONFIGURACAO\\EstadoCFe", "6", 1, this.context);
			String[] info = oXml.separarInfo(doc);
			String XmlCaixaOut = Xop.outputString(doc).replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n", "");
			if(XmlCaixaOut.isEmpty()) {
				throw new TelleviaException(-1, "Erro ao XML de cancelamento em contingencia");
			}else{
				this.fnCriptografarContOff(XmlCaixaOut, info[2]+"_"+ info[1]+info[0]+".ctgCanc", info[2]);
				return XmlCaixaOut;
			}
		} catch (TelleviaException e) {
			throw e;
		}
	}

	public int verificaCodigo(int IDEquip, String XMLRetorno) {
		try{
			SAXBuilder builder = new SAXBuilder();
			Document doc = null;
			// Other equipment returns a fragment that needs a single root element
			if (IDEquip == 1 || IDEquip == 2) {
				doc = builder.build(new StringReader(XMLRetorno));
			} else {
				doc = builder.build(new StringReader("<migrate>"+XMLRetorno+"</migrate>"));
			}
			Element rootNode = doc.getRootElement();
			Element situacao = rootNode.getChild("Situacao");

			return Integer.valueOf(situacao.getChildText("SitCodigo"));
		} catch (Exception e) {
			throw new TelleviaException(-1, "Erro ao verificar codigo do retorno do webservice");
		}
	}
	public void separarInfoCont(String arquivoXML, String XmlRetorno, int IDEquip, char[] codUF, char[] CNPJCpf, char[] DataEmissao, char[] Protocolo, char[] ChaveAcesso, char[] codigoSit) {
		Op_XmlContingencia sXmlCont = new Op_XmlContingencia(this.context);
		sXmlCont.sepraraInfoXML(arquivoXML, codUF, CNPJCpf, DataEmissao);

		SAXBuilder builder = new SAXBuilder();
		Document doc = null;
		try {
			Element rootNode = null;
			char[] ChaveRetorno = null;
			if (IDEquip == 1 || IDEquip == 2) {
				doc = builder.build(new StringReader(XmlRetorno));
				rootNode = doc.getRootElement();
				ChaveRetorno = rootNode.getChildText("DocChaAcesso").toCharArray();
			} else {
				doc = builder.build(new StringReader("<migrate>"+XmlRetorno+"</migrate>"));
				rootNode = doc.getRootElement();
				ChaveRetorno = this.pesquisarValor("NFCE\\ChaveAcesso", 1, this.context).trim().toCharArray();
			}

			Element situacao = rootNode.getChild("Situacao");
			char[] SitCodigo = situacao.getChildText("SitCodigo").toCharArray();
			char[] DocProtocolo = rootNode.getChildText("DocProtocolo").toCharArray();

			String scSitCodigo = String.valueOf(SitCodigo);

			if(scSitCodigo.equals("100") || scSitCodigo.equals("101") ||
					scSitCodigo.equals("102") || scSitCodigo.equals("150")) {
				this.fnCharToChar(DocProtocolo, Protocolo);
			}
			this.fnCharToChar(SitCodigo, codigoSit);
			this.fnCharToChar(ChaveRetorno, ChaveAcesso);

		} catch (Exception e) {}
	}

	public String[] procuraDescripto(String cnpjDest){
		ArrayList<byte[]> arrayBytes = new ArrayList<byte[]>();
		String[] retornoFinal = new String[2];
		String[] retornoProc = lerArquivosMesmaExt(cnpjDest, arrayBytes, this.context);
		if(retornoProc[0] == null)  
			throw new TelleviaException(0,"Nao existem notas em contingencia");

		String CNPJEmit = this.pesquisarValor("EMIT\\CNPJ", 1, this.context);
		retornoFinal[0] = fnDescriptografarContOff(arrayBytes.get(0), CNPJEmit);
		retornoFinal[1] = retornoProc[0];

		return retornoFinal;
	}

	public ArrayList<String[]> procuraDescripto(int qtdNotas, String cnpjDest){
		ArrayList<byte[]> arrayBytes = new ArrayList<byte[]>();
		ArrayList<String[]> retornoFinal = new ArrayList<String[]>();
		String[] retornoProc = lerArquivosMesmaExt(cnpjDest, arrayBytes, this.context);
		if(retornoProc[0] == null)  
			throw new TelleviaException(0,"Nao existem notas em contingencia");

		String CNPJEmit = this.pesquisarValor("EMIT\\CNPJ", 1, this.context);
		if(qtdNotas == 0 || qtdNotas > arrayBytes.size())
			qtdNotas = arrayBytes.size();

		String[] vetDescrip = new String[qtdNotas];
		for (int i = 0; i < qtdNotas; i++) {
			vetDescrip[i] = fnDescriptografarContOff(arrayBytes.get(i), CNPJEmit); 
		}
		retornoFinal.add(vetDescrip);
		retornoFinal.add(retornoProc);

		return retornoFinal;
	}

	public String consultaNFCe_ReImprimir(String caminhoXml, String protocolo, String chave){
		Op_XmlConsulta oXmlConsulta = new Op_XmlConsulta();
		try {
			if(caminhoXml.equals("") && protocolo.equals("") && chave.equals(""))
				chave = this.pesquisarValor("NFCE\\ChaveAcesso", 1, this.context);
			else 
				if(!caminhoXml.equals("") && protocolo.equals("") || caminhoXml.equals("") && !protocolo.equals(""))
					throw new TelleviaException(-99, "Erro na quantidade de parametros informados");
			return oXmlConsulta.preencherXmlConsultaNFCe("NFCe", caminhoXml, caminhoXml, protocolo, chave, "", "", this.pesquisarValor("EMIT\\CNPJ", 1, this.context), this.pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1, this.context), this.context);
		} catch (TelleviaException excecao) {
			throw new TelleviaException(-2,excecao.getMessage());
		}
	}
	public String geraLayoutTef(String arqComprovante, int quantasVias){
		String comprovanteTef = fnLerArquivoTexto(arqComprovante, this.context);
		String[] vetLinhas = comprovanteTef.split("\n");
		StringBuffer stbCNF = new StringBuffer();
		for (int i = 0; i < vetLinhas.length; i++) {
			if(vetLinhas[i].contains("\"")){
				stbCNF.append(vetLinhas[i].substring(vetLinhas[i].indexOf("\""), vetLinhas[i].length()));
			}
		}
		String strRetornoCNFs = "";
		for (int i = 0; i < quantasVias; i++) {
			strRetornoCNFs += stbCNF;
		}
		if(strRetornoCNFs.equals("")){
			for (int i = 0; i < quantasVias; i++) {
				strRetornoCNFs += comprovanteTef;
				strRetornoCNFs += "\n\n\n\n";
			}
		}
		return strRetornoCNFs.replace("\r","\r\n").replace("\"", "");
	}

	public String atualizarXML(String caminhoXml, String new_Values) {
		XMLOutputter serializador = new XMLOutputter();

		SAXBuilder builder = new SAXBuilder();

		try{
			String strXmlAssinado = this.fnLerArquivoTexto(caminhoXml, this.context);
			Document doc = null;
			doc = builder.build(new StringReader(strXmlAssinado));

			Element rootNode = doc.getRootElement();
			Namespace nameSpace = rootNode.getNamespace();
			Element InfNfe = rootNode.getChild("NFe", nameSpace).getChild("infNFe", nameSpace);

			Namespace prefixDecEletron = rootNode.getNamespace();
			String[] new_value = new_Values.split(";");

			for (int i = 0; i < new_value.length; i++) {
				int pos = new_value[i].indexOf("=");
				HashMap<String, String> deep = this.identificaTags(new_value[i].substring(0, pos));

				if(deep.size() == 4) {
					InfNfe.getChild(deep.get("0"), prefixDecEletron)
					.getChild(deep.get("1"), prefixDecEletron)
					.getChild(deep.get("2"), prefixDecEletron)
					.getChild(deep.get("3"), prefixDecEletron).setText(new_value[i].substring(pos+1));
				} else if(deep.size() == 3) {
					InfNfe.getChild(deep.get("0"), prefixDecEletron)
					.getChild(deep.get("1"), prefixDecEletron)
					.getChild(deep.get("2"), prefixDecEletron).setText(new_value[i].substring(pos+1));
				} else if(deep.size() == 2) {
					InfNfe.getChild(deep.get("0"), prefixDecEletron)
					.getChild(deep.get("1"), prefixDecEletron).setText(new_value[i].substring(pos+1));
				}
			}

			rootNode.getChild("NFe", prefixDecEletron)
					.getChildren().get(1).detach();

			rootNode.getChild("protNFe", prefixDecEletron).detach();

			String getInfNfe = serializador.outputString(doc);

			int s = getInfNfe.indexOf("<NFe");
			getInfNfe = getInfNfe.substring(s).replace("</nfeProc>", "");

			Namespace noNameSpace = Namespace.getNamespace("http://www.portalfiscal.inf.br/nfe");
			Document nDoc = builder.build(new StringReader(getInfNfe));
			Element nRootNode = nDoc.getRootElement();

			nRootNode.removeNamespaceDeclaration(prefixDecEletron);
			nRootNode.setNamespace(noNameSpace);
			nRootNode.getChild("infNFe").removeNamespaceDeclaration(prefixDecEletron);
			for (Element i : nRootNode.getChildren()) {
				i.removeNamespaceDeclaration(prefixDecEletron);
				i.setNamespace(noNameSpace);
				for (Element e : i.getChildren()) {
					e.removeNamespaceDeclaration(prefixDecEletron);
					e.setNamespace(noNameSpace);
					for (Element a : e.getChildren()) {
						a.removeNamespaceDeclaration(prefixDecEletron);
						a.setNamespace(noNameSpace);
						for (Element b : a.getChildren()) {
							b.removeNamespaceDeclaration(prefixDecEletron);
							b.setNamespace(noNameSpace);
							for (Element d : b.getChildren()) {
								d.removeNamespaceDeclaration(prefixDecEletron);
								d.setNamespace(noNameSpace);
								for (Element f : d.getChildren()) {
									f.removeNamespaceDeclaration(prefixDecEletron);
									f.setNamespace(noNameSpace);
								}
							}
						}
					}
				}
			}
			return serializador.outputString(nDoc);
		} catch (Exception e) {
			throw new TelleviaException(-1, e.getMessage());
		}
	}
	public String statusImp(String strModnfe){
		return (strModnfe.equals("TELLEVIA") ? new Tellevia(this.context)
				: strModnfe.equals("DATEC250") || strModnfe.equals("DATEC350") ? new Datec_350(this.context)
				: strModnfe.equals("DARUMADR2100") ? new Tellevia_2100(this.context)
				: strModnfe.equals("DRM380") ? new Tellevia_2100(this.context)
				: strModnfe.equals("EPSON") ? new EPSON(this.context)
				: strModnfe.equals("M10") ? new M10(this.context) : null).status;
	}
	public void retornaConfHora(String arquivoXML, char[] confHora) {
		String saida = "";
		SimpleDateFormat sf = new SimpleDateFormat("yyyyMMddHHmm");

		String dataAtual = sf.format(new Date(System.currentTimeMillis()));

		int[] intDataReg = new int[5];
		int[] intDataXML = new int[5];

		try {
			SAXBuilder builder = new SAXBuilder();
			Document docXml = builder.build(new StringReader(arquivoXML));
			Element rootNode = docXml.getRootElement();
			List<Element> filhos;

			filhos = rootNode.getChildren();

			String dataXML = filhos.get(11).getText();

			dataXML = dataXML.substring(0, 19)
					.replace("-", "").replace(":", "")
					.replace(" ", "").replace("T", "");

			intDataXML[0] = Integer.valueOf(dataXML.substring(0, 4)); 
			intDataXML[1] = Integer.valueOf(dataXML.substring(4, 6)); 
			intDataXML[2] = Integer.valueOf(dataXML.substring(6, 8));
			intDataXML[3] = Integer.valueOf(dataXML.substring(8, 10));
			intDataXML[4] = Integer.valueOf(dataXML.substring(10, 12));
			intDataReg[0] = Integer.valueOf(dataAtual.substring(0, 4)); 
			intDataReg[1] = Integer.valueOf(dataAtual.substring(4, 6)); 
			intDataReg[2] = Integer.valueOf(dataAtual.substring(6, 8));
			intDataReg[3] = Integer.valueOf(dataAtual.substring(8, 10));
			intDataReg[4] = Integer.valueOf(dataAtual.substring(10, 12));


			for (int i = 0; i < intDataReg.length; i++) {
				int idata = intDataReg[i] - intDataXML[i];
				if(idata > 0)
					saida += "+"+(idata);
				else if(idata < 0)
					saida += idata;
				else
					saida += "+"+0;
			}

			char[] cTextoSaida = saida.toCharArray();
			for (int i = 0; i < cTextoSaida.length; i++) {
				confHora[i] = cTextoSaida[i];
			}

		} catch (Exception e) {
			throw new TelleviaException(-2, e.getMessage());
		}
	}
	public char[] consultaInfoRetorno(String cod, String cod_selec, boolean contingencia){
		try {
			String vetCodSel[] = cod_selec.split("\\+"), strSelec = "+"+cod_selec+"+";
			int tamVetor = vetCodSel.length, icodSelec = 0;
			StringBuilder stbValorParcial = new StringBuilder();
			String p_codigo = "(.*?)\\+", s_codigo = "\\+(.*?)", p = "\\+0\\+";
			Pattern codigo = Pattern.compile(p_codigo+p+s_codigo);
			Matcher m = codigo.matcher(strSelec);

			if(m.find()) {
				if(!contingencia){ 
					for (int k = 1; k >= 1 && k <= 14; k++) {
						icodSelec = k;
						stbValorParcial.append(separarCod(icodSelec, cod));
					}
				} else {
					for (int k = 1; k >= 1 && k <= 8; k++) {
						icodSelec = k;
						stbValorParcial.append(separarCodCont(icodSelec, cod));
					}
				}
			} else {
				k: for (int k = 0; k >= 0 && k < tamVetor; k++) {
					Pattern p_ = Pattern.compile(p_codigo+vetCodSel[k]+s_codigo);
					m = p_.matcher(strSelec); int NCod = 0;
					while(m.find()) {
						NCod++;
						if(NCod > 1)
							strSelec = strSelec.replace("+"+vetCodSel[k]+"+", "+");
					}
					if(NCod == 0)
						continue k;
					else if(!contingencia){
						icodSelec = Integer.valueOf(vetCodSel[k]);
						stbValorParcial.append(separarCod(icodSelec, cod));
					} else {
						icodSelec = Integer.valueOf(vetCodSel[k]);
						stbValorParcial.append(separarCodCont(icodSelec, cod));
					}
					NCod = 0;
				}
			}
			return stbValorParcial.toString().trim().toCharArray();
		} catch (TelleviaException ex) {
			throw new TelleviaException(-1, ex.getMessage());
		}
	}
	public String separarCod(int posCod, String cod){
		try {
			SAXBuilder builder = new SAXBuilder();
			Document docXml = builder.build(new StringReader(cod));
			Element rootNode = docXml.getRootElement();
			String strCodigos = "";
			switch (posCod) {
			case 1:
				String DocSitDescricao = rootNode.getChildText("DocSitDescricao");
				strCodigos += "<DocSitDescricao>"+DocSitDescricao+"</DocSitDescricao>";
				break;
			case 2:
				String DocSitCodigo = rootNode.getChildText("DocSitCodigo");
				strCodigos += "<DocSitCodigo>"+DocSitCodigo+"</DocSitCodigo>";
				break;
			case 3:
				String DocXML = rootNode.getChildText("DocXML");
				strCodigos += "<DocXML>"+DocXML+"</DocXML>";
				break;
			case 4:
				Element Resumo = rootNode.getChild("Resumo");
				String DocDataEmissao = Resumo.getChildText("DocDataEmissao");
				strCodigos += "<DocDataEmissao>"+DocDataEmissao+"</DocDataEmissao>";
				break;
			case 6: 
				Element Resumo1 = rootNode.getChild("Resumo");
				String DocCNPJDestinatario = Resumo1.getChildText("DocCNPJDestinatario");
				strCodigos += "<DocCNPJDestinatario>"+DocCNPJDestinatario+"</DocCNPJDestinatario>";
				break;
			case 7:
				Element Resumo2 = rootNode.getChild("Resumo");
				String DocVlrTotal = Resumo2.getChildText("DocVlrTotal");
				strCodigos += "<DocVlrTotal>"+DocVlrTotal+"</DocVlrTotal>";
				break;
			case 8:
				String DocModelo = rootNode.getChildText("DocModelo");
				strCodigos += "<DocModelo>"+DocModelo+"</DocModelo>";
				break;
			case 9:
				String DocNumero = rootNode.getChildText("DocNumero");
				strCodigos += "<DocNumero>"+DocNumero+"</DocNumero>";
				break;
			case 10:
				String DocSerie = rootNode.getChildText("DocSerie");
				strCodigos += "<DocSerie>"+DocSerie+"</DocSerie>";
				break;
			case 11:
				String DocChaAcesso = rootNode.getChildText("DocChaAcesso");
				strCodigos += "<DocChaAcesso>"+DocChaAcesso+"</DocChaAcesso>";
				break;
			case 12:
				String dhRecbto = rootNode.getChildText("dhRecbto");
				strCodigos += "<dhRecbto>"+dhRecbto+"</dhRecbto>";
				break;
			case 13:
				String DocProtocolo = rootNode.getChildText("DocProtocolo");
				strCodigos += "<DocProtocolo>"+DocProtocolo+"</DocProtocolo>";
				break;
			case 14:
				StringBuffer stbCNF = new StringBuffer();
				String ArrayRetorno[] = this.separarXmlRet64(cod, this.context);
				gerarArquivo(ArrayRetorno[0], "EnvioWSConsulta.xml", this.context);
				String pdf64 = this.gerarArquivoFormatadoPDF_Nfce("EnvioWSConsulta.xml", ArrayRetorno[1], stbCNF);
				this.gerarPdf(String.valueOf(stbCNF), ArrayRetorno[2]+"_DANFE", pdf64, 1, this.context);
				this.gerarPdf(ArrayRetorno[0], ArrayRetorno[2]+"_XML", this.context);
				break;
			}
			return strCodigos;
		} catch (Exception ex) {
			throw new TelleviaException(-1, "Erro ao executar o metodo");
		}
	}
	public String separarCodCont(int posCod, String cod){
		try {
			SAXBuilder builder = new SAXBuilder();
			Document docXml = builder.build(new StringReader(cod));
			Element rootNode = docXml.getRootElement();
			Namespace nameSpace = rootNode.getNamespace();
			String strCodigos = "";
			Element rootDet = rootNode.getChild("infNFe", nameSpace);
			switch (posCod) {
			case 1:
				String DocChaAcesso = rootDet.getAttributeValue("Id").replace("NFe", "").replace("[Attribute: Id=\"", "").replace("\"]", "");
				strCodigos = "<DocChaAcesso>"+DocChaAcesso+"</DocChaAcesso>";
				break;
			case 2:
				Element ide = rootDet.getChild("ide", nameSpace);
				String DocNumero = ide.getChildText("nNF", nameSpace);
				strCodigos = "<DocNumero>"+DocNumero+"</DocNumero>";
				break;
			case 3:
				Element ide1 = rootDet.getChild("ide", nameSpace);
				String DocSerie = ide1.getChildText("serie", nameSpace);
				strCodigos = "<DocSerie>"+DocSerie+"</DocSerie>";
				break;
			case 4:
				Element ide2 = rootDet.getChild("ide", nameSpace);
				String DocDataEmissao = ide2.getChildText("dhEmi", nameSpace);
				strCodigos = "<DocDataEmissao>"+DocDataEmissao+"</DocDataEmissao>";
				break;
			case 5:
				if(rootDet != null){
					String DestCPF = rootDet.getChild("dest", nameSpace).getChildText("CPF", nameSpace);
					String DestCnpj = rootDet.getChild("dest", nameSpace).getChildText("CNPJ", nameSpace);
					String DestId = rootDet.getChild("dest", nameSpace).getChildText("idEstrangeiro", nameSpace);
					if(DestCPF != null)
						strCodigos = "<DestCPF>"+DestCPF+"</DestCPF>";
					if(DestCnpj != null)
						strCodigos = "<DestCNPJ>"+DestCnpj+"</DestCNPJ>";
					if(DestId != null)
						strCodigos = "<DestID>"+DestId+"</DestID>";
				}
				break;
			case 6:
				if(rootDet != null){
					String DestxNome = rootDet.getChild("dest", nameSpace).getChildText("xNome", nameSpace);
					if(DestxNome!= null)
						strCodigos = "<DestxNome>"+DestxNome+"</DestxNome>";
				}
				break;
			case 7:
				List<Element> listTotal = rootDet.getChildren("total", nameSpace);
				Element filhoTotal = listTotal.get(0);
				List<Element> total2 = filhoTotal.getChildren();
				Element e_vNF = total2.get(0);
				String DocVlrTotal = e_vNF.getChildText("vNF", nameSpace);
				strCodigos = "<DocVlrTotal>"+DocVlrTotal+"</DocVlrTotal>";
				break;
			case 8:
				String DocQrCode = this.fnRetornarValorTagXML(cod, "qrCode");
				strCodigos = "<LinkQRCode>"+DocQrCode+"</LinkQRCode>";
				break;
			default:
				break;
			}
			return strCodigos;
		} catch (Exception ex) {
			throw new TelleviaException(-1, "Erro ao executar o metodo");
		}
	}
	public int fnEnviarEmail(String strEmail){
		try {
			if(strEmail.length() > 200 || strEmail.length() < 6)
				throw new TelleviaException(-99, "strEmail deve conter entre 6 a 200 caracteres");
			String ServidorSMTP = this.pesquisarValor("CONFIGURACAO\\EMAIL\\ServidorSMTP", 1, this.context); 
			String Conta = this.pesquisarValor("CONFIGURACAO\\EMAIL\\Conta", 1, this.context);
			String Senha = this.pesquisarValor("CONFIGURACAO\\EMAIL\\Senha", 1, this.context);
			String Porta = this.pesquisarValor("CONFIGURACAO\\EMAIL\\Porta", 1, this.context);
			String TipEmis = this.pesquisarValor("IDE\\tpEmis", 1, this.context);
			String UrlQrcode = this.pesquisarValor("NFCE\\urlQRCode", 1, this.context);
			String nfIde = this.pesquisarValor("IDE\\nNF", 1, this.context);
			String Serie = this.pesquisarValor("IDE\\Serie", 1, this.context);
			String Estab = this.pesquisarValor("EMIT\\xNome", 1, this.context);
			String dhEmi = "";

			if(!this.pesquisarValor("CONFIGURACAO\\TipoAmbiente", 1, this.context).equals("3")) {
				char[] codigo = new char[30];
				this.fnRetornarInfoEstendida("6", codigo);
				dhEmi = String.valueOf(codigo).trim();
			}

			String vNF = "";
			char[] codigo = new char[30];
			int valorSituacao = this.fnRetornarInfoEstendida("1", codigo);
			vNF = String.valueOf(codigo).trim();

			if(ServidorSMTP.equals("") || Conta.equals("") || Senha.equals("") || Porta.equals("")) {
				ServidorSMTP = "smtp.mailer.example"; 
				Conta = "sender@mailer.example";
				Senha = "YOUR_SMTP_PASSWORD";
				Porta = "587";
			}

			String corpoEmail = "Uma NFC-e foi emitida com o seu email! \r\nEstabelecimento emissor: "+Estab+"\r\nData/Hora emissao: "+dhEmi+
					"\r\nTipo de emissao: "+TipEmis+"\r\nNumero da nota: "+nfIde+"\r\nSerie: "+Serie+"\r\nValor: "+vNF+"\r\nLink QrCode: "+UrlQrcode;

			if(valorSituacao == 1) {
				this.sendEmail(strEmail, corpoEmail, ServidorSMTP, Conta, Senha, Porta);
			}
			return valorSituacao;
		} catch (TelleviaException excecao) {
			throw excecao;
		}
	}
	protected String montarChaveAcesso(){
		String chaveAcesso = xmlAuxi.gerarChaveAcesso(this.context);
		this.RegAlterarValor("NFCE\\ChaveAcesso", chaveAcesso, 1, this.context);
		this.retWS[2] = chaveAcesso;
		return chaveAcesso;
	}
}
