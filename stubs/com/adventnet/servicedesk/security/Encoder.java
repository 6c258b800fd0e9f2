// Stand-in for the host application's Encoder, which no registry serves: only the member
// DBConnector calls. It decodes a Base64 password and throws on input that is not Base64.
package com.adventnet.servicedesk.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encoder {

    public static String convertFromBase(String encoded) {
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
