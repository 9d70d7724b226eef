package database;

/**
 * Entity mapped to table "ARTICLES".
 */
public class Articles {

    private Long id;

    public Articles() {
    }

    public Articles(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

}
