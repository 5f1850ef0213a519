/*
 * Holds a video entry with its title, original and media links, purchase flag and point, all as
 * strings.
 */
package com.rensavia.rensavia.domain;

public class ItemVideo {

    /**
     * id : 16
     * title : 六日零食研究
     * isBuy : 0
     * point :
     * releaseTime : 2018-05-28 15:13:47
     */

    public String id;
    public String title;
    public String originalLink;
    public String mediaLink;
    public String isBuy;
    public String point;
    public String releaseTime;
}
