package br.com.tellevia.framework.mobile.gne.nfce;

import android.content.Context;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;

/**
 * Each fnConfig method follows one pattern: check that the note is in state 21, reject missing
 * required fields, convert decimal separators, validate lengths, then pass an array to a setter.
 * That array has a header "pszImposto..." + D_CERQUILHA + method name in slot 0, followed by one
 * name + D_CERQUILHA + value entry per field.
 */
public class NFCe extends Utils {

    /**
     * Passed to pesquisarValor and arredondarTruncar. Those calls read configuration and decide
     * rounding with it.
     */
    private Context context;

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

}
