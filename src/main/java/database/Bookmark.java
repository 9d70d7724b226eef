package database;

/**
 * Entity mapped to table "BOOKMARK".
 */
public class Bookmark {

    private Long id;
    private String image;
    private String name;
    private Integer page;
    private String magID;

    public Bookmark() {
    }

    public Bookmark(Long id) {
        this.id = id;
    }

    public Bookmark(Long id, String image, String name, Integer page, String magID) {
        this.id = id;
        this.image = image;
        this.name = name;
        this.page = page;
        this.magID = magID;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public String getMagID() {
        return magID;
    }

    public void setMagID(String magID) {
        this.magID = magID;
    }

}
