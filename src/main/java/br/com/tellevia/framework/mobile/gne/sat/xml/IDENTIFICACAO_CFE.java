/*
 * Stores the seven identification values of a CFe as strings behind the same tag-name interface as
 * CONFIGURACAO. pesquisarTag reads a value by exact tag name, and inserirTag checks lengths for
 * three tags before storing. Unknown names throw TelleviaException -99. One shared instance is
 * handed out by Objetos.getInstance(1).
 */
package br.com.tellevia.framework.mobile.gne.sat.xml;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Tags;

class IDENTIFICACAO_CFE extends Tags {

	/**
	 * All fields start null until set.
	 */
	String pszCNPJ				= null;
	String pszSignAC			= null;
	String pszNumeroCaixa		= null;
    String strnNF               = null;
    String strnSerie            = null;
	String strDataHoraEmissao	= null;
	String strvTotalCfe			= null;

	public IDENTIFICACAO_CFE() {}

	public String getCNPJ() {
		return pszCNPJ;
	}

	public void setCNPJ(String pszCNPJ) {
		this.pszCNPJ = pszCNPJ;
	}

	public String getSignAC() {
		return pszSignAC;
	}

	public void setSignAC(String pszSignAC) {
		this.pszSignAC = pszSignAC;
	}

	public String getNumeroCaixa() {
		return pszNumeroCaixa;
	}

	public void setNumeroCaixa(String pszNumeroCaixa) {
		this.pszNumeroCaixa = pszNumeroCaixa;
	}

    public String getnNF() { return strnNF; }

    public void setnNF(String strnNF) { this.strnNF = strnNF; }

    public String getnSerie() { return strnSerie; }

    public void setnSerie(String strnSerie) { this.strnSerie = strnSerie; }

    public String getDataHoraEmissao() { return strDataHoraEmissao; }

	public void setDataHoraEmissao(String strDataHoraEmissao) {
		this.strDataHoraEmissao = strDataHoraEmissao;
	}

	public String getvTotalCfe() {
		return strvTotalCfe;
	}

	public void setvTotalCfe(String strvTotalCfe) {
		this.strvTotalCfe = strvTotalCfe;
	}

	/**
	 * Unlike CONFIGURACAO, a null value is not replaced here, so reading a tag that was never set
	 * throws NullPointerException from toCharArray. Set each tag before reading it.
	 */
	@Override
	public char[] pesquisarTag(String strTag) throws TelleviaException {

		String strValor;

		if(strTag.equals("CNPJ"))									strValor = this.getCNPJ();
		else if(strTag.equals("signAC"))							strValor = this.getSignAC();
		else if(strTag.equals("numeroCaixa"))						strValor = this.getNumeroCaixa();
        else if(strTag.equals("nNF"))                               strValor =  this.getnNF();
        else if(strTag.equals("nSerie"))                            strValor =  this.getnSerie();
        else if(strTag.equals("DataHoraEmissao"))					strValor = this.getDataHoraEmissao();
		else if(strTag.equals("vTotalCfe"))							strValor = this.getvTotalCfe();
		else throw new TelleviaException(-99,"Tag nao encontrada em <IDENTIFICACAO_CFE>");

		return strValor.toCharArray();
	}

	@Override
	public void inserirTag(String strTag, String strValor) throws TelleviaException {

		// strValor must not be null, because its length is read before any tag is matched.
		int iTamanho = strValor.length();

		// CNPJ has only an upper bound, so an empty string is accepted. signAC needs 1 to 346
		// characters and numeroCaixa 1 to 3, so "0001" is rejected.
		if(strTag.equals("CNPJ"))	{								// Maximo 19 caracteres
			if( iTamanho > 19)
				throw new TelleviaException(-99,"Tag CNPJ com valor invalido");
			else this.setCNPJ(strValor);
		} else if(strTag.equals("signAC")) {						// Maximo 346 caracteres
			if( iTamanho <= 0 || iTamanho > 346)
				throw new TelleviaException(-99,"Tag signAC com valor invalido");
			else this.setSignAC(strValor);
		} else if(strTag.equals("numeroCaixa")) {					// Maximo 3 caracteres
			if( iTamanho <= 0 || iTamanho > 3)
				throw new TelleviaException(-99,"Tag numeroCaixa com valor invalido");
			else this.setNumeroCaixa(strValor);
        } else if(strTag.equals("nNF")) {
            // nNF, nSerie, DataHoraEmissao and vTotalCfe are stored without any length or content
            // check.
            this.setnNF(strValor);
        } else if(strTag.equals("nSerie")) {
            this.setnSerie(strValor);
        } else if(strTag.equals("DataHoraEmissao")) {
			this.setDataHoraEmissao(strValor);
		} else if(strTag.equals("vTotalCfe")) {
			this.setvTotalCfe(strValor);
		} else throw new TelleviaException(-99,"Tag nao encontrada em <IDENTIFICACAO_CFE>");
	}
}
