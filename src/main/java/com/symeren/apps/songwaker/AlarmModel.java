/*
 * Holds one alarm's settings as plain strings: whether it is active, its time, shuffle and repeat
 * options, label text, id and chosen playlist name and id. The getters and setters only store and
 * return values, with no parsing or checks.
 */
package com.symeren.apps.songwaker;

public class AlarmModel {
    /**
     * Each value, including flags such as active and shuffled, is kept as a String and stays null
     * until its setter is called.
     */
    private String active, time, shuffled, alarmRepeat, songRepeat, alarmText;
    /**
     * Unlike the other fields, alid starts as an empty string. These three fields have package
     * access, so classes in the same package can read or write them without the accessors.
     */
    String alid = "", songPlayListNm, songPlayListId;

    public String getAlarmText() {
        return alarmText;
    }

    public void setAlarmText(String alarmText) {
        this.alarmText = alarmText;
    }

    public String getAlid() {
        return alid;
    }

    public void setAlid(String alid) {
        this.alid = alid;
    }

    public String getSongPlayListNm() {
        return songPlayListNm;
    }

    public void setSongPlayListNm(String songPlayListNm) {
        this.songPlayListNm = songPlayListNm;
    }

    public String getSongPlayListId() {
        return songPlayListId;
    }

    public void setSongPlayListId(String songPlayListId) {
        this.songPlayListId = songPlayListId;
    }

    @Override
    public String toString() {
        return "AlarmModel{" +
                "active='" + active + '\'' +
                ", time='" + time + '\'' +
                ", shuffled='" + shuffled + '\'' +
                ", alarmRepeat='" + alarmRepeat + '\'' +
                ", songRepeat='" + songRepeat + '\'' +
                ", alid='" + alid + '\'' +
                ", songPlayListNm='" + songPlayListNm + '\'' +
                ", songPlayListId='" + songPlayListId + '\'' +
                '}';
    }

    public String getSongRepeat() {
        return songRepeat;
    }

    public void setSongRepeat(String songRepeat) {
        this.songRepeat = songRepeat;
    }

    public String getActive() {
        return active;
    }

    public void setActive(String active) {
        this.active = active;
    }

    public String getAlarmRepeat() {
        return alarmRepeat;
    }

    public void setAlarmRepeat(String alarmRepeat) {
        this.alarmRepeat = alarmRepeat;
    }

    public String getShuffled() {
        return shuffled;
    }

    public void setShuffled(String shuffled) {
        this.shuffled = shuffled;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
