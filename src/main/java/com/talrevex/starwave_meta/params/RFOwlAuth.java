package com.talrevex.starwave_meta.params;

/**
 * Reply of /owl2-api/auth.
 */
public class RFOwlAuth {
    public String token;
}
