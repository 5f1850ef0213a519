/*
 * Adds id, rebot_type, show time, status, content and name strings to the member request.
 */
package com.rensavia.rensavia.domain.result;

public class ItemResultPushEdit extends ItemResultMember {
    public String id;
    public String rebot_type;
    public String show_time;
    public String status;
    public String content;
    public String name;
}
