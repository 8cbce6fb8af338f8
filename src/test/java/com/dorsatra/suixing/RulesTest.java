/*
 * Checks the rules below the screens, one at a time. Wire key agreement must give both sides the
 * same six-digit check code and keys. Wire's boxes must open only for their own request. WireHttp
 * must turn relay statuses into MobileClient.Notice messages, and PairLink must accept only
 * well-formed links. The box test seals a response by hand with the JDK's AES-GCM, so Wire.open is
 * checked against an independent sealer. Relays started here are stopped in finally or at once,
 * since these tests use no Screen.
 */
package com.dorsatra.suixing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.Relay;

/** The rules pairing and calls rest on: Wire's keys, check code and boxes, WireHttp's statuses, PairLink. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * Fixed ids of 32 hex digits, shared by the hand-built box and Wire's calls so both use the
     * same associated data.
     */
    private static final String DEVICE = "0123456789abcdef0123456789abcdef", SESSION = "fedcba9876543210fedcba9876543210",
            RID = "00112233445566778899aabbccddeeff";

    @Test public void bothSidesDeriveTheSameCheckCodeOnlyForTheSameOwner() throws Exception {
        KeyPair phone = Wire.generate(), computer = Wire.generate();
        // Each side combines its own key pair with the other's public key, the same device id and
        // the number 42. Both must reach the same result.
        Wire.Pairing mine = Wire.derive(phone, Wire.publicKey(computer), DEVICE, 42);
        Wire.Pairing theirs = Wire.derive(computer, Wire.publicKey(phone), DEVICE, 42);
        assertTrue(mine.code.matches("[0-9]{6}"));
        assertEquals(mine.code, theirs.code);
        assertArrayEquals(mine.keys, theirs.keys);
        // Changing only the last argument from 42 to 43 must change the code or the keys, so that
        // value is bound into the derivation.
        assertNotEquals(mine.code + Arrays.toString(mine.keys), Wire.derive(phone, Wire.publicKey(computer), DEVICE, 43).code + Arrays.toString(Wire.derive(phone, Wire.publicKey(computer), DEVICE, 43).keys));
        // A public key that does not decode is rejected with GeneralSecurityException.
        assertThrows(GeneralSecurityException.class, () -> Wire.derive(phone, "AAAA", DEVICE, 42));
    }

    @Test public void responseBoxOpensOnlyForItsOwnRequest() throws Exception {
        byte[] keys = new byte[64];
        for (int i = 0; i < 64; i++) keys[i] = (byte) i;
        byte[] nonce = new byte[12];
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The response key is the second half of the 64-byte array, bytes 32 to 63, with a 128-bit
        // GCM tag.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys, 32, 32, "AES"), new GCMParameterSpec(128, nonce));
        // The associated data lists the version, the direction, the device, the session, the
        // request id and 7. GCM authenticates it, so opening with 8 must fail.
        cipher.updateAAD(("v1|response|" + DEVICE + "|" + SESSION + "|" + RID + "|7").getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal("{}".getBytes(StandardCharsets.UTF_8));
        // A box is Base64 of the 12-byte nonce followed by the ciphertext and tag.
        String box = Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(nonce).put(sealed).array());
        assertEquals("{}", new String(Wire.open(keys, DEVICE, SESSION, RID, 7, box), StandardCharsets.UTF_8));
        assertThrows(GeneralSecurityException.class, () -> Wire.open(keys, DEVICE, SESSION, RID, 8, box));
        // A request sealed by the phone is not a valid response under the same names.
        String request = Wire.seal(keys, DEVICE, SESSION, RID, 7, "{}".getBytes(StandardCharsets.UTF_8));
        assertThrows(GeneralSecurityException.class, () -> Wire.open(keys, DEVICE, SESSION, RID, 7, request));
        // A 47,001-byte body is over the size seal accepts and is refused.
        assertThrows(GeneralSecurityException.class, () -> Wire.seal(keys, DEVICE, SESSION, RID, 7, new byte[47_001]));
    }

    @Test public void relayStatusesBecomeTheAppsMessages() throws Exception {
        Relay relay = new Relay(0);
        try {
            String site = relay.connection.substring(0, relay.connection.indexOf("&code="));
            String token = "sx2_" + Wire.randomHex(32);
            // An unknown pairing code comes back as a Notice carrying the app's expired-code
            // message.
            MobileClient.Notice claim = assertThrows(MobileClient.Notice.class, () -> WireHttp.post(site, "claim", token,
                    new JSONObject().put("code", "000000000000").put("public", Wire.publicKey(Wire.generate()))));
            assertEquals("配对码无效或已过期，请在电脑上重新启动连接器。", claim.getMessage());
            // Forgetting a device the relay does not know keeps the HTTP status 404 on the Notice.
            MobileClient.Notice forget = assertThrows(MobileClient.Notice.class, () -> WireHttp.post(site, "forget", token, new JSONObject().put("id", DEVICE)));
            assertEquals(404, forget.status);
            // post returns the response body as text, and a fresh relay lists no devices.
            assertEquals("[]", WireHttp.post(site, "devices", token, new JSONObject()));
            // Everything after the first '=' is replaced by 64 zeros, so the secure connection
            // fails verification with the app's message.
            String wrongPin = site.substring(0, site.indexOf("=") + 1) + "0".repeat(64);
            assertTrue(assertThrows(MobileClient.Notice.class, () -> WireHttp.post(wrongPin, "devices", token, new JSONObject()))
                    .getMessage().startsWith("无法验证安全连接"));
        } finally {
            relay.stop();
        }
    }

    @Test public void pairLinkDecodesOnlyCanonicalLinksWithACode() throws Exception {
        Relay relay = new Relay(0);
        // Stopped at once, because only its link and connection strings are used.
        relay.stop();
        assertEquals(relay.connection, PairLink.decode(relay.link));
        // A trailing '=' makes the link non-canonical, so decode returns null.
        assertNull(PairLink.decode(relay.link + "="));
        String noCode = relay.connection.substring(0, relay.connection.indexOf("&code="));
        // A well-formed link whose connection has no &code= is refused as well.
        assertNull(PairLink.decode("suixing://pair/" + Base64.getUrlEncoder().withoutPadding().encodeToString(noCode.getBytes(StandardCharsets.US_ASCII))));
        // A raw connection string passes through scanned unchanged.
        assertEquals(relay.connection, PairLink.scanned(relay.connection));
    }
}
