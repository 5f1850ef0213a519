/*
 * Extends the base request with a name, email, gender, image, id and version.
 */
package com.rensavia.rensavia.domain.result;

public class ItemResultFBLogin extends ItemResultBase {

    public String name;
    public String email;
    public String gender;
    public String fb_image;
    public String fbId;
    public String version;
}
