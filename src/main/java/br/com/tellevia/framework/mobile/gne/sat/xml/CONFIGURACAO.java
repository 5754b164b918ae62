/*
 * Holds the eleven CONFIGURACAO settings as strings and exposes them through the tag-name
 * interface inherited from Tags. pesquisarTag maps a tag name to its getter and returns the value
 * as characters, reading unset values as empty. inserirTag maps the name to its setter after
 * per-tag checks. Both match names exactly and case-sensitively, so "cpf" is not "CPF", and both
 * throw TelleviaException -99 for any name outside their list. One shared instance is handed out
 * by Objetos.getInstance(0).
 */
package br.com.tellevia.framework.mobile.gne.sat.xml;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Tags;

// ##############################################################
// ##                     <CONFIGURACAO>                       ##
// ##############################################################

class CONFIGURACAO extends Tags {
    /**
     * Every field starts null and stays null until set. The public setters store values directly,
     * without the checks that inserirTag applies.
     */
    String pszMarcaSAT                          = null;
    String pszNumeroSessao                      = null;
    String pszCodigoDeAtivacao                  = null;
    String pszChaveConsulta                     = null;
    String pszCPF                               = null;
    String pszEnviarXML                         = null;
    String pszCopiaSeguranca                    = null;
    String pszLocalArquivos                     = null;
    String pszConcentrador                      = null;
    String pszVersaoDadosEnt                    = null;
    String pszImpressora                        = null;

    public CONFIGURACAO() {}//construtor sem parametro

    public String getMarcaSAT() {
        return pszMarcaSAT;
    }//getMarcaSAT()

    public void setMarcaSAT(String pszMarcaSAT) {
        this.pszMarcaSAT = pszMarcaSAT;
    }//setMarcaSAT(String)

    public String getNumeroSessao() {
        return pszNumeroSessao;
    }//getNumeroSessao()

    public void setNumeroSessao(String pszNumeroSessao) {
        this.pszNumeroSessao = pszNumeroSessao;
    }//setNumeroSessao(String)

    public String getCodigoDeAtivacao() {
        return pszCodigoDeAtivacao;
    }//getCodigoDeAtivacao()

    public void setCodigoDeAtivacao(String pszCodigoDeAtivacao) {
        this.pszCodigoDeAtivacao = pszCodigoDeAtivacao;
    }//setCodigoDeAtivacao(String)

    public String getChaveConsulta() {
        return pszChaveConsulta;
    }//getChaveConsulta()

    public void setChaveConsulta(String pszChaveConsulta) {
        this.pszChaveConsulta = pszChaveConsulta;
    }//setChaveConsulta(String)

    public String getCPF() {
        return pszCPF;
    }//getCPF()

    public void setCPF(String pszCPF) {
        this.pszCPF = pszCPF;
    }//setCPF(String)

    public String getEnviarXML() {
        return pszEnviarXML;
    }//getEnviarXML()

    public void setEnviarXML(String pszEnviarXML) {
        this.pszEnviarXML = pszEnviarXML;
    }//setEnviarXML(String)

    public String getCopiaSeguranca() {
        return pszCopiaSeguranca;
    }//getCopiaSeguranca()

    public void setCopiaSeguranca(String pszCopiaSeguranca) {
        this.pszCopiaSeguranca = pszCopiaSeguranca;
    }//setCopiaSeguranca(String)

    public String getLocalArquivos() {
        return pszLocalArquivos;
    }//getLocalArquivos()

    public void setLocalArquivos(String pszLocalArquivos) {
        this.pszLocalArquivos = pszLocalArquivos;
    }//setLocalArquivos(String)

    public String getConcentrador() {
        return pszConcentrador;
    }//getConcentrador()

    public void setConcentrador(String pszConcentrador) {
        this.pszConcentrador = pszConcentrador;
    }//setConcentrador(String)

    public String getVersaoDadosEnt() {
        return pszVersaoDadosEnt;
    }//getVersaoDadosEnt()

    public void setVersaoDadosEnt(String pszVersaoDadosEnt) {
        this.pszVersaoDadosEnt = pszVersaoDadosEnt;
    }//setVersaoDadosEnt(String)

    public String getImpressora() {
        return pszImpressora;
    }//getImpressora()

    public void setImpressora(String pszImpressora) {
        this.pszImpressora = pszImpressora;
    }//setImpressora(String)

