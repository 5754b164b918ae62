package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.PersistenciaAuxiliar;
import br.com.tellevia.framework.mobile.gne.Utils;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Objetos;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Op_XmlAuxiliar;
import br.com.tellevia.framework.mobile.gne.nfce.xml.Op_XmlContingencia;
import br.com.tellevia.framework.mobile.log.TelleviaLogger;
import java.util.ArrayList;
import java.util.HashMap;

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
				Utils.procurarTagPersistencia("strNacionalFed", pszinfoNcms));

		retHash.put("ALIQIMP",
				 Utils.procurarTagPersistencia("strImportadoFed", pszinfoNcms));

		retHash.put("ALIQEST",
				Utils.procurarTagPersistencia("strEstadual", pszinfoNcms));

		retHash.put("ALIQMUN",
				Utils.procurarTagPersistencia("strMun", pszinfoNcms));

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


}
