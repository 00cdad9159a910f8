/*
 * Holds one conversation's fields in memory. The constructor fixes convID and sets chid and
 * status. Every other field stays at its Java default (null, 0 or false) until its setter is
 * called. There is no logic here: callers fill the object field by field and read it back through
 * the getters, as the messages adapter does with status and chid.
 */
package com.zoho.livechat.android.models;

import com.zoho.livechat.android.modules.messages.domain.entities.Message;

/**
 * A conversation, as one row of the conversations table holds it.
 */
public class SalesIQChat {

    /**
     * Set only by the constructor and has no setter, so it cannot change after construction.
     */
    private String convID;
    private String chid;
    private String visitorid;
    private String visitid;
    private String deptid;
    private String departmentName;
    /**
     * The messages adapter compares this with ChatActivity.STATUS_CLOSED; any other value keeps
     * the chat's status row shown.
     */
    private int status;
    private String attenderName;
    private String attenderEmail;
    private String attenderid;
    private String attenderImgkey;
    private boolean botAttender;
    /**
     * Changing this field writes nothing to the table;
     * ConversationsLocalDataSource.clearUnreadCount sets the stored column to 0 on its own.
     */
    private int unreadCount;
    private long lastmsgtime;
    private long chatEndTime;
    /**
     * Message is immutable, so the stored last message stays as it was when set; a newer one needs
     * another setLastMessage call.
     */
    private Message lastMessage;

    /**
     * Takes only these three values; anything else has to be filled through the setters
     * afterwards, or it reads as null, 0 or false.
     */
    public SalesIQChat(String convID, String chid, int status) {
        this.convID = convID;
        this.chid = chid;
        this.status = status;
    }

    public String getConvID() {
        return convID;
    }

    public String getChid() {
        return chid;
    }

    public void setChid(String chid) {
        this.chid = chid;
    }

    public String getVisitorid() {
        return visitorid;
    }

    public void setVisitorid(String visitorid) {
        this.visitorid = visitorid;
    }

    public String getVisitid() {
        return visitid;
    }

    public void setVisitid(String visitid) {
        this.visitid = visitid;
    }

    public String getDeptid() {
        return deptid;
    }

    public void setDeptid(String deptid) {
        this.deptid = deptid;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public void setDepartmentName(String departmentName) {
        this.departmentName = departmentName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getAttenderName() {
        return attenderName;
    }

    public void setAttenderName(String attenderName) {
        this.attenderName = attenderName;
    }

    public String getAttenderEmail() {
        return attenderEmail;
    }

    public void setAttenderEmail(String attenderEmail) {
        this.attenderEmail = attenderEmail;
    }

    public String getAttenderid() {
        return attenderid;
    }

    public void setAttenderid(String attenderid) {
        this.attenderid = attenderid;
    }

    public String getAttenderImgkey() {
        return attenderImgkey;
    }

    public void setAttenderImgkey(String attenderImgkey) {
        this.attenderImgkey = attenderImgkey;
    }

    public boolean isBotAttender() {
        return botAttender;
    }

    public void setBotAttender(boolean botAttender) {
        this.botAttender = botAttender;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public long getLastmsgtime() {
        return lastmsgtime;
    }

    public void setLastmsgtime(long lastmsgtime) {
        this.lastmsgtime = lastmsgtime;
    }

    public long getChatEndTime() {
        return chatEndTime;
    }

    public void setChatEndTime(long chatEndTime) {
        this.chatEndTime = chatEndTime;
    }

    public Message getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(Message lastMessage) {
        this.lastMessage = lastMessage;
    }
}
