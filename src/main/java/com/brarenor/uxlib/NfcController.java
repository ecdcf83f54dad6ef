/*
 * Wraps the device NFC adapter for one activity. It pushes a text message set by setMessage over
 * NDEF push, and it turns text records from incoming NDEF intents into strings for a listener. The
 * constructor sets up foreground dispatch for NDEF intents of any MIME type and for NfcF tags;
 * resume and pause enable and disable that dispatch, and mIsRegister makes repeated calls do
 * nothing. Incoming intents reach decoding from the activity's onNewIntent, and byteEncoding and
 * byteDecoding build and read the text payload.
 */
package com.brarenor.uxlib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.os.Parcelable;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

public class NfcController implements NfcAdapter.CreateNdefMessageCallback, NfcAdapter.OnNdefPushCompleteCallback{
	NfcAdapter mNfcAdapter = null;
	PendingIntent mPendingIntent;
	IntentFilter[] mIntentFilters;
	String[][] mNFCTechLists;
	Activity mActivity;
	String mMessage;
	boolean mNfcEnabled;
	boolean mIsRegister = false;
	
	Listener mEventListener;
	
	public interface Listener{
		void decodingEnded(String msg);
	}
	
	public NfcController(Activity activity){
		mActivity = activity;
		// The activity must implement Listener, or this cast throws ClassCastException.
		mEventListener = (Listener)activity;
		mNfcEnabled = true;
		mNfcAdapter = NfcAdapter.getDefaultAdapter(mActivity);
				
		// Without an adapter the constructor stops here and leaves the dispatch fields null;
		// resume and pause then return at once.
		if(mNfcAdapter == null){
			mNfcEnabled = false;
			return;
		}
		mNfcAdapter.setNdefPushMessageCallback(this, mActivity);
		mNfcAdapter.setOnNdefPushCompleteCallback(this, mActivity);

		Intent intent = new Intent(mActivity, activity.getClass());
		// Single-top makes the dispatched intent reach the running activity's onNewIntent instead
		// of starting a new instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		mPendingIntent = PendingIntent.getActivity(mActivity, 0, intent, 0);
		
		IntentFilter iFilter = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
		
		try {
			// addDataType can throw for a malformed type; the exception is swallowed and
			// mIntentFilters stays null.
			iFilter.addDataType("*/*");
			mIntentFilters = new IntentFilter[] {iFilter,};
		} catch (Exception ex) {
		}
		
	    mNFCTechLists = new String[][]{
	    new String[] { NfcF.class.getName() },
	    };
	}
	
	public void setMessage(String msg){
		mMessage = msg;
	}
	
	public boolean isRegister(){
		return mIsRegister;
	}
	public void resume(){
    	if(mNfcAdapter == null)return;
    	if(!mIsRegister){
    		mNfcAdapter.enableForegroundDispatch(mActivity, mPendingIntent, mIntentFilters, mNFCTechLists);
    		mIsRegister = true;
    	}
        
	}
	
	public void pause(){
    	if(mNfcAdapter == null)return;
    	if(mIsRegister){
    		mNfcAdapter.disableForegroundDispatch(mActivity);
    		mIsRegister = false;
    	}
	}
	
	@Override
	public void onNdefPushComplete(NfcEvent event) {
	}
	
	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		// Nothing is pushed until setMessage has given a message.
		if(mMessage == null)return null;
		return new NdefMessage(new NdefRecord[] { createTextRecord(mMessage, Locale.ENGLISH) });
	}
	
	public void decoding(Intent intent){
		String action = intent.getAction();
		Tag tagfromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		String strMsg = tagfromIntent.toString();
		Parcelable[] messages = null;
		String msg = "";
		
		messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		
		if (messages == null) return;

		// Each NDEF message gets its own listener call; a message whose first record is not a text
		// record is passed on as null.
		for (int i = 0; i < messages.length; i++) {
			msg = decodeReceivedData((NdefMessage)messages[i]);
			mEventListener.decodingEnded(msg);

		}
	}
	
	public String decodeReceivedData(NdefMessage message) {
        NdefRecord[] recs = message.getRecords();
        if (recs.length > 0) {
            NdefRecord record = recs[0];
            byte[] payload = record.getPayload();

            if (Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
            	return byteDecoding(payload);
            }
        }
        return null;
    }
	
	public NdefRecord createTextRecord(String text, Locale locale) {
		byte[] data = byteEncoding(text, locale);
        return new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], data);
    }

    public byte[] byteEncoding(String text, Locale locale) {
        byte[] langBytes = locale.getLanguage().getBytes(Charset.forName("US-ASCII"));
        Charset utfEncoding = Charset.forName("UTF-8");

        byte[] textBytes = text.getBytes(utfEncoding);

        // 0 leaves bit 7 of the status byte clear, which marks the text as UTF-8.
        int utfBit = 0;

        byte[] data = new byte[1 + langBytes.length + textBytes.length];
        // The status byte holds the language code length: Locale.ENGLISH ("en") with the text "hi"
        // gives the payload {2, 'e', 'n', 'h', 'i'}.
        data[0] = (byte) (utfBit + langBytes.length);
        System.arraycopy(langBytes, 0, data, 1, langBytes.length);
        System.arraycopy(textBytes, 0, data, 1 + langBytes.length, textBytes.length);

        return data;
    }
        
	public String byteDecoding(byte[] buf) {
        String strText = "";
        // Bit 7 (octal 0200) of the status byte picks UTF-16 over UTF-8, and the low six bits
        // (octal 0077) give the language code length, after which the text starts; {2, 'e', 'n',
        // 'h', 'i'} reads as "hi". A decoding failure is logged and yields an empty string.
        String textEncoding = ((buf[0] & 0200) == 0) ? "UTF-8" : "UTF-16";

        int langCodeLen = buf[0] & 0077;
        try {
            strText = new String(buf, langCodeLen + 1, buf.length - langCodeLen - 1, textEncoding);
        } catch (Exception e) {
            Log.d(MainActivity.LOG_TAG, e.toString());
        }
        
        return strText;
    }
}
