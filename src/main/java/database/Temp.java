/*
 * Holds one row of the TEMP table as a mutable bean used by TempDao. All three fields are boxed
 * and may be null, matching columns that have no NOT NULL constraint and no key.
 */
package database;

/**
 * Entity mapped to table "TEMP".
 */
public class Temp {

    private String magID;
    private Integer ownerID;
    private Integer size;

    public Temp() {
    }

    public Temp(String magID, Integer ownerID, Integer size) {
        this.magID = magID;
        this.ownerID = ownerID;
        this.size = size;
    }

    public String getMagID() {
        return magID;
    }

    public void setMagID(String magID) {
        this.magID = magID;
    }

    public Integer getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(Integer ownerID) {
        this.ownerID = ownerID;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

}
