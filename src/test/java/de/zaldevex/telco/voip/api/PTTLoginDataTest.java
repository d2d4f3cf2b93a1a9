package de.zaldevex.telco.voip.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.zaldevex.telco.util.MD5;

import org.junit.Test;

public class PTTLoginDataTest {

    @Test
    public void clearPasswordIsHashedWithLowerCasedUserAndHashIsKept() {
        PTTLoginData clear = new PTTLoginData("acme", "Alice", "Secret");
        assertTrue(clear.useUsername());
        assertEquals(MD5.getMD5HexAscii("Secretalice"), clear.getMd5password());

        PTTLoginData hashed = new PTTLoginData("acme", "Alice", clear.getMd5password());
        assertEquals(clear.getMd5password(), hashed.getMd5password());
        assertEquals(clear, hashed);
        assertFalse(clear.equals(new PTTLoginData("acme", "Alice", "other")));
        assertEquals(MD5.getMD5HexAscii("bob"), new PTTLoginData("acme", "BOB", "").getMd5password());
    }

    @Test
    public void imsiLoginHashesWithTheImsi() {
        PTTLoginData imsi = new PTTLoginData("262011234567890", "pin");
        assertFalse(imsi.useUsername());
        assertEquals("262011234567890", imsi.getImsi());
        assertEquals(MD5.getMD5HexAscii("pin262011234567890"), imsi.getMd5password());
        assertFalse(imsi.equals(new PTTLoginData("acme", "262011234567890", "pin")));
    }
}
