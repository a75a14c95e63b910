/*
 * Parses the text of an SMS from the device, made of semicolon-separated KEY=value fields, and
 * writes what it finds into the StorageManager and GlobalSettings passed in. parseAndSave is the
 * entry point. It loads the StorageManager, then takes one of two paths. A body starting with
 * "PROG:" is treated as a settings echo and handed to updateCurrentSettings. Any other body is
 * searched for each reading key, and every reading found is stamped with the time taken in the
 * constructor. All extraction goes through findPattern.
 */
package com.weldatec.teplocomgsm;

import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ResponseParser {

    protected StorageManager sm;
    protected GlobalSettings gs;
    protected long time;
    protected String resp;

    /**
     * Stamps have minute precision in the default time zone, so a reading parsed at 14:05:59 is
     * stored as "... 14:05".
     */
    protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public ResponseParser(StorageManager sm, String response, GlobalSettings gs){
        this.sm = sm;
        this.gs = gs;
        this.resp = response;
        // Taken once, so every reading found in one response shares the same stamp.
        this.time = System.currentTimeMillis();
    }

    /**
     * Copies the settings keys into GlobalSettings, except UPR, which goes to the StorageManager;
     * no time stamps are set on this path.
     */
    public void updateCurrentSettings(){
        String tmp = this.resp.replace("PROG:", "");
        String value = findPattern("TO=", tmp);
        if (value != null) gs.strT1 = value;
        value = findPattern("TK=", tmp);
        if (value != null) gs.strT2 = value;
        value = findPattern("UPR=", tmp);
        if (value != null) sm.setUPR(value);
        value = findPattern("U220=", tmp);
        if (value != null) gs.strNetwork = value;
        value = findPattern("VHOD=", tmp);
        if (value != null) gs.strSensor = value;
        value = findPattern("CALL=", tmp);
        if (value != null) gs.strCall = value;

        // Both stores are saved here because the "PROG:" branch of parseAndSave does not save
        // anything itself.
        gs.saveData();
        sm.saveData();
    }

    public void parseAndSave(){
        sm.loadData();

        boolean resolved = false;

        if (this.resp.startsWith("PROG:")){
            Toast.makeText(sm.m_context, "Текущие настройки прибора: " + this.resp.replace("PROG:", ""), Toast.LENGTH_LONG).show();
            updateCurrentSettings();
        }
        else{
            String value = findPattern("TO=", this.resp);
            if (value != null) {
                // Any key that is found, even with an empty value such as "TO=;", marks the body
                // as resolved, so it is not stored as a balance.
                resolved = true;
                sm.setT1_Value(value);
                sm.setT1_Time(sdf.format(new Date(this.time)));
            }

            value = findPattern("TK=", this.resp);
            if (value != null) {
                resolved = true;
                sm.setT2_Value(value);
                sm.setT2_Time(sdf.format(new Date(this.time)));
            }

            value = findPattern("U220=", this.resp);
            if (value != null) {
                resolved = true;
                sm.setU220_Value(value);
                sm.setU220_Time(sdf.format(new Date(this.time)));

                if (value.equals("1")) {
                    sm.setACB("1");
                }
            }

            value = findPattern("VHOD=", this.resp);
            if (value != null) {
                resolved = true;
                sm.setVHOD_Value(value);
                sm.setVHOD_Time(sdf.format(new Date(this.time)));
            }

            // Checked after U220, so a body containing both "U220=1" and "AKB=0" ends with ACB set
            // to "0".
            value = findPattern("AKB=0", this.resp);
            if (value != null) {
                resolved = true;
                sm.setACB("0");
            }

            value = findPattern("UPR=", this.resp);
            if (value != null) {
                resolved = true;
                sm.setUPR(value);
            }

            value = findPattern("CALL=", this.resp);
            if (value != null) {
                resolved = true;
                sm.setCALL(value);
            }

            // N2 and N3 only show a toast; nothing is stored for them. The value "X" takes the
            // removal message, and any other value is shown as the added number.
            value = findPattern("N2=", this.resp);
            if (value != null) {
                resolved = true;
                if (value.equals("X")) Toast.makeText(sm.m_context, "Первый добавочный телефон удалён.", Toast.LENGTH_LONG).show();
                else Toast.makeText(sm.m_context, "Первый добавочный телефон: " + value + " добавлен.", Toast.LENGTH_LONG).show();
            }

            value = findPattern("N3=", this.resp);
            if (value != null) {
                resolved = true;
                if (value.equals("X")) Toast.makeText(sm.m_context, "Второй добавочный телефон удалён.", Toast.LENGTH_LONG).show();
                else Toast.makeText(sm.m_context, "Второй добавочный телефон: " + value + " добавлен.", Toast.LENGTH_LONG).show();
            }

            // A body with none of the keys is stored whole as the balance text and shown as it is.
            if (!resolved) {
                sm.setBalance(this.resp);
                Toast.makeText(sm.m_context, "Баланс: " + this.resp, Toast.LENGTH_LONG).show();
            }

            sm.saveData();
        }
    }

    /**
     * Returns the text after the first occurrence of pattern, up to the next ';' or the end of
     * source. For example, "TK=" in "TO=45;TK=60" is found at index 6, reading starts at index 9,
     * and the result is "60". Returns null when the pattern is absent or either argument is null.
     */
    protected String findPattern(String pattern, String source){
        String retV = null;

        if ((source != null) && (pattern != null)){
            int i = source.indexOf(pattern);
            if (i >= 0){
                i += pattern.length();
                // A key at the very end, or one followed directly by ';', yields "" rather than
                // null, so callers count it as found.
                retV = "";
                while (i < source.length()){
                    char c = source.charAt(i);
                    if (c == ';') break;
                    retV += c;
                    i++;
                }

                Log.i(MainActivity.LOG, "Pattern: " + pattern +  " found. Value: " + retV);
                return retV;
            }
            Log.i(MainActivity.LOG, "Pattern: " + pattern +  " not found in response.");
        }
        else Log.i(MainActivity.LOG, "Pattern: " + pattern +  " not found. Wrong data.");

        return retV;
    }
}
