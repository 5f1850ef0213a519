/*
 * Extends the base request with a name, email, image, id and version.
 */
package com.rensavia.rensavia.domain.result;

public class ItemResultIGLogin extends ItemResultBase {
    public String name;
    public String email;
    public String google_image;
    public String googleId;
    public String version;
}
