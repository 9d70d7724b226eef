package database;

/**
 * Entity mapped to table "OFFLINE_TRACKING".
 */
public class OfflineTracking {

    private Long id;
    private String ownerID;
    private String magID;
    private String eventType;
    private java.util.Date date;
    private String content;

    public OfflineTracking() {
    }

    public OfflineTracking(Long id) {
        this.id = id;
    }

    public OfflineTracking(Long id, String ownerID, String magID, String eventType, java.util.Date date, String content) {
        this.id = id;
        this.ownerID = ownerID;
        this.magID = magID;
        this.eventType = eventType;
        this.date = date;
        this.content = content;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(String ownerID) {
        this.ownerID = ownerID;
    }

    public String getMagID() {
        return magID;
    }

    public void setMagID(String magID) {
        this.magID = magID;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

}
