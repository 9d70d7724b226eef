package database;

/**
 * Entity mapped to table "MAGAZINE_VIEWED".
 */
public class MagazineViewed {

    private Long id;
    private String magID;
    private java.util.Date date;
    private Long duration;

    public MagazineViewed() {
    }

    public MagazineViewed(Long id) {
        this.id = id;
    }

    public MagazineViewed(Long id, String magID, java.util.Date date, Long duration) {
        this.id = id;
        this.magID = magID;
        this.date = date;
        this.duration = duration;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMagID() {
        return magID;
    }

    public void setMagID(String magID) {
        this.magID = magID;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

}
