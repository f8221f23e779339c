/*
 * Reads keys under the firewall policy path through RegistryKey: value names in order, string
 * values, subkey counts and the raw data of one rule value. It also checks the separate exceptions
 * for a missing key and a missing value.
 */
package win.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Keys of the stand-in machine's registry, read through reg query. */
public class RegistryKeyTest {

    private static final String POLICY = "HKEY_LOCAL_MACHINE\\SYSTEM\\CurrentControlSet\\Services\\SharedAccess\\Parameters"
            + "\\FirewallPolicy";

    @Test
    public void valuesAndSubkeysAreRead() throws Exception {
        RegistryKey domain = new RegistryKey(POLICY + "\\domainprofile");
        assertEquals(Arrays.asList("EnableFirewall", "DisableNotifications"), Collections.list(domain.valueElements()));
        // A DWORD value is expected as hex text, here 0x1, the way reg query prints it.
        assertEquals("0x1", domain.getStringValue("EnableFirewall"));
        assertEquals(0, domain.getNumberSubkeys());
        RegistryKey policy = new RegistryKey(POLICY);
        assertEquals(5, policy.getNumberSubkeys());
        assertEquals(0, Collections.list(policy.valueElements()).size());
        // The raw data is the whole rule string unchanged, including the trailing bar and the
        // quotes inside Desc.
        assertEquals("v2.10|Action=Block|Active=TRUE|Dir=Out|Protocol=6|RPort=80|RPort=443|RA4=192.0.2.0/255.255.255.0"
                + "|RA6=2001:db8::/32|App=C:\\Tools\\agent.exe|Name=Block agent web access|Desc=Keeps the \"agent\" off the web|",
                new RegistryKey(POLICY + "\\FirewallRules").getValue("{7C3A9E51-2F4B-4D6A-8E1C-5B9D0A3F6E21}").getData());
    }

    @Test
    public void missingKeysAndValuesAreTheirOwnExceptions() throws Exception {
        try {
            // The constructor already fails for a key that is not there, so fail() is only reached
            // if it does not throw.
            new RegistryKey(POLICY + "\\NoSuchProfile");
            fail();
        } catch (NoSuchKeyException e) {
            // expected
        }
        try {
            new RegistryKey(POLICY + "\\PublicProfile").getStringValue("DoNotAllowExceptions");
            fail();
        } catch (NoSuchValueException e) {
            // expected
        }
    }
}
