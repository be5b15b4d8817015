/*
 * Static helpers used across the app. They read a file from app storage, format byte counts and
 * store strings in the myPref SharedPreferences file. They also search and shuffle JSON arrays,
 * compute a CRC32 checksum of a string, and read a key from the Firebase Realtime Database. The
 * only state is the static fields; key is written by the database listener that LoadKey registers
 * and read back by its callers.
 */
package com.vellaria.reseller;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Random;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;

public class functions {
    static Integer interstitialShowed = 0;

    /**
     * Reads name from the app's private files directory line by line and appends a newline after
     * each line, so a non-empty result always ends in one. Returns null if the file can't be
     * opened or read.
     */
    public static String GetFileContent(final Context act, String name) {
        String st = null;
        try {
            File file = new File(act.getFilesDir().getAbsolutePath() + "/" + name);
            FileReader FR = new FileReader(file);
            BufferedReader BR = new BufferedReader(FR);
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = BR.readLine()) != null) {
                total.append(line).append('\n');
            }
            BR.close();
            st = total.toString();
        } catch (IOException ignored) {
        }
        return st;
    }





    /**
     * Picks a unit by range: below 1024 plain bytes, then KB with no decimals, then MB, GB and TB
     * with two decimals. For example, 5242880 gives "5.00 MB/s". Negative input falls in the first
     * branch.
     */
    public static String getSize(long b) {
        double k=b/1024.0, m=k/1024, g=m/1024;
        return b < 1024 ? b+" Bytes"
                : b >= 1024 && b < 1048576 ? String.format("%.0f",k)+" KB/s"
                : b >= 1048576 && b < 1073741824 ? String.format("%.2f",m)+" MB/s"
                : b >= 1073741824 && b < 1099511627776L ? String.format("%.2f",g)+" GB/s"
                : b >= 1099511627776L ? String.format("%.2f",g/1024)+" TB/s" : "";
    }

    /**
     * commit writes synchronously before returning; the returned string is always empty.
     */
    public static String SetData(Context context,String key, String val) {
        final SharedPreferences sp = context.getSharedPreferences("myPref", Context.MODE_PRIVATE);
        sp.edit().putString(key, val).commit();
        return "";
    }

    /**
     * A key that was never set reads as an empty string.
     */
    public static String GetData(Context context,String key) {
        final SharedPreferences sp = context.getSharedPreferences("myPref",Context.MODE_PRIVATE);
        return  sp.getString(key,"");
    }

    /**
     * Keeps objects whose c, t, d or n field contains search, ignoring case. Checks stop at the
     * first match, so each object is added once, in input order. An object missing a field that is
     * tried before a match is skipped through the caught exception. An empty search keeps every
     * object that has a c field.
     */
    public  static JSONArray SearchJSON(String search,JSONArray JO){
        JSONArray a=new JSONArray();
        for(int i=0;i<JO.length();i++){
            try {
                if(JO.getJSONObject(i).getString("c").toLowerCase().indexOf(search.toLowerCase())>=0)
                    a.put(JO.getJSONObject(i));
                else if(JO.getJSONObject(i).getString("t").toLowerCase().indexOf(search.toLowerCase())>=0)
                    a.put(JO.getJSONObject(i));
                else if(JO.getJSONObject(i).getString("d").toLowerCase().indexOf(search.toLowerCase())>=0)
                    a.put(JO.getJSONObject(i));
                else if(JO.getJSONObject(i).getString("n").toLowerCase().indexOf(search.toLowerCase())>=0)
                    a.put(JO.getJSONObject(i));
            }catch (Exception e){

            }

        }
        return a;
    }
    /**
     * Same rules as SearchJSON, applied to the cost, balance, date and note fields.
     */
    public  static JSONArray SearchHistory(String search,JSONArray JO){
        JSONArray a=new JSONArray();
        for(int i=0;i<JO.length();i++){
            try {
                if(JO.getJSONObject(i).getString("cost").toLowerCase().indexOf(search.toLowerCase())>=0)
                    a.put(JO.getJSONObject(i));
                else if(JO.getJSONObject(i).getString("balance").toLowerCase().indexOf(search.toLowerCase())>=0)
                    a.put(JO.getJSONObject(i));
                else if(JO.getJSONObject(i).getString("date").toLowerCase().indexOf(search.toLowerCase())>=0)
                    a.put(JO.getJSONObject(i));
                else if(JO.getJSONObject(i).getString("note").toLowerCase().indexOf(search.toLowerCase())>=0)
                    a.put(JO.getJSONObject(i));
            }catch (Exception e){

            }

        }
        return a;
    }

    /**
     * Shuffles the array in place and returns the same instance. Each index i swaps with a random
     * index from 0 to i, so every ordering is equally likely.
     */
    public static JSONArray RandomJsonArray(JSONArray jsonArray) throws JSONException {

        Random random = new Random();

        for (int i = 0; i < jsonArray.length(); i++){
            int randomInt = random.nextInt(i + 1);
            Object temp = jsonArray.get(randomInt);
            jsonArray.put(randomInt, jsonArray.get(i));
            jsonArray.put(i, temp);
        }
        return jsonArray;
    }

    public static String key = "";
    /**
     * Registers a listener on the root's key child and returns key at once. The returned value is
     * whatever an earlier listener update left, and key keeps changing while listeners stay
     * attached; each call adds another listener.
     */
    public static String LoadKey(){
        DatabaseReference myRef = FirebaseDatabase.getInstance().getReference();
        myRef = myRef.child("key");

        myRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // a missing or deleted key node reads as null: no key, as before it first loads
                key = dataSnapshot.getValue() == null ? "" : dataSnapshot.getValue().toString();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        return key;
    }

    /**
     * Returns the checksum as an unsigned decimal from 0 to 4294967295. The bytes come from the
     * platform default charset, so the result for non-ASCII input depends on it.
     */
    public static String CRC32(String s){
        CRC32 crc = new CRC32();
        crc.update(s.getBytes());
        return String.valueOf(crc.getValue());
    }
}
