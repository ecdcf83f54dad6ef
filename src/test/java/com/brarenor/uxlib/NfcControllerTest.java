/*
 * Tests the NFC path. The device is given the NFC feature and hardware, and then StartNfcService
 * makes MainActivity the adapter's enabled activity and installs a push callback. A tag read is
 * simulated by handing an NDEF_DISCOVERED intent to onNewIntent, and its decoded text is checked
 * as a Unity message. NfcController's byteEncoding and byteDecoding are also tested directly on
 * NDEF text-record payloads.
 */
package com.brarenor.uxlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NfcControllerTest {
	MainActivity unity;

	@Before
	public void deviceWithNfc() {
		// The feature flag and the hardware flag are both set before the activity is made, so that
		// an adapter exists when StartNfcService runs.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		unity = Robolectric.setupActivity(MainActivity.class);
		unity.StartNfcService();
	}

	/**
	 * Wraps one record in a single NDEF message and adds a mock tag, which is the shape of a
	 * discovered-tag intent.
	 */
	void tagRead(NdefRecord record) {
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag())
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {new NdefMessage(record)});
		unity.onNewIntent(intent);
	}

	@Test
	public void tagTextIsSentToUnity() {
		assertEquals(unity, shadowOf(NfcAdapter.getDefaultAdapter(unity)).getEnabledActivity());

		tagRead(NdefRecord.createTextRecord("en", "door 12"));

		assertEquals(Arrays.asList("AndroidManager.And_NfcDataReceived: door 12"), Unity.messages());
	}

	@Test
	public void pushedMessageCarriesTheText() {
		NfcAdapter.CreateNdefMessageCallback push =
				shadowOf(NfcAdapter.getDefaultAdapter(unity)).getNdefPushMessageCallback();
		// Before SetNfcMessage the callback has nothing to push and returns null.
		assertNull(push.createNdefMessage(null));

		unity.SetNfcMessage("hello peer");
		NdefRecord record = push.createNdefMessage(null).getRecords()[0];

		assertArrayEquals(NdefRecord.RTD_TEXT, record.getType());
		byte[] payload = record.getPayload();
		// The low six bits of the status byte hold the language code length. For en this is 2, so
		// the text starts at offset 3.
		int language = payload[0] & 0x3f;
		assertEquals("en", new String(payload, 1, language, StandardCharsets.US_ASCII));
		assertEquals("hello peer", new String(payload, 1 + language, payload.length - 1 - language,
				StandardCharsets.UTF_8));
	}

	@Test
	public void textRecordsRoundTripAndOtherRecordsDecodeToNull() {
		NfcController nfc = unity.mNfcController;
		byte[] data = nfc.byteEncoding("안녕 café", Locale.KOREAN);
		// data[0] is the status byte. It is 2 here: the length of ko, with the UTF-16 bit clear.
		assertEquals(2, data[0]);
		assertEquals("ko", new String(data, 1, 2, StandardCharsets.US_ASCII));
		assertEquals("안녕 café", nfc.byteDecoding(data));

		// Status 0x82 sets the UTF-16 bit with a language length of 2. The four bytes after en are
		// big-endian UTF-16 for hi.
		byte[] utf16 = {(byte) 0x82, 'e', 'n', 0, 'h', 0, 'i'};
		assertEquals("hi", nfc.byteDecoding(utf16));

		// A URI record is not a text record, so it decodes to null and reaches Unity as the text
		// null.
		tagRead(NdefRecord.createUri("https://example.com"));
		assertEquals(Arrays.asList("AndroidManager.And_NfcDataReceived: null"), Unity.messages());
	}
}
