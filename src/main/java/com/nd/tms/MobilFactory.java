/*
 * Picks the ISimManager implementation for a device from its manufacturer and model strings. A
 * fixed table maps lowercase manufacturer names to model substrings. A Samsung model on its list
 * gets SamsungDualSim. Every other case, including listed models of other makers, gets
 * SingleSimManager.
 */
package com.nd.tms;

import android.content.Context;

import com.nd.tms.dualsim.SamsungDualSim;

import java.util.HashMap;

public class MobilFactory {

    /**
     * Builds a fresh map on every call; keys must equal the manufacturer argument exactly, so
     * "Samsung" with a capital letter finds no list.
     */
    private static HashMap<String, String[]> FactoryList() {
        String[] motorola = {
                "xt800", "xt882", "xt806", "xt928"
        };
        String[] samsung = {
                "i589", "i809", "i829", "i909", "i919", "i929", "i939", "n719"
        };
        String[] yulong = {
                "n930", "d539","5855"
        };
        String[] zte = {
                "r750", "v889d",
        };
        String[] htc = {
                "t328d","t328w",
                "t528t"
        };
        String[] huawei = {
                "s8600", "huawei c8825d"
        };
        
        String[] tym = {
        		"e619"
        };
        
        String[] lenovo = {
        		"a60"
        };
        
        return new HashMap<String, String[]>() {
            {
                put("motorola", motorola);
                put("samsung", samsung);
                put("yulong", yulong);
                put("zte", zte);
                put("htc", htc);
                put("huawei", huawei);
                put("k-touch",tym);
                put("lenovo",lenovo);
            }
        };
    }

    /**
     * Matches by substring, not by equality: with manufacturer "samsung" and mobie "sch-i929", the
     * entry "i929" is found at index 4 and a SamsungDualSim is returned. mobie must be non-null
     * whenever manufacturer is a key in the table.
     */
    public static ISimManager createSimManager(Context context, String manufacturer,String mobie) {
        
        HashMap<String, String[]> factList = FactoryList();
        String[] modelList = factList.get(manufacturer);
        if (modelList != null) {
        	int len = modelList.length;
        	for(int i = 0; i<len; ++i){
            	if (mobie.indexOf(modelList[i]) > -1) {
            		// Only Samsung turns a match into a dual-SIM manager; a match such as
            		// "motorola" with "xt800" keeps looping and ends in the single-SIM fallback.
            		if("samsung".equals(manufacturer)){
            			return new SamsungDualSim(context,mobie);
            		}
            	}
            }
        }
		   
        // Reached for unknown manufacturers, unmatched models and matched non-Samsung models
        // alike.
        return new SingleSimManager(context);
    }
    
}
