// The unsigned JWT that the stand-ins give as a token: the Firebase and Google ID tokens (the backend
// stand-in reads the Firebase one) and the backend stand-in's VoIP access token.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class UnsignedJwt {

    /**
     * base64url('{"alg":"none","typ":"JWT"}') + "." + base64url(claims) + ".", base64url without padding.
     */
    public static String of(String claims) {
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        return base64.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".";
    }

    /**
     * The token's claims, JSON text; a RuntimeException when the token has none that can be read.
     */
    public static String claims(String token) {
        return new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
    }
}
