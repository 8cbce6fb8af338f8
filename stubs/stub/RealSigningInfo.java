/*
 * Stand-in for the phone's SigningInfo: Robolectric's own shadow keeps signers only when a test
 * sets them, so a parsed archive would show none. This shadow implements nothing, so the
 * framework's SigningInfo answers from the signing details that the APK's v2/v3 block gave.
 */
package stub;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

@Implements(SigningInfo.class)
public class RealSigningInfo {
}
