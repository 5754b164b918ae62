package br.com.tellevia.framework.mobile.gne.nfce;

import br.com.tellevia.framework.mobile.exception.TelleviaException;
import br.com.tellevia.framework.mobile.gne.Utils;

public class NFCe extends Utils {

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
}