    /**
     * The first matching name selects the getter. toCharArray returns a new array, so writing into
     * the result does not change the stored value.
     */
    @Override
    public char[] pesquisarTag(String strTag) throws TelleviaException {

        String strValor;

        if(strTag.equals("codigoDeAtivacao"))           strValor = this.getCodigoDeAtivacao();
        else if(strTag.equals("marcaSAT"))              strValor = this.getMarcaSAT();
        else if(strTag.equals("numeroSessao"))          strValor = this.getNumeroSessao();
        else if(strTag.equals("chaveConsulta"))         strValor = this.getChaveConsulta();
        else if(strTag.equals("CPF"))                   strValor = this.getCPF();
        else if(strTag.equals("EnviarXML"))             strValor = this.getEnviarXML();
        else if(strTag.equals("CopiaSeguranca"))        strValor = this.getCopiaSeguranca();
        else if(strTag.equals("LocalArquivos"))         strValor = this.getLocalArquivos();
        else if(strTag.equals("Concentrador"))          strValor = this.getConcentrador();
        else if(strTag.equals("VersaoDadosEnt"))        strValor = this.getVersaoDadosEnt();
        else if(strTag.equals("Impressora"))            strValor = this.getImpressora();
        else throw new TelleviaException(-99,"Tag nao encontrada em <CONFIGURACAO>");

        // A tag never set yields an empty array instead of a NullPointerException.
        if(strValor == null ) strValor = "";

        return strValor.toCharArray();
    }//pesquisarTag(String)

    /**
     * A rejected value throws -99 and leaves the stored value unchanged. Each inner length check
     * has its own else, so every following else if binds to the outer tag test. An inner if added
     * without braces and without an else would capture the next tag's branch.
     */
    @Override
    public void inserirTag(String strTag, String strValor) throws TelleviaException {

        // The length is read before any tag is matched, so a null strValor throws
        // NullPointerException for every tag, even unknown ones and those without a length check.
        int iTamanho = strValor.length();

        // Accepted lengths: codigoDeAtivacao 8 to 32, numeroSessao 1 to 32, chaveConsulta 1 to 48,
        // CPF 1 to 15, EnviarXML and CopiaSeguranca 1 to 2, VersaoDadosEnt 1 to 6, Impressora 1 to
        // 12. marcaSAT and LocalArquivos take any string, empty included. Concentrador never
        // throws: anything other than "0", "1" or "2" is stored as "0", so "3" or "" becomes "0".
        if(strTag.equals("codigoDeAtivacao"))
            if( iTamanho < 8 || iTamanho > 32)
                throw new TelleviaException(-99,"Valor tag codigoDeAtivacao esta invalido");
            else setCodigoDeAtivacao(strValor);

        else if(strTag.equals("marcaSAT"))
                this.setMarcaSAT(strValor);

        else if(strTag.equals("numeroSessao"))          // maximo de 32 caracteres
            if( iTamanho <= 0 || iTamanho > 32)
                throw new TelleviaException(-99,"Valor tag numeroSessao esta invalido");
            else this.setNumeroSessao(strValor);

        else if(strTag.equals("chaveConsulta"))         // maximo de 48 caracteres
            if( iTamanho <= 0 || iTamanho > 48)
                throw new TelleviaException(-99,"Valor tag chaveConsulta esta invalido");
            else this.setChaveConsulta(strValor);

        else if(strTag.equals("CPF"))                   // maximo de 15 caracteres
            if( iTamanho <= 0 || iTamanho > 15)
                throw new TelleviaException(-99,"Valor tag CPF esta invalido");
            else this.setCPF(strValor);

        else if(strTag.equals("EnviarXML"))             // maximo de 2 caracteres
            if( iTamanho <= 0 || iTamanho > 2)
                throw new TelleviaException(-99,"Valor tag EnviarXML esta invalido");
            else this.setEnviarXML(strValor);

        else if(strTag.equals("CopiaSeguranca"))        // maximo de 2 caracteres
            if( iTamanho <= 0 || iTamanho > 2)
                throw new TelleviaException(-99,"Valor tag CopiaSeguranca esta invalido");
            else this.setCopiaSeguranca(strValor);

        else if(strTag.equals("LocalArquivos"))
            this.setLocalArquivos(strValor);

        else if(strTag.equals("Concentrador"))          // valores aceitos: 0, 1 ou 2; qualquer outro vira 0
            if(strValor.equals("0") || strValor.equals("1") || strValor.equals("2"))
                this.setConcentrador(strValor);
            else this.setConcentrador("0");

        else if(strTag.equals("VersaoDadosEnt"))        // maximo de 6 caracteres
            if( iTamanho <= 0 || iTamanho > 6)
                throw new TelleviaException(-99,"Valor tag VersaoDadosEnt esta invalido");
            else this.setVersaoDadosEnt(strValor);

        else if(strTag.equals("Impressora"))            // maximo de 12 caracteres
            if( iTamanho <= 0 || iTamanho > 12)
                throw new TelleviaException(-99,"Valor tag Impressora esta invalido");
            else this.setImpressora(strValor);

        else throw new TelleviaException(-99,"Tag nao encontrada em <CONFIGURACAO>");
    }//inserirTag(String, String)

}//CONFIGURACAO
