/*
 * Holds one song's details as strings: name, URI, duration, selection, playlist name and id,
 * artist, id, display name and album id. Most fields have a getter and setter pair, and toString
 * formats them for logging.
 */
package com.symeren.apps.songwaker;

public class SongModel {
    /**
     * The fields are package-private, so classes in this package can read or write them without
     * the accessors.
     */
    String songName, songUri, songDur, songSel, songPlayListNm, songPlayListId, songArtist, songId, songDispName,songAlbumId;

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    public String getSongUri() {
        return songUri;
    }

    public void setSongUri(String songUri) {
        this.songUri = songUri;
    }

    public String getSongPlayListId() {
        return songPlayListId;
    }

    public void setSongPlayListId(String songPlayListId) {
        this.songPlayListId = songPlayListId;
    }

    /**
     * songPlayListNm has no setter, so it stays null unless code in this package writes the field
     * directly.
     */
    public String getSongPlayListNm() {
        return songPlayListNm;
    }

    public String getSongAlbumId() {
        return songAlbumId;
    }

    public void setSongAlbumId(String songAlbumId) {
        this.songAlbumId = songAlbumId;
    }

    public String getSongSel() {
        return songSel;
    }

    public void setSongSel(String songSel) {
        this.songSel = songSel;
    }

    public String getSongArtist() {
        return songArtist;
    }

    public void setSongArtist(String songArtist) {
        this.songArtist = songArtist;
    }

    public String getSongDispName() {
        return songDispName;
    }

    public void setSongDispName(String songDispName) {
        this.songDispName = songDispName;
    }

    public String getSongDur() {
        return songDur;
    }

    public void setSongDur(String songDur) {
        this.songDur = songDur;
    }

    public String getSongId() {
        return songId;
    }

    public void setSongId(String songId) {
        this.songId = songId;
    }

    /**
     * Builds a one-line description for logs; songId is not part of it.
     */
    @Override
    public String toString() {
        return "SongModel{" +
                "songAlbumId='" + songAlbumId + '\'' +
                ", songName='" + songName + '\'' +
                ", songUri='" + songUri + '\'' +
                ", songDur='" + songDur + '\'' +
                ", songSel='" + songSel + '\'' +
                ", songPlayListNm='" + songPlayListNm + '\'' +
                ", songPlayListId='" + songPlayListId + '\'' +
                ", songArtist='" + songArtist + '\'' +
                ", songDispName='" + songDispName + '\'' +
                '}';
    }


}
